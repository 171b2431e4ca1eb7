/*
 * Reloads a group's tasks into the fragment. It posts a FilterPostRunnable to the root view, and
 * when the tasks section is expanded it turns map rendering on and pauses 200 ms. It then fills
 * the tasks from local data and redraws the tasks header. Map rendering is reset after the try,
 * whether or not it failed, unless the early return ran.
 */
package com.torrenia.mobility.levmobility;

public class FilterRefreshRunnable implements Runnable {

    public final TabPageGroupFragment fragment;
    public final String logTag;

    @Override
    public void run() {
        if (fragment.app.mainActivity == null) {return;}
        try {
            if (fragment.rootView != null) {
                GroupSectionRenderer.InvitesSection pageFilter = fragment.groupInfo.tabPage.groupHeader.tasksSection;
                fragment.rootView.post(new FilterPostRunnable(FilterRefreshRunnable.this, pageFilter));
                if (pageFilter.expanded) {
                    fragment.setMapRendering(true);
                    fragment.dateFormatter.sleepMillis(200);
                }

                TabPageGroupFragment.populateTasksFromLocal(fragment);
                fragment.redrawTasksHeader();
            }
        } catch (Exception e) {
            fragment.app.logError(logTag, e, null);
        }
        fragment.setMapRendering(false);
    }

    public FilterRefreshRunnable(final TabPageGroupFragment owner, String errorTag) {
        fragment = owner;
        logTag = errorTag;
    }
}
