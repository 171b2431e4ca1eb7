package com.torrenia.mobility.levmobility;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;

import com.torrenia.mobility.trustedelderlycare.R;

import app.data.DataTable;
import app.data.DatabaseConnection;
import app.database.AppLogger;
import app.database.DateUtils;

import java.util.Calendar;
import java.util.Scanner;

public class DbTmmService extends DatabaseConnection
{
    public Lev_ThisApplication app;
    public DateUtils timeSource;

    public DbTmmService( AppLogger.ConnectionFlags settings, Lev_ThisApplication application )
    {
        super( settings, application );
        String METHOD_NAME = String.format( application.locale, "new %s() SvrInstance: ", "Lev_DB_TMM" );
        try
        {
            app = application;
            timeSource = application.dateUtils;
        } catch ( Exception e )
        {
            app.logError( METHOD_NAME, e, null );
        }
    }

    @Override
    public void finalize() {
        super.finalize();
    }

    public boolean skipLicenseCheck=false;
    public DbTmmService selfInstance = this;
    public DbTmmService selfAlias = this;
    public boolean activatePending = false;
    public boolean registerPending = false;
    public boolean unregisterPending = false;
    public boolean saveUnregPending = false;

    public CallResult activateDeviceApp()
    {
        String METHOD_NAME = "Lev_DB_TMM" + ".DB_TMM_ActivateDeviceApp: ";
        StringBuilder ___ = new StringBuilder();
        CallResult retval = null;
        try
        {
            if ( !app.connectivity.isOnline( app.needsLocationConsent() ) && app.networkState.showOfflineWarning )
            {
                app.logMessage( METHOD_NAME, METHOD_NAME + "No Internet Connection", null, null );
            } else if ( !DebugFlags.enabled || selfInstance.selfAlias.testGatewayConnection( METHOD_NAME ) )
            {
                int resultCode;
                String resultMessage;
                if ( DebugFlags.enabled ) {
                    long ActivateDeviceApp_timeStamp = timeSource.currentTimestamp().getTime();
                    ___.append( buildParams( ActivateDeviceApp_timeStamp ) )
                            .append( ", " ).append( ActivateDeviceApp_timeStamp )
                            .append( ", " ).append( sqlString( app.registration.autoRegister ? "1" : "0", null ) )

                            .append( ", " ).append( sqlValue( app.registration.groupState ) )
                            .append( ", " ).append( sqlValue( app.lastTermsOfServiceVersion ) )
                            .append( ", " ).append( sqlValue( app.lastPrivacyPolicyVersion ) )
                            .append( ", " ).append( sqlValue( app.acceptedTermsVersion ) )
                            .append( ", " ).append( sqlValue( app.acceptedPrivacyVersion ) )
                            .append( ", " ).append( sqlValue( app.lastTermsOfServiceConsentMs ) )
                            .append( ", " ).append( sqlValue( app.endTime ) )
                            .append( ", " ).append( sqlValue( app.lastEventTime ) )
                            .append( ", " ).append( sqlValue( app.lastAlertTime ) )
                            .append( ", " ).append( sqlValue( app.lastPrivacyPolicyDenyMs ) )
                            .append( ", " ).append ( sqlValue( app.lastLoadTime ) )

                            .append( ", " ).append( sqlString( Build.MANUFACTURER, 20 ) )
                            .append( ", " ).append( sqlString( Build.BRAND, 20 ) )
                            .append( ", " ).append( sqlString( Build.MODEL, 100 ) )
                            .append( ", " ).append ( sqlString( String.format( app.locale, "%d%s", Build.VERSION.SDK_INT, app.isDebug ?  " ROOTED" : "" ), 30 ) )
                            .append( ", " ).append( sqlString( Build.BOOTLOADER, 20 ) )
                            .append( ", " ).append( sqlString( Build.ID, 50 ) )
                            .append( ", " ).append( sqlString( Build.getRadioVersion(),50 ) )
                            .append( ", " ).append( sqlString( Build.FINGERPRINT, 100 ) )
                            .append( ", " ).append( sqlString( Build.VERSION.INCREMENTAL, 10 ) )
                    ;

                    DatabaseConnection.GatewayConnector gateway = selfInstance.selfAlias.gateway;
                    gateway.execute( "tmm_activatedeviceapp_build112", ___.toString() );
                    if ( gateway.outResult != null && gateway.outResult.rowSet.getNumberRows() >= 1 )
                    {
                        resultCode = gateway.outResult.getInt( "ReturnCode" );
                        resultMessage = gateway.outResult.getField( "ResultText" );
                        app.registration.resultText = resultMessage;
                        int lastTermsOfServiceVersionFromServer = gateway.outResult.getInt( "LastTermsOfService" );
                        int lastPrivacyPolicyVersionFromServer = gateway.outResult.getInt( "LastPrivacyPolicy" );
                        app.lastTermsOfServiceVersion = lastTermsOfServiceVersionFromServer;
                        app.lastPrivacyPolicyVersion = lastPrivacyPolicyVersionFromServer;
                        SharedPreferences.Editor editor = app.prefs.edit();
                        editor.putInt( "LastTermsOfService", lastTermsOfServiceVersionFromServer )
                                .putInt( "LastPrivacyPolicy", lastPrivacyPolicyVersionFromServer ).commit();
                        if ( resultCode >= 0 )
                        {
                            app.registration.setAutoRegister( app.registration.autoRegister );
                            app.registration.iabProducts = gateway.outResult.getField( "IAB_Products" ).trim();
                            app.prefs.edit().putString( "IAB_Products", app.registration.iabProducts ).commit();
                            int groupCount = gateway.outResult.getInt( "GroupCount" );
                            app.registration.setGroupCount( groupCount );
                        } else {
                            app.registration.pendingRegistration = false;
                            app.registration.registered = false;
                        }
                    } else
                    {
                        resultCode = -5;
                        resultMessage = "Invalid result";
                    }
                } else
                {
                    resultCode = -5;
                    resultMessage = "Invalid result";
                }

                retval = new CallResult( resultCode, resultMessage );
            }
        } catch ( Exception dbe )
        {
            app.logError( METHOD_NAME, dbe, "" );
            retval = null;
        }
        return retval;
    }

