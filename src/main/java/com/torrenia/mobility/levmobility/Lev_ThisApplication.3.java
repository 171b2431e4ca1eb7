package com.torrenia.mobility.levmobility;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import androidx.core.content.res.ResourcesCompat;
import com.torrenia.mobility.trustedelderlycare.R;
import app.data.DataTable;
import java.util.ArrayList;
import java.util.List;
import app.helpers.AppEventLogger;
import app.helpers.LocaleActivity;
import app.helpers.LocaleHelper;
import app.helpers.SnackbarTask;
import com.torrenia.mobility.levmobility.AppController;
import app.database.TrackingDatabase;

/**
 * Application object holding shared state: cached places and groups, age colors, and the alarm and
 * notification. Most methods reach this state through the app field.
 */
public class Lev_ThisApplication extends AppController
{
    public LocaleActivity activity;
    public TrackingDatabase.LocationLogTable.LocationLogRow locationConfig;
    public PendingIntent alarmIntent;
    public Notification notification;
    public int colorGrey05;
    public int colorYellow;
    public List<BillingModule.PlaceTable.PlaceRow> myPlaces;
    public int colorAgeBlue;
    public int colorAgeGreen;
    public ArrayList<BillingModule.JourneyTable.GroupRecord> activeGroups;
    public int colorAgeGrey;
    public ArrayList<BillingModule.JourneyTable.GroupRecord> allGroups;
    public int colorAgeRed;
    public int colorWhite;
    public ImageHelper colorHelper;
    public TaskHelper networkHelper;
    public boolean isAlertShown = false;
    public boolean dbReady;
    public long lastCheckMs;
    public BillingModule database;
    public boolean isFailed;
    public boolean hasZeroGroups;
    public final Lev_ThisApplication app;
    public String groupIdsText;
    public long lastAlertCheckTime;
    public boolean placesLoaded;
    public boolean groupsLoaded;

    /** Copies the rows of a data table into the local places table. */
    public void syncGroupPlacesFromDb(DataTable dataTable)
    {
        String TAG = String.format("%s.SyncGroupPlaces_FromDB: ", "Lev_ThisApplication");
        if (dataTable==null)
            return;

        try
        {
            dataTable.first();
            int rowCount = dataTable.rows.length;
            // An empty table changes nothing and keeps the current places cache.
            if (rowCount>0)
            {
                // copy to local DB
                BillingModule.PlaceTable.PlaceRow row = app.database.places.new PlaceRow();
                BillingModule.PlaceTable.PlaceRowMapper rowMap = app.database.places.new PlaceRowMapper(dataTable);
                // One row object is reloaded for each record, so each record is saved before the
                // next load overwrites it. The loop stops at rowCount or at the cursor end,
                // whichever comes first.
                for (int i=0;i<rowCount;i++)
                {
                    row.load(rowMap,dataTable);
                    app.database.places.savePlace(row);

                    dataTable.next();
                    if (dataTable.rowSet.isAfterLast())
                        break;
                }

                // places must be reloaded
                app.placesLoaded = false;
            }
        }
        catch (Exception ex)
        {
            app.logError(TAG, ex, null);
        }
    }

    //

    /** Shows a snackbar on the UI thread. */
    public void showSnackbar(int textResID, int resId1, int resId2)
    {
        String TAG = String.format("%s.showSnackbar: ", "Lev_ThisApplication");
        // Without an activity or root view there is nowhere to show it, and it is dropped
        // silently.
        if (app.activity==null) return;
        if (app.rootView==null) return;
        Resources res = LocaleHelper.appContext.getResources();
        Drawable drawable1 = ResourcesCompat.getDrawable(res, resId1, null);
        Drawable drawable2 = ResourcesCompat.getDrawable(res, resId2, null);
        TAG = String.format("%s.showSnackbar: ", "Lev_ThisApplication");

        if (app.activity!=null && app.rootView!=null)
        {
            String message = res.getString(textResID);
            // Views may only be touched on the UI thread. The drawable of resId2 is passed before
            // that of resId1.
            app.activity.runOnUiThread(new SnackbarTask(this,message, TAG, textResID, 5000, drawable2, drawable1));
        }
    }

