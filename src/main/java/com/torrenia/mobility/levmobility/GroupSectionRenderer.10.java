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
import androidx.gridlayout.widget.GridLayout;
import com.torrenia.mobility.trustedelderlycare.R;
import app.database.AppLogger;
import app.database.DateUtils;
import app.helpers.LogoVersionView;

public class GroupSectionRenderer {
    public static Lev_ThisApplication.AppState sharedState;
    public Lev_ThisApplication.AppState appState;
    public final Context context;
    public final Lev_ThisApplication app;
    public final DateUtils clock;
    public int sectionIndex;
    public int rowCount;
    public int columnCount;
    public int columnIndex;
    public int rowIndex;
    public TabPageGroupFragment sectionAdapter;
    public final Resources resources;
    public LinearLayout detailLayout;
    public LinearLayout bodyLayout;
    public LinearLayout headerLayout2;
    public GridLayout gridLayout;
    public GridLayout deviceGrid;
    public View footerView;
    public View headerView;
    public RelativeLayout headerLayout;
    public LogoVersionView contentBox;
    public ToggleButton toggleButton;
    public LabelsSection labelsSection;
    public GroupSection groupSection;
    public CardsSection cardsSection;
    public StorySection storySection;
    public AlertSection alertSection;
    public BuyFreeSection buyFreeSection;
    public FiltersSection filtersSection;
    public HeadersSection headersSection;
    public InvitesSection invitesSection;
    public BadgesSection badgesSection;
    public BannersSection bannersSection;
    public CarouselSection carouselSection;
    public AllGroupsSection allGroupsSection;
    public DeviceSection deviceSection;
    public ActivitySection activitySection;
    public AlarmSection alarmSection;
    public BatterySection batterySection;
    public EmojiSection emojiSection;
    public PlacesSection placesSection;
    public ContactsSection contactsSection;
    public View rootView;

    /**
     * Fields shared by every section. host is assigned by each subclass constructor, and the
     * remaining flags start with a visible, non-default, non-dummy state.
     */
    public static class SectionBase {

        public LevActivity_Main.MobilityGroup host;

        public boolean isDefault = false;
        public String description = "";
        public Drawable icon = null;
        public boolean isDummy = false;
        public boolean hidden = false;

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
        public TextView closedHeaderAlertText;
        public TextView closedHeaderUnackText;
        public TextView unackOpenText;
        public ToggleButton filterNewToggle;
        public ToggleButton showAllToggle;
        public ToggleButton ackAllToggle;
        public TableRow filtersRow;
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
        public Long memberFilterId = null;
        public String memberFilterName = "";
        public Long placeFilterId = null;
        public String placeFilterName = "";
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
                                expandStory();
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
                    showSectionTooltip(description, "story");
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
            closedHeaderAlertText = parentViewIn.findViewById(R.id.txtGroupSectionStoryHeaderUnackAlertClosed);
            closedHeaderAlertText.setVisibility(View.GONE);
            closedHeaderUnackText = parentViewIn.findViewById(R.id.txtGroupSectionStoryHeaderUnackClosed);
            closedHeaderUnackText.setVisibility(View.GONE);
            unackOpenText = parentViewIn.findViewById(R.id.txtGroupSectionStoryHeaderUnackOpen);
            unackOpenText.setVisibility(View.GONE);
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
                    applyFilters();
                }
            });
            showAllToggle = parentViewIn.findViewById(R.id.tbShowAllGroupStory);
            showAllToggle.setVisibility(View.GONE);
            showAllToggle.setChecked(true);
            showAllToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showAllToggle.setChecked(showAllToggle.isChecked());
                    applyFilters();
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
                    ackAllEvents();
                }
            });
            filtersRow = parentViewIn.findViewById(R.id.trGroupSectionStoryFilters);
            filtersRow.setVisibility(View.GONE);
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
                    resetTypeFilters();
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
                    reloadStories();
                    applyFilters();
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
                    goBack();
                }
            });
            storyBack2Toggle = parentViewIn.findViewById(R.id.tbStoryBack2);
            storyBack2Toggle.setVisibility(View.GONE);
            storyBack2Toggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.logEvent(logTag, "pressed tbStoryBack2", AppLogger.CATEGORY_UI, R.id.tbStoryBack2);
                    storyBack2Toggle.setChecked(false);
                    goBack();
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
                    reloadStories();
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
                            reloadStories();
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
                            reloadStories();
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
                    reloadStories();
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
                    reloadStories();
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
                        reloadStories();
                    } else {
                        refreshTypeFilter();
                        filterLayout.setVisibility(View.VISIBLE);
                        applyFilters();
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
                    resetTypeFilters();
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
                    setAllTypes(!eventType125Toggle.isChecked());
                }
            });
            typeNoneToggle = parentViewIn.findViewById(R.id.tbFilterGroupStoryByTypeNone);
            typeNoneToggle.setChecked(false);
            typeNoneToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    typeNoneToggle.setChecked(false);
                    setAllTypes(false);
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
                    reloadStories();
                    applyFilters();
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
            resetTypeFilters();
            refreshStoryList();
        }
    }


}
