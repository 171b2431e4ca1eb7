/*
 * Posted to the UI thread by FilterRefreshRunnable with the tasks section. Its run only touches
 * that section, and any exception raised there is logged under the parent's tag with a fixed
 * suffix.
 */
package com.torrenia.mobility.levmobility;

public class FilterPostRunnable implements Runnable {

    public final FilterRefreshRunnable refresh;
    public final GroupSectionRenderer.InvitesSection tabHeader;

    @Override
    public void run() {
        try {
            tabHeader.getClass();
        } catch (Exception e) {
            refresh.fragment.app.logError(refresh.logTag.concat("vroot.post.run renderFilterButtons: "), e, null);
        }
    }

    public FilterPostRunnable(final FilterRefreshRunnable parent, GroupSectionRenderer.InvitesSection pageFilter) {
        refresh = parent;
        tabHeader = pageFilter;
    }
}
