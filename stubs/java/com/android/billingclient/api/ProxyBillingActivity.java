// Stands in for Play Billing's com.android.billingclient.api.ProxyBillingActivity: there is no
// Play Store to run the buy intent, so the flow ends as cancelled by the user: the activity
// broadcasts PURCHASES_UPDATED with USER_CANCELED to this app and finishes.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ProxyBillingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent("com.android.vending.billing.PURCHASES_UPDATED");
        intent.setPackage(getPackageName());
        intent.putExtra("RESPONSE_CODE", BillingClient.BillingResponseCode.USER_CANCELED);
        intent.putExtra("DEBUG_MESSAGE", "No Play Store to buy from.");
        sendBroadcast(intent);
        finish();
    }
}
