/*
 * Hides the confirm button and, only if the dialog item has no end time yet, stamps it with the
 * current time, marks it completed and saves it, copies that same time to the task's endedTime,
 * updates the task, records action 236 and re-renders the tasks.
 */
package com.torrenia.mobility.levmobility;

import android.view.View;

public class ConfirmRunnable implements Runnable {
    public final ConfirmClickListener clickListener;

    @Override
    public void run() {
        clickListener.button.setVisibility(View.GONE);

        // A repeat run finds endTime set and only hides the button.
        if (clickListener.dialogItem.endTime == null) {
            clickListener.dialogItem.endTime = clickListener.owner.dateUtil.nowMillis();
            clickListener.dialogItem.completed = true;
            clickListener.owner.app.database.listItems.saveItem(clickListener.dialogItem);

            clickListener.taskData.endedTime = clickListener.dialogItem.endTime;
            clickListener.owner.app.database.taskTable.updateTask(clickListener.taskData);

            clickListener.owner.screenState.recordTaskAction(236, clickListener.taskData, clickListener.dialogItem);

            clickListener.owner.renderTasks();
        }
    }

    public ConfirmRunnable(ConfirmClickListener clickListener) {
        this.clickListener = clickListener;
    }
}
