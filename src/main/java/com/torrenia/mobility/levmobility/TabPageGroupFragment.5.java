package com.torrenia.mobility.levmobility;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import com.torrenia.mobility.trustedelderlycare.R;
import app.database.DateUtils;
import app.helpers.ResourceAppender;
import imaging.AvatarDrawable;
import java.util.HashMap;

/**
 * Page fragment for one group. Sync requests are raised as flags and carried out by
 * loadGroupRunnable on a new thread from startGroupSyncThread.
 */
public class TabPageGroupFragment extends Fragment {

    public View rootView;
    public NestedScrollView scrollView;
    public LinearLayout groupLayout;
    public LinearLayout buttonRow;
    public LinearLayout headerLayout;
    public TextView titleText;
    public TextView subtitleText;
    public TextView statusText;
    public ProgressBar groupProgress;

    public Long groupId;
    public LevActivity_Main.MobilityGroup groupInfo;
    public DateUtils dateFormatter;

    public Resources resources;
    /**
     * Keyed by place id. A place whose link is not found is not cached, so it is looked up again
     * on the next call.
     */
    public HashMap<Long, Drawable> drawablesByPlace;
    /**
     * Icons and photos share this map under the member id, so the first drawable stored for an id
     * is returned by all four member getters.
     */
    public HashMap<Long, AvatarDrawable> memberStatusCache;

    public static final int DEFAULT_TIMEOUT;
    public Lev_ThisApplication app;
    public LevDbSync adapter = null;
    /**
     * Compared with the main activity's groupViewMode. A mismatch makes startGroupSyncThread
     * rebuild the page instead of syncing.
     */
    public int refreshCounter = 0;
    public int endIndex = 0;
    public boolean active = true;
    public boolean active2;
    public Long lastGroupId = null;
    public String acteeName = null;
    public Long themeColour = null;
    public boolean needsRefresh;
    public boolean needsFullSync;
    public boolean needsMemberSync;
    public boolean needsTimeSync;
    public boolean isSyncingGroup;
    public boolean linkLoaded;
    public boolean linkLoadPending;
    public boolean firstRun;
    /**
     * Holds the ShowAbsTimestamps preference. It is read and written only through
     * toggleAbsTimestamps.
     */
    public boolean isCancelled;
    /**
     * Holds the ShowAllMembers preference. It is read and written only through toggleAllMembers.
     */
    public boolean isDirty;

    public Runnable mapMemberRouteRunnable;
    public GroupSectionRenderer sectionRenderer;
    public TabPageGroupFragment pageOwner;

    public String currentTag;

    public final Runnable loadGroupRunnable;

    public Runnable pendingAction;
    public Runnable pendingRefresh;
    public Long lastLoadTime;
    public Long lastSyncStamp;
    public Long lastRefreshTime;
    public Long lastFetchTime;
    public Long cancelTime;
    public DataModel.GroupData.GroupLinkInfo currentEvent;
    public boolean destroyed;
    public boolean attached;
    /**
     * In-progress guards: isLoadingTasks for GroupDeleteTask and isMapRendering for
     * GroupCostParametersTask.
     */
    public boolean isLoadingTasks, isMapRendering;

    public Runnable redrawLinks;
    public final Runnable refreshTask;
    public final Runnable dbSetPrivacyRunnable;
    public final Runnable dbSetGroupParamsRunnable;

    public boolean hasMember, hasStories, hasPlaces, hasAlerts, hasTasks;

    /**
     * A null id is never current. The comparison uses gId.intValue(), so only the low 32 bits of
     * the id count.
     */
    public boolean isCurrentGroupId(Long gId) {
        if (gId == null) return false;
        if (app.session.groupId == gId.intValue()) return true;
        else return false;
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String TAGG = "TabPageGroup".concat(".onCreateView: ");
        // Returns the view built earlier. If rootView is still null, the fragment has no UI.
        if (rootView == null) return null;
        else return rootView;
    }

