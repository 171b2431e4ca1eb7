package com.torrenia.mobility.levmobility;

// Clicks the member icons button of the group header
public class MemberGridClickRunnable implements Runnable {
    public final TabPageGroupFragment.MemberGridHolder gridHolder;
    public final String tag;

    @Override
    public void run() {
        // Failures anywhere along this chain of fields are logged under the tag with a suffix
        // instead of propagating out of run.
        try {
            gridHolder.groupInfo.groupHeader.memberIcons.gridButton.performClick();
        } catch (Exception e) {
            gridHolder.groupInfo.app.logError(tag.concat("myMemberIconsGrid.post.run: "), e, null);
        }
    }

    public MemberGridClickRunnable(TabPageGroupFragment.MemberGridHolder mgh, String tag) {
        this.gridHolder = mgh;
        this.tag = tag;
    }
}
