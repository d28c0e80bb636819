package de.evlator.util;

import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Conversions of values read from org.json objects.
 */
public final class JSONUtils {

    private JSONUtils() {
    }

    /**
     * A number, or a string holding one, as long. Anything else throws.
     */
    public static long toLong(final Object value) throws JSONException {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                return (long) Double.parseDouble(((String) value).trim());
            } catch (NumberFormatException e) {
                // reported below
            }
        }
        throw new JSONException("Value " + value + " is not a long");
    }

    /**
     * A number, or a string holding one, as int. Anything else throws.
     */
    public static int toInt(final Object value) throws JSONException {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                return (int) Double.parseDouble(((String) value).trim());
            } catch (NumberFormatException e) {
                // reported below
            }
        }
        throw new JSONException("Value " + value + " is not an int");
    }

    /**
     * Like {@link #toInt(Object)}, but the value must fit into a short.
     */
    public static short toShort(final Object value) throws JSONException {
        final int i = toInt(value);
        if (i < Short.MIN_VALUE || i > Short.MAX_VALUE) {
            throw new JSONException("Value " + value + " is not a short");
        }
        return (short) i;
    }

    /**
     * The value as string; null and JSON null give "".
     */
    public static String toNotNullString(final Object value) {
        return value == null || value == JSONObject.NULL ? "" : value.toString();
    }

    /**
     * The value of a property as long; a missing property throws.
     */
    public static long toLong(final JSONObject object, final String name) throws JSONException {
        return toLong(object.get(name));
    }

    /**
     * The value of a property as int; a missing property throws.
     */
    public static int toInt(final JSONObject object, final String name) throws JSONException {
        return toInt(object.get(name));
    }

    /**
     * The value of a property as string, or null when it is missing or JSON null.
     */
    public static String getStringOrNull(final JSONObject object, final String name) {
        final Object value = object.opt(name);
        return value == null || value == JSONObject.NULL ? null : value.toString();
    }

    /**
     * Same as {@link #getStringOrNull(JSONObject, String)}.
     */
    public static String optString(final JSONObject object, final String name) {
        return getStringOrNull(object, name);
    }

    /**
     * The entry at index as string, or null when it is missing or JSON null.
     */
    public static String optString(final JSONArray array, final int index) {
        final Object value = array.opt(index);
        return value == null || value == JSONObject.NULL ? null : value.toString();
    }

    /**
     * A preference stored as JSON array text, read as strings; null when it is missing or not
     * a JSON array.
     */
    public static String[] getStringArray(final SharedPreferences prefs, final String key) {
        final String text;
        try {
            text = prefs.getString(key, null);
        } catch (ClassCastException e) {
            return null;
        }
        if (text == null) {
            return null;
        }
        try {
            final JSONArray array = new JSONArray(text);
            final String[] result = new String[array.length()];
            for (int i = 0; i < result.length; i++) {
                result[i] = optString(array, i);
            }
            return result;
        } catch (JSONException e) {
            return null;
        }
    }
}