    //

    public boolean updatePlacesInOutStatus(String sCalledFromTag)
    {
        // Compares the current location with every enabled place and flips its IN/OUT state. An
        // exception, e.g. a null location, is logged and ends the scan, and the result reflects
        // only the places before it.
        String TAG = String.format("%s.UpdateMyPlacesInOutStatus(%s): ", "Lev_ThisApplication",sCalledFromTag);
        // get places
        boolean updatesExist = false;
        // Reloads when the cache was cleared, e.g. after syncGroupPlacesFromDb stored new rows.
        if (myPlaces==null || !placesLoaded)
            app.loadActivePlaces();
        // myPlaces stays null only when the places table is missing.
        if (myPlaces==null)
            return false;
        int placesCount = myPlaces.size();
        // compare current location against each place coords
        // update IN/OUT to places table
        try
        {
            BillingModule.PlaceTable.PlaceRow placeItem;

            TrackingDatabase.LocationLogTable.LocationLogRow location = app.locationConfig;
            GeoCalculator calc = new GeoCalculator(app);
            double distance;
            for (int i = 0; i < placesCount; i++)
            {
                placeItem = myPlaces.get(i);
                if (placeItem == null)
                    continue;
                // distance
                distance = placeItem.distanceKm = calc.getDistanceKm(placeItem.latitude, placeItem.longitude, location.latitude, location.longitude);
                // in meters
                distance = 1000.0 * distance;
                // distanceKm keeps kilometres on the place; distance is now metres to match radius
                // and accuracy, e.g. 0.25 km becomes 250 m.
                Long insideFlag = placeItem.insideFlag;
                // A null flag counts as outside, so a new place can only raise an IN event first.
                if ((insideFlag == null ? -1L : insideFlag) == 1L)
                {
                    // Leaving needs the distance to pass radius plus accuracy, while entering
                    // (below) needs it under the bare radius. The gap keeps GPS jitter from
                    // flipping the state: with radius 100 m and accuracy 30 m, a place marked
                    // inside turns outside only beyond 130 m.
                    if (!(distance > (placeItem.radius + location.accuracy)))
                        continue;
                    placeItem.lastInTime = null;
                    placeItem.lastOutTime = location.locTimeMs;
                    placeItem.insideFlag = 0L;
                    // The new state is saved before the group flags are read, so it persists even
                    // when no event is raised or the place is then deleted.
                    database.places.updatePlace(placeItem);
                    // only raise if group says so
                    Long groupFlags = database.journeys.getGroupFlags(placeItem.regGroupId);
                    if (groupFlags == null)
                    {
                        app.logEntry(TAG, String.format(app.locale, "OUT event: Group flags NOT FOUND for RegGroupID %d , Place %d %s will be deleted",placeItem.regGroupId,placeItem.placeId,placeItem.placeName),null,null);
                        deletePlaceLocal(placeItem.placeId);
                        continue;
                    }
                    // Skipping here also skips updatesExist, so the method returns true only when
                    // at least one story event was inserted.
                    if (!hasAllFlags(groupFlags.intValue(), 12))
                        continue;
                    insertGroupPlaceInOutStoryEvent(placeItem);
                }
                else
                {
                    // Entering needs the distance under the radius and a fix more precise than the
                    // radius. With radius 100 m, a 120 m accuracy never marks the place inside,
                    // however close the point is.
                    if (!(distance < placeItem.radius) || !(placeItem.radius > location.accuracy))
                        continue;
                    placeItem.lastInTime = location.locTimeMs;
                    placeItem.lastOutTime = null;
                    placeItem.insideFlag = 1L;
                    database.places.updatePlace(placeItem);
                    // only raise if group says so
                    Long groupFlags = database.journeys.getGroupFlags(placeItem.regGroupId);
                    if (groupFlags == null)
                    {
                        app.logEntry(TAG, String.format(app.locale, "IN event: Group flags NOT FOUND for RegGroupID %d , Place %d %s will be deleted",placeItem.regGroupId,placeItem.placeId,placeItem.placeName),null,null);
                        deletePlaceLocal(placeItem.placeId);
                        continue;
                    }
                    if (!hasAllFlags(groupFlags.intValue(), 12))
                        continue;
                    insertGroupPlaceInOutStoryEvent(placeItem);
                }
                updatesExist = true;
            }
        }
        catch (Exception ex)
        {
            app.logError(TAG, ex, null);
        }
        return updatesExist;
    }

