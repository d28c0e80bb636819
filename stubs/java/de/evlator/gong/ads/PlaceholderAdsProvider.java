// Stand-in for the ad network SDKs behind AdsFactory (AATKit, Google Ad Manager): a placement configured with
// "add_apptr_size" gets a plain "Anzeige" box; one with "native" gets that native ad (headline, body, image URL,
// call-to-action), shown through the app's listing view of its "kind" ("gam" or "apptr"); one with "custom"
// ({"id", "url"}) gets the ad that the custom ad factory the app handed over builds.
package de.evlator.gong.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.squareup.picasso.Picasso;

import de.evlator.ads.CustomAdSettings;
import de.evlator.ads.GamNativeAdData;
import de.evlator.ads.ICustomAdFactory;
import de.evlator.ads.IGamNativeAdView;
import de.lorvanix.tvdigital.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class PlaceholderAdsProvider extends AdsProvider {

    private static final Pattern SIZE = Pattern.compile("(\\d+)\\s*[xX]\\s*(\\d+)");

    private static PlaceholderAdsProvider sInstance = null;

    private static ICustomAdFactory sCustomAdFactory;

    private PlaceholderAdsProvider() {
        super();
    }

    public static synchronized void registerProvider() {
        if (sInstance == null) {
            sInstance = new PlaceholderAdsProvider();
        }
        AdsFactory.registerProvider(sInstance);
    }

    /**
     * The app's factory for its own (custom) ads, as the SDK is given it at the app's start.
     */
    public static void setCustomAdFactory(@Nullable ICustomAdFactory factory) {
        sCustomAdFactory = factory;
    }

    /**
     * @return the placement's native ad (a JSON object), its custom ad settings, or the banner height
     * in dp from a size like "320x50" (50 when the size names none); null when the placement has none
     */
    @Override
    protected Object parseViewData(@NonNull JSONObject... data) {
        final JSONObject placement = data[data.length - 1];
        if (placement.optJSONObject("native") != null) return placement.optJSONObject("native");
        final JSONObject custom = placement.optJSONObject("custom");
        if (custom != null) return new CustomAdSettings(custom.optString("id"), custom.optString("url"));
        final String size = getInheritString(AdsFactory.PROP_ADS_ADD_APPTR_SIZE, data);
        if (size == null) return null;
        final Matcher m = SIZE.matcher(size);
        return m.find() ? Integer.parseInt(m.group(2)) : 50;
    }

    @Override
    protected View createView(@NonNull Context context, int placementId, @NonNull Object data, @Nullable AdsExtraData extraData) {
        if (data instanceof CustomAdSettings) {
            return sCustomAdFactory != null ? sCustomAdFactory.createAd(context, (CustomAdSettings) data) : null;
        }
        if (data instanceof JSONObject) {
            return createNativeView(context, (JSONObject) data);
        }
        final TextView result = new TextView(context);
        result.setText("Anzeige");
        result.setGravity(Gravity.CENTER);
        result.setTextColor(Color.DKGRAY);
        result.setBackgroundColor(Color.LTGRAY);
        result.setMinHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (Integer) data, context.getResources().getDisplayMetrics()));
        return result;
    }

    private static View createNativeView(@NonNull Context context, @NonNull JSONObject ad) {
        final boolean gam = "gam".equals(ad.optString("kind"));
        final View view = LayoutInflater.from(context).inflate(gam ? R.layout.native_ad_listing_gam : R.layout.native_ad_listing_apptr, null, false);
        if (view instanceof IGamNativeAdView) {
            // Google Ad Manager hands the ad's content to the app's view
            ((IGamNativeAdView) view).setNativeAdData(new GamNativeAdData(ad.optString("headline"), ad.optString("body"),
                    ad.optString("cta"), ad.optString("image"), null, null));
        } else {
            // AATKit fills the views of the app's layout by their ids
            ((TextView) view.findViewById(R.id.title)).setText(ad.optString("headline"));
            ((TextView) view.findViewById(R.id.text_top)).setText(ad.optString("body"));
            ((TextView) view.findViewById(R.id.text_bottom)).setText(ad.optString("cta"));
            Picasso.get().load(ad.optString("image")).into((ImageView) view.findViewById(R.id.image));
        }
        return view;
    }
}
