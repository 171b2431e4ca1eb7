package com.torrenia.mobility.levmobility;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;

import app.database.AppLogger;
import app.database.DateUtils;
import app.database.RepeatingTimer;
import app.helpers.HelpDialog;
import app.helpers.LocaleActivity;
import app.helpers.SettingsDialog;
import com.google.android.material.navigation.NavigationView;
import com.torrenia.mobility.trustedelderlycare.R;
import compat.ColorResolver;
import java.util.List;
import java.util.Locale;

/**
 * The main screen, which fills both navigation drawer headers and wires their controls. Each setup
 * method logs exceptions through app6.logError instead of throwing them.
 */
public class LevActivity_Main extends LocaleActivity {
    public Lev_ThisApplication app6;
    public Resources resources;
    public DateUtils dataManager;
    public ProgressBar progressBar = null;
    public DbTmmService pendingTask = null;

    public int currentPage = 0;
    public int currentMenuState = 0;

    public DrawerLayout drawerLayout;

    public TextView titleText, sizeText;

    public LinearLayout bottomBar;

    public TextView rightTitleText, groupNameText, addressText, memberText, statusText;

    public ToggleButton exitButton, fabHelpToggle, menuToggle, reloadButton, firstToggle, callToggle, alertToggle, alarmToggle, groupSwitchButton, filterToggle, fabRefreshToggle, bluetoothToggle, cameraToggle, galleryButton;
    public LinearLayout fabRefreshLayout, contentLayout;

    public RepeatingTimer dialog = null;

    public List<MobilityGroup> groups;
    public boolean groupLinksSyncing = false;
    public boolean groupsSyncing = false;

    /**
     * This repeats the reload button's steps without touching the drawer or the toggle.
     */
    public Runnable reloadRunnable = new Runnable() {
        @Override
        public void run() {
            app6.isSwitching = true;
            runInBackground();
        }
    };

    public void refreshAllGroups() {
        final String TAG = String.format("%s.refreshMobilityGroupAll: ", LevActivity_Main.class.getSimpleName());
        // Any exception, including one from a null groups list, is logged and stops the remaining
        // steps, so the consent toggle may keep its old state.
        try {
            for (int i = 0, len = groups.size(); i < len; i++) {
                MobilityGroup mobilityGroup = groups.get(i);
                // Each group is refreshed in both its map overlay and its cache entry before the
                // privacy toggle is recomputed.
                mobilityGroup.mapOverlay.refreshGroup(mobilityGroup, true);
                mobilityGroup.cacheEntry.refreshMobilityGroup(mobilityGroup, true);
            }
            renderPrivacyAll();
            // The consent toggle is checked when no further location consent is needed, and its
            // icon is then updated to match.
            bluetoothToggle.setChecked(!app6.needsLocationConsent());
            app6.setToggleIcon(bluetoothToggle);

        } catch (Exception ex) {
            app6.logError(TAG, ex, null);
        }
    }

