package com.torrenia.mobility.levmobility;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.database.AppLogger;
import app.helpers.LevAlertDialog;
import app.helpers.LocaleActivity;
import app.helpers.ToastShowTask;

import com.torrenia.mobility.trustedelderlycare.R;

/**
 * The launcher activity, and the one every restart and notification tap goes through. It
 * registers itself as app.startActivity and shows the registration and licence state of the
 * device. A device that is not registered is registered with the server first
 * (DbTmmService.startSync with registerPending); the server is only reached once location consent
 * has been answered. A registered device is activated, the service monitor is started and the
 * main screen opens; LevActivity_Main.onResume then finishes this activity.
 * <p>
 * Only the registration's answer carries the licence, so a registered device without one is
 * registered again with its activation (and may be by the button): a licence granted on the server
 * since then comes in. A licensed device may end its registration (unregister, which the server
 * takes from a licensed device only); a device left unregistered tells the server about the
 * installation. While the app is locked (the exit dialog's Lock) the 6-digit PIN is asked for on
 * the keypad of dialog_join_group_numpad, and after the settings' Change PIN a new one is taken.
 * <p>
 * The action LevAction_OpenApp_GroupStory with the extra RegGroupID (group alert notification)
 * makes the main screen open on that group and its story.
 */
public class LevActivity_Start extends LocaleActivity {

    public Toast currentToast = null;
    public Resources resources;

    /** The server calls (freeDbService). */
    public DbTmmService dbService = null;
    /** A registration call is running. */
    public boolean registering = false;
    /** The registration is started once by itself; later only by the button. */
    public boolean registrationStarted = false;

