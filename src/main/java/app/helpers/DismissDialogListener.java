/*
 * Dialog button listener that closes the dialog it was clicked in, whatever button was pressed.
 * The owning group link dialog is kept in owner.
 */
package app.helpers;

import android.content.DialogInterface;

import com.torrenia.mobility.levmobility.GroupLinkDetailDialog;

public class DismissDialogListener implements DialogInterface.OnClickListener {
    public final GroupLinkDetailDialog owner;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String toastMsg = owner.lastMessage;
        dialog.dismiss();
    }

    public DismissDialogListener(GroupLinkDetailDialog groupLinkDialog) {
        this.owner = groupLinkDialog;
    }
}
