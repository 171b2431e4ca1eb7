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
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import app.helpers.LocaleHelper;
import com.google.android.material.snackbar.Snackbar;
import com.torrenia.mobility.levmobility.DatabaseHelper.GroupTable.GroupRecord;
import java.util.List;
import android.content.pm.ActivityInfo;
import android.util.DisplayMetrics;
import androidx.core.content.res.ResourcesCompat;
import app.helpers.LocaleHelper;
import java.sql.Timestamp;
import android.app.AlarmManager;
import android.net.Uri;
import android.provider.Settings;
import app.data.DataTable;
import app.helpers.AppEventLogger;
import app.helpers.SnackbarTask;
import android.content.pm.PackageInfo;
import android.os.StrictMode;
import app.helpers.NotificationHelper;
import compat.ColorResolver;
import rootcheck.RootDetector;
import rootconfig.RootSettings;
import java.security.KeyStore;
import java.security.SecureRandom;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import com.torrenia.mobility.levmobility.DatabaseHelper.StoryEventTable;
import android.Manifest;
import android.app.ActivityManager;
import android.view.View;
import androidx.core.content.ContextCompat;
import javax.net.SocketFactory;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import com.torrenia.mobility.levmobility.DatabaseHelper.GroupTable;
import graphics.AvatarDrawable;
import java.util.Scanner;
import java.io.InputStream;
import com.torrenia.mobility.levmobility.DatabaseHelper.MemberTable;
import com.torrenia.mobility.levmobility.DatabaseHelper.MemberTable;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Application-wide state holder that also builds the per-group alert notifications. Notifications
 * use the group's regGroupId as their id, so each group has at most one at a time.
 *
 * Application object that builds the ongoing status notification, sets place icons on toggle
 * buttons, creates place story events and applies the screen orientation preference.
 *
 * Application object holding shared state: cached places and groups, age colors, and the alarm and
 * notification. Most methods reach this state through the app field.
 *
 * Formatting helpers for distances, arrival times and story event texts. The unit choice and the
 * locale are read from the flags and fields on app.
 *
 * Application object that also holds the notification state used when building group story
 * notifications.
 */
public class Lev_ThisApplication extends AppLogger {

    /**
     * The activity that UI helpers such as showToastLong, showSnackbar, promptForLocationConsent
     * and openAppSettings work through. showToastLong and showSnackbar return without doing
     * anything while this is null, and promptForLocationConsent fills it from its argument only
     * when it is still unset.
     */
    public LocaleActivity activity;

    /**
     * Status notification
     */
    public NotificationManager notificationManager;
    /**
     * The last status notification built by setNotificationService. Each call reassigns it, and so
     * does the delayed re-post thread on the pre-Oreo path, so its value reflects the most recent
     * build from either source.
     */
    public Notification notification;

    /**
     * Shares its name with the isServiceRunning(String) method further down. Java keeps field and
     * method names in separate namespaces, so both can exist and each call site picks one by
     * syntax.
     */
    public boolean isServiceRunning = false;

    /**
     * The toast most recently shown by showToastLong. Calling showToastLong with a null message
     * cancels this toast and sets the field back to null.
     */
    public Toast toast;
    /**
     * Resolved from the white color resource in onCreate. getStatusForDuration returns it both for
     * a null start time and for ages over two days, so it stays 0 if onCreate failed before
     * reaching the color step.
     */
    public int colorWhite;
    public int colorYellow;

    /**
     * Restored from the FirstDataUpdate preference in onCreate. The initializer value true is only
     * the default used when that preference is absent.
     */
    public boolean isFirstDataUpdate = true;
    /**
     * Cache flag for getMyActiveGroups. While it is true the cached lists are returned as they
     * are; setting it false (as setLocationConsent does) makes the next call re-read the group
     * table.
     */
    public boolean groupsLoaded = false;

    /**
     * Self-reference, so methods and inner classes can write app.field. Inside the inner classes
     * it still points at the outer application instance, which is why nested code can reach the
     * database and registration through it.
     */
    public final Lev_ThisApplication app = this;

    /**
     * Runnable that sends one plain text SMS. sendSmsInBackground starts it on its own thread so
     * the caller never waits for the radio.
     */
    public class SendSmsRunnable implements Runnable {
        public String phoneNumber;
        public String message;

        /**
         * Stores the number and text as given; nothing is checked until run() hands them to
         * SmsManager.
         */
        public SendSmsRunnable(String phoneNumber, String message) {
            this.phoneNumber = phoneNumber;
            this.message = message;
        }

        @Override
        public void run() {
            // Send the SMS using the SmsManager
            String mTag = "Lev_ThisApplication".concat(".Runnable_Send_SMS.run(): ");

            SmsManager smsManager;
            // Any exception from the send, for example a SecurityException when SMS permission has
            // not been granted, is logged and swallowed, so the caller learns nothing about
            // success or failure.
            try {
                smsManager = SmsManager.getDefault();
                // The null sent and delivery intents mean no callback reports the outcome of the
                // send.
                smsManager.sendTextMessage(phoneNumber, null, message, null, null);

            } catch (Exception e) {
                app.logException(mTag, e, null);
            }
        }
    }

    /**
     * Notification animation runnable
     */
    public final Runnable animationRunnable = new Runnable() {
        @Override
        public void run () {
            String mTag = "Lev_ThisApplication".concat(".RunnableNotificationNextAnimation.run: ");

            // Calls dateUtils.sleepMillis(500) between frames; this pause sets the animation pace
            // of about two icon frames per second.
            app.dateUtils.sleepMillis(500);

            // keep animating while a frame index is set
            if (app.iconFrameIndex >= 0) {
                // Passing true makes setNotificationService advance iconFrameIndex by one frame
                // and call startAnimationThread again. The chain therefore runs until a call with
                // false sets the index back to -1, and the check above then lets the last link
                // end.
                app.setNotificationService(mTag, true);
            }
        }
    };

    /**
     * The thread running the current link of the icon animation chain. startAnimationThread is
     * synchronized on the application, so only one thread replaces it at a time.
     */
    private Thread animationThread;

    /**
     * Starts the next animation step unless another animation chain is still running.
     */
    private synchronized void startAnimationThread() {
        // A new thread starts when there is none, the previous one has finished, or the caller is
        // that thread itself. The last case is needed because each link calls
        // setNotificationService from inside its own run(), while it is still alive; without it
        // the chain would stop after one frame. A call from any other thread while a link is alive
        // starts nothing, so two chains never run side by side.
        if (animationThread == null || !animationThread.isAlive() || animationThread == Thread.currentThread()) {
            animationThread = new Thread(animationRunnable);
            animationThread.start();
        }
    }

