package com.torrenia.mobility.levmobility;

/**
 * Posted by the close button of the story filter dialog. Like the OK button's post, it runs on a
 * later turn of the UI queue, after the dialog has been dismissed, and applies the story filters.
 */
public class StoryFilterCloseRunnable implements Runnable {
    public final StoryFilterMemberDialog owner;

    public StoryFilterCloseRunnable(StoryFilterMemberDialog owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            owner.filterState.refresh();
        } catch (Exception ex) {
            owner.app.logError("Dialog_StoryFilterMember.CloseClick.run: ", ex, null);
        }
    }
}
