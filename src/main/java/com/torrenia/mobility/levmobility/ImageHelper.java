/*
 * Loads and hands out the app's images. At construction it reads colours and many drawables from
 * resources, and initResources then fixes per-use sizes, decodes shared bitmaps and fills the
 * icon-name lists and lookup arrays. Callers turn icon names, resource ids or base64 photo data
 * into rounded AvatarDrawable images through one chain: resolve a resource id by name, decode it
 * at a sampled size, and set a corner radius from a per-use scale. Photos arrive through
 * MediaStore URIs or files, are decoded in two passes, then capped or cropped, and leave again as
 * base64 JPEG or PNG text. Two public HashMaps cache rounded images per story event id and per
 * place id, and a saved hue, saturation and lightness triple drives HSL-named colours.
 */
package com.torrenia.mobility.levmobility;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorSpace;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.ColorUtils;

import com.torrenia.mobility.trustedelderlycare.R;

import app.database.DateUtils;
import app.data.TextCodec;
import com.torrenia.mobility.levmobility.DatabaseHelper.GroupLinkTable;
import com.torrenia.mobility.levmobility.DatabaseHelper.MemberTable;
import com.torrenia.mobility.levmobility.DatabaseHelper.StoryEventTable;
import com.torrenia.mobility.levmobility.DatabaseHelper.TaskTable;
import app.helpers.LocaleHelper;
import graphics.AvatarDrawable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Holds every preloaded drawable, colour, size setting and icon-name list as public fields, which
 * callers read directly after construction. Many methods reach sibling helpers through
 * app.colorHelper rather than this. The instance stored there must therefore be fully built before
 * those methods run. The constructor and initResources fill the fields in one pass.
 */
public class ImageHelper
{
    /**
     * Taken from LocaleHelper.appContext rather than from the application argument. The resources
     * field, read from it, resolves every R id and every getIdentifier name lookup in this class.
     */
    public Context context;
    public Resources resources;

    /**
     * Green, blue, orange, red is the order in which these are packed into panelDrawableSet1, so
     * index 0 of that set is this green panel.
     */
    public Drawable panelGreen, panelBlue, panelOrange, panelRed;
    /**
     * The same four resources are loaded a second time as separate Drawable objects for
     * panelDrawableSet2. Bounds set on a drawable in one set do not move its twin in the other
     * set.
     */
    public Drawable panelGreenAlt, panelBlueAlt, panelOrangeAlt, panelRedAlt;
    public Drawable tileMapGreen,tileMapBlue, tileMapOrange, tileMapRed;
    /**
     * Each set holds four drawables in green, blue, orange, red order and is built in the
     * constructor from the fields above; index 0 is green and index 3 is red.
     */
    public Drawable [] panelDrawableSet1, panelDrawableSet2, tileMapDrawableSet;

    public Lev_ThisApplication app;
    public DateUtils dataService;


    /**
     * Colour ints are read once in the constructor. The eight colours from caramel to greygrass
     * are also stored in colorIdMap under lower-case names, so getColorId can turn a saved name
     * back into a colour.
     */
    public int caramelColor, cocoaColor, blackcurrantColor, blueberryColor, raspberryColor;
    public int peagreenColor, oliveColor, greygrassColor, windowBackgroundColor;
    public int transparentColor, blackOverlay22Color;
    public int whiteOverlayColor, whiteColor, whiteEeColor, whiteEeOverlayColor;
    public int green1Color, errorRedColor, sosRedColor;
    public int backgroundColor;

    /**
     * loadHslColors hands the first pair to ColorUtils.HSLToColor in the saturation and lightness
     * slots when it builds hslColors. The second triple is the user setting, loaded from and saved
     * to the preferences keys hsl_h, hsl_s and hsl_l. getColorIdFromName adds its hue to a named
     * offset and uses its saturation and lightness as they are.
     */
    public float hslHueDefault = 0.33f, hslSatDefault = 0.5f;
    public float hslHue = 0f, hslSat = 0.33f, hslLight = 0.5f;
    /**
     * Holds a colour int rather than a position. loadHslColors stores hslColors[14] here, and the
     * constructor then copies it into hslDefaultHue.
     */
    public int hslHueIndex;
    public int hslDefaultHue;
    /**
     * getColorId falls back to this name when it is given null. The name follows the hsl_<number>
     * form that getColorId parses.
     */
    public String defaultHslName;
    /**
     * Twenty-four colours 15 degrees of hue apart, rebuilt on each loadHslColors call; slot n has
     * hue n times 15 plus 0.5.
     */
    public int [] hslColors = new int [24];

    public Drawable blank48, blank32, blank24, blank16;
    public Drawable smartphoneFdDrawable, smartphoneMovDrawable;
    public Drawable activityCatchDrawable, minMaxDrawable, screenOnDrawable, screenOffDrawable;
    public Drawable panicOnRedDrawable48, panicOffBlueDrawable48;
    public Drawable appOpenDrawable, appCloseDrawable, appLogoffDrawable;
    public Drawable leftRoundDrawable, trashDrawable, broomDrawable, tickDrawable;
    public Drawable editDrawable, editCropDrawable, markerPenDrawable, viewDrawable, filterEmptyDrawable;
    public Drawable speechBubblePostDrawable, speechBubbleDrawable, speechBubbleInfoDrawable;
    public Drawable memberPendingDrawable,memberDeniedDrawable, memberAcceptedDrawable, memberRemovedDrawable;
    public Drawable contactRemovedDrawable, offlineDrawable, onlineDrawable, placeExitRightDrawable;
    public Drawable house2AddDrawable32, house1AddDrawable24, house2AddDrawable24, house1Drawable24, house2Drawable24;
    public Drawable house2Drawable16;
    public Drawable securityKeyDrawable, mapDrawable, coinsDrawable;
    public Drawable telephoneDrawable, phoneDrawable22, phoneAndroidDrawable;
    public Drawable checkboxCheckedDrawable, checkboxUncheckedDrawable, radioCheckedDrawable, radioUncheckedDrawable;
    public Drawable handPointDrawable;
    public Drawable footprintOffDrawable, footprintDrawable, plusDrawable, minusDrawable, crossDrawable;
    public Drawable settingsDrawable, menuThinDrawable,  userDrawable16, userDrawable24, userDrawable32;
    public Drawable patientsDrawable24, contactDrawable24, wwwDrawable24, phoneDrawable24, smsDrawable24;
    public Drawable house2Drawable32, boxDrawable16, boxDrawable24, boxDrawable32;
    public Drawable vehicleDrawable16, vehicleDrawable24;
    /**
     * The fifteen fields form three rows of five: 1 to 5 at 32 pixels, 6 to 10 at 24 and 11 to 15
     * at 16, each row in blank, house, user, box, vehicle order. They are references to the same
     * objects as the sized fields, not copies.
     */
    public Drawable placeDrawable1, placeDrawable2, placeDrawable3, placeDrawable4, placeDrawable5;
    public Drawable placeDrawable6, placeDrawable7, placeDrawable8, placeDrawable9, placeDrawable10;
    public Drawable placeDrawable11, placeDrawable12, placeDrawable13, placeDrawable14, placeDrawable15;
    public Drawable alertDrawable24;
    public Drawable panelRoundAlphaMid, panelRoundFabRefresh,panelRoundAlphaMidHighlight, panelRoundFabRefreshHighlight,panelRoundWhite;
    public Drawable panelPositive, panelNegative, panelNeutral, panelAlphaMid, panelAlertAcked, panelEventAcked;
    public Drawable shareDrawable16, heartEmptyDrawable16, gpsFixDrawable16;
    public Drawable geofenceDrawable16, networkDrawable16, appLogoffDrawable16, batteryChargingDrawable16;
    public Drawable smartphoneMovDrawable16, screenOnDrawable16, combiLockDrawable16, sosDrawable16;
    public Drawable shareDrawable24, heartEmptyDrawable24, gpsFixDrawable24;
    public Drawable geofenceDrawable24, sensorDrawable24, networkDrawable24, appLogoffDrawable24, batteryChargingDrawable24;
    public Drawable smartphoneMovDrawable24, combiLockDrawable24, sosDrawable24;
    public Drawable battery0Drawable16, battery5Drawable16, battery25Drawable16, battery50Drawable16, battery75Drawable16, battery95Drawable16, battery100Drawable16;
    public Drawable rssi0Drawable16, rssi1Drawable16, rssi2Drawable16, rssi3Drawable16;
    public Drawable bluemaestroDrawable16, sensorGreyDrawable32, sensorRedDrawable32;
    public Drawable sensorBlueDrawable32, sensorPurpleDrawable32;
    public Drawable strikeoutShareDrawable16, strikeoutHeartDrawable16, strikeoutGpsFixDrawable16;
    public Drawable strikeoutGeofenceDrawable16, strikeoutNetworkDrawable16, strikeoutAppLogoffDrawable16, strikeoutBatteryDrawable16;
    public Drawable strikeoutSmartphoneDrawable16, strikeoutScreenOnDrawable16, strikeoutCombiLockDrawable16, strikeoutSosDrawable16;
    public Drawable strikeoutShareDrawable24, strikeoutHeartDrawable24, strikeoutGpsFixDrawable24;
    public Drawable strikeoutGeofenceDrawable24, strikeoutSensorDrawable24, strikeoutNetworkDrawable24, strikeoutAppLogoffDrawable24, strikeoutBatteryDrawable24;
    public Drawable strikeoutSmartphoneDrawable24, strikeoutScreenOnDrawable24, strikeoutCombiLockDrawable24, strikeoutSosDrawable24;
    public Drawable taskStartDrawable, taskCancelDrawable, taskCompleteDrawable, taskEstCompleteDrawable;
    public Drawable taskProgress1Drawable, taskProgress2Drawable, taskProgress3Drawable, taskPhotoDrawable;
    public Drawable taskStringDrawable, taskLongDrawable, taskDoubleDrawable, taskNearPlaceDrawable;

    /**
     * crossBitmap is the fallback the small base64 decoders return when there is no image data.
     * blankBitmap is the fallback rotateImageView decodes to for a missing tag. Both are decoded
     * once in initResources and shared with every caller that gets them back.
     */
    public Bitmap crossBitmap, blankBitmap;
    public Bitmap defaultTaskImage;
    /**
     * The five battery tables share one index order: the two bitmap arrays, the two drawable
     * arrays and batteryResIds32. Index 0 is the missing image, 1 to 6 are the non-charging images
     * and 7 to 12 the charging ones, so one index picks the same state in every table.
     */
    public Bitmap [] batteryBitmaps22 = new Bitmap[13];
    public Bitmap [] batteryBitmaps32 = new Bitmap[13];

    public Drawable [] batteryDrawables22 = new Drawable[13];
    public Drawable [] batteryDrawables32 = new Drawable[13];
    public int [] batteryResIds32 = new int[13];
    /**
     * Fourteen phone images indexed by the code list written above their assignments in
     * initResources; index 0 is the no-sensor image.
     */
    public Drawable [] smartphoneDrawables = new Drawable[14];

    /**
     * Filled at the end of initResources from the placeDrawable rows: placeDrawables from the
     * 32-pixel row, tileMapDrawables from the 24 row and panelDrawables from the 16 row. Slots 1
     * to 4 are house, user, box and vehicle, and slots 0 and 5 both hold the blank image.
     */
    public Drawable [] panelDrawables = new Drawable[6];
    public Drawable [] tileMapDrawables = new Drawable[6];
    public Drawable [] placeDrawables = new Drawable[6];

    /**
     * Resource names offered as pickable icons, created fresh by initResources. In the emoji lists
     * other than emojiTaskNames, index 0 is emoji_blank_48. The people, object and vehicle lists
     * start with their first numbered icon, and userIconNames starts with the alphanum_az09_32
     * fallback name.
     */
    public ArrayList<String> emojiTaskNames, emojiMoodNames, emojiBlankNames, emojiBlankNames2;
    public ArrayList<String> emojiCareNames, emojiActivityNames, citizenEmojis, bullyEmojis;
    public ArrayList<String> peopleIconNames, objectIconNames, vehicleIconNames, userIconNames;
    public String hexIconDetail;

    // Images handed to LevActivityFrag_EditImage: the base image and its paint overlay, as
    // base64. The intent extras only say "Use LTA.IH.ImageString64" / "...PaintString64".
    public String imageString64, paintString64;

    /**
     * Rounded user_silhouette at the 64-pixel default size and 0.145 corner scale, made once in
     * initResources. The thumbnail lookups fall back to the same resource but build a new drawable
     * on each call.
     */
    public AvatarDrawable userSilhouetteIcon;
    public String unusedNameA = null;
    public String unusedNameB = null;
    /**
     * initResources fills all 106 slots, with map_geofence_32 at both index 0 and index 105. That
     * is the same name getDrawablePlaceIcon and getRoundedPlaceIcon fall back to.
     */
    public String [] placeIconNames = new String[106];

    static {
        Calendar.getInstance().getTimeInMillis();
    }

    /**
     * These prefixes are joined end to end into emojiPrefixes. The field initializer joins all
     * seven, giving one_two_art_care_bully_activity_citizen_. The constructor then replaces that
     * with a shorter mix chosen by application flags.
     */
    public String prefixOne = "one_";
    public String prefixTwo = "two_";
    public String prefixArt = "art_";
    public String prefixCare = "care_";
    public String prefixBully = "bully_";
    public String prefixActivity = "activity_";
    public String prefixCitizen = "citizen_";
    public String prefixTask = "task_";
    public String emojiPrefixes = "one_"+prefixTwo+prefixArt +
                        prefixCare+prefixBully+prefixActivity+prefixCitizen;
    /**
     * Starting value only. The constructor overwrites it with either the people-and-user prefix or
     * the vehicle prefix.
     */
    public String memberIconPrefix = "members_icons1_people_members_icons2_object_members_icons3_vehicle_user_";


    /**
     * bitmapCache is keyed by place id and filled by getCircleImageFromEntity. drawableCache is
     * keyed by story event id and shared by getRoundedNotificationIcon and
     * getRoundedIconFromEntity, so whichever runs first for an event decides what both return.
     * Within this class entries are only added. A stored null reads back like a missing key, so a
     * failed build is retried on the next call.
     */
    public HashMap<Long, Bitmap> bitmapCache = new HashMap<>();
    public HashMap<Long, AvatarDrawable> drawableCache = new HashMap<>();

    /**
     * initResources sets a width, height and corner scale for each use. The size is the target for
     * sampling and cropping, and the scale times the decoded bitmap's shorter side gives the
     * corner radius. For a 186 by 186 panel bitmap, 0.045 gives a radius of about 8.4 pixels.
     */
    public int panelWidth;
    public int panelHeight;
    public float panelScale;
    public int storyEventWidth;
    public int storyEventHeight;
    public float storyEventScale;
    public int mapThumbWidth;
    public int mapThumbHeight;
    public float mapThumbScale;
    public int notificationWidth;
    public int notificationHeight;
    public float notificationScale;
    public int myDeviceWidth;
    public int myDeviceHeight;
    public float myDeviceScale;
    public int defaultWidth;
    public int defaultHeight;
    public float defaultScale;
    public int groupWidth;
    public int groupHeight;
    public float groupScale;
    public int placeWidth;
    public int placeHeight;
    public float placeScale;


    /**
     * Maps eight colour names to their colour ints widened to long. getColorId reads it for any
     * name that does not start with hsl and returns null for names it lacks.
     */
    public final HashMap<String, Long> colorIdMap = new HashMap<>();

