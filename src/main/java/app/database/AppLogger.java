package app.database;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * Application base class of Lev_ThisApplication. It holds what the whole app shares: the log
 * (android.util.Log, and the SystemLog table once the tracking database is open), the shared
 * preferences, the locales used for formatting, the clock (DateUtils), the registration and
 * settings state, the gateway connection settings and the data of this device's member.
 * <p>
 * The state objects are made in attachBaseContext, so they exist before any onCreate runs.
 * Lev_ThisApplication supplies the drawing of toggles (setToggleIcon, setToggleIconState).
 */
public abstract class AppLogger extends Application {

    // ---------------------------------------------------------------- log levels
    // The level given with each log entry is an android.util.Log priority. Each call site names
    // the level after what it logs (a press, an action, a debug trace...).

    public static final Integer LEVEL_DEBUG = Log.DEBUG;
    public static final Integer LEVEL_INFO = Log.INFO;
    public static final Integer LEVEL_WARN = Log.WARN;

    /** Presses, clicks and other UI events. */
    public static final Integer CATEGORY_UI = LEVEL_DEBUG, UI_EVENT = LEVEL_DEBUG, LOG_UI = LEVEL_DEBUG,
            CLICK_LEVEL = LEVEL_DEBUG, logLevel = LEVEL_DEBUG, PRESS_LOG_CODE = LEVEL_DEBUG,
            eventTag = LEVEL_DEBUG, pressLogTag = LEVEL_DEBUG, CLICK_CODE = LEVEL_DEBUG,
            LOG_CLICK = LEVEL_DEBUG, CATEGORY_PRESS = LEVEL_DEBUG, EVENT_TYPE = LEVEL_DEBUG,
            ACTION_PRESS = LEVEL_DEBUG, PRESS = LEVEL_DEBUG, CATEGORY_CLICK = LEVEL_DEBUG,
            BUTTON_LEVEL = LEVEL_DEBUG, clickLevel = LEVEL_DEBUG, clickCode = LEVEL_DEBUG,
            actionPress = LEVEL_DEBUG, pressLevel = LEVEL_DEBUG, CLICK_LOG_TYPE = LEVEL_DEBUG,
            LOG_SOURCE = LEVEL_DEBUG, MENU_EVENT = LEVEL_DEBUG, TAB_ACTION = LEVEL_DEBUG,
            LOG_BUTTON = LEVEL_DEBUG, RENDER_EVENT = LEVEL_DEBUG, CATEGORY_NAV = LEVEL_DEBUG,
            actionClick = LEVEL_DEBUG, LOG_ACTION = LEVEL_DEBUG, eventTaskButton = LEVEL_DEBUG,
            pressedShowTipMenu = LEVEL_DEBUG;

    /** Debug traces. */
    public static final Integer DEBUG = LEVEL_DEBUG, DEBUG_LEVEL = LEVEL_DEBUG, logCategory = LEVEL_DEBUG,
            debugLevel = LEVEL_DEBUG;

    /** Actions (save, close, delete...), dialog answers and app events. */
    public static final Integer UI_ACTION = LEVEL_INFO, infoLevel = LEVEL_INFO, defaultCode = LEVEL_INFO,
            actionCode = LEVEL_INFO, CATEGORY_DIALOG = LEVEL_INFO, actionLevel = LEVEL_INFO,
            ACTION_LOG_CODE = LEVEL_INFO, CATEGORY_ACTION = LEVEL_INFO, CATEGORY_APP = LEVEL_INFO,
            ACTION_LEVEL = LEVEL_INFO, actionLogLevel = LEVEL_INFO, LOG_INFO = LEVEL_INFO,
            defaultLogCode = LEVEL_INFO, defaultTag = LEVEL_INFO, screenId = LEVEL_INFO,
            ACTION_CODE = LEVEL_INFO, ACTION_EVENT = LEVEL_INFO, actionLogTag = LEVEL_INFO,
            CATEGORY_SETTINGS = LEVEL_INFO, TYPE_USER_ACTION = LEVEL_INFO, logTypeAction = LEVEL_INFO,
            ACTION = LEVEL_INFO, ACTION_CLOSE = LEVEL_INFO, INFO = LEVEL_INFO, actionSaveClick = LEVEL_INFO,
            action = LEVEL_INFO, actionId = LEVEL_INFO, closeCode = LEVEL_INFO, LEVEL_EVENT = LEVEL_INFO;

    /** Codes of app events logged with logEvent (first-time hints and consent answers). */
    public static final int FIRST_LOCATION_CONSENT = 1001, LOCATION_CONSENT_GRANTED = 1002,
            LOCATION_CONSENT_DENIED = 1003, FIRST_MAP_NO_PUBLIC_TRACKS = 1004, FIRST_NETWORK_PROBLEM = 1005,
            PRIVACY_CONSENT_GRANTED = 1006, PRIVACY_CONSENT_DENIED = 1007, TERMS_CONSENT_GRANTED = 1008,
            TERMS_CONSENT_DENIED = 1009;

    /** Codes of the device events the action receiver logs. */
    public static final int BATTERY_LOW_ID = 2001, BATTERY_OKAY_ID = 2002, AIRPLANE_ON_ID = 2003,
            AIRPLANE_OFF_ID = 2004, SHUTDOWN_ID = 2005;

    /** The time-key mode the registration keys use unless the server set another. */
    public static final int DEFAULT_MODE = 0;

    /** Entries go to the SystemLog table only once onCreate has opened the tracking database. */
    public static boolean loggingEnabled = false;

    // ---------------------------------------------------------------- shared state

    public SharedPreferences prefs;
    public SharedPreferences preferences;
    public SharedPreferences sharedPrefs;
    public SharedPreferences sharedPreferences;
    public SharedPreferences appPreferences;
    /** Holder whose prefs field is the app's shared preferences. */
    public AppLogger prefsHolder = this;

    public DateUtils dateUtils;
    public DateUtils clock;
    public DateUtils timeHelper;

    /** The preferred locale; Lev_ThisApplication and LocaleActivity set it from LocaleHelper. */
    public Locale locale = Locale.getDefault();
    public String language;
    public String country;
    public String countryCode;
    /** Locales for text shown to the user; initLocale sets them from locale. */
    public Locale displayLocale, decimalLocale, numberLocale, pattern, countFormat, versionFormat,
            loadedFormat, revisedFormat, labelFormat, titleFormat, appTitleFormat;
    /** Locales for text machines read (SQL, JSON, ids, URLs, log tags): always Locale.US. */
    public Locale formatLocale, jsonLocale, sqlLocale, queryLocale, appLocale, defaultLocale, stringFormat,
            formatSpec, logFormat, whereTemplate, placeWhereFormat, queryFormat, webUrlTemplate;
    public Locale plainFormat, formatPattern;
    /** The preferred locale as a BCP 47 tag, e.g. "en-GB". */
    public String languageTag = "en";
    /** Address that support e-mails go to (setting "SupportEmail", default the string support_email). */
    public String ccSupportEmail = "";
    /** Locale of the invite text: its instruction holds the invite code. */
    public Locale inviteCodeFormat;

    public DisplayMetrics displayMetrics;
    public boolean largeScreen;

    public String packageName;
    public String appPackageName;
    public String appPackage;
    public String installedPackage = "";
    public String packageKey;
    public String appName = "";
    public String appId = "";
    public int versionCode;
    public int buildNumber;
    public String buildName = "";
    public String buildTag = "";
    public String appBuildTag = "";
    public String buildDate = "";
    public String versionText = "";
    public String defaultStartUrl = "";

    public String groupKey;
    public String myActiveGroupIds = "";
    public String privacyGroups = "";
    /** The status line of the app. */
    public String statusText = "";
    public String groupOptionSuffix;
    public String storySuffix;
    public String machineName = "";
    public String regAccountId = "";
    public String registrationId = "";
    public String clientId = "";
    public String instanceId = "";
    public String serverHost = "";
    public Long userId;
    public long memberId;
    public Long newGroupId;
    public long pendingGroupId;
    public long switchGroupId;
    public long lastEventIdX;
    public long nextRefreshMs;
    public int clientTimeoutMs = 30000;
    public boolean heartbeatDone;
    public boolean isSyncingStoryEvents;
    public boolean isSyncingTaskTemplates;
    /** Group privacy settings changed here and not yet confirmed by the server. */
    public boolean privacyDirty;
    public boolean syncPaused;
    public boolean isRestarting;
    public boolean shuttingDown;

