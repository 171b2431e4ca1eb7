package com.torrenia.mobility.levmobility;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.torrenia.mobility.trustedelderlycare.R;

/**
 * Holds the views of the task edit dialog and fills them from task plus the two places loaded for
 * it, fromPlace and endGeofence.
 */
public class EditTaskDialog {

    public LinearLayout section2Area2;
    public TextView doublePromptText;
    public LinearLayout durationRowLinear;
    public EditText doublePromptEdit;
    public TextView startDateText;
    public LinearLayout photoEditLayout;
    public EditText colorEdit;
    public EditText descriptionField;
    public LinearLayout repeatRowLinear;
    public ToggleButton doubleSmsToggle;
    public LinearLayout attachmentRow;
    public LinearLayout longEditLayout;
    public ToggleButton fromPlaceToggle;
    public LinearLayout contactRowLinear;
    public TextView fromPlacePromptText;
    public LinearLayout addressRowLinear;
    public EditText fromPlacePromptEdit;
    public LinearLayout placeRowLinear;
    public EditText fromPlaceSmsFormatEdit;
    public LinearLayout estCompleteEditLayout;
    public ToggleButton dayOffToggle;
    public TextView deleteText;
    public LinearLayout completeEditLayout;
    public ToggleButton section11Toggle;
    public TextView deleteHint;
    public TextView allDayLabelText;
    public ImageView infoPhotoImage;
    public ToggleButton cancelToggle;
    public EditText contactText;
    public ImageView infoPaintImage;
    public TextView cancelPromptText;
    public EditText addressText;
    public TextView subjectLabelText;
    public EditText cancelPromptEdit;
    public ToggleButton repeatOffToggle;
    public EditText nameInput;
    public EditText cancelSmsFormatEdit;
    public ToggleButton estCompleteToggle;
    public ResourceKit.LevAlertDialog buttonPanel;
    public ImageView emojiTileImage;
    public ToggleButton cancelSmsToggle;
    public TextView alarmLabelText;
    public ImageView emojiImage;
    public ToggleButton flagLocked;
    public EditText addressEdit;
    public ImageView tileIconImage;
    public TextView durationBoxText;
    public EditText noteEdit;
    public EditText priorityField;
    public ToggleButton estCompleteSmsToggle;
    public TextView actorLabel;
    public EditText dueDateField;
    public ToggleButton callOffToggle;
    public TextView actorInfoText;
    public ToggleButton flagArchived;
    public TextView completePromptText;
    public ImageView assigneeIcon;
    public ToggleButton dayOnToggle;
    public EditText alarmEdit;
    public TextView offsetRowBox_text;
    public EditText completeSmsFormatEdit;
    public TextView durationLabelView;
    public EditText contactField;
    public ToggleButton completeSmsToggle;
    public TextView debugOLabel;
    public EditText locationField;
    public LinearLayout enableScheduleEditLayout;
    public ToggleButton flagVibrate;
    public LinearLayout callRow;
    public ToggleButton flagNotify;
    public ToggleButton deleteToggle;
    public TextView photoToggleText;
    public ToggleButton disabledToggle;
    public EditText photoEdit;
    public ToggleButton flagBit5Toggle;
    public EditText locationEdit;
    public ToggleButton doOnceToggle;
    public ToggleButton callDialToggle;
    public ToggleButton callSendToggle;
    public ToggleButton dailyToggle;
    public LinearLayout fromPlaceLayout;
    public TextView photoPreviewText;
    public LinearLayout endGeofenceRow;
    public EditText hourField;
    public TextView durationLabelText;
    public EditText minuteField;
    public TextView endGeofenceIcon;
    public ToggleButton flagBackup;
    public ToggleButton fromPlaceTaskToggle;
    public TextView deleteTaskText;
    public LinearLayout cancelLayout;
    public ToggleButton allDayEditToggle;
    public ToggleButton endGeofenceToggle;
    public LinearLayout section2Area;
    public TextView countText;
    public TextView debugFLabel;
    public LinearLayout dayRowLinear;
    public EditText notesText;
    public TextView debugPLabel;
    public LinearLayout progress2EditLayout;
    public EditText photoSmsFormatEdit;
    public LinearLayout dailyRowLayout;
    public ToggleButton flagStarred;
    public LinearLayout allDayRowLayout;
    public ToggleButton durationToggle;
    public LinearLayout containerLayout;
    public LinearLayout reminderRowBox;
    public TextView reminderTextView;
    public LinearLayout sectionLayout;
    public LinearLayout flagHiddenLayout;
    public EditText noteField;
    public LinearLayout groupLayout;
    public LinearLayout favoriteRowLayout;
    public EditText callEdit;
    public LinearLayout panelLayout;
    public LinearLayout hiddenRowA;
    public ToggleButton flagTagged;
    public LinearLayout hiddenRowB;
    public ToggleButton flagHidden;
    public LinearLayout hiddenRowC;
    public TextView alarmTextView;
    public LinearLayout baseRowLayout;
    public EditText fromText;
    public LinearLayout addressRowBox;
    public EditText section8Extra;
    public LinearLayout footerPanel;
    public ToggleButton flagEncrypted;
    public ToggleButton optionToggle;
    public LinearLayout locationRowBox;
    public ToggleButton flagFavorite;
    /**
     * null means no place was loaded. The toggle then shows the select button text, stays
     * unchecked and uses the default geofence icon.
     */
    public BillingModule.PlaceTable.PlaceRow fromPlace = null;
    public BillingModule.PlaceTable.PlaceRow endGeofence = null;
    public Resources resources;
    public final Lev_ThisApplication app;
    public final ServiceHub.ClockSource formatter;
    public BillingModule.TaskTable.TaskRow task;

