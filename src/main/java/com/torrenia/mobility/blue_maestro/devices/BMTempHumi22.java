package com.torrenia.mobility.blue_maestro.devices;

import android.bluetooth.BluetoothDevice;

/**
 * Temperature and humidity logger, type id 0x16. Its advertisement and scan response carry the
 * same fields at the same places as BMTempHumi23, so that class parses and shows it. The detail
 * views that BMTempHumi23 fills for version 23 alone (log span, all-time extremes, humidity and
 * dew point) stay untouched for it. Its log (BMTempHumiDatabase22) holds temperature and humidity.
 */
public class BMTempHumi22 extends BMTempHumi23 {

    public BMTempHumi22(BluetoothDevice bluetoothDevice, final byte version) {
        super(bluetoothDevice, version);
    }
}
