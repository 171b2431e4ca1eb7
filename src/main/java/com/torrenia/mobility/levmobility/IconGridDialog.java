/*
 * Shows a dialog with a grid of place icons for one place row and writes the chosen icon name back
 * to that row. The constructor works out the group's theme colour into groupId and calls
 * showDialog. showDialog builds and styles the alert, wires the title row and neutral button to
 * close and the positive button to save, then fills the grid through populateIconGrid. Each icon
 * cell, when tapped, records its name in selectedIcon, copies its drawable onto the location
 * manager's place icon toggle and calls save. Both save and close dismiss the dialog and set the
 * dialog field to null, so no other method may use it after either one.
 */
package com.torrenia.mobility.levmobility;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertController;
import androidx.appcompat.app.AlertDialog;
import androidx.gridlayout.widget.GridLayout;

import com.torrenia.mobility.levmobility.DatabaseHelper.PlaceTable.PlaceRow;
import com.torrenia.mobility.levmobility.LevActivity_Main.MobilityGroup;
import com.torrenia.mobility.trustedelderlycare.R;

import app.database.AppLogger;
import app.database.DateUtils;
import app.helpers.LevAlertDialog;
import app.helpers.LocaleActivity;
import app.helpers.LocaleHelper;
import app.helpers.StyleHelper;

public class IconGridDialog
{
    public final Lev_ThisApplication app;
    public final DateUtils       logger;
    /**
     * Taken from LocaleHelper.appContext rather than the host activity; showDialog reads it again
     * before loading strings.
     */
    public       Context           context;
    public       Resources         resources;
    public       TextView          errorText;
    public       LevAlertDialog    dialog;
    /**
     * Container whose measured width sets the column count; it stays null until showDialog finds
     * it, and populateIconGrid does nothing while it is null.
     */
    public       View      iconLayout;
    public       GridLayout        iconGrid;
    public       LinearLayout      innerLayout;
    /**
     * Starts as the smallest screen width in showDialog, is replaced by the layout's measured
     * width in dp on each populate, and is read by the tvVertical handler.
     */
    public       int widthDp;
    public final PlaceRow          place;
    public final LocaleActivity    host;
    /**
     * Holds place.icon, or the first entry of placeIconNames when the place has none; a cell tap
     * overwrites it and save copies it into place.icon.
     */
    public       String            selectedIcon  = null;
    /**
     * Left null when the main activity is absent; otherwise it holds the tab page's theme colour
     * or the default hue, and is passed to StyleHelper.applyStyle.
     */
    public       Long              groupId;


