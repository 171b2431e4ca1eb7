package com.torrenia.mobility.levmobility;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import compat.PermissionRequester;
import app.database.AppLogger;
import app.database.DateUtils;
import graphics.AvatarDrawable;
import app.helpers.AppEventLogger;
import app.helpers.GroupDevicesUpdater;
import app.helpers.LocaleHelper;
import app.helpers.MainActivityLoader;
import app.helpers.ReloadDevicesRunnable;
import java.util.HashMap;
import res.DrawableLoader;

public class TabPageGroupFragment extends Fragment {

    public static final int PAGE_CONSTANT;
    public LevDbSync adapter = null;

    public boolean active = true;
    public int pageMode;

    public int refreshCounter = 0;

    public String currentTag;

    public Resources resources;
    public boolean headerEnabled = true;
    public View selectedView = null;
    /** the group page layout; background takes the group colour */
    public View rootView;
    public GroupSectionRenderer sectionRenderer;
    public LinearLayout colourBar;
    public LinearLayout buttonRow;
    public TextView groupIcon;
    public TextView groupBadgeOn;
    public TextView groupBadgeOff;
    /** the text label designating the group by name */
    public TextView groupTitleLabel;
    public ProgressBar groupProgress;
    public ToggleButton groupToggle;
    public ToggleButton memberToggle;
    /** TextView explaining how to close a section */
    public TextView closeTipText;
    public LinearLayout groupLayout;
    /** toggle to the next group page */
    public ToggleButton costToggle;
    /** toggle opening the right drawer menu */
    public ToggleButton headerTaskToggle;
    /** toggle opening the main drawer menu */
    public ToggleButton headerLinkToggle;
    /** toggle refreshing the group devices */
    public ToggleButton headerStoryToggle;
    public LinearLayout headerLayout;
    public TextView statusText;
    public NestedScrollView scrollView;

    public Long lastSyncStamp = 0L;
    public Long lastRefreshTime = 0L;
    public Long lastFetchTime = 0L;
    public Long lastUpdateTime = 0L;
    public Long cancelTime = null;
    public Long lastLoadTime = null;

    public final Runnable redrawStory = new Runnable() {
        public void run() {
            new Thread(dbSetGroupParamsRunnable).start();
        }
    };

