// Stand-in for anjlab's Android In-App Billing v3 library (com.anjlab.android.iab.v3.SkuDetails):
// a product's listing.
package com.anjlab.android.iab.v3;

public class SkuDetails {
    public final String priceText;

    public SkuDetails(String priceText) {
        this.priceText = priceText;
    }
}
