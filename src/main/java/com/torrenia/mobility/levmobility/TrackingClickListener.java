/*
 * Handles a click on the control panel's tracking button. It unchecks that button, closes the
 * panel's dialog, and opens the navigation drawer. After 750 ms it checks the cached tracking
 * button, and after 1500 ms it performs a click on that button.
 */
package com.torrenia.mobility.levmobility;

import android.view.View;

import app.database.AppLogger;
import com.torrenia.mobility.trustedelderlycare.R;

public class TrackingClickListener implements View.OnClickListener {
    public final ControlPanel owner;
    public final String tag;

    @Override
    public void onClick(View v) {
        owner.app.logAction(tag, "pressed tbTracking", AppLogger.clickCode, R.id.tbTracking);

        owner.trackingButton.setChecked(false);
        // The hint goes on the cached tracking button, not on the panel button unchecked just
        // above.
        owner.mainState.cacheEntry.trackingButton.setHint("tip");

        // Close dialog
        owner.dialog.dismiss();

        // Opens the drawer on the main activity's menu view, then invalidates the drawer so it
        // redraws.
        owner.app.mainActivity.drawerLayout.openDrawer(owner.app.mainActivity.menuNavView, true);
        owner.app.mainActivity.drawerLayout.invalidate();

        // Set the control after a wait delay.
        owner.app.mainActivity.drawerLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Both delays are counted from this click, so the check at 750 ms comes 750 ms
                // before the simulated click.
                owner.mainState.cacheEntry.trackingButton.setChecked(true);
            }

        }, 750);

        // Simulate a click press and release after a delay
        owner.app.mainActivity.drawerLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                // performClick fires the cached button's own click handling, as a tap would.
                owner.mainState.cacheEntry.trackingButton.performClick();
            }

        }, 1500);
    }

    public TrackingClickListener(ControlPanel owner, String tag) {
        this.owner = owner;
        this.tag = tag;
    }
}
