/*
 * Click handler that carries a task dialog's layout, button, dialog item and task data into a
 * yes/no confirmation.
 */
package com.torrenia.mobility.levmobility;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class ConfirmClickListener implements View.OnClickListener {
    public final TaskDetailDialog owner;
    public final LinearLayout layout;
    public final Button button;
    public final DatabaseHelper.ListItems.DialogItem dialogItem;
    public final DatabaseHelper.TaskTable.TaskData taskData;

    public ConfirmClickListener(TaskDetailDialog owner, LinearLayout layout, Button button, DatabaseHelper.ListItems.DialogItem dialogItem, DatabaseHelper.TaskTable.TaskData taskData ) {
        this.owner = owner;
        this.layout = layout;
        this.button = button;
        this.dialogItem = dialogItem;
        this.taskData = taskData;
    }

    @Override
    public void onClick(View v) {
        // Passing this listener to ConfirmRunnable lets the confirmed action read the stored
        // fields.
        TaskDetailDialog.showYesNoConfirm(owner, layout, v, new ConfirmRunnable(this));
    }
}
