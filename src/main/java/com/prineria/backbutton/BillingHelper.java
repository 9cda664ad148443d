/*
 * Talks to the Play in-app billing service over its AIDL interface, using API version 3. The
 * constructor binds to the service. When onServiceConnected fires, it sets service, stores the
 * isBillingSupported outcome in purchased and in the default shared preferences under "i", and
 * calls the listener's onConnected. Until then, launchPurchase, queryPurchases and
 * refreshPurchased return -1, null or false. Results of the purchase flow come back through the
 * caller's activity result, and parsePurchase turns them into Purchase objects.
 */
package com.prineria.backbutton;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingHelper {
    private IInAppBillingService service;
    private ServiceConnection connection;
    private Context context;
    private boolean purchased;
    private boolean serviceConnected;
    private final int apiVersion = 3;
    private final String responseCodeKey = "RESPONSE_CODE";
    private boolean bindRequested;

    public BillingHelper(Context context, PurchaseListener listener) {
        // The application context is kept, so the binding and the stored preference don't hold on
        // to the caller's Activity.
        this.context = context.getApplicationContext();
        this.listener = listener;
        connection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
                service = IInAppBillingService.Stub.asInterface(serviceBinder);
                try {
                    int response = service.isBillingSupported(apiVersion, BillingHelper.this.context.getPackageName(), "inapp");
                    // Only a response of 0 for "inapp" items sets the flag true; any other code or
                    // a RemoteException leaves it false.
                    if (response == 0) {
                        purchased = true;
                    } else {
                        purchased = false;
                    }
                } catch (RemoteException e) {
                    purchased = false;
                }
                serviceConnected = true;
                // commit() writes synchronously, so the "i" flag is saved before onConnected runs.
                PreferenceManager.getDefaultSharedPreferences(BillingHelper.this.context)
                        .edit().putBoolean("i", purchased).commit();
                if (BillingHelper.this.listener != null) {
                    BillingHelper.this.listener.onConnected();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Clearing service sends launchPurchase and queryPurchases back to their
                // not-connected results until the service connects again.
                serviceConnected = false;
                service = null;
            }
        };
        try {
            Intent billingService = findBillingService();
            if (billingService != null) {
                // bindRequested records only that binding was asked for; serviceConnected becomes
                // true later, in onServiceConnected.
                this.context.bindService(billingService, connection, Context.BIND_AUTO_CREATE);
                bindRequested = true;
            } else {
                // With no billing service on the device, the flag is stored as false right away
                // and the listener is never called.
                PreferenceManager.getDefaultSharedPreferences(this.context)
                        .edit().putBoolean("i", false).commit();
            }
        } catch (Exception e) {}
    }

    private int getResponseCodeFromIntent(Intent intent) {
        // Requires the intent to carry extras. A missing RESPONSE_CODE counts as 0, meaning
        // success. Integer and Long values are narrowed to int, and any other type throws
        // RuntimeException.
        Object responseCode = intent.getExtras().get(responseCodeKey);
        if (responseCode == null) {
            return 0;
        } else if (responseCode instanceof Integer) {
            return ((Integer)responseCode).intValue();
        } else if (responseCode instanceof Long) {
            return (int)((Long)responseCode).longValue();
        } else {
            throw new RuntimeException();
        }
    }

    private int getResponseCodeFromBundle(Bundle bundle) {
        // Decodes the same way as getResponseCodeFromIntent but reads a Bundle: null gives 0,
        // Integer or Long become int, and other types throw.
        Object responseCode = bundle.get(responseCodeKey);
        if (responseCode == null) {
            return 0;
        } else if (responseCode instanceof Integer) {
            return ((Integer)responseCode).intValue();
        } else if (responseCode instanceof Long) {
            return (int)((Long)responseCode).longValue();
        } else {
            throw new RuntimeException();
        }
    }
    private Intent findBillingService() {
        Intent intent = null;
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentServices(new Intent(
                "com.android.vending.billing.InAppBillingService.BIND"), 0);
        // Accepts only exactly one matching service. Zero or several matches return null, and the
        // constructor then records billing as unavailable.
        if (list != null && list.size() == 1) {
            ResolveInfo localResolveInfo = (ResolveInfo)list.get(0);
            intent = new Intent();
            String packageName = localResolveInfo.serviceInfo.packageName;
            String className = localResolveInfo.serviceInfo.name;
            intent.setComponent(new ComponentName(packageName, className));
            // The intent names both the resolved component and the com.android.vending package,
            // which makes it explicit for bindService.
            intent.setPackage("com.android.vending");
        }
        return intent;
    }
    public int launchPurchase(Activity activity, String productId) {
        // Returns -1 when not connected or when getBuyIntent throws; otherwise it returns the
        // response code from the buy-intent bundle.
        int status = -1;
        if (service == null) return status;
        try {
            Bundle buyIntentBundle = service.getBuyIntent(apiVersion, activity.getPackageName(), productId, "inapp", "");
            status = getResponseCodeFromBundle(buyIntentBundle);
            if (status == 0)
            {
                PendingIntent pendingIntent = (PendingIntent)buyIntentBundle.getParcelable("BUY_INTENT");
                // Request code 1001 is what the calling Activity receives in onActivityResult,
                // whose data goes to parsePurchase. The three zeros are the fill-in intent's flag
                // mask, flag values and extra flags.
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue());
            }
        } catch (Exception e) { }
        return status;
    }
    public Purchase parsePurchase(int resultCode, Intent data) {
        Purchase ret = null;
        if (data != null) {
            int responseCode = getResponseCodeFromIntent(data);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            // A Purchase is built only for RESULT_OK with response code 0; a null intent or any
            // other outcome gives null.
            if (resultCode == Activity.RESULT_OK && responseCode == 0) {
                ret = new Purchase(purchaseData, dataSignature);
            }
        }
        return ret;
    }
    public void disconnect() {
        // Unbind errors, such as for a connection that was never registered, are swallowed.
        // serviceConnected and service are not reset here.
        if (connection != null) {
            try {
                context.unbindService(connection);
            } catch (Exception e) {}
        }
    }
    public boolean isBindRequested() {
        return bindRequested;
    }
    public ArrayList<Purchase> queryPurchases() {
        // Returns null when not connected, and an empty list when the response code is non-zero or
        // either list is missing. Otherwise it returns one Purchase per owned item; if an
        // exception interrupts, only the items added so far are returned.
        ArrayList<Purchase> result = null;
        if (service != null) {
            result = new ArrayList<>();
            Bundle ownedItems;
            try {
                // The literal 3 matches apiVersion. The null continuation token requests the first
                // page only.
                ownedItems = service.getPurchases(3, context.getPackageName(), "inapp", null);
                if (getResponseCodeFromBundle(ownedItems) == 0) {
                    ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                    if (ownedSkus != null && purchaseDataList != null) {
                        // ownedSkus actually holds the INAPP_PURCHASE_DATA_LIST JSON strings, and
                        // purchaseDataList holds the signatures. Entries are paired by index, so a
                        // shorter signature list ends the loop through the caught exception.
                        for (int i = 0; i < ownedSkus.size(); ++i) {
                            Purchase data = new Purchase(ownedSkus.get(i), "");
                            data.signature = purchaseDataList.get(i);
                            result.add(data);
                        }
                    }
                }
            } catch (Exception e) {}
        }
        return result;
    }
    public boolean isServiceConnected() {
        return serviceConnected;
    }
    public boolean refreshPurchased() {
        try {
            // If the helper never connected, service is null and the resulting exception makes
            // this return false. The "i" preference is not updated here.
            int response = service.isBillingSupported(apiVersion, context.getPackageName(), "inapp");
            if (response == 0) {
                purchased = true;
            } else {
                purchased = false;
            }
        } catch (Exception e) {
            purchased = false;
        }
        return purchased;
    }
    PurchaseListener listener;
    interface PurchaseListener {
        void onConnected();
    }
    /**
     * A non-static inner class, so a Purchase can only be created through a BillingHelper
     * instance. It parses the purchase JSON into fields.
     */
    public class Purchase
    {
        public String purchaseData;
        public String productId;
        public String signature;
        public String orderId;
        public long   purchaseTime;
        public int    purchaseState;
        public String developerPayload;
        public String purchaseToken;

        public Purchase(String purchaseData, String signature) {
            this.purchaseData = purchaseData;
            // Defaults are set first because getString throws on a missing key. The fields read
            // before that key keep their parsed values, while that field and the ones after it
            // keep their defaults. For example, JSON without "purchaseToken" fills orderId through
            // purchaseState but leaves purchaseToken and developerPayload empty.
            this.orderId = "";
            this.productId = "";
            this.purchaseTime = 0L;
            this.purchaseState = -1;
            this.developerPayload = "";
            this.purchaseToken = "";
            JSONObject jsonPurchase;
            try {
                jsonPurchase = new JSONObject(purchaseData);
                this.orderId = jsonPurchase.getString("orderId");
                this.productId = jsonPurchase.getString("productId");
                this.purchaseTime = jsonPurchase.getLong("purchaseTime");
                this.purchaseState = jsonPurchase.getInt("purchaseState");
                this.purchaseToken = jsonPurchase.getString("purchaseToken");
                this.developerPayload = jsonPurchase.getString("developerPayload");
            } catch (JSONException e) {}
            // The signature is stored even when parsing fails.
            this.signature = signature;
        }
    }
}
