/*
 * Handles taps on the ControlPanel site-map toggle. It logs the press under the tag given at
 * construction, then sets siteMapButton back to unchecked, so a tap leaves the toggle off.
 */
package com.torrenia.mobility.levmobility;

import android.view.View;

import com.torrenia.mobility.trustedelderlycare.R;

public class SiteMapToggleListener implements View.OnClickListener {
    public final ControlPanel parentHolder;
    public final String logTag;

    @Override
    public void onClick(View v) {
        parentHolder.app.logAction(logTag, "pressed tbSiteMap", parentHolder.app.CATEGORY_PRESS, R.id.tbSiteMap);
        parentHolder.siteMapButton.setChecked(false);
    }

    public SiteMapToggleListener(ControlPanel holder, String listenerTag) {
        parentHolder = holder;
        logTag = listenerTag;
    }
}
