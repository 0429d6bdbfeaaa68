/*
 * A purchase here answers its listener at once from launchPurchaseFlow, where the real helper
 * starts the Play purchase screen and answers later through handleActivityResult.
 */
package com.dorletec.panotuner.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.TreeMap;

/**
 * Stand-in for the Google Play in-app billing helper: no store is reached. Setup succeeds. The
 * store is this class's static state, kept across helper instances as Google Play keeps it: it
 * owns no product at first and takes no payment, so a purchase answers unpaid unless a test's own
 * call to setStorePays(true) makes it pay. Asynchronous answers are posted to the main thread.
 */
public class IabHelper {
    static private final int RESPONSE_OK = 0;
    static private final int RESPONSE_USER_CANCELED = 1;

    static private final TreeMap<String, Purchase> ownedPurchases = new TreeMap<String, Purchase>();
    static private boolean storePays = false;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    /**
     * For tests only: makes the store take the payment of the purchases launched after it.
     */
    static public void setStorePays(boolean pays) {
        storePays = pays;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(new IabResult(RESPONSE_OK, "Setup successful."));
            }
        });
    }

    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        return new Inventory(new TreeMap<String, Purchase>(ownedPurchases));
    }

    public void queryInventoryAsync(boolean querySkuDetails, final QueryInventoryFinishedListener listener) {
        final Inventory inv = new Inventory(new TreeMap<String, Purchase>(ownedPurchases));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(RESPONSE_OK, "Inventory refresh successful."), inv);
            }
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        if (!storePays) {
            listener.onIabPurchaseFinished(new IabResult(RESPONSE_USER_CANCELED, "Purchase not paid."), null);
            return;
        }
        Purchase purchase = new Purchase(sku, extraData);
        ownedPurchases.put(sku, purchase);
        listener.onIabPurchaseFinished(new IabResult(RESPONSE_OK, "Success"), purchase);
    }

    /**
     * Consumes at once and calls the listener on the caller's thread, unlike the real helper,
     * which consumes on a background thread and posts the answer to the UI thread.
     */
    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        ownedPurchases.remove(purchase.mSku);
        if (listener != null)
            listener.onConsumeFinished(purchase, new IabResult(RESPONSE_OK, "Successful consume of sku " + purchase.mSku));
    }

    /**
     * launchPurchaseFlow answers at once, so no result is ever waiting here.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
    }
}
