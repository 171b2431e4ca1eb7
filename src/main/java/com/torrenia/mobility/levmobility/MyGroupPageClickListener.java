/*
 * Handles a tap on the group page control. It checks the group toggle, logs the action when
 * verbose settings are on, and then asks the group header to refresh its sections.
 */
package com.torrenia.mobility.levmobility;

import android.view.View;

import com.torrenia.mobility.trustedelderlycare.R;

import app.database.AppLogger;

public class MyGroupPageClickListener implements View.OnClickListener {

    public final TabPageGroupFragment fragment;
    public final String logTag;

    @Override
    public void onClick(View view) {
        MyGroupPageClickListener.this.fragment.groupToggle.setChecked(true);
        AppLogger app = MyGroupPageClickListener.this.fragment.app;
        if (app.settings.verbose) {
            // The view id serves as the numeric action id in the log entry.
            app.logAction(MyGroupPageClickListener.this.logTag, "renderSectionsDefault via tbMyGroupPage", AppLogger.TAB_ACTION, R.id.tbMyGroupPage);
        }
        MyGroupPageClickListener.this.fragment.groupHeader.refreshSections();
    }

    public MyGroupPageClickListener(final TabPageGroupFragment parent, String str) {
        fragment = parent;
        logTag = str;
    }
}
