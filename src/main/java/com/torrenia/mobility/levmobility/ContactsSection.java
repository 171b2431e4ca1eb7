/*
 * Builds and runs a modal dialog that edits the privacy bitmask of one mobility group, or of every
 * group when no group is passed in. The constructor seeds savedFlags and a dialog colour, then
 * showDialog inflates the layout, binds twelve flag toggles plus a consent shortcut, and calls
 * refreshToggles to paint them from savedFlags. Every toggle click ends in onToggleChanged, which
 * rebuilds savedFlags from the checked states and repaints, so savedFlags is the one editable
 * state that all handlers share. Save runs SaveTask, which writes the mask off the UI thread. On
 * success it copies savedFlags into the local group objects, starts a group reload and closes the
 * dialog.
 */
package com.torrenia.mobility.levmobility;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

import app.database.AppLogger;
import app.database.AppLogger;
import app.helpers.LevAlertDialog;
import app.helpers.LocaleActivity;
import app.helpers.LocaleHelper;

import com.torrenia.mobility.trustedelderlycare.R;

/**
 * Each instance serves one opening of the dialog, because the constructor itself calls showDialog.
 */
public class ContactsSection {
    public final LocaleActivity owner;
    public final Lev_ThisApplication app;
    public final AppLogger.RegistrationState settings;

    /**
     * Despite its name, it is assigned a colour: the group's theme colour, or the window
     * background colour in all-groups mode. It feeds applyStyle and the confirmation dialog. It is
     * only assigned while the main activity exists.
     */
    public Long groupId;
    public Context context;
    public Resources resources;

    public LinearLayout groupsList;
    public TextView promptText, errorText, titleView, positiveButton, locationDeniedText;
    public ToggleButton theseSettingsToggle, locationConsentToggle, heartbeatToggle, locationToggle, placeToggle;
    public ToggleButton sensorsToggle, wifiToggle, appToggle, batteryToggle, motionToggle, displayToggle, appPinToggle, sosToggle;
    public ProgressBar progressBar;
    public LevAlertDialog dialog;

    /**
     * Bitmask under edit, not the last stored value. The bits are 1 these settings, 2 heartbeat, 4
     * location, 8 place, 16 wifi, 32 app, 64 battery, 128 motion, 256 display, 512 app PIN, 1024
     * SOS and 2048 sensors. It is copied into the group's permissions only after SaveTask
     * succeeds.
     */
    public int savedFlags;
    /**
     * Checked and set by SaveTask.doInBackground so that a save started while another is running
     * returns the in-progress message instead of writing.
     */
    public boolean saveInProgress = false;
    public TabPageGroupFragment group = null;
    /**
     * Null means all-groups mode. That mode changes the title, keeps Save visible, skips the
     * unchanged check, and on success applies savedFlags to every group.
     */
    public LevActivity_Main.MobilityGroup groupItem = null;
    public LevDbSync dataAccess = null;

    /**
     * Reads the group state only while the main activity is up. It creates dataAccess before
     * showDialog because SaveTask relies on it later. Exceptions are logged, not thrown, so the
     * caller still gets an instance even if no dialog appeared.
     */
    public ContactsSection(LocaleActivity activity, LevActivity_Main.MobilityGroup localGroup) {
        context = LocaleHelper.appContext;
        resources = context.getResources();
        app = (Lev_ThisApplication) context.getApplicationContext();
        settings = app.settings;
        owner = activity;
        String methodName = ".NEW";
        String logLabel = String.format("%s%s: ", "Dialog_PrivacySettings", methodName);
        // only while the main activity is up
        if (app.mainActivity != null) {
            app.mainActivity.refreshMain();
            // set values
            groupItem = localGroup;
            if (groupItem == null) {
                // every flag except app PIN
                savedFlags = 3583;
                group = null;
            } else {
                savedFlags = localGroup.permissions;
                group = localGroup.tabPage;
            }
            // The colour is stored as a Long here; showDialog narrows it back to int for
            // applyStyle.
            if (group != null) groupId = group.themeColour;
            else groupId = (long) app.colorHelper.windowBackgroundColor;
        }
        try {
            // No connection is opened here. Each SaveTask run checks the connection and then calls
            // closeConnection itself.
            dataAccess = new LevDbSync(app.connectionFlags, app);
            showDialog();
        } catch (Exception ex) { app.logException(logLabel, ex, null); }
    }

