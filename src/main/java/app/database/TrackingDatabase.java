/*
 * Stores location fixes, motion summaries and system events in an SQLite database on Android, and
 * reads them back as row objects. TrackingDatabase owns one SQLiteDatabase handle, opened through
 * its inner DatabaseHelper. Every inner Table subclass runs its SQL against that shared handle and
 * formats values with the owning logger's locale and time helper. Each table's Column objects
 * supply the names used in the CREATE TABLE statements and the ContentValues keys, and the query
 * overrides of the three log tables refresh their cached cursor indexes for each new cursor.
 * Inserts that leave LogID null get a negative timestamp written back in a second update. Any
 * schema version change drops every table and recreates the three log tables empty.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.location.LocationManager;

import app.database.AppLogger.MotionMonitor.MotionInfo;

import java.sql.Timestamp;

/**
 * Holds the logger it was built with, the database handle and one instance of each table class.
 * The table fields are built by their initializers before the constructor body runs, so the
 * helper's callbacks can already read their column names.
 */
public class TrackingDatabase {
    /**
     * Owning logger, shared by all inner tables: supplies the locale for every formatted SQL
     * string, privacyGroups, device.tmmId, logState and logError.
     */
    public AppLogger app;
    /**
     * Time helper taken from the logger at construction. It formats Timestamp columns as text and
     * supplies the current time for fallback LogIDs.
     */
    public DateUtils timeHelper;

    /**
     * Opens the database, creating or migrating it as needed. getWritableDatabase may call
     * onCreate, onUpgrade or onDowngrade and then onOpen, and each of these stores the handle in
     * database before it is assigned here again. A first failure is retried once. A second failure
     * goes to the outer catch, which logs it instead of throwing.
     */
    public TrackingDatabase(AppLogger app1) {
        // Prefix for errors logged from the constructor.
        String TAG = "LevLib_Sqlite" + " NEW: ";

        try {
            this.app = app1;
            this.timeHelper = app1.timeHelper;

            // The helper is built from the logger's application context. Because it is an inner
            // class, its callbacks write straight into this instance's database field.
            SQLiteOpenHelper dbHelper = new DatabaseHelper(this.app.getApplicationContext());
            try {
                this.database = dbHelper.getWritableDatabase();
            } catch (Exception ignored) {
                // The same call repeated once; if it throws again, the exception reaches the outer
                // catch.
                this.database = dbHelper.getWritableDatabase();
            }
        } catch (Exception e) {
            // Errors are logged, not rethrown, so the caller still gets an instance even though
            // database may be left null.
            this.app.logError(TAG, e, null);
        }
    }

    /**
     * Base for one SQLite table. It is an inner class, so every instance works through the outer
     * database and app. Subclasses set tableName in their constructors and declare Column fields,
     * while the generic query, delete and dropTable work on any table name.
     */
    public class Table {
        /**
         * Placeholder name: the field initializer runs first, then each subclass constructor
         * replaces it.
         */
        public String tableName = "TableClass";
        /**
         * Every table that onCreate builds declares _id INTEGER PRIMARY KEY, which SQLite makes an
         * alias of the rowid. So where clauses written as RowID=n and as _id=n select the same
         * row.
         */
        public Column idColumn = new Column("_id");

        /**
         * Base for the typed rows. rowId holds the _id read from a cursor or returned by an
         * insert, and the location and system inserts set it to null when they fail.
         */
        public class Row {
            public Long rowId;
        }

        /**
         * Pairs a column name with a cached cursor index. The same Column object is reused for
         * every cursor of its table, so the cached index is only right for cursors with the layout
         * it was resolved from.
         */
        public class Column {
            public String name;
            /**
             * -1 means unresolved. getField looks the index up on first use, and the query
             * overrides overwrite it for each new cursor.
             */
            public int index = -1;

            public Column(String name1) {
                this.name = name1;
            }
        }

        /**
         * Reads the column at the cursor's current row and chooses the getter from SQLite's
         * storage type of that cell: BLOB gives byte[], FLOAT a Double, INTEGER a Long and STRING
         * a String. A NULL cell, a column the cursor lacks, or any exception gives null. For
         * example, a REAL cell holding 51.5 returns the Double 51.5, and callers cast to the type
         * they stored. The cursor must already be on a row.
         */
        public Object getField(Column fieldColumn, Cursor cursor) {
            String TAG = String.format(app.locale, "%s.%s.getField(%s): ", "LevLib_Sqlite", tableName, fieldColumn.name);
            Object o = null;
            try {
                // The lookup runs only while the cached index is -1. getColumnIndex returns -1 for
                // an unknown name, so a missing column is looked up again on every call.
                if (fieldColumn.index == -1) {
                    fieldColumn.index = cursor.getColumnIndex(fieldColumn.name);
                }
                if (fieldColumn.index != -1) {
                    int fieldType = cursor.getType(fieldColumn.index);
                    if (fieldType == Cursor.FIELD_TYPE_BLOB) {
                        o = cursor.getBlob(fieldColumn.index);
                    } else if (fieldType == Cursor.FIELD_TYPE_FLOAT) {
                        o = cursor.getDouble(fieldColumn.index);
                    } else if (fieldType == Cursor.FIELD_TYPE_INTEGER) {
                        o = cursor.getLong(fieldColumn.index);
                    } else if (fieldType == Cursor.FIELD_TYPE_STRING) {
                        o = cursor.getString(fieldColumn.index);
                    }
                }
            } catch (Exception ignored) {
            }
            return o;
        }

        /**
         * Stores a String or SQL NULL. Any non-null value that is not a String makes the cast
         * throw ClassCastException to the caller.
         */
        public void putStringOrNull(ContentValues contentValues, String column, Object value) {
            if (value != null) {
                contentValues.put(column, (String) value);
            } else {
                contentValues.putNull(column);
            }
        }

        /**
         * Same as putStringOrNull, but a non-null value must be a Long; an Integer would throw
         * ClassCastException.
         */
        public void putLongOrNull(ContentValues contentValues, String column, Object value) {
            if (value != null) {
                contentValues.put(column, (Long) value);
            } else {
                contentValues.putNull(column);
            }
        }

        /**
         * Same pattern for Double; a non-null value of any other type throws ClassCastException.
         */
        public void putDoubleOrNull(ContentValues contentValues, String column, Object value) {
            if (value != null) {
                contentValues.put(column, (Double) value);
            } else {
                contentValues.putNull(column);
            }
        }

