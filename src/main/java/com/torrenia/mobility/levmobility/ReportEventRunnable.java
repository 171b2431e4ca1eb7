/*
 * Applies the report action to one task row: it stamps the list item and the task with the current
 * time, saves both, records action code 234 and re-renders the dialog's tasks.
 */
package com.torrenia.mobility.levmobility;

import android.view.View;

public class ReportEventRunnable implements Runnable {
    public final ReportEventClickListener listener;

    public ReportEventRunnable(ReportEventClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.button.setVisibility(View.GONE);
        // Runs once: if reportTime is already set, a repeat run only hides the button and writes
        // nothing.
        if (listener.dialogItem.reportTime == null) {
            listener.dialogItem.reportTime = listener.dialog.dateUtil.now();
            listener.dialogItem.dirty = true;
            listener.dialog.app.database.listItems.saveItem(listener.dialogItem);
            listener.taskData.reportTime = listener.dialogItem.reportTime;
            listener.dialog.app.database.taskTable.updateTask(listener.taskData);
            listener.dialog.screenState.recordTaskAction(234,listener.taskData,listener.dialogItem);
            listener.dialog.renderTasks();
        }
    }

}
