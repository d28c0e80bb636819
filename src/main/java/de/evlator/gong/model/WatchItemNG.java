/*
 * Models an item with a title, a start time, a duration in minutes, a channel id and name, and an
 * optional image URL. It can be read from and written to either a JSON object or a compact
 * seven-element JSON array. Identity rests on mId: equals, update and the find helpers all match
 * on it, while compareTo orders by start time and then duration. update merges a copy with the
 * same id field by field and reports whether anything changed. The remember state is looked up
 * through WatchItemManager rather than stored on the item.
 */
package de.evlator.gong.model;

import android.content.Context;
import androidx.annotation.NonNull;

import de.evlator.gong.model.session.WatchItemManager;
import de.evlator.ui.util.TextLayoutHelper;
import de.evlator.util.Helper;
import de.evlator.util.JSONUtils;
import de.evlator.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WatchItemNG extends AbstractItem<WatchItemNG> {
	// ========================= constants ========================
	private static final String PROP_TITLE = "title";
	private static final String PROP_DURATION = "duration";
	private static final String PROP_STARTTIME = "startTime";
	private static final String PROP_CHANNEL_ID = "channelId";
	private static final String PROP_CHANNEL_NAME = "channelName";
	private static final String PROP_IMAGE_URL = "imageUrl";

	public static final WatchItemNG[] EMPTY = new WatchItemNG[0];

	// ========================= members ==========================

	private long mId;
	private int mDuration;
	/**
	 * Shares its unit with getEndTime, which adds the duration times 60, so this value is 60 times
	 * finer than the minute-based duration.
	 */
	private int mStartTime;

	private short mChannelId;

	private String mChannelName;
	private String mImageUrl;

	// ========================= temp members =====================
	private String tmpChannelNameClean;

	// ========================= constructors =====================

	public WatchItemNG(long pId, int pStartTime, int pDurationInMinutes, String pTitle, short pChannelId, String pChannelName) {
		this(pId, pStartTime, pDurationInMinutes, pTitle, pChannelId, pChannelName, null);
	}

	public WatchItemNG(long pId, int pStartTime, int pDurationInMinutes, String pTitle, short pChannelId, String pChannelName,
			String pImageUrl) {
		mId = pId;
		mName = pTitle;
		mStartTime = pStartTime;
		mDuration = pDurationInMinutes;

		mChannelId = pChannelId;
		mChannelName = pChannelName;
		mImageUrl = pImageUrl;
	}

	@Override
	public boolean equals(Object pObject) {
		// The base check is tried first. Otherwise two items are equal when both are WatchItemNG
		// with the same id, regardless of title or times.
		if (super.equals(pObject)) {
			return true;
		}
		return pObject instanceof WatchItemNG && ((WatchItemNG) pObject).getId() == getId();
	}

	// ========================= getters/setters ==================
	public long getId() {
		return mId;
	}

	public int getStartTime() {
		return mStartTime;
	}

	public short getChannelId() {
		return mChannelId;
	}

	public String getChannelName() {
		return mChannelName;
	}

	public String getChannelNameClean() {
		if (tmpChannelNameClean == null && mChannelName != null) {
			// Strips every soft hyphen sequence once and interns the result, so later calls return
			// the same cached string.
			tmpChannelNameClean = mChannelName.replace(TextLayoutHelper.SOFT_HYPHEN_SEQ, Helper.EMPTY_STRING).intern();
		}

		return tmpChannelNameClean;
	}

	public String getBigPictureUrl() {
		return mImageUrl;
	}

	public RememberType getRememberType(Context pContext) {
		// Passes RememberWithoutNotificaton as the default to WatchItemManager, while the static
		// id-only overload below passes DontRemember.
		return WatchItemManager.getRememberType(pContext, mId, RememberType.RememberWithoutNotificaton);
	}

	public static RememberType getRememberType(Context pContext, long pId) {
		return WatchItemManager.getRememberType(pContext, pId, RememberType.DontRemember);
	}

	@Override
	public AbstractItemUpdate update(WatchItemNG pItem) {
		// Refuses to merge when pItem is not of this class or a subclass, or when the ids differ.
		// Otherwise it starts from the base result and raises it to UPDATE for each changed field.
		if (!getClass().isAssignableFrom(pItem.getClass()) || mId != pItem.mId) {
			return AbstractItemUpdate.FAILED;
		}

		AbstractItemUpdate lResult = super.update(pItem);
		if (lResult != AbstractItemUpdate.FAILED) {
			if (mStartTime != pItem.mStartTime) {
				mStartTime = pItem.mStartTime;
				lResult = AbstractItemUpdate.UPDATE;
			}
			if (mDuration != pItem.mDuration) {
				mDuration = pItem.mDuration;
				lResult = AbstractItemUpdate.UPDATE;
			}
			if (mChannelId != pItem.mChannelId) {
				mChannelId = pItem.mChannelId;
				lResult = AbstractItemUpdate.UPDATE;
			}
			// The reference test lets identical or both-null strings through unchanged. equals
			// then detects changed text, and a null current value counts as a change whenever the
			// new one differs by reference.
			if (mChannelName != pItem.mChannelName && (mChannelName == null || !mChannelName.equals(pItem.mChannelName))) {
				mChannelName = pItem.mChannelName;
				lResult = AbstractItemUpdate.UPDATE;
			}
			if (mImageUrl != pItem.mImageUrl && (mImageUrl == null || !mImageUrl.equals(pItem.mImageUrl))) {
				mImageUrl = pItem.mImageUrl;
				lResult = AbstractItemUpdate.UPDATE;
			}
		}

		return lResult;
	}

	// ========================= object conversion ================
	public static WatchItemNG fromArray(JSONArray pArray) throws JSONException {
		return new WatchItemNG(pArray);
	}

	public static WatchItemNG fromArrayNoThrow(JSONArray pArray) {
		try {
			return new WatchItemNG(pArray);
		} catch (Throwable lUnused) {
			lUnused.printStackTrace();
		}

		return null;
	}

	public static WatchItemNG fromObject(JSONObject pObject) throws JSONException {
		return new WatchItemNG(pObject, false);
	}

	public static WatchItemNG fromObject(JSONObject pObject, boolean pConvert) throws JSONException {
		return new WatchItemNG(pObject, pConvert);
	}

	public static WatchItemNG fromObjectNoThrow(JSONObject pObject) {
		return fromObjectNoThrow(pObject, false);
	}

	public static WatchItemNG fromObjectNoThrow(JSONObject pObject, boolean pConvert) {
		try {
			return fromObject(pObject, pConvert);
		} catch (JSONException e) {
			Log.e(WatchItemNG.class, e);
			return null;
		}
	}

	public static WatchItemNG fromJSON(String pString) throws JSONException {
		return fromObject(new JSONObject(pString));
	}

	public static WatchItemNG fromJSONNoThrow(String pString) {
		try {
			return fromJSON(pString);
		} catch (JSONException e) {
			Log.e(WatchItemNG.class, e);
			return null;
		}
	}

	@Override
	void toJSONObject(JSONObject pObject) throws JSONException {
		super.toJSONObject(pObject);

		// Writes the id, title, times, channel and image URL on top of the base fields, then
		// removes the "name" key so the title appears only under "title".
		pObject.put("id", mId).put(PROP_TITLE, mName).put(PROP_STARTTIME, mStartTime).put(PROP_DURATION, mDuration)
				.put(PROP_CHANNEL_ID, mChannelId)
				.put(PROP_CHANNEL_NAME, mChannelName).put(PROP_IMAGE_URL, mImageUrl).remove("name");

	}

	// ========================= methods ==========================
	public static int findItemPosition(long pId, WatchItemNG pItems[]) {
		// A null array or no match yields -1, and null slots are skipped.
		if (pItems != null) {
			for (int i = 0; i < pItems.length; i++) {
				WatchItemNG pItem = pItems[i];
				if (pItem != null && pItem.mId == pId) {
					return i;
				}
			}
		}

		return -1;
	}

	public static int findItemPosition(WatchItemNG pItem, WatchItemNG pItems[]) {
		return pItem != null ? findItemPosition(pItem.mId, pItems) : -1;
	}

	public static WatchItemNG findItem(long pListingId, WatchItemNG pItems[]) {
		int lPos = findItemPosition(pListingId, pItems);
		// Relies on findItemPosition returning -1 for both a null array and no match, so pItems is
		// indexed only when a position was found.
		return lPos != -1 ? pItems[lPos] : null;
	}

	@Override
	public int compareTo(@NonNull AbstractItem<?> another) {
		if (another instanceof WatchItemNG) {
			WatchItemNG lAnother = (WatchItemNG) another;
			// Orders by start time first, then with the shorter duration first. Items with equal
			// start and duration compare as 0 even if their ids differ. Other item types fall back
			// to the base ordering.
			if (mStartTime < lAnother.mStartTime) {
				return -1;
			}
			if (mStartTime > lAnother.mStartTime) {
				return 1;
			}

			if (mDuration < lAnother.mDuration) {
				return -1;
			}
			if (mDuration > lAnother.mDuration) {
				return 1;
			}
			return 0;

		}
		return super.compareTo(another);
	}

	public int getEndTime() {
		// For example, a start of 1000 with a 90-minute duration gives 1000 + 90 * 60 = 6400.
		return mStartTime + mDuration * 60;
	}

	public JSONArray toJSONArray() {
		// The element order must match the indices the private array constructor reads: id, title,
		// start, duration, channel id, channel name, image URL.
		return new JSONArray().put(mId).put(mName)
				.put(mStartTime).put(mDuration).put(mChannelId)
				.put(mChannelName).put(mImageUrl);
	}

	public static WatchItemNG fromJSONArrayNoThrow(JSONArray pArray) {
		// Only arrays of exactly seven elements, as toJSONArray produces, are parsed. Any other
		// length gives null without logging.
		if (pArray != null && pArray.length() == 7) {
			try {
				return new WatchItemNG(pArray);
			} catch (JSONException e) {
				Log.e(WatchItemNG.class, e);
			}
		}
		return null;
	}

	public static WatchItemNG fromJSONArrayNoThrow(String pString) {
		if (pString != null && pString.length() > 0) {
			try {
				return new WatchItemNG(new JSONArray(pString));
			} catch (JSONException e) {
				Log.e(WatchItemNG.class, e);
			}
		}
		return null;
	}

	// ========================= private ==========================
	private WatchItemNG(JSONArray pArray) throws JSONException {
		mId = JSONUtils.toLong(pArray.get(0));
		mName = JSONUtils.toNotNullString(pArray.get(1));
		mStartTime = JSONUtils.toInt(pArray.get(2));
		mDuration = JSONUtils.toInt(pArray.get(3));
		mChannelId = JSONUtils.toShort(pArray.get(4));
		mChannelName = JSONUtils.toNotNullString(pArray.get(5));
		// Index 6 is read with optString, so a missing or null image URL is allowed, unlike the
		// required indices 0 to 5.
		mImageUrl = JSONUtils.optString(pArray, 6);
	}

	WatchItemNG(JSONObject pObject, boolean pConvert) throws JSONException {
		// The base constructor reads the title from the "title" key, the same key toJSONObject
		// writes.
		super(pObject, PROP_TITLE);

		mId = JSONUtils.toLong(pObject.get("id"));
		mStartTime = JSONUtils.toInt(pObject.get(PROP_STARTTIME));

		mChannelId = JSONUtils.toShort(pObject.get(PROP_CHANNEL_ID));
		mChannelName = JSONUtils.toNotNullString(pObject.get(PROP_CHANNEL_NAME));
		mImageUrl = JSONUtils.optString(pObject, PROP_IMAGE_URL);

		// the duration is only read when not converting
		if (!pConvert) {
			mDuration = JSONUtils.toInt(pObject.get(PROP_DURATION));
		}

	}

}
