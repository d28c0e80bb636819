package de.evlator.gong.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import de.evlator.app.ContextProvider;
import de.evlator.gong.model.CrossDeviceCoupon;
import de.evlator.gong.model.PaymentContext;
import de.evlator.gong.model.PaymentVault;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.gong.model.session.SessionHandler;
import de.evlator.graphics.BitmapCache;
import de.evlator.iol.IOLSession;
import de.evlator.util.Log;

/**
 * The application object. It owns the session and its handler, the bitmap cache and the
 * tracking switch, knows the activity in front, and answers the subscription questions from the
 * billing path ({@link PaymentVault}). Tracking only logs.
 */
public abstract class AbstractApplication extends Application {

    private static final String PREFS = "application";
    private static final String PREF_TRACKING_ENABLED = "trackingEnabled";

    /** Smallest screen width (dp) from which the app runs its tablet layout. */
    private static final int TABLET_MIN_SMALLEST_WIDTH_DP = 600;

    private static AbstractApplication sInstance;
    private static BitmapCache sBitmapCache;

    private AbstractSession aSession;
    private SessionHandler aSessionHandler;

    private Activity aActivity;
    private int aStartedActivities;
    private boolean aStarted;

    public static AbstractApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        ContextProvider.init(this);

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                aStartedActivities++;
            }

            @Override
            public void onActivityResumed(Activity activity) {
                aActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (aActivity == activity) aActivity = null;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (aStartedActivities > 0) aStartedActivities--;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (aActivity == activity) aActivity = null;
            }
        });

        IOLSession.setTrackingEnabled(isTrackingEnabled(this));

        aSession = createSession();
        aSessionHandler = new SessionHandler(aSession);
    }

    /**
     * The session of this app (a subclass of AbstractSession); called once from onCreate.
     */
    protected abstract AbstractSession createSession();

    private static AbstractApplication from(final Context context) {
        final Context app = context != null ? context.getApplicationContext() : null;

        return app instanceof AbstractApplication ? (AbstractApplication) app : sInstance;
    }

    // ========================= session ==========================

    public static AbstractSession getSession(final Context context) {
        return from(context).aSession;
    }

    public static SessionHandler getSessionHandler(final Context context) {
        return from(context).aSessionHandler;
    }

    /**
     * The activity in front (resumed), or null while the app is in the background or between two
     * activities.
     */
    public Activity getActivity() {
        return aActivity;
    }

    /**
     * Whether an activity of the app is started (visible).
     */
    boolean hasStartedActivities() {
        return aStartedActivities > 0;
    }

    /**
     * True until the splash has loaded the app data in this process: screens reached another way
     * (a link, a restored task) have to go through the splash first.
     */
    public boolean needsRestart() {
        return !aStarted;
    }

    /**
     * Called by the splash once the app data are loaded.
     */
    void setStarted() {
        aStarted = true;
    }

    // ========================= device ===========================

    public static boolean isTabletApp(final Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= TABLET_MIN_SMALLEST_WIDTH_DP;
    }

    public boolean isTabletApp() {
        return isTabletApp(this);
    }

    public static synchronized BitmapCache getBitmapCache(final Context context) {
        if (sBitmapCache == null) sBitmapCache = new BitmapCache(context.getApplicationContext());
        return sBitmapCache;
    }

    /**
     * The version name of the app, or "" if unknown.
     */
    public static String getAppVersion(final Context context) {
        try {
            final PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName != null ? info.versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(AbstractApplication.class, e);
            return "";
        }
    }

    /**
     * "&lt;app name&gt; &lt;version&gt;", e.g. the subject of mails from the app.
     */
    public static String getAppNameAndVersion(final Context context) {
        final CharSequence name = context.getApplicationInfo().loadLabel(context.getPackageManager());
        final String version = getAppVersion(context);

        return version.length() > 0 ? name + " " + version : name.toString();
    }

    // ========================= tracking =========================

    /**
     * Whether the user allows tracking (default true).
     */
    protected static boolean isTrackingEnabled(final Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(PREF_TRACKING_ENABLED, true);
    }

    /**
     * Switches tracking on or off and keeps the choice. Returns whether the setting changed.
     */
    public static boolean setTrackingEnabled(final Context context, final boolean enabled) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        if (prefs.getBoolean(PREF_TRACKING_ENABLED, true) == enabled) return false;
        prefs.edit().putBoolean(PREF_TRACKING_ENABLED, enabled).apply();
        IOLSession.setTrackingEnabled(enabled);
        Log.d(AbstractApplication.class, "tracking " + (enabled ? "enabled" : "disabled"));
        return true;
    }

    /**
     * Reports a page view (only logged). pHint may carry extra information about the page.
     */
    public static void trackPageView(final Context context, final String page, final String hint) {
        if (page == null || !isTrackingEnabled(context)) return;
        Log.d("Tracking", "page view: " + page + (hint != null ? " (" + hint + ")" : ""));
    }

    /**
     * Reports a campaign (the URL a user came by) with the action it led to (only logged).
     */
    public static void trackCampaignData(final Context context, final String url, final String action) {
        if (!isTrackingEnabled(context)) return;
        Log.d("Tracking", "campaign: " + action + " <- " + url);
    }

    // ========================= subscription =====================

    /**
     * Asks the server again for the cross-device coupon of the purchase; the answer goes to the
     * callback (and, through the billing hub, to the purchase listeners).
     */
    public void refreshCrossDeviceToken(final PaymentContext.OnPurchaseFinishedListener callback) {
        final PaymentContext context = PaymentVault.INSTANCE.getPaymentContext();

        if (context != null) context.getCrossDeviceCoupons(callback);
        else if (callback != null) callback.onCrossDeviceCouponFailed("Bezahlservice l\u00e4uft momentan nicht.");
    }

    public CrossDeviceCoupon getCrossDeviceCoupon() {
        final PaymentContext context = PaymentVault.INSTANCE.getPaymentContext();

        return context != null ? context.getCrossDeviceCoupon() : null;
    }

    public boolean hasSubscriptionSupport() {
        return hasPaymentSubscriptionSupport() || hasCouponSubscriptionSupport();
    }

    /**
     * Whether the shop's billing service is connected, so a subscription can be bought.
     */
    public boolean hasPaymentSubscriptionSupport() {
        final PaymentContext context = PaymentVault.INSTANCE.getPaymentContext();

        return context != null && context.isReady();
    }

    /**
     * Coupons are redeemed on the server (CouponProgressActivity); the session keeps no coupon
     * state, so no coupon subscription is known on the device.
     */
    public boolean hasCouponSubscriptionSupport() {
        return false;
    }

    public boolean hasSubscription() {
        return hasPaymentSubscription() || hasOldPaymentSubscription() || hasCouponSubscription();
    }

    /**
     * The current one-month subscription is bought and not expired.
     */
    public boolean hasPaymentSubscription() {
        return isPurchasedAndValid(PaymentVault.SKU_SUBSCRIPTION_1_MONTH);
    }

    /**
     * Another (earlier) subscription product is bought and not expired.
     */
    public boolean hasOldPaymentSubscription() {
        final PaymentContext context = PaymentVault.INSTANCE.getPaymentContext();

        if (context != null) {
            for (String sku : context.getPurchased()) {
                if (!PaymentVault.SKU_SUBSCRIPTION_1_MONTH.equals(sku) && isPurchasedAndValid(sku)) return true;
            }
        }
        return false;
    }

    public boolean hasCouponSubscription() {
        return false;
    }

    private static boolean isPurchasedAndValid(final String sku) {
        final PaymentContext context = PaymentVault.INSTANCE.getPaymentContext();

        return context != null && context.isPurchased(sku) && context.getExpireTime(sku) > System.currentTimeMillis() / 1000L;
    }
}
