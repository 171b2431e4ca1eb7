package com.torrenia.mobility.levmobility;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.torrenia.mobility.trustedelderlycare.R;

/**
 * Editor for a single task. The widgets are public fields, and the static render methods receive
 * the dialog as a parameter. The edited values live in _m_EditTask.
 */
public class EditTaskDialog {
    // ==================== Fields & Services (instance) =====================
    public EditText _SmsThirdEdit;
    public EditText _editFourthNote;
    public EditText _editDescription;
    public LinearLayout _imageActionsLayout;
    public TextView _UpdateTimeText;
    public TextView _noImageLabel;
    public TextView _addImageHint;
    public ToggleButton _FirstOptionToggle;
    public long _DateStartMS;
    public ImageView _infoImageView;
    public ImageView _detailImageView;
    public TextView _CompleteText;
    public EditText _editFirstEntry;
    public EditText _TaskName;
    public EditText _editFirstEntryAlt;
    public EditText _editSixthEntry;
    public LinearLayout _RadioGroupDate;
    public ImageView _statusImage;
    public EditText _editSixthEntryAlt;
    public ToggleButton _ResultToggle;
    public TextView _statusText;
    public EditText _editSecondEntry;
    public LinearLayout _RadioGroupOver;
    public EditText _editSecondEntryAlt;
    public EditText _LocationEditText;
    public ToggleButton _SecondOptionToggle;
    public RadioButton _TriggerToggle;
    public EditText _editSeventhEntry;
    public RadioButton _EnterKmToggle;
    public EditText _editSeventhEntryAlt;
    public RadioButton _LeaveKmToggle;
    public EditText _editThirdEntry;
    public RadioButton _LaterToggle;
    public EditText _editThirdEntryAlt;
    public ToggleButton _BtnDeleteTask;
    public EditText _editFourthEntry;
    public EditText _editFourthEntryAlt;
    public View _contentView;
    public TextView _imageStatusText;
    public ToggleButton _SmsSendToggle;
    public TextView _titleText;
    public ToggleButton _SmsEnableToggle;
    public ProgressBar _progressBar;
    public EditText _editFifthEntry;
    public LinearLayout _SmsOptionsPanel;
    public TextView _headerText;
    public EditText _editFifthEntryAlt;
    public TextView _SmsToText;
    public LinearLayout _contentPanel;
    public EditText _SmsNumberEdit;
    public String _TaskTitle;
    public TextView _errorText;
    public String _TaskPlace;
    public TextView _taskInfoLabel;
    public TextView _detailInfoLabel;
    public TextView _SmsHintText;
    public ToggleButton _KeyboardToggle;
    public EditText _editFirstNote;
    public TextView _SmsNoteText;
    public ToggleButton _SetToggle1;
    public LinearLayout _SmsPanel;
    public ToggleButton _SmsFirstToggle;
    public String _ArrivedPrompt;
    public LinearLayout _buttonRow;
    public EditText _SmsFirstEdit;
    /**
     * Mirrors the tag of _CurrentSpeedToggle after renderETA. Null means no ETA is set, and the
     * 'E' placeholder in formatSms then falls back to the unknown-time text.
     */
    public Long _EtaStartMS;
    public LinearLayout _SmsFirstRow;
    public LinearLayout _SmsSecondRow;
    public LinearLayout _bottomPanel;
    public EditText _editSecondNote;
    public ToggleButton _CurrentSpeedToggle;
    public LinearLayout _SmsThirdRow;
    public LinearLayout _footerPanel;
    public ToggleButton _SmsSecondToggle;
    public LinearLayout _SmsSecondPanel;
    public LinearLayout _infoPanel;
    public EditText _SmsSecondEdit;
    public ToggleButton _DistanceFirstToggle;
    public EditText _editThirdNote;
    public ToggleButton _DistanceSecondToggle;
    public LinearLayout _detailPanel;
    public ToggleButton _DistanceThirdToggle;
    public ToggleButton _DistanceFourthToggle;
    public ToggleButton _SmsThirdToggle;
    /**
     * Serves as the unsaved-changes flag. closeClick only asks about saving when this is true.
     * applyFieldChanges sets it, and only when every one of its steps succeeds.
     */
    public boolean _DateIsAdjusted = false;
    public final Runnable saveRunnable = new Runnable() {
        @Override
        public void run() {
            EditTaskDialog.this.saveClick();
        }
    };
    /**
     * Confirming the prompt built in deleteClick runs this, which starts a DeleteTask with an
     * empty string argument.
     */
    public final Runnable deleteRunnable = new Runnable() {
        @Override
        public void run() {
            DeleteTask t = new DeleteTask();
            t.execute("");
        }
    };
    public Bitmap _taskInfoImage = null;
    public Bitmap _taskDetailImage = null;
    /**
     * renderSmsPanel unboxes this, so it must not be null by then.
     */
    public Long _TaskId;
    public boolean _HasResult;
    public String _ResultTemplate;
    public String _ResultText;
    public long _Trigger;
    public boolean _SmsEnabled;
    public String _SmsToName;
    public String _SmsToNumber;
    public boolean _SmsFirstEnabled;
    public String _SmsFirstTemplate;
    public String _SmsFirstText;
    public boolean _SmsSecondEnabled;
    public String _SmsSecondTemplate;
    public String _SmsSecondText;
    public long _SmsDistance;
    public boolean _SmsThirdEnabled;
    public String _SmsThirdTemplate;
    public String _SmsThirdText;
    public Context _context;
    public Resources _Res;
    public final Lev_ThisApplication app;
    public final ServiceHub.DateUtils _DU;
    public MobilityGroup _Model;
    public final LevActivity_Main.GroupInfo _DispatcherInfo;
    public TaskData.TaskGroup.Task _m_EditTask;

