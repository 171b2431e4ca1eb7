package com.torrenia.mobility.levmobility;

/**
 * Posted after EmptyEventsRunnable when the story query returned no rows: the story counts are
 * set to zero and both the story and the tasks headers are redrawn, as StoryEventListUpdater
 * does after a non-empty list.
 */
public class VrootRefreshRunnable implements Runnable {

    public final TabPageGroupFragment owner;
    public final String tag;

    public VrootRefreshRunnable(TabPageGroupFragment owner, String tag) {
        this.owner = owner;
        this.tag = tag;
    }

    @Override
    public void run() {
        try {
            final GroupSectionRenderer.StorySection filterState = owner.groupHeader.storySection;
            filterState.unackCount = 0;
            filterState.totalCount = 0;
            filterState.unackedAlertCount = 0;
            owner.redrawStoryHeader();
            owner.redrawTasksHeader();
            owner.rootView.invalidate();
        } catch (Exception ex) {
            // tag must not be null, or building the log tag throws inside the catch.
            owner.app.logError(tag.concat("vroot.post.run: "), ex, null);
        }
    }
}
