package com.torrenia.mobility.levmobility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowToast;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.function.BooleanSupplier;

/**
 * One group page shown and synced with the server stand-in, its sections opened and
 * closed. The main screen runs in landscape: the app asks for landscape by default, and
 * Robolectric does not recreate the activity for a requested orientation.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class GroupPageTest {

    Lev_ThisApplication app;
    ActivityController<LevActivity_Main> controller;
    LevActivity_Main main;
    DatabaseHelper.GroupTable.GroupRecord group;

    @Before
    public void setUp() throws Exception {
        app = (Lev_ThisApplication) RuntimeEnvironment.getApplication();
        group = registerWithGroup(app, "Fam", "Family");
    }

    @After
    public void tearDown() {
        close(app, controller);
    }

    // ---- set-up shared with MembersTest and GroupAdminTest

    /**
     * Registers the device with the server stand-in as the start screen does (after location
     * consent), gives it a licence on the server (test code only) and leaves the app as
     * LevActivity_Start.startApp and the running service monitor leave it.
     */
    static void registerLicensed(Lev_ThisApplication app) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        app.setLocationConsent("test", true);
        TestServer.pointAppAtGateway(app);
        DbTmmService svc = new DbTmmService(app.connectionFlags, app);
        assertEquals(1, svc.saveRegisterDeviceApp().code);
        TestServer.licenseDevice(app.registration.tmmId);
        assertEquals(0, svc.saveRegisterDeviceApp().code);
        assertFalse(app.registration.licenseExpired);
        app.registration.started = true;
        app.registration.active = true;
    }

    /**
     * A licensed device with a group made on the server through LevDbSync.insertNewGroup, valid
     * for 30 days (test code only), its server row stored locally as the group reload stores it.
     */
    static DatabaseHelper.GroupTable.GroupRecord registerWithGroup(Lev_ThisApplication app, String label, String name) throws Exception {
        registerLicensed(app);
        return storeValidGroup(app, label, name);
    }

    /** A group made on the server by this licensed device, valid for 30 days, stored locally. */
    static DatabaseHelper.GroupTable.GroupRecord storeValidGroup(Lev_ThisApplication app, String label, String name) throws Exception {
        LevDbSync sync = new LevDbSync(app.connectionFlags, app);
        DatabaseHelper.GroupTable.GroupRecord g = app.database.groupTable.new GroupRecord();
        g.label = label;
        g.name = name;
        g.heartbeatInterval = 300L;
        assertEquals(1, sync.insertNewGroup(g, false, false).code);
        DatabaseHelper.GroupTable.GroupRecord data = storeGroupRegister(app);
        TestServer.validateGroup(data.regGroupId);
        return storeGroupRegister(app);
    }

    /** Reads the group register from the server and stores its first row as the group reload does. */
    static DatabaseHelper.GroupTable.GroupRecord storeGroupRegister(Lev_ThisApplication app) {
        LevDbSync sync = new LevDbSync(app.connectionFlags, app);
        assertTrue(sync.refreshGroupRegister());
        sync.groupRegisterRows.first();
        DatabaseHelper.GroupTable.GroupRecord data = app.database.groupTable.new GroupRecord();
        data.load(app.database.groupTable.new GroupCursorReader(sync.groupRegisterRows), sync.groupRegisterRows);
        assertTrue(app.database.groupTable.upsert(data));
        return data;
    }

    /** Opens the main screen on the stored groups, as LevActivity_Start.startApp does. */
    static ActivityController<LevActivity_Main> openMainScreen() {
        ActivityController<LevActivity_Main> c = Robolectric.buildActivity(LevActivity_Main.class).setup();
        ShadowLooper.idleMainLooper();
        return c;
    }

    /** Selects the group's page and waits for the sync thread the page starts. */
    static TabPageGroupFragment showGroupPage(LevActivity_Main main, int index) {
        LevActivity_Main.MobilityGroup g = main.groups.get(index);
        main.setCurrentPage(main.firstGroupIndex + index);
        waitForSync(g.tabPage);
        return g.tabPage;
    }

    static void waitForSync(TabPageGroupFragment page) {
        waitFor(() -> page.lastSyncTime != null && page.lastSyncTime > 0 && !page.attached);
    }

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

    static void close(Lev_ThisApplication app, ActivityController<LevActivity_Main> controller) {
        if (controller != null) {
            for (LevActivity_Main.MobilityGroup g : controller.get().groups) {
                TabPageGroupFragment page = g.tabPage;
                waitFor(() -> !page.attached);
            }
            controller.pause().stop().destroy();
        }
        if (app.database != null && app.database.db != null) app.database.db.close();
    }

    /** Runs a statement on the server's database, as test code only may. */
    static void serverUpdate(String sql, long id) throws Exception {
        try (Connection c = DriverManager.getConnection(TestServer.jdbcUrl(), "tmm", "");
             PreparedStatement s = c.prepareStatement(sql)) {
            s.setLong(1, id);
            s.executeUpdate();
        }
    }

    static Long localValue(Lev_ThisApplication app, String sql, String... args) {
        Cursor c = app.database.db.rawQuery(sql, args);
        try {
            return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : null;
        } finally {
            c.close();
        }
    }

    // ---- group page shown and synced

    @Test
    public void groupPageShowsTheGroupAndSyncsItsMembersFromTheServer() {
        controller = openMainScreen();
        main = controller.get();
        assertEquals(1, main.groups.size());
        TabPageGroupFragment page = main.groups.get(0).tabPage;
        // the page is in the pager, with its group's label
        assertTrue(page.rootView.getParent() == main.viewPager);
        assertEquals("Fam", page.groupInfo.description);

        page = showGroupPage(main, 0);
        GroupSectionRenderer renderer = page.groupHeader;

        // the server's member list is stored locally: this device, in this group
        assertEquals(Long.valueOf(app.registration.tmmId), localValue(app,
                "SELECT TMM_ID FROM L2GroupDevices WHERE RegGroupID = ?", String.valueOf(group.regGroupId)));
        // the sync times are kept for the group
        assertEquals(page.lastSyncTime, localValue(app,
                "SELECT LastSync_ms FROM " + app.database.gotoTable.tableName + " WHERE RegGroupID = ?", String.valueOf(group.regGroupId)));
        assertTrue(page.lastRefreshTime > 0);

        // this device is an active member: the title loses its "pending", the sections show and
        // the members section is open with this device's icon
        assertTrue(page.isActiveMember);
        assertEquals("Fam\n" + renderer.membersSection.closedHeaderText.getText(), page.groupTitleLabel.getText().toString());
        assertEquals(View.VISIBLE, renderer.membersSection.detailLayout.getVisibility());
        View icon = renderer.membersSection.memberGrid.getChildAt(renderer.membersSection.memberGrid.getChildCount() - 1);
        assertNotNull(icon);
        assertTrue(icon == page.memberIcon);
        TextView role = icon.findViewById(R.id.txtDeviceIsOwnerOrMe);
        assertTrue(role.getText().toString(), role.getText().toString().contains(app.getString(R.string.member_me)));
        assertTrue(role.getText().toString(), role.getText().toString().contains(app.getString(R.string.member_owner)));
        // the sync button tells when the group was synced
        assertEquals(app.getString(R.string.story_sync) + "\n" + app.dateUtils.formatDateTimeShort(page.lastSyncTime, "??:??"),
                page.headerStoryToggle.getTextOff().toString());
    }

    @Test
    public void groupThisDeviceNoLongerBelongsToIsReported() throws Exception {
        // the server no longer counts this device as a member of the group
        serverUpdate("UPDATE l2_group_member SET deleted_ms = 1 WHERE RegGroupID = ?", group.regGroupId);
        controller = openMainScreen();
        main = controller.get();
        LevActivity_Main.MobilityGroup g = main.groups.get(0);
        main.setCurrentPage(main.firstGroupIndex);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(app.getString(R.string.toast_not_a_group_member), ShadowToast.getTextOfLatestToast());
        // the group is marked for the reload that drops its local rows
        assertEquals(g.groupId, app.groupId);
        assertEquals(0, renderedMembers(g.tabPage));
    }

    static int renderedMembers(TabPageGroupFragment page) {
        return page.groupHeader.membersSection.memberGrid.getChildCount();
    }

    // ---- opening and closing sections

    @Test
    public void sectionHeadersOpenOneSectionAndCloseItAgain() {
        controller = openMainScreen();
        main = controller.get();
        TabPageGroupFragment page = showGroupPage(main, 0);
        GroupSectionRenderer renderer = page.groupHeader;

        // the story header opens the story and closes the members section
        renderer.storySection.detailHeader.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, renderer.storySection.detailLayout.getVisibility());
        assertTrue(renderer.storySection.expanded);
        assertEquals(View.GONE, renderer.membersSection.detailLayout.getVisibility());
        assertEquals(View.GONE, renderer.membersSection.headerLayout.getVisibility());
        assertTrue(renderer.findActiveSection() == renderer.storySection);

        // the same header closes it: every section header is back, none open
        renderer.storySection.detailHeader.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, renderer.storySection.detailLayout.getVisibility());
        assertFalse(renderer.storySection.expanded);
        assertEquals(View.VISIBLE, renderer.membersSection.headerLayout.getVisibility());
        assertEquals(View.VISIBLE, renderer.storySection.detailHeader.getVisibility());
        assertEquals(null, renderer.findActiveSection());

        // the members header opens the members section; the logo closes it again
        renderer.membersSection.headerLayout.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, renderer.membersSection.detailLayout.getVisibility());
        assertEquals(View.GONE, renderer.storySection.detailHeader.getVisibility());
        renderer.headerLayout.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, renderer.membersSection.detailLayout.getVisibility());
        assertEquals(View.VISIBLE, renderer.storySection.detailHeader.getVisibility());
    }

    @Test
    public void expiredGroupKeepsTheDefaultSections() {
        controller = openMainScreen();
        main = controller.get();
        TabPageGroupFragment page = showGroupPage(main, 0);
        GroupSectionRenderer renderer = page.groupHeader;
        renderer.headerLayout.performClick();
        ShadowLooper.idleMainLooper();

        // the group's validity ran out
        page.groupInfo.groupRow.validUntil = app.dateUtils.nowMillis() - 1000L;
        renderer.membersSection.headerLayout.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, renderer.membersSection.detailLayout.getVisibility());
        assertEquals(View.VISIBLE, renderer.membersSection.headerLayout.getVisibility());
        assertEquals(View.VISIBLE, renderer.storySection.detailHeader.getVisibility());
        assertNotNull(renderer.storySection);
    }

    // ---- sensors section

    @Test
    public void sensorHeardWithoutANameIsListedWithoutHoldingTheScreen() {
        controller = openMainScreen();
        main = controller.get();
        GroupSectionRenderer.SensorSection sensors = showGroupPage(main, 0).groupHeader.sensorsSection;
        android.bluetooth.BluetoothDevice device = ((android.bluetooth.BluetoothManager) app.getSystemService(
                android.content.Context.BLUETOOTH_SERVICE)).getAdapter().getRemoteDevice("C0:01:02:03:04:06");

        // the scan result is handed to the UI thread: neither its advert nor the adapter names it
        long before = android.os.SystemClock.uptimeMillis();
        GroupSectionRenderer.SensorSection.addScannedDevice(sensors, device, -60, SensorsTest.record(null,
                SensorsTest.TEMP_HUMI_ADVERT, SensorsTest.TEMP_HUMI_RESPONSE));
        assertEquals(before, android.os.SystemClock.uptimeMillis());
        assertTrue(sensors.foundDevices.contains(device));
    }

    // ---- group theme colour

    @Test
    public void themeColourIsSavedOnTheServerAndRecoloursThePage() throws Exception {
        controller = openMainScreen();
        main = controller.get();
        TabPageGroupFragment page = showGroupPage(main, 0);

        page.groupHeader.filtersSection.settingToggleY.performClick();
        ShadowLooper.idleMainLooper();
        Dialog colours = ShadowDialog.getLatestDialog();
        assertTrue(colours.isShowing());
        colours.findViewById(R.id.tb_olive).performClick();
        colours.findViewById(R.id.tvDialogPositive).performClick();
        waitFor(() -> !colours.isShowing() && !page.attached);

        try (Connection c = DriverManager.getConnection(TestServer.jdbcUrl(), "tmm", "");
             PreparedStatement s = c.prepareStatement("SELECT ThemeColour FROM l2_group WHERE RegGroupID = ?")) {
            s.setLong(1, group.regGroupId);
            try (java.sql.ResultSet rs = s.executeQuery()) {
                assertTrue(rs.next());
                assertEquals("olive", rs.getString(1));
            }
        }
        assertEquals("olive", page.groupColorName);
        assertEquals("olive", page.groupInfo.groupRow.colourName);
        assertEquals(app.colorHelper.getColorIdFromName("olive"), page.themeColour);
    }

    @Test
    public void themeModeStoresTheChosenHueOnThisDevice() {
        controller = openMainScreen();
        main = controller.get();

        SelectColourDialog theme = new SelectColourDialog(null, null, null);
        ShadowLooper.idleMainLooper();
        theme.seekHue.setProgress(120);
        theme.positiveButton.performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(theme.dialog.dialog.isShowing());
        assertEquals(120f, app.colorHelper.hslHue, 0f);
        assertEquals(120f, app.getPreferenceFloat("hsl_h", 0f), 0f);
    }
}
