package com.torrenia.mobility.levmobility;

import android.content.res.Resources;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import androidx.core.widget.NestedScrollView;
import androidx.gridlayout.widget.GridLayout;

import app.database.DateUtils;
import app.helpers.LogoVersionView;

/**
 * Holds the two grids, the section objects whose headers go into them, and the sizes given to
 * those headers. Every section field must be assigned before any method here runs, because none of
 * them is null-checked.
 */
public class GroupSectionRenderer  {

    // Layout and view references
    public View rootView, headerView, footerView;
    public RelativeLayout headerLayout;
    public LogoVersionView contentBox;
    public ToggleButton toggleButton;

    public LinearLayout detailLayout;
    public LinearLayout headerLayout2;
    public GridLayout deviceGrid, gridLayout;
    public Lev_ThisApplication.AppState appState;
    public final Resources resources;
    public final DateUtils clock;
    public final Lev_ThisApplication app;
    public GroupInfo sectionAdapter;

    public ExpandableGridSection filtersSection;
    public InvitesSection2 groupSection;
    public PendingSection emojiHolder;
    public PhonesSection alarmRow;
    public EmailSection batteryRow;
    public GuardiansSection allGroupsSection;
    public GroupPlacesSection alertSection;
    public MapSection activityItem;
    public EmojiSection buyFreeSection;
    public MessagingSection badgesSection;
    public FavouritesSection headersSection;
    public PatientsSection bannersSection;
    public ContactsSection actionSection;
    public SensorSection clearGotoPlaceButton;

    public MembersSection cardsSection;
    public InvitesSection deviceTab;
    public StorySection labelsSection;
    public MemberCell carouselSection;
    public GroupLinksSection deviceItem;
    public BlankGroupSection invitesSection;

    /**
     * These values are only passed to setViewSize: columnIndex and rowCount size most headers,
     * while blueCount and sectionIndex size the badges, buyFree and carousel headers.
     */
    public int columnCount;
    public int columnIndex;
    public int rowCount;
    public int blueCount;
    public int sectionIndex;


