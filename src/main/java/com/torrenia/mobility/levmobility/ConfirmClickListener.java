package com.torrenia.mobility.levmobility;

import android.content.DialogInterface;

/**
 * Every button just dismisses the owner's dialog, and which button was pressed is ignored.
 */
public class ConfirmClickListener implements DialogInterface.OnClickListener {

    public final ControlPanel owner;

    public ConfirmClickListener(ControlPanel owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.owner.dialog.dismiss();
    }
}
