package com.torrenia.mobility.levmobility;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import java.util.ArrayList;
import java.util.Locale;
import com.torrenia.mobility.trustedelderlycare.R;
import app.database.AppLogger;
import app.database.TrackingDatabase;
import app.helpers.LocaleActivity;
import app.helpers.LocationConsentDialog;

public class Lev_ThisApplication extends AppLogger {

    public LocaleActivity activity;
    public NotificationManager notificationManager;
    public Notification notification;

    public boolean isServiceRunning = false;

    public Toast toast;
    public int colorWhite;
    public int colorYellow;

    public boolean isFirstDataUpdate = true;
    public boolean groupsLoaded = false;

    /**
     * Gives inner and anonymous classes a short reference to this instance.
     */
    public final Lev_ThisApplication app = this;

    public class SendSmsRunnable implements Runnable {
        public String phoneNumber;
        public String message;

        public SendSmsRunnable(String phoneNumber, String message) {
            this.phoneNumber = phoneNumber;
            this.message = message;
        }

        @Override
        public void run() {
            // Send the SMS using the SmsManager
            String mTag = "Lev_ThisApplication".concat(".Runnable_Send_SMS.run(): ");

            SmsManager smsManager;
            try {
                smsManager = SmsManager.getDefault();
                // No sent or delivery intents are passed, so the outcome is never reported. Only
                // exceptions thrown by this call are caught and logged.
                smsManager.sendTextMessage(phoneNumber, null, message, null, null);

            } catch (Exception e) {
                app.logException(mTag, e, null);
            }
        }
    }

    public final Runnable runnableNotificationNextAnimation = new Runnable() {
        @Override
        public void run () {
            String mTag = "Lev_ThisApplication".concat(".RunnableNotificationNextAnimation.run: ");

            // This blocks the calling thread for 500 ms before each frame, so it must not run on
            // the UI thread. A negative iconFrameIndex means no animation, and this run then only
            // sleeps.
            app.dateUtils.sleepMillis(500);

            // keep animating while a frame index is set
            if (app.iconFrameIndex >= 0) {
                app.updateNotification(mTag, true);
            }
        }
    };

    public void loadMotionStrings(AppLogger.ExampleMemberData.MotionLabels labels, Resources resources) {

        // The index order here is the order the motion labels are read in, so it must not be
        // rearranged.
        final String[] LABELS = new String[14];

        LABELS[0] = resources.getString(R.string.motion_no_sensor);
        LABELS[1] = resources.getString(R.string.motion_moving);
        LABELS[2] = resources.getString(R.string.motion_new_position);
        LABELS[3] = resources.getString(R.string.motion_not_moving);
        LABELS[4] = resources.getString(R.string.motion_portrait_up);
        LABELS[5] = resources.getString(R.string.motion_portrait_down);
        LABELS[6] = resources.getString(R.string.motion_landscape_up);
        LABELS[7] = resources.getString(R.string.motion_landscape_down);
        LABELS[8] = resources.getString(R.string.motion_face_up);
        LABELS[9] = resources.getString(R.string.motion_face_down);
        LABELS[10] = resources.getString(R.string.motion_cradle_portrait_up);
        LABELS[11] = resources.getString(R.string.motion_cradle_portrait_down);
        LABELS[12] = resources.getString(R.string.motion_cradle_landscape_up);
        LABELS[13] = resources.getString(R.string.motion_cradle_landscape_down);

        // Copies entries 0..lastIndex. lastIndex must be at most 13, and texts must hold at least
        // lastIndex + 1 entries, or this throws. A lastIndex of -1 copies nothing.
        for (int i = 0; i <= labels.lastIndex; i++) {
            labels.texts[i] = LABELS[i];
        }
    }

