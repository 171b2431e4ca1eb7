package com.torrenia.mobility.levmobility;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;
import app.database.DateUtils;
import app.helpers.LogoVersionView;

/**
 Keeps the views and sections of the group display together with the code that drives them.
 */
public class GroupSectionRenderer
{
    public final Resources resources;
    public View rootView;
    public View headerView;
    /**
     * Static, so it is shared by every renderer instance, unlike appState.
     */
    public static Lev_ThisApplication.LocatedDevice sharedDevice;
    public Lev_ThisApplication.LocatedDevice appState;
    public final Context context;
    public final DateUtils clock;
    public final Lev_ThisApplication app;
    public int screenWidth;
    public int screenHeight;
    public int iconSize;
    public int textSize;
    public int padding;
    public TabPageGroupFragment sectionAdapter;
    public ToggleButton toggleButton;
    public LinearLayout bodyLayout, sectionLayout, headerLayout2;
    public RelativeLayout headerLayout;
    public LogoVersionView contentBox;

    public PlaceListPopulator emojiHolder;

    public InviteSection groupSection;
    public MemberDetailDialog cardsSection;
    public SelectPlaceDialog bannersSection;
    public PrivacySettingsDialog actionSection;
    public SelectThumbnailGridDialog clearGotoPlaceButton;
    public IconGridDialog alarmRow;
    public SelectTaskTemplateDialog alertSection;
    public GotoPlaceDialog2 activityItem;
    public GroupLoadTask allGroupsSection;
    public SelectColourDialog headersSection;
    public SensorReportDialog deviceTab;
    public NewMessageDialog invitesSection;
    public RadioPopulateTask filtersSection;
    public SelectEmojiCategoryDialog deviceItem;
    public SelectMemberDialog badgesSection;
    public CursorRowLoader carouselSection;
    public SearchPlaceDialog buyFreeSection;

    /**
     * An inner class, so it reads the outer renderer's app, clock and sectionAdapter. These must
     * be set before any of its methods run.
     */
    public class StorySection extends SectionBase
    {
            public LinearLayout detailHeader;
            public RelativeLayout closedHeader;
            public TextView closedHeaderText;
            public TextView openHeaderText, unackedText, ackedText;
            public TextView timeText;
            public ToggleButton showAllToggle;
            public RelativeLayout closedHeaderAlert = null;
            public RelativeLayout closedHeaderUnack = null;
            public TextView promptText = null;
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
            /**
             * A comma-separated list of event-type tags. Empty means no type filter.
             */
            public String eventTypeFilter = "";
            public String emptyText = "";
            /**
             * A visit time of zero or less hides the acknowledgement markers on the closed header.
             */
            public long lastVisitTime = 0;
            public long unackCount = 0;

            public TableRow filterRow;
            public TextView memberFilterLabel;
            public ToggleButton filterOffToggle;
            public ToggleButton storyBackToggle;
            public ToggleButton storyBack2Toggle;

            public ToggleButton memberFilterToggle;
            public TextView placeFilterLabel;
            public ToggleButton placeFilterToggle;

            public TextView typeFilterLabel;
            public ToggleButton filterByTypeToggle;

            public TextView filteredEventsText;
            public TextView memberFilterText;
            public TextView placeFilterText;
            public TextView typeFilterText;
            public ToggleButton collapseFilterToggle;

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
            public ToggleButton eventTypeExtraToggle;
            public TextView whereText, filterText;
            public ViewGroup parentView;
            public LinearLayout detailLayout;

            /*
                Acknowledge all events of the group and refresh the notifications.
             */
            public void ackAll()
            {
                String t = "MemberIconsGrid";
                String logHandle = t.concat(".AckAllGroupEvents: ");
                // Notifications are cancelled and refreshed only when the acknowledge call reports
                // true. The display is updated in either case.
                if (app.database.groupEvents.acknowledge(null, host.groupId, clock.nowMillis(), null) )
                {
                    app.cancelNotificationGroup(host.groupId);
                    app.refreshStoryNotifications(logHandle);
                }
                sectionAdapter.updateDisplay();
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
                    sectionAdapter.shadeItem(placeFilterLabel, app.colorHelper.getIcon(placeFilterLabel2));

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
                sectionAdapter.updateDisplay();
                host.tabPage.collapseMapGrid();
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
            public void collectEventTypes()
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
                if (this.eventTypeExtraToggle.isChecked())
                {
                    filterBuilder.append(",");
                    filterBuilder.append((String) this.eventTypeExtraToggle.getTag());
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
                this.eventTypeExtraToggle.setChecked(isChecked);
                collectEventTypes();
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
                this.eventTypeExtraToggle.setChecked(true);
                collectEventTypes();
            }

    }
    /**
     * State shared by the sections. expanded, hidden and enabled all start false.
     */
    public static class SectionBase
    {
        public LevActivity_Main.MobilityGroup host;
        public boolean expanded = false;
        public String title = "";
        public Drawable icon = null;
        public boolean hidden = false;
        public boolean enabled = false;
    }

}