        /**
         * Builds and runs SELECT *, leaving out any clause whose argument is null or empty.
         * Non-empty arguments are pasted in as given, with no bind arguments, so they must be
         * complete SQL fragments. Example: query("motionDetected <> 0", "RowID DESC", "1") on
         * MotionLog runs SELECT * FROM MotionLog WHERE ( motionDetected <> 0 ) ORDER BY RowID DESC
         * LIMIT 1. The caller owns the returned cursor and must close it.
         */
        public Cursor query(String where, String orderBy, String limit) {
            StringBuilder sql = new StringBuilder("SELECT * FROM ").append(tableName);
            if (!(where == null || where.equals(""))) {
                sql.append(" WHERE ( ").append(where).append(" )");
            }
            if (!(orderBy == null || orderBy.equals(""))) {
                sql.append(" ORDER BY ").append(orderBy);
            }
            if (!(limit == null || limit.equals(""))) {
                sql.append(" LIMIT ").append(limit);
            }
            return database.rawQuery(sql.toString(), null);
        }

        /**
         * Deletes the rows matching the raw where clause and returns how many were removed. With a
         * null clause, SQLiteDatabase.delete removes every row.
         */
        public int delete(String whereClause) {
            return database.delete(tableName, whereClause, null);
        }

        /**
         * IF EXISTS lets onUpgrade drop tables that onCreate never built, such as the name-only
         * tables below, without throwing.
         */
        public void dropTable() {
            StringBuilder sql = new StringBuilder("DROP TABLE IF EXISTS ").append(tableName);
            database.execSQL(sql.toString());
        }
    }

    /**
     * The single LocationLog instance, used both by the helper's schema code and by callers.
     */
    public LocationLogTable locationLog = new LocationLogTable();

    /**
     * LocationLog table: turns android Location fixes into LocationLogRow objects, stores them and
     * reads them back. The column SQL types are fixed in DatabaseHelper.onCreate.
     */
    public class LocationLogTable extends Table {
        public LocationLogTable() {
            tableName = "LocationLog";
        }

        /**
         * These Column objects hold the exact SQL names used by onCreate, insert and the cursor
         * lookups.
         */
        public Column logId = new Column("LogID");
        public Column regGroupId = new Column("RegGroupID");
        public Column intLocationProvider = new Column("IntLocationProvider");
        public Column locationProvider = new Column("LocationProvider");
        public Column latitude = new Column("Latitude");
        public Column longitude = new Column("Longitude");
        public Column altitude = new Column("Altitude");
        public Column accuracy = new Column("Accuracy");
        public Column bearing = new Column("Bearing");
        public Column speed = new Column("Speed");
        public Column locTimeMs = new Column("LocTime_ms");
        public Column locTimeUtc = new Column("LocTimeUTC");
        public Column privacyGroups = new Column("PrivacyGroups");
        public Column motionRowId = new Column("MotionRowID");

        /**
         * fixTimeMs has no column of its own: insert never writes it and rowFromCursor never fills
         * it.
         */
        public class LocationLogRow extends Row {
            public Long logId, regGroupId, intLocationProvider;
            public String locationProvider;
            public Double latitude, longitude, altitude, accuracy, bearing, speed;
            public Long fixTimeMs, locTimeMs;
            public Timestamp locTimeUtc;
            public String privacyGroups;
            public Long motionRowId;

            /**
             * Copies the fields one by one, so the Timestamp in locTimeUtc is shared between both
             * rows. rowId is not copied, so the copy starts with rowId null.
             */
            public LocationLogRow copy() {
                LocationLogRow copy = new LocationLogRow();
                copy.logId = logId;
                copy.regGroupId = regGroupId;
                copy.intLocationProvider = intLocationProvider;
                copy.locationProvider = locationProvider;
                copy.latitude = latitude;
                copy.longitude = longitude;
                copy.altitude = altitude;
                copy.accuracy = accuracy;
                copy.bearing = bearing;
                copy.speed = speed;
                copy.fixTimeMs = fixTimeMs;
                copy.locTimeMs = locTimeMs;
                copy.locTimeUtc = locTimeUtc;
                copy.privacyGroups = privacyGroups;
                copy.motionRowId = motionRowId;
                return copy;
            }
        }

        /**
         * Turns a Location into an unsaved row. Measurements the fix lacks are stored as null
         * rather than zero, and the fix time fills fixTimeMs, locTimeMs and locTimeUtc. logId is
         * set to -1, which is non-null, so insert keeps it and skips the fallback LogID. If
         * anything throws, the error is logged and the partly filled row is returned.
         */
        public LocationLogRow rowFromLocation(Location location, Long logId) {
            String TAG = String.format(app.locale, "%s.%s.getrowClassFromLocation: ", "LevLib_Sqlite", "LocationLogTableClass");
            LocationLogRow l = null;
            try {
                l = new LocationLogRow();
                l.logId = -1L;
                l.regGroupId = null;
                l.locationProvider = location.getProvider();
                // Provider code: network gives 1, gps gives 2, and any other provider name gives
                // 0. A null provider makes equals throw, which ends in the catch.
                l.intLocationProvider = l.locationProvider.equals(LocationManager.NETWORK_PROVIDER) ? 1L :
                        (l.locationProvider.equals(LocationManager.GPS_PROVIDER) ? 2L : 0L);
                l.latitude = location.getLatitude();
                l.longitude = location.getLongitude();
                l.altitude = location.hasAltitude() ? location.getAltitude() : null;
                // Accuracy, bearing and speed are floats on Location; they are widened to double
                // to fit the Double fields and the REAL columns.
                l.accuracy = location.hasAccuracy() ? (double) location.getAccuracy() : null;
                l.bearing = location.hasBearing() ? (double) location.getBearing() : null;
                l.speed = location.hasSpeed() ? (double) location.getSpeed() : null;
                l.fixTimeMs = location.getTime();
                l.locTimeMs = location.getTime();
                l.locTimeUtc = new Timestamp(location.getTime());
                // privacyGroups comes from the logger's current value, not from the fix.
                l.privacyGroups = app.privacyGroups;
                l.motionRowId = null;
            } catch (Exception e) {
                app.logError(TAG, e, null);
            }
            return l;
        }