    /** Returns the age color for the time elapsed since the given time. */
    public int getStatusForDuration(Long fromDate)
    {
        int result = colorGrey05;
        if (fromDate==null)
            return colorWhite;

        // elapsed time in seconds
        long elapsed = timeHelper.elapsedMs(fromDate) / 1000L;

        // A time in the future gives negative elapsed time and the neutral grey.
        if (elapsed<0)
            return result;

        // Beyond 48 hours (172800 s) the age counts as stale and shows white, like a missing time.
        if (elapsed>172800L) // 2 days sec
            return colorWhite;

        if (elapsed>=0L)
        {
            // Bands in seconds: up to 300 blue, up to 900 green, up to 3600 grey, else red. E.g.
            // 20 min = 1200 s gives grey. Integer division truncates, so 299999 ms counts as 299
            // s.
            if (elapsed<=5L*60L)    // 5 min
                result=colorAgeBlue;
            else if (elapsed<=15L*60L)     // 15 min sec
                result=colorAgeGreen;
            else if (elapsed<=60L*60L) // hour sec
                result=colorAgeGrey;
            else if (elapsed<=172800L) // 2 days sec
                result=colorAgeRed;
        }
        return result;
    }

    public void captureDisplayMetrics(d.h_2 activity)
    {
        String TAG =  "Lev_ThisApplication" + ".getDisplayMetrics: ";
        if (activity == null)
            return;
        try
        {
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            app.displayMetrics = metrics;
        }
        catch (Exception ex)
        {
            app.logError(TAG, ex, null);
            // Cleared on failure so no metrics from an earlier window remain.
            app.displayMetrics = null;
        }
    }

