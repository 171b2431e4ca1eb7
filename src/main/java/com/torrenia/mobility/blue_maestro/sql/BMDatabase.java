/*
 * Provides one SQLite file per device, named by the device address, holding an info table and a
 * data table. The info table has one row per address: name, version, log pointer, mode, last
 * download and thresholds. Subclasses extend the data table by appending columns to
 * CREATE_TABLE_DATA. downloadData sends a log command over UART, blocks in waitForDownload until
 * the downloader stops downloading, and then writes the records and the info update in one
 * transaction. Waking that wait takes completedNotifyAll on the same instance, or a 10 s timeout.
 * Each info getter re-queries the row by address and reads a fixed position.
 */
package com.torrenia.mobility.blue_maestro.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;

import com.torrenia.mobility.ble.UartService;
import com.torrenia.mobility.blue_maestro.devices.BMDevice;
import com.torrenia.mobility.blue_maestro.sql.downloading.BMDownloader;
import com.torrenia.mobility.blue_maestro.sql.downloading.DownloadState;

import uart.UartSender;

import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

public abstract class BMDatabase extends SQLiteOpenHelper implements Iterable<Cursor> {
    /**
     * Raising this value makes onUpgrade drop and recreate both tables, so every stored log is
     * lost on the next open.
     */
    public static final int DATABASE_VERSION = 2;
    public static final String KEY_ADDR = "address";
    public static final String KEY_INDEX = "log_index";
    public static final String KEY_LAST_DOWNLOAD = "last_download";
    public static final String KEY_LAST_POINTER = "last_pointer";
    public static final String KEY_MODE = "mode";
    public static final String KEY_NAME = "name";
    public static final String KEY_THRESHOLDS = "thresholds";
    public static final String KEY_TIME = "time";
    public static final String KEY_VERS = "version";
    public static final String TABLE_DATA = "data";
    public static final String TABLE_INFO = "info";
    private static final String TAG = "BlueMaestro.BMDatabase";
    private final String MODULE = "BlueMaestro.BMDatabase";
    /**
     * The getters request columns in this same order, so they read name at 1, version at 2,
     * pointer at 3, mode at 4, last download at 5 and thresholds at 6.
     */
    private final String CREATE_TABLE_INFO = "CREATE TABLE info(address" + " TEXT PRIMARY KEY," + KEY_NAME + " TEXT," + KEY_VERS + " INTEGER," + KEY_LAST_POINTER + " INTEGER," + KEY_MODE + " INTEGER," + KEY_LAST_DOWNLOAD + " TEXT," + KEY_THRESHOLDS + " TEXT)";
    /**
     * Left without its closing parenthesis on purpose: subclass constructors append ",column TYPE"
     * parts, and onCreate adds ")" when the file is first created.
     */
    public String CREATE_TABLE_DATA = ("CREATE TABLE data(" + KEY_INDEX + " INTEGER PRIMARY KEY");
    /**
     * Holds the device address when built from a device, and downloadData, clear and the getters
     * match the info row on it.
     */
    public final String DATABASE_NAME;
    /**
     * Stays null with the name constructor, in which case onCreate inserts no info row and clear()
     * cannot be used.
     */
    private BMDevice bmDevice;
    /**
     * Set from the downloader on each completed download and added to the reference date as
     * seconds per log index.
     */
    private int loggingInterval;
    private ProgressBar progressBar1;

    /**
     * next() always returns the same Cursor moved one row on, so a caller must read a row before
     * advancing. hasNext peeks ahead and closes the cursor once the rows run out.
     */
    public final class BMDatabaseIterator implements Iterator<Cursor> {
        private final SQLiteDatabase db;
        private int index;
        private final Cursor cursor;

        public BMDatabaseIterator() {
            this.db = BMDatabase.this.getReadableDatabase();
            this.cursor = this.db.query("data", new String[]{"*"}, null, null, null, null, null, null);
            // Moving to the first row and then back leaves the cursor before row 0, so the first
            // next() lands on it. On an empty table, hasNext simply reports false.
            if (this.cursor != null) {
                this.cursor.moveToFirst();
            }
            if (this.cursor != null) {
                this.cursor.moveToPrevious();
            }
        }

        @Override
        public boolean hasNext() {
            if (this.cursor.isClosed()) {
                return false;
            }
            // The peek is undone at once so that only next() advances.
            boolean nextEntry = this.cursor.moveToNext();
            this.cursor.moveToPrevious();
            if (!nextEntry) {
                // After this, isClosed makes every later hasNext return false.
                this.cursor.close();
            }
            return nextEntry;
        }

        @Override
        public Cursor next() {
            this.cursor.moveToNext();
            return this.cursor;
        }

        @Override
        public void remove() {
        }

