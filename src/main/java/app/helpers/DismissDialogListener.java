package app.helpers;

import android.content.DialogInterface;

import com.torrenia.mobility.levmobility.GroupLinkDialog;

/**
 * Dismisses the dialog whichever button was pressed; the which argument is ignored.
 */
public class DismissDialogListener implements DialogInterface.OnClickListener {
    public final GroupLinkDialog owner;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String toastMsg = owner.lastMessage;
        dialog.dismiss();
    }

    public DismissDialogListener(GroupLinkDialog groupLinkDialog) {
        this.owner = groupLinkDialog;
    }
}
