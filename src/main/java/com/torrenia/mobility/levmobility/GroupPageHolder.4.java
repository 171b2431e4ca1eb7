package com.torrenia.mobility.levmobility;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import androidx.gridlayout.widget.GridLayout;
import com.torrenia.mobility.trustedelderlycare.R;
import compat.DrawableLoader;
import app.helpers.LocaleHelper;
import com.torrenia.mobility.levmobility.MemberGridAdapter;
import app.database.AppLogger;
import app.database.DateUtils;

// Group page: the section grids under the group header, with the header icon and the expiry toggle.

public class GroupPageHolder {

    public final Context context;
    public final Lev_ThisApplication app;
    public final DateUtils clock;
    public final Resources resources;

    /**
     * Static, so one value is shared by every page holder.
     */
    public static Lev_ThisApplication.LocatedDevice sharedDevice;

    public int columnCount;
    public int buttonWidth;
    public int buttonHeight;
    public int columnIndex;
    public int blueCount;

    public GroupInfo sectionAdapter;

    public LinearLayout IncludeGetHelp;
    public LinearLayout IncludeFreeTest;

    public LinearLayout gridMenus;
    public GridLayout gridSubGrid;
    public GridLayout gridMeGrid;

    public Lev_ThisApplication.LocatedDevice appState;
    public View viewMeDividerTop;
    public View viewMeDividerBottom;
    public RelativeLayout headerLayout;
    public MemberGridAdapter contentBox;
    public ToggleButton tbExpiry;
    public LinearLayout headerLayout2;

    public InvitesSection2 groupSection;
    public PendingSection emojiHolder;
    public MembersSection cardsSection;
    public StorySection labelsSection;
    public MemberCell carouselSection;
    public GuardiansSection allGroupsSection;
    public ContactsSection actionSection;
    public SensorSection bannersSection;
    public GroupPlacesSection clearGotoPlaceButton;
    public PhonesSection alarmRow;
    public EmailSection batteryRow;
    public MapSection activityItem;
    public RecipientsSection recipientsSection;
    public FavouritesSection headersSection;
    public EmojiSection buyFreeSection;
    public InvitesSection deviceTab;
    public BlankGroupSection invitesSection;
    public ExpandableGridSection filtersSection;
    public GroupLinksSection deviceItem;
    public MessagingSection badgesSection;

    public View beginGroupPage;

    /**
     * State common to every section. A new section starts collapsed, shown, disabled, with an
     * empty title and no icon.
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
         * True only when none of the twenty sections is expanded. findActiveSection checks the
         * same twenty fields, so a new section must be added to both or they will disagree.
         */
        public boolean allSectionsInactive() {

            return !labelsSection.expanded &&
                   !deviceTab.expanded &&
                   !badgesSection.expanded &&
                   !emojiHolder.expanded &&
                   !groupSection.expanded &&
                   !alarmRow.expanded &&
                   !batteryRow.expanded &&
                   !recipientsSection.expanded &&
                   !clearGotoPlaceButton.expanded &&
                   !activityItem.expanded &&
                   !buyFreeSection.expanded &&
                   !headersSection.expanded &&
                   !allGroupsSection.expanded &&
                   !actionSection.expanded &&
                   !bannersSection.expanded &&
                   !cardsSection.expanded &&
                   !carouselSection.expanded &&
                   !filtersSection.expanded &&
                   !deviceItem.expanded &&
                   !invitesSection.expanded;

        }

        /**
         * Returns true only when a dialog was shown. An owner with the service running is asked to
         * rename the group. Otherwise, with alerts enabled, the member is asked to rename their
         * device.
         */
        public boolean promptForBetterName() { // some groups can be editable

            // only prompt within 48 hours of the last check
            if (app.settings.lastCheckMs <= clock.nowMillis() - (24 * 60 * 60 * 1000) - (24 * 60 * 60 * 1000)) {
                // Each day term is 86,400,000 ms, so the cutoff is 172,800,000 ms before now. A
                // lastCheckMs exactly at the cutoff already counts as too old, and no dialog is
                // shown.
                return false;
            }

            // if edit group, else edit member

            if (sectionAdapter.groupHeader.isOwner && app.isServiceRunning) {

                String title = sectionAdapter.groupHeader.name;
                String message = resources.getString(R.string.yesno_choose_better_name_for_this_group);
                String editTxt = resources.getString(R.string.btn_edit);
                String cancelTxt = resources.getString(R.string.btn_later);
                new YesNoDialog(resources.getString(R.string.yesno_edit_group), null, title, message, editTxt, null, cancelTxt
                        , filtersSection.onEditGroup, null, filtersSection.onEditGroupLater, app.mainActivity, null);

            } else if (app.isAlertsEnabled) {

                String title = sectionAdapter.groupHeader.memberName;
                String message = resources.getString(R.string.yesno_choose_better_name_for_your_device_in_this_group);
                String editTxt = resources.getString(R.string.btn_edit);
                String cancelTxt = resources.getString(R.string.btn_later);
                new YesNoDialog(resources.getString(app.isWaiting ? R.string.yesno_edit_user : R.string.yesno_edit_member), null, title, message,
                        editTxt, null, cancelTxt, carouselSection.onEditMember, null, carouselSection.onEditMemberLater, app.mainActivity, null);

            } else return false;

            return true;

        }

