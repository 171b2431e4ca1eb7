/*
 * Builds one task's row view inside a TaskDetailDialog. It inflates list_item_task and walks up to
 * maxRows dialog items from the cursor, rendering each item's actions and folding the current
 * member's completions and cancellations into the task. It then fills in the schedule text, actor
 * and actee, images, note and buttons. With clearExisting the row replaces the single-task layout;
 * otherwise the shown member's role picks the not-scheduled, scheduled, ended or due section. The
 * dialog's selected action is shared state: it is reset at the start, may be set in the loop, and
 * falls back to listItems.forTask before renderTaskButtons reads it.
 */
package com.torrenia.mobility.levmobility;

import static com.torrenia.mobility.levmobility.TaskDetailDialog.getApp;
import static com.torrenia.mobility.levmobility.TaskDetailDialog.getContext;
import static com.torrenia.mobility.levmobility.TaskDetailDialog.getDateUtil;
import static com.torrenia.mobility.levmobility.TaskDetailDialog.getMemberItem;
import static com.torrenia.mobility.levmobility.TaskDetailDialog.getResources2;
import static com.torrenia.mobility.levmobility.TaskDetailDialog.getScreenWidth;
import static com.torrenia.mobility.levmobility.TaskDetailDialog.getSelectedAction;
import static com.torrenia.mobility.levmobility.TaskDetailDialog.getSingleTaskLayout;
import static com.torrenia.mobility.levmobility.TaskDetailDialog.setSelectedAction;

import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrenia.mobility.trustedelderlycare.R;
import androidx.core.content.res.ResourcesCompat;

public class TaskRowRunnable implements Runnable {
    public final TaskDetailDialog dialog;
    public final DatabaseHelper.TaskTable.TaskData taskData;
    public final boolean clearExisting;
    public final Cursor cursor;
    /**
     * Caps how many cursor rows are read; with zero or less, the first row is never read.
     */
    public final int maxRows;
    public final DatabaseHelper.ListItems items;
    /**
     * Tag used when logging an exception caught in run.
     */
    public final String logTag;

    public TaskRowRunnable(TaskDetailDialog dialog, DatabaseHelper.TaskTable.TaskData taskData, boolean clearExisting, Cursor cursor,
                    int maxRows, DatabaseHelper.ListItems items, String logTag) {
        this.dialog = dialog;
        this.taskData = taskData;
        this.clearExisting = clearExisting;
        this.cursor = cursor;
        this.maxRows = maxRows;
        this.items = items;
        this.logTag = logTag;
    }

