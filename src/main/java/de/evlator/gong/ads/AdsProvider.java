/*
 * Base class for ad providers: subclasses override the hooks, which here do nothing or return
 * null, to parse JSON configuration, create banner views, and trigger, show or revoke
 * interstitials. Static helpers read typed values from JSON, and the getInherit variants scan
 * several objects in order so later ones override earlier ones. Lifecycle callbacks run on the
 * main thread and record the Application of the first activity seen, which triggers
 * onApplicationInitialized. The fallback methods pass a view's container data, or interstitial
 * data, back to AdsFactory.
 */
package de.evlator.gong.ads;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import androidx.annotation.CallSuper;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import org.json.JSONObject;

public abstract class AdsProvider {

    /**
     * Depth-first search that checks the view itself before its children and returns the first
     * match, or null when none matches.
     */
    static <T> T findViewByClass(View aView, @NonNull Class<T> aClass) {
        T result = null;
        if (aClass.isInstance(aView)) result = aClass.cast(aView);
        else if (aView instanceof ViewGroup) {
            final int max = ((ViewGroup) aView).getChildCount();
            for (int i = 0; i < max; i++) {
                result = findViewByClass(((ViewGroup) aView).getChildAt(i), aClass);
                if (result != null) break;
            }
        }
        return result;
    }

    static String getIdentityFromView(View aView) {
        return aView != null ? Integer.toHexString(System.identityHashCode(aView)) : "NO VIEW";
    }

    protected static boolean getInheritBoolean(String key, boolean defValue,
                                               JSONObject... values) {
        // Later objects override earlier ones; null objects and objects without the key are
        // skipped, and a value optBoolean cannot read keeps the previous result. Example:
        // {"a":true} then {"a":"0"} gives false.
        boolean result = defValue;
        for (JSONObject value : values) {
            if (value == null || !value.has(key))
                continue;
            result = optBoolean(value, key, result);
        }
        return result;
    }

    /**
     * Accepts booleans, the strings true or false in any case, integer strings and numbers, where
     * non-zero means true. Numbers are truncated first, so 0.5 is false; anything else, such as
     * "yes" or JSON null, returns the fallback.
     */
    public static boolean optBoolean(JSONObject json, final String key, boolean fallback) {
        if (json.has(key)) {
            final Object value = json.opt(key);
            if (value instanceof Boolean) {
                return (Boolean) value;
            } else if (boolean.class.isInstance(value)) {
                return boolean.class.cast(value);
            } else if (value instanceof String) {
                if (((String) value).equalsIgnoreCase(Boolean.FALSE.toString())) {
                    return false;
                } else if (((String) value).equalsIgnoreCase(Boolean.TRUE.toString())) {
                    return true;
                } else try {
                    return Integer.parseInt((String) value) != 0;
                } catch (NumberFormatException ignored) {
                    // do nothing
                }
            } else if (value instanceof Number) {
                return ((Number) value).intValue() != 0;
            }
        }
        return fallback;
    }

    /**
     * Unlike the int and boolean variants, a later object whose value is empty or JSON null resets
     * the result to null instead of keeping the earlier value.
     */
    @Nullable
    protected static String getInheritString(String key, JSONObject... values) {
        String result = null;
        for (JSONObject value : values) {
            if (value == null || !value.has(key))
                continue;
            result = optString(value, key);
        }
        return result;
    }

    /**
     * A later value that cannot be parsed keeps the earlier result, e.g. 5 then "abc" gives 5.
     */
    protected static int getInheritInt(String key, int defValue, JSONObject... values) {
        int result = defValue;
        for (JSONObject value : values) {
            if (value == null || !value.has(key))
                continue;
            result = optInt(value, key, result);
        }
        return result;
    }

    /**
     * Empty strings and JSON null give null; other values use toString, so 42 gives "42". Results
     * are interned, so equal strings share one instance.
     */
    @Nullable
    protected static String optString(@NonNull JSONObject json, @NonNull final String key) {
        if (json.has(key)) {
            final Object obj = json.opt(key);
            if (obj instanceof String)
                return ((String) obj).length() == 0 ? null : ((String) obj).intern();

            if (obj != null && obj != JSONObject.NULL) {
                final String result = obj.toString();
                return result.length() > 0 ? result.intern() : null;
            }
        }

        return null;
    }