    /** Registration, settings and session state: one object under the names callers use. */
    public RegistrationState registration, registrationState, settings, appSettings, debugFlags, debugSettings,
            logSettings, config, networkState, alertSettings, alertLock, notifyPrefs, session, account,
            appConfig, tutorSettings, consentGate, flags, debugOptions, settingsHolder, deviceFeatures, dbService;
    public ConnectivityState connectivity;
    public LogState logState = new LogState();

    /** The data of this device's member. */
    public ExampleMemberData memberData;
    /** The same member data under the names callers use. */
    public ExampleMemberData deviceInfo, userProfile, labelStore, currentMember, currentUser, exampleMember,
            exampleMemberData, memberInfo, currentMemberData, device;
    /** This device as a member of its groups; Lev_ThisApplication.onCreate sets it. */
    public ExampleMemberData locatedDevice;

    /** The root view of the activity in front, set by the activities while they are shown. */
    public View activityView;
    /** The last location logged, and the one before it was sent. */
    public TrackingDatabase.LocationLogTable.LocationLogRow secondaryTimer, lastTracked;
    /** The location tracker, once it has started. */
    public com.torrenia.mobility.levmobility.LocationTracker networkClient;
    /** The group-load task whose menu shows the story events. */
    public com.torrenia.mobility.levmobility.GroupLoadTask storyEventMenu;
    /** Trace of the selections made while a member is edited. */
    public ActivityLog activityLog = new ActivityLog();

    public PowerManager powerManager;
    /** The application's context. */
    public Context context;

    // ---------------------------------------------------------------- flags of the app

    public boolean simpleMode, simpleTaskTitles, todayMode, diaryMode, journeysEnabled, useUserLabels,
            useStatusLabel, isReadOnly, restrictedMode, showGroupLinks, hideGroupButtons, smsPanelEnabled,
            largeImages, extendedPresets, noThumbnails, isPhotoDisabled, skipSmallMovements, promptEditGroup,
            promptEditDevice, firstTimeUser, firstTimeUserAutoGroup, isEnabled, uiReady;
    public int gpsMinSecs = 60;
    public int gpsMinMeters = 50;

    // ---------------------------------------------------------------- connection settings
    // The gateway the app talks to. Hosts and ports are settings (shared preferences
    // "GatewayHosts", a comma separated list, and "GatewayPorts"); the defaults point at this
    // machine.

    public static final String DEFAULT_GATEWAY_HOST = "localhost";
    public static final int DEFAULT_GATEWAY_PORT = 55433;

    public String[] hosts = {DEFAULT_GATEWAY_HOST};
    public int[] ports = {DEFAULT_GATEWAY_PORT};
    public int serverIndex;
    public boolean useSsl;
    public int connectTimeout = 10000;
    public int readTimeout = 45000;
    public SSLSocketFactory sslFactory;
    public SocketFactory socketFactory;
    /** Password of the gateway's trust store (setting "GatewayKeystorePassword"). */
    public String keystorePassword = "";
    public GatewayOptions gatewayOptions = new GatewayOptions();
    public UserPreferences userPreferences = new UserPreferences();
    /** The connection options handed to every DbTmmService and LevDbSync. */
    public ConnectionFlags connectionFlags;

    public AppLogger() {
        super();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        setUpState();
    }

    /**
     * Makes the shared state from the preferences: the clock, the locales, the registration and
     * settings, the connection settings and the member data.
     */
    public void setUpState() {
        context = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        preferences = prefs;
        sharedPrefs = prefs;
        sharedPreferences = prefs;
        appPreferences = prefs;
        packageName = getPackageName();
        appPackageName = packageName;
        appPackage = packageName;
        // LocaleHelper knows the preferred locale once Lev_ThisApplication has attached it.
        Locale preferred = app.helpers.LocaleHelper.getPrefLocale("AppLogger.setUpState: ");
        if (preferred != null) locale = preferred;
        initLocale(this);
        dateUtils = new DateUtils(this);
        clock = dateUtils;
        timeHelper = dateUtils;
        displayMetrics = getResources().getDisplayMetrics();
        largeScreen = getResources().getConfiguration().smallestScreenWidthDp >= 600;
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        RegistrationState state = new RegistrationState();
        registration = state;
        registrationState = state;
        settings = state;
        appSettings = state;
        debugFlags = state;
        debugSettings = state;
        logSettings = state;
        config = state;
        networkState = state;
        alertSettings = state;
        alertLock = state;
        notifyPrefs = state;
        session = state;
        account = state;
        appConfig = state;
        flags = state;
        debugOptions = state;
        settingsHolder = state;
        deviceFeatures = state;
        tutorSettings = state;
        consentGate = state;
        dbService = state;
        state.load();
        connectivity = new ConnectivityState();

        loadConnectionSettings();
        connectionFlags = new ConnectionFlags();

        memberData = new ExampleMemberData();
        memberData.loadFromPrefs();
        loadMotionStrings(memberData.motionLabels, getResources());
        deviceInfo = memberData;
        userProfile = memberData;
        labelStore = memberData;
        currentMember = memberData;
        currentUser = memberData;
        exampleMember = memberData;
        exampleMemberData = memberData;
        memberInfo = memberData;
        currentMemberData = memberData;
        device = memberData;
        locatedDevice = memberData;
        ccSupportEmail = getPrefString("SupportEmail", getString(com.torrenia.mobility.trustedelderlycare.R.string.support_email));

        machineName = getPrefString("MachineName", machineName);
        regAccountId = getPrefString("RegAccountID", regAccountId);
        registrationId = getPrefString("RegistrationID", registrationId);
        clientId = getPrefString("ClientID", clientId);
        instanceId = getPrefString("InstanceID", instanceId);
        firstTimeUser = getPrefBool("FirstTimeUser", true);
        firstTimeUserAutoGroup = getPrefBool("FirstTimeUserAutoGroup", true);
        promptEditGroup = getPrefBool("PromptFirstTimeUserToEditGroup", true);
        promptEditDevice = getPrefBool("PromptFirstTimeUserToEditDevice", true);
        simpleMode = getPrefBool("SimpleMode", false);
        simpleTaskTitles = simpleMode;
        lastEventIdX = getPrefLong("TasksLastSync_ms", 0L);
        privacyDirty = getPrefBool("PrivacyDirty", false);
    }

    /**
     * Reads the gateway settings. "GatewayHosts" is a comma separated list of host names,
     * "GatewayPorts" the matching ports (the first port serves every host that has none);
     * "GatewaySSL", "GatewayConnectTimeout_ms", "GatewayReadTimeout_ms" and "UseGateway" the rest.
     */
    public void loadConnectionSettings() {
        String hostList = getPrefString("GatewayHosts", DEFAULT_GATEWAY_HOST);
        String portList = getPrefString("GatewayPorts", String.valueOf(DEFAULT_GATEWAY_PORT));
        String[] hostItems = hostList.split(",");
        String[] portItems = portList.split(",");
        hosts = new String[hostItems.length];
        ports = new int[hostItems.length];
        for (int i = 0; i < hostItems.length; i++) {
            hosts[i] = hostItems[i].trim();
            String port = portItems[Math.min(i, portItems.length - 1)].trim();
            try {
                ports[i] = Integer.parseInt(port);
            } catch (NumberFormatException e) {
                ports[i] = DEFAULT_GATEWAY_PORT;
            }
        }
        serverIndex = Math.max(0, Math.min(getPrefInt("GatewayServerIndex", 0), hosts.length - 1));
        serverHost = hosts[serverIndex];
        useSsl = getPrefBool("GatewaySSL", false);
        keystorePassword = getPrefString("GatewayKeystorePassword", keystorePassword);
        connectTimeout = getPrefInt("GatewayConnectTimeout_ms", connectTimeout);
        readTimeout = getPrefInt("GatewayReadTimeout_ms", readTimeout);
        userPreferences.useGateway = getPrefBool("UseGateway", true);
        com.torrenia.mobility.levmobility.DebugFlags.enabled = userPreferences.useGateway;
        gatewayOptions.tag = getPrefInt("GatewayTag", 0);
        socketFactory = SocketFactory.getDefault();
    }

