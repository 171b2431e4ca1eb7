/*
 * Wraps a one-button message dialog in a runnable, so it can be posted to a view and built on the
 * UI thread.
 */
package app.helpers;

import com.torrenia.mobility.levmobility.LevActivityFrag_Iab;
import com.torrenia.mobility.levmobility.YesNoDialog;
import com.torrenia.mobility.trustedelderlycare.R;

public class ShowDialogRunnable implements Runnable {
    private final LevActivityFrag_Iab activity;
    private final String message;

    public ShowDialogRunnable(LevActivityFrag_Iab activity, String title, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        // The title is the app name, the only button is OK and no action is attached. The dialog
        // is built on the app's current activity with the shop's background colour.
        new YesNoDialog(
                this.activity.resources.getString(R.string.app_name),
                null,
                this.message,
                null,
                this.activity.resources.getString(R.string.btn_ok),
                null, null,
                null, null, null,
                activity.app.activity,
                activity.backgroundColor
        );
    }
}
