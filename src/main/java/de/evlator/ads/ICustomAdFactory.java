package de.evlator.ads;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A factory for the app's own (custom) ads, e.g. a recipe carousel. It creates the ad view for the
 * given settings and follows the view's life cycle.
 */
public interface ICustomAdFactory {

    /**
     * @return the ad view, or null when the settings do not describe an ad this factory can build.
     */
    @Nullable
    View createAd(@NonNull Context ctx, @NonNull CustomAdSettings settings);

    void onRefresh(@NonNull Context ctx, @Nullable View adView);

    void onDestroy(@Nullable View adView);

    void onResume(@Nullable View adView);

    void onPause(@Nullable View adView);
}
