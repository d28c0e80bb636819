package de.evlator.ui;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

/**
 * App-wide text zoom. The factor (1 = normal size) is kept in the preferences, and views that
 * follow it register as observers while they are attached.
 */
public final class GlobalTextScaleService {

    /**
     * Told, on the thread that sets it, when the factor changes.
     */
    public interface IGlobalTextScaleObserver {
        void onGlobalTextScaleChanged(float scale);
    }

    private static final String PREFERENCES = "global_text_scale";
    private static final String PROP_TEXT_SCALE = "text_scale";

    private static final ArrayList<IGlobalTextScaleObserver> aObservers = new ArrayList<IGlobalTextScaleObserver>();

    /**
     * The factor read from or written to the preferences; NaN until first read.
     */
    private static float aTextScale = Float.NaN;

    private GlobalTextScaleService() {
    }

    public static float getTextScale(Context context) {
        if (Float.isNaN(aTextScale)) {
            aTextScale = getPreferences(context).getFloat(PROP_TEXT_SCALE, 1f);
        }
        return aTextScale;
    }

    /**
     * Stores the factor and tells every observer, if it changed.
     */
    public static void setTextScale(Context context, float scale) {
        if (getTextScale(context) != scale) {
            aTextScale = scale;
            getPreferences(context).edit().putFloat(PROP_TEXT_SCALE, scale).apply();

            // A copy, so observers may unregister while they are told.
            final ArrayList<IGlobalTextScaleObserver> observers = new ArrayList<IGlobalTextScaleObserver>(aObservers);
            for (IGlobalTextScaleObserver observer : observers) {
                observer.onGlobalTextScaleChanged(scale);
            }
        }
    }

    public static void registerObserver(IGlobalTextScaleObserver observer) {
        if (observer != null && !aObservers.contains(observer)) {
            aObservers.add(observer);
        }
    }

    public static void unregisterObserver(IGlobalTextScaleObserver observer) {
        aObservers.remove(observer);
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
