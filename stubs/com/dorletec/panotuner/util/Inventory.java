/*
 * Holds purchases only, unlike the real inventory, which also keeps product details.
 */
package com.dorletec.panotuner.util;

import java.util.Map;

/**
 * Stand-in for the billing helper's inventory: the purchases the store owned when it was read.
 */
public class Inventory {
    Map<String, Purchase> mPurchaseMap;

    Inventory(Map<String, Purchase> purchases) {
        mPurchaseMap = purchases;
    }

    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }
}
