/*
 * Runnable that shows a long toast on the start activity, or cancels the current one when the
 * message is null. The activity's currentToast field keeps the shown toast so a later task can
 * cancel it.
 */
package app.helpers;

import android.widget.Toast;

import com.torrenia.mobility.levmobility.LevActivity_Start;

public class ToastShowTask implements Runnable {
    public final LevActivity_Start activity;
    public final String tag;
    public final String message;

    public ToastShowTask(LevActivity_Start activity, String tag, String message) {
        this.activity = activity;
        this.tag = tag;
        this.message = message;
    }

    @Override
    public void run() {
        // Does nothing once the start activity is gone, so a late-running task shows no toast.
        if (activity.app.startActivity == null) {
            return; // cancel task
        }
        try {
            if (message == null) {
                if (activity.currentToast != null) {
                    activity.currentToast.cancel();
                    activity.currentToast = null;
                }
            } else {
                // A new toast replaces the currentToast reference; any earlier toast is not
                // cancelled here.
                activity.currentToast = Toast.makeText(activity.context, message, Toast.LENGTH_LONG);
                activity.currentToast.show();
            }
        } catch (Exception ex) {
            activity.app.logError(tag.concat("vroot.post.run: "), ex, null);
        }
    }
}