    public void renderPrivacyAll() {
        final String TAG = String.format("%s.render_tbPrivacyALL: ", LevActivity_Main.class.getSimpleName());
        try {
            if (groups != null) {
                int count = 0;
                boolean enabled = true;
                // Below API 23, permissions are granted at install time, so enabled stays true
                // there.
                if (android.os.Build.VERSION.SDK_INT >= 23) {
                    enabled = ColorResolver.checkPermission(baseContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                }
                for (int i = 0, len = groups.size(); i < len; i++) {
                    MobilityGroup mobilityGroup = groups.get(i);
                    if (mobilityGroup != null) {
                        if (mobilityGroup.tabPage != null) {
                            // groupId is a boxed Long, so the null check must come before unboxing
                            // at the next line.
                            if (mobilityGroup.tabPage.groupId != null) {
                                long currentGroupId = mobilityGroup.tabPage.groupId;
                                if (currentGroupId == 0L) {
                                    count++;
                                }
                            }
                        }
                    }
                }
                // Without fine location, an active SOS mode (one containing "ON") is switched off.
                if ((!enabled) && (app6.notifyPrefs.mode.contains("ON"))) {
                    setSos(false);
                }
                final int finalCount = count;
                final boolean finalEnabled = enabled;
                //handle toggle button
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        // By the time the posted task runs, app6.mainActivity may have been
                        // cleared, and then nothing is updated.
                        if (app6.mainActivity == null) return;
                        try {
                            // The toggle reads checked when no group has a tab page with groupId
                            // 0, or when fine location isn't granted. For example, groups with ids
                            // 0 and 5 and permission granted give count 1, so the toggle is
                            // unchecked.
                            alertToggle.setChecked((finalCount <= 0) || (!finalEnabled));
                            setToggleDrawable(alertToggle, (alertToggle.isChecked()) ? app6.colorHelper.onIcon : app6.colorHelper.offIcon);
                        } catch (Exception ex) {
                            // The outer try has already finished when this runs, so errors here
                            // need their own catch.
                            app6.logError(TAG + "vroot.post.run: ", ex, null);
                        }
                    }
                });
            }
        } catch (Exception ex) {
            app6.logError(TAG, ex, null);
        }

    }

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
            // app6.versionFormat is the locale argument to String.format. Build 42 named "x" gives
            // "Build 42 : x".
            txtLHeader2.setText(String.format(app6.versionFormat, "Build %d : %s", app6.buildNumber, app6.buildName));
            TextView txtLHeader3 = headerView.findViewById(R.id.txtLHeader3);
            txtLHeader3.setVisibility(View.GONE);
            statusText = headerView.findViewById(R.id.txtLHeader4);
            statusText.setText(resources.getString(R.string.main_menu));
            statusText.setVisibility(View.VISIBLE);
            alarmToggle = headerView.findViewById(R.id.tbNewGroupL);
            app6.setToggleText(alarmToggle, resources.getString(R.string.main_menu_new_group));
            // The new-group entry is hidden for dispatch drivers. The right menu's entry follows
            // the same rule.
            alarmToggle.setVisibility((app6.isDispatchDriver) ? View.GONE : View.VISIBLE);
            fabHelpToggle = headerView.findViewById(R.id.tbSOS);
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
                    drawerLayout.c(false);
                    // Menu toggles are unchecked at once so they behave like push buttons.
                    alarmToggle.setChecked(false);
                    // Both new-group entries, left and right, open the page held in
                    // currentMenuState.
                    setCurrentPage(currentMenuState);
                }
            });

            fabHelpToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    app6.logEvent(TAG, "pressed tbSOS", AppLogger.CLICK_LEVEL, R.id.tbSOS);
                    setSos(fabHelpToggle.isChecked());
                }
            });
            // The toggle is reset first, so a null mode leaves it off. setChecked does not fire
            // the click listener above, so setSos is not called.
            if (fabHelpToggle != null) {
                fabHelpToggle.setChecked(false);
                String mode = app6.notifyPrefs.mode;
                if (mode != null) fabHelpToggle.setChecked(mode.contains("ON"));
            }

            menuToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    app6.logEvent(TAG, "pressed tbSettings", AppLogger.CLICK_LEVEL, R.id.tbSettings);
                    drawerLayout.c(false);
                    new SettingsDialog(app6.mainActivity);
                    menuToggle.setChecked(false);
                }
            });

            reloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    app6.logEvent(TAG, "pressed tbReload", AppLogger.CLICK_LEVEL, R.id.tbReload);
                    drawerLayout.c(false);
                    reloadButton.setChecked(false);
                    // isSwitching is set before runInBackground, in the same order as
                    // reloadRunnable.
                    app6.isSwitching = true;
                    runInBackground();
                }
            });

            galleryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    app6.logEvent(TAG, "pressed tbGallery", AppLogger.CLICK_LEVEL, R.id.tbGallery);
                    drawerLayout.c(false);
                    galleryButton.setChecked(false);
                    Intent intent = new Intent(Intent.ACTION_VIEW, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    // Starting the intent only when an activity resolves it avoids
                    // ActivityNotFoundException. With no gallery app installed, the click does
                    // nothing.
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
                    drawerLayout.c(false);
                    new HelpDialog(app6.mainActivity);
                    firstToggle.setChecked(false);
                }
            });

            filterToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    app6.logEvent(TAG, "pressed tbMuteNotifications", AppLogger.CLICK_LEVEL, R.id.tbMuteNotifications);
                    ToggleButton toggle = (ToggleButton) view;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        // Before Android O, the mute preference follows the toggle directly.
                        app6.notifyPrefs.setMuted(filterToggle.isChecked());
                    } else {
                        // On Android O and later, the toggle is unchecked before it is read, so
                        // setMuted always receives false here. Muting is then handled on the
                        // system's per-app notification settings screen.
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

            navigationViewLeft.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(@NonNull final MenuItem item) {
                    // Returning true marks the item as selected. Items trigger no other action
                    // here.
                    return true;
                }
            });
        } catch (Exception ex) {
            app6.logError(TAG, ex, null);
        }
    }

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
            // The page container is emptied so rebuilding the drawer does not duplicate entries.
            // removeAllViewsInLayout does not request a new layout pass.
            bottomBar.removeAllViewsInLayout();

            callToggle = headerView.findViewById(R.id.tbNewGroupR);
            app6.setToggleText(callToggle, resources.getString(R.string.main_menu_new_group));

            callToggle.setVisibility((app6.isDispatchDriver) ? View.GONE : View.VISIBLE);

            alertToggle = headerView.findViewById(R.id.tbPrivacyALL);
            // GONE frees this button's space in the header. INVISIBLE on the next button keeps its
            // space reserved.
            alertToggle.setVisibility(View.GONE);

            groupSwitchButton = headerView.findViewById(R.id.tbPrivacyConsentALL);
            groupSwitchButton.setVisibility(View.INVISIBLE);
            app6.setToggleText(groupSwitchButton, String.format("%s\n%s", resources.getString(R.string.group_menu_sharing), resources.getString(R.string.group_menu_all_groups)));

            callToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    app6.logEvent(TAG, "pressed tbNewGroupR", AppLogger.CLICK_LEVEL, R.id.tbNewGroupR);
                    drawerLayout.c(false);
                    callToggle.setChecked(false);
                    setCurrentPage(currentMenuState);
                }
            });

            alertToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    app6.logEvent(TAG, "pressed tbPrivacyALL", AppLogger.CLICK_LEVEL, R.id.tbPrivacyALL);
                    // The click has already flipped the toggle, so flipping it back means only
                    // renderPrivacyAll changes what it shows.
                    alertToggle.setChecked(!alertToggle.isChecked());
                }
            });

            groupSwitchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    app6.logEvent(TAG, "pressed tbPrivacyConsentALL", AppLogger.CLICK_LEVEL, R.id.tbPrivacyConsentALL);
                    groupSwitchButton.setChecked(false);
                    // The sharing button is reset before the dialog opens so it never stays
                    // checked.
                    new ContactsSection(app6.mainActivity, null);
                }
            });

            bluetoothToggle = headerView.findViewById(R.id.tbLocationConsent);
            String consentTitle = String.format("%s\n%s", resources.getString(R.string.group_menu_location_consent_title), resources.getString(R.string.group_menu_location_consent_share_in_your_groups));
            app6.setToggleText(bluetoothToggle, consentTitle);
            bluetoothToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    ToggleButton toggleButton = (ToggleButton) view;
                    // The icon is updated right away to match the state the click produced, before
                    // any revert below.
                    app6.setToggleIcon(toggleButton);
                    if (toggleButton.isChecked()) {
                        // If promptForLocationConsent returns true, the toggle returns to off and
                        // no consent is stored. Otherwise consent is saved and every group is
                        // refreshed to reflect it.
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
                        new YesNoDialog(resources.getString(R.string.group_menu_location_consent_title), null,
                                resources.getString(R.string.group_menu_location_consent_deny), null,
                                resources.getString(R.string.btn_deny), null,
                                resources.getString(R.string.btn_cancel), denyLocationRunnable, null, null,
                                app6.mainActivity, 0L);
                    }

                }
            });
            // setChecked does not fire OnClickListener, so setting the initial state here opens no
            // prompt or dialog.
            bluetoothToggle.setChecked(!app6.needsLocationConsent());
            app6.setToggleIcon(bluetoothToggle);

            cameraToggle = headerView.findViewById(R.id.tbShowRHMenuOnStartup);
            app6.setToggleText(cameraToggle, resources.getString(R.string.group_menu_show_on_startup));
            cameraToggle.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("ApplySharedPref")
                @Override
                public void onClick(final View view) {
                    ToggleButton toggleButton = (ToggleButton) view;
                    app6.setToggleIcon(toggleButton);
                    // commit() writes synchronously, and the lint warning that prefers apply() is
                    // suppressed. The key must match the one read by readFlag below.
                    app6.prefs.edit().putBoolean("tbShowRHMenuOnStartup", cameraToggle.isChecked()).commit();
                }
            });
            // The saved flag is still loaded into the hidden toggle so the stored value stays in
            // sync.
            cameraToggle.setChecked(app6.readFlag("tbShowRHMenuOnStartup", false));
            app6.setToggleIcon(cameraToggle);
            // The startup option is hidden, but its listener and saved value stay wired.
            cameraToggle.setVisibility(View.GONE);

            contentLayout = headerView.findViewById(R.id.llGroupPageMenus);
            // This is cleared for the same reason, so menus added later start from an empty
            // container.
            contentLayout.removeAllViewsInLayout();

        } catch (Exception ex) {
            app6.logError(TAG, ex, null);
        }
    }

}
