/*
 * Loads the user's groups from the local database into a view pager whose page 0 is a new-group
 * page and whose pages 1 to n each hold one group's TabPageGroupFragment, and mirrors each group
 * as a header row and a menu entry in the right-hand drawer. The page index scheme
 * (currentMenuState 0, firstGroupIndex 1, lastPageIndex n) is shared by paging, the back key, the
 * refresh tick and SOS handling, and groups.get(i) sits on page i + 1. A repeating timer, started
 * from onStart and onResume and stopped in onPause and onStop, resyncs the group page on screen. A
 * background thread pulls the group register, places and links from the server, rewrites the local
 * tables and, when the refresh was started as a switch, hands control to LevActivity_Start.
 * onCreate must set up both drawers before the pages are populated, because page setup fills
 * containers that the drawer setup binds.
 */
package com.torrenia.mobility.levmobility;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import app.data.DataTable;
import app.database.AppLogger;
import app.database.DateUtils;
import app.database.RepeatingTimer;
import app.helpers.AppEventLogger;
import app.helpers.LocaleActivity;
import com.google.android.material.navigation.NavigationView;
import com.torrenia.mobility.trustedelderlycare.R;
import java.util.ArrayList;
import java.util.List;
import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import androidx.annotation.NonNull;
import app.helpers.HelpDialog;
import app.helpers.SettingsDialog;
import compat.ColorResolver;
import java.util.Locale;
import android.widget.CheckBox;
import androidx.appcompat.app.AlertController;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import app.helpers.LocaleHelper;
import app.helpers.LevAlertDialog;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import androidx.appcompat.app.ActionBar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.helpers.DrawerStateListener;
import app.helpers.FabAlertsClickListener;
import app.helpers.GroupNextClickListener;
import app.helpers.LocaleHelper;
import app.helpers.NextPageClickListener;
import app.helpers.PreviousPageClickListener;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import androidx.core.view.GravityCompat;
import app.database.AppLogger;
import app.helpers.StartupRunnable;
import permission.PermissionUtils;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import app.database.AppLogger;
import app.helpers.ExitDialog;
import java.sql.Timestamp;
import android.net.Uri;
import android.view.ViewGroup;
import androidx.gridlayout.widget.GridLayout;
import app.base.ActivityHost;
import android.view.LayoutInflater;
import graphics.AvatarDrawable;
import androidx.core.content.ContextCompat;

/**
 * The main screen, which fills both navigation drawer headers and wires their controls. Each setup
 * method logs exceptions through app6.logError instead of throwing them.
 *
 * Main screen activity. It registers itself with the application object and passes camera and
 * gallery results back to the dialogs that the application holds. Layout setup is guarded so that
 * a failure is logged and does not crash the screen.
 *
 * LevActivity_Main
 * Main screen — shows user's groups + provides access to emergency alarm.
 */
@SuppressWarnings({"deprecation", "SameParameterValue", "unused", "RedundantSuppression", "MismatchedQueryAndUpdateOfCollection"})
public class LevActivity_Main extends LocaleActivity {

	// Adapter for the view pager. setupViewPager adds the new-group fragment first and then one
	// fragment per group, and keeps the group's description in titles at the same position. Only
	// fragments drive getItem and getCount, so an index past the end of fragments throws
	// IndexOutOfBoundsException from getItem.
	public static class PageAdapter extends FragmentPagerAdapter {
		public final List<Fragment> fragments;
		public final List<String> titles;

		public PageAdapter(FragmentManager fm) {
			super(fm);
			fragments = new ArrayList<Fragment>();
			titles = new ArrayList<String>();
		}

		@Override
		public Fragment getItem(int i) {
			return fragments.get(i);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}
	}

	/*************************
	 * Initialisation Section
	 *************************/

	public Resources resources;
	// Same Lev_ThisApplication object as app6; onCreate assigns both in one statement, so code in
	// this class uses the two names interchangeably.
	public Lev_ThisApplication app;
    // Carries the close broadcast to closeReceiver; obtained in onCreate and used again in
    // onDestroy to unregister the receiver.
    public LocalBroadcastManager broadcastManager;

	// Rebuilt by every setupViewPager call; the refresh tick and onPageSelected cast its items at
	// group page indexes to TabPageGroupFragment.
	public PageAdapter pagerAdapter;
	public static final int TAG_INDEX;
    // ------------------------------------------------------------------------------------------------------------
    // following data is shared across Activities through running Application
    // ------------------------------------------------------------------------------------------------------------
	public DateUtils dataManager;
    // ------------------------------------------------------------------------------------------------------------
    // UI elements
    // ------------------------------------------------------------------------------------------------------------
	public DrawerLayout drawerLayout;
	// Left drawer; its header holds the main menu toggles bound by setupLeftDrawerContent, and
	// onPageSelected scrolls it back to the top when a group header is checked.
	public NavigationView navigationView;
	// Right drawer; its header holds the per-group header rows and menus, and it is the drawer the
	// group menu buttons open, and the one opened at startup when tbShowRHMenuOnStartup is set.
	public NavigationView menuNavView;
	// Spinner dialog owned by showDialogSpinner; at most one is kept, since the previous one is
	// dismissed before a new one is shown.
	public ProgressDialog progressDialog = null;
	public ProgressBar progressBar = null;

	// Bound to tbSettings in the left drawer header; a click opens SettingsDialog.
	public ToggleButton menuToggle;
	// Layout llFabRefresh; setupViewPager shows it only when at least one group exists.
	public LinearLayout fabRefreshLayout;
	// Bound to llGroupPageMenus in the right drawer header; each GroupPageMenu adds its view here,
	// and onPageSelected walks its children to expand only the selected page's menu.
	public LinearLayout contentLayout;
	// Bound to tbNewGroupL in the left drawer header; a click returns to the new-group page.
	// onPageSelected hides it on that page and, on group pages, hides it while isBackgroundAllowed
	// is set.
	public ToggleButton alarmToggle;
	// Bound to tbNewGroupR in the right drawer header; same action as alarmToggle and hidden in
	// the driver app.
	public ToggleButton callToggle;
	// Bound to tbHelp in the left drawer header; a click opens HelpDialog.
	public ToggleButton firstToggle;
	// Bound to tbSpinner; setWaitSpinnerVisible shows it together with progressBar and always
	// leaves it unchecked.
	public ToggleButton selectedToggle = null;

	public ViewPager viewPager;
	// Bound to llGroupPages in the right drawer header; every GroupPageHeader adds its row here,
	// and onPageSelected reads each child's tag as a GroupPageHeader.
	public LinearLayout bottomBar;
	// Bound to txtLHeader4 in the left drawer header, showing the main menu title.
	public TextView statusText;
	// Bound to txtFabPageLeft, whose click goes to the previous page; hidden whenever a page is
	// selected.
	public TextView statusText2;
	// Bound to tbReload; a click runs the server refresh with isSwitching set, so a successful
	// refresh restarts the screen.
	public ToggleButton reloadButton;
	// Bound to tbShowRHMenuOnStartup and kept hidden; it still stores the preference that the
	// startup post in setupViewPager reads.
	public ToggleButton cameraToggle;
	// Bound to tbGallery; a click opens a chooser for an image viewer.
	public ToggleButton galleryButton;
	// Bound to tbSOS; its checked state starts from settings.sosState and is kept in step by
	// setSos.
	public ToggleButton fabHelpToggle;

	public TextView titleText;
	public TextView groupNameText;
	public TextView addressText;
	public TextView memberText;
	// Bound to txtSyncTip; shown only on group pages while isBackgroundAllowed is set.
	public TextView eventText;
	// Bound to txtFabPageRight, whose click goes to the next page; hidden whenever a page is
	// selected.
	public TextView countText;

	// Bound to tbPrivacyConsentALL; setupViewPager makes it visible only when two or more groups
	// exist.
	public ToggleButton groupSwitchButton;
	// Bound to tbMuteNotifications; its click listener splits the behaviour by API level.
	public ToggleButton filterToggle;
	// Bound to tbFabEvents; showHideAlertFab decides its text and visibility from the event count.
	public ToggleButton eventAlertToggle;
	public ToggleButton locationConsentToggle;
	// Bound to tbFabRefresh; on group pages it mirrors the page's headerStoryToggle, and it gets
	// the highlighted background when the sync tip is shown.
	public ToggleButton gpsToggle;
	// Bound to tbFabHelp; hidden while isBackgroundAllowed is set.
	public ToggleButton editButton;
	// Bound to tbExit; a click opens the exit dialog.
	public ToggleButton exitButton;
	// Bound to tbPrivacyALL and kept hidden; renderPrivacyAll still sets its checked state and top
	// icon.
	public ToggleButton alertToggle;
	// Last toast shown by showToastLong; kept so a null text can cancel it.
	public Toast toast;
	// Bound to tbFabAlerts; showHideAlertFab shows it only when there are unacknowledged alerts.
	public ToggleButton alertsToggle;
    // ------------------------------------------------------------------------------------------------------------
    // database and calculation state
    // ------------------------------------------------------------------------------------------------------------
	public DbTmmService pendingTask = null;
	// Created in onCreate; refreshGroupsRunnable dereferences it without a null check, so a server
	// refresh must not start before onCreate has created it.
	public LevDbSync groupRequest = null;
	// Created lazily by refreshGroupLinksFromServer and reused afterwards.
	public LevDbSync groupLinkRequest = null;
	// Read in onCreate from the preference stored under the key "widthPixels", with "0" as
	// default.
	public String selectedGroupId = "0";

	// One entry per row of the local group table, in ascending RegGroupID order; entry i is shown
	// on page firstGroupIndex + i, which stopSos relies on.
	public List<MobilityGroup> groups;
	// Group of the page last selected or ticked; null until a group page has been selected or
	// refreshed.
	public MobilityGroup currentGroup;

	// Read in onCreate from the preference lp_memberprivileges, with "Admin" as default.
	public String adminRole = "Admin";

	// Last mode applied by applyGroupViewMode; onCreate starts it at 1 in the driver app and 3
	// otherwise, and it is the fallback when no GroupViewMode preference exists.
	public int groupViewMode = 0;

	// Page index of the group whose id equals app6.pendingGroupId, found by setupViewPager; 0
	// means none, and onPageSelected clears it after clicking that group's toggle.
	public int lastPage = 0;
	// Index of the page shown; setupViewPager picks it, and onPageSelected keeps it in step with
	// the pager and saves it as PagePosCurrent.
	public int currentPage = 0;
	// Lowest page index, 0; setCurrentPage clamps requests below it.
	public int firstPageIndex = 0;
	// Index of the new-group page, 0; the back key and several buttons return to it.
	public int currentMenuState = 0;

	// Index of the first group page, currentMenuState + 1 after setupViewPager, even when there
	// are no groups.
	public int firstGroupIndex = 0;
	// Index of the last page, equal to the group count: 0 when there are no groups, so every page
	// request then clamps to the new-group page. Example: 3 groups give pages 1 to 3 and
	// lastPageIndex 3.
	public int lastPageIndex = 0;

	// Refresh timer running refreshTickRunnable. stopTmrRefresh stops it but keeps it here, onStop
	// drops it, and resetTmrRefresh and restartTmrRefresh replace it.
	public RepeatingTimer dialog = null;

	// True from onStart or onResume until onPause or onStop; a new timer is only built while it is
	// set, and a tick that finds it clear stops the timer.
	public boolean isResumed = false;

