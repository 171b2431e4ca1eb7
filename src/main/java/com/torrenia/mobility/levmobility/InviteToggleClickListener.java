/*
 * Takes the user from the control panel dialog to the invite toggle in the navigation drawer. It
 * logs the press, unchecks the panel's toggle, dismisses the dialog and opens the drawer, then
 * schedules the check and click on the drawer layout's message queue.
 */
package com.torrenia.mobility.levmobility;

import android.view.View;

import com.torrenia.mobility.trustedelderlycare.R;

import app.database.AppLogger;

// Click handler for tbInvite: closes the panel, then checks and clicks the invite menu toggle after short delays
public class InviteToggleClickListener implements View.OnClickListener {
    public final String tag;
    public final ControlPanel controls;

    @Override
    public void onClick(View view) {
        controls.app.logAction(tag, "pressed tbInvite", AppLogger.clickLevel, R.id.tbInvite);
        controls.inviteButton.setChecked(false);
        controls.mainState.cacheEntry.inviteButton.setHint("tip");
        controls.dialog.dismiss();
        controls.app.mainActivity.drawerLayout.openDrawer(controls.app.mainActivity.menuNavView, true);
        controls.app.mainActivity.drawerLayout.invalidate();
        // The delays are counted from the same moment, not chained: the check runs at 750 ms and
        // the click at 1500 ms, after the drawer was told to open.
        controls.app.mainActivity.drawerLayout.postDelayed(new Runnable() { @Override public void run() { controls.mainState.cacheEntry.inviteButton.setChecked(true); } }, 750);
        controls.app.mainActivity.drawerLayout.postDelayed(new Runnable() { @Override public void run() { controls.mainState.cacheEntry.inviteButton.performClick(); } }, 1500);
    } //onClick
    public InviteToggleClickListener(ControlPanel controlPanel, String tag) {
        this.controls = controlPanel;
        this.tag = tag;
    }
}
