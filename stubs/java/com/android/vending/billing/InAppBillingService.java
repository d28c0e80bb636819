// Stand-in for the shop app's in-app billing service (com.android.vending): answers "not paid" — no purchases owned, every purchase request cancelled by the user.
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;


/**
 * The billing service a client binds with the action {@link #ACTION_BIND}. Billing is supported
 * for in-app products and subscriptions; the purchase list is empty and getBuyIntent answers
 * RESPONSE_CODE 1 (USER_CANCELED), so nothing is ever bought.
 * <p>
 * Tests only: {@link #sTestOwned} (package-private, no setting, key or date reaches it) makes
 * the service report a purchase that a test signed as owned.
 */
public class InAppBillingService extends Service {

    public static final String ACTION_BIND = "com.android.vending.billing.InAppBillingService.BIND";

    public static final String PACKAGE = "com.android.vending";

    /** Tests only: an owned subscription as {sku, purchase data, signature}; null (always, outside tests) = none. */
    static volatile String[] sTestOwned;

    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;

    private final BillingBinder aBinder = new BillingBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return aBinder;
    }

    /**
     * The in-process billing service; the host hands it out for the bind intent.
     */
    public static class BillingBinder extends IInAppBillingService.Stub {

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return apiVersion == 3 && ("inapp".equals(type) || "subs".equals(type)) ? RESULT_OK : 3 /* BILLING_UNAVAILABLE */;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            final Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
            return result;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            final ArrayList<String> skus = new ArrayList<String>();
            final ArrayList<String> data = new ArrayList<String>();
            final ArrayList<String> signatures = new ArrayList<String>();

            final String[] owned = sTestOwned;
            if (owned != null && "subs".equals(type)) {
                skus.add(owned[0]);
                data.add(owned[1]);
                signatures.add(owned[2]);
            }

            final Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return result;
        }
    }
}
