/*
 * Empties the six task lists of the group header's tasks section (due, ended, scheduled, not
 * scheduled, other and disabled), then invalidates them and the task details layout so the section
 * redraws; any exception is logged under the tag plus a fixed suffix rather than thrown.
 */
package com.torrenia.mobility.levmobility;

public class ClearViewsRunnable implements Runnable {
    public final TabPageGroupFragment host;
    public final String tag;

    @Override
    public void run() {
        try {
            GroupSectionRenderer.InvitesSection header = host.groupHeader.tasksSection;
            header.myTasksDueLayout.removeAllViewsInLayout();
            header.myTasksEndedLayout.removeAllViewsInLayout();
            header.myTasksScheduledLayout.removeAllViewsInLayout();
            header.myTasksNotScheduledLayout.removeAllViewsInLayout();
            header.otherTasksLayout.removeAllViewsInLayout();
            header.disabledTasksLayout.removeAllViewsInLayout();
            // All lists are emptied before any redraw is asked for, so each one is drawn empty.
            header.myTasksDueLayout.invalidate();
            header.myTasksEndedLayout.invalidate();
            header.myTasksScheduledLayout.invalidate();
            header.myTasksNotScheduledLayout.invalidate();
            header.otherTasksLayout.invalidate();
            header.disabledTasksLayout.invalidate();
            // The details layout is only redrawn, never emptied.
            header.tasksDetailsLayout.invalidate();
        }
        catch (Exception err) {
            host.app.logError(tag.concat("vroot.post.run: "), err, null);
        }
    }

    public ClearViewsRunnable(TabPageGroupFragment host, String tag) {
        this.host = host;
        this.tag = tag;
    }
}
