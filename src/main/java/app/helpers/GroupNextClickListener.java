/*
 * Click handler that moves the main activity's pager to a group page with stored events, scrolls
 * to them and filters the section to new events. It scans group pages from firstGroupIndex through
 * lastPageIndex, starting at the current page when that lies in range, and wraps around. If no
 * page qualifies, it long-clicks the GPS toggle instead. eventAlertToggle is checked during the
 * search and unchecked at the end, including after a caught exception.
 */
package app.helpers;

import android.view.View;

import com.torrenia.mobility.levmobility.GroupSectionRenderer;
import com.torrenia.mobility.levmobility.LevActivity_Main;
import com.torrenia.mobility.levmobility.TabPageGroupFragment;
import com.torrenia.mobility.trustedelderlycare.R;

import app.database.AppLogger;

public class GroupNextClickListener implements View.OnClickListener {
    public final LevActivity_Main activity;
    public final String tag;

    public GroupNextClickListener(LevActivity_Main activity, String tag) {
        this.activity = activity;
        this.tag = tag;
    }

    @Override
    public void onClick(View v) {
        // Go to the next group page that has events and show its events
        activity.eventAlertToggle.setChecked(true);
        activity.app.logEvent(tag, "pressed tbFabEvents", AppLogger.CATEGORY_NAV, R.id.tbFabEvents);

        String where = String.format("%s.GotoNextGroupPageEvents: ", "LevActivity_Main");
        try {
            int lastPage = activity.lastPageIndex;
            int page = activity.firstGroupIndex;
            // Example: firstGroupIndex 2 and lastPageIndex 5 give pageCount 4, so each group page
            // is tried at most once.
            int pageCount = lastPage - page + 1;
            int currentPage = activity.currentPage;
            // start at the current page if it lies within the group pages
            int startPage = currentPage < page ? page : currentPage;
            if (startPage <= lastPage) {
                page = startPage;
            }
            if (page != currentPage) {
                activity.viewPager.setCurrentItem(page);
            }
            GroupSectionRenderer.StorySection section = null;
            for (int tried = 0; tried < pageCount; tried++) {
                TabPageGroupFragment fragment = (TabPageGroupFragment) activity.pagerAdapter.getItem(page);
                LevActivity_Main.MobilityGroup info = fragment.groupInfo;
                // A page qualifies when it is not hidden and its group has at least one stored
                // story event.
                if (!info.isHidden && activity.app.database.storyEvents.countEvents(info.groupId) > 0L) {
                    section = fragment.groupHeader.storySection;
                    // A qualifying page is selected only if it is not already the visible page
                    // with an expanded section; otherwise scanning goes on while section keeps
                    // this page's section.
                    if (page != activity.currentPage || !section.expanded) {
                        activity.viewPager.setCurrentItem(page);
                        fragment.groupHeader.scrollToEvents();
                        break;
                    }
                }
                // Past lastPageIndex the scan wraps back to firstGroupIndex.
                page++;
                if (page > activity.lastPageIndex) {
                    page = activity.firstGroupIndex;
                }
            }
            // section holds the last qualifying page found; its toggles switch from show-all to
            // new-only before refreshing.
            if (section != null) {
                section.showAllToggle.setChecked(false);
                section.filterNewToggle.setChecked(true);
                section.refresh();
            } else {
                // no group page with events: fall back to the events button
                activity.gpsToggle.performLongClick();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        activity.eventAlertToggle.setChecked(false);
    }
}
