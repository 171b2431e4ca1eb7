package com.torrenia.mobility.levmobility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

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

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Adding a task from a template and editing, saving or deleting it, task detail and task
 * actions, task lists, quick patient presets, on the group page of a registered, licensed
 * device with one group on the server stand-in (PlacesTest.openGroupPage).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class TasksTest {

    Lev_ThisApplication app;
    ActivityController<LevActivity_Main> main;
    LevActivity_Main.MobilityGroup group;

    @Before
    public void setUp() throws Exception {
        app = (Lev_ThisApplication) RuntimeEnvironment.getApplication();
        main = PlacesTest.openGroupPage(app);
        group = app.mainActivity.currentGroup;
    }

    @After
    public void tearDown() {
        PlacesTest.closeMainScreen(app, main);
    }

    /** The server's templates of the group: name, or null when there is none of that name. */
    static String serverTemplate(long groupId, String name, String column) throws Exception {
        try (Connection c = DriverManager.getConnection(TestServer.jdbcUrl(), "tmm", "");
             PreparedStatement s = c.prepareStatement("SELECT " + column
                     + " FROM tmm_tasktemplate WHERE reggroupid = ? AND taskname = ?")) {
            s.setLong(1, groupId);
            s.setString(2, name);
            try (ResultSet r = s.executeQuery()) {
                return r.next() ? String.valueOf(r.getObject(1)) : null;
            }
        }
    }

    /** The local template of the group with that name, or null. */
    DatabaseHelper.TaskTable.TaskData localTemplate(String name) {
        DatabaseHelper.TaskTable table = app.database.taskTable;
        android.database.Cursor c = table.select("RegGroupID=? AND TaskName=?", null,
                new String[]{String.valueOf(group.groupId), name});
        try {
            return c.moveToFirst() ? table.readRow(c) : null;
        } finally {
            c.close();
        }
    }

    /** Opens the tasks section, "add task" and, in the template picker, the given template. */
    EditTaskDialog newTaskFromTemplate(int templateButton) {
        GroupSectionRenderer.InvitesSection tasks = group.tabPage.groupHeader.tasksSection;
        tasks.tasksSectionHeader.performClick();
        ShadowLooper.idleMainLooper();
        tasks.tasksSectionHeader.findViewById(R.id.tbTasksAddTask).performClick();
        ShadowLooper.idleMainLooper();
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        picker.findViewById(templateButton).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse("template picker stays open", picker.isShowing());
        EditTaskDialog edit = (EditTaskDialog) app.fileManager;
        assertNotNull(edit);
        assertTrue(edit.dialog.dialog.isShowing());
        return edit;
    }

    void saveAndWait(EditTaskDialog edit) {
        edit.mContentView.findViewById(R.id.txtSave).performClick();
        PlacesTest.waitFor(() -> !edit.dialog.dialog.isShowing());
    }

    // ---- tasks from templates

    @Test
    public void taskFromPillTemplateIsSavedOnServerAndDownloaded() throws Exception {
        EditTaskDialog edit = newTaskFromTemplate(R.id.tbTasksAddTaskPill);
        assertTrue(edit.isNewTask);
        EditText name = edit.mContentView.findViewById(R.id.editTaskName);
        assertEquals("Pill", name.getText().toString());
        name.setText("Evening pill");
        saveAndWait(edit);

        assertEquals(app.getString(R.string.btn_save) + " " + app.getString(R.string.btn_ok),
                edit.errorText.getText().toString());
        assertNotNull("no template on the server", serverTemplate(group.groupId, "Evening pill", "tasktemplateid"));
        DatabaseHelper.TaskTable.TaskData local = localTemplate("Evening pill");
        assertNotNull("template not downloaded", local);
        assertEquals(Long.valueOf(serverTemplate(group.groupId, "Evening pill", "tasktemplateid")), local.recordId);
    }

    /** The row of the named template in the open tasks section, once the section lists it. */
    View taskRow(String name) {
        GroupSectionRenderer.InvitesSection tasks = group.tabPage.groupHeader.tasksSection;
        android.widget.LinearLayout[] lists = {tasks.myTasksDueLayout, tasks.myTasksScheduledLayout,
                tasks.myTasksEndedLayout, tasks.myTasksNotScheduledLayout, tasks.otherTasksLayout, tasks.disabledTasksLayout};
        View[] found = {null};
        PlacesTest.waitFor(() -> {
            for (android.widget.LinearLayout list : lists) {
                for (int i = 0; i < list.getChildCount(); i++) {
                    View button = list.getChildAt(i).findViewById(R.id.llListItemTaskTemplateBtn);
                    Object task = button.getTag();
                    if (task != null && name.equals(((DatabaseHelper.TaskTable.TaskData) task).name)) {
                        found[0] = button;
                        return true;
                    }
                }
            }
            return false;
        });
        return found[0];
    }

    /** Adds a task from the pill template under the given name, through the tasks section. */
    void addPillTask(String name) {
        EditTaskDialog edit = newTaskFromTemplate(R.id.tbTasksAddTaskPill);
        ((EditText) edit.mContentView.findViewById(R.id.editTaskName)).setText(name);
        saveAndWait(edit);
    }

    /** Taps the task's row and, in its detail dialog, "edit". */
    EditTaskDialog editFromTaskDetail(String name) {
        taskRow(name).performClick();
        ShadowLooper.idleMainLooper();
        TaskDetailDialog detail = app.storyManager;
        assertNotNull(detail);
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        shown.findViewById(R.id.tvEdit).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse("task detail stays open", shown.isShowing());
        EditTaskDialog edit = (EditTaskDialog) app.fileManager;
        assertFalse(edit.isNewTask);
        assertEquals(name, ((EditText) edit.mContentView.findViewById(R.id.editTaskName)).getText().toString());
        return edit;
    }

    @Test
    public void taskEditedFromItsDetailIsRenamedOnServer() throws Exception {
        addPillTask("Morning pill");
        String id = serverTemplate(group.groupId, "Morning pill", "tasktemplateid");
        EditTaskDialog edit = editFromTaskDetail("Morning pill");
        ((EditText) edit.mContentView.findViewById(R.id.editTaskName)).setText("Breakfast pill");
        saveAndWait(edit);

        assertEquals(id, serverTemplate(group.groupId, "Breakfast pill", "tasktemplateid"));
        assertEquals(null, serverTemplate(group.groupId, "Morning pill", "tasktemplateid"));
        assertNotNull(localTemplate("Breakfast pill"));
        // the open tasks section lists it under its new name
        assertNotNull(taskRow("Breakfast pill"));
    }

    @Test
    public void taskOfAnotherDayKeepsItsStartWhenOpenedForEditing() {
        addPillTask("Lunch pill");
        Long start = localTemplate("Lunch pill").startMillis;
        assertNotNull(start);
        // the next day
        app.dateUtils.dbDateDiffMs += 86400000L;
        EditTaskDialog edit = editFromTaskDetail("Lunch pill");
        assertEquals(start, edit.task.startMillis);
    }

    @Test
    public void taskDeletedAfterConfirmIsGoneFromServerAndList() throws Exception {
        addPillTask("Old pill");
        EditTaskDialog edit = editFromTaskDetail("Old pill");
        edit.mContentView.findViewById(R.id.txtDeleteTask).performClick();
        ShadowLooper.idleMainLooper();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.findViewById(R.id.tvDialogPositiveText).performClick();
        PlacesTest.idleFor(600);
        PlacesTest.waitFor(() -> !edit.dialog.dialog.isShowing());

        assertNotNull(serverTemplate(group.groupId, "Old pill", "lastdelete_ms"));
        assertEquals(null, localTemplate("Old pill"));
    }
}
