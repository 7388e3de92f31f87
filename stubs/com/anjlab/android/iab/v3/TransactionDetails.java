// Stand-in for anjlab's Android In-App Billing v3 library (com.anjlab.android.iab.v3.TransactionDetails):
// a purchase's details. The stand-in never completes a purchase, so none is ever made.
package com.anjlab.android.iab.v3;

public class TransactionDetails {
}
