/*
 * Handles a tap on the control panel's add-place toggle. It logs the tap, unchecks the toggle,
 * dismisses the panel dialog and opens the main navigation drawer. Two timed posts then check and
 * click the cached add-place button, so that button's own handler carries the action on.
 */
package com.torrenia.mobility.levmobility;

import android.view.View;

import com.torrenia.mobility.trustedelderlycare.R;

import app.database.AppLogger;

public class AddPlaceClickListener implements View.OnClickListener {
    // Parameters
    public final ControlPanel owner;
    public final String logTag;

    // Event Listeners
    public AddPlaceClickListener(ControlPanel theParent, String p_logTag) {
        super();

        // Save the initial data
        owner = theParent;

        // Save the strings
        logTag = p_logTag;
    }

    @Override
    public void onClick(View view) {
        owner.app.logEvent(logTag, "pressed tbAddPlace", AppLogger.LOG_CLICK,
                R.id.tbAddPlace);
        // The panel toggle is reset here so it is not left checked once its dialog is gone.
        owner.addPlaceButton.setChecked(false);
        owner.mainState.cacheEntry.addPlaceButton.setHint("tip");

        owner.dialog.dismiss();

        // Reveal the main menu
        owner.app.mainActivity.drawerLayout.openDrawer(owner.app.mainActivity.menuNavView, true);
        owner.app.mainActivity.drawerLayout.invalidate();

        // Both runnables are posted to the drawer layout and run on the UI thread in delay order:
        // the button shows checked at 750 ms and is clicked at 1500 ms.
        owner.app.mainActivity.drawerLayout.postDelayed(new Runnable() {
            public void run() {
                owner.mainState.cacheEntry.addPlaceButton.setChecked(true);
            }
        }, 750); // delay 0.75 seconds

        owner.app.mainActivity.drawerLayout.postDelayed(new Runnable() {
            public void run() {
                owner. mainState.cacheEntry.addPlaceButton.performClick();
            }
        }, 1500); // delay 1.5 seconds
    }
}
