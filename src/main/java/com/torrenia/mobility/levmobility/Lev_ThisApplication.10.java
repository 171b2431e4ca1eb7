package com.torrenia.mobility.levmobility;
import android.app.Notification;

import com.google.android.material.snackbar.Snackbar;
import database.MemberCursorReader;
import java.sql.Timestamp;
import java.util.Scanner;
import app.database.AppLogger;

public class Lev_ThisApplication extends AppLogger {

    // -------------------------------------------------------------------------------------------------------- Public Nested Class Declarations --------
    public class LocatedDeviceClass extends AppLogger.DeviceClass {

        public MemberCursorReader.MemberRecord location;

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

            /**
             * Starts invalid with zero times, so formatShort prints "Invalid" until a load
             * succeeds.
             */
            public LocInfoClass() {
                timestamp = null;

                valid = false;
                timeMs = prevTimeMs = 0L;

                text = "";
            }

            /**
             * Reads one location record, one value per line, in this fixed order: local timestamp,
             * provider, latitude, longitude, altitude, accuracy, bearing, speed, timeMs, UTC
             * timestamp, primary flag, distance, prevTimeMs. Null or empty input parses nothing
             * and returns the current valid flag unchanged.
             */
            public boolean loadFromString( String strBeaconData ) {
                String      cls = String.format("%s.LocatedDeviceClass.LocInfoClass.fromStringDataOnly: ", "Lev_ThisApplication");

                try
                {
                    // Only speed and isPrimary are cleared before a parse. Every other field keeps
                    // the value from an earlier load when this record ends before reaching it.
                    speed = null;
                    isPrimary = null;
                    if (strBeaconData != null && strBeaconData.length() > 0) {
                        Scanner sc = new Scanner(strBeaconData);
                        // Missing lines stop the parse, but what was read still counts as valid
                        nextData:
                        {
                            if (sc.hasNextLine()) {
                                String strDateTime = sc.nextLine();
                                timestamp = timeUtil.parseTimestamp(strDateTime, "yyyy-MM-dd HH:mm:ss");
                            } else
                                break nextData;
                            if (sc.hasNextLine()) {
                                provider = sc.nextLine();
                            } else
                                break nextData;
                            if (sc.hasNextLine()) {
                                String strLat = sc.nextLine();
                                latitude = timeUtil.parseDouble(strLat);
                            } else
                                break nextData;
                            if (sc.hasNextLine()) {
                                String strLon = sc.nextLine();
                                longitude = timeUtil.parseDouble(strLon);
                            } else
                                break nextData;
                            if (sc.hasNextLine()) {
                                String strAlt = sc.nextLine();
                                altitude = timeUtil.parseDouble(strAlt);
                            } else
                                break nextData;
                            if (sc.hasNextLine()) {
                                String strAcc = sc.nextLine();
                                accuracy = timeUtil.parseDouble(strAcc);
                            } else
                                break nextData;
                            if (sc.hasNextLine()) {
                                String strBear = sc.nextLine();
                                bearing = timeUtil.parseDouble(strBear);
                            } else
                                break nextData;
                            if (sc.hasNextLine()) {
                                String strSpeed = sc.nextLine();
                                speed = timeUtil.parseDouble(strSpeed);
                            } else
                                break nextData;
                            if (sc.hasNextLine()) {
                                String strTimeMs = sc.nextLine();
                                // A non-numeric line throws. The catch marks the record invalid,
                                // but fields assigned on earlier lines keep their new values.
                                timeMs = Long.parseLong(strTimeMs.trim());
                            } else
                                break nextData;
                            if (sc.hasNextLine()) {
                                String strDateTime = sc.nextLine();
                                // An empty UTC line ends the parse like a missing one. The record
                                // is still marked valid, so the primary flag, distance and
                                // prevTimeMs stay unread.
                                if (strDateTime != null && strDateTime.length() > 0)
                                    timeUtc = timeUtil.parseTimestampInZone(strDateTime, "yyyy-MM-dd HH:mm:ss", "UTC");
                                else
                                    break nextData;
                            } else
                                break nextData;
                            if (sc.hasNextLine()) {
                                String strPrimary = sc.nextLine().trim();
                                // The flag is case-sensitive after trimming: " Primary" gives
                                // true, while "primary" or any other text gives false.
                                isPrimary = strPrimary.startsWith("P");
                            } else
                                break nextData;
                            if (sc.hasNextLine()) {
                                String strDistance = sc.nextLine();
                                distance = timeUtil.parseDouble(strDistance);
                            } else
                                break nextData;
                            if (sc.hasNextLine()) {
                                String strPrevTimeMs = sc.nextLine().trim();
                                prevTimeMs = Long.parseLong(strPrevTimeMs);
                                long DeltaTimeMs = timeMs - prevTimeMs;
                                // Gaps under one second, including a zero or negative gap when
                                // prevTimeMs is not older than timeMs, leave speed null rather
                                // than dividing by a tiny or signed interval.
                                if (DeltaTimeMs >= 1000) {
                                    // The record's own speed line is replaced here whenever a
                                    // previous-time line is present. Distance over the gap in ms,
                                    // times 1000, gives a per-second rate; 50 over 120000 - 110000
                                    // = 10000 ms gives 50 / 10000 * 1000 = 5.0, which toString
                                    // prints as "5m/s".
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
                            // A provider shorter than three characters throws here. This catch
                            // does not reset text, so the previous text is returned unchanged.
                            sb.append(provider.substring(0, 3).toUpperCase());
                            sb.append(" ");
                            sb.append(HHmmss ? String.format("%s", timeUtil.formatTimeWithSeconds(timeMs)) : String.format("%s", timeUtil.formatTime(timeMs)));
                        }
                        else {
                            sb.append(provider.substring(0, 3).toUpperCase());
                            sb.append(" ");
                            // Without showTime, the time is shown as HH:mm or MMMdd through the
                            // time-or-date helper, with "?????" as its fallback string.
                            sb.append(String.format("%s", timeUtil.formatTimeOrDatePattern(timeMs, "?????", "HH:mm", "MMMdd")));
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
                    // An invalid record still lists every label, with empty values, so the output
                    // keeps the same line layout.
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
                        sb.append(timeUtil.describeTimestamp(timestamp)).append("\n");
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
                        sb.append("LocTime_ms: ").append(timeUtil.formatMillis(timeMs, "yyyy-MM-dd HH:mm:ss z")).append("\n");
                        sb.append("LocTime_ms: ").append(timeUtil.formatMillisLocal(timeMs, "yyyy-MM-dd HH:mm:ss z")).append("\n");
                        sb.append("LocTimeUTC: ").append(timeUtil.formatTimestamp(timeUtc, "yyyy-MM-dd HH:mm:ss z")).append("\n");
                        sb.append("LocTimeUTC: ").append(timeUtil.formatTimestampLocal(timeUtc, "yyyy-MM-dd HH:mm:ss z")).append("\n");
                        // When the record stopped before the UTC line, timeUtc is unset and this
                        // throws. The catch then marks the whole object invalid, so calling
                        // toString can flip valid to false.
                        long locTimeUtcMs = timeUtc.getTime();
                        sb.append(String.format(app.formatLocale, "LocTimeUTC_UTCms: %d\n", locTimeUtcMs));
                        sb.append("LocTimeUTC_UTCms: ").append(timeUtil.formatMillis(locTimeUtcMs, "yyyy-MM-dd HH:mm:ss z")).append("\n");
                        sb.append("LocTimeUTC_UTCms: ").append(timeUtil.formatMillisLocal(locTimeUtcMs, "yyyy-MM-dd HH:mm:ss z")).append("\n");
                        long l2gts = timeUtil.getTimestamp();
                        sb.append("L2getTimestamp: ").append(l2gts).append("\n");
                        sb.append("L2getTimestamp: ").append(timeUtil.formatMillis(l2gts, "yyyy-MM-dd HH:mm:ss z")).append("\n");
                        sb.append("L2getTimestamp: ").append(timeUtil.formatMillisLocal(l2gts, "yyyy-MM-dd HH:mm:ss z")).append("\n");
                        sb.append(String.format(app.formatLocale, "Loc: %s ago\n", timeUtil.formatElapsed(timeMs)));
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
        public LocInfoClass helper;

        public boolean      hasLastPlace;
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
            /**
             * Starts invalid, so formatShort prints "None" until a load succeeds.
             */
            public LastPlaceEntryInfoClass() {
                inTimestamp = null;
                valid = false;
                inTimeMs = 0L;
                text = "";
            }

            /**
             * Reads a place-entry record in the order: UTC entry time, place id, label, name,
             * type, latitude, longitude, inner radius, outer radius. These locals shadow the
             * fields, so each assignment uses this explicitly.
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
                                // An empty first line stops the parse at once, yet the record is
                                // still marked valid with inTimeMs left at its previous value,
                                // initially 0.
                                if (strDateTime != null && strDateTime.length() > 0) {
                                    inTimestamp = timeUtil.parseTimestampInZone(strDateTime, "yyyy-MM-dd HH:mm:ss", "UTC");
                                    // inTimeMs mirrors the parsed UTC timestamp, so the formatters
                                    // that take milliseconds agree with inTimestamp.
                                    inTimeMs = inTimestamp.getTime();
                                } else break nextData;
                            } else break nextData;
                            if (sc.hasNextLine()) {
                                placeId = sc.nextLine().trim();
                                // The id line is trimmed before parsing. A non-numeric id throws,
                                // and the record is marked invalid.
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
                                this.latitude = timeUtil.parseDouble(latitude);
                            } else break nextData;
                            if (sc.hasNextLine()) {
                                longitude = sc.nextLine();
                                this.longitude = timeUtil.parseDouble(longitude);
                            } else break nextData;
                            if (sc.hasNextLine()) {
                                innerRadius = sc.nextLine();
                                this.innerRadius = timeUtil.parseDouble(innerRadius);
                            } else break nextData;
                            if (sc.hasNextLine()) {
                                outerRadius = sc.nextLine();
                                this.outerRadius = timeUtil.parseDouble(outerRadius);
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
                        // Labels over 12 characters stay on one line, separated by a space, unless
                        // HHmmss is set. Shorter labels, and every label when HHmmss is set, put
                        // the time on its own line.
                        sb.append((!HHmmss && placeLabel.length() > 12) ? " " : "\n");
                        // showExit picks a clock time, with or without seconds. Otherwise the
                        // time-or-date helper is used with "?????" as its fallback.
                        sb.append(showExit ? (HHmmss ? String.format("%s", timeUtil.formatTimeWithSeconds(inTimeMs)) : String.format("%s", timeUtil.formatTime(inTimeMs))) : String.format("%s", timeUtil.formatTimeOrDate(inTimeMs, "?????")));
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
                        sb.append(timeUtil.formatTimestamp(inTimestamp, "yyyy-MM-dd HH:mm:ss z")).append("\n");
                        sb.append(String.format(app.formatLocale, "PlaceID: %d\n", placeId));
                        sb.append(String.format(        "PlaceLabel: %s\n", placeLabel));
                        sb.append(String.format(        "PlaceName: %s\n", placeName));
                        sb.append(String.format(        "PlaceType: %s\n", placeType));
                        sb.append(String.format(app.formatLocale, "Latitude: %.7f\n", latitude));
                        sb.append(String.format(app.formatLocale, "Longitude: %.7f\n", longitude));
                        // A radius never read from a short record is null, and intValue throws.
                        // The catch then replaces the text and clears valid.
                        sb.append(String.format(app.formatLocale, "InnerRadius: %dm\n", innerRadius.intValue()));
                        sb.append(String.format(app.formatLocale, "OuterRadius: %dm\n", outerRadius.intValue()));
                        sb.append(String.format(app.formatLocale, "inTimestampUTC_UTCms: %d\n", inTimeMs));
                        sb.append("inTimestampUTC_UTCms: ").append(timeUtil.formatMillis(inTimeMs, "yyyy-MM-dd HH:mm:ss z")).append("\n");
                        sb.append("inTimestampUTC_UTCms: ").append(timeUtil.formatMillisLocal(inTimeMs, "yyyy-MM-dd HH:mm:ss z")).append("\n");
                        sb.append(String.format("IN: %s ago\n", timeUtil.formatElapsed(inTimeMs)));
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

        /**
         * Both helpers are created here, so helper and locale are never null right after
         * construction, even before any data is loaded.
         */
        public LocatedDeviceClass() {
            hasLastPlace = false;
            helper = new LocInfoClass();
            locale = new LastPlaceExitInfoClass();
        }

    }// ----------------------------------------------------------------------- End Public Nested Class Declarations --------

    // ----------------------------------------------------------------------------------------------------------- Public Variable Declarations --------
    public final Lev_ThisApplication app;
    public int colorYellow;
    public boolean isSelected;
    public boolean isDone;
    public boolean isQueued;
    public boolean isFailed;
    public boolean hasClickedMap;

    public Snackbar snackbar;
    public long lastCheckMs;
    public Lev_GeofenceIntentService anyc;
    public boolean asActivated;

    public final Runnable animationRunnable;

    public Notification notification;

} // -"public class Lev_ThisApplication extends AppLogger"
