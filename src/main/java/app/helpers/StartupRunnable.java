/*
 * Finishes start-up on the UI thread: it shows a toast, marks the app UI as ready, and then starts
 * background work.
 */
package app.helpers;

import com.torrenia.mobility.levmobility.LevActivity_Main;

public class StartupRunnable implements Runnable {
    private final LevActivity_Main activity;
    private final String tag;

    public StartupRunnable(LevActivity_Main activity, String tag) {
        this.activity = activity;
        this.tag = tag;
    }

    @Override
    public void run() {
        // If any step throws, the later steps are skipped. For example, a failing toast leaves
        // uiReady false. The exception is logged under the tag plus "vroot.post.run: ".
        try {
            this.activity.showToastLong(null);
            this.activity.app.uiReady = true;
            this.activity.runInBackground();
        } catch (Exception e) {
            this.activity.app.logException(this.tag.concat("vroot.post.run: "), e, null);
        }
    }
}