    @Override
    public void run() {
        // Role of the app's current member in this task.
        int role = taskData.roleFor(getApp(dialog).currentMember.memberId);
        // Uses the shown member item's role, falling back to the current member's role when there
        // is no member item or its memberId is null.
        int roleLimit = (getMemberItem(dialog) == null || getMemberItem(dialog).memberId == null) ? role : taskData.roleFor(getMemberItem(dialog).memberId);
        boolean limitback = roleLimit >= 3;

        // Starts true only for roles 3 and above whose flags have none of the mask bits set. The
        // cursor loop can still set it to true later.
        boolean endedTask = limitback && Lev_ThisApplication.noFlagsSetLong(taskData.flags, 4164941824L);

        try {
            LayoutInflater li = LayoutInflater.from(getContext(dialog));

            if (clearExisting) {
                // Empties the single-task layout so the new row becomes its only child.
                getSingleTaskLayout(dialog).removeAllViewsInLayout();
            }
            // Cleared so that a previous task's selection does not carry over; the loop or the
            // fallback before renderTaskButtons sets it again.
            setSelectedAction(dialog, null);
            LinearLayout taskLayout = (LinearLayout) li.inflate(R.layout.list_item_task, null);
            Long eventTime = taskData.nextTime; // Default when no item overrides it
            LinearLayout llListTaskActions = (LinearLayout) taskLayout.findViewById(R.id.llListTaskActions);
            llListTaskActions.setVisibility(View.VISIBLE);
            llListTaskActions.removeAllViewsInLayout();
            // An empty cursor skips the loop, so eventTime stays at nextTime and nothing is saved.
            if (cursor.moveToFirst()) {
                boolean changed = false;
                int i = 0;
                do {
                    // The limit is checked before reading, so with maxRows 2 and five rows only
                    // the first two are read.
                    if (i >= maxRows) {
                        break;
                    }
                    DatabaseHelper.ListItems.DialogItem item = items.readRow(cursor);
                    if (item == null) {
                        // A missing row leaves any changes unsaved
                        changed = false;
                        break;
                    }
                    // Each override replaces the previous one, so the last one wins: overrides of
                    // 100 then 200 leave eventTime at 200.
                    if (item.overrideTime != null) {
                        eventTime = item.overrideTime;
                    }
                    // Only items that belong to the current member count, and only when that
                    // member's role is 3 or more and the item is later than nextTime. The nextTime
                    // null check keeps the comparison from unboxing null.
                    if ((taskData.roleFor(getApp(dialog).currentMember.memberId) >= 3) && item.memberId.intValue() == getApp(dialog).currentMember.memberId && taskData.nextTime != null && item.itemTime > taskData.nextTime) {
                        // The last qualifying item becomes the selected action.
                        setSelectedAction(dialog, item);
                        // A completion is taken when the task has none, or when it is newer: with
                        // a task value of 100, an item at 150 moves completeTime and endedTime to
                        // 150, and an item at 80 changes nothing.
                        if (item.completeTime != null) {
                            if (taskData.completeTime == null) {
                                taskData.completeTime = item.completeTime;
                                taskData.endedTime = item.completeTime;
                                changed = true;
                            } else if (taskData.completeTime < item.completeTime) {
                                taskData.endedTime = taskData.completeTime = item.completeTime;
                                changed = true;
                            }
                        }
                        // Cancel is handled after completion, so when both apply endedTime ends as
                        // the cancel time: with both task values null, complete 150 and cancel 120
                        // leave endedTime at 120.
                        if (item.cancelTime != null) {
                            if (taskData.cancelTime == null) {
                                taskData.cancelTime = item.cancelTime;
                                taskData.endedTime = item.cancelTime;
                                changed = true;
                            } else if (taskData.cancelTime < item.cancelTime) {
                                taskData.endedTime = taskData.cancelTime = item.cancelTime;
                                changed = true;
                            }
                        }
                    }
                    // Every item read has its actions rendered, whether or not it qualified above.
                    dialog.renderTaskActions(llListTaskActions, item);
                    // For the shown member's items that have an overrideTime, a cancel or
                    // completion after that time marks the task as ended: an override of 100 with
                    // a completion at 130 sets endedTime to true.
                    if (getMemberItem(dialog)!=null && getMemberItem(dialog).memberId!=null && item.memberId.intValue()==getMemberItem(dialog).memberId.longValue() && item.overrideTime!=null) {
                        if (item.cancelTime!=null && item.cancelTime>item.overrideTime ) { endedTask = true; }
                        if (item.completeTime!=null && item.completeTime>item.overrideTime ) { endedTask = true; }
                    }
                    i++;
                } while (cursor.moveToNext());
                // The task is saved once after the loop, and only if something changed. The
                // null-item break clears changed, so nothing is saved in that case.
                if (changed) {
                   getApp(dialog).database.taskTable.updateTask(taskData);
                }
            }
            LinearLayout targetLayout;
            // On this branch the section is chosen from the shown member item's role. With a role
            // of 0 or less the row is built but added to no layout. Example: role 4 with endedTask
            // false goes to dueTasksLayout.
            if (clearExisting) {
                targetLayout = getSingleTaskLayout(dialog);
                targetLayout.addView(taskLayout);
            } else {
                role = taskData.roleFor(getMemberItem(dialog).memberId);
                if (role > 0) {
                    if (role == 1) {
                        targetLayout = dialog.notScheduledTasksLayout;
                    } else if (role == 2) {
                        targetLayout = dialog.scheduledTasksLayout;
                    } else if (endedTask) {
                        targetLayout = dialog.endedTasksLayout;
                    } else {
                        targetLayout = dialog.dueTasksLayout;
                    }
                    targetLayout.addView(taskLayout);
                }
            }

            LinearLayout llListItemTaskTemplate = (LinearLayout) taskLayout.findViewById(R.id.llListItemTaskTemplate);
            llListItemTaskTemplate.setVisibility(View.VISIBLE);

            TextView txtTaskExtraInfo = (TextView) taskLayout.findViewById(R.id.txtTaskExtraInfo);
            // Timing details start hidden; a long press on the emoji tile shows them.
            txtTaskExtraInfo.setVisibility(View.GONE);

            // Null times are shown as the word null rather than left out.
            txtTaskExtraInfo.setText( "Event = " + (eventTime == null ? "null" : getDateUtil(dialog).formatDateTime(eventTime,"yyyy-MM-dd HH:mm"))
                                      + "\nNext = " + (taskData.nextTime == null ? "null" : getDateUtil(dialog).formatDateTime(taskData.nextTime,"yyyy-MM-dd HH:mm"))
                                      + "\nMyTaskStatus = " + taskData.statusText()
                                      + "\nEnded = " + (taskData.endedTime == null ? "null" : getDateUtil(dialog).formatDateTime(taskData.endedTime,"yyyy-MM-dd HH:mm:ss"))
                                      + "\nComplete = " + (taskData.completeTime == null ? "null" : getDateUtil(dialog).formatDateTime(taskData.completeTime,"yyyy-MM-dd HH:mm:ss"))
                                      + "\nCancel = " + (taskData.cancelTime == null ? "null" : getDateUtil(dialog).formatDateTime(taskData.cancelTime,"yyyy-MM-dd HH:mm:ss")) );
            txtTaskExtraInfo.setAlpha(0.6f);

            LinearLayout llListItemTaskTemplateTopLeft = (LinearLayout) taskLayout.findViewById(R.id.llListItemTaskTemplateBtn);
            llListItemTaskTemplateTopLeft.setVisibility(View.VISIBLE);
            getApp(dialog).colorHelper.setViewBackground(llListItemTaskTemplateTopLeft, ResourcesCompat.getDrawable(getResources2(dialog), R.drawable.paneleventacked, null));
            boolean isOff = taskData.isOff();
            // The top-left panel is not clickable, carries the task as its tag, and is dimmed to
            // 0.6 when the task is off.
            llListItemTaskTemplateTopLeft.setClickable(false);
            llListItemTaskTemplateTopLeft.setTag(taskData);
            llListItemTaskTemplateTopLeft.setAlpha(isOff ? 0.6f : 1.0f);

            LinearLayout llTaskActorMember = (LinearLayout) taskLayout.findViewById(R.id.llTaskActorMember);
            ImageView imgTaskActorMember = (ImageView) taskLayout.findViewById(R.id.imgTaskActorMember);
            TextView txtTaskActorMemberLabel = (TextView) taskLayout.findViewById(R.id.txtTaskActorMemberLabel);
            llTaskActorMember.setVisibility(View.VISIBLE);

            LinearLayout llTaskObjectMember = (LinearLayout) taskLayout.findViewById(R.id.llTaskObjectMember);
            ImageView imgTaskObjectMember = (ImageView) taskLayout.findViewById(R.id.imgTaskObjectMember);
            TextView txtTaskObjectMemberLabel = (TextView) taskLayout.findViewById(R.id.txtTaskObjectMemberLabel);
            llTaskObjectMember.setVisibility(View.GONE);

            imgTaskActorMember.setImageDrawable(getApp(dialog).colorHelper.getRoundedGroupIconFromEntity2(taskData));
            imgTaskActorMember.setVisibility(View.VISIBLE);
            // Padding is 6 dp converted to pixels and cut to a sixth by integer division when an
            // actor avatar exists: at density 2 that is 12 px, reduced to 2.
            int p = (int) (6 * getApp(dialog).displayMetrics.density);
            if (taskData.actorAvatar != null) {
                p = (int) (p / 6);
            }
            imgTaskActorMember.setPadding(p, p, p, p);

            ImageView imgEmojiTile = (ImageView) taskLayout.findViewById(R.id.imgEmojiTile);
            ImageView imgEmoji = (ImageView) taskLayout.findViewById(R.id.imgEmoji);

            imgEmojiTile.setImageDrawable(getApp(dialog).colorHelper.getDrawableEmojiTileIcon(taskData.iconKey));
            imgEmoji.setImageDrawable(getApp(dialog).colorHelper.getDrawableEmojiBlank(taskData.iconKey));
            // Long press toggles the extra timing details
            imgEmojiTile.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    txtTaskExtraInfo.setVisibility(txtTaskExtraInfo.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                    return true; // Returning true avoids setOnClickListener completing after the LongClick
                }
            });