        /**
         * The cursor is closed when iteration ends, or here when the iterator is finalized.
         */
        @Override
        public void finalize() {
            this.cursor.close();
        }
    }

    /**
     * Formats the current local time with milliseconds and parses it back, giving a Timestamp of
     * now truncated to the millisecond.
     */
    public static Timestamp TIMESTAMP_NOW() {
        return Timestamp.valueOf(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.UK).format(new Date()));
    }

    public BMDatabase(Context context, BMDevice device) {
        // Using the address as the file name gives each device a separate database, and
        // DATABASE_VERSION decides whether onCreate or onUpgrade runs.
        super(context, device.getAddress(), null, DATABASE_VERSION);
        this.bmDevice = device;
        this.DATABASE_NAME = device.getAddress();
    }

    public BMDatabase(Context context, String name) {
        super(context, name, null, DATABASE_VERSION);
        this.DATABASE_NAME = name;
    }

    /**
     * Needs the device constructor, since it reads bmDevice. Resets the pointer to 0 and the last
     * download to "N/A" but keeps name, version, mode and thresholds. It then deletes every data
     * row outside any transaction.
     */
    public final void clear() {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues row = new ContentValues();
        row.put(KEY_ADDR, this.bmDevice.getAddress());
        row.put(KEY_LAST_POINTER, Integer.valueOf(0));
        row.put(KEY_LAST_DOWNLOAD, "N/A");
        db.update("info", row, "address=?", new String[]{getAddress()});
        db.delete("data", null, null);
    }

    /**
     * Wakes waitForDownload. Both are synchronized on this instance, so the downloader must call
     * it on the same database object.
     */
    public final synchronized void completedNotifyAll() {
        notifyAll();
    }

    /**
     * Each line runs its own query on the info row, so a missing row makes this throw partway
     * through filling the adapter.
     */
    public void displayAsInfo(ArrayAdapter<String> info) {
        info.clear();
        info.add("Name: " + getName());
        info.add("Address: " + getDatabaseName());
        info.add("Version: " + getVersion());
        info.add("Last downloaded: " + getLastDownloadDate());
        info.add("");
        info.add("Number of records: " + getDataCount());
        info.notifyDataSetChanged();
    }

    /**
     * Chooses the downloader command. With clearing it is "*logall" after clear(), otherwise it
     * resumes from the stored pointer (pointer 250 gives "*logall250"). An empty columns array
     * returns before anything is sent. Then waits for the downloader and stores its records, one
     * data row per record (columns in the order of the records' values, time = startFromDate plus
     * index * interval), and in the info row the new pointer, the download time and the
     * thresholds. A download that ends before the log's end stores nothing.
     */
    public final DownloadState downloadData(UartService uartService, BMDownloader bmDownloader, String[] columns, boolean clearDataOnComplete, String startFromDate) throws UnsupportedEncodingException {
        int lastPointer;
        String.format("%s.downloadData", TAG);
        if (columns.length < 1) {
            return DownloadState.FAILURE_NOT_DEFINED;
        }

        // Read before clear() runs, because clear() resets the stored pointer to 0.
        lastPointer = getLastPointer();
        // Has no milliseconds, and serves both record times and the last-download stamp.
        SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);
        Calendar cal = Calendar.getInstance();

        bmDownloader.clear(true);
        bmDownloader.command = "*logall";

        if (clearDataOnComplete) {
            clear();
        } else {
            // Resume from the last stored log pointer
            bmDownloader.command = String.format(Locale.UK, "*logall%d", lastPointer);
        }

        UartSender.send(uartService, bmDownloader.command);

        // Blocks the calling thread until the downloader reports it is no longer downloading.
        waitForDownload(bmDownloader);
        if (!bmDownloader.isComplete()) {
            return DownloadState.FAILURE_INCOMPLETE;
        }
        // Stored on the helper so that the record loop below reads it through getLoggingInterval.
        setLoggingInterval(bmDownloader.getLoggingInterval());
        // startFromDate is the device's reference date as BMDevice.getReferenceDate gives it, or
        // "null" when the device never sent one; records then get no time.
        Date referenceDate;
        try {
            // Expects a year, a three-letter month name, a day and hours:minutes. Any text that
            // fails to parse gives a null date, so rows get no time.
            referenceDate = new SimpleDateFormat("yyyy-MMM-dd HH:mm", Locale.UK).parse(startFromDate);
        } catch (ParseException e) {
            referenceDate = null;
        }
        // Record rows and the info update commit together. If any of them throws, none is kept,
        // but the earlier clear() has already taken effect.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (BMDownloader.Record record : bmDownloader.getRecords()) {
                ContentValues row = new ContentValues();
                row.put(KEY_INDEX, Integer.valueOf(record.index));
                // Pairs columns[i] with values[i] up to the shorter of the two. For example, three
                // columns with two values leave the third column unset.
                for (int i = 0; i < columns.length && i < record.values.length; i++) {
                    addToValues(row, columns[i], record.values[i]);
                }
                if (referenceDate != null) {
                    row.put(KEY_TIME, getTimeStampForRecord(record.index, getLoggingInterval(), referenceDate, cal, formatter1));
                }
                // A record whose log_index already exists replaces the old row, so overlapping
                // resumed downloads overwrite rather than fail.
                db.insertWithOnConflict("data", null, row, SQLiteDatabase.CONFLICT_REPLACE);
            }
            ContentValues info = new ContentValues();
            // Becomes the starting point of the next download that does not clear first.
            info.put(KEY_LAST_POINTER, Integer.valueOf(bmDownloader.getLastPointer()));
            info.put(KEY_LAST_DOWNLOAD, formatter1.format(new Date()));
            // Uses the mode stored in the info row at creation, not a freshly read device mode.
            info.put(KEY_THRESHOLDS, getThresholdsAsString(bmDownloader, getMode()));
            db.update("info", info, "address=?", new String[]{getAddress()});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return DownloadState.SUCCESS;
    }

    /**
     * Puts one named value into the row, and the subclass decides which names it accepts and any
     * scaling. Implementations return the same ContentValues they were given.
     */
    public abstract ContentValues addToValues(ContentValues contentValues, String str, double d);

    /**
     * Subclasses supply their columns, the clear flag and the reference date to the final
     * downloadData.
     */
    public abstract DownloadState downloadData(UartService uartService, BMDownloader bmDownloader) throws UnsupportedEncodingException;

    public final String getAddress() {
        return this.DATABASE_NAME;
    }

    /**
     * Returns a cursor already on the first match, which the caller must close. With no match, the
     * cursor is empty and reading a column throws.
     */
    public final Cursor getCursor(String table, String field, String value, String[] columns) {
        Cursor cursor = getReadableDatabase().query(table, columns, field + "=?", new String[]{value}, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public final Cursor getCursorHead(String table) {
        Cursor cursor = getReadableDatabase().query(table, new String[]{"*"}, null, null, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public final int getDataCount() {
        // Counts data rows without loading them.
        return (int) DatabaseUtils.longForQuery(getReadableDatabase(), "SELECT COUNT(*) FROM data", null);
    }

    public final String getLastDownloadDate() {
        Cursor cursor = getCursor("info", "address", this.DATABASE_NAME, new String[]{"address", KEY_NAME, KEY_VERS, KEY_LAST_POINTER, KEY_MODE, KEY_LAST_DOWNLOAD, KEY_THRESHOLDS});
        String str = cursor.getString(5);
        cursor.close();
        return str;
    }

    public final int getLastPointer() {
        Cursor cursor = getCursor("info", "address", this.DATABASE_NAME, new String[]{"address", KEY_NAME, KEY_VERS, KEY_LAST_POINTER, KEY_MODE, KEY_LAST_DOWNLOAD, KEY_THRESHOLDS});
        // The column is INTEGER but is read as text and parsed, so a null value would throw here.
        int parseInt = Integer.parseInt(cursor.getString(3));
        cursor.close();
        return parseInt;
    }

    public int getLoggingInterval() {
        return loggingInterval;
    }

    public final byte getMode() {
        Cursor cursor = getCursor("info", "address", this.DATABASE_NAME, new String[]{"address", KEY_NAME, KEY_VERS, KEY_LAST_POINTER, KEY_MODE, KEY_LAST_DOWNLOAD, KEY_THRESHOLDS});
        // Parsed as a byte, so a stored mode outside -128..127 throws NumberFormatException.
        byte parseByte = Byte.parseByte(cursor.getString(4));
        cursor.close();
        return parseByte;
    }

    public final String getName() {
        Cursor cursor = getCursor("info", "address", this.DATABASE_NAME, new String[]{"address", KEY_NAME, KEY_VERS, KEY_LAST_POINTER, KEY_MODE, KEY_LAST_DOWNLOAD, KEY_THRESHOLDS});
        String str = cursor.getString(1);
        cursor.close();
        return str;
    }

    public final String getTempUnits() {
        // Reports Fahrenheit when the stored mode is 100 or above.
        return isInFahrenheit() ? "°F" : "°C";
    }

    public final double[] getThresholds() {
        Cursor cursor = getCursor("info", "address", this.DATABASE_NAME, new String[]{"address", KEY_NAME, KEY_VERS, KEY_LAST_POINTER, KEY_MODE, KEY_LAST_DOWNLOAD, KEY_THRESHOLDS});
        String str = cursor.getString(6);
        cursor.close();
        // A null or empty column, as in a row never downloaded into, gives an empty array.
        if (str == null || str.equals("")) {
            return new double[0];
        }
        // Reverses getThresholdsAsString: "21.5,55.0" gives {21.5, 55.0}.
        String[] values = str.split(",");

        double values_double[] = new double[values.length];

        for (int i = 0; i < values.length; i++) {
            values_double[i] = Double.parseDouble(values[i]);
        }

        return values_double;
    }

    public final byte getVersion() {
        Cursor cursor = getCursor("info", "address", this.DATABASE_NAME, new String[]{"address", KEY_NAME, KEY_VERS, KEY_LAST_POINTER, KEY_MODE, KEY_LAST_DOWNLOAD, KEY_THRESHOLDS});
        byte parseByte = Byte.parseByte(cursor.getString(2));
        cursor.close();
        return parseByte;
    }

    public final boolean isInFahrenheit() {
        // The comparison is on a byte, so only modes 100 to 127 count as Fahrenheit.
        return getMode() >= (byte) 100;
    }

    @Override
    public Iterator<Cursor> iterator() {
        return new BMDatabaseIterator();
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        String.format("%s.onCreate", new Object[]{TAG});
        sqLiteDatabase.execSQL(CREATE_TABLE_INFO);
        sqLiteDatabase.execSQL(this.CREATE_TABLE_DATA + ")");
        if (this.bmDevice != null) {
            ContentValues row = new ContentValues();
            row.put(KEY_ADDR, this.bmDevice.getAddress());
            row.put(KEY_NAME, this.bmDevice.getName());
            row.put(KEY_VERS, Byte.valueOf(this.bmDevice.getVersion()));
            row.put(KEY_LAST_POINTER, Integer.valueOf(0));
            row.put(KEY_MODE, Byte.valueOf(this.bmDevice.getMode()));
            row.put(KEY_LAST_DOWNLOAD, "N/A");
            String.format(Locale.UK, "INSERT TABLE_INFO: %s, %s, %d, %d, %d, %s", new Object[]{this.bmDevice.getAddress(), this.bmDevice.getName(), Byte.valueOf(this.bmDevice.getVersion()), Integer.valueOf(0), Byte.valueOf(this.bmDevice.getMode()), "N/A"});
            sqLiteDatabase.insert("info", null, row);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        String.format("%s.onUpgrade", new Object[]{TAG});
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS info");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS data");
        onCreate(sqLiteDatabase);
    }

    public void setLoggingInterval(int loggingInterval) {
        this.loggingInterval = loggingInterval;
    }

    /**
     * Reads thresholds[i] with thresholdTypes[i], so the types array must be at least as long.
     * Types other than 0 to 3 are appended as raw values, so 7 becomes "7.0".
     */
    private String getThresholdsAsString(BMDownloader bmDownloader, byte mode) {
        StringBuilder sb = new StringBuilder();

        short[] thresholds = bmDownloader.getThresholds();
        int[] thresholdsTypes = bmDownloader.getThresholdTypes();

        for (int i = 0; i < thresholds.length; i++) {

            double thresholdValue = (double) thresholds[i];

            switch (thresholdsTypes[i]) {
                case 0:
                    // Thresholds of type 0 are left out
                    continue;
                case 1:
                case 3:
                    // Converted to Fahrenheit when the device mode is 100 or above
                    if (mode >= 100) {
                        thresholdValue = (thresholdValue * 1.8) + 320.0;
                    }
                    // no break here!
                case 2:
                    // Types 1 and 3 fall through to here, so a Fahrenheit value is also divided.
                    // Raw 215 in mode 100 gives (215*1.8+320)/10 = 70.7, and in mode 0 gives 21.5.
                    // Type 2 raw 550 gives 55.0.
                    thresholdValue = thresholdValue / 10.0;
                    break;
            }

            sb.append(thresholdValue);
            sb.append(",");
        }

        // Drops the trailing comma, while an empty builder stays empty, and getThresholds reads
        // that back as no thresholds.
        sb = (sb.length() == 0) ? sb : new StringBuilder(sb.substring(0, sb.length() - 1));

        return sb.toString();
    }

    /**
     * Calendar field 13 is SECOND, so index 3 at interval 60 gives the reference date plus 180 s.
     * The caller's calendar and formatter are reused for every record.
     */
    private String getTimeStampForRecord(int index, int loggingInterval, Date referenceDate, Calendar cal, SimpleDateFormat formatter1) {
        cal.setTime(referenceDate);
        cal.add(13, index * loggingInterval);
        return formatter1.format(cal.getTime());
    }

    /**
     * Re-checks at least every 10 s even without a notify. An interrupt is printed and the loop
     * keeps waiting.
     */
    private synchronized void waitForDownload(BMDownloader bmDownloader) {
        while (bmDownloader.isDownloading()) {
            try {
                wait(10000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
