package com.torrenia.mobility.levmobility;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.fragment.app.Fragment;
import app.database.AppLogger;
import app.database.DateUtils;
import app.helpers.LevAlertDialog;
import app.resources.DrawableLoader;
import com.torrenia.mobility.trustedelderlycare.R;

/**
 * This fragment shows one mobility group page. It renders task rows, refreshes the group's devices
 * from the server and the local cache, and builds the group header. Its methods expect app,
 * context, resources and dateFormatter to be assigned already.
 */
public class TabPageGroupFragment extends Fragment {

    public GroupPageHolder groupHeader;
    public LevActivity_Main.MobilityGroup groupInfo;
    public Long selectedTime;
    public int pageMode;
    public ToggleButton selectedHeaderButton;
    public LevDbSync adapter = null;
    public int currentPage = 0;
    public boolean isFirstLoad = true;
    public Long lastUpdateTime = null;
    public Long lastLoadTime = null;
    public Long lastRefreshTime = null;
    public String statusMessage = null;
    public Long themeColour = null;
    public Long startTime;
    public Long cancelTime;
    public TextView groupIcon;
    public TextView groupBadgeOn;
    public TextView groupBadgeOff;
    public TextView groupTitleLabel;
    public ToggleButton pageToggle;
    public boolean isRefreshing;
    public boolean isDragging;
    public boolean isCancelled;
    public boolean isAttached;
    public boolean isPageVisible;
    public boolean isPaused;
    public boolean isBusy;
    public Runnable loadGroupRunnable;
    public Runnable refreshRunnable;
    public boolean hasPendingRefresh;
    public boolean isUpdating;
    public final Runnable timerRunnable;
    public Context context;
    public Resources resources;
    public Lev_ThisApplication app;
    public DateUtils dateFormatter;
    public int screenWidthDp;
    public String currentTag;
    public LinearLayout tabHeader;
    public View rootView;
    public ToggleButton groupToggle;
    public ToggleButton memberToggle;
    public TextView closeTipText;
    public LinearLayout buttonRow;
    public TextView statusText;

