package com.torrenia.mobility.levmobility;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import app.database.DateUtils;

/**
 * The foreground service that keeps the app working while no screen is open. Each tick of the
 * alarm (Lev_AlarmReceiver) calls refresh, which runs one monitor cycle on a thread of its own:
 * re-arm the alarm, a location session (LocationTracker), a Bluetooth sensor scan when sensor
 * scanning is on, the screen-on warning, then the server: heartbeat, queued logs, tasks when
 * asked for, and the story events whose alerts go to the group notifications. The ongoing status
 * notification (Lev_ThisApplication.setNotificationService) is the service's foreground
 * notification.
 * <p>
 * The service registers itself as app.serviceMonitor, and registers Lev_ActionReceiver for the
 * screen broadcasts, which only reach receivers registered at run time.
 */
public class LevService_Monitor extends Service {

    public Lev_ThisApplication app;
    public DateUtils clock;
    public final Handler handler = new Handler(Looper.getMainLooper());

    /** Partial wake lock of the running location or Bluetooth session; the session releases it. */
    public PowerManager.WakeLock wakeLock = null;
    /** The location session in progress, null between sessions. BluetoothScanner waits for its fix. */
    public LocationTracker activeSession = null;
    /** Groups and places are loaded (Lev_GeofenceIntentService), so a fix can be checked against the places. */
    public boolean validGroupsAndPlaces = false;
    /** Motion-log row the next location row is linked to; null links none. */
    public Long lastGroupId = null;
    /** Row id of the last location-log row stored. */
    public Long lastInsertId = null;
    /** Groups and places the last group refresh from the server found. */
    public long monitorGroupCount = 0;
    public long monitorPlaceCount = 0;

    /** The next cycle also syncs the tasks (the tasks section is open). */
    public boolean attentive = false;
    /** The next cycle shows the syncing animation in the status notification. */
    public boolean animate = false;
    /** A monitor cycle is running; refresh starts no second one. */
    public volatile boolean cycleRunning = false;

    public final Lev_ActionReceiver screenReceiver = new Lev_ActionReceiver();

    @Override
    public void onCreate() {
        super.onCreate();
        final String TAG = "LevService_Monitor.onCreate: ";
        app = (Lev_ThisApplication) getApplication();
        clock = app.dateUtils;
        app.serviceMonitor = this;
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            registerReceiver(screenReceiver, filter);

            setMonitoring(true);
            setActive(true);
        } catch (Exception e) {
            app.logError(TAG, e, null);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start (boot, the start screen) puts the service in the foreground with the status
        // notification; the system restarts it after it was killed.
        setRunning(true);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        final String TAG = "LevService_Monitor.onDestroy: ";
        try {
            unregisterReceiver(screenReceiver);
        } catch (Exception e) {
            app.logError(TAG, e, null);
        }
        app.registration.active = false;
        app.registration.servicesRunning = false;
        if (app.serviceMonitor == this) app.serviceMonitor = null;
        super.onDestroy();
    }

    /** Runs a monitor cycle now; showSyncing animates the status notification while it runs. */
    public void refresh(boolean showSyncing) {
        // "Stop services" at exit (ExitDialog: appActive false) ends the service instead.
        if (!app.settings.appActive) {
            handler.post(stopRunnable);
            return;
        }
        synchronized (this) {
            if (cycleRunning) return;
            cycleRunning = true;
        }
        animate = showSyncing;
        new Thread(monitorRunnable).start();
    }

    public void refresh() {
        refresh(false);
    }

    /**
     * The monitor is active (registration.active, which the main screen checks and the status
     * notification shows) and polls at once; inactive it only shows so.
     */
    public void setActive(boolean active) {
        final String TAG = "LevService_Monitor.setActive: ";
        app.registration.active = active;
        try {
            if (active) {
                refresh(true);
            } else {
                app.setNotificationService(TAG, false);
            }
        } catch (Exception e) {
            app.logError(TAG, e, null);
        }
    }

    /**
     * Running, the service stays in the foreground with the status notification and the alarm
     * armed; stopped, the alarm is cancelled and the service ends.
     */
    public void setRunning(boolean running) {
        final String TAG = "LevService_Monitor.setRunning: ";
        app.registration.servicesRunning = running;
        try {
            if (running) {
                app.setNotificationService(TAG, false);
                if (app.notification != null) {
                    startForeground(app.notificationId, app.notification);
                }
                app.setAlarm();
            } else {
                app.cancelAlarm();
                stopForeground(true);
                stopSelf();
            }
        } catch (Exception e) {
            app.logError(TAG, e, null);
        }
    }

