// Stands in for Play Billing's com.android.billingclient.api.BillingBroadcastManager: holds the
// context (a) and the receiver (b) of the Play Store's PURCHASES_UPDATED broadcast, which hands
// the flow's answer to the client's PurchasesUpdatedListener; f() unregisters the receiver.
package com.android.billingclient.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class BillingBroadcastManager {

    public final Context a;
    public final BillingBroadcastReceiver b;

    public final class BillingBroadcastReceiver extends BroadcastReceiver {
        public final BillingBroadcastManager manager = BillingBroadcastManager.this;
        public boolean registered;
        private final PurchasesUpdatedListener mListener;

        BillingBroadcastReceiver(PurchasesUpdatedListener listener) {
            mListener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            BillingResult result = new BillingResult(
                    intent.getIntExtra("RESPONSE_CODE", BillingClient.BillingResponseCode.ERROR),
                    intent.getStringExtra("DEBUG_MESSAGE"));
            mListener.onPurchasesUpdated(result, null);
        }
    }

    BillingBroadcastManager(Context context, PurchasesUpdatedListener listener) {
        a = context;
        b = new BillingBroadcastReceiver(listener);
    }

    public void f() {
        if (b.registered) {
            a.unregisterReceiver(b);
            b.registered = false;
        }
    }
}
