/*
 * Applies the ack action to one task row: it stamps the list item and the task with the current
 * time, saves both, records action code 231 and re-renders the dialog's tasks.
 */
package com.torrenia.mobility.levmobility;

import android.view.View;

public class AckEventRunnable implements Runnable {
    public final AckEventClickListener listener;

    public AckEventRunnable(AckEventClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.button.setVisibility(View.GONE);
        // The null check makes the action one-shot: if ackTime is already set, a repeat run only
        // hides the button and writes nothing.
        if (listener.dialogItem.ackTime == null) {
            listener.dialogItem.ackTime = listener.dialog.dateUtil.now();
            listener.dialogItem.dirty = true;
            listener.dialog.app.database.listItems.saveItem(listener.dialogItem);
            listener.taskData.ackTime = listener.dialogItem.ackTime;
            listener.dialog.app.database.taskTable.updateTask(listener.taskData);
            listener.dialog.screenState.recordTaskAction(231,listener.taskData,listener.dialogItem);
            listener.dialog.renderTasks();
        }
    }

}
