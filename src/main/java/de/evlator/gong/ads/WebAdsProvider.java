/*
 * Provides ads as web pages. A single provider instance is registered with AdsFactory. Each view
 * it creates is a transparent web view without scrollbars, loading the given URL with the
 * placement id appended. The web view blanks itself when it leaves the window and is destroyed
 * shortly after.
 */
package de.evlator.gong.ads;

import android.content.Context;
import android.net.Uri;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.util.Log;
import android.view.View;

import de.evlator.util.Helper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class WebAdsProvider extends AdsProvider {

    private static WebAdsProvider sInstance = null;


    private WebAdsProvider() {
        super();
    }

    public static void registerProvider() {
        // Double-checked creation keeps one instance, but registration with AdsFactory happens on
        // every call, not only the first.
        if (sInstance == null) {
            synchronized (WebAdsProvider.class) {
                if (sInstance == null) {
                    sInstance = new WebAdsProvider();
                }
            }
        }
        AdsFactory.registerProvider(sInstance);
    }

    @Override
    protected View createView(@NonNull Context context, int placementId, @NonNull Object data, @Nullable AdsExtraData extraData) {
        // data is cast to String, so the data handed in must be a URL string. Example: placement 3
        // yields the same URL with pos=3 appended as a query parameter.
        @SuppressWarnings("UnnecessaryLocalVariable")
        String url = (String) data;
        Uri.Builder builder = Uri.parse(url).buildUpon();
        HashMap<String, String> additional = new HashMap<>();

        additional.put("pos", Integer.toString(placementId));

        for (Map.Entry<String, String> entry : additional.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }

        WebView result = null;

        try {
            result = new WebView(context);
            result.loadUrl(builder.toString());
        } catch (Throwable e) {
            // Any failure while creating the view or starting the load is logged and turns into a
            // null view.
            Log.e("WebView", "exception caught while create the webview", e);
            result = null;
        }
        return result;
    }

    @Override
    protected Object parseViewData(@NonNull JSONObject[] oo) {
        return Helper.selectNotEmpty(getInheritString("l", oo));
    }


    private static class WebView extends de.evlator.gong.ui.WebView {

        public WebView(Context context) {
            super(context);

            // 0 is a fully transparent color, so whatever lies behind the ad shows through.
            setBackgroundColor(0);
            setHorizontalScrollBarEnabled(false);
            setVerticalScrollBarEnabled(false);
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            // The page is first replaced by a blank one, then destroy runs 250 ms later from the
            // view's message queue; errors from destroy are only logged.
            loadUrl("about:blank");
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        destroy();
                    } catch (Throwable e) {
                        Log.e("WebView", "exception caught while destroy the webview", e);
                    }
                }
            }, 250);
        }
    }
}
