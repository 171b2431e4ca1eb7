package com.torrenia.mobility.levmobility;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.torrenia.mobility.trustedelderlycare.R;
import app.database.DateUtils;
import core.LevApplication;
import app.database.RepeatingTimer;
import app.helpers.AppEventLogger;
import app.helpers.LocaleActivity;
import app.helpers.StartupRunnable;
import permission.PermissionUtils;
import java.util.ArrayList;
import java.util.List;

public class LevActivity_Main extends LocaleActivity
{
	/*************************
	 * Initialisation Section
	 *************************/

	public Resources resources;
	public Lev_ThisApplication app6;
	public DrawerLayout drawerLayout;
	public NavigationView navigationView;
	public List<MobilityGroup> groups;
	public DateUtils dataManager;
	public NavigationView menuNavView;
	public LinearLayout bottomBar;
	public TextView statusText;
	public ToggleButton alarmToggle;
	public ToggleButton callToggle;
	public ToggleButton reloadButton;
	public ToggleButton fabHelpToggle, menuToggle;
	public ToggleButton groupSwitchButton;
	public ToggleButton bluetoothToggle;
	public ToggleButton cameraToggle;
	public ToggleButton galleryButton, firstToggle, alertToggle, filterToggle;
	public ToggleButton eventAlertToggle, exitButton;
	public TextView groupNameText, distanceText, eventText;
	public LinearLayout contentLayout;
	public ViewPager viewPager;
	public TextView statusText2;
	public int currentPage = 0;
	public int currentMenuState = 0;
	public int firstGroupIndex = 0;
	public int lastPageIndex = 0;
	public RepeatingTimer dialog = null;
	public MobilityGroup currentGroup;
	public boolean isResumed = false;
	public int refreshCountdown = 0;

	// Forget the pending reload prompt when it is cancelled
	public final Runnable clearGroupRunnable = new Runnable() {
		@Override
		public void run()
		{
			LevActivity_Main.this.app6.pendingReloadPrompt = null;
		}
	};

	/***********************
	 * Application Lifecycle
	 ***********************/

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		String route = "LevActivity_Main".concat(".onKeyDown: ");

