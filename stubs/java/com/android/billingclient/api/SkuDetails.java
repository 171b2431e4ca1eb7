// Stands in for Play Billing's com.android.billingclient.api.SkuDetails: a product's details as
// the Play Store's JSON (a) and the parsed JSON (b), under the field names the library ships them
// with; c() is the product's package name.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

    public final String a;
    public final JSONObject b;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        a = jsonSkuDetails;
        b = new JSONObject(jsonSkuDetails);
    }

    public String getSku() {
        return b.optString("productId");
    }

    public String getType() {
        return b.optString("type");
    }

    public String c() {
        return b.optString("skuPackageName");
    }
}