    public boolean heartbeat()
    {
        String METHOD_NAME = "Lev_DB_TMM" + ".DB_TMM_Heartbeat: ";
        boolean retval = false;
        try
        {
            SystemClock.uptimeMillis();
            if ( selfInstance.isOkToTalkToServer( METHOD_NAME, DebugFlags.enabled ) )
            {
                if ( DebugFlags.enabled )
                {
                    long localTime = Calendar.getInstance().getTimeInMillis();
                    long SystemTime = System.currentTimeMillis();
                    long ServerTime = timeSource.utcTimestamp().getTime();
                    long HeartBeat_timeStamp = timeSource.currentTimestamp().getTime();

                    StringBuilder sb = new StringBuilder()
                            .append( buildParams( HeartBeat_timeStamp ) )
                            .append( ", " ).append( HeartBeat_timeStamp )
                            .append( ", " ).append( sqlValue( app.deviceInfo.primaryDevice.signal ) )
                            .append( ", " ).append( sqlValue( app.deviceInfo.locationRecord.lastFix ) )
                            .append( ", " ).append( sqlValue( app.deviceInfo.batteryRecord.level ) )
                            .append( ", " ).append( sqlValue( app.deviceInfo.batteryRecord.status ) );

                        if ( !app.heartbeatDone ) {

                            sb.append( ", ").append( sqlValue(
                                    timeSource.formatDefault( HeartBeat_timeStamp ) + " \n"
                                            + String.format( app.locale, "%d", app.buildNumber ) + " \n"
                                            + String.format( app.locale, "Build %d : %s", app.buildNumber, app.versionName ) + " \n"
                                            + String.format( app.locale, "%d", app.registration.timeA ) + " \n"
                                            + String.format( app.locale, "%d", app.registration.timeB ) + " \n"
                                            + String.format( app.locale, "%d", app.registration.timeC ) + " \n"
                                            + timeSource.formatDefault( app.registration.timeA ) + " \n"
                                            + timeSource.formatDefault( app.registration.timeB ) + " \n"
                                            + timeSource.formatDurationCompact( app.registration.timeC ) + " \n"
                                            + timeSource.formatDurationFull( app.registration.timeC ) + " \n"
                            ) );
                        } else {
                            sb.append( ", " ).append( "''" );
                        }
                        sb  .append( ", ").append ( sqlValue( app.registration.timeD ) );
                        if ( app.displayLocale == null ) {
                            app.initLocale( app );
                        }
                        sb  .append( ", ").append( sqlValue( String.format(app.locale, "%s-%s\n%s", app.countryCode, app.language, app.displayLocale.getDisplayName() )));
                    sb  .append( ", ").append ( sqlValue( app.registration.groupSummary ))
                        .append( ", ").append ( sqlValue( app.registration.groupState ));

                    DatabaseConnection.GatewayConnector gateway = selfInstance.selfAlias.gateway;
                    gateway.execute( "tmm_heartbeat_build117", sb.toString() );

                    if( gateway.outResult!=null && gateway.outResult.rowSet.getNumberRows() >= 1 )
                    {
                        int resultCode = gateway.outResult.getInt( "ReturnCode" );
                        gateway.outResult.getField( "ResultText" );
                        if( resultCode >= 0 )
                        {
                            String licenseExpires = gateway.outResult.getField( "LicenseExpires" );
                            String licenseType = gateway.outResult.getField( "LicenseType" );
                            int appMode = gateway.outResult.getInt( "AppMode" );
                            int passiveRegistrationEnabled = gateway.outResult.getInt( "RegEnabled" );
                            long serverTimeInMilliseconds = ( 1000L * gateway.outResult.getInt( "TMMHBRefresh" ) );
                            final String lastUpdates = gateway.outResult.getField( "LastUpdates" );
                            int minimumAppBuild = gateway.outResult.getInt( "MinAppBuild" );
                            int latestAppBuild = gateway.outResult.getInt( "LatestAppBuild" );
                            int clientTimeoutFromServer = gateway.outResult.getInt( "ClientTimeout_ms" );
                            final String defaultStartUrlFromServer = gateway.outResult.getField( "DefaultStartURL" );
                            if ( clientTimeoutFromServer >= 5000 ) {
                                app.clientTimeoutMs = clientTimeoutFromServer;
                            }
                            parseLastUpdatesAndCounts( lastUpdates );
                            app.setDefaultStartURL( defaultStartUrlFromServer );
                            app.registration.setBuildRange(minimumAppBuild, latestAppBuild );
                            app.registration.applyLicense( app.registration.licenseKey, licenseExpires, licenseType, appMode, passiveRegistrationEnabled, serverTimeInMilliseconds );
                            app.registration.reloadAutoGroupAndAlertSettings();
                            app.heartbeatDone = true ;
                            app.registration.pendingRegistration = false;
                            app.registration.registered = app.registration.registered && app.registration.licenseOk;
                        } else
                        {
                            app.registration.resetRegistration();
                        }
                    }
                }
                retval = true;
            }

        } catch ( Exception e )
        {

            String tmpMsg = e.getMessage() == null ? "e.getMessage() == null" : e.getMessage();
            if ( tmpMsg.startsWith( "Read timed out" ) ) {
                e.printStackTrace();
                synchronized ( timeSource ) {
                    String stackTrace = String.format( app.locale, "%s Exception: %s :: %s", METHOD_NAME, tmpMsg, "" );
                }
            } else
            {
                app.logError( METHOD_NAME, e, "" );
            }

        }
        return retval;
    }

