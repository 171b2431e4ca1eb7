/*
 * Builds the journey dialog's list of place choices from an open cursor, one radio button per row,
 * styled like the dialog's placeRadio and tagged with its parsed row. Clicking a button copies
 * that place's id, name, address and contact into the dialog, hides the free-text edit and the
 * list, and re-renders the journey fields. The cursor is closed when run ends, whether it
 * finishes, stops early on a null row, or throws.
 */
package com.torrenia.mobility.levmobility;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.torrenia.mobility.levmobility.DatabaseHelper.PlaceTable;

public class RadioOptionsLoader implements Runnable {
    public final JourneyDialog owner;
    /**
     * Upper bound on rows read; the loop also stops earlier when the cursor runs out of rows.
     */
    public final int optionCount;
    public final Cursor cursor;
    public final PlaceTable reader;
    public final String logTag;

    /**
     * Fills the journey list with one radio button per place.
     */
    @Override
    public void run() {
        // The finally block closes the cursor on every exit path, including the early return on a
        // null row.
        try {
            // Copy the place radio's text style to the new radio buttons.
            Typeface boldTypeface = owner.placeRadio.getTypeface();
            int textColour = owner.placeRadio.getCurrentTextColor();
            // getTextSize returns pixels, so the size is applied below in pixel units as well.
            float textSize = owner.placeRadio.getTextSize();

            // The same layout params and padding taken from placeRadio are applied to every new
            // button, so the rows line up with it.
            ViewGroup.LayoutParams layParam = owner.placeRadio.getLayoutParams();
            int padLeft = owner.placeRadio.getPaddingLeft();
            int padRight = owner.placeRadio.getPaddingRight();
            int padTop = owner.placeRadio.getPaddingTop();
            int padBottom = owner.placeRadio.getPaddingBottom();

            Context context = owner.joinDialog.dialog.getContext();
            RadioButton roundRow;
            PlaceTable.PlaceRow record;

            // Old rows are removed first, so running this again replaces the list instead of
            // appending to it.
            owner.journeyListLayout.removeAllViewsInLayout();

            // With an empty cursor no buttons are added and renderJourneyFields is not called from
            // here.
            if (cursor.moveToFirst()) {
                // Loop through places.
                for (int i = 0; i < optionCount; i++) {
                    record = reader.readRow(cursor);
                    // A null row ends the run at once, skipping the invalidate and render calls
                    // after the loop; the finally block still closes the cursor.
                    if (record == null)
                        return;
                    // Remember the row index.
                    record.position = i;
                    // Set up the description, choice, and text formatting.
                    roundRow = new RadioButton(context);
                    roundRow.setTypeface(boldTypeface);
                    roundRow.setTextColor(textColour);
                    roundRow.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

                    roundRow.setLayoutParams(layParam);
                    roundRow.setPadding(padLeft, padTop, padRight, padBottom);

                    roundRow.setText(record.placeName);
                    // gotoMode holds the id of the place already chosen, so the matching row is
                    // recorded as selectedPlace and the place choice stays selected when the list
                    // is rebuilt.
                    if (owner.gotoMode.longValue() == record.placeId.longValue()) {
                        owner.selectedRadio = owner.gotoPlaceRadio;
                        owner.selectedPlace = roundRow;
                    } else {
                        roundRow.setChecked(false);
                    }
                    // Each listener reads its place from the button's tag, not from the loop
                    // variable, so it gets the row it was built for.
                    roundRow.setTag(record);
                    roundRow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            RadioButton btn = (RadioButton)v;
                            PlaceTable.PlaceRow item = (PlaceTable.PlaceRow) btn.getTag();
                            owner.gotoMode = item.placeId;
                            owner.placeName = item.placeName;
                            owner.placeAddress = item.placeAddress;
                            owner.contactName = item.contactName;
                            owner.contactPhone = item.contactPhone;
                            owner.freeTextPlaceEdit.setVisibility(View.GONE);
                            owner.selectedRadio = owner.gotoPlaceRadio;
                            owner.selectedPlace = btn;
                            // The from-place control is clicked before the list is hidden and the
                            // fields are rendered from the newly copied values.
                            owner.fromPlaceText.performClick();
                            owner.journeyListLayout.setVisibility(View.GONE);
                            // Render the data into the journey edit controls.
                            owner.renderJourneyFields();
                        }
                    });
                    // Show the record option for the new journey goal.
                    owner.journeyListLayout.addView(roundRow);
                    // The loop runs for the smaller of optionCount and the row count; for example
                    // optionCount 5 with 3 rows adds 3 buttons and then breaks.
                    if (!cursor.moveToNext()) {
                        break;
                        // No more records.
                    }
                }
                owner.journeyListLayout.invalidate();
                owner.renderJourneyFields();
            }
        } catch (Exception exc) {
            // Errors are logged and not rethrown, so a failure leaves whatever rows were already
            // added.
            owner.app.logError(logTag, exc, null);
        } finally {
            cursor.close();
        }
    }

    /**
     * The cursor is handed over open; run closes it, so the caller must not use it afterwards.
     */
    public RadioOptionsLoader(JourneyDialog owner, int optionCount, Cursor cursor, PlaceTable reader, String logTag) {
        this.owner = owner;
        this.optionCount = optionCount;
        this.cursor = cursor;
        this.reader = reader;
        this.logTag = logTag;
    }
}
