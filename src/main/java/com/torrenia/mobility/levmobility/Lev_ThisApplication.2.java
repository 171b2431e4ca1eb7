package com.torrenia.mobility.levmobility;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.widget.ToggleButton;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.snackbar.Snackbar;
import com.torrenia.mobility.trustedelderlycare.R;

import app.database.AppLogger;
import ui.BaseActivity;
import ui.Dashboard;

import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * Application object that builds the ongoing status notification, sets place icons on toggle
 * buttons, creates place story events and applies the screen orientation preference.
 */
public class Lev_ThisApplication extends AppLogger
{
    public BaseActivity activity;

    /**
     * Status notification
     */
    public NotificationManager notificationManager;
    public Notification notification;

    public int counter;

    /**
     * Snack bar
     */
    public Snackbar snackbar;

    /**
     * Bluetooth
     */
    public BluetoothScanner apiClient;

    public String extraText = "";

    /**
     * Database
     */
    public DatabaseHelper database;

    /**
     * Screen orientation preference
     */
    public String currentTag;

    public LevActivity_Main mainActivity;
    public final Lev_ThisApplication app;
    public int notificationId;
    public String groupIdsText;
    /**
     * Index into the eight-frame sync animation; -1 means the icon is not animating.
     */
    public int iconFrameIndex;

    /**
     * Notification animation runnable
     */
    public final Runnable animationRunnable;


    /**
     * Posts or replaces the ongoing status notification under notificationId. The text comes from
     * the registration state, the alert counts and the active groups. When updateWhileAnimation is
     * true the title shows syncing, the icon steps one animation frame and animationRunnable is
     * started on a new thread for each call.
     */
    public void setNotificationService(String cp_fromwho, boolean updateWhileAnimation)
    {
        String bluetooth = " (+Bluetooth)";
        int alertIconId = R.drawable.app_icon_alert_32;
        int iconId = R.drawable.app_icon_32;
        String subText = "";
        String ticker = null;

        // From Oreo the notification goes to the "service" channel and no per-notification
        // priority is set. lastNotifiedMs is only updated by the branch below Oreo.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Build mode from Oreo
            String cp_f = String.format("%s.setNotificationServiceOreo(%s): ", "Lev_ThisApplication", cp_fromwho);
            Resources res = Dashboard.baseContext.getResources();

            //----- Start
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Integer division truncates to whole minutes, e.g. 150 seconds gives 2 and 59 seconds
            // gives 0, which takes the plural word.
            int refreshPeriod = (int) (app.registration.refreshSeconds / 60L);
            // The optimising note is added only when the period is under 5 minutes.
            String refreshFlag = (refreshPeriod < 5 && app.registration.optimising)
                    ? String.format(" %s", res.getString(R.string.notification_refresh_optimising))
                    : "";
            if (app.apiClient == null) bluetooth = "";
            String refreshRate = String.format(app.locale, "%s: %d %s%s",
                    res.getString(R.string.notification_refresh_rate), refreshPeriod,
                    (refreshPeriod == 1) ? res.getString(R.string.notification_minute) : res.getString(R.string.notification_minutes),
                    refreshFlag);

            String detailText;
            if (!app.registration.registered) {
                detailText = res.getString(R.string.notification_unregistered);
            } else if (app.registration.active) {
                long nowMs = dateUtils.currentTimeMs();
                int countUnread = app.database.storyEvents.countUnreadAlerts(app.memberId);
                int countAlert = app.database.storyEvents.countAlerts(app.memberId);
                boolean hasAlerts;
                // Equal times mean no alert newer than the latest one already known. A difference
                // is shown as a new alert with a ticker and no sub text.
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

                if (app.mainActivity != null) app.mainActivity.updateAlertStatus(hasAlerts, countUnread, countAlert);
                // The alert icon is kept unless there are no alerts. Unregistered or inactive
                // states keep the plain icon.
                iconId = alertIconId;
            } else {
                detailText = res.getString(R.string.notification_not_active);
            }

            dateUtils.sleepMs(150);

            //----- Build notification details
            Intent resultIntent = new Intent(this, LevActivity_Start.class);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(LevActivity_Main.class);
            stackBuilder.addNextIntent(resultIntent);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every update,
            // so the tap always opens LevActivity_Start above LevActivity_Main.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            //----- Notification title, and icon
            String title;
            if (updateWhileAnimation) {
                // Starting from -1 the index becomes 0 and is then incremented before use, so the
                // first frame shown is p2.
                if (iconFrameIndex < 0) iconFrameIndex = 0;
                if (iconFrameIndex >= 0) {
                    int[] animationSequence = new int[]{
                            R.drawable.app_icon_32_p1, R.drawable.app_icon_32_p2, R.drawable.app_icon_32_p3,
                            R.drawable.app_icon_32_p4, R.drawable.app_icon_32_p5, R.drawable.app_icon_32_p6,
                            R.drawable.app_icon_32_p7, R.drawable.app_icon_32_p8
                    };
                    iconFrameIndex++;
                    // Wraps after the last frame, e.g. 7 becomes 8, then 0, which shows p1.
                    if (iconFrameIndex >= 8) iconFrameIndex = 0;
                    iconId = animationSequence[iconFrameIndex];
                    // A new thread is started on every animated update.
                    Thread t = new Thread(animationRunnable);
                    t.start();
                }
                title = String.format("%s %s", res.getString(R.string.app_name), res.getString(R.string.story_syncing));
            } else {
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
            ArrayList<DatabaseHelper.ActiveGroupsTable.ActiveGroup> groupList = app.getMyActiveGroups(cp_f, false);
            // With no group list nothing is posted on this path, though the manager and texts were
            // already prepared.
            if (groupList != null)
            {
                int groups = groupList.size();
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
                    // Four or five lines: refresh rate, group count with groupIdsText, build, and
                    // the PIN state when PIN is enabled.
                    detailsTitle = String.format("%s\n%s %s\n%s\n%s", refreshRate, countGroups, this.groupIdsText, detailsBuild, all_pin_text);
                } else {
                    detailsTitle = String.format("%s\n%s %s\n%s", refreshRate, countGroups, this.groupIdsText, detailsBuild);
                }

                //----- Set the notification
                builder.setStyle(new Notification.BigTextStyle().bigText(detailsTitle));
                notification = builder.build();
                // The same id replaces the existing notification instead of adding another.
                notificationManager.notify(notificationId, notification);
            }
            return;
        }

