/*
 * Empties the first grid in the group header's places section and invalidates it so it redraws;
 * any exception is logged under the tag plus a fixed suffix rather than thrown.
 */
package com.torrenia.mobility.levmobility;

public class ClearMemberListRunnable implements Runnable {
    public final TabPageGroupFragment host;
    public final String tag;

    @Override
    public void run() {
        try {
            GroupSectionRenderer.GroupPlacesSection editor = host.groupHeader.placesSection;
            editor.gridFirst.removeAllViewsInLayout();
            editor.gridFirst.invalidate();
        }
        catch (Exception err) {
            host.app.logError(tag.concat("vroot.post.run: "), err, null);
        }
    }

    public ClearMemberListRunnable(TabPageGroupFragment host, String tag) {
        this.host = host;
        this.tag = tag;
    }
}
