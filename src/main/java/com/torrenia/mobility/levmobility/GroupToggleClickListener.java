/*
 * Takes the user from the control panel dialog to the group toggle in the navigation drawer. It
 * logs the press, resets the panel's own toggle, closes the dialog and opens the drawer, then
 * drives the drawer toggle through postDelayed on the drawer layout.
 */
package com.torrenia.mobility.levmobility;

import android.view.View;

import com.torrenia.mobility.trustedelderlycare.R;

import app.database.AppLogger;

// Click handler for tbGroupMap: closes the panel, then checks and clicks the group menu toggle after short delays
public class GroupToggleClickListener implements View.OnClickListener {
    public final String tag;
    public final ControlPanel controls;

    @Override
    public void onClick(View view) {
        controls.app.logAction(tag, "pressed tbGroupMap", AppLogger.clickLevel, R.id.tbGroupMap);
        controls.groupMapButton.setChecked(false);
        controls.mainState.cacheEntry.groupMapButton.setHint("tip");
        controls.dialog.dismiss();

        controls.app.mainActivity.drawerLayout.openDrawer(controls.app.mainActivity.menuNavView,true);
        controls.app.mainActivity.drawerLayout.invalidate();
        // Both delays count from this click, so the drawer toggle is checked 750 ms in and clicked
        // another 750 ms after that, once the drawer has been asked to open.
        controls.app.mainActivity.drawerLayout.postDelayed(new Runnable() { @Override public void run() { controls.mainState.cacheEntry.groupMapButton.setChecked(true); } }, 750);
        controls.app.mainActivity.drawerLayout.postDelayed(new Runnable() { @Override public void run() { controls.mainState.cacheEntry.groupMapButton.performClick(); } }, 1500);
    } //onClick

    public GroupToggleClickListener(ControlPanel controlPanel, String tag) {
        this.controls = controlPanel;
        this.tag = tag;
    }
}
