/*
 * Applies the cancel action to one task row: it stamps the list item's cancelTime with the current
 * time, saves it, copies it to the task, saves the task and records action code 232.
 */
package com.torrenia.mobility.levmobility;

import android.view.View;

public class CancelEventRunnable implements Runnable {
    public final CancelEventClickListener listener;

    public CancelEventRunnable(CancelEventClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.button.setVisibility(View.GONE);
        // Runs once: if cancelTime is already set, only the button is hidden.
        if (listener.dialogItem.cancelTime == null) {
            listener.dialogItem.cancelTime = listener.dialog.dateUtil.now();
            listener.dialogItem.dirty = true;
            listener.dialog.app.database.listItems.saveItem(listener.dialogItem);
            // The task's endedTime and cancelTime both receive the item's stamp.
            listener.taskData.endedTime = listener.taskData.cancelTime = listener.dialogItem.cancelTime;
            listener.dialog.app.database.taskTable.updateTask(listener.taskData);
            listener.dialog.screenState.recordTaskAction(232,listener.taskData,listener.dialogItem);
            // In member view the task list is re-rendered; otherwise the dialog is closed.
            if (listener.dialog.isMemberView) {
                listener.dialog.renderTasks();
            } else {
                listener.dialog.onCloseClick();
            }
        }
    }

}
