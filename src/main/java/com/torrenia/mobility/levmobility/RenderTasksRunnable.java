/*
 * Fills a group page's task section for one member. It reads the member record from the group's
 * carousel device, sets the member icon, name and role label, then clears six task layouts and
 * walks at most maxTasks cursor rows. Each row adds to a task count and an open count. When the
 * section is expanded, each row is also rendered into the layout picked by its state for that
 * member. Section headers then show each layout's child count. Because it touches views it must
 * run on the thread that owns them; the counts are stored on the section and the header is redrawn
 * last.
 */
package com.torrenia.mobility.levmobility;

import android.database.Cursor;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import app.database.AppLogger;

import com.torrenia.mobility.trustedelderlycare.R;

public class RenderTasksRunnable implements Runnable {
    public final TabPageGroupFragment group;
    /**
     * Prefix for the debug log line and for both exception log lines.
     */
    public final String tag;
    /**
     * Upper bound on rows read: with 15 rows and maxTasks 10, only the first 10 are read and
     * counted.
     */
    public final int maxTasks;
    /**
     * Rows are read from the first onward, so the position the cursor holds before run does not
     * matter.
     */
    public final Cursor cursor;

    public RenderTasksRunnable(TabPageGroupFragment group, String tag, int maxTasks, Cursor c) {
        this.group=group;
        this.tag=tag;
        this.maxTasks=maxTasks;
        cursor = c;
    }

    @Override
    public void run() {
        int myTasksDue = 0;
        int numTasks=0;
        int openTask=0;
        String s;

        // Returns before any view or count is touched.
        if (group.app.mainActivity==null)
            return;

        try {
            // The outer try keeps the count update and header redraw apart from rendering: a
            // failure in the inner block is logged, and the counts reached so far are still
            // stored.
            GroupSectionRenderer.InvitesSection v=group.groupHeader.tasksSection;
            v.host=group.groupInfo;
            try {
                // The member shown is the one in the carousel device's location; its memberId also
                // picks each task's state below.
                final DatabaseHelper.MemberTable.MemberRecord mtr=group.groupHeader.carouselSection.device.location;

                // Shows the member icon button in place of the member item layout; pressing it
                // unchecks that toggle and opens member selection for this group.
                v.tasksMemberItemLayout.setVisibility(View.GONE);
                v.taskMemberIconBtnLayout.setVisibility(View.VISIBLE);
                v.taskMemberIconBtn.setVisibility(View.VISIBLE);
                v.taskMemberIconBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        group.app.logDebug(tag, "pressed tbListItemMemberBtn", AppLogger.TAB_ACTION, R.id.tbListItemMemberBtn);
                        ((ToggleButton) v).setChecked(false);
                        new SelectMemberDialog(group.groupInfo,group.app.mainActivity, false, false, false, true);
                    }
                });

                v.tasksMemberIcon.setImageDrawable(group.app.colorHelper.getRoundedIconFromMember(mtr));
                v.tasksMemberIcon.setVisibility(View.VISIBLE);
                // members without a photo get a wider padding around the default image
                int pad=(int)((mtr.photo == null ? 6 : 1)*group.app.displayMetrics.density);
                // Padding is in pixels: at density 2.0 a member without a photo gets 12 px on each
                // side, one with a photo 2 px.
                v.tasksMemberIcon.setPadding(pad,pad,pad,pad);
                v.privateDeviceText.setVisibility(View.GONE);
                v.memberLabelText.setText(mtr.displayName);
                // A record with no memberId is drawn in the overlay colour instead of plain white.
                v.memberLabelText.setTextColor(mtr.memberId == null ? group.app.colorHelper.whiteOverlayColor : group.app.colorHelper.whiteColor);
                String ownerLabel=group.resources.getString(R.string.member_owner);
                String driverLabel=group.resources.getString(R.string.member_driver);
                String localOwnerLabel=group.resources.getString(R.string.member_basic);
                String userLabel=group.resources.getString(R.string.member_me);

                boolean ui;
                // The filter toggle starts unchecked for the current member and checked for anyone
                // else; ui also decides whether the member_me label is kept.
                if( ui=group.pageOwner.isCurrentMember(mtr.memberId) ) {
                    v.filterByMemberToggle.setChecked(false);
                }
                else {
                    v.filterByMemberToggle.setChecked(true);
                }


                // An ownerId of 0 counts the same as none.
                boolean owningMember=(mtr.ownerId!=null && mtr.ownerId !=0 );
                // flag bit 1 marks a basic member
                boolean driverMember=!(mtr.flags!=null && (mtr.flags & 1L) != 0);

                // The role label joins the kept parts with a comma and space, in the order me,
                // owner, then driver or basic; a part gets the prefix only when something precedes
                // it, so for the current member who owns and has flag bit 1 clear the result is me
                // + ", " + owner + ", " + driver.
                if( !ui )
                    userLabel="";

                if( owningMember ) {
                    if(userLabel.length()>0)
                        ownerLabel=", "+ownerLabel;
                }
                else
                    ownerLabel="";

