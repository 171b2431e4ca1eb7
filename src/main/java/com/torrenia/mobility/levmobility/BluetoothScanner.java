/*
 * Runs a time-limited Bluetooth LE scan for one manufacturer's sensors and stores what it finds.
 * startScanning takes a partial wake lock and starts a thread whose Looper hosts both the scan and
 * a timeout timer. Results from the newer ScanCallback or the older LeScanCallback all go through
 * handleScanResult, which builds or refreshes BMDevice objects and collects each address once per
 * scan in foundDevices and bmDevices. When the timer fires, stopScanning halts the scan, ends the
 * looper, saves each collected device with the latest known location, syncs the sensor log and
 * releases the wake lock. The scanning and stopping flags keep a second start or stop from
 * overlapping one already running.
 */
package com.torrenia.mobility.levmobility;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.torrenia.mobility.blue_maestro.devices.BMDevice;
import com.torrenia.mobility.blue_maestro.devices.BMDeviceMap;

import ble.ScanRecordData;
import app.database.DateUtils;
import app.database.TrackingDatabase.LocationLogTable;
import app.database.RepeatingTimer;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class BluetoothScanner {

    //api
    public final Lev_ThisApplication app;

    //local
    public List<BluetoothDevice> foundDevices;
    /**
     * Devices collected in the current scan, which stopScanning writes to the database. This list
     * and foundDevices are replaced with new empty lists each time the scan thread starts, so
     * results never carry over from one scan to the next.
     */
    public List<BMDevice> bmDevices;
    /**
     * Looper of the scan thread, set inside scanRunnable. stopScanning quits it, which lets
     * Looper.loop return so the thread can end.
     */
    public Looper scanLooper;

    //local - helpers, interfaces
    public DatabaseHelper sensorQuery = null;
    /**
     * Created on the first refreshDatabase call and reused after that. Its connection is closed at
     * the end of every sync.
     */
    public LevDbSync deviceStore = null;
    public final DateUtils logger;


    //local - bluetooth connection and state
    public BluetoothAdapter adapter = null;
    public BluetoothLeScanner leScanner = null;
    /**
     * Set by startScanning and cleared only at the very end of stopScanning. While it is true,
     * further startScanning calls do nothing.
     */
    public boolean scanning = false;
    /**
     * Makes stopScanning refuse to run twice at the same time, for example when the timeout and
     * another caller both try to stop the same scan.
     */
    public boolean stopping = false;

    //local - timers
    public RepeatingTimer timeoutTimer = null;

    /**
     * Only records the application, makes sure shared preferences are loaded and probes Bluetooth
     * through isBluetoothReady, which caches adapter and leScanner. No scan starts here, and any
     * exception is logged instead of thrown.
     */
    public BluetoothScanner(Lev_ThisApplication callerActivity) {
        String logTag = "Lev_Bluetooth" + " NEW: ";
        //reference an existing or new instance of ThisActivity
        this.app = callerActivity;
        logger = app.dateUtils;
        try {
            // if prefs are not loaded, grab them. use default values if necessary
            if (app.prefs == null) {
                app.prefs = PreferenceManager.getDefaultSharedPreferences(app);
            }
            isBluetoothReady();
        } catch (Exception ex) {
            app.logError(logTag, ex, null);
        }
    }


    //region Start and Stop Scanning Managers

    public final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Fired by timeoutTimer on the scan thread. The timer is stopped and dropped first, so
            // it cannot fire again while stopScanning, which may sleep waiting for a location, is
            // still running. Passing false lets stopScanning wait for a newer location.
            if (timeoutTimer != null) {
                timeoutTimer.stop();
            }
            timeoutTimer = null;
            stopScanning(false);
        }
    };

    /**
     * Body of the scan thread started by startScanning. It needs a fresh thread, because
     * Looper.prepare throws on a thread that already has a looper.
     */
    public final Runnable scanRunnable  = new Runnable() {
        @Override
        public void run() {
            String logTag = "Lev_Bluetooth" + ".BluetoothScannerThreadRunnable.run: ";
            try {
                // The looper must be prepared before setScannerTimeout runs. The Handler created
                // there binds to this thread's looper, so the timeout fires on this thread.
                Looper.prepare();
                scanLooper = Looper.myLooper();
                if (sensorQuery == null) {
                    sensorQuery = app.database;
                }
                foundDevices = new ArrayList<>();
                // Both lists are created here, before setScanning starts the scan, so callbacks
                // from this scan only ever add to these new lists.
                bmDevices = new ArrayList<>();
                //launch sensor scanning
                setScanning(true, 307);
                //launch timeout manager
                setScannerTimeout();
                //begin processing messages to this thread (finish this thread when quit)
                Looper.loop();
            } catch (Exception ex) {
                app.logError(logTag, ex, null);
            }
        }
    };

    /**
     * Does nothing while a scan is already running. Otherwise it marks the scan as running and
     * takes a partial wake lock, stored on serviceMonitor, so the CPU stays awake. It then hands
     * the scan to a new thread, so the caller returns at once.
     */
    public void startScanning() {
        String logTag = "Lev_Bluetooth" + ".BluetoothScannerStart: ";
        if (!scanning) {
            scanning = true;
            stopping = false;
            //set a wake lock for scanning exclusively
            String wakeLockTag = String.format("%s:BluetoothScannerWakeLock", app.getPackageName());
            app.serviceMonitor.wakeLock = app.powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag);

            //hold the wake lock for a limited time while scanning
            long wakeSleep = 55000L;
            // acquire with a timeout releases the lock on its own after 55000 ms (55 s), even if
            // stopScanning never runs. stopScanning releases it sooner if it is still held.
            app.serviceMonitor.wakeLock.acquire(wakeSleep);

            long uptime = SystemClock.uptimeMillis();

            //start ble scan on a background thread
            Thread scanner = new Thread(scanRunnable);
            scanner.start();
        }
    }

    /**
     * Stops the scan and persists its results. forceQuit true skips waiting for a fresher
     * location, while false allows waiting as long as a session is active. The wake lock and both
     * flags are reset after the try block, so they are cleared even when saving fails.
     */
    public void stopScanning(boolean forceQuit) {
        String logTag = "Lev_Bluetooth" + ".BluetoothScannerStop: ";
        try {
            // A stop that is already in progress makes this call return at once.
            if (stopping) {
                return;
            }
            stopping = true;
            //stop bluetooth scanning
            setScanning(false, 307);
            if (timeoutTimer != null) {
                timeoutTimer.stop();
            }
            timeoutTimer = null;
            //stop timer threads
            if (scanLooper != null) {
                // quit lets the current message finish. So when this is called from
                // timeoutRunnable, the rest of this method still runs on the scan thread before
                // its loop exits.
                scanLooper.quit();
            }

            //add device details to database
            LocationLogTable.LocationLogRow lastLog = null;
            // The location stored with each device starts as the network client's last location
            // and stays null when there is none.
            LocationTracker session = app.networkClient;
            if ((session != null) && (session.lastLocation != null)) {
                lastLog = session.lastLocation;
                //wait for a newer location while the session is active
                int waitFor = 17;
                // At most 17 checks, each sleeping 1990 ms, so the wait is about 33.8 s at most. A
                // locationConfig newer than the network client's location ends the wait and is
                // used. No active session, or forceQuit, ends the wait and keeps the older
                // location.
                while (waitFor-- > 0) {
                    if ((app.locationConfig != null) && (app.locationConfig.locTimeMs > app.networkClient.lastLocation.locTimeMs)) {
                        lastLog = app.locationConfig;
                        break;
                    } else if ((app.serviceMonitor.activeSession != null) && (!forceQuit)) {
                        logger.sleepMillis(1990);
                    } else {
                        break;
                    }
                }
            }

            // Each device collected in this scan is saved once. lastLog is null when no location
            // was known.
            for (BMDevice bmd : bmDevices) {
                sensorQuery.sensorLogs.saveDevice(bmd, lastLog);
            }

            //refresh records in database
            refreshDatabase();

        } catch (Exception ex) {
            app.logError(logTag, ex, null);
        }
        //release the wake lock
        if (app.serviceMonitor.wakeLock != null && app.serviceMonitor.wakeLock.isHeld()) {
            app.serviceMonitor.wakeLock.release();
        }
        // The lock reference is cleared whether or not it was still held, so the next
        // startScanning creates a new lock.
        app.serviceMonitor.wakeLock = null;
        // Clearing both flags last is what lets the next startScanning and stopScanning run.
        stopping = false;
        scanning = false;
    }

    //region Database

    public boolean refreshDatabase() {
        // Pushes stored sensor logs through deviceStore. It returns true when syncSensorLog
        // reports zero or more logs; a negative count or an exception gives false. The finally
        // block closes the connection on every path.
        String logTag = "Lev_Bluetooth" + ".Bluetooth_DB_Refresh ";
        boolean success = false;
        try {
            if (deviceStore == null) {
                deviceStore = new LevDbSync(app.connectionFlags, app);
            }
            if (sensorQuery == null) {
                sensorQuery = app.database;
            }

            int logCount = 0;
            logCount = deviceStore.syncSensorLog(sensorQuery);
            success = (logCount >= 0);

        } catch (Exception ex) {
            app.logError(logTag, ex, null);
        } finally {
            if (deviceStore != null) {
                deviceStore.closeConnection(logTag);
            }
        }
        return success;
    }

    //endregion

    private void setScannerTimeout() {
        // Replaces any earlier timer, so only one timeout is pending at a time. It is called on
        // the scan thread after Looper.prepare, so new Handler() binds to that looper and
        // timeoutRunnable runs there. 12000 is given as the timer's interval.
        String rTag = "Lev_Bluetooth" + ".Restart_tmrBluetoothScannerTimeout: ";
        if (timeoutTimer != null) {
            timeoutTimer.stop();
        }
        timeoutTimer = null;
        timeoutTimer = new RepeatingTimer(new Handler(), timeoutRunnable, 12000);
        timeoutTimer.start();
    }


    //endregion

    //region Action Setup and Callbacks

    public static void handleScanResult(BluetoothScanner bluetooth, BluetoothDevice btDevice, int rssi, byte[] advertise) {
        // Shared entry point for both callback styles. isAdded turns true if foundDevices already
        // holds a device with the same address. The advertisement bytes are parsed, and only data
        // that BMDevice.isBMDevice accepts reaches addBlueMaestroDevice.
        String cTag = String.format(bluetooth.app.locale, "%s.addDeviceObject_BlueMaestro: ", "Lev_Bluetooth");
        boolean isAdded = false;
        for (BluetoothDevice seenDevice : bluetooth.foundDevices) {
            if (seenDevice.getAddress().equals(btDevice.getAddress())) {
                isAdded = true;
            }
        }
        ScanRecordData advertData = null;
        try {
            advertData = new ScanRecordData(advertise);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {
            // Exceptions from the check or from adding the device are logged, so one bad
            // advertisement does not end the scan.
            if (BMDevice.isBMDevice(advertData.manufacturerData)) {
                bluetooth.addBlueMaestroDevice(btDevice, rssi, advertData, isAdded);
            }
        } catch (Exception ex) {
            bluetooth.app.logError(cTag, ex, null);
        }
    }

    @SuppressLint("NewApi")
    public final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            // Results are handled only on API 21 or later, where ScanResult and getScanRecord
            // exist. Each result arrives on its own because setScanning uses a report delay of
            // zero.
            String cTag = String.format(app.locale, "%s.mScanCallback.onScanResult: ", "Lev_Bluetooth");
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                try {
                    handleScanResult(BluetoothScanner.this, result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
                } catch (Exception ex) {
                    app.logError(cTag, ex, null);
                }
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }
    };

    //Deprecated
    @SuppressLint("NewApi")
    public final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            // Used on API 18 to 20, where setScanning starts the scan with this older callback.
            handleScanResult(BluetoothScanner.this, device, rssi, scanRecord);
        }
    };

    /**
     * Builds or refreshes the BMDevice for one advertisement. When isAdded is false, the device
     * also takes the new readings and is collected for saving. Otherwise only its map entry is
     * checked or refreshed.
     */
    public final void addBlueMaestroDevice(final BluetoothDevice btDevice, int signal, ScanRecordData advert_data, boolean isAdded) {
        String sTag = String.format(app.locale, "%s.addDeviceObject_BlueMaestro_parse: ", "Lev_Bluetooth");
        try {
            String dName = advert_data.name;
            // A missing name, or the literal "Unknown", falls back to the system's name for the
            // device. That lookup is retried once after a 1000 ms sleep, and dName can still end
            // up null.
            if ((dName == null) || (dName.equals("Unknown"))) {
                dName = null;
            }
            if (dName == null) {
                //fall back to the name the device reports
                dName = btDevice.getName();
            }
            if (dName == null) {
                //sleep and try again
                logger.sleepMillis(1000);
                dName = btDevice.getName();
            }
            // Byte 3 of the manufacturer data selects the device version. One specific device name
            // forces version 1 instead.
            byte dVer = advert_data.manufacturerData[3];
            if ("Tempo Disc T".equals(btDevice.getName())) {
                dVer = 1;
            }
            BMDevice device = BMDeviceMap.INSTANCE.getBMDevice(btDevice.getAddress());
            // The existing map entry is reused only when its version matches. Otherwise a new
            // object is created for the version just read.
            if ((device == null) || (dVer != device.getVersion())) {
                device = BMDeviceMap.INSTANCE.createBMDevice(dVer, btDevice);
                // The device's log database, which its advertisements write to (a button's logging
                // interval), exists from the first time the device is heard.
                if (BMDeviceMap.INSTANCE.getBMDatabase(btDevice.getAddress()) == null) {
                    BMDeviceMap.INSTANCE.createWritableBMDatabase(app, device);
                }
            } else {
                device.updateWithInfo(btDevice);
            }
            // Only the first advertisement from an address in this scan updates readings and joins
            // bmDevices. The address is added to foundDevices before updateWithData runs. So a
            // device whose data throws ArrayIndexOutOfBoundsException is left out of bmDevices and
            // is not retried later in the same scan.
            if (!isAdded) {
                foundDevices.add(btDevice);
                try {
                    device.updateWithData(logger.nowMillis(), signal, dName, advert_data.manufacturerData, advert_data.scanResponseData);

                    if (sensorQuery == null) {
                        sensorQuery = app.database;
                    }

                    bmDevices.add(device);

                } catch (ArrayIndexOutOfBoundsException ex) {
                    String logMessage = String.format(app.locale, "Device: %s (%s) Invalid BlueMaestro device",
                            btDevice.getAddress(),
                            btDevice.getName()
                    );
                }
            }
        } catch (Exception ex) {
            app.logError(sTag, ex, null);
        }
    }
    //endregion

    //region Bluetooth

    public boolean isBluetoothReady() {
        // Returns true only on API 18 or later with the BLE feature, a BluetoothManager and an
        // adapter, plus a non-null LE scanner on API 21 or later. As a side effect it caches
        // adapter and leScanner, which setScanning relies on. Exceptions are logged and give
        // false.
        String cTag = "Lev_Bluetooth" + ".getActiveBluetooth: ";
        try {
            // Use this check to determine whether BLE is supported on the device.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2
                    && app.getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                //build 18
                // Initializes Bluetooth adapter.
                final BluetoothManager bluetoothManager = (BluetoothManager) app.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
                if (bluetoothManager == null) {
                    return false;
                } else {
                    adapter = bluetoothManager.getAdapter();
                    if (adapter == null) {
                        return false;
                    } else {
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP
                                && ((leScanner = adapter.getBluetoothLeScanner()) == null)) {
                            return false;
                        } else return (adapter != null);
                    }
                }
            }
        } catch (Exception ex) {
            app.logError(cTag, ex, null);
        }
        return false;
    }


    @SuppressLint("MissingPermission")
    public final void setScanning(boolean startNow, int manufacturer) {
        String cTag = "Lev_Bluetooth" + ".scanLeDevice: ";
        try {
            // Checking readiness again also refreshes adapter and leScanner. If Bluetooth is not
            // ready, nothing is started or stopped.
            if (isBluetoothReady()) {
                try {
                    //Set up scan
                    if (startNow) {
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                            try {
                                List<ScanFilter> filters = new ArrayList<ScanFilter>();
                                byte[] manufactureSpecificData = new byte[0];
                                // An empty data array makes the filter match on the manufacturer
                                // identifier alone, which here is the value passed in as
                                // manufacturer.
                                ScanFilter scanFilter = new ScanFilter.Builder().setManufacturerData(manufacturer, manufactureSpecificData).build();
                                filters.add(scanFilter);
                                ScanSettings scanSettings;
                                // On API 23 and later, each match is reported as soon as one
                                // advertisement is seen, with aggressive matching. Older versions
                                // get only balanced mode with no report delay.
                                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    //set 1 out of 1
                                    scanSettings = new ScanSettings.Builder()
                                            .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                                            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                                            .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                                            .setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT)
                                            .setReportDelay(0).build();
                                } else {
                                    scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).setReportDelay(0).build();
                                }
                                if (leScanner == null) {
                                    leScanner = adapter.getBluetoothLeScanner();
                                }
                                if (leScanner != null) {
                                    leScanner.startScan(filters, scanSettings, scanCallback);
                                }
                            } catch (Exception ex) {
                                app.logError(cTag, ex, null);
                            }
                        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            //Deprecated
                            adapter.startLeScan(leScanCallback);
                        }
                    } else {
                        // Stopping passes the same callback object that started the scan, since
                        // the system identifies the scan by that callback.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                            leScanner.stopScan(scanCallback);
                        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            adapter.stopLeScan(leScanCallback);
                        }


                    }
                    int foundLen = (foundDevices != null) ? foundDevices.size() : 0;
                    int moddedLen = (bmDevices != null) ? bmDevices.size() : 0;
                } catch (Exception ex) {
                    app.logError(cTag, ex, null);
                }
            }
        } catch (Exception ex) {
            app.logError(cTag, ex, null);
        }
    }


    //endregion
}