            TextView txtTaskTextTopLeft = (TextView) taskLayout.findViewById(R.id.txtTaskTextTopLeft);
            StringBuilder sb = new StringBuilder(taskData.title);
            sb.append("\n");

            // Empty when eventTime is null, zero or negative.
            String eventMsg = eventTime != null
                    && eventTime > 0
                    ? getDateUtil(dialog).formatMillis(eventTime, "EEE HH:mm")
                    : "";
            // The checks are in priority order: off first, then flag 32, then flag 64, else daily.
            // The title always comes first, followed by a newline.
            if (isOff) {
                sb.append("\n");
                sb.append(getResources2(dialog).getString(R.string.task_off));
            } else if (Lev_ThisApplication.hasAnyFlagLong(taskData.flags, 32L)) {
                Lev_ThisApplication.hasAnyFlagLong(taskData.flags, 28L);
                sb.append(eventMsg);
                sb.append("\n");
            } else if (Lev_ThisApplication.hasAnyFlagLong( taskData.flags, 64L)) {
                sb.append(eventMsg);
                sb.append("\n");
                sb.append(getResources2(dialog).getString(R.string.task_once));
            } else {
                sb.append(eventMsg);
                sb.append("\n");
                sb.append(getResources2(dialog).getString(R.string.task_daily));
            }
            txtTaskTextTopLeft.setText(sb.toString());