    /**
     * Rebuilds the grids from scratch: only headers whose visibility is VISIBLE are attached, and
     * GONE ones are left out entirely. The visibility calls in resetSections and hideAllSections
     * therefore decide what this method shows.
     */
    public void attachVisibleViews() {
        // Clear parent container and attach headers with visibility == VISIBLE
        gridLayout.removeAllViews();
        deviceGrid.removeAllViews();

        // Each addView appends, so the order of calls in each branch is the on-screen order.
        // Logged-in and logged-out users see the same headers in different orders, and only
        // logged-in users get the banners header.
        if(app.isLoggedIn) {
            if(bannersSection.headerLayout.getVisibility()==View.VISIBLE)
                bannersSection.parentView.addView(bannersSection.headerLayout);

            if(labelsSection.detailHeader.getVisibility()==View.VISIBLE)
                labelsSection.parentView.addView(labelsSection.detailHeader);

            if(cardsSection.headerLayout.getVisibility()==View.VISIBLE)
                cardsSection.container.addView(cardsSection.headerLayout);

            if(deviceTab.sectionHeader.getVisibility()==View.VISIBLE)
                deviceTab.tasksRoot.addView(deviceTab.sectionHeader);

            if(actionSection.headerLayout.getVisibility()==View.VISIBLE)
                actionSection.parentView.addView(actionSection.headerLayout);

            if(alarmRow.headerLayout.getVisibility() ==View.VISIBLE)
                alarmRow.parentView.addView(alarmRow.headerLayout);

            if(batteryRow.headerLayout.getVisibility()==View.VISIBLE)
                batteryRow.parentView.addView(batteryRow.headerLayout);

            if(headersSection.headerLayout.getVisibility()==View.VISIBLE)
                headersSection.parentView.addView(headersSection.headerLayout);

            // Exactly one of the two headers is considered, depending on useNewLayout. When logged
            // out, allGroupsSection is still attached further down regardless of this flag.
            if(app.appSettings.useNewLayout) {
                if (clearGotoPlaceButton.header.getVisibility() == View.VISIBLE)
                    clearGotoPlaceButton.deviceGroup.addView(clearGotoPlaceButton.header);
            } else {
                if(allGroupsSection.headerLayout.getVisibility() ==View.VISIBLE)
                    allGroupsSection.parentView.addView(allGroupsSection.headerLayout);
            }

            if(alertSection.headerLayout.getVisibility()==View.VISIBLE)
                alertSection.parentView.addView(alertSection.headerLayout);

            // When logged in, the invites header is attached only in a three-column grid. When
            // logged out there is no column check, and the code relies on resetSections having set
            // the header to GONE in other layouts.
            if(gridLayout.getColumnCount()==3) {
                if (invitesSection.headerView.getVisibility() == View.VISIBLE)
                    invitesSection.group.addView(invitesSection.headerView);
            }

            if(filtersSection.headerLayout.getVisibility()==View.VISIBLE)
                filtersSection.parentView.addView(filtersSection.headerLayout);
            if(deviceItem.linksGrid.getVisibility()==View.VISIBLE)
                deviceItem.root.addView(deviceItem.linksGrid);
        }else{
            // The carousel header is only placed by the shared tail below. It is never attached
            // inside either branch.
            if(cardsSection.headerLayout.getVisibility()==View.VISIBLE)
                cardsSection.container.addView(cardsSection.headerLayout);

            if(labelsSection.detailHeader.getVisibility()==View.VISIBLE)
                labelsSection.parentView.addView(labelsSection.detailHeader);

            if(app.appSettings.useNewLayout) {
                if (clearGotoPlaceButton.header.getVisibility() == View.VISIBLE)
                    clearGotoPlaceButton.deviceGroup.addView(clearGotoPlaceButton.header);
            } else {
                if (activityItem.headerLayout.getVisibility() == View.VISIBLE)
                    activityItem.parentView.addView(activityItem.headerLayout);
            }

            if(alertSection.headerLayout.getVisibility()==View.VISIBLE)
                alertSection.parentView.addView(alertSection.headerLayout);

            if(actionSection.headerLayout.getVisibility()==View.VISIBLE)
                actionSection.parentView.addView(actionSection.headerLayout);

            if(alarmRow.headerLayout.getVisibility() ==View.VISIBLE)
                alarmRow.parentView.addView(alarmRow.headerLayout);

            if(batteryRow.headerLayout.getVisibility()==View.VISIBLE)
                batteryRow.parentView.addView(batteryRow.headerLayout);
            if(allGroupsSection.headerLayout.getVisibility() ==View.VISIBLE)
                allGroupsSection.parentView.addView(allGroupsSection.headerLayout);

            if(headersSection.headerLayout.getVisibility()==View.VISIBLE)
                headersSection.parentView.addView(headersSection.headerLayout);

            if(deviceTab.sectionHeader.getVisibility()==View.VISIBLE)
                deviceTab.tasksRoot.addView(deviceTab.sectionHeader);

            if(invitesSection.headerView.getVisibility()==View.VISIBLE)
                invitesSection.group.addView(invitesSection.headerView);

            if(filtersSection.headerLayout.getVisibility()==View.VISIBLE)
                filtersSection.parentView.addView(filtersSection.headerLayout);
            if(deviceItem.linksGrid.getVisibility()==View.VISIBLE)
                deviceItem.root.addView(deviceItem.linksGrid);
        }
        // These three headers are attached in both login states and always come last.
        if(badgesSection.headerLayout.getVisibility()==View.VISIBLE)
            badgesSection.parentView.addView(badgesSection.headerLayout);
        if(carouselSection.detailsPanel.getVisibility()==View.VISIBLE)
            carouselSection.container.addView(carouselSection.detailsPanel);
        if(buyFreeSection.headerLayout.getVisibility()==View.VISIBLE)
            buyFreeSection.parentView.addView(buyFreeSection.headerLayout);

        // Requests a redraw of both grids after the children have changed.
        gridLayout.invalidate();
        deviceGrid.invalidate();
    }

