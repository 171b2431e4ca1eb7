package billing;

import android.os.Bundle;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import billinginternal.BillingLogger;

/**
 * Asks the billing service for the details of the products, at most 20 ids a call, and hands
 * them (or the failure) to the listener on the main thread.
 */
public class SkuDetailsCallable implements Callable<Void> {

    private static final int MAX_IDS_PER_CALL = 20;

    public final BillingClientImpl client;
    public final String skuType;
    public final ArrayList<SkuEntry> skuEntries;
    public final SkuDetailsResponseListener listener;

    public SkuDetailsCallable(BillingClientImpl client, String skuType, ArrayList<SkuEntry> skuEntries,
                              SkuDetailsResponseListener listener) {
        this.client = client;
        this.skuType = skuType;
        this.skuEntries = skuEntries;
        this.listener = listener;
    }

    @Override
    public Void call() {
        BillingResult result = BillingResults.OK;
        List<SkuDetails> skuDetailsList = new ArrayList<>();
        try {
            IInAppBillingService service = (IInAppBillingService) client.f;
            String packageName = client.e.getPackageName();
            for (int start = 0; start < skuEntries.size(); start += MAX_IDS_PER_CALL) {
                ArrayList<String> ids = new ArrayList<>();
                for (SkuEntry entry : skuEntries.subList(start, Math.min(start + MAX_IDS_PER_CALL, skuEntries.size()))) {
                    ids.add(entry.sku);
                }
                Bundle query = new Bundle();
                query.putStringArrayList("ITEM_ID_LIST", ids);
                query.putString("playBillingLibraryVersion", client.b);
                Bundle answer = service.getSkuDetails(3, packageName, skuType, query);
                int responseCode = BillingLogger.getResponseCode(answer, "BillingClient");
                if (responseCode != BillingClient.BillingResponseCode.OK) {
                    BillingLogger.logWarning("BillingClient", "getSkuDetails() failed. Response code: " + responseCode);
                    result = BillingResults.result(responseCode, BillingLogger.getDebugMessage(answer, "BillingClient"));
                    skuDetailsList = null;
                    break;
                }
                ArrayList<String> detailsJson = answer.getStringArrayList("DETAILS_LIST");
                if (detailsJson == null) {
                    BillingLogger.logWarning("BillingClient", "getSkuDetails() answered no details list.");
                    result = BillingResults.result(BillingClient.BillingResponseCode.ERROR, "Item is unavailable for purchase.");
                    skuDetailsList = null;
                    break;
                }
                for (String json : detailsJson) {
                    skuDetailsList.add(new SkuDetails(json));
                    BillingLogger.logVerbose("BillingClient", "Got sku details: " + json);
                }
            }
        } catch (JSONException e) {
            BillingLogger.logWarning("BillingClient", "Got a product's details that are no JSON: " + e);
            result = BillingResults.result(BillingClient.BillingResponseCode.ERROR, "Error trying to decode SkuDetails.");
            skuDetailsList = null;
        } catch (Exception e) {
            BillingLogger.logWarning("BillingClient", "querySkuDetailsAsync got an exception (try to reconnect): " + e);
            result = BillingResults.SERVICE_DISCONNECTED;
            skuDetailsList = null;
        }
        final BillingResult queryResult = result;
        final List<SkuDetails> queryDetails = skuDetailsList;
        client.c.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(queryResult, queryDetails);
            }
        });
        return null;
    }
}
