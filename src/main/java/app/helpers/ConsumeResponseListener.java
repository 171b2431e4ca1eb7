package app.helpers;

import app.billing.BillingResult;
import app.billing.OnConsumeListener;
import com.android.billingclient.api.Purchase;
import com.torrenia.mobility.levmobility.LevActivityFrag_Iab;
import com.torrenia.mobility.trustedelderlycare.R;

public class ConsumeResponseListener implements OnConsumeListener {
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
        // A nonzero response code returns here, so nothing is posted and the in-progress flag
        // stays set.
        if (billingResult.responseCode != 0) return;
        String finishedMsg = String.format("%s.onConsumeFinished: ", "LevActivityFrag_Iab");
        // Goes on only when the billing client's field equals 2. Otherwise nothing is posted.
        if (((com.android.billingclient.api.BillingClientImpl) this.activity.billingManager.client).a == 2
                && billingResult.responseCode == 0) {
            // A null purchase skips the record and the restart dialog, but the finish step below
            // is still posted.
            if (this.purchase != null) {
                LevActivityFrag_Iab.PurchaseRecord record = this.activity.new PurchaseRecord(this.purchase);
                record.resultCode = (long) billingResult.responseCode;
                record.resultMessage = billingResult.debugMessage;
                record.consumed = billingResult.responseCode == 0;
                if (billingResult.responseCode == 0) {
                    this.activity.handler.post(new ShowRestartDialogRunnable(this.activity));
                } else {
                    this.activity.showError(String.format("%s: %s",
                            this.activity.resources.getString(R.string.iab_error_consuming),
                            billingResult.debugMessage));
                }
            }
            // Posted after any restart dialog on the same handler, so the dialog runs first.
            this.activity.handler.post(new FinishPurchaseRunnable(this.activity));
        }
    }
}