    public void loadUnitStrings(Resources resources) {

        // load the unit labels into the date utilities

        final String[] LABELS = new String[16];

        LABELS[0] = "";
        LABELS[1] = resources.getString(R.string.u_d);
        LABELS[2] = resources.getString(R.string.u_day);
        LABELS[3] = resources.getString(R.string.u_days);
        LABELS[4] = resources.getString(R.string.u_h);
        LABELS[5] = resources.getString(R.string.u_hr);
        LABELS[6] = resources.getString(R.string.u_hrs);
        LABELS[7] = resources.getString(R.string.u_m);
        LABELS[8] = resources.getString(R.string.u_min);
        LABELS[9] = resources.getString(R.string.u_mins);
        LABELS[10] = resources.getString(R.string.u_s);
        LABELS[11] = resources.getString(R.string.u_sec);
        LABELS[12] = resources.getString(R.string.u_secs);
        LABELS[13] = resources.getString(R.string.u_ms);
        LABELS[14] = resources.getString(R.string.u_msec);
        LABELS[15] = resources.getString(R.string.u_msecs);

        dateUtils.unitD = LABELS[1];
        dateUtils.unitDay = LABELS[2];
        dateUtils.unitDays = LABELS[3];
        dateUtils.unitH = LABELS[4];
        dateUtils.unitHr = LABELS[5];
        dateUtils.unitHrs = LABELS[6];
        dateUtils.unitM = LABELS[7];
        dateUtils.unitMin = LABELS[8];
        dateUtils.unitMins = LABELS[9];
        dateUtils.unitS = LABELS[10];
        dateUtils.unitSec = LABELS[11];
        dateUtils.unitSecs = LABELS[12];
        dateUtils.unitMs = LABELS[13];
        String msec = LABELS[14];
        String msecs = LABELS[15];
    }

    public void setToggleText(ToggleButton button, String text) {
        // Using the same text for both states keeps the label fixed when toggled. setText shows it
        // at once rather than after the next toggle.
        button.setTextOn(text);
        button.setTextOff(text);
        button.setText(text);
    }

    public void setToggleTexts(ToggleButton button, String textOn, String textOff) {
        button.setTextOn(textOn);
        button.setTextOff(textOff);
        // The label shown now follows the current checked state.
        button.setText(button.isChecked() ? textOn : textOff);
    }

    @SuppressLint("ApplySharedPref")
    public void setSos(boolean set) {
        String mTag = "Lev_ThisApplication".concat(".TMMClass.setSOS: ");

        if (set) {
            // Only a real transition writes a story event. Setting ON when already "SOS_ON" logs
            // nothing, because "SOS_ON" does not contain "OFF". Likewise "SOS_OFF" does not
            // contain "ON". A state that contains neither, such as an empty one, changes without
            // any event.
            if (app.settings.sosState.contains("OFF")) {
                app.insertSosStoryEvents(dateUtils.nowMillis(), 116);
            }
            app.settings.sosState = "SOS_ON";
        } else {
            if (app.settings.sosState.contains("ON")) {
                app.insertSosStoryEvents(dateUtils.nowMillis(), 117);
            }
            app.settings.sosState = "SOS_OFF";
        }

        // Write SOS setting to shared preferences
        SharedPreferences.Editor preference_editor = preferences.edit();
        preference_editor.putString("SOS", app.settings.sosState);
        // commit() writes synchronously, so the new state is on disk before this returns. That is
        // why the lint warning is suppressed.
        preference_editor.commit();
    }

    public String lastError = "";
    public String lastDetailText = "";

    public boolean isPaused = false;
    public boolean isSyncing = false;
    public boolean isLoggedIn = false;
    public boolean isDialogOpen = false;

    public boolean isLevMobility = false;

    public long lastClientTaskTemplateDeleteMs = 0;

    public boolean isBusy = true;
    public boolean isWaiting = true;
    public boolean isFailed = true;
    public boolean isReady = false;
    public boolean isDone = true;
    public boolean isQueued = true;

    public boolean isForced = true;

    public long lastCheckMs = 6;

    public String closeActionName = "com.torrenia.mobility.levmobility.action.close";

    public Long startTimeMs = null;

    public Long groupId = null;

    public TrackingDatabase dataHelper = null;
    public DatabaseHelper database = null;

