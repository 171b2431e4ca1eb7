/*
 * Stores a device's two-channel log in that device's own SQLite file. The constructor appends REAL
 * "channel_one" and "channel_two" columns plus a TIMESTAMP "time" column to the base data-table
 * statement before the database is first opened. The download entry point passes both channel
 * names in order, so the base loop pairs record.values[0] with channel one and values[1] with
 * channel two. It asks for a clear-first full download and passes the device's reference date, so
 * records get times. addToValues stores either channel unscaled. Readings holds one index, a date
 * stamp and two integer channel values.
 */
package com.torrenia.mobility.blue_maestro.sql;

import android.content.ContentValues;
import android.content.Context;
import android.widget.ArrayAdapter;

import com.torrenia.mobility.ble.UartService;
import com.torrenia.mobility.blue_maestro.devices.BMMoveLogger32;
import com.torrenia.mobility.blue_maestro.sql.downloading.BMDownloader;
import com.torrenia.mobility.blue_maestro.sql.downloading.DownloadState;

import java.io.UnsupportedEncodingException;

public class BMMoveLoggerDatabase32 extends BMDatabase {
    private static final String KEY_CHANNEL_ONE = "channel_one";
    private static final String KEY_CHANNEL_TWO = "channel_two";
    private static final String KEY_TIME = "time";
    private static final String LAST_DOWNLOAD_DATE = "last_download_date";
    private final String MODULE = "BlueMaestro.BMMoveLoggerDatabase32";
    private final BMMoveLogger32 mBMMoveLogger32;

    public BMMoveLoggerDatabase32(Context context, BMMoveLogger32 bmMoveLogger32) {
        super(context, bmMoveLogger32);
        // Column order here matters only to the table, since downloadData pairs values with the
        // names it passes, not with these positions.
        CREATE_TABLE_DATA += "," + KEY_CHANNEL_ONE + " REAL";
        CREATE_TABLE_DATA += "," + KEY_CHANNEL_TWO + " REAL";
        CREATE_TABLE_DATA = CREATE_TABLE_DATA + "," + KEY_TIME + " TIMESTAMP";
        mBMMoveLogger32 = bmMoveLogger32;
    }

    @Override
    public ContentValues addToValues(ContentValues values, String name, double value) {
        // Names other than the two channels are ignored, and values are stored as they arrive,
        // without scaling.
        if (name.equals(KEY_CHANNEL_ONE) || name.equals(KEY_CHANNEL_TWO)) {
            values.put(name, value);
        }
        return values;
    }

    @Override
    public void displayAsInfo(ArrayAdapter<String> info) {
        super.displayAsInfo(info);
    }

    @Override
    public DownloadState downloadData(UartService uartService, BMDownloader bmDownloader) throws UnsupportedEncodingException {
        // The order of this array decides which record value lands in which channel column.
        return downloadData(uartService, bmDownloader, new String[]{KEY_CHANNEL_ONE, KEY_CHANNEL_TWO}, true, this.mBMMoveLogger32.getReferenceDate());
    }

    /**
     * Channel fields are ints, but their getters widen them to float.
     */
    public static class Readings {
        public int channelOneValue;
        public int channelTwoValue;
        public String dateStamp;
        public int indexValue;

        public float getChannelOneValue() {
            return this.channelOneValue;
        }

        public float getChannelTwoValue() {
            return this.channelTwoValue;
        }

        public String getDateStamp() {
            return this.dateStamp;
        }

        public int getIndexValue() {
            return this.indexValue;
        }

        public void setChannelOneValue(int value) {
            this.channelOneValue = value;
        }

        public void setChannelTwoValue(int value) {
            this.channelTwoValue = value;
        }

        public void setDateStamp(String dateStamp) {
            this.dateStamp = dateStamp;
        }

        public void setIndexValue(int indexValue) {
            this.indexValue = indexValue;
        }
    }
}
