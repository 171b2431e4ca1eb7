package com.torrenia.mobility.levmobility;

import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.database.AppLogger;

import com.torrenia.mobility.trustedelderlycare.R;

/**
 * Rebuilds owner.memberListLayout with one row per member read from the cursor. Tapping a row sets
 * the member filter, applies the filters, reloads the events and dismisses the dialog. The places
 * twin of this loader is DeleteLinkTask.
 */
public class FilterMembersLoader implements Runnable {
    public final StoryFilterMemberDialog owner;
    public final int count;
    public final Cursor cursor;
    public final DatabaseHelper.MemberTable members;
    public final String logTag;

    public FilterMembersLoader(StoryFilterMemberDialog owner, int count, Cursor cursor,
                               DatabaseHelper.MemberTable members, String logTag) {
        this.owner = owner;
        this.count = count;
        this.cursor = cursor;
        this.members = members;
        this.logTag = logTag;
    }

    @Override
    public void run() {
        try {
            LayoutInflater inflater = LayoutInflater.from(owner.context);
            owner.memberListLayout.removeAllViewsInLayout();
            // At most count rows are read; the loop stops early when the cursor runs out and
            // returns when a row cannot be read.
            if (cursor.moveToFirst()) {
                for (int index = 0; index < count; index++) {
                    final DatabaseHelper.MemberTable.MemberRecord row = members.readRow(cursor);
                    if (row == null) return;
                    row.index = index;

                    LinearLayout memberLayout = (LinearLayout) inflater.inflate(R.layout.list_item_member, null);
                    owner.memberListLayout.addView(memberLayout);
                    memberLayout.findViewById(R.id.llListItemMember).setVisibility(View.VISIBLE);
                    memberLayout.findViewById(R.id.rlListItemMemberBtn).setVisibility(View.VISIBLE);
                    ImageView memberImage = (ImageView) memberLayout.findViewById(R.id.imgMember);
                    memberImage.setImageDrawable(owner.createMemberIcon(row));
                    TextView memberLabel = (TextView) memberLayout.findViewById(R.id.txtMemberLabel);
                    memberLabel.setText(row.memberName);

                    ToggleButton toggle = (ToggleButton) memberLayout.findViewById(R.id.tbListItemMemberBtn);
                    toggle.setVisibility(View.VISIBLE);
                    toggle.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            owner.app.logAction(logTag, "pressed tbListItemMemberBtn", AppLogger.ACTION_PRESS, R.id.tbListItemMemberBtn);
                            ((ToggleButton) v).setChecked(false);
                            owner.filterState.memberFilterId = row.memberId;
                            owner.filterState.memberFilterName = row.memberName;
                            // As with the "all members" entry, the filters are applied and the
                            // events reloaded on the next UI turn, after the dismiss below.
                            owner.container.post(new Runnable() {
                                @Override
                                public void run() {
                                    owner.filterState.refresh();
                                    owner.memberFilter.tabPage.loadMyStoryEvents();
                                }
                            });
                            owner.dialog.dismiss();
                        }
                    });
                    if (!cursor.moveToNext()) break;
                }
                owner.memberListLayout.invalidate();
            }
        } catch (Exception ex) {
            owner.app.logError(logTag, ex, null);
        }
    }
}
