/*
 * Runs one time-boxed location session and stores its best fix. start2 takes a wake lock and
 * starts a thread that prepares a Looper, loads the newest logged row as a reference, requests GPS
 * and network updates on that looper, arms a 45 s timeout and prunes old rows before blocking in
 * Looper.loop. ProviderListener keeps the newest fix per provider and calls stop once a fix is
 * good enough; otherwise the timeout calls stop. stop removes the updates, quits the looper,
 * stores the better fix through trackLocalInsert, counts unsynced rows and releases the wake lock.
 * The started flag blocks a second start2 until stop clears it.
 */
package com.torrenia.mobility.levmobility;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import app.database.DateUtils;
import app.database.RepeatingTimer;
import app.database.TrackingDatabase;

import java.sql.Timestamp;
import java.util.Locale;

public class LocationTracker {
    public final Lev_ThisApplication app;
    public final DateUtils timeSource;

    /**
     * Computes travel between fixes for the network speed check; stays null if reading preferences
     * throws in the constructor.
     */
    public GeoCalculator filter;

    public LevDbSync dbRefresher = null;
    public TrackingDatabase database = null;

    public boolean started = false;
    public boolean stopped = false;
    public LocationManager locationManager = null;
    public LocationListener locationListener = null;
    /**
     * The locator thread's Looper; location requests and the timeout handler run on it, and stop
     * quits it.
     */
    public Looper looper;

    /**
     * Cleared by stopLocationUpdates; ProviderListener reads them to choose its stopping rule.
     */
    public boolean gpsUpdating = false;
    public boolean networkUpdating = false;
    /**
     * Newest row in the location log when the session started, or null when the log is empty.
     */
    public TrackingDatabase.LocationLogTable.LocationLogRow lastLocation = null;
    public RepeatingTimer timeoutTimer = null;

    /**
     * Copies settings from shared preferences into the application object. Registration as
     * app.networkClient happens before the try, so it always happens, but any exception leaves the
     * later settings and filter unset. For example, a non-numeric GPS string preference has that
     * effect.
     */
    public LocationTracker(Lev_ThisApplication application) {
        String TAG = "Lev_Tracking" + " NEW: ";
        app = application;
        timeSource = app.dateUtils;

        app.networkClient = this;
        try {
            locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            locationListener = new ProviderListener();

            //Preferences
            if (app.preferences == null) {
                app.preferences = PreferenceManager.getDefaultSharedPreferences(app);
            }
            app.maxEventLogId = app.getIntPref("cbp_loggingmode", app.maxEventLogId);

            //Active Shift and Job
            app.width = app.getIntPref("ActiveShiftCount", app.width);
            app.height = app.getIntPref("ActiveJob", app.height);
            // Mode 3 enables and 0 disables. Mode 2 enables only with a positive ActiveShiftCount,
            // and mode 1 only with a positive ActiveJob. Any other value disables, so mode 2 with
            // a count of 0 gives false.
            if (app.maxEventLogId == 3) {
                app.isNetworkAvailable = true;
            } else if (app.maxEventLogId == 0) {
                app.isNetworkAvailable = false;

            } else if (app.maxEventLogId == 2 /*BY SHIFT*/) {
                app.isNetworkAvailable = (app.width > 0);

            } else if (app.maxEventLogId == 1 /*BY JOB*/) {
                app.isNetworkAvailable = (app.height > 0);
            } else {
                app.isNetworkAvailable = false;
            }
            app.skipSmallMovements = app.getBoolPref("cbp_SKIP_SMALL_MOVEMENTS", app.skipSmallMovements);
            // These limits are stored as strings, so parseInt throws on non-numeric text and lands
            // in the catch. locatorRunnable overrides both for each session anyway.
            app.gpsMinSecs = Integer.parseInt(app.getStringPref("etp_GPS_MINSECS", Integer.toString(app.gpsMinSecs)));
            app.gpsMinMeters = Integer.parseInt(app.getStringPref("etp_GPS_MINMETERS", Integer.toString(app.gpsMinMeters)));
            app.machineName = app.getStringPref("levtracker_machinename_edittext", app.machineName);

            app.regAccountId = app.getStringPref("RegAccountID", app.regAccountId);
            app.registrationId = app.getStringPref("RegistrationID", app.registrationId);

            filter = new GeoCalculator(app);
        } catch (Exception ex) {
            app.logError(TAG, ex, null);
        }
    }

