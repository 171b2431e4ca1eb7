/*
 * Runs on the UI thread once EventsRefreshRunnable posts it to the fragment's root view, and
 * refreshes the story section's filter labels. Any exception is logged under the parent's tag plus
 * a fixed suffix rather than propagating.
 */
package com.torrenia.mobility.levmobility;

public class EventsPostRunnable implements Runnable {

    public final EventsRefreshRunnable refresh;
    public final GroupSectionRenderer.StorySection filterState;

    @Override
    public void run() {
        try {
            filterState.updateFilterLabels();
        } catch (Exception e) {
            EventsPostRunnable.this.refresh.fragment.app.logError(EventsPostRunnable.this.refresh.logTag.concat("vroot.post.run renderFilterButtons: "), e, null);
        }
    }

    public EventsPostRunnable(final EventsRefreshRunnable parent, GroupSectionRenderer.StorySection pageFilter) {
        refresh = parent;
        filterState = pageFilter;
    }
}
