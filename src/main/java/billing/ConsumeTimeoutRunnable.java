package billing;

import com.android.billingclient.api.ConsumeResponseListener;

/** Tells the listener that a consume call ran out of time. */
public class ConsumeTimeoutRunnable implements Runnable {

    public final ConsumeResponseListener listener;
    public final ConsumeParams params;

    public ConsumeTimeoutRunnable(ConsumeResponseListener listener, ConsumeParams params) {
        this.listener = listener;
        this.params = params;
    }

    @Override
    public void run() {
        listener.onConsumeResponse(BillingResults.TIMEOUT, params.a);
    }
}
