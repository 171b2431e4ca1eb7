/*
 * Rotates a task row's photo and paint views through colorHelper.rotateImageView, then copies each
 * view's tag string back into that row's task data.
 */
package com.torrenia.mobility.levmobility;

import android.view.View;
import android.widget.ImageView;

public class RotateImageClickListener implements View.OnClickListener {
    public final TaskRowRunnable taskRow;
    public final ImageView photoView;
    public final ImageView paintView;

    public RotateImageClickListener(TaskRowRunnable taskRow, ImageView photoView, ImageView paintView) {
        this.taskRow = taskRow;
        this.photoView = photoView;
        this.paintView = paintView;
    }

    @Override
    public void onClick(View v) {
        taskRow.dialog.app.colorHelper.rotateImageView(photoView, true);
        taskRow.dialog.app.colorHelper.rotateImageView(paintView, true);
        // TaskRowRunnable tags each view with its image string, or with null when there is no
        // image. A view without an image therefore writes null into the task.
        taskRow.taskData.imageString = (String) photoView.getTag();
        taskRow.taskData.paintString = (String) paintView.getTag();
    }
}