    /**
     * Shared close path for the negative and neutral buttons, the title row and a successful save;
     * it logs the action before dismissing.
     */
    public void onCloseClick() {
        String methodName = ".CloseClick";
        String logLabel = String.format("%s%s: ", "Dialog_PrivacySettings", methodName);
        try {
            app.logAction(logLabel, "action CloseClick", AppLogger.actionCode, logLabel.hashCode());
            dialog.dismiss();
        } catch (Exception ex) { app.logException(logLabel, ex, null); }
    }

    /**
     * In all-groups mode there is no stored mask to compare against, so a save always runs. For a
     * single group, an unchanged mask starts no task.
     */
    public void onSaveClick() {
        String methodName = ".SaveClick";
        String logLabel = String.format("%s%s: ", "Dialog_PrivacySettings", methodName);
        try {
            app.logAction(logLabel, "action SaveClick", AppLogger.actionCode, logLabel.hashCode());
            // only go on if it changed
            if (groupItem == null || (savedFlags != groupItem.permissions)) {
                // start the save task
                SaveTask updateTask = new SaveTask();
                updateTask.execute("");
            }
        } catch (Exception ex) { app.logException(logLabel, ex, null); }
    }

    /**
     * Builds and shows the dialog first, then looks up and wires the layout controls. At this
     * stage the toggles are only labelled and hidden or shown; their checked states and icons come
     * from the closing refreshToggles call.
     */
    public void showDialog() {
        String methodName = ".showDialog";
        String logLabel = String.format("%s%s: ", "Dialog_PrivacySettings", methodName);
        try {
            // refresh context and resources
            context = LocaleHelper.appContext;
            resources = context.getResources();
            // build title
            String dlgTitle;
            // Two-line title: the group description, or the all-groups label, above the
            // privacy-settings title. setSingleLine(false) further down lets both lines show.
            if (groupItem != null) dlgTitle = String.format("%s\n%s", groupItem.description, resources.getString(R.string.privacy_settings_title));
            else dlgTitle = String.format("%s\n%s", resources.getString(R.string.group_menu_all_groups), resources.getString(R.string.privacy_settings_title));
            String btnSaveLabel = resources.getString(R.string.btn_save);
            // get view for dialog
            dialog = new LevAlertDialog(owner, R.layout.dialog_privacy_settings);
            View scrollView = dialog.contentView;
            AlertDialog.Builder builder = dialog.builder;
            // The builder gets no title of its own; the layout's tvTitleText carries dlgTitle
            // instead.
            builder.P.mTitle = null;
            builder.P.mView = scrollView;
            // add buttons
            builder.setPositiveButton(null, null);
            builder.setNegativeButton(null, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    onCloseClick();
                }
            });
            builder.setNeutralButton(null, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    onCloseClick();
                }
            });
            dialog.dialog = builder.create();
            dialog.show();
            LinearLayout privacySettingsList = (LinearLayout) scrollView.findViewById(R.id.llPrivacySettings);
            // applyStyle takes an int, so the Long colour is narrowed with intValue; a null
            // groupId fails here and is caught by the outer handler.
            dialog.applyStyle(groupId.intValue());
            // create view and bind controls
            dialog.titleView.setSingleLine(false);
            dialog.titleView.setTextSize(16);
            dialog.positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onSaveClick();
                }
            });
            dialog.titleView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            // Converts 6 dp to pixels. At density 2.0 this gives 12 px of padding on each side.
            int padding = (int) (6 * dialog.owner.displayMetrics.density);
            dialog.titleLayout.setPadding(padding, padding, padding, padding);
            dialog.dialog.setIcon(R.drawable.share_32);
            {
                // Error text, prompt and progress bar start hidden; only SaveTask makes them
                // visible.
                errorText = (TextView) scrollView.findViewById(R.id.txtError);
                errorText.setVisibility(View.GONE);
                promptText = (TextView) scrollView.findViewById(R.id.txtPrompt);
                promptText.setVisibility(View.GONE);
                progressBar = (ProgressBar) scrollView.findViewById(R.id.progressBar);
                progressBar.setVisibility(View.GONE);
                titleView = (TextView) scrollView.findViewById(R.id.tvTitleText);
                titleView.setText(dlgTitle);
                LinearLayout titleRow = (LinearLayout) scrollView.findViewById(R.id.llTitleRow);
                // Tapping the title row closes the dialog just like the negative button.
                titleRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onCloseClick();
                    }
                });
                // There are two save targets, dialog.positiveButton and the layout's
                // tvDialogPositive. Both call onSaveClick, and SaveTask shows and hides both.
                LinearLayout buttonBar = (LinearLayout) scrollView.findViewById(R.id.llButtonBar);
                buttonBar.setVisibility(View.VISIBLE);
                positiveButton = (TextView) scrollView.findViewById(R.id.tvDialogPositive);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onSaveClick();
                    }
                });
                positiveButton.setVisibility(View.VISIBLE);
            }
            groupsList = (LinearLayout) scrollView.findViewById(R.id.llPrivacySettingsList);
            groupsList.setVisibility(View.VISIBLE);
            {
                // location consent menu item
                locationConsentToggle = (ToggleButton) scrollView.findViewById(R.id.tbDialogPrivacyLocationConsent);
                String consentTitle = resources.getString(R.string.group_menu_location_consent_title);
                String consentShare = resources.getString(R.string.group_menu_location_consent_share_in_your_groups);
                app.setToggleText(locationConsentToggle, String.format("%s\n%s", consentTitle, consentShare));
                // Closes this dialog and hands consent over to the main activity. It opens the
                // navigation drawer and performs a click on that activity's own consent toggle.
                locationConsentToggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        // invoke into drawer menu
                        LevActivity_Main mainActivity = app.mainActivity;
                        mainActivity.drawerLayout.openDrawer(mainActivity.menuNavView, true);
                        app.mainActivity.locationConsentToggle.performClick();
                    }
                });
                // checked when location consent is already given
                boolean needConsent = app.needsLocationConsent();
                // The checked state is set while the toggle is still hidden; refreshToggles makes
                // it visible only while consent is still needed.
                locationConsentToggle.setChecked(!needConsent);
                app.setToggleIcon(locationConsentToggle);
                locationConsentToggle.setVisibility(View.GONE);
                // location consent denied warning text
                locationDeniedText = (TextView) scrollView.findViewById(R.id.txtLocationConsentDenied);
                locationDeniedText.setVisibility(View.GONE);
                // The leading "* " matches the " *" suffix that refreshToggles adds to checked
                // location-related labels while consent is missing.
                locationDeniedText.setText(String.format("* %s", resources.getString(R.string.group_menu_location_consent_denied)));
                // This and the heartbeat toggle stay hidden. Because refreshToggles forces both
                // on, every mask built by onToggleChanged contains bits 1 and 2.
                theseSettingsToggle = (ToggleButton) scrollView.findViewById(R.id.tbPrivacyTheseSettings);
                theseSettingsToggle.setVisibility(View.GONE);
                theseSettingsToggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ToggleButton toggle = (ToggleButton) view;
                        app.setToggleIcon(toggle);
                        onToggleChanged();
                    }
                });
                heartbeatToggle = (ToggleButton) scrollView.findViewById(R.id.tbPrivacyHeartbeat);
                heartbeatToggle.setVisibility(View.GONE);
                heartbeatToggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ToggleButton toggle = (ToggleButton) view;
                        app.setToggleIcon(toggle);
                        onToggleChanged();
                    }
                });
                locationToggle = (ToggleButton) scrollView.findViewById(R.id.tbPrivacyLocation);
                // Location drives place and sensors. After any consent rollback, both follow its
                // checked state, so switching location off also clears bits 8 and 2048 in the
                // rebuilt mask.
                locationToggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // if turning on, prompt for consent
                        ToggleButton toggle = (ToggleButton) view;
                        if (toggle.isChecked()) {
                            // A true return makes the handler switch the toggle back off before
                            // the flags are collected, so bit 4 stays clear.
                            boolean failed = app.promptForLocationConsent(resources, app.mainActivity, false);
                            if (failed) toggle.setChecked(false);
                        }
                        placeToggle.setChecked(toggle.isChecked());
                        app.setToggleIcon(placeToggle);
                        sensorsToggle.setChecked(toggle.isChecked());
                        app.setToggleIcon(sensorsToggle);
                        app.setToggleIcon(toggle);
                        onToggleChanged();
                    }
                });
                placeToggle = (ToggleButton) scrollView.findViewById(R.id.tbPrivacyPlace);
                placeToggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // if turning on, prompt for consent
                        ToggleButton toggle = (ToggleButton) view;
                        // Turning place on also turns location on, but turning place off leaves
                        // location alone. Example: with both off, clicking place with consent
                        // granted sets bits 4 and 8 at once.
                        if (toggle.isChecked()) {
                            boolean failed = app.promptForLocationConsent(resources, app.mainActivity, false);
                            if (failed) toggle.setChecked(false);
                            locationToggle.setChecked(toggle.isChecked());
                            app.setToggleIcon(locationToggle);
                        }
                        app.setToggleIcon(toggle);
                        onToggleChanged();
                    }
                });
                sensorsToggle = (ToggleButton) scrollView.findViewById(R.id.tbPrivacySensors);
                sensorsToggle.setVisibility(View.GONE);
                sensorsToggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // if turning on, prompt for consent
                        ToggleButton toggle = (ToggleButton) view;
                        // Follows the same pattern as place: switching on also sets location (bit
                        // 4), while switching off changes only bit 2048. This toggle is hidden,
                        // and its label is folded into the location text.
                        if (toggle.isChecked()) {
                            boolean failed = app.promptForLocationConsent(resources, app.mainActivity, false);
                            if (failed) toggle.setChecked(false);
                            locationToggle.setChecked(toggle.isChecked());
                            app.setToggleIcon(locationToggle);
                        }
                        app.setToggleIcon(toggle);
                        onToggleChanged();
                    }
                });
                wifiToggle = (ToggleButton) scrollView.findViewById(R.id.tbPrivacyWifi);
                wifiToggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ToggleButton toggle = (ToggleButton) view;
                        app.setToggleIcon(toggle);
                        onToggleChanged();
                    }
                });
                appToggle = (ToggleButton) scrollView.findViewById(R.id.tbPrivacyApp);
                appToggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ToggleButton toggle = (ToggleButton) view;
                        app.setToggleIcon(toggle);
                        onToggleChanged();
                    }
                });
                batteryToggle = (ToggleButton) scrollView.findViewById(R.id.tbPrivacyBattery);
                batteryToggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ToggleButton toggle = (ToggleButton) view;
                        app.setToggleIcon(toggle);
                        onToggleChanged();
                    }
                });
                motionToggle = (ToggleButton) scrollView.findViewById(R.id.tbPrivacyMotion);
                motionToggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ToggleButton toggle = (ToggleButton) view;
                        app.setToggleIcon(toggle);
                        onToggleChanged();
                    }
                });
                displayToggle = (ToggleButton) scrollView.findViewById(R.id.tbPrivacyDisplay);
                displayToggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ToggleButton toggle = (ToggleButton) view;
                        app.setToggleIcon(toggle);
                        onToggleChanged();
                    }
                });
                appPinToggle = (ToggleButton) scrollView.findViewById(R.id.tbPrivacyAppAccessPIN);
                appPinToggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ToggleButton toggle = (ToggleButton) view;
                        app.setToggleIcon(toggle);
                        onToggleChanged();
                    }
                });
                sosToggle = (ToggleButton) scrollView.findViewById(R.id.tbPrivacySOS);
                sosToggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ToggleButton toggle = (ToggleButton) view;
                        app.setToggleIcon(toggle);
                        onToggleChanged();
                    }
                });
            }
            // Must run after every toggle field is assigned, because refreshToggles dereferences
            // all of them.
            refreshToggles();
        } catch (Exception ex) {
            app.logException(logLabel, ex, null);
        }
    }

    /**
     * Paints each toggle from savedFlags, testing one bit with hasAnyFlag, rather than from its
     * current checked state. Callers must therefore update savedFlags first. It also decides label
     * suffixes, end icons and Save visibility.
     */
    public void refreshToggles() {
        int flags = savedFlags;
        boolean needsLocationConsent = app.needsLocationConsent();
        // The consent shortcut and the denial note show together, exactly when
        // app.needsLocationConsent() is true.
        locationConsentToggle.setVisibility(needsLocationConsent ? View.VISIBLE : View.GONE);
        locationDeniedText.setVisibility(needsLocationConsent ? View.VISIBLE : View.GONE);
        // Forced on regardless of savedFlags, so a stored mask without bit 1 or 2 gains those bits
        // at the next onToggleChanged.
        theseSettingsToggle.setChecked(true);
        app.setToggleIcon(theseSettingsToggle);
        setStateDrawable(theseSettingsToggle, app.colorHelper.strikeoutShareDrawable24, app.colorHelper.shareDrawable24);
        heartbeatToggle.setChecked(true);
        app.setToggleIcon(heartbeatToggle);
        setStateDrawable(heartbeatToggle, app.colorHelper.strikeoutHeartDrawable24, app.colorHelper.heartEmptyDrawable24);
        locationToggle.setChecked(app.hasAnyFlag(flags, 4));
        app.setToggleIcon(locationToggle);
        // For location, place, sensors and wifi, the normal end icon shows only when the toggle is
        // on and consent is not needed; otherwise the struck-out icon shows. Example: location on
        // with consent missing gives the struck-out GPS icon and a " *" on the label.
        setEndDrawable(locationToggle, (!needsLocationConsent && locationToggle.isChecked() ? app.colorHelper.gpsFixDrawable24 : app.colorHelper.strikeoutGpsFixDrawable24));
        String location = resources.getString(R.string.privacy_settings_location);
        location = String.format("%s%s", location, needsLocationConsent && locationToggle.isChecked() ? " *" : "");
        // append sensors
        if ((app.hasDeviceFeature || app.deviceFeatures.hasSensors) && Build.VERSION.SDK_INT >= 21)
            location = String.format("%s\n + %s", location, resources.getString(R.string.privacy_settings_sensors));
        app.setToggleText(locationToggle, location);
        // place
        placeToggle.setChecked(app.hasAnyFlag(flags, 8));
        app.setToggleIcon(placeToggle);
        setEndDrawable(placeToggle, (!needsLocationConsent && placeToggle.isChecked() ? app.colorHelper.geofenceDrawable24 : app.colorHelper.strikeoutGeofenceDrawable24));
        String place = resources.getString(R.string.privacy_settings_place);
        place = String.format("%s%s", place, needsLocationConsent && placeToggle.isChecked() ? " *" : "");
        app.setToggleText(placeToggle, place);
        // other sensors
        sensorsToggle.setChecked(app.hasAnyFlag(flags, 2048));
        app.setToggleIcon(sensorsToggle);
        setEndDrawable(sensorsToggle, (!needsLocationConsent && sensorsToggle.isChecked() ? app.colorHelper.sensorDrawable24 : app.colorHelper.strikeoutSensorDrawable24));
        String sensors = resources.getString(R.string.privacy_settings_sensors);
        sensors = String.format("%s%s", sensors, needsLocationConsent && sensorsToggle.isChecked() ? " *" : "");
        app.setToggleText(sensorsToggle, sensors);
        wifiToggle.setChecked(app.hasAnyFlag(flags, 16));
        app.setToggleIcon(wifiToggle);
        setEndDrawable(wifiToggle, (!needsLocationConsent && wifiToggle.isChecked() ? app.colorHelper.networkDrawable24 : app.colorHelper.strikeoutNetworkDrawable24));
        String wifi = resources.getString(R.string.privacy_settings_wifi);
        wifi = String.format("%s%s", wifi, needsLocationConsent && wifiToggle.isChecked() ? " *" : "");
        app.setToggleText(wifiToggle, wifi);
        appToggle.setChecked(app.hasAnyFlag(flags, 32));
        app.setToggleIcon(appToggle);
        // The remaining toggles ignore consent; setStateDrawable picks their icon from the checked
        // state just set.
        setStateDrawable(appToggle, app.colorHelper.strikeoutAppLogoffDrawable24, app.colorHelper.appLogoffDrawable24);
        batteryToggle.setChecked(app.hasAnyFlag(flags, 64));
        app.setToggleIcon(batteryToggle);
        setStateDrawable(batteryToggle, app.colorHelper.strikeoutBatteryDrawable24, app.colorHelper.batteryChargingDrawable24);
        motionToggle.setChecked(app.hasAnyFlag(flags, 128));
        app.setToggleIcon(motionToggle);
        setStateDrawable(motionToggle, app.colorHelper.strikeoutSmartphoneDrawable24, app.colorHelper.smartphoneMovDrawable24);
        displayToggle.setChecked(app.hasAnyFlag(flags, 256));
        app.setToggleIcon(displayToggle);
        setStateDrawable(displayToggle, app.colorHelper.strikeoutScreenOnDrawable24, app.colorHelper.screenOnDrawable);
        appPinToggle.setChecked(app.hasAnyFlag(flags, 512));
        app.setToggleIcon(appPinToggle);
        setStateDrawable(appPinToggle, app.colorHelper.strikeoutCombiLockDrawable24, app.colorHelper.combiLockDrawable24);
        sosToggle.setChecked(app.hasAnyFlag(flags, 1024));
        app.setToggleIcon(sosToggle);
        setStateDrawable(sosToggle, app.colorHelper.strikeoutSosDrawable24, app.colorHelper.sosDrawable24);
        // save button visible only if changed
        if (groupItem == null) {
            dialog.positiveButton.setVisibility(View.VISIBLE);
            positiveButton.setVisibility(View.VISIBLE);
        } else {
            boolean changed = (savedFlags != groupItem.permissions);
            dialog.positiveButton.setVisibility((changed ? View.VISIBLE : View.GONE));
        }
    }

    /**
     * Rebuilds the mask from scratch, so only bits of checked toggles survive. Example: with only
     * location and wifi checked besides the two forced bits, the mask is 1 + 2 + 4 + 16 = 23.
     */
    public void onToggleChanged() {
        // collect the privacy bit flags from the toggles
        int flags = 0;
        if (theseSettingsToggle.isChecked()) flags |= 1;
        if (heartbeatToggle.isChecked()) flags |= 2;
        if (locationToggle.isChecked()) flags |= 4;
        if (placeToggle.isChecked()) flags |= 8;
        if (sensorsToggle.isChecked()) flags |= 2048;
        if (wifiToggle.isChecked()) flags |= 16;
        if (appToggle.isChecked()) flags |= 32;
        if (batteryToggle.isChecked()) flags |= 64;
        if (motionToggle.isChecked()) flags |= 128;
        if (displayToggle.isChecked()) flags |= 256;
        if (appPinToggle.isChecked()) flags |= 512;
        if (sosToggle.isChecked()) flags |= 1024;
        savedFlags = flags;
        // save button visible only if changed
        if (groupItem == null) {
            dialog.positiveButton.setVisibility(View.VISIBLE);
            positiveButton.setVisibility(View.VISIBLE);
        } else {
            boolean changed = (savedFlags != groupItem.permissions);
            dialog.positiveButton.setVisibility((changed ? View.VISIBLE : View.GONE));
        }
        // Repaints from the new mask so that labels, " *" marks, icons and Save visibility match
        // it.
        refreshToggles();
    }

    /**
     * getCompoundDrawables returns left, top, right and bottom in that order. Only index 2 (right)
     * is replaced; the other three are kept, and each drawable is sized to its intrinsic bounds.
     */
    public void setEndDrawable(ToggleButton button, Drawable endDrawable) {
        Drawable[] currentDrawables = button.getCompoundDrawables();
        button.setCompoundDrawablesWithIntrinsicBounds(currentDrawables[0], currentDrawables[1], endDrawable, currentDrawables[3]);
    }

    /**
     * Reads isChecked to choose the image, so it must be called after setChecked.
     */
    public void setStateDrawable(ToggleButton button, Drawable offDrawable, Drawable onDrawable) {
        Drawable[] currentDrawables = button.getCompoundDrawables();
        Drawable endDrawable = (button.isChecked() ? onDrawable : offDrawable);
        button.setCompoundDrawablesWithIntrinsicBounds(currentDrawables[0], currentDrawables[1], endDrawable, currentDrawables[3]);
    }

    // AsyncTask to save the privacy flags to the server
    public class SaveTask extends AsyncTask<String, Integer, String> {
        /**
         * Stays null unless setPrivacyConsentFlags returned a value. When doInBackground returns
         * null, this is always non-null, because a null result sets an error.
         */
        public DbTmmService.CallResult result;

        /**
         * Returns null on success, or else a localised message for the UI thread. The argument
         * passed to execute plays no part in the save.
         */
        @Override
        public String doInBackground(String... urls) {
            String methodName = ".DB_SaveTask.doInBackground";
            String logLabel = String.format("%s%s: ", "Dialog_PrivacySettings", methodName);
            // anything returned from here is an error message
            String error = null;
            try {
                // avoid saving over ourselves
                if (saveInProgress) error = resources.getString(R.string.toast_save_in_progress);
                else {
                    saveInProgress = true;
                    // open database, and update
                    boolean connected = dataAccess.checkConnection(logLabel);
                    if (connected) {
                        // A null groupItem (all-groups mode) is passed through unchanged with the
                        // edited mask.
                        result = dataAccess.setPrivacyConsentFlags(groupItem, savedFlags);
                        if (result == null) error = resources.getString(R.string.toast_problem_database);
                    } else error = resources.getString(R.string.toast_no_network);
                }
            } catch (Exception ex) {
                error = resources.getString(R.string.toast_problem_network);
                app.logException(logLabel, ex, null);
            } finally {
                // closeConnection runs on every path, including when the in-progress guard skipped
                // the check or the check failed.
                dataAccess.closeConnection(logLabel);
            }
            // Reached on every path, because the catch block logs and does not rethrow.
            saveInProgress = false;
            return error;
        }

        @Override
        public void onPreExecute() {
            // skip after app shutdown
            String methodName = ".DB_SaveTask.onPreExecute";
            String logLabel = String.format("%s%s: ", "Dialog_PrivacySettings", methodName);
            // If the main activity is gone, the UI is left untouched while doInBackground still
            // runs.
            if (app.mainActivity == null) return;
            try {
                // hide list and show progress
                groupsList.setVisibility(View.GONE);
                String toastError = resources.getString(R.string.toast_saving);
                progressBar.setVisibility(View.VISIBLE);
                promptText.setVisibility(View.VISIBLE);
                promptText.setText(toastError);
                // prefix for the result message
                errorText.setHint(resources.getString(R.string.btn_save));

                // hide dialog buttons
                dialog.positiveButton.setVisibility(View.GONE);
                positiveButton.setVisibility(View.GONE);
            } catch (Exception ex) { app.logException(logLabel, ex, null); }
        }

        @Override
        public void onPostExecute(String error) {
            String methodName = ".DB_SaveTask.onPostExecute";
            String logLabel = String.format("%s%s: ", "Dialog_PrivacySettings", methodName);
            // skip after app shutdown
            if (app.mainActivity == null) return;
            try {
                // hide progress
                progressBar.setVisibility(View.GONE);
                promptText.setVisibility(View.GONE);
                groupsList.setVisibility(View.GONE);
                // hide dialog buttons
                dialog.positiveButton.setVisibility(View.GONE);
                // The negative button is hidden from here on; the failure paths bring back only
                // the save buttons.
                dialog.negativeButton.setVisibility(View.GONE);
                positiveButton.setVisibility(View.GONE);
                // Three outcomes follow. A local error message leaves the list hidden. A server
                // reply with code ≤ 0 shows the server text and brings the list back. Anything
                // else counts as success.
                if (error != null) {
                    // show error
                    errorText.setVisibility(View.VISIBLE);
                    CharSequence hint = errorText.getHint();
                    if (hint == null) hint = "";
                    errorText.setText(hint.toString() + ": " + error);
                    // show dialog buttons
                    dialog.positiveButton.setVisibility(View.VISIBLE);
                    positiveButton.setVisibility(View.VISIBLE);
                } else {
                    // result is non-null here, because a null error is only returned after a
                    // non-null reply.
                    if (result.code <= 0) {
                        // show error
                        errorText.setVisibility(View.VISIBLE);
                        CharSequence hint = errorText.getHint();
                        if (hint == null) hint = "";
                        errorText.setText(hint.toString() + ": " + result.text);
                        // show buttons and list again
                        groupsList.setVisibility(View.VISIBLE);
                        dialog.positiveButton.setVisibility(View.VISIBLE);
                        positiveButton.setVisibility(View.VISIBLE);
                    } else {
                        // show success
                        errorText.setVisibility(View.VISIBLE);
                        CharSequence hint = errorText.getHint();
                        if (hint == null) hint = "";
                        String errorMessage = resources.getString(R.string.btn_ok);
                        // The success text uses a space rather than a colon, giving the Save
                        // label, a space, then the OK label.
                        errorText.setText(hint.toString() + " " + errorMessage);
                        // broadcast local updates
                        if (groupItem == null) {
                            int listLen = app.mainActivity.groups.size();
                            for (int i = 0; i < listLen; i++) {
                                LevActivity_Main.MobilityGroup localGroup = app.mainActivity.groups.get(i);
                                localGroup.permissions = savedFlags;
                                localGroup.cacheEntry.refresh(localGroup, false);
                                localGroup.mapOverlay.refresh(localGroup, false);
                                localGroup.tabPage.setGroupWaitSpinner(true);
                            }
                        } else {
                            groupItem.permissions = savedFlags;
                            groupItem.cacheEntry.refresh(groupItem, false);
                            groupItem.mapOverlay.refresh(groupItem, false);
                            groupItem.tabPage.setGroupWaitSpinner(true);
                        }
                        // reload the groups
                        app.groupsLoaded = false;
                        app.getMyActiveGroups(logLabel, false);
                        // confirm
                        new ConfirmDialog2(titleView.getText().toString(), null, null, errorText.getText().toString(), null, null, null, titleView.getCompoundDrawables()[0], null, null, null, app.mainActivity, groupId);
                        // and close
                        onCloseClick();
                    }
                }
            } catch (Exception ex) {
                // Any exception while applying the result shows a generic message in promptText
                // and leaves the dialog open.
                String errorMessage = resources.getString(R.string.toast_problem_results);
                promptText.setVisibility(View.VISIBLE);
                promptText.setText(errorMessage);
                app.logException(logLabel, ex, null);
            }
        }
    }
}