	// Finishes this activity when the application's close action arrives over the local broadcast
	// manager. An intent without an action fails inside the try and is only logged.
	public final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String TAG = "LevActivity_Main" + ".onReceive: " + "ActivityClose: " + "tmrRefresh watchdog: ";
			String buf;
			try {
				if (intent.getAction().equals(app.closeActionName)) {
					buf = "BroadcastReceiver action = broadcast_action_close";
					app.logMessage(TAG, "finish()" + ": " + buf,
							AppLogger.defaultCode, TAG.hashCode());
					LevActivity_Main.this.finish();
				}

			} catch (Exception ex) {
                app.logException(TAG, ex, null);
			}
		}
	};

	// Run when the exit dialog's exit button is pressed (see showExitDialog). It writes one story
	// event for every group that has a tab page and for which hasFlag(permissions, 32) is false,
	// logs the monitor state and finishes the activity. A failure for one group is logged and the
	// loop goes on with the next group.
	public Runnable exitRunnable = new Runnable() {
        public void run() {
            final String TAG = String.format("%s.RunnableExit: ", "LevActivity_Main");
            String buf;

            // When appActive is false each group gets a logoff event that closes its session;
            // otherwise each gets a close event that leaves the session open.
            if (!app.settings.appActive) {
            	// groups is null only before the first populateMyGroupPagesFromLocal; then no
            	// events are written but the activity still finishes.
            	if (groups != null) {
					for (MobilityGroup g : groups) {
						TabPageGroupFragment tabPage = g.tabPage;
						if (tabPage == null)
							continue;
						final String STORY_TAG = String.format("%s.InsertAppLogoffStoryEvent: ", "TabPageGroup");
						// newStoryEvent may return null; that group then gets no event.
						try {
							if (Lev_ThisApplication.hasFlag(tabPage.groupInfo.permissions, 32))
								continue;
							DatabaseHelper.StoryEventTable.StoryEvent event = tabPage.newStoryEvent(tabPage.groupInfo, null, null);
							if (event == null)
								continue;
							event.eventTypeId = 125L;   // app logoff
							// The text is built after the type is set, so it reflects the logoff
							// type.
							event.storyText = tabPage.app.getReformedStoryEventText(event);
							event.closesSession = true;
							tabPage.app.database.storyEvents.insert(event, true);
						} catch (Exception ex) {
							tabPage.app.logException(STORY_TAG, ex, null);
						}
					}
                }
				buf = TAG + "ServiceMonitor OFF";
				AppEventLogger.logEvent(app, buf, buf,
                        "action RunnableExit - ServiceMonitor OFF",
						AppLogger.defaultCode);
				// Notifications are cleared only on this logoff path; the close path keeps them.
				app.cancelAllNotifications();

            } else {
				if (groups != null) {
					for (MobilityGroup g : groups) {
						TabPageGroupFragment tabPage = g.tabPage;
						if (tabPage == null)
							continue;
						final String STORY_TAG = String.format("%s.InsertAppCloseStoryEvent: ", "TabPageGroup");
						try {
							if (Lev_ThisApplication.hasFlag(tabPage.groupInfo.permissions, 32))
								continue;
							DatabaseHelper.StoryEventTable.StoryEvent event = tabPage.newStoryEvent(tabPage.groupInfo, null, null);
							if (event == null)
								continue;
							event.eventTypeId = 124L;   // app close
							event.storyText = tabPage.app.getReformedStoryEventText(event);
							tabPage.app.database.storyEvents.insert(event, true);
						} catch (Exception ex) {
							tabPage.app.logException(STORY_TAG, ex, null);
						}
					}
				}
				buf = TAG + "ServiceMonitor ON";
				AppEventLogger.logEvent(app, buf, buf,
                        "action RunnableExit - ServiceMonitor ON",
						AppLogger.defaultCode);
            }
			AppEventLogger.logEvent(app, TAG, TAG, "finish()" + ": ",
                    AppLogger.defaultCode);
			LevActivity_Main.this.finish();
        }
    };

	// Service: Events Refresh (UI)
	public int refreshCountdown = 0;
	// Body of the refresh timer. Each tick records its time, stops the timer when the activity is
	// not resumed or checkPrerequisites fails, and does nothing on the new-group page. On a group
	// page a pending endIndex forces a full sync and redraw on each tick until it reaches 0;
	// otherwise a countdown lets syncAndRedrawIfStale run only on every sixth tick. Example: after
	// restartTmrRefresh sets the countdown to 5, ticks one to five lower it to 0, and tick six
	// runs the check and sets it back to 5.
	public final Runnable refreshTickRunnable = new Runnable() {

		@Override
		public void run() {
			final String TAG = "LevActivity_Main" + ".tmrRefreshOnTick.run: ";
			// Written before any check, so it records the tick even when the timer is stopped
			// straight after.
			app.dbService.lastTickMillis = dataManager.nowMillis();
            try {
				app.isServiceRunning(LevService_Monitor.class.getName());

				// checkPrerequisites can itself open a restart or reload dialog; stopping the
				// timer here keeps later ticks from opening it again until the timer is restarted.
				if (!isResumed || !checkPrerequisites()) {
					stopTmrRefresh();
					return;
				}

				// Example: with 3 groups, ticks on pages 1 to 3 go on and a tick on page 0
				// returns.
				if ((currentPage < firstGroupIndex) || (currentPage > lastPageIndex))   // not a group tab
				 	return;                                                            // so don't refresh

				// Pages in the group range were added by setupViewPager as each group's tabPage,
				// so the cast holds; currentGroup is taken from the page so it follows swipes.
				TabPageGroupFragment fragment = (TabPageGroupFragment) pagerAdapter.getItem(currentPage);
				currentGroup = fragment.groupInfo;
                // endIndex counts forced redraws still owed; one is consumed per tick, and the
                // countdown is left untouched while any remain.
                if (currentGroup.tabPage.endIndex > 0) {
					currentGroup.tabPage.endIndex--;
                    currentGroup.tabPage.syncAndRedrawThisGroupPage(true, true, false);
                    return;
				}
				if (refreshCountdown > 0) {
					--refreshCountdown;
					return;
				}
				refreshCountdown = 5;
				currentGroup.tabPage.syncAndRedrawIfStale();
            } catch (Exception ex) {
				// Any failure falls back to the new-group page. The page change is posted so it
				// runs after this tick returns, and the post skips it once the activity has been
				// destroyed.
				currentPage = currentMenuState;
				view.post(new Runnable() {
					@Override
					public void run() {
						if (app.mainActivity == null) return;
						try { setCurrentPage(currentPage);
						} catch (Exception ex2) {
							app.logException(TAG + "vroot.post.run: ", ex2, null); }
					}
				});
                app.logException(TAG, ex, null);
            }
        } };

	// Clears the first-time prompt to edit a group and saves it with commit, which writes
	// synchronously before run returns. Failures are only printed to the stack trace.
	public final Runnable promptGroupOffRunnable = new Runnable() {
		public void run() {
			final String TAG = String.format("%s.RunnableSetPromptFirstTimeUserToEditGroupOFF.run: ", "LevActivity_Main");
			try {
				app.promptEditGroup = false;   // no longer prompting
				app.prefs.edit()
						.putBoolean("PromptFirstTimeUserToEditGroup",
								app.promptEditGroup).commit();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	// Same as promptGroupOffRunnable but for the device prompt; the flag kept in memory is
	// app.isAlertsEnabled, saved under PromptFirstTimeUserToEditDevice.
	public final Runnable promptDeviceOffRunnable = new Runnable() {
		public void run() {
			final String TAG = String.format("%s.RunnableSetPromptFirstTimeUserToEditDeviceOFF.run: ", "LevActivity_Main");
			try {
				app.isAlertsEnabled = false;   // no longer prompting
				app.prefs.edit().putBoolean("PromptFirstTimeUserToEditDevice", app.isAlertsEnabled).commit();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	// Forget the pending reload prompt when it is cancelled
	public final Runnable clearGroupRunnable = new Runnable() {
        public void run() {
        	// app.groupId is the group whose local data reloadGroupsRunnable would purge; clearing
        	// it makes a later reload skip the per-group delete.
        	app.groupId = null;
        }
    };

	// Restart action of the prompt from reloadGroupsAsk. When app.groupId is set, that group's
	// members, story events, cached places and place rows are deleted and the place cache id
	// counter is reset, so the following refresh refills them from the server. In every case it
	// then starts the background refresh with isSwitching set, which restarts the screen through
	// fastRestartMe once the refresh succeeds.
	public final Runnable reloadGroupsRunnable = new Runnable() {
		public void run() {
			final String TAG = String.format("%s.RunnableReloadGroups.run: ", "LevActivity_Main");

			Long gid = app.groupId;
			if (gid != null) {
				// The Long id is narrowed to int for the %d filter; an id beyond the int range
				// would be truncated.
				int g = gid.intValue();

				// Reload Data
				app.database.members.deleteWhere(String.format(app.whereTemplate,
						"RegGroupID = %d", Integer.valueOf(g)));
				app.database.storyEvents.deleteWhere(String.format(app.whereTemplate,
						"RegGroupID = %d", Integer.valueOf(g)));
				app.database.placeCache.deleteWhere(String.format(app.whereTemplate,
						"RegGroupID = %d", Integer.valueOf(g)));
				app.database.placeCache.nextId = 0L;
				app.database.placeTable.deleteWhere(String.format(app.whereTemplate,
						"RegGroupID = %d", Integer.valueOf(g)));

				// groupId is cleared after the deletes so a second run does not delete again.
				app.setStatusText("");
				app.groupId = null;
			}

			// Start Background Runnable
			app.isSwitching = true;
			runInBackground();
		}
	};

	// Deny action of the location-consent dialog. It stores consent as denied, redraws every group
	// header and menu, and then clicks gpsToggle of the registered main activity, which runs that
	// toggle's click listener.
	public Runnable denyLocationRunnable = new Runnable() {
		public void run() {
			final String TAG = String.format("%s.RunnableThread_LocationConsentDeny.run: ", "LevActivity_Main");
			try {
				app.setLocationConsent(TAG, false); // user denied location consent
				refreshAllGroups();
				app.mainActivity.gpsToggle.performClick();
			}	catch (Exception ex) {
				app.logException(TAG, ex, null);
			}
		}
	};

	// True while refreshGroupLinksFromServer runs; a call that finds it set returns at once.
	public boolean groupLinksSyncing = false;
	// Runs groupLinksRunnable on a new thread, keeping the network call off the calling thread.
	public Runnable startGroupLinksRunnable = new Runnable() {
		public void run() {
			new Thread(groupLinksRunnable).start();
		}
	};

	public Runnable groupLinksRunnable = new Runnable() {
		public void run() {
			refreshGroupLinksFromServer();
		}
	};

	// True while refreshGroupsRunnable runs; set on entry and cleared in its finally block, so a
	// run that finds it set returns without fetching.
	public boolean groupsSyncing = false;

	// Same as reloadGroupsRunnable without the per-group purge: marks the refresh as a switch and
	// starts it on a new thread.
	public Runnable reloadRunnable = new Runnable() {
		public void run() {
			app.isSwitching = true;
			runInBackground();
		} };

	// Fetches groups, places and links from the server on a background thread and rewrites the
	// local tables. The spinner is shown for the whole fetch and hidden in finally, which also
	// releases groupRequest's lock and clears groupsSyncing on every path after the guards. After
	// a successful fetch the screen is restarted when isSwitching is set, unless the account still
	// has no groups.
	public Runnable refreshGroupsRunnable = new Runnable() {
		public void run() {

			final String TAG = String.format("%s.Runnable_DB_RefreshGroupsFromServer_run: ", "LevActivity_Main");
			// view is set in onCreate, so a run before the layout exists does nothing.
			if (view == null) return;
			if (groupsSyncing) return;
			boolean groups_ok = false;
			try {
				groupsSyncing = true;
				showDialogSpinner(resources.getString(R.string.toast_getting_groups_from_server));
				// No connection gives a toast, and groups_ok stays false so nothing after the try
				// restarts the screen.
				if (!groupRequest.checkConnection(TAG)) {
					showToastLong(resources.getString(R.string.toast_no_network));
				} else {
					// While the fetch runs the next refresh time is pushed 60000 past now; on
					// success it is set back to now.
					app.nextRefreshMs = dataManager.nowMillis() + 60000L;
					// The group register is rewritten only when the register call succeeds; the
					// places and links calls that follow run either way.
					if (groupRequest.refreshGroupRegister()) {
						syncGroupRegisterFromDb(groupRequest.groupRegisterRows);
						app.isDrawing = false;
						// The local group count is taken after the rewrite and copied to the
						// service monitor when one is running.
						app.dbService.groupCount = app.database.groupTable.countGroups(null);
						if (app.serviceMonitor != null) {
							app.serviceMonitor.monitorGroupCount = app.dbService.groupCount;
							app.serviceMonitor.monitorPlaceCount = app.database.groupTable.latestId();
						}
					}
					// 0L is passed for the places; a CallResult with code greater than 0 counts as
					// success, and any other result leaves the local places as they were.
					DbTmmService.CallResult callResult = groupRequest.refreshGroupPlaces(0L);
					if (callResult != null && callResult.code > 0) {
						app.syncGroupPlacesFromDb(groupRequest.groupPlaceRows);
						// The place cache is rebuilt from the rewritten place table.
						app.database.placeCache.rebuild();
						if (app.serviceMonitor != null) {
							app.database.placeCache.getMinTime(null).longValue();
							app.database.placeCache.getMaxTime().longValue();
						}
					}
					// Runs on this same thread; it has its own guard, releases its own lock, and
					// its finally block hides the spinner too.
					refreshGroupLinksFromServer();

					groups_ok = true;
				}

			} catch (Exception ex) {
				// Any failure is reported to the user as a network problem, and groups_ok stays
				// false.
				showToastLong(resources.getString(R.string.toast_problem_network));
				app.logException(TAG, ex, null);
			} finally {
				showDialogSpinner(null);
				groupRequest.releaseLock(TAG);
				groupsSyncing = false;
			}

			// refresh succeeded, reload or restart?
			app.logInfo(TAG, "groups_ok = " + (groups_ok ? "TRUE" : "FALSE"), AppLogger.defaultCode);
			if (groups_ok) {
				app.nextRefreshMs = dataManager.nowMillis();
				// An account that had no groups and still has none returns here without a restart.
				if (app.hasZeroGroups && (app.dbService.groupCount <= 0L)) {
					app.logMessage(TAG, "(LTA.HasZeroGroups) && " + "(LTA.TMM.GroupCount <= 0)" + " = TRUE", AppLogger.defaultCode, TAG.hashCode());
					return;
				}
				// An account that had no groups and now has exactly one gets monitoring switched
				// on before the restart check.
				if (app.hasZeroGroups && (app.dbService.groupCount == 1L)) {
					if (app.serviceMonitor != null)
						app.serviceMonitor.setMonitoring(true);
				}
				app.logInfo(TAG, "LTA.Restart_After_RefreshGroups = " + (app.isSwitching ? "TRUE" : "FALSE"), AppLogger.defaultCode);
				// isSwitching is cleared before the restart so the next refresh does not restart
				// again unless something sets it anew.
				if (app.isSwitching) {
					app.isSwitching = false;
					fastRestartMe();
				}
			}
		}
	};

	// Restart action of the prompts from checkPrerequisites, or run directly when such a prompt
	// cannot be built. It fixes the orientation, marks the app paused, stops the refresh timer and
	// starts LevActivity_Start; this activity is not finished here. Unlike fastRestartMe it leaves
	// isSyncing false.
	public Runnable restartRunnable = new Runnable() {
		@Override
		@SuppressLint("SourceLockedOrientationActivity")
		public void run() {
			final String TAG = "LevActivity_Main" + ".RunnableRestart.run: ";

			app.setRequiredOrientation(TAG, self);

			final String TAG4 = String.format("%s.RestartMe: ", "LevActivity_Main");
			String buf;
			app.isPaused = true;
			app.isSyncing = false;
			stopTmrRefresh();

			buf = "goto LevActivity_Start: ";
			app.logMessage(TAG4, buf, AppLogger.defaultCode, TAG4.hashCode());

			// Create new intent
			Intent i = new Intent(baseContext, LevActivity_Start.class);
			// Start new activity
			app.mainActivity.startActivity(i);
			// Blocks the calling thread for 100 through dataManager after the start request.
			dataManager.sleepMillis(100);

			buf = "LevActivity_Main DON'T finish(): ";
			app.logMessage(TAG4, buf, AppLogger.defaultCode, TAG4.hashCode());
		} 	};

	static {
		TAG_INDEX = 0;
	}

	// Fetches the group links and, when that succeeds, replaces the local link table with them. If
	// the page shown has its group-links section expanded, the section is redrawn on its own
	// view's thread. Returns at once without a root view or while another call runs; otherwise the
	// finally block releases the link request's lock, hides the spinner and clears the guard on
	// every path, including the early returns for no connection or a failed fetch.
	public final void refreshGroupLinksFromServer() {
		final String TAG = String.format("%s.Runnable_DB_RefreshGroupLinksFromServer_run: ", "LevActivity_Main");
		if (view == null) return;
		if (groupLinksSyncing) return;
		try {
			groupLinksSyncing = true;

			if (groupLinkRequest == null)
				groupLinkRequest = new LevDbSync(app.connectionFlags, app);
			if (!groupLinkRequest.checkConnection(TAG))
				return;
			if (!groupLinkRequest.refreshGroupLinks(null))
				return;
			syncGroupLinksFromDb(groupLinkRequest.groupLinkRows);

			// Redraws only while an activity is registered and a group page has been selected.
			if (app.mainActivity != null) {
				if (currentGroup != null) {
					GroupSectionRenderer gi = currentGroup.tabPage.groupHeader;
					if (gi.groupLinksSection.expanded) {
						// Posted to the section's root view so the redraw runs on the UI thread,
						// since this method runs on a background thread.
						gi.rootView.post(new Runnable() {
							@Override
							public void run() {
								try {
									currentGroup.tabPage.groupHeader.groupLinksSection.showGroupLinks();
								} catch (Exception ex) {
									app.logException(TAG + "myMemberIconsGrid.post.run: ", ex, null);
								}
							}
						});
					}

				}
			}

		} catch (Exception ex) {
			app.logException(TAG, ex, null);
		} finally {
			showDialogSpinner(null);
			groupLinkRequest.releaseLock(TAG);
			groupLinksSyncing = false;
		}
	}

	// Counts unacknowledged alerts and summed alert events over app.myActiveGroupIds, then hands
	// them to the three-argument overload, which does the view work on the UI thread. A blank id
	// list skips both database calls and leaves both counts 0. The sum goes in as eventCount and
	// the count as alertCount.
	public void showHideAlertFab(boolean showFabs) {

		final String TAG = String.format("%s.ShowHideAlertFAB: ", "LevActivity_Main");
		try {
			int alertCount = 0;
			int alertEvents = 0;
			if (app.myActiveGroupIds.trim().length() > 0) {
				alertCount = app.database.storyEvents.countAlerts(app.myActiveGroupIds).intValue();
				alertEvents = app.database.storyEvents.sumAlerts(app.myActiveGroupIds).intValue();
			}
			showHideAlertFab(showFabs, alertEvents, alertCount);

		} catch (Exception ex) {
			app.logException(TAG, ex, null);
		}
	}

    // Replaces every local group link with the rows of gl, the table just fetched by
    // refreshGroupLinksFromServer. The whole link table is cleared first, so an empty gl leaves no
    // links. One GroupLinkInfo and one reader are reused for every row. Example with three rows:
    // rows one to three are loaded and upserted, and the row cursor moving past the last row ends
    // the loop after the third.
    public final void syncGroupLinksFromDb(DataTable gl) {
		final String TAG = String.format("%s.SyncGroupLinks_FromDB: ", "LevActivity_Main");
		try {
			if (view == null) return;
			if (gl == null) return;
			int rowCount = 0;
			long maxID = 0L;
			gl.first();
			rowCount = gl.rows.length;
			DatabaseHelper.GroupLinkTable.GroupLinkInfo item = app.database.groupLinks.new GroupLinkInfo();
			DatabaseHelper.GroupLinkTable.LinkCursorReader reader = app.database.groupLinks.new LinkCursorReader(gl);
			app.database.groupLinks.deleteWhere(null);

			for (int i=0; i < rowCount; i++) {
				item.load(reader, gl);
				app.database.groupLinks.upsert(item);
				gl.next();
				if (gl.rowSet.isAfterLast())
					break;
			}

			DatabaseHelper.GroupLinkTable linkTable = app.database.groupLinks;
			// Newest link first, limit 1; that row's id goes into maxID, which stays 0 when the
			// table is empty or the id is null.
			final Cursor cursor = linkTable.query(null, "LastUpdate_ms DESC", "1");
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				Long m = (Long) linkTable.readValue(linkTable.idColumn, cursor);
				maxID = m != null ? m : 0L;
			}	cursor.close();

        } catch (Exception ex) {
            app.logException(TAG, ex, null);
        }
    }

	// Rewrites the local group register from gr, the rows fetched by refreshGroupsRunnable. A
	// toast first reports the row count: exactly 1 uses the single-group text, any other count
	// including 0 the formatted n-groups text. With rows, the group, member, place cache and place
	// tables are all cleared, each row is upserted and the table committed; with none, the same
	// tables are cleared and nothing is written.
	public final void syncGroupRegisterFromDb(DataTable gr) {
		final String TAG = String.format("%s.SyncGroupRegister_FromDB: ", "LevActivity_Main");
		try {
			if (view == null) return;
			if (gr == null) return;
			int rowCount = 0;
			gr.first();
			rowCount = gr.rows.length;
			showToastLong((rowCount == 1)
					? resources.getString(R.string.toast_loaded_1_group)
					: String.format(app.loadedFormat,
							resources.getString(R.string.toast_loaded_n_groups), Integer.valueOf(rowCount)));

			LevService_Monitor serviceMon = app.serviceMonitor;
			if (rowCount > 0) {
				// Get new groups
				DatabaseHelper.GroupTable.GroupRecord data = app.database.groupTable.new GroupRecord();
				DatabaseHelper.GroupTable.GroupCursorReader reader = app.database.groupTable.new GroupCursorReader(gr);
				app.database.groupTable.deleteWhere(null);
				app.database.members.deleteWhere(null);
				// lastEventId is reset only on the path that loads new groups.
				app.lastEventId = 0L;
				app.database.placeCache.deleteWhere(null);
				app.database.placeTable.deleteWhere(null);

				// The loop is bounded by the row count and also stops when the row cursor moves
				// past the last row.
				for (int i=0; i < rowCount; i++) {
					data.load(reader, gr);
					app.database.groupTable.upsert(data);
					gr.next();
					if (gr.rowSet.isAfterLast()) break;
				}
				app.database.groupTable.commit();

			} else {
				app.database.groupTable.deleteWhere(null);
				app.database.members.deleteWhere(null);
				app.database.placeCache.deleteWhere(null);
				app.database.placeTable.deleteWhere(null);
			}
		} catch (Exception ex) {
			app.logException(TAG, ex, null);
		}
	}

	// Replaces only the top compound drawable; the left, right and bottom drawables, in the
	// platform's left-top-right-bottom order, are kept, and a null drawable removes the top one.
	public void setToggleDrawable(ToggleButton toggle, Drawable drawable)	{
		Drawable[] drawables = toggle.getCompoundDrawables();
		toggle.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawable, drawables[2], drawables[3]);
	}
    // ------------------------------------------------------------------------------------------------------------
    // data update queue and sequence
    // ------------------------------------------------------------------------------------------------------------
    public Lev_ThisApplication app6;

    public TextView sizeText;

    public TextView rightTitleText;

    public ToggleButton fabRefreshToggle;

    // Redraws every group's drawer header and menu, then the privacy toggle and the
    // location-consent toggle. It expects setupViewPager to have given every group its header
    // (mapOverlay) and menu (cacheEntry). Any failure is logged and ends the loop early.
    public void refreshAllGroups() {
        final String TAG = String.format("%s.refreshMobilityGroupAll: ", LevActivity_Main.class.getSimpleName());
        try {
            for (int i = 0, len = groups.size(); i < len; i++) {
                MobilityGroup mobilityGroup = groups.get(i);
                // true makes each header and menu skip its own renderPrivacyAll, so it runs once
                // after the loop instead of once per group.
                mobilityGroup.mapOverlay.refresh(mobilityGroup, true);
                mobilityGroup.cacheEntry.refresh(mobilityGroup, true);
            }
            renderPrivacyAll();
            // Checked means no location consent is still needed.
            locationConsentToggle.setChecked(!app6.needsLocationConsent());
            app6.setToggleIcon(locationConsentToggle);

        } catch (Exception ex) {
            app6.logError(TAG, ex, null);
        }
    }

    // Counts groups whose tab page has privacyLevel 0, checks the fine location permission, turns
    // SOS off when that permission is missing while SOS is on, and posts the privacy toggle update
    // to the UI thread. Below API 23 there are no runtime permissions, so enabled stays true.
    // Groups without a tab page or with a null level are not counted.
    public void renderPrivacyAll() {
        final String TAG = String.format("%s.render_tbPrivacyALL: ", LevActivity_Main.class.getSimpleName());
        try {
            if (groups != null) {
                int count = 0;
                boolean enabled = true;
                if (android.os.Build.VERSION.SDK_INT >= 23) {
                    enabled = ColorResolver.checkPermission(baseContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                }
                for (int i = 0, len = groups.size(); i < len; i++) {
                    MobilityGroup mobilityGroup = groups.get(i);
                    if (mobilityGroup != null) {
                        if (mobilityGroup.tabPage != null) {
                            // privacyLevel is a boxed Long, so the null check must come before unboxing
                            // at the next line.
                            if (mobilityGroup.tabPage.privacyLevel != null) {
                                long currentGroupId = mobilityGroup.tabPage.privacyLevel;
                                if (currentGroupId == 0L) {
                                    count++;
                                }
                            }
                        }
                    }
                }
                // setSos(false) also starts a sync of the change through DbTmmService.
                if ((!enabled) && (app6.settings.sosState.contains("ON"))) {
                    setSos(false);
                }
                final int finalCount = count;
                final boolean finalEnabled = enabled;
                //handle toggle button
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        if (app6.mainActivity == null) return;
                        try {
                            // The toggle reads checked when no group has a tab page with privacyLevel
                            // 0, or when fine location isn't granted. For example, groups with levels
                            // 0 and 5 and permission granted give count 1, so the toggle is
                            // unchecked.
                            alertToggle.setChecked((finalCount <= 0) || (!finalEnabled));
                            setToggleDrawable(alertToggle, (alertToggle.isChecked()) ? app6.colorHelper.alertDrawable24 : app6.colorHelper.blank24);
                        } catch (Exception ex) {
                            app6.logError(TAG + "vroot.post.run: ", ex, null);
                        }
                    }
                });
            }
        } catch (Exception ex) {
            app6.logError(TAG, ex, null);
        }

    }

    // Binds the left drawer header: text and visibility of each main menu button, the click action
    // of each, and the initial mute and SOS states. Fields it sets, among them alarmToggle,
    // fabHelpToggle and statusText, are used by setupViewPager's page listener, so it must run
    // before the pages are built.
    public final void setupLeftDrawerContent(NavigationView navigationViewLeft) {
        final String TAG = String.format("%s.setupDrawerContentLeft: ", LevActivity_Main.class.getSimpleName());
        try {
            // configure header in the left menu
            View headerView = navigationViewLeft.getHeaderView(0);

            // spacer is hidden below API 21
            TextView spaceLeft = headerView.findViewById(R.id.txtLAPI22spacer);
            spaceLeft.setVisibility(Build.VERSION.SDK_INT < 21 ? View.GONE : View.VISIBLE);
            LinearLayout llNavHeaderLeft = headerView.findViewById(R.id.llNavHeaderLeft);

            TextView txtLHeader1 = headerView.findViewById(R.id.txtLHeader1);
            txtLHeader1.setText(resources.getString(R.string.app_name));
            TextView txtLHeader2 = headerView.findViewById(R.id.txtLHeader2);
            txtLHeader2.setText(String.format(app6.versionFormat, "Build %d : %s", app6.buildNumber, app6.buildName));
            TextView txtLHeader3 = headerView.findViewById(R.id.txtLHeader3);
            txtLHeader3.setVisibility(View.GONE);
            statusText = headerView.findViewById(R.id.txtLHeader4);
            statusText.setText(resources.getString(R.string.main_menu));
            statusText.setVisibility(View.VISIBLE);
            alarmToggle = headerView.findViewById(R.id.tbNewGroupL);
            app6.setToggleText(alarmToggle, resources.getString(R.string.main_menu_new_group));
            // The new-group entry is hidden in the driver app.
            alarmToggle.setVisibility((app6.isDriverApp) ? View.GONE : View.VISIBLE);
            fabHelpToggle = headerView.findViewById(R.id.tbSOS);
            // Two labels are passed, one carrying the on text; which toggle state each belongs to
            // is settled inside setToggleTexts.
            app6.setToggleTexts(fabHelpToggle, String.format("%s %s", resources.getString(R.string.main_menu_panic), resources.getString(R.string.btn_on)), resources.getString(R.string.main_menu_panic));
            fabHelpToggle.setVisibility(View.VISIBLE);

            menuToggle = headerView.findViewById(R.id.tbSettings);
            app6.setToggleText(menuToggle, resources.getString(R.string.main_menu_settings));
            menuToggle.setVisibility(View.VISIBLE);
            reloadButton = headerView.findViewById(R.id.tbReload);
            app6.setToggleText(reloadButton, resources.getString(R.string.main_menu_restart));
            reloadButton.setVisibility(View.VISIBLE);
            galleryButton = headerView.findViewById(R.id.tbGallery);
            app6.setToggleText(galleryButton, resources.getString(R.string.main_menu_gallery));
            galleryButton.setVisibility(View.VISIBLE);
            firstToggle = headerView.findViewById(R.id.tbHelp);
            app6.setToggleText(firstToggle, resources.getString(R.string.main_menu_help));
            firstToggle.setVisibility(View.VISIBLE);

            filterToggle = headerView.findViewById(R.id.tbMuteNotifications);
            app6.setToggleText(filterToggle, resources.getString(R.string.settings_mute_notifications));
            filterToggle.setChecked(app6.notifyPrefs.muted);
            exitButton = headerView.findViewById(R.id.tbExit);
            app6.setToggleText(exitButton, resources.getString(R.string.main_menu_exit));

            alarmToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    app6.logEvent(TAG, "pressed tbNewGroupL", AppLogger.CLICK_LEVEL, R.id.tbNewGroupL);
                    drawerLayout.closeDrawers();
                    // Unchecked again straight away, so the toggle acts as a push button; the
                    // other menu buttons here use the same pattern.
                    alarmToggle.setChecked(false);
                    setCurrentPage(currentMenuState);
                }
            });

            fabHelpToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    app6.logEvent(TAG, "pressed tbSOS", AppLogger.CLICK_LEVEL, R.id.tbSOS);
                    // The click has already flipped the toggle, so its new state is the requested
                    // SOS state; setSos sets the toggle to the same value again.
                    setSos(fabHelpToggle.isChecked());
                }
            });
            // Starts unchecked and is checked only when sosState contains ON; a null state leaves
            // it unchecked. setChecked does not fire the click listener, so no SOS request is sent
            // here.
            if (fabHelpToggle != null) {
                fabHelpToggle.setChecked(false);
                String mode = app6.settings.sosState;
                if (mode != null) fabHelpToggle.setChecked(mode.contains("ON"));
            }

            menuToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    app6.logEvent(TAG, "pressed tbSettings", AppLogger.CLICK_LEVEL, R.id.tbSettings);
                    drawerLayout.closeDrawers();
                    new SettingsDialog(app6.mainActivity);
                    menuToggle.setChecked(false);
                }
            });

            reloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    app6.logEvent(TAG, "pressed tbReload", AppLogger.CLICK_LEVEL, R.id.tbReload);
                    drawerLayout.closeDrawers();
                    reloadButton.setChecked(false);
                    // isSwitching makes the refresh end with fastRestartMe once it succeeds.
                    app6.isSwitching = true;
                    runInBackground();
                }
            });

            galleryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    app6.logEvent(TAG, "pressed tbGallery", AppLogger.CLICK_LEVEL, R.id.tbGallery);
                    drawerLayout.closeDrawers();
                    galleryButton.setChecked(false);
                    Intent intent = new Intent(Intent.ACTION_VIEW, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    // The chooser starts only when some app can handle the intent, which avoids
                    // ActivityNotFoundException on a device without an image viewer.
                    if (intent.resolveActivity(baseContext.getPackageManager()) != null) {
                        Intent chooserIntent = Intent.createChooser(intent, "Choose gallery app");
                        app6.mainActivity.startActivity(chooserIntent);
                    }
                }
            });

            firstToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    app6.logEvent(TAG, "pressed tbHelp", AppLogger.CLICK_LEVEL, R.id.tbHelp);
                    drawerLayout.closeDrawers();
                    new HelpDialog(app6.mainActivity);
                    firstToggle.setChecked(false);
                }
            });

            filterToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    app6.logEvent(TAG, "pressed tbMuteNotifications", AppLogger.CLICK_LEVEL, R.id.tbMuteNotifications);
                    ToggleButton toggle = (ToggleButton) view;
                    // Below Android O the in-app mute follows the toggle. From O the toggle is
                    // forced off first, so setMuted always receives false, and the system
                    // notification settings of this app are opened so muting is done there.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        app6.notifyPrefs.setMuted(filterToggle.isChecked());
                    } else {
                        toggle.setChecked(false);
                        app6.notifyPrefs.setMuted(filterToggle.isChecked());
                        // Links to this app's notification settings
                        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                        intent.putExtra(Settings.EXTRA_APP_PACKAGE, baseContext.getPackageName());
                        app6.mainActivity.startActivity(intent);
                    }
                }
            });

            exitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    app6.logEvent(TAG, "pressed tbExit", AppLogger.CLICK_LEVEL, R.id.tbExit);
                    showExitDialog();
                    exitButton.setChecked(false);
                }
            });

            // Every menu item is reported as handled and nothing else happens; the header buttons
            // carry the actions.
            navigationViewLeft.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(@NonNull final MenuItem item) {
                    return true;
                }
            });
        } catch (Exception ex) {
            app6.logError(TAG, ex, null);
        }
    }

    // Binds the right drawer header: titles, the containers for the group rows and group menus,
    // the new-group button, the privacy and consent buttons and the startup-menu preference
    // toggle. Both containers are emptied here, and setupViewPager then fills them with one
    // GroupPageHeader and one GroupPageMenu per group.
    public final void setupRightDrawerContent(final NavigationView navigationViewRight) {
        final String TAG = String.format("%s.setupDrawerContentRight: ", LevActivity_Main.class.getSimpleName());
        try {
            // configure right menu
            View headerView = navigationViewRight.getHeaderView(0);

            // spacer is hidden below API 21
            TextView spaceRight = headerView.findViewById(R.id.txtRAPI22spacer);
            spaceRight.setVisibility(Build.VERSION.SDK_INT < 21 ? View.GONE : View.VISIBLE);
            LinearLayout llNavHeaderRight = headerView.findViewById(R.id.llNavHeaderRight);

            rightTitleText = headerView.findViewById(R.id.txtRHeader1);
            groupNameText = headerView.findViewById(R.id.txtRHeader2);
            addressText = headerView.findViewById(R.id.txtRHeader3);
            addressText.setVisibility(View.VISIBLE);
            addressText.setText(resources.getString(R.string.group_menu_all_groups));
            memberText = headerView.findViewById(R.id.txtRHeader4);
            memberText.setVisibility(View.VISIBLE);
            memberText.setText(resources.getString(R.string.privacy_settings_title));

            rightTitleText.setText(resources.getString(R.string.app_name));
            Locale currentLocale = new Locale("en", app6.language);
            groupNameText.setText(String.format(app6.versionFormat, "Build %d : %s", app6.buildNumber, app6.buildName));

            bottomBar = headerView.findViewById(R.id.llGroupPages);
            // removeAllViewsInLayout empties the container without requesting a new layout pass.
            bottomBar.removeAllViewsInLayout();

            callToggle = headerView.findViewById(R.id.tbNewGroupR);
            app6.setToggleText(callToggle, resources.getString(R.string.main_menu_new_group));

            callToggle.setVisibility((app6.isDriverApp) ? View.GONE : View.VISIBLE);

            alertToggle = headerView.findViewById(R.id.tbPrivacyALL);
            // Hidden; renderPrivacyAll still keeps its state and icon current.
            alertToggle.setVisibility(View.GONE);

            groupSwitchButton = headerView.findViewById(R.id.tbPrivacyConsentALL);
            // Invisible rather than gone, so it keeps its space until setupViewPager shows it for
            // two or more groups.
            groupSwitchButton.setVisibility(View.INVISIBLE);
            app6.setToggleText(groupSwitchButton, String.format("%s\n%s", resources.getString(R.string.group_menu_sharing), resources.getString(R.string.group_menu_all_groups)));

            callToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    app6.logEvent(TAG, "pressed tbNewGroupR", AppLogger.CLICK_LEVEL, R.id.tbNewGroupR);
                    drawerLayout.closeDrawers();
                    callToggle.setChecked(false);
                    setCurrentPage(currentMenuState);
                }
            });

            alertToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    app6.logEvent(TAG, "pressed tbPrivacyALL", AppLogger.CLICK_LEVEL, R.id.tbPrivacyALL);
                    // The click has already flipped this toggle, and flipping it back undoes that,
                    // so a tap keeps the checked state that renderPrivacyAll set.
                    alertToggle.setChecked(!alertToggle.isChecked());
                }
            });

            groupSwitchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    app6.logEvent(TAG, "pressed tbPrivacyConsentALL", AppLogger.CLICK_LEVEL, R.id.tbPrivacyConsentALL);
                    groupSwitchButton.setChecked(false);
                    // Opens ContactsSection with no group, unlike the per-group entries, which
                    // pass one.
                    new ContactsSection(app6.mainActivity, null);
                }
            });

            locationConsentToggle = headerView.findViewById(R.id.tbLocationConsent);
            String consentTitle = String.format("%s\n%s", resources.getString(R.string.group_menu_location_consent_title), resources.getString(R.string.group_menu_location_consent_share_in_your_groups));
            app6.setToggleText(locationConsentToggle, consentTitle);
            locationConsentToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // State after the click flipped it. Turning consent on: when
                    // promptForLocationConsent returns true the toggle goes back off and the
                    // prompt takes over; when false, consent is stored at once and the groups are
                    // redrawn.
                    ToggleButton toggleButton = (ToggleButton) view;
                    app6.setToggleIcon(toggleButton);
                    if (toggleButton.isChecked()) {
                        if (app6.promptForLocationConsent(resources, app6.mainActivity, false)) {
                            toggleButton.setChecked(false);
                            app6.setToggleIcon(toggleButton);
                        } else {
                            app6.setLocationConsent(TAG, toggleButton.isChecked());
                            refreshAllGroups();
                        }
                    } else {
                        // keep consent on until the deny dialog is confirmed
                        toggleButton.setChecked(true);
                        app6.setToggleIcon(toggleButton);
                        // The deny button runs denyLocationRunnable; cancel leaves consent on, as
                        // the toggle was set back on beforehand.
                        new YesNoDialog(resources.getString(R.string.group_menu_location_consent_title), null,
                                resources.getString(R.string.group_menu_location_consent_deny), null,
                                resources.getString(R.string.btn_deny), null,
                                resources.getString(R.string.btn_cancel), denyLocationRunnable, null, null,
                                app6.mainActivity, 0L);
                    }

                }
            });
            // Initial state: checked when the app needs no location consent.
            locationConsentToggle.setChecked(!app6.needsLocationConsent());
            app6.setToggleIcon(locationConsentToggle);

            cameraToggle = headerView.findViewById(R.id.tbShowRHMenuOnStartup);
            app6.setToggleText(cameraToggle, resources.getString(R.string.group_menu_show_on_startup));
            cameraToggle.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("ApplySharedPref")
                @Override
                public void onClick(final View view) {
                    ToggleButton toggleButton = (ToggleButton) view;
                    app6.setToggleIcon(toggleButton);
                    // Saved with commit, synchronously; the startup post in setupViewPager reads
                    // this key to decide whether to open the right drawer.
                    app6.prefs.edit().putBoolean("tbShowRHMenuOnStartup", cameraToggle.isChecked()).commit();
                }
            });
            cameraToggle.setChecked(app6.readFlag("tbShowRHMenuOnStartup", false));
            app6.setToggleIcon(cameraToggle);
            // Hidden, but the preference it stores is still read at startup.
            cameraToggle.setVisibility(View.GONE);

            contentLayout = headerView.findViewById(R.id.llGroupPageMenus);
            // Emptied so setupViewPager adds exactly one menu per group.
            contentLayout.removeAllViewsInLayout();

        } catch (Exception ex) {
            app6.logError(TAG, ex, null);
        }
    }

    public TextView     headerText;

    // runs the worker task on a new background thread
    public Runnable startWorkerRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Same thread start as runInBackground; a thread that starts while a refresh runs
            // returns at once through groupsSyncing.
            new Thread(refreshGroupsRunnable).start();
        }
    };


    /**
     * Drops the drawer entries of an earlier setupViewPager, so that each group gets one header in
     * bottomBar and one menu in contentLayout when the pages are built again.
     */
    public void prepareGroupPages()
    {
        bottomBar.removeAllViews();
        contentLayout.removeAllViews();
    }

    // Builds the pager from scratch: the new-group page at index 0, then one page per entry of
    // groups with its drawer header and menu; chooses the starting page and adds the page-change
    // listener. The first page is applied later by a post to the root view, which also decides
    // whether to open the right drawer or ask for location consent. A failure before the post is
    // printed to the stack trace rather than logged.
    public final void setupViewPager()
    {
        String  flog =  String.format("%s.setupViewPager: ", "LevActivity_Main");


        try
        {
            // Kept on the application so onPageSelected can reach its next-page hint views.
            app6.eventManager = new NewGroupFragment();

            currentPage = 0;

            pagerAdapter = new PageAdapter(getSupportFragmentManager());

            firstPageIndex = currentPage;

            // There's only one menu page, for new group applications
            pagerAdapter.fragments.add(app6.eventManager);
            pagerAdapter.titles.add("New_Group");
            // With one fragment this is 0: the new-group page is both currentMenuState and the
            // starting page.
            currentMenuState = currentPage = pagerAdapter.fragments.size()-1;

            // firstGroupIndex becomes 1 and lastPageIndex 0; the loop raises lastPageIndex once
            // per group.
            lastPageIndex = (firstGroupIndex = currentMenuState + 1) - 1;

            Integer selectedPage = null;

            // refresh groups
            int     cnt = groups.size();
            boolean f   = (cnt > 0);
            // With groups the starting page moves to 1 and both drawer containers are emptied
            // before new rows are added; without groups the refresh button row is hidden.
            if (f)
            {
                currentPage += 1;
                prepareGroupPages();
                fabRefreshLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                fabRefreshLayout.setVisibility(View.GONE);
            }

            for (int ii = 0; ii < cnt; ii++)
            {
                // Each group takes the next page index; with 3 groups the pages are 1, 2 and 3.
                // The header and menu constructors add themselves to bottomBar and contentLayout.
                lastPageIndex += 1;
                MobilityGroup   grp = groups.get(ii);

                grp.mapOverlay = new GroupPageHeader(lastPageIndex, grp.isOwner, bottomBar, grp);
                grp.cacheEntry = new GroupPageMenu(lastPageIndex, grp.isOwner, contentLayout, grp);

                pagerAdapter.fragments.add(grp.tabPage);
                pagerAdapter.titles.add(grp.description);
                pagerAdapter.fragments.size();

                // The page of the group pending from the last pause is remembered; lastPage 0
                // means no match.
                if (app6.pendingGroupId == grp.groupId.longValue())
                {
                    lastPage = lastPageIndex;
                }

                // A group just created gets its page selected and its local places, place rows and
                // members deleted, and the place cache sync time and the page's refresh time set
                // to 0, so nothing from an earlier sync is kept for it; newGroupId is cleared so
                // this happens once.
                if ((app6.newGroupId != null) && (app6.newGroupId.longValue() == grp.groupId.longValue()))
                {
                    selectedPage        = lastPageIndex;
                    app6.newGroupId     = null;

                // delete old records
                    int GRId = grp.groupId.intValue();

                        app6.database.placeCache.deleteWhere(String.format(app6.locale,
                                "RegGroupID = %d", GRId));
                        app6.database.placeTable.deleteWhere(String.format(app6.locale,
                                "RegGroupID = %d", GRId));

                        app6.database.placeCache.lastSyncTime = 0L;

                        app6.database.members.deleteWhere(String.format(app6.locale,
                                "RegGroupID = %d", GRId));

                    grp.tabPage.lastRefreshTime = 0L;

                }

            }

            groupSwitchButton.setVisibility((cnt <= 1)?View.INVISIBLE:View.VISIBLE);


            // Starting page, in order: the pending group's page when one was found, otherwise the
            // saved PagePosCurrent, with the current choice as default.
            if (app6.pendingGroupId>0 && lastPage > 0)
            {
                currentPage = lastPage;
            }
            else
            {
                currentPage = app6.getPrefInt(
                            "PagePosCurrent", currentPage);
            }

             // With groups present, the new-group page is replaced by the last group page.
             // Example: 3 groups and a saved page of 0 give page 3.
             if ((lastPageIndex > currentMenuState) && (currentPage==currentMenuState))
             {
                currentPage =  lastPageIndex;
             }

             // clamp to the last page
             if (currentPage > lastPageIndex)
             {
                 // Example: 3 groups and a saved page of 5 give page 3. No lower bound is applied
                 // here; setCurrentPage applies it later.
                 currentPage =lastPageIndex;
             }

            // A newly created group's page wins over all the choices before it.
            if (selectedPage != null)
                   currentPage = selectedPage;

           if (app6.isSoundEnabled)
           {
               // True only with exactly one group; the new-group page is then shown while sound is
               // enabled.
               if (currentMenuState + 1 == lastPageIndex)
               {
                   this.currentPage =  currentMenuState;
               }
           }


            viewPager.setAdapter(pagerAdapter);

            ViewPager.OnPageChangeListener vChangeListener =
                    new ViewPager.OnPageChangeListener()
                    {
                // This method will be invoked when a new page becomes selected.
                @Override
                public void onPageSelected(int position)
                {
                    // The pager's position becomes the shared current page and is saved at once
                    // with commit, so the next setupViewPager can restore it.
                    currentPage = position;
                    app6.prefs.edit().putInt("PagePosCurrent", currentPage).commit();

                    // mark the menu entries of the selected page as checked
                    String  flogMenu = String.format("%s.SelectCurrentPageMenu: ", "LevActivity_Main");
                    try
                    {
                        int count = bottomBar.getChildCount();
                        for (int ii = 0; ii < count; ii++)
                        {
                            View view = bottomBar.getChildAt(ii);
                            if (view != null)
                            {
                                GroupPageHeader element = (GroupPageHeader) view.getTag();

                                // flags holds the page index each header was built with; only the
                                // header of the selected page is checked.
                                if (currentPage == element.flags)
                                {
                                    element.checked = true;
                                    element.menuToggle.setChecked(true);
                                    element.myGroupToggle.setChecked(element.checked);
                                    element.otherGroupToggle.setChecked(element.checked);
                                    navigationView.scrollTo(0, 0);
                                }
                                else
                                {
                                    element.checked = false;
                                    element.menuToggle.setChecked(false);
                                    element.myGroupToggle.setChecked(element.checked);
                                    element.otherGroupToggle.setChecked(element.checked);
                                }
                            }
                        }

                        count = contentLayout.getChildCount();
                        for (int ii = 0; ii < count; ii++)
                        {
                            View view = contentLayout.getChildAt(ii);
                            if (view != null)
                            {
                                GroupPageMenu element2 = (GroupPageMenu) view.getTag();

                                // Only the selected page's menu is expanded; every other menu is
                                // collapsed.
                                if (currentPage == element2.index)
                                {
                                    element2.setExpanded(true);
                                    menuNavView.scrollTo(0, 0);
                                }
                                else
                                {
                                    element2.setExpanded(false);
                                }
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        app6.logError(flogMenu, e, null);
                    }

                        // On the new-group page the group-only controls are hidden and the
                        // next-page hint is styled after page 1. Example: when page 1 is an owned
                        // group the hint gets the house1 drawable on that group's colour; without
                        // groups it gets house2Add on the window background. The hint layout is
                        // hidden either way.
                        if ((position==0))
                        {
                            alarmToggle.setVisibility(View.GONE);

                            gpsToggle.setVisibility(View.GONE);
                            statusText2.setVisibility(View.GONE);
                            countText.setVisibility(View.GONE);

                            // set next page hint image on new group page
                            // to follow last page of current menu

                            if (position < lastPageIndex)
                            {
                            TabPageGroupFragment nextTab = (TabPageGroupFragment) (pagerAdapter.getItem(position + 1));

                            app6.eventManager.nextGroupPageLayout.setBackgroundColor(nextTab.themeColour.intValue());
                            app6.eventManager.nextGroupPageLayout.setVisibility(View.GONE );
                            TextView tvButton = app6.eventManager.nextGroupPageToggle;

                                Drawable    arrow   = nextTab.groupInfo.isOwner
                                            ?   app6.colorHelper.house1Drawable24
                                            :   app6.colorHelper.house2Drawable24
                                            ;
                                Drawable[] cdl = tvButton.getCompoundDrawables();

                            tvButton.setCompoundDrawablesWithIntrinsicBounds
                                        (cdl[0], cdl[1], arrow, cdl[3]);
                            }
                            else
                            {
                            app6.eventManager.nextGroupPageLayout.setBackgroundColor(
                                    app6.colorHelper.windowBackgroundColor);
                            app6.eventManager.nextGroupPageLayout.setVisibility(View.GONE );
                            TextView tvButton = app6.eventManager.nextGroupPageToggle;
                            Drawable arrow    = app6.colorHelper.house2AddDrawable24;
                            Drawable[] cdl = tvButton.getCompoundDrawables();
                            tvButton.setCompoundDrawablesWithIntrinsicBounds
                                    (cdl[0], cdl[1], arrow, cdl[3]);
                            }

                        }

                        // Any group page: the SOS notification of the shown group is cancelled
                        // when sound is enabled, the page's group becomes currentGroup and the
                        // session's group id, and the refresh button copies the state of the
                        // page's header story toggle.
                        if (position >= 1)
                        {

                            if (app6.isSoundEnabled) app6.mainActivity.stopSos();
                            alarmToggle.setVisibility((app6.isBackgroundAllowed) ? View.GONE: View.VISIBLE);


                            // other than new group page - MY_GROUP, Friends...

                            final TabPageGroupFragment   fGroupFragment
                                    = (TabPageGroupFragment)
                                                   pagerAdapter.fragments.get(position);

                                // groupInfo.tabPage is this same fragment, since the MobilityGroup
                                // constructor links the two both ways.
                                TabPageGroupFragment groupFragment =
                                        (currentGroup = fGroupFragment.groupInfo).tabPage;
                                // the group shown is the one whose tasks this device acts on
                                app6.session.myGroupId = currentGroup.groupId.intValue();

                                groupFragment.renderGroupColour(groupFragment);

                                gpsToggle.setTextOff  (currentGroup.tabPage.headerStoryToggle.getTextOff());
                                gpsToggle.setTextColor(currentGroup.tabPage.headerStoryToggle.getCurrentTextColor());
                                gpsToggle.setChecked  (currentGroup.tabPage.headerStoryToggle.isChecked());
                                gpsToggle.setVisibility(View.VISIBLE);
                                gpsToggle.invalidate();

                                statusText2.setVisibility(View.GONE);
                                countText.setVisibility(View.GONE);

                                fGroupFragment.refreshGroupHighlight();

                            // A page marked active gets one redraw with true and is then unmarked;
                            // later selections redraw with false.
                            if (fGroupFragment.active)
                            {
                                fGroupFragment.active = false;
                                fGroupFragment.redrawThisGroupPage(true);
                            }
                            else
                            {
                                fGroupFragment.redrawThisGroupPage(false);
                            }

                            // The group's drawer menu row shows only while the page is redrawing
                            // places.
                            currentGroup.cacheEntry.llMenu.setVisibility((fGroupFragment.isRedrawingPlaces?View.VISIBLE:View.GONE));

                            // The tip menu is considered only when enabled in settings;
                            // showTipMenu itself returns before building anything unless the page
                            // is redrawing places.
                            if (app6.settings.showTipMenu)
                            {
                                if (app6.alertManager == null)
                                {
                                    new ControlPanel();
                                }

                                if (currentPage > currentMenuState)
                                {
                                    showTipMenu(app6.alertManager, currentGroup);
                                }
                            }

                            // page of the group that was pending when the app was paused
                            if (app6.pendingGroupId == fGroupFragment.groupInfo.groupId.longValue())
                            {
                                // Runs once after a pause: clears isPaused and pendingGroupId and,
                                // when setupViewPager found that group's page, clicks its group
                                // toggle.
                                if (app6.isPaused)
                                {
                                    app6.isPaused       = false;
                                    app6.pendingGroupId = 0L;

                                    if (app6.mainActivity.lastPage > 0)
                                    {
                                        app6.mainActivity.lastPage = 0;

                                        fGroupFragment.groupToggle.performClick();
                                    }
                                }

                            }

                        }

                        // set current page fab-switch icon
                        if (    (app6.isBackgroundAllowed)
                            &&  (currentPage > currentMenuState))
                        {
                            eventText.setVisibility(View.VISIBLE);
                            app6.colorHelper.setViewBackground(gpsToggle, app6.colorHelper.panelRoundFabRefreshHighlight);
                        }
                        else
                        {
                            eventText.setVisibility(View.GONE);
                            app6.colorHelper.setViewBackground(gpsToggle, app6.colorHelper.panelRoundFabRefresh);

                        }

                        // The alert buttons are recounted on every page change.
                        showHideAlertFab(false);
                }

                // This method will be invoked when the current page is scrolled
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
                {
                }

                // Called once the scroll state changes
                @Override
                public void onPageScrollStateChanged(int state)
                {
                }
            };

            // The listener goes straight into the pager's listener list, created when still null;
            // each setupViewPager call adds one more listener to this list.
            if (viewPager.mOnPageChangeListeners == null) {
                viewPager.mOnPageChangeListeners = new ArrayList<>();
            }
            viewPager.mOnPageChangeListeners.add(vChangeListener);


            // Posted so the page is set after the pager has its adapter; the post returns at once
            // when the activity is gone.
            view.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (app6.mainActivity == null) return;

                            try
                            {
                                setCurrentPage(currentPage);

                                boolean showMenu  = app6.getPrefBool("tbShowRHMenuOnStartup", false);
                                // Vibrate mode never opens the right drawer at startup.
                                boolean vibrate   = app6.isVibrateEnabled;
                                if (vibrate)
                                {
                                    showMenu = false;
                                }

                                boolean clickToggle;
                                boolean requestConsent;

                                // First start with groups (startTimeMs 0): when the shown group is
                                // owned, or with no current group when vibrate or sound is on,
                                // consent is granted and the permission requested directly;
                                // otherwise the consent toggle is clicked and monitoring started.
                                // Both cases keep the drawer shut. Example: a member of someone
                                // else's group on first start takes the click path.
                                if (    (lastPageIndex > currentMenuState)
                                     && (app6.startTimeMs == 0L))
                                {
                                    if (    (currentGroup != null)
                                            ?   currentGroup.isOwner
                                            :   (vibrate || app6.isSoundEnabled))
                                    {
                                        showMenu       = false;
                                        clickToggle    = false;
                                        requestConsent = true;
                                    }
                                    else
                                    {
                                        showMenu       = false;
                                        clickToggle    = true;
                                        requestConsent = false;
                                    }
                                }
                                else
                                {
                                    clickToggle    = false;
                                    requestConsent = false;
                                }


                                if (showMenu)
                                {
                                    app6.mainActivity.drawerLayout.openDrawer(app6.mainActivity.menuNavView, true);
                                }

                                if (clickToggle)
                                {
                                    // performClick flips the toggle and runs its listener, so an
                                    // unchecked toggle goes through the consent prompt path.
                                    app6.mainActivity.locationConsentToggle.performClick();
                                    LevService_Monitor monitor = app6.serviceMonitor;
                                    if (monitor != null) monitor.setMonitoring(true);
                                }

                                if (requestConsent)
                                {

                                    app6.setLocationConsent(flog, true);
                                    locationConsentToggle.setChecked(true);
                                    app6.setToggleIcon(locationConsentToggle);


                                    final int FINE_LOCATION_REQUEST = 120;

                                    // From API 23, a fine location permission that is not granted
                                    // (checkSelfPermission returns 0 when granted) is requested
                                    // together with coarse; the answer reaches
                                    // onRequestPermissionsResult with request code 120.
                                    if (    (Build.VERSION.SDK_INT >= 23)
                                         && (ContextCompat.checkSelfPermission(app6.getApplicationContext(),
                                                    "android.permission.ACCESS_FINE_LOCATION") != 0))
                                    {
                                        // Permission not granted. Request it from the user.
                                        ActivityCompat.requestPermissions(app6.activity,
                                                new String[]{"android.permission.ACCESS_FINE_LOCATION",
                                                        "android.permission.ACCESS_COARSE_LOCATION"},
                                                FINE_LOCATION_REQUEST);

                                        // Check if the activity should show the request rationale.
                                        ActivityCompat.shouldShowRequestPermissionRationale(app6.activity,
                                                "android.permission.ACCESS_FINE_LOCATION");
                                    }

                                }
                            }

                            catch (Exception e)
                            {
                                app6.logError(
                                        flog + "vroot.post.run: ", e, null);
                            }
                        }
                    }
            );


        }
        catch (Exception e)
        {
            e.printStackTrace();
        }


    }


    // builds and shows the tip menu dialog for the selected group page
    private void showTipMenu(ControlPanel tipMenu, MobilityGroup tipGroup)
    {
        // Returns before building anything unless the group page is redrawing places. The dialog
        // comes from a LevAlertDialog whose three buttons all dismiss through
        // OwnerDismissListener; its views are bound into tipMenu and given click listeners, and
        // group counts read from the database then pick the tips and the action buttons to show.
        boolean isMyGroup = tipGroup.isOwner;
        String  flogTip   = "Dialog_TipMenu".concat(".showDialog: ");
        tipMenu.mainState = tipGroup;

        if (!tipGroup.tabPage.isRedrawingPlaces)
        {
            return;
        }

        // Context and resources come from LocaleHelper.appContext, so the strings follow the app's
        // locale.
        tipMenu.resources = (tipMenu.context = LocaleHelper.appContext).getResources();
        LevAlertDialog layoutDialog = new LevAlertDialog(tipMenu.app.mainActivity,
                com.torrenia.mobility.trustedelderlycare.R.layout.dialog_tip_menu);
        tipMenu.dialog = layoutDialog;
        View tipView = layoutDialog.contentView;
        AlertDialog.Builder builder = layoutDialog.builder;
        AlertController.AlertParams params = builder.P;
        params.mTitle = null;
        params.mView = tipView;
        builder.setPositiveButton(null, new OwnerDismissListener(tipMenu));
        builder.setNegativeButton(null, new OwnerDismissListener(tipMenu));
        builder.setNeutralButton(null, new OwnerDismissListener(tipMenu));
        layoutDialog.dialog = builder.create();
        tipMenu.dialog.show();
        tipMenu.tipMenuLayout =
                (LinearLayout) tipView.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.llTipMenu);
        tipMenu.dialog.applyStyle(null);
        tipMenu.tipMenuLayout.setTag(tipMenu);
        ((TextView) tipView.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tvTitleText))
                .setText("Tip Menu");
        ((LinearLayout) tipView.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.llTitleRow))
                .setOnClickListener(new CloseClickListener2(tipMenu));
        tipMenu.tipText = (TextView) tipView.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.txtTip);
        tipMenu.myGroupPageButton = (ToggleButton) tipView.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbMyGroupPage);
        tipMenu.groupNameText = (TextView) tipView.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.txtGroupName);
        tipMenu.otherGroupPageButton = (ToggleButton) tipView.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbOtherGroupPage);
        tipMenu.trackingButton = (ToggleButton) tipView.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbTracking);
        tipMenu.gotoPlaceButton = (ToggleButton) tipView.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbGotoPlace);
        tipMenu.journeyButton = (ToggleButton) tipView.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbJourney);
        tipMenu.menuButton = (ToggleButton) tipView.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbMenu);
        tipMenu.siteMapButton = (ToggleButton) tipView.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbSiteMap);
        tipMenu.menuLayout = (LinearLayout) tipView.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.llMenu);
        tipMenu.groupMapButton = (ToggleButton) tipView.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbGroupMap);
        (tipMenu.addPlaceButton = (ToggleButton) tipView.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbAddPlace))
                .setVisibility(tipMenu.app.isDriverApp && !tipGroup.isOwner ? View.GONE : View.VISIBLE);
        (tipMenu.addMemberButton = (ToggleButton) tipView.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbAddMember))
                .setVisibility(tipMenu.app.isDriverApp ? View.GONE : View.VISIBLE);
        (tipMenu.inviteButton = (ToggleButton) tipView.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbInvite))
                .setVisibility(tipMenu.app.isDriverApp ? View.GONE : View.VISIBLE);
        tipMenu.app.setToggleText(tipMenu.addMemberButton,
                tipMenu.resources.getString(tipMenu.app.useUserLabels
                        ? com.torrenia.mobility.trustedelderlycare.R.string.menu_adduser
                        : com.torrenia.mobility.trustedelderlycare.R.string.menu_addmember));
        tipMenu.app.setToggleText(tipMenu.inviteButton,
                tipMenu.resources.getString(tipMenu.app.useUserLabels
                        ? com.torrenia.mobility.trustedelderlycare.R.string.member_menu_invite_user
                        : com.torrenia.mobility.trustedelderlycare.R.string.member_menu_invite));
        tipMenu.viewModeButton = (ToggleButton) tipView.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbViewMode);
        tipMenu.showAbsTimestampsButton = (ToggleButton) tipView.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbShowAbsTimestamps);
        (tipMenu.groupCreditButton = (ToggleButton) tipView.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbGroupCredit))
                .setVisibility(tipMenu.app.isDriverApp ? View.GONE : View.VISIBLE);
        tipMenu.groupEditButton = (ToggleButton) tipView.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbGroupEdit);
        tipMenu.memberMeEditButton = (ToggleButton) tipView.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbMemberMeEdit);
        ToggleButton joinButton = tipMenu.joinGroupButton =
                (ToggleButton) tipView.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbJoinGroup);
        tipMenu.app.setToggleText(joinButton,
                tipMenu.resources.getString(com.torrenia.mobility.trustedelderlycare.R.string.menu_joingroup));
        (tipMenu.showTipMenuCheck = (CheckBox) tipView.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.cbShowTipMenu))
                .setOnClickListener(new ShowTipMenuClickListener(tipMenu, flogTip));
        tipMenu.showTipMenuCheck.setChecked(tipMenu.app.settings.showTipMenu);
        tipMenu.mainState = tipGroup;
        tipMenu.tipMenuLayout.post(new PanelRefreshTask(tipMenu));
        // Both drawers are closed while the tip menu is open.
        tipMenu.app.mainActivity.drawerLayout.closeDrawers();
        tipMenu.mainState.isOwner = isMyGroup;

        // only one of the two group page buttons is shown
        ToggleButton pageButton;
        // An owner gets the my-group button, everyone else the other-group button;
        // tipMenu.groupPageButton points at whichever one is shown.
        if (isMyGroup)
        {
            tipMenu.myGroupPageButton.setVisibility(View.VISIBLE);
            tipMenu.otherGroupPageButton.setVisibility(View.GONE);
            pageButton = tipMenu.myGroupPageButton;
        }
        else
        {
            tipMenu.myGroupPageButton.setVisibility(View.GONE);
            tipMenu.otherGroupPageButton.setVisibility(View.VISIBLE);
            pageButton = tipMenu.otherGroupPageButton;
        }
        tipMenu.groupPageButton = pageButton;

        tipMenu.memberMeEditButton.setOnClickListener(new MemberMeEditClickListener(tipMenu, flogTip));
        tipMenu.groupEditButton.setOnClickListener(new GroupEditClickListener(tipMenu, flogTip));
        tipMenu.groupCreditButton.setOnClickListener(new GroupCreditClickListener(tipMenu, flogTip));
        tipMenu.showAbsTimestampsButton.setOnClickListener(new AbsTimestampsToggleListener(tipMenu, flogTip));
        tipMenu.viewModeButton.setOnClickListener(new ViewModeClickListener(tipMenu, flogTip));
        tipMenu.addMemberButton.setOnClickListener(new AddMemberClickListener(tipMenu, flogTip));
        tipMenu.inviteButton.setOnClickListener(new InviteToggleClickListener(tipMenu, flogTip));
        tipMenu.groupMapButton.setOnClickListener(new GroupToggleClickListener(tipMenu, flogTip));
        tipMenu.addPlaceButton.setOnClickListener(new AddPlaceClickListener(tipMenu, flogTip));
        tipMenu.journeyButton.setOnClickListener(new JourneyClickListener(tipMenu, flogTip));
        tipMenu.gotoPlaceButton.setOnClickListener(new GotoPlaceClickListener(tipMenu, flogTip));
        tipMenu.trackingButton.setOnClickListener(new TrackingClickListener(tipMenu, flogTip));
        tipMenu.menuButton.setOnClickListener(new MenuClickListener(tipMenu, flogTip));
        tipMenu.siteMapButton.setOnClickListener(new SiteMapToggleListener(tipMenu, flogTip));
        tipMenu.myGroupPageButton.setOnClickListener(new MyGroupTabClickListener(tipMenu, flogTip));
        tipMenu.otherGroupPageButton.setOnClickListener(new OtherGroupTabClickListener(tipMenu, flogTip));
        tipMenu.joinGroupButton.setOnClickListener(new JoinGroupClickListener(tipMenu, flogTip));

        // group statistics used to choose the tips
        tipMenu.mainState.colour1 = tipMenu.app.database.members.countActive(tipMenu.mainState.groupId).intValue();
        tipMenu.mainState.colour2 = tipMenu.app.database.members.countTracking(tipMenu.mainState.groupId).intValue();
        tipMenu.mainState.colour4 = tipMenu.app.database.members.countPending(tipMenu.mainState.groupId).intValue();
        // the same count shows the new group page's restart button
        tipMenu.app.pendingCount = tipMenu.mainState.colour4;
        tipMenu.mainState.colour3 = tipMenu.app.database.members.countMembers(tipMenu.mainState.groupId).intValue();
        tipMenu.mainState.colour5 = tipMenu.app.database.placeTable.countPlaces(tipMenu.mainState.groupId).intValue();

        // This user's own member row in the group, matched on memberId and groupId; null when the
        // user has no row there.
        Cursor cursor = tipMenu.app.database.members.query(
                String.format("TMM_ID=%s AND RegGroupID=%s",
                        tipMenu.app.currentUser.memberId, tipMenu.mainState.groupId),
                null, null);
        tipMenu.myMember = cursor.moveToFirst()
                ? tipMenu.app.database.members.readRow(cursor)
                : null;
        cursor.close();
        String.format("%s.renderDialog: ", "Dialog_TipMenu");

        // Every action button starts hidden; each tip shows only the buttons for its own action.
        tipMenu.joinGroupButton.setVisibility(View.GONE);
        tipMenu.memberMeEditButton.setVisibility(View.GONE);
        tipMenu.groupEditButton.setVisibility(View.GONE);
        tipMenu.addMemberButton.setVisibility(View.GONE);
        tipMenu.inviteButton.setVisibility(View.GONE);
        tipMenu.groupMapButton.setVisibility(View.GONE);
        tipMenu.addPlaceButton.setVisibility(View.GONE);
        tipMenu.gotoPlaceButton.setVisibility(View.GONE);
        tipMenu.journeyButton.setVisibility(View.GONE);
        tipMenu.trackingButton.setVisibility(View.GONE);

        StringBuilder tips = new StringBuilder();
        if (!tipMenu.app.isDriverApp)
        {
            LevActivity_Main mainActivity = tipMenu.app.mainActivity;
            // Only one group page exists when the first and last group indexes are equal, so
            // joining another group is suggested.
            if (mainActivity.firstGroupIndex == mainActivity.lastPageIndex)
            {
                tips.append("\n");
                tips.append("Join another group.");
                tipMenu.joinGroupButton.setVisibility(View.VISIBLE);
            }
            // An owner with fewer than two members is told to invite one.
            if (tipMenu.mainState.isOwner && tipMenu.mainState.colour3 < 2)
            {
                tips.append("\n");
                tips.append("Invite a member to this group.");
                tipMenu.addMemberButton.setVisibility(View.VISIBLE);
                tipMenu.inviteButton.setVisibility(View.VISIBLE);
            }
        }
        // A place is suggested when the group has none, except to non-owners in the driver app.
        if ((!tipMenu.app.isDriverApp || tipMenu.mainState.isOwner) && tipMenu.mainState.colour5 < 1)
        {
            tips.append("\n");
            tips.append("Add a place to this group.");
            tipMenu.addPlaceButton.setVisibility(View.VISIBLE);
        }
        if (tipMenu.myMember != null)
        {
            Long iconId = tipMenu.myMember.iconId;
            // A null icon id gives no tip; only an explicit 0 does.
            if (iconId != null && iconId.intValue() == 0)
            {
                tips.append("\n");
                tips.append("Select your member icon in this group.");
                tipMenu.memberMeEditButton.setVisibility(
                        tipMenu.mainState.tabPage.groupHeader.appState != null ? View.VISIBLE : View.GONE);
            }
        }
        // When no tip applied, a general prompt comes with the everyday actions, and the journey
        // button shows only in the driver app. Example: an owner whose only group has one member
        // and no places, outside the driver app, gets three tips (join, invite, add place) and
        // skips this branch.
        if (tips.length() <= 0)
        {
            tips.append("\nWhat do you want to do?");
            if (tipMenu.mainState.isOwner)
            {
                tipMenu.groupEditButton.setVisibility(View.VISIBLE);
            }
            tipMenu.memberMeEditButton.setVisibility(
                    tipMenu.mainState.tabPage.groupHeader.appState != null ? View.VISIBLE : View.GONE);
            tipMenu.trackingButton.setVisibility(View.VISIBLE);
            tipMenu.groupMapButton.setVisibility(View.VISIBLE);
            tipMenu.gotoPlaceButton.setVisibility(View.VISIBLE);
            tipMenu.journeyButton.setVisibility(tipMenu.app.isDriverApp ? View.VISIBLE : View.GONE);
        }
        // trim removes the newline that starts each tip.
        tipMenu.tipText.setText(tips.toString().trim());
    }

    // Routes camera and gallery results by request code, one pair per dialog: 155 and 105 the task
    // detail dialog, 154 and 104 the new-message dialog, 151 and 101 the member editor, 152 and
    // 102 the group icon and 153 and 103 the group profile image in the group editor, 156 and 106
    // the task editor. The first code of each pair passes the gallery image's Uri, the second
    // processes the captured file. resultCode -1 is RESULT_OK; 0, RESULT_CANCELED, gives the
    // cancelled toast and any other code the failed toast.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        int prefScreen;
        String captureFileMsg;
        String checkTag = String.format(this.app6.logFormat, "%s.onActivityResult(%d, %d, data)", "LevActivity_Main", Integer.valueOf(requestCode), Integer.valueOf(resultCode));
        try
        {
            super.onActivityResult(requestCode, resultCode, data);

            // Gallery result for the task detail dialog; the image Uri is read from data, and
            // failures are logged with that dialog's tag.
            if (requestCode == 155)
            {
                if (resultCode == -1)
                {
                    TaskDetailDialog taskDetailMenu = this.app6.storyManager;
                    String galleryTag = String.format("%s.ProcessGalleryImageFile: ", "Dialog_TaskDetailMenu");
                    try
                    {
                        taskDetailMenu.processImageFile(null, taskDetailMenu.app.colorHelper.getGalleryImageUri(data));
                    }
                    catch (Exception ex)
                    {
                        taskDetailMenu.app.logError(galleryTag, ex, null);
                    }
                }
                else
                {
                    // Example: the user backing out gives 0 and the cancelled text; any other
                    // non-OK code gives the failed text.
                    prefScreen = R.string.toast_image_capture_failed;
                    if (resultCode == 0) {
                        prefScreen = R.string.toast_image_capture_cancelled;
                    }
                    captureFileMsg = this.resources.getString(prefScreen);
                    showToastLong(captureFileMsg);
                }
            }
            // Camera result for the same dialog; the captured file is processed without data, and
            // failures fall to the outer catch.
            if (requestCode == 105)
            {
                if (resultCode == -1)
                {
                    this.app6.storyManager.processCapturedImage();
                }
                else
                {
                    prefScreen = R.string.toast_image_capture_failed;
                    if (resultCode == 0) {
                        prefScreen = R.string.toast_image_capture_cancelled;
                    }
                    captureFileMsg = this.resources.getString(prefScreen);
                    showToastLong(captureFileMsg);
                }
            }

            // Gallery result for the new-message dialog kept as app6.preferenceStore.
            if (requestCode == 154)
            {
                if (resultCode == -1) {
                    NewMessageDialog newMessageDialog = this.app6.preferenceStore;
                    String galleryTag = String.format("%s.ProcessGalleryImageFile: ", "Dialog_NewMessage");
                    try
                    {
                        newMessageDialog.processImageFile(null, newMessageDialog.app.colorHelper.getGalleryImageUri(data));
                    }
                    catch (Exception ex)
                    {
                        newMessageDialog.app.logError(galleryTag, ex, null);
                    }
                }
                else
                {
                    prefScreen = R.string.toast_image_capture_failed;
                    if (resultCode == 0) {
                        prefScreen = R.string.toast_image_capture_cancelled;
                    }
                    captureFileMsg = this.resources.getString(prefScreen);
                    showToastLong(captureFileMsg);
                }
            }
            // Camera result for the new-message dialog.
            if (requestCode == 104)
            {
                if (resultCode == -1)
                {
                    this.app6.preferenceStore.processCapturedImageFile();
                }
                else
                {
                    prefScreen = R.string.toast_image_capture_failed;
                    if (resultCode == 0) {
                        prefScreen = R.string.toast_image_capture_cancelled;
                    }
                    captureFileMsg = this.resources.getString(prefScreen);
                    showToastLong(captureFileMsg);
                }
            }

            // Gallery result for the member editor kept as app6.dialogManager.
            if (requestCode == 151)
            {
                if (resultCode == -1)
                {
                    EditMemberDialog editMemberDialog = this.app6.dialogManager;
                    String galleryTag = String.format("%s.ProcessGalleryImageFile: ", "Dialog_EditMember");
                    try
                    {
                        editMemberDialog.processImageFile(null, editMemberDialog.app.colorHelper.getGalleryImageUri(data));
                    }
                    catch (Exception ex)
                    {
                        editMemberDialog.app.logError(galleryTag, ex, null);
                    }
                }
                else
                {
                    prefScreen = R.string.toast_image_capture_failed;
                    if (resultCode == 0) {
                        prefScreen = R.string.toast_image_capture_cancelled;
                    }
                    captureFileMsg = this.resources.getString(prefScreen);
                    showToastLong(captureFileMsg);
                }
            }
            // Camera result for the member editor.
            if (requestCode == 101)
            {
                if (resultCode == -1)
                {
                    this.app6.dialogManager.processCapturedImageFile();
                }
                else
                {
                    prefScreen = R.string.toast_image_capture_failed;
                    if (resultCode == 0) {
                        prefScreen = R.string.toast_image_capture_cancelled;
                    }
                    captureFileMsg = this.resources.getString(prefScreen);
                    showToastLong(captureFileMsg);
                }
            }

            // Gallery image for the group icon, in the group editor kept as app6.cacheManager.
            if (requestCode == 152)
            {
                if (resultCode == -1)
                {
                    GroupEditDialog editGroupDialog = this.app6.cacheManager;
                    String galleryTag = String.format("%s.ProcessGalleryIconImageFile: ", "Dialog_EditGroup");
                    try
                    {
                        editGroupDialog.processIconFile(null, editGroupDialog.app.colorHelper.getGalleryImageUri(data));
                    }
                    catch (Exception ex)
                    {
                        editGroupDialog.app.logError(galleryTag, ex, null);
                    }
                }
                else
                {
                    prefScreen = R.string.toast_image_capture_failed;
                    if (resultCode == 0) {
                        prefScreen = R.string.toast_image_capture_cancelled;
                    }
                    captureFileMsg = this.resources.getString(prefScreen);
                    showToastLong(captureFileMsg);
                }
            }
            // Camera image for the group icon.
            if (requestCode == 102)
            {
                if (resultCode == -1)
                {
                    this.app6.cacheManager.processCapturedIconFile();
                }
                else
                {
                    prefScreen = R.string.toast_image_capture_failed;
                    if (resultCode == 0) {
                        prefScreen = R.string.toast_image_capture_cancelled;
                    }
                    captureFileMsg = this.resources.getString(prefScreen);
                    showToastLong(captureFileMsg);
                }
            }

            // Gallery image for the group profile picture.
            if (requestCode == 153)
            {
                if (resultCode == -1)
                {
                    GroupEditDialog editGroupDialog = this.app6.cacheManager;
                    String galleryTag = String.format("%s.ProcessGalleryProfileImageFile: ", "Dialog_EditGroup");
                    try
                    {
                        editGroupDialog.processProfileFile(null, editGroupDialog.app.colorHelper.getGalleryImageUri(data));
                    }
                    catch (Exception ex)
                    {
                        editGroupDialog.app.logError(galleryTag, ex, null);
                    }
                }
                else
                {
                    prefScreen = R.string.toast_image_capture_failed;
                    if (resultCode == 0) {
                        prefScreen = R.string.toast_image_capture_cancelled;
                    }
                    captureFileMsg = this.resources.getString(prefScreen);
                    showToastLong(captureFileMsg);
                }
            }
            // Camera image for the group profile picture.
            if (requestCode == 103)
            {
                if (resultCode == -1)
                {
                    this.app6.cacheManager.processCapturedProfileFile();
                }
                else
                {
                    prefScreen = R.string.toast_image_capture_failed;
                    if (resultCode == 0) {
                        prefScreen = R.string.toast_image_capture_cancelled;
                    }
                    captureFileMsg = this.resources.getString(prefScreen);
                    showToastLong(captureFileMsg);
                }
            }
            // Gallery image for the task info, in the task editor kept as app6.fileManager.
            if (requestCode == 156)
            {
                if (resultCode == -1)
                {
                    EditTaskDialog editTaskDialog = this.app6.fileManager;
                    String galleryTag = String.format("%s.ProcessGalleryTaskInfoImageFile: ", "Dialog_EditTask");
                    try
                    {
                        editTaskDialog.processTaskInfoImageFile(null, editTaskDialog.app.colorHelper.getGalleryImageUri(data));
                    }
                    catch (Exception ex)
                    {
                        editTaskDialog.app.logError(galleryTag, ex, null);
                    }
                }
                else
                {
                    prefScreen = R.string.toast_image_capture_failed;
                    if (resultCode == 0) {
                        prefScreen = R.string.toast_image_capture_cancelled;
                    }
                    captureFileMsg = this.resources.getString(prefScreen);
                    showToastLong(captureFileMsg);
                }
            }
            // Camera image for the task info.
            if (requestCode == 106)
            {
                if (resultCode == -1)
                {
                    this.app6.fileManager.processCapturedTaskInfoImageFile();
                }
                else
                {
                    prefScreen = R.string.toast_image_capture_failed;

                    if (resultCode == 0)
                    {
                        prefScreen = R.string.toast_image_capture_cancelled;
                    }
                    captureFileMsg = this.resources.getString(prefScreen);
                    showToastLong(captureFileMsg);
                }
            }
        }
        catch (Exception ex)
        {
            this.app6.logError(checkTag, ex, null);
        }
    }

    // Registers the activity with the application, sets up the close receiver and orientation,
    // reads saved preferences into application state, inflates the layout, binds both drawers and
    // the floating buttons, and finally builds the group pages from the local database. When
    // setRequiredOrientation reports true, dirty is set and the method returns before any layout
    // work; onStart and onResume then return early as well, since they check dirty first.
    @Override
    public void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);
        String checkTag = "LevActivity_Main".concat(".onCreate: ");
        // Both names point at the one application object from here on.
        this.app = this.app6 = ((Lev_ThisApplication) getApplication());
        this.dataManager = this.app6.dateUtils;
        this.app6.mainActivity = this;
        this.baseContext = LocaleHelper.appContext;
        this.resources = this.baseContext.getResources();

        this.dirty = false;

        this.app6.isEnabled = (this.app6.isRefreshing || this.app6.settingsHolder.enabledFlag);
        // Groups are linked to public and private ones where they have those modes: the group pages
        // then show the group-links section in place of the menu grid, whose entries the drawer's
        // group menu (GroupPageMenu) offers too.
        this.app6.showGroupLinks = this.app6.isEnabled;

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction(this.app6.closeActionName);
        // Registered before the orientation check, so even the early return leaves a receiver for
        // onDestroy to remove.
        this.broadcastManager.registerReceiver(this.closeReceiver, filter);
        this.dirty = this.app6.setRequiredOrientation(checkTag, this.self);
        if (this.dirty) {
            return;
        }
        this.dirty = false;
        if (Build.VERSION.SDK_INT >= 21) {
            // Called before the layout is inflated, as the platform requires it before any WebView
            // is created.
            WebView.enableSlowWholeDocumentDraw();
        }
        this.app6.currentState.initialize();
        String catchTag = String.format("%s.setupLayoutViews(%s): ", "LevActivity_Main", checkTag);
        try
        {
            this.app6.loadUnitStrings(this.resources);

            setContentView(R.layout.activity_main);

            if (this.app6.preferences == null) {
                this.app6.preferences = PreferenceManager.getDefaultSharedPreferences(this);
            }
            this.dataManager.currentTimestamp();
            this.dataManager.nowTimestamp();

            this.groupViewMode = (this.app6.isDriverApp ? 1 :3);
            // Example: mode 1 with ActiveJobCount 2 gives isNetworkAvailable true; mode 2 with
            // ActiveShiftCount 0 gives false; any mode outside 0 to 3 gives false.
            this.app6.maxEventLogId = this.app6.getPrefInt("cbp_loggingmode", this.app6.maxEventLogId);
            this.app6.width = this.app6.getPrefInt("ActiveShiftCount", this.app6.width);
            this.app6.height = this.app6.getPrefInt("ActiveJobCount", this.app6.height);

            // Logging mode: 0 off, 1 while jobs are active, 2 while shifts are active, 3 always
            switch (this.app6.maxEventLogId) {
                case 0:
                    this.app6.isNetworkAvailable = false;
                    break;
                case 1:
                    this.app6.isNetworkAvailable = (this.app6.height > 0);
                    break;
                case 2:
                    this.app6.isNetworkAvailable = (this.app6.width > 0);
                    break;
                case 3:
                    this.app6.isNetworkAvailable = true;
                    break;
                default:
                    this.app6.isNetworkAvailable = false;
                    break;
            }
            this.app6.machineName = this.app6.getPrefString("MachineName", this.app6.machineName);
            this.app6.regAccountId = this.app6.getPrefString("RegAccountID", this.app6.regAccountId);
            this.app6.registrationId = this.app6.getPrefString("RegistrationID", this.app6.registrationId);
            this.app6.isInitialized = this.app6.getPrefBoolean("LicenseAccepted", this.app6.isInitialized);

            this.app6.isSaved = this.app6.getPrefBoolean("cbp_adminmode", this.app6.isSaved);
            this.adminRole = this.app6.getPrefString("lp_memberprivileges", this.adminRole);

            // Read from the preference saved under the key widthPixels.
            this.selectedGroupId = this.app6.getPrefString("widthPixels", this.selectedGroupId);

            this.app6.mainActivity = this;
            Object[] parms = {Integer.valueOf(this.app6.displayMetrics.widthPixels)};
            String.format(this.app6.logFormat, "%d", parms);

            this.app6.isBackgroundAllowed = this.app6.getPrefBoolean("show_txtSyncTip", this.app6.isBackgroundAllowed);
            this.app6.isLoaded = this.app6.getPrefBoolean("show_txtSectionCloseTip", this.app6.isLoaded);

            // Must exist before any server refresh, since refreshGroupsRunnable uses it without a
            // null check.
            this.groupRequest = new LevDbSync(this.app6.connectionFlags, this.app6);

            // The cached oldest place time is kept in the registration before the cache is rebuilt.
            this.app6.registrationState.placesMinMs = this.app6.database.placeCache.getMinTime(null);
            this.app6.database.placeCache.rebuild();

            // The home button shows the menu icon; onOptionsItemSelected opens the left drawer for
            // it.
            ActionBar mSupportActionBar = getSupportActionBar();

            if (mSupportActionBar != null)
            {
                mSupportActionBar.setHomeAsUpIndicator(R.drawable.ic_menu);
                mSupportActionBar.setDisplayHomeAsUpEnabled(true);
            }
            this.drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            // The root view: the runnables post their view work to it, and refreshes return early
            // while it is null.
            this.view = this.drawerLayout;

            this.drawerLayout.invalidate();
            this.selectedToggle = ((ToggleButton) findViewById(R.id.tbSpinner));
            this.selectedToggle.setVisibility(View.GONE);
            this.progressBar = ((ProgressBar) findViewById(R.id.pbSpinner));
            this.progressBar.setVisibility(View.GONE);
            // The wait spinner stays visible until the pages are built at the end of this method.
            setWaitSpinnerVisible(true);
            this.drawerLayout.invalidate();
            this.drawerLayout.setDrawerListener(new DrawerStateListener(this));
            this.navigationView = ((NavigationView) findViewById(R.id.nav_view_left));
            this.menuNavView = ((NavigationView) findViewById(R.id.nav_view_right));
            this.viewPager = ((ViewPager) findViewById(R.id.viewpager));

            // Both drawers come before the pages: setupViewPager adds to bottomBar and
            // contentLayout and uses groupSwitchButton and alarmToggle, which these calls bind.
            setupLeftDrawerContent(this.navigationView);
            setupRightDrawerContent(this.menuNavView);

            CoordinatorLayout coordinatorLayout = (CoordinatorLayout) findViewById(R.id.clMain);

            ((LinearLayout) findViewById(R.id.llBottomMenu)).setOnClickListener(new BottomMenuClickListener(this, catchTag));
            RelativeLayout bottomMenuLayout = ((RelativeLayout) findViewById(R.id.rlBottomMenu));

            this.statusText2 = ((TextView) findViewById(R.id.txtFabPageLeft));
            this.statusText2.setOnClickListener(new PreviousPageClickListener(this));

            this.countText = ((TextView) findViewById(R.id.txtFabPageRight));
            this.countText.setOnClickListener(new NextPageClickListener(this));

            this.fabRefreshLayout = ((LinearLayout) findViewById(R.id.llFabRefresh));
            this.gpsToggle = ((ToggleButton) findViewById(R.id.tbFabRefresh));
            this.eventText = ((TextView) findViewById(R.id.txtSyncTip));
            this.eventText.setText(this.resources.getString(R.string.tip_click_to_refresh));
            // On a fresh activity currentPage and currentMenuState are both 0, so the else branch
            // applies and the tip starts hidden; onPageSelected sets it later.
            if (this.app6.isBackgroundAllowed && this.currentPage > this.currentMenuState)
            {
                this.eventText.setVisibility(View.VISIBLE);
                this.app6.colorHelper.setViewBackground(this.gpsToggle, this.app6.colorHelper.panelRoundFabRefreshHighlight);
            }
            else
            {
                this.eventText.setVisibility(View.GONE);
                this.app6.colorHelper.setViewBackground(this.gpsToggle, this.app6.colorHelper.panelRoundFabRefresh);
            }
            this.app6.setToggleTexts(this.gpsToggle, this.resources.getString(R.string.btn_redraw), this.resources.getString(R.string.btn_sync));
            this.gpsToggle.setVisibility(View.GONE);

            this.gpsToggle.setOnClickListener(new FabRefreshClickListener(this, catchTag));
            this.gpsToggle.setOnLongClickListener(new FabRefreshLongClickListener(this, catchTag));

            this.alertsToggle = ((ToggleButton) findViewById(R.id.tbFabAlerts));
            this.app6.setToggleTexts(this.alertsToggle, this.resources.getString(R.string.notification_new_alerts), this.resources.getString(R.string.btn_sync));
            this.alertsToggle.setOnClickListener(new FabAlertsClickListener(this, catchTag));

            this.eventAlertToggle = ((ToggleButton) findViewById(R.id.tbFabEvents));
            this.app6.setToggleTexts(this.eventAlertToggle, this.resources.getString(R.string.story_events), this.resources.getString(R.string.btn_sync));
            this.eventAlertToggle.setOnClickListener(new GroupNextClickListener(this, catchTag));
            this.alertsToggle.setVisibility(View.GONE);
            this.eventAlertToggle.setVisibility(View.GONE);

            this.editButton = ((ToggleButton) findViewById(R.id.tbFabHelp));
            this.editButton.setVisibility(View.GONE);
            this.editButton.setOnClickListener(new HelpClickListener(this, catchTag));

            // 8 is View.GONE and 0 View.VISIBLE, so the help button is hidden while background
            // work is allowed.
            int i = this.app6.isBackgroundAllowed ? 8 : 0;
            this.editButton.setVisibility(i);

            showHideAlertFab(false);
            this.app6.groupsLoaded = false;

            this.app6.getMyActiveGroups(catchTag, false);

            // Builds groups and the pager; needs the root view set earlier in this method.
            populateMyGroupPagesFromLocal();

            setWaitSpinnerVisible(false);

            this.drawerLayout.invalidate();
        } catch (Exception ex) {
            this.app6.logError(catchTag, ex, null);
        }
    }
	public TextView distanceText;

	/***********************
	 * Application Lifecycle
	 ***********************/

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back key, first press only (repeat count 0): on a group page with an open section,
		// refreshSections closes it and the key is consumed; in every other case the new-group
		// page is shown and the key consumed, so this path never lets back finish the activity.
		// Example: with no groups lastPageIndex is 0, the first test fails and back just shows
		// page 0. Other keys go to the default handling.
		String route = "LevActivity_Main".concat(".onKeyDown: ");

		// Handle the back button
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			if (currentPage != 0 && firstGroupIndex != 0 && lastPageIndex != 0)
			{
				if (currentPage >= firstGroupIndex && currentPage <= lastPageIndex)
				{
					if (currentGroup != null && currentGroup.tabPage != null && currentGroup.tabPage.groupHeader != null)
					{
						// Close the open panel of the group view
						GroupSectionRenderer groupView = currentGroup.tabPage.groupHeader;
						// Back collapses the open section of the group page, if there is one.
						boolean handled;
						if (groupView.findActiveSection() != null)
						{
							groupView.refreshSections();
							handled = true;
						}
						else { handled = false; }

						if (handled)
						{ return true; }
					}
				}
			}
			setCurrentPage(currentMenuState);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	// Home opens the left drawer with animation; a layout without a start drawer throws
	// IllegalArgumentException out of this handler.
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle hamburger menu presses
		if (item.getItemId() == android.R.id.home)
		{
			DrawerLayout mDrawerLayout = drawerLayout;
			View drawerView = mDrawerLayout.findDrawerWithGravity((GravityCompat.START));
			if (drawerView != null)
			{ mDrawerLayout.openDrawer(drawerView, true); }
			else
			{
				throw new IllegalArgumentException("No drawer view found with gravity "
						+ DrawerLayout.gravityToString((GravityCompat.START)));
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// Handles two request codes: 160 reads phone identifiers into the device record and the
	// database, 120 answers the location request made at startup. Only grantResults[0] decides
	// each case, which for 120 is fine location, the first permission requested.
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		String route = "LevActivity_Main".concat(".onRequestPermissionsResult: ");

		if (grantResults.length >= 1)
		{
			for (int i = 0; i < grantResults.length; i++)
			{}
		}

		if (requestCode == 160)
		{
			// The identifiers start as placeholder texts and are replaced only by non-empty values
			// read while SMS or phone-state permission is granted; an empty string counts as
			// missing, and any exception while reading is swallowed and keeps the placeholders.
			// Example: a device with a subscriber id but no device id keeps "No IMEI", gets
			// hasImsi true and stores only the IMSI.
			if (grantResults.length >= 1
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				// Read the phone identifiers of this device
				String getMyPhoneRoute = "LevApplication".concat(".DeviceClass.getMyPhone: ");
				AppLogger.ExampleMemberData device = app6.device;
				device.imsi = "No IMSI";
				device.imei = "No IMEI";
				TelephonyManager telephonyManager = (TelephonyManager) app6.getSystemService("phone");
				String line1Number = null;
				String deviceId = null;
				String subscriberId = null;
				if (telephonyManager != null)
				{
					try
					{
						if (PermissionUtils.check(app6.getApplicationContext(),
								"android.permission.READ_SMS") == PackageManager.PERMISSION_GRANTED
								|| PermissionUtils.check(app6.getApplicationContext(),
								"android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED)
						{
							line1Number = telephonyManager.getLine1Number();
							if (line1Number != null && line1Number.length() <= 0) { line1Number = null; }
							deviceId = telephonyManager.getDeviceId();
							if (deviceId != null && deviceId.length() <= 0) { deviceId = null; }
							subscriberId = telephonyManager.getSubscriberId();
							if (subscriberId != null && subscriberId.length() <= 0) { subscriberId = null; }
						}
					}
					catch (Exception e) {}
				}
				if (subscriberId != null) { app6.device.imsi = subscriberId; }
				if (deviceId != null) { app6.device.imei = deviceId; }
				Lev_ThisApplication application = app6;
				application.device.hasImsi = subscriberId != null;
				if (subscriberId != null) { application.database.setImsi(subscriberId); }
				if (deviceId != null) { app6.database.setImei(deviceId); }
			}
		}

		if (requestCode == 120)
		{
			// Granted: the right drawer opens when some group has colour3 above 1, more than one
			// member at its last count; then consent is stored, every group redrawn and tracking
			// resumed.
			if (grantResults.length >= 1
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				boolean trusted = false; int s1 = app6.mainActivity.groups.size();
				for (int i = 0; i<s1; i++)
				{
					if (app6.mainActivity.groups.get(i).colour3 > 1) { trusted = true; }
				}
				if (trusted && s1 > 0) { drawerLayout.openDrawer(menuNavView, true); }
				app6.setLocationConsent(route, true);
				locationConsentToggle.setChecked(true);
				app6.setToggleIcon(locationConsentToggle);
				refreshAllGroups();
				if (app6.serviceMonitor != null)
				{app6.serviceMonitor.resumeTracking(true);}
			}
			else
			{
				// Denied: consent is stored as refused, the groups are redrawn, tracking resumed,
				// and promptForLocationConsent is called with true.
				app6.setLocationConsent(route, false);
				locationConsentToggle.setChecked(true);
				app6.setToggleIcon(locationConsentToggle);
				refreshAllGroups();
				if (app6.serviceMonitor != null)
				{app6.serviceMonitor.resumeTracking(true);}
				app6.promptForLocationConsent(
						resources, app6.mainActivity, true);
			}
		}
	}

	// Skipped while dirty or recreating. Otherwise it finishes app6.startActivity when one is
	// registered, marks the activity resumed and starts the refresh timer: an existing timer is
	// started again after stamping the database refresh time, and a missing one is built by
	// resetTmrRefresh.
	@Override
	public void onResume()
	{
		super.onResume();
		String route = "LevActivity_Main".concat(".onResume: ");
		if (dirty) { return; }
		if (recreating) { return; }
		if (app6.startActivity != null)
		{
			AppEventLogger.logEvent(app6, route, route,
					"LTA.Restart: LTA.myActivityStart.finish(): ", AppLogger.logLevel);
			app6.startActivity.finish();
		}
		else
		{
			AppEventLogger.logEvent(app6, route, route,
					"LTA.Restart: LTA.myActivityStart == null: ", AppLogger.logLevel);
		}

		isResumed = true;

		String route2 = "LevActivity_Main".concat(".Start_tmrRefresh: ");
		if (dialog != null)
		{
			if (isResumed)
			{
				app6.database.refreshTime = dataManager.nowMillis();
				dialog.start();
			}
		}
		else
		{resetTmrRefresh();}
	}

	// Checks for at least one local group row (lowest RegGroupID, limit 1) and saves the result as
	// HasZeroGroups. With none, it posts the startup runnable when a search is pending and the app
	// is not restarting, and shows the new-group page. It then marks the activity resumed and
	// restarts the timer with a full countdown. Returns at once while dirty.
	@Override
	public void onStart()
	{
		super.onStart();
		String route = "LevActivity_Main".concat(".onStart: ");

		if (dirty) { return; }

		// Check if the current application has 0 groups >>
		DatabaseHelper.GroupTable groupTable = app6.database.groupTable;
		DatabaseHelper.GroupTable.GroupRecord groupData = null;
		Cursor cursor = groupTable.query(
				null,
				"RegGroupID ASC",
				"1");
		if (cursor.getCount() > 0)
		{
			cursor.moveToFirst();
			groupData = groupTable.readRow(cursor);
		}
		cursor.close();

		if (groupData == null)
		{
			app6.hasZeroGroups = true;
			if (!app6.isRestarting)
			{
				if (app6.isSearching)
				{
					// isSearching is cleared first, so the startup runnable is posted at most once
					// per search.
					app6.isSearching = false;
					view.post(new StartupRunnable(this, route));
				}
			}
			setCurrentPage(currentMenuState);
		}
		else
		{
			app6.hasZeroGroups = false;
		}
		// Saved with commit, synchronously.
		app6.preferences.edit().putBoolean(
				"HasZeroGroups", app6.hasZeroGroups)
				.commit();

		isResumed = true;
		restartTmrRefresh();
	}

	/************
	 * Page Zones
	 ************/

	public void fastRestartMe()
	{
		// Marks the app paused and syncing, stops the timer and starts LevActivity_Start, then
		// waits 100 on the calling thread; this activity is not finished here.
		// refreshGroupsRunnable calls it after a successful switch, on its background thread.
		String route = String.format("%s.FastRestartMe: ", "LevActivity_Main");
		// Fast Pause
		app6.isPaused = true;
		app6.isSyncing = true;
		stopTmrRefresh();
		app6.log(route, "goto LevActivity_Start: ",
				AppLogger.logLevel, route.hashCode());
		Intent intent = new Intent(baseContext, LevActivity_Start.class);
		app6.mainActivity.startActivity(intent);
		dataManager.sleepMillis(100);
		AppEventLogger.logEvent(app6, route, route,
				"LevActivity_Main DON'T finish(): ", AppLogger.logLevel);
	}

	// Rebuilds groups from the local group table and then the pager. With no rows it toasts that
	// there are none unless a search is running, saves an empty active list and shows the
	// new-group page. With rows each becomes a MobilityGroup, the active list is saved and the
	// pager built, and an SOS in progress sets every tab page's non-null privacy level to 0 before
	// renderPrivacyAll. Nothing happens without a root view or while the app shuts down.
	public void populateMyGroupPagesFromLocal()
	{
		String route = String.format("%s.PopulateMyGroupPages_FromLocal: ", "LevActivity_Main");
		try
		{
			if (!(view == null || app6.shuttingDown))
			{
				DatabaseHelper.GroupTable groupTable = app6.database.groupTable;
				if (groupTable != null)
				{
					// groups is replaced, not cleared, so a holder of the old list keeps its
					// entries.
					groups = new ArrayList<>();

					// Get the registered groups, sorted by RegGroupID ascending
					Cursor cursor = groupTable.query(
							null,
							"RegGroupID ASC",
							null);

					// Check MyGroups for valid Dataset
					cursor.moveToFirst();
					int myGroupsCount = cursor.getCount();
					if (myGroupsCount <= 0)
					{
						if (!app6.isSearching)
						{ String toasttext = resources.getString(R.string.toast_no_groups); showToastLong(toasttext); toasttext = resources.getString(R.string.toast_prompt_newgroup); showToastLong(toasttext); }
						listActiveGroups();
						setupViewPager();
						setCurrentPage(currentMenuState);
					}
					else if (cursor.moveToFirst())
					{
						try
						{
							if (cursor.moveToFirst())
							{
								int row = 0;
								// Rows are read in ascending RegGroupID order, bounded by the row
								// count and by the cursor's end, so the smallest RegGroupID lands
								// on page 1.
								while (row < myGroupsCount)
								{
									DatabaseHelper.GroupTable.GroupRecord data = groupTable.readRow(cursor);

									// The constructor builds the group's tab page and inserts its
									// app-open story event. An exception here is caught by the
									// enclosing catch, which also skips setupViewPager for every
									// group.
									MobilityGroup group = new MobilityGroup(data);
									groups.add(group);

									if (!cursor.moveToNext()) { break; } else {row++;}
								} // Processing all Groups in the dataset

								listActiveGroups();

								// Populate the view pager
								setupViewPager();

								// An active SOS (sosState contains "ON") overrides privacy. Each tab
								// page with a non-null privacyLevel then gets 0L after the pager is
								// built and before renderPrivacyAll runs.
								final boolean privacyOn = app6.settings.sosState.contains("ON");
								// PRIVACY OVERRIDE
								if (privacyOn)
								{
									for (int i = 0, s5 = groups.size(); i < s5; i++)
									{
										MobilityGroup oneCoop = groups.get(i);
										if (oneCoop != null && oneCoop.tabPage != null &&
												oneCoop.tabPage.privacyLevel != null)
										{
											if (privacyOn)
											{ oneCoop.tabPage.privacyLevel = 0L; }
										}
									}
								}
								renderPrivacyAll();
								view.invalidate();
							}
						}
						catch (final Exception e)
						{
							app6.logException(route, e, null);
						}
					}
					// Closed on both the empty and the filled path.
					cursor.close();
				}
			}
		}
		catch (final Exception e)
		{
			app6.logException(route, e, null);
		}
	}

	// Static accessor for app6, used by GroupPageHeader's posted redraw.
	public static Lev_ThisApplication app(LevActivity_Main main)
	{
		return main.app6;
	}

	// Asks the user on the UI thread whether to reload and restart: restart runs
	// reloadGroupsRunnable and cancel runs clearGroupRunnable. Returns without asking when no
	// activity is registered or there is no root view; the post checks the registration again when
	// it runs.
	public void reloadGroupsAsk(final String message)
	{
		String route = String.format("%s.ReloadGroupsAsk: ", "LevActivity_Main");
		if (app6.mainActivity == null) { return; }

		// Do not attempt to prompt without a root view
		if (view == null) { return; }

		view.post(new Runnable() {
			@Override
			public void run()
			{
				if (app6.mainActivity == null) { return; }
				try
				{
					String tempText;
					tempText = String.format("%s\n%s ", message,
							resources.getString(R.string.yesno_reload_restart));
					new YesNoDialog(resources.getString(R.string.app_name),
							null, tempText, null,
							resources.getString(R.string.btn_restart), null,
							resources.getString(R.string.btn_cancel), reloadGroupsRunnable,
							null, clearGroupRunnable, app6.mainActivity, null);
				}
				catch (final Exception e)
				{
					app6.logException(route.concat("vroot.post.run: "), e, null);
				}
			}
		});
	}

	/************
	 * Utility
	 ************/

	public void resetTmrRefresh()
	{
		// Replaces the refresh timer: the old one is stopped and dropped and, while resumed, a new
		// RepeatingTimer with period 59980 is started on a Handler bound to the calling thread's
		// looper. The countdown keeps its value, so the first stale check can come on the first
		// tick. Example: a countdown of 0 gives a check on the first tick, 5 on the sixth.
		String route = "LevActivity_Main".concat(".Reset_tmrRefresh: ");
		app6.database.refreshTime = dataManager.nowMillis();
		RepeatingTimer timer = dialog;
		if (timer != null)
		{ timer.stop(); }
		dialog = null;
		if (isResumed)
		{
			dialog = new RepeatingTimer(new Handler(), refreshTickRunnable, 59980);
			dialog.start();
		}
	}

	public void restartTmrRefresh()
	{
		// Same as resetTmrRefresh but sets the countdown to 5, so syncAndRedrawIfStale first runs
		// on the sixth tick.
		String route = "LevActivity_Main".concat(".Restart_tmrRefresh: ");
		app6.database.refreshTime = dataManager.nowMillis();
		RepeatingTimer timer = dialog;
		if (timer != null)
		{ timer.stop(); }
		dialog = null;
		if (isResumed)
		{
			dialog = new RepeatingTimer(new Handler(), refreshTickRunnable, 59980);
			dialog.start();
			refreshCountdown = 5;
		}
	}

    /**
     * Views of the home screen's first-time flow, shown and hidden by the three methods below.
     * No layout of this build binds them: the two setters (NewGroupFragment calls them) save their
     * flag before they reach the views, and refreshFirstTimeViews returns early.
     */
    public LinearLayout groupActionsLayout, autoGroupLayout, firstTimeLayout;
    public LinearLayout homeActionsLayout, groupListLayout, helpLayout;
    public TextView groupActionsLabel;

	// Saves FirstTimeUserAutoGroup as false, then shows the group actions and their label, hides
	// the auto-group view and re-evaluates the home views; failures are printed to the stack trace
	// only.
	public void setFirstTimeUserAutoGroupOff()
	{
		String route = String.format("%s.SetFirstTimeUserAutoGroupOFF: ", "LevActivity_Main");
		try
		{
			app6.firstTimeUserAutoGroup = false;
			app6.preferences.edit().putBoolean("FirstTimeUserAutoGroup", app6.firstTimeUserAutoGroup).commit();
			app6.mainActivity.groupActionsLayout.setVisibility(View.VISIBLE);
			app6.mainActivity.groupActionsLabel.setVisibility(View.VISIBLE);
			app6.mainActivity.autoGroupLayout.setVisibility(View.GONE);
			refreshFirstTimeViews();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// Saves FirstTimeUser as false, hides the first-time layout and re-evaluates the home views;
	// failures are printed to the stack trace only.
	@SuppressLint("ApplySharedPref")
	public void setFirstTimeUserOff()
	{
		String route = String.format("%s.SetFirstTimeUserOFF: ", "LevActivity_Main");
		try
		{
			app6.firstTimeUser = false;
			app6.preferences.edit().putBoolean("FirstTimeUser", app6.firstTimeUser).commit();
			LinearLayout firstTimeLayout = app6.mainActivity.firstTimeLayout;
			firstTimeLayout.setVisibility(View.GONE);
			refreshFirstTimeViews();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// Show the home views only once the first-time prompts are done
	public void refreshFirstTimeViews()
	{
		if (app6.mainActivity.homeActionsLayout == null) return;   // no home views bound
		// Example: both first-time flags false with hasZeroGroups true show the home actions and
		// help but keep the group list invisible; either first-time flag set hides all three.
		app6.mainActivity.homeActionsLayout.setVisibility(
				!app6.firstTimeUser && !app6.firstTimeUserAutoGroup ? View.VISIBLE : View.INVISIBLE);
		app6.mainActivity.groupListLayout.setVisibility(
				!app6.firstTimeUser && !app6.firstTimeUserAutoGroup && !app6.hasZeroGroups ? View.VISIBLE : View.INVISIBLE);
		app6.mainActivity.helpLayout.setVisibility(
				app6.firstTimeUser || app6.firstTimeUserAutoGroup ? View.INVISIBLE : View.VISIBLE);
	}
    public TextView infoText;

    // Updates the two alert buttons on the UI thread. Both start hidden; with alertCount above 0
    // only the alerts button can show, with the count and a singular or plural word; otherwise the
    // events button shows the event count, or with no events appears only when showFab is true.
    // Neither appears while vibrate, sound or zero groups applies. Example: alertCount 1 puts "1"
    // and the singular alert word on the button. Nothing is posted without a root view.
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
                                String countText = String.format(app.locale, "%d\n%s", alertCount, (alertCount == 1 ? resources.getString(R.string.story_alert) : resources.getString(R.string.story_alerts)));
                                app.setToggleTexts(alertsToggle, String.format(app.locale, "%s\n%s", resources.getString(R.string.story_syncing), resources.getString(R.string.story_events)), countText);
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

    // Records the stop time on the registration and stops the timer, but keeps it in dialog so
    // onResume can start the same timer again.
    public void stopTmrRefresh() {
        String logTag = "LevActivity_Main.".concat("Stop_tmrRefresh: ");
        app.registration.lastCheckedMs = dataManager.nowMillis();
        if (dialog != null) {
            dialog.stop();
        }
    }

    // One group of the user, built from its local group row. It owns the group's
    // TabPageGroupFragment, which points back at it, and setupViewPager gives it a drawer header
    // (mapOverlay) and a drawer menu (cacheEntry). Member and place counts are cached in the
    // colour fields by the drawer menu and the tip menu.
    public class MobilityGroup {
        public TextView countView;
        public DisplaySettings savedSettings;
        public DatabaseHelper.GotoTable.GroupRow memberRow;
        public Drawable icon;
        public int memberCount;
        public int groupIndex = 0;
        public long lastUpdate = 0L;
        /**
         * colour1 to colour5 hold, in order, active, tracking, all and pending member counts and
         * the place count, as GroupPageMenu.refresh and showTipMenu set them.
         */
        public int colour1 = 0;
        public int colour2 = 0;
        public int colour3 = 0;
        public int colour4 = 0;
        public int colour5 = 0;
        public int colour6 = 0;
        public GroupPageHeader mapOverlay = null;
        public GroupPageMenu cacheEntry = null;
        public String tabLabel = null;
        /**
         * Always this object, set first in the constructor; the email methods read the group's
         * fields through it.
         */
        public MobilityGroup parentGroup;
        public DatabaseHelper.GroupTable.GroupRecord groupRow;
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
        /** Stamp of the group used in captured image file names; TaskDetailDialog looks it up once. */
        public Long groupStamp;

        /**
         * Copies the group row into fields, creates and links the tab page, reads the group's sync
         * times and theme colour, loads its registration rows and devices, builds the time window,
         * and inserts an app-open story event unless hasFlag(permissions, 32). Any exception
         * before that last step propagates out of the constructor.
         */
        public MobilityGroup(DatabaseHelper.GroupTable.GroupRecord groupRow) {
            Long zero = 0L;
            String annex = String.format("%s.MobilityGroup NEW: ", "LevActivity_Main");
            parentGroup = this;
            this.groupRow = groupRow;
            description = groupRow.label;
            label = groupRow.label;
            groupName = groupRow.name;
            groupId = groupRow.groupId;
            // Example: ownerFlag 1 gives an owner, 0 a member.
            isOwner = groupRow.ownerFlag.longValue() != 0L;
            // isHidden is true when bit 0 of flagBits is clear, and setSelected keeps the same
            // pairing. Example: flagBits 6 gives true, 7 gives false.
            isHidden = (this.groupRow.flagBits.longValue() & 1L) == 0L;
            isInactive = this.groupRow.inactiveFlag.longValue() != 0L;
            noteText = this.groupRow.notes;
            // Name and join time of this device's registration in the group, looked up by group id
            // and registration tmmId.
            memberName = app.database.members.findMemberName(groupId, app.registration.tmmId);
            joinedAt = app.database.members.findRegTime(groupId, app.registration.tmmId);
            Long permissionMask = this.groupRow.permissionMask;
            // all permission bits when the row has none stored
            permissions = (permissionMask != null ? permissionMask.intValue() : 511);

            tabPage = new TabPageGroupFragment();
            String pageTag = String.format("%s.setMyMobilityGroup: ", "TabPageGroup");
            tabPage.groupInfo = this;
            tabPage.pageOwner = tabPage;
            tabPage.groupHeader = new GroupSectionRenderer(tabPage, "vertical", tabPage.headerLayout, tabPage.mapMemberRouteRunnable);

            // Each of the four lookups here reads one column (sync, refresh, fetch and update
            // time) of this group's first goto row and uses 0 when there is no row or the value is
            // null. loadRegistrations creates a missing row only later, so a new group reads 0 for
            // all four.
            DatabaseHelper.GotoTable syncTable = tabPage.app.database.gotoTable;
            Cursor syncCursor = syncTable.query(String.format(tabPage.app.database.locale, " RegGroupID=%d", tabPage.groupInfo.groupId), "RegGroupID DESC", "1");
            Long lastSync;
            if (syncCursor.getCount() > 0) {
                syncCursor.moveToFirst();
                lastSync = (Long) syncTable.readValue(syncTable.colLastSync, syncCursor);
                if (lastSync == null) {
                    lastSync = zero;
                }
            } else {
                lastSync = zero;
            }
            syncCursor.close();
            tabPage.lastSyncTime = lastSync;

            DatabaseHelper.GotoTable refreshTable = tabPage.app.database.gotoTable;
            Cursor refreshCursor = refreshTable.query(String.format(tabPage.app.database.locale, " RegGroupID=%d", tabPage.groupInfo.groupId), "RegGroupID DESC", "1");
            Long lastRefresh;
            if (refreshCursor.getCount() > 0) {
                refreshCursor.moveToFirst();
                lastRefresh = (Long) refreshTable.readValue(refreshTable.colRefresh, refreshCursor);
                if (lastRefresh == null) {
                    lastRefresh = zero;
                }
            } else {
                lastRefresh = zero;
            }
            refreshCursor.close();
            tabPage.lastRefreshTime = lastRefresh;

            DatabaseHelper.GotoTable fetchTable = tabPage.app.database.gotoTable;
            Cursor fetchCursor = fetchTable.query(String.format(tabPage.app.database.locale, " RegGroupID=%d", tabPage.groupInfo.groupId), "RegGroupID DESC", "1");
            Long lastFetch;
            if (fetchCursor.getCount() > 0) {
                fetchCursor.moveToFirst();
                lastFetch = (Long) fetchTable.readValue(fetchTable.colFetch, fetchCursor);
                if (lastFetch == null) {
                    lastFetch = zero;
                }
            } else {
                lastFetch = zero;
            }
            fetchCursor.close();
            tabPage.lastFetchTime = lastFetch;

            DatabaseHelper.GotoTable updateTable = tabPage.app.database.gotoTable;
            Cursor updateCursor = updateTable.query(String.format(tabPage.app.database.locale, " RegGroupID=%d", tabPage.groupInfo.groupId), "RegGroupID DESC", "1");
            Long lastUpdateValue = zero;
            if (updateCursor.getCount() > 0) {
                updateCursor.moveToFirst();
                Long stored = (Long) updateTable.readValue(updateTable.colUpdate, updateCursor);
                if (stored != null) {
                    lastUpdateValue = stored;
                }
            }
            updateCursor.close();
            tabPage.lastUpdateTime = lastUpdateValue;

            DatabaseHelper.GroupTable journeyTable = tabPage.app.database.groupTable;
            String colourTag = String.format(tabPage.app.database.locale, "%s.%s.getGroupThemeColour: ", "Lev_Sqlite", "GroupRegisterTableClass");
            // Theme colour name from the group row; a missing name becomes the default name.
            Cursor colourCursor = journeyTable.query(String.format(tabPage.app.database.locale, " RegGroupID=%d", tabPage.groupInfo.groupId), "RegGroupID DESC", "1");
            String colourName;
            if (colourCursor.getCount() > 0) {
                colourCursor.moveToFirst();
                colourName = (String) journeyTable.readValue(journeyTable.colThemeColour, colourCursor);
            } else {
                colourName = null;
            }
            colourCursor.close();
            tabPage.groupColorName = colourName;
            if (colourName == null) {
                tabPage.groupColorName = tabPage.app.colorHelper.defaultHslName;
            }
            if ((tabPage.themeColour = tabPage.app.colorHelper.getColorIdFromName(tabPage.groupColorName)) == null) {
                // unknown colour name: fall back to the default colour and store it
                ImageHelper colorHelper = tabPage.app.colorHelper;
                tabPage.groupColorName = colorHelper.defaultHslName;
                // The default hue becomes the page's theme colour and is later used as a colour
                // int through intValue.
                tabPage.themeColour = (long) colorHelper.hslDefaultHue;
                tabPage.app.database.gotoTable.setColour(tabPage.groupInfo.groupId, tabPage.groupColorName);
                tabPage.app.database.groupTable.setColour(tabPage.groupInfo.groupId, tabPage.groupColorName);
            }
            tabPage.colourBar.setBackgroundColor(tabPage.themeColour.intValue());
            tabPage.refreshGroupHighlight();
            // The member cell drawn with the devices reads this device's row of the group.
            loadRegistrations();
            tabPage.getMyGroupDevices();

            DatabaseHelper.GroupTable.GroupRecord record = this.groupRow;
            // Hours are whole: durationMinutes is divided by 60 with integer division. Example:
            // 150 minutes gives 2.
            timeWindow = new DisplaySettings(record.createdAt, record.minuteValue, record.secondValue,
                    Long.valueOf(record.durationMinutes.longValue() / 60L));

            // The app-open event's failures are logged and do not stop construction.
            String storyTag = String.format("%s.InsertAppOpenStoryEvent: ", "TabPageGroup");
            try {
                int pagePermissions = tabPage.groupInfo.permissions;
                if (!Lev_ThisApplication.hasFlag(pagePermissions, 32)) {
                    DatabaseHelper.StoryEventTable.StoryEvent storyEvent = tabPage.newStoryEvent(tabPage.groupInfo, null, null);
                    if (storyEvent != null) {
                        storyEvent.eventType = 123L;
                        // eventType is set before the text is computed, so the text is
                        // built from the event's final field values.
                        storyEvent.storyText = tabPage.app.getReformedStoryEventText(storyEvent);
                        tabPage.app.database.storyEvents.insert(storyEvent, true);
                    }
                }
            } catch (Exception ex) {
                tabPage.app.logError(storyTag, ex, null);
            }
        }

        public class DisplaySettings {			/**
			 * Defaults apply only through the no-argument constructor, or to fields the other
			 * constructor leaves alone.
			 *
			 * One field per meaning. The cost parameters come from the server
			 * (LevDbSync.selectGroupCostParameters) into timeWindow, GroupCostOptions edits a copy
			 * in settings, and LevDbSync.setGroupParameters sends the user-edited ones back:
			 * alarmHour update interval in minutes (TMMHBRefresh / 60, edited), maxEvents and
			 * maxStories member and place limits (edited), colorIndex, flagsB, flagsC options 1-3
			 * (edited, 0 or 1), gridColumns and gridRows members and places in use, groupId tokens
			 * per GBP, endHour basic daily tokens, dayMask, pageWidth, scale daily tokens of
			 * options 1-3, offsetMinutes, level, flags member, place and member-place weights,
			 * ratePerDay daily total tokens, createdAt and createdMillis the group's expiry.
			 */
            public int alarmHour = 5;
            public int maxEvents = 4;
            public int maxStories = 4;
            public int gridColumns = 40;
            public int gridRows = 100;
            public int scale = 1;
            public int colorIndex = 0;
            public int flagsB = 0;
            public int flagsC = 0;
            /** Daily token cost of the group, as shown by GroupCostOptions. */
            public int ratePerDay;
            /** The server's PercentDiscount, DailyOptionsTokenCost and GBPfor30days, kept as sent. */
            public int percentDiscount;
            public int dailyOptionsTokenCost;
            public float gbpFor30Days;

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
             * Fills only the start time and the three limits; every other field keeps its declared
             * default or zero. createdMillis comes from createdAt, so a null createdAt throws
             * NullPointerException. Example: hourValue 2 gives alarmHour 2.
             */
            public DisplaySettings(Timestamp createdAt, Long minuteValue, Long secondValue, Long hourValue) {
                this.createdAt = createdAt;
                createdMillis = createdAt.getTime();
                maxEvents = minuteValue.intValue();
                maxStories = secondValue.intValue();
                alarmHour = hourValue.intValue();
            }
        }
		public String label;
		public Long regTime;
		public String description;
		public boolean active;

		public int groupId2 = 0;

		public DisplaySettings settings;

		/**
		 * Copies all 24 fields into a fresh instance. createdAt is the same Timestamp object, not
		 * a copy; reassigning any field of the copy leaves inSettings unchanged.
		 */
		public DisplaySettings copySettings( DisplaySettings inSettings ) {
			DisplaySettings newSettings = new DisplaySettings();
			newSettings.groupId = inSettings.groupId;
			newSettings.regGroupId = inSettings.regGroupId;
			newSettings.endHour = inSettings.endHour;
			newSettings.endMinute = inSettings.endMinute;
			newSettings.dayMask = inSettings.dayMask;
			newSettings.pageWidth = inSettings.pageWidth;
			newSettings.offsetMinutes = inSettings.offsetMinutes;
			newSettings.level = inSettings.level;
			newSettings.flags = inSettings.flags;
			newSettings.createdMillis = inSettings.createdMillis;
			newSettings.createdAt = inSettings.createdAt;
			newSettings.alarmHour = inSettings.alarmHour;
			newSettings.maxEvents = inSettings.maxEvents;
			newSettings.maxStories = inSettings.maxStories;
			newSettings.gridColumns = inSettings.gridColumns;
			newSettings.gridRows = inSettings.gridRows;
			newSettings.scale = inSettings.scale;
			newSettings.colorIndex = inSettings.colorIndex;
			newSettings.flagsB = inSettings.flagsB;
			newSettings.flagsC = inSettings.flagsC;
			newSettings.ratePerDay = inSettings.ratePerDay;
			newSettings.percentDiscount = inSettings.percentDiscount;
			newSettings.dailyOptionsTokenCost = inSettings.dailyOptionsTokenCost;
			newSettings.gbpFor30Days = inSettings.gbpFor30Days;
			return newSettings;
		}


		/**
		 * Shown as the group's label; null when the row had none.
		 */
		@Override
		public String toString() {
			return label;
		}

		/**
		 * Writes the group row only when the selected state changes and the stored bits differ.
		 * Selecting clears bit 0 and sets selectedFlag 1; deselecting sets bit 0 and selectedFlag
		 * 0. Example: flagBits 5 with a select request gives 4 and an update through the row's
		 * owner table. isHidden ends equal to inValue either way.
		 */
		public void setSelected( boolean inValue ) {
			if ( isHidden != inValue ) {
				Long oldValue = groupRow.flagBits;
				long oldBits = oldValue;
				// bit 0 of the flags is set while the group is not selected
				groupRow.flagBits = inValue ? oldBits & ~1L : oldBits | 1L;
				groupRow.selectedFlag = inValue ? 1L : 0L;
				if ( oldValue.intValue() != groupRow.flagBits.intValue() ) {
					groupRow.owner.update( groupRow );
				}
			}
			isHidden = inValue;
		}

		/**
		 * Reloads this group's row from the group table and its goto row, both by regGroupId. When
		 * the goto table has no row, one is created and read back; if that read still finds
		 * nothing, memberRow keeps its earlier value.
		 */
		public void loadRegistrations() {
			final String strMethodName = String.format("%s.MobilityGroup.get_rc_rcl: ", "LevActivity_Main" );
			DatabaseHelper.GroupTable journeyTable = app6.database.groupTable;
			DatabaseHelper.GotoTable groupTable = app6.database.gotoTable;
			String strWhere = String.format(app6.plainFormat, "RegGroupID = %d", parentGroup.groupRow.regGroupId );
			Cursor cursor = journeyTable.query( strWhere, "RegGroupID ASC", "1" );
			cursor.moveToFirst();
			if ( cursor.getCount() > 0 ) {
				DatabaseHelper.GroupTable.GroupRecord rMatch = journeyTable.readRow( cursor );
				parentGroup.groupRow = rMatch;
			}
			cursor.close();
			Cursor cursor2 = groupTable.query( strWhere, "RegGroupID ASC", "1" );
			cursor2.moveToFirst();
			if ( cursor2.getCount() > 0 ) {
				DatabaseHelper.GotoTable.GroupRow rgMatch = groupTable.readRow( cursor2 );
				parentGroup.memberRow = rgMatch;
			} else {
				// fake a record if we have to
				app6.database.gotoTable.create( parentGroup.groupRow.regGroupId );
				Cursor cursor3 = groupTable.query( strWhere, "RegGroupID ASC", "1" );
				cursor3.moveToFirst();
				if ( cursor3.getCount() > 0 ) {
					DatabaseHelper.GotoTable.GroupRow rgMatch = groupTable.readRow( cursor3 );
					parentGroup.memberRow = rgMatch;
				}
				cursor3.close();
			}
			cursor2.close();
		}

		/**
		 * Opens an email app with a help request for this group. It returns without sending when
		 * member data, its code, the group id, the registration time or the member name is
		 * missing; the last two are looked up once if not yet known. The body carries the app,
		 * ADUID, an ID line, the group and the member; for a language other than English an
		 * English copy follows and the subject gains the English subject. Failures, including no
		 * app to handle mailto, are logged.
		 */
		public void sendGetHelpEmail( ActivityHost sourceActivity ) {
			final String strMethodName = String.format("%s.MobilityGroup.SendGetHelpEmail: ", "LevActivity_Main" );
			try {
				if ( app6.memberData == null ) return;
				if ( app6.memberData.code == null ) return;
				if ( parentGroup == null ) return;
				if ( parentGroup.groupId == null ) return;
				if ( parentGroup.regTime == null ) parentGroup.regTime = app6.database.members.findRegTime( groupId, app6.registration.tmmId );
				if ( parentGroup.regTime == null ) return;
				if ( parentGroup.memberName == null ) parentGroup.memberName = app6.database.members.findMemberName( groupId, app6.registration.tmmId );
				if ( parentGroup.memberName == null ) return;

				Intent emailIntent = new Intent( Intent.ACTION_SENDTO );
				emailIntent.setData( Uri.parse( "mailto:" ) ); // only email apps should handle this

				String strAddress = String.format( app6.formatPattern, "%s", resources.getString( R.string.gethelp_email_subject ) );
				String[] addresses = new String[]{ app6.ccSupportEmail };
				emailIntent.putExtra( android.content.Intent.EXTRA_EMAIL, addresses );
				StringBuilder sbMessage = new StringBuilder();
				sbMessage.append( System.getProperty( "line.separator" ) );
				sbMessage.append( String.format( app6.formatPattern, "%s: %s", resources.getString( R.string.subject ), resources.getString( R.string.gethelp_email_subject ) ) );
				sbMessage.append( System.getProperty( "line.separator" ) );
				sbMessage.append( String.format( app6.formatPattern, "%s: [%s] %s", resources.getString( R.string.app ), resources.getString( R.string.app_id ), resources.getString( R.string.app_name ) ) );
				sbMessage.append( System.getProperty( "line.separator" ) );
				sbMessage.append( String.format( app6.plainFormat, "ADUID: %s", app6.memberData.aduid ) );
				sbMessage.append( System.getProperty( "line.separator" ) );
				// ID line: code modulo 1000 padded to three digits, code divided by 1000,
				// registration time and group id. Example: code 1005, time 7 and group 42 give
				// "ID: 005-1-7-42".
				sbMessage.append( String.format( app6.plainFormat, "ID: %03d-%d-%d-%d", (app6.memberData.code % 1000 ), app6.memberData.code / 1000, parentGroup.regTime.intValue(), parentGroup.groupId.intValue() ) );
				sbMessage.append( System.getProperty( "line.separator" ) );
				sbMessage.append( String.format( app6.formatPattern, "%s: %s", resources.getString( R.string.group ), parentGroup.description ) );
				sbMessage.append( System.getProperty( "line.separator" ) );
				// Two member lines are written; the first is labelled user or member by isWaiting,
				// the second always member.
				sbMessage.append( String.format( app6.formatPattern, "%s: %s (%s:%s)", (app6.isWaiting ? resources.getString( R.string.user ) : resources.getString( R.string.member )), parentGroup.memberName, resources.getString( R.string.member_owner ), (parentGroup.isOwner ? resources.getString( R.string.btn_yes ) : resources.getString( R.string.btn_no )) ) );
				sbMessage.append( System.getProperty( "line.separator" ) );
				sbMessage.append( String.format( app6.formatPattern, "%s: %s (%s:%s)", resources.getString( R.string.member ), parentGroup.memberName, resources.getString( R.string.member_owner ), (parentGroup.isOwner ? resources.getString( R.string.btn_yes ) : resources.getString( R.string.btn_no )) ) );
				sbMessage.append( System.getProperty( "line.separator" ) );
				sbMessage.append( System.getProperty( "line.separator" ) );
				sbMessage.append( resources.getString( R.string.gethelp_email_extra_text ) );
				sbMessage.append( System.getProperty( "line.separator" ) );
				sbMessage.append( System.getProperty( "line.separator" ) );
				sbMessage.append( parentGroup.memberName );
				sbMessage.append( System.getProperty( "line.separator" ) );
				if ( !app6.languageTag.startsWith( "en" ) ) { // second message in English
					strAddress = String.format( "%s : %s", strAddress, resources.getString( R.string.gethelp_email_subject_en ) );
					sbMessage.append( System.getProperty( "line.separator" ) );
					sbMessage.append( System.getProperty( "line.separator" ) );
					sbMessage.append( System.getProperty( "line.separator" ) );

					sbMessage.append( String.format( "Subject: %s", resources.getString( R.string.gethelp_email_subject_en ) ) );
					sbMessage.append( System.getProperty( "line.separator" ) );
					sbMessage.append( String.format( app6.plainFormat, "App: [%s] %s", resources.getString( R.string.app_id ), resources.getString( R.string.app_name_en ) ) );
					sbMessage.append( System.getProperty( "line.separator" ) );
					sbMessage.append( String.format( app6.plainFormat, "ADUID: %s", app6.memberData.aduid ) );
					sbMessage.append( System.getProperty( "line.separator" ) );
					sbMessage.append( String.format( app6.plainFormat, "ID: %03d-%d-%d-%d", (app6.memberData.code % 1000 ), app6.memberData.code / 1000, parentGroup.regTime.intValue(), parentGroup.groupId.intValue() ) );
					sbMessage.append( System.getProperty( "line.separator" ) );
					sbMessage.append( String.format( app6.plainFormat, "Group: %s", parentGroup.description ) );
					sbMessage.append( System.getProperty( "line.separator" ) );
					sbMessage.append( String.format( app6.plainFormat, "Member: %s (%s:%s)", parentGroup.memberName, resources.getString( R.string.member_owner ), (parentGroup.isOwner ? resources.getString( R.string.btn_yes ) : resources.getString( R.string.btn_no )) ) );
					sbMessage.append( System.getProperty( "line.separator" ) );
					sbMessage.append( System.getProperty( "line.separator" ) );
					sbMessage.append( resources.getString( R.string.gethelp_email_extra_text_en ) );
					sbMessage.append( System.getProperty( "line.separator" ) );
					sbMessage.append( System.getProperty( "line.separator" ) );
					sbMessage.append( parentGroup.memberName );
					sbMessage.append( System.getProperty( "line.separator" ) );
				}
				sbMessage.append( System.getProperty( "line.separator" ) );
				emailIntent.putExtra( Intent.EXTRA_SUBJECT, strAddress );
				emailIntent.putExtra( Intent.EXTRA_TEXT, sbMessage.toString() );

				sourceActivity.startActivity( emailIntent );
			} catch ( Exception ex ) {
					app6.logError( strMethodName, ex, null );
				}
		} // sendGetHelpEmail()

		/**
		 * Same flow as sendGetHelpEmail, with the in-app billing texts in the subject and body.
		 */
		public void sendFreeTesterEmail( ActivityHost sourceActivity ) {
			final String strMethodName = String.format("%s.MobilityGroup.SendFreeTesterEmail: ", "LevActivity_Main" );
			try {
				if ( app6.memberData == null ) return;
				if ( app6.memberData.code == null ) return;
				if ( parentGroup == null ) return;
				if ( parentGroup.groupId == null ) return;
				if ( parentGroup.regTime == null ) parentGroup.regTime = app6.database.members.findRegTime( groupId, app6.registration.tmmId );
				if ( parentGroup.regTime == null ) return;
				if ( parentGroup.memberName == null ) parentGroup.memberName = app6.database.members.findMemberName( groupId, app6.registration.tmmId );
				if ( parentGroup.memberName == null ) return;

				Intent emailIntent = new Intent( Intent.ACTION_SENDTO );
				emailIntent.setData( Uri.parse( "mailto:" ) ); // only email apps should handle this

				String strAddress = String.format( app6.formatPattern, "%s", resources.getString( R.string.iab_email_subject ) );
				String[] addresses = new String[]{ app6.ccSupportEmail };
				emailIntent.putExtra( android.content.Intent.EXTRA_EMAIL, addresses );
				StringBuilder sbMessage = new StringBuilder();
				sbMessage.append( System.getProperty( "line.separator" ) );
				sbMessage.append( String.format( app6.formatPattern, "%s: %s", resources.getString( R.string.subject ), resources.getString( R.string.iab_email_subject ) ) );
				sbMessage.append( System.getProperty( "line.separator" ) );
				sbMessage.append( String.format( app6.formatPattern, "%s: [%s] %s", resources.getString( R.string.app ), resources.getString( R.string.app_id ), resources.getString( R.string.app_name ) ) );
				sbMessage.append( System.getProperty( "line.separator" ) );
				sbMessage.append( String.format( app6.plainFormat, "ADUID: %s", app6.memberData.aduid ) );
				sbMessage.append( System.getProperty( "line.separator" ) );
				sbMessage.append( String.format( app6.plainFormat, "ID: %03d-%d-%d-%d", (app6.memberData.code % 1000 ), app6.memberData.code / 1000, parentGroup.regTime.intValue(), parentGroup.groupId.intValue() ) );
				sbMessage.append( System.getProperty( "line.separator" ) );
				sbMessage.append( String.format( app6.formatPattern, "%s: %s", resources.getString( R.string.group ), parentGroup.description ) );
				sbMessage.append( System.getProperty( "line.separator" ) );
				sbMessage.append( String.format( app6.formatPattern, "%s: %s (%s:%s)", (app6.isWaiting ? resources.getString( R.string.user ) : resources.getString( R.string.member )), parentGroup.memberName, resources.getString( R.string.member_owner ), (parentGroup.isOwner ? resources.getString( R.string.btn_yes ) : resources.getString( R.string.btn_no )) ) );
				sbMessage.append( System.getProperty( "line.separator" ) );
				sbMessage.append( String.format( app6.formatPattern, "%s: %s (%s:%s)", resources.getString( R.string.member ), parentGroup.memberName, resources.getString( R.string.member_owner ), (parentGroup.isOwner ? resources.getString( R.string.btn_yes ) : resources.getString( R.string.btn_no )) ) );
				sbMessage.append( System.getProperty( "line.separator" ) );
				sbMessage.append( System.getProperty( "line.separator" ) );
				sbMessage.append( resources.getString( R.string.iab_email_extra_text ) );
				sbMessage.append( System.getProperty( "line.separator" ) );
				sbMessage.append( System.getProperty( "line.separator" ) );
				sbMessage.append( parentGroup.memberName );
				sbMessage.append( System.getProperty( "line.separator" ) );
				if ( !app6.languageTag.startsWith( "en" ) ) { // second message in English
					strAddress = String.format( "%s : %s", strAddress, resources.getString( R.string.iab_email_subject_en ) );
					sbMessage.append( System.getProperty( "line.separator" ) );
					sbMessage.append( System.getProperty( "line.separator" ) );
					sbMessage.append( System.getProperty( "line.separator" ) );

					sbMessage.append( String.format( "Subject: %s", resources.getString( R.string.iab_email_subject_en ) ) );
					sbMessage.append( System.getProperty( "line.separator" ) );
					sbMessage.append( String.format( app6.plainFormat, "App: [%s] %s", resources.getString( R.string.app_id ), resources.getString( R.string.app_name_en ) ) );
					sbMessage.append( System.getProperty( "line.separator" ) );
					sbMessage.append( String.format( app6.plainFormat, "ADUID: %s", app6.memberData.aduid ) );
					sbMessage.append( System.getProperty( "line.separator" ) );
					sbMessage.append( String.format( app6.plainFormat, "ID: %03d-%d-%d-%d", (app6.memberData.code % 1000 ), app6.memberData.code / 1000, parentGroup.regTime.intValue(), parentGroup.groupId.intValue() ) );
					sbMessage.append( System.getProperty( "line.separator" ) );
					sbMessage.append( String.format( app6.plainFormat, "Group: %s", parentGroup.description ) );
					sbMessage.append( System.getProperty( "line.separator" ) );
					sbMessage.append( String.format( app6.plainFormat, "Member: %s (%s:%s)", parentGroup.memberName, resources.getString( R.string.member_owner ), (parentGroup.isOwner ? resources.getString( R.string.btn_yes ) : resources.getString( R.string.btn_no )) ) );
					sbMessage.append( System.getProperty( "line.separator" ) );
					sbMessage.append( System.getProperty( "line.separator" ) );
					sbMessage.append( resources.getString( R.string.iab_email_extra_text_en ) );
					sbMessage.append( System.getProperty( "line.separator" ) );
					sbMessage.append( System.getProperty( "line.separator" ) );
					sbMessage.append( parentGroup.memberName );
					sbMessage.append( System.getProperty( "line.separator" ) );
				}
				sbMessage.append( System.getProperty( "line.separator" ) );
				emailIntent.putExtra( Intent.EXTRA_SUBJECT, strAddress );
				emailIntent.putExtra( Intent.EXTRA_TEXT, sbMessage.toString() );

				sourceActivity.startActivity( emailIntent );
			} catch ( Exception ex ) {
				app6.logError( strMethodName, ex, null );
			}
		} // sendFreeTesterEmail()
    }

    // ── UI Helpers ──

    public void setCompoundRightDrawable(ToggleButton btn, Drawable drawable) {
        // Replaces only the right drawable; null removes it.
        Drawable[] existing = btn.getCompoundDrawables();
        btn.setCompoundDrawablesWithIntrinsicBounds(
                existing[0], existing[1], drawable, existing[3]);
    }

    // Shows the hand-point drawable on the right while the button has a hint and removes it
    // otherwise, keeping the other three drawables. The journey and go-to-place entries clear
    // their hint and then call this, so the hand disappears after their first use.
    public void updateHintDrawable(ToggleButton button) {
        Drawable[] drawables = button.getCompoundDrawables();

        if (button.getHint() != null) {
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
        // Exit runs exitRunnable; cancel does nothing.
        new ExitDialog(null, null,
                resources.getString(R.string.btn_exit), null,
                resources.getString(R.string.btn_cancel),
                exitRunnable, null, null,
                app.mainActivity);
    }

    // Applies a view mode to the page's flags, saves it as GroupViewMode and reports whether it
    // differs from the previous mode. A null mode reads the saved preference, with groupViewMode
    // as default. Mode 1 sets reach and events, 2 reach only, 3 neither; 0 and any unknown value
    // become 0 with reach, events and expanded. Example: previous mode 3 and a request of 7 store
    // 0 and return true.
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
        prefs.commit();

        return previousMode != newMode;
    }

    // Stores the SOS state, syncs the toggle and sends the change through a DbTmmService created
    // on the first call; every call starts a new sync with activatePending set.
    public void setSos(boolean enable) {
        String methodTag = String.format("%s.setSOS: ", "LevActivity_Main");
        app.setSos(enable);
        fabHelpToggle.setChecked(enable);

        if (pendingTask == null) {
            pendingTask = new DbTmmService(app.connectionFlags, app);
        }
        pendingTask.activatePending = true;
        pendingTask.startSync(null);
    }

    /**
     * Stops what this device sounds and shows for an SOS while sound is on: the alert notification
     * of the group whose page is now shown, whose alerts are in view. The SOS that this device's
     * user raised stays as tbSOS set it.
     */
    public void stopSos() {
        // Example: page 3 with firstGroupIndex 1 gives index 2, the third group. A page outside
        // the groups does nothing.
        int index = currentPage - firstGroupIndex;
        if (groups != null && index >= 0 && index < groups.size()) app.cancelNotificationGroup(groups.get(index).groupId);
    }

    // ── Navigation ──

    public void setCurrentPage(int page) {
        // Does nothing when checkPrerequisites fails, which may have opened a dialog; otherwise
        // the page is clamped to the valid range. Example: with no groups lastPageIndex is 0, so
        // page 4 becomes 0.
        if (!checkPrerequisites()) return;
        if (page < firstPageIndex) {
            page = firstPageIndex;
        } else if (page > lastPageIndex) {
            page = lastPageIndex;
        }
        viewPager.setCurrentItem(page);
    }

    // ── Progress / toast ──

    public void showDialogSpinner(final String text) {

        // Replaces the progress dialog on the UI thread: any shown one is dismissed, and a new
        // cancelable spinner appears only for non-null text, so null just hides it. Callable from
        // a background thread, but needs the root view.
        final String methodTag = String.format("%s.showDialogSpinner: ", "LevActivity_Main");
        view.post(new Runnable() {
            @Override
            public void run() {
                if (app.mainActivity == null) return;
                try {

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

    // Shows a long toast on the UI thread, or with null text cancels the last one. A new toast
    // replaces the field without cancelling the previous toast.
    public void showToastLong(final String text) {
        final String methodTag = String.format("%s.showToastLong: ", "LevActivity_Main");
        view.post(new Runnable() {
            @Override
            public void run() {
                if (app.mainActivity == null) return;
                try {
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

    // Posts setWaitSpinnerVisible to the UI thread and redraws the root view.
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

    // Touches views directly, so it must run on the UI thread; a null visible throws on unboxing.
    public void setWaitSpinnerVisible(Boolean visible) {
        selectedToggle.setChecked(false);
        selectedToggle.setVisibility((visible ? View.VISIBLE : View.GONE));
        progressBar.setVisibility((visible ? View.VISIBLE : View.GONE));
    }

    // Starts refreshGroupsRunnable on a new thread on each call.
    public void runInBackground() {
        new Thread(refreshGroupsRunnable).start();
    }

    // ── Lifecycle ──

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        // dirty is recomputed here; when true, a following onStart or onResume returns early.
        super.onConfigurationChanged(configuration);
        String methodTag = String.format("%s.onConfigurationChanged: ", "LevActivity_Main");
        LocaleHelper.showConfigAndPrefLocale(methodTag);
        dirty = app.setRequiredOrientation(methodTag, self);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        String methodTag = String.format("%s.onDestroy: ", "LevActivity_Main");
        // Registration in onCreate comes before any early return, so there is a receiver to remove
        // here.
        broadcastManager.unregisterReceiver(closeReceiver);
        // Clearing mainActivity makes every posted runnable in this class and checkPrerequisites
        // return early once the activity is gone.
        // The start screen restarts this screen with CLEAR_TOP, so a newer instance may already
        // be registered; only this instance is cleared.
        if (app.mainActivity == this) app.mainActivity = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the timer without dropping it; with isResumed false, a late tick stops it too.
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
        // Drops the timer as well, so onStart builds a new one through restartTmrRefresh.
        isResumed = false;
        stopTmrRefresh();
        dialog = null;
    }

    // Saves the ids of groups that have a tab page and are neither deleted nor inactive, joined by
    // a comma and a space. Example: groups 3, 5 (inactive) and 8 give "3, 8"; no such group gives
    // an empty string.
    public void listActiveGroups() {
        StringBuilder sb = new StringBuilder();
        String methodTag = String.format("%s.GetMyActiveGroups: ", "LevActivity_Main");
        for (int idx = 0, size = groups.size(); idx < size; idx++) {
            MobilityGroup group = groups.get(idx);
            if (group != null && group.tabPage != null) {
                DatabaseHelper.GroupTable.GroupRecord record = group.groupRow;
                if (record.deletedFlag.longValue() == 0L && record.inactiveFlag.longValue() == 0L) {
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    sb.append(record.groupId);
                }
            }
        }
        app.saveGroupIds(sb.toString());
    }

    public void gotoMap(Intent intent) {
        String methodTag = String.format("%s.GotoMap: ", "LevActivity_Main");
        app.mainActivity.startActivity(intent);
    }

    // Gate for page changes and refresh ticks, checked in order: an activity must be registered
    // and the registration started, active and registered. An inactive or unregistered state opens
    // a restart prompt, or restarts at once when the prompt cannot be built; a redraw in progress
    // without a switch asks to reload instead. Each failing case returns false. Example: started,
    // active and registered while isDrawing is set and isSwitching is not gives the reload prompt
    // and false.
    public boolean checkPrerequisites() {
        if (app.mainActivity == null) return false;
        AppLogger.RegistrationState registration = app.registration;
        if (!registration.started) return false;
        if (!registration.active) {
            try {
                final String yesNoText = resources.getString(R.string.yesno_not_active_restart);
                new YesNoDialog(resources.getString(R.string.app_name), null, yesNoText, null, resources.getString(R.string.btn_restart),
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
                new YesNoDialog(resources.getString(R.string.app_name), null, yesNoText, null, resources.getString(R.string.btn_restart),
                        null, null, restartRunnable, null, null,
                        app.mainActivity, null);
            } catch (Exception ex) {
                restartRunnable.run();
            }
            return false;
        }
        if ((!app.isSwitching) && (app.isDrawing)) {
            try {
                reloadGroupsAsk(resources.getString(R.string.yesno_group_edit_reload));
            } catch (Exception ex) {
                restartRunnable.run();
            }
            return false;
        }
        return true;
    }
	public TextView detailText;

	// Right drawer menu of one group: a block in the group's colour with the group summary and a
	// grid of actions. Most actions close the drawer and click the matching button of the group
	// page's filter section, so both menus run the same code. index is the group's pager page.
	public class GroupPageMenu {

		public ViewGroup  container;
		public int        index;
		public MobilityGroup group;

		public LinearLayout groupLayout;
		public GridLayout   buttonGrid;

		public TextView groupNameView;
		public ToggleButton menuButton;

		public ToggleButton addMemberButton;
		public ToggleButton addPlaceButton;
		public ToggleButton gotoPlaceButton;
		public ToggleButton groupEditButton;
		public ToggleButton groupCreditButton;
		public ToggleButton groupDeleteButton;
		public ToggleButton siteMapButton;
		public ToggleButton groupMapButton;
		public ToggleButton absTimestampsButton;
		public ToggleButton primaryToggle;
		public ToggleButton journeyButton;
		public ToggleButton otherGroupButton;
		public ToggleButton myGroupButton;
		public ToggleButton toggleK;

		public boolean expanded;

        public boolean selected;
        public TextView groupName;

        public ToggleButton trackingButton;
        public LinearLayout llMenu;
        public ToggleButton inviteButton;
        public ToggleButton viewModeButton;
        public ToggleButton themeButton;

        /**
         * hidePage is stored as group.isOwner; setupViewPager passes grp.isOwner, so ownership is
         * unchanged. refreshVisibility runs before the listeners are attached because it chooses
         * primaryToggle, which one listener uses.
         */
        public GroupPageMenu(int index, boolean hidePage, ViewGroup container, MobilityGroup group)
        {
            selected = false;
            final String logprefix = String.format("%s.GroupPageMenu: ", "LevActivity_Main");

            // ------------------------------------------------------------------------------------------------------------
            // Inflate UI: menu for group (page menu)
            // ------------------------------------------------------------------------------------------------------------
            LayoutInflater groupInflater = LayoutInflater.from(baseContext);

            this.group = group;
            this.index = index;
            this.container = container;

            LinearLayout groupLayout = (LinearLayout) groupInflater.inflate(com.torrenia.mobility.trustedelderlycare.R.layout.group_page_menu_grid, null);
            this.groupLayout = groupLayout.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.llGroupPageMenu);
            this.groupLayout.setTag(this);

            // The theme colour must already be set, which the MobilityGroup constructor does.
            this.groupLayout.setBackgroundColor(this.group.tabPage.themeColour.intValue());
            this.myGroupButton = groupLayout.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbMyGroupPage);
            this.otherGroupButton = groupLayout.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbOtherGroupPage);
            this.groupName = groupLayout.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.txtGroupName);

            this.buttonGrid = groupLayout.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.gridGroupPageMenu);

            this.trackingButton = groupLayout.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbTracking);
            this.gotoPlaceButton = groupLayout.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbGotoPlace);
            this.journeyButton = groupLayout.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbJourney);
            this.menuButton = groupLayout.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbMenu);
            this.siteMapButton = groupLayout.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbSiteMap);
            this.llMenu = groupLayout.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.llMenu);

            this.groupMapButton = groupLayout.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbGroupMap);
            this.addPlaceButton = groupLayout.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbAddPlace);
            this.addPlaceButton.setVisibility(app6.isDriverApp && !this.group.isOwner ? View.GONE : View.VISIBLE);
            this.addMemberButton = groupLayout.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbAddMember);
            this.addMemberButton.setVisibility(app6.isDriverApp ? View.GONE : View.VISIBLE);
            this.inviteButton = groupLayout.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbInvite);
            this.inviteButton.setVisibility(app6.isDriverApp ? View.GONE : View.VISIBLE);
            // Labels switch to user wording when isWaiting is set.
            app6.setToggleText(addMemberButton, resources.getString(app6.isWaiting ? com.torrenia.mobility.trustedelderlycare.R.string.menu_adduser: com.torrenia.mobility.trustedelderlycare.R.string.menu_addmember));
            app6.setToggleText(inviteButton, resources.getString(app6.isWaiting ? com.torrenia.mobility.trustedelderlycare.R.string.member_menu_invite_user: com.torrenia.mobility.trustedelderlycare.R.string.member_menu_invite));

            this.viewModeButton = groupLayout.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbViewMode);
            this.themeButton = groupLayout.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbTheme);
            this.absTimestampsButton = groupLayout.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbShowAbsTimestamps);
            this.groupCreditButton = groupLayout.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbGroupCredit);
            this.groupCreditButton.setVisibility(app6.isDriverApp ? View.GONE : View.VISIBLE);
            this.groupEditButton = groupLayout.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbGroupEdit);
            this.groupDeleteButton = groupLayout.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbGroupDelete);

            // ---------------- State
            this.group.isOwner = hidePage;
            refreshVisibility();
            refresh(this.group, false);

            // each menu entry closes the drawer and forwards to the matching button of the page's menu panel
            this.groupEditButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick( View view )
                {
                    app6.log(logprefix, "pressed tbGroupEdit", AppLogger.DEBUG, com.torrenia.mobility.trustedelderlycare.R.id.tbGroupEdit);
                    drawerLayout.closeDrawers();
                    groupEditButton.setChecked(false);
                    GroupPageMenu.this.group.tabPage.groupHeader.filtersSection.groupEditButton.performClick();
                }
            });

            this.groupDeleteButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick( View view )
                {
                    app6.log(logprefix, "pressed tbGroupDelete", AppLogger.DEBUG, com.torrenia.mobility.trustedelderlycare.R.id.tbGroupDelete);
                    drawerLayout.closeDrawers();
                    groupDeleteButton.setChecked(false);
                    GroupPageMenu.this.group.tabPage.groupHeader.filtersSection.groupDeleteButton.performClick();
                }
            });

            this.groupCreditButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick( View view )
                {
                    app6.log(logprefix, "pressed tbGroupCredit", AppLogger.DEBUG, com.torrenia.mobility.trustedelderlycare.R.id.tbGroupCredit);
                    drawerLayout.closeDrawers();
                    groupCreditButton.setChecked(false);
                    GroupPageMenu.this.group.tabPage.groupHeader.filtersSection.groupCreditButton.performClick();
                }
            });

            this.absTimestampsButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick( View view )
                {
                    app6.log(logprefix, "pressed tbShowAbsTimestamps", AppLogger.DEBUG, com.torrenia.mobility.trustedelderlycare.R.id.tbShowAbsTimestamps);
                    drawerLayout.closeDrawers();
                    GroupPageMenu.this.group.tabPage.groupHeader.filtersSection.absTimestampsButton.performClick();
                }
            });

            this.themeButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick( View view )
                {
                    app6.log(logprefix, "pressed tbTheme", AppLogger.DEBUG, com.torrenia.mobility.trustedelderlycare.R.id.tbTheme);
                    drawerLayout.closeDrawers();
                    themeButton.setChecked(false);
                    // The theme entry clicks the filter section's settingToggleY.
                    GroupPageMenu.this.group.tabPage.groupHeader.filtersSection.settingToggleY.performClick();
                }
            });

            this.viewModeButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick( View view )
                {
                    app6.log(logprefix, "pressed tbViewMode", AppLogger.DEBUG, com.torrenia.mobility.trustedelderlycare.R.id.tbViewMode);
                    drawerLayout.closeDrawers();
                    viewModeButton.setChecked(false);
                    // The view-mode entry clicks the filter section's selectToggle.
                    GroupPageMenu.this.group.tabPage.groupHeader.filtersSection.selectToggle.performClick();
                }
            });

            this.addMemberButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick( View view )
                {
                    app6.log(logprefix, "pressed tbAddMember", AppLogger.DEBUG, com.torrenia.mobility.trustedelderlycare.R.id.tbAddMember);
                    drawerLayout.closeDrawers();
                    addMemberButton.setChecked(false);
                    GroupPageMenu.this.group.tabPage.groupHeader.filtersSection.addMemberButton.performClick();

                }
            });

            this.inviteButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick( View view )
                {
                    app6.log(logprefix, "pressed tbInvite", AppLogger.DEBUG, com.torrenia.mobility.trustedelderlycare.R.id.tbInvite);
                    drawerLayout.closeDrawers();
                    inviteButton.setChecked(false);
                    // The invite entry clicks the filter section's checkToggle.
                    GroupPageMenu.this.group.tabPage.groupHeader.filtersSection.checkToggle.performClick();
                }
            });

            this.groupMapButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick( View view )
                {
                    app6.log(logprefix, "pressed tbGroupMap", AppLogger.DEBUG, com.torrenia.mobility.trustedelderlycare.R.id.tbGroupMap);
                    drawerLayout.closeDrawers();
                    groupMapButton.setChecked(false);
                    GroupPageMenu.this.group.tabPage.groupHeader.filtersSection.groupMapButton.performClick();
                }
            });

            this.addPlaceButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick( View view )
                {
                    app6.log(logprefix, "pressed tbAddPlace", AppLogger.DEBUG, com.torrenia.mobility.trustedelderlycare.R.id.tbAddPlace);
                    drawerLayout.closeDrawers();
                    addPlaceButton.setChecked(false);
                    GroupPageMenu.this.group.tabPage.groupHeader.filtersSection.addPlaceButton.performClick();
                }
            });

            this.journeyButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick( View view )
                {
                    app6.log(logprefix, "pressed tbJourney", AppLogger.DEBUG, com.torrenia.mobility.trustedelderlycare.R.id.tbJourney);
                    ((ToggleButton)view).setChecked(false);
                    // Acts on currentGroup, the group of the page shown, rather than this menu's
                    // group; only the shown page's menu is expanded.
                    new JourneyDialog(currentGroup, app6.mainActivity);

                    journeyButton.setHint(null);
                    LevActivity_Main.this.updateHintDrawable(journeyButton);
                }
            });
            // Journey is shown only in the driver app.
            this.journeyButton.setVisibility(!app6.isDriverApp ? View.GONE : View.VISIBLE);


            this.gotoPlaceButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick( View view )
                {
                    app6.log(logprefix, "pressed tbGotoPlace", AppLogger.DEBUG, com.torrenia.mobility.trustedelderlycare.R.id.tbGotoPlace);
                    ((ToggleButton)view).setChecked(false);
                    new GotoPlaceTask(currentGroup, app6.mainActivity);
                    gotoPlaceButton.setHint(null);
                    LevActivity_Main.this.updateHintDrawable(gotoPlaceButton);
                }
            });

            this.trackingButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick( View view )
                {
                    app6.log(logprefix, "pressed tbTracking", AppLogger.DEBUG, com.torrenia.mobility.trustedelderlycare.R.id.tbTracking);
                    // Flipping back undoes the click's own toggle; ContactsSection then opens for
                    // currentGroup.
                    trackingButton.setChecked(!trackingButton.isChecked());
                    new ContactsSection(app6.mainActivity, currentGroup);
                }
            });
            
            this.menuButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick( View view )
                {
                    app6.log(logprefix, "pressed tbMenu", AppLogger.DEBUG, com.torrenia.mobility.trustedelderlycare.R.id.tbMenu);
                    // Unchecked first, so the menu row is always hidden here; the pager then moves
                    // to this group's page and the right drawer opens.
                    menuButton.setChecked(false);
                    drawerLayout.closeDrawers();
                    llMenu.setVisibility(menuButton.isChecked() ? View.VISIBLE : View.GONE);
                    LevActivity_Main.this.setCurrentPage(GroupPageMenu.this.index);
                    drawerLayout.openDrawer(menuNavView, true);
                }
            });

            this.siteMapButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick( View view )
                {
                    app6.log(logprefix, "pressed tbSiteMap", AppLogger.DEBUG, com.torrenia.mobility.trustedelderlycare.R.id.tbSiteMap);
                    siteMapButton.setChecked(false);
                    drawerLayout.closeDrawers();
                    drawerLayout.openDrawer(navigationView, true);
                }
            });

            this.primaryToggle.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick( View view )
                {
                    // Forced checked, so the menu row is shown; the pager moves to this group and
                    // its header sections are redrawn. sectionsEnabled only adds a log line.
                    primaryToggle.setChecked(true);
                    drawerLayout.closeDrawers();
                    llMenu.setVisibility(primaryToggle.isChecked() ? View.VISIBLE : View.GONE);
                    LevActivity_Main.this.setCurrentPage(GroupPageMenu.this.index);
                    if (app6.settings.sectionsEnabled)
                    {
                        app6.log(logprefix, "renderSectionsDefault via tbMyGroupPage", AppLogger.DEBUG, com.torrenia.mobility.trustedelderlycare.R.id.tbMyGroupPage);
                    }
                    GroupPageMenu.this.group.tabPage.groupHeader.refreshSections();
                }
            });

            this.otherGroupButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick( View view )
                {
                    otherGroupButton.setChecked(true);
                    drawerLayout.closeDrawers();
                    llMenu.setVisibility(otherGroupButton.isChecked() ? View.VISIBLE : View.GONE);
                    LevActivity_Main.this.setCurrentPage(GroupPageMenu.this.index);
                    if (app6.settings.sectionsEnabled)
                    {
                        app6.log(logprefix, "renderSectionsDefault via tbOtherGroupPage", AppLogger.DEBUG, com.torrenia.mobility.trustedelderlycare.R.id.tbOtherGroupPage);
                    }
                    GroupPageMenu.this.group.tabPage.groupHeader.refreshSections();
                }
            });

            refreshButtons();
            // The inflated view joins the drawer container last, after all buttons are set up.
            this.container.addView(groupLayout);
        }

        /**
         * Recounts this group's members and places on the calling thread, then posts the summary
         * text, toggle labels and tracking state to the UI thread. The summary holds, for example,
         * the group name, its label in quotes, "3 members, 1 place" and an expiry line that reads
         * expires when the expiry time is later than now and expired otherwise. renderPrivacyAll
         * follows unless skipRenderAll is true. A null group only clears this.group.
         */
        public void refresh(MobilityGroup updateGroup, boolean skipRenderAll)
        {
            final String fLogPrefix = String.format("%s.refreshMobilityGroup: ", "LevActivity_Main");

            this.group = updateGroup;
            if (updateGroup != null)
            {
                updateGroup.colour1 = app6.database.members.countActive(updateGroup.groupId).intValue();
                this.group.colour3 = app6.database.members.countMembers(this.group.groupId).intValue();
                this.group.colour2 = app6.database.members.countTracking(this.group.groupId).intValue();
                this.group.colour4 = app6.database.members.countPending(this.group.groupId).intValue();
                this.group.colour5 = app6.database.placeTable.countPlaces(this.group.groupId).intValue();

                // the summary text is built on the UI thread
                view.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (app6.mainActivity == null) return;
                        try
                        {
                            StringBuilder summary = new StringBuilder();
                            summary.append(resources.getString(com.torrenia.mobility.trustedelderlycare.R.string.group)).append(": ").append(group.description).append("\n  '").append(group.label).append("'");

                            summary.append("\n");

                            summary.append((LevActivity_Main.this.app6.isWaiting) ?
                                    String.format(app6.locale, "%d %s", group.colour3, group.colour3 == 1 ? LevActivity_Main.this.resources.getString(com.torrenia.mobility.trustedelderlycare.R.string.user_lc): LevActivity_Main.this.resources.getString(com.torrenia.mobility.trustedelderlycare.R.string.users_lc)) :
                                    String.format(app6.locale, "%d %s", group.colour3, group.colour3 == 1 ? LevActivity_Main.this.resources.getString(com.torrenia.mobility.trustedelderlycare.R.string.member_lc): LevActivity_Main.this.resources.getString(com.torrenia.mobility.trustedelderlycare.R.string.members_lc)));

                            summary.append(", ");

                            summary.append(String.format(LevActivity_Main.this.app6.locale, "%d %s", group.colour5, group.colour5 == 1 ? LevActivity_Main.this.resources.getString(com.torrenia.mobility.trustedelderlycare.R.string.place_lc): LevActivity_Main.this.resources.getString(com.torrenia.mobility.trustedelderlycare.R.string.places_lc)));

                            summary.append("\n");

                            summary.append((group.timeWindow.createdMillis > dataManager.nowMillis()) ? resources.getString(com.torrenia.mobility.trustedelderlycare.R.string.yesno_expires): resources.getString(com.torrenia.mobility.trustedelderlycare.R.string.yesno_expired))
                                    .append(": ").append(dataManager.formatWithPattern(group.timeWindow.createdMillis, dataManager.chooseDateFormat(group.timeWindow.createdMillis)));

                            groupName.setText(summary.toString());
                            group.tabPage.groupHeader.filtersSection.groupNameText.setText(summary.toString());

                            app6.setToggleText(primaryToggle, group.description);
                            app6.setToggleText(otherGroupButton, group.description);

                            // Checked when hasAllFlags(permissions, 3583) holds; the footprint
                            // icon follows the checked state.
                            trackingButton.setChecked(Lev_ThisApplication.hasAllFlags(group.permissions, 3583));
                            LevActivity_Main.this.setToggleDrawable(trackingButton, trackingButton.isChecked() ? app6.colorHelper.footprintDrawable : app6.colorHelper.footprintOffDrawable);

                            refreshVisibility();
                        }
                        catch (Exception e)
                        {
                            app6.logError(fLogPrefix.concat("vroot.post.run: "), e, null);
                        }
                    }
                });

                if (! skipRenderAll)
                {
                    renderPrivacyAll();
                }
            }
        }

        /**
         * Shows owner actions for owners and hides them for members, picks which group button is
         * primaryToggle and rebuilds this menu's grid, then applies the same rules to the page's
         * filter section and rebuilds its grid in fixed order from visible buttons, ending with
         * the main-menu and all-groups buttons. Here delete shows only for owners outside the
         * driver app with at most one pending member; in the filter section for any owner outside
         * the driver app. Example: an owner with 2 pending members sees no delete here.
         */
        public void refreshVisibility() {
            if (group.isOwner) {
                addMemberButton.setVisibility(app6.isDriverApp ? View.GONE : View.VISIBLE);
                inviteButton.setVisibility(app6.isDriverApp ? View.GONE : View.VISIBLE);
                groupEditButton.setVisibility(View.VISIBLE);
                if (app6.isDriverApp) {
                    groupDeleteButton.setVisibility(View.GONE);
                } else {
                    groupDeleteButton.setVisibility(
                            group.colour4 <= 1
                                    ? View.VISIBLE
                                    : View.GONE);
                }

                myGroupButton.setVisibility(View.VISIBLE);
                otherGroupButton.setVisibility(View.GONE);
                primaryToggle = myGroupButton;
            } else {
                addMemberButton.setVisibility(View.GONE);
                inviteButton.setVisibility(View.GONE);
                groupEditButton.setVisibility(View.GONE);
                groupDeleteButton.setVisibility(View.GONE);

                myGroupButton.setVisibility(View.GONE);
                otherGroupButton.setVisibility(View.VISIBLE);
                primaryToggle = otherGroupButton;
            }

            refreshButtons();

            // Apply the same owner-dependent visibility to the group page's filter section
            GroupSectionRenderer.ExpandableGridSection R = group.tabPage.groupHeader.filtersSection;
            if (group.isOwner) {
                R.renderer.membersSection.addTutorToggle
                        .setVisibility(View.GONE);
                R.addMemberButton.setVisibility(R.renderer.app.isDriverApp ? View.GONE : View.VISIBLE);
                R.checkToggle.setVisibility(R.renderer.app.isDriverApp ? View.GONE : View.VISIBLE);
                R.groupEditButton.setVisibility(View.VISIBLE);
                if (R.renderer.app.isDriverApp) {
                    R.groupDeleteButton.setVisibility(View.GONE);
                } else {
                    R.groupDeleteButton.setVisibility(View.VISIBLE);
                }


            } else {
                R.renderer.membersSection.addTutorToggle.setVisibility(View.GONE);
                R.addMemberButton.setVisibility(View.GONE);
                R.checkToggle.setVisibility(View.GONE);
                R.groupEditButton.setVisibility(View.GONE);
                R.groupDeleteButton.setVisibility(View.GONE);
            }

            R.gridLayout.removeAllViews();
            if (R.menuBackButton.getVisibility() == View.VISIBLE) R.gridLayout.addView(R.menuBackButton);
            if (R.addMemberButton.getVisibility() == View.VISIBLE) R.gridLayout.addView(R.addMemberButton);
            if (R.checkToggle.getVisibility() == View.VISIBLE) R.gridLayout.addView(R.checkToggle);
            if (R.addPlaceButton.getVisibility() == View.VISIBLE) R.gridLayout.addView(R.addPlaceButton);
            if (R.groupMapButton.getVisibility() == View.VISIBLE) R.gridLayout.addView(R.groupMapButton);
            if (R.selectToggle.getVisibility() == View.VISIBLE) R.gridLayout.addView(R.selectToggle);
            if (R.settingToggleY.getVisibility() == View.VISIBLE) R.gridLayout.addView(R.settingToggleY);
            if (R.absTimestampsButton.getVisibility() == View.VISIBLE) R.gridLayout.addView(R.absTimestampsButton);
            if (R.groupCreditButton.getVisibility() == View.VISIBLE) R.gridLayout.addView(R.groupCreditButton);
            if (R.groupEditButton.getVisibility() == View.VISIBLE) R.gridLayout.addView(R.groupEditButton);
            if (R.groupDeleteButton.getVisibility() == View.VISIBLE) R.gridLayout.addView(R.groupDeleteButton);


            R.gridLayout.addView(R.mainMenuButton);
            R.gridLayout.addView(R.allGroupsButton);
        }

        /**
         * Shows or hides this menu's block and row and gives every group button the same checked
         * state; onPageSelected expands only the selected page's menu.
         */
        public void setExpanded(boolean expanded) {
            this.expanded = expanded;
            int visibility = expanded ? View.VISIBLE : View.GONE;
            groupLayout.setVisibility(visibility);
            llMenu.setVisibility(visibility);


            myGroupButton.setChecked(this.expanded);
            otherGroupButton.setChecked(this.expanded);
            primaryToggle.setChecked(this.expanded);

        }

        /**
         * Rebuilds the grid in a fixed order from the buttons that are visible, so hidden ones
         * leave no gap; visibility must be set before this is called.
         */
        public void refreshButtons() {
            buttonGrid.removeAllViews();

            if (addMemberButton.getVisibility() == View.VISIBLE) buttonGrid.addView(addMemberButton);
            if (inviteButton.getVisibility() == View.VISIBLE) buttonGrid.addView(inviteButton);
            if (addPlaceButton.getVisibility() == View.VISIBLE) buttonGrid.addView(addPlaceButton);
            if (groupMapButton.getVisibility() == View.VISIBLE) buttonGrid.addView(groupMapButton);
            if (viewModeButton.getVisibility()== View.VISIBLE) buttonGrid.addView(viewModeButton);
            if (themeButton.getVisibility()== View.VISIBLE) buttonGrid.addView(themeButton);

            if (absTimestampsButton.getVisibility()== View.VISIBLE) buttonGrid.addView(absTimestampsButton);
            if (groupCreditButton.getVisibility() == View.VISIBLE) buttonGrid.addView(groupCreditButton);

            if (groupEditButton.getVisibility() == View.VISIBLE) buttonGrid.addView(groupEditButton);
            if (groupDeleteButton.getVisibility() == View.VISIBLE) buttonGrid.addView(groupDeleteButton);

        }

	}
    public ToggleButton pageToggle;
    public TextView menuTitleText;


    // Right drawer header row of one group: the group's icon button, tracking and menu buttons,
    // and one label per permission bit, dimmed and struck out when its bit is missing. flags is
    // the group's pager page, and the row is tagged so onPageSelected can find it.
    public class GroupPageHeader {
        public ToggleButton selectedButton;
        public final String key = String.format("%s.GroupPageMenuHeader: ", "LevActivity_Main");
        public boolean checked = false;
        public int flags;
        public ViewGroup container;
        public MobilityGroup group;
        public LinearLayout headerLayout;
        public ToggleButton myGroupToggle, otherGroupToggle;
        public ToggleButton resetToggle, menuToggle;
        public TextView flagLabel1, flagLabel2, flagLabel3, flagLabel4;
        public TextView flagLabel5, flagLabel8;
        public TextView appText, batteryText, displayText;
        public TextView appAccessPinText, flagLabel11;

        /**
         * isProtectedAccess is stored as G.isOwner, as GroupPageMenu does; the icon is set before
         * the first refresh.
         */
        public GroupPageHeader(int flags, boolean isProtectedAccess, ViewGroup container, MobilityGroup G) {
            LayoutInflater inflater = LayoutInflater.from(baseContext);

            this.flags = flags;
            this.container = container;
            this.group = G;


            LinearLayout EL = (LinearLayout) inflater.inflate(R.layout.group_page_menuheader, null);
            headerLayout = (LinearLayout) EL.findViewById(R.id.llGroupPageMenuHeader);
            headerLayout.setTag(this);
            headerLayout.setBackgroundColor(G.tabPage.themeColour.intValue());

            myGroupToggle = EL.findViewById(R.id.tbMyGroupPage);
            otherGroupToggle = EL.findViewById(R.id.tbOtherGroupPage);

            resetToggle = EL.findViewById(R.id.tbTracking);
            menuToggle = EL.findViewById(R.id.tbMenu);

            flagLabel1 = EL.findViewById(R.id.txtPrivacyTheseSettings);
            flagLabel2 = EL.findViewById(R.id.txtPrivacyHeartbeat);
            flagLabel3 = EL.findViewById(R.id.txtPrivacyLocation);
            flagLabel4 = EL.findViewById(R.id.txtPrivacyPlace);

            flagLabel5 = EL.findViewById(R.id.txtPrivacyWifi);
            appText = EL.findViewById(R.id.txtPrivacyApp);
            batteryText = EL.findViewById(R.id.txtPrivacyBattery);
            flagLabel8 = EL.findViewById(R.id.txtPrivacyMotion);

            displayText= EL.findViewById(R.id.txtPrivacyDisplay);
            appAccessPinText= EL.findViewById(R.id.txtPrivacyAppAccessPIN);
            flagLabel11 = EL.findViewById(R.id.txtPrivacySOS);

            G.isOwner = isProtectedAccess;
            updateIcon();

            refresh(group, false);
            resetToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app6.logEvent(key,"pressed tbTracking",AppLogger.EVENT_TYPE,R.id.tbTracking);
                    resetToggle.setChecked(false);
                    // Opens ContactsSection for this header's group, not currentGroup.
                    new ContactsSection(app6.mainActivity, group);
                }
            });

            menuToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app6.logEvent(key,"pressed tbMenu",AppLogger.EVENT_TYPE,R.id.tbMenu);

                    menuToggle.setChecked(false);
                    drawerLayout.closeDrawers();
                    // Moves to this group's page before opening the right drawer on it.
                    setCurrentPage(GroupPageHeader.this.flags);
                    drawerLayout.openDrawer(menuNavView, true);
                }
            });
            myGroupToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app6.logEvent(key,"pressed tbMyGroupPage",AppLogger.EVENT_TYPE,R.id.tbMyGroupPage);
                    myGroupToggle.setChecked(true);
                    drawerLayout.closeDrawers();
                    setCurrentPage(GroupPageHeader.this.flags);
                }
            });
            otherGroupToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app6.logEvent(key,"pressed tbOtherGroupPage",AppLogger.EVENT_TYPE,R.id.tbOtherGroupPage);
                    otherGroupToggle.setChecked(true);
                    drawerLayout.closeDrawers();
                    setCurrentPage(GroupPageHeader.this.flags);
                }
            });

            this.container.addView(EL);
        }

        /**
         * Draws the group's icon at 32 dp: density 2.0 gives 64 pixels, and the cast drops
         * fractions. Owners get the house1 default on the my-group button, others the house2
         * default on the other-group button; selectedButton records which one is shown.
         */
        public void updateIcon() {
            Lev_ThisApplication application = app6;
            int iconSize = (int)(application.displayMetrics.density * 32.0F);
            ImageHelper app = application.colorHelper;
            DatabaseHelper.GroupTable.GroupRecord data = this.group.groupRow;
            int defaultResource = this.group.isOwner ? R.drawable.house1_24 : R.drawable.house2_24;
            AvatarDrawable drawable = app.getGroupIconDrawable(data.iconName, data.colourA, data.colourB, iconSize, defaultResource);
            if (this.group.isOwner) {
                app6.setLeftDrawable(this.myGroupToggle, drawable);
                this.myGroupToggle.setVisibility(View.VISIBLE);
                this.otherGroupToggle.setVisibility(View.GONE);
                this.selectedButton = this.myGroupToggle;
            } else {
                app6.setLeftDrawable(this.otherGroupToggle, drawable);
                this.myGroupToggle.setVisibility(View.GONE);
                this.otherGroupToggle.setVisibility(View.VISIBLE);
                this.selectedButton = this.otherGroupToggle;
            }
        }

        /**
         * Posts the header redraw to the UI thread: last update time from the row, labels on both
         * group buttons, the permission labels, the alert icon and the group icon. Labels for bits
         * 1 to 1024 are dimmed to 0.6 and get the strike-out background when their bit is missing,
         * and the three labels for bits 4, 8 and 16 also while location consent is needed.
         * renderPrivacyAll follows unless fromOthers is true.
         */
        public void refresh(MobilityGroup newGroup, final boolean fromOthers) {
            final String tag = String.format("%s.refreshMobilityGroup: ", "LevActivity_Main");
            group = newGroup;
            // refresh the header on the UI thread
            if (group!=null) {
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        // nothing to do without a main activity
                        if (app(LevActivity_Main.this).mainActivity == null) return;
                        try {
                            // reset the last-seen time, then take it from the group row if known
                            group.tabPage.lastUpdateTime = 0L;
                            if ((group.groupRow!=null) && (group.groupRow.lastUpdated!=null)) {
                                group.tabPage.lastUpdateTime = group.groupRow.lastUpdated;
                            }
                            // label both group toggles
                            app(main()).setToggleText(getMyGroupToggle(GroupPageHeader.this), group.description);
                            app(LevActivity_Main.this).setToggleText(getOtherGroupToggle(GroupPageHeader.this), group.description);
                            // reset the toggle state
                            resetToggle.setChecked(false);
                            // dim the flag labels whose bits are missing
                            final int _permissions = group.permissions;
                            boolean needsLocationConsent = app(main()).needsLocationConsent();
                            flagLabel1.setAlpha(app(main()).missingFlags(_permissions, 1) ? 0.6f : 1.0f);
                            flagLabel2.setAlpha(app(main()).missingFlags(_permissions, 2) ? 0.6f : 1.0f);
                            flagLabel3.setAlpha(needsLocationConsent ? 0.6f : !app(main()).missingFlags(_permissions, 4) ? 1.0f : 0.6f);
                            flagLabel4.setAlpha(needsLocationConsent ? 0.6f : !app(main()).missingFlags(_permissions, 8) ? 1.0f : 0.6f);
                            flagLabel5.setAlpha(needsLocationConsent ? 0.6f : !app(main()).missingFlags(_permissions, 16) ? 1.0f : 0.6f);
                            appText.setAlpha(app(main()).missingFlags(_permissions, 32) ? 0.6f : 1.0f);
                            batteryText.setAlpha(app(main()).missingFlags(_permissions, 64) ? 0.6f : 1.0f);
                            flagLabel8.setAlpha(app(main()).missingFlags(_permissions, 128) ? 0.6f : 1.0f);
                            displayText.setAlpha(app(main()).missingFlags(_permissions, 256) ? 0.6f : 1.0f);
                            appAccessPinText.setAlpha(app(main()).missingFlags(_permissions, 512) ? 0.6f : 1.0f);
                            flagLabel11.setAlpha(app(main()).missingFlags(_permissions, 1024) ? 0.6f : 1.0f);
                            // adjust backgrounds
                            if (Build.VERSION.SDK_INT >= 16) {
                                flagLabel1.setBackground(app(main()).missingFlags(_permissions, 1) ? app(LevActivity_Main.this).colorHelper.strikeoutShareDrawable16 : app(LevActivity_Main.this).colorHelper.shareDrawable16);
                                flagLabel2.setBackground(app(main()).missingFlags(_permissions, 2) ? app(LevActivity_Main.this).colorHelper.strikeoutHeartDrawable16 : app(LevActivity_Main.this).colorHelper.heartEmptyDrawable16);
                                flagLabel3.setBackground(needsLocationConsent ? app(LevActivity_Main.this).colorHelper.strikeoutGpsFixDrawable16 : !app(main()).missingFlags(_permissions, 4) ? app(LevActivity_Main.this).colorHelper.gpsFixDrawable16 : app(LevActivity_Main.this).colorHelper.strikeoutGpsFixDrawable16);
                                flagLabel4.setBackground(needsLocationConsent ? app(LevActivity_Main.this).colorHelper.strikeoutGeofenceDrawable16 : !app(main()).missingFlags(_permissions, 8) ? app(LevActivity_Main.this).colorHelper.geofenceDrawable16 : app(LevActivity_Main.this).colorHelper.strikeoutGeofenceDrawable16);
                                flagLabel5.setBackground(needsLocationConsent ? app(LevActivity_Main.this).colorHelper.strikeoutNetworkDrawable16 : !app(main()).missingFlags(_permissions, 16) ? app(LevActivity_Main.this).colorHelper.networkDrawable16 : app(LevActivity_Main.this).colorHelper.strikeoutNetworkDrawable16);
                                appText.setBackground(app(main()).missingFlags(_permissions, 32) ? app(LevActivity_Main.this).colorHelper.strikeoutAppLogoffDrawable16 : app(LevActivity_Main.this).colorHelper.appLogoffDrawable16);
                                batteryText.setBackground(app(main()).missingFlags(_permissions, 64) ? app(LevActivity_Main.this).colorHelper.strikeoutBatteryDrawable16 : app(LevActivity_Main.this).colorHelper.batteryChargingDrawable16);
                                flagLabel8.setBackground(app(main()).missingFlags(_permissions, 128) ? app(LevActivity_Main.this).colorHelper.strikeoutSmartphoneDrawable16 : app(LevActivity_Main.this).colorHelper.smartphoneMovDrawable16);
                                displayText.setBackground(app(main()).missingFlags(_permissions, 256) ? app(LevActivity_Main.this).colorHelper.strikeoutScreenOnDrawable16 : app(LevActivity_Main.this).colorHelper.screenOnDrawable16);
                                appAccessPinText.setBackground(app(main()).missingFlags(_permissions, 512) ? app(LevActivity_Main.this).colorHelper.strikeoutCombiLockDrawable16 : app(LevActivity_Main.this).colorHelper.combiLockDrawable16);
                                flagLabel11.setBackground(app(main()).missingFlags(_permissions, 1024) ? app(LevActivity_Main.this).colorHelper.strikeoutSosDrawable16 : app(LevActivity_Main.this).colorHelper.sosDrawable16);
                            } else {
                                flagLabel1.setBackgroundDrawable(app(main()).missingFlags(_permissions, 1) ? app(LevActivity_Main.this).colorHelper.strikeoutShareDrawable16 : app(LevActivity_Main.this).colorHelper.shareDrawable16);
                                flagLabel2.setBackgroundDrawable(app(main()).missingFlags(_permissions, 2) ? app(LevActivity_Main.this).colorHelper.strikeoutHeartDrawable16 : app(LevActivity_Main.this).colorHelper.heartEmptyDrawable16);
                                flagLabel3.setBackgroundDrawable(needsLocationConsent ? app(LevActivity_Main.this).colorHelper.strikeoutGpsFixDrawable16 : !app(main()).missingFlags(_permissions, 4) ? app(LevActivity_Main.this).colorHelper.gpsFixDrawable16 : app(LevActivity_Main.this).colorHelper.strikeoutGpsFixDrawable16);
                                flagLabel4.setBackgroundDrawable(needsLocationConsent ? app(LevActivity_Main.this).colorHelper.strikeoutGeofenceDrawable16 : !app(main()).missingFlags(_permissions, 8) ? app(LevActivity_Main.this).colorHelper.geofenceDrawable16 : app(LevActivity_Main.this).colorHelper.strikeoutGeofenceDrawable16);
                                flagLabel5.setBackgroundDrawable(needsLocationConsent ? app(LevActivity_Main.this).colorHelper.strikeoutNetworkDrawable16 : !app(main()).missingFlags(_permissions, 16) ? app(LevActivity_Main.this).colorHelper.networkDrawable16 : app(LevActivity_Main.this).colorHelper.strikeoutNetworkDrawable16);
                                appText.setBackgroundDrawable(app(main()).missingFlags(_permissions, 32) ? app(LevActivity_Main.this).colorHelper.strikeoutAppLogoffDrawable16 : app(LevActivity_Main.this).colorHelper.appLogoffDrawable16);
                                batteryText.setBackgroundDrawable(app(main()).missingFlags(_permissions, 64) ? app(LevActivity_Main.this).colorHelper.strikeoutBatteryDrawable16 : app(LevActivity_Main.this).colorHelper.batteryChargingDrawable16);
                                flagLabel8.setBackgroundDrawable(app(main()).missingFlags(_permissions, 128) ? app(LevActivity_Main.this).colorHelper.strikeoutSmartphoneDrawable16 : app(LevActivity_Main.this).colorHelper.smartphoneMovDrawable16);
                                displayText.setBackgroundDrawable(app(main()).missingFlags(_permissions, 256) ? app(LevActivity_Main.this).colorHelper.strikeoutScreenOnDrawable16 : app(LevActivity_Main.this).colorHelper.screenOnDrawable16);
                                appAccessPinText.setBackgroundDrawable(app(main()).missingFlags(_permissions, 512) ? app(LevActivity_Main.this).colorHelper.strikeoutCombiLockDrawable16 : app(LevActivity_Main.this).colorHelper.combiLockDrawable16);
                                flagLabel11.setBackgroundDrawable(app(main()).missingFlags(_permissions, 1024) ? app(LevActivity_Main.this).colorHelper.strikeoutSosDrawable16 : app(LevActivity_Main.this).colorHelper.sosDrawable16);
                            }
                            // mark both toggles while the group has unread alerts
                            boolean unshared = app(main()).database.storyEvents.getAlertCount(group.groupId) > 0;
                            // The alert icon appears only while the group has unacknowledged alerts.
                            // Passing null removes an icon left from an earlier group.
                            main().setCompoundRightDrawable(getMyGroupToggle(GroupPageHeader.this),
                                    unshared ? app(LevActivity_Main.this).colorHelper.alertDrawable24 : null);
                            main().setCompoundRightDrawable(getOtherGroupToggle(GroupPageHeader.this),
                                    unshared ? app(LevActivity_Main.this).colorHelper.alertDrawable24 : null);
                            if (!fromOthers) {
                                main().renderPrivacyAll();
                            }
                            updateIcon();
                        } catch (Exception exc) {
                            app(LevActivity_Main.this).logError(tag.concat("vroot.post.run: "), exc);
                        }
                    }
                });
            }
        }

        /**
         * The outer activity, reached by the posted redraw.
         */
        final LevActivity_Main main() {
            return LevActivity_Main.this;
        }

        // The posted redraw reaches the two group toggles through these.
        ToggleButton getMyGroupToggle(GroupPageHeader header) {
            return header.myGroupToggle;
        }

        ToggleButton getOtherGroupToggle(GroupPageHeader header) {
            return header.otherGroupToggle;
        }

    }


    public static final int CLASS_ID = 0;
    public ToggleButton mainToggle;
    public ToggleButton groupToggle;
    public String selectedValue = "0";
}
