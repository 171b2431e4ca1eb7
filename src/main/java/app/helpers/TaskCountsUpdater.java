/*
 * Refreshes the headers of four task tables in a task detail dialog: due, scheduled, ended and not
 * scheduled. For each table in turn, it clears the table's tag, counts its child views, writes
 * that count with the section title into the matching label, shows the table when the count is
 * above zero and requests a redraw. The member tasks table is only redrawn. An exception at any
 * step is logged under logTag, and the tables after that step are skipped.
 */
package app.helpers;

import android.view.View;
import android.widget.TextView;

import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.levmobility.TaskDetailDialog;
import com.torrenia.mobility.trustedelderlycare.R;

public class TaskCountsUpdater implements Runnable {
    public final TaskDetailDialog screen;
    public final String logTag;

    public void run()
    {
        try {
            screen.dueTasksLayout.setTag(null);
            int count = screen.dueTasksLayout.getChildCount();
            // When app.isForced is set, the titles use the short wording (now, later, done, not
            // today) instead of the my-tasks wording. The count is the table's child view count,
            // so three rows give 3.
            String s1 = String.format((screen.app.countFormat), "%s (%d)", (screen.app.isForced ? screen.resources.getString(R.string.tasks_now) : screen.resources.getString(R.string.tasks_my_tasks_due) ), count);
            screen.myTasksDueLabel.setText(s1);
            // A table is only made visible here, never hidden, so an empty table keeps whatever
            // visibility it had before.
            if (count > 0) screen.dueTasksLayout.setVisibility(View.VISIBLE);
            screen.dueTasksLayout.invalidate();
            // string was published to label AND  table is filled
            screen.scheduledTasksLayout.setTag(null);
            count = screen.scheduledTasksLayout.getChildCount();
            s1 = String.format((screen.app.countFormat), "%s (%d)", (screen.app.isForced ? screen.resources.getString(R.string.tasks_later) : screen.resources.getString(R.string.tasks_my_tasks_scheduled) ), count);
            screen.myTasksScheduledLabel.setText(s1);
            if (count > 0) screen.scheduledTasksLayout.setVisibility(View.VISIBLE);
            screen.scheduledTasksLayout.invalidate();
            screen.endedTasksLayout.setTag(null);
            count = screen.endedTasksLayout.getChildCount();
            s1 = String.format((screen.app.countFormat), "%s (%d)", (screen.app.isForced ? screen.resources.getString(R.string.tasks_done) : screen.resources.getString(R.string.tasks_my_tasks_ended) ), count);
            screen.myTasksEndedLabel.setText(s1);
            if (count > 0) screen.endedTasksLayout.setVisibility(View.VISIBLE);
            screen.endedTasksLayout.invalidate();
            screen.notScheduledTasksLayout.setTag(null);
            count = screen.notScheduledTasksLayout.getChildCount();
            s1 = String.format((screen.app.countFormat), "%s (%d)", (screen.app.isForced ? screen.resources.getString(R.string.tasks_not_today) : screen.resources.getString(R.string.tasks_my_tasks_not_scheduled) ), count);
            screen.myTasksNotScheduledLabel.setText(s1);
            if (count > 0) screen.notScheduledTasksLayout.setVisibility(View.VISIBLE);
            screen.notScheduledTasksLayout.invalidate();
            // repaint other tasks table
            screen.memberTasksLayout.invalidate();
        } catch(Exception eee) {
            screen.app.logError(logTag,eee,null);
        }
    }

    public TaskCountsUpdater(TaskDetailDialog screen, String logTag, int i) {
        this.screen = screen;
        this.logTag = logTag;
     }
}
