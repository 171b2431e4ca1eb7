/*
 * Decodes the advertising packets of a Blue Maestro button device into fields that the getters
 * read. After the BMDevice base update, the manufacturer data gives battery, logging interval, log
 * count and log pointer. The logging interval is also pushed into the per-address database kept by
 * BMDeviceMap. The scan response gives a packed reference date, button counters and a mode byte.
 * getReferenceDate decodes the packed date as BMBaitsafe does.
 */
package com.torrenia.mobility.blue_maestro.devices;

import android.bluetooth.BluetoothDevice;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

public class BMButton42 extends BMDevice
{
    private final String MODULE = "BlueMaestro.BMButton42";
    private static final Pattern burst_pattern = Pattern.compile("x(-?[0-9]+)y(-?[0-9]+)z(-?[0-9]+)");

    /**
     * This mode hides BMDevice.mode, and getMode here returns this field, set from scan-response
     * byte 14.
     */
    private byte mode;
    private int loggingInterval;//[6:5]unsigned short
    private int globalLogCount;//[8:7]unsigned short
    private int referenceDateRawNumber;
    private int logPointer;
    private int lastButtonDetected;
    private int buttonPressCount;
    private int lastButtonDetectedCount;
    private int totalButtonEventsDetected;

    public byte getMode()
    {
        return mode;
    }

    public int getLoggingInterval()
    {
        return loggingInterval;
    }

    public int getGlobalLogCount()
    {
        return globalLogCount;
    }

    public int getLogPointer()
    {
        return logPointer;
    }

    public int getBatteryLevel()
    {
        return battery;
    }

    public int getLastButtonDetected()
    {
        return lastButtonDetected;
    }

    public int getButtonPressCount()
    {
        return buttonPressCount;
    }

    public int getLastButtonDetectedCount()
    {
        return lastButtonDetectedCount;
    }

    public int getTotalButtonEventsDetected()
    {
        return totalButtonEventsDetected;
    }


    public String getReferenceDate()
    {
        // The int is read as unsigned, then its digits are split as YYMMDDhhmm into two-digit
        // fields, and zero or a failed parse gives the text "null".
        String num = String.valueOf(referenceDateRawNumber & 0xffffffffL);
        String result = "null";
        long date = Long.parseLong(num);

        SimpleDateFormat format = new SimpleDateFormat("yy/MM/dd HH:mm", Locale.UK);
        SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MMM-dd HH:mm", Locale.UK);

        if (num.length() <= 10)
        {
            if (date != 0)
            {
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

                try
                {
                    Date date1 = format.parse(s);
                    result = outputFormat.format(date1);
                }
                catch (ParseException e)
                {
                }
            }
        }

        return result;

    }

    public BMButton42(BluetoothDevice device, byte version)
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
        // The base update runs first, so rssi, name, logCount and timestamp change even if both
        // blocks below are skipped.
        super.updateWithData(ScanTimestamp_ms, rssi, name, manufacturerDataBytes, scan_responseDataBytes);

        // Eleven bytes are needed for index 10; these pairs use convertToUInt16, so they stay in
        // 0..65535, unlike the signed pairs in BMBaitsafe.
        if (manufacturerDataBytes != null && manufacturerDataBytes.length >= 11)
        {
            battery = manufacturerDataBytes[4];
            loggingInterval = convertToUInt16(manufacturerDataBytes[5], manufacturerDataBytes[6]);
            // Writes the new interval into the database object BMDeviceMap holds for this address,
            // so that shared state changes on every long enough advertisement.
            BMDeviceMap.INSTANCE.getBMDatabase(getAddress()).setLoggingInterval(loggingInterval);
            globalLogCount = convertToUInt16(manufacturerDataBytes[7], manufacturerDataBytes[8]);
            logPointer = convertToUInt16(manufacturerDataBytes[9], manufacturerDataBytes[10]);
        }

        // The scan response must reach index 14; otherwise every scan-response field keeps its
        // previous value.
        if (scan_responseDataBytes == null || scan_responseDataBytes.length < 15)
        {
            return;
        }

        // Bytes 3 to 6 are packed big-endian into one int, byte 3 in the top eight bits.
        referenceDateRawNumber = (scan_responseDataBytes[3] & 0x000000ff) << 24 |
                                    (scan_responseDataBytes[4] & 0x000000ff) << 16 |
                                    (scan_responseDataBytes[5] & 0x000000ff)  << 8 |
                                    (scan_responseDataBytes[6] & 0x000000ff);

        buttonPressCount = convertToUInt8(scan_responseDataBytes[7]);
        lastButtonDetected = convertToUInt16(scan_responseDataBytes[8] , scan_responseDataBytes[9]);
        lastButtonDetectedCount = convertToUInt16(scan_responseDataBytes[10] , scan_responseDataBytes[11]);
        totalButtonEventsDetected = convertToUInt16(scan_responseDataBytes[12] , scan_responseDataBytes[13]);
        // The mode byte is stored as is, with no unsigned conversion.
        mode = (scan_responseDataBytes[14]);

    }

}