    //---------------------------------------------------------------------------------------------
    //  RenderETA
    //---------------------------------------------------------------------------------------------
    public static void renderETA(EditTaskDialog dialog, Long eta)
    {
        String.format("%s.renderETA: ", "Dialog_EditTask");

        StringBuilder s = new StringBuilder();
        String S;
        if (eta != null)
        {
            // The span runs from _DateStartMS to the ETA.
            S = String.format("%s + %s", dialog._Res.getString(R.string.goto_now), dialog._DU.formatSpan(dialog._DateStartMS, eta));
            dialog._UpdateTimeText.setText(S);

            s.append(dialog.app.formatEtaText(dialog._Res, eta, "\n"));
            dialog._CurrentSpeedToggle.setChecked(true);
            dialog.app.applyToggleState(dialog._CurrentSpeedToggle);
        }
        else
        {
            s.append(dialog._Res.getString(R.string.goto_not_set));
            dialog._CurrentSpeedToggle.setChecked(false);
            dialog.app.applyToggleState(dialog._CurrentSpeedToggle);
            // With no ETA, the span is measured from _DateStartMS to itself, so the text still has
            // the "now + span" form.
            S = String.format("%s + %s", dialog._Res.getString(R.string.goto_now), dialog._DU.formatSpan(dialog._DateStartMS, dialog._DateStartMS));
            dialog._UpdateTimeText.setText(S);
        }
        S = s.toString();
        dialog._CurrentSpeedToggle.setTag(eta);

        String s1 = String.format("%s (%s)", dialog._Res.getString(R.string.goto_eta_long), dialog._Res.getString(R.string.goto_eta));
        String s2 = String.format("%s\n%s", s1, S);
        dialog.app.setToggleTexts(dialog._CurrentSpeedToggle, s2, s1);
        dialog._EtaStartMS = (Long) dialog._CurrentSpeedToggle.getTag();

        // Check the trigger radio whose tag matches the current trigger
        if (dialog._Trigger == ((Integer) dialog._TriggerToggle.getTag())) dialog._TriggerToggle.setChecked(true);
        // Each trigger radio tag must be an Integer. A null tag fails on unboxing. The long
        // _Trigger is compared after widening the int. If no tag matches, no radio is checked
        // here.
        if (dialog._Trigger == ((Integer) dialog._EnterKmToggle.getTag())) dialog._EnterKmToggle.setChecked(true);
        if (dialog._Trigger == ((Integer) dialog._LeaveKmToggle.getTag())) dialog._LeaveKmToggle.setChecked(true);
        if (dialog._Trigger == ((Integer) dialog._LaterToggle.getTag())) dialog._LaterToggle.setChecked(true);

        dialog._ResultToggle.setChecked(dialog._HasResult);
        dialog.app.applyToggleState(dialog._ResultToggle);
        dialog._LocationEditText.setText(dialog._ResultText);
        dialog._LocationEditText.setVisibility(dialog._HasResult ? View.VISIBLE : View.GONE);

        dialog._RadioGroupOver.setVisibility(!dialog._ResultToggle.isChecked() ? View.GONE : View.VISIBLE);

        dialog._RadioGroupDate.setVisibility(View.GONE);
        dialog._ResultText = dialog.formatSms(dialog._ResultTemplate);
    }

