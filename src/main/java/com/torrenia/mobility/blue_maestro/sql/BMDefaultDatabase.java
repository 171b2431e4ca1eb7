/*
 * Opens a device database that adds no data columns, so only the base info and data reads are
 * usable. Both download hooks throw, and the name constructor opens a file without creating an
 * info row.
 */
package com.torrenia.mobility.blue_maestro.sql;

import android.content.ContentValues;
import android.content.Context;

import com.torrenia.mobility.ble.UartService;
import com.torrenia.mobility.blue_maestro.devices.BMDevice;
import com.torrenia.mobility.blue_maestro.sql.downloading.BMDownloader;
import com.torrenia.mobility.blue_maestro.sql.downloading.DownloadState;

public final class BMDefaultDatabase extends BMDatabase {

    private final String MODULE = "BlueMaestro.BMDefaultDatabase";

    public BMDefaultDatabase(Context context, BMDevice device) {
        super(context, device);
    }

    public BMDefaultDatabase(Context context, String name) {
        super(context, name);
    }

    @Override
    public ContentValues addToValues(ContentValues values, String key, double value) {
        // Always throws, so the base downloadData loop cannot run on this class.
        throw new RuntimeException("Cannot add to values with a default Blue Maestro database!");
    }

    @Override
    public DownloadState downloadData(UartService uartService, BMDownloader bmDownloader) {
        throw new RuntimeException("Cannot download data to a default Blue Maestro database!");
    }
}