    /**
     * Fills labels.texts with the localized motion labels, position for position. The caller's
     * lastIndex sets how many are copied.
     */
    public void loadMotionStrings(AppLogger.ExampleMemberData.MotionLabels labels, Resources resources) {

        // The order of this table decides which label lands at which index of labels.texts;
        // inserting a label in the middle would shift every later text.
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

        // Copies indexes 0 through lastIndex inclusive, so lastIndex must be at most 13 and texts
        // must hold lastIndex + 1 entries, or the loop throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i <= labels.lastIndex; i++) {
            labels.texts[i] = LABELS[i];
        }
    }

    /**
     * Pushes the localized unit abbreviations and labels into the shared dateUtils fields that its
     * duration formatters read.
     */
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

        // Slots come in groups of three: abbreviation, singular, plural. Days, hours, minutes and
        // seconds fill their three fields in that order, and milliseconds fills its abbreviation.
        dateUtils.dayAbbrev = LABELS[1];
        dateUtils.dayLabel = LABELS[2];
        dateUtils.daysLabel = LABELS[3];
        dateUtils.hourAbbrev = LABELS[4];
        dateUtils.hourLabel = LABELS[5];
        dateUtils.hoursLabel = LABELS[6];
        dateUtils.minuteAbbrev = LABELS[7];
        dateUtils.minuteLabel = LABELS[8];
        dateUtils.minutesLabel = LABELS[9];
        dateUtils.secondAbbrev = LABELS[10];
        dateUtils.secondLabel = LABELS[11];
        dateUtils.secondsLabel = LABELS[12];
        dateUtils.msAbbrev = LABELS[13];
        String msec = LABELS[14];
        String msecs = LABELS[15];
    }

    /**
     * Uses one text for both states, so toggling the button never changes its label.
     */
    public void setToggleText(ToggleButton button, String text) {
        button.setTextOn(text);
        button.setTextOff(text);
        button.setText(text);
    }

    /**
     * setTextOn and setTextOff only store the two labels; the setText call shows the one that
     * matches the current checked state right away, without waiting for the next toggle.
     */
    public void setToggleTexts(ToggleButton button, String textOn, String textOff) {
        button.setTextOn(textOn);
        button.setTextOff(textOff);
        button.setText(button.isChecked() ? textOn : textOff);
    }

    @SuppressLint("ApplySharedPref")
    public void setSos(boolean set) {
        String mTag = "Lev_ThisApplication".concat(".TMMClass.setSOS: ");

        // Only a real change adds story events: turning on while the state contains "OFF" inserts
        // type 116, and turning off while it contains "ON" inserts type 117. "SOS_OFF" does not
        // contain "ON", so repeated calls with the same value only rewrite the stored state.
        if (set) {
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
        // commit writes synchronously, which is why the ApplySharedPref lint warning is
        // suppressed; the SOS state is on disk before setSos returns.
        preference_editor.commit();
    }

    /**
     * Set by launchFacebook to the detail argument; launchFacebook also clears lastDetailText.
     */
    public String lastError = "";
    public String lastDetailText = "";

    public boolean isPaused = false;
    public boolean isSyncing = false;
    public boolean isLoggedIn = false;
    public boolean isDialogOpen = false;

    /**
     * Set in onCreate by comparing the installed package name; true only in the build whose
     * package name matches.
     */
    public boolean isLevMobility = false;

    /**
     * Restored in onCreate from the ClientTaskTemplateLastDelete_ms preference.
     */
    public long lastClientTaskTemplateDeleteMs = 0;

    /**
     * Still true when onCreate reaches its connectionFlags step, so that step always sets
     * transactional; onCreate then clears it.
     */
    public boolean isBusy = true;
    public boolean isWaiting = true;
    public boolean isFailed = true;
    /**
     * Set in onCreate to isLoggedIn OR isAlertShown OR isLocationEnabled, each of which depends on
     * the installed package name.
     */
    public boolean isReady = false;
    public boolean isDone = true;
    public boolean isQueued = true;

    public boolean isForced = true;

    public long lastCheckMs = 6;

    public String closeActionName = "com.torrenia.mobility.levmobility.action.close";
	public long startTimeMs;

    public Long groupId = null;

    /**
     * The TrackingDatabase created in onCreate; onCreate also stores it in trackingDatabase.
     */
    public TrackingDatabase dataHelper = null;

    /**
     * Database
     */
    public DatabaseHelper database = null;

    public int width = 0;
    public int height = 0;

    /**
     * Screen orientation preference
     */
    public String currentTag = "Landscape";

    /**
     * Restored from the NewGroupCount preference in onCreate; 1 is the default when that
     * preference is absent.
     */
    public int newGroupCount = 1;

    /**
     * The current terms and privacy document versions. Accepting copies them into
     * acceptedTermsVersion and acceptedPrivacyVersion, and denying sets those back to 0.
     */
    public int lastTermsOfServiceVersion = 1;
    public int lastPrivacyPolicyVersion = 1;
    public int acceptedTermsVersion = 0;
    public int acceptedPrivacyVersion = 0;
    public long lastTermsOfServiceConsentMs = 0;

    /**
     * Despite its name, holds the privacy-policy consent time, LastPrivacyPolicyConsent_ms,
     * written by setPrivacyPolicyConsent and read back in onCreate.
     */
    public long endTime = 0;
    /**
     * Holds the location consent time, LastLocationConsent_ms. needsLocationConsent and
     * setLocationConsent compare it with lastLoadTime, the denial time.
     */
    public long lastEventTime = 0;
    public long lastPollTime = 0;
    /**
     * Holds the terms-of-service denial time, LastTermsOfServiceDeny_ms, written when
     * setTermsOfServiceConsent is called with false.
     */
    public long lastAlertTime = 0;

    public long lastPrivacyPolicyDenyMs = 0;
    /**
     * Holds the location denial time, LastLocationDeny_ms. Location consent counts as given only
     * while lastEventTime is strictly later than this value.
     */
    public long lastLoadTime = 0;
    public long lastNetworkProblemMs = 0;
    /**
     * Holds the time of the last map shown with no public tracks, LastMapNoPublicTracks_ms; 0
     * means it has never happened, which recordMapNoPublicTracks logs as a first-time event.
     */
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

    /**
     * Set by checkRootStatus to the root detector's verdict and returned from it.
     */
    public boolean isDebug = false;

    /**
     * The display units, stored by SettingsDialog.saveUnits under the preference keys
     * isUnitsKilometersPerHour (dbReady), isUnitsMilesPerHour, isUnitsMetric (isExpired),
     * isUnitsMilesMeters (isSelected), isUnitsMilesYards (isHighlighted), isUnitsMilesFeet
     * (isMuted), isUnitsCelsius (isLocked) and isUnitsFahrenheit (isHidden), and read back in
     * onCreate.
     */
    public boolean dbReady = true;

    public boolean isUnitsMilesPerHour = false;

    /**
     * getDistance and getDistanceByUnits test isExpired first, then isSelected, then isMuted, then
     * isHighlighted; the first true flag picks the unit, so several set at once behave like the
     * earliest one.
     */
    public boolean isExpired = true;
    public boolean isSelected = false;
    public boolean isHighlighted = false;
    public boolean isMuted = false;
    public boolean isLocked = true;
    public boolean isHidden = false;

    /**
     * Each first-click flag is restored in onCreate from its matching FirstClick preference.
     */
    public boolean hasClickedMembers = false;
    public boolean hasClickedStory = false;
    public boolean hasClickedMap = false;
    public boolean hasClickedContacts = false;
    public boolean hasClickedSensors = false;
    public boolean hasClickedTasks = false;

    public boolean isCharging = false;
    public boolean isRefreshPending = false;

    /**
     * getMyActiveGroups sets this from the group row count. It writes the HasZeroGroups preference
     * only in the branch where rows exist.
     */
    public boolean hasZeroGroups = true;

    public boolean isSearching = true;

    public boolean isDrawing = false;
    public boolean isSwitching = false;

    /**
     * mainActivity, when set, gets its alert button refreshed by setNotificationService and shows
     * the exit dialog after a terms or privacy denial; when null, both of those steps are skipped.
     */
    public LevActivity_Start startActivity = null;
    public LevActivity_Main mainActivity = null;


    public LevActivityFrag_EditImage editImageFragment = null;
    public LevActivityFrag_Map mapFragment = null;
    public LevActivityFrag_Help helpFragment = null;
    public LevActivityFrag_Iab iabFragment = null;

    public GroupCostOptions accountManager = null;
    public EditPlaceDialog locationManager = null;
    public NewMessageDialog preferenceStore = null;
    public EditMemberDialog dialogManager = null;
    public GroupEditDialog cacheManager = null;
    public GroupLoadTask billingManager = null;
    public EditTaskDialog fileManager = null;
    public JourneyDialog photoManager = null;
    public NewGroupFragment eventManager = null;
    public ControlPanel alertManager = null;
    public SearchContactsDialog groupManager = null;
    public SearchPlaceDialog logManager = null;

    public TaskDetailDialog storyManager = null;

    public Long lastEventIdA = 0L;
    public Long lastEventIdB = 0L;

    public Long lastEventId = 0L;

    /**
     * Both clocks are read here and again near the end of onCreate. elapsedRealtime keeps counting
     * through deep sleep, while uptimeMillis stops during it.
     */
    public long startElapsedMs;
    public long startUptimeMs;

    /**
     * The id of the ongoing status notification. 42 is only the initial value; onCreate replaces
     * it with the application uid.
     */
    public int notificationId = 42;
    /**
     * Despite its name, holds the comma-separated names of the active groups, e.g. "Family, Work".
     * getMyActiveGroups rebuilds it on each reload and the status notification's expanded text
     * shows it.
     */
    public String groupIdsText = "";

    public long lastAlertCheckTime = 0;

    public boolean isRetrying = false;

    /**
     * -1 means the status icon is not animating; 0 to 7 is the index of the animation frame shown
     * last. animationRunnable keeps the chain going only while the value is 0 or more.
     */
    public int iconFrameIndex = -1;

    /**
     * Cleared by deletePlaceLocal after a place row is removed.
     */
    public boolean isNotificationShown = false;

    // Constructor
    public Lev_ThisApplication() {
        // Captures start clocks as soon as the object exists; onCreate records both again later.
        startElapsedMs = SystemClock.elapsedRealtime();
        startUptimeMs = SystemClock.uptimeMillis();
    }

    /**
     * True only when every bit of the mask is set: hasAllFlags(12, 12) and hasAllFlags(14, 12) are
     * true, hasAllFlags(8, 12) is false. A mask of 0 always gives true.
     */
    public static boolean hasAllFlags(int flags, int flagsToCheck) {
        return (flags & flagsToCheck) == flagsToCheck;
    }

    /**
     * True when none of the mask bits is set, e.g. noFlagsSet(3, 4) is true. A mask of 0 always
     * gives true.
     */
    public static boolean noFlagsSet(int flags, int flagsToCheck) {
        return (flags & flagsToCheck) == 0;
    }

    /**
     * True when at least one mask bit is set, e.g. hasAnyFlag(8, 12) is true. A mask of 0 always
     * gives false.
     */
    public static boolean hasAnyFlag(int flags, int flagsToCheck) {
        return (flags & flagsToCheck) != 0;
    }

    /**
     * The negation of hasAllFlags: true as soon as any mask bit is clear. missingFlags(1088, 1024)
     * is false because 1088 = 1024 + 64, while missingFlags(64, 1024) is true.
     */
    public static boolean missingFlags(int flags, int flagsToCheck) {
        return (flags & flagsToCheck) != flagsToCheck;
    }

    /**
     * Long version of hasAnyFlag, for flag words that may use bits above 31.
     */
    public static boolean hasAnyFlagLong(long flags, long flagsToCheck) {
        return (flags & flagsToCheck) != 0;
    }

    /**
     * Long version of noFlagsSet.
     */
    public static boolean noFlagsSetLong(long flags, long flagsToCheck) {
        return (flags & flagsToCheck) == 0;
    }

    /**
     * Returns a copy with the mask bits cleared, e.g. clearFlags(13, 4) gives 9; the caller's
     * variable is unchanged because the value is passed by copy.
     */
    public static long clearFlags(long flags, long flagsToClear) {
        return flags & (~flagsToClear);
    }

    /**
     * Fetches the NotificationManager again, keeps it in the field, and cancels every notification
     * this app has posted, the status notification and all group alerts alike.
     */
    public void cancelAllNotifications() {

        String mTag = "Lev_ThisApplication".concat(".setNotificationOFF: ");

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * groupId must be non-null, since intValue on null throws. The id is narrowed to int the same
     * way the group notification builders narrow theirs before notify.
     */
    public void cancelNotificationGroup(Long groupId) {

        String mTag = "Lev_ThisApplication".concat(".setNotificationGroupOFF: ");

        // Gets an instance of the NotificationManager service
        int NOTIFICATION_ID = groupId.intValue();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * Toasts are created on the UI thread, so the work is posted through the activity. A null
     * message cancels the current toast instead of showing a new one.
     */
    public void showToastLong(final String message) {
        String mTag = String.format("%s.showToastLong: ", "Lev_ThisApplication");

        // Without an activity there is no UI thread to post to, so the request is dropped.
        if (app.activity == null) {
            return;
        }

        app.activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // Checked again inside the task because the activity may be cleared between
                // posting and running.
                if (app.activity == null) {
                    return;
                }

                try {
                    if (message == null) {
                        if (toast != null) {
                            toast.cancel();
                            toast = null;
                        }
                    } else {
                        // Uses the application context so the toast does not keep a reference to
                        // the activity.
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

    /**
     * Replaces only the top compound drawable. getCompoundDrawables returns left, top, right,
     * bottom at indexes 0 to 3, and the other three are passed back unchanged.
     */
    public void setTopDrawable(final TextView textView, final Drawable topDrawable) {
        String mTag = String.format("%s.setTopDrawable: ", "Lev_ThisApplication");

        // fetch drawable items

        final Drawable heroDrawable = topDrawable;
        // The array is read before the setter runs, so the existing left, right and bottom
        // drawables survive the replacement.
        final Drawable bottomDrawable = textView.getCompoundDrawables()[3];
        final Drawable leftDrawable = textView.getCompoundDrawables()[0];
        final Drawable rightDrawable = textView.getCompoundDrawables()[2];

        textView.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, heroDrawable, rightDrawable, bottomDrawable);
    }

    /**
     * Same pattern as setTopDrawable, but the argument named topDrawable becomes the right
     * drawable (index 2) and the current top is kept.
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
     * Exact, case-sensitive match on "Landscape"; "landscape" or "Sensor" give false.
     */
    public boolean isLandscapeSetting() {
        boolean result = false;
        if (app.currentTag.equals("Landscape")) {
            result = true;
        }
        return result;
    }

    /**
     * Reads the dimensions captured earlier. It needs either displayMetrics already set or a
     * non-null app.activity to capture them from, otherwise the comparison below dereferences
     * null.
     */
    public boolean isWiderThanTall() {
        if (app.displayMetrics == null) {
            captureDisplayMetrics(app.activity);
        }
        return app.displayMetrics.widthPixels > app.displayMetrics.heightPixels;
    }

    /**
     * Adds one SOS story event for each of this device's groups whose story flags include bit
     * 1024; the type, 116 or 117, sets the wording.
     */
    public void insertSosStoryEvents(Long timestamp, int event) {
        String mTag = String.format("%s.InsertSOSStoryEvents: ", "Lev_ThisApplication");

        // Create a story item if there is a group of which this is the member

        DatabaseHelper.StoryEventTable.StoryEvent storyevent;
        String text = "";

        // true asks for all groups, inactive ones included; the typeFlags bit test below then
        // decides which of them get an event.
        ArrayList<DatabaseHelper.GroupTable.GroupRecord> groups = app.getMyActiveGroups(mTag, true);
        if (groups == null) {
            return;
        }

        // A single try wraps the loop, so an exception in one group stops the events for all
        // groups after it.
        try {
            for (DatabaseHelper.GroupTable.GroupRecord group : groups) {

                if (group == null || group.typeFlags == null) {
                    continue;
                }

                int flags = group.typeFlags.intValue();
                // Groups whose typeFlags lack bit 1024 are skipped, e.g. typeFlags 1088 (1024 +
                // 64) passes and 64 does not.
                if (app.missingFlags(flags, 1024)) {
                    // this group does NOT create a story
                    continue;
                }

                // Null means this device has no member name in the group, so no event can be
                // attributed to it there.
                storyevent = app.createStoryEvent(group.id);
                if (storyevent == null) {
                    continue;
                }

                // Any code other than 116 gets the OFF wording, so 117 and any unexpected value
                // produce the same text.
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
     * Adds one battery story event per group whose typeFlags include bit 64. startStop becomes the
     * event type as passed, and the percentage string becomes the event text.
     */
    public void insertBatteryStoryEvents(Long timestamp, int startStop, String batteryPercentage, int batteryLevel) {
        String mTag = String.format("%s.InsertBatteryStoryEvents: ", "Lev_ThisApplication");

        // Create a story item if there is a group of which this is the member

        ArrayList<DatabaseHelper.GroupTable.GroupRecord> groups = app.getMyActiveGroups(mTag, true);
        if (groups == null) {
            return;
        }

        try {
            for (DatabaseHelper.GroupTable.GroupRecord group : groups) {

                if (group == null || group.typeFlags == null) {
                    continue;
                }

                int flags = group.typeFlags.intValue();
                // Bit 64 is the battery story bit here; e.g. typeFlags 1088 passes because 1088 =
                // 1024 + 64.
                if (app.missingFlags(flags, 64)) {
                    // this group does NOT create a story
                    continue;
                }

                DatabaseHelper.StoryEventTable.StoryEvent storyEvent = app.createStoryEvent(group.id);
                if (storyEvent == null) {
                    continue;
                }

                // The type is whatever the caller passed; getEventIconId and
                // getReformedStoryEventText give 118 and 119 their battery icons and texts.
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
     * Adds a first-motion story event (type 151) to each group whose typeFlags include bit 128,
     * then records the time so later checks know motion was already seen today.
     */
    public void insertFirstMotionTodayStoryEvents(Long timestamp) {
        String mTag = String.format("%s.InsertFirstMotionTodayStoryEvents: ", "Lev_ThisApplication");

        // Create a story item if there is a group of which this is the member

        ArrayList<DatabaseHelper.GroupTable.GroupRecord> groups = app.getMyActiveGroups(mTag, true);
        if (groups == null) {
            return;
        }

        try {
            for (DatabaseHelper.GroupTable.GroupRecord group : groups) {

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

                // The type is set before the text because getReformedStoryEventText chooses its
                // wording from eventType; type 151 gives the heading followed by the first-motion
                // label.
                storyevent.eventType = 151L;
                storyevent.text = getReformedStoryEventText(storyevent);
                storyevent.timestampMs = timestamp;

                app.database.storyEvents.insert(storyevent, true);
            }
        } catch (Exception e) {
            app.logException(mTag, e, null);
        }

        // Runs even when the loop failed or no group qualified, so every call records the
        // timestamp.
        try {

            // remember the time of today's first motion
            app.locatedDevice.eventTimes.firstMotionTodayMs = timestamp;
            SharedPreferences.Editor preference_editor = app.preferences.edit();
            // Stored under Event_FirstMotionToday_ms, which onCreate reads back into the same
            // field after a restart.
            preference_editor.putLong("Event_FirstMotionToday_ms", app.locatedDevice.eventTimes.firstMotionTodayMs);
            preference_editor.commit();

        } catch (Exception e) {
            app.logException(mTag, e, null);
        }
    }

    /**
     * Turns a place's in/out status into a type 114 (arrived) or 115 (departed) story event for
     * the place's group. A departure also carries a detail block describing the group's most
     * recent place entry.
     */
    public void insertGroupPlaceInOutStoryEvent(DatabaseHelper.PlaceTable.PlaceRow placeGeofence) {
        String mTag = String.format("%s.InsertGroupPlaceInOutStoryEvent: ", "Lev_ThisApplication");

        int type = 0;
        String detail = null;
        Long timestamp = null;

        try {
            // Status 1 is an entry timed by inTimestampMs and 0 an exit timed by outTimestampMs;
            // any other value returns with no event. A null inStatus throws, is logged by the
            // outer catch, and also returns.
            if (placeGeofence.inStatus.longValue() == 1L) {
                type = 114;
                timestamp = placeGeofence.inTimestampMs;
            } else if (placeGeofence.inStatus.longValue() == 0L) {
                type = 115;
                timestamp = placeGeofence.outTimestampMs;

                try {
                    // Detail text is taken from the last place IN of this group, if there is one
                    String where = String.format(app.locale, "(RegGroupID = %d)", placeGeofence.groupId)
                            + " AND (PlaceDisabled = 0) AND (InStatus = 1) AND (InTimestamp_ms IS NOT NULL)";
                    String order = "InTimestamp_ms DESC";
                    // Asks for at most one row ("1"): the newest enabled place of the same group
                    // that is currently in and has an entry time.
                    Cursor cursor = app.database.placeTable.query(where, order, "1");
                    cursor.moveToFirst();
                    if (cursor.getCount() > 0) {
                        DatabaseHelper.PlaceTable.PlaceRow lastPlaceIn = app.database.placeTable.readRow(cursor);
                        if (lastPlaceIn != null) {
                            // The detail is nine newline-terminated lines in a fixed order: entry
                            // time, id, name, address, note, latitude, longitude, radius,
                            // accuracy. Null values leave empty lines so every field keeps its
                            // position.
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
                            // Coordinates use seven decimals in app.locale, e.g. 52.1 becomes
                            // "52.1000000"; a locale with a decimal comma would write
                            // "52,1000000".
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
                            // Radius and accuracy are truncated to whole numbers, e.g. 150.7
                            // becomes "150".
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
                    cursor.close();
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

        try {
            // Passing the place's groupId ties the event to that group; the result is null when
            // this device is not a member there, and then nothing is inserted.
            DatabaseHelper.StoryEventTable.StoryEvent storyevent = app.createStoryEvent(placeGeofence.groupId);
            if (storyevent == null) {
                return;
            }

            storyevent.eventType = (long) type;
            storyevent.placeId = placeGeofence.id;
            storyevent.placeName = placeGeofence.name;
            storyevent.placeCategory = placeGeofence.category;
            storyevent.placeOwnerId = placeGeofence.ownerId;
            // The text is built after placeName is set, because the 114 and 115 wordings end with
            // the place name.
            storyevent.text = getReformedStoryEventText(storyevent);
            // Replaces the creation time that createStoryEvent stamped with the actual entry or
            // exit time.
            storyevent.timestampMs = timestamp;
            storyevent.detail = detail;

            // Insert on database
            app.database.storyEvents.insert(storyevent, true);

        } catch (Exception e) {
            app.logException(mTag, e, null);
        }
    }

    /**
     * Creates the location consent dialog when consent is still needed. Returns true only when the
     * dialog object was created, and false when no activity is available or consent is not needed.
     */
    public boolean promptForLocationConsent(Resources resources, LocaleActivity activity, boolean isFirstRun) {
        String mTag = String.format("%s.PromptForLocationConsent: ", "Lev_ThisApplication");

        // A passed activity is adopted only when none is stored; an existing app.activity wins
        // over the argument.
        if (app.activity == null) {
            if (activity != null) {
                app.activity = activity;
            } else {
                // can't help you
                return false;
            }
        }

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

        // The dialog is given the stored activity, whether or not it came from the argument, along
        // with the isFirstRun flag.
        LocationConsentDialog locationConsentDialog = new LocationConsentDialog(title, null, commands1, commands2, labelPositive, buttonPositive, labelNegative, null, null, null, app.activity, isFirstRun);

        return true;
    }

    /**
     * Each message gets its own thread, so the caller returns at once and several messages may be
     * sent in any order.
     */
    public void sendSmsInBackground(SendSmsRunnable runnable) {
        new Thread(runnable).start();
    }

	/**
	 * Same value as appVersion further down, which onCreate formats into versionText.
	 */
	public static final Double APP_VERSION = 4.7;
	public PendingIntent notificationPendingIntent;
	public Notification currentNotification;
	/**
	 * Built in onCreate as the package name followed by ".LevAction_AckGroup". Group notifications
	 * attach it to the broadcast that Lev_ActionReceiver gets on dismissal.
	 */
	public String ackGroupAction;
	/**
	 * Built in onCreate as the package name followed by ".LevAction_OpenApp_GroupStory"; tapping a
	 * group notification sends it to LevActivity_Start together with the group id.
	 */
	public String openGroupStoryAction;
	public int selectedIndex;
	public int selectedPosition;
	public int pageIndex;
	public int pageCount;
	public List<DatabaseHelper.GroupTable.GroupRecord> tableRecords;
	public int retryCount;
	public ArrayList<GroupRecord> groupRecords;
	public int errorCount;
	public int requestCode;
	public ArrayList<GroupRecord> previousGroupRecords;
	public int resultCode;
	public int statusCode;

    /**
     * Snack bar
     */
	public Snackbar snackbar;
    /**
     * The ImageHelper created in onCreate; notification and icon code get colors, drawables and
     * bitmaps from it, so it must exist before any notification is built.
     */
    public ImageHelper colorHelper;
	public LevService_Monitor serviceMonitor;
	public boolean isFirstRun = true;
	public String deviceId = "";
	public String versionName = "";
	public String statusMessage = "";
	public boolean isStarted = false;
	public boolean isResumed = false;
	public boolean isStopped = false;
	public boolean isBound = false;
	public boolean isConnected = false;
	public boolean isUpdating = false;
	public boolean isLoading = false;
	public boolean isRegistered = false;
	public boolean isPremium = false;
	public boolean showWelcome = true;
	public boolean isTesting = false;
	public boolean isShuttingDown = false;
	public boolean hasLocationPermission;
	public boolean hasNotificationPermission;
	public boolean hasStoragePermission;
	public boolean hasCameraPermission;
	public boolean hasContactsPermission;
	public boolean hasPhonePermission;
	public boolean hasSmsPermission;
	public long lastUpdateMs;
	public Long sessionStartMs;
	public Long sessionEndMs;
	public int groupCount;
	public int alertTotal;
	public String selectedGroupName;
	public int startCount;
	public int resumeCount;
	public int pauseCount;
	public int syncCount;
	public int failCount;
	public long resumeTimeMs;
	public long pauseTimeMs;
	public long syncTimeMs;
	public long lastSyncMs;
	public long lastAlertCheckMs;
	public long lastLocationMs;
	public long lastServerMs;
	public long lastRefreshMs;
	public int pendingCount;
	public boolean needsRefresh;
	public boolean needsSync;
	public boolean needsRestart;
	public boolean needsLogin;
	public boolean needsUpgrade;
	public boolean mapReady;
	public boolean helpShown;
	public boolean purchaseReady;
	public boolean imageEdited;
	public boolean serviceStarted;
	public boolean serviceStopping;
	public boolean monitorRunning;
	public boolean alertsMuted;
	public boolean soundEnabled;
	public boolean vibrateEnabled;
	public boolean locationEnabled;
	public boolean notificationsEnabled;
	public boolean backgroundAllowed;
	public boolean batteryOptimized;
	public boolean networkAvailable;
	public boolean wifiConnected;
	public boolean screenOn;
	public boolean charging;
	public boolean lowBattery;
	public boolean dataLoaded;
	public boolean alertsLoaded;
	public boolean settingsLoaded;
	public boolean storyLoaded;
	public boolean exitRequested;
	public LevActivity_Start activityStart;
	public LevActivity_Main activityMain;
	public LevActivityFrag_EditImage fragEditImage;
	public LevActivityFrag_Map fragMap;
	public LevActivityFrag_Help fragHelp;
	public LevActivityFrag_Iab fragIab;
	public Long firstLaunchMs;
	public Long lastLaunchMs;
	public Long installMs;
	public long notificationTimeMs;
	public long notificationShownMs;
	public int notificationNumber;
	public String notificationText;
	public long lastActionMs;
	public boolean toastShowing;
	public int lastErrorCode;
	public Runnable refreshRunnable;
	public boolean snackbarShowing;
	public boolean refreshScheduled;
		
		/**
		 * Deletes story events older than two days, re-posts the status notification without
		 * animation, then queries the story notifications on a background thread.
		 */
		public void refreshStoryNotifications(String method) {
			
			String logPrefix = String.format("%s.setNotification(%s): ", "Lev_ThisApplication", method );
			// 172800000 ms is 48 hours, so events created more than two days before now are
			// removed.
			long nowMs = timeHelper.currentTimeMs();
			// Delete events older than two days
			app.database.storyEvents.deleteOlderEvents(null, null,
					timeHelper.currentTimeMs(),
					nowMs - 172800000L);
			
			// false makes setNotificationService set iconFrameIndex to -1, which ends any running
			// icon animation after its current pause.
			boolean isForce=false;
			setNotificationService(logPrefix, isForce);
			
			final String query1Name = String.format("%s.GetMyStoryNotifications(%s): ", "Lev_ThisApplication", logPrefix );
			// The query runs on a new thread so this method returns right away; its completion is
			// not awaited.
			final Thread thread = new Thread(
					new PendingSyncTask(this, query1Name ) );
			thread.start();
				
		}

		/**
		 * Posts the notification that sums up a group's alerts, using the given custom content view.
		 * Unless the alert settings allow otherwise, dismissing it acknowledges the group's alerts
		 * through Lev_ActionReceiver.
		 */
		public void showGroupAlertNotification(GroupRecord group, RemoteViews remoteViews ) {

			// From API 26 the platform builder with a channel id is used; the else branch builds
			// the same content with NotificationCompat for older versions.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				String Iam= "Lev_ThisApplication" + ".setNotificationAllAlertsForGroupOreo";
				String logPrefix = Iam+": ";
				Resources resources = LocaleHelper.appContext.getResources();
							
				try {
					notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

					String contentString4 = String.format("%s", resources.getString(R.string.notification_no_new_alerts));
					// Shows how many alerts are new, with a plus when more exist in total:
					// alertCount 3 and alertCountTotal 5 give "3+", equal counts give "3".
					String alertCountText = String.format(app.locale, "%d%s", group.alertCount, group.alertCountTotal>group.alertCount?"+":"");

					// With no new alerts the content stays the plain no-new-alerts string;
					// otherwise it becomes something like "3+ new alerts, last alert 14:05".
					if (group.alertCount>0) {
						String plus ="";
						if (group.alertCountTotal>group.alertCount) plus = "+";
						alertCountText = String.format(app.locale, "%d%s", group.alertCount, plus);
						contentString4 = String.format("%s %s, %s %s",
								alertCountText,
								(group.alertCount == 1) ? resources.getString(R.string.notification_new_alert) : resources.getString(R.string.notification_new_alerts),
								resources.getString(R.string.notification_last_alert),
								timeHelper.formatTime(group.lastAlertMs,"???")
						);
					}

					Intent notifyIntent = new Intent(this, LevActivity_Start.class);
					notifyIntent.setAction(openGroupStoryAction);
					notifyIntent.putExtra("RegGroupID", group.regGroupId);

					// The group id is the request code, so each group gets its own PendingIntent.
					// Extras do not make PendingIntents distinct, so with a shared code
					// FLAG_UPDATE_CURRENT would overwrite one group's RegGroupID with another's.
					PendingIntent notifyPendingIntent =
							PendingIntent.getActivity(
									this,
									group.regGroupId.intValue(),
									notifyIntent,
									PendingIntent.FLAG_UPDATE_CURRENT
							);

					Intent actionIntent = new Intent(this, Lev_ActionReceiver.class);
					actionIntent.setAction(ackGroupAction);
					actionIntent.putExtra("RegGroupID", group.regGroupId);
					// lastNotifiedEventId has just been raised by updateGroupNotification to the
					// highest unacknowledged event id shown, so the acknowledgement covers exactly
					// the alerts in this notification.
					actionIntent.putExtra("MaxEventLogID", group.lastNotifiedEventId);

					PendingIntent actionPendingIntent =
							PendingIntent.getBroadcast(
									this,
									group.regGroupId.intValue(),
									actionIntent,
									PendingIntent.FLAG_UPDATE_CURRENT
							);

					// The channel "normal" must already exist; on API 26 and later the platform
					// does not show a notification posted to a missing channel.
					String channelId="normal";
					Notification.Builder builder = new Notification.Builder(getApplicationContext(), channelId)
							.setSmallIcon(R.drawable.app_icon_alert_32);

					String tickerText="Ticker";
					builder.setTicker(tickerText);
					builder.setOngoing(false);

					builder.setSubText( String.format("%s (%s)", group.groupName, alertCountText) )
							.setContentTitle(group.groupName)
							.setContentText(contentString4)
							.setColorized(true)
							.setCustomContentView(remoteViews)
							.setStyle(new Notification.DecoratedCustomViewStyle())
							.setColor( colorHelper.getColorIdFromName(group.colorName).intValue() )
							.setNumber(group.alertCount)
						.setContentIntent(notifyPendingIntent)
						;

					// Dismissing the notification acknowledges the group's alerts
					if (!app.alertSettings.isAllowed()) {
						builder.setDeleteIntent(actionPendingIntent);
					}
					// Tapping the notification removes it as well as opening the group story.
					builder.setAutoCancel(true);

					Notification notification = builder.build();

					// Posting under the group's id replaces that group's previous alert
					// notification instead of adding another.
					notificationManager.notify(group.regGroupId.intValue(), notification);

				} catch (Exception e) {
					app.logError(logPrefix, e, null );
				}
			} else {
				// The pre-Oreo path builds the same texts, intents and request codes, without a
				// channel.
				String Iam= "Lev_ThisApplication" + ".setNotificationAllAlertsForGroup";
				String logPrefix = Iam+": ";
				Resources resources = LocaleHelper.appContext.getResources();

				try {
					notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

					String contentString4 = String.format("%s", resources.getString(R.string.notification_no_new_alerts));
					String alertCountText = String.format(app.locale, "%d%s", group.alertCount, group.alertCountTotal>group.alertCount?"+":"");

					if (group.alertCount>0) {
						String plus ="";
						if (group.alertCountTotal>group.alertCount) plus = "+";
						alertCountText = String.format(app.locale, "%d%s", group.alertCount, plus);
						contentString4 = String.format("%s %s, %s %s",
								alertCountText,
								(group.alertCount == 1) ? resources.getString(R.string.notification_new_alert) : resources.getString(R.string.notification_new_alerts),
								resources.getString(R.string.notification_last_alert),
								timeHelper.formatTime(group.lastAlertMs,"???")
						);
					}

					Intent notifyIntent = new Intent(this, LevActivity_Start.class);
					notifyIntent.setAction(openGroupStoryAction);
					notifyIntent.putExtra("RegGroupID", group.regGroupId);

					PendingIntent notifyPendingIntent =
							PendingIntent.getActivity(
									this,
									group.regGroupId.intValue(),
									notifyIntent,
									PendingIntent.FLAG_UPDATE_CURRENT
							);

					Intent actionIntent = new Intent(this, Lev_ActionReceiver.class);
					actionIntent.setAction(ackGroupAction);
					actionIntent.putExtra("RegGroupID", group.regGroupId);
					actionIntent.putExtra("MaxEventLogID", group.lastNotifiedEventId);

					PendingIntent actionPendingIntent =
							PendingIntent.getBroadcast(
									this,
									group.regGroupId.intValue(),
									actionIntent,
									PendingIntent.FLAG_UPDATE_CURRENT
							);

					NotificationCompat.Builder builder =
							new NotificationCompat.Builder(this)
									.setSmallIcon(R.drawable.app_icon_alert_32)
									.setContentTitle(group.groupName)
									.setContentText(contentString4);
					// Notifications with the same group name are bundled together on versions that
					// support grouping.
					builder.setGroup(group.groupName);
					// This placeholder subtext is replaced by the name-and-count subtext set just
					// below, so only the latter is shown.
					builder.setSubText("SubText");

					builder.setOngoing(false);

					builder.setSubText( String.format("%s (%s)", group.groupName, alertCountText) )
							.setContentTitle(group.groupName)
							.setContentText(contentString4)
							.setColor( colorHelper.getColorIdFromName(group.colorName).intValue() )
							.setNumber(group.alertCount)
							.setContentIntent(notifyPendingIntent)
							.setStyle(
									new NotificationCompat.DecoratedCustomViewStyle())
							.setCustomContentView(remoteViews)

					;

					// Dismissing the notification acknowledges the group's alerts
					if (!app.alertSettings.isAllowed()) {
						builder.setDeleteIntent(actionPendingIntent);
					}
					builder.setAutoCancel(true);

					Notification notification = builder.build();

					notificationManager.notify(group.regGroupId.intValue(), notification);

				} catch (Exception e) {
					app.logError(logPrefix, e, null );
				}
			}
		}

		/**
		 * Plain-text variant of the group alert notification for devices before API 16; on API 16
		 * and later it returns at once. Line breaks in the text are replaced by spaces.
		 */
		public void showGroupAlertBigText(GroupRecord group, String text ) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				return;
			} else {

				String Iam= "Lev_ThisApplication" + ".setNotificationAllAlertsForGroupBigText";
				String logPrefix = Iam+": ";

				try {
					notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

					Intent notifyIntent = new Intent(this, LevActivity_Start.class);
					// The back stack is the declared parent chain of LevActivity_Main followed by
					// the Start intent, so pressing back from the opened screen leads into that
					// chain.
					TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
					stackBuilder.addParentStack(LevActivity_Main.class);
					stackBuilder.addNextIntent(notifyIntent);

					// Request code 0 means every group's plain-text notification shares one
					// content PendingIntent.
					PendingIntent notifyPendingIntent =
							stackBuilder.getPendingIntent(
									0,
									PendingIntent.FLAG_UPDATE_CURRENT
							);

					NotificationCompat.Builder builder =
							new NotificationCompat.Builder(this )
									.setSmallIcon(R.drawable.app_icon_alert_32)

									.setContentTitle(group.groupName)
									.setContentText("ContentText")
							;
					builder.setGroup(group.groupName);
					builder.setContentIntent(notifyPendingIntent);

					builder.setSubText("SubText" )
							.setOngoing(false);

					// Line breaks are replaced by spaces so the whole story text shows in the
					// single content line these old versions offer.
					String singleLineText = text.replace("\n", " ");
					String alertCountText = String.format(app.locale, "%d%s", group.alertCount, group.alertCountTotal>group.alertCount?"+":"");

					builder.setSubText( String.format("%s (%s)", group.groupName, alertCountText) )
							.setContentTitle(group.groupName)
							.setContentText(singleLineText)
							.setColor( colorHelper.getColorIdFromName(group.colorName).intValue() )
							.setNumber(group.alertCount)
							;

					Notification notification = builder.build();

					notificationManager.notify(group.regGroupId.intValue(), notification);


				} catch (Exception e) {
					app.logError(logPrefix, e, null );
				}


			}
		}// showGroupAlertBigText

		/**
		 * A group is active only when it is non-null and both deactivatedMs and deletedMs are 0;
		 * any nonzero value, even a time still in the future, counts as inactive.
		 */
		public boolean isGroupActive(GroupRecord group) {
			boolean fileName2= false;
			final String className = "Lev_ThisApplication";
			Object[] arrayOfObject = new Object[1];
			arrayOfObject[0] = className;
			String logPrefix = String.format("%s.IsGroupActive: ", arrayOfObject );
			try {
				if(group==null) return false;
				else if(group.deactivatedMs != 0 || group.deletedMs != 0) return false;
				else return true;
			} catch (Exception paramException) {
				app.logError(logPrefix, paramException, null);
				return fileName2;
			}
		} //IsGroupActive

    public int counter;

    /**
     * Bluetooth
     */
    public BluetoothScanner apiClient;

    public String extraText = "";


    /**
     * Posts or replaces the ongoing status notification under notificationId. The text comes from
     * the registration state, the alert counts and the active groups. When updateWhileAnimation is
     * true the title shows syncing, the icon steps one animation frame and animationRunnable is
     * started on a new thread unless another animation chain is still running.
     */
    public void setNotificationService(String cp_fromwho, boolean updateWhileAnimation)
    {
        // Appended to the idle title only while apiClient is set.
        String bluetooth = " (+Bluetooth)";
        int alertIconId = R.drawable.app_icon_alert_32;
        int iconId = R.drawable.app_icon_32;
        String subText = "";
        String ticker = null;

        // The pre-Oreo path below repeats this logic with NotificationCompat and adds content
        // info, priority handling and a delayed re-post, so text changes usually need making in
        // both branches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Build mode from Oreo
            String cp_f = String.format("%s.setNotificationServiceOreo(%s): ", "Lev_ThisApplication", cp_fromwho);
            Resources res = LocaleHelper.appContext.getResources();

            //----- Start
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Integer division by 60, e.g. 299 seconds gives 4 minutes and 59 seconds gives 0.
            int refreshPeriod = (int) (app.registration.refreshSeconds / 60L);
            // The optimising note is added only for periods under five minutes while optimising is
            // on.
            String refreshFlag = (refreshPeriod < 5 && app.registration.optimising)
                    ? String.format(" %s", res.getString(R.string.notification_refresh_optimising))
                    : "";
            if (app.apiClient == null) bluetooth = "";
            // Gives e.g. "Refresh rate: 1 minute"; only exactly 1 uses the singular, so 0 and 4
            // both use the plural.
            String refreshRate = String.format(app.locale, "%s: %d %s%s",
                    res.getString(R.string.notification_refresh_rate), refreshPeriod,
                    (refreshPeriod == 1) ? res.getString(R.string.notification_minute) : res.getString(R.string.notification_minutes),
                    refreshFlag);

            String detailText;
            // Three cases: not registered, registered and active with alert texts, and registered
            // but inactive.
            if (!app.registration.registered) {
                detailText = res.getString(R.string.notification_unregistered);
            } else if (app.registration.active) {
                long nowMs = dateUtils.currentTimeMs();
                int countUnread = app.database.storyEvents.countUnreadAlerts(app.memberId);
                int countAlert = app.database.storyEvents.countAlerts(app.memberId);
                boolean hasAlerts;
                // When the newest and latest alert times are equal, the text summarizes the stored
                // alert count. When they differ, the newest time is announced as a new alert and
                // becomes the ticker.
                if (app.registration.newestAlertMs == app.registration.latestAlertMs) {
                    if (countAlert > 0) {
                        // There have been some alerts, identified by the date and time these started
                        subText = String.format("%s %s", res.getString(R.string.notification_last_alert), dateUtils.formatOrDefault(app.registration.latestAlertMs, "???"));
                        detailText = String.format(app.locale, "%d %s, %s %s ", countAlert,
                                (countAlert == 1) ? res.getString(R.string.notification_alert) : res.getString(R.string.notification_alerts),
                                res.getString(R.string.notification_latest), dateUtils.formatOrDefault(app.registration.latestAlertMs, "???"));
                        hasAlerts = true;
                    } else {
                        // No alerts
                        subText = String.format("%s %s", res.getString(R.string.notification_last_alert), dateUtils.formatOrDefault(app.registration.latestAlertMs, "???"));
                        detailText = String.format("%s, %s", res.getString(R.string.notification_no_alerts), refreshRate);
                        // With no alerts the plain app icon replaces the alert icon chosen at the
                        // start.
                        alertIconId = R.drawable.app_icon_32;
                        hasAlerts = false;
                    }
                } else {
                    // This is a new alert identified by the date and time it started
                    ticker = String.format("%s %s", res.getString(R.string.notification_new_alert), dateUtils.formatOrDefault(app.registration.newestAlertMs, "???"));
                    detailText = String.format("%s, %s ", res.getString(R.string.notification_new_alert), dateUtils.formatOrDefault(app.registration.newestAlertMs, "???"));
                    subText = null;
                    hasAlerts = true;
                }

                // Keeps the main screen's alert button in step with the counts just read.
                if (app.mainActivity != null) app.mainActivity.showHideAlertFab(hasAlerts, countUnread, countAlert);
                // Only the active-registration branch applies the alert icon; unregistered and
                // inactive states keep the plain icon.
                iconId = alertIconId;
            } else {
                detailText = res.getString(R.string.notification_not_active);
            }

            // Blocks the calling thread for 150 ms before the notification is built.
            dateUtils.sleepMs(150);

            //----- Build notification details
            Intent resultIntent = new Intent(this, LevActivity_Start.class);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(LevActivity_Main.class);
            stackBuilder.addNextIntent(resultIntent);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent on every call.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            //----- Notification title, and icon
            String title;
            // Animation trace: index -1 is reset to 0 and incremented to 1, so the first frame
            // shown is p2; after frame 7 the increment gives 8, which wraps to 0 and shows p1.
            if (updateWhileAnimation) {
                if (iconFrameIndex < 0) iconFrameIndex = 0;
                if (iconFrameIndex >= 0) {
                    int[] animationSequence = new int[]{
                            R.drawable.app_icon_32_p1, R.drawable.app_icon_32_p2, R.drawable.app_icon_32_p3,
                            R.drawable.app_icon_32_p4, R.drawable.app_icon_32_p5, R.drawable.app_icon_32_p6,
                            R.drawable.app_icon_32_p7, R.drawable.app_icon_32_p8
                    };
                    iconFrameIndex++;
                    if (iconFrameIndex >= 8) iconFrameIndex = 0;
                    iconId = animationSequence[iconFrameIndex];
                    // A new thread continues the animation unless another chain is still running.
                    startAnimationThread();
                }
                title = String.format("%s %s", res.getString(R.string.app_name), res.getString(R.string.story_syncing));
            } else {
                // A non-animating call resets the index to -1, which ends the animation chain at
                // its next check.
                iconFrameIndex = -1;
                title = String.format("%s %s%s", res.getString(R.string.app_name), res.getString(R.string.notification_is_active), bluetooth);
            }

            //----- Create or update the notification
            Notification.Builder builder = new Notification.Builder(getApplicationContext(), "service").setContentTitle(title).setContentText(detailText).setSmallIcon(iconId).setAutoCancel(true);
            builder.setGroup(app.groupKey);
            builder.setSubText(subText);
            builder.setContentIntent(resultPendingIntent);
            builder.setTicker(ticker);
            builder.setOngoing(true);

            //----- Bigger text display
            String detailsBuild = String.format(app.displayLocale, "Build %d : %s", app.buildNumber, app.versionName);
            // false returns only active groups. A reload triggered here also rebuilds
            // groupIdsText, which the expanded text reads below.
            ArrayList<DatabaseHelper.GroupTable.GroupRecord> groupList = app.getMyActiveGroups(cp_f, false);
            // On this path the notification is posted only when the group list is non-null; the
            // pre-Oreo path posts with a count of 0 instead.
            if (groupList != null)
            {
                int groups = groupList.size();
                // E.g. "2 groups:", singular only for exactly one group.
                String countGroups = String.format(app.locale, "%d %s:", groups, (groups == 1) ? res.getString(R.string.notification_group) : res.getString(R.string.notification_groups));
                String detailsTitle;
                if (app.registration.pinEnabled)
                {
                    String all_pin_text;
                    // With a PIN enabled the last line says either that the PIN is required or the
                    // time until which the device stays unlocked, unlockFrom + unlockPeriod as
                    // HH:mm.
                    if (app.registration.isPinRequired())
                    {
                        all_pin_text = String.format("%s", res.getString(R.string.keypad_6_digit_pin_required));
                    } else {
                        all_pin_text = String.format("%s %s", res.getString(R.string.notification_unlocked_until), dateUtils.formatTime(app.registration.unlockFrom + app.registration.unlockPeriod, "HH:mm"));
                    }
                    // The expanded text has four lines (refresh rate, group count with names,
                    // build) plus a fifth PIN line when a PIN is enabled.
                    detailsTitle = String.format("%s\n%s %s\n%s\n%s", refreshRate, countGroups, this.groupIdsText, detailsBuild, all_pin_text);
                } else {
                    detailsTitle = String.format("%s\n%s %s\n%s", refreshRate, countGroups, this.groupIdsText, detailsBuild);
                }

                //----- Set the notification
                builder.setStyle(new Notification.BigTextStyle().bigText(detailsTitle));
                notification = builder.build();
                notificationManager.notify(notificationId, notification);
            }
            // Ends here so the pre-Oreo code below never runs on API 26 and later.
            return;
        }

        // Build mode below Oreo
        String cp_f = String.format("%s.setNotificationService(%s): ", "Lev_ThisApplication", cp_fromwho);
        Resources res = LocaleHelper.appContext.getResources();

        //----- Start
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        int refreshPeriod = (int) (app.registration.refreshSeconds / 60L);
        String refreshFlag = (refreshPeriod < 5 && app.registration.optimising)
                ? String.format(" %s", res.getString(R.string.notification_refresh_optimising))
                : "";
        if (app.apiClient == null) bluetooth = "";
        String refreshRate = String.format(app.locale, "%s: %d %s%s",
                res.getString(R.string.notification_refresh_rate), refreshPeriod,
                (refreshPeriod == 1) ? res.getString(R.string.notification_minute) : res.getString(R.string.notification_minutes),
                refreshFlag);

        // infoText is shown as content info, a feature of the older notification layout used on
        // this path.
        String infoText;
        String detailText;
        if (!app.registration.registered) {
            infoText = res.getString(R.string.notification_unregistered);
            detailText = res.getString(R.string.notification_unregistered);
        } else if (app.registration.active) {
            long nowMs = dateUtils.currentTimeMs();
            int countUnread = app.database.storyEvents.countUnreadAlerts(app.memberId);
            int countAlert = app.database.storyEvents.countAlerts(app.memberId);
            boolean hasAlerts;
            if (app.registration.newestAlertMs == app.registration.latestAlertMs) {
                if (countAlert > 0) {
                    // There have been some alerts, identified by the date and time these started
                    infoText = String.format(app.locale, "%d %s", countAlert,
                            (countAlert == 1) ? res.getString(R.string.notification_alert) : res.getString(R.string.notification_alerts));
                    subText = String.format("%s %s", res.getString(R.string.notification_last_alert), dateUtils.formatOrDefault(app.registration.latestAlertMs, "???"));
                    detailText = String.format(app.locale, "%d %s, %s %s ", countAlert,
                            (countAlert == 1) ? res.getString(R.string.notification_alert) : res.getString(R.string.notification_alerts),
                            res.getString(R.string.notification_latest), dateUtils.formatOrDefault(app.registration.latestAlertMs, "???"));
                    hasAlerts = true;
                } else {
                    // No alerts
                    infoText = res.getString(R.string.notification_no_alerts);
                    subText = String.format("%s %s", res.getString(R.string.notification_last_alert), dateUtils.formatOrDefault(app.registration.latestAlertMs, "???"));
                    detailText = String.format("%s, %s", res.getString(R.string.notification_no_alerts), refreshRate);
                    alertIconId = R.drawable.app_icon_32;
                    hasAlerts = false;
                }
            } else {
                // This is a new alert identified by the date and time it started
                infoText = String.format("%s %s", res.getString(R.string.notification_new_alert), dateUtils.formatOrDefault(app.registration.newestAlertMs, "???"));
                detailText = String.format("%s, %s ", res.getString(R.string.notification_new_alert), dateUtils.formatOrDefault(app.registration.newestAlertMs, "???"));
                subText = null;
                hasAlerts = true;
                ticker = infoText;
            }

            if (app.mainActivity != null) app.mainActivity.showHideAlertFab(hasAlerts, countUnread, countAlert);
            iconId = alertIconId;
        } else {
            infoText = res.getString(R.string.notification_not_active);
            detailText = res.getString(R.string.notification_not_active);
        }

        dateUtils.sleepMs(150);

        //----- Build notification details
        Intent resultIntent = new Intent(this, LevActivity_Start.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(LevActivity_Main.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        //----- Notification title, and icon
        String title;
        if (updateWhileAnimation) {
            if (iconFrameIndex < 0) iconFrameIndex = 0;
            if (iconFrameIndex >= 0) {
                int[] animationSequence = new int[]{
                        R.drawable.app_icon_32_p1, R.drawable.app_icon_32_p2, R.drawable.app_icon_32_p3,
                        R.drawable.app_icon_32_p4, R.drawable.app_icon_32_p5, R.drawable.app_icon_32_p6,
                        R.drawable.app_icon_32_p7, R.drawable.app_icon_32_p8
                };
                iconFrameIndex++;
                if (iconFrameIndex >= 8) iconFrameIndex = 0;
                iconId = animationSequence[iconFrameIndex];
                startAnimationThread();
            }
            title = String.format("%s %s", res.getString(R.string.app_name), res.getString(R.string.story_syncing));
        } else {
            iconFrameIndex = -1;
            title = String.format("%s %s%s", res.getString(R.string.app_name), res.getString(R.string.notification_is_active), bluetooth);
        }

        //----- Create or update the notification
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        builder.setSmallIcon(iconId).setContentTitle(title).setContentText(detailText).setContentIntent(resultPendingIntent);
        builder.setGroup(app.groupKey);

        builder.setSubText(subText);
        builder.setContentInfo(infoText);
        builder.setTicker(ticker);
        builder.setOngoing(true);

        //----- A new alert that has not been notified yet
        boolean attention = false;
        // A newest-alert time not yet notified is recorded and persisted before posting, so the
        // next call takes the else branch and the attention re-post happens once per new alert.
        long newestAlertMs = app.registration.newestAlertMs;
        if (newestAlertMs != app.registration.lastNotifiedMs)
        {
            String.format("%s.TMMClass.setLocal_LastAlertNotification_ms: ", "LevApplication");

            app.registration.lastNotifiedMs = newestAlertMs;
            SharedPreferences.Editor e = app.prefs.edit();
            // Stored as a decimal string rather than a long, formatted with the display locale.
            e.putString("Local_LastAlertNotification_ms", String.format(app.settings.displayLocale, "%d", app.registration.lastNotifiedMs));
            e.commit();

            // Without highPriority the alert first posts at low priority and a thread re-posts it
            // at default priority 2.5 s later; with highPriority it posts at default priority
            // right away.
            if (!app.registration.highPriority) {
                builder.setPriority(NotificationCompat.PRIORITY_LOW);
                attention = true;
            } else {
                builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            }
        } else {
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        }

        //----- Bigger text display
        String detailsBuild = String.format(app.displayLocale, "Build %d : %s", app.buildNumber, app.versionName);
        ArrayList<DatabaseHelper.GroupTable.GroupRecord> groupList = app.getMyActiveGroups(cp_f, false);
        // Unlike the Oreo path, a null group list counts as 0 groups and the notification is still
        // posted.
        int groups = groupList == null ? 0 : groupList.size();
        String countGroups = String.format(app.locale, "%d %s:", groups, (groups == 1) ? res.getString(R.string.notification_group) : res.getString(R.string.notification_groups));
        String detailsTitle;
        if (app.registration.pinEnabled)
        {
            String all_pin_text;
            if (app.registration.isPinRequired())
            {
                all_pin_text = String.format("%s", res.getString(R.string.keypad_6_digit_pin_required));
            } else {
                all_pin_text = String.format("%s %s", res.getString(R.string.notification_unlocked_until), dateUtils.formatTime(app.registration.unlockFrom + app.registration.unlockPeriod, "HH:mm"));
            }
            detailsTitle = String.format("%s\n%s %s\n%s\n%s", refreshRate, countGroups, this.groupIdsText, detailsBuild, all_pin_text);
        } else {
            detailsTitle = String.format("%s\n%s %s\n%s", refreshRate, countGroups, this.groupIdsText, detailsBuild);
        }
        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
        bigText.bigText(detailsTitle);
        builder.setStyle(bigText);

        //----- Set the notification
        notification = builder.build();
        notificationManager.notify(notificationId, notification);
        // The re-post rebuilds the shared builder and overwrites the notification field, so a call
        // made in the meantime can be replaced by this older content under the same id.
        if (attention)
        {
            //----- Show alert again after a small period of time
            Thread t = new Thread(new Runnable() {
                @Override
                public void run()
                {
                    dateUtils.sleepMs(2500);
                    builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                    notification = builder.build();
                    notificationManager.notify(notificationId, notification);
                }
            });
            t.start();
        }
    }


    /**
     * Sets the left compound drawable of a place toggle from a drawable resource name, keeping the
     * top, right and bottom drawables.
     */
    public void setPlaceLeftDrawable(ToggleButton view, String drawableLinkName)
    {
        String cp_f = String.format("%s.setPlaceLeftDrawable: ", "Lev_ThisApplication");
        Drawable[] currentDrawables = view.getCompoundDrawables();
        Resources res = LocaleHelper.appContext.getResources();

        if (drawableLinkName != null) {
            try {
                if (drawableLinkName.length() != 0) {
                    // getIdentifier returns 0 when no drawable with that name exists in
                    // app.packageName, which leads to the default below.
                    int imageResource = res.getIdentifier(drawableLinkName, "drawable", app.packageName); // the actual resource id
                    if (imageResource > 0)
                    {
                        // A found icon is applied and the method returns, skipping the default.
                        view.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(res, imageResource, null), currentDrawables[1], currentDrawables[2], currentDrawables[3]);
                        return;
                    }
                }
            } catch (Exception e) {
                // A failed lookup is logged and then falls through to the default icon.
                app.logException(cp_f, e, null);
            }
        }

        // Not found, use the default
        view.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(res, R.drawable.map_geofence_32, null), currentDrawables[1], currentDrawables[2], currentDrawables[3]);
    }


    /**
     * Builds a new local story event of this device's member in the group placeId, stamped with
     * the current time, without saving it. Returns null when the device has no member (name) in the
     * group, or a lookup throws.
     */
    public DatabaseHelper.StoryEventTable.StoryEvent createStoryEvent(Long placeId)
    {
        String cp_f = String.format("%s.NewStoryEvent: ", "Lev_ThisApplication");

        long timeNowMs = dateUtils.currentTimeMs();
        Timestamp smt = new Timestamp(timeNowMs);
        DatabaseHelper.StoryEventTable.StoryEvent story = null;

        try
        {
            // The parameter is used as a group id: this device's member name in that group, found
            // by its tmmId, decides membership. A null or empty name returns null.
            String placeName = app.database.members.findMemberName(placeId, app.registration.tmmId);
            if (placeName == null || placeName.length() <= 0) {
                // This device is no member of the group, leave it alone
            } else {
                // A missing member id also returns null, even when a name was found.
                Long createdMs = app.database.members.findMemberId(placeId, app.registration.tmmId);
                if (createdMs != null)
                {
                    DatabaseHelper.StoryEventTable storyEvents = app.database.storyEvents;
                    // StoryEvent is an inner class of the table, so it is created through the
                    // table instance.
                    story = storyEvents.new StoryEvent();

                    story.eventId = null;
                    story.isNew = true;                 /* Insert is required with no downloaded eventId */
                    story.timestamp = smt;
                    story.utcTime = timeNowMs;
                    story.groupId = placeId;
                    story.accountId = (long) app.registration.accountId;
                    story.memberName = placeName;
                    story.memberId = createdMs;
                    story.startMs = timeNowMs;
                    story.endMs = timeNowMs;
                    story.durationMs = 0L;
                    // eventType is still null here, so getReformedStoryEventText returns the
                    // event's message field unchanged.
                    story.detail = getReformedStoryEventText(story);
                    story.extra1 = null;
                    story.createdAt = smt;              /* Time created */
                    story.createdMs = timeNowMs;        /* Time created */
                    story.placeId = null;
                    story.extra2 = null;
                    story.extra3 = null;
                    story.extra4 = null;
                    story.extra5 = null;
                    story.extra6 = null;
                    story.extra7 = null;
                    story.updatedMs = timeNowMs;
                    story.tagA = null;
                    story.tagB = null;
                    story.tagC = null;
                    story.regionId = (long) app.registration.accountId;
                    story.syncMs = timeNowMs;
                    story.loggedAt = smt;
                    story.deleted = false;
                }
            }
        } catch (Exception e) {
            app.logException(cp_f, e, null);
        }

        return story;
    }


    /**
     * Applies the orientation preference to the given activity. Returns true only when it forced a
     * switch because the display shape disagreed with the preference, and false otherwise, even
     * after applying the preference.
     */
    public boolean setRequiredOrientation(String cp_fromwho, AppCompatActivity host)
    {
        String cp_f = String.format("%s.SetRequiredOrientation(%s): ", "Lev_ThisApplication", cp_fromwho);

        // A null activity returns false without reading the preference.
        if (host == null) return false;   // must provide an activity

        // Metrics are refreshed from the given activity first, so the shape test sees its current
        // window.
        app.captureDisplayMetrics(host);

        //----- Load preference and act
        app.currentTag = app.getStringPref("lp_screenorientation", app.currentTag);

        //----- Landscape setting on a device that is not wider than tall
        if (app.isLandscapeSetting() && !app.isWiderThanTall())
        {
            // E.g. a Landscape preference on a 1080x1920 display (taller than wide) forces
            // landscape and returns true.
            host.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            return true;
        }

        //----- Portrait setting while the display is wider than tall
        if (app.app.currentTag.equals("Portrait"))
        {
            // Falls back to the stored activity when capturing from the given one failed and left
            // displayMetrics null.
            if (app.app.displayMetrics == null) app.captureDisplayMetrics(app.app.activity);
            DisplayMetrics metrics = app.app.displayMetrics;
            if (metrics.widthPixels > metrics.heightPixels)
            {
                // A Portrait preference on a display wider than tall forces portrait and returns
                // true.
                host.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                return true;
            }
        }

        //----- Depending on the user's preference only
        if (app.currentTag.equals("Landscape")) host.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // Otherwise the preference is re-applied as is; any value other than the three names
        // leaves the requested orientation unchanged.
        if (app.currentTag.equals("Portrait")) host.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (app.app.currentTag.equals("Sensor")) host.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        return false;
    }
    /**
     * The latest location row. updatePlacesInOutStatus compares every place with its coordinates
     * and accuracy, so it must be set before that runs.
     */
    public TrackingDatabase.LocationLogTable.LocationLogRow locationConfig;
    /**
     * The alarm PendingIntent created by setAlarm and cancelled by cancelAlarm.
     */
    public PendingIntent alarmIntent;
    public int colorGrey05;
    /**
     * The enabled places read by loadActivePlaces; clearing placesLoaded makes
     * updatePlacesInOutStatus reload it.
     */
    public List<DatabaseHelper.PlaceTable.PlaceRow> myPlaces;
    public int colorAgeBlue;
    public int colorAgeGreen;
    /**
     * activeGroups and allGroups are the two lists cached by getMyActiveGroups; each reload
     * replaces both with new lists.
     */
    public ArrayList<DatabaseHelper.GroupTable.GroupRecord> activeGroups;
    public int colorAgeGrey;
    public ArrayList<DatabaseHelper.GroupTable.GroupRecord> allGroups;
    public int colorAgeRed;
    /**
     * The TaskHelper created in onCreate.
     */
    public TaskHelper networkHelper;
    public boolean isAlertShown = false;
    public boolean placesLoaded;

    /** Copies the rows of a data table into the local places table. */
    public void syncGroupPlacesFromDb(DataTable dataTable)
    {
        String TAG = String.format("%s.SyncGroupPlaces_FromDB: ", "Lev_ThisApplication");
        // A null table is ignored and leaves placesLoaded unchanged.
        if (dataTable==null)
            return;

        try
        {
            dataTable.first();
            // The loop count comes from the rows array, while the position comes from the table's
            // cursor.
            int rowCount = dataTable.rows.length;
            if (rowCount>0)
            {
                // copy to local DB
                DatabaseHelper.PlaceTable.PlaceRow row = app.database.placeTable.new PlaceRow();
                // One row object and one column mapper are reused for every record; each load
                // overwrites the row before savePlace gets it.
                DatabaseHelper.PlaceTable.PlaceRowMapper rowMap = app.database.placeTable.new PlaceRowMapper(dataTable);
                for (int i=0;i<rowCount;i++)
                {
                    row.load(rowMap,dataTable);
                    app.database.placeTable.savePlace(row);

                    dataTable.next();
                    // Stops early if the cursor runs past its end before rows.length iterations.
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
        // Without an activity or its root view the snackbar has nothing to attach to, so the
        // request is dropped.
        if (app.activity==null) return;
        if (app.activityView==null) return;
        Resources res = LocaleHelper.appContext.getResources();
        // Both drawables are resolved on the calling thread before the task is posted.
        Drawable drawable1 = ResourcesCompat.getDrawable(res, resId1, null);
        Drawable drawable2 = ResourcesCompat.getDrawable(res, resId2, null);
        TAG = String.format("%s.showSnackbar: ", "Lev_ThisApplication");

        if (app.activity!=null && app.activityView!=null)
        {
            String message = res.getString(textResID);
            // The task gets the drawables as resId2's first and resId1's second, along with 5000
            // and the resolved message.
            app.activity.runOnUiThread(new SnackbarTask(this,message, TAG, textResID, 5000, drawable2, drawable1));
        }
    }

    //

    public boolean updatePlacesInOutStatus(String sCalledFromTag)
    {
        // Compares the current location with every enabled place, saves entries and exits, and
        // adds story events for groups with bits 4 and 8 set. Returns true when at least one event
        // was raised.
        String TAG = String.format("%s.UpdateMyPlacesInOutStatus(%s): ", "Lev_ThisApplication",sCalledFromTag);
        // get places
        boolean updatesExist = false;
        // Reloads the place list when it is missing or marked stale.
        if (myPlaces==null || !placesLoaded)
            app.loadActivePlaces();
        // Still null only when loadActivePlaces found no place table.
        if (myPlaces==null)
            return false;
        int placesCount = myPlaces.size();
        // compare current location against each place coords
        // update IN/OUT to places table
        try
        {
            DatabaseHelper.PlaceTable.PlaceRow placeItem;

            // Must be non-null; otherwise the exception ends the loop and the method returns
            // whatever it had found so far.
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
                Long insideFlag = placeItem.insideFlag;
                // A null insideFlag counts as outside.
                if ((insideFlag == null ? -1L : insideFlag) == 1L)
                {
                    // An inside place is left only beyond radius plus accuracy, e.g. radius 100 m
                    // and accuracy 30 m means more than 130 m away.
                    if (!(distance > (placeItem.radius + location.accuracy)))
                        continue;
                    placeItem.lastInTime = null;
                    placeItem.lastOutTime = location.locTimeMs;
                    placeItem.insideFlag = 0L;
                    // The new state is saved before the group flags are checked, so the exit is
                    // kept even when no story event follows.
                    database.placeTable.savePlace(placeItem);
                    // only raise if group says so
                    Long groupFlags = database.groupTable.getGroupFlags(placeItem.regGroupId);
                    // No group flags means the group is unknown locally, so the place is deleted
                    // and the crossing is not reported.
                    if (groupFlags == null)
                    {
                        app.logEntry(TAG, String.format(app.locale, "OUT event: Group flags NOT FOUND for RegGroupID %d , Place %d %s will be deleted",placeItem.regGroupId,placeItem.placeId,placeItem.placeName),null,null);
                        deletePlaceLocal(placeItem.placeId);
                        continue;
                    }
                    // 12 is bits 4 and 8 together; groups lacking either still get the saved state
                    // change but no story event.
                    if (!hasAllFlags(groupFlags.intValue(), 12))
                        continue;
                    insertGroupPlaceInOutStoryEvent(placeItem);
                }
                else
                {
                    // Entering needs a distance inside the radius and an accuracy smaller than the
                    // radius, e.g. a fix with 120 m accuracy can never enter a 100 m place.
                    // Between 100 and 130 m in the earlier example, neither branch changes the
                    // state.
                    if (!(distance < placeItem.radius) || !(placeItem.radius > location.accuracy))
                        continue;
                    placeItem.lastInTime = location.locTimeMs;
                    placeItem.lastOutTime = null;
                    placeItem.insideFlag = 1L;
                    database.placeTable.savePlace(placeItem);
                    // only raise if group says so
                    Long groupFlags = database.groupTable.getGroupFlags(placeItem.regGroupId);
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
                // Reached only after a story event was attempted; skipped, deleted or unreported
                // crossings leave the result unchanged.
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

        // A negative age (a time in the future) returns the grey05 default.
        if (elapsed<0)
            return result;

        if (elapsed>172800L) // 2 days sec
            return colorWhite;

        if (elapsed>=0L)
        {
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

    public void captureDisplayMetrics(AppCompatActivity activity)
    {
        String TAG =  "Lev_ThisApplication" + ".getDisplayMetrics: ";
        // A null activity keeps the previous metrics.
        if (activity == null)
            return;
        try
        {
            DisplayMetrics metrics = new DisplayMetrics();
            // Reads the whole display size through the default display, not the window size.
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            app.displayMetrics = metrics;
        }
        catch (Exception ex)
        {
            app.logError(TAG, ex, null);
            // After a failure the metrics are null, so the callers that read them directly need a
            // later successful capture.
            app.displayMetrics = null;
        }
    }

    /** Returns the icon resource for a story event, or 0 if it has none. */
    public final int getEventIconId(DatabaseHelper.StoryEventTable.StoryEvent storyEvent)
    {
        String TAG = String.format("%s.getEventTextDrawableID: ", "Lev_ThisApplication");
        int result = 0;
        try
        {
            Long eventType = storyEvent.eventType;
            if (eventType == null) return 0;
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
                        // Battery types fill batteryPercent from the end of the text when it is
                        // null, changing the event, e.g. text "Charging 88%" gives 88. The icon is
                        // then picked from batteryResIds32 by indexForPercent for 118 and
                        // indexForLevel for 119.
                        AppLogger.ExampleMemberData.EventIconIndexer indexCalc = app.memberData.new EventIconIndexer();
                        if (storyEvent.batteryPercent==null)
                            storyEvent.batteryPercent = (long)parseBatteryPercent(storyEvent.text);
                        return colorHelper.batteryResIds32[indexCalc.indexForPercent(storyEvent.batteryPercent.intValue())];
                    }
                case 119: // 0x77
                    // battery icon by level
                    {
                        AppLogger.ExampleMemberData.EventIconIndexer indexCalc = app.memberData.new EventIconIndexer();
                        if (storyEvent.batteryPercent==null)
                            storyEvent.batteryPercent = (long)parseBatteryPercent(storyEvent.text);
                        return colorHelper.batteryResIds32[indexCalc.indexForLevel(storyEvent.batteryPercent.intValue())];
                    }
                case 120: // 0x78
                    // Type 120 looks up the emoji icon by the event's iconName, with the unknown
                    // emoji as fallback.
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
                    // Type 134 shows the member-removed icon when batteryPercent is set and the
                    // contact-removed icon when it is null.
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

    /**
     * Returns the cached active groups, or all groups when the flag is true, reading the group
     * table first when the cache is stale. The lists returned are the cached objects themselves,
     * so callers must not modify them.
     */
    public ArrayList<DatabaseHelper.GroupTable.GroupRecord> getMyActiveGroups(String ownerTag, boolean returnAlsoInactiveGroups)
    {
        String TAG = String.format("(%s).%s.getMyActiveGroupRegisterPrivacyGroups: ", ownerTag, "Lev_ThisApplication");
        // Synchronized on the application so that the cache check, reload and return happen as one
        // step for concurrent callers.
        synchronized (this)
        {
            try
            {
                // A missing list forces a reload even when groupsLoaded is true.
                if (activeGroups == null)
                    groupsLoaded = false;
                if (allGroups == null)
                    groupsLoaded = false;
                if (!groupsLoaded)
                {
                    DatabaseHelper.GroupTable.GroupRecord group;
                    ArrayList<DatabaseHelper.GroupTable.GroupRecord> _activeGroups = new ArrayList<>();
                    ArrayList<DatabaseHelper.GroupTable.GroupRecord> _allGroups = new ArrayList<>();

                    DatabaseHelper.GroupTable journeys = app.database.groupTable;
                    if(journeys != null) {
                        // Reads rows whose AmIPending column is 0, in ascending RegGroupID order,
                        // which is also the order of the ids saved below.
                        String sWhere = " (AmIPending = 0)";
                        String sOrderBy = "RegGroupID ASC";
                        Cursor cursor = journeys.query(sWhere, sOrderBy, null);
                        cursor.moveToFirst();

                        int rowCount = cursor.getCount();
                        // Only the non-empty branch writes the HasZeroGroups preference.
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
                                        StringBuilder sbGroupNames = new StringBuilder();
                                        StringBuilder sbGroupIds = new StringBuilder();
                                        for (int i = 0; i < rowCount; i++)
                                        {
                                            group = journeys.readRow(cursor);
                                            // Every row goes into allGroups; only active groups
                                            // get their link id, go into activeGroups and appear
                                            // in the name and id texts.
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
                        cursor.close();
                    }
                    // Both caches are replaced even when the table was empty or missing, so a
                    // zero-group state is cached as two empty lists.
                    this.activeGroups = _activeGroups;
                    this.allGroups = _allGroups;
                    // save Groups ID
                    savePrivacyGroups(TAG, _allGroups);
                    groupsLoaded = true;
                }
            }
            catch (Exception ex)
            {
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
     * Rebuilds myPlaces from the enabled rows of the place table and sets placesLoaded when the
     * result can be trusted.
     */
    public void loadActivePlaces()
    {
        String TAG = String.format("%s.getMyActivePlaces: ", "Lev_ThisApplication");
        try
        {
            DatabaseHelper.PlaceTable places = app.database.placeTable;
            // Without a place table neither myPlaces nor placesLoaded changes.
            if (places == null)
                return;
            DatabaseHelper.PlaceTable.PlaceRow placeItem;

            // A new list is made on every call, so callers still holding the old list keep the old
            // contents.
            myPlaces = new ArrayList<>();

            // read
            String sWhere  = " (PlaceDisabled = 0)";
            String sOrderBy = null;
            String[] args = null;

            Cursor cursor = places.select(sWhere,sOrderBy,args);
            cursor.moveToFirst();
            int rowCount = cursor.getCount();
            if (rowCount > 0)
            {
                if (!cursor.moveToFirst())
                {
                    cursor.close();
                    return;
                }
                try
                {
                    // read all rows
                    if (cursor.moveToFirst())
                    {
                        for (int i = 0; i < rowCount; i++)
                        {
                            placeItem = places.readRow(cursor);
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
                cursor.close();
            }
            else
            {
                cursor.close();
                // An empty table is accepted only when the registration expects no places
                // (placesMinMs not above 0) or the table's min and max times match the
                // registration; on a mismatch placesLoaded stays false and the next call reads
                // again.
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
     * Writes the groups as two sections: "0" followed by the ids that get this device's location,
     * then "1" followed by the rest, one per line, e.g. "0\n12\n15\n1\n20". An empty list stores
     * an empty string.
     */
    public void savePrivacyGroups(String TAG, ArrayList<DatabaseHelper.GroupTable.GroupRecord> allGroups)
    {
        TAG = String.format("%s.getMyLocationPrivacyGroups:(%s) ", "Lev_ThisApplication",TAG);
        int num = allGroups.size();
        DatabaseHelper.GroupTable.GroupRecord group;

        StringBuilder sbList0 = new StringBuilder();
        StringBuilder sbList1 = new StringBuilder();
        StringBuilder sbList_ = new StringBuilder();
        try
        {
            // needsLocationConsent is true while consent is missing; in that case every group goes
            // into section "1".
            boolean bIwannaShareMyLocation = app.needsLocationConsent();

            int iWantsToShare;
            for (int i = 0; i < num; i++)
            {
                group = allGroups.get(i);
                if (group == null)
                    continue;

                iWantsToShare = 0;

                // A group lands in section "0" only when consent is given and its flags include
                // bit 4; null flags or flags without bit 4 send it to "1". E.g. flags 5 with
                // consent go to "0", and flags 2 go to "1".
                if (group.flags!=null)
                {
                    int flags = group.flags.intValue();
                    // just check location for now
                    if (!hasAllFlags(flags, 4))
                        iWantsToShare = 1;
                }
                else
                    iWantsToShare = 1;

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
                // A newline separates the two sections only when both are present.
                if (sbList0.length()>0)
                    sbList_.append("\n");
                sbList_.append("1");
                sbList_.append(sbList1);
            }
            // Kept in memory and persisted under PrivacyGroups, which onCreate reads back at
            // startup.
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
                // Takes the three characters before the percent sign: "Battery 88%" gives " 88",
                // and "Charging 7%" gives "g 7", which becomes 7 once the letters below are
                // removed. Texts shorter than four characters throw, are logged and return 0;
                // "100%" gives 100.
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
        // The superclass receives the context returned by LocaleHelper.onAttach instead of the raw
        // one.
        super.attachBaseContext(LocaleHelper.onAttach(context, "Lev_ThisApplication".concat(".onAttach: ")));
    }

    /**
     * Appends a localized task label line to the texts of task events 201 to 203, 221 and 222,
     * e.g. "Buy milk" plus the due label for 221. Other types return the text unchanged, and an
     * exception (such as a null type) returns "".
     */
    public final String getReformedUserEventText(DatabaseHelper.StoryEventTable.StoryEvent storyEvent)
    {
        String TAG = String.format("%s.getReformedStoryEventTextTask: ", "Lev_ThisApplication");
        String storyText;
        Resources res = LocaleHelper.appContext.getResources();
        LocaleHelper.showConfigAndPrefLocale(TAG);
        try
        {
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

    public void openAppSettings(final AppCompatActivity activity)
    {
        String TAG = String.format("%s.gotoAppSettings: ", "Lev_ThisApplication");

        AppEventLogger.logEvent(app,TAG,TAG,"action gotoAppSettings",defaultLogCode);
        try
        {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // A "package:" URI with this app's package name opens its own details page in system
            // settings.
            Uri uri = Uri.fromParts("package", app.packageName, null);
            intent.setData(uri);
            // The passed activity opens the page, and the stored one only when none is passed.
            if (activity != null)
                activity.startActivity(intent);
            else
                app.activity.startActivity(intent);
        }
        catch (Exception ex)
        {
            app.logError(TAG, ex, null);
        }
    }

    public void openBatteryOptimizationSettings(AppCompatActivity activity)
    {
        String TAG = String.format("%s.gotoAppSettingsIgnoreBatteryOptimisation: ", "Lev_ThisApplication");
        // The battery optimisation settings screen exists from API 23, so older versions only log
        // the request.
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
            // Needs a non-null activity; a null one throws and is logged.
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
                // Cancels the alarm held in alarmIntent; the field itself is not cleared.
                PendingIntent pendingIntent = alarmIntent;
                if (pendingIntent != null)
                    alarmMgr.cancel(pendingIntent);
            }
        }
        catch (Exception ex)
        {
            app.logError(TAG, ex, null);
        }
    }

    /**
     * onCreate formats it with %.1f, so 4.7 appears as "Version 1.4.7" in versionText.
     */
    public static final Double appVersion = 4.7;

    /**
     * Same behavior as SendSmsRunnable, except that failures are logged through logError.
     */
    public class SendSmsTask implements Runnable
    {
        public String phoneNumber;
        public String messageText;

        public SendSmsTask(String number, String text)
        {
            phoneNumber = number;
            messageText = text;
        }

        @Override
        public void run()
        {
            String logTag = "Lev_ThisApplication".concat(".Runnable_Send_SMS.run(): ");

            try
            {
                SmsManager.getDefault().sendTextMessage(phoneNumber, null, messageText, null, null);
            }
            catch (Exception ex)
            {
                Lev_ThisApplication.this.app.logError(logTag, ex, null);
            }
        }
    }

    /**
     * Two devices are created in onCreate; currentState is also assigned to locatedDevice, whose
     * eventTimes hold the persisted warning times.
     */
    public LocatedDevice previousState;

    public LocatedDevice currentState;

    public String launchUrl = "";
    public boolean isRefreshing = false;
    public boolean isLocationEnabled = false;
    public boolean isChronopostDriver = false;
    public boolean isLaPosteDemoHubTools = false;
    public boolean isDriverApp = false;
    /**
     * onCreate sets it from the package-name flags, and always false below API 18.
     */
    public boolean hasDeviceFeature = false;
    public int colorPurple;
    public int colorTransparent;
    /**
     * Despite its name, onCreate stores the resolved age-orange color here.
     */
    public int alertCount;

    public Runnable updateRunnable;

    /**
     * Stores the URL and detail on the application, then opens the URL either through
     * getOpenFacebookIntent or as a plain VIEW intent. A missing handler throws, which is logged.
     */
    public void launchFacebook(LocaleActivity activity, String url, String detail, boolean useAppIntent)
    {
        String logTag = String.format("%s.launchFacebook: ", "Lev_ThisApplication");

        try
        {
            Lev_ThisApplication application = app;
            application.launchUrl = url;
            application.lastError = detail;
            application.lastDetailText = "";

            if (useAppIntent)
            {
                activity.startActivity(application.getOpenFacebookIntent(url));
            }
            else
            {
                activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
            }
        }
        catch (Exception ex)
        {
            app.logError(logTag, ex, null);
        }
    }

    /**
     * Builds a TLS socket factory whose key material and accepted certificates both come from one
     * bundled BKS keystore. Returns null when any step fails.
     */
    public SSLSocketFactory createSslSocketFactory()
    {
        String logTag = "Lev_ThisApplication".concat(".newSSLSocketFactory: ");

        // The same password opens the keystore and unlocks its private keys.
        char[] storePassword = keystorePassword.toCharArray();
        char[] keyPassword = keystorePassword.toCharArray();
        SSLSocketFactory factory;

        try
        {
            KeyStore keyStore = KeyStore.getInstance("BKS");

            // older Android versions need an older keystore
            int sdkVersion = Build.VERSION.SDK_INT;
            // The keystore file depends on the API level: one for 22 and later, another for 17 to
            // 21, and a third below 17.
            int storeResId = sdkVersion >= 22 ? R.raw.bks_levgatewaypg2021comodo_truststore
                    : sdkVersion >= 17 ? R.raw.bks_levgatewaypg
                    : R.raw.bks_v1_levgatewaypg;
            InputStream storeStream = context.getResources().openRawResource(storeResId);
            try
            {
                // The stream is closed in finally even when loading fails.
                keyStore.load(storeStream, storePassword);
            }
            finally
            {
                storeStream.close();
            }

            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(keyStore, keyPassword);

            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // The TrustManagerFactory is initialized with the same store, so server certificates
            // are checked against the certificates it contains.
            trustManagerFactory.init(keyStore);

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), new SecureRandom());
            factory = sslContext.getSocketFactory();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // On failure the stack trace is printed and null is returned, which onCreate stores in
            // sslFactory.
            factory = null;
        }

        return factory;
    }

    /**
     * Adds a type 153 event once per screen-off that follows a screen-on warning, giving how long
     * the screen was on.
     */
    public void checkScreenOffWarning()
    {
        String logTag = String.format("%s.CheckForScreenOffAfterWarning: ", "Lev_ThisApplication");

        // Screen OFF after warning (event type 153): screen-on and screen-off times must lie within the last 48 hours

        if (   app.registration.screenOnMs  >= (dateUtils.nowMillis() - 172800000L)
            && app.registration.screenOffMs >= (dateUtils.nowMillis() - 172800000L)
            && app.registration.screenOffMs > app.registration.screenOnMs)
        {
            long nowMs = dateUtils.nowMillis();

            // Runs only when a screen-on warning was recorded after the last screen-off warning,
            // and only for an off time newer than that warning, so each off is reported once.
            if (app.locatedDevice.eventTimes.screenOnWarningMs > app.locatedDevice.eventTimes.screenOffWarningMs)
            {
                if ((app.registration.screenOffMs > app.locatedDevice.eventTimes.screenOffWarningMs))
                {
                    long screenOffMs = app.registration.screenOffMs;
                    long screenOnMs = app.registration.screenOnMs;

                    String insertTag = String.format("%s.InsertScreenOffAfterWarningStoryEvents: ", "Lev_ThisApplication");
                    // true includes inactive groups; the flag tests below choose which of them get
                    // the event.
                    ArrayList<DatabaseHelper.GroupTable.GroupRecord> groups = app.getMyActiveGroups(insertTag, true);

                    if (groups != null)
                    {
                        // one story event per active group, skipping groups with flag 256
                        int size = groups.size();
                        for (int i = 0; i < size; i++)
                        {
                            try
                            {
                                DatabaseHelper.GroupTable.GroupRecord group = groups.get(i);
                                if (group != null)
                                {
                                    Long flags = group.flags;
                                    if (flags != null)
                                    {
                                        if (!hasFlag(flags.intValue(), 256))
                                        {
                                            DatabaseHelper.StoryEventTable.StoryEvent event = app.createStoryEvent(group.groupId);
                                            if (event != null)
                                            {
                                                event.eventTimeMs = screenOffMs;
                                                // Whole minutes plus one: on at 10:00:00 and off at
                                                // 10:20:30 gives 20 + 1 = 21.
                                                event.durationMins = (screenOffMs - screenOnMs) / 60000L + 1L;
                                                event.eventTypeId = 153L;
                                                event.description = String.format(app.formatLocale, "Screen OFF (ON %d mins)",
                                                        event.durationMins);
                                                app.database.storyEvents.insert(event, true);
                                            }
                                        }
                                    }
                                }
                            }
                            catch (Exception ex)
                            {
                                app.logError(insertTag, ex, null);
                                // An exception stops the events for the remaining groups, but the
                                // off time is still recorded below.
                                break;
                            }
                        }

                        try
                        {
                            // Persisted under Event_ScreenOffAfterWarning_ms so the same off is
                            // not reported again after a restart.
                            app.locatedDevice.eventTimes.screenOffWarningMs = screenOffMs;
                            SharedPreferences.Editor editor = app.prefs.edit();
                            editor.putLong("Event_ScreenOffAfterWarning_ms", app.locatedDevice.eventTimes.screenOffWarningMs);
                            editor.commit();
                        }
                        catch (Exception ex)
                        {
                            app.logError(insertTag, ex, null);
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds a type 152 event 15 minutes after the screen turned on, once per screen-on, while the
     * screen is still on.
     */
    public void checkScreenOnWarning()
    {
        String logTag = String.format("%s.CheckForScreenOnWarning: ", "Lev_ThisApplication");

        // Screen ON warning (event type 152), 15 minutes after the screen was turned on

        if (   app.registration.screenOnMs  >= (dateUtils.nowMillis() - 172800000L)
            && app.registration.screenOnMs > app.registration.screenOffMs)
        {
            // E.g. screen on at 09:00 gives a warning time of 09:15; before that moment nothing is
            // added.
            long screenOnWarningMs = (app.registration.screenOnMs + (15 * 60000L));
            long nowMs = dateUtils.nowMillis();

            if (screenOnWarningMs <= nowMs)
            {
                // A warning time already recorded is not repeated, so one screen-on gives at most
                // one event.
                if (screenOnWarningMs > app.locatedDevice.eventTimes.screenOnWarningMs)
                {
                    long screenOnMs = app.registration.screenOnMs;

                    String insertTag = String.format("%s.InsertScreenOnWarningStoryEvents: ", "Lev_ThisApplication");
                    ArrayList<DatabaseHelper.GroupTable.GroupRecord> groups = app.getMyActiveGroups(insertTag, true);

                    if (groups != null)
                    {
                        // one story event per active group, skipping groups with flag 256
                        int size = groups.size();
                        for (int i = 0; i < size; i++)
                        {
                            try
                            {
                                DatabaseHelper.GroupTable.GroupRecord group = groups.get(i);
                                if (group != null)
                                {
                                    Long flags = group.flags;
                                    if (flags != null)
                                    {
                                        if (!hasFlag(flags.intValue(), 256))
                                        {
                                            DatabaseHelper.StoryEventTable.StoryEvent event = app.createStoryEvent(group.groupId);
                                            if (event != null)
                                            {
                                                event.eventTimeMs = screenOnWarningMs;
                                                // Always 15, because the warning time is exactly 15
                                                // minutes after the screen-on time.
                                                event.durationMins = (screenOnWarningMs - screenOnMs) / 60000L;
                                                event.eventTypeId = 152L;
                                                event.description = String.format(app.formatLocale, "Screen ON %d mins", event.durationMins);
                                                app.database.storyEvents.insert(event, true);
                                            }
                                        }
                                    }
                                }
                            }
                            catch (Exception ex)
                            {
                                app.logError(insertTag, ex, null);
                                break;
                            }
                        }

                        try
                        {
                            // Persisted under Event_ScreenOnWarning_ms; checkScreenOffWarning
                            // compares it with the last off warning.
                            app.locatedDevice.eventTimes.screenOnWarningMs = screenOnWarningMs;
                            SharedPreferences.Editor editor = app.prefs.edit();
                            editor.putLong("Event_ScreenOnWarning_ms", app.locatedDevice.eventTimes.screenOnWarningMs);
                            editor.commit();
                        }
                        catch (Exception ex)
                        {
                            app.logError(insertTag, ex, null);
                        }
                    }
                }
            }
            else
            {
                long minsScreenOn = dateUtils.millisSince(app.registration.screenOnMs) / 60000L;
            }
        }
    }

    /**
     * Runs a deep root scan, stores the verdict in isDebug and returns it. Exceptions are
     * swallowed, leaving isDebug as it was.
     */
    public boolean checkRootStatus(String logCaller)
    {
        String logTag = String.format("%s.rootCheck: (%s) ", "Lev_ThisApplication", logCaller);

        try
        {
            RootDetector detector = new RootDetector(LocaleHelper.appContext);

            detector.deepScan = true;
            // timeoutSeconds is static, so this 5-second limit applies to every detector, not just
            // this one.
            RootSettings.timeoutSeconds = 5;

            app.isDebug = detector.detect();
            if (app.isDebug)
            {
                app.logMessage(logTag, "Device is ROOTED", null, null);
            }
        }
        catch (Exception ex)
        {
        }

        return app.isDebug;
    }

    /**
     * Schedules one wake-up broadcast to Lev_AlarmReceiver at now plus the registration interval,
     * replacing any previous alarm.
     */
    public void setAlarm()
    {
        String logTag = "Lev_ThisApplication".concat(".setAlarm: ");

        try
        {
            // Cancelling first leaves at most one pending alarm.
            cancelAlarm();

            AlarmManager m_alarmMgr = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);

            Intent intent = new Intent(this, Lev_AlarmReceiver.class);
            // Request code 0 and flags 0 make an equal intent resolve to the same PendingIntent
            // that cancelAlarm cancels.
            alarmIntent = PendingIntent.getBroadcast(this, 0, intent, 0);

            long triggerTimeOffset = app.registration.alarmIntervalMs;

            // with the override, intervals under five minutes fall back to the fallback interval
            if (app.registration.intervalOverride)
            {
                // With the override on, intervals under 300000 ms (5 minutes) use the fallback
                // interval, e.g. 120000 ms is replaced.
                if (triggerTimeOffset < 300000L)
                {
                    triggerTimeOffset = app.registration.fallbackIntervalMs;
                }
            }

            if (Build.VERSION.SDK_INT >= 23)
            {
                app.powerManager.isIgnoringBatteryOptimizations(app.installedPackage);

                // From API 23 this alarm also fires while the device is in Doze idle.
                m_alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, (System.currentTimeMillis() + triggerTimeOffset), alarmIntent);
            }
            else if (Build.VERSION.SDK_INT >= 19)
            {
                // From API 19 plain set may be batched, so setExact keeps the trigger time exact.
                m_alarmMgr.setExact(AlarmManager.RTC_WAKEUP, (System.currentTimeMillis() + triggerTimeOffset), alarmIntent);
            }
            else
            {
                m_alarmMgr.set(AlarmManager.RTC_WAKEUP, (System.currentTimeMillis() + triggerTimeOffset), alarmIntent);
            }
        }
        catch (Exception ex)
        {
            app.logError(logTag, ex, null);
        }
    }

    @Override
    public void onCreate()
    {
        // The superclass setup runs before any field here is read or written.
        super.onCreate();

        String logTag = "Lev_ThisApplication".concat(".onCreate: ");

        Context appContext = LocaleHelper.appContext;
        Resources appResources = appContext.getResources();

        LocaleHelper.getPrefLocale(logTag);

        // This locale drives the number and text formatting that uses app.locale across the class.
        app.locale = LocaleHelper.getPrefLocale(logTag);
        app.language = app.locale.getLanguage();
        app.country = app.locale.getCountry();

        new NotificationHelper(this, app);

        try
        {
            LocaleHelper.checkConfigLocale(logTag);

            if (Build.VERSION.SDK_INT >= 24)
            {
                // Installs a VM policy with no checks enabled, replacing the default one.
                StrictMode.VmPolicy.Builder viewPolicyBuilder = new StrictMode.VmPolicy.Builder();
                StrictMode.setVmPolicy(viewPolicyBuilder.build());
            }

            // The root check runs before sockets, preferences and databases are set up.
            app.checkRootStatus(logTag);

            // Both socket factories are built once here; sslFactory is null if the keystore could
            // not be loaded.
            sslFactory = createSslSocketFactory();
            socketFactory = getSocketFactory();

            app.newGroupCount = app.getPrefInt("NewGroupCount", app.newGroupCount);
            app.hasZeroGroups = app.getPrefBool("HasZeroGroups", true);
            app.isFirstDataUpdate = app.getPrefBool("FirstDataUpdate", app.isFirstDataUpdate);
            app.hasClickedMembers = app.getPrefBool("FirstClickMembers", app.hasClickedMembers);
            app.hasClickedStory = app.getPrefBool("FirstClickStory", app.hasClickedStory);
            app.hasClickedMap = app.getPrefBool("FirstClickMap", app.hasClickedMap);
            app.hasClickedContacts = app.getPrefBool("FirstClickContacts", app.hasClickedContacts);
            app.hasClickedSensors = app.getPrefBool("FirstClickSensors", app.hasClickedSensors);
            app.hasClickedTasks = app.getPrefBool("FirstClickTasks", app.hasClickedTasks);

            app.lastTermsOfServiceVersion = app.getPrefInt("LastTermsOfService", app.lastTermsOfServiceVersion);
            app.lastPrivacyPolicyVersion = app.getPrefInt("LastPrivacyPolicy", app.lastPrivacyPolicyVersion);

            app.acceptedTermsVersion = app.getPrefInt("tbLastTermsOfService", app.acceptedTermsVersion);
            app.acceptedPrivacyVersion = app.getPrefInt("tbLastPrivacyPolicy", app.acceptedPrivacyVersion);

            // Note the field mapping: endTime holds the privacy consent time, lastEventTime the
            // location consent time, lastAlertTime the terms denial time, lastLoadTime the
            // location denial time, and intervalMillis the no-public-tracks time.
            app.lastTermsOfServiceConsentMs = app.getPrefLong("LastTermsOfServiceConsent_ms", app.lastTermsOfServiceConsentMs);
            app.endTime = app.getPrefLong("LastPrivacyPolicyConsent_ms", app.endTime);
            app.lastEventTime = app.getPrefLong("LastLocationConsent_ms", app.lastEventTime);

            app.lastAlertTime = app.getPrefLong("LastTermsOfServiceDeny_ms", app.lastAlertTime);
            app.lastPrivacyPolicyDenyMs = app.getPrefLong("LastPrivacyPolicyDeny_ms", app.lastPrivacyPolicyDenyMs);
            app.lastLoadTime = app.getPrefLong("LastLocationDeny_ms", app.lastLoadTime);
            app.lastNetworkProblemMs = app.getPrefLong("LastNetworkProblem_ms", app.lastNetworkProblemMs);
            app.intervalMillis = app.getPrefLong("LastMapNoPublicTracks_ms", app.intervalMillis);
            app.lastClientTaskTemplateDeleteMs = app.getPrefLong("ClientTaskTemplateLastDelete_ms", app.lastClientTaskTemplateDeleteMs);

            previousState = new LocatedDevice();
            currentState = new LocatedDevice();

            locatedDevice = currentState;

            // Restores the last first-motion and screen warning times, which the screen warning
            // checks compare against so nothing is repeated after a restart.
            locatedDevice.eventTimes.firstMotionTodayMs = app.getPrefLong("Event_FirstMotionToday_ms", 0L);
            locatedDevice.eventTimes.screenOnWarningMs = app.getPrefLong("Event_ScreenOnWarning_ms", 0L);
            locatedDevice.eventTimes.screenOffWarningMs = app.getPrefLong("Event_ScreenOffAfterWarning_ms", 0L);

            locatedDevice.batteryInfo.prevBatPercent = app.getPrefInt("prev_bat_percent", 0);
            locatedDevice.batteryInfo.prevBatStatus = app.getPrefInt("prev_bat_status", 0);

            registration.screenOnMs = app.getPrefLong("ScreenOn_ms", 0L);
            registration.screenOffMs = app.getPrefLong("ScreenOff_ms", 0L);
            registration.userPresentMs = app.getPrefLong("UserPresent_ms", 0L);

            app.dbReady = app.getPrefBool("isUnitsKilometersPerHour", app.dbReady);
            app.isUnitsMilesPerHour = app.getPrefBool("isUnitsMilesPerHour", app.isUnitsMilesPerHour);
            app.isExpired = app.getPrefBool("isUnitsMetric", app.isExpired);
            app.isSelected = app.getPrefBool("isUnitsMilesMeters", app.isSelected);
            app.isHighlighted = app.getPrefBool("isUnitsMilesYards", app.isHighlighted);
            app.isMuted = app.getPrefBool("isUnitsMilesFeet", app.isMuted);
            app.isLocked = app.getPrefBool("isUnitsCelsius", app.isLocked);
            app.isHidden = app.getPrefBool("isUnitsFahrenheit", app.isHidden);

            app.appId = appResources.getString(R.string.app_id);

            currentState.initialize();

            int applicationID = getApplicationInfo().uid;
            packageName = getPackageName();
            // The status notification id becomes the application uid instead of 42.
            notificationId = getApplicationInfo().uid;

            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            installedPackage = pInfo.packageName;
            versionCode = pInfo.versionCode;
            versionName = pInfo.versionName;
        }
        catch (Exception ex)
        {
            app.logError(logTag, ex, null);
        }

        // Built after the try block so the notification actions exist even when preference loading
        // failed.
        ackGroupAction = String.format("%s.LevAction_AckGroup", app.getPackageName());
        String.format("%s.LevAction_OpenApp", app.getPackageName());
        openGroupStoryAction = String.format("%s.LevAction_OpenApp_GroupStory", app.getPackageName());

        String groupKey = packageKey = packageName;

        registration.groupId = resolveGroupId(groupKey, 0L);

        appName = String.format("%s", getString(R.string.app_name));

        // Each of these flags is true only in the build whose installed package name matches its
        // literal.
        isConnected = installedPackage.equals("com.torrenia.mobility.trustedwellbeing");
        isRefreshing = installedPackage.equals("com.torrenia.mobility.trustedelderlycare");
        isDialogOpen = installedPackage.equals("com.torrenia.mobility.trustedlocationaid");
        isLevMobility = installedPackage.equals("com.torrenia.mobility.levmobility");
        isAlertShown = installedPackage.equals("com.torrenia.mobility.grouptracker");
        isLoggedIn = installedPackage.equals("com.torrenia.mobility.serviceimprovement");
        if (installedPackage.equals("com.torrenia.mobility.chronopostdriver"))
        {
            isChronopostDriver = true;
            isLocationEnabled = true;
            isDriverApp = true;
        }
        else
        {
            isChronopostDriver = false;
            isLocationEnabled = installedPackage.equals("com.torrenia.mobility.trustedtransport");
            isDriverApp = false;
        }

        // Depends on flags set just above, so it must stay after them.
        isReady = (app.isLoggedIn || app.isAlertShown || app.isLocationEnabled);

        isLaPosteDemoHubTools = installedPackage.equals("com.torrenia.mobility.lapostedemo.hubtools");

        if (isLaPosteDemoHubTools)
        {
            isDriverApp = true;
        }

        if (Build.VERSION.SDK_INT < 18)
        {
            hasDeviceFeature = false;
        }
        else
        {
            hasDeviceFeature = isLocationEnabled || isAlertShown || isConnected || isRefreshing || isDialogOpen || isLoggedIn;
        }

        // The nested assignment first sets defaultStartUrl to the resource default, then the
        // stored preference, if any, replaces it.
        defaultStartUrl = getPrefString("DefaultStartURL", defaultStartUrl = appContext.getString(R.string.default_start_url));

        buildDate = "2022-01-17 11:06";
        versionText = String.format(app.formatLocale, "Version 1.%.1f - %s", appVersion, "2022-01-17 11:06");

        new LocaleHelper();
        colorHelper = new ImageHelper(this);
        networkHelper = new TaskHelper(this);
        dataHelper = new TrackingDatabase(this);
        trackingDatabase = dataHelper;
        // The database helper is created here, so getMyActiveGroups, loadActivePlaces and every
        // table access must come after this point.
        database = new DatabaseHelper(this);

        try
        {
            registration.registered = getPrefBool("IsRegistered", registration.registered);

            // A stored value that is not a number throws here and jumps to the catch, skipping
            // groups, places, the alarm and the color fields below.
            Long.parseLong(getPrefString("RegDeviceKey", "-1"));
            Integer.parseInt(getPrefString("RegDeviceID", "-1"));
            Integer.parseInt(getPrefString("RegLatitude", "0"));
            Integer.parseInt(getPrefString("RegLongitude", "0"));
            Long.parseLong(getPrefString("RegLocTime_ms", "0"));

            registration.countryGroupId = getPrefInt("CountryGroupID", 0);

            registration.tutorGroupId = getPrefInt("TutorGroupID", 0);
            registration.tutorTmmId = getPrefInt("Tutor_TMM_ID", 0);
            registration.tutorMemberLabel = getPrefString("TutorMemberLabel", "");

            locatedDevice.deviceName = getPrefString("DeviceName", "");
            locatedDevice.deviceLabel = getPrefString("DeviceLabel", "");
            locatedDevice.defaultDeviceLabel = getPrefString("MyDefaultDeviceLabel", "");

            myActiveGroupIds = getPrefString("MyActiveGroupIDs", myActiveGroupIds);
            privacyGroups = getPrefString("PrivacyGroups", privacyGroups);

            // Reads the group table into defaultGroup, then refreshes that table.
            app.registration.defaultGroup = app.database.groupTable.getAll(null);
            app.database.groupTable.refresh();

            AppLogger.loggingEnabled = true;

            connectionFlags = new ConnectionFlags();

            // isBusy still holds its initial true here, so transactional is always set.
            if (this.isBusy)
            {
                connectionFlags.transactional = true;
            }
            // the task sync lock (LevDbSync.syncTasks) starts free
            this.isBusy = false;

            connectionFlags.gatewayEnabled = true;

            // Settings load first, then places, then groups; the group load also writes the
            // privacy groups.
            refreshSettings();
            loadActivePlaces();
            getMyActiveGroups(logTag, false);

            app.database.placeCache.places = app.database.placeCache.loadPlaces();
            app.database.storyEvents.lastSyncMs = app.database.storyEvents.readLatest();

            // Start clocks are taken again once setup is done.
            startElapsedMs = SystemClock.elapsedRealtime();
            startUptimeMs = SystemClock.uptimeMillis();

            // The alarm is scheduled after the registration data is loaded, because its interval
            // comes from there.
            setAlarm();

            ColorResolver.resolve(appContext, R.color.white_overlay);
            colorWhite = ColorResolver.resolve(appContext, R.color.white);
            ColorResolver.resolve(appContext, R.color.royalblue);
            colorTransparent = ColorResolver.resolve(appContext, R.color.transparent);
            ColorResolver.resolve(appContext, R.color.black_overlay11);
            ColorResolver.resolve(appContext, R.color.black_overlay33);
            ColorResolver.resolve(appContext, R.color.deptextblue);
            ColorResolver.resolve(appContext, R.color.arrtextorange);
            ColorResolver.resolve(appContext, R.color.errtextred);
            ColorResolver.resolve(appContext, R.color.white);
            ColorResolver.resolve(appContext, R.color.white2);
            colorYellow = ColorResolver.resolve(appContext, R.color.yellow1);
            ColorResolver.resolve(appContext, R.color.purple1);
            colorPurple = ColorResolver.resolve(appContext, R.color.purple2);
            ColorResolver.resolve(appContext, R.color.grey02);
            ColorResolver.resolve(appContext, R.color.promptcyan);
            // Age colors for getStatusForDuration; they stay 0 if an earlier step in this block
            // threw.
            colorAgeBlue = ColorResolver.resolve(appContext, R.color.age_blue);
            colorAgeGreen = ColorResolver.resolve(appContext, R.color.age_green);
            alertCount = ColorResolver.resolve(appContext, R.color.age_orange);
            colorAgeRed = ColorResolver.resolve(appContext, R.color.age_red);
            colorGrey05 = ColorResolver.resolve(appContext, R.color.grey05);
        }
        catch (Exception ex)
        {
            // the message is built and the error is logged
            String.format("%s Exception: %s", logTag, ex.getMessage());
            app.logError(logTag, ex, null);
            synchronized (dateUtils)
            {
            }
        }
    }

    /**
     * Formats a distance given in kilometres in the chosen unit, with whole numbers truncated.
     * Returns "" for null or when no unit flag is set.
     */
    public String getDistance(Resources resources, Double distance) {
        if (distance == null) return "";

        if (app.isExpired)
            // Metric
            if (distance < 1) {
                // Metric: 0.4567 km gives "456 m" and 2.9 km gives "2 km".
                int distanceMeters = (int) (distance * 1000);

                return String.format(app.locale, "%d %s",
                        distanceMeters,
                        resources.getString(R.string.units_dist_m));

            } else {
                int distanceKms = distance.intValue();

                return String.format(app.locale, "%d %s",
                        distanceKms,
                        resources.getString(R.string.units_dist_km));
            }
        else if (app.isSelected) {
            // Miles-and-metres mode converts to miles, then back to metres below one mile: 1.2 km
            // gives 0.7456 mi, then 1199 m, because the round trip lands just under 1200 before
            // truncation.
            distance = distance * 0.62137119; // convert km to miles

            // metres or miles?
            if (distance < 1) {
                // metres
                int distanceMeters = (int) (distance * 1609.3439485009937);

                return String.format(app.locale, "%d %s",
                        distanceMeters,
                        resources.getString(R.string.units_dist_m));
            } else {
                int distanceMiles = distance.intValue();

                return String.format(app.locale, "%d %s",
                        distanceMiles,
                        resources.getString(R.string.units_dist_mi));
            }
        } else {
            // Imperial
            if (app.isMuted) {
                // Feet mode: 0.5 km is 0.3107 mi, which gives 1640 ft; 2 km is 1.24 mi, which
                // gives "1 mi".
                distance = distance * 0.62137119; // convert km to miles

                // feet or miles?
                if (distance < 1) {
                    // feet

                    int distanceFeet = (int) (distance * 5280);

                    return String.format(app.locale, "%d %s",
                            distanceFeet,
                            resources.getString(R.string.units_dist_ft));
                } else {
                    int distanceMiles = distance.intValue();

                    return String.format(app.locale, "%d %s",
                            distanceMiles,
                            resources.getString(R.string.units_dist_mi));
                }
            } else if (app.isHighlighted) {
                // Yards mode: 0.5 km is 0.3107 mi, which gives 546 yd.
                distance = distance * 0.62137119; // convert km to miles

                // yards or miles?
                if (distance < 1) {
                    // yards

                    int distanceYards = (int) (distance * 1760);

                    return String.format(app.locale, "%d %s",
                            distanceYards,
                            resources.getString(R.string.units_dist_yd));
                } else {
                    int distanceMiles = distance.intValue();

                    return String.format(app.locale, "%d %s",
                            distanceMiles,
                            resources.getString(R.string.units_dist_mi));
                }
            } else
                return "";
        }
    }

    /**
     * formatString needs a number slot followed by a text slot, e.g. "%d %s". Metric and
     * miles-metres modes keep metres; feet turn 100 m into 328 ft and yards turn it into 109 yd.
     */
    public String getDistanceByUnits(Resources resources, String formatString, int distanceMetres) {
        if (app.isExpired || app.isSelected) {
            return String.format(formatString, distanceMetres, resources.getString(R.string.units_dist_m));
        } else {
            if (app.isMuted) {
                return String.format(formatString, (int) (distanceMetres * 3.28084), resources.getString(R.string.units_dist_ft));
            } else if (app.isHighlighted) {
                return String.format(formatString, (int) (distanceMetres * 1.0936133333333333), resources.getString(R.string.units_dist_yd));
            } else
                return "";
        }
    }

    /**
     * Builds an arrival text: a future time shows the time, the separator and "(in span)"; a past
     * or current time shows "due time", the separator and "(late span)". gotoTime must be
     * non-null.
     */
    public String getETAtext(Resources resources, Long gotoTime, String eta_pause) {
        String cs = this.getClass().getSimpleName();
        String methodName = "getETAtext";
        String ces = String.format("%s.%s: ", cs, methodName);

        StringBuilder sbEta = new StringBuilder();

        long currentTime = dateUtils.millisNow();

        // A time equal to now takes the past branch.
        if (gotoTime > currentTime) {
            // more than a week ahead shows the date, otherwise the day and time
            if (gotoTime - currentTime > 604800000L) {
                sbEta.append(String.format("%s", dateUtils.formatDate(gotoTime, "EEE dd MMM")));
            } else {
                sbEta.append(String.format("%s", dateUtils.formatDate(gotoTime, "EEE HH:mm")));
            }

            sbEta.append(eta_pause);

            sbEta.append((String.format("(%s %s)",
                    resources.getString(R.string.goto_in),
                    dateUtils.howLongSpanText(currentTime, gotoTime))));
        } else {
            if (currentTime - gotoTime > 604800000L) {
                sbEta.append(String.format("%s %s",
                        resources.getString(R.string.goto_due),
                        dateUtils.formatDate(gotoTime, "EEE dd MMM")));

            } else {
                sbEta.append(String.format("%s %s",
                        resources.getString(R.string.goto_due),
                        dateUtils.formatDate(gotoTime, "EEE HH:mm")));
            }

            sbEta.append(eta_pause);

            sbEta.append((String.format("(%s %s)",
                    resources.getString(R.string.goto_late),
                    dateUtils.howLongSpanText(gotoTime, currentTime))));
        }

        return sbEta.toString();
    }

    public Intent getOpenFacebookIntent(String facebookUrl) {
        // Returns a VIEW intent whose data is the first URI some installed activity can handle,
        // falling back to the plain web URL.
        PackageManager packageManager = app.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_VIEW);

        // Plan A: open Facebook app ( #is installed and can open it )
        intent.setData(Uri.parse("fb://facewebmodal/f?href=" + facebookUrl));
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (list.size() <= 0) {
            // Plan B: open the page in the Facebook app
            intent.setData(Uri.parse("fb://page/" + facebookUrl.replace("https://www.facebook.com/", "")));
            list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

            if (list.size() <= 0) {
                // Plan C: open the plain URL
                intent.setData(Uri.parse(facebookUrl));
            }
        }

        return intent;
    }

    /**
     * Returns one screen side in scaled pixels: the shorter side when the setting is Landscape,
     * the longer side otherwise. E.g. 1080x1920 at scaledDensity 2.625 gives 411 or 731.
     * displayMetrics must be set.
     */
    public int getScreenSizeInDP() {
        int wDP, hDP;

        if (app.isLandscapeSetting()) {
            // scaledDensity includes the user's font scale, so a larger font setting gives smaller
            // results.
            if (app.displayMetrics.widthPixels >= app.displayMetrics.heightPixels)
                wDP = (int) ((float) app.displayMetrics.heightPixels / app.displayMetrics.scaledDensity);
            else
                wDP = (int) ((float) app.displayMetrics.widthPixels / app.displayMetrics.scaledDensity);
        } else {
            if (app.displayMetrics.widthPixels <= app.displayMetrics.heightPixels)
                wDP = (int) ((float) app.displayMetrics.heightPixels / app.displayMetrics.scaledDensity);
            else
                wDP = (int) ((float) app.displayMetrics.widthPixels / app.displayMetrics.scaledDensity);
        }

        return wDP;
    }

    /**
     * Builds the localized display text of a story event from its type, mostly as the heading, a
     * newline and a label. Some cases write back into the event: battery types fill value, and
     * type 137 replaces message.
     */
    public String getReformedStoryEventText(StoryEventTable.StoryEvent sev) {
        String ces = String.format("%s.getReformedStoryEventText: ", this.getClass().getSimpleName());

        // An event whose type is not set yet (a new event being built) has no case either.
        if (sev.eventType == null) return sev.message;
        int eventCode = sev.eventType.intValue();
        // Types 200 to 299 are user and task events, so getReformedUserEventText words them.
        if (eventCode >= 200 && eventCode <= 299) { // user events have their own texts
            return getReformedUserEventText(sev);
        }

        String eventText = "";

        Resources resources = LocaleHelper.appContext.getResources();

        LocaleHelper.showConfigAndPrefLocale(ces);

        switch (eventCode) {
            case 114:
                try {
                    eventText = String.format("%s\n%s %s", sev.heading, resources.getString(R.string.story_event_arrived), sev.placeName);
                } catch (Exception e) {
                    app.logException(ces, e);
                }
                break;
            case 115:
                try {
                    eventText = String.format("%s\n%s %s", sev.heading, resources.getString(R.string.story_event_departed), sev.placeName);
                } catch (Exception e) {
                    app.logException(ces, e);
                }
                break;
            case 116:
                try {
                    eventText = String.format("%s\n%s %s", sev.heading, resources.getString(R.string.story_event_panic), resources.getString(R.string.story_event_on));
                } catch (Exception e) {
                    app.logException(ces, e);
                }
                break;
            case 117:
                try {
                    eventText = String.format("%s\n%s %s", sev.heading, resources.getString(R.string.story_event_panic), resources.getString(R.string.story_event_off));
                } catch (Exception e) {
                    app.logException(ces, e);
                }
                break;
            case 118:
                try {
                    // A missing value is read from the end of the message and stored on the event,
                    // e.g. "Battery 7%" gives 7, shown as " 7%" through %2d.
                    if (sev.value == null)
                        sev.value = (long) parseBatteryPercent(sev.message);
                    eventText = String.format(app.locale, "%s\n%s %2d%%", sev.heading, resources.getString(R.string.story_event_lowbattery), sev.value.intValue());
                } catch (Exception e) {
                    app.logException(ces, e);
                }
                break;
            case 119:
                try {
                    if (sev.value == null)
                        sev.value = (long) parseBatteryPercent(sev.message);

                    eventText = String.format(app.locale, "%s\n%s %2d%%", sev.heading, resources.getString(R.string.story_event_charging), sev.value.intValue());
                } catch (Exception e) {
                    app.logException(ces, e);
                }
                break;
            case 120:
                try {
                    eventText = "";

                    // useStatusLabel chooses between the status wording and the emoji wording for
                    // type 120.
                    if (app.useStatusLabel)
                        eventText = String.format("%s\n%s", sev.heading, resources.getString(R.string.story_event_status));
                    else
                        eventText = String.format("%s\n%s", sev.heading, resources.getString(R.string.story_event_emoji));
                } catch (Exception e) {
                    app.logException(ces, e);
                }
                break;
            case 121:
                try {
                    eventText = "";

                    // With message metadata and a sender, own messages name the recipient
                    // ("heading says to @Ann") and others name the sender ("@Bob says"). With
                    // metadata but no sender the text stays "".
                    if (sev.messageMeta != null) {
                        if (sev.senderId != null) {
                            if (sev.senderId.equals(sev.ownUserId)) {
                                if (sev.recipientName == null) {
                                    if (sev.heading == null)
                                        eventText = String.format("%s", sev.message);
                                    else
                                        eventText = String.format("%s %s\n%s", sev.heading, resources.getString(R.string.story_event_says), sev.message);
                                } else {
                                    if (sev.heading == null)
                                        eventText = String.format("%s @%s\n%s", resources.getString(R.string.story_event_to), sev.recipientName, sev.message);
                                    else
                                        eventText = String.format("%s %s %s @%s\n%s", sev.heading, resources.getString(R.string.story_event_says), resources.getString(R.string.story_event_to), sev.recipientName, sev.message);
                                }
                            } else {
                                if (sev.senderName == null) {
                                    if (sev.heading == null)
                                        eventText = String.format("%s", sev.message);
                                    else
                                        eventText = String.format("%s %s\n%s", sev.heading, resources.getString(R.string.story_event_says), sev.message);
                                } else
                                    eventText = String.format("@%s %s\n%s", sev.senderName, resources.getString(R.string.story_event_says), sev.message);
                            }
                        }
                    } else {
                        if (sev.heading == null) {
                            eventText = String.format("%s", sev.message);
                        } else
                            eventText = String.format("%s %s\n%s", sev.heading, resources.getString(R.string.story_event_says), sev.message);
                    }
                } catch (Exception e) {
                    app.logException(ces, e);
                }
                break;
            case 191:
                try {
                    eventText = "";

                    // Same rules as type 121 but using altHeading, and without metadata the
                    // heading and message are joined without the "says" label.
                    if (sev.messageMeta != null) {
                        if (sev.senderId != null) {
                            if (sev.senderId.equals(sev.ownUserId)) {
                                if (sev.recipientName == null) {
                                    if (sev.altHeading == null)
                                        eventText = String.format("%s", sev.message);
                                    else
                                        eventText = String.format("%s %s\n%s", sev.altHeading, resources.getString(R.string.story_event_says), sev.message);
                                } else {
                                    if (sev.altHeading == null)
                                        eventText = String.format("%s @%s\n%s", resources.getString(R.string.story_event_to), sev.recipientName, sev.message);
                                    else
                                        eventText = String.format("%s %s %s @%s\n%s", sev.altHeading, resources.getString(R.string.story_event_says), resources.getString(R.string.story_event_to), sev.recipientName, sev.message);
                                }
                            } else {
                                if (sev.senderName == null) {
                                    if (sev.altHeading == null)
                                        eventText = String.format("%s", sev.message);
                                    else
                                        eventText = String.format("%s %s\n%s", sev.altHeading, resources.getString(R.string.story_event_says), sev.message);
                                } else
                                    eventText = String.format("@%s %s\n%s", sev.senderName, resources.getString(R.string.story_event_says), sev.message);
                            }
                        }
                    } else {
                        if (sev.altHeading == null) {
                            eventText = String.format("%s", sev.message);
                        } else
                            eventText = String.format("%s\n%s", sev.altHeading, sev.message);
                    }
                } catch (Exception e) {
                    app.logException(ces, e);
                }
                break;
            case 112:
                try {
                    eventText = String.format("%s\n%s", sev.heading, resources.getString(R.string.story_event_facedown));
                } catch (Exception e) {
                    app.logException(ces, e);
                }
                break;
            case 113:
                try {
                    eventText = String.format("%s\n%s", sev.heading, resources.getString(R.string.story_event_notfacedown));
                } catch (Exception e) {
                    app.logException(ces, e);
                }
                break;
            case 123:
                try {
                    eventText = String.format("%s\n%s", sev.heading, resources.getString(R.string.story_event_openedthisapp));
                } catch (Exception e) {
                    app.logException(ces, e);
                }
                break;
            case 124:
                try {
                    eventText = String.format("%s\n%s", sev.heading, resources.getString(R.string.story_event_closedthisapp));
                } catch (Exception e) {
                    app.logException(ces, e);
                }
                break;
            case 125:
                try {
                    eventText = String.format("%s\n%s", sev.heading, resources.getString(R.string.story_event_stoppedthisapp));
                } catch (Exception e) {
                    app.logException(ces, e);
                }
                break;
            case 126:
                try {

                    if (sev.value == null)
                        eventText = String.format("%s\n%s %s", sev.heading, resources.getString(R.string.story_event_goto), sev.placeName);
                    else {

                        long timeNow = dateUtils.millisNow();

                        long gotoTime = sev.value;

                        String timeInfo = "";

                        // Goto times more than 7 days ahead show the date, more than 24 hours
                        // ahead the weekday and time, and anything nearer (or past) the time only.
                        if (gotoTime - timeNow > dateUtils.daysToMillis(7L))
                            timeInfo = String.format("%s", dateUtils.formatDate(gotoTime, "EEE dd MMM"));
                        else if (gotoTime - timeNow > dateUtils.hoursToMillis(24L))
                            timeInfo = String.format("%s", dateUtils.formatDate(gotoTime, "EEE HH:mm"));
                        else
                            timeInfo = String.format("%s", dateUtils.formatDate(gotoTime, "HH:mm"));

                        eventText = String.format("%s\n%s %s\n%s %s", sev.heading, resources.getString(R.string.story_event_goto), sev.placeName, resources.getString(R.string.story_event_eta), timeInfo);
                    }
                } catch (Exception e) {
                    app.logException(ces, e);
                }
                break;
            case 151:
                try {
                    eventText = String.format("%s\n%s", sev.heading, resources.getString(R.string.story_event_firstmotion_today));
                } catch (Exception e) {
                    app.logException(ces, e);
                }
                break;
            case 129:
                try {
                    if (sev.value == null)
                        eventText = String.format("%s\n%s", sev.heading, resources.getString(R.string.story_event_contactlost));
                    else {
                        // A last-contact value of 0 reads "never"; any other value is formatted as
                        // a relative time.
                        if (sev.value == 0)
                            eventText = String.format("%s\n%s %s", sev.heading, resources.getString(R.string.story_event_lastcontact), resources.getString(R.string.story_event_never));
                        else {
                            eventText = String.format("%s\n%s %s", sev.heading, resources.getString(R.string.story_event_lastcontact), dateUtils.formatSmartTimeWithFuturePhrase(sev.value, sev.timeContext, ""));
                        }
                    }
                } catch (Exception e) {
                    app.logException(ces, e);
                }
                break;
            case 130:
                try {
                    eventText = String.format("%s\n%s", sev.heading, resources.getString(R.string.story_event_contactresumed));
                } catch (Exception e) {
                    app.logException(ces, e);
                }
                break;
            case 131:
                try {
                    if (app.useUserLabels) {
                        eventText = String.format("%s\n%s", sev.heading, resources.getString(R.string.story_event_userpending));
                    } else {
                        eventText = String.format("%s\n%s", sev.heading, resources.getString(R.string.story_event_memberpending));
                    }
                } catch (Exception e) {
                    app.logException(ces, e);
                }
                break;
            case 132:
                try {
                    if (app.useUserLabels) {
                        eventText = String.format("%s\n%s\n%s", sev.heading, resources.getString(R.string.story_event_userdenied), sev.subjectName);
                    } else {
                        eventText = String.format("%s\n%s\n%s", sev.heading, resources.getString(R.string.story_event_memberdenied), sev.subjectName);
                    }
                } catch (Exception e) {
                    app.logException(ces, e);
                }
                break;
            case 133:
                try {
                    if (app.useUserLabels) {
                        eventText = String.format("%s\n%s\n%s", sev.heading, resources.getString(R.string.story_event_useraccepted), sev.subjectName);
                    } else {
                        eventText = String.format("%s\n%s\n%s", sev.heading, resources.getString(R.string.story_event_memberaccepted), sev.subjectName);
                    }
                } catch (Exception e) {
                    app.logException(ces, e);
                }
                break;
            case 134:
                try {
                    // Type 134 starts with the subject's name; a heading, when present, names who
                    // did the removing.
                    if (sev.heading == null)
                        eventText = String.format("%s\n%s", sev.subjectName, resources.getString(R.string.story_event_memberremoved));
                    else
                        eventText = String.format("%s\n%s\n%s", sev.subjectName, resources.getString(R.string.story_event_memberremovedby), sev.heading);
                } catch (Exception e) {
                    app.logException(ces, e);
                }
                break;
            case 135:
                try {
                    if (app.useUserLabels) {
                        eventText = String.format("%s\n%s", sev.heading, resources.getString(R.string.story_event_userautoaccepted));
                    } else {
                        eventText = String.format("%s\n%s", sev.heading, resources.getString(R.string.story_event_memberautoaccepted));
                    }
                } catch (Exception e) {
                    app.logException(ces, e);
                }
                break;
            case 136:
                try {
                    eventText = String.format("%s\n%s\n%s", sev.heading, resources.getString(R.string.story_event_creatednewgroup), sev.subjectName);
                } catch (Exception e) {
                    app.logException(ces, e);
                }
                break;
            case 137:
                try {
                    // The event's message is replaced by two resource strings before formatting,
                    // so the stored text is always the battery-optimisation advice.
                    sev.message = resources.getString(R.string.yesno_ignore_battery_optimisation_story_strong) + "\n" +
                            resources.getString(R.string.yesno_ignore_battery_optimisation_strong);
                    if (sev.heading == null)
                        eventText = String.format("%s", sev.message);
                    else
                        eventText = String.format("%s %s\n%s", sev.heading, resources.getString(R.string.story_event_says), sev.message);
                } catch (Exception e) {
                    app.logException(ces, e);
                }
                break;
            case 138:
                try {
                    // value must be set; null throws, is logged, and leaves the text "".
                    eventText = String.format("%s\n%s", resources.getString(R.string.story_event_updatedgroupexpiry), dateUtils.formatDate(sev.value.longValue(), dateUtils.chooseDateFormat(sev.value)));
                } catch (Exception e) {
                    app.logException(ces, e);
                }
                break;
            case 141:
                try {
                    // Swaps the fixed English marker phrase in the message for its localized form;
                    // a null message throws and gives "".
                    eventText = sev.message.replace("GroupLink Published", resources.getString(R.string.linkgroup_published));
                } catch (Exception e) {
                    app.logException(ces, e);
                }
                break;
            case 143:
                try {
                    eventText = sev.message.replace("GroupLink unblocked", resources.getString(R.string.linkgroup_unblocked));
                } catch (Exception e) {
                    app.logException(ces, e);
                }
                break;
            case 142:
                try {
                    eventText = sev.message.replace("GroupLink blocked", resources.getString(R.string.linkgroup_blocked));
                } catch (Exception e) {
                    app.logException(ces, e);
                }
                break;
            case 144:
                try {
                    eventText = sev.message.replace("GroupLink Deleted", resources.getString(R.string.linkgroup_deleted));
                } catch (Exception e) {
                    app.logException(ces, e);
                }
                break;
            case 145:
                try {
                    eventText = sev.message.replace("GroupLink Subscribed", resources.getString(R.string.linkgroup_subscribed));
                } catch (Exception e) {
                    app.logException(ces, e);
                }
                break;
            case 153:
                try {
                    // value holds the minutes the screen was on, e.g. 21 gives the heading, then
                    // "Screen Off (On 21 mins)" in localized words. A null value gives "".
                    if (sev.value != null) {
                        String screenText = sev.heading;
                        screenText += String.format("\n%s %s", resources.getString(R.string.story_event_screen), resources.getString(R.string.story_event_off));
                        screenText += String.format(app.locale, " (%s %d %s)", resources.getString(R.string.story_event_on), sev.value.intValue(), resources.getString(R.string.u_mins));
                        eventText = screenText;
                    }
                } catch (Exception e) {
                    app.logException(ces, e);
                }
                break;
            case 152:
                try {
                    if (sev.value != null) {
                        String screenText = sev.heading;
                        screenText += String.format("\n%s %s", resources.getString(R.string.story_event_screen), resources.getString(R.string.story_event_on));
                        screenText += String.format(app.locale, " %d %s", sev.value.intValue(), resources.getString(R.string.u_mins));
                        eventText = screenText;
                    }
                } catch (Exception e) {
                    app.logException(ces, e);
                }
                break;
            case 154:
                try {
                    eventText = String.format("%s\n%s", sev.heading, resources.getString(R.string.story_event_activity_report));
                } catch (Exception e) {
                    app.logException(ces, e);
                }
                break;
            case 155:
                try {
                    // Type 155 uses altHeading rather than heading.
                    eventText = String.format("%s\n%s", sev.altHeading, resources.getString(R.string.story_event_sensor_report));
                } catch (Exception e) {
                    app.logException(ces, e);
                }
                break;
            default:
                eventText = sev.message;
                break;
        }

        return eventText;
    }


    /**
     * Returns the platform's default plain socket factory; null only if getDefault throws.
     */
    public SocketFactory getSocketFactory() {

        final String METHOD = String.format("%s.newSocketFactory: ", "Lev_ThisApplication");
        SocketFactory socketFactory = null;
        try {
            socketFactory = SocketFactory.getDefault();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return socketFactory;
    }

    /**
     * Returns the longer side in scaled pixels for a Landscape setting and the shorter side
     * otherwise, e.g. 731 or 411 for 1080x1920 at 2.625. displayMetrics must be set.
     */
    public int getSmallestScreenWidthDp() {
        DisplayMetrics displayMetrics = app.displayMetrics;
        float widthPx = app.isLandscapeSetting() ? displayMetrics.widthPixels > displayMetrics.heightPixels
                    ? displayMetrics.widthPixels
                    : displayMetrics.heightPixels
                : displayMetrics.widthPixels < displayMetrics.heightPixels
                    ? displayMetrics.widthPixels
                    : displayMetrics.heightPixels;

        return (int) (widthPx / displayMetrics.scaledDensity);
    }

    /**
     * True while the last consent is not later than the last denial (both start at 0, so true at
     * first), or when fine location is not granted on API 23 and later. E.g. consent 500, denial
     * 400 and permission granted gives false.
     */
    public boolean needsLocationConsent() {
        return app.lastEventTime <= app.lastLoadTime || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ( ContextCompat.checkSelfPermission(app.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED );
    }

    /**
     * Compares running service class names with the given fully qualified name. From API 26 the
     * platform reports only this app's own services here.
     */
    public boolean isServiceRunning(String serviceName) {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceName.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves endTime's time of day onto today and shifts it by a day if needed, so it lies within
     * 12 hours of now. E.g. at 23:00 an end time of 01:00 becomes tomorrow's 01:00, two hours
     * ahead. Null stays null.
     */
    public Long alignToDayBoundary(Long endTime) {

        if (endTime == null)
            return null;

        long nowMs = dateUtils.getNowMillis();

        long halfDay = 1000l * 60 * 60 * 12;

        long nowMsUndelayed = nowMs + halfDay;
        // Day starts come from formatting as yyyy-MM-dd and parsing back, so they follow the time
        // zone dateUtils formats in.
        long nowMsUndelayedDateMs = dateUtils.parseDate2(dateUtils.formatWithNullText(
                nowMs, "yyyy-MM-dd", ""), "yyyy-MM-dd").getTime();

        long endTimeDateMs = dateUtils.parseDate2(dateUtils.formatWithNullText(
                endTime, "yyyy-MM-dd", ""), "yyyy-MM-dd").getTime();

        // same time of day as endTime, moved to within half a day of now
        Long aligned = (long) endTime - endTimeDateMs + nowMsUndelayedDateMs;
        // Earlier than 12 hours ago moves forward a day; later than 12 hours ahead moves back a
        // day.
        if (aligned < nowMs - halfDay)
            aligned += 1000l * 60 * 60 * 24;
        else if (aligned > nowMsUndelayed)
            aligned -= 1000l * 60 * 60 * 24;

        return aligned;
    }

    public void setBackgroundCompat(View target, Drawable drawable) {
        // Before API 16 only setBackgroundDrawable exists.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            target.setBackgroundDrawable(drawable);
        } else {
            target.setBackground(drawable);
        }
    }

    @SuppressLint("ApplySharedPref")
    public void setLocationConsent(String methodName, boolean value) {
        final String METHOD = String.format("%s.setLastLocationConsent(%s, %s): ",
                "Lev_ThisApplication", methodName, value ? "true" : "false");

        // Granting logs a first-time event when no consent was ever recorded, and stamps a new
        // consent time only while consent is not in effect, so repeated grants keep the first
        // time.
        if (value) {
            if (app.lastEventTime == 0) {
                logEvent(METHOD, "First time: Location consent granted",
                         CATEGORY_APP, FIRST_LOCATION_CONSENT);
            }
            if (app.lastEventTime <= app.lastLoadTime) {
                app.lastEventTime = dateUtils.getNowMillis();
                app.prefs.edit()
                        .putLong("LastLocationConsent_ms", app.lastEventTime)
                        .commit();
                logEvent(METHOD, "Location consent granted", LEVEL_INFO, LOCATION_CONSENT_GRANTED);
            }
        } else {
            // Denying stamps a new denial time only while the consent time is not earlier, so
            // repeated denials keep the first one; with both times at 0 the denial is recorded.
            if (app.lastEventTime >= app.lastLoadTime) {
                app.lastLoadTime = dateUtils.getNowMillis();
                app.prefs.edit()
                        .putLong("LastLocationDeny_ms", app.lastLoadTime)
                        .commit();
                logEvent(METHOD, "Location consent denied", LEVEL_INFO, LOCATION_CONSENT_DENIED);
            }
        }

        // Forces a group reload because the privacy list built during that reload depends on
        // needsLocationConsent.
        app.groupsLoaded = false; // reset populating groups list
        app.getMyActiveGroups(METHOD, false);
    }

    @SuppressLint("ApplySharedPref")
    public void recordMapNoPublicTracks(String methodName) {
        final String METHOD = String.format("%s.setLastMapNoPublicTracks_ms(%s): ",
                "Lev_ThisApplication", methodName);
        // 0 means this has never happened, so the first occurrence is logged as such before the
        // time is stamped.
        if (intervalMillis == 0) {
            logEvent(METHOD, "First time: Map with no public tracks", CATEGORY_APP, FIRST_MAP_NO_PUBLIC_TRACKS);
        }
        intervalMillis = dateUtils.getNowMillis();
        prefs.edit().putLong("LastMapNoPublicTracks_ms", intervalMillis).commit();
    }

    @SuppressLint("ApplySharedPref")
    public void recordNetworkProblem(String methodName) {
        final String METHOD = String.format("%s.setLastNetworkProblem_ms(%s): ",
                "Lev_ThisApplication", methodName);
        // Same first-time logging as recordMapNoPublicTracks, for network problems.
        if (lastNetworkProblemMs == 0) {
            logEvent(METHOD, "First time: Network problem", CATEGORY_APP, FIRST_NETWORK_PROBLEM);
        }
        lastNetworkProblemMs = dateUtils.getNowMillis();
        prefs.edit().putLong("LastNetworkProblem_ms", lastNetworkProblemMs).commit();
    }

    @SuppressLint("ApplySharedPref")
    public void setPrivacyPolicyConsent(String methodName, boolean value) {
        final String METHOD = String.format("%s.setLastPrivacyPolicy(%s, %s): ",
                "Lev_ThisApplication", methodName, value ? "true" : "false");
        // Accepting records the current policy version and time; denying sets the accepted version
        // to 0, records the denial time and asks the main screen to show its exit dialog.
        if (value) {
            acceptedPrivacyVersion = lastPrivacyPolicyVersion;
            endTime = dateUtils.getNowMillis();
            prefs.edit()
                    .putInt("tbLastPrivacyPolicy", acceptedPrivacyVersion)
                    .putLong("LastPrivacyPolicyConsent_ms", endTime)
                    .commit();
            logEvent(METHOD, "PrivacyPolicy consent granted", LEVEL_INFO, PRIVACY_CONSENT_GRANTED);
        } else {
            acceptedPrivacyVersion = 0;
            lastPrivacyPolicyDenyMs = dateUtils.getNowMillis();
            prefs.edit()
                    .putInt("tbLastPrivacyPolicy", acceptedPrivacyVersion)
                    .putLong("LastPrivacyPolicyDeny_ms", lastPrivacyPolicyDenyMs)
                    .commit();
            logEvent(METHOD, "PrivacyPolicy consent denied", LEVEL_INFO, PRIVACY_CONSENT_DENIED);
            if (mainActivity != null) {
                mainActivity.showExitDialog();
            }
        }
    }

    @SuppressLint("ApplySharedPref")
    public void setTermsOfServiceConsent(String methodName, boolean value) {
        final String METHOD = String.format("%s.setLastTermsOfService(%s, %s): ",
                "Lev_ThisApplication", methodName, value ? "true" : "false");
        // Same pattern for the terms of service; the denial time is kept in lastAlertTime.
        if (value) {
            acceptedTermsVersion = lastTermsOfServiceVersion;
            lastTermsOfServiceConsentMs = dateUtils.getNowMillis();
            prefs.edit()
                    .putInt("tbLastTermsOfService", acceptedTermsVersion)
                    .putLong("LastTermsOfServiceConsent_ms", lastTermsOfServiceConsentMs)
                    .commit();
            logEvent(METHOD, "TermsOfService consent granted", LEVEL_INFO, TERMS_CONSENT_GRANTED);
        } else {
            acceptedTermsVersion = 0;
            lastAlertTime = dateUtils.getNowMillis();
            prefs.edit()
                    .putInt("tbLastTermsOfService", acceptedTermsVersion)
                    .putLong("LastTermsOfServiceDeny_ms", lastAlertTime)
                    .commit();
            logEvent(METHOD, "TermsOfService consent denied", LEVEL_INFO, TERMS_CONSENT_DENIED);
            if (mainActivity != null) {
                mainActivity.showExitDialog();
            }
        }
    }

    public void deletePlaceLocal(Long placeId) {
        final String METHOD = String.format("%s.DeletePlaceLocal: ", "Lev_ThisApplication");

        // The where clause is placeWhereFormat filled with the text "PlaceID = %d" and the place
        // id, in that order.
        database.placeTable.deleteWhere(String.format(placeWhereFormat, "PlaceID = %d", placeId));

        isNotificationShown = false;
    }

    /**
     * Puts the checkbox drawable for the current checked state on the left, keeping the other
     * three drawables.
     */
    public void setToggleIcon(ToggleButton widget) {
        Drawable[] drawables = widget.getCompoundDrawables();
        widget.setCompoundDrawablesWithIntrinsicBounds(widget.isChecked()
                        ? colorHelper.checkboxCheckedDrawable
                        : colorHelper.checkboxUncheckedDrawable,
                drawables[1], drawables[2], drawables[3]);
    }
    public int notificationCounter;
    public long lastTimestampMs;
    public Long lastId;
    public boolean isActive;
    public boolean isPending;

    /**
     * Builds the story notification of a group from its latest alerts and posts it,
     * or cancels it when the group has expired or is locked.
     */
    public void updateGroupNotification(GroupTable.GroupRecord groupData) {
        String methodCode = String.format("%s.GetMyStoryNotificationsForGroup: ", "Lev_ThisApplication");
        final Context context = LocaleHelper.appContext;
        final Resources resources = context.getResources();
        // The lock state is read once, so every row of this build follows the same value.
        boolean locked = app.alertLock.isLocked();
        try {
            // An expired group has its counters zeroed in memory and its notification cancelled;
            // this method does not save groupData.
            if (groupData.expiryMs < dateUtils.nowMs()) {
                // Group has expired: cancel the notification and reset the counters
                groupData.alertCount = 0;
                groupData.newAlertCount = 0;

                cancelNotificationGroup(groupData.id);

            } else {
                LocaleHelper.showConfigAndPrefLocale(methodCode);
                groupData.alertCount = app.database.storyEvents.getAlertCount(groupData.id);
                // Only alerts from the last 12 hours are read.
                long fromMs = dateUtils.nowMs() - dateUtils.hoursToMs(12L);

                StringBuilder textOnly = new StringBuilder();

                // E.g. " (IsAlert <> 0) AND (RegGroupID = 7) AND (CreateTimestamp_ms >= ...)",
                // newest first, at most five rows.
                String where = " (IsAlert <> 0)" +
                        String.format(app.sqlLocale, " AND (RegGroupID = %d)", groupData.id) +
                        String.format(app.sqlLocale, " AND (CreateTimestamp_ms >= %d)", fromMs);

                Cursor cursorT = app.database.storyEvents.query(where, "CreateTimestamp_ms DESC", "5"); // Read last 5 Alerts

                cursorT.moveToFirst();
                int countT = cursorT.getCount();

                groupData.newAlertCount = 0;
                if (countT > 0) {
                    if (cursorT.moveToFirst()) {
                        if (app.displayMetrics == null) {
                            app.displayMetrics = new DisplayMetrics();
                        }
                        // Image size in pixels, e.g. 26 dp at density 2.75 gives 71 px.
                        int imageSize = (int) (26.0f * app.displayMetrics.density);
                        RemoteViews acknowledged;
                        RemoteViews alertWrapper = new RemoteViews(appPackageName, R.layout.story_notification_container);
                        int color = colorHelper.getColorIdFromName(groupData.colorName).intValue();
                        // Inflates the container layout only to learn its root view id, which
                        // setBackgroundColor then targets with the group color.
                        int containerID = LayoutInflater.from(context).inflate(alertWrapper.getLayoutId(), null).getId();
                        alertWrapper.setInt(containerID, "setBackgroundColor", color);
                        alertWrapper.setViewVisibility(R.id.txtGroupTitle, View.GONE);
                        alertWrapper.setViewVisibility(R.id.txtGroupDetail, View.GONE);
                        alertWrapper.setTextViewText(R.id.txtGroupTitle, groupData.name);
                        alertWrapper.removeAllViews(R.id.llStoryNotificationList);

                        LayoutInflater.from(context);

                        // Index 0 to 3 of a place's color picks green, blue, orange or red.
                        int[] placetileicons = new int[]{
                                R.drawable.tile_map_green_48, // Green
                                R.drawable.tile_map_blue_48, // Blue
                                R.drawable.tile_map_orange_48, // Orange
                                R.drawable.tile_map_red_48, // Red
                        };

                        // Holds event ids despite its name: it starts at the last notified id and
                        // rises to the highest unacknowledged id read.
                        long maxCreateTimestamp = groupData.lastNotifiedEventId;
                        StoryEventTable.StoryEvent se;

                        // Both image caches are cleared before each build.
                        colorHelper.bitmapCache.clear();
                        colorHelper.drawableCache.clear();

                        String bigText = null;
                        for (int i = 0; i < countT; i++) {
                            se = app.database.storyEvents.readRow(cursorT);
                            // Only alerts without an acknowledgement time count as new and can
                            // raise the notified id and the last alert time.
                            if (se.ackTimestamp == null) { // unacknowledged alerts
                                groupData.newAlertCount++;

                                if (maxCreateTimestamp < se.id) {
                                    maxCreateTimestamp = se.id;
                                }
                                if (groupData.lastAlertMs < se.createTimestampMs) {
                                    groupData.lastAlertMs = se.createTimestampMs;
                                }
                            }

                            if (se.ackTimestamp == null) {
                                acknowledged = new RemoteViews(appPackageName, R.layout.story_notification);
                            } else {
                                acknowledged = new RemoteViews(appPackageName, R.layout.story_notification_acked);
                            }

                            // Event Notification start here
                            acknowledged.setViewVisibility(R.id.llStoryEvent, View.VISIBLE);

                            acknowledged.setTextViewText(R.id.txtEventTime, String.format("%s", dateUtils.formatTime(se.createTimestampMs, "HH:mm\nEEE")));
                            // From API 16 rows use RemoteViews; on older versions the same rows
                            // also build plain text, and the first one becomes the big text.
                            if (Build.VERSION.SDK_INT >= 16) {
                                acknowledged.setTextViewCompoundDrawables(R.id.txtEventTime, 0, 0, 0, 0);
                            } else {
                                if (textOnly.length() > 0) {
                                    textOnly.append("\n");
                                }
                                textOnly.append(dateUtils.formatTime(se.createTimestampMs, "HH:mm EEE"));
                                textOnly.append(" : ");
                                textOnly.append(getReformedStoryEventText(se));

                                if (groupData.lastAlertMs < se.createTimestampMs) {
                                    groupData.lastAlertMs = se.createTimestampMs;
                                }

                                if (bigText == null) {
                                    bigText = String.format("%s : %s", dateUtils.formatTime(se.createTimestampMs, "HH:mm EEE"), getReformedStoryEventText(se));
                                }
                            }
                            // With both a from and a to place, a new destination shows the from
                            // arrow and hides the member image, while a destination equal to the
                            // last place shows the to arrow and the member. With no from place,
                            // all place images are hidden.
                            boolean showMember = true;
                            if (se.fromPlaceId != null) {         // Event has From Place
                                if (se.toPlaceId != null) { // Event has To Place
                                    if (!se.toPlaceId.equals(se.lastPlaceId)) {
                                        acknowledged.setImageViewBitmap(R.id.imgGroupImage,
                                                colorHelper.getCircleImageFromEntity(se, imageSize, R.drawable.blank24));
                                        acknowledged.setViewVisibility(R.id.rlGroupImage, View.VISIBLE);

                                        acknowledged.setViewVisibility(R.id.txtGroupArrowTo, View.GONE);
                                        acknowledged.setViewVisibility(R.id.txtGroupArrowFrom, View.VISIBLE);
                                        showMember = false;
                                    } else {
                                        acknowledged.setImageViewBitmap(R.id.imgGroupImage,
                                                colorHelper.getCircleImageFromEntity(se, imageSize, R.drawable.blank24));
                                        acknowledged.setViewVisibility(R.id.rlGroupImage, View.VISIBLE);

                                        acknowledged.setViewVisibility(R.id.txtGroupArrowTo, View.VISIBLE);
                                        acknowledged.setViewVisibility(R.id.txtGroupArrowFrom, View.GONE);
                                        showMember = true;
                                    }
                                }
                            } else {
                                acknowledged.setViewVisibility(R.id.rlGroupImage, View.GONE);
                                acknowledged.setViewVisibility(R.id.txtGroupArrowTo, View.GONE);
                                acknowledged.setViewVisibility(R.id.txtGroupArrowFrom, View.GONE);
                            }
                            if (showMember) {
                                // Without a photo an icon name is chosen: type 191 uses the target
                                // member's name; otherwise the member name, then the group icon
                                // for 200 to 299, the detail icon for 121, and a generic user.
                                if (se.photo == null) {
                                    String iconName;

                                    if (se.eventType == 191) {
                                        if (se.targetMemberName != null) {
                                            iconName = app.colorHelper.getAlphanumIconName(se.targetMemberName);
                                        } else {
                                            iconName = "user_32";
                                        }
                                    } else {
                                        if (se.memberName != null) {
                                            iconName = app.colorHelper.getAlphanumIconName(se.memberName);
                                        } else if (se.eventType >= 200 && se.eventType <= 299) {
                                            iconName = "group32";
                                        } else if (se.eventType == 121) {
                                            iconName = app.colorHelper.hexIconDetail;
                                        } else {
                                            iconName = "user_32";
                                        }
                                    }
                                    acknowledged.setViewVisibility(R.id.imgMemberPhoto, View.GONE);
                                    acknowledged.setImageViewBitmap(R.id.imgMember, colorHelper.getRoundedNotificationIcon(se, iconName).toBitmap());
                                    acknowledged.setViewVisibility(R.id.imgMember, View.VISIBLE);
                                } else {
                                    acknowledged.setViewVisibility(R.id.imgMember, View.GONE);

                                    AvatarDrawable roundedThumbnail = colorHelper.getRoundedIconFromEntity(se);
                                    acknowledged.setImageViewBitmap(R.id.imgMemberPhoto, roundedThumbnail.toBitmap());
                                    acknowledged.setViewVisibility(R.id.imgMemberPhoto, View.VISIBLE);
                                }
                            } else {
                                acknowledged.setViewVisibility(R.id.imgMember, View.GONE);
                                acknowledged.setViewVisibility(R.id.imgMemberPhoto, View.GONE);
                            }
                            acknowledged.setViewVisibility(R.id.txtEventType, View.GONE);

                            int typeKey = se.eventType.intValue();
                            // Message texts longer than 100 characters are decoded as base64 image
                            // data and shown as a thumbnail; shorter texts hide the photo view.
                            if (typeKey == 121 || typeKey == 251 || typeKey == 191) {
                                // Message
                                String text = typeKey == 251 ? se.groupMessage : se.message;
                                if (text != null && text.length() > 100) {
                                    AvatarDrawable roundedThumbnail = colorHelper.roundBitmapNotification(
                                            colorHelper.getSmallBitmapFromBase64(text)
                                    );
                                    acknowledged.setViewVisibility(R.id.imgMessagePhoto, View.VISIBLE);
                                    acknowledged.setImageViewBitmap(R.id.imgMessagePhoto, roundedThumbnail.toBitmap());
                                } else {
                                    acknowledged.setViewVisibility(R.id.imgMessagePhoto, View.GONE);
                                }
                            } else {
                                acknowledged.setViewVisibility(R.id.imgMessagePhoto, View.GONE);
                            }

                            String eventText = getReformedStoryEventText(se);
                            acknowledged.setTextViewText(R.id.txtEventText, eventText);

                            if (Build.VERSION.SDK_INT >= 16) {
                                if (se.eventType == null) {
                                    acknowledged.setViewVisibility(R.id.imgEmojiTile, View.GONE);
                                    acknowledged.setViewVisibility(R.id.imgEmoji, View.GONE);
                                    acknowledged.setViewVisibility(R.id.imgEventTextR, View.GONE);
                                } else {
                                    int iconResourceID = getEventIconId(se);

                                    boolean displayEventIconOnRight;
                                    // SOS on and off show their icon in the emoji tile slot and
                                    // hide the right icon.
                                    displayEventIconOnRight = se.eventType.intValue() == 117 || se.eventType.intValue() == 116;

                                    boolean isEmoji = se.eventType.intValue() == 120;
                                    // Task and user events (200 to 299) show their type icon on
                                    // the right and an emoji taken from the message.
                                    boolean isNumber = !isEmoji && (se.eventType.intValue() >= 200 && se.eventType.intValue() <= 299);

                                    if (!isEmoji) {
                                        if (isNumber) {
                                            if (iconResourceID > 0) {
                                                acknowledged.setImageViewBitmap(R.id.imgEventTextR,
                                                        BitmapFactory.decodeResource(resources, iconResourceID));
                                            } else {
                                                acknowledged.setViewVisibility(R.id.imgEventTextR, View.GONE);
                                            }
                                            int emojiIconResourceID = colorHelper.getDrawableEmojiIdOrBlank(se.message);
                                            if (emojiIconResourceID <= 0) {
                                                acknowledged.setViewVisibility(R.id.imgEmojiTile, View.GONE);
                                                acknowledged.setViewVisibility(R.id.imgEmoji, View.GONE);
                                            } else {
                                                acknowledged.setImageViewBitmap(R.id.imgEmojiTile,
                                                        BitmapFactory.decodeResource(resources, app.colorHelper.getDrawableEmojiTileIconId(se.message)));
                                                acknowledged.setImageViewBitmap(R.id.imgEmoji,
                                                        BitmapFactory.decodeResource(resources, emojiIconResourceID));
                                            }
                                        } else {
                                            acknowledged.setViewVisibility(R.id.imgEmoji, View.GONE);
                                            if (displayEventIconOnRight) {
                                                acknowledged.setViewVisibility(R.id.imgEventTextR, View.GONE);
                                                if (iconResourceID <= 0) {
                                                    acknowledged.setViewVisibility(R.id.imgEmojiTile, View.GONE);
                                                } else {
                                                    acknowledged.setImageViewBitmap(R.id.imgEmojiTile,
                                                            BitmapFactory.decodeResource(resources, iconResourceID));
                                                }
                                            } else {
                                                acknowledged.setViewVisibility(R.id.imgEmojiTile, View.GONE);
                                                if (iconResourceID <= 0) {
                                                    acknowledged.setViewVisibility(R.id.imgEventTextR, View.GONE);
                                                } else {
                                                    acknowledged.setImageViewBitmap(R.id.imgEventTextR,
                                                            BitmapFactory.decodeResource(resources, iconResourceID));
                                                }
                                            }
                                        }
                                    } else {
                                        // Emoji events (120) take the tile from the message and
                                        // the image from the event icon.
                                        if (iconResourceID > 0) {
                                            acknowledged.setImageViewBitmap(R.id.imgEmojiTile,
                                                    BitmapFactory.decodeResource(resources, app.colorHelper.getDrawableEmojiTileIconId(se.message)));
                                            acknowledged.setImageViewBitmap(R.id.imgEmoji,
                                                    BitmapFactory.decodeResource(resources, iconResourceID));
                                        } else {
                                            acknowledged.setViewVisibility(R.id.imgEmojiTile, View.GONE);
                                            acknowledged.setViewVisibility(R.id.imgEmoji, View.GONE);
                                        }

                                        acknowledged.setViewVisibility(R.id.imgEventTextR, View.GONE);
                                    }
                                }
                            }

                            if (se.geofenceId != null) {
                                if (se.geofenceIcon == null) {
                                    se.geofenceIcon = "map_geofence_32";
                                }

                                if (Build.VERSION.SDK_INT >= 16) {

                                    // A null, negative or too large color index falls back to 0,
                                    // e.g. 5 gives the green tile.
                                    int colorIndex = se.geofenceColorIndex != null ? se.geofenceColorIndex.intValue() : 0;
                                    colorIndex = colorIndex < 0 ? 0 : colorIndex;
                                    colorIndex = colorIndex >= 4 ? 0 : colorIndex;

                                    int placeTileIconId = placetileicons[colorIndex];

                                    switch (se.eventType.intValue()) {
                                        // Arrival: color tile on the left and place icon on the
                                        // left.
                                        case 114: {
                                            int iconId = app.colorHelper.getDrawablePlaceIconId(se.geofenceIcon);
                                            if (iconId <= 0) {
                                                acknowledged.setViewVisibility(R.id.rlEventPlace, View.GONE);
                                            } else {
                                                acknowledged.setViewVisibility(R.id.rlEventPlace, View.VISIBLE);
                                                acknowledged.setViewVisibility(R.id.imgEventPlaceColourL, View.VISIBLE);
                                                acknowledged.setViewVisibility(R.id.imgEventPlaceColour, View.GONE);
                                                acknowledged.setImageViewBitmap(R.id.imgEventPlaceColourL,
                                                        BitmapFactory.decodeResource(resources, placeTileIconId));

                                                acknowledged.setViewVisibility(R.id.imgEventPlaceL, View.VISIBLE);
                                                acknowledged.setViewVisibility(R.id.imgEventPlaceR, View.GONE);
                                                acknowledged.setImageViewBitmap(R.id.imgEventPlaceL,
                                                        BitmapFactory.decodeResource(resources, iconId));
                                            }
                                        }
                                        break;
                                        // Departure: color tile in the other slot, place icon on
                                        // the left and the exit arrow on the right.
                                        case 115: {
                                            int iconId = app.colorHelper.getDrawablePlaceIconId(se.geofenceIcon);
                                            if (iconId <= 0) {
                                                acknowledged.setViewVisibility(R.id.rlEventPlace, View.GONE);
                                            } else {
                                                acknowledged.setViewVisibility(R.id.rlEventPlace, View.VISIBLE);
                                                acknowledged.setViewVisibility(R.id.imgEventPlaceColourL, View.GONE);
                                                acknowledged.setViewVisibility(R.id.imgEventPlaceColour, View.VISIBLE);
                                                acknowledged.setImageViewBitmap(R.id.imgEventPlaceColour,
                                                        BitmapFactory.decodeResource(resources, placeTileIconId));

                                                acknowledged.setViewVisibility(R.id.imgEventPlaceL, View.VISIBLE);
                                                acknowledged.setViewVisibility(R.id.imgEventPlaceR, View.VISIBLE);
                                                acknowledged.setImageViewBitmap(R.id.imgEventPlaceL,
                                                        BitmapFactory.decodeResource(resources, iconId));
                                                acknowledged.setImageViewBitmap(R.id.imgEventPlaceR,
                                                        BitmapFactory.decodeResource(resources, R.drawable.place_exit_right_24));
                                                acknowledged.setImageViewBitmap(R.id.imgEventPlaceR,
                                                        BitmapFactory.decodeResource(resources, R.drawable.place_exit_right_24));
                                            }
                                        }
                                        break;
                                        // Goto: exit arrow on the left and the place icon on the
                                        // right.
                                        case 126: {
                                            int iconId = app.colorHelper.getDrawablePlaceIconId(se.geofenceIcon);

                                            if (iconId <= 0) {
                                                acknowledged.setViewVisibility(R.id.rlEventPlace, View.GONE);
                                            } else {
                                                acknowledged.setViewVisibility(R.id.rlEventPlace, View.VISIBLE);
                                                acknowledged.setViewVisibility(R.id.imgEventPlaceColourL, View.GONE);
                                                acknowledged.setViewVisibility(R.id.imgEventPlaceColour, View.VISIBLE);
                                                acknowledged.setImageViewBitmap(R.id.imgEventPlaceColour,
                                                        BitmapFactory.decodeResource(resources, placeTileIconId));

                                                acknowledged.setViewVisibility(R.id.imgEventPlaceL, View.VISIBLE);
                                                acknowledged.setViewVisibility(R.id.imgEventPlaceR, View.VISIBLE);
                                                acknowledged.setImageViewBitmap(R.id.imgEventPlaceL,
                                                        BitmapFactory.decodeResource(resources, R.drawable.place_exit_right_24));
                                                acknowledged.setImageViewBitmap(R.id.imgEventPlaceR,
                                                        BitmapFactory.decodeResource(resources, iconId));
                                            }
                                        }

                                        break;
                                        default: {
                                            int iconId = app.colorHelper.getDrawablePlaceIconId(se.geofenceIcon);
                                            if (iconId <= 0) {
                                                acknowledged.setViewVisibility(R.id.rlEventPlace, View.GONE);
                                            } else {
                                                acknowledged.setViewVisibility(R.id.rlEventPlace, View.VISIBLE);
                                                acknowledged.setViewVisibility(R.id.imgEventPlaceColourL, View.VISIBLE);
                                                acknowledged.setViewVisibility(R.id.imgEventPlaceColour, View.GONE);
                                                acknowledged.setImageViewBitmap(R.id.imgEventPlaceColourL,
                                                        BitmapFactory.decodeResource(resources, placeTileIconId));

                                                acknowledged.setViewVisibility(R.id.imgEventPlaceL, View.VISIBLE);
                                                acknowledged.setViewVisibility(R.id.imgEventPlaceR, View.GONE);
                                                acknowledged.setImageViewBitmap(R.id.imgEventPlaceL,
                                                        BitmapFactory.decodeResource(resources, iconId));
                                            }
                                        }
                                        break;
                                    }
                                } else {
                                    acknowledged.setViewVisibility(R.id.rlEventPlace, View.GONE);
                                }
                            } else {
                                acknowledged.setViewVisibility(R.id.rlEventPlace, View.GONE);
                            }

                            acknowledged.setViewVisibility(R.id.txtEventExtraInfo, View.GONE); // Hide extra info line

                            // While locked, rows are still built but not added, so no event
                            // content appears.
                            if (!locked) {
                                alertWrapper.addView(R.id.llStoryNotificationList, acknowledged);
                            }
                            if (!cursorT.moveToNext()) {
                                break;
                            }
                        }

                        if (locked) {
                            // Add Locked message notification
                            RemoteViews lockedAlert =
                                    new RemoteViews(appPackageName, R.layout.story_notification_locked);
                            alertWrapper.addView(R.id.llStoryNotificationList, lockedAlert);
                        }

                        alertWrapper.setTextViewText(R.id.txtGroupDetail,
                                String.format("%s %s, %s %s",
                                        String.format(app.displayLocale, "%d%s", groupData.newAlertCount, (groupData.alertCount > groupData.newAlertCount) ? "+" : ""),
                                        (groupData.newAlertCount == 1) ? resources.getString(R.string.notification_new_alert) : resources.getString(R.string.notification_new_alerts),
                                        resources.getString(R.string.notification_last_alert),
                                        dateUtils.formatTimestamp(groupData.lastAlertMs, "???")));
                        // Re-posts only when an unacknowledged event is newer than the last
                        // notified one, so a refresh with the same alerts does not alert again.
                        // The id is raised first so the acknowledgement intent carries it.
                        if (groupData.lastNotifiedEventId < maxCreateTimestamp) {
                            groupData.lastNotifiedEventId = maxCreateTimestamp;
                            if (Build.VERSION.SDK_INT >= 16) {
                                showGroupAlertNotification(groupData, alertWrapper);
                            } else {
                                if (bigText != null) {
                                    showGroupAlertBigText(groupData, bigText);
                                }
                            }
                        } else {
                            // With nothing new, a lock that has just engaged cancels the shown
                            // notification so its content is withdrawn.
                            if (locked) {
                                if (!groupData.isLocked) {
                                    cancelNotificationGroup(groupData.id);
                                }
                            }
                        }
                    }
                } else {
                    // No alerts for this group in the tracking period
                    if (locked && !groupData.isLocked) {
                        cancelNotificationGroup(groupData.id);
                    }
                    if (locked != groupData.isLocked) {
                        groupData.isLocked = locked;
                    }
                }
                cursorT.close();
            }
            // Recorded last so the next call can tell whether the lock state has changed.
            groupData.isLocked = locked;
        } catch (Exception ex) {
            app.logError(methodCode, ex);
        }
    }

    /**
     * Stores and handles the logic for one member
     */
    public class LocatedDevice extends AppLogger.ExampleMemberData

    {

        /**
         * The member record this device view was last filled from.
         */
        public MemberTable.MemberRecord location;
        public Long linkIdA, linkIdB, linkIdC, linkIdD;
        public boolean groupNoLink = false;
        public boolean hasLastPlace = false, ready = false;
        public LocInfoClass helper = new LocInfoClass();
        public LastPlaceEntryInfoClass lastPlaceEntry = new LastPlaceEntryInfoClass();
        public LastPlaceExitInfoClass lastPlaceExit = new LastPlaceExitInfoClass();
        public GotoPlaceInfoClass gotoPlace = new GotoPlaceInfoClass();

        public LocatedDevice setFromRecord(TabPageGroupFragment inFrag,
                                           MemberTable.MemberRecord inRcd) {
            String fullMethodName = String.format("%s.setfromRC: ",
                    "Lev_ThisApplication");
            try {
                // Motion labels are reloaded from the fragment's resources on every fill.
                app.loadMotionStrings(motionLabels, inFrag.resources);

                location = inRcd;
                Long recordId = inRcd.recordId;
                // Who the member is: its ids and label, a pending invite, and whether it is this
                // device or the group's owner. groupId is the member's own device (its TMM id),
                // null for an invite or a member without a device.
                groupId = inRcd.tmmId;
                memberId = inRcd.memberId;
                tmmId = inRcd.tmmId;
                label = inRcd.label == null ? "" : inRcd.label;
                inviteCode = inRcd.inviteCode;
                // isMe needs a non-null tmmId equal to this device's registration tmmId.
                isMe = tmmId != null && tmmId == app.registration.tmmId;
                isOwner = tmmId != null && tmmId.equals(inFrag.groupInfo.groupRow.ownerId);
                // What the viewer may do with the member (MemberDetailDialog): the group's owner
                // edits and deletes members and lets a waiting join in or not (isPendingJoin,
                // canDelete); this device's own row (isLocked, isMember, isThisDevice) is edited
                // and set private by itself, and shows no distance from itself.
                isLocked = isMe;
                isMember = isMe;
                isThisDevice = isMe;
                isPendingJoin = inFrag.isGroupOwner();
                canDelete = isPendingJoin && !isMe;
                // A null invite expiry becomes 0.
                inviteExpiry = inRcd.inviteExpires == null ? 0L : inRcd.inviteExpires;
                inviteKey = inRcd.inviteKey;
                regGroupId = inRcd.regGroupId;
                displayName = label;
                memberName = inRcd.memberName == null ? label : inRcd.memberName;
                linkIdA = inRcd.linkIdA;
                linkIdB = inRcd.linkIdB;
                linkIdC = inRcd.linkIdC;
                linkIdD = inRcd.linkIdD;
                name = inRcd.name == null ? "" : inRcd.name;
                phone = inRcd.phone;
                address = inRcd.address == null ? "" : inRcd.address;
                city = inRcd.city == null ? "" : inRcd.city;
                country = inRcd.country == null ? "" : inRcd.country;
                email = inRcd.email == null ? "" : inRcd.email;
                macAddress = inRcd.macAddress;
                model = inRcd.model;
                osVersion = inRcd.osVersion;
                deviceType = inRcd.deviceType;
                statusData = inRcd.statusData;
                historyCount = (inRcd.historyCount == null ? 0L : inRcd.historyCount);
                historyText = inRcd.historyText == null ? "" : inRcd.historyText;
                flags = inRcd.flags;
                createdAt = inRcd.createdAt;
                updatedAt = inRcd.updatedAt;
                // A null alert flag counts as not alerting.
                isAlerting = inRcd.alertFlag == null ? false : (inRcd.alertFlag != 0);
                // bit 0 of the flags set means disabled
                isEnabled = inRcd.flags == null ? true : ((inRcd.flags & 1) == 0);
                statusText = inRcd.statusText;

                // Motion data: one value per line; a missing line ends the parse
                if (inRcd.motionData != null) {
                    // Line order: a timestamp, a number that is parsed and discarded, the motion
                    // label (which sets hasMotion), then start, end and duration in ms. A bad
                    // number throws and resets hasMotion to false.
                    Scanner scnr = new Scanner(inRcd.motionData);

                    try {
                        if (scnr.hasNextLine()) {
                            final String i_data = scnr.nextLine().trim();
                            motionTime = timeUtils.parseLocalTimestamp(i_data, "yyyy-MM-dd " +
                                    "HH:mm:ss");
                            if (scnr.hasNextLine()) {
                                timeUtils.parseDouble(scnr.nextLine());

                                if (scnr.hasNextLine()) {
                                    motionLabel = scnr.nextLine().trim();
                                    hasMotion = true;

                                    if (scnr.hasNextLine())
                                    {
                                        motionStartMs = Long.parseLong(scnr.nextLine().trim());

                                        if (scnr.hasNextLine())
                                        {
                                            motionEndMs = Long.parseLong(scnr.nextLine().trim());

                                            if (scnr.hasNextLine())
                                            {
                                                motionDurationMs = Long.parseLong(scnr.nextLine().trim());

                                                // the four trailing lines are read and ignored
                                                for (int line = 0; line < 4 && scnr.hasNextLine(); line++) {
                                                    scnr.nextLine();
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        app.logException(fullMethodName, ex, null);
                        hasMotion = false;
                    }
                } else {
                    hasMotion = false;
                }

                // Each sub-object parses its own newline-separated string from the record.
                homePlace.loadFromString(inRcd.homePlace);
                workPlace.loadFromString(inRcd.workPlace);
                helper.loadFromString(inRcd.locInfo);
                lastPlaceEntry.loadFromString(inRcd.lastPlaceEntry);
                lastPlaceExit.loadFromString(inRcd.lastPlaceExit);
                gotoPlace.loadFromString(inRcd.gotoPlace);
                settings.loadFromString(inRcd.settings);

                // The member is active when its app reports AppActive "1" (a missing value counts
                // as active, as in MemberDetailDialog); list mode is the page's compact reach view.
                isActive = "1".equals(app.valueOrDefault(inRcd.appActive, "1"));
                isListMode = inFrag.isReachView;

                groupNoLink = false;
                hasLastPlace = false;
                ready = false;
                // which view is ready depends on the data, the link and the list mode
                if (statusData != null) {
                    if (linkIdA == null) {
                        groupNoLink = true;
                        ready = isListMode ? !isActive : isActive;
                    } else {
                        hasLastPlace = true;
                        ready = !isListMode && isActive;
                    }
                } else {
                    ready = isListMode;
                }

            } catch (Exception ex) {
                // An exception leaves the fields assigned so far in place, and the same object is
                // still returned.
                app.logException(fullMethodName, ex, null);
            }

            return this;
        }

        public LocatedDevice() {
            hasLastPlace = false;
            helper = new LocInfoClass();
            locale = new LastPlaceExitInfoClass();
        }

        /**
         * Writes the flag on currentState, whichever device the method is called on;
         * currentState's macAddress must be non-null.
         */
        @Override
        public void updateFlags() {
            super.updateFlags();
            currentState.isListedDevice = false;

            // only the devices listed here get the flag
            if( (currentState.macAddress.equals("02:00:00:00:00:01")) ||
                    (currentState.macAddress.equals("02:00:00:00:00:02")) ||
                    (currentState.macAddress.equals("02:00:00:00:00:03")) ||
                    (currentState.macAddress.equals( "02:00:00:00:00:04")) ||
                    (currentState.macAddress.equals( "02:00:00:00:00:05")) ||
                    (currentState.macAddress.equals( "02:00:00:00:00:06")) ||
                    (currentState.macAddress.equals( "02:00:00:00:00:07")) ||
                    (currentState.macAddress.equals( "02:00:00:00:00:08")) ||
                    (currentState.macAddress.equals( "02:00:00:00:00:09"))
                    ) {
                // Set only when the MAC equals one of the listed addresses exactly.
                currentState.isListedDevice = true;
            }
        }

        public class GotoPlaceInfoClass {

            /**
             * Defaults describe a placeholder goto: now as the time, place 0 and the label "none".
             */
            public boolean valid = true;
            // UTC stuff
            public long createdMs = timeUtils.nowMs();
            public Timestamp gotoTime = new Timestamp(createdMs);
            public Long gotoMs = createdMs;
            public Long placeId = 0L;
            public String placeLabel = "none";
            public String freeText = "";
            public Timestamp etaTime = gotoTime;
            public Long etaMs = gotoMs;

            public String text = "";
            public String rawData;

            public GotoPlaceInfoClass() {
                // valid is still true when this runs, so rawData gets the six-line form of the
                // defaults followed by a trailing newline.
                StringBuilder out = new StringBuilder();
                if (!valid) {
                    out.append("\n");
                    out.append("\n");
                    out.append("\n");
                    out.append("\n");
                    out.append("\n");
                } else {
                    out.append(timeUtils.formatTimestamp(gotoTime, "yyyy-MM-dd HH:mm:ss z"));
                    out.append("\n");
                    out.append(placeId);
                    out.append("\n");
                    out.append(placeLabel);
                    out.append("\n");
                    out.append(freeText);
                    out.append("\n");
                    if (etaTime != null) {
                        out.append(timeUtils.formatTimestampInZone(etaTime, "yyyy-MM-dd HH:mm:ss z", "", "UTC"));
                    }
                    out.append("\n");
                    if (etaMs != null) {
                        out.append(etaMs);
                    }
                }
                rawData = out.append("\n").toString();
            }

            /**
             * Expects lines for goto time, place id, label, free text, ETA time and ETA ms. The
             * goto time and both ETA times are read as UTC "yyyy-MM-dd HH:mm:ss". An empty string
             * changes nothing.
             */
            public boolean loadFromString(String inString) {
                String fullMethodName = String.format(
                        "%s.LocatedDeviceClass.GotoPlaceInfoClass" +
                                ".fromStringDataOnly: ",
                        "Lev_ThisApplication");
                try {
                    if (inString != null) {
                        if (inString.length() > 0) {
                            Scanner scnr = new Scanner(inString);

                            // The ETA is cleared first, so a string without ETA lines leaves it
                            // null.
                            etaTime = null;
                            etaMs = null;

                            if (scnr.hasNextLine()) {
                                String goto_time_Ssd_UTC = scnr.nextLine();

                                if (goto_time_Ssd_UTC != null && goto_time_Ssd_UTC.length() > 0
                                        && !goto_time_Ssd_UTC.equals("null")) {
                                    gotoMs = (gotoTime = timeUtils.parseTimestamp(goto_time_Ssd_UTC,
                                            "yyyy-MM-dd HH:mm:ss", "UTC")).getTime();

                                    if (scnr.hasNextLine()) {
                                        String goto_PlaceID = scnr.nextLine().trim();

                                        if (goto_PlaceID != null && goto_PlaceID.length() > 0
                                                && !goto_PlaceID.equals("null")) {
                                            placeId = Long.parseLong(goto_PlaceID);

                                            if (scnr.hasNextLine()) {
                                                placeLabel = scnr.nextLine();

                                                if (scnr.hasNextLine()) {
                                                    freeText = scnr.nextLine();

                                                    if (scnr.hasNextLine()) {
                                                        String ETA_time_Ssd_UTC = scnr.nextLine();

                                                        if (ETA_time_Ssd_UTC.length() > 0
                                                                && !ETA_time_Ssd_UTC.equals("null")) {
                                                            etaTime = timeUtils.parseTimestamp(ETA_time_Ssd_UTC,
                                                                    "yyyy-MM-dd HH:mm:ss", "UTC");

                                                            if (scnr.hasNextLine()) {
                                                                String ETA_time_MsDT_UTC = scnr.nextLine().trim();

                                                                if (ETA_time_MsDT_UTC.length() > 0
                                                                        && !ETA_time_MsDT_UTC.equals("null")) {
                                                                    // an unreadable value leaves the ETA unset
                                                                    try {
                                                                        etaMs = Long.parseLong(ETA_time_MsDT_UTC);
                                                                    } catch (Exception inExcep) {
                                                                        etaMs = null;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // Becomes valid with rawData set to the input even when parsing
                            // stopped early; only an exception marks it invalid.
                            rawData = inString;
                            valid = true;
                        }
                    }
                } catch (Exception ex)
                {
                    app.logException(fullMethodName, ex, null);

                    // Error Message
                    text = ( "Bad Database Data");
                    rawData = text;

                    // No Positive Content
                    valid = false;
                }

                return valid;
            }

            @Override
            public String toString() {
                String targID = String.format("%s.LocatedDeviceClass.GotoPlaceInfoClass.toString: ", "Lev_ThisApplication");
                StringBuilder out = new StringBuilder();

                try {
                    if (!valid) {
                        out.append("gotoTimestampUTC: \n");
                        out.append("PlaceID: \n");
                        out.append("PlaceLabel: \n");
                        out.append("FreeText: \n");
                        out.append("etaTimestampUTC: \n");
                        out.append("etaTimestampUTC_UTCms: \n");
                    } else {
                        out.append( timeUtils.formatTimestamp(gotoTime, "yyyy-MM-dd HH:mm:ss z"));
                        out.append("\n");
                        out.append( String.format(app.locale, "PlaceID: %d\n", placeId));
                        out.append( String.format("PlaceLabel: %s\n", placeLabel));
                        out.append( String.format("FreeText: %s\n", freeText));

                        if (etaTime == null) {
                            out.append("etaTimestampUTC: \n");
                        } else {
                            out.append("etaTimestampUTC: \n");
                            out.append(timeUtils.formatTimestamp(etaTime, "yyyy-MM-dd HH:mm:ss z"));
                            out.append("\n");
                        }
                        if (etaMs != null) {
                            out.append( String.format(app.locale, "etaTimestampUTC_UTCms: %d\n", etaMs));
                        }
                        else {
                            out.append("etaTimestampUTC_UTCms: \n");
                        }
                    }

                    text = out.toString();

                } catch (Exception ex) {
                    app.logException(targID, ex, null);

                    // Error Message
                    text = ("Bad GotoPlaceInfo Data");
                    rawData = text;

                    // No Positive Content
                    valid = false;
                }

                return text;
            }

            public String formatShort(boolean show_ETA,
                                      boolean force_one_line,
                                      Resources res) {
                String targID = String.format("%s.LocatedDeviceClass.GotoPlaceInfoClass.toStringShort: ", "Lev_ThisApplication");
                StringBuilder out_custom = new StringBuilder();
                try {
                    if (!valid) {
                        out_custom.append("None\n");
                    } else {
                        out_custom.append(String.format("%s", placeLabel));

                        // A forced single line or a label of at most 12 characters gets a newline
                        // before the ETA; longer labels get a space.
                        if ((force_one_line) || (placeLabel.length() <= 12)) {
                            out_custom.append("\n");
                        } else {
                            out_custom.append(" ");
                        }

                        long now = timeUtils.nowMs();

                        // Without an ETA only the label is shown. A future ETA reads as a duration
                        // or a clock time; a past one reads as late by a duration or due at a
                        // time.
                        if (etaMs != null) {
                            if (etaMs > now) {
                                if (show_ETA) {
                                    out_custom.append(String.format("%s %s",
                                            res.getString(R.string.goto_eta),
                                            timeUtils.formatDuration(now, etaMs)));
                                } else {
                                    out_custom.append(String.format("%s %s",
                                            res.getString(R.string.goto_eta),
                                            timeUtils.formatTime(etaMs, "?????")));
                                }
                            } else {
                                if (show_ETA) {
                                    out_custom.append(String.format("%s %s",
                                            res.getString(R.string.goto_late),
                                            timeUtils.formatDuration(etaMs, now)));
                                } else {
                                    out_custom.append(String.format("%s %s",
                                            res.getString(R.string.goto_due),
                                            timeUtils.formatTime(etaMs, "?????")));
                                }
                            }
                        }

                    }
                    text = out_custom.toString();
                } catch (Exception ex) {
                    app.logException(targID, ex, null);

                    // Error Message
                    rawData = (text = res.getString(R.string.goto_bad_goto));

                    // No Positive Content
                    valid = false;
                }
                return text;
            }

            /**
             * gotoMs must be non-null; true when the goto time is more than 48 hours old.
             */
            public boolean isStale() {
                long gotoTimeMs = gotoMs;
                long now = timeUtils.nowMs();
                // older than two days
                return gotoTimeMs < now - 172800000L;
            }
        }

        public class LastPlaceExitInfoClass {

            public boolean valid = false;
            // UTC stuff
            public Timestamp inTimestamp;
            public Long inTimeMs = 0L;
            public Long placeId;
            public String placeLabel;
            public String placeName;
            public String placeType;
            public Double latitude;
            public Double longitude;
            public Double innerRadius;
            public Double outerRadius;

            public String text = "";

            /**
             * Nine lines: UTC entry time, place id, label, name, type, latitude, longitude, inner
             * and outer radius. It becomes valid once the first line is read, even if later lines
             * are missing.
             */
            public boolean loadFromString(String inString) {
                String fullMethodName = String.format(
                        "%s.LocatedDeviceClass.LastPlaceExitInfoClass" +
                                ".fromStringDataOnly: ",
                        "Lev_ThisApplication");
                try {
                    if (inString != null) {
                        if (inString.length() > 0) {
                            Scanner scnr = new Scanner(inString);

                            if (scnr.hasNextLine()) {
                                String last_IN_Ssd_UTC = scnr.nextLine();

                                if (last_IN_Ssd_UTC != null && last_IN_Ssd_UTC.length() > 0) {
                                    inTimeMs = (inTimestamp = timeUtils.parseTimestamp(last_IN_Ssd_UTC,"yyyy-MM-dd HH:mm:ss", "UTC")).getTime();

                                    if (scnr.hasNextLine()) {
                                        placeId = Long.parseLong(scnr.nextLine().trim());

                                        if (scnr.hasNextLine()) {
                                            placeLabel = scnr.nextLine();
                                            if (scnr.hasNextLine()) {
                                                placeName = scnr.nextLine();

                                                if (scnr.hasNextLine()) {
                                                    placeType = scnr.nextLine();

                                                    if (scnr.hasNextLine()) {
                                                        String lat = scnr.nextLine();

                                                        latitude = timeUtils.parseDouble(lat);

                                                        if (scnr.hasNextLine()) {
                                                            String lon = scnr.nextLine();

                                                            longitude = timeUtils.parseDouble(lon);

                                                            if (scnr.hasNextLine()) {
                                                                String in = scnr.nextLine();

                                                                innerRadius = timeUtils.parseDouble(in);

                                                                if (scnr.hasNextLine()) {
                                                                    String out = scnr.nextLine();

                                                                    outerRadius = timeUtils.parseDouble(out);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            valid = true;
                        }
                    }
                } catch (Exception ex) {
                    app.logException(fullMethodName, ex, null);

                    // Error Message
                    text = ("Bad Database Data");

                    // No Positive Content
                    valid = false;
                }

                return valid;
            }

            @Override
            public String toString() {
                String targID = String.format(
                        "%s.LocatedDeviceClass.LastPlaceExitInfoClass" +
                                ".toString: ",
                        "Lev_ThisApplication");
                StringBuilder out = new StringBuilder();

                try {
                    if (!valid) {
                        out.append("gotoTimestampUTC: \n");
                        out.append("PlaceID: \n");
                        out.append("PlaceLabel: \n");
                        out.append("PlaceName: \n");
                        out.append("PlaceType: \n");
                        out.append("Latitude: \n");
                        out.append("Longitude: \n");
                        out.append("InnerRadius: \n");
                        out.append("OuterRadius: \n");
                    } else {
                        out.append(timeUtils.formatTimestamp(inTimestamp, "yyyy-MM-dd HH:mm:ss z"));
                        out.append("\n");
                        out.append(String.format(app.locale, "PlaceID: %d\n", placeId));
                        out.append(String.format("PlaceLabel: %s\n", placeLabel));
                        out.append(String.format("PlaceName: %s\n", placeName));
                        out.append(String.format("PlaceType: %s\n", placeType));
                        out.append(String.format(app.locale, "Latitude: %.7f\n", latitude));
                        out.append(String.format(app.locale, "Longitude: %.7f\n", longitude));
                        // Both radii must be set; a null one throws, which sets the text to the
                        // error message and marks the object invalid.
                        out.append(String.format(app.locale, "InnerRadius: %dm\n", innerRadius.intValue()));
                        out.append(String.format(app.locale, "OuterRadius: %dm\n", outerRadius.intValue()));

                        out.append(String.format(app.locale, "gotoTimestampUTC_UTCms: %d\n", inTimeMs));
                        out.append("gotoTimestampUTC_UTCms: ");
                        out.append(timeUtils.formatMillis(inTimeMs, "yyyy-MM-dd HH:mm:ss z"));
                        out.append("\n");

                        out.append("gotoTimestampUTC_UTCms: ");
                        out.append(timeUtils.formatMillisUtc(inTimeMs, "yyyy-MM-dd HH:mm:ss z"));
                        out.append("\n");

                        out.append( String.format("IN: %s ago\n",
                                        timeUtils.formatElapsed(inTimeMs)));
                    }
                    text = out.toString();
                } catch (Exception ex) {
                    app.logException(targID, ex, null);

                    // Error Message
                    text = ("Bad lastPlaceExitInfo Data");

                    // No Positive Content
                    valid = false;
                }

                return text;
            }

            public String formatShort(boolean show_IN_ago,
                                             boolean force_one_line) {
                String targID = String.format("%s.LocatedDeviceClass.LastPlaceExitInfoClass.toStringShort: ",
                        "Lev_ThisApplication");
                String tail;
                StringBuilder out_custom = new StringBuilder();
                try {
                    if (!valid) {
                        // Invalid data gives just "None\n", since nothing was added before the
                        // tail.
                        tail = "None\n";
                    } else {
                        out_custom.append(String.format("%s", placeLabel));

                        if ((force_one_line) || (placeLabel.length() <= 12)) {
                            out_custom.append("\n");
                        } else {
                            out_custom.append(" ");
                        }

                        // Elapsed time is long with a forced single line and short otherwise;
                        // without it, the clock time of entry is shown.
                        if (show_IN_ago) {
                            if (force_one_line) {
                                tail = String.format("%s",
                                        timeUtils.formatElapsedLong(inTimeMs));
                            } else {
                                tail = String.format("%s",
                                        timeUtils.formatElapsedShort(inTimeMs));
                            }
                        } else {
                            tail = String.format("%s",
                                    timeUtils.formatTime(inTimeMs, "?????"));
                        }
                    }

                    text = out_custom.append(tail).toString();
                } catch (Exception ex) {
                    app.logException(targID, ex, null);

                    // Error Message
                    text = "Bad lastPlaceExitInfo Data";

                    // No Positive Content
                    valid = false;
                }
                return text;
            }
        }

        public class LocInfoClass {
            public Boolean isPrimary;
            public Timestamp timeUtc;

            public Timestamp timestamp;
            public String    provider;
            public Double    latitude;
            public Double    longitude;
            public Double    altitude;
            public Double    accuracy;
            public Double    bearing;
            public Double    speed;

            public Double    distance;
            public Long      timeMs, prevTimeMs;

            public boolean   valid;
            public String    text;

            public LocInfoClass() {
                timestamp = null;

                valid = false;
                timeMs = prevTimeMs = 0L;

                text = "";
            }

            /**
             * Thirteen lines: time, provider, latitude, longitude, altitude, accuracy, bearing,
             * speed, time in ms, UTC time, a primary flag starting with "P", distance, previous
             * time in ms. Speed and the primary flag are reset first.
             */
            public boolean loadFromString( String strBeaconData ) {
                String      cls = String.format("%s.LocatedDeviceClass.LocInfoClass.fromStringDataOnly: ", "Lev_ThisApplication");

                try
                {
                    speed = null;
                    isPrimary = null;
                    if (strBeaconData != null && strBeaconData.length() > 0) {
                        Scanner sc = new Scanner(strBeaconData);
                        // Missing lines stop the parse, but what was read still counts as valid
                        nextData:
                        {
                            if (sc.hasNextLine()) {
                                String strDateTime = sc.nextLine();
                                timestamp = timeUtils.parseTimestamp(strDateTime, "yyyy-MM-dd HH:mm:ss");
                            } else
                                break nextData;
                            if (sc.hasNextLine()) {
                                provider = sc.nextLine();
                            } else
                                break nextData;
                            if (sc.hasNextLine()) {
                                String strLat = sc.nextLine();
                                latitude = timeUtils.parseDouble(strLat);
                            } else
                                break nextData;
                            if (sc.hasNextLine()) {
                                String strLon = sc.nextLine();
                                longitude = timeUtils.parseDouble(strLon);
                            } else
                                break nextData;
                            if (sc.hasNextLine()) {
                                String strAlt = sc.nextLine();
                                altitude = timeUtils.parseDouble(strAlt);
                            } else
                                break nextData;
                            if (sc.hasNextLine()) {
                                String strAcc = sc.nextLine();
                                accuracy = timeUtils.parseDouble(strAcc);
                            } else
                                break nextData;
                            if (sc.hasNextLine()) {
                                String strBear = sc.nextLine();
                                bearing = timeUtils.parseDouble(strBear);
                            } else
                                break nextData;
                            if (sc.hasNextLine()) {
                                String strSpeed = sc.nextLine();
                                speed = timeUtils.parseDouble(strSpeed);
                            } else
                                break nextData;
                            if (sc.hasNextLine()) {
                                String strTimeMs = sc.nextLine();
                                timeMs = Long.parseLong(strTimeMs.trim());
                            } else
                                break nextData;
                            if (sc.hasNextLine()) {
                                String strDateTime = sc.nextLine();
                                if (strDateTime != null && strDateTime.length() > 0)
                                    timeUtc = timeUtils.parseTimestampInZone(strDateTime, "yyyy-MM-dd HH:mm:ss", "UTC");
                                else
                                    break nextData;
                            } else
                                break nextData;
                            if (sc.hasNextLine()) {
                                String strPrimary = sc.nextLine().trim();
                                isPrimary = strPrimary.startsWith("P");
                            } else
                                break nextData;
                            if (sc.hasNextLine()) {
                                String strDistance = sc.nextLine();
                                distance = timeUtils.parseDouble(strDistance);
                            } else
                                break nextData;
                            if (sc.hasNextLine()) {
                                String strPrevTimeMs = sc.nextLine().trim();
                                prevTimeMs = Long.parseLong(strPrevTimeMs);
                                long DeltaTimeMs = timeMs - prevTimeMs;
                                // With a previous time at least 1 s back, speed is recomputed as
                                // distance per second, e.g. 50 over 10000 ms gives 5; shorter gaps
                                // leave speed null.
                                if (DeltaTimeMs >= 1000) {
                                    speed = distance / DeltaTimeMs * 1000.0;
                                } else {
                                    speed = null;
                                }
                            } else
                                break nextData;

                        } // -" nextData:"
                        valid = true;
                    } // -"if (strBeaconData != null && strBeaconData.length() > 0)"
                } catch (Exception ex) {
                    app.logError(cls, ex, null );
                    text = "Bad Database Data";
                    valid = false;
                }
                return valid;
            }

            public String formatShort(boolean showTime, boolean HHmmss) {
                String cls = String.format("%s.LocatedDeviceClass.LocInfoClass.toStringShort: ", "Lev_ThisApplication");
                StringBuilder sb = new StringBuilder();
                try {
                    if (!valid) {
                        sb.append("Invalid");
                    }
                    else {
                        if (showTime) {
                            // Shows the provider's first three letters in upper case, e.g. "gps"
                            // becomes "GPS". A provider shorter than three characters throws, and
                            // text keeps its previous value.
                            sb.append(provider.substring(0, 3).toUpperCase());
                            sb.append(" ");
                            sb.append(HHmmss ? String.format("%s", timeUtils.formatTimeWithSeconds(timeMs)) : String.format("%s", timeUtils.formatTime(timeMs)));
                        }
                        else {
                            sb.append(provider.substring(0, 3).toUpperCase());
                            sb.append(" ");
                            sb.append(String.format("%s", timeUtils.formatTimeOrDatePattern(timeMs, "?????", "HH:mm", "MMMdd")));
                        }
                    }
                    text = sb.toString();
                } catch (Exception ex) {
                    app.logError(cls, ex, null );
                }
                return text;
            }

            @Override
            public String toString()
            {
                String cls = String.format("%s.LocatedDeviceClass.LocInfoClass.toString: ", "Lev_ThisApplication");

                StringBuilder sb = new StringBuilder();
                try {
                    if (!valid) {
                        sb.append("LocTimestamp: ").append("\n");
                        sb.append("LocationProvider: ").append("\n");
                        sb.append("Latitude: ").append("\n");
                        sb.append("Longitude: ").append("\n");
                        sb.append("Altitude: ").append("\n");
                        sb.append("Accuracy: ").append("\n");
                        sb.append("Bearing: ").append("\n");
                        sb.append("Speed: ").append("\n");
                        sb.append("LocTime_ms: ").append("\n");
                        sb.append("\n");
                    } else {
                        sb.append(timeUtils.describeTimestamp(timestamp)).append("\n");
                        if (provider == null)
                            sb.append("LocationProvider: ?\n");
                        else
                            sb.append("LocationProvider: ").append(provider).append("\n");
                        if (latitude == null)
                            sb.append("Latitude: ?\n");
                        else
                            sb.append(String.format(app.formatLocale, "Latitude: %.7f\n", latitude));
                        if (longitude == null)
                            sb.append("Longitude: ?\n");
                        else
                            sb.append(String.format(app.formatLocale, "Longitude: %.7f\n", longitude));
                        if (altitude == null)
                            sb.append("Altitude: ?\n");
                        else
                            sb.append(String.format(app.formatLocale, "Altitude: %dm\n", altitude.intValue()));
                        if (accuracy == null)
                            sb.append("Accuracy: ?\n");
                        else
                            sb.append(String.format(app.formatLocale, "Accuracy: +/-%dm\n", accuracy.intValue()));
                        if (bearing == null)
                            sb.append("Bearing: ?\n");
                        else
                            sb.append(String.format(app.formatLocale, "Bearing: %d N360\n", bearing.intValue()));
                        if (speed == null)
                            sb.append("Speed: ?\n");
                        else
                            sb.append(String.format(app.formatLocale, "Speed: %dm/s\n", speed.intValue()));
                        sb.append(String.format(app.formatLocale, "LocTime_ms: %d\n", timeMs));
                        sb.append("LocTime_ms: ").append(timeUtils.formatMillis(timeMs, "yyyy-MM-dd HH:mm:ss z")).append("\n");
                        sb.append("LocTime_ms: ").append(timeUtils.formatMillisLocal(timeMs, "yyyy-MM-dd HH:mm:ss z")).append("\n");
                        sb.append("LocTimeUTC: ").append(timeUtils.formatTimestamp(timeUtc, "yyyy-MM-dd HH:mm:ss z")).append("\n");
                        sb.append("LocTimeUTC: ").append(timeUtils.formatTimestampLocal(timeUtc, "yyyy-MM-dd HH:mm:ss z")).append("\n");
                        // timeUtc must be set when valid, or this throws and the text becomes the
                        // error message.
                        long locTimeUtcMs = timeUtc.getTime();
                        sb.append(String.format(app.formatLocale, "LocTimeUTC_UTCms: %d\n", locTimeUtcMs));
                        sb.append("LocTimeUTC_UTCms: ").append(timeUtils.formatMillis(locTimeUtcMs, "yyyy-MM-dd HH:mm:ss z")).append("\n");
                        sb.append("LocTimeUTC_UTCms: ").append(timeUtils.formatMillisLocal(locTimeUtcMs, "yyyy-MM-dd HH:mm:ss z")).append("\n");
                        long l2gts = timeUtils.getTimestamp();
                        sb.append("L2getTimestamp: ").append(l2gts).append("\n");
                        sb.append("L2getTimestamp: ").append(timeUtils.formatMillis(l2gts, "yyyy-MM-dd HH:mm:ss z")).append("\n");
                        sb.append("L2getTimestamp: ").append(timeUtils.formatMillisLocal(l2gts, "yyyy-MM-dd HH:mm:ss z")).append("\n");
                        sb.append(String.format(app.formatLocale, "Loc: %s ago\n", timeUtils.formatElapsed(timeMs)));
                    }
                    text = sb.toString();
                } catch (Exception ex) {
                    app.logError(cls, ex, null );
                    text = "Bad locInfo Data";
                    valid = false;
                }

                return text;
            }

        } // -"public class LocInfoClass"
        public boolean      hasLocation = false;
        public class LastPlaceEntryInfoClass {
            public Long      placeId;
            public String    placeLabel;
            public String    placeName;
            public String    placeType;
            public Double    latitude;
            public Double    longitude;
            public Double    innerRadius;
            public Double    outerRadius;
            public Timestamp inTimestamp;
            public Long      inTimeMs;
            public boolean   valid;
            public LastPlaceEntryInfoClass() {
                inTimestamp = null;
                valid = false;
                inTimeMs = 0L;
                text = "";
            }

            /**
             * Nine lines: UTC entry time, place id, label, name, type, latitude, longitude, inner
             * and outer radius. An empty first line ends the parse but still counts as valid.
             */
            public boolean loadFromString( String strBeaconData ) {
                String      cls = String.format("%s.LocatedDeviceClass.LastPlaceEntryInfoClass.fromStringDataOnly: ", "Lev_ThisApplication");

                String      placeId;
                String      placeLabel;
                String      placeName;
                String      placeType;
                String      latitude;
                String      longitude;
                String      innerRadius;
                String      outerRadius;

                try
                {
                    if (strBeaconData != null && strBeaconData.length() > 0) {
                        Scanner sc = new Scanner( strBeaconData );
                        // Missing lines stop the parse, but what was read still counts as valid
                        nextData:
                        {
                            if (sc.hasNextLine()) {
                                String strDateTime = sc.nextLine();
                                if (strDateTime != null && strDateTime.length() > 0) {
                                    inTimestamp = timeUtils.parseTimestampInZone(strDateTime, "yyyy-MM-dd HH:mm:ss", "UTC");
                                    inTimeMs = inTimestamp.getTime();
                                } else break nextData;
                            } else break nextData;
                            if (sc.hasNextLine()) {
                                placeId = sc.nextLine().trim();
                                this.placeId = Long.parseLong( placeId );
                            } else break nextData;
                            if (sc.hasNextLine()) {
                                placeLabel = sc.nextLine();
                                this.placeLabel = placeLabel;
                            } else break nextData;
                            if (sc.hasNextLine()) {
                                placeName = sc.nextLine();
                                this.placeName = placeName;
                            } else break nextData;
                            if (sc.hasNextLine()) {
                                placeType = sc.nextLine();
                                this.placeType = placeType;
                            } else break nextData;
                            if (sc.hasNextLine()) {
                                latitude = sc.nextLine();
                                this.latitude = timeUtils.parseDouble(latitude);
                            } else break nextData;
                            if (sc.hasNextLine()) {
                                longitude = sc.nextLine();
                                this.longitude = timeUtils.parseDouble(longitude);
                            } else break nextData;
                            if (sc.hasNextLine()) {
                                innerRadius = sc.nextLine();
                                this.innerRadius = timeUtils.parseDouble(innerRadius);
                            } else break nextData;
                            if (sc.hasNextLine()) {
                                outerRadius = sc.nextLine();
                                this.outerRadius = timeUtils.parseDouble(outerRadius);
                            } else break nextData;

                        } // -" nextData:"
                        valid = true;
                    } // -"if (strBeaconData != null && strBeaconData.length() > 0)"
                } catch (Exception ex) {
                    app.logError(cls, ex, null );
                    text = "Bad Database Data";
                    valid = false;
                }
                return valid;
            }

            public String     text;
            public String formatShort(boolean showExit, boolean HHmmss) {
                String cls = String.format("%s.LocatedDeviceClass.LastPlaceEntryInfoClass.toStringShort: ", "Lev_ThisApplication");
                StringBuilder sb = new StringBuilder();
                try {
                    if (!valid) {
                        sb.append("None\n");
                    } else {
                        sb.append(String.format("%s", placeLabel));
                        // A newline follows the label unless seconds are off and the label is
                        // longer than 12 characters.
                        sb.append((!HHmmss && placeLabel.length() > 12) ? " " : "\n");
                        // showExit shows the clock time (with seconds when HHmmss), otherwise a
                        // time-or-date form.
                        sb.append(showExit ? (HHmmss ? String.format("%s", timeUtils.formatTimeWithSeconds(inTimeMs)) : String.format("%s", timeUtils.formatTime(inTimeMs))) : String.format("%s", timeUtils.formatTimeOrDate(inTimeMs, "?????")));
                    }
                    text = sb.toString();
                } catch (Exception ex) {
                    app.logError(cls, ex, null );
                    text = "Bad lastPlaceEntryInfo Data";
                    valid = false;
                }
                return text;
            }

            @Override
            public String toString()
            {
                String cls = String.format("%s.LocatedDeviceClass.LastPlaceEntryInfoClass.toString: ", "Lev_ThisApplication");

                StringBuilder sb = new StringBuilder();
                try {
                    if (!valid) {
                        sb.append("inTimestampUTC: ").append("\n");
                        sb.append("PlaceID: ").append("\n");
                        sb.append("PlaceLabel: ").append("\n");
                        sb.append("PlaceName: ").append("\n");
                        sb.append("PlaceType: ").append("\n");
                        sb.append("Latitude: ").append("\n");
                        sb.append("Longitude: ").append("\n");
                        sb.append("InnerRadius: ").append("\n");
                        sb.append("OuterRadius: ").append("\n");
                    } else {
                        sb.append(timeUtils.formatTimestamp(inTimestamp, "yyyy-MM-dd HH:mm:ss z")).append("\n");
                        sb.append(String.format(app.formatLocale, "PlaceID: %d\n", placeId));
                        sb.append(String.format(        "PlaceLabel: %s\n", placeLabel));
                        sb.append(String.format(        "PlaceName: %s\n", placeName));
                        sb.append(String.format(        "PlaceType: %s\n", placeType));
                        sb.append(String.format(app.formatLocale, "Latitude: %.7f\n", latitude));
                        sb.append(String.format(app.formatLocale, "Longitude: %.7f\n", longitude));
                        // Both radii must be set, as in the exit class.
                        sb.append(String.format(app.formatLocale, "InnerRadius: %dm\n", innerRadius.intValue()));
                        sb.append(String.format(app.formatLocale, "OuterRadius: %dm\n", outerRadius.intValue()));
                        sb.append(String.format(app.formatLocale, "inTimestampUTC_UTCms: %d\n", inTimeMs));
                        sb.append("inTimestampUTC_UTCms: ").append(timeUtils.formatMillis(inTimeMs, "yyyy-MM-dd HH:mm:ss z")).append("\n");
                        sb.append("inTimestampUTC_UTCms: ").append(timeUtils.formatMillisLocal(inTimeMs, "yyyy-MM-dd HH:mm:ss z")).append("\n");
                        sb.append(String.format("IN: %s ago\n", timeUtils.formatElapsed(inTimeMs)));
                    }
                    text = sb.toString();
                } catch (Exception ex) {
                    app.logError(cls, ex, null );
                    text = "Bad lastPlaceEntryInfo Data";
                    valid = false;
                }

                return text;
            }

        } // -"public class LastPlaceEntryInfoClass"
        public LastPlaceExitInfoClass locale;
    }

    /**
     * Uses the radio drawables through setToggleIconState, not the checkbox drawables of
     * setToggleIcon.
     */
    public void setToggleChecked(ToggleButton tb, boolean arg) {
        tb.setChecked(arg);
        setToggleIconState(tb);
    }

    public void setLeftDrawable(TextView textView, Drawable drawable)
    {
        String fullMethodName = String.format("%s.setLeftDrawable: ", "Lev_ThisApplication");
        final Drawable[] currentDrawables = textView.getCompoundDrawables();

        // Replaces only the left drawable, keeping the top, right and bottom ones.
        textView.setCompoundDrawablesWithIntrinsicBounds(drawable, currentDrawables[1], currentDrawables[2], currentDrawables[3]);
    }

    public void setToggleIconState(ToggleButton thisTB)
    {
        final Drawable[] currentDrawables = thisTB.getCompoundDrawables();
        // Puts the radio drawable for the current checked state on the left.
        thisTB.setCompoundDrawablesWithIntrinsicBounds((thisTB.isChecked() ? colorHelper.radioCheckedDrawable : colorHelper.radioUncheckedDrawable), currentDrawables[1], currentDrawables[2], currentDrawables[3]);
    }
    public Lev_GeofenceIntentService anyc;
    public boolean asActivated;
}
