// Stand-in for anjlab's Android In-App Billing v3 library (com.anjlab.android.iab.v3.SkuDetails):
// a product's listing. The stand-in has no store, so it never makes one.
package com.anjlab.android.iab.v3;

public class SkuDetails {
    public String priceText;
}
