package de.evlator.util;

import de.evlator.gong.ads.AdsExtraData;

/**
 * Entry point for the ad targeting settings that are passed along with a new ad view.
 */
public final class AdHelper {

    private AdHelper() {
    }

    /**
     * A new, empty settings object each time; the caller fills in view type, position and keywords.
     */
    public static AdsExtraData.Companion.Settings getAdsExtraDataSettings() {
        return new AdsExtraData.Companion.Settings();
    }
}