    //---------------------------------------------------------------------------------------------
    //  RenderSmsPanel
    //---------------------------------------------------------------------------------------------
    public static void renderSmsPanel(EditTaskDialog dialog)
    {
        // _SmsToNumber must not be null here. An empty number keeps the three message rows and the
        // send toggle hidden.
        boolean hasNumber = dialog._SmsToNumber.length() > 0;
        if (dialog._TaskId > 0L)
        {
            if (dialog.app.smsPanelEnabled)
            {
                dialog._SmsPanel.setVisibility(View.VISIBLE);
                dialog._SmsOptionsPanel.setVisibility(dialog._SmsEnabled ? View.VISIBLE : View.GONE);
                if (dialog._SmsEnabled && hasNumber)
                {
                    dialog._SmsFirstRow.setVisibility(View.VISIBLE);
                    dialog._SmsSecondRow.setVisibility(View.VISIBLE);
                    dialog._SmsThirdRow.setVisibility(View.VISIBLE);
                }
                else
                {
                    dialog._SmsFirstRow.setVisibility(View.GONE);
                    dialog._SmsSecondRow.setVisibility(View.GONE);
                    dialog._SmsThirdRow.setVisibility(View.GONE);
                }
                dialog._SmsHintText.setVisibility(View.VISIBLE);
                dialog._SmsNoteText.setVisibility(View.VISIBLE);
                dialog._SmsFirstText = dialog.formatSms(dialog._SmsFirstTemplate);
                dialog._SmsSecondText = dialog.formatSms(dialog._SmsSecondTemplate);
                dialog._SmsThirdText = dialog.formatSms(dialog._SmsThirdTemplate);
            }
            else
            {
                dialog._SmsPanel.setVisibility(View.GONE);
            }
        }
        dialog._SmsEnableToggle.setChecked(dialog._SmsEnabled);
        dialog.app.applyToggleState(dialog._SmsEnableToggle);
        dialog._SmsOptionsPanel.setVisibility(dialog._SmsEnabled ? View.VISIBLE : View.GONE);
        // Normalises a null name so that the length test below is safe.
        if (dialog._SmsToName == null)
            dialog._SmsToName = "";
        String label = dialog._SmsToName.length() > 0
                ? String.format("%s: %s", dialog._Res.getString(R.string.goto_to), dialog._SmsToName)
                : String.format("%s:", dialog._Res.getString(R.string.goto_to));
        dialog._SmsToText.setText(label);
        dialog._SmsNumberEdit.setText(dialog._SmsToNumber);
        dialog._SmsNumberEdit.setEnabled(true);
        dialog._SmsSendToggle.setVisibility(dialog._SmsEnabled && hasNumber ? View.VISIBLE : View.GONE);

        // Check the distance toggle whose tag matches the current distance
        dialog._DistanceFirstToggle.setChecked(false);
        dialog._DistanceSecondToggle.setChecked(false);
        dialog._DistanceThirdToggle.setChecked(false);
        dialog._DistanceFourthToggle.setChecked(false);
        // Tags must be Integers. The long _SmsDistance is compared after widening.
        if (dialog._SmsDistance == ((Integer) dialog._DistanceFirstToggle.getTag())) dialog._DistanceFirstToggle.setChecked(true);
        if (dialog._SmsDistance == ((Integer) dialog._DistanceSecondToggle.getTag())) dialog._DistanceSecondToggle.setChecked(true);
        if (dialog._SmsDistance == ((Integer) dialog._DistanceThirdToggle.getTag())) dialog._DistanceThirdToggle.setChecked(true);
        if (dialog._SmsDistance == ((Integer) dialog._DistanceFourthToggle.getTag())) dialog._DistanceFourthToggle.setChecked(true);
        dialog.app.applyRadioToggleState(dialog._DistanceFirstToggle);
        dialog.app.applyRadioToggleState(dialog._DistanceSecondToggle);
        dialog.app.applyRadioToggleState(dialog._DistanceThirdToggle);
        dialog.app.applyRadioToggleState(dialog._DistanceFourthToggle);

        dialog._SmsFirstToggle.setChecked(dialog._SmsFirstEnabled);
        dialog.app.applyToggleState(dialog._SmsFirstToggle);
        dialog._SmsFirstEdit.setText(dialog._SmsFirstText);
        // This method never sets _SmsSendToggle's checked state, so this visibility follows
        // whatever that state already is.
        dialog._SmsFirstEdit.setVisibility(dialog._SmsFirstEnabled && dialog._SmsSendToggle.isChecked() ? View.VISIBLE : View.GONE);

        dialog._SmsSecondToggle.setChecked(dialog._SmsSecondEnabled);
        dialog.app.applyToggleState(dialog._SmsSecondToggle);
        dialog._SmsSecondEdit.setText(dialog._SmsSecondText);
        dialog._SmsSecondEdit.setVisibility(dialog._SmsSecondEnabled && dialog._SmsSendToggle.isChecked() ? View.VISIBLE : View.GONE);
        dialog._SmsSecondPanel.setVisibility(dialog._SmsSecondToggle.isChecked() ? View.VISIBLE : View.GONE);

        dialog._SmsThirdToggle.setChecked(dialog._SmsThirdEnabled);
        dialog.app.applyToggleState(dialog._SmsThirdToggle);
        dialog._SmsThirdEdit.setText(dialog._SmsThirdText);
        dialog._SmsThirdEdit.setVisibility(!dialog._SmsThirdEnabled || !dialog._SmsSendToggle.isChecked() ? View.GONE : View.VISIBLE);
    }

