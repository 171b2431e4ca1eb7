package com.torrenia.mobility.blue_maestro.devices;

import android.bluetooth.BluetoothDevice;

/**
 * A Blue Maestro device whose type id has no device class (or whose class failed to build).
 * BMDeviceMap gives it version -1, so no database class matches it. Only the fields BMDevice
 * reads from every advertisement are kept.
 */
public class BMDefaultDevice extends BMDevice {

    private final String MODULE = "BlueMaestro.BMDefaultDevice";

    public BMDefaultDevice(BluetoothDevice bluetoothDevice, final byte version) {
        super(bluetoothDevice, version);
    }
}
