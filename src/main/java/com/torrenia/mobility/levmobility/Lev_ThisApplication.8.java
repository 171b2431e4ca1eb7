package com.torrenia.mobility.levmobility;

import android.app.Notification;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RemoteViews;

import com.google.android.material.snackbar.Snackbar;
import com.torrenia.mobility.trustedelderlycare.R;

import com.torrenia.mobility.levmobility.AppController;
import databasehelper.GroupTable;
import databasehelper.StoryEventTable;
import imaging.AvatarDrawable;
import app.helpers.LocaleHelper;

/**
 * Application object that also holds the notification state used when building group story
 * notifications.
 */
public class Lev_ThisApplication extends AppController {
    public Notification notification;
    public int notificationCounter;
    public Snackbar snackbar;
    public ColorHelper colorHelper;
    public AppHelper appHelper;
    public long lastTimestampMs;
    public Long lastId;
    public boolean isActive;
    public boolean isPending;
    public final Lev_ThisApplication app;

    /**
     * Builds the story notification of a group from its latest alerts and posts it,
     * or cancels it when the group has expired or is locked.
     */
    public void updateGroupNotification(GroupTable.GroupData groupData) {
        // Prefix used for the locale trace and for error logging.
        String methodCode = String.format("%s.GetMyStoryNotificationsForGroup: ", "Lev_ThisApplication");
        final Context context = LocaleHelper.appContext;
        final Resources resources = context.getResources();
        // The lock state is read once so every row and the final post or cancel see the same value
        // for the whole build.
        boolean locked = app.alertLock.isLocked();
        try {
            // An expired group gets no rows at all, whatever its alerts.
            if (groupData.expiryMs < DateHelper.nowMs()) {
                // Group has expired: cancel the notification and reset the counters
                groupData.alertCount = 0;
                groupData.newAlertCount = 0;

                cancelNotificationGroup(groupData.id);

            } else {
                LocaleHelper.showConfigAndPrefLocale(methodCode);
                // The full alert count feeds the "+" suffix in the group detail line.
                groupData.alertCount = app.database.storyEvents.getAlertCount(groupData.id);
                // Only alerts from the last 12 hours are read. For example, with now at
                // 1,000,000,000 ms, fromMs is 1,000,000,000 − 43,200,000 = 956,800,000.
                long fromMs = DateHelper.nowMs() - DateHelper.hoursToMs(12L);

                StringBuilder textOnly = new StringBuilder();

                // The values are formatted with app.sqlLocale rather than the display locale, so
                // the SQL literals do not depend on the user's language.
                String where = " (IsAlert <> 0)" +
                        String.format(app.sqlLocale, " AND (RegGroupID = %d)", groupData.id) +
                        String.format(app.sqlLocale, " AND (CreateTimestamp_ms >= %d)", fromMs);

                // Newest first and at most 5 rows, so newAlertCount can never exceed 5 even when
                // more alerts are unacknowledged.
                Cursor cursorT = app.database.storyEvents.query(where, "CreateTimestamp_ms DESC", "5"); // Read last 5 Alerts

                cursorT.moveToFirst();
                int countT = cursorT.getCount();

                // The count is rebuilt from scratch on every pass, only from the rows read below.
                groupData.newAlertCount = 0;
                if (countT > 0) {
                    if (cursorT.moveToFirst()) {
                        // displayMetrics may not have been set yet, and it is needed for the 26dp
                        // image size.
                        if (app.displayMetrics == null) {
                            app.displayMetrics = new DisplayMetrics();
                        }
                        // 26dp converted to pixels. For example, a density of 2.0 gives 52 px.
                        int imageSize = (int) (26.0f * app.displayMetrics.density);
                        RemoteViews acknowledged;
                        RemoteViews alertWrapper = new RemoteViews(appPackageName, R.layout.story_notification_container);
                        int color = colorHelper.getColorIdFromName(groupData.colorName);
                        // The layout is inflated only to learn its root view id, so the group
                        // colour can be set on the RemoteViews container.
                        int containerID = LayoutInflater.from(context).inflate(alertWrapper.getLayoutId(), null).getId();
                        alertWrapper.setInt(containerID, "setBackgroundColor", color);
                        alertWrapper.setViewVisibility(R.id.txtGroupTitle, View.GONE);
                        alertWrapper.setViewVisibility(R.id.txtGroupDetail, View.GONE);
                        alertWrapper.setTextViewText(R.id.txtGroupTitle, groupData.name);
                        // The list starts empty, and one row per event is added in the loop.
                        alertWrapper.removeAllViews(R.id.llStoryNotificationList);

                        LayoutInflater.from(context);

                        // The order here is the colour index order used below, so entries must not
                        // be reordered without changing the stored indexes.
                        int[] placetileicons = new int[]{
                                R.drawable.tile_map_green_48, // Green
                                R.drawable.tile_map_blue_48, // Blue
                                R.drawable.tile_map_orange_48, // Orange
                                R.drawable.tile_map_red_48, // Red
                        };

                        // Despite its name, maxCreateTimestamp tracks event ids, not times. It
                        // starts at the last id already notified and only rises for unacknowledged
                        // events. That is what decides below whether anything new is worth
                        // posting.
                        long maxCreateTimestamp = groupData.lastNotifiedEventId;
                        StoryEventTable.StoryEvent se;

                        // The caches are cleared so the images for this build are created afresh
                        // rather than reused from an earlier pass.
                        colorHelper.bitmapCache.clear();
                        colorHelper.drawableCache.clear();

                        String bigText = null;
                        for (int i = 0; i < countT; i++) {
                            se = app.database.storyEvents.readEvent(cursorT);
                            // Only unacknowledged events count as new and move the last-alert time
                            // and the notified id forward.
                            if (se.ackTimestamp == null) { // unacknowledged alerts
                                groupData.newAlertCount++;

                                if (maxCreateTimestamp < se.id) {
                                    maxCreateTimestamp = se.id;
                                }
                                if (groupData.lastAlertMs < se.createTimestampMs) {
                                    groupData.lastAlertMs = se.createTimestampMs;
                                }
                            }

                            // Acknowledged events use a separate row layout so they look different
                            // from new ones.
                            if (se.ackTimestamp == null) {
                                acknowledged = new RemoteViews(appPackageName, R.layout.story_notification);
                            } else {
                                acknowledged = new RemoteViews(appPackageName, R.layout.story_notification_acked);
                            }

                            // Event Notification start here
                            acknowledged.setViewVisibility(R.id.llStoryEvent, View.VISIBLE);

                            acknowledged.setTextViewText(R.id.txtEventTime, String.format("%s", DateHelper.formatTime(se.createTimestampMs, "HH:mm\nEEE")));
                            // On API 16 and above the custom RemoteViews layout is posted. Below
                            // that, the rows are still built, but only the plain text collected
                            // here is used.
                            if (Build.VERSION.SDK_INT >= 16) {
                                acknowledged.setTextViewCompoundDrawables(R.id.txtEventTime, 0, 0, 0, 0);
                            } else {
                                if (textOnly.length() > 0) {
                                    textOnly.append("\n");
                                }
                                textOnly.append(DateHelper.formatTime(se.createTimestampMs, "HH:mm EEE"));
                                textOnly.append(" : ");
                                textOnly.append(formatStoryEventText(se));

                                if (groupData.lastAlertMs < se.createTimestampMs) {
                                    groupData.lastAlertMs = se.createTimestampMs;
                                }

                                // Only the first row, which is the newest, becomes the big text
                                // for the pre-16 notification.
                                if (bigText == null) {
                                    bigText = String.format("%s : %s", DateHelper.formatTime(se.createTimestampMs, "HH:mm EEE"), formatStoryEventText(se));
                                }
                            }
                            boolean showMember = true;
                            if (se.fromPlaceId != null) {         // Event has From Place
                                if (se.toPlaceId != null) { // Event has To Place
                                    // When the destination differs from the last place, the row
                                    // shows the place image with the "from" arrow and hides the
                                    // member icon. Otherwise it shows the "to" arrow and the
                                    // member icon. With a from place but no to place, these views
                                    // are left as the layout has them and the member is still
                                    // shown.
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
                                if (se.photo == null) {
                                    String iconName;

                                    // Type 191 is labelled with the target member rather than the
                                    // member who raised it.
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

                                    AvatarDrawable roundedThumbnail = colorHelper.getRoundedThumbnailFromEntity(se);
                                    acknowledged.setImageViewBitmap(R.id.imgMemberPhoto, roundedThumbnail.toBitmap());
                                    acknowledged.setViewVisibility(R.id.imgMemberPhoto, View.VISIBLE);
                                }
                            } else {
                                acknowledged.setViewVisibility(R.id.imgMember, View.GONE);
                                acknowledged.setViewVisibility(R.id.imgMemberPhoto, View.GONE);
                            }
                            // The event type label is always hidden in notification rows.
                            acknowledged.setViewVisibility(R.id.txtEventType, View.GONE);

                            int typeKey = se.eventType.intValue();
                            if (typeKey == 121 || typeKey == 251 || typeKey == 191) {
                                // Message
                                String text = typeKey == 251 ? se.groupMessage : se.message;
                                // A message longer than 100 characters is treated as encoded image
                                // data and shown as a photo. Shorter text gets no photo, and its
                                // text still comes from formatStoryEventText.
                                if (text != null && text.length() > 100) {
                                    AvatarDrawable roundedThumbnail = colorHelper.getRoundedAvatar(
                                            colorHelper.decodeImage(text)
                                    );
                                    acknowledged.setViewVisibility(R.id.imgMessagePhoto, View.VISIBLE);
                                    acknowledged.setImageViewBitmap(R.id.imgMessagePhoto, roundedThumbnail.toBitmap());
                                } else {
                                    acknowledged.setViewVisibility(R.id.imgMessagePhoto, View.GONE);
                                }
                            } else {
                                acknowledged.setViewVisibility(R.id.imgMessagePhoto, View.GONE);
                            }

                            String eventText = formatStoryEventText(se);
                            acknowledged.setTextViewText(R.id.txtEventText, eventText);

                            if (Build.VERSION.SDK_INT >= 16) {
                                if (se.eventType == null) {
                                    acknowledged.setViewVisibility(R.id.imgEmojiTile, View.GONE);
                                    acknowledged.setViewVisibility(R.id.imgEmoji, View.GONE);
                                    acknowledged.setViewVisibility(R.id.imgEventTextR, View.GONE);
                                } else {
                                    int iconResourceID = getEventIconId(se);

                                    boolean displayEventIconOnRight;
                                    // For types 116 and 117 the event icon goes in the tile slot
                                    // instead of the right-hand text icon.
                                    displayEventIconOnRight = se.eventType.intValue() == 117 || se.eventType.intValue() == 116;

                                    boolean isEmoji = se.eventType.intValue() == 120;
                                    // Types 200 to 299 show the event icon on the right plus an
                                    // emoji taken from the message text. Type 120 is excluded so
                                    // that it uses the emoji branch.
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
                                        // For emoji events the tile comes from the message, while
                                        // the emoji image is the event icon.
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

                                    // The colour index must land inside placetileicons. A null
                                    // index, a negative one or one of 4 or more all fall back to
                                    // 0, the first tile. For example, 5 gives 0, −1 gives 0 and 2
                                    // gives the third tile.
                                    int colorIndex = se.geofenceColorIndex != null ? se.geofenceColorIndex.intValue() : 0;
                                    colorIndex = colorIndex < 0 ? 0 : colorIndex;
                                    colorIndex = colorIndex >= 4 ? 0 : colorIndex;

                                    int placeTileIconId = placetileicons[colorIndex];

                                    // Type 114 shows the place icon on the left over the left
                                    // colour tile. Type 115 shows the icon on the left and the
                                    // exit arrow on the right over the centre tile. Type 126 swaps
                                    // them, with the arrow on the left and the icon on the right.
                                    // Any other type uses the 114 layout.
                                    switch (se.eventType.intValue()) {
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

                            // While locked, rows are still built and the counters still updated,
                            // but no event content is added to the list. Only the locked
                            // placeholder below is shown.
                            if (!locked) {
                                alertWrapper.addView(R.id.llStoryNotificationList, acknowledged);
                            }
                            // The loop stops early if the cursor runs out before countT rows.
                            if (!cursorT.moveToNext()) {
                                break;
                            }
                        }

                        // A single placeholder row replaces all event rows while the lock is held.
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
                                        DateHelper.formatTimestamp(groupData.lastAlertMs, "???")));
                        // The notification is reposted only when an unacknowledged event has an id
                        // above the last notified one. Re-running this with unchanged data
                        // therefore never posts it twice.
                        if (groupData.lastNotifiedEventId < maxCreateTimestamp) {
                            groupData.lastNotifiedEventId = maxCreateTimestamp;
                            if (Build.VERSION.SDK_INT >= 16) {
                                showGroupAlertNotification(groupData, alertWrapper);
                            } else {
                                // With no text collected, nothing is posted on older platforms,
                                // although lastNotifiedEventId has already advanced.
                                if (bigText != null) {
                                    showGroupAlertBigText(groupData, bigText);
                                }
                            }
                        } else {
                            if (locked) {
                                // groupData.isLocked still holds the previous pass's state here,
                                // because it is only overwritten at the end of the try. So this
                                // cancels once, on the pass where the lock first engages.
                                if (!groupData.isLocked) {
                                    cancelNotificationGroup(groupData.id);
                                }
                            }
                        }
                    }
                } else {
                    // No alerts for this group in the tracking period
                    if (locked != groupData.isLocked) {
                        groupData.isLocked = locked;
                    }
                    if (locked && !groupData.isLocked) {
                        cancelNotificationGroup(groupData.id);
                    }
                }
            }
            // The lock state is stored last so the checks above can compare the new state with the
            // previous one. If an exception is thrown before this line, the old value is kept.
            groupData.isLocked = locked;
        } catch (Exception ex) {
            // Any failure is logged and swallowed. The counters on groupData may then be partly
            // updated and the notification left as it was.
            app.logError(methodCode, ex);
        }
    }
}
