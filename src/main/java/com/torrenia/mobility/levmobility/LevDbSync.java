/*
 * Moves the app's local data to server stored procedures and back. Each server call builds a
 * comma-separated parameter string that starts with buildParams and a time, runs a named procedure
 * through self2.selfAlias.gateway, and then reads a status row from outResult (ReturnCode,
 * ResultText, ids, counts). Select calls also read a row set from dataResult, which is kept in one
 * of the public DataTable fields. The sync entry points syncTasks, syncStoryEvents and
 * syncTaskTemplates first push local rows that have no server id or a pending flag. They then pull
 * only when a server time in app8.registrationState is newer than the newest local row, and the
 * private FromDB methods copy the fetched rows into local tables. Shared state lives on app8: busy
 * flags used as simple locks, registrationState watermarks and the session flag, preferences and
 * the local databases, and most server calls need isOkToTalkToServer and DebugFlags.enabled to
 * pass first.
 */
package com.torrenia.mobility.levmobility;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.SystemClock;

import java.sql.Timestamp;
import java.util.Locale;
import java.util.Scanner;

import app.data.DataTable;
import app.data.DatabaseConnection;
import app.database.AppLogger;
import app.database.TrackingDatabase;

import net.casper.data.model.CDataRowSet;

/**
 * Synchronises the local tables with the server's stored procedures.
 */
@SuppressWarnings("UnusedParameters")
public class LevDbSync extends DbTmmService
{
    /**
     * Row set from the last refreshSensorLogGroup call, sorted by Scan_ms. Once it has been set,
     * it is swapped for an empty table with the same metadata before each call, so a call that
     * returns no data set leaves it empty rather than holding the previous group's rows.
     */
    public DataTable groupSensorLogRows;
    /**
     * Row set from the last refreshTrackLogGroupPrivacy call, sorted by LogID and emptied the same
     * way before each call once it exists.
     */
    public DataTable groupTrackLogRows;
    /**
     * Last-location rows from refreshTrackLogGroup. Unlike the sensor and track tables it is not
     * emptied before the call, so it keeps the previous rows when the gateway returns no data set.
     */
    public DataTable groupPublicTrackLogRows;
    /**
     * Rows from refreshGroupLinks, replaced only when a data set comes back.
     */
    public DataTable groupLinkRows;
    /**
     * Rows from refreshGroupRegister, replaced only when a data set comes back.
     */
    public DataTable groupRegisterRows;
    /**
     * Place rows from refreshGroupPlaces.
     */
    public DataTable groupPlaceRows;
    /**
     * Story events fetched by selectStoryEvents and copied into the local story event table by
     * syncStoryEventsFromDB, which reads them through self2, the same object.
     */
    public DataTable storyEventRows;
    /**
     * Device and sensor rows from refreshGroupDevices, emptied to a table with the same metadata
     * before each call once it has been set.
     */
    public DataTable groupDeviceRows;
    /**
     * Task rows fetched by selectTasks and written into the local list item table by
     * syncTasksFromDB.
     */
    public DataTable taskRows;
    /**
     * Task template rows fetched by selectTaskTemplates. syncTaskTemplatesFromDB stores or deletes
     * local templates from them.
     */
    public DataTable taskTemplateRows;

    /**
     * A second reference to this object. The connection checks, release and the gateway inherited
     * from DbTmmService are reached through it, so a call through self2 and a call through this
     * act on the same state.
     */
    public final LevDbSync self2 = this;
    /**
     * Application object that every method reads: locale, logging, local databases, preferences,
     * member data, registrationState and the busy flags. It must be set before any other method
     * runs, which the constructor does.
     */
    public Lev_ThisApplication app8;

    /**
     * Passes the connection flags and the application to DbTmmService and keeps the application in
     * app8 for every later call.
     */
    public LevDbSync(AppLogger.ConnectionFlags connectFlags, Lev_ThisApplication levJive)
    {
        super(connectFlags, levJive);

        // Log tag used only by this constructor.
        String TAG = String.format("new %s() SvrInstance: ", "Lev_DB");

        try {
            app8 = levJive;
        }
        catch (Exception e) {
            app8.logError(TAG, e, null);
        }
    }

    /**
     * Refresh story events
     */
    public boolean refreshStoryEvents()
    {
        // Tag used only when an exception is logged.
        String TAG = String.format(app8.locale, "%s.DB_RefreshStoryEventsFromServer: ", "Lev_DB");

        // Stays false when an exception escapes the try, so any failure, including a failed local
        // query, is reported as not synced.
        boolean bSyncOK = false;
        Long lastEventLogID;
        Long lastUpdate_ms;

        try
        {
            // Becomes false only after a negative fetch result. When no fetch is needed the method
            // still reports success.
            boolean refreshOk = true;
            // Current time handed to selectStoryEvents, which builds its date window around it.
            Timestamp tsNow = this.timeSource.currentTimestamp();
            AppLogger.ExampleMemberData memberData = app8.memberData;
            DatabaseHelper.StoryEventTable evtDT = app8.database.storyEvents;
            Cursor cursorRead;

            // get highest eventlogID
            cursorRead = evtDT.query(
                    " (IsPending = 0)",
                    "EventLogID DESC",
                    "1"
            );
            // The query takes non-pending rows ordered by EventLogID descending with a limit of
            // one, so the cursor holds at most the row with the highest server id. An empty table
            // or a null value gives 0.
            if (cursorRead.getCount() > 0)
            {
                cursorRead.moveToFirst();
                // readValue returns an Object that is cast to Long; here it reads the table's id
                // column of that top row.
                lastEventLogID = (Long) evtDT.readValue(evtDT.idColumn, cursorRead);
                if (lastEventLogID == null)
                    lastEventLogID = 0L;
            }
            else
            {
                lastEventLogID = 0L;
            }
            // Closed before the variable is reused for the second query.
            cursorRead.close();

            // select table, and get highest LastUpdate
            evtDT = app8.database.storyEvents;
            // A second one-row query finds the newest LastUpdate_ms among non-pending rows, the
            // point from which the server is asked for changes.
            cursorRead = evtDT.query(
                    " (IsPending = 0)",
                    "LastUpdate_ms DESC",
                    "1"
            );
            if (cursorRead.getCount() > 0) {
                cursorRead.moveToFirst();
                // A null LastUpdate_ms in that row counts as 0 and so falls back to the stored
                // fetch time below.
                lastUpdate_ms = (Long) evtDT.readValue(evtDT.lastUpdateColumn, cursorRead);
                if (lastUpdate_ms == null)
                    lastUpdate_ms = 0L;
            }
            else
            {
                lastUpdate_ms = 0L;
            }
            // Closed here so no cursor stays open during the network call.
            cursorRead.close();

            // request events which are between 2 days before server date of last event, and 1 day after server date of latest event, but also after last fetch
            if(lastEventLogID == null)lastEventLogID = 0L;
            if(lastUpdate_ms == null)lastUpdate_ms = 0L;
            // With no usable local LastUpdate_ms, the time of the last successful fetch in
            // app8.lastEventIdA is used instead. Example: an empty table and lastEventIdA
            // 1,700,000 give lastUpdate_ms 1,700,000, and a server storyEventSyncedTime of
            // 1,800,000 then triggers a fetch.
            if(lastUpdate_ms == 0L)lastUpdate_ms = app8.lastEventIdA;

            // fetch from server if more recent LastUpdate on server
            if (app8.registrationState.storyEventSyncedTime > lastUpdate_ms)
            {
                // Runs only when the server's storyEventSyncedTime is newer than lastUpdate_ms. It
                // passes group id 0L, the member id, the current time, the highest local event id
                // and lastUpdate_ms, and gets back the fetched row count or -1.
                int returnValue = self2.selectStoryEvents(0L, memberData.memberId, tsNow, lastEventLogID, lastUpdate_ms);   // >= 0 if all was OK
                // A negative count covers no server access, DebugFlags.enabled being false, no
                // data set, or an exception inside selectStoryEvents.
                if (returnValue >= 0)
                {
                    // Zero rows still counts as success. Nothing is copied, but the fetch time
                    // below is still advanced.
                    if (returnValue > 0)
                    {
                        // Copies storyEventRows, just filled by selectStoryEvents, into the local
                        // table.
                        syncStoryEventsFromDB();
                    }
                    // Advanced only after a non-negative result, so a failed fetch keeps the old
                    // fallback time for the next call.
                    app8.lastEventIdA = this.timeSource.nowMillis();    // reset if no errors
                    SharedPreferences.Editor prefEditor = app8.prefs.edit();
                    // Written under StoryEventsLastSync_ms. commit writes the preferences
                    // synchronously before the method goes on.
                    prefEditor.putLong("StoryEventsLastSync_ms", app8.lastEventIdA);
                    prefEditor.commit();
                }
                else
                {
                    // Makes the method return false and leaves lastEventIdA unchanged.
                    refreshOk = false;
                }
            }

            bSyncOK = refreshOk;
        }
        catch (Exception e) {
            // Any exception is logged and the method returns false.
            app8.logError(TAG, e, null);
        }

        return bSyncOK;
    }

    /**
     * Pushes pending local task changes and then pulls task updates from the server, guarded by
     * app8.isBusy. Returns false when the flag is already set, when the push or the pull fails, or
     * on an exception.
     */
    public boolean syncTasks()
    {
        String TAG = "Lev_DB".concat(".SyncTasks: ");

        // When the flag is already set, the method returns before the try, so the finally block
        // that clears the flag does not run and the current holder keeps it.
        if (app8.isBusy) return false;      // can we get lock
        // Set here and cleared only in the finally block below.
        app8.isBusy = true;

        // The && short-circuits, so refreshTasks runs only after every pending task in this pass
        // was sent and saved with its server id.
        try
        {
            // sync pending data, then fetch new data
            return syncPendingTasks() && this.refreshTasks();
        }
        catch (Exception e) {
            // The exception is logged and reported as false; the finally block still runs.
            app8.logError(TAG, e, null);
            return false;
        }
        finally {
            // release runs on every path after the flag was taken, before the flag is cleared.
            self2.release(TAG);
            app8.isBusy = false;
        }
    }

    /**
     * Fetches task templates when registrationState.taskTemplateLastUpdate is newer than the local
     * maximum, in the same steps as refreshStoryEvents but over the task template table. The
     * fallback time app8.lastEventIdB is updated only in memory; this method writes nothing to
     * preferences.
     */
    public boolean refreshTaskTemplates()
    {
        String TAG = String.format(app8.locale, "%s.DB_RefreshTaskTemplatesFromServer: ", "Lev_DB");

        // Stays false unless the try block completes.
        boolean bSyncOK = false;
        Long lastUpdate_ms;
        Long lastTemplateId;

        try
        {
            boolean refreshOk = true;
            // Centre of the date window that selectTaskTemplates sends.
            Timestamp tsNow = this.timeSource.currentTimestamp();
            AppLogger.ExampleMemberData memberData = app8.memberData;
            // Local template table; its idColumn is read below as the TaskTemplateID.
            DatabaseHelper.TaskTable itemTable = app8.database.taskTable;
            Cursor cursorRead;

            // get highest TaskTemplateID
            cursorRead = itemTable.query(
                    " (IsPending = 0)",
                    "TaskTemplateID DESC",
                    "1"
            );
            // Non-pending rows ordered by TaskTemplateID descending with a limit of one, so the
            // cursor holds the highest server template id. An empty table gives 0.
            if (cursorRead.getCount() > 0) {
                cursorRead.moveToFirst();
                lastTemplateId = (Long) itemTable.readValue(itemTable.idColumn, cursorRead);
                if (lastTemplateId == null) {
                    lastTemplateId = 0L;
                }
            } else {
                lastTemplateId = 0L;
            }
            cursorRead.close();

            // select table, and get highest LastUpdate
            itemTable = app8.database.taskTable;
            // Second query for the newest LastUpdate_ms among non-pending templates, the lower
            // bound of the server's change feed.
            cursorRead = itemTable.query(
                    " (IsPending = 0)",
                    "LastUpdate_ms DESC",
                    "1"
            );
            if (cursorRead.getCount() > 0) {
                cursorRead.moveToFirst();
                // A null value counts as 0 and so falls back to the stored fetch time below.
                lastUpdate_ms = (Long) itemTable.readValue(itemTable.lastUpdateColumn, cursorRead);
                if (lastUpdate_ms == null)
                    lastUpdate_ms = 0L;
            } else {
                lastUpdate_ms = 0L;
            }
            cursorRead.close();

            if(lastTemplateId == null)lastTemplateId = 0L;
            if(lastUpdate_ms == null)lastUpdate_ms = 0L;
            // With no local LastUpdate_ms, the time of the last successful template fetch is used.
            // If that is also 0, the request starts from 0.
            if(lastUpdate_ms == 0L)lastUpdate_ms = app8.lastEventIdB;

            // fetch from server if more recent LastUpdate on server
            if (app8.registrationState.taskTemplateLastUpdate > lastUpdate_ms) {
                // Runs only when the server side is newer, and returns the row count or -1.
                int returnValue = self2.selectTaskTemplates(0L, memberData.memberId, tsNow, lastTemplateId, lastUpdate_ms);   // >= 0 if all was OK

                if (returnValue >= 0) {
                    if(returnValue > 0) {
                        // Applies the fetched rows by storing or deleting local templates, and may
                        // update the client delete time that the next fetch sends.
                        syncTaskTemplatesFromDB();
                    }

                    // Advanced after any non-negative result, including zero rows.
                    app8.lastEventIdB = this.timeSource.nowMillis();    // reset if no errors
                }
                else
                {
                    refreshOk = false;
                }
            }

            bSyncOK = refreshOk;
        } catch (Exception e) {
            // The exception is logged and the method returns false.
            app8.logError(TAG, e, null);
        }

        return bSyncOK;
    }

    /**
     * Writes the task rows last fetched by selectTasks into the local list item table and raises
     * listItems.lastUpdateMax to the newest LastUpdate seen. It does nothing when taskRows is null
     * or empty. Exceptions are logged and end the copy, and the caller cannot tell a partial copy
     * from a full one.
     */
    private void syncTasksFromDB()
    {
        String TAG = String.format(app8.locale, "%s.SyncTasks_FromDB: ", "Lev_DB");

        try
        {
            // Read through self2, the same object, so this is the table selectTasks just assigned.
            DataTable tasks = this.self2.taskRows;
            if(tasks == null) return;
            // Moves the table to its first row; load below reads the current row.
            tasks.first();

            // rows.length bounds the loop, and the isAfterLast check below can end it earlier.
            final int maxCount = tasks.rows.length;
            if (maxCount > 0)
            {
                // One DialogItem is reused for every row; load overwrites its fields each time
                // before the row is stored.
                DatabaseHelper.ListItems.DialogItem taskRow = app8.database.listItems.new DialogItem();
                // Reader bound to the fetched table, which load uses to pull the column values.
                DatabaseHelper.ListItems.DialogCursorReader taskRead = app8.database.listItems.new DialogCursorReader(tasks);

                for (int x = 0; x < maxCount; x++)
                {
                    taskRow.load(taskRead, tasks);

                    // keep track of last updated server rows
                    if (app8.database.listItems.lastUpdateMax < taskRow.lastUpdate)
                    {
                        // Keeps the highest server LastUpdate seen across all rows. Example: rows
                        // with 500, 900 and 700 leave lastUpdateMax at 900 if it started lower.
                        app8.database.listItems.lastUpdateMax = taskRow.lastUpdate;
                    }

                    // storeItem is called for every fetched row.
                    app8.database.listItems.storeItem(taskRow);

                    // next row
                    tasks.next();
                    // Stops as soon as the row set moves past its last row.
                    if (tasks.rowSet.isAfterLast())
                    {
                        break;
                    }
                }
            }
        }
        catch (Exception e) {
            app8.logError(TAG, e, null);
        }
    }

    /**
     * Fetches tasks in the same steps as refreshStoryEvents, over the list item table. It uses
     * TaskLogID, registrationState.taskLastUpdate and the fallback time app8.lastEventIdX, which
     * is written to preferences under TasksLastSync_ms after each non-negative fetch.
     */
    public boolean refreshTasks()
    {
        String TAG = String.format(app8.locale, "%s.DB_RefreshTasksFromServer: ", "Lev_DB");

        boolean bSyncOK = false;
        Long lastUpdate_ms;
        Long lastTaskLogId;

        try
        {
            // Becomes false only after a negative fetch result.
            boolean refreshOk = true;
            Timestamp tsNow = this.timeSource.currentTimestamp();
            AppLogger.ExampleMemberData memberData = app8.memberData;
            DatabaseHelper.ListItems listsTable = app8.database.listItems;
            Cursor cursorRead;

            // get highest TaskLogID
            cursorRead = listsTable.query(
                    " (IsPending = 0)",
                    "TaskLogID DESC",
                    "1"
            );
            // Highest TaskLogID among non-pending rows, or 0 when there are none.
            if (cursorRead.getCount() > 0) {
                cursorRead.moveToFirst();
                lastTaskLogId = (Long) listsTable.readValue(listsTable.idColumn, cursorRead);
                if (lastTaskLogId == null)
                    lastTaskLogId = 0L;
            } else {
                lastTaskLogId = 0L;
            }
            cursorRead.close();

            // select table, and get highest LastUpdate
            listsTable = app8.database.listItems;
            // Newest LastUpdate_ms among non-pending rows.
            cursorRead = listsTable.query(
                    " (IsPending = 0)",
                    "LastUpdate_ms DESC",
                    "1"
            );
            if (cursorRead.getCount() > 0) {
                cursorRead.moveToFirst();
                lastUpdate_ms = (Long) listsTable.readValue(listsTable.lastUpdateColumn, cursorRead);
                if (lastUpdate_ms == null)
                    lastUpdate_ms = 0L;
            } else {
                lastUpdate_ms = 0L;
            }
            cursorRead.close();

            if(lastTaskLogId == null)lastTaskLogId = 0L;
            if(lastUpdate_ms == null)lastUpdate_ms = 0L;
            // When no row has a LastUpdate_ms, the last successful task fetch time is used
            // instead.
            if(lastUpdate_ms == 0L)lastUpdate_ms = app8.lastEventIdX;

            // fetch from server if more recent LastUpdate on server
            if (app8.registrationState.taskLastUpdate > lastUpdate_ms) {
                // selectTasks returns the fetched row count or -1, and leaves the fetched rows in
                // taskRows.
                int returnValue = self2.selectTasks(0L, memberData.memberId, tsNow, lastTaskLogId, lastUpdate_ms);   // >= 0 if all was OK

                if (returnValue >= 0) {
                    if(returnValue > 0) {
                        // Copies taskRows into the list item table only when rows came back.
                        syncTasksFromDB();
                    }

                    // Advanced after any non-negative result, so the next fallback starts from
                    // here.
                    app8.lastEventIdX = this.timeSource.nowMillis();    // reset if no errors
                    SharedPreferences.Editor prefEditor = app8.prefs.edit();
                    // Written synchronously under TasksLastSync_ms.
                    prefEditor.putLong("TasksLastSync_ms", app8.lastEventIdX);
                    prefEditor.commit();
                }
                else
                {
                    refreshOk = false;
                }
            }

            bSyncOK = refreshOk;
        } catch (Exception e) {
            app8.logError(TAG, e, null);
        }

        return bSyncOK;
    }

