/*
 * Stores a device's temperature, humidity and pressure log in that device's own SQLite file. The
 * constructor appends three REAL columns and a TIMESTAMP "time" column to the base data-table
 * statement before the database is first opened. The download entry point passes the three names
 * in the order temperature, humidity, pressure, so record values are matched by that position. It
 * asks for a clear-first full download and uses the device's referenceDate field as the time base.
 * addToValues divides each accepted value by ten before storing it. Readings carries one row's
 * values, a date stamp and the log index.
 */
package com.torrenia.mobility.blue_maestro.sql;

import android.content.ContentValues;
import android.content.Context;
import android.widget.ArrayAdapter;

import com.torrenia.mobility.ble.UartService;
import com.torrenia.mobility.blue_maestro.devices.BMPebble27;
import com.torrenia.mobility.blue_maestro.sql.downloading.BMDownloader;
import com.torrenia.mobility.blue_maestro.sql.downloading.DownloadState;

import java.io.UnsupportedEncodingException;

public class BMPebbleDatabase27 extends BMDatabase {
    private static final String KEY_DEWP = "Dew Point";
    private static final String KEY_HUMI = "Humidity";
    private static final String KEY_PRESS = "Pressure";
    private static final String KEY_TEMP = "Temperature";
    private static final String KEY_TIME = "time";
    private static final String LAST_DOWNLOAD_DATE = "last_download_date";
    private final String MODULE = "BlueMaestro.BMPebbleDatabase27";
    private final BMPebble27 mBMPebble27;

    public BMPebbleDatabase27(Context context, BMPebble27 bmPebble27) {
        super(context, bmPebble27);
        // Column names go into the SQL unquoted, so any name added here must be a single SQL
        // identifier.
        CREATE_TABLE_DATA += "," + KEY_TEMP + " REAL";
        CREATE_TABLE_DATA += "," + KEY_HUMI + " REAL";
        CREATE_TABLE_DATA += "," + KEY_PRESS + " REAL";
        CREATE_TABLE_DATA = CREATE_TABLE_DATA + "," + KEY_TIME + " TIMESTAMP";
        mBMPebble27 = bmPebble27;
    }

    @Override
    public ContentValues addToValues(ContentValues values, String name, double value) {
        if (name.equals(KEY_TEMP) || name.equals(KEY_PRESS) || name.equals(KEY_HUMI)) {
            // Raw readings are in tenths: 215 is stored as 21.5 and -38 as -3.8.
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
        // Reads the device's referenceDate field directly. Text that does not parse with the base
        // date pattern leaves every stored row without a time.
        return downloadData(uartService, bmDownloader, new String[]{KEY_TEMP, KEY_HUMI, KEY_PRESS}, true, this.mBMPebble27.referenceDate);
    }

    /**
     * Plain value holder with float readings, whose getters return the stored values unchanged.
     */
    public static class Readings {
        public String dateStamp;
        public float dewpointValue;
        public float humidityValue;
        public int indexValue;
        public float pressureValue;
        public float temperatureValue;

        public String getDateStamp() {
            return this.dateStamp;
        }

        public float getDewpointValue() {
            return this.dewpointValue;
        }

        public float getHumidityValue() {
            return this.humidityValue;
        }

        public int getIndexValue() {
            return this.indexValue;
        }

        public float getPressureValue() {
            return this.pressureValue;
        }

        public float getTemparatureValue() {
            return this.temperatureValue;
        }

        public void setDateStamp(String dateStamp) {
            this.dateStamp = dateStamp;
        }

        public void setDewpointValue(float value) {
            this.dewpointValue = value;
        }

        public void setHumidityValue(float value) {
            this.humidityValue = value;
        }

        public void setIndexValue(int indexValue) {
            this.indexValue = indexValue;
        }

        public void setPressureValue(float value) {
            this.pressureValue = value;
        }

        public void setTemperatureValue(float value) {
            this.temperatureValue = value;
        }
    }
}
