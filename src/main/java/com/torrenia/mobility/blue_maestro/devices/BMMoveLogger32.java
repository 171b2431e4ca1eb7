/*
 * Decodes a movement logger's data into counters for two movement thresholds, their sensitivity
 * settings, force range, button presses and a reference date, keeping only the latest values.
 * updateWithData fills every field from fixed byte positions after the base class has taken its
 * share. The getters return those values until the next update. getReferenceDate turns the packed
 * decimal date into readable text.
 */
package com.torrenia.mobility.blue_maestro.devices;

import android.bluetooth.BluetoothDevice;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Pattern;

public class BMMoveLogger32 extends BMDevice {

	private final static Pattern burst_pattern = Pattern.compile("x(-?[0-9]+)y(-?[0-9]+)z(-?[0-9]+)");

	private final String MODULE = "BlueMaestro.BMMoveLogger32";

	private int loggingInterval;
	private int globalLogCount;
	private int thresholdOneMovementCount;
	private int thresholdTwoMovementCount;
	private int thresholdOneLastDetect;
	private int thresholdTwoLastDetect;
	private int sensitivityThresholdOne;
	private int sensitivityThresholdTwo;
	private int forceLevel;					// 0 = 2g, 1 = 4g, 2 = 8g, 3 = 16g 
	private int movementTimeInterval;
	private int buttonPressCount;
	private int thresholdOneLastDetectRate;
	private int thresholdTwoLastDetectRate;
	private int totalThresholdOneEvents;
	private int totalThresholdTwoEvents;
	private int referenceDateRawNumber;
	private int lastButtonDetected;
	
	public BMMoveLogger32(BluetoothDevice btDevice, byte version) {
		super(btDevice, version);
	}

	@Override
	public String getReferenceDate() {
		// Reading the value as unsigned keeps a set top bit from producing a minus sign; the
		// digits then split in pairs from the right, so 1102030405 gives minute 5, hour 4, day 3,
		// month 2, year 11.
		String stringData = String.valueOf(referenceDateRawNumber & 0xFFFFFFFFL);
		// Stays as the text "null" when the raw value is zero or parsing fails; lenient parsing
		// rolls an out-of-range part into the next unit instead of throwing.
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

	@Override
	public int getBatteryLevel() {
		// battery is not declared in this class, so this returns the inherited field that
		// updateWithData sets.
		return this.battery;
	}
	
	public int getButtonPressCount() {
		return this.buttonPressCount;
	}
	
	public int getForceLevel() {
		return this.forceLevel;
	}


	/**
	 * Converts the level passed in, not the stored forceLevel, and a value outside 0 to 3 is shown
	 * the same as level 0.
	 */
	public String getForceLevelForDisplay(int level) {
		switch (level) {
			case 0:
				return "2G";
			case 1:
				return "4G";
			case 2:
				return "8G";
			case 3:
				return "16G";
			default:
				return "2G";  // By default, just return 2G.
		}
	}
	
	public int getGlobalLogCount() {
		return this.globalLogCount;
	}
	
	public int getLastButtonDetected() {
		return this.lastButtonDetected;
	}
	
	
	@Override
	public int getLoggingInterval() {
		return this.loggingInterval;
	}
	
	public int getMovementTimeInterval() {
		return movementTimeInterval;
	}

	public int getSensitivityThresholdOne() {
		return sensitivityThresholdOne;
	}

	public int getSensitivityThresholdTwo() {
		return sensitivityThresholdTwo;
	}
	
	public int getThresholdOneLastDetect() {
		return this.thresholdOneLastDetect;
	}
	
	public int getThresholdOneLastDetectRate() {
		return this.thresholdOneLastDetectRate;
	}
	
	public int getThresholdOneMovementCount() {
		return this.thresholdOneMovementCount;
	}

	public int getThresholdTwoLastDetect() {
		return this.thresholdTwoLastDetect;
	}
	
	public int getThresholdTwoLastDetectRate() {
		return this.thresholdTwoLastDetectRate;
	}

	public int getThresholdTwoMovementCount() {
		return this.thresholdTwoMovementCount;
	}

	public int getTotalThresholdOneEvents() {
		return this.totalThresholdOneEvents;
	}

	public int getTotalThresholdTwoEvents() {
		return this.totalThresholdTwoEvents;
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
		// rawBytes positions 4 through 16 are read, so rawBytes must hold at least 17 bytes or an
		// ArrayIndexOutOfBoundsException is thrown.
		thresholdOneMovementCount = convertToUInt16(rawBytes[9], rawBytes[10]);
		thresholdTwoMovementCount = convertToUInt16(rawBytes[11], rawBytes[12]);
		thresholdOneLastDetect = convertToUInt16(rawBytes[13], rawBytes[14]);
		thresholdTwoLastDetect = convertToUInt16(rawBytes[15], rawBytes[16]);
		// Threshold one comes from advBytes[4] and threshold two from advBytes[3], the reverse of
		// their index order.
		sensitivityThresholdOne = convertToUInt8(advBytes[4]);
		sensitivityThresholdTwo = convertToUInt8(advBytes[3]);
		forceLevel = convertToUInt8(advBytes[5]);
		movementTimeInterval = convertToUInt16(advBytes[6], advBytes[7]);
		// The reference date is packed into advBytes[8] to advBytes[11], most significant byte
		// first.
		referenceDateRawNumber = (int)((advBytes[8] & 0xff) << 24 | (advBytes[9] & 0xff) << 16 | (advBytes[10] & 0xff) << 8 | (advBytes[11] & 0xff));
		// From here advBytes is read up to index 22, so it must hold at least 23 bytes.
		buttonPressCount = convertToUInt8(advBytes[12]);
		thresholdOneLastDetectRate = convertToUInt16(advBytes[13], advBytes[14]);
		thresholdTwoLastDetectRate = convertToUInt16(advBytes[15], advBytes[16]);
		totalThresholdOneEvents = convertToUInt16(advBytes[17], advBytes[18]);
		totalThresholdTwoEvents = convertToUInt16(advBytes[19], advBytes[20]);
		// lastButtonDetected is a 16-bit value from advBytes[21] and advBytes[22], unlike
		// buttonPressCount, which takes a single byte.
		lastButtonDetected = convertToUInt16(advBytes[21], advBytes[22]);
	}
}
