/*
 * Click listener that dismisses the dialog held by the given ControlPanel whenever its view is
 * tapped.
 */
package com.torrenia.mobility.levmobility;

import android.view.View;

public class CloseClickListener2 implements View.OnClickListener {
    public final ControlPanel host;
    public CloseClickListener2(ControlPanel activity) {
        host = activity;
    }
    @Override
    public void onClick(View v) {
        host.dialog.dismiss();
    }
}