    // ==================================================================================
    // 	ApplyFieldChanges
    //---------------------------------------------------------------------------------------------
    public final void applyFieldChanges() {
        String xtag = String.format("%s.ApplyFieldChanges: ", "Dialog_EditTask");
        try {
            // Stores the current description in its own tag before it is copied.
            rememberFields();

            _m_EditTask.name = _TaskName.getText().toString();
            _m_EditTask.infoImage = (String) _infoImageView.getTag();
            _m_EditTask.detailImage = (String) _detailImageView.getTag();
            _m_EditTask.description = _editDescription.getText().toString();
            _m_EditTask.firstEntry = _editFirstEntry.getText().toString();
            _m_EditTask.firstEntryAlt = _editFirstEntryAlt.getText().toString();
            _m_EditTask.secondEntry = _editSecondEntry.getText().toString();
            _m_EditTask.secondEntryAlt = _editSecondEntryAlt.getText().toString();
            _m_EditTask.thirdEntry = _editThirdEntry.getText().toString();
            _m_EditTask.thirdEntryAlt = _editThirdEntryAlt.getText().toString();
            _m_EditTask.fourthEntry = _editFourthEntry.getText().toString();
            _m_EditTask.fourthEntryAlt = _editFourthEntryAlt.getText().toString();
            _m_EditTask.fifthEntry = _editFifthEntry.getText().toString();
            _m_EditTask.fifthEntryAlt = _editFifthEntryAlt.getText().toString();
            _m_EditTask.firstNote = _editFirstNote.getText().toString();
            _m_EditTask.secondNote = _editSecondNote.getText().toString();
            _m_EditTask.thirdNote = _editThirdNote.getText().toString();
            _m_EditTask.fourthNote = _editFourthNote.getText().toString();
            _m_EditTask.sixthEntry = _editSixthEntry.getText().toString();
            _m_EditTask.sixthEntryAlt = _editSixthEntryAlt.getText().toString();
            _m_EditTask.seventhEntry = _editSeventhEntry.getText().toString();
            _m_EditTask.seventhEntryAlt = _editSeventhEntryAlt.getText().toString();

            collectFlags();

            // Runs after collectFlags(), so it tests the flags just collected against the mask
            // 192. The result is stored as 1 or 0.
            _m_EditTask.toolRequest = Lev_ThisApplication.hasAnyFlagLong(_m_EditTask.flags, 192L) ? 1L : 0L;
            _m_EditTask.DateStartMS = (Long) _UpdateTimeText.getTag();

            _m_EditTask.Duration = (Long) _CompleteText.getTag();

            // For example, a start of 1000 ms and a duration of 500 ms give an end of 1500 ms.
            _m_EditTask.DateEndMS = _m_EditTask.DateStartMS + _m_EditTask.Duration;

            // finally remember to mark this true
            _DateIsAdjusted = true;
        } catch (Exception e) {
            app.logError(xtag, e, null);
        }
    }

