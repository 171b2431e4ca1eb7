package billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;

/** The results that the billing client answers with when a call can't go to the billing service. */
public final class BillingResults {

    // Response codes without a name in BillingClient.BillingResponseCode here.
    private static final int SERVICE_TIMEOUT = -3;
    private static final int FEATURE_NOT_SUPPORTED = -2;
    private static final int BILLING_UNAVAILABLE_CODE = 3;
    private static final int DEVELOPER_ERROR = 5;

    public static final BillingResult OK = result(BillingClient.BillingResponseCode.OK, "");
    public static final BillingResult SERVICE_DISCONNECTED = result(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "Service connection is disconnected.");
    public static final BillingResult TIMEOUT = result(SERVICE_TIMEOUT, "Timeout communicating with service.");
    public static final BillingResult BILLING_UNAVAILABLE = result(BILLING_UNAVAILABLE_CODE, "Billing service unavailable on device.");
    public static final BillingResult CONNECTING = result(DEVELOPER_ERROR, "Client is already in the process of connecting to billing service.");
    public static final BillingResult INVALID_SKU_TYPE = result(DEVELOPER_ERROR, "SKU type can't be empty.");
    public static final BillingResult SUBSCRIPTIONS_UNSUPPORTED = result(FEATURE_NOT_SUPPORTED, "Current client doesn't support subscriptions.");
    public static final BillingResult EXTRA_PARAMS_UNSUPPORTED = result(FEATURE_NOT_SUPPORTED, "Current client doesn't support extra params for buy intent.");
    public static final BillingResult MULTI_ITEM_UNSUPPORTED = result(FEATURE_NOT_SUPPORTED, "Current client doesn't support multi-item purchases.");
    public static final BillingResult OFFER_TOKENS_UNSUPPORTED = result(FEATURE_NOT_SUPPORTED, "Current client doesn't support offer id token.");

    private BillingResults() {
    }

    /** A result with this code and message. */
    public static BillingResult result(int responseCode, String debugMessage) {
        BillingResult result = new BillingResult();
        result.a = responseCode;
        result.b = debugMessage;
        return result;
    }
}
