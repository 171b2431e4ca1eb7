/*
 * Empties the subscriptions, subscription keys and subscribers layouts of the group header's links
 * section, then invalidates them and detailSmall so the section redraws; any exception is logged
 * under the tag plus a fixed suffix rather than thrown.
 */
package com.torrenia.mobility.levmobility;

public class ClearRootViewsRunnable implements Runnable {
    public final TabPageGroupFragment host;
    public final String tag;

    @Override
    public void run() {
        try {
            GroupSectionRenderer.GroupLinksSection banners = host.groupHeader.groupLinksSection;
            // removeAllViewsInLayout does not request a new layout itself, hence the invalidate
            // calls that follow.
            banners.subscriptionsLayout.removeAllViewsInLayout();
            banners.subscriptionKeysLayout.removeAllViewsInLayout();
            banners.subscribersLayout.removeAllViewsInLayout();
            banners.subscriptionsLayout.invalidate();
            banners.subscriptionKeysLayout.invalidate();
            banners.subscribersLayout.invalidate();
            banners.detailSmall.invalidate();
        }
        catch (Exception err) {
            host.app.logError(tag.concat("vroot.post.run: "), err, null);
        }
    }

    public ClearRootViewsRunnable(TabPageGroupFragment host, String tag) {
        this.host = host;
        this.tag = tag;
    }
}