    //---------------------------------------------------------------------------------------------
    //      CloseClick
    //          asks "Do you want to save your changes?" when there are unsaved changes
    //---------------------------------------------------------------------------------------------
    public void closeClick() {
        String xtag = String.format("%s.CloseClickAsk: ", "Dialog_EditTask");
        try {
            app.logInfo(xtag, "action CloseClickAsk", ServiceHub.AppLogger.action, xtag.hashCode());
            if (_DateIsAdjusted) {
                String p1 = _Res.getString(R.string.yesno_unsaved_changes);
                YesNoDialog dlg = new YesNoDialog(_Res.getString(R.string.yesno_save_changes), null, p1, null,
                        _Res.getString(R.string.btn_save),
                        _Res.getString(R.string.btn_discard),
                        _Res.getString(R.string.btn_cancel),
                        saveRunnable, closeRunnable, null, app.mainActivity, null);
            } else
                closeRunnable.run();
        }
        catch (Exception e) { app.logError(xtag, e, null); }
    }

    /**
     * Returns without acting while _BtnDeleteTask is checked.
     */
    public void deleteClick() {
        String xtag = String.format("%s.DeleteClick: ", "Dialog_EditTask");
        try {
            if (_BtnDeleteTask.isChecked())
                return;

            app.logInfo(xtag, "action DeleteClick", ServiceHub.AppLogger.action, xtag.hashCode());
            hideSoftKeyboard();
            if (!isValid())
                return;

            // Copies the fields first so the prompt shows the name currently typed. This also sets
            // _DateIsAdjusted.
            applyFieldChanges();

            String prompt = String.format("%s %s %s %s.", _Res.getString(R.string.yesno_delete_task), _m_EditTask.name, _Res.getString(R.string.yesno_from_group), _Model.groupInfo.description);
            YesNoDialog dlg = new YesNoDialog(_Res.getString(R.string.yesno_confirm_delete), null, prompt, null, _Res.getString(R.string.btn_delete), null, _Res.getString(R.string.btn_cancel), deleteRunnable, null, null, app.mainActivity, null);
        }
        catch (Exception e) {
            app.logError(xtag, e, null);
        }
    }

