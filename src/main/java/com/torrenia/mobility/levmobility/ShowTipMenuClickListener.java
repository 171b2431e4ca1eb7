/*
 * Click listener for the control panel's tip-menu checkbox that logs the press and saves the
 * checkbox state into the app settings.
 */
package com.torrenia.mobility.levmobility;

import android.view.View;

import com.torrenia.mobility.trustedelderlycare.R;

import app.database.AppLogger;

public class ShowTipMenuClickListener implements View.OnClickListener{
    public final ControlPanel menu;
    public final String logTag;
    public ShowTipMenuClickListener(ControlPanel menuIn, String logTagIn) {
        menu = menuIn;
        logTag = logTagIn;
    }

    @Override
    public void onClick(View view) {
        menu.app.logClick(logTag, "pressed cbShowTipMenu",
                AppLogger.pressedShowTipMenu,
                R.id.cbShowTipMenu
        );
        ControlPanel menu = this.menu;
        // isChecked is read at click time, after the box has toggled, so the stored setting
        // matches what the user now sees.
        menu.app.settings.setShowTipMenu(menu.showTipMenuCheck.isChecked());
    }
}
