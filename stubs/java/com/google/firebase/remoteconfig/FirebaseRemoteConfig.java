// Stand-in for Firebase Remote Config: getString over the "config" object of the data server's appdata answer.
package com.google.firebase.remoteconfig;

import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The remote configuration values. Where Firebase fetches them from its own server, this stand-in
 * is handed the "config" object of the app data the data server sends ({@link #setConfig}).
 */
public class FirebaseRemoteConfig {

    /** What getString answers for a key without a value, as in Firebase. */
    public static final String DEFAULT_VALUE_FOR_STRING = "";

    private static final FirebaseRemoteConfig sInstance = new FirebaseRemoteConfig();

    private volatile Map<String, String> aValues = Collections.emptyMap();

    private FirebaseRemoteConfig() {
    }

    public static FirebaseRemoteConfig getInstance() {
        return sInstance;
    }

    /**
     * Stand-in only: takes the values of the data server's config object (keys to strings); null
     * clears them.
     */
    public void setConfig(JSONObject config) {
        final HashMap<String, String> values = new HashMap<String, String>();
        if (config != null) {
            for (Iterator<String> it = config.keys(); it.hasNext(); ) {
                final String key = it.next();
                final Object value = config.opt(key);
                if (value != null && value != JSONObject.NULL) values.put(key, value.toString());
            }
        }
        aValues = Collections.unmodifiableMap(values);
    }

    /**
     * @return the value for the key, or "" when there is none
     */
    public String getString(String key) {
        final String value = aValues.get(key);
        return value != null ? value : DEFAULT_VALUE_FOR_STRING;
    }
}
