package com.torrenia.mobility.blue_maestro.sql;

import android.content.ContentValues;
import android.content.Context;
import android.widget.ArrayAdapter;

import com.torrenia.mobility.ble.UartService;
import com.torrenia.mobility.blue_maestro.devices.BMTemp13;
import com.torrenia.mobility.blue_maestro.sql.downloading.BMDownloader;
import com.torrenia.mobility.blue_maestro.sql.downloading.DownloadState;

import java.io.UnsupportedEncodingException;

/**
 * Database for a BMTemp13 (also used for the beacon variant). Its data table adds Temperature and
 * time. The logger reports tenths of a degree, so values are divided by 10.
 */
public class BMTempDatabase13 extends BMDatabase {
    private static final String KEY_TEMP = "Temperature";
    private static final String KEY_TIME = "time";
    private final String MODULE = "BlueMaestro.BMTempDatabase13";
    private final BMTemp13 mBMTemp13;

    public BMTempDatabase13(Context context, BMTemp13 bmTemp13) {
        super(context, bmTemp13);
        CREATE_TABLE_DATA += "," + KEY_TEMP + " REAL";
        CREATE_TABLE_DATA = CREATE_TABLE_DATA + "," + KEY_TIME + " TIMESTAMP";
        mBMTemp13 = bmTemp13;
    }

    @Override
    public ContentValues addToValues(ContentValues values, String name, double value) {
        if (name.equals(KEY_TEMP)) {
            values.put(name, value / 10.0d);
        }
        return values;
    }

    @Override
    public void displayAsInfo(ArrayAdapter<String> info) {
        super.displayAsInfo(info);
    }

    @Override
    public DownloadState downloadData(UartService uartService, BMDownloader bmDownloader) throws UnsupportedEncodingException {
        return downloadData(uartService, bmDownloader, new String[]{KEY_TEMP}, true, this.mBMTemp13.getReferenceDate());
    }
}
