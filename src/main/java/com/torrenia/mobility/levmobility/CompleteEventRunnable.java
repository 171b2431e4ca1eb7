/*
 * Applies the complete action to one task row: it stamps the list item's completeTime with the
 * current time, saves it, copies it to the task, saves the task and records action code 237.
 */
package com.torrenia.mobility.levmobility;

import android.view.View;

public class CompleteEventRunnable implements Runnable {
    public final CompleteEventClickListener listener;

    public CompleteEventRunnable(CompleteEventClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.button.setVisibility(View.GONE);
        // Runs once: if completeTime is already set, only the button is hidden.
        if (listener.dialogItem.completeTime == null) {
            listener.dialogItem.completeTime = listener.dialog.dateUtil.now();
            listener.dialogItem.dirty = true;
            listener.dialog.app.database.listItems.saveItem(listener.dialogItem);
            // The task's endedTime and completeTime both receive the item's stamp.
            listener.taskData.endedTime = listener.taskData.completeTime = listener.dialogItem.completeTime;
            listener.dialog.app.database.taskTable.updateTask(listener.taskData);
            listener.dialog.screenState.recordTaskAction(237,listener.taskData,listener.dialogItem);
            // In member view the task list is re-rendered; otherwise the dialog is closed.
            if (listener.dialog.isMemberView) {
                listener.dialog.renderTasks();
            } else {
                listener.dialog.onCloseClick();
            }
        }
    }

}
