package com.torrenia.mobility.levmobility;

import static com.torrenia.mobility.levmobility.MainScreenTest.NO_APP_EVENTS;
import static com.torrenia.mobility.levmobility.MainScreenTest.openMainScreen;
import static com.torrenia.mobility.levmobility.MainScreenTest.registeredApp;
import static com.torrenia.mobility.levmobility.MainScreenTest.settle;
import static com.torrenia.mobility.levmobility.MainScreenTest.storeGroup;
import static com.torrenia.mobility.levmobility.MainScreenTest.storyEventTypes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.torrenia.mobility.trustedelderlycare.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.List;

/**
 * The two drawers of the main screen: SOS, the shortcuts, exit and lock on the left; the group
 * pages, their menus, location consent and sharing on the right; and the tip menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class MainDrawersTest {

    Lev_ThisApplication app;

    @Before
    public void setUp() {
        app = registeredApp();
        TestServer.pointAppAtGateway(app);
    }

    @After
    public void tearDown() {
        if (app.mainActivity != null) settle(app.mainActivity);
        MainScreenTest.closeDatabases(app);
    }

    /** Lets the screen's delayed steps run (dialog buttons post their action after 0.5 s). */
    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static Dialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Presses the positive button drawn in the app's own dialog layout. */
    static void pressPositive(Dialog dialog) {
        ShadowLooper.idleMainLooper();
        dialog.findViewById(R.id.tvDialogPositive).performClick();
        idleFor(1000);
    }

    /** The group's menu in the right drawer. */
    static LevActivity_Main.GroupPageMenu menuOf(LevActivity_Main main, int child) {
        return (LevActivity_Main.GroupPageMenu) main.contentLayout.getChildAt(child).getTag();
    }

    /**
     * Registers this device with the server stand-in as the start screen does, and gives it a
     * licence on the server: what only test code may do.
     */
    static LevDbSync registerOnServer(Lev_ThisApplication app) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        app.setLocationConsent("test", true);
        DbTmmService service = new DbTmmService(app.connectionFlags, app);
        DbTmmService.CallResult registered = service.saveRegisterDeviceApp();
        assertNotNull("no answer from the server stand-in", registered);
        // 1: registered now; 0: this (test) device was registered and licensed before
        assertTrue(registered.code >= 0);
        assertTrue(app.registration.registered);
        TestServer.licenseDevice(app.registration.tmmId);
        assertEquals(0, service.saveRegisterDeviceApp().code);
        // The test device is the same in every test: it starts having left the groups that
        // earlier tests made.
        serverUpdate("UPDATE l2_group_member SET deleted_ms = (extract(epoch FROM now()) * 1000)::bigint"
                + " WHERE TMM_ID = ? AND deleted_ms IS NULL", app.registration.tmmId);
        app.prefs.edit().putBoolean("IsRegistered", true).putInt("TMM_ID", app.registration.tmmId).commit();
        app.memberData.loadFromPrefs();
        return new LevDbSync(app.connectionFlags, app);
    }

    /** Makes a group on the server and stores the group register as the main screen's reload does. */
    static long groupOnServer(Lev_ThisApplication app, LevDbSync sync, String label) throws Exception {
        DatabaseHelper.GroupTable.GroupRecord g = app.database.groupTable.new GroupRecord();
        g.label = label;
        g.name = "Group " + label;
        g.heartbeatInterval = 300L;
        assertEquals(1, sync.insertNewGroup(g, false, false).code);
        // this device shares everything but the app PIN with its groups (the sharing dialog's
        // default for all groups)
        assertEquals(1, sync.setPrivacyConsentFlags(null, 3583).code);
        assertTrue(sync.refreshGroupRegister());
        app.data.DataTable rows = sync.groupRegisterRows;
        DatabaseHelper.GroupTable.GroupRecord data = app.database.groupTable.new GroupRecord();
        DatabaseHelper.GroupTable.GroupCursorReader reader = app.database.groupTable.new GroupCursorReader(rows);
        rows.first();
        for (int i = 0; i < rows.rows.length; i++) {
            data.load(reader, rows);
            app.database.groupTable.upsert(data);
            rows.next();
        }
        app.database.groupTable.commit();
        TestServer.validateGroup(data.regGroupId);
        return data.regGroupId;
    }

    static void serverUpdate(String sql, long... ids) throws Exception {
        try (java.sql.Connection c = java.sql.DriverManager.getConnection(TestServer.jdbcUrl(), "tmm", "");
             java.sql.PreparedStatement s = c.prepareStatement(sql)) {
            for (int i = 0; i < ids.length; i++) s.setLong(i + 1, ids[i]);
            s.executeUpdate();
        }
    }

    /** One value of the server's database (the server may hold what earlier tests left). */
    static Object serverValue(String sql, long... ids) throws Exception {
        try (java.sql.Connection c = java.sql.DriverManager.getConnection(TestServer.jdbcUrl(), "tmm", "");
             java.sql.PreparedStatement s = c.prepareStatement(sql)) {
            for (int i = 0; i < ids.length; i++) s.setLong(i + 1, ids[i]);
            try (java.sql.ResultSet rs = s.executeQuery()) {
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }

    /** Shows the page of the group, as its entry in the right drawer does. */
    static LevActivity_Main.MobilityGroup showGroup(LevActivity_Main main, long groupId) {
        for (int i = 0; i < main.groups.size(); i++) {
            if (main.groups.get(i).groupId == groupId) {
                main.setCurrentPage(main.firstGroupIndex + i);
                settle(main);
                assertEquals(Long.valueOf(groupId), main.currentGroup.groupId);
                return main.groups.get(i);
            }
        }
        throw new AssertionError("no page for group " + groupId);
    }

    // SOS on and off -------------------------------------------------------------------------

    @Test
    public void sosButtonTurnsSosOnTellsTheGroupsAndTheServer() throws Exception {
        LevDbSync sync = registerOnServer(app);
        long groupId = groupOnServer(app, sync, "Family");
        groupOnServer(app, sync, "Friends");
        LevActivity_Main main = openMainScreen();
        settle(main);
        Object activatedBefore = serverValue("SELECT activation_text FROM tmm_device WHERE tmm_id = ?", app.registration.tmmId);

        main.fabHelpToggle.performClick();

        assertTrue(main.fabHelpToggle.isChecked());
        assertEquals("SOS_ON", app.settings.sosState);
        assertEquals("SOS_ON", app.prefs.getString("SOS", null));
        // the groups that share SOS (privacy flag 1024) are told in their story
        assertTrue(storyEventTypes(app, groupId).contains(116L));
        // and the device is activated on the server with its new state
        DbTmmService activation = main.pendingTask;
        long end = System.currentTimeMillis() + 15000;
        while ((activation.activatePending || activation.syncRunning) && System.currentTimeMillis() < end) Thread.sleep(20);
        Object activated = serverValue("SELECT activation_text FROM tmm_device WHERE tmm_id = ?", app.registration.tmmId);
        assertNotNull(activated);
        assertFalse(activated.equals(activatedBefore));

        // looking at another group page leaves this device's SOS on, and stops what the device
        // shows for that group's alerts
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (LevActivity_Main.MobilityGroup g : main.groups) nm.notify(g.groupId.intValue(), new Notification.Builder(app, "normal").setSmallIcon(R.drawable.app_icon_alert_32).build());
        int page = main.currentPage;
        main.countText.performClick();
        settle(main);
        assertTrue(main.currentPage != page);
        assertNull(shadowOf(nm).getNotification(main.currentGroup.groupId.intValue()));
        assertEquals("SOS_ON", app.prefs.getString("SOS", null));
        assertTrue(main.fabHelpToggle.isChecked());
        assertFalse(storyEventTypes(app, groupId).contains(117L));

        main.fabHelpToggle.performClick();
        assertEquals("SOS_OFF", app.prefs.getString("SOS", null));
        assertTrue(storyEventTypes(app, groupId).contains(117L));
    }

    // left-drawer shortcuts ------------------------------------------------------------------

    @Test
    public void leftDrawerShortcutsOpenNewGroupNotificationSettingsAndGallery() {
        storeGroup(app, 101L, "Family", true, null);
        storeGroup(app, 102L, "Friends", false, null);
        LevActivity_Main main = openMainScreen();
        settle(main);
        assertEquals(1, main.currentPage);

        main.alarmToggle.performClick();
        assertEquals(0, main.currentPage);
        assertFalse(main.alarmToggle.isChecked());

        main.filterToggle.performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // with a gallery app on the device, the user picks the gallery
        Intent view = new Intent(Intent.ACTION_VIEW, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "org.example.gallery";
        gallery.activityInfo.name = "org.example.gallery.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, gallery);
        main.galleryButton.performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent picked = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, picked.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picked.getData());
    }

    // exit and PIN lock ----------------------------------------------------------------------

    @Test
    public void exitWithServicesStoppedLogsOffFromTheGroupsAndCloses() {
        storeGroup(app, 101L, "Family", true, NO_APP_EVENTS);
        storeGroup(app, 102L, "Friends", false, null);
        LevActivity_Main main = openMainScreen();
        settle(main);

        main.exitButton.performClick();
        Dialog exit = latestDialog();
        // the services are not running, so exit stops them
        assertTrue(((android.widget.ToggleButton) exit.findViewById(R.id.tbExit)).isChecked());
        pressPositive(exit);

        assertTrue(main.isFinishing());
        assertFalse(app.settings.appActive);
        assertFalse(app.prefs.getBoolean("newAppActive", true));
        // "app logoff" closes the session of the groups that share app open and close
        assertEquals(List.of(123L, 125L), storyEventTypes(app, 101L));
        assertEquals(List.of(), storyEventTypes(app, 102L));
    }

    @Test
    public void exitWithLockSetEndsTheUnlockWindow() {
        storeGroup(app, 101L, "Family", true, NO_APP_EVENTS);
        app.settings.lockEnabled = true;
        app.settings.servicesRunning = true;
        app.settings.unlockTime = System.currentTimeMillis();
        LevActivity_Main main = openMainScreen();
        settle(main);

        main.exitButton.performClick();
        Dialog exit = latestDialog();
        android.widget.ToggleButton lock = exit.findViewById(R.id.tbLock);
        assertEquals(View.VISIBLE, lock.getVisibility());
        lock.performClick();
        pressPositive(exit);

        assertTrue(main.isFinishing());
        // the app stays active: "app close" leaves the session open
        assertTrue(app.settings.appActive);
        assertEquals(List.of(123L, 124L), storyEventTypes(app, 101L));
        // locked from now on: the PIN is asked for at the next start
        assertTrue(app.settings.isLocked());
    }

    @Test
    public void newPinLocksAtExitAndTheStartScreenAsksForIt() {
        storeGroup(app, 101L, "Family", true, NO_APP_EVENTS);
        LevActivity_Main main = openMainScreen();
        settle(main);

        // the settings' Change PIN restarts through the start screen, which takes the new PIN
        main.menuToggle.performClick();
        ShadowLooper.idleMainLooper();
        shadowOf(main).clearNextStartedActivities();
        latestDialog().findViewById(R.id.tbChangePinCode).performClick();
        LevActivity_Start start = Robolectric.buildActivity(LevActivity_Start.class, shadowOf(main).getNextStartedActivity()).setup().get();
        enterPin(latestDialog(), "246810");
        assertTrue(app.prefs.getBoolean("PinEnabled", false));
        assertFalse(app.settings.isLocked());
        StartAndRegistrationTest.waitFor(() -> !start.registering);

        // exit offers Lock now; the next start asks for the PIN and refuses a wrong one
        main.exitButton.performClick();
        Dialog exit = latestDialog();
        exit.findViewById(R.id.tbLock).performClick();
        pressPositive(exit);
        assertTrue(app.settings.isLocked());
        shadowOf(main).clearNextStartedActivities();
        LevActivity_Start again = Robolectric.buildActivity(LevActivity_Start.class).setup().get();
        Dialog keypad = latestDialog();
        enterPin(keypad, "111111");
        assertEquals(app.getString(R.string.keypad_wrong_pin), ((TextView) keypad.findViewById(R.id.txtError)).getText().toString());
        assertTrue(app.settings.isLocked());
        assertNull(shadowOf(again).getNextStartedActivity());

        enterPin(keypad, "246810");
        assertFalse(keypad.isShowing());
        assertFalse(app.settings.isLocked());
        assertEquals(LevActivity_Main.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        StartAndRegistrationTest.waitFor(() -> !again.registering);
    }

    /** Types the PIN on the start screen's keypad and presses its Enter. */
    static void enterPin(Dialog keypad, String pin) {
        int[] digits = {R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9};
        for (char c : pin.toCharArray()) keypad.findViewById(digits[c - '0']).performClick();
        keypad.findViewById(R.id.btnEnter).performClick();
        ShadowLooper.idleMainLooper();
    }

    // right-drawer group menu ----------------------------------------------------------------

    @Test
    public void rightDrawerGroupMenuRunsTheGroupPageActions() {
        storeGroup(app, 101L, "Family", true, null);
        storeGroup(app, 102L, "Friends", false, null);
        LevActivity_Main main = openMainScreen();
        settle(main);

        // each entry sums its group up: label and name
        String summary = menuOf(main, 0).groupName.getText().toString();
        assertTrue(summary, summary.startsWith(app.getString(R.string.group) + ": Family\n  'Family'\n"));

        // the page entry of the second group opens its page
        LevActivity_Main.GroupPageMenu friends = menuOf(main, 1);
        assertSame(main.groups.get(1), friends.group);
        friends.otherGroupButton.performClick();
        assertEquals(2, main.currentPage);

        // edit of the own group opens its editor
        LevActivity_Main.GroupPageMenu family = menuOf(main, 0);
        assertEquals(View.VISIBLE, family.groupEditButton.getVisibility());
        family.groupEditButton.performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(app.cacheManager);
        assertSame(main.groups.get(0), app.cacheManager.groupItem);

        // sharing opens the privacy settings of the current group
        friends.trackingButton.performClick();
        ShadowLooper.idleMainLooper();
        Dialog privacy = latestDialog();
        assertNotNull(privacy.findViewById(R.id.llPrivacySettings));
    }

    // tip menu -------------------------------------------------------------------------------

    @Test
    public void tipMenuSuggestsNextStepsAndLeadsToThem() {
        storeGroup(app, 101L, "Family", true, null);
        storeGroup(app, 102L, "Friends", false, null);
        LevActivity_Main main = openMainScreen();
        settle(main);
        assertTrue(app.settings.showTipMenu);

        // a group page the member is active in offers its tips
        main.countText.performClick();
        settle(main);
        ControlPanel tips = app.alertManager;
        assertNotNull(tips);
        assertNotNull(tips.dialog);
        assertTrue(tips.dialog.dialog.isShowing());
        String text = tips.tipText.getText().toString();
        assertTrue(text, text.contains("Add a place to this group."));
        assertEquals(View.VISIBLE, tips.addPlaceButton.getVisibility());

        // "add a place" opens the right drawer, then the map to add the place
        tips.addPlaceButton.performClick();
        idleFor(2000);
        Intent map = shadowOf(main).getNextStartedActivity();
        assertNotNull(map);
        assertEquals(LevActivityFrag_Map.class.getName(), map.getComponent().getClassName());
        assertEquals("AddPlace", map.getStringExtra("AddPlace"));

        // switched off, the tip menu stays away
        main.statusText2.performClick();
        settle(main);
        tips = app.alertManager;
        tips.showTipMenuCheck.performClick();
        assertFalse(app.prefs.getBoolean("ShowTipMenu", true));
    }

    // reload and restart groups --------------------------------------------------------------

    @Test
    public void newGroupPageOffersRestartWhileAGroupWaitsForMembers() throws Exception {
        LevDbSync sync = registerOnServer(app);
        long family = groupOnServer(app, sync, "Family");
        // a member added to the group who has not joined with a device yet
        DatabaseHelper.MemberTable.MemberRecord ida = app.database.members.findByGroup(app.database.groupTable.findGroup(family));
        ida.label = ida.memberName = "Ida";
        assertEquals(1, sync.insertOrUpdateMemberDetails(ida).code);
        LevActivity_Main main = openMainScreen();
        settle(main);
        assertEquals(View.GONE, app.eventManager.restartToggle.getVisibility());

        // the group page syncs its members, and its tip menu counts those still to join; the new
        // group page, built again at the next start, offers the restart
        main.countText.performClick();
        settle(main);
        main.statusText2.performClick();
        settle(main);
        main.countText.performClick();
        settle(main);
        assertTrue(app.alertManager.dialog.dialog.isShowing());
        main = openMainScreen();
        settle(main);
        assertEquals(View.VISIBLE, app.eventManager.restartToggle.getVisibility());
        shadowOf(main).clearNextStartedActivities();
        app.eventManager.restartToggle.performClick();
        LevActivity_Main restarted = main;
        StartAndRegistrationTest.waitFor(() -> shadowOf(restarted).peekNextStartedActivity() != null && !restarted.groupsSyncing);
        assertEquals(LevActivity_Start.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    // location-sharing consent ---------------------------------------------------------------

    @Test
    public void locationConsentIsAskedOnTheFirstStartAndStoredWhenGranted() {
        storeGroup(app, 101L, "Family", true, null);
        assertTrue(app.needsLocationConsent());
        LevActivity_Main main = openMainScreen();
        settle(main);

        // the own group's page asks for the location permission
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertNotNull(request);
        assertEquals(120, request.requestCode);
        assertTrue(List.of(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        main.onRequestPermissionsResult(120, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();

        assertFalse(app.needsLocationConsent());
        assertTrue(app.prefs.getLong("LastLocationConsent_ms", 0L) > 0L);
        assertTrue(main.locationConsentToggle.isChecked());
    }

    @Test
    public void locationConsentIsWithdrawnOnlyAfterTheDenyIsConfirmed() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        app.setLocationConsent("test", true);
        storeGroup(app, 101L, "Family", true, null);
        LevActivity_Main main = openMainScreen();
        settle(main);
        assertTrue(main.locationConsentToggle.isChecked());

        main.locationConsentToggle.performClick();
        // still on until the user confirms
        assertTrue(main.locationConsentToggle.isChecked());
        assertFalse(app.needsLocationConsent());
        pressPositive(latestDialog());
        settle(main);

        assertTrue(app.needsLocationConsent());
        assertTrue(app.prefs.getLong("LastLocationDeny_ms", 0L) > 0L);
        assertFalse(main.locationConsentToggle.isChecked());
    }

    // sharing settings for all groups --------------------------------------------------------

    @Test
    public void sharingSettingsChangedForAllGroupsAreSavedOnTheServer() throws Exception {
        LevDbSync sync = registerOnServer(app);
        long groupId = groupOnServer(app, sync, "Family");
        LevActivity_Main main = openMainScreen();
        settle(main);

        main.groupSwitchButton.performClick();
        ShadowLooper.idleMainLooper();
        Dialog privacy = latestDialog();
        // stop telling the groups when the app is opened and closed
        android.widget.ToggleButton appOpenClose = privacy.findViewById(R.id.tbPrivacyApp);
        assertTrue(appOpenClose.isChecked());
        appOpenClose.performClick();
        privacy.findViewById(R.id.tvDialogPositive).performClick();

        LevActivity_Main.MobilityGroup family = null;
        for (LevActivity_Main.MobilityGroup g : main.groups) if (g.groupId == groupId) family = g;
        long end = System.currentTimeMillis() + 15000;
        Object flags = null;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            flags = serverValue("SELECT privacy_flags FROM l2_group_member WHERE TMM_ID = ? AND RegGroupID = ?", app.registration.tmmId, groupId);
            if (flags != null && ((Number) flags).intValue() == (3583 & ~32) && family.permissions == (3583 & ~32)) break;
            Thread.sleep(50);
        }
        assertEquals(3583 & ~32, ((Number) flags).intValue());
        // and the groups on the screen show it
        assertEquals(3583 & ~32, family.permissions);
    }
}
