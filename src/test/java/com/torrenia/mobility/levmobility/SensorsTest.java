package com.torrenia.mobility.levmobility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;

import com.torrenia.mobility.blue_maestro.devices.BMButton42;
import com.torrenia.mobility.blue_maestro.devices.BMDefaultDevice;
import com.torrenia.mobility.blue_maestro.devices.BMDevice;
import com.torrenia.mobility.blue_maestro.devices.BMDeviceMap;
import com.torrenia.mobility.blue_maestro.devices.BMMoveLogger32;
import com.torrenia.mobility.blue_maestro.devices.BMPebble27;
import com.torrenia.mobility.blue_maestro.devices.BMTemp13;
import com.torrenia.mobility.blue_maestro.devices.BMTempHumi22;
import com.torrenia.mobility.blue_maestro.devices.BMTempHumi23;
import com.torrenia.mobility.blue_maestro.sql.BMDatabase;
import com.torrenia.mobility.blue_maestro.sql.downloading.BMDownloader;
import com.torrenia.mobility.blue_maestro.sql.downloading.DownloadState;
import com.torrenia.mobility.ble.UartService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * The Bluetooth LE scan for Blue Maestro sensors (BluetoothScanner over Robolectric's shadow
 * Bluetooth), reading their advertisements (the device models in blue_maestro/devices, fed
 * with advertisements laid out as the sensors send them) and downloading a sensor's log.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorsTest {

    static final String C = "º C";

    Lev_ThisApplication app;
    BluetoothAdapter adapter;
    BluetoothScanner scanner;

    @Before
    public void setUp() {
        app = (Lev_ThisApplication) RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // the scan holds the service monitor's wake lock while it runs
        app.serviceMonitor = Robolectric.buildService(LevService_Monitor.class).get();
    }

    @After
    public void tearDown() {
        if (scanner != null && scanner.scanning) scanner.stopScanning(true);
        BMDeviceMap.INSTANCE.clear();
        if (app.database != null && app.database.db != null) app.database.db.close();
    }

    // ---- advertisements as the sensors send them

    /** One AD structure: its length, type and data. */
    static void ad(ByteArrayOutputStream record, int type, int... data) {
        record.write(data.length + 1);
        record.write(type);
        for (int b : data) record.write(b);
    }

    /** Manufacturer data of Blue Maestro (company 0x0133, low byte first), then the device's bytes. */
    static int[] blueMaestro(int... data) {
        int[] all = new int[data.length + 2];
        all[0] = 0x33;
        all[1] = 0x01;
        System.arraycopy(data, 0, all, 2, data.length);
        return all;
    }

    static byte[] record(String name, int[] advert, int[] scanResponse) {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        ad(record, 0x01, 0x06);
        ad(record, 0xFF, advert);
        if (name != null) {
            int[] chars = new int[name.length()];
            for (int i = 0; i < chars.length; i++) chars[i] = name.charAt(i);
            ad(record, 0x09, chars);
        }
        if (scanResponse != null) ad(record, 0xFF, scanResponse);
        return record.toByteArray();
    }

    /**
     * A Tempo Disc temperature and humidity logger (type 0x17): 100% battery, logging every hour,
     * 28 records, 21.5 °C, 45.0%, mode 1, no breach; its scan response: all-time high 30.1 °C / 60.2%
     * and low 10.3 °C / 20.4%, last 24 h high 25.5 °C / 55.5%, low 15.5 °C / 35.5%, average 20.5 °C /
     * 45.5%, class 2, reference date 2019-05-20 12:30.
     */
    static byte[] tempHumiRecord() {
        return record("T30", TEMP_HUMI_ADVERT, TEMP_HUMI_RESPONSE);
    }

    static final int[] TEMP_HUMI_ADVERT = blueMaestro(0x17, 100, 0x0E, 0x10, 0x00, 0x1C, 0x00, 0xD7, 0x01, 0xC2, 0x00, 0x5C, 0x01, 0x00);

    static final int[] TEMP_HUMI_RESPONSE = blueMaestro(0x01, 0x2D, 0x02, 0x5A, 0x00, 0x67, 0x00, 0xCC, 0x00, 0xFF,
            0x02, 0x2B, 0x00, 0x9B, 0x01, 0x63, 0x00, 0xCD, 0x01, 0xC7, 0x02, 0x71, 0x8F, 0x10, 0x4E);

    /** A sensor as the adapter knows it once heard: Android keeps the name it advertises. */
    BluetoothDevice sensor(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    /** Starts the scan as the service monitor does, and returns the callback the radio reports to. */
    ScanCallback startScan() {
        scanner = new BluetoothScanner(app);
        scanner.startScanning();
        ShadowBluetoothLeScanner le = shadowOf(adapter.getBluetoothLeScanner());
        ShopTest.waitFor("no scan started", () -> !le.getScanCallbacks().isEmpty());
        return le.getScanCallbacks().iterator().next();
    }

    static void report(ScanCallback callback, BluetoothDevice device, int rssi, byte[] record) {
        callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, System.nanoTime()));
    }

    // ---- Bluetooth LE scan

    @Test
    public void scanListsBlueMaestroSensorsAndUploadsTheirReadings() throws Exception {
        ShopTest.registerLicensedDevice(app);

        ScanCallback callback = startScan();
        ShadowBluetoothLeScanner.ScanParams scan = shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().get(0);
        // only advertisements of Blue Maestro (company 0x0133 = 307) are asked for
        ScanFilter filter = scan.scanFilters().get(0);
        assertEquals(307, filter.getManufacturerId());

        report(callback, sensor("C0:01:02:03:04:05", "T30"), -60, tempHumiRecord());
        // a sensor heard twice in one scan is recorded once
        report(callback, sensor("C0:01:02:03:04:05", "T30"), -62, tempHumiRecord());
        assertEquals(1, scanner.bmDevices.size());

        // the scan's end (its 12 s timer) stores the sensors and sends them to the server
        scanner.stopScanning(true);

        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        assertFalse(scanner.scanning);
        try (Connection c = DriverManager.getConnection(TestServer.jdbcUrl(), "tmm", "");
             PreparedStatement s = c.prepareStatement("SELECT DeviceAddress, DeviceName, BMsensorFullSensorID, Version, "
                     + "Battery, RSSI, LogInterval_s, LogCount, SensorJSON FROM l2_bmsensorlog WHERE TMM_ID = ?")) {
            s.setInt(1, app.registration.tmmId);
            try (ResultSet rs = s.executeQuery()) {
                assertTrue("nothing uploaded", rs.next());
                assertEquals("C0:01:02:03:04:05", rs.getString(1));
                assertEquals("T30", rs.getString(2));
                assertEquals(0x0133C00102030405L, rs.getLong(3));
                assertEquals(23, rs.getLong(4));
                assertEquals(100, rs.getLong(5));
                assertEquals(-60, rs.getLong(6));
                assertEquals(3600, rs.getLong(7));
                assertEquals(28, rs.getLong(8));
                BMTempHumi23 stored = new BMTempHumi23();
                stored.fromJSON(rs.getString(9));
                assertEquals(21.5, stored.getCurrentTemperature(C), 1e-9);
                assertFalse(rs.next());
            }
        }
        // the local sensor log marks what the server took
        assertEquals(app.registration.sensorLogLatestMs, app.registration.sensorLogSyncedMs);
    }

    // ---- reading advertisements

    @Test
    public void tempHumiAdvertisementGivesTheReadings() {
        ScanCallback callback = startScan();

        report(callback, sensor("C0:01:02:03:04:05", "T30"), -71, tempHumiRecord());

        BMDevice device = BMDeviceMap.INSTANCE.getBMDevice("C0:01:02:03:04:05");
        assertTrue(device instanceof BMTempHumi23);
        assertEquals(device, scanner.bmDevices.get(0));
        BMTempHumi23 th = (BMTempHumi23) device;
        assertEquals("T30", th.getName());
        assertEquals(23, th.getVersion());
        assertEquals(-71, th.getRSSI());
        assertEquals(0x133, th.getBMSigID());
        assertEquals(0x0133C00102030405L, th.getFullSensorID());
        assertEquals(100, th.getBatteryLevel());
        assertEquals(3600, th.getLoggingInterval());
        assertEquals(28, th.getLogCount());
        assertEquals(21.5, th.getCurrentTemperature(C), 1e-9);
        assertEquals(70.7, th.getCurrentTemperature("º F"), 1e-9);
        assertEquals(45.0, th.getCurrentHumidity(), 1e-9);
        // the dew point is worked out from temperature and humidity (Magnus): 9.08 °C
        assertEquals(9.08, th.getCurrentDewPoint(C), 0.005);
        assertEquals(1, th.getMode());
        assertEquals(0, th.getNumBreach());
        assertEquals(30.1, th.getHighestTemperature(C), 1e-9);
        assertEquals(60.2, th.getHighestHumidity(), 1e-9);
        assertEquals(10.3, th.getLowestTemperature(C), 1e-9);
        assertEquals(20.4, th.getLowestHumidity(), 1e-9);
        assertEquals(25.5, th.getHighest24Temperature(C), 1e-9);
        assertEquals(35.5, th.getLowest24Humidity(), 1e-9);
        assertEquals(20.5, th.getAverage24Temperature(C), 1e-9);
        assertEquals(45.5, th.getAverage24Humidity(), 1e-9);
        assertEquals(2, th.getRefByte());
        assertEquals("2019-May-20 12:30", th.getReferenceDate());

        // what is stored and shown elsewhere is its JSON: read back, it gives the same readings
        BMTempHumi23 copy = new BMTempHumi23();
        assertNotNull(copy.fromJSON(th.toJSON()));
        assertTrue(copy.IsValid_BMTempHumi23);
        assertEquals("C0:01:02:03:04:05", copy.getAddress());
        assertEquals(21.5, copy.getCurrentTemperature(C), 1e-9);
        assertEquals(45.0, copy.getCurrentHumidity(), 1e-9);
        assertEquals(20.5, copy.getAverage24Temperature(C), 1e-9);
        assertEquals(28, copy.getLogCount());
    }

    @Test
    public void typeIdChoosesTheDeviceModel() {
        ScanCallback callback = startScan();
        int[] response = TEMP_HUMI_RESPONSE;

        // Pebble (0x1B): temperature, humidity and pressure 1013.2 hPa
        report(callback, sensor("C0:00:00:00:00:1B", "P1"), -50, record("P1",
                blueMaestro(0x1B, 100, 0x02, 0x58, 0x00, 0x10, 0x00, 0xC8, 0x01, 0xF4, 0x27, 0x94, 0x00, 0x00), response));
        // Tempo Disc T (0x0D): temperature -5.2 °C, mode 0, 3 breaches; low -10.0 °C
        report(callback, sensor("C0:00:00:00:00:0D", "T1"), -50, record("T1",
                blueMaestro(0x0D, 100, 0x00, 0x3C, 0x00, 0x05, 0xFF, 0xCC, 0x00, 0x03),
                blueMaestro(0xFF, 0x9C, 0x01, 0x00, 0x00, 0x00, 0x00)));
        // an older temperature and humidity logger (0x16) reads like 0x17
        report(callback, sensor("C0:00:00:00:00:16", "TH1"), -50, record("TH1",
                blueMaestro(0x16, 100, 0x0E, 0x10, 0x00, 0x1C, 0x00, 0xD7, 0x01, 0xC2, 0x00, 0x5C, 0x01, 0x00), response));
        // a type without a model of its own
        report(callback, sensor("C0:00:00:00:00:63", "X1"), -50, record("X1", blueMaestro(0x63, 100, 0x00, 0x3C, 0x00, 0x05), null));
        // a Move logger (0x20) and a button (0x2A), both at 88% battery, logging every minute
        report(callback, sensor("C0:00:00:00:00:20", "M1"), -50, record("M1",
                blueMaestro(0x20, 88, 0x00, 0x3C, 0x00, 0x07, 0, 1, 0, 2, 0, 3, 0, 4),
                blueMaestro(5, 6, 7, 0, 60, 0x71, 0x8F, 0x10, 0x4E, 1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 6)));
        report(callback, sensor("C0:00:00:00:00:2A", "B1"), -50, record("B1",
                blueMaestro(0x2A, 88, 0x00, 0x3C, 0x00, 0x09, 0x00, 0x02), null));

        BMPebble27 pebble = (BMPebble27) BMDeviceMap.INSTANCE.getBMDevice("C0:00:00:00:00:1B");
        assertEquals(20.0, pebble.getCurrentTemperature(C), 1e-9);
        assertEquals(50.0, pebble.getCurrentHumidity(), 1e-9);
        assertEquals(1013.2, pebble.getCurrentPressure(), 1e-9);
        BMTemp13 temp = (BMTemp13) BMDeviceMap.INSTANCE.getBMDevice("C0:00:00:00:00:0D");
        assertEquals(-5.2, temp.getCurrentTemperature(C), 1e-9);
        assertEquals(-10.0, temp.getLowestTemperature(C), 1e-9);
        assertEquals(3, temp.getNumBreach());
        BMTempHumi22 th22 = (BMTempHumi22) BMDeviceMap.INSTANCE.getBMDevice("C0:00:00:00:00:16");
        assertEquals(22, th22.getVersion());
        assertEquals(45.0, th22.getCurrentHumidity(), 1e-9);
        BMDevice other = BMDeviceMap.INSTANCE.getBMDevice("C0:00:00:00:00:63");
        assertTrue(other instanceof BMDefaultDevice);
        assertEquals(-1, other.getVersion());
        assertEquals(5, other.getLogCount());
        // both listed, and the list shows their battery
        BMDevice move = BMDeviceMap.INSTANCE.getBMDevice("C0:00:00:00:00:20");
        BMDevice button = BMDeviceMap.INSTANCE.getBMDevice("C0:00:00:00:00:2A");
        assertTrue(move instanceof BMMoveLogger32);
        assertTrue(button instanceof BMButton42);
        assertEquals(6, scanner.bmDevices.size());
        android.widget.TextView battery = new android.widget.TextView(app);
        move.set_tvBatt(battery);
        assertEquals("88%", battery.getText().toString());
        button.set_tvBatt(battery);
        assertEquals("88%", battery.getText().toString());
        pebble.set_tvBatt(battery);
        assertEquals("100%", battery.getText().toString());
        // the button's logging interval went to its log database
        assertEquals(60, BMDeviceMap.INSTANCE.getBMDatabase("C0:00:00:00:00:2A").getLoggingInterval());
    }

    @Test
    public void referenceDatesFrom2022OnAreRead() {
        ScanCallback callback = startScan();
        // 2403150945 (2024-03-15 09:45) is past the largest signed 32-bit number
        int[] response = TEMP_HUMI_RESPONSE.clone();
        System.arraycopy(new int[]{0x8F, 0x3D, 0x2C, 0x61}, 0, response, response.length - 4, 4);
        report(callback, sensor("C0:00:00:00:01:17", "T2"), -50, record("T2", TEMP_HUMI_ADVERT, response));
        report(callback, sensor("C0:00:00:00:01:2A", "B2"), -50, record("B2",
                blueMaestro(0x2A, 88, 0x00, 0x3C, 0x00, 0x09, 0x00, 0x02),
                blueMaestro(0x8F, 0x3D, 0x2C, 0x61, 1, 0, 2, 0, 3, 0, 4, 0)));

        assertEquals("2024-Mar-15 09:45", BMDeviceMap.INSTANCE.getBMDevice("C0:00:00:00:01:17").getReferenceDate());
        assertEquals("2024-Mar-15 09:45", BMDeviceMap.INSTANCE.getBMDevice("C0:00:00:00:01:2A").getReferenceDate());
    }

    @Test
    public void otherMakersAndCutShortAdvertisementsAreNotRecorded() {
        ScanCallback callback = startScan();

        // another maker's company id (0x004C)
        report(callback, sensor("C0:00:00:00:00:01", "Other"), -50, record("Other",
                new int[]{0x4C, 0x00, 0x17, 100, 0x0E, 0x10, 0x00, 0x1C, 0x00, 0xD7, 0x01, 0xC2, 0x00, 0x5C, 0x01, 0x00}, null));
        // a Pebble whose scan response is missing: its readings can't be taken
        report(callback, sensor("C0:00:00:00:00:02", "P2"), -50, record("P2",
                blueMaestro(0x1B, 100, 0x02, 0x58, 0x00, 0x10, 0x00, 0xC8, 0x01, 0xF4, 0x27, 0x94, 0x00, 0x00), null));

        assertNull(BMDeviceMap.INSTANCE.getBMDevice("C0:00:00:00:00:01"));
        assertTrue(scanner.bmDevices.isEmpty());
    }

    // ---- sensor log download

    /**
     * The sensor's end of the UART link: its GATT service with RX (commands) and TX (answers,
     * notified once the app writes TX's CCC descriptor).
     */
    static BluetoothGattCharacteristic offerUart(BluetoothGatt gatt) {
        BluetoothGattService uart = new BluetoothGattService(UartService.UART_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(UartService.TX_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        tx.addDescriptor(new BluetoothGattDescriptor(UartService.CCCD_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        uart.addCharacteristic(tx);
        uart.addCharacteristic(new BluetoothGattCharacteristic(UartService.RX_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(uart);
        shadowOf(gatt).allowCharacteristicNotification(tx);
        return tx;
    }

    /**
     * The sensor answers: the text in TX notifications of at most 20 bytes, as the Bluetooth stack
     * hands them to the link's GATT callback.
     */
    static void answer(BluetoothGatt gatt, BluetoothGattCharacteristic tx, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        for (int from = 0; from < bytes.length; from += 20) {
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, tx,
                    java.util.Arrays.copyOfRange(bytes, from, Math.min(bytes.length, from + 20)));
        }
    }

    @Test
    public void longPressDownloadsTheSensorLogIntoItsDatabase() throws Exception {
        ScanCallback callback = startScan();
        // (an address of its own: the sensors the app has heard stay known for the process's life)
        BluetoothDevice btDevice = sensor("C0:01:02:03:04:65", "T30");
        report(callback, btDevice, -60, tempHumiRecord());
        BMDevice device = BMDeviceMap.INSTANCE.getBMDevice("C0:01:02:03:04:65");

        // what the sensors section's long press starts
        BMDownloader downloader = new BMDownloader(app, device);
        Thread download = new Thread(downloader);
        download.start();
        ShopTest.waitFor("no GATT connection", () -> !shadowOf(btDevice).getBluetoothGatts().isEmpty());
        BluetoothGatt gatt = shadowOf(btDevice).getBluetoothGatts().get(0);
        BluetoothGattCharacteristic tx = offerUart(gatt);
        shadowOf(btDevice).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        ShadowBluetoothGatt link = shadowOf(gatt);
        // the app turns the answers on (TX's CCC descriptor), then sends its command (RX)
        ShopTest.waitFor("no log command", () -> link.getLatestWrittenBytes() != null
                && !java.util.Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, link.getLatestWrittenBytes()));
        // a first download asks for the whole log
        assertEquals("*logall", new String(link.getLatestWrittenBytes(), StandardCharsets.UTF_8));

        answer(gatt, tx, "*logall\r\nInterval:60\r\nPointer:3\r\nThreshold:1,300\r\nThreshold:0,0\r\n"
                + "0,215,450,92\r\n1,220,460,95\r\n2,225,470,98\r\nEnd\r\n");
        download.join(10000);

        assertEquals(DownloadState.SUCCESS, downloader.state);
        assertTrue(link.isClosed());
        BMDatabase log = BMDeviceMap.INSTANCE.getBMDatabase("C0:01:02:03:04:65");
        assertEquals("C0:01:02:03:04:65", log.getDatabaseName());
        assertEquals(3, log.getDataCount());
        assertEquals(3, log.getLastPointer());
        assertEquals("T30", log.getName());
        assertEquals(1, log.getThresholds().length);
        assertEquals(30.0, log.getThresholds()[0], 1e-9);
        List<String> rows = new ArrayList<>();
        for (Cursor row : log) {
            rows.add(row.getInt(row.getColumnIndexOrThrow("log_index")) + " "
                    + row.getDouble(row.getColumnIndexOrThrow("Temperature")) + " "
                    + row.getDouble(row.getColumnIndexOrThrow("Humidity")) + " "
                    + row.getString(row.getColumnIndexOrThrow("time")));
        }
        // a record every interval after the sensor's reference date
        assertEquals("0 21.5 45.0 2019-05-20 12:30:00", rows.get(0));
        assertEquals("2 22.5 47.0 2019-05-20 12:32:00", rows.get(2));
    }
}