    public int width = 0;
    public int height = 0;
    public String currentTag = "Landscape";

    public int newGroupCount = 1;

    public int lastTermsOfServiceVersion = 1;
    public int lastPrivacyPolicyVersion = 1;
    public int acceptedTermsVersion = 0;
    public int acceptedPrivacyVersion = 0;
    public long lastTermsOfServiceConsentMs = 0;

    public long endTime = 0;
    public long lastEventTime = 0;
    public long lastPollTime = 0;
    public long lastAlertTime = 0;

    public long lastPrivacyPolicyDenyMs = 0;
    public long lastLoadTime = 0;
    public long lastNetworkProblemMs = 0;
    public long intervalMillis = 0;

    public int maxEventLogId = 3;

    public boolean isNetworkAvailable = true;
    public boolean isAlertsEnabled = false;
    public boolean isSoundEnabled = true;
    public boolean isVibrateEnabled = true;
    public boolean isBackgroundAllowed = true;

    public boolean isLoaded = true;
    public boolean isSaved = false;
    public boolean isInitialized = false;

    public boolean isDebug = false;

    public boolean dbReady = true;

    public boolean isUnitsMilesPerHour = false;
    public boolean isExpired = true;
    public boolean isSelected = false;
    public boolean isHighlighted = false;
    public boolean isMuted = false;
    public boolean isLocked = true;
    public boolean isHidden = false;

    public boolean hasClickedMembers = false;
    public boolean hasClickedStory = false;
    public boolean hasClickedMap = false;
    public boolean hasClickedContacts = false;
    public boolean hasClickedSensors = false;
    public boolean hasClickedTasks = false;

    public boolean isCharging = false;
    public boolean isRefreshPending = false;

    public boolean hasZeroGroups = true;

    public boolean isSearching = true;

    public boolean isDrawing = false;
    public boolean isSwitching = false;

    public LevActivity_Start startActivity = null;
    public LevActivity_Main mainActivity = null;


    public LevActivityFrag_EditImage editImageFragment = null;
    public LevActivityFrag_Map mapFragment = null;
    public LevActivityFrag_Help helpFragment = null;
    public LevActivityFrag_Iab iabFragment = null;

    public GroupCostOptions accountManager = null;
    public EditPlaceDialog locationManager = null;
    public InfoMessageDialog preferenceStore = null;
    public EditMemberDialog dialogManager = null;
    public GroupEditDialog cacheManager = null;
    public DialogCloser billingManager = null;
    public EditTaskDialog fileManager = null;
    public JourneyDialog photoManager = null;
    public NewGroupFragment eventManager = null;
    public TipMenuDialog alertManager = null;
    public SearchContactsDialog groupManager = null;
    public SearchPlaceDialog logManager = null;

    public TaskDetailDialog storyManager = null;

    public Long lastEventIdA = 0L;
    public Long lastEventIdB = 0L;

    public Long lastEventId = 0L;

    public long startElapsedMs;
    public long startUptimeMs;

    public int notificationId = 42;
    public String groupIdsText = "";

    public long lastAlertCheckTime = 0;

    public boolean isRetrying = false;

    /**
     * -1 means the notification icon is not animating.
     */
    public int iconFrameIndex = -1;

    public boolean isNotificationShown = false;

    // Constructor
    public Lev_ThisApplication() {
        // elapsedRealtime counts deep sleep and uptimeMillis does not. The gap between them later
        // gives the time spent asleep since start.
        startElapsedMs = SystemClock.elapsedRealtime();
        startUptimeMs = SystemClock.uptimeMillis();
    }

    /**
     * True when every bit of flagsToCheck is set. For example, flags 0b1011 with check 0b0011
     * gives true, and check 0b0110 gives false. A check of 0 is always true.
     */
    public static boolean hasAllFlags(int flags, int flagsToCheck) {
        return (flags & flagsToCheck) == flagsToCheck;
    }

    /**
     * True when none of the checked bits are set. A check of 0 is always true.
     */
    public static boolean noFlagsSet(int flags, int flagsToCheck) {
        return (flags & flagsToCheck) == 0;
    }

