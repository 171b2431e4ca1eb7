/*
 * Shows a dialog listing a group's enabled places sorted by label, and hands the tapped place to
 * the caller's refresh task. The constructor stores its arguments, works out the theme colour and
 * calls showDialog. showDialog builds the alert, queries the place table for the group and posts
 * either a PlaceListPopulator to fill the grid or, when there are no places, a ViewRootCleanupTask
 * together with an add-places prompt. The positive button copies selectedIcon into the place when
 * one was given. Both the positive button and close set dialog to null after dismissing it.
 */
package com.torrenia.mobility.levmobility;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertController;
import androidx.appcompat.app.AlertDialog;
import androidx.gridlayout.widget.GridLayout;

import com.torrenia.mobility.levmobility.DatabaseHelper.PlaceTable;
import com.torrenia.mobility.levmobility.DatabaseHelper.PlaceTable.PlaceRow;
import com.torrenia.mobility.levmobility.LevActivity_Main.MobilityGroup;
import com.torrenia.mobility.trustedelderlycare.R;

import app.database.AppLogger;
import app.database.DateUtils;
import app.helpers.LevAlertDialog;
import app.helpers.LocaleActivity;
import app.helpers.LocaleHelper;
import app.helpers.StyleHelper;
import app.helpers.ViewRootCleanupTask;

public class SelectPlaceDialog
{
    public final Lev_ThisApplication app;
    public final DateUtils       logger;
    public       Context           context;
    public       Resources         resources;
    public final MobilityGroup     group;
    /**
     * The group's tab page, which gives the theme colour and the grid's column count; it stays
     * null when the main activity is absent.
     */
    public       TabPageGroupFragment     groupInfo;
    /**
     * May be null, in which case tapping a place just closes the dialog.
     */
    public final Runnable          refreshTask;
    public       LevAlertDialog    dialog;
    public       TextView          promptText;
    public       TextView          errorText;
    /**
     * The view the grid-filling task is posted to, and the one the refresh task is delayed on.
     */
    public       View    placeLayout;
    public       GridLayout        placeGrid;
    public final PlaceRow          place;
    public final LocaleActivity    host;
    /**
     * Taken from place.index, or 0 when no place is given.
     */
    public       Long              selectedIndex = 0L;
    public       String            selectedIcon  = null;
    public       Long              groupId;


    public SelectPlaceDialog( PlaceRow place, MobilityGroup group, Runnable refreshTask,LocaleActivity cntx )
    {
        String tag = "Dialog_SelectPlace"+".NEW: ";
        context = LocaleHelper.appContext;
        resources = context.getResources();
        app = ((Lev_ThisApplication)context.getApplicationContext());
        logger = app.clock;

        this.group                      = group;
        this.place                      = place;
        this.refreshTask                = refreshTask;
        this.host                       = cntx;

        // Without a host no dialog is built, so dialog stays null.
        if ( host == null )
            return;

        LevActivity_Main act            = app.mainActivity;
        if ( act != null )
        {
            act.refresh();
            groupInfo                   = group.tabPage;
            // The group's theme colour, or the default hue when it has no tab page.
            groupId                     = ( groupInfo != null) ? groupInfo.themeColour : Long.valueOf(app.colorHelper.hslDefaultHue);
        }

        try
        {
            showDialog();
        }
        catch (Exception e)
        {
            app.logError( tag, e, null );
        }
    }


    public void close()
    {
        String tag = String.format( "%s.CloseClick: ", "Dialog_SelectPlace" );
        try
        {
            app.logAction(
                    tag,
                    "action CloseClick",
                    AppLogger.actionClick,
                    tag.hashCode());

            dialog.dismiss();
            dialog = null;
            Runtime.getRuntime().gc();
        }
        catch (Exception e)
        {
            app.logError( tag, e, null );
        }
    }


