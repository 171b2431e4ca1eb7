// Stands in for Play Billing's com.android.billingclient.api.PurchasesResponseListener: hears the
// answer to a query of the purchases owned.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
