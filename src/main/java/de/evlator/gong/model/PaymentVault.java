package de.evlator.gong.model;

import android.app.Activity;
import android.content.Context;
import android.os.HandlerThread;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.evlator.libPayment.googlePlay.model.IPurchaseActionListener;

import java.util.ArrayList;

/**
 * The app's billing hub over PaymentContext (the in-app billing service of the shop app): it owns
 * the one PaymentContext, starts purchases and fans its events out to the registered
 * IPurchaseActionListeners. Started activities register in onStart and leave in onStop.
 */
public final class PaymentVault implements PaymentContext.IPaymentContextListener {

    public static final PaymentVault INSTANCE = new PaymentVault();

    /**
     * The one-month ad-free subscription. PaymentContext takes only SKUs whose name says "monthly"
     * or "yearly" (it computes the expiry from it).
     */
    public static final String SKU_SUBSCRIPTION_1_MONTH = "tvdigital_werbefrei_monthly";

    private static final int REQUEST_CODE_PURCHASE = 0x3A1;

    /**
     * The app's public licence key (X.509, base64). Purchase data the billing service hands over is
     * only taken when its signature verifies against it.
     */
    private static final String LICENSE_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCasgaxytyx6lbRMw8QMOUSA+vkq+Nui/gKL06SOvqG97S4Z8C7sW3lKadak27kINd/9aLl3bo6CT+XYju10NNACJUrk5fdykyrf71HpfLmKt4vkPu8wy0tmeSTx5NQRPfXmzK9/B+c7D+EtmHCB7BlTr8aDjrJAu0uV3Z6zFIGnQIDAQAB";

    private PaymentContext aPaymentContext;

    private final ArrayList<IPurchaseActionListener> aListeners = new ArrayList<IPurchaseActionListener>();

    private PaymentVault() {
    }

    /**
     * Creates the PaymentContext once (its background work runs on an own thread) and binds the
     * billing service, which pulls the purchases.
     *
     * @param urlGetCrossDeviceCoupon where the cross-device coupon of a purchase is asked for
     */
    public synchronized PaymentContext init(final @NonNull Context context, final @NonNull String urlGetCrossDeviceCoupon) {
        if (aPaymentContext == null) {
            final HandlerThread thread = new HandlerThread("PaymentVault");
            thread.start();

            aPaymentContext = new PaymentContext(context, Base64.decode(LICENSE_KEY, Base64.DEFAULT), thread.getLooper(), urlGetCrossDeviceCoupon);
            aPaymentContext.addPaymentContextListener(this);
            aPaymentContext.bind();
        }
        return aPaymentContext;
    }

    /**
     * @return the PaymentContext, or null before init
     */
    @Nullable
    public synchronized PaymentContext getPaymentContext() {
        return aPaymentContext;
    }

    /**
     * Starts the purchase of a subscription. The outcome goes to the registered listeners and to
     * the given one (once, if it is registered too).
     *
     * @return if the shop's purchase screen has been started
     */
    public boolean startPurchaseSubscription(final @NonNull Activity activity, final @NonNull String sku,
                                             final @Nullable IPurchaseActionListener listener) {
        final PurchaseCallback callback = new PurchaseCallback(sku, listener);
        final PaymentContext context = getPaymentContext();

        if (context == null) {
            callback.onPurchaseFailed("Bezahlservice läuft momentan nicht.");
            return false;
        }
        return context.startPurchaseSubscription(activity, sku, REQUEST_CODE_PURCHASE, callback, null);
    }

    public void addPurchaseActionListener(final @NonNull IPurchaseActionListener listener) {
        synchronized (aListeners) {
            if (!aListeners.contains(listener)) aListeners.add(listener);
        }
    }

    public void removePurchaseActionListener(final @NonNull IPurchaseActionListener listener) {
        synchronized (aListeners) {
            aListeners.remove(listener);
        }
    }

    /**
     * The registered listeners, plus the extra one if it is not among them.
     */
    private IPurchaseActionListener[] getListeners(final @Nullable IPurchaseActionListener extra) {
        synchronized (aListeners) {
            final ArrayList<IPurchaseActionListener> result = new ArrayList<IPurchaseActionListener>(aListeners);
            if (extra != null && !result.contains(extra)) result.add(extra);
            return result.toArray(new IPurchaseActionListener[result.size()]);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    // PaymentContext.IPaymentContextListener
    ///////////////////////////////////////////////////////////////////////////////
    @Override
    public void onPurchasesUpdated(final @NonNull PaymentContext context) {
        for (IPurchaseActionListener listener : getListeners(null))
            listener.onPurchasesUpdated();
    }

    /**
     * The query of the purchases is over without a result; the known purchases stay.
     */
    @Override
    public void onFetchingPurchasesFailed(final @NonNull PaymentContext context, final @Nullable String message) {
        for (IPurchaseActionListener listener : getListeners(null))
            listener.onQueryPurchasesDone();
    }

    /**
     * Passes the outcome of one purchase on to the listeners.
     */
    private final class PurchaseCallback implements PaymentContext.OnPurchaseFinishedListener {
        private final String aSku;
        private final IPurchaseActionListener aListener;

        private PurchaseCallback(final @NonNull String sku, final @Nullable IPurchaseActionListener listener) {
            aSku = sku;
            aListener = listener;
        }

        @Override
        public void onPurchaseFinished(final @NonNull String extra, final @NonNull String orderId, final @NonNull String token) {
            for (IPurchaseActionListener listener : getListeners(aListener))
                listener.onPurchaseFinished(orderId, aSku, token, orderId, extra);
        }

        @Override
        public void onPurchaseFailed(final @NonNull String message) {
            for (IPurchaseActionListener listener : getListeners(aListener))
                listener.onPurchaseFailed(message);
        }

        @Override
        public void onPurchaseAborted() {
            for (IPurchaseActionListener listener : getListeners(aListener))
                listener.onPurchaseAbort();
        }

        @Override
        public void onPurchaseAlreadyOwned() {
            for (IPurchaseActionListener listener : getListeners(aListener))
                listener.onPurchaseAlreadyOwned();
        }

        @Override
        public void onCrossDeviceCouponFailed(final @NonNull String message) {
            for (IPurchaseActionListener listener : getListeners(aListener))
                listener.onCrossDeviceCouponFailed(message);
        }

        @Override
        public void onCrossDeviceCouponFinished(final CrossDeviceCoupon coupon) {
            for (IPurchaseActionListener listener : getListeners(aListener))
                listener.onCrossDeviceCouponFinished(coupon);
        }
    }
}