    // Replaces the $-placeholders of an SMS template; "$$" gives a literal '$'
    public final String formatSms(String template) {
        String ret = "";
        String xtag = String.format("%s.FormatSMS: ", "Dialog_EditTask");
        try {
            StringBuilder s = new StringBuilder();
            int templateSize = template.length();
            for (int i = 0; i < templateSize; i++) {
                char c = template.charAt(i);
                if (c == '$') {
                    // A lone '$' at the end of the template makes charAt throw, so the whole
                    // result becomes "".
                    i++;
                    c = template.charAt(i);
                    if (c != '$') {
                        String value;
                        switch (c) {
                            case 'A':
                                value = _DU.formatDateTime(_DU.now(), "");
                                break;
                            case 'M':
                                value = _DispatcherInfo.tabPage.pageInfo.contact.name;
                                break;
                            case 'P':
                                value = _TaskPlace;
                                break;
                            case 'g':
                                value = _DispatcherInfo.label;
                                break;
                            case 'm':
                                value = _DispatcherInfo.tabPage.pageInfo.contact.phone;
                                break;
                            case 'p':
                                value = _TaskTitle;
                                break;
                            case 'D': {
                                long distance = _SmsDistance;
                                // Whole kilometres are truncated, so 2500 gives "2km" and 1999
                                // gives "1km". Values below 1000 keep one decimal, so 500 gives
                                // "0.5km".
                                value = distance >= 1000L
                                        ? String.format(app.locale, "%dkm", distance / 1000L)
                                        : String.format(app.locale, "%.1fkm", distance / 1000.0F);
                                break;
                            }
                            case 'E':
                                value = _DU.formatDateTime(_EtaStartMS, _Res.getString(R.string.goto_unknown_time));
                                break;
                            case 'F':
                                value = _ArrivedPrompt;
                                break;
                            case 'G':
                                value = _DispatcherInfo.title;
                                break;
                            default:
                                // unknown placeholder is kept as written
                                s.append('$');
                                s.append(c);
                                continue;
                        }
                        // A null value, such as an unset _TaskPlace, is appended as the text
                        // "null".
                        s.append(value);
                        continue;
                    }
                }
                s.append(c);
            }
            ret = s.toString();
        }
        catch (Exception e) { app.logError(xtag, e, null); }
        return ret;
    }

    /**
     * Fills the description and both images from _m_EditTask. It then records the description as
     * the baseline through rememberFields().
     */
    public final void initFields()
    {
        String xtag = String.format("%s.InitFields: ", "Dialog_EditTask");
        try
        {
            String description = _m_EditTask.description;
            _editDescription.setText(description == null ? "" : description);

            // image
            String infoTag = _m_EditTask.infoImage;
            _infoImageView.setTag(infoTag);
            ImageHelper helper = app.colorHelper;
            // Falls back to the default task image. The detail image below falls back to null
            // instead.
            Bitmap bitmap = _taskInfoImage = helper.loadImage(infoTag, helper.defaultTaskImage);
            _infoImageView.setImageBitmap(bitmap);
            String detailTag = _m_EditTask.detailImage;
            _detailImageView.setTag(detailTag);
            Bitmap detailBitmap = _taskDetailImage = app.colorHelper.loadImage(detailTag, null);
            _detailImageView.setImageBitmap(detailBitmap);

            // A tag of "DELETE" counts as having no image, the same as null.
            if (infoTag != null && !infoTag.equals("DELETE")) {
                _imageActionsLayout.setVisibility(View.VISIBLE);
                _noImageLabel.setVisibility(View.GONE);
                _addImageHint.setVisibility(View.GONE);
            } else {
                _imageActionsLayout.setVisibility(View.GONE);
                _noImageLabel.setVisibility(View.VISIBLE);
                _addImageHint.setVisibility(View.VISIBLE);
            }
            rememberFields();
        } catch (Exception e) {
            app.logError(xtag, e, null);
        }
    }

