// Stand-in for anjlab's Android In-App Billing v3 library (com.anjlab.android.iab.v3.BillingProcessor).
// There is no store here, so it answers unpaid: nothing is purchased unless a test marks it with
// setPurchased, and a purchase always ends in onBillingError. It holds no key.
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class BillingProcessor {

    public interface IBillingHandler {
        void onProductPurchased(String productId, TransactionDetails details);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
    }

    /** The library's code for a purchase flow that could not be started. */
    public static final int BILLING_ERROR_FAILED_TO_INITIALIZE_PURCHASE = 101;

    private static final Set<String> purchased = new HashSet<String>();

    private final IBillingHandler eventHandler;

    /**
     * Like the library, reports the restored purchase history and then the initialized service
     * to the handler, on the main thread.
     */
    public BillingProcessor(Context context, String licenseKey, String merchantId, IBillingHandler handler) {
        eventHandler = handler;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                eventHandler.onPurchaseHistoryRestored();
                eventHandler.onBillingInitialized();
            }
        });
    }

    public static boolean isIabServiceAvailable(Context context) {
        return true;
    }

    /** Test hook: marks a product as bought (or not) as the store would report it. */
    public static void setPurchased(String productId, boolean isPurchased) {
        if (isPurchased)
            purchased.add(productId);
        else
            purchased.remove(productId);
    }

    public boolean isPurchased(String productId) {
        return purchased.contains(productId);
    }

    /** No store to list products: there are no details, as when the store has none. */
    public SkuDetails getPurchaseListingDetails(String productId) {
        return null;
    }

    /**
     * No store to buy from: reports the error to the handler and returns false.
     */
    public boolean purchase(Activity activity, String productId) {
        eventHandler.onBillingError(BILLING_ERROR_FAILED_TO_INITIALIZE_PURCHASE,
                new IllegalStateException("No billing service"));
        return false;
    }

    /**
     * No purchase flow is ever started, so no result belongs to it.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
