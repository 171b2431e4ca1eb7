/*
 * Dialog button listener that dismisses the dialog that reported the click, whichever button was
 * pressed.
 */
package app.helpers;

import android.content.DialogInterface;

import com.torrenia.mobility.levmobility.SearchPlaceDialog;

public class DismissClickListener implements DialogInterface.OnClickListener {
  public final SearchPlaceDialog dialog;

  public DismissClickListener(SearchPlaceDialog dialog1) {
    this.dialog = dialog1;
  }

  @Override
  public void onClick(DialogInterface dialog1, int which) {
    dialog1.dismiss();
  }
}
