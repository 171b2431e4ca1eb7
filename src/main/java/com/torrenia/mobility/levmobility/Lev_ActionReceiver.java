/*
 * Reacts to broadcasts by updating the shared application object. Two app-defined actions, whose
 * names are read from the application, refresh group notifications. System actions for screen,
 * user presence, power, battery, airplane mode and shutdown update the registration state, save
 * timestamps to preferences or write an event log entry. The application and its clock are fetched
 * again on every broadcast, and any exception is logged rather than propagated.
 */
package com.torrenia.mobility.levmobility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import app.database.AppLogger;
import app.database.DateUtils;

public class Lev_ActionReceiver extends BroadcastReceiver {

    public DateUtils clock;
    /**
     * Set at the start of each onReceive, and isScreenInteractive depends on it, so that method is
     * valid only after this assignment.
     */
    public Lev_ThisApplication app;

    @Override
    public void onReceive(Context context, Intent intent) {
        final String tag = Lev_ActionReceiver.class.getSimpleName()+".onReceive: ";
        try {
            app = (Lev_ThisApplication) context.getApplicationContext();
            clock = app.dateUtils;

            String msg = "";
            Integer log = null;
            String action = intent.getAction();
            if(action != null) {
                // The app-defined actions are checked before any system action. A missing
                // RegGroupID extra reads as 0 and is ignored by the guard.
                if (action.equals(app.openGroupStoryAction)) {
                    long groupID = intent.getLongExtra("RegGroupID", 0);
                    if (groupID > 0) {
                        app.lastAlertCheckTime = clock.nowMillis();
                        app.setNotificationService(tag, false);
                    }
                } else {
                    if (action.equals(app.ackGroupAction)) {
                        long groupID = intent.getLongExtra("RegGroupID", 0);
                        long maxLogID = intent.getLongExtra("MaxEventLogID", 0);
                        // Both extras must be present and positive. The acknowledgement is stored
                        // before the notification service is refreshed.
                        if (groupID > 0 && maxLogID > 0) {
                            app.database.storyEvents.acknowledge(null, groupID, null, maxLogID);
                            app.setNotificationService(tag, false);
                        }
                    } else {
                        if (action.equals("android.intent.action.SCREEN_OFF")) {
                            // The interactive state only goes into msg. Because log stays null for
                            // the screen and user-present actions, that message never reaches
                            // logEvent.
                            String state = !isScreenInteractive() ? "FALSE" : "TRUE";
                            msg = String.format("ACTION_SCREEN_OFF: isInteractive() = %s", state);
                            app.registrationState.recordEvent("Screen_OFF");
                            app.registrationState.screenOn = false;
                            app.registrationState.screenOffMs = clock.nowMillis();
                            // commit writes the preference synchronously, so the timestamp is
                            // saved before the warning checks run.
                            app.prefs.edit().putLong("ScreenOff_ms", app.registrationState.screenOffMs).commit();
                            app.checkScreenOnWarning();
                            app.checkScreenOffWarning();
                        } else if (action.equals("android.intent.action.SCREEN_ON")) {
                            String state = !isScreenInteractive() ? "FALSE" : "TRUE";
                            msg = String.format("ACTION_SCREEN_ON: isInteractive() = %s", state);
                            app.registrationState.recordEvent("Screen_ON");
                            app.registrationState.screenOn = true;
                            app.registrationState.screenOnMs = clock.nowMillis();
                            app.prefs.edit().putLong("ScreenOn_ms", app.registrationState.screenOnMs).commit();
                        } else if (action.equals("android.intent.action.USER_PRESENT")) {
                            msg = "ACTION_USER_PRESENT:";
                            app.registrationState.userPresentMs = clock.nowMillis();
                            app.prefs.edit().putLong("UserPresent_ms", app.registrationState.userPresentMs).commit();
                        } else if (action.equals("android.intent.action.ACTION_POWER_DISCONNECTED")) {
                            // Power events change only the in-memory flag; nothing is persisted or
                            // logged.
                            app.registrationState.onBattery = true;
                        } else if (action.equals("android.intent.action.ACTION_POWER_CONNECTED")) {
                            app.registrationState.onBattery = false;
                        } else if (action.equals("android.intent.action.BATTERY_LOW")) {
                            log = AppLogger.BATTERY_LOW_ID;
                            msg = "ACTION_BATTERY_LOW:";
                        } else if (action.equals("android.intent.action.BATTERY_OKAY")) {
                            log = AppLogger.BATTERY_OKAY_ID;
                            msg = "ACTION_BATTERY_OKAY:";
                        } else if (action.equals("android.intent.action.AIRPLANE_MODE")) {
                            // A missing state extra counts as off.
                            boolean state = intent.getBooleanExtra("state", false);
                            if (state) {
                                log = AppLogger.AIRPLANE_ON_ID;
                                msg = "ACTION_AIRPLANE_MODE_CHANGED: state = TRUE(ON)";
                                app.registrationState.recordStateChange("AirplaneMode_ON");
                            } else {
                                log = AppLogger.AIRPLANE_OFF_ID;
                                msg = "ACTION_AIRPLANE_MODE_CHANGED: state = FALSE(OFF)";
                                app.registrationState.recordStateChange("AirplaneMode_OFF");
                            }
                        } else if (action.equals("android.intent.action.ACTION_SHUTDOWN")) {
                            log = AppLogger.SHUTDOWN_ID;
                            msg = "ACTION_SHUTDOWN:";
                        }
                        // Only the battery, airplane mode and shutdown branches set log, so only
                        // those actions produce an event entry.
                        if (log != null) {
                            app.logEvent(tag, msg, AppLogger.ACTION_EVENT, log);
                        }
                    }
                }
            }
        } catch (Exception e) {
            app.logError(tag, e, null);
        }
    }

    /**
     * Reads app, so it works only after onReceive has assigned it. isInteractive exists from API
     * 20, and older releases fall back to isScreenOn.
     */
    public boolean isScreenInteractive() {
        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        boolean interactive;
        if(android.os.Build.VERSION.SDK_INT >= 20) {
            interactive = pm.isInteractive();
        } else {
            // noinspection deprecation
            interactive = pm.isScreenOn();
        }
        return interactive;
    }

}
