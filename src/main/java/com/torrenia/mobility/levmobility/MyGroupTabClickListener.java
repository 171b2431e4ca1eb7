/*
 * Handles a tap on the my-group tab button. It logs the tap with the button's view id, forces the
 * button checked, shows the panel's menu layout and moves the main activity's pager to page 0.
 */
package com.torrenia.mobility.levmobility;

import android.view.View;

import com.torrenia.mobility.trustedelderlycare.R;

import app.database.AppLogger;

public class MyGroupTabClickListener implements View.OnClickListener
{


    public final ControlPanel panel;
    public final String        logTag;


    public MyGroupTabClickListener(ControlPanel panel, String logTag)
    {
        this.panel                   = panel;
        this.logTag                  = logTag;
    }


    public void onClick(View v)
    {
        panel.app.logAction(
                logTag,
                "pressed tbMyGroupPage",
                AppLogger.actionPress,
                R.id.tbMyGroupPage );

        // The button has just been checked, so the test below always yields VISIBLE.
        panel.myGroupPageButton.setChecked(true);

        int visibility      = (panel.myGroupPageButton.isChecked())  ? View.VISIBLE : View.GONE;
        panel.menuLayout.setVisibility(visibility);

        LevActivity_Main act    = panel.app.mainActivity;
        act.setCurrentPage (0);
    }
}
