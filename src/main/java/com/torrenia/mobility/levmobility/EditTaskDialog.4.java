package com.torrenia.mobility.levmobility;

import android.content.res.Resources;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.torrenia.mobility.trustedelderlycare.R;
import app.database.DateUtils;
import app.helpers.ResourceAppender;
import app.helpers.ViewUtils;
import com.torrenia.mobility.levmobility.TaskTable;

/**
 * Holds the views of the task edit dialog and the task they edit. The render methods write the
 * shown values back into task.
 */
public class EditTaskDialog {

    public ToggleButton sixthTabButton;
    public ToggleButton extendedTabButton;
    public ToggleButton extraToggle9;
    public ToggleButton extraToggle10;
    public TextView eTimeTxt;
    /**
     * Start of the one-day window used by the date seek bar. It is also the default start when
     * none is given.
     */
    public long datePtnMillis;
    public SeekBar mDateSelSeek;
    public TextView eDurTxt;
    public ToggleButton extraToggle11;
    public EditText eNmTxt;
    public ToggleButton extraToggle1;
    public TextView eActer1Txt;
    public ToggleButton extraToggle12;
    public ToggleButton extraToggle2;
    public TextView eActee2Txt;
    public ToggleButton extraToggle13;
    public TextView eSummaryTxt;
    public ToggleButton extraToggle3;
    public ToggleButton presetCustom1BtnButton;
    public ToggleButton presetCustom2BtnButton;
    public ToggleButton presetPill1BtnButton;
    public ToggleButton presetAlarm1BtnButton;
    public ToggleButton dateButton;
    public ToggleButton presetQuestionBtn;
    public ToggleButton extraToggle4;
    public ToggleButton timeButton;
    public TextView eErrTxt;
    public ToggleButton presetPatientDocBtnButton;
    public ToggleButton presetPatientRxBtnButton;
    public ToggleButton presetSurvey1BtnButton;
    public ToggleButton presetSurvey2BtnButton;
    public ToggleButton presetSurvey3BtnButton;
    public ToggleButton extraToggle5;
    public TextView labelText;
    public ToggleButton mainToggle;
    public LinearLayout extendedTabPanel;
    public ToggleButton extraToggle6;
    public LinearLayout firstTabPanel;
    public LinearLayout secondTabPanel;
    public LinearLayout thirdTabPanel;
    public LinearLayout fourthTabPanel;
    public LinearLayout fifthTabPanel;
    public ToggleButton extraToggle7;
    public LinearLayout sixthTabPanel;
    public ToggleButton firstTabButton;
    public ToggleButton secondTabButton;
    public ToggleButton thirdTabButton;
    public ToggleButton fourthTabButton;
    public ToggleButton extraToggle8;
    public ToggleButton fifthTabButton;
    public Resources res;
    public final Lev_ThisApplication app;
    public final DateUtils formatter;
    /**
     * Must be set before renderPresets or renderSchedule is called.
     */
    public TaskTable.TaskData task;

