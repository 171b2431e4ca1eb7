package com.torrenia.mobility.levmobility;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import app.database.AppLogger;
import app.database.DateUtils;

/**
 * The foreground service that keeps the app working while no screen is open. Each tick of the
 * alarm (Lev_AlarmReceiver) calls refresh, which runs one monitor cycle on a thread of its own:
 * re-arm the alarm, the motion-log row of what the accelerometer read since the last cycle (the
 * activity report's data), a location session (LocationTracker), a Bluetooth sensor scan when sensor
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

    /** The accelerometer, listened to while the service runs; null on a device without one. */
    public SensorManager sensorManager;
    public Sensor accelerometer;
    public int motionAccuracy = SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM;
    /** The readings (m/s²) since the last motion row: their count, sums and sums of squares. */
    public long sampleCount;
    public double xSum, ySum, zSum, gSum, xSquares, ySquares, zSquares, gSquares;

    public final SensorEventListener motionListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            double x = event.values[0], y = event.values[1], z = event.values[2];
            double g = Math.sqrt(x * x + y * y + z * z);
            synchronized (motionListener) {
                sampleCount++;
                xSum += x;
                ySum += y;
                zSum += z;
                gSum += g;
                xSquares += x * x;
                ySquares += y * y;
                zSquares += z * z;
                gSquares += g * g;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            motionAccuracy = accuracy;
        }
    };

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

            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            accelerometer = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (accelerometer != null) {
                sensorManager.registerListener(motionListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            }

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
            if (accelerometer != null) sensorManager.unregisterListener(motionListener);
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

                recordMotion();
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
        LocationTracker session;
        synchronized (this) {
            if (activeSession != null) return;
            session = app.networkClient != null ? app.networkClient : new LocationTracker(app);
            activeSession = session;
        }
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

    /**
     * Stores what the accelerometer read since the last cycle as one motion-log row: the number of
     * readings, the mean and the standard deviation of each axis and of their magnitude g, and the
     * level the deviations reach (the member's motion thresholds, as the activity report grades
     * them). The next location row is linked to it (lastGroupId). No readings, no row.
     */
    public void recordMotion() {
        AppLogger.MotionMonitor.MotionInfo info = new AppLogger.MotionMonitor.MotionInfo();
        synchronized (motionListener) {
            if (sampleCount == 0) return;
            double n = sampleCount;
            info.sampleCount = sampleCount;
            info.xAvg = xSum / n;
            info.yAvg = ySum / n;
            info.zAvg = zSum / n;
            info.gAvg = gSum / n;
            info.xStd = Math.sqrt(Math.max(0d, xSquares / n - info.xAvg * info.xAvg));
            info.yStd = Math.sqrt(Math.max(0d, ySquares / n - info.yAvg * info.yAvg));
            info.zStd = Math.sqrt(Math.max(0d, zSquares / n - info.zAvg * info.zAvg));
            info.gStd = Math.sqrt(Math.max(0d, gSquares / n - info.gAvg * info.gAvg));
            sampleCount = 0;
            xSum = ySum = zSum = gSum = xSquares = ySquares = zSquares = gSquares = 0d;
        }
        info.motionTimeMs = clock.nowMillis();
        info.accuracy = (long) motionAccuracy;
        info.maxRange = (double) accelerometer.getMaximumRange();
        info.resolution = (double) accelerometer.getResolution();
        AppLogger.ExampleMemberData.MotionThresholds levels = app.memberData.motionThresholds;
        double deviation = Math.max(Math.max(info.xStd, info.yStd), Math.max(info.zStd, info.gStd));
        int level = deviation > levels.running ? 4 : deviation > levels.walking ? 3
                : deviation > levels.standing ? 2 : deviation > levels.sitting ? 1 : 0;
        info.motionDetected = level >= 3 ? 1L : 0L;
        info.motionState = level > 0 ? 1L : 3L;
        info.motionStateStr = levels.levelName(level);
        info.motionSummary = String.format("%s %s", level > 0 ? String.valueOf(level) : ".", info.motionStateStr);
        try {
            long rowId = app.dataHelper.motionLog.insertMotion(info, null, null);
            if (rowId > -1) {
                lastGroupId = rowId;
                app.memberData.labelSelection.selected = (int) info.motionState;
            }
        } catch (Exception e) {
            app.logError("LevService_Monitor.recordMotion: ", e, null);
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