    // Restores every section to its collapsed default state and scrolls back to the top
    public void resetSections(){
        // Each block below sets visibility, size and the expanded flag first, then calls that
        // section's own refresh method last. That method therefore runs against the collapsed
        // state.
        emojiHolder.reset();

        groupSection.headerLayout.setVisibility(View.VISIBLE);
        groupSection.contentLayout.setVisibility(View.GONE);
        // Unlike the other sections, this header only has its width set, not a size pair.
        setViewWidth(groupSection.headerLayout, -1);
        groupSection.expanded = false;
        groupSection.refreshHeaderState();

        labelsSection.detailHeader.setVisibility(View.VISIBLE);
        labelsSection.detailContent.setVisibility(View.GONE);
        setViewSize(labelsSection.detailHeader, columnIndex, rowCount);
        setViewHeight(labelsSection.headerTitle, -1);
        setViewHeight(labelsSection.headerBadge, -1);
        setViewHeight(labelsSection.headerArrow, -1);
        labelsSection.expanded = false;
        // removeAllViewsInLayout does not request a layout pass, hence the explicit invalidate
        // that follows.
        labelsSection.storyList.removeAllViewsInLayout();
        labelsSection.storyList.invalidate();
        labelsSection.refreshStory();

        deviceTab.sectionHeader.setVisibility(View.VISIBLE);
        deviceTab.sectionContent.setVisibility(View.GONE);
        setViewSize(deviceTab.sectionHeader, columnIndex, rowCount);
        setViewHeight(deviceTab.headerTitle, -1);
        setViewHeight(deviceTab.headerBadge, -1);
        setViewHeight(deviceTab.headerArrow, -1);
        deviceTab.expanded = false;
        // All six invite lists are emptied before updateSectionVisibility, so that call starts
        // from empty lists.
        deviceTab.firstInviteList.removeAllViewsInLayout();
        deviceTab.firstInviteList.invalidate();
        deviceTab.secondInviteList.removeAllViewsInLayout();
        deviceTab.secondInviteList.invalidate();
        deviceTab.thirdInviteList.removeAllViewsInLayout();
        deviceTab.thirdInviteList.invalidate();
        deviceTab.fourthInviteList.removeAllViewsInLayout();
        deviceTab.fourthInviteList.invalidate();
        deviceTab.fifthInviteList.removeAllViewsInLayout();
        deviceTab.fifthInviteList.invalidate();
        deviceTab.sixthInviteList.removeAllViewsInLayout();
        deviceTab.sixthInviteList.invalidate();
        deviceTab.sectionContent.invalidate();
        deviceTab.updateSectionVisibility();

        badgesSection.headerLayout.setVisibility(View.VISIBLE);
        badgesSection.contentLayout.setVisibility(View.GONE);
        // This header uses the blueCount and sectionIndex pair, as do buyFree and the carousel.
        setViewSize(badgesSection.headerLayout, blueCount, sectionIndex);
        setViewHeight(badgesSection.headerTitle, -1);
        badgesSection.expanded = false;
        badgesSection.toggleExpanded();

        // The phones, email and favourites headers start hidden after a reset and get no refresh
        // call here. They reappear only through later code such as renderGroupHeaders.
        alarmRow.headerLayout.setVisibility(View.GONE);
        alarmRow.expanded = false;

        batteryRow.headerLayout.setVisibility(View.GONE);
        batteryRow.expanded = false;

        allGroupsSection.headerLayout.setVisibility(View.VISIBLE);
        allGroupsSection.contentLayout.setVisibility(View.GONE);
        setViewSize(allGroupsSection.headerLayout, columnIndex, rowCount);
        setViewHeight(allGroupsSection.headerTitle, -1);
        allGroupsSection.expanded = false;
        allGroupsSection.listLayout.removeAllViewsInLayout();
        allGroupsSection.toggleWebHeader();

        alertSection.headerLayout.setVisibility(View.VISIBLE);
        alertSection.contentLayout.setVisibility(View.GONE);
        setViewSize(alertSection.headerLayout, columnIndex, rowCount);
        setViewHeight(alertSection.headerTitle, -1);
        alertSection.placesLoaded = false;
        alertSection.expanded = false;
        alertSection.toggleHeader();

        activityItem.headerLayout.setVisibility(View.VISIBLE);
        activityItem.contentLayout.setVisibility(View.GONE);
        setViewSize(activityItem.headerLayout, columnIndex, rowCount);
        setViewHeight(activityItem.headerTitle, -1);
        activityItem.expanded = false;
        activityItem.toggleExpanded();

        buyFreeSection.headerLayout.setVisibility(View.VISIBLE);
        buyFreeSection.contentLayout.setVisibility(View.GONE);
        setViewSize(buyFreeSection.headerLayout, blueCount, sectionIndex);
        setViewHeight(buyFreeSection.headerTitle, -1);
        setViewHeight(buyFreeSection.headerBadge, -1);
        buyFreeSection.expanded = false;
        buyFreeSection.toggleExpanded();

        headersSection.headerLayout.setVisibility(View.GONE);
        headersSection.expanded = false;

        bannersSection.headerLayout.setVisibility(View.VISIBLE);
        bannersSection.contentLayout.setVisibility(View.GONE);
        setViewSize(bannersSection.headerLayout, columnIndex, rowCount);
        setViewHeight(bannersSection.headerTitle, -1);
        bannersSection.expanded = false;
        bannersSection.listLayout.removeAllViewsInLayout();
        bannersSection.updateHeaderVisibility();

        actionSection.headerLayout.setVisibility(View.VISIBLE);
        actionSection.contentLayout.setVisibility(View.GONE);
        setViewSize(actionSection.headerLayout, columnIndex, rowCount);
        setViewHeight(actionSection.headerTitle, -1);
        actionSection.expanded = false;
        actionSection.listLayout.removeAllViewsInLayout();
        actionSection.updateHeaderVisibility();

        clearGotoPlaceButton.header.setVisibility(View.VISIBLE);
        clearGotoPlaceButton.contentLayout.setVisibility(View.GONE);
        setViewSize(clearGotoPlaceButton.header, columnIndex, rowCount);
        setViewHeight(clearGotoPlaceButton.headerTitle, -1);
        clearGotoPlaceButton.expanded = false;
        clearGotoPlaceButton.firstList.removeAllViewsInLayout();
        clearGotoPlaceButton.secondList.removeAllViewsInLayout();
        clearGotoPlaceButton.thirdList.removeAllViewsInLayout();
        clearGotoPlaceButton.fourthList.removeAllViewsInLayout();
        clearGotoPlaceButton.updateHeaderVisibility();

        cardsSection.headerLayout.setVisibility(View.VISIBLE);
        cardsSection.contentLayout.setVisibility(View.GONE);
        setViewSize(cardsSection.headerLayout, columnIndex, rowCount);
        setViewHeight(cardsSection.headerTitle, -1);
        cardsSection.expanded = false;
        cardsSection.listLayout.removeAllViewsInLayout();
        cardsSection.updateVisibility();

        // The content is hidden before the panel is resized and shown, which is the reverse of the
        // other blocks. The effect is still a visible, collapsed header.
        carouselSection.contentLayout.setVisibility(View.GONE);
        setViewSize(carouselSection.detailsPanel, blueCount, sectionIndex);
        setViewHeight(carouselSection.headerTitle, -1);
        setViewHeight(carouselSection.headerArrow, -1);
        carouselSection.detailsPanel.setVisibility(View.VISIBLE);
        carouselSection.expanded = false;
        carouselSection.listLayout.removeAllViewsInLayout();
        carouselSection.updateVisibility();

        // Exactly one of filtersSection and deviceItem ends up visible, chosen by showGroupLinks.
        if(app.showGroupLinks) {
            filtersSection.headerLayout.setVisibility(View.GONE);
            filtersSection.expanded = false;

            deviceItem.linksGrid.setVisibility(View.VISIBLE);
            deviceItem.contentLayout.setVisibility(View.GONE);
            setViewSize(deviceItem.linksGrid, columnIndex, rowCount);
            setViewHeight(deviceItem.headerTitle, -1);
            deviceItem.expanded = false;
            deviceItem.updateHeaderVisibility();
        } else {
            filtersSection.headerLayout.setVisibility(View.VISIBLE);
            filtersSection.contentLayout.setVisibility(View.GONE);
            setViewSize(filtersSection.headerLayout, columnIndex, rowCount);
            setViewHeight(filtersSection.headerTitle, -1);
            filtersSection.expanded = false;
            filtersSection.updateVisibility();

            deviceItem.linksGrid.setVisibility(View.GONE);
            deviceItem.expanded = false;
        }

        // The invites header exists only in a three-column grid. Otherwise it is forced to GONE,
        // so attachVisibleViews leaves it out.
        if(gridLayout.getColumnCount()==3) {
            invitesSection.headerView.setVisibility(View.VISIBLE);
            invitesSection.contentLayout.setVisibility(View.GONE);
            setViewSize(invitesSection.headerView, columnIndex, rowCount);
            setViewHeight(invitesSection.headerTitle, -1);
            invitesSection.expanded = false;
            invitesSection.toggleVisibility();
        } else {
            invitesSection.headerView.setVisibility(View.GONE);
            invitesSection.expanded = false;
        }

        // Empty sections are hidden after their headers were made visible above. A count of zero
        // or below counts as empty.
        if(emojiHolder.itemCount <= 0)
            emojiHolder.hide();
        if(groupSection.itemCount <= 0)
            groupSection.collapse();

        // Scrolling to the top is skipped when no scroll view is set.
        NestedScrollView scrollView = sectionAdapter.scrollView;
        if(scrollView != null)
            scrollView.scrollTo(0, 0);

        // The outer header and footer are shown again here, since hideAllSections does not touch
        // them.
        headerView.setVisibility(View.VISIBLE);
        footerView.setVisibility(View.VISIBLE);
    }

