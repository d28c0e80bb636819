package de.evlator.gong.model;

import android.text.TextUtils;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import de.evlator.model.EatClubRecipeExternalData;
import de.evlator.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The remote configuration of the app (Firebase Remote Config; here filled from the "config" of
 * the data server's app data). The app creates its subclass once (which registers itself as
 * {@link #getInstance()}); the values are read again each time the app data arrive.
 */
public class AbstractAppConfig {

	private static AbstractAppConfig sInstance;

	protected FirebaseRemoteConfig aFirebaseRemoteConfig;

	/** the ad layer configuration ("ad_layer_config"), or null */
	protected JSONObject aAdLayerConfig;

	public AbstractAppConfig() {
		sInstance = this;
	}

	public static AbstractAppConfig getInstance() {
		if (sInstance == null) {
			new AbstractAppConfig();
		}
		return sInstance;
	}

	/**
	 * Takes over the configuration values (from the app data) and reads them.
	 */
	public static void setConfig(Map<String, String> pValues) {
		final FirebaseRemoteConfig lConfig = FirebaseRemoteConfig.getInstance();
		lConfig.setConfig(pValues != null ? new JSONObject(pValues) : null);
		final AbstractAppConfig lInstance = getInstance();
		lInstance.aFirebaseRemoteConfig = lConfig;
		lInstance.readConfig();
	}

	/**
	 * Reads the values from {@link #aFirebaseRemoteConfig}; subclasses add theirs.
	 */
	protected void readConfig() {
	}

	protected void readAdLayerConfig(String pJson) {
		aAdLayerConfig = null;
		if (!TextUtils.isEmpty(pJson)) {
			try {
				aAdLayerConfig = new JSONObject(pJson);
			} catch (JSONException e) {
				Log.w(AbstractAppConfig.class, "ad_layer_config: " + e.getMessage());
			}
		}
	}

	private static String getValue(String pKey) {
		final AbstractAppConfig lInstance = sInstance;
		if (lInstance == null || lInstance.aFirebaseRemoteConfig == null) {
			return null;
		}
		final String lValue = lInstance.aFirebaseRemoteConfig.getString(pKey);
		return TextUtils.isEmpty(lValue) ? null : lValue;
	}

	public static String getPrivacyUrl() {
		return getValue("privacy_url");
	}

	public static String getImprintUrl() {
		return getValue("imprint_url");
	}

	/**
	 * The overrides of the custom ad with the id: config "custom_ad_overrides" is an object of
	 * ad id to a list of {"date","title","url","imageUrl"}. Null when there are none.
	 */
	public static List<EatClubRecipeExternalData> getOverridesForCustomAdById(String pAdId) {
		final String lJson = getValue("custom_ad_overrides");
		if (lJson == null || pAdId == null) {
			return null;
		}
		try {
			final JSONArray lArray = new JSONObject(lJson).optJSONArray(pAdId);
			if (lArray == null) {
				return null;
			}
			final ArrayList<EatClubRecipeExternalData> lList = new ArrayList<>();
			for (int i = 0; i < lArray.length(); i++) {
				final JSONObject lObject = lArray.optJSONObject(i);
				final EatClubRecipeExternalData lData = lObject != null ? EatClubRecipeExternalData.fromObject(lObject) : null;
				if (lData != null) {
					lList.add(lData);
				}
			}
			return lList.isEmpty() ? null : lList;
		} catch (JSONException e) {
			Log.w(AbstractAppConfig.class, "custom_ad_overrides: " + e.getMessage());
			return null;
		}
	}
}
