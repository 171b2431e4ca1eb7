package com.torrenia.mobility.levmobility;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.net.Uri;

import com.torrenia.mobility.blue_maestro.devices.BMDevice;

import app.data.DataTable;
import app.database.TrackingDatabase;

import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The app's main local database (log tag "Lev_Sqlite"): the groups this device belongs to, the
 * per-group state and journey, the members and devices of each group, places, group links, story
 * events, task templates, task items, the BlueMaestro sensor log and the place cache. One object
 * per table; the table fields are created before the constructor body runs, so onCreate can use
 * their column lists during getWritableDatabase.
 *
 * Every table keeps its columns as Column objects. A Column names the record field(s) that hold
 * its value, so reading a cursor row, reading a server row (DataTable) and writing ContentValues
 * all go through the same list. The server's result sets use the local column names.
 */
public class DatabaseHelper {
    public Lev_ThisApplication app;
    /** All table operations go through this one connection. */
    public SQLiteDatabase db;
    /** Formats numbers into SQL text; the digits must be ASCII for SQLite. */
    public Locale locale = Locale.US;

    public DatabaseHelper(Lev_ThisApplication app1) {
        String TAG = "Lev_Sqlite" + " NEW: ";
        try {
            this.app = app1;
            SQLiteOpenHelper openHelper = new OpenHelper(app1.getApplicationContext());
            // A failed open is tried once more; a second failure is logged and db stays null.
            try {
                this.db = openHelper.getWritableDatabase();
            } catch (Exception ignored) {
                this.db = openHelper.getWritableDatabase();
            }
        } catch (Exception e) {
            this.app.logError(TAG, e, null);
        }
    }

    /**
     * Empties every table, for example before this device starts a new group or joins one. A
     * non-null where clause is applied to each table that has a RegGroupID column instead.
     */
    public void clearAll(String where) {
        String TAG = "Lev_Sqlite" + ".clearAll: ";
        try {
            for (Table table : allTables()) {
                if (where == null || table.hasColumn("RegGroupID")) {
                    table.deleteWhere(where);
                }
            }
            groupTable.refresh();
        } catch (Exception e) {
            app.logError(TAG, e, null);
        }
    }

    public Table[] allTables() {
        return new Table[]{groupTable, gotoTable, members, placeTable, groupLinks, storyEvents,
                taskTable, listItems, sensorLogs, placeCache};
    }

    public long nowMillis() {
        return app.timeHelper.nowMillis();
    }

    /** When the main screen's refresh timer was last started or restarted. */
    public long refreshTime;

    /**
     * Keeps this device's subscriber id (IMSI), read once the phone permission is granted, for the
     * registration; ExampleMemberData.loadFromPrefs reads it back at the next start.
     */
    public void setImsi(String imsi) {
        app.prefs.edit().putString("IMSI", imsi).apply();
    }

    /** Keeps this device's id (IMEI) the same way as setImsi. */
    public void setImei(String imei) {
        app.prefs.edit().putString("IMEI", imei).apply();
    }

    // =============================================================================================
    // Value conversion between record fields, SQLite and server rows

    /** Turns a field value into a value SQLite stores: Long, Double, String or byte[]. */
    public static Object toSql(Object value) {
        if (value == null) return null;
        if (value instanceof Boolean) return ((Boolean) value) ? 1L : 0L;
        if (value instanceof java.util.Date) return ((java.util.Date) value).getTime();
        if (value instanceof Double || value instanceof Float) return ((Number) value).doubleValue();
        if (value instanceof Number) return ((Number) value).longValue();
        if (value instanceof byte[]) return value;
        return value.toString();
    }

    /**
     * Turns a stored or server value into the type of the field. Numbers convert between widths,
     * numbers become Timestamps (epoch ms) and booleans (non-zero), text is parsed when a number
     * is wanted. A null value gives null, or false/0 for primitive fields.
     */
    public static Object fromSql(Object value, Class<?> type) {
        if (value == null) {
            if (type == boolean.class) return false;
            if (type == long.class) return 0L;
            if (type == int.class) return 0;
            if (type == double.class) return 0d;
            if (type == float.class) return 0f;
            return null;
        }
        if (type.isInstance(value)) {
            return value;
        }
        if (type == String.class || type == CharSequence.class) {
            if (value instanceof java.util.Date) return new Timestamp(((java.util.Date) value).getTime()).toString();
            return value.toString();
        }
        Number n = null;
        if (value instanceof Number) {
            n = (Number) value;
        } else if (value instanceof Boolean) {
            n = ((Boolean) value) ? 1L : 0L;
        } else if (value instanceof java.util.Date) {
            n = ((java.util.Date) value).getTime();
        } else if (value instanceof String) {
            String s = ((String) value).trim();
            if (s.length() == 0) return fromSql(null, type);
            try {
                n = s.contains(".") ? (Number) Double.valueOf(s) : (Number) Long.valueOf(s);
            } catch (NumberFormatException e) {
                if (type == Timestamp.class) {
                    try {
                        return Timestamp.valueOf(s);
                    } catch (IllegalArgumentException notATimestamp) {
                        return null;
                    }
                }
                return fromSql(null, type);
            }
        }
        if (n == null) return fromSql(null, type);
        if (type == Long.class || type == long.class) return n.longValue();
        if (type == Integer.class || type == int.class) return n.intValue();
        if (type == Double.class || type == double.class) return n.doubleValue();
        if (type == Float.class || type == float.class) return n.floatValue();
        if (type == Boolean.class || type == boolean.class) return n.longValue() != 0L;
        if (type == Timestamp.class || type == java.util.Date.class) return new Timestamp(n.longValue());
        if (type == Object.class) return value;
        return null;
    }

    /** Public field lookups, cached per record class. */
    public static final Map<Class<?>, Map<String, Field>> fieldCache = new HashMap<>();

    public static Field findField(Class<?> type, String name) {
        synchronized (fieldCache) {
            Map<String, Field> fields = fieldCache.get(type);
            if (fields == null) {
                fields = new HashMap<>();
                for (Field f : type.getFields()) {
                    fields.put(f.getName(), f);
                }
                fieldCache.put(type, fields);
            }
            return fields.get(name);
        }
    }

