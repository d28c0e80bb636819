/*
 * Keeps one native ad's content in final fields that are set once by the constructor and never
 * reassigned. Any of the six values may be null, and a null is stored and returned as it is. An
 * IGamNativeAdView gets the whole object through setNativeAdData and reads each value back with
 * the matching getter.
 */
package de.evlator.ads;

import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;

/**
 * The content of one native ad: texts, image and icon URLs and an optional badge drawable, as a
 * native ad view shows them.
 */
public class GamNativeAdData {

    private final String aTitle;
    private final String aDescription;
    private final String aCallToActionString;
    private final String aImageUrl;
    private final String aIconUrl;
    /**
     * The caller's drawable is stored as it is, not copied, so any change to that drawable object
     * shows wherever this data is used.
     */
    private final Drawable aBatchIconDrawable;

    public GamNativeAdData(@Nullable String title, @Nullable String description, @Nullable String callToAction,
                           @Nullable String imageUrl, @Nullable String iconUrl, @Nullable Drawable batchIcon) {
        aTitle = title;
        aDescription = description;
        aCallToActionString = callToAction;
        aImageUrl = imageUrl;
        aIconUrl = iconUrl;
        aBatchIconDrawable = batchIcon;
    }

    @Nullable
    public String getTitle() {
        return aTitle;
    }

    @Nullable
    public String getDescription() {
        return aDescription;
    }

    @Nullable
    public String getCallToActionString() {
        return aCallToActionString;
    }

    @Nullable
    public String getImageUrl() {
        return aImageUrl;
    }

    @Nullable
    public String getIconUrl() {
        return aIconUrl;
    }

    @Nullable
    public Drawable getBatchIconDrawable() {
        return aBatchIconDrawable;
    }
}
