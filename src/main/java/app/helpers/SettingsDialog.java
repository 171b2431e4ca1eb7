/*
 * Builds the settings screen as a custom-view alert dialog and ties each toggle to application
 * state. The constructor resolves the context, resources and application object, then calls
 * showDialog. showDialog creates and shows the dialog, wires every toggle's click handler, calls
 * renderSettings to copy the stored state onto the toggles, and shows the dialog again. Handlers
 * write changes back through the app.registration setters, through saveUnits into shared
 * preferences, or through YesNoDialog prompts that run orientationChangeTask or renderTask. The
 * Bluetooth toggles set settingsChanged, which closeDialog reads to refresh the main activity
 * before dismissing. Exceptions raised while building the dialog are logged through
 * app.logException, not rethrown.
 */
package app.helpers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertController;
import androidx.appcompat.app.AlertDialog;

import app.database.AppLogger;
import app.database.DateUtils;

import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.levmobility.YesNoDialog;
import com.torrenia.mobility.trustedelderlycare.R;

/**
 * Keeps every toggle as a field so the click handlers, renderSettings and saveUnits share one set
 * of references. Each field stays null until showDialog reaches its findViewById call.
 * renderSettings and saveUnits dereference these fields, so they can only run after showDialog has
 * assigned all of them.
 */
public class SettingsDialog {
    public final Lev_ThisApplication app;
    public final LocaleActivity activity;
    public final DateUtils preferences;
    /**
     * Assigned here in the constructor and assigned again at the start of showDialog, both times
     * from LocaleHelper.appContext.
     */
    public Context context;
    public Resources resources;
    /**
     * Only the five Bluetooth toggle handlers set this flag. closeDialog reads it to decide
     * whether app.mainActivity.refreshState runs.
     */
    public boolean settingsChanged = false;
    /**
     * Wrapper that supplies the inflated content view and builder. Its own dialog field is filled
     * from builder.create() before show is called.
     */
    public LevAlertDialog dialog;

    /**
     * These four toggles act as one exclusive group. The handlers only store an interval, and
     * renderSettings clears all four and then checks the one that matches intervalSeconds.
     */
    public ToggleButton interval1Min;
    public ToggleButton interval5Min;
    public ToggleButton interval15Min;
    public ToggleButton interval60Min;

    public ToggleButton showTipMenu;
    public ToggleButton changePinCode;
    public ToggleButton muteNotifications;
    public ToggleButton showSosOnStart;
    public ToggleButton syncLogOnWifiOnly;
    public LinearLayout bluetoothLayout;
    public ToggleButton sensorScanning;
    public ToggleButton blueMaestroScanning;
    public ToggleButton blueMaestroLogging;
    public ToggleButton minewScanning;
    public ToggleButton minewLogging;

    /**
     * Opens the language picker. Its label shows the current locale's language code and display
     * name.
     */
    public ToggleButton localeToggle;
    /**
     * Portrait, landscape and sensor form one exclusive group. orientationChangeTask reads which
     * of them is checked to choose the new tag.
     */
    public ToggleButton portrait;
    public ToggleButton landscape;
    public ToggleButton sensor;
    /**
     * Each units group is exclusive. Every click handler sets the whole group, then saveUnits
     * persists all eight unit flags together.
     */
    public ToggleButton unitsKilometersPerHour;
    public ToggleButton unitsMilesPerHour;
    public ToggleButton unitsMetric;
    public ToggleButton unitsMilesMeters;
    public ToggleButton unitsMilesYards;
    public ToggleButton unitsMilesFeet;
    public ToggleButton unitsCelsius;
    public ToggleButton unitsFahrenheit;

    /**
     * Runs the whole build from the constructor, so creating a SettingsDialog immediately displays
     * it. If showDialog throws, the exception is logged and construction still completes, which
     * can leave some toggle fields null.
     */
    public SettingsDialog(LocaleActivity activity) {
        this.context = LocaleHelper.appContext;
        this.resources = context.getResources();
        this.app = ((Lev_ThisApplication) context.getApplicationContext());
        this.preferences = app.dateUtils;
        this.activity = activity;

        // refresh main activity status
        if (app.mainActivity != null) app.mainActivity.refreshStatus();

        // show dialog
        try {
            showDialog();
        } catch (Exception e) {
            String TAG1 = "Dialog_Settings" + ".NEW: ";
            app.logException(TAG1, e,null);
        }
    }

