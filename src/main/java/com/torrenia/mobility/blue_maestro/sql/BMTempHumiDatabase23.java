package com.torrenia.mobility.blue_maestro.sql;

import android.content.ContentValues;
import android.content.Context;
import android.widget.ArrayAdapter;

import com.torrenia.mobility.ble.UartService;
import com.torrenia.mobility.blue_maestro.devices.BMTempHumi23;
import com.torrenia.mobility.blue_maestro.sql.downloading.BMDownloader;
import com.torrenia.mobility.blue_maestro.sql.downloading.DownloadState;

import java.io.UnsupportedEncodingException;

/**
 * Database for a BMTempHumi23. Its data table adds Temperature, Humidity, DewPoint and time. The
 * logger reports tenths, so all three values are divided by 10.
 */
public class BMTempHumiDatabase23 extends BMDatabase {
    private static final String KEY_DEWP = "DewPoint";
    private static final String KEY_HUMI = "Humidity";
    private static final String KEY_TEMP = "Temperature";
    private static final String KEY_TIME = "time";
    private final String MODULE = "BlueMaestro.BMTempHumiDatabase23";
    private final BMTempHumi23 mBMTempHumi23;

    public BMTempHumiDatabase23(Context context, BMTempHumi23 bmTempHumi23) {
        super(context, bmTempHumi23);
        CREATE_TABLE_DATA += "," + KEY_TEMP + " REAL";
        CREATE_TABLE_DATA += "," + KEY_HUMI + " REAL";
        CREATE_TABLE_DATA += "," + KEY_DEWP + " REAL";
        CREATE_TABLE_DATA = CREATE_TABLE_DATA + "," + KEY_TIME + " TIMESTAMP";
        mBMTempHumi23 = bmTempHumi23;
    }

    @Override
    public ContentValues addToValues(ContentValues values, String name, double value) {
        if (name.equals(KEY_TEMP) || name.equals(KEY_HUMI) || name.equals(KEY_DEWP)) {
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
        return downloadData(uartService, bmDownloader, new String[]{KEY_TEMP, KEY_HUMI, KEY_DEWP}, true, this.mBMTempHumi23.getReferenceDate());
    }
}