        /**
         * Builds a row from the cursor's current position through getField, using the indexes set
         * by this class's query. Nullable INTEGER columns stay null, except intLocationProvider,
         * which becomes 0 when NULL. privacyGroups is taken from the logger rather than the stored
         * column, and locTimeUtc is rebuilt from LocTime_ms instead of the LocTimeUTC text. On any
         * exception the error is logged and the row keeps only the fields assigned before it.
         */
        public LocationLogRow rowFromCursor(Cursor cursor) {
            String TAG = String.format(app.locale, "%s.%s.getrowClassFromSelect(rs): ", "LevLib_Sqlite", "LocationLogTableClass");
            LocationLogRow l = null;
            try {
                l = new LocationLogRow();
                l.rowId = (Long) getField(idColumn, cursor);
                l.logId = getField(logId, cursor) != null ? (Long) getField(logId, cursor) : null;
                l.regGroupId = getField(regGroupId, cursor) != null ? (Long) getField(regGroupId, cursor) : null;
                l.intLocationProvider = getField(intLocationProvider, cursor) != null ? (Long) getField(intLocationProvider, cursor) : 0L;
                // A NULL LocationProvider makes toString throw, which jumps to the catch and
                // leaves the fields after it unset.
                l.locationProvider = getField(locationProvider, cursor).toString();
                l.latitude = (Double) getField(latitude, cursor);
                l.longitude = (Double) getField(longitude, cursor);
                l.altitude = (Double) getField(altitude, cursor);
                l.accuracy = (Double) getField(accuracy, cursor);
                l.bearing = (Double) getField(bearing, cursor);
                l.speed = (Double) getField(speed, cursor);
                l.locTimeMs = (Long) getField(locTimeMs, cursor);
                // A NULL LocTime_ms fails to unbox here and reaches the catch the same way.
                l.locTimeUtc = new Timestamp(l.locTimeMs);
                l.privacyGroups = app.privacyGroups;
                l.motionRowId = (Long) getField(motionRowId, cursor);
            } catch (Exception e) {
                app.logError(TAG, e, null);
            }
            return l;
        }

        /**
         * Writes every mapped column of the row and returns the new rowid, or -1 when
         * SQLiteDatabase.insert fails. This method has no catch, so a value of the wrong type or a
         * null row throws to the caller. The row's rowId is set to the new id, or to null on
         * failure.
         */
        public Long insert(LocationLogRow logRow) {
            ContentValues contentValues = new ContentValues();
            Long id;

            putLongOrNull(contentValues, logId.name, logRow.logId);
            putLongOrNull(contentValues, regGroupId.name, logRow.regGroupId);
            putLongOrNull(contentValues, intLocationProvider.name, logRow.intLocationProvider);
            putStringOrNull(contentValues, locationProvider.name, logRow.locationProvider);
            putDoubleOrNull(contentValues, latitude.name, logRow.latitude);
            putDoubleOrNull(contentValues, longitude.name, logRow.longitude);
            putDoubleOrNull(contentValues, altitude.name, logRow.altitude);
            putDoubleOrNull(contentValues, accuracy.name, logRow.accuracy);
            putDoubleOrNull(contentValues, bearing.name, logRow.bearing);
            putDoubleOrNull(contentValues, speed.name, logRow.speed);
            putLongOrNull(contentValues, locTimeMs.name, logRow.locTimeMs);
            // The Timestamp is stored as the text that formatTimestampDefaultTs returns.
            putStringOrNull(contentValues, locTimeUtc.name, timeHelper.formatTimestampDefaultTs(logRow.locTimeUtc));
            // The PrivacyGroups column gets the logger's current value, not logRow.privacyGroups.
            putStringOrNull(contentValues, privacyGroups.name, app.privacyGroups);
            putLongOrNull(contentValues, motionRowId.name, logRow.motionRowId);
            logRow.rowId = database.insert(tableName, null, contentValues);
            id = logRow.rowId;
            // A fallback LogID is written only when the row arrived with logId null. It is minus
            // the current epoch milliseconds, so at 5000 ms it becomes -5000, and it is applied in
            // a second statement that targets the row by RowID, the alias of _id.
            if (id > -1) {
                if (logRow.logId == null) {
                    logRow.logId = -timeHelper.currentTimestamp().getTime();
                    ContentValues logUpdateValues = new ContentValues();
                    putLongOrNull(logUpdateValues, logId.name, logRow.logId);
                    database.update(tableName, logUpdateValues, String.format(app.locale, "RowID=%d", logRow.rowId), null);
                }
            } else {
                // On a failed insert, rowId is cleared to null and -1 is still returned.
                logRow.rowId = null;
            }
            return id;
        }

        /**
         * Overwrites LogID on the row whose _id is rowId0 and returns true only if at least one
         * row changed. A null rowId0 formats as _id=null, which matches no row and gives false.
         * Errors are logged and also give false.
         */
        public boolean update(Long rowId0, Long logId0) {
            String TAG = String.format(app.locale, "%s.%s.Update: ", "LevLib_Sqlite", "LocationLogTableClass");
            boolean updateSuccess = false;
            try {
                ContentValues values = new ContentValues();
                values.put(logId.name, logId0);
                if (database.update(tableName, values, String.format(app.locale, "_id=%d", rowId0), null) > 0) {
                    updateSuccess = true;
                }
            } catch (Exception e) {
                app.logError(TAG, e, null);
            }
            return updateSuccess;
        }

        /**
         * Same pattern for MotionRowID; a null motionRowId0 writes SQL NULL through putLongOrNull.
         */
        public boolean updateMotionRowId(Long rowId0, Long motionRowId0) {
            String TAG = String.format(app.locale, "%s.%s.UpdateMotionRowIDbyRowID: ", "LevLib_Sqlite", "LocationLogTableClass");
            boolean updateSuccess = false;
            try {
                ContentValues contentValues = new ContentValues();
                putLongOrNull(contentValues, motionRowId.name, motionRowId0);
                if (database.update(tableName, contentValues, String.format(app.locale, "_id=%d", rowId0), null) > 0) {
                    updateSuccess = true;
                }
            } catch (Exception e) {
                app.logError(TAG, e, null);
            }
            return updateSuccess;
        }

        @Override
        public Cursor query(String where, String orderBy, String limit) {
            Cursor cursor = super.query(where, orderBy, limit);
            idColumn.index = cursor.getColumnIndex(idColumn.name);
            logId.index = cursor.getColumnIndex(logId.name);
            regGroupId.index = cursor.getColumnIndex(regGroupId.name);
            intLocationProvider.index = cursor.getColumnIndex(intLocationProvider.name);
            locationProvider.index = cursor.getColumnIndex(locationProvider.name);
            latitude.index = cursor.getColumnIndex(latitude.name);
            longitude.index = cursor.getColumnIndex(longitude.name);
            altitude.index = cursor.getColumnIndex(altitude.name);
            accuracy.index = cursor.getColumnIndex(accuracy.name);
            bearing.index = cursor.getColumnIndex(bearing.name);
            speed.index = cursor.getColumnIndex(speed.name);
            locTimeMs.index = cursor.getColumnIndex(locTimeMs.name);
            locTimeUtc.index = cursor.getColumnIndex(locTimeUtc.name);
            privacyGroups.index = cursor.getColumnIndex(privacyGroups.name);
            motionRowId.index = cursor.getColumnIndex(motionRowId.name);
            return cursor;
        }

        @Override
        public int delete(String whereClause) {
            return database.delete(tableName, whereClause, null);
        }
    }

    /**
     * The single MotionLog instance.
     */
    public MotionLogTable motionLog = new MotionLogTable();