    /**
     * Tests networkFix against lastLocation. When the speed GeoCalculator reports between them is
     * not below 1127, networkFix is cleared and false is returned. A NaN speed also fails because
     * the test is negated. With no stored row or no travel result, the fix passes. networkFix must
     * be non-null here.
     */
    public static boolean isGoodNetLocation(LocationTracker tracker) {
        final String TAG = "Lev_Tracking" + ".IsGoodNETLocation: ";

        if (tracker.lastLocation != null) {
            GeoCalculator.Travel net = tracker.filter.getTimedTravel(tracker.lastLocation.latitude, tracker.lastLocation.longitude,
                    tracker.networkFix.latitude, tracker.networkFix.longitude,
                    tracker.lastLocation.locTimeMs, tracker.networkFix.locTimeMs);
            if( net != null) {
                if (!(net.speedKmh < 1127.0)) {
                    tracker.networkFix = null;
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The stopped flag blocks nested calls while this runs. Both flags are cleared at the end so
     * start2 can begin a new session.
     */
    public void stop() {
        final String TAG = "Lev_Tracking" + ".LocatorStop: ";
        try {
            if (stopped) return;

            stopped = true;
            stopLocationUpdates();

            if (timeoutTimer != null) timeoutTimer.stop();
            timeoutTimer = null;

            // Quitting the looper makes Looper.loop in locatorRunnable return, which ends that
            // thread and closes its cursor.
            if (looper != null) looper.quit();

            // With both fixes held, the one with the smaller accuracy value is stored, and a tie
            // goes to GPS. For example, network 30 against GPS 12 stores the GPS fix. With one fix
            // that one is stored; with none nothing is.
            TrackingDatabase.LocationLogTable.LocationLogRow finalFix = null;
            if (networkFix != null) {
                finalFix = networkFix;
                if (gpsFix != null) {
                    if (networkFix.accuracy < gpsFix.accuracy) {
                        finalFix = networkFix;
                    } else {
                        finalFix = gpsFix;
                    }
                }
                trackLocalInsert(finalFix);
            } else if (gpsFix != null) {
                trackLocalInsert(gpsFix);
            }

            // Runs even when no fix was stored.
            refreshTrackingDb();

        } catch (Exception ex) {
            app.logError(TAG, ex, null);
        }

        // Outside the try, so the wake lock from start2 is released even if the steps above threw.
        PowerManager.WakeLock waitLock = app.serviceMonitor.wakeLock;
        if( waitLock != null && waitLock.isHeld() ) waitLock.release();
        app.serviceMonitor.wakeLock = null;

        stopped = false;
        started = false;
    }

    //region SMS Functions
    public final boolean sendAnyGotoNearPlaceSms(TrackingDatabase.LocationLogTable.LocationLogRow loc) {
        // Finds at most one goto row, the lowest RegGroupID, that has SMS enabled, a number and
        // text, and no send time yet. It then checks that row's group flags and enabled place. If
        // loc is within smsDistance metres of the place, the SMS is queued in the background and
        // sentMs is saved, so the IS NULL filter skips the row later. Returns false only on an
        // outer exception or a failed moveToFirst.
        final String TAG = "Lev_Tracking" + ".SendAnyGotoNearPlaceSMS ";
        Cursor c0 = null;
        Object objectToClose = null;

        try {
            DatabaseHelper.PlaceTable places = app.database.placeTable;
            DatabaseHelper.GotoTable gotos = app.database.gotoTable;

            String where = "(GotoPlaceID>1) AND (LENGTH(GotoPhoneNumberForSMS)>0) AND (LENGTH(GotoTextNearPlaceSMS)>0)" +
                    " AND (GotoEnableSMS<>0) AND (GotoSendNearPlaceSMS<>0) AND (GotoSendNearPlaceSMS_ms IS NULL)";
            String orderBy = "RegGroupID ASC";
            String limit = "1";
            c0 = gotos.query(where, orderBy, limit);
            c0.moveToFirst();
            int columns = c0.getColumnCount();
            int rows = c0.getCount();
            if( rows > 0 ) {
                if( !c0.moveToFirst() ) {
                    return false;
                }
                for (int i = 0; i < rows; i++) {
                    try {
                        DatabaseHelper.GotoTable.GroupRow goto0 = gotos.readRow(c0);
                        int coreType = app.database.groupTable.getGroupFlags(goto0.regGroupId).intValue();
                        if( !app.missingFlags(coreType, 12) ) {
                            // Closes the place cursor of an earlier row before opening a new one;
                            // the last is closed in finally.
                            if( objectToClose != null) {
                                ((Cursor)objectToClose).close();
                                objectToClose = null;
                            }
                            Cursor c1 = app.database.placeTable.query(
                                    String.format(app.locale, "PlaceID=%d AND NOT PlaceDisabled", goto0.placeId), null, "1");
                            objectToClose = c1;
                            c1.moveToFirst();
                            columns = c1.getColumnCount();
                            if( c1.getCount() > 0 ) {
                                DatabaseHelper.PlaceTable.PlaceRow place = places.readRow(c1);

                                // getDistance2 gives kilometres, so this is metres. For example,
                                // 0.25 km gives 250, which sends when smsDistance is 300.
                                double distance = getDistance2(
                                        loc.latitude, loc.longitude, place.latitude.doubleValue(), place.longitude.doubleValue())*1000.0;
                                if (distance < goto0.smsDistance.longValue()) {
                                    app.runInBackground(app.new SendSmsTask(goto0.phoneNumber, goto0.messageText));
                                    goto0.sentMs = timeSource.nowMillis();
                                    gotos.update(goto0);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // A failing row is logged and the loop continues with the next row.
                        app.logError(TAG + "loop: ", ex, null);
                    }
                    if( !c0.moveToNext() ) break;
                }
            }
            return true;
        } catch (Exception ex) {
            app.logError(TAG, ex, null);
            return false;
        }
        finally {
            if( objectToClose != null )
                ((Cursor)objectToClose).close();
            if( c0 != null )
                ((Cursor)c0).close();
        }
    }
    //endregion

    //region Location Functions
    public void startGpsUpdates() {
        // Must run after locatorRunnable has set looper, since fixes are delivered on it. It
        // returns silently without fine-location permission. With the GPS provider off it requests
        // nothing and leaves gpsUpdating unchanged.
        Context context = app.getApplicationContext();
        String TAG = "Lev_Tracking" + ".StartGPSLocationListenerUpdates: ";

        String provider = "gps".toUpperCase();
        int permissionResult = context.getPackageManager().checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, app.packageName);
        if(permissionResult == PackageManager.PERMISSION_DENIED) {
            return;
        }

        // gpsMinSecs is in seconds, so 10 gives a 10000 ms minimum interval between updates.
        int minUpdateTimeMs = app.gpsMinSecs * 1000;
        int minUpdateDistanceMeters = app.gpsMinMeters;
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            gpsUpdating = true;
            // Clearing gpsFix means only a fix from this session can end it.
            gpsFix = null;
            try {
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        minUpdateTimeMs,
                        minUpdateDistanceMeters,
                        locationListener,
                        looper
                );
            } catch (SecurityException ex) {
                app.logError(TAG + ".requestLocationUpdates", ex, null);
            }
        }
    }
    //endregion

    public void startNetworkUpdates() {
        // Mirrors startGpsUpdates for the network provider. Either fine or coarse permission is
        // enough, and the time and distance limits are shared with GPS.
        Context context = app.getApplicationContext();
        String TAG = "Lev_Tracking" + ".StartNETLocationListenerUpdates: ";

        String provider = "network".toUpperCase();

        PackageManager packageManager = context.getPackageManager();
        int permissionFineResult = packageManager.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, app.packageName);
        int permissionCoarseResult = packageManager.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, app.packageName);
        if( permissionFineResult == PackageManager.PERMISSION_DENIED &&
                permissionCoarseResult == PackageManager.PERMISSION_DENIED ) {
            return;
        }

        int minUpdateTimeMs = app.gpsMinSecs * 1000;
        int minUpdateDistanceMeters = app.gpsMinMeters;
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            networkUpdating = true;
            networkFix = null;
            try {
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        minUpdateTimeMs,
                        minUpdateDistanceMeters,
                        locationListener,
                        looper
                );
            } catch (SecurityException ex) {
                app.logError(TAG + ".requestLocationUpdates", ex, null);
            }
        }
    }

