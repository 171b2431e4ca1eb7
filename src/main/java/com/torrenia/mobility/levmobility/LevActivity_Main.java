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
import androidx.fragment.app.i0_2;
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
import v0.LocalBroadcast;

public class LevActivity_Main extends LocaleActivity {

	public static class PageAdapter extends i0_2 {
		public final List<Fragment> fragments;
		public final List<String> titles;

		public PageAdapter(FragmentManager fm) {
			super(fm);
			fragments = new ArrayList<Fragment>();
			titles = new ArrayList<String>();
		}

		@Override
		public Fragment getItem(int i) {
			// i must be below fragments.size(); titles is not read here.
			return fragments.get(i);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}
	}

	public Resources resources;
	public Lev_ThisApplication app;
	public LocalBroadcast broadcastManager;

	public PageAdapter pagerAdapter;
	public static final int TAG_INDEX;
	public DateUtils dataManager;

	public DrawerLayout drawerLayout;
	public NavigationView navigationView;
	public NavigationView menuNavView;
	public ProgressDialog progressDialog = null;
	public ProgressBar progressBar = null;

	public ToggleButton menuToggle;
	public LinearLayout fabRefreshLayout;
	public LinearLayout contentLayout;
	public ToggleButton alarmToggle;
	public ToggleButton callToggle;
	public ToggleButton firstToggle;
	public ToggleButton selectedToggle = null;

	public ViewPager viewPager;
	public LinearLayout bottomBar;
	public TextView statusText;
	public TextView statusText2;
	public ToggleButton reloadButton;
	public ToggleButton cameraToggle;
	public ToggleButton galleryButton;
	public ToggleButton fabHelpToggle;

	public TextView titleText;
	public TextView groupNameText;
	public TextView addressText;
	public TextView memberText;
	public TextView eventText;
	public TextView countText;

	public ToggleButton groupSwitchButton;
	public ToggleButton filterToggle;
	public ToggleButton eventAlertToggle;
	public ToggleButton bluetoothToggle;
	public ToggleButton gpsToggle;
	public ToggleButton editButton;
	public ToggleButton exitButton;
	public ToggleButton alertToggle;
	public Toast toast;
	public ToggleButton alertsToggle;

	public DbTmmService pendingTask = null;
	public LevDbSync groupRequest = null;
	public LevDbSync groupLinkRequest = null;
	public String selectedGroupId = "0";

	public List<MobilityGroup> groups;
	public MobilityGroup currentGroup;

	public String adminRole = "Admin";

	public int groupViewMode = 0;

	public int lastPage = 0;
	public int currentPage = 0;
	public int firstPageIndex = 0;
	public int currentMenuState = 0;

	public int firstGroupIndex = 0;
	public int lastPageIndex = 0;

	public RepeatingTimer dialog = null;

	public boolean isResumed = false;

