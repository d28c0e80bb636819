// Stand-in for the ad network SDK (AATKit banners) behind AdsFactory: each placement configured with "add_apptr_size" gets a plain "Anzeige" box.
package de.evlator.gong.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class PlaceholderAdsProvider extends AdsProvider {

    private static final Pattern SIZE = Pattern.compile("(\\d+)\\s*[xX]\\s*(\\d+)");

    private static PlaceholderAdsProvider sInstance = null;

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
     * @return the banner height in dp from a size like "320x50" (50 when the size names none), or
     * null when the placement has no "add_apptr_size"
     */
    @Override
    protected Object parseViewData(@NonNull JSONObject... data) {
        final String size = getInheritString(AdsFactory.PROP_ADS_ADD_APPTR_SIZE, data);
        if (size == null) return null;
        final Matcher m = SIZE.matcher(size);
        return m.find() ? Integer.parseInt(m.group(2)) : 50;
    }

    @Override
    protected View createView(@NonNull Context context, int placementId, @NonNull Object data, @Nullable AdsExtraData extraData) {
        final TextView result = new TextView(context);
        result.setText("Anzeige");
        result.setGravity(Gravity.CENTER);
        result.setTextColor(Color.DKGRAY);
        result.setBackgroundColor(Color.LTGRAY);
        result.setMinHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (Integer) data, context.getResources().getDisplayMetrics()));
        return result;
    }
}