    /**
     * Unregisters the listener and clears both updating flags. If the manager or listener was
     * never created, it only logs a warning.
     */
    public void stopLocationUpdates() {
        final String TAG = "Lev_Tracking" + ".StopLocationListenerUpdates: ";
        if (locationManager == null) {
            app.logWarning(TAG, "mLocationManager == null", null, null);
            return;
        }
        if (locationListener == null) {
            app.logWarning(TAG, "mLocationListener == null", null, null);
            return;
        }

        gpsUpdating = false;
        networkUpdating = false;
        try {
            locationManager.removeUpdates(locationListener);
        } catch (SecurityException ex) {
            app.logError(TAG, ex, null);
        }
    }

    /**
     * The wake lock's 55 s timeout is longer than the 45 s session timeout, so stop normally
     * releases it first, and otherwise it expires by itself.
     */
    public void start2() {
        final String TAG = "Lev_Tracking" + ".LocatorStart: ";
        if (started) return;

        started = true;
        stopped = false;

        String tag = String.format("%s:LocatorWakeLock", app.getPackageName());
        app.serviceMonitor.wakeLock = app.powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
        app.serviceMonitor.wakeLock.acquire(55*1000);
        Long baseTime2 = SystemClock.uptimeMillis();

        // A separate thread is used because the session needs its own Looper for location
        // callbacks and the timeout handler.
        Thread thread = new Thread(locatorRunnable);
        thread.start();
    }