                userLabel+=ownerLabel;

                // With location enabled the driver string is the third part; otherwise
                // member_basic takes its place under the same driverMember condition.
                if(group.app.isLocationEnabled) {
                    if(driverMember) {
                        if(userLabel.length()>0)
                            driverLabel=", "+driverLabel;
                    }
                    else
                        driverLabel="";

                    userLabel+=driverLabel;
                }
                else {
                    if(driverMember) {
                        if(userLabel.length()>0)
                            localOwnerLabel=", "+localOwnerLabel;
                    }
                    else
                        localOwnerLabel="";

                    userLabel+=localOwnerLabel;
                }

                // An empty label hides the text view entirely.
                v.ownerOrMeText.setVisibility(userLabel.length()>0?View.VISIBLE:View.GONE);
                v.ownerOrMeText.setText(userLabel);
                v.distanceText.setVisibility(View.GONE);
                v.privateLocationText.setVisibility(View.GONE);

                v.myTasksDueLayout.setBackgroundColor(group.themeColour.intValue());
                v.myTasksEndedLayout.setBackgroundColor(group.themeColour.intValue());
                v.myTasksScheduledLayout.setBackgroundColor(group.themeColour.intValue());
                v.myTasksNotScheduledLayout.setBackgroundColor(group.themeColour.intValue());
                v.otherTasksLayout.setBackgroundColor(group.themeColour.intValue());
                v.disabledTasksLayout.setBackgroundColor(group.themeColour.intValue());

                // All six layouts are emptied and hidden before any row is read, so a section that
                // gets no rows this pass stays hidden, and a collapsed section shows nothing.
                v.myTasksDueLayout.removeAllViewsInLayout();
                v.myTasksEndedLayout.removeAllViewsInLayout();
                v.myTasksScheduledLayout.removeAllViewsInLayout();
                v.myTasksNotScheduledLayout.removeAllViewsInLayout();
                v.otherTasksLayout.removeAllViewsInLayout();
                v.disabledTasksLayout.removeAllViewsInLayout();
                v.myTasksDueLayout.setVisibility(View.GONE);
                v.myTasksEndedLayout.setVisibility(View.GONE);
                v.myTasksScheduledLayout.setVisibility(View.GONE);
                v.myTasksNotScheduledLayout.setVisibility(View.GONE);
                v.otherTasksLayout.setVisibility(View.GONE);
                v.disabledTasksLayout.setVisibility(View.GONE);
                v.myTasksDueLayout.invalidate();
                v.myTasksEndedLayout.invalidate();
                v.myTasksScheduledLayout.invalidate();
                v.myTasksNotScheduledLayout.invalidate();
                v.otherTasksLayout.invalidate();
                v.disabledTasksLayout.invalidate();
                v.tasksDetailsLayout.invalidate();

                // Both group caches are emptied before any row is rendered.
                group.memberStatusCache.clear();
                group.drawablesByPlace.clear();

                long maxStart = 0;
                long maxEnd = 0;