    /**
     * Needs a ready application object, since it reads the clock, the flags, preferences and the
     * package name through mainapp while loading. Resources load in order and end with
     * initResources. That call builds the place, tile and panel arrays from placeDrawable fields
     * set earlier here, so it must stay last.
     */
    public ImageHelper(Lev_ThisApplication mainapp)
    {
        String TAG = "ImageHelper" + ".ImageHelper NEW: ";
        try
        {
            app = mainapp;
            // The application clock supplies the yyyyMMdd_HHmmss stamps used in picture file names
            // by makeImageContentUri and makeImageFileName.
            dataService = mainapp.clock;
            context = LocaleHelper.appContext;
            resources = context.getResources();
            app.displayMetrics = new DisplayMetrics();

            // The checks run in order and the last true flag wins. With isLocationEnabled set, the
            // vehicle prefix is used whatever the other two flags are.
            memberIconPrefix = "members_icons1_people_user_";
            if (app.isRefreshing) {
                memberIconPrefix = "members_icons1_people_user_";
            }
            if (app.isDialogOpen) {
                memberIconPrefix = "members_icons1_people_user_";
            }
            if (app.isLocationEnabled) {
                memberIconPrefix = "members_icons3_vehicle_";
            }

            // Same last-true-wins order, with isLoggedIn checked last. With no flag set the result
            // is one_care_activity_citizen_. With isDialogOpen and isLoggedIn both true it is
            // activity_care_citizen_.
            emojiPrefixes = prefixOne + prefixCare + prefixActivity + prefixCitizen;
            if (app.isRefreshing) {
                emojiPrefixes = prefixOne+prefixCare + prefixCitizen;
            }
            if (app.isDialogOpen) {
                emojiPrefixes = prefixOne+prefixBully + prefixCitizen;
            }
            if (app.isLocationEnabled) {
                emojiPrefixes = prefixActivity;
            }
            if (app.isLoggedIn) {
                emojiPrefixes = prefixActivity+prefixCare+prefixCitizen;
            }

            // ContextCompat.getColor uses whichever colour API the running platform level offers,
            // so these lines work on old and new versions alike.
            caramelColor = ContextCompat.getColor(context, R.color.caramel5);
            cocoaColor = ContextCompat.getColor(context, R.color.cocoa5);
            blackcurrantColor = ContextCompat.getColor(context, R.color.blackcurrant5);
            blueberryColor = ContextCompat.getColor(context, R.color.blueberry5);
            raspberryColor = ContextCompat.getColor(context, R.color.raspberry5);
            peagreenColor = ContextCompat.getColor(context, R.color.peagreen5);
            oliveColor = ContextCompat.getColor(context, R.color.olive5);
            greygrassColor = ContextCompat.getColor(context, R.color.greygrass5);
            transparentColor = ContextCompat.getColor(context, R.color.transparent);
            ContextCompat.getColor(context, R.color.black_overlay66);
            blackOverlay22Color = ContextCompat.getColor(context, R.color.black_overlay22);

            // Reads the saved hue triple through app, so app must already be assigned above. It
            // also fills hslColors and hslHueIndex, which hslDefaultHue copies a few lines down,
            // so it must come before that copy.
            loadHslColors();

            windowBackgroundColor = ContextCompat.getColor(context, R.color.window_background_light);

            hslDefaultHue = hslHueIndex;
            defaultHslName = "hsl_210";

            // Only these eight names can be resolved by getColorId's map branch. Any other name
            // without the hsl prefix comes back as null.
            colorIdMap.put("caramel", (long) caramelColor);
            colorIdMap.put("cocoa", (long) cocoaColor);
            colorIdMap.put("blackcurrant", (long) blackcurrantColor);
            colorIdMap.put("blueberry", (long) blueberryColor);
            colorIdMap.put("raspberry", (long) raspberryColor);
            colorIdMap.put("peagreen", (long) peagreenColor);
            colorIdMap.put("olive", (long) oliveColor);
            colorIdMap.put("greygrass", (long) greygrassColor);

            // ResourcesCompat.getDrawable returns a new Drawable on each call. That is why loading
            // the same resource again below gives separate objects.
            panelGreen                  = ResourcesCompat.getDrawable(resources,R.drawable.panelplacegreen, null);
            panelBlue                   = ResourcesCompat.getDrawable(resources,R.drawable.panelplaceblue, null);
            panelOrange                 = ResourcesCompat.getDrawable(resources,R.drawable.panelplaceorange, null);
            panelRed                    = ResourcesCompat.getDrawable(resources,R.drawable.panelplacered, null);

            panelGreenAlt               = ResourcesCompat.getDrawable(resources,R.drawable.panelplacegreen, null);
            panelBlueAlt                = ResourcesCompat.getDrawable(resources,R.drawable.panelplaceblue, null);
            panelOrangeAlt              = ResourcesCompat.getDrawable(resources,R.drawable.panelplaceorange, null);
            panelRedAlt                 = ResourcesCompat.getDrawable(resources,R.drawable.panelplacered, null);

            tileMapGreen                = ResourcesCompat.getDrawable(resources,R.drawable.tile_map_green_48, null);
            tileMapBlue                 = ResourcesCompat.getDrawable(resources,R.drawable.tile_map_blue_48, null);
            tileMapOrange               = ResourcesCompat.getDrawable(resources,R.drawable.tile_map_orange_48, null);
            tileMapRed                  = ResourcesCompat.getDrawable(resources,R.drawable.tile_map_red_48, null);

            ResourcesCompat.getDrawable(resources,R.drawable.bubble_green, null);
            ResourcesCompat.getDrawable(resources,R.drawable.bubble_blue, null);
            ResourcesCompat.getDrawable(resources,R.drawable.bubble_orange, null);
            ResourcesCompat.getDrawable(resources,R.drawable.bubble_red, null);

            // The three sets must be built after all twelve fields above are loaded; an array made
            // earlier would hold nulls in those slots.
            panelDrawableSet1 = new Drawable[]{panelGreen, panelBlue, panelOrange, panelRed};
            panelDrawableSet2 = new Drawable[]{panelGreenAlt, panelBlueAlt, panelOrangeAlt, panelRedAlt};
            tileMapDrawableSet = new Drawable[]{tileMapGreen, tileMapBlue, tileMapOrange, tileMapRed};

            // Blank images at four sizes. The 32, 24 and 16 ones also head the three placeDrawable
            // rows set further down.
            blank48 = ResourcesCompat.getDrawable(resources,R.drawable.blank48, null);
            blank32 = ResourcesCompat.getDrawable(resources,R.drawable.blank32, null);
            blank24 = ResourcesCompat.getDrawable(resources,R.drawable.blank24, null);
            blank16 = ResourcesCompat.getDrawable(resources,R.drawable.blank16, null);

            /* event icons */
            ResourcesCompat.getDrawable(resources,R.drawable.event_place_enter_16, null);
            ResourcesCompat.getDrawable(resources,R.drawable.event_place_exit_16, null);
            ResourcesCompat.getDrawable(resources,R.drawable.event_face_down_16, null);
            ResourcesCompat.getDrawable(resources,R.drawable.event_moving_16, null);

            ResourcesCompat.getDrawable(resources,R.drawable.event_enter_24, null);
            ResourcesCompat.getDrawable(resources,R.drawable.event_exit_24, null);
            ResourcesCompat.getDrawable(resources,R.drawable.event_face_down_24, null);
            smartphoneFdDrawable = ResourcesCompat.getDrawable(resources,R.drawable.smartphone_fd_22, null);
            ResourcesCompat.getDrawable(resources,R.drawable.event_moving_24, null);
            smartphoneMovDrawable = ResourcesCompat.getDrawable(resources,R.drawable.smartphone_mov_22, null);
            activityCatchDrawable = ResourcesCompat.getDrawable(resources,R.drawable.activity_catch_24, null);
            minMaxDrawable = ResourcesCompat.getDrawable(resources,R.drawable.min_max_24, null);

            screenOnDrawable = ResourcesCompat.getDrawable(resources,R.drawable.screen_on_24, null);
            screenOffDrawable = ResourcesCompat.getDrawable(resources,R.drawable.screen_off_24, null);

            ResourcesCompat.getDrawable(resources,R.drawable.event_sos_on_24, null);
            ResourcesCompat.getDrawable(resources,R.drawable.event_sos_off_24, null);
            ResourcesCompat.getDrawable(resources,R.drawable.event_panic_on_24, null);
            ResourcesCompat.getDrawable(resources,R.drawable.event_panic_off_24, null);

            ResourcesCompat.getDrawable(resources,R.drawable.event_panic_on_32, null);
            ResourcesCompat.getDrawable(resources,R.drawable.event_panic_off_32, null);

            ResourcesCompat.getDrawable(resources,R.drawable.event_panic_on_red_oct_32, null);
            ResourcesCompat.getDrawable(resources,R.drawable.event_panic_off_blue_oct_32, null);

            panicOnRedDrawable48 = ResourcesCompat.getDrawable(resources,R.drawable.event_panic_on_red_oct_48, null);
            panicOffBlueDrawable48 = ResourcesCompat.getDrawable(resources,R.drawable.event_panic_off_blue_oct_48, null);

            appOpenDrawable = ResourcesCompat.getDrawable(resources,R.drawable.appopen_32, null);
            appCloseDrawable = ResourcesCompat.getDrawable(resources,R.drawable.appclose_32, null);
            appLogoffDrawable = ResourcesCompat.getDrawable(resources,R.drawable.applogoff_32, null);

            /* arrows and actions */
            leftRoundDrawable = ResourcesCompat.getDrawable(resources,R.drawable.left_round_32, null);
            ResourcesCompat.getDrawable(resources,R.drawable.left_round_24, null);
            ResourcesCompat.getDrawable(resources,R.drawable.right_round_32, null);
            ResourcesCompat.getDrawable(resources,R.drawable.right_round_24, null);
            ResourcesCompat.getDrawable(resources,R.drawable.trash_32, null);
            trashDrawable = ResourcesCompat.getDrawable(resources,R.drawable.trash_24, null);
            broomDrawable = ResourcesCompat.getDrawable(resources,R.drawable.broom_24, null);
            tickDrawable = ResourcesCompat.getDrawable(resources,R.drawable.tick_24, null);
            editDrawable = ResourcesCompat.getDrawable(resources,R.drawable.edit_24, null);
            ResourcesCompat.getDrawable(resources,R.drawable.list_detail_24, null);
            editCropDrawable = ResourcesCompat.getDrawable(resources,R.drawable.edit_crop_24, null);
            markerPenDrawable = ResourcesCompat.getDrawable(resources,R.drawable.marker_pen_24, null);
            viewDrawable = ResourcesCompat.getDrawable(resources,R.drawable.view_24, null);
            filterEmptyDrawable = ResourcesCompat.getDrawable(resources,R.drawable.filter_empty_24, null);

            speechBubblePostDrawable = ResourcesCompat.getDrawable(resources,R.drawable.speech_bubble_post_32, null);
            speechBubbleDrawable = ResourcesCompat.getDrawable(resources,R.drawable.speech_bubble_32, null);
            speechBubbleInfoDrawable = ResourcesCompat.getDrawable(resources,R.drawable.speech_bubble_info_32, null);
            ResourcesCompat.getDrawable(resources,R.drawable.chat_32, null);
            memberPendingDrawable = ResourcesCompat.getDrawable(resources,R.drawable.member_pending_32, null);
            memberDeniedDrawable = ResourcesCompat.getDrawable(resources,R.drawable.member_denied_32, null);
            memberAcceptedDrawable = ResourcesCompat.getDrawable(resources,R.drawable.member_accepted_32, null);
            memberRemovedDrawable = ResourcesCompat.getDrawable(resources,R.drawable.member_removed_32, null);
            contactRemovedDrawable = ResourcesCompat.getDrawable(resources,R.drawable.contact_removed_32, null);

            ResourcesCompat.getDrawable(resources,R.drawable.phone_android_ok_32, null);
            ResourcesCompat.getDrawable(resources,R.drawable.phone_android_notok_32, null);
            offlineDrawable = ResourcesCompat.getDrawable(resources,R.drawable.offline_32, null);
            onlineDrawable = ResourcesCompat.getDrawable(resources,R.drawable.online_32, null);

            /* tasks */
            ResourcesCompat.getDrawable(resources,R.drawable.task_attention_32, null);
            ResourcesCompat.getDrawable(resources,R.drawable.task_attempt_32, null);
            ResourcesCompat.getDrawable(resources,R.drawable.task_complete_32, null);
            placeExitRightDrawable = ResourcesCompat.getDrawable(resources,R.drawable.place_exit_right_24, null);
            ResourcesCompat.getDrawable(resources,R.drawable.place_exit_right_32, null);

            /* house/building */
            ResourcesCompat.getDrawable(resources,R.drawable.house1_add_32, null);
            house2AddDrawable32 = ResourcesCompat.getDrawable(resources,R.drawable.house2_add_32, null);
            house1AddDrawable24 = ResourcesCompat.getDrawable(resources,R.drawable.house1_add_24, null);
            house2AddDrawable24 = ResourcesCompat.getDrawable(resources,R.drawable.house2_add_24, null);
            house1Drawable24 = ResourcesCompat.getDrawable(resources,R.drawable.house1_24, null);
            house2Drawable24 = ResourcesCompat.getDrawable(resources,R.drawable.house2_24, null);
            ResourcesCompat.getDrawable(resources,R.drawable.house3_24, null);
            ResourcesCompat.getDrawable(resources,R.drawable.house4_24, null);
            house2Drawable16 = ResourcesCompat.getDrawable(resources,R.drawable.house2_16, null);

            securityKeyDrawable = ResourcesCompat.getDrawable(resources,R.drawable.security_key_24, null);
            mapDrawable = ResourcesCompat.getDrawable(resources,R.drawable.map_24, null);
            coinsDrawable = ResourcesCompat.getDrawable(resources,R.drawable.coins24, null);

            ResourcesCompat.getDrawable(resources,R.drawable.security_high_48, null);
            ResourcesCompat.getDrawable(resources,R.drawable.security_low_48, null);

            telephoneDrawable = ResourcesCompat.getDrawable(resources,R.drawable.telephone_22, null);
            phoneDrawable22 = ResourcesCompat.getDrawable(resources,R.drawable.phone_22, null);
            phoneAndroidDrawable = ResourcesCompat.getDrawable(resources,R.drawable.phone_android_22, null);

            /* checkbox */
            checkboxCheckedDrawable = ResourcesCompat.getDrawable(resources,R.drawable.checkbox_checked_24, null);
            checkboxUncheckedDrawable = ResourcesCompat.getDrawable(resources,R.drawable.checkbox_unchecked_24, null);
            radioCheckedDrawable = ResourcesCompat.getDrawable(resources,R.drawable.radiobutton_checked_24, null);
            radioUncheckedDrawable = ResourcesCompat.getDrawable(resources,R.drawable.radiobutton_unchecked_24, null);

            handPointDrawable = ResourcesCompat.getDrawable(resources,R.drawable.hand_point_180, null);
            footprintOffDrawable = ResourcesCompat.getDrawable(resources,R.drawable.footprint_off_24, null);
            footprintDrawable = ResourcesCompat.getDrawable(resources,R.drawable.footprint_24, null);
            plusDrawable = ResourcesCompat.getDrawable(resources,R.drawable.plus_24, null);
            minusDrawable = ResourcesCompat.getDrawable(resources,R.drawable.minus_24, null);
            crossDrawable = ResourcesCompat.getDrawable(resources,R.drawable.cross_24, null);

            settingsDrawable = ResourcesCompat.getDrawable(resources,R.drawable.settings_24, null);
            menuThinDrawable = ResourcesCompat.getDrawable(resources,R.drawable.menu_thin_24, null);
            ResourcesCompat.getDrawable(resources,R.drawable.menu_left_24, null);
            ResourcesCompat.getDrawable(resources,R.drawable.menu_right_24, null);

            /* icons members/place/'who' */
            userDrawable16 = ResourcesCompat.getDrawable(resources,R.drawable.user_16, null);
            userDrawable24 = ResourcesCompat.getDrawable(resources,R.drawable.user_24, null);
            userDrawable32 = ResourcesCompat.getDrawable(resources,R.drawable.user_32, null);
            ResourcesCompat.getDrawable(resources,R.drawable.patients_32, null);
            ResourcesCompat.getDrawable(resources,R.drawable.contact_32, null);
            ResourcesCompat.getDrawable(resources,R.drawable.www_32, null);
            patientsDrawable24 = ResourcesCompat.getDrawable(resources,R.drawable.patients_24, null);
            contactDrawable24 = ResourcesCompat.getDrawable(resources,R.drawable.contact_24, null);
            wwwDrawable24 = ResourcesCompat.getDrawable(resources,R.drawable.www_24, null);
            phoneDrawable24 = ResourcesCompat.getDrawable(resources,R.drawable.phone24, null);
            smsDrawable24 = ResourcesCompat.getDrawable(resources,R.drawable.sms24, null);
            house2Drawable32 = ResourcesCompat.getDrawable(resources,R.drawable.house2_32, null);
            boxDrawable16 = ResourcesCompat.getDrawable(resources,R.drawable.box_16, null);
            boxDrawable24 = ResourcesCompat.getDrawable(resources,R.drawable.box_24, null);
            boxDrawable32 = ResourcesCompat.getDrawable(resources,R.drawable.box_32, null);
            vehicleDrawable16 = ResourcesCompat.getDrawable(resources,R.drawable.vehicle_16, null);
            vehicleDrawable24 = ResourcesCompat.getDrawable(resources,R.drawable.vehicle_24, null);
            Drawable vehicleDrawable32 = ResourcesCompat.getDrawable(resources,R.drawable.vehicle_32, null);

            // Three rows of five shared references: 32-pixel icons in 1 to 5, 24-pixel in 6 to 10
            // and 16-pixel in 11 to 15, each in blank, house, user, box, vehicle order. The
            // 32-pixel vehicle image is held only here, through placeDrawable5.
            placeDrawable1 = blank32;
            placeDrawable2 = house2Drawable32;
            placeDrawable3 = userDrawable32;
            placeDrawable4 = boxDrawable32;
            placeDrawable5 = vehicleDrawable32;

            placeDrawable6 = blank24;
            placeDrawable7 = house2Drawable24;
            placeDrawable8 = userDrawable24;
            placeDrawable9 = boxDrawable24;
            placeDrawable10 = vehicleDrawable24;

            placeDrawable11 = blank16;
            placeDrawable12 = house2Drawable16;
            placeDrawable13 = userDrawable16;
            placeDrawable14 = boxDrawable16;
            placeDrawable15 = vehicleDrawable16;

            alertDrawable24 = ResourcesCompat.getDrawable(resources,R.drawable.alert_24, null);

            ResourcesCompat.getDrawable(resources,R.drawable.panelimageclear, null);
            ResourcesCompat.getDrawable(resources,R.drawable.panelimageclearborderred, null);
            ResourcesCompat.getDrawable(resources,R.drawable.panelroundpointtopleftalphamid, null);
            ResourcesCompat.getDrawable(resources,R.drawable.panelroundpointtoprightalphamid, null);
            panelRoundAlphaMid = ResourcesCompat.getDrawable(resources,R.drawable.panelroundalphamid, null);
            panelRoundFabRefresh = ResourcesCompat.getDrawable(resources,R.drawable.panelroundfabrefresh, null);
            panelRoundAlphaMidHighlight = ResourcesCompat.getDrawable(resources,R.drawable.panelroundalphamidhighlight, null);
            panelRoundFabRefreshHighlight = ResourcesCompat.getDrawable(resources,R.drawable.panelroundfabrefreshhighlight, null);

            ResourcesCompat.getDrawable(resources,R.drawable.panelroundroyalblue, null);
            panelRoundWhite = ResourcesCompat.getDrawable(resources,R.drawable.panelr10white, null);

            panelPositive = ResourcesCompat.getDrawable(resources,R.drawable.panelpositive, null);
            panelNegative = ResourcesCompat.getDrawable(resources,R.drawable.panelnegative, null);
            panelNeutral = ResourcesCompat.getDrawable(resources,R.drawable.panelneutral, null);
            panelAlphaMid = ResourcesCompat.getDrawable(resources,R.drawable.panelalphamid, null);
            ResourcesCompat.getDrawable(resources,R.drawable.panelalphamidpressed, null);
            ResourcesCompat.getDrawable(resources,R.drawable.panelroyalblue, null);

            ResourcesCompat.getDrawable(resources,R.drawable.panelalert, null);
            panelAlertAcked = ResourcesCompat.getDrawable(resources,R.drawable.panelalertacked, null);
            ResourcesCompat.getDrawable(resources,R.drawable.panelevent, null);
            panelEventAcked = ResourcesCompat.getDrawable(resources,R.drawable.paneleventacked, null);

            ResourcesCompat.getDrawable(resources,R.drawable.lock_16, null);
            ResourcesCompat.getDrawable(resources,R.drawable.lock_24, null);
            ResourcesCompat.getDrawable(resources,R.drawable.lock_32, null);
            ResourcesCompat.getDrawable(resources,R.drawable.unlock_16, null);
            ResourcesCompat.getDrawable(resources,R.drawable.unlock_24, null);
            ResourcesCompat.getDrawable(resources,R.drawable.unlock_32, null);

            shareDrawable16 = ResourcesCompat.getDrawable(resources,R.drawable.share_16, null);
            heartEmptyDrawable16 = ResourcesCompat.getDrawable(resources,R.drawable.heart_empty_16, null);
            gpsFixDrawable16 = ResourcesCompat.getDrawable(resources,R.drawable.white_gpsfix_16, null);
            geofenceDrawable16 = ResourcesCompat.getDrawable(resources,R.drawable.map_geofence_16, null);
            networkDrawable16 = ResourcesCompat.getDrawable(resources,R.drawable.network_wireless_16, null);
            appLogoffDrawable16 = ResourcesCompat.getDrawable(resources,R.drawable.applogoff_16, null);
            batteryChargingDrawable16 = ResourcesCompat.getDrawable(resources,R.drawable.bat16_charging_060, null);
            smartphoneMovDrawable16 = ResourcesCompat.getDrawable(resources,R.drawable.smartphone_mov_16, null);
            screenOnDrawable16 = ResourcesCompat.getDrawable(resources,R.drawable.screen_on_16, null);
            combiLockDrawable16 = ResourcesCompat.getDrawable(resources,R.drawable.combilock_16, null);
            sosDrawable16 = ResourcesCompat.getDrawable(resources,R.drawable.sos_16, null);

            shareDrawable24 = ResourcesCompat.getDrawable(resources,R.drawable.share_24, null);
            heartEmptyDrawable24 = ResourcesCompat.getDrawable(resources,R.drawable.heart_empty_24, null);
            gpsFixDrawable24 = ResourcesCompat.getDrawable(resources,R.drawable.white_gpsfix_24, null);
            geofenceDrawable24 = ResourcesCompat.getDrawable(resources,R.drawable.map_geofence_24, null);
            sensorDrawable24 = ResourcesCompat.getDrawable(resources,R.drawable.sensor_24, null);
            networkDrawable24 = ResourcesCompat.getDrawable(resources,R.drawable.network_wireless_24, null);
            appLogoffDrawable24 = ResourcesCompat.getDrawable(resources,R.drawable.applogoff_24, null);
            batteryChargingDrawable24 = ResourcesCompat.getDrawable(resources,R.drawable.bat24_charging_060, null);
            smartphoneMovDrawable24 = ResourcesCompat.getDrawable(resources,R.drawable.smartphone_mov_24, null);
            screenOnDrawable = ResourcesCompat.getDrawable(resources,R.drawable.screen_on_24, null);
            combiLockDrawable24 = ResourcesCompat.getDrawable(resources,R.drawable.combilock_24, null);
            sosDrawable24 = ResourcesCompat.getDrawable(resources,R.drawable.sos_24, null);

            battery0Drawable16 = ResourcesCompat.getDrawable(resources,R.drawable.bat_0pc_16, null);
            battery5Drawable16 = ResourcesCompat.getDrawable(resources,R.drawable.bat_5pc_16, null);
            battery25Drawable16 = ResourcesCompat.getDrawable(resources,R.drawable.bat_25pc_16, null);
            battery50Drawable16 = ResourcesCompat.getDrawable(resources,R.drawable.bat_50pc_16, null);
            battery75Drawable16 = ResourcesCompat.getDrawable(resources,R.drawable.bat_75pc_16, null);
            battery95Drawable16 = ResourcesCompat.getDrawable(resources,R.drawable.bat_95pc_16, null);
            battery100Drawable16 = ResourcesCompat.getDrawable(resources,R.drawable.bat_100pc_16, null);

            rssi0Drawable16 = ResourcesCompat.getDrawable(resources,R.drawable.rssi_0_16, null);
            rssi1Drawable16 = ResourcesCompat.getDrawable(resources,R.drawable.rssi_1_16, null);
            rssi2Drawable16 = ResourcesCompat.getDrawable(resources,R.drawable.rssi_2_16, null);
            rssi3Drawable16 = ResourcesCompat.getDrawable(resources,R.drawable.rssi_3_16, null);

            bluemaestroDrawable16 = ResourcesCompat.getDrawable(resources,R.drawable.bluemaestro_icon_16, null);
            ResourcesCompat.getDrawable(resources,R.drawable.minew_icon_round_16, null);

            ResourcesCompat.getDrawable(resources,R.drawable.sensor_grey_32, null);
            sensorGreyDrawable32 = ResourcesCompat.getDrawable(resources,R.drawable.sensor_grey_32, null);
            sensorRedDrawable32 = ResourcesCompat.getDrawable(resources,R.drawable.sensor_red_32, null);
            sensorBlueDrawable32 = ResourcesCompat.getDrawable(resources,R.drawable.sensor_blue_32, null);
            sensorPurpleDrawable32 = ResourcesCompat.getDrawable(resources,R.drawable.sensor_purple_32, null);

            /* Minew sensor icons */
            ResourcesCompat.getDrawable(resources,R.drawable.minew_sensor_grey_32, null);
            ResourcesCompat.getDrawable(resources,R.drawable.minew_sensor_b7_32, null);
            ResourcesCompat.getDrawable(resources,R.drawable.minew_sensor_b10_32, null);
            ResourcesCompat.getDrawable(resources,R.drawable.minew_sensor_b10w_32, null);
            ResourcesCompat.getDrawable(resources,R.drawable.minew_sensor_c10_32, null);
            ResourcesCompat.getDrawable(resources,R.drawable.minew_sensor_d15n_32, null);
            ResourcesCompat.getDrawable(resources,R.drawable.minew_sensor_e6_32, null);
            ResourcesCompat.getDrawable(resources,R.drawable.minew_sensor_e7_32, null);
            ResourcesCompat.getDrawable(resources,R.drawable.minew_sensor_e8_32, null);
            ResourcesCompat.getDrawable(resources,R.drawable.minew_sensor_i3_32, null);
            ResourcesCompat.getDrawable(resources,R.drawable.minew_sensor_p1_32, null);
            ResourcesCompat.getDrawable(resources,R.drawable.minew_sensor_s1_32, null);
            ResourcesCompat.getDrawable(resources,R.drawable.minew_sensor_s4_32, null);

            strikeoutShareDrawable16 = ResourcesCompat.getDrawable(resources,R.drawable.strikeout_share_16, null);
            strikeoutHeartDrawable16 = ResourcesCompat.getDrawable(resources,R.drawable.strikeout_heart_empty_16, null);
            strikeoutGpsFixDrawable16 = ResourcesCompat.getDrawable(resources,R.drawable.strikeout_white_gpsfix_16, null);
            strikeoutGeofenceDrawable16 = ResourcesCompat.getDrawable(resources,R.drawable.strikeout_map_geofence_16, null);
            strikeoutNetworkDrawable16 = ResourcesCompat.getDrawable(resources,R.drawable.strikeout_network_wireless_16, null);
            strikeoutAppLogoffDrawable16 = ResourcesCompat.getDrawable(resources,R.drawable.strikeout_applogoff_16, null);
            strikeoutBatteryDrawable16 = ResourcesCompat.getDrawable(resources,R.drawable.strikeout_bat16_charging_060, null);
            strikeoutSmartphoneDrawable16 = ResourcesCompat.getDrawable(resources,R.drawable.strikeout_smartphone_mov_16, null);
            strikeoutScreenOnDrawable16 = ResourcesCompat.getDrawable(resources,R.drawable.strikeout_screen_on_16, null);
            strikeoutCombiLockDrawable16 = ResourcesCompat.getDrawable(resources,R.drawable.strikeout_combilock_16, null);
            strikeoutSosDrawable16 = ResourcesCompat.getDrawable(resources,R.drawable.strikeout_sos_16, null);

            strikeoutShareDrawable24 = ResourcesCompat.getDrawable(resources,R.drawable.strikeout_share_24, null);
            strikeoutHeartDrawable24 = ResourcesCompat.getDrawable(resources,R.drawable.strikeout_heart_empty_24, null);
            strikeoutGpsFixDrawable24 = ResourcesCompat.getDrawable(resources,R.drawable.strikeout_white_gpsfix_24, null);
            strikeoutGeofenceDrawable24 = ResourcesCompat.getDrawable(resources,R.drawable.strikeout_map_geofence_24, null);
            strikeoutSensorDrawable24 = ResourcesCompat.getDrawable(resources,R.drawable.strikeout_sensor_24, null);
            strikeoutNetworkDrawable24 = ResourcesCompat.getDrawable(resources,R.drawable.strikeout_network_wireless_24, null);
            strikeoutAppLogoffDrawable24 = ResourcesCompat.getDrawable(resources,R.drawable.strikeout_applogoff_24, null);
            strikeoutBatteryDrawable24 = ResourcesCompat.getDrawable(resources,R.drawable.strikeout_bat24_charging_060, null);
            strikeoutSmartphoneDrawable24 = ResourcesCompat.getDrawable(resources,R.drawable.strikeout_smartphone_mov_24, null);
            strikeoutScreenOnDrawable24 = ResourcesCompat.getDrawable(resources,R.drawable.strikeout_screen_on_24, null);
            strikeoutCombiLockDrawable24 = ResourcesCompat.getDrawable(resources,R.drawable.strikeout_combilock_24, null);
            strikeoutSosDrawable24 = ResourcesCompat.getDrawable(resources,R.drawable.strikeout_sos_24, null);

            taskStartDrawable = ResourcesCompat.getDrawable(resources, R.drawable.task_action_start_tile_24, null);
            taskCancelDrawable = ResourcesCompat.getDrawable(resources, R.drawable.task_action_cancel_tile_24, null);
            taskCompleteDrawable = ResourcesCompat.getDrawable(resources, R.drawable.task_action_complete_tile_24, null);
            taskEstCompleteDrawable = ResourcesCompat.getDrawable(resources, R.drawable.task_action_est_complete_tile_24, null);

            taskProgress1Drawable = ResourcesCompat.getDrawable(resources, R.drawable.task_action_progress1_tile_24, null);
            taskProgress2Drawable = ResourcesCompat.getDrawable(resources, R.drawable.task_action_progress2_tile_24, null);
            taskProgress3Drawable = ResourcesCompat.getDrawable(resources, R.drawable.task_action_progress3_tile_24, null);
            taskPhotoDrawable = ResourcesCompat.getDrawable(resources, R.drawable.task_action_photo_tile_24, null);
            ResourcesCompat.getDrawable(resources, R.drawable.task_action_signature_tile_24, null);
            taskStringDrawable = ResourcesCompat.getDrawable(resources, R.drawable.task_action_string_tile_24, null);
            taskLongDrawable = ResourcesCompat.getDrawable(resources, R.drawable.task_action_long_tile_24, null);
            taskDoubleDrawable = ResourcesCompat.getDrawable(resources, R.drawable.task_action_double_tile_24, null);
            taskNearPlaceDrawable = ResourcesCompat.getDrawable(resources, R.drawable.task_action_near_place_tile_24, null);

            ContextCompat.getColor(context, R.color.grey02);
            ContextCompat.getColor(context, R.color.grey03);
            ContextCompat.getColor(context, R.color.grey04);
            whiteOverlayColor = ContextCompat.getColor(context, R.color.white_overlay);
            whiteColor = ContextCompat.getColor(context, R.color.white);
            whiteEeColor = ContextCompat.getColor(context, R.color.white_ee);
            whiteEeOverlayColor = ContextCompat.getColor(context, R.color.white_ee_overlay);
            ContextCompat.getColor(context, R.color.white2);
            ContextCompat.getColor(context, R.color.white2_overlay);
            ContextCompat.getColor(context, R.color.white3);
            ContextCompat.getColor(context, R.color.white4);
            ContextCompat.getColor(context, R.color.yellow1);
            green1Color = ContextCompat.getColor(context, R.color.green1);
            errorRedColor = ContextCompat.getColor(context, R.color.errtextred);
            sosRedColor = ContextCompat.getColor(context, R.color.redsosdark);
            ContextCompat.getColor(context, R.color.infocyan);
            backgroundColor = ContextCompat.getColor(context, R.color.help_background);

            // Runs last because its final step copies the placeDrawable rows set above into
            // placeDrawables, tileMapDrawables and panelDrawables.
            initResources();
        }
        catch (Exception e)
        {
            // An exception anywhere above stops the loading. Fields not yet reached stay null and
            // initResources is skipped, so later calls can meet null drawables and null icon
            // lists.
            app.logError(TAG, e);
        }
    }

