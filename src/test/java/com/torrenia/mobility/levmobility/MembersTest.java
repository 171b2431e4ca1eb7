package com.torrenia.mobility.levmobility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.gridlayout.widget.GridLayout;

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
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * The members of a group page, through the server stand-in: a member's details, adding
 * and editing a member, invites, deleting members and invites, display options.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class MembersTest {

    Lev_ThisApplication app;
    ActivityController<LevActivity_Main> controller;
    LevActivity_Main main;
    DatabaseHelper.GroupTable.GroupRecord group;
    TabPageGroupFragment page;

    @Before
    public void setUp() throws Exception {
        app = (Lev_ThisApplication) RuntimeEnvironment.getApplication();
        group = GroupPageTest.registerWithGroup(app, "Fam", "Family");
        controller = GroupPageTest.openMainScreen();
        main = controller.get();
        page = GroupPageTest.showGroupPage(main, 0);
    }

    @After
    public void tearDown() {
        GroupPageTest.close(app, controller);
    }

    /** The server's label and phone of the group's member with that label, or null. */
    String[] serverMember(String label) throws Exception {
        try (Connection c = DriverManager.getConnection(TestServer.jdbcUrl(), "tmm", "");
             PreparedStatement s = c.prepareStatement("SELECT MemberLabel, Phone, RegGroupMemberID FROM l2_group_member WHERE RegGroupID = ? AND MemberLabel = ? AND deleted_ms IS NULL")) {
            s.setLong(1, group.regGroupId);
            s.setString(2, label);
            try (ResultSet rs = s.executeQuery()) {
                return rs.next() ? new String[]{rs.getString(1), rs.getString(2), rs.getString(3)} : null;
            }
        }
    }

    // ---- adding and editing a member

    @Test
    public void addMemberDialogAddsTheMemberOnTheServerAndThePage() throws Exception {
        page.groupHeader.filtersSection.addMemberButton.performClick();
        ShadowLooper.idleMainLooper();
        EditMemberDialog dialog = app.dialogManager;
        assertNotNull("no member dialog", dialog);
        assertTrue(dialog.dialogHost.dialog.isShowing());
        dialog.labelEdit.setText("Gran");
        dialog.nameEdit.setText("Granny Smith");
        dialog.phoneEdit.setText("+441234567890");
        long synced = page.lastSyncTime;
        dialog.dialogHost.positiveButton.performClick();
        GroupPageTest.waitFor(() -> dialog.saved);

        String[] row = serverMember("Gran");
        assertNotNull("member not on the server", row);
        assertEquals("+441234567890", row[1]);
        // the page syncs; a member without a device of their own is listed under contacts, not
        // among the members
        GroupPageTest.waitFor(() -> page.lastSyncTime > synced && !page.attached);
        assertEquals(1, page.groupHeader.contactsSection.itemCount);
        assertEquals(Long.valueOf(row[2]), GroupPageTest.localValue(app,
                "SELECT RegGroupMemberID FROM L2GroupDevices WHERE RegGroupID = ? AND MemberLabel = ?", String.valueOf(group.regGroupId), "Gran"));
        assertEquals(null, icon(page.groupHeader.membersSection.memberGrid, "Gran"));
    }

    /**
     * Adds a member on the server as EditMemberDialog's save does (invited: an Android phone with
     * an invite), and syncs the page as its refresh button does.
     */
    void addMember(String label, String phone, String email, boolean invited) {
        DatabaseHelper.MemberTable.MemberRecord m = app.database.members.findByGroup(page.groupInfo.groupRow);
        m.label = label;
        m.memberName = label;
        m.phone = phone;
        m.email = email;
        m.setAndroidFlags(invited, invited);
        DbTmmService.CallResult result = new LevDbSync(app.connectionFlags, app).insertOrUpdateMemberDetails(m);
        assertEquals(1, result.code);
        long synced = page.lastSyncTime;
        page.syncAndRedrawThisGroupPage(true, false, true);
        GroupPageTest.waitFor(() -> page.lastSyncTime > synced && !page.attached);
    }

    /**
     * Back to the default sections (the logo), opens the contacts section and returns the icon of
     * the member with that label there, or null.
     */
    View contactsIcon(String label) {
        page.groupHeader.headerLayout.performClick();
        ShadowLooper.idleMainLooper();
        GroupSectionRenderer.ContactsSection contacts = page.groupHeader.contactsSection;
        assertEquals(View.VISIBLE, contacts.headerLayout.getVisibility());
        contacts.headerLayout.performClick();
        GroupPageTest.waitFor(() -> !page.attached);
        assertEquals(View.VISIBLE, contacts.detailLayout.getVisibility());
        return icon(contacts.membersGrid, label);
    }

    /** The icon of the member with that label in the grid, or null. */
    static View icon(GridLayout grid, String label) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView text = grid.getChildAt(i).findViewById(R.id.txtDeviceLabel);
            if (text != null && label.equals(text.getText().toString())) return grid.getChildAt(i);
        }
        return null;
    }

    /** Opens the details of the member with that label from the contacts section. */
    Dialog contactDetails(String label) {
        contactsIcon(label).findViewById(R.id.llSelectMemberIcon).performClick();
        ShadowLooper.idleMainLooper();
        Dialog details = ShadowDialog.getLatestDialog();
        assertTrue(details.isShowing());
        return details;
    }

    /** Idles the main looper until the server's answer to the query is the value given. */
    static void waitForServer(Object value, String sql, long... ids) {
        GroupPageTest.waitFor(() -> {
            try {
                return value.equals(MainDrawersTest.serverValue(sql, ids));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    public void ownerEditsAnotherMemberFromTheirDetails() throws Exception {
        addMember("Ida", "+441111111111", null, false);
        View edit = contactDetails("Ida").findViewById(R.id.tvMemberEdit);
        assertEquals(View.VISIBLE, edit.getVisibility());
        edit.performClick();
        ShadowLooper.idleMainLooper();
        EditMemberDialog dialog = app.dialogManager;
        assertEquals("Ida", dialog.labelEdit.getText().toString());
        dialog.phoneEdit.setText("+442222222222");
        dialog.dialogHost.positiveButton.performClick();
        GroupPageTest.waitFor(() -> dialog.saved);
        assertEquals("+442222222222", serverMember("Ida")[1]);
    }

    // ---- member details

    @Test
    public void memberIconOpensTheDetailsAndTheirPhoneCanBeCalledOrTexted() {
        addMember("Gran", "+441234567890", null, false);
        View icon = contactsIcon("Gran");
        icon.findViewById(R.id.llSelectMemberIcon).performClick();
        ShadowLooper.idleMainLooper();
        Dialog details = ShadowDialog.getLatestDialog();
        assertTrue(details.isShowing());
        TextView phone = details.findViewById(R.id.txtMemberDetailTelephone);
        assertEquals(app.getString(R.string.member_tel) + ": +441234567890", phone.getText().toString());

        details.findViewById(R.id.tbPhoneCall).performClick();
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+441234567890", dial.getDataString());

        details.findViewById(R.id.tbPhoneTxt).performClick();
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertNotNull("no text message app opened", sms);
        assertTrue(sms.getDataString(), sms.getDataString().startsWith("sms"));
        assertTrue(sms.getDataString(), sms.getDataString().contains("+441234567890"));
    }

    // ---- invites

    /** The menu grid's invite button: the server makes an invite, which the invites section shows. */
    View createInvite() {
        long synced = page.lastSyncTime;
        page.groupHeader.filtersSection.checkToggle.performClick();
        GroupPageTest.waitFor(() -> page.lastSyncTime > synced && !page.attached && page.groupHeader.groupSection.itemCount > 0);
        assertEquals(1, page.groupHeader.groupSection.itemCount);
        assertEquals(View.VISIBLE, page.groupHeader.groupSection.detailLayout.getVisibility());
        return page.groupHeader.groupSection.itemsGrid.getChildAt(0);
    }

    Long serverInviteKey() throws Exception {
        try (Connection c = DriverManager.getConnection(TestServer.jdbcUrl(), "tmm", "");
             PreparedStatement s = c.prepareStatement("SELECT InviteKey FROM l2_group_member WHERE RegGroupID = ? AND TMM_ID IS NULL AND deleted_ms IS NULL")) {
            s.setLong(1, group.regGroupId);
            try (ResultSet rs = s.executeQuery()) {
                return rs.next() ? rs.getLong(1) : null;
            }
        }
    }

    @Test
    public void inviteIsMadeOnTheServerAndSentByTextMessageOrEmail() throws Exception {
        View invite = createInvite();
        Long key = serverInviteKey();
        assertNotNull("no invite on the server", key);

        invite.findViewById(R.id.llSelectMemberIcon).performClick();
        ShadowLooper.idleMainLooper();
        Dialog details = ShadowDialog.getLatestDialog();
        assertTrue(details.isShowing());
        details.findViewById(R.id.tbInviteSMS).performClick();
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertNotNull("no text message app opened", sms);
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertTrue(sms.getDataString(), sms.getDataString().startsWith("smsto:"));
        String text = sms.getStringExtra("sms_body");
        String instruction = String.format(app.getString(R.string.member_join_instructions2a_code), key);
        assertTrue(text, text.contains(instruction));

        // the e-mail app gets the same instruction with the key
        details.findViewById(R.id.tbInviteEmail).performClick();
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertNotNull("no e-mail app opened", mail);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(instruction + "\n"));
    }

    // ---- phone identity, asked for by an SMS invite from the app

    @Test
    public void smsInviteFromTheAppAsksForThePhonePermissionFirst() {
        page.groupHeader.filtersSection.addMemberButton.performClick();
        ShadowLooper.idleMainLooper();
        EditMemberDialog dialog = app.dialogManager;
        dialog.labelEdit.setText("Jo");
        dialog.phoneEdit.setText("+441234567899");
        // an Android phone, with an invite
        if (!dialog.androidToggle.isChecked()) dialog.androidToggle.performClick();
        if (!dialog.issueInviteToggle.isChecked()) dialog.issueInviteToggle.performClick();
        dialog.dialogHost.positiveButton.performClick();
        GroupPageTest.waitFor(() -> dialog.saved);

        // beside the invite key, the question for the phone permission
        Dialog question = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView title = d.findViewById(R.id.tvTitleText);
            if (d.isShowing() && title != null && title.getText().toString().equals(app.getString(R.string.yesno_permissions))) question = d;
        }
        assertNotNull("the phone permission is not asked for", question);
        question.findViewById(R.id.tvDialogPositiveText).performClick();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertNotNull("no permission asked for", request);
        assertEquals(160, request.requestCode);
        assertEquals(android.Manifest.permission.READ_PHONE_STATE, request.requestedPermissions[0]);
    }

    // ---- deleting members and invites

    @Test
    public void ownerRemovesAnInviteAfterConfirming() throws Exception {
        View invite = createInvite();
        // a full refresh drops a local row the server no longer lists once it is over 1 s old
        Thread.sleep(1100);
        invite.findViewById(R.id.llSelectMemberIcon).performClick();
        ShadowLooper.idleMainLooper();
        Dialog details = ShadowDialog.getLatestDialog();
        details.findViewById(R.id.tbInviteCancel).performClick();
        ShadowLooper.idleMainLooper();
        Dialog question = ShadowDialog.getLatestDialog();
        assertTrue(question != details && question.isShowing());
        assertEquals(app.getString(R.string.yesno_confirm_remove_invite), ((TextView) question.findViewById(R.id.tvTitleText)).getText().toString());
        // the question names the group
        String message = ((TextView) question.findViewById(R.id.txtContent1)).getText().toString();
        assertTrue(message, message.endsWith(" Family."));
        question.findViewById(R.id.tvDialogPositiveText).performClick();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);

        // gone on the server, and from the invites section once the page has synced
        GroupPageTest.waitFor(() -> page.groupHeader.groupSection.itemCount == 0 && !page.attached);
        assertEquals(null, serverInviteKey());
    }

    /** The details' Edit of the member with that label: titled with its name, it offers More → Delete. */
    void editAndDelete(String label) {
        contactDetails(label).findViewById(R.id.tvMemberEdit).performClick();
        ShadowLooper.idleMainLooper();
        EditMemberDialog edit = app.dialogManager;
        assertEquals(label, edit.titleText.getText().toString());
        edit.moreText.performClick();
        assertEquals(View.VISIBLE, edit.deleteMemberText.getVisibility());
        edit.deleteMemberText.performClick();
        ShadowLooper.idleMainLooper();
        // the contacts section's redraw started a page sync: a user confirms after it, as its end
        // closes the gateway connection that the page's delete task shares
        String sync = page.redrawLinks.getClass().getName();
        GroupPageTest.waitFor(() -> Thread.getAllStackTraces().values().stream().noneMatch(stack ->
                Arrays.stream(stack).anyMatch(frame -> frame.getClassName().equals(sync))));
    }

    @Test
    public void ownerDeletesAnInvitedMemberAfterConfirming() throws Exception {
        addMember("Fenna", "+443333333333", null, true);
        long id = Long.parseLong(serverMember("Fenna")[2]);
        String invite = "SELECT count(*) FROM l2_group_member WHERE RegGroupMemberID = ? AND InviteKey IS NOT NULL";
        assertEquals(1L, MainDrawersTest.serverValue(invite, id));
        // the first Delete removes the invitation
        editAndDelete("Fenna");
        Dialog question = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.yesno_confirm_remove_invite), ((TextView) question.findViewById(R.id.tvTitleText)).getText().toString());
        long synced = page.lastSyncTime;
        question.findViewById(R.id.tvDialogPositive).performClick();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        waitForServer(0L, invite, id);
        GroupPageTest.waitFor(() -> page.lastSyncTime > synced && !page.attached);
        // a second one deletes the member
        editAndDelete("Fenna");
        question = ShadowDialog.getLatestDialog();
        String message = ((TextView) question.findViewById(R.id.txtContent1)).getText().toString();
        assertTrue(message, message.contains("Fenna"));
        question.findViewById(R.id.tvDialogPositive).performClick();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        waitForServer(1L, "SELECT count(*) FROM l2_group_member WHERE RegGroupMemberID = ? AND deleted_ms IS NOT NULL", id);
    }

    /** Another installation on the server, as registering one makes it (test code only). */
    static long secondDevice() throws Exception {
        return ((Number) MainDrawersTest.serverValue("INSERT INTO tmm_device (device_key, install_key, model, registered_ms)"
                + " VALUES (7, 8, 'Pixel', 0) RETURNING tmm_id")).longValue();
    }

    /** That device gives the invite key and waits to be let in, as its join (tmm_groupinvitejoin_build110) does. */
    static void asksToJoin(long device, long key) throws Exception {
        MainDrawersTest.serverValue("SELECT count(*) FROM tmm_groupinvitejoin_build110('o', 'd', 0, ?, 7, 8, 0, 0, (?::bigint)::text::tmm_value, NULL, NULL)", device, key);
    }

    /** Syncs the page as its refresh does; the join request waits in the pending section, where its icon opens the details. */
    Dialog joinRequestDetails() {
        long synced = page.lastSyncTime;
        page.syncAndRedrawThisGroupPage(true, false, true);
        GroupPageTest.waitFor(() -> page.lastSyncTime > synced && !page.attached && page.groupHeader.pendingSection.itemCount > 0);
        GroupSectionRenderer.PendingSection pending = page.groupHeader.pendingSection;
        assertEquals(1, pending.itemCount);
        // the owner opens the section from its header
        assertEquals(View.VISIBLE, pending.headerLayout.getVisibility());
        if (pending.detailLayout.getVisibility() != View.VISIBLE) pending.headerLayout.performClick();
        assertEquals(View.VISIBLE, pending.detailLayout.getVisibility());
        pending.itemsGrid.getChildAt(0).findViewById(R.id.llSelectMemberIcon).performClick();
        ShadowLooper.idleMainLooper();
        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, details.findViewById(R.id.tvMemberAccept).getVisibility());
        assertEquals(View.VISIBLE, details.findViewById(R.id.tvMemberDeny).getVisibility());
        return details;
    }

    @Test
    public void ownerDeniesAndThenAcceptsAJoinRequest() throws Exception {
        createInvite();
        long key = serverInviteKey();
        long other = secondDevice();
        String joined = "SELECT count(*) FROM l2_group_member WHERE RegGroupID = ? AND TMM_ID = ? AND join_pending_ms IS NULL AND deleted_ms IS NULL";

        asksToJoin(other, key);
        joinRequestDetails().findViewById(R.id.tvMemberDeny).performClick();
        // turned away: the invite is open again
        waitForServer(key, "SELECT InviteKey FROM l2_group_member WHERE RegGroupID = ? AND TMM_ID IS NULL AND deleted_ms IS NULL", group.regGroupId);
        assertEquals(0L, MainDrawersTest.serverValue(joined, group.regGroupId, other));

        asksToJoin(other, key);
        joinRequestDetails().findViewById(R.id.tvMemberAccept).performClick();
        waitForServer(1L, joined, group.regGroupId, other);
    }

    // ---- display options

    @Test
    public void viewModeDialogRedrawsThePageInTheChosenMode() {
        GroupSectionRenderer before = page.groupHeader;
        assertEquals(3, main.groupViewMode);
        before.filtersSection.selectToggle.performClick();
        ShadowLooper.idleMainLooper();
        Dialog modes = ShadowDialog.getLatestDialog();
        assertTrue(modes.isShowing());
        long synced = page.lastSyncTime;
        // wide
        modes.findViewById(R.id.tbIcoSelectWide).performClick();
        GroupPageTest.waitFor(() -> page.lastSyncTime > synced && !page.attached);

        assertFalse(modes.isShowing());
        assertEquals(2, app.prefs.getInt("GroupViewMode", -1));
        assertEquals(2, main.groupViewMode);
        // the page is built again for the new mode, with this device's icon
        assertTrue(page.groupHeader != before);
        assertEquals(2, page.refreshCounter);
        assertTrue(page.isReachView);
        assertFalse(page.showEvents);
        assertTrue(page.groupHeader.rootView.getParent() == page.headerLayout);
        assertNotNull(page.memberIcon);
    }

    @Test
    public void styleDialogSwitchesToAbsoluteTimesAndResyncs() {
        assertFalse(page.isCancelled);
        page.groupHeader.membersSection.viewStyleToggle.performClick();
        ShadowLooper.idleMainLooper();
        Dialog style = ShadowDialog.getLatestDialog();
        assertTrue(style.isShowing());
        long synced = page.lastSyncTime;
        style.findViewById(R.id.tbShowAbsTimestamps).performClick();
        GroupPageTest.waitFor(() -> page.lastSyncTime > synced && !page.attached);

        assertFalse(style.isShowing());
        assertTrue(page.isCancelled);
        assertTrue(app.prefs.getBoolean("ShowAbsTimestamps", false));
        // the page's and the drawer's toggles show the setting
        assertTrue(page.groupHeader.filtersSection.absTimestampsButton.isChecked());
        assertTrue(page.groupInfo.cacheEntry.absTimestampsButton.isChecked());
        assertTrue(page.groupHeader.membersSection.absTimestampsToggle.isChecked());
    }
}
