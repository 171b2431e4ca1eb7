/*
 * Runnable that removes every child view from the select-place dialog's placeGrid and invalidates
 * it so it redraws. Any exception is logged through the host's application.
 */
package app.helpers;

import com.torrenia.mobility.levmobility.SelectPlaceDialog;

public class ViewRootCleanupTask implements Runnable {
    public final SelectPlaceDialog host;
    public final String tag;

    public ViewRootCleanupTask(SelectPlaceDialog host, String tag) {
        this.host = host;
        this.tag = tag;
    }

    @Override
    public void run() {
        try {
            host.placeGrid.removeAllViewsInLayout();
            host.placeGrid.invalidate();
        } catch (Exception ex) {
            host.app.logError(tag.concat("vroot.post.run: "), ex, null);
        }
    }
}