    /**
     * Watches the groups and places: Lev_GeofenceIntentService loads them again. Off, new fixes
     * are no longer checked against the places.
     */
    public void setMonitoring(boolean on) {
        validGroupsAndPlaces = false;
        if (on) startService(new Intent(this, Lev_GeofenceIntentService.class));
    }

    /** The tasks are synced too, in a cycle that starts now. */
    public void setAttentive(boolean on) {
        attentive = on;
        if (on) refresh(true);
    }

    /** Takes a location now (location consent was just answered); otherwise at the next tick. */
    public void resumeTracking(boolean now) {
        if (now) new Thread(trackingRunnable).start();
    }

    /** Sends the queued local entries now; otherwise the next tick sends them. */
    public void flushEntries(boolean now) {
        if (now) new Thread(flushRunnable).start();
    }

    public final Runnable monitorRunnable = new Runnable() {
        @Override
        public void run() {
            final String TAG = "LevService_Monitor.monitorRunnable.run: ";
            try {
                app.setAlarm();
                if (animate) app.setNotificationService(TAG, true);

                trackLocation();
                scanSensors();
                // A screen on for 15 minutes is told to the groups at the next tick (story event 152).
                app.checkScreenOnWarning();

                LevDbSync sync = new LevDbSync(app.connectionFlags, app);
                try {
                    readDeviceState();
                    sync.heartbeat();
                    flush(sync);
                    if (attentive) {
                        attentive = false;
                        sync.syncTasks();
                    }
                    if (sync.syncStoryEvents()) {
                        app.refreshStoryNotifications(TAG);
                    }
                } finally {
                    sync.closeConnection(TAG);
                }
            } catch (Exception e) {
                app.logError(TAG, e, null);
            } finally {
                cycleRunning = false;
                try {
                    app.setNotificationService(TAG, false);
                } catch (Exception e) {
                    app.logError(TAG, e, null);
                }
            }
        }
    };

    public final Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            setRunning(false);
        }
    };

    public final Runnable trackingRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                trackLocation();
            } catch (Exception e) {
                app.logError("LevService_Monitor.trackingRunnable.run: ", e, null);
            }
        }
    };

    public final Runnable flushRunnable = new Runnable() {
        @Override
        public void run() {
            final String TAG = "LevService_Monitor.flushRunnable.run: ";
            LevDbSync sync = new LevDbSync(app.connectionFlags, app);
            try {
                flush(sync);
            } catch (Exception e) {
                app.logError(TAG, e, null);
            } finally {
                sync.closeConnection(TAG);
            }
        }
    };

    /**
     * One location session, when location consent and tracking allow it. Waits until the session
     * has stored its fix (LocationTracker stops itself after 45 s at the latest).
     */
    public void trackLocation() {
        if (!app.consentGate.allows(app.needsLocationConsent())) return;
        if (activeSession != null) return;
        LocationTracker session = app.networkClient != null ? app.networkClient : new LocationTracker(app);
        activeSession = session;
        try {
            session.start2();
            long waitedMs = 0;
            while (session.started && waitedMs < 60000L) {
                clock.sleepMillis(500);
                waitedMs += 500;
            }
        } finally {
            activeSession = null;
        }
    }

    /** One Bluetooth scan for the Blue Maestro sensors, when sensor scanning is on. */
    public void scanSensors() {
        if (app.registration.sensorScanning && app.registration.blueMaestroScanning) {
            if (app.apiClient == null) app.apiClient = new BluetoothScanner(app);
            if (app.apiClient.isBluetoothReady()) app.apiClient.startScanning();
        } else {
            app.apiClient = null;
        }
    }

    /** Sends the queued track, sensor and system log rows. */
    public void flush(LevDbSync sync) {
        sync.countUnsyncedTrackLogs(app.dataHelper);
        sync.syncSensorLog(app.database);
        sync.syncSystemLog();
    }

    /** The device values the heartbeat sends: network, battery and the time of the last fix. */
    public void readDeviceState() {
        app.deviceInfo.refreshDevice();
        Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery != null) {
            int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            app.deviceInfo.batteryRecord.level = (level < 0 || scale <= 0) ? null : level * 100 / scale;
            app.deviceInfo.batteryRecord.status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        }
        if (app.lastTracked != null) app.deviceInfo.locationRecord.lastFix = app.lastTracked.locTimeMs;
    }
}
