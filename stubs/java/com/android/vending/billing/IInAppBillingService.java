// Stands in for the Play Store's in-app billing service interface
// (com.android.vending.billing.IInAppBillingService), the service that Play Billing's client binds
// with the action com.android.vending.billing.InAppBillingService.BIND. Only the calls that the
// app's billing classes make are here. No Play Store is rebuilt: Stub.asInterface answers only a
// service living in this process (one that tests may register), never a remote one.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

    /** 0 (OK) when the service supports this API version for the product type. */
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    /** Details of the products in skusBundle's "ITEM_ID_LIST": "RESPONSE_CODE", "DETAILS_LIST". */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    /** A buy intent for one product: "RESPONSE_CODE", "BUY_INTENT" (a PendingIntent). */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    /** As getBuyIntent, with the flow's extra parameters. */
    Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type,
                                   String developerPayload, Bundle extraParams) throws RemoteException;

    /** Consumes an owned product; the answer is a response code. */
    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service behind binder when it lives in this process; null otherwise. */
        public static IInAppBillingService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IInAppBillingService ? (IInAppBillingService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
