/*
 * Holds one coupon code with its redeemable count and an expiry time, built from a JSON object
 * through fromObject or fromObjectNoThrow. The JSON path reads only the code and the count, so the
 * expiry time stays 0 until setExpireTime is called.
 */
package de.evlator.gong.model;

import de.evlator.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public final class CrossDeviceCoupon {
	// ========================= constants ========================
	private static final String PROP_COUPON = "coupon";
	/**
	 * The redeemable count is stored under the JSON key "count", not under a key matching the
	 * field name.
	 */
	private static final String PROP_REDEEMABLE = "count";
	private static final String PROP_EXPIRE_TIME = "expireTime";

	public static final CrossDeviceCoupon[] EMPTY = new CrossDeviceCoupon[0];

	// ========================= properties =======================
	private String aCoupon;
	private int aRedeemableCount;
	private long aExpireTime;

	// ========================= constructor ======================
	private CrossDeviceCoupon(String pCoupon, long pExpireTime, int pRedeemableCount) {
		aCoupon = pCoupon;
		aExpireTime = pExpireTime;
		aRedeemableCount = pRedeemableCount;
	}

	protected CrossDeviceCoupon(JSONObject pCoupon) throws JSONException {
		aCoupon = pCoupon.getString(PROP_COUPON);
		aRedeemableCount = pCoupon.getInt(PROP_REDEEMABLE);
	}

	// ========================= methods ==========================
	public static CrossDeviceCoupon fromObject(JSONObject pCoupon) throws JSONException {
		return new CrossDeviceCoupon(pCoupon);
	}

	/**
	 * Any JSONException, such as a missing "coupon" or a non-numeric "count", is logged and turned
	 * into null, so callers must check the result for null.
	 */
	public static CrossDeviceCoupon fromObjectNoThrow(JSONObject pCoupon) {
		try {
			return fromObject(pCoupon);
		} catch (JSONException e) {
			Log.e(CrossDeviceCoupon.class, e);
			return null;
		}
	}

	// ========================= getter/setter ====================
	public String getCoupon() {
		return aCoupon;
	}

	public long getExpireTime() {
		return aExpireTime;
	}

	public void setExpireTime(long pExpireTime) {
		aExpireTime = pExpireTime;
	}

	public int getRedeemableCount() {
		return aRedeemableCount;
	}
}
