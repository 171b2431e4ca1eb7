package com.torrenia.mobility.blue_maestro.sql;

import android.content.ContentValues;
import android.content.Context;
import android.widget.ArrayAdapter;

import com.torrenia.mobility.ble.UartService;
import com.torrenia.mobility.blue_maestro.devices.BMTempHumi22;
import com.torrenia.mobility.blue_maestro.sql.downloading.BMDownloader;
import com.torrenia.mobility.blue_maestro.sql.downloading.DownloadState;

import java.io.UnsupportedEncodingException;

/**
 * Database for a BMTempHumi22. Its data table adds Temperature, Humidity and time. The logger
 * reports tenths, so both values are divided by 10.
 */
public class BMTempHumiDatabase22 extends BMDatabase {
    private static final String KEY_HUMI = "Humidity";
    private static final String KEY_TEMP = "Temperature";
    private static final String KEY_TIME = "time";
    private final String MODULE = "BlueMaestro.BMTempHumiDatabase22";
    private final BMTempHumi22 mBMTempHumi22;

    public BMTempHumiDatabase22(Context context, BMTempHumi22 bmTempHumi22) {
        super(context, bmTempHumi22);
        CREATE_TABLE_DATA += "," + KEY_TEMP + " REAL";
        CREATE_TABLE_DATA += "," + KEY_HUMI + " REAL";
        CREATE_TABLE_DATA = CREATE_TABLE_DATA + "," + KEY_TIME + " TIMESTAMP";
        mBMTempHumi22 = bmTempHumi22;
    }

    @Override
    public ContentValues addToValues(ContentValues values, String name, double value) {
        if (name.equals(KEY_TEMP) || name.equals(KEY_HUMI)) {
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
        return downloadData(uartService, bmDownloader, new String[]{KEY_TEMP, KEY_HUMI}, true, this.mBMTempHumi22.getReferenceDate());
    }
}