        // Build mode below Oreo
        String cp_f = String.format("%s.setNotificationService(%s): ", "Lev_ThisApplication", cp_fromwho);
        Resources res = Dashboard.baseContext.getResources();

        //----- Start
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Below Oreo, NotificationCompat is used and priority decides how the notification is
        // presented. The texts match the Oreo branch, plus a content info line.
        int refreshPeriod = (int) (app.registration.refreshSeconds / 60L);
        String refreshFlag = (refreshPeriod < 5 && app.registration.optimising)
                ? String.format(" %s", res.getString(R.string.notification_refresh_optimising))
                : "";
        if (app.apiClient == null) bluetooth = "";
        String refreshRate = String.format(app.locale, "%s: %d %s%s",
                res.getString(R.string.notification_refresh_rate), refreshPeriod,
                (refreshPeriod == 1) ? res.getString(R.string.notification_minute) : res.getString(R.string.notification_minutes),
                refreshFlag);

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

            if (app.mainActivity != null) app.mainActivity.updateAlertStatus(hasAlerts, countUnread, countAlert);
            // iconId changes only for a registered and active account.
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
                // Same frame stepping as the Oreo branch. The first animated update shows p2.
                int[] animationSequence = new int[]{
                        R.drawable.app_icon_32_p1, R.drawable.app_icon_32_p2, R.drawable.app_icon_32_p3,
                        R.drawable.app_icon_32_p4, R.drawable.app_icon_32_p5, R.drawable.app_icon_32_p6,
                        R.drawable.app_icon_32_p7, R.drawable.app_icon_32_p8
                };
                iconFrameIndex++;
                if (iconFrameIndex >= 8) iconFrameIndex = 0;
                iconId = animationSequence[iconFrameIndex];
                Thread t = new Thread(animationRunnable);
                t.start();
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
        long newestAlertMs = app.registration.newestAlertMs;
        // A new alert is one whose start time differs from the last one notified, so each alert is
        // announced once.
        if (newestAlertMs != app.registration.lastNotifiedMs)
        {
            String.format("%s.TMMClass.setLocal_LastAlertNotification_ms: ", "LevApplication");

            app.registration.lastNotifiedMs = newestAlertMs;
            SharedPreferences.Editor e = app.prefs.edit();
            e.putString("Local_LastAlertNotification_ms", String.format(app.settings.displayLocale, "%d", app.registration.lastNotifiedMs));
            // commit writes synchronously, so the stored time is saved before the notification is
            // posted and a restart does not announce the alert again. The value is stored as text
            // in displayLocale digits.
            e.commit();

            // Without highPriority the first post is low priority and is raised to default by a
            // delayed repost below.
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
        int groups = app.getMyActiveGroups(cp_f, false).size();
        String countGroups = String.format(app.locale, "%d %s:", groups, (groups == 1) ? res.getString(R.string.notification_group) : res.getString(R.string.notification_groups));
        String detailsTitle;
        if (app.registration.pinEnabled)
        {
            String all_pin_text;
            if (app.registration.isPinRequired())
            {
                all_pin_text = String.format("%s", res.getString(R.string.keypad_6_digit_pin_required));
            } else {
                // Unlock end is unlockFrom plus unlockPeriod, shown as hours and minutes.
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
        // The delayed repost reuses the same builder and id, so it replaces the low priority
        // notification instead of adding one.
        if (attention)
        {
            //----- Show alert again after a small period of time
            Thread t = new Thread(new Runnable() {
                @Override
                public void run()
                {
                    // Waits 2.5 seconds off the calling thread before raising the priority.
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
     * Replaces only the left compound drawable and keeps the top, right and bottom ones from
     * indices 1 to 3. A null name, an empty name, a name not found in drawables of packageName, or
     * an exception all fall back to map_geofence_32.
     */
    public void setPlaceLeftDrawable(ToggleButton view, String drawableLinkName)
    {
        String cp_f = String.format("%s.setPlaceLeftDrawable: ", "Lev_ThisApplication");
        Drawable[] currentDrawables = view.getCompoundDrawables();
        Resources res = Dashboard.baseContext.getResources();

        if (drawableLinkName != null) {
            try {
                if (drawableLinkName.length() != 0) {
                    // getIdentifier returns 0 when no drawable has this name, so only positive ids
                    // are used.
                    int imageResource = res.getIdentifier(drawableLinkName, "drawable", app.packageName); // the actual resource id
                    if (imageResource > 0)
                    {
                        view.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(res, imageResource, null), currentDrawables[1], currentDrawables[2], currentDrawables[3]);
                        return;
                    }
                }
            } catch (Exception e) {
                app.logException(cp_f, e, null);
            }
        }

        // Not found, use the default
        view.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(res, R.drawable.map_geofence_32, null), currentDrawables[1], currentDrawables[2], currentDrawables[3]);
    }


    /**
     * Builds a new local story event for a known place, stamped with the current time, without
     * saving it. Returns null when the place has no name, has no created time, or a lookup throws.
     */
    public DatabaseHelper.StoryEventTable.StoryEvent createStoryEvent(Long placeId)
    {
        String cp_f = String.format("%s.NewStoryEvent: ", "Lev_ThisApplication");

        long timeNowMs = dateUtils.currentTimeMs();
        Timestamp smt = new Timestamp(timeNowMs);
        DatabaseHelper.StoryEventTable.StoryEvent story = null;

        try
        {
            String placeName = app.database.placeList.findPlaceName(placeId, app.registration.accountId);
            // Null or empty names give no event.
            if (placeName == null || placeName.length() <= 0) {
                // Place is not in the table, leave it alone
            } else {
                Long createdMs = app.database.placeList.findPlaceTime(placeId, app.registration.accountId);
                if (createdMs != null)
                {
                    DatabaseHelper.StoryEventTable storyEvents = app.database.storyEvents;
                    // StoryEvent is an inner class, so it is created through the storyEvents table
                    // instance.
                    story = storyEvents.new StoryEvent();

                    // A null eventId with isNew true marks the event for insertion instead of
                    // update.
                    story.eventId = null;
                    story.isNew = true;                 /* Insert is required with no downloaded eventId */
                    story.timestamp = smt;
                    story.utcTime = timeNowMs;
                    story.groupId = null;
                    story.accountId = (long) app.registration.accountId;
                    story.text = placeName;
                    story.displayText = placeName;
                    // Start and end are both the place's created time, so the duration is 0.
                    story.startMs = createdMs;
                    story.endMs = createdMs;
                    story.durationMs = 0L;
                    // Formatted after text, times and duration are set, since the detail is built
                    // from this event.
                    story.detail = formatStoryEventText(story);
                    story.extra1 = null;
                    story.createdAt = smt;              /* Time created */
                    story.createdMs = timeNowMs;        /* Time created */
                    story.placeId = placeId;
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
     * Applies the saved screen orientation to host. Returns true only when the orientation was
     * forced because the display did not match the setting. Returns false for a null host and when
     * the preference alone was applied.
     */
    public boolean setRequiredOrientation(String cp_fromwho, d.h_2 host)
    {
        String cp_f = String.format("%s.SetRequiredOrientation(%s): ", "Lev_ThisApplication", cp_fromwho);

        // No orientation can be requested without an activity.
        if (host == null) return false;   // must provide an activity

        app.bindActivity(host);

        //----- Load preference and act
        app.currentTag = app.getStringPref("lp_screenorientation", app.currentTag);

        //----- Landscape setting on a device that is not wider than tall
        if (app.isLandscapeSetting() && !app.isWiderThanTall())
        {
            // Landscape is forced when the setting is landscape but the display is not wider than
            // tall.
            host.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            return true;
        }

        //----- Portrait setting while the display is wider than tall
        if (app.app.currentTag.equals("Portrait"))
        {
            // Display metrics are bound on first use so the width and height can be compared.
            if (app.app.displayMetrics == null) app.bindActivity(app.app.activity);
            DisplayMetrics metrics = app.app.displayMetrics;
            if (metrics.widthPixels > metrics.heightPixels)
            {
                host.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                return true;
            }
        }

        //----- Depending on the user's preference only
        if (app.currentTag.equals("Landscape")) host.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // Only "Landscape", "Portrait" and "Sensor" request an orientation. Any other value leaves
        // the current one.
        if (app.currentTag.equals("Portrait")) host.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (app.app.currentTag.equals("Sensor")) host.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        return false;
    }
}
