/*
 * Decodes the advertising packets of a Baitsafe movement sensor into fields that the getters read.
 * updateWithData first lets BMDevice record rssi, name, log count, signature id and timestamp. It
 * then reads counters from the manufacturer data and thresholds, force level, last detections, a
 * packed reference date and a button count from the scan response. The two blocks are
 * length-checked separately, so one can update while the other keeps its old values.
 */
package com.torrenia.mobility.blue_maestro.devices;

import android.bluetooth.BluetoothDevice;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

public class BMBaitsafe extends BMDevice
{
    private final String MODULE = "BlueMaestro.BMBaitsafe";
    private static final Pattern burst_pattern = Pattern.compile("x(-?[0-9]+)y(-?[0-9]+)z(-?[0-9]+)");

    /**
     * This loggingInterval is separate from the public BMDevice field of the same name, and
     * getLoggingInterval below returns this one.
     */
    private int loggingInterval;
    private int globalLogCount;
    private int thresholdOneMovementCount;
    private int thresholdTwoMovementCount;
    private int movementTimeInterval;
    private int sensitivityThresholdOne;
    private int sensitivityThresholdTwo;
    private  int forceLevel;
    private  int thresholdOneLastDetect;
    private  int thresholdTwoLastDetect;
    private  int buttonPressCount;
    private  int thresholdOneLastDetectRate;
    private  int thresholdTwoLastDetectRate;
    private  int referenceDateRawNumber;

    public int getLoggingInterval()
    {
        return loggingInterval;
    }

    public int getGlobalLogCount()
    {
        return globalLogCount;
    }

    public int getThresholdOneMovementCount()
    {
        return thresholdOneMovementCount;
    }

    public int getThresholdTwoMovementCount()
    {
        return thresholdTwoMovementCount;
    }

    public int getMovementTimeInterval()
    {
        return movementTimeInterval;
    }

    /**
     * battery is the inherited field, assigned here straight from a signed byte, so it ranges from
     * -128 to 127.
     */
    public int getBatteryLevel()
    {
        return battery;
    }

    public int getSensitivityThresholdOne()
    {
        return sensitivityThresholdOne;
    }

    public int getSensitivityThresholdTwo()
    {
        return sensitivityThresholdTwo;
    }

    public int getForceLevel()
    {
        return forceLevel;
    }

    public int getThresholdOneLastDetect()
    {
        return thresholdOneLastDetect;
    }

    public int getThresholdTwoLastDetect()
    {
        return thresholdTwoLastDetect;
    }

    public int getButtonPressCount()
    {
        return buttonPressCount;
    }

    public int getThresholdOneLastDetectRate()
    {
        return thresholdOneLastDetectRate;
    }

    public int getThresholdTwoLastDetectRate()
    {
        return thresholdTwoLastDetectRate;
    }

    /**
     * Reads the raw number's decimal digits as YYMMDDhhmm, rebuilds them as yy/MM/dd HH:mm and
     * reformats the result with a four-digit year and short month name in the UK locale. It
     * returns the text "null" when the raw value is zero or the parse fails.
     */
    public String getReferenceDate()
    {
        // The mask reads the int as unsigned, so the value lies in 0..4294967295 and has at most
        // ten digits.
        String num = String.valueOf(referenceDateRawNumber & 0xFFFFFFFFL);
        String result = "null";
        long date = Long.parseLong(num);

        SimpleDateFormat format = new SimpleDateFormat("yy/MM/dd HH:mm", Locale.UK);
        SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MMM-dd HH:mm", Locale.UK);

        if (num.length() <= 10)
        {
            if (date != 0)
            {
                // Each field is the value divided by a power of 100, modulo 100: 1234567890 gives
                // 12, 34, 56, 78 and 90, and a shorter value leaves its leading fields at 0.
                long year = date / 100000000;
                year = year % 100;

                long month = date / 1000000;
                month = month % 100;

                long day = date / 10000;
                day = day % 100;

                long hour = date / 100;
                hour = hour % 100;

                long minute = date % 100;
                minute = minute % 100;


                String s = "" + year + "/" + month + "/" + day + " " + hour + ":" + minute;

                try {
                    Date date1 = format.parse(s);
                    result = outputFormat.format(date1);
                } catch (ParseException e) {
                }
            }
        }

        return result;

    }

    public BMBaitsafe(BluetoothDevice device, byte version)
    {
        super(device, version);
    }

    @Override
    public void updateWithData(long ScanTimestamp_ms,
                                   int rssi,
                                   final String name,
                                   final byte[] manufacturerDataBytes,
                                   final byte[] scan_responseDataBytes)
    {
        // The base call runs first, so rssi, name, logCount and the timestamp update even when
        // neither block below is long enough.
        super.updateWithData(ScanTimestamp_ms, rssi, name, manufacturerDataBytes, scan_responseDataBytes);

        // Thirteen bytes are needed because index 12 is the highest read; each pair is read high
        // byte first through convertToInt16, so a count can come out negative.
        if (manufacturerDataBytes != null && manufacturerDataBytes.length >= 13)
        {
            battery = manufacturerDataBytes[4];
            loggingInterval = convertToInt16(manufacturerDataBytes[5], manufacturerDataBytes[6]);
            globalLogCount = convertToInt16(manufacturerDataBytes[7], manufacturerDataBytes[8]);
            thresholdOneMovementCount = convertToInt16(manufacturerDataBytes[9], manufacturerDataBytes[10]);
            thresholdTwoMovementCount = convertToInt16(manufacturerDataBytes[11], manufacturerDataBytes[12]);
        }

        // A missing scan response, or one that does not reach index 16, returns here and leaves
        // all the scan-response fields unchanged.
        if (scan_responseDataBytes == null || scan_responseDataBytes.length < 17)
        {
            return;
        }

        sensitivityThresholdOne = convertToInt16(scan_responseDataBytes[3], scan_responseDataBytes[4]);
        sensitivityThresholdTwo = convertToInt16(scan_responseDataBytes[5], scan_responseDataBytes[6]);
        forceLevel = convertToUInt8(scan_responseDataBytes[7]);

        movementTimeInterval = convertToInt16(scan_responseDataBytes[8], scan_responseDataBytes[9]);
        thresholdOneLastDetect = convertToUInt8(scan_responseDataBytes[10]);

        thresholdTwoLastDetect = convertToUInt8(scan_responseDataBytes[11]);

        // Bytes 12 to 15 form a big-endian 32-bit value with byte 12 on top; masking each byte
        // stops sign extension, and the packed int is negative when byte 12 is 0x80 or more.
        referenceDateRawNumber = (scan_responseDataBytes[12] & 0x000000ff) <<24 |
                                    (scan_responseDataBytes[13] & 0x000000ff) <<16 |
                                    (scan_responseDataBytes[14] & 0x000000ff) <<8 |
                                    (scan_responseDataBytes[15] & 0x000000ff);
        buttonPressCount = convertToUInt8(scan_responseDataBytes[16]);
    }


}
