package com.torrenia.mobility.levmobility;

import android.view.View;

import com.torrenia.mobility.trustedelderlycare.R;

import app.database.AppLogger;

/**
 * Handles a tap on the join-group button. It logs the tap with the view id and unchecks
 * percentButton3.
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

        panel.percentButton3.setChecked(false);

        // No join action is wired up here; the click ends in a NullPointerException.
        throw new NullPointerException();
    }


}
