package com.torrenia.mobility.levmobility;

import android.view.View;

import com.torrenia.mobility.trustedelderlycare.R;

import app.database.AppLogger;

/**
 * Handles a tap on the join-group button. It logs the tap with the view id, unchecks
 * the button and goes to the new group page, where joining is offered.
 */
public class JoinGroupClickListener implements View.OnClickListener
{


    public final ControlPanel panel;
    public final String        logTag;


    public JoinGroupClickListener(ControlPanel joinPanel, String logTag)
    {
        this.panel                  = joinPanel;
        this.logTag                 = logTag;
    }


    public void onClick(View v)
    {

        panel.app.logAction(logTag,"pressed tbJoinGroup",AppLogger.actionPress,R.id.tbJoinGroup );

        panel.joinGroupButton.setChecked(false);

        // Joining is offered on the new group page, so the tip menu closes and the pager goes there.
        panel.dialog.dismiss();
        panel.app.mainActivity.setCurrentPage(panel.app.mainActivity.currentMenuState);
    }


}