    /**
     * Builds and shows the dialog at once. An exception from showDialog is logged, not thrown, so
     * the caller may get an object whose views were only partly set up.
     */
    public IconGridDialog(PlaceRow place, MobilityGroup group, LocaleActivity cntx )
    {
        String tag = "Dialog_SelectPlaceIconGrid"+".NEW: ";
        context = LocaleHelper.appContext;
        resources = context.getResources();
        app = ((Lev_ThisApplication)context.getApplicationContext());
        logger = app.clock;

        this.place                      = place;
        this.host                       = cntx;

        LevActivity_Main act = app.mainActivity;
        if ( act != null )
        {
            act.refresh();
            TabPageGroupFragment groupInfo = group.tabPage;
            // A group without a tab page falls back to the default hue, boxed as a Long.
            groupId = (groupInfo != null) ? groupInfo.themeColour : Long.valueOf(app.colorHelper.hslDefaultHue);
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


    /**
     * Handles the neutral button and the title row. Once save or close has run, dialog is null, so
     * a later call throws on dismiss, and the catch below logs that.
     */
    public void close()
    {
        String tag = String.format( "%s.CloseClick: ", "Dialog_SelectPlaceIconGrid" );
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


    /**
     * Rebuilds the grid with one toggle cell for each name in placeIconNames. The work is posted
     * to iconLayout and runs later on the UI thread. It needs showDialog to have created
     * dialog.dialog and iconGrid first.
     */
    public void populateIconGrid()
    {
        String tag          = String.format("%s.Populate_SelectorGrid_PlaceIcon_106: ", "Dialog_SelectPlaceIconGrid");

        try
        {
            if ( iconLayout != null )
                iconLayout.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            iconGrid.removeAllViews();
                            iconGrid.invalidate();

                            // The inflater comes from the dialog's own context, so the cells take
                            // the dialog's theme.
                            LayoutInflater inflater             = LayoutInflater.from(dialog.dialog.getContext());
                            int count                           = app.colorHelper.placeIconNames.length;
                            // Columns are the width in dp divided by 75. For example, 1050 px at
                            // density 3.0 is 350 dp, which gives 4 columns.
                            widthDp                             = (int)(iconLayout.getMeasuredWidth() / app.displayMetrics.density);
                            int rc                              = count/6;
                            int gColumnCount                    = widthDp/75;
                            // With no icon names the column count stays as before, 17 from
                            // showDialog.
                            if ( count > 0)
                                iconGrid.setColumnCount( gColumnCount );

                            for ( int i=0; i<count; i++ )
                            {
                                String iconName                         = app.colorHelper.placeIconNames[i];

                                // Inflated with no parent and then added, so the grid supplies the
                                // cell's layout params.
                                LinearLayout cellView                   =(LinearLayout) inflater.inflate(R.layout.list_item_placeicon, null);
                                iconGrid.addView(cellView);

                                ImageView    txtColour                  = (ImageView) cellView.findViewById(R.id.imgPlaceIcon );
                                // The image view is hidden because the icon is shown as the
                                // toggle's left compound drawable.
                                txtColour.setVisibility(View.GONE);

                                ToggleButton button      = (ToggleButton) cellView.findViewById(R.id.tbPlaceIcon );
                                Drawable iconID          = app.colorHelper.getDrawablePlaceIcon(iconName);
                                // Only the left drawable changes; the top, right and bottom
                                // drawables from the layout are passed back unchanged.
                                Drawable[] drawables = button.getCompoundDrawables();
                                button.setCompoundDrawablesWithIntrinsicBounds(iconID, drawables[1], drawables[2], drawables[3]);
                                // The tag carries the icon name, which the click handler reads
                                // back as the selection.
                                button.setTag( iconName  );
                                button.setOnClickListener( new View.OnClickListener()
                                {
                                    public void onClick(View v)
                                    {
                                        ToggleButton button = (ToggleButton) v;
                                        Drawable iconID =  button.getCompoundDrawables()[0];
                                        // The toggle is unchecked at once because the choice lives
                                        // in selectedIcon, not in the button's checked state.
                                        button.setChecked(false);
                                        selectedIcon      = (String) button.getTag();
                                        // The chosen drawable and name are copied onto the
                                        // location manager's toggle, so that view shows the new
                                        // icon before the dialog closes.
                                        TextView placeLabelView = app.locationManager.placeIconToggle;
                                        Drawable[] drawables    = placeLabelView.getCompoundDrawables();
                                        placeLabelView.setCompoundDrawablesWithIntrinsicBounds( iconID, drawables[1], drawables[2], drawables[3] );
                                        app.locationManager.placeIconToggle.setTag(selectedIcon);
                                        // One tap both picks the icon and commits it, since save
                                        // stores it and dismisses the dialog.
                                        save();
                                    }
                                } );
                                button.setVisibility(View.VISIBLE);
                            }
                            iconGrid.setVisibility(View.VISIBLE);
                            iconGrid.invalidate();
                        }
                        catch( Exception e)
                        {
                            app.logError( tag, e, null );
                        }
                    }
                });
        }
        catch ( Exception e )
        {
            app.logError( tag, e, null );
        }
    }


    /**
     * Called by the positive button and by every cell tap. A failure in updateButtonStates is
     * logged under its own tag and the save goes on; place.icon is then set and the dialog
     * dismissed.
     */
    public void save()
    {
        String tag = String.format( "%s.SaveClick: ", "Dialog_SelectPlaceIconGrid" );
        try
        {
            app.logAction(
                    tag,
                    "action SaveClick",
                    AppLogger.actionClick,
                    tag.hashCode());

            String tagick = String.format( "%s.ApplyFieldChanges: ", "Dialog_SelectPlaceIconGrid" );
            try
            {
                updateButtonStates();
            }
            catch( Exception e )
            {
                app.logError(tagick, e, null);
            }
            place.icon = selectedIcon;

            dialog.dismiss();
            dialog=null;
            Runtime.getRuntime().gc();
        }
        catch (Exception e) { app.logError( tag, e, null); }
    }


    /**
     * Builds the alert around the dialog_selectgrid_icon layout, then looks up and wires its views
     * through dialog.contentView.
     */
    public final void showDialog()
    {
        String tag                      = "Dialog_SelectPlaceIconGrid"+".showDialog: ";
        context                         = LocaleHelper.appContext;
        resources                       = context.getResources();
        widthDp                         = app.getSmallestScreenWidthDp();

        String deleteTitle              = resources.getString(R.string.selectplaceicon_title );
        selectedIcon                    = place.icon;

        if      ( selectedIcon ==null )    selectedIcon  = app.colorHelper.placeIconNames[0];

        dialog = new LevAlertDialog( host, R.layout.dialog_selectgrid_icon);
        AlertDialog.Builder         builder = dialog.builder;
        AlertController.AlertParams params0 = builder.P;
        // No builder title is set; the layout's own title row, set below, serves as the title.
        params0.mTitle = null;
        params0.mView = dialog.contentView;
        builder.setPositiveButton( null, null );
        // The negative button gets an empty handler, and updateButtonStates disables it.
        builder.setNegativeButton(null, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dl, int which) {
                        }
                });
        builder.setNeutralButton(null, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dl, int which) {
                        close(); }
                });
        // The dialog is shown before the view lookups and styling below, and shown again at the
        // end once the grid is set up.
        dialog.dialog = builder.create();
        dialog.show();

        iconLayout = (LinearLayout) dialog.contentView.findViewById(R.id.llSelectIcon);
        StyleHelper.applyStyle(groupId, dialog);

        // The positive button is wired through the LevAlertDialog's button view; the builder's
        // handler for it is null.
        dialog.positiveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                save();
            }
        });


        errorText=(TextView)dialog.contentView.findViewById(R.id.txtError);
        errorText.setVisibility(View.GONE);

        TextView    titleView           = (TextView) dialog.contentView.findViewById(R.id.tvTitleText);
        titleView.setText( deleteTitle );

        LinearLayout llTitleRow         = (LinearLayout) dialog.contentView.findViewById(R.id.llTitleRow);
        llTitleRow.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                close(); }
        });

        // Centres the inner layout and rebuilds the grid, so the column count is worked out again
        // from the measured width.
        TextView        tvVertical = (TextView)dialog.contentView.findViewById(R.id.tvVertical);
        tvVertical.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                int gColumnCount = widthDp/75;

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(innerLayout.getLayoutParams());
                params.gravity = Gravity.CENTER_HORIZONTAL;
                innerLayout.setLayoutParams(params);
                iconGrid.removeAllViews();
                iconGrid.invalidate();
                populateIconGrid();
            }
            });

        // Sets columns to the child count divided by 6, rounded up. For example, 20 icons give rc
        // 3, and 18 < 20 makes it 4 columns; 18 icons give exactly 3. Gravity is cleared so the
        // grid is no longer centred.
        TextView        tvHorizontal = (TextView)dialog.contentView.findViewById(R.id.tvHorizontal);
        tvHorizontal.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                int count = iconGrid.getChildCount();
                int rc = count/6;
                int gColumnCount = (6*rc) < count ? rc+1 : rc;

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(innerLayout.getLayoutParams());
                params.gravity = Gravity.NO_GRAVITY;
                innerLayout.setLayoutParams(params);
                iconGrid.setColumnCount( gColumnCount );
            }
            });

        TextView        tvMore = (TextView)dialog.contentView.findViewById(R.id.tvMore);
        tvMore.setVisibility(View.GONE);


        innerLayout = (LinearLayout) dialog.contentView.findViewById(R.id.llSelectIconInnerGrid);
        // The new FrameLayout params copy the current width and height, so only the gravity
        // changes.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(innerLayout.getLayoutParams());
        params.gravity = Gravity.CENTER_HORIZONTAL;
        innerLayout.setLayoutParams(params);

        iconGrid =(GridLayout)dialog.contentView.findViewById(R.id.gridSelectIcon);
        // The grid stays hidden with 17 columns until the posted populate sets the width-based
        // count and makes it visible.
        iconGrid.setVisibility(View.GONE);
        iconGrid.setColumnCount( 17 );
        populateIconGrid();

        updateButtonStates();
        dialog.show();

    }


    /**
     * The positive button is always enabled and the negative always disabled; no field state is
     * consulted.
     */
    public final void updateButtonStates()
    {
        dialog.positiveButton.setEnabled(true);
        dialog.negativeButton.setEnabled(false);
    }


}
