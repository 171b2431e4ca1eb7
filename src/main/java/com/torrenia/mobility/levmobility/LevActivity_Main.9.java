package com.torrenia.mobility.levmobility;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.gridlayout.widget.GridLayout;
import androidx.viewpager.widget.ViewPager;

import broadcast.LocalBroadcast;
import app.database.AppLogger;
import app.database.DateUtils;
import graphics.AvatarDrawable;
import app.helpers.LocaleActivity;

import com.google.android.material.navigation.NavigationView;
import com.torrenia.mobility.trustedelderlycare.R;

public class LevActivity_Main extends LocaleActivity {
    public static final int TAG_INDEX;
    public NavigationView menuNavView;
    public ViewPager viewPager;
    public TextView titleText;
    public LinearLayout bottomBar;
    public ToggleButton galleryButton;
    public ToggleButton menuToggle;
    public ToggleButton alarmToggle;
    public TextView statusText;
    public LinearLayout contentLayout;
    public Lev_ThisApplication app6;
    public LocalBroadcast broadcastManager;
    public DateUtils dataManager;
    public DrawerLayout drawerLayout;
    public NavigationView navigationView;
    public DbTmmService pendingTask = null;
    public int currentMenuState = 0;



    public class GroupPageMenu {
        public ToggleButton primaryToggle;
        public boolean expanded;
        public MobilityGroup group;
        public int index;
        public LinearLayout groupLayout;
        public ToggleButton myGroupButton, otherGroupButton;
        public GridLayout buttonGrid;
        public ToggleButton gotoPlaceButton, journeyButton;
        public LinearLayout footerPanel;
        public ToggleButton groupMapButton, addPlaceButton;
        public ToggleButton addMemberButton, displayButton;
        public ToggleButton appAccessButton, sosButton;
        public ToggleButton absTimestampsButton, groupCreditButton;
        public ToggleButton groupEditButton, groupDeleteButton;

        /**
         * Sets owner-dependent visibility first, then rebuilds the grid from it, and sets
         * primaryToggle, which setExpanded needs. Call this before setExpanded, or primaryToggle
         * is still null there.
         */
        public void refreshVisibility() {
            if (group.isOwner) {
                addMemberButton.setVisibility(app6.isDeliveryDriver ? View.GONE : View.VISIBLE);
                displayButton.setVisibility(app6.isDeliveryDriver ? View.GONE : View.VISIBLE);
                groupEditButton.setVisibility(View.VISIBLE);
                if (app6.isDeliveryDriver) {
                    groupDeleteButton.setVisibility(View.GONE);
                } else {
                    // The delete button shows only for an owner who is not a delivery driver, and
                    // only while group.colour4 is at most 1.
                    groupDeleteButton.setVisibility(
                            group.colour4 <= 1
                                    ? View.VISIBLE
                                    : View.GONE);
                }

                myGroupButton.setVisibility(View.VISIBLE);
                otherGroupButton.setVisibility(View.GONE);
                primaryToggle = myGroupButton;
            } else {
                addMemberButton.setVisibility(View.GONE);
                displayButton.setVisibility(View.GONE);
                groupEditButton.setVisibility(View.GONE);
                groupDeleteButton.setVisibility(View.GONE);

                myGroupButton.setVisibility(View.GONE);
                otherGroupButton.setVisibility(View.VISIBLE);
                primaryToggle = otherGroupButton;
            }

            // Must run after the visibility calls above, because refreshButtons adds to the grid
            // only the buttons that are VISIBLE now.
            refreshButtons();

            // Apply the same owner-dependent visibility to the group page's filter section
            GroupPageHolder.PageViews R = group.tabPage.groupRenderer.filtersSection;
            if (R.renderer.appState) {
                // cardsToggle is hidden in both branches.
                R.parentView.cardsSection.cardsToggle
                        .setVisibility(View.GONE);
                R.addMemberButton.setVisibility(R.parentView.app.isDeliveryDriver ? View.GONE : View.VISIBLE);
                R.checkToggle.setVisibility(R.parentView.app.isDeliveryDriver ? View.GONE : View.VISIBLE);
                R.groupEditButton.setVisibility(View.VISIBLE);
                if (R.parentView.app.isDeliveryDriver) {
                    R.groupDeleteButton.setVisibility(View.GONE);
                } else {
                    R.groupDeleteButton.setVisibility(View.VISIBLE);
                }


            } else {
                R.parentView.cardsSection.cardsToggle.setVisibility(View.GONE);
                R.addMemberButton.setVisibility(View.GONE);
                R.checkToggle.setVisibility(View.GONE);
                R.groupEditButton.setVisibility(View.GONE);
                R.groupDeleteButton.setVisibility(View.GONE);
            }

            // A view can have only one parent, and adding a button still attached to the grid
            // throws. Clearing first lets this method run any number of times. Hidden buttons get
            // no cell, so visible ones close up without gaps, in the order listed.
            R.gridLayout.removeAllViews();
            if (R.menuBackButton.getVisibility() == View.VISIBLE) R.gridLayout.addView(R.menuBackButton);
            if (R.addMemberButton.getVisibility() == View.VISIBLE) R.gridLayout.addView(R.addMemberButton);
            if (R.checkToggle.getVisibility() == View.VISIBLE) R.gridLayout.addView(R.checkToggle);
            if (R.addPlaceButton.getVisibility() == View.VISIBLE) R.gridLayout.addView(R.addPlaceButton);
            if (R.groupMapButton.getVisibility() == View.VISIBLE) R.gridLayout.addView(R.groupMapButton);
            if (R.selectToggle.getVisibility() == View.VISIBLE) R.gridLayout.addView(R.selectToggle);
            if (R.settingToggleY.getVisibility() == View.VISIBLE) R.gridLayout.addView(R.settingToggleY);
            if (R.absTimestampsButton.getVisibility() == View.VISIBLE) R.gridLayout.addView(R.absTimestampsButton);
            if (R.groupCreditButton.getVisibility() == View.VISIBLE) R.gridLayout.addView(R.groupCreditButton);
            if (R.groupEditButton.getVisibility() == View.VISIBLE) R.gridLayout.addView(R.groupEditButton);
            if (R.groupDeleteButton.getVisibility() == View.VISIBLE) R.gridLayout.addView(R.groupDeleteButton);


            // These two are added whatever their visibility and always come last.
            R.gridLayout.addView(R.mainMenuButton);
            R.gridLayout.addView(R.allGroupsButton);
        }