    // Shows the given tab; the extra toggles and the extended tab exist only in extended mode
    public void selectTab(ToggleButton button) {
        if (app.extendedPresets) {
            extendedTabButton.setVisibility(View.VISIBLE);
            extraToggle1.setVisibility(View.VISIBLE);
            extraToggle2.setVisibility(View.VISIBLE);
            extraToggle3.setVisibility(View.VISIBLE);
            extraToggle4.setVisibility(View.VISIBLE);
            extraToggle5.setVisibility(View.VISIBLE);
            extraToggle6.setVisibility(View.VISIBLE);
            extraToggle7.setVisibility(View.VISIBLE);
            extraToggle8.setVisibility(View.VISIBLE);
            extraToggle9.setVisibility(View.VISIBLE);
            extraToggle10.setVisibility(View.VISIBLE);
            extraToggle11.setVisibility(View.VISIBLE);
            extraToggle12.setVisibility(View.VISIBLE);
            extraToggle13.setVisibility(View.VISIBLE);
        } else {
            extendedTabButton.setVisibility(View.GONE);
            extraToggle1.setVisibility(View.GONE);
            // Hidden toggles are also unchecked and passed to app.updateToggle, so no choice stays
            // set on a control the user cannot see.
            extraToggle1.setChecked(false);
            app.updateToggle(extraToggle1);
            extraToggle2.setVisibility(View.GONE);
            extraToggle2.setChecked(false);
            app.updateToggle(extraToggle2);
            extraToggle3.setVisibility(View.GONE);
            extraToggle3.setChecked(false);
            app.updateToggle(extraToggle3);
            extraToggle4.setVisibility(View.GONE);
            extraToggle4.setChecked(false);
            app.updateToggle(extraToggle4);
            extraToggle5.setVisibility(View.GONE);
            extraToggle5.setChecked(false);
            app.updateToggle(extraToggle5);
            extraToggle6.setVisibility(View.GONE);
            extraToggle6.setChecked(false);
            app.updateToggle(extraToggle6);
            extraToggle7.setVisibility(View.GONE);
            extraToggle7.setChecked(false);
            app.updateToggle(extraToggle7);
            extraToggle8.setVisibility(View.GONE);
            extraToggle8.setChecked(false);
            app.updateToggle(extraToggle8);
            extraToggle9.setVisibility(View.GONE);
            extraToggle9.setChecked(false);
            app.updateToggle(extraToggle9);
            extraToggle10.setVisibility(View.GONE);
            extraToggle10.setChecked(false);
            app.updateToggle(extraToggle10);
            extraToggle11.setVisibility(View.GONE);
            extraToggle11.setChecked(false);
            app.updateToggle(extraToggle11);
            extraToggle12.setVisibility(View.GONE);
            extraToggle12.setChecked(false);
            app.updateToggle(extraToggle12);
            extraToggle13.setVisibility(View.GONE);
            extraToggle13.setChecked(false);
            app.updateToggle(extraToggle13);
        }
        // All tab buttons are cleared before the given one is checked. If the button is not one of
        // these seven, every panel ends up hidden.
        firstTabButton.setChecked(false);
        secondTabButton.setChecked(false);
        thirdTabButton.setChecked(false);
        fourthTabButton.setChecked(false);
        fifthTabButton.setChecked(false);
        sixthTabButton.setChecked(false);
        extendedTabButton.setChecked(false);
        button.setChecked(true);
        // Panel visibility is read from the checked state, so it must come after the buttons are
        // set.
        firstTabPanel.setVisibility(firstTabButton.isChecked() ? View.VISIBLE : View.GONE);
        secondTabPanel.setVisibility(secondTabButton.isChecked() ? View.VISIBLE : View.GONE);
        thirdTabPanel.setVisibility(thirdTabButton.isChecked() ? View.VISIBLE : View.GONE);
        fourthTabPanel.setVisibility(fourthTabButton.isChecked() ? View.VISIBLE : View.GONE);
        fifthTabPanel.setVisibility(fifthTabButton.isChecked() ? View.VISIBLE : View.GONE);
        sixthTabPanel.setVisibility(sixthTabButton.isChecked() ? View.VISIBLE : View.GONE);
        extendedTabPanel.setVisibility(extendedTabButton.isChecked() ? View.VISIBLE : View.GONE);
    }

    // Checks that a name was entered and shows the error text otherwise
    public final boolean validate() {
        StringBuilder builder = new StringBuilder();
        int nameLength = ViewUtils.textLength(eNmTxt);
        int visibility = View.VISIBLE;
        boolean valid;
        if (nameLength == 0) {
            // Only an empty name is rejected, and each message ends with a line break.
            ResourceAppender.appendLine(res, R.string.editmember_please_enter_name, builder, "\n");
            valid = false;
        } else {
            valid = true;
        }
        if (!valid) {
            eErrTxt.setText(builder.toString());
        } else {
            visibility = View.GONE;
        }
        eErrTxt.setVisibility(visibility);
        return valid;
    }

    public void toggleKeyboard() {
        InputMethodManager systemService = (InputMethodManager) app.getSystemService("input_method");
        if (systemService.isActive()) {
            // The flags are SHOW_IMPLICIT and HIDE_NOT_ALWAYS. Because this toggles, a keyboard
            // that is already shown gets hidden.
            systemService.toggleSoftInput(1, 2);
        }
        // The error text is hidden whenever the keyboard is toggled.
        eErrTxt.setVisibility(View.GONE);
    }