    /**
     * Re-reads the stored state onto the toggles. YesNoDialog receives it in the slot next to the
     * cancel label, after orientationChangeTask. This lets a declined orientation prompt redraw
     * the exclusive group from app.currentTag, undoing the check the click handler made.
     */
    public final Runnable renderTask = new Runnable() {
        public void run() {renderSettings();}
    };

    /**
     * Order matters here. The dialog is created and shown before any findViewById lookups,
     * listeners are attached next, and renderSettings runs last, once every toggle field has been
     * assigned. Any exception stops the remaining setup and is logged under the
     * "Dialog_Settings.showDialog: " tag.
     */
    public final void showDialog() {
        String TAG = "Dialog_Settings";
        String TAG1 = TAG + ".showDialog: ";

        try {
            // Reloads the context and resources from the same source the constructor uses, so a
            // later call picks up whatever context is current at that time.
            context = LocaleHelper.appContext;
            resources = context.getResources();

            // localized strings
            String settings = resources.getString(R.string.main_menu_settings);

            // setup dialog
            dialog = new LevAlertDialog(activity, R.layout.dialog_settings);
            View view = dialog.contentView;
            AlertDialog.Builder builder = dialog.builder;
            // Writes directly into the builder's AlertParams: the title is cleared and the
            // inflated layout becomes the dialog view, replacing the standard title and message
            // areas.
            AlertController.AlertParams params = builder.P;
            params.mTitle = null;
            params.mView = view;
            LinearLayout layout = view.findViewById(R.id.llSettings);

            // every dialog button closes the dialog
            builder.setPositiveButton(null,
                    new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                            closeDialog();
                        }
                    });