    public boolean attached = false;
    public final Runnable redrawLinks = new Runnable() {
        public void run() {
            String logPrefix = String.format("%s.Runnable_DB_SyncGroupDevicesALL_run: ", "TabPageGroup");
            // Returns before the guard flag is touched, so a run with no main activity leaves
            // later runs free to proceed.
            if (app.mainActivity==null) return;
            // Re-entry guard: a run that finds attached already true does nothing. The finally
            // block clears it again, including after a logged exception.
            if (!attached) {
                attached = true;

                // The adapter can be created here as well as in the constructor, so this runs even
                // if construction failed before that point.
                if (adapter==null) {
                    adapter = new LevDbSync(app.dbContext, app);
                }

                try {
                    // With no root view none of the steps run, but the finally block still ends
                    // the session and releases the busy toggles.
                    if (rootView!=null) {
                        rootView.post(new MainActivityLoader(TabPageGroupFragment.this, logPrefix));

                        setSyncing(true);
                        dateFormatter.sleepMillis(200);
                        // colourBar is the same view as rootView, so this recolours the whole
                        // page. themeColour must be set first, or the unboxing throws and the run
                        // jumps to the catch.
                        colourBar.setBackgroundColor(themeColour.intValue());

                        // a failed server check or fetch skips the remaining sync steps
                        syncSteps:
                        {
                            // Each flag is cleared before its step runs. A step that fails or
                            // finds the server unreachable is not retried until something sets the
                            // flag again.
                            if (needsFullSync) {
                                needsFullSync = false;
                                boolean online = adapter.isOkToTalkToServer(logPrefix, adapter.connection.online);
                                if (!online) {
                                    break syncSteps;
                                }
                                if (adapter.syncStoryEvents()) {
                                    app.registration.update(app.registration.value);
                                    app.registration.save(app.registration.value);
                                    app.refreshStoryNotifications(logPrefix.concat("SyncStoryEvents()"));
                                }
                            }
                            if (needsMemberSync) {
                                needsMemberSync = false;
                                boolean online = adapter.isOkToTalkToServer(logPrefix, adapter.connection.online);
                                // The fetch time is only recorded and persisted after a successful
                                // refresh from lastSyncTime.
                                if (!online || !refreshGroupDevices(lastSyncTime)) {
                                    break syncSteps;
                                }
                                lastFetchTime = dateFormatter.nowMillis();
                                app.database.groupTable.setLastFetch(group.groupId, lastFetchTime);
                                rootView.post(new GroupDevicesUpdater(TabPageGroupFragment.this, logPrefix));
                            }
                            if (needsTimeSync) {
                                needsTimeSync = false;
                                boolean online = adapter.isOkToTalkToServer(logPrefix, adapter.connection.online);
                                // Passing 0L, not lastSyncTime, refreshes from the beginning. On
                                // success one timestamp is shared by cancelTime, lastRefreshTime
                                // and lastFetchTime.
                                if (online && refreshGroupDevices(0L)) {
                                    cancelTime = lastRefreshTime = lastFetchTime = dateFormatter.nowMillis();
                                    app.database.groupTable.setRefreshed(group.groupId, lastRefreshTime);
                                    rootView.post(new ReloadDevicesRunnable(TabPageGroupFragment.this, logPrefix));
                                }
                            }
                        }
                        // Reached even when the labelled block was left early, so a failed server
                        // step never skips the link and refresh steps below.
                        setToggleBusy(headerStoryToggle, true);
                        // app.mainActivity is checked again before each use because it is read
                        // anew every time.
                        if (app.mainActivity!=null) setToggleBusy(app.mainActivity.gpsToggle, true);
                        if (linkLoadPending) {
                            linkLoadPending = false;
                            lastLoadTime = dateFormatter.nowMillis();
                            if (app.mainActivity!=null) setToggleBusy(app.mainActivity.gpsToggle, true);

                            // Registrations are loaded before the header and device lists are
                            // redrawn, so those redraws see the loaded data.
                            group.loadRegistrations();

                            redrawGroupHeader();
                            getMyGroupDevices();
                            rootView.post(new RedrawGroupRunnable(TabPageGroupFragment.this, logPrefix));
                            group.mapOverlay.update(group, false);
                            group.cacheEntry.update(group, false);

                            refreshGroupHighlight();
                        }
                        if (linkLoaded) {
                            linkLoaded = false;
                            rootView.post(new OpenMembersAllSectionRunnable(TabPageGroupFragment.this, logPrefix));
                        }
                        if (firstRun) {
                            firstRun = false;
                            if (app.mainActivity!=null) setToggleBusy(app.mainActivity.gpsToggle, true);
                            reloadLinks();
                        }
                        if (needsRefresh) {
                            needsRefresh = false;
                            if (app.mainActivity!=null) setToggleBusy(app.mainActivity.gpsToggle, true);
                            reloadTasks();
                        }
                    }
                } catch (Exception e) {
                    app.logError(logPrefix, e, null);
                } finally {
                    // Always ends the session, clears the syncing state and releases both toggles,
                    // whether the steps above completed, were skipped or threw.
                    adapter.endSession(logPrefix);
                    attached = false;
                    clearSyncing();
                    setToggleBusy(headerStoryToggle, false);
                    if (app.mainActivity!=null) setToggleBusy(app.mainActivity.gpsToggle, false);
                }
            }
        }
    };

    /** Cancels the privacy level change: clears the group id and resets pageMode to 0. */
    public final Runnable refreshTask = new Runnable() {
        public void run() {
            String.format("%s.RunnableThread_CancelPrivacyLevel.run: ", "TabPageGroup");
            groupId = null;
            pageMode = 0;
            group.mapOverlay.update(group, false);
            group.cacheEntry.update(group, false);
        }
    };

    /** Starts the privacy level update on a background thread. */
    public Runnable pendingAction = new Runnable() {
        public void run() {
            String.format("%s.RunnableThread_SetPrivacyLevel.run: ", "TabPageGroup");
            new Thread(dbSetPrivacyRunnable).start();
        }
    };

