package com.torrenia.mobility.levmobility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.util.Log;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen (LevActivity_Main): its pages, the page navigation and the floating buttons.
 * The app's default orientation setting is landscape, so the screen is landscape here as it
 * would be on a device once Android has turned it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class MainScreenTest {

    static final int MY_TMM_ID = 7;
    /** Permission bits of a group whose members share everything but app open/close (32). */
    static final long NO_APP_EVENTS = 511L & ~32L;

    Lev_ThisApplication app;

    @Before
    public void setUp() {
        app = registeredApp();
    }

    @After
    public void tearDown() {
        if (app.mainActivity != null) settle(app.mainActivity);
        closeDatabases(app);
    }

    /**
     * The state of a device that the start screen has registered and started, with its service
     * monitor running: the registration as LevActivity_Start keeps it in the preferences,
     * read back as at the app's start.
     */
    static Lev_ThisApplication registeredApp() {
        Lev_ThisApplication app = (Lev_ThisApplication) RuntimeEnvironment.getApplication();
        app.prefs.edit().putBoolean("IsRegistered", true).putInt("TMM_ID", MY_TMM_ID).commit();
        app.registration.load();
        app.memberData.loadFromPrefs();
        app.registration.started = true;
        app.registration.active = true;
        return app;
    }

    /**
     * A group as the app stores it after a group sync, with this device's member row as the
     * group page's member sync stores it.
     */
    static DatabaseHelper.GroupTable.GroupRecord storeGroup(Lev_ThisApplication app, long id, String label,
                                                           boolean owner, Long permissionMask) {
        DatabaseHelper.GroupTable.GroupRecord g = app.database.groupTable.new GroupRecord();
        g.regGroupId = id;
        g.name = "Group " + label;
        g.label = label;
        g.ownerFlag = owner ? 1L : 0L;
        g.ownerId = owner ? (long) MY_TMM_ID : 900L;
        g.permissionMask = permissionMask;
        g.flags = 1024L | 4L;
        g.expiryMs = System.currentTimeMillis() + 30L * 24 * 3600 * 1000;
        app.database.groupTable.upsert(g);
        app.database.groupTable.commit();
        DatabaseHelper.MemberTable.MemberRecord me = app.database.members.new MemberRecord();
        me.groupId = id;
        me.memberId = id * 10;
        me.tmmId = (long) MY_TMM_ID;
        me.label = "Me";
        me.memberSince = 1000L;
        app.database.members.saveMemberRecord(me);
        return g;
    }

    static LevActivity_Main openMainScreen() {
        LevActivity_Main main = Robolectric.buildActivity(LevActivity_Main.class).setup().get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    /**
     * Lets the group page syncs that page selections start run out (they end at the licence
     * check here), with what they post to the screen.
     */
    static void settle(LevActivity_Main main) {
        long end = System.currentTimeMillis() + 15000;
        int quiet = 0;
        while (quiet < 3 && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            boolean busy = false;
            if (main.groups != null) for (LevActivity_Main.MobilityGroup g : main.groups) busy |= g.tabPage.attached;
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        ShadowLooper.idleMainLooper();
    }

    static void closeDatabases(Lev_ThisApplication app) {
        if (app.database != null && app.database.db != null) app.database.db.close();
    }

    /** Errors the app logged and went on: the screen code catches and logs what goes wrong. */
    static List<String> loggedErrors() {
        List<String> errors = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.type >= Log.ERROR) errors.add(item.tag + ": " + item.msg);
        }
        return errors;
    }

    static List<Long> storyEventTypes(Lev_ThisApplication app, long groupId) {
        List<Long> types = new ArrayList<>();
        Cursor c = app.database.storyEvents.select("RegGroupID=?", "_id ASC", new String[]{String.valueOf(groupId)});
        while (c.moveToNext()) types.add(c.getLong(c.getColumnIndexOrThrow("EventType")));
        c.close();
        return types;
    }

    // main screen pages ----------------------------------------------------------------------

    @Test
    public void showsNewGroupPageThenOnePagePerGroup() {
        storeGroup(app, 101L, "Family", true, NO_APP_EVENTS);
        storeGroup(app, 102L, "Friends", false, null);

        LevActivity_Main main = openMainScreen();

        // nothing went wrong on the way (the screen code logs what it catches)
        assertEquals(List.of(), loggedErrors());
        assertEquals(3, main.pagerAdapter.getCount());
        assertTrue(main.pagerAdapter.getItem(0) instanceof NewGroupFragment);
        TabPageGroupFragment family = (TabPageGroupFragment) main.pagerAdapter.getItem(1);
        TabPageGroupFragment friends = (TabPageGroupFragment) main.pagerAdapter.getItem(2);
        assertEquals(Long.valueOf(101L), family.groupInfo.groupId);
        assertEquals(Long.valueOf(102L), friends.groupInfo.groupId);
        assertEquals("Family", main.pagerAdapter.titles.get(1));
        // every page's view is in the pager
        assertEquals(3, main.viewPager.getChildCount());
        // the right drawer holds a header and a menu for each group
        assertEquals(2, main.bottomBar.getChildCount());
        assertEquals(2, main.contentLayout.getChildCount());
        // the screen opens on the first group page, which the pager selected
        assertEquals(1, main.currentPage);
        assertSame(family.groupInfo, main.currentGroup);
        assertEquals(1, app.prefs.getInt("PagePosCurrent", -1));
        assertEquals(View.VISIBLE, main.gpsToggle.getVisibility());
        // "app open" is told to the story of the groups that share app open and close
        assertEquals(List.of(123L), storyEventTypes(app, 101L));
        assertEquals(List.of(), storyEventTypes(app, 102L));
    }

    @Test
    public void reopensOnTheSavedPageWithinTheGroupPages() {
        storeGroup(app, 101L, "Family", true, null);
        storeGroup(app, 102L, "Friends", false, null);
        app.prefs.edit().putInt("PagePosCurrent", 2).commit();
        assertEquals(2, openMainScreen().currentPage);

        // a saved page beyond the groups (a group was left) ends on the last group page
        app.prefs.edit().putInt("PagePosCurrent", 5).commit();
        assertEquals(2, openMainScreen().currentPage);
    }

    @Test
    public void withoutGroupsOnlyTheNewGroupPageIsShown() {
        // the search for groups at the first start has been made and found none
        app.isSearching = false;
        LevActivity_Main main = openMainScreen();

        assertEquals(1, main.pagerAdapter.getCount());
        assertTrue(main.pagerAdapter.getItem(0) instanceof NewGroupFragment);
        assertEquals(0, main.currentPage);
        assertEquals(View.GONE, main.fabRefreshLayout.getVisibility());
        assertTrue(app.hasZeroGroups);
        assertEquals(app.getString(com.torrenia.mobility.trustedelderlycare.R.string.toast_prompt_newgroup),
                ShadowToast.getTextOfLatestToast());
    }

    // page navigation ------------------------------------------------------------------------

    @Test
    public void pageButtonsAndBackKeyMoveBetweenThePages() {
        storeGroup(app, 101L, "Family", true, null);
        storeGroup(app, 102L, "Friends", false, null);
        LevActivity_Main main = openMainScreen();
        settle(main);

        main.countText.performClick();
        assertEquals(2, main.currentPage);
        assertEquals(Long.valueOf(102L), main.currentGroup.groupId);
        assertEquals(2, app.prefs.getInt("PagePosCurrent", -1));
        // there is no page after the last one
        main.countText.performClick();
        assertEquals(2, main.currentPage);

        main.statusText2.performClick();
        assertEquals(1, main.currentPage);
        assertEquals(Long.valueOf(101L), main.currentGroup.groupId);

        // BACK closes an open section of the group page first, then goes to the new group page
        main.currentGroup.tabPage.groupHeader.storySection.detailHeader.performClick();
        assertNotNull(main.currentGroup.tabPage.groupHeader.findActiveSection());
        assertTrue(main.onKeyDown(android.view.KeyEvent.KEYCODE_BACK,
                new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK)));
        assertNull(main.currentGroup.tabPage.groupHeader.findActiveSection());
        assertEquals(1, main.currentPage);
        assertTrue(main.onKeyDown(android.view.KeyEvent.KEYCODE_BACK,
                new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK)));
        assertEquals(0, main.currentPage);
        assertEquals(View.GONE, main.gpsToggle.getVisibility());
        assertFalse(main.isFinishing());
    }

    @Test
    public void pagesDoNotChangeWhileTheMonitorIsNotActive() {
        storeGroup(app, 101L, "Family", true, null);
        storeGroup(app, 102L, "Friends", false, null);
        LevActivity_Main main = openMainScreen();
        settle(main);

        app.registration.active = false;
        main.countText.performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(1, main.currentPage);
        // the screen offers a restart through the start screen instead
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
    }

    // refresh button -------------------------------------------------------------------------

    @Test
    public void refreshButtonBringsTheGroupsMemberChangesFromTheServer() throws Exception {
        TestServer.pointAppAtGateway(app);
        LevDbSync sync = MainDrawersTest.registerOnServer(app);
        long groupId = MainDrawersTest.groupOnServer(app, sync, "Family");
        MainDrawersTest.groupOnServer(app, sync, "Friends");
        app.prefs.edit().putBoolean("show_txtSyncTip", true).commit();
        LevActivity_Main main = openMainScreen();
        settle(main);
        MainDrawersTest.showGroup(main, groupId);
        assertEquals(View.VISIBLE, main.eventText.getVisibility());
        // opening the page brought this device's member row
        String me = String.valueOf(app.registration.tmmId);
        assertNotNull(app.database.members.first("RegGroupID=? AND TMM_ID=?", String.valueOf(groupId), me));

        // meanwhile the member was renamed on the server
        Thread.sleep(5);
        MainDrawersTest.serverUpdate("UPDATE l2_group_member SET MemberLabel = 'Granny', LastUpdate_ms = "
                + "(extract(epoch FROM clock_timestamp()) * 1000)::bigint WHERE TMM_ID = ?", app.registration.tmmId);
        main.gpsToggle.performClick();
        settle(main);

        assertEquals("Granny", app.database.members.findMemberName(groupId, app.registration.tmmId));
        assertFalse(main.gpsToggle.isChecked());
        // the tip to tap for a sync is gone for good, and the help button takes its place
        assertEquals(View.GONE, main.eventText.getVisibility());
        assertFalse(app.prefs.getBoolean("show_txtSyncTip", true));
        assertEquals(View.VISIBLE, main.editButton.getVisibility());
    }

    // alerts and events buttons --------------------------------------------------------------

    static void storeAlert(Lev_ThisApplication app, long groupId, long eventLogId) {
        DatabaseHelper.StoryEventTable.StoryEvent e = app.database.storyEvents.new StoryEvent();
        e.eventLogId = eventLogId;
        e.groupId = groupId;
        e.eventType = 116L;
        e.eventText = "SOS ON - Gran";
        e.isAlert = true;
        e.eventTimeMs = e.createdMs = e.updatedMs = e.lastUpdate = System.currentTimeMillis();
        app.database.storyEvents.storeEvent(e);
    }

    @Test
    public void alertsButtonGoesToTheGroupWithNewAlerts() {
        storeGroup(app, 101L, "Family", true, null);
        storeGroup(app, 102L, "Friends", false, null);
        storeAlert(app, 102L, 9001L);
        LevActivity_Main main = openMainScreen();
        settle(main);
        assertEquals(1, main.currentPage);

        // the alerts button counts the new alerts of all groups
        assertTrue(main.alertsToggle.getText().toString().startsWith("1\n"));

        main.alertsToggle.performClick();
        settle(main);

        assertEquals(2, main.currentPage);
        GroupSectionRenderer.StorySection story = main.currentGroup.tabPage.groupHeader.storySection;
        assertTrue(story.filterNewToggle.isChecked());
        assertFalse(story.showAllToggle.isChecked());
    }

    @Test
    public void eventsButtonGoesToTheNextGroupWithEvents() {
        storeGroup(app, 101L, "Family", true, null);
        storeGroup(app, 102L, "Friends", false, null);
        DatabaseHelper.StoryEventTable.StoryEvent e = app.database.storyEvents.new StoryEvent();
        e.eventLogId = 9002L;
        e.groupId = 102L;
        e.eventType = 118L;
        e.eventText = "Arrived";
        e.eventTimeMs = e.createdMs = e.updatedMs = e.lastUpdate = System.currentTimeMillis();
        app.database.storyEvents.storeEvent(e);
        LevActivity_Main main = openMainScreen();
        settle(main);

        main.eventAlertToggle.performClick();
        settle(main);

        assertEquals(2, main.currentPage);
        assertTrue(main.currentGroup.tabPage.groupHeader.storySection.filterNewToggle.isChecked());
        assertFalse(main.eventAlertToggle.isChecked());
    }

    // help button ----------------------------------------------------------------------------

    @Test
    public void helpButtonOpensTheHelpForWhatIsShown() {
        storeGroup(app, 101L, "Family", true, null);
        storeGroup(app, 102L, "Friends", false, null);
        LevActivity_Main main = openMainScreen();
        settle(main);
        main.currentGroup.tabPage.groupHeader.refreshSections();

        main.editButton.performClick();
        android.content.Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(LevActivityFrag_Help.class.getName(), help.getComponent().getClassName());
        assertEquals(app.getString(com.torrenia.mobility.trustedelderlycare.R.string.help_url) + "/"
                + app.getString(com.torrenia.mobility.trustedelderlycare.R.string.language_code), help.getStringExtra("HelpURL"));

        // with the story open, the help is about the story
        main.currentGroup.tabPage.groupHeader.storySection.detailHeader.performClick();
        main.editButton.performClick();
        help = shadowOf(main).getNextStartedActivity();
        assertEquals("help_story_01.png", help.getStringExtra("HelpURL"));
        assertEquals(app.getString(com.torrenia.mobility.trustedelderlycare.R.string.help_story_title), help.getStringExtra("HelpTitle"));
    }

    // phone identity -------------------------------------------------------------------------

    @Test
    public void phoneIdentityIsReadOnceThePhonePermissionIsGranted() {
        storeGroup(app, 101L, "Family", true, null);
        LevActivity_Main main = openMainScreen();
        settle(main);
        android.telephony.TelephonyManager phone = app.getSystemService(android.telephony.TelephonyManager.class);
        shadowOf(phone).setDeviceId("356938035643809");
        shadowOf(phone).setSubscriberId("234150000000001");
        shadowOf(phone).setLine1Number("+447700900123");
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);

        main.onRequestPermissionsResult(160, new String[]{android.Manifest.permission.READ_PHONE_STATE},
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});

        assertEquals("234150000000001", app.device.imsi);
        assertEquals("356938035643809", app.device.imei);
        assertTrue(app.device.hasImsi);
        // kept for the registration at the next start
        assertEquals("234150000000001", app.prefs.getString("IMSI", null));
        assertEquals("356938035643809", app.prefs.getString("IMEI", null));
    }

    @Test
    public void phoneIdentityStaysUnknownWhenThePermissionIsDenied() {
        storeGroup(app, 101L, "Family", true, null);
        LevActivity_Main main = openMainScreen();
        settle(main);

        main.onRequestPermissionsResult(160, new String[]{android.Manifest.permission.READ_PHONE_STATE},
                new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});

        assertNull(app.prefs.getString("IMSI", null));
        assertFalse(app.device.hasImsi);
    }

    // camera and gallery results -------------------------------------------------------------

    @Test
    public void cameraPhotoGoesToTheGroupEditorThatAskedForIt() throws Exception {
        storeGroup(app, 101L, "Family", true, null);
        LevActivity_Main main = openMainScreen();
        settle(main);
        GroupEditDialog editor = new GroupEditDialog(main.groups.get(0));
        ShadowLooper.idleMainLooper();
        assertSame(editor, app.cacheManager);
        // the camera app has written the photo where the editor asked it to
        java.io.File photo = new java.io.File(app.getCacheDir(), "group_icon.png");
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(200, 200, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(android.graphics.Color.BLUE);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        editor.editedGroup.captureFile = photo.getPath();
        editor.editedGroup.captureUri = android.net.Uri.fromFile(photo);

        main.onActivityResult(102, android.app.Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();

        assertNotNull(editor.iconBitmap);
        assertEquals(View.VISIBLE, editor.groupIconImage.getVisibility());
        assertNotNull(editor.groupIconImage.getTag());
    }

    @Test
    public void cancelledOrFailedCameraAndGalleryResultsAreToldToTheUser() {
        storeGroup(app, 101L, "Family", true, null);
        LevActivity_Main main = openMainScreen();
        settle(main);

        main.onActivityResult(151, android.app.Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(com.torrenia.mobility.trustedelderlycare.R.string.toast_image_capture_cancelled),
                ShadowToast.getTextOfLatestToast());

        main.onActivityResult(106, 2, null);
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(com.torrenia.mobility.trustedelderlycare.R.string.toast_image_capture_failed),
                ShadowToast.getTextOfLatestToast());
    }
}