    /**
     * MotionLog table: one row for each MotionInfo summary, holding the per-axis xAvg to gStd
     * statistics, the motion flags and a TrackRowID that callers can set later with
     * updateTrackRowId.
     */
    public class MotionLogTable extends Table {
        public MotionLogTable() {
            tableName = "MotionLog";
        }

        public Column logId = new Column("LogID");
        public Column logEpochMs = new Column("LogEpoch_ms");
        public Column logTimestampUtc = new Column("LogTimestampUTC");
        public Column tmmId = new Column("TMM_ID");
        public Column accuracy = new Column("Accuracy");
        public Column maxRange = new Column("maxRange");
        public Column resolution = new Column("Resolution");
        public Column sampleCount = new Column("nSamples");
        public Column xAvg = new Column("xAvg");
        public Column yAvg = new Column("yAvg");
        public Column zAvg = new Column("zAvg");
        public Column gAvg = new Column("gAvg");
        public Column xStd = new Column("xStd");
        public Column yStd = new Column("yStd");
        public Column zStd = new Column("zStd");
        public Column gStd = new Column("gStd");
        public Column motionTime = new Column("MotionTime");
        public Column motionTimeMs = new Column("MotionTime_ms");
        public Column motionTimeUtc = new Column("MotionTimeUTC");
        public Column motionSummary = new Column("motionSummary");
        public Column motionDetected = new Column("motionDetected");
        public Column motionState = new Column("motionState");
        public Column motionStateStr = new Column("motionStateStr");
        public Column motionChart = new Column("motionChart");
        public Column trackRowId = new Column("TrackRowID");

        /**
         * Mirrors every MotionLog column. The three Timestamp fields are stored as formatted text
         * and rebuilt from the millisecond columns on read.
         */
        public class MotionLogRow extends Row {
            public Long logId;
            public Long logEpochMs;
            public Timestamp logTimestampUtc;
            public Long tmmId;
            public Long accuracy;
            public Double maxRange, resolution;
            public Long sampleCount;
            public Double xAvg, yAvg, zAvg, gAvg, xStd, yStd, zStd, gStd;
            public Timestamp motionTime;
            public Long motionTimeMs;
            public Timestamp motionTimeUtc;
            public String motionSummary;
            public Long motionDetected, motionState;
            public String motionStateStr;
            public String motionChart;
            public Long trackRowId;

            /**
             * Fills this row in place from motionInfo and returns this. logEpochMs,
             * logTimestampUtc, motionTime and motionTimeUtc all come from the single motionTimeMs,
             * so they hold the same instant. logId is reset to -1 and trackRowId to null. On an
             * exception the error is logged and this is returned with the fields set before the
             * failure.
             */
            public MotionLogRow fromMotionInfo(MotionInfo motionInfo, Long tmmId0) {
                String TAG = String.format(app.locale, "%s.%s.getrowClassFromMotionInfo: ", "LevLib_Sqlite", "MotionLogTableClass");
                try {
                    logId = -1L;
                    logEpochMs = motionInfo.motionTimeMs;
                    logTimestampUtc = new Timestamp(motionInfo.motionTimeMs);
                    tmmId = tmmId0;
                    accuracy = motionInfo.accuracy;
                    maxRange = motionInfo.maxRange;
                    resolution = motionInfo.resolution;
                    sampleCount = motionInfo.sampleCount;
                    xAvg = motionInfo.xAvg;
                    yAvg = motionInfo.yAvg;
                    zAvg = motionInfo.zAvg;
                    gAvg = motionInfo.gAvg;
                    xStd = motionInfo.xStd;
                    yStd = motionInfo.yStd;
                    zStd = motionInfo.zStd;
                    gStd = motionInfo.gStd;
                    motionTime = new Timestamp(motionInfo.motionTimeMs);
                    motionTimeMs = motionInfo.motionTimeMs;
                    motionTimeUtc = new Timestamp(motionInfo.motionTimeMs);
                    motionSummary = motionInfo.motionSummary;
                    motionDetected = motionInfo.motionDetected;
                    // motionState is converted to long before being boxed into the Long field.
                    motionState = (long) motionInfo.motionState;
                    motionStateStr = motionInfo.motionStateStr;
                    motionChart = motionInfo.motionChart;
                    trackRowId = null;
                } catch (Exception e) {
                    app.logError(TAG, e, null);
                }
                return this;
            }
        }

        /**
         * Builds a row with every number 0, every string empty and every timestamp at the epoch;
         * only tmmId comes from the argument. Unlike fromMotionInfo, trackRowId is 0 rather than
         * null.
         */
        public MotionLogRow newEmptyRow(Long tmmId0) {
            String TAG = String.format(app.locale, "%s.%s.getrowClassFromNothing: ", "LevLib_Sqlite", "MotionLogTableClass");
            MotionLogRow m = null;
            try {
                m = new MotionLogRow();
                m.logId = -1L;
                m.logEpochMs = 0L;
                m.logTimestampUtc = new Timestamp(0L);
                m.tmmId = tmmId0;
                m.accuracy = 0L;
                m.maxRange = 0d;
                m.resolution = 0d;
                m.sampleCount = 0L;
                m.xAvg = 0d;
                m.yAvg = 0d;
                m.zAvg = 0d;
                m.gAvg = 0d;
                m.xStd = 0d;
                m.yStd = 0d;
                m.zStd = 0d;
                m.gStd = 0d;
                m.motionTime = new Timestamp(0L);
                m.motionTimeMs = 0L;
                m.motionTimeUtc = new Timestamp(0L);
                m.motionSummary = "";
                m.motionDetected = 0L;
                m.motionState = 0L;
                m.motionStateStr = "";
                m.motionChart = "";
                m.trackRowId = 0L;
            } catch (Exception e) {
                app.logError(TAG, e, null);
            }
            return m;
        }

