/*
 * Reloads a group's story events from the local database into the fragment. It posts a label
 * refresh to the UI and counts the unacknowledged events. It then queries the newest 100 rows,
 * taking the unacknowledged ones when any are found and otherwise all of the group's, and passes
 * the cursor to TabPageGroupFragment.populateStoryEventsFromLocal before the headers are redrawn.
 * Map rendering is switched on while an expanded section loads and switched off after the try,
 * whether or not it failed.
 */
package com.torrenia.mobility.levmobility;

import android.database.Cursor;

public class EventsRefreshRunnable implements Runnable {
    public final TabPageGroupFragment fragment;
    public final String logTag;

    @Override
    public void run() {
        // Without a main activity nothing is done, not even the final setMapRendering(false).
        if (fragment.app.mainActivity == null) {return;}
        try {
            if (fragment.rootView != null) {
                final GroupSectionRenderer.StorySection pageFilter = fragment.groupInfo.tabPage.groupHeader.storySection;
                fragment.rootView.post(new EventsPostRunnable(EventsRefreshRunnable.this, pageFilter));
                if (pageFilter.expanded) {
                    fragment.setMapRendering(true);
                    fragment.dateFormatter.sleepMillis(200);
                }
                // The count is stored on the section so the header redraws below can show it.
                pageFilter.unackCount = fragment.app.database.storyEvents.countUnacked(fragment.groupInfo.groupId);
                // With groupId 7 this gives " (RegGroupID=7)", and the unacknowledged query then
                // appends " AND (AckTimestamp_ms IS NULL)".
                String whereclause = String.format(fragment.app.locale, " (RegGroupID=%d)", fragment.groupInfo.groupId);
                if (pageFilter.unackCount == 0) {
                    // Only when nothing is unacknowledged, the section's emptyText is appended to
                    // the clause as extra SQL.
                    whereclause = whereclause + "" + pageFilter.emptyText;
                }
                Cursor curAllEvents;
                boolean filterDisplayed = true;
                if (pageFilter.unackCount > 0) {
                    curAllEvents = fragment.app.database.storyEvents.query(whereclause + " AND (AckTimestamp_ms IS NULL)", "EventTimestamp_ms DESC", "100");
                    curAllEvents.moveToFirst();
                    // filterDisplayed false tells populateStoryEventsFromLocal the unacknowledged filter is
                    // not in effect.
                    if (curAllEvents.getCount() <= 0) {
                        // nothing unacknowledged: fall back to all events of the group
                        curAllEvents.close();
                        curAllEvents = fragment.app.database.storyEvents.query(whereclause, "EventTimestamp_ms DESC", "100");
                        filterDisplayed = false;
                    }
                } else {
                    curAllEvents = fragment.app.database.storyEvents.query(whereclause, "EventTimestamp_ms DESC", "100");
                    filterDisplayed = false;
                }
                TabPageGroupFragment.populateStoryEventsFromLocal(fragment, curAllEvents, filterDisplayed);

                // Checked again because the activity may have gone away while the queries ran.
                if (fragment.app.mainActivity != null) {
                    fragment.app.mainActivity.showHideAlertFab(false);
                    fragment.redrawStoryHeader();
                    fragment.redrawTasksHeader();
                }
            }
        } catch (Exception e) {
            fragment.app.logError(logTag, e, null);
        }
        fragment.setMapRendering(false);
    }

    public EventsRefreshRunnable(final TabPageGroupFragment owner, String errorTag) {
        fragment = owner;
        logTag = errorTag;
    }
}
