package billing;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.BillingResult;
import com.android.vending.billing.IInAppBillingService;

import java.util.concurrent.Callable;

import billinginternal.BillingLogger;

/**
 * The billing client's connection to the billing service. Once bound, it asks the service which
 * API version it serves, sets the client's feature flags from it, marks the client connected and
 * tells the setup listener on the main thread. Ending the connection clears the listener (under
 * lock) and sets disconnected, so no setup result arrives after it.
 */
public class BillingServiceConnection implements ServiceConnection {

    public final Object lock = new Object();
    public boolean disconnected = false;
    public BillingSetupListener listener;
    public final BillingClientImpl client;

    public BillingServiceConnection(BillingClientImpl client, BillingSetupListener listener) {
        this.client = client;
        this.listener = listener;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        BillingLogger.logVerbose("BillingClient", "Billing service connected.");
        client.f = IInAppBillingService.Stub.asInterface(service);
        Callable<Void> setup = new Callable<Void>() {
            @Override
            public Void call() {
                finishSetup(checkService());
                return null;
            }
        };
        Runnable onTimeout = new Runnable() {
            @Override
            public void run() {
                client.a = BillingClient.ConnectionState.DISCONNECTED;
                client.f = null;
                finishSetup(BillingResults.TIMEOUT);
            }
        };
        if (client.e(setup, 30000L, onTimeout, client.b()) == null) {
            finishSetup(client.d());
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        BillingLogger.logWarning("BillingClient", "Billing service disconnected.");
        client.f = null;
        client.a = BillingClient.ConnectionState.DISCONNECTED;
    }

    /** Asks the service for the API version it serves for in-app products; OK when it serves one. */
    private BillingResult checkService() {
        try {
            IInAppBillingService service = (IInAppBillingService) client.f;
            String packageName = client.e.getPackageName();
            int apiVersion = 0;
            for (int version = 15; version >= 3; version--) {
                if (service.isBillingSupported(version, packageName, "inapp") == BillingClient.BillingResponseCode.OK) {
                    apiVersion = version;
                    break;
                }
            }
            if (apiVersion == 0) {
                BillingLogger.logWarning("BillingClient", "In-app billing API version 3 is not supported on this device.");
                client.a = BillingClient.ConnectionState.DISCONNECTED;
                client.f = null;
                return BillingResults.BILLING_UNAVAILABLE;
            }
            client.h = service.isBillingSupported(3, packageName, "subs") == BillingClient.BillingResponseCode.OK;
            client.j = apiVersion >= 6;
            client.k = apiVersion >= 9;
            client.n = apiVersion >= 15;
            client.m = apiVersion >= 15;
            client.o = apiVersion >= 15;
            BillingLogger.logVerbose("BillingClient", "Highest in-app billing API version supported: " + apiVersion);
            client.a = BillingClient.ConnectionState.CONNECTED;
            return BillingResults.OK;
        } catch (Exception e) {
            BillingLogger.logWarning("BillingClient", "Exception while checking if billing is supported; try to reconnect: " + e);
            client.a = BillingClient.ConnectionState.DISCONNECTED;
            client.f = null;
            return BillingResults.SERVICE_DISCONNECTED;
        }
    }

    private void finishSetup(final BillingResult result) {
        client.c.post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (!disconnected && listener != null) {
                        listener.onBillingSetupFinished(result);
                    }
                }
            }
        });
    }
}