    public boolean parseLastUpdatesAndCounts( String lastUpdatesSerialized )
    {
        String METHOD_NAME = String.format( app.locale, "%s.DB_TMM_Heartbeat.ParseLastUpdatesAndCounts: ", "Lev_DB_TMM" );
        boolean retval = false;
        try
        {
            if ( lastUpdatesSerialized != null && lastUpdatesSerialized.length() > 0 )
            {
                Scanner itemScanner = new Scanner( lastUpdatesSerialized );
                // once the input has no next line, every later check fails as well
                if ( itemScanner.hasNextLine() ) {
                    Long.parseLong( itemScanner.nextLine().trim() );
                }
                if ( itemScanner.hasNextLine() ) {
                    app.registration.lastUpdatesA = Long.parseLong( itemScanner.nextLine().trim() );
                }
                if ( itemScanner.hasNextLine() ) {
                    Long.parseLong( itemScanner.nextLine().trim() );
                }
                if ( itemScanner.hasNextLine() ) {
                    app.registration.lastUpdatesB = Long.parseLong( itemScanner.nextLine().trim() );
                }
                if ( itemScanner.hasNextLine() ) {
                    app.registration.lastUpdatesC = Long.parseLong( itemScanner.nextLine().trim() );
                }
                if ( itemScanner.hasNextLine() ) {
                    app.registration.lastUpdatesD = Long.parseLong( itemScanner.nextLine().trim() );
                }
                if ( itemScanner.hasNextLine() ) {
                    Long.parseLong( itemScanner.nextLine().trim() );
                }
                if ( itemScanner.hasNextLine() ) {
                    app.registration.lastUpdatesE = Long.parseLong( itemScanner.nextLine().trim() );
                }
                if ( itemScanner.hasNextLine() ) {
                    app.registration.lastUpdatesF = Long.parseLong( itemScanner.nextLine().trim() );
                }
                if ( itemScanner.hasNextLine() ) {
                    app.registration.lastUpdatesG = Long.parseLong( itemScanner.nextLine().trim() );
                }
                if ( itemScanner.hasNextLine() ) {
                    app.registration.lastUpdatesH = Long.parseLong( itemScanner.nextLine().trim() );
                }
                if ( itemScanner.hasNextLine() ) {
                    app.registration.lastUpdatesI = Long.parseLong( itemScanner.nextLine().trim() );
                }
                // the server's change times under the names that the downloads compare
                app.registration.storyEventSyncedTime = app.registration.lastUpdatesB;
                app.registration.taskTemplateLastUpdate = app.registration.lastUpdatesC;
                app.registration.taskTemplateDeleteMs = app.registration.lastUpdatesD;
                app.registration.taskLastUpdate = app.registration.lastUpdatesE;
                retval = true;
            }

        } catch ( Exception e )
        {
            app.logError( METHOD_NAME, e, null );
        }
        return retval;
    }

