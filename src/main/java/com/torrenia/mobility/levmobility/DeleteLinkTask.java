/*
 * Fills a place-picker dialog from a cursor and turns each tapped place into the story place
 * filter. The caller hands over the dialog owner, an open cursor, the PlaceTable that decodes each
 * row, and a row limit. run rebuilds the grid. Each row's click handler writes the place into
 * owner.filterState, posts the filter refresh and story reload to owner.container, and dismisses
 * owner.dialog. Because run and the click handlers change views, they belong on the main thread.
 */
package com.torrenia.mobility.levmobility;

import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.database.AppLogger;

import com.torrenia.mobility.trustedelderlycare.R;

/**
 * Rebuilds owner.placesGrid with one row per place read from the cursor. Tapping a row sets the
 * place filter, reloads the list and dismisses the dialog.
 */
public class DeleteLinkTask implements Runnable
{
    public final StoryFilterMemberDialog owner;
    public final String logTag;
    public final Cursor cursor;
    public final DatabaseHelper.PlaceTable adapter;
    /**
     * Upper bound on the rows read; the loop also stops earlier when the cursor has no next row.
     */
    public final int count;

    public DeleteLinkTask(StoryFilterMemberDialog blockLinkTask, int size, Cursor cursor,
                          DatabaseHelper.PlaceTable adapter, String logTag)
    {
        this.owner = blockLinkTask;
        this.count    = size;
        this.cursor   = cursor;
        this.adapter  = adapter;
        this.logTag   = logTag;
    }

    @Override
    public void run() {
        try {
            LayoutInflater inflater = LayoutInflater.from(owner.context);
            // Rows from a previous run are cleared first, so repeated runs don't stack duplicate
            // places.
            owner.placesGrid.removeAllViewsInLayout();
            // An empty cursor leaves the grid empty and skips the invalidation pass below.
            if (cursor.moveToFirst()) {
                for (int index = 0; index < count; index++) {
                    DatabaseHelper.PlaceTable.PlaceRow row = adapter.readRow(cursor);
                    // A row that can't be read ends the run at once, keeping the rows already
                    // added and skipping the invalidation pass.
                    if (row == null) { return; }
                    row.position = index;

                    LinearLayout placeLayout = (LinearLayout) inflater.inflate(R.layout.list_item_place, null);
                    owner.placesGrid.addView(placeLayout);

                    LinearLayout placeData = (LinearLayout) placeLayout.findViewById(R.id.llPlace);
                    placeData.setVisibility(View.VISIBLE);
                    TextView svPlaceColour = (TextView) placeLayout.findViewById(R.id.txtPlaceColour);
                    // Unset, negative or out-of-range colour indexes fall back to drawable 0; for
                    // example, with five drawables an index of 7 or -2 becomes 0, while 3 stays 3.
                    int colorIndex = row.colourIndex != null ? row.colourIndex.intValue() : 0;
                    if (colorIndex < 0) { colorIndex = 0; }
                    colorIndex = (colorIndex < owner.app.colorHelper.panelDrawableSet1.length) ? colorIndex : 0;
                    owner.app.setBackgroundCompat(svPlaceColour, owner.app.colorHelper.panelDrawableSet1[colorIndex]);

                    ToggleButton toggle = (ToggleButton) placeLayout.findViewById(R.id.tbPlace);
                    owner.app.setPlaceLeftDrawable(toggle, row.label2);
                    owner.app.setToggleText(toggle, row.name);
                    // The toggle carries its PlaceRow and the row container carries the toggle, so
                    // code holding either view can reach the place.
                    toggle.setTag(row);
                    placeData.setTag(toggle);

                    toggle.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            owner.app.logEvent(logTag, "pressed tbPlace", AppLogger.BUTTON_LEVEL, R.id.tbPlace);
                            owner.container.invalidate();
                            owner.filterState.placeFilterId = row.id;
                            owner.filterState.placeFilterName = row.name;
                            owner.filterState.placeFilterLabel2 = row.label2;
                            // Posted work runs only after this handler returns, so the dialog is
                            // dismissed before the filter toggle is checked, the filter is
                            // refreshed and the stories are reloaded.
                            owner.container.post(new Runnable()
                            {
                                @Override
                                public void run() {
                                    try {
                                        owner.filterState.eventType115Toggle.setChecked(true);
                                        owner.filterState.refresh();
                                        owner.memberFilter.tabPage.loadMyStoryEvents();
                                        owner.filterState.updateFilterLabels();
                                    } catch (Exception ex) {
                                        owner.app.logException(logTag.concat("vroot.post.run: "), ex, null);
                                    }
                                }
                            });
                            owner.dialog.dismiss();
                        }
                    });
                    if (!cursor.moveToNext()) { break; }
                }
                owner.placesGrid.setTag(null);
                for (int index = 0; index < count; index++) {
                    View next = owner.placesGrid.getChildAt(index);
                    next.invalidate();
                }
                owner.placesGrid.invalidate();
            }
        } catch (Exception ex) {
            owner.app.logException(logTag, ex, null);
        }
    }
}
