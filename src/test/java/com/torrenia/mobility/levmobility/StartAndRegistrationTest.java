package com.torrenia.mobility.levmobility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.torrenia.mobility.trustedelderlycare.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/**
 * The application's start, the start screen (LevActivity_Start) and the registration it
 * runs through the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAndRegistrationTest {

    Lev_ThisApplication app;
    ActivityController<LevActivity_Start> controller;

    @Before
    public void setUp() {
        app = (Lev_ThisApplication) RuntimeEnvironment.getApplication();
        TestServer.pointAppAtGateway(app);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // a registration thread still running would outlive the test
            LevActivity_Start start = controller.get();
            waitFor(() -> start.dbService == null || !start.dbService.syncRunning && !start.dbService.unregRunning);
            controller.pause().stop().destroy();
        }
        if (app.database != null && app.database.db != null) app.database.db.close();
        if (app.trackingDatabase != null && app.trackingDatabase.database != null) app.trackingDatabase.database.close();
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

    LevActivity_Start startScreen(Intent intent) {
        controller = Robolectric.buildActivity(LevActivity_Start.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    void grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    // ---- application start

    @Test
    public void applicationStartMakesChannelsArmsAlarmAndOpensDatabase() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel("service"));
        assertNotNull(nm.getNotificationChannel("normal"));
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("sos").getImportance());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull("no alarm armed", alarm);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        Intent tick = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(Lev_AlarmReceiver.class.getName(), tick.getComponent().getClassName());

        assertEquals(app.getPackageName() + ".LevAction_AckGroup", app.ackGroupAction);
        assertEquals(app.getPackageName() + ".LevAction_OpenApp_GroupStory", app.openGroupStoryAction);
        assertEquals("Version 1.4.7 - 2022-01-17 11:06", app.versionText);

        // a fresh install: not registered, no licence, no groups, the local tables in place
        assertFalse(app.registration.registered);
        assertTrue(app.registration.licenseExpired);
        assertNotNull(app.database.db);
        assertEquals(0, app.database.groupTable.countGroups(null));
        assertNotNull(app.connectionFlags);
    }

    // ---- start screen and registration

    @Test
    public void unregisteredStartAsksForLocationConsentBeforeAnyServerCall() {
        LevActivity_Start start = startScreen(null);

        assertTrue(app.needsLocationConsent());
        assertEquals(start, app.startActivity);
        assertNull("nothing may go to the server before consent", start.dbService);
        assertFalse(start.registering);
        assertEquals(View.VISIBLE, start.registerButton.getVisibility());
        assertEquals(View.VISIBLE, start.consentText.getVisibility());
        assertEquals(View.VISIBLE, start.registrationText.getVisibility());
        assertEquals(View.GONE, start.licenseText.getVisibility());

        Dialog consent = ShadowDialog.getLatestDialog();
        assertNotNull("no location consent dialog", consent);
        assertTrue(consent.isShowing());
        assertNotNull(consent.findViewById(R.id.tbDialogLocationConsent));
        assertNull(shadowOf(start).getNextStartedActivity());
    }

    @Test
    public void consentThenRegisterButtonRegistersAndOpensMainScreen() throws Exception {
        grantLocation();
        LevActivity_Start start = startScreen(null);

        // the consent dialog: the permission is there, "share" records the consent
        Dialog consent = ShadowDialog.getLatestDialog();
        assertNotNull(consent);
        consent.findViewById(R.id.tvDialogPositiveText).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(consent.isShowing());
        assertFalse(app.needsLocationConsent());

        start.registerButton.performClick();
        assertTrue(start.registering);
        waitFor(() -> !start.registering);

        assertTrue(app.registration.registered);
        assertTrue(app.registration.tmmId > 0);
        // kept for the next start
        assertTrue(app.prefs.getBoolean("IsRegistered", false));
        assertEquals(app.registration.tmmId, app.prefs.getInt("TMM_ID", 0));
        // registered, but no licence: the start screen says so
        assertEquals(View.VISIBLE, start.licenseText.getVisibility());
        assertEquals(app.getString(R.string.member_license_expired), start.licenseText.getText().toString());
        // it may register again, which brings a licence set on the server since
        assertEquals(View.VISIBLE, start.registerButton.getVisibility());

        Intent main = shadowOf(start).getNextStartedActivity();
        assertNotNull("main screen not opened", main);
        assertEquals(LevActivity_Main.class.getName(), main.getComponent().getClassName());
        Intent service = shadowOf(app).getNextStartedService();
        assertNotNull("service monitor not started", service);
        assertEquals(LevService_Monitor.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void registeredDeviceGoesStraightToMainScreenAndIsActivated() throws Exception {
        grantLocation();
        app.setLocationConsent("test", true);
        DbTmmService svc = new DbTmmService(app.connectionFlags, app);
        assertEquals(1, svc.saveRegisterDeviceApp().code);

        LevActivity_Start start = startScreen(null);
        assertNotNull(start.dbService);
        waitFor(() -> !start.dbService.syncRunning && !start.dbService.activatePending);

        Intent main = shadowOf(start).getNextStartedActivity();
        assertNotNull(main);
        assertEquals(LevActivity_Main.class.getName(), main.getComponent().getClassName());
        assertNull("a registered device asks for no consent again", ShadowDialog.getLatestDialog());
        // activation keeps the registration and records the server's answer
        assertTrue(app.registration.registered);
        assertEquals("Activated", app.registration.resultText);
    }

    @Test
    public void licenceSetOnTheServerAfterRegistrationComesInAtTheNextLaunch() throws Exception {
        grantLocation();
        app.setLocationConsent("test", true);
        LevActivity_Start first = startScreen(null);
        waitFor(() -> !first.registering);
        assertTrue(app.registration.registered);
        assertTrue(app.registration.licenseExpired);
        controller.pause().stop().destroy();

        TestServer.licenseDevice(app.registration.tmmId);
        LevActivity_Start next = startScreen(null);
        waitFor(() -> !next.registering);
        assertFalse(app.registration.licenseExpired);
        assertTrue(next.licenseText.getText().toString().startsWith(app.getString(R.string.member_license_expires) + " "));

        // the service monitor's heartbeat now passes the licence check and reaches the server
        app.registration.trackingEnabled = false;
        ServiceController<LevService_Monitor> monitor = Robolectric.buildService(LevService_Monitor.class).create().startCommand(0, 1);
        waitFor(() -> !monitor.get().cycleRunning);
        assertNotNull(ServerLinkTest.serverValue("SELECT last_heartbeat_ms FROM tmm_device WHERE tmm_id = ?", app.registration.tmmId));
        monitor.destroy();
    }

    @Test
    public void unregisterReachesTheServerAndTheInstallationIsReported() throws Exception {
        grantLocation();
        app.setLocationConsent("test", true);
        ServerLinkTest.registerLicensed(app);
        int tmmId = app.registration.tmmId;
        LevActivity_Start start = startScreen(null);
        waitFor(() -> !start.registering);
        assertEquals(View.VISIBLE, start.unregisterButton.getVisibility());

        start.unregisterButton.performClick();
        waitFor(() -> app.registration.unregId > 0 && !start.dbService.unregRunning);

        assertNotNull(ServerLinkTest.serverValue("SELECT unregistered_ms FROM tmm_device WHERE tmm_id = ?", tmmId));
        assertFalse(app.registration.registered);
        assertEquals(app.getString(R.string.notification_unregistered), start.registrationText.getText().toString());
        assertEquals(View.VISIBLE, start.registerButton.getVisibility());
        assertEquals(View.GONE, start.unregisterButton.getVisibility());
        assertNotNull(ServerLinkTest.serverValue("SELECT last_update_ms FROM tmm_unregistered WHERE unreg_id = ?", app.registration.unregId));
    }

    @Test
    public void failedRegistrationStaysOnStartScreenWithRegisterButton() {
        grantLocation();
        app.setLocationConsent("test", true);
        // nothing listens on this port
        app.prefs.edit().putString("GatewayHosts", "localhost").putString("GatewayPorts", "1").commit();
        app.loadConnectionSettings();

        LevActivity_Start start = startScreen(null);
        assertNotNull(start.dbService);
        waitFor(() -> !start.registering);

        assertFalse(app.registration.registered);
        assertEquals(View.VISIBLE, start.registerButton.getVisibility());
        assertNull(shadowOf(start).getNextStartedActivity());
    }

    @Test
    public void groupStoryActionOpensThatGroupOnTheMainScreen() {
        Intent intent = new Intent(app.openGroupStoryAction).putExtra("RegGroupID", 42L);
        startScreen(intent);
        assertEquals(42L, app.pendingGroupId);
        assertTrue(app.isPaused);
    }
}