    /**
     * Builds a colour from a colour name using the user's saved hue, saturation and lightness;
     * getColorId does the work.
     */
    public Long getColorIdFromName(String colorName)
    {
        return getColorId(colorName, hslHue, hslSat, hslLight);
    }

    /**
     * Turns a stored colour name into a colour value. A name starting with hsl is read as
     * hsl_<number>: the number is added to the hue argument and the colour is built with the given
     * saturation and lightness. Other names are looked up in colorIdMap. A null name is replaced
     * by defaultHslName first.
     */
    public Long getColorId(String colorName, float hue, float sat, float light)
    {
        if (colorName == null) {
            colorName = defaultHslName;
        }
        Long result;
        float [] hslColor = new float[3];
        // Example: hsl_210 with hue 0, saturation 0.33 and lightness 0.5 gives a colour at hue 210
        // degrees. A name such as hslx, or hsl_ with no digits, makes Integer.parseInt throw
        // NumberFormatException, which is not caught here.
        if (colorName.startsWith("hsl"))
        {
            colorName = colorName.replace("hsl_","");
            int colorOffset = Integer.parseInt(colorName);
            hslColor[0] = colorOffset + hue;
            hslColor[1] = sat;
            hslColor[2] = light;
            // HSLToColor yields an opaque ARGB int, whose alpha byte sets the sign bit. The long
            // made by widening it is therefore negative.
            result = (long) ColorUtils.HSLToColor(hslColor);
        } else {
            result = colorIdMap.get(colorName);
        }
        return result;
    }

    /**
     * Maps a name to the resource name of a one-letter tile: the first non-blank character,
     * lower-cased, goes between alphanum_ and _32. " Bob" gives alphanum_b_32 and "7up" gives
     * alphanum_7_32. Null, empty or all-space input gives alphanum_az09_32. Whether a resource of
     * that name exists is left to the caller's lookup.
     */
    public String getAlphanumIconName(String imageName)
    {
        String localResult = null;
        if (imageName != null)
        {
            String inputString = imageName.trim();
            if (inputString.length() > 0)
            {
                String initialLetter = inputString.substring(0, 1).toLowerCase();
                localResult = String.format("alphanum_%s_32", initialLetter);
            }
        }
        if (localResult == null)
        {
            localResult = "alphanum_az09_32";
        }
        return localResult;
    }

