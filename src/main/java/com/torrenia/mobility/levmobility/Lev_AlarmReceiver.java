/*
 * On each alarm broadcast, records the current elapsed-realtime and uptime clocks in the
 * application and asks the service monitor, when one exists, to refresh.
 */
package com.torrenia.mobility.levmobility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import app.database.DateUtils;

public class Lev_AlarmReceiver extends BroadcastReceiver {
    public Lev_ThisApplication app;
    public DateUtils clock;

    @Override public void onReceive(Context context, Intent intent) {
        final String tag = Lev_AlarmReceiver.class.getSimpleName() + ".onReceive: ";

        try {
            app = (Lev_ThisApplication) context.getApplicationContext();
            clock = app.dateUtils;

            long elapsedMs = SystemClock.elapsedRealtime();
            long uptimeMs = SystemClock.uptimeMillis();
            long kernelMs;

            kernelMs = elapsedMs - app.startElapsedMs; // time since the previously recorded alarm
            long lastBootMs = app.startUptimeMs;
            // Both stored values are overwritten on every alarm, even when no refresh happens. On
            // older releases a refresh therefore needs a single gap above 30,000 ms, so alarms
            // every 20 s never trigger it.
            app.startElapsedMs = elapsedMs;
            app.startUptimeMs = uptimeMs;

            // From API 23 the refresh runs on every alarm, whatever the gap.
            if(Build.VERSION.SDK_INT >= 23) {
                if(app.serviceMonitor != null) {
                    app.serviceMonitor.refresh(false);
                }
            } else {
                // older versions only refresh when more than 30 seconds have passed
                if (kernelMs > (30 * 1000)) {
                    if (app.serviceMonitor != null) {
                        app.serviceMonitor.refresh(false);
                    }
                }
            }

        } catch (Exception e) {
            app.logError(tag, e, null);
        }
    }

}