    /**
     * Sends unsynced track log rows to the server.
     * @return number of rows sent, -1 on error or no connection
     */
    public int countUnsyncedTrackLogs(TrackingDatabase trackLog)
    {
        String TAG = "Lev_DB".concat(".SyncTrackLog: ");
        // Rows are read from the tracking database passed in, while insertTrackLogPrivacy marks
        // each sent row in app8.trackingDatabase.
        TrackingDatabase.LocationLogTable logTable = trackLog.locationLog;
        SystemClock.uptimeMillis();

        // Stays -1 when there is no connection or when an exception happens before the count is
        // stored.
        int sendCount = -1;
        Cursor cursor = null;
        try
        {
            // With no connection the method returns -1 without querying the table; the finally
            // block still runs with a null cursor.
            if(!self2.checkConnection(TAG))
                return sendCount;

            // Rows with no server LogID or a negative one, oldest _id first, at most 25 per call,
            // so a large backlog takes several calls.
            cursor = logTable.query(
                    "(LogID IS NULL) OR (LogID < 0)",
                    "_id ASC",
                    "25"
            );
            final int cursorCount = cursor.getCount();
            int sent = 0;
            // An empty result skips the loop and returns 0.
            if (cursor.moveToFirst())
            {
                // The send is part of the loop condition, so the loop stops at the first row the
                // server does not accept. Example: 25 rows where the third fails return 2.
                for (int x = 0; x < cursorCount && this.insertTrackLogPrivacy(logTable.rowFromCursor(cursor)); x++)
                {
                    sent += 1;
                    // Also ends when the cursor has no further row.
                    if(!cursor.moveToNext())break;
                }
            }
            // Counts only rows the server accepted and that were then updated locally.
            sendCount = sent;
        }
        catch (Exception e) {
            app8.logError(TAG, e, null);
        }
        finally {
            // Closes the cursor on every path, including the early return.
            if(cursor != null) cursor.close();
        }
        return sendCount;
    }

    /**
     * Deletes a group on the server through tmm_delete_last_realmember_and_group, sending the time
     * values and the group id encoded with encodeTimeKey. On ReturnCode 1 it also records the
     * group last update and group count in registrationState.
     */
    public CallResult groupDelete(LevActivity_Main.MobilityGroup group)
    {
        // Returns null when group is null, when isOkToTalkToServer refuses, or on an exception.
        // Otherwise returns a CallResult that starts as (-5, "Invalid result") and takes the
        // server's ReturnCode and ResultText only when a status row came back.
        String TAG = "Lev_DB".concat(".DB_TMM_GroupDelete: ");

        CallResult saveResult=null;
        int returnCode;
        String resultText;
        StringBuilder p = new StringBuilder();

        try {
            if(group == null) return null;
            if(self2.isOkToTalkToServer(TAG, DebugFlags.enabled)) {
                returnCode=-5;
                resultText= "Invalid result";
                if (DebugFlags.enabled) {
                    // Current time in milliseconds. It is passed to buildParams, sent as the
                    // second value and mixed into the encoded group key.
                    Long t = this.timeSource.currentTimestamp().getTime();
                    p.append(this.buildParams(t));
                    p.append(", ");
                    p.append(formatValue(t));
                    p.append(", ");
                    // The group id is sent through encodeTimeKey with the same time, not as a
                    // plain value.
                    p.append(formatValue(encodeTimeKey(group.groupId, t)));
                    p.append(" ");

                    String params = p.toString();
                    DatabaseConnection.GatewayConnector gateway = self2.selfAlias.gateway;
                    // Runs the named procedure; the status row is then in gateway.outResult.
                    gateway.execute("tmm_delete_last_realmember_and_group", params);
                    DataTable outResult = gateway.outResult;
                    if (outResult != null && outResult.rowSet.getNumberRows() >= 1) {
                        returnCode = outResult.getInt2("ReturnCode");
                        resultText = outResult.getField2("ResultText");

                        // On ReturnCode 1 the server's group last update and group count are
                        // copied into registrationState. GroupChecksum is read but not kept.
                        if (returnCode == 1) {
                            long lastUpdate_ms = outResult.getLong2("GroupLastUpdate_ms");
                            long count = outResult.getLong2("GroupCount");
                            outResult.getLong2("GroupChecksum");

                            // record the last update and count for our validation
                            AppLogger.RegistrationState state = app8.registrationState;
                            state.groupLastUpdate = lastUpdate_ms;
                            state.groupCount = count;
                        }
                        // ReturnCode -1 marks the session invalid, and the CallResult still
                        // carries -1 to the caller.
                        if (returnCode == -1) {
                            app8.registrationState.sessionValid = false;
                        }
                    }
                }
                // Built whenever the server could be used, with the server's values or the -5
                // default.
                saveResult = new CallResult(returnCode, resultText);
            }
        }
        catch (Exception e) {
            // The exception is logged and the method returns null.
            app8.logError(TAG, e, "");
        }
        return saveResult;
    }

    /**
     * Sends an invite acceptance for the group, with the group's tabPage.lastStoryTime and
     * app8.userId after the time values. Returns null for a null group, when the server may not be
     * used, or on an exception. Otherwise it returns a CallResult with the server's ReturnCode and
     * ResultText, or -5 and Invalid result when no status row came back.
     */
    public CallResult groupInviteAccept(LevActivity_Main.MobilityGroup group)
    {
        String TAG = "Lev_DB".concat(".DB_TMM_GroupInviteAccept: ");

        CallResult saveResult=null;
        int returnCode;
        String resultText;
        StringBuilder p = new StringBuilder();

        try {
            if(group == null) return null;
            if(self2.isOkToTalkToServer(TAG, DebugFlags.enabled)) {
                returnCode=-5;
                resultText= "Invalid result";
                if (DebugFlags.enabled) {
                    Long t = this.timeSource.currentTimestamp().getTime();
                    p.append(this.buildParams(t));
                    p.append(", ");
                    p.append(formatValue(t));
                    p.append(", ");
                    // A null tabPage throws here and the method returns null.
                    p.append(formatValue(group.tabPage.lastStoryTime));
                    p.append(", ");
                    p.append(formatValue(app8.userId));

                    String params = p.toString();
                    DatabaseConnection.GatewayConnector gateway = self2.selfAlias.gateway;
                    gateway.execute("tmm_groupinviteaccept", params);
                    DataTable outResult = gateway.outResult;
                    if (outResult != null && outResult.rowSet.getNumberRows() >= 1) {
                        returnCode = outResult.getInt2("ReturnCode");
                        resultText = outResult.getField2("ResultText");

                        // Success is only logged at debug level; no local state changes.
                        if (returnCode == 1) {
                            app8.logDebug(TAG, "action db Invite New Member Join Accepted", AppLogger.logCategory, TAG.hashCode());
                        }
                        // -1 invalidates the session.
                        if (returnCode == -1) {
                            app8.registrationState.sessionValid = false;
                        }
                    }
                }
                saveResult = new CallResult(returnCode, resultText);
            }
        }
        catch (Exception e) {
            app8.logError(TAG, e, "");
        }
        return saveResult;
    }

    /**
     * Sends an invite refusal with the same parameters and result rules as groupInviteAccept, to a
     * different procedure.
     */
    public CallResult groupInviteDeny(LevActivity_Main.MobilityGroup group)
    {
        String TAG = "Lev_DB".concat(".DB_TMM_GroupInviteDeny: ");

        CallResult saveResult=null;
        int returnCode;
        String resultText;
        StringBuilder p = new StringBuilder();

        try {
            if(group == null) return null;
            if(self2.isOkToTalkToServer(TAG, DebugFlags.enabled)) {
                returnCode=-5;
                resultText= "Invalid result";
                if (DebugFlags.enabled) {
                    Long t = this.timeSource.currentTimestamp().getTime();
                    p.append(this.buildParams(t));
                    p.append(", ");
                    p.append(formatValue(t));
                    p.append(", ");
                    p.append(formatValue(group.tabPage.lastStoryTime));
                    p.append(", ");
                    p.append(formatValue(app8.userId));

                    String params = p.toString();
                    DatabaseConnection.GatewayConnector gateway = self2.selfAlias.gateway;
                    // Only the procedure name and the success log differ from groupInviteAccept.
                    gateway.execute("tmm_groupinvitedeny", params);
                    DataTable outResult = gateway.outResult;
                    if (outResult != null && outResult.rowSet.getNumberRows() >= 1) {
                        returnCode = outResult.getInt2("ReturnCode");
                        resultText = outResult.getField2("ResultText");

                        if (returnCode == 1) {
                            app8.logDebug(TAG, "action db Invite New Member Join Denied", AppLogger.logCategory, TAG.hashCode());
                        }
                        // -1 invalidates the session.
                        if (returnCode == -1) {
                            app8.registrationState.sessionValid = false;
                        }
                    }
                }
                saveResult = new CallResult(returnCode, resultText);
            }
        }
        catch (Exception e) {
            app8.logError(TAG, e, "");
        }
        return saveResult;
    }

    /**
     * Clears the group's invite id on the server, sending tabPage.lastEventTime,
     * tabPage.lastStoryTime and app8.userId after the time values. Result rules match
     * groupInviteAccept, and success is logged at debug level.
     */
    public CallResult groupInviteIdClear(LevActivity_Main.MobilityGroup group)
    {
        String TAG = "Lev_DB".concat(".DB_TMM_GroupInviteIdClear: ");

        CallResult saveResult=null;
        int returnCode;
        String resultText;
        StringBuilder p = new StringBuilder();

        try {
            if(group == null) return null;
            if(self2.isOkToTalkToServer(TAG, DebugFlags.enabled)) {
                returnCode=-5;
                resultText= "Invalid result";
                if (DebugFlags.enabled) {
                    Long t = this.timeSource.currentTimestamp().getTime();
                    p.append(this.buildParams(t));
                    p.append(", ");
                    p.append(formatValue(t));
                    p.append(", ");
                    // The tab page's last event time goes before its last story time; the values
                    // are positional.
                    p.append(formatValue(group.tabPage.lastEventTime));
                    p.append(", ");
                    p.append(formatValue(group.tabPage.lastStoryTime));
                    p.append(", ");
                    p.append(formatValue(app8.userId));

                    String params = p.toString();
                    DatabaseConnection.GatewayConnector gateway = self2.selfAlias.gateway;
                    gateway.execute("tmm_groupinviteid_clear", params);
                    DataTable outResult = gateway.outResult;
                    if (outResult != null && outResult.rowSet.getNumberRows() >= 1) {
                        returnCode = outResult.getInt2("ReturnCode");
                        resultText = outResult.getField2("ResultText");

                        if (returnCode == 1) {
                            app8.logDebug(TAG, "action db Invite Cancelled", AppLogger.logCategory, TAG.hashCode());
                        }
                        // -1 invalidates the session.
                        if (returnCode == -1) {
                            app8.registrationState.sessionValid = false;
                        }
                    }
                }
                saveResult = new CallResult(returnCode, resultText);
            }
        }
        catch (Exception e) {
            app8.logError(TAG, e, "");
        }
        return saveResult;
    }

    public CallResult groupInviteJoin()
    {
        // Uses the event manager's group id and the member id instead of a group argument, so
        // there is no input null check. RegGroupID is set only for ReturnCode 1. Otherwise the
        // third CallResult value is null.
        String TAG = "Lev_DB".concat(".DB_TMM_GroupInviteJoin: ");

        CallResult saveResult=null;
        int returnCode;
        String resultText;
        Long regGroupId=null;
        StringBuilder p = new StringBuilder();

        try {
            if(self2.isOkToTalkToServer(TAG, DebugFlags.enabled)) {
                returnCode=-5;
                resultText= "Invalid result";
                if (DebugFlags.enabled) {
                    String InvokeHeader;
                    // The same time is used for buildParams and the second value.
                    Long t = this.timeSource.currentTimestamp().getTime();
                    p.append(this.buildParams(t));
                    p.append(", ");
                    p.append(formatValue(t));
                    p.append(", ");
                    // The group id comes from app8.eventManager and the member id from
                    // app8.memberData. A null eventManager or memberData throws, and the method
                    // returns null.
                    p.append(formatValue(app8.eventManager.groupId));
                    p.append(", ");
                    p.append(formatValue(app8.memberData.memberId));
                    p.append(", ");
                    p.append(formatValue(app8.userId));

                    // Default procedure, kept when joinTimestampsThrottled reports more than five
                    // joins within the last hour.
                    InvokeHeader = "tmm_groupinvitejoin_build110";
                    // The throttle check also records this attempt in preferences. Example: five
                    // joins already within the hour make six, which is throttled, so the default
                    // name stays. With two earlier joins the count is three and the auto variant
                    // is used.
                    if(!this.joinTimestampsThrottled(true))
                        InvokeHeader = "tmm_groupinvitejoinauto_build110";
                    String params = p.toString();
                    DatabaseConnection.GatewayConnector gateway = self2.selfAlias.gateway;
                    // Runs whichever of the two procedures was chosen.
                    gateway.execute(InvokeHeader, params);
                    DataTable outResult = gateway.outResult;
                    if (outResult != null && outResult.rowSet.getNumberRows() >= 1)
                    {
                        returnCode = outResult.getInt2("ReturnCode");
                        resultText = outResult.getField2("ResultText");

                        if (returnCode == 1) {
                            // RegGroupID from the server becomes the CallResult's third value.
                            regGroupId = outResult.getLong2("RegGroupID");
                            app8.logInfo(TAG, "action db (1) Valid Invite Join Entered - " + InvokeHeader, AppLogger.logCategory);
                        }
                        if (returnCode == -1)
                        {
                            app8.registrationState.sessionValid = false;
                        }
                    }
                }
                saveResult = new CallResult(returnCode, resultText, regGroupId);
            }
        }
        catch (Exception e) {
            app8.logError(TAG, e, "");
        }
        return saveResult;
    }

    /**
     * Blocks a group link on the server for the given group and link id. Only group is
     * null-checked; a null link throws and is logged, and the method returns null. Result rules
     * match groupInviteAccept, and success is logged with the link id, the group id and the label.
     */
    public CallResult groupLinkBlock(LevActivity_Main.MobilityGroup group, DatabaseHelper.GroupLinkTable.GroupLinkInfo link)
    {
        String TAG = "Lev_DB".concat(".DB_TMM_GroupLinkBlock: ");

        CallResult saveResult=null;
        int returnCode;
        String resultText;
        StringBuilder p = new StringBuilder();

        try {
            if(group == null) return null;
            if(self2.isOkToTalkToServer(TAG, DebugFlags.enabled)) {
                returnCode=-5;
                resultText= "Invalid result";
                if (DebugFlags.enabled) {
                    Long t = this.timeSource.currentTimestamp().getTime();
                    p.append(this.buildParams(t));
                    p.append(", ");
                    p.append(formatValue(t));
                    p.append(", ");
                    p.append(formatValue(group.groupId));
                    p.append(", ");
                    // The link id follows the time values and the group id.
                    p.append(formatValue(link.linkId));

                    String params = p.toString();
                    DatabaseConnection.GatewayConnector gateway = self2.selfAlias.gateway;
                    gateway.execute("tmm_grouplink_block", params);
                    DataTable outResult = gateway.outResult;
                    if (outResult != null && outResult.rowSet.getNumberRows() >= 1) {
                        returnCode = outResult.getInt2("ReturnCode");
                        resultText = outResult.getField2("ResultText");

                        if (returnCode == 1) {
                            app8.logInfo(TAG, String.format(app8.locale, "GroupLink blocked for linkid %d by group %d %s", link.linkId, group.groupId, group.label), AppLogger.logCategory);
                        }

                        // -1 invalidates the session.
                        if (returnCode == -1)
                        {
                            app8.registrationState.sessionValid = false;
                        }
                    }
                }
                saveResult = new CallResult(returnCode, resultText);
            }
        }
        catch (Exception e) {
            app8.logError(TAG, e, "");
        }
        return saveResult;
    }

    /**
     * Deletes a group link on the server. Parameters and result rules match groupLinkBlock; only
     * the procedure and the success log differ.
     */
    public CallResult groupLinkDelete(LevActivity_Main.MobilityGroup group, DatabaseHelper.GroupLinkTable.GroupLinkInfo link)
    {
        String TAG = "Lev_DB".concat(".DB_TMM_GroupLinkDelete: ");

        CallResult saveResult=null;
        int returnCode;
        String resultText;
        StringBuilder p = new StringBuilder();

        try {
            if(group == null) return null;
            if(self2.isOkToTalkToServer(TAG, DebugFlags.enabled)) {
                returnCode=-5;
                resultText= "Invalid result";
                if (DebugFlags.enabled) {
                    Long t = this.timeSource.currentTimestamp().getTime();
                    p.append(this.buildParams(t));
                    p.append(", ");
                    p.append(formatValue(t));
                    p.append(", ");
                    p.append(formatValue(group.groupId));
                    p.append(", ");
                    p.append(formatValue(link.linkId));

                    String params = p.toString();
                    DatabaseConnection.GatewayConnector gateway = self2.selfAlias.gateway;
                    // A null link throws before this call and the method returns null.
                    gateway.execute("tmm_grouplink_delete", params);
                    DataTable outResult = gateway.outResult;
                    if (outResult != null && outResult.rowSet.getNumberRows() >= 1) {
                        returnCode = outResult.getInt2("ReturnCode");
                        resultText = outResult.getField2("ResultText");

                        if (returnCode == 1) {
                            app8.logInfo(TAG, String.format(app8.locale, "GroupLink linkid %d deleted by group %d %s", link.linkId, group.groupId, group.label), AppLogger.logCategory);
                        }

                        if (returnCode == -1)
                        {
                            app8.registrationState.sessionValid = false;
                        }
                    }
                }
                saveResult = new CallResult(returnCode, resultText);
            }
        }
        catch (Exception e) {
            app8.logError(TAG, e, "");
        }
        return saveResult;
    }

    /**
     * Publishes the group's link on the server, sending only the time values and the group id.
     * Result rules match groupInviteAccept.
     */
    public CallResult groupLinkPublish(LevActivity_Main.MobilityGroup group)
    {
        String TAG = "Lev_DB".concat(".DB_TMM_GroupLinkPublish: ");

        CallResult saveResult=null;
        int returnCode;
        String resultText;
        StringBuilder p = new StringBuilder();

        try {
            if(group == null) return null;
            if(self2.isOkToTalkToServer(TAG, DebugFlags.enabled)) {
                returnCode=-5;
                resultText= "Invalid result";
                if (DebugFlags.enabled) {
                    Long t = this.timeSource.currentTimestamp().getTime();
                    p.append(this.buildParams(t));
                    p.append(", ");
                    p.append(formatValue(t));
                    p.append(", ");
                    p.append(formatValue(group.groupId));

                    String params = p.toString();
                    DatabaseConnection.GatewayConnector gateway = self2.selfAlias.gateway;
                    // Success is logged with the group id and label.
                    gateway.execute("tmm_grouplink_publish", params);
                    DataTable outResult = gateway.outResult;
                    if (outResult != null && outResult.rowSet.getNumberRows() >= 1) {
                        returnCode = outResult.getInt2("ReturnCode");
                        resultText = outResult.getField2("ResultText");

                        if (returnCode == 1) {
                            app8.logInfo(TAG, String.format(app8.locale, "GroupLink published for group %d %s", group.groupId, group.label), AppLogger.logCategory);
                        }

                        if (returnCode == -1)
                        {
                            app8.registrationState.sessionValid = false;
                        }
                    }
                }
                saveResult = new CallResult(returnCode, resultText);
            }
        }
        catch (Exception e) {
            app8.logError(TAG, e, "");
        }
        return saveResult;
    }

    /**
     * Subscribes the group to the publisher group id passed in. The third CallResult value is the
     * PublisherGroupID the server returns on ReturnCode 1, and null in every other case.
     */
    public CallResult groupLinkSubscribe(LevActivity_Main.MobilityGroup group, int publisherGroupId)
    {
        String TAG = "Lev_DB".concat(".DB_TMM_GroupLinkSubscribe: ");

        CallResult saveResult=null;
        int returnCode;
        String resultText;
        StringBuilder p = new StringBuilder();
        // the group subscribed to, as the server answers it
        Long publisherId = null;

        try {
            if(group == null) return null;
            if(self2.isOkToTalkToServer(TAG, DebugFlags.enabled)) {
                returnCode=-5;
                resultText= "Invalid result";
                if (DebugFlags.enabled) {
                    Long t = this.timeSource.currentTimestamp().getTime();
                    p.append(this.buildParams(t));
                    p.append(", ");
                    p.append(formatValue(t));
                    p.append(", ");
                    p.append(formatValue(group.groupId));
                    p.append(", ");
                    // The int argument is boxed so it goes through the same formatValue as the
                    // other values.
                    p.append(formatValue(Integer.valueOf(publisherGroupId)));

                    String params = p.toString();
                    DatabaseConnection.GatewayConnector gateway = self2.selfAlias.gateway;
                    gateway.execute("tmm_grouplink_subscribe", params);
                    DataTable outResult = gateway.outResult;
                    if (outResult != null && outResult.rowSet.getNumberRows() >= 1) {
                        returnCode = outResult.getInt2("ReturnCode");
                        resultText = outResult.getField2("ResultText");

                        if (returnCode == 1) {
                            // Read as an int and widened to long for the CallResult. Example:
                            // PublisherGroupID 42 becomes 42L.
                            int pubGroupId = outResult.getInt2("PublisherGroupID");
                            publisherId = (long) pubGroupId;
                            app8.logInfo(TAG, String.format(app8.locale, "GroupLink subscribed for group %d %s to PublisherGroupID %d", group.groupId, group.label, pubGroupId), AppLogger.logCategory);
                        }

                        if (returnCode == -1)
                        {
                            app8.registrationState.sessionValid = false;
                        }
                    }
                }
                // publisherId is null unless ReturnCode was 1.
                saveResult = new CallResult(returnCode, resultText, publisherId);
            }
        }
        catch (Exception e) {
            app8.logError(TAG, e, "");
        }
        return saveResult;
    }

