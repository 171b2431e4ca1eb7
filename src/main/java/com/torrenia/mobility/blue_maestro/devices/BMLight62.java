/*
 * Holds the latest readings decoded from one device's data: battery, logging interval, log count,
 * log pointer and a reference date. Each value is overwritten on every updateWithData call, and
 * the getters return the last values.
 */
package com.torrenia.mobility.blue_maestro.devices;

import android.bluetooth.BluetoothDevice;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Pattern;

public class BMLight62 extends BMDevice {

	private final static Pattern burst_pattern = Pattern.compile("x(-?[0-9]+)y(-?[0-9]+)z(-?[0-9]+)");
	
	private final String MODULE = "BlueMaestro.BMLight62";
	
	private int loggingInterval;
	private int globalLogCount;
	private int logPointer;
	private int battery;
	private byte mode;
	private int referenceDateRawNumber;

	public BMLight62(BluetoothDevice btDevice, byte version) {
		super(btDevice, version);
	}

	@Override
	public int getBatteryLevel() {
		return this.battery;
	}
	
	public int getGlobalLogCount() {
		return this.globalLogCount;
	}
	
	public int getLogPointer() {
		return this.logPointer;
	}


	@Override
	public int getLoggingInterval() {
		return this.loggingInterval;
	}
	
	@Override
	public String getReferenceDate() {
		// Read as unsigned, a set top bit gives no minus sign; the decimal digits are then split
		// two at a time from the right into minute, hour, day, month and year, so 1102030405 gives
		// year 11, month 2, day 3, hour 4, minute 5.
		String stringData = String.valueOf(referenceDateRawNumber & 0xFFFFFFFFL);
		// Returned as it stands when the raw value is zero or the parser rejects the text;
		// SimpleDateFormat is lenient by default, so an out-of-range part such as month 13 rolls
		// over instead of failing.
		String formattedDate = "null";
		long newTime = Long.parseLong(stringData);
		final SimpleDateFormat dateFormat3 = new SimpleDateFormat("yy/MM/dd HH:mm", Locale.UK);
		final SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy-MMM-dd HH:mm", Locale.UK);
		// Read as unsigned, the number has at most 10 digits, so the length test always passes.
		if (stringData.length() <= 10 && newTime != 0) {
			int minutes = (int)(newTime%100);
			int hours = (int)((newTime/100)%100);
			int day = (int)((newTime/10000)%100);
			int month = (int)((newTime/1000000)%100);
			int year = (int)((newTime/100000000)%100);
			final String dateString = (year + "/" + month + "/" + day + " " + hours + ":" + minutes);
			try {
				formattedDate = dateFormat2.format(dateFormat3.parse(dateString));
			} catch (ParseException e) {
				// Keep the default value without an error message.
			}
		}
		return formattedDate;
	}

	@Override
	public void updateWithData(
			long timeInMillis,
			final int rssi,
			final String macAddress,
			final byte[] rawBytes,
			final byte[] advBytes)
	{
		super.updateWithData(timeInMillis, rssi, macAddress, rawBytes, advBytes);
		// The battery value is copied from a signed byte, so a byte with its top bit set gives a
		// negative level.
		battery = rawBytes[4];
		loggingInterval = convertToUInt16(rawBytes[5], rawBytes[6]);
		globalLogCount = convertToUInt16(rawBytes[7], rawBytes[8]);
		logPointer = convertToUInt16(rawBytes[9], rawBytes[10]);
		mode = 0;
		// The four reference-date bytes are joined most significant first, with advBytes[3] on
		// top, so advBytes needs at least seven bytes and rawBytes at least eleven.
		referenceDateRawNumber = (int)((advBytes[3] & 0xff) << 24 | (advBytes[4] & 0xff) << 16 | (advBytes[5] & 0xff) << 8 | (advBytes[6] & 0xff));
	}
}
