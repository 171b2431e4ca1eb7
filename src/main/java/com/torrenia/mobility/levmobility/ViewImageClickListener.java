/*
 * Opens LevActivityFrag_EditImage from the app's main activity to show a task row's photo and
 * paint images in the dialog's theme colour.
 */
package com.torrenia.mobility.levmobility;

import android.content.Intent;
import android.view.View;

public class ViewImageClickListener implements View.OnClickListener {
    public final TaskRowRunnable taskRow;

    public ViewImageClickListener(TaskRowRunnable taskRow) {
        this.taskRow = taskRow;
    }

    @Override
    public void onClick(View v) {
        // The images are handed over through the shared helper rather than the intent extras
        Intent intent = new Intent(taskRow.dialog.appContext,
                LevActivityFrag_EditImage.class);
        // The task's current strings are stored in fields shared on colorHelper; the rotate click
        // listener copies rotated images back into them, and each later click overwrites them.
        taskRow.dialog.app.colorHelper.imageString64 =  taskRow.taskData.imageString;
        taskRow.dialog.app.colorHelper.paintString64 =  taskRow.taskData.paintString;
        // These two extras hold fixed marker text, not image data; only the theme colour extra
        // carries a value from the dialog.
        intent.putExtra("ImageString64", "Use LTA.IH.ImageString64");
        intent.putExtra("PaintString64", "Use LTA.IH.PaintString64");
        intent.putExtra("MyThemeColour", taskRow.dialog.themeColour);
        taskRow.dialog.app.mainActivity.startActivity(intent);
    }
}