    public void hideKeyboard() {
        String.format("%s.ToggleKeyboardOff: ", "Dialog_EditTask");
        InputMethodManager systemService = (InputMethodManager) app.getSystemService("input_method");
        if (systemService.isActive()) {
            // The name field's window token is used, so the field must already be attached to a
            // window.
            systemService.hideSoftInputFromWindow(eNmTxt.getWindowToken(), 0);
        }
    }

    // Marks the preset of the task and shows its name in the summary
    public void renderPresets() {
        // Every preset button is cleared first, so at most one is checked afterwards.
        presetCustom1BtnButton.setChecked(false);
        presetPill1BtnButton.setChecked(false);
        presetAlarm1BtnButton.setChecked(false);
        presetQuestionBtn.setChecked(false);
        presetCustom2BtnButton.setChecked(false);
        presetPatientDocBtnButton.setChecked(false);
        presetPatientRxBtnButton.setChecked(false);
        presetSurvey1BtnButton.setChecked(false);
        presetSurvey2BtnButton.setChecked(false);
        presetSurvey3BtnButton.setChecked(false);
        // The actor and actee hints are reset on every render, whatever the preset.
        eActer1Txt.setText(String.format("%s", res.getString(R.string.tasks_actor_explain)));
        eActee2Txt.setText(String.format("%s", res.getString(R.string.tasks_actee_explain)));
        // task and task.presetId must be non-null, because unboxing a null Long throws.
        int presetId = task.presetId.intValue();
        int presetName;
        // Ids 201 and 224 and every unknown id check presetCustom2BtnButton. Ids 301 and 202 to
        // 223 check no button but still name the preset in the summary.
        switch (presetId) {
            case 0:
                presetCustom1BtnButton.setChecked(true);
                presetName = R.string.edittask_preset_custom1;
                break;
            case 1:
                presetAlarm1BtnButton.setChecked(true);
                presetName = R.string.edittask_preset_24_alarm;
                break;
            case 2:
                presetPill1BtnButton.setChecked(true);
                presetName = R.string.edittask_preset_pill;
                break;
            case 3:
                presetQuestionBtn.setChecked(true);
                presetName = R.string.edittask_preset_question;
                break;
            case 101:
                presetPatientDocBtnButton.setChecked(true);
                presetName = R.string.edittask_preset_patient_document;
                break;
            case 102:
                presetPatientRxBtnButton.setChecked(true);
                presetName = R.string.edittask_preset_24_prescribe;
                break;
            case 301:
                presetName = R.string.edittask_preset_24_iot;
                break;
            case 111:
                presetSurvey1BtnButton.setChecked(true);
                presetName = R.string.edittask_preset_patient_survey1;
                break;
            case 112:
                presetSurvey2BtnButton.setChecked(true);
                presetName = R.string.edittask_preset_patient_survey2;
                break;
            case 113:
                presetSurvey3BtnButton.setChecked(true);
                presetName = R.string.edittask_preset_patient_survey3;
                break;
            case 201:
                presetCustom2BtnButton.setChecked(true);
                presetName = R.string.edittask_preset_24_medicine;
                break;
            case 202:
                presetName = R.string.edittask_preset_24_food;
                break;
            case 203:
                presetName = R.string.edittask_preset_24_drink;
                break;
            case 204:
                presetName = R.string.edittask_preset_24_shop;
                break;
            case 205:
                presetName = R.string.edittask_preset_24_morning;
                break;
            case 206:
                presetName = R.string.edittask_preset_24_toilet;
                break;
            case 207:
                presetName = R.string.edittask_preset_24_hair;
                break;
            case 208:
                presetName = R.string.edittask_preset_24_night;
                break;
            case 209:
                presetName = R.string.edittask_preset_24_walk;
                break;
            case 210:
                presetName = R.string.edittask_preset_24_pet;
                break;
            case 211:
                presetName = R.string.edittask_preset_24_exercise;
                break;
            case 212:
                presetName = R.string.edittask_preset_24_care;
                break;
            case 213:
                presetName = R.string.edittask_preset_24_nurse;
                break;
            case 214:
                presetName = R.string.edittask_preset_24_school;
                break;
            case 215:
                presetName = R.string.edittask_preset_24_phone;
                break;
            case 216:
                presetName = R.string.edittask_preset_24_visit;
                break;
            case 217:
                presetName = R.string.edittask_preset_24_question;
                break;
            case 218:
                presetName = R.string.edittask_preset_24_deliver;
                break;
            case 219:
                presetName = R.string.edittask_preset_24_goto;
                break;
            case 220:
                presetName = R.string.edittask_preset_24_journey;
                break;
            case 221:
                presetName = R.string.edittask_preset_24_alert;
                break;
            case 222:
                presetName = R.string.edittask_preset_24_appointment;
                break;
            case 223:
                presetName = R.string.edittask_preset_24_work;
                break;
            case 224:
                presetCustom2BtnButton.setChecked(true);
                presetName = R.string.edittask_preset_24_task;
                break;
            default:
                presetCustom2BtnButton.setChecked(true);
                presetName = R.string.edittask_preset_24_custom;
                break;
        }
        eSummaryTxt.setText(String.format("%s - %s",
                res.getString(R.string.edittask_preset_selected),
                res.getString(presetName)));
        refreshPresetDetails();
    }