    /**
     * Session body: it sets up the providers, timer and pruning, then blocks until stop quits the
     * looper.
     */
    public final Runnable locatorRunnable = new Runnable() {
        public void run() {
            String TAG = "Lev_Tracking" + ".LocatorThreadRunnable.run: ";
            Cursor c0 = null;

            try {
                try {
                    Looper.prepare();
                    looper = Looper.myLooper();

                    // Each session uses a 45 s timeout and overrides the preference limits with 10
                    // s and 20 m.
                    timeoutMs = 45*1000;
                    app.gpsMinSecs = 10;
                    app.gpsMinMeters = 20;

                    if( database == null )
                        database = app.dataHelper;

                    // Drops any registration left from an earlier session before the fixes are
                    // reset.
                    stopLocationUpdates();

                    gpsFix = null;
                    networkFix = null;

                    // With an empty log lastLocation is null, and every network fix passes the
                    // speed check.
                    String where = "RowID DESC";
                    String limit = "1";
                    c0 = database.locationLog.query(null,where, limit);
                    c0.moveToFirst();
                    int rows = c0.getCount();
                    if( rows <= 0 ) {
                        lastLocation = null;
                    }
                    else {
                        lastLocation = database.locationLog.rowFromCursor(c0);
                    }

                    startGpsUpdates();
                    startNetworkUpdates();

                    if( timeoutTimer != null ) timeoutTimer.stop();
                    timeoutTimer = null;
                    // The Handler is created after Looper.prepare, so it belongs to this thread,
                    // and timeoutRunnable runs here between location callbacks.
                    timeoutTimer = new RepeatingTimer(new Handler(), timeoutRunnable, timeoutMs);
                    timeoutTimer.start();

                    {
                        // drop log rows older than 49 hours
                        TrackingDatabase.Table table = database.locationLog;
                        // 176400000 ms is 49 × 3,600,000. With now at 200,000,000 ms, the cutoff
                        // is 23,600,000.
                        String format = "LocTime_ms < %d";
                        Locale locale = app.locale;
                        String query = format.format(
                                locale, format, timeSource.nowMillis() - 176400000L
                        );
                        table.delete(query);
                    }

                    // Dispatches location callbacks and the timeout until stop quits the looper.
                    // The cursor c0 stays open until then.
                    Looper.loop();
                    //Waits...

                } catch (final Exception ex) {
                    app.logError(TAG, ex, null);
                }
            }
            finally {
                if( c0 != null ) c0.close();
            }
        }
    };

