/*
 * Holds the targeting data that goes with an ad: category and genre, keywords, a banner name, and
 * flags for detach suppression, parallax and forced reload. Static factories fill only the fields
 * they need and leave the rest null or false. The Settings holder lets callers set many values on
 * one object and copy them into a new instance. The banner name is composed by buildName from a
 * view type code, a placement number and an optional suffix.
 */
package de.evlator.gong.ads;

import androidx.annotation.Nullable;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdsExtraData {
    private AdsExtraData(String aCategory, String aGenre) {
        genre = aGenre;
        category = aCategory;
    }

    public String category;
    public String genre;
    public String name;
    public List<String> keywords;
    public boolean suppressDetach = false;
    public List<String> keywordsGAM;
    public String pageIdentifier;
    public boolean parallaxFeatureEnabled;
    public boolean forceReload;

    /**
     * Takes a snapshot of the settings, so one settings object can be changed and used again for
     * the next ad (e.g. another position). The name is built as in forAddApptr from view type,
     * position and name extra.
     */
    public AdsExtraData(Companion.Settings settings) {
        // Category and genre stay null here. The keyword lists are stored as the same references,
        // so later changes to a list's contents show up in this instance; only a list replaced
        // through a setter leaves it unaffected.
        suppressDetach = settings.aSuppressDetach;
        keywords = settings.aKeywordsDefault;
        keywordsGAM = settings.aKeywordsGAM;
        pageIdentifier = settings.aPageIdentifier;
        parallaxFeatureEnabled = settings.aParallaxFeatureEnabled;
        forceReload = settings.aForceReload;
        name = buildName(settings.aViewType, settings.aPosition, settings.aNameExtra);
    }

    /**
     * Holder of the settings for a new AdsExtraData; callers fill it through the setters.
     */
    public static class Companion {
        /**
         * Each setting is false, 0 or null until its setter is called; an unset view type of 0
         * makes buildName log an error and leave out the type part.
         */
        public static class Settings {
            private boolean aSuppressDetach;
            private int aViewType;
            private int aPosition;
            private String aNameExtra;
            private boolean aParallaxFeatureEnabled;
            private boolean aForceReload;
            private List<String> aKeywordsDefault;
            private List<String> aKeywordsGAM;
            private String aPageIdentifier;

            public void setSuppressDetach(boolean suppressDetach) {
                aSuppressDetach = suppressDetach;
            }

            public void setViewType(int viewType) {
                aViewType = viewType;
            }

            public void setPosition(int position) {
                aPosition = position;
            }

            public void setNameExtra(@Nullable String nameExtra) {
                aNameExtra = nameExtra;
            }

            public void setParallaxFeatureEnabled(boolean parallaxFeatureEnabled) {
                aParallaxFeatureEnabled = parallaxFeatureEnabled;
            }

            public void setForceReload(boolean forceReload) {
                aForceReload = forceReload;
            }

            public void setKeywordsDefault(@Nullable List<String> keywordsDefault) {
                aKeywordsDefault = keywordsDefault;
            }

            public void setKeywordsGAM(@Nullable List<String> keywordsGAM) {
                aKeywordsGAM = keywordsGAM;
            }

            public void setPageIdentifier(@Nullable String pageIdentifier) {
                aPageIdentifier = pageIdentifier;
            }
        }
    }

    @Nullable
    public static AdsExtraData fromKeywords(boolean suppressDetach, List<String> aKeywords) {
        return new AdsExtraData(suppressDetach, aKeywords);
    }

    @Nullable
    public static AdsExtraData fromCategoryAndGenre(@Nullable String aCategory, @Nullable String aGenre) {
        // Null only when both values are null or empty; one non-empty value is enough, e.g. ("",
        // "drama") gives an instance with an empty category and genre drama.
        return aCategory != null && aCategory.length() != 0 || aGenre != null && aGenre.length() != 0 ?
                new AdsExtraData(aCategory, aGenre) : null;
    }

    public static AdsExtraData forSuppressDetach(boolean suppressDetach) {
        return new AdsExtraData(suppressDetach);
    }

    /**
     * Sets only suppressDetach and name.
     */
    public static AdsExtraData forAddApptr(boolean suppressDetach, int type, int placement, @Nullable String addition) {
        return new AdsExtraData(suppressDetach, buildName(type, placement, addition));
    }

    /**
     * Example: type 4, placement 2 and addition "top" give "Banner_Details_2_top"; an unknown type
     * such as 9 logs an error and gives "Banner_2".
     */
    private static String buildName(int type, int placement, @Nullable String addition) {
        StringBuilder sb = new StringBuilder();
        sb.append("Banner");
        switch (type) {
            case 6:
                sb.append("_Overview");
                break;
            case 4:
                sb.append("_Details");
                break;
            case 5:
                sb.append("_Highlights");
                break;
            case 1:
                sb.append("_Program");
                break;
            case 3:
                sb.append("_TV-Planer");
                break;
            case 2:
                sb.append("_Search");
                break;
            default:
                Log.e("TAG", "Unknown view type found: " + type);
                break;
        }
        sb.append("_").append(placement);
        // A null or empty addition adds no trailing underscore.
        if (addition != null && addition.length() > 0)
            sb.append("_").append(addition);
        return sb.toString();
    }

    private AdsExtraData(boolean aSuppressDetach) {
        suppressDetach = aSuppressDetach;
    }

    private AdsExtraData(boolean aSuppressDetach, List<String> aKeywords) {
        keywords = aKeywords;
        suppressDetach = aSuppressDetach;
    }

    private AdsExtraData(boolean aSuppressDetach, String aName) {
        suppressDetach = aSuppressDetach;
        name = aName;
    }

    private Map<String, String> toMap(String... values) {
        Map<String, String> result = null;
        if (values.length % 2 == 0) {
            result = new HashMap<>();
            for (int i = 0; i < values.length; i += 2) {
                result.put(values[i], values[i + 1]);
            }
        }
        return result;
    }
}
