package com.torrenia.mobility.levmobility;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.os.SystemClock;
import android.telephony.SmsManager;

import com.google.android.material.snackbar.Snackbar;
import com.torrenia.mobility.trustedelderlycare.R;

import app.database.AppLogger;
import app.database.TrackingDatabase;
import app.helpers.LocaleActivity;
import app.helpers.LocaleHelper;
import app.helpers.NotificationHelper;
import compat.ColorResolver;
import rootcheck.RootDetector;
import rootconfig.RootSettings;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class Lev_ThisApplication extends AppLogger
{
    public final Lev_ThisApplication app;

    public static final Double appVersion = 4.7;

    /**
     * Sends one text message when run. It can be posted to any thread or handler.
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
                // No sent or delivery intents are given, so the outcome of the send is not
                // reported back. Only an exception thrown by the call reaches the log.
                SmsManager.getDefault().sendTextMessage(phoneNumber, null, messageText, null, null);
            }
            catch (Exception ex)
            {
                Lev_ThisApplication.this.app.logError(logTag, ex, null);
            }
        }
    }

    public Lev_ThisApplication.DeviceState previousState;
    public Lev_ThisApplication.DeviceState currentState;

    public boolean hasClickedMembers;
    public boolean hasClickedStory;
    public boolean hasClickedMap;
    public boolean hasClickedContacts;
    public boolean hasClickedSensors;
    public boolean hasClickedTasks;

    public String launchUrl = "";
    public String lastError = "";
    public String lastDetailText = "";

    public boolean isLoggedIn = false;
    public boolean isAlertShown = false;
    public boolean isDialogOpen = false;
    public boolean isLevMobility = false;
    public boolean isConnected = false;
    public boolean isRefreshing = false;
    public boolean isLocationEnabled = false;
    public boolean isChronopostDriver = false;
    public boolean isLaPosteDemoHubTools = false;
    public boolean isDriverApp = false;
    public boolean hasDeviceFeature = false;

    public long lastClientTaskTemplateDeleteMs;

    public boolean isBusy;
    public boolean isReady;
    public long lastCheckMs;

    public String ackGroupAction;
    public String openGroupStoryAction;

    public int newGroupCount;
    public boolean hasZeroGroups;
    public boolean isFirstDataUpdate;
    public boolean isSelected;

    public int acceptedTermsVersion;
    public int acceptedPrivacyVersion;
    public int lastTermsOfServiceVersion;
    public int lastPrivacyPolicyVersion;
    public long lastTermsOfServiceConsentMs;
    public long lastPrivacyPolicyDenyMs;
    public long lastLoadTime;
    public long endTime;
    public long lastEventTime;
    public long lastAlertTime;
    public long lastNetworkProblemMs;
    public long intervalMillis;

    public boolean isDebug;
    public boolean isUnitsKilometersPerHour;
    public boolean isUnitsMilesPerHour;
    public boolean isUnitsMetric;
    public boolean isUnitsMilesMeters;
    public boolean isUnitsMilesYards;
    public boolean isUnitsMilesFeet;
    public boolean isUnitsCelsius;
    public boolean isUnitsFahrenheit;

    public TrackingDatabase dataHelper;
    public DatabaseHelper database;
    public TaskHelper networkHelper;

    public long startElapsedMs;
    public long startUptimeMs;
    public int notificationId;
    public PendingIntent alarmIntent;
    public Notification notification;
    public Snackbar snackbar;
    public ImageHelper colorHelper;
    public int colorWhite;
    public int colorPurple;
    public int colorYellow;
    public int colorTransparent;
    public int colorAgeBlue;
    public int colorAgeGreen;
    public int alertCount;
    public int colorAgeRed;
    public int colorGrey05;

    public final Runnable updateRunnable;

    public void launchFacebook(LocaleActivity activity, String url, String detail, boolean useAppIntent)
    {
        String logTag = String.format("%s.launchFacebook: ", "Lev_ThisApplication");

        try
        {
            Lev_ThisApplication application = app;
            // The url and detail are stored, and the detail text cleared, before the activity
            // starts. They keep these values even if the start fails.
            application.launchUrl = url;
            application.lastError = detail;
            application.lastDetailText = "";

            if (useAppIntent)
            {
                activity.startActivity(application.buildFacebookIntent(url));
            }
            else
            {
                // A plain VIEW intent for the URL, used when the app-specific intent is not
                // requested.
                activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
            }
        }
        catch (Exception ex)
        {
            // A start failure such as no activity able to handle the intent is logged and not
            // rethrown.
            app.logError(logTag, ex, null);
        }
    }

    public SSLSocketFactory createSslSocketFactory()
    {
        String logTag = "Lev_ThisApplication".concat(".newSSLSocketFactory: ");

        // Both the store and the key entries are opened with the same password.
        char[] storePassword = keystorePassword.toCharArray();
        char[] keyPassword = keystorePassword.toCharArray();
        SSLSocketFactory factory;

        try
        {
            KeyStore keyStore = KeyStore.getInstance("BKS");

            // older Android versions need an older keystore
            int sdkVersion = Build.VERSION.SDK_INT;
            // API 22 and up loads the first store, 17 to 21 the second, and anything older the v1
            // store.
            int storeResId = sdkVersion >= 22 ? R.raw.bks_levgatewaypg2021comodo_truststore
                    : sdkVersion >= 17 ? R.raw.bks_levgatewaypg
                    : R.raw.bks_v1_levgatewaypg;
            // The one loaded store serves both as key material and as the set of trusted
            // certificates.
            keyStore.load(context.getResources().openRawResource(storeResId), storePassword);

            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(keyStore, keyPassword);

            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), new SecureRandom());
            factory = sslContext.getSocketFactory();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // Any failure while loading or initialising returns null rather than throwing, so
            // callers must handle a null factory.
            factory = null;
        }

        return factory;
    }

    public void checkScreenOffWarning()
    {
        String logTag = String.format("%s.CheckForScreenOffAfterWarning: ", "Lev_ThisApplication");

        // Screen OFF after warning (event type 153): screen-on and screen-off times must lie within the last 48 hours

        if (   app.registration.screenOnMs  >= (dateUtils.nowMillis() - 172800000L)
            && app.registration.screenOffMs >= (dateUtils.nowMillis() - 172800000L)
            && app.registration.screenOffMs > app.registration.screenOnMs)
        {
            long nowMs = dateUtils.nowMillis();

            // Fires only while the latest ON warning is newer than the last recorded
            // OFF-after-warning, so at most one OFF event follows each ON warning. With both times
            // at 0 from fresh prefs this is false until an ON warning has been stored.
            if (app.locatedDevice.eventTimes.screenOnWarningMs > app.locatedDevice.eventTimes.screenOffWarningMs)
            {
                // Also requires a screen-off newer than the one already reported. Together with
                // the watermark saved below, this keeps the same screen-off from producing a
                // second event on a later call.
                if ((app.registration.screenOffMs > app.locatedDevice.eventTimes.screenOffWarningMs))
                {
                    long screenOffMs = app.registration.screenOffMs;
                    long screenOnMs = app.registration.screenOnMs;

                    String insertTag = String.format("%s.InsertScreenOffAfterWarningStoryEvents: ", "Lev_ThisApplication");
                    ArrayList<DatabaseHelper.GroupTable.Group> groups = app.getMyActiveGroups(insertTag, true);

                    if (groups != null)
                    {
                        // one story event per active group, skipping groups with flag 256
                        int size = groups.size();
                        for (int i = 0; i < size; i++)
                        {
                            try
                            {
                                DatabaseHelper.GroupTable.Group group = groups.get(i);
                                if (group != null)
                                {
                                    Long flags = group.flags;
                                    // Groups with null flags are skipped, as are groups with bit
                                    // 256 set. The int conversion keeps the low 32 bits, which
                                    // still hold bit 256.
                                    if (flags != null)
                                    {
                                        if (!hasFlag(flags.intValue(), 256))
                                        {
                                            DatabaseHelper.StoryEventTable.StoryEvent event = app.createStoryEvent(group.groupId);
                                            if (event != null)
                                            {
                                                event.eventTimeMs = screenOffMs;
                                                // Integer division drops any part minute and the +1
                                                // counts it, so a partial minute always counts as a
                                                // whole one. Screen on at 10:00:00 and off at
                                                // 10:20:30 gives 1230000 / 60000 = 20, plus 1 = 21
                                                // mins. Exact minutes also get the +1: 20:00 gives
                                                // 21.
                                                event.durationMins = (screenOffMs - screenOnMs) / 60000L + 1L;
                                                event.eventTypeId = 153L;
                                                event.description = String.format(app.formatLocale, "Screen OFF (ON %d mins)",
                                                        event.durationMins);
                                                app.database.storyEventTable.save(event, true);
                                            }
                                        }
                                    }
                                }
                            }
                            catch (Exception ex)
                            {
                                app.logError(insertTag, ex, null);
                                // One failing group stops the loop, and the remaining groups are
                                // not attempted.
                                break;
                            }
                        }

                        try
                        {
                            // The watermark advances once the loop ends, even if it broke early on
                            // an exception, so groups after the failing one never get this event.
                            // If the group list is null the watermark stays put and the next call
                            // retries.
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

    public void checkScreenOnWarning()
    {
        String logTag = String.format("%s.CheckForScreenOnWarning: ", "Lev_ThisApplication");

        // Screen ON warning (event type 152), 15 minutes after the screen was turned on

        if (   app.registration.screenOnMs  >= (dateUtils.nowMillis() - 172800000L)
            && app.registration.screenOnMs > app.registration.screenOffMs)
        {
            // 15 minutes after screen-on. The event fires on the first call at or after this time,
            // not at the time itself.
            long screenOnWarningMs = (app.registration.screenOnMs + (15 * 60000L));
            long nowMs = dateUtils.nowMillis();

            if (screenOnWarningMs <= nowMs)
            {
                if (screenOnWarningMs > app.locatedDevice.eventTimes.screenOnWarningMs)
                {
                    long screenOnMs = app.registration.screenOnMs;

                    String insertTag = String.format("%s.InsertScreenOnWarningStoryEvents: ", "Lev_ThisApplication");
                    ArrayList<DatabaseHelper.GroupTable.Group> groups = app.getMyActiveGroups(insertTag, true);

                    if (groups != null)
                    {
                        // one story event per active group, skipping groups with flag 256
                        int size = groups.size();
                        for (int i = 0; i < size; i++)
                        {
                            try
                            {
                                DatabaseHelper.GroupTable.Group group = groups.get(i);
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
                                                // screenOnWarningMs is always screenOnMs plus 15
                                                // minutes, so this is always 900000 / 60000 = 15.
                                                event.durationMins = (screenOnWarningMs - screenOnMs) / 60000L;
                                                event.eventTypeId = 152L;
                                                event.description = String.format(app.formatLocale, "Screen ON %d mins", event.durationMins);
                                                app.database.storyEventTable.save(event, true);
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
                            // This watermark and the check above it let each screen-on produce at
                            // most one ON warning. The key written here is the one onCreate reads
                            // back into eventTimes.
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

    public boolean checkRootStatus(String logCaller)
    {
        String logTag = String.format("%s.rootCheck: (%s) ", "Lev_ThisApplication", logCaller);

        try
        {
            RootDetector detector = new RootDetector(LocaleHelper.appContext);

            detector.deepScan = true;
            // This is a static setting, so the 5-second timeout applies to every RootDetector, not
            // only this one.
            RootSettings.timeoutSeconds = 5;

            // Overwrites isDebug with the detection result. If detection throws, the catch leaves
            // isDebug at its previous value, and that value is returned.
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

    public void setAlarm()
    {
        String logTag = "Lev_ThisApplication".concat(".setAlarm: ");

        try
        {
            // Cancels any earlier alarm first so that only one pending alarm exists at a time.
            cancelAlarm();

            AlarmManager m_alarmMgr = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);

            Intent intent = new Intent(this, Lev_AlarmReceiver.class);
            // Request code 0 with no flags. Every call targets the same receiver intent.
            alarmIntent = PendingIntent.getBroadcast(this, 0, intent, 0);

            long triggerTimeOffset = app.registration.alarmIntervalMs;

            // with the override, intervals under five minutes fall back to the fallback interval
            if (app.registration.intervalOverride)
            {
                // Under 300000 ms (5 minutes) the fallback applies, but only when the override is
                // set. Without it, the stored interval is used as is, however short.
                if (triggerTimeOffset < 300000L)
                {
                    triggerTimeOffset = app.registration.fallbackIntervalMs;
                }
            }

            if (Build.VERSION.SDK_INT >= 23)
            {
                app.powerManager.isIgnoringBatteryOptimizations(app.installedPackage);

                // On API 23+ this alarm may also fire while the device is idling in Doze.
                // RTC_WAKEUP uses wall-clock time, so the trigger moves if the clock is changed.
                m_alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, (System.currentTimeMillis() + triggerTimeOffset), alarmIntent);
            }
            else if (Build.VERSION.SDK_INT >= 19)
            {
                // From API 19, set() is inexact, so setExact keeps the trigger on time.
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
        super.onCreate();

        String logTag = "Lev_ThisApplication".concat(".onCreate: ");

        Context appContext = LocaleHelper.appContext;
        Resources appResources = appContext.getResources();

        LocaleHelper.getPrefLocale(logTag);

        app.locale = LocaleHelper.getPrefLocale(logTag);
        // Language and country come from the preferred locale read just above. They are set before
        // NotificationHelper is built.
        app.language = app.locale.getLanguage();
        app.country = app.locale.getCountry();

        new NotificationHelper(this, app);

        try
        {
            LocaleHelper.checkConfigLocale(logTag);

            if (Build.VERSION.SDK_INT >= 24)
            {
                StrictMode.VmPolicy.Builder viewPolicyBuilder = new StrictMode.VmPolicy.Builder();
                // A VmPolicy built with no detections replaces the default. On API 24+ that
                // default includes the file-URI exposure check.
                StrictMode.setVmPolicy(viewPolicyBuilder.build());
            }

            app.checkRootStatus(logTag);

            sslSocketFactory = createSslSocketFactory();
            socketFactory = getSocketFactory();

            app.isSelected = true;

            app.newGroupCount = app.getPrefInt("NewGroupCount", app.newGroupCount);
            // Unlike its neighbours, this defaults to true rather than to the current field value.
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

            // The "tb" keys are separate from the "LastTermsOfService"/"LastPrivacyPolicy" keys
            // read just above. The two pairs are stored independently.
            app.acceptedTermsVersion = app.getPrefInt("tbLastTermsOfService", app.acceptedTermsVersion);
            app.acceptedPrivacyVersion = app.getPrefInt("tbLastPrivacyPolicy", app.acceptedPrivacyVersion);

            app.lastTermsOfServiceConsentMs = app.getPrefLong("LastTermsOfServiceConsent_ms", app.lastTermsOfServiceConsentMs);
            // The pref keys decide what is loaded, not the field names. This field holds the
            // privacy-policy consent time, and the fields below hold location-consent, deny and
            // map times.
            app.endTime = app.getPrefLong("LastPrivacyPolicyConsent_ms", app.endTime);
            app.lastEventTime = app.getPrefLong("LastLocationConsent_ms", app.lastEventTime);

            app.lastAlertTime = app.getPrefLong("LastTermsOfServiceDeny_ms", app.lastAlertTime);
            app.lastPrivacyPolicyDenyMs = app.getPrefLong("LastPrivacyPolicyDeny_ms", app.lastPrivacyPolicyDenyMs);
            app.lastLoadTime = app.getPrefLong("LastLocationDeny_ms", app.lastLoadTime);
            app.lastNetworkProblemMs = app.getPrefLong("LastNetworkProblem_ms", app.lastNetworkProblemMs);
            app.intervalMillis = app.getPrefLong("LastMapNoPublicTracks_ms", app.intervalMillis);
            app.lastClientTaskTemplateDeleteMs = app.getPrefLong("ClientTaskTemplateLastDelete_ms", app.lastClientTaskTemplateDeleteMs);

            previousState = new Lev_ThisApplication.DeviceState();
            currentState = new Lev_ThisApplication.DeviceState();

            // locatedDevice and currentState are the same object, so the values loaded below land
            // in currentState.
            locatedDevice = currentState;

            // A default of 0 means no event has been reported yet, so the first eligible screen
            // event is always recorded. These keys are the ones the screen-warning methods write.
            locatedDevice.eventTimes.firstMotionTodayMs = app.getPrefLong("Event_FirstMotionToday_ms", 0L);
            locatedDevice.eventTimes.screenOnWarningMs = app.getPrefLong("Event_ScreenOnWarning_ms", 0L);
            locatedDevice.eventTimes.screenOffWarningMs = app.getPrefLong("Event_ScreenOffAfterWarning_ms", 0L);

            locatedDevice.batteryInfo.prevBatPercent = app.getPrefInt("prev_bat_percent", 0);
            locatedDevice.batteryInfo.prevBatStatus = app.getPrefInt("prev_bat_status", 0);

            registration.screenOnMs = app.getPrefLong("ScreenOn_ms", 0L);
            registration.screenOffMs = app.getPrefLong("ScreenOff_ms", 0L);
            registration.userPresentMs = app.getPrefLong("UserPresent_ms", 0L);

            app.isUnitsKilometersPerHour = app.getPrefBool("isUnitsKilometersPerHour", app.isUnitsKilometersPerHour);
            app.isUnitsMilesPerHour = app.getPrefBool("isUnitsMilesPerHour", app.isUnitsMilesPerHour);
            app.isUnitsMetric = app.getPrefBool("isUnitsMetric", app.isUnitsMetric);
            app.isUnitsMilesMeters = app.getPrefBool("isUnitsMilesMeters", app.isUnitsMilesMeters);
            app.isUnitsMilesYards = app.getPrefBool("isUnitsMilesYards", app.isUnitsMilesYards);
            app.isUnitsMilesFeet = app.getPrefBool("isUnitsMilesFeet", app.isUnitsMilesFeet);
            app.isUnitsCelsius = app.getPrefBool("isUnitsCelsius", app.isUnitsCelsius);
            app.isUnitsFahrenheit = app.getPrefBool("isUnitsFahrenheit", app.isUnitsFahrenheit);

            app.appId = appResources.getString(R.string.app_id);

            // Runs after the event and battery values are loaded into currentState.
            currentState.initialize();

            int applicationID = getApplicationInfo().uid;
            packageName = getPackageName();
            // The notification id is the app uid, so it stays fixed for the install.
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

        ackGroupAction = String.format("%s.LevAction_AckGroup", app.getPackageName());
        String.format("%s.LevAction_OpenApp", app.getPackageName());
        openGroupStoryAction = String.format("%s.LevAction_OpenApp_GroupStory", app.getPackageName());

        // packageKey and groupKey both take the package name, and the group id lookup falls back
        // to 0.
        String groupKey = packageKey = packageName;

        registration.groupId = resolveGroupId(groupKey, 0L);

        appName = String.format("%s", getString(R.string.app_name));

        isConnected = installedPackage.equals("com.torrenia.mobility.trustedwellbeing");
        isRefreshing = installedPackage.equals("com.torrenia.mobility.trustedelderlycare");
        isDialogOpen = installedPackage.equals("com.torrenia.mobility.trustedlocationaid");
        isLevMobility = installedPackage.equals("com.torrenia.mobility.levmobility");
        isAlertShown = installedPackage.equals("com.torrenia.mobility.grouptracker");
        isLoggedIn = installedPackage.equals("com.torrenia.mobility.serviceimprovement");
        // Each package check makes its flag true for exactly one package id. This package sets
        // three flags at once, and the next else sets isLocationEnabled for one other id.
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

        // Must come after the if/else above, since isLocationEnabled is only set there.
        isReady = (app.isLoggedIn || app.isAlertShown || app.isLocationEnabled);

        isLaPosteDemoHubTools = installedPackage.equals("com.torrenia.mobility.lapostedemo.hubtools");

        if (isLaPosteDemoHubTools)
        {
            // Keeps isDriverApp true for this package even though the else above cleared it.
            isDriverApp = true;
        }

        // Below API 18 the feature flag is false whatever the package.
        if (Build.VERSION.SDK_INT < 18)
        {
            hasDeviceFeature = false;
        }
        else
        {
            hasDeviceFeature = isLocationEnabled || isAlertShown || isConnected || isRefreshing || isDialogOpen || isLoggedIn;
        }

        // The argument is evaluated first, so defaultStartUrl holds the resource value before the
        // pref lookup. That value is the fallback when no pref is stored.
        defaultStartUrl = getPrefString("DefaultStartURL", defaultStartUrl = appContext.getString(R.string.default_start_url));

        buildDate = "2022-01-17 11:06";
        // "%.1f" of 4.7 gives "4.7", so the text reads "Version 1.4.7 - " followed by the build
        // stamp.
        versionText = String.format(app.formatLocale, "Version 1.%.1f - %s", appVersion, "2022-01-17 11:06");

        new LocaleHelper();
        colorHelper = new ImageHelper(this);
        networkHelper = new TaskHelper(this);
        dataHelper = new TrackingDatabase(this);
        // The database must exist before the group table is used further down.
        database = new DatabaseHelper(this);

        try
        {
            registration.registered = getPrefBool("IsRegistered", registration.registered);

            // The parsed values are discarded. A stored string that is not a number throws here
            // and skips the rest of this block: groups, places, the alarm and the colors. Ints
            // that are never resolved stay 0.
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

            // The current field value is the fallback, so an absent pref leaves the in-memory list
            // unchanged.
            myActiveGroupIds = getPrefString("MyActiveGroupIDs", myActiveGroupIds);
            privacyGroups = getPrefString("PrivacyGroups", privacyGroups);

            // Loads all groups before refresh is called on the table.
            app.registration.defaultGroup = app.database.groupTable.getAll(null);
            app.database.groupTable.refresh();

            AppLogger.loggingEnabled = true;

            connectionFlags = new ConnectionFlagsImpl();

            if (this.isBusy)
            {
                // enabled is set only when isBusy is already true, while active is always set.
                connectionFlags.enabled = true;
            }

            connectionFlags.active = true;

            refreshSettings();
            loadActivePlaces();
            getMyActiveGroups(logTag, false);

            // The place cache is filled after loadActivePlaces has run.
            app.database.placeList.placeCache = app.database.placeList.loadPlaces();
            // Sets the story table sync mark to the value readLatest returns.
            app.database.storyEventTable.lastSyncMs = app.database.storyEventTable.readLatest();

            // elapsedRealtime counts time in deep sleep and uptimeMillis does not, so the two
            // start marks drift apart after the device sleeps.
            startElapsedMs = SystemClock.elapsedRealtime();
            startUptimeMs = SystemClock.uptimeMillis();

            // Runs after refreshSettings, so the alarm uses the registration intervals loaded
            // above.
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
            colorAgeBlue = ColorResolver.resolve(appContext, R.color.age_blue);
            colorAgeGreen = ColorResolver.resolve(appContext, R.color.age_green);
            alertCount = ColorResolver.resolve(appContext, R.color.age_orange);
            colorAgeRed = ColorResolver.resolve(appContext, R.color.age_red);
            colorGrey05 = ColorResolver.resolve(appContext, R.color.grey05);
        }
        catch (Exception ex)
        {
            // the message is built, but only a lock on dateUtils is taken
            String.format("%s Exception: %s", logTag, ex.getMessage());
            synchronized (dateUtils)
            {
            }
        }
    }
}
