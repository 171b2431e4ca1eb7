/*
 * Dialog button handler that closes the dialog held by the NoticeDialog given at construction,
 * whichever button id is pressed.
 */
package com.torrenia.mobility.levmobility;

import android.content.DialogInterface;

public class CloseClickListener implements DialogInterface.OnClickListener {
    public final NoticeDialog parent;
    public CloseClickListener(NoticeDialog dialog) {
        parent = dialog;
    }
    @Override
    public void onClick(DialogInterface dialog, int id) {
        parent.dialog.close();
    }
}
