package com.torrenia.mobility.levmobility;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.torrenia.mobility.trustedelderlycare.R;

import database.AppState;
import app.database.DateUtils;
import app.database.RepeatingTimer;
import app.helpers.ExitDialog;
import app.helpers.LocaleActivity;
import app.helpers.LocaleHelper;

import java.sql.Timestamp;
import java.util.List;

/**
 * LevActivity_Main
 * Main screen — shows user's groups + provides access to emergency alarm.
 */
public class LevActivity_Main extends LocaleActivity {

    public static int TAG_INDEX;

    public NavigationView navigationView;
    public ViewPager viewPager;
    public TextView statusText;
    public ToggleButton fabHelpToggle;
    public Toast toast;
    public ToggleButton firstToggle;
    public ToggleButton gpsToggle;
    public List<MobilityGroup> groups;
    public ToggleButton alertToggle;
    public ToggleButton filterToggle;
    public ToggleButton groupSwitchButton;
    public TextView memberText;
    public TextView statusText2;
    public TextView eventText;
    public LinearLayout contentLayout;
    public TextView addressText;
    public TextView infoText;
    public ToggleButton editButton;
    public ToggleButton eventAlertToggle;
    public ToggleButton alertsToggle;
    public ToggleButton exitButton;
    public LinearLayout fabRefreshLayout;
    public Resources resources;
    public Lev_ThisApplication app;
    public v0.a_2 broadcastManager;
    public DateUtils dataManager;
    public DrawerLayout drawerLayout;
    public NavigationView menuNavView;
    public ProgressDialog progressDialog = null;
    public ProgressBar progressBar = null;
    public ToggleButton selectedToggle = null;
    public DbTmmService pendingTask = null;
    public String selectedGroupId = "0";
    public String adminRole = "Admin";
    public int groupViewMode = 0;
    public int currentPage = 0;
    public int firstPageIndex = 0;
    public int currentMenuState = 0;
    public int lastPageIndex = 0;
    public RepeatingTimer dialog = null;
    public boolean isResumed = false;
    public boolean groupLinksSyncing = false;