            builder.setNegativeButton(null,
                    new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                            closeDialog();
                        }
                    });

            builder.setNeutralButton(null,
                    new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                            closeDialog();
                        }
                    });
            // The AlertDialog must exist in the wrapper before dialog.show() and applyStyle are
            // called.
            dialog.dialog = builder.create();

            // display dialog
            dialog.show();

            // apply style resources
            dialog.applyStyle(null);

            // setup title row
            TextView text = view.findViewById(R.id.tvTitleText);
            text.setText(settings);

            LinearLayout ll = view.findViewById(R.id.llTitleRow);
            // Tapping the title row dismisses the dialog directly instead of going through
            // closeDialog. On this path, settingsChanged does not trigger
            // app.mainActivity.refreshState.
            ll.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            // setup Tip Menu button
            showTipMenu = view.findViewById(R.id.tbShowTipMenu);
            showTipMenu.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ToggleButton tb = (ToggleButton) v;
                    app.setToggleIcon(tb);
                    app.registration.setShowTipMenu(showTipMenu.isChecked());
                }
            });
            // The row is hidden, but renderSettings still sets its checked state from
            // registration.showTipMenu.
            showTipMenu.setVisibility(View.GONE);

            // setup Change Pin Code button
            changePinCode = view.findViewById(R.id.tbChangePinCode);
            // An action button, not a setting. It closes this dialog, raises
            // registration.pinChangeRequested, and then runs the main activity's restartRunnable
            // on the current thread. renderSettings always draws it unchecked.
            changePinCode.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ToggleButton tb = (ToggleButton) v;
                    app.setToggleIcon(tb);
                    closeDialog();
                    app.registration.pinChangeRequested = true;
                    app.mainActivity.restartRunnable.run();
                }
            });

            // setup Mute Notifications button
            muteNotifications = view.findViewById(R.id.tbMuteNotifications);
            app.setToggleText(muteNotifications, resources.getString(R.string.settings_mute_notifications));
            // Below API 26 the toggle is stored as is. From API 26, the toggle is forced off,
            // false is stored, and the system's per-app notification settings screen opens for
            // this package. Settings.ACTION_APP_NOTIFICATION_SETTINGS and EXTRA_APP_PACKAGE first
            // appeared in API 26.
            muteNotifications.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ToggleButton tb = (ToggleButton) v;
                    if (Build.VERSION.SDK_INT < 26) {
                        app.setToggleIcon(tb);
                        app.registration.setMuteNotifications(muteNotifications.isChecked());
                    } else {
                        tb.setChecked(false);
                        app.setToggleIcon(tb);
                        app.registration.setMuteNotifications(muteNotifications.isChecked());

                        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                        intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
                        activity.startActivity(intent);
                    }
                }
            });

            // setup Show SOS on Start Page button
            showSosOnStart = view.findViewById(R.id.tbShowSOSonStartPage);
            showSosOnStart.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ToggleButton tb = (ToggleButton) v;
                    app.setToggleIcon(tb);
                    app.registration.setShowSosOnStart(showSosOnStart.isChecked());
                }
            });
            // Hidden, and forced on every time showDialog runs. registration.showSosOnStart is
            // therefore set to true whenever the settings dialog is built, whatever value it held
            // before.
            showSosOnStart.setVisibility(View.GONE);
            showSosOnStart.setChecked(true);
            app.setToggleIcon(showSosOnStart);
            app.registration.setShowSosOnStart(showSosOnStart.isChecked());

            // setup Sync System Log on Wifi Only button
            syncLogOnWifiOnly = view.findViewById(R.id.tbSyncSystemLogOnWifiOnly);
            // Unlike most toggles, this handler writes the registration field directly and
            // persists it itself. For example, checking it gives the log tag
            // "LevApplication.TMMClass.setSyncSystemLogOnWifiOnly: TRUE " and stores true under
            // "SyncSystemLogOnWifiOnly".
            syncLogOnWifiOnly.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ToggleButton tb = (ToggleButton) v;
                    app.setToggleIcon(tb);
                    boolean checked = syncLogOnWifiOnly.isChecked();
                    String TAG2 = String.format("%s.TMMClass.setSyncSystemLogOnWifiOnly: %s ", "LevApplication",
                            checked ? "TRUE" : "FALSE");
                    app.registration.syncLogOnWifiOnly = checked;
                    // commit() writes synchronously on the calling UI thread. Its boolean result
                    // is not checked.
                    app.prefs.edit().putBoolean("SyncSystemLogOnWifiOnly", app.registration.syncLogOnWifiOnly).commit();
                    app.log(TAG2,
                            "action setSyncSystemLogOnWifiOnly - SyncSystemLogOnWifiOnly = "
                                    .concat(!app.registration.syncLogOnWifiOnly ? "FALSE" : "TRUE"),
                            AppLogger.CATEGORY_SETTINGS);
                }
            });

            // setup Bluetooth devices
            bluetoothLayout = view.findViewById(R.id.llSettingsBluetooth);

            // Labels are set on all five Bluetooth toggles whether or not the feature check below
            // passes. Click handlers are attached only inside that check.
            sensorScanning = view.findViewById(R.id.tbSensorScanning);
            String str = resources.getString(R.string.settings_sensor) + " " +
                    resources.getString(R.string.settings_scanning);
            app.setToggleText(sensorScanning,str);

            blueMaestroScanning = view.findViewById(R.id.tbBlueMaestroScanning);
            str = resources.getString(R.string.settings_bluemaestro) + " " +
                    resources.getString(R.string.settings_scanning);
            app.setToggleText(blueMaestroScanning,str);

            blueMaestroLogging = view.findViewById(R.id.tbBlueMaestroLogging);
            str = resources.getString(R.string.settings_bluemaestro) + " " +
                    resources.getString(R.string.settings_logging);
            app.setToggleText(blueMaestroLogging,str);

            minewScanning = view.findViewById(R.id.tbMinewScanning);
            str = resources.getString(R.string.settings_minew) + " " +
                    resources.getString(R.string.settings_scanning);
            app.setToggleText(minewScanning,str);

            minewLogging = view.findViewById(R.id.tbMinewLogging);
            str = resources.getString(R.string.settings_minew) + " " +
                    resources.getString(R.string.settings_logging);
            app.setToggleText(minewLogging,str);

            // If neither app.hasDeviceFeature nor deviceInfo.supported is true, the whole
            // Bluetooth block is hidden and its toggles get no listeners. If either is true, the
            // block still shows only on API 21 (LOLLIPOP) or later.
            if (app.hasDeviceFeature || app.deviceInfo.supported) {

                // setup Scan for Bluetooth Devices button
                sensorScanning.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        ToggleButton tb = (ToggleButton) v;
                        app.setToggleIcon(tb);
                        app.registration.setSensorScanning(sensorScanning.isChecked());
                        settingsChanged = true;
                        renderSettings();
                    }
                });

                blueMaestroScanning.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        ToggleButton tb = (ToggleButton) v;
                        app.setToggleIcon(tb);
                        app.registration.setBlueMaestroScanning(blueMaestroScanning.isChecked());
                        settingsChanged = true;
                        renderSettings();
                    }
                });

                blueMaestroLogging.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        ToggleButton tb = (ToggleButton) v;
                        app.setToggleIcon(tb);
                        app.registration.setBlueMaestroLogging(blueMaestroLogging.isChecked());
                        settingsChanged = true;
                        renderSettings();
                    }
                });

                minewScanning.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        ToggleButton tb = (ToggleButton) v;
                        app.setToggleIcon(tb);
                        app.registration.setMinewScanning(minewScanning.isChecked());
                        settingsChanged = true;
                        renderSettings();
                    }
                });

                minewLogging.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        ToggleButton tb = (ToggleButton) v;
                        app.setToggleIcon(tb);
                        app.registration.setMinewLogging(minewLogging.isChecked());
                        settingsChanged = true;
                        renderSettings();
                    }
                });

                int visibility = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                        ? View.VISIBLE : View.GONE);
                bluetoothLayout.setVisibility(visibility);

            } else bluetoothLayout.setVisibility(View.GONE);

            // Update Frequency group
            interval1Min = view.findViewById(R.id.tb1min);
            // The interval handlers store seconds only. For example, a tap on the 15-minute toggle
            // stores 900, renderSettings computes 900 / 60 = 15, and interval15Min ends up as the
            // only checked toggle.
            interval1Min.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    app.registration.setIntervalSeconds(60);
                    renderSettings();
                }
            });

            interval5Min = view.findViewById(R.id.tb5min);
            interval5Min.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    app.registration.setIntervalSeconds(300);
                    renderSettings();
                }
            });

            interval15Min = view.findViewById(R.id.tb15min);
            interval15Min.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    app.registration.setIntervalSeconds(900);
                    renderSettings();
                }
            });

            interval60Min = view.findViewById(R.id.tb60min);
            interval60Min.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    app.registration.setIntervalSeconds(3600);
                    renderSettings();
                }
            });

            // setup Screen Orientation group
            layout = view.findViewById(R.id.llSettingsOrientation);
            layout.setVisibility(View.VISIBLE);

            // setup Update group
            layout = view.findViewById(R.id.llSettingsUpdate);
            layout.setVisibility(View.VISIBLE);

            // setup Units group
            layout = view.findViewById(R.id.llSettingsUnits);
            layout.setVisibility(View.VISIBLE);

            // setup Other group
            layout = view.findViewById(R.id.llSettingsOther);
            layout.setVisibility(View.VISIBLE);

            // setup View Mode group
            layout = view.findViewById(R.id.llGroupViewMode);
            layout.setVisibility(View.GONE);

            // setup Time Format group
            layout = view.findViewById(R.id.llTimeFormat);
            layout.setVisibility(View.GONE);

            // setup Change Locale button
            localeToggle = view.findViewById(R.id.tb_locale);
            // Logs the press, unchecks the toggle so it never stays lit, and constructs the
            // language picker with app.mainActivity. Only then does it close this dialog through
            // closeDialog.
            localeToggle.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    app.logAction(TAG1, "pressed tb_locale", AppLogger.CATEGORY_UI, R.id.tb_locale);
                    localeToggle.setChecked(false);
                    ActorPickerDialog dlgLocale = new ActorPickerDialog(
                            resources.getString(R.string.dialog_locale_select_language),
                            app.mainActivity, false, true);
                    closeDialog();
                }
            });
            localeToggle.setEnabled(true);
            localeToggle.setVisibility(View.VISIBLE);
            localeToggle.setChecked(false);
            // Formats the label with app.locale. For example, an English locale gives "en :
            // English".
            str = String.format(app.locale,"%s : %s", app.locale.getLanguage(),
                    app.locale.getDisplayLanguage(app.locale));
            app.setToggleText(localeToggle,str);

            portrait = view.findViewById(R.id.tbPortrait);
            landscape = view.findViewById(R.id.tbLandscape);
            sensor = view.findViewById(R.id.tbSensor);

            // Each orientation handler checks its own toggle at once, before asking for
            // confirmation. orientationChangeTask reads landscape and sensor from these toggles,
            // so this preview check is how the choice reaches it. If the prompt is declined,
            // renderTask restores the group from app.currentTag.
            portrait.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    portrait.setChecked(true);
                    landscape.setChecked(false);
                    sensor.setChecked(false);
                    app.refreshToggle(portrait);
                    app.refreshToggle(landscape);
                    app.refreshToggle(sensor);

                    // Fills the localized "set orientation to" template with the name of the
                    // chosen orientation. The same title, buttons and actions are used by all
                    // three orientation handlers.
                    String message = String.format(resources.getString(R.string.settings_set_orientation_to),
                            resources.getString(R.string.settings_orientation_portrait));
                    new YesNoDialog(
                            resources.getString(R.string.settings_screen_orientation),
                            null,
                            message,
                            null,
                            resources.getString(R.string.btn_set), null,
                            resources.getString(R.string.btn_cancel),
                            orientationChangeTask, null, renderTask, app.mainActivity, null);
                }
            });

            landscape.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    portrait.setChecked(false);
                    landscape.setChecked(true);
                    sensor.setChecked(false);
                    app.refreshToggle(portrait);
                    app.refreshToggle(landscape);
                    app.refreshToggle(sensor);

                    String message = String.format(resources.getString(R.string.settings_set_orientation_to),
                            resources.getString(R.string.settings_orientation_landscape));
                    new YesNoDialog(
                            resources.getString(R.string.settings_screen_orientation),
                            null,
                            message,
                            null,
                            resources.getString(R.string.btn_set), null,
                            resources.getString(R.string.btn_cancel),
                            orientationChangeTask, null, renderTask, app.mainActivity, null);
                }
            });

            sensor.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    portrait.setChecked(false);
                    landscape.setChecked(false);
                    sensor.setChecked(true);
                    app.refreshToggle(portrait);
                    app.refreshToggle(landscape);
                    app.refreshToggle(sensor);

                    String message = String.format(resources.getString(R.string.settings_set_orientation_to),
                            resources.getString(R.string.settings_orientation_sensor));
                    new YesNoDialog(
                            resources.getString(R.string.settings_screen_orientation),
                            null,
                            message,
                            null,
                            resources.getString(R.string.btn_set), null,
                            resources.getString(R.string.btn_cancel),
                            orientationChangeTask, null, renderTask, app.mainActivity, null);
                }
            });

            unitsKilometersPerHour = view.findViewById(R.id.tbUnitsKilometersPerHour);
            unitsMilesPerHour = view.findViewById(R.id.tbUnitsMilesPerHour);

            // The speed pair stays exclusive by setting both states explicitly, so tapping the
            // already-checked toggle leaves it checked instead of clearing it. The handler then
            // redraws both toggles and persists all units.
            unitsKilometersPerHour.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    unitsKilometersPerHour.setChecked(true);
                    unitsMilesPerHour.setChecked(false);
                    app.refreshToggle(unitsKilometersPerHour);
                    app.refreshToggle(unitsMilesPerHour);
                    saveUnits();
                }
            });

            unitsMilesPerHour.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    unitsKilometersPerHour.setChecked(false);
                    unitsMilesPerHour.setChecked(true);
                    app.refreshToggle(unitsKilometersPerHour);
                    app.refreshToggle(unitsMilesPerHour);
                    saveUnits();
                }
            });

            // Each distance label joins two localized unit strings with a newline, so the toggle
            // shows two lines.
            unitsMetric = view.findViewById(R.id.tbUnitsMetric);
            str = String.format("%s\n%s",
                    resources.getString(R.string.units_dist_km),
                    resources.getString(R.string.units_dist_m));
            app.setToggleText(unitsMetric, str);
            // Each distance handler sets all four distance toggles, leaving only its own checked,
            // then refreshes all four and saves. Every pairing handler follows the same
            // set-refresh-save order, so saveUnits always reads a consistent group.
            unitsMetric.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    unitsMetric.setChecked(true);
                    unitsMilesMeters.setChecked(false);
                    unitsMilesYards.setChecked(false);
                    unitsMilesFeet.setChecked(false);
                    app.refreshToggle(unitsMetric);
                    app.refreshToggle(unitsMilesMeters);
                    app.refreshToggle(unitsMilesYards);
                    app.refreshToggle(unitsMilesFeet);
                    saveUnits();
                }
            });

            unitsMilesMeters = view.findViewById(R.id.tbUnitsMilesMeters);
            str = String.format("%s\n%s",
                    resources.getString(R.string.units_dist_mi),
                    resources.getString(R.string.units_dist_m));
            app.setToggleText(unitsMilesMeters, str);
            unitsMilesMeters.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    unitsMetric.setChecked(false);
                    unitsMilesMeters.setChecked(true);
                    unitsMilesYards.setChecked(false);
                    unitsMilesFeet.setChecked(false);
                    app.refreshToggle(unitsMetric);
                    app.refreshToggle(unitsMilesMeters);
                    app.refreshToggle(unitsMilesYards);
                    app.refreshToggle(unitsMilesFeet);
                    saveUnits();
                }
            });

            unitsMilesYards = view.findViewById(R.id.tbUnitsMilesYards);
            str = String.format("%s\n%s",
                    resources.getString(R.string.units_dist_mi),
                    resources.getString(R.string.units_dist_yd));
            app.setToggleText(unitsMilesYards, str);
            unitsMilesYards.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    unitsMetric.setChecked(false);
                    unitsMilesMeters.setChecked(false);
                    unitsMilesYards.setChecked(true);
                    unitsMilesFeet.setChecked(false);
                    app.refreshToggle(unitsMetric);
                    app.refreshToggle(unitsMilesMeters);
                    app.refreshToggle(unitsMilesYards);
                    app.refreshToggle(unitsMilesFeet);
                    saveUnits();
                }
            });

            unitsMilesFeet = view.findViewById(R.id.tbUnitsMilesFeet);
            str = String.format("%s\n%s",
                    resources.getString(R.string.units_dist_mi),
                    resources.getString(R.string.units_dist_ft));
            app.setToggleText(unitsMilesFeet, str);
            unitsMilesFeet.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    unitsMetric.setChecked(false);
                    unitsMilesMeters.setChecked(false);
                    unitsMilesYards.setChecked(false);
                    unitsMilesFeet.setChecked(true);
                    app.refreshToggle(unitsMetric);
                    app.refreshToggle(unitsMilesMeters);
                    app.refreshToggle(unitsMilesYards);
                    app.refreshToggle(unitsMilesFeet);
                    saveUnits();
                }
            });

            // The temperature pair uses the same explicit exclusive pattern as the speed pair.
            unitsCelsius = view.findViewById(R.id.tbUnitsCelsius);
            unitsFahrenheit = view.findViewById(R.id.tbUnitsFahrenheit);

            unitsCelsius.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    unitsCelsius.setChecked(true);
                    unitsFahrenheit.setChecked(false);
                    app.refreshToggle(unitsCelsius);
                    app.refreshToggle(unitsFahrenheit);
                    saveUnits();
                }
            });

            unitsFahrenheit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    unitsCelsius.setChecked(false);
                    unitsFahrenheit.setChecked(true);
                    app.refreshToggle(unitsCelsius);
                    app.refreshToggle(unitsFahrenheit);
                    saveUnits();
                }
            });

            // render settings
            renderSettings();

            // show dialog
            dialog.show();

        } catch (Exception e) {
            // On failure, whatever was already shown stays on screen, and any toggles set up after
            // the failing step have no listeners.
            app.logException(TAG1, e,null);
        }
    }

    /**
     * Shared exit path used by the hidden buttons, the change-PIN and locale toggles, and
     * orientationChangeTask. The main activity refresh runs only when a Bluetooth setting changed
     * and a main activity exists. Dismissal always happens.
     */
    public void closeDialog() {
        if (settingsChanged) {
            if (app.mainActivity != null) app.mainActivity.refreshState();
        }
        dialog.dismiss();
    }

    /**
     * Pulls state from app.registration, app.currentTag and the app's unit flags onto the toggles.
     * It can also write state back: an unsupported interval is reset to the default. It assumes
     * every toggle field is non-null.
     */
    public void renderSettings() {
        String TAG = "Dialog_Settings";
        String TAG1 = String.format("%s.renderSettings: ",TAG);

        // render update frequency toggle buttons
        ToggleButton btn = null;
        // intervalSeconds is divided as a long and then truncated. For example, 300 gives 5, and
        // 90 gives 1, so the 1-minute toggle shows while 90 seconds stays stored. A value such as
        // 120 gives 2, which falls to the default case.
        int min = (int)(app.registration.intervalSeconds/60L);
        interval1Min.setChecked(false);
        interval5Min.setChecked(false);
        interval15Min.setChecked(false);
        interval60Min.setChecked(false);
        switch (min) {
            case 1:
                btn = interval1Min;
                break;
            case 5:
                btn = interval5Min;
                break;
            case 15:
                btn = interval15Min;
                break;
            case 60:
                btn = interval60Min;
                break;
            default:
                btn = interval5Min;
                // Rendering stores the 5-minute interval here, so opening the dialog normalizes
                // any unmatched interval to 300 seconds.
                app.registration.setIntervalSeconds(300);       // set default interval to 5 minutes
        }
        // btn is assigned in every branch of the switch, including the default, so it is never
        // null at this point.
        btn.setChecked(true);
        app.refreshToggle(interval1Min);
        app.refreshToggle(interval5Min);
        app.refreshToggle(interval15Min);
        app.refreshToggle(interval60Min);

        // render sensor scanning toggle button
        sensorScanning.setChecked(app.registration.sensorScanning);
        app.setToggleIcon(sensorScanning);

        // render Blue Maestro scanning toggle button
        blueMaestroScanning.setChecked(app.registration.blueMaestroScanning);
        app.setToggleIcon(blueMaestroScanning);

        // render Blue Maestro logging toggle button
        blueMaestroLogging.setChecked(app.registration.blueMaestroLogging);
        app.setToggleIcon(blueMaestroLogging);

        // render Blue Maestro scanning/logging dependent visibility
        blueMaestroScanning.setVisibility( (app.registration.sensorScanning ? View.VISIBLE : View.GONE) );
        blueMaestroLogging.setVisibility( (app.registration.sensorScanning && app.registration.blueMaestroScanning ? View.VISIBLE : View.GONE) );

        // render Minew scanning toggle button and visibility
        minewScanning.setChecked(app.registration.minewScanning);
        app.setToggleIcon(minewScanning);
        minewLogging.setChecked(app.registration.minewLogging);
        app.setToggleIcon(minewLogging);

        // Minew buttons are hidden
        minewScanning.setVisibility(View.GONE);
        minewLogging.setVisibility(View.GONE);

        // render Sync System Log on Wifi Only toggle button
        syncLogOnWifiOnly.setChecked(app.registration.syncLogOnWifiOnly);
        app.setToggleIcon(syncLogOnWifiOnly);

        // render Show SOS on Start Page toggle button
        showSosOnStart.setChecked(app.registration.showSosOnStart);
        app.setToggleIcon(showSosOnStart);

        // render Mute Notifications toggle button
        muteNotifications.setChecked(app.registration.muteNotifications);
        app.setToggleIcon(muteNotifications);

        // render Change Pin button
        changePinCode.setChecked(false);
        app.setToggleIcon(changePinCode);

        // render ShowTipMenu button
        showTipMenu.setChecked(app.registration.showTipMenu);
        app.setToggleIcon(showTipMenu);

        // setup Screen Orientation group
        portrait.setChecked( app.currentTag.equals("Portrait") );
        landscape.setChecked( app.currentTag.equals("Landscape") );
        sensor.setChecked( app.currentTag.equals("Sensor") );
        app.refreshToggle(portrait);
        app.refreshToggle(landscape);
        app.refreshToggle(sensor);

        // render system Units
        unitsKilometersPerHour.setChecked(app.dbReady);
        unitsMilesPerHour.setChecked(app.isUnitsMilesPerHour);
        unitsMetric.setChecked(app.isExpired);
        unitsMilesMeters.setChecked(app.isSelected);
        unitsMilesYards.setChecked(app.isHighlighted);
        unitsMilesFeet.setChecked(app.isMuted);
        unitsCelsius.setChecked(app.isLocked);
        unitsFahrenheit.setChecked(app.isHidden);   // Fahrenheit

        // refresh units toggle buttons
        app.refreshToggle(unitsKilometersPerHour);
        app.refreshToggle(unitsMilesPerHour);
        app.refreshToggle(unitsMetric);
        app.refreshToggle(unitsMilesMeters);
        app.refreshToggle(unitsMilesYards);
        app.refreshToggle(unitsMilesFeet);
        app.refreshToggle(unitsCelsius);
        app.refreshToggle(unitsFahrenheit);
    }

    /**
     * Copies all eight unit toggles into the application fields and persists them under the
     * isUnits* keys. Both steps cover the whole set, so every save rewrites all eight flags, not
     * just the group that changed.
     */
    public void saveUnits() {
        // get speed  & distance units
        app.dbReady = unitsKilometersPerHour.isChecked(); // true=km/hr, false=mi/hr
        app.isUnitsMilesPerHour = unitsMilesPerHour.isChecked();
        app.isExpired = unitsMetric.isChecked();
        app.isSelected = unitsMilesMeters.isChecked();
        app.isHighlighted = unitsMilesYards.isChecked();
        app.isMuted = unitsMilesFeet.isChecked();

        // get temperature units
        app.isLocked = unitsCelsius.isChecked();    // true when Celsius is selected
        app.isHidden = unitsFahrenheit.isChecked(); // true when Fahrenheit is selected

        // One editor and one synchronous commit write all eight keys together. The result of
        // commit() is not checked.
        SharedPreferences.Editor editor = app.prefs.edit();
        editor.putBoolean("isUnitsKilometersPerHour", app.dbReady);
        editor.putBoolean("isUnitsMilesPerHour", app.isUnitsMilesPerHour);
        editor.putBoolean("isUnitsMetric", app.isExpired);
        editor.putBoolean("isUnitsMilesMeters", app.isSelected);
        editor.putBoolean("isUnitsMilesYards", app.isHighlighted);
        editor.putBoolean("isUnitsMilesFeet", app.isMuted);
        editor.putBoolean("isUnitsCelsius", app.isLocked);
        editor.putBoolean("isUnitsFahrenheit", app.isHidden);
        editor.commit();
    }

    /**
     * Runs when the user confirms an orientation toggle, and closes the settings dialog first. The
     * chosen tag defaults to "Portrait", and a later check wins over an earlier one. The click
     * handlers leave exactly one toggle checked anyway. A change is needed when the tag differs
     * from currentTag, or unless the tag already matches the screen shape: Landscape on a
     * wider-than-tall screen, or Portrait otherwise.
     * "Sensor" therefore always counts as a change. For example, a tall screen with Sensor chosen
     * gives needsChange = true.
     */
    public final Runnable orientationChangeTask = new Runnable() {
        public void run() {
            String TAG1 = String.format("%s.RunnableChangeOrientation.run: ",
                    "Dialog_Settings");
            closeDialog();
            String newTag = "Portrait";
            if (landscape.isChecked()) newTag = "Landscape";
            if (sensor.isChecked()) newTag = "Sensor";
            // For example, on a wider-than-tall screen with currentTag "Landscape", choosing
            // Landscape makes all three terms false. needsChange is false, and nothing is saved or
            // prompted.
            boolean needsChange = ( !newTag.equals(app.currentTag) ||
                    (app.isWiderThanTall() && !newTag.equals("Landscape")) ||
                    (!app.isWiderThanTall() && !newTag.equals("Portrait")) );
            if (needsChange) {
                // set current orientation TAG even if restart is cancelled!
                if (app.startActivity != null) app.currentTag = newTag;
                if (app.mainActivity != null) app.currentTag = newTag;
                if (app.mapFragment != null) app.currentTag = newTag;

                // save new TAG to shared preferences
                SharedPreferences.Editor editor = app.prefs.edit();
                editor.putString("lp_screenorientation", newTag);
                editor.commit();

                // prompt user to restart main activity
                String message = resources.getString(R.string.settings_screen_orientation_restart);
                // Asks whether to restart. The restart option runs the main activity's
                // restartRunnable. renderTask sits in the slot paired with cancel, and it redraws
                // the toggles from the already-updated currentTag. This prompt dereferences
                // app.mainActivity to get restartRunnable.
                new YesNoDialog(
                        resources.getString(R.string.app_name), null,
                        message, null,
                        resources.getString(R.string.btn_restart),
                        null, resources.getString(R.string.btn_cancel),
                        app.mainActivity.restartRunnable, null, renderTask, app.mainActivity
                ,null);
            }
        }
    };
}
