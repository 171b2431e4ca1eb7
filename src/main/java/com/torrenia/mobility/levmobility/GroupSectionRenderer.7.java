package com.torrenia.mobility.levmobility;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.gridlayout.widget.GridLayout;
import app.database.AppLogger;
import app.database.DateUtils;
import app.helpers.LogoVersionView;
import com.torrenia.mobility.trustedelderlycare.R;

/**
 * Builds and refreshes the collapsible sections of the group screen, such as the
 * emoji status, messaging and map sections.
 */
public class GroupSectionRenderer
{
    /**
     * Application state shared by every section this renderer builds.
     */
    public final Lev_ThisApplication app;
    public final Context context;
    public final Resources resources;
    public final DateUtils clock;
    public TabPageGroupFragment sectionAdapter;

    public Lev_ThisApplication.LocatedDevice appState;
    /**
     * Static, so one value is shared by all renderer instances.
     */
    public static Lev_ThisApplication.LocatedDevice sharedLocation;

    public RelativeLayout headerLayout;
    public LinearLayout headerLayout2;
    public LinearLayout bodyLayout;
    public ToggleButton toggleButton;
    public LogoVersionView contentBox;
    public GridLayout gridLayout;
    public View headerView;
    public int sectionIndex;
    public int columnCount;
    public int rowCount;
    public DeviceSection deviceItem;
    public ContactsSection actionSection;

    /**
     * State common to every section. A new section starts collapsed, visible, disabled, untitled
     * and without an icon.
     */
    public static class SectionBase {
        public LevActivity_Main.MobilityGroup host;
        public boolean expanded = false;
        public String title = "";
        public Drawable icon = null;
        public boolean hidden = false;
        public boolean enabled = false;
    }

    /**
     * Emoji status section. The header starts hidden, with only the closed header showing. A tap
     * either collapses the section or opens the emoji picker.
     */
    public class EmojiSection extends SectionBase {
        public LinearLayout headerLayout;
        public LinearLayout detailLayout;
        public RelativeLayout closedHeader;
        public TextView closedTitle;
        public ImageView closedTile;
        public ImageView closedIcon;
        public ViewGroup parentView;
        public Lev_ThisApplication.LocatedDevice group = null;
        public TextView openTitle;