    /**
     * Visibility is changed inside view.post, so it runs on the UI thread. Nothing happens when
     * view is null, or when the main activity has been cleared by the time the runnable runs.
     */
    public void showHideAlertFab(final boolean showFab, final int eventCount, final int alertCount) {
        final String methodTag = String.format("%s.ShowHideAlertFAB: ", "LevActivity_Main");
        if (view != null) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    if (app.mainActivity == null) return;
                    try {
                        alertsToggle.setVisibility(View.GONE);
                        eventAlertToggle.setVisibility(View.GONE);
                        if (alertsToggle != null && eventAlertToggle != null) {
                            alertsToggle.setChecked(true);
                            if (alertCount > 0) {
                                eventAlertToggle.setVisibility(View.GONE);
                                // The singular label is used only for exactly one alert. The text
                                // has two lines, for example "3" above the plural label.
                                String countText = String.format(app.locale, "%d\n%s", alertCount, (alertCount == 1 ? resources.getString(R.string.story_alert) : resources.getString(R.string.story_alerts)));
                                app.setToggleTexts(alertsToggle, String.format(app.locale, "%s\n%s", resources.getString(R.string.story_syncing), resources.getString(R.string.story_events)), countText);
                                // The toggle is shown only when vibrate, sound and the zero-groups
                                // flag are all off.
                                alertsToggle.setVisibility((!(app.isVibrateEnabled || app.isSoundEnabled || app.hasZeroGroups) ? View.VISIBLE : View.GONE));
                                alertsToggle.setChecked(false); // make sure it is unchecked
                                alertsToggle.invalidate();
                            } else {
                                alertsToggle.setVisibility(View.GONE);
                                if (eventCount > 0) {
                                    String countText = String.format(app.locale, "%d\n%s", eventCount, eventCount == 1 ? resources.getString(R.string.story_event) : resources.getString(R.string.story_events));
                                    app.setToggleTexts(eventAlertToggle, String.format(app.locale, "%s\n%s", resources.getString(R.string.story_syncing), resources.getString(R.string.story_events)), countText);
                                    eventAlertToggle.setVisibility((!(app.isVibrateEnabled || app.isSoundEnabled || app.hasZeroGroups) ? View.VISIBLE : View.GONE));
                                } else {
                                    String countText = String.format(app.locale, "%s\n%s", resources.getString(R.string.story_sync), resources.getString(R.string.story_events));
                                    app.setToggleTexts(eventAlertToggle, String.format(app.locale, "%s\n%s", resources.getString(R.string.story_syncing), resources.getString(R.string.story_events)), countText);
                                    // With no events and no alerts, the toggle also needs showFab
                                    // to be true before it is shown.
                                    eventAlertToggle.setVisibility((showFab && !(app.isVibrateEnabled || app.isSoundEnabled || app.hasZeroGroups) ? View.VISIBLE : View.GONE));
                                }
                                eventAlertToggle.setChecked(false); // make sure it is unchecked
                                eventAlertToggle.invalidate();
                            }
                            viewPager.invalidate();
                        }
                    } catch (Exception ex) {
                        app.logError(methodTag + "vroot.post.run: ", ex, null);
                    }
                }
            });
        }
    }

    public void stopTmrRefresh() {
        String logTag = "LevActivity_Main.".concat("Stop_tmrRefresh: ");
        // The check time is recorded even when no timer is running.
        app.registration.lastCheckedMs = dataManager.nowMillis();
        // The timer may be null, for example after onStop has cleared it.
        if (dialog != null) {
            dialog.stop();
        }
    }

    public class MobilityGroup {
        public TextView countView;
        public DisplaySettings savedSettings;
        public BillingModule.GroupTable.GroupRow memberRow;
        public Drawable icon;
        public int memberCount;
        public int groupIndex = 0;
        public long lastUpdate = 0L;
        public int colour1 = 0;
        public int colour2 = 0;
        public int colour3 = 0;
        public int colour4 = 0;
        public int colour5 = 0;
        public int colour6 = 0;
        public GroupPageHeader mapOverlay = null;
        public GroupPageMenu cacheEntry = null;
        public String tabLabel = null;
        public MobilityGroup parentGroup;
        public BillingModule.JourneyTable.GroupRecord groupRow;
        public String groupName;
        public Long groupId;
        public boolean isOwner;
        public boolean isHidden;
        public boolean isInactive;
        public String noteText;
        public String memberName;
        public Long joinedAt;
        public int permissions;
        public TabPageGroupFragment tabPage;
        public DisplaySettings timeWindow;

        public MobilityGroup(BillingModule.JourneyTable.GroupRecord groupRow) {
            Long zero = 0L;
            String annex = String.format("%s.MobilityGroup NEW: ", "LevActivity_Main");
            parentGroup = this;
            this.groupRow = groupRow;
            groupName = groupRow.label;
            groupId = groupRow.groupId;
            isOwner = groupRow.ownerFlag.longValue() != 0L;
            // The group counts as hidden when bit 0 of flagBits is clear. For example, flagBits 6
            // gives hidden and 7 gives visible. The owner and inactive flags are true for any
            // non-zero value.
            isHidden = (this.groupRow.flagBits.longValue() & 1L) == 0L;
            isInactive = this.groupRow.inactiveFlag.longValue() != 0L;
            noteText = this.groupRow.notes;
            memberName = app.database.memberDirectory.memberNameFor(groupId, app.registration.region);
            joinedAt = app.database.memberDirectory.regTimeFor(groupId, app.registration.region);
            Long permissionMask = this.groupRow.permissionMask;
            // all permission bits when the row has none stored
            permissions = (permissionMask != null ? permissionMask.intValue() : 511);

            // The tab page is wired to this group and its permissions before any of the database
            // reads below use tabPage.groupInfo.
            tabPage = new TabPageGroupFragment();
            String pageTag = String.format("%s.setMyMobilityGroup: ", "TabPageGroup");
            tabPage.groupInfo = this;
            tabPage.thisPage = tabPage;
            tabPage.permissions = permissions;
            tabPage.groupHeader = new GroupSectionRenderer(tabPage, "vertical", tabPage.headerLayout, tabPage.whereAmIRunnable);

            BillingModule.GroupTable syncTable = tabPage.app.database.groupTable;
            // Each of these four reads takes at most one row for this group. A missing row or a
            // null column yields 0, so the page's times are never null.
            Cursor syncCursor = syncTable.query(String.format(tabPage.app.database.config.locale, " RegGroupID=%d", tabPage.groupInfo.groupId), "RegGroupID DESC", "1");
            Long lastSync;
            if (syncCursor.getCount() > 0) {
                syncCursor.moveToFirst();
                lastSync = (Long) syncTable.getValue(syncTable.colLastSync, syncCursor);
                if (lastSync == null) {
                    lastSync = zero;
                }
            } else {
                lastSync = zero;
            }
            syncCursor.close();
            tabPage.lastSyncTime = lastSync;

            BillingModule.GroupTable refreshTable = tabPage.app.database.groupTable;
            Cursor refreshCursor = refreshTable.query(String.format(tabPage.app.database.config.locale, " RegGroupID=%d", tabPage.groupInfo.groupId), "RegGroupID DESC", "1");
            Long lastRefresh;
            if (refreshCursor.getCount() > 0) {
                refreshCursor.moveToFirst();
                lastRefresh = (Long) refreshTable.getValue(refreshTable.colRefresh, refreshCursor);
                if (lastRefresh == null) {
                    lastRefresh = zero;
                }
            } else {
                lastRefresh = zero;
            }
            refreshCursor.close();
            tabPage.lastRefreshTime = lastRefresh;

            BillingModule.GroupTable fetchTable = tabPage.app.database.groupTable;
            Cursor fetchCursor = fetchTable.query(String.format(tabPage.app.database.config.locale, " RegGroupID=%d", tabPage.groupInfo.groupId), "RegGroupID DESC", "1");
            Long lastFetch;
            if (fetchCursor.getCount() > 0) {
                fetchCursor.moveToFirst();
                lastFetch = (Long) fetchTable.getValue(fetchTable.colFetch, fetchCursor);
                if (lastFetch == null) {
                    lastFetch = zero;
                }
            } else {
                lastFetch = zero;
            }
            fetchCursor.close();
            tabPage.lastFetchTime = lastFetch;

            BillingModule.GroupTable updateTable = tabPage.app.database.groupTable;
            Cursor updateCursor = updateTable.query(String.format(tabPage.app.database.config.locale, " RegGroupID=%d", tabPage.groupInfo.groupId), "RegGroupID DESC", "1");
            Long lastUpdateValue = zero;
            if (updateCursor.getCount() > 0) {
                updateCursor.moveToFirst();
                Long stored = (Long) updateTable.getValue(updateTable.colUpdate, updateCursor);
                if (stored != null) {
                    lastUpdateValue = stored;
                }
            }
            updateCursor.close();
            tabPage.lastUpdateTime = lastUpdateValue;

            BillingModule.JourneyTable journeyTable = tabPage.app.database.journeyTable;
            String colourTag = String.format(tabPage.app.database.config.locale, "%s.%s.getGroupThemeColour: ", "Lev_Sqlite", "GroupRegisterTableClass");
            Cursor colourCursor = journeyTable.query(String.format(tabPage.app.database.config.locale, " RegGroupID=%d", tabPage.groupInfo.groupId), "RegGroupID DESC", "1");
            String colourName;
            if (colourCursor.getCount() > 0) {
                colourCursor.moveToFirst();
                colourName = (String) journeyTable.getValue(journeyTable.colThemeColour, colourCursor);
            } else {
                colourName = null;
            }
            colourCursor.close();
            tabPage.groupColorName = colourName;
            if (colourName == null) {
                tabPage.groupColorName = tabPage.app.colorHelper.defaultColourName;
            }
            // A name that resolves to no colour id is replaced by the default and written back to
            // both the group and journey tables, so the next load finds a valid name. A null name
            // only gets the default in memory and is not stored.
            if ((tabPage.groupThemeColorId = tabPage.app.colorHelper.getColorIdFromName(tabPage.groupColorName)) == null) {
                // unknown colour name: fall back to the default colour and store it
                ColorHelper colorHelper = tabPage.app.colorHelper;
                tabPage.groupColorName = colorHelper.defaultColourName;
                tabPage.groupThemeColorId = (long) colorHelper.defaultColour;
                tabPage.app.database.groupTable.setGroupColor(tabPage.groupInfo.groupId, tabPage.groupColorName);
                tabPage.app.database.journeyTable.setJourneyColor(tabPage.groupInfo.groupId, tabPage.groupColorName);
            }
            // intValue gives the int colour that setBackgroundColor takes.
            tabPage.colorStrip.setBackgroundColor(tabPage.groupThemeColorId.intValue());
            tabPage.updateGroupTabHighlight();
            tabPage.reloadMembersFromDb();

            BillingModule.JourneyTable.GroupRecord record = this.groupRow;
            // durationMinutes is divided by 60 with integer division to give whole hours. For
            // example, 150 becomes 2 and the remaining 30 minutes are dropped.
            timeWindow = new DisplaySettings(record.createdAt, record.minuteValue, record.secondValue,
                    Long.valueOf(record.durationMinutes.longValue() / 60L));

            String storyTag = String.format("%s.InsertAppOpenStoryEvent: ", "TabPageGroup");
            try {
                int pagePermissions = tabPage.groupInfo.permissions;
                // The app-open story event is written only when permission bit 32 is clear. Any
                // failure while building or inserting it is logged and does not stop group
                // construction.
                if (!Lev_ThisApplication.hasFlag(pagePermissions, 32)) {
                    BillingModule.StoryTable.StoryEvent storyEvent = tabPage.newStoryEvent(tabPage.groupInfo, null, null);
                    if (storyEvent != null) {
                        storyEvent.eventType = 123L;
                        // eventType is set before the signature is computed, so the signature is
                        // built from the event's final field values.
                        storyEvent.signature = tabPage.app.eventSignature(storyEvent);
                        tabPage.app.database.storyTable.insert(storyEvent, true);
                    }
                }
            } catch (Exception ex) {
                tabPage.app.logError(storyTag, ex, null);
            }
        }

        public class DisplaySettings {
            public int alarmHour = 5;
            public int alarmMinute = 5;
            public int alarmSecond = 5;
            public int maxEvents = 4;
            public int maxStories = 4;
            public int gridColumns = 40;
            public int gridRows = 100;
            public float scale = 1.0F;
            public int colorIndex = 0;
            public int flagsB = 0;
            public int flagsC = 0;

            public int groupId;
            public int level;
            public int offsetMinutes;
            public int dayMask;
            public int pageWidth;
            public Timestamp createdAt;
            public Long createdMillis;
            public int regGroupId;
            public int flags;
            public int endHour;
            public int endMinute;

            public DisplaySettings() {
            }

            /**
             * All four arguments must be non-null, because each is dereferenced. The Long values
             * are narrowed with intValue, which keeps only the low 32 bits.
             */
            public DisplaySettings(Timestamp createdAt, Long minuteValue, Long secondValue, Long hourValue) {
                this.createdAt = createdAt;
                createdMillis = createdAt.getTime();
                alarmMinute = minuteValue.intValue();
                alarmSecond = secondValue.intValue();
                alarmHour = hourValue.intValue();
            }
        }
    }

    // ── UI Helpers ──

    public void setCompoundRightDrawable(ToggleButton btn, Drawable drawable) {
        // getCompoundDrawables returns the left, top, right and bottom drawables in that order.
        // Only the right slot is replaced here.
        Drawable[] existing = btn.getCompoundDrawables();
        btn.setCompoundDrawablesWithIntrinsicBounds(
                existing[0], existing[1], drawable, existing[3]);
    }

    public void updateHintDrawable(ToggleButton button) {
        Drawable[] drawables = button.getCompoundDrawables();

        if (button.getHint() != null) {
            // The right-hand slot shows the hand-point drawable only while the button has a hint.
            drawables[2] = app.colorHelper.handPointDrawable;
        } else {
            // Clear right drawable if no hint
            drawables[2] = null;
        }

        // Reapply drawables
        button.setCompoundDrawablesWithIntrinsicBounds(
                drawables[0], drawables[1], drawables[2], drawables[3]
        );
    }

    // ── Exit dialog ──

    public void showExitDialog() {
        new ExitDialog(null, null,
                resources.getString(R.string.btn_exit), null,
                resources.getString(R.string.btn_cancel),
                exitRunnable, null, null,
                app.mainActivity);
    }

    /**
     * A null viewMode falls back to the saved preference, which defaults to the current mode. Any
     * value outside 0–3 is stored as 0. Mode 0 turns on reach view, events and expansion. Mode 1
     * drops expansion. Mode 2 also drops events. Mode 3 turns all three off.
     */
    public boolean applyGroupViewMode(TabPageGroupFragment groupPage, Integer viewMode) {
        int previousMode;
        int newMode = (int) (viewMode != null ? viewMode : app.getPrefInt("GroupViewMode", groupViewMode));

        switch (newMode) {
            case 1:
                groupPage.isReachView = true;
                groupPage.showEvents = true;
                groupPage.isExpanded = false;
                break;
            case 2:
                groupPage.isReachView = true;
                groupPage.showEvents = false;
                groupPage.isExpanded = false;
                break;
            case 3:
                groupPage.isReachView = false;
                groupPage.showEvents = false;
                groupPage.isExpanded = false;
                break;
            case 0:
            default:
                newMode = 0;
                groupPage.isReachView = true;
                groupPage.showEvents = true;
                groupPage.isExpanded = true;
                break;
        }

        previousMode = groupViewMode;
        groupViewMode = newMode;

        SharedPreferences.Editor prefs = app.prefs.edit();
        prefs.putInt("GroupViewMode", groupViewMode);
        // commit writes the preference synchronously before the method returns.
        prefs.commit();

        // The result is true only when the mode actually changed, so callers can skip a redraw.
        return previousMode != newMode;
    }

    public void setSos(boolean enable) {
        String methodTag = String.format("%s.setSOS: ", "LevActivity_Main");
        app.setSos(enable);
        fabHelpToggle.setChecked(enable);

        // The task is created on first use and reused afterwards. activatePending is set before
        // startSync so the sync sees it.
        if (pendingTask == null) {
            pendingTask = new DbTmmService(app.appContext, app);
        }
        pendingTask.activatePending = true;
        pendingTask.startSync(null);
    }

    // ── Navigation ──

    public void setCurrentPage(int page) {
        // Navigation is refused when prerequisites fail. That check may itself open a restart
        // prompt.
        if (!checkPrerequisites()) return;
        // The page is clamped into the range from firstPageIndex to lastPageIndex. For example,
        // with a range of 0–4, a request for page 7 goes to 4.
        if (page < firstPageIndex) {
            page = firstPageIndex;
        } else if (page > lastPageIndex) {
            page = lastPageIndex;
        }
        viewPager.setCurrentItem(page);
    }

    // ── Progress / toast ──

    public void showDialogSpinner(final String text) {

        final String methodTag = String.format("%s.showDialogSpinner: ", "LevActivity_Main");
        view.post(new Runnable() {
            @Override
            public void run() {
                if (app.mainActivity == null) return;
                try {

                    // Any open spinner is dismissed first, so at most one is shown. A null text
                    // only dismisses the spinner.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    if (text != null) {
                        progressDialog = new ProgressDialog(app.mainActivity);
                        progressDialog.setCancelable(true);
                        progressDialog.setMessage(text);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.show();
                    }
                } catch (Exception ex) {
                    app.logError(methodTag + "vroot.post.run: ", ex, null);
                }
            }
        });
    }

    public void showToastLong(final String text) {
        final String methodTag = String.format("%s.showToastLong: ", "LevActivity_Main");
        view.post(new Runnable() {
            @Override
            public void run() {
                if (app.mainActivity == null) return;
                try {
                    // A null text cancels the current toast instead of showing a new one.
                    if (text == null) {
                        if (toast != null) {
                            toast.cancel();
                            toast = null;
                        }
                    } else {
                        toast = Toast.makeText(baseContext, text, Toast.LENGTH_LONG);
                        toast.show();
                    }
                } catch (Exception ex) {
                    app.logError(methodTag + "vroot.post.run: ", ex, null);
                }
            }
        });
    }

    public void showWaitSpinner(final Boolean show) {
        String methodTag = String.format("%s.showWaitSpinner: ", "LevActivity_Main");
        view.post(new Runnable() {
            @Override
            public void run() {
                if (app.mainActivity == null) return;
                try {
                    setWaitSpinnerVisible(show);
                    view.invalidate();
                } catch (Exception ex) {
                    app.logError(methodTag + "vroot.post.run: ", ex, null);
                }
            }
        });
    }

    /**
     * visible must not be null, because it is unboxed. selectedToggle and progressBar must already
     * be assigned.
     */
    public void setWaitSpinnerVisible(Boolean visible) {
        selectedToggle.setChecked(false);
        selectedToggle.setVisibility((visible ? View.VISIBLE : View.GONE));
        progressBar.setVisibility((visible ? View.VISIBLE : View.GONE));
    }

    public void runInBackground() {
        // refreshGroupsRunnable runs off the UI thread. View changes from it have to go through
        // view.post, as the methods above do.
        new Thread(refreshGroupsRunnable).start();
    }

    // ── Lifecycle ──

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        String methodTag = String.format("%s.onConfigurationChanged: ", "LevActivity_Main");
        LocaleHelper.showConfigAndPrefLocale(methodTag);
        dirty = app.setRequiredOrientation(methodTag, self);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        String methodTag = String.format("%s.onDestroy: ", "LevActivity_Main");
        broadcastManager.d(closeReceiver);
        // Clearing mainActivity makes every posted runnable in this class and checkPrerequisites
        // return early once the activity is gone.
        app.mainActivity = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        String mTAG3 = String.format("%s.onPause: ", "LevActivity_Main");
        isResumed = false;
        stopTmrRefresh();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();
        isResumed = false;
        stopTmrRefresh();
        // The timer reference is dropped only after it has been stopped, so no running timer is
        // left unreachable.
        dialog = null;
    }

    public void listActiveGroups() {
        StringBuilder sb = new StringBuilder();
        String methodTag = String.format("%s.GetMyActiveGroups: ", "LevActivity_Main");
        // The size is read once, so the list must not change size while this loop runs. Null
        // groups and groups without a tab page are skipped.
        for (int idx = 0, size = groups.size(); idx < size; idx++) {
            MobilityGroup group = groups.get(idx);
            if (group != null && group.tabPage != null) {
                BillingModule.JourneyTable.GroupRecord record = group.groupRow;
                // Only groups that are neither deleted nor inactive are listed. The result looks
                // like "12, 40", or is an empty string when no group qualifies.
                if (record.deletedFlag.longValue() == 0L && record.inactiveFlag.longValue() == 0L) {
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    sb.append(record.groupId);
                }
            }
        }
        app.setActiveGroups(sb.toString());
    }

    public void gotoMap(Intent intent) {
        String methodTag = String.format("%s.GotoMap: ", "LevActivity_Main");
        app.mainActivity.startActivity(intent);
    }

    /**
     * The checks run in a fixed order and the first failure returns false. A missing activity or a
     * registration that has not started fails silently. The other failures show a prompt, and if
     * the prompt cannot be built, restartRunnable runs at once. The result is false whatever the
     * user later answers.
     */
    public boolean checkPrerequisites() {
        if (app.mainActivity == null) return false;
        AppState.Registration registration = app.registration;
        if (!registration.started) return false;
        if (!registration.active) {
            try {
                final String yesNoText = resources.getString(R.string.yesno_not_active_restart);
                new YesNoCancelDialog(resources.getString(R.string.app_name), null, yesNoText, null, resources.getString(R.string.btn_restart),
                        null, null, restartRunnable, null, null,
                        app.mainActivity, null);
            } catch (Exception ex) {
                restartRunnable.run();
            }
            return false;
        }
        if (!registration.registered) {
            try {
                final String yesNoText = resources.getString(R.string.yesno_not_registered_restart);
                new YesNoCancelDialog(resources.getString(R.string.app_name), null, yesNoText, null, resources.getString(R.string.btn_restart),
                        null, null, restartRunnable, null, null,
                        app.mainActivity, null);
            } catch (Exception ex) {
                restartRunnable.run();
            }
            return false;
        }
        // This reload prompt appears only while drawing is under way and no switch is in progress.
        if ((!app.isSwitching) && (app.isDrawing)) {
            try {
                showReloadPrompt(resources.getString(R.string.yesno_group_edit_reload));
            } catch (Exception ex) {
                restartRunnable.run();
            }
            return false;
        }
        return true;
    }
}
