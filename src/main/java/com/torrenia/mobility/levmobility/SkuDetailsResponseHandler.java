/*
 * Receives the billing library's product details reply and decides whether the activity's purchase
 * options get rebuilt. It checks in order that the client is still connected, that field a of the
 * result equals OK, and that a list arrived. A disconnected client returns silently, the other two
 * failures show a complaint, and success posts a BuildInventoryRunnable to the root view.
 */
package com.torrenia.mobility.levmobility;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.torrenia.mobility.trustedelderlycare.R;

import java.util.List;

import com.android.billingclient.api.BillingResult;
import billing.SkuDetailsResponseListener;

public class SkuDetailsResponseHandler implements SkuDetailsResponseListener {
    public final LevActivityFrag_Iab activity;
    public final String tag;

    public SkuDetailsResponseHandler(LevActivityFrag_Iab activity, String tag) {
        this.activity = activity;
        this.tag = tag;
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        String logPrefix = String.format("%s.onSkuDetailsResponse: ", tag);

        // Quit if the billing client is no longer connected.
        if (((com.android.billingclient.api.BillingClientImpl) activity.billingManager.billingClient).a != BillingClient.ConnectionState.CONNECTED)
            return;

        int responseCode = billingResult.a;
        // Is it a failure?
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            // The complaint appends field b of the result to the failure text.
            activity.complain(String.format("%s: %s", activity.resources.getString(R.string.iab_failed_to_query_inventory), billingResult.b));
            return;
        }

        else if (skuDetailsList == null) {
            activity.complain(String.format("%s: %s", activity.resources.getString(R.string.iab_failed_to_query_inventory), activity.resources.getString(R.string.iab_try_again)));
            return;
        }

        // View.post runs the rebuild on the UI thread; a non-null but empty list still rebuilds
        // and leaves no options.
        activity.rootView.post(new BuildInventoryRunnable(this, skuDetailsList, logPrefix));
    }
}