    public boolean destroyed = false;
    /**
     * Same single-run pattern as redrawLinks, with destroyed as the guard. The guard is cleared
     * after the try, so a logged exception does not leave it set.
     */
    public final Runnable dbSetPrivacyRunnable = new Runnable() {
        public void run() {
            String logPrefix = String.format("%s.Runnable_DB_TMM_SetPrivacyLevel.run: ", "TabPageGroup");
            try {
                if (!destroyed) {
                    destroyed = true;
                    if (adapter.beginSession(logPrefix)) {
                        // pageMode is read when this runs. refreshTask resets it to 0, and that
                        // reset affects any run that starts afterwards.
                        adapter.setPrivacyConsentFlags(group, pageMode);

                        group.mapOverlay.update(group, false);
                        group.cacheEntry.update(group, false);

                        setProgressVisible(true);
                    }
                }
            } catch (Exception e) {
                app.logError(logPrefix, e, null);
            } finally {
                // endSession runs on every pass, including when the guard skipped the body or
                // beginSession returned false.
                adapter.endSession(logPrefix);
            }
            destroyed = false;
        }
    };

    public boolean isMapRendering = false;

    /** Maps the route of the selected member. */
    public Runnable mapMemberRouteRunnable = new Runnable() {
        public void run() {
            String logPrefix = String.format("%s.MapMemberRouteRunnable.run: ", "TabPageGroup");
            try {
                // The device is read from the static field at run time, not when the runnable was
                // posted. Failures are only logged.
                mapMemberRoute(GroupSectionRenderer.mapRouteDevice);
            } catch (Exception e) {
                app.logError(logPrefix, e, null);
            }
        }
    };

    public Runnable loadGroupRunnable = new Runnable() {
        public void run() {
            new GroupCostParametersTask().execute("");
        }
    };

    public boolean isDragging = false;
    /**
     * Guarded by isDragging the same way dbSetPrivacyRunnable is guarded by destroyed.
     */
    public final Runnable dbSetGroupParamsRunnable = new Runnable() {
        public void run() {
            String logPrefix = String.format("%s.Runnable_DB_TMM_SetGroupParameters.run: ", "TabPageGroup");
            try {
                if (!isDragging) {
                    isDragging = true;
                    if (adapter.beginSession(logPrefix)) {
                        adapter.setGroupParameters(group);
                        setProgressVisible(true);
                    }
                }
            } catch (Exception e) {
                app.logError(logPrefix, e, null);
            } finally {
                adapter.endSession(logPrefix);
            }
            isDragging = false;
        }
    };

    public boolean linkLoaded = false;
    public boolean linkLoadPending = false;
    public boolean firstRun = false;

    public boolean needsRefresh = false;
    public boolean needsTimeSync = false;
    public boolean needsFullSync = false;
    public boolean needsMemberSync = false;

    /** pending request to reload the group page */
    public Runnable pendingRefresh = new Runnable() {
        @Override
        public void run() {
            // Same request as a tap on headerStoryToggle.
            requestRefresh(true, false, true);
        }
    };

    /** requests the SEND_SMS permission */
    public final Runnable finishRunnable = new Runnable() {
        public void run() {
            String logPrefix = String.format("%s.RunnableGrantPermissionSMS: ", "TabPageGroup");
            AppEventLogger.logEvent(app, logPrefix, logPrefix, "action RunnableGrantPermissionSMS", AppLogger.ACTION_EVENT);
            PermissionRequester.request(app.mainActivity, new String[] {"android.permission.SEND_SMS"}, 130);
        }
    };

    public LevActivity_Main.MobilityGroup group;
    public DatabaseHelper.LinkTableHelper.GroupLinkItem linkItem = null;
    public Long groupId;
    public boolean hasMember = false;
    public boolean blocking = false;
    public boolean isSyncingGroup = false;
    public boolean isDiary = false;
    public boolean hasStories = false;
    public boolean hasTasks = false;
    public boolean hasLinks = false;
    public boolean hasPlaces = false;
    public boolean isEditing = false;
    public boolean isCancelled = false;
    public boolean isDirty = false;
    public boolean isLoadingTasks = false;
    public boolean firstLoad = true;
    public boolean firstDisplay = true;
    public HashMap<Long, Drawable> memberDrawables = new HashMap<>();
    public HashMap<Long, AvatarDrawable> memberAvatars = new HashMap<>();
    public Long lastGroupId = null;
    public Long lastEventTime = null;
    public Long lastSyncTime = null;
    public String acteeName = null;
    /** the group colour used as the page background */
    public Long themeColour = null;

