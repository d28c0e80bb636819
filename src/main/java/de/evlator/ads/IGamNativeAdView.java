package de.evlator.ads;

import android.view.View;
import android.widget.Button;

import androidx.annotation.Nullable;

/**
 * A view that shows a native ad. The ad library hands it the ad's content and registers the
 * returned views for clicks and impressions.
 */
public interface IGamNativeAdView {

    void setNativeAdData(@Nullable GamNativeAdData data);

    void destroyAd();

    void resumeAd();

    void pauseAd();

    @Nullable
    Button getCallToActionViewForRegister();

    @Nullable
    View getBodyViewForRegister();

    @Nullable
    View getHeadlineViewForRegister();

    @Nullable
    View getImageViewForRegister();
}
