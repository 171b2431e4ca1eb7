/*
 * Shows a modal dialog for one task's detail, or for all tasks of the current group seen through
 * one member. The constructor closes any earlier instance registered on the application and
 * registers itself. It works out a 24 hour schedule window and its SQL filter, then calls
 * showDialog, which builds the view and posts renderTasks. renderTasks queries the task and
 * list-item tables and queues row runnables on the root view; each action item is drawn by
 * renderTaskActions (steps already recorded) and renderTaskButtons (steps still open). Photo
 * capture, gallery picks and image edits go through the main activity and come back through shared
 * row fields that processImageFile, setSelectedImage and rotateBitmap update.
 */
package com.torrenia.mobility.levmobility;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertController;
import androidx.appcompat.app.AlertDialog;
import androidx.gridlayout.widget.GridLayout;

import com.torrenia.mobility.trustedelderlycare.R;

import java.io.File;

import permissions.PermissionRequester;
import contexthelpers.PermissionCheck;
import com.torrenia.mobility.levmobility.DatabaseHelper.GroupLinkTable;
import com.torrenia.mobility.levmobility.DatabaseHelper.MemberTable;
import com.torrenia.mobility.levmobility.DatabaseHelper.ListItems;
import com.torrenia.mobility.levmobility.DatabaseHelper.TaskTable;
import app.helpers.AppEventLogger;
import app.helpers.StyleHelper;
import app.helpers.HideLayoutClickListener;
import app.helpers.HideViewsClickListener;
import app.helpers.LevAlertDialog;
import app.helpers.LocaleActivity;
import app.helpers.LocaleHelper;
import app.helpers.TaskCountsUpdater;
import resourcekit.TaskListsReset;
import app.database.AppLogger;
import app.database.DateUtils;

public class TaskDetailDialog
{
    /**
     * Taken from LocaleHelper in the constructor and taken again at the top of showDialog, so a
     * dialog built later uses the context current at that moment.
     */
    public Context appContext;
    public Resources resources;
    /**
     * Application object cast from the context; it supplies the database, session, image helper,
     * locales and main activity used throughout.
     */
    public final Lev_ThisApplication app;
    public final DateUtils dateUtil;
    /**
     * Activity given to the constructor; showDialog passes it to LevAlertDialog as the dialog's
     * context.
     */
    public final LocaleActivity dialogContext;
    /**
     * Set only in the constructor: the task-detail string for a single task, or the tasks section
     * name, a newline and the member name for a member view. It stays null if the constructor
     * returns early.
     */
    public String title = null;
    /**
     * Set by showDialog and set back to null when close, copy or edit dismisses the dialog. The
     * next instance's constructor also dismisses it and clears it through app.storyManager.
     */
    public LevAlertDialog dialogWrapper;
    public View rootView;
    public RelativeLayout spinnerRow;
    /**
     * Fragment taken from group.tabPage, assigned only when app.mainActivity is non-null.
     * onCloseClick, showDialog and the record-action paths read it without a null check, so they
     * depend on it being set.
     */
    public TabPageGroupFragment screenState;
    /**
     * Theme colour from the fragment, or the image helper's default hue when there is no fragment.
     * It stays null when there is no main activity.
     */
    public Long themeColour;
    public final LevActivity_Main.MobilityGroup dialogArgs;
    /**
     * Group stamp found through the group table, or 0 when none is found. Image file names and
     * content URIs for captured photos are built from it.
     */
    public long groupStamp;
    /**
     * In single-task view this is the task given to the constructor. In member view renderTasks
     * overwrites it with each row it reads, so after a pass it holds the last task loaded.
     */
    public TaskTable.TaskData task;
    /**
     * Start of the half-open schedule window in epoch milliseconds; scheduleEndMs is always this
     * plus 86400000 (24 hours).
     */
    public long scheduleStartMs;
    public long scheduleEndMs;
    /**
     * Local midnight of the day showDialog ran. The estimated-completion picker measures its
     * offset from this value.
     */
    public long estCompleteBaseMs;
    /**
     * SQL fragment appended to the list-item selection in loadSingleTaskFromLocal. When it is
     * null, that method fills it with a creation-time filter and keeps it for later calls.
     */
    public String scheduleFilter = null;
    /**
     * Within this class it is read and written only through the static getSelectedAction and
     * setSelectedAction accessors.
     */
    public ListItems.DialogItem selectedAction = null;
    public final MemberTable.MemberRecord memberItem;
    public TextView errorText;
    /**
     * True when the constructor received a task. showDialog uses it, with the tasks section being
     * expanded, to decide whether the edit and copy labels are shown.
     */
    public boolean isSingleTask;
    /**
     * Chooses between the member task lists and the single-task layout in renderTasks, and
     * controls the spinner row in showDialog.
     */
    public boolean isMemberView = false;
    public LinearLayout singleTaskLayout;
    public LinearLayout memberTasksLayout;
    public TextView myTasksLabel;
    public TextView myTasksDueLabel;
    public TextView myTasksScheduledLabel;
    public TextView myTasksEndedLabel;
    public TextView myTasksNotScheduledLabel;
    public LinearLayout dueTasksLayout;
    public LinearLayout scheduledTasksLayout;
    public LinearLayout endedTasksLayout;
    public LinearLayout notScheduledTasksLayout;
    public TableLayout unscheduledTable;
    public ToggleButton unscheduledToggle;
    public ToggleButton doOnceToggle;
    public LinearLayout memberItemLayout;
    public RelativeLayout memberButtonRow;
    public ToggleButton memberToggle;
    public TextView memberLabel;
    public ImageView memberImage;
    public TextView privateDeviceLabel;
    public TextView ownerOrMeLabel;
    public TextView distanceLabel;
    public TextView privateLocationLabel;
    public TextView editLabel;
    public TextView copyLabel;
    /**
     * Screen width in dp, computed in showDialog as widthPixels divided by scaledDensity. It is 0
     * until showDialog runs.
     */
    public int screenWidthDp;

