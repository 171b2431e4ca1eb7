package com.torrenia.mobility.levmobility;

import android.content.res.Resources;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;
import androidx.core.widget.NestedScrollView;
import androidx.gridlayout.widget.GridLayout;
import app.database.DateUtils;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.widget.TextView;
import android.widget.Toast;
import com.torrenia.mobility.trustedelderlycare.R;
import app.resources.DrawableLoader;
import app.helpers.LocaleHelper;
import app.helpers.LogoVersionView;
import app.database.AppLogger;
import android.annotation.SuppressLint;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.os.Build;
import androidx.core.content.res.ResourcesCompat;
import com.torrenia.mobility.blue_maestro.devices.BMDevice;
import com.torrenia.mobility.blue_maestro.devices.BMPebble27;
import com.torrenia.mobility.blue_maestro.devices.BMTemp13;
import com.torrenia.mobility.blue_maestro.devices.BMTempHumi23;
import android.database.Cursor;
import java.sql.Timestamp;
import android.net.Uri;
import app.helpers.AppEventLogger;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import app.database.RepeatingTimer;
import app.helpers.ViewModeDialog;
import java.util.List;
import android.app.Activity;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;
import android.os.Looper;
import com.torrenia.mobility.blue_maestro.devices.BMDeviceMap;
import com.torrenia.mobility.blue_maestro.sql.downloading.BMDownloader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import ble.ScanRecordData;
import android.Manifest;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.os.Handler;
import permissions.PermissionCompat;
import app.database.TrackingDatabase.LocationLogTable;
import android.widget.TableRow;
import com.google.android.material.snackbar.Snackbar;
import static app.database.AppLogger.LEVEL_EVENT;

// Group page: the section grids under the group header, with the header icon and the expiry toggle.
// Renders the group sections; the nested section classes expand, collapse and show the
// blank group section.
/**
 * Holds the two grids, the section objects whose headers go into them, and the sizes given to
 * those headers. Every section field must be assigned before any method here runs, because none of
 * them is null-checked.
 *
 * Holds the views and section objects of one group page as public mutable fields that callers fill
 * and read directly.
 *
 * This class holds the views and section objects of one group page, and fills them from a member
 * cursor.
 *
 * Holds the views and section objects of one group page. createSectionView binds a single member
 * panel, and refreshSections decides which sections are shown.
 *
 * Builds and wires the collapsible group sections (members, devices) inside an existing layout.
 * The inner section classes read app, resources, clock and sectionAdapter from this outer
 * instance.
 *
 * Builds and refreshes the collapsible sections of the group screen, such as the
 * emoji status, messaging and map sections.
 *
 * Builds and manages the collapsible sections of a group's member panel.
 *
 Keeps the views and sections of the group display together with the code that drives them.
 *
 * Holds the views and section objects of one group screen. ExpandableGridSection is an inner
 * class, so it reads this object's fields (resources, app, clock, fragment) when it is built and
 * when its buttons are pressed.
 *
 * This class holds the views and section helpers of one group page. The inner section classes are
 * non-static, so they use this holder's resources, app, group and membersSection.
 */
@SuppressWarnings("Convert2Lambda")
public class GroupSectionRenderer  {

    // Layout and view references
    public View rootView;
    public RelativeLayout headerLayout;
    public LogoVersionView contentBox;

    public LinearLayout headerLayout2;

    public Lev_ThisApplication.LocatedDevice appState;
    public final Resources resources;

    // Services & view utilities
    public final DateUtils clock;

    /**
     * Application state shared by every section this renderer builds.
     */
    public final Lev_ThisApplication app;
    public TabPageGroupFragment sectionAdapter;

    public ExpandableGridSection filtersSection;
    public InvitesSection2 groupSection;
    public PendingSection pendingSection;
    public PhonesSection phonesSection;
    public EmailSection emailSection;
    public GuardiansSection guardiansSection;
    public GroupPlacesSection placesSection;
    public MapSection mapSection;
    public EmojiSection emojiSection;
    public MessagingSection messagingSection;
    public FavouritesSection favouritesSection;
    public PatientsSection patientsSection;
    public ContactsSection contactsSection;
    public SensorSection sensorsSection;

    //////////////////////////////////////////////////////////////////////
    //
    // section display and controls
    //
    //////////////////////////////////////////////////////////////////////
    public MembersSection membersSection;
    public InvitesSection tasksSection;
    public StorySection storySection;
    public MemberCell carouselSection;
    public GroupLinksSection groupLinksSection;
    public BlankGroupSection blankGroupSection;

    /**
     * These values are only passed to setViewSize: columnIndex and rowCount size most headers,
     * while blueCount and sectionIndex size the messaging, emoji and carousel headers.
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
        gridSubGrid.removeAllViews();
        gridMeGrid.removeAllViews();

        // Each addView appends, so the order of calls in each branch is the on-screen order.
        // Logged-in and logged-out users see the same headers in different orders, and only
        // logged-in users get the patients header.
        if(app.isLoggedIn) {
            if(patientsSection.headerLayout.getVisibility()==View.VISIBLE)
                patientsSection.parentView.addView(patientsSection.headerLayout);

            if(storySection.detailHeader.getVisibility()==View.VISIBLE)
                storySection.parentView.addView(storySection.detailHeader);

            if(membersSection.headerLayout.getVisibility()==View.VISIBLE)
                membersSection.container.addView(membersSection.headerLayout);

            if(tasksSection.tasksSectionHeader.getVisibility()==View.VISIBLE)
                tasksSection.rootGroup.addView(tasksSection.tasksSectionHeader);

            if(contactsSection.headerLayout.getVisibility()==View.VISIBLE)
                contactsSection.parentView.addView(contactsSection.headerLayout);

            if(phonesSection.headerLayout.getVisibility() ==View.VISIBLE)
                phonesSection.parentView.addView(phonesSection.headerLayout);

            if(emailSection.headerLayout.getVisibility()==View.VISIBLE)
                emailSection.parentView.addView(emailSection.headerLayout);

            if(favouritesSection.headerLayout.getVisibility()==View.VISIBLE)
                favouritesSection.parentView.addView(favouritesSection.headerLayout);

            // Exactly one of the two headers is considered, depending on useNewLayout. When logged
            // out, guardiansSection is still attached further down regardless of this flag.
            if(app.appSettings.useNewLayout) {
                if (sensorsSection.header.getVisibility() == View.VISIBLE)
                    sensorsSection.deviceGroup.addView(sensorsSection.header);
            } else {
                if(guardiansSection.headerLayout.getVisibility() ==View.VISIBLE)
                    guardiansSection.parentView.addView(guardiansSection.headerLayout);
            }

            if(placesSection.headerLayout.getVisibility()==View.VISIBLE)
                placesSection.parentView.addView(placesSection.headerLayout);

            // When logged in, the invites header is attached only in a three-column grid. When
            // logged out there is no column check, and the code relies on resetSections having set
            // the header to GONE in other layouts.
            if(gridSubGrid.getColumnCount()==3) {
                if (blankGroupSection.headerView.getVisibility() == View.VISIBLE)
                    blankGroupSection.group.addView(blankGroupSection.headerView);
            }

            if(filtersSection.headerLayout.getVisibility()==View.VISIBLE)
                filtersSection.parentView.addView(filtersSection.headerLayout);
            if(groupLinksSection.linksGrid.getVisibility()==View.VISIBLE)
                groupLinksSection.root.addView(groupLinksSection.linksGrid);
        }else{
            // The carousel header is only placed by the shared tail below. It is never attached
            // inside either branch.
            if(membersSection.headerLayout.getVisibility()==View.VISIBLE)
                membersSection.container.addView(membersSection.headerLayout);

            if(storySection.detailHeader.getVisibility()==View.VISIBLE)
                storySection.parentView.addView(storySection.detailHeader);

            if(app.appSettings.useNewLayout) {
                if (sensorsSection.header.getVisibility() == View.VISIBLE)
                    sensorsSection.deviceGroup.addView(sensorsSection.header);
            } else {
                if (mapSection.headerLayout.getVisibility() == View.VISIBLE)
                    mapSection.parentView.addView(mapSection.headerLayout);
            }

            if(placesSection.headerLayout.getVisibility()==View.VISIBLE)
                placesSection.parentView.addView(placesSection.headerLayout);

            if(contactsSection.headerLayout.getVisibility()==View.VISIBLE)
                contactsSection.parentView.addView(contactsSection.headerLayout);

            if(phonesSection.headerLayout.getVisibility() ==View.VISIBLE)
                phonesSection.parentView.addView(phonesSection.headerLayout);

            if(emailSection.headerLayout.getVisibility()==View.VISIBLE)
                emailSection.parentView.addView(emailSection.headerLayout);
            if(guardiansSection.headerLayout.getVisibility() ==View.VISIBLE)
                guardiansSection.parentView.addView(guardiansSection.headerLayout);

            if(favouritesSection.headerLayout.getVisibility()==View.VISIBLE)
                favouritesSection.parentView.addView(favouritesSection.headerLayout);

            if(tasksSection.tasksSectionHeader.getVisibility()==View.VISIBLE)
                tasksSection.rootGroup.addView(tasksSection.tasksSectionHeader);

            if(blankGroupSection.headerView.getVisibility()==View.VISIBLE)
                blankGroupSection.group.addView(blankGroupSection.headerView);

            if(filtersSection.headerLayout.getVisibility()==View.VISIBLE)
                filtersSection.parentView.addView(filtersSection.headerLayout);
            if(groupLinksSection.linksGrid.getVisibility()==View.VISIBLE)
                groupLinksSection.root.addView(groupLinksSection.linksGrid);
        }
        // These three headers are attached in both login states and always come last.
        if(messagingSection.headerLayout.getVisibility()==View.VISIBLE)
            messagingSection.parentView.addView(messagingSection.headerLayout);
        if(carouselSection.detailsPanel.getVisibility()==View.VISIBLE)
            carouselSection.container.addView(carouselSection.detailsPanel);
        if(emojiSection.headerLayout.getVisibility()==View.VISIBLE)
            emojiSection.parentView.addView(emojiSection.headerLayout);

        // Requests a redraw of both grids after the children have changed.
        gridSubGrid.invalidate();
        gridMeGrid.invalidate();
    }

    // Restores every section to its collapsed default state and scrolls back to the top
    public void showDefaultSections(){
        // Each block below sets visibility, size and the expanded flag first, then calls that
        // section's own refresh method last. That method therefore runs against the collapsed
        // state.
        pendingSection.showHeaderOnly();

        groupSection.headerLayout.setVisibility(View.VISIBLE);
        groupSection.detailLayout.setVisibility(View.GONE);
        // Unlike the other sections, this header only has its width set, not a size pair.
        setViewWidth(groupSection.headerLayout, -1);
        groupSection.expanded = false;
        groupSection.refreshHeaderState();

        storySection.detailHeader.setVisibility(View.VISIBLE);
        storySection.detailLayout.setVisibility(View.GONE);
        setViewSize(storySection.detailHeader, columnIndex, rowCount);
        setViewHeight(storySection.closedHeader, -1);
        setViewHeight(storySection.closedHeaderAlert, -1);
        setViewHeight(storySection.closedHeaderUnack, -1);
        storySection.expanded = false;
        // removeAllViewsInLayout does not request a layout pass, hence the explicit invalidate
        // that follows.
        storySection.eventsLayout.removeAllViewsInLayout();
        storySection.eventsLayout.invalidate();
        storySection.updateVisibility();

        tasksSection.tasksSectionHeader.setVisibility(View.VISIBLE);
        tasksSection.tasksDetailsLayout.setVisibility(View.GONE);
        setViewSize(tasksSection.tasksSectionHeader, columnIndex, rowCount);
        setViewHeight(tasksSection.tasksClosedHeaderLayout, -1);
        setViewHeight(tasksSection.tasksClosedHeaderAlertLayout, -1);
        setViewHeight(tasksSection.tasksClosedHeaderUnackLayout, -1);
        tasksSection.expanded = false;
        // All six invite lists are emptied before updateSectionVisibility, so that call starts
        // from empty lists.
        tasksSection.myTasksDueLayout.removeAllViewsInLayout();
        tasksSection.myTasksDueLayout.invalidate();
        tasksSection.myTasksEndedLayout.removeAllViewsInLayout();
        tasksSection.myTasksEndedLayout.invalidate();
        tasksSection.myTasksScheduledLayout.removeAllViewsInLayout();
        tasksSection.myTasksScheduledLayout.invalidate();
        tasksSection.myTasksNotScheduledLayout.removeAllViewsInLayout();
        tasksSection.myTasksNotScheduledLayout.invalidate();
        tasksSection.otherTasksLayout.removeAllViewsInLayout();
        tasksSection.otherTasksLayout.invalidate();
        tasksSection.disabledTasksLayout.removeAllViewsInLayout();
        tasksSection.disabledTasksLayout.invalidate();
        tasksSection.tasksDetailsLayout.invalidate();
        tasksSection.updateSectionVisibility();

        messagingSection.headerLayout.setVisibility(View.VISIBLE);
        messagingSection.detailLayout.setVisibility(View.GONE);
        // This header uses the blueCount and sectionIndex pair, as do the emoji section and the carousel.
        setViewSize(messagingSection.headerLayout, blueCount, sectionIndex);
        setViewHeight(messagingSection.closedHeader, -1);
        messagingSection.expanded = false;
        messagingSection.toggleExpanded();

        // The phones, email and favourites headers start hidden after a reset and get no refresh
        // call here. They reappear only through later code such as renderGroupHeaders.
        phonesSection.headerLayout.setVisibility(View.GONE);
        phonesSection.expanded = false;

        emailSection.headerLayout.setVisibility(View.GONE);
        emailSection.expanded = false;

        guardiansSection.headerLayout.setVisibility(View.VISIBLE);
        guardiansSection.detailLayout.setVisibility(View.GONE);
        setViewSize(guardiansSection.headerLayout, columnIndex, rowCount);
        setViewHeight(guardiansSection.headerRoot, -1);
        guardiansSection.expanded = false;
        guardiansSection.memberGrid.removeAllViewsInLayout();
        guardiansSection.toggleWebHeader();

        placesSection.headerLayout.setVisibility(View.VISIBLE);
        placesSection.detailLayout.setVisibility(View.GONE);
        setViewSize(placesSection.headerLayout, columnIndex, rowCount);
        setViewHeight(placesSection.closedHeader, -1);
        placesSection.canGotoPlace = false;
        placesSection.expanded = false;
        placesSection.toggleHeader();

        mapSection.headerLayout.setVisibility(View.VISIBLE);
        mapSection.detailLayout.setVisibility(View.GONE);
        setViewSize(mapSection.headerLayout, columnIndex, rowCount);
        setViewHeight(mapSection.closedHeader, -1);
        mapSection.expanded = false;
        mapSection.toggleExpanded();

        emojiSection.headerLayout.setVisibility(View.VISIBLE);
        emojiSection.detailLayout.setVisibility(View.GONE);
        setViewSize(emojiSection.headerLayout, blueCount, sectionIndex);
        setViewHeight(emojiSection.closedHeader, -1);
        setViewHeight(emojiSection.closedIcon, -1);
        emojiSection.expanded = false;
        emojiSection.toggleExpanded();

        favouritesSection.headerLayout.setVisibility(View.GONE);
        favouritesSection.expanded = false;

        patientsSection.headerLayout.setVisibility(View.VISIBLE);
        patientsSection.detailLayout.setVisibility(View.GONE);
        setViewSize(patientsSection.headerLayout, columnIndex, rowCount);
        setViewHeight(patientsSection.closedHeader, -1);
        patientsSection.expanded = false;
        patientsSection.membersGrid.removeAllViewsInLayout();
        patientsSection.updateHeaderVisibility();

        contactsSection.headerLayout.setVisibility(View.VISIBLE);
        contactsSection.detailLayout.setVisibility(View.GONE);
        setViewSize(contactsSection.headerLayout, columnIndex, rowCount);
        setViewHeight(contactsSection.closedHeader, -1);
        contactsSection.expanded = false;
        contactsSection.membersGrid.removeAllViewsInLayout();
        contactsSection.updateHeaderVisibility();

        sensorsSection.header.setVisibility(View.VISIBLE);
        sensorsSection.detailLayout.setVisibility(View.GONE);
        setViewSize(sensorsSection.header, columnIndex, rowCount);
        setViewHeight(sensorsSection.headerClosedLayout, -1);
        sensorsSection.expanded = false;
        sensorsSection.filterGrid.removeAllViewsInLayout();
        sensorsSection.personalList.removeAllViewsInLayout();
        sensorsSection.packageList.removeAllViewsInLayout();
        sensorsSection.typeGrid.removeAllViewsInLayout();
        sensorsSection.updateHeaderVisibility();

        membersSection.headerLayout.setVisibility(View.VISIBLE);
        membersSection.detailLayout.setVisibility(View.GONE);
        setViewSize(membersSection.headerLayout, columnIndex, rowCount);
        setViewHeight(membersSection.headerClosedLayout, -1);
        membersSection.expanded = false;
        membersSection.memberGrid.removeAllViewsInLayout();
        membersSection.updateVisibility();

        // The content is hidden before the panel is resized and shown, which is the reverse of the
        // other blocks. The effect is still a visible, collapsed header.
        carouselSection.detailLayout.setVisibility(View.GONE);
        setViewSize(carouselSection.detailsPanel, blueCount, sectionIndex);
        setViewHeight(carouselSection.closedHeader, -1);
        setViewHeight(carouselSection.arrowIcon, -1);
        carouselSection.detailsPanel.setVisibility(View.VISIBLE);
        carouselSection.expanded = false;
        carouselSection.iconGrid.removeAllViewsInLayout();
        carouselSection.updateVisibility();

        // Exactly one of filtersSection and groupLinksSection ends up visible, chosen by showGroupLinks.
        if(app.showGroupLinks) {
            filtersSection.headerLayout.setVisibility(View.GONE);
            filtersSection.expanded = false;

            groupLinksSection.linksGrid.setVisibility(View.VISIBLE);
            groupLinksSection.detailSmall.setVisibility(View.GONE);
            setViewSize(groupLinksSection.linksGrid, columnIndex, rowCount);
            setViewHeight(groupLinksSection.headerClosed, -1);
            groupLinksSection.expanded = false;
            groupLinksSection.updateHeaderVisibility();
        } else {
            filtersSection.headerLayout.setVisibility(View.VISIBLE);
            filtersSection.bodyLayout.setVisibility(View.GONE);
            setViewSize(filtersSection.headerLayout, columnIndex, rowCount);
            setViewHeight(filtersSection.closedHeader, -1);
            filtersSection.expanded = false;
            filtersSection.updateVisibility();

            groupLinksSection.linksGrid.setVisibility(View.GONE);
            groupLinksSection.expanded = false;
        }

        // The invites header exists only in a three-column grid. Otherwise it is forced to GONE,
        // so attachVisibleViews leaves it out.
        if(gridSubGrid.getColumnCount()==3) {
            blankGroupSection.headerView.setVisibility(View.VISIBLE);
            blankGroupSection.detailView.setVisibility(View.GONE);
            setViewSize(blankGroupSection.headerView, columnIndex, rowCount);
            setViewHeight(blankGroupSection.closedHeaderView, -1);
            blankGroupSection.expanded = false;
            blankGroupSection.toggleVisibility();
        } else {
            blankGroupSection.headerView.setVisibility(View.GONE);
            blankGroupSection.expanded = false;
        }

        // Empty sections are hidden after their headers were made visible above. A count of zero
        // or below counts as empty.
        if(pendingSection.itemCount <= 0)
            pendingSection.hide();
        if(groupSection.itemCount <= 0)
            groupSection.collapse();

        // Scrolling to the top is skipped when no scroll view is set.
        NestedScrollView scrollView = sectionAdapter.scrollView;
        if(scrollView != null)
            scrollView.scrollTo(0, 0);

        // The outer header and footer are shown again here, since hideAllSections does not touch
        // them.
        viewMeDividerTop.setVisibility(View.VISIBLE);
        viewMeDividerBottom.setVisibility(View.VISIBLE);
    }

    /**
     * Hides every section header and clears its expanded flag. Views stay attached until the next
     * attachVisibleViews call, which then skips all of them.
     */
    public void hideAllSections(){
        storySection.detailHeader.setVisibility(View.GONE);
        storySection.expanded = false;

        tasksSection.tasksSectionHeader.setVisibility(View.GONE);
        tasksSection.expanded = false;

        pendingSection.hide();
        groupSection.collapse();

        phonesSection.headerLayout.setVisibility(View.GONE);
        phonesSection.expanded = false;

        emailSection.headerLayout.setVisibility(View.GONE);
        emailSection.expanded = false;

        guardiansSection.headerLayout.setVisibility(View.GONE);
        guardiansSection.expanded = false;

        placesSection.headerLayout.setVisibility(View.GONE);
        placesSection.expanded = false;

        mapSection.headerLayout.setVisibility(View.GONE);
        mapSection.expanded = false;

        emojiSection.headerLayout.setVisibility(View.GONE);
        emojiSection.expanded = false;

        messagingSection.headerLayout.setVisibility(View.GONE);
        messagingSection.expanded = false;

        favouritesSection.headerLayout.setVisibility(View.GONE);
        favouritesSection.expanded = false;

        patientsSection.headerLayout.setVisibility(View.GONE);
        patientsSection.expanded = false;

        contactsSection.headerLayout.setVisibility(View.GONE);
        contactsSection.expanded = false;

        sensorsSection.header.setVisibility(View.GONE);
        sensorsSection.expanded = false;

        membersSection.headerLayout.setVisibility(View.GONE);
        membersSection.expanded = false;

        carouselSection.detailsPanel.setVisibility(View.GONE);
        carouselSection.expanded = false;

        blankGroupSection.headerView.setVisibility(View.GONE);
        blankGroupSection.expanded = false;

        filtersSection.headerLayout.setVisibility(View.GONE);
        filtersSection.expanded = false;

        groupLinksSection.linksGrid.setVisibility(View.GONE);
        groupLinksSection.expanded = false;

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
            headerLayout2.setVisibility(View.VISIBLE);

            filtersSection.updateVisibility();
            groupLinksSection.updateHeaderVisibility();
            carouselSection.updateVisibility();

            storySection.updateVisibility();

            tasksSection.updateSectionVisibility();
            messagingSection.toggleExpanded();

            pendingSection.refreshHeaderState();
            groupSection.refreshHeaderState();

            // call update methods that refresh the sections
            phonesSection.togglePhonesHeader();
            emailSection.toggleEmailHeader();
            guardiansSection.toggleWebHeader();
            placesSection.toggleHeader();
            mapSection.toggleExpanded();
            emojiSection.toggleExpanded();
            favouritesSection.updateHeaderVisibility();
            patientsSection.updateHeaderVisibility();
            contactsSection.updateHeaderVisibility();
            sensorsSection.updateHeaderVisibility();

            membersSection.updateVisibility();
            blankGroupSection.toggleVisibility();

            sectionAdapter.updateMyGroupHeader();
        }catch (Exception e){
            // The exception is logged and not rethrown, so callers cannot tell that the refresh
            // stopped partway.
            app.logError(logPrefix, e, null);
        }
    }

    // Context / hosts
    public final Context context;

    public int buttonWidth;
    public int buttonHeight;

    public LinearLayout IncludeGetHelp;
    public LinearLayout IncludeFreeTest;

    public LinearLayout gridMenus;
    public GridLayout gridSubGrid;
    public GridLayout gridMeGrid;
    public View viewMeDividerTop;
    public View viewMeDividerBottom;
    public ToggleButton tbExpiry;

    public View beginGroupPage;

    /**
     * State common to every section. A new section starts collapsed, shown, disabled, with an
     * empty title and no icon.
     */
    public static class SectionBase {
        /**
         * Owning group. render() checks it for null, but showDetail() uses it without a check.
         */
        public LevActivity_Main.MobilityGroup host;
        public boolean expanded = false;
        public String title = "";
        public Drawable icon = null;
        public boolean hidden = false;
        public boolean enabled = false;
        public boolean visible = false;

        public SectionBase() {
            expanded = false;
            title = "";
            icon = null;
            hidden = false;
            enabled = false;
        }
        public Drawable titleIcon = null;
        public boolean keepHidden = false;
        public boolean keepEnabled = false;

        public boolean isDefault = false;
        public String description = "";
        public boolean isDummy = false;
        
    }

        /**
         * True only when none of the twenty sections is expanded. findActiveSection checks the
         * same twenty fields, so a new section must be added to both or they will disagree.
         */
        public boolean allSectionsInactive() {

            return !storySection.expanded &&
                   !tasksSection.expanded &&
                   !messagingSection.expanded &&
                   !pendingSection.expanded &&
                   !groupSection.expanded &&
                   !phonesSection.expanded &&
                   !emailSection.expanded &&
                   !placesSection.expanded &&
                   !sensorsSection.expanded &&
                   !mapSection.expanded &&
                   !emojiSection.expanded &&
                   !favouritesSection.expanded &&
                   !guardiansSection.expanded &&
                   !contactsSection.expanded &&
                   !patientsSection.expanded &&
                   !membersSection.expanded &&
                   !carouselSection.expanded &&
                   !filtersSection.expanded &&
                   !groupLinksSection.expanded &&
                   !blankGroupSection.expanded;

        }

        /**
         * Returns true only when a dialog was shown. An owner with the service running is asked to
         * rename the group. Otherwise, with alerts enabled, the member is asked to rename their
         * device.
         */
        public boolean promptForBetterName() { // some groups can be editable

            // only prompt within 48 hours of the last check
            if (app.settings.lastCheckMs <= clock.nowMillis() - (24 * 60 * 60 * 1000) - (24 * 60 * 60 * 1000)) {
                // Each day term is 86,400,000 ms, so the cutoff is 172,800,000 ms before now. A
                // lastCheckMs exactly at the cutoff already counts as too old, and no dialog is
                // shown.
                return false;
            }

            // if edit group, else edit member

            if (sectionAdapter.groupInfo.isOwner && app.isServiceRunning) {

                String title = sectionAdapter.groupInfo.description;
                String message = resources.getString(R.string.yesno_choose_better_name_for_this_group);
                String editTxt = resources.getString(R.string.btn_edit);
                String cancelTxt = resources.getString(R.string.btn_later);
                new YesNoDialog(resources.getString(R.string.yesno_edit_group), null, title, message, editTxt, null, cancelTxt
                        , filtersSection.openGroupAction, null, filtersSection.editGroupPrompt, app.mainActivity, null);

            } else if (app.isAlertsEnabled) {

                String title = sectionAdapter.groupInfo.memberName;
                String message = resources.getString(R.string.yesno_choose_better_name_for_your_device_in_this_group);
                String editTxt = resources.getString(R.string.btn_edit);
                String cancelTxt = resources.getString(R.string.btn_later);
                new YesNoDialog(resources.getString(app.isWaiting ? R.string.yesno_edit_user : R.string.yesno_edit_member), null, title, message,
                        editTxt, null, cancelTxt, carouselSection.editDeviceTask, null, carouselSection.renameDeviceTask, app.mainActivity, null);

            } else return false;

            return true;

        }

    /**
     * The URL has the form help_url/language_code/app/language, so "h", "en" and "x" give
     * "h/en/app/x". pageSection becomes the subtitle.
     */
    public void showSectionHelp(String pageSection, String language) {

        String s = resources.getString(R.string.help_url);
        app.launchUrl = String.format(app.locale, "%s/%s/app/%s", s, resources.getString(R.string.language_code), language);
        app.lastError = String.format("%s", resources.getString(R.string.help_title));
        app.lastDetailText = pageSection;
        if (app.launchUrl == null) app.launchUrl = "";
        if (app.lastError == null) app.lastError = "";
        if (app.lastDetailText == null) app.lastDetailText = "";

        // The three strings are also left on app, so they remain after this call.
        Intent newActivity = new Intent(context, LevActivityFrag_Help.class);
        newActivity.putExtra("HelpURL", app.launchUrl);
        newActivity.putExtra("HelpTitle", app.lastError);
        newActivity.putExtra("HelpSubTitle", app.lastDetailText);

        app.mainActivity.startActivity(newActivity);

    }

    /**
     * Builds the group page from a fresh inflate and replaces everything in parentView with it.
     * The context comes from LocaleHelper.appContext, not from parentView.
     */
    public GroupSectionRenderer(TabPageGroupFragment  sectionPanel, String layoutType, LinearLayout parentView, final Runnable alertUpdate) {

        String logTag = "MemberIconsGrid" + ".MemberIconsGrid ";

        context = LocaleHelper.appContext;
        app = ((Lev_ThisApplication) context.getApplicationContext());
        clock = app.dateUtils;
        LayoutInflater inflater = LayoutInflater.from(this.context);

        // grid layout

        int screenWidth = app.getScreenWidth();
        int screenHeight = app.getScreenHeight();

        columnCount = 4;

        // The landscape and portrait branches compute the same values. Columns drop from 4 to 3 to
        // 2 while screenWidth divided by the column count stays under 139. For a 480 px width,
        // 480/4 = 120 is too narrow, while 480/3 = 160 fits, so the result is 3 columns with
        // height screenHeight/6.
        if (app.isLandscape()) {

            columnCount = 4;
            buttonWidth = screenWidth / 4;
            buttonHeight = screenHeight / 5;

            if (buttonWidth < 116 + 23) {

                columnCount = 3;
                buttonWidth = screenWidth / 3;
                buttonHeight = screenHeight / 6;

                if (buttonWidth < 116 + 23) {

                    columnCount = 2;
                    buttonWidth = screenWidth / 2;
                    buttonHeight = screenHeight / 7;

                    // At two columns, a button still under 139 px takes the whole screen width.
                    if (buttonWidth < 116 + 23) buttonWidth = screenWidth;

                }

            }

            if (buttonHeight < 87) buttonHeight = 87;

            if(columnCount>2) {
                columnIndex = buttonWidth;
            } else {
                // With two columns or fewer, the width is scaled to about two thirds. For
                // buttonWidth 240 this gives 2 + 236*2/3 = 159, using integer division.
                columnIndex = 2 + (buttonWidth - 4) * 2 / 3;
            }
            // For buttonHeight 120 this gives 2 + 116*3/4 = 89. Results below 87 are raised to 87.
            blueCount = 2 + (buttonHeight - 4) * 3 / 4;
            if (blueCount < 87) blueCount = 87;

        } else {

            columnCount = 4;
            buttonWidth = screenWidth / 4;
            buttonHeight = screenHeight / 5;

            if (buttonWidth < 116 + 23) {

                columnCount = 3;
                buttonWidth = screenWidth / 3;
                buttonHeight = screenHeight / 6;

                if (buttonWidth < 116 + 23) {

                    columnCount = 2;
                    buttonWidth = screenWidth / 2;
                    buttonHeight = screenHeight / 7;

                    if (buttonWidth < 116 + 23) buttonWidth = screenWidth;
                }

            }

            if (buttonHeight < 87) buttonHeight = 87;

            if(columnCount>2) {
                columnIndex = buttonWidth;
            } else {
                columnIndex = 2 + (buttonWidth - 4) * 2 / 3;
            }
            blueCount = 2 + (buttonHeight - 4) * 3 / 4;
            if (blueCount < 87) blueCount = 87;

        }

        this.sectionAdapter = sectionPanel;
        this.resources = this.context.getResources();
        // Header sizes: the main grid headers are columnIndex wide and one button high, the
        // Me grid headers are square.
        rowCount = buttonHeight;
        sectionIndex = blueCount;

        layoutType.equals("vertical");

        app.mainActivity.applyGroupViewMode(this.sectionAdapter, null);

        View memberGridPage = inflater.inflate(R.layout.group_page_layout, null);
        rootView = memberGridPage;

        // Brings the group's view mode in line with the activity's current mode.
        if (sectionPanel.refreshCounter != app.mainActivity.groupViewMode) {
            sectionPanel.refreshCounter = app.mainActivity.groupViewMode;
        }
        memberGridPage.setVisibility(View.VISIBLE);

       headerLayout2 = (LinearLayout) memberGridPage.findViewById(R.id.llGroupPageLayout);

        IncludeGetHelp = (LinearLayout) memberGridPage.findViewById(R.id.llGetHelp);
            IncludeGetHelp.setVisibility(View.GONE);
            // The tag records the starting visibility, View.GONE, so it can be read back later.
            IncludeGetHelp.setTag(IncludeGetHelp.getVisibility());

        IncludeFreeTest = (LinearLayout) memberGridPage.findViewById(R.id.llFreeTester);
            IncludeFreeTest.setVisibility(View.GONE);
            IncludeFreeTest.setTag(IncludeFreeTest.getVisibility());

        gridMenus = (LinearLayout) memberGridPage.findViewById(R.id.llMenus);
        gridSubGrid = (GridLayout) memberGridPage.findViewById(R.id.gridSections);
            gridSubGrid.setVisibility(View.VISIBLE);
        gridMeGrid = (GridLayout) memberGridPage.findViewById(R.id.gridMeSections);
            gridMeGrid.setVisibility(View.VISIBLE);

        viewMeDividerTop = memberGridPage.findViewById(R.id.viewMeDividerTop);
        viewMeDividerBottom = memberGridPage.findViewById(R.id.viewMeDividerBottom);
        viewMeDividerTop.setVisibility(View.VISIBLE);
        viewMeDividerBottom.setVisibility(View.VISIBLE);

        headerLayout = (RelativeLayout) memberGridPage.findViewById(R.id.rlIco);
            // This listener reads contentBox, which is assigned further down. It only runs on a
            // tap, after the constructor has finished.
            headerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    contentBox.panelView.setVisibility(View.GONE);

                    if (app.settings.logEnabled)
                        app.log(logTag, "renderSectionsDefault via rlIco (LOGO)", AppLogger.LOG_SOURCE, R.id.rlIco);

                    refreshSections();

                }
            });

        
        contentBox = new LogoVersionView(this.app.mainActivity, this.headerLayout, false, false, false);

        tbExpiry = (ToggleButton) memberGridPage.findViewById(R.id.tbGroupExpiry);
            tbExpiry.setVisibility(View.GONE);
            tbExpiry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The toggle unchecks itself on every press, so it never stays checked.
                    // Non-owners only get a toast.
                    tbExpiry.setChecked(false);

                    app.log(logTag, "pressed tbGroupExpiry", AppLogger.LOG_SOURCE, R.id.tbGroupExpiry);

                    if (!sectionAdapter.groupInfo.isOwner) {
                        Toast.makeText(context, resources.getString(R.string.toast_only_group_owner_can_extend_expiry),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    sectionAdapter.loadGroupRunnable.run();

                }
            });

        RelativeLayout rlPrivacyIcon = (RelativeLayout) memberGridPage.findViewById(R.id.rlIcoPrivacy);
        TextView txtDevicePrivacy = (TextView) memberGridPage.findViewById(R.id.txtDevicePrivacy);

        // Sections

        this.groupSection = new InvitesSection2(this.gridMenus, sectionPanel.groupInfo);
        // The twenty sections are split across three containers: two in gridMenus, fifteen in
        // gridSubGrid and three in gridMeGrid.
        this.pendingSection = new PendingSection(this.gridMenus, sectionPanel.groupInfo);

        this.membersSection = new MembersSection(this.gridSubGrid, sectionPanel.groupInfo);
        this.storySection = new StorySection(this.gridSubGrid, sectionPanel.groupInfo);
        this.guardiansSection = new GuardiansSection(this.gridSubGrid, sectionPanel.groupInfo);
        this.contactsSection = new ContactsSection(this.gridSubGrid, sectionPanel.groupInfo);
        this.patientsSection = new PatientsSection(this.gridSubGrid, sectionPanel.groupInfo);
        this.phonesSection = new PhonesSection(this.gridSubGrid, sectionPanel.groupInfo);
        this.emailSection = new EmailSection(this.gridSubGrid, sectionPanel.groupInfo);
        this.sensorsSection = new SensorSection(this.gridSubGrid, sectionPanel.groupInfo);
        this.mapSection = new MapSection(this.gridSubGrid, sectionPanel.groupInfo);
        this.placesSection = new GroupPlacesSection(this.gridSubGrid, sectionPanel.groupInfo);

        this.favouritesSection = new FavouritesSection(this.gridSubGrid, sectionPanel.groupInfo);
        this.tasksSection = new InvitesSection(this.gridSubGrid, sectionPanel.groupInfo);
        this.blankGroupSection = new BlankGroupSection(this.gridSubGrid, sectionPanel.groupInfo);
        this.filtersSection = new ExpandableGridSection(this.gridSubGrid, sectionPanel.groupInfo);

        this.groupLinksSection = new GroupLinksSection(this.gridSubGrid, sectionPanel.groupInfo);

        this.messagingSection = new MessagingSection(this.gridMeGrid, sectionPanel.groupInfo);
        this.carouselSection = new MemberCell(this.gridMeGrid, sectionPanel.groupInfo);
        this.emojiSection = new EmojiSection(this.gridMeGrid, sectionPanel.groupInfo);

        // Runs only after every section field has been assigned.
        this.refreshSections();
        this.renderGroupHeaders();

        //

        int minTwice;
        // Column counts come from the screen width by integer division. For 1080 px, /312 gives 3,
        // /156 gives 6 and /116 gives 9.
        minTwice = screenWidth / 312;

        int buttonWidthMin;

        // largeIcons takes precedence over mediumIcons. When neither is set, the densest count,
        // width/116, is used.
        if (this.sectionAdapter.isExpanded) {
            buttonWidthMin = minTwice;
        } else {
            if (this.sectionAdapter.showEvents) {
                buttonWidthMin = screenWidth / 156;
            } else {
                buttonWidthMin = screenWidth / 116;
            }
        }

        int minTwice2 = screenWidth / 116;
        int minTwice3 = screenWidth / 156;

        // columnCount comes from the width loop above and can be 4, 3 or 2.
        gridSubGrid.setColumnCount(columnCount); // 4
        // The me-grid always has 3 columns, whatever the screen width.
        gridMeGrid.setColumnCount(3);

        this.groupSection.menuGrid.setColumnCount(minTwice);
        this.pendingSection.menuGrid.setColumnCount(minTwice);

        this.phonesSection.memberGrid.setColumnCount(minTwice);
        this.emailSection.memberGrid.setColumnCount(minTwice);

        this.placesSection.gridFirst.setColumnCount(minTwice3);
        // The places grid uses the same column count as the main section grid.
        this.sensorsSection.filterGrid.setColumnCount(columnCount);

        this.favouritesSection.membersGrid.setColumnCount(minTwice);

        this.guardiansSection.memberGrid.setColumnCount(minTwice2);
        this.contactsSection.membersGrid.setColumnCount(minTwice2);

        this.patientsSection.membersGrid.setColumnCount(minTwice);

        this.sensorsSection.personalList.setColumnCount(minTwice);
        this.sensorsSection.packageList.setColumnCount(minTwice);
        this.sensorsSection.typeGrid.setColumnCount(minTwice);

        this.membersSection.memberGrid.setColumnCount(buttonWidthMin);

        // page layout

        this.beginGroupPage = headerLayout2;
        this.sectionAdapter.rootView.setVisibility(View.VISIBLE);
        // The tag lets code holding the page view get back to this holder.
        memberGridPage.setTag(this);

        // removeAllViewsInLayout does not request a layout by itself. The addView that follows
        // does.
        parentView.removeAllViewsInLayout();
        parentView.addView(memberGridPage);

    }

    /**
     * Returns o unless it is null. In that case obj is returned, even if obj is null too.
     */
    public Object valueOrDefault(Object o, Object obj) {
        return o == null ? obj : o;
    }

    /**
     * The colour reflects age in seconds, with inclusive bounds. Up to 300 is blue, up to 900
     * green, up to 3600 orange and up to 172800 red. Anything older, or a null timestamp, is grey.
     * An age of zero or less also lands in blue.
     */
    public Drawable getPhoneIcon(Long timestamp) {

        int batteryId = R.drawable.phonegrey;
        if (timestamp == null) {
            return DrawableLoader.load(this.resources, batteryId, null);
        }

        // Integer division truncates, so 300,999 ms is 300 s and still blue.
        long secondsSinceTimeStamp = this.clock.millisSince(timestamp) / 1000;
        if (secondsSinceTimeStamp <= 300L) {

            batteryId = R.drawable.phoneblue;

        } else {

            if (secondsSinceTimeStamp <= 900L) {

                batteryId = R.drawable.phonegreen;

            } else {

                if (secondsSinceTimeStamp <= 3600L) {

                    batteryId = R.drawable.phoneorange;

                } else {

                    if (secondsSinceTimeStamp <= 172800L) {

                        batteryId = R.drawable.phonered;

                    }
                }
            }
        }

        return DrawableLoader.load(this.resources, batteryId, null);

    }

    public void prepareExpansion() {
        this.viewMeDividerTop.setVisibility(View.GONE);
        this.viewMeDividerBottom.setVisibility(View.GONE);
    }

    /**
     * Scrolls the page so that the story header is at the top, as when the events or alerts
     * button has found a page with new events.
     */
    public void scrollToEvents() {
        NestedScrollView scrollView = sectionAdapter.scrollView;
        if (scrollView != null)
            scrollView.scrollTo(0, storySection.detailHeader.getTop());
    }

    public String formatDeviceStatus(AppLogger.ExampleMemberData.EventIconIndexer eventIcon1, boolean shortBackIcon) {

        StringBuilder text = new StringBuilder();

        // shortBackIcon keeps battery and temperature on one line, as in "85% 24°C". Otherwise
        // they are split by a newline.
        String header = shortBackIcon ? String.format(this.app.locale, "%d%% ", eventIcon1.batteryPercent) : String.format(this.app.locale, "%d%%\n", eventIcon1.batteryPercent);
        text.append(header);

        // A reading of 235 tenths is 23.5 °C, which rounds to 24. In Fahrenheit mode it is
        // 23.5*1.8+32 = 74.3, shown as 74.
        double temperatureCel = (((float) eventIcon1.temperatureTenths) / 10.0);
        String degreesStr = this.app.isHidden ? String
                .format(this.app.locale, "%d%s", (int) Math.round(temperatureCel * 1.8 + 32),
                        this.resources.getString(R.string.units_temp_fahrenheit)) : String
                .format(this.app.locale, "%d%s", (int) Math.round(temperatureCel),
                        this.resources.getString(R.string.units_temp_celsius));
        text.append(degreesStr);

        // Status text is added only for codes above 2.
        if (eventIcon1.status > 2) {
            String appNotes = String.format("\n%s", eventIcon1.statusText(eventIcon1.status));
            text.append(appNotes);
        }

        return text.toString();

    }

    /**
     * Order decides the result when several sections are expanded: the earliest match wins. The
     * two menu-row sections, pendingSection and groupSection, are checked near the end.
     */
    public GroupSectionRenderer.SectionBase findActiveSection() { // first active section, or null

        if (this.storySection.expanded) return this.storySection;
        if (this.tasksSection.expanded) return this.tasksSection;
        if (this.messagingSection.expanded) return this.messagingSection;
        if (this.phonesSection.expanded) return this.phonesSection;
        if (this.emailSection.expanded) return this.emailSection;
        if (this.placesSection.expanded) return this.placesSection;
        if (this.sensorsSection.expanded) return this.sensorsSection;
        if (this.mapSection.expanded) return this.mapSection;
        if (this.emojiSection.expanded) return this.emojiSection;
        if (this.favouritesSection.expanded) return this.favouritesSection;
        if (this.guardiansSection.expanded) return this.guardiansSection;
        if (this.contactsSection.expanded) return this.contactsSection;
        if (this.patientsSection.expanded) return this.patientsSection;
        if (this.membersSection.expanded) return this.membersSection;
        if (this.carouselSection.expanded) return this.carouselSection;
        if (this.filtersSection.expanded) return this.filtersSection;
        if (this.groupLinksSection.expanded) return this.groupLinksSection;
        if (this.pendingSection.expanded) return this.pendingSection;
        if (this.groupSection.expanded) return this.groupSection;
        if (this.blankGroupSection.expanded) return this.blankGroupSection;

        return null;

    }

    /**
     * Each call makes a new inner LocatedDevice, bound to app and filled from the current
     * sectionAdapter and member.
     */
    public Lev_ThisApplication.LocatedDevice toSensorState(DatabaseHelper.MemberTable.MemberRecord member) {
        Lev_ThisApplication.LocatedDevice memberFound = this.app.new LocatedDevice();
        memberFound.setFromRecord(this.sectionAdapter, member);
        return memberFound;
    }

	/**
	 * Static, so one value is shared by every holder; it starts null, unlike currentLocation,
	 * which each holder keeps for itself.
	 */
	public static Lev_ThisApplication.LocatedDevice cachedLocation = null;
	public LinearLayout
		bodyLayout,
		scanLayout;
	public Lev_ThisApplication.LocatedDevice
			currentLocation;

	//True when every section's container is gone
	public boolean allHidden()
	{
		// A container that is INVISIBLE still counts as shown, since only GONE passes. Any section
		// left null throws here, and the check stops at the first container that is not GONE. All
		// twenty section fields are listed, so a new section field needs its own clause here.
		return
				storySection.detailHeader.getVisibility() == View.GONE
						&& tasksSection.tasksSectionHeader.getVisibility() == View.GONE
						&& pendingSection.headerLayout.getVisibility() == View.GONE
						&& groupSection.headerLayout.getVisibility() == View.GONE
						&& phonesSection.headerLayout.getVisibility() == View.GONE
						&& emailSection.headerLayout.getVisibility() == View.GONE
						&& guardiansSection.headerLayout.getVisibility() == View.GONE
						&& placesSection.headerLayout.getVisibility() == View.GONE
						&& mapSection.headerLayout.getVisibility() == View.GONE
						&& emojiSection.headerLayout.getVisibility() == View.GONE
						&& messagingSection.headerLayout.getVisibility() == View.GONE
						&& favouritesSection.headerLayout.getVisibility() == View.GONE
						&& patientsSection.headerLayout.getVisibility() == View.GONE
						&& contactsSection.headerLayout.getVisibility() == View.GONE
						&& sensorsSection.header.getVisibility() == View.GONE
						&& membersSection.headerLayout.getVisibility() == View.GONE
						&& carouselSection.detailsPanel.getVisibility() == View.GONE
						&& filtersSection.headerLayout.getVisibility() == View.GONE
						&& groupLinksSection.linksGrid.getVisibility() == View.GONE
						&& blankGroupSection.headerView.getVisibility() == View.GONE
				;
	}
    public int rowIndex;
    public int colIndex;
    public int visibleCount;
    public int itemCount;
    public int pageIndex;
    public LinearLayout mainLayout;
    public LinearLayout footerLayout;
    public GridLayout groupsGrid;
    public GridLayout sectionsGrid;
    public ToggleButton menuToggle;
    public SensorSection sensorSection;

    /**
     * The view must already have layout params, or getLayoutParams() returns null. Setting them
     * again requests a new layout.
     */
    public void setViewHeight(View view, int height) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.height = height;
        view.setLayoutParams(layoutParams);
    }

    /**
     * Same precondition as setViewHeight: the view must already have layout params.
     */
    public void setViewWidth(View view, int width) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.width = width;
        view.setLayoutParams(layoutParams);
    }

    /**
     * Same precondition as setViewHeight: the view must already have layout params. The sizes are
     * pixels, as worked out in the constructor.
     */
    public void setViewSize(View view, int width, int height) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        view.setLayoutParams(layoutParams);
    }

    // Let the anonymous runnables inside the sections reach this renderer's services.
    static Lev_ThisApplication appOf(GroupSectionRenderer renderer) {
        return renderer.app;
    }

    static Resources resourcesOf(GroupSectionRenderer renderer) {
        return renderer.resources;
    }

    static DateUtils clockOf(GroupSectionRenderer renderer) {
        return renderer.clock;
    }

    static Context contextOf(GroupSectionRenderer renderer) {
        return renderer.context;
    }

    // Sizes are scaled by the display's scaled density
    public void setViewSizeScaled(View view, int width, int height) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        float scaledDensity = app.displayMetrics.scaledDensity;
        // The cast truncates. For example, a width of 33 at scaled density 1.5 gives 49.5, which
        // becomes 49 px.
        layoutParams.width = (int) (width * scaledDensity);
        layoutParams.height = (int) (scaledDensity * height);
        view.setLayoutParams(layoutParams);
    }

    /**
     * Non-static inner class that reads resources, app, clock and sectionAdapter from the
     * enclosing renderer. sectionAdapter.groupInfo.license must be set before construction, or the
     * license checks below throw.
     */
    public class MemberCell extends SectionBase {

        public GridLayout menuGrid;

        public Lev_ThisApplication.LocatedDevice device = null;

        public ToggleButton backToggle, emojiToggle, enabledToggle, lockToggle, sharingToggle, sharingToggle2, avatarButton, editMeToggle, activityToggle, journeyToggle;
        public ToggleButton locationConsentToggle;

        public TextView privacySettingsLabel, bluetoothLabel, gpsLabel, cameraLabel, micLabel, appLabel, batteryLabel, motionLabel, displayLabel, appPinLabel, locationLabel;

        public ImageView arrowIcon;
        public ImageView emojiIcon;

        public MemberCell(ViewGroup A, LevActivity_Main.MobilityGroup item) {

            String logTag = String.format("%s.GroupSectionMyDevice: ", "MemberIconsGrid");

            title = resources.getString(R.string.section_me);

            final int smallestScreenWidth = app.getSmallestScreenWidthDp();

            final ViewGroup v = A;
            host = item;
            container = v;

            detailsPanel = v.findViewById(R.id.llGroupSectionMyDevice);
            detailsPanel.setVisibility(View.VISIBLE);
            detailsPanel.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View view) {

                            try {

                                // llDetail is assigned further down the constructor. That is fine
                                // here because this handler only runs on a tap, after construction
                                // has finished.
                                boolean hide = detailLayout.getVisibility() == View.VISIBLE;

                                app.logEvent(logTag, "pressed llGroupSectionMyDevice" + (hide ? " HIDE" : " SHOW"), AppLogger.LOG_UI, R.id.llGroupSectionMyDevice);

                                if (hide) {

                                    if (app.debugFlags.logRendering)
                                        app.logEvent(logTag, "renderSectionsDefault via llGroupSectionMyDevice HIDE", AppLogger.LOG_UI, R.id.llGroupSectionMyDevice);
                                    refreshSections();
                                } else {
                                    // Order matters. Default sections are shown, then everything
                                    // is hidden, and the detail is shown last so it is what stays
                                    // visible.
                                    showDefaultSections();
                                    hideAllSections();
                                    showDetail();
                                }
                            } catch (Exception e) {
                                app.logException(logTag, e, null);
                            }
                        }
                    }
            );

            // Empty listener keeps taps on the detail area from reaching the views behind it
            detailLayout = v.findViewById(R.id.llGroupSectionMyDeviceDetail);
            detailLayout.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View view) {
                        }
                    }
            );
            // Starting hidden makes the first tap on ll take the SHOW branch.
            detailLayout.setVisibility(View.GONE);

            iconGrid = v.findViewById(R.id.gridGroupSectionMyDevice);

            // Clears any children already in the grid, so building the cell again does not
            // duplicate them.
            iconGrid.removeAllViewsInLayout();

            iconGrid.setColumnCount(1);
            iconGrid.setVisibility(View.VISIBLE);

            menuGrid = v.findViewById(R.id.gridGroupSectionMyDeviceMenu);
            // Integer division gives one menu column per whole 104 dp of the smallest screen
            // width. For example, 360 dp gives 3 columns and 600 dp gives 5.
            menuGrid.setColumnCount(smallestScreenWidth / 104);
            menuGrid.setVisibility(View.VISIBLE);

            closedHeader = v.findViewById(R.id.rlGroupSectionMyDeviceHeaderClosed);
            closedHeader.setVisibility(View.VISIBLE);

            deviceIcon = v.findViewById(R.id.imgMember);

            memberIcon = v.findViewById(R.id.imgMemberPhoto);
            memberIcon.setImageDrawable(app.colorHelper.blank32);

            classLabel = v.findViewById(R.id.txtDevicePrivate);
            classLabel.setVisibility(View.GONE);
            render();

            closedTitle = v.findViewById(R.id.txtGroupSectionMyDeviceHeaderClosed);
            closedTitle.setVisibility(View.VISIBLE);

            openTitle = v.findViewById(R.id.txtGroupSectionMyDeviceHeaderOpen);
            openTitle.setVisibility(View.GONE);

            // Index 0 of getCompoundDrawables() is the left drawable. It is null when the label
            // has none.
            icon = openTitle.getCompoundDrawables()[0];

            // This replaces the section_me title set at the top of the constructor with the header
            // label's text.
            title = openTitle.getText().toString();

            iconGrid.invalidate();

            backToggle = v.findViewById(R.id.tbMeBack);
            backToggle.setVisibility(View.GONE);
            backToggle.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View view) {
                            app.logEvent(logTag, "pressed tbMeBack", AppLogger.LOG_UI, R.id.tbMeBack);
                            backToggle.setChecked(false);
                            // The refresh runs only while this section is expanded. Otherwise the
                            // tap just unchecks the button.
                            if (expanded)
                                GroupSectionRenderer.this.refreshSections();

                        }
                    }
            );

            emojiToggle = v.findViewById(R.id.tbEmoji);

            arrowIcon = v.findViewById(R.id.imgEmojiTileTB);

            emojiIcon = v.findViewById(R.id.imgEmojiTB);

            enabledToggle = v.findViewById(R.id.tbTracking);

            lockToggle = v.findViewById(R.id.tbMessage);

            sharingToggle = v.findViewById(R.id.tbSharing);
            sharingToggle.setVisibility(View.GONE);
            sharingToggle2 = v.findViewById(R.id.tbSharing2);

            avatarButton = v.findViewById(R.id.tbGotoPlace);
            editMeToggle = v.findViewById(R.id.tbEditMe);
            activityToggle = v.findViewById(R.id.tbActivityReport);
            journeyToggle = v.findViewById(R.id.tbJourney);

            // The license is checked once, when the cell is built. A tap after validUntil passes
            // still runs the full handler until the cell is rebuilt. validUntil equal to now
            // counts as valid.
            if (sectionAdapter.groupInfo.groupRow.validUntil >= clock.nowMillis()) {
                journeyToggle.setOnClickListener(new View.OnClickListener() {
                                                     public void onClick(View view) {
                                                         app.logEvent(logTag, "pressed tbJourney", AppLogger.LOG_UI, R.id.tbJourney);
                                                         journeyToggle.setChecked(false);
                                                         // The task is created for its effect and not kept.
                                                         // The hint is cleared afterwards and the hint
                                                         // drawable updated to match.
                                                         new JourneyDialog(app.mainActivity.currentGroup, app.mainActivity);
                                                         journeyToggle.setHint(null);
                                                         app.mainActivity.updateHintDrawable(journeyToggle);
                                                     }
                                                 }
                );
            } else {
                // Below the license date each action button is dimmed and its listener only undoes
                // the toggle. Visibility is decided separately and is not affected.
                journeyToggle.setAlpha(0.4f); // make it appear disabled
                journeyToggle.setOnClickListener(new View.OnClickListener() {
                                                     public void onClick(View view) {
                                                         // The button is already checked, so we need to uncheck it
                                                         journeyToggle.setChecked(false);
                                                     }
                                                 }
                );
            }
            // Visibility follows journeysEnabled alone, whether or not the license is valid.
            journeyToggle.setVisibility(app.journeysEnabled ? View.VISIBLE : View.GONE);

            if (sectionAdapter.groupInfo.groupRow.validUntil >= clock.nowMillis()) {
                avatarButton.setOnClickListener(
                        new View.OnClickListener() {
                            public void onClick(View view) {

                                app.logEvent(logTag, "pressed tbGotoPlace", AppLogger.LOG_UI, R.id.tbGotoPlace);

                                avatarButton.setChecked(false);
                                // The Go-to-place section opens only when promptForLocationConsent
                                // returns false.
                                if (!app.promptForLocationConsent(
                                        resources,
                                        app.mainActivity,
                                        false)) {
                                    showDefaultSections();
                                    hideAllSections();
                                    // canGotoPlace must be set before expandSection so the
                                    // expanded section sees it.
                                    placesSection.canGotoPlace = true;
                                    placesSection.expandSection();
                                }
                            }
                        }
                );
            } else {
                avatarButton.setAlpha(0.4f); // make it appear disabled
                avatarButton.setOnClickListener(new View.OnClickListener() {
                                                    public void onClick(View view) {
                                                        // The button is already checked, so we need to uncheck it
                                                        avatarButton.setChecked(false);
                                                    }
                                                }
                );
            }

            editMeToggle.setVisibility(View.VISIBLE);
            if (sectionAdapter.groupInfo.groupRow.validUntil >= clock.nowMillis()) {

                editMeToggle.setOnClickListener(
                        new View.OnClickListener() {
                            public void onClick(View view) {

                                app.logEvent(logTag, "pressed tbEditMe", AppLogger.LOG_UI, R.id.tbEditMe);

                                editMeToggle.setChecked(false);
                                // With no appState or no location, the tap does nothing beyond
                                // unchecking the button. The same rule applies to the activity,
                                // emoji and message buttons.
                                if (appState != null && appState.location != null) {
                                    editDeviceTask.run();
                                }
                            }
                        }
                );
            } else {
                editMeToggle.setAlpha(0.4f); // make it appear disabled
                editMeToggle.setOnClickListener(new View.OnClickListener() {
                                                    public void onClick(View view) {
                                                        // The button is already checked, so we need to uncheck it
                                                        editMeToggle.setChecked(false);
                                                    }
                                                }
                );
            }


            activityToggle.setVisibility(View.VISIBLE);
            if (sectionAdapter.groupInfo.groupRow.validUntil >= clock.nowMillis()) {

                activityToggle.setOnClickListener(
                        new View.OnClickListener() {
                            public void onClick(View view) {

                                app.logEvent(logTag, "pressed tbActivityReport", AppLogger.LOG_UI, R.id.tbActivityReport);

                                activityToggle.setChecked(false);
                                if (appState != null && appState.location != null) {
                                    new ActivityReportDialog(sectionAdapter, appState);
                                }
                            }
                        }
                );
            } else {
                activityToggle.setAlpha(0.4f); // make it appear disabled
                activityToggle.setOnClickListener(new View.OnClickListener() {
                                                      public void onClick(View view) {
                                                          // The button is already checked, so we need to uncheck it
                                                          activityToggle.setChecked(false);
                                                      }
                                                  }
                );
            }

            // The same text is used for on and off, so the label does not change with the checked
            // state.
            String text = app.isReady ? resources.getString(R.string.group_menu_status) : resources.getString(R.string.group_menu_emoji);
            emojiToggle.setTextOn(text);
            emojiToggle.setTextOff(text);
            emojiToggle.setText(text);

            if (sectionAdapter.groupInfo.groupRow.validUntil >= clock.nowMillis()) {

                emojiToggle.setOnClickListener(
                        new View.OnClickListener() {
                            public void onClick(View view) {

                                app.logEvent(logTag, "pressed tbEmoji", AppLogger.LOG_UI, R.id.tbEmoji);

                                emojiToggle.setChecked(false);

                                if (appState != null && appState.location != null) {

                                    new InviteSection(appState.location, host, null);
                                }
                            }
                        }
                );
            } else {
                emojiToggle.setAlpha(0.4f); // make it appear disabled
                emojiToggle.setOnClickListener(new View.OnClickListener() {
                                                   public void onClick(View view) {
                                                       // The button is already checked, so we need to uncheck it
                                                       emojiToggle.setChecked(false);
                                                   }
                                               }
                );
            }

            enabledToggle.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View view) {

                            app.logEvent(logTag, "pressed tbTracking", AppLogger.LOG_UI, R.id.tbTracking);
                            // The ToggleButton has already flipped itself on the click. Flipping
                            // it back leaves the tracking state unchanged, and the dialog decides
                            // it. This button is not gated on the license.
                            enabledToggle.setChecked(!enabledToggle.isChecked());
                            new com.torrenia.mobility.levmobility.ContactsSection(app.mainActivity, host);
                        }
                    }
            );
            if (sectionAdapter.groupInfo.groupRow.validUntil >= clock.nowMillis()) {

                lockToggle.setOnClickListener(
                        new View.OnClickListener() {
                            public void onClick(View view) {

                                app.logEvent(logTag, "pressed tbMessage", AppLogger.LOG_UI, R.id.tbMessage);

                                lockToggle.setChecked(false);
                                if (appState != null && appState.location != null) {
                                    new NewMessageDialog(sectionAdapter, appState, null, null);
                                }
                            }
                        }
                );
            } else {
                lockToggle.setAlpha(0.4f); // make it appear disabled
                lockToggle.setOnClickListener(new View.OnClickListener() {
                                                  public void onClick(View view) {
                                                      // The button is already checked, so we need to uncheck it
                                                      lockToggle.setChecked(false);
                                                  }
                                              }
                );
            }

            // Shown only when location consent is needed.
            locationConsentToggle = v.findViewById(R.id.tbMyDeviceLocationConsent);
            // The member render names the same toggle checkToggle.
            checkToggle = locationConsentToggle;
            // The title and subtitle are joined with a newline so they show on two lines.
            String text2 = String.format("%s\n%s", resources.getString(R.string.group_menu_location_consent_title), resources.getString(R.string.group_menu_location_consent_share_in_your_groups));
            app.setToggleText(locationConsentToggle, text2);
            locationConsentToggle.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View view) {
                            // The toggle is hidden on every tap. The drawer and Bluetooth steps
                            // run only while consent is still needed.
                            locationConsentToggle.setVisibility(View.GONE);
                            if (app.needsLocationConsent()) {
                                app.mainActivity.drawerLayout.openDrawer(app.mainActivity.menuNavView, true);
                                app.mainActivity.locationConsentToggle.performClick();
                            }
                        }
                    }
            );

            // Despite its name, consented is true when consent is still needed. In that case the
            // toggle is visible and unchecked.
            boolean consented = app.needsLocationConsent();
            locationConsentToggle.setChecked(!consented);
            app.setToggleIcon(locationConsentToggle);
            locationConsentToggle.setVisibility(consented ? View.VISIBLE : View.GONE);

            sharingToggle.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View view) {

                            app.logEvent(logTag, "pressed tbSharing", AppLogger.LOG_UI, R.id.tbSharing);

                            sharingToggle.setChecked(false);
                            // Opening privacy settings from either sharing toggle also hides the
                            // location consent toggle.
                            locationConsentToggle.setVisibility(View.GONE);
                            new com.torrenia.mobility.levmobility.ContactsSection(app.mainActivity, host);
                        }
                    }
            );

            sharingToggle2.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View view) {

                            app.logEvent(logTag, "pressed tbSharing2", AppLogger.LOG_UI, R.id.tbSharing2);

                            sharingToggle2.setChecked(false);
                            locationConsentToggle.setVisibility(View.GONE);
                            new com.torrenia.mobility.levmobility.ContactsSection(app.mainActivity, host);
                        }
                    }
            );


            privacySettingsLabel = v.findViewById(R.id.txtPrivacyTheseSettings);
            bluetoothLabel = v.findViewById(R.id.txtPrivacyHeartbeat);
            gpsLabel = v.findViewById(R.id.txtPrivacyLocation);
            cameraLabel = v.findViewById(R.id.txtPrivacyPlace);
            micLabel = v.findViewById(R.id.txtPrivacyWifi);
            appLabel = v.findViewById(R.id.txtPrivacyApp);
            batteryLabel = v.findViewById(R.id.txtPrivacyBattery);
            motionLabel = v.findViewById(R.id.txtPrivacyMotion);
            displayLabel = v.findViewById(R.id.txtPrivacyDisplay);
            appPinLabel = v.findViewById(R.id.txtPrivacyAppAccessPIN);
            locationLabel = v.findViewById(R.id.txtPrivacySOS);

        }

        /**
         * Builds the rename prompt with the group's current device name. Its suppress task comes
         * from carouselSection, not from this cell.
         */
        public final Runnable renameDeviceTask = new Runnable() {
            @Override
            public void run() {
                String args = sectionAdapter.groupInfo.memberName;
                String info =
                        resources.getString(R.string.yesno_choose_better_name_for_your_device_in_this_group);
                new YesNoDialog(
                        resources.getString(app.isWaiting ? R.string.yesno_edit_user : R.string.yesno_edit_member),
                        null,
                        args,
                        info,
                        resources.getString(R.string.btn_stop_asking),
                        null,
                        resources.getString(R.string.btn_later),
                        carouselSection.suppressPromptTask,
                        null,
                        null,
                        app.mainActivity,
                        null
                );
            }
        };

        public final Runnable suppressPromptTask = new Runnable() {
            @SuppressLint("ApplySharedPref")
            @Override
            public void run() {

                // The stored value is always false, so after this runs the first-time edit prompt
                // flag stays off.
                app.isAlertsEnabled = false;
                // commit() writes synchronously, which is why the ApplySharedPref lint warning is
                // suppressed above.
                app.prefs.edit().putBoolean(
                        "PromptFirstTimeUserToEditDevice",
                        app.isAlertsEnabled).commit();

            }
        };

        public final Runnable editDeviceTask = new Runnable() {
            @Override
            public void run() {
                // This edits carouselSection's device, not this cell's own device field.
                new EditMemberDialog(sectionAdapter, carouselSection.device, 0);
            }
        };
        public ViewGroup container;

        public LinearLayout
                        detailsPanel;

        public LinearLayout
                detailLayout;
        public GridLayout
                iconGrid;

        public RelativeLayout
                        closedHeader;

        public ImageView deviceIcon;
        public ImageView memberIcon;
        public TextView       classLabel;
        public TextView       closedTitle;
        public TextView       openTitle;
        public ToggleButton    optionToggle;
        public ToggleButton checkToggle;

        public void showDetail()
        {

            // Runs before the panel is sized and shown.
            prepareExpansion();

            setViewWidth (detailsPanel, ViewGroup.LayoutParams.MATCH_PARENT);
            setViewHeight(detailsPanel, ViewGroup.LayoutParams.WRAP_CONTENT);

            // detailLayout must be visible before updateVisibility(), which uses its visibility to
            // hide the closed header and title.
            detailLayout.setVisibility(View.VISIBLE);
            detailsPanel.setVisibility(View.VISIBLE);
            // expanded is set before the tab page re-lays out the group and updates its header.
            expanded = true;
            host.tabPage.getMyGroupDevices();
            host.tabPage.updateMyGroupHeader();

            updateVisibility();

            // Needs a non-null device. If render() left device null, this throws.
            arrowIcon.setImageDrawable(app.colorHelper.getDrawableEmojiTileIcon(device.location.iconState));
            emojiIcon.setImageDrawable(app.colorHelper.getDrawableEmojiUnknown(device.location.iconState));
            host.tabPage.redrawGroupHeader();
        }

        public void updateVisibility()
        {

            boolean visible;

             // Detail visibility, not the expanded flag, decides which header shows. openTitle
             // ends up GONE in both branches.
             visible = detailLayout.getVisibility() == View.VISIBLE;

            if( visible)
            {
                closedHeader.setVisibility(View.GONE);
                closedTitle.setVisibility(View.GONE);
                openTitle.setVisibility(View.GONE);
            }
            else
            {
                openTitle.setVisibility(View.GONE);
                closedTitle.setVisibility(View.VISIBLE);
                closedHeader.setVisibility(View.VISIBLE);
            }
        }

        //////////////////////////////////////////////////////////////////////
        //
        //			render
        //
        //////////////////////////////////////////////////////////////////////
        public void render()
        {
            // Prefix for messages logged from the posted block.
            String here = String.format("%s.renderMyDevice: ", "MemberIconsGrid");

            device = null;

            // Injects data from the Me Member Device into the device row of the Member icons.
            if( host != null                &&
                host.tabPage != null        &&
                host.tabPage.groupHeader != null)
            {
                // Any null link in the host chain leaves device null, so the posted work shows the
                // generic device icon.
                device = host.tabPage.groupHeader.appState;
            }

            // The posted Runnable reads the device field when it runs on the UI thread, not when
            // render() is called. A second render() before it runs replaces the device that the
            // first post will display.
            container.post(new Runnable()
            {
                @Override
                public void run()
                {

                    //
                    // Nothing to render without the main activity
                    //
                    if( appOf(GroupSectionRenderer.this).mainActivity == null) return;
                    // Any exception thrown below is logged with the "here" prefix and swallowed.
                    // Views already updated keep their new state, and the rest keep the previous
                    // render's state.
                    try
                    {

                        //
                        // Use generic device icon if we don't know this device
                        //
                        if (device == null)
                        {
                            deviceIcon.setImageDrawable(appOf(outerHolder()).colorHelper.phoneAndroidDrawable);
                            deviceIcon.setVisibility(View.VISIBLE);
                            memberIcon.setVisibility(View.GONE);
                            // This early return also skips the titles, avatar, permission labels
                            // and checkToggle, so those keep whatever the last full render set.
                            return;
                        }

                        // The host's memberName becomes this device's id on every render that has
                        // a device.
                        host.memberName = device.location.deviceId;

                        String resultText1 = resourcesOf(outerHolder()).getString(R.string.section_me);
                        // Both titles are set to the same "me" string.
                        setTitles(resourcesOf(outerHolder()).getString(R.string.section_me), resultText1);

                        // Keep the avatar's padding when its background changes
                        int left   = avatarButton.getPaddingLeft();
                        int top    = avatarButton.getPaddingTop();
                        int right  = avatarButton.getPaddingRight();
                        int bottom = avatarButton.getPaddingBottom();
                        // A null count is written back as 0 on the shared row, so later readers
                        // see 0 rather than null. Only a count above zero selects the active
                        // avatar background.
                        if (host.memberRow.count        == null)
                            host.memberRow.count        = 0L;
                        avatarButton.setBackgroundDrawable(

                                host.memberRow.count       > 0L ?
                                appOf(GroupSectionRenderer.this).colorHelper.panelRoundAlphaMidHighlight:
                                appOf(GroupSectionRenderer.this).colorHelper.panelRoundAlphaMid);

                        avatarButton.setPadding(left, top, right, bottom);

                        // The device's flags are narrowed to int and tested against this fixed
                        // mask. The class label is shown only when missingFlags reports the mask
                        // as missing.
                        if(appOf(GroupSectionRenderer.this).missingFlags (device.location.flags.intValue(), 3583))
                        {
                            classLabel.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            classLabel.setVisibility(View.GONE);
                        }

                        // A null iconVersion is stored back as 0 on the device's location.
                        if (device.location.iconVersion == null)
                            device.location.iconVersion = 0L;

                        if (device.location.iconData == null)
                        {

                            // Get the default icon name for this device
                            String uuid = appOf(outerHolder()).colorHelper.getAlphanumIconName(device.location.deviceId);

                            // A null icon name, or the name "alphanum_az09_32", is replaced by the
                            // default name derived from the deviceId. The replacement is written
                            // back to the location.
                            if (device.location.iconName == null)
                                device.location.iconName = uuid;

                            if (device.location.iconName.equals("alphanum_az09_32"))
                                device.location.iconName = uuid;

                            // Show the default icon for the device
                            deviceIcon.setImageDrawable(appOf(outerHolder()).colorHelper.getRoundedThumbnail(device.location.iconName, uuid));


                            deviceIcon.setVisibility(View.VISIBLE);
                            memberIcon.setVisibility(View.GONE);
                        }

                        // Have an actual icon for this member
                        else
                        {
                            deviceIcon.setVisibility(View.GONE);
                            memberIcon.setVisibility(View.VISIBLE);
                            // The tag keeps the raw icon data next to the drawable decoded from
                            // it.
                            memberIcon.setTag(device.location.iconData);


                            memberIcon.setImageDrawable(appOf(outerHolder()).colorHelper.roundBitmapDefault(appOf(GroupSectionRenderer.this).colorHelper.getSmallBitmapFromBase64(device.location.iconData)));
                        }

                        // Adjust the display to show which device permissions are currently set.
                        int permissions = host.permissions;

                        boolean consent = appOf(outerHolder()).needsLocationConsent();

                        privacySettingsLabel.setAlpha(appOf(outerHolder()).missingFlags (permissions, 1) ? 0.6f :  1.0f);
                        bluetoothLabel.setAlpha(appOf(outerHolder()).missingFlags       (permissions, 2) ? 0.6f : 1.0f);
                        gpsLabel.setAlpha(consent ? 0.6f : appOf(outerHolder()).missingFlags(permissions, 4) ? 0.6f : 1.0f);
                        cameraLabel.setAlpha(consent ? 0.6f : appOf(outerHolder()).missingFlags(permissions, 8) ? 0.6f : 1.0f);
                        micLabel.setAlpha(consent ? 0.6f : appOf(outerHolder()).missingFlags(permissions, 16) ? 0.6f : 1.0f);
                        appLabel.setAlpha(appOf(outerHolder()).missingFlags       (permissions, 32) ? 0.6f : 1.0f);
                        batteryLabel.setAlpha(appOf(outerHolder()).missingFlags     (permissions, 64) ? 0.6f : 1.0f);
                        motionLabel.setAlpha(appOf(outerHolder()).missingFlags      (permissions, 128) ? 0.6f : 1.0f);
                        displayLabel.setAlpha(appOf(outerHolder()).missingFlags     (permissions, 256) ? 0.6f : 1.0f);
                        appPinLabel.setAlpha(appOf(outerHolder()).missingFlags (permissions, 512) ? 0.6f : 1.0f);
                        locationLabel.setAlpha(appOf(outerHolder()).missingFlags    (permissions, 1024) ? 0.6f : 1.0f);
                        // setBackground exists only from API 16 (Jelly Bean); older devices need
                        // the deprecated setBackgroundDrawable. Both branches must choose the same
                        // drawables for every label.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        {
                           privacySettingsLabel.setBackground(appOf(outerHolder()).missingFlags (permissions, 1) ? appOf(GroupSectionRenderer.this).colorHelper.strikeoutShareDrawable16 : appOf(GroupSectionRenderer.this).colorHelper.shareDrawable16);
                           bluetoothLabel.setBackground(appOf(outerHolder()).missingFlags       (permissions, 2) ? appOf(GroupSectionRenderer.this).colorHelper.strikeoutHeartDrawable16 : appOf(GroupSectionRenderer.this).colorHelper.heartEmptyDrawable16);
                           gpsLabel.setBackground(consent ? appOf(GroupSectionRenderer.this).colorHelper.strikeoutGpsFixDrawable16: appOf(outerHolder()).missingFlags(permissions, 4) ? appOf(GroupSectionRenderer.this).colorHelper.strikeoutGpsFixDrawable16 : appOf(GroupSectionRenderer.this).colorHelper.gpsFixDrawable16);
                           cameraLabel.setBackground(consent ? appOf(GroupSectionRenderer.this).colorHelper.strikeoutGeofenceDrawable16 :appOf(outerHolder()).missingFlags(permissions, 8) ? appOf(GroupSectionRenderer.this).colorHelper.strikeoutGeofenceDrawable16 : appOf(GroupSectionRenderer.this).colorHelper.geofenceDrawable16);
                           micLabel.setBackground(consent ? appOf(GroupSectionRenderer.this).colorHelper.strikeoutNetworkDrawable16 : appOf(outerHolder()).missingFlags(permissions, 16) ? appOf(GroupSectionRenderer.this).colorHelper.strikeoutNetworkDrawable16 : appOf(GroupSectionRenderer.this).colorHelper.networkDrawable16);
                           appLabel.setBackground(appOf(outerHolder()).missingFlags       (permissions, 32) ? appOf(GroupSectionRenderer.this).colorHelper.strikeoutAppLogoffDrawable16 : appOf(GroupSectionRenderer.this).colorHelper.appLogoffDrawable16);
                           batteryLabel.setBackground(appOf(outerHolder()).missingFlags     (permissions, 64) ? appOf(GroupSectionRenderer.this).colorHelper.strikeoutBatteryDrawable16 : appOf(GroupSectionRenderer.this).colorHelper.batteryChargingDrawable16);
                           motionLabel.setBackground(appOf(outerHolder()).missingFlags      (permissions, 128) ? appOf(GroupSectionRenderer.this).colorHelper.strikeoutSmartphoneDrawable16 : appOf(GroupSectionRenderer.this).colorHelper.smartphoneMovDrawable16);
                           displayLabel.setBackground(appOf(outerHolder()).missingFlags     (permissions, 256) ? appOf(GroupSectionRenderer.this).colorHelper.strikeoutScreenOnDrawable16 : appOf(GroupSectionRenderer.this).colorHelper.screenOnDrawable16);
                           appPinLabel.setBackground(appOf(outerHolder()).missingFlags(permissions, 512) ? appOf(GroupSectionRenderer.this).colorHelper.strikeoutCombiLockDrawable16 : appOf(GroupSectionRenderer.this).colorHelper.combiLockDrawable16);
                           locationLabel.setBackground(appOf(outerHolder()).missingFlags    (permissions, 1024) ? appOf(GroupSectionRenderer.this).colorHelper.strikeoutSosDrawable16 : appOf(GroupSectionRenderer.this).colorHelper.sosDrawable16);
                        }
                        else
                        {
                            privacySettingsLabel.setBackgroundDrawable(appOf(outerHolder()).missingFlags (permissions, 1) ? appOf(GroupSectionRenderer.this).colorHelper.strikeoutShareDrawable16 : appOf(GroupSectionRenderer.this).colorHelper.shareDrawable16);
                            bluetoothLabel.setBackgroundDrawable(appOf(outerHolder()).missingFlags (permissions, 2) ? appOf(GroupSectionRenderer.this).colorHelper.strikeoutHeartDrawable16 : appOf(GroupSectionRenderer.this).colorHelper.heartEmptyDrawable16);
                            gpsLabel.setBackgroundDrawable(consent ? appOf(GroupSectionRenderer.this).colorHelper.strikeoutGpsFixDrawable16 : appOf(outerHolder()).missingFlags(permissions, 4) ? appOf(GroupSectionRenderer.this).colorHelper.strikeoutGpsFixDrawable16 : appOf(GroupSectionRenderer.this).colorHelper.gpsFixDrawable16);
                            cameraLabel.setBackgroundDrawable(consent ? appOf(GroupSectionRenderer.this).colorHelper.strikeoutGeofenceDrawable16 :appOf(outerHolder()).missingFlags(permissions, 8) ? appOf(GroupSectionRenderer.this).colorHelper.strikeoutGeofenceDrawable16 : appOf(GroupSectionRenderer.this).colorHelper.geofenceDrawable16);
                            micLabel.setBackgroundDrawable(consent ? appOf(GroupSectionRenderer.this).colorHelper.strikeoutNetworkDrawable16:appOf(outerHolder()).missingFlags(permissions, 16) ? appOf(GroupSectionRenderer.this).colorHelper.strikeoutNetworkDrawable16 : appOf(GroupSectionRenderer.this).colorHelper.networkDrawable16);
                            appLabel.setBackgroundDrawable(appOf(outerHolder()).missingFlags (permissions, 32) ? appOf(GroupSectionRenderer.this).colorHelper.strikeoutAppLogoffDrawable16 : appOf(GroupSectionRenderer.this).colorHelper.appLogoffDrawable16);
                            batteryLabel.setBackgroundDrawable(appOf(outerHolder()).missingFlags (permissions, 64) ? appOf(GroupSectionRenderer.this).colorHelper.strikeoutBatteryDrawable16 : appOf(GroupSectionRenderer.this).colorHelper.batteryChargingDrawable16);
                            motionLabel.setBackgroundDrawable(appOf(outerHolder()).missingFlags (permissions, 128) ? appOf(GroupSectionRenderer.this).colorHelper.strikeoutSmartphoneDrawable16 : appOf(GroupSectionRenderer.this).colorHelper.smartphoneMovDrawable16);
                            displayLabel.setBackgroundDrawable(appOf(outerHolder()).missingFlags (permissions, 256) ? appOf(GroupSectionRenderer.this).colorHelper.strikeoutScreenOnDrawable16 : appOf(GroupSectionRenderer.this).colorHelper.screenOnDrawable16);
                            appPinLabel.setBackgroundDrawable(appOf(outerHolder()).missingFlags(permissions, 512) ? appOf(GroupSectionRenderer.this).colorHelper.strikeoutCombiLockDrawable16 : appOf(GroupSectionRenderer.this).colorHelper.combiLockDrawable16);
                            locationLabel.setBackgroundDrawable(appOf(outerHolder()).missingFlags (permissions, 1024) ? appOf(GroupSectionRenderer.this).colorHelper.strikeoutSosDrawable16 : appOf(GroupSectionRenderer.this).colorHelper.sosDrawable16);
                        }

                        // checkToggle is checked only when no consent is needed, but shown only
                        // when consent is needed. Whenever it is visible, it is therefore
                        // unchecked.
                        consent = appOf(GroupSectionRenderer.this).needsLocationConsent();
                        checkToggle.setChecked(consent ? false : true);
                        // Runs after setChecked so the icon matches the new checked state.
                        appOf(GroupSectionRenderer.this).setToggleIcon(checkToggle);
                        checkToggle.setVisibility(consent ? View.VISIBLE : View.GONE);


                    }
                    catch(Exception e)
                    {
                        appOf(GroupSectionRenderer.this).logException(here+"ParentView.post.run: ", e);
                    }
                }
            });
        }

        //////////////////////////////////////////////////////////////////////
        //
        //			setTitles
        //
        //////////////////////////////////////////////////////////////////////
        public void setTitles(final String closed, final String open)
        {

            openTitle.setText(open);
            closedTitle.setText(closed);
            // The section's title takes the open text, not the closed one.
            title = open;
        }


        /**
         * Gives code inside the anonymous Runnable the enclosing holder, the same as
         * GroupSectionRenderer.this.
         */
        final GroupSectionRenderer outerHolder() {
            return GroupSectionRenderer.this;
        }


    }


	/**
	 * This is static, so it is shared by every renderer instance and is set at most once in this
	 * class.
	 */
	public static Lev_ThisApplication.LocatedDevice ownerMember;
	public Lev_ThisApplication.LocatedDevice selectedMember;
	public int iconWidth;
	public int iconHeight;
	public int iconMargin;
	public int memberCount;
	public LinearLayout memberList;
	public LinearLayout deviceList;
	public GridLayout memberGrid;
	public ToggleButton privacyToggle;
	public View contentView;

	/**
	 * Fills an already inflated member icon for one device and always returns that same view,
	 * whether or not rendering finished. The flags choose between member-photo mode, profile mode,
	 * small-screen sensor mode and whether taps are ignored.
	 */
	public View createRowView(boolean blockSelect, boolean useMemberData, boolean isProfileView, boolean isSmallScreen, LinearLayout thisIcon, Lev_ThisApplication.LocatedDevice thisDevice) {

		String s1 = String.format("%s.renderMyMemberIcon_FromLocal: ", "MemberIconsGrid");

		try {
			// Relative ages ("5 min") unless the page is cancelled, then absolute times
			boolean showRelativeTimes = !sectionAdapter.isCancelled;
			String szCoords = app.getDistance(resources, thisDevice.location.distance);
			String label = thisDevice.label;

			LinearLayout llIcoPrivate = (LinearLayout) thisIcon.findViewById(R.id.llIcoPrivate);
			llIcoPrivate.setVisibility(View.GONE);

			ToggleButton tbDevicePrivacy1 = (ToggleButton) thisIcon.findViewById(R.id.tbDevicePrivacy1);
			TextView txtDevicePrivate = (TextView) thisIcon.findViewById(R.id.txtDevicePrivate);
			txtDevicePrivate.setVisibility(View.GONE);

			LinearLayout llIcoObject = (LinearLayout) thisIcon.findViewById(R.id.llIcoObject);
			llIcoObject.setVisibility(View.GONE);

			LinearLayout llIcoInvite = (LinearLayout) thisIcon.findViewById(R.id.llIcoInvite);
			llIcoInvite.setVisibility(View.GONE);

			LinearLayout llIcoJoinWait = (LinearLayout) thisIcon.findViewById(R.id.llIcoJoinWait);
			llIcoJoinWait.setVisibility(View.GONE);

			TextView txtIcoKeyLabel = (TextView) thisIcon.findViewById(R.id.txtIcoKeyLabel);
			txtIcoKeyLabel.setVisibility(View.GONE);

			TextView txtIcoKey = (TextView) thisIcon.findViewById(R.id.txtIcoKey);
			TextView txtIcoKeyInstructions = (TextView) thisIcon.findViewById(R.id.txtInviteInstructions);
			TextView txtIcoKeyByEmail = (TextView) thisIcon.findViewById(R.id.txtInviteByEmail);
			TextView txtIcoKeyBySMS = (TextView) thisIcon.findViewById(R.id.txtInviteBySMS);
			TextView txtInviteKey = (TextView) thisIcon.findViewById(R.id.txtInviteKey);
			TextView txtIcoKeyNotEntered = (TextView) thisIcon.findViewById(R.id.txtIcoKeyNotEntered);
			TextView txtIcoKeyExpires = (TextView) thisIcon.findViewById(R.id.txtIcoKeyExpires);
			TextView txtIcoKeyEntered = (TextView) thisIcon.findViewById(R.id.txtIcoKeyEntered);
			TextView txtIcoKeyJoinConfirm = (TextView) thisIcon.findViewById(R.id.txtIcoJoinConfirm);

			if (isProfileView || useMemberData) {
				ImageView imgMember = (ImageView) thisIcon.findViewById(R.id.imgMember);
				ImageView imgMemberPhoto = (ImageView) thisIcon.findViewById(R.id.imgMemberPhoto);
				DatabaseHelper.MemberTable.MemberRecord record = thisDevice.location;
				// These defaults are written back into the shared record, not just used for
				// display. Later readers of the record see "no name" and 0 in place of null.
				if (record.fullName == null) {
					record.fullName = "no name";
				}
				if (record.nameVersion == null) {
					record.nameVersion = 0L;
				}
				if (thisDevice.location.photo == null) {
					// No photo: show the generated initials icon
					String alphaNum = app.colorHelper.getAlphanumIconName(thisDevice.location.fullName);
					if (thisDevice.location.avatarKey == null) {
						thisDevice.location.avatarKey = alphaNum;
					}
					// This key value is handled like a missing key and replaced with the key
					// derived from the full name.
					if (thisDevice.location.avatarKey.equals("alphanum_az09_32")) {
						thisDevice.location.avatarKey = alphaNum;
					}
					imgMember.setImageDrawable(app.colorHelper.getRoundedThumbnail(thisDevice.location.avatarKey, alphaNum));
					imgMember.setVisibility(View.VISIBLE);
					imgMemberPhoto.setVisibility(View.GONE);
				} else {
					// With member data, the initials icon and the photo are both made visible.
					// Otherwise the photo alone is shown.
					if (useMemberData) {
						String alphaNum = app.colorHelper.getAlphanumIconName(thisDevice.location.fullName);
						imgMember.setImageDrawable(app.colorHelper.getRoundedThumbnail(thisDevice.location.avatarKey, alphaNum));
						imgMember.setVisibility(View.VISIBLE);
					} else {
						imgMember.setVisibility(View.GONE);
					}
					imgMemberPhoto.setVisibility(View.VISIBLE);
					imgMemberPhoto.setImageDrawable(app.colorHelper.roundBitmapDefault(app.colorHelper.getSmallBitmapFromBase64(thisDevice.location.photo)));
				}
			}

			ImageView imgEmojiTile = (ImageView) thisIcon.findViewById(R.id.imgEmojiTile);
			ImageView imgEmoji = (ImageView) thisIcon.findViewById(R.id.imgEmoji);
			if (thisDevice.location.emojiVersion == null) {
				thisDevice.location.emojiVersion = 0L;
			}
			imgEmojiTile.setImageDrawable(app.colorHelper.getDrawableEmojiTileIcon(thisDevice.location.emojiId));
			imgEmoji.setImageDrawable(app.colorHelper.getDrawableEmojiUnknown(thisDevice.location.emojiId));

			// SOS replaces the emoji while active
			TextView txtSOS = (TextView) thisIcon.findViewById(R.id.txtSOS);
			// SOS replaces the emoji only when the state reads SOS_ON after trimming and bit 1024
			// of flags is also set. A null state counts as empty and never matches.
			boolean sosOn = ((String) valueOrDefault(thisDevice.location.sosState, "")).trim().equals("SOS_ON");
			int emojiVisibility;
			if (sosOn && Lev_ThisApplication.hasFlag(thisDevice.location.flags.intValue(), 1024)) {
				txtSOS.setVisibility(View.VISIBLE);
				imgEmojiTile.setVisibility(View.GONE);
				emojiVisibility = View.GONE;
			} else {
				txtSOS.setVisibility(View.GONE);
				if (!isSmallScreen) {
					imgEmojiTile.setVisibility(View.VISIBLE);
					emojiVisibility = View.VISIBLE;
				} else {
					imgEmojiTile.setVisibility(View.GONE);
					emojiVisibility = View.GONE;
				}
			}
			imgEmoji.setVisibility(emojiVisibility);

			TextView iconScreenText = (TextView) thisIcon.findViewById(R.id.txtIconScreen);
			TextView txtSecurity = (TextView) thisIcon.findViewById(R.id.txtSecurity);
			// The security badge shows when a code exists and the confirmation is not "1". A null
			// confirmation counts as unconfirmed.
			if (thisDevice.location.securityCode != null && !valueOrDefault(thisDevice.location.securityConfirmed, "0").equals("1")) {
				txtSecurity.setVisibility(View.VISIBLE);
			} else {
				txtSecurity.setVisibility(View.GONE);
			}

			TextView txtIcoMemberName = (TextView) thisIcon.findViewById(R.id.txtIcoMemberName);
			String memberName = thisDevice.location.memberName;
			// A missing name stays blank when someone who is not the owner views another member's
			// row. The owner, or the member's own row, gets the click-to-edit prompt.
			if (memberName == null) {
				if (!sectionAdapter.groupInfo.isOwner && !thisDevice.isMe) {
					memberName = "";
				} else {
					memberName = resources.getString(R.string.member_click_to_edit);
				}
			}
			txtIcoMemberName.setText(memberName);

			TextView txtDeviceLabel = (TextView) thisIcon.findViewById(R.id.txtDeviceLabel);
			txtDeviceLabel.setText(label);

			TextView txtAlertBR = (TextView) thisIcon.findViewById(R.id.txtAlertBR);
			txtAlertBR.setVisibility(View.GONE);

			LinearLayout llIcoSensor = (LinearLayout) thisIcon.findViewById(R.id.llIcoSensor);
			LinearLayout llIcoSensorValue = (LinearLayout) thisIcon.findViewById(R.id.llIcoSensorValues);
			int sensorValuesVisibility;
			// The sensor panel is built only when isSmallScreen is true. Otherwise both sensor
			// layouts are hidden and no device JSON is parsed.
			if (!isSmallScreen) {
				llIcoSensor.setVisibility(View.GONE);
				sensorValuesVisibility = View.GONE;
			} else {
				Long deviceTypeValue = thisDevice.location.deviceType;
				// A null device type becomes 0, which falls to the generic BMDevice branch.
				int deviceType = (deviceTypeValue != null) ? deviceTypeValue.intValue() : 0;

				TextView tvDeviceType = (TextView) thisIcon.findViewById(R.id.tvDeviceType);
				TextView tvDeviceUsage = (TextView) thisIcon.findViewById(R.id.tvDeviceUsage);
				TextView tvDeviceTypeIcon = (TextView) thisIcon.findViewById(R.id.tvDeviceTypeIcon);
				TextView tvDeviceTypeIcon2 = (TextView) thisIcon.findViewById(R.id.tvDeviceTypeIcon2);
				TextView tvDeviceBrandIcon = (TextView) thisIcon.findViewById(R.id.tvDeviceBrand);
				tvDeviceTypeIcon.setVisibility(View.GONE);
				tvDeviceTypeIcon2.setVisibility(View.GONE);
				tvDeviceBrandIcon.setVisibility(View.VISIBLE);
				app.setTopDrawable(tvDeviceBrandIcon, app.colorHelper.bluemaestroDrawable16);
				Drawable infoIcon = app.colorHelper.getDrawableEmojiBlank(thisDevice.location.deviceIcon);
				app.setTopDrawable(tvDeviceUsage, infoIcon);

				// Show location in Devices panel
				TextView tvSensorLocation = (TextView) thisIcon.findViewById(R.id.tvSensorLocation);
				tvSensorLocation.setTextColor(app.getStatusForDuration(thisDevice.location.colourKey));

				if (thisDevice.location.placeType.longValue() != 1L) {
					// Show latitude, longitude and time
					tvSensorLocation.setVisibility(View.VISIBLE);
					tvSensorLocation.setText(String.format(app.locale, "%.06f, %.06f @%s", thisDevice.location.latitude, thisDevice.location.longitude,
							clock.formatTime(thisDevice.location.colourKey, "?????")));
				} else {
					// Inside a place: show the place name
					tvSensorLocation.setVisibility(View.VISIBLE);
					tvSensorLocation.setText(String.format("%s @%s", thisDevice.lastPlaceEntry.placeName, clock.formatTime(thisDevice.location.colourKey, "?????")));
				}

				TextView tvName = (TextView) thisIcon.findViewById(R.id.tvName);
				TextView tvAddr = (TextView) thisIcon.findViewById(R.id.tvAddr);
				TextView tvRssi = (TextView) thisIcon.findViewById(R.id.tvRssi);
				TextView tvBatt = (TextView) thisIcon.findViewById(R.id.tvBatt);
				TextView tvTs = (TextView) thisIcon.findViewById(R.id.tvScanTimestamp);

				TextView tvTemperature = (TextView) thisIcon.findViewById(R.id.tvTemperature);
				TextView tvHumidity = (TextView) thisIcon.findViewById(R.id.tvHumidity);
				TextView tvDewpoint = (TextView) thisIcon.findViewById(R.id.tvDewpoint);
				TextView tvPressure = (TextView) thisIcon.findViewById(R.id.tvPressure);

				// Sensor values are shown only when the type is 13, 23 or 27 and both the base
				// check and the type-specific validity check pass. Any failure clears matched.
				boolean matched;
				BMDevice bmDevice;
				switch (deviceType) {

					case 13:
						BMTemp13 bmTemp13 = new BMTemp13();
						bmDevice = bmTemp13;
						bmTemp13.fromJSON(thisDevice.location.json);
						matched = true;
						break;

					case 23:
						BMTempHumi23 bmTempHumi23 = new BMTempHumi23();
						bmDevice = bmTempHumi23;
						bmTempHumi23.fromJSON(thisDevice.location.json);
						matched = true;
						break;

					case 27:
						BMPebble27 bmPebble27 = new BMPebble27();
						bmDevice = bmPebble27;
						bmPebble27.fromJSON(thisDevice.location.json);
						matched = true;
						break;

					default:
						// Other BLE beacon
						bmDevice = new BMDevice();
						bmDevice.fromJSON(thisDevice.location.json);
						tvDeviceType.setText("BM_OTHER");
						app.setTopDrawable(tvDeviceType, app.colorHelper.sensorGreyDrawable32);
						app.setTopDrawable(tvDeviceUsage, null);
						matched = false;
						break;
				}

				tvRssi.setVisibility(View.GONE);
				bmDevice.set_tvScanTimestamp(tvTs, thisDevice.location.scanTime, false);

				// An invalid advert hides the location and battery views, shows the device name
				// with an invalid-info note, and suppresses the value panel.
				if (bmDevice.IsValid_BMDevice) {
					bmDevice.set_tvName_tvAddr(tvName, tvAddr);
					bmDevice.set_tvBatt(tvBatt);
					tvDeviceUsage.setText(String.format(app.locale, "V%d", bmDevice.getVersion()));
				} else {
					tvAddr.setVisibility(View.VISIBLE);
					tvAddr.setText(String.format(app.locale, "%s\n%s", thisDevice.location.deviceName, resources.getString(R.string.member_detail_invalid_info)));

					tvSensorLocation.setVisibility(View.GONE);
					tvBatt.setVisibility(View.GONE);
					matched = false;
				}

				// This cast holds because the switch above built a BMPebble27 exactly when
				// deviceType is 27. The same pairing applies to the checks for types 23 and 13.
				if (deviceType == 27) {
					BMPebble27 bmPebble27 = (BMPebble27) bmDevice;
					tvDeviceType.setText("BM_THP_27");
					app.setTopDrawable(tvDeviceType, app.colorHelper.sensorPurpleDrawable32);
					if (bmPebble27.IsValid_BMPebble27) {
						tvHumidity.setVisibility(View.VISIBLE);
						tvHumidity.setText(String.format("%s%s", bmPebble27.getCurrentHumidity(), "%"));
						tvTemperature.setVisibility(View.VISIBLE);
						tvDewpoint.setVisibility(View.VISIBLE);

						if (app.isHidden) {
							String unitsTemperature = resources.getString(R.string.units_temp_fahrenheit);
							// %.1f rounds to one decimal place, so 21.46 is shown as 21.5 followed
							// by the unit string.
							tvTemperature.setText(String.format(app.locale, "%.1f%s", clock.toFahrenheit(bmPebble27.getCurrentTemperature("\u00BA C")), unitsTemperature));
							tvDewpoint.setText(String.format(app.locale, "%.1f%s", clock.toFahrenheit(bmPebble27.getCurrentDewPoint("\u00BA C")), unitsTemperature));
						} else {
							// Measure in Celsius by default
							String unitsTemperature = resources.getString(R.string.units_temp_celsius);
							tvTemperature.setText(String.format(app.locale, "%.1f%s", bmPebble27.getCurrentTemperature("\u00BA C"), unitsTemperature));
							tvDewpoint.setText(String.format(app.locale, "%.1f%s", bmPebble27.getCurrentDewPoint("\u00BA C"), unitsTemperature));
						}

						tvPressure.setVisibility(View.VISIBLE);
						tvPressure.setText(String.format("%s%s", bmPebble27.getCurrentPressure(), " hPa"));
					} else {
						matched = false;
					}
				}

				if (deviceType == 23) {
					BMTempHumi23 bmTempHumi23 = (BMTempHumi23) bmDevice;
					tvDeviceType.setText("BM_TH_23");
					app.setTopDrawable(tvDeviceType, app.colorHelper.sensorBlueDrawable32);
					if (bmTempHumi23.IsValid_BMTempHumi23) {
						tvHumidity.setVisibility(View.VISIBLE);
						tvHumidity.setText(String.format("%s%s", bmTempHumi23.getCurrentHumidity(), "%"));
						tvTemperature.setVisibility(View.VISIBLE);
						tvDewpoint.setVisibility(View.VISIBLE);

						if (app.isHidden) {
							String unitsTemperature = resources.getString(R.string.units_temp_fahrenheit);
							tvTemperature.setText(String.format(app.locale, "%.1f%s", clock.toFahrenheit(bmTempHumi23.getCurrentTemperature("\u00BA C")), unitsTemperature));
							tvDewpoint.setText(String.format(app.locale, "%.1f%s", clock.toFahrenheit(bmTempHumi23.getCurrentDewPoint("\u00BA C")), unitsTemperature));
						} else {
							// Measure in Celsius by default
							String unitsTemperature = resources.getString(R.string.units_temp_celsius);
							tvTemperature.setText(String.format(app.locale, "%.1f%s", bmTempHumi23.getCurrentTemperature("\u00BA C"), unitsTemperature));
							tvDewpoint.setText(String.format(app.locale, "%.1f%s", bmTempHumi23.getCurrentDewPoint("\u00BA C"), unitsTemperature));
						}

						// No pressure sensor
						tvPressure.setVisibility(View.GONE);
					} else {
						matched = false;
					}
				}

				if (deviceType == 13) {
					BMTemp13 bmTemp13 = (BMTemp13) bmDevice;
					tvDeviceType.setText("BM_T_13");
					app.setTopDrawable(tvDeviceType, app.colorHelper.sensorRedDrawable32);
					if (bmTemp13.IsValid_BMTemp13) {
						tvHumidity.setVisibility(View.GONE);
						tvTemperature.setVisibility(View.VISIBLE);
						tvDewpoint.setVisibility(View.GONE);

						if (app.isHidden) {
							String unitsTemperature = resources.getString(R.string.units_temp_fahrenheit);
							tvTemperature.setText(String.format(app.locale, "%.1f%s", clock.toFahrenheit(bmTemp13.getCurrentTemperature("\u00BA C")), unitsTemperature));
						} else {
							// Measure in Celsius by default
							String unitsTemperature = resources.getString(R.string.units_temp_celsius);
							tvTemperature.setText(String.format(app.locale, "%.1f%s", bmTemp13.getCurrentTemperature("\u00BA C"), unitsTemperature));
						}
						tvPressure.setVisibility(View.GONE);
					} else {
						matched = false;
					}
				}

				// Sensor rows hide the member name and emoji. The membership branches below run
				// afterwards and may make the name visible again.
				txtIcoMemberName.setVisibility(View.GONE);
				imgEmojiTile.setVisibility(View.GONE);
				imgEmoji.setVisibility(View.GONE);
				llIcoSensor.setVisibility(View.VISIBLE);
				sensorValuesVisibility = matched ? View.VISIBLE : View.GONE;
			}
			llIcoSensorValue.setVisibility(sensorValuesVisibility);

			TextView txtDeviceIsOwnerOrMe = (TextView) thisIcon.findViewById(R.id.txtDeviceIsOwnerOrMe);
			TextView txtDeviceDistanceFromMe = (TextView) thisIcon.findViewById(R.id.txtDeviceDistanceFromMe);
			TextView txtLocationPrivate = (TextView) thisIcon.findViewById(R.id.txtLocationPrivate);
			txtLocationPrivate.setVisibility(View.GONE);

			// Rendering the row for "me" changes shared state: the group's owner flag, its
			// selection and isRedrawingPlaces. Rows rendered before this one read the old isOwner
			// value at the member-name step. Later reads in this row, such as the invite-owner
			// check, see the new value.
			if (thisDevice.isMe) {
				sectionAdapter.isRedrawingPlaces = (thisDevice.inviteCode == null);
				LevActivity_Main.MobilityGroup groupInfo = sectionAdapter.groupInfo;
				groupInfo.isOwner = thisDevice.isOwner;
				groupInfo.setSelected(thisDevice.isDriver);
			}

			String sOwner = resources.getString(R.string.member_owner);
			String sDriver = resources.getString(R.string.member_driver);
			String sBasic = resources.getString(R.string.member_basic);
			String sMe = resources.getString(R.string.member_me);
			if (!thisDevice.isMe) {
				sMe = "";
			}
			if (thisDevice.isOwner) {
				if (sMe.length() > 0) {
					sOwner = ", " + sOwner;
				}
			} else {
				sOwner = "";
			}
			// The role text is built as me, then owner, then driver or basic, with a comma added
			// only when something comes before it. If the strings read Me, Owner and Driver, a
			// driving owner viewing their own row sees "Me, Owner, Driver", and an owner who is
			// not me sees "Owner".
			String sType = sMe + sOwner;
			if (app.isLocationEnabled) {
				if (thisDevice.isDriver) {
					if (sType.length() > 0) {
						sDriver = ", " + sDriver;
					}
				} else {
					sDriver = "";
				}
				sType += sDriver;
			} else {
				if (thisDevice.isDriver) {
					if (sType.length() > 0) {
						sBasic = ", " + sBasic;
					}
				} else {
					sBasic = "";
				}
				sType += sBasic;
			}

			txtDeviceIsOwnerOrMe.setVisibility((sType.length() > 0) ? View.VISIBLE : View.GONE);
			txtDeviceIsOwnerOrMe.setText(sType);

			// Distance is shown only for other members, and only when formatting gave a non-empty
			// string.
			if (!thisDevice.isMe && (szCoords.length() > 0)) {
				txtDeviceDistanceFromMe.setVisibility(View.VISIBLE);
				txtDeviceDistanceFromMe.setText(szCoords);
				txtDeviceDistanceFromMe.setTextColor(app.getStatusForDuration(thisDevice.helper.timeMs));
			} else {
				txtDeviceDistanceFromMe.setVisibility(View.GONE);
			}

			if (thisDevice.imei == null) {
				// Written back into the device, so later readers see "No IMEI" rather than null.
				thisDevice.imei = "No IMEI";
			}

			RelativeLayout section1 = (RelativeLayout) thisIcon.findViewById(R.id.rlSelectMemberIcon);
			section1.setTag(thisDevice.location);

			final LinearLayout ll2 = (LinearLayout) thisIcon.findViewById(R.id.llSelectMemberIcon);
			ll2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!blockSelect) {
						app.logEvent(s1, "pressed llSelectMemberIcon", AppLogger.CATEGORY_UI, R.id.llSelectMemberIcon);
						// The device is read from the tag when the click happens, not when the
						// listener is created. The tag is set further down, so a tag set on ll2
						// later also changes what a click opens. The cast needs ll2's tag to be a
						// LocatedDevice, so it must not be confused with section1's tag, which
						// holds the MemberRecord.
						Lev_ThisApplication.LocatedDevice taggedDevice = (Lev_ThisApplication.LocatedDevice) ll2.getTag();
						if ((taggedDevice.inviteCode != null) && (taggedDevice.groupId != null) && taggedDevice.isMe) {
							// reload group info first to catch newly joined member 'me'
							sectionAdapter.syncAndRedrawThisGroupPage(true, true, false);
						}
						new MemberDetailDialog(sectionAdapter, taggedDevice).showDialog(false);
					}
				}
			});

			// Long press only while the group time window is still open
			long windowEnd = sectionAdapter.groupInfo.timeWindow.createdAt.getTime();
			long now = clock.currentTimestamp().getTime();
			// The long-press route is only attached while the group's time window ends after now,
			// and only for devices that allow it or have a draft.
			if (windowEnd > now) {
				if (thisDevice.canLongPress || thisDevice.location.deviceDraft != null) {
					ll2.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							app.logEvent(s1, "long pressed llSelectMemberIcon", AppLogger.CATEGORY_UI, R.id.llSelectMemberIcon);
							sectionAdapter.mapMemberRoute(thisDevice);
							return true;
						}
					});
				}
			}

			// Save current member in ll
			ll2.setTag(thisDevice);

			RelativeLayout rlIcoNonDevice = (RelativeLayout) thisIcon.findViewById(R.id.rlIcoNonDevice);
			rlIcoNonDevice.setVisibility(View.GONE);

			RelativeLayout rlIcoNormal = (RelativeLayout) thisIcon.findViewById(R.id.rlIcoNormal);

			LinearLayout llIcoNormal2 = (LinearLayout) thisIcon.findViewById(R.id.llIcoNormal2);
			LinearLayout llHeartbeat = (LinearLayout) thisIcon.findViewById(R.id.llHeartbeat);

			RelativeLayout llGPS = (RelativeLayout) thisIcon.findViewById(R.id.llGPS);
			LinearLayout llLOC = (LinearLayout) thisIcon.findViewById(R.id.llLOC);
			LinearLayout llPlaceInOut = (LinearLayout) thisIcon.findViewById(R.id.llPlaceInOut);
			llLOC.setOrientation(LinearLayout.VERTICAL);
			llPlaceInOut.setOrientation(LinearLayout.HORIZONTAL);

			TextView txtIcoLastComms = (TextView) thisIcon.findViewById(R.id.txtIcoLastComms);
			TextView txtIcoHeartbeat = (TextView) thisIcon.findViewById(R.id.txtIcoHeartbeat);
			TextView txtIcoBatInfo = (TextView) thisIcon.findViewById(R.id.txtIcoBatInfo);
			TextView txtIcoNetInfo = (TextView) thisIcon.findViewById(R.id.txtIcoNetInfo);
			TextView txtIcoWifiInfo = (TextView) thisIcon.findViewById(R.id.txtIcoWifiInfo);
			TextView txtIcoMotionInfo = (TextView) thisIcon.findViewById(R.id.txtIcoMotionInfo);

			TextView txtIcoBatInfo2 = (TextView) thisIcon.findViewById(R.id.txtIcoBatInfo2);

			TextView txtIcoScreenOn = (TextView) thisIcon.findViewById(R.id.txtIcoScreenOn);
			TextView txtIcoScreenOff = (TextView) thisIcon.findViewById(R.id.txtIcoScreenOff);
			txtIcoScreenOn.setVisibility(View.GONE);
			txtIcoScreenOff.setVisibility(View.GONE);

			TextView txtIcoNetInfo2 = (TextView) thisIcon.findViewById(R.id.txtIcoNetInfo2);
			TextView txtIcoWifiInfo2 = (TextView) thisIcon.findViewById(R.id.txtIcoWifiInfo2);
			TextView txtIcoMotionInfo2 = (TextView) thisIcon.findViewById(R.id.txtIcoMotionInfo2);

			TextView txtIcoMotionInfoUnknown = (TextView) thisIcon.findViewById(R.id.txtIcoMotionInfoUnknown);
			TextView txtIcoMotionInfoStill = (TextView) thisIcon.findViewById(R.id.txtIcoMotionInfoStill);
			TextView txtIcoMotionInfoMoving = (TextView) thisIcon.findViewById(R.id.txtIcoMotionInfoMoving);

			// This branch picks one of four row states. A groupId with no invite code is a joined
			// member. A groupId with an invite code is waiting for acceptance. An invite code with
			// no groupId is a pending invite. Neither is a non-device contact.
			if (thisDevice.groupId != null) {

				if (thisDevice.inviteCode == null) {
					// Joined member
					txtDevicePrivate.setVisibility(View.GONE);

					if (thisDevice.lastCommsTime != null) {
						// Set background by age
						app.setBackgroundDrawable(section1, getPhoneIcon(thisDevice.lastCommsTime));

						if (showRelativeTimes) {
							// The long age format is used only when the adapter is not active and
							// the row is not showing member data. Otherwise the short format is
							// used.
							txtIcoLastComms.setText((!sectionAdapter.active && !useMemberData) ? String.format("%s", clock.formatAge(thisDevice.lastCommsTime)) : String.format("%s", clock.formatAgeShort(thisDevice.lastCommsTime)));
						} else {
							txtIcoLastComms.setText(String.format("%s", clock.formatTime(thisDevice.lastCommsTime, "?????")));
						}
					}

					if (thisDevice.lastSeenTime != null) {

						// Colour by age of last heartbeat
						int colourKey = app.getStatusForDuration(thisDevice.lastSeenTime);

						String heartbeat;
						if (showRelativeTimes) {
							heartbeat = (!sectionAdapter.active2 && !useMemberData) ? String.format("%s", clock.formatAge(thisDevice.lastSeenTime)) : String.format("%s", clock.formatAgeShort(thisDevice.lastSeenTime));
						} else {
							heartbeat = String.format("%s", clock.formatTimeOrDate(thisDevice.lastSeenTime, "??:??", "HH:mm", "MMM dd"));
						}
						txtIcoHeartbeat.setText(heartbeat);

						if (sectionAdapter.showPlaces && !useMemberData) {
							txtIcoBatInfo.setText("");
						} else {
							txtIcoBatInfo.setText(formatDeviceStatus(thisDevice.eventIcon, (sectionAdapter.active2 || useMemberData)));
						}

						// eventIcon.drawableIndex is used directly as an array index, so it must
						// be within the bounds of batteryDrawables. The same applies to
						// activityIndex at the activity drawable lookup.
						Drawable commsDrawable = app.colorHelper.batteryDrawables22[thisDevice.eventIcon.drawableIndex];
						txtIcoBatInfo.setCompoundDrawablesWithIntrinsicBounds(commsDrawable, null, null, null);
						txtIcoBatInfo2.setCompoundDrawablesWithIntrinsicBounds(commsDrawable, null, null, null);

						// In this branch deviceRecord and its rawText must be non-null, because
						// they are dereferenced without a check. Surrounding quotes are then
						// stripped, so "abc" with quotes becomes abc. A lone quote becomes empty.
						String txtData = thisDevice.deviceRecord.rawText.trim();

						// Remove surrounding quotes
						if (txtData.startsWith("\"")) {
							txtData = txtData.replaceFirst("\"", "");
						}
						if (txtData.endsWith("\"")) {
							txtData = txtData.substring(0, (txtData.length() - 1));
						}

						AppLogger.ExampleMemberData.DeviceRecord network = thisDevice.deviceRecord;
						int iconIndex = network.iconIndex;
						if (iconIndex == 1) {
							if (!sectionAdapter.active2 && !useMemberData) {
								txtIcoWifiInfo.setText(String.format("%s %s", txtData, network.iconNames[iconIndex]));
							} else {
								// The compact form shows only the raw text, with any "null" in it
								// replaced by WIFI.
								txtIcoWifiInfo.setText(String.format("%s", txtData.replace("null", "WIFI")));
							}
							txtIcoWifiInfo.setVisibility(View.VISIBLE);
							txtIcoNetInfo.setVisibility(View.GONE);

							txtIcoWifiInfo2.setVisibility(View.VISIBLE);
							txtIcoNetInfo2.setVisibility(View.GONE);
						} else {
							if (!sectionAdapter.active2 && !useMemberData) {
								txtIcoNetInfo.setText(String.format("%s %s", txtData, network.rssiText));
							} else {
								txtIcoNetInfo.setText(String.format("%s", network.rssiText));
							}
							txtIcoNetInfo.setVisibility(View.VISIBLE);
							txtIcoWifiInfo.setVisibility(View.GONE);

							txtIcoNetInfo2.setVisibility(View.VISIBLE);
							txtIcoWifiInfo2.setVisibility(View.GONE);
						}

						// Screen state; 'OFF' is only shown to other members
						String on = ((String) valueOrDefault(thisDevice.location.screenState, "")).trim();
						int screenOffVisibility;
						// This is a suffix match, so any prefix before ON or OFF is accepted. On
						// the user's own row, OFF is shown as ON. A value ending in neither hides
						// both indicators.
						if (on.endsWith("ON")) {
							txtIcoScreenOn.setVisibility(View.VISIBLE);
							screenOffVisibility = View.GONE;
						} else if (on.endsWith("OFF")) {
							if (!thisDevice.isMe) {
								txtIcoScreenOn.setVisibility(View.GONE);
								screenOffVisibility = View.VISIBLE;
							} else {
								txtIcoScreenOn.setVisibility(View.VISIBLE);
								screenOffVisibility = View.GONE;
							}
						} else {
							txtIcoScreenOn.setVisibility(View.GONE);
							screenOffVisibility = View.GONE;
						}
						txtIcoScreenOff.setVisibility(screenOffVisibility);

						if (thisDevice.motion.isUnknown) {
							if (sectionAdapter.showPlaces && !useMemberData) {
								txtIcoMotionInfoUnknown.setText("");
							} else {
								txtIcoMotionInfoUnknown.setText((!sectionAdapter.active2 && !useMemberData) ? thisDevice.motion.unknownText : thisDevice.motion.unknownText.replace(" motion\n", " "));
							}
							txtIcoMotionInfoUnknown.setTextColor(colourKey);

							txtIcoMotionInfoUnknown.setVisibility(View.VISIBLE);
							txtIcoMotionInfoMoving.setVisibility(View.GONE);
							txtIcoMotionInfoStill.setVisibility(View.GONE);
							txtIcoMotionInfo.setVisibility(View.GONE);
						} else if (thisDevice.motion.isStill) {
							StringBuilder sb = new StringBuilder();
							if (!sectionAdapter.showPlaces || useMemberData) {
								if (!sectionAdapter.active2 && !useMemberData) {
									sb.append(thisDevice.motion.motionPrefix);
									sb.append(" ");
								}

								if (showRelativeTimes) {
									sb.append((!sectionAdapter.active2 && !useMemberData) ? clock.formatDuration(thisDevice.motion.motionTime, thisDevice.lastSeenTime) : clock.formatDurationShort(thisDevice.motion.motionTime, thisDevice.lastSeenTime));
								} else {
									if (thisDevice.motion.motionTime != null) {
										sb.append(clock.formatTimeOrDate(thisDevice.motion.motionTime, "??:??", "HH:mm", "MMM dd"));
									}
								}

								if (!sectionAdapter.active2 && !useMemberData) {
									sb.append("\n");
									sb.append(thisDevice.motion.motionSuffix);
								}
							}

							txtIcoMotionInfoStill.setText(sb.toString());
							txtIcoMotionInfoStill.setTextColor(colourKey);

							txtIcoMotionInfoStill.setVisibility(View.VISIBLE);
							txtIcoMotionInfoMoving.setVisibility(View.GONE);
							txtIcoMotionInfoUnknown.setVisibility(View.GONE);
						} else {
							StringBuilder sb = new StringBuilder();
							if (!sectionAdapter.showPlaces || useMemberData) {
								if (!sectionAdapter.active2 && !useMemberData) {
									sb.append(thisDevice.motion.motionPrefix);
									sb.append(" ");
								}

								sb.append(showRelativeTimes
										? ((!sectionAdapter.active2 && !useMemberData) ? clock.formatDuration(thisDevice.motion.motionTime, thisDevice.lastSeenTime) : clock.formatDurationShort(thisDevice.motion.motionTime, thisDevice.lastSeenTime))
										: clock.formatTimeOrDate(thisDevice.motion.motionTime, "??:??", "HH:mm", "MMM dd"));

								if (!sectionAdapter.active2 && !useMemberData) {
									sb.append("\n");
									sb.append(thisDevice.motion.motionSuffix);
								}
							}

							txtIcoMotionInfoMoving.setText(sb.toString());
							txtIcoMotionInfoMoving.setTextColor(colourKey);

							txtIcoMotionInfoMoving.setVisibility(View.VISIBLE);
							txtIcoMotionInfoStill.setVisibility(View.GONE);
							txtIcoMotionInfoUnknown.setVisibility(View.GONE);
						}
						// This block runs after the per-state motion views are filled, so its GONE
						// settings win. Only txtIcoMotionInfo and txtIcoMotionInfo2 stay visible,
						// and only when hasMotion is true. The still, moving and unknown texts set
						// above end up hidden.
						txtIcoMotionInfo.setVisibility(thisDevice.motion.hasMotion ? View.VISIBLE : View.GONE);
						txtIcoMotionInfo2.setVisibility(thisDevice.motion.hasMotion ? View.VISIBLE : View.GONE);
						txtIcoMotionInfoStill.setVisibility(View.GONE);
						txtIcoMotionInfoMoving.setVisibility(View.GONE);
						txtIcoMotionInfoUnknown.setVisibility(View.GONE);
						txtIcoMotionInfo.setTextColor(colourKey);
						String stillTime = showRelativeTimes ? clock.formatAgeShort(thisDevice.motion.stillTime) : clock.formatTime(thisDevice.motion.stillTime, "");
						txtIcoMotionInfo.setText(thisDevice.activityNames.format(thisDevice.motion.activityIndex) + "\n" + stillTime);
						Drawable d = app.colorHelper.smartphoneDrawables[thisDevice.motion.activityIndex];
						txtIcoMotionInfo.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
						txtIcoMotionInfo2.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);

						// Colour all concurrently with age update
						txtIcoHeartbeat.setTextColor(colourKey);
						txtIcoBatInfo.setTextColor(colourKey);
						txtIcoNetInfo.setTextColor(colourKey);
						txtIcoWifiInfo.setTextColor(colourKey);

						if (sectionAdapter.showPlaces && !useMemberData) {
							txtIcoBatInfo2.setText("");
							txtIcoMotionInfo2.setText("");
							txtIcoNetInfo2.setText("");
							txtIcoWifiInfo2.setText("");

							llIcoNormal2.setVisibility(View.VISIBLE);

							// In places mode, a refresh shows only the first detail line.
							// Otherwise the place in/out row is shown in place of the heartbeat
							// row.
							if (app.isRefreshing) {
								llPlaceInOut.setVisibility(View.GONE);
								txtDeviceDistanceFromMe.setVisibility(View.GONE);

								// Show first line of detail only
								llHeartbeat.setVisibility(View.VISIBLE);
								llLOC.setVisibility(View.VISIBLE);

								txtIcoBatInfo.setVisibility(View.GONE);
								txtIcoMotionInfo.setVisibility(thisDevice.motion.hasMotion ? View.VISIBLE : View.GONE);
								txtIcoNetInfo.setVisibility(View.GONE);
								txtIcoWifiInfo.setVisibility(View.GONE);
							} else {
								llPlaceInOut.setVisibility(View.VISIBLE);
								llHeartbeat.setVisibility(View.GONE);
								llLOC.setVisibility(View.VISIBLE);
							}
						} else {
							llIcoNormal2.setVisibility(View.GONE);

							// Show both rows
							llPlaceInOut.setVisibility(View.VISIBLE);
							llHeartbeat.setVisibility(View.VISIBLE);
							llLOC.setVisibility(View.VISIBLE);

							txtIcoBatInfo.setVisibility(thisDevice.eventIcon.isKnown ? View.VISIBLE : View.GONE);
							txtIcoMotionInfo.setVisibility(thisDevice.motion.hasMotion ? View.VISIBLE : View.GONE);
						}
						emojiVisibility = View.GONE;
					} else {
						emojiVisibility = View.GONE;
						txtIcoHeartbeat.setVisibility(View.GONE);
						txtIcoBatInfo.setVisibility(View.GONE);
						txtIcoMotionInfo.setVisibility(View.GONE);
						txtIcoNetInfo.setVisibility(View.GONE);
						txtIcoWifiInfo.setVisibility(View.GONE);

						llIcoNormal2.setVisibility(View.GONE);
					}
					rlIcoNormal.setVisibility(View.VISIBLE);
					llIcoPrivate.setVisibility(View.GONE);

					if (isSmallScreen) {
						imgEmojiTile.setVisibility(View.GONE);
					} else {
						// On larger screens the emoji shows unless SOS is visible. This recomputes
						// the visibility set earlier in this branch.
						emojiVisibility = (txtSOS.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE;
						imgEmojiTile.setVisibility(emojiVisibility);
					}
					imgEmoji.setVisibility(emojiVisibility);

					txtIcoMemberName.setVisibility(View.VISIBLE);
				} else {
					// Invite entered, waiting for acceptance
					app.setBackgroundDrawable(section1, ResourcesCompat.getDrawable(resources, R.drawable.phonepink, null));

					iconScreenText.setVisibility((!isSmallScreen && (!sectionAdapter.showPlaces || useMemberData)) ? View.VISIBLE : View.GONE);
					txtIcoMemberName.setVisibility(View.GONE);
					imgEmojiTile.setVisibility(View.GONE);
					imgEmoji.setVisibility(View.GONE);
					llIcoPrivate.setVisibility(View.GONE);
					rlIcoNormal.setVisibility(View.GONE);
					llIcoInvite.setVisibility(View.VISIBLE);
					llIcoJoinWait.setVisibility(View.VISIBLE);
					txtIcoKeyExpires.setVisibility(View.GONE);
					txtIcoKeyInstructions.setVisibility(View.GONE);
					if (txtIcoKeyByEmail != null) {
						txtIcoKeyByEmail.setVisibility(View.GONE);
					}
					if (txtIcoKeyBySMS != null) {
						txtIcoKeyBySMS.setVisibility(View.GONE);
					}
					txtInviteKey.setVisibility(View.GONE);
					txtIcoKeyNotEntered.setVisibility(View.GONE);

					// Any invite row, whether waiting or pending, sets endIndex on the adapter to
					// 10.
					sectionAdapter.endIndex = 10;

					if (sectionAdapter.groupInfo.isOwner) {
						String szOwnerConfirm = resources.getString(R.string.member_waiting_on_you_to_accept);
						txtIcoKeyLabel.setVisibility(View.GONE);
						txtIcoKey.setVisibility(View.GONE);
						txtIcoKeyEntered.setVisibility(View.GONE);
						txtIcoKeyJoinConfirm.setText(szOwnerConfirm);
						txtIcoKeyJoinConfirm.setVisibility(View.VISIBLE);
					} else {
						String szMemberConfirm = resources.getString(R.string.member_waiting_on_group_to_accept);
						txtIcoKeyLabel.setVisibility(View.GONE);
						txtIcoKey.setVisibility(View.GONE);
						txtIcoKeyEntered.setText(szMemberConfirm);
						txtIcoKeyEntered.setVisibility(View.VISIBLE);
						txtIcoKeyJoinConfirm.setVisibility(View.GONE);
					}
					// Zero-padded to six digits, so 4321 is shown as 004321.
					txtIcoKey.setText(String.format(app.formatLocale, "%06d", thisDevice.inviteCode));
				}
			} else if (thisDevice.inviteCode != null) {
				// Pending invite
				app.setBackgroundDrawable(section1, ResourcesCompat.getDrawable(resources, R.drawable.panelalphamidr14, null));

				iconScreenText.setVisibility((!isSmallScreen && (!sectionAdapter.showPlaces || useMemberData)) ? View.VISIBLE : View.GONE);
				iconScreenText.setVisibility(View.GONE);
				txtIcoMemberName.setVisibility(View.GONE);
				imgEmojiTile.setVisibility(View.GONE);
				imgEmoji.setVisibility(View.GONE);
				llIcoPrivate.setVisibility(View.GONE);
				rlIcoNormal.setVisibility(View.GONE);
				llIcoInvite.setVisibility(View.VISIBLE);
				llIcoObject.setVisibility(View.GONE);
				rlIcoNonDevice.setVisibility(View.VISIBLE);
				llIcoJoinWait.setVisibility(View.GONE);

				String exp;
				// An invite is treated as expired once its expiry time is before now. In that case
				// the sharing options are hidden and only the code and the expired text are shown.
				if (thisDevice.inviteExpiry < clock.nowMillis()) {
					txtIcoKeyInstructions.setVisibility(View.GONE);
					if (txtIcoKeyByEmail != null) {
						txtIcoKeyByEmail.setVisibility(View.GONE);
					}
					if (txtIcoKeyBySMS != null) {
						txtIcoKeyBySMS.setVisibility(View.GONE);
					}
					txtInviteKey.setVisibility(View.GONE);
					txtIcoKeyNotEntered.setVisibility(View.GONE);
					exp = String.format(app.formatLocale, "%06d\n%s", thisDevice.inviteCode, resources.getString(R.string.member_invite_expired));
				} else {
					// The row label is used as the invitee name unless it is empty or exactly
					// "Invite". In that case a generic name is chosen by isWaiting.
					String szNewInviteName = resources.getString((app.isWaiting) ? R.string.member_new_user : R.string.member_new_member);
					if (thisDevice.label.length() > 0 && !thisDevice.label.equals("Invite")) {
						szNewInviteName = thisDevice.label;
					}

					// The " %06d" placeholder and its leading space are removed from the template,
					// so only the invitee name is substituted. The code itself is shown separately
					// in txtInviteKey.
					txtIcoKeyInstructions.setText(String.format(app.formatLocale, resources.getString(R.string.member_waiting_invite_new_member_instructions_code).replace(" %06d", ""), szNewInviteName));
					txtInviteKey.setText(String.format(app.formatLocale, "%06d", thisDevice.inviteCode));

					txtIcoKeyInstructions.setVisibility(View.VISIBLE);
					if (txtIcoKeyByEmail != null) {
						txtIcoKeyByEmail.setVisibility(View.VISIBLE);
					}
					if (txtIcoKeyBySMS != null) {
						txtIcoKeyBySMS.setVisibility(View.VISIBLE);
					}
					txtInviteKey.setVisibility(View.VISIBLE);
					txtIcoKeyNotEntered.setVisibility(View.GONE);

					exp = (showRelativeTimes)
							? String.format("%s %s", resources.getString(R.string.yesno_expires), clock.formatAgeShort(thisDevice.inviteExpiry))
							: String.format("%s %s", resources.getString(R.string.yesno_expires), clock.formatDate(thisDevice.inviteExpiry, ""));
				}
				txtIcoKeyExpires.setText(exp);
				txtIcoKeyExpires.setVisibility(View.VISIBLE);

				sectionAdapter.endIndex = 10;

				txtIcoKeyEntered.setVisibility(View.GONE);
				txtIcoKeyJoinConfirm.setVisibility(View.GONE);

				txtIcoKeyLabel.setVisibility(View.GONE);
				txtIcoKey.setVisibility(View.GONE);
				txtIcoKey.setText(String.format(app.formatLocale, "%06d", thisDevice.inviteCode));
			} else {
				// Non-device member with contact details
				TextView txtIcoPhone = (TextView) thisIcon.findViewById(R.id.txtIcoTel);
				TextView txtIcoPhoneSms = (TextView) thisIcon.findViewById(R.id.txtIcoTelSms);
				TextView txtIcoPhoneAndroid = (TextView) thisIcon.findViewById(R.id.txtIcoTelAndroid);
				TextView txtIcoEmail = (TextView) thisIcon.findViewById(R.id.txtIcoEmail);
				TextView txtIcoWeb = (TextView) thisIcon.findViewById(R.id.txtIcoWeb);

				// Channel precedence is Android, then SMS, then phone. If both the Android and SMS
				// flags are set, only the Android icon shows. If neither is set, the plain phone
				// icon is used. No phone icon shows unless a non-empty phone is stored.
				boolean viaAndroid = thisDevice.location.androidFlag.intValue() != 0;
				boolean viaSms = thisDevice.location.smsFlag.intValue() != 0 && !viaAndroid;
				boolean viaPhone = !viaSms && !viaAndroid;
				boolean hasPhone = ((String) valueOrDefault(thisDevice.location.phone, "")).length() > 0;
				boolean hasEmail = ((String) valueOrDefault(thisDevice.location.email, "")).length() > 0;
				boolean hasWeb = ((String) valueOrDefault(thisDevice.location.website, "")).length() > 0;

				txtIcoPhone.setVisibility((hasPhone && viaPhone) ? View.VISIBLE : View.GONE);
				txtIcoPhoneSms.setVisibility((hasPhone && viaSms) ? View.VISIBLE : View.GONE);
				txtIcoPhoneAndroid.setVisibility((hasPhone && viaAndroid) ? View.VISIBLE : View.GONE);
				txtIcoEmail.setVisibility(hasEmail ? View.VISIBLE : View.GONE);
				txtIcoWeb.setVisibility(hasWeb ? View.VISIBLE : View.GONE);

				app.setBackgroundDrawable(section1, ResourcesCompat.getDrawable(resources, R.drawable.panelalphamidr14, null));

				iconScreenText.setVisibility((!isSmallScreen && (!sectionAdapter.showPlaces || useMemberData)) ? View.VISIBLE : View.GONE);

				if (isSmallScreen) {
					llIcoObject.setVisibility(View.GONE);
					txtIcoMemberName.setVisibility(View.GONE);
					imgEmojiTile.setVisibility(View.GONE);
					emojiVisibility = View.GONE;
				} else {
					llIcoObject.setVisibility(View.VISIBLE);
					txtIcoMemberName.setVisibility(View.VISIBLE);
					// Show emoji unless SOS is shown
					emojiVisibility = (txtSOS.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE;
					imgEmojiTile.setVisibility(emojiVisibility);
				}
				imgEmoji.setVisibility(emojiVisibility);

				llIcoPrivate.setVisibility(View.GONE);
				rlIcoNormal.setVisibility(View.GONE);
				llIcoInvite.setVisibility(View.GONE);
				rlIcoNonDevice.setVisibility(View.VISIBLE);
				llIcoJoinWait.setVisibility(View.GONE);

				txtIcoKeyInstructions.setVisibility(View.GONE);
				if (txtIcoKeyByEmail != null) {
					txtIcoKeyByEmail.setVisibility(View.GONE);
				}
				if (txtIcoKeyBySMS != null) {
					txtIcoKeyBySMS.setVisibility(View.GONE);
				}
				txtInviteKey.setVisibility(View.GONE);
				txtIcoKeyNotEntered.setVisibility(View.GONE);
				txtIcoKeyExpires.setVisibility(View.GONE);
				txtIcoKeyEntered.setVisibility(View.GONE);
				txtIcoKeyJoinConfirm.setVisibility(View.GONE);
				txtIcoKeyLabel.setVisibility(View.GONE);
				txtIcoKey.setVisibility(View.GONE);
			}

			TextView txtLocInfoAge = (TextView) thisIcon.findViewById(R.id.txtLocInfoAge);

			// Blank out the details the member keeps private
			String accuracyText = "";
			// These privacy overrides run after every state branch, so they blank text that was
			// set earlier. Bit 64 of flags hides battery, 128 hides motion, 16 hides network and
			// Wi-Fi, and 256 hides screen state. Moving this block above the branches would let
			// the branches write the hidden values back.
			if (Lev_ThisApplication.hasAnyFlag(thisDevice.location.flags.intValue(), 64)) {
				app.setBackground(txtIcoBatInfo, app.colorHelper.strikeoutBatteryDrawable16);
				txtIcoBatInfo.setText("");
				app.setBackground(txtIcoBatInfo2, app.colorHelper.strikeoutBatteryDrawable16);
				txtIcoBatInfo2.setText("");
			}

			if (Lev_ThisApplication.hasAnyFlag(thisDevice.location.flags.intValue(), 128)) {
				app.setBackground(txtIcoMotionInfo, app.colorHelper.strikeoutSmartphoneDrawable16);
				txtIcoMotionInfo.setText("");
				app.setBackground(txtIcoMotionInfo2, app.colorHelper.strikeoutSmartphoneDrawable16);
				txtIcoMotionInfo2.setText("");
			}

			if (Lev_ThisApplication.hasAnyFlag(thisDevice.location.flags.intValue(), 16)) {
				app.setBackground(txtIcoNetInfo, app.colorHelper.strikeoutNetworkDrawable16);
				txtIcoNetInfo.setText("");
				app.setBackground(txtIcoWifiInfo, app.colorHelper.strikeoutNetworkDrawable16);
				txtIcoWifiInfo.setText("");
				app.setBackground(txtIcoNetInfo2, app.colorHelper.strikeoutNetworkDrawable16);
				txtIcoNetInfo2.setText("");
				app.setBackground(txtIcoWifiInfo2, app.colorHelper.strikeoutNetworkDrawable16);
				txtIcoWifiInfo2.setText("");
			}

			if (Lev_ThisApplication.hasAnyFlag(thisDevice.location.flags.intValue(), 256)) {
				app.setBackground(txtIcoScreenOn, app.colorHelper.strikeoutScreenOnDrawable16);
				txtIcoScreenOn.setText("");
				app.setBackground(txtIcoScreenOff, app.colorHelper.strikeoutScreenOnDrawable16);
				txtIcoScreenOff.setText("");
			}

			// Network text starting with "*****" means location consent was denied
			boolean needToLookupEmail;
			AppLogger.ExampleMemberData.DeviceRecord record = thisDevice.deviceRecord;
			if (record != null && record.rawText != null) {
				// Raw network text starting with "*****" switches the row to the
				// location-consent-denied message, even if the location privacy bit is clear. A
				// null record or null text is treated as not denied.
				needToLookupEmail = record.rawText.trim().startsWith("*****");
			} else {
				needToLookupEmail = false;
			}

			// Location details show only when bit 4 of flags is clear and consent was not denied.
			// Otherwise the private branch hides them and shows a message.
			if (!Lev_ThisApplication.hasAnyFlag(thisDevice.location.flags.intValue(), 4) && !needToLookupEmail) {
				txtLocationPrivate.setVisibility(View.GONE);

				TextView txtLocInfoNet = (TextView) thisIcon.findViewById(R.id.txtLocInfoNet);
				TextView txtLocInfoGps = (TextView) thisIcon.findViewById(R.id.txtLocInfoGps);
				String szMsg = thisDevice.helper.formatShort(showRelativeTimes, (sectionAdapter.active2 || useMemberData));
				// Helper text starting with "Invalid" is replaced with the no-track-data message.
				if (szMsg.startsWith("Invalid")) {
					szMsg = resources.getString(R.string.map_no_track_data);
				}

				txtLocInfoNet.setVisibility(View.GONE);
				txtLocInfoGps.setVisibility(View.GONE);

				txtLocInfoAge.setText(szMsg);
				txtLocInfoAge.setTextColor(app.getStatusForDuration(thisDevice.helper.timeMs));

				TextView txtLocAccuracyBest = (TextView) thisIcon.findViewById(R.id.txtLocAccuracyBest);
				TextView txtLocAccuracyOk = (TextView) thisIcon.findViewById(R.id.txtLocAccuracyOk);
				TextView txtLocAccuracyPoor = (TextView) thisIcon.findViewById(R.id.txtLocAccuracyPoor);
				TextView txtLocAccuracyNone = (TextView) thisIcon.findViewById(R.id.txtLocAccuracyNone);

				int m = 999999; // no accuracy: worst category
				Double tempM = thisDevice.helper.accuracy;
				if (tempM != null) {
					m = tempM.intValue();
					if (!sectionAdapter.active2 && !useMemberData) {
						accuracyText = app.getDistanceByUnits(resources, "+/-\n%d%s", m);
					} else {
						accuracyText = app.getDistanceByUnits(resources, "%d%s", m);
					}
				}

				// Accuracy bands, using the value truncated to whole units. 17.9 becomes 17 and
				// goes to best; 18 to 42 is ok; 43 to 82 is poor; 83 and above is none. A null
				// accuracy leaves m at 999999, so it lands in none with empty text.
				if (m < 18) {
					txtLocAccuracyBest.setText(accuracyText);
					txtLocAccuracyBest.setTextColor(app.getStatusForDuration(thisDevice.helper.timeMs));

					txtLocAccuracyBest.setVisibility(View.VISIBLE);
					txtLocAccuracyOk.setVisibility(View.GONE);
					txtLocAccuracyPoor.setVisibility(View.GONE);
					txtLocAccuracyNone.setVisibility(View.GONE);
				} else if (m < 43) {
					txtLocAccuracyOk.setText(accuracyText);
					txtLocAccuracyOk.setTextColor(app.getStatusForDuration(thisDevice.helper.timeMs));

					txtLocAccuracyBest.setVisibility(View.GONE);
					txtLocAccuracyOk.setVisibility(View.VISIBLE);
					txtLocAccuracyPoor.setVisibility(View.GONE);
					txtLocAccuracyNone.setVisibility(View.GONE);
				} else if (m < 83) {
					txtLocAccuracyPoor.setText(accuracyText);
					txtLocAccuracyPoor.setTextColor(app.getStatusForDuration(thisDevice.helper.timeMs));

					txtLocAccuracyBest.setVisibility(View.GONE);
					txtLocAccuracyOk.setVisibility(View.GONE);
					txtLocAccuracyPoor.setVisibility(View.VISIBLE);
					txtLocAccuracyNone.setVisibility(View.GONE);
				} else {
					txtLocAccuracyNone.setText(accuracyText);
					txtLocAccuracyNone.setTextColor(app.getStatusForDuration(thisDevice.helper.timeMs));

					txtLocAccuracyBest.setVisibility(View.GONE);
					txtLocAccuracyOk.setVisibility(View.GONE);
					txtLocAccuracyPoor.setVisibility(View.GONE);
					txtLocAccuracyNone.setVisibility(View.VISIBLE);
				}

				// Use speed or stop duration
				TextView txtSpeedInfo = (TextView) thisIcon.findViewById(R.id.txtSpeedInfo);
				TextView txtParkedInfo = (TextView) thisIcon.findViewById(R.id.txtParkedInfo);
				// A null isPrimary hides both views. False shows speed, but only if speed is
				// known. True shows how long the device has been parked, measured from prevTimeMs
				// to timeMs.
				if (thisDevice.helper.isPrimary == null) {
					txtSpeedInfo.setVisibility(View.GONE);
					txtParkedInfo.setVisibility(View.GONE);
				} else if (!thisDevice.helper.isPrimary) {
					if (thisDevice.helper.speed == null) {
						txtSpeedInfo.setVisibility(View.GONE);
						txtParkedInfo.setVisibility(View.GONE);
					} else {
						txtSpeedInfo.setVisibility(View.VISIBLE);
						txtParkedInfo.setVisibility(View.GONE);
						// Speed is in m/s
						txtSpeedInfo.setText((app.isExpired)
								? ((!sectionAdapter.active2 && !useMemberData)
										? String.format(app.formatLocale, "%d\n%s", (int) (thisDevice.helper.speed.doubleValue() * 3.6), resources.getString(R.string.units_speed_kmph))
										: String.format(app.formatLocale, "%d%s", (int) (thisDevice.helper.speed.doubleValue() * 3.6), resources.getString(R.string.units_speed_kmph)))
								: ((!sectionAdapter.active2 && !useMemberData)
										? String.format(app.formatLocale, "%d\n%s", (int) (thisDevice.helper.speed.doubleValue() * 2.23694), resources.getString(R.string.units_speed_mph))
										: String.format(app.formatLocale, "%d%s", (int) (thisDevice.helper.speed.doubleValue() * 2.23694), resources.getString(R.string.units_speed_mph))));
						txtSpeedInfo.setTextColor(app.getStatusForDuration(thisDevice.helper.timeMs));
					}
				} else {
					txtSpeedInfo.setVisibility(View.GONE);
					txtParkedInfo.setVisibility(View.VISIBLE);
					txtParkedInfo.setTextColor(app.getStatusForDuration(thisDevice.helper.timeMs));
					if (showRelativeTimes) {
						if (!sectionAdapter.active2 && !useMemberData) {
							txtParkedInfo.setText(String.format("%s", clock.formatDuration(thisDevice.helper.prevTimeMs, thisDevice.helper.timeMs)));
						} else {
							txtParkedInfo.setText(String.format("%s", clock.formatDurationShort(thisDevice.helper.prevTimeMs, thisDevice.helper.timeMs)));
						}
					} else if (sectionAdapter.active2 || useMemberData) {
						txtParkedInfo.setText(String.format("%s", clock.formatTimeOrDate(thisDevice.helper.prevTimeMs, "??:??", "HH:mm", "MMM dd")));
					} else {
						// The long form splits the date over two lines.
						txtParkedInfo.setText(String.format("%s", clock.formatTimeOrDate(thisDevice.helper.prevTimeMs, "??:??", "HH:mm", "MMM\ndd")));
					}
				}

				TextView txtPlacePrivate = (TextView) thisIcon.findViewById(R.id.txtPlacePrivate);
				TextView txtEntryIcon = (TextView) thisIcon.findViewById(R.id.txtEntryIcon);
				TextView txtExitIcon = (TextView) thisIcon.findViewById(R.id.txtExitIcon);
				TextView txtGotoIcon = (TextView) thisIcon.findViewById(R.id.txtGotoIcon);
				TextView txtEntryInfo = (TextView) thisIcon.findViewById(R.id.txtEntryInfo);
				txtEntryInfo.setText(thisDevice.lastPlaceEntry.formatShort(showRelativeTimes, (sectionAdapter.active2 || useMemberData)));
				txtEntryInfo.setTextColor(app.getStatusForDuration(thisDevice.helper.timeMs));
				TextView txtExitInfo = (TextView) thisIcon.findViewById(R.id.txtExitInfo);
				txtExitInfo.setText(thisDevice.lastPlaceExit.formatShort(showRelativeTimes, (sectionAdapter.active2 || useMemberData)));
				txtExitInfo.setTextColor(app.getStatusForDuration(thisDevice.helper.timeMs));
				TextView txtGotoInfo = (TextView) thisIcon.findViewById(R.id.txtGotoInfo);
				txtGotoInfo.setText(thisDevice.gotoPlace.formatShort(showRelativeTimes, (sectionAdapter.active2 || useMemberData), resources));
				txtGotoInfo.setTextColor(app.getStatusForDuration(thisDevice.helper.timeMs));

				// Bit 8 of flags hides all place info. Otherwise placeType 2 shows goto, 1 shows
				// entry and 0 shows exit. Any other value leaves the exit icon INVISIBLE so it
				// still takes up its space.
				if (Lev_ThisApplication.hasAnyFlag(thisDevice.location.flags.intValue(), 8)) {
					txtPlacePrivate.setVisibility(View.VISIBLE);
					txtEntryIcon.setVisibility(View.GONE);
					txtExitIcon.setVisibility(View.GONE);
					txtGotoIcon.setVisibility(View.GONE);
					txtEntryInfo.setVisibility(View.GONE);
					txtExitInfo.setVisibility(View.GONE);
					txtGotoInfo.setVisibility(View.GONE);
				} else if (thisDevice.location.placeType.longValue() == 2L) {
					txtPlacePrivate.setVisibility(View.GONE);
					txtEntryIcon.setVisibility(View.GONE);
					txtExitIcon.setVisibility(View.GONE);
					txtGotoIcon.setVisibility(View.VISIBLE);
					txtEntryInfo.setVisibility(View.GONE);
					txtExitInfo.setVisibility(View.GONE);
					txtGotoInfo.setVisibility(View.VISIBLE);
				} else {
					if (thisDevice.location.placeType.longValue() == 1L) {
						txtPlacePrivate.setVisibility(View.GONE);
						txtEntryIcon.setVisibility(View.VISIBLE);
						txtExitIcon.setVisibility(View.GONE);
						txtGotoIcon.setVisibility(View.GONE);
						txtEntryInfo.setVisibility(View.VISIBLE);
						txtExitInfo.setVisibility(View.GONE);
					} else if (thisDevice.location.placeType.longValue() == 0L) {
						txtPlacePrivate.setVisibility(View.GONE);
						txtEntryIcon.setVisibility(View.GONE);
						txtExitIcon.setVisibility(View.VISIBLE);
						txtGotoIcon.setVisibility(View.GONE);
						txtEntryInfo.setVisibility(View.GONE);
						txtExitInfo.setVisibility(View.VISIBLE);
					} else {
						txtPlacePrivate.setVisibility(View.GONE);
						txtEntryIcon.setVisibility(View.GONE);
						txtExitIcon.setVisibility(View.INVISIBLE);
						txtGotoIcon.setVisibility(View.GONE);
						txtEntryInfo.setVisibility(View.GONE);
						txtExitInfo.setVisibility(View.GONE);
					}

					txtGotoInfo.setVisibility(View.GONE);
				}
			} else {
				// Private mode, hide details and show default message
				txtLocationPrivate.setVisibility(View.VISIBLE);
				if (thisDevice.lastSeenTime != null) {
					txtLocationPrivate.setTextColor(app.getStatusForDuration(thisDevice.lastSeenTime));
				}
				txtLocationPrivate.setText((needToLookupEmail) ? resources.getString(R.string.group_menu_location_consent_denied) : resources.getString(R.string.member_location));

				txtDeviceDistanceFromMe.setVisibility(View.GONE);
				txtLocInfoAge.setVisibility(View.GONE);
				// INVISIBLE, not GONE, keeps the space for these layouts so the row height does
				// not change in private mode.
				llGPS.setVisibility(View.INVISIBLE);
				llPlaceInOut.setVisibility(View.INVISIBLE);
			}

			// Copy owner details into the app's own member record
			if (app.exampleMember.deviceId.equals(thisDevice.deviceId)) {
				AppLogger.ExampleMemberData exampleMember = app.exampleMember;
				exampleMember.ownerName = thisDevice.ownerName;
				exampleMember.ownerEmail = thisDevice.ownerEmail;
				exampleMember.ownerPhone = thisDevice.ownerPhone;
				exampleMember.ownerCode = thisDevice.ownerCode;
				exampleMember.ownerLevel = thisDevice.ownerLevel;

				if (ownerMember == null) {
					ownerMember = thisDevice;
					return thisIcon;
				}
			}
			return thisIcon;
		} catch (Exception e) {
			app.logError(s1, e);
		}
		return thisIcon;
	}
    public GroupLinksSection carouselItem;

    /**
     * This method reads the member cursor twice. The first pass settles allMembersConfirmed. The
     * second, posted to the UI thread, rebuilds every section, header count and the credit expiry
     * toggle. Any exception is caught and logged, never thrown.
     */
    public void populateMembers(Cursor cursor) {

        final String LOG_TAG = String.format("%s.PopulateMyMembers_FromLocal: ", "MemberIconsGrid");
        try {
            // Both flags are reset before the null checks, so an early return still leaves them
            // reset.
            this.sectionAdapter.isActiveMember = false;
            boolean wasAllConfirmed = this.sectionAdapter.allMembersConfirmed; this.sectionAdapter.allMembersConfirmed = true;

            if(this.rootView == null) return;
            final DatabaseHelper.MemberTable myLocalHelper = this.app.database.members;
            if(myLocalHelper == null) return;

            // A null cursor throws here, and the outer catch logs it as a warning.
            cursor.moveToFirst();
            cursor.getColumnCount();
            final int recordCount = cursor.getCount();

            // An empty cursor clears every section on the UI thread, then either syncs or asks the
            // user to.
            if(recordCount <= 0) {
                rootView.post(new Runnable() { public void run() {   try {
                    membersSection.memberGrid.removeAllViewsInLayout();
                    membersSection.memberGrid.invalidate();

                    pendingSection.itemsGrid.removeAllViewsInLayout();
                    pendingSection.itemCount = 0;
                    pendingSection.itemsGrid.invalidate();

                    groupSection.itemsGrid.removeAllViewsInLayout();
                    groupSection.itemCount = 0;
                    groupSection.itemsGrid.invalidate();

                    phonesSection.memberGrid.removeAllViewsInLayout();
                    phonesSection.itemCount = 0;
                    phonesSection.memberGrid.invalidate();

                    emailSection.memberGrid.removeAllViewsInLayout();
                    emailSection.itemCount = 0;
                    emailSection.memberGrid.invalidate();

                    guardiansSection.memberGrid.removeAllViewsInLayout();
                    guardiansSection.itemCount = 0;
                    guardiansSection.memberGrid.invalidate();

                    favouritesSection.membersGrid.removeAllViewsInLayout();
                    favouritesSection.itemCount = 0;
                    favouritesSection.membersGrid.invalidate();

                    patientsSection.membersGrid.removeAllViewsInLayout();
                    patientsSection.itemCount = 0;
                    patientsSection.membersGrid.invalidate();

                    contactsSection.membersGrid.removeAllViewsInLayout();
                    contactsSection.itemCount = 0;
                    contactsSection.membersGrid.invalidate();

                    sensorsSection.filterGrid.removeAllViewsInLayout();
                    sensorsSection.personalList.removeAllViewsInLayout();
                    sensorsSection.packageList.removeAllViewsInLayout();
                    sensorsSection.typeGrid.removeAllViewsInLayout();
                    sensorsSection.sensorCount = 0;
                    sensorsSection.categoryOneCount = 0;
                    sensorsSection.categoryTwoCount = 0;
                    sensorsSection.categoryThreeCount = 0;
                    sensorsSection.categoryFourCount = 0;
                    sensorsSection.filterGrid.invalidate();
                    sensorsSection.personalList.invalidate();
                    sensorsSection.packageList.invalidate();
                    sensorsSection.typeGrid.invalidate();

                    membersSection.memberGrid.removeAllViewsInLayout();
                    membersSection.itemCount = 0;
                    membersSection.memberGrid.invalidate();

                    long lastCheck_MSEC = clock.millisSince(sectionAdapter.lastRefreshTime);
                    // After more than 12 hours, which is 12 × 3,600,000 ms = 43,200,000 ms, the
                    // refresh runs without asking. Before that, a dialog offers Sync with the same
                    // refresh action.
                    if (lastCheck_MSEC > 43200000L) { // 12 hours
                        sectionAdapter.pendingRefresh.run();
                    }   else    {
                        String myTitleText = String.format("%s: %s", resources.getString(R.string.group), sectionAdapter.groupInfo.description);
                        String myMessageText = resources.getString(R.string.toast_no_members);
                        new YesNoDialog(myTitleText, null,
                                myMessageText, null,
                                resources.getString(R.string.btn_sync), null, resources.getString(R.string.btn_cancel),
                                sectionAdapter.pendingRefresh, null, null, app.mainActivity, null);
                    }

                }   catch(Exception ex) { app.logWarning(LOG_TAG + "vroot.post.run no rows: ", ex, null); }}});

            }   else if (cursor.moveToFirst()) {

                for(int i = 0; i < recordCount; i++) {
                    DatabaseHelper.MemberTable.MemberRecord memberSet = myLocalHelper.readRow(cursor);
                    // A null record during the first pass returns before anything is posted, so
                    // the page is left as it was.
                    if (memberSet == null) return;
                    // Only grouped rows decide allMembersConfirmed. A null flag counts as "0", so
                    // it clears the flag.
                    if (memberSet.tmmId != null) {
                        String myFlagText = memberSet.activeFlag; if (myFlagText == null) myFlagText = "0";
                        if(!myFlagText.equals("1")) this.sectionAdapter.allMembersConfirmed = false;
                    }
                    if (!cursor.moveToNext()) break;
                }
                // The posted runnable reads this same cursor later on the UI thread. It must stay
                // open and must not be moved by anyone else until that runnable has run. Rewinding
                // here also resets the first pass.
                if(!cursor.moveToFirst()) return;

                // All view work from here on runs on the UI thread through rootView.post. The
                // counts and views below are rebuilt from zero on every call.
                rootView.post(new Runnable() { public void run() {
                    // Without a main activity nothing is redrawn.
                    if(appOf(GroupSectionRenderer.this).mainActivity == null) return;
                    try {
                        boolean isShowAll = sectionAdapter.isDirty;
                        membersSection.showAllToggle.setChecked(isShowAll);
                        // A locked group shows its expiry as a date. An unlocked one shows a
                        // countdown.
                        boolean isExpiringSoon = !sectionAdapter.isCancelled;
                        sectionAdapter.groupInfo.cacheEntry.absTimestampsButton.setChecked(sectionAdapter.isCancelled);
                        filtersSection.absTimestampsButton.setChecked(sectionAdapter.isCancelled);

                        LayoutInflater myInflater = LayoutInflater.from(contextOf(GroupSectionRenderer.this));

                        // Counts are zeroed together with their grids because the loop below only
                        // increments them.
                        membersSection.memberGrid.removeAllViewsInLayout();

                        pendingSection.itemsGrid.removeAllViewsInLayout();
                        pendingSection.itemCount = 0;

                        groupSection.itemsGrid.removeAllViewsInLayout();
                        groupSection.itemCount = 0;

                        phonesSection.memberGrid.removeAllViewsInLayout();
                        phonesSection.itemCount = 0;

                        emailSection.memberGrid.removeAllViewsInLayout();
                        emailSection.itemCount = 0;

                        favouritesSection.membersGrid.removeAllViewsInLayout();
                        favouritesSection.itemCount = 0;

                        guardiansSection.memberGrid.removeAllViewsInLayout();
                        guardiansSection.itemCount = 0;

                        patientsSection.membersGrid.removeAllViewsInLayout();
                        patientsSection.itemCount = 0;

                        contactsSection.membersGrid.removeAllViewsInLayout();
                        contactsSection.itemCount = 0;

                        sensorsSection.filterGrid.removeAllViewsInLayout();
                        sensorsSection.personalList.removeAllViewsInLayout();
                        sensorsSection.packageList.removeAllViewsInLayout();
                        sensorsSection.typeGrid.removeAllViewsInLayout();
                        sensorsSection.sensorCount = 0;
                        sensorsSection.categoryOneCount = 0;
                        sensorsSection.categoryTwoCount = 0;
                        sensorsSection.categoryThreeCount = 0;
                        sensorsSection.categoryFourCount = 0;

                        membersSection.memberGrid.removeAllViewsInLayout();
                        membersSection.itemCount = 0;

                        // group credit expiry prompt
                        String myModeText = "";
                        // The "click to fix" hint is appended to the expiry text only for users
                        // who can edit members.
                        if (sectionAdapter.isGroupOwner()) myModeText = String.format("\n(%s)", resourcesOf(GroupSectionRenderer.this).getString(R.string.toast_click_to_fix));
                        String myCredit_String = myModeText;
                        String expiryTS = clockOf(GroupSectionRenderer.this).formatNearOrFarTs(sectionAdapter.groupInfo.timeWindow.createdAt, "??:??", "HH:mm", "MMM dd");
                        // The toggle starts from its current text. When expiry is null the same
                        // text is written back and the toggle stays hidden.
                        String myExpired = tbExpiry.getText().toString(); boolean myExpired_Prompt=false; boolean myExpiring_Prompt=false;
                        Timestamp expiry = sectionAdapter.groupInfo.timeWindow.createdAt;
                        if(expiry == null) {
                            tbExpiry.setVisibility(View.GONE);
                        }   else    {
                            long msEndTime = expiry.getTime();
                            // The expiring prompt fires when expiry falls before now plus
                            // 7 days, the same window as the free tester offer.
                            if(msEndTime < clockOf(GroupSectionRenderer.this).timestampPlus(clockOf(GroupSectionRenderer.this).daysToMillis(7L)).getTime()) myExpiring_Prompt = true;

                            // Expiry before the current time means expired. That text names the
                            // expiry time and wins over the countdown text.
                            if(msEndTime < clockOf(GroupSectionRenderer.this).currentTimestamp().getTime()) {
                                myExpired = String.format("%s %s%s", resourcesOf(GroupSectionRenderer.this).getString(R.string.toast_group_credit_expired), expiryTS, myCredit_String);
                                myExpired_Prompt = true;

                            }   else    {
                                if(isExpiringSoon) {
                                    // An unlocked group shows a countdown instead of a date. Any
                                    // "-" is stripped from the elapsed text, so a future end time
                                    // reads as a plain duration.
                                    myExpired = String.format("%s %s%s",
                                            resourcesOf(GroupSectionRenderer.this).getString(R.string.toast_group_credit_expires_in),
                                            clockOf(GroupSectionRenderer.this).formatShortElapsedNow(msEndTime).replace("-", ""),
                                            myCredit_String);
                                }   else {
                                    myExpired = String.format("%s %s%s", resourcesOf(GroupSectionRenderer.this).getString(R.string.toast_group_credit_expires), expiryTS, myCredit_String);
                                }
                            }
                        }

                        // The toggle shows only for an expired group or one expiring within the
                        // window. Otherwise it is hidden, whatever its text.
                        appOf(GroupSectionRenderer.this).setToggleText(tbExpiry, myExpired);
                        if(myExpired_Prompt || myExpiring_Prompt) {
                            tbExpiry.setVisibility(View.VISIBLE);
                        }   else    {
                            tbExpiry.setVisibility(View.GONE);
                        }

                        // draw the member icons
                        sectionAdapter.memberIcon = null;
                        // memberIcon is cleared first so that an icon from an earlier pass is
                        // never added to the cards grid.
                        if (cursor.moveToFirst()) {
                            boolean isReadComplete = true;
                            String myText_Buffer;
                            for (int i = 0; i < recordCount; i++) {

                                DatabaseHelper.MemberTable.MemberRecord memberSet = myLocalHelper.readRow(cursor);
                                // A null record ends drawing and marks the read as incomplete,
                                // which skips all the section finishing below.
                                if (memberSet == null) { isReadComplete = false; break; }

                                // isHidden holds isMemberShown's result. While filtering, only
                                // rows for which it is true get past this point.
                                boolean isHidden = sectionAdapter.isCurrentGroupId(memberSet.tmmId);
                                if (sectionAdapter.isFiltering() && !isHidden) {      // filtering: skip all but the selected member
                                    // A skipped row must still move the cursor, or the next pass
                                    // would read the same row again.
                                    if (cursor.moveToNext()) continue;
                                    else break;
                                }
                                // The loop moves exactly one row per pass, so i matches the cursor
                                // row. A row skipped by the filter never gets a position.
                                memberSet.position = i;

                                LinearLayout memberIconGroup;
                                // Compact, short and super-wide uses the shortsuperwide layout.
                                // Compact and short uses the short layout. Compact alone uses the
                                // wide layout. Anything else uses the default icon.
                                if(sectionAdapter.isReachView) {
                                    if(sectionAdapter.showEvents) {
                                        if(sectionAdapter.isExpanded) {
                                            memberIconGroup = (LinearLayout) myInflater.inflate(R.layout.select_member_icon_shortsuperwide, null);
                                        }   else    {
                                            memberIconGroup = (LinearLayout) myInflater.inflate(R.layout.select_member_icon_short, null);
                                        }
                                    }   else    {
                                        memberIconGroup = (LinearLayout) myInflater.inflate(R.layout.select_member_icon_wide, null);
                                    }
                                }   else    {
                                    memberIconGroup = (LinearLayout) myInflater.inflate(R.layout.select_member_icon, null);
                                }

                                Lev_ThisApplication.LocatedDevice myDevice = toSensorState(memberSet);
                                // isContactMethod is true when the member has a non-empty location
                                // key or a location. Each expanded section that shows the member
                                // clears it again.
                                boolean isExpiredSoon = sectionAdapter.isExpanded; boolean isContactMethod = false;
                                if(((String) clockOf(GroupSectionRenderer.this).firstNonNull(myDevice.location.locationKey, "")).length() > 0 ||
                                        myDevice.location.hasLocation()) isContactMethod = true;
                                // The main icon is styled before it is known whether the members
                                // section will take it.
                                createRowView(false, false, isExpiredSoon, isContactMethod, memberIconGroup, myDevice);

                                LinearLayout mySectionIcon;
                                // Rows are sorted by their two ids. No group but a link means an
                                // invite. A group but no link means a favourite, and only when
                                // isFavourite() is true. Both ids mean pending. Neither id adds
                                // nothing here, but the row may still count as a patient below.
                                if(memberSet.tmmId == null) { // invites
                                    if(memberSet.linkedId != null) {
                                        groupSection.itemCount++;
                                        mySectionIcon = (LinearLayout) myInflater.inflate(R.layout.select_member_icon_shortsuperwide, null);
                                        createRowView(false, false, true, isContactMethod, mySectionIcon, myDevice);
                                        groupSection.itemsGrid.addView(mySectionIcon);
                                    }

                                }   else    {
                                    if(memberSet.linkedId == null) { // favourites
                                        // This device's own row, not pending: an active member.
                                        if(isHidden) sectionAdapter.isActiveMember = true;
                                        if(memberSet.isFavourite()) {
                                            favouritesSection.itemCount++;
                                            if(favouritesSection.expanded) {
                                                mySectionIcon = (LinearLayout) myInflater.inflate(R.layout.select_member_icon_max, null);
                                                createRowView(false, true, isExpiredSoon, isContactMethod, mySectionIcon, myDevice);
                                                favouritesSection.membersGrid.addView(mySectionIcon);
                                            }
                                        }
                                    }   else    { // pending
                                        // Pending rows are counted and drawn whatever the
                                        // section's expanded state. Other sections draw only while
                                        // expanded.
                                        pendingSection.itemCount++;
                                        mySectionIcon = (LinearLayout) myInflater.inflate(R.layout.select_member_icon_shortsuperwide, null);
                                        createRowView(false, false, true, isContactMethod, mySectionIcon, myDevice);
                                        isExpiredSoon = sectionAdapter.isExpanded;
                                        pendingSection.itemsGrid.addView(mySectionIcon);

                                        // A second copy is kept because the first copy is already
                                        // in the pending grid. The pending grid may be cleared
                                        // after the loop and this copy added back.
                                        if(isHidden) {
                                            mySectionIcon = (LinearLayout) myInflater.inflate(R.layout.select_member_icon_shortsuperwide, null);
                                            createRowView(false, false, true, isContactMethod, mySectionIcon, myDevice);
                                            sectionAdapter.pendingIcon = mySectionIcon;
                                            isExpiredSoon = sectionAdapter.isExpanded;
                                            // added after the loop, depending on membership
                                        }
                                    }

                                    // This applies to any grouped row that passes isMemberShown.
                                    // When several rows pass, the last one's icon wins. appState
                                    // below follows the same last-wins rule.
                                    if(isHidden) {
                                        mySectionIcon = (LinearLayout) myInflater.inflate(R.layout.select_member_icon_max, null);
                                        createRowView(false, true, isExpiredSoon, isContactMethod, mySectionIcon, myDevice);
                                        sectionAdapter.memberIcon = mySectionIcon;
                                        // added after the loop, depending on membership
                                    }
                                }

                                // members with a beacon device or location address
                                if(((String) clockOf(GroupSectionRenderer.this).firstNonNull(myDevice.location.locationKey, "")).length() > 0 ||
                                        myDevice.location.hasLocation()) {
                                    // sensorCount counts every located member. The per-category
                                    // counts and views grow only while the section is expanded. A
                                    // sensorCategory outside 1 to 4 adds to sensorCount but places
                                    // no view.
                                    sensorsSection.sensorCount++;
                                    if(sensorsSection.expanded) {
                                        mySectionIcon = (LinearLayout) myInflater.inflate(R.layout.select_member_icon_shortsuperwide, null);
                                        createRowView(false, false, true, true, mySectionIcon, myDevice);
                                        if(myDevice.location.sensorCategory == 1) {
                                            sensorsSection.categoryOneCount++;
                                            sensorsSection.filterGrid.addView(mySectionIcon);
                                        }
                                        if(myDevice.location.sensorCategory == 2) {
                                            sensorsSection.categoryTwoCount++;
                                            sensorsSection.personalList.addView(mySectionIcon);
                                        }
                                        if(myDevice.location.sensorCategory == 3) {
                                            sensorsSection.categoryThreeCount++;
                                            sensorsSection.packageList.addView(mySectionIcon);
                                        }
                                        if(myDevice.location.sensorCategory == 4) {
                                            sensorsSection.categoryFourCount++;
                                            sensorsSection.typeGrid.addView(mySectionIcon);
                                        }
                                        isContactMethod = false;
                                    }
                                }

                                // members by phone
                                String myPhoneText = (String) valueOrDefault(myDevice.location.phoneValue, "");
                                if(myPhoneText.length() > 0 || myDevice.location.hasPhone()) {
                                    phonesSection.itemCount++;
                                    if(phonesSection.expanded) {
                                        mySectionIcon = (LinearLayout) myInflater.inflate(R.layout.select_member_icon_contacts, null);
                                        createSectionView(false, false, mySectionIcon, myDevice, true, false, false, false, false);
                                        phonesSection.memberGrid.addView(mySectionIcon);
                                        isContactMethod = false;
                                    }
                                }

                                // members by email
                                String myEmailText = (String) valueOrDefault(myDevice.location.emailValue, "");
                                if(myEmailText.length() > 0 || myDevice.location.hasEmail()) {
                                    emailSection.itemCount++;
                                    if(emailSection.expanded) {
                                        mySectionIcon = (LinearLayout) myInflater.inflate(R.layout.select_member_icon_contacts, null);
                                        createSectionView(false, false, mySectionIcon, myDevice, false, true, false, false, false);
                                        emailSection.memberGrid.addView(mySectionIcon);
                                        isContactMethod = false;
                                    }
                                }

                                // members by phone, email or other contact
                                if(myPhoneText.length() > 0 || myEmailText.length() > 0 || myDevice.location.hasWeb()) {
                                    contactsSection.itemCount++;
                                    if(contactsSection.expanded) {
                                        mySectionIcon = (LinearLayout) myInflater.inflate(R.layout.select_member_icon_contacts_small, null);
                                        createSectionView(false, false, mySectionIcon, myDevice, false, false, false, true, false);
                                        contactsSection.membersGrid.addView(mySectionIcon);
                                        isContactMethod = false;
                                    }
                                }

                                // patients: neither grouped nor linked, with a note
                                DatabaseHelper.MemberTable.MemberRecord myRecord = myDevice.location;
                                if(myRecord.tmmId == null && myRecord.linkedId == null &&
                                        (((String) valueOrDefault(myRecord.noteValue, "")).length() > 0 || myDevice.location.hasNote())) {
                                    patientsSection.itemCount++;
                                    if(patientsSection.expanded) {
                                        mySectionIcon = (LinearLayout) myInflater.inflate(R.layout.select_member_icon_contacts_small, null);
                                        createSectionView(false, false, mySectionIcon, myDevice, false, false, false, false, true);
                                        patientsSection.membersGrid.addView(mySectionIcon);
                                        isContactMethod = false;
                                    }
                                }

                                // members by web address
                                if(((String) valueOrDefault(myDevice.location.webValue, "")).length() > 0 || myDevice.location.hasSensor()) {
                                    guardiansSection.itemCount++;
                                    if(guardiansSection.expanded) {
                                        mySectionIcon = (LinearLayout) myInflater.inflate(R.layout.select_member_icon_web_large, null);
                                        createSectionView(false, false, mySectionIcon, myDevice, false, false, true, false, false);
                                        guardiansSection.memberGrid.addView(mySectionIcon);
                                        isContactMethod = false;
                                    }
                                }

                                // appState ends up as the device of the last row that passed
                                // isMemberShown.
                                if(isHidden) appState = myDevice;

                                // members section
                                if(memberSet.tmmId == null) {
                                    // Ungrouped, unlinked rows join the members section only when
                                    // all members are shown or isContactMethod is still true.
                                    // isContactMethod starts true only for a member with a
                                    // location key or a location, and each expanded sensor, phone,
                                    // email, contact, patient or web section clears it once it has
                                    // drawn the member there. A located member therefore reaches
                                    // this section only if no expanded section took it.
                                    if(memberSet.linkedId == null && (isShowAll || isContactMethod)) {
                                        membersSection.itemCount++;
                                        if(membersSection.expanded) {
                                            membersSection.memberGrid.addView(memberIconGroup);
                                        }
                                    }
                                }   else if(memberSet.linkedId == null) {
                                    membersSection.itemCount++;
                                    if(membersSection.expanded) {
                                        membersSection.memberGrid.addView(memberIconGroup);
                                    }
                                }

                                if (cursor.moveToNext()) continue; // cycle on to the next record
                                else break;
                            }

                            // Section finishing only happens after every row was read. A null
                            // record leaves all headers, counts text and toggles as they were, but
                            // still invalidates the header and scrolls to the top.
                            if (isReadComplete) {
                                // For a member who is not active, every section grid is emptied,
                                // but its itemCount is kept. The headers below still show the full
                                // counts.
                                if(!sectionAdapter.isActiveMember) {
                                    pendingSection.itemsGrid.removeAllViewsInLayout();
                                    groupSection.itemsGrid.removeAllViewsInLayout();
                                    phonesSection.memberGrid.removeAllViewsInLayout();
                                    emailSection.memberGrid.removeAllViewsInLayout();
                                    favouritesSection.membersGrid.removeAllViewsInLayout();
                                    patientsSection.membersGrid.removeAllViewsInLayout();
                                    contactsSection.membersGrid.removeAllViewsInLayout();
                                    guardiansSection.memberGrid.removeAllViewsInLayout();
                                    sensorsSection.filterGrid.removeAllViewsInLayout();
                                    sensorsSection.personalList.removeAllViewsInLayout();
                                    sensorsSection.packageList.removeAllViewsInLayout();
                                    sensorsSection.typeGrid.removeAllViewsInLayout();
                                    membersSection.memberGrid.removeAllViewsInLayout();
                                }

                                // memberIcon is non-null only when a grouped row passed
                                // isMemberShown. An active member gets it in the cards grid.
                                // Otherwise the pending icon is put back into the pending grid,
                                // which the clear above has just emptied.
                                if (sectionAdapter.memberIcon != null) {
                                    if (sectionAdapter.isActiveMember) {
                                        membersSection.memberGrid.addView(sectionAdapter.memberIcon);
                                        pendingSection.menuGrid.setVisibility(View.VISIBLE);
                                        pendingSection.promptButton.setVisibility(View.GONE);
                                        pendingSection.refreshButton.setVisibility(View.GONE);

                                    }   else    {
                                        if(sectionAdapter.pendingIcon != null) {
                                            pendingSection.itemsGrid.addView(sectionAdapter.pendingIcon);
                                        }   else    {
                                            myText_Buffer = String.format(appOf(GroupSectionRenderer.this).displayLocale, "problem MyPendingLayoutIcon == null group(%d %s)", sectionAdapter.groupInfo.groupId, sectionAdapter.groupInfo.description);
                                            appOf(GroupSectionRenderer.this).logMessage(LOG_TAG, myText_Buffer, AppLogger.defaultCode);
                                        }
                                        pendingSection.menuGrid.setVisibility(View.GONE);
                                        pendingSection.promptButton.setVisibility(View.VISIBLE);
                                        pendingSection.refreshButton.setVisibility(View.VISIBLE);

                                    }

                                    ToggleButton myToggleButton_1 = carouselSection.enabledToggle;
                                    // The toggle's checked state comes from missingFlags on the
                                    // group reference, and the drawable colour follows that state.
                                    myToggleButton_1.setChecked(Lev_ThisApplication.missingFlags(sectionAdapter.groupInfo.permissions, 3583));
                                    appOf(GroupSectionRenderer.this).mainActivity.setToggleDrawable(myToggleButton_1, myToggleButton_1.isChecked() ? appOf(GroupSectionRenderer.this).colorHelper.footprintOffDrawable : appOf(GroupSectionRenderer.this).colorHelper.footprintDrawable);
                                }

                                String myHeaderText;
                                int ourMemberCount = membersSection.itemCount;
                                int rootMemberCount = sectionAdapter.groupInfo.memberCount;
                                // The header word is section_staff when isLoggedInFlag is set,
                                // otherwise section_users when isCharging is set, otherwise
                                // section_members.
                                if(appOf(GroupSectionRenderer.this).isLoggedIn) {
                                    myHeaderText = resourcesOf(GroupSectionRenderer.this).getString(R.string.section_staff);
                                }   else    {
                                    myHeaderText = resourcesOf(GroupSectionRenderer.this).getString(appOf(GroupSectionRenderer.this).isCharging ? R.string.section_users : R.string.section_members);
                                }

                                // Counts appear in headers only when app.isDone is set and the
                                // count is above zero. Otherwise the bare title is shown.
                                if(appOf(GroupSectionRenderer.this).isDone && ourMemberCount > 0) {
                                    // The header shows the group's own count, then any extra rows.
                                    // For example, a group count of 3 with 5 drawn members reads
                                    // "(3+2)", while 5 and 5 reads "(5)".
                                    if(rootMemberCount == ourMemberCount) {
                                        myHeaderText = String.format(appOf(GroupSectionRenderer.this).countFormat, "%s (%d)", myHeaderText, ourMemberCount);
                                    }   else    {
                                        myHeaderText = String.format(appOf(GroupSectionRenderer.this).countFormat, "%s (%d+%d)", myHeaderText, rootMemberCount, ourMemberCount - rootMemberCount);
                                    }
                                }

                                membersSection.setHeaderText(myHeaderText);

                                myHeaderText = resourcesOf(GroupSectionRenderer.this).getString(R.string.section_pending);
                                int myCount = pendingSection.itemCount;
                                if(appOf(GroupSectionRenderer.this).isDone && myCount > 0) {
                                    myHeaderText = String.format(appOf(GroupSectionRenderer.this).countFormat, "%s (%d)", myHeaderText, myCount);
                                }

                                pendingSection.setHeaderText(myHeaderText);

                                // The pending section opens only for editors, but it is hidden
                                // whenever it is empty.
                                if(myCount > 0) {
                                    if(sectionAdapter.isGroupOwner()) {
                                        pendingSection.expand();
                                    }
                                }   else
                                    pendingSection.hide();

                                myHeaderText = resourcesOf(GroupSectionRenderer.this).getString(R.string.section_invites);
                                myCount = groupSection.itemCount;
                                if(appOf(GroupSectionRenderer.this).isDone && myCount > 0) {
                                    myHeaderText = String.format(appOf(GroupSectionRenderer.this).countFormat, "%s (%d)", myHeaderText, myCount);
                                }

                                groupSection.setHeaderText(myHeaderText);

                                // With invites and edit rights, an already expanded section stays
                                // expanded. It collapses only when canShowInvites() is false and
                                // it was not open. Without edit rights its state is left alone,
                                // and with no invites it collapses.
                                if(myCount > 0) {
                                    if(sectionAdapter.isGroupOwner()) {
                                        groupSection.itemsGrid.setVisibility(View.VISIBLE);
                                        if(!sectionAdapter.isGroupOwner() && !groupSection.expanded) groupSection.collapse();
                                        else groupSection.expand();
                                    }
                                }   else    {
                                    groupSection.collapse();
                                }

                                myHeaderText = resourcesOf(GroupSectionRenderer.this).getString(R.string.section_phones);
                                myCount = phonesSection.itemCount;
                                if(appOf(GroupSectionRenderer.this).isDone && myCount > 0) {
                                    myHeaderText = String.format(appOf(GroupSectionRenderer.this).countFormat, "%s (%d)", myHeaderText, myCount);
                                }

                                phonesSection.setPhonesTitle(myHeaderText);

                                myHeaderText = resourcesOf(GroupSectionRenderer.this).getString(R.string.section_email);
                                myCount = emailSection.itemCount;
                                if(appOf(GroupSectionRenderer.this).isDone && myCount > 0) {
                                    myHeaderText = String.format(appOf(GroupSectionRenderer.this).countFormat, "%s (%d)", myHeaderText, myCount);
                                }

                                emailSection.setEmailTitle(myHeaderText);

                                myHeaderText = resourcesOf(GroupSectionRenderer.this).getString(R.string.section_web);
                                myCount = guardiansSection.itemCount;
                                if(appOf(GroupSectionRenderer.this).isDone && myCount > 0) {
                                    myHeaderText = String.format(appOf(GroupSectionRenderer.this).countFormat, "%s (%d)", myHeaderText, myCount);
                                }

                                guardiansSection.setWebTitle(myHeaderText);

                                // The map header count comes from the places grid's children, not
                                // from the cursor.
                                myCount = placesSection.gridFirst.getChildCount();
                                if(appOf(GroupSectionRenderer.this).isDone && myCount > 0) {
                                    myHeaderText = String.format(appOf(GroupSectionRenderer.this).countFormat, "%s+%s (%d)", resourcesOf(GroupSectionRenderer.this).getString(R.string.section_map), resourcesOf(GroupSectionRenderer.this).getString(R.string.section_places), myCount);
                                }   else    {
                                    myHeaderText = String.format(appOf(GroupSectionRenderer.this).countFormat, "%s+%s", resourcesOf(GroupSectionRenderer.this).getString(R.string.section_map), resourcesOf(GroupSectionRenderer.this).getString(R.string.section_places));
                                }

                                placesSection.setHeaderTitle(myHeaderText);

                                myHeaderText = resourcesOf(GroupSectionRenderer.this).getString(R.string.section_favourites);
                                myCount = favouritesSection.itemCount;
                                if(appOf(GroupSectionRenderer.this).isDone && myCount > 0) {
                                    myHeaderText = String.format(appOf(GroupSectionRenderer.this).countFormat, "%s (%d)", myHeaderText, myCount);
                                }

                                favouritesSection.setTitle(myHeaderText);

                                myHeaderText = resourcesOf(GroupSectionRenderer.this).getString(R.string.section_patients);
                                myCount = patientsSection.itemCount;
                                if(appOf(GroupSectionRenderer.this).isDone && myCount > 0) {
                                    myHeaderText = String.format(appOf(GroupSectionRenderer.this).countFormat, "%s (%d)", myHeaderText, myCount);
                                }

                                patientsSection.setTitle(myHeaderText);

                                myHeaderText = resourcesOf(GroupSectionRenderer.this).getString(R.string.section_contacts);
                                myCount = contactsSection.itemCount;
                                if(appOf(GroupSectionRenderer.this).isDone && myCount > 0) {
                                    myHeaderText = String.format(appOf(GroupSectionRenderer.this).countFormat, "%s (%d)", myHeaderText, myCount);
                                }

                                contactsSection.setTitle(myHeaderText);

                                myHeaderText = resourcesOf(GroupSectionRenderer.this).getString(R.string.section_sensors);
                                myCount = sensorsSection.sensorCount;
                                if(appOf(GroupSectionRenderer.this).isDone && myCount > 0) {
                                    myHeaderText = String.format(appOf(GroupSectionRenderer.this).countFormat, "%s (%d)", myHeaderText, myCount);
                                }

                                sensorsSection.setTitle(myHeaderText);

                                // Off, on and current text are all set, so the count label stays
                                // the same when the toggle flips.
                                myText_Buffer = String.format(appOf(GroupSectionRenderer.this).countFormat, "%d", sensorsSection.categoryOneCount);
                                SensorSection.getToggleOne(sensorsSection).setTextOff(myText_Buffer);
                                SensorSection.getToggleOne(sensorsSection).setTextOn(myText_Buffer);
                                SensorSection.getToggleOne(sensorsSection).setText(myText_Buffer);

                                myText_Buffer = String.format(appOf(GroupSectionRenderer.this).countFormat, "%d", sensorsSection.categoryTwoCount);
                                SensorSection.getToggleTwo(sensorsSection).setTextOff(myText_Buffer);
                                SensorSection.getToggleTwo(sensorsSection).setTextOn(myText_Buffer);
                                SensorSection.getToggleTwo(sensorsSection).setText(myText_Buffer);

                                myText_Buffer = String.format(appOf(GroupSectionRenderer.this).countFormat, "%d", sensorsSection.categoryThreeCount);
                                SensorSection.getToggleThree(sensorsSection).setTextOff(myText_Buffer);
                                SensorSection.getToggleThree(sensorsSection).setTextOn(myText_Buffer);
                                SensorSection.getToggleThree(sensorsSection).setText(myText_Buffer);

                                myText_Buffer = String.format(appOf(GroupSectionRenderer.this).countFormat, "%d", sensorsSection.categoryFourCount);
                                SensorSection.getToggleFour(sensorsSection).setTextOff(myText_Buffer);
                                SensorSection.getToggleFour(sensorsSection).setTextOn(myText_Buffer);
                                SensorSection.getToggleFour(sensorsSection).setText(myText_Buffer);

                                // A member who is not active sees only the pending section, and
                                // toggleA is hidden. An active member gets toggleA and a section
                                // refresh when either header is expanded.
                                if(!sectionAdapter.isActiveMember) {
                                    hideAllSections();
                                    pendingSection.expand();
                                    sectionAdapter.groupInfo.cacheEntry.menuButton.setVisibility(View.GONE);

                                }   else    {
                                    sectionAdapter.groupInfo.cacheEntry.menuButton.setVisibility(View.VISIBLE);
                                    if(pendingSection.expanded) {
                                        refreshSections();

                                    }   else if(pendingSection.detailLayout.getVisibility() == View.VISIBLE) {
                                        refreshSections();

                                    }
                                }
                                // toggleB is usable only by an active member.
                                sectionAdapter.groupInfo.cacheEntry.trackingButton.setEnabled(sectionAdapter.isActiveMember);

                                if(!myExpired_Prompt && !myExpiring_Prompt) {
                                    tbExpiry.setVisibility(View.GONE);
                                }
                                membersSection.memberGrid.invalidate();
                                renderGroupHeaders();
                            }
                        }

                        headerLayout2.invalidate();
                        sectionAdapter.scrollView.scrollTo(0, 0);

                    }   catch(Exception ex) {
                        // If logging the drawing error itself throws, the render step below is
                        // skipped. Otherwise rendering still runs after a failed redraw.
                        try {
                            appOf(GroupSectionRenderer.this).logError(LOG_TAG + "vroot.post.run inner: ", ex);
                        }   catch(Exception ex2) {
                            appOf(GroupSectionRenderer.this).logError(LOG_TAG + "vroot.post.run: ", ex2);
                            return;
                        }
                    }

                    // These calls are in their own try block, so a render failure does not undo
                    // the drawing above.
                    try {
                        carouselSection.render();
                        membersSection.updateVisibility();
                        filtersSection.updateVisibility();
                    }   catch(Exception ex) { appOf(GroupSectionRenderer.this).logError(LOG_TAG + "vroot.post.run: ", ex); }

                }   });
                // This is only a hint to the runtime, and it does not wait for the posted redraw.
                Runtime.getRuntime().gc();
            }

        } catch (Exception ex) { app.logWarning(LOG_TAG, ex, null); }
    }

    /**
     * Static, so it is shared by every holder. It is set only from the first panel whose groupKey
     * matches the signed-in member, and later matches never replace it.
     */
    public static Lev_ThisApplication.LocatedDevice selfMember;
    public Lev_ThisApplication.LocatedDevice currentDevice;

/**
 * Binds panelMember into panelLayout and returns that same layout. Every exception is logged and
 * swallowed, so on failure the panel may be only partly bound. showUser and showPhotoIcon select
 * group-sized images, showIcon selects place-sized images, isMe gates the phone row, largeButton
 * gates the email row, and showIcon gates the web row.
 */
public View createSectionView(boolean showSmallHeader, boolean panelBkgAlpha, LinearLayout panelLayout, final Lev_ThisApplication.LocatedDevice panelMember, boolean isMe, boolean largeButton, boolean showIcon, boolean showUser, boolean showPhotoIcon) {
    String UNKNOWN = "No IMEI";
    final String logTag = String.format("%s.renderMemberContactIcon_FromLocal: ", "MemberIconsGrid");
    boolean bigTimeTag;
    LinearLayout webLayout, emailLayout;
    // bigTimeTag later chooses elapsed-time or date-time formatting for the avatar path. It is
    // false whenever the adapter is cancelled.
    try {    Boolean isChecked = true;         bigTimeTag = true;
        if (sectionAdapter.isCancelled)
            bigTimeTag = false;

        String label = panelMember.label;     final RelativeLayout selectIconBox = panelLayout.findViewById(R.id.rlSelectMemberIcon);
        selectIconBox.setTag(panelMember.location);           final LinearLayout selectIcon = panelLayout.findViewById(R.id.llSelectMemberIcon);
        selectIcon.setOnClickListener(new View.OnClickListener() {
                // Small-header panels never open the detail dialog. The member is read from the
                // tag when clicked, and the tag is set to panelMember further down.
                public void onClick(View v) {       if (showSmallHeader) return;
                    app.logMessage(logTag, "pressed llSelectMemberIcon", AppLogger.UI_EVENT, R.id.llSelectMemberIcon);
                    Lev_ThisApplication.LocatedDevice panelClick = (Lev_ThisApplication.LocatedDevice) selectIcon.getTag();
                    new com.torrenia.mobility.levmobility.MemberDetailDialog(sectionAdapter, panelClick).showDialog(false);
                }});
        webLayout = panelLayout.findViewById(R.id.llWeb);
        webLayout.setVisibility(View.GONE);
        final ImageView imgView = panelLayout.findViewById(R.id.imgMember);
        final ImageView photoView = panelLayout.findViewById(R.id.imgMemberPhoto);
        // The icon and photo views are updated only when one of these flags is set. Otherwise they
        // keep whatever they showed before.
        if (sectionAdapter.headerEnabled || showUser || panelBkgAlpha || showIcon || showPhotoIcon) {
            // This writes into the shared location record, so later readers never see a null
            // sinceMs.
            if (panelMember.location.sinceMs == null) {
                panelMember.location.sinceMs = 0L;
            }
            if (panelMember.location.photoPath == null) {
                String str3 = app.colorHelper.getAlphanumIconName(panelMember.location.rawIcon);
                if (panelMember.location.iconName == null) {
                    panelMember.location.iconName = str3;
                }
                // A stored null or "alphanum_az09_32" icon name is replaced by the name derived
                // from rawIcon.
                if (panelMember.location.iconName.equals("alphanum_az09_32")) {
                    panelMember.location.iconName = str3;
                }
                String str4 = panelMember.location.iconName;
                if (showUser || showPhotoIcon) {
                    imgView.setImageDrawable(app.colorHelper.getRoundedThumbnailSized(str4, str3, app.colorHelper.groupWidth, app.colorHelper.groupHeight, app.colorHelper.groupScale));
                } else if (showIcon) {
                    imgView.setImageDrawable(app.colorHelper.getRoundedThumbnailSized(str4, str3, app.colorHelper.placeWidth, app.colorHelper.placeHeight, app.colorHelper.placeScale));
                } else {
                    imgView.setImageDrawable(app.colorHelper.getRoundedThumbnail(str4, str3));
                }
                imgView.setVisibility(View.VISIBLE);
                photoView.setVisibility(View.GONE);
                webLayout.setVisibility(View.GONE);
            } else {
                webLayout.setVisibility(View.GONE);
                imgView.setVisibility(View.GONE);
                photoView.setVisibility(View.VISIBLE);
                String photoBkg = panelMember.location.photoPath;
                photoView.setTag(photoBkg);
                if (showUser || showPhotoIcon) {
                    photoView.setImageDrawable(app.colorHelper.roundBitmap(app.colorHelper.decodeBitmapFromBase64(photoBkg, app.colorHelper.blankBitmap), true, app.colorHelper.groupWidth, app.colorHelper.groupHeight, app.colorHelper.groupScale));
                    photoView.setImageDrawable(app.colorHelper.roundBitmapGroup(app.colorHelper.getBitmapFromBase64(photoBkg, 96, 96, app.colorHelper.blankBitmap)));
                } else if (showIcon) {
                    photoView.setImageDrawable(app.colorHelper.roundBitmapPlace(app.colorHelper.getBitmapFromBase64(photoBkg, 136, 136, app.colorHelper.blankBitmap)));
                } else {
                    photoView.setImageDrawable(app.colorHelper.roundBitmapPanel(app.colorHelper.decodeBitmapFromBase64(photoBkg, app.colorHelper.blankBitmap)));
                }
            }
        }
        // All three edit toggles start hidden, so at most the one whose field is "+" becomes
        // visible below.
        final ToggleButton tbphEdit = panelLayout.findViewById(R.id.tbEditPhone);
        tbphEdit.setVisibility(View.GONE);
        final ToggleButton tbEmailEdit = panelLayout.findViewById(R.id.tbEditEmail);
        tbEmailEdit.setVisibility(View.GONE);
        final ToggleButton tbWebEdit = panelLayout.findViewById(R.id.tbEditWeb);
        tbWebEdit.setVisibility(View.GONE);
        final LinearLayout phLayout = panelLayout.findViewById(R.id.llPhone);
        phLayout.setVisibility(View.GONE);
        final TextView txtPhView = panelLayout.findViewById(R.id.txtMemberDetailTelephone);
        final ToggleButton tbph1 = panelLayout.findViewById(R.id.tbPhoneCall);
        final ToggleButton tbph2 = panelLayout.findViewById(R.id.tbPhoneTxt);
        // A value of "+" offers the edit button instead of showing the value
        String phStr = panelMember.location.phone;   if (phStr == null) phStr = "";
        // A phone edit button appears only when the value is "+" and showUser is set. isChecked is
        // reused and recomputed for the email and web fields.
        if (phStr.equals("+") && showUser) isChecked = true; else isChecked = false;
        if (isChecked) {
            tbphEdit.setVisibility(View.VISIBLE);
            tbphEdit.setTag(panelMember);
            tbphEdit.setOnClickListener(new View.OnClickListener() {
                // The toggle is unchecked at once, so it acts as a push button.
                public void onClick(View v) {    tbphEdit.setChecked(false);
                    // Only an owner opens the editor, and everyone else gets an information
                    // dialog. The flag is read at click time and is updated when the signed-in
                    // member's own panel is bound.
                    if (sectionAdapter.groupInfo.isOwner) {
                        if (showSmallHeader) return;
                        app.logMessage(logTag, "pressed tbEditPhone", AppLogger.UI_EVENT, R.id.tbEditPhone);
                        Lev_ThisApplication.LocatedDevice panelClick = (Lev_ThisApplication.LocatedDevice) tbphEdit.getTag();
                        new EditMemberDialog(sectionAdapter, panelClick, 2);
                    } else {
                        String infoMsg = resources.getString(R.string.yesno_phone_number_ask);
                        new YesNoDialog(resources.getString(R.string.yesno_phone_number), null, infoMsg, null, null, null, resources.getString(R.string.btn_close), null, null, null, app.mainActivity, null);
                    }
                }});
        } else tbphEdit.setVisibility(View.GONE);
        if (isMe) {    Drawable phnDrawable;
            // Text appears only for a non-empty phone that is not on the edit path. When showUser
            // is false, a "+" value is shown as ordinary text.
            if (phStr.length() > 0 && !isChecked) {
                phnDrawable = app.colorHelper.telephoneDrawable;
                // Both flags are unboxed, so a null throws and ends binding through the outer
                // catch. A driver phone icon wins over the SMS icon, which wins over the plain
                // telephone icon.
                if (panelMember.location.hasDriverPhone.intValue() != 0) {
                    phnDrawable = app.colorHelper.phoneAndroidDrawable;
                } else if (panelMember.location.hasSms.intValue() != 0) {
                    phnDrawable = app.colorHelper.phoneDrawable22;
                }
                txtPhView.setText(String.format("%s: %s", resources.getString(R.string.member_tel), phStr));
                txtPhView.setCompoundDrawablesWithIntrinsicBounds(phnDrawable, null, null, null);
                txtPhView.setVisibility(View.VISIBLE);
                phLayout.setVisibility(View.VISIBLE);
                // The call button is hidden on one's own panel and for viewers who are not
                // premium.
                if (panelMember.isMe || !app.currentMember.isPremium) {
                    tbph1.setVisibility(View.GONE);
                } else {
                    tbph1.setVisibility(View.VISIBLE);
                    tbph1.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            tbph1.setChecked(false);
                            try {
                                Intent intentCall = new Intent(Intent.ACTION_DIAL);
                                // The phone is read again at click time. ACTION_DIAL opens the
                                // dialer with the number filled in and does not place the call.
                                intentCall.setData(Uri.parse("tel:".concat(panelMember.location.phone)));
                                app.mainActivity.startActivity(intentCall);
                            } catch (Exception e) {
                                app.logError(logTag, e, null);
                            }
                        }
                    });
                }
                // The SMS button needs a non-zero hasSms on top of the same self and premium rules
                // as the call button.
                if (panelMember.location.hasSms.longValue() == 0L || panelMember.isMe || !app.currentMember.isPremium) {
                    tbph2.setVisibility(View.GONE);
                } else {
                    tbph2.setVisibility(View.VISIBLE);
                    tbph2.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            tbph2.setChecked(false);
                            try {
                                Intent intentSms = new Intent(Intent.ACTION_VIEW);
                                intentSms.setData(Uri.parse("smsto:".concat(panelMember.location.phone)));
                                app.mainActivity.startActivity(intentSms);
                            } catch (Exception e) {
                                app.logError(logTag, e, null);
                            }
                        }
                    });
                }
            } else {
                txtPhView.setVisibility(View.GONE);
                tbph1.setVisibility(View.GONE);
                tbph2.setVisibility(View.GONE);
                phLayout.setVisibility(View.GONE);
            }
            phLayout.setVisibility(View.VISIBLE);
        }
        emailLayout = panelLayout.findViewById(R.id.llEmail);
        emailLayout.setVisibility(View.GONE);
        final TextView txtEmailViewFinal = panelLayout.findViewById(R.id.txtMemberDetailEmail);
        final ToggleButton tbEmailWEdit = panelLayout.findViewById(R.id.tbSendEmail);
        String emailStr = panelMember.location.email;
        if (emailStr == null) emailStr = "";
        if (emailStr.equals("+") && showUser) isChecked = true; else isChecked = false;
        if (isChecked) {
            tbEmailEdit.setVisibility(View.VISIBLE);
            tbEmailEdit.setTag(panelMember);
            tbEmailEdit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {    tbEmailEdit.setChecked(false);
                    if (sectionAdapter.groupInfo.isOwner) {
                        if (showSmallHeader) return;
                        app.logMessage(logTag, "pressed tbEditEmail", AppLogger.UI_EVENT, R.id.tbEditEmail);
                        Lev_ThisApplication.LocatedDevice panelClick = (Lev_ThisApplication.LocatedDevice) tbEmailEdit.getTag();
                        if (showUser) new EditMemberDialog(sectionAdapter, panelClick, 2);
                        else      new EditMemberDialog(sectionAdapter, panelClick, 4);
                    } else {
                        String infoMsg = resources.getString(R.string.yesno_email_address_ask);
                        new YesNoDialog(resources.getString(R.string.yesno_email_address), null, infoMsg, null, null, null, resources.getString(R.string.btn_close), null, null, null, app.mainActivity, null);
                    }
                }});
        } else tbEmailEdit.setVisibility(View.GONE);
        if (largeButton) {
            if (emailStr.length() > 0 && !isChecked) {
                txtEmailViewFinal.setText(String.format("%s: %s", resources.getString(R.string.member_email), emailStr));
                txtEmailViewFinal.setVisibility(View.VISIBLE);
                emailLayout.setVisibility(View.VISIBLE);
                tbEmailWEdit.setVisibility(View.VISIBLE);
                tbEmailWEdit.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        tbEmailWEdit.setChecked(false);
                        try {
                            Intent intentMailTo = new Intent(Intent.ACTION_SENDTO);
                            // The URI carries no address. The recipient goes in EXTRA_EMAIL, which
                            // takes a String array.
                            intentMailTo.setData(Uri.parse("mailto:"));
                            intentMailTo.putExtra(Intent.EXTRA_EMAIL, new String[]{panelMember.location.email});
                            app.mainActivity.startActivity(intentMailTo);
                        } catch (Exception e) {
                            app.logError(logTag, e, null);
                        }
                    }});
            } else {
                txtEmailViewFinal.setVisibility(View.GONE);
                tbEmailWEdit.setVisibility(View.GONE);
                emailLayout.setVisibility(View.GONE);
            }
            emailLayout.setVisibility(View.VISIBLE);
        }
        final TextView txtWebView2 = panelLayout.findViewById(R.id.txtMemberDetailWeb);
        final ToggleButton tbWebPlus = panelLayout.findViewById(R.id.tbBrowseWeb);
        final ToggleButton tbWebMain = panelLayout.findViewById(R.id.tbMenuWeb);
        String webStr = panelMember.location.web;
        if (webStr == null) webStr = "";
        // Unlike phone and email, the web edit button depends on showIcon, not showUser.
        if (webStr.equals("+") && showIcon) isChecked = true;
        else isChecked = false;
        if (isChecked) {
            tbWebEdit.setVisibility(View.VISIBLE);
            tbWebEdit.setTag(panelMember);
            tbWebEdit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {    tbWebEdit.setChecked(false);
                    if (sectionAdapter.groupInfo.isOwner) {
                        if (showSmallHeader) return;
                        app.logMessage(logTag, "pressed tbEditWeb", AppLogger.UI_EVENT, R.id.tbEditWeb);
                        Lev_ThisApplication.LocatedDevice panelClick = (Lev_ThisApplication.LocatedDevice) tbWebEdit.getTag();
                        new EditMemberDialog(sectionAdapter, panelClick, 3);
                    } else {
                        String infoMsg = resources.getString(R.string.yesno_web_address_ask);
                        new YesNoDialog(resources.getString(R.string.yesno_web_address), null, infoMsg, null, null, null, resources.getString(R.string.btn_close), null, null, null, app.mainActivity, null);
                    } }});
        } else tbWebEdit.setVisibility(View.GONE);
        if (showIcon) {
            // An empty address, or one handled by the edit button, hides the whole web row.
            if (webStr.length() <= 0 || isChecked) {
                txtWebView2.setVisibility(View.GONE);
                tbWebPlus.setVisibility(View.GONE);
                webLayout.setVisibility(View.GONE);
            } else {
                txtWebView2.setText(String.format("%s", webStr));
                // The address text stays hidden, and only the browse and menu buttons show.
                txtWebView2.setVisibility(View.GONE);
                tbWebPlus.setVisibility(View.VISIBLE);
                tbWebPlus.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) { tbWebPlus.setChecked(false);
                        try {
                            String str4 = panelMember.location.web;    Uri uri;
                            if (!str4.contains("://")) {       uri = Uri.parse("http://" + str4);
                            } else {       uri = Uri.parse(str4);
                            }
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            app.mainActivity.startActivity(intent);
                        } catch (Exception e) {
                            app.logError(logTag, e, null);
                        }
                    }});
                tbWebMain.setVisibility(View.VISIBLE);
                tbWebMain.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {   tbWebMain.setChecked(false);
                        // The menu button reuses the select-icon handler, which opens the member
                        // detail dialog.
                        selectIcon.performClick();
                    }});
                // Tapping the icon box toggles the web row, a long press opens the address
                selectIconBox.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        webLayout.setVisibility(webLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    }});
                selectIconBox.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        // Returning true consumes the long press, so the box's click toggle does
                        // not also run.
                        webLayout.setVisibility(View.GONE);    tbWebPlus.performClick();
                        return true;
                    }});
            }
        }
        final TextView txtViewSecurity = panelLayout.findViewById(R.id.txtSecurity);
        // The security text shows only when no photo, user or icon mode is set and securityId
        // exists. A null code counts as "0", so it is shown, and only "1" hides it.
        if (!showPhotoIcon && !showUser && !showIcon && panelMember.location.securityId != null) {
            String securityCode = panelMember.location.securityCode;
            if ((securityCode == null ? "0" : securityCode).equals("1")) {
                txtViewSecurity.setVisibility(View.GONE);
            } else {
                txtViewSecurity.setVisibility(View.VISIBLE);
            }
        } else txtViewSecurity.setVisibility(View.GONE);
        final TextView txtViewLabel = panelLayout.findViewById(R.id.txtDeviceLabel);
        txtViewLabel.setText(label);
        final TextView txtView2 = panelLayout.findViewById(R.id.txtDeviceIsOwnerOrMe);
        // Binding one's own panel writes adapter state: isRedrawingPlaces is true when the own
        // deviceId is null, and the owner and selection flags that other panels' handlers read are
        // set too.
        if (panelMember.isMe) {
            sectionAdapter.isRedrawingPlaces = (panelMember.deviceId == null);
            sectionAdapter.groupInfo.isOwner = panelMember.isOwner;
            sectionAdapter.groupInfo.setSelected(panelMember.isDriver);
        }
        // The role line joins the non-empty titles with ", ". For example, not me, owner, driver,
        // and driverMode off gives "<owner>, <basic>". With nothing applicable the line is hidden.
        String ownerTitle2 = resources.getString(R.string.member_owner),
                driverTitle = resources.getString(R.string.member_driver),
                basicTitle = resources.getString(R.string.member_basic),
                meTitle = resources.getString(R.string.member_me);
        if (!panelMember.isMe) {
            meTitle = "";
        }
        if (panelMember.isOwner) {
            if (meTitle.length() > 0) ownerTitle2 = ", ".concat(ownerTitle2);
        } else {
            ownerTitle2 = "";
        }
        String ownerTitle = meTitle.concat(ownerTitle2);
        if (app.isDriverApp) {
            if (panelMember.isDriver) {
                if (ownerTitle.length() > 0) {
                    driverTitle = ", ".concat(driverTitle);
                }
            } else driverTitle = "";
            ownerTitle = ownerTitle.concat(driverTitle);
        } else {
            if (panelMember.isDriver) {
                if (ownerTitle.length() > 0) {
                    basicTitle = ", ".concat(basicTitle);
                }
            } else basicTitle = "";
            ownerTitle = ownerTitle.concat(basicTitle);
        }
        txtView2.setVisibility(ownerTitle.length() > 0 ? View.VISIBLE : View.GONE);
        txtView2.setText(ownerTitle);
        // imei is defaulted, so later code never sees null.
        if (panelMember.imei == null) panelMember.imei = UNKNOWN;
        // The tag must be panelMember because the select-icon click handler casts it back to
        // LocatedDevice.
        selectIcon.setTag(panelMember);
        // Background choice: registered without a device uses panelalphamidr14 plus avatar
        // handling, registered with a device uses phonepink, and unregistered with a device uses
        // panelalphamidr14 and sets refreshState.
        if (panelMember.registrationId != null) {
            if (panelMember.deviceId == null) {
                app.setBackgroundCompat(selectIconBox, ResourcesCompat.getDrawable(resources, R.drawable.panelalphamidr14, null));
                if (panelMember.avatarKey != null) {
                    panelMember.avatarCache.add(panelMember.avatarInfo.avatarUrl);
                    if (bigTimeTag) {
                        clock.formatShortElapsedNow(panelMember.avatarInfo.avatarPath);
                    } else {
                        clock.formatDateTimeShort(panelMember.avatarInfo.avatarPath, "");
                    }
                }
            } else {
                app.setBackgroundCompat(selectIconBox, ResourcesCompat.getDrawable(resources, R.drawable.phonepink, null));
            }
        } else if (panelMember.deviceId != null) {
            app.setBackgroundCompat(selectIconBox, ResourcesCompat.getDrawable(resources, R.drawable.panelalphamidr14, null));
            sectionAdapter.endIndex = 10;
        } else {
            app.setBackgroundCompat(selectIconBox, ResourcesCompat.getDrawable(resources, R.drawable.panelalphamidr14, null));
        }
        // Keep the signed-in member's record in step with this device
        if (app.currentMember.groupKey.equals(panelMember.groupKey)) {
            app.currentMember.lastSeen = panelMember.lastSeen;
            app.currentMember.lastUpdate = panelMember.lastUpdate;
            app.currentMember.batteryLevel = panelMember.batteryLevel;
            app.currentMember.accuracy = panelMember.accuracy;
            app.currentMember.regTime = panelMember.regTime;
            if (selfMember == null) {
                selfMember = panelMember;
            }
        }
    } catch (Exception e) {
        app.logError(logTag, e, null);
    }
    return panelLayout;
}

/**
 * This reads isRedrawingPlaces, which createSectionView sets when it binds the signed-in member's
 * panel. Both branches end by attaching views and refreshing the group header.
 */
public void refreshSections() {
    final String logTag = String.format("%s.renderSectionsDefault: ", "MemberIconsGrid");
    contentBox.logo.setVisibility(View.GONE);
    if (!sectionAdapter.isRedrawingPlaces) {
        hideAllSections();
        // Places are shown only when the holder has at least one entry.
        if (pendingSection.itemCount > 0) {
            pendingSection.showHeaderOnly();
        } else {
            pendingSection.hide();
        }
    } else {
        // This log line is written only when verbose logging is on.
        if (app.logSettings.verbose) {
            AppEventLogger.log(app, logTag, logTag, "renderSectionsDefault closeAllSections", AppLogger.RENDER_EVENT);}
        showDefaultSections();
    }
    attachVisibleViews();
    sectionAdapter.updateMyGroupHeader();
}

    public class MembersSection extends SectionBase {
        public MembersSection(ViewGroup parent, final LevActivity_Main.MobilityGroup host) {
            // Log prefix shared by every listener in this section.
            String tag = String.format("%s.GroupSectionAllMembers: ", "MemberIconsGrid");
            title = resources.getString(app.isWaiting ? R.string.section_users : R.string.section_members);
            this.host = host;
            container = parent;
            int screenWidthDp = app.getSmallestScreenWidthDp();

            // Every view lookup below searches the supplied parent, so it must already hold the
            // members section layout.
            headerLayout = container.findViewById(R.id.llGroupSectionAllMembers);
            headerLayout.setVisibility(View.GONE);
            headerLayout.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("ApplySharedPref")
                public void onClick(View v) {
                    try {
                        // Steps in this branch only run while hasClickedMembers is set.
                        if (outerRenderer().app.hasClickedMembers) {
                            // First click only: remember it and show the section chooser instead
                            outerRenderer().app.hasClickedMembers = false;
                            // commit() writes synchronously, which is why ApplySharedPref is
                            // suppressed. The value stored is the false just assigned.
                            outerRenderer().app.prefs.edit().putBoolean("FirstClickMembers", app.hasClickedMembers).commit();
                            // The flag is cleared before this call. The long-click handler's
                            // performClick therefore takes the toggle branch and cannot loop back
                            // here.
                            headerLayout.performLongClick();
                        } else {
                            // Expanded state is read from the detail view's visibility, not from
                            // the expanded field.
                            boolean membersSectionExpanded = (detailLayout.getVisibility() == View.VISIBLE);
                            app.logDebug(tag, "pressed llGroupSectionAllMembers" + (membersSectionExpanded ? " HIDE" : " SHOW"), AppLogger.DEBUG_LEVEL, R.id.llGroupSectionAllMembers);
                            if (membersSectionExpanded) {
                                if (app.settings.traceSections) {
                                    app.logDebug(tag, "renderSectionsDefault via llGroupSectionAllMembers HIDE", AppLogger.DEBUG_LEVEL, R.id.llGroupSectionAllMembers);
                                }
                                refreshSections();
                            } else {
                                // openSection runs last so the header and detail views it makes
                                // visible are the final state after the other sections are hidden.
                                showDefaultSections();
                                hideAllSections();
                                openSection();
                            }
                        }
                    } catch (Exception e) {
                        app.logError(tag, e, null);
                    }
                }
            });
            headerLayout.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    app.logDebug(tag, "pressed(long) llGroupSectionAllMembers", AppLogger.DEBUG_LEVEL, R.id.llGroupSectionAllMembers);
                    String title = resources.getString(app.isWaiting ? R.string.section_users : R.string.section_members);
                    showSectionHelp(title, "members");
                    // Re-enters the click handler, so a long press both selects the section and
                    // toggles it open or closed.
                    headerLayout.performClick();
                    return true;
                }
            });
            detailLayout = container.findViewById(R.id.llGroupSectionAllMembersDetail);
            // An empty listener still makes the detail area clickable, so taps on it are consumed
            // rather than passed to the parent.
            detailLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                }
            });
            detailLayout.setVisibility(View.GONE);
            memberGrid = container.findViewById(R.id.gridGroupSectionAllMembers);

            // Members are listed one per row. removeAllViewsInLayout skips the layout request,
            // which the invalidate further down makes up for.
            memberGrid.setColumnCount(1);
            memberGrid.removeAllViewsInLayout();
            memberGrid.setVisibility(View.VISIBLE);
            menuGrid = container.findViewById(R.id.gridGroupSectionAllMembersMenu);
            // One menu column per 104 dp of the smallest screen width. For example, 360 dp gives 3
            // columns and 600 dp gives 5.
            menuGrid.setColumnCount(screenWidthDp / 104);
            menuGrid.setVisibility(View.VISIBLE);

            headerClosedLayout = container.findViewById(R.id.rlGroupSectionAllMembersHeaderClosed);
            headerClosedLayout.setVisibility(View.VISIBLE);
            closedHeaderText = container.findViewById(R.id.txtGroupSectionAllMembersHeaderClosed);
            closedHeaderText.setVisibility(View.VISIBLE);
            openHeaderText = container.findViewById(R.id.txtGroupSectionAllMembersHeaderOpen);
            openHeaderText.setVisibility(View.GONE);
            // Index 0 is the left compound drawable; it is null if none is set.
            icon = openHeaderText.getCompoundDrawables()[0];
            // Replaces the string-resource title set above with the header view's own text.
            title = openHeaderText.getText().toString();

            memberGrid.invalidate();

            viewStyleToggle = container.findViewById(R.id.tbAllMembersViewStyle);
            viewStyleToggle.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    app.logDebug(tag, "pressed tbAllMembersViewStyle", AppLogger.DEBUG_LEVEL, R.id.tbAllMembersViewStyle);
                    // Used as a plain button, so the checked state is reset after each press.
                    viewStyleToggle.setChecked(false);
                    new SortDialog(sectionAdapter, null, null, null, app.mainActivity, false);
                }
            });
            viewModeToggle = container.findViewById(R.id.tbAllMembersViewMode);
            viewModeToggle.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    app.logDebug(tag, "pressed tbAllMembersViewMode", AppLogger.DEBUG_LEVEL, R.id.tbAllMembersViewMode);
                    viewModeToggle.setChecked(false);
                    new ViewModeDialog(sectionAdapter, null, null, null, app.mainActivity);
                }
            });

            absTimestampsToggle = container.findViewById(R.id.tbAllMembersShowAbsTimestamps);
            absTimestampsToggle.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    app.logDebug(tag, "pressed tbAllMembersShowAbsTimestamps", AppLogger.DEBUG_LEVEL, R.id.tbAllMembersShowAbsTimestamps);
                    // The adapter is the source of truth. After the setter runs, both this toggle
                    // and the settings panel's toggle are re-read from isCancelled.
                    outerRenderer().sectionAdapter.toggleAbsTimestamps(absTimestampsToggle.isChecked());
                    TabPageGroupFragment adapter = sectionAdapter;
                    adapter.groupInfo.cacheEntry.absTimestampsButton.setChecked(adapter.isCancelled);
                    absTimestampsToggle.setChecked(outerRenderer().sectionAdapter.isCancelled);
                    sectionAdapter.getMyGroupDevices();
                }
            });
            // Initial checked state mirrors the adapter, matching the listener's read-back.
            absTimestampsToggle.setChecked(sectionAdapter.isCancelled);
            showAllToggle = container.findViewById(R.id.tbAllMembersShowAll);
            showAllToggle.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    app.logDebug(tag, "pressed tbAllMembersShowAll", AppLogger.DEBUG_LEVEL, R.id.tbAllMembersShowAll);
                    outerRenderer().sectionAdapter.toggleAllMembers(showAllToggle.isChecked());
                    // Reflects whatever the adapter accepted, which may differ from the pressed
                    // state.
                    showAllToggle.setChecked(outerRenderer().sectionAdapter.isDirty);
                    sectionAdapter.getMyGroupDevices();
                }
            });
            showAllToggle.setChecked(sectionAdapter.isDirty);
            // Logged-in non-pro accounts never get show-all. The adapter is also forced off, so a
            // hidden filter cannot stay active.
            if (app.isLoggedIn && !app.account.isPro) {
                showAllToggle.setVisibility(View.GONE);
                sectionAdapter.toggleAllMembers(false);
                showAllToggle.setChecked(false);
            } else {
                showAllToggle.setVisibility(View.VISIBLE);
            }

            backToggle = container.findViewById(R.id.tbAllmembersBack);
            backToggle.setVisibility(View.GONE);
            backToggle.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    app.logDebug(tag, "pressed tbAllmembersBack", AppLogger.DEBUG_LEVEL, R.id.tbAllmembersBack);
                    backToggle.setChecked(false);
                    collapseIfOpen();
                }
            });
            addMemberToggle = container.findViewById(R.id.tbAllMembersAddMember);
            addMemberToggle.setVisibility(app.isReadOnly ? View.GONE : View.VISIBLE);
            addMemberToggle.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    app.logDebug(tag, "pressed tbAllMembersAddMember", AppLogger.DEBUG_LEVEL, R.id.tbAllMembersAddMember);
                    addMemberToggle.setChecked(false);
                    DatabaseHelper.MemberTable inventory = app.database.members;
                    final DatabaseHelper.MemberTable.MemberRecord gm = inventory.findByGroup(sectionAdapter.groupInfo.groupRow);
                    Lev_ThisApplication.LocatedDevice device = toSensorState(gm);
                    new EditMemberDialog(sectionAdapter, device, 1);
                }
            });
            addMemberToggle.setVisibility(View.GONE);
            inviteToggle = container.findViewById(R.id.tbAllMembersInvite);
            inviteToggle.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    app.logDebug(tag, "pressed tbAllMembersInvite", AppLogger.DEBUG_LEVEL, R.id.tbAllMembersInvite);
                    app.mainActivity.drawerLayout.closeDrawers();
                    inviteToggle.setChecked(false);
                    // A running invite flow is left untouched, so it keeps the role id it started
                    // with.
                    if (!sectionAdapter.isDragging) {
                        TabPageGroupFragment adapter = sectionAdapter;
                        // A null role id starts the plain member invite. The tutor button below
                        // sets its own value.
                        adapter.inviteRoleId = null;
                        adapter.showInviteDialog();
                    }
                    inviteToggle.setHint(null);
                    outerRenderer().app.mainActivity.updateHintDrawable(inviteToggle);
                    collapseIfOpen();
                }
            });
            final String inviteText = resources.getString(app.isWaiting ? R.string.member_menu_invite_user : R.string.menu_invitemember);
            inviteToggle.setTextOff(inviteText);
            inviteToggle.setTextOn(inviteText);
            inviteToggle.setText(inviteText);
            addTutorToggle = container.findViewById(R.id.tbAllMembersAddTutor);
            addTutorToggle.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    app.logDebug(tag, "pressed tbAllMembersAddTutor", AppLogger.DEBUG_LEVEL, R.id.tbAllMembersAddTutor);
                    app.mainActivity.drawerLayout.closeDrawers();
                    addTutorToggle.setChecked(false);
                    if (!sectionAdapter.isDragging) {
                        sectionAdapter.inviteRoleId = -5L;
                        sectionAdapter.showInviteDialog();
                    }
                    addTutorToggle.setHint(null);
                    outerRenderer().app.mainActivity.updateHintDrawable(addTutorToggle);
                    collapseIfOpen();
                }
            });
            instructionsText = container.findViewById(R.id.txtGroupSectionAllMembersInstructions);

            // Invite controls need both the group's canInvite and a writable app. Otherwise the
            // instructions are hidden as well.
            if (host.isOwner && !app.isReadOnly) {
                inviteToggle.setVisibility(View.VISIBLE);
                addTutorToggle.setVisibility(View.GONE);
                instructionsText.setVisibility(View.VISIBLE);
                instructionsText.setText(String.format("%s", resources.getString(R.string.realmembers_instructions)));
            } else {
                inviteToggle.setVisibility(View.GONE);
                addTutorToggle.setVisibility(View.GONE);
                instructionsText.setVisibility(View.GONE);
            }

            // The menu grid only holds the buttons that are currently visible
            menuGrid.removeAllViews();
            // Visibility must be final before this point. The order of these adds is the button
            // order in the menu grid.
            if (backToggle.getVisibility() == View.VISIBLE) {
                menuGrid.addView(backToggle);
            }
            if (addMemberToggle.getVisibility() == View.VISIBLE) {
                menuGrid.addView(addMemberToggle);
            }
            if (inviteToggle.getVisibility() == View.VISIBLE) {
                menuGrid.addView(inviteToggle);
            }
            if (viewStyleToggle.getVisibility() == View.VISIBLE) {
                menuGrid.addView(viewStyleToggle);
            }
            if (viewModeToggle.getVisibility() == View.VISIBLE) {
                menuGrid.addView(viewModeToggle);
            }
            if (absTimestampsToggle.getVisibility() == View.VISIBLE) {
                menuGrid.addView(absTimestampsToggle);
            }
            if (showAllToggle.getVisibility() == View.VISIBLE) {
                menuGrid.addView(showAllToggle);
            }
        }

        public void openSection() {
            // A validUntil equal to now still counts as valid; only a strictly earlier value falls
            // back.
            long validUntil = host.groupRow.validUntil;
            long now = clock.nowMillis();
            // An expired group falls back to the default section layout
            if (validUntil < now) {
                refreshSections();
                return;
            }
            prepareExpansion();
            String tag = String.format("%s.GroupSectionAllMembers.openSection: ", "MemberIconsGrid");
            // The monitor service may not exist yet, and then it is skipped.
            if (app.serviceMonitor != null) app.serviceMonitor.setActive(true);

            headerLayout.setVisibility(View.VISIBLE);
            detailLayout.setVisibility(View.VISIBLE);
            setViewWidth(headerLayout, LinearLayout.LayoutParams.MATCH_PARENT);
            setViewHeight(headerLayout, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Set only after both views are visible, so collapseIfOpen sees a consistent state.
            expanded = true;

            absTimestampsToggle.setChecked(host.tabPage.isCancelled);
            // Parsed as (logged in and not pro) or not (colour4 > colour2 + colour3). For example,
            // colour2=3, colour3=2 and colour4=5 hides the toggle.
            showAllToggle.setVisibility(app.isLoggedIn && !app.account.isPro || !(host.colour4 > host.colour2 + host.colour3) ? View.GONE : View.VISIBLE);
            // Hiding show-all also clears it in the adapter, so members are not filtered by an
            // option the user cannot see.
            if (showAllToggle.getVisibility() == View.GONE) {
                sectionAdapter.toggleAllMembers(false);
                showAllToggle.setChecked(false);
            } else {
                showAllToggle.setChecked(host.tabPage.isDirty);
            }

            addTutorToggle.setVisibility(View.GONE);
            host.tabPage.getMyGroupDevices();
            host.tabPage.updateMyGroupHeader();

            // Must follow the detail visibility change, because updateVisibility keys off the
            // detail view.
            updateVisibility();
            host.tabPage.redrawGroupHeader();
        }

        /**
         * Returns whether a collapse happened, so callers can tell if the press was consumed.
         */
        public boolean collapseIfOpen() {
            if (expanded) {
                refreshSections();
                return true;
            }
            return false;
        }

        /**
         * The open header text is hidden in both states. The closed header and its text show only
         * while the detail is hidden.
         */
        public void updateVisibility() {
            final boolean membersSectionExpanded = (detailLayout.getVisibility() == View.VISIBLE);
            if (membersSectionExpanded) {
                closedHeaderText.setVisibility(View.GONE);
                headerClosedLayout.setVisibility(View.GONE);
                openHeaderText.setVisibility(View.GONE);
            } else {
                openHeaderText.setVisibility(View.GONE);
                closedHeaderText.setVisibility(View.VISIBLE);
                headerClosedLayout.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Keeps both header texts and the title in step.
         */
        public void setHeaderText(String str) {
            openHeaderText.setText(str);
            closedHeaderText.setText(str);
            title = str;
        }

        /**
         * Inside the anonymous listeners `this` is the listener, so they reach the renderer
         * through this accessor.
         */
        final GroupSectionRenderer outerRenderer() {
            return GroupSectionRenderer.this;
        }

        public GridLayout memberGrid;
        public GridLayout menuGrid;
        public LinearLayout headerLayout;
        public LinearLayout detailLayout;
        public TextView openHeaderText;
        public TextView closedHeaderText;
        public ToggleButton viewStyleToggle;
        public ToggleButton viewModeToggle;
        public ToggleButton absTimestampsToggle;
        public ToggleButton showAllToggle;
        public ToggleButton inviteToggle;
        public ToggleButton addTutorToggle;
        public RelativeLayout headerClosedLayout;
        public ToggleButton backToggle;
        public ToggleButton addMemberToggle;
        public ViewGroup container;
        public int itemCount;
        public TextView instructionsText;
    }


    // Static, so a single value is shared by every renderer instance. appState below belongs to
    // this instance only.
    public static Lev_ThisApplication.LocatedDevice sharedState;
    public MemberCell memberCell;
    public BlankGroupSection blankSection;
    public ExpandableGridSection gridSection;
    /**
     * Section for scanning nearby Bluetooth LE devices. Only devices recognised by
     * BMDevice.isBMDevice are listed, one row per MAC address.
     */
    public class SensorSection extends SectionBase {

        public boolean scanning;
        /**
         * Timer callback that ends a running scan. Any exception is logged here so that nothing is
         * thrown back into the timer.
         */
        public final Runnable scanTick;
        public ScanCallback scanCallback;
        public BluetoothAdapter.LeScanCallback leScanCallback;
        public ViewGroup deviceGroup;
        public LinearLayout header;
        public LinearLayout detailLayout;
        public GridLayout filterGrid;
        public GridLayout personalList;
        public GridLayout packageList;
        public GridLayout typeGrid;
        public GridLayout menuGrid;
        public RelativeLayout headerClosedLayout;
        public TextView headerClosedText;
        public TextView headerOpenText;
        public ToggleButton backToggle;
        public ToggleButton scanLogToggle;
        public TextView logView;
        public String logText;
        public final LinearLayout deviceList;
        public ToggleButton scanToggle;
        public ToggleButton clearToggle;
        public ToggleButton sortToggle;
        public final LinearLayout allPanel;
        public ToggleButton scanNowToggle;
        public TextView countView;
        public final LinearLayout fixedTab;
        public final LinearLayout midPanel;
        public final LinearLayout farPanel;
        public final LinearLayout unknownPanel;
        public final LinearLayout moreTab;
        public final ToggleButton allFilter;
        public final ToggleButton nearFilter;
        public final ToggleButton midFilter;
        public final ToggleButton farFilter;
        public final ToggleButton tabVehicleToggle;
        public final ToggleButton tabMoreToggle;
        public List<BluetoothDevice> foundDevices;
        // Devices listed in the four lists, in total and per list.
        public int sensorCount;
        public int categoryOneCount;
        public int categoryTwoCount;
        public int categoryThreeCount;
        public int categoryFourCount;

        public SensorSection(ViewGroup container, LevActivity_Main.MobilityGroup item) {
            // Timer callback that ends a scan. Exceptions are logged, not rethrown, so a failure
            // here never escapes the posted runnable.
            scanTick = new Runnable() {
                @Override
                public void run() {
                    final String methodName = "MemberIconsGrid".concat(".tmrScanOnTick.run: ");
                    try {
                        SensorSection.this.setScanning(false, 307);
                    } catch (Exception ex) {
                        GroupSectionRenderer.this.app.logException(methodName, ex, null);
                    }
                }
            };
            scanCallback = null;
            leScanCallback = null;

            final String methodNameSensors = String.format("%s.GroupSectionSensors: ", "MemberIconsGrid");
            final int sdk = Build.VERSION.SDK_INT;

            // API 21 and up uses the ScanCallback API. API 18 to 20 uses the older LeScanCallback.
            // Below 18 neither callback is created and both stay null.
            if (sdk >= 21) {
                if (scanCallback == null) {
                    scanCallback = new ScanCallback() {
                        @Override
                        public void onScanResult(int callbackType, final ScanResult result) {
                            super.onScanResult(callbackType, result);
                            // Scan results arrive off the UI thread. addScannedDevice changes
                            // views, so it is posted to the main activity. A result that arrives
                            // while mainActivity is null is dropped.
                            Activity ac = GroupSectionRenderer.this.app.mainActivity;
                            if (ac != null) {
                                ac.runOnUiThread(new Runnable() {
                                    public void run() {
                                        addScannedDevice(SensorSection.this, result.getDevice(),
                                                result.getRssi(),
                                                result.getScanRecord().getBytes());
                                    }
                                });
                            }
                        }

                        // Batch results and scan failures only reach the base class. Batched
                        // results never add rows to the list.
                        public void onBatchScanResults(List<ScanResult> results) {
                            super.onBatchScanResults(results);
                        }

                        public void onScanFailed(int errorCode) {
                            super.onScanFailed(errorCode);
                        }
                    };
                }
            } else if (sdk >= 18 && leScanCallback == null) {
                leScanCallback = new BluetoothAdapter.LeScanCallback() {
                    public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                        Activity ac = GroupSectionRenderer.this.app.mainActivity;
                        if (ac != null) {
                            ac.runOnUiThread(new Runnable() {
                                public void run() {
                                    addScannedDevice(SensorSection.this, device, rssi, scanRecord);
                                }
                            });
                        }
                    }
                };
            }

            title = resources.getString(R.string.section_sensors);
            host = item;
            deviceGroup = container;

            int widthDP = app.getSmallestScreenWidthDp();

            header = (LinearLayout) container.findViewById(R.id.llGroupSectionSensors);
            header.setVisibility(View.GONE);
            header.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // On the first click while the flag is set, the flag is cleared and saved
                        // before the long click runs. The long-click handler calls performClick,
                        // so clearing the flag first is what stops the two handlers from calling
                        // each other forever.
                        if (owner().app.hasClickedSensors) {
                            owner().app.hasClickedSensors = false;
                            owner().app.prefs.edit().putBoolean("FirstClickSensors", app.hasClickedSensors).commit();
                            header.performLongClick();
                            return;
                        }
                        // True when the detail panel is open, so this click collapses the section
                        // rather than opening it.
                        boolean hidden = (detailLayout.getVisibility() == View.VISIBLE);

                        app.logDebug(methodNameSensors, "pressed llGroupSectionSensors" + (hidden ? " HIDE" : " SHOW"),
                                AppLogger.CATEGORY_UI, R.id.llGroupSectionSensors);

                        if (hidden) {
                            if (app.settings.verbose) {
                                app.logDebug(methodNameSensors, "renderSectionsDefault via llGroupSectionSensors HIDE",
                                        AppLogger.CATEGORY_UI, R.id.llGroupSectionSensors);
                            }
                            refreshSections();
                            return;
                        }
                        showDefaultSections();
                        hideAllSections();
                        openSection();
                    } catch (Exception ex) {
                        app.logException(methodNameSensors, ex, null);
                    }
                }
            });
            header.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    app.logDebug(methodNameSensors, "pressed(long) llGroupSectionSensors",
                            AppLogger.CATEGORY_UI, R.id.llGroupSectionSensors);
                    // Selects the contacts section and then replays a normal click on this header.
                    GroupSectionRenderer.this.showSectionHelp(resources.getString(R.string.section_contacts), "contacts");
                    header.performClick();
                    return true;
                }
            });
            detailLayout = (LinearLayout) container.findViewById(R.id.llGroupSectionSensorsDetail);
            // An empty listener still makes the view clickable, so taps on the panel are consumed
            // here and do not reach the views behind it.
            detailLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            detailLayout.setVisibility(View.GONE);
            filterGrid = (GridLayout) container.findViewById(R.id.gridGroupSectionSensorsFixedList);
            filterGrid.setColumnCount(1);
            filterGrid.removeAllViewsInLayout();
            filterGrid.setVisibility(View.VISIBLE);

            personalList = (GridLayout) container.findViewById(R.id.gridGroupSectionSensorsPersonalList);
            personalList.setColumnCount(1);
            personalList.removeAllViewsInLayout();
            personalList.setVisibility(View.VISIBLE);

            packageList = (GridLayout) container.findViewById(R.id.gridGroupSectionSensorsPackageList);
            packageList.setColumnCount(1);
            packageList.removeAllViewsInLayout();
            packageList.setVisibility(View.VISIBLE);

            typeGrid = (GridLayout) container.findViewById(R.id.gridGroupSectionSensorsVehicleList);
            typeGrid.setColumnCount(1);
            typeGrid.removeAllViewsInLayout();
            typeGrid.setVisibility(View.VISIBLE);

            menuGrid = (GridLayout) container.findViewById(R.id.gridGroupSectionSensorsMenu);
            // One menu column per 104 dp of the smallest screen width. For example, 411 dp gives 3
            // columns and 360 dp gives 3.
            menuGrid.setColumnCount(widthDP / 104);
            menuGrid.setVisibility(View.VISIBLE);

            headerClosedLayout = (RelativeLayout) container.findViewById(R.id.rlGroupSectionSensorsHeaderClosed);
            headerClosedLayout.setVisibility(View.VISIBLE);

            headerClosedText = (TextView) container.findViewById(R.id.txtGroupSectionSensorsHeaderClosed);
            headerClosedText.setVisibility(View.VISIBLE);

            headerOpenText = (TextView) container.findViewById(R.id.txtGroupSectionSensorsHeaderOpen);
            headerOpenText.setVisibility(View.VISIBLE);

            // Index 0 is the left compound drawable. The text shown in the header replaces the
            // title read from the string resource above.
            Drawable drawables = headerOpenText.getCompoundDrawables()[0];
            icon = drawables;
            title = headerOpenText.getText().toString();

            filterGrid.invalidate();
            personalList.invalidate();
            packageList.invalidate();
            typeGrid.invalidate();

            backToggle = (ToggleButton) container.findViewById(R.id.tbSensorsBack);
            backToggle.setVisibility(View.GONE);
            backToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.logDebug(methodNameSensors, "pressed tbSensorsBack",
                            AppLogger.CATEGORY_UI, R.id.tbSensorsBack);
                    backToggle.setChecked(false);
                    // Back only rebuilds the sections while this one is expanded.
                    if (SensorSection.this.expanded) {
                        owner().refreshSections();
                    }
                }
            });

            scanLogToggle = (ToggleButton) container.findViewById(R.id.tbSensorsScanLog);
            scanLogToggle.setVisibility(View.VISIBLE);
            scanLogToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SensorSection.this.logView.setVisibility((scanLogToggle.isChecked()) ? View.VISIBLE : View.GONE);
                }
            });

            logView = (TextView) container.findViewById(R.id.tvScanLog);

            logText = "";
            logView.setText("");
            logView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logView.setVisibility(View.GONE);
                    scanLogToggle.setChecked(false);
                }
            });

            logView.setVisibility(View.GONE);
            scanLogToggle.setChecked(false);

            deviceList = (LinearLayout) container.findViewById(R.id.llDeviceList);
            deviceList.removeAllViews();

            scanToggle = (ToggleButton) container.findViewById(R.id.tbSensorsScan);
            scanToggle.setVisibility(View.VISIBLE);
            scanToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.logDebug(methodNameSensors, "pressed tbSensorsScan",
                            AppLogger.CATEGORY_UI, R.id.tbSensorsScan);
                    // scanning still holds the state from before this click. This undoes the
                    // toggle's automatic flip, then scanning is switched to the opposite state.
                    scanToggle.setChecked(scanning);
                    if (scanning) {
                        BLE_scanning_OFF(SensorSection.this);
                    } else {
                        if (!scanning) {
                            setScanning(true, 307);
                        }
                    }
                }
            });
            clearToggle = (ToggleButton) container.findViewById(R.id.tbSensorsClear);
            clearToggle.setVisibility(View.VISIBLE);
            clearToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Scanning is stopped before the list is emptied. foundDevices is cleared
                    // together with the rows because addScannedDevice uses it to decide whether a
                    // device is known. A known device only updates an existing row, so clearing
                    // one without the other would leave devices that never reappear.
                    clearToggle.setChecked(false);
                    if (scanning) {
                        BLE_scanning_OFF(SensorSection.this);
                    }
                    logText = "";
                    appendLog(SensorSection.this.owner().resources.getString(R.string.sensors_scanning_list_cleared));
                    countView.setText(SensorSection.this.owner().resources.getString(R.string.sensors_scanning_list_cleared));
                    deviceList.removeAllViews();
                    foundDevices.clear();
                }

            });
            sortToggle = (ToggleButton) container.findViewById(R.id.tbSensorsSort);
            sortToggle.setVisibility(View.VISIBLE);

            sortToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sorting happens only when the toggle is switched on. Switching it off keeps
                    // the current order.
                    if (sortToggle.isChecked()) {
                        sortDeviceList();
                    }
                }
            });
            // On by default, so every scan result re-sorts the list by RSSI.
            sortToggle.setChecked(true);

            LinearLayout tabsLayout = (LinearLayout) container.findViewById(R.id.llSensorsTabs);
            tabsLayout.setVisibility(View.VISIBLE);

            allPanel = (LinearLayout) container.findViewById(R.id.llSensorsTabScan);
            allPanel.setVisibility(View.GONE);
            allPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            scanNowToggle = (ToggleButton) container.findViewById(R.id.tbSensorsScanNow);
            scanNowToggle.setVisibility(View.GONE);
            scanNowToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    scanNowToggle.setChecked(false);
                    // The poll time is recorded before the GPS toggle's click handler runs.
                    app.lastPollTime = clock.nowMillis();
                    app.mainActivity.gpsToggle.performClick();
                }
            });
            countView = (TextView) container.findViewById(R.id.tvSensorsScanListInfo);

            fixedTab = (LinearLayout) container.findViewById(R.id.llSensorsTabFixed);
            fixedTab.setVisibility(View.GONE);

            midPanel = (LinearLayout) container.findViewById(R.id.llSensorsTabPersonal);
            midPanel.setVisibility(View.GONE);
            midPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            farPanel = (LinearLayout) container.findViewById(R.id.llSensorsTabPackage);
            farPanel.setVisibility(View.GONE);

            unknownPanel = (LinearLayout) container.findViewById(R.id.llSensorsTabVehicle);
            unknownPanel.setVisibility(View.GONE);

            moreTab = (LinearLayout) container.findViewById(R.id.llSensorsTabMore);
            moreTab.setVisibility(View.GONE);

            allFilter = (ToggleButton) container.findViewById(R.id.tbSensorsTabScan);
            allFilter.setChecked(false);
            allFilter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // All filter tabs route through selectFilter, which receives the toggle that
                    // was pressed.
                    selectFilter((ToggleButton) v);
                }
            });

            nearFilter = (ToggleButton) container.findViewById(R.id.tbSensorsTabFixed);
            nearFilter.setChecked(false);
            nearFilter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectFilter((ToggleButton) v);
                }
            });

            midFilter = (ToggleButton) container.findViewById(R.id.tbSensorsTabPersonal);
            midFilter.setChecked(false);
            midFilter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectFilter((ToggleButton) v);
                }
            });

            farFilter = (ToggleButton) container.findViewById(R.id.tbSensorsTabPackage);
            farFilter.setChecked(false);
            farFilter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectFilter((ToggleButton) v);
                }
            });

            tabVehicleToggle = (ToggleButton) container.findViewById(R.id.tbSensorsTabVehicle);
            tabVehicleToggle.setChecked(false);
            tabVehicleToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectFilter((ToggleButton) v);
                }
            });

            tabMoreToggle = (ToggleButton) container.findViewById(R.id.tbSensorsTabMore);
            tabMoreToggle.setChecked(false);
            tabMoreToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectFilter((ToggleButton) v);
                }
            });

            TextView textView = (TextView) container.findViewById(R.id.txtGroupSectionSensorsInstructions);

            // backToggle was set to GONE above, so while the constructor runs the menu grid is
            // left empty.
            menuGrid.removeAllViews();
            if (backToggle.getVisibility() == View.VISIBLE) {
                menuGrid.addView(backToggle);
            }

            selectFilter(allFilter);
            foundDevices = new ArrayList<>();

            if (scanning) {
                setScanning(false, 307);
            }
        }

        /**
         * Does nothing unless a scan is in progress.
         */
        public static void BLE_scanning_OFF(SensorSection section) {
            if (section.scanning) {
                section.setScanning(false, 307);
            }
        }

        // Adds or refreshes the row of a scanned Blue Maestro device in the device list.
        public static void addScannedDevice(SensorSection section, BluetoothDevice device, int rssi, byte[] scanRecord) {
            Locale locale = section.owner().app.locale;
            String.format(locale, "%s.addDeviceObject_BlueMaestro_UI: ", "MemberIconsGrid");

            boolean known = false;
            // Devices are matched by MAC address with a linear search of foundDevices.
            Iterator<BluetoothDevice> iterator = section.foundDevices.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().getAddress().equals(device.getAddress())) {
                    known = true;
                    break;
                }
            }

            ViewGroup group = null;
            ScanRecordData record;
            try {
                // A record that fails to parse, or that does not carry recognised manufacturer
                // data, is ignored completely. Such a device is never added to foundDevices.
                record = new ScanRecordData(scanRecord);
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
                record = null;
            }
            if (record == null || !BMDevice.isBMDevice(record.manufacturerData)) {
                return;
            }
            String.format(section.owner().app.locale, "%s.addDeviceObject_BlueMaestro_parse_UI: ", "MemberIconsGrid");

            String name = record.name;
            // The literal name "Unknown" counts as missing, so the adapter's own device name is
            // tried instead.
            if (name == null || name.equals("Unknown")) {
                name = null;
            }
            if (name == null) {
                name = device.getName();
            }
            if (name == null) {
                // A single retry, after a one-second pause only off the UI thread: scan results
                // arrive here through runOnUiThread, which must not be held. The name can still be
                // null afterwards and is passed on as null.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    SystemClock.sleep(1000L);
                }
                name = device.getName();
            }

            // The fourth byte of the manufacturer data holds the device version.
            byte version = record.manufacturerData[3];
            // This checks the adapter's name, not the resolved name. A device reporting that exact
            // name is always treated as version 1.
            if ("Tempo Disc T".equals(device.getName())) {
                version = 1;
            }
            BMDeviceMap map = BMDeviceMap.INSTANCE;
            BMDevice bmDevice = map.getBMDevice(device.getAddress());
            // An existing BMDevice for the address is reused only while its version matches. A
            // different version for the same address creates a new one through the map.
            if (bmDevice != null && version == bmDevice.getVersion()) {
                bmDevice.updateWithInfo(device);
            } else {
                bmDevice = map.createBMDevice(version, device);
            }
            try {
                // Manufacturer or scan-response data that is too short throws here. That exception
                // is caught, so the row is still shown or updated with whatever the BMDevice
                // holds.
                bmDevice.updateWithData(section.owner().clock.nowMillis(), rssi, name,
                        record.manufacturerData, record.scanResponseData);
            } catch (ArrayIndexOutOfBoundsException ex) {
                GroupSectionRenderer renderer = section.owner();
                DateUtils clock = renderer.clock;
                String.format(renderer.app.locale, "Device %s (%s) is still in development.", device.getAddress(),
                        device.getName());
                synchronized (clock) {}
            }

            // Rows are tagged with the device's MAC address. For a known device, only a row with a
            // matching tag is updated. If no such row exists, nothing is drawn.
            if (known) {
                if (section.owner().app.mainActivity != null) {
                    String address = device.getAddress();
                    ViewGroup list = section.deviceList;
                    String findTag = String.format("%s.findExistingDeviceViewGroup: ", "MemberIconsGrid");
                    int childCount = list.getChildCount();
                    for (int index = 0; index < childCount; index++) {
                        try {
                            ViewGroup child = (ViewGroup) list.getChildAt(index);
                            // A null child ends the search, and so does any exception, such as a
                            // child that is not a ViewGroup or has a non-String tag.
                            if (child == null) {
                                break;
                            }
                            String tag = (String) child.getTag();
                            if (tag != null && tag.equals(address)) {
                                group = child;
                                break;
                            }
                        } catch (Exception ex) {
                            section.owner().app.logException(findTag, ex, null);
                            break;
                        }
                    }
                    if (group != null) {
                        section.addDeviceView(device, bmDevice, group);
                    }
                }
            } else {
                // The device is recorded as found even when there is no main activity. Later
                // results for it then take the known path, which only updates an existing row.
                section.foundDevices.add(device);
                if (section.owner().app.mainActivity != null) {
                    // group is always null on this path, so showDeviceView receives no existing
                    // row for the device.
                    section.addDeviceView(device, bmDevice, group);
                }
            }
            // The list is re-sorted after every result while sorting is on.
            if (section.sortToggle.isChecked()) {
                section.sortDeviceList();
            }
        }

        public int reportDelay;
        public int matchMode;
        public int callbackType;

        /**
         * Expands the section. If the session's lastSeen is already in the past, the sections are
         * refreshed and this section stays closed.
         */
        public void openSection() {
            final String logTag = String.format("%s.GroupSectionSensors.openSection: ", "MemberIconsGrid");

            // Opening goes ahead only when host.session.lastSeen is at or after the current clock
            // time.
            if(host.groupRow.validUntil < clock.nowMillis()) {
                refreshSections();
                return;
            }

            prepareExpansion();

            // The scanner is created on first open and reused after that, so reopening does not
            // build a new one.
            if(deviceCache == null) deviceCache = new BluetoothScanner(app);
            header.setVisibility(View.VISIBLE);
            detailLayout.setVisibility(View.VISIBLE);
            setViewWidth(header, LinearLayout.LayoutParams.MATCH_PARENT);
            setViewHeight(header, LinearLayout.LayoutParams.WRAP_CONTENT);
            expanded = true;
            host.tabPage.getMyGroupDevices();
            host.tabPage.updateMyGroupHeader();
            updateHeaderVisibility();
            header.invalidate();
            // start scanning on open when the "all" filter is selected and no scan is running
            if(!scanning && allFilter.isChecked()){
                if(!scanning) setScanning(true, 307);
            }
        }
        /**
         * Puts the newest entry at the top, for example "[14:03:07.250] Scanning started" above
         * the older lines.
         */
        public void appendLog(String message) {
            logText = String.format("[%s] %s\n%s", clock.formatWithPattern(clock.nowMillis(), "HH:mm:ss.SSS"), message, logText);
            // Trimming keeps the first 4000 characters, so the oldest entries at the end are
            // dropped. The cut can fall in the middle of a line.
            if(logText.length() > 4000) logText = logText.substring(0, 4000);
            logView.setText(logText);
        }

        public BluetoothScanner deviceCache;
        public RepeatingTimer scanResult = null;

        /**
         * Starts or stops the LE scan and keeps the toggle, the count text, the log and the stop
         * timer in step with it. On Lollipop and later only advertisements with manufacturer id
         * companyId are reported.
         */
        @SuppressLint ("MissingPermission")
        /**
         * The renderer this section belongs to, for the static helpers that only hold the section.
         */
        final GroupSectionRenderer owner() {
            return GroupSectionRenderer.this;
        }

        public final void setScanning(boolean enable, int companyId) {
            final String logTag = "MemberIconsGrid" + ".scanLeDevice: ";
            // Without BLUETOOTH_ADMIN nothing is started or stopped. The scanning flag is left as
            // it was, and only the stop timer is halted.
            int result = PermissionCompat.checkSelfPermission(app.getApplicationContext(), Manifest.permission.BLUETOOTH_ADMIN);
            boolean gotPermission = (result == PackageManager.PERMISSION_GRANTED);
            if(!gotPermission) {
                appendLog(resources.getString(R.string.sensors_permission_bluetooth_admin_required));
                if(scanResult != null) scanResult.stop();
                return;
            }
            if(enable) {
                // The flag is set before the platform call, so the toggle and the count text show
                // "scanning" even when no scanner is available.
                scanning = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        // only report advertisements carrying this manufacturer id
                        List<ScanFilter> filters = new ArrayList<>();
                        ScanFilter.Builder scanFilter = new ScanFilter.Builder();
                        // An empty data array puts no condition on the payload bytes, so any
                        // advertisement that carries this id passes the filter.
                        scanFilter.setManufacturerData(companyId, new byte[]{});
                        filters.add(scanFilter.build());
                        ScanSettings.Builder scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // These settings need API 23. Every matching advertisement is
                            // reported, and a device counts as matched after a single
                            // advertisement.
                            scanSettings.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
                            scanSettings.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
                            scanSettings.setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT);
                        }
                        // A delay of 0 delivers each result at once instead of in batches.
                        scanSettings.setReportDelay(0L);
                        if (deviceCache != null && deviceCache.leScanner != null)
                            deviceCache.leScanner.startScan(filters, scanSettings.build(), scanCallback);
                    } catch (Exception ex) {synchronized (clock) {ex.getMessage();}}
                }
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    // The legacy API has no filter here, so companyId has no effect on this path.
                    if(deviceCache != null && deviceCache.adapter != null) deviceCache.adapter.startLeScan(leScanCallback);
                }
                scanToggle.setChecked(scanning);
                int deviceCount = foundDevices.size();
                // With 1 device this reads "Found 1 device : Scanning..". With 3 devices and no
                // scan running it reads "Found 3 devices ".
                countView.setText( String.format(app.locale, "Found %d device%s %s",  deviceCount, deviceCount == 1 ? "" : "s", scanning ? ": Scanning.." : "") );

                appendLog(resources.getString(R.string.sensors_scanning_started));
                // An existing timer is restarted. Otherwise a new one is made that calls scanTick,
                // so every scan started here is stopped again after the timer's 50000 ms period.
                if(scanResult != null) scanResult.start();
                else {
                    if (scanResult != null) scanResult.stop();
                    scanResult = null;
                    scanResult = new RepeatingTimer(new Handler(), scanTick, 50000);
                    scanResult.start();
                }
            }
            else {
                // Stopping uses the same callback objects that were passed when the scan started.
                scanning = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (deviceCache != null && deviceCache.leScanner != null)
                        deviceCache.leScanner.stopScan(scanCallback);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    if (deviceCache != null && deviceCache.adapter != null)
                        deviceCache.adapter.stopLeScan(leScanCallback);
                }
                scanToggle.setChecked(scanning);
                int deviceCount = foundDevices.size();
                countView.setText( String.format(app.locale, "Found %d device%s %s",  deviceCount, deviceCount == 1 ? "" : "s", scanning ? ": Scanning.." : "") );

                appendLog(resources.getString(R.string.sensors_scanning_stopped));
                if(scanResult != null) scanResult.stop();
            }
        }
        public ToggleButton filterToggle;
        public static ToggleButton getToggleOne(SensorSection section) { return section.nearFilter; }
        public static ToggleButton getToggleTwo(SensorSection section) { return section.midFilter; }
        public static ToggleButton getToggleThree(SensorSection section) { return section.farFilter; }
        public static ToggleButton getToggleFour(SensorSection section) { return section.tabVehicleToggle; }

        /**
         * Fills a list item for one found device and returns it. Pass viewGroup_Out to refill an
         * existing item, or null to inflate a new one and append it to deviceList. On an exception
         * the error is logged and the item is returned as far as it got, or null if inflation
         * failed.
         */
        public final ViewGroup addDeviceView(BluetoothDevice foundDevice,
                                              final BMDevice decodedSensor,
                                              final ViewGroup viewGroup_Out) {
            String logTag    = String.format(app.locale, "%s.addDeviceUI: ", "MemberIconsGrid");
            ViewGroup myUI  = null;
            try {
                // The count text is refreshed even when decodedSensor is null. In that case the
                // item is returned without being filled.
                int deviceCount = foundDevices.size();
                countView.setText( String.format(app.locale, "Found %d device%s %s", deviceCount, deviceCount == 1 ? "" : "s", scanning ? ": Scanning.." : "" ));
                myUI    = (viewGroup_Out == null)
                        ? (ViewGroup) LayoutInflater.from(context).inflate(R.layout.list_item_sensor, null)
                        : viewGroup_Out;

                if (decodedSensor != null) {
                    appendLog(String.format(app.locale, "V%d '%s' rssi = %d", decodedSensor.getVersion(), decodedSensor.getAddress(), decodedSensor.getRSSI()));
                    final TextView jsonView = (TextView) myUI.findViewById(R.id.tvJSON);
                    final TextView addToGroupView = (TextView) myUI.findViewById(R.id.tvAddToGroup);
                    final TextView groupLabelView = (TextView) myUI.findViewById(R.id.tvGroupLabel);
                    final TextView deviceUsedView = (TextView) myUI.findViewById(R.id.tvDeviceUsage);
                    final TextView typeIconView = (TextView) myUI.findViewById(R.id.tvDeviceTypeIcon);
                    final TextView typeIconView2 = (TextView) myUI.findViewById(R.id.tvDeviceTypeIcon2);
                    final TextView brandIconView = (TextView) myUI.findViewById(R.id.tvDeviceBrand);
                    typeIconView.setVisibility(View.GONE);
                    typeIconView2.setVisibility(View.GONE);
                    brandIconView.setVisibility(View.VISIBLE);
                    app.setTopDrawable(brandIconView, app.colorHelper.bluemaestroDrawable16);


                    decodedSensor.fromJSON(decodedSensor.toJSON());
                    decodedSensor.updateDeviceListItem(sectionAdapter, myUI);

                    addToGroupView.setVisibility( View.GONE);
                    groupLabelView.setVisibility( View.GONE);
                    final LinearLayout deviceItemLayout = (LinearLayout) myUI.findViewById(R.id.llDeviceListItem);
                    // Three tags are set on the item: the device address on llDeviceListItem, the
                    // member record (or null) on the group label, and the BluetoothDevice on
                    // rlDeviceListItem. The click handlers read these back later.
                    deviceItemLayout.setTag(foundDevice.getAddress());
                    String myTag = (String) deviceItemLayout.getTag();
                    final TextView locationView = (TextView) myUI.findViewById(R.id.tvSensorLocation);

                    DatabaseHelper.MemberTable.MemberRecord sensorInfo  = app.database.members.findBySensor(sectionAdapter.groupInfo.groupId, decodedSensor.getFullSensorID());
                    // A null tag marks a sensor that is not yet a member of this group. The click
                    // handler branches on this tag.
                    groupLabelView.setTag(sensorInfo);
                    if(sensorInfo == null) {
                        locationView.setVisibility( View.GONE);
                        groupLabelView.setVisibility( View.GONE);
                        // Only the group owner is offered the option to add an unknown sensor.
                        addToGroupView.setVisibility( (host.isOwner) ? View.VISIBLE : View.GONE);
                    }
                    else {
                        addToGroupView.setVisibility( View.GONE);
                        groupLabelView.setVisibility( View.VISIBLE);
                        groupLabelView.setText(sensorInfo.name);
                        locationView.setVisibility( View.VISIBLE);
                        // numberLocale keeps the decimal separator fixed. A position prints with
                        // six decimals, for example "51.500000, -0.120000 @" followed by the
                        // last-seen time.
                        locationView.setText(String.format(app.numberLocale, "%.06f, %.06f @%s", sensorInfo.latitude, sensorInfo.longitude, clock.formatDateTimeShort(sensorInfo.lastSeen, "?????")));

                        locationView.setTextColor(app.getStatusForDuration(sensorInfo.lastSeen));
                        Drawable statusIcon = app.colorHelper.getPanelDrawable(sensorInfo.status);
                        app.setTopDrawable(deviceUsedView, statusIcon);

                    }
                    RelativeLayout deviceTagItem = (RelativeLayout) myUI.findViewById(R.id.rlDeviceListItem);
                    deviceTagItem.setTag(foundDevice);
                    deviceTagItem.setOnClickListener(new View.OnClickListener() {
                        @SuppressLint("MissingPermission")
                        @Override
                        public void onClick(View v) {
                            final String logTag = String.format(app.locale, "%s.rlDeviceListItem.onClick: ", "MemberIconsGrid");
                            try {
                                jsonView.setVisibility(View.GONE);
                                BluetoothDevice btDevice = (BluetoothDevice) v.getTag();
                                // Scanning stops before any dialog opens, so the list does not
                                // change underneath it.
                                SensorSection.BLE_scanning_OFF(SensorSection.this);

                                DatabaseHelper.MemberTable.MemberRecord tagMember  = null;
                                if(groupLabelView.getTag() != null) {
                                    // already a member: show its details
                                    tagMember  = (DatabaseHelper.MemberTable.MemberRecord) groupLabelView.getTag();
                                    final Lev_ThisApplication.LocatedDevice sensorState = toSensorState(tagMember);
                                    MemberDetailDialog memberDetailDialog = new MemberDetailDialog(sectionAdapter, sensorState);
                                    memberDetailDialog.showDialog(false);
                                }
                                else if(host.isOwner) {
                                    // not yet in the group: prefill a new member from the sensor
                                    DatabaseHelper.MemberTable.MemberRecord member = app.database.members.findByGroup(sectionAdapter.groupInfo.groupRow);
                                    Lev_ThisApplication.LocatedDevice memberState = toSensorState(member);
                                    memberState.location.bluetoothAddress = decodedSensor.getAddress();
                                    memberState.location.fullSensorId = decodedSensor.getFullSensorID();
                                    memberState.location.sensorId = decodedSensor.getSensorID();
                                    memberState.location.status = 1L;
                                    memberState.location.version = (long) decodedSensor.getVersion();
                                    memberState.location.sensorJson = decodedSensor.toJSON();
                                    memberState.location.timestampUtcMs = decodedSensor.TimestampUTC_ms;
                                    Double latitude;
                                    Double longitude;

                                    // If the network client has no last location, latitude and
                                    // longitude stay null even when locationConfig is set. When
                                    // both times are equal, the network location is used.
                                    if (app.networkClient != null && app.networkClient.lastLocation != null) {
                                        // use the more recent of the two known locations
                                        LocationLogTable.LocationLogRow bestLoc = app.networkClient.lastLocation;
                                        if (app.locationConfig != null) {
                                            bestLoc = (app.locationConfig.locTimeMs > app.networkClient.lastLocation.locTimeMs)
                                                    ? app.locationConfig : app.networkClient.lastLocation;
                                        }
                                        latitude = bestLoc.latitude;
                                        longitude = bestLoc.longitude;
                                    } else {
                                        latitude = null;
                                        longitude = null;
                                    }
                                    memberState.location.latitude = latitude;
                                    memberState.location.longitude = longitude;
                                    memberState.location.name = decodedSensor.getName();
                                    memberState.location.address = decodedSensor.getAddress();
                                    // Versions 13, 23 and 27 each get their own icon colour. Any
                                    // other version gets grey.
                                    switch (decodedSensor.getVersion()) {
                                        case 13:
                                            memberState.location.mapIcon = "sensor_red_32";
                                            memberState.location.listIcon = "sensor_red_32";
                                            break;
                                        case 23:
                                            memberState.location.mapIcon = "sensor_blue_32";
                                            memberState.location.listIcon = "sensor_blue_32";
                                            break;
                                        case 27:
                                            memberState.location.mapIcon = "sensor_purple_32";
                                            memberState.location.listIcon = "sensor_purple_32";
                                            break;
                                        default:
                                            memberState.location.mapIcon = "sensor_grey_32";
                                            memberState.location.listIcon = "sensor_grey_32";
                                            break;
                                    }

                                    new EditMemberDialog(sectionAdapter, memberState, 5);
                                }


                                // This runs after either branch, and also when a non-owner taps a
                                // sensor that is not a member.
                                clearToggle.performClick();
                            } catch (Exception ex){app.logError(logTag, ex, null);}
                        }
                    });

                    deviceTagItem.setOnLongClickListener(new View.OnLongClickListener() {
                        @SuppressLint("MissingPermission")
                        @Override
                        public boolean onLongClick(View v) {
                            final String logTag = String.format(app.locale, "%s.rlDeviceListItem.onLongClick: ", "MemberIconsGrid");
                            final TextView json = jsonView;
                            int vis= jsonView.getVisibility();
                            json.setVisibility( (vis == View.VISIBLE ? View.GONE : View.VISIBLE)  );

                            SensorSection.BLE_scanning_OFF(SensorSection.this);
                            BluetoothDevice btDevice = (BluetoothDevice) v.getTag();
                            new Thread(new BMDownloader(app, BMDeviceMap.INSTANCE.getBMDevice(btDevice.getAddress()))).start();

                            // Returning true consumes the long press, so the normal click handler
                            // does not also run.
                            return true;
                        }
                    });
                }

                // A reused item is assumed to be in the list already, so only a newly inflated one
                // is appended.
                if(viewGroup_Out == null) deviceList.addView(myUI);
                return myUI;
            } catch (Exception ex) {app.logError(logTag, ex, null);}
            return myUI;
        }

        /**
         * Makes one pass over the list. The weaker item of each pair moves down, so after one call
         * the weakest signal is at the bottom. Repeated calls are needed for a full order. Nothing
         * is done with fewer than 2 items.
         */
        public void sortDeviceList() {
            final String logTag = String.format("%s.sortDeviceUI: ", "MemberIconsGrid");
            try {
                if (deviceList != null) {
                    int childCount = deviceList.getChildCount();
                    if (childCount >= 2) {
                        // one pass that moves a stronger-signal item below a weaker one up by one place
                        int lastIndex = childCount - 1;
                        ViewGroup current = (ViewGroup) deviceList.getChildAt(0);
                        // Every child must carry its BMDevice as the tag of llTagBMDevice. If one
                        // does not, the exception is logged and the pass stops with the list
                        // partly reordered.
                        byte rssi = ((BMDevice) current.findViewById(R.id.llTagBMDevice).getTag()).getRSSI();
                        for (int index = 0; index < lastIndex; index++) {
                            ViewGroup next = (ViewGroup) deviceList.getChildAt(index + 1);
                            byte nextRssi = ((BMDevice) next.findViewById(R.id.llTagBMDevice).getTag()).getRSSI();
                            // For RSSI values -80, -60, -70 the pass gives -60, -70, -80. The -80
                            // item keeps moving down because current only advances when no swap
                            // happens.
                            if (rssi < nextRssi) {
                                deviceList.removeViewAt(index);
                                deviceList.addView(current, index + 1);
                            } else {
                                current = next;
                                rssi = nextRssi;
                            }
                        }
                    }
                }
            } catch (Exception ex) {app.logError(logTag, ex, null);}
        }

        public void setTitle(String title)      {   headerOpenText.setText(title); headerClosedText.setText(title); this.title = title;  }
        /**
         * While the detail layout is visible, all three header text views are hidden.
         * headerOpenText is hidden in both states.
         */
        public void updateHeaderVisibility() {  boolean active = (detailLayout.getVisibility() == View.VISIBLE);
            if(active) {
                headerClosedText.setVisibility( View.GONE);
                headerClosedLayout.setVisibility( View.GONE);
                headerOpenText.setVisibility( View.GONE);
            } else {
                headerOpenText.setVisibility( View.GONE);
                headerClosedText.setVisibility( View.VISIBLE);
                headerClosedLayout.setVisibility( View.VISIBLE);
            }
        }

        /**
         * Leaves exactly one filter checked, namely activeGroup, and shows only the panel that
         * belongs to it.
         */
        public void selectFilter(ToggleButton activeGroup) {
            allFilter.setChecked(false);
            nearFilter.setChecked(false);
            midFilter.setChecked(false);
            farFilter.setChecked(false);
            tabVehicleToggle.setChecked(false);
            tabMoreToggle.setChecked(false);
            activeGroup.setChecked(true);
            // Panels are paired with toggles as follows: all with allPanel, near with fixedTab,
            // mid with midPanel, far with farPanel, tabVehicleToggle with unknownPanel, and
            // tabMoreToggle with moreTab.
            if(allFilter.isChecked())         allPanel    .setVisibility(View.VISIBLE); else allPanel    .setVisibility(View.GONE);
            if(nearFilter.isChecked())        fixedTab   .setVisibility(View.VISIBLE); else fixedTab   .setVisibility(View.GONE);
            if(midFilter.isChecked())         midPanel   .setVisibility(View.VISIBLE); else midPanel   .setVisibility(View.GONE);
            if(farFilter.isChecked())         farPanel   .setVisibility(View.VISIBLE); else farPanel   .setVisibility(View.GONE);
            if(tabVehicleToggle.isChecked())  unknownPanel.setVisibility(View.VISIBLE); else unknownPanel.setVisibility(View.GONE);
            if(tabMoreToggle.isChecked())     moreTab  .setVisibility(View.VISIBLE); else moreTab  .setVisibility(View.GONE);
        }
    }
    /**
     * Static, so one value is shared by all renderer instances.
     */
    public static Lev_ThisApplication.LocatedDevice sharedLocation;

    /**
     * Emoji status section. The header starts hidden, with only the closed header showing. A tap
     * either collapses the section or opens the emoji picker.
     */
    public class EmojiSection extends SectionBase {
        public LinearLayout headerLayout;
        public LinearLayout detailLayout;
        public RelativeLayout closedHeader;
        public TextView closedTitle;
        public ImageView closedTile;
        public ImageView closedIcon;
        public ViewGroup parentView;
        public Lev_ThisApplication.LocatedDevice group = null;
        public TextView openTitle;

        public EmojiSection(ViewGroup parentView, LevActivity_Main.MobilityGroup group) {
            // Produces the prefix "MemberIconsGrid.GroupSectionEmoji: ".
            String logPreamble = String.format("%s.GroupSectionEmoji: ", "MemberIconsGrid");
            // The title depends on app.isReady at construction time and is not re-read afterwards.
            this.title = app.isReady ? resources.getString(R.string.section_mystatus) : resources.getString(R.string.section_emoji);
            this.host = group;
            this.parentView = parentView;
            this.headerLayout = parentView.findViewById(R.id.llGroupSectionEmoji);
            this.headerLayout.setVisibility(View.GONE);
            this.headerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try
                    {
                        // Whether the detail is showing decides the meaning of the tap: collapse
                        // when open, pick an emoji when closed.
                        boolean visible = detailLayout.getVisibility() == View.VISIBLE;
                        app.logEvent(logPreamble,
                                "pressed llGroupSectionEmoji" + (visible ? " HIDE" : " SHOW"),
                                AppLogger.CATEGORY_UI, R.id.llGroupSectionEmoji);
                        if (visible) {
                            if (app.debugFlags.verbose)
                                app.logEvent(logPreamble, "renderSectionsDefault via llGroupSectionEmoji HIDE", AppLogger.CATEGORY_UI, R.id.llGroupSectionEmoji);
                            refreshSections();
                        }
                        else {
                            // Without a located device the tap does nothing beyond the log entry.
                            if (appState != null && appState.location != null)
                                new InviteSection(appState.location, host, null);
                        }
                    }
                    catch (Exception e){
                        // Any failure is logged and swallowed, so a bad tap never propagates out
                        // of the click handler.
                        app.logError(logPreamble, e, null);
                    }
                }
            });
            this.detailLayout = parentView.findViewById(R.id.llGroupSectionEmojiDetail);
            // An empty listener still makes the detail clickable. Taps on it are consumed here
            // instead of reaching the views behind it.
            this.detailLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            this.detailLayout.setVisibility(View.GONE);
            this.closedHeader = parentView.findViewById(R.id.rlGroupSectionEmojiHeaderClosed);
            this.closedHeader.setVisibility(View.VISIBLE);
            this.closedTitle = parentView.findViewById(R.id.txtGroupSectionEmojiHeaderClosed);
            this.closedTitle.setVisibility(View.VISIBLE);
            this.closedTile = parentView.findViewById(R.id.imgEmojiTileHeaderClosed);
            this.closedIcon = parentView.findViewById(R.id.imgEmojiHeaderClosed);
            this.openTitle = parentView.findViewById(R.id.txtGroupSectionEmojiHeaderOpen);
            this.openTitle.setVisibility(View.GONE);
            this.openTitle.setText(this.title);
            this.closedTitle.setText(this.title);
            // After this, title holds the text as the open-title view reports it, not the raw
            // resource string.
            this.title = this.openTitle.getText().toString();
            // Index 0 is the left compound drawable. It is null when the layout sets none.
            this.icon = openTitle.getCompoundDrawables()[0];
            this.title = this.openTitle.getText().toString();

            // Fills the closed-header tile and icon as soon as the views are bound.
            renderMyEmoji();
        }

        /**
         * Only the header views change here; the detail layout's visibility is left as it is. The
         * open title ends up GONE in both branches. When the detail is showing, the whole closed
         * header is hidden too.
         */
        public void toggleExpanded() {
            boolean visible = detailLayout.getVisibility() == View.VISIBLE;
            if (visible) {
                closedHeader.setVisibility(View.GONE);
                closedTitle.setVisibility(View.GONE);
                openTitle.setVisibility(View.GONE);
            } else {
                openTitle.setVisibility(View.GONE);
                closedHeader.setVisibility(View.VISIBLE);
                closedTitle.setVisibility(View.VISIBLE);
            }
        }

        public void renderMyEmoji() {
            String logPreamble = String.format("%s.renderMyEmoji: ", "MemberIconsGrid");
            // The group is captured now, on the calling thread. The posted runnable draws whatever
            // was current at this call, even if the header changes before it runs.
            this.group = null;
            if (host != null && host.tabPage != null && host.tabPage.groupHeader != null)
                this.group = host.tabPage.groupHeader.appState;
            // Posting defers the image changes until the view's UI thread handles them.
            this.parentView.post(new Runnable(){
                public void run() {
                    try {
                        // Skips drawing when no main activity is attached.
                        if (app.mainActivity == null) return;
                        // With no located group, the header shows a blank tile and the
                        // unknown-emoji icon.
                        if (group == null) {
                            closedTile.setImageDrawable(app.colorHelper.blank48);
                            closedIcon.setImageDrawable(app.colorHelper.getDrawableEmojiIcon("emoji_unknown_blue_pad_48", R.drawable.emoji_unknown_blue_pad_48));
                            return;
                        }

                        closedTile.setImageDrawable(app.colorHelper.getDrawableEmojiTileIcon(group.location.emojiId));
                        closedIcon.setImageDrawable(app.colorHelper.getDrawableEmojiUnknown(group.location.emojiId));
                    }
                    catch (Exception e) {
                        app.logError(logPreamble + "ParentView.post.run: ", e, null);
                    }
                }});
        }
    }

    /**
     * Messaging section. When closed, a tap opens a new-message dialog for the current device;
     * when open, a tap refreshes the sections.
     */
    public class MessagingSection extends SectionBase {
        public LinearLayout headerLayout;
        public LinearLayout detailLayout;
        public RelativeLayout closedHeader;
        public TextView closedTitle;
        public ViewGroup parentView;
        public TextView openTitle;

        public MessagingSection(ViewGroup parentView, LevActivity_Main.MobilityGroup group) {
            String logPreamble = String.format("%s.GroupSectionMessaging: ", "MemberIconsGrid");
            // Only a placeholder. The constructor ends by replacing it with the open-title text
            // from the layout.
            this.title = resources.getString(R.string.section_message);
            this.host = group;
            this.parentView = parentView;
            this.headerLayout = parentView.findViewById(R.id.llGroupSectionMessaging);
            this.headerLayout.setVisibility(View.GONE);
            this.headerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try
                    {
                        boolean visible = detailLayout.getVisibility() == View.VISIBLE;
                        app.logEvent(logPreamble,
                                "pressed llGroupSectionMessaging" + (visible ? " HIDE" : " SHOW"),
                                AppLogger.CATEGORY_UI, R.id.llGroupSectionMessaging);
                        if (visible) {
                            if (app.debugFlags.verbose)
                                app.logEvent(logPreamble, "renderSectionsDefault via llGroupSectionMessaging HIDE", AppLogger.CATEGORY_UI, R.id.llGroupSectionMessaging);
                            refreshSections();
                        }
                        else {
                            // The dialog needs a device with a location, so the tap is ignored
                            // without one.
                            if (appState != null && appState.location != null)
                                new NewMessageDialog(sectionAdapter, appState, null, null);
                        }
                    }
                    catch (Exception e){
                        app.logError(logPreamble, e, null);
                    }
                }
            });
            this.detailLayout = parentView.findViewById(R.id.llGroupSectionMessagingDetail);
            this.detailLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            this.detailLayout.setVisibility(View.GONE);
            this.closedHeader = parentView.findViewById(R.id.rlGroupSectionMessagingHeaderClosed);
            this.closedHeader.setVisibility(View.VISIBLE);
            this.closedTitle = parentView.findViewById(R.id.txtGroupSectionMessagingHeaderClosed);
            this.closedTitle.setVisibility(View.VISIBLE);
            this.openTitle = parentView.findViewById(R.id.txtGroupSectionMessagingHeaderOpen);
            this.openTitle.setVisibility(View.GONE);
            this.icon = openTitle.getCompoundDrawables()[0];
            this.title = this.openTitle.getText().toString();
        }

        /**
         * Same header rules as the emoji section. The open title is always GONE, and the closed
         * header shows only while the detail is hidden.
         */
        public void toggleExpanded() {
            boolean visible = detailLayout.getVisibility() == View.VISIBLE;
            if (visible) {
                closedTitle.setVisibility(View.GONE);
                closedHeader.setVisibility(View.GONE);
                openTitle.setVisibility(View.GONE);
            }
            else {
                openTitle.setVisibility(View.GONE);
                closedTitle.setVisibility(View.VISIBLE);
                closedHeader.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Map section. An expired group refreshes, the first tap ever goes through the long-click
     * path, and after that a tap opens member selection or collapses.
     */
    public class MapSection extends SectionBase {
        public LinearLayout headerLayout;
        public LinearLayout detailLayout;
        public TextView openTitle, closedTitle;
        public ViewGroup parentView;
        public RelativeLayout closedHeader;

        public MapSection(ViewGroup parentView, LevActivity_Main.MobilityGroup group) {
            String logPreamble = String.format("%s.GroupSectionMap: ", "MemberIconsGrid");
            // Only a placeholder. The constructor ends by replacing it with the open-title text
            // from the layout.
            this.title = resources.getString(R.string.section_map);
            this.host = group;
            this.parentView = parentView;
            this.headerLayout = parentView.findViewById(R.id.llGroupSectionMap);
            this.headerLayout.setVisibility(View.GONE);
            this.headerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try
                    {
                        // Both values are in milliseconds. An expired group only triggers a
                        // refresh, which skips the first-tap routing and the member dialog.
                        if (host.groupRow.expiryTime < clock.nowMillis())
                        {
                            if (app.debugFlags.verbose)
                                app.logEvent(logPreamble, "renderSectionsDefault via llGroupSectionMap group expired", AppLogger.CATEGORY_UI, R.id.llGroupSectionMap);
                            refreshSections();
                            return;
                        }
                        // The very first tap on the map header is routed through the long-click handler.
                        if (app.hasClickedMap) {
                            app.hasClickedMap = false;
                            app.preferences.edit().putBoolean("FirstClickMap", app.hasClickedMap).commit();
                            headerLayout.performLongClick();
                            return;
                        }
                        boolean visible = detailLayout.getVisibility() == View.VISIBLE;
                        app.logEvent(logPreamble,
                                "pressed llGroupSectionMap" + (visible ? " HIDE" : " SHOW"),
                                AppLogger.CATEGORY_UI, R.id.llGroupSectionMap);
                        // Opens member selection for this group on the main activity.
                        if (!visible) {
                            app.logEvent(logPreamble, "pressed llGroupSectionMap", AppLogger.CATEGORY_UI, R.id.llGroupSectionMap);
                            new SelectMemberDialog(host, app.mainActivity, true, false, false, false);
                        }
                        else {
                            if (app.debugFlags.verbose)
                                app.logEvent(logPreamble, "renderSectionsDefault via llGroupSectionMap HIDE", AppLogger.CATEGORY_UI, R.id.llGroupSectionMap);
                            refreshSections();
                        }
                    }
                    catch (Exception e){
                        app.logError(logPreamble, e, null);
                    }
                }
            });
            // Consumes the long click (returns true). performClick runs the normal tap path first,
            // then the detail opens. This cannot loop back here, because the tap handler clears
            // hasClickedMap before it calls performLongClick.
            this.headerLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    app.logEvent(logPreamble, "pressed(long) llGroupSectionMap", AppLogger.CATEGORY_UI, R.id.llGroupSectionMap);
                    headerLayout.performClick();
                    showSectionHelp(resources.getString(R.string.section_map), "map");
                    return true;
                }
            });
            this.detailLayout = parentView.findViewById(R.id.llGroupSectionMapDetail);
            this.detailLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            this.detailLayout.setVisibility(View.GONE);
            this.closedHeader = parentView.findViewById(R.id.rlGroupSectionMapHeaderClosed);
            this.closedHeader.setVisibility(View.VISIBLE);
            this.closedTitle = parentView.findViewById(R.id.txtGroupSectionMapHeaderClosed);
            this.closedTitle.setVisibility(View.VISIBLE);
            this.openTitle = parentView.findViewById(R.id.txtGroupSectionMapHeaderOpen);
            this.openTitle.setVisibility(View.GONE);
            this.icon = openTitle.getCompoundDrawables()[0];
            this.title = this.openTitle.getText().toString();
        }

        /**
         * Same header rules as the other sections. The open title is always GONE.
         */
        public void toggleExpanded() {
            boolean visible = detailLayout.getVisibility() == View.VISIBLE;
            if (visible) {
                closedTitle.setVisibility(View.GONE);
                closedHeader.setVisibility(View.GONE);
                openTitle.setVisibility(View.GONE);
            }
            else {
                openTitle.setVisibility(View.GONE);
                closedTitle.setVisibility(View.VISIBLE);
                closedHeader.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Holds the views and selection state of the places section. Nothing is bound here.
     */
    public class GroupPlacesSection extends SectionBase {
        public final GroupSectionRenderer renderer = GroupSectionRenderer.this;
        public GridLayout gridFirst;
        public GridLayout gridSecond;
        public LinearLayout emptyLayout;
        public ToggleButton addToggle;
        public ToggleButton toggleSilent;
        public ToggleButton editPlaceButton;
        public TextView gridLabel;
        public LinearLayout headerLayout;
        public TextView openTitle;
        public LinearLayout detailLayout;

        public ViewGroup parentView;

        public TextView gotoLabel;
        public ToggleButton gotoButton;
        public ToggleButton gotoToggle;
        public ToggleButton gotoText;

        public ToggleButton gotoEmptyButton;
        public ToggleButton primaryToggle;
        public boolean canGotoPlace = false;
        public RelativeLayout closedHeader;
        public TextView closedTitle;
        public GridLayout actionGrid;
        /**
         * The selected place, or null when none. renderMenuButtons shows the edit and timed
         * buttons only when it is set.
         */
        public DatabaseHelper.PlaceTable.PlaceRow selectedItem;
        /**
         * homePlaceId stays null until the constructor sets it. endTime and homeVisitTime start at
         * 0: no place selected, no visit seen.
         */
        public Long homePlaceId;
        public Long homeVisitTime = 0L;
        public DatabaseHelper.PlaceTable.PlaceRow endSlot;
        /**
         * Id of the place to select, kept so refreshSelection can reapply it.
         */
        public Long endTime = 0L;
        public ToggleButton gotoC;
        public ToggleButton gotoB;
        public ToggleButton placeStoryButton;
        public ToggleButton mapMembersToggle;
        public ToggleButton mapHomeButton;
        public ToggleButton toggleTimed;

        public void renderMenuButtons() {
            String logTAG = String.format("%s.GroupSectionPlaces(%s).renderMenuButtons: ", "MemberIconsGrid", sectionAdapter.groupInfo.description);
            DatabaseHelper.GotoTable.GroupRow patient = host.memberRow;
            // Without a member row nothing is rendered, and the views keep their previous state.
            if (patient == null) {
                return;
            }
            // A null gotoId is written back as 0 on the shared row, so the comparison below never
            // unboxes null. Any value of 0 or below is treated as no goto.
            if (patient.gotoId == null) {
                patient.gotoId = 0L;
            }

            String eta_text = "";
            DatabaseHelper.PlaceTable.PlaceRow selectedRow = null;

            if (host.memberRow.gotoId > 0) {
                StringBuilder eta_text_sb = new StringBuilder();
                // eta_text first holds a log tag, used only if formatting fails. On success it is
                // replaced by the name and ETA text; on failure, by the bad-goto message.
                eta_text = String.format("%s.toStringGoto: ", "MemberIconsGrid");
                try {
                    eta_text_sb.append(String.format("%s", patient.gotoName));
                    if (patient.gotoEta != null) {
                        eta_text_sb.append("\n").append(resources.getString(R.string.goto_eta)).append(" ").append(app.getETAtext(resources,  patient.gotoEta, "\n"));
                    }
                    eta_text = eta_text_sb.toString();
                } catch (Exception e) {
                    app.logError(eta_text, e, null);
                    eta_text = resources.getString(R.string.goto_bad_goto);
                }

                // The toggle shows the goto label, then the place name, then the ETA label and
                // formatted ETA on further lines when gotoEta is set.
                String toggleText = String.format("%s\n%s", resources.getString(R.string.places_menu_goto), eta_text);

                app.setToggleText(gotoText, toggleText);
                gotoText.setVisibility(View.VISIBLE);
                gotoEmptyButton.setVisibility(View.GONE);
                // gotoButton is hidden only in this branch. When no goto is set, its visibility is
                // left as it was.
                gotoButton.setVisibility(View.GONE);

            } else {
                gotoText.setVisibility(View.GONE);
                gotoEmptyButton.setVisibility(View.GONE);

            }

            if (selectedItem != null) {
                selectedRow = selectedItem;
                editPlaceButton.setVisibility(View.VISIBLE);
                toggleTimed.setVisibility(View.VISIBLE);
                addToggle.setVisibility(View.VISIBLE);
                gotoLabel.setVisibility(View.VISIBLE);

                actionGrid.setVisibility(View.VISIBLE);
                gridFirst.setVisibility(View.VISIBLE);
                emptyLayout.setVisibility(View.GONE);
                gridSecond.setVisibility(View.GONE);

                primaryToggle.setTextOn(selectedRow.name);
                primaryToggle.setText(selectedRow.name);
                app.formatHeaderContent(primaryToggle, selectedRow.icon);
                primaryToggle.setChecked(true);
                host.tabPage.setTopDrawable(primaryToggle, app.colorHelper.footprintDrawable);
            } else {
                editPlaceButton.setVisibility(View.GONE);
                toggleTimed.setVisibility(View.GONE);
                addToggle.setVisibility(View.VISIBLE);
                gotoLabel.setVisibility(View.VISIBLE);
                gridFirst.setVisibility(View.VISIBLE);
                // With no places in the grid, the label asks the user to add some. Otherwise it
                // asks them to select one, worded for going to it when canGotoPlace is set.
                if (gridFirst.getChildCount() <= 0) {
                    gotoLabel.setText(resources.getString(R.string.places_add_some_places));
                } else if (canGotoPlace){
                    gotoLabel.setText(resources.getString(R.string.places_select_place_goto));
                } else {
                    gotoLabel.setText(resources.getString(R.string.places_select_place));
                }
                mapMembersToggle.setVisibility(View.GONE);

                actionGrid.setVisibility(View.VISIBLE);

                emptyLayout.setVisibility(View.GONE);

                gridSecond.setVisibility(View.GONE);

                primaryToggle.setChecked(false);

            }
            // The tag is the selected place, or null when nothing is selected, so it always
            // reflects the current selection.
            primaryToggle.setTag(selectedRow);

        }
        /**
         * Reapplies the last selected id without clicking any toggle.
         */
        public void refreshSelection() {
            selectPlace(endTime, false);
        }

        /**
         * Selects the place without clicking its toggle.
         */
        public void selectPlace(Long timeUUID) {
            selectPlace(timeUUID, false);
        }

        public void selectPlace(Long timeUUID, boolean clickIt) {
            int childCount = gridFirst.getChildCount();
            endTime = timeUUID;
            selectedItem = null;
            for(int ii=0; ii < childCount; ii++) {
                // Each child of gridFirst must be a LinearLayout tagged with its ToggleButton, and
                // that toggle must be tagged with its PlaceRow. Any other child shape throws
                // ClassCastException.
                ToggleButton toggle = (ToggleButton) ((LinearLayout)gridFirst.getChildAt(ii)).getTag();
                DatabaseHelper.PlaceTable.PlaceRow theRow = (DatabaseHelper.PlaceTable.PlaceRow)toggle.getTag();
                // endTime must be non-null whenever the grid has children, or longValue() throws.
                // refreshSelection passes the stored value back in, so it has the same rule. The
                // loop does not stop at a match, so with duplicate ids the last match is the one
                // kept.
                if (endTime.longValue() == theRow.id.longValue()) {
                    // With clickIt, the matching toggle is clicked instead, and selectedItem is
                    // not set in this method.
                    if (clickIt) {
                        toggle.performClick();
                    } else {
                        selectedItem = theRow;
                    }
                }
                toggle.invalidate();
            }

            // The menu is rebuilt from the new selection, including when no id matched and
            // selectedItem is null.
            renderMenuButtons();

        }
        /**
         * Returns true when the back press collapsed this section, and false so the caller can
         * handle it.
         */
        public boolean handleBack() {
            if (expanded) {
                refreshSections();
                return true;
            }
            return false;
        }

        public void toggleHeader() {
            boolean isVisible =  (detailLayout.getVisibility() == View.VISIBLE);
            if (isVisible) {
                closedTitle.setVisibility(View.GONE);
                closedHeader.setVisibility(View.GONE);
                openTitle.setVisibility(View.GONE);
            } else {
                openTitle.setVisibility(View.GONE);
                closedTitle.setVisibility(View.VISIBLE);
                closedHeader.setVisibility(View.VISIBLE);
            }

        }

        public void setHeaderTitle(String titleText) {
            openTitle.setText(titleText);
            closedTitle.setText(titleText);
            title = titleText;
        }

        public ViewGroup parent;
        public ToggleButton toggleC, newGotoPlaceButton;
        public ToggleButton mapPlaceButton;

        /**
         * Marks the grid entry whose place id equals PlaceID as checked and unchecks every other
         * entry. The new home place is stored only when it differs from the previous one. Each
         * grid child must carry a ToggleButton as its tag, and that button must carry a
         * GeofenceInfo or null; any other layout throws outside the try blocks. A null PlaceID
         * throws on unboxing before anything is stored.
         */
        public void setHomePlace(Long PlaceID) {
            String const_failure = String.format(app.logFormat, "%s.SetMapHomePlace:[Group %d] ", "MemberIconsGrid"
                            , host.groupId);
            DatabaseHelper.PlaceTable.PlaceRow geo;
            boolean found = false;
            // Set the presentation, and store the new selection
            int icount = gridFirst.getChildCount();
            ToggleButton chkBox;
            Long oldHomePlaceID = homePlaceId;
            for (int i = 0; i < icount; i++) {
                LinearLayout selectedPlace = (LinearLayout) gridFirst.getChildAt(i);
                chkBox = (ToggleButton) selectedPlace.getTag();
                geo = (DatabaseHelper.PlaceTable.PlaceRow)chkBox.getTag();
                // Compares with longValue() because == on two Long objects compares references and
                // can fail for equal ids outside the small boxed cache.
                if ((geo != null) && (PlaceID.longValue() == geo.placeId.longValue())) {
                    chkBox.setChecked(true);
                    homePlaceId = PlaceID;
                    found = true;
                    // If several entries match, the last one wins. If none match, endSlot keeps
                    // its earlier value.
                    endSlot = geo;
                }
                else {
                    chkBox.setChecked(false);
                }
                chkBox.invalidate();
            }
            try {
                // Nothing matched: fall back to the first place in the grid
                if (!found && icount > 0) {
                    // The first-entry fallback applies only when the caller asked for 0, meaning
                    // no home. A nonzero id that is not in the grid leaves every entry unchecked
                    // and homePlaceId unchanged.
                    if (PlaceID == 0) {
                        LinearLayout selectedPlace = (LinearLayout) gridFirst.getChildAt(0);
                        if (selectedPlace != null) {
                            chkBox = (ToggleButton) selectedPlace.getTag();
                            if (chkBox != null) {
                                geo = (DatabaseHelper.PlaceTable.PlaceRow) chkBox.getTag();
                                if (geo != null) {
                                    homePlaceId = geo.placeId;
                                    chkBox.setChecked(true);
                                    endSlot = geo;
                                    chkBox.invalidate();
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                app.logError(const_failure, ex, null);
            }
            try
            {
                // Skips the database write when the same place is chosen again. Always comparing
                // from homePlaceId relies on it being non-null, which the constructor ensures by
                // setting 0L.
                if (!homePlaceId.equals(oldHomePlaceID)) {
                    app.database.gotoTable.updateHomePlace(host.groupId, homePlaceId);
                }
            }
            catch (Exception ex) {
                app.logError(const_failure, ex, null);
            }
            // Runs even when the lookup or the update failed, so the menu always reflects the
            // current homePlaceId.
            renderMenuButtons();
        }
        /**
         * Opens turn-by-turn navigation to the selected place. Does nothing when no place is
         * selected.
         */
        public void navigateToPlace() {
            String failureDebugHeader = String.format(
                    "%s.GroupSectionPlaces(%s).goto_sat_nav: ",
                    "MemberIconsGrid", sectionAdapter.groupInfo.description);

            if (this.selectedItem != null) {
                double Latitude, Longitude;
                try {
                    // An English locale keeps the decimal separator a dot. A comma would split the
                    // coordinates in the query.
                    Locale locale = new Locale("en", app.countryCode);
                    Latitude = selectedItem.latitude;
                    Longitude = selectedItem.longitude;
                    // Seven decimals, so a latitude of 51.5 becomes "51.5000000".
                    String uriStr = String.format(locale, "google.navigation:q=%.7f,%.7f", Latitude, Longitude);

                    Uri gmmIntentUri = Uri.parse(uriStr);
                    // Create an Intent from gmmIntentUri. Set the action to ACTION_VIEW
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    // Make the Intent explicit by setting the Google Maps package
                    mapIntent.setPackage("com.google.android.apps.maps");
                    // Attempt to start an activity that can handle the Intent
                    app.mainActivity.startActivity(mapIntent);
                }
                catch (Exception e) {
                    app.logError(failureDebugHeader, e, null);
                }
            }
        }
        /**
         * Binds every view of the places section from parentView and wires its buttons. Each id
         * must exist in the layout, otherwise the first call on the missing view throws.
         */
        public GroupPlacesSection(ViewGroup parentView, LevActivity_Main.MobilityGroup groupItem) {
            String failureDebugHeader = String.format("%s.GroupSectionPlaces: ", "MemberIconsGrid");
            this.title = String.format(app.titleFormat
                    ,"%s+%s", resources.getString(R.string.section_map), resources.getString(R.string.section_places));
            this.host = groupItem;
            this.parent = parentView;
            this.parentView = parentView;
            int displayWidth = app.getSmallestScreenWidthDp();
            DatabaseHelper.GotoTable homeRow = app.database.gotoTable;
            Cursor homeCursor = homeRow.query(String.format(homeRow.database.app.logFormat
                    ," RegGroupID=%d", host.groupId), "RegGroupID DESC", "1");
            // 0 means no home place. setHomePlace(0L) then falls back to the first grid entry.
            homePlaceId = 0L;
            if (homeCursor.getCount() > 0) {
                homeCursor.moveToFirst();
                // Only the newest row is read (descending order, limit 1). A null value keeps the
                // default of 0.
                Long homePlaceId = (Long) homeRow.readValue(homeRow.homePlaceColumn, homeCursor);
                if (homePlaceId != null ) {
                    this.homePlaceId = homePlaceId;
                }
            }
            homeCursor.close();

            headerLayout = (LinearLayout) parentView.findViewById(R.id.llGroupSectionPlaces);
            headerLayout.setVisibility(View.GONE);
            headerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        boolean visible;
                        // The header acts as a toggle: an open section collapses through
                        // refreshSections, a closed one expands.
                        visible = detailLayout.getVisibility() == View.VISIBLE;
                        app.log(failureDebugHeader, "pressed llGroupSectionPlaces" + (visible? " HIDE": " SHOW")
                                , LEVEL_EVENT, R.id.llGroupSectionPlaces);

                        if (visible) {
                            if (app.logSettings.verbose)
                                app.log(failureDebugHeader
                                        , "renderSectionsDefault via llGroupSectionPlaces " +
                                                (visible ? "HIDE" : "SHOW")
                                        , LEVEL_EVENT, R.id.llGroupSectionPlaces);
                            refreshSections();
                        } else {
                            showDefaultSections();
                            hideAllSections();
                            // Runs last so that hideAllSections cannot hide this section again.
                            expandSection();
                        }
                    } catch (Exception ex) {
                        app.logError(failureDebugHeader, ex, null);
                    }
                }
            });
            detailLayout = (LinearLayout) parentView.findViewById(R.id.llGroupSectionPlacesDetail);
            // A clickable detail area consumes taps, so they do not fall through to views behind
            // it.
            detailLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {}
            });
            detailLayout.setVisibility(View.GONE);

            gridFirst = (GridLayout) parentView.findViewById(R.id.gridGroupSectionPlaces);
            gridFirst.setColumnCount(2);
            // Clears the old entries without requesting a layout pass. The grid is filled again
            // elsewhere.
            gridFirst.removeAllViewsInLayout();
            gridFirst.setVisibility(View.VISIBLE);

            gridSecond = (GridLayout) parentView.findViewById(R.id.gridGroupSectionPlacesMenu);
            // One menu column per 104 dp of the smallest screen width, for example 360 / 104 = 3
            // columns.
            gridSecond.setColumnCount(displayWidth / 104);
            gridSecond.setVisibility(View.GONE);

            closedHeader = (RelativeLayout) parentView.findViewById(R.id.rlGroupSectionPlacesHeaderClosed);
            closedHeader.setVisibility(View.VISIBLE);

            closedTitle = (TextView) parentView.findViewById(R.id.txtGroupSectionPlacesHeaderClosed);
            closedTitle.setVisibility(View.VISIBLE);

            openTitle = (TextView) parentView.findViewById(R.id.txtGroupSectionPlacesHeaderOpen);
            openTitle.setVisibility(View.GONE);
            // Index 0 is the left compound drawable and may be null.
            icon = openTitle.getCompoundDrawables()[0];
            title = openTitle.getText().toString();

            gridFirst.invalidate();

            actionGrid = (GridLayout) parentView.findViewById(R.id.gridGroupSectionPlacesPrompt);
            actionGrid.setColumnCount(2);
            actionGrid.setVisibility(View.VISIBLE);
            gridLabel = (TextView) parentView.findViewById(R.id.txtGroupSectionPlacesPrompt);
            gridLabel.setVisibility(View.VISIBLE);
            TextView instructionsText =(TextView) parentView.findViewById(R.id.txtGroupSectionPlacesInstructions);
            instructionsText.setVisibility(View.VISIBLE);
            emptyLayout = (LinearLayout) parentView.findViewById(R.id.llPlace);
            emptyLayout.setVisibility(View.VISIBLE);

            primaryToggle = (ToggleButton) parentView.findViewById(R.id.tbPlace);
            primaryToggle.setVisibility(View.VISIBLE);
            primaryToggle.setBackgroundColor(app.colorHelper.hslDefaultHue);
            String textSrc = resources.getString(R.string.places_select_place);
            primaryToggle.setTextOn(textSrc);
            primaryToggle.setTextOff(textSrc);
            primaryToggle.setText(textSrc);
            primaryToggle.setChecked(false);
            primaryToggle.setTag(null);
            emptyLayout.setTag(primaryToggle);
            // Clearing the selection returns the section to its empty state and re-renders the
            // buttons.
            primaryToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A ToggleButton flips its checked state on every click. Resetting it makes
                    // the toggle behave like a plain button; the other handlers reset theirs for
                    // the same reason.
                    primaryToggle.setChecked(false);
                    primaryToggle.setTag(null);
                    selectPlace(0L, false);
                    selectedItem = null;
                    renderMenuButtons();
                }
            });

            editPlaceButton = (ToggleButton) parentView.findViewById(R.id.tbPlacesEditPlace);
            editPlaceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.log(failureDebugHeader
                            , "pressed tbPlacesEditPlace", LEVEL_EVENT, R.id.tbPlacesEditPlace);
                    ((ToggleButton) v).setChecked(false);
                    if (selectedItem != null) {
                        new EditPlaceDialog(app.mainActivity.currentGroup, null, selectedItem.placeId, selectedItem, app.mainActivity);
                    }
                }
            });

            LinearLayout gotoGrid = (LinearLayout) parentView.findViewById(R.id.llGroupSectionPlacesPrompt);
            gotoLabel = (TextView) parentView.findViewById(R.id.txtStoryFilterAllPlaces);
            gotoLabel.setVisibility(View.GONE);
            gotoLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.log(failureDebugHeader
                            ,"pressed txtStoryFilterAllPlaces", LEVEL_EVENT, R.id.txtStoryFilterAllPlaces);

                }
            });
            addToggle = (ToggleButton) parentView.findViewById(R.id.tbPlacesAddPlace);
            ((ToggleButton) parentView.findViewById(R.id.tbPlacesAddPlace)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.log(failureDebugHeader
                            , "pressed tbPlacesAddPlace", LEVEL_EVENT, R.id.tbPlacesAddPlace);

                    ((ToggleButton) v).setChecked(false);
                    Intent intent = new Intent(context, LevActivityFrag_Map.class);
                    intent.putExtra("MapMode", "MobilityGroup");
                    intent.putExtra("AddPlace", "AddPlace");
                    app.mainActivity.launchIntent(intent);
                }
            });

            mapMembersToggle = (ToggleButton) parentView.findViewById(R.id.tbPlacesMapMembers);
            mapMembersToggle.setOnClickListener(new View.OnClickListener() {
                         @Override
                         public void onClick(View v) {
                             app.log(failureDebugHeader
                                     , "pressed tbPlacesMapMembers", LEVEL_EVENT, R.id.tbPlacesMapMembers);

                             ((ToggleButton) v).setChecked(false);
                             try {
                                 new SelectMemberDialog(host, app.mainActivity, true, false, false, false);
                             } catch (Exception judas) {
                                 app.logError(failureDebugHeader, judas, null);
                             }
                         }
                     });
            mapMembersToggle.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    app.log(failureDebugHeader
                            , "pressed(long) tbPlacesMapMembers", LEVEL_EVENT, R.id.tbPlacesMapMembers);
                    // A long press does everything a normal press does, then also scrolls to the
                    // map section.
                    mapMembersToggle.performClick();
                    showSectionHelp(resources.getString(R.string.section_map),"map");
                    return true;
                }
            });
            toggleSilent = (ToggleButton) parentView.findViewById(R.id.tbPlaceBack);
            toggleSilent.setVisibility(View.GONE);
            toggleSilent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.log(failureDebugHeader
                            ,"pressed tbPlaceBack", LEVEL_EVENT, R.id.tbPlaceBack);

                    toggleSilent.setChecked(false);
                    handleBack();
                }
            });
            toggleTimed = (ToggleButton) parentView.findViewById(R.id.tbPlacesBack);
            toggleTimed.setVisibility(View.GONE);
            toggleTimed.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.log(failureDebugHeader
                            , "pressed tbPlacesBack", LEVEL_EVENT, R.id.tbPlacesBack);

                    toggleTimed.setChecked(false);
                    handleBack();
                }
            });
            placeStoryButton = (ToggleButton) parentView.findViewById(R.id.tbPlaceStory);
            // app.isFailed switches the label between diary and story.
            placeStoryButton.setText(resources.getString(app.isFailed ? R.string.places_menu_place_diary : R.string.places_menu_place_story));
            placeStoryButton.setOnClickListener(new PlaceStoryClickListener(this, GroupSectionRenderer.this, failureDebugHeader));

            mapPlaceButton = (ToggleButton) parentView.findViewById(R.id.tbPlacesMapZZZ);
            mapPlaceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.log(failureDebugHeader
                            ,"pressed tbPlacesMapZZZ", LEVEL_EVENT, R.id.tbPlacesMapZZZ);

                    ((ToggleButton) v).setChecked(false);
                    Intent intent = new Intent(context, LevActivityFrag_Map.class);
                    intent.putExtra("MapMode", "MobilityGroup");
                    if (selectedItem != null) {
                        // Only a flag is sent here; the selected place itself is not put in the
                        // intent.
                        intent.putExtra("ShowPlace", "ShowPlace");
                    }
                    app.mainActivity.launchIntent(intent);
                }
            });
            mapHomeButton = (ToggleButton) parentView.findViewById(R.id.tbPlacesMapHome);
            mapHomeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.log(failureDebugHeader
                            , "pressed tbPlacesMapHome", LEVEL_EVENT, R.id.tbPlacesMapHome);

                    ((ToggleButton) v).setChecked(true);
                }
            });
            // Starts unchecked. Its click handler sets it checked, and nothing in this class
            // unchecks it again.
            mapHomeButton.setChecked(false);

            gotoToggle = (ToggleButton) parentView.findViewById(R.id.tbPlacesNavigation);
            gotoToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.log(failureDebugHeader
                            , "pressed tbPlacesNavigation", LEVEL_EVENT, R.id.tbPlacesNavigation);

                    ((ToggleButton) v).setChecked(false);
                    navigateToPlace();
                }
            });
            toggleC = (ToggleButton) parentView.findViewById(R.id.tbPlacesJourney);
            toggleC.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.log(failureDebugHeader
                            , "pressed tbPlacesJourney", LEVEL_EVENT, R.id.tbPlacesJourney);

                    ((ToggleButton) v).setChecked(false);
                    new JourneyDialog(app.mainActivity.currentGroup, app.mainActivity);
                }
            });
            // Decided once, at construction. Later changes to journeysEnabled do not reach this
            // button here.
            toggleC.setVisibility(app.journeysEnabled ? View.VISIBLE : View.GONE);
            gotoText = (ToggleButton) parentView.findViewById(R.id.tbPlacesEditGotoPlace);
            gotoText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.log(failureDebugHeader
                            , "pressed tbPlacesEditGotoPlace", LEVEL_EVENT, R.id.tbPlacesEditGotoPlace);

                    ((ToggleButton) v).setChecked(false);
                    new GotoPlaceDialog(null, app.mainActivity.currentGroup, app.mainActivity);
                }
            });
            gotoEmptyButton = (ToggleButton) parentView.findViewById(R.id.tbPlacesClearGotoPlace);
            gotoEmptyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.log(failureDebugHeader
                            , "pressed tbPlacesClearGotoPlace", LEVEL_EVENT, R.id.tbPlacesClearGotoPlace);

                    ((ToggleButton) v).setChecked(false);
                    new GotoPlaceDialog(null, app.mainActivity.currentGroup, app.mainActivity);
                }
            });
            gotoEmptyButton.setVisibility(View.GONE);
            newGotoPlaceButton = (ToggleButton) parentView.findViewById(R.id.tbPlacesNewGotoPlace);
            newGotoPlaceButton.setVisibility(View.GONE);
            gotoButton = (ToggleButton) parentView.findViewById(R.id.tbPlacesGoto);
            gotoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.log(failureDebugHeader
                            , "pressed tbPlacesGoto", LEVEL_EVENT, R.id.tbPlacesGoto);

                    ((ToggleButton) v).setChecked(false);
                    if (selectedItem != null) {
                        new GotoPlaceDialog(selectedItem, app.mainActivity.currentGroup, app.mainActivity);
                    }
                }
            });
        }
        /**
         * Expands this section in place, but only when the group row is stamped at or after the
         * current time. An older stamp triggers refreshSections instead.
         */
        public void expandSection() {
            LevActivity_Main.MobilityGroup h = host;
            if (h.groupRow.updatedAt < clock.nowMillis())
                refreshSections();
            else {
                prepareExpansion();
                headerLayout.setVisibility(View.VISIBLE);
                detailLayout.setVisibility(View.VISIBLE);
                setViewWidth(headerLayout, ViewGroup.LayoutParams.MATCH_PARENT);
                setViewHeight(headerLayout, ViewGroup.LayoutParams.WRAP_CONTENT);
                expanded = true;
                // Clears any previous selection before the optional auto-click below, which clears
                // it again and re-renders the menu.
                selectPlace(0L, false);
                selectedItem = null;
                if (canGotoPlace)
                    primaryToggle.performClick();
                h.tabPage.updateMyGroupHeader();
                toggleHeader();
                refreshLastVisit();
            }
        }

        /**
         * Refreshes the badge only when a visit newer than the last one seen exists. Because
         * homeVisitTime starts at 0, the first positive latestTime always refreshes it.
         */
        public void refreshLastVisit() {
            if (app.database.placeCache.latestTime > homeVisitTime) {
                homeVisitTime = app.database.placeCache.latestTime;
                host.tabPage.updateMyGroupHeader();
            }
            renderMenuButtons();
        }
    }


    /**
     * Static, so one value is shared by every page holder. The pages fill it from
     * app.currentState, and the route runnable of the group page maps it.
     */
    public static Lev_ThisApplication.LocatedDevice sharedAppState;


    /**
     * This is an inner class, not static, because it reads the outer resources, app and clock. It
     * must be created through an outer instance that has these set.
     */
    public class EmailSection extends SectionBase {
        public GridLayout memberGrid;
        public RelativeLayout headerRoot;
        public LinearLayout headerLayout;
        public LinearLayout detailLayout;

        public TextView closedTitle;
        public TextView openTitle;
        public GridLayout menuGrid;
        public int itemCount;
        public ViewGroup parentView;
        public EmailSection(ViewGroup parentView, LevActivity_Main.MobilityGroup host) {
            String logTag = String.format("%s.GroupSectionEmail: ", "MemberIconsGrid");

            title = resources.getString(R.string.section_email);

            this.host = host;
            this.parentView = parentView;

            int maxChildCount = app.getSmallestScreenWidthDp();

            headerLayout = parentView.findViewById(R.id.llGroupSectionEmail);
            headerLayout.setVisibility(View.GONE);
            headerLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        // Open or closed is read from detailLayout's visibility, not from
                        // expanded. When open, it falls back to the default sections. When closed,
                        // the sections are reset first and this one is expanded last.
                        boolean isVisible = (detailLayout.getVisibility() == View.VISIBLE);
                        app.logDebug(logTag, "pressed llGroupSectionEmail".concat(isVisible ? " HIDE" : " SHOW"),
                                AppLogger.UI_EVENT, R.id.llGroupSectionEmail);
                        if (isVisible) {
                            if(app.settings.verboseLogging) {
                                app.logDebug(logTag, "renderSectionsDefault via llGroupSectionEmail HIDE",
                                        AppLogger.UI_EVENT, R.id.llGroupSectionEmail);
                            }
                            refreshSections();
                        } else {
                            showDefaultSections();
                            hideAllSections();
                            expandEmail();
                        }
                    } catch (Exception e) {
                        app.logError(logTag, e, null);
                    }
                }
            });
            detailLayout = parentView.findViewById(R.id.llGroupSectionEmailDetail);
            // Setting a listener makes the detail layout clickable, so taps on it are consumed
            // here and do nothing.
            detailLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                }
            });
            detailLayout.setVisibility(View.GONE);

            memberGrid = parentView.findViewById(R.id.gridGroupSectionEmail);
            // Members are listed in one column. removeAllViewsInLayout clears old children without
            // requesting a layout, and the invalidate at the end of the constructor redraws the
            // grid.
            memberGrid.setColumnCount(1);
            memberGrid.removeAllViewsInLayout();
            memberGrid.setVisibility(View.VISIBLE);

            menuGrid = parentView.findViewById(R.id.gridGroupSectionEmailMenu);
            // The column count is the smallest screen width in dp divided by 104, rounded down.
            // For example, 360 dp gives 3 columns and 600 dp gives 5.
            menuGrid.setColumnCount(maxChildCount/104);
            menuGrid.setVisibility(View.GONE);

            headerRoot = parentView.findViewById(R.id.rlGroupSectionEmailHeaderClosed);
            headerRoot.setVisibility(View.VISIBLE);

            closedTitle = parentView.findViewById(R.id.txtGroupSectionEmailHeaderClosed);
            closedTitle.setVisibility(View.VISIBLE);

            openTitle = parentView.findViewById(R.id.txtGroupSectionEmailHeaderOpen);
            openTitle.setVisibility(View.GONE);

            // Index 0 is the left compound drawable, so icon is null if the view sets none. title
            // is overwritten here with the view's text, replacing the string resource set above.
            icon = openTitle.getCompoundDrawables()[0];
            title = openTitle.getText().toString();
            memberGrid.invalidate();
        }

        public void expandEmail() {
            // expired group data falls back to the default sections
            if (host.groupRow.validUntil < clock.now()){
                refreshSections();
                return;
            }
            // Reached only when validUntil is not before now, so equal times count as valid. The
            // early return leaves expanded unchanged.
            prepareExpansion();

            headerLayout.setVisibility(View.VISIBLE);
            detailLayout.setVisibility(View.VISIBLE);
            setViewWidth(headerLayout, ViewGroup.LayoutParams.MATCH_PARENT);
            setViewHeight(headerLayout, ViewGroup.LayoutParams.WRAP_CONTENT);
            // expanded is set only after the views are visible. The tab page is then told and laid
            // out again.
            expanded = true;

            host.tabPage.getMyGroupDevices();
            host.tabPage.updateMyGroupHeader();

            // detailLayout was just made visible, so this always takes the hide branch and removes
            // every header view.
            toggleEmailHeader();
        }

        /**
         * This only matches the header to detailLayout's visibility. openTitle stays hidden in
         * both branches.
         */
        public void toggleEmailHeader() {
            boolean isVisible = (detailLayout.getVisibility() == View.VISIBLE);
            if (isVisible) {
                closedTitle.setVisibility(View.GONE);
                headerRoot.setVisibility(View.GONE);
                openTitle.setVisibility(View.GONE);

            } else {
                openTitle.setVisibility(View.GONE);

                closedTitle.setVisibility(View.VISIBLE);
                headerRoot.setVisibility(View.VISIBLE);
            }
        }
        /**
         * Keeps both title views and title in step.
         */
        public void setEmailTitle(String titleText) {
            openTitle.setText(titleText);
            closedTitle.setText(titleText);
            title = titleText;
        }

    }

    /**
     * Same structure and behaviour as EmailSection, bound to the Phones views and strings.
     */
    public class PhonesSection extends SectionBase {
        public GridLayout memberGrid;
        public RelativeLayout headerRoot;
        public LinearLayout headerLayout;
        public LinearLayout detailLayout;

        public TextView closedTitle;
        public TextView openTitle;
        public GridLayout menuGrid;
        public int itemCount;
        public ViewGroup parentView;
        public PhonesSection(ViewGroup parentView, LevActivity_Main.MobilityGroup host) {
            String logTag = String.format("%s.GroupSectionPhones: ", "MemberIconsGrid");

            title = resources.getString(R.string.section_phones);

            this.host = host;
            this.parentView = parentView;

            int maxChildCount = app.getSmallestScreenWidthDp();

            headerLayout = parentView.findViewById(R.id.llGroupSectionPhones);
            headerLayout.setVisibility(View.GONE);
            headerLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        boolean isVisible = (detailLayout.getVisibility() == View.VISIBLE);
                        app.logDebug(logTag, "pressed llGroupSectionPhones".concat(isVisible ? " HIDE" : " SHOW"),
                                AppLogger.UI_EVENT, R.id.llGroupSectionPhones);
                        if (isVisible) {
                            if(app.settings.verboseLogging) {
                                app.logDebug(logTag, "renderSectionsDefault via llGroupSectionPhones HIDE",
                                        AppLogger.UI_EVENT, R.id.llGroupSectionPhones);
                            }
                            refreshSections();
                        } else {
                            showDefaultSections();
                            hideAllSections();
                            expandPhones();
                        }
                    } catch (Exception e) {
                        app.logError(logTag, e, null);
                    }
                }
            });
            detailLayout = parentView.findViewById(R.id.llGroupSectionPhonesDetail);
            detailLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                }
            });
            detailLayout.setVisibility(View.GONE);

            memberGrid = parentView.findViewById(R.id.gridGroupSectionPhones);
            memberGrid.setColumnCount(1);
            memberGrid.removeAllViewsInLayout();
            memberGrid.setVisibility(View.VISIBLE);

            menuGrid = parentView.findViewById(R.id.gridGroupSectionPhonesMenu);
            menuGrid.setColumnCount(maxChildCount/104);
            menuGrid.setVisibility(View.GONE);

            headerRoot = parentView.findViewById(R.id.rlGroupSectionPhonesHeaderClosed);
            headerRoot.setVisibility(View.VISIBLE);

            closedTitle = parentView.findViewById(R.id.txtGroupSectionPhonesHeaderClosed);
            closedTitle.setVisibility(View.VISIBLE);

            openTitle = parentView.findViewById(R.id.txtGroupSectionPhonesHeaderOpen);
            openTitle.setVisibility(View.GONE);

            icon = openTitle.getCompoundDrawables()[0];
            title = openTitle.getText().toString();
            memberGrid.invalidate();
        }

        public void expandPhones() {
            // expired group data falls back to the default sections
            if (host.groupRow.validUntil < clock.now()){
                refreshSections();
                return;
            }
            prepareExpansion();

            headerLayout.setVisibility(View.VISIBLE);
            detailLayout.setVisibility(View.VISIBLE);
            setViewWidth(headerLayout, ViewGroup.LayoutParams.MATCH_PARENT);
            setViewHeight(headerLayout, ViewGroup.LayoutParams.WRAP_CONTENT);
            expanded = true;

            host.tabPage.getMyGroupDevices();
            host.tabPage.updateMyGroupHeader();

            togglePhonesHeader();
        }

        public void togglePhonesHeader() {
            boolean isVisible = (detailLayout.getVisibility() == View.VISIBLE);
            if (isVisible) {
                closedTitle.setVisibility(View.GONE);
                headerRoot.setVisibility(View.GONE);
                openTitle.setVisibility(View.GONE);
            } else {
                openTitle.setVisibility(View.GONE);

                closedTitle.setVisibility(View.VISIBLE);
                headerRoot.setVisibility(View.VISIBLE);

            }
        }
        public void setPhonesTitle(String titleText) {
            openTitle.setText(titleText);
            closedTitle.setText(titleText);
            title = titleText;
        }
    }

    /**
     * Built like EmailSection but on the Web views. Its menu grid is shown from the start, and
     * back, add-member and sort buttons are added to it.
     */
    public class GuardiansSection extends SectionBase {

        public GridLayout memberGrid;
        public GridLayout menuGrid;
        public RelativeLayout headerRoot;
        public LinearLayout headerLayout;
        public LinearLayout detailLayout;
        public ToggleButton sortToggle;
        public ToggleButton addMemberToggle;
        public ToggleButton backToggle;
        public TextView closedTitle;
        public TextView openTitle;
        public int itemCount;
        public ViewGroup parentView;

        public GuardiansSection(ViewGroup parentView, LevActivity_Main.MobilityGroup host) {
            String logTag = String.format("%s.GroupSectionWeb: ", "MemberIconsGrid");

            title = resources.getString(R.string.section_web);

            this.host = host;
            this.parentView = parentView;

            int maxChildCount = app.getSmallestScreenWidthDp();

            headerLayout = parentView.findViewById(R.id.llGroupSectionWeb);
            headerLayout.setVisibility(View.GONE);
            headerLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        boolean isVisible = (detailLayout.getVisibility() == View.VISIBLE);
                        app.logDebug(logTag, "pressed llGroupSectionWeb".concat(isVisible ? " HIDE" : " SHOW"),
                                AppLogger.UI_EVENT, R.id.llGroupSectionWeb);
                        if (isVisible) {
                            if(app.settings.verboseLogging) {
                                app.logDebug(logTag, "renderSectionsDefault via llGroupSectionWeb HIDE",
                                        AppLogger.UI_EVENT, R.id.llGroupSectionWeb);
                            }
                            refreshSections();
                        } else {
                            showDefaultSections();
                            hideAllSections();
                            expandWeb();
                        }
                    } catch (Exception e) {
                        app.logError(logTag, e, null);
                    }
                }
            });
            detailLayout = parentView.findViewById(R.id.llGroupSectionWebDetail);
            detailLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                }
            });
            detailLayout.setVisibility(View.GONE);

            memberGrid = parentView.findViewById(R.id.gridGroupSectionWeb);
            memberGrid.setColumnCount(1);
            memberGrid.removeAllViewsInLayout();
            memberGrid.setVisibility(View.VISIBLE);

            menuGrid = parentView.findViewById(R.id.gridGroupSectionWebMenu);
            menuGrid.setColumnCount(maxChildCount/104);
            menuGrid.setVisibility(View.VISIBLE);

            headerRoot = parentView.findViewById(R.id.rlGroupSectionWebHeaderClosed);
            headerRoot.setVisibility(View.VISIBLE);

            closedTitle = parentView.findViewById(R.id.txtGroupSectionWebHeaderClosed);
            closedTitle.setVisibility(View.VISIBLE);

            openTitle = parentView.findViewById(R.id.txtGroupSectionWebHeaderOpen);
            openTitle.setVisibility(View.GONE);

            icon = openTitle.getCompoundDrawables()[0];
            title = openTitle.getText().toString();
            memberGrid.invalidate();

            backToggle = parentView.findViewById(R.id.tbWebBack);
            backToggle.setVisibility(View.GONE);
            backToggle.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    app.logDebug(logTag, "pressed tbWebBack" , AppLogger.UI_EVENT, R.id.tbWebBack);
                    backToggle.setChecked(false);
                    if (expanded) {
                        refreshSections();
                    }
                }
            });


            addMemberToggle = parentView.findViewById(R.id.tbWebAddMember);
            // The add-member button is shown only to the group owner outside restricted mode. Only
            // then is it added to the menu grid below.
            addMemberToggle.setVisibility((host.isOwner && !app.restrictedMode) ? View.VISIBLE : View.GONE);
            addMemberToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    app.logDebug(logTag, "pressed tbWebAddMember" , AppLogger.UI_EVENT, R.id.tbWebAddMember);
                    // A ToggleButton flips its checked state on every click. Resetting it keeps
                    // the button unchecked, so it acts as a plain button.
                    addMemberToggle.setChecked(false);
                    DatabaseHelper.MemberTable inv = app.database.members;
                    Lev_ThisApplication.LocatedDevice dstState = appState;
                    DatabaseHelper.MemberTable.MemberRecord memberRow = inv.findByGroup(sectionAdapter.groupInfo.groupRow);
                    Lev_ThisApplication.LocatedDevice srcState = toSensorState(memberRow);

                    new EditMemberDialog(sectionAdapter, srcState, 3);
                }
            });

            // sortToggle's visibility is not set here, so the layout's value decides whether it
            // joins the menu.
            sortToggle = parentView.findViewById(R.id.tbWebSort);
            sortToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    app.logDebug(logTag, "pressed tbWebSort" , AppLogger.UI_EVENT, R.id.tbWebSort);
                    sortToggle.setChecked(false);
                    new SortDialog(sectionAdapter, null, null, null, app.mainActivity, true);
                }
            });

            // addView throws if a view already has a parent. Each toggle must therefore sit inside
            // menuGrid in the layout and be detached by this call before it is re-added. Buttons
            // appear in the grid in the order below: back, add member, sort. Visibility is read
            // only once, here, so later visibility changes do not add or remove buttons.
            menuGrid.removeAllViews();

            if (backToggle.getVisibility() == View.VISIBLE) {
                menuGrid.addView(backToggle);
            }


            if (addMemberToggle.getVisibility() == View.VISIBLE) {
                menuGrid.addView(addMemberToggle);
            }

            if (sortToggle.getVisibility() == View.VISIBLE) {
                menuGrid.addView(sortToggle);
            }

        }
        public void expandWeb() {
            // expired group data falls back to the default sections
            if (host.groupRow.validUntil < clock.now()){
                refreshSections();
                return;
            }
            prepareExpansion();

            headerLayout.setVisibility(View.VISIBLE);
            detailLayout.setVisibility(View.VISIBLE);
            setViewWidth(headerLayout, ViewGroup.LayoutParams.MATCH_PARENT);
            setViewHeight(headerLayout, ViewGroup.LayoutParams.WRAP_CONTENT);
            expanded = true;

            host.tabPage.getMyGroupDevices();
            host.tabPage.updateMyGroupHeader();

            toggleWebHeader();
        }

        public void toggleWebHeader() {
            boolean isVisible = (detailLayout.getVisibility() == View.VISIBLE);
            if (isVisible) {
                closedTitle.setVisibility(View.GONE);
                headerRoot.setVisibility(View.GONE);
                openTitle.setVisibility(View.GONE);
            } else {
                openTitle.setVisibility(View.GONE);

                closedTitle.setVisibility(View.VISIBLE);
                headerRoot.setVisibility(View.VISIBLE);

            }
        }
        public void setWebTitle(String titleText) {
            openTitle.setText(titleText);
            closedTitle.setText(titleText);
            title = titleText;
        }
    }
    public int cellSize;

    // =========================================================================
    // ── Tasks section ──────────────────────────────────────────────────────────
    // =========================================================================

    /**
     * Group tasks section: a collapsible header with a detail panel listing the
     * member's due, scheduled, ended and unscheduled tasks plus other and
     * disabled tasks.
     */
    public class InvitesSection extends SectionBase {

        public String tasksFilterText = "";
        public long lastTaskTime = 0L;
        public long tasksOpenCount = 0L;
        public ViewGroup rootGroup;
        public LinearLayout tasksSectionHeader;
        public LinearLayout tasksDetailsLayout;
        public GridLayout gridLayoutTasksDetailMenu;
        public ToggleButton backToggle;
        public ToggleButton filterByMemberToggle;
        public RelativeLayout tasksClosedHeaderLayout;
        public TextView tasksClosedHeaderText;
        public TextView tasksOpenHeaderText;
        public RelativeLayout tasksClosedHeaderAlertLayout;
        public RelativeLayout tasksClosedHeaderUnackLayout;
        public TextView tasksClosedHeaderAlertText;
        public TextView tasksClosedHeaderUnackText;
        public TextView tasksClosedHeaderUnackText2;
        public TableRow tasksFilterLayout;
        public TextView tasksFilterMemberText;
        public TextView tasksFilterPlaceText;
        public LinearLayout tasksFiltersLayout;
        public ToggleButton tasksFilterGroupToggle;
        public TextView filterWhereText;
        public TextView filterTasksText;
        public LinearLayout tasksMemberItemLayout;
        public RelativeLayout taskMemberIconBtnLayout;
        public ToggleButton taskMemberIconBtn;
        public ImageView tasksMemberIcon;
        public TextView privateDeviceText;
        public TextView memberLabelText;
        public TextView ownerOrMeText;
        public TextView distanceText;
        public TextView privateLocationText;
        public TextView myTasksText;
        public TextView myTasksDueText;
        public TextView myTasksEndedText;
        public TextView myTasksScheduledText;
        public TextView myTasksNotScheduledText;
        public LinearLayout myTasksDueLayout;
        public LinearLayout myTasksEndedLayout;
        public LinearLayout myTasksScheduledLayout;
        public LinearLayout myTasksNotScheduledLayout;
        public TextView otherTasksText;
        public LinearLayout otherTasksLayout;
        public TextView disabledTasksText;
        public LinearLayout disabledTasksLayout;

        /**
         * Every id looked up below must exist under root. findViewById returns null for a missing
         * id, and the next call on it throws NullPointerException. This inner class uses the outer
         * renderer's resources, app and clock, so those must be set before it is constructed.
         */
        public InvitesSection(ViewGroup root, LevActivity_Main.MobilityGroup owner) {
            super();
            // This produces the log prefix "MemberIconsGrid.GroupSectionTasks: ", which all
            // handlers of this section capture.
            final String dbgCtxteExpand = String.format("%s.GroupSectionTasks: ", "MemberIconsGrid");

            title = resources.getString(com.torrenia.mobility.trustedelderlycare.R.string.section_tasks);
            host        = owner;
            rootGroup   = root;

            int SmallestScreenWidthDp = app.getSmallestScreenWidthDp();

            // Header
            tasksSectionHeader = (LinearLayout) root.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.llGroupSectionTasks);
            // The header starts visible and the detail panel hidden, so a new section always
            // appears collapsed.
            tasksSectionHeader.setVisibility(View.VISIBLE);
            tasksSectionHeader.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    try {
                        // The very first click shows the section's long-press action instead
                        if(app.hasClickedTasks) {
                            // The flag is cleared before the long click is triggered. The
                            // long-click handler calls performClick, which re-enters this method;
                            // with the flag already false, that call takes the expand/collapse
                            // path instead of looping back here.
                            app.hasClickedTasks=false;
                            // commit() writes the preference synchronously, so the first-click
                            // behaviour is not repeated after a restart, even if the process ends
                            // right after this tap.
                            app.prefs.edit().putBoolean("FirstClickTasks",app.hasClickedTasks).commit();
                            tasksSectionHeader.performLongClick();
                            return;
                        }
                        // The expanded state is read from the detail panel's visibility, not from
                        // expanded. A panel shown or hidden elsewhere is therefore toggled
                        // correctly.
                        boolean was_expanded= (tasksDetailsLayout.getVisibility()== View.VISIBLE);
                        app.logDebug(dbgCtxteExpand, "pressed llGroupSectionTasks".concat(was_expanded ? " HIDE" : " SHOW"), AppLogger.LOG_UI, com.torrenia.mobility.trustedelderlycare.R.id.llGroupSectionTasks);
                        if (was_expanded) {
                            AppLogger logger = app;
                            if (logger.debugSettings.traceSections)
                                logger.logDebug(dbgCtxteExpand, "renderSectionsDefault via llGroupSectionTasks HIDE", AppLogger.LOG_UI, com.torrenia.mobility.trustedelderlycare.R.id.llGroupSectionTasks);

                            refreshSections();
                        } else {
                            // The order matters. The default sections are shown, then all are
                            // hidden, and only then is this one opened. openSection may itself
                            // fall back to renderSectionsDefault when the group has ended.
                            showDefaultSections();
                            hideAllSections();
                            openSection();
                        }
                    }
                    catch (Exception ex)
                    {
                        // Any failure while toggling is logged and swallowed, so a bad tap leaves
                        // the panel as it was instead of crashing the UI thread.
                        app.logError(dbgCtxteExpand, ex, null);
                    }
                }
            });
            tasksSectionHeader.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    app.logDebug(dbgCtxteExpand, "pressed(long) llGroupSectionTasks", AppLogger.LOG_UI, com.torrenia.mobility.trustedelderlycare.R.id.llGroupSectionTasks);
                    showSectionHelp(resources.getString(com.torrenia.mobility.trustedelderlycare.R.string.section_tasks), "tasks");
                    // This re-enters the header's click handler, so a long press both records the
                    // section choice and toggles the panel. Before this, the first-click branch
                    // must have cleared hasClickedTasks, or the two handlers would keep calling
                    // each other.
                    tasksSectionHeader.performClick();
                    return true;
                }
            });

            // Detail (children inserted when section opens)
            tasksDetailsLayout = (LinearLayout) root.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.llGroupSectionTasksDetail);
            // An empty listener still makes the panel clickable. Taps inside the detail area are
            // consumed here and never reach parent views' click handlers.
            tasksDetailsLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {
                }
            });
            tasksDetailsLayout.setVisibility(View.GONE);

            gridLayoutTasksDetailMenu = (GridLayout) root.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.gridGroupSectionTasksMenu);
            // Integer division gives one menu column per full 104dp of the smallest screen width.
            // For example, 360dp gives 3 columns, 600dp gives 5, and the remainder is dropped.
            int gCols =  SmallestScreenWidthDp / 104;
            gridLayoutTasksDetailMenu.setColumnCount(gCols);
            gridLayoutTasksDetailMenu.setVisibility(View.VISIBLE);

            backToggle = (ToggleButton) root.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbTasksBack);
            backToggle.setVisibility(View.GONE);
            backToggle.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    app.logDebug(dbgCtxteExpand, "pressed tbTasksBack", AppLogger.LOG_UI, com.torrenia.mobility.trustedelderlycare.R.id.tbTasksBack);
                    // The toggle is reset right away so it acts as a momentary button. Back only
                    // collapses when the section is expanded, so a press while collapsed does
                    // nothing else.
                    backToggle.setChecked(false);
                    if(expanded)
                        refreshSections();
                }
            });

            ToggleButton tasksAddTaskToggle = (ToggleButton) root.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbTasksAddTask);
            tasksAddTaskToggle.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    app.logDebug(dbgCtxteExpand, "pressed tbTasksAddTask", AppLogger.LOG_UI, com.torrenia.mobility.trustedelderlycare.R.id.tbTasksAddTask);
                    ((ToggleButton)v).setChecked(false);
                    new com.torrenia.mobility.levmobility.MapSection(host, app.mainActivity);
                }
            });


            filterByMemberToggle = (ToggleButton) root.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbFilterTasksByMember);
            filterByMemberToggle.setVisibility(View.VISIBLE);
            filterByMemberToggle.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    app.logDebug(dbgCtxteExpand, "pressed tbFilterTasksByMember", AppLogger.LOG_UI, com.torrenia.mobility.trustedelderlycare.R.id.tbFilterTasksByMember);
                    ((ToggleButton)v).setChecked(false);
                    new TaskDetailDialog(
                            host,
                            app.mainActivity,
                            null,
                            null,
                            host.tabPage.groupHeader.carouselSection.device.location,
                            null
                    );
                }
            });

            // -- Closed header (collapsed summary for tasks) --
            tasksClosedHeaderLayout = (RelativeLayout) root.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.rlGroupSectionTasksHeaderClosed);
            tasksClosedHeaderLayout.setVisibility(View.VISIBLE);
            tasksClosedHeaderText = (TextView) root.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.txtGroupSectionTasksHeaderClosed);
            tasksClosedHeaderText.setVisibility(View.VISIBLE);
            tasksOpenHeaderText = (TextView) root.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.txtGroupSectionTasksHeaderOpen);
            tasksOpenHeaderText.setVisibility(View.VISIBLE);
            tasksClosedHeaderAlertLayout = (RelativeLayout) root.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.rlGroupSectionTasksHeaderUnackAlertClosed);
            tasksClosedHeaderAlertLayout.setVisibility(View.GONE);
            tasksClosedHeaderUnackLayout = (RelativeLayout) root.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.rlGroupSectionTasksHeaderUnackClosed);
            tasksClosedHeaderUnackLayout.setVisibility(View.GONE);
            tasksClosedHeaderAlertText = (TextView) root.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.txtGroupSectionTasksHeaderUnackAlertClosed);
            tasksClosedHeaderAlertText.setVisibility(View.GONE);
            tasksClosedHeaderUnackText = (TextView) root.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.txtGroupSectionTasksHeaderUnackClosed);
            tasksClosedHeaderUnackText.setVisibility(View.GONE);
            tasksClosedHeaderUnackText2 = (TextView) root.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.txtGroupSectionTasksHeaderUnackOpen);
            tasksClosedHeaderUnackText2.setVisibility(View.GONE);

            // Index 0 of getCompoundDrawables is the left drawable, which may be null if the
            // layout sets none.
            titleIcon = tasksOpenHeaderText.getCompoundDrawables()[0];
            // This overwrites the title loaded from the string resource at the top of the
            // constructor, so the text in the layout decides the final title.
            this.title = tasksOpenHeaderText.getText().toString();

            tasksFilterLayout = (TableRow) root.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.trGroupSectionTasksFilters);
            tasksFilterLayout.setVisibility(View.GONE);
            tasksFilterMemberText = (TextView) root.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.txtFilterGroupTasksByMember);
            tasksFilterMemberText.setText("");
            tasksFilterMemberText.setVisibility(View.GONE);
            tasksFilterPlaceText = (TextView) root.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.txtFilterGroupTasksByPlace);
            tasksFilterPlaceText.setText("");
            tasksFilterPlaceText.setVisibility(View.GONE);
            TextView tasksFilterTypeText = (TextView) root.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.txtFilterGroupTasksByType);
            tasksFilterTypeText.setVisibility(View.GONE);
            tasksFiltersLayout = (LinearLayout) root.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.llGroupSectionTasksFilters);
            tasksFiltersLayout .setVisibility(View.GONE);
            tasksFilterGroupToggle = (ToggleButton) root.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbFilterGroupTasks);
            tasksFilterGroupToggle.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    // This toggle only clears its own checked state. It has no other effect.
                    tasksFilterGroupToggle.setChecked(false);
                }
            });

            TextView tasksFilterPromptText = (TextView) root.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.txtFilterGroupTasksPrompt);
            tasksFilterPromptText.setVisibility(View.GONE);
            filterWhereText = (TextView) root.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.txtFilterGroupTasksWhere);
            filterWhereText.setText(tasksFilterText);
            filterWhereText.setVisibility(View.GONE);
            filterTasksText = (TextView) root.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.txtFilterGroupTasks);
            filterTasksText.setText(tasksFilterText);
            filterTasksText.setVisibility(View.GONE);

            tasksMemberItemLayout = (LinearLayout) root.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.llListItemMember);
            tasksMemberItemLayout.setVisibility(View.GONE);
            taskMemberIconBtnLayout = (RelativeLayout) root.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.rlListItemMemberBtn);
            taskMemberIconBtn = (ToggleButton) root.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbListItemMemberBtn);
            tasksMemberIcon = (ImageView) root.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.imgMember);

            privateDeviceText = (TextView) root.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.txtDevicePrivate);
            memberLabelText = (TextView) root.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.txtMemberLabel);
            ownerOrMeText = (TextView) root.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.txtDeviceIsOwnerOrMe);
            distanceText = (TextView) root.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.txtDeviceDistanceFromMe);
            privateLocationText = (TextView) root.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.txtLocationPrivate);

            myTasksText = (TextView) root.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.txtMyTasks);
            myTasksText.setVisibility(View.GONE);
            myTasksDueText = (TextView) root.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.txtMyTasksDue);
            myTasksDueText.setVisibility(View.VISIBLE);
            myTasksEndedText = (TextView) root.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.txtMyTasksEnded);
            myTasksEndedText.setVisibility(View.VISIBLE);
            myTasksScheduledText = (TextView) root.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.txtMyTasksScheduled);
            myTasksScheduledText.setVisibility(View.VISIBLE);
            myTasksNotScheduledText = (TextView) root.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.txtMyTasksNotScheduled);
            myTasksNotScheduledText.setVisibility(View.VISIBLE);
            // In forced mode the "my tasks" heading is shown and the four lists use the short
            // now/later/done/not-today labels. Otherwise the heading is hidden and the longer "my
            // tasks" labels are used.
            if(app.isForced) {
                myTasksText.setVisibility(View.VISIBLE);
                myTasksDueText.setText(resources.getString(com.torrenia.mobility.trustedelderlycare.R.string.tasks_now));
                myTasksScheduledText.setText(resources.getString(com.torrenia.mobility.trustedelderlycare.R.string.tasks_later));
                myTasksEndedText.setText(resources.getString(com.torrenia.mobility.trustedelderlycare.R.string.tasks_done));
                myTasksNotScheduledText.setText(resources.getString(com.torrenia.mobility.trustedelderlycare.R.string.tasks_not_today));
            }
            else {
                myTasksText.setVisibility(View.GONE);
                myTasksDueText.setText(resources.getString(com.torrenia.mobility.trustedelderlycare.R.string.tasks_my_tasks_due));
                myTasksScheduledText.setText(resources.getString(com.torrenia.mobility.trustedelderlycare.R.string.tasks_my_tasks_scheduled));
                myTasksEndedText.setText(resources.getString(com.torrenia.mobility.trustedelderlycare.R.string.tasks_my_tasks_ended));
                myTasksNotScheduledText.setText(resources.getString(com.torrenia.mobility.trustedelderlycare.R.string.tasks_my_tasks_not_scheduled));
            }
            myTasksDueLayout = (LinearLayout) root.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.llMyTasksDue);
            // Each list is emptied without requesting a layout pass. invalidate() then asks for a
            // redraw, and entries are added when the section opens.
            myTasksDueLayout.removeAllViewsInLayout();
            myTasksDueLayout.setVisibility(View.VISIBLE);
            myTasksDueLayout.invalidate();
            myTasksEndedLayout = (LinearLayout) root.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.llMyTasksEnded);
            myTasksEndedLayout.removeAllViewsInLayout();
            myTasksEndedLayout.setVisibility(View.VISIBLE);
            myTasksEndedLayout.invalidate();
            myTasksScheduledLayout = (LinearLayout) root.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.llMyTasksScheduled);
            myTasksScheduledLayout.removeAllViewsInLayout();
            myTasksScheduledLayout.setVisibility(View.VISIBLE);
            myTasksScheduledLayout.invalidate();
            myTasksNotScheduledLayout = (LinearLayout) root.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.llMyTasksNotScheduled);
            myTasksNotScheduledLayout.removeAllViewsInLayout();
            myTasksNotScheduledLayout.setVisibility(View.VISIBLE);
            myTasksNotScheduledLayout.invalidate();

            otherTasksText = (TextView) root.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.txtOtherTasks);
            otherTasksText.setVisibility(View.VISIBLE);
            otherTasksText.setText(resources.getString(com.torrenia.mobility.trustedelderlycare.R.string.tasks_other_tasks));
            otherTasksLayout = (LinearLayout) root.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.llOtherTasks);
            otherTasksLayout.removeAllViewsInLayout();
            otherTasksLayout.setVisibility(View.VISIBLE);
            otherTasksLayout.invalidate();

            disabledTasksText = (TextView) root.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.txtDisabledTasks);
            disabledTasksText.setVisibility(View.VISIBLE);
            disabledTasksText.setText(resources.getString(com.torrenia.mobility.trustedelderlycare.R.string.tasks_disabled_tasks));
            disabledTasksLayout = (LinearLayout) root.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.llDisabledTasks);
            disabledTasksLayout.removeAllViewsInLayout();
            disabledTasksLayout.setVisibility(View.VISIBLE);
            disabledTasksLayout.invalidate();

            tasksDetailsLayout.invalidate();
            // This runs last because it touches tasksFilterLayout, which must already be looked
            // up. It leaves the filter row hidden and the filter text empty.
            prepareTaskFilters();
        }

        /** Expands the section, or falls back to the default sections once the group's end time has passed. */
        public void openSection() {
            long taskEndTime =host.groupRow.endTime;
            long now=clock.nowMillis();
            // The comparison is strict, so an end time equal to now still opens the section. Both
            // values are milliseconds. An end time of 0 is always in the past, so that group
            // always falls back to the default sections.
            if(taskEndTime<now) {
                refreshSections();
                return;
            }
            prepareExpansion();
            final String dbgCtxteExpand = String.format("%s.GroupSectionTasks.openSection: ", "MemberIconsGrid");

            LevService_Monitor service =app.serviceMonitor;
            // The monitor service may not be running. It is only told to stay attentive when it is
            // present.
            if(service!=null)
                service.setAttentive(true);

            tasksSectionHeader.setVisibility(View.VISIBLE);
            tasksDetailsLayout.setVisibility(View.VISIBLE);
            setViewWidth(tasksSectionHeader, ViewGroup.LayoutParams.MATCH_PARENT);
            setViewHeight(tasksSectionHeader, ViewGroup.LayoutParams.WRAP_CONTENT);
            // expanded is set before the adapter refresh and header update are called. The back
            // button relies on it to decide whether to collapse.
            expanded = true;

            sectionAdapter.loadMyTasks();
            host.tabPage.updateMyGroupHeader();

            // This must follow the visibility change above, because it decides which header to
            // show from the detail panel's visibility.
            updateSectionVisibility();
        }

        // -------------------------------------------------------------------------
        // Filters
        // -------------------------------------------------------------------------

        public void prepareTaskFilters() {
            final String dbgCtxte = String.format("%s.GroupSectionTasks.PrepareTasksTaskFilters: ", "MemberIconsGrid");
            tasksFilterLayout.setVisibility(View.GONE);
            tasksFilterText="";
        }

        /** Shows the open or the closed header, depending on whether the detail panel is visible. */
        public void updateSectionVisibility() {
            // The header state follows the detail panel, not expanded, so both stay consistent
            // with whatever last changed the panel.
            final boolean active = tasksDetailsLayout.getVisibility() == View.VISIBLE;
            if (active) {
                tasksClosedHeaderText.setVisibility(View.GONE);
                tasksClosedHeaderLayout.setVisibility(View.GONE);
                tasksClosedHeaderAlertText.setVisibility(View.GONE);
                tasksClosedHeaderUnackText.setVisibility(View.GONE);
                tasksClosedHeaderAlertLayout.setVisibility(View.GONE);
                tasksClosedHeaderUnackLayout.setVisibility(View.GONE);
                // While the panel is open, every summary label is hidden, including the
                // open-header text and the open unacknowledged count.
                tasksOpenHeaderText.setVisibility(View.GONE);
                tasksClosedHeaderUnackText2.setVisibility(View.GONE);
            } else {
                tasksOpenHeaderText.setVisibility(View.GONE);
                tasksClosedHeaderUnackText2.setVisibility(View.GONE);
                tasksClosedHeaderText.setVisibility(View.VISIBLE);
                tasksClosedHeaderLayout.setVisibility(View.VISIBLE);
                // The alert badge appears only when at least one task is open. The unacknowledged
                // text and layout stay hidden in both branches.
                if (tasksOpenCount > 0) {
                    tasksClosedHeaderAlertText.setVisibility(View.VISIBLE);
                    tasksClosedHeaderUnackText.setVisibility(View.GONE);
                    tasksClosedHeaderAlertLayout.setVisibility(View.VISIBLE);
                } else {
                    tasksClosedHeaderAlertText.setVisibility(View.GONE);
                    tasksClosedHeaderUnackText.setVisibility(View.GONE);
                    tasksClosedHeaderAlertLayout.setVisibility(View.GONE);
                }
                tasksClosedHeaderUnackLayout.setVisibility(View.GONE);
            }
        }
    }

    // Holds the views and state for a member links section. The selected member and place ids are
    // null and their names empty until set, and all counters start at 0.
    public class MemberLinksSection extends SectionBase {
        public RelativeLayout unackAlertClosedLayout = null;
        public RelativeLayout unackClosedLayout = null;
        public TextView statusText = null;
        public Long selectedMemberId = null;
        public String selectedMemberName = "";
        public Long selectedPlaceId = null;
        public String selectedPlaceName = "";
        public String filterText = "";
        public String filterWhereText = "";
        public String filterTypeText = "";
        public long openCount = 0L;
        public long alertCount = 0L;
        public long unackCount = 0L;
        public long lastUpdateTime = 0L;
        public ViewGroup rootGroup;
        public LinearLayout sectionHeader;
        public LinearLayout detailsLayout;
        public LinearLayout menuLayout;
        public RelativeLayout closedHeaderLayout;
        public TextView closedHeaderText;
        public TextView openHeaderText;
        public TextView unackAlertClosedText;
        public TextView unackClosedText;
        public TextView unackOpenText;
        public ToggleButton addToggle;
        public ToggleButton filterByMemberToggle;
        public ToggleButton backToggle;
        public TableRow filtersRow;
        public TextView filterByMemberText;
        public ToggleButton filterToggle;
        public ToggleButton filterByPlaceToggle;
        public ToggleButton filterByTypeToggle;
        public ToggleButton sortToggle;
        public TextView filterByPlaceText;
        public ToggleButton searchToggle;
        public TextView filterByTypeText;
        public ToggleButton memberButton;
        public TextView memberLabelText;
        public TextView distanceText;
        public TextView privateDeviceText;
        public TextView privateLocationText;
        public ToggleButton shareToggle;
        public ToggleButton stopShareToggle;
        public LinearLayout memberItemLayout;
        public ToggleButton expandToggle;
        public LinearLayout activeListLayout;
        public LinearLayout pendingListLayout;
        public LinearLayout endedListLayout;
        public ToggleButton menuToggle1;
        public ToggleButton menuToggle2;
        public ToggleButton menuToggle3;
        public ToggleButton menuToggle4;
        public ToggleButton menuToggle5;
        public ToggleButton menuToggle6;
        public ToggleButton menuToggle7;
        public ToggleButton menuToggle8;
        public ToggleButton menuToggle9;
        public ToggleButton menuToggle10;
        public ToggleButton menuToggle11;
        public ToggleButton menuToggle12;
        public ToggleButton menuToggle13;
        public ToggleButton menuToggle14;
        public ToggleButton menuToggle15;
        public ToggleButton menuToggle16;
        public ToggleButton menuToggle17;
        public ToggleButton menuToggle18;
        public ToggleButton menuToggle19;
        public TextView emptyListText;
        public TextView listHeaderText;
        public LinearLayout listLayout;
    }

    /**
     * This is an inner class, not a static one. It reads resources, app, rootView and storySection
     * from the enclosing GroupSectionRenderer, so it can only be built from a renderer instance
     * whose fields are already set.
     */
    public class StorySection extends SectionBase {

        public ViewGroup parentView;
        public LinearLayout detailHeader;
        public LinearLayout detailLayout;
        public LinearLayout menuLayout;
        public RelativeLayout closedHeader;
        public RelativeLayout closedHeaderUnack = null;
        public RelativeLayout closedHeaderAlert = null;
        public TextView closedHeaderText;
        public TextView openHeaderText;
        public ToggleButton filterNewToggle;
        public ToggleButton showAllToggle;
        public ToggleButton ackAllToggle;
        public TextView memberFilterLabel;
        public ToggleButton filterOffToggle;
        public ToggleButton memberFilterToggle;
        public ToggleButton storyBackToggle;
        public ToggleButton storyBack2Toggle;
        public TextView placeFilterLabel;
        public ToggleButton placeFilterToggle;
        public TextView typeFilterLabel;
        public ToggleButton filterByTypeToggle;
        public ToggleButton collapseFilterToggle;
        public ToggleButton expandFilterToggle;
        public TextView typeFilterText;
        public LinearLayout eventsLayout;
        public LinearLayout filtersLayout;
        public ToggleButton filterToggle;
        public LinearLayout filterLayout;
        public LinearLayout filterByLayout;
        public LinearLayout filterByTypeLayout;
        public ToggleButton eventType200Toggle;
        public ToggleButton eventType155Toggle;
        public ToggleButton eventType154Toggle;
        public ToggleButton eventType151Toggle;
        public ToggleButton eventType115Toggle;
        public ToggleButton eventType116Toggle;
        public ToggleButton eventType118Toggle;
        public ToggleButton eventType152Toggle;
        public ToggleButton eventType120Toggle;
        public ToggleButton eventType121Toggle;
        public ToggleButton eventType123Toggle;
        public ToggleButton eventType125Toggle;
        public ToggleButton eventType129Toggle;
        public ToggleButton eventType130Toggle;
        public ToggleButton eventType131Toggle;
        public ToggleButton typeDefaultToggle;
        public ToggleButton typeAllToggle;
        public ToggleButton typeNoneToggle;
        public ToggleButton typeGoToggle;
        public TextView promptText = null;
        public TextView filterText;
        public TextView whereText;
            /**
             * Null means no member filter. The id goes into the where clause and the name into the
             * labels.
             */
        public Long memberFilterId = null;
        public String memberFilterName = "";
            /**
             * Null means no place filter.
             */
        public Long placeFilterId = null;
        public String placeFilterName = "";
            /**
             * The name of the icon shown beside the place filter label.
             */
        public String placeFilterLabel2 = "";
        public TextView filteredEventsText;
        public TextView memberFilterText;
        public TextView placeFilterText;
        public String emptyText = "";

        /**
         * Most listeners below use views assigned later in this same constructor, such as
         * filterLayout, collapseFilterToggle, expandFilterToggle and promptText. That is safe only
         * as long as nothing triggers a click or performClick before the constructor finishes.
         */
        public StorySection(ViewGroup parentViewIn, LevActivity_Main.MobilityGroup hostIn) {
            // Every log call in this section uses this prefix, including the ones inside the
            // listeners.
            final String logTag = String.format("%s.GroupSectionStory: ",
                    "MemberIconsGrid");
            resources.getString(app.diaryMode
                    ? R.string.section_diary
                    : R.string.section_story);

            host = hostIn;
            parentView = parentViewIn;
            detailHeader = parentViewIn.findViewById(R.id.llGroupSectionStory);
            detailHeader.setVisibility(View.VISIBLE);
            detailHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The flag is cleared and saved before performLongClick because the
                        // long-click handler calls performClick again. That second click then
                        // takes the else branch instead of looping back into this first-click
                        // path.
                        if (app.hasClickedStory) { // First Click Story
                            app.hasClickedStory = false;
                            // commit writes synchronously on this thread, so the stored flag
                            // already matches hasClickedStory before the tooltip path runs. Its
                            // boolean result is not checked.
                            app.preferences.edit().putBoolean("FirstClickStory", app.hasClickedStory).commit();
                            detailHeader.performLongClick();
                        } else {
                            boolean wasVisible = detailLayout.getVisibility() == View.VISIBLE;
                            app.logEvent(logTag, "pressed llGroupSectionStory".concat(wasVisible ? " HIDE" : " SHOW"), AppLogger.CATEGORY_UI, R.id.llGroupSectionStory);
                            if (wasVisible) { // hide
                                if (app.debugSettings.verbose)
                                    app.logEvent(logTag, "renderSectionsDefault via llGroupSectionStory HIDE", AppLogger.CATEGORY_UI, R.id.llGroupSectionStory);
                                refreshSections();
                            } else { // show
                                // closedHeaderUnack and closedHeaderAlert start as null in their
                                // declarations and are only assigned further down in this
                                // constructor. This handler relies on them being set, which holds
                                // because click handlers cannot run until the constructor has
                                // returned.
                                if (closedHeaderUnack.getVisibility() == View.VISIBLE || closedHeaderAlert.getVisibility() == View.VISIBLE) {
                                    // Setting this before expandStory is what limits the opened
                                    // list to unread events whenever either unacknowledged header
                                    // was showing.
                                    filterNewToggle.setChecked(true); // Show only unread events
                                }
                                showDefaultSections();
                                hideAllSections();
                                openSection();
                            }
                        }
                    } catch (Exception e) {
                        app.logError(logTag, e, null);
                    }
                }
            });
            detailHeader.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    app.logEvent(logTag, "pressed(long) llGroupSectionStory", AppLogger.CATEGORY_UI, R.id.llGroupSectionStory);
                    String description = resources.getString(app.diaryMode
                            ? R.string.section_diary
                            : R.string.section_story);
                    showSectionHelp(description, "story");
                    // Showing the tooltip is followed by a normal click, so a long press both
                    // explains the section and opens or closes it. Returning true consumes the
                    // gesture, so no separate click follows on its own.
                    detailHeader.performClick();
                    return true;
                }
            });
            detailLayout = parentViewIn.findViewById(R.id.llGroupSectionStoryDetail);
            // An empty listener still makes the detail area clickable. Taps that land on it are
            // handled here and do nothing, rather than being passed on to the views behind it.
            detailLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
            // The section starts collapsed. Only the closed header is shown, while the detail,
            // menu, filter and unacknowledged parts stay hidden until the header is clicked.
            detailLayout.setVisibility(View.GONE);
            menuLayout = parentViewIn.findViewById(R.id.llGroupSectionStoryMenu);
            menuLayout.setVisibility(View.GONE);
            closedHeader = parentViewIn.findViewById(R.id.rlGroupSectionStoryHeaderClosed);
            closedHeader.setVisibility(View.VISIBLE);
            closedHeaderText = parentViewIn.findViewById(R.id.txtGroupSectionStoryHeaderClosed);
            closedHeaderText.setVisibility(View.VISIBLE);
            openHeaderText = parentViewIn.findViewById(R.id.txtGroupSectionStoryHeaderOpen);
            openHeaderText.setVisibility(View.VISIBLE);
            closedHeaderAlert = parentViewIn.findViewById(R.id.rlGroupSectionStoryHeaderUnackAlertClosed);
            closedHeaderAlert.setVisibility(View.GONE);
            closedHeaderUnack = parentViewIn.findViewById(R.id.rlGroupSectionStoryHeaderUnackClosed);
            closedHeaderUnack.setVisibility(View.GONE);
            unackedText = parentViewIn.findViewById(R.id.txtGroupSectionStoryHeaderUnackAlertClosed);
            unackedText.setVisibility(View.GONE);
            ackedText = parentViewIn.findViewById(R.id.txtGroupSectionStoryHeaderUnackClosed);
            ackedText.setVisibility(View.GONE);
            timeText = parentViewIn.findViewById(R.id.txtGroupSectionStoryHeaderUnackOpen);
            timeText.setVisibility(View.GONE);
            // getCompoundDrawables returns left, top, right and bottom in that order, so index 0
            // is the left drawable. It is null when the header text has none.
            icon = openHeaderText.getCompoundDrawables()[0];
            openHeaderText.getText().toString();
            filterNewToggle = parentViewIn.findViewById(R.id.tbFilterNewGroupStory);
            filterNewToggle.setVisibility(View.GONE);
            filterNewToggle.setChecked(false);
            filterNewToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Here the automatic flip is kept, since it is written back unchanged, so this
                    // toggle really switches before applyFilters reads it.
                    filterNewToggle.setChecked(filterNewToggle.isChecked());
                    refresh();
                }
            });
            showAllToggle = parentViewIn.findViewById(R.id.tbShowAllGroupStory);
            showAllToggle.setVisibility(View.GONE);
            showAllToggle.setChecked(true);
            showAllToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showAllToggle.setChecked(showAllToggle.isChecked());
                    refresh();
                }
            });
            ackAllToggle = parentViewIn.findViewById(R.id.tbAckAllGroupStory);
            ackAllToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Ack-all, the back buttons and the type-selection buttons act as momentary
                    // buttons: each handler clears its own checked state so it never stays
                    // pressed.
                    ackAllToggle.setChecked(false);
                    ackAll();
                }
            });
            filterRow = parentViewIn.findViewById(R.id.trGroupSectionStoryFilters);
            filterRow.setVisibility(View.GONE);
            memberFilterLabel = parentViewIn.findViewById(R.id.txtFilterGroupStoryByMember);
            memberFilterLabel.setText("");
            memberFilterLabel.setVisibility(View.GONE);
            filterOffToggle = parentViewIn.findViewById(R.id.tbFilterGroupStoryOff);
            filterOffToggle.setChecked(false);
            filterOffToggle.setVisibility(View.GONE);
            filterOffToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    filterOffToggle.setChecked(true);
                    filterLayout.setVisibility(View.VISIBLE);
                    memberFilterToggle.setChecked(false);
                    placeFilterToggle.setChecked(false);
                    // filterByTypeToggle is left checked here, unlike its own click handler which
                    // always unchecks it. resetTypeFilters then restores the default type
                    // selection before reloading.
                    filterByTypeToggle.setChecked(true);
                    selectDefaultEventTypes();
                    memberFilterId = null;
                    // The names are cleared to null rather than to the empty strings they start
                    // with. Code reading memberFilterName, placeFilterName or placeFilterLabel2
                    // must handle both.
                    memberFilterName = null;
                    placeFilterId = null;
                    placeFilterName = null;
                    placeFilterLabel2 = null;
                    collapseFilterToggle.setVisibility(View.GONE);
                    expandFilterToggle.setVisibility(View.VISIBLE);
                    // The stories are reloaded first and the filters applied afterwards, so the
                    // freshly loaded list is what gets filtered.
                    sectionAdapter.loadMyStoryEvents();
                    refresh();
                }
            });
            storyBackToggle = parentViewIn.findViewById(R.id.tbStoryBack);
            storyBackToggle.setVisibility(View.GONE);
            storyBackToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.logEvent(logTag, "pressed tbStoryBack", AppLogger.CATEGORY_UI, R.id.tbStoryBack);
                    storyBackToggle.setChecked(false);
                    // Both back toggles log their own id but otherwise do the same thing.
                    tryCollapse();
                }
            });
            storyBack2Toggle = parentViewIn.findViewById(R.id.tbStoryBack2);
            storyBack2Toggle.setVisibility(View.GONE);
            storyBack2Toggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.logEvent(logTag, "pressed tbStoryBack2", AppLogger.CATEGORY_UI, R.id.tbStoryBack2);
                    storyBack2Toggle.setChecked(false);
                    tryCollapse();
                }
            });
            memberFilterToggle = parentViewIn.findViewById(R.id.tbFilterGroupStoryByMember);
            memberFilterToggle.setTextOn("");
            memberFilterToggle.setTextOff("");
            memberFilterToggle.setText("");
            memberFilterToggle.setChecked(false);
            memberFilterToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A ToggleButton flips its checked state before onClick runs. Setting it back
                    // to the negation restores the previous state, so a tap alone never changes
                    // this toggle.
                    memberFilterToggle.setChecked(!memberFilterToggle.isChecked());
                    filterLayout.setVisibility(View.VISIBLE);
                    new StoryFilterMemberDialog(host, app.mainActivity, storySection, false);
                }
            });

            placeFilterLabel = parentViewIn.findViewById(R.id.txtFilterGroupStoryByPlace);
            placeFilterLabel.setText("");
            placeFilterLabel.setVisibility(View.GONE);
            placeFilterToggle = parentViewIn.findViewById(R.id.tbFilterGroupStoryByPlace);
            placeFilterToggle.setChecked(false);
            placeFilterToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same undo of the automatic flip as the member toggle. The last dialog
                    // argument is true here and false for the member filter; that flag is the only
                    // difference between the two calls.
                    placeFilterToggle.setChecked(!placeFilterToggle.isChecked());
                    filterLayout.setVisibility(View.VISIBLE);
                    new StoryFilterMemberDialog(host, app.mainActivity, storySection, true);
                }
            });
            typeFilterLabel = parentViewIn.findViewById(R.id.txtFilterGroupStoryByType);
            typeFilterLabel.setVisibility(View.GONE);
            filterByTypeToggle = parentViewIn.findViewById(R.id.tbFilterGroupStoryByType);
            filterByTypeToggle.setChecked(false);
            filterByTypeToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    filterByTypeToggle.setChecked(false);
                    promptText.setVisibility(View.GONE);
                    // This swaps which of the collapse and expand buttons is shown. Since exactly
                    // one is visible, checking expand alone decides the swap.
                    if (expandFilterToggle.getVisibility() == View.GONE) {
                        collapseFilterToggle.setVisibility(View.GONE);
                        expandFilterToggle.setVisibility(View.VISIBLE);
                    } else {
                        collapseFilterToggle.setVisibility(View.VISIBLE);
                        expandFilterToggle.setVisibility(View.GONE);
                    }
                    sectionAdapter.loadMyStoryEvents();
                }
            });
            TextView storyInstructions = parentViewIn.findViewById(R.id.tvGroupSectionStoryInstructions);
            filteredEventsText = parentViewIn.findViewById(R.id.tvShowingFilteredEvents);
            filteredEventsText.setVisibility(View.GONE);
            memberFilterText = parentViewIn.findViewById(R.id.tvFilterGroupStoryByMember);
            memberFilterText.setVisibility(View.GONE);
            memberFilterText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.logEvent(logTag, "pressed tvFilterGroupStoryByMember", AppLogger.CATEGORY_UI, R.id.tvFilterGroupStoryByMember);
                    memberFilterId = null;
                    memberFilterName = null;
                    // Only the member filter is cleared here. Place and type selections stay in
                    // effect. The reload is posted to rootView, so it runs on a later pass of the
                    // UI thread's message queue, after this click returns. rootView must be set by
                    // then.
                    rootView.post(new Runnable() {
                        @Override
                        public void run() {
                            sectionAdapter.loadMyStoryEvents();
                        }
                    });
                }
            });

            placeFilterText = parentViewIn.findViewById(R.id.tvFilterGroupStoryByPlace);
            placeFilterText.setVisibility(View.GONE);
            placeFilterText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.logEvent(logTag, "pressed tvFilterGroupStoryByPlace", AppLogger.CATEGORY_UI, R.id.tvFilterGroupStoryByPlace);
                    placeFilterId = null;
                    placeFilterName = null;
                    // Clearing the place filter also clears its second label. A stale label would
                    // otherwise outlive its id and name.
                    placeFilterLabel2 = null;
                    rootView.post(new Runnable() {
                        @Override
                        public void run() {
                            sectionAdapter.loadMyStoryEvents();
                        }
                    });
                }
            });
            typeFilterText = parentViewIn.findViewById(R.id.tvFilterGroupStoryByType);
            typeFilterText.setVisibility(View.GONE);
            collapseFilterToggle = parentViewIn.findViewById(R.id.tbFilterGroupStoryCollapse);
            collapseFilterToggle.setChecked(false); // Collapse Filter Button - Story
            collapseFilterToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    collapseFilterToggle.setChecked(false);
                    collapseFilterToggle.setVisibility(View.GONE);
                    expandFilterToggle.setVisibility(View.VISIBLE);
                    promptText.setVisibility(View.GONE);
                    sectionAdapter.loadMyStoryEvents();
                }
            });
            expandFilterToggle = parentViewIn.findViewById(R.id.tbFilterGroupStoryExpand);
            expandFilterToggle.setChecked(false);
            expandFilterToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    expandFilterToggle.setChecked(false);
                    expandFilterToggle.setVisibility(View.GONE);
                    collapseFilterToggle.setVisibility(View.VISIBLE);
                    promptText.setVisibility(View.GONE);
                    sectionAdapter.loadMyStoryEvents();
                    // After expanding, the member and place filter texts appear only when their
                    // toggles are checked. The type filter text is always hidden on this path.
                    memberFilterText.setVisibility(memberFilterToggle.isChecked() ? View.VISIBLE : View.GONE);
                    placeFilterText.setVisibility(placeFilterToggle.isChecked() ? View.VISIBLE : View.GONE);
                    typeFilterText.setVisibility(View.GONE);
                }
            });
            // From here on, exactly one of collapseFilterToggle and expandFilterToggle is visible.
            // Every handler that touches them sets one to VISIBLE and the other to GONE, and new
            // code should keep that pairing.
            collapseFilterToggle.setVisibility(View.GONE);
            expandFilterToggle.setVisibility(View.VISIBLE);
            filtersLayout = parentViewIn.findViewById(R.id.llGroupSectionStoryFilters);
            filtersLayout.setVisibility(View.GONE);
            filterToggle = parentViewIn.findViewById(R.id.tbFilterGroupStory);

            filterToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    filterToggle.setChecked(false);
                    // Both branches leave filterLayout visible, so this button never hides the
                    // filter panel. Only the first press reloads; later presses re-read the type
                    // toggles and reapply the filters.
                    if (filterLayout.getVisibility() == View.GONE) {
                        filterLayout.setVisibility(View.VISIBLE);
                        collapseFilterToggle.setVisibility(View.GONE);
                        expandFilterToggle.setVisibility(View.VISIBLE);
                        sectionAdapter.loadMyStoryEvents();
                    } else {
                        refreshTypeFilter();
                        filterLayout.setVisibility(View.VISIBLE);
                        refresh();
                    }
                }
            });
            filterLayout = parentViewIn.findViewById(R.id.llFilterGroupStory);
            filterLayout.setVisibility(View.GONE);
            filterByLayout = parentViewIn.findViewById(R.id.llFilterGroupStoryBy);
            filterByLayout.setVisibility(View.GONE);
            GridLayout eventTypeGrid = parentViewIn.findViewById(R.id.gridFilterGroupStoryByType);
            // The type grid itself stays visible. Whether it shows depends on filterByTypeLayout,
            // which starts hidden.
            eventTypeGrid.setVisibility(View.VISIBLE);
            filterByTypeLayout = parentViewIn.findViewById(R.id.llFilterGroupStoryByType);
            filterByTypeLayout.setVisibility(View.GONE);
            eventType200Toggle = parentViewIn.findViewById(R.id.tbEventType200);
            eventType200Toggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each type toggle only refreshes the type filter. Nothing reloads until Go,
                    // filter-off or one of the other reload paths runs.
                    refreshTypeFilter();
                }
            });
            eventType155Toggle = parentViewIn.findViewById(R.id.tbEventType155);
            eventType155Toggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    refreshTypeFilter();
                }
            });
            eventType154Toggle = parentViewIn.findViewById(R.id.tbEventType154);
            eventType154Toggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    refreshTypeFilter();
                }
            });
            eventType151Toggle = parentViewIn.findViewById(R.id.tbEventType151);
            eventType151Toggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    refreshTypeFilter();
                }
            });
            eventType115Toggle = parentViewIn.findViewById(R.id.tbEventType115);
            eventType115Toggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    refreshTypeFilter();
                }
            });
            eventType116Toggle = parentViewIn.findViewById(R.id.tbEventType116);
            eventType116Toggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    refreshTypeFilter();
                }
            });
            eventType118Toggle = parentViewIn.findViewById(R.id.tbEventType118);
            eventType118Toggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    refreshTypeFilter();
                }
            });
            eventType152Toggle = parentViewIn.findViewById(R.id.tbEventType152);
            eventType152Toggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    refreshTypeFilter();
                }
            });
            eventType120Toggle = parentViewIn.findViewById(R.id.tbEventType120);
            eventType120Toggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    refreshTypeFilter();
                }
            });
            eventType121Toggle = parentViewIn.findViewById(R.id.tbEventType121);
            eventType121Toggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    refreshTypeFilter();
                }
            });
            eventType123Toggle = parentViewIn.findViewById(R.id.tbEventType123);
            eventType123Toggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    refreshTypeFilter();
                }
            });
            eventType125Toggle = parentViewIn.findViewById(R.id.tbEventType125);
            eventType125Toggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    refreshTypeFilter();
                }
            });
            eventType129Toggle = parentViewIn.findViewById(R.id.tbEventType129);
            eventType129Toggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    refreshTypeFilter();
                }
            });
            eventType130Toggle = parentViewIn.findViewById(R.id.tbEventType130);
            eventType130Toggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    refreshTypeFilter();
                }
            });
            eventType131Toggle = parentViewIn.findViewById(R.id.tbEventType131);
            eventType131Toggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    refreshTypeFilter();
                }
            });
            typeDefaultToggle = parentViewIn.findViewById(R.id.tbFilterGroupStoryByTypeDefault);
            typeDefaultToggle.setChecked(false);
            typeDefaultToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    typeDefaultToggle.setChecked(false);
                    selectDefaultEventTypes();
                }
            });
            typeAllToggle = parentViewIn.findViewById(R.id.tbFilterGroupStoryByTypeAll);
            typeAllToggle.setChecked(false);
            typeAllToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    typeAllToggle.setChecked(false);
                    // The All button acts as a flip keyed on one type. For example, if type 125 is
                    // checked, every type is cleared; if 125 is unchecked, every type is set. The
                    // other toggles' states are not consulted.
                    setAllEventTypes(!eventType125Toggle.isChecked());
                }
            });
            typeNoneToggle = parentViewIn.findViewById(R.id.tbFilterGroupStoryByTypeNone);
            typeNoneToggle.setChecked(false);
            typeNoneToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    typeNoneToggle.setChecked(false);
                    setAllEventTypes(false);
                }
            });
            typeGoToggle = parentViewIn.findViewById(R.id.tbFilterGroupStoryByTypeGo);
            typeGoToggle.setVisibility(View.VISIBLE);
            typeGoToggle.setChecked(false);
            typeGoToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    typeGoToggle.setChecked(false);
                    // The type filter is refreshed before reloadStories and applyFilters, so both
                    // see the toggles as the user left them.
                    refreshTypeFilter();
                    filterLayout.setVisibility(View.VISIBLE);
                    collapseFilterToggle.setVisibility(View.GONE);
                    expandFilterToggle.setVisibility(View.VISIBLE);
                    sectionAdapter.loadMyStoryEvents();
                    refresh();
                }
            });
            promptText = parentViewIn.findViewById(R.id.txtFilterGroupStoryPrompt);
            promptText.setVisibility(View.GONE);
            whereText = parentViewIn.findViewById(R.id.txtFilterGroupStoryWhere);
            whereText.setText(emptyText);
            whereText.setVisibility(View.GONE);
            filterText = parentViewIn.findViewById(R.id.txtFilterGroupStory);
            filterText.setText(emptyText);
            filterText.setVisibility(View.GONE);
            eventsLayout = parentViewIn.findViewById(R.id.llStoryEvents);
            // removeAllViewsInLayout drops old event rows without requesting a layout pass. The
            // explicit invalidate that follows makes the cleared list redraw.
            eventsLayout.removeAllViewsInLayout();
            eventsLayout.setVisibility(View.VISIBLE);
            eventsLayout.invalidate();
            // Type filters are reset to their defaults before the first refreshStoryList, so the
            // initial list is built with the default type selection.
            selectDefaultEventTypes();
            prepareFilters();
        }
            public TextView unackedText, ackedText;
            public TextView timeText;
            /**
             * A comma-separated list of event-type tags. Empty means no type filter.
             */
            public String eventTypeFilter = "";
            /**
             * A visit time of zero or less hides the acknowledgement markers on the closed header.
             */
            public long lastVisitTime = 0;
            public long unackCount = 0;
            // Counted by StoryEventListUpdater on each reload: every event read, and the
            // unacknowledged alerts among them (unackCount holds the unacknowledged events).
            public long totalCount = 0;
            public long unackedAlertCount = 0;

            public TableRow filterRow;

            /*
                Acknowledge all events of the group and refresh the notifications.
             */
            public void ackAll()
            {
                String t = "MemberIconsGrid";
                String logHandle = t.concat(".AckAllGroupEvents: ");
                // Notifications are cancelled and refreshed only when the acknowledge call reports
                // true. The display is updated in either case.
                if (app.database.storyEvents.acknowledge(null, host.groupId, clock.nowMillis(), null) )
                {
                    app.cancelNotificationGroup(host.groupId);
                    app.refreshStoryNotifications(logHandle);
                }
                sectionAdapter.loadMyStoryEvents();
            }

            /*
                Build the SQL where-clause and the label of the active story filters.
             */
            public void prepareFilters()
            {
                String msg = "%s.GroupSectionStory.PrepareStoryEventFilters: ";
                msg = String.format(msg, "MemberIconsGrid");
                StringBuilder sqlBuilder = new StringBuilder();
                StringBuilder filterLabel = new StringBuilder();
                // The filter row starts hidden and is shown again by any active filter below.
                filterRow.setVisibility(View.GONE);
                if (memberFilterId != null)
                {
                    // Every clause starts with " AND ", so the result can only be appended after
                    // an existing condition. With member 7 and place 3 the text is " AND (
                    // RegGroupMemberID = 7 OR ObjectRegGroupMemberID = 7) AND PlaceID = 3".
                    String memberSelect = String.format(app.locale, " AND ( RegGroupMemberID = %d OR ObjectRegGroupMemberID = %d)", memberFilterId, memberFilterId);
                    sqlBuilder.append(memberSelect);
                    filterLabel.append(String.format("member=%s", memberFilterName));
                    memberFilterLabel.setText(memberFilterName);
                    memberFilterLabel.setVisibility(View.VISIBLE);
                    filterRow.setVisibility(View.VISIBLE);
                    // This only ever checks the toggle. Unchecking happens in updateFilterLabels.
                    memberFilterToggle.setChecked(true);
                }
                else
                {
                    memberFilterLabel.setText("");
                    memberFilterLabel.setVisibility(View.GONE);
                }

                if (placeFilterId != null)
                {
                    String placeSelect = String.format(app.locale, " AND PlaceID = %d", placeFilterId);
                    sqlBuilder.append(placeSelect);
                    // The readable label joins parts with " AND " only after the first one, for
                    // example "member=A AND place=B".
                    if (filterLabel.length() > 0)
                    {
                        filterLabel.append(" AND ");
                    }
                    filterLabel.append(String.format("place=%s", placeFilterName));
                    placeFilterLabel.setText(placeFilterName);
                    // A null icon name falls back to the geofence icon. An empty name is kept as
                    // it is.
                    if (placeFilterLabel2 == null)
                    {
                        placeFilterLabel2 = "map_geofence_32";
                    }
                    sectionAdapter.setLeftDrawable(placeFilterLabel, app.colorHelper.getDrawablePlaceIcon(placeFilterLabel2));

                    placeFilterLabel.setVisibility(View.VISIBLE);
                    filterRow.setVisibility(View.VISIBLE);
                    placeFilterToggle.setChecked(true);
                }
                else
                {
                    placeFilterLabel.setText("");
                    placeFilterLabel.setVisibility(View.GONE);
                }

                if (eventTypeFilter.length() > 0)
                {
                    // The type list is placed into the IN clause as stored, so it must be a
                    // comma-separated list of tags as built by collectEventTypes.
                    String eventFilterSQL = String.format(" AND EventType IN (%s)", eventTypeFilter);
                    sqlBuilder.append(eventFilterSQL);
                    if (filterLabel.length() > 0)
                    {
                        filterLabel.append(" AND ");
                    }
                    filterLabel.append(String.format("EventType IN (%s)", eventTypeFilter));
                    typeFilterLabel.setVisibility(View.VISIBLE);
                    filterRow.setVisibility(View.VISIBLE);
                    filterByTypeToggle.setChecked(true);
                }
                else
                {
                    typeFilterLabel.setVisibility(View.GONE);
                }
                String whereSql = sqlBuilder.toString();
                String filterStr = filterLabel.toString();
                // emptyText receives the where clause, which is empty when no filter is active.
                this.emptyText = whereSql;
                this.whereText.setText(whereSql);
                this.whereText.setVisibility(View.GONE);
                this.filterText.setText(filterStr);
                this.filterText.setVisibility(View.GONE);
                this.promptText.setVisibility(View.GONE);
            }

            /*
                Open a detailed view of group story in linear layout
            */
            public void openSection()
            {
                // Once the group's expiry time has passed, the story is not opened. All events are
                // acknowledged and the sections are refreshed instead.
                if (host.groupRow.expiryTime < clock.nowMillis())
                {
                    ackAll();
                    refreshSections();
                    return;
                }
                prepareExpansion();
                String msg = "%s.GroupSectionStory.openSection: ";
                msg = String.format(msg, "MemberIconsGrid");
                LevService_Monitor serviceMonitor = app.serviceMonitor;
                // The service monitor may be absent, and then no refresh is requested.
                if (serviceMonitor != null)
                {
                    serviceMonitor.refresh(true);
                }
                detailHeader.setVisibility(View.VISIBLE);
                detailLayout.setVisibility(View.VISIBLE);
                setViewWidth(detailHeader, ViewGroup.LayoutParams.MATCH_PARENT);
                setViewHeight(detailHeader, ViewGroup.LayoutParams.WRAP_CONTENT);
                this.expanded = true;
                sectionAdapter.loadMyStoryEvents();
                // This must come after detailLayout is made visible, because updateVisibility
                // decides the header state from that view's visibility.
                updateVisibility();
            }

            /*
                Rebuild the filters and reopen the story section.
             */
            public void refresh()
            {
                // The filters are rebuilt first so that reopening the section uses the new where
                // clause.
                prepareFilters();
                // An already expanded section is reset to the default sections and has them hidden
                // before it opens again.
                if (this.expanded)
                {
                    showDefaultSections();
                    hideAllSections();
                }
                openSection();
            }

            /*
                Collapse the story section if it is expanded; returns whether it was.
             */
            public boolean tryCollapse()
            {
                // The return value reports whether a collapse happened. refreshSections does the
                // collapsing.
                if (this.expanded)
                {
                    refreshSections();
                    return true;
                }
                else
                {
                    return false;
                }
            }

            /*
                Collect the tags of the checked event-type toggles into the event type filter.
                With every toggle checked the filter is empty.
            */
            public void refreshTypeFilter()
            {
                String msg = "%s.GroupSectionStory.getFilterEventTypes: ";
                msg = String.format(msg, "MemberIconsGrid");
                StringBuilder filterBuilder = new StringBuilder();
                boolean fullList = true;
                if (this.eventType200Toggle.isChecked())
                {
                    filterBuilder.append(",");
                    // Each tag must be a String or the cast throws. A null tag would add the
                    // literal text null to the list.
                    filterBuilder.append((String) this.eventType200Toggle.getTag());
                }
                else
                {
                    fullList = false;
                }
                if (this.eventType155Toggle.isChecked())
                {
                    filterBuilder.append(",");
                    filterBuilder.append((String) this.eventType155Toggle.getTag());
                }
                else
                {
                    fullList = false;
                }
                if (this.eventType154Toggle.isChecked())
                {
                    filterBuilder.append(",");
                    filterBuilder.append((String) this.eventType154Toggle.getTag());
                }
                else
                {
                    fullList = false;
                }
                if (this.eventType151Toggle.isChecked())
                {
                    filterBuilder.append(",");
                    filterBuilder.append((String) this.eventType151Toggle.getTag());
                }
                else
                {
                    fullList = false;
                }
                if (this.eventType115Toggle.isChecked())
                {
                    filterBuilder.append(",");
                    filterBuilder.append((String) this.eventType115Toggle.getTag());
                }
                else
                {
                    fullList = false;
                }
                if (this.eventType116Toggle.isChecked())
                {
                    filterBuilder.append(",");
                    filterBuilder.append((String) this.eventType116Toggle.getTag());
                }
                else
                {
                    fullList = false;
                }
                if (this.eventType118Toggle.isChecked())
                {
                    filterBuilder.append(",");
                    filterBuilder.append((String) this.eventType118Toggle.getTag());
                }
                else
                {
                    fullList = false;
                }
                if (this.eventType152Toggle.isChecked())
                {
                    filterBuilder.append(",");
                    filterBuilder.append((String) this.eventType152Toggle.getTag());
                }
                else
                {
                    fullList = false;
                }
                if (this.eventType120Toggle.isChecked())
                {
                    filterBuilder.append(",");
                    filterBuilder.append((String) this.eventType120Toggle.getTag());
                }
                else
                {
                    fullList = false;
                }
                if (this.eventType121Toggle.isChecked())
                {
                    filterBuilder.append(",");
                    filterBuilder.append((String) this.eventType121Toggle.getTag());
                }
                else
                {
                    fullList = false;
                }
                if (this.eventType123Toggle.isChecked())
                {
                    filterBuilder.append(",");
                    filterBuilder.append((String) this.eventType123Toggle.getTag());
                }
                else
                {
                    fullList = false;
                }
                if (this.eventType125Toggle.isChecked())
                {
                    filterBuilder.append(",");
                    filterBuilder.append((String) this.eventType125Toggle.getTag());
                }
                else
                {
                    fullList = false;
                }
                if (this.eventType129Toggle.isChecked())
                {
                    filterBuilder.append(",");
                    filterBuilder.append((String) this.eventType129Toggle.getTag());
                }
                else
                {
                    fullList = false;
                }
                if (this.eventType130Toggle.isChecked())
                {
                    filterBuilder.append(",");
                    filterBuilder.append((String) this.eventType130Toggle.getTag());
                }
                else
                {
                    fullList = false;
                }
                if (this.eventType131Toggle.isChecked())
                {
                    filterBuilder.append(",");
                    filterBuilder.append((String) this.eventType131Toggle.getTag());
                }
                else
                {
                    fullList = false;
                }
                // An empty filter means no type restriction. It results both when every toggle is
                // checked and when none is, because with none checked the builder stays empty.
                if (fullList)
                {
                    this.eventTypeFilter = "";
                }
                else
                {
                    this.eventTypeFilter = filterBuilder.toString();
                    if (this.eventTypeFilter.startsWith(","))
                    {
                        // Every checked toggle adds a comma before its tag, so only the first
                        // comma needs removing. With only the 200 and 155 toggles checked and tags
                        // "200" and "155", the builder holds ",200,155" and the filter becomes
                        // "200,155".
                        this.eventTypeFilter = this.eventTypeFilter.replaceFirst(",", "");
                    }
                }
                updateFilterLabels();
            }

            /*
                Sync the filter toggles and labels with the current filter values.
            */
            public void updateFilterLabels()
            {
                // The type layout and the filter texts take the visibility of the collapse toggle,
                // so they hide and show with it.
                int visibility = collapseFilterToggle.getVisibility();
                this.filterByTypeLayout.setVisibility(visibility);
                this.filteredEventsText.setVisibility(visibility);

                if (this.memberFilterId != null)
                {
                    this.memberFilterToggle.setChecked(true);
                    this.memberFilterText.setText(this.memberFilterName);
                    this.memberFilterText.setVisibility(visibility);
                }
                else
                {
                    this.memberFilterToggle.setChecked(false);
                    this.memberFilterText.setVisibility(View.GONE);
                }

                if (this.placeFilterId != null)
                {
                    this.placeFilterToggle.setChecked(true);
                    this.placeFilterText.setText(this.placeFilterName);
                    this.placeFilterText.setVisibility(visibility);
                }
                else
                {
                    this.placeFilterToggle.setChecked(false);
                    this.placeFilterText.setVisibility(View.GONE);
                }

                this.typeFilterText.setVisibility(View.GONE);

                // An empty type filter leaves the type toggle unchecked, even when every event
                // type is selected.
                this.filterByTypeToggle.setChecked(this.eventTypeFilter.length() > 0);
                // The filter-off toggle is checked only when no member, place or type filter is
                // set.
                boolean noFilters = (this.memberFilterId == null && this.placeFilterId == null && this.eventTypeFilter.length() == 0);
                this.filterOffToggle.setChecked(noFilters);
            }
            /**
             Hide the header labels while the section is open; show the closed header and its
             acknowledged/unacknowledged markers while it is collapsed.
            */
            public void updateVisibility()
            {
                // The state comes from the view's visibility, not from the expanded field, so the
                // two can differ while a change is in progress.
                boolean expanded = detailLayout.getVisibility() == View.VISIBLE;
                if (expanded)
                {
                    closedHeaderText.setVisibility(View.GONE);
                    closedHeader.setVisibility(View.GONE);
                    unackedText.setVisibility(View.GONE);
                    ackedText.setVisibility(View.GONE);
                    // closedHeaderAlert and closedHeaderUnack start out null, so they must be
                    // assigned before this method runs.
                    closedHeaderAlert.setVisibility(View.GONE);
                    closedHeaderUnack.setVisibility(View.GONE);

                    openHeaderText.setVisibility(View.GONE);
                    boolean nullTime = this.lastVisitTime == 0;
                    boolean emptyTime = this.lastVisitTime < 0;
                    timeText.setVisibility(View.GONE);
                }
                else
                {
                    openHeaderText.setVisibility(View.GONE);
                    timeText.setVisibility(View.GONE);
                    closedHeaderText.setVisibility(View.VISIBLE);
                    closedHeader.setVisibility(View.VISIBLE);
                    // The acknowledged and unacknowledged markers show only after a positive visit
                    // time. Zero or a negative value hides all four.
                    if (this.lastVisitTime > 0)
                    {
                        // A count of zero or less counts as fully acknowledged.
                        if (this.unackCount <= 0)
                        {
                            unackedText.setVisibility(View.GONE);
                            ackedText.setVisibility(View.VISIBLE);
                            closedHeaderAlert.setVisibility(View.GONE);
                            closedHeaderUnack.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            unackedText.setVisibility(View.VISIBLE);
                            ackedText.setVisibility(View.GONE);
                            closedHeaderAlert.setVisibility(View.VISIBLE);
                            closedHeaderUnack.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        unackedText.setVisibility(View.GONE);
                        ackedText.setVisibility(View.GONE);
                        closedHeaderAlert.setVisibility(View.GONE);
                        closedHeaderUnack.setVisibility(View.GONE);
                    }
                }
            }
            /**
             * Sets every event-type toggle to one state and rebuilds the filter. Either state
             * gives an empty filter, so both remove the type restriction.
             */
            public void setAllEventTypes(boolean isChecked)
            {
                this.eventType200Toggle.setChecked(isChecked);
                this.eventType155Toggle.setChecked(isChecked);
                this.eventType154Toggle.setChecked(isChecked);
                this.eventType151Toggle.setChecked(isChecked);
                this.eventType115Toggle.setChecked(isChecked);
                this.eventType116Toggle.setChecked(isChecked);
                this.eventType118Toggle.setChecked(isChecked);
                this.eventType152Toggle.setChecked(isChecked);
                this.eventType120Toggle.setChecked(isChecked);
                this.eventType121Toggle.setChecked(isChecked);
                this.eventType123Toggle.setChecked(isChecked);
                this.eventType125Toggle.setChecked(isChecked);
                this.eventType129Toggle.setChecked(isChecked);
                this.eventType130Toggle.setChecked(isChecked);
                this.eventType131Toggle.setChecked(isChecked);
                refreshTypeFilter();
            }
            /**
             * Checks all toggles except 123 and 125, so the resulting filter is not empty and
             * lists the other thirteen tags in toggle order.
             */
            public void selectDefaultEventTypes()
            {
                this.eventType200Toggle.setChecked(true);
                this.eventType155Toggle.setChecked(true);
                this.eventType154Toggle.setChecked(true);
                this.eventType151Toggle.setChecked(true);
                this.eventType115Toggle.setChecked(true);
                this.eventType116Toggle.setChecked(true);
                this.eventType118Toggle.setChecked(true);
                this.eventType152Toggle.setChecked(true);
                this.eventType120Toggle.setChecked(true);
                this.eventType121Toggle.setChecked(true);
                this.eventType123Toggle.setChecked(false);
                this.eventType125Toggle.setChecked(false);
                this.eventType129Toggle.setChecked(true);
                this.eventType130Toggle.setChecked(true);
                this.eventType131Toggle.setChecked(true);
                refreshTypeFilter();
            }
    }
    public int screenWidth;
    public int screenHeight;
    public int iconSize;
    public int textSize;
    public int padding;
    public LinearLayout sectionLayout;

  public class GroupLinksSection extends SectionBase {
    public ToggleButton publicLinkToggle;
    public ToggleButton privateLinkToggle;
    public ToggleButton inviteLinkToggle;
    public ToggleButton refreshLinkToggle;
    public ToggleButton backButton;
    public TextView myLinksText;
    public TextView subscriptionsText;
    public TextView subscriptionKeysText;
    public TextView subscribersText;
    public LinearLayout subscriptionsLayout;
    public LinearLayout subscriptionKeysLayout;
    public LinearLayout subscribersLayout;
    public ViewGroup root;
    public RelativeLayout headerClosed;
    public TextView headerClosedText;
    public TextView headerOpenText;
    public GridLayout smallGrid;
    public LinearLayout linksGrid;
    public LinearLayout detailSmall;
    public GroupLinksSection(final ViewGroup view, final LevActivity_Main.MobilityGroup src) {
      final String logTag = String.format("%s.GroupSectionGroupLinks: ", "MemberIconsGrid");
      title = resources.getString(R.string.section_group_links);
      host = src;
      root = view;
      linksGrid = root.findViewById(R.id.llGroupLinksGrid);

      linksGrid
          .setVisibility(View.VISIBLE);
      linksGrid
          .setOnClickListener(
              new View.OnClickListener() {
                public void onClick(View v) {
                  try {
                    // hidden is true when the detail panel is currently showing, so a tap on an
                    // open panel restores the normal sections and a tap on a closed one opens only
                    // the links.
                    boolean hidden = (detailSmall.getVisibility() == View.VISIBLE);
                    app.logEvent(logTag, "pressed llGroupLinksGrid"+(hidden?" HIDE":" SHOW"), AppLogger.CLICK_LEVEL, R.id.llGroupLinksGrid);
                    if (hidden) {
                      if (app.debugSettings.verbose) app.logEvent(logTag, "renderSectionsDefault via llGroupLinksGrid HIDE", AppLogger.CLICK_LEVEL, R.id.llGroupLinksGrid);
                      refreshSections();
                    } else {
                      // showGroupLinks runs last so the links panel is set up after the other
                      // sections have been reset and hidden.
                      showDefaultSections();
                      hideAllSections();
                      showGroupLinks();
                    }
                  } catch (Exception ex) {
                    app.logException(logTag, ex, null);
                  }
                }
              });

      int accessoryWidth = 104;
      int containerWidth = app.getScreenWidth();
      LinearLayout groupLinksDetailSmall = root.findViewById(R.id.llGroupLinksGridDetailSmall);
      detailSmall = groupLinksDetailSmall;
      // A listener makes the panel clickable, so taps inside it are consumed here and do nothing.
      groupLinksDetailSmall.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) { }
      });
      groupLinksDetailSmall.setVisibility(View.VISIBLE);
      smallGrid = root.findViewById(R.id.gridGroupLinksGridSmall);
      // One column per 104 px of screen width, rounded down: a 1080 px screen gives 1080 / 104 =
      // 10 columns.
      smallGrid.setColumnCount(containerWidth / accessoryWidth);
      smallGrid.setVisibility(View.VISIBLE);
      headerClosed = root.findViewById(R.id.rlGroupLinksGridHeaderSmallClosed);
      RelativeLayout ionDeviceLayout = headerClosed;
      ionDeviceLayout.setVisibility(View.VISIBLE);
      headerClosedText = root.findViewById(R.id.txtGroupLinksGridHeaderSmallClosed);
      // ionDeviceLayout.VISIBLE is the static View.VISIBLE constant reached through an instance.
      headerClosedText.setVisibility(ionDeviceLayout.VISIBLE);
      headerClosedText.setText(title);
      headerOpenText = root.findViewById(R.id.txtGroupLinksGridHeaderSmallOpen);
      headerOpenText.setText(title);
      headerOpenText.setVisibility(View.GONE);
      // Index 0 of getCompoundDrawables is the left drawable, used as the section icon.
      icon = headerOpenText.getCompoundDrawables()[0];
      title = headerOpenText.getText().toString();
      LinearLayout nextDeviceLayout = root.findViewById(R.id.llMenu);
      backButton = root.findViewById(R.id.tbGroupLinksBack);backButton
          .setVisibility(View.GONE);
      backButton
          .setOnClickListener(
              new View.OnClickListener() {
                public void onClick(View v) {
                  app.logEvent(logTag, "pressed tbGroupLinksBack", AppLogger.CLICK_LEVEL, R.id.tbGroupLinksBack);
                  // A ToggleButton flips its checked state on every click; clearing it makes the
                  // button act as a plain push button.
                  backButton.setChecked(false);
                  // Back only rebuilds the sections when this one is expanded; otherwise the click
                  // just logs.
                  if (expanded)
                    renderer().refreshSections();
                }
              });
      publicLinkToggle = root.findViewById(R.id.tbLinkToPublic);
      privateLinkToggle = root.findViewById(R.id.tbLinkToPrivate);
      inviteLinkToggle = root.findViewById(R.id.tbLinkInvite);
      // Driver mode hides all four link buttons; the owner check at the end of the constructor
      // decides the first three again.
      refreshLinkToggle = root.findViewById(R.id.tbLinkRefresh);publicLinkToggle
          .setVisibility(app.isDriverApp ? View.GONE : View.VISIBLE);privateLinkToggle
          .setVisibility(app.isDriverApp ? View.GONE : View.VISIBLE);inviteLinkToggle
          .setVisibility(app.isDriverApp ? View.GONE : View.VISIBLE);refreshLinkToggle
          .setVisibility(app.isDriverApp ? View.GONE : View.VISIBLE);publicLinkToggle
          .setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          app.logEvent(logTag, "pressed tbLinkToPublic", AppLogger.CLICK_LEVEL, R.id.tbLinkToPublic);
          publicLinkToggle.setChecked(false);
          // publishes a subscription key of this group; the task reopens and refreshes the links
          sectionAdapter.new GroupLinkPublishTask().execute("");
        }
      });
      privateLinkToggle
          .setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
              app.logEvent(logTag, "pressed tbLinkToPrivate", AppLogger.CLICK_LEVEL, R.id.tbLinkToPrivate);
              privateLinkToggle.setChecked(false);
              final String linkTag = String.format(renderer().app.locale, "%s.LinkToPrivate: ", "MemberIconsGrid");
              final LevActivity_Main mainActivity = renderer().app.mainActivity;
              // Without a main activity there is nothing to host the dialog, so the click does
              // nothing further.
              if (mainActivity == null) return;
              try {
                if (mainActivity.canShowDialog())
                  new LinkGroupJoinDialog();
              } catch (Exception ex) {
                renderer().app.logException(linkTag, ex, null);
              }
            }
          });
      inviteLinkToggle
          .setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
              app.logEvent(logTag, "pressed tbLinkInvite", AppLogger.CLICK_LEVEL, R.id.tbLinkInvite);
              app.mainActivity.drawerLayout.closeDrawers();
              inviteLinkToggle.setChecked(false);
              // The invite task is created on the taskRunner of the adapter's group info and run
              // with an empty string argument.
              TabPageGroupFragment target = sectionAdapter;
              TabPageGroupFragment.DB_TMM_GroupInviteCreate_Task callbackObj = target.new DB_TMM_GroupInviteCreate_Task();
              callbackObj.execute("");
              // The hint is cleared before updateHintDrawable so the drawable reflects the button
              // without a hint.
              inviteLinkToggle.setHint(null);
              renderer().app.mainActivity.updateHintDrawable(inviteLinkToggle);
            }
          });
      refreshLinkToggle
          .setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
              app.logEvent(logTag, "pressed tbLinkRefresh", AppLogger.CLICK_LEVEL, R.id.tbLinkRefresh);
              app.mainActivity.drawerLayout.closeDrawers();
              refreshLinkToggle.setChecked(false);
              app.mainActivity.startGroupLinksRunnable.run();
              refreshLinkToggle.setHint(null);
              renderer().app.mainActivity.updateHintDrawable(refreshLinkToggle);
            }
          });

      myLinksText = root.findViewById(R.id.txtMyGroupLinks);
      subscriptionsText = root.findViewById(R.id.tvGroupLinkSubscriptions);
      subscriptionKeysText = root.findViewById(R.id.tvGroupLinkSubscriptionKeys);
      subscribersText = root.findViewById(R.id.tvGroupLinkSubscribers);
      myLinksText.setVisibility(View.GONE);
      subscriptionsText.setVisibility(View.VISIBLE);
      subscriptionKeysText.setVisibility(View.VISIBLE);
      subscribersText.setVisibility(View.VISIBLE);
      myLinksText.setVisibility(View.GONE);
      subscriptionsText.setText(resources.getString(R.string.linkgroup_subscriptions));
      subscriptionKeysText.setText(resources.getString(R.string.linkgroup_subscription_keys));
      subscribersText.setText(resources.getString(R.string.linkgroup_subscribers));
      subscriptionsLayout = root.findViewById(R.id.llGroupLinkSubscriptions);
      // Removing views without requesting layout, then invalidating, starts each list empty and
      // redrawn on every construction.
      subscriptionsLayout.removeAllViewsInLayout();
      subscriptionsLayout.setVisibility(View.VISIBLE);
      subscriptionsLayout.invalidate();
      subscriptionKeysLayout = root.findViewById(R.id.llGroupLinkSubscriptionKeys);
      subscriptionKeysLayout.removeAllViewsInLayout();
      subscriptionKeysLayout.setVisibility(View.VISIBLE);
      subscriptionKeysLayout.invalidate();
      subscribersLayout = root.findViewById(R.id.llGroupLinkSubscribers);
      subscribersLayout.removeAllViewsInLayout();
      subscribersLayout.setVisibility(View.VISIBLE);
      subscribersLayout.invalidate();
      // OWNER
      if (host.isOwner) {
        publicLinkToggle
            .setVisibility(app.isDriverApp ? View.GONE : View.VISIBLE);
        privateLinkToggle
            .setVisibility(app.isDriverApp ? View.GONE : View.VISIBLE);
        inviteLinkToggle
            .setVisibility(app.isDriverApp ? View.GONE : View.VISIBLE);
      } else {
        publicLinkToggle.setVisibility(View.GONE);
        privateLinkToggle.setVisibility(View.GONE);
        inviteLinkToggle.setVisibility(View.GONE);
      }
    }

    public void showGroupLinks() {
      // colour6 is compared with the current time in milliseconds: the section opens only while it
      // is not in the past, e.g. 5000 against a clock of 4000 opens it, while 3000 falls back to
      // refreshSections.
      long timestamp = host.groupRow.colour6;
      long now = clock.nowMillis();
      if (timestamp >= now) {
        prepareExpansion();
        linksGrid.setVisibility(View.VISIBLE);
        detailSmall.setVisibility(View.VISIBLE);
        setViewWidth(linksGrid, ViewGroup.LayoutParams.MATCH_PARENT);
        setViewHeight(linksGrid, ViewGroup.LayoutParams.WRAP_CONTENT);
        expanded = true;
        TabPageGroupFragment tabPage = sectionAdapter;
        final String logTag = String.format("%s.GetMyGroupLinks: ", "TabPageGroup");
        // The links are fetched on a separate thread so the UI thread is not blocked.
        Thread refreshThread = new Thread(new MainScreenRefreshTask(tabPage, logTag));
        refreshThread.start();
        {
          host.tabPage.updateMyGroupHeader();
        }
        // Must follow making detailSmall visible, because the header state is read from that view.
        updateHeaderVisibility();
      } else {
        refreshSections();
      }
    }

    public void updateHeaderVisibility() {
      // This local reads the view state and shadows the expanded field, which is not consulted
      // here.
      boolean expanded = detailSmall.getVisibility() == View.VISIBLE;
      if (expanded)
      {
        headerClosedText.setVisibility(View.GONE);
        headerClosed.setVisibility(View.GONE);
        // The open header text is kept GONE in both branches; only the closed header is ever
        // shown.
        headerOpenText.setVisibility(View.GONE);
      }
      else
      {
        headerOpenText.setVisibility(View.GONE);
        headerClosedText.setVisibility(View.VISIBLE);
        headerClosed.setVisibility(View.VISIBLE);
      }
    }

    /**
     * Anonymous listeners use this to reach the outer renderer, since this inside them is the
     * listener.
     */
    final GroupSectionRenderer renderer() {
      return GroupSectionRenderer.this;
    }
  } // GroupLinksSection
  public class ExpandableGridSection extends SectionBase {
    public final GroupSectionRenderer renderer = GroupSectionRenderer.this;
    public RelativeLayout closedHeader;
    public TextView headerOpenText;
    public TextView headerClosedText;
    public GridLayout gridLayout;
    public ViewGroup parentView;
    public TextView groupNameText;

    public LinearLayout menuInnerGrid;
    public LinearLayout editLayout;
    public LinearLayout freeTesterLayout;
    public LinearLayout menuLayout;

    public ToggleButton groupMapButton;

    public ToggleButton menuBackButton;
    public ToggleButton mainMenuButton;
    public ToggleButton selectToggle;
    public ToggleButton addPlaceButton;
    public ToggleButton groupEditButton;
    public ToggleButton groupDeleteButton;
    public ToggleButton absTimestampsButton;
    public ToggleButton groupCreditButton;
    public ToggleButton addMemberButton;
    public ToggleButton settingToggleY;
    public ToggleButton allGroupsButton;
    public ToggleButton checkToggle;

    public ToggleButton helpButton;
    public LinearLayout helpLayout;
    public ToggleButton publicLinkButton;

    public TextView facebookPageText;
    public TextView facebookAppText;

    public final Runnable editGroupPrompt = new Runnable() {
      @Override
      public void run() {
        String field = sectionAdapter.groupInfo.groupName;
        String messageJ = resources.getString(R.string.yesno_choose_better_name_for_this_group);
        String neverAskJ = resources.getString(R.string.btn_stop_asking);
        String laterJ = resources.getString(R.string.btn_later);
        String captionJ = resources.getString(R.string.yesno_edit_group);
        // The prompt always uses filtersSection's runnables, not those of the instance it is
        // declared in.
        ExpandableGridSection section = filtersSection;
        new YesNoDialog(captionJ, null, field, messageJ, neverAskJ, null, laterJ, section.suppressEditPrompt, null, section.editGroupPrompt, app.mainActivity, null);
      }
    };
    public final Runnable suppressEditPrompt = new Runnable() {
      @Override
      @SuppressLint("ApplySharedPref")
      public void run() {
        // The preference is written from isServiceRunning, which is set to false just before, so
        // the key is always saved as false and the field is changed as a side effect.
        app.isServiceRunning = false;
        // commit writes synchronously, which the lint suppression above allows in place of apply.
        app.prefs.edit()
            .putBoolean("PromptFirstTimeUserToEditGroup", app.isServiceRunning)
            .commit();
      }
    };
    /**
     * Deletes the group once its owner has confirmed (GroupDeleteClickListener).
     */
    public final Runnable deleteHandler = new Runnable() {
      @Override
      public void run() {
        sectionAdapter.new GroupDeleteTask(null).execute("");
      }
    };
    public final Runnable openGroupAction = new Runnable() {
      @Override
      public void run() {
        new GroupEditDialog(sectionAdapter.groupInfo);
      }
    };
    public final Runnable loadGroupsAction = new Runnable() {
      @Override
      public void run() {
        // Groups are loaded through the host's tabPage, with an empty string as the task argument.
        TabPageGroupFragment groupInfo = host.tabPage;
        TabPageGroupFragment.GroupCostParametersTask task = groupInfo.new GroupCostParametersTask(null);
        task.execute("");
      }
    };

        public final Runnable editGroupRunnable = new Runnable() {
            @Override
            public void run() {
                new GroupEditDialog(sectionAdapter.groupInfo);
            }
        };
        public ToggleButton buyFreeButton;
        public ToggleButton optionToggleF;
        public TextView facebookTorreniaText;

        /**
         * Every id looked up below must exist under parentView. findViewById returns null for a
         * missing one, and the next setVisibility or listener call throws. The constructor also
         * writes to sectionAdapter.groupInfo.groupRow when validUntil is null.
         */
        public ExpandableGridSection(ViewGroup parentView, LevActivity_Main.MobilityGroup host) {
            // Evaluates to "MemberIconsGrid.GroupSectionMenuGrid: " and prefixes every log entry
            // this section writes.
            final String TAG = String.format("%s.GroupSectionMenuGrid: ", "MemberIconsGrid");
            title = resources.getString(R.string.section_group_menu);
            this.host = host;
            this.parentView = parentView;
            headerLayout = (LinearLayout) parentView.findViewById(R.id.llGroupMenuGrid);
            headerLayout.setVisibility(View.VISIBLE);
            headerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Open or closed is decided by menuDetail's visibility, not by the
                        // expanded field.
                        boolean vOpen = (bodyLayout.getVisibility() == View.VISIBLE);
                        app.logEvent(TAG, "pressed llGroupMenuGrid".concat(vOpen?" HIDE":" SHOW"), AppLogger.CATEGORY_UI, R.id.llGroupMenuGrid);
                        if (vOpen) {
                            if (app.debugOptions.logRendering) {
                                app.logEvent(TAG, "renderSectionsDefault via llGroupMenuGrid HIDE", AppLogger.CATEGORY_UI, R.id.llGroupMenuGrid);
                            }
                            // Any exception from the calls below is caught and logged, so a
                            // rendering failure never leaves this click handler.
                            refreshSections();
                        } else {
                            showDefaultSections();
                            hideAllSections();
                            // expand() must stay last, so it comes after whatever
                            // showDefaultSections() and hideAllSections() change.
                            expand();
                        }
                    } catch (Exception e) {
                        app.logException(TAG, e, null);
                    }
                }
            });

            int smallW = app.getSmallestScreenWidthDp();
            bodyLayout = (LinearLayout) parentView.findViewById(R.id.llGroupMenuGridDetailSmall);
            // A click listener makes menuDetail clickable. Taps inside the detail are consumed
            // there and do not reach groupMenuLayout's open/close toggle.
            bodyLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // don't care
                }
            });
            bodyLayout.setVisibility(View.VISIBLE);
            gridLayout = (GridLayout) parentView.findViewById(R.id.gridGroupMenuGridSmall);
            // Integer division by 104 dp per column: 360 gives 3 columns, 411 gives 3, 600 gives
            // 5.
            gridLayout.setColumnCount(smallW/104);
            gridLayout.setVisibility(View.VISIBLE);
            closedHeader = (RelativeLayout) parentView.findViewById(R.id.rlGroupMenuGridHeaderSmallClosed);
            closedHeader.setVisibility(View.VISIBLE);
            headerClosedText = (TextView) parentView.findViewById(R.id.txtGroupMenuGridHeaderSmallClosed);
            headerClosedText.setVisibility(View.VISIBLE);
            headerClosedText.setText(title);
            headerOpenText = (TextView) parentView.findViewById(R.id.txtGroupMenuGridHeaderSmallOpen);
            headerOpenText.setText(title);
            headerOpenText.setVisibility(View.GONE);
            // getCompoundDrawables() returns left, top, right, bottom. Slot 0 is null if the
            // layout puts no drawable there.
            icon =  headerOpenText.getCompoundDrawables()[ 0 ]; // LEFT needs to match layout
            // title ends as the plain text the header view holds, not the resource object.
            title = headerOpenText.getText().toString();
            ToggleButton showTrackingArc = (ToggleButton) parentView.findViewById(R.id.tbTracking);

            editLayout = parentView.findViewById(R.id.llMenu);
            menuInnerGrid = parentView.findViewById(R.id.llMenuInnerGrid);
            editLayout.setVisibility(View.VISIBLE);
            menuInnerGrid.setVisibility(View.VISIBLE);
            facebookAppText = parentView.findViewById(R.id.tvFacebookThisApp);
            facebookAppText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.launchFacebook(
                            app.mainActivity,
                            resources.getString(R.string.facebook_this_app_url),
                            resources.getString(R.string.help_facebook_this_app),
                            false);
                }
            });
            facebookAppText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    app.launchFacebook(
                            app.mainActivity,
                            resources.getString(R.string.facebook_this_app_url),
                            resources.getString(R.string.help_facebook_this_app),
                            true);
                    // Returning true consumes the long press, so no ordinary click fires after it.
                    // The final true argument is what sets the long-press launch apart from the
                    // click at 167.
                    return true;
                }
            });
            facebookTorreniaText = parentView.findViewById(R.id.tvFacebookTorrenia);
            //noinspection ExtractMethodRecommender
            facebookTorreniaText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.launchFacebook(
                            app.mainActivity,
                            resources.getString(R.string.facebook_torrenia_url),
                            resources.getString(R.string.help_facebook_torrenia),
                            false);
                }
            });
            //noinspection ExtractMethodRecommender
            facebookTorreniaText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    app.launchFacebook(
                            app.mainActivity,
                            resources.getString(R.string.facebook_torrenia_url),
                            resources.getString(R.string.help_facebook_torrenia),
                            true);
                    return true;
                }
            });

            // The get-help and free-tester includes are the page's own, outside the menu grid, so
            // they stay on the page when the grid is hidden; their views are looked up there.
            parentView = (ViewGroup) rootView;
            LinearLayout getHelpLayout = parentView.findViewById(R.id.llGetHelp);
            getHelpLayout.setVisibility(View.VISIBLE);
            // the page header restores the include from its tag whenever no section is open
            getHelpLayout.setTag(View.VISIBLE);
            optionToggleF = parentView.findViewById(R.id.btnGetHelpSendEmail);
            optionToggleF.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A ToggleButton flips its checked state on every click. Resetting it first
                    // makes it act as a plain button; the other handlers do the same.
                    optionToggleF.setChecked(false);
                    try {
                        sectionAdapter.groupInfo.sendGetHelpEmail(app.mainActivity);
                    } catch (Exception e) {
                        app.logException(TAG.concat("btnGetHelpSendEmail.onClick: "), e, null);
                    }
                }
            });
            ToggleButton declineToggle = parentView.findViewById(R.id.btnGetHelpDecline);
            declineToggle.setVisibility(View.GONE);

            freeTesterLayout = parentView.findViewById(R.id.llFreeTester);
            // validUntil is a boxed value. Comparing null with < would throw on unboxing, so a
            // missing expiry becomes 0, the epoch. It therefore counts as already expired, and the
            // Timestamp is kept in step with it.
            if (sectionAdapter.groupInfo.groupRow.validUntil == null) {
                sectionAdapter.groupInfo.groupRow.validUntil = 0L;
                sectionAdapter.groupInfo.groupRow.createdAt = new Timestamp(sectionAdapter.groupInfo.groupRow.validUntil);
            }
            //noinspection ExtractMethodRecommender
            if (
                    (sectionAdapter.groupInfo.groupRow.validUntil < clock.nowMillis() + 604800000L) &&
                            sectionAdapter.groupInfo.isOwner &&
                            sectionAdapter.groupInfo.groupRow.purchaseInfo == null) {
                // Shown only to the owner of an unpurchased group whose expiry is past or less
                // than 7 days away. 604800000 ms = 7 × 24 × 3600 × 1000.
                freeTesterLayout.setVisibility(View.VISIBLE);
                freeTesterLayout.setTag(View.VISIBLE);
                LinearLayout purchaseItemLayout = parentView.findViewById(R.id.llPurchaseItemFree);
                purchaseItemLayout.setVisibility(View.GONE);
                TextView txtJoyFulPlans = parentView.findViewById(R.id.txtHelpImprove);
                txtJoyFulPlans.setText(resources.getString(R.string.iab_tester_offer_extra));
                buyFreeButton = parentView.findViewById(R.id.btnBuyFree);
                buyFreeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        buyFreeButton.setChecked(false);
                        try {
                            sectionAdapter.groupInfo.sendFreeTesterEmail(app.mainActivity);
                        } catch (Exception e) {
                            app.logException(TAG.concat("btnBuyFree.onClick: "), e, null);
                        }
                    }
                });
                ToggleButton declineBuyButton = parentView.findViewById(R.id.btnBuyFreeDecline);
                declineBuyButton.setVisibility(View.GONE);
            } else {
                freeTesterLayout.setVisibility(View.GONE);
                freeTesterLayout.setTag(View.GONE);
            }
            parentView = this.parentView;

            groupNameText = parentView.findViewById(R.id.txtGroupName);

            menuBackButton = parentView.findViewById(R.id.tbMenuBack);
            menuBackButton.setVisibility(View.GONE);
            menuBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.logEvent(TAG, "pressed tbMenuBack", AppLogger.CATEGORY_UI, R.id.tbMenuBack);
                    menuBackButton.setChecked(false);
                    tryCollapse();
                }
            });

            groupMapButton = parentView.findViewById(R.id.tbGroupMap);
            groupMapButton.setVisibility(View.GONE);
            addPlaceButton = parentView.findViewById(R.id.tbAddPlace);
            // In driver mode only the owner may add places. Add member, invite and group credit
            // are hidden in driver mode for everyone.
            addPlaceButton.setVisibility((!app.isDriverApp || sectionAdapter.groupInfo.isOwner)?View.VISIBLE:View.GONE);
            addMemberButton = parentView.findViewById(R.id.tbAddMember);
            addMemberButton.setVisibility((!app.isDriverApp)?View.VISIBLE:View.GONE);
            checkToggle = parentView.findViewById(R.id.tbInvite);
            checkToggle.setVisibility((!app.isDriverApp)?View.VISIBLE:View.GONE);
            String menuItem = resources.getString(app.isWaiting? R.string.menu_adduser : R.string.menu_addmember);
            // The same label is set for off, on and current text, so it does not change when the
            // toggle's checked state flips.
            addMemberButton.setTextOff(menuItem);
            addMemberButton.setTextOn(menuItem);
            addMemberButton.setText(menuItem);
            menuItem = resources.getString(app.isWaiting? R.string.member_menu_invite_user : R.string.member_menu_invite);
            checkToggle.setTextOff(menuItem);
            checkToggle.setTextOn(menuItem);
            checkToggle.setText(menuItem);
            selectToggle = parentView.findViewById(R.id.tbViewMode);
            settingToggleY = parentView.findViewById(R.id.tbTheme);
            absTimestampsButton = parentView.findViewById(R.id.tbShowAbsTimestamps);
            groupCreditButton = parentView.findViewById(R.id.tbGroupCredit);
            groupCreditButton.setVisibility(!app.isDriverApp?View.VISIBLE:View.GONE);
            groupEditButton = parentView.findViewById(R.id.tbGroupEdit);
            groupDeleteButton = parentView.findViewById(R.id.tbGroupDelete);
            allGroupsButton = parentView.findViewById(R.id.tbAllGroups);
            mainMenuButton = parentView.findViewById(R.id.tbMainMenu);

            groupEditButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.logEvent(TAG, "pressed tbGroupEdit", AppLogger.CATEGORY_UI, R.id.tbGroupEdit);
                    app.mainActivity.drawerLayout.closeDrawers(); // collapse nav drawer
                    groupEditButton.setChecked(false);
                    // Only the owner gets the edit dialog. Anyone else gets a snackbar and no
                    // dialog.
                    if (sectionAdapter.groupInfo.isOwner) {
                        GroupEditDialog editDialog = new GroupEditDialog(sectionAdapter.groupInfo);
                    } else {
                        int msgId = R.string.toast_only_group_owner_can_edit_group;
                        // can't edit group, you don't own it
                        String msg = resources.getString(msgId);
                        // show snackbar
                        Snackbar snackbar= Snackbar.make(app.mainActivity.rootView, msg, Snackbar.LENGTH_LONG);
                        // With a null listener the Snackbar shows no action button, so the
                        // "Action" label is never displayed.
                        snackbar.setAction("Action", null);
                        snackbar.show();
                    }
                    // one shot : remove tips
                    groupEditButton.setHint(null);
                    GroupSectionRenderer.this.app.mainActivity.updateHintDrawable(groupEditButton);
                }
            });

            // The delete handler gets this section, the renderer and the log tag.
            groupDeleteButton.setOnClickListener(new GroupDeleteClickListener(this, GroupSectionRenderer.this, TAG));

            allGroupsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.logEvent(TAG, "pressed tbAllGroups", AppLogger.CATEGORY_UI, R.id.tbAllGroups);
                    app.mainActivity.drawerLayout.closeDrawers(); // collapse nav drawer
                    allGroupsButton.setChecked(false);
                    allGroupsButton.setHint(null);
                    GroupSectionRenderer.this.app.mainActivity.updateHintDrawable(allGroupsButton);
                    // navigate to all groups pane
                    app.mainActivity.drawerLayout.openDrawer(app.mainActivity.menuNavView, true);
                }
            });

            mainMenuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.logEvent(TAG, "pressed tbMainMenu", AppLogger.CATEGORY_UI, R.id.tbMainMenu);
                    app.mainActivity.drawerLayout.closeDrawers(); // collapse nav drawer
                    mainMenuButton.setChecked(false);
                    // navigate to main menu pane
                    app.mainActivity.drawerLayout.openDrawer(app.mainActivity.navigationView, true);
                }
            });

            groupCreditButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.logEvent(TAG, "pressed tbGroupCredit", AppLogger.CATEGORY_UI, R.id.tbGroupCredit);
                    app.mainActivity.drawerLayout.closeDrawers(); // collapse nav drawer
                    groupCreditButton.setChecked(false);
                    if (sectionAdapter.groupInfo.isOwner) {
                        // Extending expiry is limited to the owner, the same rule as editing.
                        sectionAdapter.loadGroupRunnable.run();
                    } else {
                        int msgId = R.string.toast_only_group_owner_can_extend_expiry;
                        // can't extend expiry, you don't own the group
                        String msg = resources.getString(msgId);
                        // show snackbar
                        Snackbar snackbar= Snackbar.make(app.mainActivity.rootView, msg, Snackbar.LENGTH_LONG);
                        snackbar.setAction("Action", null);
                        snackbar.show();
                    }
                    // one shot : remove tips
                    groupCreditButton.setHint(null);
                    GroupSectionRenderer.this.app.mainActivity.updateHintDrawable(groupCreditButton);
                }
            });

            absTimestampsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.logEvent(TAG, "pressed tbShowAbsTimestamps", AppLogger.CATEGORY_UI, R.id.tbShowAbsTimestamps);
                    app.mainActivity.drawerLayout.closeDrawers(); // collapse nav drawer
                    // isChecked() already holds the state after this click. pendingAction must run
                    // before isCancelled is read below.
                    sectionAdapter.toggleAbsTimestamps(absTimestampsButton.isChecked());
                    sectionAdapter.groupInfo.cacheEntry.absTimestampsButton.setChecked(sectionAdapter.isCancelled);
                    // The map overlay and this button are set to what the fragment ended with, not
                    // to the raw toggle state.
                    absTimestampsButton.setChecked(sectionAdapter.isCancelled);
                    sectionAdapter.headerStoryToggle.performClick();
                    // one shot tips : remove tips
                    absTimestampsButton.setHint(null);
                    GroupSectionRenderer.this.app.mainActivity.updateHintDrawable(absTimestampsButton);
                }
            });

            settingToggleY.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    settingToggleY.setChecked(false);
                    app.logEvent(TAG, "pressed tbTheme", AppLogger.CATEGORY_UI, R.id.tbTheme);
                    // The colour dialog targets the main activity's current group, not
                    // sectionAdapter.groupInfo.
                    SelectColourDialog ccDialog = new SelectColourDialog(app.mainActivity.currentGroup.tabPage, null, null);
                }
            });

            selectToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.logEvent(TAG, "pressed tbViewMode", AppLogger.CATEGORY_UI, R.id.tbViewMode);
                    app.mainActivity.drawerLayout.closeDrawers(); // collapse nav drawer
                    selectToggle.setChecked(false);
                    ViewModeDialog modeDialog = new ViewModeDialog(sectionAdapter, null, null, null, app.mainActivity);
                    // one shot : remove tips
                    selectToggle.setHint(null);
                    GroupSectionRenderer.this.app.mainActivity.updateHintDrawable(selectToggle);
                }
            });

            addMemberButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.logEvent(TAG, "pressed tbAddMember", AppLogger.CATEGORY_UI, R.id.tbAddMember);
                    addMemberButton.setChecked(false);
                    // The member record is looked up from this group's row and converted before
                    // the edit dialog opens.
                    DatabaseHelper.MemberTable.MemberRecord memberRecord = app.database.members.findByGroup(sectionAdapter.groupInfo.groupRow);
                    Lev_ThisApplication.LocatedDevice appState = toSensorState(memberRecord);
                    EditMemberDialog gpsDialog = new EditMemberDialog(sectionAdapter, appState, 1);
                }
            });

            checkToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.logEvent(TAG, "pressed tbInvite", AppLogger.CATEGORY_UI, R.id.tbInvite);
                    app.mainActivity.drawerLayout.closeDrawers(); // collapse nav drawer
                    checkToggle.setChecked(false);
                    if (!sectionAdapter.isDragging) {
                        // lastEventTime is cleared before the dialog opens. The hint is removed
                        // only when the invite actually goes ahead.
                        sectionAdapter.lastEventTime = null;
                        sectionAdapter.showInviteDialog();
                        checkToggle.setHint(null);
                        GroupSectionRenderer.this.app.mainActivity.updateHintDrawable(checkToggle);
                    }
                    // Runs whether or not the invite was blocked.
                    tryCollapse();
                }
            });

            groupMapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.logEvent(TAG, "pressed tbGroupMap", AppLogger.CATEGORY_UI, R.id.tbGroupMap);
                    app.mainActivity.drawerLayout.closeDrawers(); // collapse nav drawer
                    groupMapButton.setChecked(false);
                    Intent intent = new Intent(context, LevActivityFrag_Map.class);
                    intent.putExtra("MapMode", "MobilityGroup");
                    app.mainActivity.launchIntent(intent);
                    groupMapButton.setHint(null);
                    GroupSectionRenderer.this.app.mainActivity.updateHintDrawable(groupMapButton);
                }
            });

            addPlaceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.logEvent(TAG, "pressed tbAddPlace", AppLogger.CATEGORY_UI, R.id.tbAddPlace);
                    app.mainActivity.drawerLayout.closeDrawers(); // collapse nav drawer
                    addPlaceButton.setChecked(false);
                    Intent intent = new Intent(context, LevActivityFrag_Map.class);
                    intent.putExtra("MapMode", "MobilityGroup");
                    // Same map launch as the group map button, plus the AddPlace extra.
                    intent.putExtra("AddPlace", "AddPlace");
                    app.mainActivity.launchIntent(intent);
                    addPlaceButton.setHint(null);
                    GroupSectionRenderer.this.app.mainActivity.updateHintDrawable(addPlaceButton);
                }
            });
        }

        public LinearLayout headerLayout;
        public LinearLayout bodyLayout;

        public void expand() {
            // updateVisibility() reads bodyLayout, so it must run after the body is made VISIBLE,
            // or the closed header would stay shown.
            prepareExpansion();
            headerLayout.setVisibility(View.VISIBLE);
            bodyLayout.setVisibility(View.VISIBLE);
            // MATCH_PARENT and WRAP_CONTENT are ViewGroup.LayoutParams constants, so it does not
            // matter which subclass names them.
            setViewWidth(headerLayout, LinearLayout.LayoutParams.MATCH_PARENT);
            setViewHeight(headerLayout, GridLayout.LayoutParams.WRAP_CONTENT);
            // expanded is set before the tab header update, so that update sees the section as
            // open.
            expanded = true;

            host.tabPage.updateMyGroupHeader();
            updateVisibility();
        }

        /**
         * Returns true only when an expanded section was handed to refreshSections(). False means
         * nothing was done.
         */
        public boolean tryCollapse() {
            if (this.expanded) {
                refreshSections();
                return true;
            } else {
                return false;
            }
        }

        public void updateVisibility() {
            // When the body is open, every header view is hidden. When it is closed, the closed
            // title and its header are shown.
            boolean isOpen = (bodyLayout.getVisibility() == View.VISIBLE);
            if (isOpen) {
                headerClosedText.setVisibility(View.GONE);
                closedHeader.setVisibility(View.GONE);
                headerOpenText.setVisibility(View.GONE);
            } else {
                headerOpenText.setVisibility(View.GONE);
                headerClosedText.setVisibility(View.VISIBLE);
                closedHeader.setVisibility(View.VISIBLE);
            }
        }
  } // ExpandableGridSection
  /**
   * Static, so one value is shared by every renderer instance.
   */
  public static Lev_ThisApplication.LocatedDevice defaultState;
    public Lev_ThisApplication.LocatedDevice currentAppState;
    public int screenWidthDp;
    public int itemPadding;
    public LinearLayout sectionsContainer;
    public LinearLayout headerContainer;
    public LinearLayout footerContainer;
    public GridLayout iconsGrid;
    public GridLayout detailsGrid;
    public View dividerTop;
    public View dividerBottom;
    public RelativeLayout sectionHeader;
    public ToggleButton expandToggle;

    // ============================================================
    // Blank section
    // ============================================================
    public class BlankGroupSection extends SectionBase {
        public ViewGroup group;
        public LinearLayout headerView;
        public LinearLayout detailView;
        public TextView closedTitleView;
        public TextView openTitleView;
        public RelativeLayout closedHeaderView;

        public BlankGroupSection(ViewGroup parent, LevActivity_Main.MobilityGroup mobilityGroup) {
            super();
            final String TAG = String.format("%s.GroupSectionBlank: ", "MemberIconsGrid");
            this.title = "";
            this.host = mobilityGroup;
            this.group = parent;

            headerView = parent.findViewById(R.id.llGroupSectionBlank);
            headerView.setVisibility(View.GONE);
            headerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    try {
                        // detailView is assigned later in the constructor, but it is read only at
                        // click time, after construction has finished. While the detail is hidden,
                        // a tap does nothing.
                        if (detailView.getVisibility() == View.VISIBLE) {
                            refreshSections();
                        }
                    } catch (Exception ex) {
                        app.logError(TAG, ex, null);
                    }
                }
            });
            headerView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(final View v) {
                    // A long press runs the same path as a tap. Returning true consumes the press
                    // so it is handled once.
                    headerView.performClick();
                    return true;
                }
            });

            detailView = parent.findViewById(R.id.llGroupSectionBlankDetail);
            // Swallows clicks so they do not reach the header
            detailView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                }
            });
            detailView.setVisibility(View.GONE);

            closedHeaderView = parent.findViewById(R.id.rlGroupSectionBlankHeaderClosed);
            closedHeaderView.setVisibility(View.VISIBLE);
            closedTitleView = parent.findViewById(R.id.txtGroupSectionBlankHeaderClosed);
            closedTitleView.setVisibility(View.VISIBLE);
            openTitleView = parent.findViewById(R.id.txtGroupSectionBlankHeaderOpen);
            openTitleView.setVisibility(View.GONE);
            // Index 0 of getCompoundDrawables() is the left drawable, which is null if none is
            // set. Icon and title are read from the open title even though that view starts
            // hidden.
            this.icon = openTitleView.getCompoundDrawables()[0];
            this.title = openTitleView.getText().toString();

        }

        public void toggleVisibility() {
            // This only syncs the header views to the detail's current visibility; it never shows
            // or hides detailView itself. The open title stays GONE in both branches.
            boolean visible = (detailView.getVisibility() == View.VISIBLE);
            if (visible) {
                closedTitleView.setVisibility(View.GONE);
                closedHeaderView.setVisibility(View.GONE);
                openTitleView.setVisibility(View.GONE);
            } else {
                openTitleView.setVisibility(View.GONE);
                closedTitleView.setVisibility(View.VISIBLE);
                closedHeaderView.setVisibility(View.VISIBLE);
            }
        }
    }
	
	public static Lev_ThisApplication.LocatedDevice lastDevice;



	/**
	 * Collapsible "favourites" section: a header that toggles a detail area with a one-column
	 * members grid. Unlike the other two sections, its menu grid stays hidden and gets no buttons.
	 */
	public class FavouritesSection extends SectionBase
	{
		public GridLayout membersGrid;
		public ViewGroup parentView;
		public LinearLayout headerLayout;
		public LinearLayout detailLayout;
		public GridLayout menuGrid;
		public RelativeLayout closedHeader;
		public TextView closedTitle;
		public TextView openTitle;
		public int itemCount;
		public FavouritesSection(ViewGroup parent,LevActivity_Main.MobilityGroup group)
		{
			// Resolves to "MemberIconsGrid.GroupSectionFavourites: ", used as the log tag.
			final String tag = String.format("%s.GroupSectionFavourites: ","MemberIconsGrid");
			title = resources.getString(R.string.section_favourites);
			host = group;
			parentView = parent;
			final int screenWidth = app.getSmallestScreenWidthDp();
			headerLayout = parent.findViewById(R.id.llGroupSectionFavourites);
			// The header starts hidden; expand() makes it visible.
			headerLayout.setVisibility(View.GONE);
			headerLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					try
					{
						// The detail area's visibility is the open/closed state; the expanded flag
						// is not consulted here.
						final boolean isOpen = detailLayout.getVisibility() ==  View.VISIBLE;
						app.logEvent(tag,"pressed llGroupSectionFavourites" + (isOpen ? " HIDE" : " SHOW"), AppLogger.CATEGORY_UI, R.id.llGroupSectionFavourites);

						if(isOpen)
						{
							if(app.flags.verbose) app.logEvent(tag, "renderSectionsDefault via llGroupSectionFavourites HIDE",AppLogger.CATEGORY_UI,R.id.llGroupSectionFavourites);
							refreshSections();
						}
						else
						{
							// expand() runs after hideAllSections() so that the visibility it sets
							// on this section is not overwritten by that call.
							showDefaultSections();
							hideAllSections();
							expand();
						}

					}
					catch(Exception ex)
					{
						app.logError(tag,ex,null);
					}
				}
			});
			detailLayout = parent.findViewById(R.id.llGroupSectionFavouritesDetail);
			// A click listener makes the detail area clickable, so taps inside it are consumed
			// instead of reaching the header's listener.
			detailLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
				}
			});
			detailLayout.setVisibility(View.GONE);

			membersGrid = parent.findViewById(R.id.gridGroupSectionFavourites);
			membersGrid.setColumnCount(1);
			membersGrid.removeAllViewsInLayout();
			membersGrid.setVisibility(View.VISIBLE);

			menuGrid = parent.findViewById(R.id.gridGroupSectionFavouritesMenu);
			// One menu column per 104dp of the smallest screen width, e.g. 360dp gives 3 columns;
			// below 104dp this is 0.
			menuGrid.setColumnCount(screenWidth / 104);
			menuGrid.setVisibility(View.GONE);

			closedHeader = parent.findViewById(R.id.rlGroupSectionFavouritesHeaderClosed);
			closedHeader.setVisibility(View.VISIBLE);
			closedTitle = parent.findViewById(R.id.txtGroupSectionFavouritesHeaderClosed);
			closedTitle.setVisibility(View.VISIBLE);

			openTitle = parent.findViewById(R.id.txtGroupSectionFavouritesHeaderOpen);
			openTitle.setVisibility(View.VISIBLE);
			// Index 0 is the left compound drawable; it is null when the layout sets none.
			icon = openTitle.getCompoundDrawables()[0];
			// Replaces the resource title set above, so the layout's header text is what the
			// section reports.
			title = openTitle.getText().toString();

			membersGrid.invalidate();
		}

		/**
		 * Keeps both header labels and the title field in sync.
		 */
		public void setTitle(String newTitle)
		{
			openTitle.setText(newTitle);
			closedTitle.setText(newTitle);
			title = newTitle;
		}

		/**
		 * The open title is hidden in both states; the closed header only shows while the detail
		 * area is hidden.
		 */
		public void updateHeaderVisibility()
		{
			final boolean isOpen = (detailLayout.getVisibility() ==  View.VISIBLE);
			if(isOpen)
			{
				openTitle.setVisibility(View.GONE);
				closedTitle.setVisibility(View.GONE);
				closedHeader.setVisibility(View.GONE);
			}
			else
			{
				openTitle.setVisibility(View.GONE);
				closedTitle.setVisibility(View.VISIBLE);
				closedHeader.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Expands only when the group row's lastVisit is not earlier than the clock's current
		 * time; otherwise all sections are refreshed instead.
		 */
		public void expand()
		{
			if(host.groupRow.lastVisit < clock.nowMillis())
			{
				refreshSections();
				return;
			}

			prepareExpansion();
			headerLayout.setVisibility(View.VISIBLE);
			detailLayout.setVisibility(View.VISIBLE);

			setViewWidth(headerLayout,ViewGroup.LayoutParams.MATCH_PARENT);
			setViewHeight(headerLayout,ViewGroup.LayoutParams.WRAP_CONTENT);
			expanded = true;
			host.tabPage.getMyGroupDevices();
			host.tabPage.updateMyGroupHeader();
			// Must follow the detail visibility change above, since it reads that visibility to
			// decide which header to show.
			updateHeaderVisibility();
			host.tabPage.redrawGroupHeader();
		}
	}

	/**
	 * Collapsible contacts section with a back/add/sort menu. Its back button starts hidden.
	 */
	public class ContactsSection extends SectionBase
	{
		public GridLayout membersGrid;
		public ViewGroup parentView;
		public LinearLayout headerLayout;
		public LinearLayout detailLayout;
		public GridLayout menuGrid;
		public RelativeLayout closedHeader;
		public TextView closedTitle;
		public TextView openTitle;
		public ToggleButton backToggle;
		public ToggleButton addToggle;
		public ToggleButton sortToggle;
		public int itemCount;

		public ContactsSection(ViewGroup parent,LevActivity_Main.MobilityGroup group)
		{
			final String tag = String.format("%s.GroupSectionContacts: ","MemberIconsGrid");
			title = resources.getString(R.string.section_contacts);
			host = group;
			parentView = parent;
			final int screenWidth = app.getSmallestScreenWidthDp();
			headerLayout = parent.findViewById(R.id.llGroupSectionContacts);
			headerLayout.setVisibility(View.GONE);
			headerLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					try
					{
						// the very first tap opens the section dialog via the long-click handler
						if(app.hasClickedContacts)
						{
							// The flag is cleared before performLongClick(), because the
							// long-click handler calls performClick(), which re-enters this
							// listener. With the flag still set, the two calls would loop forever.
							app.hasClickedContacts = false;
							// commit() writes the preference synchronously, so the first-tap
							// behaviour is not repeated even if the app stops right after.
							app.preferences.edit().putBoolean("FirstClickContacts",app.hasClickedContacts).commit();
							headerLayout.performLongClick();
							return;
						}
						final boolean isOpen = detailLayout.getVisibility() ==  View.VISIBLE;
						app.logEvent(tag,"pressed llGroupSectionContacts" + (isOpen ? " HIDE" : " SHOW"), AppLogger.CATEGORY_UI, R.id.llGroupSectionContacts);

						if(isOpen)
						{
							if(app.flags.verbose) app.logEvent(tag, "renderSectionsDefault via llGroupSectionContacts HIDE",AppLogger.CATEGORY_UI,R.id.llGroupSectionContacts);
							refreshSections();
						}
						else
						{
							showDefaultSections();
							hideAllSections();
							expand();
						}

					}
					catch(Exception ex)
					{
						app.logError(tag,ex,null);
					}
				}
			});

			headerLayout.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					app.logEvent(tag,"pressed(long) llGroupSectionContacts", AppLogger.CATEGORY_UI, R.id.llGroupSectionContacts);
					showSectionHelp(resources.getString(R.string.section_contacts),"contacts");
					// After the dialog is shown, it toggles the section open or closed as a normal
					// tap would. Returning true consumes the long press.
					headerLayout.performClick();
					return true;
				}
			});

			detailLayout = parent.findViewById(R.id.llGroupSectionContactsDetail);
			detailLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
				}
			});
			detailLayout.setVisibility(View.GONE);

			membersGrid = parent.findViewById(R.id.gridGroupSectionContacts);
			membersGrid.setColumnCount(1);
			membersGrid.removeAllViewsInLayout();
			membersGrid.setVisibility(View.VISIBLE);

			menuGrid = parent.findViewById(R.id.gridGroupSectionContactsMenu);
			menuGrid.setColumnCount(screenWidth / 104);
			menuGrid.setVisibility(View.VISIBLE);

			closedHeader = parent.findViewById(R.id.rlGroupSectionContactsHeaderClosed);
			closedHeader.setVisibility(View.VISIBLE);
			closedTitle = parent.findViewById(R.id.txtGroupSectionContactsHeaderClosed);
			closedTitle.setVisibility(View.VISIBLE);

			openTitle = parent.findViewById(R.id.txtGroupSectionContactsHeaderOpen);
			openTitle.setVisibility(View.VISIBLE);
			icon = openTitle.getCompoundDrawables()[0];
			title = openTitle.getText().toString();

			membersGrid.invalidate();

			backToggle = parent.findViewById(R.id.tbContactsBack);
			backToggle.setVisibility(View.GONE);
			backToggle.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					app.logEvent(tag,"pressed tbContactsBack",AppLogger.CATEGORY_UI,R.id.tbContactsBack);
					// Unchecked at once so the toggle acts as a momentary button.
					backToggle.setChecked(false);
					if(expanded) refreshSections();
				}
			});

			addToggle = parent.findViewById(R.id.tbContactsAddMember);
			addToggle.setVisibility(app.isDriverApp ? View.GONE : View.VISIBLE);
			addToggle.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					app.logEvent(tag,"pressed tbContactsAddMember",AppLogger.CATEGORY_UI,R.id.tbContactsAddMember);
					addToggle.setChecked(false);
					// sectionAdapter must be assigned before this button can be tapped; it is
					// dereferenced here.
					final DatabaseHelper.MemberTable.MemberRecord member = app.database.members.findByGroup(sectionAdapter.groupInfo.groupRow);
					final Lev_ThisApplication.LocatedDevice memberState = toSensorState(member);
					new EditMemberDialog(sectionAdapter,memberState,2);
				}
			});

			// This overrides the visibility set above: the button shows only for group owners on
			// non-driver accounts. The menu grid below uses this final value.
			addToggle.setVisibility(host.isOwner && !app.isDriverApp ? View.VISIBLE : View.GONE);

			sortToggle = parent.findViewById(R.id.tbContactsSort);
			sortToggle.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					app.logEvent(tag,"pressed tbContactsSort",AppLogger.CATEGORY_UI,R.id.tbContactsSort);
					sortToggle.setChecked(false);
					new SortDialog(sectionAdapter,null,null,null, app.mainActivity,true);
				}
			});

			final TextView instructions = parent.findViewById(R.id.txtGroupSectionContactsInstructions);
			// The instructions text depends on app.isWaiting.
			instructions.setText(String.format("%s",resources.getString(app.isWaiting ? R.string.contacts_instructions1_user:R.string.contacts_instructions1)));

			//add the visible menu buttons to the menu grid
			menuGrid.removeAllViews();
			// addView() throws if a toggle still has a parent. These toggles must therefore be
			// children of menuGrid, detached by removeAllViews() above, or have no parent. Order
			// in the grid: back, add, sort. The sort button's visibility comes from the layout,
			// since it is never set here.
			if(backToggle.getVisibility() == View.VISIBLE) menuGrid.addView(backToggle);
			if(addToggle.getVisibility() == View.VISIBLE) menuGrid.addView(addToggle);
			if(sortToggle.getVisibility() == View.VISIBLE) menuGrid.addView(sortToggle);
		}

		public void setTitle(String newTitle)
		{
			openTitle.setText(newTitle);
			closedTitle.setText(newTitle);
			title = newTitle;
		}

		public void updateHeaderVisibility()
		{
			final boolean isOpen = (detailLayout.getVisibility() ==  View.VISIBLE);
			if(isOpen)
			{
				openTitle.setVisibility(View.GONE);
				closedTitle.setVisibility(View.GONE);
				closedHeader.setVisibility(View.GONE);
			}
			else
			{
				openTitle.setVisibility(View.GONE);
				closedTitle.setVisibility(View.VISIBLE);
				closedHeader.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Same rule as in FavouritesSection: it refreshes all sections instead when lastVisit is
		 * earlier than now. It ends with an invalidate rather than refreshState().
		 */
		public void expand()
		{
			if(host.groupRow.lastVisit < clock.nowMillis())
			{
				refreshSections();
				return;
			}

			prepareExpansion();
			headerLayout.setVisibility(View.VISIBLE);
			detailLayout.setVisibility(View.VISIBLE);

			setViewWidth(headerLayout,ViewGroup.LayoutParams.MATCH_PARENT);
			setViewHeight(headerLayout,ViewGroup.LayoutParams.WRAP_CONTENT);
			expanded = true;
			host.tabPage.getMyGroupDevices();
			host.tabPage.updateMyGroupHeader();
			updateHeaderVisibility();
			headerLayout.invalidate();
		}
	}

	/**
	 * Collapsible patients section. Its back button starts visible, and its instructions text is
	 * fixed.
	 */
	public class PatientsSection  extends SectionBase
	{
		public GridLayout membersGrid;
		public ViewGroup parentView;
		public LinearLayout headerLayout;
		public LinearLayout detailLayout;
		public GridLayout menuGrid;
		public RelativeLayout closedHeader;
		public TextView closedTitle;
		public TextView openTitle;
		public ToggleButton backToggle;
		public ToggleButton addToggle;
		public ToggleButton sortToggle;
		public int itemCount;

		public PatientsSection(ViewGroup parent,LevActivity_Main.MobilityGroup group)
		{
			final String tag = String.format("%s.GroupSectionPatients: ","MemberIconsGrid");
			title = resources.getString(R.string.section_patients);
			host = group;
			parentView = parent;
			final int screenWidth = app.getSmallestScreenWidthDp();
			headerLayout = parent.findViewById(R.id.llGroupSectionPatients);
			headerLayout.setVisibility(View.GONE);
			headerLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					try
					{
						final boolean isOpen = detailLayout.getVisibility() ==  View.VISIBLE;
						app.logEvent(tag,"pressed llGroupSectionPatients" + (isOpen ? " HIDE" : " SHOW"), AppLogger.CATEGORY_UI, R.id.llGroupSectionPatients);

						if(isOpen)
						{
							if(app.flags.verbose) app.logEvent(tag, "renderSectionsDefault via llGroupSectionPatients HIDE",AppLogger.CATEGORY_UI,R.id.llGroupSectionPatients);
							refreshSections();
						}
						else
						{
							showDefaultSections();
							hideAllSections();
							expand();
						}
					}
					catch(Exception ex)
					{
						app.logError(tag,ex,null);
					}
				}
			});

			detailLayout = parent.findViewById(R.id.llGroupSectionPatientsDetail);
			detailLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
				}
			});
			detailLayout.setVisibility(View.GONE);

			membersGrid = parent.findViewById(R.id.gridGroupSectionPatients);
			membersGrid.setColumnCount(1);
			membersGrid.removeAllViewsInLayout();
			membersGrid.setVisibility(View.VISIBLE);

			menuGrid = parent.findViewById(R.id.gridGroupSectionPatientsMenu);
			menuGrid.setColumnCount(screenWidth / 104);
			menuGrid.setVisibility(View.VISIBLE);

			closedHeader = parent.findViewById(R.id.rlGroupSectionPatientsHeaderClosed);
			closedHeader.setVisibility(View.VISIBLE);
			closedTitle = parent.findViewById(R.id.txtGroupSectionPatientsHeaderClosed);
			closedTitle.setVisibility(View.VISIBLE);

			openTitle = parent.findViewById(R.id.txtGroupSectionPatientsHeaderOpen);
			openTitle.setVisibility(View.VISIBLE);
			icon = openTitle.getCompoundDrawables()[0];
			title = openTitle.getText().toString();

			membersGrid.invalidate();

			backToggle = parent.findViewById(R.id.tbPatientsBack);
			// This button is visible, so it is added to the menu grid below, unlike in the
			// contacts section.
			backToggle.setVisibility(View.VISIBLE);
			backToggle.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					app.logEvent(tag,"pressed tbPatientsBack",AppLogger.CATEGORY_UI,R.id.tbPatientsBack);
					backToggle.setChecked(false);
					// Back only refreshes while this section is expanded.
					if(expanded) refreshSections();
				}
			});

			addToggle = parent.findViewById(R.id.tbPatientsAddMember);
			addToggle.setVisibility(app.isDriverApp ? View.GONE : View.VISIBLE);
			addToggle.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					app.logEvent(tag,"pressed tbPatientsAddMember",AppLogger.CATEGORY_UI,R.id.tbPatientsAddMember);
					addToggle.setChecked(false);
					final DatabaseHelper.MemberTable.MemberRecord member = app.database.members.findByGroup(sectionAdapter.groupInfo.groupRow);
					final Lev_ThisApplication.LocatedDevice memberState = toSensorState(member);
					new EditMemberDialog(sectionAdapter,memberState,4);
				}
			});

			// Final visibility of the add button: group owners on non-driver accounts only.
			addToggle.setVisibility(host.isOwner && !app.isDriverApp ? View.VISIBLE : View.GONE);

			sortToggle = parent.findViewById(R.id.tbPatientsSort);
			sortToggle.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					app.logEvent(tag,"pressed tbPatientsSort",AppLogger.CATEGORY_UI,R.id.tbPatientsSort);
					sortToggle.setChecked(false);
					new SortDialog(sectionAdapter,null,null,null, app.mainActivity,true);
				}
			});

			final TextView instructions = parent.findViewById(R.id.txtGroupSectionPatientsInstructions);
			instructions.setText(String.format("%s",resources.getString(R.string.patients_instructions1)));

			//add the visible menu buttons to the menu grid
			menuGrid.removeAllViews();
			// Same precondition as in ContactsSection: the toggles must not have another parent
			// when they are added.
			if(backToggle.getVisibility() == View.VISIBLE) menuGrid.addView(backToggle);
			if(addToggle.getVisibility() == View.VISIBLE) menuGrid.addView(addToggle);
			if(sortToggle.getVisibility() == View.VISIBLE) menuGrid.addView(sortToggle);
		}

		public void setTitle(String newTitle)
		{
			openTitle.setText(newTitle);
			closedTitle.setText(newTitle);
			title = newTitle;
		}

		public void updateHeaderVisibility()
		{
			final boolean isOpen = (detailLayout.getVisibility() ==  View.VISIBLE);
			if(isOpen)
			{
				openTitle.setVisibility(View.GONE);
				closedTitle.setVisibility(View.GONE);
				closedHeader.setVisibility(View.GONE);
			}
			else
			{
				openTitle.setVisibility(View.GONE);
				closedTitle.setVisibility(View.VISIBLE);
				closedHeader.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Expansion is skipped in favour of a full refresh when lastVisit is earlier than the
		 * current time.
		 */
		public void expand()
		{
			final boolean isObsolete = host.groupRow.lastVisit < clock.nowMillis();
			if(isObsolete)
			{
				refreshSections();
				return;
			}

			prepareExpansion();
			headerLayout.setVisibility(View.VISIBLE);
			detailLayout.setVisibility(View.VISIBLE);

			setViewWidth(headerLayout,ViewGroup.LayoutParams.MATCH_PARENT);
			setViewHeight(headerLayout,ViewGroup.LayoutParams.WRAP_CONTENT);
			expanded = true;
			host.tabPage.getMyGroupDevices();
			host.tabPage.updateMyGroupHeader();
			updateHeaderVisibility();
			headerLayout.invalidate();
		}
	}
    public GridLayout secondaryGrid;


    /**
     * This is the invites section. Its header and detail start hidden, its items go in one column,
     * and its buttons start hidden.
     */
    public class InvitesSection2 extends SectionBase {
        public int itemCount;
        public LinearLayout headerLayout;
        public LinearLayout detailLayout;
        public GridLayout itemsGrid;
        public GridLayout menuGrid;

        public ToggleButton backButton;
        public ToggleButton inviteButton;
        public TextView instructionLine1;
        public TextView instructionLine2;
        public TextView instructionLine3;
        public TextView headerText;

        /**
         * Every id looked up below must exist under sectionRoot. findViewById returns null
         * otherwise, and the first call on that view throws.
         */
        public InvitesSection2(ViewGroup sectionRoot, final LevActivity_Main.MobilityGroup hostGroup) {
            final String logTag = String.format("%s.GroupSectionInvites: ", "MemberIconsGrid");
            title = resources.getString(R.string.section_invites);
            host = hostGroup;
            int columns = app.getScreenWidth();

            headerLayout = sectionRoot.findViewById(R.id.llGroupSectionInvites);
            // Headers start hidden and become visible only through expand() or showHeaderOnly().
            headerLayout.setVisibility(View.GONE);
            headerLayout.setOnClickListener(new android.view.View.OnClickListener() {
                @Override    // toggles the invites detail
                public void onClick(View v) {
                    try {
                        // The toggle decides from the detail view's current visibility, not from
                        // the expanded field, and reads it before anything changes.
                        final boolean willHide = (detailLayout.getVisibility() == View.VISIBLE);
                        app.log(logTag, "pressed llGroupSectionInvites" + (willHide ? " HIDE" : " SHOW"), AppLogger.logLevel, R.id.llGroupSectionInvites);

                        if (willHide) {
                            if (app.registration.debugLogging) {
                                app.log(logTag, "renderSectionsDefault via llGroupSectionInvites HIDE", AppLogger.logLevel, R.id.llGroupSectionInvites);
                            }
                            refreshSections();
                        } else {
                            // The order matters here: the other sections are hidden and prepared
                            // first, so that expand() leaves this section as the only one open.
                            showDefaultSections();
                            hideAllSections();
                            expand();
                        }
                    } catch (Exception e) {
                        app.logException(logTag, e, null);
                    }
                }
            });

            detailLayout = sectionRoot.findViewById(R.id.llGroupSectionInvitesDetail);
            // An empty listener still makes the detail area clickable, so taps inside it are
            // consumed here and never reach this header's toggle or views behind it.
            detailLayout.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) { }
            });
            detailLayout.setVisibility(View.GONE);

            itemsGrid = sectionRoot.findViewById(R.id.gridGroupSectionInvites);
            itemsGrid.setColumnCount(1);
            // This clears items left from an earlier build without requesting a layout pass. The
            // invalidate() at the end of the constructor repaints.
            itemsGrid.removeAllViewsInLayout();
            itemsGrid.setVisibility(View.VISIBLE);

            menuGrid = sectionRoot.findViewById(R.id.gridGroupSectionInvitesMenu);
            // Menu columns come from the screen width by integer division, with the remainder
            // dropped. For example, a width of 1080 gives 1080 / 104 = 10 columns.
            menuGrid.setColumnCount(columns / 104);
            menuGrid.setVisibility(View.VISIBLE);

            backButton = sectionRoot.findViewById(R.id.tbInvitesBack);
            backButton.setVisibility(View.GONE);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.log(logTag, "pressed tbInvitesBack", AppLogger.logLevel, R.id.tbInvitesBack);

                    // The button is unchecked on every press, so it behaves as a push button
                    // rather than a toggle.
                    backButton.setChecked(false);
                    // When the section is not expanded, a press only unchecks the button.
                    if (expanded) {
                        refreshSections();
                    }
                }
            });

            inviteButton = sectionRoot.findViewById(R.id.tbInvitesInvite);
            inviteButton.setVisibility(View.GONE);
            inviteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.log(logTag, "pressed tbInvitesInvite", AppLogger.logLevel, R.id.tbInvitesInvite);

                    inviteButton.setChecked(false);
                    // A reload happens only when the group header has content. The hint is cleared
                    // either way.
                    if (!sectionAdapter.groupHeader.allHidden()) {
                        sectionAdapter.lastEventTime = null;
                        sectionAdapter.showInviteDialog();
                    }

                    inviteButton.setHint(null);
                }
            });

            // The label is chosen once from app.isWaiting at construction. A later change to
            // isWaiting is not reflected until the section is built again.
            final String inviteLabel = resources.getString(app.isWaiting ? R.string.menu_adduser : R.string.menu_addmember);
            inviteButton.setTextOff(inviteLabel);
            inviteButton.setTextOn(inviteLabel);
            inviteButton.setText(inviteLabel);

            LinearLayout instructionLayout = sectionRoot.findViewById(R.id.llInviteInstructions);
            instructionLayout.setVisibility(View.VISIBLE);
            instructionLine1 = sectionRoot.findViewById(R.id.txtInviteInstructions0);
            instructionLine2 = sectionRoot.findViewById(R.id.txtInviteInstructions1);
            instructionLine3 = sectionRoot.findViewById(R.id.txtInviteInstructions2);

            instructionLine1.setText(String.format(resources.getString(R.string.member_join_instructions), resources.getString(app.isWaiting ? R.string.member_new_user : R.string.member_new_member)));

            instructionLine2.setText(String.format(resources.getString(R.string.member_join_instructions1), resources.getString(R.string.app_name)));
            instructionLine3.setText(resources.getString(R.string.member_join_instructions2c_code));

            headerText = sectionRoot.findViewById(R.id.txtGroupSectionInvitesHeader);
            headerText.setVisibility(View.VISIBLE);
            // getCompoundDrawables() returns left, top, right and bottom drawables. Index 0 is the
            // left one, and it is null when none is set.
            icon = headerText.getCompoundDrawables()[0];
            // This replaces the resource title set at the start of the constructor with the text
            // the layout actually shows.
            title = headerText.getText().toString();
            itemsGrid.invalidate();
        }

        public void refreshHeaderState() {
            // This local shadows the expanded field and is taken from detail visibility, so it can
            // differ from the field after collapse().
            boolean expanded = (detailLayout.getVisibility() == View.VISIBLE);
            sectionAdapter.setExpandedDrawable(headerText, expanded, null);
        }

        /**
         * Only the header is hidden. The detail view keeps whatever visibility it had.
         */
        public void collapse() {
            headerLayout.setVisibility(View.GONE);
            expanded = false;
        }

        /**
         * Visibility and the expanded flag are set before refreshHeaderState(), which reads detail
         * visibility. The links are redrawn last.
         */
        public void expand() {
            headerLayout.setVisibility(View.VISIBLE);
            detailLayout.setVisibility(View.VISIBLE);
            setViewWidth(headerLayout, LinearLayout.LayoutParams.MATCH_PARENT);
            expanded = true;
            // The menu grid stays hidden while the cards section is expanded.
            menuGrid.setVisibility(membersSection.expanded ? View.GONE : View.VISIBLE);
            host.tabPage.updateMyGroupHeader();
            refreshHeaderState();
            host.tabPage.startGroupSyncThread();
        }

        /**
         * This keeps title in step with the text shown in the header.
         */
        public void setHeaderText(String text) {
            headerText.setText(text);
            title = text;
        }
    }

    /**
     * This is the pending section. Its views are bound the same way as in the invites section, and
     * its back, prompt and refresh buttons all start hidden.
     */
    public class PendingSection extends SectionBase {
        public int itemCount;
        public LinearLayout headerLayout;
        public LinearLayout detailLayout;
        public GridLayout itemsGrid;
        public GridLayout menuGrid;
        public TextView headerText;

        public ToggleButton backButton;
        public ToggleButton promptButton;
        public ToggleButton refreshButton;

        public PendingSection(ViewGroup sectionRoot, final LevActivity_Main.MobilityGroup hostGroup) {
            final String logTag = String.format("%s.GroupSectionPending: ", "MemberIconsGrid");
            title = resources.getString(R.string.section_pending);
            host = hostGroup;
            int columns = app.getScreenWidth();

            headerLayout = sectionRoot.findViewById(R.id.llGroupSectionPending);
            headerLayout.setVisibility(View.GONE);
            headerLayout.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        final boolean willHide = (detailLayout.getVisibility() == View.VISIBLE);
                        app.log(logTag, "pressed llGroupSectionPending" + (willHide ? " HIDE" : " SHOW"), AppLogger.logLevel, R.id.llGroupSectionPending);

                        if (willHide) {
                            if (app.registration.debugLogging) {
                                app.log(logTag, "renderSectionsDefault via llGroupSectionPending HIDE", AppLogger.logLevel, R.id.llGroupSectionPending);
                            }
                            refreshSections();
                        } else {
                            showDefaultSections();
                            hideAllSections();
                            expand();
                        }
                    } catch (Exception e) {
                        app.logException(logTag, e, null);
                    }
                }
            });

            detailLayout = sectionRoot.findViewById(R.id.llGroupSectionPendingDetail);
            detailLayout.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) { }
            });
            detailLayout.setVisibility(View.GONE);

            itemsGrid = sectionRoot.findViewById(R.id.gridGroupSectionPending);
            itemsGrid.setColumnCount(1);
            itemsGrid.removeAllViewsInLayout();
            itemsGrid.setVisibility(View.VISIBLE);

            menuGrid = sectionRoot.findViewById(R.id.gridGroupSectionPendingMenu);
            menuGrid.setColumnCount(columns / 104);
            menuGrid.setVisibility(View.VISIBLE);

            headerText = sectionRoot.findViewById(R.id.txtGroupSectionPendingHeader);
            headerText.setVisibility(View.VISIBLE);

            backButton = sectionRoot.findViewById(R.id.tbPendingBack);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.log(logTag, "pressed tbPendingBack", AppLogger.logLevel, R.id.tbPendingBack);
                    backButton.setChecked(false);
                    if (app.registration.debugLogging) {
                        app.log(logTag, "renderSectionsDefault via tbPendingBack", AppLogger.logLevel, R.id.tbPendingBack);
                    }
                    refreshSections();
                }
            });
            backButton.setVisibility(View.GONE);

            promptButton = sectionRoot.findViewById(R.id.tbPendingPrompt);
            // Prompt and refresh both reload through loadGroup(true, true, false). Only refresh
            // logs the press.
            promptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    promptButton.setChecked(false);
                    sectionAdapter.syncAndRedrawThisGroupPage(true, true, false);
                }
            });
            promptButton.setVisibility(View.GONE);

            refreshButton = sectionRoot.findViewById(R.id.tbPendingRefresh);
            refreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.log(logTag, "pressed tbPendingRefresh", AppLogger.logLevel, R.id.tbPendingRefresh);
                    refreshButton.setChecked(false);
                    sectionAdapter.syncAndRedrawThisGroupPage(true, true, false);
                }
            });
            refreshButton.setVisibility(View.GONE);

            icon = headerText.getCompoundDrawables()[0];
            title = headerText.getText().toString();
            itemsGrid.invalidate();
        }

        public void refreshHeaderState() {
            boolean expanded = (detailLayout.getVisibility() == View.VISIBLE);
            sectionAdapter.setExpandedDrawable(headerText, expanded, null);
        }

        /**
         * This shows the header with its detail closed, so refreshHeaderState() sees the section
         * as collapsed.
         */
        public void showHeaderOnly() {
            headerLayout.setVisibility(View.VISIBLE);
            detailLayout.setVisibility(View.GONE);
            setViewWidth(headerLayout, LinearLayout.LayoutParams.MATCH_PARENT);
            expanded = false;
            refreshHeaderState();
        }

        /**
         * Like collapse(), this hides only the header and leaves the detail visibility as it was.
         */
        public void hide() {
            headerLayout.setVisibility(View.GONE);
            expanded = false;
        }

        public void expand() {
            headerLayout.setVisibility(View.VISIBLE);
            detailLayout.setVisibility(View.VISIBLE);
            setViewWidth(headerLayout, LinearLayout.LayoutParams.MATCH_PARENT);
            expanded = true;
            host.tabPage.updateMyGroupHeader();
            refreshHeaderState();
            host.tabPage.startGroupSyncThread();
        }

        public void setHeaderText(String text) {
            headerText.setText(text);
            title = text;
        }
    }
}
