/*
 * Holds references to the main-screen controls and shared state that other code fills in and
 * reads; the constructor only resolves the application context and its resources, then registers
 * the new instance with the application. Apart from app and log, every field is public and
 * mutable. None of the view fields is set here, so each stays null until code elsewhere assigns
 * it.
 */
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

public class ControlPanel
{
    //region Resources
    public final Lev_ThisApplication app;              // Main Android Application context
    public final DateUtils           log;              // For Debug Tracing
    public Context         context;                    // Construction Context
    public Resources       resources;                  // Used to get Resources

    public LevAlertDialog dialog;
    public LinearLayout tipMenuLayout;

    public TextView tipText;
    public TextView groupNameText;
    public LinearLayout menuLayout;
    public ToggleButton menuButton;
    public ToggleButton myGroupPageButton;
    public CheckBox showTipMenuCheck;

    public ToggleButton groupMapButton;
    public ToggleButton addPlaceButton;
    public ToggleButton addMemberButton;
    public ToggleButton inviteButton;
    public ToggleButton viewModeButton;
    public ToggleButton showAbsTimestampsButton;
    public ToggleButton groupEditButton;

    public ToggleButton otherGroupPageButton;
    public ToggleButton trackingButton;
    public ToggleButton journeyButton;
    public ToggleButton gotoPlaceButton;
    public ToggleButton groupCreditButton;
    public ToggleButton siteMapButton;

    public ToggleButton groupPageButton;
    public ToggleButton memberMeEditButton;
    public ToggleButton joinGroupButton;
    //endregion

    public LevActivity_Main.MobilityGroup mainState;
    public DatabaseHelper.MemberTable.MemberRecord myMember = null;

    public ControlPanel()
    {
        // LocaleHelper.appContext must already be set; if it is null, the getResources call on the
        // next line throws a NullPointerException.
        context = LocaleHelper.appContext;
        resources = context.getResources();
        // The cast throws ClassCastException unless the application object is a
        // Lev_ThisApplication.
        app = (Lev_ThisApplication) context.getApplicationContext();
        log = app.dateUtils;
        final String methodPath = "Dialog_TipMenu".concat(".NEW: ");
        // This is a plain assignment, so the most recently constructed panel replaces any earlier
        // one as app.alertManager.
        app.alertManager = this;
    }

}
