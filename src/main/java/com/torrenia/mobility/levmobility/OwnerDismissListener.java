/*
 * Dialog button listener that dismisses the owning ControlPanel's dialog, whichever button was
 * pressed.
 */
package com.torrenia.mobility.levmobility;

import android.content.DialogInterface;

public class OwnerDismissListener implements DialogInterface.OnClickListener {
   public final ControlPanel owner;
   public OwnerDismissListener(ControlPanel arg) {
      owner = arg;
   }
   @Override
   public void onClick(DialogInterface dialogInterface, int which) {
      owner.dialog.dismiss();
   }
}