    /** Copies every public field of one record into another of the same class. */
    public static void copyFields(Object from, Object to) {
        try {
            for (Field f : from.getClass().getFields()) {
                if (!java.lang.reflect.Modifier.isFinal(f.getModifiers())
                        && !java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                    f.set(to, f.get(from));
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    // =============================================================================================
    // Table base

    /**
     * Base for one table. Subclasses set tableName and declare one Column per database column;
     * every table also has "_id INTEGER PRIMARY KEY" (the rowid), read into Row.rowId.
     */
    public class Table {
        public final DatabaseHelper database = DatabaseHelper.this;
        public String tableName = "TableClass";
        public final List<Column> columns = new ArrayList<>();
        public final Column rowIdColumn = new Column("_id", null, "rowId");
        /** The server's id column of the table; "_id" for local-only tables. */
        public Column idColumn = rowIdColumn;
        /** The column that holds the server's LastUpdate_ms, if the table is synced. */
        public Column lastUpdateColumn = null;
        /** Highest LastUpdate_ms seen while merging the last server result into the table. */
        public long lastUpdateMax = 0L;

        /**
         * A database column and the record field(s) that hold its value. The first field is the
         * one written; the others are names under which callers read the same value.
         */
        public class Column {
            public final String name;
            public final String sqlType;
            public final String[] fields;
            public int index = -1;

            /** Stored instead of NULL, and set on the record when the stored value is NULL. */
            public Object defaultValue = null;

            public Column(String name, String sqlType, String... fields) {
                this.name = name;
                this.sqlType = sqlType;
                this.fields = fields;
                columns.add(this);
            }

            public Column withDefault(Object value) {
                this.defaultValue = value;
                return this;
            }

            /**
             * The value to store: the first non-null field, in the order given. Of a record read
             * or stored before, a field set since then under any of the names wins over the names
             * that still hold the value read.
             */
            public Object get(Object row) {
                Object was = (row instanceof Row && ((Row) row).stored != null) ? ((Row) row).stored.get(this) : null;
                Object first = null;
                try {
                    for (String f : fields) {
                        Field field = findField(row.getClass(), f);
                        if (field != null) {
                            Object v = field.get(row);
                            if (v == null) continue;
                            v = toSql(v);
                            if (was == null || !was.equals(v)) return v;
                            if (first == null) first = v;
                        }
                    }
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
                return first != null ? first : toSql(defaultValue);
            }

            /** Sets every field of this column on the record, converted to the field's type. */
            public void set(Object row, Object value) {
                if (value == null) value = defaultValue;
                try {
                    for (String f : fields) {
                        Field field = findField(row.getClass(), f);
                        if (field != null && !java.lang.reflect.Modifier.isFinal(field.getModifiers())) {
                            field.set(row, fromSql(value, field.getType()));
                        }
                    }
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        /** Base of the table's records. */
        public class Row {
            public Long rowId;
            /** The column values as last read or stored (see Column.get); not a column field. */
            Map<Column, Object> stored;

            /** Fills the record from the current row of a server result. */
            public void load(Reader reader, DataTable dataTable) {
                reader.fill(this, dataTable);
                remember();
            }

            /** Sets every column field of the record from the current cursor row. */
            public void fill(Cursor cursor) {
                for (Column col : columns) {
                    col.set(this, getField(col, cursor));
                }
                remember();
            }

            /** Keeps the values read or stored; every name of a column then holds its value. */
            void remember() {
                Map<Column, Object> values = new HashMap<>();
                for (Column col : columns) {
                    Object v = col.get(this);
                    col.set(this, v);
                    values.put(col, v);
                }
                stored = values;
            }
        }

        /**
         * Finds this table's columns in a server result once; load then reads each row by those
         * indexes. Columns the result lacks leave their fields untouched.
         */
        public class Reader {
            public final int[] indexes;

            public Reader(DataTable dataTable) {
                indexes = new int[columns.size()];
                for (int i = 0; i < indexes.length; i++) {
                    Column col = columns.get(i);
                    indexes[i] = (col == rowIdColumn) ? -1 : dataTable.indexForName(col.name);
                }
            }

            public void fill(Row row, DataTable dataTable) {
                for (int i = 0; i < indexes.length; i++) {
                    if (indexes[i] >= 0) {
                        Object value = null;
                        try {
                            if (!dataTable.isNullField2(indexes[i])) {
                                value = dataTable.rowSet.getObject(indexes[i]);
                            }
                        } catch (Exception ignored) {
                        }
                        columns.get(i).set(row, value);
                    }
                }
            }
        }

        public boolean hasColumn(String name) {
            for (Column col : columns) {
                if (col.name.equals(name)) return true;
            }
            return false;
        }

        public String createSql() {
            StringBuilder sql = new StringBuilder("CREATE TABLE ").append(tableName).append(" ( _id INTEGER PRIMARY KEY");
            for (Column col : columns) {
                if (col != rowIdColumn) {
                    sql.append(", ").append(col.name).append(" ").append(col.sqlType);
                }
            }
            return sql.append(" )").toString();
        }

        /**
         * Returns the cell as Long, Double, String or byte[], or null for SQL NULL, a column not in
         * the cursor, or any exception. The index is resolved per call, so cursors of different
         * shapes can be read.
         */
        public Object getField(Column column, Cursor cursor) {
            Object o = null;
            try {
                column.index = cursor.getColumnIndex(column.name);
                if (column.index != -1) {
                    int fieldType = cursor.getType(column.index);
                    if (fieldType == Cursor.FIELD_TYPE_BLOB) {
                        o = cursor.getBlob(column.index);
                    } else if (fieldType == Cursor.FIELD_TYPE_FLOAT) {
                        o = cursor.getDouble(column.index);
                    } else if (fieldType == Cursor.FIELD_TYPE_INTEGER) {
                        o = cursor.getLong(column.index);
                    } else if (fieldType == Cursor.FIELD_TYPE_STRING) {
                        o = cursor.getString(column.index);
                    }
                }
            } catch (Exception ignored) {
            }
            return o;
        }

        /** One cell of the current row, as getField returns it. */
        public Object readValue(Column column, Cursor cursor) {
            return getField(column, cursor);
        }

        /**
         * Builds "SELECT * FROM <table>" with optional clauses; a null or empty argument drops the
         * clause. The three strings are inserted as they are. The caller closes the cursor.
         */
        public Cursor query(String where, String orderBy, String limit) {
            return database.db.rawQuery(selectSql(where, orderBy, limit), null);
        }

        /** As query without a limit, with the where clause's ? placeholders bound to whereArgs. */
        public Cursor select(String where, String orderBy, String[] whereArgs) {
            return database.db.rawQuery(selectSql(where, orderBy, null), whereArgs);
        }

        public String selectSql(String where, String orderBy, String limit) {
            StringBuilder sql = new StringBuilder("SELECT * FROM ").append(tableName);
            if (!(where == null || where.trim().equals(""))) {
                sql.append(" WHERE ( ").append(where).append(" )");
            }
            if (!(orderBy == null || orderBy.equals(""))) {
                sql.append(" ORDER BY ").append(orderBy);
            }
            if (!(limit == null || limit.equals(""))) {
                sql.append(" LIMIT ").append(limit);
            }
            return sql.toString();
        }

        /** A null where clause deletes every row of the table. */
        public int deleteWhere(String where) {
            return database.db.delete(tableName, where, null);
        }

        public long count(String where, String... whereArgs) {
            return DatabaseUtils.queryNumEntries(database.db, tableName, where, whereArgs.length == 0 ? null : whereArgs);
        }

        /** MIN or MAX of a time column (of one group when given, else of all rows), 0 with none. */
        long timeOf(String aggregate, String column, Long regGroupId) {
            String sql = "SELECT " + aggregate + "(" + column + ") FROM " + tableName;
            Long v = regGroupId == null ? longFor(sql) : longFor(sql + " WHERE RegGroupID=?", arg(regGroupId));
            return v == null ? 0L : v;
        }

        /** A single number from SQL such as "SELECT MAX(x) FROM t"; null when there is none. */
        public Long longFor(String sql, String... args) {
            Cursor c = database.db.rawQuery(sql, args);
            try {
                if (c.moveToFirst() && !c.isNull(0)) return c.getLong(0);
                return null;
            } finally {
                c.close();
            }
        }

        public ContentValues toValues(Row row) {
            ContentValues values = new ContentValues();
            for (Column col : columns) {
                if (col == rowIdColumn) continue;
                Object v = col.get(row);
                if (v == null) values.putNull(col.name);
                else if (v instanceof Long) values.put(col.name, (Long) v);
                else if (v instanceof Double) values.put(col.name, (Double) v);
                else if (v instanceof byte[]) values.put(col.name, (byte[]) v);
                else values.put(col.name, v.toString());
            }
            return values;
        }

        /** Inserts the record; rowId holds the new rowid, or null when the insert failed. */
        public long insertRow(Row row) {
            long id = database.db.insert(tableName, null, toValues(row));
            row.rowId = id > -1 ? id : null;
            row.remember();
            return id;
        }

        /** Updates the rows matching where with all column values of the record. */
        public int updateRow(Row row, String where, String... whereArgs) {
            int n = database.db.update(tableName, toValues(row), where, whereArgs);
            row.remember();
            return n;
        }

        /** Sets one column on the matching rows. */
        public int setValue(String column, Object value, String where, String... whereArgs) {
            ContentValues values = new ContentValues();
            Object v = toSql(value);
            if (v == null) values.putNull(column);
            else if (v instanceof Long) values.put(column, (Long) v);
            else if (v instanceof Double) values.put(column, (Double) v);
            else values.put(column, v.toString());
            return database.db.update(tableName, values, where, whereArgs);
        }

        /**
         * Stores a server row: updates the row with the same server id, or inserts it when there is
         * none. Rows the server returns are no longer pending.
         */
        public boolean storeRow(Row row, Object serverId) {
            String key = String.valueOf(toSql(serverId));
            if (serverId != null && updateRow(row, idColumn.name + "=?", key) > 0) {
                return true;
            }
            return insertRow(row) > -1;
        }

        public void dropTable() {
            database.db.execSQL("DROP TABLE IF EXISTS " + tableName);
        }

        public String arg(Object value) {
            return String.valueOf(toSql(value));
        }
    }

    // =============================================================================================
    // Group register ("GroupRegisterTableClass"): one row per group this device belongs to.

    public GroupTable groupTable = new GroupTable();

    public class GroupTable extends Table {
        public GroupTable() {
            tableName = "L2GroupRegister";
            idColumn = regGroupIdColumn;
            lastUpdateColumn = updatedColumn;
        }

        public Column regGroupIdColumn = new Column("RegGroupID", "INT", "regGroupId", "groupId", "id");
        public Column groupNameColumn = new Column("GroupName", "TEXT", "name", "groupName");
        public Column labelColumn = new Column("GroupLabel", "TEXT", "label");
        public Column thumbnailColumn = new Column("ThumbnailName", "TEXT", "thumbnailName", "colour2", "colourA");
        public Column iconPhotoColumn = new Column("IconPhoto", "TEXT", "iconPhoto", "colour1", "iconName");
        public Column iconTypeColumn = new Column("IconType", "TEXT", "iconType", "colour3", "colourB");
        public Column profilePhotoColumn = new Column("ProfilePhoto", "TEXT", "profilePhoto");
        public Column profilePaintColumn = new Column("ProfilePaint", "TEXT", "profilePaint");
        public Column profileTextColumn = new Column("ProfileText", "TEXT", "profileText");
        public Column privacyModeColumn = new Column("PrivacyMode", "INT", "privacyMode").withDefault(0L);
        public Column phoneColumn = new Column("Phone", "TEXT", "phone");
        public Column emailColumn = new Column("Email", "TEXT", "email");
        public Column webColumn = new Column("Web", "TEXT", "web");
        public Column efficacyColumn = new Column("Efficacy", "INT", "efficacy").withDefault(0L);
        public Column heartbeatColumn = new Column("HeartbeatInterval", "INT", "heartbeatInterval");
        public Column colThemeColour = new Column("ThemeColour", "TEXT", "colorName", "colorKey", "colourName");
        public Column ownerIdColumn = new Column("OwnerTMM_ID", "INT", "ownerId");
        public Column ownerNameColumn = new Column("OwnerName", "TEXT", "ownerName");
        public Column ownerFlagColumn = new Column("AmIOwner", "INT", "ownerFlag").withDefault(0L);
        public Column pendingColumn = new Column("AmIPending", "INT", "pendingFlag", "pendingTime").withDefault(0L);
        /** Privacy consent flags: 1 settings, 2 heartbeat, 4 location, 8 place, 16 wifi, 32 app, 64 battery, 128 motion, 256 display, 512 PIN, 1024 SOS, 2048 sensors. */
        public Column privacyFlagsColumn = new Column("PrivacyFlags", "INT", "flags", "typeFlags");
        /** Bit 0 set: the group is shown. */
        public Column groupFlagsColumn = new Column("GroupFlags", "INT", "flagBits").withDefault(1L);
        public Column selectedColumn = new Column("Selected", "INT", "selectedFlag").withDefault(0L);
        public Column inactiveColumn = new Column("Inactive", "INT", "inactiveFlag").withDefault(0L);
        public Column deletedColumn = new Column("Deleted", "INT", "deletedFlag").withDefault(0L);
        public Column deactivatedMsColumn = new Column("Deactivated_ms", "INT", "deactivatedMs").withDefault(0L);
        public Column deletedMsColumn = new Column("Deleted_ms", "INT", "deletedMs").withDefault(0L);
        public Column notesColumn = new Column("Notes", "TEXT", "notes");
        public Column permissionColumn = new Column("PermissionMask", "INT", "permissionMask");
        public Column durationColumn = new Column("Duration_min", "INT", "durationMinutes").withDefault(0L);
        public Column expiresColumn = new Column("GroupExpires_ms", "INT", "expiryMs", "createdAt", "validUntil", "expiryTime", "endTime", "colour6", "lastVisit", "updatedAt").withDefault(0L);
        public Column alarmMinuteColumn = new Column("AlarmMinute", "INT", "minuteValue").withDefault(0L);
        public Column alarmSecondColumn = new Column("AlarmSecond", "INT", "secondValue").withDefault(0L);
        public Column inviteCodeColumn = new Column("InviteCode", "TEXT", "inviteCode");
        public Column shareUrlColumn = new Column("ShareURL", "TEXT", "shareUrl");
        public Column groupKeyColumn = new Column("GroupKey", "TEXT", "groupKey");
        public Column memberCountColumn = new Column("MemberCount", "INT", "memberCount");
        public Column trackingModeColumn = new Column("TrackingMode", "INT", "trackingMode");
        public Column alertModeColumn = new Column("AlertMode", "INT", "alertMode");
        public Column reportIntervalColumn = new Column("ReportInterval", "INT", "reportInterval");
        public Column sortOrderColumn = new Column("SortOrder", "INT", "sortOrder");
        public Column statusColumn = new Column("Status", "INT", "status");
        public Column syncStateColumn = new Column("SyncState", "INT", "syncState");
        public Column lastActivityColumn = new Column("LastActivity_ms", "INT", "lastActivity");
        public Column createdColumn = new Column("CreateTimestamp_ms", "INT", "createdTime");
        public Column updatedColumn = new Column("LastUpdate_ms", "INT", "updatedTime", "lastUpdated");
        public Column memberSyncColumn = new Column("MemberSync_ms", "INT", "memberSyncMs");
        public Column syncMemberColumn = new Column("SyncMemberID", "INT", "syncMemberId");
        public Column syncDeviceColumn = new Column("SyncDevice", "TEXT", "syncDeviceId");

        /** The groups read by the last refresh, in RegGroupID order. */
        public ArrayList<GroupRecord> cache = new ArrayList<>();

        public class GroupRecord extends Row {
            public final GroupTable owner = GroupTable.this;
            public Long regGroupId, groupId, id;
            public String name, groupName, label, thumbnailName, iconName, iconPhoto, profilePhoto, profilePaint, profileText;
            public Long privacyMode = 0L, efficacy = 0L, heartbeatInterval = 300L;
            public String phone, email, web, colorName, colorKey, colourName, colour1, colour2, colour3, colourA, colourB, iconType;
            public Long ownerId, ownerFlag = 0L, pendingFlag = 0L, pendingTime = 0L, flags, typeFlags;
            public String ownerName;
            public Long flagBits = 1L, selectedFlag = 0L, inactiveFlag = 0L, deletedFlag = 0L;
            public Long deactivatedMs = 0L, deletedMs = 0L, permissionMask, durationMinutes = 0L;
            public Long expiryMs = 0L, validUntil = 0L, expiryTime = 0L, endTime = 0L, colour6 = 0L, lastVisit = 0L, updatedAt = 0L;
            public Timestamp createdAt = new Timestamp(0L);
            public Long minuteValue = 0L, secondValue = 0L;
            public String notes, inviteCode, shareUrl, groupKey;
            public Long memberCount, trackingMode, alertMode, reportInterval, sortOrder, status, syncState;
            public Long lastActivity, createdTime, updatedTime, lastUpdated, memberSyncMs, syncMemberId;
            public String syncDeviceId;
            /** Linked group of an active group, set by Lev_ThisApplication.getMyActiveGroups. */
            public Long linkedId;
            /** 1 while the caller's location consent (privacy flag 4) is on, set by LevDbSync.setPrivacyConsentFlags. */
            public Long privacyEnabled;
            /** Notification state kept on the cached record. */
            public int alertCount, alertCountTotal, newAlertCount;
            public long lastAlertMs, lastNotifiedEventId;
            public boolean isLocked;
            /** Photo being captured while the group is edited. */
            public String captureFile;
            public Uri captureUri;
            /** The in-app purchase made for this group; null while it has none. */
            public LevActivityFrag_Iab.PurchaseRecord purchaseInfo;
        }

        public class GroupCursorReader extends Reader {
            public GroupCursorReader(DataTable dataTable) {
                super(dataTable);
            }
        }

        public GroupRecord readRow(Cursor cursor) {
            GroupRecord g = new GroupRecord();
            g.fill(cursor);
            return g;
        }

        /** The stored row of the group, or null. */
        public GroupRecord findGroup(Long regGroupId) {
            Cursor c = select("RegGroupID=?", null, new String[]{arg(regGroupId)});
            try {
                return c.moveToFirst() ? readRow(c) : null;
            } finally {
                c.close();
            }
        }

        /** Inserts a server row, or replaces the stored row of the same group (any of its id fields). */
        public boolean upsert(GroupRecord group) {
            return storeRow(group, regGroupIdColumn.get(group));
        }

        /** Writes an edited group back to its row; a group without a row is inserted. */
        public boolean update(GroupRecord group) {
            String TAG = String.format(locale, "%s.%s.Update: ", "Lev_Sqlite", "GroupRegisterTableClass");
            try {
                return upsert(group);
            } catch (Exception e) {
                app.logError(TAG, e, null);
                return false;
            }
        }

        /** Ends a merge of server rows: the cached group list is read again. */
        public void commit() {
            refresh();
        }

        public int countGroups(String where) {
            return (int) count(where);
        }

        /** The highest RegGroupID stored, 0 with no groups. */
        public int latestId() {
            Long max = longFor("SELECT MAX(RegGroupID) FROM " + tableName);
            return max == null ? 0 : max.intValue();
        }

        /** All groups matching where (all groups for null), in RegGroupID order. */
        public ArrayList<GroupRecord> getAll(String where) {
            ArrayList<GroupRecord> list = new ArrayList<>();
            Cursor c = query(where, "RegGroupID ASC", null);
            try {
                if (c.moveToFirst()) {
                    do {
                        list.add(readRow(c));
                    } while (c.moveToNext());
                }
            } finally {
                c.close();
            }
            return list;
        }

        /** Reads the cached group list again. */
        public void refresh() {
            String TAG = String.format(locale, "%s.%s.Refresh: ", "Lev_Sqlite", "GroupRegisterTableClass");
            try {
                cache = getAll(null);
            } catch (Exception e) {
                app.logError(TAG, e, null);
            }
        }

        /** The group's privacy consent flags, or null when the group is not stored. */
        public Long getGroupFlags(Long regGroupId) {
            GroupRecord g = findGroup(regGroupId);
            return g == null ? null : g.flags;
        }

        public boolean setPrivacyFlags(Long regGroupId, long privacyFlags) {
            return setValue("PrivacyFlags", privacyFlags, "RegGroupID=?", arg(regGroupId)) > 0;
        }

        /** Stores the group's expiry (GroupExpires_ms); the Timestamp is the same instant. */
        public boolean updateWindow(Long regGroupId, long expiresMs, Timestamp expires) {
            return setValue("GroupExpires_ms", expires != null ? expires.getTime() : expiresMs, "RegGroupID=?", arg(regGroupId)) > 0;
        }

        /**
         * A number that identifies the group in file names: the time its row was created on the
         * server, or the group id itself when that is unknown. The own group is used when groupId
         * is null.
         */
        public Long findGroupStamp(Long regGroupId, long myGroupId) {
            GroupRecord g = findGroup(regGroupId != null ? regGroupId : Long.valueOf(myGroupId));
            if (g == null) return null;
            return g.createdTime != null ? g.createdTime : g.regGroupId;
        }

        public boolean setColour(Long regGroupId, String colourName) {
            return setValue("ThemeColour", colourName, "RegGroupID=?", arg(regGroupId)) > 0;
        }

        /** Sets the AmIPending state of the group (0 once this device's membership is confirmed). */
        public boolean setPending(Long regGroupId, Long pending) {
            return setValue("AmIPending", pending == null ? 0L : pending, "RegGroupID=?", arg(regGroupId)) > 0;
        }

        /** Records the member row and device a member sync of the group started from, and when. */
        public boolean touchGroupLink(Long memberId, Long regGroupId, Object deviceId) {
            ContentValues values = new ContentValues();
            values.put("SyncMemberID", memberId);
            values.put("SyncDevice", deviceId == null ? null : deviceId.toString());
            values.put("MemberSync_ms", nowMillis());
            return database.db.update(tableName, values, "RegGroupID=?", new String[]{arg(regGroupId)}) > 0;
        }
    }

    // =============================================================================================
    // Per-group state and journey ("goto"): one row per group, this device's own settings.

    public GotoTable gotoTable = new GotoTable();

    public class GotoTable extends Table {
        public GotoTable() {
            tableName = "L2GroupGoto";
        }

        public Column regGroupIdColumn = new Column("RegGroupID", "INT", "regGroupId", "groupId", "id");
        public Column homePlaceColumn = new Column("HomePlaceID", "INT", "homePlaceId");
        public Column colourColumn = new Column("ThemeColour", "TEXT", "colourName");
        public Column colLastSync = new Column("LastSync_ms", "INT", "lastSyncMs");
        public Column colRefresh = new Column("LastRefresh_ms", "INT", "lastRefreshMs");
        public Column colFetch = new Column("LastFetch_ms", "INT", "lastFetchMs");
        public Column colUpdate = new Column("LocalUpdate_ms", "INT", "localUpdateMs");
        public Column modeColumn = new Column("GotoMode", "INT", "mode", "gotoMode").withDefault(0L);
        public Column placeIdColumn = new Column("GotoPlaceID", "INT", "placeId", "gotoId", "nearPlaceId");
        public Column textColumn = new Column("GotoText", "TEXT", "text", "title");
        public Column placeLabelColumn = new Column("GotoPlaceLabel", "TEXT", "placeLabel", "placeName", "gotoName", "subtitle");
        public Column placeAddressColumn = new Column("GotoPlaceAddress", "TEXT", "placeAddress");
        public Column fromNameColumn = new Column("GotoFromPlaceName", "TEXT", "fromPlaceName", "placeContactName");
        public Column fromAddressColumn = new Column("GotoFromPlaceAddress", "TEXT", "fromPlaceAddress", "fromPlaceNumber", "placePhoneNumber");
        public Column freeTextColumn = new Column("GotoFreeText", "TEXT", "freeText", "freeTextStatus", "note");
        public Column etaColumn = new Column("GotoETA_ms", "INT", "etaTime", "etaMillis", "gotoEta");
        public Column etaSentColumn = new Column("GotoETASent_ms", "INT", "etaSentTime");
        public Column lateEnabledColumn = new Column("GotoEnableLateAlert", "INT", "lateAlertEnabled", "lateArriveEnabled", "lateArriveAlert", "lateAlertFlag").withDefault(0L);
        public Column lateTemplateColumn = new Column("GotoLateAlertTemplate", "TEXT", "lateAlertTemplate", "lateArriveTemplate", "lateArriveFormat");
        public Column lateTextColumn = new Column("GotoLateAlertText", "TEXT", "lateAlertText", "lateArriveMessage", "lateArriveText");
        public Column lateMinutesColumn = new Column("GotoLateMinutes", "INT", "lateMinutes", "lateArriveMinutes", "lateAlertMinutes").withDefault(60L);
        public Column smsEnabledColumn = new Column("GotoEnableSMS", "INT", "smsEnabled", "smsEnabledFlag").withDefault(0L);
        public Column smsNameColumn = new Column("GotoContactNameForSMS", "TEXT", "smsRecipientName", "smsContactName", "contactName");
        public Column smsPhoneColumn = new Column("GotoPhoneNumberForSMS", "TEXT", "smsRecipientNumber", "phoneNumber", "smsPhoneNumber", "smsRecipientPhone", "contactPhone");
        public Column startEnabledColumn = new Column("GotoSendStartSMS", "INT", "startSmsEnabled", "startSmsFlag").withDefault(0L);
        public Column startSentColumn = new Column("GotoSendStartSMS_ms", "INT", "startSmsSentTime", "savedAt");
        public Column startTemplateColumn = new Column("GotoStartSMSTemplate", "TEXT", "startSmsTemplate", "startTemplate", "untilFormat");
        public Column startFreeTemplateColumn = new Column("GotoStartFreeTextTemplate", "TEXT", "startFreetextTemplate");
        public Column startTextColumn = new Column("GotoTextStartSMS", "TEXT", "startSmsText", "startSmsMessage");
        public Column nearEnabledColumn = new Column("GotoSendNearPlaceSMS", "INT", "nearPlaceSmsEnabled", "nearSmsFlag").withDefault(0L);
        public Column nearSentColumn = new Column("GotoSendNearPlaceSMS_ms", "INT", "nearPlaceSentTime", "sentMs");
        public Column nearTemplateColumn = new Column("GotoNearPlaceSMSTemplate", "TEXT", "nearPlaceSmsTemplate", "nearPlaceTemplate", "nearSmsTemplate", "nearPlaceFormat");
        public Column nearTextColumn = new Column("GotoTextNearPlaceSMS", "TEXT", "nearPlaceSmsText", "nearPlaceMessage", "nearSmsText", "messageText");
        public Column nearDistanceColumn = new Column("GotoNearPlaceDistance", "INT", "nearDistance", "nearPlaceDistance", "smsDistance", "nearSmsDistance", "radiusMeters").withDefault(1000L);
        public Column endEnabledColumn = new Column("GotoSendEndSMS", "INT", "endSmsEnabled", "endSmsFlag").withDefault(0L);
        public Column endSentColumn = new Column("GotoSendEndSMS_ms", "INT", "endSmsSentTime", "clearedAt", "endSentMillis", "arriveSentMillis");
        public Column arrivedTemplateColumn = new Column("GotoArrivedSMSTemplate", "TEXT", "arrivedSmsTemplate", "arriveFormat", "endArrivedFormat");
        public Column endTemplateColumn = new Column("GotoEndSMSTemplate", "TEXT", "endSmsTemplate", "endTemplate", "endFormat");
        public Column endFreeTemplateColumn = new Column("GotoEndFreeTextTemplate", "TEXT", "endFreetextTemplate");
        public Column endTextColumn = new Column("GotoTextEndSMS", "TEXT", "endSmsText", "endSmsMessage");

        public class GroupRow extends Row {
            public Long regGroupId, groupId, id, homePlaceId;
            public String colourName;
            public Long lastSyncMs, lastRefreshMs, lastFetchMs, localUpdateMs;
            public Long mode, gotoMode, placeId, gotoId, nearPlaceId;
            public String text, title, placeLabel, placeName, gotoName, subtitle;
            public String placeAddress, fromPlaceName, placeContactName, fromPlaceAddress, fromPlaceNumber, placePhoneNumber, freeText, freeTextStatus, note;
            public Long etaTime, etaMillis, gotoEta, etaSentTime;
            public Long lateAlertEnabled = 0L, lateArriveEnabled = 0L, lateArriveAlert = 0L, lateAlertFlag = 0L;
            public String lateAlertTemplate, lateArriveTemplate, lateArriveFormat, lateAlertText, lateArriveMessage, lateArriveText;
            public Long lateMinutes, lateArriveMinutes, lateAlertMinutes;
            public Long smsEnabled = 0L, smsEnabledFlag = 0L;
            public String smsRecipientName, smsContactName, contactName;
            public String smsRecipientNumber, phoneNumber, smsPhoneNumber, smsRecipientPhone, contactPhone;
            public Long startSmsEnabled = 0L, startSmsFlag = 0L, startSmsSentTime, savedAt;
            public String startSmsTemplate, startTemplate, untilFormat, startFreetextTemplate, startSmsText, startSmsMessage;
            public Long nearPlaceSmsEnabled = 0L, nearSmsFlag = 0L, nearPlaceSentTime, sentMs;
            public String nearPlaceSmsTemplate, nearPlaceTemplate, nearSmsTemplate, nearPlaceFormat, nearPlaceSmsText, nearPlaceMessage, nearSmsText, messageText;
            public Long nearDistance, nearPlaceDistance, smsDistance, nearSmsDistance, radiusMeters;
            public Long endSmsEnabled = 0L, endSmsFlag = 0L, endSmsSentTime, clearedAt, endSentMillis, arriveSentMillis;
            public String arrivedSmsTemplate, arriveFormat, endArrivedFormat, endSmsTemplate, endTemplate, endFormat, endFreetextTemplate, endSmsText, endSmsMessage;
            /** Not stored: the journey's start and end places are only chosen on screen. */
            public Long startPlaceId, endPlaceId;
            /** Number of SMS sent for the current journey, counted by the caller. */
            public Long count;
        }

        public GroupRow readRow(Cursor cursor) {
            GroupRow r = new GroupRow();
            r.fill(cursor);
            return r;
        }

        /** Creates the group's row with default settings when it has none. */
        public boolean create(Long regGroupId) {
            if (count("RegGroupID=?", arg(regGroupId)) > 0) return true;
            GroupRow r = new GroupRow();
            r.regGroupId = regGroupId;
            r.localUpdateMs = nowMillis();
            return insertRow(r) > -1;
        }

        /** Writes the row back by RegGroupID, inserting it when the group has none yet. */
        public boolean update(GroupRow row) {
            String TAG = String.format(locale, "%s.%s.Update: ", "Lev_Sqlite", "GotoTableClass");
            try {
                row.localUpdateMs = nowMillis();
                Long key = row.regGroupId != null ? row.regGroupId : row.groupId;
                if (updateRow(row, "RegGroupID=?", arg(key)) > 0) return true;
                return insertRow(row) > -1;
            } catch (Exception e) {
                app.logError(TAG, e, null);
                return false;
            }
        }

        public boolean setValueFor(Long regGroupId, String column, Object value) {
            create(regGroupId);
            return setValue(column, value, "RegGroupID=?", arg(regGroupId)) > 0;
        }

        public boolean updateHomePlace(Long regGroupId, Long homePlaceId) {
            return setValueFor(regGroupId, "HomePlaceID", homePlaceId);
        }

        public boolean setColour(Long regGroupId, String colourName) {
            return setValueFor(regGroupId, "ThemeColour", colourName);
        }

        public boolean setLastFetch(Long regGroupId, long timeMs) {
            return setValueFor(regGroupId, "LastFetch_ms", timeMs);
        }

        public boolean setRefreshed(Long regGroupId, long timeMs) {
            return setValueFor(regGroupId, "LastRefresh_ms", timeMs);
        }

        public boolean updateLastSync(Long regGroupId, long timeMs) {
            return setValueFor(regGroupId, "LastSync_ms", timeMs);
        }
    }

    // =============================================================================================
    // Members and devices of each group: one row per member (phone or BlueMaestro sensor).

    public MemberTable members = new MemberTable();

    public class MemberTable extends Table {
        public MemberTable() {
            tableName = "L2GroupDevices";
        }

        public Column regGroupIdColumn = new Column("RegGroupID", "INT", "groupId", "regGroupId", "groupRef", "parent");
        public Column memberIdColumn = new Column("RegGroupMemberID", "INT", "memberId", "recordId", "taskId");
        public Column tmmIdColumn = new Column("TMM_ID", "INT", "tmmId", "ownerId");
        public Column labelColumn = new Column("MemberLabel", "TEXT", "label", "memberLabel", "displayName", "fullName", "name", "deviceName", "deviceId");
        public Column nameColumn = new Column("MemberName", "TEXT", "memberName");
        public Column aliasColumn = new Column("MemberAlias", "TEXT", "memberAlias");
        public Column emailColumn = new Column("Email", "TEXT", "email", "memberEmail", "emailValue");
        public Column phoneColumn = new Column("Phone", "TEXT", "phone", "memberPhone", "phoneValue");
        public Column webColumn = new Column("Web", "TEXT", "web", "webValue", "website");
        public Column info1Column = new Column("Info1", "TEXT", "info1");
        public Column info2Column = new Column("Info2", "TEXT", "info2");
        public Column info3Column = new Column("Info3", "TEXT", "info3");
        public Column info4Column = new Column("Info4", "TEXT", "info4");
        public Column colourColumn = new Column("MemberColour", "TEXT", "memberColour");
        public Column iconColumn = new Column("MemberIcon", "TEXT", "iconKey", "iconName", "memberIcon", "avatarKey", "deviceIcon", "icon");
        public Column iconIdColumn = new Column("IconID", "INT", "iconId");
        public Column emojiTagColumn = new Column("EmojiTag", "TEXT", "emojiTag", "iconState", "emojiId");
        public Column imageColumn = new Column("ImageData", "TEXT", "imageData", "imageBase64", "imageTag", "photo", "emojiKey", "iconData", "iconUrl", "photoId");
        public Column orderColumn = new Column("MemberOrder", "INT", "memberOrder", "sortOrder");
        public Column roleColumn = new Column("MemberRole", "TEXT", "memberRole");
        public Column permissionsColumn = new Column("Permissions", "INT", "permissions").withDefault(0L);
        public Column sinceColumn = new Column("MemberSince_ms", "INT", "memberSince", "sinceMs", "createdAt");
        public Column untilColumn = new Column("MemberUntil_ms", "INT", "memberUntil", "endTime");
        public Column flagsColumn = new Column("MemberFlags", "INT", "flags", "memberFlags").withDefault(1L);
        public Column smsFlagsColumn = new Column("SmsFlags", "INT", "smsFlags", "smsFlag", "hasSms").withDefault(0L);
        public Column androidFlagsColumn = new Column("AndroidFlags", "INT", "androidFlags", "androidFlag").withDefault(0L);
        public Column statusColumn = new Column("MemberStatus", "INT", "memberStatus", "status");
        public Column levelColumn = new Column("MemberLevel", "INT", "memberLevel");
        public Column fullSensorColumn = new Column("BMsensorFullSensorID", "INT", "fullSensorId");
        public Column sensorIdColumn = new Column("BMsensorID", "INT", "sensorId");
        public Column sensorKeyColumn = new Column("BMsensorKey", "INT", "sensorKey", "sensorKeyValue", "sensorCode");
        public Column sensorLabelColumn = new Column("BMsensorLabel", "TEXT", "sensorLabel");
        public Column sensorTypeColumn = new Column("BMsensorType", "INT", "sensorType").withDefault(0L);
        public Column sensorCategoryColumn = new Column("BMsensorCategory", "INT", "sensorCategory").withDefault(0L);
        public Column sensorDataColumn = new Column("BMsensorJSON", "TEXT", "sensorData", "json", "sensorJson");
        public Column versionColumn = new Column("BMsensorVersion", "INT", "version");
        /** A member without a device (TMM_ID) but with an invite id is an invite; with both, a pending join. */
        public Column inviteIdColumn = new Column("InviteID", "INT", "inviteId", "linkedId");
        public Column inviteKeyColumn = new Column("InviteKey", "INT", "inviteKey", "inviteCode");
        public Column inviteExpiresColumn = new Column("InviteExpires_ms", "INT", "inviteExpires", "expiresAt", "inviteTime");
        public Column heartbeatColumn = new Column("Sys01HBTimeStamp_ms", "INT", "lastSeen", "lastScan", "timeValue", "scanTime", "timestampUtcMs", "colourKey", "colour");
        public Column latitudeColumn = new Column("Latitude", "REAL", "latitude");
        public Column longitudeColumn = new Column("Longitude", "REAL", "longitude");
        public Column distanceColumn = new Column("Distance_km", "REAL", "distance");
        public Column placeLabelColumn = new Column("PlaceLabel", "TEXT", "placeLabel");
        public Column placeTypeColumn = new Column("PlaceType", "INT", "placeType").withDefault(0L);
        public Column locInfoColumn = new Column("LocInfo", "TEXT", "locInfo", "locationKey");
        public Column activeColumn = new Column("AppActive", "TEXT", "activeFlag", "appActive");
        public Column appVersionColumn = new Column("AppVersion", "TEXT", "appVersion");
        public Column addressColumn = new Column("Address", "TEXT", "address");
        public Column cityColumn = new Column("City", "TEXT", "city");
        public Column countryColumn = new Column("Country", "TEXT", "country");
        public Column deviceTypeColumn = new Column("DeviceType", "INT", "deviceType");
        public Column macColumn = new Column("MacAddress", "TEXT", "macAddress", "bluetoothAddress");
        public Column modelColumn = new Column("Model", "TEXT", "model");
        public Column osColumn = new Column("OSVersion", "TEXT", "osVersion");
        public Column statusTextColumn = new Column("StatusText", "TEXT", "statusText", "screenState");
        public Column sosColumn = new Column("SosState", "TEXT", "sosState");
        public Column refreshColumn = new Column("RefreshSeconds", "INT", "refreshSeconds");
        public Column securityCodeColumn = new Column("SecurityCode", "TEXT", "securityCode");
        public Column securityIdColumn = new Column("SecurityID", "INT", "securityId");
        public Column securityOkColumn = new Column("SecurityConfirmed", "TEXT", "securityConfirmed");
        public Column pinEnabledColumn = new Column("PinEnabled", "TEXT", "pinEnabled");
        public Column pinUsedColumn = new Column("PinUsed", "TEXT", "pinUsed");
        public Column pinCodeColumn = new Column("PinCode", "TEXT", "pinCode");
        public Column under13Column = new Column("Under13", "TEXT", "under13");
        public Column phoneKindColumn = new Column("PhoneKind", "INT", "phoneKind").withDefault(0L);
        public Column phoneVariantColumn = new Column("PhoneVariant", "INT", "phoneVariant").withDefault(0L);
        public Column driverPhoneColumn = new Column("HasDriverPhone", "INT", "hasDriverPhone").withDefault(0L);
        public Column mapIdColumn = new Column("MapID", "INT", "mapId");
        public Column statusDataColumn = new Column("StatusData", "TEXT", "statusData");
        public Column alertColumn = new Column("AlertFlag", "INT", "alertFlag");
        public Column homePlaceColumn = new Column("HomePlace", "TEXT", "homePlace");
        public Column workPlaceColumn = new Column("WorkPlace", "TEXT", "workPlace");
        public Column placeEntryColumn = new Column("LastPlaceEntry", "TEXT", "lastPlaceEntry");
        public Column placeExitColumn = new Column("LastPlaceExit", "TEXT", "lastPlaceExit");
        public Column gotoPlaceColumn = new Column("GotoPlace", "TEXT", "gotoPlace");
        public Column settingsColumn = new Column("Settings", "TEXT", "settings");
        public Column motionColumn = new Column("MotionData", "TEXT", "motionData");
        public Column historyCountColumn = new Column("HistoryCount", "INT", "historyCount");
        public Column historyTextColumn = new Column("HistoryText", "TEXT", "historyText");
        public Column linkAColumn = new Column("LinkIdA", "INT", "linkIdA");
        public Column linkBColumn = new Column("LinkIdB", "INT", "linkIdB");
        public Column linkCColumn = new Column("LinkIdC", "INT", "linkIdC");
        public Column linkDColumn = new Column("LinkIdD", "INT", "linkIdD");
        public Column noteColumn = new Column("Note", "TEXT", "noteValue");
        public Column localUpdateColumn = new Column("LocalUpdate_ms", "INT", "updateTime", "updatedTime", "updatedAt");
        /** Time of the last member deletion on the server, kept on every row of the group. */
        public Column lastDeleteColumn = new Column("LastMemberDelete_ms", "INT", "lastDeleteMs");

        /** MemberFlags bits. */
        public static final long FLAG_FULL = 1L, FLAG_FAVOURITE = 2L, FLAG_INFO1 = 4L, FLAG_EMAIL = 8L, FLAG_PHONE = 16L, FLAG_WEB = 32L;

        public class MemberRecord extends Row {
            public final MemberTable memberList = MemberTable.this;
            public Long groupId, regGroupId, groupRef, memberId, recordId, tmmId, ownerId;
            public String label, memberLabel, displayName, fullName, name, deviceName, deviceId, memberName, memberAlias;
            public String email, memberEmail, emailValue, phone, memberPhone, phoneValue, web, webValue, website, info1, info2, info3, info4;
            public String memberColour, iconKey, iconName, memberIcon, avatarKey, deviceIcon, icon;
            public Long iconId;
            public String emojiTag, iconState, emojiId, imageData, imageBase64, imageTag, photo, emojiKey, iconData, iconUrl, photoId;
            public Long memberOrder, sortOrder, permissions = 0L, memberSince, sinceMs, createdAt, memberUntil, endTime;
            public Long flags = FLAG_FULL, memberFlags, smsFlags = 0L, smsFlag = 0L, hasSms = 0L, androidFlags = 0L, androidFlag, memberStatus, status, memberLevel;
            public String memberRole;
            public String sensorLabel, sensorData, json, sensorJson;
            public Long fullSensorId;
            public Long sensorId, sensorKey, sensorKeyValue, sensorCode, sensorType = 0L, version;
            public int sensorCategory;
            public Long inviteId, inviteKey, inviteCode, inviteExpires, expiresAt, inviteTime;
            public Long lastSeen, lastScan, timeValue, scanTime, timestampUtcMs, colourKey, colour;
            public Double latitude, longitude, distance;
            public String placeLabel, locInfo, locationKey;
            public Long placeType = 0L, linkedId;
            public String activeFlag, appActive, appVersion, address, city, country, macAddress, bluetoothAddress, model, osVersion, statusText, screenState, statusData;
            public String sosState, securityCode, securityConfirmed, pinEnabled, pinUsed, pinCode, under13;
            public Long refreshSeconds, securityId, phoneKind = 0L, phoneVariant = 0L, hasDriverPhone = 0L, mapId;
            public Long deviceType, alertFlag, historyCount, linkIdA, linkIdB, linkIdC, linkIdD;
            public String homePlace, workPlace, lastPlaceEntry, lastPlaceExit, gotoPlace, settings, motionData, historyText, noteValue;
            public Long updateTime, updatedTime, updatedAt, lastDeleteMs;
            /** Screen state kept while the record is shown or edited. */
            public int index, position;
            public String iconType, photoPath, privateTag, pendingTask, selectedToggle;
            public Long nameVersion;
            public Uri photoUri;
            public Long taskId, messageCount, reportCount, sentTime, timestamp, emojiVersion, iconVersion, placeId;
            public String listIcon, mapIcon, rawIcon, deviceDraft;
            /** RegGroupID of a member read from the table or the server; null for a member still being added. */
            public Long parent;

            public MemberRecord copy() {
                MemberRecord c = new MemberRecord();
                copyFields(this, c);
                return c;
            }

            /** A new record for a message or report about this member, keeping its group and ids. */
            public MemberRecord createDraft() {
                MemberRecord d = copy();
                d.rowId = null;
                d.photoPath = null;
                d.photoUri = null;
                d.sentTime = null;
                d.updatedTime = null;
                return d;
            }

            /** Fills the names an image picker shows with defaults taken from the label. */
            public void prepare() {
                if (name == null) name = label;
                if (iconName == null) iconName = iconKey;
                if (iconId == null) iconId = 0L;
            }

            public boolean hasLocation() {
                return latitude != null && longitude != null;
            }

            public boolean hasEmail() {
                return (email != null && email.length() > 0) || isEmailFlag();
            }

            public boolean hasPhone() {
                return (phone != null && phone.length() > 0) || isPhoneFlag();
            }

            public boolean hasWeb() {
                return (web != null && web.length() > 0) || isWebFlag();
            }

            public boolean hasSensor() {
                return fullSensorId != null || sensorId != null;
            }

            /** A member that tasks are set for (a task is linked to the member). */
            public boolean hasPatientTasks() {
                return taskId != null;
            }

            public boolean hasNote() {
                return noteValue != null && noteValue.length() > 0;
            }

            public boolean hasFlag(long bit) {
                return flags != null && (flags & bit) != 0L;
            }

            public void setFlag(long bit, boolean on) {
                long f = flags == null ? 0L : flags;
                flags = on ? f | bit : f & ~bit;
            }

            public boolean isFavourite() { return hasFlag(FLAG_FAVOURITE); }
            public void setFavourite(boolean on) { setFlag(FLAG_FAVOURITE, on); }
            public boolean isInfo1Flag() { return hasFlag(FLAG_INFO1); }
            public void setInfo1Flag(boolean on) { setFlag(FLAG_INFO1, on); }
            public boolean isEmailFlag() { return hasFlag(FLAG_EMAIL); }
            public void setEmailFlag(boolean on) { setFlag(FLAG_EMAIL, on); }
            public boolean isPhoneFlag() { return hasFlag(FLAG_PHONE); }
            public void setPhoneFlag(boolean on) { setFlag(FLAG_PHONE, on); }
            public boolean isWebFlag() { return hasFlag(FLAG_WEB); }
            public void setWebFlag(boolean on) { setFlag(FLAG_WEB, on); }

            /** Bit 1: the member has an Android phone; bit 2: an invite is issued for it. */
            public void setAndroidFlags(boolean hasAndroid, boolean issueInvite) {
                androidFlags = (hasAndroid ? 1L : 0L) | (issueInvite ? 2L : 0L);
            }

            /** Bit 1: the member takes SMS; bit 2: the invite is sent by SMS. */
            public void setSmsFlags(boolean takesSms, boolean inviteBySms) {
                smsFlags = (takesSms ? 1L : 0L) | (inviteBySms ? 2L : 0L);
            }
        }

        public class EventRecordCursor extends Reader {
            public EventRecordCursor(DataTable dataTable) {
                super(dataTable);
            }
        }

        public MemberRecord readRow(Cursor cursor) {
            MemberRecord m = new MemberRecord();
            m.fill(cursor);
            return m;
        }

        public MemberRecord first(String where, String... args) {
            Cursor c = select(where, null, args);
            try {
                return c.moveToFirst() ? readRow(c) : null;
            } finally {
                c.close();
            }
        }

        /** The stored member with this RegGroupMemberID, or null. */
        public MemberRecord findMember(Long memberId) {
            if (memberId == null) return null;
            return first("RegGroupMemberID=?", arg(memberId));
        }

        /** The group's member row of a BlueMaestro sensor, or null when it is not a member. */
        public MemberRecord findBySensor(Long regGroupId, long fullSensorId) {
            return first("RegGroupID=? AND BMsensorFullSensorID=?", arg(regGroupId), arg(fullSensorId));
        }

        /** As findBySensor, with the full sensor id given as text (null or not a number finds none). */
        public MemberRecord findBySensor(Long regGroupId, String fullSensorId) {
            try {
                return fullSensorId == null ? null : findBySensor(regGroupId, Long.parseLong(fullSensorId.trim()));
            } catch (NumberFormatException e) {
                return null;
            }
        }

        /** A new member record for the group, not yet stored. */
        public MemberRecord findByGroup(GroupTable.GroupRecord group) {
            MemberRecord m = new MemberRecord();
            if (group != null) {
                m.groupId = m.regGroupId = group.regGroupId != null ? group.regGroupId : group.groupId;
            }
            return m;
        }

        /** The label of this device's member row in the group, or null. */
        public String findMemberName(Long regGroupId, long tmmId) {
            MemberRecord m = first("RegGroupID=? AND TMM_ID=?", arg(regGroupId), arg(tmmId));
            return m == null ? null : m.label;
        }

        /** The RegGroupMemberID of this device's member row in the group, or null. */
        public Long findMemberId(Long regGroupId, long tmmId) {
            MemberRecord m = first("RegGroupID=? AND TMM_ID=?", arg(regGroupId), arg(tmmId));
            return m == null ? null : m.memberId;
        }

        /** Since when this device is a member of the group, or null. */
        public Long findRegTime(Long regGroupId, long tmmId) {
            MemberRecord m = first("RegGroupID=? AND TMM_ID=?", arg(regGroupId), arg(tmmId));
            return m == null ? null : m.memberSince;
        }

        /**
         * Stores a row of the group's member sync: replaces the row with the same group and
         * RegGroupMemberID (or, for rows without one, the same device), or inserts it.
         */
        public boolean saveMemberRecord(MemberRecord m) {
            String TAG = String.format(locale, "%s.%s.Save: ", "Lev_Sqlite", "GroupDevicesTableClass");
            try {
                int n;
                if (m.memberId != null) {
                    n = updateRow(m, "RegGroupID=? AND RegGroupMemberID=?", arg(m.groupId), arg(m.memberId));
                } else {
                    n = updateRow(m, "RegGroupID=? AND TMM_ID=?", arg(m.groupId), arg(m.tmmId));
                }
                return n > 0 || insertRow(m) > -1;
            } catch (Exception e) {
                app.logError(TAG, e, null);
                return false;
            }
        }

        /** Writes a changed record (for example its flags) back to its row. */
        public boolean onMemberChanged(MemberRecord m) {
            return saveMemberRecord(m);
        }

        public boolean setLastDelete(Long regGroupId, long lastDeleteMs) {
            return setValue("LastMemberDelete_ms", lastDeleteMs, "RegGroupID=?", arg(regGroupId)) >= 0;
        }

        /** Forgets the last known positions of the group's members; the next sync fills them again. */
        public int clearGroupLocations(Long regGroupId) {
            ContentValues values = new ContentValues();
            values.putNull("Latitude");
            values.putNull("Longitude");
            values.putNull("Distance_km");
            values.putNull("PlaceLabel");
            return database.db.update(tableName, values, "RegGroupID=?", new String[]{arg(regGroupId)});
        }

        public Long countMembers(Long regGroupId) {
            return count("RegGroupID=?", arg(regGroupId));
        }

        /** Members that joined with a device. */
        public Long countActive(Long regGroupId) {
            return count("RegGroupID=? AND TMM_ID IS NOT NULL AND MemberUntil_ms IS NULL", arg(regGroupId));
        }

        /** Members whose position is known. */
        public Long countTracking(Long regGroupId) {
            return count("RegGroupID=? AND Latitude IS NOT NULL", arg(regGroupId));
        }

        /** Members added but not yet joined (no device and no sensor). */
        public Long countPending(Long regGroupId) {
            return count("RegGroupID=? AND TMM_ID IS NULL AND BMsensorFullSensorID IS NULL", arg(regGroupId));
        }
    }

    // =============================================================================================
    // Places (geofences) of the groups, with this device's IN/OUT state.

    public PlaceTable placeTable = new PlaceTable();

    public class PlaceTable extends Table {
        public PlaceTable() {
            tableName = "L2Places";
            idColumn = placeIdColumn;
            lastUpdateColumn = updatedColumn;
        }

        public Column placeIdColumn = new Column("PlaceID", "INT", "id", "placeId");
        public Column regGroupIdColumn = new Column("RegGroupID", "INT", "regGroupId", "groupId");
        public Column nameColumn = new Column("PlaceName", "TEXT", "name", "placeName", "text");
        public Column labelColumn = new Column("PlaceLabel", "TEXT", "label", "placeLabel", "label2");
        public Column latitudeColumn = new Column("Latitude", "REAL", "latitude");
        public Column longitudeColumn = new Column("Longitude", "REAL", "longitude");
        public Column radiusColumn = new Column("Radius", "REAL", "radius").withDefault(0d);
        public Column innerRadiusColumn = new Column("InnerRadius", "REAL", "innerRadius");
        public Column outerRadiusColumn = new Column("OuterRadius", "REAL", "outerRadius");
        public Column typeColumn = new Column("PlaceType", "TEXT", "type");
        public Column categoryColumn = new Column("Category", "TEXT", "category");
        public Column enterAlertColumn = new Column("EnterAlert", "INT", "enterAlert").withDefault(0L);
        public Column exitAlertColumn = new Column("ExitAlert", "INT", "exitAlert").withDefault(0L);
        public Column dayMaskColumn = new Column("DayMask", "INT", "dayMask");
        public Column startColumn = new Column("Start_ms", "INT", "startMs");
        public Column endColumn = new Column("End_ms", "INT", "endMs");
        public Column timeZoneColumn = new Column("TimeZone", "TEXT", "timeZone");
        public Column flagsColumn = new Column("Flags", "INT", "flags");
        public Column noteColumn = new Column("Note", "TEXT", "note");
        public Column disabledColumn = new Column("PlaceDisabled", "INT", "disabled").withDefault(0L);
        public Column inStatusColumn = new Column("InStatus", "INT", "insideFlag", "inStatus");
        public Column inTimeColumn = new Column("InTimestamp_ms", "INT", "lastInTime", "inTimestampMs");
        public Column outTimeColumn = new Column("OutTimestamp_ms", "INT", "lastOutTime", "outTimestampMs");
        public Column addressColumn = new Column("Address", "TEXT", "address", "placeAddress", "fromAddress");
        public Column contactNameColumn = new Column("ContactName", "TEXT", "contactName", "fromName");
        public Column contactPhoneColumn = new Column("ContactPhone", "TEXT", "contactPhone", "contactNumber");
        public Column gotoTextColumn = new Column("GotoText", "TEXT", "gotoText");
        public Column iconColumn = new Column("IconName", "TEXT", "icon", "iconName");
        public Column colourNameColumn = new Column("ColourName", "TEXT", "colourName");
        public Column colourIndexColumn = new Column("ColourIndex", "INT", "colourIndex", "drawableIndex", "iconIndex");
        public Column wifiNameColumn = new Column("WifiName", "TEXT", "wifiName");
        public Column wifiIdColumn = new Column("WifiID", "TEXT", "wifiId");
        public Column ownerColumn = new Column("OwnerTMM_ID", "INT", "ownerId");
        public Column orderColumn = new Column("SortOrder", "INT", "order");
        public Column accuracyColumn = new Column("Accuracy", "INT", "accuracy");
        public Column createdColumn = new Column("CreateTimestamp_ms", "INT", "createdMs");
        public Column updatedColumn = new Column("LastUpdate_ms", "INT", "lastUpdate");

        public class PlaceRow extends Row {
            public final PlaceTable table = PlaceTable.this;
            public Long id, placeId, regGroupId, groupId;
            public String name, placeName, text, label, placeLabel, label2;
            public Double latitude, longitude, radius = 0d, innerRadius, outerRadius;
            public String type, category, timeZone, note;
            public Long enterAlert = 0L, exitAlert = 0L, dayMask, startMs, endMs, flags, disabled = 0L;
            public Long insideFlag, inStatus, lastInTime, inTimestampMs, lastOutTime, outTimestampMs;
            public String address, placeAddress, fromAddress, contactName, fromName, contactPhone, contactNumber, gotoText;
            public String icon, iconName, colourName, wifiName, wifiId;
            public Long colourIndex, drawableIndex, iconIndex, ownerId, accuracy, createdMs, lastUpdate;
            public int order;
            /** Distance from the last location fix, set while places are checked. */
            public Double distanceKm;
            /** Group name and list positions, set by the screens that show the place. */
            public String groupName;
            public int index, position;
        }

        public class PlaceRowMapper extends Reader {
            public PlaceRowMapper(DataTable dataTable) {
                super(dataTable);
            }
        }

        public PlaceRow readRow(Cursor cursor) {
            PlaceRow p = new PlaceRow();
            p.fill(cursor);
            return p;
        }

        /** The stored place of the group, or null. A null group finds the place in any group. */
        public PlaceRow findPlace(Long regGroupId, Long placeId) {
            Cursor c = (regGroupId == null)
                    ? select("PlaceID=?", null, new String[]{arg(placeId)})
                    : select("RegGroupID=? AND PlaceID=?", null, new String[]{arg(regGroupId), arg(placeId)});
            try {
                return c.moveToFirst() ? readRow(c) : null;
            } finally {
                c.close();
            }
        }

        /** The place's name, or null when it is not stored or belongs to another owner. */
        public String findPlaceName(Long placeId, long ownerId) {
            PlaceRow p = findOwnedPlace(placeId, ownerId);
            return p == null ? null : p.name;
        }

        /** When the place was created, or null when it is not stored or belongs to another owner. */
        public Long findPlaceTime(Long placeId, long ownerId) {
            PlaceRow p = findOwnedPlace(placeId, ownerId);
            return p == null ? null : p.createdMs;
        }

        public PlaceRow findOwnedPlace(Long placeId, long ownerId) {
            PlaceRow p = findPlace(null, placeId);
            if (p != null && ownerId != 0L && p.ownerId != null && p.ownerId != ownerId) return null;
            return p;
        }

        /**
         * Stores a place: replaces the row with the same PlaceID, or inserts it. Used for server
         * rows and for local changes (IN/OUT state, contact of the place).
         */
        public boolean savePlace(PlaceRow place) {
            String TAG = String.format(locale, "%s.%s.Save: ", "Lev_Sqlite", "GroupPlacesTableClass");
            try {
                Long key = place.id != null ? place.id : place.placeId;
                boolean ok = storeRow(place, key);
                placeCache.groupId = place.regGroupId != null ? place.regGroupId : (place.groupId != null ? place.groupId : 0L);
                return ok;
            } catch (Exception e) {
                app.logError(TAG, e, null);
                return false;
            }
        }

        /** Deletes the place's row. */
        public int remove(PlaceRow place) {
            Long key = place.id != null ? place.id : place.placeId;
            return database.db.delete(tableName, "PlaceID=?", new String[]{arg(key)});
        }

        public Long countPlaces(Long regGroupId) {
            return count("RegGroupID=? AND PlaceDisabled=0", arg(regGroupId));
        }

        /** Oldest LastUpdate_ms of the stored places (of one group when given), 0 with none. */
        public long getMinTime(Long regGroupId) {
            return timeOf("MIN", "LastUpdate_ms", regGroupId);
        }

        /** Newest LastUpdate_ms of the stored places, 0 with none. */
        public long getMaxTime() {
            return timeOf("MAX", "LastUpdate_ms", null);
        }
    }

    // =============================================================================================
    // Place cache: per group the number of enabled places, the oldest and newest place update and
    // the last visit, derived from the places table after each places sync.

    public PlaceCacheTable placeCache = new PlaceCacheTable();

    public class PlaceCacheTable extends Table {
        public PlaceCacheTable() {
            tableName = "L2PlaceCache";
        }

        public Column regGroupIdColumn = new Column("RegGroupID", "INT", "regGroupId");
        public Column countColumn = new Column("PlaceCount", "INT", "placeCount");
        public Column minColumn = new Column("PlacesMin_ms", "INT", "minMs");
        public Column maxColumn = new Column("PlacesMax_ms", "INT", "maxMs");
        public Column visitColumn = new Column("LastVisit_ms", "INT", "lastVisitMs");

        /** The enabled places of all groups, as loaded by loadPlaces. */
        public List<PlaceTable.PlaceRow> places = new ArrayList<>();
        /** The group whose places were saved last. */
        public long groupId = 0L;
        /** Newest visit (InTimestamp_ms) of any place, set by rebuild. */
        public long latestTime = 0L;
        /** When the places were last synced; 0 asks for a full places sync. */
        public long lastSyncTime = 0L;
        /** Next place to be checked against the location; 0 starts from the first again. */
        public long nextId = 0L;

        /** Reads the enabled places of all groups. */
        public List<PlaceTable.PlaceRow> loadPlaces() {
            List<PlaceTable.PlaceRow> list = new ArrayList<>();
            Cursor c = placeTable.query("PlaceDisabled = 0", "RegGroupID ASC, PlaceLabel ASC", null);
            try {
                if (c.moveToFirst()) {
                    do {
                        list.add(placeTable.readRow(c));
                    } while (c.moveToNext());
                }
            } finally {
                c.close();
            }
            return list;
        }

        /** Derives the cache rows from the places table again and reloads the place list. */
        public void rebuild() {
            String TAG = String.format(locale, "%s.%s.Rebuild: ", "Lev_Sqlite", "PlaceCacheTableClass");
            try {
                deleteWhere(null);
                database.db.execSQL("INSERT INTO " + tableName + " (RegGroupID, PlaceCount, PlacesMin_ms, PlacesMax_ms, LastVisit_ms)"
                        + " SELECT RegGroupID, COUNT(*), MIN(LastUpdate_ms), MAX(LastUpdate_ms), MAX(InTimestamp_ms) FROM "
                        + placeTable.tableName + " WHERE PlaceDisabled = 0 GROUP BY RegGroupID");
                Long visit = longFor("SELECT MAX(LastVisit_ms) FROM " + tableName);
                latestTime = visit == null ? 0L : visit;
                places = loadPlaces();
                nextId = 0L;
            } catch (Exception e) {
                app.logError(TAG, e, null);
            }
        }

        /** Oldest place update of the group (of all groups for null), 0 when none is cached. */
        public Long getMinTime(Long regGroupId) {
            return timeOf("MIN", "PlacesMin_ms", regGroupId);
        }

        /** Newest place update of all groups, 0 when none is cached. */
        public Long getMaxTime() {
            return timeOf("MAX", "PlacesMax_ms", null);
        }
    }

    // =============================================================================================
    // Group links ("GroupLinksTableClass"): links between my groups and other groups.

    public GroupLinkTable groupLinks = new GroupLinkTable();

    public class GroupLinkTable extends Table {
        public GroupLinkTable() {
            tableName = "L2GroupLinks";
            idColumn = linkIdColumn;
            lastUpdateColumn = updatedColumn;
        }

        public Column myGroupColumn = new Column("MyGroupID", "INT", "groupId", "defaultGroupId");
        public Column linkIdColumn = new Column("LinkID", "INT", "linkId");
        public Column publisherColumn = new Column("PublisherGroupID", "INT", "ownerGroupId");
        public Column subscriberColumn = new Column("SubscriberGroupID", "INT", "subscriberGroupId", "partnerGroupId");
        public Column linkedColumn = new Column("LinkedGroupID", "INT", "linkedId", "targetId");
        public Column nameColumn = new Column("LinkedGroupName", "TEXT", "name", "displayName");
        public Column keyColumn = new Column("SubscriptionKey", "INT", "subscriptionKey", "linkCode", "memberName");
        public Column expiresColumn = new Column("KeyExpires_ms", "INT", "expiry", "expiryTime");
        public Column blockedColumn = new Column("Blocked_ms", "INT", "blockedTime");
        public Column linkTimeColumn = new Column("LinkTimestamp_ms", "INT", "linkTime");
        public Column updatedColumn = new Column("LastUpdate_ms", "INT", "lastChanged");
        public Column imageColumn = new Column("ImageData", "TEXT", "imageString64", "imageData");
        public Column paintColumn = new Column("PaintData", "TEXT", "paintString64");
        public Column iconNameColumn = new Column("IconName", "TEXT", "iconName");
        public Column iconTypeColumn = new Column("IconType", "TEXT", "iconType");
        public Column profileColumn = new Column("ProfileText", "TEXT", "profileText");
        public Column phoneColumn = new Column("Phone", "TEXT", "phone");
        public Column emailColumn = new Column("Email", "TEXT", "email");
        public Column webColumn = new Column("Web", "TEXT", "web");
        public Column ownerColumn = new Column("OwnerMemberID", "INT", "ownerId");
        public Column smsColumn = new Column("SmsFlag", "INT", "smsFlag").withDefault(0L);
        public Column slotColumn = new Column("SlotNumber", "INT", "slotNumber").withDefault(0L);
        public Column linkNumberColumn = new Column("LinkNumber", "INT", "linkNumber");

        public class GroupLinkInfo extends Row {
            public Long groupId, defaultGroupId, linkId, ownerGroupId, subscriberGroupId, partnerGroupId, linkedId, targetId;
            public String name, displayName;
            public Long subscriptionKey, linkCode, memberName, expiry, expiryTime, blockedTime, linkTime, lastChanged;
            public String imageString64, imageData, paintString64, iconName, iconType, profileText, phone, email, web;
            public Long ownerId, smsFlag = 0L, slotNumber = 0L, linkNumber;
        }

        public class LinkCursorReader extends Reader {
            public LinkCursorReader(DataTable dataTable) {
                super(dataTable);
            }
        }

        public GroupLinkInfo readRow(Cursor cursor) {
            GroupLinkInfo g = new GroupLinkInfo();
            g.fill(cursor);
            return g;
        }

        /** Stores a server row of the link, replacing the row with the same group and LinkID. */
        public boolean upsert(GroupLinkInfo link) {
            if (updateRow(link, "MyGroupID=? AND LinkID=?", arg(link.groupId), arg(link.linkId)) > 0) return true;
            return insertRow(link) > -1;
        }

        /** The group linked to my group by its newest link, or null when the group has no link. */
        public Long findLink(Long myGroupId) {
            return longFor("SELECT LinkedGroupID FROM " + tableName + " WHERE MyGroupID=? AND LinkedGroupID IS NOT NULL ORDER BY LinkTimestamp_ms DESC LIMIT 1", arg(myGroupId));
        }

        /** The link between my group and the linked group, or null. */
        public GroupLinkInfo findLink(Long myGroupId, Long linkedGroupId) {
            Cursor c = select("MyGroupID=? AND LinkedGroupID=?", "LinkTimestamp_ms DESC", new String[]{arg(myGroupId), arg(linkedGroupId)});
            try {
                return c.moveToFirst() ? readRow(c) : null;
            } finally {
                c.close();
            }
        }

        /** Stores a new name of a linked group on all links to it. */
        public int updateName(Long linkedGroupId, String name) {
            return setValue("LinkedGroupName", name, "LinkedGroupID=?", arg(linkedGroupId));
        }

        /** Shows a new name of a linked group in the cached group list when it is one of my groups. */
        public void refreshName(Long linkedGroupId, String name) {
            for (GroupTable.GroupRecord g : groupTable.cache) {
                if (g.regGroupId != null && g.regGroupId.equals(linkedGroupId)) {
                    g.name = name;
                    g.groupName = name;
                }
            }
        }
    }

    // =============================================================================================
    // Story events: created locally (uploaded while EventLogID is null or negative) and merged
    // from the server.

    public StoryEventTable storyEvents = new StoryEventTable();

    public class StoryEventTable extends Table {
        public StoryEventTable() {
            tableName = "TMM_StoryEvents";
            idColumn = eventLogIdColumn;
            lastUpdateColumn = updatedColumn;
        }

        public Column eventLogIdColumn = new Column("EventLogID", "INT", "eventLogId", "eventId", "id");
        public Column pendingColumn = new Column("IsPending", "INT", "pending").withDefault(0L);
        public Column updatedColumn = new Column("LastUpdate_ms", "INT", "lastUpdate");
        public Column groupColumn = new Column("RegGroupID", "INT", "groupId", "currentGroupId", "groupKey");
        public Column codeColumn = new Column("EventCode", "INT", "eventCode");
        public Column typeColumn = new Column("EventType", "INT", "eventType", "eventTypeId", "typeId");
        public Column textColumn = new Column("EventText", "TEXT", "eventText", "text", "message", "storyText", "displayText", "formattedText", "description");
        public Column detailColumn = new Column("EventDetail", "TEXT", "eventDetail", "detail");
        public Column placeIdColumn = new Column("PlaceID", "INT", "placeId", "geofenceId");
        public Column placeNameColumn = new Column("PlaceName", "TEXT", "placeName", "placeLabel");
        public Column latitudeColumn = new Column("Latitude", "REAL", "latitude");
        public Column longitudeColumn = new Column("Longitude", "REAL", "longitude");
        public Column accuracyColumn = new Column("Accuracy", "REAL", "accuracy");
        public Column speedColumn = new Column("Speed", "REAL", "speed");
        public Column distanceColumn = new Column("Distance", "REAL", "distance");
        public Column memberIdColumn = new Column("RegGroupMemberID", "INT", "memberId", "actorId", "ownerId");
        public Column objectIdColumn = new Column("ObjectRegGroupMemberID", "INT", "objectMemberId", "objectId");
        public Column startColumn = new Column("Start_ms", "INT", "startMs");
        public Column endColumn = new Column("End_ms", "INT", "endMs");
        public Column flagsColumn = new Column("Flags", "INT", "flags");
        public Column memberNameColumn = new Column("MemberName", "TEXT", "memberName", "memberLabel", "heading", "senderName", "shortLabel");
        public Column objectNameColumn = new Column("ObjectMemberName", "TEXT", "objectName", "objectMemberLabel", "subjectName", "recipientName", "altHeading", "toMemberLabel");
        public Column colourColumn = new Column("Colour", "INT", "colour", "placeColour", "geofenceColorIndex", "placeIndex");
        public Column iconColumn = new Column("Icon", "TEXT", "icon", "iconName", "placeIcon", "placeIconName", "geofenceIcon");
        public Column tag1Column = new Column("Tag1", "TEXT", "tag1", "messageSubject");
        public Column tag2Column = new Column("Tag2", "TEXT", "tag2", "messageBody");
        public Column tag3Column = new Column("Tag3", "TEXT", "tag3", "messageExtra");
        public Column tag4Column = new Column("Tag4", "TEXT", "tag4", "imageData");
        public Column tag5Column = new Column("Tag5", "TEXT", "tag5", "imageDataAlt");
        public Column tag6Column = new Column("Tag6", "TEXT", "tag6", "paintData");
        public Column tag7Column = new Column("Tag7", "TEXT", "tag7", "extraInfo");
        public Column tag8Column = new Column("Tag8", "TEXT", "tag8", "memberIconName", "memberIcon");
        public Column tag9Column = new Column("Tag9", "TEXT", "tag9", "objectIconName", "objectMemberIcon");
        public Column createdColumn = new Column("CreateTimestamp_ms", "INT", "createdMs", "createTimestampMs", "createdAt", "created", "loggedAt");
        public Column updatedMsColumn = new Column("UpdateTimestamp_ms", "INT", "updatedMs", "updatedTime");
        public Column deletedColumn = new Column("DeleteTimestamp_ms", "INT", "deletedMs");
        public Column eventTimeColumn = new Column("EventTimestamp_ms", "INT", "eventTimeMs", "eventMillis", "timestampMs", "utcTime", "eventTime", "timestamp");
        public Column ackColumn = new Column("AckTimestamp_ms", "INT", "ackTime", "ackedAt", "ackTimestamp");
        public Column alertColumn = new Column("IsAlert", "INT", "isAlert").withDefault(0L);
        public Column taskIdColumn = new Column("TaskID", "INT", "taskId");
        public Column sourceGroupColumn = new Column("SourceGroupID", "INT", "sourceGroupId");
        public Column targetGroupColumn = new Column("TargetGroupID", "INT", "targetGroupId");
        public Column valueColumn = new Column("EventValue", "INT", "value", "level", "batteryPercent", "extraNumber");
        public Column decimalColumn = new Column("EventDecimal", "REAL", "extraDecimal");

        public class StoryEvent extends Row {
            public Long eventLogId, eventId, id, pending = 0L, lastUpdate, groupId, currentGroupId, groupKey;
            public Long eventCode, eventType, eventTypeId, typeId;
            public String eventText, text, message, storyText, displayText, formattedText, description, eventDetail, detail;
            public Long placeId, geofenceId;
            public String placeName, placeLabel;
            public Double latitude, longitude, accuracy, speed, distance;
            public Long memberId, actorId, ownerId, objectMemberId, objectId, startMs, endMs, flags;
            public String memberName, memberLabel, heading, senderName, shortLabel;
            public String objectName, objectMemberLabel, subjectName, recipientName, altHeading, toMemberLabel;
            public Long colour, placeColour, geofenceColorIndex, placeIndex;
            public String icon, iconName, placeIcon, placeIconName, geofenceIcon;
            public String tag1, tag2, tag3, tag4, tag5, tag6, tag7, tag8, tag9;
            public String messageSubject, messageBody, messageExtra, imageData, imageDataAlt, paintData, extraInfo;
            public String memberIconName, memberIcon, objectIconName, objectMemberIcon;
            public Long createdMs, createTimestampMs, updatedMs, deletedMs;
            public Timestamp createdAt, created, loggedAt, updatedTime;
            public Long eventTimeMs, eventMillis, timestampMs, utcTime, eventTime;
            public Timestamp timestamp;
            public Long ackTime;
            public Timestamp ackedAt, ackTimestamp;
            public boolean isAlert;
            public Long taskId, sourceGroupId, targetGroupId;
            public Long value, level, batteryPercent, extraNumber;
            public Double extraDecimal;
            /** True when the server row was not stored locally before (set while merging). */
            public boolean isNew;
            /** Not stored: set while the event is built or shown. */
            public Long accountId, regionId, durationMs, durationMins, secondaryTime, fromPlaceId, toPlaceId, lastPlaceId, placeOwnerId;
            public Long fromTmmId, toTmmId, viewerId, ownUserId, senderId, messageKey, subTypeId, priority, gotoId, syncMs, cachedPercent, count;
            public Long regTime, regTimeAlt;
            public String gotoName, label, summary, body, extra, signature, groupMessage, messageMeta, placeCategory, alternateName, targetMemberName;
            public String extra1, extra2, extra3, extra4, extra5, extra6, extra7, extra8, extra9, extra10, extra11, extra12;
            public String attr1, attr2, attr3, attr4, attr5, attr6, tagA, tagB, tagC, date, timeContext;
            public Long startTime, endTime;
            public String taskAction, taskOwner, taskOwnerName, memberPhoto, objectMemberPhoto, actorPhoto, photo;
            public Bitmap memberBitmap, objectBitmap;
            public boolean taskOpen, closesSession, deleted, flag;
        }

        public class StoryEventReader extends Reader {
            public StoryEventReader(DataTable dataTable) {
                super(dataTable);
            }
        }

        public StoryEvent readRow(Cursor cursor) {
            StoryEvent e = new StoryEvent();
            e.fill(cursor);
            return e;
        }

        /**
         * Inserts a new local event. With newLocalId the event gets a negative EventLogID (minus
         * the current time in ms) so it is uploaded by the next sync; its creation and event times
         * default to now. Returns the new rowid, or -1.
         */
        public long insert(StoryEvent event, boolean newLocalId) {
            String TAG = String.format(locale, "%s.%s.Insert: ", "Lev_Sqlite", "StoryEventsTableClass");
            try {
                long now = nowMillis();
                if (newLocalId && (event.eventLogId == null || event.eventLogId == 0L)) {
                    event.eventLogId = -now;
                }
                event.pending = 1L;
                if (event.createdMs == null && event.createTimestampMs == null && event.createdAt == null) event.createdMs = now;
                if (event.eventTimeMs == null && event.eventMillis == null && event.eventTime == null && event.timestamp == null) event.eventTimeMs = now;
                if (event.updatedMs == null && event.updatedTime == null) event.updatedMs = now;
                return insertRow(event);
            } catch (Exception e) {
                app.logError(TAG, e, null);
                return -1L;
            }
        }

        /** Writes the event back to its row (by rowid, else by EventLogID). */
        public boolean update(StoryEvent event) {
            String TAG = String.format(locale, "%s.%s.Update: ", "Lev_Sqlite", "StoryEventsTableClass");
            try {
                if (event.rowId != null) {
                    return updateRow(event, "_id=?", arg(event.rowId)) > 0;
                }
                Long key = event.eventLogId != null ? event.eventLogId : (event.eventId != null ? event.eventId : event.id);
                return key != null && updateRow(event, "EventLogID=?", arg(key)) > 0;
            } catch (Exception e) {
                app.logError(TAG, e, null);
                return false;
            }
        }

        /** After an upload: the event keeps its server EventLogID and is no longer pending. */
        public boolean saveEvent(StoryEvent event) {
            event.pending = 0L;
            event.eventId = event.id = event.eventLogId;
            return update(event);
        }

        /** True when no row holds the server event's EventLogID yet. */
        public boolean isNewEvent(StoryEvent event) {
            return event.eventLogId == null || count("EventLogID=?", arg(event.eventLogId)) == 0;
        }

        /** Stores a server event: replaces the row with its EventLogID, or inserts it. */
        public boolean storeEvent(StoryEvent event) {
            event.pending = 0L;
            event.rowId = null;
            return storeRow(event, event.eventLogId);
        }

        /** The newest LastUpdate_ms of the server events stored, 0 with none. */
        public long readLatest() {
            Long v = longFor("SELECT MAX(LastUpdate_ms) FROM " + tableName + " WHERE IsPending = 0");
            return v == null ? 0L : v;
        }

        /** Marks the newest readLatest value when the story list was last synced. */
        public long lastSyncMs = 0L;

        /**
         * Acknowledges unacknowledged events: the one event with the rowid, or else all events of
         * the group (all groups for null) up to EventLogID maxEventLogId when given.
         */
        public boolean acknowledge(Long eventRowId, Long regGroupId, Long ackTimeMs, Long maxEventLogId) {
            String TAG = String.format(locale, "%s.%s.Acknowledge: ", "Lev_Sqlite", "StoryEventsTableClass");
            try {
                StringBuilder where = new StringBuilder("AckTimestamp_ms IS NULL");
                List<String> args = new ArrayList<>();
                if (eventRowId != null) {
                    where.append(" AND _id=?");
                    args.add(arg(eventRowId));
                } else {
                    if (regGroupId != null) {
                        where.append(" AND RegGroupID=?");
                        args.add(arg(regGroupId));
                    }
                    if (maxEventLogId != null) {
                        where.append(" AND EventLogID<=?");
                        args.add(arg(maxEventLogId));
                    }
                }
                long ack = ackTimeMs != null ? ackTimeMs : nowMillis();
                return setValue("AckTimestamp_ms", ack, where.toString(), args.toArray(new String[0])) > 0;
            } catch (Exception e) {
                app.logError(TAG, e, null);
                return false;
            }
        }

        /**
         * Removes events that happened before beforeMs, of one group or of all groups for null.
         * Old events still waiting for upload are kept and acknowledged at nowMs instead.
         */
        public int deleteOlderEvents(Long regGroupId, Long memberId, long nowMs, long beforeMs) {
            String where = "EventTimestamp_ms < ?" + (regGroupId != null ? " AND RegGroupID=?" : "")
                    + (memberId != null ? " AND RegGroupMemberID=?" : "");
            List<String> args = new ArrayList<>();
            args.add(arg(beforeMs));
            if (regGroupId != null) args.add(arg(regGroupId));
            if (memberId != null) args.add(arg(memberId));
            String[] a = args.toArray(new String[0]);
            setValue("AckTimestamp_ms", nowMs, where + " AND IsPending <> 0 AND AckTimestamp_ms IS NULL", a);
            return database.db.delete(tableName, where + " AND IsPending = 0", a);
        }

        /** All events of the group. */
        public Long countEvents(Long regGroupId) {
            return count("RegGroupID=?", arg(regGroupId));
        }

        /** Unacknowledged events of the group. */
        public int countUnacked(Long regGroupId) {
            return (int) count("RegGroupID=? AND AckTimestamp_ms IS NULL", arg(regGroupId));
        }

        /** Unacknowledged alerts of the group. */
        public int getAlertCount(Long regGroupId) {
            return (int) count("RegGroupID=? AND IsAlert<>0 AND AckTimestamp_ms IS NULL", arg(regGroupId));
        }

        /** Unacknowledged alerts of all groups not raised by the member (any member for 0). */
        public int countUnreadAlerts(long memberId) {
            return (int) countAlertsBy(memberId, " AND AckTimestamp_ms IS NULL");
        }

        /** Alerts of all groups not raised by the member (any member for 0). */
        public int countAlerts(long memberId) {
            return (int) countAlertsBy(memberId, "");
        }

        public long countAlertsBy(long memberId, String more) {
            if (memberId <= 0L) return count("IsAlert<>0" + more);
            return count("IsAlert<>0 AND (RegGroupMemberID IS NULL OR RegGroupMemberID<>?)" + more, arg(memberId));
        }

        /** Unacknowledged alerts of the groups in the comma-separated RegGroupID list. */
        public Long countAlerts(String groupIds) {
            return countInGroups(groupIds, "IsAlert<>0 AND AckTimestamp_ms IS NULL");
        }

        /** Unacknowledged events of the groups in the comma-separated RegGroupID list. */
        public Long sumAlerts(String groupIds) {
            return countInGroups(groupIds, "AckTimestamp_ms IS NULL");
        }

        public Long countInGroups(String groupIds, String condition) {
            List<String> args = new ArrayList<>();
            StringBuilder in = new StringBuilder();
            for (String id : groupIds.split(",")) {
                if (id.trim().length() == 0) continue;
                in.append(in.length() > 0 ? ",?" : "?");
                args.add(id.trim());
            }
            if (args.isEmpty()) return 0L;
            return count(condition + " AND RegGroupID IN (" + in + ")", args.toArray(new String[0]));
        }
    }

    // =============================================================================================
    // Task templates: created locally (uploaded while TaskTemplateID is null or negative, or while
    // pending) and merged from the server. The server keeps 46 values positionally: the columns
    // from TaskPreset to GroupOrder in the order declared, then ImageData and PaintData.

    public TaskTable taskTable = new TaskTable();

    public class TaskTable extends Table {
        public TaskTable() {
            tableName = "TMM_TaskTemplates";
            idColumn = templateIdColumn;
            lastUpdateColumn = updatedColumn;
        }

        public Column templateIdColumn = new Column("TaskTemplateID", "INT", "recordId", "templateId", "id", "savedId");
        public Column pendingColumn = new Column("IsPending", "INT", "localChanges").withDefault(0L);
        public Column updatedColumn = new Column("LastUpdate_ms", "INT", "lastUpdate");
        public Column deletedColumn = new Column("LastDelete_ms", "INT", "lastDelete");
        public Column groupColumn = new Column("RegGroupID", "INT", "groupId");
        public Column keyColumn = new Column("TemplateKey", "TEXT", "templateKey");
        // the server's values 1 to 44, in its order (45 and 46 are ImageData and PaintData)
        public Column presetColumn = new Column("TaskPreset", "INT", "presetId", "typeCode").withDefault(0L);
        public Column nameColumn = new Column("TaskName", "TEXT", "name", "title", "taskTitle", "label");
        public Column iconColumn = new Column("TaskIcon", "TEXT", "iconName", "icon", "emoji", "iconKey", "emojiKey", "iconTag");
        public Column taskOrderColumn = new Column("TaskOrder", "INT", "taskOrder");
        public Column flagsColumn = new Column("Flags", "INT", "flags").withDefault(0L);
        public Column startColumn = new Column("Start_ms", "INT", "startMillis", "startTime");
        public Column durationColumn = new Column("Duration_ms", "INT", "durationMillis");
        public Column endColumn = new Column("End_ms", "INT", "endMillis", "endTime");
        public Column activeColumn = new Column("ActiveFlag", "INT", "activeFlag").withDefault(1L);
        public Column nextColumn = new Column("NextScheduled_ms", "INT", "nextScheduled", "nextTime");
        public Column fromPlaceColumn = new Column("FromPlaceID", "INT", "fromPlaceId", "placeId");
        public Column fromNameColumn = new Column("FromPlaceName", "TEXT", "fromPlaceName");
        public Column fromLatColumn = new Column("FromLatitude", "REAL", "fromLatitude");
        public Column fromLonColumn = new Column("FromLongitude", "REAL", "fromLongitude");
        public Column toPlaceColumn = new Column("ToPlaceID", "INT", "toPlaceId", "endGeofenceId");
        public Column toNameColumn = new Column("ToPlaceName", "TEXT", "toPlaceName");
        public Column toLatColumn = new Column("ToLatitude", "REAL", "toLatitude");
        public Column toLonColumn = new Column("ToLongitude", "REAL", "toLongitude");
        public Column startLabelColumn = new Column("StartLabel", "TEXT", "startLabel", "startLabelKey");
        public Column completeLabelColumn = new Column("CompleteLabel", "TEXT", "completeLabel", "completeLabelKey");
        public Column confirmLabelColumn = new Column("ConfirmLabel", "TEXT", "confirmLabel");
        public Column cancelLabelColumn = new Column("CancelLabel", "TEXT", "cancelLabel", "cancelLabelKey");
        public Column doubleLabelColumn = new Column("DoubleLabel", "TEXT", "doubleLabel", "doubleLabelKey");
        public Column longLabelColumn = new Column("LongLabel", "TEXT", "longLabel", "longLabelKey");
        public Column photoLabelColumn = new Column("PhotoLabel", "TEXT", "photoLabel", "photoLabelKey");
        public Column stringLabelColumn = new Column("StringLabel", "TEXT", "stringLabel", "stringLabelKey");
        public Column progress1LabelColumn = new Column("Progress1Label", "TEXT", "progress1Label", "progress1LabelKey");
        public Column progress2LabelColumn = new Column("Progress2Label", "TEXT", "progress2Label", "progress2LabelKey");
        public Column progress3LabelColumn = new Column("Progress3Label", "TEXT", "progress3Label", "progress3LabelKey");
        public Column estLabelColumn = new Column("EstCompleteLabel", "TEXT", "estCompleteLabel", "estCompleteTitle");
        public Column notesLabelColumn = new Column("NotesLabel", "TEXT", "notesLabel");
        public Column nearLabelColumn = new Column("NearPlaceLabel", "TEXT", "nearPlaceLabel");
        public Column signatureLabelColumn = new Column("SignatureLabel", "TEXT", "signatureLabel");
        public Column distanceLabelColumn = new Column("DistanceLabel", "TEXT", "distanceLabel");
        public Column contactOneColumn = new Column("ContactOne", "TEXT", "contactOne");
        public Column contactTwoColumn = new Column("ContactTwo", "TEXT", "contactTwo");
        public Column notesColumn = new Column("Notes", "TEXT", "notes", "note", "description");
        public Column placeSmsColumn = new Column("PlaceSmsFormat", "TEXT", "placeSmsFormat");
        public Column cancelSmsColumn = new Column("CancelSmsFormat", "TEXT", "cancelSmsFormat");
        public Column actorColumn = new Column("ActorMemberID", "INT", "actorMemberId", "actorId");
        public Column actorNameColumn = new Column("ActorName", "TEXT", "actorName");
        public Column acteeNameColumn = new Column("ActeeName", "TEXT", "acteeName");
        public Column extraTextColumn = new Column("ExtraText", "TEXT", "extraText", "message");
        public Column groupOrderColumn = new Column("GroupOrder", "INT", "groupOrder");
        // kept locally only
        public Column ownerColumn = new Column("OwnerMemberID", "INT", "ownerId");
        public Column ownerNameColumn = new Column("OwnerName", "TEXT", "ownerName");
        public Column createdColumn = new Column("CreateTimestamp_ms", "INT", "createdMs", "createdAt");
        public Column ackColumn = new Column("AckTime_ms", "INT", "ackTime");
        public Column completeColumn = new Column("CompleteTime_ms", "INT", "completeTime");
        public Column cancelColumn = new Column("CancelTime_ms", "INT", "cancelTime", "cancelledTime");
        public Column endedColumn = new Column("EndedTime_ms", "INT", "endedTime");
        public Column refreshColumn = new Column("LastRefresh_ms", "INT", "lastRefreshMs");
        public Column imageColumn = new Column("ImageData", "TEXT", "imageString", "photoBase64", "imageData");
        public Column paintColumn = new Column("PaintData", "TEXT", "paintString", "paintBase64");
        public Column label1Column = new Column("Label1", "TEXT", "label1");
        public Column label2Column = new Column("Label2", "TEXT", "label2");
        public Column label3Column = new Column("Label3", "TEXT", "label3");
        public Column label4Column = new Column("Label4", "TEXT", "label4");
        public Column label5Column = new Column("Label5", "TEXT", "label5");
        public Column label6Column = new Column("Label6", "TEXT", "label6");
        public Column label7Column = new Column("Label7", "TEXT", "label7");
        public Column label8Column = new Column("Label8", "TEXT", "label8");
        public Column label9Column = new Column("Label9", "TEXT", "label9");
        public Column label10Column = new Column("Label10", "TEXT", "label10");
        public Column label11Column = new Column("Label11", "TEXT", "label11");
        public Column label12Column = new Column("Label12", "TEXT", "label12");
        public Column startPromptColumn = new Column("StartPrompt", "TEXT", "startPrompt");
        public Column progress1PromptColumn = new Column("Progress1Prompt", "TEXT", "progress1Prompt");
        public Column progress2PromptColumn = new Column("Progress2Prompt", "TEXT", "progress2Prompt");
        public Column progress3PromptColumn = new Column("Progress3Prompt", "TEXT", "progress3Prompt");
        public Column photoPromptColumn = new Column("PhotoPrompt", "TEXT", "photoPrompt");
        public Column stringPromptColumn = new Column("StringPrompt", "TEXT", "stringPrompt");
        public Column longPromptColumn = new Column("LongPrompt", "TEXT", "longPrompt");
        public Column doublePromptColumn = new Column("DoublePrompt", "TEXT", "doublePrompt");
        public Column estCompletePromptColumn = new Column("EstCompletePrompt", "TEXT", "estCompletePrompt");
        public Column completePromptColumn = new Column("CompletePrompt", "TEXT", "completePrompt");
        public Column startSmsColumn = new Column("StartSmsFormat", "TEXT", "startSmsFormat");
        public Column progress1SmsColumn = new Column("Progress1SmsFormat", "TEXT", "progress1SmsFormat");
        public Column progress2SmsColumn = new Column("Progress2SmsFormat", "TEXT", "progress2SmsFormat");
        public Column progress3SmsColumn = new Column("Progress3SmsFormat", "TEXT", "progress3SmsFormat");
        public Column estCompleteSmsColumn = new Column("EstCompleteSmsFormat", "TEXT", "estCompleteSmsFormat");
        public Column completeSmsColumn = new Column("CompleteSmsFormat", "TEXT", "completeSmsFormat");


        /** Task states of getStatus. */
        public static final int STATUS_NOT_SCHEDULED = 1, STATUS_SCHEDULED = 2, STATUS_DUE = 3, STATUS_ENDED = 4;

        public class TaskData extends Row {
            public Long recordId, templateId, id, savedId, localChanges = 0L, lastUpdate, lastDelete, groupId;
            public String templateKey;
            public Long presetId = 0L, typeCode = 0L;
            public String name, title, taskTitle, label, iconName, icon, emoji, iconKey, emojiKey, iconTag;
            public Long taskOrder, flags = 0L, startMillis, durationMillis, endMillis, activeFlag = 1L, nextScheduled, nextTime;
            public Timestamp startTime, endTime;
            public Long fromPlaceId, placeId, toPlaceId, endGeofenceId;
            public String fromPlaceName, toPlaceName;
            public Double fromLatitude, fromLongitude, toLatitude, toLongitude;
            public String startLabel, startLabelKey, completeLabel, completeLabelKey, confirmLabel, cancelLabel, cancelLabelKey;
            public String doubleLabel, doubleLabelKey, longLabel, longLabelKey, photoLabel, photoLabelKey, stringLabel, stringLabelKey;
            public String progress1Label, progress1LabelKey, progress2Label, progress2LabelKey, progress3Label, progress3LabelKey;
            public String estCompleteLabel, estCompleteTitle, notesLabel, nearPlaceLabel, signatureLabel, distanceLabel;
            public String contactOne, contactTwo, notes, note, description, placeSmsFormat, cancelSmsFormat;
            public Long actorMemberId, actorId, groupOrder, ownerId;
            public String actorName, acteeName, extraText, message, ownerName;
            public Long createdMs, createdAt, ackTime, completeTime, cancelTime, cancelledTime, endedTime, lastRefreshMs;
            public String imageString, photoBase64, imageData, paintString, paintBase64;
            public String label1, label2, label3, label4, label5, label6, label7, label8, label9, label10, label11, label12;
            public String startPrompt, progress1Prompt, progress2Prompt, progress3Prompt, photoPrompt, stringPrompt, longPrompt, doublePrompt;
            public String estCompletePrompt, completePrompt, startSmsFormat, progress1SmsFormat, progress2SmsFormat, progress3SmsFormat;
            public String estCompleteSmsFormat, completeSmsFormat, fromPlaceDetail, toPlaceDetail;
            /** Not stored: edited or shown on screen, or filled from the task items. */
            public String firstEntry, firstEntryAlt, secondEntry, secondEntryAlt, thirdEntry, thirdEntryAlt, fourthEntry, fourthEntryAlt;
            public String fifthEntry, fifthEntryAlt, sixthEntry, sixthEntryAlt, seventhEntry, seventhEntryAlt;
            public String firstNote, secondNote, thirdNote, fourthNote;
            public String acteeAvatar, acteeAvatarKey, acteeEmojiKey, acteeIconKey, actorAvatar, actorAvatarKey, actorEmojiKey, actorIconKey;
            public String actorInfo, actorNotes, actorSubject, addressOne, addressTwo, altIconName, altIconType, altImageData, assigneeRef;
            public String alarmValue, allDayValue, cancelOffset, cancelPrompt, completeValue, countValue, dailyValue, durationValue;
            public String favoriteValue, hiddenValue, notifyValue, offsetValue, reminderValue, startDateValue;
            public String capturedImagePath, detailImage, infoImage, photoPath;
            public Long flagMarker, toolRequest;
            public Uri capturedImageUri, photoUri;
            public String ownerDate, ownerLabel, iconType;
            public Long ownerKind, ownerRef;
            public Long actorTmmId, actionIconId, iconId, ownerCount, ownerOrder, taskId, taskTime;
            public Long doubleMs, estCompleteMs, longMs, photoMs, recordAltTime, reportTime, stringMs;

            public TaskData copy() {
                TaskData c = new TaskData();
                copyFields(this, c);
                return c;
            }

            public boolean hasRecordId() {
                return recordId != null && recordId > 0L;
            }

            /** The preset kind of the template (its TaskPreset). */
            public int kind() {
                return presetId == null ? 0 : presetId.intValue();
            }

            public boolean hasAnyFlag(long mask) {
                return flags != null && (flags & mask) != 0L;
            }

            /** Switched off: neither of the active bits 0x40 and 0x80 is set. */
            public boolean isOff() {
                return !hasAnyFlag(0xC0L);
            }

            public boolean isDisabled() {
                return activeFlag == null || activeFlag == 0L;
            }

            /**
             * 4 ended (completed or cancelled since its schedule), 3 due, 2 scheduled for later,
             * 1 not scheduled.
             */
            public int getStatus() {
                long now = nowMillis();
                Long next = nextScheduled != null ? nextScheduled : nextTime;
                if (endedTime != null && (next == null || endedTime >= next)) return STATUS_ENDED;
                if (next == null || next <= 0L) return STATUS_NOT_SCHEDULED;
                return next > now ? STATUS_SCHEDULED : STATUS_DUE;
            }

            /** getStatus for a task of that member (or of no member yet), 0 for another member's task. */
            public int stateForMember(Long memberId) {
                Long actor = actorMemberId != null ? actorMemberId : actorId;
                if (actor != null && memberId != null && !actor.equals(memberId)) return 0;
                return getStatus();
            }

            public String statusText() {
                switch (getStatus()) {
                    case STATUS_ENDED: return "ENDED";
                    case STATUS_DUE: return "DUE";
                    case STATUS_SCHEDULED: return "SCHEDULED";
                    default: return "NOT SCHEDULED";
                }
            }

            /** 4 owner, 3 the member who acts on the task (or anyone while nobody is assigned), 1 other. */
            public int roleFor(Long memberId) {
                if (memberId == null) return 1;
                if (ownerId != null && ownerId.equals(memberId)) return 4;
                Long actor = actorMemberId != null ? actorMemberId : actorId;
                if (actor == null || actor.equals(memberId)) return 3;
                return 1;
            }

            public int roleFor(long memberId) {
                return roleFor(Long.valueOf(memberId));
            }

            /** The text of a label: a string resource of that name, or the label itself. */
            public String labelFor(String labelKey) {
                return resolveLabel(labelKey);
            }

            public String formatValue(Object value) {
                return value == null ? "" : value.toString();
            }

            public String formatText(String text) {
                return text == null ? "" : text.trim();
            }

            public String formatNoteText(String text) {
                return text == null ? "" : text.trim();
            }

            /** Reads the template's stored row again into this record (by TaskTemplateID, else rowid). */
            public void refresh(TaskData source) {
                TaskData stored = source.recordId != null ? findTask(source.recordId.intValue()) : null;
                if (stored == null && source.rowId != null) {
                    Cursor c = select("_id=?", null, new String[]{arg(source.rowId)});
                    try {
                        if (c.moveToFirst()) stored = readRow(c);
                    } finally {
                        c.close();
                    }
                }
                if (stored != null) copyFields(stored, this);
            }
        }

        public class TaskDataReader extends Reader {
            public TaskDataReader(DataTable dataTable) {
                super(dataTable);
            }
        }

        public TaskData readRow(Cursor cursor) {
            TaskData t = new TaskData();
            t.fill(cursor);
            return t;
        }

        /** The template with this TaskTemplateID, or null. */
        public TaskData findTask(int templateId) {
            Cursor c = select("TaskTemplateID=?", null, new String[]{String.valueOf(templateId)});
            try {
                return c.moveToFirst() ? readRow(c) : null;
            } finally {
                c.close();
            }
        }

        /**
         * A new template for the group (not yet numbered by the server: a negative local
         * TaskTemplateID). It is not stored: the callers fill in its labels and the dialog that
         * edits it saves it to the server, or drops it.
         */
        public TaskData createTask(LevActivity_Main.MobilityGroup group, String name, String iconName, long presetId) {
            TaskData t = new TaskData();
            long now = nowMillis();
            t.groupId = group != null ? group.groupId : null;
            t.name = name;
            t.iconName = iconName;
            t.presetId = presetId;
            t.recordId = -now;
            t.templateKey = String.valueOf(now);
            t.createdMs = now;
            t.localChanges = 1L;
            return t;
        }

        /** Sets group, icon and preset of a template, then stores it. */
        public boolean updateTask(TaskData task, LevActivity_Main.MobilityGroup group, String iconName, long presetId) {
            if (group != null) task.groupId = group.groupId;
            task.iconName = iconName;
            task.icon = task.emoji = task.iconKey = null;
            task.presetId = presetId;
            return updateTask(task);
        }

        /** Stores a changed template locally and marks it for upload. */
        public boolean updateTask(TaskData task) {
            String TAG = String.format(locale, "%s.%s.Update: ", "Lev_Sqlite", "TaskTemplatesTableClass");
            try {
                task.localChanges = 1L;
                if (task.templateKey == null) task.templateKey = String.valueOf(nowMillis());
                int n = 0;
                if (task.rowId != null) n = updateRow(task, "_id=?", arg(task.rowId));
                if (n == 0 && task.recordId != null) n = updateRow(task, "TaskTemplateID=?", arg(task.recordId));
                return n > 0 || insertRow(task) > -1;
            } catch (Exception e) {
                app.logError(TAG, e, null);
                return false;
            }
        }

        /**
         * Stores a server row of a template: it replaces the row with its TaskTemplateID, or else the
         * local row it was uploaded from (same TemplateKey), or it is inserted.
         */
        public boolean storeItem(TaskData task) {
            task.localChanges = 0L;
            task.rowId = null;
            if (task.recordId != null && updateRow(task, "TaskTemplateID=?", arg(task.recordId)) > 0) return true;
            if (task.templateKey != null && updateRow(task, "TemplateKey=?", task.templateKey) > 0) return true;
            return insertRow(task) > -1;
        }
    }

    /** A label text: the string resource of that name, or the text itself. */
    public String resolveLabel(String labelKey) {
        if (labelKey == null) return "";
        try {
            Context context = app.getApplicationContext();
            int id = context.getResources().getIdentifier(labelKey, "string", context.getPackageName());
            if (id != 0) return context.getString(id);
        } catch (Exception ignored) {
        }
        return labelKey;
    }

    // =============================================================================================
    // Task items: one row per action on a task (start, progress, complete, cancel, photo ...),
    // uploaded while pending and merged from the server. The server keeps 56 values positionally:
    // the columns from FromTemplateID to Photo2 in the order declared.

    public ListItems listItems = new ListItems();

    public class ListItems extends Table {
        public ListItems() {
            tableName = "TMM_Tasks";
            idColumn = taskLogIdColumn;
            lastUpdateColumn = updatedColumn;
        }

        public Column taskLogIdColumn = new Column("TaskLogID", "INT", "id");
        public Column pendingColumn = new Column("IsPending", "INT", "dirty").withDefault(0L);
        public Column updatedColumn = new Column("LastUpdate_ms", "INT", "lastUpdate");
        public Column groupColumn = new Column("RegGroupID", "INT", "groupId");
        public Column keyColumn = new Column("MemberKey", "TEXT", "key");
        // the server's values 1 to 56, in its order
        public Column templateColumn = new Column("FromTemplateID", "INT", "templateId", "ref");
        public Column memberColumn = new Column("RegGroupMemberID", "INT", "memberId");
        public Column scheduledColumn = new Column("Scheduled_ms", "INT", "itemTime", "startTime");
        public Column createdColumn = new Column("CreateTimestamp_ms", "INT", "createdMs");
        public Column overrideColumn = new Column("Override_ms", "INT", "overrideTime");
        public Column startMsColumn = new Column("Start_ms", "INT", "startMs");
        public Column ackColumn = new Column("Ack_ms", "INT", "ackTime");
        public Column completeColumn = new Column("Complete_ms", "INT", "completeTime", "completeMs");
        public Column cancelColumn = new Column("Cancel_ms", "INT", "cancelTime", "cancelMs");
        public Column endColumn = new Column("End_ms", "INT", "endTime");
        public Column progress1Column = new Column("Progress1_ms", "INT", "progress1Ms");
        public Column progress2Column = new Column("Progress2_ms", "INT", "progress2Ms");
        public Column progress3Column = new Column("Progress3_ms", "INT", "progress3Ms");
        public Column estCompleteColumn = new Column("EstComplete_ms", "INT", "estCompleteMs");
        public Column doubleMsColumn = new Column("Double_ms", "INT", "doubleMs");
        public Column longMsColumn = new Column("Long_ms", "INT", "longMs");
        public Column stringMsColumn = new Column("String_ms", "INT", "stringMs");
        public Column photoMsColumn = new Column("Photo_ms", "INT", "photoMs");
        public Column recordAltColumn = new Column("RecordAlt_ms", "INT", "recordAltTime");
        public Column reportColumn = new Column("Report_ms", "INT", "reportTime");
        public Column doubleValueColumn = new Column("DoubleValue", "REAL", "doubleValue");
        public Column longValueColumn = new Column("LongValue", "INT", "longValue");
        public Column stringValueColumn = new Column("StringValue", "TEXT", "stringValue");
        public Column actorColumn = new Column("ActorName", "TEXT", "actorName");
        public Column headlineColumn = new Column("Headline", "TEXT", "headline", "label");
        public Column subtitleColumn = new Column("Subtitle", "TEXT", "subtitle");
        public Column kindColumn = new Column("Kind", "INT", "kind");
        public Column titleKeyColumn = new Column("TitleKey", "TEXT", "titleKey");
        public Column startLabelColumn = new Column("StartLabel", "TEXT", "startLabel");
        public Column completeLabelColumn = new Column("CompleteLabel", "TEXT", "completeLabel");
        public Column cancelLabelColumn = new Column("CancelLabel", "TEXT", "cancelLabel");
        public Column doubleLabelColumn = new Column("DoubleLabel", "TEXT", "doubleLabel");
        public Column longLabelColumn = new Column("LongLabel", "TEXT", "longLabel");
        public Column stringLabelColumn = new Column("StringLabel", "TEXT", "stringLabel");
        public Column photoLabelColumn = new Column("PhotoLabel", "TEXT", "photoLabel");
        public Column progress1LabelColumn = new Column("Progress1Label", "TEXT", "progress1Label");
        public Column progress2LabelColumn = new Column("Progress2Label", "TEXT", "progress2Label");
        public Column progress3LabelColumn = new Column("Progress3Label", "TEXT", "progress3Label");
        public Column estLabelColumn = new Column("EstCompleteLabel", "TEXT", "estCompleteLabel");
        public Column groupColourColumn = new Column("GroupColour", "TEXT", "groupColour");
        public Column groupIconColumn = new Column("GroupIcon", "TEXT", "groupIcon");
        public Column valueUColumn = new Column("ValueU", "TEXT", "valueU", "sourceK");
        public Column valueVColumn = new Column("ValueV", "TEXT", "valueV", "sourceH");
        public Column valueXColumn = new Column("ValueX", "TEXT", "valueX", "sourceL");
        public Column valueYColumn = new Column("ValueY", "TEXT", "valueY", "sourceM");
        public Column valueZColumn = new Column("ValueZ", "TEXT", "valueZ", "sourceN");
        public Column valueAColumn = new Column("ValueA", "TEXT", "valueA", "sourceP");
        public Column extraCColumn = new Column("ExtraC", "TEXT", "extraC", "sourceR");
        public Column extraEColumn = new Column("ExtraE", "TEXT", "extraE", "sourceS");
        public Column extraFColumn = new Column("ExtraF", "TEXT", "extraF", "sourceT");
        public Column extraGColumn = new Column("ExtraG", "TEXT", "extraG");
        public Column extraUColumn = new Column("ExtraU", "TEXT", "extraU");
        public Column extraVColumn = new Column("ExtraV", "TEXT", "extraV");
        public Column extraXColumn = new Column("ExtraX", "TEXT", "extraX");
        public Column photo1Column = new Column("Photo1", "TEXT", "photo1");
        public Column photo2Column = new Column("Photo2", "TEXT", "photo2");
        // kept locally only
        public Column extraXSColumn = new Column("ExtraXS", "TEXT", "extraXS");
        public Column extraYColumn = new Column("ExtraY", "TEXT", "extraY");
        public Column completedColumn = new Column("Completed", "INT", "completed").withDefault(0L);


        public class DialogItem extends Row {
            public Long id, lastUpdate, groupId, templateId, ref, memberId, itemTime, startTime, createdMs, overrideTime, startMs, ackTime;
            public Long completeTime, completeMs, cancelTime, cancelMs, endTime, progress1Ms, progress2Ms, progress3Ms, estCompleteMs;
            public Long doubleMs, longMs, stringMs, photoMs, recordAltTime, reportTime, longValue;
            public String groupColour;
            public boolean dirty;
            public String key;
            public double doubleValue;
            public String stringValue, actorName, headline, label, subtitle, titleKey;
            public Long kind;
            public String startLabel, completeLabel, cancelLabel, doubleLabel, longLabel, stringLabel, photoLabel;
            public String progress1Label, progress2Label, progress3Label, estCompleteLabel, groupIcon;
            public String valueU, valueV, valueX, valueY, valueZ, valueA, extraC, extraE, extraF, extraG;
            public String sourceK, sourceH, sourceL, sourceM, sourceN, sourceP, sourceR, sourceS, sourceT;
            public String extraU, extraV, extraX, extraXS, extraY, photo1, photo2;
            public boolean completed;

            /** The text of an action label: a string resource of that name, or the label itself. */
            public String formatLabel(String labelKey) {
                return resolveLabel(labelKey);
            }
        }

        public class DialogCursorReader extends Reader {
            public DialogCursorReader(DataTable dataTable) {
                super(dataTable);
            }
        }

        public DialogItem readRow(Cursor cursor) {
            DialogItem d = new DialogItem();
            d.fill(cursor);
            return d;
        }

        /** A new item for an action on the template, not yet stored. */
        public DialogItem forTask(TaskTable.TaskData task) {
            DialogItem d = new DialogItem();
            long now = nowMillis();
            if (task != null) {
                d.groupId = task.groupId;
                d.templateId = task.recordId;
                d.headline = task.name;
                d.startLabel = task.startLabel;
                d.completeLabel = task.completeLabel;
                d.cancelLabel = task.cancelLabel;
                d.doubleLabel = task.doubleLabel;
                d.longLabel = task.longLabel;
                d.stringLabel = task.stringLabel;
                d.photoLabel = task.photoLabel;
                d.progress1Label = task.progress1Label;
                d.progress2Label = task.progress2Label;
                d.progress3Label = task.progress3Label;
                d.estCompleteLabel = task.estCompleteLabel;
                d.itemTime = task.nextScheduled;
            }
            d.createdMs = now;
            d.dirty = true;
            return d;
        }

        /**
         * Stores an item locally (by rowid, else by TaskLogID, else as a new row). A new item gets
         * its MemberKey, the key the server keeps it under.
         */
        public boolean saveItem(DialogItem item) {
            String TAG = String.format(locale, "%s.%s.Save: ", "Lev_Sqlite", "TasksTableClass");
            try {
                if (item.createdMs == null) item.createdMs = nowMillis();
                if (item.key == null) item.key = String.valueOf(item.createdMs);
                int n = 0;
                if (item.rowId != null) n = updateRow(item, "_id=?", arg(item.rowId));
                if (n == 0 && item.id != null) n = updateRow(item, "TaskLogID=?", arg(item.id));
                return n > 0 || insertRow(item) > -1;
            } catch (Exception e) {
                app.logError(TAG, e, null);
                return false;
            }
        }

        /**
         * Stores a server row of an item: it replaces the row with its TaskLogID, or else the local
         * row it was uploaded from (same MemberKey), or it is inserted.
         */
        public boolean storeItem(DialogItem item) {
            item.dirty = false;
            item.rowId = null;
            if (item.id != null && updateRow(item, "TaskLogID=?", arg(item.id)) > 0) return true;
            if (item.key != null && updateRow(item, "MemberKey=?", item.key) > 0) return true;
            return insertRow(item) > -1;
        }

        /** Reads the item's stored text values again (they are not kept on list rows). */
        public void loadTexts(DialogItem item) {
            reload(item, "StringValue", "Headline", "Subtitle", "ActorName");
        }

        /** Reads the item's stored photos again. */
        public void loadImages(DialogItem item) {
            reload(item, "Photo1", "Photo2");
        }

        public void reload(DialogItem item, String... names) {
            if (item.rowId == null) return;
            Cursor c = select("_id=?", null, new String[]{arg(item.rowId)});
            try {
                if (c.moveToFirst()) {
                    for (Column col : columns) {
                        for (String n : names) {
                            if (col.name.equals(n)) col.set(item, getField(col, c));
                        }
                    }
                }
            } finally {
                c.close();
            }
        }
    }

    // =============================================================================================
    // Sensor log: one row per scanned BlueMaestro device, with the location of the scan; uploaded
    // while SensorLogID is null or negative.

    public SensorLogTable sensorLogs = new SensorLogTable();

    public class SensorLogTable extends Table {
        public SensorLogTable() {
            tableName = "L2BMSensorLog";
            idColumn = sensorLogIdColumn;
        }

        public Column sensorLogIdColumn = new Column("SensorLogID", "INT", "sensorLogId");
        public Column timeColumn = new Column("Scan_ms", "INT", "timeMs");
        public Column jsonColumn = new Column("SensorJSON", "TEXT", "sensorData");
        public Column addressColumn = new Column("DeviceAddress", "TEXT", "deviceAddress");
        public Column nameColumn = new Column("DeviceName", "TEXT", "deviceName");
        public Column fullSensorColumn = new Column("BMsensorFullSensorID", "INT", "fullSensorId");
        public Column sensorIdColumn = new Column("BMsensorID", "INT", "sensorId");
        public Column sigIdColumn = new Column("BMsigID", "INT", "sigId");
        public Column versionColumn = new Column("Version", "INT", "version");
        public Column modeColumn = new Column("Mode", "INT", "mode");
        public Column batteryColumn = new Column("Battery", "INT", "battery");
        public Column rssiColumn = new Column("RSSI", "INT", "rssi");
        public Column intervalColumn = new Column("LogInterval_s", "INT", "logInterval");
        public Column countColumn = new Column("LogCount", "INT", "logCount");
        public Column latitudeColumn = new Column("Latitude", "REAL", "latitude");
        public Column longitudeColumn = new Column("Longitude", "REAL", "longitude");
        public Column altitudeColumn = new Column("Altitude", "REAL", "altitude");
        public Column accuracyColumn = new Column("Accuracy", "REAL", "accuracy");
        public Column speedColumn = new Column("Speed", "REAL", "speed");
        public Column bearingColumn = new Column("Bearing", "REAL", "bearing");
        public Column locTimeColumn = new Column("LocTime_ms", "INT", "locTimeMs");
        public Column providerColumn = new Column("LocationProvider", "TEXT", "provider");
        public Column locationLogColumn = new Column("LocationLogID", "INT", "locationLogId");
        public Column privacyColumn = new Column("PrivacyGroups", "TEXT", "privacyGroups");
        public Column groupColumn = new Column("RegGroupID", "INT", "regGroupId");

        public class SensorLogRow extends Row {
            public Long sensorLogId, timeMs, fullSensorId, sensorId, sigId, version, mode, battery, rssi, logInterval, logCount;
            public String sensorData, deviceAddress, deviceName, provider, privacyGroups;
            public Double latitude, longitude, altitude, accuracy, speed, bearing;
            public Long locTimeMs, locationLogId, regGroupId;
        }

        public SensorLogRow readRow(Cursor cursor) {
            SensorLogRow r = new SensorLogRow();
            r.fill(cursor);
            return r;
        }

        /**
         * Stores one scan of a BlueMaestro device (its JSON and identity) with the location the
         * device was scanned at. The row waits for upload (SensorLogID -1); the scan time is now.
         */
        public long saveDevice(BMDevice device, TrackingDatabase.LocationLogTable.LocationLogRow location) {
            String TAG = String.format(locale, "%s.%s.SaveDevice: ", "Lev_Sqlite", "SensorLogTableClass");
            try {
                SensorLogRow r = new SensorLogRow();
                r.sensorLogId = -1L;
                r.timeMs = nowMillis();
                r.sensorData = device.toJSON();
                r.deviceAddress = device.getAddress();
                r.deviceName = device.getName();
                r.fullSensorId = device.getFullSensorID();
                r.sensorId = device.getSensorID();
                r.sigId = (long) device.getBMSigID();
                r.version = (long) device.getVersion();
                r.mode = (long) device.getMode();
                r.battery = (long) device.getBatteryLevel();
                r.rssi = (long) device.getRSSI();
                r.logInterval = (long) device.getLoggingInterval();
                r.logCount = (long) device.getLogCount();
                if (location != null) {
                    r.latitude = location.latitude;
                    r.longitude = location.longitude;
                    r.altitude = location.altitude;
                    r.accuracy = location.accuracy;
                    r.speed = location.speed;
                    r.bearing = location.bearing;
                    r.locTimeMs = location.locTimeMs;
                    r.provider = location.locationProvider;
                    r.locationLogId = location.logId;
                    r.privacyGroups = location.privacyGroups;
                    r.regGroupId = location.regGroupId;
                }
                long id = insertRow(r);
                if (id > -1) {
                    app.registrationState.sensorLogLatestMs = r.timeMs;
                }
                return id;
            } catch (Exception e) {
                app.logError(TAG, e, null);
                return -1L;
            }
        }

        /** Sets the server's SensorLogID on the row; true when a row changed. */
        public boolean markSynced(Long rowId, Long sensorLogId) {
            return setValue("SensorLogID", sensorLogId, "_id=?", arg(rowId)) > 0;
        }
    }

    // =============================================================================================
    // Schema

    /**
     * Owns the schema. The CREATE statements come from the tables' column lists, so the SQL and
     * the queries always use the same names.
     */
    public class OpenHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "Lev.db";
        private static final int DATABASE_VERSION = 1; // Changing the version drops and recreates all tables

        public OpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            // Runs inside getWritableDatabase, before the constructor assigns db.
            db = sqLiteDatabase;
            for (Table table : allTables()) {
                db.execSQL(table.createSql());
            }
        }

        @Override
        public void onOpen(SQLiteDatabase sqLiteDatabase) {
            db = sqLiteDatabase;
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
            db = sqLiteDatabase;
            for (Table table : allTables()) {
                table.dropTable();
            }
            onCreate(sqLiteDatabase);
        }

        @Override
        public void onDowngrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
            onUpgrade(sqLiteDatabase, oldVersion, newVersion);
        }
    }
}
