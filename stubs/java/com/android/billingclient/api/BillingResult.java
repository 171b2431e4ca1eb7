// Stands in for Play Billing's com.android.billingclient.api.BillingResult: a response code (a)
// and debug message (b), under the field names the library ships them with.
package com.android.billingclient.api;

public final class BillingResult {

    public int a;
    public String b;

    public BillingResult() {
    }

    BillingResult(int responseCode, String debugMessage) {
        a = responseCode;
        b = debugMessage;
    }
}
