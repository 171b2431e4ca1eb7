/*
 * Holds the dialog, row layout, button, dialog item and task for one row; a tap asks
 * TaskDetailDialog to show a yes/no confirmation whose confirm action is a RecordAltEventRunnable
 * built around this listener.
 */
package com.torrenia.mobility.levmobility;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class RowClickListener implements View.OnClickListener {
    public final TaskDetailDialog dialog;
    public final LinearLayout layout;
    public final Button button;
    public final DatabaseHelper.ListItems.DialogItem dialogItem;
    public final DatabaseHelper.TaskTable.TaskData taskData;

    public RowClickListener(TaskDetailDialog owner, LinearLayout layout, Button button, DatabaseHelper.ListItems.DialogItem dialogItem, DatabaseHelper.TaskTable.TaskData taskData ) {
        // The constructor's owner argument is stored as dialog.
        this.dialog = owner;
        this.layout = layout;
        this.button = button;
        this.dialogItem = dialogItem;
        this.taskData = taskData;
    }

    @Override
    public void onClick(View v) {
        TaskDetailDialog.showYesNoConfirm(dialog, layout, v, new RecordAltEventRunnable(this));
    }
}
