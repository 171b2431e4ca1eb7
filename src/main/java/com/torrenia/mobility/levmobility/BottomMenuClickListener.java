/*
 * Handles a tap on the bottom menu by logging it and, when a group is open and the current page
 * lies within the group page range, re-rendering that group header's sections.
 */
package com.torrenia.mobility.levmobility;

import android.view.View;

import com.torrenia.mobility.trustedelderlycare.R;

import app.database.AppLogger;

public class BottomMenuClickListener implements View.OnClickListener {
    public final LevActivity_Main activity;
    public final String logTag;

    // Event Listener
    public BottomMenuClickListener(LevActivity_Main parentTabActivity, String p_logTag) {
        // Call the superclass constructor
        super();

        // Save the callback activity reference
        activity = parentTabActivity;

        // Save the strings
        logTag = p_logTag;
    }

    @Override
    public void onClick(View view) {
        activity.app6.logEvent(logTag, "pressed llBottomMenu", AppLogger.LOG_CLICK,
                R.id.llBottomMenu);

        // All three checks must pass. With no current group, or a page index outside
        // firstGroupIndex to lastPageIndex (both ends inclusive), the tap only produces the log
        // entry above.
        if ((activity.currentGroup != null) &&
                (activity.currentPage >= activity.firstGroupIndex) &&
                (activity.currentPage <= activity.lastPageIndex)) {
            // render the default sections of the current group page
            if (activity.app6.config.verboseLogging) activity.app6.logEvent(logTag, "renderSectionsDefault via llBottomMenu", AppLogger.LOG_CLICK,
                    R.id.llBottomMenu);
            activity.currentGroup.tabPage.groupHeader.refreshSections();

        }
    }
}
