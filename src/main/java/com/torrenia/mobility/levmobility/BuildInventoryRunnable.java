package com.torrenia.mobility.levmobility;

import com.torrenia.mobility.trustedelderlycare.R;

import java.util.List;

/**
 * Rebuilds the purchase options in the order of the ids in iabProducts, not the order of
 * skuDetailsList.
 */
public class BuildInventoryRunnable implements Runnable {
    public final SkuDetailsResponseHandler handler;
    public final List skuDetailsList;
    public final String logPrefix;

    public BuildInventoryRunnable(SkuDetailsResponseHandler handler, List skuDetailsList, String logPrefix) {
        this.handler = handler;
        this.skuDetailsList = skuDetailsList;
        this.logPrefix = logPrefix;
    }

    @Override
    public void run() {
        try {
            handler.activity.purchaseOptionsLayout.removeAllViews();
            String message = handler.activity.app4.registrationState.iabProducts;
            // iabProducts holds one product id per line, each trimmed. Example: "a\n b \n"
            // gives ids "a" and "b". Ids without matching details are skipped.
            String[] sArray = message.split("\n");
            for (String subscriptionId : sArray) {
                subscriptionId = subscriptionId.trim();
                LevActivityFrag_Iab.SkuRecord rec = handler.activity.new SkuRecord(skuDetailsList, subscriptionId);
                if (rec.skuDetails != null) {
                    handler.activity.addPurchaseItemViews(handler.activity.purchaseOptionsLayout, rec);
                }
            }
            // The in-progress flag is cleared only on success. On an exception it stays as it was
            // and a complaint is shown.
            handler.activity.toggleMoreOptions();
            handler.activity.renderIab();
            handler.activity.setPurchaseInProgress(false);
        } catch (Exception err) {
            handler.activity.app4.logError(logPrefix, err, null);
            handler.activity.complain(handler.activity.resources.getString(R.string.iab_problem_with_inventory));
        }
    }
}