		// Handle the back button
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			// Back is handled by the group view only while all three indexes are non-zero and the
			// current page lies between firstGroupIndex and lastPageIndex inclusive. For example,
			// with pages 2 to 5 as groups, page 3 qualifies and page 0 always goes home.
			if (currentPage != 0 && firstGroupIndex != 0 && lastPageIndex != 0)
			{
				if (currentPage >= firstGroupIndex && currentPage <= lastPageIndex)
				{
					if (currentGroup != null && currentGroup.tabPage != null && currentGroup.tabPage.groupHeader != null)
					{
						// Close the first open panel of the group view, in this order
						GroupView groupView = currentGroup.tabPage.groupHeader;
						// The order of this chain decides which panel one back press closes. Only
						// the first open one in the list is closed, so moving a branch changes
						// which panel a user sees closing first.
						boolean handled;
						if (groupView.detailPanel.isOpen)
						{
							// With closeAllOnBack set, back on the detail panel hides every
							// overlay rather than just the details.
							if (groupView.host.closeAllOnBack) { groupView.hideOverlays(); }
							else { groupView.hideDetails(); }
							handled = true;
						}
						else if (groupView.editPanel.isOpen) { groupView.hideOverlays(); handled = true; }
						else if (groupView.menuSheet.closeIfOpen()) { handled = true; }
						else if (groupView.memberPanel.isOpen) { groupView.hideOverlays(); handled = true; }
						else if (groupView.alertPanel.isOpen) { groupView.hideOverlays(); handled = true; }
						else if (groupView.historyPanel.isOpen) { groupView.hideOverlays(); handled = true; }
						else if (groupView.zonePanel.isOpen) { groupView.hideOverlays(); handled = true; }
						else if (groupView.schedulePanel.isOpen) { groupView.hideOverlays(); handled = true; }
						else if (groupView.optionsSheet.closeIfOpen()) { handled = true; }
						else if (groupView.invitePanel.isOpen) { groupView.hideOverlays(); handled = true; }
						else if (groupView.contactPanel.isOpen) { groupView.hideOverlays(); handled = true; }
						else if (groupView.messagePanel.isOpen) { groupView.hideOverlays(); handled = true; }
						else if (groupView.photoPanel.isOpen) { groupView.hideOverlays(); handled = true; }
						else if (groupView.settingsPanel.isOpen) { groupView.hideOverlays(); handled = true; }
						else if (groupView.searchPanel.isOpen) { groupView.hideOverlays(); handled = true; }
						else if (groupView.filterDialog.handleBack()) { handled = true; }
						else if (groupView.helpPanel.isOpen) { groupView.hideOverlays(); handled = true; }
						else if (groupView.infoDialog.handleBack()) { handled = true; }
						else if (groupView.notePanel.isOpen) { groupView.hideOverlays(); handled = true; }
						else if (groupView.mapPanel.isOpen) { groupView.hideOverlays(); handled = true; }
						else { handled = false; }

						// Back stops here only when a panel was closed. Otherwise it falls through
						// to the home group.
						if (handled)
						{ return true; }
					}
				}
			}
			// A first back press is always consumed here and never reaches the superclass, so the
			// activity is not closed by back. Held-key repeats go to the superclass call below.
			showHomeGroup();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle hamburger menu presses
		if (item.getItemId() == android.R.id.home)
		{
			DrawerLayout mDrawerLayout = drawerLayout;
			View drawerView = mDrawerLayout.d((GravityCompat.START));
			if (drawerView != null)
			{ mDrawerLayout.o(drawerView, true); }
			else
			{
				throw new IllegalArgumentException("No drawer view found with gravity "
						+ DrawerLayout.i((GravityCompat.START)));
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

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
			if (grantResults.length >= 1
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				// Read the phone identifiers of this device
				String getMyPhoneRoute = "LevApplication".concat(".DeviceClass.getMyPhone: ");
				// Placeholders are set first so the device keeps them when the identifiers cannot
				// be read. Any failure while reading is swallowed below.
				LevApplication.DeviceClass device = app6.instance.device;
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
						// Identifiers are read when either READ_SMS or READ_PHONE_STATE is
						// granted.
						if (PermissionUtils.check(app6.instance.getApplicationContext(),
								"android.permission.READ_SMS") == PackageManager.PERMISSION_GRANTED
								|| PermissionUtils.check(app6.instance.getApplicationContext(),
								"android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED)
						{
							line1Number = telephonyManager.getLine1Number();
							// Empty strings become null so the checks below treat them as absent.
							if (line1Number != null && line1Number.length() <= 0) { line1Number = null; }
							deviceId = telephonyManager.getDeviceId();
							if (deviceId != null && deviceId.length() <= 0) { deviceId = null; }
							subscriberId = telephonyManager.getSubscriberId();
							if (subscriberId != null && subscriberId.length() <= 0) { subscriberId = null; }
						}
					}
					catch (Exception e) {}
				}
				if (subscriberId != null) { app6.instance.device.imsi = subscriberId; }
				if (deviceId != null) { app6.instance.device.imei = deviceId; }
				LevApplication application = app6.instance;
				// hasImsi is recomputed on every grant and is cleared when no subscriber id was
				// read.
				application.device.hasImsi = subscriberId != null;
				if (subscriberId != null) { application.dataStore.setImsi(subscriberId); }
				if (deviceId != null) { app6.instance.dataStore.setImei(deviceId); }
			}
		}

		if (requestCode == 120)
		{
			if (grantResults.length >= 1
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				// The menu drawer opens only if at least one group has colour3 above 1.
				boolean trusted = false; int s1 = app6.mainActivity.groups.size();
				for (int i = 0; i<s1; i++)
				{
					if (app6.mainActivity.groups.get(i).colour3 > 1) { trusted = true; }
				}
				if (trusted && s1 > 0) { drawerLayout.o(menuNavView, true); }
				// Consent is stored in both branches before tracking resumes. The denied branch
				// then asks for consent again.
				app6.setLocationConsent(route, true);
				bluetoothToggle.setChecked(true);
				app6.setToggleIcon(bluetoothToggle);
				refreshToggles();
				if (app6.serviceMonitor != null)
				{app6.serviceMonitor.resumeTracking(true);}
			}
			else
			{
				app6.setLocationConsent(route, false);
				bluetoothToggle.setChecked(true);
				app6.setToggleIcon(bluetoothToggle);
				refreshToggles();
				if (app6.serviceMonitor != null)
				{app6.serviceMonitor.resumeTracking(true);}
				app6.promptForLocationConsent(
						resources, app6.mainActivity, true);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		String route = "LevActivity_Main".concat(".onResume: ");
		// A dirty or recreating activity returns before the start activity is finished and before
		// any timer starts.
		if (dirty) { return; }
		if (recreating) { return; }
		if (app6.startActivity != null)
		{
			AppEventLogger.logEvent(app6, route, route,
					"LTA.Restart: LTA.myActivityStart.finish(): ", LevApplication.logLevel);
			app6.startActivity.finish();
		}
		else
		{
			AppEventLogger.logEvent(app6, route, route,
					"LTA.Restart: LTA.myActivityStart == null: ", LevApplication.logLevel);
		}

		isResumed = true;

		String route2 = "LevActivity_Main".concat(".Start_tmrRefresh: ");
		// An existing timer is restarted and refreshTime is stamped. Without one, resetTmrRefresh
		// builds a new timer.
		if (dialog != null)
		{
			if (isResumed)
			{
				app6.dataStore.refreshTime = dataManager.nowMillis();
				dialog.start();
			}
		}
		else
		{resetTmrRefresh();}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		String route = "LevActivity_Main".concat(".onStart: ");

		if (dirty) { return; }

		// Check if the current application has 0 groups >>
		DatabaseHelper.GroupTable groupTable = app6.database.groupTable;
		DatabaseHelper.GroupTable.GroupData groupData = null;
		// The query is limited to one row, ordered by RegGroupID, just to learn whether any group
		// exists.
		Cursor cursor = groupTable.query(
				null,
				"RegGroupID ASC",
				"1");
		if (cursor.getCount() > 0)
		{
			cursor.moveToFirst();
			groupData = groupTable.fromCursor(cursor);
		}
		cursor.close();

		// isSearching is cleared before the startup runnable is posted, so it is posted once per
		// search and not on every later start.
		if (groupData == null)
		{
			app6.hasZeroGroups = true;
			if (!app6.isRestarting)
			{
				if (app6.isSearching)
				{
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
		// commit writes the flag synchronously, so it is on disk before the refresh timer
		// restarts.
		app6.preferences.edit().putBoolean(
				"HasZeroGroups", app6.hasZeroGroups)
				.commit();

		// isResumed must be true before the restart, because the timer is only created when it is
		// set.
		isResumed = true;
		restartTmrRefresh();
	}

	/************
	 * Page Zones
	 ************/

	public void fastRestartMe()
	{
		String route = String.format("%s.FastRestartMe: ", "LevActivity_Main");
		// Fast Pause
		app6.isPaused = true;
		app6.isSyncing = true;
		stopTmrRefresh();
		app6.log(route, "goto LevActivity_Start: ",
				LevApplication.logLevel, route.hashCode());
		Intent intent = new Intent(baseContext, LevActivity_Start.class);
		app6.mainActivity.startActivity(intent);
		dataManager.sleepMillis(100);
		AppEventLogger.logEvent(app6, route, route,
				"LevActivity_Main DON'T finish(): ", LevApplication.logLevel);
	}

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
					// groups is replaced before the query. With no rows it stays empty, but the
					// pager and page are still set up.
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
								// The loop is bounded by the row count and by moveToNext,
								// whichever ends first.
								while (row < myGroupsCount)
								{
									DatabaseHelper.GroupTable.GroupData data = groupTable.fromCursor(cursor);

									MobilityGroup group = new MobilityGroup(data);
									groups.add(group);

									if (!cursor.moveToNext()) { break; } else {row++;}
								} // Processing all Groups in the dataset

								listActiveGroups();

								// Populate the view pager
								setupViewPager();

								// Privacy is on when privacyMode contains "ON" anywhere. Each tab
								// page with a non-null groupId then gets 0L after the pager is
								// built and before renderPrivacyAll runs.
								final boolean privacyOn = app6.dataStore.privacyMode.contains("ON");
								// PRIVACY OVERRIDE
								if (privacyOn)
								{
									for (int i = 0, s5 = groups.size(); i < s5; i++)
									{
										MobilityGroup oneCoop = groups.get(i);
										if (oneCoop != null && oneCoop.tabPage != null &&
												oneCoop.tabPage.groupId != null)
										{
											if (privacyOn)
											{ oneCoop.tabPage.groupId = 0L; }
										}
									}
								}
								renderPrivacyAll();
								view.invalidate();
							}
						}
						catch (final Exception e)
						{
							// Errors are logged and not rethrown, so the pages can be left partly
							// built.
							app6.logException(route, e, null);
						}
					}
				}
			}
		}
		catch (final Exception e)
		{
			app6.logException(route, e, null);
		}
	}

	public static Lev_ThisApplication appOf(LevActivity_Main main)
	{
		return main.app6;
	}

	public void reloadGroupsAsk(final String message)
	{
		String route = String.format("%s.ReloadGroupsAsk: ", "LevActivity_Main");
		if (app6.mainActivity == null) { return; }

		// Do not attempt to prompt without a root view
		if (view == null) { return; }

		// The dialog is built on the view's thread. mainActivity is checked again because it can
		// be cleared before the post runs.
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
					// Restart runs reloadGroupsRunnable, and cancel runs clearGroupRunnable.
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
		String route = "LevActivity_Main".concat(".Reset_tmrRefresh: ");
		app6.dataStore.refreshTime = dataManager.nowMillis();
		// The old timer is stopped before it is replaced so two never run at once. When not
		// resumed, dialog is left null.
		RepeatingTimer timer = dialog;
		if (timer != null)
		{ timer.stop(); }
		dialog = null;
		if (isResumed)
		{
			// 59980 ms is 20 ms short of one minute.
			dialog = new RepeatingTimer(new Handler(), refreshRunnable, 59980);
			dialog.start();
		}
	}

	public void restartTmrRefresh()
	{
		String route = "LevActivity_Main".concat(".Restart_tmrRefresh: ");
		app6.dataStore.refreshTime = dataManager.nowMillis();
		RepeatingTimer timer = dialog;
		if (timer != null)
		{ timer.stop(); }
		dialog = null;
		if (isResumed)
		{
			dialog = new RepeatingTimer(new Handler(), refreshRunnable, 59980);
			dialog.start();
			// This is the only difference from resetTmrRefresh: the countdown is set to 5.
			refreshCountdown = 5;
		}
	}

	public void setFirstTimeUserAutoGroupOff()
	{
		String route = String.format("%s.SetFirstTimeUserAutoGroupOFF: ", "LevActivity_Main");
		try
		{
			// The flag is saved before the views change, so refreshFirstTimeViews sees the cleared
			// value.
			app6.firstTimeUserAutoGroup = false;
			app6.preferences.edit().putBoolean("FirstTimeUserAutoGroup", app6.firstTimeUserAutoGroup).commit();
			app6.homeScreen.groupActionsLayout.setVisibility(View.VISIBLE);
			app6.homeScreen.groupActionsLabel.setVisibility(View.VISIBLE);
			app6.homeScreen.autoGroupLayout.setVisibility(View.GONE);
			refreshFirstTimeViews();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@SuppressLint("ApplySharedPref")
	public void setFirstTimeUserOff()
	{
		String route = String.format("%s.SetFirstTimeUserOFF: ", "LevActivity_Main");
		try
		{
			app6.firstTimeUser = false;
			app6.preferences.edit().putBoolean("FirstTimeUser", app6.firstTimeUser).commit();
			LinearLayout firstTimeLayout = app6.homeScreen.firstTimeLayout;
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
		// INVISIBLE keeps the layout space. Home actions and help show only when both first-time
		// flags are false, and the group list also needs at least one group.
		app6.homeScreen.homeActionsLayout.setVisibility(
				!app6.firstTimeUser && !app6.firstTimeUserAutoGroup ? View.VISIBLE : View.INVISIBLE);
		app6.homeScreen.groupListLayout.setVisibility(
				!app6.firstTimeUser && !app6.firstTimeUserAutoGroup && !app6.hasZeroGroups ? View.VISIBLE : View.INVISIBLE);
		app6.homeScreen.helpLayout.setVisibility(
				app6.firstTimeUser || app6.firstTimeUserAutoGroup ? View.INVISIBLE : View.VISIBLE);
	}
}