        /**
         * Reads the current cursor row. The Timestamp fields are rebuilt from LogEpoch_ms and
         * MotionTime_ms, and the stored text columns LogTimestampUTC, MotionTime and MotionTimeUTC
         * are never read. A NULL in either millisecond column, or in motionSummary, motionStateStr
         * or motionChart (read through toString), throws. The catch then returns the row filled up
         * to that point.
         */
        public MotionLogRow rowFromCursor(Cursor cursor) {
            String TAG = String.format(app.locale, "%s.%s.getrowClassFromSelect(rs): ", "LevLib_Sqlite", "MotionLogTableClass");
            MotionLogRow m = null;
            try {
                m = new MotionLogRow();
                m.rowId = (Long) getField(idColumn, cursor);
                m.logId = (Long) getField(logId, cursor);
                m.logEpochMs = (Long) getField(logEpochMs, cursor);
                m.logTimestampUtc = new Timestamp(m.logEpochMs);
                m.tmmId = (Long) getField(tmmId, cursor);
                m.accuracy = (Long) getField(accuracy, cursor);
                m.maxRange = (Double) getField(maxRange, cursor);
                m.resolution = (Double) getField(resolution, cursor);
                m.sampleCount = (Long) getField(sampleCount, cursor);
                m.xAvg = (Double) getField(xAvg, cursor);
                m.yAvg = (Double) getField(yAvg, cursor);
                m.zAvg = (Double) getField(zAvg, cursor);
                m.gAvg = (Double) getField(gAvg, cursor);
                m.xStd = (Double) getField(xStd, cursor);
                m.yStd = (Double) getField(yStd, cursor);
                m.zStd = (Double) getField(zStd, cursor);
                m.gStd = (Double) getField(gStd, cursor);
                m.motionTimeMs = (Long) getField(motionTimeMs, cursor);
                m.motionTime = new Timestamp(m.motionTimeMs);
                m.motionTimeUtc = new Timestamp(m.motionTimeMs);
                m.motionSummary = getField(motionSummary, cursor).toString();
                m.motionDetected = (Long) getField(motionDetected, cursor);
                m.motionState = (Long) getField(motionState, cursor);
                m.motionStateStr = getField(motionStateStr, cursor).toString();
                m.motionChart = getField(motionChart, cursor).toString();
                m.trackRowId = (Long) getField(trackRowId, cursor);
            } catch (Exception e) {
                app.logError(TAG, e, null);
            }
            return m;
        }

        /**
         * Builds a MotionLogRow from motionInfo with tmmId null and the given trackRowId0, inserts
         * it, and returns the new rowid, or -1 if SQLiteDatabase.insert fails. The row object is
         * local, so the returned id is all the caller gets back. logId is set to -1 first, so the
         * fallback LogID update runs only if building the row failed before that assignment.
         */
        public Long insertMotion(MotionInfo motionInfo, Long logId0, Long trackRowId0) {
            String TAG = String.format(app.locale, "%s.%s.getrowClassFromMotionInfo: ", "LevLib_Sqlite", "MotionLogTableClass");
            MotionLogRow row = null;
            Long id;
            try {
                row = new MotionLogRow();
                row.logId = -1L;
                row.logEpochMs = motionInfo.motionTimeMs;
                row.logTimestampUtc = new Timestamp(motionInfo.motionTimeMs);
                row.tmmId = null;
                row.accuracy = motionInfo.accuracy;
                row.maxRange = motionInfo.maxRange;
                row.resolution = motionInfo.resolution;
                row.sampleCount = motionInfo.sampleCount;
                row.xAvg = motionInfo.xAvg;
                row.yAvg = motionInfo.yAvg;
                row.zAvg = motionInfo.zAvg;
                row.gAvg = motionInfo.gAvg;
                row.xStd = motionInfo.xStd;
                row.yStd = motionInfo.yStd;
                row.zStd = motionInfo.zStd;
                row.gStd = motionInfo.gStd;
                row.motionTime = new Timestamp(motionInfo.motionTimeMs);
                row.motionTimeMs = motionInfo.motionTimeMs;
                row.motionTimeUtc = new Timestamp(motionInfo.motionTimeMs);
                row.motionSummary = motionInfo.motionSummary;
                row.motionDetected = motionInfo.motionDetected;
                row.motionState = (long) motionInfo.motionState;
                row.motionStateStr = motionInfo.motionStateStr;
                row.motionChart = motionInfo.motionChart;
                row.trackRowId = trackRowId0;
            } catch (Exception e) {
                app.logError(TAG, e, null);
            }

            // The keys are the same Column names that onCreate uses, so renaming a Column changes
            // the schema and the insert together.
            ContentValues contentValues = new ContentValues();
            putLongOrNull(contentValues, logId.name, row.logId);
            putLongOrNull(contentValues, logEpochMs.name, row.logEpochMs);
            // Timestamps are stored as formatted text, while LogEpoch_ms and MotionTime_ms keep
            // the numeric form that the reads and time searches use.
            putStringOrNull(contentValues, logTimestampUtc.name, timeHelper.formatTimestampDefaultTs(row.logTimestampUtc));
            putLongOrNull(contentValues, tmmId.name, row.tmmId);
            putLongOrNull(contentValues, accuracy.name, row.accuracy);
            putDoubleOrNull(contentValues, maxRange.name, row.maxRange);
            putDoubleOrNull(contentValues, resolution.name, row.resolution);
            putLongOrNull(contentValues, sampleCount.name, row.sampleCount);
            putDoubleOrNull(contentValues, xAvg.name, row.xAvg);
            putDoubleOrNull(contentValues, yAvg.name, row.yAvg);
            putDoubleOrNull(contentValues, zAvg.name, row.zAvg);
            putDoubleOrNull(contentValues, gAvg.name, row.gAvg);
            putDoubleOrNull(contentValues, xStd.name, row.xStd);
            putDoubleOrNull(contentValues, yStd.name, row.yStd);
            putDoubleOrNull(contentValues, zStd.name, row.zStd);
            putDoubleOrNull(contentValues, gStd.name, row.gStd);
            putStringOrNull(contentValues, motionTime.name, timeHelper.formatTimestampDefaultTs(row.motionTime));
            putLongOrNull(contentValues, motionTimeMs.name, row.motionTimeMs);
            putStringOrNull(contentValues, motionTimeUtc.name, timeHelper.formatTimestampDefaultTs(row.motionTimeUtc));
            putStringOrNull(contentValues, motionSummary.name, row.motionSummary);
            putLongOrNull(contentValues, motionDetected.name, row.motionDetected);
            putLongOrNull(contentValues, motionState.name, row.motionState);
            putStringOrNull(contentValues, motionStateStr.name, row.motionStateStr);
            putStringOrNull(contentValues, motionChart.name, row.motionChart);
            putLongOrNull(contentValues, trackRowId.name, row.trackRowId);
            id = database.insert(tableName, null, contentValues);
            if (id > -1) {
                row.rowId = id;
                if (row.logId == null) {
                    row.logId = -timeHelper.currentTimestamp().getTime();
                    ContentValues logUpdateValues = new ContentValues();
                    putLongOrNull(logUpdateValues, logId.name, row.logId);
                    database.update(tableName, logUpdateValues, String.format(app.locale, "RowID=%d", row.rowId), null);
                }
            } else {
                row.rowId = null;
            }
            return id;
        }

        /**
         * Sets TrackRowID on the row with the given _id and returns true only when a row changed.
         * A null rowId0 formats as _id=null and matches nothing.
         */
        public boolean updateTrackRowId(Long rowId0, Long trackRowId0) {
            String TAG = String.format(app.locale, "%s.%s.UpdateTrackRowIDbyRowID: ", "LevLib_Sqlite", "MotionLogTableClass");
            boolean updateSuccess = false;
            try {
                ContentValues contentValues = new ContentValues();
                putLongOrNull(contentValues, trackRowId.name, trackRowId0);
                if (database.update(tableName, contentValues, String.format(app.locale, "_id=%d", rowId0), null) > 0) {
                    updateSuccess = true;
                }
            } catch (Exception e) {
                app.logError(TAG, e, null);
            }
            return updateSuccess;
        }

