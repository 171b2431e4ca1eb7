// Stands in for Play Billing's com.android.billingclient.api.BillingClient: the client type and
// its response codes and connection states. BillingClientImpl is the client.
package com.android.billingclient.api;

public abstract class BillingClient {

    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ERROR = 6;
    }

    public interface ConnectionState {
        int DISCONNECTED = 0;
        int CONNECTED = 2;
        int CLOSED = 3;
    }

    public abstract boolean isReady();
}
