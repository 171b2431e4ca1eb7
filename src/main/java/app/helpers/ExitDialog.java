/*
 * Builds and shows the exit dialog. The constructor picks a title and hands over to showDialog,
 * which inflates the layout through LevAlertDialog, wires its buttons and fills in the prompt, the
 * battery-optimisation warning, the lock toggle and the refresh-interval toggles. The app object
 * holds the shared state: its settings, preferences and isCharging flag set up the views, and the
 * click handlers write them back. renderSettings keeps the four interval toggles in step with
 * settings.refreshIntervalSeconds and runs after each interval change. Confirming saves whether
 * the app stays active, can lock it, refreshes the notification service and then posts onOK with a
 * 500 ms delay.
 */
package app.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

import app.database.DateUtils;

import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedelderlycare.R;

public class ExitDialog
    {
    /**
     * Wrapper created in showDialog; the click handlers use its dialog, its buttons and its
     * content view.
     */
    public LevAlertDialog dialog;
    public View exitAskPanel;

    public final Lev_ThisApplication app;
    public final DateUtils clock;
    public final LocaleActivity activity;

    public LinearLayout settingsPanel;
    public LinearLayout editPanel;
    public TextView promptText;
    public TextView positiveButton;
    public TextView batteryText;
    public TextView batteryInstructions;
    public ToggleButton fixButton;
    public ToggleButton changeButton;
    public ToggleButton oneMinuteButton;
    public ToggleButton fiveMinuteButton;
    public ToggleButton fifteenMinuteButton;
    public ToggleButton hourButton;
    public ToggleButton exitToggle;
    public ToggleButton lockToggle;
    public ProgressBar progressBar;
    public Context context;
    public Resources resources;

    /**
     * Opens the dialog at once. Any exception while building it is logged, and the object keeps
     * only the views found up to that point.
     */
    public ExitDialog(final Drawable icon, final String title, final String prompt, final String button1,
                      final String button2, final Runnable onOK, final Runnable onCancel, final Runnable onRemind,
                      LocaleActivity localeActivity)
        {
        String TAG = "Dialog_ExitAsk" + ".NEW: ";

        this.context = LocaleHelper.appContext;
        this.resources = context.getResources();

        this.app = ((Lev_ThisApplication) context.getApplicationContext());
        this.clock = app.dateUtils;
        this.activity = localeActivity;

        // Lets the main activity prepare before the dialog appears; this is skipped when there is
        // no main activity.
        if (null != app.mainActivity) app.mainActivity.prepareForDialog();

        try
            {
            String text;

            // Without a title, the exit label followed by the app name, separated by a space, is used.
            text = (null != title) ? title : String.format("%s %s", resources.getString(R.string.btn_exit), resources.getString(R.string.app_name));
            // The prompt is always the default one (refresh interval and lock): the caller's
            // prompt argument holds the exit label.
            showDialog(text, icon, null, onOK, onCancel, onRemind);
            }
        catch (Exception e)
            {
            app.logException(TAG, e, null);
            }
        }

    /**
     * Each call builds a new dialog. Preferences are written with the synchronous commit, which is
     * why the lint warning about commit is suppressed.
     */
    @SuppressLint("ApplySharedPref")
    public void showDialog(final String title, final Drawable icon, final String prompt, final Runnable onOK,
                           final Runnable onCancel, final Runnable onRemind)
        {
        String TAG = "Dialog_ExitAsk" + ".showDialog: ";
        this.context = LocaleHelper.appContext;
        this.resources = context.getResources();

        // ask about battery optimisation unless the app is already exempt from it
        this.app.isCharging = true;
        // The question is also skipped when hasZeroGroups is set, or below Android M (API 23),
        // where isIgnoringBatteryOptimizations does not exist.
        if (this.app.hasZeroGroups || (Build.VERSION.SDK_INT < Build.VERSION_CODES.M))
            {
            this.app.isCharging = false;
            }
        else
            {
            if (this.app.powerManager.isIgnoringBatteryOptimizations(this.app.packageName))
                this.app.isCharging = false;
            }
        // Stores whether the question is asked, under ask_ignore_battery_optimisation.
        app.preferences.edit().putBoolean("ask_ignore_battery_optimisation", app.isCharging).commit();

        dialog = new LevAlertDialog(activity, R.layout.dialog_exit_ask);

        View contentView = dialog.contentView;
        AlertDialog.Builder builder = dialog.builder;
        // The builder gets no title; the layout's own title row (tvTitleText below) shows it
        // instead.
        builder.P.mTitle = null;
        builder.P.mIcon = icon;
        builder.P.mView = contentView;

        // The builder buttons get null text. The positive one forwards to the layout's
        // positiveButton so both routes run the same OK logic; that field is assigned further
        // down, before any click can arrive.
        builder.setPositiveButton(null, new DialogInterface.OnClickListener()
            {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
                {
                positiveButton.performClick();
                }
            });

        // Cancel and remind each run their callback if one was given, then dismiss.
        builder.setNegativeButton(null, new DialogInterface.OnClickListener()
            {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
                {
                if (null != onCancel) onCancel.run();
                dialog.dismiss();
                }
            });

        builder.setNeutralButton(null, new DialogInterface.OnClickListener()
            {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
                {
                if (null != onRemind) onRemind.run();
                dialog.dismiss();
                }
            });

        // create must come before show, because show reads the three buttons from the created
        // dialog and applyStyle needs them.
        dialog.dialog = builder.create();
        dialog.show();

        exitAskPanel = (LinearLayout) contentView.findViewById(R.id.llExitAsk);
        dialog.applyStyle(null);

        editPanel = (LinearLayout) contentView.findViewById(R.id.llExitAskEdit);
        // Stays hidden until the change button is pressed or the battery warning needs it.
        editPanel.setVisibility(View.GONE);

        promptText = (TextView) contentView.findViewById(R.id.txtPrompt);

        String fullPrompt;
        // The default prompt is built from settings. Minutes use integer division: 300 s gives "5"
        // with the plural word, 60 s gives "1" with the singular, and 90 s also gives "1".
        if (null == prompt)
            {
            String refrsh = String.format(app.locale, "%s: %d %s", resources.getString(R.string.notification_refresh_rate),
                (int) (app.settings.refreshIntervalSeconds/60),
                (1 == (int) (app.settings.refreshIntervalSeconds/60)) ? resources.getString(R.string.notification_minute) :
                (resources.getString(R.string.notification_minutes)));
            // With the lock feature on, a second line says either that the PIN is required or the
            // HH:mm time of unlockTime + unlockDuration until which the app stays unlocked.
            if (app.settings.lockEnabled)
                {
                String unlocked;
                if (app.settings.isLocked())
                    unlocked = String.format("%s", resources.getString(R.string.keypad_6_digit_pin_required));
                else
                    unlocked = String.format("%s %s", resources.getString(R.string.notification_unlocked_until),
                        clock.formatWithPattern(app.settings.unlockTime + app.settings.unlockDuration, "HH:mm"));
                fullPrompt = String.format("\n\n%s\n%s\n\n", refrsh, unlocked);
                }
            else fullPrompt = String.format("\n\n%s\n\n", refrsh);
            }
        else fullPrompt = prompt;

        promptText.setText(fullPrompt);

        promptText.setVisibility(View.VISIBLE);

        batteryText = (TextView) contentView.findViewById(R.id.txtBatteryOptimised);
        batteryInstructions = (TextView) contentView.findViewById(R.id.txtBatteryOptimisedInstructions);
        changeButton = (ToggleButton) contentView.findViewById(R.id.tbChangeIt);
        promptText.setVisibility(View.VISIBLE);
        // Acts as a push button: it unchecks itself, then swaps the prompt for the edit panel.
        changeButton.setOnClickListener(new View.OnClickListener()
            {
            @Override
            public void onClick(View v)
                {
                ToggleButton tb = (ToggleButton) v;
                tb.setChecked(false);
                promptText.setVisibility(View.GONE);
                changeButton.setVisibility(View.GONE);
                editPanel.setVisibility(View.VISIBLE);
                }
            });

        fixButton = (ToggleButton) contentView.findViewById(R.id.tbFixIt);
        // Clears and stores the ask flag so the question is not asked again, then calls
        // openBatteryOptimizationSettings with the activity.
        fixButton.setOnClickListener(new View.OnClickListener()
            {
            @Override
            public void onClick(View v)
                {
                ToggleButton tb = (ToggleButton) v;
                tb.setChecked(false);
                app.isCharging = false;
                app.preferences.edit().putBoolean("ask_ignore_battery_optimisation", app.isCharging).commit();
                app.openBatteryOptimizationSettings(activity);
                }
            });

        // When asking, the warning text, instructions and fix button appear, and the edit panel
        // opens at once in place of the prompt and change button.
        if (app.isCharging)
            {
            batteryText.setVisibility(View.VISIBLE);
            batteryInstructions.setVisibility(View.VISIBLE);
            fixButton.setVisibility(View.VISIBLE);
            promptText.setVisibility(View.GONE);
            changeButton.setVisibility(View.GONE);
            editPanel.setVisibility(View.VISIBLE);

            String batteryTextString = String.format("%s", resources.getString(R.string.yesno_ignore_battery_optimisation_strong));
            // Six placeholders: the settings label, the first instruction, then two instruction
            // lines, each followed by the app name.
            String batteryInstructionsString = String.format("%s\n%s\n%s %s\n%s %s", resources.getString(R.string.action_settings),
                resources.getString(R.string.yesno_ignore_battery_optimisation_instructions1),
                resources.getString(R.string.yesno_ignore_battery_optimisation_instructions2a), app.appName,
                resources.getString(R.string.yesno_ignore_battery_optimisation_instructions3), app.appName);

            batteryText.setText(batteryTextString);
            batteryInstructions.setText(batteryInstructionsString);
            }
        else
            {
            batteryText.setVisibility(View.GONE);
            batteryInstructions.setVisibility(View.GONE);
            fixButton.setVisibility(View.GONE);
            }
        TextView button2Text = (TextView) contentView.findViewById(R.id.txtContent2);
        button2Text.setVisibility(View.GONE);

        TextView txtError = (TextView) contentView.findViewById(R.id.txtError);
        txtError.setVisibility(View.GONE);

        progressBar = (ProgressBar) contentView.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        TextView textView = (TextView) contentView.findViewById(R.id.tvTitleText);
        textView.setText(title);

        LinearLayout ll = (LinearLayout) contentView.findViewById(R.id.llTitleRow);

        // Tapping the title row dismisses without running any callback.
        ll.setOnClickListener(new LinearLayout.OnClickListener()
            {
            @Override
            public void onClick(View view)
                {
                dialog.dismiss();
                }
            });

        positiveButton = (TextView) contentView.findViewById(R.id.tvDialogPositive);
        positiveButton.setOnClickListener(new TextView.OnClickListener()
            {
            @Override
            public void onClick(View view)
                {
                positiveButton.setVisibility(View.GONE);
                if (null != onOK)
                    {
                    // A checked exit toggle means stop, so appActive is its inverse; it is saved
                    // as newAppActive.
                    app.settings.appActive = !exitToggle.isChecked();
                    app.preferences.edit().putBoolean("newAppActive", app.settings.appActive).commit();

                    if (lockToggle.isChecked())
                        {
                        // Backdates unlockTime so that unlockTime + unlockDuration equals now,
                        // which ends the unlock window: with a 10-minute duration at 12:00,
                        // unlockTime becomes 11:50.
                        app.settings.unlockTime = clock.nowMillis() - app.settings.unlockDuration;
                        app.settings.saveUnlockTime(false, app.settings.unlockTime);
                        }

                    // The service and monitor are refreshed first. onOK is posted 500 ms later on
                    // exitAskPanel, with the progress bar showing and the dialog's OK button
                    // disabled.
                    app.setNotificationService(TAG, false);
                    if (null != app.serviceMonitor) app.serviceMonitor.refresh();
                    dialog.positiveButton.setEnabled(false);
                    progressBar.setVisibility(View.VISIBLE);
                    exitAskPanel.invalidate();
                    exitAskPanel.postDelayed(onOK, 500);
                    }
                // Dismisses whether or not onOK was given.
                dialog.dismiss();
                }
            });
        positiveButton.setVisibility(View.VISIBLE);

        exitToggle = (ToggleButton) contentView.findViewById(R.id.tbExit);
        app.setToggleText(exitToggle,resources.getString(R.string.yesno_stop_services));
        // Checked hides the interval settings and unchecked shows them; the icon is refreshed to
        // match.
        exitToggle.setOnClickListener(new View.OnClickListener()
            {
            @Override
            public void onClick(View v)
                {
                if (exitToggle.isChecked())
                    {
                    settingsPanel.setVisibility(View.GONE);
                    exitToggle.setChecked(true);
                    app.setToggleIcon(exitToggle);
                    }
                else
                    {
                    settingsPanel.setVisibility(View.VISIBLE);
                    exitToggle.setChecked(false);
                    app.setToggleIcon(exitToggle);
                    }
                }
            });

        lockToggle = (ToggleButton) contentView.findViewById(R.id.tbLock);
        // Only refreshes the icon; the OK handler reads the checked state.
        lockToggle.setOnClickListener(new View.OnClickListener()
            {
            @Override
            public void onClick(View v)
                {
                ToggleButton tb = (ToggleButton) v;
                app.setToggleIcon(tb);
                }
            });
        // Starts unchecked and is shown only when the lock feature is enabled.
        lockToggle.setChecked(false);
        lockToggle.setVisibility(app.settings.lockEnabled ? View.VISIBLE : View.GONE);

        settingsPanel = (LinearLayout) contentView.findViewById(R.id.llSettingsUpdate);
        settingsPanel.setVisibility(View.VISIBLE);

        oneMinuteButton = (ToggleButton) contentView.findViewById(R.id.tb1min);
        // Each interval button saves its value in seconds (60, 300, 900, 3600); renderSettings
        // then checks exactly one toggle.
        oneMinuteButton.setOnClickListener(new View.OnClickListener()
            {
            @Override
            public void onClick(View v)
                {
                app.settings.setRefreshInterval(60L);
                renderSettings();
                }
            });

        fiveMinuteButton = (ToggleButton) contentView.findViewById(R.id.tb5min);
        fiveMinuteButton.setOnClickListener(new View.OnClickListener()
            {
            @Override
            public void onClick(View v)
                {
                app.settings.setRefreshInterval(300L);
                renderSettings();
                }
            });

        fifteenMinuteButton = (ToggleButton) contentView.findViewById(R.id.tb15min);
        fifteenMinuteButton.setOnClickListener(new View.OnClickListener()
            {
            @Override
            public void onClick(View v)
                {
                app.settings.setRefreshInterval(900L);
                renderSettings();
                }
            });

        hourButton = (ToggleButton) contentView.findViewById(R.id.tb60min);
        hourButton.setOnClickListener(new View.OnClickListener()
            {
            @Override
            public void onClick(View v)
                {
                app.settings.setRefreshInterval(3600L);
                renderSettings();
                }
            });

        renderSettings();

        // When services are not running, the exit toggle starts checked and disabled. When they
        // are running, it starts unchecked and enabled.
        exitToggle.setChecked(!app.settings.servicesRunning);
        app.setToggleIcon(exitToggle);
        exitToggle.setEnabled(app.settings.servicesRunning);
        }

    /**
     * Clears all four interval toggles, then checks the one that matches refreshIntervalSeconds in
     * whole minutes.
     */
    public void renderSettings()
        {
        String TAG = String.format("%s.renderSettings: ", "Dialog_ExitAsk");

        long duration = app.settings.refreshIntervalSeconds;
        int minutes = (int) (duration / 60);
        oneMinuteButton.setChecked(false);
        fiveMinuteButton.setChecked(false);
        fifteenMinuteButton.setChecked(false);
        hourButton.setChecked(false);

        switch (minutes)
            {
            case 1:
                oneMinuteButton.setChecked(true);
                break;
            case 5:
                fiveMinuteButton.setChecked(true);
                break;
            case 15:
                fifteenMinuteButton.setChecked(true);
                break;
            case 60:
                hourButton.setChecked(true);
                break;
            // Any other value, for example 120 s (2 minutes) or 30 s (0), is reset to 300 s and
            // shown as five minutes.
            default:
                app.settings.setRefreshInterval(300L);
                fiveMinuteButton.setChecked(true);
                break;
            }

        // Re-applies the toggle style to all four toggles once their checked states have changed.
        app.updateToggleStyle(oneMinuteButton);
        app.updateToggleStyle(fiveMinuteButton);
        app.updateToggleStyle(fifteenMinuteButton);
        app.updateToggleStyle(hourButton);
        }
    }
