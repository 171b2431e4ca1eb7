package com.torrenia.mobility.levmobility;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.gridlayout.widget.GridLayout;
import androidx.viewpager.widget.ViewPager;

import app.database.AppLogger;
import app.database.DateUtils;
import app.helpers.LocaleActivity;
import com.google.android.material.navigation.NavigationView;
import java.util.List;
import java.util.Locale;

public class LevActivity_Main extends LocaleActivity
{
    public static final int TAG_INDEX;

    // ------------------------------------------------------------------------------------------------------------
    // Instance Variables
    // ------------------------------------------------------------------------------------------------------------
    public Resources resources;
    // ------------------------------------------------------------------------------------------------------------
    // database and calculation state
    // ------------------------------------------------------------------------------------------------------------
    public LevDbBase pendingTask = null;
    // ------------------------------------------------------------------------------------------------------------
    // UI elements
    // ------------------------------------------------------------------------------------------------------------
    public DrawerLayout drawerLayout;
    public NavigationView navigationView;
    public NavigationView menuNavView;
    public ToggleButton menuToggle, galleryButton, filterToggle, bluetoothToggle, groupSwitchButton, pageToggle;
    public TextView groupNameText, statusText, statusText2;
    public TextView menuTitleText;
    public ViewPager viewPager;
    public LinearLayout contentLayout;
    // ------------------------------------------------------------------------------------------------------------
    // data update queue and sequence
    // ------------------------------------------------------------------------------------------------------------
    public Lev_ThisApplication app6;
    // ------------------------------------------------------------------------------------------------------------
    // following data is shared across Activities through running Application
    // ------------------------------------------------------------------------------------------------------------
    public DateUtils dataManager;

    public int currentMenuState = 0;
    public List<MobilityGroup> groups;
    public MobilityGroup currentGroup;

    /**
     * One drawer entry per group. It holds the page-switch toggles, a summary line and a grid of
     * shortcut buttons that forward to the group page's own menu panel.
     */
    public class GroupPageMenu
    {
        public ToggleButton activeToggle;
        public boolean selected;
        public MobilityGroup group;
        public int index;
        public ViewGroup container;
        public LinearLayout groupLayout;
        public ToggleButton primaryToggle;
        public ToggleButton otherToggle;
        public TextView groupName;

        public GridLayout gridlayout;
        public ToggleButton trackingButton;
        public ToggleButton gotoPlaceButton;
        public ToggleButton journeyButton;
        public ToggleButton menuButton;
        public ToggleButton siteMapButton;
        public LinearLayout llMenu;
        public ToggleButton groupMapButton;
        public ToggleButton addPlaceButton;
        public ToggleButton addMemberButton;
        public ToggleButton inviteButton;
        public ToggleButton viewModeButton;
        public ToggleButton themeButton;
        public ToggleButton absTimestampsButton;
        public ToggleButton groupCreditButton;
        public ToggleButton groupEditButton;
        public ToggleButton groupDeleteButton;

        /**
         * group must be non-null, and app6, resources and baseContext must already be set, because
         * all of them are dereferenced while building the entry.
         */
        public GroupPageMenu(int index, boolean hidePage, ViewGroup container, MobilityGroup group)
        {
            selected = false;
            final String logprefix = String.format("%s.GroupPageMenu: ", "LevActivity_Main");

            // ------------------------------------------------------------------------------------------------------------
            // Inflate UI: menu for group (page menu)
            // ------------------------------------------------------------------------------------------------------------
            LayoutInflater groupInflater = LayoutInflater.from(baseContext);

            this.group = group;
            this.index = index;
            this.container = container;

            // With a null root, the layout_ attributes on the XML root are not applied. The
            // inflated root, not the llGroupPageMenu view found inside it, is what gets added to
            // container at the end of the constructor.
            LinearLayout groupLayout = (LinearLayout) groupInflater.inflate(com.torrenia.mobility.trustedelderlycare.R.layout.group_page_menu_grid, null);
            this.groupLayout = groupLayout.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.llGroupPageMenu);
            // The tag lets code holding only the view get back to this GroupPageMenu.
            this.groupLayout.setTag(this);

