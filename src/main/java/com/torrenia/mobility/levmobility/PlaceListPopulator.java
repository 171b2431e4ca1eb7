/*
 * Fills a SelectPlaceDialog's place grid from a cursor of place rows; the dialog posts this
 * Runnable to its place layout. Each row becomes a cell holding a colour swatch and a toggle
 * showing the place's icon and label, with the PlaceRow kept as the toggle's tag. Tapping a cell
 * stores that place as the file manager's selected place, schedules the dialog's refresh task 150
 * ms later and dismisses the dialog.
 */
package com.torrenia.mobility.levmobility;

import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.torrenia.mobility.levmobility.DatabaseHelper.PlaceTable;
import com.torrenia.mobility.levmobility.DatabaseHelper.PlaceTable.PlaceRow;
import com.torrenia.mobility.trustedelderlycare.R;

public class PlaceListPopulator implements Runnable
{

    public final SelectPlaceDialog dialog;
    public final String            logTag;
    /**
     * The most rows to read, taken from the cursor's getCount by the dialog.
     */
    public final int               count;
    /**
     * Positioned by run itself; this class does not close it.
     */
    public final Cursor            cursor;
    public final PlaceTable        placeTable;


    public PlaceListPopulator(SelectPlaceDialog dialog, String logTag, int count, Cursor cursor, PlaceTable placeTable)
    {
        this.dialog                           = dialog;
        this.logTag                           = logTag;
        this.count                            = count;
        this.cursor                           = cursor;
        this.placeTable                       = placeTable;
    }


    public void run()
    {
        // Nothing is built once the main activity is gone.
        if ( dialog.app.mainActivity==null )
            return;

        try
        {
            LayoutInflater inflater = LayoutInflater.from(dialog.context);
            // Old cells are removed without asking for a new layout; the invalidate calls after
            // the loop redraw the grid.
            dialog.placeGrid.removeAllViewsInLayout();
            // An empty cursor leaves the grid empty and hidden.
            if ( cursor.moveToFirst() )
            {
                for ( int i=0; i<count; i++ )
                {
                    PlaceRow rowInfo = placeTable.readRow(cursor);
                    // A null row ends the run before the grid is made visible, so any cells
                    // already added stay hidden.
                    if ( rowInfo == null ) return;

                    // The index is the row's position in label order, which SelectPlaceDialog
                    // later reads back as selectedIndex.
                    rowInfo.index = i;

                    LinearLayout cellView   =(LinearLayout) inflater.inflate(R.layout.list_item_place, null);
                    dialog.placeGrid.addView(cellView);

                    LinearLayout llPlaceInfo=(LinearLayout) cellView.findViewById(R.id.llPlace);
                    llPlaceInfo.setVisibility(View.VISIBLE);

                    TextView     txtColour= (TextView) cellView.findViewById(R.id.txtPlaceColour );
                    // A null or negative colour index becomes 0, and so does one past the drawable
                    // set. For example, with 8 drawables an index of 9 gives 0.
                    int          colorIndex = ( rowInfo.colourIndex!=null ) ? rowInfo.colourIndex.intValue() : 0;
                    if ( colorIndex < 0 ) colorIndex=0;
                    colorIndex = ( colorIndex < dialog.app.colorHelper.panelDrawableSet1.length ) ? colorIndex : 0;
                    dialog.app.setBackgroundCompat(txtColour, dialog.app.colorHelper.panelDrawableSet1[colorIndex]);

                    ToggleButton button      = (ToggleButton)    cellView.findViewById(R.id.tbPlace );

                    dialog.app.setPlaceLeftDrawable(button, rowInfo.icon );
                    button.setText(rowInfo.label);
                    button.setTextOn(rowInfo.label);
                    button.setTextOff(rowInfo.label);
                    button.setTag( rowInfo );
                    llPlaceInfo.setTag( button );

                    button.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            PlaceRow place = (PlaceRow) ((ToggleButton)v).getTag();
                            // Without a refresh task, a tap only dismisses the dialog and no
                            // selection is recorded.
                            if ( dialog.refreshTask != null)
                            {
                                // The positive button is disabled and the place stored before the
                                // refresh task runs 150 ms later on the place layout.
                                dialog.dialog.positiveButton.setEnabled(false);
                                dialog.app.fileManager.selectedPlace = place;
                                dialog.placeLayout.invalidate();
                                dialog.placeLayout.postDelayed( dialog.refreshTask, 150 );
                            }
                            dialog.dialog.dismiss();
                        }
                    });


                    // The loop also stops early when the cursor has fewer rows than count.
                    boolean b= cursor.moveToNext();
                    if ( !b ) break;
                }
                dialog.placeGrid.setTag(null);
                for ( int j= 0; j<dialog.placeGrid.getChildCount(); j++ )
                    dialog.placeGrid.getChildAt(j).invalidate();
                dialog.placeGrid.setVisibility(View.VISIBLE );
                dialog.placeGrid.invalidate();
            }

        }
        catch ( Exception e )
        {
            try
            {
                // Logging is tried twice, with different tags, so a failure inside the first
                // logError call is still reported.
                String tagVroot=logTag+"vroot.post.run inner: ";
                dialog.app.logError(tagVroot, e, null);
            }
            catch ( Exception e2 )
            {
                String tagVroot=logTag+"vroot.post.run: ";
                dialog.app.logError(tagVroot, e2, null);
            }
        }
    }


}
