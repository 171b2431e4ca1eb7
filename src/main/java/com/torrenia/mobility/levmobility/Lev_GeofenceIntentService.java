package com.torrenia.mobility.levmobility;

import android.app.IntentService;
import android.content.Intent;

/**
 * Loads the geofences, the active groups and their enabled places, on a worker thread, when the
 * service monitor starts watching them (LevService_Monitor.setMonitoring). Once both are loaded
 * the monitor's validGroupsAndPlaces is set, which LocationTracker waits for before it checks a
 * new fix against the places; a fix already taken is checked against the places at once.
 */
public class Lev_GeofenceIntentService extends IntentService {

    public Lev_ThisApplication app;

    public Lev_GeofenceIntentService() {
        super("Lev_GeofenceIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        app = (Lev_ThisApplication) getApplication();
        app.anyc = this;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String TAG = "Lev_GeofenceIntentService.onHandleIntent: ";
        try {
            // Both lists are read again from the local tables.
            app.groupsLoaded = false;
            app.getMyActiveGroups(TAG, true);
            app.placesLoaded = false;
            app.loadActivePlaces();

            boolean valid = app.groupsLoaded && app.placesLoaded;
            LevService_Monitor monitor = app.serviceMonitor;
            if (monitor != null) monitor.validGroupsAndPlaces = valid;

            if (valid && app.locationConfig != null) {
                app.updatePlacesInOutStatus(TAG);
            }
        } catch (Exception e) {
            app.logError(TAG, e, null);
        }
    }

    @Override
    public void onDestroy() {
        if (app.anyc == this) app.anyc = null;
        super.onDestroy();
    }
}
