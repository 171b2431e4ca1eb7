// Stands in for Play Billing's com.android.billingclient.api.ConsumeResponseListener: hears the
// end of a consume call (the result and the purchase token it was made for).
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
