/*
 * Refills a member-selection dialog's list from a database cursor, with one rendered row per
 * member record. It clears the list, may add a location row and reads up to count records. If any
 * record carries sensor data it notes this on the member label, then repaints the list. Finally,
 * the number of members with sensor data is stored on the main activity's current group.
 */
package com.torrenia.mobility.levmobility;

import android.database.Cursor;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.torrenia.mobility.trustedelderlycare.R;

public class CursorRowLoader implements Runnable {
    @Override
    public void run() {
        Lev_ThisApplication.LocatedDevice result = null;
        int numSensors = 0;
        try {
            this.owner.inflater = LayoutInflater.from(this.owner.context);
            this.owner.llListMembers.removeAllViewsInLayout();

            // When the dialog is not showing a route, a location row with no device or record is
            // rendered first.
            if (!this.owner.showRoute) {
                //add location
                this.owner.renderMember(null, null);
            }
            if (this.cursor.moveToFirst()) {
                loadRows:
                {
                    // Reading stops at count rows, at the end of the cursor, or at the first null
                    // record. A null record also skips the label update and the repaint.
                    for (int destIndex = 0; destIndex < this.count; destIndex++) {
                        //pull info from cursor
                        DatabaseHelper.MemberTable.MemberRecord member = this.rowReader.readRow(this.cursor);
                        //create bound device

                        result = this.owner.app.new LocatedDevice();
                        result.setFromRecord(this.owner.selectedGroupInfo, member);

                        if (member == null) {
                            //stop without updating the label or repainting
                            break loadRows;
                        }
                        //render the record
                        member.index = destIndex;
                        this.owner.renderMember(result, member);

                        if (member.sensorData != null) {
                            numSensors += 1;
                        }
                        if (!cursor.moveToNext()) {break;}
                    }
                    // Example: with three rows, two of them carrying sensor data, label text T
                    // becomes "T (+ S)", where S is the section_sensors string, and 2 is stored
                    // below.
                    if (numSensors >0) {
                        if (owner.memberLabel!=null) {
                            String memberCount = owner.memberLabel.getText().toString();
                            owner.memberLabel.setText(
                                    String.format("%s (+ %s)", memberCount, owner.res.getString(R.string.section_sensors)
                                    ));
                        }
                    }
                    this.owner.llListMembers.setTag(null);
                    //repaint
                    for (int x =0; x < count; x++) {
                        this.owner.llListMembers.getChildAt(x).invalidate();
                    }
                    this.owner.llListMembers.invalidate();
                }
            }
        } catch (Exception ex) {
            this.owner.app.logError(this.logTag, ex, null);

        }
        // This runs after the try block, so it is set even when loading failed or stopped early.
        this.owner.app.mainActivity.currentGroup.groupId2 = numSensors ;

    }

    public final SelectMemberDialog owner;
    /**
     * Largest number of cursor rows to read, and the number of list children to repaint.
     */
    public final int count;
    public final Cursor cursor;
    public final DatabaseHelper.MemberTable rowReader;
    public final String logTag;

    public CursorRowLoader( SelectMemberDialog dialog, int i, Cursor cursor, DatabaseHelper.MemberTable oPositionReader, String logTag) {
        this.owner=dialog;
        this.count = i;
        this.cursor = cursor;
        this.rowReader = oPositionReader;
        this.logTag = logTag;
    }
}