    /**
     * The URL has the form help_url/language_code/app/language, so "h", "en" and "x" give
     * "h/en/app/x". pageSection becomes the subtitle.
     */
    public void showSectionHelp(String pageSection, String language) {

        String s = resources.getString(R.string.help_url);
        app.launchUrl = String.format(app.locale, "%s/%s/app/%s", s, resources.getString(R.string.language_code), language);
        app.lastError = String.format("%s", resources.getString(R.string.help_title));
        app.lastDetailText = pageSection;
        if (app.launchUrl == null) app.launchUrl = "";
        if (app.lastError == null) app.lastError = "";
        if (app.lastDetailText == null) app.lastDetailText = "";

        // The three strings are also left on app, so they remain after this call.
        Intent newActivity = new Intent(context, LevActivityFrag_Help.class);
        newActivity.putExtra("HelpURL", app.launchUrl);
        newActivity.putExtra("HelpTitle", app.lastError);
        newActivity.putExtra("HelpSubTitle", app.lastDetailText);

        app.mainActivity.startActivity(newActivity);

    }

    /**
     * Builds the group page from a fresh inflate and replaces everything in parentView with it.
     * The context comes from LocaleHelper.appContext, not from parentView.
     */
    public GroupPageHolder(GroupInfo  sectionPanel, String layoutType, LinearLayout parentView, final Runnable alertUpdate) {

        String logTag = "MemberIconsGrid" + ".MemberIconsGrid ";

        context = LocaleHelper.appContext;
        app = ((Lev_ThisApplication) context.getApplicationContext());
        clock = app.dateUtils;
        LayoutInflater inflater = LayoutInflater.from(this.context);

        // grid layout

        int screenWidth = app.getScreenWidth();
        int screenHeight = app.getScreenHeight();

        columnCount = 4;

        // The landscape and portrait branches compute the same values. Columns drop from 4 to 3 to
        // 2 while screenWidth divided by the column count stays under 139. For a 480 px width,
        // 480/4 = 120 is too narrow, while 480/3 = 160 fits, so the result is 3 columns with
        // height screenHeight/6.
        if (app.isLandscape()) {

            columnCount = 4;
            buttonWidth = screenWidth / 4;
            buttonHeight = screenHeight / 5;

            if (buttonWidth < 116 + 23) {

                columnCount = 3;
                buttonWidth = screenWidth / 3;
                buttonHeight = screenHeight / 6;

                if (buttonWidth < 116 + 23) {

                    columnCount = 2;
                    buttonWidth = screenWidth / 2;
                    buttonHeight = screenHeight / 7;

                    // At two columns, a button still under 139 px takes the whole screen width.
                    if (buttonWidth < 116 + 23) buttonWidth = screenWidth;

                }

            }

            if (buttonHeight < 87) buttonHeight = 87;

            if(columnCount>2) {
                columnIndex = buttonWidth;
            } else {
                // With two columns or fewer, the width is scaled to about two thirds. For
                // buttonWidth 240 this gives 2 + 236*2/3 = 159, using integer division.
                columnIndex = 2 + (buttonWidth - 4) * 2 / 3;
            }
            // For buttonHeight 120 this gives 2 + 116*3/4 = 89. Results below 87 are raised to 87.
            blueCount = 2 + (buttonHeight - 4) * 3 / 4;
            if (blueCount < 87) blueCount = 87;

        } else {

            columnCount = 4;
            buttonWidth = screenWidth / 4;
            buttonHeight = screenHeight / 5;

            if (buttonWidth < 116 + 23) {

                columnCount = 3;
                buttonWidth = screenWidth / 3;
                buttonHeight = screenHeight / 6;

                if (buttonWidth < 116 + 23) {

                    columnCount = 2;
                    buttonWidth = screenWidth / 2;
                    buttonHeight = screenHeight / 7;

                    if (buttonWidth < 116 + 23) buttonWidth = screenWidth;
                }

            }

            if (buttonHeight < 87) buttonHeight = 87;

            if(columnCount>2) {
                columnIndex = buttonWidth;
            } else {
                columnIndex = 2 + (buttonWidth - 4) * 2 / 3;
            }
            blueCount = 2 + (buttonHeight - 4) * 3 / 4;
            if (blueCount < 87) blueCount = 87;

        }

        this.sectionAdapter = sectionPanel;
        this.resources = this.context.getResources();

        layoutType.equals("vertical");

        app.mainActivity.showGroup(this.sectionAdapter, null);

        View memberGridPage = inflater.inflate(R.layout.group_page_layout, null);

        // Brings the group's view mode in line with the activity's current mode.
        if (sectionPanel.viewMode != app.mainActivity.groupViewMode) {
            sectionPanel.viewMode = app.mainActivity.groupViewMode;
        }
        memberGridPage.setVisibility(View.VISIBLE);

       headerLayout2 = (LinearLayout) memberGridPage.findViewById(R.id.llGroupPageLayout);

        IncludeGetHelp = (LinearLayout) memberGridPage.findViewById(R.id.llGetHelp);
            IncludeGetHelp.setVisibility(View.GONE);
            // The tag records the starting visibility, View.GONE, so it can be read back later.
            IncludeGetHelp.setTag(IncludeGetHelp.getVisibility());

        IncludeFreeTest = (LinearLayout) memberGridPage.findViewById(R.id.llFreeTester);
            IncludeFreeTest.setVisibility(View.GONE);
            IncludeFreeTest.setTag(IncludeFreeTest.getVisibility());

        gridMenus = (LinearLayout) memberGridPage.findViewById(R.id.llMenus);
        gridSubGrid = (GridLayout) memberGridPage.findViewById(R.id.gridSections);
            gridSubGrid.setVisibility(View.VISIBLE);
        gridMeGrid = (GridLayout) memberGridPage.findViewById(R.id.gridMeSections);
            gridMeGrid.setVisibility(View.VISIBLE);

        viewMeDividerTop = memberGridPage.findViewById(R.id.viewMeDividerTop);
        viewMeDividerBottom = memberGridPage.findViewById(R.id.viewMeDividerBottom);
        viewMeDividerTop.setVisibility(View.VISIBLE);
        viewMeDividerBottom.setVisibility(View.VISIBLE);

        headerLayout = (RelativeLayout) memberGridPage.findViewById(R.id.rlIco);
            // This listener reads contentBox, which is assigned further down. It only runs on a
            // tap, after the constructor has finished.
            headerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    contentBox.panelView.setVisibility(View.GONE);

                    if (app.settings.logEnabled)
                        app.log(logTag, "renderSectionsDefault via rlIco (LOGO)", AppLogger.LOG_SOURCE, R.id.rlIco);

                    sectionAdapter.rootView.refreshSections();

                }
            });

        
        contentBox = new MemberGridAdapter(this.app.mainActivity, this.headerLayout, false, false, false);

        tbExpiry = (ToggleButton) memberGridPage.findViewById(R.id.tbGroupExpiry);
            tbExpiry.setVisibility(View.GONE);
            tbExpiry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The toggle unchecks itself on every press, so it never stays checked.
                    // Non-owners only get a toast.
                    tbExpiry.setChecked(false);

                    app.log(logTag, "pressed tbGroupExpiry", AppLogger.LOG_SOURCE, R.id.tbGroupExpiry);

                    if (!sectionAdapter.groupHeader.isOwner) {
                        Toast.makeText(context, resources.getString(R.string.toast_only_group_owner_can_extend_expiry),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    sectionAdapter.refreshHeader.run();

                }
            });

        RelativeLayout rlPrivacyIcon = (RelativeLayout) memberGridPage.findViewById(R.id.rlIcoPrivacy);
        TextView txtDevicePrivacy = (TextView) memberGridPage.findViewById(R.id.txtDevicePrivacy);

        // Sections

        this.groupSection = new InvitesSection2(this.gridMenus, sectionPanel.groupHeader);
        // The twenty sections are split across three containers: two in gridMenus, fifteen in
        // gridSubGrid and three in gridMeGrid.
        this.emojiHolder = new PendingSection(this.gridMenus, sectionPanel.groupHeader);

        this.cardsSection = new MembersSection(this.gridSubGrid, sectionPanel.groupHeader);
        this.labelsSection = new StorySection(this.gridSubGrid, sectionPanel.groupHeader);
        this.allGroupsSection = new GuardiansSection(this.gridSubGrid, sectionPanel.groupHeader);
        this.actionSection = new ContactsSection(this.gridSubGrid, sectionPanel.groupHeader);
        this.bannersSection = new SensorSection(this.gridSubGrid, sectionPanel.groupHeader);
        this.alarmRow = new PhonesSection(this.gridSubGrid, sectionPanel.groupHeader);
        this.batteryRow = new EmailSection(this.gridSubGrid, sectionPanel.groupHeader);
        this.clearGotoPlaceButton = new GroupPlacesSection(this.gridSubGrid, sectionPanel.groupHeader);
        this.activityItem = new MapSection(this.gridSubGrid, sectionPanel.groupHeader);
        this.recipientsSection = new RecipientsSection(this.gridSubGrid, sectionPanel.groupHeader);

        this.headersSection = new FavouritesSection(this.gridSubGrid, sectionPanel.groupHeader);
        this.deviceTab = new InvitesSection(this.gridSubGrid, sectionPanel.groupHeader);
        this.invitesSection = new BlankGroupSection(this.gridSubGrid, sectionPanel.groupHeader);
        this.filtersSection = new ExpandableGridSection(this.gridSubGrid, sectionPanel.groupHeader);

        this.deviceItem = new GroupLinksSection(this.gridSubGrid, sectionPanel.groupHeader);

        this.badgesSection = new MessagingSection(this.gridMeGrid, sectionPanel.groupHeader);
        this.carouselSection = new MemberCell(this.gridMeGrid, sectionPanel.groupHeader);
        this.buyFreeSection = new EmojiSection(this.gridMeGrid, sectionPanel.groupHeader);

        // Runs only after every section field has been assigned.
        this.refreshSections();
        this.renderGroupHeaders();

        //

        int minTwice;
        // Column counts come from the screen width by integer division. For 1080 px, /312 gives 3,
        // /156 gives 6 and /116 gives 9.
        minTwice = screenWidth / 312;

        int buttonWidthMin;

        // largeIcons takes precedence over mediumIcons. When neither is set, the densest count,
        // width/116, is used.
        if (this.sectionAdapter.largeIcons) {
            buttonWidthMin = minTwice;
        } else {
            if (this.sectionAdapter.mediumIcons) {
                buttonWidthMin = screenWidth / 156;
            } else {
                buttonWidthMin = screenWidth / 116;
            }
        }

        int minTwice2 = screenWidth / 116;
        int minTwice3 = screenWidth / 156;

        // columnCount comes from the width loop above and can be 4, 3 or 2.
        gridSubGrid.setColumnCount(columnCount); // 4
        // The me-grid always has 3 columns, whatever the screen width.
        gridMeGrid.setColumnCount(3);

        this.groupSection.menuGrid.setColumnCount(minTwice);
        this.emojiHolder.menuGrid.setColumnCount(minTwice);

        this.alarmRow.grid.setColumnCount(minTwice);
        this.batteryRow.grid.setColumnCount(minTwice);

        this.recipientsSection.grid.setColumnCount(minTwice3);
        // The places grid uses the same column count as the main section grid.
        this.clearGotoPlaceButton.grid.setColumnCount(columnCount);

        this.headersSection.grid.setColumnCount(minTwice);

        this.allGroupsSection.grid.setColumnCount(minTwice2);
        this.actionSection.grid.setColumnCount(minTwice2);

        this.bannersSection.grid.setColumnCount(minTwice);

        this.bannersSection.secondGrid.setColumnCount(minTwice);
        this.bannersSection.thirdGrid.setColumnCount(minTwice);
        this.bannersSection.fourthGrid.setColumnCount(minTwice);

        this.cardsSection.grid.setColumnCount(buttonWidthMin);

        // page layout

        this.beginGroupPage = headerLayout2;
        this.sectionAdapter.groupPageView.setVisibility(View.VISIBLE);
        // The tag lets code holding the page view get back to this holder.
        memberGridPage.setTag(this);

        // removeAllViewsInLayout does not request a layout by itself. The addView that follows
        // does.
        parentView.removeAllViewsInLayout();
        parentView.addView(memberGridPage);

    }

    /**
     * Returns o unless it is null. In that case obj is returned, even if obj is null too.
     */
    public Object firstNonNull(Object o, Object obj) {
        return o == null ? obj : o;
    }

    /**
     * The colour reflects age in seconds, with inclusive bounds. Up to 300 is blue, up to 900
     * green, up to 3600 orange and up to 172800 red. Anything older, or a null timestamp, is grey.
     * An age of zero or less also lands in blue.
     */
    public Drawable getPhoneIcon(Long timestamp) {

        int batteryId = R.drawable.phonegrey;
        if (timestamp == null) {
            return DrawableLoader.load(this.resources, batteryId, null);
        }

        // Integer division truncates, so 300,999 ms is 300 s and still blue.
        long secondsSinceTimeStamp = this.clock.millisSince(timestamp) / 1000;
        if (secondsSinceTimeStamp <= 300L) {

            batteryId = R.drawable.phoneblue;

        } else {

            if (secondsSinceTimeStamp <= 900L) {

                batteryId = R.drawable.phonegreen;

            } else {

                if (secondsSinceTimeStamp <= 3600L) {

                    batteryId = R.drawable.phoneorange;

                } else {

                    if (secondsSinceTimeStamp <= 172800L) {

                        batteryId = R.drawable.phonered;

                    }
                }
            }
        }

        return DrawableLoader.load(this.resources, batteryId, null);

    }

    public void hideMeDividers() {
        this.viewMeDividerTop.setVisibility(View.GONE);
        this.viewMeDividerBottom.setVisibility(View.GONE);
    }

    public String formatDeviceStatus(AppLogger.ExampleMemberData.EventIconIndexer eventIcon1, boolean shortBackIcon) {

        StringBuilder text = new StringBuilder();

        // shortBackIcon keeps battery and temperature on one line, as in "85% 24°C". Otherwise
        // they are split by a newline.
        String header = shortBackIcon ? String.format(this.app.locale, "%d%% ", eventIcon1.batteryPercent) : String.format(this.app.locale, "%d%%\n", eventIcon1.batteryPercent);
        text.append(header);

        // A reading of 235 tenths is 23.5 °C, which rounds to 24. In Fahrenheit mode it is
        // 23.5*1.8+32 = 74.3, shown as 74.
        double temperatureCel = (((float) eventIcon1.temperatureTenths) / 10.0);
        String degreesStr = this.app.isHidden ? String
                .format(this.app.locale, "%d%s", (int) Math.round(temperatureCel * 1.8 + 32),
                        this.resources.getString(R.string.units_temp_fahrenheit)) : String
                .format(this.app.locale, "%d%s", (int) Math.round(temperatureCel),
                        this.resources.getString(R.string.units_temp_celsius));
        text.append(degreesStr);

        // Status text is added only for codes above 2.
        if (eventIcon1.status > 2) {
            String appNotes = String.format("\n%s", eventIcon1.statusText(eventIcon1.status));
            text.append(appNotes);
        }

        return text.toString();

    }

    /**
     * Order decides the result when several sections are expanded: the earliest match wins. The
     * two menu-row sections, emojiHolder and groupSection, are checked near the end.
     */
    public GroupPageHolder.SectionBase findActiveSection() { // first active section, or null

        if (this.labelsSection.expanded) return this.labelsSection;
        if (this.deviceTab.expanded) return this.deviceTab;
        if (this.badgesSection.expanded) return this.badgesSection;
        if (this.alarmRow.expanded) return this.alarmRow;
        if (this.batteryRow.expanded) return this.batteryRow;
        if (this.recipientsSection.expanded) return this.recipientsSection;
        if (this.clearGotoPlaceButton.expanded) return this.clearGotoPlaceButton;
        if (this.activityItem.expanded) return this.activityItem;
        if (this.buyFreeSection.expanded) return this.buyFreeSection;
        if (this.headersSection.expanded) return this.headersSection;
        if (this.allGroupsSection.expanded) return this.allGroupsSection;
        if (this.actionSection.expanded) return this.actionSection;
        if (this.bannersSection.expanded) return this.bannersSection;
        if (this.cardsSection.expanded) return this.cardsSection;
        if (this.carouselSection.expanded) return this.carouselSection;
        if (this.filtersSection.expanded) return this.filtersSection;
        if (this.deviceItem.expanded) return this.deviceItem;
        if (this.emojiHolder.expanded) return this.emojiHolder;
        if (this.groupSection.expanded) return this.groupSection;
        if (this.invitesSection.expanded) return this.invitesSection;

        return null;

    }

    /**
     * Each call makes a new inner LocatedDevice, bound to app and filled from the current
     * sectionAdapter and member.
     */
    public Lev_ThisApplication.LocatedDevice createLocatedDevice(DatabaseHelper.MemberCursorReader.MemberRecord member) {
        Lev_ThisApplication.LocatedDevice memberFound = this.app.new LocatedDevice();
        memberFound.populate(this.sectionAdapter, member);
        return memberFound;
    }

}
