/*
 * Runs one click through the owner fragment of the given GroupLinkBlockTask. Any exception on the
 * way, such as a null header or section, is caught and logged under the tag with a suffix, so
 * nothing escapes run.
 */
package com.torrenia.mobility.levmobility;

// Clicks the group links refresh button of the group header
public class MemberGridClickRunnable implements Runnable {
    public final TabPageGroupFragment.GroupLinkBlockTask gridHolder;
    public final String tag;

    @Override
    public void run() {
        try {
            gridHolder.owner.groupHeader.groupLinksSection.refreshLinkToggle.performClick();
        } catch (Exception e) {
            gridHolder.owner.app.logError(tag.concat("myMemberIconsGrid.post.run: "), e, null);
        }
    }

    public MemberGridClickRunnable(TabPageGroupFragment.GroupLinkBlockTask mgh, String tag) {
        this.gridHolder = mgh;
        this.tag = tag;
    }
}