    /**
     * Reverses groupLinkBlock with the same parameters and result rules; a null link throws and
     * the method returns null.
     */
    public CallResult groupLinkUnblock(LevActivity_Main.MobilityGroup group, DatabaseHelper.GroupLinkTable.GroupLinkInfo link)
    {
        String TAG = "Lev_DB".concat(".DB_TMM_GroupLinkUnBlock: ");

        CallResult saveResult=null;
        int returnCode;
        String resultText;
        StringBuilder p = new StringBuilder();

        try {
            if(group == null) return null;
            if(self2.isOkToTalkToServer(TAG, DebugFlags.enabled)) {
                returnCode=-5;
                resultText= "Invalid result";
                if (DebugFlags.enabled) {
                    Long t = this.timeSource.currentTimestamp().getTime();
                    p.append(this.buildParams(t));
                    p.append(", ");
                    p.append(formatValue(t));
                    p.append(", ");
                    p.append(formatValue(group.groupId));
                    p.append(", ");
                    p.append(formatValue(link.linkId));

                    String params = p.toString();
                    DatabaseConnection.GatewayConnector gateway = self2.selfAlias.gateway;
                    gateway.execute("tmm_grouplink_unblock", params);
                    DataTable outResult = gateway.outResult;
                    if (outResult != null && outResult.rowSet.getNumberRows() >= 1) {
                        returnCode = outResult.getInt2("ReturnCode");
                        resultText = outResult.getField2("ResultText");

                        if (returnCode == 1) {
                            app8.logInfo(TAG, String.format(app8.locale, "GroupLink unblocked for linkid %d by group %d %s", link.linkId, group.groupId, group.label), AppLogger.logCategory);
                        }

                        if (returnCode == -1) {
                            app8.registrationState.sessionValid = false;
                        }
                    }
                }
                saveResult = new CallResult(returnCode, resultText);
            }
        }
        catch (Exception e) {
            app8.logError(TAG, e, "");
        }
        return saveResult;
    }

    /**
     * Asks the server to delete the member id for a group, sending the group id, the tab page's
     * last event and story times, and app8.userId. The only local effect is -1 invalidating the
     * session; there is no success logging.
     */
    public CallResult groupMemberIdDelete(LevActivity_Main.MobilityGroup group)
    {
        String TAG = "Lev_DB".concat(".DB_TMM_GroupMemberIdDelete: ");

        CallResult saveResult=null;
        int returnCode;
        String resultText;
        StringBuilder p = new StringBuilder();

        try {
            if(group == null) return null;
            if(self2.isOkToTalkToServer(TAG, DebugFlags.enabled)) {
                returnCode=-5;
                resultText= "Invalid result";
                if (DebugFlags.enabled) {
                    Long t = this.timeSource.currentTimestamp().getTime();
                    p.append(this.buildParams(t));
                    p.append(", ");
                    p.append(formatValue(t));
                    p.append(", ");
                    p.append(formatValue(group.groupId));
                    p.append(", ");
                    // A null tabPage throws here and the method returns null.
                    p.append(formatValue(group.tabPage.lastEventTime));
                    p.append(", ");
                    p.append(formatValue(group.tabPage.lastStoryTime));
                    p.append(", ");
                    p.append(formatValue(app8.userId));

                    String params = p.toString();
                    DatabaseConnection.GatewayConnector gateway = self2.selfAlias.gateway;
                    gateway.execute("tmm_groupmemberid_delete", params);
                    DataTable outResult = gateway.outResult;
                    if (outResult != null && outResult.rowSet.getNumberRows() >= 1) {
                        returnCode = outResult.getInt2("ReturnCode");
                        resultText = outResult.getField2("ResultText");

                        if (returnCode == -1) {
                            app8.registrationState.sessionValid = false;
                        }
                    }
                }
                saveResult = new CallResult(returnCode, resultText);
            }
        }
        catch (Exception e) {
            app8.logError(TAG, e, "");
        }
        return saveResult;
    }

    /**
     * Creates a member invite for the group, sending the group id, tabPage.lastEventTime and
     * app8.userId. Result rules match groupInviteAccept, and success is logged at debug level.
     */
    public CallResult groupMemberInviteCreate(LevActivity_Main.MobilityGroup group)
    {
        String TAG = "Lev_DB".concat(".DB_TMM_GroupMemberInviteCreate: ");

        CallResult saveResult=null;
        int returnCode;
        String resultText;
        StringBuilder p = new StringBuilder();

        try {
            if(group == null) return null;
            if(self2.isOkToTalkToServer(TAG, DebugFlags.enabled)) {
                returnCode=-5;
                resultText= "Invalid result";
                if (DebugFlags.enabled) {
                    String InvokeHeader;
                    Long t = this.timeSource.currentTimestamp().getTime();
                    p.append(this.buildParams(t));
                    p.append(", ");
                    p.append(formatValue(t));
                    p.append(", ");
                    p.append(formatValue(group.groupId));
                    p.append(", ");
                    p.append(formatValue(group.tabPage.lastEventTime));
                    p.append(", ");
                    p.append(formatValue(app8.userId));

                    // The procedure name is kept in a local and used only for execute.
                    InvokeHeader = "tmm_groupmemberinvitecreate_build142";
                    String params = p.toString();
                    DatabaseConnection.GatewayConnector gateway = self2.selfAlias.gateway;
                    gateway.execute(InvokeHeader, params);
                    DataTable outResult = gateway.outResult;
                    if (outResult != null && outResult.rowSet.getNumberRows() >= 1)
                    {
                        returnCode = outResult.getInt2("ReturnCode");
                        resultText = outResult.getField2("ResultText");

                        if (returnCode == 1) {
                            app8.logDebug(TAG, "action db Invite Created", AppLogger.logCategory, TAG.hashCode());
                        }
                        if (returnCode == -1)
                        {
                            app8.registrationState.sessionValid = false;
                        }
                    }
                }
                saveResult = new CallResult(returnCode, resultText);
            }
        }
        catch (Exception e) {
            app8.logError(TAG, e, "");
        }
        return saveResult;
    }

    public CallResult insertOrUpdateGroupPlace(Long groupId, String member, DatabaseHelper.PlaceTable.PlaceRow place)
    {
        // Returns null for a null place. The third CallResult value is the PlaceID from the
        // server, or -1 when offline or when no status row came back.
        String TAG = "Lev_DB".concat(".DB_TMM_InsertOrUpdateOrDelete_GroupPlace: ");

        CallResult saveResult = null;
        long placeId;
        int returnCode;
        String resultText;
        StringBuilder p = new StringBuilder();

        try {
            if(place == null) return null;

            if(self2.isOkToTalkToServer(TAG, DebugFlags.enabled)) {
                returnCode=-5;
                resultText= "Invalid result";
                placeId = -1L;
                if (DebugFlags.enabled) {
                    Long t = this.timeSource.currentTimestamp().getTime();

                    p.append(this.buildParams(t));
                    p.append(", ");
                    p.append(formatValue(t));
                    p.append(", ");
                    // groupId and member go through formatKey with a null second argument, unlike
                    // the place fields after them.
                    p.append(formatKey(groupId, null));
                    p.append(", ");
                    p.append(formatKey(member, null));
                    p.append(", ");
                    p.append(formatValue(place.name));
                    p.append(", ");
                    p.append(formatValue(place.latitude));
                    p.append(", ");
                    p.append(formatValue(place.longitude));
                    p.append(", ");
                    p.append(formatValue(place.radius));
                    p.append(", ");
                    p.append(formatValue(place.type));
                    p.append(", ");
                    // enterAlert and exitAlert are unboxed with intValue, so a null value throws
                    // and the method returns null.
                    p.append(formatValue(Integer.valueOf(place.enterAlert.intValue())));
                    p.append(", ");
                    p.append(formatValue(Integer.valueOf(place.exitAlert.intValue())));
                    p.append(", ");
                    p.append(formatValue(place.dayMask));
                    p.append(", ");
                    p.append(formatValue(place.startMs));
                    p.append(", ");
                    p.append(formatValue(place.endMs));
                    p.append(", ");
                    p.append(formatValue(place.timeZone));
                    p.append(", ");
                    p.append(formatValue(place.flags));
                    p.append(", ");
                    p.append(formatValue(place.note));

                    // Procedure that receives the place fields in the order appended above.
                    String InvokeHeader = "tmm_insertorupdateordelete_groupplace_build126";
                    String params = p.toString();
                    DatabaseConnection.GatewayConnector gateway = self2.selfAlias.gateway;
                    gateway.execute(InvokeHeader, params);
                    DataTable outResult = gateway.outResult;
                    if (outResult != null && outResult.rowSet.getNumberRows() >= 1)
                    {
                        returnCode = outResult.getInt2("ReturnCode");
                        resultText = outResult.getField2("ResultText");
                        // PlaceID is read through getInt2 and widened to the long placeId.
                        placeId = outResult.getInt2("PlaceID");
                        outResult.getInt2("AffectedRows");

                        // -1 invalidates the session; AffectedRows is read but does not change the
                        // result.
                        if (returnCode == -1)
                        {
                            app8.registrationState.sessionValid = false;
                        }
                    }
                }
                // PlaceID is boxed as a Long for the third value.
                saveResult = new CallResult(returnCode, resultText, Long.valueOf(placeId));
            }
        } catch (Exception e) {
            app8.logError(TAG, e, "");
        }
        return saveResult;
    }

    /**
     * Sends one local task to the server. When the server confirms a single affected row with a
     * non-negative TaskLogID, it writes that id into the task, clears its dirty flag and saves it
     * locally. Returns the result of that save; returns false when offline, when
     * DebugFlags.enabled is false, without a status row, when the server rejects the row, or on an
     * exception.
     */
    public boolean insertOrUpdateTask(Long groupId, String member, DatabaseHelper.ListItems.DialogItem task)
    {
        String TAG = "Lev_DB".concat(".DB_TMM_InsertOrUpdateOrDelete_Task: ");

        boolean returnValue=false;
        int returnCode;
        long taskLogId;
        StringBuilder p = new StringBuilder();

        try
        {
            // Both the server check and DebugFlags.enabled must pass; otherwise nothing is sent
            // and the result is false.
            if (self2.isOkToTalkToServer(TAG, DebugFlags.enabled) && DebugFlags.enabled) {
                Long t = this.timeSource.currentTimestamp().getTime();

                // The appended values are matched to the procedure's parameters by position, so
                // adding or moving a field changes which parameter each value lands in.
                p.append(this.buildParams(t));
                p.append(", ");
                p.append(formatValue(t));
                p.append(", ");
                // groupId goes through formatKey. syncPendingTasks supplies the item's own id here
                // and its key as member.
                p.append(formatKey(groupId, null));
                p.append(", ");
                p.append(formatValue(task.templateId));
                p.append(", ");
                p.append(formatValue(task.memberId));
                p.append(", ");
                p.append(formatValue(task.itemTime));
                p.append(", ");
                p.append(formatValue(task.createdMs));
                p.append(", ");
                p.append(formatKey(member, null));
                p.append(", ");
                p.append(formatValue(task.overrideTime));
                p.append(", ");
                p.append(formatValue(task.startMs));
                p.append(", ");
                p.append(formatValue(task.ackTime));
                p.append(", ");
                p.append(formatValue(task.completeTime));
                p.append(", ");
                p.append(formatValue(task.cancelTime));
                p.append(", ");
                p.append(formatValue(task.endTime));
                p.append(", ");
                p.append(formatValue(task.progress1Ms));
                p.append(", ");
                p.append(formatValue(task.progress2Ms));
                p.append(", ");
                p.append(formatValue(task.progress3Ms));
                p.append(", ");
                p.append(formatValue(task.estCompleteMs));
                p.append(", ");
                p.append(formatValue(task.doubleMs));
                p.append(", ");
                p.append(formatValue(task.longMs));
                p.append(", ");
                p.append(formatValue(task.stringMs));
                p.append(", ");
                p.append(formatValue(task.photoMs));
                p.append(", ");
                p.append(formatValue(task.recordAltTime));
                p.append(", ");
                p.append(formatValue(task.reportTime));
                p.append(", ");
                p.append(formatValue(task.doubleValue));
                p.append(", ");
                p.append(formatValue(task.longValue));
                p.append(", ");
                p.append(formatValue(task.stringValue));
                p.append(", ");
                p.append(formatValue(task.actorName));
                p.append(", ");
                p.append(formatValue(task.headline));
                p.append(", ");
                p.append(formatValue(task.subtitle));
                p.append(", ");
                p.append(formatValue(task.kind));
                p.append(", ");
                p.append(formatValue(task.titleKey));
                p.append(", ");
                p.append(formatValue(task.startLabel));
                p.append(", ");
                p.append(formatValue(task.completeLabel));
                p.append(", ");
                p.append(formatValue(task.cancelLabel));
                p.append(", ");
                p.append(formatValue(task.doubleLabel));
                p.append(", ");
                p.append(formatValue(task.longLabel));
                p.append(", ");
                p.append(formatValue(task.stringLabel));
                p.append(", ");
                p.append(formatValue(task.photoLabel));
                p.append(", ");
                p.append(formatValue(task.progress1Label));
                p.append(", ");
                p.append(formatValue(task.progress2Label));
                p.append(", ");
                p.append(formatValue(task.progress3Label));
                p.append(", ");
                p.append(formatValue(task.estCompleteLabel));
                p.append(", ");
                p.append(formatValue(task.groupColour));
                p.append(", ");
                p.append(formatValue(task.groupIcon));
                p.append(", ");
                p.append(formatValue(task.valueU));
                p.append(", ");
                p.append(formatValue(task.valueV));
                p.append(", ");
                p.append(formatValue(task.valueX));
                p.append(", ");
                p.append(formatValue(task.valueY));
                p.append(", ");
                p.append(formatValue(task.valueZ));
                p.append(", ");
                p.append(formatValue(task.valueA));
                p.append(", ");
                p.append(formatValue(task.extraC));
                p.append(", ");
                p.append(formatValue(task.extraE));
                p.append(", ");
                p.append(formatValue(task.extraF));
                p.append(", ");
                p.append(formatValue(task.extraG));
                p.append(", ");
                p.append(formatValue(task.extraU));
                p.append(", ");
                p.append(formatValue(task.extraV));
                p.append(", ");
                p.append(formatValue(task.extraX));
                p.append(", ");
                p.append(formatValue(task.photo1));
                p.append(", ");
                p.append(formatValue(task.photo2));

                // Procedure that receives the task values in the order appended above.
                String InvokeHeader = "tmm_insertorupdateordelete_task_build138";
                String params = p.toString();
                DatabaseConnection.GatewayConnector gateway = self2.selfAlias.gateway;
                gateway.execute(InvokeHeader, params);
                DataTable outResult = gateway.outResult;
                if (outResult != null && outResult.rowSet.getNumberRows() >= 1) {
                    returnCode = outResult.getInt2("ReturnCode");
                    outResult.getField2("ResultText");
                    // TaskLogID is read as an int and widened to long.
                    taskLogId = outResult.getInt2("TaskLogID");
                    outResult.getInt2("LastUpdate_ms");
                    // AffectedRows must be exactly 1 for the local save.
                    int affectedRows = outResult.getInt2("AffectedRows");

                    // Example: ReturnCode 1, AffectedRows 1 and TaskLogID 812 set task.id to 812
                    // and save the task. AffectedRows 0 leaves the task dirty and returns false,
                    // which stops syncPendingTasks.
                    if (returnCode == 1 && affectedRows == 1 && taskLogId >= 0L) {
                        task.id = taskLogId;
                        task.dirty = false;
                        returnValue = app8.database.listItems.saveItem(task);
                    }

                    // handleReturnCode sees every ReturnCode, success or not.
                    app8.registrationState.handleReturnCode(returnCode);
                }
            }
        }
        catch (Exception e) {
            app8.logError(TAG, e, "");
        }
        return returnValue;
    }

