// Stands in for Play Billing's com.android.billingclient.api.BillingClientImpl. No billing
// service is rebuilt here: nothing binds, so the client never connects and answers unpaid (no
// purchases made, none owned). Its state sits in the fields the library ships under single letters:
//   a connection state (BillingClient.ConnectionState), b library version, c main-thread Handler,
//   d broadcast manager, e application Context, f billing service (bound by the caller),
//   g service connection, h subscriptions / j extra buy-intent params / k API 9 /
//   m offer tokens / n API 15 / o multi-item purchases supported, p pending purchases enabled,
//   q executor of the background calls.
// Only test code may call setOwnedPurchasesForTest; main code never does.
package com.android.billingclient.api;

import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IInterface;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class BillingClientImpl extends BillingClient {

    private static final String LIBRARY_VERSION = "4.0.0";

    private static List<Purchase> sOwnedForTest;

    public int a;
    public final String b;
    public final Handler c;
    public final BillingBroadcastManager d;
    public final Context e;
    public IInterface f;
    public ServiceConnection g;
    public boolean h;
    public boolean j;
    public boolean k;
    public boolean m;
    public boolean n;
    public boolean o;
    public boolean p;
    public ExecutorService q;

    private final PurchasesUpdatedListener mListener;

    public BillingClientImpl(String versionOverride, boolean enablePendingPurchases, Context context,
                             PurchasesUpdatedListener listener) {
        b = versionOverride != null ? versionOverride : LIBRARY_VERSION;
        c = new Handler(Looper.getMainLooper());
        e = context.getApplicationContext();
        d = new BillingBroadcastManager(e, listener);
        p = enablePendingPurchases;
        mListener = listener;
        a = sOwnedForTest != null ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;
    }

    /**
     * For tests only: clients made afterwards start connected and report these purchases as owned
     * (null, the default, restores the unpaid client that never connects).
     */
    public static void setOwnedPurchasesForTest(List<Purchase> owned) {
        sOwnedForTest = owned == null ? null : new ArrayList<>(owned);
    }

    static List<Purchase> ownedPurchases() {
        return sOwnedForTest;
    }

    @Override
    public boolean isReady() {
        return a == ConnectionState.CONNECTED && ((f != null && g != null) || sOwnedForTest != null);
    }

    /** The calling thread's handler, or the main-thread one for a thread without a looper. */
    public Handler b() {
        final Looper looper = Looper.myLooper();
        return looper == null ? c : new Handler(looper);
    }

    /** Hands a failed flow's result to the purchases listener on the main thread. */
    public void c(final BillingResult result) {
        c.post(new Runnable() {
            @Override
            public void run() {
                mListener.onPurchasesUpdated(result, null);
            }
        });
    }

    /** The result for a call that could not be started. */
    public BillingResult d() {
        if (a == ConnectionState.DISCONNECTED || a == ConnectionState.CLOSED) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Service connection is disconnected.");
        }
        return new BillingResult(BillingResponseCode.ERROR, "Internal error.");
    }

    /**
     * Runs callable on the client's executor. Unless it is done within (nearly) timeoutMs,
     * it is cancelled and onTimeout runs on handler. Null when the call could not be started.
     */
    public Future<?> e(Callable<?> callable, long timeoutMs, final Runnable onTimeout, Handler handler) {
        try {
            if (q == null) {
                q = Executors.newCachedThreadPool();
            }
            final Future<?> future = q.submit(callable);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!future.isDone() && !future.isCancelled()) {
                        future.cancel(true);
                        if (onTimeout != null) onTimeout.run();
                    }
                }
            }, (long) (timeoutMs * 0.95));
            return future;
        } catch (Exception ex) {
            return null;
        }
    }
}
