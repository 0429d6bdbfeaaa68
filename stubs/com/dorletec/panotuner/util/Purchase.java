/*
 * Holds only SKU and payload; the real purchase is parsed from the store's signed JSON.
 */
package com.dorletec.panotuner.util;

/**
 * Stand-in for the billing helper's purchase: the product and the developer payload it was
 * bought with.
 */
public class Purchase {
    String mSku;
    String mDeveloperPayload;

    Purchase(String sku, String developerPayload) {
        mSku = sku;
        mDeveloperPayload = developerPayload;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }
}