    /**
     * Sends one task template to the server and returns a CallResult whose third value is the
     * server's TaskTemplateID, or -1 when no status row came back. On a confirmed single-row
     * change it raises registrationState.taskTemplateLastUpdate, and with a non-null groupId also
     * taskTemplateDeleteMs, to the server's values. Returns null for a null template, when the
     * server may not be used, or on an exception.
     */
    public CallResult insertOrUpdateTaskTemplate(Long groupId, String member, DatabaseHelper.TaskTable.TaskData task)
    {
        String TAG = "Lev_DB".concat(".DB_TMM_InsertOrUpdateOrDelete_TaskTemplate: ");

        CallResult saveResult=null;
        int returnCode;
        String resultText;
        // Boxed -1 returned as the third value unless the server supplies an id.
        Long taskTemplateId = -1L;
        StringBuilder p = new StringBuilder();

        try
        {
            if(task == null) return null;

            if (self2.isOkToTalkToServer(TAG, DebugFlags.enabled))
            {
                returnCode=-5;
                resultText= "Invalid result";
                if (DebugFlags.enabled)
                {
                    Long t = this.timeSource.currentTimestamp().getTime();

                    p.append(this.buildParams(t));
                    p.append(", ");
                    p.append(formatValue(t));
                    p.append(", ");
                    p.append(formatKey(groupId, null));
                    p.append(", ");
                    p.append(formatValue(task.presetId));
                    p.append(", ");
                    p.append(formatValue(task.name));
                    p.append(", ");
                    p.append(formatValue(task.iconName));
                    p.append(", ");
                    p.append(formatKey(member, null));
                    p.append(", ");
                    p.append(formatValue(task.taskOrder));
                    p.append(", ");
                    p.append(formatValue(task.flags));
                    p.append(", ");
                    p.append(formatValue(task.startMillis));
                    p.append(", ");
                    p.append(formatValue(task.durationMillis));
                    p.append(", ");
                    p.append(formatValue(task.endMillis));
                    p.append(", ");
                    // activeFlag is sent as a Boolean where any non-zero value is true; a null
                    // activeFlag throws and the method returns null.
                    p.append(formatValue(Boolean.valueOf(task.activeFlag.longValue() != 0L)));
                    p.append(", ");
                    p.append(formatValue(task.nextScheduled));
                    p.append(", ");
                    p.append(formatValue(task.fromPlaceId));
                    p.append(", ");
                    p.append(formatValue(task.fromPlaceName));
                    p.append(", ");
                    p.append(formatValue(task.fromLatitude));
                    p.append(", ");
                    p.append(formatValue(task.fromLongitude));
                    p.append(", ");
                    p.append(formatValue(task.toPlaceId));
                    p.append(", ");
                    p.append(formatValue(task.toPlaceName));
                    p.append(", ");
                    p.append(formatValue(task.toLatitude));
                    p.append(", ");
                    p.append(formatValue(task.toLongitude));
                    p.append(", ");
                    p.append(formatValue(task.startLabel));
                    p.append(", ");
                    p.append(formatValue(task.completeLabel));
                    p.append(", ");
                    p.append(formatValue(task.confirmLabel));
                    p.append(", ");
                    p.append(formatValue(task.cancelLabel));
                    p.append(", ");
                    p.append(formatValue(task.doubleLabel));
                    p.append(", ");
                    p.append(formatValue(task.longLabel));
                    p.append(", ");
                    p.append(formatValue(task.photoLabel));
                    p.append(", ");
                    p.append(formatValue(task.stringLabel));
                    p.append(", ");
                    p.append(formatValue(task.progress1Label));
                    p.append(", ");
                    p.append(formatValue(task.progress2Label));
                    p.append(", ");
                    p.append(formatValue(task.progress3Label));
                    p.append(", ");
                    p.append(formatValue(task.estCompleteLabel));
                    p.append(", ");
                    p.append(formatValue(task.notesLabel));
                    p.append(", ");
                    p.append(formatValue(task.nearPlaceLabel));
                    p.append(", ");
                    p.append(formatValue(task.signatureLabel));
                    p.append(", ");
                    p.append(formatValue(task.distanceLabel));
                    p.append(", ");
                    p.append(formatValue(task.contactOne));
                    p.append(", ");
                    p.append(formatValue(task.contactTwo));
                    p.append(", ");
                    p.append(formatValue(task.notes));
                    p.append(", ");
                    p.append(formatValue(task.placeSmsFormat));
                    p.append(", ");
                    p.append(formatValue(task.cancelSmsFormat));
                    p.append(", ");
                    p.append(formatValue(task.actorMemberId));
                    p.append(", ");
                    p.append(formatValue(task.actorName));
                    p.append(", ");
                    p.append(formatValue(task.acteeName));
                    p.append(", ");
                    p.append(formatValue(task.extraText));
                    p.append(", ");
                    p.append(formatValue(task.groupOrder));
                    p.append(", ");
                    p.append(formatValue(task.imageString));
                    p.append(", ");
                    p.append(formatValue(task.paintString));

                    // Procedure that receives the template fields in the order appended above.
                    String InvokeHeader = "tmm_insertorupdateordelete_tasktemplate_build138";
                    String params = p.toString();
                    DatabaseConnection.GatewayConnector gateway = self2.selfAlias.gateway;
                    gateway.execute(InvokeHeader, params);
                    DataTable outResult = gateway.outResult;
                    if (outResult != null && outResult.rowSet.getNumberRows() >= 1) {
                        returnCode = outResult.getInt2("ReturnCode");
                        resultText = outResult.getField2("ResultText");
                        // TaskTemplateID arrives as an int and is widened to long.
                        taskTemplateId = (long)outResult.getInt2("TaskTemplateID");
                        // Kept boxed so a missing value can be tested for null below.
                        Long lastUpdate_ms = outResult.getLong2("LastUpdate_ms");
                        Long lastDelete_ms = outResult.getLong2("LastDelete_ms");
                        int affectedRows = outResult.getInt2("AffectedRows");

                        if (returnCode == -1) {
                            app8.registrationState.sessionValid = false;
                        }
                        // The sync methods pass a null groupId, so for them only the last update
                        // watermark is raised. The delete watermark is raised only on calls made
                        // with a group.
                        if (groupId == null) {
                            if (returnCode == 1 && affectedRows == 1 && lastUpdate_ms != null) {
                                // The watermark only ever rises. Example: stored 1000 with server
                                // 900 keeps 1000, and server 1200 sets 1200. refreshTaskTemplates
                                // compares this value with the local rows to decide whether to
                                // fetch.
                                if (lastUpdate_ms > app8.registrationState.taskTemplateLastUpdate) {
                                    app8.registrationState.taskTemplateLastUpdate = lastUpdate_ms;
                                }
                            }
                        } else {
                            if (returnCode == 1 && affectedRows == 1) {
                                if (lastUpdate_ms != null) {
                                    if (lastUpdate_ms > app8.registrationState.taskTemplateLastUpdate) {
                                        app8.registrationState.taskTemplateLastUpdate = lastUpdate_ms;
                                    }
                                }
                                if (lastDelete_ms != null) {
                                    // Same only-rises rule for the delete time.
                                    if (lastDelete_ms > app8.registrationState.taskTemplateDeleteMs) {
                                        app8.registrationState.taskTemplateDeleteMs = lastDelete_ms;
                                    }
                                }
                            }
                        }

                        // Every ReturnCode also goes to handleReturnCode, after the -1 check
                        // above.
                        app8.registrationState.handleReturnCode(returnCode);
                    }
                }
                // The third value is the server id, or -1 when no status row came back.
                saveResult = new CallResult(returnCode, resultText, taskTemplateId);
            }

        } catch (Exception e) {
            app8.logError(TAG, e, "");
        }

        return saveResult;
    }

    public CallResult insertOrUpdateMemberDetails(DatabaseHelper.MemberTable.MemberRecord updateRow)
    {
        // The third CallResult value is a DataTable built from the whole status result. It is
        // created whenever a result exists, even with zero rows, and stays null when offline.
        String TAG = "Lev_DB".concat(".DB_TMM_InsertOrUpdate_MemberDetails: ");

        CallResult saveResult=null;
        int returnCode;
        String resultText;
        DataTable updatedRow = null;
        StringBuilder p = new StringBuilder();
        try {
            if(updateRow == null) return null;

            if(self2.isOkToTalkToServer(TAG, DebugFlags.enabled))
            {
                returnCode=-5;
                resultText= "Invalid result";
                if (DebugFlags.enabled)
                {
                    Long t = this.timeSource.currentTimestamp().getTime();
                    p.append(this.buildParams(t));
                    p.append(", ");
                    p.append(formatValue(t));
                    p.append(", ");
                    // updateRow.groupId is unboxed and encoded with the current time; a null
                    // groupId throws and the method returns null.
                    p.append(formatValue(encodeTimeKey(updateRow.groupId.longValue(), t)));
                    p.append(", ");

                    p.append(formatValue(updateRow.memberId));
                    p.append(", ");
                    p.append(formatValue(updateRow.label));
                    p.append(", ");
                    p.append(formatValue(updateRow.memberName));
                    p.append(", ");
                    p.append(formatValue(updateRow.email));
                    p.append(", ");
                    p.append(formatValue(updateRow.phone));
                    p.append(", ");
                    p.append(formatValue(updateRow.web));
                    p.append(", ");
                    p.append(formatValue(updateRow.iconKey));
                    p.append(", ");
                    p.append(formatValue(updateRow.sortOrder));
                    p.append(", ");
                    p.append(formatValue(updateRow.permissions));
                    p.append(", ");
                    p.append(formatValue(updateRow.info1));
                    p.append(", ");
                    p.append(formatValue(updateRow.info2));
                    p.append(", ");
                    p.append(formatValue(updateRow.flags));
                    p.append(", ");
                    p.append(formatValue(updateRow.smsFlags));
                    p.append(", ");
                    p.append(formatValue(updateRow.info3));
                    p.append(", ");
                    p.append(formatValue(updateRow.androidFlags));
                    p.append(", ");
                    p.append(formatValue(updateRow.info4));
                    p.append(", ");
                    p.append(formatValue(updateRow.imageTag));
                    p.append(", ");
                    p.append(formatValue(updateRow.fullSensorId));
                    p.append(", ");
                    p.append(formatValue(updateRow.sensorId));
                    p.append(", ");
                    p.append(formatValue(updateRow.sensorLabel));
                    p.append(", ");
                    p.append(formatValue(updateRow.sensorType));
                    p.append(", ");
                    p.append(formatValue(updateRow.emojiTag));
                    p.append(", ");
                    p.append(formatValue(updateRow.iconId));
                    p.append(", ");
                    p.append(formatValue(updateRow.memberColour));
                    p.append(", ");
                    p.append(formatValue(updateRow.noteValue));

                    String params = p.toString();
                    DatabaseConnection.GatewayConnector gateway = self2.selfAlias.gateway;
                    // Procedure that receives the member fields in the order appended above.
                    gateway.execute("tmm_insertorupdate_member_build140", params);
                    DataTable outResult = gateway.outResult;
                    if (outResult != null)
                    {
                        int rowCount = outResult.rowSet.getNumberRows();
                        // Built from gateway.outResult, the same object as outResult.
                        updatedRow = new DataTable(gateway.outResult);
                        if (rowCount >= 1) {
                            // Read from gateway.outResult, which outResult refers to.
                            returnCode = gateway.outResult.getInt2("ReturnCode");
                            resultText = gateway.outResult.getField2("ResultText");

                            if (returnCode == -1) {
                                app8.registrationState.sessionValid = false;
                            }
                        }
                    }
                }
                saveResult = new CallResult(returnCode, resultText, updatedRow);
            }
        }
        catch (Exception e) {
            app8.logError(TAG, e, "");
        }

        return saveResult;
    }

    /**
     * Sends one local sensor log row to the server and marks it synced with the returned
     * SensorLogID. Returns true only when the server reports ReturnCode 1, exactly one inserted
     * row and a non-negative id, and the local mark succeeds. Returns false for a null row, when
     * the server may not be used or DebugFlags.enabled is false, without a status row, or on an
     * exception; syncSensorLog stops at the first false.
     */
    public boolean insertSensorLogPrivacy(DatabaseHelper.SensorLogTable.SensorLogRow sensorLog)
    {
        String TAG = "Lev_DB".concat(".DB_TMM_Insert_L2_SensorLog_Privacy: ");

        boolean bRet = false;
        int returnCode;
        long logLogId, inserted;
        StringBuilder p = new StringBuilder();

        String ExceptionText = "";
        try {
            SystemClock.uptimeMillis();
            // A null row is logged at debug level and returns false before any server check.
            if(sensorLog == null) {
                app8.logDebug(TAG, TAG.concat("No SensorLog Row!"), null, null);
                return false;
            }

            if(self2.isOkToTalkToServer(TAG, DebugFlags.enabled) && DebugFlags.enabled)
            {
                // The row's own timeMs, not the current time, is passed to buildParams and sent
                // again as the last-but-one value.
                long timeMs = sensorLog.timeMs;
                p.append(this.buildParams(timeMs));
                p.append(", ");
                p.append(formatValue(sensorLog.deviceAddress));
                p.append(", ");
                p.append(formatValue(sensorLog.deviceName));
                p.append(", ");
                p.append(formatValue(sensorLog.fullSensorId));
                p.append(", ");
                p.append(formatValue(sensorLog.sensorId));
                p.append(", ");
                p.append(formatValue(sensorLog.sigId));
                p.append(", ");
                p.append(formatValue(sensorLog.version));
                p.append(", ");
                p.append(formatValue(sensorLog.mode));
                p.append(", ");
                p.append(formatValue(sensorLog.battery));
                p.append(", ");
                p.append(formatValue(sensorLog.rssi));
                p.append(", ");
                p.append(formatValue(sensorLog.logInterval));
                p.append(", ");
                p.append(formatValue(sensorLog.logCount));
                p.append(", ");
                p.append(formatValue(sensorLog.latitude));
                p.append(", ");
                p.append(formatValue(sensorLog.longitude));
                p.append(", ");
                p.append(formatValue(sensorLog.altitude));
                p.append(", ");
                p.append(formatValue(sensorLog.accuracy));
                p.append(", ");
                p.append(formatValue(sensorLog.speed));
                p.append(", ");
                p.append(formatValue(sensorLog.bearing));
                p.append(", ");
                p.append(formatValue(sensorLog.locTimeMs));
                p.append(", ");
                p.append(formatValue(sensorLog.provider));
                p.append(", ");
                p.append(formatValue(sensorLog.locationLogId));
                p.append(", ");
                p.append(formatValue(sensorLog.privacyGroups));
                p.append(", ");
                p.append(formatValue(sensorLog.regGroupId));
                p.append(", ");
                p.append(formatValue(Long.valueOf(timeMs)));
                p.append(", ");
                // sensorData is trimmed; a null value throws and the row counts as not sent.
                p.append(formatValue(sensorLog.sensorData.trim()));

                String InvokeHeader = "tmm_insert_l2_bmsensorlog_tracklog_build148";

                String params = p.toString();
                // Readable form of the call, kept so an error log can show what was sent.
                ExceptionText = String.format(app8.locale, "SELECT * FROM %s ( 'rs_out', 'rs_data', %s )", InvokeHeader, params);
                DatabaseConnection.GatewayConnector gateway = self2.selfAlias.gateway;
                gateway.execute(InvokeHeader, params);
                DataTable outResult = gateway.outResult;
                if (outResult != null && outResult.rowSet.getNumberRows() >= 1) {
                    returnCode = outResult.getInt2("ReturnCode");
                    outResult.getField2("ResultText");
                    // SensorLogID and InsertedRows are read as int and widened to long.
                    logLogId = outResult.getInt2("SensorLogID");
                    inserted = outResult.getInt2("InsertedRows");

                    // Example: ReturnCode 1, InsertedRows 1 and SensorLogID 3001 mark the local
                    // row with 3001. InsertedRows 0 returns false and leaves the row for the next
                    // pass.
                    if (returnCode == 1 && inserted == 1 && logLogId >= 0L)
                    {
                        // mark the local row as synced
                        bRet = app8.database.sensorLogs.markSynced(sensorLog.rowId, logLogId);
                    }
                    else
                    {
                        bRet = false;
                    }

                    // -1 invalidates the session whatever the other values were.
                    if(returnCode == -1) {
                        app8.registrationState.sessionValid = false;
                    }
                }
            }
        }
        catch (Exception e)
        {
            String msg = e.getMessage();
            if (msg == null) msg = "e.getMessage() == null";
            // A message starting with Read timed out is only printed as a stack trace, while every
            // other exception goes to logError with the call text. A null message is replaced
            // first so startsWith cannot throw.
            if (!msg.startsWith("Read timed out"))
                app8.logError(TAG, e, ExceptionText);
            else {
                e.printStackTrace();
                String.format(app8.locale, "%s Exception: %s :: %s", TAG, msg, ExceptionText);
                synchronized (this.timeSource) {
                }
            }
        }
        return bRet;
    }

    /**
     * Sends one location row in the same way as insertSensorLogPrivacy. On a confirmed single
     * insert with a non-negative LogID it updates the row in app8.trackingDatabase.locationLog
     * with that id; countUnsyncedTrackLogs stops at the first false.
     */
    public boolean insertTrackLogPrivacy(TrackingDatabase.LocationLogTable.LocationLogRow tLog)
    {
        String TAG = "Lev_DB".concat(".DB_TMM_Insert_L2_TrackLog_Privacy: ");
        long tmeMS;

        boolean bRet = false;
        int returnCode;
        long logLogId, inserted;
        StringBuilder p = new StringBuilder();

        String ExceptionText = "";
        try {
            SystemClock.uptimeMillis();
            // A null row is logged at debug level and returns false.
            if(tLog == null) {
                app8.logDebug(TAG, TAG.concat("No Location Row!"), null, null);
                return false;
            }

            if(self2.isOkToTalkToServer(TAG, DebugFlags.enabled) && DebugFlags.enabled)
            {
                // The fix time locTimeMs is passed to buildParams and also sent as a value.
                tmeMS = tLog.locTimeMs;

                p.append(this.buildParams(tmeMS));
                p.append(", ");
                p.append(formatValue(tLog.locationProvider));
                p.append(", ");
                p.append(formatValue(tLog.latitude));
                p.append(", ");
                p.append(formatValue(tLog.longitude));
                p.append(", ");
                p.append(formatValue(tLog.altitude));
                p.append(", ");
                p.append(formatValue(tLog.accuracy));
                p.append(", ");
                p.append(formatValue(tLog.bearing));
                p.append(", ");
                p.append(formatValue(tLog.speed));
                p.append(", ");
                p.append(formatValue(Long.valueOf(tmeMS)));
                p.append(", ");
                // locTimeUtc goes through timeSource.formatTimestampDefaultTs before formatValue.
                p.append(formatValue(this.timeSource.formatTimestampDefaultTs(tLog.locTimeUtc)));
                p.append(", ");
                // privacyGroups is trimmed; a null value throws and the row is not sent.
                p.append(formatValue(tLog.privacyGroups.trim()));

                String InvokeHeader = "tmm_insert_l2_tracklog_build109";
                String params = p.toString();
                // Readable form of the call, used only in the error log.
                ExceptionText = String.format(app8.locale, "SELECT * FROM %s ( 'rs_out', 'rs_data', %s )", InvokeHeader, params);
                DatabaseConnection.GatewayConnector gateway = self2.selfAlias.gateway;
                gateway.execute(InvokeHeader, params);
                DataTable outResult = gateway.outResult;
                if (outResult != null && outResult.rowSet.getNumberRows() >= 1) {
                    returnCode = outResult.getInt2("ReturnCode");
                    outResult.getField2("ResultText");
                    logLogId = outResult.getInt2("LogID");
                    inserted = outResult.getInt2("InsertedRows");

                    // Example: ReturnCode 1, InsertedRows 1 and LogID 77 update the local row with
                    // 77; any other combination returns false.
                    if (returnCode == 1 && inserted == 1 && logLogId >= 0L)
                    {
                        // mark the local row as synced
                        bRet = app8.trackingDatabase.locationLog.update(tLog.rowId, logLogId);
                    }
                    else
                    {
                        bRet = false;
                    }

                    if(returnCode == -1) {
                        app8.registrationState.sessionValid = false;
                    }
                }
            }
        }
        catch (Exception e)
        {
            String msg = e.getMessage();
            if(msg == null) msg = "e.getMessage() == null";
            // Read timeouts are only printed; other exceptions are logged with the call text.
            if(!msg.startsWith("Read timed out"))
                app8.logError(TAG, e, ExceptionText);
            else {
                e.printStackTrace();
                String.format(app8.locale, "%s Exception: %s :: %s", TAG, msg, ExceptionText);
                synchronized (this.timeSource) {
                }
            }
        }
        return bRet;
    }

    /**
     * Creates a group on the server from a local group record. After the group fields it sends the
     * member id, the heartbeat interval, an options text built from the two flags and
     * app8.groupOptionSuffix, and a story text of Story_ plus app8.storySuffix. On ReturnCode 1
     * the group last update and count are stored in registrationState, as in groupDelete.
     */
    public CallResult insertNewGroup(DatabaseHelper.GroupTable.GroupRecord group, boolean withTutor, boolean withExamples)
    {
        String TAG = "Lev_DB".concat(".DB_TMM_Insert_NewGroup: ");

        CallResult saveResult=null;
        int returnCode;
        String resultText;
        StringBuilder p = new StringBuilder();

        try {
            if(group == null) return null;
            if(self2.isOkToTalkToServer(TAG, DebugFlags.enabled)) {
                returnCode=-5;
                resultText= "Invalid result";
                if (DebugFlags.enabled) {
                    Long t = this.timeSource.currentTimestamp().getTime();
                    p.append(this.buildParams(t));
                    p.append(", ");
                    p.append(formatValue(t));
                    p.append(", ");
                    p.append(formatValue(group.label));
                    p.append(", ");
                    p.append(formatValue(group.name));
                    p.append(", ");
                    p.append(formatValue(group.thumbnailName));
                    p.append(", ");
                    p.append(formatValue(group.iconPhoto));
                    p.append(", ");
                    p.append(formatValue(group.profilePhoto));
                    p.append(", ");
                    p.append(formatValue(group.profilePaint));
                    p.append(", ");
                    p.append(formatValue(group.profileText));
                    p.append(", ");
                    p.append(formatValue(group.privacyMode));
                    p.append(", ");
                    p.append(formatValue(group.phone));
                    p.append(", ");
                    p.append(formatValue(group.email));
                    p.append(", ");
                    p.append(formatValue(group.web));
                    p.append(", ");
                    p.append(formatValue(group.efficacy));
                    p.append(", ");
                    // The creating member is the app's own member id, not a field of the record.
                    p.append(formatValue(app8.memberData.memberId));
                    p.append(", ");
                    p.append(formatValue(group.heartbeatInterval));
                    p.append(", ");

                    // creation options, e.g. "Tutor_NoExamples_<suffix>"
                    StringBuilder options = new StringBuilder();
                    // Example: withTutor false, withExamples true and a null suffix send
                    // NoTutor_Examples_.
                    options.append(withTutor ? "Tutor_" : "NoTutor_");
                    options.append(withExamples ? "Examples_" : "NoExamples_");
                    String optionSuffix = app8.groupOptionSuffix;
                    if (optionSuffix != null) {
                        options.append(optionSuffix);
                    }
                    p.append(formatValue(options.length() > 0 ? options.toString() : null));
                    p.append(", ");

                    StringBuilder story = new StringBuilder();
                    story.append("Story_");
                    // A null storySuffix sends just Story_.
                    String storySuffix = app8.storySuffix;
                    if (storySuffix != null) {
                        story.append(storySuffix);
                    }
                    p.append(formatValue(story.length() > 0 ? story.toString() : null));
                    p.append(" ");

                    String params = p.toString();
                    DatabaseConnection.GatewayConnector gateway = self2.selfAlias.gateway;
                    // Procedure that receives the values in the order appended above.
                    gateway.execute("tmm_insert_newgroup_build141", params);
                    DataTable outResult = gateway.outResult;
                    if (outResult != null && outResult.rowSet.getNumberRows() >= 1) {
                        returnCode = outResult.getInt2("ReturnCode");
                        resultText = outResult.getField2("ResultText");

                        // On success the server's group stats replace the stored ones;
                        // GroupChecksum is read but not kept.
                        if (returnCode == 1) {
                            long lastUpdate_ms = outResult.getLong2("GroupLastUpdate_ms");
                            long count = outResult.getLong2("GroupCount");
                            outResult.getLong2("GroupChecksum");

                            // record the last update and count for our validation
                            AppLogger.RegistrationState state = app8.registrationState;
                            state.groupLastUpdate = lastUpdate_ms;
                            state.groupCount = count;
                        }
                        // -1 invalidates the session.
                        if (returnCode == -1) {
                            app8.registrationState.sessionValid = false;
                        }
                    }
                }
                saveResult = new CallResult(returnCode, resultText);
            }
        }
        catch (Exception e) {
            app8.logError(TAG, e, "");
        }
        return saveResult;
    }

