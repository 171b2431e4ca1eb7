package com.torrenia.mobility.levmobility;

/**
 * Posted by the task editor's close before the dialog is dismissed, so it runs once the dismiss
 * has returned: it hides the soft keyboard that the editor may have opened, drops the editor
 * from the application and reopens an open task section (TrackingTask), so that it lists the
 * templates as saved or deleted.
 */
public class EditTaskCloser implements Runnable {
    public final EditTaskDialog dialog;

    public EditTaskCloser(EditTaskDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        try {
            dialog.hideSoftKeyboard();
            if (dialog.app.fileManager == dialog) dialog.app.fileManager = null;
            new TrackingTask(dialog).run();
        } catch (Exception e) {
            dialog.app.logError("Dialog_EditTask.CloseClick.run: ", e, null);
        }
    }
}
