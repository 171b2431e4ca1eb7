package resourcekit;

import android.view.View;

import com.torrenia.mobility.levmobility.TaskDetailDialog;

/**
 * Empties and hides the four own-task sections of the task detail dialog. It is posted before the
 * row runnables, so each reload starts from empty lists; TaskCountsUpdater shows the sections
 * that get rows again.
 */
public class TaskListsReset implements Runnable {
    public final TaskDetailDialog screen;

    public TaskListsReset(TaskDetailDialog screen) {
        this.screen = screen;
    }

    @Override
    public void run() {
        try {
            screen.dueTasksLayout.removeAllViewsInLayout();
            screen.dueTasksLayout.setVisibility(View.GONE);
            screen.scheduledTasksLayout.removeAllViewsInLayout();
            screen.scheduledTasksLayout.setVisibility(View.GONE);
            screen.endedTasksLayout.removeAllViewsInLayout();
            screen.endedTasksLayout.setVisibility(View.GONE);
            screen.notScheduledTasksLayout.removeAllViewsInLayout();
            screen.notScheduledTasksLayout.setVisibility(View.GONE);
        } catch (Exception e) {
            screen.app.logError("Dialog_TaskDetailMenu.TaskListsReset.run: ", e, null);
        }
    }
}
