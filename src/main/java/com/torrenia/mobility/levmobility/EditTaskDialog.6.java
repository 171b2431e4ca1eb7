package com.torrenia.mobility.levmobility;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.torrenia.mobility.trustedelderlycare.R;

import java.io.File;

/**
 * Builds and runs the dialog that edits one task. Every view is looked up once in showDialog and
 * kept in these fields. The click handlers read the fields when a click happens, not when the
 * handler is created, so a field may be assigned further down showDialog than the handler that
 * uses it.
 */
public class EditTaskDialog {
    public ToggleButton alarmToggle2;
    public LinearLayout actionProgress2EditRow;
    public TextView doublePromptText;
    public Button minusYearButton;
    public EditText endSmsEdit;
    public ToggleButton bccEnabledToggleHolder;
    public LinearLayout actionProgress3EditRow;
    public EditText doublePromptEdit;
    public Button plusYearButton;
    public TextView TaskInfoLabel;
    public LinearLayout photoEditLayout2;
    public EditText doubleSmsFormatEdit;
    public Button clearDatetimeButton;
    public EditText descriptionField;
    public LinearLayout actionStringEditRow;
    public ToggleButton doubleSmsToggle;
    public ToggleButton scheduleNightToggle;
    public LinearLayout photoEditLayout;
    public LinearLayout actionLongEditRow;
    public ToggleButton fromPlaceToggle;
    public ToggleButton morningToggle;
    public TextView deleteInfoPhotoText;
    public LinearLayout actionDoubleEditRow;
    public TextView fromPlacePromptText;
    public ToggleButton afternoonToggle;
    public TextView rotateButton;
    public LinearLayout actionFromPlaceEditRow;
    public EditText fromPlacePromptEdit;
    public ToggleButton eveningToggle;
    public TextView cropButtonView;
    public LinearLayout actionToPlaceEditRow;
    public EditText fromPlaceSmsFormatEdit;
    public ToggleButton nowToggle;
    public TextView paintButtonView;
    public LinearLayout estCompleteEditLayout2;
    public ToggleButton fromPlaceSmsToggle;
    public TextView dateAdjustInfoText;
    public TextView takePhotoView;
    public LinearLayout completeEditLayout2;
    public ToggleButton toPlaceToggle;
    public Button minusButton;
    public TextView fromGalleryView;
    public ToggleButton allDayToggle;
    public TextView toPlacePromptText;
    public Button plusButton;
    /**
     * Midnight at the start of today, set in showDialog. It always starts equal to dayStartMillis.
     */
    public long baseMillis;
    public ImageView infoPhotoImage;
    public ToggleButton cancelToggle;
    public EditText toPlacePromptEdit;
    public SeekBar dateAdjustSeekBar;
    /**
     * The weekday labels and the night, morning, afternoon and evening starts are offsets from
     * this value.
     */
    public long dayStartMillis;
    public ImageView infoPaintImage;
    public TextView cancelPromptText;
    public EditText toPlaceSmsFormatEdit;
    public TextView durationText;
    public TextView section8Extra;
    public EditText cancelPromptEdit;
    public ToggleButton toPlaceSmsToggle;
    public Button durationMinusButton;
    public EditText nameInput;
    public EditText cancelSmsFormatEdit;
    public ToggleButton estCompleteToggle;
    public Button durationPlusButton;
    public ui.DialogHolder dialogHolder;
    public ImageView emojiTileImage;
    public ToggleButton cancelSmsToggle;
    public TextView estCompletePromptText;
    public SeekBar durationSeekBar;
    public ImageView emojiImage;
    public ToggleButton startToggle;
    public EditText estCompletePromptEdit;
    public LinearLayout lateArriveLayout;
    public ImageView taskActorMemberImage;
    public TextView startPromptText;
    public EditText estCompleteSmsFormatEdit;
    public ToggleButton lateArriveToggle;
    public TextView actorLabel;
    public EditText startPromptEdit;
    public ToggleButton estCompleteSmsToggle;
    public LinearLayout lateArriveDetailLayout;
    public TextView actorInfoText;
    public EditText startSmsFormatEdit;
    public ToggleButton completeToggle;
    public EditText lateArriveEdit;
    public TextView actorExplainText;
    public ToggleButton startSmsToggle;
    public TextView completePromptText;
    public RadioButton lateRadio1;
    public ImageView assigneeIcon;
    public ToggleButton progress1Toggle;
    public EditText completePromptEdit;
    public RadioButton lateRadio2;
    public TextView acteeExplainText;
    public TextView progress1PromptText;
    public EditText completeSmsFormatEdit;
    public RadioButton lateRadio3;
    public TextView addressLabel;
    public EditText progress1PromptEdit;
    public ToggleButton completeSmsToggle;
    public RadioButton lateRadio4;
    public TextView durationLabelView;
    public EditText progress1SmsFormatEdit;
    public LinearLayout enableScheduleEditLayout;
    public ToggleButton weekdayToggle0;
    public TextView dayLabelText;
    public ToggleButton progress1SmsToggle;
    public LinearLayout estimateToCompleteLayout;
    public ToggleButton weekdayToggle1;
    public ToggleButton addCustom1Toggle;
    public ToggleButton progress2Toggle;
    public ToggleButton deleteToggle;
    public ToggleButton weekdayToggle2;
    public ToggleButton addCustomAllToggle;
    public TextView progress2PromptText;
    public ToggleButton disabledToggle;
    public ToggleButton weekdayToggle3;
    public ToggleButton addPillToggle;
    public EditText progress2PromptEdit;
    public ToggleButton unscheduledToggle;
    public ToggleButton weekdayToggle4;
    public ToggleButton addAlarmToggle;
    public EditText progress2SmsFormatEdit;
    public ToggleButton doOnceToggle;
    public ToggleButton weekdayToggle5;
    public View editTaskTemplateView;
    public ToggleButton addQuestionToggle;
    public ToggleButton progress2SmsToggle;
    public ToggleButton dailyToggle;
    public ToggleButton weekdayToggle6;
    public TextView errorText;
    public ToggleButton addPatientDocumentToggle;
    public ToggleButton progress3Toggle;
    public LinearLayout fromPlaceLayout;
    public ToggleButton editModeToggle;
    public TextView promptText;
    public ToggleButton addPatientPrescribeToggle;
    public TextView progress3PromptText;
    public LinearLayout toPlaceLayout;
    public ToggleButton enableSmsToggle;
    public ProgressBar progressBar;
    public ToggleButton addSurvey1Toggle;
    public EditText progress3PromptEdit;
    public TextView fromPlaceColourText;
    public LinearLayout enabledSmsLayout;
    public TextView taskTitleText;
    public ToggleButton addSurvey2Toggle;
    public EditText progress3SmsFormatEdit;
    public TextView toPlaceColourText;
    public TextView txtNameForSms;
    public LinearLayout buttonRow;
    public ToggleButton addSurvey3Toggle;
    public ToggleButton progress3SmsToggle;
    public ToggleButton fromPlaceTaskToggle;
    public EditText phoneEditText;
    public String gotoTitle;
    public TextView deleteTaskText;
    public LinearLayout actionCancelRow;
    public ToggleButton photoToggle;
    public ToggleButton toPlaceTaskToggle;
    public LinearLayout searchLayout;
    public String gotoSubtitle;
    public TextView detailText;
    public LinearLayout actionStartRow;
    public TextView photoPromptText;
    public TextView fromPlaceInfoText;
    public TextView toPlaceSearchText;
    public String placeContactName;
    public ToggleButton keyboard2Toggle;
    public LinearLayout actionProgress1Row;
    public EditText photoPromptEdit;
    public TextView toPlaceInfoText;
    public TextView fromPlaceSearchText;
    public String placePhoneNumber;
    public ToggleButton keyboardToggle;
    public LinearLayout actionProgress2Row;
    public EditText photoSmsFormatEdit2;
    public LinearLayout smsConfigLayout;
    public ToggleButton sendStartSmsToggle;
    public String gotoNote;
    public LinearLayout editPanel;
    public LinearLayout actionProgress3Row;
    public ToggleButton photoSmsToggle;
    public LinearLayout satNavLayout;
    public EditText startSmsEdit;
    /**
     * Null when no ETA is set. The ETA toggle fills it from its tag, or with now plus one hour.
     */
    public Long etaMillis;
    public LinearLayout contactRow;
    public LinearLayout actionPhotoRow;
    public ToggleButton stringToggle;
    public LinearLayout etaLayout;
    public LinearLayout startSmsLayout;
    public LinearLayout addressRow;
    public LinearLayout actionStringRow;