    /**
     * Passed as the grant action of the permission YesNoDialog. It asks the main activity for
     * write-storage permission with request code 140; Android delivers the outcome to that
     * activity's permission-result callback with the same code.
     */
    public final Runnable requestPermissionRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            final String tag = String.format("%s.RunnableGrantPermission: ", TagString);
            AppEventLogger.logEvent(app, tag, tag, "action RunnableGrantPermission", AppLogger.infoLevel);
            PermissionRequester.requestPermissions(app.mainActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, RequestPermission);
        }
    };

    /**
     * File path chosen for a camera capture on devices below Android Q. processCapturedImage reads
     * it back when the result arrives.
     */
    public String capturedImagePath;
    /**
     * Content URI chosen for a camera capture on Android Q and later. processCapturedImage hands
     * it to processImageFile.
     */
    public Uri capturedImageUri;
    /**
     * The next eight fields hold the views and action item of the row whose photo controls were
     * last pressed. Launching the camera, gallery or editor stores them so result handlers know
     * which row to update; pressing a control in another row replaces them.
     */
    public Button takePhotoButton = null;
    public Button fromGalleryButton = null;
    public Button actionPhotoButton = null;
    public LinearLayout photoLayout = null;
    public ImageView photoImage = null;
    public ImageView paintImage = null;
    /**
     * Last photo bitmap set by processImageFile, setSelectedImage or the crop and paint handlers;
     * the delete handler clears it to null.
     */
    public Bitmap photoBitmap = null;
    public Bitmap paintBitmap = null;
    public ListItems.DialogItem photoActionItem = null;

    private static final String TagString = "Dialog_TaskDetailMenu";

    /**
     * Request codes for startActivityForResult and the permission request. Results come back to
     * the main activity carrying these same codes.
     */
    private static final int RequestTakePhoto = 105;
    private static final int RequestGalleryPhoto = 155;
    private static final int RequestPermission = 140;

    /**
     * The group's stamp is looked up once and cached on the group object. A null task with a null
     * member returns before showDialog, so no dialog appears. Exceptions while setting up the
     * window are logged and also stop before showDialog.
     */
    public TaskDetailDialog(LevActivity_Main.MobilityGroup group, LocaleActivity activity, TaskTable.TaskData taskData, Long dayMs,
                            MemberTable.MemberRecord member, GroupLinkTable.GroupLinkInfo extraRecord)
    {
        final String tag = TagString.concat(".NEW: ");
        appContext = LocaleHelper.appContext;
        resources = appContext.getResources();
        app = (Lev_ThisApplication) appContext.getApplicationContext();
        dateUtil = app.clock;
        try
        {
            // app.storyManager holds the instance that is currently open. Its dialog is dismissed
            // first so that only one detail dialog is shown at a time. Any exception here is
            // logged and the new dialog still proceeds.
            TaskDetailDialog previous = app.storyManager;
            if (previous != null)
            {
                LevAlertDialog previousWrapper = previous.dialogWrapper;
                if (previousWrapper != null)
                {
                    previousWrapper.dismiss();
                    app.storyManager.dialogWrapper = null;
                }
            }
        }
        catch (Exception ex)
        {
            app.logError(tag, ex, null);
        }
        // Registered before anything else can fail, so the next instance can always find and close
        // this one.
        app.storyManager = this;
        dialogArgs = group;
        // groupStamp is a nullable Long; findGroupStamp may still return null, which becomes 0
        // below.
        if (group.groupStamp == null)
            group.groupStamp = app.database.groupTable.findGroupStamp(group.groupId, app.session.myGroupId);
        Long stamp = group.groupStamp;
        groupStamp = stamp == null ? 0L : stamp.longValue();
        dialogContext = activity;
        // Without a main activity, prepareForDialog is skipped and screenState and themeColour
        // both stay null.
        LevActivity_Main main = app.mainActivity;
        if (main != null)
        {
            main.prepareForDialog();
            TabPageGroupFragment fragment = group.tabPage;
            screenState = fragment;
            Long colour;
            if (fragment != null)
                colour = fragment.themeColour;
            else
            {
                // No fragment means no fragment colour, so the default hue from the image helper
                // is cast to long and used as the theme colour.
                ImageHelper state = app.colorHelper;
                String themeName = state.defaultHslName;
                colour = (long) state.hslDefaultHue;
            }
            themeColour = colour;
        }
        memberItem = member;
        task = taskData;
        // A task selects single-task mode. Without a task, a member is required and member mode is
        // used.
        if (taskData != null)
        {
            isMemberView = false;
            isSingleTask = true;
            try
            {
                title = String.format("%s", resources.getString(R.string.tasks_task_detail));
                // The schedule window runs from half a day before the reference time to half a day after it
                if (dayMs == null)
                {
                    // With no reference day, the window starts at the task's creation time rather
                    // than half a day before it. It falls back to now minus 12 hours only when the
                    // creation time is null.
                    Long created = task.createdMs;
                    if (created != null)
                        scheduleStartMs = created;
                    else
                        scheduleStartMs = dateUtil.nowMillis() - 43200000L;
                }
                else
                    scheduleStartMs = dayMs - 43200000L;
                // The window is half-open and always 24 hours long. For example, a reference of
                // 12:00 gives a window from 00:00 to the next 00:00, and a task scheduled exactly
                // at the end belongs to the next window.
                scheduleEndMs = scheduleStartMs + 86400000L;
                // Formatted with app.queryLocale, so the numbers are written out the same way
                // whatever the display locale is. The leading " AND " lets the fragment be
                // appended straight onto another condition.
                scheduleFilter = String.format(app.queryLocale, " AND Scheduled_ms >= %d AND Scheduled_ms < %d", Long.valueOf(scheduleStartMs),
                        Long.valueOf(scheduleEndMs));
            }
            catch (Exception ex)
            {
                app.logError(tag, ex, null);
                return;
            }
        }
        else
        {
            isSingleTask = false;
            // Returning here skips showDialog, so a call with neither a task nor a member creates
            // an object that shows nothing and leaves isMemberView false.
            if (member == null)
                return;
            isMemberView = true;
            try
            {
                title = String.format("%s\n%s", resources.getString(R.string.section_tasks), member.name);
                // The member window centres on the given day, or on now when dayMs is null. Unlike
                // the single-task branch, it never uses a creation time.
                long referenceMs = dayMs == null ? dateUtil.nowMillis() : dayMs;
                scheduleStartMs = referenceMs - 43200000L;
                scheduleEndMs = scheduleStartMs + 86400000L;
                scheduleFilter = String.format(app.queryLocale, " AND Scheduled_ms >= %d AND Scheduled_ms < %d", Long.valueOf(scheduleStartMs),
                        Long.valueOf(scheduleEndMs));
            }
            catch (Exception ex)
            {
                app.logError(tag, ex, null);
                return;
            }
        }
        try
        {
            // Failures while building the view are logged and not thrown, so the caller always
            // gets an instance back.
            showDialog();
        }
        catch (Exception ex)
        {
            app.logError(tag, ex, null);
        }
    }

    /**
     * Turns an action row into its confirm state. Every other action control in the row is hidden,
     * the pressed button stays visible but disabled, and the yes/no bar is shown. The yes and no
     * buttons get new listeners each time this is called, replacing earlier ones.
     */
    public static void showYesNoConfirm(TaskDetailDialog dialog, View rowView, View button, Runnable onConfirm)
    {
        LinearLayout yesNoView = (LinearLayout) rowView.findViewById(R.id.llActionConfirmYesNo);
        Button cancel_Btn = ( Button) rowView.findViewById(R.id.btnActionConfirmNo);
        Button confirm_Btn = ( Button) rowView.findViewById(R.id.btnActionConfirmYes);
        Button start_Btn = ( Button) rowView.findViewById(R.id.btnActionStart);
        Button progress1_Btn = ( Button) rowView.findViewById(R.id.btnActionProgress1);
        Button progress2_Btn = ( Button) rowView.findViewById(R.id.btnActionProgress2);
        Button progress3_Btn = ( Button) rowView.findViewById(R.id.btnActionProgress3);
        LinearLayout llPhoto = ( LinearLayout) rowView.findViewById(R.id.llActionPhoto);
        LinearLayout llString = ( LinearLayout) rowView.findViewById(R.id.llActionString);
        LinearLayout llLong = ( LinearLayout) rowView.findViewById(R.id.llActionLong);
        LinearLayout llDouble = ( LinearLayout) rowView.findViewById(R.id.llActionDouble);
        LinearLayout llEstComplete = ( LinearLayout) rowView.findViewById(R.id.llActionEstComplete);
        Button nearDest_Btn = ( Button) rowView.findViewById(R.id.btnActionNearPlace);
        Button complete_Btn = ( Button) rowView.findViewById(R.id.btnActionComplete);
        Button cancel_Btn2 = ( Button) rowView.findViewById(R.id.btnActionCancel);
        start_Btn.setVisibility(View.GONE);
        progress1_Btn.setVisibility(View.GONE);
        progress2_Btn.setVisibility(View.GONE);
        progress3_Btn.setVisibility(View.GONE);
        llPhoto.setVisibility(View.GONE);
        llString.setVisibility(View.GONE);
        llLong.setVisibility(View.GONE);
        llDouble.setVisibility(View.GONE);
        llEstComplete.setVisibility(View.GONE);
        nearDest_Btn.setVisibility(View.GONE);
        complete_Btn.setVisibility(View.GONE);
        cancel_Btn2.setVisibility(View.GONE);
        // Disabling the pressed button stops a second tap from starting another confirmation while
        // the first is pending.
        button.setVisibility(View.VISIBLE);
        button.setEnabled(false);
        yesNoView.setVisibility(View.VISIBLE);
        // onConfirm is handed to HideViewsClickListener together with the button and the yes/no
        // bar. The no button gets a HideLayoutClickListener that is given only the bar.
        confirm_Btn.setOnClickListener(new HideViewsClickListener(dialog, button, yesNoView, onConfirm));
        cancel_Btn.setOnClickListener(new HideLayoutClickListener(dialog, yesNoView));
    }

    /*
     * Accessors for the task row runnable, which builds rows outside this class.
     */
    public static Lev_ThisApplication getApp(TaskDetailDialog dialog)
    {
        return dialog.app;
    }

    public static Context getContext(TaskDetailDialog dialog)
    {
        return dialog.appContext;
    }

    public static Resources getResources2(TaskDetailDialog dialog)
    {
        return dialog.resources;
    }

    public static DateUtils getDateUtil(TaskDetailDialog dialog)
    {
        return dialog.dateUtil;
    }

    public static MemberTable.MemberRecord getMemberItem(TaskDetailDialog dialog)
    {
        return dialog.memberItem;
    }

    /**
     * Returns 0 when called before showDialog has measured the screen.
     */
    public static int getScreenWidth(TaskDetailDialog dialog)
    {
        return dialog.screenWidthDp;
    }

    public static LinearLayout getSingleTaskLayout(TaskDetailDialog dialog)
    {
        return dialog.singleTaskLayout;
    }

    public static ListItems.DialogItem getSelectedAction(TaskDetailDialog dialog)
    {
        return dialog.selectedAction;
    }

    public static void setSelectedAction(TaskDetailDialog dialog, ListItems.DialogItem item)
    {
        dialog.selectedAction = item;
    }

    /**
     * Step handler for the five-minute minus and plus buttons. For example, with progress 13 and
     * remainder 0, plus gives 3,900,000 + 300,000 = 4,200,000 (progress 14). With remainder
     * 150,000, minus gives 4,050,000 − 150,000 + 300,000 = 4,200,000, then − 300,000 = 3,900,000,
     * snapping to the grid line below.
     */
    public static void onEstCompleteAdjustClick(TaskDetailDialog dialog, View view)
    {
        final String tag = TagString.concat(".btnEstCompleteAdjust_onClick: ");
        // The offset is the seek bar's steps plus its remainder tag, the step the pressed button's
        // tag, which is plus or minus 300000 as set in renderTaskButtons. A missing tag counts as
        // zero, so a button without a tag moves nothing.
        Long offsetTag = (Long) dialog.estCompleteButton.getTag();
        // Progress is in five-minute units, so progress 13 stands for 13 × 300,000 = 3,900,000 ms
        // past estCompleteBaseMs.
        long offset = dialog.estAdjustSeekBar.getProgress() * 300000L;
        Long stepTag = (Long) view.getTag();
        long step = stepTag == null ? 0L : stepTag;
        Long remainderTag = (Long) dialog.estAdjustSeekBar.getTag();
        long remainder = remainderTag == null ? 0L : remainderTag;
        offset += remainder;
        // Snap back to the five minute grid before applying the step
        if (remainder > 0L)
        {
            // Subtracting the step here, for a negative step, adds one grid unit back. The step
            // applied below then cancels it, so a minus press with a remainder lands on the lower
            // grid line instead of one unit further down.
            offset -= remainder;
            if (step < 0L)
                offset -= step;
            dialog.estAdjustSeekBar.setTag(Long.valueOf(0L));
        }
        // A result below zero has the step taken off again. At progress 0, minus gives −300,000,
        // then 0, so the picker never moves before midnight.
        long adjusted = offset + step;
        if (adjusted < 0L)
            adjusted -= step;
        // A result of 86,400,000 or more has its step removed, so plus near the end of the day
        // leaves the value unchanged. setEstCompleteAdjustProgress then redraws the bar, its tag
        // and the label.
        dialog.setEstCompleteAdjustProgress(dialog.estCompleteBaseMs + (adjusted >= 86400000L ? adjusted - step : adjusted));
    }

    /**
     * Long-press handler for the same two buttons. It moves one minute in the direction of the
     * button's tag and returns true, so the press is consumed and no click follows.
     */
    public static boolean onEstCompleteAdjustLongClick(TaskDetailDialog dialog, View view)
    {
        final String tag = TagString.concat(".btnEstCompleteAdjust_onLongClick: ");
        Long offsetTag = (Long) dialog.estCompleteButton.getTag();
        Long remainderTag = (Long) dialog.estAdjustSeekBar.getTag();
        // The current offset keeps the remainder, so repeated long presses build minute values
        // between grid lines. For example, progress 13 with remainder 0 plus one minute gives
        // 3,960,000; with the base on a five-minute boundary the new tag is 60,000.
        long offset = dialog.estAdjustSeekBar.getProgress() * 300000L + (remainderTag == null ? 0L : remainderTag.longValue());
        // A long press moves by a single minute in the button's direction
        long step = 60000L;
        Long stepTag = (Long) view.getTag();
        if ((stepTag == null ? 0L : stepTag.longValue()) < 0L)
            step = -60000L;
        // The same bounds apply as for the click: below zero or at a full day, the minute step is
        // taken off again.
        long adjusted = offset + step;
        if (adjusted < 0L)
            adjusted -= step;
        dialog.setEstCompleteAdjustProgress(dialog.estCompleteBaseMs + (adjusted >= 86400000L ? adjusted - step : adjusted));
        return true;
    }

    /**
     * Closes this dialog and refreshes the group screen behind it. The refresh is queued on
     * rootView before dismiss runs, so it happens on the UI thread after the dialog has gone.
     */
    public void onCloseClick()
    {
        final String tag = String.format("%s.CloseClick: ", TagString);
        try
        {
            app.logAction(tag, "action CloseClick", AppLogger.infoLevel, tag.hashCode());
            rootView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // Closes the story event menu's dialog when one is open; any failure is
                        // logged and the refresh below still runs.
                        LevAlertDialog popupDialog = app.storyEventMenu == null ? null : app.storyEventMenu.dialog;
                        if (popupDialog != null)
                            popupDialog.close();
                    }
                    catch (Exception ex)
                    {
                        app.logError(tag, ex, null);
                    }

                    // The refresh reads screenState without a null check, so it relies on
                    // screenState having been set in the constructor. Only sections that are
                    // expanded are redrawn.
                    GroupSectionRenderer.StorySection filterState = screenState.groupHeader.storySection;
                    if (filterState.expanded)
                        filterState.refresh();
                    GroupSectionRenderer.InvitesSection tasksSection = screenState.groupHeader.tasksSection;
                    if (tasksSection.expanded)
                    {
                        tasksSection.openSection();
                        tasksSection.updateSectionVisibility();
                    }
                }
            });
            // Dismiss runs straight after posting; the posted runnable still runs because it is
            // queued on the view's handler.
            dialogWrapper.dismiss();
            dialogWrapper = null;
            Runtime.getRuntime().gc();

        }
        catch (Exception ex)
        {
            app.logError(tag, ex, null);
        }
    }

    /**
     * Opens the edit dialog on a copy of the current task, then dismisses this one. With no task,
     * the edit dialog is given null.
     */
    public void onCopyClick()
    {
        final String tag = String.format("%s.CopyClick: ", TagString);
        try
        {
            app.logAction(tag, "action CopyClick", AppLogger.infoLevel, tag.hashCode());
            enableConfirmButtons();
            TaskTable.TaskData taskCopy;
            if (task != null)
            {
                // The copy gets flag 2 and loses its template link
                taskCopy = task.copy();
                taskCopy.flags = taskCopy.flags | 2L;
                taskCopy.templateId = null;
            }
            else
                taskCopy = null;
            // The EditTaskDialog constructor shows itself, so the reference is not kept. The true
            // argument marks this as the copy path, as opposed to the false passed by onEditClick.
            EditTaskDialog editDialog = new EditTaskDialog(screenState, taskCopy, true, false, false);
            dialogWrapper.dismiss();
            dialogWrapper = null;
            Runtime.getRuntime().gc();
        }
        catch (Exception ex)
        {
            app.logError(tag, ex, null);
        }
    }

    /**
     * Opens the edit dialog on the task itself, not a copy. doOnce and daily are passed through as
     * the one-off and daily toggles request; the plain edit buttons pass false for both.
     */
    public void onEditClick(boolean doOnce, boolean daily)
    {
        final String tag = String.format("%s.EditClick: ", TagString);
        try
        {
            app.logAction(tag, "action EditClick", AppLogger.infoLevel, tag.hashCode());
            enableConfirmButtons();
            EditTaskDialog editDialog = new EditTaskDialog(screenState, task, false, doOnce, daily);
            dialogWrapper.dismiss();
            dialogWrapper = null;
            Runtime.getRuntime().gc();
        }
        catch (Exception ex)
        {
            app.logError(tag, ex, null);
        }
    }

    /**
     * Queries the list items of one task and hands the rows to a TaskRowRunnable posted on
     * rootView. It does nothing before showDialog has set rootView. The today flag is passed on:
     * true in single-task view, false for each task in member view.
     */
    public void loadSingleTaskFromLocal(final TaskTable.TaskData taskData, final boolean today)
    {
        final String tag = String.format("%s.GetSingleTaskDetails_FromLocal: ", TagString);
        try
        {
            if (rootView != null)
            {
                final String sortOrder = "CreateTimestamp_ms ASC";
                StringBuilder taskSelectionBuilder = new StringBuilder();
                // Builds a selection such as "RegGroupID = 7 AND FromTemplateID = 12" and then the
                // window filter. Both ids are narrowed to int before formatting.
                taskSelectionBuilder.append(String.format(app.queryLocale, "RegGroupID = %d", Integer.valueOf(dialogArgs.groupId.intValue())));
                taskSelectionBuilder.append(String.format(app.queryLocale, " AND FromTemplateID = %d", Integer.valueOf(taskData.templateId.intValue())));
                // This fallback is used only when the constructor left the filter null; once set,
                // it is reused for every later task in this dialog.
                if (scheduleFilter == null)
                    scheduleFilter = String.format(app.queryLocale, " AND CreateTimestamp_ms > %d", taskData.createdMs);
                taskSelectionBuilder.append(scheduleFilter);
                String selection = taskSelectionBuilder.toString();
                // Rows are ordered by creation time, oldest first, so action items appear in the
                // order they were created.
                final Cursor c = app.database.listItems.query(selection, sortOrder, null);
                ListItems listTable = app.database.listItems;
                if (listTable != null)
                {
                    // The cursor is moved to its first row and left open here; it goes to the
                    // runnable together with its row count.
                    c.moveToFirst();
                    c.getColumnCount();
                    final int count = c.getCount();
                    // Posting rather than building the rows now lets them run after any
                    // TaskListsReset queued earlier on the same view, because the view's queue
                    // runs in order.
                    rootView.post(new TaskRowRunnable(this, taskData, today, c, count, listTable, tag));
                }
            }
        }
        catch (Exception ex)
        {
            app.logError(tag, ex, null);
        }
    }

    /**
     * Inflates one read-only block for an action item and appends it to the given layout. Each
     * step that has a timestamp shows its label and a weekday-plus-time stamp; steps without a
     * timestamp stay hidden.
     */
    public void renderTaskActions(LinearLayout linearLayoutType, final ListItems.DialogItem actionItem)
    {
        final String tag = String.format("%s.renderTaskActions: ", TagString);
        try
        {
            // A new view is inflated on each call, so calling this twice for the same item adds
            // two blocks.
            LinearLayout taskLayout = (LinearLayout) LayoutInflater.from(appContext).inflate(R.layout.task_actions, null);
            linearLayoutType.addView(taskLayout);
            ((LinearLayout) taskLayout.findViewById(R.id.llTaskActions)).setVisibility(View.VISIBLE);
            TextView actorName = (TextView) taskLayout.findViewById(R.id.txtActionActor);
            actorName.setVisibility(View.VISIBLE);
            StringBuilder textBuilder = new StringBuilder();
            // The actor's texts and images are loaded only when the item has a member id and no
            // name yet. After loading, the name is shown only if it is now present; otherwise the
            // text is empty.
            if (actionItem.memberId != null)
            {
                if (actionItem.actorName == null)
                {
                    app.database.listItems.loadTexts(actionItem);
                    app.database.listItems.loadImages(actionItem);
                }
                if (actionItem.actorName != null)
                    textBuilder.append(actionItem.actorName);
            }
            actorName.setText(textBuilder.toString());
            ImageView imgMember = (ImageView) taskLayout.findViewById(R.id.imgActionsMember);
            imgMember.setImageDrawable(app.colorHelper.getRoundedGroupIcon(actionItem.groupIcon, actionItem.actorName, actionItem.groupColour,
                    "group32"));
            imgMember.setVisibility(View.VISIBLE);
            // Padding is 6 dp when there is no group icon and 1 dp when there is one, converted to
            // pixels. For example, density 2.0 gives 12 px or 2 px.
            int pad = (int) ((actionItem.groupIcon == null ? 6 : 1) * app.displayMetrics.density);
            imgMember.setPadding(pad, pad, pad, pad);
            LinearLayout llActionStart = (LinearLayout) taskLayout.findViewById(R.id.llActionStart);
            LinearLayout llActionProgress1 = (LinearLayout) taskLayout.findViewById(R.id.llActionProgress1);
            LinearLayout llActionProgress2 = (LinearLayout) taskLayout.findViewById(R.id.llActionProgress2);
            LinearLayout llActionProgress3 = (LinearLayout) taskLayout.findViewById(R.id.llActionProgress3);
            LinearLayout llActionPhoto = (LinearLayout) taskLayout.findViewById(R.id.llActionPhoto);
            LinearLayout llActionString = (LinearLayout) taskLayout.findViewById(R.id.llActionString);
            LinearLayout llActionLong = (LinearLayout) taskLayout.findViewById(R.id.llActionLong);
            LinearLayout llActionDouble = (LinearLayout) taskLayout.findViewById(R.id.llActionDouble);
            LinearLayout llActionEstComplete = (LinearLayout) taskLayout.findViewById(R.id.llActionEstComplete);
            LinearLayout llActionNearPlace = (LinearLayout) taskLayout.findViewById(R.id.llActionNearPlace);
            LinearLayout llActionComplete = (LinearLayout) taskLayout.findViewById(R.id.llActionComplete);
            LinearLayout llActionCancel = (LinearLayout) taskLayout.findViewById(R.id.llActionCancel);
            // Every step section starts hidden; the blocks below reveal only the steps whose
            // timestamps are non-null.
            llActionStart.setVisibility(View.GONE);
            llActionProgress1.setVisibility(View.GONE);
            llActionProgress2.setVisibility(View.GONE);
            llActionProgress3.setVisibility(View.GONE);
            llActionPhoto.setVisibility(View.GONE);
            llActionString.setVisibility(View.GONE);
            llActionLong.setVisibility(View.GONE);
            llActionDouble.setVisibility(View.GONE);
            llActionEstComplete.setVisibility(View.GONE);
            llActionNearPlace.setVisibility(View.GONE);
            llActionComplete.setVisibility(View.GONE);
            llActionCancel.setVisibility(View.GONE);
            if (actionItem.startMs != null)
            {
                TextView txtActionStartHHmm = (TextView) taskLayout.findViewById(R.id.txtActionStartHHmm);
                TextView txtActionStart = (TextView) taskLayout.findViewById(R.id.txtActionStart);
                txtActionStart.setText(actionItem.formatLabel(actionItem.startLabel));
                txtActionStartHHmm.setText(dateUtil.formatWithPattern(actionItem.startMs, "EEE HH:mm"));
                txtActionStartHHmm.setVisibility(View.VISIBLE);
                txtActionStart.setVisibility(View.VISIBLE);
                llActionStart.setVisibility(View.VISIBLE);
            }
            if (actionItem.progress1Ms != null)
            {
                TextView txtActionProgress1HHmm = (TextView) taskLayout.findViewById(R.id.txtActionProgress1HHmm);
                TextView txtActionProgress1 = (TextView) taskLayout.findViewById(R.id.txtActionProgress1);
                txtActionProgress1.setText(actionItem.formatLabel(actionItem.progress1Label));
                txtActionProgress1HHmm.setText(dateUtil.formatWithPattern(actionItem.progress1Ms, "EEE HH:mm"));
                txtActionProgress1HHmm.setVisibility(View.VISIBLE);
                txtActionProgress1.setVisibility(View.VISIBLE);
                llActionProgress1.setVisibility(View.VISIBLE);
            }
            if (actionItem.progress2Ms != null)
            {
                TextView txtActionProgress2HHmm = (TextView) taskLayout.findViewById(R.id.txtActionProgress2HHmm);
                TextView txtActionProgress2 = (TextView) taskLayout.findViewById(R.id.txtActionProgress2);
                txtActionProgress2.setText(actionItem.formatLabel(actionItem.progress2Label));
                txtActionProgress2HHmm.setText(dateUtil.formatWithPattern(actionItem.progress2Ms, "EEE HH:mm"));
                txtActionProgress2HHmm.setVisibility(View.VISIBLE);
                txtActionProgress2.setVisibility(View.VISIBLE);
                llActionProgress2.setVisibility(View.VISIBLE);
            }
            if (actionItem.progress3Ms != null)
            {
                TextView txtActionProgress3HHmm = (TextView) taskLayout.findViewById(R.id.txtActionProgress3HHmm);
                TextView txtActionProgress3 = (TextView) taskLayout.findViewById(R.id.txtActionProgress3);
                txtActionProgress3.setText(actionItem.formatLabel(actionItem.progress3Label));
                txtActionProgress3HHmm.setText(dateUtil.formatWithPattern(actionItem.progress3Ms, "EEE HH:mm"));
                txtActionProgress3HHmm.setVisibility(View.VISIBLE);
                txtActionProgress3.setVisibility(View.VISIBLE);
                llActionProgress3.setVisibility(View.VISIBLE);
            }
            if (actionItem.photoMs != null)
            {
                TextView txtActionPhotoHHmm = (TextView) taskLayout.findViewById(R.id.txtActionPhotoHHmm);
                TextView txtActionPhoto = (TextView) taskLayout.findViewById(R.id.txtActionPhotoPrompt);
                LinearLayout llActionPhotoBig = (LinearLayout) taskLayout.findViewById(R.id.llActionPhotoBig);
                final ImageView imgActionPhotoBig = (ImageView) taskLayout.findViewById(R.id.imgActionPhotoBig);
                final ImageView imgActionPaintBig = (ImageView) taskLayout.findViewById(R.id.imgActionPaintBig);
                TextView txtRotate = (TextView) taskLayout.findViewById(R.id.txtRotate);
                TextView txtViewImage = (TextView) taskLayout.findViewById(R.id.txtViewImage);
                txtActionPhoto.setText(actionItem.formatLabel(actionItem.photoLabel));
                txtActionPhotoHHmm.setText(dateUtil.formatWithPattern(actionItem.photoMs, "EEE HH:mm"));
                txtActionPhotoHHmm.setVisibility(View.VISIBLE);
                llActionPhoto.setVisibility(View.VISIBLE);
                llActionPhotoBig.setVisibility(View.GONE);
                // A photo string of 100 characters or fewer counts as no image, so only longer
                // encoded strings are decoded and shown.
                if (actionItem.photo1 != null && actionItem.photo1.length() > 100)
                {
                    llActionPhotoBig.setVisibility(View.VISIBLE);
                    imgActionPhotoBig.setTag(actionItem.photo1);
                    // Both images are decoded at 372×372. The main photo falls back to the blank
                    // bitmap; the paint layer falls back to null, which leaves that view empty.
                    Bitmap photo1Bitmap = app.colorHelper.getBitmapFromBase64(actionItem.photo1, 372, 372, app.colorHelper.blankBitmap);
                    imgActionPhotoBig.setImageBitmap(photo1Bitmap);
                    imgActionPaintBig.setTag(actionItem.photo2);
                    Bitmap photo2Bitmap = app.colorHelper.getBitmapFromBase64(actionItem.photo2, 372, 372, null);
                    imgActionPaintBig.setImageBitmap(photo2Bitmap);
                }
                else
                    llActionPhotoBig.setVisibility(View.GONE);
                txtRotate.setVisibility(View.VISIBLE);
                // After rotating both views, the action item takes the views' tags back as photo1
                // and photo2 and is saved straight away.
                txtRotate.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        app.colorHelper.rotateImageView(imgActionPhotoBig, true);
                        app.colorHelper.rotateImageView(imgActionPaintBig, true);
                        actionItem.photo1 = (String) imgActionPhotoBig.getTag();
                        actionItem.photo2 = (String) imgActionPaintBig.getTag();
                        app.database.listItems.saveItem(actionItem);
                    }
                });
                txtViewImage.setVisibility(View.VISIBLE);
                txtViewImage.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The image data is passed through the image helper's imageString64 and
                        // paintString64 fields, which are set just before. The intent extras carry
                        // only fixed texts and the theme colour.
                        Intent intent = new Intent(appContext, LevActivityFrag_EditImage.class);
                        ImageHelper appState = app.colorHelper;
                        appState.imageString64 = actionItem.photo1;
                        appState.paintString64 = actionItem.photo2;
                        intent.putExtra("ImageString64", "Use LTA.IH.ImageString64");
                        intent.putExtra("PaintString64", "Use LTA.IH.PaintString64");
                        intent.putExtra("MyThemeColour", themeColour);
                        app.mainActivity.startActivity(intent);
                    }
                });
            }
            if (actionItem.stringMs != null)
            {
                TextView txtActionStringHHmm = (TextView) taskLayout.findViewById(R.id.txtActionStringHHmm);
                TextView txtActionString = (TextView) taskLayout.findViewById(R.id.txtActionStringPrompt);
                TextView txtStringValue = (TextView) taskLayout.findViewById(R.id.txtActionString);
                txtActionString.setText(actionItem.formatLabel(actionItem.stringLabel));
                txtStringValue.setText(actionItem.stringValue);
                txtActionStringHHmm.setText(dateUtil.formatWithPattern(actionItem.stringMs, "EEE HH:mm"));
                txtActionStringHHmm.setVisibility(View.VISIBLE);
                txtStringValue.setVisibility(View.VISIBLE);
                llActionString.setVisibility(View.VISIBLE);
            }
            if (actionItem.longMs != null)
            {
                TextView txtActionLongHHmm = (TextView) taskLayout.findViewById(R.id.txtActionLongHHmm);
                TextView txtActionLong = (TextView) taskLayout.findViewById(R.id.txtActionLongPrompt);
                TextView txtLongValue = (TextView) taskLayout.findViewById(R.id.txtActionLong);
                txtActionLong.setText(actionItem.formatLabel(actionItem.longLabel));
                // Numbers use app.displayLocale, unlike query strings, so they follow the user's
                // locale.
                txtLongValue.setText(String.format(app.displayLocale, "%d", actionItem.longValue));
                txtActionLongHHmm.setText(dateUtil.formatWithPattern(actionItem.longMs, "EEE HH:mm"));
                txtActionLongHHmm.setVisibility(View.VISIBLE);
                txtLongValue.setVisibility(View.VISIBLE);
                llActionLong.setVisibility(View.VISIBLE);
            }
            if (actionItem.doubleMs != null)
            {
                TextView txtActionDoubleHHmm = (TextView) taskLayout.findViewById(R.id.txtActionDoubleHHmm);
                TextView txtActionDouble = (TextView) taskLayout.findViewById(R.id.txtActionDoublePrompt);
                TextView txtDoubleValue = (TextView) taskLayout.findViewById(R.id.txtActionDouble);
                txtActionDouble.setText(actionItem.formatLabel(actionItem.doubleLabel));
                // The %f format always shows six decimal places, so 2.5 appears as 2.500000.
                txtDoubleValue.setText(String.format(app.displayLocale, "%f", actionItem.doubleValue));
                txtActionDoubleHHmm.setText(dateUtil.formatWithPattern(actionItem.doubleMs, "EEE HH:mm"));
                txtActionDoubleHHmm.setVisibility(View.VISIBLE);
                txtDoubleValue.setVisibility(View.VISIBLE);
                llActionDouble.setVisibility(View.VISIBLE);
            }
            // The time and prompt are filled in for an estimated completion, but this block sets
            // its layout to GONE.
            if (actionItem.estCompleteMs != null)
            {
                TextView txtActionEstCompleteHHmm = (TextView) taskLayout.findViewById(R.id.txtActionEstCompleteHHmm);
                TextView txtEstComplete = (TextView) taskLayout.findViewById(R.id.txtActionEstCompletePrompt);
                txtEstComplete.setText(actionItem.formatLabel(actionItem.estCompleteLabel));
                txtActionEstCompleteHHmm.setText(dateUtil.formatWithPattern(actionItem.estCompleteMs, "EEE HH:mm"));
                txtActionEstCompleteHHmm.setVisibility(View.VISIBLE);
                llActionEstComplete.setVisibility(View.GONE);
            }
            if (actionItem.completeMs != null)
            {
                TextView txtActionCompleteHHmm = (TextView) taskLayout.findViewById(R.id.txtActionCompleteHHmm);
                TextView txtActionCompleteLabel = (TextView) taskLayout.findViewById(R.id.txtActionComplete);
                txtActionCompleteLabel.setText(actionItem.formatLabel(actionItem.completeLabel));
                txtActionCompleteHHmm.setText(dateUtil.formatWithPattern(actionItem.completeMs, "EEE HH:mm"));
                txtActionCompleteHHmm.setVisibility(View.VISIBLE);
                txtActionCompleteLabel.setVisibility(View.VISIBLE);
                llActionComplete.setVisibility(View.VISIBLE);
            }
            if (actionItem.cancelMs != null)
            {
                TextView txtActionCancelHHmm = (TextView) taskLayout.findViewById(R.id.txtActionCancelHHmm);
                TextView txtActionCancel = (TextView) taskLayout.findViewById(R.id.txtActionCancel);
                txtActionCancel.setText(actionItem.formatLabel(actionItem.cancelLabel));
                txtActionCancelHHmm.setText(dateUtil.formatWithPattern(actionItem.cancelMs, "EEE HH:mm"));
                txtActionCancelHHmm.setVisibility(View.VISIBLE);
                txtActionCancel.setVisibility(View.VISIBLE);
                llActionCancel.setVisibility(View.VISIBLE);
            }
        }
        catch (Exception ex)
        {
            app.logError(tag, ex, null);
        }
    }

    /**
     * Inflates the open steps of one action item as buttons and inputs, and wires each to record
     * its step. When nothing is left to offer on an operative task of the user's group, the task's
     * refresh time is stamped and everything is re-rendered.
     */
    public void renderTaskButtons(LinearLayout linearLayoutType, final TaskTable.TaskData taskData,
                                  final ListItems.DialogItem actionItem)
    {
        final String tag = String.format("%s.renderTaskButtons: ", TagString);
        try
        {
            LinearLayout taskButtons = (LinearLayout) LayoutInflater.from(appContext).inflate(R.layout.task_buttons, null);
            linearLayoutType.addView(taskButtons);
            LinearLayout llTaskButtons = (LinearLayout) taskButtons.findViewById(R.id.llTaskButtons);
            int countEnabled = 0;
            int scheduleOperative = 0;
            // Buttons are only offered for a type 3 task still inside its window, and only to its own group
            if (scheduleEndMs > dateUtil.nowMillis() && taskData.kind() == 3)
            {
                MemberTable.MemberRecord memberItem = this.memberItem;
                // A null member means the single-task view, which counts as the user's own group.
                // Otherwise the member's group id must equal the session's group id.
                if (memberItem == null || (memberItem.groupId != null && memberItem.groupId.intValue() == app.session.myGroupId))
                    scheduleOperative = 1;
                else
                    scheduleOperative = 0;
            }
            // The whole button area is hidden when the task is out of window, of another kind, or
            // belongs to another group.
            llTaskButtons.setVisibility(scheduleOperative == 1 ? View.VISIBLE : View.GONE);
            LinearLayout llConfirmYesNo = (LinearLayout) taskButtons.findViewById(R.id.llActionConfirmYesNo);
            Button btnStart = (Button) taskButtons.findViewById(R.id.btnActionStart);
            Button btnProgress1 = (Button) taskButtons.findViewById(R.id.btnActionProgress1);
            Button btnProgress2 = (Button) taskButtons.findViewById(R.id.btnActionProgress2);
            Button btnProgress3 = (Button) taskButtons.findViewById(R.id.btnActionProgress3);
            final LinearLayout llPhoto = (LinearLayout) taskButtons.findViewById(R.id.llActionPhoto);
            TextView txtPhotoLabel = (TextView) taskButtons.findViewById(R.id.txtActionPhotoPrompt);
            final Button btnTakePhoto = (Button) taskButtons.findViewById(R.id.btnTakePhoto);
            final Button btnFromGallery = (Button) taskButtons.findViewById(R.id.btnFromGallery);
            final Button btnTakePhoto2 = (Button) taskButtons.findViewById(R.id.btnActionPhoto);
            final LinearLayout llPhotoBig = (LinearLayout) taskButtons.findViewById(R.id.llActionPhotoBig);
            final ImageView imgActionPhotoBig = (ImageView) taskButtons.findViewById(R.id.imgActionPhotoBig);
            final ImageView imgActionPaintBig = (ImageView) taskButtons.findViewById(R.id.imgActionPaintBig);
            TextView txtRotate = (TextView) taskButtons.findViewById(R.id.txtRotate);
            TextView txtEditImageCrop = (TextView) taskButtons.findViewById(R.id.txtEditImageCrop);
            TextView txtEditImagePaint = (TextView) taskButtons.findViewById(R.id.txtEditImagePaint);
            TextView txtDeleteImage = (TextView) taskButtons.findViewById(R.id.txtDeletePhoto);
            final LinearLayout llActionString = (LinearLayout) taskButtons.findViewById(R.id.llActionString);
            TextView txtStringLabel = (TextView) taskButtons.findViewById(R.id.txtActionStringPrompt);
            Button btnActionString = (Button) taskButtons.findViewById(R.id.btnActionString);
            final EditText editActionString = (EditText) taskButtons.findViewById(R.id.editActionString);
            final LinearLayout llActionLong = (LinearLayout) taskButtons.findViewById(R.id.llActionLong);
            TextView txtLongLabel = (TextView) taskButtons.findViewById(R.id.txtActionLongPrompt);
            Button btnActionLong = (Button) taskButtons.findViewById(R.id.btnActionLong);
            final EditText editActionLong = (EditText) taskButtons.findViewById(R.id.editActionLong);
            final LinearLayout llActionDouble = (LinearLayout) taskButtons.findViewById(R.id.llActionDouble);
            TextView txtDoubleLabel = (TextView) taskButtons.findViewById(R.id.txtActionDoublePrompt);
            Button btnActionDouble = (Button) taskButtons.findViewById(R.id.btnActionDouble);
            final EditText editActionDouble = (EditText) taskButtons.findViewById(R.id.editActionDouble);
            final LinearLayout llActionEstComplete = (LinearLayout) taskButtons.findViewById(R.id.llActionEstComplete);
            Button btnActionNearPlace = (Button) taskButtons.findViewById(R.id.btnActionNearPlace);
            Button btnActionComplete = (Button) taskButtons.findViewById(R.id.btnActionComplete);
            Button btnActionCancel = (Button) taskButtons.findViewById(R.id.btnActionCancel);
            llConfirmYesNo.setVisibility(View.GONE);
            // The estimated-completion widgets go into shared fields so the static adjust handlers
            // and setEstCompleteAdjustProgress can reach them. A later call for another row
            // replaces them.
            estCompleteLabel = (TextView) taskButtons.findViewById(R.id.txtActionEstCompletePrompt);
            estCompleteButton = (Button) taskButtons.findViewById(R.id.btnActionEstComplete);
            estAdjustMinusButton = (Button) taskButtons.findViewById(R.id.btnEstCompleteAdjustMinus);
            estAdjustPlusButton = (Button) taskButtons.findViewById(R.id.btnEstCompleteAdjustPlus);
            estAdjustSeekBar = (SeekBar) taskButtons.findViewById(R.id.sbEstCompleteAdjust);
            // Five minute steps
            estAdjustMinusButton.setTag(Long.valueOf(-300000L));
            estAdjustPlusButton.setTag(Long.valueOf(300000L));
            // Everything starts hidden; each block below reveals only the controls for steps that
            // are still open.
            btnStart.setVisibility(View.GONE);
            btnProgress1.setVisibility(View.GONE);
            btnProgress2.setVisibility(View.GONE);
            btnProgress3.setVisibility(View.GONE);
            llPhoto.setVisibility(View.GONE);
            llActionString.setVisibility(View.GONE);
            llActionLong.setVisibility(View.GONE);
            llActionDouble.setVisibility(View.GONE);
            llActionEstComplete.setVisibility(View.GONE);
            btnActionNearPlace.setVisibility(View.GONE);
            btnActionComplete.setVisibility(View.GONE);
            btnActionCancel.setVisibility(View.GONE);
            if (actionItem != null && scheduleOperative == 1)
            {
                // A completed or cancelled item offers no controls at all, so countEnabled stays 0
                // for it.
                if (actionItem.completeMs == null && actionItem.cancelMs == null)
                {
                    if (actionItem.startMs == null)
                    {
                        // Each step has its own flag bit in taskData.flags, tested with
                        // isSetFlagLong. A step is offered only when its bit is set and its
                        // timestamp is still null. Every offered step raises countEnabled.
                        if (Lev_ThisApplication.isSetFlagLong(taskData.flags, 4096L))
                        {
                            btnStart.setText(taskData.labelFor(taskData.startLabelKey));
                            btnStart.setOnClickListener(new AckEventClickListener(this, taskButtons, btnStart, actionItem,
                                    taskData));
                            btnStart.setVisibility(View.VISIBLE);
                            btnStart.setEnabled(true);
                            countEnabled++;
                        }
                    }
                    // The start, progress and finish steps hand their clicks to separate listener
                    // classes, each given this dialog, the inflated block, the button, the item
                    // and the task.
                    if (actionItem.progress1Ms == null && Lev_ThisApplication.isSetFlagLong(taskData.flags, 32768L))
                    {
                        btnProgress1.setText(taskData.labelFor(taskData.progress1LabelKey));
                        btnProgress1.setOnClickListener(new ReportEventClickListener(this, taskButtons, btnProgress1, actionItem,
                                taskData));
                        btnProgress1.setVisibility(View.VISIBLE);
                        btnProgress1.setEnabled(true);
                        countEnabled++;
                    }
                    if (actionItem.progress2Ms == null && Lev_ThisApplication.isSetFlagLong(taskData.flags, 65536L))
                    {
                        btnProgress2.setText(taskData.labelFor(taskData.progress2LabelKey));
                        btnProgress2.setOnClickListener(new RowClickListener(this, taskButtons, btnProgress2, actionItem,
                                taskData));
                        btnProgress2.setVisibility(View.VISIBLE);
                        btnProgress2.setEnabled(true);
                        countEnabled++;
                    }
                    if (actionItem.progress3Ms == null && Lev_ThisApplication.isSetFlagLong(taskData.flags, 131072L))
                    {
                        btnProgress3.setText(taskData.labelFor(taskData.progress3LabelKey));
                        btnProgress3.setOnClickListener(new ConfirmClickListener(this, taskButtons, btnProgress3, actionItem, taskData));
                        btnProgress3.setVisibility(View.VISIBLE);
                        btnProgress3.setEnabled(true);
                        countEnabled++;
                    }
                    // This photo block counts as one enabled control even when only the submit
                    // button ends up visible.
                    if (actionItem.photoMs == null && Lev_ThisApplication.isSetFlagLong(taskData.flags, 134217728L))
                    {
                        countEnabled++;
                        txtPhotoLabel.setText(taskData.labelFor(taskData.photoLabelKey));
                        btnTakePhoto.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                // The take-photo click sets up a camera capture. On Android M and
                                // later a missing write-storage permission shows a YesNoDialog
                                // whose grant button runs requestPermissionRunnable, and no
                                // capture starts.
                                final String tag = String.format("%s.btnTakePhoto.setOnClickListener.onClick: ", TagString);
                                enableConfirmButtons();
                                try
                                {
                                    boolean ready = false;
                                    // A non-zero result from checkPermission is treated as not
                                    // granted.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                                            && PermissionCheck.checkPermission(appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != 0)
                                    {
                                        String msg = resources.getString(R.string.yesno_permission_required_for_photo);
                                        new YesNoDialog(resources.getString(R.string.yesno_permissions), null, msg,
                                                null, resources.getString(R.string.btn_grant), null,
                                                resources.getString(R.string.btn_cancel),
                                                requestPermissionRunnable, null, null, app.mainActivity, null);
                                    }
                                    else
                                        ready = true;
                                    if (ready)
                                    {
                                        final Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                        // Below Android Q, the capture is written to a file path
                                        // made from the group stamp, passed as a file URI. From Q
                                        // onwards it goes to a content URI from the image helper.
                                        // If no path or URI can be made, the click returns without
                                        // launching.
                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                                        {
                                            capturedImagePath = app.colorHelper.makeImageFileName(groupStamp, "TaskAction");
                                            if (capturedImagePath == null)
                                                return;
                                            // The row's views and item are stored before
                                            // launching, so processCapturedImage and
                                            // processImageFile update this row when the result
                                            // comes back.
                                            takePhotoButton = btnTakePhoto;
                                            fromGalleryButton = btnFromGallery;
                                            actionPhotoButton = btnTakePhoto2;
                                            photoLayout = llPhotoBig;
                                            photoImage = imgActionPhotoBig;
                                            paintImage = imgActionPaintBig;
                                            photoActionItem = actionItem;
                                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(capturedImagePath)));
                                            // Portrait orientation is asked for as an extra on the
                                            // capture intent.
                                            takePictureIntent.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                        }
                                        else
                                        {
                                            capturedImageUri = app.colorHelper.makeImageContentUri(groupStamp, "TaskAction");
                                            if (capturedImageUri == null)
                                                return;
                                            takePhotoButton = btnTakePhoto;
                                            fromGalleryButton = btnFromGallery;
                                            actionPhotoButton = btnTakePhoto2;
                                            photoLayout = llPhotoBig;
                                            photoImage = imgActionPhotoBig;
                                            paintImage = imgActionPaintBig;
                                            photoActionItem = actionItem;
                                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, capturedImageUri);
                                        }
                                        // The capture result returns to the main activity with
                                        // RequestTakePhoto (105).
                                        app.mainActivity.startActivityForResult(takePictureIntent, RequestTakePhoto);
                                    }
                                }
                                catch (Exception ex)
                                {
                                    app.logError(tag, ex, null);
                                }
                            }
                        });
                        btnFromGallery.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                final String tag = String.format("%s.btnFromGallery.setOnClickListener.onClick: ", TagString);
                                enableConfirmButtons();
                                try
                                {
                                    // Same permission rule as the camera. The picker is launched
                                    // only when some activity can handle ACTION_PICK on external
                                    // images, and the result returns with RequestGalleryPhoto
                                    // (155).
                                    boolean ready = true;
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                                            && PermissionCheck.checkPermission(appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != 0)
                                    {
                                        String text1 = resources.getString(R.string.yesno_permission_required_for_gallery);
                                        new YesNoDialog(resources.getString(R.string.yesno_permissions), null, text1,
                                                null, resources.getString(R.string.btn_grant), null,
                                                resources.getString(R.string.btn_cancel),
                                                requestPermissionRunnable, null, null, app.mainActivity, null);
                                        ready = false;
                                    }
                                    if (ready)
                                    {
                                        Intent pickPhotoIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                        if (pickPhotoIntent.resolveActivity(app.mainActivity.getPackageManager()) != null)
                                        {
                                            takePhotoButton = btnTakePhoto;
                                            fromGalleryButton = btnFromGallery;
                                            actionPhotoButton = btnTakePhoto2;
                                            photoLayout = llPhotoBig;
                                            photoImage = imgActionPhotoBig;
                                            paintImage = imgActionPaintBig;
                                            photoActionItem = actionItem;
                                            app.mainActivity.startActivityForResult(pickPhotoIntent, RequestGalleryPhoto);
                                        }
                                    }
                                }
                                catch (Exception ex)
                                {
                                    app.logError(tag, ex, null);
                                }
                            }
                        });
                        // Null photo strings become empty strings so the length checks below need
                        // no null test. A photo already held in either layer shows the review
                        // state; otherwise the capture buttons are shown.
                        String imageString = actionItem.photo1 == null ? "" : actionItem.photo1;
                        String imageString2 = actionItem.photo2 == null ? "" : actionItem.photo2;
                        if (imageString.length() > 100 || imageString2.length() > 100)
                        {
                            llPhotoBig.setVisibility(View.VISIBLE);
                            btnTakePhoto2.setVisibility(View.VISIBLE);
                            btnFromGallery.setVisibility(View.GONE);
                            btnTakePhoto.setVisibility(View.GONE);
                        }
                        else
                        {
                            llPhotoBig.setVisibility(View.GONE);
                            btnTakePhoto2.setVisibility(View.GONE);
                            btnFromGallery.setVisibility(View.VISIBLE);
                            btnTakePhoto.setVisibility(View.VISIBLE);
                        }
                        // The image views' tags hold the encoded strings, while the views show the
                        // decoded 372×372 bitmaps. The submit handler reads the strings from the
                        // tags.
                        if (imageString.length() > 100)
                        {
                            imgActionPhotoBig.setTag(imageString);
                            Bitmap photoBitmap = app.colorHelper.getBitmapFromBase64(imageString, 372, 372,
                                    app.colorHelper.blankBitmap);
                            imgActionPhotoBig.setImageBitmap(photoBitmap);
                        }
                        else
                        {
                            imgActionPhotoBig.setTag(null);
                            imgActionPhotoBig.setImageBitmap(null);
                        }
                        if (imageString2.length() > 100)
                        {
                            imgActionPaintBig.setTag(imageString2);
                            Bitmap photoBitmap = app.colorHelper.getBitmapFromBase64(imageString2, 372, 372, null);
                            imgActionPaintBig.setImageBitmap(photoBitmap);
                        }
                        else
                        {
                            imgActionPaintBig.setTag(null);
                            imgActionPaintBig.setImageBitmap(null);
                        }
                        txtRotate.setVisibility(View.VISIBLE);
                        // Here rotating only updates the item's photo strings in memory from the
                        // tags. They are saved when the submit button records the photo.
                        txtRotate.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                app.colorHelper.rotateImageView(imgActionPhotoBig, true);
                                app.colorHelper.rotateImageView(imgActionPaintBig, true);
                                actionItem.photo1 = (String) imgActionPhotoBig.getTag();
                                actionItem.photo2 = (String) imgActionPaintBig.getTag();
                            }
                        });
                        txtEditImageCrop.setVisibility(View.VISIBLE);
                        txtEditImageCrop.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                // Crop and paint both store the row, then read the bitmaps back
                                // from the views. The casts need both views to hold a
                                // BitmapDrawable; the bitmaps are re-encoded as JPEG strings into
                                // the image helper for the editor.
                                takePhotoButton = btnTakePhoto;
                                fromGalleryButton = btnFromGallery;
                                actionPhotoButton = btnTakePhoto2;
                                photoLayout = llPhotoBig;
                                photoImage = imgActionPhotoBig;
                                paintImage = imgActionPaintBig;
                                photoActionItem = actionItem;
                                photoBitmap = ((BitmapDrawable) photoImage.getDrawable()).getBitmap();
                                paintBitmap = ((BitmapDrawable) paintImage.getDrawable()).getBitmap();
                                Intent editImageIntent = new Intent(appContext, LevActivityFrag_EditImage.class);
                                app.colorHelper.imageString64 = app.colorHelper.bitmapToBase64Jpg(photoBitmap);
                                app.colorHelper.paintString64 = app.colorHelper.bitmapToBase64Jpg(paintBitmap);
                                editImageIntent.putExtra("EditMode", "crop");
                                editImageIntent.putExtra("EditTaskActionImage", "true");
                                editImageIntent.putExtra("ImageString64", "Use LTA.IH.ImageString64");
                                editImageIntent.putExtra("PaintString64", "Use LTA.IH.PaintString64");
                                editImageIntent.putExtra("MyThemeColour", themeColour);
                                app.mainActivity.startActivity(editImageIntent);
                            }
                        });
                        txtEditImagePaint.setVisibility(View.VISIBLE);
                        txtEditImagePaint.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                takePhotoButton = btnTakePhoto;
                                fromGalleryButton = btnFromGallery;
                                actionPhotoButton = btnTakePhoto2;
                                photoLayout = llPhotoBig;
                                photoImage = imgActionPhotoBig;
                                paintImage = imgActionPaintBig;
                                photoActionItem = actionItem;
                                photoBitmap = ((BitmapDrawable) photoImage.getDrawable()).getBitmap();
                                paintBitmap = ((BitmapDrawable) paintImage.getDrawable()).getBitmap();
                                Intent editImageIntent = new Intent(appContext, LevActivityFrag_EditImage.class);
                                app.colorHelper.imageString64 = app.colorHelper.bitmapToBase64Jpg(photoBitmap);
                                app.colorHelper.paintString64 = app.colorHelper.bitmapToBase64Jpg(paintBitmap);
                                editImageIntent.putExtra("EditMode", "paint");
                                editImageIntent.putExtra("EditTaskActionImage", "true");
                                editImageIntent.putExtra("ImageString64", "Use LTA.IH.ImageString64");
                                editImageIntent.putExtra("PaintString64", "Use LTA.IH.PaintString64");
                                editImageIntent.putExtra("MyThemeColour", themeColour);
                                app.mainActivity.startActivity(editImageIntent);
                            }
                        });
                        txtDeleteImage.setVisibility(View.VISIBLE);
                        txtDeleteImage.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                // Delete clears the item, both views, their tags and the shared
                                // bitmaps, and returns the row to its capture state. Nothing is
                                // saved until a photo is submitted.
                                photoBitmap = paintBitmap = null;
                                actionItem.photo1 = null;
                                actionItem.photo2 = null;
                                imgActionPhotoBig.setTag(null);
                                imgActionPhotoBig.setImageBitmap(null);
                                imgActionPaintBig.setTag(null);
                                imgActionPaintBig.setImageBitmap(null);
                                llPhotoBig.setVisibility(View.GONE);
                                btnTakePhoto2.setVisibility(View.GONE);
                                btnFromGallery.setVisibility(View.VISIBLE);
                                btnTakePhoto.setVisibility(View.VISIBLE);
                            }
                        });
                        btnTakePhoto2.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                final String tag = String.format("%s.btnActionPhoto.onClick: ", TagString);
                                try
                                {
                                    // The photo is submitted only once: a non-null photoMs skips
                                    // it. At least one non-empty layer tag is also needed, so an
                                    // empty row records nothing.
                                    if (actionItem.photoMs == null)
                                    {
                                        String imageString = (String) imgActionPhotoBig.getTag();
                                        String imageString2 = (String) imgActionPaintBig.getTag();
                                        if (imageString == null)
                                            imageString = "";
                                        if (imageString2 == null)
                                            imageString2 = "";
                                        if (imageString.length() > 0 || imageString2.length() > 0)
                                        {
                                            if (imageString.length() > 0)
                                                actionItem.photo1 = imageString;
                                            if (imageString2.length() > 0)
                                                actionItem.photo2 = imageString2;
                                            // The same order is used for every step: stamp the
                                            // item, mark it dirty, save it, copy the timestamp to
                                            // the task, update the task, hide the control, record
                                            // the action on the fragment, and re-render.
                                            actionItem.photoMs = dateUtil.nowMillis();
                                            actionItem.dirty = true;
                                            app.database.listItems.saveItem(actionItem);
                                            taskData.photoMs = actionItem.photoMs;
                                            app.database.taskTable.updateTask(taskData);
                                            llPhoto.setVisibility(View.GONE);
                                            // 251 is the action code passed for a photo; the
                                            // string, double, long and estimated-completion steps
                                            // pass 253, 254, 255 and 238.
                                            screenState.recordTaskAction(251, taskData, actionItem);
                                            renderTasks();
                                        }
                                    }
                                }
                                catch (Exception ex)
                                {
                                    app.logError(tag, ex, null);
                                }
                            }
                        });
                        llPhoto.setVisibility(View.VISIBLE);
                        llPhoto.setEnabled(true);
                    }
                    // The text step accepts any text, including an empty string, since the value
                    // is saved without a length check.
                    if (actionItem.stringMs == null && Lev_ThisApplication.isSetFlagLong(taskData.flags, 536870912L))
                    {
                        countEnabled++;
                        txtStringLabel.setText(taskData.labelFor(taskData.stringLabelKey));
                        editActionString.setText("");
                        editActionString.setOnEditorActionListener(new TextView.OnEditorActionListener()
                        {
                            // Returning false leaves editor actions such as Done to the default
                            // handling.
                            @Override
                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                            {
                                return false;
                            }
                        });
                        btnActionString.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                final String tag = String.format("%s.btnActionString.onClick: ", TagString);
                                try
                                {
                                    // The typed text is first copied into the field's tag in its
                                    // own try, so a failure there does not stop the step from
                                    // being recorded.
                                    editActionString.setTag(editActionString.getText().toString());
                                }
                                catch (Exception ex)
                                {
                                    app.logError(tag, ex, null);
                                }
                                try
                                {
                                    if (actionItem.stringMs == null)
                                    {
                                        String valueString = editActionString.getText().toString();
                                        actionItem.stringValue = valueString;
                                        actionItem.stringMs = dateUtil.nowMillis();
                                        actionItem.dirty = true;
                                        app.database.listItems.saveItem(actionItem);
                                        taskData.stringMs = actionItem.stringMs;
                                        app.database.taskTable.updateTask(taskData);
                                        llActionString.setVisibility(View.GONE);
                                        screenState.recordTaskAction(253, taskData, actionItem);
                                        renderTasks();
                                    }
                                }
                                catch (Exception ex)
                                {
                                    app.logError(tag, ex, null);
                                }
                            }
                        });
                        llActionString.setVisibility(View.VISIBLE);
                        llActionString.setEnabled(true);
                    }
                    // The whole-number step takes only the first line of the input, trimmed. An
                    // empty first line does nothing.
                    if (actionItem.longMs == null && Lev_ThisApplication.isSetFlagLong(taskData.flags, 2147483648L))
                    {
                        countEnabled++;
                        txtLongLabel.setText(taskData.labelFor(taskData.longLabelKey));
                        editActionLong.setText("");
                        editActionLong.setOnEditorActionListener(new TextView.OnEditorActionListener()
                        {
                            @Override
                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                            {
                                return false;
                            }
                        });
                        btnActionLong.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                final String tag = String.format("%s.btnActionLong.onClick: ", TagString);
                                try
                                {
                                    editActionLong.setTag(editActionLong.getText().toString());
                                }
                                catch (Exception ex)
                                {
                                    app.logError(tag, ex, null);
                                }
                                try
                                {
                                    if (actionItem.longMs == null)
                                    {
                                        String valueString = editActionLong.getText().toString();
                                        valueString = valueString.split("\n", 2)[0].trim();
                                        if (valueString.length() > 0)
                                        {
                                            try
                                            {
                                                // Parsing happens before any state changes, so bad
                                                // input leaves the item, task and view untouched.
                                                actionItem.longValue = Long.parseLong(valueString);
                                                actionItem.longMs = dateUtil.nowMillis();
                                                actionItem.dirty = true;
                                                app.database.listItems.saveItem(actionItem);
                                                taskData.longMs = actionItem.longMs;
                                                app.database.taskTable.updateTask(taskData);
                                                llActionLong.setVisibility(View.GONE);
                                                screenState.recordTaskAction(255, taskData, actionItem);
                                                renderTasks();
                                            }
                                            catch (NumberFormatException ex)
                                            {
                                                app.logError(tag, ex, null);
                                                // On bad input the field shows the value, a newline
                                                // and the exception text. Because only the first
                                                // line is parsed, the next press tries the original
                                                // value again, for example "12abc".
                                                editActionLong.setText(String.format("%s\n%s", valueString, ex));
                                            }
                                        }
                                    }
                                }
                                catch (Exception ex)
                                {
                                    app.logError(tag, ex, null);
                                }
                            }
                        });
                        llActionLong.setVisibility(View.VISIBLE);
                        llActionLong.setEnabled(true);
                    }
                    // The decimal step follows the long step: first line only, trimmed, and parsed
                    // with Double.parseDouble before anything is saved.
                    if (actionItem.doubleMs == null && Lev_ThisApplication.isSetFlagLong(taskData.flags, 1073741824L))
                    {
                        countEnabled++;
                        txtDoubleLabel.setText(taskData.labelFor(taskData.doubleLabelKey));
                        editActionDouble.setText("");
                        editActionDouble.setOnEditorActionListener(new TextView.OnEditorActionListener()
                        {
                            @Override
                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                            {
                                return false;
                            }
                        });
                        btnActionDouble.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                final String tag = String.format("%s.btnActionDouble.onClick: ", TagString);
                                try
                                {
                                    editActionDouble.setTag(editActionDouble.getText().toString());
                                }
                                catch (Exception ex)
                                {
                                    app.logError(tag, ex, null);
                                }
                                try
                                {
                                    if (actionItem.doubleMs == null)
                                    {
                                        String valueString = editActionDouble.getText().toString();
                                        valueString = valueString.split("\n", 2)[0].trim();
                                        if (valueString.length() > 0)
                                        {
                                            try
                                            {
                                                actionItem.doubleValue = Double.parseDouble(valueString);
                                                actionItem.doubleMs = dateUtil.nowMillis();
                                                actionItem.dirty = true;
                                                app.database.listItems.saveItem(actionItem);
                                                taskData.doubleMs = actionItem.doubleMs;
                                                app.database.taskTable.updateTask(taskData);
                                                llActionDouble.setVisibility(View.GONE);
                                                screenState.recordTaskAction(254, taskData, actionItem);
                                                renderTasks();
                                            }
                                            catch (NumberFormatException ex)
                                            {
                                                app.logError(tag, ex, null);
                                                editActionDouble.setText(String.format("%s\n%s", valueString, ex));
                                            }
                                        }
                                    }
                                }
                                catch (Exception ex)
                                {
                                    app.logError(tag, ex, null);
                                }
                            }
                        });
                        llActionDouble.setVisibility(View.VISIBLE);
                        llActionDouble.setEnabled(true);
                    }
                    // The estimated-completion step uses a seek bar of five-minute steps, with
                    // plus and minus buttons that move five minutes on click and one minute on
                    // long press.
                    if (actionItem.estCompleteMs == null && Lev_ThisApplication.isSetFlagLong(taskData.flags, 524288L))
                    {
                        countEnabled++;
                        // The label's tag holds the title; setEstCompleteAdjustProgress reads it
                        // as the first line of the label text.
                        estCompleteLabel.setTag(taskData.estCompleteTitle);
                        // Passing null places the picker at estCompleteBaseMs, so it starts at
                        // progress 0 showing midnight of the base day.
                        setEstCompleteAdjustProgress(null);
                        estAdjustMinusButton.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                onEstCompleteAdjustClick(TaskDetailDialog.this, v);
                            }
                        });
                        estAdjustMinusButton.setOnLongClickListener(new View.OnLongClickListener()
                        {
                            @Override
                            public boolean onLongClick(View v)
                            {
                                return onEstCompleteAdjustLongClick(TaskDetailDialog.this, v);
                            }
                        });
                        estAdjustPlusButton.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                onEstCompleteAdjustClick(TaskDetailDialog.this, v);
                            }
                        });
                        estAdjustPlusButton.setOnLongClickListener(new View.OnLongClickListener()
                        {
                            @Override
                            public boolean onLongClick(View v)
                            {
                                return onEstCompleteAdjustLongClick(TaskDetailDialog.this, v);
                            }
                        });
                        estAdjustSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                        {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                            {
                                // When the user drags, the sub-grid remainder is cleared, so the
                                // value snaps to a whole five-minute step. setProgress calls made
                                // by code leave the tag set by setEstCompleteAdjustProgress
                                // untouched.
                                Long millis = (Long) seekBar.getTag();
                                millis = millis != null ? millis : (long) 0;
                                if (fromUser)
                                {
                                    seekBar.setTag(Long.valueOf(0L));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar)
                            {

                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar)
                            {

                            }
                        });
                        estCompleteButton.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                final String tag = String.format("%s.btnActionEstComplete.onClick: ", TagString);
                                try
                                {
                                    // The estimate is midnight plus progress times five minutes
                                    // plus the remainder tag. For example, progress 13 and tag
                                    // 150,000 give base + 4,050,000 (01:07:30). The tag is never
                                    // null here because setEstCompleteAdjustProgress has already
                                    // set it.
                                    actionItem.estCompleteMs = estCompleteBaseMs + estAdjustSeekBar.getProgress() * 300000L +
                                            (Long) estAdjustSeekBar.getTag();
                                    actionItem.dirty = true;
                                    app.database.listItems.saveItem(actionItem);
                                    taskData.estCompleteMs = actionItem.estCompleteMs;
                                    app.database.taskTable.updateTask(taskData);
                                    llActionEstComplete.setVisibility(View.GONE);
                                    screenState.recordTaskAction(238, taskData, actionItem);
                                    renderTasks();
                                }
                                catch (NumberFormatException ex)
                                {
                                    app.logError(tag, ex, null);
                                    editActionLong.setText(String.format("%s", ex));
                                }
                                catch (Exception ex)
                                {
                                    app.logError(tag, ex, null);
                                }
                            }
                        });
                        llActionEstComplete.setVisibility(View.VISIBLE);
                        llActionEstComplete.setEnabled(true);
                    }
                    // The complete and cancel buttons do not depend on startMs, so an item that
                    // was never started can still be completed or cancelled.
                    if (actionItem.completeMs == null && Lev_ThisApplication.isSetFlagLong(taskData.flags, 262144L))
                    {
                        btnActionComplete.setText(taskData.labelFor(taskData.completeLabelKey));
                        btnActionComplete.setOnClickListener(new CompleteEventClickListener(this, taskButtons, btnActionComplete, actionItem,
                                taskData));
                        btnActionComplete.setVisibility(View.VISIBLE);
                        btnActionComplete.setEnabled(true);
                        countEnabled++;
                    }
                    if (actionItem.cancelMs == null && Lev_ThisApplication.isSetFlagLong(taskData.flags, 2048L))
                    {
                        btnActionCancel.setText(taskData.labelFor(taskData.cancelLabelKey));
                        btnActionCancel.setOnClickListener(new CancelEventClickListener(this, taskButtons, btnActionCancel, actionItem,
                                taskData));
                        btnActionCancel.setVisibility(View.VISIBLE);
                        btnActionCancel.setEnabled(true);
                        countEnabled++;
                    }
                }
            }
            // This test uses the memberItem field. It runs whether or not the schedule window is
            // still open, as long as the task is of kind 3 and belongs to the user's group.
            if (countEnabled <= 0 && taskData.kind() == 3 && (memberItem == null || (memberItem.groupId != null && memberItem.groupId.intValue() == app.session.myGroupId)))
            {
                long ms;
                // A refresh time that is already current draws nothing again, so the list settles
                // after one pass.
                if (taskData.lastRefreshMs != null && taskData.lastRefreshMs >= taskData.createdMs)
                    return;
                // Both branches stamp lastRefreshMs with now. The early return above only lets
                // through a null value or one older than createdMs.
                if (taskData.lastRefreshMs == null)
                {
                    ms = dateUtil.nowMillis();
                    taskData.lastRefreshMs = ms;
                }
                else
                {
                    if (taskData.lastRefreshMs < taskData.createdMs)
                    {
                        ms = dateUtil.nowMillis();
                        taskData.lastRefreshMs = ms;
                    }
                }
                // The task is saved before renderTasks, so the re-entrant pass reads the new
                // refresh time and takes the early return.
                app.database.taskTable.updateTask(taskData);
                renderTasks();
            }
        }
        catch (Exception ex)
        {
            app.logError(tag, ex, null);
        }
    }

    /**
     * Draws the dialog body for the current mode. Member view fills the member header and loads
     * every task of the group; single-task view loads only the current task. Row building is
     * always queued on rootView.
     */
    public final void renderTasks()
    {
        final String tag = String.format("%s.renderTasks: ", TagString);
        if (isMemberView)
        {
            singleTaskLayout.setVisibility(View.GONE);
            memberTasksLayout.setVisibility(View.VISIBLE);
            if (memberItem == null)
                memberItemLayout.setVisibility(View.GONE);
            else
            {
                memberItemLayout.setVisibility(View.VISIBLE);
                memberButtonRow.setVisibility(View.VISIBLE);
                memberToggle.setVisibility(View.VISIBLE);
                // A new click listener replaces the old one on each render. The toggle is
                // unchecked at once and opens a member selector for the same group.
                memberToggle.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        app.logAction(tag, "pressed tbListItemMemberBtn", AppLogger.pressLevel, R.id.tbListItemMemberBtn);
                        ((ToggleButton) v).setChecked(false);
                        new SelectMemberDialog(dialogArgs, app.mainActivity, false, false, false, true);
                    }
                });
                memberImage.setImageDrawable(app.colorHelper.getRoundedIconFromMember(memberItem));
                memberImage.setVisibility(View.VISIBLE);
                // Same padding rule as action rows: 6 dp without a member icon, 1 dp with one.
                int pad = (int) ((memberItem.icon == null ? 6 : 1) * app.displayMetrics.density);
                memberImage.setPadding(pad, pad, pad, pad);
                privateDeviceLabel.setVisibility(View.GONE);
                memberLabel.setText(String.format("%s : %s", resources.getString(R.string.section_tasks), memberItem.name));
                // A member with no group id gets the overlay white text colour; others get plain
                // white.
                memberLabel.setTextColor(memberItem.groupId == null ? app.colorHelper.whiteOverlayColor : app.colorHelper.whiteColor);
                String ownerText = resources.getString(R.string.member_owner);
                String driverText = resources.getString(R.string.member_driver);
                String basicText = resources.getString(R.string.member_basic);
                String meText = resources.getString(R.string.member_me);
                // isMe comes from the fragment's isCurrentGroupId for the member's tmmId.
                // Ownership means a non-null, non-zero ownerId.
                boolean isMe = screenState.isCurrentGroupId(memberItem.tmmId);
                Long ownerId = memberItem.ownerId;
                boolean isOwner = ownerId != null && ownerId.longValue() != 0L;
                Long memberFlags = memberItem.flags;
                // Bit 1 of the member flags hides the role text
                boolean showRole = !(memberFlags != null && (memberFlags.longValue() & 1L) != 0L);
                // The role text is built from up to three resource strings joined by ", ". For
                // example, me, owner and role shown give "me, owner, driver" in the driver app. An
                // owner who is not me with role hidden gives just the owner text.
                if (!isMe)
                    meText = "";
                if (isOwner)
                {
                    if (meText.length() > 0)
                        ownerText = ", ".concat(ownerText);
                }
                else
                    ownerText = "";
                String roles = meText.concat(ownerText);
                String roleText;
                // The driver app shows the driver string as the role and any other app shows the
                // basic string. Either way, flag bit 1 can suppress it.
                if (app.isDriverApp)
                {
                    if (showRole)
                    {
                        if (roles.length() > 0)
                            driverText = ", ".concat(driverText);
                    }
                    else
                        driverText = "";
                    roleText = roles.concat(driverText);
                }
                else
                {
                    if (showRole)
                    {
                        if (roles.length() > 0)
                            basicText = ", ".concat(basicText);
                    }
                    else
                        basicText = "";
                    roleText = roles.concat(basicText);
                }
                // The role line is hidden when all three parts are empty.
                ownerOrMeLabel.setVisibility(roleText.length() > 0 ? View.VISIBLE : View.GONE);
                ownerOrMeLabel.setText(roleText);
                distanceLabel.setVisibility(View.GONE);
                privateLocationLabel.setVisibility(View.GONE);
            }
            final String loadTag = String.format("%s.GetMemberTaskDetails_FromLocal: ", TagString);
            try
            {
                if (rootView != null)
                {
                    // Member view lists every task in the group, ordered by next scheduled time.
                    // Window filtering happens later per task, on its list items.
                    String selection = String.format(app.queryLocale, "RegGroupID = %d", Integer.valueOf(dialogArgs.groupId.intValue()));
                    Cursor cursor = app.database.taskTable.query("" + selection, "NextScheduled_ms ASC", null);
                    TaskTable taskTable = app.database.taskTable;
                    if (taskTable != null)
                    {
                        cursor.moveToFirst();
                        cursor.getColumnCount();
                        int count = cursor.getCount();
                        // TaskListsReset is queued before any row runnables, so the lists are
                        // cleared before rows from this pass are added.
                        rootView.post(new TaskListsReset(this));
                        if (count > 0)
                        {
                            if (cursor.moveToFirst())
                            {
                                // A null row or a failed moveToNext ends the loop early, so at
                                // most count tasks are loaded.
                                for (int row = 0; row < count; row++)
                                {
                                    TaskTable.TaskData taskData = taskTable.readRow(cursor);
                                    if (taskData == null)
                                        break;
                                    // Each task becomes the current task before its items load, so
                                    // task ends up as the last task read.
                                    task = taskData;
                                    loadSingleTaskFromLocal(taskData, false);
                                    if (!cursor.moveToNext())
                                        break;
                                }
                            }
                            // The counts updater is queued after every row runnable, so it sees
                            // the finished lists.
                            rootView.post(new TaskCountsUpdater(this, loadTag, count));
                        }
                    }
                    // The task cursor is closed once its rows have been read; the list-item
                    // cursors were handed to their own runnables.
                    cursor.close();
                }
            }
            catch (Exception ex)
            {
                app.logError(loadTag, ex, null);
            }
        }
        else
        {
            singleTaskLayout.setVisibility(View.VISIBLE);
            memberTasksLayout.setVisibility(View.GONE);
            // The single task's items load with today set to true, then the invalidate runnable is
            // queued behind the row runnable so it redraws the finished layout.
            loadSingleTaskFromLocal(task, true);
            rootView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    singleTaskLayout.setTag(null);
                    int childCount = singleTaskLayout.getChildCount();
                    for (int child = 0; child < childCount; child++)
                        singleTaskLayout.getChildAt(child).invalidate();
                    singleTaskLayout.invalidate();
                }
            });
        }
    }

    /**
     * Builds and shows the dialog, wires its buttons and labels, hides the template pickers, then
     * posts the first render. The spinner row is hidden 100 ms later.
     */
    public final void showDialog()
    {
        final String tag = TagString.concat(".showDialog: ");
        // The context and resources are refreshed because the locale may have changed since the
        // constructor ran.
        appContext = LocaleHelper.appContext;
        resources = appContext.getResources();
        // Start of today
        estCompleteBaseMs = dateUtil.parseDate(dateUtil.formatDate(dateUtil.nowMillis(), "yyyy-MM-dd", ""), "yyyy-MM-dd").getTime();
        // The edit and copy labels appear only for a single task whose fragment has its tasks
        // section expanded; this reads screenState without a null check.
        boolean showEditRow = isSingleTask && screenState.groupHeader.tasksSection.expanded;
        // LevAlertDialog inflates the layout; its builder is cleared of title and standard buttons
        // so only the custom view is shown.
        LevAlertDialog alertDialog = new LevAlertDialog(dialogContext, R.layout.dialog_select_task_template);
        dialogWrapper = alertDialog;
        View dialogView = alertDialog.view;
        AlertDialog.Builder builder = alertDialog.builder;
        AlertController.AlertParams params = builder.P;
        params.mTitle = null;
        params.mView = dialogView;
        builder.setPositiveButton(null, null);
        builder.setNegativeButton(null, null);
        builder.setNeutralButton(null, null);
        // The dialog is created and shown before the view lookups below, so rootView and the other
        // fields are set only after show.
        alertDialog.dialog = builder.create();
        dialogWrapper.show();
        rootView = (LinearLayout) dialogView.findViewById(R.id.llSelectTaskTemplate);
        spinnerRow = (RelativeLayout) dialogView.findViewById(R.id.rlSpinner);
        spinnerRow.setVisibility(isMemberView ? View.VISIBLE : View.GONE);
        StyleHelper.applyStyle(themeColour, dialogWrapper);
        // setBackground needs Jelly Bean or later; older versions use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            dialogWrapper.negativeButton.setBackground(app.colorHelper.panelNegative);
        else
            dialogWrapper.negativeButton.setBackgroundDrawable(app.colorHelper.panelNegative);
        // The wrapper's buttons are rewired: positive edits the task, negative copies it, and
        // neutral closes the dialog, showing only a cross icon with no text.
        dialogWrapper.positiveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onEditClick(false, false);
            }
        });
        dialogWrapper.negativeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onCopyClick();
            }
        });
        dialogWrapper.neutralButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onCloseClick();
            }
        });
        dialogWrapper.neutralButton.setCompoundDrawablePadding(0);
        app.setButtonIcon(dialogWrapper.neutralButton, app.colorHelper.crossDrawable);
        dialogWrapper.neutralButton.setText("");
        errorText = (TextView) dialogView.findViewById(R.id.txtError);
        errorText.setVisibility(View.GONE);
        rootView.invalidate();
        ((TextView) dialogView.findViewById(R.id.tvTitleText)).setText(title);
        ((LinearLayout) dialogView.findViewById(R.id.llTitleRow)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onCloseClick();
            }
        });
        editLabel = (TextView) dialogView.findViewById(R.id.tvEdit);
        editLabel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onEditClick(false, false);
            }
        });
        copyLabel = (TextView) dialogView.findViewById(R.id.tvCopy);
        copyLabel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onCopyClick();
            }
        });
        // Edit and copy labels share one visibility, so both appear together or not at all.
        int editRowVisibility = showEditRow ? View.VISIBLE : View.GONE;
        editLabel.setVisibility(editRowVisibility);
        copyLabel.setVisibility(editRowVisibility);
        ViewGroup templateGrid24 = (GridLayout) dialogView.findViewById(R.id.gridSelectTaskTemplate24);
        templateGrid24.removeAllViews();
        templateGrid24.setVisibility(View.GONE);
        ((TextView) dialogView.findViewById(R.id.txtTaskPresetLabel)).setVisibility(View.GONE);
        ((GridLayout) dialogView.findViewById(R.id.gridSelectTaskTemplate)).setVisibility(View.GONE);
        ((GridLayout) dialogView.findViewById(R.id.gridSelectTaskTemplatePatient)).setVisibility(View.GONE);
        ((LinearLayout) dialogView.findViewById(R.id.llTaskPresetsPatient)).setVisibility(View.GONE);
        singleTaskLayout = (LinearLayout) dialogView.findViewById(R.id.llSingleTaskTemplate);
        memberTasksLayout = (LinearLayout) dialogView.findViewById(R.id.llMemberTaskTemplates);
        singleTaskLayout.setVisibility(View.GONE);
        memberTasksLayout.setVisibility(View.GONE);
        myTasksLabel = (TextView) dialogView.findViewById(R.id.txtMyTasks);
        myTasksLabel.setVisibility(View.GONE);
        myTasksDueLabel = (TextView) dialogView.findViewById(R.id.txtMyTasksDue);
        myTasksDueLabel.setVisibility(View.VISIBLE);
        myTasksScheduledLabel = (TextView) dialogView.findViewById(R.id.txtMyTasksScheduled);
        myTasksScheduledLabel.setVisibility(View.VISIBLE);
        myTasksEndedLabel = (TextView) dialogView.findViewById(R.id.txtMyTasksEnded);
        myTasksEndedLabel.setVisibility(View.VISIBLE);
        myTasksNotScheduledLabel = (TextView) dialogView.findViewById(R.id.txtMyTasksNotScheduled);
        myTasksNotScheduledLabel.setVisibility(View.VISIBLE);
        // Simple mode uses the short now/later/done/not-today headings; otherwise the longer "my
        // tasks" headings are used.
        if (app.simpleMode)
        {
            myTasksLabel.setVisibility(View.GONE);
            myTasksDueLabel.setText(resources.getString(R.string.tasks_now));
            myTasksScheduledLabel.setText(resources.getString(R.string.tasks_later));
            myTasksEndedLabel.setText(resources.getString(R.string.tasks_done));
            myTasksNotScheduledLabel.setText(resources.getString(R.string.tasks_not_today));
        }
        else
        {
            myTasksLabel.setVisibility(View.GONE);
            myTasksDueLabel.setText(resources.getString(R.string.tasks_my_tasks_due));
            myTasksScheduledLabel.setText(resources.getString(R.string.tasks_my_tasks_scheduled));
            myTasksEndedLabel.setText(resources.getString(R.string.tasks_my_tasks_ended));
            myTasksNotScheduledLabel.setText(resources.getString(R.string.tasks_my_tasks_not_scheduled));
        }
        dueTasksLayout = (LinearLayout) dialogView.findViewById(R.id.llMyTasksDue);
        // Each section list is emptied so that reopening the dialog starts without old rows.
        dueTasksLayout.removeAllViewsInLayout();
        dueTasksLayout.setVisibility(View.VISIBLE);
        dueTasksLayout.invalidate();
        endedTasksLayout = (LinearLayout) dialogView.findViewById(R.id.llMyTasksEnded);
        endedTasksLayout.removeAllViewsInLayout();
        endedTasksLayout.setVisibility(View.VISIBLE);
        endedTasksLayout.invalidate();
        scheduledTasksLayout = (LinearLayout) dialogView.findViewById(R.id.llMyTasksScheduled);
        scheduledTasksLayout.removeAllViewsInLayout();
        scheduledTasksLayout.setVisibility(View.VISIBLE);
        scheduledTasksLayout.invalidate();
        notScheduledTasksLayout = (LinearLayout) dialogView.findViewById(R.id.llMyTasksNotScheduled);
        notScheduledTasksLayout.removeAllViewsInLayout();
        notScheduledTasksLayout.setVisibility(View.VISIBLE);
        notScheduledTasksLayout.invalidate();
        unscheduledTable = (TableLayout) dialogView.findViewById(R.id.tlTaskUnscheduled);
        unscheduledTable.setVisibility(View.GONE);
        unscheduledToggle = (ToggleButton) dialogView.findViewById(R.id.tbTaskUnscheduled);
        // The toggle shows the same text whether on or off, since it is reset to unchecked when
        // pressed.
        String unscheduledText = resources.getString(app.simpleMode ? R.string.tasks_not_today : R.string.task_unscheduled);
        unscheduledToggle.setTextOn(unscheduledText);
        unscheduledToggle.setTextOff(unscheduledText);
        unscheduledToggle.setText(unscheduledText);
        doOnceToggle = (ToggleButton) dialogView.findViewById(R.id.tbTaskDoOnce);
        String doOnceText = resources.getString(app.simpleMode ? R.string.story_today : R.string.task_once);
        doOnceToggle.setTextOn(doOnceText);
        doOnceToggle.setTextOff(doOnceText);
        doOnceToggle.setText(doOnceText);
        // The do-once and daily toggles act as buttons: each unchecks itself and opens the edit
        // dialog with its own flag set.
        doOnceToggle.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((ToggleButton) v).setChecked(false);
                onEditClick(true, false);
            }
        });
        ((ToggleButton) dialogView.findViewById(R.id.tbTaskDaily)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((ToggleButton) v).setChecked(false);
                onEditClick(false, true);
            }
        });
        DisplayMetrics metrics = app.displayMetrics;
        // scaledDensity includes the user's font scale, so this width can differ from widthPixels
        // divided by density.
        screenWidthDp = (int) (metrics.widthPixels / metrics.scaledDensity);
        memberItemLayout = (LinearLayout) dialogView.findViewById(R.id.llListItemMember);
        // The member header is visible only in member view with a member present.
        memberItemLayout.setVisibility(!isMemberView || memberItem == null ? View.GONE : View.VISIBLE);
        memberButtonRow = (RelativeLayout) dialogView.findViewById(R.id.rlListItemMemberBtn);
        memberToggle = (ToggleButton) dialogView.findViewById(R.id.tbListItemMemberBtn);
        memberImage = (ImageView) dialogView.findViewById(R.id.imgMember);
        privateDeviceLabel = (TextView) dialogView.findViewById(R.id.txtDevicePrivate);
        memberLabel = (TextView) dialogView.findViewById(R.id.txtMemberLabel);
        ownerOrMeLabel = (TextView) dialogView.findViewById(R.id.txtDeviceIsOwnerOrMe);
        distanceLabel = (TextView) dialogView.findViewById(R.id.txtDeviceDistanceFromMe);
        privateLocationLabel = (TextView) dialogView.findViewById(R.id.txtLocationPrivate);
        // The first render is posted so that it runs after the dialog has been shown and laid out.
        // It also re-enables the edit and copy buttons.
        rootView.post(new Runnable()
        {
            @Override
            public void run()
            {
                renderTasks();
                dialogWrapper.positiveButton.setEnabled(true);
                dialogWrapper.negativeButton.setEnabled(true);
                TaskTable.TaskData taskData = task;
                if (taskData != null)
                {
                    long flags = taskData.flags;
                    // The unscheduled table appears for a task only when isSetFlagLong reports bit
                    // 32 set and reports mask 28 not set. With no task, the table keeps the GONE
                    // set earlier.
                    if (Lev_ThisApplication.isSetFlagLong(flags, 32L) && !Lev_ThisApplication.isSetFlagLong(flags, 28L))
                        unscheduledTable.setVisibility(View.VISIBLE);
                    else
                        unscheduledTable.setVisibility(View.GONE);
                }
            }
        });
        // The spinner is left up for 100 ms, so it covers the first render pass queued above it.
        rootView.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                spinnerRow.setVisibility(View.GONE);
                rootView.invalidate();
            }
        }, 100L);
    }

    /**
     * Entry point after a camera result. It uses the path or URI stored when the capture was
     * launched, taking the path below Android Q and the URI from Q onwards.
     */
    public void processCapturedImage()
    {
        final String tag = String.format("%s.ProcessCapturedImageFile: ", TagString);
        final String imagePath = capturedImagePath;
        final Uri imageUri = capturedImageUri;
        try
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            {
                // The file is handed to the media scanner so it appears in the media store.
                // Decoding does not wait for the scan, whose callback is empty.
                MediaScannerConnection.scanFile(appContext, new String[]{imagePath}, null, new MediaScannerConnection.OnScanCompletedListener()
                {
                    @Override
                    public void onScanCompleted(String path, Uri uri)
                    {
                    }
                });
                processImageFile(imagePath, null);
            }
            else
                processImageFile(null, imageUri);
        }
        catch (Exception ex)
        {
            app.logError(tag, ex, null);
        }
    }

    /**
     * Puts an image from the editor or rotation into the stored row. showPaint picks the paint
     * layer or the photo layer, and the view's tag gets the image as an encoded JPEG string, ready
     * for submission.
     */
    public void setSelectedImage(Bitmap bitmap, boolean showPaint)
    {
        ImageView view;
        final String tag = String.format("%s.setSelectedImage: ", TagString);
        if (showPaint)
        {
            paintBitmap = bitmap;
            paintImage.setTag(app.colorHelper.bitmapToBase64Jpg(bitmap));
            paintImage.setImageBitmap(bitmap);
            view = paintImage;
        }
        else
        {
            photoBitmap = bitmap;
            photoImage.setTag(app.colorHelper.bitmapToBase64Jpg(bitmap));
            photoImage.setImageBitmap(bitmap);
            view = photoImage;
        }
        view.invalidate();
    }

    /**
     * Decodes a captured or picked image into the stored row and leaves the row in its review
     * state. The row fields must have been set by the control that launched the capture.
     */
    public void processImageFile(String imagePath, Uri imageUri)
    {
        Bitmap grayBitmap = null;
        String imageString = null;
        final String tag = String.format("%s.ProcessImageFile: ", TagString);
        try
        {
            photoBitmap = null;
            if (imageUri != null || imagePath != null)
            {
                try
                {
                    // Large screens decode at up to 1352 px, others at 372 px, in each dimension.
                    int size = app.largeScreen ? 1352 : 372;
                    photoBitmap = app.colorHelper.decodeSampledBitmapFromFile(imagePath, imageUri, size, size, true);
                    if (photoBitmap != null)
                    {
                        imageString = app.colorHelper.bitmapToBase64Jpg(photoBitmap);
                        grayBitmap = photoBitmap;
                    }
                }
                catch (Exception ex)
                {
                    app.logError(tag, ex, null);
                    // A decode failure shows the blank bitmap and leaves imageString null.
                    grayBitmap = app.colorHelper.blankBitmap;
                    photoBitmap = grayBitmap;
                }
            }
            else
            {
                grayBitmap = app.colorHelper.blankBitmap;
                photoBitmap = grayBitmap;
            }
            // A decoder that returned null also ends with the blank bitmap showing.
            if (grayBitmap == null)
                grayBitmap = app.colorHelper.blankBitmap;
            // A decoded image shows the review controls; no image, or the text "DELETE", shows the
            // capture controls.
            if (imageString != null)
            {
                if (!imageString.equals("DELETE"))
                {
                    takePhotoButton.setVisibility(View.GONE);
                    fromGalleryButton.setVisibility(View.GONE);
                    actionPhotoButton.setVisibility(View.VISIBLE);
                    photoLayout.setVisibility(View.VISIBLE);
                    photoImage.setVisibility(View.VISIBLE);
                    paintImage.setVisibility(View.VISIBLE);
                }
                else
                {
                    takePhotoButton.setVisibility(View.VISIBLE);
                    fromGalleryButton.setVisibility(View.VISIBLE);
                    actionPhotoButton.setVisibility(View.GONE);
                    photoLayout.setVisibility(View.GONE);
                    photoImage.setVisibility(View.GONE);
                    paintImage.setVisibility(View.GONE);
                }
            }
            else
            {
                takePhotoButton.setVisibility(View.VISIBLE);
                fromGalleryButton.setVisibility(View.VISIBLE);
                actionPhotoButton.setVisibility(View.GONE);
                photoLayout.setVisibility(View.GONE);
                photoImage.setVisibility(View.GONE);
                paintImage.setVisibility(View.GONE);
            }
            // After the branches, the row ends in review state: photo1 and the tag take
            // imageString, which is null after a failure, and the submit button and both image
            // views are shown. The submit handler then needs a paint layer to record anything.
            photoActionItem.photo1 = imageString;
            photoImage.setTag(imageString);
            takePhotoButton.setVisibility(View.GONE);
            fromGalleryButton.setVisibility(View.GONE);
            actionPhotoButton.setVisibility(View.VISIBLE);
            photoLayout.setVisibility(View.VISIBLE);
            photoImage.setVisibility(View.VISIBLE);
            paintImage.setVisibility(View.VISIBLE);
            photoImage.setImageBitmap(grayBitmap);
            photoImage.invalidate();
            photoLayout.invalidate();
        }
        catch (Exception ex)
        {
            app.logError(tag, ex, null);
        }
        finally
        {
            // The error line is hidden whether or not processing succeeded.
            errorText.setVisibility(View.GONE);
        }

    }

    /**
     * Rotates a bitmap by the given degrees and stores it in the chosen layer. For example, 90
     * degrees turns a 372×200 image into 200×372.
     */
    public void rotateBitmap(Bitmap bitmap, int rotate, boolean showPaint)
    {
        final String tag = String.format("%s.bitmapRotate: ", TagString);
        try
        {
            Bitmap rotatedBitmap = bitmap;
            // A null or recycled bitmap is passed on unrotated, so setSelectedImage still runs
            // with it.
            if (bitmap != null && !bitmap.isRecycled())
            {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotate);
                // The last argument turns on filtering, which smooths the result for angles that
                // are not multiples of 90.
                rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            setSelectedImage(rotatedBitmap, showPaint);
        }
        catch (Exception ex)
        {
            app.logError(tag, ex, null);
        }
    }

    /**
     * Enables the wrapper's positive and negative buttons; it runs before edit, copy and the photo
     * controls.
     */
    public final void enableConfirmButtons()
    {
        final String tag = String.format("%s.ApplyFieldChanges: ", TagString);
        try
        {
            dialogWrapper.positiveButton.setEnabled(true);
            dialogWrapper.negativeButton.setEnabled(true);
        }
        catch (Exception ex)
        {
            app.logError(tag, ex, null);
        }
    }

    /**
     * Places the seek bar, its tag and the label for an estimated completion, given as absolute
     * milliseconds or null for estCompleteBaseMs. For example, base + 4,050,000 gives progress 13,
     * tag (base + 4,050,000) % 300,000, and a label showing 01:07.
     */
    public final void setEstCompleteAdjustProgress(Long estComplete)
    {
        final String tag = TagString.concat(".setEstCompleteAdjustProgress: ");
        int max = estAdjustSeekBar.getMax();
        // factor is one more than the bar's maximum. With a maximum of 143, factor is 144, so a
        // progress of 150 wraps to 6.
        int factor = max + 1;
        // A null estimate starts at midnight of the base day.
        long newEstMs = estComplete == null ? estCompleteBaseMs : estComplete;
        long dayMs = estCompleteBaseMs + 86400000L;
        // Bring the estimate into today, then express it as five minute steps plus a remainder
        while (newEstMs < estCompleteBaseMs)
            newEstMs += 86400000L;
        // Values equal to the end of the day are kept, so the offset can reach 86,400,000, which
        // is 288 steps before the wrap below.
        while (newEstMs > dayMs)
            newEstMs -= 86400000L;
        int progress = (int) ((newEstMs - estCompleteBaseMs) / 300000L);
        while (progress > max)
            progress -= factor;
        // The remainder is taken from the absolute time, not from the offset.
        long tag2 = newEstMs % 300000L;
        estAdjustSeekBar.setTag(Long.valueOf(tag2));
        // The tag is set before setProgress, so the change listener, which clears the tag only for
        // user drags, keeps it.
        estAdjustSeekBar.setProgress(progress);
        // Later wrapping may change progress, so the label uses the recomputed offset, not the
        // requested time.
        long additionalMs = progress * 300000L + tag2;
        // The label shows three lines: the title stored in its tag, the offset as a duration, and
        // the resulting time as HH:mm.
        String display = String.format("%s\n%s\n%s", (String) estCompleteLabel.getTag(), dateUtil.formatDurationMedium(Long.valueOf(additionalMs)),
                dateUtil.formatWithPattern(estCompleteBaseMs + additionalMs, "HH:mm"));
        estCompleteLabel.setText(display);
    }

    /**
     * These fields are set by renderTaskButtons and shared by all rows. They point at the row
     * drawn last.
     */
    public TextView estCompleteLabel;
    public Button estCompleteButton;
    public Button estAdjustMinusButton;
    public Button estAdjustPlusButton;
    /**
     * Progress counts five-minute steps from estCompleteBaseMs. The tag holds the extra
     * milliseconds below one step, and it is reset to 0 when the user drags the bar.
     */
    public SeekBar estAdjustSeekBar;
}
