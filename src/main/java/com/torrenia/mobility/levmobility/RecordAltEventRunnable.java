/*
 * Applies the recordAltTime action for the row held by a RowClickListener: it stamps the list item
 * and the task with the current time, saves both, records action code 235 and re-renders the
 * dialog's tasks.
 */
package com.torrenia.mobility.levmobility;

import android.view.View;

public class RecordAltEventRunnable implements Runnable {
    public final RowClickListener listener;

    public RecordAltEventRunnable(RowClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.button.setVisibility(View.GONE);
        // Runs once: if recordAltTime is already set, a repeat run only hides the button and
        // writes nothing.
        if (listener.dialogItem.recordAltTime == null) {
            listener.dialogItem.recordAltTime = listener.dialog.dateUtil.now();
            listener.dialogItem.dirty = true;
            listener.dialog.app.database.listItems.saveItem(listener.dialogItem);
            listener.taskData.recordAltTime = listener.dialogItem.recordAltTime;
            listener.dialog.app.database.taskTable.updateTask(listener.taskData);
            listener.dialog.screenState.recordTaskAction(235,listener.taskData,listener.dialogItem);
            listener.dialog.renderTasks();
        }
    }

}
