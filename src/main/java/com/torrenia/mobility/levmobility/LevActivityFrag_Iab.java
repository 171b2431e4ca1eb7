/*
 * Shows the in-app purchase options for the main activity's current group and runs the purchase
 * through a hand-driven `BillingClientImpl`. `onCreate` builds the screen, registers this activity
 * in `app4.iabFragment` and calls `BillingManager.initialize`, which binds to the Play Store
 * billing service. On successful setup, `initialize` splits `registrationState.iabProducts` into
 * `skus`, then calls `queryInventory` followed by `queryPurchases`. Buy buttons built by
 * `addPurchaseItemViews` carry a `SkuRecord` tag, and `onBuyButtonClicked` builds the buy intent
 * and starts `ProxyBillingActivity`. Purchases reported to `onPurchasesUpdated` go through
 * `onPurchaseFinished` to a background `PurchaseSaver`, which stores a `PurchaseRecord` and posts
 * qualifying products back for consumption; a `RepeatingTimer` runs alongside while the screen is
 * visible.
 */
package com.torrenia.mobility.levmobility;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.torrenia.mobility.trustedelderlycare.R;

import billing.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import billing.BillingResults;
import billing.BillingServiceConnection;
import billing.BillingSetupListener;
import billing.BuyIntentCallable;
import billing.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import billing.ConsumeTimeoutRunnable;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.BillingBroadcastManager.BillingBroadcastReceiver;
import billing.QueryTimeoutRunnable;
import billing.ServiceCallable;
import billing.SkuDetailsCallable;
import billing.SkuEntry;
import billinginternal.BillingLogger;
import billinginternal.ImmutableItemList;
import app.database.AppLogger;
import app.database.DateUtils;
import app.database.RepeatingTimer;
import app.helpers.AppEventLogger;
import app.helpers.LocaleActivity;
import app.helpers.LocaleHelper;
import app.helpers.PurchaseQueryListener;
import app.helpers.ShowDialogRunnable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * `dirty` and `requiredOrientation` are assigned and read here without being declared in this
 * class, so they are inherited from `LocaleActivity`'s chain; `dirty` set to true makes `onStart`
 * and `onResume` skip their work.
 */
public class LevActivityFrag_Iab extends LocaleActivity {

	//region Variables

	public static final int zeroValue = 0;

	/**
	 * Application object used as the shared hub: it supplies `mainActivity`, `registrationState`,
	 * `memberData`, the locales and logging, and it holds references to this activity in
	 * `iabFragment` and `activity`.
	 */
	public Lev_ThisApplication app4;
	public LocalBroadcastManager localBroadcastManager;

	public DateUtils timeSource;
	public Context context;
	public Resources resources;
	public LinearLayout rootLayout;
	public View rootView;
	public LayoutInflater inflater;
	public Long backgroundColor;
	/**
	 * Created in `onCreate`; `PurchaseSaver` wraps each write in `beginOperation` and
	 * `endOperation` using its own tag.
	 */
	public LevDbSync db = null;
	/**
	 * Set to null in `onStop` so that the next `onStart` or `startRefreshTimer` builds a new timer
	 * instead of restarting a stopped one.
	 */
	public RepeatingTimer refreshTimer = null;
	public BillingManager billingManager;
	/**
	 * Filled by the setup listener from `registrationState.iabProducts`, one trimmed entry per
	 * newline-separated line; `queryInventory` queries a copy of it.
	 */
	public ArrayList<String> skus;
	/**
	 * Taken from `app4.mainActivity.currentGroup` in `onCreate` and reloaded by `renderIab` and
	 * the cost-edit click; `SkuRecord` and `addPurchaseItemViews` read its `timeWindow` to compute
	 * expiries.
	 */
	public LevActivity_Main.MobilityGroup groupState;
	/**
	 * Replaced on every buy click; its `accountKey` and `profileKey` are what get sent to the
	 * billing service as the account and profile ids.
	 */
	public PurchaseRecord pendingPurchase;
	/**
	 * Starts false, so the cost table and the extra purchase items begin hidden; the more-options
	 * button flips it and `toggleMoreOptions` applies it.
	 */
	public boolean moreOptionsShown = false;
	public TextView promptView;
	public TextView purchaseWaitView;
	public TextView currentExpiryView;
	public TextView currentOptionsView;
	public TableLayout costOptionsTable;
	public ToggleButton buyFreeToggle;
	public LinearLayout purchaseOptionsLayout;
	public LinearLayout freePurchaseLayout;
	public Button groupCostEditButton;
	public Button moreOptionsButton;