    /**
     * Second stage of setup. It fixes the per-use sizes, decodes the shared bitmaps, builds a few
     * rounded icons, fills every icon-name list and the battery and phone tables, and finally
     * builds the three six-slot arrays from the constructor's placeDrawable rows. It creates new
     * lists on each call, so a second call replaces them instead of adding duplicates.
     */
    public void initResources()
    {
        String TAG = String.format("%s.initDrawableArrays: ", "ImageHelper");
        try
        {
            // Pixel sizes and corner scales for each kind of rounded image. The sizes feed
            // calculateInSampleSize and cropBitmap, and each scale is multiplied by the shorter
            // side to get the corner radius. A 64-pixel default bitmap with 0.145 gets a radius of
            // 9.28.
            panelWidth = 186;
            panelHeight = 186;
            panelScale = 0.045f;

            storyEventWidth = 48;
            storyEventHeight = 48;
            storyEventScale = 0.18f;

            mapThumbWidth = 40;
            mapThumbHeight = 40;
            mapThumbScale = 0.18f;

            notificationWidth = 40;
            notificationHeight = 40;
            notificationScale = 0.18f;

            myDeviceWidth = 48;
            myDeviceHeight = 48;
            myDeviceScale = 0.17f;

            defaultWidth = 64;
            defaultHeight = 64;
            defaultScale = 0.145f;

            groupWidth = 96;
            groupHeight = 96;
            groupScale = 0.1f;

            placeWidth = 136;
            placeHeight = 136;
            placeScale = 0.07f;

            // Decoded at full resource size, with no sampling. crossBitmap and blankBitmap come
            // back as fallbacks from the base64 decoders and from rotateImageView, so they are
            // shared objects.
            defaultTaskImage = BitmapFactory.decodeResource(resources, R.drawable.jubjub);
            BitmapFactory.decodeResource(resources, R.drawable.user_silhouette);
            crossBitmap = BitmapFactory.decodeResource(resources, R.drawable.cross_24);
            blankBitmap = BitmapFactory.decodeResource(resources, R.drawable.blank24);

            // These calls need app.packageName and the default size fields set just above. Only
            // the silhouette result is kept.
            getRoundedPlaceIcon("map_geofence_32");
            getRoundedEmoji("emoji_unknown_blue_pad_48");
            getRoundedEmoji("blank32");
            userSilhouetteIcon = getRoundedEmoji("user_silhouette");

            // init icon name lists
            emojiTaskNames = new ArrayList<>();
            // Task emoji names use the emoji_task_ prefix. getDrawableEmojiIcon rewrites that to
            // emoji_ when resolving, so each name here maps to the matching entry in
            // emojiCareNames or emojiActivityNames. This list has no blank at index 0, and it
            // leaves out care 196 and activity 99, which those lists carry.
            emojiTaskNames.clear();
            emojiTaskNames.add("emoji_task_care_177_hungry_48");
            emojiTaskNames.add("emoji_task_care_178_water_48");
            emojiTaskNames.add("emoji_task_care_179_cup_48");
            emojiTaskNames.add("emoji_task_care_181_medicine2_48");
            emojiTaskNames.add("emoji_task_care_183_phone_48");

            emojiTaskNames.add("emoji_task_care_184_wash_hands_48");
            emojiTaskNames.add("emoji_task_care_185_toothbrush_48");
            emojiTaskNames.add("emoji_task_care_186_bath_48");
            emojiTaskNames.add("emoji_task_care_187_shower_48");
            emojiTaskNames.add("emoji_task_care_189_toilet2_48");

            emojiTaskNames.add("emoji_task_care_190_shoulder_48");
            emojiTaskNames.add("emoji_task_care_191_shoulder2_48");
            emojiTaskNames.add("emoji_task_care_192_walkhelp_48");
            emojiTaskNames.add("emoji_task_care_193_chairhelp_48");
            emojiTaskNames.add("emoji_task_care_194_wheelchair_48");

            emojiTaskNames.add("emoji_task_care_195_stairs_48");
            emojiTaskNames.add("emoji_task_care_197_comb_48");
            emojiTaskNames.add("emoji_task_care_198_hair_48");
            emojiTaskNames.add("emoji_task_care_199_hairdryer_48");
            emojiTaskNames.add("emoji_task_care_200_beauty_nails2_48");

            emojiTaskNames.add("emoji_task_care_202_lipstick_48");
            emojiTaskNames.add("emoji_task_care_203_eye_48");
            emojiTaskNames.add("emoji_task_care_204_bed_48");
            emojiTaskNames.add("emoji_task_care_206_cleaning_brush_48");
            emojiTaskNames.add("emoji_task_care_207_vacuum_48");

            emojiTaskNames.add("emoji_task_care_208_shopping_48");
            emojiTaskNames.add("emoji_task_care_209_brokenphone_48");
            emojiTaskNames.add("emoji_task_care_210_home_48");
            emojiTaskNames.add("emoji_task_care_211_sun_hot_48");
            emojiTaskNames.add("emoji_task_care_212_ice_cold_48");

            emojiTaskNames.add("emoji_task_care_213_thumbs_up_48");
            emojiTaskNames.add("emoji_task_care_214_firstaid_48");
            emojiTaskNames.add("emoji_task_care_215_heart_48");
            emojiTaskNames.add("emoji_task_care_216_inhaler_48");
            emojiTaskNames.add("emoji_task_care_217_bloodpressure_48");

            emojiTaskNames.add("emoji_task_care_219_nurse_48");
            emojiTaskNames.add("emoji_task_care_220_doctor_48");
            emojiTaskNames.add("emoji_task_care_221_back_ache_48");
            emojiTaskNames.add("emoji_task_care_222_stomach_ache_48");
            emojiTaskNames.add("emoji_task_care_223_sick_48");

            emojiTaskNames.add("emoji_task_care_224_head_ache_48");
            emojiTaskNames.add("emoji_task_care_225_lawnmower2_48");
            emojiTaskNames.add("emoji_task_care_226_gardening_48");
            emojiTaskNames.add("emoji_task_care_227_wheelbarrow_48");
            emojiTaskNames.add("emoji_task_care_900_blank_48");

            emojiTaskNames.add("emoji_task_activity_76_reading_48");
            emojiTaskNames.add("emoji_task_activity_77_pen_48");
            emojiTaskNames.add("emoji_task_activity_78_phone_48");
            emojiTaskNames.add("emoji_task_activity_79_lock_48");
            emojiTaskNames.add("emoji_task_activity_80_noentry_48");

            emojiTaskNames.add("emoji_task_activity_81_computer_48");
            emojiTaskNames.add("emoji_task_activity_82_meeting_48");
            emojiTaskNames.add("emoji_task_activity_83_people_48");
            emojiTaskNames.add("emoji_task_activity_84a_examine_document_48");
            emojiTaskNames.add("emoji_task_activity_84_list_48");

            emojiTaskNames.add("emoji_task_activity_85_brokenphone_48");
            emojiTaskNames.add("emoji_task_activity_86_tools_48");
            emojiTaskNames.add("emoji_task_activity_87_work_48");
            emojiTaskNames.add("emoji_task_activity_88_teaching_48");
            emojiTaskNames.add("emoji_task_activity_89_drama_48");

            emojiTaskNames.add("emoji_task_activity_90_clock_48");
            emojiTaskNames.add("emoji_task_activity_91a_alarmclock_48");
            emojiTaskNames.add("emoji_task_activity_91_stopwatch_48");
            emojiTaskNames.add("emoji_task_activity_92_money_48");
            emojiTaskNames.add("emoji_task_activity_93_question_48");

            emojiTaskNames.add("emoji_task_activity_94_cutlery_48");
            emojiTaskNames.add("emoji_task_activity_95_cup_48");
            emojiTaskNames.add("emoji_task_activity_96_sleep_48");
            emojiTaskNames.add("emoji_task_activity_97_children_48");
            emojiTaskNames.add("emoji_task_activity_98_firstaid_48");

            emojiTaskNames.add("emoji_task_activity_100_pram_48");
            emojiTaskNames.add("emoji_task_activity_101_heart_48");
            emojiTaskNames.add("emoji_task_activity_102_beauty_48");
            emojiTaskNames.add("emoji_task_activity_103_music_48");
            emojiTaskNames.add("emoji_task_activity_104_sports_48");

            emojiTaskNames.add("emoji_task_activity_105_walking_48");
            emojiTaskNames.add("emoji_task_activity_106_running_48");
            emojiTaskNames.add("emoji_task_activity_107_exercise_48");
            emojiTaskNames.add("emoji_task_activity_108_golf_48");
            emojiTaskNames.add("emoji_task_activity_109_swim_48");

            emojiTaskNames.add("emoji_task_activity_110_cycle_48");
            emojiTaskNames.add("emoji_task_activity_111_motorbike_48");
            emojiTaskNames.add("emoji_task_activity_112_car_48");
            emojiTaskNames.add("emoji_task_activity_113_steeringwheel_48");
            emojiTaskNames.add("emoji_task_activity_114_lorry_48");

            emojiTaskNames.add("emoji_task_activity_115_train_48");
            emojiTaskNames.add("emoji_task_activity_116_flying_48");
            emojiTaskNames.add("emoji_task_activity_117_boat_48");
            emojiTaskNames.add("emoji_task_activity_118_one_48");
            emojiTaskNames.add("emoji_task_activity_119_two_48");

            emojiTaskNames.add("emoji_task_activity_120_three_48");
            emojiTaskNames.add("emoji_task_activity_121_four_48");
            emojiTaskNames.add("emoji_task_activity_122_five_48");
            emojiTaskNames.add("emoji_task_activity_123_six_48");
            emojiTaskNames.add("emoji_task_activity_700_blank_48");

            emojiMoodNames = new ArrayList<>();
            emojiBlankNames = new ArrayList<>();
            emojiBlankNames2 = new ArrayList<>();
            emojiCareNames = new ArrayList<>();
            emojiActivityNames = new ArrayList<>();
            citizenEmojis = new ArrayList<>();
            bullyEmojis = new ArrayList<>();

            emojiMoodNames.clear();
            emojiBlankNames.clear();
            emojiBlankNames2.clear();
            emojiCareNames.clear();
            emojiActivityNames.clear();
            citizenEmojis.clear();
            bullyEmojis.clear();

            // Mood names end in _48x rather than _48. Index 0 is the blank emoji, as in the care,
            // activity, citizen and bully lists below.
            emojiMoodNames.add("emoji_blank_48");
            emojiMoodNames.add("emoji_01_anxious_48x");

            emojiMoodNames.add("emoji_02_unhappy_48x");
            emojiMoodNames.add("emoji_03_sad3_48x");
            emojiMoodNames.add("emoji_04_confounded_48x");
            emojiMoodNames.add("emoji_05_angry_48x");
            emojiMoodNames.add("emoji_06_crying2_48x");
            emojiMoodNames.add("emoji_07_crying_48x");
            emojiMoodNames.add("emoji_08_sick_48x");

            emojiMoodNames.add("emoji_11_happy3_48x");
            emojiMoodNames.add("emoji_12_happy4_48x");
            emojiMoodNames.add("emoji_13_happy_48x");
            emojiMoodNames.add("emoji_14_kiss2_48x");
            emojiMoodNames.add("emoji_15_flower_in_mouth_48x");

            emojiMoodNames.add("emoji_16_heart_eyes_48x");
            emojiMoodNames.add("emoji_17_wink_48x");
            emojiMoodNames.add("emoji_18_angel_halo_48x");
            emojiMoodNames.add("emoji_19_surprised3_48x");
            emojiMoodNames.add("emoji_20_tongue_out_48x");

            emojiMoodNames.add("emoji_21_thinking_48x");
            emojiMoodNames.add("emoji_22_rolling_eyes_48x");
            emojiMoodNames.add("emoji_23_sunglasses_cool_48x");
            emojiMoodNames.add("emoji_24_sunglasses2_cool_48x");

            emojiMoodNames.add("emoji_25_sick2_48x");
            emojiMoodNames.add("emoji_26_sneezing_48x");
            emojiMoodNames.add("emoji_28_sick3_48x");
            emojiMoodNames.add("emoji_29_head_ache_48x");
            emojiMoodNames.add("emoji_30_sleep_48x");

            emojiMoodNames.add("emoji_31_nose_48x");
            emojiMoodNames.add("emoji_32_zipper_mouth_48x");
            emojiMoodNames.add("emoji_33_money_48x");
            emojiMoodNames.add("emoji_34_weird_48x");
            emojiMoodNames.add("emoji_35_tasty_48x");

            emojiMoodNames.add("emoji_36_tooth_missing_48x");
            emojiMoodNames.add("emoji_37_female_makeup_48x");
            emojiMoodNames.add("emoji_38_dressed_up_48x");
            emojiMoodNames.add("emoji_39_make_up_48x");
            emojiMoodNames.add("emoji_40_heart_eyes2_48x");

            emojiMoodNames.add("emoji_41_music2_48x");
            emojiMoodNames.add("emoji_42_phone_48x");
            emojiMoodNames.add("emoji_43_clock_time_48x");
            emojiMoodNames.add("emoji_44_reading_48x");
            emojiMoodNames.add("emoji_45_thirsty_48x");

            emojiMoodNames.add("emoji_46_eating_48x");
            emojiMoodNames.add("emoji_48_cold_48x");
            emojiMoodNames.add("emoji_72_smiling_slightly_48x");

            // Each of the two blank lists holds only emoji_blank_48.
            emojiBlankNames.add("emoji_blank_48");
            emojiBlankNames2.add("emoji_blank_48");

            // Care names lack the task_ part. getDrawableEmojiTileIcon sends any name starting
            // with emoji_care_ to the care tile.
            emojiCareNames.add("emoji_blank_48");
            emojiCareNames.add("emoji_care_177_hungry_48");
            emojiCareNames.add("emoji_care_178_water_48");
            emojiCareNames.add("emoji_care_179_cup_48");
            emojiCareNames.add("emoji_care_181_medicine2_48");
            emojiCareNames.add("emoji_care_183_phone_48");
            emojiCareNames.add("emoji_care_184_wash_hands_48");
            emojiCareNames.add("emoji_care_185_toothbrush_48");
            emojiCareNames.add("emoji_care_186_bath_48");
            emojiCareNames.add("emoji_care_187_shower_48");
            emojiCareNames.add("emoji_care_189_toilet2_48");
            emojiCareNames.add("emoji_care_190_shoulder_48");
            emojiCareNames.add("emoji_care_191_shoulder2_48");
            emojiCareNames.add("emoji_care_192_walkhelp_48");
            emojiCareNames.add("emoji_care_193_chairhelp_48");
            emojiCareNames.add("emoji_care_194_wheelchair_48");
            emojiCareNames.add("emoji_care_195_stairs_48");
            emojiCareNames.add("emoji_care_196_exercise_48");

            emojiCareNames.add("emoji_care_197_comb_48");
            emojiCareNames.add("emoji_care_198_hair_48");
            emojiCareNames.add("emoji_care_199_hairdryer_48");
            emojiCareNames.add("emoji_care_200_beauty_nails2_48");
            emojiCareNames.add("emoji_care_202_lipstick_48");
            emojiCareNames.add("emoji_care_203_eye_48");
            emojiCareNames.add("emoji_care_204_bed_48");

            emojiCareNames.add("emoji_care_206_cleaning_brush_48");
            emojiCareNames.add("emoji_care_207_vacuum_48");
            emojiCareNames.add("emoji_care_208_shopping_48");
            emojiCareNames.add("emoji_care_209_brokenphone_48");
            emojiCareNames.add("emoji_care_210_home_48");

            emojiCareNames.add("emoji_care_211_sun_hot_48");
            emojiCareNames.add("emoji_care_212_ice_cold_48");
            emojiCareNames.add("emoji_care_213_thumbs_up_48");
            emojiCareNames.add("emoji_care_214_firstaid_48");
            emojiCareNames.add("emoji_care_215_heart_48");
            emojiCareNames.add("emoji_care_216_inhaler_48");
            emojiCareNames.add("emoji_care_217_bloodpressure_48");

            emojiCareNames.add("emoji_care_219_nurse_48");
            emojiCareNames.add("emoji_care_220_doctor_48");
            emojiCareNames.add("emoji_care_221_back_ache_48");
            emojiCareNames.add("emoji_care_222_stomach_ache_48");
            emojiCareNames.add("emoji_care_223_sick_48");

            emojiCareNames.add("emoji_care_224_head_ache_48");
            emojiCareNames.add("emoji_care_225_lawnmower2_48");
            emojiCareNames.add("emoji_care_226_gardening_48");
            emojiCareNames.add("emoji_care_227_wheelbarrow_48");
            emojiCareNames.add("emoji_care_900_blank_48");

            // Activity names resolve to the activity tile in getDrawableEmojiTileIcon. The task
            // list's activity entries map onto these names after emoji_task_ becomes emoji_.
            emojiActivityNames.add("emoji_blank_48");
            emojiActivityNames.add("emoji_activity_76_reading_48");
            emojiActivityNames.add("emoji_activity_77_pen_48");
            emojiActivityNames.add("emoji_activity_78_phone_48");
            emojiActivityNames.add("emoji_activity_79_lock_48");
            emojiActivityNames.add("emoji_activity_80_noentry_48");
            emojiActivityNames.add("emoji_activity_81_computer_48");
            emojiActivityNames.add("emoji_activity_82_meeting_48");
            emojiActivityNames.add("emoji_activity_83_people_48");
            emojiActivityNames.add("emoji_activity_84a_examine_document_48");
            emojiActivityNames.add("emoji_activity_84_list_48");
            emojiActivityNames.add("emoji_activity_85_brokenphone_48");
            emojiActivityNames.add("emoji_activity_86_tools_48");
            emojiActivityNames.add("emoji_activity_87_work_48");
            emojiActivityNames.add("emoji_activity_88_teaching_48");
            emojiActivityNames.add("emoji_activity_89_drama_48");

            emojiActivityNames.add("emoji_activity_90_clock_48");
            emojiActivityNames.add("emoji_activity_91a_alarmclock_48");
            emojiActivityNames.add("emoji_activity_91_stopwatch_48");
            emojiActivityNames.add("emoji_activity_92_money_48");
            emojiActivityNames.add("emoji_activity_93_question_48");
            emojiActivityNames.add("emoji_activity_94_cutlery_48");
            emojiActivityNames.add("emoji_activity_95_cup_48");
            emojiActivityNames.add("emoji_activity_96_sleep_48");
            emojiActivityNames.add("emoji_activity_97_children_48");
            emojiActivityNames.add("emoji_activity_98_firstaid_48");
            emojiActivityNames.add("emoji_activity_99_nurse_48");
            emojiActivityNames.add("emoji_activity_100_pram_48");
            emojiActivityNames.add("emoji_activity_101_heart_48");
            emojiActivityNames.add("emoji_activity_102_beauty_48");
            emojiActivityNames.add("emoji_activity_103_music_48");

            emojiActivityNames.add("emoji_activity_104_sports_48");
            emojiActivityNames.add("emoji_activity_105_walking_48");
            emojiActivityNames.add("emoji_activity_106_running_48");
            emojiActivityNames.add("emoji_activity_107_exercise_48");
            emojiActivityNames.add("emoji_activity_108_golf_48");
            emojiActivityNames.add("emoji_activity_109_swim_48");
            emojiActivityNames.add("emoji_activity_110_cycle_48");
            emojiActivityNames.add("emoji_activity_111_motorbike_48");
            emojiActivityNames.add("emoji_activity_112_car_48");
            emojiActivityNames.add("emoji_activity_113_steeringwheel_48");
            emojiActivityNames.add("emoji_activity_114_lorry_48");
            emojiActivityNames.add("emoji_activity_115_train_48");
            emojiActivityNames.add("emoji_activity_116_flying_48");
            emojiActivityNames.add("emoji_activity_117_boat_48");
            emojiActivityNames.add("emoji_activity_118_one_48");
            emojiActivityNames.add("emoji_activity_119_two_48");

            emojiActivityNames.add("emoji_activity_120_three_48");
            emojiActivityNames.add("emoji_activity_121_four_48");
            emojiActivityNames.add("emoji_activity_122_five_48");
            emojiActivityNames.add("emoji_activity_123_six_48");
            emojiActivityNames.add("emoji_activity_700_blank_48");

            // Citizen names start with emoji_citizen_ and so map to the citizen tile. The list
            // opens with the shared blank and closes with a citizen-specific blank.
            citizenEmojis.add("emoji_blank_48");
            citizenEmojis.add("emoji_citizen_177_streetlight_48");
            citizenEmojis.add("emoji_citizen_178_no_baby_48");
            citizenEmojis.add("emoji_citizen_179_pram_48");
            citizenEmojis.add("emoji_citizen_180_wheelchair_48");
            citizenEmojis.add("emoji_citizen_181_blind_48");
            citizenEmojis.add("emoji_citizen_182_deaf_48");
            citizenEmojis.add("emoji_citizen_183_dog_48");
            citizenEmojis.add("emoji_citizen_184_shout_48");
            citizenEmojis.add("emoji_citizen_185_scared_48");
            citizenEmojis.add("emoji_citizen_186_skateboard_48");
            citizenEmojis.add("emoji_citizen_187_fall_48");
            citizenEmojis.add("emoji_citizen_188_pothole_48");
            citizenEmojis.add("emoji_citizen_189_workmen_48");
            citizenEmojis.add("emoji_citizen_190_carfumes_48");
            citizenEmojis.add("emoji_citizen_191_food_48");
            citizenEmojis.add("emoji_citizen_192_drink_48");
            citizenEmojis.add("emoji_citizen_193_firstaid_48");
            citizenEmojis.add("emoji_citizen_194_walk_48");
            citizenEmojis.add("emoji_citizen_195_busstop_48");
            citizenEmojis.add("emoji_citizen_196_sittingdown_48");
            citizenEmojis.add("emoji_citizen_197_writing_48");
            citizenEmojis.add("emoji_citizen_blank_48");

            // Bully names start with emoji_bully_ and map to the bully tile. The list ends with
            // emoji_bully_800_blank_48.
            bullyEmojis.add("emoji_blank_48");
            bullyEmojis.add("emoji_bully_127_very_sad_48");
            bullyEmojis.add("emoji_bully_128_worry_48");
            bullyEmojis.add("emoji_bully_129_crying_48");
            bullyEmojis.add("emoji_bully_130_rain_48");
            bullyEmojis.add("emoji_bully_131_fallover_48");
            bullyEmojis.add("emoji_bully_133_toilet_48");
            bullyEmojis.add("emoji_bully_134_confused1_48");
            bullyEmojis.add("emoji_bully_135_confused2_48");
            bullyEmojis.add("emoji_bully_136_confused3_48");
            bullyEmojis.add("emoji_bully_137_shout1_48");
            bullyEmojis.add("emoji_bully_138_shouting_48");
            bullyEmojis.add("emoji_bully_141_standover_48");
            bullyEmojis.add("emoji_bully_142_cower_48");
            bullyEmojis.add("emoji_bully_145_heartbreak_48");
            bullyEmojis.add("emoji_bully_148_secret1_48");
            bullyEmojis.add("emoji_bully_149_whisper_48");
            bullyEmojis.add("emoji_bully_150_shoulder_48");

            bullyEmojis.add("emoji_bully_151_cyber_48");
            bullyEmojis.add("emoji_bully_152_message_48");
            bullyEmojis.add("emoji_bully_153_writing_48");
            bullyEmojis.add("emoji_bully_154_phone_call_48");
            bullyEmojis.add("emoji_bully_155_movie_48");
            bullyEmojis.add("emoji_bully_156_bikebroken_48");
            bullyEmojis.add("emoji_bully_157_phonebroken_48");
            bullyEmojis.add("emoji_bully_172_dog_48");
            bullyEmojis.add("emoji_bully_800_blank_48");

            hexIconDetail = "hex_icon_detail_48";
            peopleIconNames = new ArrayList<>();
            objectIconNames = new ArrayList<>();
            vehicleIconNames = new ArrayList<>();
            userIconNames = new ArrayList<>();
            peopleIconNames.clear();
            objectIconNames.clear();
            vehicleIconNames.clear();
            userIconNames.clear();

            // The numbered icon names run from 001 to 108 across the people, object and vehicle
            // lists in that order. The object list also ends with members_icons2_object_48_web.
            peopleIconNames.add("members_icons1_people_48_001");
            peopleIconNames.add("members_icons1_people_48_002");
            peopleIconNames.add("members_icons1_people_48_003");
            peopleIconNames.add("members_icons1_people_48_004");
            peopleIconNames.add("members_icons1_people_48_005");
            peopleIconNames.add("members_icons1_people_48_006");
            peopleIconNames.add("members_icons1_people_48_007");
            peopleIconNames.add("members_icons1_people_48_008");
            peopleIconNames.add("members_icons1_people_48_009");
            peopleIconNames.add("members_icons1_people_48_010");
            peopleIconNames.add("members_icons1_people_48_011");
            peopleIconNames.add("members_icons1_people_48_012");
            peopleIconNames.add("members_icons1_people_48_013");
            peopleIconNames.add("members_icons1_people_48_014");
            peopleIconNames.add("members_icons1_people_48_015");
            peopleIconNames.add("members_icons1_people_48_016");
            peopleIconNames.add("members_icons1_people_48_017");
            peopleIconNames.add("members_icons1_people_48_018");
            peopleIconNames.add("members_icons1_people_48_019");
            peopleIconNames.add("members_icons1_people_48_020");
            peopleIconNames.add("members_icons1_people_48_021");
            peopleIconNames.add("members_icons1_people_48_022");
            peopleIconNames.add("members_icons1_people_48_023");
            peopleIconNames.add("members_icons1_people_48_024");
            peopleIconNames.add("members_icons1_people_48_025");
            peopleIconNames.add("members_icons1_people_48_026");
            peopleIconNames.add("members_icons1_people_48_027");
            peopleIconNames.add("members_icons1_people_48_028");
            peopleIconNames.add("members_icons1_people_48_029");
            peopleIconNames.add("members_icons1_people_48_030");
            peopleIconNames.add("members_icons1_people_48_031");
            peopleIconNames.add("members_icons1_people_48_032");
            peopleIconNames.add("members_icons1_people_48_033");
            peopleIconNames.add("members_icons1_people_48_034");
            peopleIconNames.add("members_icons1_people_48_035");
            peopleIconNames.add("members_icons1_people_48_036");

            objectIconNames.add("members_icons2_object_48_037");
            objectIconNames.add("members_icons2_object_48_038");
            objectIconNames.add("members_icons2_object_48_039");
            objectIconNames.add("members_icons2_object_48_040");
            objectIconNames.add("members_icons2_object_48_041");
            objectIconNames.add("members_icons2_object_48_042");
            objectIconNames.add("members_icons2_object_48_043");
            objectIconNames.add("members_icons2_object_48_044");
            objectIconNames.add("members_icons2_object_48_045");
            objectIconNames.add("members_icons2_object_48_046");
            objectIconNames.add("members_icons2_object_48_047");
            objectIconNames.add("members_icons2_object_48_048");
            objectIconNames.add("members_icons2_object_48_049");
            objectIconNames.add("members_icons2_object_48_050");
            objectIconNames.add("members_icons2_object_48_051");
            objectIconNames.add("members_icons2_object_48_052");
            objectIconNames.add("members_icons2_object_48_053");
            objectIconNames.add("members_icons2_object_48_054");
            objectIconNames.add("members_icons2_object_48_055");
            objectIconNames.add("members_icons2_object_48_056");
            objectIconNames.add("members_icons2_object_48_057");
            objectIconNames.add("members_icons2_object_48_058");
            objectIconNames.add("members_icons2_object_48_059");
            objectIconNames.add("members_icons2_object_48_060");
            objectIconNames.add("members_icons2_object_48_061");
            objectIconNames.add("members_icons2_object_48_062");
            objectIconNames.add("members_icons2_object_48_063");
            objectIconNames.add("members_icons2_object_48_064");
            objectIconNames.add("members_icons2_object_48_065");
            objectIconNames.add("members_icons2_object_48_066");
            objectIconNames.add("members_icons2_object_48_067");
            objectIconNames.add("members_icons2_object_48_068");
            objectIconNames.add("members_icons2_object_48_069");
            objectIconNames.add("members_icons2_object_48_070");
            objectIconNames.add("members_icons2_object_48_071");
            objectIconNames.add("members_icons2_object_48_072");
            objectIconNames.add("members_icons2_object_48_web");

            vehicleIconNames.add("members_icons3_vehicle_48_073");
            vehicleIconNames.add("members_icons3_vehicle_48_074");
            vehicleIconNames.add("members_icons3_vehicle_48_075");
            vehicleIconNames.add("members_icons3_vehicle_48_076");
            vehicleIconNames.add("members_icons3_vehicle_48_077");
            vehicleIconNames.add("members_icons3_vehicle_48_078");
            vehicleIconNames.add("members_icons3_vehicle_48_079");
            vehicleIconNames.add("members_icons3_vehicle_48_080");
            vehicleIconNames.add("members_icons3_vehicle_48_081");
            vehicleIconNames.add("members_icons3_vehicle_48_082");
            vehicleIconNames.add("members_icons3_vehicle_48_083");
            vehicleIconNames.add("members_icons3_vehicle_48_084");
            vehicleIconNames.add("members_icons3_vehicle_48_085");
            vehicleIconNames.add("members_icons3_vehicle_48_086");
            vehicleIconNames.add("members_icons3_vehicle_48_087");
            vehicleIconNames.add("members_icons3_vehicle_48_088");
            vehicleIconNames.add("members_icons3_vehicle_48_089");
            vehicleIconNames.add("members_icons3_vehicle_48_090");
            vehicleIconNames.add("members_icons3_vehicle_48_091");
            vehicleIconNames.add("members_icons3_vehicle_48_092");
            vehicleIconNames.add("members_icons3_vehicle_48_093");
            vehicleIconNames.add("members_icons3_vehicle_48_094");
            vehicleIconNames.add("members_icons3_vehicle_48_095");
            vehicleIconNames.add("members_icons3_vehicle_48_096");
            vehicleIconNames.add("members_icons3_vehicle_48_097");
            vehicleIconNames.add("members_icons3_vehicle_48_098");
            vehicleIconNames.add("members_icons3_vehicle_48_099");
            vehicleIconNames.add("members_icons3_vehicle_48_100");
            vehicleIconNames.add("members_icons3_vehicle_48_101");
            vehicleIconNames.add("members_icons3_vehicle_48_102");
            vehicleIconNames.add("members_icons3_vehicle_48_103");
            vehicleIconNames.add("members_icons3_vehicle_48_104");
            vehicleIconNames.add("members_icons3_vehicle_48_105");
            vehicleIconNames.add("members_icons3_vehicle_48_106");
            vehicleIconNames.add("members_icons3_vehicle_48_107");
            vehicleIconNames.add("members_icons3_vehicle_48_108");

            // Index 0 is alphanum_az09_32. That is the name getAlphanumIconName returns for blank
            // input, and the icon type that getRoundedIconFromMember and getRoundedGroupIcon
            // replace with a letter tile. The rest of the list mixes user_, users_, sensor_ and
            // group names.
            userIconNames.add("alphanum_az09_32");
            userIconNames.add("user_red");
            userIconNames.add("user_blue");
            userIconNames.add("user_green");
            userIconNames.add("user_orange");
            userIconNames.add("user_gray");
            userIconNames.add("user_emo");
            userIconNames.add("user_female");
            userIconNames.add("user_goth");
            userIconNames.add("user_oldman_black");
            userIconNames.add("user_oldman");
            userIconNames.add("user_oldwoman_black");
            userIconNames.add("user_oldwoman");
            userIconNames.add("user_student_black");
            userIconNames.add("user_student_female_black");
            userIconNames.add("user_student_female");
            userIconNames.add("user_student");
            userIconNames.add("user_bart");
            userIconNames.add("user_lisa");
            userIconNames.add("user_homer");
            userIconNames.add("user_bender");
            userIconNames.add("user_crabs");
            userIconNames.add("user_patrick");
            userIconNames.add("user_plankton");
            userIconNames.add("user_sponge_bob");
            userIconNames.add("user_squidward");
            userIconNames.add("user_c3po");
            userIconNames.add("user_r2d2");
            userIconNames.add("user_yoda");
            userIconNames.add("user_wicket");
            userIconNames.add("user_jawa");
            userIconNames.add("user_darth_vader");
            userIconNames.add("user_trooper_captain");
            userIconNames.add("user_trooper");
            userIconNames.add("user_batman");
            userIconNames.add("user_catwomen");
            userIconNames.add("user_hulk");
            userIconNames.add("user_ironman");
            userIconNames.add("user_robocop");
            userIconNames.add("user_spiderman");
            userIconNames.add("user_superman");
            userIconNames.add("user_zorro");
            userIconNames.add("user_alien");
            userIconNames.add("user_clown");
            userIconNames.add("user_death");
            userIconNames.add("user_dracula");
            userIconNames.add("user_freddy");
            userIconNames.add("user_jason");
            userIconNames.add("user_leprechaun");
            userIconNames.add("user_pumpkin");
            userIconNames.add("user_scream");

            userIconNames.add("user_angel_black");
            userIconNames.add("user_angel_female_black");
            userIconNames.add("user_angel_female");
            userIconNames.add("user_angel");
            userIconNames.add("user_astronaut");
            userIconNames.add("user_ballplayer_black");
            userIconNames.add("user_ballplayer");
            userIconNames.add("user_banker");
            userIconNames.add("user_beach_lifeguard_female");
            userIconNames.add("user_beach_lifeguard");
            userIconNames.add("user_bishop");
            userIconNames.add("user_blondy");
            userIconNames.add("user_boxer_black");
            userIconNames.add("user_boxer");
            userIconNames.add("user_buddhist");
            userIconNames.add("user_chief_black");
            userIconNames.add("user_chief_female_black");
            userIconNames.add("user_chief_female");
            userIconNames.add("user_chief");
            userIconNames.add("user_cook_black");
            userIconNames.add("user_cook_female_black");
            userIconNames.add("user_cook_female");
            userIconNames.add("user_cook");
            userIconNames.add("user_cowboy_female");
            userIconNames.add("user_cowboy");
            userIconNames.add("user_detective_gray");
            userIconNames.add("user_detective");
            userIconNames.add("user_devil");
            userIconNames.add("user_diver");
            userIconNames.add("user_egyptian_female");
            userIconNames.add("user_egyptian");
            userIconNames.add("user_eskimo_female");
            userIconNames.add("user_eskimo");
            userIconNames.add("user_firefighter_black");
            userIconNames.add("user_firefighter");
            userIconNames.add("user_geisha");
            userIconNames.add("user_gladiator");
            userIconNames.add("user_hendrix");
            userIconNames.add("user_imprisoned_black");
            userIconNames.add("user_imprisoned_female_black");
            userIconNames.add("user_imprisoned_female");
            userIconNames.add("user_imprisoned");
            userIconNames.add("user_indian_female");
            userIconNames.add("user_indian");
            userIconNames.add("user_jester");
            userIconNames.add("user_jew");
            userIconNames.add("user_judge_black");
            userIconNames.add("user_judge");
            userIconNames.add("user_king_black");
            userIconNames.add("user_king");
            userIconNames.add("user_knight");
            userIconNames.add("user_maid");
            userIconNames.add("user_medical_black");
            userIconNames.add("user_medical_female_black");
            userIconNames.add("user_medical_female");
            userIconNames.add("user_medical");
            userIconNames.add("user_mexican");
            userIconNames.add("user_muslim_female");
            userIconNames.add("user_muslim");
            userIconNames.add("user_ninja");
            userIconNames.add("user_nun_black");
            userIconNames.add("user_nun");
            userIconNames.add("user_officer_black");
            userIconNames.add("user_officer");
            userIconNames.add("user_pilot_civil");
            userIconNames.add("user_pilot");
            userIconNames.add("user_pirate");
            userIconNames.add("user_police_england");
            userIconNames.add("user_police_female_black");
            userIconNames.add("user_police_female");
            userIconNames.add("user_policeman_afro");
            userIconNames.add("user_policeman_white");
            userIconNames.add("user_priest_black");
            userIconNames.add("user_priest");
            userIconNames.add("user_queen_black");
            userIconNames.add("user_queen");
            userIconNames.add("user_racer");
            userIconNames.add("user_rambo");
            userIconNames.add("user_redskin");

            userIconNames.add("users_3");
            userIconNames.add("users_4");
            userIconNames.add("users_5");
            userIconNames.add("user_sailor_black");
            userIconNames.add("user_sailor");
            userIconNames.add("user_samurai");
            userIconNames.add("users_men_women");
            userIconNames.add("user_soldier");
            userIconNames.add("user_stewardess_black");
            userIconNames.add("user_stewardess");
            userIconNames.add("user_striper_black");
            userIconNames.add("user_striper");
            userIconNames.add("user_suit");
            userIconNames.add("user_swimmer_black");
            userIconNames.add("user_swimmer_female");
            userIconNames.add("user_swimmer");
            userIconNames.add("user_vietnamese_female");
            userIconNames.add("user_vietnamese");
            userIconNames.add("user_viking_female");
            userIconNames.add("user_viking");
            userIconNames.add("user_waiter_female_black");
            userIconNames.add("user_waiter_female");
            userIconNames.add("user_waiter");
            userIconNames.add("user_silhouette");

            userIconNames.add("sensor_blue_32");
            userIconNames.add("sensor_green_32");
            userIconNames.add("sensor_grey_32");
            userIconNames.add("sensor_purple_32");
            userIconNames.add("sensor_red_32");

            userIconNames.add("group_rbgw_48");
            userIconNames.add("group32");

            // Entries are not sorted by the number inside the name: place_94 sits at index 99,
            // before place_90 at index 100. Code that picks by index must use the array position,
            // not that number.
            placeIconNames[0] = "map_geofence_32";
            placeIconNames[1] = "place_01_house1_32x";
            placeIconNames[2] = "place_02_house2_32x";
            placeIconNames[3] = "place_03_house3_32x";
            placeIconNames[4] = "place_04_house4_32x";
            placeIconNames[5] = "place_05_house5_32x";
            placeIconNames[6] = "place_05b_village4_32x";
            placeIconNames[7] = "place_06a_hospital_32x";
            placeIconNames[8] = "place_06_building1_32x";
            placeIconNames[9] = "place_07_building2_32x";
            placeIconNames[10] = "place_08_building3_32x";
            placeIconNames[11] = "place_09_building4_32x";
            placeIconNames[12] = "place_10_building5_32x";
            placeIconNames[13] = "place_11_building6_32x";
            placeIconNames[14] = "place_12_building7_32x";
            placeIconNames[15] = "place_13_building8_32x";
            placeIconNames[16] = "place_14_building9_32x";
            placeIconNames[17] = "place_15_building10_32x";
            placeIconNames[18] = "place_16_castle_32x";
            placeIconNames[19] = "place_17_church1_32x";
            placeIconNames[20] = "place_18_church2_32x";
            placeIconNames[21] = "place_19_church3_32x";
            placeIconNames[22] = "place_20_church4_32x";
            placeIconNames[23] = "place_21_mosque_32x";
            placeIconNames[24] = "place_22_house_money_32x";
            placeIconNames[25] = "place_23_books_32x";
            placeIconNames[26] = "place_24_factory_32x";
            placeIconNames[27] = "place_24a_building_warehouse_32x";
            placeIconNames[28] = "place_25_tent1_32x";
            placeIconNames[29] = "place_26_tent2_32x";
            placeIconNames[30] = "place_27_flag2_32x";
            placeIconNames[31] = "place_28_hammer_32x";
            placeIconNames[32] = "place_29_secure_32x";
            placeIconNames[33] = "place_30_doctor2_32x";
            placeIconNames[34] = "place_31_doctor1_32x";
            placeIconNames[35] = "place_32_dentist_touth_32x";
            placeIconNames[36] = "place_33_heart2_32x";
            placeIconNames[37] = "place_34_bull_32x";
            placeIconNames[38] = "place_35_dog_32x";
            placeIconNames[39] = "place_36_elephant_32x";
            placeIconNames[40] = "place_37_horse_32x";
            placeIconNames[41] = "place_38_horse_shoe_32x";
            placeIconNames[42] = "place_39_darth_vader_32x";
            placeIconNames[43] = "place_40_shop_32x";
            placeIconNames[44] = "place_41_shop_bag1_32x";
            placeIconNames[45] = "place_42_shop_bag2_32x";
            placeIconNames[46] = "place_43_shop_trolley_32x";
            placeIconNames[47] = "place_44_toilet2_32x";
            placeIconNames[48] = "place_45_eating_32x";
            placeIconNames[49] = "place_46_eating2_32x";
            placeIconNames[50] = "place_47_eating3_32x";
            placeIconNames[51] = "place_48_eating4_32x";
            placeIconNames[52] = "place_49_music_32x";
            placeIconNames[53] = "place_50_shop_beauty1_32x";
            placeIconNames[54] = "place_51_shop_pharmacy_32x";
            placeIconNames[55] = "place_60_baby_32x";
            placeIconNames[56] = "place_61_pram1_32x";
            placeIconNames[57] = "place_62_people2_32x";
            placeIconNames[58] = "place_63_grandmother2_32x";
            placeIconNames[59] = "place_64_granddad_32x";
            placeIconNames[60] = "place_65a_wheelchair_32x";
            placeIconNames[61] = "place_65_school_teacher4_32x";
            placeIconNames[62] = "place_66_school_teacher5_32x";
            placeIconNames[63] = "place_67_school6_32x";
            placeIconNames[64] = "place_72_petrol2_32x";
            placeIconNames[65] = "place_73_bus1_32x";
            placeIconNames[66] = "place_74_bus_school_32x";
            placeIconNames[67] = "place_75_car1_32x";
            placeIconNames[68] = "place_75a_car_32x";
            placeIconNames[69] = "place_76_train1_32x";
            placeIconNames[70] = "place_77_train2_32x";
            placeIconNames[71] = "place_78_plane_32x";
            placeIconNames[72] = "place_79_boat_32x";
            placeIconNames[73] = "place_79a_building_lorry_32x";
            placeIconNames[74] = "place_79b_transport_lorry_32x";
            placeIconNames[75] = "place_79c_delivery_clock_32x";
            placeIconNames[76] = "place_79d_transport_scooter_delivery_32x";
            placeIconNames[77] = "place_79e_forklift_32x";
            placeIconNames[78] = "place_79f_delivery_trolley_32x";
            placeIconNames[79] = "place_79g_box_32x";
            placeIconNames[80] = "place_79h_box2_32x";
            placeIconNames[81] = "place_79i_person_32x";
            placeIconNames[82] = "place_79j_people_32x";
            placeIconNames[83] = "place_79k_clock_32x";
            placeIconNames[84] = "place_79m_alert_32x";
            placeIconNames[85] = "place_79n_question_32x";
            placeIconNames[86] = "place_79p_crown_32x";
            placeIconNames[87] = "place_79r_dollar_32x";
            placeIconNames[88] = "place_80_playground2_32x";
            placeIconNames[89] = "place_81_playground3_swings_32x";
            placeIconNames[90] = "place_82_runner1_32x";
            placeIconNames[91] = "place_83_skateboard_32x";
            placeIconNames[92] = "place_84_sport_beachball_32x";
            placeIconNames[93] = "place_85_sport_football_pitch_32x";
            placeIconNames[94] = "place_85b_stadium2_32x";
            placeIconNames[95] = "place_86_sport_football2_32x";
            placeIconNames[96] = "place_87_sport_oval2_32x";
            placeIconNames[97] = "place_88_sport_oval1_32x";
            placeIconNames[98] = "place_89_sport_golf_32x";
            placeIconNames[99] = "place_94_sport_cricket_32x";
            placeIconNames[100] = "place_90_swim_32x";
            placeIconNames[101] = "place_91_exercise_32x";
            placeIconNames[102] = "place_92_exercise3_32x";
            placeIconNames[103] = "place_92a_fishing5_32x";
            placeIconNames[104] = "place_93_working_32x";
            placeIconNames[105] = "map_geofence_32";

            // The bitmaps here and the drawables below come from the same thirteen resources per
            // size. batteryResIds32 keeps the bare 32-pixel resource ids in the same order.
            batteryBitmaps22[0] = BitmapFactory.decodeResource(resources, R.drawable.bat22_missing);
            batteryBitmaps22[1] = BitmapFactory.decodeResource(resources, R.drawable.bat22_low);
            batteryBitmaps22[2] = BitmapFactory.decodeResource(resources, R.drawable.bat22_caution);
            batteryBitmaps22[3] = BitmapFactory.decodeResource(resources, R.drawable.bat22_040);
            batteryBitmaps22[4] = BitmapFactory.decodeResource(resources, R.drawable.bat22_060);
            batteryBitmaps22[5] = BitmapFactory.decodeResource(resources, R.drawable.bat22_080);
            batteryBitmaps22[6] = BitmapFactory.decodeResource(resources, R.drawable.bat22_100);
            batteryBitmaps22[7] = BitmapFactory.decodeResource(resources, R.drawable.bat22_charging_low);
            batteryBitmaps22[8] = BitmapFactory.decodeResource(resources, R.drawable.bat22_charging_caution);
            batteryBitmaps22[9] = BitmapFactory.decodeResource(resources, R.drawable.bat22_charging_040);
            batteryBitmaps22[10] = BitmapFactory.decodeResource(resources, R.drawable.bat22_charging_060);
            batteryBitmaps22[11] = BitmapFactory.decodeResource(resources, R.drawable.bat22_charging_080);
            batteryBitmaps22[12] = BitmapFactory.decodeResource(resources, R.drawable.bat22_charging);

            batteryBitmaps32[0] = BitmapFactory.decodeResource(resources, R.drawable.bat32_missing);
            batteryBitmaps32[1] = BitmapFactory.decodeResource(resources, R.drawable.bat32_low);
            batteryBitmaps32[2] = BitmapFactory.decodeResource(resources, R.drawable.bat32_caution);
            batteryBitmaps32[3] = BitmapFactory.decodeResource(resources, R.drawable.bat32_040);
            batteryBitmaps32[4] = BitmapFactory.decodeResource(resources, R.drawable.bat32_060);
            batteryBitmaps32[5] = BitmapFactory.decodeResource(resources, R.drawable.bat32_080);
            batteryBitmaps32[6] = BitmapFactory.decodeResource(resources, R.drawable.bat32_100);
            batteryBitmaps32[7] = BitmapFactory.decodeResource(resources, R.drawable.bat32_charging_low);
            batteryBitmaps32[8] = BitmapFactory.decodeResource(resources, R.drawable.bat32_charging_caution);
            batteryBitmaps32[9] = BitmapFactory.decodeResource(resources, R.drawable.bat32_charging_040);
            batteryBitmaps32[10] = BitmapFactory.decodeResource(resources, R.drawable.bat32_charging_060);
            batteryBitmaps32[11] = BitmapFactory.decodeResource(resources, R.drawable.bat32_charging_080);
            batteryBitmaps32[12] = BitmapFactory.decodeResource(resources, R.drawable.bat32_charging);

            batteryDrawables22[0] = ResourcesCompat.getDrawable(resources, R.drawable.bat22_missing, null);
            batteryDrawables22[1] = ResourcesCompat.getDrawable(resources, R.drawable.bat22_low, null);
            batteryDrawables22[2] = ResourcesCompat.getDrawable(resources, R.drawable.bat22_caution, null);
            batteryDrawables22[3] = ResourcesCompat.getDrawable(resources, R.drawable.bat22_040, null);
            batteryDrawables22[4] = ResourcesCompat.getDrawable(resources, R.drawable.bat22_060, null);
            batteryDrawables22[5] = ResourcesCompat.getDrawable(resources, R.drawable.bat22_080, null);
            batteryDrawables22[6] = ResourcesCompat.getDrawable(resources, R.drawable.bat22_100, null);
            batteryDrawables22[7] = ResourcesCompat.getDrawable(resources, R.drawable.bat22_charging_low, null);
            batteryDrawables22[8] = ResourcesCompat.getDrawable(resources, R.drawable.bat22_charging_caution, null);
            batteryDrawables22[9] = ResourcesCompat.getDrawable(resources, R.drawable.bat22_charging_040, null);
            batteryDrawables22[10] = ResourcesCompat.getDrawable(resources, R.drawable.bat22_charging_060, null);
            batteryDrawables22[11] = ResourcesCompat.getDrawable(resources, R.drawable.bat22_charging_080, null);
            batteryDrawables22[12] = ResourcesCompat.getDrawable(resources, R.drawable.bat22_charging, null);

            batteryResIds32[0] = R.drawable.bat32_missing;
            batteryResIds32[1] = R.drawable.bat32_low;
            batteryResIds32[2] = R.drawable.bat32_caution;
            batteryResIds32[3] = R.drawable.bat32_040;
            batteryResIds32[4] = R.drawable.bat32_060;
            batteryResIds32[5] = R.drawable.bat32_080;
            batteryResIds32[6] = R.drawable.bat32_100;
            batteryResIds32[7] = R.drawable.bat32_charging_low;
            batteryResIds32[8] = R.drawable.bat32_charging_caution;
            batteryResIds32[9] = R.drawable.bat32_charging_040;
            batteryResIds32[10] = R.drawable.bat32_charging_060;
            batteryResIds32[11] = R.drawable.bat32_charging_080;
            batteryResIds32[12] = R.drawable.bat32_charging;

            batteryDrawables32[0] = ResourcesCompat.getDrawable(resources, R.drawable.bat32_missing, null);
            batteryDrawables32[1] = ResourcesCompat.getDrawable(resources, R.drawable.bat32_low, null);
            batteryDrawables32[2] = ResourcesCompat.getDrawable(resources, R.drawable.bat32_caution, null);
            batteryDrawables32[3] = ResourcesCompat.getDrawable(resources, R.drawable.bat32_040, null);
            batteryDrawables32[4] = ResourcesCompat.getDrawable(resources, R.drawable.bat32_060, null);
            batteryDrawables32[5] = ResourcesCompat.getDrawable(resources, R.drawable.bat32_080, null);
            batteryDrawables32[6] = ResourcesCompat.getDrawable(resources, R.drawable.bat32_100, null);
            batteryDrawables32[7] = ResourcesCompat.getDrawable(resources, R.drawable.bat32_charging_low, null);
            batteryDrawables32[8] = ResourcesCompat.getDrawable(resources, R.drawable.bat32_charging_caution, null);
            batteryDrawables32[9] = ResourcesCompat.getDrawable(resources, R.drawable.bat32_charging_040, null);
            batteryDrawables32[10] = ResourcesCompat.getDrawable(resources, R.drawable.bat32_charging_060, null);
            batteryDrawables32[11] = ResourcesCompat.getDrawable(resources, R.drawable.bat32_charging_080, null);
            batteryDrawables32[12] = ResourcesCompat.getDrawable(resources, R.drawable.bat32_charging, null);

            // 0 none, 1 mov, 2 new, 3 other, 4 pu, 5 pd, 6 lu, 7 ld, 8 fu, 9 fd, 10 puc, 11 pdc, 12 luc 13 ldc
            smartphoneDrawables[0] = ResourcesCompat.getDrawable(resources, R.drawable.smartphone_no_sensor_22, null);
            smartphoneDrawables[1] = ResourcesCompat.getDrawable(resources, R.drawable.smartphone_mov_22, null);
            smartphoneDrawables[2] = ResourcesCompat.getDrawable(resources, R.drawable.smartphone_new_22, null);
            smartphoneDrawables[3] = ResourcesCompat.getDrawable(resources, R.drawable.smartphone_other_22, null);
            smartphoneDrawables[4] = ResourcesCompat.getDrawable(resources, R.drawable.smartphone_pu_22, null);
            smartphoneDrawables[5] = ResourcesCompat.getDrawable(resources, R.drawable.smartphone_pd_22, null);
            smartphoneDrawables[6] = ResourcesCompat.getDrawable(resources, R.drawable.smartphone_lu_22, null);
            smartphoneDrawables[7] = ResourcesCompat.getDrawable(resources, R.drawable.smartphone_ld_22, null);
            smartphoneDrawables[8] = ResourcesCompat.getDrawable(resources, R.drawable.smartphone_fu_22, null);
            smartphoneDrawables[9] = ResourcesCompat.getDrawable(resources, R.drawable.smartphone_fd_22, null);
            smartphoneDrawables[10] = ResourcesCompat.getDrawable(resources, R.drawable.smartphone_puc_22, null);
            smartphoneDrawables[11] = ResourcesCompat.getDrawable(resources, R.drawable.smartphone_pdc_22, null);
            smartphoneDrawables[12] = ResourcesCompat.getDrawable(resources, R.drawable.smartphone_luc_22, null);
            smartphoneDrawables[13] = ResourcesCompat.getDrawable(resources, R.drawable.smartphone_ldc_22, null);

            // The chained assignment puts the same blank object in slots 0 and 5, and slots 1 to 4
            // take house, user, box and vehicle at 32 pixels. These reads need the constructor to
            // have set placeDrawable1 to 15 before initResources runs.
            placeDrawables[0] = placeDrawables[5] = placeDrawable1;
            placeDrawables[1] = placeDrawable2;
            placeDrawables[2] = placeDrawable3;
            placeDrawables[3] = placeDrawable4;
            placeDrawables[4] = placeDrawable5;

            // tileMapDrawables is filled from the 24-pixel placeDrawable row, not from the tileMap
            // colour fields loaded in the constructor.
            tileMapDrawables[0] = tileMapDrawables[5] = placeDrawable6;
            tileMapDrawables[1] = placeDrawable7;
            tileMapDrawables[2] = placeDrawable8;
            tileMapDrawables[3] = placeDrawable9;
            tileMapDrawables[4] = placeDrawable10;

            // panelDrawables gets the 16-pixel row, which getPanelDrawable indexes.
            panelDrawables[0] = panelDrawables[5] = placeDrawable11;
            panelDrawables[1] = placeDrawable12;
            panelDrawables[2] = placeDrawable13;
            panelDrawables[3] = placeDrawable14;
            panelDrawables[4] = placeDrawable15;
        }
        catch (Exception e)
        {
            // Logs the error, then shows the out-of-memory toast. Fields not yet reached keep
            // their previous values, which on the first run are null.
            app.logError(TAG, e);
            app.showToastLong(resources.getString(R.string.toast_no_memory_for_bitmaps));
        }
    }