    /**
     * Period given to the RepeatingTimer; locatorRunnable sets it to 45 s before each session.
     */
    public int timeoutMs = 45*1000;
    /**
     * Stops the timer so it does not fire again, then ends the session with whatever fixes have
     * arrived.
     */
    public final Runnable timeoutRunnable = new Runnable() {
        public void run() {
            if( timeoutTimer != null ) timeoutTimer.stop();
            timeoutTimer = null;
            stop();
        }
    };

    /**
     * The newest fix from each provider this session. Both are cleared at start and set only from
     * fixes with a non-null accuracy.
     */
    public TrackingDatabase.LocationLogTable.LocationLogRow gpsFix = null;
    public TrackingDatabase.LocationLogTable.LocationLogRow networkFix = null;
    /**
     * Lazily creates the LevDbSync and counts unsynced track rows. A count of zero or more clears
     * pending and returns true; a negative count or an exception returns false. The connection is
     * closed in finally on every path.
     */
    public boolean refreshTrackingDb() {
        final String TAG = "Lev_Tracking" + ".Tracking_DB_Refresh ";
        try {
            if (dbRefresher == null) {
                dbRefresher = new LevDbSync(app.connectionFlags, app);
            }

            if( database == null )
                database = app.dataHelper;

            int rowsUpdated = dbRefresher.countUnsyncedTrackLogs(database);
            if (rowsUpdated >= 0) {
                if(pending) pending=false;
                return true;
            }
        }
        catch(Exception ex) {
            app.logError(TAG, ex, null);
        }
        finally {
            if ( dbRefresher != null) {
                dbRefresher.closeConnection(TAG);
            }
        }
        return false;
    }

