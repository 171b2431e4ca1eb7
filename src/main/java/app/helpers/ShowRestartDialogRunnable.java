/*
 * Tells the user that a purchase succeeded and offers a restart. ConsumeResponseListener posts
 * this runnable after a successful consume.
 */
package app.helpers;

import com.torrenia.mobility.levmobility.LevActivityFrag_Iab;
import com.torrenia.mobility.levmobility.YesNoDialog;
import com.torrenia.mobility.trustedelderlycare.R;

public class ShowRestartDialogRunnable implements Runnable {
    private final LevActivityFrag_Iab activity;

    public ShowRestartDialogRunnable(LevActivityFrag_Iab activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // The success text and the restart prompt go on two lines, with a trailing space after the
        // prompt. The dialog is built on the app's current activity with the shop's background
        // colour, and Cancel has no action.
        String msg = String.format("%s\n%s ",
                this.activity.resources.getString(R.string.iab_purchase_success),
                this.activity.resources.getString(R.string.yesno_reload_restart));
        // The dialog has Restart and Cancel buttons. Restart (closing the shop and reloading the
        // groups) is the only action handed to it.
        new YesNoDialog(
                this.activity.resources.getString(R.string.app_name),
                null,
                msg,
                null,
                this.activity.resources.getString(R.string.btn_restart),
                null,
                this.activity.resources.getString(R.string.btn_cancel),
                activity.finishAndReloadGroupsRunnable,
                null,
                null,
                activity.app.activity,
                activity.backgroundColor
        );
    }
}
