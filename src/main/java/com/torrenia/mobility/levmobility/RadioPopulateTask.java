/*
 * Rebuilds the place list of a goto-place dialog from a database cursor, creating one radio button
 * per row styled like the template placeRadio. Each button carries its row as its tag. Clicking a
 * button copies that row's id, text, label and from-place details into the owner, hides the list
 * and re-renders the selection. The owning task's fields are shared state, read and written both
 * while building and on each click.
 */
package com.torrenia.mobility.levmobility;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

public class RadioPopulateTask implements Runnable {
    public final GotoPlaceTask owner;
    /**
     * Upper bound on the rows read; the loop also stops when the cursor has no next row.
     */
    public final int count;
    public final Cursor cursor;
    public final DatabaseHelper.PlaceTable builder;
    public final String logTag;

    public RadioPopulateTask(GotoPlaceTask owner, int count, Cursor cursor, DatabaseHelper.PlaceTable builder, String logTag) {
        this.owner = owner;
        this.count = count;
        this.cursor = cursor;
        this.builder = builder;
        this.logTag = logTag;
    }

    @Override public void run() {
        try {
            Typeface typeface = owner.placeRadio.getTypeface();
            int textColor = owner.placeRadio.getCurrentTextColor();
            // getTextSize is in pixels while setTextSize(float) takes scaled units, so it is
            // divided by scaled density: 42 px at scaled density 3.0 gives 14.
            float scaledFontSize = owner.placeRadio.getTextSize();
            scaledFontSize = scaledFontSize / owner.app.displayMetrics.scaledDensity;
            ViewGroup.LayoutParams lp = owner.placeRadio.getLayoutParams();
            int pl = owner.placeRadio.getPaddingLeft();
            int pr = owner.placeRadio.getPaddingRight();
            int pt = owner.placeRadio.getPaddingTop();
            int pb = owner.placeRadio.getPaddingBottom();

            Context mDialogContext = owner.dialogHolder.view.getContext();
            // Existing buttons are removed first, so running the task again replaces the list
            // instead of appending to it.
            owner.placeListPanel.removeAllViewsInLayout();

            // An empty cursor leaves the panel empty and skips the final render.
            if (cursor.moveToFirst()) {
                for (int i = 0; i < count; i++) {
                    DatabaseHelper.PlaceTable.PlaceRow row = builder.readRow(cursor);
                    // A null row returns at once, which keeps the buttons added so far but skips
                    // invalidate and renderSelectedFields.
                    if (row == null) return;
                    row.index = i;
                    RadioButton rb = new RadioButton(mDialogContext);

                    rb.setTypeface(typeface);
                    rb.setTextColor(textColor);
                    rb.setTextSize(scaledFontSize);
                    // Every button receives the same LayoutParams object as the template.
                    rb.setLayoutParams(lp);
                    rb.setPadding(pl, pt, pr, pb);

                    rb.setText(row.text);
                    // The row matching the current gotoMode becomes the selected place button. A
                    // null gotoMode or row id throws and is logged.
                    if (owner.gotoMode.longValue() == row.id.longValue()) {
                        owner.selectedRadio = owner.gotoPlaceRadio;
                        owner.selectedPlaceRadio = rb;
                    } else {
                        rb.setChecked(false);
                    }
                    rb.setTag(row);
                    rb.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            RadioButton rb = (RadioButton)v;
                            DatabaseHelper.PlaceTable.PlaceRow row = (DatabaseHelper.PlaceTable.PlaceRow)rb.getTag();
                            owner.gotoMode = row.id;
                            owner.gotoText = row.text;
                            owner.placeLabel = row.label;
                            owner.fromPlaceName = row.fromName;
                            owner.fromPlaceAddress = row.fromAddress;
                            owner.freeTextEdit.setVisibility(View.GONE);
                            owner.selectedRadio = owner.gotoPlaceRadio;
                            owner.selectedPlaceRadio = rb;
                            // Clicking fromPlaceLabel runs its own listener before the list panel
                            // is hidden and the fields are re-rendered.
                            owner.fromPlaceLabel.performClick();
                            owner.placeListPanel.setVisibility(View.GONE);
                            owner.renderSelectedFields();
                        }
                    });
                    owner.placeListPanel.addView(rb);
                    if (!cursor.moveToNext()) break;
                }
                owner.placeListPanel.invalidate();
                owner.renderSelectedFields();
            }
        } catch (Exception e) {
            owner.app.logError(logTag, e, null);
        }
    }
}