    /**
     * Pushes the current task into every view of the dialog. It also writes defaults back into the
     * task: fromPlaceId and endGeofenceId become 0 when null, and startTime is set when null.
     * Because only null fields are filled, calling it again leaves those values unchanged. task,
     * app, resources and all view fields must be set before the call.
     */
    public void renderTask() {

        String.format("%s.renderTask: ", "Dialog_EditTask");

        // Details
        nameInput.setText(task.name);
        nameInput.setEnabled(true);
        subjectLabelText.setText(task.id == null
                ? String.format(app.locale, "%s", resources.getString(R.string.tasks_new_task))
                : String.format(app.locale, "%s : %d", resources.getString(R.string.tasks_edit_task), task.id));

        // emoji, tile icon and assignee icon
        emojiTileImage.setImageDrawable(app.colorHelper.getDrawableEmojiTileIcon(task.emoji));
        emojiImage.setImageDrawable(app.colorHelper.getDrawableEmojiBlank(task.emoji));
        tileIconImage.setImageDrawable(app.colorHelper.getRoundedGroupIconFromEntity2(task));
        tileIconImage.setVisibility(View.VISIBLE);
        // The tile icon gets 1dp padding when the task has a photo and 6dp without one. The cast
        // truncates: at density 1.5 this gives 9px and 1px, because 1.5 rounds down.
        int tileIconPadding = (int) ((task.photoPath == null ? (6) : 1) * app.displayMetrics.density);
        tileIconImage.setPadding(tileIconPadding, tileIconPadding, tileIconPadding, tileIconPadding);

        if(task.actorName == null) {
            // set default actor name if not already set
            actorLabel.setText(resources.getString(app.isWaiting
                    ? R.string.task_actor_any_user : R.string.task_actor_any_member));
        } else {
            // Show assigned actor name
            actorLabel.setText(task.actorName);
        }
        assigneeIcon.setImageDrawable(app.colorHelper.getRoundedGroupIconFromEntity(task));
        assigneeIcon.setVisibility(View.VISIBLE);
        // Same sizing rule as the tile icon, keyed on assigneeRef instead of photoPath. At density
        // 2.0 that is 2px with an assignee and 12px without.
        int assigneeIconPadding = (int) ((task.assigneeRef != null ? 1 : 6) * app.displayMetrics.density);
        assigneeIcon.setPadding(assigneeIconPadding, assigneeIconPadding, assigneeIconPadding, assigneeIconPadding);

        if(task.actorInfo == null) {
            // set default actor name if not already set
            durationLabelView.setText(resources.getString(app.isWaiting
                    ? R.string.task_actor_any_user : R.string.task_actor_any_member));
        } else {
            // Show assigned actor name
            durationLabelView.setText(task.actorInfo);
        }
        // Nulls are swapped for "" because String.format would otherwise print the word "null"
        // after "$m = ".
        actorInfoText.setText(String.format(app.locale, "$m = %s\n$M = %s",
                task.actorName == null ? "" : task.actorName,
                task.actorSubject == null ? "" : task.actorSubject));
        // Same null-to-empty rule for the $o and $O lines.
        debugOLabel.setText(String.format(app.locale, "$o = %s\n$O = %s",
                task.actorInfo == null ? "" : task.actorInfo,
                task.actorNotes == null ? "" : task.actorNotes));
        fromPlaceLayout.setVisibility(View.VISIBLE);
        // Each row carries its toggle as a tag, so a handler given the row can reach the toggle.
        fromPlaceLayout.setTag(fromPlaceTaskToggle);
        endGeofenceRow.setVisibility(View.VISIBLE);
        endGeofenceRow.setTag(endGeofenceToggle);

        // The same label text is used for on, off and plain state, so the button reads the same
        // whether checked or not.
        String buttonText = resources.getString(R.string.btn_select);

        // if fromPlaceId == null, initialize to 0
        if(task.fromPlaceId == null) task.fromPlaceId = 0L;

        // Initialize toggle button properties
        int fromPlaceIconIndex = 0;
        if(fromPlace != null) {
            app.setPlaceLeftDrawable(fromPlaceTaskToggle, fromPlace.iconName);
            fromPlaceTaskToggle.setText(fromPlace.name);
            fromPlaceTaskToggle.setTextOn(fromPlace.name);
            fromPlaceTaskToggle.setTextOff(fromPlace.name);
            fromPlaceTaskToggle.setChecked(true);
            if(fromPlace.drawableIndex != null) {
                fromPlaceIconIndex = fromPlace.drawableIndex.intValue();
            }
        } else {
            app.setPlaceLeftDrawable(fromPlaceTaskToggle, "map_geofence_32");
            fromPlaceTaskToggle.setText(buttonText);
            fromPlaceTaskToggle.setTextOn(buttonText);
            fromPlaceTaskToggle.setTextOff(buttonText);
            fromPlaceTaskToggle.setChecked(false);
            if(task.fromPlaceId != 0L) {
                // the task has a fromPlaceId, but no place was loaded for it
            }
        }
        // The tag carries the loaded PlaceRow, or null when none was loaded. Code reading the
        // toggle's tag must handle both.
        fromPlaceTaskToggle.setTag(fromPlace);

        // Set icon based on drawable ID
        if (fromPlaceIconIndex < 0) fromPlaceIconIndex = 0;
        Drawable[] fromPlaceDrawables = app.colorHelper.panelDrawableSet2;

        if(fromPlaceIconIndex >= fromPlaceDrawables.length) fromPlaceIconIndex = 0;
        app.setBackgroundCompat(durationLabelText, fromPlaceDrawables[fromPlaceIconIndex]);

        // if endGeofenceId == null, initialize to 0
        if(task.endGeofenceId == null) task.endGeofenceId = 0L;

        // Initialize toggle button properties
        int endGeofenceIconIndex = 0;
        if(endGeofence != null) {
            app.setPlaceLeftDrawable(endGeofenceToggle, endGeofence.iconName);
            endGeofenceToggle.setText(endGeofence.name);
            endGeofenceToggle.setTextOn(endGeofence.name);
            endGeofenceToggle.setTextOff(endGeofence.name);
            endGeofenceToggle.setChecked(true);
            if(endGeofence.drawableIndex != null) {
                endGeofenceIconIndex = endGeofence.drawableIndex.intValue();
            }
        } else {
            app.setPlaceLeftDrawable(endGeofenceToggle, "map_geofence_32");
            endGeofenceToggle.setText(buttonText);
            endGeofenceToggle.setTextOn(buttonText);
            endGeofenceToggle.setTextOff(buttonText);
            endGeofenceToggle.setChecked(false);
            if(task.endGeofenceId != 0L) {
                // the task has an endGeofenceId, but no place was loaded for it
            }
        }
        endGeofenceToggle.setTag(endGeofence);

        // Set icon based on drawable ID
        if (endGeofenceIconIndex < 0) endGeofenceIconIndex = 0;
        Drawable[] endGeofenceDrawables = app.colorHelper.panelDrawableSet2;
        // Same clamp as for fromPlace: any out-of-range index uses drawable 0.
        if(endGeofenceIconIndex >= endGeofenceDrawables.length) endGeofenceIconIndex = 0;
        app.setBackgroundCompat(endGeofenceIcon, endGeofenceDrawables[endGeofenceIconIndex]);

        // Same null-to-empty rule for the $f, $F, $p and $P lines.
        debugFLabel.setText(String.format(app.locale, "$f = %s\n$F = %s", task.addressOne == null ? "" : task.addressOne, task.addressTwo == null ? "" : task.addressTwo));
        debugPLabel.setText(String.format(app.locale, "$p = %s\n$P = %s", task.contactOne == null ? "" : task.contactOne, task.contactTwo == null ? "" : task.contactTwo));

        // task flags
        long flagsValue = task.flags;
        // This is the only toggle read through noFlagsSetLong instead of hasAnyFlagLong. Whatever
        // writes the flags back must use the same sense for bit value 2.
        disabledToggle.setChecked(Lev_ThisApplication.noFlagsSetLong(flagsValue, 2L));
        app.setToggleIcon(disabledToggle);
        flagBit5Toggle.setChecked(Lev_ThisApplication.hasAnyFlagLong(flagsValue, 32L));
        app.setToggleIcon(flagBit5Toggle);
        doOnceToggle.setChecked(Lev_ThisApplication.hasAnyFlagLong(flagsValue, 64L));
        app.setToggleIcon(doOnceToggle);
        callSendToggle.setChecked(Lev_ThisApplication.hasAnyFlagLong(flagsValue, 128L));
        app.setToggleIcon(callSendToggle);
        cancelToggle.setChecked(Lev_ThisApplication.hasAnyFlagLong(flagsValue, 2048L));
        app.setToggleIcon(cancelToggle);
        flagLocked.setChecked(Lev_ThisApplication.hasAnyFlagLong(flagsValue, 4096L));
        app.setToggleIcon(flagLocked);
        dayOnToggle.setChecked(Lev_ThisApplication.hasAnyFlagLong(flagsValue, 32768L));
        app.setToggleIcon(dayOnToggle);
        flagNotify.setChecked(Lev_ThisApplication.hasAnyFlagLong(flagsValue, 65536L));
        app.setToggleIcon(flagNotify);
        dailyToggle.setChecked(Lev_ThisApplication.hasAnyFlagLong(flagsValue, 131072L));
        app.setToggleIcon(dailyToggle);
        allDayEditToggle.setChecked(Lev_ThisApplication.hasAnyFlagLong(flagsValue, 134217728L));
        app.setToggleIcon(allDayEditToggle);
        durationToggle.setChecked(Lev_ThisApplication.hasAnyFlagLong(flagsValue, 536870912L));
        app.setToggleIcon(durationToggle);
        // 2147483648 is 2^31. It needs the L suffix because it is one past Integer.MAX_VALUE, and
        // without it the literal does not compile.
        flagHidden.setChecked(Lev_ThisApplication.hasAnyFlagLong(flagsValue, 2147483648L));
        app.setToggleIcon(flagHidden);
        flagFavorite.setChecked(Lev_ThisApplication.hasAnyFlagLong(flagsValue, 1073741824L));
        app.setToggleIcon(flagFavorite);
        estCompleteToggle.setChecked(Lev_ThisApplication.hasAnyFlagLong(flagsValue, 524288L));
        app.setToggleIcon(estCompleteToggle);
        callOffToggle.setChecked(Lev_ThisApplication.hasAnyFlagLong(flagsValue, 262144L));
        app.setToggleIcon(callOffToggle);
        // The masks from here on are above bit 31, for example 2199023255552 = 2^41 and
        // 4611686018427387904 = 2^62. They only fit in a long, so flags, the literals and the
        // helper arguments must all stay long.
        cancelSmsToggle.setChecked(Lev_ThisApplication.hasAnyFlagLong(flagsValue, 2199023255552L));
        app.setToggleIcon(cancelSmsToggle);
        flagArchived.setChecked(Lev_ThisApplication.hasAnyFlagLong(flagsValue, 4398046511104L));
        app.setToggleIcon(flagArchived);
        flagVibrate.setChecked(Lev_ThisApplication.hasAnyFlagLong(flagsValue, 35184372088832L));
        app.setToggleIcon(flagVibrate);
        callDialToggle.setChecked(Lev_ThisApplication.hasAnyFlagLong(flagsValue, 70368744177664L));
        app.setToggleIcon(callDialToggle);
        flagBackup.setChecked(Lev_ThisApplication.hasAnyFlagLong(flagsValue, 140737488355328L));
        app.setToggleIcon(flagBackup);
        flagStarred.setChecked(Lev_ThisApplication.hasAnyFlagLong(flagsValue, 144115188075855872L));
        app.setToggleIcon(flagStarred);
        flagTagged.setChecked(Lev_ThisApplication.hasAnyFlagLong(flagsValue, 576460752303423488L));
        app.setToggleIcon(flagTagged);
        flagEncrypted.setChecked(Lev_ThisApplication.hasAnyFlagLong(flagsValue, 2305843009213693952L));
        app.setToggleIcon(flagEncrypted);
        doubleSmsToggle.setChecked(Lev_ThisApplication.hasAnyFlagLong(flagsValue, 1152921504606846976L));
        app.setToggleIcon(doubleSmsToggle);
        estCompleteSmsToggle.setChecked(Lev_ThisApplication.hasAnyFlagLong(flagsValue, 562949953421312L));
        app.setToggleIcon(estCompleteSmsToggle);
        completeSmsToggle.setChecked(Lev_ThisApplication.hasAnyFlagLong(flagsValue, 281474976710656L));
        app.setToggleIcon(completeSmsToggle);
        deleteToggle.setChecked(Lev_ThisApplication.hasAnyFlagLong(flagsValue, 4611686018427387904L));
        app.setToggleIcon(deleteToggle);

        // show the rows of the checked flags
        cancelLayout.setVisibility(toggleVisibility(cancelToggle));
        section2Area.setVisibility(toggleVisibility(flagLocked));
        dayRowLinear.setVisibility(toggleVisibility(dayOnToggle));
        progress2EditLayout.setVisibility(toggleVisibility(flagNotify));
        dailyRowLayout.setVisibility(toggleVisibility(dailyToggle));
        allDayRowLayout.setVisibility(toggleVisibility(allDayEditToggle));
        reminderRowBox.setVisibility(toggleVisibility(durationToggle));
        flagHiddenLayout.setVisibility(toggleVisibility(flagHidden));
        favoriteRowLayout.setVisibility(toggleVisibility(flagFavorite));
        // These three rows are hidden on every render, regardless of any flag.
        hiddenRowA.setVisibility(View.GONE);
        hiddenRowB.setVisibility(View.GONE);
        hiddenRowC.setVisibility(View.GONE);
        baseRowLayout.setVisibility(View.VISIBLE);

        // if Do Once and CallSend are not checked, hide the schedule edit row and callRow
        if((!doOnceToggle.isChecked()) && (!callSendToggle.isChecked())) {
            enableScheduleEditLayout.setVisibility(View.GONE);
            callRow.setVisibility(View.GONE);
        } else {
            enableScheduleEditLayout.setVisibility(View.VISIBLE);
            callRow.setVisibility(View.VISIBLE);
        }
        // default start time is one hour from now
        if(task.startTime == null) task.startTime = formatter.nowMillis() + 60L * 60L * 1000L;
        setDateProgress(task.startTime);
        setDurationProgress(task.endTime);
        renderTimeRange(task.startTime, task.endTime);

        // Each block below has the same shape. The main toggle shows its row and prompt field and
        // fills the value text. Its second toggle shows the extra field only while the main one is
        // checked. When the main toggle is off, all three stay GONE whatever the second flag says.
        // For example, bit 2^41 alone does not show cancelSmsFormatEdit unless bit 2048 is also
        // set.
        if(cancelToggle.isChecked()) {
            addressRowBox.setVisibility(View.VISIBLE);
            cancelPromptEdit.setVisibility(View.VISIBLE);
            cancelPromptText.setText(task.formatValue(task.cancelOffset));
            if(cancelSmsToggle.isChecked()) {
                cancelSmsFormatEdit.setVisibility(View.VISIBLE);
            } else {
                cancelSmsFormatEdit.setVisibility(View.GONE);
            }
        } else {
            addressRowBox.setVisibility(View.GONE);
            cancelPromptEdit.setVisibility(View.GONE);
            cancelSmsFormatEdit.setVisibility(View.GONE);
        }
        if (flagLocked.isChecked()){
            footerPanel.setVisibility(View.VISIBLE);
            priorityField.setVisibility(View.VISIBLE);
            durationBoxText.setText(task.formatValue(task.durationValue));
            if (flagArchived.isChecked()) {
                dueDateField.setVisibility(View.VISIBLE);
            } else {
                dueDateField.setVisibility(View.GONE);
            }
        } else {
            footerPanel.setVisibility(View.GONE);
            priorityField.setVisibility(View.GONE);
            dueDateField.setVisibility(View.GONE);
        }
        if(dayOnToggle.isChecked()) {
            locationRowBox.setVisibility(View.VISIBLE);
            contactField.setVisibility(View.VISIBLE);
            offsetRowBox_text.setText(task.formatValue(task.offsetValue));
            if(flagVibrate.isChecked()) {
                locationField.setVisibility(View.VISIBLE);
            } else {
                locationField.setVisibility(View.GONE);
            }
        } else {
            locationRowBox.setVisibility(View.GONE);
            contactField.setVisibility(View.GONE);
            locationField.setVisibility(View.GONE);
        }
        if(flagNotify.isChecked()) {
            section2Area2.setVisibility(View.VISIBLE);
            photoEdit.setVisibility(View.VISIBLE);
            photoToggleText.setText(task.formatValue(task.notifyValue));
            if(callDialToggle.isChecked()) {
                locationEdit.setVisibility(View.VISIBLE);
            } else {
                locationEdit.setVisibility(View.GONE);
            }
        } else {
            section2Area2.setVisibility(View.GONE);
            photoEdit.setVisibility(View.GONE);
            locationEdit.setVisibility(View.GONE);
        }
        if(dailyToggle.isChecked()) {
            durationRowLinear.setVisibility(View.VISIBLE);
            hourField.setVisibility(View.VISIBLE);
            photoPreviewText.setText(task.formatValue(task.dailyValue));
            if(flagBackup.isChecked()) {
                minuteField.setVisibility(View.VISIBLE);
            } else {
                minuteField.setVisibility(View.GONE);
            }
        } else {
            durationRowLinear.setVisibility(View.GONE);
            hourField.setVisibility(View.GONE);
            minuteField.setVisibility(View.GONE);
        }
        if(allDayEditToggle.isChecked()) {
            photoEditLayout.setVisibility(View.VISIBLE);
            notesText.setVisibility(View.VISIBLE);
            countText.setText(task.formatValue(task.countValue));
            if(flagStarred.isChecked()) {
                photoSmsFormatEdit.setVisibility(View.VISIBLE);
            } else {
                photoSmsFormatEdit.setVisibility(View.GONE);
            }
        } else {
            photoEditLayout.setVisibility(View.GONE);
            notesText.setVisibility(View.GONE);
            photoSmsFormatEdit.setVisibility(View.GONE);
        }
        if(durationToggle.isChecked()) {
            repeatRowLinear.setVisibility(View.VISIBLE);
            noteField.setVisibility(View.VISIBLE);
            reminderTextView.setText(task.formatValue(task.reminderValue));
            if(flagTagged.isChecked()) {
                callEdit.setVisibility(View.VISIBLE);
            } else {
                callEdit.setVisibility(View.GONE);
            }
        } else {
            repeatRowLinear.setVisibility(View.GONE);
            noteField.setVisibility(View.GONE);
            callEdit.setVisibility(View.GONE);
        }
        if(flagHidden.isChecked()) {
            longEditLayout.setVisibility(View.VISIBLE);
            fromText.setVisibility(View.VISIBLE);
            alarmTextView.setText(task.formatValue(task.hiddenValue));
            if(flagEncrypted.isChecked()) {
                section8Extra.setVisibility(View.VISIBLE);
            } else {
                section8Extra.setVisibility(View.GONE);
            }
        } else {
            longEditLayout.setVisibility(View.GONE);
            fromText.setVisibility(View.GONE);
            section8Extra.setVisibility(View.GONE);
        }
        if(flagFavorite.isChecked()) {
            contactRowLinear.setVisibility(View.VISIBLE);
            doublePromptEdit.setVisibility(View.VISIBLE);
            doublePromptText.setText(task.formatValue(task.favoriteValue));
            if(doubleSmsToggle.isChecked()) {
                colorEdit.setVisibility(View.VISIBLE);
            } else {
                colorEdit.setVisibility(View.GONE);
            }
        } else {
            contactRowLinear.setVisibility(View.GONE);
            doublePromptEdit.setVisibility(View.GONE);
            colorEdit.setVisibility(View.GONE);
        }
        // fromPlaceToggle, dayOffToggle, section11Toggle and repeatOffToggle are never set from
        // task.flags in this method. These two blocks follow whatever checked state those toggles
        // already hold.
        if(fromPlaceToggle.isChecked()) {
            addressRowLinear.setVisibility(View.VISIBLE);
            fromPlacePromptEdit.setVisibility(View.VISIBLE);
            fromPlacePromptText.setText(task.formatValue(task.durationValue));
            if(dayOffToggle.isChecked()) {
                fromPlaceSmsFormatEdit.setVisibility(View.VISIBLE);
            } else {
                fromPlaceSmsFormatEdit.setVisibility(View.GONE);
            }
        } else {
            addressRowLinear.setVisibility(View.GONE);
            fromPlacePromptEdit.setVisibility(View.GONE);
            fromPlaceSmsFormatEdit.setVisibility(View.GONE);
        }
        if(section11Toggle.isChecked()) {
            placeRowLinear.setVisibility(View.VISIBLE);
            contactText.setVisibility(View.VISIBLE);
            allDayLabelText.setText(task.formatValue(task.allDayValue));
            if(repeatOffToggle.isChecked()) {
                addressText.setVisibility(View.VISIBLE);
            } else {
                addressText.setVisibility(View.GONE);
            }
        } else {
            placeRowLinear.setVisibility(View.GONE);
            contactText.setVisibility(View.GONE);
            addressText.setVisibility(View.GONE);
        }
        if(estCompleteToggle.isChecked()) {
            estCompleteEditLayout.setVisibility(View.VISIBLE);
            addressEdit.setVisibility(View.VISIBLE);
            alarmLabelText.setText(task.formatValue(task.alarmValue));
            if(estCompleteSmsToggle.isChecked()) {
                noteEdit.setVisibility(View.VISIBLE);
            } else {
                noteEdit.setVisibility(View.GONE);
            }
        } else {
            estCompleteEditLayout.setVisibility(View.GONE);
            addressEdit.setVisibility(View.GONE);
            noteEdit.setVisibility(View.GONE);
        }
        if(callOffToggle.isChecked()) {
            completeEditLayout.setVisibility(View.VISIBLE);
            alarmEdit.setVisibility(View.VISIBLE);
            completePromptText.setText(task.formatValue(task.completeValue));
            if(completeSmsToggle.isChecked()) {
                completeSmsFormatEdit.setVisibility(View.VISIBLE);
            } else {
                completeSmsFormatEdit.setVisibility(View.GONE);
            }
        } else {
            completeEditLayout.setVisibility(View.GONE);
            alarmEdit.setVisibility(View.GONE);
            completeSmsFormatEdit.setVisibility(View.GONE);
        }

        // The description is kept as a String in the field's tag and restored from it here. A tag
        // of any other type makes the cast throw ClassCastException.
        descriptionField.setText((String) descriptionField.getTag()); // Restore saved text

        // Both image states are kept as String tags. The photo tag also controls whether the
        // attachment row is shown below.
        String infoDrawable = (String) infoPhotoImage.getTag();
        String infoDrawable2 = (String) infoPaintImage.getTag();

        // Both images are decoded at 186 x 186. The photo slot passes blankBitmap as its last
        // argument, while the paint slot passes null.
        infoPhotoImage.setImageBitmap(app.colorHelper.getBitmapFromBase64(
                infoDrawable,
                186,
                186,
                app.colorHelper.blankBitmap));

        infoPaintImage.setImageBitmap(app.colorHelper.getBitmapFromBase64(
                infoDrawable2,
                186,
                186,
                null));

        // The attachment row shows only when the photo tag is non-null and not the "DELETE"
        // marker. The paint image tag plays no part here.
        if((infoDrawable != null) && (!infoDrawable.equals("DELETE"))) {
            attachmentRow.setVisibility(View.VISIBLE);
        } else {
            attachmentRow.setVisibility(View.GONE);
        }

        deleteText.setVisibility(View.VISIBLE);
        deleteHint.setVisibility(View.VISIBLE);

        // Enable descriptionField
        descriptionField.setEnabled(true);
        startDateText.setText(task.formatValue(task.startDateValue));

        // primary affirmative button visibility
        int primaryButtonVisibility = (deleteToggle.isChecked()
                || task.id == null) ? View.GONE : View.VISIBLE;

        // set button visibility based on delete status
        buttonPanel.positiveButton.setVisibility(primaryButtonVisibility);
        deleteTaskText.setVisibility(primaryButtonVisibility);
    }
}
