/*
 * Builds and shows a dialog for picking what kind of new task to create for a group, then hands
 * the chosen template to EditTaskDialog. The constructor reads shared application state and calls
 * showDialog. showDialog wires the dialog buttons and shows one of two views: a grid of preset
 * tiles, filtered per tile by shouldShowPreset and added by addPresetTile, or a fallback grid of
 * fixed toggle buttons. Choosing a tile or a toggle builds a TaskData template, opens
 * EditTaskDialog with parentTask, then dismisses this dialog and sets the dialog field to null.
 * The dialog, inflater and presetGrid fields are filled by showDialog and read later by
 * addPresetTile and the click handlers, so showDialog has to run before any tile is added.
 */
package com.torrenia.mobility.levmobility;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertController;
import androidx.appcompat.app.AlertDialog;
import androidx.gridlayout.widget.GridLayout;

import app.helpers.LevAlertDialog;
import app.helpers.LocaleActivity;
import app.helpers.LocaleHelper;
import app.helpers.StyleHelper;
import app.database.DateUtils;

import com.torrenia.mobility.trustedelderlycare.R;

/**
 * Each instance owns at most one live dialog, held in the dialog field. Every dismissal path shown
 * here sets that field to null, and a new LevAlertDialog is built each time showDialog runs.
 */
public class MapSection {

    // Data
    public final Lev_ThisApplication app;
    /**
     * Copied from the application's dateUtils when the object is built.
     */
    public final DateUtils taskRepository;
    /**
     * Refreshed from LocaleHelper.appContext at the start of showDialog as well as in the
     * constructor, so it follows whatever that shared context is at display time.
     */
    public Context context;
    /**
     * Set in showDialog from the created dialog's own context. addPresetTile inflates every tile
     * with it, so it is null until showDialog has reached the preset grid.
     */
    public LayoutInflater inflater;
    public Resources resources;

    // Parent
    public final LevActivity_Main.MobilityGroup group;
    /**
     * Passed to LevAlertDialog as the host when the dialog is built.
     */
    public final LocaleActivity localeActivity;
    /**
     * Target handed to every EditTaskDialog opened from this dialog. It is set only when
     * app.mainActivity exists, and even then it is null if the group has no tabPage.
     */
    public TabPageGroupFragment parentTask;
    /**
     * Style key passed to StyleHelper.applyStyle. It is the tab page's themeColour, or the
     * application's default hue boxed as a Long when the group has no tabPage. It stays null when
     * app.mainActivity is null.
     */
    public Long parentId;

    // Dialog
    public LevAlertDialog dialog = null;
    /**
     * Error line of the dialog. showDialog hides it when the dialog opens.
     */
    public TextView errorView;
    /**
     * Grid that addPresetTile fills. showDialog clears it and sets its column count before any
     * tile is added.
     */
    public GridLayout presetGrid;
    /**
     * Chooses between the preset tile grid (true) and the fixed toggle grid (false). It is
     * computed once in the constructor, before showDialog reads it.
     */
    public boolean presetsEnabled = false;

    /**
     * Needs a group and a LocaleActivity. The group is dereferenced only when app.mainActivity is
     * set, and the constructor shows the dialog at once.
     */
    public MapSection(LevActivity_Main.MobilityGroup group, LocaleActivity localeActivity) {

        // initialise data
        context = LocaleHelper.appContext;
        resources = context.getResources();
        app = (Lev_ThisApplication) context.getApplicationContext();
        // Reaches the application object by casting the application context, so the running
        // Application has to be a Lev_ThisApplication for this cast to succeed.
        taskRepository = app.dateUtils;

        this.group = group;
        this.localeActivity = localeActivity;
        // parentTask and parentId are filled only on this branch. Without a main activity both
        // stay null, and EditTaskDialog and StyleHelper then receive null.
        if (app.mainActivity != null) {
            app.mainActivity.refreshMain();
            // The main activity is refreshed before the tab page is read.
            parentTask = group.tabPage;
            // Example: with no tabPage, the default hue from colorHelper is boxed with
            // Long.valueOf and becomes the style key.
            parentId = ((group.tabPage != null) ? group.tabPage.themeColour : Long.valueOf(app.colorHelper.hslDefaultHue));
        }

        // The tag prefixes any exception logged while the dialog is being set up.
        String tag = "Dialog_SelectTaskTemplate".concat(".NEW: ");
        try {
            // Either application flag is enough to switch on the preset tile view.
            presetsEnabled = app.isQueued || app.extendedPresets;
            // Any exception thrown while building or showing the dialog is caught by the
            // surrounding try and logged; it never reaches the code that created this object.
            showDialog();
        } catch (Exception e) {
            app.logException(tag, e, null);
        }

    }

    /**
     * Shared close action, used by the neutral button and by taps on the title row.
     */
    public void close() {
        String TAG = String.format("%s.CloseClick: ", "Dialog_SelectTaskTemplate");
        try {
            // TAG.hashCode() gives a stable number derived from the tag text, which is logged
            // together with the action code.
            app.logEvent(TAG, "action CloseClick", app.ACTION_CODE, TAG.hashCode());
            // If the dialog is already null, for example after a second close, this line throws.
            // The catch logs that exception rather than passing it on.
            dialog.dismiss();
            dialog = null;
            // The reference is cleared first, so the GC request that follows can reclaim the
            // dismissed dialog's views.
            Runtime.getRuntime().gc();
        } catch (Exception e) {
            app.logException(TAG, e, null);
        }
    }

