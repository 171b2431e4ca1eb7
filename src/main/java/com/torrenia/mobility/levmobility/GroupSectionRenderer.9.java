package com.torrenia.mobility.levmobility;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.gridlayout.widget.GridLayout;

import resourcekit.MemberGridHolder;
import app.database.AppLogger;
import app.database.DateUtils;

/**
 * Builds and manages the collapsible sections of a group's member panel.
 */
@SuppressWarnings({"ConstantConditions"})
public class GroupSectionRenderer {

    // Static, so a single value is shared by every renderer instance. appState below belongs to
    // this instance only.
    public static Lev_ThisApplication.AppState sharedState;
    public Lev_ThisApplication.AppState appState;

    // Context / hosts
    public final Context context;
    public final Lev_ThisApplication app;

    // Services & view utilities
    public final DateUtils clock;

    // --- Grid layout -------------------------------------------------
    public int columnCount;
    public int rowCount;
    public int cellSize;
    public TabPageGroupFragment sectionAdapter;
    public final Resources resources;

    // Layout references
    public LinearLayout bodyLayout;
    public LinearLayout headerLayout;
    public LinearLayout detailLayout;
    public GridLayout deviceGrid;
    public View rootView;
    public MemberGridHolder headerHolder;

    // Sections
    public ContactsSection contactsSection;
    public InvitesSection invitesSection;
    public GroupLinksSection groupLinksSection;
    public CarouselSection carouselSection;

    // Inner section classes ────────────────────────────────────────────────────

    public static class SectionBase {

        // shared state with the owning group
        public LevActivity_Main.MobilityGroup host;
        /**
         * Stays false until openSection runs. It guards the back button so collapsing only happens
         * from the expanded state.
         */
        public boolean isExpanded = false;

        public String title = "";
        public Drawable titleIcon = null;
        public boolean keepHidden = false;
        public boolean keepEnabled = false;
    }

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
                        // isExpanded. A panel shown or hidden elsewhere is therefore toggled
                        // correctly.
                        boolean was_expanded= (tasksDetailsLayout.getVisibility()== View.VISIBLE);
                        app.logDebug(dbgCtxteExpand, "pressed llGroupSectionTasks".concat(was_expanded ? " HIDE" : " SHOW"), AppLogger.LOG_UI, com.torrenia.mobility.trustedelderlycare.R.id.llGroupSectionTasks);
                        if (was_expanded) {
                            AppLogger logger = app;
                            if (logger.debugSettings.traceSections)
                                logger.logDebug(dbgCtxteExpand, "renderSectionsDefault via llGroupSectionTasks HIDE", AppLogger.LOG_UI, com.torrenia.mobility.trustedelderlycare.R.id.llGroupSectionTasks);

                            renderSectionsDefault();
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
                    selectSection(resources.getString(com.torrenia.mobility.trustedelderlycare.R.string.section_tasks), "tasks");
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
                    if(isExpanded)
                        renderSectionsDefault();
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
                    new SelectTaskTemplateDialog(host, app.mainActivity);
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
                    new GroupLinkTasksDialog(
                            sectionAdapter.adapter,
                            app.mainActivity,
                            null,
                            null,
                            host.tabPage.groupHeader.carouselSection.model.selectedMember,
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
                renderSectionsDefault();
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
            // isExpanded is set before the adapter refresh and header update are called. The back
            // button relies on it to decide whether to collapse.
            isExpanded = true;

            sectionAdapter.refreshSections();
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
            // The header state follows the detail panel, not isExpanded, so both stay consistent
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
}
