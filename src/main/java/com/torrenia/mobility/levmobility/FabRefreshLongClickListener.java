/*
 * Handles a long press on the main activity's refresh button. It logs the press, asks the runtime
 * for garbage collection, restarts the service monitor with a fresh poll time, and redraws the
 * current group page when one is shown.
 */
package com.torrenia.mobility.levmobility;

import android.view.View;

import app.database.AppLogger;
import com.torrenia.mobility.trustedelderlycare.R;

public class FabRefreshLongClickListener implements View.OnLongClickListener {
    public final LevActivity_Main activity;
    public final String tag;

    @Override
    public boolean onLongClick(View v) {
        activity.app6.logAction(tag, "long pressed tbFabRefresh", AppLogger.clickCode, R.id.tbFabRefresh);

        Runtime.getRuntime().gc();

        // The poll time is reset before the monitor is started, so the monitor begins from the
        // current time.
        if (activity.app6.serviceMonitor != null) {
            activity.app6.lastPollTime = activity.dataManager.currentTime();
            activity.app6.serviceMonitor.setRunning(true);
        }

        // Redraws only when a group is selected and the current page index lies between
        // firstGroupIndex and lastPageIndex inclusive. During the redraw the toggle is shown
        // checked and purple.
        if ((activity.currentGroup != null) && (activity.currentPage >= activity.firstGroupIndex) && (activity.currentPage <= activity.lastPageIndex)) {
            activity.gpsToggle.setChecked(true);
            activity.gpsToggle.setTextColor(activity.app6.colorPurple);
            activity.currentGroup.tabPage.syncAndRedrawThisGroupPage(true, false, true);
        }

        // Whichever branch ran, the toggle ends unchecked when the handler returns.
        activity.gpsToggle.setChecked(false);
        // Return true to show that the gesture was consumed
        return true;
    }

    public FabRefreshLongClickListener(LevActivity_Main activity, String tag) {
        this.activity = activity;
        this.tag = tag;
    }
}
