package com.torrenia.mobility.levmobility;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.database.DateUtils;
import app.helpers.LevAlertDialog;
import app.helpers.LocaleHelper;

/**
 * Holds the dialog's view fields. The constructor only resolves context, resources, app and log,
 * then registers this instance with the app.
 */
public class ControlPanel
{
    //region Resources
    public final Lev_ThisApplication app;              // Main Android Application context
    public final DateUtils           log;              // For Debug Tracing
    public Context         context;                    // Construction Context
    public Resources       resources;                  // Used to get Resources

    public LevAlertDialog dialog;
    public View contentView;

    public TextView titleView;
    public TextView amountView;
    public LinearLayout optionsLayout;
    public LinearLayout buttonsLayout;
    public ToggleButton optionButton1;
    public ToggleButton optionButton2;
    public CheckBox roundUpBox;

    public ToggleButton selectButton1;
    public ToggleButton selectButton2;
    public ToggleButton selectButton3;
    public ToggleButton selectButton4;
    public ToggleButton selectButton5;
    public ToggleButton selectButton6;
    public ToggleButton selectButton7;

    public ToggleButton tipButton1;
    public ToggleButton tipButton2;
    public ToggleButton tipButton3;
    public ToggleButton tipButton4;
    public ToggleButton tipButton5;
    public ToggleButton tipButton6;

    public ToggleButton percentButton1;
    public ToggleButton percentButton2;
    public ToggleButton percentButton3;
    //endregion

    public LevActivity_Main.MobilityGroup mainState;
    /**
     * Starts with no selection.
     */
    public DatabaseHelper.MemberTable.MemberRecord selection = null;

    public ControlPanel()
    {
        context = LocaleHelper.appContext;
        resources = context.getResources();
        app = (Lev_ThisApplication) context.getApplicationContext();
        log = app.dateUtils;
        final String methodPath = "Dialog_TipMenu".concat(".NEW: ");
        // Replaces whatever app.alertManager held before.
        app.alertManager = this;
    }

}
