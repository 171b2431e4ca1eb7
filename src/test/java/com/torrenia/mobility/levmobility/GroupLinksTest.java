package com.torrenia.mobility.levmobility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrenia.mobility.trustedelderlycare.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Linking one group to another through the server stand-in: this device registers,
 * gets its licence and the validity of its two groups from test code, publishes a key of one
 * group and subscribes the other group with it, as the group pages do.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class GroupLinksTest {

    Lev_ThisApplication app;
    LevDbSync sync;
    long family, care;
    LevActivity_Main main;

    @Before
    public void setUp() throws Exception {
        app = (Lev_ThisApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        app.setLocationConsent("GroupLinksTest", true);
        TestServer.pointAppAtGateway(app);

        DbTmmService svc = new DbTmmService(app.connectionFlags, app);
        assertEquals(1, svc.saveRegisterDeviceApp().code);
        TestServer.licenseDevice(app.registration.tmmId);
        assertEquals(0, svc.saveRegisterDeviceApp().code);
        // what the start screen does once the device is registered
        app.registration.started = true;
        app.registration.active = true;

        sync = new LevDbSync(app.connectionFlags, app);
        family = createGroup("Fam", "Family");
        care = createGroup("Care", "Care home");
        TestServer.validateGroup(family);
        TestServer.validateGroup(care);
        storeGroupRegister();
    }

    @After
    public void tearDown() {
        if (app.database != null && app.database.db != null) app.database.db.close();
    }

    /** Creates a group on the server; returns its RegGroupID. */
    long createGroup(String label, String name) throws Exception {
        DatabaseHelper.GroupTable.GroupRecord g = app.database.groupTable.new GroupRecord();
        g.label = label;
        g.name = name;
        g.heartbeatInterval = 300L;
        assertEquals(1, sync.insertNewGroup(g, false, false).code);
        try (Connection c = DriverManager.getConnection(TestServer.jdbcUrl(), "tmm", "");
             PreparedStatement s = c.prepareStatement("SELECT max(RegGroupID) FROM l2_group WHERE GroupLabel = ? AND OwnerTMM_ID = ?")) {
            s.setString(1, label);
            s.setInt(2, app.registration.tmmId);
            try (ResultSet rs = s.executeQuery()) {
                assertTrue(rs.next());
                return rs.getLong(1);
            }
        }
    }

    /** The groups of this device from the server into the local database, as the group sync stores them. */
    void storeGroupRegister() {
        assertTrue(sync.refreshGroupRegister());
        sync.groupRegisterRows.first();
        DatabaseHelper.GroupTable.GroupCursorReader reader = app.database.groupTable.new GroupCursorReader(sync.groupRegisterRows);
        for (int i = 0; i < sync.groupRegisterRows.rows.length; i++) {
            DatabaseHelper.GroupTable.GroupRecord data = app.database.groupTable.new GroupRecord();
            data.load(reader, sync.groupRegisterRows);
            assertTrue(app.database.groupTable.upsert(data));
            sync.groupRegisterRows.next();
        }
        app.database.groupTable.refresh();
    }

    static void await(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits until the page's sync thread has not been running for half a second. */
    static void settle(TabPageGroupFragment page) {
        int quiet = 0;
        for (int i = 0; i < 1000 && quiet < 25; i++) {
            ShadowLooper.idleMainLooper();
            quiet = page.attached ? 0 : quiet + 1;
            sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    LevActivity_Main.MobilityGroup group(long regGroupId) {
        for (LevActivity_Main.MobilityGroup g : main.groups) {
            if (g.groupId == regGroupId) return g;
        }
        throw new AssertionError("no page for group " + regGroupId);
    }

    /** Opens the main screen on the page of the group. */
    TabPageGroupFragment openPage(long regGroupId) {
        if (main == null) {
            main = Robolectric.buildActivity(LevActivity_Main.class).setup().get();
            ShadowLooper.idleMainLooper();
        }
        LevActivity_Main.MobilityGroup g = group(regGroupId);
        main.setCurrentPage(main.groups.indexOf(g) + main.firstGroupIndex);
        ShadowLooper.idleMainLooper();
        assertTrue(main.currentGroup == g);
        settle(g.tabPage);
        return g.tabPage;
    }

    Long serverLong(String sql, long id) throws Exception {
        try (Connection c = DriverManager.getConnection(TestServer.jdbcUrl(), "tmm", "");
             PreparedStatement s = c.prepareStatement(sql)) {
            s.setLong(1, id);
            try (ResultSet rs = s.executeQuery()) {
                if (!rs.next()) return null;
                long v = rs.getLong(1);
                return rs.wasNull() ? null : v;
            }
        }
    }

    /** Opens the page's links section from its header, in place of the menu grid. */
    GroupSectionRenderer.GroupLinksSection openLinks(TabPageGroupFragment page) {
        // back closes the members section the page opened with; the links section is a default one
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        GroupSectionRenderer.GroupLinksSection links = page.groupHeader.groupLinksSection;
        assertEquals(View.VISIBLE, links.linksGrid.getVisibility());
        assertEquals(View.GONE, page.groupHeader.filtersSection.headerLayout.getVisibility());
        links.linksGrid.performClick();
        assertTrue(links.expanded);
        assertEquals(View.VISIBLE, links.detailSmall.getVisibility());
        return links;
    }

    /** The owner publishes a key of the group from its links section; returns the key. */
    long publishKey(TabPageGroupFragment page) throws Exception {
        GroupSectionRenderer.GroupLinksSection links = openLinks(page);
        assertEquals(View.VISIBLE, links.publicLinkToggle.getVisibility());
        links.publicLinkToggle.performClick();
        // the key is listed once the links are read again from the server
        await(() -> links.subscriptionKeysLayout.getChildCount() > 0);
        Long key = serverLong("SELECT SubscriptionKey FROM l2_group_link WHERE PublisherGroupID = ? AND SubscriberGroupID IS NULL", page.groupInfo.groupId);
        assertNotNull(key);
        assertTrue(serverLong("SELECT KeyExpires_ms FROM l2_group_link WHERE PublisherGroupID = ? AND SubscriberGroupID IS NULL", page.groupInfo.groupId) > System.currentTimeMillis());
        assertEquals(1, links.subscriptionKeysLayout.getChildCount());
        return key;
    }

    /** Types the key on the link dialog's keypad and presses Subscribe; waits for the answer. */
    static void enterKey(Dialog join, long key) {
        int[] digits = {R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9};
        join.findViewById(R.id.btnClear).performClick();
        for (char c : Long.toString(key).toCharArray()) {
            join.findViewById(digits[c - '0']).performClick();
        }
        assertEquals(Long.toString(key), ((TextView) join.findViewById(R.id.txtKeypadValue)).getText().toString());
        join.findViewById(R.id.txtJoin).performClick();
        View ok = join.findViewById(R.id.txtOK), error = join.findViewById(R.id.txtError);
        await(() -> ok.getVisibility() == View.VISIBLE || error.getVisibility() == View.VISIBLE);
    }

    /**
     * The Family group publishes a key; the Care group's links section subscribes with it
     * (a wrong key first) and refreshes its links from the server. Returns the Care page.
     */
    TabPageGroupFragment linkCareToFamily() throws Exception {
        long key = publishKey(openPage(family));

        TabPageGroupFragment carePage = openPage(care);
        GroupSectionRenderer.GroupLinksSection links = openLinks(carePage);

        links.privateLinkToggle.performClick();
        ShadowLooper.idleMainLooper();
        Dialog join = ShadowDialog.getLatestDialog();
        assertTrue(join.isShowing());
        long wrongKey = key == 999999L ? 999998L : key + 1;
        enterKey(join, wrongKey);
        TextView error = join.findViewById(R.id.txtError);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(app.getString(R.string.linkgrouperror_invalid_key), error.getText().toString());
        assertNull(serverLong("SELECT PublisherGroupID FROM l2_group_link WHERE SubscriberGroupID = ?", care));

        enterKey(join, key);
        assertEquals(View.VISIBLE, join.findViewById(R.id.txtOK).getVisibility());
        assertEquals(Long.valueOf(family), serverLong("SELECT PublisherGroupID FROM l2_group_link WHERE SubscriberGroupID = ? AND deleted_ms IS NULL", care));
        join.dismiss();

        links.refreshLinkToggle.performClick();
        await(() -> app.database.groupLinks.findLink(care, family) != null && links.subscriptionsLayout.getChildCount() > 0);
        return carePage;
    }

    static List<String> linkNames(ViewGroup list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tvListItemGroupLink)).getText().toString());
        }
        return names;
    }

    // ------------------------------------------------------------------ group-links section

    @Test
    public void subscriptionWithAPublishedKeyIsListedAfterRefresh() throws Exception {
        TabPageGroupFragment carePage = linkCareToFamily();

        DatabaseHelper.GroupLinkTable.GroupLinkInfo link = app.database.groupLinks.findLink(care, family);
        assertNotNull(link);
        assertEquals("Family", link.name);
        assertEquals(Long.valueOf(care), link.subscriberGroupId);
        assertEquals(Long.valueOf(family), link.ownerGroupId);

        GroupSectionRenderer.GroupLinksSection links = carePage.groupHeader.groupLinksSection;
        assertEquals(Arrays.asList("Family"), linkNames(links.subscriptionsLayout));
        assertEquals(0, links.subscribersLayout.getChildCount());
    }

    // -------------------------------------------------------------------- group-link detail

    /** Opens the detail of the group's first subscription from its row. */
    static Dialog openDetail(GroupSectionRenderer.GroupLinksSection links) {
        links.subscriptionsLayout.getChildAt(0).findViewById(R.id.llListItemGroupLinkBtn).performClick();
        ShadowLooper.idleMainLooper();
        Dialog detail = ShadowDialog.getLatestDialog();
        assertTrue(detail.isShowing());
        return detail;
    }

    /** Presses the detail's button and confirms; the detail closes. */
    void confirm(Dialog detail, int button) {
        View action = detail.findViewById(button);
        assertEquals(View.VISIBLE, action.getVisibility());
        action.performClick();
        ShadowLooper.idleMainLooper();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.findViewById(R.id.tvDialogPositiveText).performClick();
        shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(detail.isShowing());
    }

    /** Waits until the value that the query reads on the server passes the check. */
    void awaitServer(String sql, long id, Predicate<Long> check) {
        await(() -> {
            try {
                return check.test(serverLong(sql, id));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    static int blockedMark(GroupSectionRenderer.GroupLinksSection links) {
        return links.subscriptionsLayout.getChildCount() == 0 ? -1
                : links.subscriptionsLayout.getChildAt(0).findViewById(R.id.tvListItemGroupLinkBlocked).getVisibility();
    }

    @Test
    public void linkDetailBlocksUnblocksAndDeletesTheLinkOnTheServer() throws Exception {
        TabPageGroupFragment carePage = linkCareToFamily();
        GroupSectionRenderer.GroupLinksSection links = carePage.groupHeader.groupLinksSection;
        String blocked = "SELECT Blocked_ms FROM l2_group_link WHERE SubscriberGroupID = ? AND deleted_ms IS NULL";

        // an open link offers Block and Delete
        Dialog detail = openDetail(links);
        assertEquals(View.GONE, detail.findViewById(R.id.tbLinkUnblock).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.tbLinkDelete).getVisibility());
        confirm(detail, R.id.tbLinkBlock);
        awaitServer(blocked, care, v -> v != null);
        assertNotNull(serverLong(blocked, care));
        await(() -> blockedMark(links) == View.VISIBLE);
        assertEquals(View.VISIBLE, blockedMark(links));

        // the device that blocked it may unblock it
        detail = openDetail(links);
        assertEquals(View.GONE, detail.findViewById(R.id.tbLinkBlock).getVisibility());
        confirm(detail, R.id.tbLinkUnblock);
        awaitServer(blocked, care, v -> v == null);
        assertNull(serverLong(blocked, care));
        await(() -> blockedMark(links) == View.GONE);
        assertEquals(View.GONE, blockedMark(links));

        confirm(openDetail(links), R.id.tbLinkDelete);
        String open = "SELECT LinkID FROM l2_group_link WHERE SubscriberGroupID = ? AND deleted_ms IS NULL";
        awaitServer(open, care, v -> v == null);
        assertNull(serverLong(open, care));
        // the list is read again from the server
        await(() -> links.subscriptionsLayout.getChildCount() == 0);
        assertEquals(0, links.subscriptionsLayout.getChildCount());
        assertNull(app.database.groupLinks.findLink(care, family));
    }
}
