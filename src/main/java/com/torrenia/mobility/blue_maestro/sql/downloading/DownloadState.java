package com.torrenia.mobility.blue_maestro.sql.downloading;

/**
 * Outcome of a log download into a BMDatabase.
 */
public enum DownloadState {
    /** The whole log arrived and is stored. */
    SUCCESS,
    /** Nothing to download for this device: no database class, or no data columns. */
    FAILURE_NOT_DEFINED,
    /** The UART link to the sensor could not be made ready. */
    FAILURE_NOT_CONNECTED,
    /** The link ended before the sensor sent the end of its log; nothing is stored. */
    FAILURE_INCOMPLETE
}
