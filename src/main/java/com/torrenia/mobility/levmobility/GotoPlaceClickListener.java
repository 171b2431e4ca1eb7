/*
 * Handles the go-to-place button in a control panel: it unchecks the button, closes the panel
 * dialog and opens the menu drawer. It then replays a press on the cached entry's go-to-place
 * button once the drawer has had time to open.
 */
package com.torrenia.mobility.levmobility;

import android.view.View;

import com.torrenia.mobility.trustedelderlycare.R;

import app.database.AppLogger;

public class GotoPlaceClickListener implements View.OnClickListener
{
    public final ControlPanel placeController;
    public final String tag;

    public GotoPlaceClickListener(ControlPanel c, String t)
    {
        this.placeController = c;
        this.tag = t;
    }

    public void onClick(View v)
    {
        this.placeController.app.logEvent(this.tag, "pressed tbGotoPlace", AppLogger.pressLogTag, R.id.tbGotoPlace);
        this.placeController.gotoPlaceButton.setChecked(false);
        this.placeController.mainState.cacheEntry.gotoPlaceButton.setHint("tip");
        this.placeController.dialog.dismiss();
        LevActivity_Main ap = this.placeController.app.mainActivity;
        ap.drawerLayout.openDrawer(ap.menuNavView, true);
        this.placeController.app.mainActivity.drawerLayout.invalidate();
        // Both runnables run on the UI thread through the drawer layout: the button is checked at
        // 750 ms and clicked at 1500 ms, so the check always lands first.
        this.placeController.app.mainActivity.drawerLayout.postDelayed(new Runnable()
        {
            public void run()
            {
                GotoPlaceClickListener.this.placeController.mainState.cacheEntry.gotoPlaceButton.setChecked(true);
            }
        }, 750);
        this.placeController.app.mainActivity.drawerLayout.postDelayed(new Runnable()
        {
            public void run()
            {
                GotoPlaceClickListener.this.placeController.mainState.cacheEntry.gotoPlaceButton.performClick();
            }
        }, 1500);
    }
}
