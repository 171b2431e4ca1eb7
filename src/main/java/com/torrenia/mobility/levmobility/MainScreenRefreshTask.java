/*
 * A Runnable that repopulates a group tab's links from local data. Map rendering is switched on
 * around the work when the links section is expanded, and it is switched off afterwards on every
 * path past the main-activity check, including after a logged exception.
 */
package com.torrenia.mobility.levmobility;

public class MainScreenRefreshTask implements Runnable{
    public final TabPageGroupFragment fragment;
    public final String tag;

    @Override
    public void run() {
        if (fragment.app.mainActivity == null) return; // exit
        try {
            if (fragment.rootView != null) {
                if (fragment.groupInfo.tabPage.groupHeader.groupLinksSection.expanded) {
                    fragment.setMapRendering(true);
                    // A 200 ms pause after enabling map rendering, before the links are
                    // repopulated.
                    fragment.dateFormatter.sleepMillis(200);
                }
                // do not call populateGroupLinksFromLocal unless
                // the fragment rootView is present:
                TabPageGroupFragment.populateGroupLinksFromLocal(fragment);
            }
        }
        catch (Exception ex) {
            fragment.app.logException(tag, ex, null);
        }
        // This sits outside the try, so rendering is turned off after both success and a caught
        // failure.
        fragment.setMapRendering(false);
    }

    public MainScreenRefreshTask(TabPageGroupFragment arg_fragment, String arg_tag) {
        fragment = arg_fragment;
        tag = arg_tag;

    }
}