        /**
         * Returns MotionTime_ms of the lowest-RowID row whose MotionTime_ms is strictly after the
         * argument and whose motionDetected is non-zero, or null if there is none. Rows are
         * ordered by RowID, not by time. Example: with rows (RowID 1, 100 ms, detected 1), (2,
         * 200, 0), (3, 300, 1) and (4, 250, 1), an argument of 150 yields 300, because RowID 3
         * comes before RowID 4. A null argument formats as MotionTime_ms > null, which matches
         * nothing.
         */
        public Long getFirstMotionAfter(Long motionTimeMs0) {
            String TAG = String.format(app.locale, "%s.%s.getFirstMotionAfter_ms: ", "LevLib_Sqlite", "MotionLogTableClass");
            Long firstMotionAfter_ms = null;
            Cursor cursor = null;
            try {
                cursor = query(String.format(app.locale, "MotionTime_ms > %d AND motionDetected <> 0", motionTimeMs0), "RowID ASC", "1");
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    // getField can read at once because this class's query has already set
                    // motionTimeMs.index for this cursor.
                    firstMotionAfter_ms = (Long) getField(motionTimeMs, cursor);
                }
            } catch (Exception e) {
                app.logError(TAG, e, null);
            }
            // The cursor is closed after the try, so it is released both after success and after a
            // logged error.
            if (cursor != null) {
                cursor.close();
            }
            return firstMotionAfter_ms;
        }