            sb = new StringBuilder();
            // The actor label starts with a newline when a name exists and is empty when there is
            // none.
            if (taskData.actorName != null) {
                sb.append("\n");
                sb.append(taskData.actorName);
            }
            txtTaskActorMemberLabel.setText(sb.toString());
            // The actee is shown only when it has a name that differs from actorName; a null
            // actorName still lets a named actee show.
            if (taskData.acteeName != null && !taskData.acteeName.equals(taskData.actorName)) {
                txtTaskObjectMemberLabel.setText(String.format(getApp(dialog).locale, "%s\n%s",
                        getResources2(dialog).getString(R.string.tasks_actee),
                        taskData.acteeName));
                llTaskObjectMember.setVisibility(View.VISIBLE);
                imgTaskObjectMember.setImageDrawable(getApp(dialog).colorHelper.getRoundedGroupIconFromEntity(taskData));
                p = (int) (6 * getApp(dialog).displayMetrics.density);
                if (taskData.acteeAvatar != null) {
                    p = (int) (p / 6);
                }
                imgTaskObjectMember.setPadding(p, p, p, p);
            } else {
                txtTaskObjectMemberLabel.setText("");
                llTaskObjectMember.setVisibility(View.GONE);
            }

            LinearLayout llListTaskInfo = (LinearLayout) taskLayout.findViewById(R.id.llListTaskInfo);
            LinearLayout llListTaskInfoImage = (LinearLayout) taskLayout.findViewById(R.id.llListTaskInfoImage);
            ImageView imgListTaskInfoPhoto = (ImageView) taskLayout.findViewById(R.id.imgListTaskInfoPhoto);
            ImageView imgListTaskInfoPaint = (ImageView) taskLayout.findViewById(R.id.imgListTaskInfoPaint);
            TextView tvListTaskInfoText = (TextView) taskLayout.findViewById(R.id.tvListTaskInfoText);

