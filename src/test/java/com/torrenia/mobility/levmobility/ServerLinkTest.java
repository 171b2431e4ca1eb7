package com.torrenia.mobility.levmobility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.database.AppLogger;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Server calls through the stand-in: the device registers with the server through the
 * app's own DbTmmService, the licence is set by test code on the server, and a group made through
 * LevDbSync comes back from the server as the app reads it.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerLinkTest {

    Lev_ThisApplication app;

    @Before
    public void setUp() {
        app = (Lev_ThisApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        app.setLocationConsent("ServerLinkTest", true);
        TestServer.pointAppAtGateway(app);
    }

    @After
    public void tearDown() {
        if (app.database != null && app.database.db != null) app.database.db.close();
        if (app.trackingDatabase != null && app.trackingDatabase.database != null) app.trackingDatabase.database.close();
    }

    DbTmmService register() {
        return register(app);
    }

    LevDbSync registerLicensed() throws Exception {
        return registerLicensed(app);
    }

    /** Registers the device with the server as the Start screen does, and checks the result. */
    static DbTmmService register(Lev_ThisApplication app) {
        DbTmmService svc = new DbTmmService(app.connectionFlags, app);
        DbTmmService.CallResult result = svc.saveRegisterDeviceApp();
        assertNotNull("no answer from the server", result);
        assertEquals(1, result.code);
        assertTrue(app.registration.registered);
        assertTrue(app.registration.tmmId > 0);
        return svc;
    }

    /** Registers, then gives the device a licence on the server and registers again to read it. */
    static LevDbSync registerLicensed(Lev_ThisApplication app) throws Exception {
        DbTmmService svc = register(app);
        TestServer.licenseDevice(app.registration.tmmId);
        assertEquals(0, svc.saveRegisterDeviceApp().code);
        assertFalse(app.registration.licenseExpired);
        return new LevDbSync(app.connectionFlags, app);
    }

    /** Runs a statement on the server's database, as test code only may. */
    static void serverUpdate(String sql, long id) throws Exception {
        try (Connection c = DriverManager.getConnection(TestServer.jdbcUrl(), "tmm", "");
             PreparedStatement s = c.prepareStatement(sql)) {
            s.setLong(1, id);
            s.executeUpdate();
        }
    }

    /** One value of the server's database. */
    static Object serverValue(String sql, long id) throws Exception {
        try (Connection c = DriverManager.getConnection(TestServer.jdbcUrl(), "tmm", "");
             PreparedStatement s = c.prepareStatement(sql)) {
            s.setLong(1, id);
            try (ResultSet rs = s.executeQuery()) {
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }

    @Test
    public void registeredDeviceWithLicenceCreatesGroupAndReadsItBack() throws Exception {
        DbTmmService svc = register();
        // nothing grants a licence by itself
        assertTrue(app.registration.licenseExpired);

        TestServer.licenseDevice(app.registration.tmmId);
        DbTmmService.CallResult again = svc.saveRegisterDeviceApp();
        assertNotNull(again);
        assertEquals(0, again.code);
        assertFalse(app.registration.licenseExpired);
        assertEquals("TEST", app.registration.licenseType);

        // the next start of the app reads the registration and the licence back
        AppLogger.RegistrationState next = app.new RegistrationState();
        next.load();
        assertTrue(next.registered);
        assertEquals(app.registration.tmmId, next.tmmId);
        assertEquals(app.registration.regKeyWifi, next.regKeyWifi);
        assertEquals(app.registration.regKeyAnid, next.regKeyAnid);
        assertFalse(next.licenseExpired);
        assertEquals(app.registration.licenseExpires, next.licenseExpires);

        LevDbSync sync = new LevDbSync(app.connectionFlags, app);
        DatabaseHelper.GroupTable.GroupRecord g = app.database.groupTable.new GroupRecord();
        g.label = "Fam";
        g.name = "Family";
        g.heartbeatInterval = 300L;
        DbTmmService.CallResult created = sync.insertNewGroup(g, false, false);
        assertNotNull(created);
        assertEquals(1, created.code);
        assertEquals(1L, app.registration.groupCount);

        // the server's own table holds it, owned by this device
        try (Connection c = DriverManager.getConnection(TestServer.jdbcUrl(), "tmm", "");
             PreparedStatement s = c.prepareStatement("SELECT GroupName, OwnerTMM_ID FROM l2_group WHERE GroupLabel = ? AND OwnerTMM_ID = ?")) {
            s.setString(1, "Fam");
            s.setInt(2, app.registration.tmmId);
            try (ResultSet rs = s.executeQuery()) {
                assertTrue(rs.next());
                assertEquals("Family", rs.getString(1));
            }
        }

        assertTrue(sync.refreshGroupRegister());
        assertEquals(1, sync.groupRegisterRows.rows.length);
        // read as LevActivity_Main.syncGroupRegisterFromDb does
        DatabaseHelper.GroupTable.GroupRecord data = app.database.groupTable.new GroupRecord();
        DatabaseHelper.GroupTable.GroupCursorReader reader = app.database.groupTable.new GroupCursorReader(sync.groupRegisterRows);
        sync.groupRegisterRows.first();
        data.load(reader, sync.groupRegisterRows);
        assertEquals("Family", data.name);
        assertEquals("Fam", data.label);
        assertEquals(Long.valueOf(300L), data.heartbeatInterval);
        assertEquals(Long.valueOf(app.registration.tmmId), data.ownerId);
        assertEquals(Long.valueOf(1L), data.ownerFlag);
        assertTrue(app.database.groupTable.upsert(data));
        assertEquals("Family", app.database.groupTable.findGroup(data.regGroupId).name);
    }

    @Test
    public void licenceCheckRefusesServerCallsWithoutLicence() throws Exception {
        LevDbSync sync = new LevDbSync(app.connectionFlags, app);
        DatabaseHelper.GroupTable.GroupRecord g = app.database.groupTable.new GroupRecord();
        g.label = "X";
        g.name = "Unlicensed";

        // not registered: nothing goes to the server
        assertFalse(sync.isOkToTalkToServer("test", true));
        assertNull(sync.insertNewGroup(g, false, false));

        // registered, but the licence is not set on the server
        register();
        assertTrue(app.registration.licenseExpired);
        assertFalse(sync.checkConnection("test"));
        assertNull(sync.insertNewGroup(g, false, false));
        assertFalse(sync.refreshGroupRegister());
        assertFalse(sync.heartbeat());
        try (Connection c = DriverManager.getConnection(TestServer.jdbcUrl(), "tmm", "");
             PreparedStatement s = c.prepareStatement("SELECT count(*) FROM l2_group WHERE GroupName = ?")) {
            s.setString(1, "Unlicensed");
            try (ResultSet rs = s.executeQuery()) {
                rs.next();
                assertEquals(0, rs.getInt(1));
            }
        }
    }

    @Test
    public void heartbeatReportsTheDeviceAndFollowsTheServersLicence() throws Exception {
        LevDbSync sync = registerLicensed();
        int tmmId = app.registration.tmmId;

        assertTrue(sync.heartbeat());
        assertTrue(app.heartbeatDone);
        assertTrue(app.registration.registered);
        assertNotNull("heartbeat not stored", serverValue("SELECT last_heartbeat_ms FROM tmm_device WHERE tmm_id = ?", tmmId));
        // the first heartbeat of a run sends the build text
        String diag = (String) serverValue("SELECT diag_text FROM tmm_device WHERE tmm_id = ?", tmmId);
        assertNotNull(diag);
        assertTrue(diag, diag.contains("Build "));
        // the server's heartbeat period becomes the alarm interval
        assertEquals(900000L, app.registration.alarmIntervalMs);

        // the licence runs out on the server: the next heartbeat ends the registration's use
        serverUpdate("UPDATE tmm_device SET license_expires = now() - interval '1 day' WHERE tmm_id = ?", tmmId);
        assertTrue(sync.heartbeat());
        assertTrue(app.registration.licenseExpired);
        assertFalse(app.registration.registered);
        assertFalse(sync.checkConnection("test"));
    }

    @Test
    public void activationIsStoredAndAnUnknownDeviceLosesItsRegistration() throws Exception {
        DbTmmService svc = register();
        int tmmId = app.registration.tmmId;

        DbTmmService.CallResult activated = svc.activateDeviceApp();
        assertNotNull(activated);
        assertEquals(1, activated.code);
        assertTrue(app.registration.registered);
        assertNotNull(serverValue("SELECT activation_text FROM tmm_device WHERE tmm_id = ?", tmmId));

        // the server no longer knows the registration
        serverUpdate("UPDATE tmm_device SET unregistered_ms = 1 WHERE tmm_id = ?", tmmId);
        DbTmmService.CallResult refused = svc.activateDeviceApp();
        assertNotNull(refused);
        assertTrue(refused.code < 0);
        assertFalse(app.registration.registered);
    }

    @Test
    public void unregisterEndsTheRegistrationOnBothSides() throws Exception {
        LevDbSync sync = registerLicensed();
        int tmmId = app.registration.tmmId;

        DbTmmService.CallResult result = sync.unregisterDeviceApp();
        assertNotNull(result);
        assertEquals(1, result.code);
        assertFalse(app.registration.registered);
        assertEquals(0, app.registration.tmmId);
        assertFalse(app.prefs.getBoolean("IsRegistered", true));
        assertNotNull(serverValue("SELECT unregistered_ms FROM tmm_device WHERE tmm_id = ?", tmmId));

        // the installation reports itself unregistered, and keeps the id the server gave
        sync.saveUnregPending = true;
        sync.startUnregisterSync();
        long end = System.currentTimeMillis() + 20000L;
        while ((sync.saveUnregPending || sync.unregRunning) && System.currentTimeMillis() < end) Thread.sleep(20);
        int unregId = app.prefs.getInt("UnReg_ID", -1);
        assertTrue(unregId > 0);
        assertEquals(unregId, app.registration.unregId);
        assertNotNull(serverValue("SELECT last_update_ms FROM tmm_unregistered WHERE unreg_id = ?", unregId));

        // a new registration is a new device
        DbTmmService.CallResult again = sync.saveRegisterDeviceApp();
        assertEquals(1, again.code);
        assertTrue(app.registration.tmmId != tmmId);
    }

    /** Makes a group on the server through the app's own call. */
    void newGroup(LevDbSync sync, String name) {
        DatabaseHelper.GroupTable.GroupRecord g = app.database.groupTable.new GroupRecord();
        g.label = name.substring(0, 3);
        g.name = name;
        DbTmmService.CallResult created = sync.insertNewGroup(g, false, false);
        assertNotNull(created);
        assertEquals(1, created.code);
    }

    // The orientation setting defaults to landscape: on a portrait display the main screen only
    // asks for landscape and is built again by Android, so it is started in landscape here.
    @Test
    @Config(qualifiers = "land")
    public void mainScreenLoadsGroupsFromServerAndReloadRestartsIt() throws Exception {
        LevDbSync sync = registerLicensed();
        newGroup(sync, "Family");
        assertEquals(0, app.database.groupTable.countGroups(null));

        // no local groups: the main screen loads them from the server by itself
        ActivityController<LevActivity_Main> controller = Robolectric.buildActivity(LevActivity_Main.class).setup();
        LevActivity_Main main = controller.get();
        StartAndRegistrationTest.waitFor(() -> app.database.groupTable.countGroups(null) == 1 && !main.groupsSyncing);
        assertEquals("Family", app.database.groupTable.getAll(null).get(0).name);

        // the left drawer's reload: groups made elsewhere come in and the screen starts again
        newGroup(sync, "Neighbours");
        shadowOf(main).clearNextStartedActivities();
        main.reloadButton.performClick();
        StartAndRegistrationTest.waitFor(() -> app.database.groupTable.countGroups(null) == 2 && !main.groupsSyncing);
        assertEquals(2L, app.dbService.groupCount);
        // the restart follows the end of the sync on the refresh's own thread
        StartAndRegistrationTest.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertNotNull("no restart after reload", restart);
        assertEquals(LevActivity_Start.class.getName(), restart.getComponent().getClassName());
        controller.pause().stop().destroy();
    }
}
