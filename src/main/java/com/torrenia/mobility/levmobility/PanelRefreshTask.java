package com.torrenia.mobility.levmobility;

import android.graphics.drawable.Drawable;
import android.widget.ToggleButton;

/**
 * Copies mainState's amount and selection label onto the tip panel's views.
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
        panel.amountView.setText    ( panel.mainState.amountText );
        panel.app.setToggleText     ( panel.optionButton2, panel.mainState.selectionLabel );
        panel.app.setToggleText     ( panel.tipButton1,    panel.mainState.selectionLabel );
        // tipButton2 is checked only for a positive tipAmount, and its left drawable follows that
        // state.
        panel.tipButton2.setChecked ( panel.mainState.settings.tipAmount > 0L );

        ToggleButton     toggle             = panel.tipButton2;
        Drawable         graphic            =  (toggle.isChecked()) ?
                panel.app.colorHelper.checkboxCheckedDrawable : panel.app.colorHelper.checkboxUncheckedDrawable;
        Drawable[]       drawables          = toggle.getCompoundDrawables();
        // Only the left drawable changes; the other three are passed back unchanged.
        toggle.setCompoundDrawablesWithIntrinsicBounds(graphic, drawables[1], drawables[2], drawables[3]);

    }

}