    /**
     * Sends one local story event to the server. On ReturnCode 1 with one inserted row and a
     * non-negative EventLogID, it stores that id on the event and saves the event locally. Returns
     * the local save result, or false for a null event, when the server may not be used, without a
     * status row, or on failure; exceptions are only printed, not logged through app8.
     */
    public boolean insertStoryEvent(DatabaseHelper.StoryEventTable.StoryEvent storyEvent)
    {
        String TAG = "Lev_DB".concat(".DB_TMM_Insert_TMM_StoryEvents: ");

        boolean bRet = false;
        int returnCode;
        long eventID, inserted;
        StringBuilder p = new StringBuilder();

        // A null event skips everything and returns false.
        if(storyEvent != null)
        {
            try{
                if(self2.isOkToTalkToServer(TAG, DebugFlags.enabled) && DebugFlags.enabled) {
                    // The current time, not the event's own times, goes to buildParams and the
                    // second value.
                    Long t = this.timeSource.currentTimestamp().getTime();

                    p.append(this.buildParams(t));
                    p.append(", ");
                    p.append(formatValue(t));
                    p.append(", ");
                    p.append(formatValue(storyEvent.groupId));
                    p.append(", ");
                    p.append(formatValue(storyEvent.eventCode));
                    p.append(", ");
                    p.append(formatValue(storyEvent.eventType));
                    p.append(", ");
                    p.append(formatValue(storyEvent.eventText));
                    p.append(", ");
                    p.append(formatValue(storyEvent.eventDetail));
                    p.append(", ");
                    p.append(formatValue(storyEvent.placeId));
                    p.append(", ");
                    p.append(formatValue(storyEvent.placeName));
                    p.append(", ");
                    p.append(formatValue(storyEvent.latitude));
                    p.append(", ");
                    p.append(formatValue(storyEvent.longitude));
                    p.append(", ");
                    p.append(formatValue(storyEvent.accuracy));
                    p.append(", ");
                    p.append(formatValue(storyEvent.speed));
                    p.append(", ");
                    p.append(formatValue(storyEvent.distance));
                    p.append(", ");
                    p.append(formatValue(storyEvent.memberId));
                    p.append(", ");
                    p.append(formatValue(storyEvent.startMs));
                    p.append(", ");
                    p.append(formatValue(storyEvent.endMs));
                    p.append(", ");
                    p.append(formatValue(storyEvent.flags));
                    p.append(", ");
                    p.append(formatValue(storyEvent.memberName));
                    p.append(", ");
                    p.append(formatValue(storyEvent.colour));
                    p.append(", ");
                    p.append(formatValue(storyEvent.icon));
                    p.append(", ");
                    p.append(formatValue(storyEvent.tag1));
                    p.append(", ");
                    p.append(formatValue(storyEvent.tag2));
                    p.append(", ");
                    p.append(formatValue(storyEvent.tag3));
                    p.append(", ");
                    p.append(formatValue(storyEvent.tag4));
                    p.append(", ");
                    p.append(formatValue(storyEvent.tag5));
                    p.append(", ");
                    p.append(formatValue(storyEvent.tag6));
                    p.append(", ");
                    p.append(formatValue(storyEvent.tag7));
                    p.append(", ");
                    p.append(formatValue(storyEvent.tag8));
                    p.append(", ");
                    p.append(formatValue(storyEvent.tag9));
                    p.append(", ");
                    p.append(formatValue(storyEvent.createdMs));
                    p.append(", ");
                    p.append(formatValue(storyEvent.updatedMs));
                    p.append(", ");
                    p.append(formatValue(storyEvent.deletedMs));
                    p.append(" ");

                    String InvokeHeader = "tmm_insert_tmm_storyevent_build136";
                    String params = p.toString();
                    DatabaseConnection.GatewayConnector gateway = self2.selfAlias.gateway;
                    gateway.execute(InvokeHeader, params);
                    DataTable outResult = gateway.outResult;
                    if (outResult != null && outResult.rowSet.getNumberRows() >= 1) {
                        returnCode = outResult.getInt2("ReturnCode");
                        outResult.getField2("ResultText");
                        // EventLogID and InsertedRows are read as int and widened to long.
                        eventID = outResult.getInt2("EventLogID");
                        inserted = outResult.getInt2("InsertedRows");

                        // Example: ReturnCode 1, InsertedRows 1 and EventLogID 55 set eventLogId
                        // to 55 and save the event. syncStoryEventsToDB stops at the first false.
                        if ((returnCode == 1) && (inserted == 1 && eventID >= 0L)) {
                            storyEvent.eventLogId = eventID;
                            bRet = app8.database.storyEvents.saveEvent(storyEvent);
                        } else {
                            bRet = false;
                        }

                        // handleReturnCode sees every ReturnCode.
                        app8.registrationState.handleReturnCode(returnCode);
                    }
                }
            }
            catch (Exception e) {
                // Exceptions are printed only, so they do not reach app8.logError.
                e.printStackTrace();
                String.format(app8.locale, "%s Exception: %s :: %s", TAG, e.getMessage(), "");
                synchronized (this.timeSource) {
                }
            }
        }

        return bRet;
    }