    /**
     * Picks a power-of-two down-sampling factor from bounds already read into options.outWidth and
     * outHeight, so a bounds-only decode must run first. It doubles the factor while half the
     * source, divided by the factor, still meets both requested sides. A 2000 by 1500 source with
     * a 64 by 64 request gives 16 and decodes at about 125 by 94. A source no larger than the
     * request keeps 1.
     */
    public int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth)
        {

            // Halving first makes the loop stop at the largest factor that keeps the decoded image
            // at least as large as the request on both sides. If the bounds decode failed,
            // outWidth and outHeight are -1 and the result stays 1.
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while (((halfHeight / inSampleSize) >= reqHeight)
                    && ((halfWidth / inSampleSize) >= reqWidth))
            {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Rounded 40-pixel notification image for a story event, cached in drawableCache by event id.
     * It tries the event's own icon name, then the group image name, then user_silhouette, and
     * stops at the first name that resolves to a resource. Lookup errors are logged and treated as
     * misses. getRoundedIconFromEntity uses the same cache and key, so an entry it made for the
     * event is returned here unchanged.
     */
    public AvatarDrawable getRoundedNotificationIcon(
                          StoryEventTable.StoryEvent eventItem, String groupImageName)
    {
        final Long key = eventItem.eventId;
        AvatarDrawable result = drawableCache.get(key);
        if (result == null) {

            String imageName = eventItem.iconName;

            String TAG = String.format("%s.getRoundedThumbnailNotification(): ", "ImageHelper");
            int width = notificationWidth;
            int height = notificationHeight;
            float scale = notificationScale;

            int drawableId;

            // The labelled block lets each successful decode skip the remaining fallbacks with
            // break lookup. Leaving the block without a break ends at the silhouette.
            lookup:
            {
                if (imageName != null) {
                    try {
                        if (imageName.length() != 0) {
                            String assetType = app.packageName;
                            // getIdentifier returns 0 for an unknown name, so only a positive id
                            // is decoded.
                            drawableId = resources.getIdentifier(imageName, "drawable", assetType);
                            if (drawableId > 0) {
                                result = decodeRoundedResource(drawableId, width, height, scale);
                                break lookup;
                            }
                        }
                    } catch (Exception e) {
                        app.logException(TAG, e, null);
                    }
                }
                try {
                    if (groupImageName != null && groupImageName.length() != 0) {
                        String assetType = app.packageName;
                        drawableId = resources.getIdentifier(groupImageName, "drawable", assetType);
                        if (drawableId > 0) {
                            result = decodeRoundedResource(drawableId, width, height, scale);
                            break lookup;
                        }
                    }
                } catch (Exception e) {
                    app.logException(TAG, e, null);
                }
                result = decodeRoundedResource(
                        R.drawable.user_silhouette, width, height, scale);
            }
            // A null from a failed decode is stored too. Because get returns null for it, the next
            // call rebuilds the image.
            drawableCache.put(key, result);
        }
        return result;
    }

    /**
     * Builds a default-size rounded image from base64 photo data when there is any, otherwise from
     * icon names. Without a photo, the icon type picks the resource. A null type becomes the
     * name's letter tile when defaultImageType is alphanum, and defaultImageType itself otherwise.
     * When the type is null, defaultImageType must be non-null, or equals throws.
     */
    public AvatarDrawable getRoundedGroupIcon(String pImageData, String groupImageName,
                                     String groupImageType, String defaultImageType)
    {
        AvatarDrawable result;

        if (pImageData == null) {
            String imageName = app.colorHelper.getAlphanumIconName(groupImageName);
            // Only the local parameter is reassigned here; the caller's stored type is left as it
            // was.
            if (groupImageType == null) {
                if (defaultImageType.equals("alphanum")) {
                    groupImageType = imageName;
                } else {
                    groupImageType = defaultImageType;
                }
            }
            // A type of alphanum_az09_32 is also swapped for the letter tile. Example: name
            // "Dance", null type and default alphanum give alphanum_d_32 as both thumbnail and
            // fallback. With default group32, the thumbnail is group32 and alphanum_d_32 is only
            // the fallback.
            String thumbnailName = groupImageType.equals("alphanum_az09_32") ? imageName : groupImageType;
            result = app.colorHelper.getRoundedThumbnail(thumbnailName, imageName);
        } else {
            ImageHelper helper = app.colorHelper;
            // Photo data is sampled toward 64 by 64, with crossBitmap for empty or DELETE data.
            // Bytes that do not decode as an image give a null bitmap, and roundBitmapDefault then
            // returns null.
            result = helper.roundBitmapDefault(helper.getBitmapFromBase64(pImageData, 64, 64, helper.crossBitmap));
        }
        return result;
    }

    /**
     * Samples the decode toward 64 by 64 and returns the shared crossBitmap for null, empty or
     * DELETE data.
     */
    public Bitmap getSmallBitmapFromBase64(String imageData)
    {
        return getBitmapFromBase64(imageData, 64, 64, crossBitmap);
    }

    /**
     * Rounded member avatar: the photo at default size when imageData is set, otherwise an icon
     * chosen from iconType, with the member's letter tile as fallback. The chosen type is written
     * back into memberRecord.iconType, so this call changes the record. For iconName "Ann" and a
     * null type, the record ends with alphanum_a_32.
     */
    public AvatarDrawable getRoundedIconFromMember(MemberTable.MemberRecord memberRecord)
    {
        String imageData = memberRecord.imageData;
        AvatarDrawable result;
        if (imageData == null) {
            String imageName = app.colorHelper.getAlphanumIconName(memberRecord.iconName);
            if (memberRecord.iconType == null) {
                memberRecord.iconType = imageName;
            }
            // This check runs after the null replacement, so both a null type and alphanum_az09_32
            // end as the letter tile name.
            if (memberRecord.iconType.equals("alphanum_az09_32")) {
                memberRecord.iconType = imageName;
            }
            result = app.colorHelper.getRoundedThumbnail(memberRecord.iconType, imageName);
        } else {
            ImageHelper helper = app.colorHelper;
            // Any non-null imageData takes this path, so an empty string or DELETE shows the
            // rounded cross rather than the member's icon.
            result = helper.roundBitmapDefault(helper.getSmallBitmapFromBase64(imageData));
        }
        return result;
    }

    /**
     * The avatar of a located member or sensor, made from its member record as
     * getRoundedIconFromMember makes it: the photo when there is image data, else the icon.
     */
    public AvatarDrawable avatarFor(Lev_ThisApplication.LocatedDevice device)
    {
        return getRoundedIconFromMember(device.location);
    }

    /**
     * Draws from the same fields as getRoundedIconFromMember but passes them to
     * getRoundedGroupIcon with alphanum as the default type. Here the record's iconType is not
     * rewritten.
     */
    public AvatarDrawable getRoundedIconFromEvent(Lev_ThisApplication.LocatedDevice memberEntry)
    {
        MemberTable.MemberRecord eventItem = memberEntry.location;
        return getRoundedGroupIcon(eventItem.imageData, eventItem.iconName,
                                   eventItem.iconType, "alphanum");
    }

    /**
     * Uses the task's alt image fields with group32 as the fallback type. The next method does the
     * same with the task's main fields.
     */
    public AvatarDrawable getRoundedGroupIconFromEntity(
                                                    TaskTable.TaskData eventItem)
    {
        return getRoundedGroupIcon(eventItem.altImageData, eventItem.altIconName,
                                   eventItem.altIconType, "group32");
    }

    public AvatarDrawable getRoundedGroupIconFromEntity2(
                                                    TaskTable.TaskData eventItem)
    {
        return getRoundedGroupIcon(eventItem.imageData, eventItem.iconName,
                                   eventItem.iconType, "group32");
    }

    /**
     * Rounded notification-size image from the event's base64 data, cached in drawableCache by
     * event id. Null, empty or DELETE data gives the rounded crossBitmap. The result is shared
     * with getRoundedNotificationIcon through the same key.
     */
    public AvatarDrawable getRoundedIconFromEntity(StoryEventTable.StoryEvent eventItem)
    {
        final Long key = eventItem.eventId;
        AvatarDrawable result = drawableCache.get(key);
        if (result == null) {
            Bitmap smallBitmap = getSmallBitmapFromBase64(eventItem.imageData);
            result = roundBitmap(smallBitmap, true,
                                 notificationWidth, notificationHeight, notificationScale);
            drawableCache.put(key, result);
        }
        return result;
    }

    /**
     * Passes the link's photo and icon fields to getGroupIconDrawable with a size and fallback
     * resource chosen by the caller.
     */
    public AvatarDrawable getRoundedThumbnailFromPlace(GroupLinkTable.GroupLinkInfo groupLinkInfo,
                                              int size, int fallbackResID)
    {
        return getGroupIconDrawable(groupLinkInfo.imageData, groupLinkInfo.iconName, groupLinkInfo.iconType,
                size, fallbackResID);
    }

    /**
     * The round image of a linked place for a story row, at the shorter of the two sides. A
     * place with neither image data nor an icon name shows map_geofence_32.
     */
    public AvatarDrawable getRoundedGroupImage(GroupLinkTable.GroupLinkInfo groupLinkInfo,
                                               int width, int height)
    {
        int size = Math.min(width, height);
        return getGroupIconDrawable(groupLinkInfo.imageData, groupLinkInfo.iconName, groupLinkInfo.iconType,
                size, R.drawable.map_geofence_32);
    }

    /**
     * Picks a 16-pixel place icon from app.colorHelper.panelDrawables by number. A null id, a
     * value of 0 or less, or a value past the last slot gives slot 0, the blank image. Values 1 to
     * 5 pick house, user, box, vehicle and the second blank. intValue keeps only the low 32 bits,
     * so a large long id can wrap to any int.
     */
    public Drawable getPanelDrawable(Long colorId)
    {
        Drawable result = app.colorHelper.panelDrawables[0];
        if (colorId != null) {
            int index = colorId.intValue();
            if (index > 0) {
                Drawable[] drawables = app.colorHelper.panelDrawables;
                if (index < drawables.length) {
                    result = drawables[index];
                }
            }
        }
        return result;
    }

    /**
     * Rounds at the 64-pixel default set, first cropping to a square when the bitmap is not
     * square. Null input gives null.
     */
    public AvatarDrawable roundBitmapDefault(Bitmap inputImage)
    {
        if (inputImage == null) {
            return null;
        } else {
            return roundBitmap(inputImage, true,
                               defaultWidth, defaultHeight, defaultScale);
        }
    }

    /**
     * Notification set: 40 by 40 with scale 0.18. roundBitmap itself returns null for a null
     * bitmap, so null input also gives null here.
     */
    public AvatarDrawable roundBitmapNotification(Bitmap inputImage)
    {
        return roundBitmap(inputImage, true,
                           notificationWidth, notificationHeight, notificationScale);
    }

    /**
     * Group set: 96 by 96 with scale 0.1, cropped to a square first.
     */
    public AvatarDrawable roundBitmapGroup(Bitmap inputImage)
    {
        return roundBitmap(inputImage, true, groupWidth, groupHeight, groupScale);
    }

    /**
     * Place set: 136 by 136 with scale 0.07, cropped to a square first.
     */
    public AvatarDrawable roundBitmapPlace(Bitmap inputImage)
    {
        return roundBitmap(inputImage, true, placeWidth, placeHeight, placeScale);
    }

    /**
     * Own-device set: 48 by 48 with scale 0.17. Null input gives null.
     */
    public AvatarDrawable roundBitmapMyDevice(Bitmap inputImage)
    {
        if (inputImage == null) {
            return null;
        } else {
            return roundBitmap(inputImage, true, myDeviceWidth, myDeviceHeight, myDeviceScale);
        }
    }

    /**
     * Story event set: 48 by 48 with scale 0.18, cropped to a square first.
     */
    public AvatarDrawable roundBitmapStoryEvent(Bitmap inputImage)
    {
        return roundBitmap(inputImage, true, storyEventWidth, storyEventHeight, storyEventScale);
    }

    /**
     * Crops to the 186-pixel square only while the user is not logged in. When logged in, the
     * bitmap keeps its own shape and only the corners are rounded.
     */
    public AvatarDrawable roundBitmapPanel(Bitmap inputImage)
    {
        return roundBitmap(inputImage, !app.isLoggedIn, panelWidth, panelHeight, panelScale);
    }

    /**
     * Returns a centre crop whose height-to-width ratio equals requiredRatio. When either side
     * exceeds MaxDimension, a matrix scales it by 1800 over the longer side. A source whose ratio
     * already equals requiredRatio is returned as it is, unscaled. Any exception, including a null
     * source, is logged and the source is returned.
     */
    public Bitmap cropBitmap(Bitmap source, float requiredRatio, int
                             MaxDimension)
    {
        // fit the required ratio by cutting from the centre; larger images are scaled down to 1800
        String TAG = String.format("%s.bitmapCrop: ", "ImageHelper");
        Bitmap result = source;
        try
        {
            int sourceHeight;
            int sourceWidth;
            int offset;
            int croppedHeight;
            int croppedWidth;
            float scale;
            float sourceRatio;
            Matrix matrix;

            sourceWidth = source.getWidth();
            sourceHeight = source.getHeight();

            matrix = null;
            // Example: 3600 by 2400 gives scale 0.5. With requiredRatio 1, the 2400-pixel square
            // starting 600 pixels from the left is drawn at 1200 by 1200 with filtering.
            if (sourceWidth > MaxDimension || sourceHeight > MaxDimension)
            {
                if (sourceWidth >= sourceHeight)
                {
                    scale = 1800f / (float) sourceWidth;
                }
                else
                {
                    scale = 1800f / (float) sourceHeight;
                }
                matrix = new Matrix();
                matrix.postScale(scale, scale);
            }

            // A square source takes this branch, where the height-over-width ratio is 1.
            if (sourceWidth >= sourceHeight)
            {
                // In this branch the ratio compared is height over width. For 1000x600 with
                // requiredRatio 1.0, 0.6 < 1, so the crop is 600x600 starting 200 px from the
                // left.
                sourceRatio = (float)sourceHeight / (float)sourceWidth;
                if (sourceRatio < requiredRatio)
                {
                    // cut from sides
                    croppedHeight = sourceHeight;
                    croppedWidth = (int)((float)croppedHeight / requiredRatio);
                    offset = (sourceWidth - croppedWidth) / 2;
                    if (matrix == null)
                    {
                        result = Bitmap.createBitmap(source, offset, 0,
                                                croppedWidth, croppedHeight);
                    }
                    else
                    {
                        result = Bitmap.createBitmap(source, offset, 0,
                                                croppedWidth, croppedHeight,
                                                matrix, true);
                    }
                }
                else if (sourceRatio > requiredRatio)
                {
                    // cut from top and bottom
                    croppedWidth = sourceWidth;
                    croppedHeight = (int)((float)croppedWidth * requiredRatio);
                    offset = (sourceHeight - croppedHeight) / 2;
                    if (matrix == null)
                    {
                        result = Bitmap.createBitmap(source, 0, offset,
                                                croppedWidth, croppedHeight);
                    }
                    else
                    {
                        result = Bitmap.createBitmap(source, 0, offset,
                                                croppedWidth, croppedHeight,
                                                matrix, true);
                    }
                }
            }
            else
            {
                // input is taller than wide
                sourceRatio = (float)sourceHeight / (float)sourceWidth;
                // Example: 600 by 1000 with requiredRatio 1 has ratio about 1.67, so a 600 by 600
                // crop is taken starting 200 pixels from the top.
                if (sourceRatio > requiredRatio)
                {
                    // cut from top and bottom
                    croppedWidth = sourceWidth;
                    croppedHeight = (int)((float)sourceWidth * requiredRatio);
                    offset = (sourceHeight  - croppedHeight) / 2;
                    if (matrix == null)
                    {
                        result = Bitmap.createBitmap(source, 0, offset,
                                                croppedWidth, croppedHeight);
                    }
                    else
                    {
                        result = Bitmap.createBitmap(source, 0, offset,
                                                croppedWidth, croppedHeight,
                                                matrix, true);
                    }
                }
                else if (sourceRatio < requiredRatio)
                {
                    // cut from sides
                    croppedHeight = sourceHeight;
                    // Example: 600 by 1000 with requiredRatio 2 keeps height 1000, narrows the
                    // width to 500, and starts 50 pixels from the left.
                    croppedWidth = (int)((float)sourceHeight / requiredRatio);
                    offset = (sourceWidth - croppedWidth) / 2;
                    if (matrix == null)
                    {
                        result = Bitmap.createBitmap(source, offset, 0,
                                                croppedWidth, croppedHeight);
                    }
                    else
                    {
                        result = Bitmap.createBitmap( source, offset, 0,
                                                croppedWidth, croppedHeight,
                                                matrix, true);
                    }
                }
            }
        }
        catch (Exception e)
        {
            app.logException(TAG, e, null);
        }
        return result;
    }

    /**
     * Encodes a bitmap as base64 text, as PNG when it has an alpha channel and as JPEG at quality
     * 98 otherwise. PNG is lossless, so quality matters only for JPEG. Returns null for null
     * input, when compress reports failure, or when encoding throws.
     */
    public String bitmapToBase64Jpg(Bitmap inputImage)
    {
        String TAG = String.format("%s.getStringFromBitmapJPG: ", "ImageHelper");
        String Base64 = null;
        Bitmap.CompressFormat cmprssFmt;
        int quality;

        if (inputImage != null)
        {
            try
            {
                quality = 98;
                if (inputImage.hasAlpha()) // transparent PNG
                {
                    cmprssFmt = Bitmap.CompressFormat.PNG;
                }
                else
                {
                    cmprssFmt = Bitmap.CompressFormat.JPEG;
                }
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // compress returns false when it could not write the image; nothing is encoded
                // then and null is returned.
                if (inputImage.compress(cmprssFmt, quality, baos))
                {
                    baos.flush();
                    byte[] Image = baos.toByteArray();
                    Base64 = TextCodec.encodeBase64(Image);
                }
            }
            catch (Exception e)
            {
                app.logException(TAG, e, null);
            }
        }
        return Base64;
    }

    /**
     * Rotates the image a quarter turn clockwise and stores the rotated image as base64 in the
     * view's tag. With fromView true, the bitmap comes from the view's BitmapDrawable and the view
     * shows the plain rotated bitmap. Otherwise the bitmap is decoded from the tag and the view
     * shows a rounded panel drawable. Each call starts from what the previous one left, so four
     * calls return to the first orientation, re-encoded each time.
     */
    public void rotateImageView(ImageView imageView, boolean fromView)
    {
        String TAG = String.format("%s.bitmapRotate: ", "ImageHelper");
        Bitmap bitmap, rotatedBitmap;
        Matrix matrix;
        try
        {
            matrix = new Matrix();
            matrix.postRotate(90);
            bitmap = null;

            if (fromView)
            {
                // A drawable that is not a BitmapDrawable throws ClassCastException here. The
                // catch logs it and the view is left as it was.
                BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
                bitmap = drawable.getBitmap();
            }
            else
            {
                String Base64 = (String) imageView.getTag();
                // A missing or empty tag decodes to the shared blankBitmap, which is then rotated
                // and shown. A tag that is not a String throws here and is logged.
                bitmap = app.colorHelper.decodeBitmapFromBase64(Base64, app.colorHelper.blankBitmap);
            }
            if (bitmap != null)
            {
                rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                String Base64 = app.colorHelper.bitmapToBase64Jpg(rotatedBitmap);
                // The tag is set before the view on both paths. A failed encode stores null.
                imageView.setTag(Base64);
                if (fromView)
                {
                    imageView.setImageBitmap(rotatedBitmap);
                }
                else
                {
                    imageView.setImageDrawable(app.colorHelper.roundBitmapPanel(rotatedBitmap));
                }
            }
        }
        catch (Exception e)
        {
            app.logException(TAG, e, null);
        }
    }

    /**
     * Inserts an image row into the external MediaStore and returns its content URI, or null on
     * failure. The display name is picturePrefix, the member id, an underscore and a
     * yyyyMMdd_HHmmss stamp, then .jpg; prefix pic_ and id 42 give pic_42_ followed by the stamp.
     * Below Android 10 the name carries a full path in the public Pictures folder. From Android 10
     * on it is the bare name, and RELATIVE_PATH places it in a Pictures subfolder.
     */
    public Uri makeImageContentUri(Long memberId, String picturePrefix)
    {
        String TAG = String.format("%s.makeImageContentUri: ", "ImageHelper");
        Uri imageUri = null;
        String timeStamp;
        try
        {
            timeStamp = dataService.formatDate2(dataService.currentTimestamp(), "yyyyMMdd_HHmmss", null, null);

            String fileName;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            {
                File appFileDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),"LevMobility");
                fileName = String.format(app.locale,"%s%s%s%d_%s.jpg",appFileDir.getPath(),File.separator,picturePrefix,memberId,timeStamp);
            } else {
                fileName = String.format(app.locale,"%s%d_%s.jpg",picturePrefix,memberId,timeStamp);
            }

            ContentResolver contentResolver = app.getApplicationContext().getContentResolver();
            ContentValues values = new ContentValues();

            values.put(MediaStore.Images.Media.TITLE, "New Picture");
            values.put(MediaStore.Images.Media.DESCRIPTION, "From the Camera");
            // 29 is the same level as Q above. RELATIVE_PATH is only recognised from that level
            // on.
            if (Build.VERSION.SDK_INT >= 29) {
                values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/".concat("LevMobility"));
            }
            values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, fileName);
            // insert returns null when the provider refuses the row, and that null is passed
            // through.
            imageUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        catch (Exception e)
        {
            app.logException(TAG, e, null);
        }
        return imageUri;
    }

    /**
     * Turns the URI a picker returned into a standard MediaStore images URI by reading its _ID and
     * appending it to EXTERNAL_CONTENT_URI. Returns null for a null intent or data URI, an empty
     * cursor, or any query error. The cursor is closed in finally, including on the early returns.
     */
    public Uri getGalleryImageUri(Intent data)
    {
        String TAG = String.format("%s.getGalleryImageUri: ", "ImageHelper");
        Uri resultUri = null;
        if (data != null)
        {
            Cursor cursor = null;
            try
            {
                Uri selectedImage = data.getData();
                if (selectedImage == null)
                {
                    return null;
                }
                // Only _ID is requested, so the picked URI must point at a row that has that
                // column.
                String[] imageProjection = {MediaStore.Images.Media._ID};
                cursor = app.getContentResolver().query(selectedImage, imageProjection, null, null, null);
                if (cursor != null)
                {
                    if (cursor.getCount() < 1)
                    {
                        return null;
                    }
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(imageProjection[0]);
                    // The id is read as an int. If the column is missing, getColumnIndex gives -1,
                    // the read fails, and the error is logged.
                    int fileId = cursor.getInt(columnIndex);
                    Uri uriId = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    resultUri = Uri.withAppendedPath(uriId, Integer.toString(fileId));
                }
            }
            catch (Exception e)
            {
                app.logException(TAG, e, null);
            }
            finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
            }
        }
        return resultUri;
    }

    /**
     * Decodes a bitmap from a URI, or from a file path when inputUri is null, using the caller's
     * options. Option mixes BitmapFactory cannot honour throw IllegalArgumentException to the
     * caller before anything is opened: a hardware or recycled reuse bitmap, mutable hardware
     * output, or a non-RGB or non-parametric colour space. Read errors, by contrast, are logged
     * and return null, and the stream is closed in finally.
     */
    public Bitmap decodeFile(String filePath, Uri inputUri, BitmapFactory.Options options)
    {
        String TAG = String.format("%s.decodeFile: ", "ImageHelper");
        if (options.inBitmap != null)
        {
            if (android.os.Build.VERSION.SDK_INT >= 26 && options.inBitmap.getConfig() == Bitmap.Config.HARDWARE)
            {
                throw new IllegalArgumentException("Bitmaps with Config.HARDWARE are always immutable");
            }

            if (options.inBitmap.isRecycled())
            {
                throw new IllegalArgumentException("Cannot reuse a recycled Bitmap");
            }
        }

        if (android.os.Build.VERSION.SDK_INT >= 26 && options.inMutable &&
                options.inPreferredConfig == Bitmap.Config.HARDWARE)
        {
            throw new IllegalArgumentException("Bitmaps with Config.HARDWARE cannot be decoded into - they are immutable");
        }

        if (android.os.Build.VERSION.SDK_INT >= 26 && options.inPreferredColorSpace != null)
        {
            if (!(options.inPreferredColorSpace instanceof ColorSpace.Rgb))
            {
                throw new IllegalArgumentException("The destination color space must use the RGB color model");
            }

            ColorSpace.Rgb rgb = (ColorSpace.Rgb) options.inPreferredColorSpace;
            if (rgb.getTransferParameters() == null)
            {
                throw new IllegalArgumentException("The destination color space must use an ICC parametric transfer function");
            }
        }

        Bitmap resultBitmap = null;
        InputStream input = null;
        ContentResolver resolver;
        Uri usedUri;
        try
        {
            resolver = app.getApplicationContext().getContentResolver();
            // A plain path becomes a file URI, so both cases go through
            // ContentResolver.openInputStream.
            usedUri = (inputUri == null) ? Uri.fromFile(new File(filePath)) : inputUri;
            if (usedUri != null)
            {
                input = resolver.openInputStream(usedUri);
                // On a bounds-only pass, decodeStream fills options.outWidth and outHeight and
                // returns null.
                resultBitmap = BitmapFactory.decodeStream(input, null, options);
            }
        }
        catch (Exception e)
        {
            app.logException(TAG, e, null);
        }
        finally
        {
            if (input != null)
            {
                try
                {
                    input.close();
                }
                catch (IOException e)
                {
                    // no action
                }
            }
        }

        return resultBitmap;
    }

    /**
     * Builds, but does not create, a .jpg path in the public Pictures subfolder, named the same
     * way as makeImageContentUri's pre-Android-10 name. It creates the folder when missing and
     * returns null if that fails. Other errors are logged and also give null.
     */
    public String makeImageFileName(Long memberId, String picturePrefix)
    {
        String TAG = String.format("%s.makeImageFileName: ", "ImageHelper");
        String newImagePath = null;
        try
        {
            File appFileDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),"LevMobility");
            if (!appFileDir.exists())
            {
                if (!appFileDir.mkdirs())
                {
                    return null;
                }
            }
            String timeStamp = dataService.formatDate2(dataService.currentTimestamp(), "yyyyMMdd_HHmmss", null, null);

            newImagePath = String.format(app.locale,"%s%s%s%d_%s.jpg",appFileDir.getPath(),File.separator,picturePrefix,memberId,timeStamp);
        }
        catch (Exception e)
        {
            app.logException(TAG, e, null);
        }
        return newImagePath;
    }

    /**
     * Reads the source twice: a bounds pass to choose inSampleSize for the requested size, then
     * the real decode. With bitmapSizeLimit the result is scaled so neither side exceeds 1800.
     * Otherwise it is centre-cropped through cropBitmap to the requested height-to-width ratio. A
     * failed decode gives null.
     */
    public Bitmap decodeSampledBitmapFromFile(String filePath, Uri inputUri, int reqWidth,
        int reqHeight, boolean bitmapSizeLimit)
    {
        String TAG = "ImageHelper" + ".decodeSampledBitmapFromFile: ";
        Bitmap bitmap;
        BitmapFactory.Options options = new BitmapFactory.Options();

        // First decode with inJustDecodeBounds=true to check dimensions
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this call only fills outWidth and outHeight, and its null
        // result is ignored. The file or URI is opened again for the real decode below.
        decodeFile(filePath, inputUri, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        // Example: a 4000 by 3000 photo with a 1024 by 768 request samples by 2 to 2000 by 1500.
        // Then 1800 over 2000 gives scale 0.9 and a final 1800 by 1350.
        if (bitmapSizeLimit)
        {
            bitmap = decodeFile(filePath, inputUri, options);
            // scale down so that neither side exceeds 1800
            String limitTag = String.format("%s.bitmapSizeLimit: ", "ImageHelper");
            Bitmap limitedBitmap = null;
            if (bitmap != null)
            {
                try
                {
                    int sourceWidth = bitmap.getWidth();
                    int sourceHeight = bitmap.getHeight();
                    if (sourceWidth > 1800 || sourceHeight > 1800)
                    {
                        float scale;
                        if (sourceWidth >= sourceHeight)
                        {
                            scale = 1800f / (float) sourceWidth;
                        }
                        else
                        {
                            scale = 1800f / (float) sourceHeight;
                        }
                        String.format(app.locale, "%s SizeLimit %d exceeded. scale down to %.3f",
                                limitTag, 1800, scale);
                        synchronized (dataService) {}
                        Matrix mtx = new Matrix();
                        mtx.postScale(scale, scale);
                        // createBitmap with filtering makes a new scaled bitmap. If it throws, the
                        // error is logged and the sampled, unscaled bitmap is kept.
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0,
                                sourceWidth, sourceHeight, mtx, true);
                    }
                }
                catch (Exception e)
                {
                    app.logException(limitTag, e, null);
                }
                limitedBitmap = bitmap;
            }
            bitmap = limitedBitmap;
        }
        else
        {
            bitmap = decodeFile(filePath, inputUri, options);
            // For a 400 by 300 request the ratio is 0.75, so the decoded image is cut to a
            // landscape 4:3 centre.
            float panHeightRatio = (float)reqHeight / (float)reqWidth;
            bitmap = cropBitmap(bitmap, panHeightRatio, 1800);
        }
        return bitmap;
    }

    /**
     * Decodes base64 image text sampled toward width by height. Null, empty or the literal DELETE
     * return defaultBitmap, as does an exception while decoding. Bytes that are not an image give
     * null, because the sampled decode returns null rather than throwing.
     */
    public Bitmap getBitmapFromBase64(String base64, int width, int     height, Bitmap defaultBitmap)
    {
        String TAG = String.format("%s.getBitmapFromString: ", "ImageHelper");
        Bitmap resultBitmap = defaultBitmap;
        if (base64 != null)
        {
            try
            {
                // The literal DELETE is handled the same as no data at all.
                if (base64.length() != 0 && !base64.equals("DELETE"))
                {
                    byte[] byteArray = TextCodec.decodeBase64(base64);
                    resultBitmap = decodeSampledBitmapFromBytes(byteArray, byteArray.length, width, height);
                }
            }
            catch (Exception e)
            {
                app.logException(TAG, e, null);
            }
        }
        return resultBitmap;
    }

    /**
     * Same inputs and fallbacks as getBitmapFromBase64 but decodes at full size. rotateImageView
     * and getGroupIconDrawable use it.
     */
    public Bitmap decodeBitmapFromBase64(String base64, Bitmap defaultBitmap)
    {
        String TAG = String.format("%s.getBitmapFromString: ", "ImageHelper");
        Bitmap resultBitmap = defaultBitmap;
        if (base64 != null)
        {
            try
            {
                if (base64.length() != 0 && !base64.equals("DELETE"))
                {
                    byte[] byteArray = TextCodec.decodeBase64(base64);
                    int length = byteArray.length;
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = false;
                    // No sampling happens here, so a large photo decodes at full size.
                    resultBitmap = BitmapFactory.decodeByteArray(byteArray, 0, length, options);
                }
            }
            catch (Exception e)
            {
                app.logException(TAG, e, null);
            }
        }
        return resultBitmap;
    }

    /**
     * Two-pass decode from the first length bytes of the array: a bounds pass, then a decode at
     * the power-of-two factor from calculateInSampleSize. Example: a 640 by 480 image requested at
     * 64 by 64 samples by 4 to 160 by 120.
     */
    public Bitmap decodeSampledBitmapFromBytes(byte[] byteArray, int length, int reqWidth, int reqHeight)
    {
        // First decode with inJustDecodeBounds=true to check dimensions
        String TAG = "ImageHelper" + ".decodeSampledBitmapFromByteArray: ";
        final BitmapFactory.Options options = new BitmapFactory.Options();

        options.inJustDecodeBounds = true;
        // This pass fills outWidth and outHeight; its own return value is null.
        BitmapFactory.decodeByteArray(byteArray,0, length, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(byteArray,0, length, options);
    }

    /**
     * JELLY_BEAN is API 16. setBackground exists only from that level, so earlier levels use
     * setBackgroundDrawable.
     */
    public void setViewBackground(View view, Drawable drawable)
    {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
        {
            view.setBackground(drawable);
        }
        else
        {
            view.setBackgroundDrawable(drawable);
        }
    }

    /**
     * Stores the user's hue, saturation and lightness and writes them to preferences with commit,
     * which blocks until the write finishes. hslColors is not rebuilt; getColorIdFromName picks up
     * the new values on its next call.
     */
    public void setHslValues(float hue, float sat, float light)
    {
        this.hslHue = hue;
        this.hslSat = sat;
        this.hslLight = light;
        SharedPreferences.Editor editor = app.preferences.edit();
        editor.putFloat("hsl_h", this.hslHue);
        editor.putFloat("hsl_s", this.hslSat);
        editor.putFloat("hsl_l", this.hslLight);
        editor.commit();
    }

    /**
     * Reads the saved triple into hslHue, hslSat and hslLight, passing each field's current value
     * to the reader. It then rebuilds hslColors. The table does not use the saved values: every
     * slot uses hslHueDefault, 0.33, as saturation and hslSatDefault, 0.5, as lightness.
     */
    public final void loadHslColors()
    {
        hslHue = app.getPreferenceFloat("hsl_h", hslHue);
        hslSat = app.getPreferenceFloat("hsl_s", hslSat);
        hslLight = app.getPreferenceFloat("hsl_l", hslLight);
        // 24 hues, 15 degrees apart
        int length = hslColors.length;
        for (int index = 0; index < length; index++) {
            // Slot 0 has hue 0.5 degrees and slot 23 has 345.5; each step adds 15.
            hslColors[index] = ColorUtils.HSLToColor(new float[]{index * 15.0F + 0.5F, hslHueDefault, hslSatDefault});
        }
        // Slot 14 has hue 14 times 15 plus 0.5, which is 210.5 degrees, beside the 210 in
        // defaultHslName. The colour int is stored, not the index.
        hslHueIndex = hslColors[14];
    }

    /**
     * Resolves an emoji by name, with the blue unknown emoji as the fallback.
     */
    public Drawable getDrawableEmojiUnknown(String imageName) {
        return getDrawableEmojiIcon(imageName, R.drawable.emoji_unknown_blue_pad_48);
    }

    /**
     * Resolves an emoji by name, with the blank emoji as the fallback.
     */
    public Drawable getDrawableEmojiBlank(String imageName) {
        return getDrawableEmojiIcon(imageName, R.drawable.emoji_blank_48);
    }

    /**
     * Returns the resource id for an emoji name, with the blank emoji's id as the fallback.
     */
    public int getDrawableEmojiIdOrBlank(String imageName) {
        return getDrawableEmojiIconId(imageName, R.drawable.emoji_blank_48);
    }

    /**
     * Resolves an emoji resource by name and returns a new drawable. The given fallback resource
     * is used when the name is null, empty or unknown, or when the lookup throws.
     */
    public Drawable getDrawableEmojiIcon(String imageName, int unknownIconId)
    {
        String TAG = String.format("%s.getDrawableEmojiIcon(): ", "ImageHelper");

        if (imageName != null) {
            try {
                if (imageName.length() != 0) {
                    String assetType = app.packageName;
                    // Task names share images with the care and activity sets:
                    // emoji_task_care_178_water_48 becomes emoji_care_178_water_48 before the
                    // lookup. replace acts on every occurrence, not only the start.
                    imageName = imageName.replace("emoji_task_","emoji_");
                    int drawableId = resources.getIdentifier(imageName, "drawable", assetType);
                    if (drawableId > 0) {
                        return ResourcesCompat.getDrawable(resources, drawableId, null);
                    }
                }
            } catch (Exception e) {
                app.logException(TAG, e, null);
            }
        }
        // A new drawable is created on each call, including for the fallback.
        return ResourcesCompat.getDrawable(resources, unknownIconId, null);
    }

    /**
     * Same resolution as getDrawableEmojiIcon, but returns the resource id instead of a drawable.
     */
    public int getDrawableEmojiIconId(String imageName, int unknownIconId)
    {
        String TAG = String.format("%s.getDrawableEmojiIconID(): ", "ImageHelper");
        int result = unknownIconId;

        if (imageName != null) {
            try {
                if (imageName.length() != 0) {
                    String assetType = app.packageName;
                    imageName = imageName.replace("emoji_task_","emoji_");
                    int drawableId = resources.getIdentifier(imageName, "drawable", assetType);
                    if (drawableId > 0) {
                        result = drawableId;
                    }
                }
            } catch (Exception e) {
                app.logException(TAG, e, null);
            }
        }
        return result;
    }

    /**
     * Chooses a category tile for an emoji name. After every emoji_ is removed, a leading task_,
     * activity_, bully_, care_ or citizen_ picks that tile, checked in that order.
     * emoji_task_care_178_water_48 becomes task_care_178_water_48 and gets the task tile, not the
     * care tile. Mood names, null and empty give the blank emoji.
     */
    public Drawable getDrawableEmojiTileIcon(String imageName)
    {
        String TAG = String.format("%s.getDrawableEmojiTileIcon(): ", "ImageHelper");
        int drawableId = R.drawable.emoji_blank_48;
        if (imageName != null) {
            try {
                if (imageName.length() != 0) {
                    imageName = imageName.replace("emoji_","");
                    if (imageName.startsWith("task_")) {
                        drawableId = R.drawable.emoji_task_tile_48;
                    } else if (imageName.startsWith("activity_")) {
                        drawableId = R.drawable.emoji_activity_tile_48;
                    } else if (imageName.startsWith("bully_")) {
                        drawableId = R.drawable.emoji_bully_tile_48;
                    } else if (imageName.startsWith("care_")) {
                        drawableId = R.drawable.emoji_care_tile_48;
                    } else if (imageName.startsWith("citizen_")) {
                        drawableId = R.drawable.emoji_citizen_tile_48;
                    }
                }
            } catch (Exception e) {
                app.logException(TAG, e, null);
            }
        }
        return ResourcesCompat.getDrawable(resources, drawableId, null);
    }

    /**
     * Id form of the method above, with the same mapping and the same blank fallback.
     */
    public int getDrawableEmojiTileIconId(String imageName)
    {
        String TAG = String.format("%s.getDrawableEmojiTileIconID(): ", "ImageHelper");
        int result = R.drawable.emoji_blank_48;

        if (imageName != null) {
            try {
                if (imageName.length() != 0) {
                    imageName = imageName.replace("emoji_","");
                    if (imageName.startsWith("task_")) {
                        result = R.drawable.emoji_task_tile_48;
                    } else if (imageName.startsWith("activity_")) {
                        result = R.drawable.emoji_activity_tile_48;
                    } else if (imageName.startsWith("bully_")) {
                        result = R.drawable.emoji_bully_tile_48;
                    } else if (imageName.startsWith("care_")) {
                        result = R.drawable.emoji_care_tile_48;
                    } else if (imageName.startsWith("citizen_")) {
                        result = R.drawable.emoji_citizen_tile_48;
                    }
                }
            } catch (Exception e) {
                app.logException(TAG, e, null);
            }
        }
        return result;
    }

    /**
     * Resolves a place icon by resource name, falling back to map_geofence_32 for null, empty or
     * unknown names and for lookup errors.
     */
    public Drawable getDrawablePlaceIcon(String imageName)
    {
        String TAG = String.format("%s.getDrawablePlaceIcon(): ", "ImageHelper");
        if (imageName != null) {
            try {
                if (imageName.length() != 0) {
                    String assetType = app.packageName;
                    int drawableId = resources.getIdentifier(imageName, "drawable", assetType);
                    if (drawableId > 0) {
                        return ResourcesCompat.getDrawable(resources, drawableId, null);
                    }
                }
            } catch (Exception e) {
                app.logException(TAG, e, null);
            }
        }
        return ResourcesCompat.getDrawable(resources, R.drawable.map_geofence_32, null);
    }

    /**
     * Id form of getDrawablePlaceIcon, with the same map_geofence_32 fallback.
     */
    public int getDrawablePlaceIconId(String imageName)
    {
        String TAG = String.format("%s.getDrawablePlaceIconID(): ", "ImageHelper");
        int result = R.drawable.map_geofence_32;

        if (imageName != null) {
            try {
                if (imageName.length() != 0) {
                    String assetType = app.packageName;
                    int drawableId = resources.getIdentifier(imageName, "drawable", assetType);
                    if (drawableId > 0) {
                        result = drawableId;
                    }
                }
            } catch (Exception e) {
                app.logException(TAG, e, null);
            }
        }
        return result;
    }

    /**
     * Builds a round image, size by size pixels, for a group or place. Image data longer than 100
     * characters is decoded as a base64 photo at full size. Otherwise a non-empty iconName is
     * resolved through getRoundedThumbnail, and without one defaultResID is used. The photo or
     * icon bitmap is resized to size by size and given a corner radius of half its side.
     */
    public AvatarDrawable getGroupIconDrawable(String imageData, String iconName, String iconType, int size, int defaultResID)
    {
        String TAG = String.format("%s.getGroupIconDrawable: ", "ImageHelper");
        Bitmap iconBitmap;
        if (imageData == null) {
            imageData = "";
        }
        // Data of 100 characters or fewer, including the empty string a null becomes, is not
        // treated as a photo. A photo that fails to decode gives a null bitmap, which the resize
        // and rounding steps pass through as a null result.
        if (imageData.length() > 100) {
            iconBitmap = app.colorHelper.decodeBitmapFromBase64(imageData, null);
        } else {
            if (iconName == null) {
                iconName = "";
            }
            if (iconName.length() > 0) {
                // The fallback letter tile comes from iconType, not iconName: a type of "Map"
                // gives alphanum_m_32.
                String alphaNameAzTile = app.colorHelper.getAlphanumIconName(iconType);
                AvatarDrawable avatarDrawable = app.colorHelper.getRoundedThumbnail(iconName, alphaNameAzTile);
                iconBitmap = avatarDrawable.getBitmap();
            } else {
                // Scale 0 gives corner radius 0, so this fallback has square corners, while photo
                // and icon results are rounded.
                return decodeRoundedResource(defaultResID, size, size, 0f);
            }
        }
        // getResizedBitmap recycles its input when it scales. The input here comes from a decode
        // made during this call.
        Bitmap resizedBitmap = app.colorHelper.getResizedBitmap(iconBitmap, size, size);
        return app.colorHelper.getCircleImage(resizedBitmap);
    }

    /**
     * Default-size rounded emoji by resource name, falling back to emoji_unknown_blue_pad_48.
     */
    public AvatarDrawable getRoundedEmoji(String imageName)
    {
        int drawableId;
        int unknownIconId = R.drawable.emoji_unknown_blue_pad_48;
        String TAG = String.format("%s.getRoundedEmoji(): ", "ImageHelper");
        try {
            // A null name throws NullPointerException here. The catch logs it and the unknown
            // emoji is used.
            if (imageName.length() != 0) {
                String assetType = app.packageName;
                drawableId = resources.getIdentifier(imageName, "drawable", assetType);
                if (drawableId > 0) {
                    return decodeRoundedResourceDefault(drawableId);
                }
            }
        } catch (Exception e) {
            app.logException(TAG, e, null);
        }
        return decodeRoundedResourceDefault(unknownIconId);
    }

    /**
     * Default-size rounded image from imageName, else defaultName, else user_silhouette. Each
     * lookup error is logged and moves on to the next choice. Unlike most sized variants below, it
     * checks defaultName for null before using it.
     */
    public AvatarDrawable getRoundedThumbnail(String imageName, String defaultName)
    {
        int bitmapResID = R.drawable.user_silhouette;
        String TAG = String.format("%s.getRoundedThumbnail(): ", "ImageHelper");
        if (imageName != null) {
            try {
                if (imageName.length() != 0) {
                    String assetType = app.packageName;
                    int drawableId = resources.getIdentifier(imageName, "drawable", assetType);
                    if (drawableId > 0) {
                        return decodeRoundedResourceDefault(drawableId);
                    }
                }
            } catch (Exception e) {
                app.logException(TAG, e, null);
            }
        }
        // Reached when imageName is null, empty or unknown, or when its lookup threw.
        try {
            if (defaultName != null && defaultName.length() != 0) {
                 String assetType = app.packageName;
                 int drawableId = resources.getIdentifier(defaultName, "drawable", assetType);
                 if (drawableId > 0) {
                     return decodeRoundedResourceDefault(drawableId);
                 }
            }
        } catch (Exception e) {
            app.logException(TAG, e, null);
        }
        return decodeRoundedResourceDefault(bitmapResID);
    }

    /**
     * Same three-step fallback as getRoundedThumbnail, at a size and corner scale chosen by the
     * caller.
     */
    public AvatarDrawable getRoundedThumbnailSized(
                          String imageName, String defaultName, int width, int height, float scale)
    {
        int bitmapResID = R.drawable.user_silhouette;
        String TAG = String.format("%s.getRoundedThumbnail(): ", "ImageHelper");
        if (imageName != null) {
            try {
                if (imageName.length() != 0) {
                    String assetType = app.packageName;
                    int TempID = resources.getIdentifier(imageName, "drawable", assetType);
                    if (TempID > 0) {
                        return decodeRoundedResource(TempID, width, height, scale);
                    }
                }
            } catch (Exception e) {
                app.logException(TAG, e, null);
            }
        }
        try {
            // defaultName is used without a null check. A null throws here, the catch logs it, and
            // the silhouette is returned.
            if (defaultName.length() != 0) {
                String assetType = app.packageName;
                int TempID = resources.getIdentifier(defaultName, "drawable", assetType);
                if (TempID > 0) {
                    return decodeRoundedResource(TempID, width, height, scale);
                }
            }
        } catch (Exception e) {
            app.logException(TAG, e, null);
        }
        return decodeRoundedResource(bitmapResID, width, height, scale);
    }

    /**
     * Map-pin variant at the 40-pixel map size and 0.18 scale. It has the same fallback order and
     * the same handling of a null defaultName as getRoundedThumbnailSized.
     */
    public AvatarDrawable getRoundedThumbnailMap(String imageName, String defaultName)
    {
        // Device to use on map pins
        int bitmapResID = R.drawable.user_silhouette;
        String TAG = String.format("%s.getRoundedThumbnailMap(): ", "ImageHelper");
        int width = mapThumbWidth;
        int height = mapThumbHeight;
        float scale = mapThumbScale;
        if (imageName != null) {
            try {
                if (imageName.length() != 0) {
                    String assetType = app.packageName;
                    int TempID = resources.getIdentifier(imageName, "drawable", assetType);
                    if (TempID > 0) {
                        return decodeRoundedResource(TempID, width, height, scale);
                    }
                }
            } catch (Exception e) {
                app.logException(TAG, e, null);
            }
        }
        try {
            if (defaultName.length() != 0) {
                String assetType = app.packageName;
                int TempID = resources.getIdentifier(defaultName, "drawable", assetType);
                if (TempID > 0) {
                    return decodeRoundedResource(TempID, width, height, scale);
                }
            }
        } catch (Exception e) {
            app.logException(TAG, e, null);
        }
        return decodeRoundedResource(bitmapResID, width, height, scale);
    }

    /**
     * Own-device variant at 48 pixels and 0.17 scale, with the same fallback order and null
     * handling as getRoundedThumbnailSized.
     */
    public AvatarDrawable getRoundedThumbnailMyDevice(String imageName, String defaultName)
    {
        int bitmapResID = R.drawable.user_silhouette;
        String TAG = String.format("%s.getRoundedThumbnailMyDevice(): ", "ImageHelper");
        int width = myDeviceWidth;
        int height = myDeviceHeight;
        float scale = myDeviceScale;
        if (imageName != null) {
            try {
                if (imageName.length() != 0) {
                    String assetType = app.packageName;
                    int TempID = resources.getIdentifier(imageName, "drawable", assetType);
                    if (TempID > 0) {
                        return decodeRoundedResource(TempID, width, height, scale);
                    }
                }
            } catch (Exception e) {
                app.logException(TAG, e, null);
            }
        }
        try {
            if (defaultName.length() != 0) {
                String assetType = app.packageName;
                int TempID = resources.getIdentifier(defaultName, "drawable", assetType);
                if (TempID > 0) {
                    return decodeRoundedResource(TempID, width, height, scale);
                }
            }
        } catch (Exception e) {
            app.logException(TAG, e, null);
        }
        return decodeRoundedResource(bitmapResID, width, height, scale);
    }

    /**
     * Story event variant at 48 pixels and 0.18 scale, with the same three-step fallback.
     */
    public AvatarDrawable getRoundedThumbnailStoryEvent(String imageName, String defaultName)
    {
        int bitmapResID = R.drawable.user_silhouette;
        String TAG = String.format("%s.getRoundedThumbnailStoryEvent(): ", "ImageHelper");
        int width = storyEventWidth;
        int height = storyEventHeight;
        float scale = storyEventScale;
        if (imageName != null) {
            try {
                if (imageName.length() != 0) {
                    String assetType = app.packageName;
                    int TempID = resources.getIdentifier(imageName, "drawable", assetType);
                    if (TempID > 0) {
                        return decodeRoundedResource(TempID, width, height, scale);
                    }
                }
            } catch (Exception e) {
                app.logException(TAG, e, null);
            }
        }
        try {
            // This variant checks defaultName for null, so a null fallback goes straight to the
            // silhouette without a logged exception.
            if (defaultName != null && defaultName.length() != 0) {
                String assetType = app.packageName;
                int TempID = resources.getIdentifier(defaultName, "drawable", assetType);
                if (TempID > 0) {
                    return decodeRoundedResource(TempID, width, height, scale);
                }
            }
        } catch (Exception e) {
            app.logException(TAG, e, null);
        }
        return decodeRoundedResource(bitmapResID, width, height, scale);
    }

    /**
     * Default-size rounded place icon by name, falling back to map_geofence_32. A null name throws
     * inside the try, is logged, and gets the same fallback.
     */
    public AvatarDrawable getRoundedPlaceIcon(String imageName)
    {
        int drawableId;
        int unknownIconId = R.drawable.map_geofence_32;
        String TAG = String.format("%s.getRoundedPlaceIcon(): ", "ImageHelper");
        try {
            if (imageName.length() != 0) {
                String assetType = app.packageName;
                drawableId = resources.getIdentifier(imageName, "drawable", assetType);
                if (drawableId > 0) {
                    return decodeRoundedResourceDefault(drawableId);
                }
            }
        } catch (Exception e) {
            app.logException(TAG, e, null);
        }
        return decodeRoundedResourceDefault(unknownIconId);
    }

    /**
     * Circular bitmap of the place linked to a story event, cached in bitmapCache by the event's
     * place id. The link is found by group id and place id. With no link, null is returned and
     * nothing is cached, so the lookup runs again next time. The cache ignores width and height,
     * so the first size built for a place is returned to later calls asking for another size.
     */
    public Bitmap getCircleImageFromEntity(StoryEventTable.StoryEvent eventItem, int width, int height)
    {
        final Long key = eventItem.placeId;
        Bitmap result = bitmapCache.get(key);
        if (result == null) {

            GroupLinkTable.GroupLinkInfo groupLinkInfo =
                    app.database.groupLinks.findLink(eventItem.groupId, eventItem.placeId);
            if (groupLinkInfo == null) {
                result = null;
            } else {
                // getRoundedGroupImage makes the image at the shorter of width and height; its
                // bitmap is then cut again here to a centred square.
                Bitmap sourceBitmap = getRoundedGroupImage(groupLinkInfo, width, height).getBitmap();
                if (sourceBitmap == null) {
                    result = null;
                } else {
                    // Example: a 60 by 40 bitmap gives a 40-pixel square starting 10 pixels from
                    // the left.
                    int dimension = Math.min(sourceBitmap.getWidth(), sourceBitmap.getHeight());
                    int offsetX = (sourceBitmap.getWidth() - dimension) / 2;
                    int offsetY = (sourceBitmap.getHeight() - dimension) / 2;

                    Bitmap croppedBitmap = Bitmap.createBitmap(sourceBitmap, offsetX, offsetY, dimension, dimension);
                    result = Bitmap.createBitmap(dimension, dimension, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(result);
                    Paint paint = new Paint();
                    // The CLAMP shader paints the square from the canvas origin, and the circle of
                    // radius half the side, centred on the square, limits what is drawn.
                    // Anti-aliasing smooths the edge, and pixels outside the circle stay
                    // transparent because a new ARGB_8888 bitmap starts cleared.
                    BitmapShader shader = new BitmapShader(croppedBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                    paint.setShader(shader);
                    paint.setAntiAlias(true);
                    float radius = dimension / 2.0F;
                    canvas.drawCircle(radius, radius, radius, paint);
                }
                // Stores the result even when it is null. A null entry reads back like a miss, so
                // the build runs again on the next call.
                bitmapCache.put(key, result);
            }
        }
        return result;
    }

    /**
     * Default 64-pixel, 0.145-scale form of decodeRoundedResource.
     */
    public AvatarDrawable decodeRoundedResourceDefault(int bitmapResID)
    {
        return decodeRoundedResource(bitmapResID, defaultWidth, defaultHeight, defaultScale);
    }

    /**
     * Decodes a drawable resource sampled toward width by height, then rounds its corners by scale
     * times its shorter side. Cropping is off, so the bitmap keeps its own shape. Power-of-two
     * sampling often leaves it larger than requested. A resource that does not decode as a bitmap,
     * such as a vector or shape drawable, gives a null bitmap and so a null result.
     */
    public AvatarDrawable decodeRoundedResource(int bitmapResID, int width, int height, float scale)
    {
        String TAG = "ImageHelper" + ".decodeSampledBitmapFromResource: ";
        BitmapFactory.Options options = new BitmapFactory.Options();
        Resources resources = this.resources;

        // First decode with inJustDecodeBounds=true to check dimensions
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, bitmapResID, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, width, height);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        Bitmap outputImage = BitmapFactory.decodeResource(resources, bitmapResID, options);
        boolean expand = false;
        return roundBitmap(outputImage, expand, width, height, scale);
    }

    /**
     * Wraps a bitmap in an AvatarDrawable with a corner radius of cornerScale times the bitmap's
     * shorter side. With expand set and a ratio that differs from height over width, the bitmap is
     * first centre-cropped through cropBitmap. Null or recycled bitmaps, and any exception, give
     * null.
     */
    public AvatarDrawable roundBitmap(Bitmap bitmap, boolean expand, int width, int height, float cornerScale)
    {
        String TAG = "ImageHelper" + ".getRoundedImage ";
        float density = app.displayMetrics.density;
        AvatarDrawable result = null;
        float cornerRadius;
        if (bitmap != null)
        {
            try
            {
                if (!bitmap.isRecycled())
                {
                    int sourceHeight;
                    int sourceWidth;
                    float requiredRatio;
                    float sourceRatio;

                    sourceWidth = bitmap.getWidth();
                    sourceHeight = bitmap.getHeight();

                    // Example: a 120 by 80 bitmap on the group set, 96 by 96 with scale 0.1, gets
                    // radius 8 and is cropped to 80 by 80.
                    float shortestSide = (sourceWidth < sourceHeight) ? (float) sourceWidth : (float) sourceHeight;
                    cornerRadius = shortestSide * cornerScale;

                    if (expand)
                    {
                        requiredRatio = (float) height / (float) width;
                        sourceRatio = (float) sourceHeight / (float) sourceWidth;

                        // Exact float comparison: any difference, however small, sends the bitmap
                        // through cropBitmap.
                        if (sourceRatio != requiredRatio)
                        {
                            // cropBitmap caps the longer side at 1800 and returns the source as it
                            // was if its crop fails.
                            bitmap = cropBitmap(bitmap, requiredRatio, 1800);
                        }
                    }
                    Resources resources = this.resources;
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                    {
                        result = new AvatarDrawable(resources, bitmap);
                    }
                    else
                    {
                        result = new AvatarDrawable(resources, bitmap);
                    }
                    // The radius comes from the size before cropping. For a 3600 by 2400 bitmap on
                    // the group set, the radius is 240 while the cropped and scaled image is 1200
                    // by 1200.
                    result.setCornerRadius(cornerRadius);
                }
            }
            catch (Exception e)
            {
                app.logException(TAG, e, null);
            }
        }
        return result;
    }

    /**
     * Wraps a bitmap with a corner radius of half its shorter side; a 64 by 64 bitmap gets radius
     * 32. Null or recycled input, or an exception, gives null.
     */
    public AvatarDrawable getCircleImage(Bitmap bitmap)
    {
        String TAG = "ImageHelper" + ".getCircleImage ";
        AvatarDrawable result = null;
        float cornerRadius;
        if (bitmap != null)
        {
            try
            {
                if (!bitmap.isRecycled())
                {
                    int sourceHeight;
                    int sourceWidth;
                    sourceWidth = bitmap.getWidth();
                    sourceHeight = bitmap.getHeight();

                    float shortestSide = (sourceWidth < sourceHeight) ? (float)sourceWidth : (float)sourceHeight;
                    cornerRadius = shortestSide * 0.5f;

                    Resources resources = this.resources;
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                    {
                        result = new AvatarDrawable(resources, bitmap);
                    }
                    else
                    {
                        result = new AvatarDrawable(resources, bitmap);
                    }
                    result.setCornerRadius(cornerRadius);
                }
            }
            catch (Exception e)
            {
                app.logException(TAG, e, null);
            }
        }
        return result;
    }

    /**
     * Scales a bitmap to exactly newWidth by newHeight, without filtering, stretching it when the
     * aspect differs. When it scales, it recycles the input, so the caller must not use the bitmap
     * it passed in afterwards. A null input gives null, and a zero-sized or already matching input
     * is returned unrecycled.
     */
    public Bitmap getResizedBitmap(Bitmap bitmap,  int newWidth,  int newHeight)
    {
        String TAG = "ImageHelper" + ".getResizedBitmap ";
        int width;
        int height;
        float scaleWidth;
        float scaleHeight;
        Bitmap resizedBitmap;
        Bitmap result;
        if (bitmap == null) {
            return null;
        }
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        // A zero side would make the scale factors divide by zero, so such a bitmap is returned
        // untouched.
        if (width ==0 || height == 0) {
            return bitmap;
        }
        result = bitmap;
        if (newWidth == width && newHeight == height) {
            return result;
        }
        // Example: 128 by 64 to 64 by 64 gives scaleWidth 0.5 and scaleHeight 1, halving only the
        // width.
        scaleWidth = ((float)newWidth) / width;
        scaleHeight = ((float)newHeight) / height;
        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();

        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);

        // "RECREATE" THE NEW BITMAP
        resizedBitmap = Bitmap.createBitmap(
                bitmap, 0, 0, width, height, matrix, false);
        // Recycling frees the source pixels, so any drawable still holding that bitmap can no
        // longer draw it.
        bitmap.recycle();
        result = resizedBitmap;
        return result;
    }
}
