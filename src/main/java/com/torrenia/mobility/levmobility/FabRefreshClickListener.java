/*
 * Handles taps on the main activity's refresh button. The first tap while isBackgroundAllowed is
 * set dismisses the sync tip and stores the cleared flag as "show_txtSyncTip", so that branch runs
 * only once. Every tap then marks the service monitor active with a fresh poll time and, when a
 * group page is open, forces that page to sync and redraw.
 */
package com.torrenia.mobility.levmobility;

import android.view.View;

import com.torrenia.mobility.trustedelderlycare.R;

import app.database.AppLogger;

public class FabRefreshClickListener implements View.OnClickListener
{
    public final LevActivity_Main mainPage;
    public final String tag;

    public FabRefreshClickListener(LevActivity_Main ap, String t)
    {
        this.mainPage = ap;
        this.tag = t;
    }

    public void onClick(View v)
    {
        this.mainPage.app6.logEvent(this.tag, "pressed tbFabRefresh", AppLogger.pressLogTag, R.id.tbFabRefresh);
        if (this.mainPage.app6.isBackgroundAllowed)
        {
            this.mainPage.eventText.setVisibility(View.GONE);
            ImageHelper helper = this.mainPage.app6.colorHelper;
            helper.setViewBackground(this.mainPage.gpsToggle, helper.panelRoundFabRefresh);
            this.mainPage.editButton.setVisibility(View.VISIBLE);
            this.mainPage.app6.isBackgroundAllowed = false;
            this.mainPage.app6.sharedPrefs.edit().putBoolean("show_txtSyncTip", this.mainPage.app6.isBackgroundAllowed).commit();
        }
        if (this.mainPage.app6.serviceMonitor != null)
        {
            Lev_ThisApplication rp = this.mainPage.app6;
            rp.lastPollTime = this.mainPage.dataManager.nowMillis();
            this.mainPage.app6.serviceMonitor.setActive(true);
        }
        LevActivity_Main ap = this.mainPage;
        LevActivity_Main.MobilityGroup openGroup = ap.currentGroup;
        // The sync runs only when a group is open and currentPage lies in
        // firstGroupIndex..lastPageIndex inclusive.
        if (openGroup != null && ap.currentPage >= ap.firstGroupIndex)
        {
            LevActivity_Main main = this.mainPage;
            if (main.currentPage <= main.lastPageIndex)
            {
                main.gpsToggle.setChecked(true);
                LevActivity_Main main2 = this.mainPage;
                main2.gpsToggle.setTextColor(main2.app6.colorYellow);
                this.mainPage.currentGroup.tabPage.syncAndRedrawThisGroupPage(true, true, false);
            }
        }
        // gpsToggle is always left unchecked on return, even after being checked and turned yellow
        // above for the sync.
        this.mainPage.gpsToggle.setChecked(false);
    }
}
