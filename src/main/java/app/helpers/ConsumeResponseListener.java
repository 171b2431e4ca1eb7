/*
 * Handles the billing library's answer to a consume request for one purchase. A non-zero result
 * code ends the call at once. When the billing client's state field is 2, it records the outcome
 * in a PurchaseRecord and queues the success dialog on the activity's root view, then queues
 * FinishPurchaseRunnable.
 */
package app.helpers;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.torrenia.mobility.levmobility.LevActivityFrag_Iab;
import com.torrenia.mobility.trustedelderlycare.R;

public class ConsumeResponseListener implements com.android.billingclient.api.ConsumeResponseListener {
    private final String tag;
    private final LevActivityFrag_Iab activity;
    private final Purchase purchase;

    public ConsumeResponseListener(LevActivityFrag_Iab activity, String tag, Purchase purchase) {
        this.activity = activity;
        this.tag = tag;
        this.purchase = purchase;
    }

    @Override
    public void onConsumeResponse(BillingResult result, String token) {
        String logMsg = String.format("%s.onConsumeResponse: ", this.tag);
        BillingResult billingResult = result;
        if (billingResult.a != 0) return;
        String finishedMsg = String.format("%s.onConsumeFinished: ", "LevActivityFrag_Iab");
        if (((com.android.billingclient.api.BillingClientImpl) this.activity.billingManager.billingClient).a == 2
                && billingResult.a == 0) {
            // With no purchase nothing is recorded and no dialog is queued, but the purchase flow
            // is still finished below.
            if (this.purchase != null) {
                LevActivityFrag_Iab.PurchaseRecord record = this.activity.new PurchaseRecord(this.purchase);
                record.responseCode = (long) billingResult.a;
                record.responseMessage = billingResult.b;
                record.isSuccess = billingResult.a == 0;
                if (billingResult.a == 0) {
                    this.activity.rootView.post(new ShowRestartDialogRunnable(this.activity));
                } else {
                    this.activity.complain(String.format("%s: %s",
                            this.activity.resources.getString(R.string.iab_error_consuming),
                            billingResult.b));
                }
            }
            // This is posted after the dialog runnable, so the dialog is built before the shop is
            // re-rendered and the in-progress flag is cleared.
            this.activity.rootView.post(new FinishPurchaseRunnable(this.activity));
        }
    }
}
