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
 * Rebuilds owner.placesLayout with one row per place read from the cursor. Tapping a row sets the
 * place filter, reloads the list and dismisses the dialog.
 */
public class DeleteLinkTask implements Runnable
{
    public final BlockLinkTask owner;
    public final String logTag;
    public final Cursor cursor;
    public final DatabaseHelper.PlaceTable adapter;
    public final int count;

    public DeleteLinkTask(BlockLinkTask blockLinkTask, int size, Cursor cursor,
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
            owner.placesLayout.removeAllViewsInLayout();
            // An empty cursor leaves the layout empty. At most count rows are read; the loop stops
            // early when the cursor runs out, and returns when readPlace gives null.
            if (cursor.moveToFirst()) {
                for (int index = 0; index < count; index++) {
                    DatabaseHelper.PlaceTable.PlaceRow row = adapter.readRow(cursor);
                    if (row == null) { return; }
                    row.position = index;

                    LinearLayout placeLayout = (LinearLayout) inflater.inflate(R.layout.list_item_place, null);
                    owner.placesLayout.addView(placeLayout);

                    LinearLayout placeData = (LinearLayout) placeLayout.findViewById(R.id.llPlace);
                    placeData.setVisibility(View.VISIBLE);
                    TextView svPlaceColour = (TextView) placeLayout.findViewById(R.id.txtPlaceColour);
                    // A null or negative index becomes 0, and so does one past the end. With 8
                    // drawables, 9 gives 0 and 7 stays 7.
                    int colorIndex = row.colourIndex != null ? row.colourIndex.intValue() : 0;
                    if (colorIndex < 0) { colorIndex = 0; }
                    colorIndex = (colorIndex < owner.app.colorHelper.panelDrawableSet1.length) ? colorIndex : 0;
                    owner.app.setBackgroundCompat(svPlaceColour, owner.app.colorHelper.panelDrawableSet1[colorIndex]);

                    ToggleButton toggle = (ToggleButton) placeLayout.findViewById(R.id.tbPlace);
                    owner.app.setPlaceLeftDrawable(toggle, row.label2);
                    owner.app.setToggleText(toggle, row.name);
                    toggle.setTag(row);
                    placeData.setTag(toggle);

                    toggle.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            owner.app.logEvent(logTag, "pressed tbPlace", AppLogger.BUTTON_LEVEL, R.id.tbPlace);
                            owner.rootView.invalidate();
                            owner.filter.placeFilterId = row.id;
                            owner.filter.placeFilterName = row.name;
                            owner.filter.placeFilterLabel2 = row.label2;
                            // The filter changes are posted so they run after this handler and the
                            // dismiss below.
                            owner.rootView.post(new Runnable()
                            {
                                @Override
                                public void run() {
                                    try {
                                        owner.filter.eventType115Toggle.setChecked(true);
                                        owner.filter.applyFilters();
                                        owner.filter.reloadList();
                                        owner.filter.refreshSummary();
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
                owner.placesLayout.setTag(null);
                for (int index = 0; index < count; index++) {
                    View next = owner.placesLayout.getChildAt(index);
                    next.invalidate();
                }
                owner.placesLayout.invalidate();
            }
        } catch (Exception ex) {
            owner.app.logException(logTag, ex, null);
        }
    }
}