    public final void showDialog()
    {
        String tag = "Dialog_SelectPlace"+".showDialog: ";

        context = LocaleHelper.appContext;
        resources = context.getResources();
        final String title              = resources.getString(R.string.places_select_place);
        // A given place supplies the starting icon and index; otherwise the defaults below apply.
        if      ( place!=null ) { selectedIcon =place.icon;             selectedIndex = (long)place.index;}

        if      ( selectedIndex==null )    selectedIndex = 0L;
        if      ( selectedIcon ==null )    selectedIcon  = app.colorHelper.placeIconNames[0];

        dialog = new LevAlertDialog( host, R.layout.dialog_select_place);
        AlertDialog.Builder         builder = dialog.builder;
        AlertController.AlertParams params  = builder.P;
        params.mTitle = null;
        params.mView = dialog.contentView;
        // Buttons are registered with no text; the positive one is wired below through
        // dialog.positiveButton.
        builder.setPositiveButton( null, null );
        builder.setNegativeButton(null, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dl, int which) { }
                });
        builder.setNeutralButton(null, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dl, int which)
                    {
                        close();
                    }
                });
        dialog.dialog = builder.create();
        // The dialog is shown before its views and buttons are looked up, and shown again after
        // the grid is set up.
        dialog.show();

        placeLayout = (LinearLayout) dialog.contentView.findViewById(R.id.llSelectPlace);
        StyleHelper.applyStyle(groupId, dialog);

        dialog.positiveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                String tag = String.format( "%s.SaveClick: ", "Dialog_SelectPlace" );
                try
                {
                    app.logAction(
                            tag,
                            "action SaveClick",
                            AppLogger.actionClick,
                            tag.hashCode());

                    // Only refreshes the button states; the place itself changes only through the
                    // icon copy below.
                    applyFieldChanges();
                    // A dialog opened without a place skips the icon write.
                    if ( place != null )
                        place.icon = selectedIcon;

                    dialog.dismiss();
                    dialog=null;
                    Runtime.getRuntime().gc();
                }
                catch (Exception e)
                {
                    app.logError( tag, e, null);
                }
            }
        });


        errorText=(TextView)dialog.contentView.findViewById(R.id.txtError);
        errorText.setVisibility(View.GONE);

        TextView    titleView           = (TextView) dialog.contentView.findViewById(R.id.tvTitleText);
        titleView.setText( title);

        LinearLayout llTitleRow         = (LinearLayout) dialog.contentView.findViewById(R.id.llTitleRow);
        llTitleRow.setOnClickListener( new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
                close();
            }
        });

        promptText  =(TextView)dialog.contentView.findViewById(R.id.tvSelectPlacesPrompt);
        promptText.setVisibility(View.GONE);

        placeGrid =(GridLayout)dialog.contentView.findViewById(R.id.gridSelectPlace);
        placeGrid.setVisibility(View.GONE);
        // Uses the same column count as the group page's first places grid, so the two grids line
        // up; without a tab page the layout's own count stays.
        if ( groupInfo != null )
        {
            int gColumnCount                = groupInfo.groupHeader.placesSection.gridFirst.getColumnCount();
            placeGrid.setColumnCount( gColumnCount );
        }


        String tagDebug = String.format("%s.PopulateMyGroupPlaces_FromLocal: ", "Dialog_SelectPlace");
        Cursor placeCursor = null;
        try
        {
            if (placeLayout!=null)
            {
                // The group id is narrowed to int and formatted with the clause through
                // app.queryFormat; disabled places are excluded and rows are sorted by label.
                String wherePlaces=String.format( app.queryFormat, "RegGroupID=%d AND NOT PlaceDisabled", Integer.valueOf(group.groupId.intValue()));
                placeCursor  = app.database.placeTable.query( wherePlaces, "PlaceLabel ASC", null );

                PlaceTable transmitTable = app.database.placeTable;
                if ( transmitTable != null)
                {
                    placeCursor.moveToFirst();
                    int count = placeCursor.getCount();
                    // No places: the cursor is closed at once, the add-places prompt is shown and
                    // a cleanup task is posted in place of a populator.
                    if ( count <= 0 )
                    {
                        placeCursor.close();
                        placeCursor = null;
                        promptText.setVisibility(View.VISIBLE);
                        promptText.setText(resources.getString(R.string.places_add_some_places));
                        final String placeIconBMPTag     = String.format("%s.RemoveRenederedGroupPlaces: ", "Dialog_SelectPlace");
                        Runnable r = new ViewRootCleanupTask( this, placeIconBMPTag );
                        placeLayout.post( r );
                    }
                    else
                    {
                        // The open cursor goes to the populator, which reads it later on the UI
                        // thread, so it is not closed here.
                        Runnable r = new PlaceListPopulator( this, tagDebug, count, placeCursor, transmitTable);
                        placeLayout.post(r);
                    }
                }
            }
        }
        catch( Exception e2 )
        {
            // On failure, a cursor that is still open is closed before the error is logged.
            if ( placeCursor != null && !placeCursor.isClosed() )
                placeCursor.close();
            app.logError( tagDebug, e2, null );
        }

        updateButtonStates();

        dialog.show();

    }


    /**
     * Refreshes button states and logs any failure, so the positive button's save goes on
     * regardless.
     */
    private void applyFieldChanges()
            throws Exception
    {
        String tag = String.format( "%s.ApplyFieldChanges: ", "Dialog_SelectPlace" );

        try
        {
            updateButtonStates();
        }
        catch( Exception e )
        {
            app.logError(tag, e, null);
        }
    }


    /**
     * The positive button is always enabled and the negative always disabled, whatever the
     * selection.
     */
    public final void updateButtonStates()
    {
        dialog.positiveButton.setEnabled(true);
        dialog.negativeButton.setEnabled(false);
    }

}
