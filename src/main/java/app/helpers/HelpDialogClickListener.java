/*
 * Dialog button listener that forwards every press to the journey dialog's closeClick, whichever
 * button was pressed.
 */
package app.helpers;

import android.content.DialogInterface;

public final class HelpDialogClickListener implements DialogInterface.OnClickListener {
    public final com.torrenia.mobility.levmobility.JourneyDialog helpDialog;

    public HelpDialogClickListener(com.torrenia.mobility.levmobility.JourneyDialog journeyDialog) {
        this.helpDialog = journeyDialog;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        helpDialog.closeClick();
    }
}
