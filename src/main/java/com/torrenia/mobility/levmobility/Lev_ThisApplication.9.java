package com.torrenia.mobility.levmobility;

import android.app.Notification;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.telephony.SmsManager;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.material.snackbar.Snackbar;
import com.torrenia.mobility.trustedelderlycare.R;
import java.sql.Timestamp;
import java.util.Scanner;

import memberdb.MemberTable;
import com.torrenia.mobility.levmobility.AppController;

public class Lev_ThisApplication extends AppController
{
    public LocatedDevice currentState;
    public Notification notification;
    public int colorYellow;
    public Snackbar snackbar;
    public ImageHelper colorHelper;
    public BluetoothScanner apiClient;
    public boolean isBusy;
    public boolean isWaiting;
    public long lastCheckMs;
    public boolean hasClickedMap;
    public final Lev_ThisApplication app;

    /**
     * Stores and handles the logic for one member
     */
    public class LocatedDevice extends AppController.ExampleMemberData

    {
        public MemberTable.MemberRecord location;
        public Long linkIdA, linkIdB, linkIdC, linkIdD;
        public boolean groupNoLink = false;
        public boolean hasLastPlace = false, ready = false;
        public LocInfo helper = new LocInfo();
        public LastPlaceEntryInfo lastPlaceEntry = new LastPlaceEntryInfo();
        public LastPlaceExitInfoClass lastPlaceExit = new LastPlaceExitInfoClass();
        public GotoPlaceInfoClass gotoPlace = new GotoPlaceInfoClass();