	/**
	 * Registered on the local broadcast manager in `onCreate` and unregistered in `onDestroy`, so
	 * any sender of `app4.closeActionName` can close this screen while it exists.
	 */
	public final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
		@Override public void onReceive(Context context, Intent intent) {
			final String TMMTag = "LevActivityFrag_Iab".concat(".onReceive: ").concat("ActivityClose: ").concat("tmrRefresh watchdog: ");
			try {
				// `getAction` can return null for an intent without an action, so it is checked
				// before `equals`.
				if (intent.getAction() != null && intent.getAction().equals(app4.closeActionName)) {
					app4.logInfo(TMMTag, "BroadcastReceiver action = broadcast_action_close", AppLogger.LOG_INFO, TMMTag.hashCode());
					finish();
				}
			} catch (Exception e) {
				app4.logException(TMMTag, e, null);
			}
		}
	};

	/**
	 * Closes this screen and then, only if the main activity still exists, runs its
	 * `reloadGroupsRunnable` directly on the calling thread.
	 */
	public final Runnable finishAndReloadGroupsRunnable = new Runnable() {
		final String TMMTag = String.format("%s.RunnableFinishAndReloadGroups: ", "LevActivityFrag_Iab");
		@Override public void run() {
			finish();
			LevActivity_Main mainActivity = app4.mainActivity;
			if (mainActivity != null) {
				mainActivity.reloadGroupsRunnable.run(); }}};

	/**
	 * One purchase as stored in the database, built either from a pending buy, where the ids are
	 * packed into newline-separated keys, or from a returned `Purchase`, where those keys are
	 * parsed back into ids.
	 */
	public class PurchaseRecord {

		/**
		 * `PurchaseSaver` consumes the purchase only when both `state` and `mode` equal 1, so
		 * these defaults of -1 and 0 do not qualify.
		 */
		public int state = -1;
		public int mode = 0;
		public Long userId;
		public String accountKey;
		public Long memberId;
		public String planName;
		public String profileKey;
		public Long planExpiry;
		public String productId;
		public Purchase billingPurchase;
		public Long trackingId;
		public Long purchaseTime;
		public String orderId;
		public Long purchaseStateCode;
		public String productType;
		public Boolean autoRenewing;
		public String originalJson;
		public String packageName;
		public String signature;
		public String purchaseToken;

		/**
		 * Packs the ids into the keys that the buy flow sends out; `userId` 42 with `deviceKey` 7
		 * gives an `accountKey` of "42\n7\n". `deviceKey` lives only inside that key, with no
		 * field of its own.
		 */
		public PurchaseRecord(Long userId, Long deviceKey, Long memberId, String planName, Long planExpiry, String productId) {
			this.productId = productId;
			this.userId = userId;
			this.memberId = memberId;
			this.planName = planName;
			this.planExpiry = planExpiry;
			accountKey = String.format(app4.locale, "%d\n%s\n", userId, deviceKey);
			// Lines are `memberId`, `planName`, `planExpiry` in millis and that expiry formatted
			// as "yyyy MMM dd"; `setPurchase` reads back the first three and skips the fourth. A
			// null `planExpiry` is formatted as the text "null".
			profileKey = String.format(app4.locale, "%d\n%s\n%d\n%s\n", this.memberId, this.planName, this.planExpiry, LevActivityFrag_Iab.this.timeSource.formatWithPattern(this.planExpiry, "yyyy MMM dd"));
		}

		/**
		 * Leaves the response fields null because no `BillingResult` is passed;
		 * `onPurchaseFinished` calls `setPurchase` again with the result to fill them.
		 */
		public PurchaseRecord(Purchase purchase) {
			setPurchase(purchase, null);
		}

		public void setPurchase(Purchase purchase, BillingResult billingResult) {
			final String TMMTag = String.format("%s.TMM_Purchase. setPurchase: ", LevActivityFrag_Iab.this.getClass().getSimpleName());
			billingPurchase = purchase;
			if (purchase != null) {
				String accountKey = purchase.c.optString("obfuscatedAccountId");
				String profileKey = purchase.c.optString("obfuscatedProfileId");
				com.android.billingclient.api.AccountIdentifiers profileAccountKeys = null;
				if (accountKey != null || profileKey != null) {
					profileAccountKeys = new com.android.billingclient.api.AccountIdentifiers(accountKey, profileKey);
				}
				if (profileAccountKeys != null) {
					this.accountKey = (String) profileAccountKeys.a;
					this.profileKey = (String) profileAccountKeys.b;
					String TMMTag_2 = String.format("%s.parsePayload: ", LevActivityFrag_Iab.this.getClass().getSimpleName());
					// Only the first line is used: it is trimmed and parsed as `userId`, and the
					// device line is read and dropped. A parse error is logged, and fields set
					// before it keep their new values.
					if (this.accountKey != null && this.accountKey.length() > 0) {
						try {
							Scanner scanner = new Scanner(this.accountKey);
							if (scanner.hasNextLine()) {
								userId = Long.parseLong(scanner.nextLine().trim());
								if (scanner.hasNextLine()) {
									String deviceKey = scanner.nextLine(); }} }
						catch (Exception e) {
							app4.logException(TMMTag_2, e, null); }}
					TMMTag_2 = String.format("%s.parsePayload: ", LevActivityFrag_Iab.this.getClass().getSimpleName());
					// The lines are parsed in order as `memberId`, `planName` and `planExpiry`;
					// for example, "15\nHome\n86400000\n…" yields 15, "Home" and 86400000. A
					// failure part-way leaves the earlier fields updated and logs the exception.
					if (this.profileKey != null && this.profileKey.length() > 0) {
						try {
							Scanner scanner = new Scanner(this.profileKey);
							if (scanner.hasNextLine()) {
								memberId = Long.parseLong(scanner.nextLine().trim());
								if (scanner.hasNextLine()) {
									planName = scanner.nextLine().trim();
									if (scanner.hasNextLine()) {
										planExpiry = Long.parseLong(scanner.nextLine().trim());
										if (scanner.hasNextLine()) {
											String expiryText = scanner.nextLine(); }}}} }
						catch (Exception e) {
							app4.logException(TMMTag_2, e, null); }}}

				// A `productIds` array takes precedence over a single `productId` key, and
				// `productId` becomes the first entry. With neither key present the list is empty
				// and `get(0)` throws `IndexOutOfBoundsException` out of this method.
				ArrayList<String> skus = new ArrayList<>();
				if (purchase.c.has("productIds")) {
					JSONArray productIds = purchase.c.optJSONArray("productIds");
					if (productIds != null) {
						for (int i = 0; i<productIds.length(); i++) {
							skus.add(productIds.optString(i)); }}}
				else if (purchase.c.has("productId")) {
					skus.add(purchase.c.optString("productId")); }
				productId = skus.get(0);

				purchaseTime = purchase.c.optLong("purchaseTime");
				orderId = purchase.c.optString("orderId");
				// Maps the raw `purchaseState` to a stored code: a value of 4 becomes 2, and any
				// other value, including a missing key (default 1), becomes 1.
				purchaseStateCode = purchase.c.optInt("purchaseState", 1) != 4 ? 1L : 2L;
				autoRenewing = purchase.c.optBoolean("autoRenewing");
				// Fixed to "inapp", the only item type that `queryInventory` and `queryPurchases`
				// ask for.
				productType = "inapp";
				originalJson = purchase.a;
				packageName = purchase.c.optString("packageName");
				signature = purchase.b;
				purchaseToken = purchase.getPurchaseToken();
				// `isSuccess` is true only for response code 0; when no result is passed, the
				// three response fields keep their previous values.
				if (billingResult != null) {
					responseCode = (long) billingResult.a;
					responseMessage = billingResult.b;
					isSuccess = billingResult.a == 0 ? true : false; }}}

		/**
		 * Filled only by `setPurchase` when it receives a `BillingResult`.
		 */
		public String responseMessage;
		public Long responseCode;
		public Boolean isSuccess;
		public Boolean extraFlag;
		public String extraText;
		public Long pendingFlag;
	}

	/**
	 * Runs on the thread that `onPurchaseFinished` starts, so the database write stays off the UI
	 * thread; a qualifying consumption is posted back to the UI thread through `rootView`.
	 */
	public class PurchaseSaver implements Runnable {
		public PurchaseRecord purchase;
		public PurchaseSaver(PurchaseRecord purchase) {
			this.purchase = purchase; }
		@Override public void run() {
			final String TMMTag = String.format("%s.Runnable_DB_tmm_insertorupdate_tmm_purchase.run: ", LevActivityFrag_Iab.this.getClass().getSimpleName());
			try {
				// The `finally` calls `endOperation` on every path, including when the insert
				// throws.
				if (rootView != null && db.beginOperation(TMMTag)) { // Check rootView to avoid callback after Activity ends.
					if (db.insertOrUpdatePurchase(purchase)) {
						// Only product ids starting with "tokens", "30day" or "365day" are
						// consumed; other products stay owned after saving. Consumption is what
						// lets an in-app product be bought again under Play Billing.
						if (purchase.state == 1 && purchase.mode == 1
						&& (purchase.productId.startsWith("tokens")
						|| purchase.productId.startsWith("30day")
						|| purchase.productId.startsWith("365day"))) {
							rootView.post(new Runnable() {
								@Override public void run() {
									LevActivityFrag_Iab.this.consumePurchase(purchase.billingPurchase); }});
								}}}}
			catch (Exception e) {
				app4.logException(TMMTag, e, null); }
			finally {
				db.endOperation(TMMTag); }}
	}

	/**
	 * Looks up the `SkuDetails` whose sku equals the given one, taking the first match. If none
	 * matches, the constructor returns with `skuDetails` null and the other fields empty, and
	 * `addPurchaseItemViews` skips the record.
	 */
	public class SkuRecord {
		public Long newExpiry;
		public String sku;
		public SkuDetails skuDetails = null;
		public String priceText;
		public long priceMicros;
		public String currencyCode;
		public String titleText;
		public String descriptionText;
		public SkuRecord(List<SkuDetails> skuDetailsList, String sku) {
			final String TMMTag = String.format("%s.TMM_SkuDetails NEW: ", LevActivityFrag_Iab.this.getClass().getSimpleName());
			int index = -1;
			int count = skuDetailsList.size();
			for (int i=0; i<count; i++) {
				if (sku.equals(skuDetailsList.get(i).getSku())) {
					index = i;
					break; }}
			if (index < 0 || index >= count) {
				return; }
			skuDetails = skuDetailsList.get(index);
			if (skuDetails != null) {
				this.sku = skuDetails.getSku();
				String type = skuDetails.getType();
				// `price_amount_micros` is the price times 1,000,000, so 4,990,000 stands for 4.99
				// in `currencyCode`.
				priceText = skuDetails.b.optString("price");
				priceMicros = skuDetails.b.optLong("price_amount_micros");
				currencyCode = skuDetails.b.optString("price_currency_code");
				titleText = skuDetails.b.optString("title");
				descriptionText = skuDetails.b.optString("description");
				// A placeholder equal to the group's `createdMillis`; `addPurchaseItemViews`
				// overwrites it for the 365day, 30day and tokens products.
				newExpiry = groupState.timeWindow.createdMillis; }}
	}

	//endregion

	//region Callbacks

	@SuppressLint("SourceLockedOrientationActivity")
	@Override public void onCreate(Bundle savedInstanceState) {
		// Steps run in order: context and `app4` first, then `iabFragment`, the close receiver,
		// the orientation check, the views, and billing last. Any exception is logged and leaves
		// the screen as far as it got.
		super.onCreate(savedInstanceState);
		final String TMMTag = String.format("%s.onCreate: ", this.getClass().getSimpleName());
		try {
			context = LocaleHelper.appContext;
			resources = context.getResources();
			app4 = ((Lev_ThisApplication)(context.getApplicationContext()));
			timeSource = app4.dateUtils;
			// Must happen before `billingManager.initialize`, which reads `app4.iabFragment` and
			// throws when it is null; the free and cost-edit buttons also finish through it.
			app4.iabFragment = this;
			dirty = false;

			localBroadcastManager = LocalBroadcastManager.getInstance(this);
			IntentFilter filter = new IntentFilter();
			filter.addAction(app4.closeActionName);
			localBroadcastManager.registerReceiver(closeReceiver, filter);

			// When `setRequiredOrientation` returns true, `onCreate` stops here with `dirty` true,
			// so no views or billing client are created and `onStart` and `onResume` do nothing.
			dirty = app4.setRequiredOrientation(TMMTag, requiredOrientation); if (dirty) return;

			dirty = false;
			View activityView = LayoutInflater.from(context).inflate(R.layout.activity_iab, null);
			setContentView(activityView);
			inflater = LayoutInflater.from(context);
			rootLayout =(LinearLayout) activityView;
			rootView = rootLayout;
			// Reads `app4.mainActivity.currentGroup`, so a missing main activity throws here and
			// the exception is logged at the end of `onCreate`.
			backgroundColor = app4.mainActivity.currentGroup.tabPage.themeColour;
			rootLayout.setBackgroundColor(backgroundColor.intValue());
			db = new LevDbSync(app4.connectionFlags, app4);
			groupState = app4.mainActivity.currentGroup;

			TextView txtBack =(TextView) findViewById(R.id.txtBack);
			txtBack.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) {
					finish(); }});
			TextView txtGroupCostTitle =(TextView) activityView.findViewById(R.id.txtGroupCostTitle);
			txtGroupCostTitle.setText(String.format("%s \"%s\"", resources.getString(R.string.iab_shop_for_group), groupState.description));
			costOptionsTable =(TableLayout) activityView.findViewById(R.id.tlCostOptions);
			costOptionsTable.setVisibility(moreOptionsShown? View.VISIBLE: View.GONE);
			currentExpiryView =(TextView) activityView.findViewById(R.id.txtCurrentExpiry);
			currentOptionsView =(TextView) activityView.findViewById(R.id.txtCurrentOptions);
			purchaseWaitView =(TextView) activityView.findViewById(R.id.txtPurchaseWait);
			// The wait message stays hidden until `setPurchaseInProgress(true)` on a buy click.
			purchaseWaitView.setText(resources.getString(R.string.iab_purchase_in_progress));
			purchaseWaitView.setVisibility(View.GONE);
			freePurchaseLayout =(LinearLayout) activityView.findViewById(R.id.llPurchaseItemFree);
			freePurchaseLayout.setVisibility(View.GONE);
			((TextView) activityView.findViewById(R.id.txtHelpImprove)).setText(resources.getString(R.string.iab_tester_offer_extra));
			buyFreeToggle = (ToggleButton)activityView.findViewById(R.id.btnBuyFree);
			// The toggle is unchecked at once so it behaves like a push button; the tester email
			// is sent, and the screen finishes even if sending throws.
			buyFreeToggle.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) {
					buyFreeToggle.setChecked(false);
					try {
						app4.mainActivity.currentGroup.sendFreeTesterEmail(app4.iabFragment); }
					catch (Exception e) {
						app4.logException(TMMTag.concat("btnBuyFree.onClick: "), e, null); }
					finally {
						app4.iabFragment.finish();}}});
			((ToggleButton)activityView.findViewById(R.id.btnBuyFreeDecline)).setVisibility(View.GONE);
			promptView =(TextView) activityView.findViewById(R.id.txtPurchaseOptionsLabel);
			promptView.setText(resources.getString(R.string.iab_retrieving_options));
			groupCostEditButton = (Button)activityView.findViewById(R.id.btnGroupCostEdit);
			// Reloads the current group, copies its settings from `timeWindow`, and creates
			// `GroupCostOptions` once, keeping it in `app4.accountManager` for reuse; it shows
			// that on the main activity, then closes this screen.
			groupCostEditButton.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) {
					try {
						groupState = app4.mainActivity.currentGroup;
						groupState.settings = groupState.copySettings(groupState.timeWindow);
						if (app4.accountManager == null) {
							app4.accountManager = new GroupCostOptions(groupState); }
						app4.accountManager.show(app4.mainActivity); }
					catch (Exception e) {
						app4.logException(TMMTag.concat("btnGroupCostEdit.onClick: "), e, null); }
					finally {
						app4.iabFragment.finish(); }}});
			// This button and the more-options button stay hidden until `renderIab` shows them.
			groupCostEditButton.setVisibility(View.GONE);
			moreOptionsButton = (Button)activityView.findViewById(R.id.btnMoreOptions);
			moreOptionsButton.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) {
					moreOptionsShown = !moreOptionsShown;
					toggleMoreOptions(); }});
			moreOptionsButton.setVisibility(View.GONE);
			purchaseOptionsLayout =(LinearLayout) activityView.findViewById(R.id.llPurchaseOptions);
			// Starts the list empty; `addPurchaseItemViews` appends rows in the order it is
			// called.
			purchaseOptionsLayout.removeAllViews();

			// Comes after all views exist because `initialize` can call the setup listener
			// synchronously, and that path may call `complain`, which posts to `rootView`.
			billingManager = new BillingManager();
			billingManager.initialize();
		}
		catch (Exception e) {
			app4.logException(TMMTag, e, null); }}

	@Override public void onResume() {
		super.onResume();
		final String TMMTag = "LevActivityFrag_Iab".concat(".onResume: ");
		// Publishes this screen as the application's current activity; `onPause` and `onStop`
		// clear it only while it still points here.
		app4.activity = this;
		app4.activityView = rootView;
		// Without the main activity there is no current group to show, so the screen closes.
		if (app4.mainActivity == null) {
			finish();
			return; }
		if (dirty) return;
		try {
			rootLayout.setBackgroundColor(backgroundColor.intValue());
			// Resumes the timer kept by `onPause`, or builds a new one if `onStop` discarded it.
			startRefreshTimer(); }
		catch (Exception e) {
			app4.logException(TMMTag, e, null); }}

	@Override public void onStart() {
		super.onStart();
		final String TMMTag = "LevActivityFrag_Iab".concat(".onStart: ");
		if (dirty) return;
		final String TMMTag_tmrRefresh = "LevActivityFrag_Iab".concat(".Restart_tmrRefresh: ");
		// Each start drops any previous timer and builds a fresh `RepeatingTimer`; `new Handler()`
		// binds it to the calling thread's looper, here the main thread.
		app4.registrationState.lastRefreshMs = timeSource.nowMillis();
		if (refreshTimer != null) {
			refreshTimer.stop(); }
		refreshTimer = null;
		refreshTimer = new RepeatingTimer(new Handler(), refreshTickRunnable, 59980);
		refreshTimer.start(); }


	@Override public void onPause() {
		super.onPause();
		final String TMMTag = "LevActivityFrag_Iab".concat(".onPause: ");
		// The timer reference is kept here so that `onResume` can restart it.
		stopRefreshTimer();
		if (app4.activity == this) {
			app4.activity = null;
			app4.activityView = null; }}

	@Override public void onStop() {
		super.onStop();
		final String TMMTag = "LevActivityFrag_Iab".concat(".onStop: ");
		stopRefreshTimer();
		// Dropping the reference forces `startRefreshTimer` or `onStart` to build a new timer next
		// time.
		refreshTimer = null;
		if (app4.activity == this) {
			app4.activity = null;
			app4.activityView = null; }}

	@Override public void onDestroy() {
		final String TMMTag = String.format("%s.onDestroy: ", this.getClass().getSimpleName());
		super.onDestroy();
		// Tears the billing client down by hand: `client.d.f()` runs, the service connection's
		// listener is cleared and it is marked disconnected under its lock, and the service is
		// unbound when both `client.g` and `client.f` are set. Its executor is then shut down.
		if (billingManager != null && billingManager.billingClient != null) {
			BillingClientImpl client = (BillingClientImpl) billingManager.billingClient;
			try {
				client.d.f();
				if (client.g != null) {
					BillingServiceConnection connection = (BillingServiceConnection) client.g;
					synchronized (connection.lock) {
						connection.listener = null;
						connection.disconnected = true; }}
				if (client.g != null && client.f != null) {
					BillingLogger.logVerbose("BillingClient", "Unbinding from service.");
					client.e.unbindService(client.g);
					client.g = null; }
				client.f = null;
				ExecutorService executor = client.q;
				if (executor != null) {
					executor.shutdownNow();
					client.q = null; }}
			catch (Exception e) {
				BillingLogger.logWarning("BillingClient", "There was an exception while ending connection: " + e); }
			finally {
				// Runs even when teardown throws; `initialize`'s branch for `client.a == 3` logs
				// that such a client cannot be reused.
				client.a = 3; }}
		localBroadcastManager.unregisterReceiver(closeReceiver);
		// After this, `BillingManager.initialize` would throw, because it requires
		// `app4.iabFragment`.
		app4.iabFragment = null; }

	@Override public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		final String TMMTag = "LevActivityFrag_Iab".concat(".onConfigurationChanged: ");
		// Rechecks orientation on each configuration change; a true result makes later `onStart`
		// and `onResume` calls skip their work.
		dirty =app4.setRequiredOrientation(TMMTag, this.requiredOrientation); }

	//endregion
	//region Methods

	public void startRefreshTimer() {
		final String TMMTag_tmrRefresh = "LevActivityFrag_Iab".concat(".Start_tmrRefresh: ");
		// An existing timer is restarted as is; otherwise a new one is built with the same
		// runnable and arguments as in `onStart`.
		if (refreshTimer != null) {
			app4.registrationState.lastRefreshMs = timeSource.nowMillis();
			refreshTimer.start(); }
		else {
			final String TMMTag_tmrRefresh_2 = "LevActivityFrag_Iab".concat(".Reset_tmrRefresh: ");
			app4.registrationState.lastRefreshMs = timeSource.nowMillis();
			if (refreshTimer != null) {
				refreshTimer.stop(); }
			refreshTimer = null;
			refreshTimer = new RepeatingTimer(new Handler(), refreshTickRunnable, 59980);
			refreshTimer.start(); }}

	public void stopRefreshTimer() {
		final String TMMTag_tmrRefresh = "LevActivityFrag_Iab".concat(".Stop_tmrRefresh: ");
		// Stops without discarding the timer, so `startRefreshTimer` can resume the same object.
		app4.registrationState.lastRefreshMs = timeSource.nowMillis();
		if (refreshTimer != null) {
			refreshTimer.stop(); }}

	public final Runnable refreshTickRunnable = new Runnable() {
		@Override public void run() {
			final String TMMTag = "LevActivityFrag_Iab".concat(".tmrRefreshOnTick.run: ");
			app4.registrationState.lastRefreshMs = timeSource.nowMillis();
			try {
				app4.isServiceRunning(LevService_Monitor.class.getName());
				// The screen counts as set up only with a main activity and an account, a license
				// and a device registered.
				boolean configured = app4.mainActivity != null && app4.registrationState.hasAccount && app4.registrationState.hasLicense && app4.registrationState.hasDevice;
				// Stops ticking when setup is incomplete, or when `isDrawing` is set while
				// `isSwitching` is not; the timer stays referenced, so the next `onResume`
				// restarts it.
				if (!configured || (!app4.isSwitching && app4.isDrawing)) {
					stopRefreshTimer(); }}
			catch (Exception e) {
				app4.logException(TMMTag, e, null); }}};

	/**
	 * Reloads the current group and fills in its expiry and summary text, replaces the
	 * "retrieving" prompt with the purchase prompt, and shows the edit and more-options buttons.
	 * It closes the screen if the main activity has gone.
	 */
	public void renderIab() {
		final String TMMTag = String.format("%s.renderIab: ", this.getClass().getSimpleName());
		if (app4.mainActivity == null) {
			finish();
			return; }
		try {
			groupState = app4.mainActivity.currentGroup;
			currentExpiryView.setText(groupState.tabPage.formatExpiryText(groupState.timeWindow));
			currentOptionsView.setText(groupState.tabPage.formatGroupSummary(groupState.timeWindow));
			promptView.setText(resources.getString(R.string.iab_prompt));
			purchaseWaitView.setText(resources.getString(R.string.iab_purchase_in_progress));
			groupCostEditButton.setVisibility(View.VISIBLE);
			moreOptionsButton.setVisibility(View.VISIBLE); }
		catch (Exception e) {
			app4.logException(TMMTag, e, null); }}

	public void toggleMoreOptions() {
		// The first row stays visible in both states and every later row follows
		// `moreOptionsShown`; `purchaseOptionsLayout` needs at least one child, or `getChildAt(0)`
		// returns null.
		int visibility = moreOptionsShown? View.VISIBLE: View.GONE;
		costOptionsTable.setVisibility(visibility);
		purchaseOptionsLayout.getChildAt(0).setVisibility(View.VISIBLE);
		for (int i = 1; i<purchaseOptionsLayout.getChildCount(); i++) {
			View childView = purchaseOptionsLayout.getChildAt(i);
			childView.setVisibility(visibility); }
		moreOptionsButton.setText(moreOptionsShown? resources.getString(R.string.iab_less_options): resources.getString(R.string.iab_more_options)); }

	public void addPurchaseItemViews(LinearLayout optionsLayout, SkuRecord skuRecord) {
		final String TMMTag = String.format("%s.addPurchaseItemViews: ", this.getClass().getSimpleName());
		try {
			if (skuRecord.skuDetails == null) {
				return; }
			String expiryChange;
			String expiryLabel;
			// Starts as the full price in currency units, computed in float; each branch then
			// divides by the days added. For example, 36,500,000 micros is 36.5, and for a 365day
			// product that gives 0.10 per day.
			double pricePerDay = skuRecord.priceMicros/1000000.0f;
			boolean displayOption = true;
			if (skuRecord.sku.contains("365day")) {
				displayOption = true;
				pricePerDay = pricePerDay/365;
				// New time is added to whichever is later, the group's `createdMillis` or now, so
				// an already-lapsed group is extended from the present; 365 × 86,400,000 ms is one
				// year of days.
				long newExpiry = groupState.timeWindow.createdMillis < timeSource.nowMillis() ? timeSource.nowMillis() : groupState.timeWindow.createdMillis;
				skuRecord.newExpiry = newExpiry + 365L*86400000L;
				expiryChange = String.format(app4.formatLocale, "+ %d %s", (int)365.0, resources.getString(R.string.iab_days));
				expiryLabel = String.format("%s: %s", resources.getString(R.string.iab_new_expiry), timeSource.formatWithPattern(skuRecord.newExpiry, timeSource.chooseDateFormat(skuRecord.newExpiry))); }
			else if (skuRecord.sku.contains("30day")) {
				// Each of the five named 30day products is shown only for a group with
				// `maxStories` of 20 or less and a matching `maxEvents` and `alarmHour`; for
				// example, `maxEvents` 5 with `alarmHour` 15 shows "30day.5user.15min" but not
				// "30day.5user.5min". Any other 30day id is always shown.
				displayOption =
					skuRecord.sku.equals("30day.10user.1min")? groupState.timeWindow.maxStories <= 20 && groupState.timeWindow.maxEvents == 10 && groupState.timeWindow.alarmHour == 1
						: skuRecord.sku.equals("30day.5user.1min")? groupState.timeWindow.maxStories <= 20 && groupState.timeWindow.maxEvents == 5 && groupState.timeWindow.alarmHour == 1
							: skuRecord.sku.equals("30day.5user.5min")? groupState.timeWindow.maxStories <= 20 && groupState.timeWindow.maxEvents == 5 && groupState.timeWindow.alarmHour == 5
								: skuRecord.sku.equals("30day.5user.15min")? groupState.timeWindow.maxStories <= 20 && groupState.timeWindow.maxEvents == 5 && groupState.timeWindow.alarmHour == 15
									: skuRecord.sku.equals("30day.5user.60min")? groupState.timeWindow.maxStories <= 20 && groupState.timeWindow.maxEvents == 5 && groupState.timeWindow.alarmHour == 60
										: true;
				// A hidden option returns before any view is inflated, so it leaves no row in the
				// list.
				if (!displayOption) {
					return; }
				pricePerDay = pricePerDay/30;
				long newExpiry = groupState.timeWindow.createdMillis < timeSource.nowMillis() ? timeSource.nowMillis() : groupState.timeWindow.createdMillis;
				// 2,592,000,000 ms is 30 × 86,400,000, that is, 30 days.
				newExpiry += 2592000000L;
				skuRecord.newExpiry = newExpiry;
				expiryChange = String.format("+ 30 %s", resources.getString(R.string.iab_days));
				expiryLabel = String.format("%s: %s", resources.getString(R.string.iab_new_expiry), timeSource.formatWithPattern(skuRecord.newExpiry, timeSource.chooseDateFormat(skuRecord.newExpiry))); }
			else if (skuRecord.sku.contains("tokens")) {
				// The token count comes from the sku (for example "tokens.6k" gives 6000, and
				// unknown ids give 0), and the time bought is tokens divided by the group's
				// `ratePerDay`: 6000 tokens at 200 per day is 30 days, or 2,592,000,000 ms. A
				// `ratePerDay` of 0 or less gives 0 ms, and the per-day price division then yields
				// infinity or NaN.
				int extraDays = skuRecord.sku.equals("tokens.30k")? 30000: skuRecord.sku.equals("tokens.15k")? 15000: skuRecord.sku.equals("tokens.6k")? 6000: skuRecord.sku.equals("tokens.3k")? 3000: 0;
				long extraMillis = groupState.timeWindow.ratePerDay > 0? extraDays*86400000L/groupState.timeWindow.ratePerDay: 0;
				pricePerDay = pricePerDay/((double)extraMillis/86400000L);
				long newExpiry = groupState.timeWindow.createdMillis < timeSource.nowMillis() ? timeSource.nowMillis() : groupState.timeWindow.createdMillis;
				newExpiry = newExpiry + extraMillis;
				skuRecord.newExpiry = newExpiry;
				// Precision drops as the span grows: 0.5 days shows "+ 0.50", 2.5 days shows "+
				// 2.5", and 45.9 days is truncated to "+ 45".
				if ((double)extraMillis/86400000L < 1.0) {
					expiryChange = String.format(app4.formatLocale, "+ %.2f %s", (double)extraMillis/86400000L, resources.getString(R.string.iab_days)); }
				else if ((double)extraMillis/86400000L < 10.0) {
					expiryChange = String.format(app4.formatLocale, "+ %.1f %s", (double)extraMillis/86400000L, resources.getString(R.string.iab_days)); }
				else {
					expiryChange = String.format(app4.formatLocale, "+ %d %s", (int)((double)extraMillis/86400000L), resources.getString(R.string.iab_days)); }
				expiryLabel = String.format("%s: %s", resources.getString(R.string.iab_new_expiry), timeSource.formatWithPattern(skuRecord.newExpiry, timeSource.chooseDateFormat(skuRecord.newExpiry))); }
			else {
				// Any other product shows the current expiry with no per-day cost and an empty
				// label, and its `newExpiry` stays the group's `createdMillis`.
				pricePerDay = 0.0;
				skuRecord.newExpiry = groupState.timeWindow.createdMillis;
				expiryChange = String.format("%s: %s", resources.getString(R.string.iab_expiry), timeSource.formatWithPattern(groupState.timeWindow.createdMillis, timeSource.chooseDateFormat(groupState.timeWindow.createdMillis)));
				expiryLabel = ""; }
			if (!displayOption) {
				return; }
			// Each call inflates a fresh row; the `SkuRecord` is attached as the buy button's tag,
			// and `onBuyButtonClicked` reads it back from there.
			LinearLayout purchaseLayout =(LinearLayout) inflater.inflate(R.layout.item_purchase, null);
			LinearLayout rowLayout =(LinearLayout) purchaseLayout.findViewById(R.id.llPurchaseItem);
			TableLayout descriptionTable =(TableLayout) purchaseLayout.findViewById(R.id.tlDescriptionExtra);
			descriptionTable.setVisibility(View.GONE);
			TextView labelView =(TextView) purchaseLayout.findViewById(R.id.txtSku);
			TextView priceView =(TextView) purchaseLayout.findViewById(R.id.txtPrice);
			TextView titleView =(TextView) purchaseLayout.findViewById(R.id.txtTitle);
			TextView descriptionView =(TextView) purchaseLayout.findViewById(R.id.txtDescription);
			descriptionView.setVisibility(View.GONE);
			TextView perDayView =(TextView) purchaseLayout.findViewById(R.id.txtPricePerDay);
			TextView currencyView =(TextView) purchaseLayout.findViewById(R.id.txtPriceCurrencyCode);
			TextView newExpiryView =(TextView) purchaseLayout.findViewById(R.id.txtNewExpiry);
			TextView newExpiryLabelView =(TextView) purchaseLayout.findViewById(R.id.txtNewExpiryLabel);
			final ToggleButton buyButton =(ToggleButton) purchaseLayout.findViewById(R.id.btnBuy);
			// The toggle is reset at build time and again on each click, so it never stays checked
			// and acts as a plain button.
			buyButton.setChecked(false);
			buyButton.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) {
					buyButton.setChecked(false);
					app4.logInfo(TMMTag, "pressed btnBuy", AppLogger.LOG_BUTTON, R.id.btnBuy);
					onBuyButtonClicked(view); }});
			buyButton.setTag(skuRecord);
			labelView.setText(skuRecord.sku);
			// Only the text up to the first space of the store title is shown; the description is
			// set but its view stays hidden.
			titleView.setText(skuRecord.titleText.split(" ", 2)[0]);
			descriptionView.setText(skuRecord.descriptionText);
			currencyView.setText(skuRecord.currencyCode);
			priceView.setText(skuRecord.priceText);
			perDayView.setText(String.format(app4.formatLocale, "( %.2f %s/%s )", pricePerDay, skuRecord.currencyCode, resources.getString(R.string.iab_day)));
			newExpiryView.setText(expiryChange);
			newExpiryLabelView.setText(expiryLabel);
			newExpiryView.setVisibility(View.VISIBLE);
			newExpiryLabelView.setVisibility(View.VISIBLE);
			buyButton.setTextOn(resources.getString(R.string.iab_buy));
			buyButton.setTextOff(resources.getString(R.string.iab_buy));
			buyButton.setText(resources.getString(R.string.iab_buy));
			optionsLayout.addView(purchaseLayout); }

		catch (Exception e) {
			app4.logException(TMMTag, e, null); }}

	public void setPurchaseInProgress(boolean inprogress) {
		purchaseWaitView.setVisibility(inprogress? View.VISIBLE: View.GONE); }

	/**
	 * Builds the purchase itself rather than through a library call: it validates the items, fills
	 * `BillingFlowParams` and checks the client's capability flags. It then assembles the buy
	 * bundle, gets the buy intent within 5000 ms and starts `ProxyBillingActivity`. Each refusal
	 * passes a `BillingResult` to `client.c` and returns.
	 */
	public void onBuyButtonClicked(View view) {
		final String TMMTag = String.format("%s.onBuyButtonClicked: ", this.getClass().getSimpleName());
		// The wait message is shown before validation; `onPurchaseFinished` is what hides it
		// again.
		setPurchaseInProgress(true);
		SkuRecord skuRecord =((SkuRecord)view.getTag());
		if (skuRecord == null) {
			return; }
		pendingPurchase = new PurchaseRecord(app4.memberData.userId, app4.memberData.deviceKey, groupState.groupId, groupState.description, skuRecord.newExpiry, skuRecord.sku);
		ArrayList<SkuDetails> skuDetailsList = new ArrayList<>();
		skuDetailsList.add(skuRecord.skuDetails);
		String accountKey = pendingPurchase.accountKey;
		String profileKey = pendingPurchase.profileKey;
		// Purchase parameter validation
		if (skuDetailsList.isEmpty()) {
			throw new IllegalArgumentException("SkuDetails must be provided."); }
		for (int i = 0; i < skuDetailsList.size(); i++) {
			if (skuDetailsList.get(i) == null) {
				throw new IllegalArgumentException("SKU cannot be null."); }}
		if (skuDetailsList.size() > 1) {
			SkuDetails firstDetails = skuDetailsList.get(0);
			String firstType = firstDetails.getType();
			for (int i = 0; i < skuDetailsList.size(); i++) {
				SkuDetails otherDetails = skuDetailsList.get(i);
				if (!firstType.equals("play_pass_subs") && !otherDetails.getType().equals("play_pass_subs") && !firstType.equals(otherDetails.getType())) {
					throw new IllegalArgumentException("SKUs should have the same type."); }}
			String firstPackage = firstDetails.c();
			for (int i = 0; i < skuDetailsList.size(); i++) {
				SkuDetails otherDetails = skuDetailsList.get(i);
				if (!firstType.equals("play_pass_subs") && !otherDetails.getType().equals("play_pass_subs") && !firstPackage.equals(otherDetails.c())) {
					throw new IllegalArgumentException("All SKUs must have the same package name."); }}}
		BillingFlowParams purchaseParams = new BillingFlowParams();
		purchaseParams.a = !skuDetailsList.get(0).c().isEmpty();
		purchaseParams.b = accountKey;
		purchaseParams.d = profileKey;
		purchaseParams.c = null;
		purchaseParams.e = 0;
		purchaseParams.f = skuDetailsList;
		purchaseParams.g = false;

		// Launch the billing flow
		Activity activity = app4.iabFragment;
		BillingClientImpl client = (BillingClientImpl) billingManager.billingClient;
		if (!client.isReady()) {
			client.c(BillingResults.SERVICE_DISCONNECTED);
			return; }
		ArrayList<SkuDetails> skuItems = new ArrayList<>();
		skuItems.addAll(purchaseParams.f);
		SkuDetails firstSku = skuItems.get(0);
		String skuType = firstSku.getType();
		if (skuType.equals("subs") && !client.h) {
			BillingLogger.logWarning("BillingClient", "Current client doesn't support subscriptions.");
			client.c(BillingResults.SUBSCRIPTIONS_UNSUPPORTED);
			return; }
		// The account and profile keys are non-null strings from `String.format`, so this is true
		// here, and a client with `client.j` false stops with `EXTRA_PARAMS_UNSUPPORTED`.
		boolean hasExtraParams = purchaseParams.g || purchaseParams.b != null || purchaseParams.d != null || purchaseParams.e != 0 || purchaseParams.a;
		if (hasExtraParams && !client.j) {
			BillingLogger.logWarning("BillingClient", "Current client doesn't support extra params for buy intent.");
			client.c(BillingResults.EXTRA_PARAMS_UNSUPPORTED);
			return; }
		if (skuItems.size() > 1 && !client.o) {
			BillingLogger.logWarning("BillingClient", "Current client doesn't support multi-item purchases.");
			client.c(BillingResults.MULTI_ITEM_UNSUPPORTED);
			return; }
		// Builds a comma-separated list from each `SkuDetails`' `toString`, used only in the log
		// lines.
		String skuList = "";
		for (int i = 0; i < skuItems.size(); i++) {
			skuList = skuList + skuItems.get(i);
			if (i < skuItems.size() - 1) {
				skuList = skuList + ", "; }}
		BillingLogger.logVerbose("BillingClient", "Constructing buy intent for " + skuList + ", item type: " + skuType);
		Handler handler;
		Callable callable;
		// With `client.j` set, the request goes through a `BuyIntentCallable` and a bundle of
		// extras; otherwise a plain `ServiceCallable` is used with no extras.
		if (client.j) {
			Bundle bundle = new Bundle();
			bundle.putString("playBillingLibraryVersion", client.b);
			if (purchaseParams.e != 0) {
				bundle.putInt("prorationMode", purchaseParams.e); }
			if (!TextUtils.isEmpty(purchaseParams.b)) {
				bundle.putString("accountId", purchaseParams.b); }
			if (!TextUtils.isEmpty(purchaseParams.d)) {
				bundle.putString("obfuscatedProfileId", purchaseParams.d); }
			if (purchaseParams.g) {
				bundle.putBoolean("vr", true); }
			if (!TextUtils.isEmpty(null)) {
				bundle.putStringArrayList("skusToReplace", new ArrayList<>(Arrays.asList(new String[]{null}))); }
			if (!TextUtils.isEmpty(purchaseParams.c)) {
				bundle.putString("oldSkuPurchaseToken", purchaseParams.c); }
			if (!TextUtils.isEmpty(null)) {
				bundle.putString("oldSkuPurchaseId", null); }
			if (!TextUtils.isEmpty(null)) {
				bundle.putString("paymentsPurchaseParams", null); }
			if (client.k && client.p) {
				bundle.putBoolean("enablePendingPurchases", true); }
			ArrayList<String> skuDetailsTokens = new ArrayList<>();
			ArrayList<String> offerIdTokens = new ArrayList<>();
			ArrayList<String> offerIds = new ArrayList<>();
			ArrayList<Integer> offerTypes = new ArrayList<>();
			ArrayList<String> serializedDocIds = new ArrayList<>();
			boolean hasOfferIdTokens = false;
			boolean hasOfferIds = false;
			boolean hasOfferTypes = false;
			boolean hasSerializedDocIds = false;
			// Each per-item list gets one entry per item, empty or not, so positions stay aligned;
			// a list is added to the bundle only if at least one entry is non-empty or non-zero.
			for (int i = 0; i < skuItems.size(); i++) {
				SkuDetails skuItem = skuItems.get(i);
				if (!skuItem.b.optString("skuDetailsToken").isEmpty()) {
					skuDetailsTokens.add(skuItem.b.optString("skuDetailsToken")); }
				String offerIdToken = "";
				try {
					offerIdToken = new JSONObject(skuItem.a).optString("offer_id_token"); }
				catch (JSONException e) { }
				String offerId = skuItem.b.optString("offer_id");
				int offerType = skuItem.b.optInt("offer_type");
				String serializedDocId = skuItem.b.optString("serializedDocid");
				offerIdTokens.add(offerIdToken);
				hasOfferIdTokens |= !TextUtils.isEmpty(offerIdToken);
				offerIds.add(offerId);
				hasOfferIds |= !TextUtils.isEmpty(offerId);
				offerTypes.add(offerType);
				hasOfferTypes |= offerType != 0;
				hasSerializedDocIds |= !TextUtils.isEmpty(serializedDocId);
				serializedDocIds.add(serializedDocId); }
			if (!skuDetailsTokens.isEmpty()) {
				bundle.putStringArrayList("skuDetailsTokens", skuDetailsTokens); }
			if (hasOfferIdTokens) {
				// Offer id tokens require `client.m`; without it the flow stops with
				// `OFFER_TOKENS_UNSUPPORTED`.
				if (!client.m) {
					client.c(BillingResults.OFFER_TOKENS_UNSUPPORTED);
					return; }
				bundle.putStringArrayList("SKU_OFFER_ID_TOKEN_LIST", offerIdTokens); }
			if (hasOfferIds) {
				bundle.putStringArrayList("SKU_OFFER_ID_LIST", offerIds); }
			if (hasOfferTypes) {
				bundle.putIntegerArrayList("SKU_OFFER_TYPE_LIST", offerTypes); }
			if (hasSerializedDocIds) {
				bundle.putStringArrayList("SKU_SERIALIZED_DOCID_LIST", serializedDocIds); }
			boolean hasSkuPackage;
			if (!TextUtils.isEmpty(firstSku.c())) {
				bundle.putString("skuPackageName", firstSku.c());
				hasSkuPackage = true; }
			else {
				hasSkuPackage = false; }
			if (!TextUtils.isEmpty(null)) {
				bundle.putString("accountName", null); }
			// The first item travels as the main sku, so only items from index 1 onward go into
			// the additional lists.
			if (skuItems.size() > 1) {
				ArrayList<String> additionalSkus = new ArrayList<>(skuItems.size() - 1);
				ArrayList<String> additionalSkuTypes = new ArrayList<>(skuItems.size() - 1);
				for (int i = 1; i < skuItems.size(); i++) {
					additionalSkus.add(skuItems.get(i).getSku());
					additionalSkuTypes.add(skuItems.get(i).getType()); }
				bundle.putStringArrayList("additionalSkus", additionalSkus);
				bundle.putStringArrayList("additionalSkuTypes", additionalSkuTypes); }
			// Forwards a `PROXY_PACKAGE` extra from this activity's launching intent together with
			// that package's version name, or the text "package not found" when it isn't
			// installed.
			if (!TextUtils.isEmpty(activity.getIntent().getStringExtra("PROXY_PACKAGE"))) {
				String proxyPackage = activity.getIntent().getStringExtra("PROXY_PACKAGE");
				bundle.putString("proxyPackage", proxyPackage);
				try {
					bundle.putString("proxyPackageVersion", client.e.getPackageManager().getPackageInfo(proxyPackage, 0).versionName); }
				catch (PackageManager.NameNotFoundException e) {
					bundle.putString("proxyPackageVersion", "package not found"); }}
			int apiVersion;
			// Picks the API version passed to `BuyIntentCallable`: 15 needs `client.n` and a sku
			// package, 9 needs `client.k`, and otherwise it is 7 or 6 by `purchaseParams.g`. Since
			// `g` is false here, the last case gives 6.
			if (client.n && hasSkuPackage) {
				apiVersion = 15; }
			else if (client.k) {
				apiVersion = 9; }
			else {
				apiVersion = purchaseParams.g ? 7 : 6; }
			callable = new BuyIntentCallable(client, apiVersion, firstSku, skuType, purchaseParams, bundle);
			handler = client.c; }
		else {
			callable = new ServiceCallable(client, firstSku, skuType);
			handler = client.c; }
		// The callable is run by `client.e` with a 5000 ms limit on `client.c`'s handler, and
		// `future.get` then blocks this click handler's thread for up to another 5000 ms. A null
		// future fails inside the try and is reported as `SERVICE_DISCONNECTED`.
		Future future = client.e(callable, 5000L, null, handler);
		try {
			Bundle buyBundle = (Bundle) future.get(5000L, TimeUnit.MILLISECONDS);
			int responseCode = BillingLogger.getResponseCode(buyBundle, "BillingClient");
			String debugMessage = BillingLogger.getDebugMessage(buyBundle, "BillingClient");
			// A non-zero code is wrapped with its debug message into a new `BillingResult` and
			// passed to `client.c`, and no activity is started.
			if (responseCode != 0) {
				BillingLogger.logWarning("BillingClient", "Unable to buy item, Error response code: " + responseCode);
				BillingResult errorResult = new BillingResult();
				errorResult.a = responseCode;
				errorResult.b = debugMessage;
				client.c(errorResult);
				return; }
			// `ProxyBillingActivity` runs the Play Store purchase screen from the returned
			// `PendingIntent`; `BillingManager` was given to the client as its listener in
			// `initialize`.
			Intent intent = new Intent(activity, ProxyBillingActivity.class);
			intent.putExtra("BUY_INTENT", (PendingIntent) buyBundle.getParcelable("BUY_INTENT"));
			activity.startActivity(intent); }
		catch (TimeoutException | CancellationException e) {
			BillingLogger.logWarning("BillingClient", "Time out while launching billing flow: ; for sku: " + skuList + "; try to reconnect");
			client.c(BillingResults.TIMEOUT); }
		catch (Exception e) {
			BillingLogger.logWarning("BillingClient", "Exception while launching billing flow: ; for sku: " + skuList + "; try to reconnect");
			client.c(BillingResults.SERVICE_DISCONNECTED); }
	}

	public void onPurchaseFinished(BillingResult result, Purchase purchase) {
		final String TMMTag = String.format("%s.onIabPurchaseFinished: ", LevActivityFrag_Iab.this.getClass().getSimpleName());
		// Ignores the callback unless `client.a` equals 2, which is also the condition the setup
		// listener checks before querying; on this early return the wait message stays visible.
		if (((BillingClientImpl)billingManager.billingClient).a != 2) {
			return; }
		// A failed result and a missing purchase each post an error dialog; only a successful
		// result with a purchase is saved.
		if (result.a != 0) {
			String errorMessage = String.format("%s: %s", resources.getString(R.string.iab_error_purchasing), result.b);
			complain(errorMessage);
		}
		else if (purchase == null) {
			String errorMessage = String.format("%s: purchase == null", resources.getString(R.string.iab_error_purchasing));
			complain(errorMessage);
		}
		else {
			String payload = purchase.c.optString("developerPayload");
			// The constructor parses the purchase once, and the second `setPurchase` call repeats
			// the parse and adds the response code, message and success flag.
			PurchaseRecord pR = new PurchaseRecord(purchase);
			pR.setPurchase(purchase, result);
			// A new thread per purchase keeps the database write off the UI thread;
			// `PurchaseSaver` posts any consumption back to the UI thread.
			Thread t = new Thread(new PurchaseSaver(pR));
			t.start(); }
		setPurchaseInProgress(false); }

	/**
	 * Follows the billing client's consume pattern: a not-ready client or an unscheduled call
	 * reports straight to the listener. A scheduled call reports later, either through
	 * `ServiceCallable` or through `ConsumeTimeoutRunnable` after 30000 ms.
	 */
	private void consumePurchase(Purchase purchase) {
		final String TMMTag = String.format("%s.consumePurchase: ", this.getClass().getSimpleName());
		try {
			app.helpers.ConsumeResponseListener listener = new app.helpers.ConsumeResponseListener(this, TMMTag, purchase);
			String purchaseToken = purchase.getPurchaseToken();
			if (purchaseToken == null) {
				// The exception is caught below and only logged, so a purchase without a token is
				// never consumed.
				throw new IllegalArgumentException("Purchase token must be set"); }
			ConsumeParams consumeParams = new ConsumeParams();
			consumeParams.a = purchaseToken;
			BillingClientImpl clientbase = (BillingClientImpl) billingManager.billingClient;
			BillingResult invalidResult;
			if (!clientbase.isReady()) {
				invalidResult = BillingResults.SERVICE_DISCONNECTED;}
			else {
				Future future = clientbase.e(new ServiceCallable(clientbase, consumeParams, listener), 30000L, new ConsumeTimeoutRunnable(listener, consumeParams), clientbase.b());
				if (future == null) {
					invalidResult = clientbase.d(); }
				else {
					// A non-null future means the call was scheduled and the listener will be
					// answered later, so nothing is reported now.
					return; }}
			listener.onConsumeResponse(invalidResult, consumeParams.a); }
		catch (Exception e) {
			app4.logException(TMMTag, e, null); }}

	/**
	 * Prefixes the message with the error title and posts the dialog through `rootView`, so it can
	 * be called from any thread; `rootView` must already be set by `onCreate`.
	 */
	public void complain(String msg) {
		final String TMMTag = String.format("%s.complain: ", this.getClass().getSimpleName());
		String message = String.format("%s: %s", resources.getString(R.string.iab_error), msg);
		final String alertTag = String.format("%s.alert: ", LevActivityFrag_Iab.class.getSimpleName());
		rootView.post(new ShowDialogRunnable(this, alertTag, message)); }

	/**
	 * Holds the billing client and is the listener passed to `BillingClientImpl` for purchase
	 * updates; it is created and initialized once in `onCreate`.
	 */
	public class BillingManager implements PurchasesUpdatedListener, ConsumeResponseListener {
		public BillingClient billingClient;
		public String tag;

		public BillingManager() {
			tag = "LevActivityFrag_Iab".concat(".MyBillingImpl"); }

		/**
		 * Creates the client, then connects it. A bind that succeeds returns without reporting,
		 * because `BillingServiceConnection` holds the setup listener for later. Every other
		 * outcome calls the setup listener before returning.
		 */
		public void initialize() {
			LevActivityFrag_Iab applicationContext = app4.iabFragment;
			if (applicationContext == null) {
				throw new IllegalArgumentException("Please provide a valid Context."); }
			BillingClientImpl client = new BillingClientImpl(null, true, applicationContext, this);
			billingClient = client;
			BillingSetupListener setupListener = new BillingSetupListener() {
				@Override public void onBillingSetupFinished(BillingResult billingResult) {
					final String TMMTag = tag.concat(" initialize.onBillingSetupFinished: ");
					AppEventLogger.logEvent(app4, TMMTag, TMMTag, "action MyBillingImpl.initialize", AppLogger.LOG_INFO);
					if (billingResult.a != 0) {
						complain(String.format("%s: %s", resources.getString(R.string.iab_problem_setting_up_iab), billingResult.b));
						return; }
					BillingClientImpl clientbase = ((BillingClientImpl)billingClient);
					if (clientbase.a != 2) {
						return; }
					skus = new ArrayList<>();
					// Empty lines survive the split and then make `queryInventory` throw;
					// "tokens.3k\n\n30day.5user.5min" does, while "a\nb\n" gives just ["a", "b"]
					// because `split` drops trailing empty strings.
					for (String sku: app4.registrationState.iabProducts.split("\n")) {
						sku = sku.trim();
						skus.add(sku); }
					// Product details are requested before owned purchases, and both use the same
					// client.
					queryInventory();
					queryPurchases();
				}
			};

			// Connect to the billing service
			BillingResult setupResult;
			// A ready client reports `OK`, `client.a == 1` reports `CONNECTING`, and `client.a ==
			// 3` reports `SERVICE_DISCONNECTED`; only the last branch actually starts a
			// connection, setting `client.a` to 1 first.
			if (client.isReady()) {
				BillingLogger.logVerbose("BillingClient", "Service connection is valid. No need to re-initialize.");
				setupResult = BillingResults.OK; }
			else if (client.a == 1) {
				BillingLogger.logWarning("BillingClient", "Client is already in the process of connecting to billing service.");
				setupResult = BillingResults.CONNECTING; }
			else if (client.a == 3) {
				BillingLogger.logWarning("BillingClient", "Client was already closed and can't be reused. Please create another instance.");
				setupResult = BillingResults.SERVICE_DISCONNECTED; }
			else {
				client.a = 1;
				com.android.billingclient.api.BillingBroadcastManager receiverHolder = client.d;
				BillingBroadcastReceiver receiverState = (BillingBroadcastReceiver) receiverHolder.b;
				Context receiverContext = (Context) receiverHolder.a;
				IntentFilter intentFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
				// The `registered` flag keeps the `PURCHASES_UPDATED` receiver from being
				// registered twice on the same context.
				if (!receiverState.registered) {
					receiverContext.registerReceiver((BillingBroadcastReceiver) receiverState.manager.b, intentFilter);
					receiverState.registered = true; }
				BillingLogger.logVerbose("BillingClient", "Starting in-app billing setup.");
				client.g = new BillingServiceConnection(client, setupListener);
				Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
				serviceIntent.setPackage("com.android.vending");
				List<ResolveInfo> resolveInfos = client.e.getPackageManager().queryIntentServices(serviceIntent, 0);
				if (resolveInfos != null && !resolveInfos.isEmpty()) {
					ServiceInfo serviceInfo = resolveInfos.get(0).serviceInfo;
					if (serviceInfo != null) {
						String packageName = serviceInfo.packageName;
						String className = serviceInfo.name;
						String message;
						// Binds only when the resolved service belongs to "com.android.vending"
						// and has a class name; a flag of 1 is `Context.BIND_AUTO_CREATE`.
						if ("com.android.vending".equals(packageName) && className != null) {
							ComponentName component = new ComponentName(packageName, className);
							Intent intent = new Intent(serviceIntent);
							intent.setComponent(component);
							intent.putExtra("playBillingLibraryVersion", client.b);
							if (client.e.bindService(intent, client.g, 1)) {
								BillingLogger.logVerbose("BillingClient", "Service was bonded successfully.");
								return; }
							message = "Connection to Billing service is blocked."; }
						else {
							message = "The device doesn't have valid Play Store."; }
						BillingLogger.logWarning("BillingClient", message); }}
				// Every path that did not bind ends here: `client.a` goes back to 0 and
				// `BILLING_UNAVAILABLE` is reported synchronously, which leads the setup listener
				// to `complain`.
				client.a = 0;
				BillingLogger.logVerbose("BillingClient", "Billing service unavailable on device.");
				setupResult = BillingResults.BILLING_UNAVAILABLE; }
			setupListener.onBillingSetupFinished(setupResult); }

		@Override public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
			final String TMMTag = String.format("%s.onPurchasesUpdated: ", tag);
			// Only a successful result with a non-null list reaches `onPurchaseFinished`, once per
			// purchase; other results stop here.
			if (billingResult.a == 0 && purchases != null) {
				for (Purchase purchase : purchases) {
					onPurchaseFinished(billingResult, purchase); }}}

		@Override public void onConsumeResponse(BillingResult billingResult, String s) {
			final String TMMTag = String.format("%s.onConsumeResponse: ", tag); }
	}

	//region Set_Services

	private void queryInventory() {
		final String TMMTag = String.format("%s.queryInventory: ", LevActivityFrag_Iab.this.getClass().getSimpleName());
		// The copy keeps the loop below independent of later changes to `skus`.
		ArrayList<String> skuDetailsArrayList = new ArrayList<>(skus);
		SkuDetailsResponseHandler responseHandler = new SkuDetailsResponseHandler(this, TMMTag);
		BillingClientImpl client = (BillingClientImpl) billingManager.billingClient;
		if (!client.isReady()) {
			responseHandler.onSkuDetailsResponse(BillingResults.SERVICE_DISCONNECTED, null); }
		else if (TextUtils.isEmpty("inapp")) {
			BillingLogger.logWarning("BillingClient", "Please fix the input params. SKU type can't be empty.");
			responseHandler.onSkuDetailsResponse(BillingResults.INVALID_SKU_TYPE, null); }
		else {
			ArrayList<SkuEntry> skuEntries = new ArrayList<>();
			for (String sku : skuDetailsArrayList) {
				if (TextUtils.isEmpty(sku)) {
					throw new IllegalArgumentException("SKU must be set."); }
				skuEntries.add(new SkuEntry(sku)); }
			if (client.e(new SkuDetailsCallable(client, "inapp", skuEntries, responseHandler), 30000L, new QueryTimeoutRunnable(responseHandler), client.b()) == null) {
				responseHandler.onSkuDetailsResponse(client.d(), null); }}
	}

	/**
	 * Requests owned "inapp" purchases with the same scheduling pattern as `queryInventory`. A
	 * scheduled call returns here and is answered later or times out after 30000 ms. A not-ready
	 * client or an unscheduled call reports to the listener now with an empty list.
	 */
	private void queryPurchases() {
		final String TMMTag = String.format("%s.queryPurchases: ", LevActivityFrag_Iab.this.getClass().getSimpleName());
		PurchaseQueryListener purchaseListener = new PurchaseQueryListener(this, TMMTag);
		BillingClientImpl client = (BillingClientImpl) billingManager.billingClient;
		BillingResult queryResult;
		if (!client.isReady()) {
			queryResult = BillingResults.SERVICE_DISCONNECTED; }
		else if (TextUtils.isEmpty("inapp")) {
			BillingLogger.logWarning("BillingClient", "Please provide a valid SKU type.");
			queryResult = BillingResults.INVALID_SKU_TYPE; }
		else {
			if (client.e(new com.android.billingclient.api.QueryPurchasesCallable(client, "inapp", purchaseListener), 30000L, new QueryTimeoutRunnable(purchaseListener), client.b()) != null) {
				return; }
			queryResult = client.d(); }
		purchaseListener.onQueryPurchasesResponse(queryResult, (List) ImmutableItemList.EMPTY);
	}

	//endregion

}
