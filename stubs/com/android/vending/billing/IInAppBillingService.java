/*
 * Answers billing calls locally: billing always supported, purchases from its lists, and a buy
 * intent only when one is set.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

/**
 * Stand-in for the store's in-app billing service, written for this project: the interface that
 * BillingHelper calls and a local service object that answers unpaid (billing supported, no
 * purchases, no buy intent). Only a test's own call changes its answers, through the public
 * fields of StandIn.
 */
public interface IInAppBillingService extends IInterface {
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    abstract static class Stub extends Binder implements IInAppBillingService {
        /**
         * Unlike an AIDL-generated asInterface, which wraps a remote binder in a proxy, this gives
         * null for any binder that is not this interface.
         */
        public static IInAppBillingService asInterface(IBinder binder) {
            return binder instanceof IInAppBillingService ? (IInAppBillingService) binder : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    class StandIn extends Stub {
        /** Response code 6 (error) is sent while buyIntent is null. */
        public PendingIntent buyIntent;
        public ArrayList<String> purchaseData = new ArrayList<>();
        public ArrayList<String> signatures = new ArrayList<>();

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return 0;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", buyIntent == null ? 6 : 0);
            if (buyIntent != null)
                bundle.putParcelable("BUY_INTENT", buyIntent);
            return bundle;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", 0);
            bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(purchaseData));
            bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(signatures));
            return bundle;
        }
    }
}
