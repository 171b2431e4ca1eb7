/*
 * Decodes an open/close sensor's data into battery, logging interval, log count and pointer,
 * open/closed status, open-event counters and a reference date. All of these are replaced on each
 * updateWithData call and read back through the getters. getReferenceDate turns the packed decimal
 * date into readable text.
 */
package com.torrenia.mobility.blue_maestro.devices;

import android.bluetooth.BluetoothDevice;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Pattern;

public class BMOpen52 extends BMDevice {

	private final static Pattern burst_pattern = Pattern.compile("x(-?[0-9]+)y(-?[0-9]+)z(-?[0-9]+)");
	
	private final String MODULE = "BlueMaestro.BMOpen52";
	
	private int loggingInterval;
	private int globalLogCount;
	private int logPointer;
	private int battery;
	private int referenceDateRawNumber;
	private int openClosedStatus;
	private int currentOpenEventCount;
	private int lastOpenEvent;
	private int totalOpenEventCount;

	public BMOpen52(BluetoothDevice btDevice, byte version) {
		super(btDevice, version);
	}

	@Override
	public int getBatteryLevel() {
		return this.battery;
	}
	
	public int getCurrentOpenEventCount() {
		return this.currentOpenEventCount;
	}
	
	public int getGlobalLogCount() {
		return this.globalLogCount;
	}
	
	public int getLastOpenEvent() {
		return this.lastOpenEvent;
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
		// Read as unsigned so a set top bit adds no minus sign; pairs of decimal digits from the
		// right give minute, hour, day, month and year, and a zero value or rejected text leaves
		// the result as "null".
		String stringData = String.valueOf(referenceDateRawNumber & 0xFFFFFFFFL);
		String formattedDate = "null";
		long newTime = Long.parseLong(stringData);
		final SimpleDateFormat dateFormat3 = new SimpleDateFormat("yy/MM/dd HH:mm", Locale.UK);
		final SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy-MMM-dd HH:mm", Locale.UK);
		if ((stringData.length() <= 10) && (newTime != 0)) {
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
	
	public int getOpenClosedStatus() {
		return this.openClosedStatus;
	}
	
	public int getTotalOpenEventCount() {
		return this.totalOpenEventCount;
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
		// battery here is this class's own private field, copied from a signed byte, so a byte
		// with its top bit set gives a negative level.
		battery = rawBytes[4];
		loggingInterval = convertToUInt16(rawBytes[5], rawBytes[6]);
		globalLogCount = convertToUInt16(rawBytes[7], rawBytes[8]);
		logPointer = convertToUInt16(rawBytes[9], rawBytes[10]);
		// rawBytes is read up to index 12, so it needs at least 13 bytes.
		openClosedStatus = convertToInt8(rawBytes[11]);
		// mode is not declared in this class, so the raw byte goes into the inherited field.
		mode = rawBytes[12];
		// The reference date comes from advBytes[3] to advBytes[6], most significant first; the
		// event counters follow in pairs up to index 12, so advBytes needs at least 13 bytes.
		referenceDateRawNumber = (int)((advBytes[3] & 0xff) << 24 | (advBytes[4] & 0xff) << 16 | (advBytes[5] & 0xff) << 8 | (advBytes[6] & 0xff));
		currentOpenEventCount = convertToUInt16(advBytes[7], advBytes[8]);
		lastOpenEvent = convertToUInt16(advBytes[9], advBytes[10]);
		totalOpenEventCount = convertToUInt16(advBytes[11], advBytes[12]);
	}
}