        /**
         * Mirror of getFirstMotionAfter: takes the highest RowID with motion detected and, when an
         * argument is given, MotionTime_ms strictly before it. With the rows above, an argument of
         * 280 yields 250 from RowID 4. A null argument drops the time filter and yields the newest
         * motion row's time, also 250.
         */
        public Long getLastMotionBefore(Long motionTimeMs0) {
            String TAG = String.format(app.locale, "%s.%s.getLastMotionBefore_ms: ", "LevLib_Sqlite", "MotionLogTableClass");
            Long lastMotionBefore = null;
            Cursor cursor = null;
            try {
                String where = motionTimeMs0 == null ? "motionDetected <> 0" :
                        String.format(app.locale, "MotionTime_ms < %d AND motionDetected <> 0", motionTimeMs0);
                cursor = query(where, "RowID DESC", "1");
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    lastMotionBefore = (Long) getField(motionTimeMs, cursor);
                }
            } catch (Exception e) {
                app.logError(TAG, e, null);
            }
            if (cursor != null) {
                cursor.close();
            }
            return lastMotionBefore;
        }

        @Override
        public Cursor query(String where, String orderBy, String limit) {
            Cursor cursor = super.query(where, orderBy, limit);
            idColumn.index = cursor.getColumnIndex(idColumn.name);
            logId.index = cursor.getColumnIndex(logId.name);
            logEpochMs.index = cursor.getColumnIndex(logEpochMs.name);
            logTimestampUtc.index = cursor.getColumnIndex(logTimestampUtc.name);
            tmmId.index = cursor.getColumnIndex(tmmId.name);
            accuracy.index = cursor.getColumnIndex(accuracy.name);
            maxRange.index = cursor.getColumnIndex(maxRange.name);
            resolution.index = cursor.getColumnIndex(resolution.name);
            sampleCount.index = cursor.getColumnIndex(sampleCount.name);
            xAvg.index = cursor.getColumnIndex(xAvg.name);
            yAvg.index = cursor.getColumnIndex(yAvg.name);
            zAvg.index = cursor.getColumnIndex(zAvg.name);
            gAvg.index = cursor.getColumnIndex(gAvg.name);
            xStd.index = cursor.getColumnIndex(xStd.name);
            yStd.index = cursor.getColumnIndex(yStd.name);
            zStd.index = cursor.getColumnIndex(zStd.name);
            gStd.index = cursor.getColumnIndex(gStd.name);
            motionTime.index = cursor.getColumnIndex(motionTime.name);
            motionTimeMs.index = cursor.getColumnIndex(motionTimeMs.name);
            motionTimeUtc.index = cursor.getColumnIndex(motionTimeUtc.name);
            motionSummary.index = cursor.getColumnIndex(motionSummary.name);
            motionDetected.index = cursor.getColumnIndex(motionDetected.name);
            motionState.index = cursor.getColumnIndex(motionState.name);
            motionStateStr.index = cursor.getColumnIndex(motionStateStr.name);
            motionChart.index = cursor.getColumnIndex(motionChart.name);
            trackRowId.index = cursor.getColumnIndex(trackRowId.name);
            return cursor;
        }

        @Override
        public int delete(String whereClause) {
            return database.delete(tableName, whereClause, null);
        }
    }

    /**
     * The single SystemLog instance.
     */
    public SystemLogTable systemLog = new SystemLogTable();

    /**
     * SystemLog table: free-text module and sysInfo entries, each stamped with tmmId and the time
     * its row object was created.
     */
    public class SystemLogTable extends Table {
        public SystemLogTable() {
            tableName = "SystemLog";
        }

        public Column logId = new Column("LogID");
        public Column logTimestampUtc = new Column("LogTimestampUTC");
        public Column logEpochMs = new Column("LogEpoch_ms");
        public Column tmmId = new Column("TMM_ID");
        public Column deviceTime = new Column("DeviceTime");
        public Column deviceTimeMs = new Column("DeviceTime_ms");
        public Column deviceTimeUtc = new Column("DeviceTimeUTC");
        public Column module = new Column("module");
        public Column sysInfo = new Column("sysInfo");

        /**
         * logId, logTimestampUtc and logEpochMs start null, and the constructors leave them that
         * way. insert fills only logId, so the other two are stored as NULL unless a caller sets
         * them.
         */
        public class SystemLogRow extends Row {
            public Long logId = null;
            public String logTimestampUtc = null;
            public Long logEpochMs = null;
            public Long tmmId;
            public Long deviceTimeMs;
            public String deviceTime;
            public String deviceTimeUtc;
            public String module;
            public String sysInfo;

            /**
             * Stamps the row when it is built: tmmId from the logger's device, deviceTimeMs from
             * nowMillis, and two text forms of that same instant made with the same pattern
             * through two different helper methods. module and sysInfo stay null.
             */
            public SystemLogRow() {
                this.tmmId = app.device.tmmId;
                this.deviceTimeMs = timeHelper.nowMillis();
                this.deviceTime = timeHelper.formatWithPattern(deviceTimeMs, "yyyy-MM-dd HH:mm:ss.SSS");
                this.deviceTimeUtc = timeHelper.formatTimestampPattern(deviceTimeMs, "yyyy-MM-dd HH:mm:ss.SSS");
                this.module = null;
                this.sysInfo = null;
            }

            /**
             * Same stamping as the no-argument constructor, with module and sysInfo supplied by
             * the caller.
             */
            public SystemLogRow(String module, String sysInfo) {
                this.tmmId = app.device.tmmId;
                this.deviceTimeMs = timeHelper.nowMillis();
                this.deviceTime = timeHelper.formatWithPattern(deviceTimeMs, "yyyy-MM-dd HH:mm:ss.SSS");
                this.deviceTimeUtc = timeHelper.formatTimestampPattern(deviceTimeMs, "yyyy-MM-dd HH:mm:ss.SSS");
                this.module = module;
                this.sysInfo = sysInfo;
            }
        }

        /**
         * Inserts the row and returns the new rowid. It returns -1 when the insert fails, or null
         * if an exception occurs before the insert returns. On success, rowId is set, a null logId
         * is replaced by minus the current epoch milliseconds and written back by RowID, and
         * logState records the row's deviceTimeMs. Because logId starts null, a row from either
         * constructor gets that fallback LogID unless the caller sets logId first.
         */
        public Long insert(SystemLogRow sysLog) {
            String TAG = String.format(app.locale, "%s.%s.Insert: ", "LevLib_Sqlite", "SystemLogTableClass");
            Long id = null;
            try {
                ContentValues values = new ContentValues();
                putLongOrNull(values, logId.name, sysLog.logId);
                putStringOrNull(values, logTimestampUtc.name, sysLog.logTimestampUtc);
                putLongOrNull(values, logEpochMs.name, sysLog.logEpochMs);
                putLongOrNull(values, tmmId.name, sysLog.tmmId);
                putStringOrNull(values, deviceTime.name, sysLog.deviceTime);
                putLongOrNull(values, deviceTimeMs.name, sysLog.deviceTimeMs);
                putStringOrNull(values, deviceTimeUtc.name, sysLog.deviceTimeUtc);
                putStringOrNull(values, module.name, sysLog.module);
                putStringOrNull(values, sysInfo.name, sysLog.sysInfo);
                id = database.insert(tableName, null, values);
                if (id > -1) {
                    sysLog.rowId = id;
                    if (sysLog.logId == null) {
                        sysLog.logId = -timeHelper.currentTimestamp().getTime();
                        ContentValues logUpdateValues = new ContentValues();
                        putLongOrNull(logUpdateValues, logId.name, sysLog.logId);
                        database.update(tableName, logUpdateValues, String.format(app.locale, "RowID=%d", sysLog.rowId), null);
                    }
                    // Only successful inserts move lastSystemLogTimeMs forward, and the value is
                    // the time the row object was built, not the insert time.
                    app.logState.lastSystemLogTimeMs = sysLog.deviceTimeMs;
                } else {
                    sysLog.rowId = null;
                }
            } catch (Exception e) {
                app.logError(TAG, e, null);
            }
            return id;
        }

        /**
         * Same as LocationLogTable.update: sets LogID by _id and returns true only when a row
         * changed, false on a null id or an error.
         */
        public boolean update(Long rowId0, Long logId0) {
            String TAG = String.format(app.locale, "%s.%s.Update: ", "LevLib_Sqlite", "SystemLogTableClass");
            boolean updateSuccess = false;
            try {
                ContentValues values = new ContentValues();
                values.put(logId.name, logId0);
                if (database.update(tableName, values, String.format(app.locale, "_id=%d", rowId0), null) > 0) {
                    updateSuccess = true;
                }
            } catch (Exception e) {
                app.logError(TAG, e, null);
            }
            return updateSuccess;
        }

        /**
         * Reads the current cursor row. new SystemLogRow() still stamps tmmId and the device times
         * from the clock, but each of those fields is then overwritten from the cursor. A NULL
         * module or sysInfo makes toString throw, and the catch logs it and returns the row with
         * the unread fields left null.
         */
        public SystemLogRow rowFromCursor(Cursor cursor) {
            String TAG = String.format(app.locale, "%s.%s.getrowClassFromSelect(rs): ", "LevLib_Sqlite", "SystemLogTableClass");
            SystemLogRow s = null;
            try {
                s = new SystemLogRow();
                s.rowId = (Long) getField(idColumn, cursor); // col 0
                s.logId = getField(logId, cursor) != null ? (Long) getField(logId, cursor) : null; // col 1
                s.logTimestampUtc = (String) getField(logTimestampUtc, cursor); // col 2
                s.logEpochMs = (Long) getField(logEpochMs, cursor); // col 3
                s.tmmId = (Long) getField(tmmId, cursor); // col 4
                s.deviceTime = (String) getField(deviceTime, cursor); // col 5
                s.deviceTimeMs = (Long) getField(deviceTimeMs, cursor); // col 6
                s.deviceTimeUtc = (String) getField(deviceTimeUtc, cursor); // col 7
                s.module = getField(module, cursor).toString(); // col 8
                s.sysInfo = getField(sysInfo, cursor).toString(); // col 9
            } catch (Exception e) {
                app.logError(TAG, e, null);
            }
            return s;
        }

        @Override
        public Cursor query(String where, String orderBy, String limit) {
            Cursor cursor = super.query(where, orderBy, limit);
            idColumn.index = cursor.getColumnIndex(idColumn.name);
            logId.index = cursor.getColumnIndex(logId.name);
            logTimestampUtc.index = cursor.getColumnIndex(logTimestampUtc.name);
            logEpochMs.index = cursor.getColumnIndex(logEpochMs.name);
            tmmId.index = cursor.getColumnIndex(tmmId.name);
            deviceTime.index = cursor.getColumnIndex(deviceTime.name);
            deviceTimeMs.index = cursor.getColumnIndex(deviceTimeMs.name);
            deviceTimeUtc.index = cursor.getColumnIndex(deviceTimeUtc.name);
            module.index = cursor.getColumnIndex(module.name);
            sysInfo.index = cursor.getColumnIndex(sysInfo.name);
            return cursor;
        }
    }

    /**
     * Each of the six name-only tables from here on has a field so that onUpgrade can drop its
     * table by name.
     */
    public TorreniaAppTable torreniaApp = new TorreniaAppTable();

    /**
     * Carries only a table name. onCreate builds no table by this name, so the inherited query
     * throws from rawQuery unless the table already exists, while dropTable stays harmless thanks
     * to IF EXISTS.
     */
    public class TorreniaAppTable extends Table {
        public TorreniaAppTable() {
            tableName = "TorreniaApp";
        }
    }

    public RegistrationTable registration = new RegistrationTable();

    public class RegistrationTable extends Table {
        public RegistrationTable() {
            tableName = "Registration";
        }
    }

    public DriverDetailsTable driverDetails = new DriverDetailsTable();

    public class DriverDetailsTable extends Table {
        public DriverDetailsTable() {
            tableName = "DriverDetails";
        }
    }

    public GpsDepotsTable gpsDepots = new GpsDepotsTable();

    public class GpsDepotsTable extends Table {
        public GpsDepotsTable() {
            tableName = "GPSDepots";
        }
    }

    public GeoZonesTable geoZones = new GeoZonesTable();

    public class GeoZonesTable extends Table {
        public GeoZonesTable() {
            tableName = "GeoZones";
        }
    }

    public GpsDeviceTable gpsDevice = new GpsDeviceTable();

    public class GpsDeviceTable extends Table {
        public GpsDeviceTable() {
            tableName = "GPSDevice";
        }
    }

    /**
     * The single handle shared by every table. The constructor and each helper callback assign it,
     * and it stays null until one of them succeeds.
     */
    public SQLiteDatabase database;

    /**
     * Opens the database file named by DATABASE_NAME. Each callback points the outer database
     * field at the handle SQLiteOpenHelper passes in, because the table methods use that field
     * even while getWritableDatabase is still running.
     */
    public class DatabaseHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "LevLib.db";
        private static final int DATABASE_VERSION = 53; // Changing the version drops and recreates all tables

        @Override
        public void onCreate(SQLiteDatabase db) {
            database = db;
            StringBuilder cmd = new StringBuilder();
            // SQL types follow the row fields: Long fields use INT, Double fields REAL, and String
            // and formatted Timestamp fields TEXT.
            cmd.append("CREATE TABLE LocationLog ( _id INTEGER PRIMARY KEY,");
            cmd.append(locationLog.logId.name).append(" INT").append(",");
            cmd.append(locationLog.regGroupId.name).append(" INT").append(",");
            cmd.append(locationLog.intLocationProvider.name).append(" INT").append(",");
            cmd.append(locationLog.locationProvider.name).append(" TEXT").append(",");
            cmd.append(locationLog.latitude.name).append(" REAL").append(",");
            cmd.append(locationLog.longitude.name).append(" REAL").append(",");
            cmd.append(locationLog.altitude.name).append(" REAL").append(",");
            cmd.append(locationLog.accuracy.name).append(" REAL").append(",");
            cmd.append(locationLog.bearing.name).append(" REAL").append(",");
            cmd.append(locationLog.speed.name).append(" REAL").append(",");
            cmd.append(locationLog.locTimeMs.name).append(" INT").append(",");
            cmd.append(locationLog.locTimeUtc.name).append(" TEXT").append(",");
            cmd.append(locationLog.privacyGroups.name).append(" TEXT").append(",");
            // The last column closes the statement with " ) " instead of a comma, so a new column
            // added after it must take over that ending.
            cmd.append(locationLog.motionRowId.name).append(" INT").append(" ) ");
            database.execSQL(cmd.toString());

            cmd = new StringBuilder();
            cmd.append("CREATE TABLE MotionLog ( _id INTEGER PRIMARY KEY,");
            cmd.append(motionLog.logId.name).append(" INT").append(",");
            cmd.append(motionLog.logEpochMs.name).append(" INT").append(",");
            cmd.append(motionLog.logTimestampUtc.name).append(" TEXT").append(",");
            cmd.append(motionLog.tmmId.name).append(" INT").append(",");
            cmd.append(motionLog.accuracy.name).append(" INT").append(",");
            cmd.append(motionLog.maxRange.name).append(" REAL").append(",");
            cmd.append(motionLog.resolution.name).append(" REAL").append(",");
            cmd.append(motionLog.sampleCount.name).append(" INT").append(",");
            cmd.append(motionLog.xAvg.name).append(" REAL").append(",");
            cmd.append(motionLog.yAvg.name).append(" REAL").append(",");
            cmd.append(motionLog.zAvg.name).append(" REAL").append(",");
            cmd.append(motionLog.gAvg.name).append(" REAL").append(",");
            cmd.append(motionLog.xStd.name).append(" REAL").append(",");
            cmd.append(motionLog.yStd.name).append(" REAL").append(",");
            cmd.append(motionLog.zStd.name).append(" REAL").append(",");
            cmd.append(motionLog.gStd.name).append(" REAL").append(",");
            cmd.append(motionLog.motionTime.name).append(" TEXT").append(",");
            cmd.append(motionLog.motionTimeMs.name).append(" INT").append(",");
            cmd.append(motionLog.motionTimeUtc.name).append(" TEXT").append(",");
            cmd.append(motionLog.motionSummary.name).append(" TEXT").append(",");
            cmd.append(motionLog.motionDetected.name).append(" INT").append(",");
            cmd.append(motionLog.motionState.name).append(" INT").append(",");
            cmd.append(motionLog.motionStateStr.name).append(" TEXT").append(",");
            cmd.append(motionLog.motionChart.name).append(" TEXT").append(",");
            cmd.append(motionLog.trackRowId.name).append(" INT").append(" ) ");
            database.execSQL(cmd.toString());

            cmd = new StringBuilder();
            cmd.append("CREATE TABLE SystemLog ( _id INTEGER PRIMARY KEY,");
            cmd.append(systemLog.logId.name).append(" INT").append(",");
            cmd.append(systemLog.logTimestampUtc.name).append(" TEXT").append(",");
            cmd.append(systemLog.logEpochMs.name).append(" INT").append(",");
            cmd.append(systemLog.tmmId.name).append(" INT").append(",");
            cmd.append(systemLog.deviceTime.name).append(" TEXT").append(",");
            cmd.append(systemLog.deviceTimeMs.name).append(" INT").append(",");
            cmd.append(systemLog.deviceTimeUtc.name).append(" TEXT").append(",");
            cmd.append(systemLog.module.name).append(" TEXT").append(",");
            cmd.append(systemLog.sysInfo.name).append(" TEXT").append(" ) ");
            database.execSQL(cmd.toString());
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            String TAG = String.format(app.locale, "%s.LevDriverDbHelper.onOpen: ", "LevLib_Sqlite");
            try {
                database = db;
            } catch (Exception ignored) {
            }
        }

        /**
         * Registers the file name and the schema version; nothing is opened until
         * getWritableDatabase is called.
         */
        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        // Method is called during an upgrade of the database,
        // e.g. if you increase the database version
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            database = db;
            systemLog.dropTable();
            motionLog.dropTable();
            locationLog.dropTable();
            gpsDevice.dropTable();
            geoZones.dropTable();
            gpsDepots.dropTable();
            driverDetails.dropTable();
            registration.dropTable();
            torreniaApp.dropTable();
            onCreate(db);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            onUpgrade(db, oldVersion, newVersion);
        }

    }
}