    /**
     * Strings must parse as whole integers, so "1.5" gives the fallback, while other numbers are
     * truncated, so 3.9 gives 3.
     */
    protected static int optInt(@NonNull JSONObject json, @NonNull final String key, final int fallback) {
        int result = fallback;
        if (json.has(key)) {
            Object obj = json.opt(key);
            if (obj != null && obj != JSONObject.NULL) {
                if (obj instanceof String) {
                    try {
                        result = Integer.parseInt((String) obj);
                    } catch (NumberFormatException e) {
                        // do nothing, return fallback
                    }
                } else if (int.class.isAssignableFrom(obj.getClass())) {
                    result = int.class.cast(obj);
                } else if (Integer.class.isAssignableFrom(obj.getClass())) {
                    result = Integer.class.cast(obj);
                } else if (obj instanceof Number) {
                    result = ((Number) obj).intValue();
                }
            }
        }

        return result;
    }

    protected static void setSoftwareLayer(@NonNull View aTarget) {
        // Below API 11 nothing happens; the call sits in a separate method annotated for API 11.
        if (Build.VERSION.SDK_INT >= 11) setSoftwareLayer_Honeycomb(aTarget);
    }

    @TargetApi(11)
    private static void setSoftwareLayer_Honeycomb(@NonNull View aTarget) {
        aTarget.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    private Application aApplication;

    protected AdsProvider() {

    }

    @Nullable
    protected final Application getApplication() {
        return aApplication;
    }

    @MainThread
    final void setApplication(@NonNull Application aApplication) {
        // Only a different Application triggers onApplicationInitialized, so repeated calls with
        // the same one do nothing.
        if (this.aApplication != aApplication) {
            this.aApplication = aApplication;
            onApplicationInitialized(aApplication);
        }
    }

    @CallSuper
    @MainThread
    protected void onApplicationInitialized(@NonNull Application aApplication) {
    }

    /**
     * Each of these four hooks records the activity's Application when none is set yet; overrides
     * must call super to keep that.
     */
    @CallSuper
    @MainThread
    protected void onActivityStarted(@NonNull Activity aActivity) {
        if (aApplication == null)
            setApplication(aActivity.getApplication());
    }

    @CallSuper
    @MainThread
    protected void onActivityPaused(@NonNull Activity aActivity) {
        if (aApplication == null)
            setApplication(aActivity.getApplication());
    }

    @CallSuper
    @MainThread
    protected void onActivityResumed(@NonNull Activity aActivity) {
        if (aApplication == null)
            setApplication(aActivity.getApplication());
    }

    @CallSuper
    @MainThread
    protected void onActivityStopped(@NonNull Activity aActivity) {
        if (aApplication == null)
            setApplication(aActivity.getApplication());
    }

    @CallSuper
    @MainThread
    protected void onLastActivityStopped(@NonNull Activity aActivity) {
    }

    protected void initialize(@NonNull Context context) {
    }

    @MainThread
    protected void regenerate() {
    }

    @MainThread
    @Nullable
    protected View createView(@NonNull Context aContext, int aId, @NonNull Object aData, @Nullable final AdsExtraData extraData) {
        return null;
    }

    @MainThread
    protected Object triggerInterstitial(@NonNull Context aContext, @NonNull Object aData) {
        return null;
    }

    protected void showInterstitial(@NonNull Context aContext, @NonNull Object aInterstitial) {
    }

    @MainThread
    protected void revokeInterstitial(@NonNull Context aContext, @NonNull Object aInterstitial) {
    }

    protected void parseGeneralData(@NonNull JSONObject aData) {
    }

    protected Object parseViewData(@NonNull JSONObject... aData) {
        return null;
    }

    protected Object parseInterstitialData(@NonNull JSONObject... aData) {
        return null;
    }

    /**
     * Does nothing unless the view's parent is an AdsContainer. The container's stored placement,
     * position, flags, shared context and extra data, its AdsSharedView parent if it has one, and
     * the container itself go to AdsFactory.createView.
     */
    protected final void fallbackView(@NonNull View aView) {
        if (aView.getParent() instanceof AdsContainer) {
            final AdsContainer adsContainer = (AdsContainer) aView.getParent();
            AdsFactory.createView(adsContainer.getContext(), adsContainer.placement,
                    adsContainer.position, adsContainer.flags,
                    adsContainer.sharedContext,
                    adsContainer.extraData,
                    adsContainer.getParent() instanceof AdsSharedView ?
                            (AdsSharedView) adsContainer.getParent() : null,
                    adsContainer);
        }
    }

    protected final void fallbackInterstitial(@NonNull Context aContext, @NonNull Object aData) {
        AdsFactory.interstitialFallback(aContext, aData);
    }
    protected void onPauseAd(@NonNull View aView) {
    }

    protected void onResumeAd(@NonNull View aView) {
    }

    protected void onDestroyAd(@NonNull View aView) {
    }

    @NonNull
    protected final List<AdsContainer> getViewsForActivity(@NonNull Activity aActivity) {
        return AdsFactory.getProviderViewsForActivity(aActivity, this);
    }

}