    public Context context;
    public Lev_ThisApplication app;
    public DateUtils dateFormatter;

    public int colorIndex;


    /**
     * All view setup happens here, using the application context from LocaleHelper rather than an
     * attached activity. An exception is only printed, so every field assigned after the failing
     * line stays null.
     */
    public TabPageGroupFragment() {
        super();

        String logPrefix = "TabPageGroup" + ".TabPageGroup NEW: ";

        try {
            context = LocaleHelper.appContext;
            resources = context.getResources();
            app = (Lev_ThisApplication) context.getApplicationContext();
            dateFormatter = app.dateUtils;
            LayoutInflater inflater = LayoutInflater.from(context);
            if (adapter == null) {
                adapter = new LevDbSync(app.dbContext, app);
            }
            // Screen width divided by the scaled density, truncated. For example, 1080 px at 3.0
            // gives 360.
            colorIndex = (int) (app.displayMetrics.widthPixels/app.displayMetrics.scaledDensity);
            // The default applies only when no "MemberSort" preference is stored. It orders by
            // Sys01HBTimeStamp_ms descending, then label, distance, place label, and TMM_ID
            // descending.
            currentTag = app.getPreference("MemberSort", "Sys01HBTimeStamp_ms DESC, MemberLabel ASC, Distance_km ASC, PlaceLabel ASC, TMM_ID DESC");
            dateFormatter.nowMillis();

            DrawableLoader.load(resources, com.torrenia.mobility.trustedelderlycare.R.drawable.levstonedotcom, null);

            // Inflated with a null parent, so the layout_* attributes of the layout's root element
            // are not applied.
            View view = inflater.inflate(com.torrenia.mobility.trustedelderlycare.R.layout.tabfrag_group_well, null);

            // rootView and colourBar are deliberately the same LinearLayout.
            rootView = colourBar = (LinearLayout) view.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.ll_tabfrag_group);

            groupToggle = (ToggleButton) view.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbMyGroupPage);
            memberToggle = (ToggleButton) view.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbOtherGroupPage);
            groupToggle.setOnClickListener(new MyGroupPageClickListener(TabPageGroupFragment.this, logPrefix));

            memberToggle.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Always left checked after a tap; the sections are re-rendered either way.
                    memberToggle.setChecked(true);
                    if (app.registration.debugLogging) app.logClick(logPrefix,"renderSectionsDefault via tbOtherGroupPage", AppLogger.UI_EVENT, com.torrenia.mobility.trustedelderlycare.R.id.tbOtherGroupPage);
                    sectionRenderer.refreshSections();
                }
            });
            closeTipText = (TextView) view.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.txtSectionCloseTip);
            closeTipText.setVisibility(View.GONE);
            buttonRow = (LinearLayout) view.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.llMyGroupPageLabel);
            app.colorHelper.setViewBackground(buttonRow, app.colorHelper.panelRoundAlphaMid);
            buttonRow.setVisibility(View.GONE);
            buttonRow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    // With the grid open, the default sections are chosen first, then everything
                    // including the filters is hidden, and only then are the visible views
                    // attached.
                    if (sectionRenderer.isGridOpen()) {
                        app.logClick(logPrefix, "pressed llMyGroupPageLabel (open myGroupSectionMenuGrid)", AppLogger.UI_EVENT, com.torrenia.mobility.trustedelderlycare.R.id.llMyGroupPageLabel);
                        sectionRenderer.showDefaultSections();
                        sectionRenderer.hideAllSections();
                        sectionRenderer.filtersSection.hide();
                        sectionRenderer.attachVisibleViews();
                    } else {
                        if (app.registration.debugLogging)
                            app.logClick(logPrefix, "renderSectionsDefault via llMyGroupPageLabel (close section)", AppLogger.UI_EVENT, com.torrenia.mobility.trustedelderlycare.R.id.llMyGroupPageLabel);
                        // The close tip is hidden at most once. The false value is persisted with
                        // a synchronous commit, so the tip stays hidden on later starts.
                        if (app.isLoaded) {
                            app.colorHelper.setViewBackground(buttonRow, app.colorHelper.panelRoundAlphaMid);
                            closeTipText.setVisibility(View.GONE);
                            app.isLoaded = false;
                            app.prefs.edit().putBoolean("show_txtSectionCloseTip", app.isLoaded).commit();
                        }
                        sectionRenderer.refreshSections();
                    }
                }
            });
            groupIcon= (TextView) view.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.txtMyGroupPage);
            groupIcon.setVisibility(View.GONE);
            groupBadgeOn= (TextView) view.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.txtMyGroupPageGreen);
            groupBadgeOn.setVisibility(View.GONE);
            groupBadgeOff= (TextView) view.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.txtMyGroupPageBlue);
            groupBadgeOff.setVisibility(View.GONE);
            groupTitleLabel = (TextView) view.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.txtMyGroupPageLabel);
            groupTitleLabel.setVisibility(View.VISIBLE);
            groupProgress= (ProgressBar) view.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.waitProgressGroup);
            groupProgress.setVisibility(View.GONE);

            groupLayout = (LinearLayout) view.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.llNextGroupPage);
            groupLayout.setVisibility(View.GONE);


            costToggle = (ToggleButton) view.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbNextGroupPage);
            costToggle.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (app.mainActivity==null) return;
                    app.logClick(logPrefix, "pressed tbNextGroupPage", AppLogger.UI_EVENT, com.torrenia.mobility.trustedelderlycare.R.id.tbNextGroupPage);
                    // Unchecked straight away, so the toggle behaves as a momentary button.
                    costToggle.setChecked(false);
                    LevActivity_Main main = app.mainActivity;
                    int current = main.currentPage;
                    int last = main.lastPageIndex;
                    // wraps around to the first page after the last one
                    int startPage = (current >= last) ? main.currentMenuState : current + 1;
                    main.setCurrentPage(startPage);
                }
            });
            // Returning true consumes the long press, so the click handler does not also fire.
            // This also applies when there is no main activity.
            costToggle.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    if (app.mainActivity==null) return true;
                    app.logClick(logPrefix, "long pressed tbNextGroupPage", AppLogger.UI_EVENT, com.torrenia.mobility.trustedelderlycare.R.id.tbNextGroupPage);
                    costToggle.setChecked(false);
                    // The drawer is unlocked before opening, which matters if it was locked. The
                    // same panel is opened by headerTaskToggle.
                    app.mainActivity.drawerLayout.setLocked(false);
                    app.mainActivity.drawerLayout.openDrawerPanel(app.mainActivity.menuNavView, true);
                    return true;
                }
            });

            headerTaskToggle = (ToggleButton) view.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbGroupPageRightMenu);
            headerTaskToggle.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (app.mainActivity==null) return;
                    app.logClick(logPrefix, "pressed tbGroupPageRightMenu", AppLogger.UI_EVENT, com.torrenia.mobility.trustedelderlycare.R.id.tbGroupPageRightMenu);
                    app.mainActivity.drawerLayout.setLocked(false);
                    headerTaskToggle.setChecked(false);
                    app.mainActivity.drawerLayout.openDrawerPanel(app.mainActivity.menuNavView, true);
                }
            });

            headerLinkToggle = (ToggleButton) view.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbGroupPageMainMenu);
            headerLinkToggle.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (app.mainActivity==null) return;
                    app.logClick(logPrefix, "pressed tbGroupPageMainMenu", AppLogger.UI_EVENT, com.torrenia.mobility.trustedelderlycare.R.id.tbGroupPageMainMenu);
                    app.mainActivity.drawerLayout.setLocked(false);
                    headerLinkToggle.setChecked(false);
                    app.mainActivity.drawerLayout.openDrawerPanel(app.mainActivity.navigationView, true);
                }
            });

            headerStoryToggle = (ToggleButton) view.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbRefreshGroupDevices);
            headerStoryToggle.setTag(rootView);
            headerStoryToggle.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ToggleButton tb = (ToggleButton) v;
                    // Checked on tap; this toggle is also what redrawLinks marks busy and
                    // releases.
                    tb.setChecked(true);
                    requestRefresh(true, false, true);
                }
            });

            headerLayout= (LinearLayout) view.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.llSelectGroupDeviceInc);

            statusText= (TextView) view.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.txtError);

            scrollView = (NestedScrollView) view.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.svSelectMemberGrid);

            // Lets code holding the inflated view get back to this fragment.
            view.setTag(this);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