    /** Returns the icon resource for a story event, or 0 if it has none. */
    public final int getEventIconId(BillingModule.StoryEventTable.StoryEvent storyEvent)
    {
        String TAG = String.format("%s.getEventTextDrawableID: ", "Lev_ThisApplication");
        int result = 0;
        try
        {
            Long eventType = storyEvent.eventType;
            if (eventType == null) return 0;
            // Null, unlisted types and any exception, e.g. a null event, all give 0.
            switch (eventType.intValue())
            {
                case 112: // 0x70
                    return R.drawable.smartphone_fd_22;
                case 113: // 0x71
                case 151: // 0x97
                    return R.drawable.smartphone_mov_22;

                case 191:
                    return R.drawable.speech_bubble_info_32;
                case 251:
                    return R.drawable.task_action_photo_tile_24;

                case 116: // 0x74
                    return R.drawable.event_panic_on_red_oct_48;
                case 117: // 0x75
                    return R.drawable.event_panic_off_blue_oct_48;

                // battery icon by percent
                case 118: // 0x76
                    {
                        AppController.ExampleMemberData.EventIconIndexer indexCalc = app.memberData.new EventIconIndexer();
                        // The parsed percent is stored back on the event, so later calls skip the
                        // text parse. The same happens for type 119.
                        if (storyEvent.batteryPercent==null)
                            storyEvent.batteryPercent = (long)parseBatteryPercent(storyEvent.text);
                        return colorHelper.batteryResIds32[indexCalc.indexForPercent(storyEvent.batteryPercent.intValue())];
                    }
                case 119: // 0x77
                    // battery icon by level
                    {
                        AppController.ExampleMemberData.EventIconIndexer indexCalc = app.memberData.new EventIconIndexer();
                        if (storyEvent.batteryPercent==null)
                            storyEvent.batteryPercent = (long)parseBatteryPercent(storyEvent.text);
                        return colorHelper.batteryResIds32[indexCalc.indexForLevel(storyEvent.batteryPercent.intValue())];
                    }
                case 120: // 0x78
                    return colorHelper.getDrawableEmojiIconId(storyEvent.iconName, R.drawable.emoji_unknown_blue_pad_48);
                case 121: // 0x79
                case 137: // 0x89
                    return R.drawable.speech_bubble_32;

                case 123:    // 0x7B
                    return R.drawable.appopen_32;
                case 124:    // 0x7C
                    return R.drawable.appclose_32;
                case 125:    // 0x7D
                    return R.drawable.applogoff_32;

                case 129: // 0x81
                    return R.drawable.offline_32;
                case 130: // 0x82
                    return R.drawable.online_32;
                case 131: // 0x83
                    return R.drawable.member_pending_32;
                case 132: // 0x84
                    return R.drawable.member_denied_32;
                case 133: // 0x85
                case 135: // 0x87
                    return R.drawable.member_accepted_32;
                case 134: // 0x86
                    // The presence of batteryPercent alone picks between the contact and member
                    // icons for this type.
                    return (storyEvent.batteryPercent == null) ? R.drawable.contact_removed_32 : R.drawable.member_removed_32;
                case 136: // 0x88
                    return R.drawable.house2_add_32;
                case 138: // 0x8A
                    return R.drawable.coins24;

                case 152: // 0x98
                    return R.drawable.screen_on_24;
                case 153: // 0x99
                    return R.drawable.screen_off_24;
                case 154: // 0x9A
                    return R.drawable.activity_catch_24;
                case 155: // 0x9B
                    return R.drawable.min_max_24;

                case 231:
                    return R.drawable.task_action_start_tile_24;
                case 232:
                    return R.drawable.task_action_cancel_tile_24;
                case 233:
                    return R.drawable.task_action_near_place_tile_24;
                case 234:
                    return R.drawable.task_action_progress1_tile_24;
                case 235:
                    return R.drawable.task_action_progress2_tile_24;
                case 236:
                    return R.drawable.task_action_progress3_tile_24;
                case 237:
                    return R.drawable.task_action_complete_tile_24;
                case 238:
                    return R.drawable.task_action_est_complete_tile_24;
                case 253:
                    return R.drawable.task_action_string_tile_24;
                case 254:
                    return R.drawable.task_action_double_tile_24;
                case 255:
                    return R.drawable.task_action_long_tile_24;
                default:
                    return result;
            }
        }
        catch (Exception ex)
        {
            app.logError(TAG, ex, null);
        }
        return result;
    }

