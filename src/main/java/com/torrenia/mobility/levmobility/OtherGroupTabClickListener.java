/*
 * Handles a tap on the other-group tab button. It logs the tap with that view id, forces the
 * button checked, shows the panel's menu layout and sends the main activity's pager to page 0.
 */
package com.torrenia.mobility.levmobility;

import android.view.View;

import com.torrenia.mobility.trustedelderlycare.R;

import app.database.AppLogger;

public class OtherGroupTabClickListener implements View.OnClickListener
{


    public final ControlPanel  panel;
    public final String        logTag;


    public OtherGroupTabClickListener(ControlPanel panel, String logTag)
    {
        this.panel                  = panel;
        this.logTag                 = logTag;
    }


    public void onClick(View v)
    {

        panel.app.logAction(logTag,"pressed tbOtherGroupPage",AppLogger.actionPress,R.id.tbOtherGroupPage );

        // Because the button is checked here, the visibility test below always yields VISIBLE.
        panel.otherGroupPageButton.setChecked(true);

        int visibility = (panel.otherGroupPageButton.isChecked()) ? View.VISIBLE : View.GONE;
        panel.menuLayout.setVisibility(visibility);

        LevActivity_Main act  = panel.app.mainActivity;

        act.setCurrentPage(0);
    }


}
