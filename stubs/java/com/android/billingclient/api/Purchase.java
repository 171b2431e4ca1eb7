// Stands in for Play Billing's com.android.billingclient.api.Purchase: a purchase as the Play
// Store's JSON (a), its signature (b) and the parsed JSON (c), under the field names the library
// ships them with.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

    public final String a;
    public final String b;
    public final JSONObject c;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        a = jsonPurchaseInfo;
        b = signature;
        c = new JSONObject(jsonPurchaseInfo);
    }

    public String getPurchaseToken() {
        return c.optString("token", c.optString("purchaseToken"));
    }
}
