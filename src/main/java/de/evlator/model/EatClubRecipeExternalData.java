package de.evlator.model;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

import java.util.List;

/**
 * An override for the recipe of one day, set in the app configuration per custom ad: it replaces
 * title, link and image of the recipe with that date.
 */
public class EatClubRecipeExternalData {

    private final String aDate;
    private final String aTitle;
    private final String aUrl;
    private final String aImageUrl;

    private EatClubRecipeExternalData(String date, String title, String url, String imageUrl) {
        aDate = date;
        aTitle = title;
        aUrl = url;
        aImageUrl = imageUrl;
    }

    /**
     * Reads {"date":"yyyy-MM-dd","title":…,"url":…,"imageUrl":…}.
     *
     * @return the override, or null without a date
     */
    @Nullable
    public static EatClubRecipeExternalData fromObject(@NonNull JSONObject object) {
        final String date = object.optString("date", null);
        if (TextUtils.isEmpty(date))
            return null;
        return new EatClubRecipeExternalData(date, object.optString("title", null),
                object.optString("url", null), object.optString("imageUrl", null));
    }

    /**
     * @return the first override for the date, or null
     */
    @Nullable
    public static EatClubRecipeExternalData getOverrideForDate(@NonNull String date, @NonNull List<EatClubRecipeExternalData> data) {
        for (EatClubRecipeExternalData item : data) {
            if (item != null && date.equals(item.aDate))
                return item;
        }
        return null;
    }

    @NonNull
    public String getDate() {
        return aDate;
    }

    @Nullable
    public String getTitle() {
        return aTitle;
    }

    @Nullable
    public String getUrl() {
        return aUrl;
    }

    @Nullable
    public String getImageUrl() {
        return aImageUrl;
    }
}
