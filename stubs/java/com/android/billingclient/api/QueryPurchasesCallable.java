// Stands in for the Callable that Play Billing's queryPurchasesAsync runs on the client's
// executor (a class without a public name in the library). With no billing service the answer is
// the client's state result and no purchases; a client that tests set up with owned purchases
// answers OK with those.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class QueryPurchasesCallable implements Callable<Void> {

    private final BillingClientImpl mClient;
    private final String mSkuType;
    private final PurchasesResponseListener mListener;

    public QueryPurchasesCallable(BillingClientImpl client, String skuType, PurchasesResponseListener listener) {
        mClient = client;
        mSkuType = skuType;
        mListener = listener;
    }

    @Override
    public Void call() {
        final List<Purchase> owned = BillingClientImpl.ownedPurchases();
        final BillingResult result;
        final List<Purchase> purchases = new ArrayList<>();
        if (owned != null) {
            result = new BillingResult(BillingClient.BillingResponseCode.OK, "");
            purchases.addAll(owned);
        } else {
            result = mClient.d();
        }
        mClient.c.post(new Runnable() {
            @Override
            public void run() {
                mListener.onQueryPurchasesResponse(result, purchases);
            }
        });
        return null;
    }
}
