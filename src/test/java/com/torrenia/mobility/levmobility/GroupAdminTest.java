package com.torrenia.mobility.levmobility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.torrenia.mobility.trustedelderlycare.R;

import org.junit.After;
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
import java.util.concurrent.TimeUnit;

/**
 * A new group, joining a group, editing a group and deleting it, through the
 * server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class GroupAdminTest {

    Lev_ThisApplication app = (Lev_ThisApplication) RuntimeEnvironment.getApplication();
    ActivityController<LevActivity_Main> controller;
    LevActivity_Main main;

    @After
    public void tearDown() {
        GroupPageTest.close(app, controller);
    }

    /** The server's label, name and owner of this device's groups with that label, or null. */
    static String[] serverGroup(String label, int ownerTmmId) throws Exception {
        try (Connection c = DriverManager.getConnection(TestServer.jdbcUrl(), "tmm", "");
             PreparedStatement s = c.prepareStatement("SELECT GroupLabel, GroupName, RegGroupID FROM l2_group WHERE GroupLabel = ? AND OwnerTMM_ID = ? AND deleted_ms IS NULL")) {
            s.setString(1, label);
            s.setInt(2, ownerTmmId);
            try (ResultSet rs = s.executeQuery()) {
                return rs.next() ? new String[]{rs.getString(1), rs.getString(2), rs.getString(3)} : null;
            }
        }
    }

    static boolean serverGroupDeleted(long regGroupId) throws Exception {
        try (Connection c = DriverManager.getConnection(TestServer.jdbcUrl(), "tmm", "");
             PreparedStatement s = c.prepareStatement("SELECT deleted_ms FROM l2_group WHERE RegGroupID = ?")) {
            s.setLong(1, regGroupId);
            try (ResultSet rs = s.executeQuery()) {
                assertTrue(rs.next());
                rs.getLong(1);
                return !rs.wasNull();
            }
        }
    }

    // ---- new group

    @Test
    public void newGroupDialogCreatesTheGroupOnTheServer() throws Exception {
        GroupPageTest.registerLicensed(app);
        controller = GroupPageTest.openMainScreen();
        main = controller.get();
        assertEquals(0, main.groups.size());
        int before = app.newGroupCount;
        // with no groups the main screen looks for them on the server once at its start
        GroupPageTest.waitFor(() -> app.nextRefreshMs > 0 && !main.groupsSyncing);

        app.eventManager.addNewGroupToggle.performClick();
        ShadowLooper.idleMainLooper();
        GroupEditDialog dialog = app.cacheManager;
        assertNotNull("no group dialog", dialog);
        assertTrue(dialog.dialog.dialog.isShowing());
        ((EditText) dialog.dialog.contentView.findViewById(R.id.editGroupLabel)).setText("Carers");
        ((EditText) dialog.dialog.contentView.findViewById(R.id.editGroupName)).setText("Mum's carers");
        ((EditText) dialog.dialog.contentView.findViewById(R.id.editMyDeviceLabel)).setText("Me");
        dialog.dialog.saveButton.performClick();
        ShadowLooper.idleMainLooper();
        // a first group: the app asks whether to add the tutor; no
        Dialog question = ShadowDialog.getLatestDialog();
        assertTrue(question.isShowing());
        assertEquals(app.getString(R.string.toast_prompt_tutor_1), ((TextView) question.findViewById(R.id.txtContent1)).getText().toString());
        question.findViewById(R.id.tvDialogNegativeText).performClick();
        GroupPageTest.waitFor(() -> app.newGroupCount > before);

        String[] row = serverGroup("Carers", app.registration.tmmId);
        assertNotNull("group not on the server", row);
        assertEquals("Mum's carers", row[1]);
        assertEquals(before + 1, app.prefs.getInt("NewGroupCount", 0));
        assertEquals("Me", app.userProfile.deviceLabel);

        // the groups are reloaded from the server and the main screen restarts through the start
        // screen, which builds the new group's page
        GroupPageTest.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(LevActivity_Start.class.getName(), restart.getComponent().getClassName());
        DatabaseHelper.GroupTable.GroupRecord stored = app.database.groupTable.findGroup(Long.valueOf(row[2]));
        assertNotNull("new group not stored locally", stored);
        assertEquals("Carers", stored.label);
        assertEquals(Long.valueOf(1L), stored.ownerFlag);
    }

    @Test
    public void newGroupTakesTheLetterIcon() throws Exception {
        GroupPageTest.registerLicensed(app);
        controller = GroupPageTest.openMainScreen();
        main = controller.get();
        GroupPageTest.waitFor(() -> app.nextRefreshMs > 0 && !main.groupsSyncing);
        app.eventManager.addNewGroupToggle.performClick();
        ShadowLooper.idleMainLooper();
        GroupEditDialog dialog = app.cacheManager;
        dialog.groupIconView.performClick();
        ShadowLooper.idleMainLooper();
        Dialog icons = ShadowDialog.getLatestDialog();
        icons.getWindow().getDecorView().findViewWithTag("alphanum_az09_32").performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(icons.isShowing());
        assertEquals("alphanum_az09_32", dialog.groupIconView.getTag());
    }

    @Test
    public void withoutLicenceNoGroupIsMade() throws Exception {
        // registered, but no licence on the server
        GroupPageTest.registerLicensed(app);
        GroupPageTest.serverUpdate("UPDATE tmm_device SET license_expires = NULL WHERE tmm_id = ?", app.registration.tmmId);
        assertTrue(new DbTmmService(app.connectionFlags, app).saveRegisterDeviceApp().code >= 0);
        assertTrue(app.registration.licenseExpired);
        controller = GroupPageTest.openMainScreen();
        main = controller.get();

        app.eventManager.addNewGroupToggle.performClick();
        ShadowLooper.idleMainLooper();
        GroupEditDialog dialog = app.cacheManager;
        ((EditText) dialog.dialog.contentView.findViewById(R.id.editGroupLabel)).setText("Carers");
        ((EditText) dialog.dialog.contentView.findViewById(R.id.editMyDeviceLabel)).setText("Me");
        // no tutor: on and off again
        dialog.addTutorToggle.performClick();
        dialog.addTutorToggle.performClick();
        dialog.dialog.saveButton.performClick();
        TextView error = dialog.dialog.contentView.findViewById(R.id.txtError);
        GroupPageTest.waitFor(() -> error.getVisibility() == android.view.View.VISIBLE);

        assertEquals(app.getString(R.string.btn_save) + ": " + app.getString(R.string.toast_no_network), error.getText().toString());
        assertNull(serverGroup("Carers", app.registration.tmmId));
        assertTrue(dialog.dialog.dialog.isShowing());
    }

    // ---- joining a group

    /** Another device's group with an open invite (test code only): its RegGroupID and the invite key. */
    static long[] otherDevicesGroupWithInvite() throws Exception {
        long owner = MembersTest.secondDevice();
        long group = ((Number) MainDrawersTest.serverValue("INSERT INTO l2_group (GroupLabel, GroupName, OwnerTMM_ID, GroupExpires_ms,"
                + " CreateTimestamp_ms, LastUpdate_ms) VALUES ('Beech', 'Beech family', ?, tmm_getepochms() + 86400000,"
                + " tmm_getepochms(), tmm_getepochms()) RETURNING RegGroupID", owner)).longValue();
        MainDrawersTest.serverValue("INSERT INTO l2_group_member (RegGroupID, TMM_ID, is_owner, MemberLabel, MemberSince_ms, LastUpdate_ms)"
                + " VALUES (?, ?, true, 'Ben', tmm_getepochms(), tmm_getepochms()) RETURNING RegGroupMemberID", group, owner);
        long key = ((Number) MainDrawersTest.serverValue("INSERT INTO l2_group_member (RegGroupID, InviteKey, InviteExpires_ms,"
                + " MemberSince_ms, LastUpdate_ms) VALUES (?, tmm_new_key(), tmm_getepochms() + 86400000, tmm_getepochms(),"
                + " tmm_getepochms()) RETURNING InviteKey", group)).longValue();
        return new long[]{group, key};
    }

    /** Types the key on the keypad's digit buttons and presses its Enter. */
    static void enterKey(Dialog keypad, String key) {
        int[] digits = {R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9};
        for (char c : key.toCharArray()) keypad.findViewById(digits[c - '0']).performClick();
        keypad.findViewById(R.id.btnEnter).performClick();
    }

    @Test
    public void joinExistingGroupTakesTheInviteKeyAndLoadsTheJoinedGroup() throws Exception {
        GroupPageTest.registerWithGroup(app, "Fam", "Family");
        long[] beech = otherDevicesGroupWithInvite();
        controller = GroupPageTest.openMainScreen();
        main = controller.get();

        app.eventManager.joinExistingToggle.performClick();
        ShadowLooper.idleMainLooper();
        Dialog label = ShadowDialog.getLatestDialog();
        assertTrue(label.isShowing());
        ((EditText) label.findViewById(R.id.editMyDeviceLabel)).setText("Grandad");
        ((android.app.AlertDialog) label).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertFalse(label.isShowing());
        assertEquals("Grandad", app.userProfile.deviceLabel);

        // the key shown to the inviter goes in on the numeric keypad; a wrong one is refused with
        // the server's text
        Dialog keypad = ShadowDialog.getLatestDialog();
        assertTrue(keypad != label && keypad.isShowing());
        TextView error = keypad.findViewById(R.id.txtError);
        enterKey(keypad, "000000");
        GroupPageTest.waitFor(() -> error.getVisibility() == android.view.View.VISIBLE);
        assertEquals("Invalid invite key", error.getText().toString());
        keypad.findViewById(R.id.btnClear).performClick();
        enterKey(keypad, String.format("%06d", beech[1]));

        // the device is a member; the groups are reloaded and the main screen restarts with them
        GroupPageTest.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(LevActivity_Start.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Beech", app.database.groupTable.findGroup(beech[0]).label);
        assertEquals(1L, MainDrawersTest.serverValue("SELECT count(*) FROM l2_group_member WHERE RegGroupID = ? AND TMM_ID = ?"
                + " AND join_pending_ms IS NULL AND deleted_ms IS NULL", beech[0], app.registration.tmmId));
    }

    // ---- editing a group

    @Test
    public void ownerEditsTheGroupOnTheServerAndThePage() throws Exception {
        DatabaseHelper.GroupTable.GroupRecord group = GroupPageTest.registerWithGroup(app, "Fam", "Family");
        controller = GroupPageTest.openMainScreen();
        main = controller.get();
        TabPageGroupFragment page = GroupPageTest.showGroupPage(main, 0);

        page.groupHeader.filtersSection.groupEditButton.performClick();
        ShadowLooper.idleMainLooper();
        GroupEditDialog dialog = app.cacheManager;
        assertNotNull("no group dialog", dialog);
        EditText label = dialog.dialog.contentView.findViewById(R.id.editGroupLabel);
        EditText name = dialog.dialog.contentView.findViewById(R.id.editGroupName);
        assertEquals("Fam", label.getText().toString());
        assertEquals("Family", name.getText().toString());
        label.setText("Kin");
        name.setText("Our kin");
        dialog.dialog.saveButton.performClick();
        GroupPageTest.waitFor(() -> !dialog.dialog.dialog.isShowing());

        String[] row = serverGroup("Kin", app.registration.tmmId);
        assertNotNull("group not changed on the server", row);
        assertEquals("Our kin", row[1]);
        assertEquals(String.valueOf(group.regGroupId), row[2]);
        assertEquals("Kin", app.database.groupTable.findGroup(group.regGroupId).label);
        assertEquals("Kin", page.groupInfo.groupRow.label);
    }

    @Test
    public void onlyTheOwnerMayEditOrDeleteTheGroup() throws Exception {
        DatabaseHelper.GroupTable.GroupRecord group = GroupPageTest.registerWithGroup(app, "Fam", "Family");
        // the group belongs to another device on the server
        GroupPageTest.serverUpdate("UPDATE l2_group SET OwnerTMM_ID = NULL WHERE RegGroupID = ?", group.regGroupId);
        GroupPageTest.serverUpdate("UPDATE l2_group_member SET is_owner = false WHERE RegGroupID = ?", group.regGroupId);
        GroupPageTest.storeGroupRegister(app);
        controller = GroupPageTest.openMainScreen();
        main = controller.get();
        TabPageGroupFragment page = GroupPageTest.showGroupPage(main, 0);
        assertFalse(page.groupInfo.isOwner);

        Dialog shown = ShadowDialog.getLatestDialog();
        page.groupHeader.filtersSection.groupEditButton.performClick();
        ShadowLooper.idleMainLooper();
        assertNull("a non-owner got the edit dialog", app.cacheManager);
        page.groupHeader.filtersSection.groupDeleteButton.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue("a non-owner got the delete question", shown == ShadowDialog.getLatestDialog());
        assertFalse(serverGroupDeleted(group.regGroupId));
    }

    // ---- deleting a group

    @Test
    public void ownerDeletesTheGroupAfterConfirming() throws Exception {
        DatabaseHelper.GroupTable.GroupRecord group = GroupPageTest.registerWithGroup(app, "Fam", "Family");
        controller = GroupPageTest.openMainScreen();
        main = controller.get();
        TabPageGroupFragment page = GroupPageTest.showGroupPage(main, 0);

        page.groupHeader.filtersSection.groupDeleteButton.performClick();
        ShadowLooper.idleMainLooper();
        Dialog question = ShadowDialog.getLatestDialog();
        assertNotNull("no delete question", question);
        assertEquals(app.getString(R.string.yesno_delete_this_group), ((TextView) question.findViewById(R.id.tvTitleText)).getText().toString());
        question.findViewById(R.id.tvDialogPositiveText).performClick();
        // the dialog runs its action half a second after closing
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);

        // the group goes on the server, the groups are reloaded and the main screen restarts
        GroupPageTest.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertTrue(serverGroupDeleted(group.regGroupId));
        assertEquals(LevActivity_Start.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(app.database.groupTable.findGroup(group.regGroupId));
    }
}
