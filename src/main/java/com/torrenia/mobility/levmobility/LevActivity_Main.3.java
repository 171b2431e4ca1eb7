package com.torrenia.mobility.levmobility;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertController;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import app.database.DateUtils;
import app.database.RepeatingTimer;
import helpers.ContextHolder;
import helpers.LayoutDialog;
import app.helpers.LocaleActivity;
import com.google.android.material.navigation.NavigationView;
import java.util.ArrayList;
import java.util.List;

public class LevActivity_Main extends LocaleActivity
{


    public PageAdapter pagerAdapter;

    public ViewPager
                        viewPager;

    public TextView     countText,
                        memberText,
                        eventText,
                        groupNameText,
                        headerText,
                        statusText2,
                        statusText
                        ;

    public ToggleButton alarmToggle,
                        gpsToggle,
                        callToggle,
                        alertsToggle,
                        bluetoothToggle,
                        groupSwitchButton,
                        editButton,
                        fabHelpToggle,
                        eventAlertToggle
                        ;


    public LinearLayout bottomBar;
    public NavigationView menuNavView;
    public Toast        toast;
    public LinearLayout
                        fabRefreshLayout;

    public ProgressDialog
                        progressDialog = null;

    public MobilityGroup
                        currentGroup
                        ;

    public String  selectedGroupId = "0";

    public int      lastPage = 0,
                    currentPage = 0,
                    firstPageIndex  =0,
                    currentMenuState= 0,
                    firstGroupIndex = 0,
                    lastPageIndex   = 0
                    ;
    public LinearLayout
                    contentLayout;
    public NavigationView
                    navigationView;
    public DrawerLayout
                    drawerLayout
            ;

    public DateUtils
                    dataManager;

    public Lev_ThisApplication app6;

    public LevDbSync groupRequest = null;

    public List<MobilityGroup>
                    groups;

    public RepeatingTimer
                        dialog = null;

