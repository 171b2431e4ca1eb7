package com.torrenia.mobility.levmobility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.torrenia.mobility.trustedelderlycare.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Task detail and task actions, answering a task item (complete, cancel), on the group
 * page of a registered, licensed device with one group on the server stand-in
 * (PlacesTest.openGroupPage). A question task (preset 3, the scheduled kind the action buttons are
 * offered for) is added through the tasks section; its item for this member, due in a minute, is
 * stored as the app stores the items it gets.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class TaskActionsTest {

    Lev_ThisApplication app;
    ActivityController<LevActivity_Main> main;
    LevActivity_Main.MobilityGroup group;
    TasksTest tasks;

    @Before
    public void setUp() throws Exception {
        app = (Lev_ThisApplication) RuntimeEnvironment.getApplication();
        main = PlacesTest.openGroupPage(app);
        group = app.mainActivity.currentGroup;
        tasks = new TasksTest();
        tasks.app = app;
        tasks.main = main;
        tasks.group = group;
    }

    @After
    public void tearDown() {
        PlacesTest.closeMainScreen(app, main);
    }

    /** The group's template of that name that has a schedule, or null. */
    DatabaseHelper.TaskTable.TaskData scheduled(String name) {
        DatabaseHelper.TaskTable table = app.database.taskTable;
        android.database.Cursor c = table.select("RegGroupID=? AND TaskName=? AND NextScheduled_ms IS NOT NULL", null,
                new String[]{String.valueOf(group.groupId), name});
        try {
            return c.moveToFirst() ? table.readRow(c) : null;
        } finally {
            c.close();
        }
    }

    /**
     * Adds the question template through the tasks section, schedules it once from now as the
     * member panel's presets do (TaskHelper.scheduleNowOnce and SaveTask) and stores the copy's
     * item for this member, due a minute after the schedule, as the app stores the items it gets.
     * Returns the scheduled copy.
     */
    DatabaseHelper.TaskTable.TaskData questionWithItem(String name) {
        EditTaskDialog edit = tasks.newTaskFromTemplate(R.id.tbTasksAddTaskQuestion);
        ((EditText) edit.mContentView.findViewById(R.id.editTaskName)).setText(name);
        tasks.saveAndWait(edit);
        assertEquals(3, tasks.localTemplate(name).kind());

        DatabaseHelper.TaskTable.TaskData once = app.networkHelper.scheduleNowOnce(group, 3, null, app.clock.nowMillis());
        assertNotNull(once);
        // the copy is of the group's first question template; it takes this question's name
        once.name = name;
        app.networkHelper.new SaveTask().withTask(once).execute("");
        PlacesTest.waitFor(() -> scheduled(name) != null);
        DatabaseHelper.TaskTable.TaskData template = scheduled(name);
        DatabaseHelper.ListItems.DialogItem item = app.database.listItems.forTask(template);
        item.memberId = app.currentMember.memberId;
        item.itemTime = template.nextScheduled + 60000L;
        assertTrue(app.database.listItems.saveItem(item));
        return template;
    }

    /**
     * Opens the tasks section again (it is drawn when it opens), taps the scheduled task's row and
     * waits for the button in the task's detail.
     */
    View actionButton(DatabaseHelper.TaskTable.TaskData template, int buttonId) {
        View header = group.tabPage.groupHeader.tasksSection.tasksSectionHeader;
        header.performClick();
        ShadowLooper.idleMainLooper();
        header.performClick();
        ShadowLooper.idleMainLooper();
        // the due one of the two rows of that name
        View row = tasks.taskRow(template.name);
        assertEquals(template.recordId, ((DatabaseHelper.TaskTable.TaskData) row.getTag()).recordId);
        row.performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(app.storyManager);
        return shownButton(buttonId);
    }

    /** The button once the latest dialog shows it. */
    View shownButton(int buttonId) {
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        View[] button = {null};
        PlacesTest.waitFor(() -> {
            button[0] = shown.findViewById(buttonId);
            return button[0] != null && button[0].getVisibility() == View.VISIBLE;
        });
        return button[0];
    }

    /** Taps the action button and "yes" in the question row that replaces it. */
    void confirm(View button) {
        button.performClick();
        ShadowLooper.idleMainLooper();
        View row = (View) button.getParent();
        while (row.findViewById(R.id.llActionConfirmYesNo) == null) row = (View) row.getParent();
        View yesNo = row.findViewById(R.id.llActionConfirmYesNo);
        assertEquals(View.VISIBLE, yesNo.getVisibility());
        assertFalse(button.isEnabled());
        row.findViewById(R.id.btnActionConfirmYes).performClick();
        settles();
    }

    /** Runs the UI thread's tasks, failing rather than hanging when it never goes idle. */
    void settles() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 500 && !looper.isIdle(); i++) looper.runOneTask();
        boolean idle = looper.isIdle();
        // a closed task list posts no more, so the page can still close
        if (!idle) app.storyManager.dialogWrapper.dismiss();
        assertTrue("UI thread never idle", idle);
    }

    long items(DatabaseHelper.TaskTable.TaskData template, String column) {
        return app.database.listItems.count("FromTemplateID=? AND " + column + " IS NOT NULL",
                String.valueOf(template.recordId));
    }

    long events(int type) {
        return app.database.storyEvents.count("EventType=?", String.valueOf(type));
    }

    // ---- task actions and task lists

    @Test
    public void questionAnsweredYesCompletesItsItemAndTellsTheStory() {
        DatabaseHelper.TaskTable.TaskData template = questionWithItem("Lunch?");
        View yes = actionButton(template, R.id.btnActionComplete);
        assertEquals(View.VISIBLE, ((View) yes.getParent()).findViewById(R.id.btnActionCancel).getVisibility());
        long before = events(237);
        confirm(yes);

        assertEquals(1, items(template, "Complete_ms"));
        assertEquals(0, items(template, "Cancel_ms"));
        assertEquals(before + 1, events(237));
        assertFalse("task detail stays open", ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void questionAnsweredNoCancelsItsItem() {
        DatabaseHelper.TaskTable.TaskData template = questionWithItem("Tea?");
        View no = actionButton(template, R.id.btnActionCancel);
        long before = events(232);
        confirm(no);

        assertEquals(1, items(template, "Cancel_ms"));
        assertEquals(0, items(template, "Complete_ms"));
        assertEquals(before + 1, events(232));
    }

    @Test
    public void estimatedCompletionIsOfferedAndStoredAsAdjusted() {
        DatabaseHelper.TaskTable.TaskData template = questionWithItem("Home by?");
        // the task asks for an estimate of its completion
        template.flags |= 524288L;
        assertTrue(app.database.taskTable.updateTask(template));
        View estimate = actionButton(template, R.id.btnActionEstComplete);
        View buttons = (View) estimate.getParent();
        assertEquals(View.VISIBLE, buttons.findViewById(R.id.llActionEstComplete).getVisibility());
        // two steps of five minutes from the start of today
        buttons.findViewById(R.id.btnEstCompleteAdjustPlus).performClick();
        buttons.findViewById(R.id.btnEstCompleteAdjustPlus).performClick();
        long expected = app.storyManager.estCompleteBaseMs + 600000L;
        estimate.performClick();
        settles();

        assertEquals(1, app.database.listItems.count("FromTemplateID=? AND EstComplete_ms=?",
                String.valueOf(template.recordId), String.valueOf(expected)));
    }

    @Test
    public void wholeNumberCorrectedAfterAMistakeIsStored() {
        DatabaseHelper.TaskTable.TaskData template = questionWithItem("Steps?");
        // the task asks for a whole number
        template.flags |= 2147483648L;
        assertTrue(app.database.taskTable.updateTask(template));
        View record = actionButton(template, R.id.btnActionLong);
        EditText value = ((View) record.getParent()).findViewById(R.id.editActionLong);
        value.setText("12a");
        record.performClick();
        // the error is shown on a line under the number; the user corrects the number
        String shown = value.getText().toString();
        assertTrue(shown, shown.startsWith("12a\n"));
        value.setText("12" + shown.substring(3));
        record.performClick();
        settles();

        assertEquals(1, app.database.listItems.count("FromTemplateID=? AND LongValue=12",
                String.valueOf(template.recordId)));
    }

    /** The member panel of this device's member, as the member icons and the map open it. */
    Dialog myMemberPanel() {
        DatabaseHelper.MemberTable members = app.database.members;
        android.database.Cursor c = members.select("RegGroupID=?", null, new String[]{members.arg(group.groupId)});
        assertTrue(c.moveToFirst());
        Lev_ThisApplication.LocatedDevice me = app.new LocatedDevice();
        me.location = members.readRow(c);
        c.close();
        new MemberDetailDialog(group.tabPage, me).showDialog(false);
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void membersTaskListOffersTheActionsOnItsTasks() {
        questionWithItem("Walk?");
        myMemberPanel().findViewById(R.id.tbMemberTasks).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(app.storyManager.isMemberView);
        shownButton(R.id.btnActionComplete);
    }

    /** The action button of the task's row in the member's task list. */
    View memberRowButton(DatabaseHelper.TaskTable.TaskData task, int buttonId) {
        TaskDetailDialog list = app.storyManager;
        for (LinearLayout section : new LinearLayout[]{list.dueTasksLayout, list.scheduledTasksLayout,
                list.endedTasksLayout, list.notScheduledTasksLayout}) {
            for (int i = 0; i < section.getChildCount(); i++) {
                View row = section.getChildAt(i);
                Object shown = row.findViewById(R.id.llListItemTaskTemplateBtn).getTag();
                if (task.recordId.equals(((DatabaseHelper.TaskTable.TaskData) shown).recordId))
                    return row.findViewById(buttonId);
            }
        }
        throw new AssertionError("no row for " + task.name);
    }

    @Test
    public void membersTaskListSettlesAfterCompleteAndCancel() {
        DatabaseHelper.TaskTable.TaskData lunch = questionWithItem("Lunch?");
        DatabaseHelper.TaskTable.TaskData tea = questionWithItem("Tea?");
        group.tabPage.groupHeader.tasksSection.filterByMemberToggle.performClick();
        settles();
        assertTrue(app.storyManager.isMemberView);
        long completed = events(237), cancelled = events(232);

        confirm(memberRowButton(lunch, R.id.btnActionComplete));
        assertEquals(1, items(lunch, "Complete_ms"));
        assertEquals(completed + 1, events(237));
        confirm(memberRowButton(tea, R.id.btnActionCancel));
        assertEquals(1, items(tea, "Cancel_ms"));
        assertEquals(cancelled + 1, events(232));
    }

    // ---- patient presets

    @Test
    public void patientPresetOfTheMemberPanelSchedulesACopyOfItsTemplate() {
        EditTaskDialog edit = tasks.newTaskFromTemplate(R.id.tbTasksAddTaskPatientDocument);
        String name = ((EditText) edit.mContentView.findViewById(R.id.editTaskName)).getText().toString();
        tasks.saveAndWait(edit);
        DatabaseHelper.TaskTable.TaskData preset = tasks.localTemplate(name);
        assertEquals(101, preset.kind());
        assertEquals(null, scheduled(name));

        // patient mode is a setting of the device
        app.isHidden = true;
        Dialog panel = myMemberPanel();
        PlacesTest.waitFor(() -> panel.findViewById(R.id.llTaskPresetsPatient) != null
                && panel.findViewById(R.id.llTaskPresetsPatient).getVisibility() == View.VISIBLE);
        panel.findViewById(R.id.tbTasksAddTaskPatientDocument).performClick();
        PlacesTest.waitFor(() -> scheduled(name) != null);

        DatabaseHelper.TaskTable.TaskData copy = scheduled(name);
        assertFalse(preset.recordId.equals(copy.recordId));
        assertEquals(101, copy.kind());
    }
}
