/*
 * Receives the result of a billing purchases query. When the response code is 0 and a list is
 * present, it passes each purchase, with the shared BillingResult, to the in-app billing
 * fragment's onPurchaseFinished.
 */
package app.helpers;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.torrenia.mobility.levmobility.LevActivityFrag_Iab;

import java.util.List;

public class PurchaseQueryListener implements PurchasesResponseListener {
  public final LevActivityFrag_Iab iabFragment;
  public final String tag;

  public PurchaseQueryListener(LevActivityFrag_Iab iabFragment, String tag) {
    this.iabFragment = iabFragment;
    this.tag = tag;
  }

  public void onQueryPurchasesResponse(final BillingResult billingResult, final List<Purchase> purchases) {
    String tag2 = String.format("%s.onQueryPurchasesResponse: ", tag);

    int code = billingResult.a;
    // Any other code, or a null list, is ignored without logging; the billing library's OK
    // response code is 0.
    if ((code == 0) && (purchases != null)) {
      for (Purchase purchase : purchases) {
        iabFragment.onPurchaseFinished(billingResult, purchase);
      }
    }
  }
}
