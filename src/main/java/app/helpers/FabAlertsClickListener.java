package app.helpers;

import android.view.View;

import com.torrenia.mobility.levmobility.GroupSectionRenderer;
import com.torrenia.mobility.levmobility.LevActivity_Main;
import com.torrenia.mobility.levmobility.TabPageGroupFragment;
import com.torrenia.mobility.trustedelderlycare.R;

import app.database.AppLogger;

/**
 * Handles the alerts button: moves the pager to the next visible group page that has
 * unacknowledged alerts and opens its story on the unread events, the way the events button does
 * for events (GroupNextClickListener).
 */
public class FabAlertsClickListener implements View.OnClickListener {
    public final LevActivity_Main activity;
    public final String tag;

    public FabAlertsClickListener(LevActivity_Main activity, String tag) {
        this.activity = activity;
        this.tag = tag;
    }

    @Override
    public void onClick(View v) {
        activity.alertsToggle.setChecked(true);
        activity.app.logEvent(tag, "pressed tbFabAlerts", AppLogger.CATEGORY_NAV, R.id.tbFabAlerts);
        try {
            int lastPage = activity.lastPageIndex;
            int page = activity.firstGroupIndex;
            int pageCount = lastPage - page + 1;
            // start at the current page if it lies within the group pages
            if (activity.currentPage > page && activity.currentPage <= lastPage) {
                page = activity.currentPage;
            }
            GroupSectionRenderer.StorySection section = null;
            for (int tried = 0; tried < pageCount; tried++) {
                TabPageGroupFragment fragment = (TabPageGroupFragment) activity.pagerAdapter.getItem(page);
                LevActivity_Main.MobilityGroup info = fragment.groupInfo;
                if (!info.isHidden && activity.app.database.storyEvents.getAlertCount(info.groupId) > 0) {
                    section = fragment.groupHeader.storySection;
                    if (page != activity.currentPage || !section.expanded) {
                        activity.viewPager.setCurrentItem(page);
                        fragment.groupHeader.scrollToEvents();
                        break;
                    }
                }
                page++;
                if (page > lastPage) {
                    page = activity.firstGroupIndex;
                }
            }
            if (section != null) {
                section.showAllToggle.setChecked(false);
                section.filterNewToggle.setChecked(true);
                section.refresh();
            }
        } catch (Exception ex) {
            activity.app.logError(tag, ex, null);
        }
        activity.alertsToggle.setChecked(false);
    }
}