    /**
     * Builds the dialog, shows it, then fills its views. Views are looked up in contentView, and
     * the positive button is wired only after show() and styling have run.
     */
    public final void showDialog() {
        String title;
        String dialogTag = "Dialog_SelectTaskTemplate".concat(".showDialog: ");

        // initialise resources
        context = LocaleHelper.appContext;
        resources = context.getResources();
        // The title text is applied to tvTitleText in the layout, not to the builder; the
        // builder's own title is cleared below.
        title = resources.getString(R.string.tasks_new_task);

        // initialise dialog
        dialog = new LevAlertDialog(localeActivity, R.layout.dialog_select_task_template);
        // LevAlertDialog supplies the inflated content view and a builder, and both are configured
        // here rather than through a separate AlertDialog.
        View contentView = dialog.contentView;
        AlertDialog.Builder builder = dialog.builder;
        // Writing the builder's P params directly sets the title and custom view without the
        // builder setters.
        AlertController.AlertParams params = builder.P;

        // With no builder title, the layout's own title row is the only heading.
        params.mTitle = null;
        params.mView = contentView;
        // The positive button is given no label and no listener here; its click handler is
        // attached after show().
        builder.setPositiveButton(null, null);
        // The negative button has a listener with an empty body, so a click on it runs no action
        // in this class. updateSaveButton also disables it.
        builder.setNegativeButton(null, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        // The neutral button closes the dialog through the same path as the title row.
        builder.setNeutralButton(null, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                close();
            }
        });
        // The built AlertDialog is stored back into the wrapper, whose show() and dismiss() calls
        // this class uses from here on.
        dialog.dialog = builder.create();

        dialog.show();
        LinearLayout llViewSelectTaskTemplate = (LinearLayout) contentView.findViewById(R.id.llSelectTaskTemplate);
        // parentId may be null here when there was no main activity at construction.
        StyleHelper.applyStyle(parentId, dialog);

        // Set on click listener for save button
        dialog.positiveButton.setOnClickListener(new View.OnClickListener() {
            // Save handler. The button state is refreshed, then the dialog is dismissed and
            // released in the same order as close().
            @Override
            public void onClick(View view) {
                // TAG.hashCode() is used as the numeric id in the event log, the same way close()
                // does it.
                String TAG = String.format("%s.SaveClick: ", "Dialog_SelectTaskTemplate");
                try {
                    app.logEvent(TAG, "action SaveClick", app.ACTION_CODE, TAG.hashCode());
                    String tagExecEvent = String.format("%s.ApplyFieldChanges: ", "Dialog_SelectTaskTemplate");
                    // updateSaveButton is wrapped in its own try, so if it fails the outer block
                    // still dismisses the dialog.
                    try {
                        updateSaveButton();
                    } catch (Exception e) {
                        app.logException(tagExecEvent, e, null);
                    }
                    // This inner dialog refers to the outer field, not a listener parameter,
                    // because this onClick takes a View.
                    dialog.dismiss();
                    dialog = null;
                    Runtime.getRuntime().gc();
                } catch (Exception e) {
                    app.logException(TAG, e, null);
                }
            }
        });

        // The error view starts hidden each time the dialog is built.
        errorView = (TextView) contentView.findViewById(R.id.txtError);
        errorView.setVisibility(View.GONE);

        ((TextView) contentView.findViewById(R.id.tvTitleText)).setText(title);
        ((LinearLayout) contentView.findViewById(R.id.llTitleRow)).setOnClickListener(new View.OnClickListener() {
            // Tapping the title row closes the dialog, just as the neutral button does.
            public void onClick(View v) {
                close();
            }
        });
        ((TextView) contentView.findViewById(R.id.tvEdit)).setVisibility(View.GONE);
        ((TextView) contentView.findViewById(R.id.tvCopy)).setVisibility(View.GONE);

        // Initialise contents
        inflater = LayoutInflater.from(dialog.dialog.getContext());
        // Smallest screen width in dp; it drives the column count of the preset grid.
        int dpWidth = app.getSmallestScreenWidthDp();