    /**
     * Below API 29, the captured file is found by its path and scanned into the media store. The
     * empty listener means nothing waits for the scan. From API 29 on, the Uri is used instead.
     */
    public void processCapturedTaskInfoImageFile() {
        String xtag = String.format("%s.ProcessCapturedTaskInfoImageFile: ", "Dialog_EditTask");
        String path = _m_EditTask.capturedImagePath;
        Uri uri = _m_EditTask.capturedImageUri;
        try {
            if (Build.VERSION.SDK_INT < 29) {
                MediaScannerConnection.scanFile(_context, new String[]{path}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String scannedPath, Uri scannedUri) {}
                });
                processTaskInfoImageFile(path, null);
            } else {
                processTaskInfoImageFile(null, uri);
            }
        } catch (Exception e) {
            app.logError(xtag, e, null);
        }
    }

    /**
     * Both arguments null means no source, so the default image is shown with a null tag. Only a
     * successfully stored bitmap gets a tag, which is then written into _infoImageView and read by
     * applyFieldChanges.
     */
    public void processTaskInfoImageFile(String path, Uri uri) {
        String xtag = String.format("%s.ProcessTaskInfoImageFile: ", "Dialog_EditTask");
        try {
            _taskInfoImage = null;
            Bitmap image;
            String imageTag = null;
            if (uri == null && path == null) {
                image = app.colorHelper.defaultTaskImage;
                _taskInfoImage = image;
            } else {
                try {
                    int width;
                    int height;
                    // These are the square bounds passed to loadScaledImage: 1352 by 1352 with
                    // large images, 372 by 372 otherwise.
                    if (app.largeImages) {
                        width = 1352;
                        height = 1352;
                    } else {
                        width = 372;
                        height = 372;
                    }
                    Bitmap bitmap = app.colorHelper.loadScaledImage(path, uri, width, height, true);
                    _taskInfoImage = bitmap;
                    if (bitmap != null) {
                        imageTag = app.colorHelper.storeImage(bitmap);
                        image = _taskInfoImage;
                    } else {
                        image = null;
                    }
                } catch (Exception e) {
                    app.logError(xtag, e, null);
                    image = app.colorHelper.defaultTaskImage;
                    _taskInfoImage = image;
                }
            }
            if (image == null) {
                image = app.colorHelper.defaultTaskImage;
            }
            if (imageTag != null) {
                if (imageTag.equals("DELETE")) {
                    _imageActionsLayout.setVisibility(View.GONE);
                    _noImageLabel.setVisibility(View.VISIBLE);
                } else {
                    _imageActionsLayout.setVisibility(View.VISIBLE);
                    _noImageLabel.setVisibility(View.VISIBLE);
                }
            } else {
                _imageActionsLayout.setVisibility(View.GONE);
                _noImageLabel.setVisibility(View.VISIBLE);
            }
            _addImageHint.setVisibility(View.VISIBLE);
            _infoImageView.setTag(imageTag);
            _infoImageView.setImageBitmap(image);
            _infoImageView.invalidate();
            refreshTaskInfo();
        } catch (Exception e) {
            app.logError(xtag, e, null);
        } finally {
            // Hides the status text on every path, including a failed load.
            _imageStatusText.setVisibility(View.GONE);
        }
    }

    /**
     * Saves the description text in its own tag, which later serves as the value to compare edits
     * against.
     */
    public final void rememberFields() {
        String xtag = String.format("%s.RememberFields: ", "Dialog_EditTask");
        try {
            EditText text = _editDescription;
            text.setTag(text.getText().toString());
        } catch (Exception e) {
            app.logError(xtag, e, null);
        }
    }

    // ==================================================================================
    //	Event Functions
    //		save
    //---------------------------------------------------------------------------------------------
    public void saveClick()
    {
        String xtag = String.format("%s.SaveClick: ", "Dialog_EditTask");
        try
        {
            app.logInfo(xtag, "action SaveClick", ServiceHub.AppLogger.action, xtag.hashCode());
            hideSoftKeyboard();
            if (!isValid())
                return;
            // Must precede SaveTask, which has to see the values just copied into _m_EditTask.
            applyFieldChanges();
            _KeyboardToggle.setVisibility(View.GONE);
            _SetToggle1.setVisibility(View.GONE);

            SaveTask t = new SaveTask();
            t.execute("");
        }
        catch (Exception e) { app.logError(xtag, e, null); }
    }

    /**
     * A null or recycled bitmap is passed to setTaskImage unrotated. A 90-degree turn swaps the
     * sides, so 400x300 becomes 300x400.
     */
    public void rotateTaskInfoImage(Bitmap img, int degrees, boolean rotated) {
        String xtag = String.format("%s.TaskInfoImageRotate: ", "Dialog_EditTask");
        try {
            if (img != null && !img.isRecycled()) {
                Matrix matrix = new Matrix();
                matrix.postRotate(degrees);
                // With the filter flag set to true, the bitmap is smoothed while it is rotated.
                img = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
            }
            setTaskImage(img, rotated);
        } catch (Exception e) {
            app.logError(xtag, e, null);
        }
    }
}