    public ArrayList<BillingModule.JourneyTable.GroupRecord> getMyActiveGroups(String ownerTag, boolean returnAlsoInactiveGroups)
    {
        String TAG = String.format("(%s).%s.getMyActiveGroupRegisterPrivacyGroups: ", ownerTag, "Lev_ThisApplication");
        // Loading and the list swap run under the instance lock, so concurrent callers do not
        // build the cache twice.
        synchronized (this)
        {
            try
            {
                // A null list forces a reload even when groupsLoaded is still set.
                if (activeGroups == null)
                    groupsLoaded = false;
                if (allGroups == null)
                    groupsLoaded = false;
                if (!groupsLoaded)
                {
                    BillingModule.JourneyTable.GroupRecord group;
                    ArrayList<BillingModule.JourneyTable.GroupRecord> _activeGroups = new ArrayList<>();
                    ArrayList<BillingModule.JourneyTable.GroupRecord> _allGroups = new ArrayList<>();

                    BillingModule.JourneyTable journeys = app.database.journeys;
                    if(journeys != null) {
                        // Groups where AmIPending is set are left out of both lists.
                        String sWhere = " (AmIPending = 0)";
                        String sOrderBy = "RegGroupID ASC";
                        Cursor cursor = journeys.query(sWhere, sOrderBy, null);
                        cursor.moveToFirst();

                        int rowCount = cursor.getCount();
                        if (rowCount <= 0) {
                            app.hasZeroGroups = true;
                        } else {
                            app.hasZeroGroups = false;
                            app.prefs.edit().putBoolean("HasZeroGroups", app.hasZeroGroups).commit();

                            if (cursor.moveToFirst()) {
                                try
                                {
                                    // read all rows
                                    if (cursor.moveToFirst()) {
                                        // groupIdsText receives the comma-separated names, e.g.
                                        // "Home, Family". saveGroupIds receives the ids, e.g. "12,
                                        // 15", taken only from active groups.
                                        StringBuilder sbGroupNames = new StringBuilder();
                                        StringBuilder sbGroupIds = new StringBuilder();
                                        for (int i = 0; i < rowCount; i++)
                                        {
                                            group = journeys.readGroup(cursor);
                                            if (isGroupActive(group))
                                            {
                                                Long linkId = app.database.groupLinks.findLink(group.regGroupId);
                                                if (linkId!=null)
                                                    group.linkedId = linkId;
                                                // only active
                                                _activeGroups.add(group);
                                                // user readable list
                                                if (sbGroupNames.length()>0)
                                                    sbGroupNames.append(", ");
                                                sbGroupNames.append(group.groupName);
                                                // CSV groups ids
                                                if (sbGroupIds.length()>0)
                                                    sbGroupIds.append(", ");
                                                sbGroupIds.append(group.regGroupId);
                                            }
                                            _allGroups.add(group);
                                            if (!cursor.moveToNext())
                                                break;
                                        }
                                        // update back
                                        groupIdsText = String.format("%s", sbGroupNames.toString());
                                        app.saveGroupIds(sbGroupIds.toString());
                                    }
                                } catch (Exception ex) {
                                    app.logError(TAG, ex, null);
                                }
                            }
                        }
                    }
                    // The lists are built in locals and swapped in whole. After an inner read
                    // error the partly read lists are still cached and marked loaded. A missing
                    // journeys table caches empty lists.
                    this.activeGroups = _activeGroups;
                    this.allGroups = _allGroups;
                    // save Groups ID
                    savePrivacyGroups(TAG, _allGroups);
                    groupsLoaded = true;
                }
            }
            catch (Exception ex)
            {
                // If the first load fails before the swap, the returned list can be null.
                app.logError(TAG, ex, null);
            }
            // return all/partial
            if (!returnAlsoInactiveGroups)
                return activeGroups;
            else
                return allGroups;
        }
    }

    /**
     * Loads enabled places into myPlaces and sets placesLoaded only on success.
     */
    public void loadActivePlaces()
    {
        String TAG = String.format("%s.getMyActivePlaces: ", "Lev_ThisApplication");
        try
        {
            BillingModule.PlaceTable places = app.database.places;
            if (places == null)
                return;
            BillingModule.PlaceTable.PlaceRow placeItem;

            // The list is replaced before querying, so a failed read leaves an empty list rather
            // than stale places.
            myPlaces = new ArrayList<>();

            // read
            String sWhere  = " (PlaceDisabled = 0)";
            String sOrderBy = null;
            String[] args = null;

            Cursor cursor = places.query(sWhere,sOrderBy,args);
            cursor.moveToFirst();
            int rowCount = cursor.getCount();
            if (rowCount > 0)
            {
                if (!cursor.moveToFirst())
                    return;
                try
                {
                    // read all rows
                    if (cursor.moveToFirst())
                    {
                        for (int i = 0; i < rowCount; i++)
                        {
                            placeItem = places.readPlace(cursor);
                            myPlaces.add(placeItem);
                            if (!cursor.moveToNext())
                                break;
                        }
                    }
                }
                catch (Exception ex)
                {
                    app.logError(TAG, ex, null);
                }
            }
            else
            {
                // With an empty table, placesLoaded stays false unless the registration expects no
                // places or its min/max times match the table. Otherwise the next caller retries.
                if (app.registrationState.placesMinMs > 0L)
                {
                    long minTimeMs = places.getMinTime(null);
                    long maxTimeMs = places.getMaxTime();

                    // no places, but the registration says there should be some
                    if (minTimeMs != app.registrationState.placesMinMs || maxTimeMs != app.registrationState.placesMaxMs)
                        return;
                }
            }
            placesLoaded = true;
        }
        catch (Exception ex)
        {
            app.logError(TAG, ex, null);
        }

    }

