package billing;

import android.os.Bundle;

import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.SkuDetails;
import com.android.vending.billing.IInAppBillingService;

import java.util.concurrent.Callable;

/** Asks the billing service for the buy intent of a product, with the flow's extra parameters. */
public class BuyIntentCallable implements Callable<Bundle> {

    public final BillingClientImpl client;
    public final int apiVersion;
    public final SkuDetails skuDetails;
    public final String skuType;
    public final BillingFlowParams params;
    public final Bundle extraParams;

    public BuyIntentCallable(BillingClientImpl client, int apiVersion, SkuDetails skuDetails, String skuType,
                             BillingFlowParams params, Bundle extraParams) {
        this.client = client;
        this.apiVersion = apiVersion;
        this.skuDetails = skuDetails;
        this.skuType = skuType;
        this.params = params;
        this.extraParams = extraParams;
    }

    @Override
    public Bundle call() throws Exception {
        IInAppBillingService service = (IInAppBillingService) client.f;
        return service.getBuyIntentExtraParams(apiVersion, client.e.getPackageName(), skuDetails.getSku(), skuType, null, extraParams);
    }
}