        /**
         * Shows or hides the group body and footer together and keeps both header toggles' checked
         * state equal to expanded. Checking the hidden toggle too keeps it right if ownership
         * changes later.
         */
        public void setExpanded(boolean expanded) {
            this.expanded = expanded;
            int visibility = expanded ? View.VISIBLE : View.GONE;
            groupLayout.setVisibility(visibility);
            footerPanel.setVisibility(visibility);


            myGroupButton.setChecked(this.expanded);
            otherGroupButton.setChecked(this.expanded);
            primaryToggle.setChecked(this.expanded);

        }

        /**
         * Rebuilds the grid in a fixed order from current visibility. It clears the grid first for
         * the same single-parent reason as the filter grid above.
         */
        public void refreshButtons() {
            buttonGrid.removeAllViews();

            if (addMemberButton.getVisibility() == View.VISIBLE) buttonGrid.addView(addMemberButton);
            if (displayButton.getVisibility() == View.VISIBLE) buttonGrid.addView(displayButton);
            if (addPlaceButton.getVisibility() == View.VISIBLE) buttonGrid.addView(addPlaceButton);
            if (groupMapButton.getVisibility() == View.VISIBLE) buttonGrid.addView(groupMapButton);
            if (appAccessButton.getVisibility()== View.VISIBLE) buttonGrid.addView(appAccessButton);
            if (sosButton.getVisibility()== View.VISIBLE) buttonGrid.addView(sosButton);

            if (absTimestampsButton.getVisibility()== View.VISIBLE) buttonGrid.addView(absTimestampsButton);
            if (groupCreditButton.getVisibility() == View.VISIBLE) buttonGrid.addView(groupCreditButton);

            if (groupEditButton.getVisibility() == View.VISIBLE) buttonGrid.addView(groupEditButton);
            if (groupDeleteButton.getVisibility() == View.VISIBLE) buttonGrid.addView(groupDeleteButton);

        }
    }


    public class GroupPageHeader {
        public ToggleButton selectedButton;
        /**
         * Evaluates to "LevActivity_Main.GroupPageMenuHeader: ". It is the key every click on this
         * header is logged under.
         */
        public final String key = String.format("%s.GroupPageMenuHeader: ", "LevActivity_Main");
        public boolean checked = false;
        public int flags;
        public ViewGroup container;
        public MobilityGroup group;
        public LinearLayout headerLayout;
        public ToggleButton myGroupToggle, otherGroupToggle;
        public ToggleButton resetToggle, menuToggle;
        public TextView flagLabel1, flagLabel2, flagLabel3, flagLabel4;
        public TextView flagLabel5, flagLabel8;
        public TextView appText, batteryText, displayText;
        public TextView appAccessPinText, flagLabel11;

