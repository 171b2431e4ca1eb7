package billing;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;

import java.util.List;

import billinginternal.ImmutableItemList;

/** Tells the listener that a product details query or a purchases query ran out of time. */
public class QueryTimeoutRunnable implements Runnable {

    public final SkuDetailsResponseListener skuDetailsListener;
    public final PurchasesResponseListener purchasesListener;

    public QueryTimeoutRunnable(SkuDetailsResponseListener listener) {
        skuDetailsListener = listener;
        purchasesListener = null;
    }

    public QueryTimeoutRunnable(PurchasesResponseListener listener) {
        skuDetailsListener = null;
        purchasesListener = listener;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        if (skuDetailsListener != null) {
            skuDetailsListener.onSkuDetailsResponse(BillingResults.TIMEOUT, null);
        } else {
            purchasesListener.onQueryPurchasesResponse(BillingResults.TIMEOUT, (List<Purchase>) (List) ImmutableItemList.EMPTY);
        }
    }
}
