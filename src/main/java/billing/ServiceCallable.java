package billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.android.vending.billing.IInAppBillingService;

import java.util.concurrent.Callable;

import billinginternal.BillingLogger;

/**
 * A call to the billing service on the client's executor: either the buy intent of one product
 * (service API 3, answers the service's bundle), or consuming a purchase (the listener hears the
 * result on the main thread).
 */
public class ServiceCallable implements Callable<Object> {

    public final BillingClientImpl client;
    public final SkuDetails skuDetails;
    public final String skuType;
    public final ConsumeParams consumeParams;
    public final ConsumeResponseListener consumeListener;

    public ServiceCallable(BillingClientImpl client, SkuDetails skuDetails, String skuType) {
        this.client = client;
        this.skuDetails = skuDetails;
        this.skuType = skuType;
        this.consumeParams = null;
        this.consumeListener = null;
    }

    public ServiceCallable(BillingClientImpl client, ConsumeParams consumeParams, ConsumeResponseListener listener) {
        this.client = client;
        this.skuDetails = null;
        this.skuType = null;
        this.consumeParams = consumeParams;
        this.consumeListener = listener;
    }

    @Override
    public Object call() throws Exception {
        if (consumeParams == null) {
            IInAppBillingService service = (IInAppBillingService) client.f;
            return service.getBuyIntent(3, client.e.getPackageName(), skuDetails.getSku(), skuType, null);
        }
        final String purchaseToken = consumeParams.a;
        BillingResult result;
        try {
            IInAppBillingService service = (IInAppBillingService) client.f;
            BillingLogger.logVerbose("BillingClient", "Consuming purchase with token: " + purchaseToken);
            int responseCode = service.consumePurchase(3, client.e.getPackageName(), purchaseToken);
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                BillingLogger.logVerbose("BillingClient", "Successfully consumed purchase.");
                result = BillingResults.OK;
            } else {
                BillingLogger.logWarning("BillingClient", "Error consuming purchase with token. Response code: " + responseCode);
                result = BillingResults.result(responseCode, "Error consuming purchase.");
            }
        } catch (Exception e) {
            BillingLogger.logWarning("BillingClient", "Error consuming purchase; ex: " + e);
            result = BillingResults.SERVICE_DISCONNECTED;
        }
        final BillingResult consumeResult = result;
        client.c.post(new Runnable() {
            @Override
            public void run() {
                consumeListener.onConsumeResponse(consumeResult, purchaseToken);
            }
        });
        return null;
    }
}