            this.groupLayout.setBackgroundColor(this.group.tabPage.backgroundColor);
            this.primaryToggle = groupLayout.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbMyGroupPage);
            this.otherToggle = groupLayout.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbOtherGroupPage);
            this.groupName = groupLayout.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.txtGroupName);

            this.gridlayout = groupLayout.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.gridGroupPageMenu);

            this.trackingButton = groupLayout.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbTracking);
            this.gotoPlaceButton = groupLayout.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbGotoPlace);
            this.journeyButton = groupLayout.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbJourney);
            this.menuButton = groupLayout.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbMenu);
            this.siteMapButton = groupLayout.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbSiteMap);
            this.llMenu = groupLayout.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.llMenu);

            this.groupMapButton = groupLayout.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbGroupMap);
            this.addPlaceButton = groupLayout.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbAddPlace);
            // Add place is hidden only when driver mode is on and the page is not hidden. In every
            // other combination it is visible.
            this.addPlaceButton.setVisibility(app6.isDriverMode && !this.group.hidePage ? View.GONE : View.VISIBLE);
            this.addMemberButton = groupLayout.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbAddMember);
            // Add member, invite and group credit are hidden in driver mode, while the journey
            // button further down is the reverse and appears only in driver mode.
            this.addMemberButton.setVisibility(app6.isDriverMode ? View.GONE : View.VISIBLE);
            this.inviteButton = groupLayout.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbInvite);
            this.inviteButton.setVisibility(app6.isDriverMode ? View.GONE : View.VISIBLE);
            // isWaiting selects between the "user" and the "member" wording. The same choice is
            // used for the count in the summary text.
            app6.setToggleText(addMemberButton, resources.getString(app6.isWaiting ? com.torrenia.mobility.trustedelderlycare.R.string.menu_adduser: com.torrenia.mobility.trustedelderlycare.R.string.menu_addmember));
            app6.setToggleText(inviteButton, resources.getString(app6.isWaiting ? com.torrenia.mobility.trustedelderlycare.R.string.member_menu_invite_user: com.torrenia.mobility.trustedelderlycare.R.string.member_menu_invite));

            this.viewModeButton = groupLayout.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbViewMode);
            this.themeButton = groupLayout.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbTheme);
            this.absTimestampsButton = groupLayout.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbShowAbsTimestamps);
            this.groupCreditButton = groupLayout.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbGroupCredit);
            this.groupCreditButton.setVisibility(app6.isDriverMode ? View.GONE : View.VISIBLE);
            this.groupEditButton = groupLayout.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbGroupEdit);
            this.groupDeleteButton = groupLayout.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbGroupDelete);

            // ---------------- State
            this.group.hidePage = hidePage;
            refreshVisibility();
            // Passing false means renderPrivacyAll runs during construction. The summary text and
            // toggle labels are filled in later, when the posted runnable runs on the UI thread.
            refreshMobilityGroup(this.group, false);

            // each menu entry closes the drawer and forwards to the matching button of the page's menu panel
            this.groupEditButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick( View view )
                {
                    app6.log(logprefix, "pressed tbGroupEdit", AppLogger.DEBUG, com.torrenia.mobility.trustedelderlycare.R.id.tbGroupEdit);
                    drawerLayout.closeDrawers();
                    // By the time onClick runs, the ToggleButton has already flipped its own
                    // checked state, so resetting it here makes the drawer entry act as a plain
                    // push button. Edit, delete, credit, theme, view mode, add member, invite,
                    // group map and add place all follow the same pattern.
                    groupEditButton.setChecked(false);
                    // performClick runs the page panel button's own listener, so the drawer entry
                    // behaves exactly like pressing that button. group.tabPage.pageHost.menuPanel
                    // must exist by the time this is clicked.
                    GroupPageMenu.this.group.tabPage.pageHost.menuPanel.edit_Button.performClick();
                }
            });

            this.groupDeleteButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick( View view )
                {
                    app6.log(logprefix, "pressed tbGroupDelete", AppLogger.DEBUG, com.torrenia.mobility.trustedelderlycare.R.id.tbGroupDelete);
                    drawerLayout.closeDrawers();
                    groupDeleteButton.setChecked(false);
                    GroupPageMenu.this.group.tabPage.pageHost.menuPanel.delete_Button.performClick();
                }
            });

            this.groupCreditButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick( View view )
                {
                    app6.log(logprefix, "pressed tbGroupCredit", AppLogger.DEBUG, com.torrenia.mobility.trustedelderlycare.R.id.tbGroupCredit);
                    drawerLayout.closeDrawers();
                    groupCreditButton.setChecked(false);
                    GroupPageMenu.this.group.tabPage.pageHost.menuPanel.credit_Button.performClick();
                }
            });

            this.absTimestampsButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick( View view )
                {
                    app6.log(logprefix, "pressed tbShowAbsTimestamps", AppLogger.DEBUG, com.torrenia.mobility.trustedelderlycare.R.id.tbShowAbsTimestamps);
                    drawerLayout.closeDrawers();
                    // Unlike the other drawer entries, this one is not reset to unchecked, so its
                    // checked state persists across clicks.
                    GroupPageMenu.this.group.tabPage.pageHost.menuPanel.absTimestamps_Button.performClick();
                }
            });

            this.themeButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick( View view )
                {
                    app6.log(logprefix, "pressed tbTheme", AppLogger.DEBUG, com.torrenia.mobility.trustedelderlycare.R.id.tbTheme);
                    drawerLayout.closeDrawers();
                    themeButton.setChecked(false);
                    GroupPageMenu.this.group.tabPage.pageHost.menuPanel.theme_Button.performClick();
                }
            });

            this.viewModeButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick( View view )
                {
                    app6.log(logprefix, "pressed tbViewMode", AppLogger.DEBUG, com.torrenia.mobility.trustedelderlycare.R.id.tbViewMode);
                    drawerLayout.closeDrawers();
                    viewModeButton.setChecked(false);
                    GroupPageMenu.this.group.tabPage.pageHost.menuPanel.viewMode_Button.performClick();
                }
            });

            this.addMemberButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick( View view )
                {
                    app6.log(logprefix, "pressed tbAddMember", AppLogger.DEBUG, com.torrenia.mobility.trustedelderlycare.R.id.tbAddMember);
                    drawerLayout.closeDrawers();
                    addMemberButton.setChecked(false);
                    GroupPageMenu.this.group.tabPage.pageHost.menuPanel.addMember_Button.performClick();

                }
            });

            this.inviteButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick( View view )
                {
                    app6.log(logprefix, "pressed tbInvite", AppLogger.DEBUG, com.torrenia.mobility.trustedelderlycare.R.id.tbInvite);
                    drawerLayout.closeDrawers();
                    inviteButton.setChecked(false);
                    GroupPageMenu.this.group.tabPage.pageHost.menuPanel.invite_Button.performClick();
                }
            });

            this.groupMapButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick( View view )
                {
                    app6.log(logprefix, "pressed tbGroupMap", AppLogger.DEBUG, com.torrenia.mobility.trustedelderlycare.R.id.tbGroupMap);
                    drawerLayout.closeDrawers();
                    groupMapButton.setChecked(false);
                    GroupPageMenu.this.group.tabPage.pageHost.menuPanel.groupMap_Button.performClick();
                }
            });

            this.addPlaceButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick( View view )
                {
                    app6.log(logprefix, "pressed tbAddPlace", AppLogger.DEBUG, com.torrenia.mobility.trustedelderlycare.R.id.tbAddPlace);
                    drawerLayout.closeDrawers();
                    addPlaceButton.setChecked(false);
                    GroupPageMenu.this.group.tabPage.pageHost.menuPanel.addPlace_Button.performClick();
                }
            });

            this.journeyButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick( View view )
                {
                    app6.log(logprefix, "pressed tbJourney", AppLogger.DEBUG, com.torrenia.mobility.trustedelderlycare.R.id.tbJourney);
                    ((ToggleButton)view).setChecked(false);
                    // This acts on the activity's currentGroup, which need not be this menu's own
                    // group.
                    new JourneyTask(currentGroup, app6.mainActivity);

                    // The hint is cleared first so that updateHintDrawable works from the emptied
                    // hint.
                    journeyButton.setHint(null);
                    LevActivity_Main.this.updateHintDrawable(journeyButton);
                }
            });
            this.journeyButton.setVisibility(!app6.isDriverMode ? View.GONE : View.VISIBLE);


            this.gotoPlaceButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick( View view )
                {
                    app6.log(logprefix, "pressed tbGotoPlace", AppLogger.DEBUG, com.torrenia.mobility.trustedelderlycare.R.id.tbGotoPlace);
                    ((ToggleButton)view).setChecked(false);
                    // Like the journey button, this uses the activity's currentGroup rather than
                    // this.group.
                    new GotoPlaceTask(currentGroup, app6.mainActivity);
                    gotoPlaceButton.setHint(null);
                    LevActivity_Main.this.updateHintDrawable(gotoPlaceButton);
                }
            });

            this.trackingButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick( View view )
                {
                    app6.log(logprefix, "pressed tbTracking", AppLogger.DEBUG, com.torrenia.mobility.trustedelderlycare.R.id.tbTracking);
                    // The click has already flipped the toggle, so this flips it back. The
                    // displayed state stays whatever refreshMobilityGroup last derived from
                    // group.permissions, not what the user tapped.
                    trackingButton.setChecked(!trackingButton.isChecked());
                    new ContactsSection(app6.mainActivity, currentGroup);
                }
            });
            
            this.menuButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick( View view )
                {
                    app6.log(logprefix, "pressed tbMenu", AppLogger.DEBUG, com.torrenia.mobility.trustedelderlycare.R.id.tbMenu);
                    menuButton.setChecked(false);
                    drawerLayout.closeDrawers();
                    // activeToggle is not assigned anywhere in this class, so it must be non-null
                    // before this button is pressed.
                    llMenu.setVisibility(activeToggle.isChecked() ? View.VISIBLE : View.GONE);
                    // The drawers are closed and the page is switched before menuNavView is
                    // opened, so only the menu drawer ends up open, showing this menu's page.
                    LevActivity_Main.this.setCurrentPage(GroupPageMenu.this.index);
                    drawerLayout.openDrawer(menuNavView, true);
                }
            });

            this.siteMapButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick( View view )
                {
                    app6.log(logprefix, "pressed tbSiteMap", AppLogger.DEBUG, com.torrenia.mobility.trustedelderlycare.R.id.tbSiteMap);
                    siteMapButton.setChecked(false);
                    drawerLayout.closeDrawers();
                    drawerLayout.openDrawer(navigationView, true);
                }
            });

            this.primaryToggle.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick( View view )
                {
                    // Clicking an already checked toggle would uncheck it, so it is forced back
                    // on. As a result, the isChecked test on the next lines is always true and
                    // llMenu is always shown.
                    primaryToggle.setChecked(true);
                    drawerLayout.closeDrawers();
                    llMenu.setVisibility(primaryToggle.isChecked() ? View.VISIBLE : View.GONE);
                    LevActivity_Main.this.setCurrentPage(GroupPageMenu.this.index);
                    // sectionsEnabled only gates the log line; refreshPage runs either way.
                    if (app6.settings.sectionsEnabled)
                    {
                        app6.log(logprefix, "renderSectionsDefault via tbMyGroupPage", AppLogger.DEBUG, com.torrenia.mobility.trustedelderlycare.R.id.tbMyGroupPage);
                    }
                    GroupPageMenu.this.group.tabPage.pageHost.refreshPage();
                }
            });

            this.otherToggle.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick( View view )
                {
                    otherToggle.setChecked(true);
                    drawerLayout.closeDrawers();
                    llMenu.setVisibility(otherToggle.isChecked() ? View.VISIBLE : View.GONE);
                    LevActivity_Main.this.setCurrentPage(GroupPageMenu.this.index);
                    if (app6.settings.sectionsEnabled)
                    {
                        app6.log(logprefix, "renderSectionsDefault via tbOtherGroupPage", AppLogger.DEBUG, com.torrenia.mobility.trustedelderlycare.R.id.tbOtherGroupPage);
                    }
                    GroupPageMenu.this.group.tabPage.pageHost.refreshPage();
                }
            });

            refreshButtons();
            // Only after refreshButtons has run is the layout attached to container, so it becomes
            // part of the drawer already wired up.
            this.container.addView(groupLayout);
        }

        /**
         * Replaces this menu's group. With null, the group becomes null and nothing else happens.
         * Otherwise the counts are read on the calling thread, and the text is built later on the
         * UI thread.
         */
        public void refreshMobilityGroup(MobilityGroup updateGroup, boolean skipRenderAll)
        {
            final String fLogPrefix = String.format("%s.refreshMobilityGroup: ", "LevActivity_Main");

            this.group = updateGroup;
            if (updateGroup != null)
            {
                // Counts are queried before the post, so the runnable only reads fields that were
                // already filled in.
                updateGroup.colour1 = app6.database.counts.countColour1(updateGroup.groupId);
                this.group.colour3 = app6.database.counts.countColour3(this.group.groupId);
                this.group.colour2 = app6.database.counts.countColour2(this.group.groupId);
                this.group.colour4 = app6.database.counts.countColour4(this.group.groupId);
                this.group.colour5 = app6.database.summaries.countColour5(this.group.groupId);

                // the summary text is built on the UI thread
                rootView.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The UI work is skipped once the main activity has gone away.
                        if (app6.mainActivity == null) return;
                        try
                        {
                            StringBuilder summary = new StringBuilder();
                            // This builds text such as "Group: Desc\n  'label'\n3 members, 1
                            // place\nExpires: <date>". A count of exactly 1 takes the singular
                            // word, while 0 and any other count take the plural, as in "0
                            // members".
                            summary.append(resources.getString(com.torrenia.mobility.trustedelderlycare.R.string.group)).append(": ").append(group.description).append("\n  '").append(group.label).append("'");

                            summary.append("\n");

                            summary.append((LevActivity_Main.this.app6.isWaiting) ?
                                    String.format(app6.locale, "%d %s", group.colour3, group.colour3 == 1 ? LevActivity_Main.this.resources.getString(com.torrenia.mobility.trustedelderlycare.R.string.user_lc): LevActivity_Main.this.resources.getString(com.torrenia.mobility.trustedelderlycare.R.string.users_lc)) :
                                    String.format(app6.locale, "%d %s", group.colour3, group.colour3 == 1 ? LevActivity_Main.this.resources.getString(com.torrenia.mobility.trustedelderlycare.R.string.member_lc): LevActivity_Main.this.resources.getString(com.torrenia.mobility.trustedelderlycare.R.string.members_lc)));

                            summary.append(", ");

                            summary.append(String.format(LevActivity_Main.this.app6.locale, "%d %s", group.colour5, group.colour5 == 1 ? LevActivity_Main.this.resources.getString(com.torrenia.mobility.trustedelderlycare.R.string.place_lc): LevActivity_Main.this.resources.getString(com.torrenia.mobility.trustedelderlycare.R.string.places_lc)));

                            summary.append("\n");

                            // The result is "expires" only when createdMillis is strictly later
                            // than now. An equal timestamp counts as expired.
                            summary.append((group.timeWindow.createdMillis > dataManager.nowMillis()) ? resources.getString(com.torrenia.mobility.trustedelderlycare.R.string.yesno_expires): resources.getString(com.torrenia.mobility.trustedelderlycare.R.string.yesno_expired))
                                    .append(": ").append(dataManager.formatWithPattern(group.timeWindow.createdMillis, dataManager.chooseDateFormat(group.timeWindow.createdMillis)));

                            groupName.setText(summary.toString());
                            // The same summary is shown in both the drawer entry and the page's
                            // menu panel.
                            group.tabPage.pageHost.menuPanel.summaryText.setText(summary.toString());

                            app6.setToggleText(primaryToggle, group.description);
                            app6.setToggleText(otherToggle, group.description);

                            // The checked state is derived from group.permissions with mask 3583.
                            // This overrides any state left by clicks.
                            trackingButton.setChecked(Lev_ThisApplication.hasFlags(group.permissions, 3583));
                            LevActivity_Main.this.setToggleDrawable(trackingButton, trackingButton.isChecked() ? app6.colorHelper.highlightColor : app6.colorHelper.normalColor);

                            refreshVisibility();
                        }
                        catch (Exception e)
                        {
                            app6.logError(fLogPrefix.concat("vroot.post.run: "), e, null);
                        }
                    }
                });

                // Callers that are about to render everything themselves pass true to avoid a
                // second renderPrivacyAll.
                if (! skipRenderAll)
                {
                    renderPrivacyAll();
                }
            }
        }
    }
}
