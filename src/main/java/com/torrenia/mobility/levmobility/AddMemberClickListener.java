/*
 * Handles a tap on the panel's add-member toggle by passing the action on to the add-member button
 * held in mainState.cacheEntry. It logs the tap, unchecks the toggle, sets a hint on the target
 * button, dismisses the panel dialog and opens the menu drawer. Two posts on the drawer layout
 * then check the target button after 750 ms and click it after 1500 ms.
 */
package com.torrenia.mobility.levmobility;

import android.view.View;

import com.torrenia.mobility.trustedelderlycare.R;

import app.database.AppLogger;

public class AddMemberClickListener implements View.OnClickListener {
    public final String tag;

    public final ControlPanel panel;

    public AddMemberClickListener(ControlPanel panel, String tag) {
        this.panel = panel;
        this.tag = tag;
    }

    @Override
    public void onClick(View v) {
        panel.app.logEvent(tag, "pressed tbAddMember", AppLogger.CATEGORY_CLICK, R.id.tbAddMember);
        panel.addMemberButton.setChecked(false);

        panel.mainState.cacheEntry.addMemberButton.setHint("tip");
        panel.dialog.dismiss();
        panel.app.mainActivity.drawerLayout.openDrawer(panel.app.mainActivity.menuNavView, true);
        panel.app.mainActivity.drawerLayout.invalidate();
        panel.app.mainActivity.drawerLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                panel.mainState.cacheEntry.addMemberButton.setChecked(true);
            }
        }, 750);
        panel.app.mainActivity.drawerLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                panel.mainState.cacheEntry.addMemberButton.performClick();
            }
        }, 1500);
    }
}
