/*
 * Builds and keeps current one group's page in the main activity's pager. The constructor inflates
 * the page and wires its header buttons. The render methods fill task rows, story event rows,
 * group link rows and place toggles, and the record methods add story events to the local store.
 * Refresh requests set flags such as needsFullSync, needsMemberSync, needsTimeSync,
 * linkLoadPending, firstRun and needsRefresh; startGroupSyncThread then runs redrawLinks on a new
 * thread, which works through the set flags in a fixed order and releases its busy state in a
 * finally block. Background work mostly reaches views through rootView.post. Each inner AsyncTask
 * guards itself with a fragment boolean and reports through statusText or groupInfo.countView.
 */
package com.torrenia.mobility.levmobility;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.appcompat.app.AlertController;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import com.torrenia.mobility.trustedelderlycare.R;
import app.data.DataTable;
import app.database.AppLogger;
import app.database.DateUtils;
import app.helpers.DismissDialogListener;
import app.helpers.EmptyClickListener;
import app.helpers.LevAlertDialog;
import app.helpers.LocaleHelper;
import app.helpers.NoOpClickListener;
import app.helpers.RefreshClickListener;
import app.helpers.StyleHelper;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import androidx.core.widget.NestedScrollView;
import android.database.Cursor;
import android.graphics.Bitmap;
import app.resources.DrawableLoader;
import android.widget.ProgressBar;
import permissions.PermissionRequester;
import graphics.AvatarDrawable;
import app.helpers.AppEventLogger;
import app.helpers.GroupDevicesUpdater;
import app.helpers.MainActivityLoader;
import app.helpers.ReloadDevicesRunnable;
import java.util.HashMap;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ViewGroup;
import app.helpers.ResourceAppender;
import android.net.Uri;
import android.os.Build;
import java.sql.Timestamp;
import com.torrenia.mobility.levmobility.DatabaseHelper.TaskTable;
import com.torrenia.mobility.levmobility.DatabaseHelper.ListItems;
import com.torrenia.mobility.levmobility.DatabaseHelper.MemberTable;
import com.torrenia.mobility.levmobility.DatabaseHelper.StoryEventTable;
import androidx.core.content.ContextCompat;

/**
 * Fragment for one group tab page. It holds page state and binds the group header highlights and
 * story event rows.
 *
 * This fragment shows one mobility group page. It renders task rows, refreshes the group's devices
 * from the server and the local cache, and builds the group header. Its methods expect app,
 * context, resources and dateFormatter to be assigned already.
 *
 * Page fragment for one group. Sync requests are raised as flags and carried out by
 * loadGroupRunnable on a new thread from startGroupSyncThread.
 *
 * Fragment for one group's tab page. Each inner task wraps one group call on adapter and refuses
 * to start while its own busy flag is set. The pattern is: spinner on, a background call, spinner
 * off, then a status or count update.
 *
 * Fragment for one group tab. Its three AsyncTasks block, unblock and publish the group link
 * through the shared adapter and report the outcome in statusText or countView.
 *
 * Each record method below follows one pattern: it builds an event with newStoryEvent for this
 * group, sets a numeric eventType and its fields, then saves it. A null event means nothing is
 * recorded. Any exception is logged, not rethrown, so callers never learn whether the save
 * happened.
 */
@SuppressWarnings("SpellCheckingInspection")
public class TabPageGroupFragment extends Fragment {

    /**
     * The group this page shows. Most methods read it without a null check, so it has to be
     * assigned before the page is drawn or synced; redrawThisGroupPage, refreshGroupDevices and
     * getMyGroupDevices return early, or return false, when it is null.
     */
    public LevActivity_Main.MobilityGroup groupInfo;
    /**
     * Handed as the owning page to GroupLinkDetailDialog and PlaceMenuDialog. GroupDeleteTask
     * collapses the story section of pageOwner.groupHeader before it starts its call.
     */
    public TabPageGroupFragment pageOwner;

    /**
     * Busy guard shared by dbSetGroupParamsRunnable and DB_TMM_GroupInviteCreate_Task. While it is
     * set, the invite task returns its "in progress" message and the parameters runnable skips its
     * server call.
     */
    public boolean isDragging = false;

    /**
     * Run guard for redrawLinks, set when a pass begins and cleared in its finally block.
     * startGroupSyncThread starts a thread only while it is false, and redrawLinks checks it
     * again, so a second pass is not begun while one is running.
     */
    public boolean attached = false;
    public boolean hasMember = false;
    /**
     * Consent flags that dbSetPrivacyRunnable reads when it runs and sends through
     * adapter.setPrivacyConsentFlags.
     */
    public int privacyFlags;

    /**
     * Header label row. Its click either returns to the default sections (when the filters section
     * is expanded) or closes the open section. updateMyGroupHeader switches its background between
     * panelRoundAlphaMid and panelRoundAlphaMidHighlight.
     */
    public LinearLayout buttonRow;
    /**
     * The same LinearLayout as rootView, because the constructor assigns both in one statement.
     * redrawLinks and renderGroupColour paint it with the theme colour.
     */
    public LinearLayout colourBar;
    /** toggle to the next group page */
    public ToggleButton costToggle;
    /** TextView explaining how to close a section */
    public TextView closeTipText;
    /**
     * Error and status line. On failure the AsyncTasks write "<hint>: <message>" into it, reading
     * the hint at that moment. getMyGroupDevices also stores it as groupInfo.countView, so
     * successful results land in the same view.
     */
    public TextView statusText;
    /**
     * Server sync helper shared by redrawLinks, the privacy and parameters runnables, and every
     * AsyncTask except GroupCostParametersTask, which opens its own. The constructor creates it,
     * and refreshGroupDevices and redrawLinks create it again if it is null.
     */
    public LevDbSync adapter = null;
    public Lev_ThisApplication app;

    /** Cancels the privacy level change: clears privacyLevel and resets privacyFlags to 0. */
    public final Runnable privacyCancelAction = new Runnable() {
        public void run() {
            String.format("%s.RunnableThread_CancelPrivacyLevel.run: ", "TabPageGroup");
            privacyLevel = null;
            privacyFlags = 0;
            // The map overlay and the cached entry are redrawn from groupInfo. This is the same
            // pair that dbSetPrivacyRunnable refreshes after it sends new flags.
            groupInfo.mapOverlay.refresh(groupInfo, false);
            groupInfo.cacheEntry.refresh(groupInfo, false);
        }
    };
    /**
     * Builds and holds the page's collapsible sections, such as tasks, story, places, members,
     * group links and filters. switchViewMode replaces it with a new renderer on headerLayout.
     * Most callers dereference it directly, and getMyGroupDevices returns false while it is null.
     */
    public GroupSectionRenderer groupHeader;

    /**
     * Taken from LocaleHelper.appContext in the constructor, not from the hosting activity. It
     * inflates rows and builds intents, while activities are started through app.mainActivity.
     */
    public Context context;

    public Resources resources;
    /** the group page layout; background takes the group colour */
    public View rootView;

    /**
     * Starts GroupCostParametersTask. Its result is written into groupInfo, and when the server
     * returns a positive code it opens the cost options screen through showGroupCostOptions.
     */
    public Runnable loadGroupRunnable = new Runnable() {
        public void run() {
            // The task constructor ignores its listener argument and doInBackground ignores its
            // parameters, so the null and the "" carry nothing.
            new GroupCostParametersTask(null).execute("");
        }
    };
    /**
     * Member sort clause. The constructor loads it from the "MemberSort" preference, with a
     * built-in default, and getMyGroupDevices uses it as the order argument of the member query.
     * checkMemberSort replaces it and saves it.
     */
    public String currentTag;
    /**
     * Busy guard for GroupLinkBlockTask.
     */
    public boolean blocking = false;
    public boolean active = true;
    public boolean active2 = true;
    /**
     * Colour name that renderGroupColour resolves into themeColour. A null name is replaced by
     * app.colorHelper.defaultHslName, and an unknown name by "greygrass".
     */
    public String groupColorName = null;
    /**
     * Compared with app.mainActivity.groupViewMode. While the two differ, startGroupSyncThread
     * drops the pending flags and calls switchViewMode instead of syncing, and switchViewMode
     * rebuilds the sections only while they differ.
     */
    public int refreshCounter = 0;

    // "request in progress" flags, one per background task
    public boolean hasStories = false;
    /**
     * Busy guard for DB_TMM_GroupInviteDeny_Task.
     */
    public boolean hasTasks = false;
    /**
     * Busy guard for DB_TMM_GroupInviteAccept_Task.
     */
    public boolean hasLinks = false;
    /**
     * Busy guard for DB_TMM_GroupMemberDelete_Task.
     */
    public boolean isEditing = false;
    /** the group colour used as the page background */
    public Long themeColour = null;
    /**
     * Clock and formatter. nowMillis gives the timestamps stored by the sync steps and story
     * events, and millisSince drives the 59 s, 30 min and 12 h staleness checks.
     */
    public DateUtils dateFormatter;
    /**
     * Set to the current time, together with lastRefreshTime and lastFetchTime, after a successful
     * time sync in redrawLinks. Within 59 s of it, syncAndRedrawThisGroupPage called without
     * groupSettings skips the sync steps.
     */
    public Long cancelTime = null;
    /**
     * Set by redrawThisGroupPage when a load is due. redrawLinks clears it and starts
     * loadMyStoryEvents.
     */
    public boolean firstRun = false;

    /**
     * Run guard for dbSetPrivacyRunnable; only the run that set it clears it.
     */
    public boolean destroyed = false;
    /**
     * Holds the "ShowAbsTimestamps" preference through toggleAbsTimestamps.
     */
    public boolean isCancelled = false;

    /**
     * Posts a rebuild of the tasks section header to the UI thread. With open tasks, the filter
     * rows are hidden, the section is marked hidden and enabled, and the title reads
     * "<section_tasks> (n)" while app.isDone, e.g. 3 open tasks give "<section_tasks> (3)". With
     * none, the filters show, the section is disabled, and any count in the title comes from
     * lastTaskTime. Both header labels and ivr.title get the same text before
     * updateSectionVisibility runs.
     */
    public final void redrawTasksHeader() {
        String TAG = String.format("%s.RedrawTasksHeader: ", "TabPageGroup");
        try {
            rootView.post(new Runnable() {
                public void run() {
                    try {
                        String title = "";
                        GroupSectionRenderer.InvitesSection ivr = groupHeader.tasksSection;
                        if (ivr.tasksOpenCount > 0L) {
                            if (app.isDone == true) {
                                title = String.format(app.formatLocale, "%s (%d)",
                                        resources.getString(R.string.section_tasks), ivr.tasksOpenCount);
                            } else {
                                title = resources.getString(R.string.section_tasks);
                            }
                            ivr.tasksFilterLayout.setVisibility(View.GONE);
                            ivr.tasksFiltersLayout.setVisibility(View.GONE);
                            ivr.tasksMemberItemLayout.setVisibility(View.GONE);
                            if (ivr.tasksOpenCount > 0) {
                                ivr.hidden = true;
                            } else {
                                ivr.hidden = false;
                            }
                            ivr.enabled = true;
                        } else {
                            ivr.hidden = false;
                            ivr.enabled = false;
                            ivr.tasksFilterLayout.setVisibility(View.VISIBLE);
                            ivr.tasksFiltersLayout.setVisibility(View.VISIBLE);
                            ivr.tasksMemberItemLayout.setVisibility(View.VISIBLE);
                            if (app.isDone == true) {
                                // A value of zero or less leaves the bare section title, e.g.
                                // lastTaskTime 0 gives just the section_tasks string.
                                if (ivr.lastTaskTime > 0L) {
                                    title = String.format(app.formatLocale, "%s (%d)",
                                            resources.getString(R.string.section_tasks), ivr.lastTaskTime);
                                } else {
                                    title = resources.getString(R.string.section_tasks);
                                }
                            } else {
                                title = resources.getString(R.string.section_tasks);
                            }
                        }
                        ivr.tasksClosedHeaderText.setText(title);
                        ivr.tasksOpenHeaderText.setText(title);
                        ivr.title = title;
                        ivr.updateSectionVisibility();

                        // Runs after ivr.hidden and ivr.enabled are set, because
                        // updateMyGroupHeader reads the active section's hidden and enabled flags
                        // to pick the header badge.
                        updateMyGroupHeader();
                    } catch (Exception er) {
                        // A failure inside the posted runnable is logged under the method tag plus
                        // "vroot.post.run: ". The outer catch covers only the posting.
                        app.logError(TAG + "vroot.post.run: ", er, null);
                    }
                }
            });
        } catch (Exception e) {
            app.logError(TAG, e, null);
        }
    }

    /**
     * Opens the cost options screen for this group. groupInfo.settings is first reset from
     * timeWindow. The shared app.accountManager is created once, with this group, and afterwards
     * only has its dialogState pointed at the current group. LevActivityFrag_Iab then starts with
     * MapMode "MobilityGroup". Nothing happens when the main activity is gone.
     */
    public void showGroupCostOptions() {
        String TAG = String.format("%s.ShowGroupCostOptions: ", "TabPageGroup");
        if (app.mainActivity == null) return;
        try {
            groupInfo.settings = groupInfo.copySettings(groupInfo.timeWindow);
            if (app.accountManager == null) {
                app.accountManager = new GroupCostOptions(groupInfo);
            }
            app.accountManager.dialogState = groupInfo;
            LevActivity_Main main = app.mainActivity;
            // The intent is built from the activity's context, not the fragment's application
            // context, and is started from the main activity.
            Intent intent = new Intent(main.activityContext, LevActivityFrag_Iab.class);
            intent.putExtra("MapMode", "MobilityGroup");
            main.application.mainActivity.startActivity(intent);
        } catch (Exception e) {
            app.logError(TAG, e, null);
        }
    }

    /**
     * Copies the device rows of adapter.groupDeviceRows into the local member table, stamping each
     * with one time taken before the loop. When lastLoadTime is 0 it then deletes the group's
     * members whose LocalUpdate_ms is more than a second older than that stamp, which removes rows
     * the server result did not contain. With a stamp of 1,000,000, rows below 999,000 go. The
     * parameter hides the field of the same name.
     */
    public final void syncGroupDevicesFromDb(long lastLoadTime) {
        String TAG = String.format("%s.SyncGroupDevices_FromDB: ", "TabPageGroup");
        try {
            if (rootView == null) return;
            DatabaseHelper.MemberTable.MemberRecord devRecord;
            DatabaseHelper.MemberTable.EventRecordCursor memberEvent;
            DataTable groupDevices = adapter.groupDeviceRows;
            if (groupDevices != null) {
                // first() puts the cursor on the first row before the loop reads it.
                groupDevices.first();
                // The loop runs at most rows.length times and also stops once rowSet moves past
                // the last row.
                int capacity = groupDevices.rows.length;
                // Seeds the renderer's shared state from app.currentState only while nothing has
                // set it yet.
                if (GroupSectionRenderer.sharedAppState == null) {
                    GroupSectionRenderer.sharedAppState = app.currentState;
                }

                // Every row gets this one timestamp, so the prune below can tell rows written in
                // this pass, which equal it, from older ones.
                long latestTime = dateFormatter.nowMillis();
                if (capacity > 0) {
                    // One record and one cursor wrapper serve the whole loop; load overwrites the
                    // record from the current row on each pass.
                    devRecord = app.database.members.new MemberRecord();
                    memberEvent = app.database.members.new EventRecordCursor(groupDevices);
                    for (int i = 0; i < capacity; i++) {
                        devRecord.load(memberEvent, groupDevices);
                        devRecord.updateTime = latestTime;

                        app.database.members.saveMemberRecord(devRecord);
                        // Only the first row refreshes the group link entry.
                        if (i == 0)
                            app.database.groupTable.touchGroupLink(devRecord.memberId, devRecord.groupId, devRecord.deviceId);
                        // A pending join ends when a row whose tmmId matches this registration has
                        // a group reference and no end time. The pending time then goes to 0, the
                        // group is marked inactive, the database is updated and the main
                        // activity's active group list is rebuilt.
                        if (groupInfo.groupRow.pendingTime != 0) {
                            if (isCurrentGroupId(devRecord.tmmId) == true) {
                                if (devRecord.groupRef != null) {
                                    if (devRecord.endTime == null) {
                                        groupInfo.groupRow.pendingTime = 0L;
                                        groupInfo.active = false;
                                        app.database.groupTable.setPending(groupInfo.groupId, groupInfo.groupRow.pendingTime);
                                        app.mainActivity.listActiveGroups();
                                    }
                                }
                            }
                        }
                        // done with record, move cursor to next
                        groupDevices.next();
                        if (groupDevices.rowSet.isAfterLast()) break;
                    }
                }

                // Only a call with 0 prunes. refreshGroupDevices passes its nowUtcMs here, so the
                // time sync step, which passes 0, prunes, and a member sync with a known
                // lastSyncTime does not.
                if (lastLoadTime == 0) {
                    app.database.members.deleteWhere(String.format(app.locale, "RegGroupID = %d AND LocalUpdate_ms < %d",
                            groupInfo.groupId, latestTime - 1000));
                }
            }

        } catch (Exception e) {
            app.logError(TAG, e, null);
        }
    }

    /**
     * Chooses the icon drawn above a story event's text from its numeric eventType. It returns
     * null when the main activity is gone, when the type is null or not listed, for type 120, and
     * on any exception. The default label sits among the cases, but in Java its position does not
     * affect which case matches.
     */
    public Drawable getEventTextDrawable(DatabaseHelper.StoryEventTable.StoryEvent event) {
        String TAG = String.format("%s.getEventTextDrawable: ", "TabPageGroup");
        if (app.mainActivity == null) return null;
        try {
            if (event.eventType == null) return null;
            Drawable result = null;
            switch (event.eventType.intValue()) {
                case 112:
                    result = app.colorHelper.smartphoneFdDrawable;
                    break;
                case 113:
                    result = app.colorHelper.smartphoneMovDrawable;
                    break;
                case 116:
                    result = app.colorHelper.panicOnRedDrawable48;
                    break;
                case 117:
                    result = app.colorHelper.panicOffBlueDrawable48;
                    break;
                case 118:
                {
                    AppLogger.ExampleMemberData.EventIconIndexer indexLookup = app.exampleMemberData.new EventIconIndexer();
                    // The percent is parsed from eventText once and kept on the event in
                    // cachedPercent, so later binds of the same event object reuse it.
                    if (event.cachedPercent == null) {
                        event.cachedPercent = (long) getPercentFromBatEventText(event.eventText);
                    }
                    // Type 118 maps the percent through indexForBatteryLevel and type 119 through
                    // indexForChargeLevel; both index the same batteryDrawables32 array.
                    result = app.colorHelper.batteryDrawables32[indexLookup.indexForBatteryLevel(event.cachedPercent.intValue())];
                }
                break;
                case 119:
                {
                    AppLogger.ExampleMemberData.EventIconIndexer indexLookup = app.exampleMemberData.new EventIconIndexer();
                    if (event.cachedPercent == null) {
                        event.cachedPercent = (long) getPercentFromBatEventText(event.eventText);
                    }
                    result = app.colorHelper.batteryDrawables32[indexLookup.indexForChargeLevel(event.cachedPercent.intValue())];
                }
                break;
                case 120:
                    result = null;
                    break;
                case 121:
                    result = app.colorHelper.speechBubbleDrawable;
                    break;
                default:
                    result = null;
                    break;

                case 123:
                    result = app.colorHelper.appOpenDrawable;
                    break;
                case 124:
                    result = app.colorHelper.appCloseDrawable;
                    break;
                case 125:
                    result = app.colorHelper.appLogoffDrawable;
                    break;

                case 129:
                    result = app.colorHelper.offlineDrawable;
                    break;
                case 130:
                    result = app.colorHelper.onlineDrawable;
                    break;
                case 131:
                    result = app.colorHelper.memberPendingDrawable;
                    break;
                case 132:
                    result = app.colorHelper.memberDeniedDrawable;
                    break;
                case 133:
                    result = app.colorHelper.memberAcceptedDrawable;
                    break;
                case 134:
                    // For type 134 the presence of cachedPercent, not its value, picks between the
                    // two drawables.
                    if (event.cachedPercent == null) {
                        result = app.colorHelper.contactRemovedDrawable;
                    } else {
                        result = app.colorHelper.memberRemovedDrawable;
                    }
                    break;
                case 135:
                    result = app.colorHelper.memberAcceptedDrawable;
                    break;
                case 136:
                    result = app.colorHelper.house2AddDrawable32;
                    break;
                case 137:
                    result = app.colorHelper.speechBubbleDrawable;
                    break;
                case 138:
                    result = app.colorHelper.coinsDrawable;
                    break;

                case 151:
                    result = app.colorHelper.smartphoneMovDrawable;
                    break;
                case 152:
                    result = app.colorHelper.screenOnDrawable;
                    break;
                case 153:
                    result = app.colorHelper.screenOffDrawable;
                    break;
                case 154:
                    result = app.colorHelper.activityCatchDrawable;
                    break;
                case 155:
                    result = app.colorHelper.minMaxDrawable;
                    break;

                case 191:
                    result = app.colorHelper.speechBubbleInfoDrawable;
                    break;

                case 231:
                    result = app.colorHelper.taskStartDrawable;
                    break;
                case 232:
                    result = app.colorHelper.taskCancelDrawable;
                    break;
                case 233:
                    result = app.colorHelper.taskNearPlaceDrawable;
                    break;
                case 234:
                    result = app.colorHelper.taskProgress1Drawable;
                    break;
                case 235:
                    result = app.colorHelper.taskProgress2Drawable;
                    break;
                case 236:
                    result = app.colorHelper.taskProgress3Drawable;
                    break;
                case 237:
                    result = app.colorHelper.taskCompleteDrawable;
                    break;
                case 238:
                    result = app.colorHelper.taskEstCompleteDrawable;
                    break;

                case 251:
                    result = app.colorHelper.taskPhotoDrawable;
                    break;
                case 253:
                    result = app.colorHelper.taskStringDrawable;
                    break;
                case 254:
                    result = app.colorHelper.taskDoubleDrawable;
                    break;
                case 255:
                    result = app.colorHelper.taskLongDrawable;
                    break;
            }
            return result;
        } catch (Exception e) {
            app.logError(TAG, e, null);
        }
        return null;
    }

    /**
     * Reads the number just before a trailing "%" in a battery event text; null, blank, or text
     * without a trailing "%" gives 0. It takes the three characters before the "%", strips "y",
     * "g" and spaces, and parses the rest. "Battery 85%" gives " 85" and so 85, "Battery 5%" gives
     * "y 5" and 5, and "Charging 5%" gives "g 5" and 5. Text shorter than four characters, such as
     * "5%", makes substring throw, which is logged and gives 0.
     */
    public final int getPercentFromBatEventText(String eventText) {
        String TAG = String.format("%s.getPercentFromBatEventText: ", "TabPageGroup");
        if (eventText == null) return 0;
        String evtTxt = eventText.trim();
        if (evtTxt.length() == 0) return 0;
        if (evtTxt.endsWith("%") == false) return 0;
        try {
            int start = evtTxt.length();
            String substr = evtTxt.substring(start - 4, start - 1);
            String strValue = substr.replace("y", "");
            String batPercent = strValue.replace("g", "").trim();
            return Integer.parseInt(batPercent);
        } catch (Exception e) {
            app.logError(TAG, e, null);
        }
        return 0;
    }

    /**
     * Resolves this page's groupColorName into themeColour, then paints newPage's colour bar,
     * cache entry layout and map overlay header with newPage.themeColour. The lookup writes this
     * page's fields while the painting reads newPage's, so the two agree only when newPage is this
     * page or already has its colour.
     */
    public void renderGroupColour(TabPageGroupFragment newPage) {
        String TAG = String.format("%s.renderGroupColour: ", "TabPageGroup");
        try {
            if (groupColorName == null) {
                groupColorName = app.colorHelper.defaultHslName;
            }
            // A null from getColorIdFromName means the name is unknown. The page then falls back
            // to "greygrass" with the default hue.
            themeColour = app.colorHelper.getColorIdFromName(groupColorName);
            if (themeColour == null) {
                groupColorName = "greygrass";
                themeColour = (long) app.colorHelper.hslDefaultHue;
            }
            // Painting has its own try, so a missing view on newPage is logged without undoing the
            // colour lookup above.
            try {
                int colour = newPage.themeColour.intValue();
                newPage.colourBar.setBackgroundColor(colour);
                newPage.groupInfo.cacheEntry.groupLayout.setBackgroundColor(colour);
                newPage.groupInfo.mapOverlay.headerLayout.setBackgroundColor(colour);
            } catch (Exception er) {
                app.logError(TAG, er, null);
            }
        } catch (Exception e) {
            app.logError(TAG, e, null);
        }
    }

