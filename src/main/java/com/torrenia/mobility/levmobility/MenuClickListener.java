/*
 * Handles a tap on the menu toggle by logging it, unchecking the button, hiding the menu and
 * returning the main activity to page 0.
 */
package com.torrenia.mobility.levmobility;

import android.view.View;

import com.torrenia.mobility.trustedelderlycare.R;

import app.database.AppLogger;

public class MenuClickListener implements View.OnClickListener {
    public final ControlPanel owner;
    public final String tag;

    public MenuClickListener(ControlPanel owner, String tag) {
        this.owner = owner;
        this.tag = tag;
    }

    @Override public void onClick(View v) {
        owner.app.logEvent(tag, "pressed tbMenu", AppLogger.MENU_EVENT, R.id.tbMenu);
        owner.menuButton.setChecked(false);
        // The button was just unchecked, so this always resolves to GONE.
        owner.menuLayout.setVisibility(owner.menuButton.isChecked() ? View.VISIBLE : View.GONE);
        owner.app.mainActivity.setCurrentPage(0);
    }
}