    /**
     * Loads the task holder and the goto record into fields, builds the dialog, looks up and wires
     * every view, then picks the opening tab and fills in the values. Fields that the handlers use
     * must be assigned before showDialog returns, because clicks are only handled after that. task
     * must already be set when this runs, since many fields are filled straight from it.
     */
    public final void showDialog() {
        String methodTag = "Dialog_EditTask".concat(".showDialog: ");
        // context and resources are set first because nearly every step below reads them.
        resources = (context = ui.AppContext.context).getResources();
        // taskHolder is loaded before its gotoRecord is read below.
        taskHolder.load();
        // Formatting now as yyyy-MM-dd and parsing it back drops the time of day: 14:37 today
        // becomes 00:00 today. baseMillis and dayStartMillis both get that one value. The weekday
        // labels and the quick-time starts below are offsets from it.
        app.database.DateUtils dateUtils = this.formatter;
        // start of today, as local midnight
        baseMillis = dayStartMillis = dateUtils.parseDate(
                dateUtils.formatDate(dateUtils.nowMillis(), "yyyy-MM-dd", ""), "yyyy-MM-dd").getTime();
        int deleteVisibility = 0;
        changed = false;
        defaultLateArrivalSms = resources.getString(R.string.goto_default_sms_late_arrival);
        resources.getString(R.string.goto_default_sms_start_freetext);
        resources.getString(R.string.goto_default_sms_start_freetext_no_eta);
        defaultStartSms = resources.getString(R.string.goto_default_sms_start);
        resources.getString(R.string.goto_default_sms_start_no_eta);
        defaultNearSms = resources.getString(R.string.goto_default_sms_near);
        resources.getString(R.string.goto_default_sms_end_freetext);
        defaultEndSms = resources.getString(R.string.goto_default_sms_end);

        // The cast requires valueOr to yield a Long here. smsRecordId is read with longValue()
        // near the end, so it must not end up null.
        smsRecordId = ((Long) app.valueOr(taskHolder.gotoRecord.id, smsRecordId)).longValue();
        database.GotoRecord.MemberRow record = taskHolder.gotoRecord;
        gotoTitle = record.title;
        gotoSubtitle = record.subtitle;
        placeContactName = record.placeContactName;
        placePhoneNumber = record.placePhoneNumber;
        gotoNote = record.note;
        etaMillis = record.etaMillis;
        // A flag counts as on for any nonzero value. Each flag must be non-null, or longValue()
        // throws.
        lateAlertEnabled = record.lateAlertFlag.longValue() != 0L;
        // The default texts come from string resources, so they follow the device language.
        lateAlertDefaultText = defaultLateArrivalSms;
        record = taskHolder.gotoRecord;
        lateAlertText = record.lateAlertText;
        lateAlertMinutes = (Long) app.valueOr(record.lateAlertMinutes, lateAlertMinutes);
        smsEnabled = taskHolder.gotoRecord.smsEnabledFlag.longValue() != 0L;
        record = taskHolder.gotoRecord;
        smsContactName = record.smsContactName;
        smsPhoneNumber = (String) app.valueOr(record.smsPhoneNumber, smsPhoneNumber);
        sendStartSms = taskHolder.gotoRecord.startSmsFlag.longValue() != 0L;
        startSmsDefaultText = defaultStartSms;
        startSmsText = (String) app.valueOr(taskHolder.gotoRecord.startSmsText, startSmsText);
        sendNearSms = taskHolder.gotoRecord.nearSmsFlag.longValue() != 0L;
        nearSmsDefaultText = defaultNearSms;
        record = taskHolder.gotoRecord;
        nearSmsText = record.nearSmsText;
        nearSmsDistance = (Long) app.valueOr(record.nearSmsDistance, nearSmsDistance);
        sendEndSms = taskHolder.gotoRecord.endSmsFlag.longValue() != 0L;
        endSmsDefaultText = defaultEndSms;
        endSmsText = taskHolder.gotoRecord.endSmsText;

        ui.DialogHolder holder = new ui.DialogHolder(app.currentActivity, R.layout.dialog_edit_task_template);
        dialogHolder = holder;
        View objView = holder.contentView;
        androidx.appcompat.app.b_2.a_2 objBuilder = holder.builder;
        objBuilder.e(null);
        objBuilder.f(objView);
        objBuilder.d(null, null);
        objBuilder.b(null, null);
        objBuilder.c(null, null);
        holder.alertDialog = objBuilder.a();
        dialogHolder.show();
        editTaskTemplateView = (LinearLayout) objView.findViewById(R.id.llEditTaskTemplate);
        ui.DialogStyler.apply(dialogStyle, dialogHolder);
        dialogHolder.titleText.setSingleLine(false);
        dialogHolder.titleText.setTextSize(16.0F);
        dialogHolder.saveText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveClick();
            }
        });
        dialogHolder.deleteText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                deleteClick();
            }
        });
        dialogHolder.closeText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                closeClick();
            }
        });
        Lev_ThisApplication application = app;
        application.applyIcon(dialogHolder.closeText, application.imageHelper.closeIcon);
        // The text is cleared so the close control shows only its icon.
        dialogHolder.closeText.setText("");
        ((TextView) objView.findViewById(R.id.txtSelectGotoPlace)).setVisibility(View.GONE);
        errorText = (TextView) objView.findViewById(R.id.txtError);
        errorText.setVisibility(View.GONE);
        promptText = (TextView) objView.findViewById(R.id.txtPrompt);
        promptText.setVisibility(View.GONE);
        progressBar = (ProgressBar) objView.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        taskTitleText = (TextView) objView.findViewById(R.id.tvTitleText);
        setInfoText(null);

        ((LinearLayout) objView.findViewById(R.id.llTitleRow)).setOnClickListener(new View.OnClickListener() {
            // Tapping the title row closes the dialog, the same as the close control.
            public void onClick(View v) {
                closeClick();
            }
        });
        buttonRow = (LinearLayout) objView.findViewById(R.id.llTopRow);
        deleteTaskText = (TextView) objView.findViewById(R.id.txtDeleteTask);
        deleteTaskText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The error line is cleared before delete or save, so only an error from that
                // action can show.
                errorText.setVisibility(View.GONE);
                deleteClick();
            }
        });
        deleteTaskText.setVisibility(View.GONE);
        detailText = (TextView) objView.findViewById(R.id.txtSave);
        detailText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                errorText.setVisibility(View.GONE);
                saveClick();
            }
        });
        detailText.setVisibility(View.VISIBLE);
        keyboard2Toggle = (ToggleButton) objView.findViewById(R.id.tbKeyboard2);
        keyboard2Toggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The toggle resets to unchecked, so it acts as a push button that hides the
                // keyboard and clears the error line.
                keyboard2Toggle.setChecked(false);
                hideSoftKeyboard();
                errorText.setVisibility(View.GONE);
            }
        });
        keyboard2Toggle.setVisibility(View.GONE);
        keyboard2Toggle.setChecked(false);
        keyboardToggle = (ToggleButton) objView.findViewById(R.id.tbKeyboard);
        keyboardToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                keyboardToggle.setChecked(false);
                hideSoftKeyboard();
                errorText.setVisibility(View.GONE);
            }
        });
        keyboardToggle.setVisibility(View.GONE);
        keyboardToggle.setChecked(false);

        editPanel = (LinearLayout) objView.findViewById(R.id.llTaskTemplateEdit);
        editPanel.setVisibility(View.VISIBLE);
        ((LinearLayout) objView.findViewById(R.id.llTaskTabs)).setVisibility(View.VISIBLE);
        contactRow = (LinearLayout) objView.findViewById(R.id.llTaskTabTask);
        contactRow.setVisibility(View.GONE);
        contactRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // applyFieldChanges always runs before renderTask in this dialog, so the render
                // works from the values currently in the fields.
                applyFieldChanges();
                renderTask();
            }
        });
        addressRow = (LinearLayout) objView.findViewById(R.id.llTaskTabPeople);
        addressRow.setVisibility(View.GONE);
        repeatOnRow = (LinearLayout) objView.findViewById(R.id.llTaskTabActions);
        repeatOnRow.setVisibility(View.GONE);
        repeatOnRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                applyFieldChanges();
                renderTask();
            }
        });
        contentPanel = (LinearLayout) objView.findViewById(R.id.llTaskTabSchedule);
        contentPanel.setVisibility(View.GONE);
        durationLayout = (LinearLayout) objView.findViewById(R.id.llTaskTabPlaces);
        durationLayout.setVisibility(View.GONE);
        panelSix = (LinearLayout) objView.findViewById(R.id.llTaskTabMore);
        panelSix.setVisibility(View.GONE);

        photoOnToggle = (ToggleButton) objView.findViewById(R.id.tbTaskTabTask);
        photoOnToggle.setChecked(false);
        // Every tab toggle opens unchecked and passes itself to selectCategory.
        photoOnToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectCategory((ToggleButton) v);
            }
        });
        notifyOnToggle = (ToggleButton) objView.findViewById(R.id.tbTaskTabSchedule);
        notifyOnToggle.setChecked(false);
        notifyOnToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectCategory((ToggleButton) v);
            }
        });
        photoOffToggle = (ToggleButton) objView.findViewById(R.id.tbTaskTabPeople);
        photoOffToggle.setChecked(false);
        photoOffToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectCategory((ToggleButton) v);
            }
        });
        flagDeleted = (ToggleButton) objView.findViewById(R.id.tbTaskTabActions);
        flagDeleted.setChecked(false);
        flagDeleted.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectCategory((ToggleButton) v);
            }
        });
        notifyOffToggle = (ToggleButton) objView.findViewById(R.id.tbTaskTabPlaces);
        notifyOffToggle.setChecked(false);
        notifyOffToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectCategory((ToggleButton) v);
            }
        });
        alarmToggle2 = (ToggleButton) objView.findViewById(R.id.tbTaskTabMore);
        alarmToggle2.setChecked(false);
        alarmToggle2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectCategory((ToggleButton) v);
            }
        });
        bccEnabledToggleHolder = (ToggleButton) objView.findViewById(R.id.tbTaskTabSMS);
        bccEnabledToggleHolder.setChecked(false);
        bccEnabledToggleHolder.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectCategory((ToggleButton) v);
            }
        });

        nameInput = (EditText) objView.findViewById(R.id.editTaskName);
        nameInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                int visibility;
                // The save controls appear only while the name is non-empty, so a task without a
                // name has no save control here.
                if (s.length() > 0) {
                    visibility = View.VISIBLE;
                    dialogHolder.saveText.setVisibility(View.VISIBLE);
                } else {
                    visibility = View.GONE;
                    dialogHolder.saveText.setVisibility(View.GONE);
                }
                detailText.setVisibility(visibility);
                setInfoText(s.toString());
                // Any change, including a setText from code, marks the dialog as changed.
                changed = true;
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        section8Extra = (TextView) objView.findViewById(R.id.tvTaskTemplateInfo);
        ((LinearLayout) objView.findViewById(R.id.llTaskInfo)).setVisibility(app.simpleMode ? View.GONE : View.VISIBLE);
        TaskInfoLabel = (TextView) objView.findViewById(R.id.tvTaskInfoText);
        descriptionField = (EditText) objView.findViewById(R.id.editTaskInfoText);
        descriptionField.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });
        ((LinearLayout) objView.findViewById(R.id.llTaskInfoImage)).setVisibility(app.simpleMode ? View.GONE : View.VISIBLE);
        photoEditLayout = (LinearLayout) objView.findViewById(R.id.llTaskInfoImageContent);
        photoEditLayout.setVisibility(View.GONE);
        deleteInfoPhotoText = (TextView) objView.findViewById(R.id.txtDeleteTaskInfoPhoto);
        deleteInfoPhotoText.setVisibility(View.VISIBLE);
        deleteInfoPhotoText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clearPhotoRunnable.run();
            }
        });
        rotateButton = (TextView) objView.findViewById(R.id.txtTaskInfoRotate);
        rotateButton.setVisibility(View.VISIBLE);
        rotateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The photo and the paint layer turn by the same 90 degrees, so the drawing stays
                // lined up with the picture.
                rotateTaskImage(photoImage, 90, false);
                rotateTaskImage(paintImage, 90, true);
            }
        });
        cropButtonView = (TextView) objView.findViewById(R.id.txtTaskInfoImageCrop);
        cropButtonView.setVisibility(View.VISIBLE);
        cropButtonView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String.format("%s.txtEditImageCrop.onClick: ", "Dialog_EditTask");
                Intent intent = new Intent(context, LevActivityFrag_EditImage.class);
                // The base64 photo and paint layer are passed through app.imageHelper, not as
                // Intent extras, which keeps them clear of the Binder transaction size limit. Both
                // must be set before startActivity, so they match the images shown now.
                app.imageHelper.imageString64 = app.imageHelper.toBase64(photoImage);
                app.imageHelper.paintString64 = app.imageHelper.toBase64(paintImage);
                // The crop and paint handlers differ only in EditMode; the other extras are the
                // same in both.
                intent.putExtra("EditMode", "crop");
                intent.putExtra("EditTaskInfoImage", "true");
                intent.putExtra("ImageString64", "Use LTA.IH.ImageString64");
                intent.putExtra("PaintString64", "Use LTA.IH.PaintString64");
                app.currentActivity.startActivity(intent);
            }
        });
        paintButtonView = (TextView) objView.findViewById(R.id.txtTaskInfoImagePaint);
        paintButtonView.setVisibility(View.VISIBLE);
        paintButtonView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String.format("%s.txtEditImagePaint.onClick: ", "Dialog_EditTask");
                Intent intent = new Intent(context, LevActivityFrag_EditImage.class);
                app.imageHelper.imageString64 = app.imageHelper.toBase64(photoImage);
                app.imageHelper.paintString64 = app.imageHelper.toBase64(paintImage);
                intent.putExtra("EditMode", "paint");
                intent.putExtra("EditTaskInfoImage", "true");
                intent.putExtra("ImageString64", "Use LTA.IH.ImageString64");
                intent.putExtra("PaintString64", "Use LTA.IH.PaintString64");
                app.currentActivity.startActivity(intent);
            }
        });
        takePhotoView = (TextView) objView.findViewById(R.id.txtTakeTaskInfoPhoto);
        takePhotoView.setVisibility(View.VISIBLE);
        takePhotoView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Object[] formatArgs = new Object[1];
                boolean granted = false;
                formatArgs[0] = "Dialog_EditTask";
                String logTag = String.format("%s.txtTakePhoto.setOnClickListener.onClick: ", formatArgs);
                // Pending field edits are copied into task before the permission prompt or the
                // camera opens.
                applyFieldChanges();
                try {
                    int sdkInt = Build.VERSION.SDK_INT;
                    // Runtime permissions exist only from API 23. Below that the prompt is never
                    // considered and granted is set directly.
                    if (sdkInt >= 23 && w.a_2.a(context, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
                        String message = resources.getString(R.string.yesno_permission_required_for_photo);
                        new YesNoCancelDialog(resources.getString(R.string.yesno_permissions),
                                null, message, null,
                                resources.getString(R.string.btn_grant), null,
                                resources.getString(R.string.btn_cancel),
                                storagePermissionRunnable, null, null, app.currentActivity, null);
                    } else {
                        // When the prompt opens instead, granted stays false and the camera is not
                        // started on this click. Nothing in this handler retries after the user
                        // grants.
                        granted = true;
                    }
                    if (granted) {
                        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                        Lev_ThisApplication launcher;
                        // Below API 29 the photo goes to a file path. From 29, with scoped
                        // storage, a content Uri is used instead. On either path, a null from the
                        // helper ends the click without launching the camera.
                        if (sdkInt < 29) {
                            // The path or Uri is kept on task because, when "output" is set, the
                            // camera writes the picture there rather than returning it in the
                            // result.
                            task.photoPath = app.imageHelper.createImageFilePath(task.taskId, "TaskInfo");
                            if (task.photoPath == null) {
                                return;
                            }
                            intent.putExtra("output", Uri.fromFile(new File(task.photoPath)));
                            intent.putExtra("android.intent.extra.screenOrientation", 1);
                            launcher = app;
                        } else {
                            task.photoUri = app.imageHelper.createImageUri(task.taskId, "TaskInfo");
                            Uri uri = task.photoUri;
                            if (uri == null) {
                                return;
                            }
                            intent.putExtra("output", uri);
                            launcher = app;
                        }
                        // The result comes back to the current activity under request code 106, so
                        // the code handling it there must use the same number.
                        launcher.currentActivity.startActivityForResult(intent, 106);
                    }
                } catch (Exception e) {
                    // Any failure is logged under this handler's own tag, and the click ends
                    // without a camera.
                    app.logException(logTag, e, null);
                }
            }
        });
        fromGalleryView = (TextView) objView.findViewById(R.id.txtTaskInfoFromGallery);
        fromGalleryView.setVisibility(View.VISIBLE);
        fromGalleryView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                applyFieldChanges();
                try {
                    boolean granted;
                    if (Build.VERSION.SDK_INT >= 23
                            && w.a_2.a(context, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
                        granted = false;
                        String message = resources.getString(R.string.yesno_permission_required_for_gallery);
                        new YesNoCancelDialog(resources.getString(R.string.yesno_permissions),
                                null, message, null,
                                resources.getString(R.string.btn_grant), null,
                                resources.getString(R.string.btn_cancel),
                                storagePermissionRunnable, null, null, app.currentActivity, null);
                    } else {
                        granted = true;
                    }
                    if (granted) {
                        Intent intent = new Intent("android.intent.action.PICK",
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        // resolveActivity returns null when no installed app handles the pick, and
                        // the click then does nothing.
                        if (intent.resolveActivity(app.currentActivity.getPackageManager()) != null) {
                            // The gallery result comes back to the current activity under request
                            // code 156.
                            app.currentActivity.startActivityForResult(intent, 156);
                        }
                    }
                } catch (Exception e) {
                    // Failures here are logged under the showDialog tag, not a tag of this
                    // handler's own.
                    app.logException(methodTag, e, null);
                }
            }
        });
        infoPaintImage = (ImageView) objView.findViewById(R.id.imgTaskInfoPaint);
        infoPaintImage.setVisibility(View.VISIBLE);
        infoPhotoImage = (ImageView) objView.findViewById(R.id.imgTaskInfoPhoto);
        infoPhotoImage.setVisibility(View.VISIBLE);
        infoPhotoImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Tapping the photo does exactly what the rotate button does.
                rotateButton.performClick();
            }
        });

        ((RelativeLayout) objView.findViewById(R.id.rlTaskIcon)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                applyFieldChanges();
                new EmojiSelectDialog(null, taskHolder, task);
                renderTask();
            }
        });
        emojiTileImage = (ImageView) objView.findViewById(R.id.imgEmojiTile);
        emojiImage = (ImageView) objView.findViewById(R.id.imgEmoji);

        taskActorMemberImage = (ImageView) objView.findViewById(R.id.imgTaskActorMember);
        taskActorMemberImage.setVisibility(View.VISIBLE);
        actorLabel = (TextView) objView.findViewById(R.id.txtTaskActorLabel);
        actorInfoText = (TextView) objView.findViewById(R.id.txtTaskActorMember);
        ((RelativeLayout) objView.findViewById(R.id.rlTaskActorMember)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                applyFieldChanges();
                new SelectMemberDialog(taskHolder, app.currentActivity, false, true, false, false);
            }
        });
        actorExplainText = (TextView) objView.findViewById(R.id.tvTaskActorInfo);
        actorExplainText.setVisibility(View.VISIBLE);

        assigneeIcon = (ImageView) objView.findViewById(R.id.imgTaskObjectMember);
        assigneeIcon.setVisibility(View.VISIBLE);
        acteeExplainText = (TextView) objView.findViewById(R.id.txtTaskObjectLabel);
        addressLabel = (TextView) objView.findViewById(R.id.txtTaskObjectMember);
        ((RelativeLayout) objView.findViewById(R.id.rlTaskObjectMember)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                applyFieldChanges();
                new SelectMemberDialog(taskHolder, app.currentActivity, false, false, true, false);
            }
        });
        durationLabelView = (TextView) objView.findViewById(R.id.tvTaskObjectInfo);
        durationLabelView.setVisibility(View.VISIBLE);
        dayLabelText = (TextView) objView.findViewById(R.id.txtTaskPresetSelected);

        ((LinearLayout) objView.findViewById(R.id.llTaskPresetsGeneral)).setVisibility(View.GONE);
        ((TextView) objView.findViewById(R.id.txtTaskPresetLabel)).setVisibility(View.VISIBLE);

        addCustom1Toggle = (ToggleButton) objView.findViewById(R.id.tbTasksAddTaskCustom1);
        addCustom1Toggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each preset returns the task to use from now on. That result replaces task, and
                // then the preset buttons are refreshed.
                task = app.taskPresets.applyCustom1(taskHolder, task);
                refreshPresets();
            }
        });
        addCustomAllToggle = (ToggleButton) objView.findViewById(R.id.tbTasksAddTaskCustomAll);
        addCustomAllToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                task = app.taskPresets.applyCustomAll(taskHolder, task);
                refreshPresets();
            }
        });
        addPillToggle = (ToggleButton) objView.findViewById(R.id.tbTasksAddTaskPill);
        addPillToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                task = app.taskPresets.applyPill(taskHolder, task);
                refreshPresets();
            }
        });
        addAlarmToggle = (ToggleButton) objView.findViewById(R.id.tbTasksAddTaskAlarmClock);
        addAlarmToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                task = app.taskPresets.applyAlarmClock(taskHolder, task);
                refreshPresets();
            }
        });
        addQuestionToggle = (ToggleButton) objView.findViewById(R.id.tbTasksAddTaskQuestion);
        addQuestionToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                task = app.taskPresets.applyQuestion(taskHolder, task);
                refreshPresets();
            }
        });

        ((LinearLayout) objView.findViewById(R.id.llTaskPresetsPatient)).setVisibility(View.GONE);
        TextView presetLabelPatient = (TextView) objView.findViewById(R.id.txtTaskPresetLabelPatient);
        addPatientDocumentToggle = (ToggleButton) objView.findViewById(R.id.tbTasksAddTaskPatientDocument);
        addPatientDocumentToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                task = app.taskPresets.applyPatientDocument(taskHolder, task);
                refreshPresets();
            }
        });
        addPatientPrescribeToggle = (ToggleButton) objView.findViewById(R.id.tbTasksAddTaskPatientPrescribe);
        addPatientPrescribeToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                task = app.taskPresets.applyPatientPrescribe(taskHolder, task);
                refreshPresets();
            }
        });
        addSurvey1Toggle = (ToggleButton) objView.findViewById(R.id.tbTasksAddTaskPatientSurvey1);
        addSurvey1Toggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                task = app.taskPresets.applySurvey1(taskHolder, task);
                refreshPresets();
            }
        });
        addSurvey2Toggle = (ToggleButton) objView.findViewById(R.id.tbTasksAddTaskPatientSurvey2);
        addSurvey2Toggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                task = app.taskPresets.applySurvey2(taskHolder, task);
                refreshPresets();
            }
        });
        addSurvey3Toggle = (ToggleButton) objView.findViewById(R.id.tbTasksAddTaskPatientSurvey3);
        addSurvey3Toggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                task = app.taskPresets.applySurvey3(taskHolder, task);
                refreshPresets();
            }
        });

        ((ToggleButton) objView.findViewById(R.id.tbActionRefreshActions)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((ToggleButton) v).setChecked(false);
                applyFieldChanges();
                renderTask();
            }
        });
        allDayToggle = (ToggleButton) objView.findViewById(R.id.tbActionShowAllActions);
        allDayToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.updateToggle((ToggleButton) v);
                applyFieldChanges();
                renderTask();
            }
        });
        app.setToggle(allDayToggle, false);

        actionCancelRow = (LinearLayout) objView.findViewById(R.id.llActionCancel);
        actionCancelRow.setVisibility(View.GONE);
        actionCancelEditRow = (LinearLayout) objView.findViewById(R.id.llActionCancelEdit);
        actionCancelEditRow.setVisibility(View.GONE);
        actionStartRow = (LinearLayout) objView.findViewById(R.id.llActionStart);
        actionStartRow.setVisibility(View.GONE);
        actionStartEditRow = (LinearLayout) objView.findViewById(R.id.llActionStartEdit);
        actionStartEditRow.setVisibility(View.GONE);
        actionProgress1Row = (LinearLayout) objView.findViewById(R.id.llActionProgress1);
        actionProgress1Row.setVisibility(View.GONE);
        actionProgress1EditRow = (LinearLayout) objView.findViewById(R.id.llActionProgress1Edit);
        actionProgress1EditRow.setVisibility(View.GONE);
        actionProgress2Row = (LinearLayout) objView.findViewById(R.id.llActionProgress2);
        actionProgress2Row.setVisibility(View.GONE);
        actionProgress2EditRow = (LinearLayout) objView.findViewById(R.id.llActionProgress2Edit);
        actionProgress2EditRow.setVisibility(View.GONE);
        actionProgress3Row = (LinearLayout) objView.findViewById(R.id.llActionProgress3);
        actionProgress3Row.setVisibility(View.GONE);
        actionProgress3EditRow = (LinearLayout) objView.findViewById(R.id.llActionProgress3Edit);
        actionProgress3EditRow.setVisibility(View.GONE);
        actionPhotoRow = (LinearLayout) objView.findViewById(R.id.llActionPhoto);
        actionPhotoRow.setVisibility(View.GONE);
        photoEditLayout2 = (LinearLayout) objView.findViewById(R.id.llActionPhotoEdit);
        photoEditLayout2.setVisibility(View.GONE);
        actionStringRow = (LinearLayout) objView.findViewById(R.id.llActionString);
        actionStringRow.setVisibility(View.GONE);
        actionStringEditRow = (LinearLayout) objView.findViewById(R.id.llActionStringEdit);
        actionStringEditRow.setVisibility(View.GONE);
        actionLongRow = (LinearLayout) objView.findViewById(R.id.llActionLong);
        actionLongRow.setVisibility(View.GONE);
        actionLongEditRow = (LinearLayout) objView.findViewById(R.id.llActionLongEdit);
        actionLongEditRow.setVisibility(View.GONE);
        actionDoubleRow = (LinearLayout) objView.findViewById(R.id.llActionDouble);
        actionDoubleRow.setVisibility(View.GONE);
        actionDoubleEditRow = (LinearLayout) objView.findViewById(R.id.llActionDoubleEdit);
        actionDoubleEditRow.setVisibility(View.GONE);
        actionFromPlaceRow = (LinearLayout) objView.findViewById(R.id.llActionFromPlace);
        actionFromPlaceRow.setVisibility(View.GONE);
        actionFromPlaceEditRow = (LinearLayout) objView.findViewById(R.id.llActionFromPlaceEdit);
        actionFromPlaceEditRow.setVisibility(View.GONE);
        ((LinearLayout) objView.findViewById(R.id.llActionFromPlaceButton)).setVisibility(View.GONE);
        actionToPlaceRow = (LinearLayout) objView.findViewById(R.id.llActionToPlace);
        actionToPlaceRow.setVisibility(View.GONE);
        actionToPlaceEditRow = (LinearLayout) objView.findViewById(R.id.llActionToPlaceEdit);
        actionToPlaceEditRow.setVisibility(View.GONE);
        ((LinearLayout) objView.findViewById(R.id.llActionToPlaceButton)).setVisibility(View.GONE);
        actionEstCompleteRow = (LinearLayout) objView.findViewById(R.id.llActionEstComplete);
        actionEstCompleteRow.setVisibility(View.GONE);
        estCompleteEditLayout2 = (LinearLayout) objView.findViewById(R.id.llActionEstCompleteEdit);
        estCompleteEditLayout2.setVisibility(View.GONE);
        actionCompleteRow = (LinearLayout) objView.findViewById(R.id.llActionComplete);
        actionCompleteRow.setVisibility(View.GONE);
        completeEditLayout2 = (LinearLayout) objView.findViewById(R.id.llActionCompleteEdit);
        completeEditLayout2.setVisibility(View.GONE);

        // any toggle in the actions tab restyles itself and re-renders the task
        View.OnClickListener actionToggleClick = null;

        cancelToggle = (ToggleButton) objView.findViewById(R.id.tbActionCancel);
        cancelToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Every action toggle follows the same order: restyle, copy the fields into task,
                // then re-render, so the render sees the new state.
                app.updateToggle((ToggleButton) v);
                applyFieldChanges();
                renderTask();
            }
        });
        cancelPromptText = (TextView) objView.findViewById(R.id.tvActionCancelPrompt);
        cancelPromptEdit = (EditText) objView.findViewById(R.id.editActionCancelPrompt);
        cancelPromptEdit.setText(task.cancelPrompt);
        // changed is set only when the editor action key is pressed; typing alone does not set it.
        // Returning false leaves the event unconsumed, so the keyboard's default action still
        // runs. Every prompt and SMS format field below uses the same pattern.
        cancelPromptEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                changed = true;
                return false;
            }
        });
        cancelSmsFormatEdit = (EditText) objView.findViewById(R.id.editActionCancelSMSformat);
        cancelSmsFormatEdit.setText(task.cancelSmsFormat);
        cancelSmsFormatEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                changed = true;
                return false;
            }
        });
        cancelSmsToggle = (ToggleButton) objView.findViewById(R.id.tbActionCancelSMS);
        cancelSmsToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.updateToggle((ToggleButton) v);
                applyFieldChanges();
                renderTask();
            }
        });
        // All SMS toggles in the actions tab open off, whatever task holds.
        app.setToggle(cancelSmsToggle, false);

        startToggle = (ToggleButton) objView.findViewById(R.id.tbActionStart);
        startToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.updateToggle((ToggleButton) v);
                applyFieldChanges();
                renderTask();
            }
        });
        startPromptText = (TextView) objView.findViewById(R.id.tvActionStartPrompt);
        startPromptEdit = (EditText) objView.findViewById(R.id.editActionStartPrompt);
        startPromptEdit.setText(task.startPrompt);
        startPromptEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                changed = true;
                return false;
            }
        });
        startSmsFormatEdit = (EditText) objView.findViewById(R.id.editActionStartSMSformat);
        startSmsFormatEdit.setText(task.startSmsFormat);
        startSmsFormatEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                changed = true;
                return false;
            }
        });
        startSmsToggle = (ToggleButton) objView.findViewById(R.id.tbActionStartSMS);
        startSmsToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.updateToggle((ToggleButton) v);
                applyFieldChanges();
                renderTask();
            }
        });
        app.setToggle(startSmsToggle, false);

        progress1Toggle = (ToggleButton) objView.findViewById(R.id.tbActionProgress1);
        progress1Toggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.updateToggle((ToggleButton) v);
                applyFieldChanges();
                renderTask();
            }
        });
        progress1PromptText = (TextView) objView.findViewById(R.id.tvActionProgress1Prompt);
        progress1PromptEdit = (EditText) objView.findViewById(R.id.editActionProgress1Prompt);
        progress1PromptEdit.setText(task.progress1Prompt);
        progress1PromptEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                changed = true;
                return false;
            }
        });
        progress1SmsFormatEdit = (EditText) objView.findViewById(R.id.editActionProgress1SMSformat);
        progress1SmsFormatEdit.setText(task.progress1SmsFormat);
        progress1SmsFormatEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                changed = true;
                return false;
            }
        });
        progress1SmsToggle = (ToggleButton) objView.findViewById(R.id.tbActionProgress1SMS);
        progress1SmsToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.updateToggle((ToggleButton) v);
                applyFieldChanges();
                renderTask();
            }
        });
        app.setToggle(progress1SmsToggle, false);

        progress2Toggle = (ToggleButton) objView.findViewById(R.id.tbActionProgress2);
        progress2Toggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.updateToggle((ToggleButton) v);
                applyFieldChanges();
                renderTask();
            }
        });
        progress2PromptText = (TextView) objView.findViewById(R.id.tvActionProgress2Prompt);
        progress2PromptEdit = (EditText) objView.findViewById(R.id.editActionProgress2Prompt);
        progress2PromptEdit.setText(task.progress2Prompt);
        progress2PromptEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                changed = true;
                return false;
            }
        });
        progress2SmsFormatEdit = (EditText) objView.findViewById(R.id.editActionProgress2SMSformat);
        progress2SmsFormatEdit.setText(task.progress2SmsFormat);
        progress2SmsFormatEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                changed = true;
                return false;
            }
        });
        progress2SmsToggle = (ToggleButton) objView.findViewById(R.id.tbActionProgress2SMS);
        progress2SmsToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.updateToggle((ToggleButton) v);
                applyFieldChanges();
                renderTask();
            }
        });
        app.setToggle(progress2SmsToggle, false);

        progress3Toggle = (ToggleButton) objView.findViewById(R.id.tbActionProgress3);
        progress3Toggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.updateToggle((ToggleButton) v);
                applyFieldChanges();
                renderTask();
            }
        });
        progress3PromptText = (TextView) objView.findViewById(R.id.tvActionProgress3Prompt);
        progress3PromptEdit = (EditText) objView.findViewById(R.id.editActionProgress3Prompt);
        progress3PromptEdit.setText(task.progress3Prompt);
        progress3PromptEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                changed = true;
                return false;
            }
        });
        progress3SmsFormatEdit = (EditText) objView.findViewById(R.id.editActionProgress3SMSformat);
        progress3SmsFormatEdit.setText(task.progress3SmsFormat);
        progress3SmsFormatEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                changed = true;
                return false;
            }
        });
        progress3SmsToggle = (ToggleButton) objView.findViewById(R.id.tbActionProgress3SMS);
        progress3SmsToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.updateToggle((ToggleButton) v);
                applyFieldChanges();
                renderTask();
            }
        });
        app.setToggle(progress3SmsToggle, false);

        photoToggle = (ToggleButton) objView.findViewById(R.id.tbActionPhoto);
        photoToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.updateToggle((ToggleButton) v);
                applyFieldChanges();
                renderTask();
            }
        });
        photoPromptText = (TextView) objView.findViewById(R.id.tvActionPhotoPrompt);
        photoPromptEdit = (EditText) objView.findViewById(R.id.editActionPhotoPrompt);
        photoPromptEdit.setText(task.photoPrompt);
        photoPromptEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                changed = true;
                return false;
            }
        });
        photoSmsFormatEdit2 = (EditText) objView.findViewById(R.id.editActionPhotoSMSformat);
        // The photo, string, long and double SMS format fields always open empty, not from task.
        photoSmsFormatEdit2.setText("");
        photoSmsFormatEdit2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                changed = true;
                return false;
            }
        });
        photoSmsToggle = (ToggleButton) objView.findViewById(R.id.tbActionPhotoSMS);
        photoSmsToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.updateToggle((ToggleButton) v);
                applyFieldChanges();
                renderTask();
            }
        });
        app.setToggle(photoSmsToggle, false);

        stringToggle = (ToggleButton) objView.findViewById(R.id.tbActionString);
        stringToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.updateToggle((ToggleButton) v);
                applyFieldChanges();
                renderTask();
            }
        });
        stringPromptText = (TextView) objView.findViewById(R.id.tvActionStringPrompt);
        stringPromptEdit = (EditText) objView.findViewById(R.id.editActionStringPrompt);
        stringPromptEdit.setText(task.stringPrompt);
        stringPromptEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                changed = true;
                return false;
            }
        });
        stringSmsFormatEdit = (EditText) objView.findViewById(R.id.editActionStringSMSformat);
        stringSmsFormatEdit.setText("");
        stringSmsFormatEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                changed = true;
                return false;
            }
        });
        stringSmsToggle = (ToggleButton) objView.findViewById(R.id.tbActionStringSMS);
        stringSmsToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.updateToggle((ToggleButton) v);
                applyFieldChanges();
                renderTask();
            }
        });
        app.setToggle(stringSmsToggle, false);

        longToggle = (ToggleButton) objView.findViewById(R.id.tbActionLong);
        longToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.updateToggle((ToggleButton) v);
                applyFieldChanges();
                renderTask();
            }
        });
        longPromptText = (TextView) objView.findViewById(R.id.tvActionLongPrompt);
        longPromptEdit = (EditText) objView.findViewById(R.id.editActionLongPrompt);
        longPromptEdit.setText(task.longPrompt);
        longPromptEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                changed = true;
                return false;
            }
        });
        longSmsFormatEdit = (EditText) objView.findViewById(R.id.editActionLongSMSformat);
        longSmsFormatEdit.setText("");
        longSmsFormatEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                changed = true;
                return false;
            }
        });
        longSmsToggle = (ToggleButton) objView.findViewById(R.id.tbActionLongSMS);
        longSmsToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.updateToggle((ToggleButton) v);
                applyFieldChanges();
                renderTask();
            }
        });
        app.setToggle(longSmsToggle, false);

        doubleToggle = (ToggleButton) objView.findViewById(R.id.tbActionDouble);
        doubleToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.updateToggle((ToggleButton) v);
                applyFieldChanges();
                renderTask();
            }
        });
        doublePromptText = (TextView) objView.findViewById(R.id.tvActionDoublePrompt);
        doublePromptEdit = (EditText) objView.findViewById(R.id.editActionDoublePrompt);
        doublePromptEdit.setText(task.doublePrompt);
        doublePromptEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                changed = true;
                return false;
            }
        });
        doubleSmsFormatEdit = (EditText) objView.findViewById(R.id.editActionDoubleSMSformat);
        doubleSmsFormatEdit.setText("");
        doubleSmsFormatEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                changed = true;
                return false;
            }
        });
        doubleSmsToggle = (ToggleButton) objView.findViewById(R.id.tbActionDoubleSMS);
        doubleSmsToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.updateToggle((ToggleButton) v);
                applyFieldChanges();
                renderTask();
            }
        });
        app.setToggle(doubleSmsToggle, false);

        fromPlaceToggle = (ToggleButton) objView.findViewById(R.id.tbActionFromPlace);
        fromPlaceToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.updateToggle((ToggleButton) v);
                applyFieldChanges();
                renderTask();
            }
        });
        fromPlacePromptText = (TextView) objView.findViewById(R.id.tvActionFromPlacePrompt);
        fromPlacePromptEdit = (EditText) objView.findViewById(R.id.editActionFromPlacePrompt);
        // The from-place and to-place prompt fields show the place names. Both place SMS format
        // fields open with the same task.placeSmsFormat.
        fromPlacePromptEdit.setText(task.fromPlaceName);
        fromPlacePromptEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                changed = true;
                return false;
            }
        });
        fromPlaceSmsFormatEdit = (EditText) objView.findViewById(R.id.editActionFromPlaceSMSformat);
        fromPlaceSmsFormatEdit.setText(task.placeSmsFormat);
        fromPlaceSmsFormatEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                changed = true;
                return false;
            }
        });
        fromPlaceSmsToggle = (ToggleButton) objView.findViewById(R.id.tbActionFromPlaceSMS);
        fromPlaceSmsToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.updateToggle((ToggleButton) v);
                applyFieldChanges();
                renderTask();
            }
        });
        app.setToggle(fromPlaceSmsToggle, false);

        toPlaceToggle = (ToggleButton) objView.findViewById(R.id.tbActionToPlace);
        toPlaceToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.updateToggle((ToggleButton) v);
                applyFieldChanges();
                renderTask();
            }
        });
        toPlacePromptText = (TextView) objView.findViewById(R.id.tvActionToPlacePrompt);
        toPlacePromptEdit = (EditText) objView.findViewById(R.id.editActionToPlacePrompt);
        toPlacePromptEdit.setText(task.toPlaceName);
        toPlacePromptEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                changed = true;
                return false;
            }
        });
        toPlaceSmsFormatEdit = (EditText) objView.findViewById(R.id.editActionToPlaceSMSformat);
        toPlaceSmsFormatEdit.setText(task.placeSmsFormat);
        toPlaceSmsFormatEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                changed = true;
                return false;
            }
        });
        toPlaceSmsToggle = (ToggleButton) objView.findViewById(R.id.tbActionToPlaceSMS);
        toPlaceSmsToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.updateToggle((ToggleButton) v);
                applyFieldChanges();
                renderTask();
            }
        });
        app.setToggle(toPlaceSmsToggle, false);

        estCompleteToggle = (ToggleButton) objView.findViewById(R.id.tbActionEstComplete);
        estCompleteToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.updateToggle((ToggleButton) v);
                applyFieldChanges();
                renderTask();
            }
        });
        estCompletePromptText = (TextView) objView.findViewById(R.id.tvActionEstCompletePrompt);
        estCompletePromptEdit = (EditText) objView.findViewById(R.id.editActionEstCompletePrompt);
        estCompletePromptEdit.setText(task.estCompletePrompt);
        estCompletePromptEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                changed = true;
                return false;
            }
        });
        estCompleteSmsFormatEdit = (EditText) objView.findViewById(R.id.editActionEstCompleteSMSformat);
        estCompleteSmsFormatEdit.setText(task.estCompleteSmsFormat);
        estCompleteSmsFormatEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                changed = true;
                return false;
            }
        });
        estCompleteSmsToggle = (ToggleButton) objView.findViewById(R.id.tbActionEstCompleteSMS);
        estCompleteSmsToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.updateToggle((ToggleButton) v);
                applyFieldChanges();
                renderTask();
            }
        });
        app.setToggle(estCompleteSmsToggle, false);

        completeToggle = (ToggleButton) objView.findViewById(R.id.tbActionComplete);
        completeToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.updateToggle((ToggleButton) v);
                applyFieldChanges();
                renderTask();
            }
        });
        completePromptText = (TextView) objView.findViewById(R.id.tvActionCompletePrompt);
        completePromptEdit = (EditText) objView.findViewById(R.id.editActionCompletePrompt);
        completePromptEdit.setText(task.completePrompt);
        completePromptEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                changed = true;
                return false;
            }
        });
        completeSmsFormatEdit = (EditText) objView.findViewById(R.id.editActionCompleteSMSformat);
        completeSmsFormatEdit.setText(task.completeSmsFormat);
        completeSmsFormatEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                changed = true;
                return false;
            }
        });
        completeSmsToggle = (ToggleButton) objView.findViewById(R.id.tbActionCompleteSMS);
        completeSmsToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.updateToggle((ToggleButton) v);
                applyFieldChanges();
                renderTask();
            }
        });
        app.setToggle(completeSmsToggle, false);

        deleteToggle = (ToggleButton) objView.findViewById(R.id.tbTaskNoDelete);
        deleteToggle.setChecked(false);
        deleteToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.updateToggle((ToggleButton) v);
                applyFieldChanges();
                renderTask();
            }
        });
        enableScheduleEditLayout = (LinearLayout) objView.findViewById(R.id.llEnableScheduleEdit);
        enableScheduleEditLayout.setVisibility(View.GONE);
        estimateToCompleteLayout = (LinearLayout) objView.findViewById(R.id.llEstimateToComplete);
        estimateToCompleteLayout.setVisibility(View.GONE);

        // the four schedule toggles act as one group; unchecking one falls back to "unscheduled"
        disabledToggle = (ToggleButton) objView.findViewById(R.id.tbTaskDisabled);
        // When onClick runs, the ToggleButton has already flipped its own checked state, so
        // isChecked() gives the new state. Turning disabled on leaves it as the only checked
        // toggle in the group. Turning it off hands the selection to unscheduled, so the group
        // never ends with nothing checked.
        disabledToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!disabledToggle.isChecked()) {
                    // This handler uses doOnceToggle and dailyToggle, which are assigned further
                    // down. They are looked up only when the click happens, after every toggle in
                    // the group is bound. Keep each setChecked paired with app.updateToggle, as
                    // every toggle in this dialog does.
                    disabledToggle.setChecked(false);
                    app.updateToggle(disabledToggle);
                    unscheduledToggle.setChecked(true);
                    app.updateToggle(unscheduledToggle);
                    doOnceToggle.setChecked(false);
                    app.updateToggle(doOnceToggle);
                } else {
                    disabledToggle.setChecked(true);
                    app.updateToggle(disabledToggle);
                    unscheduledToggle.setChecked(false);
                    app.updateToggle(unscheduledToggle);
                    doOnceToggle.setChecked(false);
                    app.updateToggle(doOnceToggle);
                }
                dailyToggle.setChecked(false);
                app.updateToggle(dailyToggle);
                applyFieldChanges();
                renderTask();
            }
        });
        unscheduledToggle = (ToggleButton) objView.findViewById(R.id.tbTaskUnscheduled);
        unscheduledToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Unscheduled is always forced on, even when the click would have unchecked it.
                // Pressing it a second time therefore keeps it selected instead of emptying the
                // group.
                disabledToggle.setChecked(false);
                app.updateToggle(disabledToggle);
                unscheduledToggle.setChecked(true);
                app.updateToggle(unscheduledToggle);
                doOnceToggle.setChecked(false);
                app.updateToggle(doOnceToggle);
                dailyToggle.setChecked(false);
                app.updateToggle(dailyToggle);
                applyFieldChanges();
                renderTask();
            }
        });
        int unscheduledTextId;
        // In today mode the unscheduled and once toggles only get different labels. The group
        // rules above and below stay the same.
        if (app.todayMode) {
            unscheduledTextId = R.string.tasks_not_today;
        } else {
            unscheduledTextId = R.string.task_unscheduled;
        }
        String unscheduledText = resources.getString(unscheduledTextId);
        // textOn and textOff get the same string, so the label does not change when the checked
        // state does.
        unscheduledToggle.setTextOn(unscheduledText);
        unscheduledToggle.setTextOff(unscheduledText);
        unscheduledToggle.setText(unscheduledText);
        doOnceToggle = (ToggleButton) objView.findViewById(R.id.tbTaskDoOnce);
        doOnceToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Unchecking do-once falls back to unscheduled, the same way unchecking disabled
                // does. Checking it clears disabled and unscheduled, and daily is cleared on both
                // branches.
                if (!doOnceToggle.isChecked()) {
                    disabledToggle.setChecked(false);
                    app.updateToggle(disabledToggle);
                    unscheduledToggle.setChecked(true);
                    app.updateToggle(unscheduledToggle);
                    doOnceToggle.setChecked(false);
                    app.updateToggle(doOnceToggle);
                } else {
                    disabledToggle.setChecked(false);
                    app.updateToggle(disabledToggle);
                    unscheduledToggle.setChecked(false);
                    app.updateToggle(unscheduledToggle);
                    doOnceToggle.setChecked(true);
                    app.updateToggle(doOnceToggle);
                }
                dailyToggle.setChecked(false);
                app.updateToggle(dailyToggle);
                applyFieldChanges();
                renderTask();
            }
        });
        int onceTextId;
        if (app.todayMode) {
            onceTextId = R.string.story_today;
        } else {
            onceTextId = R.string.task_once;
        }
        String onceText = resources.getString(onceTextId);
        doOnceToggle.setTextOn(onceText);
        doOnceToggle.setTextOff(onceText);
        doOnceToggle.setText(onceText);
        dailyToggle = (ToggleButton) objView.findViewById(R.id.tbTaskDaily);
        dailyToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Daily writes all four toggles on each branch, including its own state after the
                // flip. Unchecking it falls back to unscheduled like the others.
                if (!dailyToggle.isChecked()) {
                    disabledToggle.setChecked(false);
                    app.updateToggle(disabledToggle);
                    unscheduledToggle.setChecked(true);
                    app.updateToggle(unscheduledToggle);
                    doOnceToggle.setChecked(false);
                    app.updateToggle(doOnceToggle);
                    dailyToggle.setChecked(false);
                    app.updateToggle(dailyToggle);
                } else {
                    disabledToggle.setChecked(false);
                    app.updateToggle(disabledToggle);
                    unscheduledToggle.setChecked(false);
                    app.updateToggle(unscheduledToggle);
                    doOnceToggle.setChecked(false);
                    app.updateToggle(doOnceToggle);
                    dailyToggle.setChecked(true);
                    app.updateToggle(dailyToggle);
                }
                applyFieldChanges();
                renderTask();
            }
        });

        fromPlaceLayout = (LinearLayout) objView.findViewById(R.id.llTaskFromPlace);
        fromPlaceLayout.setVisibility(View.VISIBLE);
        fromPlaceColourText = (TextView) objView.findViewById(R.id.txtTaskFromPlaceColour);
        fromPlaceColourText.setVisibility(View.VISIBLE);
        fromPlaceTaskToggle = (ToggleButton) objView.findViewById(R.id.tbTaskFromPlace);
        fromPlaceTaskToggle.setVisibility(View.VISIBLE);
        fromPlaceInfoText = (TextView) objView.findViewById(R.id.tvTaskFromPlaceInfo);
        fromPlaceInfoText.setVisibility(View.VISIBLE);
        toPlaceLayout = (LinearLayout) objView.findViewById(R.id.llTaskToPlace);
        toPlaceLayout.setVisibility(View.VISIBLE);
        toPlaceColourText = (TextView) objView.findViewById(R.id.txtTaskToPlaceColour);
        toPlaceColourText.setVisibility(View.VISIBLE);
        toPlaceTaskToggle = (ToggleButton) objView.findViewById(R.id.tbTaskToPlace);
        toPlaceTaskToggle.setVisibility(View.VISIBLE);
        toPlaceInfoText = (TextView) objView.findViewById(R.id.tvTaskToPlaceInfo);
        toPlaceInfoText.setVisibility(View.VISIBLE);
        fromPlaceTaskToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                app.logEvent(methodTag, "pressed tbTaskFromPlace", util.EventCodes.BUTTON_PRESS,
                        R.id.tbTaskFromPlace);
                if (((ToggleButton) view).isChecked()) {
                    // Checking opens the place picker, starting from the current place.
                    new SelectPlaceDialog(fromPlace, taskHolder, fromPlaceCallback, app.currentActivity);
                } else {
                    selectedPlace = null;
                    fromPlace = null;
                    // A place id of 0 is used here for no place. Name, detail and selectedPlace
                    // are cleared with it, then fromPlaceCallback runs.
                    task.fromPlaceId = 0L;
                    task.fromPlaceName = null;
                    task.fromPlaceDetail = null;
                    fromPlaceCallback.run();
                }
            }
        });
        toPlaceTaskToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                app.logEvent(methodTag, "pressed tbTaskToPlace", util.EventCodes.BUTTON_PRESS,
                        R.id.tbTaskToPlace);
                if (((ToggleButton) view).isChecked()) {
                    new SelectPlaceDialog(toPlace, taskHolder, toPlaceCallback, app.currentActivity);
                } else {
                    selectedPlace = null;
                    toPlace = null;
                    task.toPlaceId = 0L;
                    task.toPlaceName = null;
                    task.toPlaceDetail = null;
                    toPlaceCallback.run();
                }
            }
        });

        smsConfigLayout = (LinearLayout) objView.findViewById(R.id.llConfigSMS);
        smsConfigLayout.setVisibility(View.GONE);
        satNavLayout = (LinearLayout) objView.findViewById(R.id.llShowSatNav);
        satNavLayout.setVisibility(View.GONE);
        etaLayout = (LinearLayout) objView.findViewById(R.id.llEnterETA);
        etaLayout.setVisibility(View.GONE);
        ((LinearLayout) objView.findViewById(R.id.llDatetimeAdjust)).setVisibility(View.VISIBLE);
        showSatNavToggle = (ToggleButton) objView.findViewById(R.id.tbShowSatNav);
        showSatNavToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.updateToggle((ToggleButton) v);
            }
        });
        // Sat-nav opens on, while the other toggles in this block open off.
        app.setToggle(showSatNavToggle, true);
        etaToggle = (ToggleButton) objView.findViewById(R.id.tbArriveETA);
        etaToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ToggleButton button = (ToggleButton) v;
                app.updateToggle(button);
                Long eta;
                if (button.isChecked()) {
                    // The tag may carry an ETA chosen earlier. The cast requires the tag to be a
                    // Long or null; any other type throws ClassCastException.
                    etaMillis = (Long) etaToggle.getTag();
                    if (etaMillis == null) {
                        // default ETA is one hour from now
                        long now = formatter.nowMillis();
                        // 3,600,000 ms is one hour, so with no stored ETA at 14:00 the default
                        // becomes 15:00.
                        etaMillis = now + 3600000L;
                    }
                    eta = etaMillis;
                } else {
                    // Unchecking only renders without an ETA. etaMillis keeps its last value, and
                    // the late-alert handlers below render with that value.
                    eta = null;
                }
                EditTaskDialog.renderEta(EditTaskDialog.this, eta);
            }
        });
        app.setToggle(etaToggle, false);
        lateArriveLayout = (LinearLayout) objView.findViewById(R.id.llLateArriveAlert);
        lateArriveLayout.setVisibility(View.GONE);
        lateArriveToggle = (ToggleButton) objView.findViewById(R.id.tbSendLateArriveAlert);
        lateArriveToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.updateToggle((ToggleButton) v);
                // The flag is flipped rather than read from the toggle, so the two agree only
                // while both start in step. The same holds for smsEnabled and the three send-SMS
                // flags below.
                lateAlertEnabled ^= true;
                EditTaskDialog.renderEta(EditTaskDialog.this, etaMillis);
            }
        });
        app.setToggle(lateArriveToggle, false);
        lateArriveDetailLayout = (LinearLayout) objView.findViewById(R.id.llLateArriveAlertdetail);
        // The detail row's visibility is read once here, from the state setToggle has just given
        // the toggle.
        lateArriveDetailLayout.setVisibility(lateArriveToggle.isChecked() ? View.VISIBLE : View.GONE);
        lateArriveEdit = (EditText) objView.findViewById(R.id.editLateArriveAlert);
        lateRadio1 = (RadioButton) objView.findViewById(R.id.rbLate1);
        lateRadio2 = (RadioButton) objView.findViewById(R.id.rbLate2);
        lateRadio3 = (RadioButton) objView.findViewById(R.id.rbLate3);
        lateRadio4 = (RadioButton) objView.findViewById(R.id.rbLate4);
        // Tags are whole minutes stored as Integer, and the handlers cast them back to Integer, so
        // a Long tag would throw ClassCastException. 30, 60, 120 and 300 minutes are half an hour,
        // 1 h, 2 h and 5 h.
        lateRadio1.setTag(Integer.valueOf(30));
        lateRadio2.setTag(Integer.valueOf(60));
        lateRadio3.setTag(Integer.valueOf(120));
        lateRadio4.setTag(Integer.valueOf(300));
        lateRadio1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Choosing a threshold re-renders with the current etaMillis, which may be null.
                lateAlertMinutes = ((Integer) lateRadio1.getTag()).intValue();
                EditTaskDialog.renderEta(EditTaskDialog.this, etaMillis);
            }
        });
        lateRadio2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                lateAlertMinutes = ((Integer) lateRadio2.getTag()).intValue();
                EditTaskDialog.renderEta(EditTaskDialog.this, etaMillis);
            }
        });
        lateRadio3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                lateAlertMinutes = ((Integer) lateRadio3.getTag()).intValue();
                EditTaskDialog.renderEta(EditTaskDialog.this, etaMillis);
            }
        });
        lateRadio4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                lateAlertMinutes = ((Integer) lateRadio4.getTag()).intValue();
                EditTaskDialog.renderEta(EditTaskDialog.this, etaMillis);
            }
        });

        scheduleNightToggle = (ToggleButton) objView.findViewById(R.id.tbScheduleNight);
        // These long[] tags are read only by dateAdjustLongClickListener. A short click goes to
        // the handler below instead. From night to evening the tags are {0, -2 h}, {0, -1 h}, {0,
        // +1 h} and {0, +2 h}.
        scheduleNightToggle.setTag(new long[]{0L, this.formatter.hoursToMillis(-2L)});
        scheduleNightToggle.setOnLongClickListener(dateAdjustLongClickListener);
        scheduleNightToggle.setOnClickListener(new View.OnClickListener() {
            // Each quick-time toggle unchecks itself on every click, so it behaves as a push
            // button and never stays shown as selected. Each handler sets the start, takes the
            // duration from durationText's tag, derives the end, and refreshes the bars and the
            // time range.
            public void onClick(View v) {
                ((ToggleButton) v).setChecked(false);
                // Night starts at the day's own midnight, the same instant as dayStartMillis.
                task.startMillis = dayStartMillis;
                // durationText's tag must hold a Long duration in milliseconds before any of these
                // buttons is clicked. durationText is assigned further down, which works because
                // it is read only at click time.
                task.durationMillis = (Long) durationText.getTag();
                // The end is always derived from start plus duration and never set on its own. For
                // example, a start of 00:00 with a 2 h duration gives an end of 02:00.
                task.endMillis = task.durationMillis + task.startMillis;
                setDateProgress(task.startMillis);
                setDurationProgress(task.durationMillis);
                renderTimeRange(task.startMillis, task.durationMillis);
            }
        });
        morningToggle = (ToggleButton) objView.findViewById(R.id.tbScheduleMorning);
        morningToggle.setTag(new long[]{0L, this.formatter.hoursToMillis(-1L)});
        morningToggle.setOnLongClickListener(dateAdjustLongClickListener);
        morningToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((ToggleButton) v).setChecked(false);
                // 21,600,000 ms is 6 h, so morning starts at 06:00. The offset is a fixed number
                // of milliseconds, so on a day when the clocks change, the wall-clock start moves
                // by the size of the shift.
                task.startMillis = dayStartMillis + 21600000L;
                task.durationMillis = (Long) durationText.getTag();
                task.endMillis = task.durationMillis + task.startMillis;
                setDateProgress(task.startMillis);
                setDurationProgress(task.durationMillis);
                renderTimeRange(task.startMillis, task.durationMillis);
            }
        });
        afternoonToggle = (ToggleButton) objView.findViewById(R.id.tbScheduleAfternoon);
        afternoonToggle.setTag(new long[]{0L, this.formatter.hoursToMillis(1L)});
        afternoonToggle.setOnLongClickListener(dateAdjustLongClickListener);
        afternoonToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((ToggleButton) v).setChecked(false);
                // 43,200,000 ms is 12 h, so afternoon starts at noon of the same day.
                task.startMillis = dayStartMillis + 43200000L;
                task.durationMillis = (Long) durationText.getTag();
                task.endMillis = task.durationMillis + task.startMillis;
                setDateProgress(task.startMillis);
                setDurationProgress(task.durationMillis);
                renderTimeRange(task.startMillis, task.durationMillis);
            }
        });
        eveningToggle = (ToggleButton) objView.findViewById(R.id.tbScheduleEvening);
        eveningToggle.setTag(new long[]{0L, this.formatter.hoursToMillis(2L)});
        eveningToggle.setOnLongClickListener(dateAdjustLongClickListener);
        eveningToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((ToggleButton) v).setChecked(false);
                // 64,800,000 ms is 18 h, so evening starts at 18:00.
                task.startMillis = dayStartMillis + 64800000L;
                task.durationMillis = (Long) durationText.getTag();
                task.endMillis = task.durationMillis + task.startMillis;
                setDateProgress(task.startMillis);
                setDurationProgress(task.durationMillis);
                renderTimeRange(task.startMillis, task.durationMillis);
            }
        });
        nowToggle = (ToggleButton) objView.findViewById(R.id.tbScheduleNow);
        nowToggle.setVisibility(View.GONE);
        nowToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((ToggleButton) v).setChecked(false);
                // Now takes the current instant instead of an offset from midnight. Unlike the
                // other quick-time buttons, this handler moves only the start and leaves the
                // duration bar as it is.
                task.startMillis = formatter.nowMillis();
                task.durationMillis = (Long) durationText.getTag();
                task.endMillis = task.durationMillis + task.startMillis;
                setDateProgress(task.startMillis);
                renderTimeRange(task.startMillis, task.durationMillis);
            }
        });
        dateAdjustInfoText = (TextView) objView.findViewById(R.id.txtScheduleAdjust);
        dateAdjustInfoText.setVisibility(View.VISIBLE);
        minusButton = (Button) objView.findViewById(R.id.btnMinus);
        plusButton = (Button) objView.findViewById(R.id.btnPlus);
        // Each tag is a pair of signed offsets in milliseconds, read by the shared adjust
        // listeners. Here the pair is five minutes and one minute, negative for minus and positive
        // for plus.
        minusButton.setTag(new long[]{this.formatter.minutesToMillis(-5L), this.formatter.minutesToMillis(-1L)});
        plusButton.setTag(new long[]{this.formatter.minutesToMillis(5L), this.formatter.minutesToMillis(1L)});
        minusButton.setOnClickListener(dateAdjustClickListener);
        plusButton.setOnClickListener(dateAdjustClickListener);
        minusButton.setOnLongClickListener(dateAdjustLongClickListener);
        plusButton.setOnLongClickListener(dateAdjustLongClickListener);
        dateAdjustSeekBar = (SeekBar) objView.findViewById(R.id.sbDateAdjust);
        dateAdjustSeekBar.setOnSeekBarChangeListener(dateSeekBarListener);
        ((TextView) objView.findViewById(R.id.txtEstCompleteAdjustLabel)).setText(String.format("%s\n%s",
                resources.getString(R.string.edittask_label_duration),
                resources.getString(R.string.edittask_label_action_est_complete)));
        durationText = (TextView) objView.findViewById(R.id.txtEstCompleteAdjust);
        durationText.setVisibility(View.VISIBLE);
        ((ToggleButton) objView.findViewById(R.id.tbDuration0)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((ToggleButton) v).setChecked(false);
                // A zero duration makes the end equal to the start.
                task.durationMillis = 0L;
                task.endMillis = task.durationMillis + task.startMillis;
                setDateProgress(task.startMillis);
                setDurationProgress(task.durationMillis);
                renderTimeRange(task.startMillis, task.durationMillis);
            }
        });
        ((ToggleButton) objView.findViewById(R.id.tbDuration1)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((ToggleButton) v).setChecked(false);
                // 3,600,000 ms is 1 h, so a start of 06:00 ends at 07:00.
                task.durationMillis = 3600000L;
                task.endMillis = task.durationMillis + task.startMillis;
                setDateProgress(task.startMillis);
                setDurationProgress(task.durationMillis);
                renderTimeRange(task.startMillis, task.durationMillis);
            }
        });
        ((ToggleButton) objView.findViewById(R.id.tbDuration3)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((ToggleButton) v).setChecked(false);
                // 10,800,000 ms is 3 h, so a start of 12:00 ends at 15:00.
                task.durationMillis = 10800000L;
                task.endMillis = task.durationMillis + task.startMillis;
                setDateProgress(task.startMillis);
                setDurationProgress(task.durationMillis);
                renderTimeRange(task.startMillis, task.durationMillis);
            }
        });
        ((ToggleButton) objView.findViewById(R.id.tbDuration6)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((ToggleButton) v).setChecked(false);
                // 21,600,000 ms is 6 h.
                task.durationMillis = 21600000L;
                task.endMillis = task.durationMillis + task.startMillis;
                setDateProgress(task.startMillis);
                setDurationProgress(task.durationMillis);
                renderTimeRange(task.startMillis, task.durationMillis);
            }
        });
        ((ToggleButton) objView.findViewById(R.id.tbDuration12)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((ToggleButton) v).setChecked(false);
                // 43,200,000 ms is 12 h. With the evening start of 18:00, the end falls at 06:00
                // the next day.
                task.durationMillis = 43200000L;
                task.endMillis = task.durationMillis + task.startMillis;
                setDateProgress(task.startMillis);
                setDurationProgress(task.durationMillis);
                renderTimeRange(task.startMillis, task.durationMillis);
            }
        });
        durationMinusButton = (Button) objView.findViewById(R.id.btnDurationAdjustMinus);
        durationPlusButton = (Button) objView.findViewById(R.id.btnDurationAdjustPlus);
        // The duration buttons use the same five-minute and one-minute pair as the date buttons,
        // but they are wired to the duration listeners.
        durationMinusButton.setTag(new long[]{this.formatter.minutesToMillis(-5L), this.formatter.minutesToMillis(-1L)});
        durationPlusButton.setTag(new long[]{this.formatter.minutesToMillis(5L), this.formatter.minutesToMillis(1L)});
        durationMinusButton.setOnClickListener(durationAdjustClickListener);
        durationPlusButton.setOnClickListener(durationAdjustClickListener);
        durationMinusButton.setOnLongClickListener(durationAdjustLongListener);
        durationPlusButton.setOnLongClickListener(durationAdjustLongListener);
        durationSeekBar = (SeekBar) objView.findViewById(R.id.sbDurationAdjust);
        durationSeekBar.setOnSeekBarChangeListener(durationSeekBarListener);
        minusMinuteButton = (Button) objView.findViewById(R.id.btnMinusMinute);
        plusMinuteButton = (Button) objView.findViewById(R.id.btnPlusMinute);
        minusHourButton = (Button) objView.findViewById(R.id.btnMinusHour);
        plusHourButton = (Button) objView.findViewById(R.id.btnPlusHour);
        minusDateButton = (Button) objView.findViewById(R.id.btnMinusDate);
        plusDateButton = (Button) objView.findViewById(R.id.btnPlusDate);
        minusMonthButton = (Button) objView.findViewById(R.id.btnMinusMonth);
        plusMonthButton = (Button) objView.findViewById(R.id.btnPlusMonth);
        minusYearButton = (Button) objView.findViewById(R.id.btnMinusYear);
        plusYearButton = (Button) objView.findViewById(R.id.btnPlusYear);
        clearDatetimeButton = (Button) objView.findViewById(R.id.btnClearDatetime);
        ((TableRow) objView.findViewById(R.id.trMonth)).setVisibility(View.GONE);
        ((TableRow) objView.findViewById(R.id.trYear)).setVisibility(View.GONE);
        // The month and year rows are hidden, yet their buttons still get tags and the shared
        // listener below.
        minusMinuteButton.setTag(new long[]{this.formatter.minutesToMillis(-5L), this.formatter.minutesToMillis(-1L)});
        plusMinuteButton.setTag(new long[]{this.formatter.minutesToMillis(5L), this.formatter.minutesToMillis(1L)});
        // Hour and day buttons carry the same step in both slots, so whichever slot the listener
        // reads, the step is one hour or one day.
        minusHourButton.setTag(new long[]{this.formatter.hoursToMillis(-1L), this.formatter.hoursToMillis(-1L)});
        plusHourButton.setTag(new long[]{this.formatter.hoursToMillis(1L), this.formatter.hoursToMillis(1L)});
        minusDateButton.setTag(new long[]{this.formatter.daysToMillis(-1L), this.formatter.daysToMillis(-1L)});
        plusDateButton.setTag(new long[]{this.formatter.daysToMillis(1L), this.formatter.daysToMillis(1L)});
        // A month is a fixed 30 days (2,592,000,000 ms) and a year a fixed 365 days
        // (31,536,000,000 ms), not calendar steps. In a non-leap year, +1 month from 31 January
        // lands on 2 March.
        minusMonthButton.setTag(new long[]{this.formatter.daysToMillis(-30L), this.formatter.daysToMillis(-30L)});
        plusMonthButton.setTag(new long[]{this.formatter.daysToMillis(30L), this.formatter.daysToMillis(30L)});
        minusYearButton.setTag(new long[]{this.formatter.daysToMillis(-365L), this.formatter.daysToMillis(-365L)});
        plusYearButton.setTag(new long[]{this.formatter.daysToMillis(365L), this.formatter.daysToMillis(365L)});
        // Clear is the only button on dateAdjustClickListener with a null tag. Every other button
        // on that listener carries a two-entry long[], so the listener must handle both.
        clearDatetimeButton.setTag(null);
        minusMinuteButton.setOnClickListener(dateAdjustClickListener);
        plusMinuteButton.setOnClickListener(dateAdjustClickListener);
        minusHourButton.setOnClickListener(dateAdjustClickListener);
        plusHourButton.setOnClickListener(dateAdjustClickListener);
        minusDateButton.setOnClickListener(dateAdjustClickListener);
        plusDateButton.setOnClickListener(dateAdjustClickListener);
        minusMonthButton.setOnClickListener(dateAdjustClickListener);
        plusMonthButton.setOnClickListener(dateAdjustClickListener);
        minusYearButton.setOnClickListener(dateAdjustClickListener);
        plusYearButton.setOnClickListener(dateAdjustClickListener);
        clearDatetimeButton.setOnClickListener(dateAdjustClickListener);
        weekdayToggle0 = (ToggleButton) objView.findViewById(R.id.tbWeekday0);
        weekdayToggle1 = (ToggleButton) objView.findViewById(R.id.tbWeekday1);
        weekdayToggle2 = (ToggleButton) objView.findViewById(R.id.tbWeekday2);
        weekdayToggle3 = (ToggleButton) objView.findViewById(R.id.tbWeekday3);
        weekdayToggle4 = (ToggleButton) objView.findViewById(R.id.tbWeekday4);
        weekdayToggle5 = (ToggleButton) objView.findViewById(R.id.tbWeekday5);
        weekdayToggle6 = (ToggleButton) objView.findViewById(R.id.tbWeekday6);
        weekdayToggle0.setOnClickListener(weekdayClickListener);
        weekdayToggle1.setOnClickListener(weekdayClickListener);
        weekdayToggle2.setOnClickListener(weekdayClickListener);
        weekdayToggle3.setOnClickListener(weekdayClickListener);
        weekdayToggle4.setOnClickListener(weekdayClickListener);
        weekdayToggle5.setOnClickListener(weekdayClickListener);
        weekdayToggle6.setOnClickListener(weekdayClickListener);
        // weekday labels start from today
        String dayName = this.formatter.format(dayStartMillis, "EEE");
        // Label n is today's midnight plus n days, formatted as a short day name. If today is a
        // Wednesday, the seven toggles read Wed through Tue. On and off text are the same, so a
        // label stays put when its toggle is checked.
        weekdayToggle0.setTextOff(dayName);
        weekdayToggle0.setTextOn(dayName);
        weekdayToggle0.setText(dayName);
        dayName = this.formatter.format(this.formatter.daysToMillis(1L) + dayStartMillis, "EEE");
        weekdayToggle1.setTextOff(dayName);
        weekdayToggle1.setTextOn(dayName);
        weekdayToggle1.setText(dayName);
        dayName = this.formatter.format(this.formatter.daysToMillis(2L) + dayStartMillis, "EEE");
        weekdayToggle2.setTextOff(dayName);
        weekdayToggle2.setTextOn(dayName);
        weekdayToggle2.setText(dayName);
        dayName = this.formatter.format(this.formatter.daysToMillis(3L) + dayStartMillis, "EEE");
        weekdayToggle3.setTextOff(dayName);
        weekdayToggle3.setTextOn(dayName);
        weekdayToggle3.setText(dayName);
        dayName = this.formatter.format(this.formatter.daysToMillis(4L) + dayStartMillis, "EEE");
        weekdayToggle4.setTextOff(dayName);
        weekdayToggle4.setTextOn(dayName);
        weekdayToggle4.setText(dayName);
        dayName = this.formatter.format(this.formatter.daysToMillis(5L) + dayStartMillis, "EEE");
        weekdayToggle5.setTextOff(dayName);
        weekdayToggle5.setTextOn(dayName);
        weekdayToggle5.setText(dayName);
        dayName = this.formatter.format(this.formatter.daysToMillis(6L) + dayStartMillis, "EEE");
        weekdayToggle6.setTextOff(dayName);
        weekdayToggle6.setTextOn(dayName);
        weekdayToggle6.setText(dayName);

        editModeToggle = (ToggleButton) objView.findViewById(R.id.tbEditMode);
        editModeToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditTaskDialog.updateVisibility(EditTaskDialog.this);
            }
        });
        enableSmsToggle = (ToggleButton) objView.findViewById(R.id.tbEnableSMS);
        enableSmsToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.updateToggle((ToggleButton) v);
                boolean checked = enableSmsToggle.isChecked();
                boolean permissionRequested = false;
                // Only turning SMS on can bring up the permission prompt. From API 23, when the
                // call returns nonzero, the prompt opens instead of the switch.
                if (checked && Build.VERSION.SDK_INT >= 23 && w.a_2.a(context, "android.permission.SEND_SMS") != 0) {
                    String message = resources.getString(R.string.yesno_permission_required_for_sms);
                    new YesNoCancelDialog(resources.getString(R.string.yesno_permissions),
                            null, message, null,
                            resources.getString(R.string.btn_grant), null,
                            resources.getString(R.string.btn_cancel),
                            smsPermissionRunnable, null, null, app.currentActivity, null);
                    // While the prompt is open, the toggle is put back off and smsEnabled is left
                    // as it was, so the flag and the toggle stay matched. The user has to press
                    // again after granting.
                    enableSmsToggle.setChecked(false);
                    app.updateToggle(enableSmsToggle);
                    permissionRequested = true;
                }
                if (!permissionRequested) {
                    smsEnabled = !smsEnabled;
                    EditTaskDialog.updateVisibility(EditTaskDialog.this);
                }
            }
        });
        app.setToggle(enableSmsToggle, false);
        enabledSmsLayout = (LinearLayout) objView.findViewById(R.id.llEnabledSMS);
        txtNameForSms = (TextView) objView.findViewById(R.id.txtNameForSMS);
        phoneEditText = (EditText) objView.findViewById(R.id.editPhoneNumberForSMS);
        phoneEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                smsPhoneNumber = phoneEditText.getText().toString();
                // An empty number also clears the contact name, so a name is never kept without a
                // number.
                if (smsPhoneNumber.length() <= 0) {
                    smsContactName = "";
                }
                EditTaskDialog.updateVisibility(EditTaskDialog.this);
                changed = true;
                return false;
            }
        });
        ((TextView) objView.findViewById(R.id.txtSearchPhone)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LinearLayout layout = searchLayout;
                // Each press shows or hides the search panel. searchLayout is assigned a few lines
                // below and is read only at click time.
                layout.setVisibility(layout.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
                phoneEditText.setEnabled(true);
            }
        });
        searchLayout = (LinearLayout) objView.findViewById(R.id.llSearch);
        toPlaceSearchText = (TextView) objView.findViewById(R.id.txtToPlace);
        toPlaceSearchText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new DownloadFilesTask(null).execute(new String[]{""});
            }
        });
        fromPlaceSearchText = (TextView) objView.findViewById(R.id.txtFromPlace);
        fromPlaceSearchText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Copies the place contact name and number, loaded from the goto record at open,
                // into the SMS fields.
                smsContactName = placeContactName;
                smsPhoneNumber = placePhoneNumber;
                EditTaskDialog.updateVisibility(EditTaskDialog.this);
                searchLayout.setVisibility(View.GONE);
                phoneEditText.setEnabled(true);
            }
        });
        ((TextView) objView.findViewById(R.id.txtFromContacts)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean permissionRequested;
                if (Build.VERSION.SDK_INT >= 23 && w.a_2.a(context, "android.permission.READ_CONTACTS") != 0) {
                    String message = resources.getString(R.string.yesno_permission_required_for_contacts);
                    new YesNoCancelDialog(resources.getString(R.string.yesno_permissions),
                            null, message, null,
                            resources.getString(R.string.btn_grant), null,
                            resources.getString(R.string.btn_cancel),
                            contactsPermissionRunnable, null, null, app.currentActivity, null);
                    permissionRequested = true;
                } else {
                    permissionRequested = false;
                }
                // When the permission prompt opens, the picker is not started on this click.
                if (!permissionRequested) {
                    // The picker is created only on first use. The next line reads
                    // app.contactPicker, so it must be non-null once this constructor has run.
                    if (app.contactPicker == null) {
                        new ContactPicker(taskHolder);
                    }
                    app.contactPicker.pick(contactPickerListener, 0, null);
                    searchLayout.setVisibility(View.GONE);
                    phoneEditText.setEnabled(true);
                }
            }
        });

        sendStartSmsToggle = (ToggleButton) objView.findViewById(R.id.tbSendStartSMS);
        sendStartSmsToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.updateToggle((ToggleButton) v);
                sendStartSms ^= true;
                EditTaskDialog.updateVisibility(EditTaskDialog.this);
            }
        });
        app.setToggle(sendStartSmsToggle, false);
        startSmsEdit = (EditText) objView.findViewById(R.id.editStartSMS);
        startSmsLayout = (LinearLayout) objView.findViewById(R.id.llStartSMS);
        nearPlaceSmsLayout = (LinearLayout) objView.findViewById(R.id.llNearPlaceSMS);
        endSmsLayout = (LinearLayout) objView.findViewById(R.id.llEndSMS);
        sendNearPlaceSmsToggle = (ToggleButton) objView.findViewById(R.id.tbSendNearPlaceSMS);
        sendNearPlaceSmsToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.updateToggle((ToggleButton) v);
                sendNearSms ^= true;
                EditTaskDialog.updateVisibility(EditTaskDialog.this);
            }
        });
        app.setToggle(sendNearPlaceSmsToggle, false);
        nearPlaceSmsDetailLayout = (LinearLayout) objView.findViewById(R.id.llNearPlaceSMSdetail);
        nearPlaceSmsDetailLayout.setVisibility(sendNearPlaceSmsToggle.isChecked() ? View.VISIBLE : View.GONE);
        nearPlaceSmsEdit = (EditText) objView.findViewById(R.id.editNearPlaceSMS);
        distanceToggle500 = (ToggleButton) objView.findViewById(R.id.tb1);
        distanceToggle1000 = (ToggleButton) objView.findViewById(R.id.tb2);
        distanceToggle2000 = (ToggleButton) objView.findViewById(R.id.tb3);
        distanceToggle5000 = (ToggleButton) objView.findViewById(R.id.tb4);
        // These tags must stay Integer, because the handlers below cast them back to Integer.
        distanceToggle500.setTag(Integer.valueOf(500));
        distanceToggle1000.setTag(Integer.valueOf(1000));
        distanceToggle2000.setTag(Integer.valueOf(2000));
        distanceToggle5000.setTag(Integer.valueOf(5000));
        distanceToggle500.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                nearSmsDistance = ((Integer) distanceToggle500.getTag()).intValue();
                EditTaskDialog.updateVisibility(EditTaskDialog.this);
            }
        });
        distanceToggle1000.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                nearSmsDistance = ((Integer) distanceToggle1000.getTag()).intValue();
                EditTaskDialog.updateVisibility(EditTaskDialog.this);
            }
        });
        distanceToggle2000.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                nearSmsDistance = ((Integer) distanceToggle2000.getTag()).intValue();
                EditTaskDialog.updateVisibility(EditTaskDialog.this);
            }
        });
        distanceToggle5000.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                nearSmsDistance = ((Integer) distanceToggle5000.getTag()).intValue();
                EditTaskDialog.updateVisibility(EditTaskDialog.this);
            }
        });
        sendEndSmsToggle = (ToggleButton) objView.findViewById(R.id.tbSendEndSMS);
        sendEndSmsToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.updateToggle((ToggleButton) v);
                sendEndSms ^= true;
                EditTaskDialog.updateVisibility(EditTaskDialog.this);
            }
        });
        app.setToggle(sendEndSmsToggle, false);
        endSmsEdit = (EditText) objView.findViewById(R.id.editEndSMS);

        dialogHolder.show();
        // With a record id of zero, SMS is forced off, overriding the flag loaded above.
        // smsRecordId must be non-null here, or longValue() throws.
        if (smsRecordId.longValue() == 0L) {
            smsEnabled = false;
        }
        // Delete is hidden for a task with no savedId. deleteVisibility is 0, which is
        // View.VISIBLE.
        dialogHolder.deleteText.setVisibility(task.savedId == null ? View.GONE : deleteVisibility);
        ToggleButton button;
        if (editingTask) {
            // typeCode must be non-null when editing. Types 219 and 220 open on notifyOffToggle,
            // which is bound to the tbTaskTabPlaces tab; other types open on photoOnToggle, bound
            // to tbTaskTabTask. A new task opens on notifyOnToggle, bound to tbTaskTabSchedule.
            int typeCode = task.typeCode.intValue();
            button = typeCode != 219 && typeCode != 220 ? photoOnToggle : notifyOffToggle;
        } else {
            button = notifyOnToggle;
        }
        // These calls come after every view above has been found, so any view field they touch is
        // already assigned.
        selectCategory(button);
        setEditTaskValues();
        refreshPresets();
    }
}