        public GroupPageHeader(int flags, boolean isProtectedAccess, ViewGroup container, MobilityGroup G) {
            LayoutInflater inflater = LayoutInflater.from(context);

            this.flags = flags;
            this.container = container;
            this.group = G;


            // Inflated with no root, so the root's layout_* attributes are ignored until it is
            // added to container at the end.
            LinearLayout EL = (LinearLayout) inflater.inflate(R.layout.group_page_menuheader, null);
            headerLayout = (LinearLayout) EL.findViewById(R.id.llGroupPageMenuHeader);
            // Lets code that holds only the view find this header again.
            headerLayout.setTag(this);
            headerLayout.setBackgroundColor(G.tabPage.backgroundColour);

            myGroupToggle = EL.findViewById(R.id.tbMyGroupPage);
            otherGroupToggle = EL.findViewById(R.id.tbOtherGroupPage);

            resetToggle = EL.findViewById(R.id.tbTracking);
            menuToggle = EL.findViewById(R.id.tbMenu);

            flagLabel1 = EL.findViewById(R.id.txtPrivacyTheseSettings);
            flagLabel2 = EL.findViewById(R.id.txtPrivacyHeartbeat);
            flagLabel3 = EL.findViewById(R.id.txtPrivacyLocation);
            flagLabel4 = EL.findViewById(R.id.txtPrivacyPlace);

            flagLabel5 = EL.findViewById(R.id.txtPrivacyWifi);
            appText = EL.findViewById(R.id.txtPrivacyApp);
            batteryText = EL.findViewById(R.id.txtPrivacyBattery);
            flagLabel8 = EL.findViewById(R.id.txtPrivacyMotion);

            displayText= EL.findViewById(R.id.txtPrivacyDisplay);
            appAccessPinText= EL.findViewById(R.id.txtPrivacyAppAccessPIN);
            flagLabel11 = EL.findViewById(R.id.txtPrivacySOS);

            // Must come before updateIcon, which reads isOwner to choose the visible toggle and
            // the default icon.
            G.isOwner = isProtectedAccess;
            updateIcon();

            refreshGroup(group, false);
            resetToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app6.logEvent(key,"pressed tbTracking",AppLogger.EVENT_TYPE,R.id.tbTracking);
                    // The toggle is reset at once, so it acts as a push button and never stays
                    // checked.
                    resetToggle.setChecked(false);
                    new PrivacySettingsDialog(app6.mainActivity, group);
                }
            });

            menuToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app6.logEvent(key,"pressed tbMenu",AppLogger.EVENT_TYPE,R.id.tbMenu);

                    menuToggle.setChecked(false);
                    drawerLayout.c(false);
                    // Reads flags at click time, not when the listener was made, so a later change
                    // to flags changes which page opens.
                    setCurrentPage(GroupPageHeader.this.flags);
                    drawerLayout.o(menuNavView, true);
                }
            });
            myGroupToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app6.logEvent(key,"pressed tbMyGroupPage",AppLogger.EVENT_TYPE,R.id.tbMyGroupPage);
                    // Forced back on, because a plain click on a checked ToggleButton would turn
                    // it off.
                    myGroupToggle.setChecked(true);
                    drawerLayout.c(false);
                    setCurrentPage(GroupPageHeader.this.flags);
                }
            });
            otherGroupToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app6.logEvent(key,"pressed tbOtherGroupPage",AppLogger.EVENT_TYPE,R.id.tbOtherGroupPage);
                    otherGroupToggle.setChecked(true);
                    drawerLayout.c(false);
                    setCurrentPage(GroupPageHeader.this.flags);
                }
            });

            this.container.addView(EL);
        }

        public void updateIcon() {
            Lev_ThisApplication application = app6;
            // Density scales 32 dp to pixels, with the fraction truncated. For example, 2.0 gives
            // 64 and 1.33 gives 42 (42.56).
            int iconSize = (int)(application.displayMetrics.density * 32.0F);
            AppState app = application.colorHelper;
            DatabaseHelper.GroupTable.GroupData data = this.group.groupRow;
            // The default icon also depends on ownership, so updateIcon must run again whenever
            // isOwner changes.
            int defaultResource = this.group.isOwner ? R.drawable.house1_24 : R.drawable.house2_24;
            AvatarDrawable drawable = app.getGroupIconDrawable(data.iconName, data.colourA, data.colourB, iconSize, defaultResource);
            if (this.group.isOwner) {
                app6.setToggleIcon(this.myGroupToggle, drawable);
                this.myGroupToggle.setVisibility(View.VISIBLE);
                this.otherGroupToggle.setVisibility(View.GONE);
                this.selectedButton = this.myGroupToggle;
            } else {
                app6.setToggleIcon(this.otherGroupToggle, drawable);
                this.myGroupToggle.setVisibility(View.GONE);
                this.otherGroupToggle.setVisibility(View.VISIBLE);
                this.selectedButton = this.otherGroupToggle;
            }
        }

    }


}