    @SuppressLint("ApplySharedPref")
    public CallResult saveRegisterDeviceApp()
    {
        String METHOD_NAME = "Lev_DB_TMM" + ".DB_TMM_SaveRegisterDeviceApp: ";
        StringBuilder ___ = new StringBuilder();
        CallResult retval = null;
        try
        {
            if ( !app.connectivity.isOnline( app.needsLocationConsent() ) && app.networkState.showOfflineWarning )
            {
                app.logMessage( METHOD_NAME, METHOD_NAME + "No Internet Connection", null, null );
            } else if ( !DebugFlags.enabled || selfInstance.selfAlias.testGatewayConnection( METHOD_NAME ) )
            {
                int resultCode;
                String resultMessage;
                if ( DebugFlags.enabled ) 
                {
                    long SaveRegisterDeviceApp_timeStamp = timeSource.currentTimestamp().getTime();
                    ___.append( buildRegisterParams( SaveRegisterDeviceApp_timeStamp, app.registration.seedName, true ) )

                        .append( ", " ).append ( encodeTimeKey( app.registration.keyFromSeed( app.registration.cipherSeed ), SaveRegisterDeviceApp_timeStamp ) )
                        .append( ", " ).append ( encodeTimeKey( app.registration.altKeyFromSeed( app.registration.cipherSeed ), SaveRegisterDeviceApp_timeStamp ) )
                        .append( ", " );
                    app.deviceInfo.refreshDevice();
                    ___ .append( sqlValue( app.serverHost ) )
                        .append( ", " ).append( sqlValue( app.registration.userTag ) )
                        .append( ", " ).append( sqlString( app.deviceInfo.deviceName, 40 ) )

                        .append( ", " ).append( sqlValue( timeSource.truncate( app.deviceInfo.deviceLabel, 16 ) + "\n"
                                + ( app.registration.autoGroupEnabled ? "1": "0") + "\n"
                                + ( app.registration.autoRegister ? "1": "0") + "\n"
                                + ( app.registration.trackingEnabled ? "1": "0") + "\n"
                                + "0" + "\n"
                                + app.clientId  + "\n"
                                + ( app.registration.pinEnabled ? "1" : "0") + "\n"
                                + app.registration.cipherSeed + "\n"
                                + app.language + "\n"
                                + app.countryCode + "\n"
                                + app.deviceInfo.connectionName + "\n"
                                + app.deviceInfo.connectionType + "\n"
                                + app.instanceId + "\n"
                                + String.format(app.locale, "%d",app.buildNumber)
                            ) )

                        .append( ", " ).append( sqlString( app.deviceInfo.deviceId, 20 ) )
                        .append( ", " ).append( sqlString( Build.MANUFACTURER, 20 ) )
                        .append( ", " ).append( sqlString( app.registration.manufacturerOverride, 20 ) )
                        .append( ", " ).append( sqlString( Build.BRAND, 20 ) )
                        .append( ", " ).append( sqlString( Build.MODEL, 100 ) )
                        .append( ", " ).append( sqlString( app.deviceInfo.hardwareA, 20 ) )
                        .append( ", " ).append( sqlString( app.deviceInfo.hardwareB, 20 ) )
                        .append( ", " ).append( sqlString( app.deviceInfo.hardwareC, 20 ) )
                        .append( ", " ).append ( sqlString( String.format( app.locale, "%d%s", Build.VERSION.SDK_INT, app.isDebug ?  " ROOTED" : "" ), 30 ) )
                        .append( ", " ).append( sqlString( Build.BOOTLOADER, 20 ) )
                        .append( ", " ).append( sqlString( Build.ID, 50 ) )
                        .append( ", " ).append( sqlString( Build.getRadioVersion(),50 ) )
                        .append( ", " ).append( sqlString( Build.FINGERPRINT, 100 ) )
                        .append( ", " ).append( sqlString( Build.VERSION.INCREMENTAL, 10 ) )
                        .append( ", " ).append( SaveRegisterDeviceApp_timeStamp );

                    DatabaseConnection.GatewayConnector gateway = selfInstance.selfAlias.gateway;
                    gateway.execute( "tmm_saveregisterdeviceapp_build141", ___.toString() );
                    if ( gateway.outResult != null && gateway.outResult.rowSet.getNumberRows() >= 1 )
                    {
                        resultCode = gateway.outResult.getInt( "ReturnCode" );
                        resultMessage = gateway.outResult.getField( "ResultText" );
                        app.registration.resultText = resultMessage;
                        String licenseExpires = gateway.outResult.getField( "LicenseExpires" );
                        String licenseType = gateway.outResult.getField( "LicenseType" );
                        int appMode = gateway.outResult.getInt( "AppMode" );
                        int passiveRegistrationEnabled = gateway.outResult.getInt( "RegEnabled" );
                        long serverTimeInMilliseconds = ( 1000L * gateway.outResult.getLong( "TMMHBRefresh" ) );
                        int groupCount = gateway.outResult.getInt( "GroupCount" );
                        long eRegKey = gateway.outResult.getLong( "eRegKey" );
                        long eRegKey2 = gateway.outResult.getLong( "eRegKey2" );
                        long newID_from_ResultSet = gateway.outResult.getLong( "eTMM_ID" );
                        int countryGroupId = gateway.outResult.getInt( "CountryGroupID" );
                        int tutorGroupId = gateway.outResult.getInt( "TutorGroupID" );
                        int tutorTmmId = gateway.outResult.getInt( "Tutor_TMM_ID" );
                        String tutorMemberLabel = gateway.outResult.getField( "TutorMemberLabel" );

                        long regKeyWifi = encodeTimeKey( eRegKey, SaveRegisterDeviceApp_timeStamp );
                        long regKeyAnid = encodeTimeKey( eRegKey2, SaveRegisterDeviceApp_timeStamp );
                        int deviceNumberSeed = hashTimeKey( newID_from_ResultSet, SaveRegisterDeviceApp_timeStamp );
                        if ( resultCode >= 0 ) {

                            if ( resultCode == 1 ) {
                                app.firstTimeUser = false;
                                app.firstTimeUserAutoGroup = false;
                                app.promptEditGroup = false;
                                app.promptEditDevice = false;
                                SharedPreferences.Editor editor = app.prefs.edit();
                                editor.putBoolean( "FirstTimeUser", app.firstTimeUser )
                                        .putBoolean( "FirstTimeUserAutoGroup", app.firstTimeUserAutoGroup )
                                        .putBoolean( "PromptFirstTimeUserToEditGroup", app.promptEditGroup )
                                        .putBoolean( "PromptFirstTimeUserToEditDevice", app.promptEditDevice)
                                        .commit();
                            }
                            app.registration.pendingRegistration = false;
                            app.registration.registered = true;
                            app.registration.regKeyWifi = regKeyWifi;
                            app.registration.regKeyAnid = regKeyAnid;
                            app.registration.applyLicense( app.registration.regKeyAnid, licenseExpires, licenseType, appMode, passiveRegistrationEnabled, serverTimeInMilliseconds );
                            app.registration.applyFlags( app.registration.flagsKey, true, false );
                            app.registration.setDeviceNumber( String.format( app.locale, "%d", deviceNumberSeed ) );
                            app.registration.syncTime = timeSource.nowMillis();
                            app.registration.updateSyncTime( true, app.registration.syncTime );
                            app.registration.applyKeys( app.registration.cipherSeed, app.registration.trackingEnabled, app.registration.pinEnabled );
                            app.registration.setAutoGroup( app.registration.autoGroupEnabled );
                            app.registration.setAutoRegister( app.registration.autoRegister );
                            app.registration.setGroupCount( groupCount );
                            app.registration.countryGroupId = countryGroupId;
                            app.registration.tutorGroupId = tutorGroupId;
                            app.registration.tutorTmmId = tutorTmmId;
                            app.registration.tutorMemberLabel = tutorMemberLabel;
                            SharedPreferences.Editor editor = app.prefs.edit();
                            editor  .putString( "DeviceName", app.deviceInfo.deviceName )
                                    .putString( "DeviceLabel", app.deviceInfo.deviceLabel )
                                    .putString( "LevDeviceID", app.deviceInfo.deviceId )
                                    .putLong( "RegKeyWIFI", app.registration.regKeyWifi )
                                    .putLong( "RegKeyANID", app.registration.regKeyAnid )
                                    .putInt( "CountryGroupID", app.registration.countryGroupId )
                                    .putInt( "TutorGroupID", app.registration.tutorGroupId )
                                    .putInt( "Tutor_TMM_ID", app.registration.tutorTmmId )
                                    .putString( "TutorMemberLabel", app.registration.tutorMemberLabel )
                                    .commit();
                        } else {
                            app.registration.pendingRegistration = false;
                            app.registration.registered = false;
                        }
                    } else
                    {
                        resultCode = -5;
                        resultMessage = "Invalid result";
                    }
                } else
                {
                    resultCode = -5;
                    resultMessage = "Invalid result";
                }

                retval = new CallResult( resultCode, resultMessage );
            }
        } catch ( Exception dbe )
        {
            app.logError( METHOD_NAME, dbe, "" );
            retval = null;
        }
        return retval;
    }