    /**
     * Hides every section header and clears its expanded flag. Views stay attached until the next
     * attachVisibleViews call, which then skips all of them.
     */
    public void hideAllSections(){
        labelsSection.detailHeader.setVisibility(View.GONE);
        labelsSection.expanded = false;

        deviceTab.sectionHeader.setVisibility(View.GONE);
        deviceTab.expanded = false;

        emojiHolder.hide();
        groupSection.collapse();

        alarmRow.headerLayout.setVisibility(View.GONE);
        alarmRow.expanded = false;

        batteryRow.headerLayout.setVisibility(View.GONE);
        batteryRow.expanded = false;

        allGroupsSection.headerLayout.setVisibility(View.GONE);
        allGroupsSection.expanded = false;

        alertSection.headerLayout.setVisibility(View.GONE);
        alertSection.expanded = false;

        activityItem.headerLayout.setVisibility(View.GONE);
        activityItem.expanded = false;

        buyFreeSection.headerLayout.setVisibility(View.GONE);
        buyFreeSection.expanded = false;

        badgesSection.headerLayout.setVisibility(View.GONE);
        badgesSection.expanded = false;

        headersSection.headerLayout.setVisibility(View.GONE);
        headersSection.expanded = false;

        bannersSection.headerLayout.setVisibility(View.GONE);
        bannersSection.expanded = false;

        actionSection.headerLayout.setVisibility(View.GONE);
        actionSection.expanded = false;

        clearGotoPlaceButton.header.setVisibility(View.GONE);
        clearGotoPlaceButton.expanded = false;

        cardsSection.headerLayout.setVisibility(View.GONE);
        cardsSection.expanded = false;

        carouselSection.detailsPanel.setVisibility(View.GONE);
        carouselSection.expanded = false;

        invitesSection.headerView.setVisibility(View.GONE);
        invitesSection.expanded = false;

        filtersSection.headerLayout.setVisibility(View.GONE);
        filtersSection.expanded = false;

        deviceItem.linksGrid.setVisibility(View.GONE);
        deviceItem.expanded = false;

        sectionAdapter.scrollView.scrollTo(0, 0);
    }


