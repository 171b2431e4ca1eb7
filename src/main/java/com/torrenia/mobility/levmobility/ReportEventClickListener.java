/*
 * Click handler for a task row's report button. It keeps the dialog, layout, button, list item and
 * task it was built with, and on click passes them to TaskDetailDialog.showYesNoConfirm wrapped in
 * a ReportEventRunnable.
 */
package com.torrenia.mobility.levmobility;

import static com.torrenia.mobility.levmobility.TaskDetailDialog.showYesNoConfirm;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class ReportEventClickListener implements View.OnClickListener {
    public final TaskDetailDialog dialog;
    public final LinearLayout layout;
    public final Button button;
    public final DatabaseHelper.ListItems.DialogItem dialogItem;
    public final DatabaseHelper.TaskTable.TaskData taskData;

    public ReportEventClickListener(TaskDetailDialog dialog, LinearLayout layout, Button button, DatabaseHelper.ListItems.DialogItem dialogItem, DatabaseHelper.TaskTable.TaskData taskData) {
        this.dialog = dialog;
        this.layout = layout;
        this.button = button;
        this.dialogItem = dialogItem;
        this.taskData = taskData;
    }

    @Override
    public void onClick(View v) {
        // The runnable reads this listener's public fields when it runs, so the fields must belong
        // to the same row as the button.
        showYesNoConfirm(dialog,layout, v, new ReportEventRunnable(this));
    }

}