    /**
     * Unless forced, skips the load when the last one was at most 59000 ms (59 s) ago. The flags
     * are still reset either way.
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
        // A group with colour4 of 0 always asks for a time sync.
        needsTimeSync = (groupInfo.colour4 == 0) ? true : false;
        if (needsLoad) startGroupSyncThread();
        if (app.isFirstDataUpdate) {
            // The flag is cleared and committed before the dialog is built, so the first-update
            // prompt appears only once, even if showing it fails.
            app.isFirstDataUpdate = false;
            app.prefs.edit().putBoolean("FirstDataUpdate", app.isFirstDataUpdate).commit();
            String msg0 = resources.getString(R.string.toast_prompt_first_update);
            String title = resources.getString(R.string.app_name);
            String btn1 = resources.getString(R.string.btn_ok);
            new YesNoDialog(title, null, msg0, null, btn1, null, null, null, null, null, app.mainActivity, null);
        }
    }

    /**
     * Raises only one of the two flags and never clears the other, so an earlier member or time
     * request stays pending.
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

    public void switchViewMode() {
        String.format("%s.SwitchViewModeForThisGroupPage: ", "TabPageGroup");
        if (app.mainActivity == null) return;
        if (refreshCounter == app.mainActivity.groupViewMode) return;
        if (groupInfo == null) return;
        // The renderer is rebuilt before the forced redraw so the new layout takes the reloaded
        // data.
        sectionRenderer = new GroupSectionRenderer(this, "vertical", headerLayout, mapMemberRouteRunnable);
        active2 = true; redrawThisGroupPage(true);
        sectionRenderer.alertSection.refresh();
    }

    public void syncAndRedrawThisGroupPage(boolean groupSettings, boolean memberOnly, boolean flushServiceEntries) {
        String.format("%s.SyncAndRedrawThisGroupPage: ", "TabPageGroup");
        // Service entries are flushed before the sync starts, so the sync sees them.
        if (flushServiceEntries) {
            LevService_Monitor monitor = app.serviceMonitor;
            if (monitor != null) monitor.flushEntries(true);
        }
        boolean needsLoad = true;
        // A groupSettings call always loads. Otherwise a cancel within the last 59 s suppresses
        // the load, though the thread is still requested.
        if (!groupSettings) {
            if (cancelTime != null) {
                long age = dateFormatter.millisSince(cancelTime);
                if (age <= 59000L) {
                    needsLoad = false;
                }
            }
        }
        // memberOnly narrows the sync to members. Otherwise both time and full sync are requested.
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

    public void syncAndRedrawIfStale() {
        String.format("%s.SyncAndRedrawThisGroupPageIfStale: ", "TabPageGroup");
        // Thresholds: 59 s since last sync, 12 h since last refresh, 30 min since last fetch
        boolean firstLoad = false;
        // lastSyncStamp advances only when a sync is started here, so calls within 59 s of each
        // other do nothing.
        long syncAge = dateFormatter.millisSince(lastSyncStamp);
        if (syncAge > 59000L) firstLoad = true;
        boolean refreshGroup = false;
        long refreshAge = dateFormatter.millisSince(lastRefreshTime);
        // A refresh is due after 12 h (43200000 ms) or whenever colour4 is 0. It overrides the 30
        // min fetch check.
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
            // Both calls pass groupSettings=true, so the 59 s cancel window in
            // syncAndRedrawThisGroupPage never blocks them. The full refresh also flushes service
            // entries. The fetch is member-only with no flush.
            if (refreshGroup) syncAndRedrawThisGroupPage(true, false, true);
            else if (fetchRequired) syncAndRedrawThisGroupPage(true, true, false);
        }
    }

    public void loadGroup() {
        GroupLoadTask groupLoadTask = new GroupLoadTask(null);
        groupLoadTask.execute(new String[]{""});
    }

    public Drawable getCachedGroupImageStoryEvent(DataModel.StoryData.StoryEvent storyEvent, int w, int h) {
        if (app.mainActivity == null) {
            String.format("%s.getCachedRoundedGroupImageStoryEvent: ", "TabPageGroup");
            return null;
        } else {
            Long gid = storyEvent.placeId;
            Drawable drawable = drawablesByPlace.get(gid);
            if (drawable == null) {
                // No cached image and no link means null is returned and nothing is cached.
                DataModel.GroupData.GroupLinkInfo groupLinkInfo = app.database.groupLinks.findLink(storyEvent.groupId, storyEvent.placeId);
                if (groupLinkInfo == null) return null;
                drawable = app.colorHelper.getRoundedGroupImage(groupLinkInfo, w, h);
                drawablesByPlace.put(gid, drawable);
            }
            return drawable;
        }
    }

    public AvatarDrawable getCachedMemberIconStoryEvent(DataModel.StoryData.StoryEvent storyEvent, String userKey) {
        if (app.mainActivity == null) {
            String.format("%s.getCachedRoundedMemberIconStoryEvent: ", "TabPageGroup");
            return null;
        } else {
            Long idKey = storyEvent.memberId;
            AvatarDrawable avatarDrawable = memberStatusCache.get(idKey);
            if (avatarDrawable == null) {
                // userKey is only used the first time a member id is seen. Later calls return the
                // cached icon unchanged.
                avatarDrawable = app.colorHelper.getRoundedIcon(storyEvent.memberIcon, userKey);
                memberStatusCache.put(idKey, avatarDrawable);
            }
            return avatarDrawable;
        }
    }

    public AvatarDrawable getCachedMemberPhotoStoryEvent(DataModel.StoryData.StoryEvent storyEvent) {
        if (app.mainActivity == null) {
            String.format("%s.getCachedRoundedMemberPhotoStoryEvent: ", "TabPageGroup");
            return null;
        } else {
            Long idKey = storyEvent.memberId;
            AvatarDrawable avatarDrawable = memberStatusCache.get(idKey);
            if (avatarDrawable == null) {
                avatarDrawable = app.colorHelper.getRoundedPhoto(app.colorHelper.decodePhoto(storyEvent.memberPhoto));
                memberStatusCache.put(idKey, avatarDrawable);
            }
            return avatarDrawable;
        }
    }

    public AvatarDrawable getCachedObjectMemberIconStoryEvent(DataModel.StoryData.StoryEvent storyEvent, String colorKey) {
        if (app.mainActivity == null) {
            String.format("%s.getCachedRoundedObjectMemberIconStoryEvent: ", "TabPageGroup");
            return null;
        } else {
            Long idKey = storyEvent.objectMemberId;
            AvatarDrawable avatarDrawable = memberStatusCache.get(idKey);
            if (avatarDrawable == null) {
                avatarDrawable = app.colorHelper.getRoundedIcon(storyEvent.objectMemberIcon, colorKey);
                memberStatusCache.put(idKey, avatarDrawable);
            }
            return avatarDrawable;
        }
    }

    public AvatarDrawable getCachedObjectMemberPhotoStoryEvent(DataModel.StoryData.StoryEvent storyEvent) {
        if (app.mainActivity == null) {
            String.format("%s.getCachedRoundedObjectMemberPhotoStoryEvent: ", "TabPageGroup");
            return null;
        } else {
            Long idKey = storyEvent.objectMemberId;
            AvatarDrawable avatarDrawable = memberStatusCache.get(idKey);
            if (avatarDrawable == null) {
                avatarDrawable = app.colorHelper.getRoundedPhoto(app.colorHelper.decodePhoto(storyEvent.objectMemberPhoto));
                memberStatusCache.put(idKey, avatarDrawable);
            }
            return avatarDrawable;
        }
    }

    public String formatExpiryText(LevActivity_Main.MobilityGroup.DisplaySettings displaySettings) {
        StringBuilder expiryText = new StringBuilder();
        long createdAt = displaySettings.createdMillis;
        long now = dateFormatter.nowMillis();
        // A creation time equal to now counts as expired. The result reads "<label>: <date>", with
        // the date pattern picked per value.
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

    public String formatGroupSummary(LevActivity_Main.MobilityGroup.DisplaySettings displaySettings) {
        StringBuilder summary = new StringBuilder();
        summary.append(displaySettings.alarmMinute).append(" ");
        // The users label replaces the members label while app.isWaiting. Each nonzero of
        // colorIndex, flagsB and flagsC appends its fixed option label in that order.
        if (app.isWaiting) {
            ResourceAppender.appendResource(resources, R.string.users_lc, summary, ", ");
        } else {
            ResourceAppender.appendResource(resources, R.string.members_lc, summary, ", ");
        }
        summary.append(displaySettings.alarmSecond).append(" ");
        ResourceAppender.appendResource(resources, R.string.places_lc, summary, " ");
        if (displaySettings.colorIndex != 0) summary.append(", ").append("Option1");
        if (displaySettings.flagsB != 0) summary.append(", ").append("Option2");
        if (displaySettings.flagsC != 0) summary.append(", ").append("Option3");
        return summary.toString();
    }

    public void clearBottomDrawable(TextView textView, Drawable empty) {
        // Compound drawables come as left, top, right, bottom. Only the bottom slot is cleared.
        Drawable[] drawables = textView.getCompoundDrawables();
        textView.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], drawables[2], null);
    }

    public final void setCheckedOnUi(ToggleButton toggle, boolean checked) {
        String TAGG = String.format("%s.setChecked: ", "TabPageGroup");
        if (rootView == null) return;
        // Posted to the view's queue so it can be called from any thread. It is silently skipped
        // before rootView exists.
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

    public void setExpandedDrawable(TextView textView, boolean expanded, Drawable collapsed) {
        String.format("%s.setExpandedDrawable: ", "TabPageGroup");
        if (app.mainActivity == null) return;
        Drawable[] drawables = textView.getCompoundDrawables();
        Drawable replace = collapsed;
        if (expanded) replace = app.colorHelper.expandedArrow;
        // Only the right-hand (end) drawable is swapped: expandedArrow when expanded, the given
        // drawable otherwise.
        textView.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], replace, drawables[3]);
    }

    public void clearSyncFlags() {
        // needsFullSync is left as it is. Only the member and time flags and the pending link load
        // are cleared.
        needsMemberSync = false;
        needsTimeSync = false;
        linkLoadPending = false;
        setGroupWaitSpinner(false);
    }

    public void setLeftDrawable(TextView textView, Drawable drawable) {
        Drawable[] drawables = textView.getCompoundDrawables();
        textView.setCompoundDrawablesWithIntrinsicBounds(drawable, drawables[1], drawables[2], drawables[3]);
    }

    public boolean checkMemberSort(String policy) {
        // A null policy reloads the stored value, defaulting to currentTag. currentTag must be
        // non-null for the equals check.
        if (policy == null) policy = app.getPrefString("MemberSort", currentTag);
        boolean changed = true;
        if (currentTag.equals(policy)) changed = false;
        currentTag = policy;
        SharedPreferences.Editor editor = app.prefs.edit();
        editor.putString("MemberSort", currentTag);
        // The value is always written back, even when unchanged. commit blocks until the write
        // finishes.
        editor.commit();
        return changed;
    }

    public void loadMyStoryEvents() {
        String TAGG = String.format("%s.GetMyStoryEvents: ", "TabPageGroup");
        new Thread(new EventsRefreshRunnable(this, TAGG)).start();
    }

    public void setRightDrawable(TextView textView, Drawable drawable) {
        Drawable[] drawables = textView.getCompoundDrawables();
        textView.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], drawable, drawables[3]);
    }

    public void loadMyTasks() {
        String TAGG = String.format("%s.GetMyTasks: ", "TabPageGroup");
        new Thread(new FilterRefreshRunnable(this, TAGG)).start();
    }

    public boolean toggleAbsTimestamps(Boolean enabled) {
        // A null argument reloads the stored setting. The return value says whether the in-memory
        // flag changed.
        if (enabled == null) enabled = app.getPrefBoolean("ShowAbsTimestamps", isCancelled);
        boolean changed = isCancelled != enabled;
        isCancelled = enabled;
        SharedPreferences.Editor editor = app.prefs.edit();
        editor.putBoolean("ShowAbsTimestamps", isCancelled);
        editor.commit();
        return changed;
    }

    public boolean toggleAllMembers(Boolean enabled) {
        if (enabled == null) enabled = app.getPrefBoolean("ShowAllMembers", isDirty);
        boolean changed = isDirty != enabled;
        isDirty = enabled;
        SharedPreferences.Editor editor = app.prefs.edit();
        editor.putBoolean("ShowAllMembers", isDirty);
        editor.commit();
        return changed;
    }

    public void setGroupWaitSpinner(final Boolean show) {
        String TAGG = String.format("%s.showWaitSpinnerGroup: ", "TabPageGroup");
        // Unlike setCheckedOnUi, this needs rootView to be non-null. A null show throws on
        // unboxing inside the try and is only logged.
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

    public void startGroupSyncThread() {
        String.format("%s.startnewThread_DB_SyncGroupDevicesALL: ", "TabPageGroup");
        // With no main activity, the flags stay set for a later call. Every other early exit
        // clears them.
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
            // No thread is started while attached is true, and the flags are left set.
            if (!attached) new Thread(loadGroupRunnable).start();
        } else {
            clearSyncFlags();
        }
    }

    /**
     * Fetches cost parameters for the group. dbSync is created in onPreExecute and closed in
     * doInBackground's finally.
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
                // A second task that finds this flag set reports that a select is already in
                // progress.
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
                // The result is copied into groupInfo before any branch, so noteText is current in
                // all three.
                if (result != null) {
                    groupInfo.memberCount = result.code;
                    groupInfo.noteText = result.text;
                }
                // A null message means the fetch succeeded, so the following branches see a
                // non-null result. The error text is prefixed with the hint set in onPreExecute.
                if (messageN != null) {
                    groupInfo.countView.setVisibility(View.VISIBLE);
                    String statusHint = (statusText.getHint() == null) ? "" : statusText.getHint().toString();
                    groupInfo.countView.setText(statusHint.concat(": ").concat(messageN));
                } else if (result != null && result.code > 0) {
                    groupInfo.countView.setVisibility(View.GONE);
                    groupInfo.countView.setText(groupInfo.noteText);
                    // Only a positive code opens the options. The count view is hidden first.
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
                dbSync = new LevDbSync(app.dbConfig, app);
            } catch (Exception e) {
                app.logException(TAGG, e, null);
            }
        }
    }

    /**
     * Deletes the group through the shared adapter. A positive result code switches the app away
     * from this group.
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
                        result = adapter.deleteGroup(groupInfo);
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
                    groupInfo.countView.setVisibility(View.VISIBLE);
                    groupInfo.countView.setText(groupInfo.noteText);
                } else {
                    groupInfo.countView.setVisibility(View.VISIBLE);
                    groupInfo.countView.setText(groupInfo.noteText);
                    // The switch target and the flag are set before runInBackground, which acts on
                    // them.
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
                // The labels section of the owning page is reset before the delete runs.
                pageOwner.sectionRenderer.labelsSection.reset();
            } catch (Exception e) {
                app.logException(TAGG, e, null);
            }
        }
    }
}
