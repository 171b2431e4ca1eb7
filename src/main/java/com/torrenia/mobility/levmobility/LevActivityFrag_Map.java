package com.torrenia.mobility.levmobility;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.ui.IconGenerator;
import com.torrenia.mobility.trustedelderlycare.R;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import app.data.DataTable;
import app.database.AppLogger;
import app.database.DateUtils;
import app.database.TrackingDatabase;
import app.helpers.LevAlertDialog;
import app.helpers.LocaleActivity;
import app.helpers.LocaleHelper;

/**
 * Map screen of the current group, started with the MapMode extra:
 * - "MobilityGroup": the group's places (marker and geofence circle each) and the last known
 *   position of its members. With "AddPlace" a new-place pin is dropped at the map centre; with
 *   "ShowPlace" only the place selected on the group page is shown, with its info window open.
 * - "Route": the track of one member (extras TMM_ID or BMsensorFullSensorID, DeviceName) over the
 *   last ROUTE_MINUTES, from this device's own location log when the member is this device, else
 *   from the server.
 * A long press drops a new-place pin there; tapping the info window of such a pin opens
 * EditPlaceDialog for a new place at its position, tapping that of a place edits the place. The
 * display settings (MapSettingsDialog) are kept in the preferences.
 */
public class LevActivityFrag_Map extends LocaleActivity implements OnMapReadyCallback,
        GoogleMap.OnMapLongClickListener, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnCameraIdleListener {

    public static final int defaultFlag = 0;

    private static final String className = "LevActivityFrag_Map";

    /** How far back a route reaches, in minutes. */
    public static final int ROUTE_MINUTES = 24 * 60;
    /** How old the last public position of a member may be, in days. */
    public static final int PUBLIC_TRACK_DAYS = 7;
    /** Fixes this inaccurate or worse (metres) are poor: shown only with showPoorTracks. */
    public static final double POOR_ACCURACY_M = 43d;
    /** Radius of a new place, in metres. */
    public static final double NEW_PLACE_RADIUS_M = 150d;
    public static final float DEFAULT_ZOOM = 15f;
    public static final float PLACE_ZOOM = 16f;
    public static final float WORLD_ZOOM = 2f;

    public Resources resources;

    // Reference to the global application class
    public LocalBroadcastManager broadcastManager;
    public DateUtils clock;
    public Context context;

    public View activityRoot;
    public MapView mapView;
    public GoogleMap googleMap = null;
    public TextView headerText, statusText, backButton, searchButton, settingsButton;

    // What the intent asked for
    public LevActivity_Main.MobilityGroup group;
    public String mapMode = "MobilityGroup";
    public boolean isRouteMode = false;
    public boolean isAddPlace = false;
    public boolean isShowPlace = false;
    public String routeTmmId, routeSensorId, routeDeviceName;
    public Long showPlaceId = null;

    // Camera
    public LatLng mapCenter = null;
    public LatLng currentLocation = null;
    public float currentZoom = DEFAULT_ZOOM;
    public float targetZoom = DEFAULT_ZOOM;
    public boolean centred = false;
    public boolean routeCentred = false;

    // Display settings (MapSettingsDialog)
    public boolean showMembersNone = false, showMembersIcon = true, showMembersName = true, showMembersBoth = true;
    public boolean showPlacesNone = false, showPlacesIcon = true, showPlacesName = true, showPlacesBoth = true;
    public boolean showPoorTracks = false;
    public boolean showGotoArrow = true;

    // What is on the map
    public PlaceItem[] placeItems = new PlaceItem[0];
    public PlaceItem showPlace = null;
    public String editPlaceName = null;
    /** Member and route markers: tapping their info window adds no place. */
    public ArrayList<Marker> ownMarkers = new ArrayList<Marker>();
    /** Last public position of each member (RegGroupMemberID) from the server. */
    public HashMap<Long, TrackFix> publicFixes = new HashMap<Long, TrackFix>();
    public ArrayList<TrackFix> routeFixes = null;
    public boolean placeAdded = false;

    /** What a place is selected by on the map: its id and its last entry (epoch seconds, 0 never). */
    public static class PlaceKey {
        public Long id;
        public long timestamp;
    }

    /** A place of the group as shown on the map. */
    public class PlaceItem {
        public PlaceKey place;
        public DatabaseHelper.PlaceTable.PlaceRow row;
        public Marker marker;
        public Circle circle;
    }

    /** One position of a member: a fix of a route or a last known position. */
    public static class TrackFix {
        public LatLng position;
        public Double accuracy;
        public long timeMs;
    }

    /**
     * Closes the map when the app-wide close action is broadcast.
     */
    public final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String tag = className + ".onReceive: " + "ActivityClose: ";
            try {
                if (intent.getAction() != null)
                    if (intent.getAction().equals(app.closeActionName)) {
                        app.logMessage(tag, "BroadcastReceiver action = broadcast_action_close",
                                AppLogger.logLevel, tag.hashCode());
                        finish();
                    }
            } catch (Exception e) {
                app.logException(tag, e, null);
            }
        }
    };

    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String tag = String.format("%s.onCreate: ", className);

        context = LocaleHelper.appContext;
        resources = context.getResources();

        clock = app.dateUtils;
        dirty = false;
        app.mapFragment = this;

        broadcastManager = LocalBroadcastManager.getInstance(this);
        final IntentFilter filter = new IntentFilter();
        filter.addAction(app.closeActionName);
        broadcastManager.registerReceiver(closeReceiver, filter);

        dirty = app.setRequiredOrientation(tag, self);
        if (dirty) return;

        // The map belongs to the group shown on the main screen.
        if ((app.mainActivity == null) || (app.mainActivity.currentGroup == null)) {
            finish();
            return;
        }
        group = app.mainActivity.currentGroup;

        loadMapPrefs();
        readIntent(getIntent());

        setContentView(LayoutInflater.from(context).inflate(R.layout.activity_map, null));

        activityRoot = findViewById(R.id.llActivityMap);
        activityRoot.setBackgroundColor(app.colorHelper.backgroundColor);

        headerText = findViewById(R.id.txtMapHeader);
        headerText.setText(isRouteMode
                ? String.format("%s - %s", group.groupName, routeDeviceName)
                : group.groupName);
        statusText = findViewById(R.id.txtMapStatus);
        statusText.setVisibility(View.GONE);

        backButton = findViewById(R.id.txtBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });

        searchButton = findViewById(R.id.tvMapSearch);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.logEvent(className, "pressed tvMapSearch", AppLogger.CATEGORY_UI, R.id.tvMapSearch);
                searchPlace();
            }
        });

        settingsButton = findViewById(R.id.tvMapSettings);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.logEvent(className, "pressed tvMapSettings", AppLogger.CATEGORY_UI, R.id.tvMapSettings);
                new MapSettingsDialog(LevActivityFrag_Map.this);
            }
        });

        mapView = findViewById(R.id.mapView);
        mapView.onCreate(savedInstanceState);
        initViews();

        // Positions come from the server in the background; the map is drawn again when they
        // arrive.
        if (isRouteMode) loadRoute();
        else loadPublicFixes();
    }

    /**
     * Reads the mode and its extras. The ids come as decimal strings; the last coordinates, when
     * present, are this device's last fix.
     */
    public void readIntent(Intent intent) {
        String tag = String.format("%s.readIntent: ", className);
        try {
            String mode = intent.getStringExtra("MapMode");
            if (mode != null) mapMode = mode;
            isRouteMode = mapMode.equals("Route");
            isAddPlace = (intent.getStringExtra("AddPlace") != null);
            isShowPlace = (intent.getStringExtra("ShowPlace") != null);
            routeTmmId = intent.getStringExtra("TMM_ID");
            routeSensorId = intent.getStringExtra("BMsensorFullSensorID");
            routeDeviceName = intent.getStringExtra("DeviceName");

            if (intent.hasExtra("LastLatitude") && intent.hasExtra("LastLongitude")) {
                currentLocation = new LatLng(intent.getDoubleExtra("LastLatitude", 0d),
                        intent.getDoubleExtra("LastLongitude", 0d));
            } else if ((app.locationConfig != null) && (app.locationConfig.latitude != null)
                    && (app.locationConfig.longitude != null)) {
                currentLocation = new LatLng(app.locationConfig.latitude, app.locationConfig.longitude);
            }

            // The place to show is the one selected in the places section of the group page.
            if (isShowPlace && (group.tabPage != null) && (group.tabPage.groupHeader != null)) {
                GroupSectionRenderer.GroupPlacesSection places = group.tabPage.groupHeader.placesSection;
                if ((places != null) && (places.selectedItem != null)) {
                    showPlaceId = places.selectedItem.placeId;
                    editPlaceName = places.selectedItem.label;
                }
            }
        } catch (Exception e) {
            app.logError(tag, e, null);
        }
    }

    /** Gets the map of the map view (again, after googleMap was cleared) and draws it. */
    public void initViews() {
        if (googleMap == null) mapView.getMapAsync(this);
        else setUpMap();
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        googleMap.setOnMapLongClickListener(this);
        googleMap.setOnInfoWindowClickListener(this);
        googleMap.setOnCameraIdleListener(this);
        setUpMap();
    }

    /**
     * Draws the map from scratch: the places, then the members or the route. The first time the
     * map is centred on what it shows; later the camera goes to mapCenter at targetZoom.
     */
    public void setUpMap() {
        String tag = String.format("%s.setUpMap: ", className);
        if (googleMap == null) {
            initViews();
            return;
        }
        try {
            googleMap.clear();
            ownMarkers.clear();
            ArrayList<LatLng> shown = new ArrayList<LatLng>();

            // A route or a shown place is what the map centres on, not the other places.
            addPlaces(isRouteMode ? new ArrayList<LatLng>() : shown);
            if (isRouteMode) addRoute(shown);
            else addMembers((showPlace != null) ? new ArrayList<LatLng>() : shown);

            if (!centred) {
                centred = true;
                centreOn(shown);
            }

            // Shows the shown place alone, or every place.
            mapView.post(new MarkerUpdateRunnable(this, placeItems.length,
                    Integer.MIN_VALUE, Integer.MAX_VALUE, tag));

            if (isAddPlace && !placeAdded) {
                mapView.post(new MapAddressMarkerTask(this, addressAt(mapCenter, resources.getString(R.string.map_new_place)),
                        tag, resources.getString(R.string.map_new_place)));
            }
            gotoMapCenterLocation();
        } catch (Exception e) {
            app.logError(tag, e, null);
        }
    }

    /** Adds a marker and a geofence circle for each enabled place of the group. */
    public void addPlaces(List<LatLng> shown) {
        String tag = String.format("%s.addPlaces: ", className);
        ArrayList<PlaceItem> items = new ArrayList<PlaceItem>();
        showPlace = null;
        DatabaseHelper.PlaceTable placeTable = app.database.placeTable;
        Cursor cursor = placeTable.select("RegGroupID=? AND PlaceDisabled=0", "PlaceLabel ASC",
                new String[]{placeTable.arg(group.groupId)});
        try {
            if (cursor.moveToFirst()) {
                do {
                    DatabaseHelper.PlaceTable.PlaceRow row = placeTable.readRow(cursor);
                    if ((row.latitude == null) || (row.longitude == null)) continue;
                    boolean isShown = (showPlaceId != null) && (row.placeId != null)
                            && (showPlaceId.longValue() == row.placeId.longValue());
                    // With places set to none only the place asked for is drawn.
                    if (showPlacesNone && !isShown) continue;

                    PlaceItem item = new PlaceItem();
                    item.row = row;
                    item.place = new PlaceKey();
                    item.place.id = row.placeId;
                    item.place.timestamp = (row.lastInTime == null) ? 0L : row.lastInTime / 1000L;

                    LatLng position = new LatLng(row.latitude, row.longitude);
                    MarkerOptions options = new MarkerOptions();
                    options.position(position);
                    options.title = row.label;
                    options.snippet = row.name;
                    Bitmap icon = labelIcon(
                            (showPlacesIcon || showPlacesNone) ? app.colorHelper.getRoundedPlaceIcon(row.iconName == null ? "" : row.iconName).getBitmap() : null,
                            (showPlacesName && !showPlacesNone) ? row.label : null, IconGenerator.STYLE_GREEN);
                    if (icon != null) options.icon = BitmapDescriptorFactory.fromBitmap(icon);
                    item.marker = googleMap.addMarker(options);
                    item.circle = googleMap.addCircle(new CircleOptions().center(position)
                            .radius(row.radius == null ? 0d : row.radius));

                    if (isShown) {
                        showPlace = item;
                        shown.add(position);
                    } else if (showPlaceId == null) {
                        shown.add(position);
                    }
                    items.add(item);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            app.logError(tag, e, null);
        } finally {
            cursor.close();
        }
        placeItems = items.toArray(new PlaceItem[0]);
    }

    /**
     * Adds each member with a known position: the last public position from the server when there
     * is one, else the one stored with the member. An accuracy circle goes round it, and with
     * showGotoArrow a line leads to the place the member is going to.
     */
    public void addMembers(List<LatLng> shown) {
        String tag = String.format("%s.addMembers: ", className);
        if (showMembersNone) return;
        DatabaseHelper.MemberTable members = app.database.members;
        Cursor cursor = members.select("RegGroupID=?", "MemberLabel ASC",
                new String[]{members.arg(group.groupId)});
        try {
            if (cursor.moveToFirst()) {
                do {
                    DatabaseHelper.MemberTable.MemberRecord record = members.readRow(cursor);
                    Lev_ThisApplication.LocatedDevice device = app.new LocatedDevice();
                    device.location = record;
                    device.helper.loadFromString(record.locInfo);
                    device.gotoPlace.loadFromString(record.gotoPlace);

                    TrackFix fix = (record.memberId == null) ? null : publicFixes.get(record.memberId);
                    if (fix == null) {
                        Double latitude = (record.latitude != null) ? record.latitude : device.helper.latitude;
                        Double longitude = (record.longitude != null) ? record.longitude : device.helper.longitude;
                        if ((latitude == null) || (longitude == null)) continue;
                        fix = new TrackFix();
                        fix.position = new LatLng(latitude, longitude);
                        fix.accuracy = device.helper.accuracy;
                        fix.timeMs = (device.helper.timestamp == null) ? 0L : device.helper.timestamp.getTime();
                    }

                    addMemberMarker(record, fix);
                    shown.add(fix.position);

                    if (showGotoArrow && device.gotoPlace.valid && (device.gotoPlace.placeId != null)
                            && (device.gotoPlace.placeId.longValue() > 0L)) {
                        PlaceItem target = findPlaceItem(device.gotoPlace.placeId);
                        if (target != null) {
                            googleMap.addPolyline(new PolylineOptions()
                                    .add(fix.position)
                                    .add(target.marker.getPosition())
                                    .color(app.colorHelper.raspberryColor));
                        }
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            app.logError(tag, e, null);
        } finally {
            cursor.close();
        }
    }

    /** A member's marker at fix, labelled as the member settings ask, with its accuracy circle. */
    public Marker addMemberMarker(DatabaseHelper.MemberTable.MemberRecord record, TrackFix fix) {
        MarkerOptions options = new MarkerOptions();
        options.position(fix.position);
        options.title = record.deviceName;
        options.snippet = (fix.timeMs > 0L) ? clock.formatDateTimeShort(fix.timeMs, "") : null;
        Bitmap icon = labelIcon(
                (showMembersIcon || showMembersNone) ? app.colorHelper.getRoundedThumbnailMap(record.iconName, "user_silhouette").getBitmap() : null,
                (showMembersName && !showMembersNone) ? record.deviceName : null, IconGenerator.STYLE_BLUE);
        if (icon != null) options.icon = BitmapDescriptorFactory.fromBitmap(icon);
        Marker marker = googleMap.addMarker(options);
        ownMarkers.add(marker);
        if (fix.accuracy != null) {
            googleMap.addCircle(new CircleOptions().center(fix.position).radius(fix.accuracy));
        }
        return marker;
    }

    /**
     * Draws the loaded route: a line through its fixes (poor ones only with showPoorTracks), a
     * marker where it starts and the member's marker where it ends.
     */
    public void addRoute(List<LatLng> shown) {
        if (routeFixes == null) return;
        PolylineOptions line = new PolylineOptions().color(app.colorHelper.blueberryColor);
        TrackFix first = null, last = null;
        for (TrackFix fix : routeFixes) {
            if (!showPoorTracks && ((fix.accuracy == null) || (fix.accuracy >= POOR_ACCURACY_M))) continue;
            line.add(fix.position);
            shown.add(fix.position);
            if (first == null) first = fix;
            last = fix;
        }
        if (first == null) {
            showStatus(resources.getString(R.string.map_no_track_data));
            return;
        }
        statusText.setVisibility(View.GONE);
        googleMap.addPolyline(line);

        MarkerOptions start = new MarkerOptions();
        start.position(first.position);
        start.title = routeDeviceName;
        start.snippet = clock.formatDateTimeShort(first.timeMs, "");
        start.alpha = 0.6f;
        ownMarkers.add(googleMap.addMarker(start));

        DatabaseHelper.MemberTable.MemberRecord record = routeMember();
        if (record == null) {
            record = app.database.members.new MemberRecord();
            record.deviceName = routeDeviceName;
        }
        addMemberMarker(record, last);
        // The map goes to the route once it is in; later drawings keep the camera.
        if (!routeCentred) {
            routeCentred = true;
            centreOn(shown);
        }
    }

    /** The member row of the route's member in this group, or null. */
    public DatabaseHelper.MemberTable.MemberRecord routeMember() {
        DatabaseHelper.MemberTable members = app.database.members;
        if (routeSensorId != null) return members.first("RegGroupID=? AND BMsensorFullSensorID=?", members.arg(group.groupId), routeSensorId);
        if (routeTmmId != null) return members.first("RegGroupID=? AND TMM_ID=?", members.arg(group.groupId), routeTmmId);
        return null;
    }

    /**
     * Loads the route in the background: this device's own fixes from its location log, else the
     * member's (or its sensor's) track from the server. The map is drawn again when it is in.
     */
    public void loadRoute() {
        final String tag = String.format("%s.loadRoute: ", className);
        app.runInBackground(new Runnable() {
            @Override
            public void run() {
                ArrayList<TrackFix> fixes = new ArrayList<TrackFix>();
                try {
                    long sinceMs = clock.nowMillis() - clock.minutesToMillis(ROUTE_MINUTES);
                    boolean isMe = (routeSensorId == null) && (routeTmmId != null)
                            && routeTmmId.equals(String.valueOf(app.registration.tmmId));
                    if (isMe) readOwnTrack(sinceMs, fixes);
                    if (fixes.isEmpty()) {
                        LevDbSync sync = new LevDbSync(app.connectionFlags, app);
                        try {
                            if (sync.refreshTrackLogGroupPrivacy(group.groupId, routeTmmId, ROUTE_MINUTES, routeSensorId)) {
                                readFixes(sync.groupTrackLogRows, fixes, null);
                            }
                        } finally {
                            sync.closeConnection(tag);
                        }
                    }
                } catch (Exception e) {
                    app.logError(tag, e, null);
                }
                routeFixes = fixes;
                postSetUpMap();
            }
        });
    }

    /** Reads this device's fixes since sinceMs, oldest first, from its location log. */
    public void readOwnTrack(long sinceMs, List<TrackFix> fixes) {
        TrackingDatabase.LocationLogTable log = app.trackingDatabase.locationLog;
        SQLiteDatabase db = app.trackingDatabase.database;
        Cursor cursor = db.rawQuery("SELECT * FROM " + log.tableName + " WHERE LocTime_ms >= ? ORDER BY LocTime_ms ASC",
                new String[]{String.valueOf(sinceMs)});
        try {
            if (cursor.moveToFirst()) {
                do {
                    TrackingDatabase.LocationLogTable.LocationLogRow row = log.rowFromCursor(cursor);
                    if ((row == null) || (row.latitude == null) || (row.longitude == null)) continue;
                    TrackFix fix = new TrackFix();
                    fix.position = new LatLng(row.latitude, row.longitude);
                    fix.accuracy = row.accuracy;
                    fix.timeMs = (row.locTimeMs == null) ? 0L : row.locTimeMs;
                    fixes.add(fix);
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Reads the fixes of a track result (columns as the location log). With byMember, each fix
     * is also kept under its RegGroupMemberID.
     */
    public void readFixes(DataTable table, List<TrackFix> fixes, HashMap<Long, TrackFix> byMember) {
        if ((table == null) || !table.first()) return;
        int iLatitude = table.indexForName("Latitude");
        int iLongitude = table.indexForName("Longitude");
        int iAccuracy = table.indexForName("Accuracy");
        int iTime = table.indexForName("LocTime_ms");
        int iMember = (byMember == null) ? -1 : table.indexForName("RegGroupMemberID");
        do {
            if (table.isNullField2(iLatitude) || table.isNullField2(iLongitude)) continue;
            TrackFix fix = new TrackFix();
            fix.position = new LatLng(table.rowSet.getDouble(iLatitude), table.rowSet.getDouble(iLongitude));
            fix.accuracy = table.isNullField2(iAccuracy) ? null : Double.valueOf(table.rowSet.getDouble(iAccuracy));
            fix.timeMs = table.readLong(iTime, 0L);
            fixes.add(fix);
            if ((byMember != null) && !table.isNullField2(iMember)) {
                byMember.put(table.readLong(iMember, 0L), fix);
            }
        } while (table.next());
    }

    /**
     * Loads the last public position of each member from the server in the background and draws
     * the map again. When none is there, that is recorded.
     */
    public void loadPublicFixes() {
        final String tag = String.format("%s.loadPublicFixes: ", className);
        app.runInBackground(new Runnable() {
            @Override
            public void run() {
                HashMap<Long, TrackFix> fixes = new HashMap<Long, TrackFix>();
                try {
                    LevDbSync sync = new LevDbSync(app.connectionFlags, app);
                    try {
                        Timestamp since = new Timestamp(clock.nowMillis() - clock.daysToMillis(PUBLIC_TRACK_DAYS));
                        if (sync.refreshTrackLogGroup(group.groupId, since)) {
                            readFixes(sync.groupPublicTrackLogRows, new ArrayList<TrackFix>(), fixes);
                        }
                    } finally {
                        sync.closeConnection(tag);
                    }
                    if (fixes.isEmpty()) app.recordMapNoPublicTracks(tag);
                } catch (Exception e) {
                    app.logError(tag, e, null);
                }
                if (fixes.isEmpty()) return;
                publicFixes = fixes;
                postSetUpMap();
            }
        });
    }

    public void postSetUpMap() {
        if ((mapView == null) || isDestroyed()) return;
        mapView.post(new Runnable() {
            @Override
            public void run() {
                if (!isDestroyed()) setUpMap();
            }
        });
    }

    /** Sets mapCenter and targetZoom so that all of points shows; without points, this device. */
    public void centreOn(List<LatLng> points) {
        if (points.isEmpty()) {
            if (mapCenter != null) return;
            mapCenter = (currentLocation != null) ? currentLocation : new LatLng(0d, 0d);
            targetZoom = (currentLocation != null) ? DEFAULT_ZOOM : WORLD_ZOOM;
            return;
        }
        if (points.size() == 1) {
            mapCenter = points.get(0);
            targetZoom = (showPlace != null) ? PLACE_ZOOM : DEFAULT_ZOOM;
            return;
        }
        LatLngBounds bounds = new LatLngBounds(points.get(0), points.get(0));
        for (LatLng point : points) bounds = bounds.including(point);
        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        if (lngSpan < 0d) lngSpan += 360d;
        double latSpan = bounds.northeast.latitude - bounds.southwest.latitude;
        mapCenter = new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2d,
                bounds.southwest.longitude + lngSpan / 2d);
        // Each zoom level halves the degrees shown; a margin of a fifth keeps the edges in view.
        double span = Math.max(latSpan, lngSpan) * 1.2d;
        float zoom = (span <= 0d) ? DEFAULT_ZOOM : (float) (Math.log(360d / span) / Math.log(2d));
        targetZoom = Math.max(WORLD_ZOOM, Math.min(17f, zoom));
    }

    /** Moves the camera to mapCenter at targetZoom. */
    public void gotoMapCenterLocation() {
        if ((googleMap == null) || (mapCenter == null)) return;
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mapCenter, targetZoom));
    }

    @Override
    public void onCameraIdle() {
        currentZoom = googleMap.getCameraPosition().zoom;
    }

    /**
     * How much more opaque a new pin is than its base: 1/30 per marker already on the map, at most
     * maxSteps of them, so a pin dropped among others stands out.
     */
    public static float getPinOffset(LevActivityFrag_Map map, int maxSteps) {
        int count = (map.googleMap == null) ? 0 : map.googleMap.getMarkers().size();
        return Math.min(count, maxSteps) / 30f;
    }

    /**
     * A marker image: the icon, the label in a bubble, or the bubble under the icon; null with
     * neither, for the default pin.
     */
    public Bitmap labelIcon(Bitmap icon, String label, int style) {
        if (label == null) return icon;
        IconGenerator generator = new IconGenerator(mapView.getContext());
        generator.setStyle(style);
        Bitmap bubble = generator.makeIcon(label);
        if (icon == null) return bubble;
        Bitmap both = Bitmap.createBitmap(Math.max(icon.getWidth(), bubble.getWidth()),
                icon.getHeight() + bubble.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(both);
        canvas.drawBitmap(icon, (both.getWidth() - icon.getWidth()) / 2f, 0f, null);
        canvas.drawBitmap(bubble, (both.getWidth() - bubble.getWidth()) / 2f, icon.getHeight(), null);
        return both;
    }

    public PlaceItem findPlaceItem(Long placeId) {
        for (PlaceItem item : placeItems) {
            if ((item.place.id != null) && (item.place.id.longValue() == placeId.longValue())) return item;
        }
        return null;
    }

    /** An address at position whose first line is label. */
    public Address addressAt(LatLng position, String label) {
        Address address = new Address(Locale.getDefault());
        address.setLatitude(position.latitude);
        address.setLongitude(position.longitude);
        address.setAddressLine(0, label);
        return address;
    }

    /**
     * Drops a new-place pin where the map was pressed, named by the address found there (or by its
     * coordinates).
     */
    @Override
    public void onMapLongClick(final LatLng point) {
        final String tag = String.format("%s.onMapLongClick: ", className);
        app.logEvent(tag, "long pressed map", AppLogger.CATEGORY_UI, R.id.mapView);
        app.runInBackground(new Runnable() {
            @Override
            public void run() {
                Address address = null;
                try {
                    List<Address> found = new Geocoder(context, Locale.getDefault())
                            .getFromLocation(point.latitude, point.longitude, 1);
                    if ((found != null) && !found.isEmpty()) address = found.get(0);
                } catch (Exception e) {
                    app.logError(tag, e, null);
                }
                if (address == null) {
                    address = addressAt(point, String.format(app.locale, "%.6f, %.6f", point.latitude, point.longitude));
                }
                // The pin goes where the map was pressed, not where the address is.
                address.setLatitude(point.latitude);
                address.setLongitude(point.longitude);
                mapView.post(new MapAddressMarkerTask(LevActivityFrag_Map.this, address, tag,
                        resources.getString(R.string.map_new_place)));
            }
        });
    }

    /**
     * A place's info window edits the place; that of a new-place pin (the one with the add-place
     * prompt) adds a place there. Drivers who do not own the group do neither.
     */
    @Override
    public void onInfoWindowClick(Marker marker) {
        String tag = String.format("%s.onInfoWindowClick: ", className);
        try {
            if (app.isDriverApp && !group.isOwner) return;
            for (PlaceItem item : placeItems) {
                if ((item.marker != null) && item.marker.equals(marker)) {
                    editPlaceName = item.row.label;
                    new EditPlaceDialog(group, null, item.place.id, item.row, this);
                    return;
                }
            }
            if (ownMarkers.contains(marker) || (marker.getSnippet() == null)) return;
            addPlaceAt(marker.getPosition(), marker.getTitle());
        } catch (Exception e) {
            app.logError(tag, e, null);
        }
    }

    /** Opens EditPlaceDialog for a new place of the group at position. */
    public void addPlaceAt(LatLng position, String label) {
        DatabaseHelper.PlaceTable.PlaceRow row = app.database.placeTable.new PlaceRow();
        row.groupId = group.groupId;
        row.regGroupId = group.groupId;
        row.label = label;
        row.name = label;
        row.latitude = position.latitude;
        row.longitude = position.longitude;
        row.radius = NEW_PLACE_RADIUS_M;
        row.innerRadius = row.radius - 75d;
        row.outerRadius = row.radius + 75d;
        row.iconName = "map_geofence_32";
        row.colourIndex = 0L;
        editPlaceName = label;
        placeAdded = true;
        new EditPlaceDialog(group, null, null, row, this);
    }

    /**
     * Opens the place search; the place chosen gets a new-place pin and the map goes there. The
     * search covers what the map shows when its bounds toggle is on.
     */
    public void searchPlace() {
        final String tag = String.format("%s.searchPlace: ", className);
        try {
            final SearchPlaceDialog search = new SearchPlaceDialog();
            search.bounds = visibleBounds();
            search.onPlaceSelected = new Runnable() {
                @Override
                public void run() {
                    mapView.post(new MapAddressMarkerTask(LevActivityFrag_Map.this, search.selectedAddress,
                            tag, search.searchText));
                }
            };

            final LevAlertDialog dialog = new LevAlertDialog(this, R.layout.dialog_search_place);
            View dialogView = dialog.contentView;
            search.dialogHost = dialog;
            search.rootView = dialogView;
            search.resultsLayout = (LinearLayout) dialogView.findViewById(R.id.llSearchPlaceResults);
            search.resultsHeader = (TextView) dialogView.findViewById(R.id.txtSearchPlaceResultsHeader);
            search.modeToggle = (ToggleButton) dialogView.findViewById(R.id.tbSearchPlaceMode);
            search.boundsToggle = (ToggleButton) dialogView.findViewById(R.id.tbSearchPlaceBounds);
            search.searchInput = (EditText) dialogView.findViewById(R.id.etSearchPlace);
            search.hintText = (TextView) dialogView.findViewById(R.id.txtSearchPlaceHint);
            search.noResultsText = (TextView) dialogView.findViewById(R.id.txtSearchPlaceNoResults);
            search.errorText = (TextView) dialogView.findViewById(R.id.txtError);

            // Tapping the title row closes the search, as in the other dialogs.
            dialogView.findViewById(R.id.llTitleRow).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            search.searchInput.setOnFocusChangeListener(search.focusListener);
            search.searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        search.onEnterSearchPlaceClick();
                        return true;
                    }
                    return false;
                }
            });

            dialog.builder.P.mTitle = null;
            dialog.builder.P.mView = dialogView;
            dialog.builder.setPositiveButton(resources.getString(R.string.btn_search), null);
            dialog.builder.setNegativeButton(resources.getString(R.string.btn_close), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialog.dismiss();
                }
            });
            dialog.dialog = dialog.builder.create();
            dialog.show();
            if (search.userId != null) dialog.applyStyle(search.userId.intValue());
            // The search button searches and leaves the dialog open for the results.
            dialog.positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    search.onEnterSearchPlaceClick();
                }
            });
        } catch (Exception e) {
            app.logError(tag, e, null);
        }
    }

    /** The area the camera shows, from its centre and zoom. */
    public LatLngBounds visibleBounds() {
        LatLng centre = (googleMap != null) ? googleMap.getCameraPosition().target
                : ((mapCenter != null) ? mapCenter : new LatLng(0d, 0d));
        float zoom = (googleMap != null) ? googleMap.getCameraPosition().zoom : targetZoom;
        double half = 180d / Math.pow(2d, zoom);
        return new LatLngBounds(new LatLng(centre.latitude - half, centre.longitude - half),
                new LatLng(centre.latitude + half, centre.longitude + half));
    }

    public void showStatus(String text) {
        statusText.setText(text);
        statusText.setVisibility(View.VISIBLE);
    }

    public void loadMapPrefs() {
        showMembersNone = app.getPrefBool("MapShowMembersNone", showMembersNone);
        showMembersIcon = app.getPrefBool("MapShowMembersIcon", showMembersIcon);
        showMembersName = app.getPrefBool("MapShowMembersName", showMembersName);
        showMembersBoth = app.getPrefBool("MapShowMembersBoth", showMembersBoth);
        showPlacesNone = app.getPrefBool("MapShowPlacesNone", showPlacesNone);
        showPlacesIcon = app.getPrefBool("MapShowPlacesIcon", showPlacesIcon);
        showPlacesName = app.getPrefBool("MapShowPlacesName", showPlacesName);
        showPlacesBoth = app.getPrefBool("MapShowPlacesBoth", showPlacesBoth);
        showPoorTracks = app.getPrefBool("MapShowPoorTracks", showPoorTracks);
        showGotoArrow = app.getPrefBool("MapShowGotoArrow", showGotoArrow);
    }

    @SuppressLint("ApplySharedPref")
    public void saveMapPrefs() {
        app.preferences.edit()
                .putBoolean("MapShowMembersNone", showMembersNone)
                .putBoolean("MapShowMembersIcon", showMembersIcon)
                .putBoolean("MapShowMembersName", showMembersName)
                .putBoolean("MapShowMembersBoth", showMembersBoth)
                .putBoolean("MapShowPlacesNone", showPlacesNone)
                .putBoolean("MapShowPlacesIcon", showPlacesIcon)
                .putBoolean("MapShowPlacesName", showPlacesName)
                .putBoolean("MapShowPlacesBoth", showPlacesBoth)
                .putBoolean("MapShowPoorTracks", showPoorTracks)
                .putBoolean("MapShowGotoArrow", showGotoArrow)
                .commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) mapView.onResume();
        // Defensive - ensure that startActivity (created from launcher) is still active
        if ((app.startActivity == null) && (app.mainActivity == null)) {
            finish();
            return;
        }
        app.activity = this;
        app.activityView = activityRoot;
    }

    @Override
    public void onPause() {
        if (mapView != null) mapView.onPause();
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        String tag = className + ".onConfigurationChanged: ";
        dirty = app.setRequiredOrientation(tag, self);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        // Only the first BACK event closes the map.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (msg.getRepeatCount() == 0)) {
            if (activityRoot == null) { finish(); return true; }
            closeActivity();
            return true;
        }
        return super.onKeyDown(keyCode, msg);
    }

    @Override
    public void onDestroy() {
        if (mapView != null) mapView.onDestroy();
        super.onDestroy();
        broadcastManager.unregisterReceiver(closeReceiver);
        if (app.mapFragment == this) app.mapFragment = null;
        activityRoot = null;
    }

    public void closeActivity() {
        // finish is posted, so a click in progress completes first.
        activityRoot.post(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }
}