    /**
     * Set from the place in/out update after an insert, and cleared by a successful
     * refreshTrackingDb.
     */
    public boolean pending = false;
    /**
     * Stores a fix, links it to the motion log and then updates place state. Returns true once the
     * insert and group refresh succeed, even if groups stay invalid or the place update throws.
     * Returns false only when those earlier steps throw.
     */
    public final boolean trackLocalInsert(TrackingDatabase.LocationLogTable.LocationLogRow loc) {
        final String TAG = "Lev_Tracking" + ".TrackLocalInsert ";
        try {
            boolean sendAnyGotoNearPlaceSms = false;
            // Only while not logged in or with no activity, this sets nearGotoPlace when the new
            // and last tracked fixes lie closer than the sum of their accuracies. For example,
            // 0.02 km gives 20, below 15 + 10 = 25, so it is set.
            if( app.lastTracked != null && app.registrationState.hasGroups) {
                if( !app.registrationState.hasLogin || app.activity == null ) {
                    double milesAway = getDistance2(
                            loc.latitude, loc.longitude,
                            app.lastTracked.latitude, app.lastTracked.longitude);
                    if (milesAway * 1000 < loc.accuracy + app.lastTracked.accuracy) {
                        sendAnyGotoNearPlaceSms = true;
                    }
                }
            }

            app.registrationState.nearGotoPlace = sendAnyGotoNearPlaceSms;

            LevService_Monitor monitor = app.serviceMonitor;
            // The monitor's group id goes on the fix. After the insert, that motion row gets the
            // new row id, linking the logs both ways.
            loc.motionRowId = monitor.lastGroupId;

            //Do the Insert
            if( database == null )
                database = app.dataHelper;
            monitor.lastInsertId = database.locationLog.insert(loc);

            if( loc.motionRowId != null )
                database.motionLog.updateTrackRowId(loc.motionRowId, monitor.lastInsertId);

            // Becomes the reference for the next near check.
            app.lastTracked = loc.copy();

            if (app.registrationState.hasLogin && app.mainActivity != null && app.database != null) {
                app.database.groupTable.refresh();
            }

            try {
                // Waits up to 6 s in all, 1 s then 5 s, for groups and places to become valid.
                // Because stop calls this, the end of the session is delayed too.
                if (!app.serviceMonitor.validGroupsAndPlaces) {
                    timeSource.sleepMillis(1000);
                }

                if (!app.serviceMonitor.validGroupsAndPlaces) {
                    timeSource.sleepMillis(5 * 1000);
                }

                pending = false;

                if (app.serviceMonitor.validGroupsAndPlaces) {
                    app.getMyActiveGroups(TAG, true);

                    if (app.myPlaces == null || !app.isNotificationShown) {
                        app.loadActivePlaces();
                    }

                    // SMS sending is limited to the driver app and uses the fix just stored.
                    pending = app.updatePlacesInOutStatus(TAG);
                    if (app.isDriverApp) sendAnyGotoNearPlaceSms(loc);

                    return true;
                } else {
                    app.logWarning(
                            TAG, "LTA.serviceMonitor.ValidGroupsAndPlaces == false", null, null
                    );
                }
                return true;
            }
            catch(Exception ex) {
                app.logError(TAG, ex, null);
            }
            return true;
        } catch (Exception ex) {
            app.logError(TAG, ex, null);
        }
        return false;
    }

    //region GEO Functions
    // haversine distance in kilometres
    public final Double getDistance2(double lat1, double lng1, double lat2, double lng2) {
        // Returns 0.0 if anything throws. For example, (0,0) to (1,0) gives dLat 0.017453 rad, a ≈
        // 7.615e-5, c ≈ 0.017453 and about 111.19 km.
        String TAG = "Lev_Tracking" + ".getDistance(): ";
        Double returnDoubleValue = 0.0;
        try {
            double kEARTH_RADIUS_KM = 6371;

            double lat1Rad, lat2Rad, dLat, dLong;
            lat1Rad = Math.toRadians(lat1);
            lat2Rad = Math.toRadians(lat2);
            dLat = Math.toRadians(lat2 - lat1);
            dLong = Math.toRadians(lng2 - lng1);
            double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                    (Math.sin(dLong / 2) * Math.sin(dLong / 2) * Math.cos(lat1Rad) * Math.cos(lat2Rad));
            double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
            returnDoubleValue = kEARTH_RADIUS_KM * c;
        } catch (Exception ex) {
            app.logError(TAG, ex, null);
        }
        return returnDoubleValue;
    }
    //endregion

