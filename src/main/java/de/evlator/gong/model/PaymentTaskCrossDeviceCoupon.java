/*
 * Parses the JSON reply of an HTTP task that checks a coupon. onProcess reads an optional message
 * and a boolean state, and on a true state builds the coupon from the same top-level object.
 * Callers read the results through getCoupon and getMessage after processing. getMD5Checksume is a
 * standalone helper that hex-encodes an MD5 digest.
 */
package de.evlator.gong.model;

import de.evlator.io.StreamUtil;
import de.evlator.net.http.HttpClientTask;
import de.evlator.net.http.HttpClientTaskState;
import de.evlator.util.JSONUtils;
import de.evlator.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

class PaymentTaskCrossDeviceCoupon extends HttpClientTask {
	// ========================= constants ========================
	private static final String JSON_PROP_MSG = "msg";
	private static final String JSON_PROP_STATE = "state";

	public static final String MD5_CHECK = "Das ist ein, in Klammern 1, examplesoft geprüfter Ergänzungs-Code!";

	// ========================= members ==========================
	private String aOutMessage;
	private CrossDeviceCoupon aOutCoupon;
	private Boolean aOutState;

	// ========================= overriden methods ================
	@Override
	public void onProcess(InputStream pInStream) throws IOException {
		try {
			JSONObject lObj = new JSONObject(StreamUtil.getContent(pInStream));

			String lMsg = JSONUtils.getStringOrNull(lObj, JSON_PROP_MSG);
			if (lMsg != null && lMsg.length() > 0) {
				aOutMessage = lMsg;
			}

			// opt returns the stored value, so only the Boolean constants match the identity
			// checks below. A string "true", an absent key or any other type falls through to the
			// failure path.
			Object lState = lObj.opt(JSON_PROP_STATE);
			if (lState == Boolean.TRUE) {
				aOutState = Boolean.TRUE;
				// The coupon fields are read from the reply root. If they are missing, the state
				// stays true but getCoupon returns null.
				aOutCoupon = CrossDeviceCoupon.fromObjectNoThrow(lObj);
				return;
			}
			if (lState == Boolean.FALSE) {
				aOutState = Boolean.FALSE;
				return;
			}
		} catch (JSONException e) {
			Log.e(this, e);
		}

		// missing or invalid state
		setErrorState(HttpClientTaskState.FailureProcessing);
		// A message sent by the server is kept; the default text is used only when the reply
		// carried none or could not be parsed.
		if (aOutMessage == null) {
			aOutMessage = "Es ist ein Fehler bei der Überprüfung aufgetreten";
		}
	}

	public CrossDeviceCoupon getCoupon() {
		return aOutCoupon;
	}

	public String getMessage() {
		return aOutMessage;
	}

	public static String getMD5Checksume(final String pMessage) {
		try {
			MessageDigest lDigest = MessageDigest.getInstance("MD5");
			lDigest.update(pMessage.getBytes());
			byte[] lHash = lDigest.digest();
			StringBuilder lHexString = new StringBuilder();
			for (byte b : lHash) {
				// Masking with 0xFF keeps negative bytes positive, and the loop pads each byte to
				// two digits. For example, byte 0x0A gives "a" and then "0a", so the 16-byte
				// digest yields 32 hex characters.
				String lHex = Integer.toHexString(0xFF & b);
				while (lHex.length() < 2) {
					lHex = "0" + lHex;
				}
				lHexString.append(lHex);
			}
			return lHexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// Reached only when MD5 is unavailable, in which case callers get an empty string.
		return "";
	}
}
