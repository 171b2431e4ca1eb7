package com.torrenia.mobility.levmobility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.util.Base64;
import android.view.View;
import android.widget.ToggleButton;

import com.torrenia.mobility.blue_maestro.devices.BMDeviceMap;
import com.torrenia.mobility.trustedelderlycare.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * The sensor report: a Blue Maestro sensor heard by the scan and uploaded, a group member
 * standing for it, and its report opened from the member's details; the readings come from the
 * server and go to the chart page. The main screen is built in landscape, as PlacesTest has it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class SensorReportTest {

    Lev_ThisApplication app;
    ActivityController<LevActivity_Main> main;
    BluetoothScanner scanner;

    @Before
    public void setUp() {
        app = (Lev_ThisApplication) RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    @After
    public void tearDown() {
        if (scanner != null && scanner.scanning) scanner.stopScanning(true);
        BMDeviceMap.INSTANCE.clear();
        PlacesTest.closeMainScreen(app, main);
    }

    /** The scan hears the sensor and, at its end, uploads the reading to the server. */
    void scanAndUpload(String address) {
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        scanner = new BluetoothScanner(app);
        scanner.startScanning();
        ShadowBluetoothLeScanner le = shadowOf(adapter.getBluetoothLeScanner());
        PlacesTest.waitFor(() -> !le.getScanCallbacks().isEmpty());
        ScanCallback callback = le.getScanCallbacks().iterator().next();
        android.bluetooth.BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName("T30");
        SensorsTest.report(callback, device, -60, SensorsTest.tempHumiRecord());
        scanner.stopScanning(true);
    }

    static long serverLong(String sql, long arg) throws Exception {
        try (Connection c = DriverManager.getConnection(TestServer.jdbcUrl(), "tmm", "");
             PreparedStatement s = c.prepareStatement(sql)) {
            s.setLong(1, arg);
            try (ResultSet r = s.executeQuery()) {
                assertTrue(sql, r.next());
                return r.getLong(1);
            }
        }
    }

    /**
     * A sensor heard and uploaded today, a member standing for it, and its report opened from the
     * member's details; returns the report's form once the chart page is loading.
     */
    View openReport() throws Exception {
        main = PlacesTest.openGroupPage(app);
        // the scan waits for the service monitor's location session; set once the group page is
        // up, since the new-group page of a main screen with no group activates the monitor, which
        // a service that was never created can't do
        app.serviceMonitor = Robolectric.buildService(LevService_Monitor.class).get();
        TabPageGroupFragment page = app.mainActivity.currentGroup.tabPage;
        long groupId = PlacesTest.serverGroupOf(app.registration.tmmId);
        // a sensor of its own for each device (the server keeps what earlier runs uploaded)
        int n = (int) (app.registration.tmmId & 0xFFFF);
        String address = String.format("C0:01:02:03:%02X:%02X", n >> 8, n & 0xFF);
        scanAndUpload(address);
        assertEquals(1, serverLong("SELECT count(*) FROM l2_bmsensorlog WHERE TMM_ID = ?", app.registration.tmmId));

        // the owner adds a member standing for the sensor (as the sensors section prefills it)
        DatabaseHelper.MemberTable.MemberRecord sensor = app.database.members.new MemberRecord();
        sensor.groupId = groupId;
        sensor.label = "Fridge";
        sensor.memberName = "Fridge";
        sensor.fullSensorId = 0x0133C00102030000L | n;
        sensor.sensorLabel = "T30";
        sensor.sensorType = 23L;
        LevDbSync sync = new LevDbSync(app.connectionFlags, app);
        assertEquals(1, sync.insertOrUpdateMemberDetails(sensor).code);
        sync.closeConnection("test");
        long memberId = serverLong("SELECT RegGroupMemberID FROM l2_group_member WHERE RegGroupID = ? AND BMsensorFullSensorID IS NOT NULL", groupId);

        // the group page's sync brings the member and its sensor key (a sync already running
        // takes no second request, so it is asked again once that one is done)
        PlacesTest.waitFor(() -> {
            if (page.attached) return false;
            DatabaseHelper.MemberTable.MemberRecord m = app.database.members.findMember(memberId);
            if (m != null && m.sensorKey != null) return true;
            page.syncAndRedrawThisGroupPage(true, true, true);
            return false;
        });
        DatabaseHelper.MemberTable.MemberRecord local = app.database.members.findMember(memberId);
        Lev_ThisApplication.LocatedDevice sensorState = page.groupHeader.toSensorState(local);
        // the details offer the report only for a member with a photo or a known position; the
        // server gives a sensor member no position (it has no track log), so it is set here
        sensorState.location.latitude = 51.5;
        sensorState.location.longitude = -0.12;

        // the member's details, its sensor report button
        MemberDetailDialog details = new MemberDetailDialog(page, sensorState);
        details.showDialog(false);
        PlacesTest.waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        ToggleButton report = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.tbSensorReport);
        assertNotNull(report);
        assertEquals(View.VISIBLE, report.getVisibility());
        report.performClick();
        PlacesTest.waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.webChart) != null);
        View form = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
        android.webkit.WebView chart = form.findViewById(R.id.webChart);
        android.widget.TextView text = form.findViewById(R.id.txtDeviceDetailMotionMore);
        PlacesTest.waitFor(() -> chart.getVisibility() == View.VISIBLE && shadowOf(chart).getLastLoadedUrl() != null);
        return form;
    }

    @Test
    public void reportFetchesTheSensorLogAndChartsIt() throws Exception {
        View form = openReport();
        android.webkit.WebView chart = form.findViewById(R.id.webChart);
        android.widget.TextView text = form.findViewById(R.id.txtDeviceDetailMotionMore);

        assertEquals("file:///android_asset/public/bm-charts.html", shadowOf(chart).getLastLoadedUrl());
        // the title names the member the sensor stands for
        assertEquals("Fridge\n" + app.getString(R.string.story_event_sensor_report),
                ((android.widget.TextView) form.findViewById(R.id.tvTitleText)).getText().toString());
        String shown = text.getText().toString();
        assertTrue(shown, shown.startsWith("BMsensor - Fridge ("));
        assertTrue(shown, shown.contains("1 records"));
        assertTrue(shown, shown.contains("High Temperature: 21.5 'C"));
        assertTrue(shown, shown.contains("Avg Humidity: 45.0 %"));
        // what the chart page asks for through its "Android" interface
        ShadowWebView web = shadowOf(chart);
        Object android = web.getJavascriptInterface("Android");
        String data = ((SensorReportDialog.WebAppInterface) android).bm_data();
        JSONObject json = new JSONObject(data);
        assertEquals(1, json.getJSONArray("rs_data").length());
        assertEquals(21.5, json.getJSONArray("rs_data").getJSONObject(0).getDouble("curT"), 1e-9);
        assertEquals(45.0, json.getJSONArray("rs_data").getJSONObject(0).getDouble("curH"), 1e-9);
        assertEquals("Fridge", json.getJSONObject("chart_parameters").getString("SensorLabel"));

        // the chart page ships with the app; once it hands back its drawing, the report shows it
        // and offers to post it to the story
        app.getAssets().open("public/bm-charts.html").close();
        View post = form.findViewById(R.id.txtPostSensorMessage);
        assertEquals(View.INVISIBLE, post.getVisibility());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(60, 36, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        String image = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        ((SensorReportDialog.WebAppInterface) android).CaptureChartImage("data:image/png;base64," + image);
        PlacesTest.waitFor(() -> post.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, form.findViewById(R.id.imgView).getVisibility());
        post.performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.tvDialogPositive).performClick();
        PlacesTest.idleFor(1000);
        PlacesTest.waitFor(() -> GroupPageTest.localValue(app,
                "SELECT count(*) FROM TMM_StoryEvents WHERE EventType = 155 AND EventDetail = ?", image) == 1L);
    }

    @Test
    public void aDayWithoutReadingsSaysSoAndHidesTheChart() throws Exception {
        View form = openReport();
        android.webkit.WebView chart = form.findViewById(R.id.webChart);
        android.widget.TextView text = form.findViewById(R.id.txtDeviceDetailMotionMore);

        // a day back (the scan was today), and the report asked again
        form.findViewById(R.id.btnMinus).performClick();
        form.findViewById(R.id.txtDoReport).performClick();
        String noData = app.getString(R.string.toast_no_sensor_data);
        PlacesTest.waitFor(() -> text.getText().toString().contains(noData));

        assertTrue(text.getText().toString(), text.getText().toString().startsWith("BMsensor - Fridge ("));
        assertEquals(View.GONE, chart.getVisibility());
        assertEquals(View.VISIBLE, form.findViewById(R.id.txtPostSensorMessage).getVisibility());
    }

    @Test
    public void aDayWithoutReadingsIsPostedWithoutTheChartOfAnotherDay() throws Exception {
        View form = openReport();
        android.webkit.WebView chart = form.findViewById(R.id.webChart);
        android.widget.TextView text = form.findViewById(R.id.txtDeviceDetailMotionMore);
        View post = form.findViewById(R.id.txtPostSensorMessage);
        // today's chart is handed back by the page
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(60, 36, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        String image = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        ((SensorReportDialog.WebAppInterface) shadowOf(chart).getJavascriptInterface("Android"))
                .CaptureChartImage("data:image/png;base64," + image);
        PlacesTest.waitFor(() -> post.getVisibility() == View.VISIBLE);

        // a day back has no readings; that report is posted
        form.findViewById(R.id.btnMinus).performClick();
        form.findViewById(R.id.txtDoReport).performClick();
        PlacesTest.waitFor(() -> text.getText().toString().contains(app.getString(R.string.toast_no_sensor_data)));
        post.performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.tvDialogPositive).performClick();
        PlacesTest.idleFor(1000);
        PlacesTest.waitFor(() -> GroupPageTest.localValue(app, "SELECT count(*) FROM TMM_StoryEvents WHERE EventType = 155") == 1L);
        assertEquals(Long.valueOf(0L), GroupPageTest.localValue(app,
                "SELECT count(*) FROM TMM_StoryEvents WHERE EventType = 155 AND EventDetail IS NOT NULL"));
    }
}