    public CallResult unregisterDeviceApp()
    {
        String METHOD_NAME = "Lev_DB_TMM" + ".DB_TMM_UnregisterDeviceApp: ";
        StringBuilder ___ = new StringBuilder();
        CallResult retval = null;
        try
        {
            if ( !selfInstance.isOkToTalkToServer( METHOD_NAME, DebugFlags.enabled ) )
            {
                return retval;
            }

            int resultCode = -5;
            String resultMessage = "Invalid result";
            if ( DebugFlags.enabled ) 
            {
                long UnregisterDeviceApp_timeStamp = timeSource.currentTimestamp().getTime();
                ___  .append( buildParams( UnregisterDeviceApp_timeStamp ) )
                    .append( ", " ).append( UnregisterDeviceApp_timeStamp );

                DatabaseConnection.GatewayConnector gateway = selfInstance.selfAlias.gateway;
                gateway.execute( "tmm_unregisterdeviceapp", ___.toString() );
                if ( gateway.outResult != null && gateway.outResult.rowSet.getNumberRows() >= 1 )
                {
                    resultCode = gateway.outResult.getInt( "ReturnCode" );
                    resultMessage = gateway.outResult.getField( "ResultText" );
                    app.registration.resultText = resultMessage;
                    app.registration.resetRegistration();
                }
            }
            retval = new CallResult( resultCode, resultMessage );

        } catch ( Exception uee )
        {
            retval = null;
            app.logError( METHOD_NAME, uee, "" );
        }
        return retval;
    }