	public final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String TAG = "LevActivity_Main" + ".onReceive: " + "ActivityClose: " + "tmrRefresh watchdog: ";
			String buf;
			try {
				// A null action throws inside the try and is only logged, so the activity does not
				// finish.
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

	public Runnable exitRunnable = new Runnable() {
        public void run() {
            final String TAG = String.format("%s.RunnableExit: ", "LevActivity_Main");
            String buf;

            // When selfAlias is false each group gets a logoff event that closes its session;
            // otherwise each gets a close event that leaves the session open.
            if (!app.dbService.selfAlias) {
            	if (groups != null) {
					for (MobilityGroup g : groups) {
						TabPageGroupFragment tabPage = g.tabPage;
						if (tabPage == null)
							continue;
						final String STORY_TAG = String.format("%s.InsertAppLogoffStoryEvent: ", "TabPageGroup");
						// A failure for one group is logged and the loop moves on, so finish()
						// below is still reached.
						try {
							// Groups with flag bit 32 set get no story event.
							if (Lev_ThisApplication.hasFlag(tabPage.groupInfo.flags, 32))
								continue;
							AppDatabase.EventTableHelper.StoryEvent event = tabPage.createStoryEvent(tabPage.groupInfo, null, null);
							if (event == null)
								continue;
							event.eventTypeId = 125L;   // app logoff
							event.storyText = tabPage.app.buildStoryText(event);
							event.closesSession = true;
							tabPage.app.database.eventTable.insert(event, true);
						} catch (Exception ex) {
							tabPage.app.logException(STORY_TAG, ex, null);
						}
					}
                }
				buf = TAG + "ServiceMonitor OFF";
				AppEventLogger.logEvent(app, buf, buf,
                        "action RunnableExit - ServiceMonitor OFF",
						AppLogger.defaultCode);
				app.cancelAllNotifications();

            } else {
				if (groups != null) {
					for (MobilityGroup g : groups) {
						TabPageGroupFragment tabPage = g.tabPage;
						if (tabPage == null)
							continue;
						final String STORY_TAG = String.format("%s.InsertAppCloseStoryEvent: ", "TabPageGroup");
						try {
							if (Lev_ThisApplication.hasFlag(tabPage.groupInfo.flags, 32))
								continue;
							AppDatabase.EventTableHelper.StoryEvent event = tabPage.createStoryEvent(tabPage.groupInfo, null, null);
							if (event == null)
								continue;
							event.eventTypeId = 124L;   // app close
							event.storyText = tabPage.app.buildStoryText(event);
							tabPage.app.database.eventTable.insert(event, true);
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
	public final Runnable refreshTickRunnable = new Runnable() {

		@Override
		public void run() {
			final String TAG = "LevActivity_Main" + ".tmrRefreshOnTick.run: ";
			// The tick time is stamped before any early return, so it advances on every tick,
			// including those that stop the timer or skip a non-group page.
			app.dbService.lastTickMillis = dataManager.nowMillis();
            try {
				app.isServiceRunning(LevService_Monitor.class.getName());

				// The timer stops itself here and is not restarted by this runnable when the
				// activity is not resumed or prerequisites fail.
				if (!isResumed || !checkPrerequisites()) {
					stopTmrRefresh();
					return;
				}

				// Only pages from firstGroupIndex to lastPageIndex, inclusive, hold group
				// fragments; the cast below relies on this range check.
				if ((currentPage < firstGroupIndex) || (currentPage > lastPageIndex))   // not a group tab
				 	return;                                                            // so don't refresh

				TabPageGroupFragment fragment = (TabPageGroupFragment) pagerAdapter.getItem(currentPage);
				currentGroup = fragment.groupInfo;
                // A pending page refresh (endIndex above zero) takes priority and is consumed one
                // per tick, so the slower scheduled refresh below waits until none are left.
                if (currentGroup.tabPage.endIndex > 0) {
					currentGroup.tabPage.endIndex--;
                    currentGroup.tabPage.refreshPage(true, true, false);
                    return;
				}
				if (refreshCountdown > 0) {
					--refreshCountdown;
					return;
				}
				// Resetting to 5 means scheduleRefresh runs on one tick and the next five only
				// count down, so it fires once every six ticks.
				refreshCountdown = 5;
				currentGroup.tabPage.scheduleRefresh(true);
            } catch (Exception ex) {
				// On any failure the pager falls back to the page stored in currentMenuState, set
				// on the view's thread.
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

	public final Runnable promptGroupOffRunnable = new Runnable() {
		public void run() {
			final String TAG = String.format("%s.RunnableSetPromptFirstTimeUserToEditGroupOFF.run: ", "LevActivity_Main");
			try {
				app.promptEditGroup = false;   // no longer prompting
				// commit() writes the preference synchronously before returning.
				app.prefs.edit()
						.putBoolean("PromptFirstTimeUserToEditGroup",
								app.promptEditGroup).commit();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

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

	public final Runnable clearGroupRunnable = new Runnable() {
        public void run() {
        	app.groupId = null;
        }
    };

	public final Runnable reloadGroupsRunnable = new Runnable() {
		public void run() {
			final String TAG = String.format("%s.RunnableReloadGroups.run: ", "LevActivity_Main");

			// Rows for the group are removed only when a group id is set; the id is then cleared,
			// so the delete runs once per request.
			Long gid = app.groupId;
			if (gid != null) {
				int g = gid.intValue();

				// Reload Data
				app.database.sensorTable.deleteWhere(String.format(app.whereTemplate,
						"RegGroupID = %d", Integer.valueOf(g)));
				app.database.eventTable.deleteWhere(String.format(app.whereTemplate,
						"RegGroupID = %d", Integer.valueOf(g)));
				app.database.trackTable.deleteWhere(String.format(app.whereTemplate,
						"RegGroupID = %d", Integer.valueOf(g)));
				// Track ids restart from 0 once the group's tracks are gone.
				app.database.trackTable.nextId = 0L;
				app.database.placeTable.deleteWhere(String.format(app.whereTemplate,
						"RegGroupID = %d", Integer.valueOf(g)));

				app.setStatusText("");
				app.groupId = null;
			}

			// Start Background Runnable
			app.isSwitching = true;
			runInBackground();
		}
	};

	public Runnable denyLocationRunnable = new Runnable() {
		public void run() {
			final String TAG = String.format("%s.RunnableThread_LocationConsentDeny.run: ", "LevActivity_Main");
			try {
				app.setLocationConsent(TAG, false); // user denied location consent
				clearLocationState();
				// The click runs after the consent is stored and the location state cleared.
				app.mainActivity.gpsToggle.performClick();
			}	catch (Exception ex) {
				app.logException(TAG, ex, null);
			}
		}
	};

	public boolean groupLinksSyncing = false;
	public Runnable startGroupLinksRunnable = new Runnable() {
		public void run() {
			// Runs the link refresh on a new thread instead of the caller's.
			new Thread(groupLinksRunnable).start();
		}
	};

	public Runnable groupLinksRunnable = new Runnable() {
		public void run() {
			refreshGroupLinksFromServer();
		}
	};

	public boolean groupsSyncing = false;
	public Runnable reloadRunnable = new Runnable() {
		public void run() {
			app.isSwitching = true;
			runInBackground();
		} };

	public Runnable refreshGroupsRunnable = new Runnable() {
		public void run() {

			final String TAG = String.format("%s.Runnable_DB_RefreshGroupsFromServer_run: ", "LevActivity_Main");
			if (view == null) return;
			// A second call while a refresh is running returns at once rather than queueing.
			if (groupsSyncing) return;
			boolean groups_ok = false;
			try {
				groupsSyncing = true;
				showDialogSpinner(resources.getString(R.string.toast_getting_groups_from_server));
				if (!groupRequest.checkConnection(TAG)) {
					showToastLong(resources.getString(R.string.toast_no_network));
				} else {
					// During the server call the next refresh is pushed 60 s ahead; only a
					// successful pass resets it to now, so a failed pass keeps the 60 s delay.
					app.nextRefreshMs = dataManager.nowMillis() + 60000L;
					if (groupRequest.refreshGroupRegister()) {
						syncGroupRegisterFromDb(groupRequest.groupRegisterRows);
						app.isDrawing = false;
						app.dbService.groupCount = app.database.groupTable.countGroups(null);
						if (app.serviceMonitor != null) {
							app.serviceMonitor.monitorGroupCount = app.dbService.groupCount;
							app.serviceMonitor.monitorPlaceCount = app.database.groupTable.latestId();
						}
					}
					DbTmmService.CallResult callResult = groupRequest.refreshGroupPlaces(0L);
					// Places are synced only when the call returns a result with a positive code.
					if (callResult != null && callResult.code > 0) {
						app.syncGroupPlacesFromDb(groupRequest.groupPlaceRows);
						app.database.trackTable.compact();
						if (app.serviceMonitor != null) {
							app.database.trackTable.maxValue(null).longValue();
							app.database.trackTable.minTime().longValue();
						}
					}
					refreshGroupLinksFromServer();

					groups_ok = true;
				}

			} catch (Exception ex) {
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
				// With zero groups the pass ends here, before any restart, even if a switch was
				// requested.
				if (app.hasZeroGroups && (app.dbService.groupCount <= 0L)) {
					app.logMessage(TAG, "(LTA.HasZeroGroups) && " + "(LTA.TMM.GroupCount <= 0)" + " = TRUE", AppLogger.defaultCode, TAG.hashCode());
					return;
				}
				// Monitoring is switched on only when the zero-groups state meets exactly one
				// group on the server.
				if (app.hasZeroGroups && (app.dbService.groupCount == 1L)) {
					if (app.serviceMonitor != null)
						app.serviceMonitor.setMonitoring(true);
				}
				app.logInfo(TAG, "LTA.Restart_After_RefreshGroups = " + (app.isSwitching ? "TRUE" : "FALSE"), AppLogger.defaultCode);
				// The flag is cleared before restarting so one switch request causes one restart.
				if (app.isSwitching) {
					app.isSwitching = false;
					restartActivity();
				}
			}
		}
	};

	public Runnable restartRunnable = new Runnable() {
		@Override
		@SuppressLint("SourceLockedOrientationActivity")
		public void run() {
			final String TAG = "LevActivity_Main" + ".RunnableRestart.run: ";

			app.setRequiredOrientation(TAG, activity);

			final String TAG4 = String.format("%s.RestartMe: ", "LevActivity_Main");
			String buf;
			// Paused and timer stopped before the start activity is launched, so no refresh tick
			// runs during the hand-over.
			app.isPaused = true;
			app.isSyncing = false;
			stopTmrRefresh();

			buf = "goto LevActivity_Start: ";
			app.logMessage(TAG4, buf, AppLogger.defaultCode, TAG4.hashCode());

			// Create new intent
			Intent i = new Intent(baseContext, LevActivity_Start.class);
			// Start new activity
			app.mainActivity.startActivity(i);
			dataManager.sleepMillis(100);

			// This activity is left running after launching LevActivity_Start.
			buf = "LevActivity_Main DON'T finish(): ";
			app.logMessage(TAG4, buf, AppLogger.defaultCode, TAG4.hashCode());
		} 	};

	static {
		TAG_INDEX = 0;
	}

	public final void refreshGroupLinksFromServer() {
		final String TAG = String.format("%s.Runnable_DB_RefreshGroupLinksFromServer_run: ", "LevActivity_Main");
		if (view == null) return;
		if (groupLinksSyncing) return;
		try {
			groupLinksSyncing = true;

			// Created on first use and kept for later calls.
			if (groupLinkRequest == null)
				groupLinkRequest = new LevDbSync(app.dbConfig, app);
			// These early returns still pass through finally, which releases the lock and clears
			// groupLinksSyncing.
			if (!groupLinkRequest.checkConnection(TAG))
				return;
			if (!groupLinkRequest.refreshGroupLinks(null))
				return;
			syncGroupLinksFromDb(groupLinkRequest.groupLinkRows);

			if (app.mainActivity != null) {
				if (currentGroup != null) {
					GroupSectionRenderer gi = currentGroup.tabPage.groupHeader;
					// Only a pending device item is redrawn, posted to its own root view.
					if (gi.deviceItem.pending) {
						gi.rootView.post(new Runnable() {
							@Override
							public void run() {
								try {
									currentGroup.tabPage.groupHeader.deviceItem.refreshItem();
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

	public void showHideAlertFab(boolean showFabs) {

		final String TAG = String.format("%s.ShowHideAlertFAB: ", "LevActivity_Main");
		try {
			int alertCount = 0;
			int alertEvents = 0;
			// A blank alert key leaves both counts at 0, so the FABs are updated as having no
			// alerts.
			if (app.alertKey.trim().length() > 0) {
				alertCount = app.database.eventTable.countAlerts(app.alertKey).intValue();
				alertEvents = app.database.eventTable.sumAlerts(app.alertKey).intValue();
			}
			updateAlertFabs(showFabs, alertCount, alertEvents);

		} catch (Exception ex) {
			app.logException(TAG, ex, null);
		}
	}

    public final void syncGroupLinksFromDb(DataTable gl) {
		final String TAG = String.format("%s.SyncGroupLinks_FromDB: ", "LevActivity_Main");
		try {
			if (view == null) return;
			if (gl == null) return;
			int rowCount = 0;
			long maxID = 0L;
			gl.first();
			rowCount = gl.rows.length;
			AppDatabase.LinkTableHelper.GroupLinkItem item = app.database.linkTable.new GroupLinkItem();
			AppDatabase.LinkTableHelper.LinkCursorReader reader = app.database.linkTable.new LinkCursorReader(gl);
			// All links are removed before the rows are written, so the table ends up holding
			// exactly the server rows.
			app.database.linkTable.deleteWhere(null);

			// The loop stops at the row count or when the cursor passes the last row, whichever
			// comes first.
			for (int i=0; i < rowCount; i++) {
				item.read(reader, gl);
				app.database.linkTable.upsert(item);
				gl.next();
				if (gl.cursor.isAfterLast())
					break;
			}

			AppDatabase.LinkTableHelper linkTable = app.database.linkTable;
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

	public final void syncGroupRegisterFromDb(DataTable gr) {
		final String TAG = String.format("%s.SyncGroupRegister_FromDB: ", "LevActivity_Main");
		try {
			if (view == null) return;
			if (gr == null) return;
			int rowCount = 0;
			gr.first();
			rowCount = gr.rows.length;
			// Exactly one row uses the singular text; any other count, including 0, uses the
			// formatted plural.
			showToastLong((rowCount == 1)
					? resources.getString(R.string.toast_loaded_1_group)
					: String.format(app.loadedFormat,
							resources.getString(R.string.toast_loaded_n_groups), Integer.valueOf(rowCount)));

			LevService_Monitor serviceMon = app.serviceMonitor;
			// With rows, the group, device, track and place tables are emptied and lastEventId
			// reset before the new groups are written and committed; with none, the same four
			// tables are emptied only.
			if (rowCount > 0) {
				// Get new groups
				AppDatabase.GroupTableHelper.GroupData data = app.database.groupTable.new GroupData();
				AppDatabase.GroupTableHelper.GroupCursorReader reader = app.database.groupTable.new GroupCursorReader(gr);
				app.database.groupTable.deleteWhere(null);
				app.database.deviceTable.deleteWhere(null);
				app.lastEventId = 0L;
				app.database.trackTable.deleteWhere(null);
				app.database.placeTable.deleteWhere(null);

				for (int i=0; i < rowCount; i++) {
					data.read(reader, gr);
					app.database.groupTable.upsert(data);
					gr.next();
					if (gr.cursor.isAfterLast()) break;
				}
				app.database.groupTable.commit();

			} else {
				app.database.groupTable.deleteWhere(null);
				app.database.deviceTable.deleteWhere(null);
				app.database.trackTable.deleteWhere(null);
				app.database.placeTable.deleteWhere(null);
			}
		} catch (Exception ex) {
			app.logException(TAG, ex, null);
		}
	}

	public void setToggleDrawable(ToggleButton toggle, Drawable drawable)	{
		Drawable[] drawables = toggle.getCompoundDrawables();
		// Compound drawables are ordered left, top, right, bottom; only the top one is replaced,
		// the others kept.
		toggle.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawable, drawables[2], drawables[3]);
	}
}