    // Shows start time, duration and end time, and stores them in the task
    public final void renderSchedule(Long startMillis, Long durationMillis) {
        String.format("%s.renderSchedule: ", "Dialog_EditTask");
        // A missing start falls back to datePtnMillis. A missing duration becomes 0, so the end
        // equals the start.
        if (startMillis == null) {
            startMillis = datePtnMillis;
        }
        if (durationMillis == null) {
            durationMillis = 0L;
        }
        String startText = String.format("%s", formatter.formatMillis(startMillis.longValue(), "HH:mm"));
        eTimeTxt.setText(startText);
        Object[] args = new Object[2];
        args[0] = formatter.formatDuration(durationMillis);
        long start = startMillis;
        // The end is shown only as a clock time, so a task that runs past midnight shows the next
        // day's time. For example, 23:30 plus 90 minutes shows 01:00.
        args[1] = formatter.formatMillis(durationMillis + start, "HH:mm");
        String durationText = String.format("%s\n%s", args);
        eDurTxt.setText(durationText);
        // The start is stored on the date and time buttons and on the time text so that later
        // handlers can read it back from the views.
        dateButton.setTag(startMillis);
        timeButton.setTag(startMillis);
        eTimeTxt.setTag(startMillis);
        eDurTxt.setTag(durationMillis);
        // The task fields are read back from the tags just set, so the views and the task always
        // agree. endMillis is always start plus duration.
        task.startMillis = (Long) eTimeTxt.getTag();
        task.durationMillis = (Long) eDurTxt.getTag();
        TaskTable.TaskData data = task;
        long taskStart = data.startMillis;
        data.endMillis = task.durationMillis + taskStart;
    }

    // Maps a time within one day from datePtnMillis onto the seek bar in 5-minute steps
    public final void setDateAdjustProgress(Long millis) {
        "Dialog_EditTask".concat(".setDateAdjustProgress: ");
        int max = mDateSelSeek.getMax();
        // The bar has positions 0 to max, so one full cycle is max + 1 steps.
        int steps = max + 1;
        long value;
        if (millis == null) {
            value = datePtnMillis;
        } else {
            value = millis;
        }
        long dayStart = datePtnMillis;
        // one day in milliseconds
        long dayEnd = dayStart + 86400000L;
        // Each pass moves the value by one day, so a value n days outside the window takes n
        // passes. The result always lands within [datePtnMillis, dayEnd].
        for (; value < datePtnMillis; value += 86400000L) {}
        // Only a value strictly past dayEnd is pulled back, so a value exactly one day after
        // datePtnMillis stays and gives step 288. With a max of 287 the loop below wraps that to
        // 0.
        for (; value > dayEnd; value -= 86400000L) {}
        int progress;
        // 300000 ms = 5 minutes per step
        for (progress = (int) ((value - datePtnMillis) / 300000L); progress > max; progress -= steps) {}
        // The remainder is taken from the absolute time, not from the offset to datePtnMillis, so
        // it matches the part dropped from progress only when datePtnMillis is itself a multiple
        // of 5 minutes. It is kept as the seek bar's tag because the bar can only hold whole
        // steps.
        long remainder = value % 300000L;
        mDateSelSeek.setTag(Long.valueOf(remainder));
        mDateSelSeek.setProgress(progress);
    }
}