    /**
     * Appends one group link row to llList and fills it from info. Every path returns false,
     * including a null info, which leaves an empty row with its texts cleared. Blocked links are
     * dimmed, and the left and right icons around the name show which side owns the link. When the
     * link has a member name and an expiry, a further text shows the code and its expiry.
     */
    public boolean renderGroupLink(LinearLayout llList, DatabaseHelper.GroupLinkTable.GroupLinkInfo info, boolean inEdit) {
        String TAG = String.format("%s.renderGroupLink: ", "TabPageGroup");
        try {
            LayoutInflater inflater = LayoutInflater.from(context);
            LinearLayout llContainer = (LinearLayout) inflater.inflate(R.layout.list_item_grouplink, null);
            llList.addView(llContainer);
            LinearLayout llGroupLinkDetail = (LinearLayout) llContainer.findViewById(R.id.llListItemGroupLink);
            llGroupLinkDetail.setVisibility(View.VISIBLE);
            LinearLayout llButtons = (LinearLayout) llContainer.findViewById(R.id.llListItemGroupLinkBtn);
            llButtons.setVisibility(View.VISIBLE);
            // Only rows with info in edit mode open the detail dialog on click; this method gives
            // other rows no click listener.
            if ((info != null) && (inEdit == true)) {
                llButtons.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        app.logInfo(TAG, "pressed llListItemGroupLinkBtn", AppLogger.LOG_UI, R.id.llListItemGroupLinkBtn);
                        // The builder's title and positive and negative buttons are cleared. The
                        // neutral button carries btn_back with a DismissDialogListener, and after
                        // show its text is blanked and the blank24 style applied. The positive and
                        // negative buttons get NoOpClickListener and EmptyClickListener.
                        GroupLinkDetailDialog dialog = new GroupLinkDetailDialog(pageOwner, info);
                        dialog.context = LocaleHelper.appContext;
                        dialog.resources = dialog.context.getResources();
                        dialog.lastMessage = dialog.resources.getString(R.string.btn_back);
                        dialog.menuHidden = true;
                        dialog.dialogHost = new LevAlertDialog(dialog.app.mainActivity, R.layout.dialog_grouplink_detail);
                        View dialogView = dialog.dialogHost.contentView;
                        AlertDialog.Builder builder = dialog.dialogHost.builder;
                        AlertController.AlertParams p = builder.P;
                        p.mTitle = null;
                        p.mView = dialogView;
                        builder.setPositiveButton(null, null);
                        builder.setNegativeButton(null, null);
                        builder.setNeutralButton(dialog.lastMessage, new DismissDialogListener(dialog));
                        // The dialog is created and shown before its buttons are wired and styled
                        // below.
                        dialog.dialogHost.dialog = builder.create();
                        dialog.dialogHost.show();
                        LinearLayout llGroupLinkDetail = (LinearLayout) dialogView.findViewById(R.id.llGroupLinkDetail);
                        LevAlertDialog inner2 = dialog.dialogHost;
                        StyleHelper.applyStyle(dialog.themeColour, inner2);
                        dialog.dialogHost.positiveButton.setOnClickListener(new NoOpClickListener(dialog));
                        dialog.dialogHost.negativeButton.setOnClickListener(new EmptyClickListener(dialog));
                        dialog.app.applyTextStyle(dialog.dialogHost.neutralButton, dialog.app.colorHelper.blank24);
                        dialog.dialogHost.neutralButton.setText("");
                        TextView appTitle = dialogView.findViewById(R.id.tvTitleText);
                        appTitle.setText(null);
                        LinearLayout titleRow = dialogView.findViewById(R.id.llTitleRow);
                        // Tapping the title row runs a RefreshClickListener on the dialog.
                        // renderLinkDetail then fills the view from dialog.groupLink.
                        titleRow.setOnClickListener(new RefreshClickListener(dialog));
                        dialog.renderLinkDetail(dialogView, dialog.groupLink);
                    }
                });
            }
            TextView tv1;
            TextView tv1r;
            tv1 = llContainer.findViewById(R.id.tvListItemGroupLink);
            tv1.setText("");
            tv1.setVisibility(View.VISIBLE);
            tv1r = llContainer.findViewById(R.id.tvListItemGroupLinkR);
            tv1r.setText("");
            tv1r.setVisibility(View.VISIBLE);
            TextView tvBlocked = llContainer.findViewById(R.id.tvListItemGroupLinkBlocked);
            tvBlocked.setVisibility(View.GONE);
            TextView tvGreen = llContainer.findViewById(R.id.tvListItemGroupLinkGreen);
            tvGreen.setVisibility(View.GONE);
            TextView tvBlue = llContainer.findViewById(R.id.tvListItemGroupLinkBlue);
            tvBlue.setVisibility(View.GONE);
            TextView tvExtra = llContainer.findViewById(R.id.tvListItemGroupLinkExtraInfo);
            tvExtra.setVisibility(View.GONE);
            // Every text is reset and the status labels are hidden above, so a null info leaves an
            // empty row.
            if (info == null) return false;
            // A link counts as blocked whenever blockedTime is set. The row then drops to 60%
            // opacity, the blocked label shows, the name gets an extra line break and both name
            // texts fade to 70%.
            boolean blocked = (info.blockedTime != null);
            llButtons.setTag(info);
            llButtons.setAlpha((blocked) ? 0.6f : 1);
            tvBlocked.setVisibility((blocked) ? View.VISIBLE : View.GONE);

            try {
                String name = info.displayName;
                if (blocked == true) {
                    name = String.format(app.locale, "%s\n", name);
                }
                if (blocked == true) {
                    tv1.setAlpha(0.7f);
                    tv1r.setAlpha(0.7f);
                } else {
                    tv1.setAlpha(1);
                    tv1r.setAlpha(1);
                }
                Drawable groupIcon;
                Drawable accountIcon;
                // 32 dp in pixels, e.g. density 2.625 gives 84.
                int iconSize = (int) (app.displayMetrics.density * 32);
                // Without a partner group, the group's own icon goes left and the key icon right.
                // When this group owns the link, the name moves to the right-hand text and the
                // partner's thumbnail goes right. Otherwise this group's icon goes right and the
                // partner's thumbnail left. Both drawables are placed on tv1.
                if (info.partnerGroupId == null) {
                    accountIcon = groupInfo.icon;
                    groupIcon = app.colorHelper.securityKeyDrawable;
                    tv1.setText(name);
                } else {
                    if (info.ownerGroupId.intValue() == groupInfo.groupId.intValue()) {
                        accountIcon = groupInfo.icon;
                        tv1r.setText(name);
                        groupIcon = app.colorHelper.getRoundedThumbnailFromPlace(info, iconSize, R.drawable.security_key_24);
                    } else {
                        groupIcon = groupInfo.icon;
                        tv1.setText(name);
                        accountIcon = app.colorHelper.getRoundedThumbnailFromPlace(info, iconSize, R.drawable.security_key_24);
                    }
                }
                setLeftDrawable(tv1, accountIcon);
                setRightDrawable(tv1, groupIcon);
                buttonRow.setVisibility(View.VISIBLE);
                tv1.setVisibility(View.VISIBLE);
                tvGreen.setVisibility(View.GONE);
                tvBlue.setVisibility(View.GONE);
                // Links without a member name or an expiry time stop here with only the name row.
                if (info.memberName == null) return false;
                if (info.expiryTime == null) return false;
                // Expired means expiryTime is earlier than now by dateFormatter's clock.
                boolean isExpired = (info.expiryTime < dateFormatter.nowMillis());
                CharSequence partnerInfo = "";
                if (isExpired == true) {
                    partnerInfo = resources.getString(R.string.yesno_expired);
                } else {
                    partnerInfo = resources.getString(R.string.yesno_expires);
                }
                // memberName is printed with %06d, six digits with leading zeros, so 4217 shows as
                // 004217. It is followed by a line with the expires or expired label and the date
                // in the format chooseDateFormat picks.
                name = String.format(app.locale, "%06d\n%s %s", info.memberName, partnerInfo,
                        dateFormatter.formatWithPattern(info.expiryTime, dateFormatter.chooseDateFormat(info.expiryTime)));
                // Expired links show this text in tv1 at 70% opacity. Active links show it in the
                // blue label and clear tv1.
                if (isExpired == true) {
                    tvBlue.setVisibility(View.GONE);
                    tv1.setText(name);
                } else {
                    tvBlue.setText(name);
                    tvBlue.setVisibility(View.VISIBLE);
                    tv1.setText("");
                }
                if (isExpired == true) {
                    tv1.setAlpha(0.7f);
                    tv1r.setAlpha(0.7f);
                    tvBlue.setAlpha(0.7f);
                } else {
                    tv1.setAlpha(1);
                    tv1r.setAlpha(1);
                    tvBlue.setAlpha(1);
                }
            } catch (Exception er) {
                app.logError(TAG, er, null);
            }
            return false;
        } catch (Exception ex) {
            app.logError(TAG, ex, null);
        }
        return false;
    }
    public int pageIndex;
    public int tickCounter = 0;
    public Long lastRefreshTime = 0L;
    public Long startTime;
    public Long endTime;
    public Long lastUpdateTime = 0L;
    public Runnable refreshRunnable;
    public DatabaseHelper.Table.Row selectedRecord;
    public boolean isAttached;
    public boolean isRefreshing;
    public Runnable pendingRunnable;
    public boolean isPaused;
    public boolean isLoaded;
    /**
     * Shown for owners, while memberToggle serves other members; updateMyGroupHeader picks one of
     * the two as selectedHeaderButton.
     */
    public ToggleButton groupToggle;
    public ToggleButton memberToggle;
    /**
     * Strip behind the next-group button. refreshGroupHighlight sets its background to the next
     * page's colour and keeps it hidden.
     */
    public LinearLayout groupLayout;
    /**
     * Container in which switchViewMode builds a new GroupSectionRenderer.
     */
    public LinearLayout headerLayout;
    public NestedScrollView scrollView;

    /**
     * Posts an update of the page header and the next-page buttons to the UI thread. On the last
     * page, this page's button gets the add-group icon. Otherwise it takes the next group page's
     * colour and a house icon chosen by that group's ownership. If this is a group page, the page
     * before it gets this page's colour and this group's house icon on its next button; when that
     * page is the menu page, the event manager's button gets them instead. Finally the places
     * section reselects the home place.
     */
    public void refreshGroupHighlight() {
        String tag = String.format("%s.renderMyMobilityGroup: ", "TabPageGroup");
        try {
            if (app.mainActivity == null) {
                return;
            }
            // Update the tab highlights on the UI thread
            rootView.post(
                new Runnable() {
                    @Override
                    public void run() {
                        // Example: with firstGroupIndex 3, lastPageIndex 5 and currentPage 4, page
                        // 5 supplies this page's button colour and icon, and page 3's button takes
                        // this page's colour.
                        try {
                            if (app.mainActivity == null) {
                                return;
                            }
                            // Update member header
                            updateMyGroupHeader();
                            // Update the group tab button
                            if (app.mainActivity.currentPage >= app.mainActivity.lastPageIndex) {
                                int menu = app.mainActivity.currentMenuState;
                                groupLayout.setBackgroundColor(app.colorHelper.windowBackgroundColor);
                                groupLayout.setVisibility(View.GONE);
                                setTopDrawable(costToggle, app.colorHelper.house2AddDrawable24);
                            } else if (app.mainActivity.currentPage + 1 >= app.mainActivity.firstGroupIndex) {
                                // The next page is a group tab
                                TabPageGroupFragment frag = (TabPageGroupFragment) app.mainActivity.pagerAdapter.getItem(app.mainActivity.currentPage + 1);
                                // The next index is at most lastPageIndex here, because the branch
                                // above handles currentPage at or past it.
                                groupLayout.setBackgroundColor(frag.themeColour.intValue());
                                groupLayout.setVisibility(View.GONE);
                                // Select the drawable based on if the user is the owner of the group
                                if (frag.groupInfo.isOwner)
                                    setTopDrawable(costToggle, app.colorHelper.house1Drawable24);
                                else
                                    setTopDrawable(costToggle, app.colorHelper.house2Drawable24);
                            }
                            // Update the member tab button
                            if (app.mainActivity.currentPage >= app.mainActivity.firstGroupIndex) {
                                // Check if the previous page is also a group tab
                                if (app.mainActivity.currentPage - 1 >= app.mainActivity.firstGroupIndex && app.mainActivity.currentPage -1 < app.mainActivity.lastPageIndex) {
                                    TabPageGroupFragment frag = (TabPageGroupFragment) app.mainActivity.pagerAdapter.getItem(app.mainActivity.currentPage - 1);
                                    frag.groupLayout.setBackgroundColor(themeColour.intValue());
                                    frag.groupLayout.setVisibility(View.GONE);
                                    // Select the drawable based on if the user is the owner of the group
                                    if (groupInfo.isOwner)
                                        setTopDrawable(frag.costToggle, app.colorHelper.house1Drawable24);
                                    else
                                        setTopDrawable(frag.costToggle, app.colorHelper.house2Drawable24);
                                }
                                // Then check if the previous page is the Menu tab
                                else if (app.mainActivity.currentPage - 1 == app.mainActivity.currentMenuState) {
                                    // currentMenuState is compared as a page index here; the
                                    // next-page button also uses it as a target page.
                                    app.eventManager.nextGroupPageLayout.setBackgroundColor(themeColour.intValue());
                                    app.eventManager.nextGroupPageLayout.setVisibility(View.GONE);
                                    if (groupInfo.isOwner) {
                                        setTopDrawable(app.eventManager.nextGroupPageToggle, app.colorHelper.house1Drawable24);
                                    } else {
                                        setTopDrawable(app.eventManager.nextGroupPageToggle, app.colorHelper.house2Drawable24);
                                    }
                                }
                            }

                            // Refresh the places section
                            groupHeader.placesSection.refreshSelection();
                            groupHeader.placesSection.selectPlace(groupHeader.placesSection.homePlaceId);
                        } catch (Exception ex) {
                            app.logError(tag.concat("vroot.post.run: "), ex, null);
                        }
                    }
                }
            );
        }
        catch (Exception ex) {
            app.logError(tag, ex, null);
        }
    }

    /**
     * Binds one story event into the given event view. It returns false only when the event has
     * both a source and a target group and the target is not the current group; in that case the
     * member avatar part is skipped. Each part of the view is first hidden or cleared, then shown
     * only for the event types that use it. Any exception is logged and the result reached so far
     * is returned.
     */
    public boolean bindStoryEvent(View vEvent, DatabaseHelper.StoryEventTable.StoryEvent evt,  int eventIndex) {
        final DatabaseHelper.StoryEventTable.StoryEvent event = evt;
        String tag = String.format("%s.renderStoryEvent: ", "TabPageGroup");
        boolean ourGroup = true;
        try {
            TextView eventTime = vEvent.findViewById(R.id.txtEventTime);
            // Only hour and minute are shown; the date is not part of the row.
            eventTime.setText(String.format("%s", dateFormatter.formatWithPattern(event.eventTime,"HH:mm")));
            setLeftDrawable(eventTime, null);

            // Reset the group link layout
            LinearLayout llGroupLinkInclude = vEvent.findViewById(R.id.llGroupLinkInclude);
            llGroupLinkInclude.removeAllViews();
            llGroupLinkInclude.setVisibility(View.GONE);

            // Member image or avatar
            ImageView imgMember = vEvent.findViewById(R.id.imgMember);
            ImageView imgMemberPhoto = vEvent.findViewById(R.id.imgMemberPhoto);
            // Group image
            TextView txtGroupArrowTo = vEvent.findViewById(R.id.txtGroupArrowTo);
            TextView txtGroupArrowFrom = vEvent.findViewById(R.id.txtGroupArrowFrom);
            ImageView imgGroupImage = vEvent.findViewById(R.id.imgGroupImage);
            RelativeLayout rlGroupImage = vEvent.findViewById(R.id.rlGroupImage);
            // Hide all event member elements first
            imgMember.setVisibility(View.GONE);
            imgMemberPhoto.setVisibility(View.GONE);
            rlGroupImage.setVisibility(View.GONE);
            txtGroupArrowTo.setVisibility(View.GONE);
            txtGroupArrowFrom.setVisibility(View.GONE);
            // Show the group image and arrow when the event has a source and a target group
            if (event.sourceGroupId != null) {
                // A source without a target shows no group image or arrow, since everything was
                // hidden just above.
                if (event.targetGroupId != null) {
                    // An event for another target shows the "from" arrow and marks the row as not
                    // ours. An event whose target is the current group shows the "to" arrow.
                    if (!event.targetGroupId.equals(event.currentGroupId)) {
                        ourGroup = false;
                        imgGroupImage.setImageDrawable(getCachedGroupImageStoryEvent(event, eventIndex, R.drawable.blank24));
                        rlGroupImage.setVisibility(View.VISIBLE);
                        // Show receive arrowhead
                        txtGroupArrowTo.setVisibility(View.GONE);
                        txtGroupArrowFrom.setVisibility(View.VISIBLE);
                    } else {
                        imgGroupImage.setImageDrawable(getCachedGroupImageStoryEvent(event, eventIndex, R.drawable.blank24));
                        rlGroupImage.setVisibility(View.VISIBLE);
                        txtGroupArrowTo.setVisibility(View.VISIBLE);
                        txtGroupArrowFrom.setVisibility(View.GONE);
                    }
                }
            } else {
                rlGroupImage.setVisibility(View.GONE);
                txtGroupArrowTo.setVisibility(View.GONE);
                txtGroupArrowFrom.setVisibility(View.GONE);
            }
            if (ourGroup) {
                if (event.memberPhoto == null) {
                    // Pick an avatar icon from the member name
                    String iconName = "group32";
                    // Types 191 and 155 take the avatar from alternateName, falling back to
                    // "user_32". Other types use memberName; with no name, types 200 to 299 use
                    // "group32", 121 uses the hex detail icon, and the rest use "user_32".
                    if (event.eventType == 191 || event.eventType == 155) {
                        if (event.alternateName != null)
                            iconName = app.colorHelper.getAlphanumIconName(event.alternateName);
                        else
                            iconName = "user_32";
                    }
                    else {
                        if (event.memberName != null) {
                            iconName = app.colorHelper.getAlphanumIconName(event.memberName);
                        }
                        else {
                            if (event.eventType >= 200 && event.eventType <= 299)
                                iconName = "group32";
                            else if (event.eventType == 121)
                                iconName = app.colorHelper.hexIconDetail;
                            else
                                iconName = "user_32";
                        }
                    }
                    // The icon is cached per memberId in memberStatusCache, so iconName matters
                    // only the first time an id is seen.
                    imgMember.setImageDrawable(getCachedMemberIconStoryEvent(event, iconName));
                    imgMember.setVisibility(View.VISIBLE);
                    imgMemberPhoto.setVisibility(View.GONE);
                } else {
                    imgMember.setVisibility(View.GONE);
                    imgMemberPhoto.setVisibility(View.VISIBLE);
                    imgMemberPhoto.setImageDrawable(getCachedMemberPhotoStoryEvent(event));
                }
            }

            // Event actor image or avatar
            LinearLayout llEventActorHParent = vEvent.findViewById(R.id.llEventActorHParent);
            llEventActorHParent.setVisibility(View.VISIBLE);
            LinearLayout llEventActorVParent = vEvent.findViewById(R.id.llEventActorVParent);
            llEventActorVParent.setVisibility(View.VISIBLE);
            // In landscape put the actor layout in the horizontal layout
            RelativeLayout rlEventActor = vEvent.findViewById(R.id.rlEventActor);
            rlEventActor.setVisibility(View.GONE);
            // In landscape the actor block moves into the horizontal parent. Both parents are
            // emptied first, since Android refuses to add a view that still has a parent.
            if (app.isLandscapeSetting()) {
                llEventActorHParent.removeAllViews();
                llEventActorVParent.removeAllViews();
                llEventActorHParent.addView(rlEventActor);
            }
            TextView txtEventActor = vEvent.findViewById(R.id.txtEventActor);
            ImageView imgActorMember = vEvent.findViewById(R.id.imgActorMember);
            ImageView imgActorMemberPhoto = vEvent.findViewById(R.id.imgActorMemberPhoto);
            imgActorMember.setVisibility(View.GONE);
            imgActorMemberPhoto.setVisibility(View.GONE);
            // The actor block shows only when actor and viewer are both known and differ, that is,
            // when someone else acted.
            if (event.actorId != null && event.viewerId != null && event.actorId.longValue() != event.viewerId.longValue()) {
                rlEventActor.setVisibility(View.VISIBLE);
                String actorText;
                // Types 201 to 203 label the name as the actor; all other types label it "posted
                // by".
                switch (event.eventType.intValue()) {
                    case 201:
                    case 202:
                    case 203:
                        actorText = String.format("%s\n%s", resources.getString(R.string.story_event_actor), event.memberName);
                        break;
                    default:
                        actorText = String.format("%s\n%s", resources.getString(R.string.story_event_posted_by), event.memberName);
                        break;
                }
                txtEventActor.setText(actorText);
                setLeftDrawable(txtEventActor, null);
                if (event.actorPhoto == null) {
                    // Pick an avatar icon from the member name
                    String iconName = "group32";
                    if (event.memberName == null) {
                        if (event.eventType >= 200 && event.eventType <= 299)
                            iconName = "group32";
                        else if (event.eventType == 121)
                            iconName = app.colorHelper.hexIconDetail;
                        else
                            iconName = "user_32";
                    }
                    else {
                        iconName = app.colorHelper.getAlphanumIconName(event.memberName);
                    }
                    // Actor avatars are cached by objectMemberId in the same memberStatusCache as
                    // member avatars.
                    imgActorMember.setImageDrawable(getCachedObjectMemberIconStoryEvent(event, iconName));
                    imgActorMember.setVisibility(View.VISIBLE);
                    imgActorMemberPhoto.setVisibility(View.GONE);
                } else {
                    imgActorMember.setVisibility(View.GONE);
                    imgActorMemberPhoto.setVisibility(View.VISIBLE);
                    imgActorMemberPhoto.setImageDrawable(getCachedObjectMemberPhotoStoryEvent(event));
                }
            }
            // Event type is not displayed
            TextView txtEventType = vEvent.findViewById(R.id.txtEventType);
            txtEventType.setVisibility(View.GONE);

            // Working on event image
            LinearLayout llMessagePhotoBig = vEvent.findViewById(R.id.llMessagePhotoBig);
            llMessagePhotoBig.setVisibility(View.GONE);
            ImageView imgMessagePhoto = vEvent.findViewById(R.id.imgMessagePhoto);
            imgMessagePhoto.setVisibility(View.GONE);
            ImageView imgMessagePhotoBig = vEvent.findViewById(R.id.imgMessagePhotoBig);
            imgMessagePhotoBig.setTag(null);
            imgMessagePhotoBig.setImageBitmap(null);
            ImageView imgMessagePaintBig = vEvent.findViewById(R.id.imgMessagePaintBig);
            imgMessagePaintBig.setTag(null);
            imgMessagePaintBig.setImageBitmap(null);
            // eventType is unboxed here. A null type throws, the outer catch logs it, and the rest
            // of the row keeps what was bound so far.
            final int eventType = event.eventType.intValue();
            // Only these four types carry image and paint data. Type 251 keeps its image in
            // imageDataAlt and the others in imageData; paint always comes from paintData.
            if (eventType == 121
                    || eventType == 251
                    || eventType == 155
                    || eventType == 191
            ) {
                // Get local copy of image string
                String imgString64;
                if (eventType == 251)
                    imgString64 = event.imageDataAlt;
                else
                    imgString64 = event.imageData;

                // Get local copy of paint string
                String paintString64 = event.paintData;

                // Handle null strings
                if (imgString64 == null) imgString64 = "";
                if (paintString64 == null) paintString64 = "";

                // Strings of 100 characters or less are treated as no image
                if (imgString64.length() <= 100 && paintString64.length() <= 100) {
                    imgMessagePhoto.setVisibility(View.GONE);
                    llMessagePhotoBig.setVisibility(View.GONE);
                }
                else {
                    // Set the imagePanel visibility
                    llMessagePhotoBig.setVisibility(View.VISIBLE);
                    // Example: an image of 5000 characters with no paint opens the panel showing
                    // only the big photo; when both are absent, the branch above keeps the panel
                    // hidden.
                    if (imgString64.length() <= 100) {
                        imgMessagePhotoBig.setTag(null);
                        imgMessagePhotoBig.setImageBitmap(null);
                        imgMessagePhoto.setVisibility(View.GONE);
                        imgMessagePhotoBig.setVisibility(View.GONE);
                    }
                    else {
                        imgMessagePhoto.setVisibility(View.GONE);
                        imgMessagePhotoBig.setVisibility(View.VISIBLE);
                        // The Base64 text is kept in the view's tag so the rotate button can read
                        // the rotated data back.
                        imgMessagePhotoBig.setTag(imgString64);
                        // Decoded at 372 by 372. On failure the photo falls back to blankBitmap,
                        // while the paint layer below falls back to null.
                        imgMessagePhotoBig.setImageBitmap(
                                app.colorHelper.getBitmapFromBase64(imgString64, 372, 372, app.colorHelper.blankBitmap)
                        );
                    }
                    if (paintString64.length() <= 100) {
                        imgMessagePaintBig.setTag(null);
                        imgMessagePaintBig.setImageBitmap(null);
                        imgMessagePaintBig.setVisibility(View.GONE);
                    }
                    else {
                        imgMessagePaintBig.setVisibility(View.VISIBLE);
                        imgMessagePaintBig.setTag(paintString64);
                        imgMessagePaintBig.setImageBitmap(
                                app.colorHelper.getBitmapFromBase64(paintString64, 372, 372, null)
                        );
                    }
                }
            }
            TextView txtRotate = vEvent.findViewById(R.id.txtRotate);
            txtRotate.setVisibility(View.VISIBLE);
            final ImageView bigMessageImage = imgMessagePhotoBig;
            final ImageView bigPaintImage = imgMessagePaintBig;
            // Rotate turns both big images and copies their tags back into the event, so the event
            // keeps whatever strings rotateImageView leaves in the tags. The click uses the final
            // eventType captured above.
            txtRotate.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            app.colorHelper.rotateImageView(bigMessageImage, true);
                            app.colorHelper.rotateImageView(bigPaintImage, true);
                            // Store the rotated image strings back in the event
                            if (eventType == 251)
                                event.imageDataAlt = (String) bigMessageImage.getTag();
                            else
                                event.imageData = (String) bigMessageImage.getTag();
                            event.paintData = (String) bigPaintImage.getTag();
                            // Check if the database version should also be updated
                            if (event.id != null && event.id > 0) {
                                // Only events with a positive id are written back to the database;
                                // others change only in memory.
                                app.database.storyEvents.update(event);
                            }
                        }
                    }
            );
            TextView txtViewImage = vEvent.findViewById(R.id.txtViewImage);
            txtViewImage.setVisibility(View.VISIBLE);
            txtViewImage.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The image strings travel in app.colorHelper.imageString64 and
                            // paintString64; the extras carry fixed text, not the data.
                            Intent intent = new Intent(context, LevActivityFrag_EditImage.class);
                            if (eventType == 251)
                                app.colorHelper.imageString64 = event.imageDataAlt;
                            else
                                app.colorHelper.imageString64 = event.imageData;
                            app.colorHelper.paintString64 = event.paintData;
                            intent.putExtra("ImageString64", "Use LTA.IH.ImageString64");
                            intent.putExtra("PaintString64", "Use LTA.IH.PaintString64");
                            intent.putExtra("MyThemeColour", themeColour);
                            app.mainActivity.startActivity(intent);
                        }
                    }
            );

            // Event text
            TextView txtEventText = vEvent.findViewById(R.id.txtEventText);
            // The displayed text is rebuilt from the event by app.getReformedStoryEventText, not
            // read from a stored field.
            String eventText = app.getReformedStoryEventText(event);
            txtEventText.setText(eventText);
            setTopDrawable(txtEventText, getEventTextDrawable(event));

            ImageView imgEmojiTile = vEvent.findViewById(R.id.imgEmojiTile);
            ImageView imgEmoji = vEvent.findViewById(R.id.imgEmoji);
            // Type 120 and types 200 to 299 show an emoji tile and an emoji, both drawn from
            // imageData.
            boolean customField = event.eventType == 120 || (event.eventType >= 200 && event.eventType <= 299);
            if (customField) {
                imgEmojiTile.setVisibility(View.VISIBLE);
                imgEmoji.setVisibility(View.VISIBLE);
                imgEmojiTile.setImageDrawable(app.colorHelper.getDrawableEmojiTileIcon(event.imageData));
                imgEmoji.setImageDrawable(app.colorHelper.getDrawableEmojiUnknown(event.imageData));

            } else {
                imgEmojiTile.setVisibility(View.GONE);
                imgEmoji.setVisibility(View.GONE);
            }

            // Event place
            TextView txtEventPlace = vEvent.findViewById(R.id.txtEventPlace);
            // The place block shows only when placeId is set, and a missing place icon name
            // becomes "map_geofence_32". The colour index is clamped into panelDrawableSet1, so a
            // null, negative or too large placeIndex uses entry 0.
            if (event.placeId != null) {
                if (event.placeIcon == null) event.placeIcon = "map_geofence_32";
                int colorIndex = 0;
                if (event.placeIndex != null) colorIndex = event.placeIndex.intValue();
                if (colorIndex < 0) colorIndex = 0;
                if (colorIndex >= app.colorHelper.panelDrawableSet1.length) colorIndex = 0;
                app.setBackgroundCompat(txtEventPlace, app.colorHelper.panelDrawableSet1[colorIndex]);
                // Type 126 puts the exit arrow on the right and the place icon on top, 115 swaps
                // them, and every other type shows only the place icon on the right.
                switch (event.eventType.intValue()) {
                    case 126:
                        setRightDrawable(txtEventPlace, app.colorHelper.placeExitRightDrawable);
                        setTopDrawable(txtEventPlace, app.colorHelper.getDrawablePlaceIcon(event.placeIcon));
                        break;
                    case 115:
                        setRightDrawable(txtEventPlace, app.colorHelper.getDrawablePlaceIcon(event.placeIcon));
                        setTopDrawable(txtEventPlace, app.colorHelper.placeExitRightDrawable);
                        break;
                    case 114:
                        setRightDrawable(txtEventPlace, app.colorHelper.getDrawablePlaceIcon(event.placeIcon));
                        setTopDrawable(txtEventPlace, null);
                        break;
                    default:
                        setRightDrawable(txtEventPlace, app.colorHelper.getDrawablePlaceIcon(event.placeIcon));
                        setTopDrawable(txtEventPlace, null);
                        break;
                }
                txtEventPlace.setVisibility(View.VISIBLE);
            } else {
                setRightDrawable(txtEventPlace, null);
                setTopDrawable(txtEventPlace, null);
                txtEventPlace.setVisibility(View.GONE);
            }

            // Event text line two
            TextView txtEventExtraInfo = vEvent.findViewById(R.id.txtEventExtraInfo);
            // The second text line starts hidden and only a few types fill it: 154 from imageData;
            // 155, 251 and 253 from extraInfo; 255 from extraNumber; and 254 from extraDecimal.
            // Empty or null values keep it hidden.
            txtEventExtraInfo.setVisibility(View.GONE);
            if (event.eventType == 154) {
                if (event.imageData == null) {
                    txtEventExtraInfo.setVisibility(View.GONE);
                } else if (event.imageData.length() <= 0) {
                    txtEventExtraInfo.setVisibility(View.GONE);
                } else {
                    txtEventExtraInfo.setVisibility(View.VISIBLE);
                    txtEventExtraInfo.setText(event.imageData);
                }
            }
            if (event.eventType == 155) {
                if (event.extraInfo == null) {
                    txtEventExtraInfo.setVisibility(View.GONE);
                } else if (event.extraInfo.length() <= 0) {
                    txtEventExtraInfo.setVisibility(View.GONE);
                } else {
                    txtEventExtraInfo.setVisibility(View.VISIBLE);
                    txtEventExtraInfo.setText(event.extraInfo);
                }
            }
            if (event.eventType == 251) {
                if (event.extraInfo == null) {
                    txtEventExtraInfo.setVisibility(View.GONE);
                } else if (event.extraInfo.length() <= 0) {
                    txtEventExtraInfo.setVisibility(View.GONE);
                } else {
                    txtEventExtraInfo.setVisibility(View.VISIBLE);
                    txtEventExtraInfo.setText(event.extraInfo);
                }
            }
            if (event.eventType == 253) {
                if (event.extraInfo == null) {
                    txtEventExtraInfo.setVisibility(View.GONE);
                } else if (event.extraInfo.length() <= 0) {
                    txtEventExtraInfo.setVisibility(View.GONE);
                } else {
                    txtEventExtraInfo.setVisibility(View.VISIBLE);
                    txtEventExtraInfo.setText(event.extraInfo);
                }
            }
            if (event.eventType == 255) {
                if (event.extraNumber == null) {
                    txtEventExtraInfo.setVisibility(View.GONE);
                } else {
                    txtEventExtraInfo.setVisibility(View.VISIBLE);
                    txtEventExtraInfo.setText(String.format(app.locale, "%d", event.extraNumber));
                }
            }
            if (event.eventType == 254) {
                if (event.extraDecimal == null) {
                    txtEventExtraInfo.setVisibility(View.GONE);
                } else {
                    txtEventExtraInfo.setVisibility(View.VISIBLE);
                    // %f prints six decimals, e.g. 2.5 becomes 2.500000, with the decimal
                    // separator taken from app.locale.
                    txtEventExtraInfo.setText(String.format(app.locale, "%f", event.extraDecimal));
                }
            }
            TextView eventAckText = vEvent.findViewById(R.id.txtEventAckNew);
            // This binder always hides the acknowledgement label.
            eventAckText.setVisibility(View.GONE);
        }
        catch (Exception ex) {
            app.logError(tag, ex, null);
        }
        return ourGroup;
    }
    public Long selectedTime;
    public ToggleButton selectedHeaderButton;
    public int currentPage = 0;
    public boolean isFirstLoad = true;
    public Long lastLoadTime = null;
    public String statusMessage = null;
    public TextView groupIcon;
    public TextView groupBadgeOn;
    public TextView groupBadgeOff;
    /** the text label designating the group by name */
    public TextView groupTitleLabel;
    public ToggleButton pageToggle;
    public boolean isPageVisible;
    public boolean isBusy;
    public boolean hasPendingRefresh;
    public boolean isUpdating;
    public int screenWidthDp;
    public LinearLayout tabHeader;

    /**
     * Inflates one task row into the given layout, fills it from taskData, and returns true only
     * when the task status is 3. The rootView parameter hides the field of that name inside this
     * method. A null taskData renders a "deleted task" row without a click handler. Exceptions are
     * logged and the result reached so far is returned.
     */
    public boolean renderTask(LinearLayout rootView, DatabaseHelper.TaskTable.TaskData taskData, Long refTimeUtcMs){

        final String lm = String.format("%s.renderTask: ", "TabPageGroup");
        boolean didComplete = false;
        final LinearLayout rptRootLayout;
        try {

            LayoutInflater rptInflater = LayoutInflater.from(this.context);
            // -1 stands for a missing task, which falls into the non-positive branch below.
            int taskStatus = (taskData != null ? taskData.getStatus() : -1);
            rptRootLayout = (LinearLayout) rptInflater.inflate(R.layout.list_item_task,null);

            rootView.addView(rptRootLayout);

            LinearLayout llListItemTaskTemplate = rptRootLayout.findViewById(R.id.llListItemTaskTemplate);
            llListItemTaskTemplate.setVisibility(View.VISIBLE);

            final LinearLayout llListItemTaskTemplateBtn = rptRootLayout.findViewById(R.id.llListItemTaskTemplateBtn);
            llListItemTaskTemplateBtn.setVisibility(View.VISIBLE);

            // Status 3 gets the alert panel and counts as complete, other positive statuses get
            // the acknowledged alert panel, and zero, negative or a missing task get the
            // acknowledged event panel.
            if (taskStatus > 0) {
                if (taskStatus == 3){
                    Drawable panelError = DrawableLoader.loadDrawable(resources, R.drawable.panelalert, null);
                    app.colorHelper.setViewBackground(llListItemTaskTemplateBtn, panelError);
                    didComplete = true;
                } else {
                    Drawable panelError = DrawableLoader.loadDrawable(resources, R.drawable.panelalertacked, null);
                    app.colorHelper.setViewBackground(llListItemTaskTemplateBtn, panelError);
                }
            } else {
                Drawable panelError = DrawableLoader.loadDrawable(resources, R.drawable.paneleventacked, null);
                app.colorHelper.setViewBackground(llListItemTaskTemplateBtn, panelError);
            }


            if (taskData != null) {
                llListItemTaskTemplateBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        app.logEvent(lm, "pressed llListItemTaskTemplateBtn",
                                AppLogger.eventTaskButton, R.id.llListItemTaskTemplateBtn);

                        // The task is read from the row's tag, set further down, rather than from
                        // the parameter that this local hides.
                        DatabaseHelper.TaskTable.TaskData taskData = (DatabaseHelper.TaskTable.TaskData)llListItemTaskTemplateBtn.getTag();

                        if (taskData != null) {
                            // Opens the task detail dialog, then dismisses the story event menu's
                            // dialog if app.storyEventMenu holds one.
                            new TaskDetailDialog(groupInfo, app.mainActivity, taskData, refTimeUtcMs, null, null);
                        }
                        try {
                            GroupLoadTask shutDown = app.storyEventMenu;
                            if (shutDown != null) {
                                LevAlertDialog dialog = shutDown.dialog;
                                if (dialog != null) dialog.dismiss();
                            }
                        } catch (Exception ex2) {
                            app.logError(lm,ex2,null);
                        }
                    }
                });
            }

            //// find the actor, object and info views of the task row
            LinearLayout llTaskActor = rptRootLayout.findViewById(R.id.llTaskActorMember);
            ImageView imgTaskActor = rptRootLayout.findViewById(R.id.imgTaskActorMember);
            TextView txtTaskActor = rptRootLayout.findViewById(R.id.txtTaskActorMemberLabel);
            llTaskActor.setVisibility(View.VISIBLE);

            LinearLayout llTaskObject = rptRootLayout.findViewById(R.id.llTaskObjectMember);
            ImageView imgTaskObject = rptRootLayout.findViewById(R.id.imgTaskObjectMember);
            TextView txtTaskObject = rptRootLayout.findViewById(R.id.txtTaskObjectMemberLabel);
            llTaskObject.setVisibility(View.GONE);

            LinearLayout llListTaskInfo = rptRootLayout.findViewById(R.id.llListTaskInfo);
            LinearLayout llListTaskInfoImage = rptRootLayout.findViewById(R.id.llListTaskInfoImage);
            ImageView imgListTaskInfoPhoto = rptRootLayout.findViewById(R.id.imgListTaskInfoPhoto);
            ImageView imgListTaskInfoPaint = rptRootLayout.findViewById(R.id.imgListTaskInfoPaint);
            TextView tvListTaskInfoText = rptRootLayout.findViewById(R.id.tvListTaskInfoText);

            llListTaskInfo.setVisibility(View.GONE);
            llListTaskInfoImage.setVisibility(View.GONE);

            imgListTaskInfoPhoto.setTag(null);
            imgListTaskInfoPhoto.setVisibility(View.GONE);
            imgListTaskInfoPaint.setTag(null);
            imgListTaskInfoPaint.setVisibility(View.GONE);
            tvListTaskInfoText.setVisibility(View.GONE);

            if (taskData != null) {

                // Photo and paint show only when their Base64 text exceeds 100 characters. They
                // are decoded at 186 by 186, and the text is kept in the tag for rotation.
                if (taskData.photoBase64 != null && taskData.photoBase64.length() > 100) {
                    llListTaskInfo.setVisibility(View.VISIBLE);
                    llListTaskInfoImage.setVisibility(View.VISIBLE);
                    imgListTaskInfoPhoto.setVisibility(View.VISIBLE);
                    Bitmap bitmapBases64 = app.colorHelper.getBitmapFromBase64(taskData.photoBase64, 186, 186, null);
                    imgListTaskInfoPhoto.setImageBitmap(bitmapBases64);
                    imgListTaskInfoPhoto.setTag(taskData.photoBase64);
                }

                if (taskData.paintBase64 != null && taskData.paintBase64.length() > 100) {
                    llListTaskInfo.setVisibility(View.VISIBLE);
                    llListTaskInfoImage.setVisibility(View.VISIBLE);
                    imgListTaskInfoPaint.setVisibility(View.VISIBLE);
                    Bitmap bitmapBases64 = app.colorHelper.getBitmapFromBase64(taskData.paintBase64, 186, 186, null);
                    imgListTaskInfoPaint.setImageBitmap(bitmapBases64);
                    imgListTaskInfoPaint.setTag(taskData.paintBase64);
                }

                if (taskData.extraText != null && taskData.extraText.length() > 0) {
                    llListTaskInfo.setVisibility(View.VISIBLE);
                    tvListTaskInfoText.setVisibility(View.VISIBLE);
                    tvListTaskInfoText.setText(taskData.formatText(taskData.extraText));
                }
            }
            // Wider than 400 dp puts the images and the text side by side; otherwise they stack.
            if (this.screenWidthDp > 400) {
                llListTaskInfo.setOrientation(LinearLayout.HORIZONTAL);
            } else {
                llListTaskInfo.setOrientation(LinearLayout.VERTICAL);
            }

            TextView txtRotate = rptRootLayout.findViewById(R.id.txtRotate);
            txtRotate.setVisibility(View.VISIBLE);

            /* rotate image button */
            txtRotate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rotation writes the tags back into this TaskData only; unlike
                    // bindStoryEvent, nothing is saved to the database here.
                    app.colorHelper.rotateImageView(imgListTaskInfoPhoto, true);
                    app.colorHelper.rotateImageView(imgListTaskInfoPaint, true);

                    /// update the changes against the record that was rendered here
                    taskData.photoBase64 = (String) imgListTaskInfoPhoto.getTag();
                    taskData.paintBase64 = (String) imgListTaskInfoPaint.getTag();

                }
            });

            /* Full screen image button */
            TextView txtFullsecreen = rptRootLayout.findViewById(R.id.txtViewImage);
            txtFullsecreen.setVisibility(View.VISIBLE);
            txtFullsecreen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent ix = new Intent(context, LevActivityFrag_EditImage.class);
                    app.colorHelper.imageString64 = taskData.photoBase64;
                    app.colorHelper.paintString64 = taskData.paintBase64;

                    ix.putExtra("ImageString64", "Use LTA.IH.ImageString64");
                    ix.putExtra("PaintString64", "Use LTA.IH.PaintString64");
                    ix.putExtra("MyThemeColour", themeColour);
                    app.mainActivity.startActivity(ix);

                }
            });

            final ImageView avatarImage = rptRootLayout.findViewById(R.id.imgEmojiTile);
            final ImageView emojiImage = rptRootLayout.findViewById(R.id.imgEmoji);
            final TextView txtExtra = rptRootLayout.findViewById(R.id.txtTaskExtraInfo);
            final TextView txtTopLeft = rptRootLayout.findViewById(R.id.txtTaskTextTopLeft);

            LinearLayout llListTaskButtons = rptRootLayout.findViewById(R.id.llListTaskButtons);
            llListTaskButtons.setVisibility(View.GONE);
            LinearLayout llListTaskActions = rptRootLayout.findViewById(R.id.llListTaskActions);
            llListTaskActions.setVisibility(View.GONE);
            llListTaskActions.removeAllViewsInLayout();

            /// a long press on the emoji tile shows or hides the timing details
            avatarImage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    txtExtra.setVisibility(txtExtra.getVisibility() == View.GONE
                            ? View.VISIBLE
                            : View.GONE);
                    return true;
                }
            });

            imgTaskActor.setVisibility(View.VISIBLE);
            txtExtra.setVisibility(View.GONE);
            if (taskData != null) {
                // clearSquares comes from noFlagsSetLong over mask 224 (bits 32, 64 and 128). When
                // it is true, the row fades to 60% and the title says task_off.
                boolean clearSquares = Lev_ThisApplication.noFlagsSetLong(taskData.flags, 224L);

                llListItemTaskTemplateBtn.setTag(taskData);

                float alpha = 1F;
                if (clearSquares) alpha = .6F;

                llListItemTaskTemplateBtn.setAlpha(alpha);

                Drawable vDrawable = app.colorHelper.getRoundedGroupIconFromEntity2(taskData);
                imgTaskActor.setImageDrawable(vDrawable);
                // Padding is 1 dp when the task has its own icon and 6 dp otherwise, e.g. 3 px or
                // 18 px at density 3.
                int vPadding = (taskData.iconId != null ? 1 : 6);
                int padding = (int) (vPadding * app.displayMetrics.density);
                imgTaskActor.setPadding(padding, padding, padding, padding);

                vDrawable = app.colorHelper.getDrawableEmojiTileIcon(taskData.emoji);
                avatarImage.setImageDrawable(vDrawable);

                vDrawable = app.colorHelper.getDrawableEmojiBlank(taskData.emoji);
                emojiImage.setImageDrawable(vDrawable);

                String eventTime = (refTimeUtcMs == null ? "null"
                        : this.dateFormatter.formatTimestampPattern(refTimeUtcMs, "yyyy-MM-dd HH:mm"));
                // Timing details for the long-press text: the reference time, next time, status,
                // and the ended, complete and cancel times, each shown as "null" when absent.
                String stuffString = "Event = " + eventTime + "\n"
                        + "Next = " + (taskData.nextTime == null ? "null" : this.dateFormatter.formatTimestampPattern(taskData.nextTime, "yyyy-MM-dd HH:mm")) + "\n"
                        + "MyTaskStatus = " + taskData.getStatus() + "\n"
                        + "Ended = " + (taskData.endedTime == null ? "null" : this.dateFormatter.formatTimestampPattern(taskData.endedTime, "yyyy-MM-dd HH:mm:ss")) + "\n"
                        + "Complete = " + (taskData.completeTime == null ? "null" : this.dateFormatter.formatTimestampPattern(taskData.completeTime, "yyyy-MM-dd HH:mm:ss")) + "\n"
                        + "Cancel = " + (taskData.cancelledTime == null ? "null" : this.dateFormatter.formatTimestampPattern(taskData.cancelledTime, "yyyy-MM-dd HH:mm:ss"));

                txtExtra.setText(stuffString);
                txtExtra.setAlpha(.6F);

                // Title layout: the task title, a line break, then one of three endings. With
                // clearSquares it is task_off. With bit 32 it is the next time and a line break.
                // Otherwise it is the next time, a line break, and task_once (bit 64) or
                // task_daily. E.g. clearSquares false, title "Walk", next time 08:30 and only bit
                // 64 give "Walk\n08:30\n" plus the task_once text.
                StringBuilder titleString = new StringBuilder(taskData.title);
                String time;
                titleString.append("\n");

                // A null or non-positive nextTime leaves the time empty.
                if (taskData.nextTime != null && taskData.nextTime > 0) {
                    time = this.dateFormatter.formatWithPattern(taskData.nextTime, "HH:mm");
                } else {
                    time = "";
                }

                if (clearSquares) {
                    titleString.append("\n").append(resources.getString(R.string.task_off));
                } else if (Lev_ThisApplication.hasAnyFlagLong(taskData.flags, 32L)) {

                    if (Lev_ThisApplication.hasAnyFlagLong(taskData.flags, 28L)) {
                        titleString.append(time);
                    } else {
                        titleString.append(time);
                    }
                    titleString.append("\n");

                } else {
                    if (Lev_ThisApplication.hasAnyFlagLong(taskData.flags, 64L)) {
                        titleString.append(time).append("\n").append(resources.getString(R.string.task_once));
                    } else {
                        titleString.append(time).append("\n").append(resources.getString(R.string.task_daily));
                    }
                }

                txtTopLeft.setText(titleString.toString());

                StringBuilder periodString = new StringBuilder();
                String labelString = "";
                // The label goes on its own line in the actor text; with no label the text stays
                // empty.
                if (taskData.label != null) {

                    periodString.append("\n").append(taskData.label);

                }
                txtTaskActor.setText(periodString.toString());

                // The actee block shows only when acteeName is set and differs from label. Its
                // icon padding follows actionIconId the same way the actor's follows iconId.
                if (taskData.acteeName != null && !taskData.acteeName.equals(taskData.label)) {

                    labelString = String.format("%s\n%s", resources.getString(R.string.tasks_actee), taskData.acteeName);
                    txtTaskObject.setText(labelString);

                    llTaskObject.setVisibility(View.VISIBLE);
                    vDrawable = app.colorHelper.getRoundedGroupIconFromEntity(taskData);
                    imgTaskObject.setImageDrawable(vDrawable);
                    int objectPadding = (int) ((taskData.actionIconId != null ? 1 : 6) * app.displayMetrics.density);
                    imgTaskObject.setPadding(objectPadding, objectPadding, objectPadding, objectPadding);

                } else {

                    txtTaskObject.setText("");
                    llTaskObject.setVisibility(View.GONE);
                }

            } else {

                // For a missing task, both the title and the details read "<edittask_label_task>
                // <tasks_deleted>", and the actee block is hidden.
                StringBuilder deadString = new StringBuilder();

                String labelString = String.format("%s %s", resources.getString(R.string.edittask_label_task), resources.getString(R.string.tasks_deleted));
                deadString.append(labelString);

                txtTopLeft.setText(deadString.toString());
                txtTaskActor.setText("");
                txtTaskObject.setText("");
                llTaskObject.setVisibility(View.GONE);
                txtExtra.setText(deadString.toString());
                txtExtra.setAlpha(.6F);

            }

        }catch (Exception ex){
            app.logError(lm,ex,null);
        }
        return didComplete;
    }

    /**
     * Asks the server for this group's devices through adapter and, on a non-negative code, copies
     * them into the local table. It returns false when groupInfo or rootView is null or an
     * exception is caught, and true otherwise, including when the server call returns a negative
     * code. A code of -3 shows the "not a group member" toast and records the group in
     * app.groupId.
     */
    public final boolean refreshGroupDevices(long nowUtcMs) {

        boolean result = true;
        Object[] args = new Object[1];
        args[0] = "TabPageGroup";
        String lm = String.format("%s.DB_RefreshGroupDevicesFromServer: ", args);

        // The adapter is created before the try, so it exists even when the method returns false.
        if (adapter == null){adapter = new LevDbSync(app.connectionFlags, app);}

        try{
            if (groupInfo == null) return false;
            if (rootView == null) return false;

            if (GroupSectionRenderer.sharedAppState == null) {
                Lev_ThisApplication.LocatedDevice currentState = app.currentState;
            }

            // Taken before the server call, so lastSyncTime marks when the request began.
            final long nowMs = this.dateFormatter.nowMillis();

            if (groupInfo == null){
                return false;
            } else {

                int rc = adapter.refreshGroupDevices(groupInfo, null, nowUtcMs);
                // Devices are re-read from the local database only after a non-negative code.
                // lastSyncTime comes from dateFormatter's clock, not from nowUtcMs. It is
                // stored after the sync, so a failed sync leaves the old value.
                if (rc >= 0) {
                    this.dateFormatter.currentTimestamp();
                    // nowUtcMs goes through as lastLoadTime, so a call with 0 also prunes members
                    // missing from the server result.
                    syncGroupDevicesFromDb(nowUtcMs);
                    this.lastSyncTime= nowMs;
                    app.database.gotoTable.updateLastSync(groupInfo.groupId, lastSyncTime);
                } else if (rc == -3){
                    if (app.mainActivity != null){
                        app.groupId = groupInfo.groupId;
                        app.mainActivity.showToast(resources.getString(R.string.toast_not_a_group_member));
                    }
                }
            }

        }catch (Exception ex){
            app.logError(lm,ex,null);
            result = false;
        }
        return result;
    }

    /**
     * Returns false when groupInfo, rootView or groupHeader is null or an exception is caught, and
     * true otherwise.
     */
    public boolean getMyGroupDevices(){  /// reads the group's devices from the local cache and renders them

        boolean result = true;
        Object[] args = new Object[1];
        args[0] = "TabPageGroup";
        String lm = String.format("%s.GetMyGroupDevices: ", args);
        try {

            if (this.groupInfo == null) return false;
            if (this.rootView == null) return false;
            if (this.groupHeader == null) return false;

            if (GroupSectionRenderer.sharedAppState == null) {
                GroupSectionRenderer.sharedAppState = app.currentState;
            }

            // The filter is RegGroupID equal to the group id, and the order is currentTag; e.g.
            // the default clause starts with Sys01HBTimeStamp_ms DESC.
            String groupArgs = String.format(app.locale,
                    "RegGroupID=%d", groupInfo.groupId);
            String tag = this.currentTag;
            if (app.locationConfig != null) {
                if (app.locationConfig.locTimeUtc != null) {
                    // Stored member locations are cleared once per newer location fix. With
                    // lastUpdate 1000 and a fix at 2000 they are cleared and lastUpdate becomes
                    // 2000, so a later call with the same fix leaves them alone.
                    if (this.groupInfo.lastUpdate < app.locationConfig.locTimeUtc.getTime()) {
                        app.database.members.clearGroupLocations(groupInfo.groupId);
                        this.groupInfo.lastUpdate = app.locationConfig.locTimeUtc.getTime();
                    }
                }
            }
            // The cursor goes to populateMembers on this thread, and this method does not close
            // it.
            final Cursor resultSet = app.database.members.query(groupArgs, tag, null);

            this.rootView.post(new Runnable() {
                @Override
                public void run() {
                    try {

                        groupToggle.setText(groupInfo.description);
                        groupToggle.setTextOff(groupInfo.description);
                        groupToggle.setTextOn(groupInfo.description);

                        memberToggle.setText(groupInfo.description);
                        memberToggle.setTextOff(groupInfo.description);
                        memberToggle.setTextOn(groupInfo.description);

                        selectedHeaderButton.setText(groupInfo.description);
                        selectedHeaderButton.setTextOff(groupInfo.description);
                        selectedHeaderButton.setTextOn(groupInfo.description);

                        // From here on groupInfo.countView is this page's status line, where the
                        // AsyncTasks write their results.
                        groupInfo.countView = statusText;

                    }catch (Exception ex) {
                        app.logError(lm + "vroot.post.run tbMyGroupPage.setText: ", ex, null);
                    }

                }
            });
            this.dateFormatter.currentTimestamp();
            // populateMembers runs on the calling thread, not inside the posted runnable.
            groupHeader.populateMembers(resultSet);

        }catch (Exception ex){
            app.logError(lm,ex, null);
            result = false;
        }
        return result;
    }

    /**
     * The owner or member toggle becomes selectedHeaderButton and is checked, but both toggles end
     * up hidden. The label then carries the group name, plus the section title and icon when a
     * section is active. The badges follow that section: hidden shows the off badge; otherwise the
     * on badge shows while the section is enabled. The method returns at once when the main
     * activity is gone.
     */
    public void updateMyGroupHeader(){
        /// updates the header title, toggle buttons and icons for the current section state

        Object[] args = new Object[1];
        args[0] = "TabPageGroup";
        String lm = String.format("%s.setMyMobilityGroupHeader: ", args);
        try {

            if (app.mainActivity == null) return;

            if (this.groupInfo.isOwner) {
                this.groupToggle.setVisibility(View.VISIBLE);
                this.memberToggle.setVisibility(View.GONE);
                this.selectedHeaderButton = this.groupToggle;
            } else {
                this.groupToggle.setVisibility(View.GONE);
                this.memberToggle.setVisibility(View.VISIBLE);
                this.selectedHeaderButton = this.memberToggle;
            }

            this.selectedHeaderButton.setChecked(true);
            this.memberToggle.setVisibility(View.GONE);
            this.groupToggle.setVisibility(View.GONE);

            this.groupToggle.setText(this.groupInfo.description);
            this.groupToggle.setTextOn(this.groupInfo.description);
            this.groupToggle.setTextOff(this.groupInfo.description);

            this.memberToggle.setText(this.groupInfo.description);
            this.memberToggle.setTextOn(this.groupInfo.description);
            this.memberToggle.setTextOff(this.groupInfo.description);

            this.selectedHeaderButton.setText(this.groupInfo.description);
            this.selectedHeaderButton.setTextOff(this.groupInfo.description);
            this.selectedHeaderButton.setTextOn(this.groupInfo.description);

            GroupSectionRenderer.SectionBase sectionState = null;
            if (groupHeader != null) {

                sectionState = groupHeader.findActiveSection();
                int showScanTag;
                int showBodyTag;

                if (sectionState == null) {
                    // With no active section, the two includes take the visibility stored in their
                    // tags. The tags must hold Integer visibility values, or the cast throws and
                    // the rest of the header update is skipped.
                    showScanTag = (int) this.groupHeader.IncludeGetHelp.getTag();
                    showBodyTag = (int) this.groupHeader.IncludeFreeTest.getTag();
                } else {
                    showScanTag = View.GONE;
                    showBodyTag = View.GONE;
                }

                this.groupHeader.IncludeGetHelp.setVisibility(showScanTag);
                this.groupHeader.IncludeFreeTest.setVisibility(showBodyTag);
            }

            // 32 dp in pixels, e.g. density 2 gives 64.
            int size = (int) (app.displayMetrics.density * 32.0F);

            /// the group icon is drawn from the group's three colours
            groupInfo.icon = app.colorHelper.getGroupIconDrawable(groupInfo.groupRow.iconName,
                    groupInfo.groupRow.colourA, groupInfo.groupRow.colourB, size,
                    groupInfo.isOwner
                            ? R.drawable.house1_24
                            : R.drawable.house2_24);

            setLeftDrawable(this.groupIcon, this.groupInfo.icon);

            if (sectionState != null) {
                String s = String.format("%s\n%s", groupInfo.description, sectionState.title);
                this.selectedHeaderButton.setVisibility(View.GONE);
                this.buttonRow.setVisibility(View.VISIBLE);
                setLeftDrawable(this.groupTitleLabel, sectionState.icon);
                this.groupTitleLabel.setText(s);
                // The right-hand drawable becomes the minus icon while a section is open, and the
                // settings icon when none is.
                this.setExpandedDrawable(this.groupIcon, true, app.colorHelper.settingsDrawable);
                this.groupIcon.setVisibility(View.VISIBLE);
                this.groupTitleLabel.setVisibility(View.VISIBLE);

                if (sectionState.hidden) {
                    this.groupBadgeOn.setVisibility(View.GONE);
                    this.groupBadgeOff.setVisibility(View.VISIBLE);
                } else {
                    if (sectionState.enabled) {
                        this.groupBadgeOn.setVisibility(View.VISIBLE);
                    } else {
                        this.groupBadgeOn.setVisibility(View.GONE);
                    }
                    this.groupBadgeOff.setVisibility(View.GONE);
                }

                // app.isLoaded also drives the close tip. The constructor's buttonRow click sets
                // it false and stores that under "show_txtSectionCloseTip", after which this
                // branch is not taken.
                if (app.isLoaded) {
                    app.colorHelper.setViewBackground(this.buttonRow, app.colorHelper.panelRoundAlphaMidHighlight);
                    this.closeTipText.setVisibility(View.VISIBLE);

                } else {
                    app.colorHelper.setViewBackground(this.buttonRow, app.colorHelper.panelRoundAlphaMid);
                    this.closeTipText.setVisibility(View.GONE);
                }

            } else {
                this.groupTitleLabel.setText(groupInfo.description);
                this.setExpandedDrawable(this.groupIcon, false, app.colorHelper.settingsDrawable);
                setLeftDrawable(this.groupTitleLabel, null);
                this.selectedHeaderButton.setVisibility(View.GONE);
                this.buttonRow.setVisibility(View.VISIBLE);
                this.groupIcon.setVisibility(View.VISIBLE);
                this.groupTitleLabel.setVisibility(View.VISIBLE);

                this.groupBadgeOn.setVisibility(View.GONE);
                this.groupBadgeOff.setVisibility(View.GONE);
                this.closeTipText.setVisibility(View.GONE);

                app.colorHelper.setViewBackground(this.buttonRow, app.colorHelper.panelRoundAlphaMid);

            }


        }catch (Exception ex){
            app.logError(lm,ex, null);
        }
    }


    public boolean headerEnabled = true;
    public View selectedView = null;
    /**
     * Page spinner, shown and hidden by setGroupWaitSpinner together with the main activity's
     * spinner.
     */
    public ProgressBar groupProgress;
    /** toggle opening the right drawer menu */
    public ToggleButton headerTaskToggle;
    /** toggle opening the main drawer menu */
    public ToggleButton headerLinkToggle;
    /** toggle refreshing the group devices */
    public ToggleButton headerStoryToggle;

    /**
     * Time of the last staleness check that went ahead; syncAndRedrawIfStale acts only when it is
     * more than 59 s old. It starts at 0, so the first check goes ahead.
     */
    public Long lastSyncStamp = 0L;
    /**
     * Time of the last device fetch, set after a member or time sync. syncAndRedrawIfStale
     * requests a member sync once it is more than 30 minutes old.
     */
    public Long lastFetchTime = 0L;

    /**
     * Runs dbSetGroupParamsRunnable on a new thread, so its server call stays off the caller's
     * thread.
     */
    public final Runnable saveCostOptionsRunnable = new Runnable() {
        public void run() {
            new Thread(dbSetGroupParamsRunnable).start();
        }
    };
    /**
     * Cancel of the cost options confirmation: the edited settings are dropped by copying them
     * again from the group's time window, as showGroupCostOptions does.
     */
    public final Runnable cancelCostOptionsRunnable = new Runnable() {
        public void run() {
            groupInfo.settings = groupInfo.copySettings(groupInfo.timeWindow);
        }
    };
    /**
     * Body of the page's sync thread. Under the attached guard it posts MainActivityLoader, shows
     * the spinner and colours the bar. It then runs the flagged steps in order: full sync (story
     * events, registration save, notifications), member sync, time sync, local redraw, opening the
     * members section, story events and tasks. The finally block ends the adapter session, frees
     * the guard, clears the sync flags and releases the busy toggles.
     */
    public final Runnable redrawLinks = new Runnable() {
        public void run() {
            String logPrefix = String.format("%s.Runnable_DB_SyncGroupDevicesALL_run: ", "TabPageGroup");
            if (app.mainActivity==null) return;
            // When a pass is already running, this call returns without touching anything.
            if (!attached) {
                attached = true;

                if (adapter==null) {
                    adapter = new LevDbSync(app.connectionFlags, app);
                }

                try {
                    if (rootView!=null) {
                        // MainActivityLoader is posted before any server work, so it reaches the
                        // UI thread first.
                        rootView.post(new MainActivityLoader(TabPageGroupFragment.this, logPrefix));

                        setGroupWaitSpinner(true);
                        dateFormatter.sleepMillis(200);
                        // Read on this thread into a final int for the posted runnable. A null
                        // themeColour throws here, and the pass goes straight to its catch and
                        // finally blocks.
                        final int pageColour = themeColour.intValue();
                        rootView.post(new Runnable() {
                            public void run() {
                                colourBar.setBackgroundColor(pageColour);
                            }
                        });

                        // a failed server check or fetch skips the remaining sync steps
                        syncSteps:
                        {
                            // Each flag is cleared before its step runs, so a failed step is not
                            // retried until a caller sets the flag again.
                            if (needsFullSync) {
                                needsFullSync = false;
                                boolean online = adapter.isOkToTalkToServer(logPrefix, DebugFlags.enabled);
                                if (!online) {
                                    break syncSteps;
                                }
                                // The registration is updated and saved, and story notifications
                                // recounted, only when syncStoryEvents reports true.
                                if (adapter.syncStoryEvents()) {
                                    app.registration.update(app.registration.value);
                                    app.registration.save(app.registration.value);
                                    app.refreshStoryNotifications(logPrefix.concat("SyncStoryEvents()"));
                                }
                            }
                            if (needsMemberSync) {
                                needsMemberSync = false;
                                boolean online = adapter.isOkToTalkToServer(logPrefix, DebugFlags.enabled);
                                // A failed check or refresh also skips the time sync step. Passing
                                // lastSyncTime keeps stored members after an earlier sync, while a
                                // null lastSyncTime becomes 0 and prunes.
                                if (!online || !refreshGroupDevices(lastSyncTime == null ? 0L : lastSyncTime)) {
                                    break syncSteps;
                                }
                                lastFetchTime = dateFormatter.nowMillis();
                                app.database.gotoTable.setLastFetch(groupInfo.groupId, lastFetchTime);
                                rootView.post(new GroupDevicesUpdater(TabPageGroupFragment.this, logPrefix));
                            }
                            if (needsTimeSync) {
                                needsTimeSync = false;
                                boolean online = adapter.isOkToTalkToServer(logPrefix, DebugFlags.enabled);
                                if (online && refreshGroupDevices(0L)) {
                                    // The same instant goes into cancelTime, lastRefreshTime and
                                    // lastFetchTime, restarting the 59 s, 12 h and 30 min windows
                                    // together.
                                    cancelTime = lastRefreshTime = lastFetchTime = dateFormatter.nowMillis();
                                    app.database.gotoTable.setRefreshed(groupInfo.groupId, lastRefreshTime);
                                    rootView.post(new ReloadDevicesRunnable(TabPageGroupFragment.this, logPrefix));
                                }
                            }
                        }
                        // Both refresh toggles stay checked through the local redraw and are
                        // released in the finally block.
                        setToggleBusy(headerStoryToggle, true);
                        if (app.mainActivity!=null) setToggleBusy(app.mainActivity.gpsToggle, true);
                        if (linkLoadPending) {
                            linkLoadPending = false;
                            lastLoadTime = dateFormatter.nowMillis();
                            if (app.mainActivity!=null) setToggleBusy(app.mainActivity.gpsToggle, true);

                            // The redraw order is registrations, the sync header text, members,
                            // places, a posted group redraw, the overlay and cache entry, then the
                            // tab highlights.
                            groupInfo.loadRegistrations();

                            redrawGroupHeader();
                            getMyGroupDevices();
                            populateGroupPlacesFromLocal();
                            rootView.post(new RedrawGroupRunnable(TabPageGroupFragment.this, logPrefix));
                            groupInfo.mapOverlay.refresh(groupInfo, false);
                            groupInfo.cacheEntry.refresh(groupInfo, false);

                            refreshGroupHighlight();
                        }
                        if (linkLoaded) {
                            linkLoaded = false;
                            rootView.post(new OpenMembersAllSectionRunnable(TabPageGroupFragment.this, logPrefix));
                        }
                        // Story events and tasks load on new threads of their own, which may still
                        // be running after this pass clears its busy state.
                        if (firstRun) {
                            firstRun = false;
                            if (app.mainActivity!=null) setToggleBusy(app.mainActivity.gpsToggle, true);
                            loadMyStoryEvents();
                        }
                        if (needsRefresh) {
                            needsRefresh = false;
                            if (app.mainActivity!=null) setToggleBusy(app.mainActivity.gpsToggle, true);
                            loadMyTasks();
                        }
                    }
                } catch (Exception e) {
                    app.logError(logPrefix, e, null);
                } finally {
                    // Runs on every exit from the guarded section, including failures and a
                    // labelled block left early.
                    adapter.endSession(logPrefix);
                    attached = false;
                    clearSyncFlags();
                    setToggleBusy(headerStoryToggle, false);
                    if (app.mainActivity!=null) setToggleBusy(app.mainActivity.gpsToggle, false);
                }
            }
        }
    };

    /** Starts the privacy level update on a background thread. */
    public Runnable privacyOffAction = new Runnable() {
        public void run() {
            String.format("%s.RunnableThread_SetPrivacyLevel.run: ", "TabPageGroup");
            new Thread(dbSetPrivacyRunnable).start();
        }
    };
    /**
     * Sends privacyFlags to the server under the destroyed guard, then redraws the overlay and
     * cache entry and turns the spinner on. A run that finds the guard already taken does nothing.
     */
    public final Runnable dbSetPrivacyRunnable = new Runnable() {
        public void run() {
            String logPrefix = String.format("%s.Runnable_DB_TMM_SetPrivacyLevel.run: ", "TabPageGroup");
            boolean ownsRun = false;
            try {
                if (!destroyed) {
                    destroyed = true;
                    ownsRun = true;
                    if (adapter.beginSession(logPrefix)) {
                        // privacyFlags is read when this runs. privacyCancelAction resets it to 0, and that
                        // reset affects any run that starts afterwards.
                        adapter.setPrivacyConsentFlags(groupInfo, privacyFlags);

                        groupInfo.mapOverlay.refresh(groupInfo, false);
                        groupInfo.cacheEntry.refresh(groupInfo, false);

                        setGroupWaitSpinner(true);
                    }
                }
            } catch (Exception e) {
                app.logError(logPrefix, e, null);
            } finally {
                // endSession runs on every pass that took the guard, including when
                // beginSession returned false.
                if (ownsRun) adapter.endSession(logPrefix);
            }
            // Released after the finally block, and only by the run that took the guard.
            if (ownsRun) destroyed = false;
        }
    };

    /**
     * Also the busy guard of GroupCostParametersTask.
     */
    public boolean isMapRendering = false;

    /** Set by the loader threads while an expanded section is being filled. */
    public void setMapRendering(boolean rendering) {
        isMapRendering = rendering;
    }

    /** Maps the route of the selected member. */
    public Runnable mapMemberRouteRunnable = new Runnable() {
        public void run() {
            String logPrefix = String.format("%s.MapMemberRouteRunnable.run: ", "TabPageGroup");
            try {
                // Uses GroupSectionRenderer.sharedAppState, which syncGroupDevicesFromDb and
                // getMyGroupDevices seed from app.currentState.
                mapMemberRoute(GroupSectionRenderer.sharedAppState);
            } catch (Exception e) {
                app.logError(logPrefix, e, null);
            }
        }
    };
    /**
     * Sends groupInfo's parameters to the server under the isDragging guard and turns the spinner
     * on once a session opens. The finally block ends the adapter session, and isDragging is
     * cleared after it on every run.
     */
    public final Runnable dbSetGroupParamsRunnable = new Runnable() {
        public void run() {
            String logPrefix = String.format("%s.Runnable_DB_TMM_SetGroupParameters.run: ", "TabPageGroup");
            try {
                if (!isDragging) {
                    isDragging = true;
                    if (adapter.beginSession(logPrefix)) {
                        adapter.setGroupParameters(groupInfo);
                        setGroupWaitSpinner(true);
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

    /**
     * Set by redrawThisGroupPage and syncAndRedrawThisGroupPage. redrawLinks clears it and posts
     * OpenMembersAllSectionRunnable.
     */
    public boolean linkLoaded = false;
    /**
     * Requests the local redraw step of redrawLinks: registrations, members, places, header and
     * highlights.
     */
    public boolean linkLoadPending = false;

    /**
     * Requests loadMyTasks from redrawLinks.
     */
    public boolean needsRefresh = false;
    /**
     * Requests the time sync step: a device refresh from 0, which also prunes stale members.
     */
    public boolean needsTimeSync = false;
    /**
     * Requests the full sync step: story events from the server.
     */
    public boolean needsFullSync = false;
    /**
     * Requests the member sync step: a device refresh since lastSyncTime.
     */
    public boolean needsMemberSync = false;

    /** pending request to reload the group page */
    public Runnable pendingRefresh = new Runnable() {
        @Override
        public void run() {
            // groupSettings true skips the 59 s check, memberOnly false asks for time and full
            // sync, and the last true flushes the service monitor's entries first.
            syncAndRedrawThisGroupPage(true, false, true);
        }
    };

    /** requests the SEND_SMS permission */
    public final Runnable finishRunnable = new Runnable() {
        public void run() {
            String logPrefix = String.format("%s.RunnableGrantPermissionSMS: ", "TabPageGroup");
            AppEventLogger.logEvent(app, logPrefix, logPrefix, "action RunnableGrantPermissionSMS", AppLogger.ACTION_EVENT);
            // 130 is the request code Android hands back with the permission result.
            PermissionRequester.request(app.mainActivity, new String[] {"android.permission.SEND_SMS"}, 130);
        }
    };

    public DatabaseHelper.GroupLinkTable.GroupLinkInfo linkItem = null;
    /**
     * Cleared by privacyCancelAction.
     */
    public Long privacyLevel;

    /**
     * Busy guard for GroupLinkUnblockTask.
     */
    public boolean isSyncingGroup = false;
    /**
     * Busy guard for DB_TMM_GroupLinkDelete_Task.
     */
    public boolean isDiary = false;
    /**
     * Busy guard for DB_TMM_GroupInviteDelete_Task.
     */
    public boolean hasPlaces = false;
    /**
     * Holds the "ShowAllMembers" preference through toggleAllMembers.
     */
    public boolean isDirty = false;
    /**
     * Busy guard for GroupDeleteTask.
     */
    public boolean isLoadingTasks = false;
    public boolean firstLoad = true;
    public boolean firstDisplay = true;
    public Long lastGroupId = null;
    /**
     * DB_TMM_GroupInviteCreate_Task reads this through groupInfo.tabPage. A value of 0 opens the
     * members section after an invite; null or any other value expands the group section.
     */
    public Long lastEventTime = null;
    /**
     * Set after a successful device sync and stored through gotoTable.updateLastSync.
     * redrawGroupHeader shows it, and the member sync step passes it on as the load time.
     */
    public Long lastSyncTime = null;

    /**
     * Screen width in pixels divided by scaledDensity, e.g. 1080 px at 3.0 gives 360.
     */
    public int colorIndex;


    /**
     * Builds the whole page when the fragment object is created. It takes the application context,
     * creates the adapter, reads the member sort preference, inflates tabfrag_group_well and wires
     * the header buttons. onCreateView only returns the view made here. Any exception is printed,
     * leaving the later fields unset.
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
                adapter = new LevDbSync(app.connectionFlags, app);
            }
            colorIndex = (int) (app.displayMetrics.widthPixels/app.displayMetrics.scaledDensity);
            // The second argument is the sort used when "MemberSort" has no stored value.
            currentTag = app.getPreference("MemberSort", "Sys01HBTimeStamp_ms DESC, MemberLabel ASC, Distance_km ASC, PlaceLabel ASC, TMM_ID DESC");
            dateFormatter.nowMillis();

            DrawableLoader.load(resources, com.torrenia.mobility.trustedelderlycare.R.drawable.levstonedotcom, null);

            View view = inflater.inflate(com.torrenia.mobility.trustedelderlycare.R.layout.tabfrag_group_well, null);

            // rootView and colourBar are the inner ll_tabfrag_group layout, not the inflated root;
            // the root only receives this fragment as its tag at the end.
            rootView = colourBar = (LinearLayout) view.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.ll_tabfrag_group);

            groupToggle = (ToggleButton) view.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbMyGroupPage);
            memberToggle = (ToggleButton) view.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbOtherGroupPage);
            groupToggle.setOnClickListener(new MyGroupPageClickListener(TabPageGroupFragment.this, logPrefix));

            memberToggle.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The toggle stays checked and the sections are rebuilt.
                    memberToggle.setChecked(true);
                    if (app.registration.debugLogging) app.logClick(logPrefix,"renderSectionsDefault via tbOtherGroupPage", AppLogger.UI_EVENT, com.torrenia.mobility.trustedelderlycare.R.id.tbOtherGroupPage);
                    groupHeader.refreshSections();
                }
            });
            closeTipText = (TextView) view.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.txtSectionCloseTip);
            closeTipText.setVisibility(View.GONE);
            buttonRow = (LinearLayout) view.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.llMyGroupPageLabel);
            app.colorHelper.setViewBackground(buttonRow, app.colorHelper.panelRoundAlphaMid);
            buttonRow.setVisibility(View.GONE);
            buttonRow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    // With the filters section open, the click returns to the default sections.
                    // Otherwise it closes the open section; while app.isLoaded is true, it first
                    // hides the close tip and saves false under "show_txtSectionCloseTip".
                    if (groupHeader.filtersSection.expanded) {
                        app.logClick(logPrefix, "pressed llMyGroupPageLabel (open myGroupSectionMenuGrid)", AppLogger.UI_EVENT, com.torrenia.mobility.trustedelderlycare.R.id.llMyGroupPageLabel);
                        groupHeader.showDefaultSections();
                        groupHeader.hideAllSections();
                        groupHeader.attachVisibleViews();
                    } else {
                        if (app.registration.debugLogging)
                            app.logClick(logPrefix, "renderSectionsDefault via llMyGroupPageLabel (close section)", AppLogger.UI_EVENT, com.torrenia.mobility.trustedelderlycare.R.id.llMyGroupPageLabel);
                        if (app.isLoaded) {
                            app.colorHelper.setViewBackground(buttonRow, app.colorHelper.panelRoundAlphaMid);
                            closeTipText.setVisibility(View.GONE);
                            app.isLoaded = false;
                            // commit writes the preference synchronously on the UI thread.
                            app.prefs.edit().putBoolean("show_txtSectionCloseTip", app.isLoaded).commit();
                        }
                        groupHeader.refreshSections();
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
                    costToggle.setChecked(false);
                    LevActivity_Main main = app.mainActivity;
                    int current = main.currentPage;
                    int last = main.lastPageIndex;
                    // wraps around to the first page after the last one
                    int startPage = (current >= last) ? main.currentMenuState : current + 1;
                    // Example with lastPageIndex 5: page 3 moves to page 4, and page 5 moves to
                    // the page index held in currentMenuState.
                    main.setCurrentPage(startPage);
                }
            });
            // A long press closes any open drawer and opens menuNavView instead of paging;
            // returning true stops the click from firing as well.
            costToggle.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    if (app.mainActivity==null) return true;
                    app.logClick(logPrefix, "long pressed tbNextGroupPage", AppLogger.UI_EVENT, com.torrenia.mobility.trustedelderlycare.R.id.tbNextGroupPage);
                    costToggle.setChecked(false);
                    app.mainActivity.drawerLayout.closeDrawers();
                    app.mainActivity.drawerLayout.openDrawer(app.mainActivity.menuNavView, true);
                    return true;
                }
            });

            headerTaskToggle = (ToggleButton) view.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbGroupPageRightMenu);
            headerTaskToggle.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (app.mainActivity==null) return;
                    app.logClick(logPrefix, "pressed tbGroupPageRightMenu", AppLogger.UI_EVENT, com.torrenia.mobility.trustedelderlycare.R.id.tbGroupPageRightMenu);
                    app.mainActivity.drawerLayout.closeDrawers();
                    // The toggle is unchecked again at once; it only opens menuNavView.
                    headerTaskToggle.setChecked(false);
                    app.mainActivity.drawerLayout.openDrawer(app.mainActivity.menuNavView, true);
                }
            });

            headerLinkToggle = (ToggleButton) view.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbGroupPageMainMenu);
            headerLinkToggle.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (app.mainActivity==null) return;
                    app.logClick(logPrefix, "pressed tbGroupPageMainMenu", AppLogger.UI_EVENT, com.torrenia.mobility.trustedelderlycare.R.id.tbGroupPageMainMenu);
                    app.mainActivity.drawerLayout.closeDrawers();
                    // The toggle is unchecked again at once; it only opens navigationView.
                    headerLinkToggle.setChecked(false);
                    app.mainActivity.drawerLayout.openDrawer(app.mainActivity.navigationView, true);
                }
            });

            headerStoryToggle = (ToggleButton) view.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbRefreshGroupDevices);
            headerStoryToggle.setTag(rootView);
            headerStoryToggle.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ToggleButton tb = (ToggleButton) v;
                    // The toggle stays checked as a busy sign until a sync pass unchecks it in
                    // redrawLinks' finally block.
                    tb.setChecked(true);
                    syncAndRedrawThisGroupPage(true, false, true);
                }
            });

            headerLayout= (LinearLayout) view.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.llSelectGroupDeviceInc);

            statusText= (TextView) view.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.txtError);

            scrollView = (NestedScrollView) view.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.svSelectMemberGrid);

            // Tags the inflated root with this fragment.
            view.setTag(this);

        } catch (Exception e) {
            // The exception is only printed, not logged through app, and the fields after the
            // failing line stay unset.
            e.printStackTrace();
        }

    }
    public TextView titleText;
    public TextView subtitleText;
    /**
     * Group images for story events, keyed by placeId and filled on the first lookup.
     */
    public HashMap<Long, Drawable> drawablesByPlace = new HashMap<>();
    /**
     * Avatars keyed by member id, shared by the member and actor icon and photo lookups. The first
     * drawable stored for an id is returned for that id afterwards, whichever of the four lookups
     * asks.
     */
    public HashMap<Long, AvatarDrawable> memberStatusCache = new HashMap<>();

	public static final int DEFAULT_TIMEOUT = 0;
    public int endIndex = 0;

    /**
     * Group link acted on by the block, unblock and delete tasks; it has to be set before one of
     * them runs.
     */
    public DatabaseHelper.GroupLinkTable.GroupLinkInfo currentEvent;

    public boolean hasAlerts;

    /**
     * Whether the member's TMM id is this device's.
     * A null id is never current. The comparison uses gId.intValue(), so only the low 32 bits of
     * the id count.
     */
    public boolean isCurrentGroupId(Long gId) {
        if (gId == null) return false;
        if (app.registration.tmmId == gId.intValue()) return true;
        else return false;
    }

    /**
     * Whether memberId is the signed-in member's id. A null id never is.
     */
    public boolean isCurrentMember(Long memberId) {
        if (memberId == null) return false;
        // Compared with equals, so a null current member id never matches.
        return memberId.equals(app.currentUser.memberId);
    }

    public boolean isGroupOwner() {
        return groupInfo.isOwner;
    }

    public boolean isGroupHidden() {
        if (groupInfo.isHidden) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the view built in the constructor; inflater, container and saved state are not used.
     * It returns null when rootView is unset, e.g. when construction failed before assigning it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String TAGG = "TabPageGroup".concat(".onCreateView: ");
        if (rootView == null) return null;
        else return rootView;
    }

    /**
     * Starts a sync pass unless forcedLoad is false and the page loaded within the last 59 s. E.g.
     * with lastLoadTime 30 s ago and forcedLoad false, firstRun, linkLoaded and linkLoadPending go
     * false and no thread starts, although needsTimeSync may still be set for a later pass. The
     * first-update notice is shown once, and its preference is saved.
     */
    public void redrawThisGroupPage(boolean forcedLoad) {
        String.format("%s.RedrawThisGroupPage: ", "TabPageGroup");
        if (groupInfo == null) return;
        boolean needsLoad = true;
        if (!forcedLoad) {
            if (lastLoadTime != null) {
                long age = dateFormatter.millisSince(lastLoadTime);
                if (age <= 59000L) {
                    needsLoad = false;
                }
            }
        }
        firstRun = needsLoad;
        linkLoaded = needsLoad;
        linkLoadPending = needsLoad;
        needsFullSync = false;
        needsMemberSync = false;
        // A zero colour4 asks for a time sync on this pass.
        needsTimeSync = (groupInfo.colour4 == 0) ? true : false;
        if (needsLoad) startGroupSyncThread();
        if (app.isFirstDataUpdate) {
            app.isFirstDataUpdate = false;
            app.prefs.edit().putBoolean("FirstDataUpdate", app.isFirstDataUpdate).commit();
            String msg0 = resources.getString(R.string.toast_prompt_first_update);
            String title = resources.getString(R.string.app_name);
            String btn1 = resources.getString(R.string.btn_ok);
            new YesNoDialog(title, null, msg0, null, btn1, null, null, null, null, null, app.mainActivity, null);
        }
    }

    /**
     * Queues a sync plus the local redraw: true asks for a member sync since lastSyncTime, false
     * for a full time sync. Invite create and accept pass true; invite deny, invite delete and
     * member delete pass false.
     */
    public void requestGroupSync(boolean singleMember) {
        String.format("%s.DB_SyncGroupDevicesALL.run: ", "TabPageGroup");
        if (singleMember) {
            needsMemberSync = true;
        } else {
            needsTimeSync = true;
        }
        linkLoadPending = true;
        startGroupSyncThread();
    }

    /**
     * Rebuilds the sections when this page's refreshCounter differs from the activity's
     * groupViewMode: a new vertical GroupSectionRenderer on headerLayout, then a forced redraw and
     * a place reselection.
     */
    public void switchViewMode() {
        String.format("%s.SwitchViewModeForThisGroupPage: ", "TabPageGroup");
        if (app.mainActivity == null) return;
        if (refreshCounter == app.mainActivity.groupViewMode) return;
        if (groupInfo == null) return;
        groupHeader = new GroupSectionRenderer(this, "vertical", headerLayout, mapMemberRouteRunnable);
        // active2 is set before the redraw, and passing true skips redrawThisGroupPage's 59 s
        // check.
        active2 = true; redrawThisGroupPage(true);
        groupHeader.placesSection.refreshSelection();
    }

    /**
     * Queues a server sync and redraw. With groupSettings false, the sync steps are skipped within
     * 59 s of cancelTime. memberOnly picks a member sync; otherwise time and full sync are queued.
     * linkLoaded is always set and firstRun cleared, so even a skipped sync reopens the members
     * section. E.g. with groupSettings false and cancelTime 20 s ago, no sync flags and no local
     * redraw are set, and only the members section step runs.
     */
    public void syncAndRedrawThisGroupPage(boolean groupSettings, boolean memberOnly, boolean flushServiceEntries) {
        String.format("%s.SyncAndRedrawThisGroupPage: ", "TabPageGroup");
        if (flushServiceEntries) {
            LevService_Monitor monitor = app.serviceMonitor;
            if (monitor != null) monitor.flushEntries(true);
        }
        boolean needsLoad = true;
        if (!groupSettings) {
            if (cancelTime != null) {
                long age = dateFormatter.millisSince(cancelTime);
                if (age <= 59000L) {
                    needsLoad = false;
                }
            }
        }
        if (memberOnly) {
            needsMemberSync = needsLoad;
            needsTimeSync = false;
            needsFullSync = false;
        } else {
            needsMemberSync = false;
            needsTimeSync = needsLoad;
            needsFullSync = needsLoad;
        }
        firstRun = false;
        linkLoaded = true;
        linkLoadPending = needsLoad;
        startGroupSyncThread();
    }

    /**
     * Worked case: a last check 2 min ago, a refresh 1 h ago, a non-zero colour4 and a fetch 45
     * min ago lead to a member-only sync without flushing. Within 59 s of the last check nothing
     * happens and lastSyncStamp stays. A zero colour4 makes refreshGroup true at any refresh age.
     * Once past 59 s, lastSyncStamp moves on even when neither sync is due.
     */
    public void syncAndRedrawIfStale() {
        String.format("%s.SyncAndRedrawThisGroupPageIfStale: ", "TabPageGroup");
        // Thresholds: 59 s since last sync, 12 h since last refresh, 30 min since last fetch
        boolean firstLoad = false;
        long syncAge = dateFormatter.millisSince(lastSyncStamp);
        if (syncAge > 59000L) firstLoad = true;
        boolean refreshGroup = false;
        long refreshAge = dateFormatter.millisSince(lastRefreshTime);
        if (refreshAge <= 43200000L && groupInfo.colour4 != 0) {
            refreshGroup = false;
        } else {
            refreshGroup = true;
        }
        boolean fetchRequired = false;
        long fetchAge = dateFormatter.millisSince(lastFetchTime);
        if (fetchAge > 1800000L) fetchRequired = true;
        if (firstLoad) {
            lastSyncStamp = dateFormatter.nowMillis();
            if (refreshGroup) syncAndRedrawThisGroupPage(true, false, true);
            else if (fetchRequired) syncAndRedrawThisGroupPage(true, true, false);
        }
    }

    /**
     * Returns the rounded group image for a story event, cached by placeId after the first lookup.
     * The link is found by the event's group and place. When no link exists, null is returned and
     * nothing is cached, so the lookup repeats on the next bind. Null also comes back when the
     * main activity is gone.
     */
    public Drawable getCachedGroupImageStoryEvent(DatabaseHelper.StoryEventTable.StoryEvent storyEvent, int w, int h) {
        if (app.mainActivity == null) {
            String.format("%s.getCachedRoundedGroupImageStoryEvent: ", "TabPageGroup");
            return null;
        } else {
            Long gid = storyEvent.placeId;
            Drawable drawable = drawablesByPlace.get(gid);
            if (drawable == null) {
                DatabaseHelper.GroupLinkTable.GroupLinkInfo groupLinkInfo = app.database.groupLinks.findLink(storyEvent.groupId, storyEvent.placeId);
                if (groupLinkInfo == null) return null;
                drawable = app.colorHelper.getRoundedGroupImage(groupLinkInfo, w, h);
                drawablesByPlace.put(gid, drawable);
            }
            return drawable;
        }
    }

    /**
     * Returns the member's thumbnail icon, cached by memberId; userKey is used only while the id
     * is not yet cached.
     */
    public AvatarDrawable getCachedMemberIconStoryEvent(DatabaseHelper.StoryEventTable.StoryEvent storyEvent, String userKey) {
        if (app.mainActivity == null) {
            String.format("%s.getCachedRoundedMemberIconStoryEvent: ", "TabPageGroup");
            return null;
        } else {
            Long idKey = storyEvent.memberId;
            AvatarDrawable avatarDrawable = memberStatusCache.get(idKey);
            if (avatarDrawable == null) {
                avatarDrawable = app.colorHelper.getRoundedThumbnailStoryEvent(storyEvent.memberIcon, userKey);
                memberStatusCache.put(idKey, avatarDrawable);
            }
            return avatarDrawable;
        }
    }

    /**
     * Returns the member's photo, decoded from Base64 and rounded, cached by memberId in the same
     * map as the icons.
     */
    public AvatarDrawable getCachedMemberPhotoStoryEvent(DatabaseHelper.StoryEventTable.StoryEvent storyEvent) {
        if (app.mainActivity == null) {
            String.format("%s.getCachedRoundedMemberPhotoStoryEvent: ", "TabPageGroup");
            return null;
        } else {
            Long idKey = storyEvent.memberId;
            AvatarDrawable avatarDrawable = memberStatusCache.get(idKey);
            if (avatarDrawable == null) {
                avatarDrawable = app.colorHelper.roundBitmapStoryEvent(app.colorHelper.getSmallBitmapFromBase64(storyEvent.memberPhoto));
                memberStatusCache.put(idKey, avatarDrawable);
            }
            return avatarDrawable;
        }
    }

    /**
     * Actor icon keyed by objectMemberId; colorKey is used only on a cache miss.
     */
    public AvatarDrawable getCachedObjectMemberIconStoryEvent(DatabaseHelper.StoryEventTable.StoryEvent storyEvent, String colorKey) {
        if (app.mainActivity == null) {
            String.format("%s.getCachedRoundedObjectMemberIconStoryEvent: ", "TabPageGroup");
            return null;
        } else {
            Long idKey = storyEvent.objectMemberId;
            AvatarDrawable avatarDrawable = memberStatusCache.get(idKey);
            if (avatarDrawable == null) {
                avatarDrawable = app.colorHelper.getRoundedThumbnailStoryEvent(storyEvent.objectMemberIcon, colorKey);
                memberStatusCache.put(idKey, avatarDrawable);
            }
            return avatarDrawable;
        }
    }

    /**
     * Actor photo keyed by objectMemberId in the shared map.
     */
    public AvatarDrawable getCachedObjectMemberPhotoStoryEvent(DatabaseHelper.StoryEventTable.StoryEvent storyEvent) {
        if (app.mainActivity == null) {
            String.format("%s.getCachedRoundedObjectMemberPhotoStoryEvent: ", "TabPageGroup");
            return null;
        } else {
            Long idKey = storyEvent.objectMemberId;
            AvatarDrawable avatarDrawable = memberStatusCache.get(idKey);
            if (avatarDrawable == null) {
                avatarDrawable = app.colorHelper.roundBitmapStoryEvent(app.colorHelper.getSmallBitmapFromBase64(storyEvent.objectMemberPhoto));
                memberStatusCache.put(idKey, avatarDrawable);
            }
            return avatarDrawable;
        }
    }

    /**
     * Returns "<expires>: <date>" when createdMillis lies in the future and "<expired>: <date>"
     * otherwise, with the date pattern chosen by chooseDateFormat. A null createdMillis throws on
     * unboxing.
     */
    public String formatExpiryText(LevActivity_Main.MobilityGroup.DisplaySettings displaySettings) {
        StringBuilder expiryText = new StringBuilder();
        long createdAt = displaySettings.createdMillis;
        long now = dateFormatter.nowMillis();
        if (createdAt > now) {
            String expires = resources.getString(R.string.yesno_expires);
            expiryText.append(expires).append(": ");
        } else {
            String expired = resources.getString(R.string.yesno_expired);
            expiryText.append(expired).append(": ");
        }
        String mediumDate = dateFormatter.formatWithPattern(displaySettings.createdMillis.longValue(),
                dateFormatter.chooseDateFormat(displaySettings.createdMillis));
        expiryText.append(mediumDate);
        return expiryText.toString();
    }

    /**
     * Builds maxEvents followed by the users word (while app.isWaiting) or the members word, then
     * maxStories followed by the places word. It then adds ", Option1", ", Option2" or ", Option3"
     * for each of colorIndex, flagsB and flagsC that is non-zero. The separators after the words
     * come from ResourceAppender.
     */
    public String formatGroupSummary(LevActivity_Main.MobilityGroup.DisplaySettings displaySettings) {
        StringBuilder summary = new StringBuilder();
        summary.append(displaySettings.maxEvents).append(" ");
        if (app.isWaiting) {
            ResourceAppender.appendResource(resources, R.string.users_lc, summary, ", ");
        } else {
            ResourceAppender.appendResource(resources, R.string.members_lc, summary, ", ");
        }
        summary.append(displaySettings.maxStories).append(" ");
        ResourceAppender.appendResource(resources, R.string.places_lc, summary, " ");
        if (displaySettings.colorIndex != 0) summary.append(", ").append("Option1");
        if (displaySettings.flagsB != 0) summary.append(", ").append("Option2");
        if (displaySettings.flagsC != 0) summary.append(", ").append("Option3");
        return summary.toString();
    }

    /**
     * Removes only the bottom compound drawable and keeps the other three.
     */
    public void clearBottomDrawable(TextView textView, Drawable empty) {
        Drawable[] drawables = textView.getCompoundDrawables();
        textView.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], drawables[2], null);
    }

    /**
     * Posts setChecked to the UI thread, so background passes can call it; it does nothing when
     * rootView is null.
     */
    public final void setToggleBusy(ToggleButton toggle, boolean checked) {
        String TAGG = String.format("%s.setChecked: ", "TabPageGroup");
        if (rootView == null) return;
        rootView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    toggle.setChecked(checked);
                } catch (Exception e) {
                    app.logException(TAGG.concat("vroot.post.run: "), e, null);
                }
            }
        });
    }

    /**
     * Swaps only the right-hand drawable: minusDrawable when expanded, otherwise the one passed
     * in.
     */
    public void setExpandedDrawable(TextView textView, boolean expanded, Drawable collapsed) {
        String.format("%s.setExpandedDrawable: ", "TabPageGroup");
        if (app.mainActivity == null) return;
        Drawable[] drawables = textView.getCompoundDrawables();
        Drawable replace = collapsed;
        if (expanded) replace = app.colorHelper.minusDrawable;
        textView.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], replace, drawables[3]);
    }

    /**
     * Clears only the member sync, time sync and local redraw flags, then hides the spinner;
     * needsFullSync, firstRun, linkLoaded and needsRefresh keep their values.
     */
    public void clearSyncFlags() {
        needsMemberSync = false;
        needsTimeSync = false;
        linkLoadPending = false;
        setGroupWaitSpinner(false);
    }

    /**
     * getCompoundDrawables returns left, top, right and bottom in that order. Each of these
     * setters replaces one slot, keeps the other three, and sizes all four at their intrinsic
     * bounds.
     */
    public void setLeftDrawable(TextView textView, Drawable drawable) {
        Drawable[] drawables = textView.getCompoundDrawables();
        textView.setCompoundDrawablesWithIntrinsicBounds(drawable, drawables[1], drawables[2], drawables[3]);
    }

    public void setTopDrawable(TextView textView, Drawable drawable) {
        Drawable[] drawables = textView.getCompoundDrawables();
        textView.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawable, drawables[2], drawables[3]);
    }

    /**
     * A null policy re-reads "MemberSort", using the current clause as the default. The preference
     * is written on every call, and the result tells whether the clause changed.
     */
    public boolean checkMemberSort(String policy) {
        if (policy == null) policy = app.getPrefString("MemberSort", currentTag);
        boolean changed = true;
        if (currentTag.equals(policy)) changed = false;
        currentTag = policy;
        SharedPreferences.Editor editor = app.prefs.edit();
        editor.putString("MemberSort", currentTag);
        editor.commit();
        return changed;
    }

    /**
     * Each call starts a new thread running EventsRefreshRunnable.
     */
    public void loadMyStoryEvents() {
        String TAGG = String.format("%s.GetMyStoryEvents: ", "TabPageGroup");
        new Thread(new EventsRefreshRunnable(this, TAGG)).start();
    }

    public void setRightDrawable(TextView textView, Drawable drawable) {
        Drawable[] drawables = textView.getCompoundDrawables();
        textView.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], drawable, drawables[3]);
    }

    /**
     * Each call starts a new thread running FilterRefreshRunnable.
     */
    public void loadMyTasks() {
        String TAGG = String.format("%s.GetMyTasks: ", "TabPageGroup");
        new Thread(new FilterRefreshRunnable(this, TAGG)).start();
    }

    /**
     * A null argument reloads "ShowAbsTimestamps", using the current value as the default. E.g. a
     * current false and an argument of true returns true and stores true. The preference is
     * written on every call.
     */
    public boolean toggleAbsTimestamps(Boolean enabled) {
        if (enabled == null) enabled = app.getPrefBoolean("ShowAbsTimestamps", isCancelled);
        boolean changed = isCancelled != enabled;
        isCancelled = enabled;
        SharedPreferences.Editor editor = app.prefs.edit();
        editor.putBoolean("ShowAbsTimestamps", isCancelled);
        editor.commit();
        return changed;
    }

    /**
     * Same pattern as toggleAbsTimestamps, for "ShowAllMembers" held in isDirty.
     */
    public boolean toggleAllMembers(Boolean enabled) {
        if (enabled == null) enabled = app.getPrefBoolean("ShowAllMembers", isDirty);
        boolean changed = isDirty != enabled;
        isDirty = enabled;
        SharedPreferences.Editor editor = app.prefs.edit();
        editor.putBoolean("ShowAllMembers", isDirty);
        editor.commit();
        return changed;
    }

    /**
     * Posts the change to the UI thread and shows or hides both the page spinner and the main
     * activity's; rootView has to be set.
     */
    public void setGroupWaitSpinner(final Boolean show) {
        String TAGG = String.format("%s.showWaitSpinnerGroup: ", "TabPageGroup");
        rootView.post(new Runnable() {
            @Override
            public void run() {
                if (app.mainActivity == null) {
                    return;
                }
                try {
                    groupProgress.setVisibility(show ? View.VISIBLE : View.GONE);

                    app.mainActivity.showWaitSpinner(show);
                } catch (Exception e) {
                    app.logException(TAGG.concat("vroot.post.run: "), e, null);
                }
            }
        });
    }

    /**
     * Starts redrawLinks on a new thread when the main activity is present, its prerequisites
     * hold, the view mode matches and syncing is not paused. A failed prerequisite or paused
     * syncing clears the pending flags; a mode mismatch clears them and rebuilds the sections
     * instead.
     */
    public void startGroupSyncThread() {
        String.format("%s.startnewThread_DB_SyncGroupDevicesALL: ", "TabPageGroup");
        if (app.mainActivity == null) return;
        if (!app.mainActivity.checkPrerequisites()) {
            clearSyncFlags();
            return;
        }
        if (refreshCounter != app.mainActivity.groupViewMode) {
            clearSyncFlags();
            switchViewMode();
            return;
        }
        if (!app.syncPaused) {
            // No thread starts while a pass is running. Flags set for this request are then seen
            // by that pass only if it has not yet reached their step.
            if (!attached) new Thread(redrawLinks).start();
        } else {
            clearSyncFlags();
        }
    }

    /**
     * Fetches the group's cost parameters in three steps. onPreExecute shows the spinner, sets
     * statusText's hint to the select label and opens its own LevDbSync. doInBackground calls the
     * server under isMapRendering and closes that connection. onPostExecute stores the code and
     * text in groupInfo and then either opens the cost options or shows the text.
     */
    public class GroupCostParametersTask extends AsyncTask {

        public String selectLabel;
        public DbTmmService.CallResult result;
        public LevDbSync dbSync = null;

        public GroupCostParametersTask(MyGroupPageClickListener listener) {
            String select0 = resources.getString(R.string.toast_selecting);
            selectLabel = resources.getString(R.string.btn_select);
        }

        @Override
        public Object doInBackground(Object[] arrayOfObject) {
            String TAGG = "TabPageGroup".concat(".DB_TMM_Select_GroupCostParameters_Task.doInBackground: ");
            String message0 = null;
            try {
                // A task started while another is running returns the "select in progress" message
                // without calling the server.
                if (isMapRendering) {
                    message0 = resources.getString(R.string.toast_select_in_progress);
                } else {
                    isMapRendering = true;
                    boolean connected = dbSync.connect(TAGG);
                    if (!connected) {
                        message0 = resources.getString(R.string.toast_no_network);
                    } else {
                        result = dbSync.selectGroupCostParameters(groupInfo);
                        if (result == null) message0 = resources.getString(R.string.toast_problem_database);
                    }
                }
            } catch (Exception neterro) {
                message0 = resources.getString(R.string.toast_problem_network);
                app.logException(TAGG, neterro, null);
            } finally {
                dbSync.close(TAGG);
            }
            isMapRendering = false;
            return message0;
        }

        @Override
        public void onPostExecute(Object output) {
            String messageN = (String) output;
            String TAGG = "TabPageGroup".concat(".DB_TMM_Select_GroupCostParameters_Task.onPostExecute: ");
            try {
                app.mainActivity.showWaitSpinner(false);
                // The server's code becomes memberCount and its text becomes noteText before the
                // view is updated.
                if (result != null) {
                    groupInfo.memberCount = result.code;
                    groupInfo.noteText = result.text;
                }
                // A failure shows "<hint>: <message>", where the hint is the select label set in
                // onPreExecute. A positive code hides the line and opens the cost options, and any
                // other result shows noteText.
                if (messageN != null) {
                    groupInfo.countView.setVisibility(View.VISIBLE);
                    String statusHint = (statusText.getHint() == null) ? "" : statusText.getHint().toString();
                    groupInfo.countView.setText(statusHint.concat(": ").concat(messageN));
                } else if (result != null && result.code > 0) {
                    groupInfo.countView.setVisibility(View.GONE);
                    groupInfo.countView.setText(groupInfo.noteText);
                    showGroupCostOptions();
                } else {
                    groupInfo.countView.setVisibility(View.VISIBLE);
                    groupInfo.countView.setText(groupInfo.noteText);
                }
            } catch (Exception e) {
                String message0 = resources.getString(R.string.toast_problem_results);
                app.logException(TAGG, e, null);
            }
        }

        @Override
        public void onPreExecute() {
            String TAGG = "TabPageGroup".concat(".DB_TMM_Select_GroupCostParameters_Task.onPreExecute: ");
            if (app.mainActivity == null) return;
            try {
                app.mainActivity.showWaitSpinner(true);
                statusText.setHint(selectLabel);
                dbSync = new LevDbSync(app.connectionFlags, app);
            } catch (Exception e) {
                app.logException(TAGG, e, null);
            }
        }
    }

    /**
     * Deletes the group on the server under the isLoadingTasks guard. onPreExecute shows the
     * spinner and collapses the story section. On a positive code, onPostExecute records the group
     * in app.switchGroupId, sets app.isSwitching and calls runInBackground on the main activity.
     */
    public class GroupDeleteTask extends AsyncTask {

        public DbTmmService.CallResult result;

        public GroupDeleteTask(MyGroupPageClickListener listener) {
        }

        @Override
        public Object doInBackground(Object[] arrayOfObject) {
            String TAGG = "TabPageGroup".concat(".DB_TMM_GroupDelete_Task.doInBackground: ");
            String message0 = null;
            try {
                if (isLoadingTasks) {
                    message0 = resources.getString(R.string.toast_group_delete_in_progress);
                } else {
                    isLoadingTasks = true;
                    boolean connected = adapter.connect(TAGG);
                    if (!connected) {
                        message0 = resources.getString(R.string.toast_no_network);
                    } else {
                        result = adapter.groupDelete(groupInfo);
                        if (result == null) message0 = resources.getString(R.string.toast_problem_database);
                    }
                }
            } catch (Exception neterro) {
                message0 = resources.getString(R.string.toast_problem_network);
                app.logException(TAGG, neterro, null);
            } finally {
                adapter.close(TAGG);
            }
            isLoadingTasks = false;
            return message0;
        }

        @Override
        public void onPostExecute(Object output) {
            String messageN = (String) output;
            String TAGG = "TabPageGroup".concat(".DB_TMM_GroupDelete_Task.onPostExecute: ");
            if (app.mainActivity == null) return;
            try {
                app.mainActivity.showWaitSpinner(false);
                if (messageN != null) {
                    statusText.setVisibility(View.VISIBLE);
                    String statusHint = (statusText.getHint() == null) ? "" : statusText.getHint().toString();
                    statusText.setText(statusHint.concat(": ").concat(messageN));
                } else if (result.code <= 0) {
                    // messageN is null only when the server call returned a result, so result is
                    // set in this branch.
                    groupInfo.countView.setVisibility(View.VISIBLE);
                    groupInfo.countView.setText(groupInfo.noteText);
                } else {
                    groupInfo.countView.setVisibility(View.VISIBLE);
                    groupInfo.countView.setText(groupInfo.noteText);
                    app.switchGroupId = groupInfo.groupId;
                    app.isSwitching = true;
                    app.mainActivity.runInBackground();
                }
            } catch (Exception e) {
                app.logException(TAGG, e, null);
            }
        }

        @Override
        public void onPreExecute() {
            String TAGG = "TabPageGroup".concat(".DB_TMM_GroupDelete_Task.onPreExecute: ");
            if (app.mainActivity == null) return;
            try {
                app.mainActivity.showWaitSpinner(true);
                pageOwner.groupHeader.storySection.tryCollapse();
            } catch (Exception e) {
                app.logException(TAGG, e, null);
            }
        }
    }

    public static final int CLASS_ID = 0;

    /**
     * Deletes the link held in currentEvent on the server under the isDiary guard. A positive code
     * while the links section is open posts MemberIconGridClickTask.
     */
    public class DB_TMM_GroupLinkDelete_Task extends AsyncTask {
        public final TabPageGroupFragment owner = TabPageGroupFragment.this;
        public DbTmmService.CallResult result;

        /**
         * called first (obviously)
         */
        @Override
        public void onPreExecute() {
            int classId = CLASS_ID;
            String logTag = "TabPageGroup" + ".DB_TMM_GroupLinkDelete_Task.onPreExecute: ";
            LevActivity_Main mainActivity = app.mainActivity;

            if (mainActivity == null) {
                return;
            }

            try {
                mainActivity.showWaitSpinner(true);
            } catch (Exception e) {
                app.logException(logTag, e, null);
            }
        }

        @Override
        public Object doInBackground(Object[] params) {
            Object[] args = params;
            int classId = CLASS_ID;
            String logTag = "TabPageGroup" + ".DB_TMM_GroupLinkDelete_Task.doInBackground: ";
            String errorMessage = null;

            try {
                if (isDiary) {
                    errorMessage = resources.getString(R.string.toast_grouplink_delete_in_progress);
                } else {
                    isDiary = true;

                    // A failed connection check is reported as "no network"; release runs in the
                    // finally block either way.
                    if (!adapter.checkConnection(logTag)) {
                        errorMessage = resources.getString(R.string.toast_no_network);
                    } else {
                        result = adapter.groupLinkDelete(groupInfo, currentEvent);

                        if (result == null) {
                            errorMessage = resources.getString(R.string.toast_problem_database);
                        }
                    }
                }
            } catch (Exception e) {
                errorMessage = resources.getString(R.string.toast_problem_network);
                app.logException(logTag, e, null);
            } finally {
                adapter.release(logTag);
            }

            isDiary = false;

            return errorMessage;
        }

        @Override
        public void onPostExecute(Object errorMessage) {
            int classId = CLASS_ID;
            String logTag = "TabPageGroup" + ".DB_TMM_GroupLinkDelete_Task.onPostExecute: ";
            LevActivity_Main mainActivity = app.mainActivity;

            if (mainActivity == null) {
                return;
            }

            try {
                mainActivity.showWaitSpinner(false);

                if (errorMessage != null) {
                    statusText.setVisibility(View.VISIBLE);
                    CharSequence charSequence = statusText.getHint();
                    String statusHint = charSequence == null ? "" : charSequence.toString();
                    statusText.setText(statusHint.concat(": ").concat((String) errorMessage));
                } else {
                    // A null errorMessage means the call returned a result, so result is non-null
                    // in this branch.
                    if (result.code <= 0) {
                        groupInfo.countView.setVisibility(View.VISIBLE);
                        groupInfo.countView.setText(groupInfo.noteText);
                    } else {
                        groupInfo.countView.setVisibility(View.VISIBLE);
                        groupInfo.countView.setText(groupInfo.noteText);

                        if (app.mainActivity != null
                                && groupHeader.groupLinksSection.expanded) {
                            groupHeader.rootView.post(new MemberIconGridClickTask(DB_TMM_GroupLinkDelete_Task.this, logTag));
                        }
                    }
                }
            } catch (Exception e) {
                app.logException(logTag, e, null);
            }
        }
    }

    /**
     * Creates a member invite on the server under the isDragging guard, which
     * dbSetGroupParamsRunnable also uses.
     */
    public class DB_TMM_GroupInviteCreate_Task extends AsyncTask {
        public DbTmmService.CallResult result;

        /**
         * called first (obviously)
         */
        @Override
        public void onPreExecute() {
            int classId = CLASS_ID;
            String logTag = "TabPageGroup" + ".DB_TMM_GroupInviteCreate_Task.onPreExecute: ";
            LevActivity_Main mainActivity = app.mainActivity;

            if (mainActivity == null) {
                return;
            }

            try {
                mainActivity.showWaitSpinner(true);
            } catch (Exception e) {
                app.logException(logTag, e, null);
            }
        }

        @Override
        public Object doInBackground(Object[] params) {
            Object[] args = params;
            int classId = CLASS_ID;
            String logTag = "TabPageGroup" + ".DB_TMM_GroupInviteCreate_Task.doInBackground: ";
            String errorMessage = null;

            try {
                if (isDragging) {
                    errorMessage = resources.getString(R.string.toast_invite_create_in_progress);
                } else {
                    isDragging = true;

                    if (!adapter.checkConnection(logTag)) {
                        errorMessage = resources.getString(R.string.toast_no_network);
                    } else {
                        result = adapter.groupMemberInviteCreate(groupInfo);

                        if (result == null) {
                            errorMessage = resources.getString(R.string.toast_problem_database);
                        }
                    }
                }
            } catch (Exception e) {
                errorMessage = resources.getString(R.string.toast_problem_network);
                app.logException(logTag, e, null);
            } finally {
                adapter.release(logTag);
            }

            isDragging = false;

            return errorMessage;
        }

        @Override
        public void onPostExecute(Object errorMessage) {
            int classId = CLASS_ID;
            String logTag = "TabPageGroup" + ".DB_TMM_GroupInviteCreate_Task.onPostExecute: ";
            LevActivity_Main mainActivity = app.mainActivity;

            if (mainActivity == null) {
                return;
            }

            try {
                mainActivity.showWaitSpinner(false);

                if (errorMessage != null) {
                    statusText.setVisibility(View.VISIBLE);
                    CharSequence charSequence = statusText.getHint();
                    String statusHint = charSequence == null ? "" : charSequence.toString();
                    statusText.setText(statusHint.concat(": ").concat((String) errorMessage));
                } else {
                    if (result.code <= 0) {
                        groupInfo.countView.setVisibility(View.VISIBLE);
                        groupInfo.countView.setText(groupInfo.noteText);
                    } else {
                        groupInfo.countView.setVisibility(View.VISIBLE);
                        groupInfo.countView.setText(groupInfo.noteText);

                        // On success, every section of groupInfo.tabPage closes and one reopens:
                        // the members section when lastEventTime is 0, otherwise the group
                        // section. A member sync is then requested.
                        groupInfo.tabPage.groupHeader.hideAllSections();
                        Long tabPageLastEventTime = groupInfo.tabPage.lastEventTime;
                        if (tabPageLastEventTime == null) {
                            groupInfo.tabPage.groupHeader.groupSection.expand();
                        } else if (tabPageLastEventTime.longValue() == 0L) {
                            groupInfo.tabPage.groupHeader.membersSection.openSection();
                        } else {
                            groupInfo.tabPage.groupHeader.groupSection.expand();
                        }
                        requestGroupSync(true);
                    }
                }
            } catch (Exception e) {
                app.logException(logTag, e, null);
            }
        }
    }

    /**
     * Accepts the group's invite on the server under the hasLinks guard; a positive code requests
     * a member sync.
     */
    public class DB_TMM_GroupInviteAccept_Task extends AsyncTask {
        public DbTmmService.CallResult result;

        /**
         * called first (obviously)
         */
        @Override
        public void onPreExecute() {
            int classId = CLASS_ID;
            String logTag = "TabPageGroup" + ".DB_TMM_GroupInviteAccept_Task.onPreExecute: ";
            LevActivity_Main mainActivity = app.mainActivity;

            if (mainActivity == null) {
                return;
            }

            try {
                mainActivity.showWaitSpinner(true);
            } catch (Exception e) {
                app.logException(logTag, e, null);
            }
        }

        @Override
        public Object doInBackground(Object[] params) {
            Object[] args = params;
            int classId = CLASS_ID;
            String logTag = "TabPageGroup" + ".DB_TMM_GroupInviteAccept_Task.doInBackground: ";
            String errorMessage = null;

            try {
                if (hasLinks) {
                    errorMessage = resources.getString(R.string.toast_invite_accept_in_progress);
                } else {
                    hasLinks = true;

                    if (!adapter.checkConnection(logTag)) {
                        errorMessage = resources.getString(R.string.toast_no_network);
                    } else {
                        result = adapter.groupInviteAccept(groupInfo);

                        if (result == null) {
                            errorMessage = resources.getString(R.string.toast_problem_database);
                        }
                    }
                }
            } catch (Exception e) {
                errorMessage = resources.getString(R.string.toast_problem_network);
                app.logException(logTag, e, null);
            } finally {
                adapter.release(logTag);
            }

            hasLinks = false;

            return errorMessage;
        }

        @Override
        public void onPostExecute(Object errorMessage) {
            int classId = CLASS_ID;
            String logTag = "TabPageGroup" + ".DB_TMM_GroupInviteAccept_Task.onPostExecute: ";
            LevActivity_Main mainActivity = app.mainActivity;

            if (mainActivity == null) {
                return;
            }

            try {
                mainActivity.showWaitSpinner(false);

                if (errorMessage != null) {
                    statusText.setVisibility(View.VISIBLE);
                    CharSequence charSequence = statusText.getHint();
                    String statusHint = charSequence == null ? "" : charSequence.toString();
                    statusText.setText(statusHint.concat(": ").concat((String) errorMessage));
                } else {
                    if (result.code <= 0) {
                        groupInfo.countView.setVisibility(View.VISIBLE);
                        groupInfo.countView.setText(groupInfo.noteText);
                    } else {
                        groupInfo.countView.setVisibility(View.VISIBLE);
                        groupInfo.countView.setText(groupInfo.noteText);
                        requestGroupSync(true);
                    }
                }
            } catch (Exception e) {
                app.logException(logTag, e, null);
            }
        }
    }

    /**
     * Denies the group's invite under the hasTasks guard; a positive code requests a full time
     * sync.
     */
    public class DB_TMM_GroupInviteDeny_Task extends AsyncTask {
        public DbTmmService.CallResult result;

        /**
         * called first (obviously)
         */
        @Override
        public void onPreExecute() {
            int classId = CLASS_ID;
            String logTag = "TabPageGroup" + ".DB_TMM_GroupInviteDeny_Task.onPreExecute: ";
            LevActivity_Main mainActivity = app.mainActivity;

            if (mainActivity == null) {
                return;
            }

            try {
                mainActivity.showWaitSpinner(true);
            } catch (Exception e) {
                app.logException(logTag, e, null);
            }
        }

        @Override
        public Object doInBackground(Object[] params) {
            Object[] args = params;
            int classId = CLASS_ID;
            String logTag = "TabPageGroup" + ".DB_TMM_GroupInviteDeny_Task.doInBackground: ";
            String errorMessage = null;

            try {
                if (hasTasks) {
                    errorMessage = resources.getString(R.string.toast_invite_deny_in_progress);
                } else {
                    hasTasks = true;

                    if (!adapter.checkConnection(logTag)) {
                        errorMessage = resources.getString(R.string.toast_no_network);
                    } else {
                        result = adapter.groupInviteDeny(groupInfo);

                        if (result == null) {
                            errorMessage = resources.getString(R.string.toast_problem_database);
                        }
                    }
                }
            } catch (Exception e) {
                errorMessage = resources.getString(R.string.toast_problem_network);
                app.logException(logTag, e, null);
            } finally {
                adapter.release(logTag);
            }

            hasTasks = false;

            return errorMessage;
        }

        @Override
        public void onPostExecute(Object errorMessage) {
            int classId = CLASS_ID;
            String logTag = "TabPageGroup" + ".DB_TMM_GroupInviteDeny_Task.onPostExecute: ";
            LevActivity_Main mainActivity = app.mainActivity;

            if (mainActivity == null) {
                return;
            }

            try {
                mainActivity.showWaitSpinner(false);

                if (errorMessage != null) {
                    statusText.setVisibility(View.VISIBLE);
                    CharSequence charSequence = statusText.getHint();
                    String statusHint = charSequence == null ? "" : charSequence.toString();
                    statusText.setText(statusHint.concat(": ").concat((String) errorMessage));
                } else {
                    if (result.code <= 0) {
                        groupInfo.countView.setVisibility(View.VISIBLE);
                        groupInfo.countView.setText(groupInfo.noteText);
                    } else {
                        groupInfo.countView.setVisibility(View.VISIBLE);
                        groupInfo.countView.setText(groupInfo.noteText);
                        requestGroupSync(false);
                    }
                }
            } catch (Exception e) {
                app.logException(logTag, e, null);
            }
        }
    }

    /**
     * Deletes a member on the server under the isEditing guard; the wording follows app.isWaiting
     * (users or members).
     */
    public class DB_TMM_GroupMemberDelete_Task extends AsyncTask {
        public DbTmmService.CallResult result;

        /**
         * called first (obviously)
         */
        @Override
        public void onPreExecute() {
            int classId = CLASS_ID;
            String logTag = "TabPageGroup" + ".DB_TMM_GroupMemberDelete_Task.onPreExecute: ";
            LevActivity_Main mainActivity = app.mainActivity;

            if (mainActivity == null) {
                return;
            }

            try {
                mainActivity.showWaitSpinner(true);
            } catch (Exception e) {
                app.logException(logTag, e, null);
            }
        }

        @Override
        public Object doInBackground(Object[] params) {
            Object[] args = params;
            int classId = CLASS_ID;
            String logTag = "TabPageGroup" + ".DB_TMM_GroupMemberDelete_Task.doInBackground: ";
            String errorMessage = null;

            try {
                if (isEditing) {
                    errorMessage = app.isWaiting ? resources.getString(R.string.toast_user_delete_in_progress) : resources.getString(R.string.toast_member_delete_in_progress);
                } else {
                    isEditing = true;

                    if (!adapter.checkConnection(logTag)) {
                        errorMessage = resources.getString(R.string.toast_no_network);
                    } else {
                        result = adapter.groupMemberIdDelete(groupInfo);

                        if (result == null) {
                            errorMessage = resources.getString(R.string.toast_problem_database);
                        }
                    }
                }
            } catch (Exception e) {
                errorMessage = resources.getString(R.string.toast_problem_network);
                app.logException(logTag, e, null);
            } finally {
                adapter.release(logTag);
            }

            isEditing = false;

            return errorMessage;
        }

        @Override
        public void onPostExecute(Object errorMessage) {
            int classId = CLASS_ID;
            String logTag = "TabPageGroup" + ".DB_TMM_GroupMemberDelete_Task.onPostExecute: ";
            LevActivity_Main mainActivity = app.mainActivity;

            if (mainActivity == null) {
                return;
            }

            try {
                mainActivity.showWaitSpinner(false);

                if (errorMessage != null) {
                    statusText.setVisibility(View.VISIBLE);
                    CharSequence charSequence = statusText.getHint();
                    String statusHint = charSequence == null ? "" : charSequence.toString();
                    statusText.setText(statusHint.concat(": ").concat((String) errorMessage));
                } else {
                    // Unlike the other tasks, this one shows result.text rather than noteText, and
                    // a non-positive code also opens a dialog with that text and a close button.
                    if (result.code <= 0) {
                        groupInfo.countView.setVisibility(View.VISIBLE);
                        groupInfo.countView.setText(result.text);

                        new YesNoDialog(
                                app.isWaiting ? resources.getString(R.string.yesno_delete_user) : resources.getString(R.string.yesno_delete_member),
                                null,
                                result.text,
                                null, null, null,
                                resources.getString(R.string.btn_close), null, null, null,
                                app.mainActivity, null
                        );
                    } else {
                        groupInfo.countView.setVisibility(View.VISIBLE);
                        groupInfo.countView.setText(result.text);
                        requestGroupSync(false);
                    }
                }
            } catch (Exception e) {
                app.logException(logTag, e, null);
            }
        }
    }

    /**
     * Clears the group's invite on the server under the hasPlaces guard; a positive code requests
     * a full time sync.
     */
    public class DB_TMM_GroupInviteDelete_Task extends AsyncTask {
        public DbTmmService.CallResult result;

        /**
         * called first (obviously)
         */
        @Override
        public void onPreExecute() {
            int classId = CLASS_ID;
            String logTag = "TabPageGroup" + ".DB_TMM_GroupInviteDelete_Task.onPreExecute: ";
            LevActivity_Main mainActivity = app.mainActivity;

            if (mainActivity == null) {
                return;
            }

            try {
                mainActivity.showWaitSpinner(true);
            } catch (Exception e) {
                app.logException(logTag, e, null);
            }
        }

        @Override
        public Object doInBackground(Object[] params) {
            Object[] args = params;
            int classId = CLASS_ID;
            String logTag = "TabPageGroup" + ".DB_TMM_GroupInviteDelete_Task.doInBackground: ";
            String errorMessage = null;

            try {
                if (hasPlaces) {
                    errorMessage = resources.getString(R.string.toast_invite_delete_in_progress);
                } else {
                    hasPlaces = true;

                    if (!adapter.checkConnection(logTag)) {
                        errorMessage = resources.getString(R.string.toast_no_network);
                    } else {
                        result = adapter.groupInviteIdClear(groupInfo);

                        if (result == null) {
                            errorMessage = resources.getString(R.string.toast_problem_database);
                        }
                    }
                }
            } catch (Exception e) {
                errorMessage = resources.getString(R.string.toast_problem_network);
                app.logException(logTag, e, null);
            } finally {
                adapter.release(logTag);
            }

            hasPlaces = false;

            return errorMessage;
        }

        @Override
        public void onPostExecute(Object errorMessage) {
            int classId = CLASS_ID;
            String logTag = "TabPageGroup" + ".DB_TMM_GroupInviteDelete_Task.onPostExecute: ";
            LevActivity_Main mainActivity = app.mainActivity;

            if (mainActivity == null) {
                return;
            }

            try {
                mainActivity.showWaitSpinner(false);

                if (errorMessage != null) {
                    statusText.setVisibility(View.VISIBLE);
                    CharSequence charSequence = statusText.getHint();
                    String statusHint = charSequence == null ? "" : charSequence.toString();
                    statusText.setText(statusHint.concat(": ").concat((String) errorMessage));
                } else {
                    if (result.code <= 0) {
                        groupInfo.countView.setVisibility(View.VISIBLE);
                        groupInfo.countView.setText(groupInfo.noteText);
                    } else {
                        groupInfo.countView.setVisibility(View.VISIBLE);
                        groupInfo.countView.setText(groupInfo.noteText);
                        requestGroupSync(false);
                    }
                }
            } catch (Exception e) {
                app.logException(logTag, e, null);
            }
        }
    }

	/**
	 * Blocks the link held in currentEvent on the server under the blocking guard. On a positive
	 * code while the links section is open, it posts MemberGridClickRunnable.
	 */
	public class GroupLinkBlockTask extends AsyncTask<String, String, String> {
		public final TabPageGroupFragment owner = TabPageGroupFragment.this;

		public DbTmmService.CallResult result;

		/**
		 * Returns null on success or a localized message on failure. onPostExecute depends on
		 * that, because a null return means the result field was set to a non-null CallResult.
		 */
		@Override
		public String doInBackground(String... args) {
			String returnError = null;
			int level = DEFAULT_TIMEOUT;
			final String caller = "TabPageGroup" + ".DB_TMM_GroupLinkBlock_Task.doInBackground: ";
			try {
				if (blocking) {
					returnError = resources.getString(R.string.toast_grouplink_block_in_progress);
				} else {
					blocking = true;
					if (!adapter.checkConnection(caller)) {
						returnError = resources.getString(R.string.toast_no_network);
					} else {
						result = adapter.groupLinkBlock(groupInfo, currentEvent);
						if (result == null) {
							returnError = resources.getString(R.string.toast_problem_database);
						}
					}
				}
			} catch (Exception e) {
				returnError = resources.getString(R.string.toast_problem_network);
				app.logError(caller, e, null);
			} finally {
				// The connection is released in the finally block, before the guard is cleared.
				adapter.releaseConnection(caller);
			}
			blocking = false;
			return returnError;
		}

		@Override
		public void onPreExecute() {
			int level = DEFAULT_TIMEOUT;
			final String caller = "TabPageGroup" + ".DB_TMM_GroupLinkBlock_Task.onPreExecute: ";
			LevActivity_Main theMainActivity = app.mainActivity;
			if (theMainActivity == null) return;
			try {
				theMainActivity.showWaitSpinner(Boolean.TRUE);
			} catch (Exception e) {
				app.logError(caller, e, null);
			}
		}

		/**
		 * The String parameter is the error message from doInBackground and hides the result
		 * field. this.result is the CallResult.
		 */
		@Override
		public void onPostExecute(String result) {

			int level = DEFAULT_TIMEOUT;
			final String caller = "TabPageGroup" + ".DB_TMM_GroupLinkBlock_Task.onPostExecute: ";
			LevActivity_Main theMainActivity = app.mainActivity;
			if (theMainActivity == null) return;
			try {
				theMainActivity.showWaitSpinner(Boolean.FALSE);
				if (result != null) {
					statusText.setVisibility(View.VISIBLE);
					CharSequence hint = statusText.getHint();
					String txt = hint == null ? "" : hint.toString();
					txt += ": ";
					txt += result;
					statusText.setText(txt);
					return;
				}
				groupInfo.countView.setVisibility(View.VISIBLE);
				groupInfo.countView.setText(groupInfo.noteText);
				// this.result, not the String parameter, holds the server's code.
				if (this.result.code > 0) {
					if (app.mainActivity != null) {
						if (groupHeader.groupLinksSection.expanded) {
							groupHeader.rootView.post(new MemberGridClickRunnable(this, caller));
						}
					}
				}

			} catch (Exception e) {
				app.logError(caller, e, null);
			}
		}
	}
	/**
	 * Unblocks the link held in currentEvent under the isSyncingGroup guard. On a positive code
	 * while the links section is open, it posts MemberIconGridClickTaskC.
	 */
	public class GroupLinkUnblockTask extends AsyncTask<String, String, String> {
		public final TabPageGroupFragment owner = TabPageGroupFragment.this;

		public DbTmmService.CallResult result;

		@Override
		public String doInBackground(String... args) {
			String returnError = null;
			int level = DEFAULT_TIMEOUT;
			final String caller = "TabPageGroup" + ".DB_TMM_GroupLinkUnBlock_Task.doInBackground: ";
			try {
				if (isSyncingGroup) {
					returnError = resources.getString(R.string.toast_grouplink_unblock_in_progress);
				} else {
					isSyncingGroup = true;
					if (!adapter.checkConnection(caller)) {
						returnError = resources.getString(R.string.toast_no_network);
					} else {
						result = adapter.groupLinkUnblock(groupInfo, currentEvent);
						if (result == null) {
							returnError = resources.getString(R.string.toast_problem_database);
						}
					}
				}
			} catch (Exception e) {
				returnError = resources.getString(R.string.toast_problem_network);
				app.logError(caller, e, null);
			} finally {
				adapter.releaseConnection(caller);
			}
			isSyncingGroup = false;
			return returnError;
		}

		@Override
		public void onPreExecute() {
			int level = DEFAULT_TIMEOUT;
			final String caller = "TabPageGroup" + ".DB_TMM_GroupLinkUnBlock_Task.onPreExecute: ";
			LevActivity_Main theMainActivity = app.mainActivity;
			if (theMainActivity == null) return;
			try {
				theMainActivity.showWaitSpinner(Boolean.TRUE);
			} catch (Exception e) {
				app.logError(caller, e, null);
			}
		}

		/**
		 * As in GroupLinkBlockTask, the String parameter is the error message and hides the result
		 * field.
		 */
		@Override
		public void onPostExecute(String result) {

			int level = DEFAULT_TIMEOUT;
			final String caller = "TabPageGroup" + ".DB_TMM_GroupLinkUnBlock_Task.onPostExecute: ";
			LevActivity_Main theMainActivity = app.mainActivity;
			if (theMainActivity == null) return;
			try {
				theMainActivity.showWaitSpinner(Boolean.FALSE);
				if (result != null) {
					statusText.setVisibility(View.VISIBLE);
					CharSequence hint = statusText.getHint();
					String txt = hint == null ? "" : hint.toString();
					txt += ": ";
					txt += result;
					statusText.setText(txt);
					return;
				}
				groupInfo.countView.setVisibility(View.VISIBLE);
				groupInfo.countView.setText(groupInfo.noteText);
				if (this.result.code > 0) {
					if (app.mainActivity != null) {
						if (groupHeader.groupLinksSection.expanded) {
							groupHeader.rootView.post(new MemberIconGridClickTaskC(this, caller));
						}
					}
				}

			} catch (Exception e) {
				app.logError(caller, e, null);
			}
		}
	}
		/**
		 * Publishes this group's link, sending no currentEvent, under the hasStories guard. On a
		 * positive code all sections close and the links section is shown;
		 * MemberIconGridClickTaskB is then posted if that section is expanded.
		 */
		public class GroupLinkPublishTask extends AsyncTask<String, String, String> {
			public final TabPageGroupFragment owner = TabPageGroupFragment.this;

		public DbTmmService.CallResult result;

		@Override
		public String doInBackground(String... args) {
			String returnError = null;
			int level = DEFAULT_TIMEOUT;
			final String caller = "TabPageGroup" + ".DB_TMM_GroupLinkPublish_Task.doInBackground: ";
			try {
				if (hasStories) {
					returnError = resources.getString(R.string.toast_grouplink_publish_in_progress);
				} else {
					hasStories = true;
					if (!adapter.checkConnection(caller)) {
						returnError = resources.getString(R.string.toast_no_network);
					} else {
						result = adapter.groupLinkPublish(groupInfo);
						if (result == null) {
							returnError = resources.getString(R.string.toast_problem_database);
						}
					}
				}
			} catch (Exception e) {
				returnError = resources.getString(R.string.toast_problem_network);
				app.logError(caller, e, null);
			} finally {
				adapter.releaseConnection(caller);
			}
			hasStories = false;
			return returnError;
		}

		@Override
		public void onPreExecute() {
			int level = DEFAULT_TIMEOUT;
			final String caller = "TabPageGroup" + ".DB_TMM_GroupLinkPublish_Task.onPreExecute: ";
			LevActivity_Main theMainActivity = app.mainActivity;
			if (theMainActivity == null) return;
			try {
				theMainActivity.showWaitSpinner(Boolean.TRUE);
			} catch (Exception e) {
				app.logError(caller, e, null);
			}
		}

		@Override
		public void onPostExecute(String result) {

			int level = DEFAULT_TIMEOUT;
			final String caller = "TabPageGroup" + ".DB_TMM_GroupLinkPublish_Task.onPostExecute: ";
			LevActivity_Main theMainActivity = app.mainActivity;
			if (theMainActivity == null) return;
			try {
				theMainActivity.showWaitSpinner(Boolean.FALSE);
				if (result != null) {
					statusText.setVisibility(View.VISIBLE);
					CharSequence hint = statusText.getHint();
					String txt = hint == null ? "" : hint.toString();
					txt += ": ";
					txt += result;
					statusText.setText(txt);
					return;
				}
				groupInfo.countView.setVisibility(View.VISIBLE);
				groupInfo.countView.setText(groupInfo.noteText);
				if (this.result.code > 0) {
					groupInfo.tabPage.groupHeader.hideAllSections();
					groupInfo.tabPage.groupHeader.groupLinksSection.showGroupLinks();
					if (app.mainActivity != null) {
						if (groupHeader.groupLinksSection.expanded) {
							groupHeader.rootView.post(new MemberIconGridClickTaskB(this, caller));
						}
					}
				}

			} catch (Exception e) {
				app.logError(caller, e, null);
			}
		}
	}
    public boolean showPlaces = true;
    public View emptyView = null;
    public View taskHeaderView = null;

    public Long lastStoryTime = null;
    public boolean active3;

	public boolean isRedrawingPlaces;

    public Runnable deferredRunnable;

    /**
     * Takes a story event cursor for a page and posts the list work to the UI thread. The story
     * and tasks headers are posted first, so they run before the list update queued behind them.
     * An empty cursor posts EmptyEventsRunnable and VrootRefreshRunnable. Otherwise
     * StoryEventListUpdater receives the cursor, which has to stay open until that runnable runs.
     */
    public static void populateStoryEventsFromLocal(final TabPageGroupFragment owner, final Cursor eventCursor, boolean first) {
        final Lev_ThisApplication app;
        final String tag;
        final TabPageGroupFragment pageOwner;

        pageOwner = owner;
        tag = String.format("%s.PopulateMyStoryEvents_FromLocal: ", "TabPageGroup");
		try {
	        if (pageOwner.rootView == null) return;

	        pageOwner.redrawStoryHeader();
	        pageOwner.redrawTasksHeader();

            app = pageOwner.app;
	        DatabaseHelper.StoryEventTable eventTable = app.database.storyEvents;
            if (eventTable == null) return;

            final GroupSectionRenderer headerHolder = pageOwner.groupHeader;
            final GroupSectionRenderer.InvitesSection groupTabHeader = headerHolder.tasksSection;

            if (headerHolder.storySection.enabled) {
                groupTabHeader.tasksOpenCount = 0L;
            }

            eventCursor.moveToFirst();
            final int count = eventCursor.getCount();
            if (count <= 0) {
                final String tag2 = String.format("%s.RemoveRenederedStoryEvents: ", "TabPageGroup");
				pageOwner.rootView.post(new EmptyEventsRunnable(owner, tag2));
                pageOwner.rootView.post(new VrootRefreshRunnable(owner, tag));
            } else {
                pageOwner.rootView.post(new StoryEventListUpdater(owner, tag, count, eventCursor, eventTable, first));
            }
	    } catch (Exception e) {
	        pageOwner.app.logError(tag, e, null);
	    }
    }

	/**
	 * Queries the group's tasks ordered by NextScheduled_ms ascending and posts the rendering. An
	 * empty result closes the cursor here and posts ClearViewsRunnable; otherwise the open cursor
	 * goes to RenderTasksRunnable. The id is filtered through intValue(), so only its low 32 bits
	 * count.
	 */
	public static void populateTasksFromLocal(final TabPageGroupFragment owner) {
		final String tag;
		final TabPageGroupFragment pageOwner;

        pageOwner = owner;
        tag = String.format("%s.PopulateMyTasks_FromLocal: ", "TabPageGroup");
        try {
            if (pageOwner.rootView == null) return;

            pageOwner.redrawTasksHeader();

            Lev_ThisApplication app = pageOwner.app;
            DatabaseHelper.TaskTable taskTable = app.database.taskTable;
            if (taskTable == null) return;

            final GroupSectionRenderer.InvitesSection tasksHeader = pageOwner.groupHeader.tasksSection;

            String where2 = String.format(app.locale,
                    "RegGroupID=%d",
                    pageOwner.groupInfo.groupId.intValue());
            String order2 = "NextScheduled_ms ASC";
            Cursor taskCursor = taskTable.query(where2, order2, null);
            taskCursor.moveToFirst();
            final int count = taskCursor.getCount();
            if (count <= 0) {
                String tag2 = String.format("%s.RemoveRenederedTasks: ", "TabPageGroup");
                taskCursor.close();
                pageOwner.rootView.post(new ClearViewsRunnable(owner, tag2));
            } else {
                pageOwner.rootView.post(new RenderTasksRunnable(owner, tag, count, taskCursor));
            }
        } catch (Exception ex) {
            pageOwner.app.logError(tag, ex, null);
        }
    }

	/**
	 * Queries the links whose MyGroupID is this group, newest LinkTimestamp_ms first. It posts
	 * ClearRootViewsRunnable when there are none, or SubscriptionListUpdater with the open cursor.
	 */
	public static void populateGroupLinksFromLocal(final TabPageGroupFragment owner) {
		final TabPageGroupFragment pageOwner;
		final String tag;
		pageOwner = owner;
		tag = String.format("%s.PopulateMyGroupLinks_FromLocal: ", "TabPageGroup");
		try {
            if (pageOwner.rootView == null) return;

            Lev_ThisApplication app = pageOwner.app;
            DatabaseHelper.GroupLinkTable linkTable = app.database.groupLinks;
            if (linkTable == null) return;

            String where = String.format(app.locale,
                    "MyGroupID=%d",
                    pageOwner.groupInfo.groupId.intValue());
            String order = "LinkTimestamp_ms DESC";
            Cursor linkCursor = linkTable.query(where, order, null);
            linkCursor.moveToFirst();
            final int count = linkCursor.getCount();
            if (count <= 0) {
                final String tag2 = String.format("%s.RemoveRenederedGroupLinks: ", "TabPageGroup");
                pageOwner.rootView.post(new ClearRootViewsRunnable(owner, tag2));
            } else {
                pageOwner.rootView.post(new SubscriptionListUpdater(owner, tag, count, linkCursor));
            }

        } catch (Exception ex) {
            pageOwner.app.logError(tag, ex, null);
        }
	}

	/**
	 * Sends the member's invite code by SMS. The text holds the subject, the join instructions,
	 * the code line, and the expiry formatted with the pattern EEE HH:mm z. With no usable phone
	 * (null, empty or "+"), or when manual is set, the SMS app opens with the text. Otherwise
	 * SendSmsTask sends it in the background, provided SEND_SMS is granted. Without that
	 * permission on API 23 or later, a dialog offers to grant it and nothing is sent.
	 */
	public void inviteMemberBySms(DatabaseHelper.MemberTable.MemberRecord member, boolean manual) {
		final String tag = "TabPageGroup" + ".InviteMemberBySMS: ";
        if (member.inviteCode == null)
            return;
		try {
            String text = String.format("%s\n%s\n%s\n\n%s %s",
                    resources.getString(R.string.member_invite_by_email_subject),
                    String.format(resources.getString(R.string.member_join_instructions1),
                            resources.getString(R.string.app_name)),
                    String.format(app.locale, resources.getString(R.string.member_join_instructions2a_code), member.inviteCode),
                    resources.getString(R.string.yesno_expires),
                    dateFormatter.formatTimestampPattern(member.expiresAt, "EEE HH:mm z"));

            boolean sendEmail = true;
            String emailTo = member.phone;
            if (emailTo == null || emailTo.length() == 0 || emailTo.equals("+"))
                emailTo = "";

            if (emailTo.length() == 0 || manual) {
                Intent emailIntent = new Intent(Intent.ACTION_VIEW);
                emailIntent.setData(Uri.parse("smsto:" + emailTo));
                emailIntent.putExtra("sms_body", text);
                app.mainActivity.startActivity(emailIntent);
            } else {
                if (Build.VERSION.SDK_INT >= 23) {
                    // 0 is PackageManager.PERMISSION_GRANTED, so any other value means the
                    // permission is not granted.
                    if (ContextCompat.checkSelfPermission(context, "android.permission.SEND_SMS") != 0) {
                        sendEmail = false;
                        String cm = resources.getString(R.string.yesno_permission_required_for_sms);
                        new YesNoDialog(resources.getString(R.string.yesno_permissions),
                                null, cm, null,
                                resources.getString(R.string.btn_grant),
                                null,
                                resources.getString(R.string.btn_cancel),
                                finishRunnable, null, null, app.mainActivity, null);
                    }
                }
                if (sendEmail) {
                    Lev_ThisApplication.SendSmsTask sendSmsTask = app.new SendSmsTask(emailTo, text);
                    app.runInBackground(sendSmsTask);
                }
            }
		} catch (Exception e1) {
            app.logError(tag, e1, null);
        }
	}

	/**
	 * Opens the route map for a located device through app.mainActivity.gotoMap. The last known
	 * position is added when a location config exists, and the ids travel as decimal strings.
	 */
	public void mapMemberRoute(Lev_ThisApplication.LocatedDevice device) {
		String tag = String.format("%s.MapMemberRoute: ", "TabPageGroup");
        if (app.mainActivity == null) return;
		try {
            Intent mapIntent = new Intent(context, LevActivityFrag_Map.class);
	        if (app.locationConfig != null) {
	        	mapIntent.putExtra("LastLatitude", app.locationConfig.latitude.doubleValue());
				mapIntent.putExtra("LastLongitude", app.locationConfig.longitude.doubleValue());
	        }
			Long tmmId = device.tmmId;
			if (tmmId != null) {
				mapIntent.putExtra("TMM_ID", String.format(app.locale, "%d", tmmId));
			}
			Long fullSensorId = device.location.fullSensorId;
			if (fullSensorId != null) {
				mapIntent.putExtra("BMsensorFullSensorID", String.format(app.locale, "%d", fullSensorId));
			}
			mapIntent.putExtra("DeviceName", device.deviceName);
			mapIntent.putExtra("MapMode", "Route");
			app.mainActivity.gotoMap(mapIntent);
		} catch (Exception ex) {
			app.logError(tag, ex, null);
		}
	}

    /**
     * Returns a new, unsaved story event for the group, or null when the group has no memberName.
     * Every time field gets the same instant, and memberId and ownerId are looked up from the
     * group and this device's registration. The record methods then set eventType and their own
     * fields.
     */
    public DatabaseHelper.StoryEventTable.StoryEvent newStoryEvent(LevActivity_Main.MobilityGroup group, Long eventTypeId, Long restFlags) {
		String tag = String.format("%s.NewStoryEvent: ", "TabPageGroup");
        long currentTime = dateFormatter.nowMillis();
        Timestamp currentStamp = new Timestamp(currentTime);
        DatabaseHelper.StoryEventTable.StoryEvent eventRow = null;
        try {
            if (group.memberName != null && group.memberName.length() > 0) {
                DatabaseHelper.StoryEventTable eventTable = app.database.storyEvents;
                eventRow = eventTable.new StoryEvent();
                eventRow.typeId = eventTypeId;
                eventRow.subTypeId = restFlags;
                eventRow.groupId = group.groupId;
                eventRow.eventId = null;
                eventRow.isNew = true;
                eventRow.eventTime = currentTime;
                eventRow.createdMs = currentTime;
                eventRow.extra = null;
                eventRow.memberId = app.database.members.findMemberId(group.groupId, app.registration.tmmId);
                eventRow.detail = group.memberName;
                eventRow.summary = group.memberName;
                eventRow.memberName = group.memberName;
                eventRow.regTime = group.regTime;
                eventRow.regTimeAlt = group.regTime;
                eventRow.priority = 0L;
                // Computed from the fields set so far, before any caller sets eventType; some
                // record methods rebuild the text afterwards.
                eventRow.formattedText = app.getReformedStoryEventText(eventRow);
                eventRow.body = null;

                eventRow.startTime = currentTime;
                eventRow.startMs = currentTime;
                eventRow.groupKey = group.groupId;

                eventRow.attr1 = null;
                eventRow.attr2 = null;
                eventRow.attr3 = null;
                eventRow.attr4 = null;
                eventRow.attr5 = null;
                eventRow.attr6 = null;
                eventRow.endMs = currentTime;

                eventRow.extra1 = null;
                eventRow.extra2 = null;
                eventRow.extra3 = null;
                eventRow.extra4 = null;
                eventRow.extra5 = null;
                eventRow.extra6 = null;
                eventRow.extra7 = null;
                eventRow.extra8 = null;
                eventRow.extra9 = null;
                eventRow.extra10 = null;
                eventRow.extra11 = null;
                eventRow.extra12 = null;
                eventRow.ownerId = app.database.members.findMemberId(group.groupId, app.registration.tmmId);
                eventRow.createdAt = currentStamp;
                eventRow.created = currentStamp;
                eventRow.flag = false;
            }
        } catch (Exception ex) {
            app.logError(tag, ex, null);
        }
        return eventRow;
    }

	/**
	 * Reads the group's enabled places sorted by label and posts the building of one toggle per
	 * place into the places grid. An empty result closes the cursor here. Otherwise the posted
	 * runnable closes it in its finally block, or earlier when the main activity is gone.
	 */
	public void populateGroupPlacesFromLocal() {

        final String tag;

		tag = String.format("%s.PopulateMyGroupPlaces_FromLocal: ", "TabPageGroup");
        try {
            if (rootView == null) return;

            // read a sorted list of places for the current group
            String groupPlaceWhere = String.format(app.locale,
                    "RegGroupID=%d AND NOT PlaceDisabled",
                    groupInfo.groupId.intValue());
            String orderby = "PlaceLabel ASC";
            final Cursor placeResult = app.database.placeTable.query(
                    groupPlaceWhere,
                    orderby,
                    null);

            final DatabaseHelper.PlaceTable placeTable = app.database.placeTable;
            if (placeTable == null) return;

            placeResult.moveToFirst();
            final int count = placeResult.getCount();
            if (count <= 0) {
                String tag2 = String.format("%s.RemoveRenederedGroupPlaces: ", "TabPageGroup");
                placeResult.close();
                rootView.post(new ClearMemberListRunnable(this, tag2));
            } else {
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (app.mainActivity == null) {
                            placeResult.close();
                            return;
                        }

                        try {
                            final GroupSectionRenderer.GroupPlacesSection place = groupHeader.placesSection;
                            place.host = groupInfo;
                            int width, widthValue;
                            ViewGroup toggleLayout;
                            LayoutInflater inflater;
                            Drawable[] drawables;

                            try {
                                width = place.gridFirst.getColumnCount();
                                // Toggle width: e.g. sectionIndex 360 and 3 columns give (1080 -
                                // 10) / 3 - 4 = 352, which textWidth then multiplies by
                                // scaledDensity.
                                widthValue = (int) ((groupHeader.sectionIndex * width - 10f) / width - 4f);
                                // noinspection deprecation
                                int textWidth = (int) (app.displayMetrics.scaledDensity * widthValue);
                                toggleLayout = place.gridSecond;

                                toggleLayout.setVisibility(View.VISIBLE);

                                inflater = LayoutInflater.from(context);
                                place.gridFirst.removeAllViewsInLayout();

                                if (placeResult.moveToFirst()) {
                                    for (int i = 0; i < count; i++) {
                                        DatabaseHelper.PlaceTable.PlaceRow place1 = placeTable.readRow(placeResult);
                                        // A return here still passes through the finally block
                                        // that closes the cursor.
                                        if (place1 == null) return;

                                        place1.index = i;
                                        LinearLayout layout2 = (LinearLayout) inflater.inflate(R.layout.list_item_place, null);
                                        place.gridFirst.addView(layout2);
                                        LinearLayout textView = (LinearLayout) layout2.findViewById(R.id.llPlace);
                                        textView.setVisibility(View.VISIBLE);
                                        TextView textView1 = (TextView) layout2.findViewById(R.id.txtPlaceColour);
                                        int colourIndex = 0;
                                        // The colour index is clamped as in bindStoryEvent: null,
                                        // negative or too large gives entry 0.
                                        if (place1.colourIndex != null)
                                            colourIndex = place1.colourIndex.intValue();
                                        if (colourIndex < 0)
                                            colourIndex = 0;
                                        drawables = app.colorHelper.panelDrawableSet1;
                                        if (colourIndex >= drawables.length)
                                            colourIndex = 0;
                                        app.setBackgroundCompat(textView1, drawables[colourIndex]);
                                        ToggleButton toggle = (ToggleButton) layout2.findViewById(R.id.tbPlace);
                                        app.setPlaceLeftDrawable(toggle, place1.label);
                                        app.setToggleText(toggle, place1.name);
                                        toggle.setTag(place1);
                                        textView.setTag(toggle);
                                        // A tap selects the place, stores it as selectedItem, and
                                        // checks the toggle only when place.endTime equals the
                                        // home place. It then follows the goto button when
                                        // canGotoPlace is set and that button is visible, or
                                        // otherwise opens PlaceMenuDialog.
                                        toggle.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                ToggleButton tb = (ToggleButton) v;
                                                DatabaseHelper.PlaceTable.PlaceRow selected = (DatabaseHelper.PlaceTable.PlaceRow) tb.getTag();
                                                place.selectPlace(selected.placeId, false);
                                                place.selectedItem = selected;
                                                tb.setChecked(place.endTime.longValue() == place.homePlaceId.longValue());
                                                place.renderMenuButtons();
                                                if (place.canGotoPlace) {
                                                    if (place.gotoButton.getVisibility() == View.VISIBLE)
                                                        place.gotoButton.performClick();
                                                } else {
                                                    new com.torrenia.mobility.levmobility.PlaceMenuDialog(app.mainActivity, pageOwner);
                                                }
                                            }
                                        });
                                        // A long press selects the place through the one-argument
                                        // selectPlace and leaves the toggle checked; returning
                                        // true keeps the tap handler from also firing.
                                        toggle.setOnLongClickListener(new View.OnLongClickListener() {
                                            @Override
                                            public boolean onLongClick(View v) {
                                                ToggleButton tb = (ToggleButton) v;
                                                tb.setChecked(false);
                                                DatabaseHelper.PlaceTable.PlaceRow selected = (DatabaseHelper.PlaceTable.PlaceRow) tb.getTag();
                                                if (selected != null && selected.placeId != null) {
                                                    place.selectPlace(selected.placeId);
                                                }
                                                tb.setChecked(true);
                                                return true;
                                            }
                                        });
                                        // Only the home place starts checked.
                                        toggle.setChecked(place1.placeId.longValue() == place.homePlaceId.longValue());
                                        groupHeader.setViewWidth(toggle, textWidth);

                                        // The loop stops early if the cursor runs out before count
                                        // rows.
                                        if (!placeResult.moveToNext()) {
                                            break;
                                        }
                                    }
                                    place.gridFirst.setTag(null);
                                    for (int i = 0; i < count; i++) {
                                        place.gridFirst.getChildAt(i).invalidate();
                                    }
                                    place.gridFirst.invalidate();
                                    place.refreshSelection();
                                    place.selectPlace(place.homePlaceId);
                                }

                            } catch (Exception ex) {
                                app.logError(tag + "vroot.post.run inner: ", ex, null);
                            }
                        }
                        catch (Exception ex) {
                            app.logError(tag + "vroot.post.run: ", ex, null);
                        }
                        finally {
                            placeResult.close();
                        }
                    }
                });

            }
        } catch (Exception ex) {
            app.logError(tag, ex, null);
        }

    }

	/**
	 * Opens the SMS app with no recipient and the link text: the group description, the link code
	 * and the link time formatted with HH:mm z. A link without a code does nothing.
	 */
	public void publishGroupLinkBySms(DatabaseHelper.GroupLinkTable.GroupLinkInfo link, boolean manual) {
        final String tag = "TabPageGroup" + ".PublishGroupLinkBySMS: ";
        if (link.linkCode == null)
            return;
        try {
            String text = String.format(resources.getString(R.string.linkgroup_susbscribe_instructions),
                    groupInfo.description,
                    link.linkCode,
                    dateFormatter.formatTimestampPattern(link.linkTime.longValue(), "HH:mm z"));

            Intent emailIntent = new Intent(Intent.ACTION_VIEW);
            emailIntent.setData(Uri.parse("smsto:" + ""));
            emailIntent.putExtra("sms_body", text);
            app.mainActivity.startActivity(emailIntent);
        }
        catch (Exception e1) {
            app.logError(tag, e1, null);
        }
	}

	/**
	 * Posts "<story_sync>\n<time of last sync>", with a status colour, to this page's refresh
	 * toggle and to the main activity's GPS toggle. Before any sync the time reads "??:??" and the
	 * colour is the status for 0.
	 */
	public void redrawGroupHeader() {
        final String tag;
        final int color;
        String text;
        tag = String.format("%s.RedrawGroupHeader: ", "TabPageGroup");
        try {
            if (lastSyncTime != null) {
                text = resources.getString(R.string.story_sync) + "\n"
                        + dateFormatter.formatDateTimeShort(lastSyncTime, "??:??");
                color = app.getStatusForDuration(lastSyncTime);
            } else {
                text = resources.getString(R.string.story_sync) + "\n??:??";
                color = app.getStatusForDuration(0L);
            }
            final String text2 = text;
			rootView.post(new Runnable() {
				@Override
				public void run() {
		        	if (app.mainActivity == null)
		        		return;
					try {
                        headerStoryToggle.setTextColor(color);
                        headerStoryToggle.setTextOff(text2);

						app.mainActivity.gpsToggle.setTextColor(color);
						app.mainActivity.gpsToggle.setTextOff(text2);
					} catch (Exception ex) {
						app.logError(tag + "vroot.post.run: ", ex, null);
					}
				}
			});
        } catch (Exception ex) {
            app.logError(tag, ex, null);
        }
    }

	/**
	 * Posts a rebuild of the story section header. With unacknowledged events, the ack and expand
	 * controls show, the filters hide, and the section is visible and marked hidden when alerts
	 * are among them. While app.isDone, the title reads "<title> (alerts/unacked)", e.g. 1 alert
	 * of 4 gives "(1/4)", or "<title> (unacked)" when there are no alerts. With none
	 * unacknowledged, the filters show and the title counts all events.
	 */
	public final void redrawStoryHeader() {
		final String tag;
		tag = String.format("%s.RedrawStoryHeader: ", "TabPageGroup");
		try {
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        final GroupSectionRenderer.StorySection sec = groupHeader.storySection;
                        // app.isFailed picks the diary title over the story title.
                        String title = resources.getString(app.isFailed ? R.string.section_diary : R.string.section_story);
                        if (sec.unackCount > 0 && app.isDone) {
                        	if (sec.unackedAlertCount > 0)
                        		title = String.format(app.numberLocale, "%s (%d/%d)", title, sec.unackedAlertCount, sec.unackCount);
                            else
                            	title = String.format(app.numberLocale, "%s (%d)", title, sec.unackCount);
                        }
                        if (sec.unackCount > 0) {

	                        sec.filterNewToggle.setChecked(true);
	                        sec.filterNewToggle.setVisibility(View.GONE);
	                        sec.showAllToggle.setVisibility(View.GONE);
	                        sec.expandFilterToggle.setVisibility(View.VISIBLE);
	                        sec.ackAllToggle.setVisibility(View.VISIBLE);
	                        sec.filterLayout.setVisibility(View.GONE);
	                        sec.filterByLayout.setVisibility(View.GONE);
	                        sec.filterToggle.setVisibility(View.GONE);
	                        sec.filtersLayout.setVisibility(View.GONE);
	                        sec.promptText.setVisibility(View.GONE);
	                        if (sec.unackedAlertCount > 0)
                            	sec.hidden = true;
                            else
                            	sec.hidden = false;
	                        sec.visible = true;

                        } else {
                        	sec.hidden = false;
                        	sec.visible = false;

                            sec.filterNewToggle.setChecked(false);
                            sec.filterNewToggle.setVisibility(View.GONE);
                            sec.showAllToggle.setVisibility(View.GONE);
                            sec.expandFilterToggle.setVisibility(View.GONE);
                            sec.ackAllToggle.setVisibility(View.GONE);
                            sec.filterLayout.setVisibility(View.VISIBLE);
                            sec.filterByLayout.setVisibility(View.VISIBLE);
                            sec.filterToggle.setVisibility(View.VISIBLE);
                            sec.filtersLayout.setVisibility(View.VISIBLE);
                            sec.promptText.setVisibility(View.VISIBLE);

                            if (sec.totalCount > 0 && app.isDone)
                            	title = String.format(app.numberLocale, "%s (%d)", title, sec.totalCount);
                        }
                        // The same title goes to both header labels and sec.title before
                        // updateVisibility runs.
                        sec.openHeaderText.setText(title);
                        sec.closedHeaderText.setText(title);
                        sec.title = title;
                        sec.updateVisibility();

                        updateMyGroupHeader();

                    } catch (Exception ex) {
                        app.logError(tag + "vroot.post.run: ", ex, null);
                    }
                }
            });
		} catch (Exception ex) {
			app.logError(tag, ex, null);
		}
    }


    private static final String TAG = "TabPageGroup";

    /**
     * Records an activity report as type 154. The code becomes the text, and a non-null comment
     * goes into imageData, which bindStoryEvent shows as the second line for this type.
     */
    public void recordActivityReport(String code, String comment) {
        String ctag = String.format("%s.InsertActivityReportStoryEvent: ", TAG);
        try {
            StoryEventTable.StoryEvent storyEvent =
                    newStoryEvent(groupInfo, null, null);
            if(storyEvent != null) {
                storyEvent.eventType = 154L;
                storyEvent.text = code;
                if(comment != null) storyEvent.imageData = comment;
                app.database.storyEvents.insert(storyEvent, true);
            }
        } catch (Exception e) {
            app.logError(ctag, e, null);
        }
    }

    /**
     * Records an emoji as type 120, with the emoji in imageData where bindStoryEvent draws it. It
     * then stores the emoji on the member record at
     * groupInfo.tabPage.groupHeader.appState.location, clears that record's selected toggle, and
     * saves it.
     */
    public void recordEmoji(final String emoji) {
        String ctag = String.format("%s.InsertEmojiStoryEvent: ", TAG);
        try {
            StoryEventTable.StoryEvent storyEvent =
                    newStoryEvent(groupInfo, null, null);
            if(storyEvent != null) {
                storyEvent.imageData = emoji;
                storyEvent.eventType = 120L;
                storyEvent.text = app.getReformedStoryEventText(storyEvent);
                app.database.storyEvents.insert(storyEvent, true);
                MemberTable.MemberRecord meRecord =
                        groupInfo.tabPage.groupHeader.appState.location;
                meRecord.emojiTag = emoji;
                meRecord.selectedToggle = null;
                app.database.members.saveMemberRecord(meRecord);
            }
        } catch (Exception e) {
            app.logError(ctag, e, null);
        }
    }

    /**
     * Records a goto as type 126, with its id, its name and its time in secondaryTime; the text is
     * rebuilt after eventType is set.
     */
    public void recordGoto(Long gotoId, String gotoName, Long gotoTime) {
        String ctag = String.format("%s.InsertGotoStoryEvent: ", TAG);
        try {
            StoryEventTable.StoryEvent storyEvent =
                    newStoryEvent(groupInfo, null, null);
            if(storyEvent != null) {
                storyEvent.gotoId = gotoId;
                storyEvent.gotoName = gotoName;
                storyEvent.secondaryTime = gotoTime;
                storyEvent.eventType = 126L;
                storyEvent.text =  app.getReformedStoryEventText(storyEvent);
                app.database.storyEvents.insert(storyEvent, true);
            }
        } catch (Exception e) {
            app.logError(ctag, e, null);
        }
    }

    /**
     * Records a message as type 121. The comment and subject go into imageData and paintData,
     * which bindStoryEvent decodes as photo and paint when they are longer than 100 characters.
     * messageKey is the character code of messageExtra's first character, e.g. "A" gives 65. An
     * empty messageExtra throws, which is logged, and nothing is inserted.
     */
    public void recordMessage(final String text, final String comment,
                        final String messageSubject, final String messageBody,
                        String messageExtra, Long eventTime, Long eventTimeEx) {
        String ctag = String.format("%s.InsertMessageStoryEvent: ", TAG);
        try {
            StoryEventTable
                    .StoryEvent storyEvent = newStoryEvent(groupInfo, eventTime, eventTimeEx);
            if(storyEvent != null) {
                storyEvent.imageData = comment;
                storyEvent.paintData = messageSubject;
                storyEvent.eventType = 121L;
                storyEvent.text = text;
                if (messageBody != null) {
                    storyEvent.messageBody = messageBody;
                }
                if (messageExtra != null) {
                    storyEvent.messageExtra = messageExtra;
                    storyEvent.messageKey = (long) messageExtra.charAt(0);
                }
                app.database.storyEvents.insert(storyEvent, true);
            }
        } catch (Exception e) {
            app.logError(ctag, e, null);
        }
    }

    /**
     * Same as recordMessage, but as type 191 and with the object member's id and name.
     */
    public void recordObjectMemberInfoMessage(Long objId, String objName, final String text,
                                            final String comment, final String messageSubtext,
                                            final String messageBody, String messageExtra,
                                            Long localId, Long recepientId) {
        String ctag = String.format("%s.InsertObjectMemberInfoMessageStoryEvent: ", TAG);
        try {
            StoryEventTable
                    .StoryEvent storyEvent = newStoryEvent(groupInfo, localId, recepientId);
            if (storyEvent != null) {
                storyEvent.objectId = objId;
                storyEvent.objectName = objName;
                storyEvent.imageData = comment;
                storyEvent.paintData = messageSubtext;
                storyEvent.eventType = 191L;
                storyEvent.text = text;
                if (messageBody != null) {
                    storyEvent.messageBody = messageBody;
                }
                if (messageExtra != null) {
                    storyEvent.messageExtra = messageExtra;
                    storyEvent.messageKey = (long) messageExtra.charAt(0);
                }
                app.database.storyEvents.insert(storyEvent, true);
            }
        } catch (Exception e) {
            app.logError(ctag, e, null);
        }
    }

    /**
     * Records a sensor report as type 155: the subject goes into detail, messageSubject is cleared
     * and infoText becomes messageBody.
     */
    public void recordSensorReport(Long objectId, String objectName, final String text,
                                      final String infoText, final String messageSubject,
                                      final String messageBody, Long localId, Long recepientId) {
        String ctag = String.format("%s.InsertSensorReportStoryEvent: ", TAG);
        try {
            StoryEventTable.StoryEvent storyEvent =
                    newStoryEvent(groupInfo, null, null);
            if(storyEvent != null) {
                storyEvent.objectId = objectId;
                storyEvent.objectName = objectName;
                storyEvent.detail = messageSubject;
                storyEvent.messageSubject = null;
                storyEvent.eventType = 155L;
                storyEvent.text = text;
                storyEvent.messageBody = infoText;
                app.database.storyEvents.insert(storyEvent, true);
            }
        } catch (Exception e) {
            app.logError(ctag, e, null);
        }
    }

    /**
     * Records a task action of the given type. The switch sets taskOpen, taskAction and the label
     * text per type; types it does not list, such as 233 or 238, keep those fields as
     * newStoryEvent left them. The owner fields then come from the task or from the dialog item.
     * The text becomes "<object name or headline>\n<taskId>", plus "\n<label>" when a label was
     * made; e.g. subtitle "Kitchen", task 42 and label "Done" give "Kitchen\n42\nDone".
     */
    public void recordTaskAction(int eventType, TaskTable.TaskData data, ListItems.DialogItem item) {
        String ctag = String.format("%s.InsertTaskActionStoryEvent: ", TAG);
        try {
            StoryEventTable.StoryEvent storyEvent =
                    newStoryEvent(groupInfo, null, null);
            if(storyEvent != null) {
                storyEvent.taskId = data.taskId;
                storyEvent.detail = data.taskTitle;
                storyEvent.secondaryTime = data.taskTime;
                String text = null;
                storyEvent.eventType = (long) eventType;
                // Event types labelled from a dialog item record nothing when no item is given
                switch (eventType) {
                    case 201:
                    case 202:
                    case 203:
                    case 221:
                    case 222:
                        // These types mark the task open without needing a dialog item.
                        storyEvent.taskOpen = true;
                        break;

                    case 231:
                        if (item == null) return;
                        text = item.formatLabel(item.sourceH);
                        storyEvent.taskAction = item.valueV;
                        storyEvent.taskOpen = false;
                        break;

                    case 232:
                        if (item == null) return;
                        text = item.formatLabel(item.titleKey);
                        storyEvent.taskAction = item.valueU;
                        storyEvent.taskOpen = true;
                        break;

                    case 234:
                        if (item == null) return;
                        text = item.formatLabel(item.sourceK);
                        storyEvent.taskAction = item.valueX;
                        storyEvent.taskOpen = false;
                        break;

                    case 235:
                        if (item == null) return;
                        text = item.formatLabel(item.sourceL);
                        storyEvent.taskAction = item.valueY;
                        storyEvent.taskOpen = false;
                        break;

                    case 236:
                        if (item == null) return;
                        text = item.formatLabel(item.sourceM);
                        storyEvent.taskAction = item.valueZ;
                        storyEvent.taskOpen = false;
                        break;

                    case 237:
                        if (item == null) return;
                        text = item.formatLabel(item.sourceN);
                        storyEvent.taskAction = item.valueA;
                        storyEvent.taskOpen = false;
                        break;

                    case 251:
                        if (item == null) return;
                        text = item.formatLabel(item.sourceP);
                        storyEvent.messageExtra = item.extraU;
                        storyEvent.messageSubject = item.extraV;
                        storyEvent.taskAction = item.extraC;
                        storyEvent.taskOpen = false;
                        break;

                    case 253:
                        if (item == null) return;
                        text = item.formatLabel(item.sourceR);
                        storyEvent.messageBody = item.extraX;
                        storyEvent.taskAction = item.extraE;
                        storyEvent.taskOpen = false;
                        break;

                    case 254:
                        if (item == null) return;
                        text = item.formatLabel(item.sourceS);
                        storyEvent.taskOwner = item.extraXS;
                        storyEvent.taskAction = item.extraF;
                        storyEvent.taskOpen = false;
                        break;

                    case 255:
                        if (item == null) return;
                        text = item.formatLabel(item.sourceT);
                        storyEvent.taskOwnerName = item.extraY;
                        storyEvent.taskAction = item.extraG;
                        storyEvent.taskOpen = false;
                        break;
                }
                // The label line is built before text is reused for the owner part below.
                String newLine = (text == null) ? "" : String.format("\n%s", text);

                text = "";
                boolean objectNameEmpty;
                // Without an item, the owner fields come from the task's owner data. With an item
                // they come from the item, which also replaces groupId.
                if (item == null) {
                    storyEvent.ownerId = data.ownerId;
                    storyEvent.label = data.ownerName;
                    storyEvent.shortLabel = data.ownerName;
                    storyEvent.date = data.ownerDate;
                    storyEvent.count = data.ownerKind;
                    storyEvent.objectId = data.ownerRef;
                    storyEvent.objectName = data.ownerLabel;
                    storyEvent.startTime = data.ownerCount;
                    storyEvent.endTime = data.ownerOrder;
                    objectNameEmpty = (storyEvent.objectName == null)
                            || ((storyEvent.objectName.length() <= 0));
                    if (objectNameEmpty) {
                        if (data.ownerDate != null)
                            text = String.format("%s\n", data.ownerDate);
                    } else text = String.format("%s\n", storyEvent.objectName);
                } else {
                    storyEvent.ownerId = data.ownerId;
                    storyEvent.groupId = item.groupId;
                    storyEvent.label = item.label;
                    storyEvent.shortLabel = item.label;
                    storyEvent.date = item.headline;
                    storyEvent.count = item.kind;
                    storyEvent.objectId = item.ref;
                    storyEvent.objectName = item.subtitle;
                    storyEvent.startTime = item.startTime;
                    storyEvent.endTime = item.endTime;
                    objectNameEmpty = (storyEvent.objectName == null)
                            || ((storyEvent.objectName.length() <= 0));
                    if (objectNameEmpty) {
                        if (item.headline != null)
                            text = String.format("%s\n", item.headline);
                    } else text = String.format("%s\n", storyEvent.objectName);
                }

                storyEvent.text = String.format("%s%s%s", text, data.taskId, newLine);
                app.database.storyEvents.insert(storyEvent, true);
            }
        } catch (Exception e) {
            app.logError(ctag, e, null);
        }
    }

    /**
     * Opens an email app with the member's invite; only apps that handle mailto: receive
     * ACTION_SENDTO. The recipient is added only for a non-empty address other than "+". The body
     * holds the instructions, the code formatted with app.inviteCodeFormat, and the expiry. A
     * missing expiresAt throws and is logged.
     */
    public void inviteMemberByEmail(MemberTable.MemberRecord member){
        String ctag = TAG + ".InviteMemberByEmail: ";
        if(member.inviteCode == null) return;
        try {
            Intent pickerIntent = new Intent();
            pickerIntent.setAction(Intent.ACTION_SENDTO);
            pickerIntent.setData(Uri.parse("mailto:"));

            String[] addresses = null;
            String emailAddress = member.email;
            if((emailAddress != null) && (emailAddress.length() > 0) && !member.email.equals("+"))
                addresses = new String[]{member.email};
            String sub1 = resources.getString(
                    R.string.member_invite_by_email_subject);
            String sub2 = resources.getString(
                    R.string.member_join_instructions1);
            sub2 = String.format(sub2, resources.getString(R.string.app_name));
            String sub3 = resources.getString(
                    R.string.member_join_instructions2a_code);
            sub3 = String.format(app.inviteCodeFormat, sub3, member.inviteCode);
            String sub4 = resources.getString(R.string.yesno_expires);
            String sub5 = dateFormatter.formatTimestampPattern(
                    member.expiresAt.longValue(), "EEE HH:mm z");
            String longMess = String.format("%s\n%s\n\n%s %s", sub2, sub3, sub4, sub5);

            if (addresses != null)
                pickerIntent.putExtra(Intent.EXTRA_EMAIL, addresses);
            pickerIntent.putExtra(Intent.EXTRA_SUBJECT, sub1);
            pickerIntent.putExtra(Intent.EXTRA_TEXT, longMess);

            app.mainActivity.startActivity(pickerIntent);
        } catch (Exception e) {
            app.logError(ctag, e, null);
        }
    }

    // View mode of this page (see LevActivity_Main.applyGroupViewMode): reach view picks the
    // compact member icons, events the short ones and expansion the super-wide ones.
    public boolean isReachView = true;
    public boolean showEvents = true;
    public boolean isExpanded = true;

    // Filled by GroupSectionRenderer.populateMembers: whether this device is an active member of
    // the group, whether every member has confirmed, and the icons of this member.
    public boolean isActiveMember = false;
    public boolean allMembersConfirmed = true;
    public LinearLayout memberIcon;
    public LinearLayout pendingIcon;

    /** Role of the next invite: null for a plain member, -5 for a tutor. */
    public Long inviteRoleId;

    // Set by LevDbSync from the server's group parameters.
    public long privacyEnabled;
    public long lastMemberDelete;
    public long memberSyncState;

    /** Creates a member invite for this group; its code then shows in the invites section. */
    public void showInviteDialog() {
        new DB_TMM_GroupInviteCreate_Task().execute("");
    }

    /** Only the member picked as the story's member filter is shown while that filter is set. */
    public boolean isFiltering() {
        return groupHeader.storySection.memberFilterId != null;
    }

    /**
     * Called once the last unacknowledged story event of this page is acknowledged: the group's
     * notification is cancelled and the story notifications are counted again, as ackAll does.
     */
    public void clearAlertIndicator() {
        app.cancelNotificationGroup(groupInfo.groupId);
        app.refreshStoryNotifications(String.format("%s.ClearAlertIndicator: ", "TabPageGroup"));
    }

}
