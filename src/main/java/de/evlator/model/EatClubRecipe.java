package de.evlator.model;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.evlator.jsonx.JsonReader;

import java.io.IOException;

/**
 * One recipe of the recipe carousel ad: id, title, link and the date it is meant for. The image URL
 * is built by the ad factory from the feed's image server and the id.
 */
public class EatClubRecipe {

    private String aId;
    private String aTitle;
    private String aUrl;
    private String aDate;
    private String aImageUrl;
    private String aImageServer;

    private EatClubRecipe() {
    }

    /**
     * Reads one recipe object, e.g. {"id":"123","title":"…","url":"…","date":"2024-05-01"}; other
     * names are skipped.
     *
     * @return the recipe, or null when the value is no object or has no id (the value is consumed
     * either way)
     */
    @Nullable
    public static EatClubRecipe fromReader(@NonNull JsonReader reader) throws IOException {
        if (!reader.optBeginObject())
            return null;

        final EatClubRecipe result = new EatClubRecipe();
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "id":
                    result.aId = reader.optString();
                    break;
                case "title":
                    result.aTitle = reader.optString();
                    break;
                case "url":
                    result.aUrl = reader.optString();
                    break;
                case "date":
                    result.aDate = reader.optString();
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();

        return TextUtils.isEmpty(result.aId) ? null : result;
    }

    /**
     * Takes over each value the override sets (non-empty title, link and image).
     */
    public void overrideWith(@NonNull EatClubRecipeExternalData data) {
        if (!TextUtils.isEmpty(data.getTitle()))
            aTitle = data.getTitle();
        if (!TextUtils.isEmpty(data.getUrl()))
            aUrl = data.getUrl();
        if (!TextUtils.isEmpty(data.getImageUrl()))
            aImageUrl = data.getImageUrl();
    }

    @NonNull
    public String getId() {
        return aId;
    }

    @Nullable
    public String getTitle() {
        return aTitle;
    }

    @Nullable
    public String getUrl() {
        return aUrl;
    }

    /**
     * @return the day the recipe is meant for, "yyyy-MM-dd", or null
     */
    @Nullable
    public String getDate() {
        return aDate;
    }

    @Nullable
    public String getImageUrl() {
        return aImageUrl;
    }

    public void setImageUrl(@Nullable String imageUrl) {
        aImageUrl = imageUrl;
    }

    @Nullable
    public String getImageServer() {
        return aImageServer;
    }

    public void setImageServer(@Nullable String imageServer) {
        aImageServer = imageServer;
    }
}