    /**
     * Writes the groups as two sections: "0" followed by ids that share no location, then "1"
     * followed by the rest, one per line, e.g. "0\n12\n15\n1\n20". An empty list stores an empty
     * string.
     */
    public void savePrivacyGroups(String TAG, ArrayList<BillingModule.JourneyTable.GroupRecord> allGroups)
    {
        TAG = String.format("%s.getMyLocationPrivacyGroups:(%s) ", "Lev_ThisApplication",TAG);
        // A null list throws here, outside the try, so the caller sees the exception.
        int num = allGroups.size();
        BillingModule.JourneyTable.GroupRecord group;

        StringBuilder sbList0 = new StringBuilder();
        StringBuilder sbList1 = new StringBuilder();
        StringBuilder sbList_ = new StringBuilder();
        try
        {
            boolean bIwannaShareMyLocation = app.needsLocationConsent();

            int iWantsToShare;
            for (int i = 0; i < num; i++)
            {
                group = allGroups.get(i);
                if (group == null)
                    continue;

                iWantsToShare = 0;

                if (group.flags!=null)
                {
                    int flags = group.flags.intValue();
                    // just check location for now
                    if (!hasAllFlags(flags, 4))
                        iWantsToShare = 1;
                }
                else
                    iWantsToShare = 1;

                // A group lands in the "0" section only when needsLocationConsent() is false and
                // its flags pass mask 4. Null flags always go to "1".
                if (!bIwannaShareMyLocation && iWantsToShare==0)
                {
                    sbList0.append("\n");
                    sbList0.append(String.format(app.locale, "%d",group.regGroupId));
                }
                else
                {
                    sbList1.append("\n");
                    sbList1.append(String.format(app.locale, "%d",group.regGroupId));
                }
            }
            if (sbList0.length()>0)
            {
                sbList_.append("0");
                sbList_.append(sbList0);
            }
            if (sbList1.length()>0)
            {
                // The separator is added only when both sections exist, so the string never starts
                // or ends with a blank line.
                if (sbList0.length()>0)
                    sbList_.append("\n");
                sbList_.append("1");
                sbList_.append(sbList1);
            }
            app.privacyGroups = sbList_.toString();
            SharedPreferences.Editor editor = app.prefsHolder.prefs.edit();
            editor.putString("PrivacyGroups", app.privacyGroups);
            editor.commit();
        }
        catch (Exception ex)
        {
            app.logError(TAG, ex, null);
        }
    }

    /** Reads the battery percent from the end of a battery event text, e.g. "... 88%". */
    public final int parseBatteryPercent(String text)
    {
        String TAG = String.format("%s.getPercentFromBatEventText: ", "Lev_ThisApplication");
        if (text==null)
            return 0;
        text = text.trim();
        if (text.length()==0)
            return 0;
        int result = 0;
        if (text.endsWith("%"))
        {
            try
            {
                final int len = text.length();
                // Takes the three characters before '%' and drops 'y' and 'g'. "Battery 5%" gives
                // "y 5", then 5; "Charging 5%" gives "g 5", then 5; "100%" gives "100". Text
                // shorter than four characters, or any other letter in that window, throws and is
                // logged, and 0 is returned.
                String sValue = text.substring(len - 4, len - 1);

                sValue = sValue.replace("y","");
                sValue = sValue.replace("g","");

                result = Integer.parseInt(sValue.trim());
            }
            catch (Exception ex)
            {
                app.logError(TAG, ex, null);
            }
        }
        return result;
    }