        public EmojiSection(ViewGroup parentView, LevActivity_Main.MobilityGroup group) {
            // Produces the prefix "MemberIconsGrid.GroupSectionEmoji: ".
            String logPreamble = String.format("%s.GroupSectionEmoji: ", "MemberIconsGrid");
            // The title depends on app.isReady at construction time and is not re-read afterwards.
            this.title = app.isReady ? resources.getString(R.string.section_mystatus) : resources.getString(R.string.section_emoji);
            this.host = group;
            this.parentView = parentView;
            this.headerLayout = parentView.findViewById(R.id.llGroupSectionEmoji);
            this.headerLayout.setVisibility(View.GONE);
            this.headerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try
                    {
                        // Whether the detail is showing decides the meaning of the tap: collapse
                        // when open, pick an emoji when closed.
                        boolean visible = detailLayout.getVisibility() == View.VISIBLE;
                        app.logEvent(logPreamble,
                                "pressed llGroupSectionEmoji" + (visible ? " HIDE" : " SHOW"),
                                AppLogger.CATEGORY_UI, R.id.llGroupSectionEmoji);
                        if (visible) {
                            if (app.debugFlags.verbose)
                                app.logEvent(logPreamble, "renderSectionsDefault via llGroupSectionEmoji HIDE", AppLogger.CATEGORY_UI, R.id.llGroupSectionEmoji);
                            refreshSections();
                        }
                        else {
                            // Without a located device the tap does nothing beyond the log entry.
                            if (appState != null && appState.location != null)
                                new EmojiSelectDialog(appState.location, host, null);
                        }
                    }
                    catch (Exception e){
                        // Any failure is logged and swallowed, so a bad tap never propagates out
                        // of the click handler.
                        app.logError(logPreamble, e, null);
                    }
                }
            });
            this.detailLayout = parentView.findViewById(R.id.llGroupSectionEmojiDetail);
            // An empty listener still makes the detail clickable. Taps on it are consumed here
            // instead of reaching the views behind it.
            this.detailLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            this.detailLayout.setVisibility(View.GONE);
            this.closedHeader = parentView.findViewById(R.id.rlGroupSectionEmojiHeaderClosed);
            this.closedHeader.setVisibility(View.VISIBLE);
            this.closedTitle = parentView.findViewById(R.id.txtGroupSectionEmojiHeaderClosed);
            this.closedTitle.setVisibility(View.VISIBLE);
            this.closedTile = parentView.findViewById(R.id.imgEmojiTileHeaderClosed);
            this.closedIcon = parentView.findViewById(R.id.imgEmojiHeaderClosed);
            this.openTitle = parentView.findViewById(R.id.txtGroupSectionEmojiHeaderOpen);
            this.openTitle.setVisibility(View.GONE);
            this.openTitle.setText(this.title);
            this.closedTitle.setText(this.title);
            // After this, title holds the text as the open-title view reports it, not the raw
            // resource string.
            this.title = this.openTitle.getText().toString();
            // Index 0 is the left compound drawable. It is null when the layout sets none.
            this.icon = openTitle.getCompoundDrawables()[0];
            this.title = this.openTitle.getText().toString();

            // Fills the closed-header tile and icon as soon as the views are bound.
            renderMyEmoji();
        }

        /**
         * Only the header views change here; the detail layout's visibility is left as it is. The
         * open title ends up GONE in both branches. When the detail is showing, the whole closed
         * header is hidden too.
         */
        public void toggleExpanded() {
            boolean visible = detailLayout.getVisibility() == View.VISIBLE;
            if (visible) {
                closedHeader.setVisibility(View.GONE);
                closedTitle.setVisibility(View.GONE);
                openTitle.setVisibility(View.GONE);
            } else {
                openTitle.setVisibility(View.GONE);
                closedHeader.setVisibility(View.VISIBLE);
                closedTitle.setVisibility(View.VISIBLE);
            }
        }

        public void renderMyEmoji() {
            String logPreamble = String.format("%s.renderMyEmoji: ", "MemberIconsGrid");
            // The group is captured now, on the calling thread. The posted runnable draws whatever
            // was current at this call, even if the header changes before it runs.
            this.group = null;
            if (host != null && host.tabPage != null && host.tabPage.groupHeader != null)
                this.group = host.tabPage.groupHeader.appState;
            // Posting defers the image changes until the view's UI thread handles them.
            this.parentView.post(new Runnable(){
                public void run() {
                    try {
                        // Skips drawing when no main activity is attached.
                        if (app.mainActivity == null) return;
                        // With no located group, the header shows a blank tile and the
                        // unknown-emoji icon.
                        if (group == null) {
                            closedTile.setImageDrawable(app.colorHelper.blank48);
                            closedIcon.setImageDrawable(app.colorHelper.getDrawableEmojiIcon("emoji_unknown_blue_pad_48", R.drawable.emoji_unknown_blue_pad_48));
                            return;
                        }

                        closedTile.setImageDrawable(app.colorHelper.getDrawableEmojiTileIcon(group.location.emojiId));
                        closedIcon.setImageDrawable(app.colorHelper.getDrawableEmojiUnknown(group.location.emojiId));
                    }
                    catch (Exception e) {
                        app.logError(logPreamble + "ParentView.post.run: ", e, null);
                    }
                }});
        }
    }

    /**
     * Messaging section. When closed, a tap opens a new-message dialog for the current device;
     * when open, a tap refreshes the sections.
     */
    public class MessagingSection extends SectionBase {
        public LinearLayout headerLayout;
        public LinearLayout detailLayout;
        public RelativeLayout closedHeader;
        public TextView closedTitle;
        public ViewGroup parentView;
        public TextView openTitle;

        public MessagingSection(ViewGroup parentView, LevActivity_Main.MobilityGroup group) {
            String logPreamble = String.format("%s.GroupSectionMessaging: ", "MemberIconsGrid");
            // Only a placeholder. The constructor ends by replacing it with the open-title text
            // from the layout.
            this.title = resources.getString(R.string.section_message);
            this.host = group;
            this.parentView = parentView;
            this.headerLayout = parentView.findViewById(R.id.llGroupSectionMessaging);
            this.headerLayout.setVisibility(View.GONE);
            this.headerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try
                    {
                        boolean visible = detailLayout.getVisibility() == View.VISIBLE;
                        app.logEvent(logPreamble,
                                "pressed llGroupSectionMessaging" + (visible ? " HIDE" : " SHOW"),
                                AppLogger.CATEGORY_UI, R.id.llGroupSectionMessaging);
                        if (visible) {
                            if (app.debugFlags.verbose)
                                app.logEvent(logPreamble, "renderSectionsDefault via llGroupSectionMessaging HIDE", AppLogger.CATEGORY_UI, R.id.llGroupSectionMessaging);
                            refreshSections();
                        }
                        else {
                            // The dialog needs a device with a location, so the tap is ignored
                            // without one.
                            if (appState != null && appState.location != null)
                                new NewMessageDialog(sectionAdapter, appState, null, null);
                        }
                    }
                    catch (Exception e){
                        app.logError(logPreamble, e, null);
                    }
                }
            });
            this.detailLayout = parentView.findViewById(R.id.llGroupSectionMessagingDetail);
            this.detailLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            this.detailLayout.setVisibility(View.GONE);
            this.closedHeader = parentView.findViewById(R.id.rlGroupSectionMessagingHeaderClosed);
            this.closedHeader.setVisibility(View.VISIBLE);
            this.closedTitle = parentView.findViewById(R.id.txtGroupSectionMessagingHeaderClosed);
            this.closedTitle.setVisibility(View.VISIBLE);
            this.openTitle = parentView.findViewById(R.id.txtGroupSectionMessagingHeaderOpen);
            this.openTitle.setVisibility(View.GONE);
            this.icon = openTitle.getCompoundDrawables()[0];
            this.title = this.openTitle.getText().toString();
        }

        /**
         * Same header rules as the emoji section. The open title is always GONE, and the closed
         * header shows only while the detail is hidden.
         */
        public void toggleExpanded() {
            boolean visible = detailLayout.getVisibility() == View.VISIBLE;
            if (visible) {
                closedTitle.setVisibility(View.GONE);
                closedHeader.setVisibility(View.GONE);
                openTitle.setVisibility(View.GONE);
            }
            else {
                openTitle.setVisibility(View.GONE);
                closedTitle.setVisibility(View.VISIBLE);
                closedHeader.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Map section. An expired group refreshes, the first tap ever goes through the long-click
     * path, and after that a tap opens member selection or collapses.
     */
    public class MapSection extends SectionBase {
        public LinearLayout headerLayout;
        public LinearLayout detailLayout;
        public TextView openTitle, closedTitle;
        public ViewGroup parentView;
        public RelativeLayout closedHeader;

        public MapSection(ViewGroup parentView, LevActivity_Main.MobilityGroup group) {
            String logPreamble = String.format("%s.GroupSectionMap: ", "MemberIconsGrid");
            // Only a placeholder. The constructor ends by replacing it with the open-title text
            // from the layout.
            this.title = resources.getString(R.string.section_map);
            this.host = group;
            this.parentView = parentView;
            this.headerLayout = parentView.findViewById(R.id.llGroupSectionMap);
            this.headerLayout.setVisibility(View.GONE);
            this.headerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try
                    {
                        // Both values are in milliseconds. An expired group only triggers a
                        // refresh, which skips the first-tap routing and the member dialog.
                        if (host.groupRow.expiryTime < clock.nowMillis())
                        {
                            if (app.debugFlags.verbose)
                                app.logEvent(logPreamble, "renderSectionsDefault via llGroupSectionMap group expired", AppLogger.CATEGORY_UI, R.id.llGroupSectionMap);
                            refreshSections();
                            return;
                        }
                        // The very first tap on the map header is routed through the long-click handler.
                        if (app.hasClickedMap) {
                            app.hasClickedMap = false;
                            app.preferences.edit().putBoolean("FirstClickMap", app.hasClickedMap).commit();
                            headerLayout.performLongClick();
                            return;
                        }
                        boolean visible = detailLayout.getVisibility() == View.VISIBLE;
                        app.logEvent(logPreamble,
                                "pressed llGroupSectionMap" + (visible ? " HIDE" : " SHOW"),
                                AppLogger.CATEGORY_UI, R.id.llGroupSectionMap);
                        // Opens member selection for this group on the main activity.
                        if (!visible) {
                            app.logEvent(logPreamble, "pressed llGroupSectionMap", AppLogger.CATEGORY_UI, R.id.llGroupSectionMap);
                            new SelectMemberDialog(host, app.mainActivity, true, false, false, false);
                        }
                        else {
                            if (app.debugFlags.verbose)
                                app.logEvent(logPreamble, "renderSectionsDefault via llGroupSectionMap HIDE", AppLogger.CATEGORY_UI, R.id.llGroupSectionMap);
                            refreshSections();
                        }
                    }
                    catch (Exception e){
                        app.logError(logPreamble, e, null);
                    }
                }
            });
            // Consumes the long click (returns true). performClick runs the normal tap path first,
            // then the detail opens. This cannot loop back here, because the tap handler clears
            // hasClickedMap before it calls performLongClick.
            this.headerLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    app.logEvent(logPreamble, "pressed(long) llGroupSectionMap", AppLogger.CATEGORY_UI, R.id.llGroupSectionMap);
                    headerLayout.performClick();
                    openSectionDetail(resources.getString(R.string.section_map), "map");
                    return true;
                }
            });
            this.detailLayout = parentView.findViewById(R.id.llGroupSectionMapDetail);
            this.detailLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            this.detailLayout.setVisibility(View.GONE);
            this.closedHeader = parentView.findViewById(R.id.rlGroupSectionMapHeaderClosed);
            this.closedHeader.setVisibility(View.VISIBLE);
            this.closedTitle = parentView.findViewById(R.id.txtGroupSectionMapHeaderClosed);
            this.closedTitle.setVisibility(View.VISIBLE);
            this.openTitle = parentView.findViewById(R.id.txtGroupSectionMapHeaderOpen);
            this.openTitle.setVisibility(View.GONE);
            this.icon = openTitle.getCompoundDrawables()[0];
            this.title = this.openTitle.getText().toString();
        }

        /**
         * Same header rules as the other sections. The open title is always GONE.
         */
        public void toggleExpanded() {
            boolean visible = detailLayout.getVisibility() == View.VISIBLE;
            if (visible) {
                closedTitle.setVisibility(View.GONE);
                closedHeader.setVisibility(View.GONE);
                openTitle.setVisibility(View.GONE);
            }
            else {
                openTitle.setVisibility(View.GONE);
                closedTitle.setVisibility(View.VISIBLE);
                closedHeader.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Holds the views and selection state of the places section. Nothing is bound here.
     */
    public class GroupPlacesSection extends SectionBase {
        public GridLayout gridFirst;
        public GridLayout gridSecond;
        public LinearLayout emptyLayout;
        public ToggleButton addToggle;
        public ToggleButton toggleSilent;
        public ToggleButton editPlaceButton;
        public TextView gridLabel;
        public LinearLayout headerLayout;
        public TextView openTitle;
        public LinearLayout detailLayout;

        public ViewGroup parentView;

        public TextView gotoLabel;
        public ToggleButton gotoButton;
        public ToggleButton gotoToggle;
        public ToggleButton gotoText;

        public ToggleButton gotoEmptyButton;
        public ToggleButton primaryToggle;
        public boolean canGotoPlace = false;
        public RelativeLayout closedHeader;
        public TextView closedTitle;
        public GridLayout actionGrid;
        public DatabaseHelper.PlaceList.GeofenceInfo selectedItem;
        /**
         * Boxed, so null can mean no home place or visit time is known.
         */
        public Long homePlaceId;
        public Long homeVisitTime;
        public DatabaseHelper.PlaceList.GeofenceInfo endSlot;
        public Long endTime;
        public ToggleButton gotoC;
        public ToggleButton gotoB;
        public ToggleButton placeStoryButton;
        public ToggleButton mapMembersToggle;
        public ToggleButton mapHomeButton;
        public ToggleButton toggleTimed;
    }

}
