package com.torrenia.mobility.blue_maestro.devices;

import android.bluetooth.BluetoothDevice;

public class BMTempoDiscT extends BMDevice {

	private final String MODULE = "BlueMaestro.BMTempoDiscT";
	private double temperature;

	public BMTempoDiscT(BluetoothDevice bluetoothDevice, final byte rssi) {
		super(bluetoothDevice, rssi);
	}

	public double getTemperature() {
		return this.temperature;
	}

	/**
	 * Update device object with information from advertisement data
	 * @param now Time when advertisement received
	 * @param rssi rssi of advertisement
	 * @param deviceType String identifying the device
	 * @param mfgData Manufacturer data bytes passed to us in advertisement data
	 * @param features Features data bytes passed to us in advertisement data
	 */
	@Override
	public void updateWithData(long now, int rssi, String deviceType, byte[] mfgData, byte[] features) {

		super.updateWithData(now, rssi, deviceType, mfgData,features);

		// Calculate temperature
		if (mfgData != null && mfgData.length > 7) {
			// Index 7 is the highest byte read. Bytes go to convertToInt16 with index 7 before
			// index 6, the reverse of BMTempHumi23. The value is in tenths of a degree.
			this.temperature = (double)convertToInt16(mfgData[7], mfgData[6]) / 10.0;
		}

	}
}
