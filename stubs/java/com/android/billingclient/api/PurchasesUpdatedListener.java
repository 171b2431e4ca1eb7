// Stands in for Play Billing's com.android.billingclient.api.PurchasesUpdatedListener: hears the
// end of a purchase flow (purchases is null unless something was bought).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
