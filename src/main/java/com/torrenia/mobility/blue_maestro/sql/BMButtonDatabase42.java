/*
 * Stores a device's logged button values in that device's own SQLite file. The constructor appends
 * a REAL "button" column and a TIMESTAMP "time" column to the base data-table statement. This must
 * happen before the database is first opened, because the base onCreate reads that statement only
 * then. The download entry point hands the base downloadData a single column, a clear-first flag
 * and the device's reference date. The base loop then calls addToValues for each record value.
 * Readings is a plain holder of one count, a date stamp and a log index.
 */
package com.torrenia.mobility.blue_maestro.sql;

import android.content.ContentValues;
import android.content.Context;
import android.widget.ArrayAdapter;

import com.torrenia.mobility.ble.UartService;
import com.torrenia.mobility.blue_maestro.devices.BMButton42;
import com.torrenia.mobility.blue_maestro.sql.downloading.BMDownloader;
import com.torrenia.mobility.blue_maestro.sql.downloading.DownloadState;

import java.io.UnsupportedEncodingException;

public class BMButtonDatabase42 extends BMDatabase {
    private static final String KEY_BUTTON = "button";
    private static final String KEY_TIME = "time";
    private static final String LAST_DOWNLOAD_DATE = "last_download_date";
    private final String MODULE = "BlueMaestro.BMButtonDatabase42";
    private final BMButton42 mBMButton42;

    public BMButtonDatabase42(Context context, BMButton42 bmButton42) {
        super(context, bmButton42);
        // SQLiteOpenHelper creates tables lazily, so appending here still reaches onCreate. The
        // statement becomes "CREATE TABLE data(log_index INTEGER PRIMARY KEY,button REAL,time
        // TIMESTAMP", and onCreate closes it with ")".
        CREATE_TABLE_DATA += "," + KEY_BUTTON + " REAL";
        CREATE_TABLE_DATA = CREATE_TABLE_DATA + "," + KEY_TIME + " TIMESTAMP";
        mBMButton42 = bmButton42;
    }

    @Override
    public ContentValues addToValues(ContentValues values, String name, double value) {
        // Only the "button" name is stored and any other name leaves the row unchanged. With one
        // column passed to the base loop, only record.values[0] is ever offered here.
        if (name.equals(KEY_BUTTON)) {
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
        // Passing true makes the base clear stored rows and request the whole log with "*logall"
        // rather than resuming from the stored pointer.
        return downloadData(uartService, bmDownloader, new String[]{KEY_BUTTON}, true, this.mBMButton42.getReferenceDate());
    }

    public static class Readings {
        public float buttonCount;
        public String dateStamp;
        public int indexValue;

        public float getButtonCountValue() {
            return this.buttonCount;
        }

        public String getDateStamp() {
            return this.dateStamp;
        }

        public int getIndexValue() {
            return this.indexValue;
        }

        public void setButtonCountValue(float value) {
            this.buttonCount = value;
        }

        public void setDateStamp(String dateStamp) {
            this.dateStamp = dateStamp;
        }

        public void setIndexValue(int indexValue) {
            this.indexValue = indexValue;
        }
    }
}