    /**
     * Sends one system log row to the server and, on a confirmed single insert with a non-negative
     * LogID, updates the local row with that id. Unlike the other inserts, buildParams and the
     * second value get 0 instead of a time. Exceptions are only printed.
     */
    public boolean insertSystemLog(TrackingDatabase.SystemLogTable.SystemLogRow logRow)
    {
        String TAG = "Lev_DB".concat(".DB_TMM_Insert_TMM_SystemLog: ");

        boolean bRet = false;
        StringBuilder p = new StringBuilder();

        if (logRow != null)
        {
            try {
                if (self2.isOkToTalkToServer(TAG, DebugFlags.enabled) && DebugFlags.enabled) {
                    // 0 is passed where the other calls pass a time.
                    p.append(this.buildParams(0L));
                    p.append(", ");
                    p.append(formatValue(logRow.module));
                    p.append(", ");
                    p.append(formatValue(Long.valueOf(0L)));
                    p.append(", ");
                    p.append(formatValue(logRow.deviceTimeMs));
                    p.append(", ");
                    // the server column holds at most 127 characters
                    if (logRow.sysInfo.length() >= 128) {
                        // Keeps the first 127 characters and writes the shortened text back into
                        // logRow. Example: a 200-character sysInfo becomes 127 characters, and one
                        // of exactly 127 is left as is; a null sysInfo throws and returns false.
                        logRow.sysInfo = logRow.sysInfo.substring(0, 127);
                    }
                    p.append(formatValue(logRow.sysInfo));
                    p.append(", ");
                    p.append(formatValue(logRow.deviceTimeUtc));

                    String params = p.toString();
                    DatabaseConnection.GatewayConnector gateway = self2.selfAlias.gateway;
                    // Procedure that receives the log values in the order appended above.
                    gateway.execute("tmm_insert_tmm_systemlog", params);
                    DataTable outResult = gateway.outResult;
                    if (outResult != null && outResult.rowSet.getNumberRows() >= 1) {
                        int returnCode = outResult.getInt2("ReturnCode");
                        outResult.getField2("ResultText");
                        long logId = outResult.getInt2("LogID");
                        int inserted = outResult.getInt2("InsertedRows");

                        // Example: ReturnCode 1, InsertedRows 1 and LogID 9 update the local row
                        // with 9 and return that update's result.
                        if (returnCode == 1 && inserted == 1 && logId >= 0L) {
                            bRet = app8.trackingDatabase.systemLog.update(logRow.rowId, logId);
                        }
                        // handleReturnCode sees every ReturnCode.
                        app8.registrationState.handleReturnCode(returnCode);
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bRet;
    }

    /**
     * Reads the group's cost and limit values from the server into group.timeWindow, then returns
     * the status as a CallResult. The group is not null-checked; a null group throws and the
     * method returns null. The values are copied whenever a data set exists, even when the status
     * row reports an error.
     */
    public CallResult selectGroupCostParameters(LevActivity_Main.MobilityGroup group)
    {
        String TAG = "Lev_DB.DB_TMM_Select_GroupCostParameters: ";

        CallResult saveResult = null;
        int returnCode;
        String resultText;
        StringBuilder p = new StringBuilder();

        try
        {
            // Returns null when the server may not be used; with DebugFlags.enabled false it
            // returns -5 without a call.
            if (self2.isOkToTalkToServer(TAG, DebugFlags.enabled))
            {
                returnCode = -5;
                resultText = "Invalid result";
                if (DebugFlags.enabled)
                {
                    Long t = this.timeSource.currentTimestamp().getTime();
                    p.append(this.buildParams(t));
                    p.append(", ");
                    p.append(formatValue(t));
                    p.append(", ");
                    // The group id is unboxed and encoded with the current time.
                    p.append(formatValue(encodeTimeKey(group.groupId.longValue(), t)));

                    String params = p.toString();
                    DatabaseConnection.GatewayConnector gateway = self2.selfAlias.gateway;
                    gateway.execute("tmm_select_groupcostparameters", params);
                    // The values come from dataResult, not from the status row.
                    DataTable dataResult = gateway.dataResult;
                    if (dataResult != null)
                    {
                        // Each getInt reads the current row of the row set. TMMHBRefresh is
                        // divided by 60 with integer division, so 300 gives 5 and 90 gives 1.
                        CDataRowSet rowSet = dataResult.rowSet;
                        group.timeWindow.groupId = rowSet.getInt("TokensPerGBP");
                        group.timeWindow.percentDiscount = rowSet.getInt("PercentDiscount");
                        group.timeWindow.endHour = rowSet.getInt("DailyBasicTokenCost");
                        group.timeWindow.dayMask = rowSet.getInt("DailyOption1TokenCost");
                        group.timeWindow.pageWidth = rowSet.getInt("DailyOption2TokenCost");
                        group.timeWindow.scale = rowSet.getInt("DailyOption3TokenCost");
                        group.timeWindow.offsetMinutes = rowSet.getInt("MemberCostWeight");
                        group.timeWindow.level = rowSet.getInt("PlaceCostWeight");
                        group.timeWindow.flags = rowSet.getInt("MemberPlaceCostWeight");
                        group.timeWindow.maxEvents = rowSet.getInt("MemberLimit");
                        group.timeWindow.maxStories = rowSet.getInt("PlaceLimit");
                        group.timeWindow.gridColumns = rowSet.getInt("MemberCount");
                        group.timeWindow.gridRows = rowSet.getInt("PlaceCount");
                        group.timeWindow.dailyOptionsTokenCost = rowSet.getInt("DailyOptionsTokenCost");
                        group.timeWindow.ratePerDay = rowSet.getInt("DailyTotalTokenCost");
                        // GBPfor30days is the only value read as a float.
                        group.timeWindow.gbpFor30Days = rowSet.getFloat("GBPfor30days");
                        group.timeWindow.colorIndex = rowSet.getInt("Option1");
                        group.timeWindow.flagsB = rowSet.getInt("Option2");
                        group.timeWindow.flagsC = rowSet.getInt("Option3");
                        // server sends seconds, kept in minutes
                        group.timeWindow.alarmHour = rowSet.getInt("TMMHBRefresh").intValue() / 60;
                    }
                    DataTable outResult = gateway.outResult;
                    // The status row sets the code and text of the CallResult only.
                    if (outResult != null && outResult.rowSet.getNumberRows() >= 1)
                    {
                        returnCode = outResult.getInt2("ReturnCode");
                        resultText = outResult.getField2("ResultText");
                    }
                }
                saveResult = new CallResult(returnCode, resultText);
            }
        }
        catch (Exception e) {
            app8.logError(TAG, e, "");
        }
        return saveResult;
    }

    /**
     * Sends the group's edited limits, options and update interval from group.settings and returns
     * the server's ReturnCode. Returns -1 when the server may not be used or on an exception, and
     * -5 when DebugFlags.enabled is false or no status row comes back. The code and text are also
     * written to group.memberCount and group.noteText.
     */
    public int setGroupParameters(LevActivity_Main.MobilityGroup group)
    {
        String TAG = "Lev_DB.DB_TMM_SetGroupParameters: ";
        int returnValue = -1;

        StringBuilder p = new StringBuilder();
        try
        {
            if(self2.isOkToTalkToServer(TAG, DebugFlags.enabled))
            {
                int returnCode = -5;
                String resultText = "Invalid result";
                if (DebugFlags.enabled)
                {
                    Long t = this.timeSource.currentTimestamp().getTime();
                    p.append(this.buildParams(t));
                    p.append(", ");
                    p.append(formatValue(t));
                    p.append(", ");
                    // The group id is unboxed and encoded with the current time; a null group
                    // throws and returns -1.
                    p.append(formatValue(encodeTimeKey(group.groupId.longValue(), t)));
                    p.append(", ");

                    // The values edited in GroupCostOptions: member and place limits, options
                    // 1-3, and the update interval, sent in seconds. Example: alarmHour 5 sends 300.
                    p.append(formatValue(Integer.valueOf(group.settings.maxEvents)));
                    p.append(", ");
                    p.append(formatValue(Integer.valueOf(group.settings.maxStories)));
                    p.append(", ");
                    p.append(formatValue(Integer.valueOf(group.settings.colorIndex)));
                    p.append(", ");
                    p.append(formatValue(Integer.valueOf(group.settings.flagsB)));
                    p.append(", ");
                    p.append(formatValue(Integer.valueOf(group.settings.flagsC)));
                    p.append(", ");
                    p.append(formatValue(Integer.valueOf(group.settings.alarmHour * 60)));

                    String params = p.toString();

                    DatabaseConnection.GatewayConnector gateway = self2.selfAlias.gateway;
                    // Procedure that receives the six settings values after the key.
                    gateway.execute("tmm_setgroupparameters2", params);
                    DataTable outResult = gateway.outResult;
                    if (outResult != null && outResult.rowSet.getNumberRows() >= 1)
                    {
                        returnCode = outResult.getInt2("ReturnCode");
                        resultText = outResult.getField2("ResultText");
                    }
                }
                // Written even without a status row, so these fields then hold -5 and Invalid
                // result.
                group.memberCount = returnCode;
                group.noteText = resultText;
                returnValue = returnCode;
            }
        }
        catch (Exception e) {
            app8.logError(TAG, e, "");
        }
        return returnValue;
    }

    /**
     * Sends privacy consent flags for one group, or for all groups when group is null, and on
     * ReturnCode 1 applies them locally. The local update writes the flags to the group table and
     * to each affected MobilityGroup, sets privacyEnabled from the flags, clears app8.privacyDirty
     * and calls updatePrivacyState. Returns null on an exception or when the server may not be
     * used.
     */
    public CallResult setPrivacyConsentFlags(LevActivity_Main.MobilityGroup group, int flags)
    {
        String TAG = "Lev_DB.DB_TMM_SetPrivacyConsentFlags: ";

        CallResult saveResult;
        StringBuilder p = new StringBuilder();

        try
        {
            saveResult = null;
            if (self2.isOkToTalkToServer(TAG, DebugFlags.enabled))
            {
                int returnCode = -5;
                String resultText = "Invalid result";
                if (DebugFlags.enabled)
                {
                    Long t = this.timeSource.currentTimestamp().getTime();
                    p.append(this.buildParams(t));
                    p.append(", ");
                    p.append(formatValue(t));
                    p.append(", ");
                    // a null group applies the flags to all groups
                    if (group == null) {
                        // formatValue is given null for the group id.
                        p.append(formatValue(null));
                    } else {
                        p.append(formatValue(group.groupId));
                    }
                    p.append(", ");
                    p.append(formatValue(Integer.valueOf(flags)));

                    String params = p.toString();
                    DatabaseConnection.GatewayConnector gateway = self2.selfAlias.gateway;
                    // Procedure that receives the time values, the group id and the flags.
                    gateway.execute("tmm_setgroupmemberprivacyconsentflags", params);
                    DataTable outResult = gateway.outResult;
                    if (outResult != null && outResult.rowSet.getNumberRows() >= 1)
                    {
                        returnCode = outResult.getInt2("ReturnCode");
                        resultText = outResult.getField2("ResultText");

                        if (returnCode == 1)
                        {
                            // 1 when Lev_ThisApplication.hasFlag(flags, 4) holds, otherwise 0; the
                            // same value goes to every group updated below.
                            long privacyEnabled = Lev_ThisApplication.hasFlag(flags, 4) ? 1L : 0L;
                            if (group == null)
                            {
                                // Without a main activity no group is updated locally, but the
                                // dirty flag is still cleared and updatePrivacyState still runs.
                                LevActivity_Main mainActivity = app8.mainActivity;
                                if (mainActivity != null)
                                {
                                    // Walks the main activity's group list. Each group gets the
                                    // flags in the group table and in its row, and privacyEnabled
                                    // in both its row and its tab page.
                                    int size = mainActivity.groups.size();
                                    for (int x = 0; x < size; x++)
                                    {
                                        LevActivity_Main.MobilityGroup listGroup = app8.mainActivity.groups.get(x);
                                        long privacyFlags = flags;
                                        app8.database.groupTable.setPrivacyFlags(listGroup.groupId, privacyFlags);
                                        listGroup.groupRow.privacyEnabled = privacyEnabled;
                                        listGroup.tabPage.privacyEnabled = privacyEnabled;
                                        listGroup.groupRow.flags = privacyFlags;
                                    }
                                }
                            }
                            else
                            {
                                // The int flags are widened to long for the table and the row.
                                long privacyFlags = flags;
                                app8.database.groupTable.setPrivacyFlags(group.groupId, privacyFlags);
                                group.groupRow.privacyEnabled = privacyEnabled;
                                group.tabPage.privacyEnabled = privacyEnabled;
                                group.groupRow.flags = privacyFlags;
                            }
                            // Cleared only after the server accepted the flags.
                            app8.privacyDirty = false;
                            app8.updatePrivacyState("Lev_DB.DB_TMM_SetPrivacyConsentFlags: ", false);
                        }
                    }
                }
                saveResult = new CallResult(returnCode, resultText);
            }
        }
        catch (Exception e) {
            app8.logError(TAG, e, "");
            // An exception always returns null, even if the server call already succeeded.
            saveResult = null;
        }
        return saveResult;
    }

    public CallResult updateGotoPlace(LevActivity_Main.MobilityGroup group, String placeName)
    {
        // A null group throws and returns null. Besides the CallResult, the code and text are
        // written into group.memberCount and group.noteText.
        String TAG = "Lev_DB.DB_TMM_Update_GotoPlace: ";

        CallResult saveResult=null;

        StringBuilder p = new StringBuilder();
        try
        {
            // Returns null when the server may not be used; a null group throws below and also
            // returns null.
            if(self2.isOkToTalkToServer(TAG, DebugFlags.enabled))
            {
                int returnCode = -5;
                String resultText = "Invalid result";
                if (DebugFlags.enabled)
                {
                    Long t = this.timeSource.currentTimestamp().getTime();
                    p.append(this.buildParams(t));
                    p.append(", ");
                    p.append(formatValue(t));
                    p.append(", ");
                    p.append(formatValue(encodeTimeKey(group.groupId.longValue(), t)));
                    p.append(", ");
                    // registrationState.gotoPlaceId is sent through encodeIdKey with the current
                    // time.
                    p.append(formatValue(encodeIdKey(app8.registrationState.gotoPlaceId, t)));
                    p.append(", ");
                    // placeName goes through formatKey with a null second argument.
                    p.append(formatKey(placeName, null));

                    String params = p.toString();

                    DatabaseConnection.GatewayConnector gateway = self2.selfAlias.gateway;
                    // Procedure that receives the group key, the place key and the place name.
                    gateway.execute("tmm_update_gotoplace", params);
                    DataTable outResult = gateway.outResult;
                    if (outResult != null && outResult.rowSet.getNumberRows() >= 1)
                    {
                        returnCode = outResult.getInt2("ReturnCode");
                        resultText = outResult.getField2("ResultText");
                    }
                }

                group.memberCount = returnCode;
                group.noteText = resultText;

                saveResult = new CallResult(returnCode, resultText);
            }
        }
        catch (Exception e) {
            app8.logError(TAG, e, "");
        }
        return saveResult;
    }

    /**
     * Sends a new colour for the group id. It takes a plain long id, so there is no null check; it
     * returns null only when the server may not be used or on an exception.
     */
    public CallResult updateGroupColour(long groupId, String groupColour)
    {
        String TAG = "Lev_DB".concat(".DB_TMM_Update_GroupColour: ");

        CallResult saveResult=null;
        int returnCode;
        String resultText;
        StringBuilder p = new StringBuilder();

        try {
            if(self2.isOkToTalkToServer(TAG, DebugFlags.enabled))
            {
                returnCode=-5;
                resultText= "Invalid result";
                if (DebugFlags.enabled)
                {
                    Long t = this.timeSource.currentTimestamp().getTime();
                    p.append(this.buildParams(t));
                    p.append(", ");
                    p.append(formatValue(t));
                    p.append(", ");
                    // The id is encoded with the current time, like the other group keys.
                    p.append(formatValue(encodeTimeKey(groupId, t)));
                    p.append(", ");
                    // The colour goes through formatKey with a null second argument.
                    p.append(formatKey(groupColour, null));

                    String params = p.toString();
                    DatabaseConnection.GatewayConnector gateway = self2.selfAlias.gateway;
                    gateway.execute("tmm_update_groupcolour", params);
                    DataTable outResult = gateway.outResult;
                    if (outResult != null && outResult.rowSet.getNumberRows() >= 1) {
                        returnCode = outResult.getInt2("ReturnCode");
                        resultText = outResult.getField2("ResultText");

                        if (returnCode == -1) {
                            app8.registrationState.sessionValid = false;
                        }
                    }
                }
                saveResult = new CallResult(returnCode, resultText);
            }
        }
        catch (Exception e) {
            app8.logError(TAG, e, "");
        }

        return saveResult;
    }

    /**
     * Sends edited group fields to the server: the same fields insertNewGroup sends, keyed by the
     * encoded group id and without the member id or the options and story texts. The only local
     * effect is -1 invalidating the session.
     */
    public CallResult updateGroupInfo(DatabaseHelper.GroupTable.GroupRecord group)
    {
        String TAG = "Lev_DB".concat(".DB_TMM_Update_GroupInfo: ");

        CallResult saveResult=null;
        int returnCode;
        String resultText;
        StringBuilder p = new StringBuilder();

        try {
            if(group == null) return null;
            if(self2.isOkToTalkToServer(TAG, DebugFlags.enabled))
            {
                returnCode=-5;
                resultText= "Invalid result";
                if (DebugFlags.enabled)
                {
                    Long t = this.timeSource.currentTimestamp().getTime();
                    p.append(this.buildParams(t));
                    p.append(", ");
                    p.append(formatValue(t));
                    p.append(", ");
                    // groupId is unboxed; a null id throws and the method returns null.
                    p.append(formatValue(encodeTimeKey(group.groupId.longValue(), t)));
                    p.append(", ");
                    p.append(formatValue(group.label));
                    p.append(", ");
                    p.append(formatValue(group.name));
                    p.append(", ");
                    p.append(formatValue(group.thumbnailName));
                    p.append(", ");
                    p.append(formatValue(group.iconPhoto));
                    p.append(", ");
                    p.append(formatValue(group.profilePhoto));
                    p.append(", ");
                    p.append(formatValue(group.profilePaint));
                    p.append(", ");
                    p.append(formatValue(group.profileText));
                    p.append(", ");
                    p.append(formatValue(group.privacyMode));
                    p.append(", ");
                    p.append(formatValue(group.phone));
                    p.append(", ");
                    p.append(formatValue(group.email));
                    p.append(", ");
                    p.append(formatValue(group.web));
                    p.append(", ");
                    p.append(formatValue(group.efficacy));
                    p.append(", ");
                    // heartbeatInterval is unboxed and sent as an Integer; a null value throws.
                    p.append(formatValue(Integer.valueOf(group.heartbeatInterval.intValue())));

                    String params = p.toString();
                    DatabaseConnection.GatewayConnector gateway = self2.selfAlias.gateway;
                    gateway.execute("tmm_update_group_build136", params);
                    DataTable outResult = gateway.outResult;
                    if (outResult != null && outResult.rowSet.getNumberRows() >= 1) {
                        returnCode = outResult.getInt2("ReturnCode");
                        resultText = outResult.getField2("ResultText");

                        if (returnCode == -1) {
                            app8.registrationState.sessionValid = false;
                        }
                    }
                }
                saveResult = new CallResult(returnCode, resultText);
            }
        }
        catch (Exception e) {
            app8.logError(TAG, e, "");
        }

        return saveResult;
    }

    public boolean insertOrUpdatePurchase(LevActivityFrag_Iab.PurchaseRecord purchase)
    {
        // Returns true whenever a status row came back, whatever its ReturnCode. Callers read
        // purchase.state and purchase.mode for the outcome. Returns false for a null
        // purchase, when the server cannot be used or is offline, without a status row, or on an
        // exception.
        String TAG = "Lev_DB".concat(".DB_tmm_insertorupdate_tmm_purchase: ");

        // Starts true and is cleared on each failing path below.
        boolean returnValue = true;
        StringBuilder p = new StringBuilder();

        // Checked before the try, so a null purchase never reaches the server check.
        if (purchase == null) return false;

        try
        {
            if (self2.isOkToTalkToServer(TAG, DebugFlags.enabled) && DebugFlags.enabled)
            {
                Long t = this.timeSource.currentTimestamp().getTime();
                p.append(this.buildParams(t));
                p.append(", ");
                p.append(formatValue(t));
                p.append(", ");
                // trackingId goes first; on a confirmed single-row change it is replaced by the
                // server's PurchaseLogID.
                p.append(formatValue(purchase.trackingId));
                p.append(", ");
                p.append(formatValue(purchase.userId));
                p.append(", ");
                p.append(formatValue(purchase.memberId));
                p.append(", ");
                p.append(formatValue(purchase.planName));
                p.append(", ");
                p.append(formatValue(purchase.planExpiry));
                p.append(", ");
                // accountKey and profileKey are combined with the + operator into one value.
                p.append(formatValue(purchase.accountKey + purchase.profileKey));
                p.append(", ");
                p.append(formatValue(purchase.productId));
                p.append(", ");
                p.append(formatValue(purchase.purchaseTime));
                p.append(", ");
                p.append(formatValue(purchase.orderId));
                p.append(", ");
                p.append(formatValue(purchase.purchaseStateCode));
                p.append(", ");
                p.append(formatValue(purchase.autoRenewing));
                p.append(", ");
                p.append(formatValue(purchase.productType));
                p.append(", ");
                p.append(formatValue(purchase.originalJson));
                p.append(", ");
                p.append(formatValue(purchase.packageName));
                p.append(", ");
                p.append(formatValue(purchase.signature));
                p.append(", ");
                p.append(formatValue(purchase.purchaseToken));
                p.append(", ");
                p.append(formatValue(purchase.responseCode));
                p.append(", ");
                p.append(formatValue(purchase.responseMessage));
                p.append(", ");
                p.append(formatValue(purchase.isSuccess));
                p.append(", ");
                p.append(formatValue(purchase.extraFlag));
                p.append(", ");
                p.append(formatValue(purchase.extraText));

                String params = p.toString();
                DatabaseConnection.GatewayConnector gateway = self2.selfAlias.gateway;
                // Procedure that receives the purchase fields in the order appended above.
                gateway.execute("tmm_insertorupdate_tmm_purchase_build132", params);
                DataTable outResult = gateway.outResult;
                if (outResult != null && outResult.rowSet.getNumberRows() >= 1)
                {
                    int returnCode = outResult.getInt2("ReturnCode");
                    outResult.getField2("ResultText");
                    int purchaseLogId = outResult.getInt2("PurchaseLogID");
                    int affectedRows = outResult.getInt2("AffectedRows");
                    // ReturnCode and AffectedRows are stored on the purchase for callers to read,
                    // whatever their values.
                    purchase.state = returnCode;
                    purchase.mode = affectedRows;
                    // Example: ReturnCode 1, AffectedRows 1 and PurchaseLogID 310 set trackingId
                    // to 310. ReturnCode 0 leaves trackingId as it was, but state becomes 0.
                    if (returnCode == 1 && affectedRows == 1) {
                        purchase.trackingId = (long) purchaseLogId;
                    }
                }
                else
                {
                    returnValue = false;
                }
            }
            else
            {
                returnValue = false;
            }
        }
        catch (Exception e) {
            app8.logError(TAG, e, "");
            return false;
        }
        return returnValue;
    }

    /**
     * Adds nothing to DbTmmService's finalize.
     */
    @Override
    public void finalize() {
        super.finalize();
    }

    /**
     * @return true if more than 5 joins were recorded within the last hour
     */
    public boolean joinTimestampsThrottled(boolean newRegistration)
    {
        String TAG = String.format(app8.locale, "%s.JoinTimestampsThrottled: ", "Lev_DB");
        // Counts the timestamps kept from preferences plus, when asked, the new one.
        int registerCount = 0;

        try
        {
            StringBuilder joins = new StringBuilder();
            // Stored as one millisecond timestamp per line under JoinTimestamps; when the key is
            // missing, the default yields no lines.
            String prefString = app8.getPref("JoinTimestamps", "");
            Scanner scan = new Scanner(prefString);

            while (scan.hasNextLine())
            {
                String oneLine = scan.nextLine();
                try
                {
                    // Blank lines are skipped.
                    oneLine = oneLine.trim();
                    if (oneLine.length() > 0) {
                        // A line that is not a number throws inside the inner try. It is logged
                        // and left out of the rewritten list, and the remaining lines are still
                        // read.
                        Long timeStamp = Long.parseLong(oneLine);
                        // Age of the entry in milliseconds, from timeSource.
                        long msElapsed = this.timeSource.millisSince(timeStamp);

                        // get rid of old recs more than an hour old
                        if(msElapsed > 3600000L) continue;

                        // Entries older than 3,600,000 ms, one hour, were skipped above, so they
                        // are neither counted nor written back.
                        registerCount += 1;
                        joins.append(timeStamp);
                        joins.append("\n");
                    }
                }
                catch (Exception e)
                {
                    app8.logError(TAG, e, null);
                }
            }

            // just add this one now at the end
            if(newRegistration)
            {
                // The new join is appended as the current time and counted.
                registerCount += 1;
                joins.append(this.timeSource.nowMillis());
                joins.append("\n");
            }

            // try to save back
            String whereListStr = joins.toString();
            // Writes back the pruned list, so preferences hold only the last hour's joins plus
            // this one.
            SharedPreferences.Editor prefEditor = app8.prefs.edit();
            prefEditor.putString("JoinTimestamps", whereListStr);
            prefEditor.commit();
        }
        catch (Exception e)
        {
            app8.logError(TAG, e, null);
        }

        // Example: five recent entries plus a new one give 6, which returns true, and four plus a
        // new one give 5, which returns false. If reading preferences throws, the count reached so
        // far is used.
        return registerCount > 5;
    }

    /**
     * Fetches device and sensor rows for a group and a member into groupDeviceRows and, from the
     * status row, updates the group's expiry time and last member delete time. Returns 0 for a
     * positive RC and the RC itself when it is zero or negative. Returns -1 when the server may
     * not be used, when DebugFlags.enabled is false, when no status row came back, or on an
     * exception.
     */
    public int refreshGroupDevices(LevActivity_Main.MobilityGroup group, Long groupId, long memberId)
    {
        String TAG = "Lev_DB.Refresh_TMM_Select_GroupDevices: ";
        int returnValue = -1;

        StringBuilder p = new StringBuilder();

        try{

            if(self2.isOkToTalkToServer(TAG, DebugFlags.enabled)) {
                // -4 means no status was read, and it leaves the return value at -1.
                int returnCode = -4;
                if (DebugFlags.enabled)
                {
                    Long t = this.timeSource.currentTimestamp().getTime();
                    p.append(this.buildParams(t));
                    p.append(", ");
                    p.append(formatValue(t));
                    p.append(", ");
                    p.append(formatValue(Long.valueOf(memberId)));
                    p.append(", ");
                    // group.groupId is sent; a null group throws and returns -1.
                    p.append(formatValue(group.groupId));
                    p.append(", ");
                    // The last value is the literal null.
                    p.append("null");

                    String params = p.toString();
                    // Emptied to a table with the same metadata before the call, once it exists,
                    // so old rows do not survive a call that returns no data set.
                    if(groupDeviceRows != null)
                        groupDeviceRows = new DataTable(groupDeviceRows.metaData);

                    DatabaseConnection.GatewayConnector gateway = self2.selfAlias.gateway;
                    // Procedure that receives the time values, the member id, the group id and
                    // null.
                    gateway.execute("tmm_select_groupdevicessensors_build140", params);
                    if(gateway.dataResult != null) {
                        groupDeviceRows = gateway.dataResult;
                    }

                    DataTable outResult = gateway.outResult;
                    if (outResult != null && outResult.rowSet.getNumberRows() >= 1) {

                        // This procedure reports its code in a column named RC, not ReturnCode.
                        returnCode = outResult.getInt2("RC");
                        outResult.getField2("ResultText");
                        if (returnCode > 0) {
                            // Read only for a positive RC.
                            long nextTime = outResult.getLong2("GroupExpires_ms");
                            // GroupExpires_ms is stored in timeWindow.createdMillis and createdAt, and
                            // written to the database only when it changed. A null
                            // timeWindow.createdMillis throws here.
                            if (group.timeWindow.createdMillis.longValue() != nextTime) {
                                group.timeWindow.createdMillis = nextTime;
                                group.timeWindow.createdAt = new Timestamp(nextTime);
                                app8.database.groupTable.updateWindow(group.groupId, group.timeWindow.createdMillis, group.timeWindow.createdAt);
                            }
                            long nextDelete = outResult.getLong2("LastMemberDelete_ms");
                            // Only a newer delete time counts. It is stored on the tab page and in
                            // the member table, the member sync state is reset to 0, and
                            // pendingRefresh is run on the calling thread.
                            if (nextDelete > group.tabPage.lastMemberDelete) {
                                group.tabPage.lastMemberDelete = nextDelete;
                                app8.database.members.setLastDelete(group.groupId, nextDelete);
                                group.tabPage.memberSyncState = 0L;  // may need resync too
                                group.tabPage.pendingRefresh.run();
                            }
                        }
                    }
                }
                // Example: RC 3 returns 0, and RC 0 also returns 0. RC -2 resets the session and
                // returns -2, and RC -1 resets the session and returns -1, the same value as a
                // failed call.
                if(returnCode != -4) {
                    if (returnCode == -1) {
                        app8.registrationState.resetSession();
                    }

                    if (returnCode == -2) {
                        app8.registrationState.resetSession();
                    }
                    returnValue = returnCode > 0 ? 0 : returnCode;     // 0 if all ok
                }
            }
        } catch (Exception e) {
            app8.logError(TAG, e, "");
        }

        return returnValue;
    }

    /**
     * Fetches group links into groupLinkRows. Returns true whenever a data set came back, even
     * with no rows, and false otherwise; the status row is read but does not change the result.
     * The parameters are the time values and a formatKey of null.
     */
    public boolean refreshGroupLinks(Long groupId)
    {
        String TAG = "Lev_DB.Refresh_TMM_Select_L2_GroupLinks: ";
        boolean returnValue = false;

        StringBuilder p = new StringBuilder();
        String paramDump = "";

        try {

            // Both the server check and DebugFlags.enabled must pass; otherwise the result is
            // false.
            if(self2.isOkToTalkToServer(TAG, DebugFlags.enabled) && DebugFlags.enabled) {
                Long t = this.timeSource.currentTimestamp().getTime();
                p.append(this.buildParams(t));
                p.append(", ");
                p.append(formatValue(t));
                p.append(", ");
                p.append(formatKey(null, null));

                String params = p.toString();
                // Readable form of the call, used only in the error log.
                paramDump = String.format(app8.locale, "SELECT * FROM %s ( 'rs_out', 'rs_data', %s )", "tmm_select_grouplinks", params);

                DatabaseConnection.GatewayConnector gateway = self2.selfAlias.gateway;
                gateway.execute("tmm_select_grouplinks", params);
                if(gateway.dataResult != null)
                {
                    groupLinkRows = gateway.dataResult;

                    // True when the returned row count is zero or more, so an empty set counts as
                    // success.
                    if(groupLinkRows.rowSet.getNumberRows() >= 0)
                    {
                        returnValue = true;
                    }
                }

                DataTable outResult = gateway.outResult;
                if (outResult != null && outResult.rowSet.getNumberRows() >= 1) {
                    // Read but not used for the result.
                    outResult.getInt2("ReturnCode");
                    outResult.getField2("ResultText");
                }
            }
        } catch (Exception e) {
            app8.logError(TAG, e, paramDump);
        }

        return returnValue;
    }

    public CallResult refreshGroupPlaces(long groupId)
    {
        // groupPlaceRows keeps the previous rows when no data set comes back. The CallResult
        // carries the status code, or -5 when offline or without a status row.
        String TAG = "Lev_DB.Refresh_TMM_Select_L2_GroupPlaces: ";

        CallResult saveResult = null;
        StringBuilder p = new StringBuilder();

        try {
            // Returns null when the server may not be used; with DebugFlags.enabled false it
            // returns -5 without a call.
            if (self2.isOkToTalkToServer(TAG, DebugFlags.enabled)) {
                int returnCode = -5;
                String resultText = "Invalid result";
                if (DebugFlags.enabled) {
                    Long t = this.timeSource.currentTimestamp().getTime();
                    p.append(this.buildParams(t));
                    p.append(", ");
                    p.append(formatValue(t));
                    p.append(", ");
                    // The group id is sent as a plain value, not encoded.
                    p.append(formatValue(Long.valueOf(groupId)));

                    String params = p.toString();
                    DatabaseConnection.GatewayConnector gateway = self2.selfAlias.gateway;
                    // Procedure that returns the group's places as a data set and a status row.
                    gateway.execute("tmm_select_l2_places_sync", params);
                    if (gateway.dataResult != null) {
                        groupPlaceRows = gateway.dataResult;
                    }

                    DataTable outResult = gateway.outResult;
                    if (outResult != null && outResult.rowSet.getNumberRows() >= 1) {
                        returnCode = outResult.getInt2("ReturnCode");
                        resultText = outResult.getField2("ResultText");
                    }
                }
                saveResult = new CallResult(returnCode, resultText);
            }
        } catch (Exception e) {
            app8.logError(TAG, e, "");
        }

        return saveResult;
    }

    /**
     * Fetches the group register into groupRegisterRows, with only the time values as parameters.
     * Returns true when a data set with a row count of zero or more came back; the status row is
     * read but does not change the result.
     */
    public boolean refreshGroupRegister()
    {
        String TAG = "Lev_DB.Refresh_TMM_Select_L2_GroupRegister: ";
        boolean returnValue = false;

        StringBuilder p = new StringBuilder();

        try {
            // Both the server check and DebugFlags.enabled must pass; otherwise the result is
            // false.
            if (self2.isOkToTalkToServer(TAG, DebugFlags.enabled) && DebugFlags.enabled) {
                Long t = this.timeSource.currentTimestamp().getTime();
                p.append(this.buildParams(t));
                p.append(", ");
                p.append(formatValue(t));

                String params = p.toString();
                DatabaseConnection.GatewayConnector gateway = self2.selfAlias.gateway;
                gateway.execute("tmm_select_l2_groupregister", params);
                if (gateway.dataResult != null) {
                    groupRegisterRows = gateway.dataResult;

                    if (groupRegisterRows.rowSet.getNumberRows() >= 0) {
                        returnValue = true;
                    }
                }

                DataTable outResult = gateway.outResult;
                if (outResult != null && outResult.rowSet.getNumberRows() >= 1) {
                    outResult.getInt2("ReturnCode");
                    outResult.getField2("ResultText");
                }
            }
        } catch (Exception e) {
            app8.logError(TAG, e, "");
        }

        return returnValue;
    }

    /**
     * @return number of rows fetched, -1 on error
     */
    public int selectStoryEvents(Long groupId, Long memberId, Timestamp attrTimestamp, long lastLogID, long lastLastUpdate_ms) {
        String TAG = "Lev_DB.Refresh_TMM_Select_TMM_StoryEvents: ";
        // -1 unless a data set comes back.
        int returnValue = -1;

        StringBuilder p = new StringBuilder();
        String paramDump = "";

        try {
            // Both the server check and DebugFlags.enabled must pass; otherwise the method returns
            // -1.
            if(self2.isOkToTalkToServer(TAG, DebugFlags.enabled) && DebugFlags.enabled)
            {
                Long t = this.timeSource.currentTimestamp().getTime();
                // from 2 days before to 1 day after the given time
                Timestamp stop = new Timestamp(attrTimestamp.getTime() - 172800000L);
                // Example: attrTimestamp 1,000,000,000 ms gives stop 827,200,000 and bottom
                // 1,086,400,000. bottom, the later time, is sent first and stop second, each
                // formatted as yyyy-MM-dd HH:mm:ss.
                Timestamp bottom = new Timestamp(attrTimestamp.getTime() + 86400000L);

                p.append(this.buildParams(t));
                p.append(", ");
                p.append(formatValue(t));
                p.append(", ");
                // groupId goes through formatKey; refreshStoryEvents passes 0L.
                p.append(formatKey(groupId, null));
                p.append(", ");
                // memberId is unboxed and encoded with the current time; a null memberId throws
                // and returns -1.
                p.append(formatValue(encodeTimeKey(memberId.longValue(), t)));
                p.append(", ");
                String attrTimeTop = this.timeSource.formatDate2(bottom, "yyyy-MM-dd HH:mm:ss", "", null);
                p.append(formatValue(attrTimeTop));
                p.append(", ");
                String attrTimeStop = this.timeSource.formatDate2(stop, "yyyy-MM-dd HH:mm:ss", "", null);
                p.append(formatValue(attrTimeStop));
                p.append(", ");
                // The last known server id and last update follow the window.
                p.append(formatValue(Long.valueOf(lastLogID)));
                p.append(", ");
                p.append(formatValue(Long.valueOf(lastLastUpdate_ms)));

                String params = p.toString();

                // Readable form of the call, used only in the error log.
                paramDump = String.format(app8.locale, "SELECT * FROM %s ( 'rs_out', 'rs_data', %s )", "tmm_select_tmm_storyevents_build130", params);

                DatabaseConnection.GatewayConnector gateway = self2.selfAlias.gateway;
                gateway.execute("tmm_select_tmm_storyevents_build130", params);
                if (gateway.dataResult != null) {
                    // Replaced only when a data set comes back. Otherwise the previous rows stay
                    // and -1 is returned, and refreshStoryEvents then does not copy them.
                    storyEventRows = gateway.dataResult;

                    int count = storyEventRows.rowSet.getNumberRows();
                    if(count >= 0) {
                        // Zero rows returns 0, which the caller treats as success without copying.
                        returnValue = count;
                    }
                }

                DataTable outResult = gateway.outResult;
                if (outResult != null && outResult.rowSet.getNumberRows() >= 1) {
                    // The status row is read but does not affect the count.
                    outResult.getInt2("ReturnCode");
                    outResult.getField2("ResultText");
                }
            }
        } catch (Exception e) {
            app8.logError(TAG, e, paramDump);
        }

        return returnValue;
    }

    /**
     * @return number of rows fetched, -1 on error
     */
    public int selectTaskTemplates(Long groupId, Long memberId, Timestamp attrTimestamp, long lastLogID, long lastLastUpdate_ms) {
        String TAG = "Lev_DB.Refresh_TMM_Select_TMM_TaskTemplates: ";
        // -1 unless a data set comes back.
        int count = -1;

        StringBuilder p = new StringBuilder();
        String paramDump = "";

        try {
            if(self2.isOkToTalkToServer(TAG, DebugFlags.enabled) && DebugFlags.enabled)
            {
                Long t = this.timeSource.currentTimestamp().getTime();
                // from 2 days before to 1 day after the given time
                Timestamp stop = new Timestamp(attrTimestamp.getTime() - 172800000L);
                // Same window as selectStoryEvents, two days before and one day after
                // attrTimestamp, with the later time sent first.
                Timestamp bottom = new Timestamp(attrTimestamp.getTime() + 86400000L);

                p.append(this.buildParams(t));
                p.append(", ");
                p.append(formatValue(t));
                p.append(", ");
                p.append(formatKey(groupId, null));
                p.append(", ");
                // memberId is unboxed; a null value throws and returns -1.
                p.append(formatValue(encodeTimeKey(memberId.longValue(), t)));
                p.append(", ");
                String attrTimeTop = this.timeSource.formatDate2(bottom, "yyyy-MM-dd HH:mm:ss", "", null);
                p.append(formatValue(attrTimeTop));
                p.append(", ");
                String attrTimeStop = this.timeSource.formatDate2(stop, "yyyy-MM-dd HH:mm:ss", "", null);
                p.append(formatValue(attrTimeStop));
                p.append(", ");
                p.append(formatValue(Long.valueOf(lastLogID)));
                p.append(", ");
                p.append(formatValue(Long.valueOf(lastLastUpdate_ms)));
                p.append(", ");
                // Also sends the client's last template delete time, which syncTaskTemplatesFromDB
                // sets to the server's value after a non-empty copy.
                p.append(formatValue(Long.valueOf(app8.lastClientTaskTemplateDeleteMs)));

                String params = p.toString();

                paramDump = String.format(app8.locale, "SELECT * FROM %s ( 'rs_out', 'rs_data', %s )", "tmm_select_tmm_tasktemplates_build119", params);

                DatabaseConnection.GatewayConnector gateway = self2.selfAlias.gateway;
                gateway.execute("tmm_select_tmm_tasktemplates_build119", params);
                if (gateway.dataResult != null) {
                    // Replaced only when a data set comes back.
                    taskTemplateRows = gateway.dataResult;

                    int rowCount = taskTemplateRows.rowSet.getNumberRows();
                    if(rowCount >= 0) {
                        // Zero rows returns 0, which refreshTaskTemplates treats as success
                        // without copying.
                        count = rowCount;
                    }
                }

                DataTable outResult = gateway.outResult;
                if (outResult != null && outResult.rowSet.getNumberRows() >= 1) {
                    outResult.getInt2("ReturnCode");
                    outResult.getField2("ResultText");
                }
            }
        } catch (Exception e) {
            app8.logError(TAG, e, paramDump);
        }

        return count;
    }

    /**
     * @return number of rows fetched, -1 on error
     */
    public int selectTasks(Long groupId, Long memberId, Timestamp attrTimestamp, long lastLogID, long lastLastUpdate_ms) {
        String TAG = "Lev_DB.Refresh_TMM_Select_TMM_Tasks: ";
        // -1 unless a data set comes back.
        int returnValue = -1;

        StringBuilder p = new StringBuilder();
        String paramDump = "";

        try {
            if(self2.isOkToTalkToServer(TAG, DebugFlags.enabled) && DebugFlags.enabled)
            {
                Long t = this.timeSource.currentTimestamp().getTime();
                // from 2 days before to 1 day after the given time
                Timestamp stop = new Timestamp(attrTimestamp.getTime() - 172800000L);
                // Same window as selectStoryEvents, with the later time sent first.
                Timestamp bottom = new Timestamp(attrTimestamp.getTime() + 86400000L);

                p.append(this.buildParams(t));
                p.append(", ");
                p.append(formatValue(t));
                p.append(", ");
                p.append(formatKey(groupId, null));
                p.append(", ");
                // memberId is unboxed; a null value throws and returns -1.
                p.append(formatValue(encodeTimeKey(memberId.longValue(), t)));
                p.append(", ");
                String attrTimeTop = this.timeSource.formatDate2(bottom, "yyyy-MM-dd HH:mm:ss", "", null);
                p.append(formatValue(attrTimeTop));
                p.append(", ");
                String attrTimeStop = this.timeSource.formatDate2(stop, "yyyy-MM-dd HH:mm:ss", "", null);
                p.append(formatValue(attrTimeStop));
                p.append(", ");
                // lastLogID is appended as a plain number, without formatValue, unlike the other
                // values.
                p.append(lastLogID);
                p.append(", ");
                p.append(formatValue(Long.valueOf(lastLastUpdate_ms)));

                String params = p.toString();

                paramDump = String.format(app8.locale, "SELECT * FROM %s ( 'rs_out', 'rs_data', %s )", "tmm_select_tmm_tasks_build117", params);

                DatabaseConnection.GatewayConnector gateway = self2.selfAlias.gateway;
                gateway.execute("tmm_select_tmm_tasks_build117", params);
                if (gateway.dataResult != null) {
                    // Replaced only when a data set comes back, and read by syncTasksFromDB.
                    taskRows = gateway.dataResult;

                    int count = taskRows.rowSet.getNumberRows();
                    if(count >= 0) {
                        returnValue = count;
                    }
                }

                DataTable outResult = gateway.outResult;
                if (outResult != null && outResult.rowSet.getNumberRows() >= 1) {
                    outResult.getInt2("ReturnCode");
                    outResult.getField2("ResultText");
                }
            }
        } catch (Exception e) {
            app8.logError(TAG, e, paramDump);
        }

        return returnValue;
    }

    /**
     * Fetches sensor log rows for a group and a member key into groupSensorLogRows, sorted by
     * Scan_ms. bLastLocation picks between two procedures and decides whether latitude and
     * longitude are sent. Returns true when rows came back, or, when a status row exists, when its
     * ReturnCode is zero or more; returns false when the server may not be used, when
     * DebugFlags.enabled is false, when an id is missing, or on an exception.
     */
    public boolean refreshSensorLogGroup(Long groupID, Long memberPrivacyKey, int sensorFlags, boolean bLastLocation, Long latitude, Long longitude)
    {
        String TAG = "Lev_DB.Refresh_TMM_dsSensorLog_group_bmsensorlog: ";
        boolean returnValue = false;

        StringBuilder p = new StringBuilder();
        String paramDump = "";

        try {

            // && binds tighter than ||, so this returns false when the server may not be used or
            // when both ids are null. If only one of them is null, the unboxing below throws and
            // the method also returns false.
            if(!self2.isOkToTalkToServer(TAG, DebugFlags.enabled) || memberPrivacyKey == null && groupID == null)
                return false;

            String[] sortColumns = new String[]{"Scan_ms"};
            if (!DebugFlags.enabled) return false;

            Long t = this.timeSource.currentTimestamp().getTime();

            p.append(this.buildParams(t));
            p.append(", ");
            p.append(formatValue(t));
            p.append(", ");
            if (!bLastLocation) {
                // When bLastLocation is false the coordinates come first, so the two procedures
                // get parameter lists of different lengths.
                p.append(formatKey(latitude, null));
                p.append(", ");
                p.append(formatKey(longitude, null));
                p.append(", ");
            }
            // groupID is narrowed to an int before encodeIdKey, while memberPrivacyKey goes
            // through encodeTimeKey.
            p.append(formatValue(Long.valueOf(encodeIdKey(groupID.intValue(), t))));
            p.append(", ");
            p.append(formatValue(Long.valueOf(encodeTimeKey(memberPrivacyKey.longValue(), t))));
            p.append(", ");
            p.append(formatValue(Integer.valueOf(sensorFlags)));

            String storedHeader = "tmm_select_group_bmsensorlog_build149";
            // The location variant is used when bLastLocation is true.
            if(bLastLocation) {
                storedHeader = "tmm_select_group_bmsensorlog_location_build148";
            }

            String params = p.toString();
            // Readable form of the call, used only in the error log.
            paramDump = String.format(app8.locale, "SELECT * FROM %s ( 'rs_out', 'rs_data', %s )", storedHeader, params);

            // Emptied before the call so no data set leaves an empty table rather than old rows.
            if (groupSensorLogRows != null) {
                groupSensorLogRows = new DataTable(groupSensorLogRows.metaData);
            }

            DatabaseConnection.GatewayConnector gateway = self2.selfAlias.gateway;
            gateway.execute(storedHeader, params);
            if (gateway.dataResult != null) {
                groupSensorLogRows = gateway.dataResult;
                // The row set is reset and then sorted on Scan_ms with the true flag.
                groupSensorLogRows.rowSet.reset();
                groupSensorLogRows.rowSet.sortByColumn(sortColumns, true);

                if(groupSensorLogRows.rowSet.getNumberRows() > 0)
                {
                    returnValue = true;
                }
            }

            // when the server sent a status row, its ReturnCode decides the result
            DataTable outResult = gateway.outResult;
            // Example: eight data rows with ReturnCode -3 return false, and no data rows with
            // ReturnCode 0 return true.
            if (outResult != null && outResult.rowSet.getNumberRows() >= 1) {
                returnValue = outResult.getInt2("ReturnCode") >= 0;
                outResult.getField2("ResultText");
            }
        } catch (Exception e) {
            app8.logError(TAG, e, paramDump);
        }

        return returnValue;
    }

    /**
     * Get last location for group
     */
    public boolean refreshTrackLogGroup(Long groupID, Timestamp dateMin)
    {
        String TAG = "Lev_DB.Refresh_TMM_dsTrackLogGroup2: ";
        boolean returnValue = false;

        Long t;
        StringBuilder p = new StringBuilder();

        try
        {
            // Both the server check and DebugFlags.enabled must pass; otherwise the result is
            // false.
            if(self2.isOkToTalkToServer(TAG, DebugFlags.enabled) && DebugFlags.enabled)
            {
                t = this.timeSource.currentTimestamp().getTime();
                p.append(this.buildParams(t));
                p.append(", ");
                p.append(formatValue(t));
                p.append(", ");
                // groupID goes through formatKey with a null second argument.
                p.append(formatKey(groupID, null));
                p.append(", ");
                // dateMin is formatted in UTC as yyyy-MM-dd HH:mm:ss, unlike the date windows of
                // the select methods.
                String dateMinimumMs = this.timeSource.formatDate2(dateMin, "yyyy-MM-dd HH:mm:ss", "", "UTC");
                p.append(formatValue(dateMinimumMs));

                String params = p.toString();

                DatabaseConnection.GatewayConnector gateway = self2.selfAlias.gateway;
                // Procedure that returns the group's last public locations since dateMin.
                gateway.execute("tmm_select_last_public_tracklog_build147", params);
                if(gateway.dataResult != null)        // null on error
                {
                    groupPublicTrackLogRows = gateway.dataResult;

                    // Rows alone make the result true until a status row overrides it.
                    if(groupPublicTrackLogRows.rowSet.getNumberRows() > 0)
                    {
                        returnValue = true;
                    }
                }

                // when the server sent a status row, its ReturnCode decides the result
                DataTable outResult = gateway.outResult;
                // With a status row, a ReturnCode of 0 or more gives true even when no rows came
                // back.
                if (outResult != null && outResult.rowSet.getNumberRows() >= 1) {
                    returnValue = outResult.getInt2("ReturnCode") >= 0;
                    outResult.getField2("ResultText");
                }
            }
        } catch (Exception e) {
            app8.logError(TAG, e, "");
        }

        return returnValue;
    }

    /**
     * Fetches track log rows for a group and either a member or a device into groupTrackLogRows,
     * sorted by LogID. A member id selects the sensor procedure and is encoded with encodeTimeKey;
     * otherwise the device id goes through encodeIdKey. Result rules match refreshSensorLogGroup.
     */
    public boolean refreshTrackLogGroupPrivacy(Long groupId, String deviceID, int timeFrom, String memberId)
    {
        String TAG = "Lev_DB.Refresh_TMM_dsTrackLog_TMM_ID_GroupPrivacy: ";
        boolean returnValue = false;

        StringBuilder p = new StringBuilder();

        try {

            // Returns false when the server may not be used or when both deviceID and memberId are
            // null.
            if(!self2.isOkToTalkToServer(TAG, DebugFlags.enabled) || deviceID == null && memberId == null)
                return false;

            String[] sortColumns = new String[]{"LogID"};
            if (!DebugFlags.enabled) return false;

            Long t = this.timeSource.currentTimestamp().getTime();
            p.append(this.buildParams(t));
            p.append(", ");
            p.append(formatValue(t));
            p.append(", ");
            // A null groupId throws here and returns false.
            p.append(formatValue(Long.valueOf(encodeIdKey(groupId.intValue(), t))));
            p.append(", ");
            if (memberId != null) {
                // memberId is parsed as a long and deviceID as an int. Text that does not parse
                // throws NumberFormatException, and the method returns false.
                p.append(formatValue(Long.valueOf(encodeTimeKey(Long.parseLong(memberId), t))));
            } else {
                p.append(formatValue(Long.valueOf(encodeIdKey(Integer.parseInt(deviceID), t))));
            }
            p.append(", ");
            p.append(formatValue(Integer.valueOf(timeFrom)));

            String storedHeader = "tmm_select_grouptracklog_build148";
            // A member id switches to the sensor procedure.
            if(memberId != null) {
                storedHeader = "tmm_select_grouptracklog_sensor_build148";
            }

            String params = p.toString();

            // Emptied before the call so no data set leaves an empty table rather than old rows.
            if (groupTrackLogRows != null) {
                groupTrackLogRows = new DataTable(groupTrackLogRows.metaData);
            }

            DatabaseConnection.GatewayConnector gateway = self2.selfAlias.gateway;
            gateway.execute(storedHeader, params);
            if (gateway.dataResult != null) {
                groupTrackLogRows = gateway.dataResult;
                groupTrackLogRows.rowSet.reset();
                // Sorted on LogID with the true flag after a reset.
                groupTrackLogRows.rowSet.sortByColumn(sortColumns, true);

                if(groupTrackLogRows.rowSet.getNumberRows() > 0)
                {
                    returnValue = true;
                }
            }

            // when the server sent a status row, its ReturnCode decides the result
            DataTable outResult = gateway.outResult;
            // With a status row, its ReturnCode of 0 or more decides the result whether or not
            // rows came back.
            if (outResult != null && outResult.rowSet.getNumberRows() >= 1) {
                returnValue = outResult.getInt2("ReturnCode") >= 0;
                outResult.getField2("ResultText");
            }
        } catch (Exception e) {
            app8.logError(TAG, e, "");
        }

        return returnValue;
    }

    /**
     * Sends new task templates to the server.
     * @return false if a template could not be sent
     */
    public boolean syncNewTaskTemplates()
    {
        String TAG = "Lev_DB".concat(".SyncNewTaskTemplatesToDB: ");

        DatabaseHelper.TaskTable itemRecords = app8.database.taskTable;
        boolean bDone = false;

        Cursor cursor = null;
        try
        {
            long t5a = SystemClock.uptimeMillis();
            // Templates with no server TaskTemplateID or a negative one, oldest _id first, at most
            // 100 per call.
            cursor = itemRecords.query(
                    "(TaskTemplateID IS NULL) OR (TaskTemplateID < 0)",
                    "_id ASC",
                    "100"
            );
            final int cursorCount = cursor.getCount();
            // With nothing to send the method returns true without checking the connection.
            if (cursorCount > 0) {
                // No connection returns false, which stops syncTaskTemplates before pending
                // templates and the refresh.
                if (!self2.checkConnection(TAG))
                    return false;

                if (cursor.moveToFirst()) {
                    DatabaseHelper.TaskTable.TaskData taskData;
                    DbTmmService.CallResult rc;

                    for (int x = 0; x < cursorCount; x++) {
                        taskData = itemRecords.readRow(cursor);
                        // groupId is null, so only the last update watermark can be raised; the
                        // template's templateKey is sent as member.
                        rc = this.insertOrUpdateTaskTemplate(null, taskData.templateKey, taskData);

                        // The first null result or code below 1 ends the pass with false, and
                        // templates sent before it stay sent. Example: with ten new templates and
                        // the fourth failing, three are sent and the refresh is skipped.
                        if (rc == null || rc.code < 1) {
                            return false;
                        }
                        // Also ends when the cursor has no further row.
                        if (!cursor.moveToNext()) break;
                    }

                    long t5b = SystemClock.uptimeMillis();

                    String.format(app8.locale, "TaskTemplates: new %d rows synced in %d secs", cursorCount, (t5b - t5a) / 1000);
                }
            }
            // Reached only when every row in this batch was accepted or none were pending.
            bDone = true;
        }
        catch (Exception e) {
            app8.logError(TAG, e, null);
        }
        finally {
            // Closes the cursor on every path, including the early returns.
            if (cursor != null) cursor.close();
        }

        return bDone;
    }

    /**
     * Sends pending changes of existing task templates to the server.
     * @return false if a template could not be sent
     */
    public boolean syncPendingTaskTemplates()
    {
        String TAG = "Lev_DB".concat(".SyncPendingTaskTemplatesToDB: ");

        DatabaseHelper.TaskTable itemRecords = app8.database.taskTable;
        boolean bDone = false;

        Cursor cursor = null;
        try
        {
            long t5a = SystemClock.uptimeMillis();
            // Templates that already have a positive server id and a pending flag, oldest _id
            // first, at most 25 per call.
            cursor = itemRecords.query(
                    "(TaskTemplateID > 0) AND (IsPending <> 0)",
                    "_id ASC",
                    "25"
            );
            final int cursorCount = cursor.getCount();
            // The connection is checked only when there is something to send.
            if (cursorCount > 0) {
                if (!self2.checkConnection(TAG))
                    return false;

                if (cursor.moveToFirst()) {
                    DatabaseHelper.TaskTable.TaskData taskData;
                    DbTmmService.CallResult rc;

                    for (int x = 0; x < cursorCount; x++) {
                        taskData = itemRecords.readRow(cursor);
                        // Sent with a null groupId, as for new templates.
                        rc = this.insertOrUpdateTaskTemplate(null, taskData.templateKey, taskData);

                        // The first failure ends the pass with false, so refreshTaskTemplates does
                        // not run.
                        if (rc == null || rc.code < 1) {
                            return false;
                        }
                        if (!cursor.moveToNext()) break;
                    }

                    long t5b = SystemClock.uptimeMillis();

                    String.format(app8.locale, "TaskTemplates: %d pending rows synced in %d secs", cursorCount, (t5b - t5a) / 1000);
                }
            }
            bDone = true;
        }
        catch (Exception e) {
            app8.logError(TAG, e, null);
        }
        finally {
            // Closes the cursor on every path.
            if (cursor != null) cursor.close();
        }

        return bDone;
    }

    /**
     * Sends pending task changes to the server.
     * @return false if a task could not be sent
     */
    public boolean syncPendingTasks()
    {
        String TAG = "Lev_DB".concat(".SyncPendingTasksToDB: ");

        DatabaseHelper.ListItems itemRecords = app8.database.listItems;
        boolean bDone = false;

        Cursor cursor = null;
        try
        {
            long t5a = SystemClock.uptimeMillis();
            // Tasks with a pending flag, oldest _id first, at most 100 per call.
            cursor = itemRecords.query(
                    "(IsPending <> 0)",
                    "_id ASC",
                    "100"
            );
            final int cursorCount = cursor.getCount();
            if (cursorCount > 0) {
                // No connection returns false, which stops syncTasks before the refresh.
                if (!self2.checkConnection(TAG))
                    return false;

                if (cursor.moveToFirst()) {
                    DatabaseHelper.ListItems.DialogItem dialogItem;

                    for (int x = 0; x < cursorCount; x++) {
                        dialogItem = itemRecords.readRow(cursor);
                        // Each row goes through insertOrUpdateTask with the item's id as groupId
                        // and its key as member. The first false stops the pass, so refreshTasks
                        // is not run.
                        if (!this.insertOrUpdateTask(dialogItem.id, dialogItem.key, dialogItem)) {
                            return false;
                        }
                        if (!cursor.moveToNext()) break;
                    }

                    long t5b = SystemClock.uptimeMillis();

                    String.format(app8.locale, "Tasks: %d pending rows synced in %d secs", cursorCount, (t5b - t5a) / 1000);
                }
            }
            // Reached only when every pending task in the batch was sent or none were pending.
            bDone = true;
        }
        catch (Exception e) {
            app8.logError(TAG, e, null);
        }
        finally {
            // Closes the cursor on every path.
            if (cursor != null) cursor.close();
        }

        return bDone;
    }

    /**
     * Sends unsynced sensor log rows to the server.
     * @return number of rows sent, 0 if already up to date, -1 on error or no connection
     */
    public int syncSensorLog(DatabaseHelper db)
    {
        String TAG = "Lev_DB".concat(".SyncSensorLog: ");
        // Rows come from the database passed in, while insertSensorLogPrivacy marks them in
        // app8.database.
        DatabaseHelper.SensorLogTable sensorLog = db.sensorLogs;
        long t5a = SystemClock.uptimeMillis();

        AppLogger.RegistrationState state = app8.registrationState;
        // When the synced time has reached the latest time, nothing is queried.
        long syncedMs = state.sensorLogSyncedMs;
        long latestMs = state.sensorLogLatestMs;
        // Example: synced 5000 and latest 4000 clamp synced to 4000 and return 0, while synced
        // 3000 and latest 4000 go on to send.
        if (syncedMs >= latestMs) {
            state.sensorLogSyncedMs = latestMs;
            return 0;
        }

        int sendCount = -1;
        int cursorCount;
        int result;
        Cursor cursor = null;
        try
        {
            // Without a connection the result is -1; sendCount and cursorCount are set to 0 only
            // for the summary text below.
            if (!self2.checkConnection(TAG)) {
                result = -1;
                sendCount = 0;
                cursorCount = 0;
            } else {
                // Rows with no server SensorLogID or a negative one, oldest _id first, at most 200
                // per call.
                cursor = sensorLog.query(
                        "(SensorLogID IS NULL) OR (SensorLogID < 0)",
                        "_id ASC",
                        "200"
                );
                cursorCount = cursor.getCount();
                if (cursor.moveToFirst()) {
                    int sent = 0;
                    for (int x = 0; x < cursorCount; x++) {
                        DatabaseHelper.SensorLogTable.SensorLogRow slRow = sensorLog.readRow(cursor);
                        // The first row the server does not accept ends the pass, and the rows
                        // before it stay synced.
                        if (!this.insertSensorLogPrivacy(slRow)) {
                            break;
                        }
                        // The synced watermark moves to each sent row's timeMs, so once it reaches
                        // the latest time a later call returns 0 at once.
                        app8.registrationState.sensorLogSyncedMs = slRow.timeMs;
                        sent++;
                        if (!cursor.moveToNext()) {
                            break;
                        }
                    }
                    sendCount = sent;
                } else {
                    // An empty query returns 0 with the watermark unchanged.
                    sendCount = 0;
                }
                result = sendCount;
            }
        }
        catch (Exception e) {
            app8.logError(TAG, e, null);
            // An exception returns -1, because sendCount is set only after the loop; the finally
            // block still closes the cursor.
            return sendCount;
        }
        finally {
            if (cursor != null) cursor.close();
        }

        try
        {
            String.format(app8.locale, "Sensors: %d / %d Synced in %.1f secs", sendCount, cursorCount,
                    (SystemClock.uptimeMillis() - t5a) / 1000.0);
        }
        catch (Exception e) {
            app8.logError(TAG, e, null);
        }

        // -1 without a connection, otherwise the number of rows sent in this pass.
        return result;
    }

    /**
     * Pushes new local story events and then refreshes from the server, guarded by
     * app8.isSyncingStoryEvents. Returns false without doing anything when the flag is already
     * set, and false when the push or the refresh fails. Once the flag is taken, the finally block
     * clears it.
     */
    public boolean syncStoryEvents()
    {
        String TAG = "Lev_DB".concat(".SyncStoryEvents: ");

        // Returning here happens before the try, so the flag held by the other caller is not
        // cleared.
        if (app8.isSyncingStoryEvents) return false;      // can we get lock
        app8.isSyncingStoryEvents = true;

        // && runs refreshStoryEvents only after every new event in this pass was sent.
        try
        {
            // send new events, then fetch new data
            return syncStoryEventsToDB() && this.refreshStoryEvents();
        }
        catch (Exception e) {
            app8.logError(TAG, e, null);
            return false;
        }
        finally {
            app8.isSyncingStoryEvents = false;
        }
    }

    /**
     * Sends new story events to the server.
     * @return false if an event could not be sent
     */
    public boolean syncStoryEventsToDB()
    {
        String TAG = "Lev_DB".concat(".SyncStoryEventsToDB: ");

        DatabaseHelper.StoryEventTable eventTable = app8.database.storyEvents;
        boolean bDone = false;

        Cursor cursor = null;
        try
        {
            SystemClock.uptimeMillis();
            // Events with no server EventLogID or a negative one, oldest _id first, at most 100
            // per call.
            cursor = eventTable.query(
                    "(EventLogID IS NULL) OR (EventLogID < 0)",
                    "_id ASC",
                    "100"
            );
            final int cursorCount = cursor.getCount();
            // With nothing to send the method returns true without checking the connection.
            if (cursorCount > 0) {
                if (!self2.checkConnection(TAG))
                    return false;

                if (cursor.moveToFirst()) {
                    for (int x = 0; x < cursorCount; x++) {
                        // The first event the server does not take ends the pass with false;
                        // insertStoryEvent has already saved the earlier ones with their server
                        // ids.
                        if (!this.insertStoryEvent(eventTable.readRow(cursor))) {
                            return false;
                        }
                        if (!cursor.moveToNext()) break;
                    }
                }
            }
            bDone = true;
        }
        catch (Exception e) {
            app8.logError(TAG, e, null);
        }
        finally {
            // Closes the cursor on every path.
            if (cursor != null) cursor.close();
        }

        return bDone;
    }

    /**
     * Copies storyEventRows into the local story event table. It raises storyEvents.lastUpdateMax
     * to the newest LastUpdate seen, and registrationState.storyEventLatestMs to the newest
     * LastUpdate among events that isNewEvent reports as new. It does nothing when the table is
     * null or empty, and exceptions are logged and end the copy.
     */
    private void syncStoryEventsFromDB()
    {
        String TAG = String.format(app8.locale, "%s.SyncStoryEvents_FromDB: ", "Lev_DB");

        try
        {
            // Read through self2, the same object, so this is the table selectStoryEvents just
            // assigned.
            DataTable events = this.self2.storyEventRows;
            if (events == null) return;
            events.first();

            final int maxCount = events.rows.length;
            if (maxCount > 0)
            {
                // One StoryEvent is reused for every row; load overwrites its fields each time.
                DatabaseHelper.StoryEventTable.StoryEvent eventRow = app8.database.storyEvents.new StoryEvent();
                DatabaseHelper.StoryEventTable.StoryEventReader eventRead = app8.database.storyEvents.new StoryEventReader(events);

                for (int x = 0; x < maxCount; x++)
                {
                    eventRow.load(eventRead, events);
                    // isNew is set from the row as fetched, before storeEvent is called.
                    eventRow.isNew = app8.database.storyEvents.isNewEvent(eventRow);

                    // keep track of last updated server rows
                    if (app8.database.storyEvents.lastUpdateMax < eventRow.lastUpdate)
                    {
                        app8.database.storyEvents.lastUpdateMax = eventRow.lastUpdate;
                    }
                    // Example: a new event with lastUpdate 2000 and storyEventLatestMs 1500 sets
                    // it to 2000, while the same row not marked new leaves 1500.
                    if (eventRow.isNew && app8.registrationState.storyEventLatestMs < eventRow.lastUpdate)
                    {
                        app8.registrationState.storyEventLatestMs = eventRow.lastUpdate;
                    }

                    // storeEvent is called for every fetched row.
                    app8.database.storyEvents.storeEvent(eventRow);

                    // next row
                    events.next();
                    // Stops as soon as the row set moves past its last row.
                    if (events.rowSet.isAfterLast())
                    {
                        break;
                    }
                }
            }
        }
        catch (Exception e) {
            app8.logError(TAG, e, null);
        }
    }

    /**
     * Sends unsynced system log rows to the server.
     * @return true if all rows were sent or none were pending
     */
    public boolean syncSystemLog()
    {
        String TAG = "Lev_DB".concat(".SyncSystemLog: ");
        TrackingDatabase.SystemLogTable logTable = app8.trackingDatabase.systemLog;
        SystemClock.uptimeMillis();

        AppLogger.RegistrationState state = app8.registrationState;
        long syncedMs = state.systemLogSyncedMs;
        long latestMs = state.systemLogLatestMs;
        // When the synced time has reached the latest time, it is clamped to the latest and true
        // is returned without a connection check or a release call.
        if (syncedMs >= latestMs) {
            state.systemLogSyncedMs = latestMs;
            return true;
        }

        boolean bDone = true;
        Cursor cursor = null;
        try
        {
            // In limitedMode while isLimited is false, only isOkToTalkToServerWifiOnly decides; in
            // every other case checkConnection decides.
            boolean limited = state.isLimited();
            boolean connected = (app8.registrationState.limitedMode && !limited)
                    ? self2.isOkToTalkToServerWifiOnly(TAG)
                    : self2.checkConnection(TAG);
            // A failed connection check returns false; release still runs in finally.
            if (!connected) {
                bDone = false;
            } else {
                // Rows with no server LogID or a negative one, oldest _id first, at most 100 per
                // call.
                cursor = logTable.query(
                        "(LogID IS NULL) OR (LogID < 0)",
                        "_id ASC",
                        "100"
                );
                final int cursorCount = cursor.getCount();
                if (cursor.moveToFirst()) {
                    for (int x = 0; x < cursorCount; x++) {
                        TrackingDatabase.SystemLogTable.SystemLogRow logRow = logTable.rowFromCursor(cursor);
                        // The first failure sets false and ends the pass, and rows sent before it
                        // stay synced.
                        if (!this.insertSystemLog(logRow)) {
                            bDone = false;
                            break;
                        }
                        // The watermark follows each sent row's deviceTimeMs.
                        app8.registrationState.systemLogSyncedMs = logRow.deviceTimeMs;
                        if (!cursor.moveToNext()) break;
                    }
                }
            }
        }
        catch (Exception e) {
            app8.logError(TAG, e, null);
            bDone = false;
        }
        finally {
            if (cursor != null) cursor.close();
            // release runs on every path past the watermark check, including a failed connection
            // check.
            self2.release(TAG);
        }
        return bDone;
    }

    /**
     * Sends new templates, then pending template changes, then refreshes templates from the
     * server, each step only if the one before returned true. It is guarded by
     * app8.isSyncingTaskTemplates and returns false at once when that flag is already set. release
     * and clearing the flag run in finally once the flag was taken.
     */
    public boolean syncTaskTemplates()
    {
        String TAG = "Lev_DB".concat(".SyncTaskTemplates: ");

        // Returning here happens before the try, so neither release nor clearing the flag runs.
        if (app8.isSyncingTaskTemplates) return false;      // can we get lock
        app8.isSyncingTaskTemplates = true;

        try
        {
            // send new and pending templates, then fetch new data
            return syncNewTaskTemplates() && syncPendingTaskTemplates() && this.refreshTaskTemplates();
        }
        catch (Exception e) {
            app8.logError(TAG, e, null);
            return false;
        }
        finally {
            // Runs on every path after the flag was taken, before the flag is cleared.
            self2.release(TAG);
            app8.isSyncingTaskTemplates = false;
        }
    }

    /**
     * Applies taskTemplateRows to the local task template table: rows with a LastDelete are
     * deleted by TaskTemplateID, the others are stored, and taskTable.lastUpdateMax follows the
     * newest LastUpdate. After a non-empty copy, the client delete time is set to
     * registrationState.taskTemplateDeleteMs and written to preferences, so the next
     * selectTaskTemplates sends it.
     */
    private void syncTaskTemplatesFromDB()
    {
        String TAG = String.format(app8.locale, "%s.SyncTaskTemplates_FromDB: ", "Lev_DB");

        try
        {
            // Read through self2, the same object, so this is the table selectTaskTemplates just
            // assigned.
            DataTable templates = this.self2.taskTemplateRows;
            if (templates == null) return;
            templates.first();

            final int maxCount = templates.rows.length;
            if (maxCount > 0)
            {
                // One TaskData is reused for every row; load overwrites its fields each time.
                DatabaseHelper.TaskTable.TaskData templateRow = app8.database.taskTable.new TaskData();
                DatabaseHelper.TaskTable.TaskDataReader templateRead = app8.database.taskTable.new TaskDataReader(templates);

                for (int x = 0; x < maxCount; x++)
                {
                    templateRow.load(templateRead, templates);

                    // keep track of last updated server rows
                    if (app8.database.taskTable.lastUpdateMax < templateRow.lastUpdate)
                    {
                        // Keeps the highest server LastUpdate seen across all rows.
                        app8.database.taskTable.lastUpdateMax = templateRow.lastUpdate;
                    }

                    // rows deleted on the server are removed locally
                    if (templateRow.lastDelete == null)
                    {
                        // A null lastDelete means the row is live, and it is stored.
                        app8.database.taskTable.storeItem(templateRow);
                    }
                    else
                    {
                        // Example: a deleted row with id 42 runs deleteWhere with
                        // TaskTemplateID=42.
                        String where = String.format(app8.locale, "TaskTemplateID=%d", templateRow.id);
                        app8.database.taskTable.deleteWhere(where);
                    }

                    // next row
                    templates.next();
                    // Stops as soon as the row set moves past its last row.
                    if (templates.rowSet.isAfterLast())
                    {
                        break;
                    }
                }

                Lev_ThisApplication application = app8;
                long clientLastDelete = application.lastClientTaskTemplateDeleteMs;
                long serverLastDelete = application.registrationState.taskTemplateDeleteMs;
                // Written only when the two values differ, and only after at least one row was
                // processed.
                if (clientLastDelete != serverLastDelete)
                {
                    application.lastClientTaskTemplateDeleteMs = serverLastDelete;
                    SharedPreferences.Editor prefEditor = application.prefs.edit();
                    // Written synchronously under ClientTaskTemplateLastDelete_ms.
                    prefEditor.putLong("ClientTaskTemplateLastDelete_ms", app8.lastClientTaskTemplateDeleteMs);
                    prefEditor.commit();
                }
            }
        }
        catch (Exception e) {
            app8.logError(TAG, e, null);
        }
    }

    /**
     * Plain holder for a group's id, name, last update, version and four Double values; it has no
     * methods.
     */
    public static class GroupValues {
        public Long groupId;
        public String groupName;
        public Long lastUpdate;
        public int version;
        public Double costA;
        public Double costB;
        public Double costC;
        public Double pressure;
    }
}
