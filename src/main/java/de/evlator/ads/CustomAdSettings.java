package de.evlator.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Describes one custom ad: its id (the key its data is cached and configured by) and the URL its
 * data is loaded from.
 */
public class CustomAdSettings {

    private final String aAdId;
    private final String aDataUrl;

    public CustomAdSettings(@NonNull String adId, @Nullable String dataUrl) {
        aAdId = adId;
        aDataUrl = dataUrl;
    }

    @NonNull
    public String getAdId() {
        return aAdId;
    }

    @Nullable
    public String getDataUrl() {
        return aDataUrl;
    }
}