    // runs the worker task on a new background thread
    public Runnable startWorkerRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Every run starts its own thread, so repeated runs can overlap.
            new Thread(workerRunnable).start();
        }
    };


    /**
     * fragments and titles are parallel lists indexed by page, so add to both together. The page
     * count comes from fragments only.
     */
    public static class PageAdapter extends androidx.fragment.app.i0_2
    {
        public final List<Fragment> fragments = new ArrayList<>();
        public final List<String> titles = new ArrayList<>();

        public PageAdapter(FragmentManager fm)
        {
            super(fm);
        }

        public Fragment getItem(int position)
        {
            // A position outside the added pages throws IndexOutOfBoundsException.
            return fragments.get(position);
        }

        @Override
        public int getCount()
        {
            return fragments.size();
        }

    }


    public final void setupViewPager()
    {
        String  flog =  String.format("%s.setupViewPager: ", "LevActivity_Main");


        try
        {
            app6.newGroupFragment = new NewGroupFragment();

            currentPage = 0;

            pagerAdapter = new PageAdapter(getSupportFragmentManager());

            firstPageIndex = currentPage;

            // There's only one menu page, for new group applications
            pagerAdapter.fragments.add(app6.newGroupFragment);
            pagerAdapter.titles.add("New_Group");
            currentMenuState = currentPage = pagerAdapter.fragments.size()-1;

            // Group pages start right after the single menu page. currentMenuState is 0,
            // firstGroupIndex becomes 1 and lastPageIndex starts at 0, so the loop gives group ii
            // page ii+1. With 3 groups, lastPageIndex ends at 3.
            lastPageIndex = (firstGroupIndex = currentMenuState + 1) - 1;

            Integer selectedPage = null;

            // refresh groups
            int     cnt = groups.size();
            boolean f   = (cnt > 0);
            if (f)
            {
                // The default start page is the first group page when any group exists. It is also
                // the default passed when reading the saved position below.
                currentPage += 1;
                prepareGroupPages();
                fabRefreshLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                // With no groups, the refresh button is removed from the layout.
                fabRefreshLayout.setVisibility(View.GONE);
            }

            for (int ii = 0; ii < cnt; ii++)
            {
                lastPageIndex += 1;
                MobilityGroup   grp = groups.get(ii);

                grp.pageHeader = new GroupPageHeader(lastPageIndex, grp.isMyGroup, bottomBar, grp);
                grp.pageMenu   = new GroupPageMenu(lastPageIndex, grp.isMyGroup, contentLayout, grp);

                pagerAdapter.fragments.add(grp.fragment);
                pagerAdapter.titles.add(grp.name);
                pagerAdapter.fragments.size();

                // Records the page of the group named by pendingGroupId. If several groups match,
                // the last one wins.
                if (app6.pendingGroupId == grp.id.longValue())
                {
                    lastPage = lastPageIndex;
                }

                // This applies once, because newGroupId is cleared on the first match. The group's
                // local history, place and member rows are deleted, and the places sync time and
                // fragment refresh time are zeroed.
                if ((app6.newGroupId != null) && (app6.newGroupId.longValue() == grp.id.longValue()))
                {
                    selectedPage        = lastPageIndex;
                    app6.newGroupId     = null;

                // delete old records
                    int GRId = grp.id.intValue();

                        // The filters are formatted with app6.locale, which also decides the
                        // digits %d produces for the id.
                        app6.database.historyTable.delete(String.format(app6.locale,
                                "RegGroupID = %d", GRId));
                        app6.database.placesTable.delete(String.format(app6.locale,
                                "RegGroupID = %d", GRId));

                        app6.database.placesTable.lastSyncTime = 0L;

                        app6.database.membersTable.delete(String.format(app6.locale,
                                "RegGroupID = %d", GRId));

                    grp.fragment.refreshTime = 0L;

                }

            }

            // Hidden with fewer than two groups, but INVISIBLE keeps its layout space.
            groupSwitchButton.setVisibility((cnt <= 1)?View.INVISIBLE:View.VISIBLE);


            // Uses the page recorded for pendingGroupId in the loop. Otherwise it reads the saved
            // position, which defaults to the first group page, or 0 with no groups.
            if (app6.pendingGroupId>0 && lastPage > 0)
            {
                currentPage = lastPage;
            }
            else
            {
                currentPage = app6.getPrefInt(
                            "PagePosCurrent", currentPage);
            }

             if ((lastPageIndex > currentMenuState) && (currentPage==currentMenuState))
             {
                // A saved position on the menu page moves to the last group page whenever group
                // pages exist. For example, saved 0 with 3 groups gives page 3.
                currentPage =  lastPageIndex;
             }

             // clamp to the last page
             if (currentPage > lastPageIndex)
             {
                 // A saved position can exceed the page count after groups are removed. For
                 // example, saved 5 with 3 groups becomes 3; with no groups, any positive position
                 // becomes 0.
                 currentPage =lastPageIndex;
             }

            // A group matched by newGroupId takes priority over both the pending page and the
            // saved position.
            if (selectedPage != null)
                   currentPage = selectedPage;

           if (app6.isSoundEnabled)
           {
               if (currentMenuState + 1 == lastPageIndex)
               {
                   // With sound enabled and exactly one group page, start on the menu page. This
                   // runs last, so it overrides the pending, saved and newly selected page.
                   this.currentPage =  currentMenuState;
               }
           }


            // The adapter is set before the listener below is added, so any selection reported
            // while setting it does not reach that listener. The start page is applied by the
            // posted task.
            viewPager.setAdapter(pagerAdapter);

            ViewPager.OnPageChangeListener vChangeListener =
                    new ViewPager.OnPageChangeListener()
                    {
                // This method will be invoked when a new page becomes selected.
                @Override
                public void onPageSelected(int position)
                {
                    currentPage = position;
                    // commit() writes synchronously, so the position is stored before the rest of
                    // the handler runs. setupViewPager reads it back as PagePosCurrent.
                    app6.prefs.edit().putInt("PagePosCurrent", currentPage).commit();

                    // mark the menu entries of the selected page as checked
                    String  flogMenu = String.format("%s.SelectCurrentPageMenu: ", "LevActivity_Main");
                    try
                    {
                        int count = bottomBar.getChildCount();
                        for (int ii = 0; ii < count; ii++)
                        {
                            View view = bottomBar.getChildAt(ii);
                            if (view != null)
                            {
                                // Every bottomBar child must carry its GroupPageHeader as its tag.
                                // A missing or different tag throws, and the catch below then
                                // skips the remaining children and all of contentLayout.
                                GroupPageHeader element = (GroupPageHeader) view.getTag();

                                if (currentPage == element.pageIndex)
                                {
                                    element.selected = true;
                                    element.menuToggle.setChecked(true);
                                    element.iconToggle.setChecked(element.selected);
                                    element.labelToggle.setChecked(element.selected);
                                    navigationView.scrollTo(0, 0);
                                }
                                else
                                {
                                    element.selected = false;
                                    element.menuToggle.setChecked(false);
                                    element.iconToggle.setChecked(element.selected);
                                    element.labelToggle.setChecked(element.selected);
                                }
                            }
                        }

                        count = contentLayout.getChildCount();
                        for (int ii = 0; ii < count; ii++)
                        {
                            View view = contentLayout.getChildAt(ii);
                            if (view != null)
                            {
                                // Likewise, every contentLayout child must carry its GroupPageMenu
                                // as its tag.
                                GroupPageMenu element2 = (GroupPageMenu) view.getTag();

                                if (currentPage == element2.pageIndex)
                                {
                                    element2.setExpanded(true);
                                    menuNavView.scrollTo(0, 0);
                                }
                                else
                                {
                                    element2.setExpanded(false);
                                }
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        app6.logError(flogMenu, e, null);
                    }

                        if ((position==0))
                        {
                            // Page 0 is the new group page, where the group-only controls are
                            // hidden.
                            alarmToggle.setVisibility(View.GONE);

                            gpsToggle.setVisibility(View.GONE);
                            statusText2.setVisibility(View.GONE);
                            countText.setVisibility(View.GONE);

                            // set next page hint image on new group page
                            // to follow last page of current menu

                            if (position < lastPageIndex)
                            {
                            // Every page after 0 must be a TabPageGroupFragment. The hint takes
                            // the colour and arrow of page 1.
                            TabPageGroupFragment nextTab = (TabPageGroupFragment) (pagerAdapter.getItem(position + 1));

                            app6.newGroupFragment.nextGroupPageLayout.setBackgroundColor(nextTab.themeColour.intValue());
                            // In both branches the hint layout stays hidden; only its colour and
                            // arrow change.
                            app6.newGroupFragment.nextGroupPageLayout.setVisibility(View.GONE );
                            TextView tvButton = app6.newGroupFragment.nextGroupPageToggle;

                                Drawable    arrow   = nextTab.groupInfo.isMyGroup
                                            ?   app6.theme.nextMyGroupArrow
                                            :   app6.theme.nextGroupArrow
                                            ;
                                Drawable[] cdl = tvButton.getCompoundDrawables();

                            // Only the right-hand compound drawable, index 2, is replaced; the
                            // left, top and bottom ones are kept.
                            tvButton.setCompoundDrawablesWithIntrinsicBounds
                                        (cdl[0], cdl[1], arrow, cdl[3]);
                            }
                            else
                            {
                            // With no group pages, the hint gets the new group colour and the
                            // no-next-page arrow.
                            app6.newGroupFragment.nextGroupPageLayout.setBackgroundColor(
                                    app6.theme.newGroupPageColour);
                            app6.newGroupFragment.nextGroupPageLayout.setVisibility(View.GONE );
                            TextView tvButton = app6.newGroupFragment.nextGroupPageToggle;
                            Drawable arrow    = app6.theme.noNextPageArrow;
                            Drawable[] cdl = tvButton.getCompoundDrawables();
                            tvButton.setCompoundDrawablesWithIntrinsicBounds
                                    (cdl[0], cdl[1], arrow, cdl[3]);
                            }

                        }

                        if (position >= 1)
                        {

                            // Selecting any group page stops the SOS when sound is enabled.
                            if (app6.isSoundEnabled) app6.mainActivity.stopSos();
                            // The alarm toggle is shown only when background use is not allowed.
                            alarmToggle.setVisibility((app6.isBackgroundAllowed) ? View.GONE: View.VISIBLE);


                            // other than new group page - MY_GROUP, Friends...

                            final TabPageGroupFragment   fGroupFragment
                                    = (TabPageGroupFragment)
                                                   pagerAdapter.fragments.get(position);

                                // currentGroup follows the selected page. The gps toggle then
                                // mirrors that group's location toggle text, colour and checked
                                // state.
                                TabPageGroupFragment groupFragment =
                                        (currentGroup = fGroupFragment.groupInfo).fragment;

                                groupFragment.refreshCounter(groupFragment);

                                gpsToggle.setTextOff  (currentGroup.fragment.locationToggle.getTextOff());
                                gpsToggle.setTextColor(currentGroup.fragment.locationToggle.getCurrentTextColor());
                                gpsToggle.setChecked  (currentGroup.fragment.locationToggle.isChecked());
                                gpsToggle.setVisibility(View.VISIBLE);
                                gpsToggle.invalidate();

                                statusText2.setVisibility(View.GONE);
                                countText.setVisibility(View.GONE);

                                fGroupFragment.refreshGroupHighlight();

                            // active is a one-shot flag. The first selection after it is set calls
                            // refreshLayout(true); later selections call refreshLayout(false).
                            if (fGroupFragment.active)
                            {
                                fGroupFragment.active = false;
                                fGroupFragment.refreshLayout(true);
                            }
                            else
                            {
                                fGroupFragment.refreshLayout(false);
                            }

                            // The group's menu footer is visible only while the fragment is
                            // redrawing places.
                            currentGroup.pageMenu.footerPanel.setVisibility((fGroupFragment.isRedrawingPlaces?View.VISIBLE:View.GONE));

                            if (app6.settings.showTipMenu)
                            {
                                if (app6.tipMenu == null)
                                {
                                    new Dialog_TipMenu();
                                }

                                if (currentPage > currentMenuState)
                                {
                                    showTipMenu(app6.tipMenu, currentGroup);
                                }
                            }

                            // page of the group that was pending when the app was paused
                            if (app6.pendingGroupId == fGroupFragment.groupInfo.id.longValue())
                            {
                                // Handled once, since isPaused and pendingGroupId are cleared
                                // here. The my-group click fires only while lastPage is still set,
                                // and that clears it too.
                                if (app6.isPaused)
                                {
                                    app6.isPaused       = false;
                                    app6.pendingGroupId = 0L;

                                    if (app6.mainActivity.lastPage > 0)
                                    {
                                        app6.mainActivity.lastPage = 0;

                                        fGroupFragment.groupPanel.groupMenu.myGroupButton.performClick();
                                    }
                                }

                            }

                        }

                        // set current page fab-switch icon
                        if (    (app6.isBackgroundAllowed)
                            &&  (currentPage > currentMenuState))
                        {
                            // The background gps drawable and the event text apply only to group
                            // pages when background use is allowed. The menu page always gets the
                            // plain drawable.
                            eventText.setVisibility(View.VISIBLE);
                            app6.theme.setToggleDrawable(gpsToggle, app6.theme.gpsToggleBackgroundDrawable);
                        }
                        else
                        {
                            eventText.setVisibility(View.GONE);
                            app6.theme.setToggleDrawable(gpsToggle, app6.theme.gpsToggleDrawable);

                        }

                        showHideAlertFab(false);
                }

                // This method will be invoked when the current page is scrolled
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
                {
                }

                // Called once the scroll state changes
                @Override
                public void onPageScrollStateChanged(int state)
                {
                }
            };

            if (viewPager.mOnPageChangeListeners == null) {
                // The listener list is created lazily, so it must exist before adding to it.
                viewPager.mOnPageChangeListeners = new ArrayList<>();
            }
            viewPager.mOnPageChangeListeners.add(vChangeListener);


            rootToggle.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The task runs after setupViewPager returns and does nothing if the
                            // main activity was cleared meanwhile.
                            if (app6.mainActivity == null) return;

                            try
                            {
                                setCurrentPage(currentPage);

                                boolean showMenu  = app6.getPrefBool("tbShowRHMenuOnStartup", false);
                                boolean vibrate   = app6.isVibrateEnabled;
                                // Vibrate mode never opens the drawer at startup.
                                if (vibrate)
                                {
                                    showMenu = false;
                                }

                                boolean clickToggle;
                                boolean requestConsent;

                                // Applies only with group pages and startTimeMs still 0. Both
                                // branches suppress the startup drawer, so the drawer can open
                                // only when there are no group pages or startTimeMs is nonzero.
                                if (    (lastPageIndex > currentMenuState)
                                     && (app6.startTimeMs == 0L))
                                {
                                    // With a current group, the choice follows isMyGroup; before
                                    // any group page is selected, it follows vibrate or sound
                                    // mode. The first case requests consent, the second clicks the
                                    // bluetooth toggle.
                                    if (    (currentGroup != null)
                                            ?   currentGroup.isMyGroup
                                            :   (vibrate || app6.isSoundEnabled))
                                    {
                                        showMenu       = false;
                                        clickToggle    = false;
                                        requestConsent = true;
                                    }
                                    else
                                    {
                                        showMenu       = false;
                                        clickToggle    = true;
                                        requestConsent = false;
                                    }
                                }
                                else
                                {
                                    clickToggle    = false;
                                    requestConsent = false;
                                }


                                if (showMenu)
                                {
                                    app6.mainActivity.drawerLayout.openDrawer(app6.mainActivity.menuNavView, true);
                                }

                                if (clickToggle)
                                {
                                    // performClick runs the toggle's own click handler. Monitoring
                                    // is switched on only if the service monitor exists.
                                    app6.mainActivity.bluetoothToggle.performClick();
                                    LevService_Monitor monitor = app6.serviceMonitor;
                                    if (monitor != null) monitor.setMonitoring(true);
                                }

                                if (requestConsent)
                                {

                                    // Consent and the toggle state are set before the system
                                    // prompt, whatever the user then answers.
                                    app6.setLocationConsent(flog, true);
                                    bluetoothToggle.setChecked(true);
                                    app6.setToggleIcon(bluetoothToggle);


                                    // This request code comes back in the activity's permission
                                    // result callback.
                                    final int FINE_LOCATION_REQUEST = 120;

                                    // Runtime location permission exists only from API 23, so
                                    // older devices skip the request. Fine and coarse location are
                                    // asked for together.
                                    if (    (Build.VERSION.SDK_INT >= 23)
                                         && (w.a_2.a(app6.getApplicationContext(),
                                                    "android.permission.ACCESS_FINE_LOCATION") != 0))
                                    {
                                        // Permission not granted. Request it from the user.
                                        ActivityCompat.requestPermissions(app6.activity,
                                                new String[]{"android.permission.ACCESS_FINE_LOCATION",
                                                        "android.permission.ACCESS_COARSE_LOCATION"},
                                                FINE_LOCATION_REQUEST);

                                        // Check if the activity should show the request rationale.
                                        ActivityCompat.shouldShowRequestPermissionRationale(app6.activity,
                                                "android.permission.ACCESS_FINE_LOCATION");
                                    }

                                }
                            }

                            catch (Exception e)
                            {
                                app6.logError(
                                        flog + "vroot.post.run: ", e, null);
                            }
                        }
                    }
            );


        }
        catch (Exception e)
        {
            e.printStackTrace();
        }


    }


    // builds and shows the tip menu dialog for the selected group page
    private void showTipMenu(Dialog_TipMenu tipMenu, MobilityGroup tipGroup)
    {
        boolean isMyGroup = tipGroup.isMyGroup;
        String  flogTip   = "Dialog_TipMenu".concat(".showDialog: ");
        tipMenu.group = tipGroup;

        // No dialog is built while the group's fragment is not redrawing places. tipMenu.group is
        // already set in either case.
        if (!tipGroup.fragment.isRedrawingPlaces)
        {
            return;
        }

        tipMenu.resources = (tipMenu.context = ContextHolder.context).getResources();
        LayoutDialog layoutDialog = new LayoutDialog(tipMenu.app.mainActivity,
                com.torrenia.mobility.trustedelderlycare.R.layout.dialog_tip_menu);
        tipMenu.dialog = layoutDialog;
        View tipView = layoutDialog.view;
        AlertDialog.Builder builder = layoutDialog.builder;
        AlertController.AlertParams params = builder.P;
        params.d = null;
        params.o = tipView;
        builder.d(null, new TipMenuPositiveListener(tipMenu));
        builder.b(null, new TipMenuNegativeListener(tipMenu));
        builder.c(null, new TipMenuNeutralListener(tipMenu));
        layoutDialog.dialog = builder.a();
        tipMenu.dialog.show();
        tipMenu.contentLayout = tipMenu.tipMenuLayout =
                (LinearLayout) tipView.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.llTipMenu);
        tipMenu.dialog.setCallback(null);
        tipMenu.tipMenuLayout.setTag(tipMenu);
        ((TextView) tipView.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tvTitleText))
                .setText("Tip Menu");
        ((LinearLayout) tipView.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.llTitleRow))
                .setOnClickListener(new TipMenuTitleRowListener(tipMenu));
        tipMenu.tipText = (TextView) tipView.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.txtTip);
        tipMenu.myGroupPageButton = (ToggleButton) tipView.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbMyGroupPage);
        tipMenu.groupNameText = (TextView) tipView.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.txtGroupName);
        tipMenu.otherGroupPageButton = (ToggleButton) tipView.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbOtherGroupPage);
        tipMenu.trackingButton = (ToggleButton) tipView.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbTracking);
        tipMenu.gotoPlaceButton = (ToggleButton) tipView.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbGotoPlace);
        tipMenu.journeyButton = (ToggleButton) tipView.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbJourney);
        tipMenu.menuButton = (ToggleButton) tipView.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbMenu);
        tipMenu.siteMapButton = (ToggleButton) tipView.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbSiteMap);
        tipMenu.menuLayout = (LinearLayout) tipView.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.llMenu);
        tipMenu.groupMapButton = (ToggleButton) tipView.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbGroupMap);
        (tipMenu.addPlaceButton = (ToggleButton) tipView.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbAddPlace))
                .setVisibility(tipMenu.app.isPersonalMode && !tipGroup.isMyGroup ? View.GONE : View.VISIBLE);
        (tipMenu.addMemberButton = (ToggleButton) tipView.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbAddMember))
                .setVisibility(tipMenu.app.isPersonalMode ? View.GONE : View.VISIBLE);
        (tipMenu.inviteButton = (ToggleButton) tipView.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbInvite))
                .setVisibility(tipMenu.app.isPersonalMode ? View.GONE : View.VISIBLE);
        tipMenu.app.setToggleText(tipMenu.addMemberButton,
                tipMenu.resources.getString(tipMenu.app.useUserLabels
                        ? com.torrenia.mobility.trustedelderlycare.R.string.menu_adduser
                        : com.torrenia.mobility.trustedelderlycare.R.string.menu_addmember));
        tipMenu.app.setToggleText(tipMenu.inviteButton,
                tipMenu.resources.getString(tipMenu.app.useUserLabels
                        ? com.torrenia.mobility.trustedelderlycare.R.string.member_menu_invite_user
                        : com.torrenia.mobility.trustedelderlycare.R.string.member_menu_invite));
        tipMenu.viewModeButton = (ToggleButton) tipView.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbViewMode);
        tipMenu.showAbsTimestampsButton = (ToggleButton) tipView.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbShowAbsTimestamps);
        (tipMenu.groupCreditButton = (ToggleButton) tipView.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbGroupCredit))
                .setVisibility(tipMenu.app.isPersonalMode ? View.GONE : View.VISIBLE);
        tipMenu.groupEditButton = (ToggleButton) tipView.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbGroupEdit);
        tipMenu.memberMeEditButton = (ToggleButton) tipView.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbMemberMeEdit);
        ToggleButton joinButton = tipMenu.joinGroupButton =
                (ToggleButton) tipView.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.tbJoinGroup);
        tipMenu.app.setToggleText(joinButton,
                tipMenu.resources.getString(com.torrenia.mobility.trustedelderlycare.R.string.menu_joingroup));
        (tipMenu.showTipMenuCheck = (CheckBox) tipView.findViewById(com.torrenia.mobility.trustedelderlycare.R.id.cbShowTipMenu))
                .setOnClickListener(new TipMenuShowTipListener(tipMenu, flogTip));
        // The checkbox mirrors showTipMenu, which also decides whether onPageSelected opens this
        // menu.
        tipMenu.showTipMenuCheck.setChecked(tipMenu.app.settings.showTipMenu);
        tipMenu.group = tipGroup;
        tipMenu.contentLayout.post(new TipMenuLayoutRunnable(tipMenu));
        tipMenu.app.mainActivity.onTipMenuShown();
        // isMyGroup is written back from the value read on entry, and the page-button choice below
        // uses that same value.
        tipMenu.group.isMyGroup = isMyGroup;

        // only one of the two group page buttons is shown
        ToggleButton pageButton;
        if (isMyGroup)
        {
            tipMenu.myGroupPageButton.setVisibility(View.VISIBLE);
            tipMenu.otherGroupPageButton.setVisibility(View.GONE);
            pageButton = tipMenu.myGroupPageButton;
        }
        else
        {
            tipMenu.myGroupPageButton.setVisibility(View.GONE);
            tipMenu.otherGroupPageButton.setVisibility(View.VISIBLE);
            pageButton = tipMenu.otherGroupPageButton;
        }
        tipMenu.groupPageButton = pageButton;

        tipMenu.memberMeEditButton.setOnClickListener(new TipMenuMemberMeEditListener(tipMenu, flogTip));
        tipMenu.groupEditButton.setOnClickListener(new TipMenuGroupEditListener(tipMenu, flogTip));
        tipMenu.groupCreditButton.setOnClickListener(new TipMenuGroupCreditListener(tipMenu, flogTip));
        tipMenu.showAbsTimestampsButton.setOnClickListener(new TipMenuShowAbsTimestampsListener(tipMenu, flogTip));
        tipMenu.viewModeButton.setOnClickListener(new TipMenuViewModeListener(tipMenu, flogTip));
        tipMenu.addMemberButton.setOnClickListener(new TipMenuAddMemberListener(tipMenu, flogTip));
        tipMenu.inviteButton.setOnClickListener(new TipMenuInviteListener(tipMenu, flogTip));
        tipMenu.groupMapButton.setOnClickListener(new TipMenuGroupMapListener(tipMenu, flogTip));
        tipMenu.addPlaceButton.setOnClickListener(new TipMenuAddPlaceListener(tipMenu, flogTip));
        tipMenu.journeyButton.setOnClickListener(new TipMenuJourneyListener(tipMenu, flogTip));
        tipMenu.gotoPlaceButton.setOnClickListener(new TipMenuGotoPlaceListener(tipMenu, flogTip));
        tipMenu.trackingButton.setOnClickListener(new TipMenuTrackingListener(tipMenu, flogTip));
        tipMenu.menuButton.setOnClickListener(new TipMenuMenuListener(tipMenu, flogTip));
        tipMenu.siteMapButton.setOnClickListener(new TipMenuSiteMapListener(tipMenu, flogTip));
        tipMenu.myGroupPageButton.setOnClickListener(new TipMenuMyGroupPageListener(tipMenu, flogTip));
        tipMenu.otherGroupPageButton.setOnClickListener(new TipMenuOtherGroupPageListener(tipMenu, flogTip));
        tipMenu.joinGroupButton.setOnClickListener(new TipMenuJoinGroupListener(tipMenu, flogTip));

        // group statistics used to choose the tips
        tipMenu.group.activeCount   = tipMenu.app.database.membersTable.countActive(tipMenu.group.id).intValue();
        // Each count is unboxed with intValue(), so the table calls must not return null.
        tipMenu.group.trackingCount = tipMenu.app.database.membersTable.countTracking(tipMenu.group.id).intValue();
        tipMenu.group.pendingCount  = tipMenu.app.database.membersTable.countPending(tipMenu.group.id).intValue();
        tipMenu.group.memberCount   = tipMenu.app.database.membersTable.countMembers(tipMenu.group.id).intValue();
        tipMenu.group.placeCount    = tipMenu.app.database.placesTable.countPlaces(tipMenu.group.id).intValue();

        // Finds the current user's own member row in this group. myMember stays null when there is
        // none.
        Cursor cursor = tipMenu.app.database.membersTable.query(
                String.format("TMM_ID=%s AND RegGroupID=%s",
                        tipMenu.app.currentUser.memberId, tipMenu.group.id),
                null, null);
        tipMenu.myMember = cursor.moveToFirst()
                ? tipMenu.app.database.membersTable.readRecord(cursor)
                : null;
        String.format("%s.renderDialog: ", "Dialog_TipMenu");

        // Every action button here starts hidden and is shown again only by the tip rules. This
        // overrides the visibility set above for the add-place, add-member and invite buttons.
        tipMenu.joinGroupButton.setVisibility(View.GONE);
        tipMenu.memberMeEditButton.setVisibility(View.GONE);
        tipMenu.groupEditButton.setVisibility(View.GONE);
        tipMenu.addMemberButton.setVisibility(View.GONE);
        tipMenu.inviteButton.setVisibility(View.GONE);
        tipMenu.groupMapButton.setVisibility(View.GONE);
        tipMenu.addPlaceButton.setVisibility(View.GONE);
        tipMenu.gotoPlaceButton.setVisibility(View.GONE);
        tipMenu.journeyButton.setVisibility(View.GONE);
        tipMenu.trackingButton.setVisibility(View.GONE);

        StringBuilder tips = new StringBuilder();
        if (!tipMenu.app.isPersonalMode)
        {
            LevActivity_Main mainActivity = tipMenu.app.mainActivity;
            // firstGroupIndex equal to lastPageIndex means exactly one group page, for example 1
            // and 1.
            if (mainActivity.firstGroupIndex == mainActivity.lastPageIndex)
            {
                tips.append("\n");
                tips.append("Join another group.");
                tipMenu.joinGroupButton.setVisibility(View.VISIBLE);
            }
            // A memberCount below 2 means the group has at most one member.
            if (tipMenu.group.isMyGroup && tipMenu.group.memberCount < 2)
            {
                tips.append("\n");
                tips.append("Invite a member to this group.");
                tipMenu.addMemberButton.setVisibility(View.VISIBLE);
                tipMenu.inviteButton.setVisibility(View.VISIBLE);
            }
        }
        // In personal mode, the add-place tip appears only for the user's own group.
        if ((!tipMenu.app.isPersonalMode || tipMenu.group.isMyGroup) && tipMenu.group.placeCount < 1)
        {
            tips.append("\n");
            tips.append("Add a place to this group.");
            tipMenu.addPlaceButton.setVisibility(View.VISIBLE);
        }
        if (tipMenu.myMember != null)
        {
            Long iconId = tipMenu.myMember.iconId;
            // Only an iconId of exactly 0 adds this tip; a null iconId does not. The edit button
            // also needs the group panel's own member.
            if (iconId != null && iconId.intValue() == 0)
            {
                tips.append("\n");
                tips.append("Select your member icon in this group.");
                tipMenu.memberMeEditButton.setVisibility(
                        tipMenu.group.fragment.groupPanel.myMember != null ? View.VISIBLE : View.GONE);
            }
        }
        // With no tips, a generic prompt and the default actions are shown. Group edit appears
        // only for the user's own group, and journey only in personal mode.
        if (tips.length() <= 0)
        {
            tips.append("\nWhat do you want to do?");
            if (tipMenu.group.isMyGroup)
            {
                tipMenu.groupEditButton.setVisibility(View.VISIBLE);
            }
            tipMenu.memberMeEditButton.setVisibility(
                    tipMenu.group.fragment.groupPanel.myMember != null ? View.VISIBLE : View.GONE);
            tipMenu.trackingButton.setVisibility(View.VISIBLE);
            tipMenu.groupMapButton.setVisibility(View.VISIBLE);
            tipMenu.gotoPlaceButton.setVisibility(View.VISIBLE);
            tipMenu.journeyButton.setVisibility(tipMenu.app.isPersonalMode ? View.VISIBLE : View.GONE);
        }
        // Each tip starts with a newline, and trim drops the leading one. For example, "\nA\nB"
        // shows as the two lines "A" and "B".
        tipMenu.tipText.setText(tips.toString().trim());
    }


}