    public boolean renderTask(LinearLayout rootView, DatabaseHelper.ItemRecords.TaskData taskData, Long refTimeUtcMs){

        final String lm = String.format("%s.renderTask: ", "TabPageGroup");
        boolean didComplete = false;
        final LinearLayout rptRootLayout;
        try {

            LayoutInflater rptInflater = LayoutInflater.from(this.context);
            int taskStatus = (taskData != null ? taskData.getStatus() : -1);
            rptRootLayout = (LinearLayout) rptInflater.inflate(R.layout.list_item_task,null);

            // The row is attached before it is filled. If a later step throws, the exception is
            // logged and the row stays in rootView with whatever had been set up to that point.
            rootView.addView(rptRootLayout);

            LinearLayout llListItemTaskTemplate = rptRootLayout.findViewById(R.id.llListItemTaskTemplate);
            llListItemTaskTemplate.setVisibility(View.VISIBLE);

            final LinearLayout llListItemTaskTemplateBtn = rptRootLayout.findViewById(R.id.llListItemTaskTemplateBtn);
            llListItemTaskTemplateBtn.setVisibility(View.VISIBLE);

            // A missing task has status -1, so a deleted task gets the event-acked panel from the
            // last branch.
            if (taskStatus > 0) {
                if (taskStatus == 3){
                    Drawable panelError = DrawableLoader.loadDrawable(resources, R.drawable.panelalert, null);
                    app.imageHelper.setViewBackground(llListItemTaskTemplateBtn, panelError);
                    // Status 3 is the only value that makes this method return true. The flag is
                    // set before the rest of the row is built, so an exception after this point
                    // still returns true.
                    didComplete = true;
                } else {
                    Drawable panelError = DrawableLoader.loadDrawable(resources, R.drawable.panelalertacked, null);
                    app.imageHelper.setViewBackground(llListItemTaskTemplateBtn, panelError);
                }
            } else {
                Drawable panelError = DrawableLoader.loadDrawable(resources, R.drawable.paneleventacked, null);
                app.imageHelper.setViewBackground(llListItemTaskTemplateBtn, panelError);
            }


            if (taskData != null) {
                llListItemTaskTemplateBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        app.logEvent(lm, "pressed llListItemTaskTemplateBtn",
                                AppLogger.eventTaskButton, R.id.llListItemTaskTemplateBtn);

                        // The click reads the task from the button's tag, not from the parameter.
                        // The tag is set further down, and only when taskData is non-null. The
                        // listener is attached under the same condition, so the tag is in place
                        // before any click can arrive.
                        DatabaseHelper.ItemRecords.TaskData taskData = (DatabaseHelper.ItemRecords.TaskData)llListItemTaskTemplateBtn.getTag();

                        if (taskData != null) {
                            new TaskDetailDialog(groupInfo, app.mainActivity, taskData, refTimeUtcMs, null, null);
                        }
                        // Closing the billing manager's dialog has its own guard. A failure there
                        // is only logged, and the detail dialog opened just above is unaffected.
                        try {
                            DialogCloser shutDown = app.billingManager;
                            if (shutDown != null) {
                                LevAlertDialog dialog = shutDown.alertDialog;
                                if (dialog != null) dialog.close();
                            }
                        } catch (Exception ex2) {
                            app.logError(lm,ex2,null);
                        }
                    }
                });
            }

            //// find the actor, object and info views of the task row
            LinearLayout llTaskActor = rptRootLayout.findViewById(R.id.llTaskActorMember);
            ImageView imgTaskActor = rptRootLayout.findViewById(R.id.imgTaskActorMember);
            TextView txtTaskActor = rptRootLayout.findViewById(R.id.txtTaskActorMemberLabel);
            llTaskActor.setVisibility(View.VISIBLE);

            LinearLayout llTaskObject = rptRootLayout.findViewById(R.id.llTaskObjectMember);
            ImageView imgTaskObject = rptRootLayout.findViewById(R.id.imgTaskObjectMember);
            TextView txtTaskObject = rptRootLayout.findViewById(R.id.txtTaskObjectMemberLabel);
            llTaskObject.setVisibility(View.GONE);

            LinearLayout llListTaskInfo = rptRootLayout.findViewById(R.id.llListTaskInfo);
            LinearLayout llListTaskInfoImage = rptRootLayout.findViewById(R.id.llListTaskInfoImage);
            ImageView imgListTaskInfoPhoto = rptRootLayout.findViewById(R.id.imgListTaskInfoPhoto);
            ImageView imgListTaskInfoPaint = rptRootLayout.findViewById(R.id.imgListTaskInfoPaint);
            TextView tvListTaskInfoText = rptRootLayout.findViewById(R.id.tvListTaskInfoText);

            llListTaskInfo.setVisibility(View.GONE);
            llListTaskInfoImage.setVisibility(View.GONE);

            imgListTaskInfoPhoto.setTag(null);
            imgListTaskInfoPhoto.setVisibility(View.GONE);
            imgListTaskInfoPaint.setTag(null);
            imgListTaskInfoPaint.setVisibility(View.GONE);
            tvListTaskInfoText.setVisibility(View.GONE);

            if (taskData != null) {

                // A string of 100 characters or fewer is treated as no image. Each image is
                // decoded at 186 by 186. The source string is kept in the view's tag for the
                // rotate button.
                if (taskData.photoBase64 != null && taskData.photoBase64.length() > 100) {
                    llListTaskInfo.setVisibility(View.VISIBLE);
                    llListTaskInfoImage.setVisibility(View.VISIBLE);
                    imgListTaskInfoPhoto.setVisibility(View.VISIBLE);
                    Bitmap bitmapBases64 = app.imageHelper.getBitmapFromBase64(taskData.photoBase64, 186, 186, null);
                    imgListTaskInfoPhoto.setImageBitmap(bitmapBases64);
                    imgListTaskInfoPhoto.setTag(taskData.photoBase64);
                }

                if (taskData.paintBase64 != null && taskData.paintBase64.length() > 100) {
                    llListTaskInfo.setVisibility(View.VISIBLE);
                    llListTaskInfoImage.setVisibility(View.VISIBLE);
                    imgListTaskInfoPaint.setVisibility(View.VISIBLE);
                    Bitmap bitmapBases64 = app.imageHelper.getBitmapFromBase64(taskData.paintBase64, 186, 186, null);
                    imgListTaskInfoPaint.setImageBitmap(bitmapBases64);
                    imgListTaskInfoPaint.setTag(taskData.paintBase64);
                }

                if (taskData.extraText != null && taskData.extraText.length() > 0) {
                    llListTaskInfo.setVisibility(View.VISIBLE);
                    tvListTaskInfoText.setVisibility(View.VISIBLE);
                    tvListTaskInfoText.setText(taskData.formatText(taskData.extraText));
                }
            }
            // On screens wider than 400dp the info image and text sit side by side. On narrower
            // screens they stack.
            if (this.screenWidthDp > 400) {
                llListTaskInfo.setOrientation(LinearLayout.HORIZONTAL);
            } else {
                llListTaskInfo.setOrientation(LinearLayout.VERTICAL);
            }

            TextView txtRotate = rptRootLayout.findViewById(R.id.txtRotate);
            txtRotate.setVisibility(View.VISIBLE);

            /* rotate image button */
            txtRotate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both views are rotated together. The record's fields are then reloaded from
                    // the views' tags, so whatever rotateImageView leaves in a tag becomes the
                    // stored image. A view that showed no image keeps the null tag set above, and
                    // its field becomes null.
                    app.imageHelper.rotateImageView(imgListTaskInfoPhoto, true);
                    app.imageHelper.rotateImageView(imgListTaskInfoPaint, true);

                    /// update the changes against the record that was rendered here
                    taskData.photoBase64 = (String) imgListTaskInfoPhoto.getTag();
                    taskData.paintBase64 = (String) imgListTaskInfoPaint.getTag();

                }
            });

            /* Full screen image button */
            TextView txtFullsecreen = rptRootLayout.findViewById(R.id.txtViewImage);
            txtFullsecreen.setVisibility(View.VISIBLE);
            txtFullsecreen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent ix = new Intent(context, LevActivityFrag_EditImage.class);
                    // The editor gets the images through the shared imageHelper fields, not
                    // through the intent. They are assigned before startActivity so they are
                    // already in place when the activity starts.
                    app.imageHelper.capturedImageString = taskData.photoBase64;
                    app.imageHelper.capturedPaintString = taskData.paintBase64;

                    ix.putExtra("ImageString64", "Use LTA.IH.ImageString64");
                    ix.putExtra("PaintString64", "Use LTA.IH.PaintString64");
                    ix.putExtra("MyThemeColour", themeColour);
                    app.mainActivity.startActivity(ix);

                }
            });

            final ImageView avatarImage = rptRootLayout.findViewById(R.id.imgEmojiTile);
            final ImageView emojiImage = rptRootLayout.findViewById(R.id.imgEmoji);
            final TextView txtExtra = rptRootLayout.findViewById(R.id.txtTaskExtraInfo);
            final TextView txtTopLeft = rptRootLayout.findViewById(R.id.txtTaskTextTopLeft);

            LinearLayout llListTaskButtons = rptRootLayout.findViewById(R.id.llListTaskButtons);
            llListTaskButtons.setVisibility(View.GONE);
            LinearLayout llListTaskActions = rptRootLayout.findViewById(R.id.llListTaskActions);
            llListTaskActions.setVisibility(View.GONE);
            llListTaskActions.removeAllViewsInLayout();

            /// a long press on the emoji tile shows or hides the timing details
            avatarImage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    txtExtra.setVisibility(txtExtra.getVisibility() == View.GONE
                            ? View.VISIBLE
                            : View.GONE);
                    return true;
                }
            });

            imgTaskActor.setVisibility(View.VISIBLE);
            // The timing details start hidden on every render. Only the long press above shows
            // them.
            txtExtra.setVisibility(View.GONE);
            if (taskData != null) {
                // 224 is the sum of the flag bits 32, 64 and 128. When none of these bits is set,
                // the task counts as off, and its row is dimmed to 60% opacity.
                boolean clearSquares = Lev_ThisApplication.noFlagsSetLong(taskData.flags, 224L);

                llListItemTaskTemplateBtn.setTag(taskData);

                float alpha = 1F;
                if (clearSquares) alpha = .6F;

                llListItemTaskTemplateBtn.setAlpha(alpha);

                Drawable vDrawable = app.imageHelper.getRoundedGroupIconFromEntity2(taskData);
                imgTaskActor.setImageDrawable(vDrawable);
                // Padding is 1dp with an icon and 6dp without one. At density 2.0 that gives 2px
                // or 12px.
                int vPadding = (taskData.iconId != null ? 1 : 6);
                int padding = (int) (vPadding * app.displayMetrics.density);
                imgTaskActor.setPadding(padding, padding, padding, padding);

                vDrawable = app.imageHelper.getDrawableEmojiTileIcon(taskData.emoji);
                avatarImage.setImageDrawable(vDrawable);

                vDrawable = app.imageHelper.getDrawableEmojiBlank(taskData.emoji);
                emojiImage.setImageDrawable(vDrawable);

                // Event and next times show minutes, while ended, complete and cancel times show
                // seconds. A null time prints as the text "null".
                String eventTime = (refTimeUtcMs == null ? "null"
                        : this.dateFormatter.formatTimestampPattern(refTimeUtcMs, "yyyy-MM-dd HH:mm"));
                String stuffString = "Event = " + eventTime + "\n"
                        + "Next = " + (taskData.nextTime == null ? "null" : this.dateFormatter.formatTimestampPattern(taskData.nextTime, "yyyy-MM-dd HH:mm")) + "\n"
                        + "MyTaskStatus = " + taskData.getStatus() + "\n"
                        + "Ended = " + (taskData.endedTime == null ? "null" : this.dateFormatter.formatTimestampPattern(taskData.endedTime, "yyyy-MM-dd HH:mm:ss")) + "\n"
                        + "Complete = " + (taskData.completeTime == null ? "null" : this.dateFormatter.formatTimestampPattern(taskData.completeTime, "yyyy-MM-dd HH:mm:ss")) + "\n"
                        + "Cancel = " + (taskData.cancelledTime == null ? "null" : this.dateFormatter.formatTimestampPattern(taskData.cancelledTime, "yyyy-MM-dd HH:mm:ss"));

                txtExtra.setText(stuffString);
                txtExtra.setAlpha(.6F);

                StringBuilder titleString = new StringBuilder(taskData.title);
                String time;
                titleString.append("\n");

                // A next time of zero or below counts as unset, and the title line then shows no
                // time.
                if (taskData.nextTime != null && taskData.nextTime > 0) {
                    time = this.dateFormatter.formatWithPattern(taskData.nextTime, "HH:mm");
                } else {
                    time = "";
                }

                // The flags are checked in this order. None of the three bits gives task_off. Bit
                // 32 gives the time alone. Otherwise bit 64 gives once. The remaining case, where
                // 128 is the only one of the three set, gives daily.
                if (clearSquares) {
                    titleString.append("\n").append(resources.getString(R.string.task_off));
                } else if (Lev_ThisApplication.anyFlagsSetLong(taskData.flags, 32L)) {

                    if (Lev_ThisApplication.anyFlagsSetLong(taskData.flags, 28L)) {
                        titleString.append(time);
                    } else {
                        titleString.append(time);
                    }
                    titleString.append("\n");

                } else {
                    if (Lev_ThisApplication.anyFlagsSetLong(taskData.flags, 64L)) {
                        titleString.append(time).append("\n").append(resources.getString(R.string.task_once));
                    } else {
                        titleString.append(time).append("\n").append(resources.getString(R.string.task_daily));
                    }
                }

                txtTopLeft.setText(titleString.toString());

                StringBuilder periodString = new StringBuilder();
                String labelString = "";
                if (taskData.label != null) {

                    periodString.append("\n").append(taskData.label);

                }
                txtTaskActor.setText(periodString.toString());

                // The object member is shown only when the actee name exists and differs from the
                // label. Otherwise its text is cleared and the block is hidden.
                if (taskData.acteeName != null && !taskData.acteeName.equals(taskData.label)) {

                    labelString = String.format("%s\n%s", resources.getString(R.string.tasks_actee), taskData.acteeName);
                    txtTaskObject.setText(labelString);

                    llTaskObject.setVisibility(View.VISIBLE);
                    vDrawable = app.imageHelper.getRoundedGroupIconFromEntity(taskData);
                    imgTaskObject.setImageDrawable(vDrawable);
                    int objectPadding = (int) ((taskData.actionIconId != null ? 1 : 6) * app.displayMetrics.density);
                    imgTaskObject.setPadding(objectPadding, objectPadding, objectPadding, objectPadding);

                } else {

                    txtTaskObject.setText("");
                    llTaskObject.setVisibility(View.GONE);
                }

            } else {

                // When there is no task, the row shows the deleted-task label both as the title
                // and as the details text.
                StringBuilder deadString = new StringBuilder();

                String labelString = String.format("%s %s", resources.getString(R.string.edittask_label_task), resources.getString(R.string.tasks_deleted));
                deadString.append(labelString);

                txtTopLeft.setText(deadString.toString());
                txtTaskActor.setText("");
                txtTaskObject.setText("");
                llTaskObject.setVisibility(View.GONE);
                txtExtra.setText(deadString.toString());
                txtExtra.setAlpha(.6F);

            }

        }catch (Exception ex){
            app.logError(lm,ex,null);
        }
        return didComplete;
    }

    /**
     * This returns false only when groupInfo or rootView is missing or an exception is caught. A
     * negative code from the server refresh still returns true.
     */
    public final boolean refreshGroupDevices(long nowUtcMs) {

        boolean result = true;
        Object[] args = new Object[1];
        args[0] = "TabPageGroup";
        String lm = String.format("%s.DB_RefreshGroupDevicesFromServer: ", args);

        // The adapter is created once and then reused. Because it is built outside the try, a
        // failure while constructing it reaches the caller.
        if (adapter == null){adapter = new LevDbSync(app.appContext, app);}

        try{
            if (groupInfo == null) return false;
            if (rootView == null) return false;

            if (GroupPageHolder.sharedAppState == null) {
                Lev_ThisApplication.AppState currentState = app.currentState;
            }

            final long nowMs = this.dateFormatter.nowMillis();

            if (groupInfo == null){
                return false;
            } else {

                int rc = adapter.refreshGroupDevices(groupInfo, null, nowUtcMs);
                // Devices are re-read from the local database only after a non-negative code.
                // lastRefreshTime comes from dateFormatter's clock, not from nowUtcMs. It is
                // stored after the sync, so a failed sync leaves the old value.
                if (rc >= 0) {
                    this.dateFormatter.currentTimestamp();
                    syncGroupDevicesFromDb(nowUtcMs);
                    this.lastRefreshTime= nowMs;
                    app.database.motionLog.updateLastSync(groupInfo.groupId, lastRefreshTime);
                } else if (rc == -3){
                    if (app.mainActivity != null){
                        app.groupId = groupInfo.groupId;
                        app.mainActivity.showToast(resources.getString(R.string.toast_not_a_group_member));
                    }
                }
            }

        }catch (Exception ex){
            app.logError(lm,ex,null);
            result = false;
        }
        return result;
    }

    public boolean getMyGroupDevices(){  /// reads the group's devices from the local cache and renders them

        boolean result = true;
        Object[] args = new Object[1];
        args[0] = "TabPageGroup";
        String lm = String.format("%s.GetMyGroupDevices: ", args);
        try {

            // groupInfo, rootView and groupHeader are all required. If any is missing, the method
            // returns false without touching any view.
            if (this.groupInfo == null) return false;
            if (this.rootView == null) return false;
            if (this.groupHeader == null) return false;

            // The shared state is filled from the application only when it is still empty.
            if (GroupPageHolder.sharedAppState == null) {
                GroupPageHolder.sharedAppState = app.currentState;
            }

            String groupArgs = String.format(app.locale,
                    "RegGroupID=%d", groupInfo.groupId);
            String tag = this.currentTag;
            if (app.locationConfig != null) {
                if (app.locationConfig.locTimeUtc != null) {
                    // If the location config holds a newer time than the group's last update, the
                    // cached locations for that group are cleared before the query. lastUpdate is
                    // then moved forward, so the clearing runs once per new location time.
                    if (this.groupInfo.lastUpdate < app.locationConfig.locTimeUtc) {
                        app.database.gpsDevice.clearGroupLocations(groupInfo.groupId);
                        this.groupInfo.lastUpdate = app.locationConfig.locTimeUtc;
                    }
                }
            }
            final Cursor resultSet = app.database.gpsDevice.queryGroupDevices(groupArgs, tag, null);

            // These label updates are queued on rootView, so they run after this method returns.
            // When called on the UI thread, they also run after renderDevices below. Their errors
            // are logged separately and do not change the result.
            this.rootView.post(new Runnable() {
                @Override
                public void run() {
                    try {

                        groupToggle.setText(groupInfo.description);
                        groupToggle.setTextOff(groupInfo.description);
                        groupToggle.setTextOn(groupInfo.description);

                        memberToggle.setText(groupInfo.description);
                        memberToggle.setTextOff(groupInfo.description);
                        memberToggle.setTextOn(groupInfo.description);

                        selectedHeaderButton.setText(groupInfo.description);
                        selectedHeaderButton.setTextOff(groupInfo.description);
                        selectedHeaderButton.setTextOn(groupInfo.description);

                        groupInfo.colourBar = statusText;

                    }catch (Exception ex) {
                        app.logError(lm + "vroot.post.run tbMyGroupPage.setText: ", ex, null);
                    }

                }
            });
            this.dateFormatter.currentTimestamp();
            groupHeader.renderDevices(resultSet);

        }catch (Exception ex){
            app.logError(lm,ex, null);
            result = false;
        }
        return result;
    }

    public void updateMyGroupHeader(){
        /// updates the header title, toggle buttons and icons for the current section state

        Object[] args = new Object[1];
        args[0] = "TabPageGroup";
        String lm = String.format("%s.setMyMobilityGroupHeader: ", args);
        try {

            // Without a main activity the header is left as it is.
            if (app.mainActivity == null) return;

            // An owner gets groupToggle and anyone else gets memberToggle. Both toggles are hidden
            // again a few lines below. The choice only decides which one is checked and used as
            // selectedHeaderButton.
            if (this.groupInfo.isOwner) {
                this.groupToggle.setVisibility(View.VISIBLE);
                this.memberToggle.setVisibility(View.GONE);
                this.selectedHeaderButton = this.groupToggle;
            } else {
                this.groupToggle.setVisibility(View.GONE);
                this.memberToggle.setVisibility(View.VISIBLE);
                this.selectedHeaderButton = this.memberToggle;
            }

            this.selectedHeaderButton.setChecked(true);
            this.memberToggle.setVisibility(View.GONE);
            this.groupToggle.setVisibility(View.GONE);

            this.groupToggle.setText(this.groupInfo.description);
            this.groupToggle.setTextOn(this.groupInfo.description);
            this.groupToggle.setTextOff(this.groupInfo.description);

            this.memberToggle.setText(this.groupInfo.description);
            this.memberToggle.setTextOn(this.groupInfo.description);
            this.memberToggle.setTextOff(this.groupInfo.description);

            this.selectedHeaderButton.setText(this.groupInfo.description);
            this.selectedHeaderButton.setTextOff(this.groupInfo.description);
            this.selectedHeaderButton.setTextOn(this.groupInfo.description);

            GroupPageHolder.SectionState sectionState = null;
            if (groupHeader != null) {

                sectionState = groupHeader.currentSectionState();
                int showScanTag;
                int showBodyTag;

                // With no open section, both layouts go back to the visibility stored in their
                // tags. Those tags must hold Integer visibility values. Anything else makes the
                // cast throw, and the catch then skips the rest of the header.
                if (sectionState == null) {
                    showScanTag = (int) this.groupHeader.scanLayout.getTag();
                    showBodyTag = (int) this.groupHeader.bodyLayout.getTag();
                } else {
                    showScanTag = View.GONE;
                    showBodyTag = View.GONE;
                }

                this.groupHeader.scanLayout.setVisibility(showScanTag);
                this.groupHeader.bodyLayout.setVisibility(showBodyTag);
            }

            // The icon size is 32dp in pixels; for example, 96px at density 3.
            int size = (int) (app.displayMetrics.density * 32.0F);

            /// the group icon is drawn from the group's three colours
            groupInfo.icon = app.imageHelper.getGroupIconDrawable(groupInfo.groupRow.colour1,
                    groupInfo.groupRow.colour2, groupInfo.groupRow.colour3, size,
                    groupInfo.isOwner
                            ? R.drawable.house1_24
                            : R.drawable.house2_24);

            applyHeaderIcon(this.groupIcon, this.groupInfo.icon);

            if (sectionState != null) {
                String s = String.format("%s\n%s", groupInfo.description, sectionState.title);
                this.selectedHeaderButton.setVisibility(View.GONE);
                this.buttonRow.setVisibility(View.VISIBLE);
                applyHeaderIcon(this.groupTitleLabel, sectionState.icon);
                this.groupTitleLabel.setText(s);
                this.applyHeaderStyle(this.groupIcon, true, app.imageHelper.settingsDrawable);
                this.groupIcon.setVisibility(View.VISIBLE);
                this.groupTitleLabel.setVisibility(View.VISIBLE);

                // A hidden section shows only the off badge. A visible section shows the on badge
                // only when it is enabled.
                if (sectionState.hidden) {
                    this.groupBadgeOn.setVisibility(View.GONE);
                    this.groupBadgeOff.setVisibility(View.VISIBLE);
                } else {
                    if (sectionState.enabled) {
                        this.groupBadgeOn.setVisibility(View.VISIBLE);
                    } else {
                        this.groupBadgeOn.setVisibility(View.GONE);
                    }
                    this.groupBadgeOff.setVisibility(View.GONE);
                }

                // Once the app is loaded, the button row gets the highlighted panel and the close
                // tip is shown.
                if (app.isLoaded) {
                    app.imageHelper.setViewBackground(this.buttonRow, app.imageHelper.panelRoundAlphaMidHighlight);
                    this.closeTipText.setVisibility(View.VISIBLE);

                } else {
                    app.imageHelper.setViewBackground(this.buttonRow, app.imageHelper.panelRoundAlphaMid);
                    this.closeTipText.setVisibility(View.GONE);
                }

            } else {
                this.groupTitleLabel.setText(groupInfo.description);
                this.applyHeaderStyle(this.groupIcon, false, app.imageHelper.settingsDrawable);
                applyHeaderIcon(this.groupTitleLabel, null);
                this.selectedHeaderButton.setVisibility(View.GONE);
                this.buttonRow.setVisibility(View.VISIBLE);
                this.groupIcon.setVisibility(View.VISIBLE);
                this.groupTitleLabel.setVisibility(View.VISIBLE);

                this.groupBadgeOn.setVisibility(View.GONE);
                this.groupBadgeOff.setVisibility(View.GONE);
                this.closeTipText.setVisibility(View.GONE);

                app.imageHelper.setViewBackground(this.buttonRow, app.imageHelper.panelRoundAlphaMid);

            }


        }catch (Exception ex){
            app.logError(lm,ex, null);
        }
    }

}