    /**
     * A connection to hosts[failedIndex] failed: the next host in the list is used from now on.
     */
    public void fail(int failedIndex, String reason) {
        logMessage("AppLogger.fail: ", String.format(Locale.US, "%s:%d %s", hosts[failedIndex], ports[failedIndex], reason), LEVEL_WARN);
        if (failedIndex == serverIndex && hosts.length > 1) {
            serverIndex = (serverIndex + 1) % hosts.length;
            serverHost = hosts[serverIndex];
            prefs.edit().putInt("GatewayServerIndex", serverIndex).apply();
        }
    }

    /**
     * Sets the formatting locales. The ones for text the user reads follow locale, the ones for
     * SQL, JSON and ids are Locale.US so numbers keep ASCII digits and a decimal point.
     */
    public void initLocale(AppLogger app) {
        if (app.locale == null) app.locale = Locale.getDefault();
        Locale ui = app.locale;
        app.language = ui.getLanguage();
        app.country = ui.getCountry();
        app.countryCode = ui.getCountry();
        app.displayLocale = ui;
        app.decimalLocale = ui;
        app.numberLocale = ui;
        app.pattern = ui;
        app.countFormat = ui;
        app.versionFormat = ui;
        app.loadedFormat = ui;
        app.revisedFormat = ui;
        app.labelFormat = ui;
        app.titleFormat = ui;
        app.appTitleFormat = ui;
        app.inviteCodeFormat = ui;
        Locale machine = Locale.US;
        app.formatLocale = machine;
        app.jsonLocale = machine;
        app.sqlLocale = machine;
        app.queryLocale = machine;
        app.appLocale = machine;
        app.defaultLocale = machine;
        app.stringFormat = machine;
        app.formatSpec = machine;
        app.logFormat = machine;
        app.whereTemplate = machine;
        app.placeWhereFormat = machine;
        app.queryFormat = machine;
        app.webUrlTemplate = machine;
        app.plainFormat = machine;
        app.formatPattern = ui;
        app.languageTag = ui.toLanguageTag();
    }

    // ---------------------------------------------------------------- logging

    /**
     * Writes one entry: to android.util.Log at the given priority, and, once logging is enabled
     * and the tracking database is open, to its SystemLog table (module = tag). Debug entries go
     * to the table only while debug logging is on.
     */
    public void writeLog(int priority, String tag, String message, Integer code, Throwable error) {
        String text = message == null ? "" : message;
        if (code != null) text = text + " [" + code + "]";
        if (error != null) text = text + "\n" + Log.getStackTraceString(error);
        String logTag = tag == null ? "AppLogger" : tag.trim();
        if (logTag.length() > 23) logTag = logTag.substring(0, 23);
        Log.println(priority, logTag, text);
        if (!loggingEnabled || trackingDatabase == null || trackingDatabase.systemLog == null) return;
        if (priority < Log.INFO && (registration == null || !registration.debugLogging)) return;
        // An insert that fails logs its own error; that entry is not written to the table again.
        if (writingSystemLog.get()) return;
        writingSystemLog.set(Boolean.TRUE);
        try {
            TrackingDatabase.SystemLogTable table = trackingDatabase.systemLog;
            table.insert(table.new SystemLogRow(tag, text));
            // The newest entry is what the next sync of the system log sends up to.
            if (registration != null) registration.systemLogLatestMs = logState.lastSystemLogTimeMs;
        } catch (Exception e) {
            Log.e("AppLogger", "SystemLog insert failed", e);
        } finally {
            writingSystemLog.set(Boolean.FALSE);
        }
    }

