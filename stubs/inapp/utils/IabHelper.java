// Stand-in for the in-app billing helper. It talks to no store and answers "unpaid": setup
// succeeds, the inventory holds no purchase, a purchase flow ends not bought. Setup answers later
// on the main thread, as a store's service connection does; the other listeners at once.
package inapp.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class IabHelper {

    /**
     * For tests only (nothing in the app sets it): when not null, queryInventoryAsync hands out
     * this inventory instead of an empty one. A test that sets it resets it to null.
     */
    public static Inventory testInventory;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * The key is ignored here, whereas the billing helper this imitates keeps it to check purchase
     * signatures.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
            }
        });
    }

    /**
     * No setup check here, whereas the real helper throws IllegalStateException when asked before
     * setup has finished.
     */
    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."),
                testInventory != null ? testInventory : new Inventory());
    }

    /** Ends not bought: a failure result (billing unavailable, response 3) and no purchase. */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        if (listener != null) {
            listener.onIabPurchaseFinished(new IabResult(3, "Billing unavailable: " + sku + " not bought."), null);
        }
    }

    /** No purchase flow ever starts an activity, so no result is the helper's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
    }
}
