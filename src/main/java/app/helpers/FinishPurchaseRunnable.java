/*
 * Ends a purchase on the UI thread: the shop view is rendered again before the
 * purchase-in-progress flag is cleared.
 */
package app.helpers;

import com.torrenia.mobility.levmobility.LevActivityFrag_Iab;

public class FinishPurchaseRunnable implements Runnable {
    private final LevActivityFrag_Iab activity;
    public FinishPurchaseRunnable(LevActivityFrag_Iab activity) {
        this.activity = activity;
    }
    @Override
    public void run() {
        activity.renderIab();
        activity.setPurchaseInProgress(false);
    }
}