    public CallResult saveUnregisteredDeviceApp()
    {
        String METHOD_NAME = "Lev_DB_TMM" + ".DB_TMM_SaveUnregisteredDeviceApp: ";
        StringBuilder ___ = new StringBuilder();
        Integer newTmmID = 0;
        CallResult retval = null;
        try
        {
            if ( !app.connectivity.isOnline( app.needsLocationConsent() ) && app.networkState.showOfflineWarning )
            {
                app.logMessage( METHOD_NAME, METHOD_NAME + "No Internet Connection", null, null );
            } else if ( !DebugFlags.enabled || selfInstance.selfAlias.testGatewayConnection( METHOD_NAME ) )
            {
                int resultCode;
                String resultMessage;
                if ( DebugFlags.enabled ) 
                {
                    long SaveUnregisteredDeviceApp_timeStamp = timeSource.currentTimestamp().getTime();
                    int unregId = app.registration.unregId;
                    ___   .append ( sqlValue( unregId == -1 ? null : Integer.valueOf( unregId ) ) )
                        .append( ", " ).append ( sqlString( app.deviceInfo.connectionName, 50 ) )
                        .append( ", " ).append ( sqlValue( app.registration.installKey ) )
                        .append( ", " ).append ( sqlValue( app.serverHost ) )
                        .append( ", " ).append ( sqlValue( app.registration.userTag ) )
                        .append( ", " ).append( sqlString( Build.MANUFACTURER, 20 ) )
                        .append( ", " ).append( sqlString( app.registration.manufacturerOverride, 20 ) )
                        .append( ", " ).append( sqlString( Build.BRAND, 20 ) )
                        .append( ", " ).append( sqlString( Build.MODEL, 100 ) )
                        .append( ", " ).append( sqlString( app.deviceInfo.hardwareA, 20 ) )
                        .append( ", " ).append( sqlString( app.deviceInfo.hardwareB, 20 ) )
                        .append( ", " ).append( sqlString( app.deviceInfo.hardwareC, 20 ) )

                        .append( ", " ).append ( sqlString( String.format( app.locale, "%d%s", Build.VERSION.SDK_INT, app.isDebug ?  " ROOTED" : "" ), 30 ) )
                        .append( ", " ).append( sqlString( Build.BOOTLOADER, 20 ) )
                        .append( ", " ).append( sqlString( Build.ID, 50 ) )
                        .append( ", " ).append( sqlString( Build.getRadioVersion(),50 ) )
                        .append( ", " ).append( sqlString( Build.FINGERPRINT, 100 ) )
                        .append( ", " ).append( sqlString( Build.VERSION.INCREMENTAL, 10 ) )

                        .append( ", " ).append( sqlString(
                                String.format(app.locale, "Build %d : %s", app.buildNumber, app.versionName), 255
                        ) )
                        .append( ", " ).append( sqlValue( app.buildNumber ) )

                        .append( ", " ).append( sqlString( app.language, 50 ) )
                        .append( ", " ).append( sqlString( app.countryCode, 50 ) )

                        .append( ", " ).append( sqlValue(

                        app.deviceInfo.primaryDevice.ssid

                        + (( app.deviceInfo.primaryDevice.bssid == null )  ? "" :
                            (   app.deviceInfo.primaryDevice.bssid.trim()
                                    .replace("<","")
                                    .replace(">","")
                                    .length() > 0 )   ?  "<" + app.deviceInfo.primaryDevice.bssid.trim()
                                    .replace("<","" )
                                    .replace( ">","")
                                    + ">" : "" )

                        + ", " + app.deviceInfo.primaryDevice.address

                        + ( app.deviceInfo.primaryDevice.roaming ? ", Roaming" : "" )
                    ) )

                    .append( ", " ).append( sqlValue( app.registration.registered ? Integer.valueOf( app.registration.tmmId ) : null ) );

                    DatabaseConnection.GatewayConnector gateway = selfInstance.selfAlias.gateway;
                    gateway.execute( "tmm_saveunregistereddeviceapp_net", ___.toString() );
                    if ( gateway.outResult != null && gateway.outResult.rowSet.getNumberRows() >= 1 )
                    {
                        resultCode = gateway.outResult.getInt( "ReturnCode" );
                        resultMessage = gateway.outResult.getField( "ResultText" );
                        newTmmID = gateway.outResult.getInt( "UnReg_ID" );
                        app.registration.resultText = "";
                        if ( resultCode >= 0 && newTmmID != null )
                        {
                            app.registration.unregId = newTmmID;

                            SharedPreferences.Editor prefs = app.prefs.edit();
                            prefs.putInt( "UnReg_ID", app.registration.unregId );
                            prefs.commit();
                        }
                    } else
                    {
                        resultCode = -5;
                        resultMessage = "Invalid result";
                    }
                } else
                {
                    resultCode = -5;
                    resultMessage = "Invalid result";
                }
                retval = new CallResult( resultCode, resultMessage );
            }
        } catch ( Exception uee )
        {
            retval = null;
            app.logError( METHOD_NAME, uee, "" );
        }
        return retval;
    }

    /**
     * Mixes an id with a time stamp and keeps the low 32 bits.
     */
    public int hashTimeKey( final long newID_from_ResultSet, final long SaveRegisterDeviceApp_timeStamp )
    {

        return (int) ( newID_from_ResultSet ^
                ( SaveRegisterDeviceApp_timeStamp >> 1 ) ^
                ( SaveRegisterDeviceApp_timeStamp << 16 ) );

    }

    /**
     * Mixes an integer id with a time stamp.
     */
    public long encodeIdKey( final int newID_from_ResultSet, final long SaveRegisterDeviceApp_timeStamp )
    {

        return ( ( SaveRegisterDeviceApp_timeStamp << 16 ) ^
                ( newID_from_ResultSet ^ ( SaveRegisterDeviceApp_timeStamp >> 1 ) ) );

    }

    /**
     * Mixes a key with a time stamp; applying it twice with the same time stamp gives the key back.
     */
    public long encodeTimeKey( final long encodeTimeKeyBaseKey, final long SaveRegisterDeviceApp_timeStamp )
    {
        return encodeTimeKeyBaseKey ^ ( SaveRegisterDeviceApp_timeStamp >> 1 ) ^
                ( SaveRegisterDeviceApp_timeStamp << 16 );

    }

    public boolean checkConnection( final String CM )
    {
        skipLicenseCheck = false;
        boolean WIFIOnly = DebugFlags.enabled;
        {
            return selfInstance.isOkToTalkToServer( CM, WIFIOnly );
        }
    }

    // The callers name the start and the end of a server job differently: each of these is
    // checkConnection (the licence check, then the gateway or database test) or closeConnection.