            // Hide the info views until there is something to show
            llListTaskInfo.setVisibility(View.GONE);
            llListTaskInfoImage.setVisibility(View.GONE);
            imgListTaskInfoPhoto.setTag(null);
            imgListTaskInfoPhoto.setVisibility(View.GONE);
            imgListTaskInfoPaint.setTag(null);
            imgListTaskInfoPaint.setVisibility(View.GONE);
            tvListTaskInfoText.setVisibility(View.GONE);

            // Strings of 100 characters or fewer count as no image. A longer one is decoded at 186
            // by 186, and the string is kept in the tag for the rotate click listener.
            if (taskData.imageString != null && taskData.imageString.length() > 100) {
                llListTaskInfo.setVisibility(View.VISIBLE);
                llListTaskInfoImage.setVisibility(View.VISIBLE);
                imgListTaskInfoPhoto.setVisibility(View.VISIBLE);
                imgListTaskInfoPhoto.setImageBitmap(getApp(dialog).colorHelper.getBitmapFromBase64(taskData.imageString, 186, 186, null));
                imgListTaskInfoPhoto.setTag(taskData.imageString);
            }
            if (taskData.paintString != null && taskData.paintString.length() > 100) {
                llListTaskInfo.setVisibility(View.VISIBLE);
                llListTaskInfoImage.setVisibility(View.VISIBLE);
                imgListTaskInfoPaint.setVisibility(View.VISIBLE);
                imgListTaskInfoPaint.setImageBitmap(getApp(dialog).colorHelper.getBitmapFromBase64(taskData.paintString, 186, 186, null));
                imgListTaskInfoPaint.setTag(taskData.paintString);
            }
            // An empty or null note leaves the text view hidden.
            if (taskData.note != null && taskData.note.length() > 0) {
                llListTaskInfo.setVisibility(View.VISIBLE);
                tvListTaskInfoText.setVisibility(View.VISIBLE);
                tvListTaskInfoText.setText(taskData.formatNoteText(taskData.note));
            }
            // Narrow screens stack the info vertically
            if (getScreenWidth(dialog) > 400) {
                llListTaskInfo.setOrientation(LinearLayout.HORIZONTAL);
            } else {
                llListTaskInfo.setOrientation(LinearLayout.VERTICAL);
            }
            TextView txtRotate = (TextView) taskLayout.findViewById(R.id.txtRotate);
            // The rotate and view links are shown even when the row has no image. Their listeners
            // hold this runnable and so act on this task's data.
            txtRotate.setVisibility(View.VISIBLE);
            txtRotate.setOnClickListener(new RotateImageClickListener(TaskRowRunnable.this, imgListTaskInfoPhoto, imgListTaskInfoPaint));
            TextView txtViewImage = (TextView) taskLayout.findViewById(R.id.txtViewImage);
            txtViewImage.setVisibility(View.VISIBLE);
            txtViewImage.setOnClickListener(new ViewImageClickListener(TaskRowRunnable.this));

            LinearLayout llListTaskButtons = (LinearLayout) taskLayout.findViewById(R.id.llListTaskButtons);
            llListTaskButtons.setVisibility(View.VISIBLE);
            llListTaskButtons.removeAllViewsInLayout();
            // If the cursor walk selected nothing, the task's own item from listItems.forTask is
            // used.
            if (getSelectedAction(dialog) == null) {
                setSelectedAction(dialog, getApp(dialog).database.listItems.forTask(taskData));
            }
            dialog.renderTaskButtons(llListTaskButtons, taskData, getSelectedAction(dialog));
        }
        catch (Exception e) {
            // The row may already have been added to a layout when an exception is caught here, so
            // it can stay partly filled.
            getApp(dialog).logError(logTag, e);
        }
    }
}
