/*
 * Rebuilds the story events section of a group tab from an open cursor of events, counting all,
 * unacknowledged and unacknowledged alert events as it reads them. While the story section is
 * expanded, events are grouped under day headers and each gets a row layout chosen by whether it
 * is an alert and whether it is acknowledged, plus a click handler that acknowledges it in the
 * database or opens a menu for an already acknowledged one. The counts are written back to the
 * story section and the story and tasks headers are redrawn at the end. Three separate try blocks
 * keep a failure in the event loop from skipping that final update; only a failure to reach the
 * sections ends the run early.
 */
package com.torrenia.mobility.levmobility;

import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrenia.mobility.levmobility.DatabaseHelper.TaskTable;
import com.torrenia.mobility.levmobility.DatabaseHelper.StoryEventTable;
import com.torrenia.mobility.trustedelderlycare.R;

import app.resources.DrawableLoader;

import java.sql.Timestamp;

public class StoryEventListUpdater implements Runnable {
    public final TabPageGroupFragment owner;
    public final String logTag;
    public final int eventCount;
    public final Cursor cursor;
    public final StoryEventTable eventParser;
    /**
     * When true, the new-marker text is appended to every day header in the list.
     */
    public final boolean showNewMarker;

    /**
     * This runnable updates the layout of the group story part of the tab page.
     */
    @Override
    public void run() {
        // This display cannot be shown if the Main activity is not ready.
        if (owner.app.mainActivity == null)
            return;

        // Declared final so the click listeners created inside the loop can capture it.
        final GroupSectionRenderer.StorySection filterState;
        GroupSectionRenderer.InvitesSection tabHeader;
        // The counters live outside the try blocks so the final block can store whatever was
        // counted before any exception.
        int countAll = 0, countPending = 0, countAlertsPending = 0;
        try {
            // Reference the section of the Story tab by its holder.
            filterState = owner.groupHeader.storySection;
            tabHeader = owner.groupHeader.tasksSection;
            // Ensure the group information is referenced.
            filterState.host = owner.groupInfo;
        } catch (Exception exc) {
            // Without the story and tasks sections nothing below can run, so this failure ends the
            // run.
            owner.app.logError(logTag + "vroot.post.run: ", exc, null);
            return;
        }

        try {
            // Initialise local variables.
            long laterEvent = 0, laterEventAccessed = 0;
            long laterAcked = 0, laterAcknowledged = 0;
            boolean unviewedAlert;

            String header, lastHeader = "";
            // Today's and yesterday's headers use the same pattern as event headers so they can be
            // compared as strings; 86400000 ms is 24 hours.
            String currentDate = String.format("%s", owner.dateFormatter.formatWithPattern(owner.dateFormatter.nowMillis(), "EEE dd MMM"));
            String yesterdayDate = String.format("%s", owner.dateFormatter.formatWithPattern(owner.dateFormatter.nowMillis() - 86400000L, "EEE dd MMM"));
            String daySuffix;

            // Do not show the event filter category label section.
            filterState.filterLayout.setVisibility(View.GONE);

            filterState.filterByTypeLayout.setVisibility(View.GONE);

            // Do not show the event filter by section.
            filterState.filterByLayout.setVisibility(View.GONE);

            // Populate the list of story events and empty the section for adding events of the current group.
            LayoutInflater inflater = LayoutInflater.from(owner.context);
            // Both caches are emptied and old rows removed before any row is bound, so each run
            // starts from a blank list.
            filterState.eventsLayout.setBackgroundColor(owner.themeColour.intValue());
            filterState.eventsLayout.removeAllViewsInLayout();
            owner.memberStatusCache.clear();
            owner.drawablesByPlace.clear();

            LinearLayout eventRow, eventGroup;
            TextView eventGroupText;
            // 32 dp converted to pixels: a density of 2.0 gives 64 px, and the cast drops any
            // fraction.
            int maxIconWidth = (int)(+ owner.app.displayMetrics.density * 32.0f);

            // Position to the first event.
            if (cursor.moveToFirst()) {
                // Loop through events.
                for (int i = 0; i < eventCount; i++) {
                    // First reference the event record.
                    final StoryEventTable.StoryEvent event = eventParser.readRow(cursor);
                    // Update the latest event and annotation times.
                    if (laterEvent < event.eventTime)
                        laterEvent = event.eventTime;
                    if (laterEventAccessed < event.updatedTime.getTime())
                        laterEventAccessed = event.updatedTime.getTime();

                    countAll++;
                    // Counting runs for every event, whether or not the section is expanded, so
                    // the header counts stay right while it is collapsed.
                    unviewedAlert = event.isAlert;
                    // Pending status is judged by ackTime, while the row layout and new label use
                    // ackedAt; the acknowledge handler sets both together.
                    if (event.ackTime == null) {
                        countPending++;
                        if (unviewedAlert)
                            countAlertsPending++;
                    } else {
                        if (laterAcknowledged < event.eventTime)
                            laterAcknowledged = event.eventTime;
                        if (laterAcked < event.ackTime)
                            laterAcked = event.ackTime;
                    }
                    
                    // A collapsed section gets counts only and no rows.
                    if (filterState.expanded) {
                        // Group-by day of the event.
                        header = String.format("%s", owner.dateFormatter.formatWithPattern(event.eventMillis, "EEE dd MMM"));
                        // A header is added only when the day differs from the previous event's,
                        // so one header per day needs the cursor ordered by event time.
                        if (!header.equals(lastHeader)) {
                            // Append "(today)" or "(yesterday)" to the day header.
                            daySuffix = (!header.equals(currentDate)) ? "" : String.format(" (%s)", owner.resources.getString(R.string.story_today));
                            if (header.equals(yesterdayDate))
                                daySuffix = String.format(" (%s)", owner.resources.getString(R.string.story_yesterday));
                            if (showNewMarker)
                                daySuffix = daySuffix + " " + owner.resources.getString(R.string.story_new);

                            eventGroup = (LinearLayout)inflater.inflate(R.layout.story_event_group, null);
                            eventGroupText = (TextView) eventGroup.findViewById(R.id.txtStoryEventGroupText);
                            eventGroupText.setText(header + daySuffix);
                            eventGroup.setTag(null);
                            filterState.eventsLayout.addView(eventGroup);
                        }
                        lastHeader = header;

                        // Add the event to the output loop filtered section.
                        eventRow = (LinearLayout)((unviewedAlert)
                                ? ((event.ackedAt == null)
                                ? inflater.inflate(R.layout.story_alert, null)
                                : inflater.inflate(R.layout.story_alert_acked, null))
                                : ((event.ackedAt == null)
                                ? inflater.inflate(R.layout.story_event, null)
                                : inflater.inflate(R.layout.story_event_acked, null)));
                        filterState.eventsLayout.addView(eventRow);
                        eventRow.findViewById(R.id.llStoryEvent).setVisibility(View.VISIBLE);

                        // Bind the event details to the row.
                        owner.bindStoryEvent(eventRow, event, maxIconWidth);

                        // Show the "new" label only while the event is unacknowledged.
                        final TextView txtEventAckNew = ((TextView)eventRow.findViewById(R.id.txtEventAckNew));
                        txtEventAckNew.setVisibility((event.ackedAt == null) ? View.VISIBLE : View.GONE);
                        final LinearLayout btnEventAck = ((LinearLayout) eventRow.findViewById(R.id.llStoryEventBtn));

                        // Add a responder to each acknowledge and unacknowledged button.
                        View.OnClickListener btnListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (event.ackedAt == null) {
                                    // ackTime and ackedAt are set on the event only when the
                                    // database acknowledge succeeds.
                                    final Long ackTime = owner.dateFormatter.nowMillis();
                                    // If the database acknowledge returns false, nothing on the
                                    // event or the screen changes.
                                    if (owner.app.database.storyEvents.acknowledge(event.rowId,
                                            null, ackTime, null)) {
                                        event.ackTime = ackTime;
                                        event.ackedAt = new Timestamp(ackTime);
                                        owner.app.refreshStoryNotifications(logTag + "llStoryEventBtn.OnClick");

                                        // Both unacknowledged counters are decremented only while
                                        // above zero, so they never go negative.
                                        if (filterState.unackCount > 0L)
                                            filterState.unackCount--;

                                        LinearLayout workRow;
                                        Drawable onDisplay;
                                        // Alerts and plain events share the same button row and
                                        // differ only in the acknowledged background drawable.
                                        if (event.isAlert) {
                                            if (filterState.unackedAlertCount > 0)
                                                filterState.unackedAlertCount--;
                                            workRow = btnEventAck;
                                            onDisplay = owner.app.colorHelper.panelAlertAcked;
                                        } else {
                                            workRow = btnEventAck;
                                            onDisplay = owner.app.colorHelper.panelEventAcked;
                                        }

                                        owner.app.setBackgroundCompat(workRow, onDisplay);

                                        txtEventAckNew.setVisibility(View.GONE);
                                        owner.app.mainActivity.showHideAlertFab(false);

                                        // Offer the dialog for the task linked to the event.
                                        Long taskNo = event.taskId;
                                        // The task dialog opens only when the event has a task id
                                        // and that task is found.
                                        if (taskNo != null) {
                                            TaskTable.TaskData task = owner.app.database.taskTable.findTask(taskNo.intValue());
                                            if (task != null) {
                                                // Types strictly between 200 and 299 pass the event
                                                // time to the dialog: 221 passes it, while 200 or
                                                // 299 pass null.
                                                int eventType = event.eventType.intValue();
                                                new TaskDetailDialog(owner.groupInfo,
                                                        owner.app.mainActivity, task,
                                                        (eventType > 200 && eventType < 299)
                                                                ? event.eventMillis : null,
                                                        null, null);
                                            }
                                        }
                                        owner.redrawStoryHeader();
                                        owner.redrawTasksHeader();
                                        // The alert indicator is cleared once no unacknowledged
                                        // events remain in the section.
                                        if (filterState.unackCount <= 0L)
                                            owner.clearAlertIndicator();
                                    }
                                } else {
                                    // An event already acknowledged opens a menu instead; its
                                    // title string depends on the app's isFailed flag.
                                    new GroupLoadTask(owner.resources.getString(owner.app.isFailed
                                            ? R.string.story_event_menu_title_diary
                                            : R.string.story_event_menu_title),
                                            null, null,
                                            owner.resources.getString(R.string.btn_ok), null,
                                            owner.resources.getString(R.string.btn_close), null,
                                            null, null,
                                            owner.app.mainActivity, event, filterState);
                                }
                            }
                        };

                        btnEventAck.setOnClickListener(btnListener);

                        // Highlight recent task events (type 221) whose task has status 3.
                        if ((event.eventType == 221L) && (event.taskId != null)) {
                            if (event.eventMillis > (owner.dateFormatter.nowMillis() - 86400000L)) {
                                TaskTable.TaskData task = owner.app.database.taskTable.findTask(event.taskId.intValue());
                                if (task != null) {
                                    int taskStatus = task.getStatus();
                                    if (taskStatus > 0 && taskStatus == 3) {
                                        tabHeader.tasksOpenCount++;
                                        owner.app.colorHelper.setViewBackground(btnEventAck,
                                                DrawableLoader.loadDrawable(owner.resources, R.drawable.panelalert, null));
                                    }
                                }
                            }
                        }
                    }
                    if (!cursor.moveToNext())
                        break; // No more events.
                }
                // After the loop the expanded list and each of its rows are invalidated so they
                // redraw.
                if (filterState.expanded) {
                    filterState.eventsLayout.setTag(null);

                    // Redraw the rows of the list.
                    for (int i = 0; i < filterState.eventsLayout.getChildCount(); i++) {
                        filterState.eventsLayout.getChildAt(i)
                                .invalidate();
                    }
                    filterState.eventsLayout.invalidate();
                }
            }
        } catch (Exception exc) {
            // Inner errors are logged and the rows built so far are kept; the counts still reach
            // the final block.
            owner.app.logError(logTag + "vroot.post.run inner: ", exc, null);
        }

        try {
            // Counts here cover only the events read before the loop ended or failed.
            filterState.unackCount = countPending;
            filterState.totalCount = countAll;
            filterState.unackedAlertCount = countAlertsPending;
            owner.redrawStoryHeader();
            owner.redrawTasksHeader();
        } catch (Exception exc) {
            owner.app.logError(logTag + "vroot.post.run: ", exc, null);
        }
    }

    /**
     * The cursor is taken open and positioned by run; run does not close it.
     */
    public StoryEventListUpdater(TabPageGroupFragment owner,String logTag,
                          int eventCount, Cursor cursor, StoryEventTable eventParser, boolean showNewMarker) {
        this.owner = owner;
        this.logTag = logTag;
        this.eventCount = eventCount;
        this.cursor = cursor;
        this.eventParser = eventParser;
        this.showNewMarker = showNewMarker;
    }
}
