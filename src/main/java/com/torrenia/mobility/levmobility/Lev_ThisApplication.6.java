package com.torrenia.mobility.levmobility;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.util.DisplayMetrics;
import com.torrenia.mobility.trustedelderlycare.R;
import app.database.AppLogger;
import app.helpers.LocaleHelper;
import java.util.List;
import storage.StoryEventTable;

/**
 * Formatting helpers for distances, arrival times and story event texts. The unit choice and the
 * locale are read from the flags and fields on app.
 */
public class Lev_ThisApplication extends AppLogger {

    public final Lev_ThisApplication app;

    /**
     * getDistance and getDistanceByUnits read these four flags through app to choose the display
     * units.
     */
    public boolean isExpired;
    public boolean isSelected;
    public boolean isMuted;
    public boolean isHighlighted;
    public boolean isFailed;

    public int colorYellow;

    public long lastCheckMs;

    public boolean isBackgroundAllowed;

    public String getDistance(Resources resources, Double distance) {
        if (distance == null) return "";

        // The flags are tested in this order: isExpired, isSelected, isMuted, isHighlighted. The
        // first one set wins, and if none is set the result is an empty string. Input is in
        // kilometres, and every (int) cast truncates rather than rounds, so 1.9 km shows as "1
        // km".
        if (app.isExpired)
            // Metric
            if (distance < 1) {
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
            // Below one mile the text is in metres, and from one mile up it is in whole miles. For
            // example, 1.2 km is about 0.75 mi, so it shows in metres (about 1,200), while 2 km is
            // about 1.24 mi and shows as "1 mi".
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
                // Below one mile the text is in feet, and from one mile up it is in whole miles.
                // For example, 1 km is about 0.621 mi, which shows as 3280 ft.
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
                // Below one mile the text is in yards, and from one mile up it is in whole miles.
                // For example, 1 km is about 0.621 mi, which shows as 1093 yd.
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

    public String getDistanceByUnits(Resources resources, String formatString, int distanceMetres) {
        // isExpired and isSelected both show metres unchanged, because isSelected uses metres
        // below one mile in getDistance as well. formatString must take an int and then a String.
        // For example, 100 m gives 328 ft or 109 yd after truncation.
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

    public String getETAtext(Resources resources, Long gotoTime, String eta_pause) {
        String cs = this.getClass().getSimpleName();
        String methodName = "getETAtext";
        String ces = String.format("%s.%s: ", cs, methodName);

        StringBuilder sbEta = new StringBuilder();

        long currentTime = dateUtils.millisNow();

        // gotoTime is unboxed here, so a null value throws NullPointerException. When gotoTime
        // equals the current time, the overdue branch is used.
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
            // The same 7-day cut-off applies to past times, measured backwards from now.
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

    public int getScreenSizeInDP() {
        int wDP, hDP;

        if (app.isLandscapeSetting()) {
            // The landscape branch returns the shorter side and the portrait branch returns the
            // longer side. For example, 1080x2400 px at scaledDensity 2.75 gives 392 dp in
            // landscape and 872 dp in portrait. scaledDensity includes the user's font scale, so
            // changing the font size changes the result.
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
     * The text for each code is built inside its own try block. If a step throws, the error is
     * logged and the text stays as it was before that step, usually "". Codes with no case return
     * sev.message as it is.
     */
    public String getReformedStoryEventText(StoryEventTable.StoryEvent sev) {
        String ces = String.format("%s.getReformedStoryEventText: ", this.getClass().getSimpleName());

        int eventCode = sev.eventCode.intValue();
        // Codes 200 to 299, both ends included, go to the user-event formatter before any
        // resources are loaded.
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
                // This writes the value parsed from the payload back into sev.value, so the event
                // object is changed and later calls skip the parse. The %2d pads single digits to
                // two characters, so 5 shows as " 5%".
                try {
                    if (sev.value == null)
                        sev.value = (long) getBatteryLevelFromPayload(sev.message);
                    eventText = String.format(app.locale, "%s\n%s %2d%%", sev.heading, resources.getString(R.string.story_event_lowbattery), sev.value.intValue());
                } catch (Exception e) {
                    app.logException(ces, e);
                }
                break;
            case 119:
                try {
                    if (sev.value == null)
                        sev.value = (long) getBatteryLevelFromPayload(sev.message);

                    eventText = String.format(app.locale, "%s\n%s %2d%%", sev.heading, resources.getString(R.string.story_event_charging), sev.value.intValue());
                } catch (Exception e) {
                    app.logException(ces, e);
                }
                break;
            case 120:
                try {
                    eventText = "";

                    // useStatusLabel chooses between the status wording and the emoji wording for
                    // the same event.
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

                    // Messages that have messageMeta but no senderId match no branch and return
                    // "". When senderId equals ownUserId the message is an outgoing one, so it is
                    // addressed to recipientName; otherwise it is attributed to senderName.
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

                    // This is the same layout as code 121 but uses altHeading instead of heading.
                    // The branch without messageMeta also leaves out the "says" word.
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

                    // With no value only the destination is shown. Otherwise the value is taken as
                    // the target time in milliseconds.
                    if (sev.value == null)
                        eventText = String.format("%s\n%s %s", sev.heading, resources.getString(R.string.story_event_goto), sev.placeName);
                    else {

                        long timeNow = dateUtils.millisNow();

                        long gotoTime = sev.value;

                        String timeInfo = "";

                        // More than 7 days ahead shows the date, more than 24 hours ahead shows
                        // the weekday and time, and anything else, including past times, shows the
                        // time only.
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
                    // A null value means contact was lost. A value of 0 means there was never any
                    // contact. Any other value is the time of the last contact.
                    if (sev.value == null)
                        eventText = String.format("%s\n%s", sev.heading, resources.getString(R.string.story_event_contactlost));
                    else {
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
                    // useUserLabels chooses "user" or "member" wording. Codes 132, 133 and 135
                    // follow the same switch.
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
                    // For code 134 the subject name comes first. When heading is present it names
                    // who removed the member.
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
                    // This overwrites sev.message with the battery-optimisation prompt, so
                    // whatever message was stored before is replaced on the event itself.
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
                    // A null sev.value throws here, and the text is left as "".
                    eventText = String.format("%s\n%s", resources.getString(R.string.story_event_updatedgroupexpiry), dateUtils.formatDate(sev.value.longValue(), dateUtils.chooseDateFormat(sev.value)));
                } catch (Exception e) {
                    app.logException(ces, e);
                }
                break;
            case 141:
                try {
                    // The fixed English marker in the stored message is swapped for the localised
                    // text. A message without the marker passes through unchanged, and a null
                    // message throws and leaves "". Codes 142 to 145 follow the same rule.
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
                    // With no value, meaning no duration in minutes, the text stays "". Code 152
                    // follows the same rule.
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
            // This event is headed by altHeading rather than heading.
            case 155:
                try {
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

}
