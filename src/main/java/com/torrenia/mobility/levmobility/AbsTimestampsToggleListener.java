package com.torrenia.mobility.levmobility;

import android.view.View;

import com.torrenia.mobility.trustedelderlycare.R;

import app.database.AppLogger;

/**
 * Click handler that closes the control panel, opens the navigation drawer, and then checks and
 * clicks the group menu's absolute-timestamps toggle.
 */
public class AbsTimestampsToggleListener implements View.OnClickListener {
    public final ControlPanel panel;
    public final String logTag;

    @Override
    public void onClick(View v) {
        panel.app.logAction(logTag, "pressed tbShowAbsTimestamps",
                AppLogger.ACTION_PRESS, R.id.tbShowAbsTimestamps);
        panel.showAbsTimestampsButton.setChecked(false);
        panel.mainState.cacheEntry.absTimestampsButton.setHint("tip");
        panel.dialog.dismiss();
        panel.app.mainActivity.drawerLayout.openDrawer(
                panel.app.mainActivity.menuNavView, true);
        panel.app.mainActivity.drawerLayout.invalidate();
        // The delays order the follow-up steps after the drawer starts opening. The toggle is
        // checked at 750 ms and clicked at 1500 ms.
        panel.app.mainActivity.drawerLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                panel.mainState.cacheEntry.absTimestampsButton.setChecked(true);
            }
        }, 750);
        panel.app.mainActivity.drawerLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                panel.mainState.cacheEntry.absTimestampsButton.performClick();
            }
        }, 1500);
    }

    public AbsTimestampsToggleListener(ControlPanel owner, String logTag) {
        this.panel = owner;
        this.logTag = logTag;
    }
}