                // An empty cursor skips reading and rendering; tasksOpenCount and lastTaskTime
                // then become 0.
                if( cursor.moveToFirst()) {
                    for (int i = 0; i < maxTasks; i++) {
                        // readRow may return null; such a row is neither counted nor rendered but
                        // still uses up one of the maxTasks iterations.
                        DatabaseHelper.TaskTable.TaskData taskItem = group.app.database.taskTable.readRow(cursor);
                        if (taskItem!= null) {
                            if( maxStart< taskItem.startTime.getTime() )
                                maxStart= taskItem.startTime.getTime();
                            if( maxEnd< taskItem.endTime.getTime() )
                                maxEnd= taskItem.endTime.getTime();

                            numTasks++;
                            taskItem.localChanges.longValue();
                            // Only status 3 adds to the open count; every other status is counted
                            // only in numTasks.
                            int stat=taskItem.getStatus();
                            if( stat > 0 ) {
                                if(stat==3)
                                    openTask++;
                            }

                        }
                        if (v.expanded && taskItem != null) {
                            LinearLayout vg;
                            // State 3 goes to due, 2 to scheduled, 4 to ended and any other
                            // positive state to not scheduled; 0 or below sends the task to
                            // disabled or other according to isDisabled.
                            int taskForMember = taskItem.stateForMember(mtr.memberId);
                            if (taskForMember > 0)
                                vg = taskForMember == 3 ? v.myTasksDueLayout : taskForMember == 2 ? v.myTasksScheduledLayout : taskForMember == 4 ? v.myTasksEndedLayout : v.myTasksNotScheduledLayout;
                            else
                                vg = taskItem.isDisabled() ? v.disabledTasksLayout : v.otherTasksLayout;
                            group.renderTask(vg,taskItem, null);
                        }
                        // Stopping when moveToNext fails ends the loop early: 4 rows with maxTasks
                        // 10 give 4 iterations.
                        if (!cursor.moveToNext())
                            break;
                    }
                    // Header counts are read back as each layout's child count, so they only
                    // describe tasks rendered in this pass; a layout is made visible only when it
                    // has children.
                    if (v.expanded) {


                        v.myTasksDueLayout.setTag(null);
                        myTasksDue = v.myTasksDueLayout.getChildCount();
                        // simpleTaskTitles swaps each of the four personal section titles for a
                        // shorter string, while the other and disabled titles stay fixed; with 3
                        // children the text is the title followed by " (3)", formatted with the
                        // app locale.
                        v.myTasksDueText.setText(String.format(group.app.locale, "%s (%d)", group.app.simpleTaskTitles ? group.resources.getString(R.string.tasks_now) : group.resources.getString(R.string.tasks_my_tasks_due), myTasksDue));
                        if (myTasksDue > 0) {
                            v.myTasksDueLayout.setVisibility(View.VISIBLE);
                        }
                        final int due=myTasksDue;
                        for(int h=0;h<due;h++) {
                            v.myTasksDueLayout.getChildAt(h).invalidate();
                        }
                        v.myTasksDueLayout.invalidate();


                        v.myTasksScheduledLayout.setTag(null);
                        int sch_=v.myTasksScheduledLayout.getChildCount();
                        s="%s (%d)";
                        v.myTasksScheduledText.setText(String.format(group.app.locale,s, group.app.simpleTaskTitles ? group.resources.getString(R.string.tasks_later) : group.resources.getString(R.string.tasks_my_tasks_scheduled),sch_));

                        if( sch_>0 ) {
                            v.myTasksScheduledLayout.setVisibility(View.VISIBLE);
                        }
                        for(int h=0;h<sch_;h++) {
                            v.myTasksScheduledLayout.getChildAt(h).invalidate();
                        }
                        v.myTasksScheduledLayout.invalidate();


                        v.myTasksEndedLayout.setTag(null);
                        int ended=v.myTasksEndedLayout.getChildCount();
                        s="%s (%d)";
                        v.myTasksEndedText.setText(String.format(group.app.locale,s, group.app.simpleTaskTitles ? group.resources.getString(R.string.tasks_done) : group.resources.getString(R.string.tasks_my_tasks_ended),ended));
                        if( ended>0 ) {
                            v.myTasksEndedLayout.setVisibility(View.VISIBLE);
                        }
                        for(int h=0;h<ended;h++) {
                            v.myTasksEndedLayout.getChildAt(h).invalidate();
                        }
                        v.myTasksEndedLayout.invalidate();


                        v.myTasksNotScheduledLayout.setTag(null);
                        int unsch=v.myTasksNotScheduledLayout.getChildCount();
                        s="%s (%d)";
                        v.myTasksNotScheduledText.setText(String.format(group.app.locale,s,group.app.simpleTaskTitles ? group.resources.getString(R.string.tasks_not_today) : group.resources.getString(R.string.tasks_my_tasks_not_scheduled),unsch));

                        if( unsch>0 ) {
                            v.myTasksNotScheduledLayout.setVisibility(View.VISIBLE);
                        }
                        for(int h=0;h<unsch;h++) {
                            v.myTasksNotScheduledLayout.getChildAt(h).invalidate();
                        }
                        v.myTasksNotScheduledLayout.invalidate();

                        v.otherTasksLayout.setTag(null);
                        int others=v.otherTasksLayout.getChildCount();
                        v.otherTasksText.setText(String.format(group.app.locale,"%s (%d)",group.resources.getString(R.string.tasks_other_tasks),others));

                        if( others>0 ) {
                            v.otherTasksLayout.setVisibility(View.VISIBLE);
                        }
                        for(int h=0;h<others;h++) {
                            v.otherTasksLayout.getChildAt(h).invalidate();
                        }
                        v.otherTasksLayout.invalidate();


                        v.disabledTasksLayout.setTag(null);
                        int disabled=v.disabledTasksLayout.getChildCount();
                        v.disabledTasksText.setText(String.format(group.app.locale,"%s (%d)",group.resources.getString(R.string.tasks_disabled_tasks),disabled));

                        if( disabled>0 ) {
                            v.disabledTasksLayout.setVisibility(View.VISIBLE);
                        }


                        for(int h=0;h<disabled;h++) {
                            v.disabledTasksLayout.getChildAt(h).invalidate();
                        }
                        v.disabledTasksLayout.invalidate();

                        v.tasksDetailsLayout.invalidate();

                    }
                }
            } catch (Exception e)
            {
                // The inner tag ends in " inner: ", telling this failure point apart from the
                // outer one.
                group.app.i(tag+"vroot.post.run inner: ",e, null);
            }
            // These run even after an inner failure; lastTaskTime receives the number of non-null
            // rows read, not a time.
            v.tasksOpenCount=openTask;
            v.lastTaskTime=numTasks;
            // Reached on every path that gets past the tasks section lookup, after both counts are
            // set.
            group.redrawTasksHeader();
        } catch (Exception e)
        {
            // Failures outside the inner block, such as a null group header, are logged here and
            // skip the count update and redraw.
            group.app.i(tag+"vroot.post.run: ",e, null);
        }
    }
}
