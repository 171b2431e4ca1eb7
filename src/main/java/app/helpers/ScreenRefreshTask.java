/*
 * Empties the dialog's single-task table and its four own-task tables (due, ended, scheduled and
 * not scheduled) and asks each one to redraw. The member tasks table keeps its rows and is only
 * redrawn.
 */
package app.helpers;

import com.torrenia.mobility.levmobility.TaskDetailDialog;

public class ScreenRefreshTask implements Runnable  {
    public final TaskDetailDialog screen;
    public void run()
    {
        screen.singleTaskLayout.removeAllViewsInLayout();
        screen.singleTaskLayout.invalidate();

        // clean my tasks
        screen.dueTasksLayout.removeAllViewsInLayout();
        screen.dueTasksLayout.invalidate();
        screen.endedTasksLayout.removeAllViewsInLayout();
        screen.endedTasksLayout.invalidate();
        screen.scheduledTasksLayout.removeAllViewsInLayout();
        screen.scheduledTasksLayout.invalidate();
        screen.notScheduledTasksLayout.removeAllViewsInLayout();
        screen.notScheduledTasksLayout.invalidate();
        // repaint others tasks
        screen.memberTasksLayout.invalidate();
    }

    public ScreenRefreshTask(TaskDetailDialog screen)
    {
        this.screen = screen;
    }
}