    public boolean open( final String CM )
    {
        return checkConnection( CM );
    }

    public boolean connect( final String CM )
    {
        return checkConnection( CM );
    }

    public boolean beginSession( final String CM )
    {
        return checkConnection( CM );
    }

    public boolean beginOperation( final String CM )
    {
        return checkConnection( CM );
    }

    public boolean checkNetwork( final String CM )
    {
        return checkConnection( CM );
    }

    public boolean isNetworkAvailable( final String CM )
    {
        return checkConnection( CM );
    }

    public void close( final String CM )
    {
        closeConnection( CM );
    }

    public void release( final String CM )
    {
        closeConnection( CM );
    }

    public void releaseConnection( final String CM )
    {
        closeConnection( CM );
    }

    public void releaseLock( final String CM )
    {
        closeConnection( CM );
    }

    public void endSession( final String CM )
    {
        closeConnection( CM );
    }

    public void endOperation( final String CM )
    {
        closeConnection( CM );
    }

    public void finishSave( final String CM )
    {
        closeConnection( CM );
    }

    public void finishQuery( final String CM )
    {
        closeConnection( CM );
    }

    public void finishLog( final String CM )
    {
        closeConnection( CM );
    }

    public void finishTask( final String CM )
    {
        closeConnection( CM );
    }

    public void disconnect( final String CM )
    {
        closeConnection( CM );
    }

    /**
     * isOkToTalkToServer
     * <p>
     * Checks that the device is registered with a valid license (unless that check
     * is skipped once) and that the gateway or the database can be reached.
     *
     * @param CM
     * @param testServerConnection
     */
    public boolean isOkToTalkToServer( final String CM, final boolean testServerConnection )
    {
        final String METHOD_NAME = CM + ".IsOKtoTalkToServer: ";
        boolean result = false;
        try
        {
            if ( !skipLicenseCheck )
            {
                if ( !app.registration.registered && !app.registration.pendingRegistration )
                {
                    app.logMessage( METHOD_NAME, METHOD_NAME + "Not Registered", null, null );
                    return result;
                }
                if ( app.registration.tmmId <= 0 )
                {
                    app.logMessage( METHOD_NAME, METHOD_NAME + "Invalid TMM_ID - Setting to unregistered", null, null );
                    app.registration.resetRegistration();
                    return result;
                }
                if ( app.registration.licenseExpired )
                {
                    app.logMessage( METHOD_NAME, METHOD_NAME + "License Expired", null, null );
                    return result;
                }
                app.registration.licenseExpired = false;
            }
            skipLicenseCheck = false;

            if ( !app.connectivity.isOnline( app.needsLocationConsent() ) && app.networkState.showOfflineWarning )
            {
                app.recordNetworkProblem( METHOD_NAME + "No Internet Connection" );
                app.showSnackbar( R.string.toast_no_network,
                    R.drawable.no_network_32,
                        R.drawable.panelsnackbarredborder );
            } else if ( testServerConnection )
            {
                if ( selfInstance.selfAlias.testGatewayConnection( METHOD_NAME ) )
                {
                    result = true;
                } else
                {
                    app.recordNetworkProblem( METHOD_NAME + "No Gateway Connection" );
                    app.showSnackbar( R.string.toast_problem_network, R.drawable.no_network_32,
                            R.drawable.panelsnackbarredborder );
                }
            } else if ( selfInstance.selfAlias.testDbConnection( METHOD_NAME ) )
            {
                result = true;
            }
        } catch ( Exception e )
        {
            app.logError( METHOD_NAME, e, null );
        }
        return result;
    }

    public boolean isOkToTalkToServerWifiOnly( String CM )
    {
        boolean wifiOnly = DebugFlags.enabled;
        final String METHOD_NAME = CM + ".IsOKtoTalkToServerWIFIonly: ";
        boolean result = false;
        try
        {
            if ( !app.registration.registered && !app.registration.pendingRegistration )
            {
                app.logMessage( METHOD_NAME, METHOD_NAME + "Not Registered", null, null );
            } else if ( app.registration.tmmId <= 0 )
            {
                app.logMessage( METHOD_NAME, METHOD_NAME + "Invalid TMM_ID - Setting to unregistered", null, null );
                app.registration.resetRegistration();
            } else if ( app.registration.licenseExpired )
            {
                app.logMessage( METHOD_NAME, METHOD_NAME + "License Expired", null, null );
            } else
            {
                app.registration.licenseExpired = false;
                // no connection is tried when the device is offline or the link is not WIFI
                if ( ( app.connectivity.isOnline( app.needsLocationConsent() ) || !app.networkState.showOfflineWarning )
                        && app.deviceInfo.primaryDevice.linkType == 1 )
                {
                    if ( wifiOnly ) {

                        if ( selfInstance.selfAlias.testGatewayConnection( METHOD_NAME ) ) {

                            result = true;
                        } else {
                            app.recordNetworkProblem( METHOD_NAME + "No Gateway Connection" );
                            app.showSnackbar(R.string.toast_problem_network, R.drawable.no_network_32,
                                    R.drawable.panelsnackbarredborder);
                        }
                    } else if ( selfInstance.selfAlias.testDbConnection( METHOD_NAME ) )
                    {
                        result = true;
                    }
                }
            }
        } catch ( Exception e )
        {
            app.logError( METHOD_NAME, e, null );
        }
        return result;
    }