    /**
     * True when at least one checked bit is set. A check of 0 is always false.
     */
    public static boolean hasAnyFlag(int flags, int flagsToCheck) {
        return (flags & flagsToCheck) != 0;
    }

    /**
     * Negation of hasAllFlags: true if any checked bit is clear. For example, flags 0b0100 with
     * check 1024 gives true.
     */
    public static boolean missingFlags(int flags, int flagsToCheck) {
        return (flags & flagsToCheck) != flagsToCheck;
    }

    public static boolean hasAnyFlagLong(long flags, long flagsToCheck) {
        return (flags & flagsToCheck) != 0;
    }

    public static boolean noFlagsSetLong(long flags, long flagsToCheck) {
        return (flags & flagsToCheck) == 0;
    }

    /**
     * Clears the given bits and keeps the rest. For example, clearFlags(0b1111, 0b0101) returns
     * 0b1010.
     */
    public static long clearFlags(long flags, long flagsToClear) {
        return flags & (~flagsToClear);
    }

    public void cancelAllNotifications() {

        String mTag = "Lev_ThisApplication".concat(".setNotificationOFF: ");

        // The manager is fetched again on every call and the field is overwritten.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * The group id doubles as the notification id. intValue() keeps the low 32 bits, and a null
     * groupId throws.
     */
    public void cancelNotificationGroup(Long groupId) {

        String mTag = "Lev_ThisApplication".concat(".setNotificationGroupOFF: ");

        // Gets an instance of the NotificationManager service
        int NOTIFICATION_ID = groupId.intValue();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    public void showToastLong(final String message) {
        String mTag = String.format("%s.showToastLong: ", "Lev_ThisApplication");

        if (app.activity == null) {
            return;
        }

        // The Toast is created on the UI thread whatever thread calls this.
        app.activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // Checked again because the activity may be cleared between posting this and
                // running it.
                if (app.activity == null) {
                    return;
                }

                try {
                    // A null message cancels the toast currently shown instead of showing a new
                    // one.
                    if (message == null) {
                        if (toast != null) {
                            toast.cancel();
                            toast = null;
                        }
                    } else {
                        // The application context is used so the toast is not bound to this
                        // activity.
                        Context cx = app.activity.getApplicationContext();
                        toast = Toast.makeText(cx, message, Toast.LENGTH_LONG);
                        toast.show();
                    }

                } catch (Exception e) {
                    app.logException(mTag + "runOnUiThread.run: ", e, null);
                }
            }
        });
    }

    public void setTopDrawable(final TextView textView, final Drawable topDrawable) {
        String mTag = String.format("%s.setTopDrawable: ", "Lev_ThisApplication");

        // fetch drawable items

        final Drawable heroDrawable = topDrawable;
        // Compound drawables come back as left, top, right, bottom. The other three are kept and
        // only the top is replaced.
        final Drawable bottomDrawable = textView.getCompoundDrawables()[3];
        final Drawable leftDrawable = textView.getCompoundDrawables()[0];
        final Drawable rightDrawable = textView.getCompoundDrawables()[2];

        textView.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, heroDrawable, rightDrawable, bottomDrawable);
    }

    /**
     * Replaces only the right drawable, which is passed in as topDrawable. Left, top and bottom
     * are kept.
     */
    public void setRightDrawable(final TextView textView, final Drawable topDrawable) {
        String mTag = String.format("%s.setRightDrawable: ", "Lev_ThisApplication");

        // fetch drawable items

        final Drawable heroDrawable = topDrawable;
        final Drawable topDrawableActual = textView.getCompoundDrawables()[1];
        final Drawable bottomDrawable = textView.getCompoundDrawables()[3];
        final Drawable leftDrawable = textView.getCompoundDrawables()[0];

        textView.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, topDrawableActual, heroDrawable, bottomDrawable);
    }

    /**
     * Reads the stored tag, not the display, and compares case-sensitively. The initial
     * "Landscape" tag makes this true until the tag changes.
     */
    public boolean isLandscapeSetting() {
        boolean result = false;
        if (app.currentTag.equals("Landscape")) {
            result = true;
        }
        return result;
    }

    /**
     * Display metrics are filled lazily from the current activity. A square display returns false.
     */
    public boolean isWiderThanTall() {
        if (app.displayMetrics == null) {
            updateDisplayMetrics(app.activity);
        }
        return app.displayMetrics.widthPixels > app.displayMetrics.heightPixels;
    }

    /**
     * Any event code other than 116 is written as "SOS OFF". Only groups with flag 1024 in
     * typeFlags get an event.
     */
    public void insertSosStoryEvents(Long timestamp, int event) {
        String mTag = String.format("%s.InsertSOSStoryEvents: ", "Lev_ThisApplication");

        // Create a story item if there is a group of which this is the member

        DatabaseHelper.StoryEventTable.StoryEvent storyevent;
        String text = "";

        ArrayList<DatabaseHelper.GroupTable.GroupData> groups = app.getMyActiveGroups(mTag, true);
        if (groups == null) {
            return;
        }

        // The try wraps the whole loop, so an exception on one group skips every later group as
        // well.
        try {
            for (DatabaseHelper.GroupTable.GroupData group : groups) {

                if (group == null || group.typeFlags == null) {
                    continue;
                }

                // intValue() keeps only the low 32 bits of typeFlags, so flags above bit 31 are
                // never seen here.
                int flags = group.typeFlags.intValue();
                if (app.missingFlags(flags, 1024)) {
                    // this group does NOT create a story
                    continue;
                }

                storyevent = app.createStoryEvent(group.id);
                if (storyevent == null) {
                    continue;
                }

                if (event == 116) {
                    text = String.format("SOS ON - %s", storyevent.memberName);
                } else {
                    text = String.format("SOS OFF - %s", storyevent.memberName);
                }

                storyevent.eventType = (long) event;
                storyevent.text = text;
                storyevent.timestampMs = timestamp;

                app.database.storyEvents.insert(storyevent, true);
            }
        } catch (Exception e) {
            app.logException(mTag, e, null);
        }
    }

    /**
     * Only groups with flag 64 get a battery event. startStop becomes the event type, and the
     * percentage string becomes the text as given.
     */
    public void insertBatteryStoryEvents(Long timestamp, int startStop, String batteryPercentage, int batteryLevel) {
        String mTag = String.format("%s.InsertBatteryStoryEvents: ", "Lev_ThisApplication");

        // Create a story item if there is a group of which this is the member

        ArrayList<DatabaseHelper.GroupTable.GroupData> groups = app.getMyActiveGroups(mTag, true);
        if (groups == null) {
            return;
        }

        try {
            for (DatabaseHelper.GroupTable.GroupData group : groups) {

                if (group == null || group.typeFlags == null) {
                    continue;
                }

                int flags = group.typeFlags.intValue();
                if (app.missingFlags(flags, 64)) {
                    // this group does NOT create a story
                    continue;
                }

                DatabaseHelper.StoryEventTable.StoryEvent storyEvent = app.createStoryEvent(group.id);
                if (storyEvent == null) {
                    continue;
                }

                storyEvent.eventType = (long) startStop;
                storyEvent.level = (long) batteryLevel;
                storyEvent.text = batteryPercentage;
                storyEvent.timestampMs = timestamp;

                app.database.storyEvents.insert(storyEvent, true);
            }
        } catch (Exception e) {
            app.logException(mTag, e, null);
        }
    }

    /**
     * Only groups with flag 128 get a first-motion event. The event type is always 151.
     */
    public void insertFirstMotionTodayStoryEvents(Long timestamp) {
        String mTag = String.format("%s.InsertFirstMotionTodayStoryEvents: ", "Lev_ThisApplication");

        // Create a story item if there is a group of which this is the member

        ArrayList<DatabaseHelper.GroupTable.GroupData> groups = app.getMyActiveGroups(mTag, true);
        if (groups == null) {
            return;
        }

        try {
            for (DatabaseHelper.GroupTable.GroupData group : groups) {

                if (group == null || group.typeFlags == null) {
                    continue;
                }

                int flags = group.typeFlags.intValue();
                if (app.missingFlags(flags, 128)) {
                    continue;
                }

                DatabaseHelper.StoryEventTable.StoryEvent storyevent = app.createStoryEvent(group.id);
                if (storyevent == null) {
                    continue;
                }

                storyevent.eventType = 151L;
                storyevent.text = formatStoryEventText(storyevent);
                storyevent.timestampMs = timestamp;

                app.database.storyEvents.insert(storyevent, true);
            }
        } catch (Exception e) {
            app.logException(mTag, e, null);
        }

        // This runs in its own try, so today's first-motion time is stored even when creating the
        // story events failed. The write is synchronous.
        try {

            // remember the time of today's first motion
            app.state.events.firstMotionTodayMs = timestamp;
            SharedPreferences.Editor preference_editor = app.preferences.edit();
            preference_editor.putLong("Event_FirstMotionToday_ms", app.state.events.firstMotionTodayMs);
            preference_editor.commit();

        } catch (Exception e) {
            app.logException(mTag, e, null);
        }
    }

    public void insertGroupPlaceInOutStoryEvent(DatabaseHelper.PlaceList.GeofenceInfo placeGeofence) {
        String mTag = String.format("%s.InsertGroupPlaceInOutStoryEvent: ", "Lev_ThisApplication");

        int type = 0;
        String detail = null;
        Long timestamp = null;

        try {
            // inStatus 1 records an arrival (type 114, stamped with inTimestampMs) and 0 a
            // departure (type 115, stamped with outTimestampMs). Any other value returns without
            // an event. A null inStatus throws here, is logged by the outer catch, and also
            // produces no event.
            if (placeGeofence.inStatus.longValue() == 1L) {
                type = 114;
                timestamp = placeGeofence.inTimestampMs;
            } else if (placeGeofence.inStatus.longValue() == 0L) {
                type = 115;
                timestamp = placeGeofence.outTimestampMs;

                // This lookup gets its own try so that a failing query only loses the detail. The
                // departure event is still inserted below, with a null detail.
                try {
                    // Detail text is taken from the last place IN of this group, if there is one
                    String where = String.format(app.locale, "(RegGroupID = %d)", placeGeofence.groupId)
                            + " AND (PlaceDisabled = 0) AND (InStatus = 1) AND (InTimestamp_ms IS NOT NULL)";
                    // Ordering newest first and limiting to "1" returns only the group's most
                    // recent enabled arrival that has a timestamp.
                    String order = "InTimestamp_ms DESC";
                    Cursor cursor = app.database.places.query(where, order, "1");
                    cursor.moveToFirst();
                    if (cursor.getCount() > 0) {
                        DatabaseHelper.PlaceList.GeofenceInfo lastPlaceIn = app.database.places.fromCursor(cursor);
                        if (lastPlaceIn != null) {
                            // Detail is nine newline-terminated fields in a fixed order: arrival
                            // time, place id, name, address, note, latitude, longitude, radius,
                            // accuracy. A missing value leaves its line empty, so every field
                            // keeps its position. For example, no radius gives
                            // "...\n-0.1277000\n\n12\n".
                            StringBuilder detailBuilder = new StringBuilder();
                            String str = dateUtils.formatTimestampDefault(lastPlaceIn.inTimestampMs.longValue());
                            detailBuilder.append(str);
                            detailBuilder.append("\n");
                            detailBuilder.append(String.format(app.locale, "%d", lastPlaceIn.id));
                            detailBuilder.append("\n");
                            str = (lastPlaceIn.name == null ? "" : lastPlaceIn.name);
                            detailBuilder.append(str);
                            detailBuilder.append("\n");
                            str = (lastPlaceIn.address == null ? "" : lastPlaceIn.address);
                            detailBuilder.append(str);
                            detailBuilder.append("\n");
                            str = (lastPlaceIn.note == null ? "" : lastPlaceIn.note);
                            detailBuilder.append(str);
                            detailBuilder.append("\n");
                            // Coordinates get 7 decimals. For example, 51.5 becomes "51.5000000".
                            String format = "%.7f";
                            if (lastPlaceIn.latitude != null) {
                                Locale locale = app.locale;
                                String value = String.format(locale, format, lastPlaceIn.latitude);
                                detailBuilder.append(value);
                            }
                            detailBuilder.append("\n");
                            if (lastPlaceIn.longitude != null) {
                                Locale locale = app.locale;
                                String value = String.format(locale, format, lastPlaceIn.longitude);
                                detailBuilder.append(value);
                            }
                            detailBuilder.append("\n");
                            // Radius and accuracy are cut to whole numbers by intValue(). For
                            // example, 12.9 becomes "12".
                            format = "%d";
                            if (lastPlaceIn.radius != null) {
                                Locale locale = app.locale;
                                String value = String.format(locale, format, lastPlaceIn.radius.intValue());
                                detailBuilder.append(value);
                            }
                            detailBuilder.append("\n");
                            if (lastPlaceIn.accuracy != null) {
                                Locale locale = app.locale;
                                String value = String.format(locale, format, lastPlaceIn.accuracy.intValue());
                                detailBuilder.append(value);
                            }
                            detailBuilder.append("\n");
                            detail = detailBuilder.toString();
                        }
                    }
                } catch (Exception e) {
                    app.logException(mTag, e, null);
                }
            } else {
                return;
            }
        } catch (Exception e) {
            app.logException(mTag, e, null);
            return;
        }

        // Reached only for type 114 or 115. Every other path has already returned.
        try {
            DatabaseHelper.StoryEventTable.StoryEvent storyevent = app.createStoryEvent(placeGeofence.groupId);
            if (storyevent == null) {
                return;
            }

            storyevent.eventType = (long) type;
            storyevent.placeId = placeGeofence.id;
            storyevent.placeName = placeGeofence.name;
            storyevent.placeCategory = placeGeofence.category;
            storyevent.placeOwnerId = placeGeofence.ownerId;
            storyevent.text = formatStoryEventText(storyevent);
            storyevent.timestampMs = timestamp;
            storyevent.detail = detail;

            // Insert on database
            app.database.storyEvents.insert(storyevent, true);

        } catch (Exception e) {
            app.logException(mTag, e, null);
        }
    }

    public boolean promptForLocationConsent(Resources resources, LocaleActivity activity, boolean isFirstRun) {
        String mTag = String.format("%s.PromptForLocationConsent: ", "Lev_ThisApplication");

        // An activity passed in is adopted only when none is stored yet. With neither available,
        // no prompt is made.
        if (app.activity == null) {
            if (activity != null) {
                app.activity = activity;
            } else {
                // can't help you
                return false;
            }
        }

        // Returns false both when consent is not needed and when there is no activity. True means
        // the consent dialog object was built.
        if (!app.needsLocationConsent()) {
            // no need - bail
            return false;
        }

        String title = resources.getString(R.string.group_menu_location_consent_title);
        String addText = null;
        String commands1 = resources.getString(R.string.yesno_permission_required_for_location);
        String commands2 = null;
        String labelPositive = resources.getString(R.string.btn_grant);
        String buttonPositive = null;
        String labelNegative = resources.getString(R.string.btn_cancel);
        String buttonNegative = null;
        String labelNeutral = null;
        String buttonNeutral = null;

        LocationConsentDialog locationConsentDialog = new LocationConsentDialog(title, addText, commands1, commands2, labelPositive, buttonPositive, labelNegative, buttonNegative, labelNeutral, buttonNeutral, app.activity, isFirstRun);

        return true;
    }

    public void sendSmsInBackground(SendSmsRunnable runnable) {
        // Each call starts a new thread, so SMS sending never blocks the caller. Calls made close
        // together may finish in any order.
        new Thread(runnable).start();
    }
}
