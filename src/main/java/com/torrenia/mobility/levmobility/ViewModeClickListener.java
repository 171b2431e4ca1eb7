/*
 * Handles a tap on the panel's view-mode toggle by passing the action on to the view-mode button
 * held in mainState.cacheEntry. It logs the tap, unchecks the toggle, sets a hint on the target
 * button, dismisses the panel dialog and opens the menu drawer. Two posts on the drawer layout
 * then check the target button after 750 ms and click it after 1500 ms.
 */
package com.torrenia.mobility.levmobility;

import android.view.View;

import com.torrenia.mobility.trustedelderlycare.R;

import app.database.AppLogger;

public class ViewModeClickListener implements View.OnClickListener {
    public final String tag;

    public final ControlPanel panel;

    public ViewModeClickListener(ControlPanel panel, String tag) {
        this.panel = panel;
        this.tag = tag;
    }

    @Override
    public void onClick(View v) {
        panel.app.logEvent(tag, "pressed tbViewMode", AppLogger.CATEGORY_CLICK, R.id.tbViewMode);
        panel.viewModeButton.setChecked(false);
        panel.mainState.cacheEntry.viewModeButton.setHint("tip");
        panel.dialog.dismiss();
        panel.app.mainActivity.drawerLayout.openDrawer(panel.app.mainActivity.menuNavView, true);
        panel.app.mainActivity.drawerLayout.invalidate();
        panel.app.mainActivity.drawerLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                panel.mainState.cacheEntry.viewModeButton.setChecked(true);
            }
        }, 750);
        panel.app.mainActivity.drawerLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                panel.mainState.cacheEntry.viewModeButton.performClick();
            }
        }, 1500);
    }
}