    public ProgressBar progressBar;
    public TextView versionText;
    public TextView registrationText;
    public TextView resultText;
    public TextView licenseText;
    public TextView consentText;
    public Button registerButton;
    public Button unregisterButton;
    public Button exitButton;
    /** The PIN keypad while it is shown: LinkGroupJoinDialog's keypad in a dialog of this screen. */
    public LinkGroupJoinDialog pinDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String TAG = "LevActivity_Start.onCreate: ";
        app.startActivity = this;
        resources = getResources();
        try {
            setContentView(R.layout.activity_start);
            view = findViewById(R.id.llStart);
            progressBar = (ProgressBar) findViewById(R.id.pbStart);
            versionText = (TextView) findViewById(R.id.txtStartVersion);
            registrationText = (TextView) findViewById(R.id.txtStartRegistration);
            resultText = (TextView) findViewById(R.id.txtStartResult);
            licenseText = (TextView) findViewById(R.id.txtStartLicense);
            consentText = (TextView) findViewById(R.id.txtStartConsent);

            registerButton = (Button) findViewById(R.id.btnStartRegister);
            registerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.logAction(TAG, "pressed btnStartRegister", AppLogger.CATEGORY_UI, R.id.btnStartRegister);
                    startRegistration();
                    showState();
                }
            });
            unregisterButton = (Button) findViewById(R.id.btnStartUnregister);
            unregisterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.logAction(TAG, "pressed btnStartUnregister", AppLogger.CATEGORY_UI, R.id.btnStartUnregister);
                    unregister();
                    showState();
                }
            });
            exitButton = (Button) findViewById(R.id.btnStartExit);
            exitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.logAction(TAG, "pressed btnStartExit", AppLogger.CATEGORY_UI, R.id.btnStartExit);
                    finish();
                }
            });

            openGroupStory(getIntent());
        } catch (Exception e) {
            app.logError(TAG, e, null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        final String TAG = "LevActivity_Start.onResume: ";
        if (recreating) return;
        try {
            if (app.registration.registered) {
                if (!askForPin()) startApp(true);
                showState();
                return;
            }
            if (!registrationStarted) {
                registrationStarted = true;
                startRegistration();
            }
            showState();
        } catch (Exception e) {
            app.logError(TAG, e, null);
        }
    }

    @Override
    public void onDestroy() {
        if (app.startActivity == this) app.startActivity = null;
        if (pinDialog != null) pinDialog.joinDialog.dismiss();
        super.onDestroy();
    }

    /**
     * The group of an alert notification: the main screen opens its page, and the story, when it
     * builds its pages (pendingGroupId while isPaused).
     */
    public void openGroupStory(Intent intent) {
        if (intent == null || !app.openGroupStoryAction.equals(intent.getAction())) return;
        long groupId = intent.getLongExtra("RegGroupID", 0);
        if (groupId > 0) {
            app.pendingGroupId = groupId;
            app.isPaused = true;
        }
    }

    /**
     * Registers the device with the server, and activates it, on a thread of its own. While
     * location consent is still needed nothing goes to the server (DbTmmService counts the device
     * as offline), so the consent is asked for first.
     */
    public void startRegistration() {
        final String TAG = "LevActivity_Start.startRegistration: ";
        if (registering) return;
        if (app.needsLocationConsent()) {
            app.promptForLocationConsent(resources, this, true);
            return;
        }
        registering = true;
        freeDbService();
        dbService.registerPending = true;
        dbService.activatePending = true;
        app.logMessage(TAG, "register device", AppLogger.LEVEL_INFO);
        dbService.startSync(registrationDone);
    }

    /** The server calls' DbTmmService: a sync still closing keeps its own, and the next call gets a new one. */
    public void freeDbService() {
        if (dbService == null || dbService.syncRunning) dbService = new DbTmmService(app.connectionFlags, app);
    }

    /** Runs on the registration thread once the server has answered (or not). */
    public final Runnable registrationDone = new Runnable() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final String TAG = "LevActivity_Start.registrationDone: ";
                    registering = false;
                    if (app.startActivity != LevActivity_Start.this) return;
                    try {
                        if (app.registration.registered) {
                            saveRegistration();
                            showState();
                            startApp(false);
                        } else {
                            showState();
                            reportUnregistered();
                            // The server's answer, or no answer at all
                            String text = app.registration.resultText;
                            showToastLong(text != null && text.length() > 0 ? text : resources.getString(R.string.toast_problem_network));
                        }
                    } catch (Exception e) {
                        app.logError(TAG, e, null);
                    }
                }
            });
        }
    };

    /**
     * Keeps the registration for the next start: Lev_ThisApplication.onCreate and
     * RegistrationState.load read these back.
     */
    public void saveRegistration() {
        app.prefs.edit()
                .putBoolean("IsRegistered", true)
                .putInt("TMM_ID", app.registration.tmmId)
                .putString("RegDeviceID", String.format(app.formatLocale, "%d", app.registration.tmmId))
                .commit();
    }

    /**
     * Starts the service monitor and opens the main screen. A main screen still open (a restart)
     * is closed and built again. activate: the device is activated on the server (a device just
     * registered was activated with its registration).
     */
    public void startApp(boolean activate) {
        final String TAG = "LevActivity_Start.startApp: ";
        app.registration.started = true;
        // Opening the app undoes "stop services" of the exit dialog.
        if (!app.settings.appActive) {
            app.settings.appActive = true;
            app.prefs.edit().putBoolean("newAppActive", true).commit();
        }
        if (activate) {
            freeDbService();
            // Only the registration's answer carries the licence: a device without one registers
            // again, so that a licence granted on the server since then comes in.
            registering = true;
            dbService.registerPending = app.registration.licenseExpired;
            dbService.activatePending = true;
            dbService.startSync(activationDone);
        }
        if (app.serviceMonitor == null) {
            Intent service = new Intent(this, LevService_Monitor.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(service);
            } else {
                startService(service);
            }
        }
        app.logMessage(TAG, "goto LevActivity_Main: ", AppLogger.LEVEL_INFO);
        Intent intent = new Intent(this, LevActivity_Main.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /** Runs on the sync thread once the activation (and a registration asked again) has answered. */
    public final Runnable activationDone = new Runnable() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    registering = false;
                    if (app.startActivity == LevActivity_Start.this) showState();
                }
            });
        }
    };

    /**
     * Ends this device's registration on the server (tmm_unregisterdeviceapp). The server's call
     * passes the licence check, so only a licensed device is offered it.
     */
    public void unregister() {
        final String TAG = "LevActivity_Start.unregister: ";
        if (registering) return;
        registering = true;
        freeDbService();
        dbService.unregisterPending = true;
        app.logMessage(TAG, "unregister device", AppLogger.LEVEL_INFO);
        dbService.startSync(unregisterDone);
    }

    /** Runs on the sync thread once the server has answered the unregister (or not). */
    public final Runnable unregisterDone = new Runnable() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    registering = false;
                    if (app.startActivity != LevActivity_Start.this) return;
                    showState();
                    if (!app.registration.registered) reportUnregistered();
                }
            });
        }
    };

    /**
     * The device is left unregistered (the start screen shows "Unregistered"): the server is told
     * about this installation (tmm_saveunregistereddeviceapp_net), on a thread of its own.
     */
    public void reportUnregistered() {
        if (dbService == null) dbService = new DbTmmService(app.connectionFlags, app);
        dbService.saveUnregPending = true;
        dbService.startUnregisterSync();
    }

    /**
     * Shows the PIN keypad while the app is locked, or after the settings' Change PIN
     * (pinChangeRequested); true while it is shown.
     */
    public boolean askForPin() {
        if (pinDialog != null) return true;
        boolean locked = app.settings.isLocked();
        if (!locked && !app.registration.pinChangeRequested) return false;
        showPinKeypad(!locked);
        return true;
    }

    /**
     * The keypad of dialog_join_group_numpad (LinkGroupJoinDialog.NumericKeypad) in a dialog that
     * can't be cancelled: OK (or the keypad's Enter) takes the six digits, Exit leaves the app as
     * it is. newPin: the digits become the PIN, else they must be the PIN.
     */
    public void showPinKeypad(final boolean newPin) {
        pinDialog = new LinkGroupJoinDialog(app);
        LevAlertDialog dialog = new LevAlertDialog(this, R.layout.dialog_join_group_numpad);
        pinDialog.joinDialog = dialog;
        dialog.builder.P.mTitle = resources.getString(R.string.privacy_settings_pin);
        dialog.builder.P.mView = dialog.contentView;
        dialog.builder.setPositiveButton(resources.getString(R.string.btn_ok), null);
        dialog.builder.setNeutralButton(resources.getString(R.string.btn_exit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                finish();
            }
        });
        dialog.dialog = dialog.builder.create();
        dialog.dialog.setCancelable(false);
        dialog.show();
        dialog.applyStyle(null);

        View content = dialog.contentView;
        ((TextView) content.findViewById(R.id.tvTitleText)).setText(resources.getString(R.string.privacy_settings_pin));
        content.findViewById(R.id.txtPrompt).setVisibility(View.GONE);
        content.findViewById(R.id.progressBar).setVisibility(View.GONE);
        content.findViewById(R.id.txtJoin).setVisibility(View.GONE);
        pinDialog.txtOK = (TextView) content.findViewById(R.id.txtOK);
        pinDialog.txtError = (TextView) content.findViewById(R.id.txtError);
        pinDialog.keypad = pinDialog.new NumericKeypad(this, (LinearLayout) content.findViewById(R.id.llEnterJoinCode), false);
        pinDialog.keypad.promptView.setText(resources.getString(R.string.keypad_6_digit_pin_required));
        dialog.positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterPin(newPin);
            }
        });
    }

    /**
     * A new PIN is stored and turns the PIN lock on (PinEnabled), so that the exit dialog offers
     * Lock. The right PIN unlocks the app for the unlock period; a wrong one is refused and the
     * keypad asks again. Once unlocked (or the new PIN taken) the app starts.
     */
    public void enterPin(boolean newPin) {
        final String TAG = "LevActivity_Start.enterPin: ";
        LinkGroupJoinDialog.NumericKeypad keypad = pinDialog.keypad;
        String pin = keypad.valueView.getText().toString().trim();
        if (pin.length() < 6) return;
        if (newPin) {
            app.prefs.edit().putString("PinCode", pin).commit();
            app.registration.applyKeys(app.registration.cipherSeed, app.registration.trackingEnabled, true);
            app.registration.pinChangeRequested = false;
        } else if (!pin.equals(app.prefs.getString("PinCode", null))) {
            app.logMessage(TAG, "wrong PIN", AppLogger.LEVEL_INFO);
            keypad.clearButton.performClick();
            keypad.promptView.setText(resources.getString(R.string.keypad_6_digit_pin_required));
            pinDialog.txtError.setText(resources.getString(R.string.keypad_wrong_pin));
            pinDialog.txtError.setVisibility(View.VISIBLE);
            return;
        }
        app.settings.saveUnlockTime(false, app.dateUtils.nowMillis());
        pinDialog.joinDialog.dismiss();
        pinDialog = null;
        if (!askForPin()) startApp(true);
        showState();
    }

    /** Shows the registration, licence and consent state. */
    public void showState() {
        boolean registered = app.registration.registered;
        boolean licensed = registered && !app.registration.licenseExpired;
        versionText.setText(app.versionText);
        progressBar.setVisibility(registering ? View.VISIBLE : View.GONE);

        registrationText.setText(registered ? "" : resources.getString(R.string.notification_unregistered));
        registrationText.setVisibility(registered ? View.GONE : View.VISIBLE);

        String result = app.registration.resultText;
        resultText.setText(result == null ? "" : result);
        resultText.setVisibility(result == null || result.length() == 0 ? View.GONE : View.VISIBLE);

        if (registered) {
            if (app.registration.licenseExpired || app.registration.licenseExpires == null) {
                licenseText.setText(resources.getString(R.string.member_license_expired));
            } else {
                licenseText.setText(String.format("%s %s", resources.getString(R.string.member_license_expires),
                        app.dateUtils.formatDefaultTs(app.registration.licenseExpires)));
            }
        }
        licenseText.setVisibility(registered ? View.VISIBLE : View.GONE);

        consentText.setVisibility(app.needsLocationConsent() ? View.VISIBLE : View.GONE);
        registerButton.setVisibility(licensed || registering ? View.GONE : View.VISIBLE);
        unregisterButton.setVisibility(licensed && !registering && pinDialog == null ? View.VISIBLE : View.GONE);
    }

    public void showToastLong(String text) {
        view.post(new ToastShowTask(this, "LevActivity_Start.showToastLong: ", text));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        final String TAG = "LevActivity_Start.onRequestPermissionsResult: ";
        // 120: location, asked for by the location consent dialog
        if (requestCode == 120) {
            boolean granted = grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            app.setLocationConsent(TAG, granted);
            if (app.serviceMonitor != null) app.serviceMonitor.resumeTracking(true);
            if (granted) startRegistration();
            showState();
        }
    }
}
