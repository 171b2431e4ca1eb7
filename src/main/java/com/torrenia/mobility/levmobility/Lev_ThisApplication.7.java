package com.torrenia.mobility.levmobility;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;

import app.database.AppLogger;

import javax.net.SocketFactory;

public class Lev_ThisApplication extends AppLogger {

    public SocketFactory getSocketFactory() {

        final String METHOD = String.format("%s.newSocketFactory: ", "Lev_ThisApplication");
        SocketFactory socketFactory = null;
        try {
            // Returns null if the default factory cannot be obtained.
            socketFactory = SocketFactory.getDefault();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return socketFactory;
    }

    public final Lev_ThisApplication app = this;
    public boolean groupsLoaded;

    public long lastEventTime;
    public long lastAlertTime;
    public long lastNetworkProblemMs;
    public long lastLoadTime;
    public long lastTermsOfServiceConsentMs;
    public long lastPrivacyPolicyDenyMs;
    public long endTime;
    public long intervalMillis;
    public int acceptedTermsVersion;
    public int acceptedPrivacyVersion;
    public int lastTermsOfServiceVersion;
    public int lastPrivacyPolicyVersion;

    public Notification notification;

    public ImageHelper colorHelper;

    public LevActivity_Main mainActivity;

    public DatabaseHelper database;
    public boolean isNotificationShown;

    public int getSmallestScreenWidthDp() {
        DisplayMetrics displayMetrics = app.displayMetrics;
        // With the landscape setting the longer side is used as the width; otherwise the shorter
        // side is. Example: 1080x1920 px with scaledDensity 3 gives 360 in portrait.
        float widthPx = app.isLandscapeSetting() ? displayMetrics.widthPixels > displayMetrics.heightPixels
                    ? displayMetrics.widthPixels
                    : displayMetrics.heightPixels
                : displayMetrics.widthPixels < displayMetrics.heightPixels
                    ? displayMetrics.widthPixels
                    : displayMetrics.heightPixels;

        return (int) (widthPx / displayMetrics.scaledDensity);
    }

    /**
     * lastEventTime holds the last grant time and lastLoadTime the last deny time. This is true
     * when no grant came after the last deny, including when both are zero, or when fine location
     * is not granted at runtime on Android 6.0 and later.
     */
    public boolean needsLocationConsent() {
        return app.lastEventTime <= app.lastLoadTime || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ( ContextCompat.checkSelfPermission(app.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED );
    }

    public boolean isServiceRunning(String serviceName) {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Matches on the fully qualified class name of each running service.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceName.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns endTime's time of day moved onto the day that keeps it within half a day of now, so
     * the result always lies in [now - 12h, now + 12h]; null gives null. Example: now 23:00,
     * endTime at 01:00 gives today 01:00, which is 22h back, so one day is added and the result is
     * tomorrow 01:00, 2h ahead.
     */
    public Long alignToDayBoundary(Long endTime) {

        if (endTime == null)
            return null;

        long nowMs = dateUtils.getNowMillis();

        long halfDay = 1000l * 60 * 60 * 12;

        long nowMsUndelayed = nowMs + halfDay;
        // This is the midnight of now's own date, not of the shifted nowMsUndelayed.
        long nowMsUndelayedDateMs = dateUtils.parseDate2(dateUtils.formatWithNullText(
                nowMs, "yyyy-MM-dd", ""), "yyyy-MM-dd").getTime();

        long endTimeDateMs = dateUtils.parseDate2(dateUtils.formatWithNullText(
                endTime, "yyyy-MM-dd", ""), "yyyy-MM-dd").getTime();

        // same time of day as endTime, moved to within half a day of now
        Long aligned = (long) endTime - endTimeDateMs + nowMsUndelayedDateMs;
        // Moves by one whole day at most, which is enough because aligned starts on today's date.
        if (aligned < nowMs - halfDay)
            aligned += 1000l * 60 * 60 * 24;
        else if (aligned > nowMsUndelayed)
            aligned -= 1000l * 60 * 60 * 24;

        return aligned;
    }

    public void setBackgroundCompat(View target, Drawable drawable) {
        // setBackground only exists from API 16; older versions need the deprecated setter.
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

        // A grant is stored only if no grant follows the last deny, and a deny only if the grant
        // is at or after the last deny. Repeated calls with the same value therefore keep the
        // first timestamp.
        if (value) {
            if (app.lastEventTime == 0) {
                logEvent(METHOD, "First time: Location consent granted",
                         CATEGORY_APP, FIRST_LOCATION_CONSENT);
            }
            if (app.lastEventTime <= app.lastLoadTime) {
                app.lastEventTime = dateUtils.getNowMillis();
                // commit() writes synchronously, so the stored time matches the field before
                // groups are reloaded.
                app.prefs.edit()
                        .putLong("LastLocationConsent_ms", app.lastEventTime)
                        .commit();
                logEvent(METHOD, "Location consent granted", LEVEL_INFO, LOCATION_CONSENT_GRANTED);
            }
        } else {
            if (app.lastEventTime >= app.lastLoadTime) {
                app.lastLoadTime = dateUtils.getNowMillis();
                app.prefs.edit()
                        .putLong("LastLocationDeny_ms", app.lastLoadTime)
                        .commit();
                logEvent(METHOD, "Location consent denied", LEVEL_INFO, LOCATION_CONSENT_DENIED);
            }
        }

        // Groups are reloaded on every call, even when no timestamp changed.
        app.groupsLoaded = false; // reset populating groups list
        app.getMyActiveGroups(METHOD, false);
    }

    @SuppressLint("ApplySharedPref")
    public void recordMapNoPublicTracks(String methodName) {
        final String METHOD = String.format("%s.setLastMapNoPublicTracks_ms(%s): ",
                "Lev_ThisApplication", methodName);
        // Zero means never recorded, so the first-time event is logged before the timestamp is
        // overwritten.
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
        if (value) {
            // Accepting stores the currently offered policy version; denying stores 0, and the
            // exit dialog appears only while a main activity is attached.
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
            // The Terms of Service deny time is kept in lastAlertTime.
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

        database.placeTable.delete(String.format(placeWhereFormat, "PlaceID = %d", placeId));

        isNotificationShown = false;
    }

    public void setToggleIcon(ToggleButton widget) {
        Drawable[] drawables = widget.getCompoundDrawables();
        // Only the left drawable follows the checked state; the top, right and bottom drawables
        // are kept.
        widget.setCompoundDrawablesWithIntrinsicBounds(widget.isChecked()
                        ? colorHelper.checkboxCheckedDrawable
                        : colorHelper.checkboxUncheckedDrawable,
                drawables[1], drawables[2], drawables[3]);
    }

}