        /**
         * Copies one database record into this member. Text fields that are null become empty
         * strings, and the serialized place blocks are parsed by their own loaders.
         */
        public LocatedDevice setFromRecord(TabPageGroupFragment inFrag,
                                           MemberTable.MemberRecord inRcd) {
            String fullMethodName = String.format("%s.setfromRC: ",
                    "Lev_ThisApplication");
            try {
                app.loadMotionStrings(motionLabels, inFrag.getAppResources());

                location = inRcd;
                int recordId = inRcd.recordId;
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
                // A missing history count reads as 0.
                historyCount = (inRcd.historyCount == null ? 0L : inRcd.historyCount);
                historyText = inRcd.historyText == null ? "" : inRcd.historyText;
                flags = inRcd.flags;
                createdAt = inRcd.createdAt;
                updatedAt = inRcd.updatedAt;
                // A null alert flag means not alerting, and any non-zero value means alerting.
                isAlerting = inRcd.alertFlag == null ? false : (inRcd.alertFlag != 0);
                // bit 0 of the flags set means disabled
                isEnabled = inRcd.flags == null ? true : ((inRcd.flags & 1) == 0);
                statusText = inRcd.statusText;

                // Motion data: one value per line; a missing line ends the parse
                if (inRcd.motionData != null) {
                    Scanner scnr = new Scanner(inRcd.motionData);

                    try {
                        if (scnr.hasNextLine()) {
                            // Line layout: timestamp, a numeric value that is parsed but not kept,
                            // label, start ms, end ms, duration ms, then four more lines.
                            final String i_data = scnr.nextLine().trim();
                            motionTime = timeUtils.parseLocalTimestamp(i_data, "yyyy-MM-dd " +
                                    "HH:mm:ss");
                            if (scnr.hasNextLine()) {
                                timeUtils.parseDouble(scnr.nextLine());

                                if (scnr.hasNextLine()) {
                                    motionLabel = scnr.nextLine().trim();
                                    // hasMotion becomes true only once the label line is read.
                                    // With fewer than three lines it keeps the value it had
                                    // before.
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
                    // No motion data means no motion is shown.
                    hasMotion = false;
                }

                // Each loader handles its own serialized block from the record.
                homePlace.loadFromString(inRcd.homePlace);
                workPlace.loadFromString(inRcd.workPlace);
                helper.loadFromString(inRcd.locInfo);
                lastPlaceEntry.loadFromString(inRcd.lastPlaceEntry);
                lastPlaceExit.loadFromString(inRcd.lastPlaceExit);
                gotoPlace.loadFromString(inRcd.gotoPlace);
                settings.loadFromString(inRcd.settings);

                isActive = inFrag.buttonRow(statusData);
                isListMode = inFrag.groupInfo.isListMode;

                // Reset before the checks below so a reused object keeps no flags from an earlier
                // record.
                groupNoLink = false;
                hasLastPlace = false;
                ready = false;
                // which view is ready depends on the data, the link and the list mode
                if (statusData != null) {
                    if (linkIdA == null) {
                        groupNoLink = true;
                        // With status data but no A link, list mode is ready only when the row is
                        // inactive, and map mode only when it is active; with an A link only an
                        // active row in map mode is ready. Without status data, ready simply
                        // equals list mode.
                        ready = isListMode ? !isActive : isActive;
                    } else {
                        hasLastPlace = true;
                        ready = !isListMode && isActive;
                    }
                } else {
                    ready = isListMode;
                }

            } catch (Exception ex) {
                app.logException(fullMethodName, ex, null);
            }

            return this;
        }

        public LocatedDevice() {
            super();
        }

        @Override
        public void updateFlags() {
            // The flag is cleared before the check so a device not in the list never keeps it.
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
                currentState.isListedDevice = true;
            }
        }

        /**
         * Destination a member is heading to, with an optional ETA, kept as UTC timestamps and
         * epoch milliseconds.
         */
        public class GotoPlaceInfoClass {

            public boolean valid = true;
            // UTC stuff
            public long createdMs = timeUtils.nowMs();
            /**
             * Field initializers run in order, so gotoTime, gotoMs and the ETA defaults all take
             * this same createdMs.
             */
            public Timestamp gotoTime = new Timestamp(createdMs);
            public Long gotoMs = createdMs;
            public Long placeId = 0L;
            public String placeLabel = "none";
            public String freeText = "";
            /**
             * etaTime refers to the same Timestamp object as gotoTime until a load replaces one of
             * them.
             */
            public Timestamp etaTime = gotoTime;
            public Long etaMs = gotoMs;

            public String text = "";
            public String rawData;

            /**
             * Builds rawData from the defaults as six newline-terminated lines: goto time, place
             * id, label, free text, ETA time, ETA ms. valid starts true here, so the else branch
             * is the one taken.
             */
            public GotoPlaceInfoClass() {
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

            public boolean loadFromString(String inString) {
                String fullMethodName = String.format(
                        "%s.LocatedDeviceClass.GotoPlaceInfoClass" +
                                ".fromStringDataOnly: ",
                        "Lev_ThisApplication");
                try {
                    if (inString != null) {
                        if (inString.length() > 0) {
                            Scanner scnr = new Scanner(inString);

                            // Cleared first so a string without ETA lines leaves the ETA unset
                            // rather than keeping the defaults or an earlier value.
                            etaTime = null;
                            etaMs = null;

                            if (scnr.hasNextLine()) {
                                String goto_time_Ssd_UTC = scnr.nextLine();

                                // An empty time or the literal "null" ends the parse here. Goto
                                // time, place and labels keep their earlier values, yet the data
                                // still counts as valid.
                                if (goto_time_Ssd_UTC != null && goto_time_Ssd_UTC.length() > 0
                                        && !goto_time_Ssd_UTC.equals("null")) {
                                    // Both fields are set from one parse so gotoMs always matches
                                    // gotoTime.
                                    gotoMs = (gotoTime = timeUtils.parseTimestamp(goto_time_Ssd_UTC,
                                            "yyyy-MM-dd HH:mm:ss", "UTC")).getTime();

                                    if (scnr.hasNextLine()) {
                                        String goto_PlaceID = scnr.nextLine().trim();

                                        if (goto_PlaceID != null && goto_PlaceID.length() > 0
                                                && !goto_PlaceID.equals("null")) {
                                            // A non-numeric place id throws, and the catch below
                                            // marks the data invalid with an error text.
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

                            // Reached only for a non-empty string, even if parsing stopped early.
                            // A null or empty string changes nothing and returns the previous
                            // valid flag.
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

                        // The ETA header line is always written, and the timestamp line only when
                        // an ETA exists.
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

                    // The built text is kept in text as well as returned.
                    text = out.toString();

                } catch (Exception ex) {
                    app.logException(targID, ex, null);

                    // Error Message
                    text = ("Bad GotoPlaceInfo Data");
                    rawData = text;

                    // No Positive Content
                    valid = false;
                }

                // On failure the error text is returned and valid stays false for later calls.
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

                        // Labels of up to 12 characters get their own line, and longer ones share
                        // the line with the ETA. For example, "Home" is followed by a newline and
                        // a 13-character label by a space.
                        if ((force_one_line) || (placeLabel.length() <= 12)) {
                            out_custom.append("\n");
                        } else {
                            out_custom.append(" ");
                        }

                        long now = timeUtils.nowMs();

                        // Without an ETA only the label is shown.
                        if (etaMs != null) {
                            // An ETA equal to now already counts as late or due.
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

            public boolean isStale() {
                long gotoTimeMs = gotoMs;
                long now = timeUtils.nowMs();
                // older than two days
                return gotoTimeMs < now - 172800000L;
            }
        }

        /**
         * Last place record, read from a newline-separated string: time, place id, label, name,
         * type, latitude, longitude, inner and outer radius.
         */
        public class LastPlaceExitInfoClass {

            /**
             * Stays false until a non-empty string has been loaded without error.
             */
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
                                        // A non-numeric place id throws and leaves the record
                                        // invalid.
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
                            // Set even when only the timestamp line was present. Later fields then
                            // stay null or keep earlier values.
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
                        // Coordinates are printed with seven decimals in the app locale.
                        out.append(String.format(app.locale, "Latitude: %.7f\n", latitude));
                        out.append(String.format(app.locale, "Longitude: %.7f\n", longitude));
                        // Radii are truncated to whole metres, so 25.9 prints as "25m". If either
                        // radius is null, intValue throws and the catch marks the record invalid.
                        out.append(String.format(app.locale, "InnerRadius: %dm\n", innerRadius.intValue()));
                        out.append(String.format(app.locale, "OuterRadius: %dm\n", outerRadius.intValue()));

                        // The same instant is printed three ways: raw milliseconds, formatted by
                        // formatMillis, and formatted in UTC.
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
                // Every branch assigns tail before it is appended below. When invalid, only "None"
                // is shown.
                String tail;
                StringBuilder out_custom = new StringBuilder();
                try {
                    if (!valid) {
                        tail = "None\n";
                    } else {
                        out_custom.append(String.format("%s", placeLabel));

                        if ((force_one_line) || (placeLabel.length() <= 12)) {
                            out_custom.append("\n");
                        } else {
                            out_custom.append(" ");
                        }

                        if (show_IN_ago) {
                            // With elapsed time requested, the one-line form uses the long wording
                            // and the two-line form the short one.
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
    }

    /**
     * The icon is refreshed after the state change so it shows the new checked state.
     */
    public void setToggleChecked(ToggleButton tb, boolean arg) {
        tb.setChecked(arg);
        setToggleIconState(tb);
    }

    public void setLeftDrawable(TextView textView, Drawable drawable)
    {
        String fullMethodName = String.format("%s.setLeftDrawable: ", "Lev_ThisApplication");
        final Drawable[] currentDrawables = textView.getCompoundDrawables();

        // getCompoundDrawables returns left, top, right, bottom, so indices 1 to 3 keep the other
        // three drawables unchanged.
        textView.setCompoundDrawablesWithIntrinsicBounds(drawable, currentDrawables[1], currentDrawables[2], currentDrawables[3]);
    }

    public void setToggleIcon(ToggleButton thisTB)
    {
        final Drawable[] currentDrawables = thisTB.getCompoundDrawables();
        // The left drawable follows the checked state, and the other three are kept.
        thisTB.setCompoundDrawablesWithIntrinsicBounds((thisTB.isChecked() ? colorHelper.radioCheckedDrawable : colorHelper.radioUncheckedDrawable), currentDrawables[1], currentDrawables[2], currentDrawables[3]);
    }

    /**
     * Sends one SMS when run, so it can be handed to a thread or handler.
     */
    public class SendSmsTask implements Runnable
    {
        public String phoneNo;
        public String msg;

        public SendSmsTask(String inPhonNth, String inMessage)
        {
            phoneNo = inPhonNth;
            msg = inMessage;
        }

        @Override
        public void run()
        {
            String fullMethodName = "Lev_ThisApplication".concat(".Runnable_Send_SMS.run(): ");
            try {
                SmsManager smsObj = SmsManager.getDefault();

                // With null sent and delivery intents there is no delivery callback. Failures are
                // only logged.
                smsObj.sendTextMessage(phoneNo, null, msg, null, null);

                return;
            } catch (Exception ex) {
                app.logException(fullMethodName, ex, null);
            }
        }
    }
}
