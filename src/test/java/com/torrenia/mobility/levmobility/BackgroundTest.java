package com.torrenia.mobility.levmobility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.location.Location;
import android.location.LocationManager;
import android.os.PowerManager;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import app.database.AppLogger;
import app.database.TrackingDatabase;

/**
 * The background jobs: the service monitor's cycle, the alarm tick, the start after
 * boot, device and system events, the notification actions, the notifications, a
 * location session and the upload of queued local data.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    Lev_ThisApplication app;
    ServiceController<LevService_Monitor> service;

    @Before
    public void setUp() {
        app = (Lev_ThisApplication) RuntimeEnvironment.getApplication();
        TestServer.pointAppAtGateway(app);
    }

    @After
    public void tearDown() {
        if (service != null) {
            LevService_Monitor monitor = service.get();
            StartAndRegistrationTest.waitFor(() -> !monitor.cycleRunning);
            if (monitor.activeSession != null) monitor.activeSession.stop();
            service.destroy();
        }
        if (app.database != null && app.database.db != null) app.database.db.close();
        if (app.trackingDatabase != null && app.trackingDatabase.database != null) app.trackingDatabase.database.close();
    }

    void consent() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        app.setLocationConsent("BackgroundTest", true);
    }

    /** Starts the service monitor as Android does, and waits for its first cycle. */
    LevService_Monitor startMonitor() {
        service = Robolectric.buildService(LevService_Monitor.class).create().startCommand(0, 1);
        LevService_Monitor monitor = service.get();
        StartAndRegistrationTest.waitFor(() -> !monitor.cycleRunning);
        return monitor;
    }

    /** A group of this device in the local register, as a reload from the server leaves it. */
    void localGroup(long id, long expiresMs) {
        DatabaseHelper.GroupTable.GroupRecord g = app.database.groupTable.new GroupRecord();
        g.regGroupId = id;
        g.name = "Family";
        g.label = "Fam";
        g.flags = 0L;
        g.expiryMs = expiresMs;
        assertTrue(app.database.groupTable.upsert(g));
        app.groupsLoaded = false;
    }

    /** This device's member in the group, as the group's member sync stores it. */
    void myMember(long groupId, String name) {
        DatabaseHelper.MemberTable.MemberRecord m = app.database.members.new MemberRecord();
        m.groupId = groupId;
        m.memberId = 3000L + groupId;
        m.tmmId = (long) app.registration.tmmId;
        m.label = name;
        assertTrue(app.database.members.saveMemberRecord(m));
    }

    /** An alert of another member in the group, as a story sync from the server stores it. */
    void serverAlert(long groupId, long eventLogId, String text) {
        DatabaseHelper.StoryEventTable.StoryEvent e = app.database.storyEvents.new StoryEvent();
        e.eventLogId = eventLogId;
        e.groupId = groupId;
        e.eventType = 116L;
        e.text = text;
        e.isAlert = true;
        e.memberId = 900L;
        e.memberName = "Gran";
        e.createdMs = System.currentTimeMillis();
        e.eventTimeMs = e.createdMs;
        e.lastUpdate = e.createdMs;
        assertTrue(app.database.storyEvents.storeEvent(e));
    }

    long systemLogRows(String text) {
        return DatabaseUtils.queryNumEntries(app.trackingDatabase.database, "SystemLog", "sysInfo LIKE ?", new String[]{"%" + text + "%"});
    }

    // ---- start after boot

    @Test
    public void bootStartsTheServiceMonitor() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("nothing started after boot", started);
        assertEquals(LevService_Monitor.class.getName(), started.getComponent().getClassName());
    }

    // ---- service monitor cycle

    @Test
    public void serviceMonitorRunsInForegroundSendsHeartbeatAndStopsOnExit() throws Exception {
        consent();
        ServerLinkTest.registerLicensed(app);
        // no location session in this cycle
        app.registration.trackingEnabled = false;

        LevService_Monitor monitor = startMonitor();
        assertEquals(monitor, app.serviceMonitor);
        assertTrue(app.registration.servicesRunning);
        assertEquals(app.notificationId, shadowOf(monitor).getLastForegroundNotificationId());
        Notification status = shadowOf(monitor).getLastForegroundNotification();
        assertNotNull(status);
        assertEquals("service", status.getChannelId());
        // the places are loaded for the geofences, and the screen broadcasts are listened to
        Intent geofences = shadowOf(app).getNextStartedService();
        assertNotNull(geofences);
        assertEquals(Lev_GeofenceIntentService.class.getName(), geofences.getComponent().getClassName());
        boolean screenReceiver = false;
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.broadcastReceiver == monitor.screenReceiver && w.intentFilter.hasAction(Intent.ACTION_SCREEN_OFF)) screenReceiver = true;
        }
        assertTrue("screen receiver not registered", screenReceiver);
        // the cycle reached the server
        assertNotNull(ServerLinkTest.serverValue("SELECT last_heartbeat_ms FROM tmm_device WHERE tmm_id = ?", app.registration.tmmId));
        assertTrue(app.heartbeatDone);

        // "stop services" at exit: the next tick ends the service and its alarm
        app.settings.appActive = false;
        monitor.refresh(false);
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(monitor).isStoppedBySelf());
        assertFalse(app.registration.servicesRunning);
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertNull(shadowOf(am).getNextScheduledAlarm());
    }

    // ---- monitor cycle: uploads queued data, downloads tasks and story events

    @Test
    public void attentiveCycleSendsPendingTaskItemsAndFetchesWhatAnotherDeviceMade() throws Exception {
        consent();
        LevDbSync sync = ServerLinkTest.registerLicensed(app);
        app.registration.trackingEnabled = false;
        long groupId = serverGroupWithMe(sync);
        // a story event and a task item that another device sent to the group
        ServerLinkTest.serverUpdate("INSERT INTO tmm_storyevent (RegGroupID, TMM_ID, EventType, EventText, CreateTimestamp_ms,"
                + " LastUpdate_ms) VALUES (?, 0, 121, 'Lunch is ready', tmm_getepochms(), tmm_getepochms())", groupId);
        ServerLinkTest.serverUpdate("INSERT INTO tmm_task (RegGroupID, TMM_ID, Headline, Scheduled_ms, CreateTimestamp_ms,"
                + " LastUpdate_ms) VALUES (?, 0, 'Walk the dog', tmm_getepochms(), tmm_getepochms(), tmm_getepochms())", groupId);
        // an item completed on this device, waiting for upload
        DatabaseHelper.ListItems.DialogItem mine = app.database.listItems.forTask(null);
        mine.groupId = groupId;
        mine.headline = "Tea";
        mine.completeTime = System.currentTimeMillis();
        assertTrue(app.database.listItems.saveItem(mine));

        LevService_Monitor monitor = startMonitor();
        // the tasks section asks for the tasks too
        monitor.setAttentive(true);
        StartAndRegistrationTest.waitFor(() -> !monitor.cycleRunning);

        assertEquals(1L, ServerLinkTest.serverValue("SELECT count(*) FROM tmm_task WHERE TMM_ID = ? AND Headline = 'Tea'", app.registration.tmmId));
        assertEquals(0L, app.database.listItems.count("IsPending <> 0"));
        assertEquals(1L, app.database.listItems.count("Headline = ?", "Walk the dog"));
        assertEquals(1L, app.database.storyEvents.count("EventText = ?", "Lunch is ready"));
    }

    // ---- alarm tick

    @Test
    public void alarmTickRunsAnotherMonitorCycle() throws Exception {
        consent();
        ServerLinkTest.registerLicensed(app);
        app.registration.trackingEnabled = false;
        LevService_Monitor monitor = startMonitor();
        long first = (Long) ServerLinkTest.serverValue("SELECT last_heartbeat_ms FROM tmm_device WHERE tmm_id = ?", app.registration.tmmId);

        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        assertNotNull(alarm);
        Thread.sleep(5);
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        StartAndRegistrationTest.waitFor(() -> !monitor.cycleRunning);

        long second = (Long) ServerLinkTest.serverValue("SELECT last_heartbeat_ms FROM tmm_device WHERE tmm_id = ?", app.registration.tmmId);
        assertTrue("no heartbeat on the tick", second > first);
        // the cycle armed the next tick
        assertNotNull(shadowOf(am).getNextScheduledAlarm());
    }

    // ---- device and system events

    @Test
    public void screenBroadcastsReachTheMonitorAndAreKept() {
        LevService_Monitor monitor = startMonitor();

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        assertFalse(app.registration.screenOn);
        long off = app.prefs.getLong("ScreenOff_ms", 0L);
        assertTrue(off > 0L);

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        ShadowLooper.idleMainLooper();
        assertTrue(app.registration.screenOn);
        assertTrue(app.prefs.getLong("ScreenOn_ms", 0L) >= off);
        assertTrue(app.prefs.getLong("UserPresent_ms", 0L) > 0L);
    }

    @Test
    public void systemEventsGoToTheSystemLog() {
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        ShadowLooper.idleMainLooper();

        assertEquals(1L, systemLogRows("ACTION_BATTERY_LOW: [" + AppLogger.BATTERY_LOW_ID + "]"));
        assertEquals(1L, systemLogRows("state = TRUE(ON) [" + AppLogger.AIRPLANE_ON_ID + "]"));
        assertEquals(1L, systemLogRows("ACTION_SHUTDOWN: [" + AppLogger.SHUTDOWN_ID + "]"));
        assertTrue(app.registration.onBattery);
    }

    @Test
    public void screenOnForAQuarterHourThenOffTellsTheGroups() {
        app.registration.tmmId = 55;
        localGroup(7L, System.currentTimeMillis() + 86400000L);
        myMember(7L, "Mum");
        LevService_Monitor monitor = startMonitor();
        // the screen went on 16 minutes ago
        app.registration.screenOnMs = System.currentTimeMillis() - 16 * 60000L;
        app.registration.screenOffMs = app.registration.screenOnMs - 60000L;

        // the monitor's next cycle sees the screen on for 15 minutes
        monitor.refresh(false);
        StartAndRegistrationTest.waitFor(() -> !monitor.cycleRunning);
        Cursor on = app.database.storyEvents.query("EventType=152", null, null);
        try {
            assertEquals(1, on.getCount());
            on.moveToFirst();
            DatabaseHelper.StoryEventTable.StoryEvent event = app.database.storyEvents.readRow(on);
            assertEquals(Long.valueOf(7L), event.groupId);
            assertEquals("Mum", event.memberName);
            assertEquals(Long.valueOf(3007L), event.memberId);
            assertEquals("Screen ON 15 mins", event.eventText);
            // waiting for upload
            assertTrue(event.eventLogId < 0);
        } finally {
            on.close();
        }
        // once per screen-on
        monitor.refresh(false);
        StartAndRegistrationTest.waitFor(() -> !monitor.cycleRunning);
        assertEquals(1L, app.database.storyEvents.count("EventType=152"));

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        assertEquals(1L, app.database.storyEvents.count("RegGroupID=? AND EventType=153 AND EventText=?", "7", "Screen OFF (ON 17 mins)"));
    }

    // ---- notification actions

    @Test
    public void dismissingAGroupAlertAcknowledgesItsAlerts() {
        localGroup(7L, System.currentTimeMillis() + 86400000L);
        serverAlert(7L, 501L, "SOS ON - Gran");
        serverAlert(7L, 502L, "SOS OFF - Gran");
        assertEquals(2, app.database.storyEvents.getAlertCount(7L));

        Intent ack = new Intent(app.ackGroupAction).setPackage(app.getPackageName())
                .putExtra("RegGroupID", 7L).putExtra("MaxEventLogID", 501L);
        app.sendBroadcast(ack);
        ShadowLooper.idleMainLooper();
        // alerts up to the one shown are read, a newer one is not
        assertEquals(1, app.database.storyEvents.getAlertCount(7L));

        // without the extras nothing happens
        app.sendBroadcast(new Intent(app.ackGroupAction).setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
        assertEquals(1, app.database.storyEvents.getAlertCount(7L));
    }

    @Test
    public void openGroupStoryActionRecordsTheCheckTime() {
        long before = app.dateUtils.nowMillis();
        app.sendBroadcast(new Intent(app.openGroupStoryAction).setPackage(app.getPackageName()).putExtra("RegGroupID", 7L));
        ShadowLooper.idleMainLooper();
        assertTrue(app.lastAlertCheckTime >= before && app.lastAlertCheckTime <= app.dateUtils.nowMillis());
    }

    // landscape: see ServerLinkTest.mainScreenLoadsGroupsFromServerAndReloadRestartsIt
    @Test
    @Config(qualifiers = "land")
    public void tappingAGroupAlertOpensThatGroupsPage() {
        consent();
        ServerLinkTest.register(app);
        app.registration.trackingEnabled = false;
        localGroup(7L, System.currentTimeMillis() + 86400000L);
        localGroup(8L, System.currentTimeMillis() + 86400000L);
        myMember(7L, "Mum");
        myMember(8L, "Mum");

        // the notification's content intent, as Android starts it
        Intent open = new Intent(app, LevActivity_Start.class).setAction(app.openGroupStoryAction).putExtra("RegGroupID", 8L);
        ActivityController<LevActivity_Start> start = Robolectric.buildActivity(LevActivity_Start.class, open).setup();
        Intent main = shadowOf(start.get()).getNextStartedActivity();
        assertNotNull(main);
        StartAndRegistrationTest.waitFor(() -> !start.get().dbService.syncRunning);
        // the service monitor the start screen started
        Intent monitor = shadowOf(app).getNextStartedService();
        assertEquals(LevService_Monitor.class.getName(), monitor.getComponent().getClassName());
        service = Robolectric.buildService(LevService_Monitor.class, monitor).create().startCommand(0, 1);

        ActivityController<LevActivity_Main> screen = Robolectric.buildActivity(LevActivity_Main.class, main).setup();
        ShadowLooper.idleMainLooper();
        LevActivity_Main activity = screen.get();
        assertNotNull(activity.currentGroup);
        assertEquals(Long.valueOf(8L), activity.currentGroup.groupId);
        assertEquals(0L, app.pendingGroupId);
        screen.pause().stop().destroy();
        start.pause().stop().destroy();
    }

    // ---- status and group-alert notifications

    @Test
    public void statusNotificationShowsTheServiceState() {
        localGroup(7L, System.currentTimeMillis() + 86400000L);
        app.setNotificationService("test", false);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(app.notificationId);
        assertNotNull("no status notification", n);
        assertEquals("service", n.getChannelId());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(app.getString(com.torrenia.mobility.trustedelderlycare.R.string.notification_unregistered),
                shadowOf(n).getContentText().toString());
        assertTrue(shadowOf(n).getBigText().toString().contains("Family"));
    }

    @Test
    public void groupAlertNotificationOnlyForValidGroups() {
        localGroup(7L, System.currentTimeMillis() + 86400000L);
        localGroup(8L, System.currentTimeMillis() - 1000L);
        serverAlert(7L, 501L, "SOS ON - Gran");
        serverAlert(8L, 601L, "SOS ON - Grandad");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        app.refreshStoryNotifications("test");
        StartAndRegistrationTest.waitFor(() -> shadowOf(nm).getNotification(7) != null);
        Notification n = shadowOf(nm).getNotification(7);
        assertEquals("normal", n.getChannelId());
        assertEquals(1, n.number);
        // a tap opens the group's story through the start screen
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(LevActivity_Start.class.getName(), open.getComponent().getClassName());
        assertEquals(app.openGroupStoryAction, open.getAction());
        assertEquals(7L, open.getLongExtra("RegGroupID", 0));
        // unlocked, the alerts stay when the notification is dismissed
        assertNull(n.deleteIntent);
        // the expired group gets none
        assertNull(shadowOf(nm).getNotification(8));
        // the status notification counts the alerts
        assertNotNull(shadowOf(nm).getNotification(app.notificationId));
    }

    @Test
    public void lockedGroupAlertHidesTheAlertsAndDismissingAcknowledgesThem() {
        localGroup(7L, System.currentTimeMillis() + 86400000L);
        serverAlert(7L, 501L, "SOS ON - Gran");
        serverAlert(7L, 502L, "SOS OFF - Gran");
        // the PIN lock is on and its unlock period over
        app.registration.lockEnabled = true;
        app.registration.unlockTime = 0L;
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        app.refreshStoryNotifications("test");
        StartAndRegistrationTest.waitFor(() -> shadowOf(nm).getNotification(7) != null);
        Notification n = shadowOf(nm).getNotification(7);
        assertNotNull("dismissing must acknowledge while locked", n.deleteIntent);
        Intent dismissed = shadowOf(n.deleteIntent).getSavedIntent();
        assertEquals(app.ackGroupAction, dismissed.getAction());
        assertEquals(502L, dismissed.getLongExtra("MaxEventLogID", 0));

        // the user swipes it away: the receiver acknowledges what it showed
        serverAlert(7L, 503L, "SOS ON - Gran");
        try {
            n.deleteIntent.send();
        } catch (android.app.PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        ShadowLooper.idleMainLooper();
        assertEquals(1, app.database.storyEvents.getAlertCount(7L));
    }

    // ---- location session

    @Test
    public void locationSessionStoresTheFix() {
        consent();
        // a fix older than 49 hours goes when the next session starts
        TrackingDatabase.LocationLogTable.LocationLogRow old = app.trackingDatabase.locationLog.new LocationLogRow();
        old.latitude = 40.0;
        old.longitude = -3.7;
        old.accuracy = 10.0;
        old.locTimeMs = System.currentTimeMillis() - 50 * 3600000L;
        app.trackingDatabase.locationLog.insert(old);
        service = Robolectric.buildService(LevService_Monitor.class).create();
        LevService_Monitor monitor = service.get();
        // the places for the geofences, as setMonitoring has Android run it
        Robolectric.buildService(Lev_GeofenceIntentService.class).create().startCommand(0, 1);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager slm = shadowOf(lm);
        // the monitor's cycle starts a session, which listens to GPS on a looper of its own
        StartAndRegistrationTest.waitFor(() -> monitor.activeSession != null
                && !slm.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        assertTrue(monitor.validGroupsAndPlaces);
        assertNotNull(monitor.wakeLock);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5);
        fix.setLongitude(-0.12);
        fix.setAccuracy(12f);
        fix.setTime(System.currentTimeMillis());
        slm.simulateLocation(fix);
        StartAndRegistrationTest.waitFor(() -> !monitor.cycleRunning);

        assertNotNull("fix not stored", monitor.lastInsertId);
        assertNotNull(app.lastTracked);
        assertEquals(51.5, app.lastTracked.latitude, 1e-9);
        assertEquals(1L, DatabaseUtils.queryNumEntries(app.trackingDatabase.database, "LocationLog", "Latitude = 51.5"));
        assertEquals(1L, DatabaseUtils.queryNumEntries(app.trackingDatabase.database, "LocationLog"));
        assertNull("wake lock kept", monitor.wakeLock);
    }

    @Test
    public void sessionStoppedAfterItsWakeLockRanOutCanStartAgain() {
        service = Robolectric.buildService(LevService_Monitor.class).create();
        LevService_Monitor monitor = service.get();
        LocationTracker session = new LocationTracker(app);
        session.started = true;
        // the session's 55 s wake lock runs out before its stop
        monitor.wakeLock = app.powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "test");
        monitor.wakeLock.acquire(55 * 1000);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(56));
        session.stop();
        assertFalse(session.started);
        assertNull(monitor.wakeLock);
    }

    @Test
    public void networkFixThatWouldNeedSupersonicTravelIsRejected() {
        LocationTracker tracker = new LocationTracker(app);
        long now = System.currentTimeMillis();
        tracker.lastLocation = app.trackingDatabase.locationLog.new LocationLogRow();
        tracker.lastLocation.latitude = 51.5;
        tracker.lastLocation.longitude = -0.12;
        tracker.lastLocation.locTimeMs = now - 60000L;

        tracker.networkFix = app.trackingDatabase.locationLog.new LocationLogRow();
        tracker.networkFix.latitude = 51.501;
        tracker.networkFix.longitude = -0.12;
        tracker.networkFix.locTimeMs = now;
        assertTrue(LocationTracker.isGoodNetLocation(tracker));

        // about 111 km in a minute
        tracker.networkFix.latitude = 52.5;
        assertFalse(LocationTracker.isGoodNetLocation(tracker));
        assertNull(tracker.networkFix);
    }

    // ---- upload of queued local data

    @Test
    public void queuedLocalDataIsUploaded() throws Exception {
        consent();
        LevDbSync sync = ServerLinkTest.registerLicensed(app);
        int tmmId = app.registration.tmmId;
        long groupId = serverGroupWithMe(sync);

        // a story event written on this device
        DatabaseHelper.StoryEventTable.StoryEvent e = app.createStoryEvent(groupId);
        assertNotNull(e);
        e.eventType = 116L;
        e.text = "SOS ON - Me";
        app.database.storyEvents.insert(e, true);
        assertTrue(sync.syncStoryEventsToDB());
        assertEquals(1L, ServerLinkTest.serverValue("SELECT count(*) FROM tmm_storyevent WHERE TMM_ID = ? AND EventText = 'SOS ON - Me' AND MemberName = 'Me'", tmmId));
        assertEquals(0L, app.database.storyEvents.count("(EventLogID IS NULL) OR (EventLogID < 0)"));

        // a location fix
        TrackingDatabase.LocationLogTable.LocationLogRow loc = app.trackingDatabase.locationLog.new LocationLogRow();
        loc.latitude = 51.5;
        loc.longitude = -0.12;
        loc.accuracy = 10.0;
        loc.locationProvider = LocationManager.GPS_PROVIDER;
        loc.locTimeMs = System.currentTimeMillis();
        app.trackingDatabase.locationLog.insert(loc);
        assertEquals(1, sync.countUnsyncedTrackLogs(app.trackingDatabase));
        assertEquals(1L, ServerLinkTest.serverValue("SELECT count(*) FROM l2_tracklog WHERE TMM_ID = ?", tmmId));
        // sent once
        assertEquals(0, sync.countUnsyncedTrackLogs(app.trackingDatabase));

        // the system log: every entry written so far
        app.logMessage("BackgroundTest", "uploaded entry", AppLogger.LEVEL_INFO);
        assertTrue(sync.syncSystemLog());
        assertEquals(1L, ServerLinkTest.serverValue("SELECT count(*) FROM tmm_systemlog WHERE TMM_ID = ? AND sys_info LIKE '%uploaded entry%'", tmmId));
        // sent once
        assertTrue(sync.syncSystemLog());
        assertEquals(1L, ServerLinkTest.serverValue("SELECT count(*) FROM tmm_systemlog WHERE TMM_ID = ? AND sys_info LIKE '%uploaded entry%'", tmmId));
    }

    /** A group on the server, and this device's member in it, as a reload leaves them. */
    private long serverGroupWithMe(LevDbSync sync) throws Exception {
        DatabaseHelper.GroupTable.GroupRecord g = app.database.groupTable.new GroupRecord();
        g.label = "Fam";
        g.name = "Family";
        assertEquals(1, sync.insertNewGroup(g, false, false).code);
        long groupId = (Long) ServerLinkTest.serverValue("SELECT max(RegGroupID) FROM l2_group WHERE OwnerTMM_ID = ?", app.registration.tmmId);
        localGroup(groupId, System.currentTimeMillis() + 86400000L);
        myMember(groupId, "Me");
        return groupId;
    }
}