    /**
     * Re-runs each section's own refresh method without resetting layout sizes or visibility
     * first.
     */
    public void renderGroupHeaders() {

        String logPrefix = String.format("%s.renderGroupHeaders: ", "MemberIconsGrid");
        // A single try covers every call, so one exception skips all the refreshes after it. That
        // includes updateMyGroupHeader.
        try{
            detailLayout.setVisibility(View.VISIBLE);

            filtersSection.updateVisibility();
            deviceItem.updateHeaderVisibility();
            carouselSection.updateVisibility();

            labelsSection.refreshStory();

            deviceTab.updateSectionVisibility();
            badgesSection.toggleExpanded();

            emojiHolder.refreshHeaderState();
            groupSection.refreshHeaderState();

            // call update methods that refresh the sections
            alarmRow.togglePhonesHeader();
            batteryRow.toggleEmailHeader();
            allGroupsSection.toggleWebHeader();
            alertSection.toggleHeader();
            activityItem.toggleExpanded();
            buyFreeSection.toggleExpanded();
            headersSection.updateHeaderVisibility();
            bannersSection.updateHeaderVisibility();
            actionSection.updateHeaderVisibility();
            clearGotoPlaceButton.updateHeaderVisibility();

            cardsSection.updateVisibility();
            invitesSection.toggleVisibility();

            sectionAdapter.updateMyGroupHeader();
        }catch (Exception e){
            // The exception is logged and not rethrown, so callers cannot tell that the refresh
            // stopped partway.
            app.logError(logPrefix, e, null);
        }
    }
}
