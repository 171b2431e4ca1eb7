package com.torrenia.mobility.levmobility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.google.android.gms.maps.model.Marker;
import com.torrenia.mobility.trustedelderlycare.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Maps and adding a place, editing or deleting a place and choosing its icon, through the
 * group page of a registered, licensed device with one group on the server stand-in. The main
 * screen is built in landscape, the orientation it asks for by default.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class PlacesTest {

    Lev_ThisApplication app;
    ActivityController<LevActivity_Main> main;
    LevActivity_Main.MobilityGroup group;
    long parkId;

    @Before
    public void setUp() throws Exception {
        app = (Lev_ThisApplication) RuntimeEnvironment.getApplication();
        main = openGroupPage(app);
        group = app.mainActivity.currentGroup;
        parkId = placeId(app, group.groupId, "Park");
    }

    @After
    public void tearDown() {
        closeMainScreen(app, main);
    }

    // ---- fixture, shared with TasksTest

    /** Idles the main looper until the condition holds, for at most 20 s. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Runs what the main looper has queued for the next ms milliseconds. */
    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Registers the device, grants it a licence on the server (test code only), creates a group,
     * valid for 30 days (test code only), with the place "Park" and opens the main screen on the group's page, as the app does after a
     * start: the main screen, with no group stored, fetches the groups and places from the server,
     * is built again from them (its restart) and the group page is selected; the page's sync
     * thread draws it.
     */
    static ActivityController<LevActivity_Main> openGroupPage(Lev_ThisApplication app) throws Exception {
        TestServer.pointAppAtGateway(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app.setLocationConsent("test", true);
        DbTmmService service = new DbTmmService(app.connectionFlags, app);
        assertEquals(1, service.saveRegisterDeviceApp().code);
        TestServer.licenseDevice(app.registration.tmmId);
        service.saveRegisterDeviceApp();
        service.closeConnection("test");
        assertFalse(app.registration.licenseExpired);

        LevDbSync sync = new LevDbSync(app.connectionFlags, app);
        DatabaseHelper.GroupTable.GroupRecord newGroup = app.database.groupTable.new GroupRecord();
        newGroup.label = "Home";
        newGroup.name = "Home";
        assertEquals(1, sync.insertNewGroup(newGroup, false, false).code);
        TestServer.validateGroup(serverGroupOf(app.registration.tmmId));
        DatabaseHelper.PlaceTable.PlaceRow park = app.database.placeTable.new PlaceRow();
        park.name = "Park";
        park.latitude = 51.5;
        park.longitude = -0.12;
        park.radius = 200d;
        assertEquals(1, sync.insertOrUpdateGroupPlace(null, "Park", park).code);
        sync.closeConnection("test");

        // what the start screen and the service monitor leave behind
        app.registration.started = true;
        app.registration.active = true;

        // with no group stored, the main screen fetches the groups and places from the server
        ActivityController<LevActivity_Main> first = Robolectric.buildActivity(LevActivity_Main.class).setup();
        LevActivity_Main empty = first.get();
        waitFor(() -> app.database.groupTable.countGroups(null) == 1 && !empty.groupsSyncing);
        first.pause().stop().destroy();

        ActivityController<LevActivity_Main> controller = Robolectric.buildActivity(LevActivity_Main.class).setup();
        ShadowLooper.idleMainLooper();
        LevActivity_Main mainScreen = controller.get();
        mainScreen.setCurrentPage(mainScreen.firstGroupIndex);
        assertNotNull(mainScreen.currentGroup);
        TabPageGroupFragment page = mainScreen.currentGroup.tabPage;
        waitFor(() -> !page.attached);
        idleFor(100);
        // the first-update note of a new install
        Dialog note = ShadowDialog.getLatestDialog();
        if (note != null) note.dismiss();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    static void closeMainScreen(Lev_ThisApplication app, ActivityController<LevActivity_Main> controller) {
        if (controller != null) {
            TabPageGroupFragment page = app.mainActivity == null || app.mainActivity.currentGroup == null
                    ? null : app.mainActivity.currentGroup.tabPage;
            if (page != null) waitFor(() -> !page.attached);
            controller.pause().stop().destroy();
        }
        if (app.database != null && app.database.db != null) app.database.db.close();
    }

    static long placeId(Lev_ThisApplication app, long groupId, String label) {
        android.database.Cursor c = app.database.placeTable.select("RegGroupID=? AND PlaceLabel=?", null,
                new String[]{String.valueOf(groupId), label});
        try {
            assertTrue("no local place " + label, c.moveToFirst());
            return app.database.placeTable.readRow(c).placeId;
        } finally {
            c.close();
        }
    }

    /** The group of this device on the server. */
    static long serverGroupOf(long tmmId) throws Exception {
        try (Connection c = DriverManager.getConnection(TestServer.jdbcUrl(), "tmm", "");
             PreparedStatement s = c.prepareStatement("SELECT reggroupid FROM l2_group_member WHERE tmm_id = ?")) {
            s.setLong(1, tmmId);
            try (ResultSet r = s.executeQuery()) {
                assertTrue(r.next());
                return r.getLong(1);
            }
        }
    }

    /** One value of a place row on the server. */
    static String serverPlace(long placeId, String column) throws Exception {
        try (Connection c = DriverManager.getConnection(TestServer.jdbcUrl(), "tmm", "");
             PreparedStatement s = c.prepareStatement("SELECT " + column + " FROM l2_place WHERE placeid = ?")) {
            s.setLong(1, placeId);
            try (ResultSet r = s.executeQuery()) {
                assertTrue(r.next());
                return r.getString(1);
            }
        }
    }

    // ---- helpers of this class

    /** Opens the places section, taps the place and, in its menu, "edit place". */
    EditPlaceDialog editPlaceFromPlacesSection(String label) {
        GroupSectionRenderer.GroupPlacesSection places = group.tabPage.groupHeader.placesSection;
        places.headerLayout.performClick();
        ShadowLooper.idleMainLooper();
        ToggleButton placeToggle = null;
        for (int i = 0; i < places.gridFirst.getChildCount(); i++) {
            ToggleButton t = places.gridFirst.getChildAt(i).findViewById(R.id.tbPlace);
            if (label.equals(t.getText().toString())) placeToggle = t;
        }
        assertNotNull("place not in the places section: " + label, placeToggle);
        placeToggle.performClick();
        ShadowLooper.idleMainLooper();
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        menu.findViewById(R.id.tbPlacesEditPlace).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse("place menu stays open", menu.isShowing());
        EditPlaceDialog edit = (EditPlaceDialog) app.locationManager;
        assertNotNull(edit);
        assertTrue(edit.dialog.dialog.isShowing());
        return edit;
    }

    void saveAndWait(EditPlaceDialog edit) {
        edit.dialog.contentView.findViewById(R.id.txtSave).performClick();
        waitFor(() -> !edit.dialog.dialog.isShowing());
    }

    // ---- editing or deleting a place

    @Test
    public void editPlaceSavesTheChangeOnServerAndLocally() throws Exception {
        EditPlaceDialog edit = editPlaceFromPlacesSection("Park");
        View content = edit.dialog.contentView;
        assertEquals("Park", ((EditText) content.findViewById(R.id.editPlaceLabel)).getText().toString());
        assertEquals("200", ((EditText) content.findViewById(R.id.editMidRadius)).getText().toString());

        ((EditText) content.findViewById(R.id.editPlaceLabel)).setText("Park gate");
        ((EditText) content.findViewById(R.id.editMidRadius)).setText("300");
        saveAndWait(edit);

        assertEquals("Park gate", serverPlace(parkId, "placelabel"));
        assertEquals(300d, Double.parseDouble(serverPlace(parkId, "radius")), 0d);
        DatabaseHelper.PlaceTable.PlaceRow local = app.database.placeTable.findPlace(group.groupId, parkId);
        assertEquals("Park gate", local.label);
        assertEquals(300d, local.radius, 0d);
    }

    @Test
    public void deletePlaceAfterConfirmDisablesItOnServerAndLocally() throws Exception {
        EditPlaceDialog edit = editPlaceFromPlacesSection("Park");
        View content = edit.dialog.contentView;
        // the delete button is among the extra fields
        assertEquals(View.GONE, content.findViewById(R.id.txtDeletePlace).getVisibility());
        content.findViewById(R.id.txtMore).performClick();
        assertEquals(View.VISIBLE, content.findViewById(R.id.txtDeletePlace).getVisibility());
        content.findViewById(R.id.txtDeletePlace).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(edit.dialog.dialog.isShowing());
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.findViewById(R.id.tvDialogPositive).performClick();
        idleFor(600);
        waitFor(() -> app.database.placeTable.findPlace(group.groupId, parkId).disabled == 1L);

        assertNotNull(serverPlace(parkId, "deleted_ms"));
    }

    @Test
    public void iconChosenInTheIconGridIsKeptThroughSaveAndReload() throws Exception {
        EditPlaceDialog edit = editPlaceFromPlacesSection("Park");
        // a place with no icon shows the generic pin
        assertEquals("map_geofence_32", edit.placeIconToggle.getTag());
        edit.placeIconToggle.performClick();
        ShadowLooper.idleMainLooper();
        Dialog icons = ShadowDialog.getLatestDialog();
        assertTrue(icons.isShowing());
        androidx.gridlayout.widget.GridLayout grid = icons.findViewById(R.id.gridSelectIcon);
        assertEquals(app.colorHelper.placeIconNames.length, grid.getChildCount());
        ToggleButton third = grid.getChildAt(2).findViewById(R.id.tbPlaceIcon);
        String chosen = app.colorHelper.placeIconNames[2];
        assertEquals(chosen, third.getTag());
        third.performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(icons.isShowing());
        assertTrue(edit.dialog.dialog.isShowing());
        assertEquals(chosen, edit.placeIconToggle.getTag());
        saveAndWait(edit);

        // the save rewrites the local place, which the map draws, from the server's
        assertEquals(chosen, serverPlace(parkId, "placetype"));
        assertEquals(chosen, app.database.placeTable.findPlace(group.groupId, parkId).iconName);
    }

    // ---- maps and adding a place

    @Test
    public void placeAddedOnTheGroupMapIsSavedWhereItsPinIs() throws Exception {
        GroupSectionRenderer.GroupPlacesSection places = group.tabPage.groupHeader.placesSection;
        places.headerLayout.performClick();
        ShadowLooper.idleMainLooper();
        places.headerLayout.findViewById(R.id.tbPlacesAddPlace).performClick();
        Intent intent = shadowOf(app.mainActivity).getNextStartedActivity();
        assertEquals(LevActivityFrag_Map.class.getName(), intent.getComponent().getClassName());
        assertEquals("MobilityGroup", intent.getStringExtra("MapMode"));

        ActivityController<LevActivityFrag_Map> controller = Robolectric.buildActivity(LevActivityFrag_Map.class, intent).setup();
        try {
            ShadowLooper.idleMainLooper();
            LevActivityFrag_Map map = controller.get();
            assertNotNull(map.googleMap);
            // the group's place and the new-place pin at the map centre
            Marker park = null, pin = null;
            for (Marker marker : map.googleMap.getMarkers()) {
                if ("Park".equals(marker.getTitle())) park = marker;
                else if (marker.getSnippet() != null && !map.ownMarkers.contains(marker)) pin = marker;
            }
            assertNotNull("the group's place is not on the map", park);
            assertEquals(1, map.googleMap.getCircles().size());
            assertNotNull("no new-place pin", pin);

            map.onInfoWindowClick(pin);
            ShadowLooper.idleMainLooper();
            EditPlaceDialog edit = (EditPlaceDialog) app.locationManager;
            assertEquals(null, edit.placeId);
            ((EditText) edit.dialog.contentView.findViewById(R.id.editPlaceLabel)).setText("Shop");
            saveAndWait(edit);

            long shopId = placeId(app, group.groupId, "Shop");
            DatabaseHelper.PlaceTable.PlaceRow shop = app.database.placeTable.findPlace(group.groupId, shopId);
            assertEquals(pin.getPosition().latitude, shop.latitude, 1e-6);
            assertEquals(pin.getPosition().longitude, shop.longitude, 1e-6);
            assertEquals(String.valueOf(group.groupId), serverPlace(shopId, "reggroupid"));
        } finally {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void mapOpenedInTheOtherOrientationClosesOnBack() {
        GroupSectionRenderer.GroupPlacesSection places = group.tabPage.groupHeader.placesSection;
        places.headerLayout.performClick();
        ShadowLooper.idleMainLooper();
        places.headerLayout.findViewById(R.id.tbPlacesAddPlace).performClick();
        Intent intent = shadowOf(app.mainActivity).getNextStartedActivity();
        // set to portrait on a landscape screen: the map waits for the turn and sets up nothing
        app.prefs.edit().putString("lp_screenorientation", "Portrait").commit();

        ActivityController<LevActivityFrag_Map> controller = Robolectric.buildActivity(LevActivityFrag_Map.class, intent).setup();
        assertTrue(controller.get().dirty);
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
    }

    /** The row of the member list (llListItemMember) labelled so, or null. */
    static View memberRow(View view, String label) {
        if (view.getId() == R.id.llListItemMember) {
            android.widget.TextView text = view.findViewById(R.id.txtMemberLabel);
            return text != null && label.equals(text.getText().toString()) ? view : null;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = memberRow(g.getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void routeOfThisDeviceIsDrawnFromItsOwnFixes() throws Exception {
        // two fixes of this device in its location log
        fixAt(51.500, -0.12);
        app.dataHelper.locationLog.insert(app.locationConfig);
        fixAt(51.505, -0.12);
        app.dataHelper.locationLog.insert(app.locationConfig);

        // the places section's "map members", this device in the member list
        GroupSectionRenderer.GroupPlacesSection places = group.tabPage.groupHeader.placesSection;
        places.headerLayout.performClick();
        ShadowLooper.idleMainLooper();
        places.headerLayout.findViewById(R.id.tbPlacesMapMembers).performClick();
        ShadowLooper.idleMainLooper();
        Dialog members = ShadowDialog.getLatestDialog();
        assertTrue(members.isShowing());
        // a device is listed under its name, which the server took at its registration
        String me = app.memberData.deviceName;
        View row = memberRow(members.getWindow().getDecorView(), me);
        assertNotNull("this device is not listed: " + me, row);
        row.findViewById(R.id.tbListItemMemberBtn).performClick();
        assertFalse(members.isShowing());
        Intent intent = shadowOf(app.mainActivity).getNextStartedActivity();
        assertEquals(LevActivityFrag_Map.class.getName(), intent.getComponent().getClassName());
        assertEquals("Route", intent.getStringExtra("MapMode"));
        assertEquals(String.valueOf(app.registration.tmmId), intent.getStringExtra("TMM_ID"));

        ActivityController<LevActivityFrag_Map> controller = Robolectric.buildActivity(LevActivityFrag_Map.class, intent).setup();
        try {
            LevActivityFrag_Map map = controller.get();
            waitFor(() -> map.googleMap != null && map.googleMap.getPolylines().size() == 1);
            assertEquals(2, map.googleMap.getPolylines().get(0).getPoints().size());
        } finally {
            controller.pause().stop().destroy();
        }
    }

    // ---- going to a place

    /** One value of this device's member row in the group on the server. */
    String serverMember(String column) throws Exception {
        try (Connection c = DriverManager.getConnection(TestServer.jdbcUrl(), "tmm", "");
             PreparedStatement s = c.prepareStatement("SELECT " + column
                     + " FROM l2_group_member WHERE reggroupid = ? AND tmm_id = ?")) {
            s.setLong(1, group.groupId);
            s.setLong(2, app.registration.tmmId);
            try (ResultSet r = s.executeQuery()) {
                assertTrue(r.next());
                return r.getString(1);
            }
        }
    }

    @Test
    public void goingToAPlaceIsSavedOnTheServerWithThePlace() throws Exception {
        GroupSectionRenderer.GroupPlacesSection places = group.tabPage.groupHeader.placesSection;
        places.headerLayout.performClick();
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < places.gridFirst.getChildCount(); i++) {
            ToggleButton t = places.gridFirst.getChildAt(i).findViewById(R.id.tbPlace);
            if ("Park".equals(t.getText().toString())) t.performClick();
        }
        ShadowLooper.idleMainLooper();
        Dialog menu = ShadowDialog.getLatestDialog();
        menu.findViewById(R.id.tbPlacesGoto).performClick();
        ShadowLooper.idleMainLooper();
        Dialog gotoDialog = ShadowDialog.getLatestDialog();
        assertTrue(gotoDialog.isShowing());
        assertFalse(menu.isShowing());
        gotoDialog.findViewById(R.id.tvDialogPositive).performClick();
        waitFor(() -> !gotoDialog.isShowing());

        assertEquals(Long.valueOf(parkId), group.memberRow.placeId);
        assertEquals(String.valueOf(parkId), serverMember("gotoplaceid"));
        String text = serverMember("gotoplace");
        assertTrue(text, text.contains("\nPark\n"));
        // the outcome is confirmed in a note
        Dialog note = ShadowDialog.getLatestDialog();
        assertTrue(note.isShowing());
    }

    // ---- entering and leaving a place

    /** A location fix of this device, taken now. */
    void fixAt(double latitude, double longitude) {
        android.location.Location location = new android.location.Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(20f);
        location.setTime(System.currentTimeMillis());
        app.locationConfig = app.dataHelper.locationLog.rowFromLocation(location, null);
        app.locationConfig.locTimeMs = System.currentTimeMillis();
    }

    /** The geofence check the service monitor starts on the places it watches. */
    void checkPlaces() {
        org.robolectric.android.controller.IntentServiceController<Lev_GeofenceIntentService> service =
                Robolectric.buildIntentService(Lev_GeofenceIntentService.class);
        service.create().get().onHandleIntent(new Intent());
        service.destroy();
    }

    long storyEvents(long type) {
        return app.database.storyEvents.count("RegGroupID=? AND PlaceID=? AND EventType=?",
                String.valueOf(group.groupId), String.valueOf(parkId), String.valueOf(type));
    }

    @Test
    public void enteringAndLeavingAPlaceSetsItsStateAndTellsTheStory() throws Exception {
        // the member shares location (4) and places (8) with the group
        LevDbSync sync = new LevDbSync(app.connectionFlags, app);
        assertEquals(1, sync.setPrivacyConsentFlags(group, 12).code);
        sync.closeConnection("test");

        fixAt(51.5005, -0.12);
        checkPlaces();
        assertEquals(Long.valueOf(1L), app.database.placeTable.findPlace(group.groupId, parkId).inStatus);
        assertEquals(1L, storyEvents(114));

        fixAt(51.52, -0.12);
        checkPlaces();
        assertEquals(Long.valueOf(0L), app.database.placeTable.findPlace(group.groupId, parkId).inStatus);
        assertEquals(1L, storyEvents(115));
        assertEquals(1L, storyEvents(114));
    }

    // ---- journey

    @Test
    public void journeyToAPlaceIsSavedOnTheServerWithThePlace() throws Exception {
        GroupSectionRenderer.GroupPlacesSection places = group.tabPage.groupHeader.placesSection;
        places.headerLayout.performClick();
        ShadowLooper.idleMainLooper();
        places.headerLayout.findViewById(R.id.tbPlacesJourney).performClick();
        ShadowLooper.idleMainLooper();
        JourneyDialog journey = app.photoManager;
        assertNotNull(journey);
        journey.gotoPlaceRadio.performClick();
        View park = null;
        for (int i = 0; i < journey.journeyListLayout.getChildCount(); i++) {
            View radio = journey.journeyListLayout.getChildAt(i);
            if ("Park".equals(((android.widget.TextView) radio).getText().toString())) park = radio;
        }
        assertNotNull("Park is not offered", park);
        park.performClick();
        assertEquals(Long.valueOf(parkId), journey.gotoMode);
        journey.joinDialog.okButton.performClick();
        waitFor(() -> "Save OK".equals(journey.statusMessage));

        assertEquals(String.valueOf(parkId), serverMember("gotoplaceid"));
        assertTrue(serverMember("gotoplace").contains("\nPark\n"));
        android.database.Cursor c = app.database.gotoTable.select("RegGroupID=?", null, new String[]{String.valueOf(group.groupId)});
        try {
            assertTrue(c.moveToFirst());
            assertEquals(Long.valueOf(parkId), app.database.gotoTable.readRow(c).gotoMode);
        } finally {
            c.close();
        }

        // the dialog opened again once the save is done: Clear ends the journey, on the server
        // and here
        waitFor(() -> !journey.updateRunning);
        places.headerLayout.findViewById(R.id.tbPlacesJourney).performClick();
        ShadowLooper.idleMainLooper();
        JourneyDialog again = app.photoManager;
        again.joinDialog.cancelButton.performClick();
        waitFor(() -> "Save OK".equals(again.statusMessage));
        assertEquals("0", serverMember("gotoplaceid"));
        c = app.database.gotoTable.select("RegGroupID=?", null, new String[]{String.valueOf(group.groupId)});
        try {
            assertTrue(c.moveToFirst());
            assertEquals(Long.valueOf(0L), app.database.gotoTable.readRow(c).gotoMode);
        } finally {
            c.close();
        }
    }
}