    private final ThreadLocal<Boolean> writingSystemLog = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            return Boolean.FALSE;
        }
    };

    private static int priorityOf(Integer level) {
        return level == null ? Log.INFO : Math.max(Log.VERBOSE, Math.min(Log.ASSERT, level));
    }

    private static String describe(String message, Object detail) {
        if (detail == null || detail instanceof Throwable) return message;
        String more = detail.toString();
        return more.length() == 0 ? message : message + " " + more;
    }

    public void logError(String tag, Exception e, Object detail) {
        writeLog(Log.ERROR, tag, describe(e == null ? "" : String.valueOf(e.getMessage()), detail), null, e);
    }

    public void logError(String tag, Exception e) {
        logError(tag, e, null);
    }

    public void logException(String tag, Exception e, Object detail) {
        logError(tag, e, detail);
    }

    public void logException(String tag, Exception e) {
        logError(tag, e, null);
    }

    public void reportError(String tag, Exception e, Object detail) {
        logError(tag, e, detail);
    }

    public void reportError(String tag, Exception e) {
        logError(tag, e, null);
    }

    public void error(String tag, Exception e, Object detail) {
        logError(tag, e, detail);
    }

    public void logWarning(String tag, Exception e, Object detail) {
        writeLog(Log.WARN, tag, describe(e == null ? "" : String.valueOf(e.getMessage()), detail), null, e);
    }

    public void logWarning(String tag, String message, Integer level, Integer code) {
        writeLog(Log.WARN, tag, message, code, null);
    }

    public void log(String tag, String message, Integer level, Integer code) {
        writeLog(priorityOf(level), tag, message, code, null);
    }

    public void log(String tag, String message, Integer level) {
        writeLog(priorityOf(level), tag, message, null, null);
    }

    public void logEvent(String tag, String message, Integer level, Integer code) {
        writeLog(priorityOf(level), tag, message, code, null);
    }

    public void logEvent(String tag, String message, Integer level) {
        writeLog(priorityOf(level), tag, message, null, null);
    }

    public void logAction(String tag, String message, Integer level, Integer code) {
        writeLog(priorityOf(level), tag, message, code, null);
    }

    public void logAction(String tag, String message, Integer level) {
        writeLog(priorityOf(level), tag, message, null, null);
    }

    /** Logs an action for app under tag; location names where it happened. */
    public static void logAction(AppLogger app, String tag, String location, String message, Integer level) {
        app.writeLog(priorityOf(level), tag, message + " (" + location + ")", null, null);
    }

    public void logDebug(String tag, String message, Integer level, Integer code) {
        writeLog(level == null ? Log.DEBUG : Math.min(level, Log.DEBUG), tag, message, code, null);
    }

    public void logDebug(String tag, String message, Integer level) {
        logDebug(tag, message, level, null);
    }

    public void logInfo(String tag, String message, Integer level, Integer code) {
        writeLog(Log.INFO, tag, message, code, null);
    }

    public void logInfo(String tag, String message, Integer level) {
        writeLog(Log.INFO, tag, message, null, null);
    }

    public void info(String tag, String message, Integer level, Integer code) {
        writeLog(Log.INFO, tag, message, code, null);
    }

    public void logMessage(String tag, String message, Integer level, Integer code) {
        writeLog(priorityOf(level), tag, message, code, null);
    }

    public void logMessage(String tag, String message, Integer level) {
        writeLog(priorityOf(level), tag, message, null, null);
    }

    public void logClick(String tag, String message, Integer level, Integer code) {
        writeLog(priorityOf(level), tag, message, code, null);
    }

    public void logEntry(String tag, String message, Integer level, Integer code) {
        writeLog(priorityOf(level), tag, message, code, null);
    }

    public void recordAction(String tag, String message, Integer level, Integer code) {
        writeLog(priorityOf(level), tag, message, code, null);
    }

    /** Logs an error (short form). */
    public void i(String tag, Exception e, Object detail) {
        logError(tag, e, detail);
    }

    public void logUserAction(String tag, String message, Integer level, Integer code) {
        writeLog(priorityOf(level), tag, message, code, null);
    }

    /** The tracking database (SystemLog, motion and location logs); set once it is open. */
    public TrackingDatabase trackingDatabase;

    // ---------------------------------------------------------------- preferences

    public String getPref(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public String getPrefString(String key, String defaultValue) {
        try {
            return prefs.getString(key, defaultValue);
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    public String getStringPref(String key, String defaultValue) {
        return getPrefString(key, defaultValue);
    }

    public String getPreference(String key, String defaultValue) {
        return getPrefString(key, defaultValue);
    }

    public boolean getPrefBool(String key, boolean defaultValue) {
        try {
            return prefs.getBoolean(key, defaultValue);
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    public boolean getPrefBoolean(String key, boolean defaultValue) {
        return getPrefBool(key, defaultValue);
    }

    public boolean getBoolPref(String key, boolean defaultValue) {
        return getPrefBool(key, defaultValue);
    }

    public boolean readFlag(String key, boolean defaultValue) {
        return getPrefBool(key, defaultValue);
    }

    public int getPrefInt(String key, int defaultValue) {
        try {
            return prefs.getInt(key, defaultValue);
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    public int getIntPref(String key, int defaultValue) {
        return getPrefInt(key, defaultValue);
    }

    public long getPrefLong(String key, long defaultValue) {
        try {
            return prefs.getLong(key, defaultValue);
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    public float getPreferenceFloat(String key, float defaultValue) {
        try {
            return prefs.getFloat(key, defaultValue);
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    /** Stores the start URL the server names, when it names one. */
    public void setDefaultStartURL(String url) {
        if (url == null || url.trim().length() == 0) return;
        defaultStartUrl = url.trim();
        prefs.edit().putString("DefaultStartURL", defaultStartUrl).apply();
    }

    /** Records whether group privacy settings still have to be confirmed by the server. */
    public void updatePrivacyState(String tag, boolean dirty) {
        privacyDirty = dirty;
        prefs.edit().putBoolean("PrivacyDirty", dirty).apply();
        logDebug(tag, "privacy settings " + (dirty ? "changed" : "confirmed"), LEVEL_DEBUG, null);
    }

    /** Keeps the ids of the groups this member is active in. */
    public void saveGroupIds(String groupIds) {
        myActiveGroupIds = groupIds;
        prefs.edit().putString("MyActiveGroupIDs", groupIds).apply();
    }

    /** The group id stored for key, or defaultValue. */
    public long resolveGroupId(String key, long defaultValue) {
        return key == null ? defaultValue : getPrefLong(key + "_GroupID", defaultValue);
    }

    // ---------------------------------------------------------------- flags

    public static boolean hasFlag(int flags, int flag) {
        return (flags & flag) == flag;
    }

    public static boolean isSetFlagLong(long flags, long flagsToCheck) {
        return (flags & flagsToCheck) == flagsToCheck;
    }

    // ---------------------------------------------------------------- screen

    public int getScreenWidth() {
        return displayMetrics.widthPixels;
    }

    public int getScreenHeight() {
        return displayMetrics.heightPixels;
    }

    /** Width of the screen in dp. */
    public int getScreenDp() {
        return (int) (displayMetrics.widthPixels / displayMetrics.density);
    }

    public boolean isLandscape() {
        return displayMetrics.widthPixels > displayMetrics.heightPixels;
    }

    // ---------------------------------------------------------------- toggles and drawables
    // A toggle shows its state with the check box (or radio) drawable left of its text;
    // Lev_ThisApplication draws them with its image helper.

    /** Sets the check box drawable of the toggle to its checked state. */
    public abstract void setToggleIcon(ToggleButton toggle);

    /** Sets the radio drawable of the toggle to its checked state. */
    public abstract void setToggleIconState(ToggleButton toggle);

    /** Fills a member's motion labels from the resources (Lev_ThisApplication). */
    public abstract void loadMotionStrings(ExampleMemberData.MotionLabels labels, android.content.res.Resources resources);

    public void refreshToggle(ToggleButton toggle) {
        if (toggle != null) setToggleIcon(toggle);
    }

    public void updateToggle(ToggleButton toggle) {
        refreshToggle(toggle);
    }

    public void updateToggleStyle(ToggleButton toggle) {
        refreshToggle(toggle);
    }

    public void setToggleStyle(ToggleButton toggle) {
        refreshToggle(toggle);
    }

    public void applyToggleState(ToggleButton toggle) {
        refreshToggle(toggle);
    }

    public void applyRadioToggleState(ToggleButton toggle) {
        if (toggle != null) setToggleIconState(toggle);
    }

    public void setToggle(ToggleButton toggle, boolean checked) {
        if (toggle == null) return;
        toggle.setChecked(checked);
        refreshToggle(toggle);
    }

    public void onToggleClicked(ToggleButton toggle) {
        refreshToggle(toggle);
    }

    /** Puts drawable left of the text of view. */
    public void setTextDrawable(TextView view, Drawable drawable) {
        if (view == null) return;
        view.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    }

    public void applyTextStyle(TextView view, Drawable drawable) {
        setTextDrawable(view, drawable);
    }

    /** Shows the drawable named iconName above the toggle's text. */
    public void formatHeaderContent(ToggleButton toggle, String iconName) {
        int resId = iconName == null ? 0 : getResources().getIdentifier(iconName, "drawable", getPackageName());
        Drawable icon = resId == 0 ? null : getResources().getDrawable(resId, getTheme());
        toggle.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
    }

    /** Keeps the status line of the app. */
    public void setStatusText(String text) {
        statusText = text;
    }

    public void setCompoundDrawable(TextView view, Drawable drawable) {
        setTextDrawable(view, drawable);
    }

    public void applyDrawable(TextView view, Drawable drawable) {
        setTextDrawable(view, drawable);
    }

    public void applyTextBackground(View view, Drawable drawable) {
        if (view != null) view.setBackground(drawable);
    }

    public void setBackground(View view, Drawable drawable) {
        if (view != null) view.setBackground(drawable);
    }

    public void setBackgroundDrawable(View view, Drawable drawable) {
        if (view != null) view.setBackground(drawable);
    }

    public void setButtonBackground(View view, Drawable drawable) {
        if (view != null) view.setBackground(drawable);
    }

    public void setButtonIcon(TextView view, Drawable drawable) {
        setTextDrawable(view, drawable);
    }

    public void applyDeviceIcon(TextView view, Drawable drawable) {
        setTextDrawable(view, drawable);
    }

    public void applyTextColour(TextView view, Drawable drawable) {
        setTextDrawable(view, drawable);
    }

    public String stringOrDefault(String value, String fallback) {
        return value != null ? value : fallback;
    }

    /** Reads the registration, settings and connection settings from the preferences again. */
    public void refreshSettings() {
        registration.load();
        loadConnectionSettings();
    }

    /** value, or fallback when value is null. */
    public Object valueOrDefault(Object value, Object fallback) {
        return value != null ? value : fallback;
    }

    // ---------------------------------------------------------------- background work

    /** Runs task on a thread of its own. */
    public void runInBackground(Runnable task) {
        new Thread(task).start();
    }

    // ---------------------------------------------------------------- nested state classes

    /**
     * Data of one member of a group and the device it uses: the member's identity and role, the
     * device, its last contact, battery and motion, and the places it was seen at. The member of
     * this device (memberData) is one; Lev_ThisApplication.LocatedDevice adds where a member is.
     */
    public class ExampleMemberData {
        public DateUtils timeUtils = dateUtils;

        // ---- identity
        public Integer code;
        public String aduid = "";
        public Long memberId;
        public Long userId;
        public Long tmmId;
        public Long deviceKey;
        public Long groupId;
        public Long regGroupId;
        public String groupKey = "";
        public String registrationId;
        public String name = "";
        public String displayName = "";
        public String memberName = "";
        public String memberShortName = "";
        public String label = "";
        public String phone;
        public String address = "";
        public String city = "";
        public String country = "";
        public String email = "";
        public String ownerName, ownerEmail, ownerPhone, ownerCode;
        public Long ownerLevel;
        public Long regTime;
        public Long createdAt, updatedAt;
        public Long flags;
        public String statusText;
        public String statusData;
        public Long statusCode;
        public long historyCount;
        public String historyText = "";

        // ---- role in the group
        public boolean isMe, isThisDevice, isOwner, isAdmin, isMember, isDriver, isLocked, isPendingJoin,
                isPremium, isAlerting, isEnabled = true, isActive, isListMode, isStopped, canDelete,
                canLongPress, canSendSms, canClearFlags, isListedDevice, showPercent = true, valid;
        public Long inviteCode;
        public Long inviteKey;
        public long inviteExpiry;
        public Timestamp licenseExpiry;

        // ---- device
        public String deviceId = "";
        public String deviceName = "";
        public String deviceLabel = "";
        public String defaultDeviceLabel = "";
        public String currentLabel = "";
        public String imei, imsi;
        public boolean hasImsi;
        public String macAddress = "";
        public String manufacturer, brand, model, osVersion, androidApi, firmwareVersion;
        public Long deviceType;
        public String hardwareA = "", hardwareB = "", hardwareC = "";
        public String connectionName = "";
        public String connectionType = "";
        public boolean supported;
        public DeviceRecord deviceRecord = new DeviceRecord();
        public NetworkLink primaryDevice = new NetworkLink();
        public BatteryRecord batteryRecord = new BatteryRecord();
        public BatteryRecord batteryInfo = batteryRecord;
        public LocationRecord locationRecord = new LocationRecord();
        public EventTimes eventTimes = new EventTimes();
        public EventIconIndexer eventIcon = new EventIconIndexer();
        public AvatarInfo avatarInfo = new AvatarInfo();
        public String avatarKey;
        public List<String> avatarCache = new ArrayList<String>();

        // ---- last contact and position
        public Long lastSeenTime, lastCommsTime, lastSeen, lastUpdate, lastStart, lastStopTime, offDurationMs;
        public Timestamp lastStartFallback;
        public String provider = "";
        public Long timeMs;
        public Timestamp timestamp;
        public Double speed, bearing, accuracy;
        public Long batteryLevel;
        public String sensorLocation;

        // ---- motion
        public boolean hasMotion;
        public Long motionTime;
        public String motionLabel = "";
        public Long motionStartMs, motionEndMs, motionDurationMs;
        public MotionLabels motionLabels = new MotionLabels();
        public MotionLabels motion = motionLabels;
        public MotionThresholds motionThresholds = new MotionThresholds();
        public MotionMonitor.MotionInfo motionInfo = new MotionMonitor.MotionInfo();
        public ActivityNames activityNames = new ActivityNames();
        /** Which labels the activity report prints: 0 = with a header line. */
        public LabelSelection labelSelection = new LabelSelection();

        // ---- places and settings (serialized blocks of the member record)
        public TextBlock homePlace = new TextBlock();
        public TextBlock workPlace = new TextBlock();
        public TextBlock settings = new TextBlock();

        public ExampleMemberData() {
        }

        /** Reads this device's values from the preferences (the member data of this device). */
        public void loadFromPrefs() {
            // The member's code is this device's TMM id, handed out at registration.
            int storedCode = getPrefInt("TMM_ID", 0);
            code = storedCode == 0 ? null : Integer.valueOf(storedCode);
            aduid = getPrefString("ADUID", aduid);
            long user = getPrefLong("UserID", 0L);
            userId = user == 0L ? null : Long.valueOf(user);
            long key = getPrefLong("DeviceKey", 0L);
            deviceKey = key == 0L ? null : Long.valueOf(key);
            long tmm = getPrefInt("TMM_ID", 0);
            tmmId = tmm == 0L ? null : Long.valueOf(tmm);
            // This device is known as a member of its groups by its TMM id.
            memberId = tmmId;
            long group = getPrefLong("MyGroupID", 0L);
            groupId = group == 0L ? null : Long.valueOf(group);
            deviceId = getPrefString("LevDeviceID", deviceId);
            deviceName = getPrefString("DeviceName", deviceName);
            deviceLabel = getPrefString("DeviceLabel", deviceLabel);
            defaultDeviceLabel = getPrefString("MyDefaultDeviceLabel", defaultDeviceLabel);
            currentLabel = deviceLabel;
            // The phone identity kept by DatabaseHelper.setImsi/setImei after the permission grant.
            imsi = getPrefString("IMSI", null);
            hasImsi = imsi != null;
            imei = getPrefString("IMEI", null);
            isMe = true;
            isThisDevice = true;
            // Invites go out by SMS from the app only where the device can send SMS.
            TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            canSendSms = telephony != null && telephony.isSmsCapable();
            motionThresholds.load();
        }

        /**
         * Sets the flags that follow from the member's values: the names shown, whether the
         * member shows motion, and the motion summary.
         */
        public void updateFlags() {
            if (displayName == null || displayName.length() == 0) displayName = name == null ? "" : name;
            if (memberName == null || memberName.length() == 0) memberName = displayName;
            if (label == null || label.length() == 0) label = deviceLabel == null || deviceLabel.length() == 0 ? displayName : deviceLabel;
            motion.hasMotion = hasMotion;
            motion.motionTime = motionTime;
            motion.isUnknown = !hasMotion;
            motion.activityIndex = motion.indexOf(motionLabel);
            motion.isStill = hasMotion && motion.activityIndex == 3;
            motion.stillTime = motion.isStill ? motionStartMs : null;
        }

        /** Reads the device's name, label, id and network from the system. */
        public void refreshDevice() {
            deviceName = android.os.Build.MODEL;
            manufacturer = android.os.Build.MANUFACTURER;
            brand = android.os.Build.BRAND;
            model = android.os.Build.MODEL;
            hardwareA = android.os.Build.HARDWARE;
            hardwareB = android.os.Build.BOARD;
            hardwareC = android.os.Build.PRODUCT;
            androidApi = String.valueOf(android.os.Build.VERSION.SDK_INT);
            osVersion = android.os.Build.VERSION.RELEASE;
            if (deviceId == null || deviceId.length() == 0) {
                deviceId = getPrefString("LevDeviceID", "");
            }
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            if (info != null) {
                connectionName = info.getTypeName();
                connectionType = info.getSubtypeName();
                primaryDevice.linkType = info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 0;
                primaryDevice.roaming = info.isRoaming();
            } else {
                connectionName = "";
                connectionType = "";
                primaryDevice.linkType = -1;
            }
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                deviceRecord.operatorName = tm.getNetworkOperatorName();
                deviceRecord.networkName = deviceRecord.operatorName;
                deviceRecord.carrier = tm.getSimOperatorName();
                deviceRecord.roaming = tm.isNetworkRoaming();
                deviceRecord.valid = true;
            }
        }

        /** Stores a new label for this device. */
        public void saveDeviceLabel(String newLabel) {
            deviceLabel = newLabel == null ? "" : newLabel;
            currentLabel = deviceLabel;
            prefs.edit().putString("DeviceLabel", deviceLabel).apply();
        }

        public void saveLabel(String newLabel) {
            saveDeviceLabel(newLabel);
        }

        /** Reads the event times and battery values stored for this device. */
        public void initialize() {
            eventTimes.firstMotionTodayMs = getPrefLong("Event_FirstMotionToday_ms", eventTimes.firstMotionTodayMs);
            showPercent = getPrefBool("ShowBatteryPercent", showPercent);
            updateFlags();
        }

        /** Times of the device events that are reported once. */
        public class EventTimes {
            public long firstMotionTodayMs;
            public long screenOnWarningMs;
            public long screenOffWarningMs;
        }

        public class BatteryRecord {
            public Integer level;
            public Integer status;
            public int prevBatPercent;
            public int prevBatStatus;
        }

        /** The network link the device uses: linkType 1 = WIFI. */
        public class NetworkLink {
            public int linkType = -1;
            public Integer signal;
            public String ssid = "";
            public String bssid;
            public String address = "";
            public boolean roaming;
        }

        public class LocationRecord {
            public Long lastFix;
        }

        public class AvatarInfo {
            public String avatarUrl;
            public Long avatarPath;
        }

        /** A serialized block of the member record, kept as text. */
        public class TextBlock {
            public String text;

            public void loadFromString(String serialized) {
                text = serialized;
            }
        }

        /** The network the member's phone is on. */
        public class DeviceRecord {
            public String carrier;
            public String networkName;
            public String operatorName;
            public boolean roaming;
            public boolean valid;
            public String rawText = "";
            /** 1 = on WIFI, 0 = on the mobile network. */
            public int iconIndex;
            public String[] iconNames = {"", "WIFI"};
            /** The signal strength as text. */
            public String rssiText = "";
        }

        /**
         * Chooses the battery icon of an event: index 0 = no battery, 1..6 = discharging (low,
         * caution, 40, 60, 80, 100 %), 7..12 = the same while charging.
         */
        public class EventIconIndexer {
            public int batteryPercent = -1;
            public int status;
            public int temperatureTenths;
            public int drawableIndex;
            public boolean isKnown;

            public int indexForPercent(int percent) {
                int index;
                if (percent < 0) index = 0;
                else if (percent <= 10) index = 1;
                else if (percent <= 25) index = 2;
                else if (percent <= 40) index = 3;
                else if (percent <= 60) index = 4;
                else if (percent <= 80) index = 5;
                else index = 6;
                batteryPercent = percent;
                drawableIndex = index;
                isKnown = percent >= 0;
                return index;
            }

            public int indexForBatteryLevel(int percent) {
                return indexForPercent(percent);
            }

            /** The charging icon for the level. */
            public int indexForLevel(int percent) {
                int index = indexForPercent(percent);
                if (index > 0) index += 6;
                drawableIndex = index;
                return index;
            }

            public int indexForChargeLevel(int percent) {
                return indexForLevel(percent);
            }

            /** Text for a battery status code (BatteryManager.BATTERY_STATUS_*). */
            public String statusText(int statusCode) {
                switch (statusCode) {
                    case 2: return "Charging";
                    case 3: return "Discharging";
                    case 4: return "Not charging";
                    case 5: return "Full";
                    default: return "Unknown";
                }
            }
        }

        /**
         * Motion labels of a member: texts[i] is the text of motion state i (the order
         * Lev_ThisApplication.loadMotionStrings fills them in), and the state shown.
         */
        public class MotionLabels {
            public int lastIndex = 13;
            public String[] texts = new String[14];
            public String[] labels = texts;
            public Long motionTime;
            public Long stillTime;
            public boolean hasMotion;
            public boolean isUnknown = true;
            public boolean isStill;
            public int activityIndex;
            public String unknownText = "";
            public String motionPrefix = "";
            public String motionSuffix = "";

            public String label(int index) {
                return index >= 0 && index < texts.length && texts[index] != null ? texts[index] : "";
            }

            /** The index of a label text, or 0 when it is unknown. */
            public int indexOf(String text) {
                if (text == null) return 0;
                for (int i = 0; i < texts.length; i++) {
                    if (text.equals(texts[i])) return i;
                }
                return 0;
            }
        }

        public class LabelSelection {
            public int selected;
        }

        /** Names of the activities shown for a motion state. */
        public class ActivityNames {
            public String format(int index) {
                return motion.label(index);
            }
        }

        /**
         * Acceleration thresholds (in g) between the activity levels of the activity report, with
         * the defaults they go back to. Stored as "StdThreshold*".
         */
        public class MotionThresholds {
            public float running = 1.5f, walking = 0.6f, standing = 0.15f, sitting = 0.05f;
            public float runningDefault = 1.5f, walkingDefault = 0.6f, standingDefault = 0.15f, sittingDefault = 0.05f;

            public void load() {
                runningDefault = getPreferenceFloat("StdThresholdRunningDefault", runningDefault);
                walkingDefault = getPreferenceFloat("StdThresholdWalkingDefault", walkingDefault);
                standingDefault = getPreferenceFloat("StdThresholdStandingDefault", standingDefault);
                sittingDefault = getPreferenceFloat("StdThresholdSittingDefault", sittingDefault);
                running = getPreferenceFloat("StdThresholdRunning", runningDefault);
                walking = getPreferenceFloat("StdThresholdWalking", walkingDefault);
                standing = getPreferenceFloat("StdThresholdStanding", standingDefault);
                sitting = getPreferenceFloat("StdThresholdSitting", sittingDefault);
            }

            /** The name of the level a value (in g) falls in: 0 still ... 4 running. */
            public String levelName(int level) {
                switch (level) {
                    case 0: return "still";
                    case 1: return "sitting";
                    case 2: return "standing";
                    case 3: return "walking";
                    default: return "running";
                }
            }
        }
    }

    /** Motion measurements of the device's accelerometer. */
    public static class MotionMonitor {
        /** One motion sample summary: mean and spread per axis and of g, and the state found. */
        public static class MotionInfo {
            public long motionTimeMs;
            public String motionStateStr = "";
            public String motionSummary = "";
            public Long accuracy;
            public Long firstMotionToday;
            public Long yesterdayMotion;
            public Long lastMotion;
            public Double gAvg, gStd, maxRange, resolution;
            public Double xAvg, xStd, yAvg, yStd, zAvg, zStd;
            public String motionChart = "";
            public Long motionDetected;
            public long motionState;
            public Long sampleCount;
            public Long motionCount;
            public String motionUnit = "g";
        }
    }

    /**
     * The registration of this device with the server, the app's settings and the state of the
     * current session. Values that outlive the process are kept in the shared preferences.
     * <p>
     * The licence fields only hold what the server answered: registered, tmmId, licenseExpired and
     * licenseOk change through applyLicense (with the server's expiry date) and resetRegistration.
     * Nothing here makes a key or a licence up.
     */
    public class RegistrationState {
        // ---- registration with the server
        public boolean registered;
        public boolean pendingRegistration;
        public boolean isRegistered;
        public boolean autoRegister;
        public int tmmId;
        public int unregId = -1;
        public String resultText = "";
        public boolean licenseExpired = true;
        public boolean licenseOk;
        public boolean hasLicense;
        public String licenseType = "";
        public Timestamp licenseExpires;
        public int appMode;
        public boolean passiveRegistration;
        public int minimumAppBuild;
        public int latestAppBuild;
        public String iabProducts = "";
        public String deviceNumber = "";
        public int groupCountFromServer;

        // ---- keys the server handed out, and what is sent with them
        public long licenseKey;
        public long deviceKey;
        public long installKey;
        public long flagsKey;
        public long regKeyWifi;
        public long regKeyAnid;
        /** Name of the key set sent with each call: "WIFI" (regKeyWifi) or "ANID" (regKeyAnid). */
        public String activeSeedName = "WIFI";
        public String seedName = "WIFI";
        public String cipherSeed = "ANID";
        public int timeKeyMode = DEFAULT_MODE;
        public String userTag = "";
        public String manufacturerOverride = "";
        public long syncTime;
        public long lastSyncMs;
        public boolean trackingEnabled = true;
        public boolean autoGroupEnabled;
        public boolean pinEnabled;
        public boolean pinChangeRequested;

        // ---- groups, tutor and account
        public long groupId;
        public int countryGroupId;
        public int tutorGroupId;
        public int tutorTmmId;
        public String tutorMemberLabel = "";
        public Long accountId;
        public int myGroupId;
        public String groupState = "";
        public String groupSummary = "";
        public Object defaultGroup;
        public long groupCount;
        public long groupLastUpdate;
        public boolean hasGroups;
        public boolean hasAccount;
        public boolean hasDevice;
        public boolean hasLogin;
        public boolean hasConsent;
        public boolean isPro;
        public boolean premiumEnabled;

        // ---- server time stamps of the last changes (heartbeat "LastUpdates")
        public long lastUpdatesA, lastUpdatesB, lastUpdatesC, lastUpdatesD, lastUpdatesE, lastUpdatesF,
                lastUpdatesG, lastUpdatesH, lastUpdatesI;
        public long timeA, timeB, timeC, timeD;

        // ---- session and sync marks
        public boolean sessionValid;
        public boolean limitedMode;
        public long lastRefreshMs;
        public long lastRefreshMillis;
        public long lastTickMs;
        public long lastTickMillis;
        public long lastCheckMs;
        public long lastCheckedMs;
        public long taskTemplateLastUpdate;
        public long taskTemplateDeleteMs;
        public long taskLastUpdate;
        public long storyEventLatestMs;
        public long storyEventSyncedTime;
        public long sensorLogSyncedMs;
        public long sensorLogLatestMs;
        public long systemLogSyncedMs;
        public long systemLogLatestMs;
        public long placesMinMs;
        public long placesMaxMs;
        public int gotoPlaceId;
        public boolean nearGotoPlace;
        public long value;

        // ---- device state
        public long screenOnMs;
        public long screenOffMs;
        public long userPresentMs;
        public boolean screenOn = true;
        public boolean onBattery;
        public boolean active;
        public boolean started;
        public boolean serviceActive;
        public boolean servicesRunning;
        public boolean appActive = true;
        public boolean deviceReady;
        public boolean permissionsGranted;
        public boolean optimising;
        public boolean highPriority;

        // ---- alerts and notifications
        public long latestAlertMs;
        public long newestAlertMs;
        public long lastNotifiedMs;
        public boolean muteNotifications;
        public boolean muted;
        public String sosState = "SOS_OFF";
        public boolean showSosOnStart;
        public boolean showTipMenu = true;

        // ---- lock
        public boolean lockEnabled;
        public long unlockTime;
        public long unlockDuration = 15L * 60L * 1000L;
        public long unlockFrom;
        public long unlockPeriod;

        // ---- intervals
        public long intervalSeconds = 300L;
        public long refreshSeconds = 300L;
        public long refreshIntervalSeconds = 300L;
        public long alarmIntervalMs = 300000L;
        public long fallbackIntervalMs = 900000L;
        public boolean intervalOverride;

        // ---- sensors
        public boolean sensorScanning;
        public boolean blueMaestroScanning;
        public boolean blueMaestroLogging;
        public boolean minewScanning;
        public boolean minewLogging;

        // ---- network
        public boolean showOfflineWarning = true;
        public boolean wifiOnly;
        public boolean syncLogOnWifiOnly;

        // ---- logging and layout
        public boolean debugLogging;
        public boolean verbose;
        public boolean verboseLogging;
        public boolean logEnabled = true;
        public boolean logRendering;
        public boolean traceSections;
        public boolean useNewLayout = true;
        public boolean sectionsEnabled = true;
        public boolean filterOn;
        public Locale displayLocale = Locale.US;
        public LocationMode locationMode = new LocationMode();
        public String defaultThumbnailCategories = "";
        public long defaultOwnerId;
        public long defaultThemeColour = 0xFF4169E1L;
        public long defaultStyleId;
        public android.graphics.Bitmap placeholderPhoto;
        public boolean enabledFlag;
        /** The tutor's label buttons are shown in the message dialog. */
        public boolean showTutorButtons;
        /** The device has Bluetooth LE, so it can scan for sensors. */
        public boolean hasSensors;
        public Drawable dialogIcon;

        /** Reads the stored values. */
        public void load() {
            registered = getPrefBool("IsRegistered", false);
            isRegistered = registered;
            tmmId = getPrefInt("TMM_ID", 0);
            unregId = getPrefInt("UnReg_ID", -1);
            autoRegister = getPrefBool("AutoRegister", false);
            licenseKey = getPrefLong("LicenseKey", 0L);
            deviceKey = getPrefLong("DeviceKey", 0L);
            installKey = getPrefLong("InstallKey", 0L);
            flagsKey = getPrefLong("FlagsKey", 0L);
            regKeyWifi = getPrefLong("RegKeyWIFI", 0L);
            regKeyAnid = getPrefLong("RegKeyANID", 0L);
            licenseType = getPrefString("LicenseType", "");
            long expiresMs = getPrefLong("LicenseExpires_ms", 0L);
            licenseExpires = expiresMs > 0L ? new Timestamp(expiresMs) : null;
            licenseExpired = licenseExpires == null || licenseExpires.getTime() < System.currentTimeMillis();
            licenseOk = !licenseExpired;
            hasLicense = licenseOk;
            userTag = getPrefString("UserTag", "");
            trackingEnabled = getPrefBool("TrackingEnabled", true);
            autoGroupEnabled = getPrefBool("AutoGroup", false);
            pinEnabled = getPrefBool("PinEnabled", false);
            deviceNumber = getPrefString("DeviceNumber", "");
            syncTime = getPrefLong("SyncTime_ms", 0L);
            iabProducts = getPrefString("IAB_Products", "");
            groupCountFromServer = getPrefInt("GroupCount", 0);
            minimumAppBuild = getPrefInt("MinAppBuild", 0);
            latestAppBuild = getPrefInt("LatestAppBuild", 0);
            intervalSeconds = getPrefLong("IntervalSeconds", intervalSeconds);
            refreshSeconds = intervalSeconds;
            refreshIntervalSeconds = getPrefLong("RefreshIntervalSeconds", refreshIntervalSeconds);
            alarmIntervalMs = intervalSeconds * 1000L;
            syncLogOnWifiOnly = getPrefBool("SyncSystemLogOnWifiOnly", false);
            wifiOnly = syncLogOnWifiOnly;
            muteNotifications = getPrefBool("MuteNotifications", false);
            muted = muteNotifications;
            showSosOnStart = getPrefBool("ShowSosOnStart", false);
            showTipMenu = getPrefBool("ShowTipMenu", true);
            sosState = getPrefString("SOS", "SOS_OFF");
            appActive = getPrefBool("newAppActive", true);
            lockEnabled = pinEnabled;
            unlockTime = getPrefLong("UnlockTime_ms", 0L);
            unlockFrom = unlockTime;
            unlockPeriod = unlockDuration;
            sensorScanning = getPrefBool("SensorScanning", false);
            blueMaestroScanning = getPrefBool("BlueMaestroScanning", false);
            blueMaestroLogging = getPrefBool("BlueMaestroLogging", false);
            minewScanning = getPrefBool("MinewScanning", false);
            minewLogging = getPrefBool("MinewLogging", false);
            debugLogging = getPrefBool("DebugLogging", false);
            verbose = debugLogging;
            verboseLogging = debugLogging;
            latestAlertMs = getPrefLong("LatestAlert_ms", 0L);
            newestAlertMs = getPrefLong("NewestAlert_ms", 0L);
            lastNotifiedMs = getPrefLong("Local_LastAlertNotification_ms", 0L);
            screenOnMs = getPrefLong("ScreenOn_ms", 0L);
            screenOffMs = getPrefLong("ScreenOff_ms", 0L);
            userPresentMs = getPrefLong("UserPresent_ms", 0L);
            storyEventSyncedTime = getPrefLong("StoryEventsSynced_ms", 0L);
            value = storyEventSyncedTime;
            taskTemplateLastUpdate = getPrefLong("TaskTemplatesLastUpdate_ms", 0L);
            taskTemplateDeleteMs = getPrefLong("ClientTaskTemplateLastDelete_ms", 0L);
            sensorLogSyncedMs = getPrefLong("SensorLogSynced_ms", 0L);
            systemLogSyncedMs = getPrefLong("SystemLogSynced_ms", 0L);
            defaultThumbnailCategories = getPrefString("DefaultThumbnailCategories", "");
            accountId = getPrefLong("RegAccountID_long", 0L);
            hasSensors = getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE);
        }

        /**
         * Stores what the server answered about the licence: the key the device is registered
         * with, the expiry date ("yyyy-MM-dd HH:mm:ss", UTC), the licence type, the app mode,
         * whether passive registration is on and the heartbeat interval.
         */
        public void applyLicense(long key, String expires, String type, int mode, int passiveEnabled, long heartbeatMs) {
            licenseKey = key;
            licenseType = type == null ? "" : type.trim();
            appMode = mode;
            passiveRegistration = passiveEnabled != 0;
            Timestamp expiry = (expires == null || expires.trim().length() == 0) ? null
                    : dateUtils.parseDateUtc(expires.trim(), "yyyy-MM-dd HH:mm:ss", "UTC");
            licenseExpires = expiry;
            licenseExpired = expiry == null || expiry.getTime() < dateUtils.nowMillis();
            licenseOk = !licenseExpired;
            hasLicense = licenseOk;
            if (heartbeatMs > 0L) {
                alarmIntervalMs = heartbeatMs;
            }
            prefs.edit().putLong("LicenseKey", licenseKey)
                    .putString("LicenseType", licenseType)
                    .putLong("LicenseExpires_ms", expiry == null ? 0L : expiry.getTime())
                    .putInt("AppMode", appMode)
                    .apply();
        }

        /** Forgets the registration: the device has to register again. */
        public void resetRegistration() {
            registered = false;
            isRegistered = false;
            pendingRegistration = false;
            tmmId = 0;
            licenseExpired = true;
            licenseOk = false;
            hasLicense = false;
            licenseExpires = null;
            sessionValid = false;
            prefs.edit().putBoolean("IsRegistered", false)
                    .putInt("TMM_ID", 0)
                    .putLong("LicenseExpires_ms", 0L)
                    .apply();
        }

        /** The key of the named key set. */
        public long keyFromSeed(String name) {
            return "ANID".equals(name) ? regKeyAnid : regKeyWifi;
        }

        /** The key of the other key set. */
        public long altKeyFromSeed(String name) {
            return "ANID".equals(name) ? regKeyWifi : regKeyAnid;
        }

        /**
         * Stores what the server confirmed at registration: the flags key, and whether the device
         * is registered or still pending.
         */
        public void applyFlags(long flags, boolean isRegisteredNow, boolean isPending) {
            flagsKey = flags;
            registered = isRegisteredNow;
            isRegistered = isRegisteredNow;
            pendingRegistration = isPending;
            prefs.edit().putLong("FlagsKey", flags).putBoolean("IsRegistered", isRegisteredNow).apply();
        }

        public void applyKeys(String seed, boolean tracking, boolean pin) {
            cipherSeed = seed;
            trackingEnabled = tracking;
            pinEnabled = pin;
            lockEnabled = pin;
            prefs.edit().putBoolean("TrackingEnabled", tracking).putBoolean("PinEnabled", pin).apply();
        }

        /**
         * Stores the device number the server handed out at registration; it is this device's
         * TMM id.
         */
        public void setDeviceNumber(String number) {
            deviceNumber = number;
            try {
                tmmId = Integer.parseInt(number.trim());
            } catch (NumberFormatException e) {
                tmmId = 0;
            }
            if (memberData != null) memberData.tmmId = tmmId > 0 ? Long.valueOf(tmmId) : null;
            if (memberData != null) memberData.memberId = memberData.tmmId;
            if (memberData != null) memberData.code = tmmId > 0 ? Integer.valueOf(tmmId) : null;
            prefs.edit().putString("DeviceNumber", number).putInt("TMM_ID", tmmId).apply();
        }

        public void updateSyncTime(boolean save, long timeMs) {
            syncTime = timeMs;
            lastSyncMs = timeMs;
            if (save) prefs.edit().putLong("SyncTime_ms", timeMs).apply();
        }

        public void setAutoGroup(boolean enabled) {
            autoGroupEnabled = enabled;
            prefs.edit().putBoolean("AutoGroup", enabled).apply();
        }

        public void setAutoRegister(boolean enabled) {
            autoRegister = enabled;
            prefs.edit().putBoolean("AutoRegister", enabled).apply();
        }

        public void setGroupCount(int count) {
            groupCountFromServer = count;
            hasGroups = count > 0;
            prefs.edit().putInt("GroupCount", count).apply();
        }

        public void setBuildRange(int minimum, int latest) {
            minimumAppBuild = minimum;
            latestAppBuild = latest;
            prefs.edit().putInt("MinAppBuild", minimum).putInt("LatestAppBuild", latest).apply();
        }

        /** Reads the auto-group and alert settings again after the server may have changed them. */
        public void reloadAutoGroupAndAlertSettings() {
            autoGroupEnabled = getPrefBool("AutoGroup", autoGroupEnabled);
            muteNotifications = getPrefBool("MuteNotifications", muteNotifications);
            muted = muteNotifications;
        }

        /**
         * Reacts to the ReturnCode of a server call: -1 means the session is no longer valid, -2
         * that it has to be set up again.
         */
        public void handleReturnCode(int returnCode) {
            if (returnCode == -1) {
                sessionValid = false;
            } else if (returnCode == -2) {
                resetSession();
            } else if (returnCode >= 0) {
                sessionValid = true;
            }
        }

        /** Drops the session, so the next sync starts a new one. */
        public void resetSession() {
            sessionValid = false;
            lastRefreshMs = 0L;
            lastTickMs = 0L;
        }

        /** True while the licence only allows limited use. */
        public boolean isLimited() {
            return licenseExpired || !licenseOk;
        }

        public void recordEvent(String event) {
            logEvent("RegistrationState.recordEvent: ", event, LEVEL_INFO, null);
        }

        public void recordStateChange(String change) {
            logEvent("RegistrationState.recordStateChange: ", change, LEVEL_INFO, null);
        }

        public void setIntervalSeconds(long seconds) {
            intervalSeconds = seconds;
            refreshSeconds = seconds;
            alarmIntervalMs = seconds * 1000L;
            prefs.edit().putLong("IntervalSeconds", seconds).apply();
        }

        public void setRefreshInterval(long seconds) {
            refreshIntervalSeconds = seconds;
            prefs.edit().putLong("RefreshIntervalSeconds", seconds).apply();
        }

        public void setMuteNotifications(boolean mute) {
            muteNotifications = mute;
            muted = mute;
            prefs.edit().putBoolean("MuteNotifications", mute).apply();
        }

        public void setMuted(boolean mute) {
            setMuteNotifications(mute);
        }

        public void setShowSosOnStart(boolean show) {
            showSosOnStart = show;
            prefs.edit().putBoolean("ShowSosOnStart", show).apply();
        }

        public void setShowTipMenu(boolean show) {
            showTipMenu = show;
            prefs.edit().putBoolean("ShowTipMenu", show).apply();
        }

        public void setSensorScanning(boolean on) {
            sensorScanning = on;
            prefs.edit().putBoolean("SensorScanning", on).apply();
        }

        public void setBlueMaestroScanning(boolean on) {
            blueMaestroScanning = on;
            prefs.edit().putBoolean("BlueMaestroScanning", on).apply();
        }

        public void setBlueMaestroLogging(boolean on) {
            blueMaestroLogging = on;
            prefs.edit().putBoolean("BlueMaestroLogging", on).apply();
        }

        public void setMinewScanning(boolean on) {
            minewScanning = on;
            prefs.edit().putBoolean("MinewScanning", on).apply();
        }

        public void setMinewLogging(boolean on) {
            minewLogging = on;
            prefs.edit().putBoolean("MinewLogging", on).apply();
        }

        /** True while the PIN lock is on and the unlock period has run out. */
        public boolean isPinRequired() {
            return pinEnabled && !(dateUtils.nowMillis() < unlockFrom + unlockPeriod);
        }

        public boolean isLocked() {
            return lockEnabled && !(dateUtils.nowMillis() < unlockTime + unlockDuration);
        }

        /** Location may be used: the user has answered the consent question, and tracking is on. */
        public boolean allows(boolean consentNeeded) {
            return !consentNeeded && trackingEnabled;
        }

        /** Alerts stay in the notification bar (dismissing does not acknowledge) while unlocked. */
        public boolean isAllowed() {
            return !isLocked();
        }

        /** Keeps the start of the unlock period. */
        public void saveUnlockTime(boolean clear, long timeMs) {
            unlockTime = clear ? 0L : timeMs;
            unlockFrom = unlockTime;
            prefs.edit().putLong("UnlockTime_ms", unlockTime).apply();
        }

        /** Takes the story events' sync mark. */
        public void update(long syncedMs) {
            storyEventSyncedTime = Math.max(storyEventSyncedTime, syncedMs);
        }

        public void save(long syncedMs) {
            value = syncedMs;
            prefs.edit().putLong("StoryEventsSynced_ms", storyEventSyncedTime).apply();
        }
    }

    /** How the location tracker gets positions: 1 = GPS, 2 = network, 0 = off. */
    public static class LocationMode {
        public int value = 1;
    }

    /** Lines describing what was selected, kept for the log. */
    public static class ActivityLog {
        public final List<String> entries = new ArrayList<String>();
    }

    /** What the system log keeps about itself. */
    public static class LogState {
        public long lastSystemLogTimeMs;
    }

    public static class GatewayOptions {
        /** Tag sent to the gateway with each connection. */
        public Integer tag = 0;
    }

    public static class UserPreferences {
        /** Server calls go through the gateway (true) or straight to the database over JDBC. */
        public boolean useGateway = true;
    }

    /** Whether the device has a network to reach the server with. */
    public class ConnectivityState {
        /**
         * True when a network is connected. While location consent is still needed the device
         * counts as offline, so nothing is sent before the user has answered.
         */
        public boolean isOnline(boolean consentNeeded) {
            if (consentNeeded) return false;
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        }
    }

    /**
     * Options of one server connection: the JDBC driver, server, database, user and URL for the
     * direct path, and whether calls are transactional and go through the gateway. The defaults
     * are settings ("DbServerName", "DbDatabaseName", "DbUserName", "DbPassword", "DbJdbcUrl")
     * that point at this machine.
     */
    public class ConnectionFlags {
        public String driverName = "net.sourceforge.jtds.jdbc.Driver";
        public String serverName;
        public String databaseName;
        public String userName;
        public String password;
        public String jdbcUrl;
        public boolean transactional = false;
        public boolean gatewayEnabled;

        /** Options read from the app's settings. */
        public ConnectionFlags() {
            serverName = getPrefString("DbServerName", "localhost");
            databaseName = getPrefString("DbDatabaseName", "tmm");
            userName = getPrefString("DbUserName", "tmm");
            password = getPrefString("DbPassword", "");
            jdbcUrl = getPrefString("DbJdbcUrl",
                    String.format("jdbc:jtds:sqlserver://%s;DatabaseName=%s", serverName, databaseName));
            gatewayEnabled = userPreferences.useGateway;
        }
    }
}