    public class ProviderListener implements LocationListener
    {
        /**
         * Receives fixes from both providers on the locator thread and decides when to call stop.
         */
        @Override
        public void onLocationChanged(Location location) {
            String providerName = location.getProvider();
            String TAG = String.format( app.locale,"%s.MyLocationListener.onLocationChanged(%s): ", "Lev_Tracking", providerName);

            try
            {
                if( database == null )
                    database = app.dataHelper;
                TrackingDatabase.LocationLogTable.LocationLogRow loc = database.locationLog.rowFromLocation(location, null);

                //Force Current Time
                Long nowMs = timeSource.nowMillis();
                // The fix time is replaced by the receipt time, so stored rows and the speed check
                // use arrival time.
                loc.locTimeMs = nowMs;
                loc.locTimeUtc = new Timestamp(nowMs);
                app.locationConfig = loc;

                // Fixes without accuracy are never kept as gpsFix or networkFix and cannot end the
                // session.
                if (loc.accuracy == null) {
                    app.logWarning(TAG, "Accuracy is null", null, null);
                } else {
                    boolean fromNetwork = false;
                    if (providerName.equals(LocationManager.GPS_PROVIDER)) {
                        gpsFix = loc;
                    } else if (providerName.equals(LocationManager.NETWORK_PROVIDER)) {
                        networkFix = loc;
                        fromNetwork = true;
                    }
                    LocationTracker tracker = LocationTracker.this;
                    // With both providers running, a good network fix can end the session early.
                    // Below 75 with consent, it stops in mode 1, and in other modes only below 35.
                    // For example, 40 stops only in mode 1.
                    if (tracker.gpsUpdating && tracker.networkUpdating) {
                        if (tracker.networkFix != null) {
                            if (fromNetwork && isGoodNetLocation(tracker)) {
                                if( tracker.networkFix.accuracy < 75.0 ) {
                                    if( app.consentGate.allows(app.needsLocationConsent()) ) {
                                        if( app.config.locationMode.value != 1 ) {
                                            if ( tracker.networkFix.accuracy < 35.0 ) {
                                                tracker.stop();
                                            }
                                        }
                                        else {
                                            tracker.stop();
                                        }
                                    }
                                }
                                else if (! (tracker.networkFix.accuracy < 500.0) ) {
                                    // Network accuracy of 500 or more is doubled, so stop favours
                                    // a GPS fix over it; 600 becomes 1200.
                                    tracker.networkFix.accuracy = tracker.networkFix.accuracy * 2;
                                }
                            }
                        }
                        // Once a GPS fix exists, any callback here ends the session. Until then it
                        // waits for more fixes or the timeout.
                        if (tracker.gpsFix == null) {
                            return;
                        }
                        tracker.stop();
                    } else {
                        // With one provider updating, the first fix kept from it ends the session.
                        if (tracker.gpsUpdating && tracker.gpsFix != null) {
                            tracker.stop();
                        }
                        if (!tracker.networkUpdating || tracker.networkFix == null) {
                            return;
                        }
                        tracker.stop();
                    }
                }
            } catch(Exception ex) {
                app.logError(TAG, ex, null);
            }
        }

        /**
         * Switching a provider off mid-session ends it at once, storing whatever fixes are held.
         */
        @Override
        public void onProviderDisabled(String provider) {
            String TAG = String.format(app.locale, "%s.MyLocationListener.onProviderDisabled: ", "Lev_Tracking");
            TAG = String.format(app.locale, "(%s)", provider);
            LocationTracker.this.stop();
        }

        /**
         * Enabling a provider also ends the session at once.
         */
        @Override
        public void onProviderEnabled(String provider) {
            String TAG = String.format(app.locale, "%s.MyLocationListener.onProviderEnabled: ", "Lev_Tracking");
            TAG = String.format(app.locale, "(%s)", provider);
            LocationTracker.this.stop();
        }

        /**
         * Status changes only build a tag and do not affect the session.
         */
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            String TAG = String.format(app.locale, "%s.MyLocationListener.onStatusChanged: ", "Lev_Tracking");
            TAG = String.format(app.locale, "(%s, %d)", provider, status);
        }
    }
}