    @Override
    public void attachBaseContext(Context context)
    {
        // The context handed to super is the one returned by LocaleHelper.onAttach, so resources
        // resolve through it.
        super.attachBaseContext(LocaleHelper.onAttach(context, "Lev_ThisApplication".concat(".onAttach: ")));
    }

    public final String getReformedStoryEventText(BillingModule.StoryEventTable.StoryEvent storyEvent)
    {
        String TAG = String.format("%s.getReformedStoryEventTextTask: ", "Lev_ThisApplication");
        String storyText;
        Resources res = LocaleHelper.appContext.getResources();
        LocaleHelper.showConfigAndPrefLocale(TAG);
        try
        {
            // Task types 221, 222 and 201–203 get a localized status line appended; all others
            // return the text unchanged. A null type is logged and gives "". A null text is
            // formatted as "null".
            switch (storyEvent.eventType.intValue())
            {
                case 221:          // task DUE
                    storyText = String.format("%s\n%s",storyEvent.text,res.getString(R.string.tasks_due));
                    break;
                case 222:          // task LATE
                    storyText = String.format("%s\n%s",storyEvent.text,res.getString(R.string.tasks_late));
                    break;
                case 201:          // task add
                    storyText = String.format("%s\n%s",storyEvent.text,res.getString(R.string.tasks_new));
                    break;
                case 202:          // task update
                    storyText = String.format("%s\n%s",storyEvent.text,res.getString(R.string.tasks_updated));
                    break;
                case 203:          // task del
                    storyText = String.format("%s\n%s",storyEvent.text,res.getString(R.string.tasks_deleted));
                    break;
                case 204:
                case 205:
                case 206:
                case 207:
                default:
                    storyText = storyEvent.text;
                    break;
            }
            return storyText;
        }
        catch (Exception ex)
        {
            app.logError(TAG, ex, null);
        }
        return "";
    }

    public void openAppSettings(final d.h_2 activity)
    {
        String TAG = String.format("%s.gotoAppSettings: ", "Lev_ThisApplication");

        AppEventLogger.logEvent(app,TAG,TAG,"action gotoAppSettings",defaultLogCode);
        try
        {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // A "package:" URI with this app's package name selects its details page.
            Uri uri = Uri.fromParts("package", app.packageName, null);
            intent.setData(uri);
            // If this start throws, the start on the passed activity below is skipped.
            app.currentActivity.startActivity(intent);
            activity.startActivity(intent);
        }
        catch (Exception ex)
        {
            app.logError(TAG, ex, null);
        }
    }

    public void openBatteryOptimizationSettings(d.h_2 activity)
    {
        String TAG = String.format("%s.gotoAppSettingsIgnoreBatteryOptimisation: ", "Lev_ThisApplication");
        // ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS exists only from API 23, so older systems
        // just log the request.
        if (Build.VERSION.SDK_INT < 23)
        {
            AppEventLogger.logEvent(app,TAG,TAG,"action gotoAppSettingsIgnoreBatteryOptimisation INVALID below API 23 M",defaultLogCode);
            return;
        }
        try
        {
            app.logEntry(TAG, "action gotoAppSettingsIgnoreBatteryOptimisation", defaultLogCode, TAG.hashCode());
            Intent intent = new Intent();
            app.logEntry(TAG, "action gotoAppSettings", defaultLogCode, TAG.hashCode());
            intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            activity.startActivity(intent);
        }
        catch (Exception ex)
        {
            app.logError(TAG, ex, null);
        }
    }

    public void cancelAlarm()
    {
        String TAG = "Lev_ThisApplication".concat(".killAlarm: ");
        try
        {
            AlarmManager alarmMgr = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            if (alarmMgr != null)
            {
                PendingIntent pendingIntent = alarmIntent;
                // Only the stored PendingIntent is cancelled. A null field means nothing is
                // cancelled, and the field is not cleared afterwards.
                if (pendingIntent != null)
                    alarmMgr.cancel(pendingIntent);
            }
        }
        catch (Exception ex)
        {
            app.logError(TAG, ex, null);
        }
    }
}
