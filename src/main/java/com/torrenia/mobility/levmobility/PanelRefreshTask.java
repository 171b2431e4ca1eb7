package com.torrenia.mobility.levmobility;

import android.graphics.drawable.Drawable;
import android.widget.ToggleButton;

/**
 * Copies the group's name and tracking state onto the tip panel's views.
 */
public class PanelRefreshTask implements Runnable
{

    public final ControlPanel panel;


    public PanelRefreshTask( ControlPanel panel )
    {
        this.panel = panel;
    }


    public void run()
    {
        panel.groupNameText.setText ( panel.mainState.description );
        panel.app.setToggleText     ( panel.myGroupPageButton,    panel.mainState.description );
        panel.app.setToggleText     ( panel.otherGroupPageButton, panel.mainState.description );
        // trackingButton is checked only while members of the group are tracked, and its left
        // drawable follows that state.
        panel.trackingButton.setChecked ( panel.mainState.colour2 > 0 );

        ToggleButton     toggle             = panel.trackingButton;
        Drawable         graphic            =  (toggle.isChecked()) ?
                panel.app.colorHelper.checkboxCheckedDrawable : panel.app.colorHelper.checkboxUncheckedDrawable;
        Drawable[]       drawables          = toggle.getCompoundDrawables();
        // Only the left drawable changes; the other three are passed back unchanged.
        toggle.setCompoundDrawablesWithIntrinsicBounds(graphic, drawables[1], drawables[2], drawables[3]);

    }

}