    public String buildParams( final long SaveRegisterDeviceApp_timeStamp )
    {
        return buildRegisterParams( SaveRegisterDeviceApp_timeStamp, app.registration.activeSeedName, false );
    }

    public String buildRegisterParams( final long SaveRegisterDeviceApp_timeStamp, final String seedName, final boolean addSecondTimeKey )
    {
        String METHOD_NAME = String.format( app.locale, "%s.PostgresSetTMM_RegisterDeviceAppParameters: ", "Lev_DB_TMM" );
        // the time-encoded keys sent to the host, as a comma separated list
        long baseKey = app.registration.keyFromSeed( seedName );
        long altBaseKey = app.registration.altKeyFromSeed( seedName );
        long timeKeyBase = app.registration.timeKeyMode != AppLogger.DEFAULT_MODE ? altBaseKey : baseKey;

        StringBuilder ___ = new StringBuilder()
            .append( String.format( app.locale, "%d", encodeTimeKey( app.registration.licenseKey, SaveRegisterDeviceApp_timeStamp ) ) )
            .append( ", " ).append( String.format( app.locale, "%d", encodeIdKey( app.registration.tmmId, SaveRegisterDeviceApp_timeStamp ) ) )
            .append( ", " ).append( String.format( app.locale, "%d", encodeTimeKey( app.registration.deviceKey, SaveRegisterDeviceApp_timeStamp ) ) )
            .append( ", " ).append( String.format( app.locale, "%d", encodeTimeKey( app.registration.installKey, SaveRegisterDeviceApp_timeStamp ) ) )
            .append( ", " ).append( String.format( app.locale, "%d", encodeTimeKey( timeKeyBase, SaveRegisterDeviceApp_timeStamp ) ) )

        ;
        if ( addSecondTimeKey ) {
            ___ .append( ", " ).append( String.format( app.locale, "%d", encodeTimeKey( app.registration.regKeyAnid, SaveRegisterDeviceApp_timeStamp ) ) )
                .append( ", " ).append( String.format( app.locale, "%d", encodeTimeKey( app.registration.flagsKey, SaveRegisterDeviceApp_timeStamp ) ) )
                .append( ", " ).append( String.format( app.locale, "%d", encodeTimeKey( altBaseKey, SaveRegisterDeviceApp_timeStamp ) ) );
        }

        return ___.toString();
    }


    public Runnable onDone;
    public boolean syncRunning = false;

    public final Runnable syncRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            final String METHOD_NAME = String.format( app.locale, "%s.Runnable_DB_TMM_run: ", "Lev_DB_TMM" );
            if ( !syncRunning ) {
                syncRunning = true;
                try {
                    CallResult resultToInspect;
                    if ( unregisterPending ) {
                        unregisterPending = false;
                        resultToInspect = selfInstance.unregisterDeviceApp();
                        if ( resultToInspect == null || resultToInspect.code < 0 ) {
                            return;
                        }
                    }
                    if ( registerPending ) {
                        registerPending = false;
                        resultToInspect = selfInstance.saveRegisterDeviceApp();
                        if ( resultToInspect == null || resultToInspect.code < 0 ) {
                            return;
                        }
                    }
                    if ( activatePending ) {
                        activatePending = false;
                        selfInstance.activateDeviceApp();
                    }
                } catch ( Exception e ) {
                    app.logError( METHOD_NAME, e, null );
                } finally {
                    selfInstance.closeConnection( METHOD_NAME );
                    if ( onDone != null ) {
                        onDone.run();
                    }
                    syncRunning = false;
                }
            }
        }
    };

    public void startSync( Runnable onDoneRunnable )
    {
        final String METHOD_NAME = String.format( app.locale,"%s.startnewThread_DB_TMM: ", "Lev_DB_TMM" );
        onDone = onDoneRunnable;
        if ( !syncRunning )
        {
            ( new Thread( syncRunnable ) ).start();
        }
    }

    public static class CallResult
    {
        public int code;
        public String text;
        public DataTable resultTable = null;
        public Long recordId = null;

        public CallResult( int code, String text )
        {
            this.code = code;
            this.text = text;

        }

        public CallResult( int code, String text, DataTable resultTable )
        {
            this.code = code;
            this.text = text;
            this.resultTable = resultTable;
        }

        public CallResult( int resultCode, String resultMessage, Long newTmmID )
        {
            this.code = resultCode;
            this.text = resultMessage;
            this.recordId = newTmmID;

        }
    }

    public final Runnable unregRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            final String METHOD_NAME = String.format( app.locale, "%s.Runnable_DB_TMM_unreg_run: ", "Lev_DB_TMM" );
            if ( !unregRunning ) {
                unregRunning = true;
                try{
                    if ( saveUnregPending ) {
                        saveUnregPending = false;
                        selfInstance.saveUnregisteredDeviceApp();

                    }
                } catch ( Exception e ) {
                    app.logError( METHOD_NAME, e, null );
                } finally {
                    selfInstance.closeConnection( METHOD_NAME );
                    unregRunning = false;
                }
            }
        }
    };
    public boolean unregRunning = false;

    public void startUnregisterSync()
    {
        final String METHOD_NAME = String.format( app.locale, "%s.startnewThread_DB_TMM_unreg: ", "Lev_DB_TMM" );
        if ( !unregRunning )
        {
            ( new Thread( unregRunnable ) ).start();
        }
    }
}