        // Initialise group of buttons at top of dialog
        presetGrid = (GridLayout) contentView.findViewById(R.id.gridSelectTaskTemplate24);
        // Clearing first keeps tiles from an earlier fill out of the grid.
        presetGrid.removeAllViews();
        // Subtracts 16 dp and divides by 98 dp per tile, using integer division. Example: a 360 dp
        // screen gives (360-16)/98 = 344/98 = 3 columns, and a 411 dp screen gives 395/98 = 4.
        presetGrid.setColumnCount((dpWidth-16)/98);
        // When presets are off the grid is hidden and stays empty, because the block below is
        // skipped.
        presetGrid.setVisibility((presetsEnabled)?View.VISIBLE:View.GONE);
        // Each tile is added only when shouldShowPreset accepts its six booleans. The order of
        // these calls is the order the tiles appear in the grid.
        if (presetsEnabled) {
            // The six arguments are isAnytime, isWorking, isAround, isConnected, isAlert and
            // isLoggedIn, in that order. This medicine tile shows if any of the isWorking,
            // isAround, isConnected or isLoggedIn pairings matches current application state.
            if (shouldShowPreset(false,true,true,true,false,true)) addPresetTile(201, resources.getString(R.string.edittask_preset_24_medicine), "emoji_task_activity_nnn_medicine_48");
            if (shouldShowPreset(false,true,true,true,true,false)) addPresetTile(202, resources.getString(R.string.edittask_preset_24_food), "emoji_task_activity_94_cutlery_48");
            if (shouldShowPreset(false,true,true,true,false,false)) addPresetTile(203, resources.getString(R.string.edittask_preset_24_drink), "emoji_task_activity_nnn_drink_48");
            if (shouldShowPreset(false,true,false,true,true,true)) addPresetTile(204, resources.getString(R.string.edittask_preset_24_shop), "emoji_task_care_208_shopping_48");
            if (shouldShowPreset(false,true,true,true,false,false)) addPresetTile(205, resources.getString(R.string.edittask_preset_24_morning), "emoji_task_activity_nnn_morning_48");
            if (shouldShowPreset(false,true,false,false,false,false)) addPresetTile(206, resources.getString(R.string.edittask_preset_24_toilet), "emoji_task_care_189_toilet2_48");
            if (shouldShowPreset(false,true,false,false,false,false)) addPresetTile(207, resources.getString(R.string.edittask_preset_24_hair), "emoji_task_care_198_hair_48");
            if (shouldShowPreset(false,true,true,true,false,false)) addPresetTile(208, resources.getString(R.string.edittask_preset_24_night), "emoji_task_activity_96_sleep_48");
            if (shouldShowPreset(false,true,true,true,true,false)) addPresetTile(209, resources.getString(R.string.edittask_preset_24_walk), "emoji_task_activity_105_walking_48");
            if (shouldShowPreset(false,true,true,true,true,false)) addPresetTile(210, resources.getString(R.string.edittask_preset_24_pet), "emoji_task_activity_nnn_pet_48");
            if (shouldShowPreset(false,true,true,true,true,false))  addPresetTile(211, resources.getString(R.string.edittask_preset_24_exercise), "emoji_task_activity_107_exercise_48");
            if (shouldShowPreset(false,true,true,true,false,true)) addPresetTile(212, resources.getString(R.string.edittask_preset_24_care), "emoji_task_activity_97_children_48");
            if (shouldShowPreset(false,true,true,true,false,true)) addPresetTile(213, resources.getString(R.string.edittask_preset_24_nurse), "emoji_task_care_219_nurse_48");
            if (shouldShowPreset(false,false,true,true,false,false)) addPresetTile(214, resources.getString(R.string.edittask_preset_24_school), "emoji_task_activity_88_teaching_48");
            if (shouldShowPreset(false,true,true,true,true,true)) addPresetTile(215, resources.getString(R.string.edittask_preset_24_phone), "emoji_task_activity_78_phone_48");
            if (shouldShowPreset(false,true,true,true,true,true)) addPresetTile(216, resources.getString(R.string.edittask_preset_24_visit), "emoji_task_activity_nnn_visit_48");
            // With all six arguments true, the tile shows whenever at least one of the six
            // application flags tested by shouldShowPreset is set. Tiles 221, 224 and 999 share
            // this rule.
            if (shouldShowPreset(true,true,true,true,true,true))  addPresetTile(217, resources.getString(R.string.edittask_preset_24_question), "emoji_task_activity_93_question_48");
            // Only the isLoggedIn argument is true, so this tile appears only while app.isLoggedIn
            // is set. Preset 189 follows the same rule.
            if (shouldShowPreset(false,false,false,false,false,true)) addPresetTile(218, resources.getString(R.string.edittask_preset_24_deliver), "emoji_task_activity_nnn_deliver_48");
            if (shouldShowPreset(true,false,false,true,true,true)) addPresetTile(219, resources.getString(R.string.edittask_preset_24_goto), "emoji_task_activity_nnn_goto_48");
            if (shouldShowPreset(true,false,false,true,true,true)) addPresetTile(220, resources.getString(R.string.edittask_preset_24_journey), "emoji_task_activity_nnn_journey_48");
            if (shouldShowPreset(true,true,true,true,true,true))  addPresetTile(221, resources.getString(R.string.edittask_preset_24_alert), "emoji_task_care_nnn_alert_48");
            if (shouldShowPreset(false,false,false,false,true,true)) addPresetTile(222, resources.getString(R.string.edittask_preset_24_appointment), "emoji_task_activity_90_clock_48");
            if (shouldShowPreset(false,false,false,false,true,true)) addPresetTile(223, resources.getString(R.string.edittask_preset_24_work), "emoji_task_activity_87_work_48");
            if (shouldShowPreset(true,true,true,true,true,true)) addPresetTile(224, resources.getString(R.string.edittask_preset_24_task), "emoji_task_task_709_list_48");
            // Preset id 301 breaks the 2xx numbering, but addPresetTile has its own switch case
            // for it.
            if (shouldShowPreset(true,false,false,true,false,false)) addPresetTile(301, resources.getString(R.string.edittask_preset_24_iot), "emoji_task_care_212_ice_cold_48");
            if (shouldShowPreset(false,false,false,false,false,true)) addPresetTile(102, resources.getString(R.string.edittask_preset_24_prescribe), "emoji_task_care_181_medicine2_48");
            // Only isAnytime is true, so this tile depends solely on app.isLocationEnabled.
            if (shouldShowPreset(true,false,false,false,false,false)) addPresetTile(1, resources.getString(R.string.edittask_preset_24_alarm), "emoji_task_activity_91a_alarmclock_48");
            // Id 999 is the one preset that addPresetTile builds through buildPreset instead of
            // createTask. It reuses the same list icon as preset 224.
            if (shouldShowPreset(true,true,true,true,true,true)) addPresetTile(999, resources.getString(R.string.edittask_preset_24_custom), "emoji_task_task_709_list_48");
            // Asks the grid to redraw after tiles were added inside this block.
            presetGrid.invalidate();
        }
        // Initialise group of advanced buttons at top of dialog
        ((GridLayout) contentView.findViewById(R.id.gridSelectTaskTemplate)).setVisibility((presetsEnabled)?View.GONE:View.VISIBLE);
        ((LinearLayout) contentView.findViewById(R.id.llTaskPresetsGeneral)).setVisibility(View.VISIBLE);
        ((LinearLayout) contentView.findViewById(R.id.llTaskPresetsPatient)).setVisibility((app.isLoggedIn)?View.VISIBLE:View.GONE);
        ((ToggleButton) contentView.findViewById(R.id.tbTasksAddTaskCustom1)).setOnClickListener(new View.OnClickListener() {
            // Each toggle handler below follows the same steps: log the click with the view id,
            // uncheck the toggle, open EditTaskDialog with a template from app.networkHelper, then
            // dismiss and drop this dialog.
            public void onClick(View v) {
                app.logEvent(dialogTag, "pressed tbTasksAddTaskCustom1", app.CLICK_CODE, R.id.tbTasksAddTaskCustom1);
                ((ToggleButton) v).setChecked(false);
                // The four boolean-style arguments are passed unchanged by every handler in this
                // method, and only the template differs between them.
                new EditTaskDialog(parentTask, app.networkHelper.customPreset1(group, null), true, false, false);
                // dialog is dismissed after EditTaskDialog is created, so both dialogs exist
                // briefly during the switch.
                dialog.dismiss();
                dialog = null;
            }
        });
        ((ToggleButton) contentView.findViewById(R.id.tbTasksAddTaskCustomAll)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.logEvent(dialogTag, "pressed tbTasksAddTaskCustomAll", app.CLICK_CODE, R.id.tbTasksAddTaskCustomAll);
                ((ToggleButton) v).setChecked(false);
                new EditTaskDialog(parentTask, app.networkHelper.customAllPreset(group, null), true, false, false);
                dialog.dismiss();
                dialog = null;
            }
        });
        ((ToggleButton) contentView.findViewById(R.id.tbTasksAddTaskPill)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.logEvent(dialogTag, "pressed tbTasksAddTaskPill", app.CLICK_CODE, R.id.tbTasksAddTaskPill);
                ((ToggleButton) v).setChecked(false);
                new EditTaskDialog(parentTask, app.networkHelper.pillPreset(group, null), true, false, false);
                dialog.dismiss();
                dialog = null;
            }
        });
        ((ToggleButton) contentView.findViewById(R.id.tbTasksAddTaskAlarmClock)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.logEvent(dialogTag, "pressed tbTasksAddTaskAlarmClock", app.CLICK_CODE, R.id.tbTasksAddTaskAlarmClock);
                ((ToggleButton) v).setChecked(false);
                new EditTaskDialog(parentTask, app.networkHelper.alarmClockPreset(group, null), true, false, false);
                dialog.dismiss();
                dialog = null;
            }
        });
        ((ToggleButton) contentView.findViewById(R.id.tbTasksAddTaskQuestion)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.logEvent(dialogTag, "pressed tbTasksAddTaskQuestion", app.CLICK_CODE, R.id.tbTasksAddTaskQuestion);
                ((ToggleButton) v).setChecked(false);
                new EditTaskDialog(parentTask, app.networkHelper.questionPreset(group, null), true, false, false);
                dialog.dismiss();
                dialog = null;
            }
        });

        // Initialise group of patient buttons at top of dialog
        ((ToggleButton) contentView.findViewById(R.id.tbTasksAddTaskPatientDocument)).setOnClickListener(new View.OnClickListener() {
            // The patient toggles are wired even when their row is hidden for a logged-out user;
            // hiding the row only keeps them from being tapped.
            public void onClick(View v) {
                app.logEvent(dialogTag, "pressed tbTasksAddTaskPatientDocument", app.CLICK_CODE, R.id.tbTasksAddTaskPatientDocument);
                ((ToggleButton) v).setChecked(false);
                // The group and a null second argument are passed the same way as for the general
                // toggles.
                new EditTaskDialog(parentTask, app.networkHelper.patientDocumentPreset(group, null), true, false, false);
                dialog.dismiss();
                dialog = null;
            }
        });
        ((ToggleButton) contentView.findViewById(R.id.tbTasksAddTaskPatientPrescribe)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.logEvent(dialogTag, "pressed tbTasksAddTaskPatientPrescribe", app.CLICK_CODE, R.id.tbTasksAddTaskPatientPrescribe);
                ((ToggleButton) v).setChecked(false);
                new EditTaskDialog(parentTask, app.networkHelper.prescribePreset(group, null), true, false, false);
                dialog.dismiss();
                dialog = null;
            }
        });
        ((ToggleButton) contentView.findViewById(R.id.tbTasksAddTaskPatientSurvey1)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.logEvent(dialogTag, "pressed tbTasksAddTaskPatientSurvey1", app.CLICK_CODE, R.id.tbTasksAddTaskPatientSurvey1);
                ((ToggleButton) v).setChecked(false);
                new EditTaskDialog(parentTask, app.networkHelper.survey1Preset(group, null), true, false, false);
                dialog.dismiss();
                dialog = null;
            }
        });
        ((ToggleButton) contentView.findViewById(R.id.tbTasksAddTaskPatientSurvey2)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.logEvent(dialogTag, "pressed tbTasksAddTaskPatientSurvey2", app.CLICK_CODE, R.id.tbTasksAddTaskPatientSurvey2);
                ((ToggleButton) v).setChecked(false);
                new EditTaskDialog(parentTask, app.networkHelper.survey2Preset(group, null), true, false, false);
                dialog.dismiss();
                dialog = null;
            }
        });
        ((ToggleButton) contentView.findViewById(R.id.tbTasksAddTaskPatientSurvey3)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.logEvent(dialogTag, "pressed tbTasksAddTaskPatientSurvey3", app.CLICK_CODE, R.id.tbTasksAddTaskPatientSurvey3);
                ((ToggleButton) v).setChecked(false);
                new EditTaskDialog(parentTask, app.networkHelper.survey3Preset(group, null), true, false, false);
                dialog.dismiss();
                dialog = null;
            }
        });

        ((GridLayout) contentView.findViewById(R.id.gridSelectTaskTemplatePatient)).setVisibility(View.VISIBLE);
        ((LinearLayout) contentView.findViewById(R.id.llSingleTaskTemplate)).setVisibility(View.GONE);
        ((LinearLayout) contentView.findViewById(R.id.llMemberTaskTemplates)).setVisibility(View.GONE);
        ((TableLayout) contentView.findViewById(R.id.tlTaskUnscheduled)).setVisibility(View.GONE);

        // Sets the initial button state: positive enabled and negative disabled.
        updateSaveButton();
    }

    /**
     * Adds one tile to presetGrid and binds its click to building the template chosen by preset.
     * It depends on showDialog having set inflater and presetGrid, and on dialog still being open
     * when the tile is tapped.
     */
    public void addPresetTile(int preset, String label, final String icon) {
        LinearLayout llRootView;
        ImageView imageButton;
        ImageView imageTile;
        TextView textView;
        LinearLayout linearLayout;
        // Inflated with no parent, so the layout params are set when the view is added to the grid
        // on the next line.
        llRootView = (LinearLayout) inflater.inflate(R.layout.list_item_task_preset, null);
        // The view is attached before its children are filled; the children are found within this
        // view, so order does not change the result.
        presetGrid.addView(llRootView);
        imageTile = (ImageView) llRootView.findViewById(R.id.imgTaskPresetTile);
        imageButton = (ImageView) llRootView.findViewById(R.id.imgTaskPreset);
        textView = (TextView) llRootView.findViewById(R.id.tvTaskPresetLabel);
        linearLayout = (LinearLayout) llRootView.findViewById(R.id.llListItemTaskPresetBtn);
        imageTile.setVisibility(View.VISIBLE);
        imageButton.setVisibility(View.VISIBLE);
        textView.setVisibility(View.VISIBLE);
        // The label is formatted with app.labelFormat used as the format string and with "%s" and
        // the label as its arguments.
        textView.setText(String.format(app.labelFormat, "%s", label));
        // The same icon name supplies both the tile background drawable and the foreground emoji.
        imageTile.setImageDrawable(app.colorHelper.getDrawableEmojiTileIcon(icon));
        // The emoji falls back to emoji_blank_48 when no drawable matches the icon name.
        imageButton.setImageDrawable(app.colorHelper.getDrawableEmojiIcon(icon, R.drawable.emoji_blank_48));
        // The icon name is stored as the view's tag, so it can be read back from the view.
        imageButton.setTag(icon);

        // The listener is on the inner button layout, not the root view. It captures preset, label
        // and icon from this call.
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stays null only if the switch assigned nothing, which the listed cases and the
                // default branch rule out.
                DatabaseHelper.TaskTable.TaskData template = null;
                String taskWording;
                // presets are built through the helper held by the application
                TaskHelper presetHelper = app.networkHelper.app.networkHelper;

                // label texts and option bits differ per preset
                switch (preset) {
                    // Each numbered case builds a base task with createTask(group, label, icon,
                    // preset), sets its button labels and ORs in option bits. Because of |=, bits
                    // already set by createTask are kept. Across all cases each label comes with
                    // one bit: confirm with 0x40000, cancel with 0x800, start with 0x1000, photo
                    // with 0x8000000, notes with 0x20000000 and distance with 0x80000000.
                    case 1:
                        template = presetHelper.app.database.taskTable.createTask(group, label, icon, preset);
                        taskWording = presetHelper.context.getString(R.string.edittask_label_action_complete);
                        template.confirmLabel = taskWording;
                        // Preset 1 sets only a confirm label, so only the confirm bit is added.
                        template.flags |= 0x40000L;
                        break;
                    // Preset 102 sets all five of start, cancel, confirm, photo and notes, so it
                    // adds the five matching bits.
                    case 102:
                        template = presetHelper.app.database.taskTable.createTask(group, label, icon, preset);
                        taskWording = presetHelper.context.getString(R.string.edittask_label_action_start);
                        template.startLabel = taskWording;
                        taskWording = presetHelper.context.getString(R.string.edittask_label_action_cancel);
                        template.cancelLabel = taskWording;
                        taskWording = presetHelper.context.getString(R.string.edittask_label_action_complete);
                        template.confirmLabel = taskWording;
                        taskWording = presetHelper.context.getString(R.string.edittask_label_action_photo);
                        template.photoLabel = taskWording;
                        taskWording = presetHelper.context.getString(R.string.edittask_label_action_notes_optional);
                        template.notesLabel = taskWording;
                        // Example: 0x800 | 0x1000 | 0x8000000 | 0x20000000 | 0x40000 = 0x28041800.
                        template.flags |= (0x800L | 0x1000L | 0x8000000L | 0x20000000L | 0x40000L);
                        break;
                    // Cancel, confirm and photo labels with their three bits, and no start step.
                    case 201:
                        template = presetHelper.app.database.taskTable.createTask(group, label, icon, preset);
                        taskWording = presetHelper.context.getString(R.string.edittask_label_action_cancel);
                        template.cancelLabel = taskWording;
                        taskWording = presetHelper.context.getString(R.string.btn_confirm);
                        template.confirmLabel = taskWording;
                        taskWording = presetHelper.context.getString(R.string.edittask_label_action_photo);
                        template.photoLabel = taskWording;
                        // 0x800 | 0x8000000 | 0x40000 = 0x8040800.
                        template.flags |= (0x800L | 0x8000000L | 0x40000L);
                        break;
                    case 202:
                        template = presetHelper.app.database.taskTable.createTask(group, label, icon, preset);
                        taskWording = presetHelper.context.getString(R.string.edittask_label_action_start);
                        template.startLabel = taskWording;
                        taskWording = presetHelper.context.getString(R.string.edittask_label_action_cancel);
                        template.cancelLabel = taskWording;
                        taskWording = presetHelper.context.getString(R.string.btn_finish);
                        template.confirmLabel = taskWording;
                        taskWording = presetHelper.context.getString(R.string.edittask_label_action_photo);
                        template.photoLabel = taskWording;
                        template.flags |= (0x800L | 0x1000L | 0x8000000L | 0x40000L);
                        break;
                    case 203:
                        template = presetHelper.app.database.taskTable.createTask(group, label, icon, preset);
                        taskWording = presetHelper.context.getString(R.string.edittask_label_action_cancel);
                        template.cancelLabel = taskWording;
                        taskWording = presetHelper.context.getString(R.string.btn_confirm);
                        template.confirmLabel = taskWording;
                        // The distance field gets a drink wording, not a distance wording, for
                        // this preset.
                        taskWording = presetHelper.context.getString(R.string.edittask_label_action_drink_long);
                        template.distanceLabel = taskWording;
                        // The distance bit 0x80000000L is written as a long literal, so it sets
                        // bit 31 of the long flags and not a sign bit.
                        template.flags |= (0x800L | 0x80000000L | 0x40000L);
                        break;
                    case 204:
                        template = presetHelper.app.database.taskTable.createTask(group, label, icon, preset);
                        taskWording = presetHelper.context.getString(R.string.edittask_label_action_cancel);
                        template.cancelLabel = taskWording;
                        taskWording = presetHelper.context.getString(R.string.btn_confirm);
                        template.confirmLabel = taskWording;
                        taskWording = presetHelper.context.getString(R.string.edittask_label_action_photo);
                        template.photoLabel = taskWording;
                        taskWording = presetHelper.context.getString(R.string.edittask_label_action_notes_optional);
                        template.notesLabel = taskWording;
                        template.flags |= (0x800L | 0x8000000L | 0x20000000L | 0x40000L);
                        break;
                    case 205:
                        template = presetHelper.app.database.taskTable.createTask(group, label, icon, preset);
                        taskWording = presetHelper.context.getString(R.string.edittask_label_action_cancel);
                        template.cancelLabel = taskWording;
                        taskWording = presetHelper.context.getString(R.string.btn_confirm);
                        template.confirmLabel = taskWording;
                        // 0x800 | 0x40000 = 0x40800. Presets 206, 207, 208 and 221 add the same
                        // two bits.
                        template.flags |= (0x800L | 0x40000L);
                        break;
                    case 206:
                        template = presetHelper.app.database.taskTable.createTask(group, label, icon, preset);
                        taskWording = presetHelper.context.getString(R.string.edittask_label_action_cancel);
                        template.cancelLabel = taskWording;
                        taskWording = presetHelper.context.getString(R.string.btn_confirm);
                        template.confirmLabel = taskWording;
                        template.flags |= (0x800L | 0x40000L);
                        break;
                    case 207:
                        template = presetHelper.app.database.taskTable.createTask(group, label, icon, preset);
                        taskWording = presetHelper.context.getString(R.string.edittask_label_action_cancel);
                        template.cancelLabel = taskWording;
                        taskWording = presetHelper.context.getString(R.string.btn_confirm);
                        template.confirmLabel = taskWording;
                        template.flags |= (0x800L | 0x40000L);
                        break;
                    case 208:
                        template = presetHelper.app.database.taskTable.createTask(group, label, icon, preset);
                        taskWording = presetHelper.context.getString(R.string.edittask_label_action_cancel);
                        template.cancelLabel = taskWording;
                        taskWording = presetHelper.context.getString(R.string.btn_confirm);
                        template.confirmLabel = taskWording;
                        template.flags |= (0x800L | 0x40000L);
                        break;
                    case 209:
                        template = presetHelper.app.database.taskTable.createTask(group, label, icon, preset);
                        taskWording = presetHelper.context.getString(R.string.edittask_label_action_start);
                        template.startLabel = taskWording;
                        taskWording = presetHelper.context.getString(R.string.edittask_label_action_cancel);
                        template.cancelLabel = taskWording;
                        taskWording = presetHelper.context.getString(R.string.btn_finish);
                        template.confirmLabel = taskWording;
                        // Distance label for the walk preset, paired with 0x80000000L in this
                        // case's flags.
                        taskWording = presetHelper.context.getString(R.string.edittask_label_action_distance_km_optional);
                        template.distanceLabel = taskWording;
                        template.flags |= (0x800L | 0x1000L | 0x80000000L | 0x40000L);
                        break;
                    case 210:
                        template = presetHelper.app.database.taskTable.createTask(group, label, icon, preset);
                        taskWording = presetHelper.context.getString(R.string.edittask_label_action_start);
                        template.startLabel = taskWording;
                        taskWording = presetHelper.context.getString(R.string.edittask_label_action_cancel);
                        template.cancelLabel = taskWording;
                        taskWording = presetHelper.context.getString(R.string.btn_finish);
                        template.confirmLabel = taskWording;
                        taskWording = presetHelper.context.getString(R.string.edittask_label_action_photo);
                        template.photoLabel = taskWording;
                        template.flags |= (0x800L | 0x1000L | 0x8000000L | 0x40000L);
                        break;
                    case 211:
                        template = presetHelper.app.database.taskTable.createTask(group, label, icon, preset);
                        taskWording = presetHelper.context.getString(R.string.edittask_label_action_start);
                        template.startLabel = taskWording;
                        taskWording = presetHelper.context.getString(R.string.edittask_label_action_cancel);
                        template.cancelLabel = taskWording;
                        taskWording = presetHelper.context.getString(R.string.btn_finish);
                        template.confirmLabel = taskWording;
                        taskWording = presetHelper.context.getString(R.string.edittask_label_action_notes_optional);
                        template.notesLabel = taskWording;
                        template.flags |= (0x800L | 0x1000L | 0x20000000L | 0x40000L);
                        break;
                    case 212:
                        template = presetHelper.app.database.taskTable.createTask(group, label, icon, preset);
                        taskWording = presetHelper.context.getString(R.string.edittask_label_action_start);
                        template.startLabel = taskWording;
                        taskWording = presetHelper.context.getString(R.string.edittask_label_action_cancel);
                        template.cancelLabel = taskWording;
                        taskWording = presetHelper.context.getString(R.string.btn_finish);
                        template.confirmLabel = taskWording;
                        taskWording = presetHelper.context.getString(R.string.edittask_label_action_photo);
                        template.photoLabel = taskWording;
                        taskWording = presetHelper.context.getString(R.string.edittask_label_action_notes_optional);
                        template.notesLabel = taskWording;
                        template.flags |= (0x800L | 0x1000L | 0x8000000L | 0x20000000L | 0x40000L);
                        break;
                    case 213:
                        template = presetHelper.app.database.taskTable.createTask(group, label, icon, preset);
                        taskWording = presetHelper.context.getString(R.string.edittask_label_action_start);
                        template.startLabel = taskWording;
                        taskWording = presetHelper.context.getString(R.string.edittask_label_action_cancel);
                        template.cancelLabel = taskWording;
                        taskWording = presetHelper.context.getString(R.string.btn_finish);
                        template.confirmLabel = taskWording;
                        taskWording = presetHelper.context.getString(R.string.edittask_label_action_photo);
                        template.photoLabel = taskWording;
                        taskWording = presetHelper.context.getString(R.string.edittask_label_action_notes_optional);
                        template.notesLabel = taskWording;
                        template.flags |= (0x800L | 0x1000L | 0x8000000L | 0x20000000L | 0x40000L);
                        break;
                    case 214:
                        template = presetHelper.app.database.taskTable.createTask(group, label, icon, preset);
                        taskWording = presetHelper.context.getString(R.string.edittask_label_action_start);
                        template.startLabel = taskWording;
                        taskWording = presetHelper.context.getString(R.string.edittask_label_action_cancel);
                        template.cancelLabel = taskWording;
                        taskWording = presetHelper.context.getString(R.string.btn_finish);
                        template.confirmLabel = taskWording;
                        taskWording = presetHelper.context.getString(R.string.edittask_label_action_photo);
                        template.photoLabel = taskWording;
                        taskWording = presetHelper.context.getString(R.string.edittask_label_action_notes_optional);
                        template.notesLabel = taskWording;
                        template.flags |= (0x800L | 0x1000L | 0x8000000L | 0x20000000L | 0x40000L);
                        break;
                    case 215:
                        template = presetHelper.app.database.taskTable.createTask(group, label, icon, preset);
                        taskWording = presetHelper.context.getString(R.string.edittask_label_action_cancel);
                        template.cancelLabel = taskWording;
                        taskWording = presetHelper.context.getString(R.string.btn_confirm);
                        template.confirmLabel = taskWording;
                        taskWording = presetHelper.context.getString(R.string.edittask_label_action_notes_optional);
                        template.notesLabel = taskWording;
                        template.flags |= (0x800L | 0x20000000L | 0x40000L);
                        break;
                    case 216:
                        template = presetHelper.app.database.taskTable.createTask(group, label, icon, preset);
                        taskWording = presetHelper.context.getString(R.string.edittask_label_action_cancel);
                        template.cancelLabel = taskWording;
                        taskWording = presetHelper.context.getString(R.string.btn_confirm);
                        template.confirmLabel = taskWording;
                        taskWording = presetHelper.context.getString(R.string.edittask_label_action_notes_optional);
                        template.notesLabel = taskWording;
                        template.flags |= (0x800L | 0x20000000L | 0x40000L);
                        break;
                    case 217:
                        template = presetHelper.app.database.taskTable.createTask(group, label, icon, preset);
                        // The question preset relabels cancel as "no" and confirm as "yes", but
                        // keeps the usual cancel and confirm bits.
                        taskWording = presetHelper.context.getString(R.string.btn_no);
                        template.cancelLabel = taskWording;
                        taskWording = presetHelper.context.getString(R.string.btn_yes);
                        template.confirmLabel = taskWording;
                        taskWording = presetHelper.context.getString(R.string.edittask_label_action_notes_optional);
                        template.notesLabel = taskWording;
                        template.flags |= (0x800L | 0x20000000L | 0x40000L);
                        break;
                    case 218:
                        template = presetHelper.app.database.taskTable.createTask(group, label, icon, preset);
                        taskWording = presetHelper.context.getString(R.string.edittask_label_action_cancel);
                        template.cancelLabel = taskWording;
                        taskWording = presetHelper.context.getString(R.string.btn_confirm);
                        template.confirmLabel = taskWording;
                        taskWording = presetHelper.context.getString(R.string.edittask_label_action_photo);
                        template.photoLabel = taskWording;
                        // The notes label here comes from a different string resource than the
                        // optional-notes wording used by the other cases.
                        taskWording = presetHelper.context.getString(R.string.edittask_label_action_string);
                        template.notesLabel = taskWording;
                        template.flags |= (0x800L | 0x8000000L | 0x20000000L | 0x40000L);
                        break;
                    case 219:
                        template = presetHelper.app.database.taskTable.createTask(group, label, icon, preset);
                        // Both wordings are read at click time, so they follow the current locale
                        // of presetHelper.context.
                        final String gotoLabel = presetHelper.context.getString(R.string.story_event_goto);
                        final String etaLabel = presetHelper.context.getString(R.string.story_event_eta);
                        // String.format fills only the two %s slots. The $p and $TE tokens stay as
                        // literal text in the message, on two lines split by \n.
                        template.message = String.format("%s $p\n%s $TE", gotoLabel, etaLabel);
                        taskWording = presetHelper.context.getString(R.string.edittask_label_action_start);
                        template.startLabel = taskWording;
                        taskWording = presetHelper.context.getString(R.string.edittask_label_action_cancel);
                        template.cancelLabel = taskWording;
                        // The confirm label keeps a literal $p token after the arrive wording.
                        template.confirmLabel = String.format("%s $p", presetHelper.context.getString(R.string.edittask_label_action_arrive));
                        taskWording = presetHelper.context.getString(R.string.edittask_label_action_notes_optional);
                        template.notesLabel = taskWording;
                        template.flags |= (0x800L | 0x1000L | 0x20000000L | 0x40000L);
                        break;
                    case 220:
                        template = presetHelper.app.database.taskTable.createTask(group, label, icon, preset);
                        // Depart and arrive wordings are reused both in the message and in the
                        // start and confirm labels below.
                        final String departLabel = presetHelper.context.getString(R.string.edittask_label_action_depart);
                        final String arriveLabel = presetHelper.context.getString(R.string.edittask_label_action_arrive);
                        final String etaveLabel = presetHelper.context.getString(R.string.story_event_eta);
                        // Three lines: depart with $f, arrive with $p, then ETA with $TE. Only the
                        // %s slots are filled here.
                        template.message = String.format("%s $f\n%s $p\n%s $TE", departLabel, arriveLabel, etaveLabel);
                        // The start label carries the same $f token as the message's first line.
                        template.startLabel = String.format("%s $f", departLabel);
                        taskWording = presetHelper.context.getString(R.string.edittask_label_action_cancel);
                        template.cancelLabel = taskWording;
                        template.confirmLabel = String.format("%s $p", presetHelper.context.getString(R.string.edittask_label_action_arrive));
                        taskWording = presetHelper.context.getString(R.string.edittask_label_action_notes_optional);
                        template.notesLabel = taskWording;
                        template.flags |= (0x800L | 0x1000L | 0x20000000L | 0x40000L);
                        break;
                    case 221:
                        template = presetHelper.app.database.taskTable.createTask(group, label, icon, preset);
                        taskWording = presetHelper.context.getString(R.string.edittask_label_action_cancel);
                        template.cancelLabel = taskWording;
                        // The alert preset confirms with an OK wording and no start, photo or
                        // notes step.
                        taskWording = presetHelper.context.getString(R.string.btn_ok);
                        template.confirmLabel = taskWording;
                        template.flags |= (0x800L | 0x40000L);
                        break;
                    case 222:
                        template = presetHelper.app.database.taskTable.createTask(group, label, icon, preset);
                        taskWording = presetHelper.context.getString(R.string.edittask_label_action_start);
                        template.startLabel = taskWording;
                        taskWording = presetHelper.context.getString(R.string.edittask_label_action_cancel);
                        template.cancelLabel = taskWording;
                        taskWording = presetHelper.context.getString(R.string.btn_finish);
                        template.confirmLabel = taskWording;
                        taskWording = presetHelper.context.getString(R.string.edittask_label_action_photo);
                        template.photoLabel = taskWording;
                        taskWording = presetHelper.context.getString(R.string.edittask_label_action_notes_optional);
                        template.notesLabel = taskWording;
                        template.flags |= (0x800L | 0x1000L | 0x8000000L | 0x20000000L | 0x40000L);
                        break;
                    case 223:
                        template = presetHelper.app.database.taskTable.createTask(group, label, icon, preset);
                        taskWording = presetHelper.context.getString(R.string.edittask_label_action_start);
                        template.startLabel = taskWording;
                        taskWording = presetHelper.context.getString(R.string.edittask_label_action_cancel);
                        template.cancelLabel = taskWording;
                        taskWording = presetHelper.context.getString(R.string.btn_finish);
                        template.confirmLabel = taskWording;
                        taskWording = presetHelper.context.getString(R.string.edittask_label_action_photo);
                        template.photoLabel = taskWording;
                        taskWording = presetHelper.context.getString(R.string.edittask_label_action_notes_optional);
                        template.notesLabel = taskWording;
                        template.flags |= (0x800L | 0x1000L | 0x8000000L | 0x20000000L | 0x40000L);
                        break;
                    case 224:
                        template = presetHelper.app.database.taskTable.createTask(group, label, icon, preset);
                        taskWording = presetHelper.context.getString(R.string.edittask_label_action_start);
                        template.startLabel = taskWording;
                        taskWording = presetHelper.context.getString(R.string.edittask_label_action_cancel);
                        template.cancelLabel = taskWording;
                        taskWording = presetHelper.context.getString(R.string.btn_finish);
                        template.confirmLabel = taskWording;
                        taskWording = presetHelper.context.getString(R.string.edittask_label_action_photo);
                        template.photoLabel = taskWording;
                        taskWording = presetHelper.context.getString(R.string.edittask_label_action_notes_optional);
                        template.notesLabel = taskWording;
                        template.flags |= (0x800L | 0x1000L | 0x8000000L | 0x20000000L | 0x40000L);
                        break;
                    case 301:
                        template = presetHelper.app.database.taskTable.createTask(group, label, icon, preset);
                        // Preset 301 uses temperature-monitoring wordings for start and confirm
                        // and has no cancel label. That is why 0x800 is missing from its flags.
                        taskWording = presetHelper.context.getString(R.string.edittask_label_action_start_monitor_temperature);
                        template.startLabel = taskWording;
                        taskWording = presetHelper.context.getString(R.string.edittask_label_action_end_monitor_temperature);
                        template.confirmLabel = taskWording;
                        taskWording = presetHelper.context.getString(R.string.edittask_label_action_photo_cargo);
                        template.photoLabel = taskWording;
                        taskWording = presetHelper.context.getString(R.string.edittask_label_action_food_type_optional);
                        template.notesLabel = taskWording;
                        taskWording = presetHelper.context.getString(R.string.edittask_label_action_long);
                        template.distanceLabel = taskWording;
                        // Five labels give five bits: start, photo, notes, distance and confirm.
                        template.flags |= (0x1000L | 0x8000000L | 0x20000000L | 0x80000000L | 0x40000L);
                        break;
                    // The custom tile is built by buildPreset from the label, icon and id, and no
                    // labels or bits are added here.
                    case 999:
                        template = presetHelper.buildPreset(label, icon, preset, group, null);
                        break;
                    // Reached only by ids without a case. Every id that showDialog passes has a
                    // case, so only other callers of addPresetTile reach this branch.
                    default:
                        template = presetHelper.customAllPreset(group, null);
                        break;
                }
                // parentTask is read at click time, not when the tile was added.
                TabPageGroupFragment groupItem = parentTask;
                // The new edit dialog gets the prepared template with the same fixed flags used by
                // the toggle handlers in showDialog.
                new EditTaskDialog(groupItem, template, true, false, false);
                // If dialog is already null, for example after a tap that dismissed it, this line
                // throws, because no try surrounds it here.
                dialog.dismiss();
                dialog = null;
            }
        });
    }

    /**
     * Returns true when at least one argument is true and its paired application flag is also set.
     * The pairs are isLoggedIn with app.isLoggedIn, isAlert with app.isAlertShown, isAround with
     * app.isDialogOpen, isConnected with app.isConnected, isWorking with app.isRefreshing and
     * isAnytime with app.isLocationEnabled.
     */
    public final boolean shouldShowPreset(boolean isAnytime, boolean isWorking, boolean isAround, boolean isConnected, boolean isAlert, boolean isLoggedIn) {
        // Stays false when no pair matches, including when all six arguments are false.
        boolean show = false;

        // Each branch only sets true, so the else-if order changes nothing in the result; the
        // chain works as an OR of the six pairs. Example: arguments
        // (false,false,false,false,true,true) with app.isLoggedIn false and app.isAlertShown true
        // give true on the second branch.
        if (app.isLoggedIn && isLoggedIn) {
            show = true;
        } else if (app.isAlertShown && isAlert) {
            show = true;
        } else if (app.isDialogOpen && isAround) {
            show = true;
        } else if (app.isConnected && isConnected) {
            show = true;
        } else if (app.isRefreshing && isWorking) {
            show = true;
        } else if (app.isLocationEnabled && isAnytime) {
            // isAnytime is checked last and only against app.isLocationEnabled, not
            // unconditionally.
            show = true;
        }
        // If every application flag is false, every call returns false and the visible preset grid
        // stays empty.
        return show;
    }

    /**
     * Called at the end of showDialog and again from the save handler. Both calls set the same
     * state, and neither depends on dialog contents.
     */
    public final void updateSaveButton() {
        // positiveButton belongs to the LevAlertDialog wrapper, so dialog must be non-null when
        // this runs.
        dialog.positiveButton.setEnabled(true);
        // The negative button stays disabled, matching its empty click listener set in showDialog.
        dialog.negativeButton.setEnabled(false);
    }

}
