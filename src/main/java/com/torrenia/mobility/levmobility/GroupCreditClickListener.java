package com.torrenia.mobility.levmobility;

import android.view.View;

import com.torrenia.mobility.trustedelderlycare.R;

import app.database.AppLogger;

/**
 * Tip menu: closes the panel, opens the navigation drawer, then checks and clicks the drawer's
 * group credit toggle, like the other tip menu buttons.
 */
public class GroupCreditClickListener implements View.OnClickListener {
    public final String tag;

    public final ControlPanel panel;

    public GroupCreditClickListener(ControlPanel panel, String tag) {
        this.panel = panel;
        this.tag = tag;
    }

    @Override
    public void onClick(View v) {
        panel.app.logEvent(tag, "pressed tbGroupCredit", AppLogger.CATEGORY_CLICK, R.id.tbGroupCredit);
        panel.groupCreditButton.setChecked(false);

        panel.mainState.cacheEntry.groupCreditButton.setHint("tip");
        panel.dialog.dismiss();
        panel.app.mainActivity.drawerLayout.openDrawer(panel.app.mainActivity.menuNavView, true);
        panel.app.mainActivity.drawerLayout.invalidate();
        panel.app.mainActivity.drawerLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                panel.mainState.cacheEntry.groupCreditButton.setChecked(true);
            }
        }, 750);
        panel.app.mainActivity.drawerLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                panel.mainState.cacheEntry.groupCreditButton.performClick();
            }
        }, 1500);
    }
}
