package billing;

import com.android.billingclient.api.BillingResult;

/** Hears how connecting the billing client to the billing service ended. */
public interface BillingSetupListener {
    void onBillingSetupFinished(BillingResult billingResult);
}
