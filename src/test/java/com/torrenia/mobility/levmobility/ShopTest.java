package com.torrenia.mobility.levmobility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.Purchase;
import com.android.vending.billing.IInAppBillingService;
import com.torrenia.mobility.trustedelderlycare.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Extending a group's expiry (the expiry button of the group page, the server's cost
 * parameters, then the Shop) and buying group time or tokens in the Shop (LevActivityFrag_Iab
 * over the Play Billing stand-in, which answers unpaid), against the server stand-in.
 * <p>
 * The app's orientation setting defaults to landscape: on a portrait screen its activities only
 * ask to be turned and build nothing, so these tests run on a landscape screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class ShopTest {

    /** The products the server offers (its IAB_Products setting, handed out at activation). */
    static final String PRODUCTS = "365day\n30day.5user.15min\ntokens.3k";

    Lev_ThisApplication app;
    ActivityController<LevActivity_Main> mainController;
    ActivityController<LevActivityFrag_Iab> shopController;
    LevActivity_Main main;

    @Before
    public void setUp() throws Exception {
        app = (Lev_ThisApplication) RuntimeEnvironment.getApplication();
        setServerConfig("IAB_Products", PRODUCTS);
        mainController = openOwnGroupPage(app, "Family");
        main = mainController.get();
    }

    @After
    public void tearDown() throws Exception {
        BillingClientImpl.setOwnedPurchasesForTest(null);
        setServerConfig("IAB_Products", "");
        if (shopController != null) shopController.pause().stop().destroy();
        if (mainController != null) mainController.pause().stop().destroy();
        if (app.database != null && app.database.db != null) app.database.db.close();
    }

    // ---- the way there: a registered, licensed device that owns one group, its page on screen

    /**
     * A registered, licensed device (registerLicensedDevice) creates a group, which it owns, and
     * the main screen opens on the group's page.
     */
    static ActivityController<LevActivity_Main> openOwnGroupPage(Lev_ThisApplication app, String label) throws Exception {
        final String TAG = "ShopTest: ";
        registerLicensedDevice(app);

        LevDbSync sync = new LevDbSync(app.connectionFlags, app);
        DatabaseHelper.GroupTable.GroupRecord group = app.database.groupTable.new GroupRecord();
        group.label = label;
        group.name = label;
        group.heartbeatInterval = 300L;
        assertEquals(1, sync.insertNewGroup(group, false, false).code);
        sync.closeConnection(TAG);

        // what the start screen (startApp) and the service monitor (setActive) set
        app.registration.started = true;
        app.registration.active = true;
        // the first start fetches the new group into the local database, the next one shows it
        final ActivityController<LevActivity_Main> first = Robolectric.buildActivity(LevActivity_Main.class).setup();
        waitFor(() -> app.database.groupTable.countGroups(null) == 1 && !first.get().groupsSyncing);
        first.pause().stop().destroy();
        ActivityController<LevActivity_Main> controller = Robolectric.buildActivity(LevActivity_Main.class).setup();
        final LevActivity_Main main = controller.get();
        ShadowLooper.idleMainLooper();
        // one group: the main screen starts on the new-group page; swipe to the group's page
        main.setCurrentPage(main.firstGroupIndex);
        waitFor(() -> main.currentGroup != null);
        // drawn: a new group has no validity, so its page offers to extend it
        waitFor("no expiry prompt on the group page",
                () -> main.currentGroup.tabPage.groupHeader.tbExpiry.getVisibility() == View.VISIBLE);
        return controller;
    }

    /**
     * Registers the device with the server stand-in as the start screen does (after location
     * consent), has test code license it, registers again (the answer brings the licence) and
     * activates it (the answer brings the products on sale).
     */
    static void registerLicensedDevice(Lev_ThisApplication app) throws Exception {
        final String TAG = "ShopTest: ";
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        TestServer.pointAppAtGateway(app);
        app.setLocationConsent(TAG, true);
        DbTmmService server = new DbTmmService(app.connectionFlags, app);
        assertEquals(1, server.saveRegisterDeviceApp().code);
        TestServer.licenseDevice(app.registration.tmmId);
        assertEquals(0, server.saveRegisterDeviceApp().code);
        assertFalse(app.registration.licenseExpired);
        server.activateDeviceApp();
        server.closeConnection(TAG);
    }

    /** Idles the main looper until the condition holds, for at most 20 s. */
    static void waitFor(BooleanSupplier condition) {
        waitFor("timed out", condition);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000L;
        while (!condition.getAsBoolean()) {
            assertTrue(what, System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** The group page's expiry button, as the owner presses it; the Shop it starts. */
    Intent pressGroupExpiry() {
        View expiry = main.currentGroup.tabPage.groupHeader.tbExpiry;
        expiry.performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    LevActivityFrag_Iab openShop() {
        shopController = Robolectric.buildActivity(LevActivityFrag_Iab.class, pressGroupExpiry()).setup();
        ShadowLooper.idleMainLooper();
        return shopController.get();
    }

    static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        if (view instanceof TextView) sb.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) sb.append(texts(group.getChildAt(i)));
        }
        return sb.toString();
    }

    static String latestDialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        assertTrue(dialog.isShowing());
        return texts(dialog.getWindow().getDecorView());
    }

    // ---- the server's side

    static void setServerConfig(String name, String value) throws Exception {
        try (Connection c = DriverManager.getConnection(TestServer.jdbcUrl(), "tmm", "");
             PreparedStatement s = c.prepareStatement("UPDATE tmm_config SET value = ? WHERE name = ?")) {
            s.setString(1, value);
            s.setString(2, name);
            s.executeUpdate();
        }
    }

    /** The purchases the server holds for this device: order id, token, product, group, plan, account and profile. */
    List<String[]> serverPurchases() throws Exception {
        List<String[]> rows = new ArrayList<>();
        try (Connection c = DriverManager.getConnection(TestServer.jdbcUrl(), "tmm", "");
             PreparedStatement s = c.prepareStatement("SELECT order_id, purchase_token, product_id, member_id, plan_name, "
                     + "account_profile, is_success FROM tmm_purchase WHERE TMM_ID = ? ORDER BY PurchaseLogID")) {
            s.setInt(1, app.registration.tmmId);
            try (ResultSet rs = s.executeQuery()) {
                while (rs.next()) {
                    String[] row = new String[7];
                    for (int i = 0; i < row.length; i++) row[i] = rs.getString(i + 1);
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /** The group's expiry on the server; null when none was ever granted. */
    Long serverGroupExpiry(long regGroupId) throws Exception {
        try (Connection c = DriverManager.getConnection(TestServer.jdbcUrl(), "tmm", "");
             PreparedStatement s = c.prepareStatement("SELECT groupexpires_ms FROM l2_group WHERE reggroupid = ?")) {
            s.setLong(1, regGroupId);
            try (ResultSet rs = s.executeQuery()) {
                assertTrue(rs.next());
                long value = rs.getLong(1);
                return rs.wasNull() ? null : value;
            }
        }
    }

    // ---- a Play Store as a test sets it up: it sells the products, owns nothing

    /**
     * The Play Store's billing service (API 9), registered in this process the way the billing
     * client finds and binds it. It lists the products with prices and hands out buy intents; it
     * sells nothing by itself (its buy intent opens the flow, which ends unpaid).
     */
    static class PlayStore extends IInAppBillingService.Stub {
        final List<String> buyRequests = new ArrayList<>();
        Bundle lastBuyParams;

        void install(Lev_ThisApplication app) {
            Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
            ResolveInfo info = new ResolveInfo();
            info.serviceInfo = new ServiceInfo();
            info.serviceInfo.packageName = "com.android.vending";
            info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), this);
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return apiVersion <= 9 && "inapp".equals(type) ? 0 : 3;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<>();
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                details.add("{\"productId\":\"" + sku + "\",\"type\":\"inapp\",\"price\":\"£3.00\","
                        + "\"price_amount_micros\":3000000,\"price_currency_code\":\"GBP\","
                        + "\"title\":\"" + sku + " (Trusted Elderly Care)\",\"description\":\"Group time\"}");
            }
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", 0);
            answer.putStringArrayList("DETAILS_LIST", details);
            return answer;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            return getBuyIntentExtraParams(apiVersion, packageName, sku, type, developerPayload, new Bundle());
        }

        @Override
        public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type,
                                              String developerPayload, Bundle extraParams) {
            buyRequests.add(sku);
            lastBuyParams = extraParams;
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", 0);
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                    new Intent(Intent.ACTION_VIEW), PendingIntent.FLAG_IMMUTABLE));
            return answer;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return 0;
        }
    }

    // ---- group expiry

    @Test
    public void groupExpiryButtonFetchesCostParametersAndOpensTheShop() throws Exception {
        LevActivity_Main.MobilityGroup group = main.currentGroup;
        // a new group has no validity until the server grants one: the page offers to extend it
        TextView expiry = group.tabPage.groupHeader.tbExpiry;
        assertTrue(expiry.getText().toString().startsWith(app.getString(R.string.toast_group_credit_expired)));

        Intent shop = pressGroupExpiry();

        assertEquals(LevActivityFrag_Iab.class.getName(), shop.getComponent().getClassName());
        assertEquals("MobilityGroup", shop.getStringExtra("MapMode"));
        // the server's cost parameters (tmm_select_groupcostparameters) are the group's now:
        // limits 20 members and 20 places, a heartbeat of 15 min, 89 tokens a day
        assertEquals(20, group.timeWindow.maxEvents);
        assertEquals(20, group.timeWindow.maxStories);
        assertEquals(15, group.timeWindow.alarmHour);
        assertEquals(89, group.timeWindow.ratePerDay);
        // the cost options the Shop edits are this group's
        assertEquals(group, app.accountManager.dialogState);
    }

    @Test
    public void groupExpiryWithoutServerShowsTheProblemAndOpensNothing() throws Exception {
        app.prefs.edit().putString("GatewayPorts", "1").commit();
        app.loadConnectionSettings();
        LevActivity_Main.MobilityGroup group = main.currentGroup;

        group.tabPage.groupHeader.tbExpiry.performClick();
        waitFor(() -> group.countView.getVisibility() == View.VISIBLE && group.countView.getText().length() > 0);

        String shown = group.countView.getText().toString();
        assertTrue(shown, shown.endsWith(app.getString(R.string.toast_no_network)));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    // ---- buying in the Shop

    @Test
    public void shopWithoutPlayStoreShowsTheProblemAndSellsNothing() throws Exception {
        LevActivityFrag_Iab shop = openShop();
        long groupId = main.currentGroup.groupId;

        assertEquals("Shop for group \"Family\"", ((TextView) shop.findViewById(R.id.txtGroupCostTitle)).getText().toString());
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(latestDialogText().contains(app.getString(R.string.iab_problem_setting_up_iab)));
        assertEquals(0, shop.purchaseOptionsLayout.getChildCount());
        assertEquals(View.GONE, shop.groupCostEditButton.getVisibility());
        assertTrue(serverPurchases().isEmpty());
        assertNull(serverGroupExpiry(groupId));
    }

    @Test
    public void shopListsTheProductsThatFitTheGroupAndTheBuyFlowEndsUnpaid() throws Exception {
        PlayStore store = new PlayStore();
        store.install(app);
        LevActivityFrag_Iab shop = openShop();
        long groupId = main.currentGroup.groupId;
        waitFor(() -> shop.purchaseOptionsLayout.getChildCount() > 0);

        // 30day.5user.15min is a plan for 5 members: the group's limit is 20, so it is not offered
        LinearLayout options = shop.purchaseOptionsLayout;
        assertEquals(2, options.getChildCount());
        View year = options.getChildAt(0);
        View tokens = options.getChildAt(1);
        assertEquals("365day", ((TextView) year.findViewById(R.id.txtSku)).getText().toString());
        assertEquals("+ 365 " + app.getString(R.string.iab_days), ((TextView) year.findViewById(R.id.txtNewExpiry)).getText().toString());
        assertEquals("tokens.3k", ((TextView) tokens.findViewById(R.id.txtSku)).getText().toString());
        // 3000 tokens at the group's 89 a day
        assertEquals("+ 33 " + app.getString(R.string.iab_days), ((TextView) tokens.findViewById(R.id.txtNewExpiry)).getText().toString());
        // the shop shows the group's state and its cost options once the products are in
        assertEquals(View.VISIBLE, shop.groupCostEditButton.getVisibility());
        assertEquals(View.GONE, shop.purchaseWaitView.getVisibility());

        year.findViewById(R.id.btnBuy).performClick();

        assertEquals(Collections.singletonList("365day"), store.buyRequests);
        // the purchase carries the group, so the server can tell what it was for
        assertTrue(store.lastBuyParams.getString("obfuscatedProfileId").startsWith(groupId + "\nFamily\n"));
        assertEquals(View.VISIBLE, shop.purchaseWaitView.getVisibility());
        Intent flow = shadowOf(shop).getNextStartedActivity();
        assertEquals(ProxyBillingActivity.class.getName(), flow.getComponent().getClassName());
        // the flow answers without a purchase
        Robolectric.buildActivity(ProxyBillingActivity.class, flow).setup();
        ShadowLooper.idleMainLooper();

        assertTrue(serverPurchases().isEmpty());
        assertNull(serverGroupExpiry(groupId));
        assertFalse(shop.isFinishing());
    }

    @Test
    public void ownedPurchaseIsRecordedOnTheServerWhichGrantsNothingByItself() throws Exception {
        long groupId = main.currentGroup.groupId;
        String json = "{\"orderId\":\"GPA.3312-0001\",\"packageName\":\"" + app.getPackageName() + "\","
                + "\"productId\":\"365day\",\"purchaseTime\":1700000000000,\"purchaseState\":0,"
                + "\"purchaseToken\":\"token-365\",\"obfuscatedAccountId\":\"7\\n8\\n\","
                + "\"obfuscatedProfileId\":\"" + groupId + "\\nFamily\\n1800000000000\\n2027 Jan 15\\n\"}";
        BillingClientImpl.setOwnedPurchasesForTest(Collections.singletonList(new Purchase(json, "signature")));

        openShop();
        waitFor(() -> {
            try {
                return !serverPurchases().isEmpty();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });

        List<String[]> purchases = serverPurchases();
        assertEquals(1, purchases.size());
        String[] row = purchases.get(0);
        assertEquals("GPA.3312-0001", row[0]);
        assertEquals("token-365", row[1]);
        assertEquals("365day", row[2]);
        assertEquals(String.valueOf(groupId), row[3]);
        assertEquals("Family", row[4]);
        assertEquals("7\n8\n" + groupId + "\nFamily\n1800000000000\n2027 Jan 15\n", row[5]);
        // recorded only: the group's validity is still what test code alone may set
        assertNull(serverGroupExpiry(groupId));
    }

    // ---- get-help and free-tester e-mails

    @Test
    public void getHelpAndFreeTesterOffersWriteToSupport() throws Exception {
        // the e-mails quote the member's code, this device's id from its registration
        int code = app.registration.tmmId;
        LevActivity_Main.MobilityGroup group = main.currentGroup;
        Long memberSince = app.database.members.findRegTime(group.groupId, app.registration.tmmId);
        assertNotNull("no member row of this device", memberSince);
        String id = String.format("ID: %03d-%d-%d-%d", code % 1000, code / 1000, memberSince.intValue(), group.groupId.intValue());

        // the get-help offer of the group page's menu
        GroupSectionRenderer.ExpandableGridSection menu = group.tabPage.groupHeader.filtersSection;
        assertEquals(View.VISIBLE, group.tabPage.groupHeader.IncludeGetHelp.getVisibility());
        assertOnPage(menu.optionToggleF, group.tabPage);
        assertOnPage(menu.buyFreeButton, group.tabPage);
        menu.optionToggleF.performClick();
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, help.getAction());
        assertEquals("mailto:", help.getDataString());
        assertEquals(app.getString(R.string.support_email), help.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(app.getString(R.string.gethelp_email_subject), help.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = help.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(id));
        assertTrue(text, text.contains("Family"));

        // the page's free tester offer (an unpurchased group that has no validity yet)
        assertEquals(View.VISIBLE, menu.freeTesterLayout.getVisibility());
        menu.buyFreeButton.performClick();
        Intent offer = shadowOf(main).getNextStartedActivity();
        assertEquals(app.getString(R.string.support_email), offer.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(offer.getStringExtra(Intent.EXTRA_TEXT).contains(id));

        // the Shop's free tester offer; the Shop closes once the e-mail is written
        LevActivityFrag_Iab shop = openShop();
        shop.buyFreeToggle.performClick();
        Intent tester = shadowOf(shop).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, tester.getAction());
        assertEquals(app.getString(R.string.iab_email_subject), tester.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(tester.getStringExtra(Intent.EXTRA_TEXT).contains(id));
        assertTrue(shop.isFinishing());
    }

    /** The view and each parent up to the page's root are VISIBLE, and the page is in the pager. */
    void assertOnPage(View view, TabPageGroupFragment page) {
        for (View v = view; v != page.rootView; v = (View) v.getParent()) {
            assertNotNull("not on the page", v.getParent());
            assertEquals(v.toString(), View.VISIBLE, v.getVisibility());
        }
        assertEquals(View.VISIBLE, page.rootView.getVisibility());
        assertTrue(page.rootView.getParent() == main.viewPager);
    }
}
