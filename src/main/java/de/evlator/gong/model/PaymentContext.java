/*
 * Keeps the app's list of purchases in step with the device's in-app billing service (version 3),
 * checks each purchase record against an RSA public key, and stores the accepted purchases in
 * shared preferences. A caller binds first; once connected, the service support is checked, two
 * handlers are created and a purchase fetch is queued. Billing and HTTP work runs on a background
 * handler, whose results are posted as messages to a handler on the main looper, which updates
 * state and notifies listeners there. The purchase list and the last cross-device coupon are
 * shared by fetching, buying, persisting and the query methods. After each successful fetch or
 * finished purchase, a coupon is requested from a server using the first stored purchase.
 */
package de.evlator.gong.model;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import de.evlator.net.http.HttpClient;
import de.evlator.util.Helper;
import de.evlator.util.JSONUtils;
import de.evlator.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PaymentContext {

  /**
   * Receives list changes from the fire methods. onFetchingPurchasesFailed is also raised directly
   * from bind() and from the connection callback, so it does not always come through the
   * main-looper handler.
   */
  public static interface IPaymentContextListener {
    /**
     * Callback, this method is called if the purchases, also pulled from the
     * market shop app, were updated.
     *
     * This method is called from the UI Thread.
     *
     * @param context
     */
    public void onPurchasesUpdated(final @NonNull PaymentContext context);

    /**
     * The message is null when the background fetch found no service at all.
     */
    public void onFetchingPurchasesFailed(final @NonNull PaymentContext context, final @Nullable String message);
  }

  /**
   * Results arrive through the foreground handler on the main looper. When the request is rejected
   * up front, the getBuy...Intent method returns false and neither method is called.
   */
  public static interface OnBuyIntentListener {
    void onBuyIntentReceived(final @NonNull String sku, final @NonNull PendingIntent intent);

    void onBuyIntentFailed(final @NonNull String sku, final @NonNull String msg);
  }

  /**
   * One listener serves a single purchase run: the purchase result first, then the coupon lookup
   * that handlePurchaseActivityResult starts. onCrossDeviceCouponFinished may receive null when
   * there is no purchase or the server returned no coupon.
   */
  public static interface OnPurchaseFinishedListener {
    /**
     * Callback, this method is called if a purchase has been finished
     * successfully.
     *
     * @param extra
     * @param orderId
     * @param token
     */
    public void onPurchaseFinished(final @NonNull String extra, final @NonNull String orderId, final @NonNull String token);

    public void onPurchaseFailed(final @NonNull String message);

    public void onPurchaseAborted();

    public void onPurchaseAlreadyOwned();

    public void onCrossDeviceCouponFailed(final @NonNull String message);

    public void onCrossDeviceCouponFinished(final CrossDeviceCoupon coupon);
  }

  /**
   * Indexed by billing response code, so it covers codes 0 to 8 only; getResponseDesc falls back
   * to a generic text outside that range.
   */
  private static final String[] BILLING_RESPONSE_RESULT_MESSAGES = {"OK", "USER_CANCELED", "UNKNOWN", "BILLING_UNAVAILABLE", "ITEM_UNAVAILABLE",
    "DEVELOPER_ERROR", "ERROR", "ITEM_ALREADY_OWNED", "ITEM_NOT_OWNED"};

  private static final int BILLING_RESPONSE_RESULT_OK = 0;
  /**
   * Billing response code indicating an Item is already purchased
   */
  private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
  /**
   * Billing API version that this Android app supports.
   */
  private static final int API_VERSION = 3;
  /**
   * A bundle or intent without this key is read as code 0 (OK) by getResponseCodeFromBundle and
   * getResponseCodeFromIntent.
   */
  private static final String RESPONSE_CODE = "RESPONSE_CODE";
  /**
   * Bundle key for buy-intent
   */
  private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
  /**
   * Bundle key for the list of purchased product ids
   */
  private static final String RESPONSE_INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";

  /**
   * Bundle key for the list of JSON strings, each containing the details of the purchased product
   */
  private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";

  /**
   * Bundle key for the list of signatures of JSON strings, each containing the details of a purchased item
   */
  private static final String RESPONSE_INAPP_PURCHASE_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

  /**
   * Bundle key for the continuation token used to fetch further purchases
   */
  private static final String RESPONSE_INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

  /**
   * <li> When you request a list of purchases, the result includes the unique identifier of the in-app product.
   * This value is the product ID that you set up in the Developer Console when you created the in-app product. </li><br>
   * <Key> {@value INAPP_PURCHASE_DATA_PRODUCT_ID}</Key><br>
   * <Type> String </Type>
   */
  private static final String INAPP_PURCHASE_DATA_PRODUCT_ID = "productId";

  /**
   * <li> THe time the product was purchased, in milliseconds for the UNIX epoch.</li><br>
   * <Key> {@value INAPP_PURCHASE_DATA_PURCHASE_TIME}</Key><br>
   * <Type> long </Type>
   */
  private static final String INAPP_PURCHASE_DATA_PURCHASE_TIME = "purchaseTime";

  /**
   * <li> Extra data passed along with the purchase request.</li><br>
   * <Key> {@value INAPP_PURCHASE_DATA_DEVELOPER_PAYLOAD}</Key><br>
   * <Type> String </Type>
   */
  private static final String INAPP_PURCHASE_DATA_DEVELOPER_PAYLOAD = "developerPayload";

  /**
   * <li> A string that uniquely identifies a purchase for a given product and user pair. </li><br>
   * <Key> {@value INAPP_PURCHASE_DATA_PURCHASE_TOKEN}</Key><br>
   * <Type> String </Type>
   */
  private static final String INAPP_PURCHASE_DATA_PURCHASE_TOKEN = "purchaseToken";

  /**
   * Only the value 0 is accepted as a completed purchase; the fetch skips the check for
   * subscriptions.
   */
  private static final String INAPP_PURCHASE_DATA_STATE = "purchaseState";

  /**
   * <li> A unique order identifier for the transaction.</li><br>
   * <Key> {@value INAPP_PURCHASE_DATA_ORDER_ID}</Key><br>
   * <Type> String </Type>
   */
  private static final String INAPP_PURCHASE_DATA_ORDER_ID = "orderId";

  /**
   * Bundle key for a JSON string containing the details of a purchased item
   */
  private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";

  /**
   * Bundle key for a signature of the JSON string containing the details of a purchased item
   * This is signed with a private key corresponding to the developer key
   * and can be verified with the public key.
   */
  private static final String RESPONSE_INAPP_PURCHASE_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

  /**
   * Key to identify the request type for a one-time product purchase
   */
  private static final String ITEM_TYPE_IN_APP_PRODUCT = "inapp";

  /**
   * Key to identify the request type for a subscription purchase
   */
  private static final String ITEM_TYPE_SUBSCRIPTION = "subs";

  /**
   * Holds a JSON array of objects with the keys k, v, p and e: sku, token, purchase time and
   * expiry time, the times in seconds.
   */
  private static final String PROP_DATA_NG = "data_ng";

  private static final String PREFERENCE = "data";

  /**
   * Endpoint that handleGetCrossDeviceCoupon posts the token and expiry time to.
   */
  private final String aUrlGetCrossDeviceCoupon;

  /**
   * Set after the first fetch result, success or failure, and reset when the last binding is
   * released; read by hasPurchasesPulledOnce.
   */
  private boolean aPurchasesPulledOnce;

  /**
   * Replaced by each successful coupon lookup; null when there are no purchases or the server
   * returned no coupon.
   */
  private CrossDeviceCoupon aCrossDeviceCoupon;

  ///////////////////////////////////////////////////////////////////////////////
  // non-static Context
  ///////////////////////////////////////////////////////////////////////////////
  private Context aContext;

  ///////////////////////////////////////////////////////////////////////////////
  // Binding
  ///////////////////////////////////////////////////////////////////////////////
  private ServiceConnection aServiceConnection = new ServiceConnection(this);

  /**
   * Looper the background handler runs on; the blocking billing and HTTP calls execute here.
   */
  private Looper aLooper;

  /**
   * Both are null until onServiceConnected passes its checks and again after a disconnect;
   * sendToForeground and sendToBackground drop messages while they are null.
   */
  private Handler aForegroundHandler, aBackgroundHandler;

  /**
   * Guards startPurchase and handlePurchaseActivityResult, which call the service directly instead
   * of going through the handlers.
   */
  private boolean aServiceIsSetUp;

  /**
   * Counts nested bind() calls; only the transition 0 to 1 binds and 1 to 0 unbinds.
   */
  private int aBindingCount;

  private IInAppBillingService aService;

  /**
   * Built once in the constructor; every purchase record's signature is verified against it.
   */
  private PublicKey aKey;

  /**
   * Replaced as a whole by loadDataNG and by a fetch that differs, appended to by addPurchasedNG.
   * The first entry supplies the token and expiry for coupon lookups.
   */
  private ArrayList<PurchaseInfo> aPurchasedNG = new ArrayList<PurchaseInfo>();
  /**
   * Indicates if subscriptions are supported by the API.
   */
  private boolean aSubscriptionsSupported;
  /**
   * Non-null entries always form a prefix followed by nulls; add, remove and the fire methods rely
   * on stopping at the first null.
   */
  private IPaymentContextListener[] aPaymentContextListeners;

  /**
   * The key must be an X.509-encoded RSA public key; any failure building it is rethrown as
   * IllegalArgumentException, so a bad key stops construction.
   */
  public PaymentContext(final @NonNull Context context, final @NonNull byte[] key, final @NonNull Looper looper,
                        final @NonNull String urlGetCrossDeviceCoupon) {
    try {
      X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(key);
      KeyFactory keyFactory = KeyFactory.getInstance("RSA");
      aKey = keyFactory.generatePublic(x509EncodedKeySpec);
    } catch(Throwable t) {
      throw new IllegalArgumentException(t);
    }

    aUrlGetCrossDeviceCoupon = urlGetCrossDeviceCoupon;

    // Only the application context is kept, so the instance does not hold on to the Activity or
    // Service that created it.
    aContext = context.getApplicationContext();
    aLooper = looper;

    // No listener can be registered yet, so the update this may fire reaches nobody; it only fills
    // aPurchasedNG from storage.
    loadDataNG();
  }

  /**
   * Rebuilds the purchase list from the stored JSON array. An unparsable array is deleted and read
   * as empty; a single bad entry is logged and skipped, so the rest still load. Listeners are told
   * only when the result differs from the current list.
   */
  private void loadDataNG() {
    ArrayList<PurchaseInfo> tmp = null;

    final String data = aContext.getSharedPreferences(PREFERENCE, 0).getString(PROP_DATA_NG, null);

    if (data != null) {
      JSONArray array = null;
      try {
        array = new JSONArray(data);
        tmp = new ArrayList<PurchaseInfo>();
        for (int i = 0; i < array.length(); i++) {
          JSONObject o = array.optJSONObject(i);
          if (o != null) {
            try {
              final String k = o.getString("k");
              final String v = o.getString("v");
              // The four-argument constructor rejects an empty sku or token, a negative purchase
              // time or an expiry not after the purchase time; such an entry is skipped by the
              // catch below.
              final int p = o.getInt("p");
              final int e = o.getInt("e");
              tmp.add(new PurchaseInfo(k, v, p, e));
            } catch (Throwable e) {
              Log.e(this, "Error loading json object from payment data!", e);
            }
          }
        }
      } catch (JSONException e) {
        // The stored value is removed so the next load does not hit the same parse error.
        aContext.getSharedPreferences(PREFERENCE, 0).edit().remove(PROP_DATA_NG).commit();
        Log.e(this, e);
        tmp = new ArrayList<PurchaseInfo>();
      }
    } else tmp = new ArrayList<PurchaseInfo>();

    // PurchaseInfo defines no equals, so entries compare by identity: two lists are equal here
    // only when both are empty, and any non-empty loaded list counts as a change.
    if (!tmp.equals(aPurchasedNG)) {
      aPurchasedNG = tmp;
      fireOnPurchasesUpdated();
    }
  }

  /**
   * Writes aPurchasedNG under PROP_DATA_NG, or removes the key when the list is empty. commit()
   * writes synchronously on the calling thread, which for fetches is the main looper.
   */
  private void saveDataNG() {
    if (aPurchasedNG.size() == 0) {
      aContext.getSharedPreferences(PREFERENCE, 0).edit().remove(PROP_DATA_NG).commit();
    } else {
      JSONArray array = new JSONArray();
      JSONObject o;

      for (PurchaseInfo info : aPurchasedNG) {
        try {
          o = new JSONObject();
          o.put("k", info.sku);
          o.put("v", info.token);
          o.put("p", info.purchaseTime);
          o.put("e", info.expireTime);
          array.put(o);
        } catch (JSONException e) {
          Log.e(this, "Error writing payment data to json object!");
          e.printStackTrace();
        }
      }

      // When every entry failed to serialize, nothing is written and the previous stored value
      // stays.
      if (array.length() > 0) aContext.getSharedPreferences(PREFERENCE, 0).edit().putString(PROP_DATA_NG, array.toString()).commit();
    }
  }

  /**
   * Binds the android market shop app.
   */
  public synchronized void bind() {
    // Post-increment: only the call that finds the count at 0 actually binds.
    if ((aBindingCount++) == 0) {
      Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
      intent.setPackage("com.android.vending");
      final List<ResolveInfo> list = aContext.getPackageManager().queryIntentServices(intent, 0);

      // Binding fails when no service answers the intent or bindService refuses; the count is
      // undone so a later bind() tries again, and listeners hear of the failure.
      if ((list == null) || (list.isEmpty()) || !aContext.bindService(intent, aServiceConnection, Context.BIND_AUTO_CREATE)) {
        aBindingCount--;
        fireOnFetchingPurchasesFailed("Billing Service konnte nicht verbunden werden");
      }
    }
  }

  /**
   * Unbinds the android market shop app.
   */
  public synchronized void unbind() {
    // The count check keeps an unbind without a matching bind from going below zero or unbinding
    // twice.
    if ((aBindingCount > 0) && ((--aBindingCount) == 0)) {
      aContext.unbindService(aServiceConnection);
      // A later bind must fetch again before hasPurchasesPulledOnce reports true while bound.
      aPurchasesPulledOnce = false;
    }
  }

  /**
   * A service connection to market shop app has been bound. Set up all
   * needed, if needed
   *
   * @param service
   */
  private synchronized void onServiceConnected(final @NonNull IBinder service) {
    // Runs when the binding succeeds. In-app billing must be supported; subscription support is
    // optional and only flips aSubscriptionsSupported. On any failure the handlers stay null, so
    // queued requests are dropped and aServiceIsSetUp stays false.
    Log.d(this, ".onServiceConnected(...)");

    aService = IInAppBillingService.Stub.asInterface(service);
    try {
      // In-app billing support is required.
      if (0 != aService.isBillingSupported(API_VERSION, aContext.getPackageName(), ITEM_TYPE_IN_APP_PRODUCT)) {
        aSubscriptionsSupported = false;
        fireOnFetchingPurchasesFailed("Billing Service konnte nicht verbunden werden");
        return;
      }

      // Check for a subscription support.
      if (0 == aService.isBillingSupported(API_VERSION, aContext.getPackageName(), ITEM_TYPE_SUBSCRIPTION)) {
        aSubscriptionsSupported = true;
      }
    } catch(RemoteException e) {
      aSubscriptionsSupported = false;
      fireOnFetchingPurchasesFailed("Billing Service konnte nicht verbunden werden");
      return;
    }

    // Handlers are created only after the support checks pass; the foreground one uses the main
    // looper, the background one the looper given to the constructor.
    aForegroundHandler = new ForegroundHandler(this);
    aBackgroundHandler = new BackgroundHandler(this, aLooper);

    aServiceIsSetUp = true;

    // Each new connection starts with a full purchase fetch on the background looper.
    sendToBackground(MSG_GET_PURCHASES, null);
  }

  /**
   * The service connection has been disconnected. Cleanup all resources.
   */
  private synchronized void onServiceDisconnected() {
    // Dropping the pending messages discards queued requests, so their listeners are never called;
    // the handlers and service reference are then cleared.
    Log.d(this, ".onServiceDisconnected(...)");

    if (aForegroundHandler != null) {
      aForegroundHandler.removeCallbacksAndMessages(null);
      aForegroundHandler = null;
    }

    if (aBackgroundHandler != null) {
      aBackgroundHandler.removeCallbacksAndMessages(null);
      aBackgroundHandler = null;
    }

    aService = null;
    aServiceIsSetUp = false;
  }

  /**
   * True only between a successful onServiceConnected and the next disconnect.
   */
  public boolean isReady() {
    return (aService != null) && (aServiceIsSetUp);
  }

  /**
   * Returns false without queuing anything when not connected; Message.obtain reuses pooled
   * messages.
   */
  private synchronized boolean sendToForeground(final int what, final Object obj) {
    if (aForegroundHandler != null) {
      final Message msg = Message.obtain();

      msg.what = what;
      msg.obj = obj;

      return aForegroundHandler.sendMessage(msg);
    }
    return false;
  }

  /**
   * Returns false when not connected; the public request methods pass this result on to their
   * callers.
   */
  private synchronized boolean sendToBackground(final int what, final Object obj) {
    if (aBackgroundHandler != null) {
      final Message msg = Message.obtain();

      msg.what = what;
      msg.obj = obj;

      return aBackgroundHandler.sendMessage(msg);
    }
    return false;
  }

  /**
   * Codes 1, 4 and 7 are requests handled by the background handler; the others carry their
   * results to the foreground handler.
   */
  private static final int MSG_GET_PURCHASES = 1;
  private static final int MSG_GET_PURCHASES_SUCCESS = 2;
  private static final int MSG_GET_PURCHASES_FAILURE = 3;
  private static final int MSG_GET_BUY_INTENT = 4;
  private static final int MSG_GET_BUY_INTENT_SUCCESS = 5;
  private static final int MSG_GET_BUY_INTENT_FAILURE = 6;
  private static final int MSG_GET_CROSS_DEVICE_COUPON = 7;
  private static final int MSG_GET_CROSS_DEVICE_COUPON_SUCCESS = 8;
  private static final int MSG_GET_CROSS_DEVICE_COUPON_FAILURE = 9;

  /**
   * Dispatches requests on the background looper; result codes are ignored here because they are
   * sent only to the foreground handler.
   */
  private static class BackgroundHandler extends Handler {
    private PaymentContext aContext;

    private BackgroundHandler(final @NonNull PaymentContext context, final @NonNull Looper looper) {
      super(looper);

      aContext = context;
    }

    @Override
    public void handleMessage(final @NonNull Message msg) {
      switch(msg.what) {
        case MSG_GET_PURCHASES:
          aContext.handleGetPurchases(msg);
          break;

        case MSG_GET_BUY_INTENT:
          aContext.handleBuyIntent(msg);
          break;

        case MSG_GET_CROSS_DEVICE_COUPON:
          aContext.handleGetCrossDeviceCoupon(msg);
          break;
      }
    }
  }

  /**
   * Dispatches results on the main looper, so every listener callback from here runs on the UI
   * thread.
   */
  private static class ForegroundHandler extends Handler {
    private PaymentContext aContext;

    private ForegroundHandler(final @NonNull PaymentContext context) {
      super(context.aContext.getMainLooper());

      aContext = context;
    }

    @Override
    public void handleMessage(final @NonNull Message msg) {
      switch(msg.what) {
        case MSG_GET_PURCHASES_SUCCESS:
          aContext.handleGetPurchasesSuccess(msg);
          break;

        case MSG_GET_PURCHASES_FAILURE:
          aContext.handleGetPurchasesFailure(msg);
          break;

        case MSG_GET_BUY_INTENT_SUCCESS:
          aContext.handleBuyIntentSuccess(msg);
          break;

        case MSG_GET_BUY_INTENT_FAILURE:
          aContext.handleBuyIntentFailure(msg);
          break;

        case MSG_GET_CROSS_DEVICE_COUPON_SUCCESS:
          aContext.handleGetCrossDeviceCouponSuccess(msg);
          break;

        case MSG_GET_CROSS_DEVICE_COUPON_FAILURE:
          aContext.handleGetCrossDeviceCouponFailure(msg);
          break;
      }
    }
  }

  /**
   * Forwards the platform callbacks to the enclosing PaymentContext.
   */
  private static class ServiceConnection implements android.content.ServiceConnection {
    private PaymentContext aContext;

    private ServiceConnection(final @NonNull PaymentContext context) {
      super();

      aContext = context;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      aContext.onServiceConnected(iBinder);
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      // Locks the same monitor as the synchronized methods, so clearing the service and tearing
      // down handlers cannot interleave with a send or a connect.
      synchronized(aContext) {
        aContext.aService = null;
        aContext.onServiceDisconnected();
      }
    }
  }

  /**
   * Pulls all owned subscriptions, then all owned in-app items, page by page. Every record's
   * signature must verify; one bad page, response code or signature fails the whole fetch and
   * posts a failure, keeping nothing partial. On success the collected list goes to the main
   * looper.
   */
  private void handleGetPurchases(final @NonNull Message msg) {
    Log.d(this, ".handleGetPurchases(...)");
    // A local copy, so a disconnect that clears the field mid-fetch does not change the reference
    // in use.
    final IInAppBillingService service = aService;
    if (service != null) {
      final PurchasesData data = new PurchasesData();
      int result;
      Bundle bundle;

      int i;
      String packageName = aContext.getPackageName();
      String continuationToken = null;
      ArrayList<String> skuList, jsonList, sigList;
      String sku, json, signature, token;
      Signature sig = null;

      final ArrayList<PurchaseInfo> tmp = new ArrayList<PurchaseInfo>();
      int j;
      long purchaseTime;
      // Index 0 is subscriptions and index 1 in-app items; the state check below depends on this
      // order.
      String[] types = new String[] {ITEM_TYPE_SUBSCRIPTION, ITEM_TYPE_IN_APP_PRODUCT};
      for (int k = 0; k < types.length; k++) {
        // The loop ends only with a null continuation token, so the second type always starts from
        // its first page.
        do {
          try {
            bundle = service.getPurchases(API_VERSION, packageName, types[k], continuationToken);
          } catch(Throwable t) {
            Log.e(this, t);
            data.outMessage = "Fehler beim Abrufen der gekauften Produkte";
            sendToForeground(MSG_GET_PURCHASES_FAILURE, data);
            return;
          }

          result = getResponseCodeFromBundle(bundle);

          if (result != BILLING_RESPONSE_RESULT_OK) {
            // error
            data.outMessage = "Fehler beim Abrufen der gekauften Produkte";
            sendToForeground(MSG_GET_PURCHASES_FAILURE, data);
            return;
          }

          // All three lists must be present; they are read in parallel by index below.
          if (!bundle.containsKey(RESPONSE_INAPP_PURCHASE_ITEM_LIST) ||
            !bundle.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST) ||
            !bundle.containsKey(RESPONSE_INAPP_PURCHASE_SIGNATURE_LIST)) {
            // error
            data.outMessage = "Fehler beim Abrufen der gekauften Produkte";
            sendToForeground(MSG_GET_PURCHASES_FAILURE, data);
            return;
          }

          try {
            skuList = bundle.getStringArrayList(RESPONSE_INAPP_PURCHASE_ITEM_LIST);
            jsonList = bundle.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            sigList = bundle.getStringArrayList(RESPONSE_INAPP_PURCHASE_SIGNATURE_LIST);

            // The sku, JSON record and signature at the same index belong to one purchase.
            for (i = 0, j = jsonList.size(); i < j; i++) {
              sku = skuList.get(i);
              json = jsonList.get(i);
              signature = sigList.get(i);

              // The Signature is created once per fetch; initVerify resets it for each record.
              if (sig == null) sig = Signature.getInstance("SHA1withRSA");

              sig.initVerify(aKey);
              sig.update(json.getBytes());

              // Flag 0 is Base64.DEFAULT. The signature covers the raw JSON bytes exactly as
              // received.
              if (!sig.verify(Base64.decode(signature, 0))) {
                data.outMessage = "Fehler beim Abrufen der gekauften Produkte";
                sendToForeground(MSG_GET_PURCHASES_FAILURE, data);
                return;
              }

              final JSONObject object = new JSONObject(json);
              // Only accept correct items
              if ((k == 0) || (JSONUtils.toInt(object, INAPP_PURCHASE_DATA_STATE) == 0)) {
                token = object.getString(INAPP_PURCHASE_DATA_PURCHASE_TOKEN);
                purchaseTime = object.getLong(INAPP_PURCHASE_DATA_PURCHASE_TIME);
                try {
                  // Milliseconds become whole seconds, e.g. 1,500,000,000,123 ms gives
                  // 1,500,000,000. The constructor throws for skus containing neither "monthly"
                  // nor "yearly", so such items are skipped without failing the fetch.
                  tmp.add(new PurchaseInfo(sku, token, (int)(purchaseTime / 1000L)));
                } catch(IllegalArgumentException e) {
                  e.printStackTrace();
                }
              }
            }
          } catch(Throwable t) {
            Log.e(this, t);
            data.outMessage = "Fehler beim Abrufen der gekauften Produkte";
            sendToForeground(MSG_GET_PURCHASES_FAILURE, data);
            return;
          }

          continuationToken = bundle.getString(RESPONSE_INAPP_CONTINUATION_TOKEN);
        } while (continuationToken != null);
      }

      data.outPurchasedNG = tmp;

      sendToForeground(MSG_GET_PURCHASES_SUCCESS, data);
    } else {
      // No service: the failure is posted with a null payload, which the failure handler turns
      // into a null message.
      sendToForeground(MSG_GET_PURCHASES_FAILURE, null);
    }
  }

  /**
   * Adopts and saves the fetched list when it differs from the current one. Otherwise listeners
   * are told only on the first pull since binding, so repeated identical fetches stay quiet.
   */
  private void handleGetPurchasesSuccess(final @NonNull Message msg) {
    Log.d(this, ".handleGetPurchasesSuccess(...)");
    final PurchasesData data = (PurchasesData)msg.obj;

    if (!aPurchasedNG.equals(data.outPurchasedNG)) {
      aPurchasedNG = data.outPurchasedNG;
      saveDataNG();
      aPurchasesPulledOnce = true;
      fireOnPurchasesUpdated();
    } else {
      if (!aPurchasesPulledOnce) {
        aPurchasesPulledOnce = true;
        fireOnPurchasesUpdated();
      }
    }

    // A coupon lookup follows every successful fetch, changed or not, with no listener of its own.
    getCrossDeviceCoupons(null);
  }

  private void handleGetPurchasesFailure(final @NonNull Message msg) {
    Log.d(this, ".handleGetPurchasesFailure(...)");
    // A failed pull still counts as pulled; the stored purchases are kept
    aPurchasesPulledOnce = true;

    fireOnFetchingPurchasesFailed(msg.obj == null ? null : ((PurchasesData)msg.obj).outMessage);
  }

  /**
   * Returns false when the listener is already registered. Fills the first free slot, else grows
   * the array by one, keeping the non-null prefix intact.
   */
  public boolean addPaymentContextListener(final @NonNull IPaymentContextListener listener) {
    if (listener == null) throw new NullPointerException("listener == null");

    if (aPaymentContextListeners != null) {
      for (int i = 0; i < aPaymentContextListeners.length; i++) {
        if (aPaymentContextListeners[i] == listener) return false;
        else if (aPaymentContextListeners[i] == null) {
          aPaymentContextListeners[i] = listener;
          return true;
        }
      }

      // At last resize array
      IPaymentContextListener[] cpy = new IPaymentContextListener[aPaymentContextListeners.length+1];
      // Growing by one keeps the array exactly full, so the next add grows it again unless a slot
      // was freed.
      System.arraycopy(aPaymentContextListeners, 0, cpy, 0, aPaymentContextListeners.length);
      cpy[aPaymentContextListeners.length] = listener;
      aPaymentContextListeners = cpy;

      return true;
    } else {
      aPaymentContextListeners = new IPaymentContextListener[1];
      aPaymentContextListeners[0] = listener;

      return true;
    }
  }

  /**
   * Shifts later entries left over the removed one and nulls the last slot, e.g. [A, B, C] without
   * B becomes [A, C, null]. The array never shrinks.
   */
  public boolean removePaymentContextListener(final @NonNull IPaymentContextListener listener) {
    if (listener == null) throw new NullPointerException("listener == null");

    if (aPaymentContextListeners != null) {
      for (int i = 0; i < aPaymentContextListeners.length; i++) {
        if (aPaymentContextListeners[i] == listener) {
          if (i + 1 == aPaymentContextListeners.length)
            aPaymentContextListeners[i] = null;
          else {
            System.arraycopy(aPaymentContextListeners, i + 1, aPaymentContextListeners, i, aPaymentContextListeners.length-i-1);
            aPaymentContextListeners[aPaymentContextListeners.length-1] = null;
          }
          return true;
        }
      }

      return false;
    } else return false;
  }

  /**
   * Iterates a copy, so a listener that adds or removes listeners during the callback does not
   * disturb this loop; it stops at the first null slot.
   */
  private void fireOnPurchasesUpdated() {
    if (aPaymentContextListeners != null && aPaymentContextListeners[0] != null) {
      IPaymentContextListener[] listeners = aPaymentContextListeners.clone();

      for (int i = 0; i < listeners.length && listeners[i] != null; i++)
        listeners[i].onPurchasesUpdated(this);
    }
  }

  private void fireOnFetchingPurchasesFailed(final String msg) {
    if (aPaymentContextListeners != null && aPaymentContextListeners[0] != null) {
      IPaymentContextListener[] listeners = aPaymentContextListeners.clone();

      for (int i = 0; i < listeners.length && listeners[i] != null; i++)
        listeners[i].onFetchingPurchasesFailed(this, msg);
    }
  }

  /**
   * Carries a fetch result from the background to the foreground handler: the list on success, the
   * message on failure.
   */
  private static class PurchasesData {
    String outMessage;
    ArrayList<PurchaseInfo> outPurchasedNG;
  }

  /**
   * Starts a buy intent for subscription request.
   *
   * @param sku
   * @param listener
   *
   * @return if the request has been initiated
   */
  public boolean getBuySubscriptionIntent(final @NonNull String sku, final @NonNull OnBuyIntentListener listener) {
    // Returns false and calls no listener when subscriptions are unsupported or the service is not
    // connected; otherwise the listener hears from the foreground handler.
    Log.d(this, ".getBuySubscriptionIntent(" + sku + ", ...)");
    if (aSubscriptionsSupported) {
      final BuyIntentData data = new BuyIntentData();
      data.inSku = sku;
      data.inType = ITEM_TYPE_SUBSCRIPTION;
      data.inListener = listener;
      return sendToBackground(MSG_GET_BUY_INTENT, data);
    }
    return false;
  }

  /**
   * Starts a buy intent for in-app product request.
   *
   * @param sku
   * @param listener
   *
   * @return if the request has been initiated
   */
  public boolean getBuyInAppProductIntent(final @NonNull String sku, final @NonNull OnBuyIntentListener listener) {
    Log.d(this, ".getBuyInAppProductIntent(" + sku + ", ...)");
    final BuyIntentData data = new BuyIntentData();
    data.inSku = sku;
    data.inType = ITEM_TYPE_IN_APP_PRODUCT;
    data.inListener = listener;
    // The return value is only whether the request was queued, which is false while not connected.
    return sendToBackground(MSG_GET_BUY_INTENT, data);
  }

  /**
   * Runs on the background looper and asks the service for a buy intent with no developer payload.
   * Any exception, including a service that was cleared meanwhile, and any non-OK code post a
   * failure with a fixed message.
   */
  private void handleBuyIntent(final @NonNull Message msg) {
    Log.d(this, ".handleBuyIntent(...)");
    final BuyIntentData data = (BuyIntentData)msg.obj;
    int result;
    Bundle bundle;
    PendingIntent buyIntent;

    try {
      // The fourth argument is the item type ("subs" or "inapp"), not the SKU a second time.
      bundle = aService.getBuyIntent(API_VERSION, aContext.getPackageName(), data.inSku, data.inType, null);
    } catch(Throwable t) {
      Log.e(this, t);
      data.outMessage = "Fehler beim Abrufen der Produktinformationen";
      sendToForeground(MSG_GET_BUY_INTENT_FAILURE, data);
      return;
    }

    result = getResponseCodeFromBundle(bundle);

    if (result != BILLING_RESPONSE_RESULT_OK) {
      data.outMessage = "Fehler beim Abrufen der Produktinformationen";
      sendToForeground(MSG_GET_BUY_INTENT_FAILURE, data);
    } else {
      // The pending intent is read from the bundle whenever the code is OK and passed on as is.
      buyIntent = (PendingIntent)bundle.getParcelable(RESPONSE_BUY_INTENT);
      data.outIntent = buyIntent;
      sendToForeground(MSG_GET_BUY_INTENT_SUCCESS, data);
    }
  }

  private void handleBuyIntentSuccess(final @NonNull Message msg) {
    Log.d(this, ".handleBuyIntentSuccess(...)");
    // The listener was given by the caller of getBuy...Intent and is called here on the main
    // looper.
    final BuyIntentData data = (BuyIntentData)msg.obj;

    if (data.inListener != null) data.inListener.onBuyIntentReceived(data.inSku, data.outIntent);
  }

  private void handleBuyIntentFailure(final @NonNull Message msg) {
    Log.d(this, ".handleBuyIntentFailure(...)");
    final BuyIntentData data = (BuyIntentData)msg.obj;

    if (data.inListener != null) data.inListener.onBuyIntentFailed(data.inSku, data.outMessage);
  }

  /**
   * Both public entry points differ only in the item type passed on; extraData becomes the
   * developer payload stored with the purchase.
   */
  public boolean startPurchaseSubscription(final @NonNull Activity activity,
                                           final @NonNull String sku, final int requestCode,
                                           final @Nullable OnPurchaseFinishedListener listener,
                                           final @Nullable String extraData) {
    return startPurchase(activity, sku, ITEM_TYPE_SUBSCRIPTION, requestCode, listener, extraData);
  }

  public boolean startPurchaseInAppProduct(final @NonNull Activity activity,
                                           final @NonNull String sku, final int requestCode,
                                           final @Nullable OnPurchaseFinishedListener listener,
                                           final @Nullable String extraData) {
    return startPurchase(activity, sku, ITEM_TYPE_IN_APP_PRODUCT, requestCode, listener, extraData);
  }

  /**
   * Unlike getBuy...Intent this runs the billing call synchronously on the calling thread. It
   * returns true only when the purchase screen was launched; each early exit tells the listener
   * why and returns false.
   */
  private boolean startPurchase(final @NonNull Activity activity,
                                final @NonNull String sku, final @NonNull String type, final int requestCode,
                                final @Nullable OnPurchaseFinishedListener listener,
                                final @Nullable String extraData) {
    if (!aServiceIsSetUp) {
      if (listener != null) listener.onPurchaseFailed("Bezahlservice läuft momentan nicht.");
      return false;
    }

    if (ITEM_TYPE_SUBSCRIPTION.equals(type) && !aSubscriptionsSupported) {
      if (listener != null) listener.onPurchaseFailed("Abonnements sind momentan nicht verfügbar");
      return false;
    }

    Log.d(this, ".startPurchase(...) - " + type + ": " + sku);
    try {
      final Bundle bundle = aService.getBuyIntent(API_VERSION, aContext.getPackageName(), sku, type, extraData);
      final int result = getResponseCodeFromBundle(bundle);

      if (result != BILLING_RESPONSE_RESULT_OK) {
        if (listener != null) {
          // Code 7 gets its own callback; other codes are reported with their text from
          // getResponseDesc.
          if (result == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED)
            listener.onPurchaseAlreadyOwned();
          else
            listener.onPurchaseFailed(getResponseDesc(result));
        }
        return false;
      } else {
        final PendingIntent pendingIntent = bundle.getParcelable(RESPONSE_BUY_INTENT);
        // The purchase screen's result arrives in the activity's onActivityResult under
        // requestCode; the activity must pass it to handlePurchaseActivityResult. The three zeros
        // are the flag mask, flag values and extra flags.
        activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);

        return true;
      }
    } catch(Throwable t) {
      Log.e(this, t);
      if (listener != null) listener.onPurchaseFailed("Kaufvorgang konnte nicht gestartet werden");
      return false;
    }
  }

  /**
   * Must be given the activity result from startPurchase. A signed, verified record with state 0
   * is added to the stored purchases, the listener is told, and a coupon lookup starts with the
   * same listener.
   */
  public void handlePurchaseActivityResult(final int resultCode, final @NonNull Intent data,
                                           final @Nullable OnPurchaseFinishedListener listener) {
    if (!aServiceIsSetUp) {
      if (listener != null) listener.onPurchaseFailed("Bezahlservice läuft momentan nicht.");
      return;
    }
    if (data == null) {
      if (listener != null) listener.onPurchaseFailed("Keine Daten erhalten.");
      return;
    }
    // A result intent without a response code counts as OK.
    int responseCode = getResponseCodeFromIntent(data);
    String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
    String dataSignature = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA_SIGNATURE);

    if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
      //Test if everything is correctly signed.
      if (purchaseData != null && dataSignature != null) {
        String productId, orderId, token;
        long purchaseTime;
        String extra;
        try {
          Signature sig = Signature.getInstance("SHA1withRSA");
          sig.initVerify(aKey);
          sig.update(purchaseData.getBytes());
          // The signature must match the exact record string, as in the fetch.
          if (!sig.verify(Base64.decode(dataSignature, 0))) {
            if (listener != null) listener.onPurchaseFailed("Unerwartete Daten erhalten.");
            return;
          }
          final JSONObject object = new JSONObject(purchaseData);

          // Only state 0 is accepted; any other state is reported as unexpected data.
          if (JSONUtils.toInt(object, INAPP_PURCHASE_DATA_STATE) != 0) {
            if (listener != null) listener.onPurchaseFailed("Unerwartete Daten erhalten.");
            return;
          }

          productId = object.getString(INAPP_PURCHASE_DATA_PRODUCT_ID);
          // orderId may be null here, and optString gives an empty string when the payload is
          // missing.
          orderId = JSONUtils.getStringOrNull(object, INAPP_PURCHASE_DATA_ORDER_ID);
          token = object.getString(INAPP_PURCHASE_DATA_PURCHASE_TOKEN);
          extra = object.optString(INAPP_PURCHASE_DATA_DEVELOPER_PAYLOAD);
          purchaseTime = object.getLong(INAPP_PURCHASE_DATA_PURCHASE_TIME);
        } catch(Throwable e) {
          Log.e(this, e);
          if (listener != null) listener.onPurchaseFailed("Unerwartete Daten erhalten.");
          return;
        }

        // Seconds again; if the sku contains neither "monthly" nor "yearly", addPurchasedNG stores
        // nothing but the listener below is still told the purchase finished.
        addPurchasedNG(productId, token, (int)(purchaseTime / 1000L));

        if (listener != null) listener.onPurchaseFinished(extra, orderId, token);

        getCrossDeviceCoupons(listener);
      } else {
        if (listener != null) listener.onPurchaseFailed("Unerwartete Daten erhalten.");
        return;
      }
    } else if (resultCode == Activity.RESULT_OK) {
      // RESULT_OK with a billing error code reports that code's text, e.g. 4 gives
      // ITEM_UNAVAILABLE.
      if (listener != null) listener.onPurchaseFailed(getResponseDesc(responseCode));
    } else if (resultCode == Activity.RESULT_CANCELED) {
      // A result code that is neither OK nor canceled calls no listener method.
      if (listener != null) listener.onPurchaseAborted();
    }
  }

  public boolean isPurchased(final @NonNull String sku) {
    Log.d(this, ".isPurchased(" + sku + ") " + ((sku != null) && (sku.length() > 0) && hasPurchased(sku)));
    // A null or empty sku gives false; the log line evaluates the same expression a second time.
    return (sku != null) && (sku.length() > 0) && hasPurchased(sku);
  }

  /**
   * Matches on sku alone; expireTime is not consulted, so an expired entry still counts.
   */
  private boolean hasPurchased(final @NonNull String sku) {
    if (aPurchasedNG != null && aPurchasedNG.size() > 0) {
      for (PurchaseInfo info : aPurchasedNG)
        if (info.sku.equals(sku)) return true;
    }

    return false;
  }

  /**
   * Returns the expiry in seconds of the first entry with this sku, or 0 when none matches or the
   * sku is empty; a null sku throws.
   */
  public int getExpireTime(final @NonNull String sku) {
    if ((sku.length() > 0) && (aPurchasedNG != null && aPurchasedNG.size() > 0)) {
      for (PurchaseInfo info : aPurchasedNG)
        if (info.sku.equals(sku)) return info.expireTime;
    }

    return 0;
  }

  /**
   * The in fields are set by the requester, the out fields by the background handler before
   * posting the result.
   */
  private static class BuyIntentData {
    String inSku;
    String inType;
    OnBuyIntentListener inListener;

    PendingIntent outIntent;
    String outMessage;
  }

  /**
   * Appends without checking for an existing entry with the same sku, then saves and notifies. An
   * unsupported sku makes the constructor throw; nothing is added and listeners are not told.
   */
  private void addPurchasedNG(final @NonNull String sku, final @NonNull String token, final int purchaseTime) {
    PurchaseInfo info = null;

    try {
      info = new PurchaseInfo(sku, token, purchaseTime);
    } catch (Throwable t) {
      t.printStackTrace();
    }

    if (info != null) {
      aPurchasedNG.add(info);
      saveDataNG();
      fireOnPurchasesUpdated();
    }
  }

  /**
   * A missing code counts as OK. Any Number is accepted, so an Integer or a Long both work; any
   * other type throws.
   */
  private static int getResponseCodeFromBundle(final @NonNull Bundle bundle) {
    final Object obj = bundle.get(RESPONSE_CODE);

    if (obj == null) return BILLING_RESPONSE_RESULT_OK;
    else if (obj instanceof Number) return ((Number)obj).intValue();
    else throw new RuntimeException("unexpected type for response code (" + obj.getClass().getName() + ")");
  }

  private static int getResponseCodeFromIntent(final @NonNull Intent intent) {
    // Checks hasExtra first, because the bundle lookup cannot tell a missing key from an intent
    // without extras.
    return !intent.hasExtra(RESPONSE_CODE) ? BILLING_RESPONSE_RESULT_OK : getResponseCodeFromBundle(intent.getExtras());
  }

  private static String getResponseDesc(final int code) {
    // For example 7 gives "ITEM_ALREADY_OWNED", while 12 or -1 fall outside the table and give the
    // generic text with the number.
    return (code >= 0) && (code < BILLING_RESPONSE_RESULT_MESSAGES.length) ? BILLING_RESPONSE_RESULT_MESSAGES[code] : "Unbekannter Fehler (" + code + ")";
  }

  /**
   * Returns a read-only snapshot of the skus in list order, duplicates included; later list
   * changes do not show in it.
   */
  public Collection<String> getPurchased() {
    if (aPurchasedNG.size() == 0) return Collections.emptyList();

    final String[] skus = new String[aPurchasedNG.size()];
    int i = 0;

    for (PurchaseInfo info : aPurchasedNG)
      skus[i++] = info.sku;

    return Collections.unmodifiableCollection(Arrays.asList(skus));
  }

  /**
   * Both times are seconds since the epoch stored as int.
   */
  private static class PurchaseInfo {
    String sku, token;
    int purchaseTime, expireTime;

    private PurchaseInfo() {
    }

    /**
     * Used for fresh purchases: the expiry is derived from the sku, and skus without "monthly" or
     * "yearly" are rejected.
     */
    public PurchaseInfo(final @NonNull String sku, final @NonNull String token, final int purchaseTime) throws IllegalArgumentException {
      if ((sku == null || sku.length() == 0) || (token == null || token.length() == 0) || (purchaseTime < 0))
        throw new IllegalArgumentException("Wrong parameter found");

      this.sku = sku;
      this.token = token;
      this.purchaseTime = purchaseTime;

      Calendar c = Calendar.getInstance();
      // Seconds back to milliseconds for the Calendar.
      c.setTimeInMillis(purchaseTime*1000L);

      // Get expire time
      if (sku.contains("monthly"))
        c.add(Calendar.DAY_OF_YEAR, 30);
      else if (sku.contains("yearly"))
        c.add(Calendar.DAY_OF_YEAR, 365);
      else
        throw new IllegalArgumentException("Unsupported sku found");

      // Days are added in the default time zone, so a monthly sku bought at 1,000,000 seconds
      // expires at 3,592,000, plus or minus an hour if a clock change falls in between.
      this.expireTime = (int)(c.getTimeInMillis()/1000L);
    }

    /**
     * Used when loading stored entries; the expiry must be later than the purchase time.
     */
    public PurchaseInfo(final @NonNull String sku, final @NonNull String token, final int purchaseTime, final int expireTime) throws IllegalArgumentException {
      if ((sku == null || sku.length() == 0) || (token == null || token.length() == 0) || (purchaseTime < 0) || (expireTime <= purchaseTime))
        throw new IllegalArgumentException("Wrong parameter found");

      this.sku = sku;
      this.token = token;
      this.purchaseTime = purchaseTime;
      this.expireTime = expireTime;
    }
  }

  public boolean hasPurchasesPulledOnce() {
    // Also true while nothing is bound, so callers waiting for a first pull do not wait when there
    // is no binding.
    return aPurchasesPulledOnce || (aBindingCount == 0);
  }

  /**************************************************************************************************
   *
   * Cross Device Coupons
   *
   **************************************************************************************************/

  public void getCrossDeviceCoupons(final @Nullable OnPurchaseFinishedListener listener) {
    // Uses only the first stored purchase. With purchases, the lookup is queued and the listener
    // hears back later, or not at all if not connected; without any, the coupon is cleared and the
    // listener is told at once on this thread.
    if (aPurchasedNG.size() > 0) {
      final CrossDeviceCouponData data = new CrossDeviceCouponData();
      data.inListener = listener;
      data.inToken = aPurchasedNG.get(0).token;
      data.inExpireTime = aPurchasedNG.get(0).expireTime;

      sendToBackground(MSG_GET_CROSS_DEVICE_COUPON, data);
    } else {
      aCrossDeviceCoupon = null;
      if (listener != null)
        listener.onCrossDeviceCouponFinished(aCrossDeviceCoupon);
    }
  }

  /**
   * Runs on the background looper: posts one form field "data" holding a JSON object with token,
   * expiry and checksum. A task failure posts the task's message or a fixed default; a thrown
   * exception is only printed, so no result is posted and the listener is never called.
   */
  private void handleGetCrossDeviceCoupon(final @NonNull Message msg) {
    Log.d(this, ".handleGetCrossDeviceCoupon(...)");
    final CrossDeviceCouponData data = (CrossDeviceCouponData)msg.obj;
    final HttpClient client = HttpClient.acquire(aContext);

    try {
      final PaymentTaskCrossDeviceCoupon taskData = new PaymentTaskCrossDeviceCoupon();
      // The checksum is computed by the task class over the token followed by a fixed suffix.
      final String sig = PaymentTaskCrossDeviceCoupon.getMD5Checksume(data.inToken + "SIGNATURE_SALT_PLACEHOLDER");
      final JSONObject o = new JSONObject(toMap("token", data.inToken,
                                                "expireTime", String.valueOf(data.inExpireTime),
                                                "sig", sig));

      HttpClient.execute(aContext, aUrlGetCrossDeviceCoupon, toMap("data", o.toString()), taskData, client, 10);

      if (taskData.getState().isFailure()) {
        data.outMessage = Helper.selectNotEmpty(taskData.getMessage(), "Es ist ein Fehler bei der Überprüfung aufgetreten");
        sendToForeground(MSG_GET_CROSS_DEVICE_COUPON_FAILURE, data);
      } else {
        data.outCoupon = taskData.getCoupon();
        // "state":false from the server is no failure of the task but leaves no coupon: then there
        // is nothing to date, and the success handler clears the coupon and tells the listener.
        if (data.outCoupon != null)
          data.outCoupon.setExpireTime(data.inExpireTime);
        sendToForeground(MSG_GET_CROSS_DEVICE_COUPON_SUCCESS, data);
      }
    } catch (Throwable t) {
      t.printStackTrace();
    } finally {
      // Releases the client acquired above, on every path.
      HttpClient.release();
    }
  }

  /**
   * Runs on the main looper; replaces the stored coupon, tells the requesting listener if any,
   * then all registered listeners.
   */
  private void handleGetCrossDeviceCouponSuccess(final @NonNull Message msg) {
    Log.d(this, ".handleGetCrossDeviceCouponSuccess(...)");
    final CrossDeviceCouponData data = (CrossDeviceCouponData)msg.obj;

    if (data.outCoupon != null)
      aCrossDeviceCoupon = data.outCoupon;
    else
      aCrossDeviceCoupon = null;

    // callback to listener if set
    if (data.inListener != null)
      data.inListener.onCrossDeviceCouponFinished(aCrossDeviceCoupon);

    // notify all listeners
    fireOnPurchasesUpdated();
  }

  private void handleGetCrossDeviceCouponFailure(final @NonNull Message msg) {
    Log.d(this, ".handleGetCrossDeviceCouponFailed(...)");
    final CrossDeviceCouponData data = (CrossDeviceCouponData)msg.obj;

    // The listener gets a fixed message; the message prepared in the background is not used here.
    if (data.inListener != null) data.inListener.onCrossDeviceCouponFailed("Es ist ein Fehler bei der Überprüfung aufgetreten");
  }

  /**
   * Carries the token and expiry from the first purchase to the background, and the coupon or
   * failure message back.
   */
  private static class CrossDeviceCouponData {
    String inToken;
    int inExpireTime;
    OnPurchaseFinishedListener inListener;
    CrossDeviceCoupon outCoupon;
    String outMessage;
  }

  /**
   * Pairs arguments as key, value; an odd count returns null, and a repeated key keeps the later
   * value, e.g. ("a","1","a","2") maps a to 2.
   */
  public static Map<String, String> toMap(final @NonNull String... keysAndValues) {
    if ((keysAndValues.length % 2) != 0) return null;
    final HashMap<String, String> map = new HashMap<String, String>();

    for (int i = 0; i < keysAndValues.length; i += 2)
      map.put(keysAndValues[i], keysAndValues[i+1]);

    return map;
  }

  /**
   * Null until a lookup returns a coupon, and again after one returns none.
   */
  public final CrossDeviceCoupon getCrossDeviceCoupon() {
    return aCrossDeviceCoupon;
  }

}
