/*
 * A Channel holds a station's id, name, logo URLs and Zattoo name, and gets its picture handling
 * from AbstractImageItem. It is built from values or from the server's JSON object, takes over a
 * newer server version through update, and is written back by toJSONObject. mapItems turns a list
 * of channel ids into the matching channel objects.
 */
package de.evlator.gong.model;

import de.evlator.util.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A TV station, as the data server lists it in "channels".
 */
public class Channel extends AbstractImageItem<Channel> {

	public static final Channel[] EMPTY = new Channel[0];

	private short mId;
	private String mImage;
	private String mImageLarge;
	private String mZattoo;

	public Channel(short pId, String pName, String pImage, String pImageLarge, String pZattoo) {
		super(pName);
		mId = pId;
		mImage = pImage;
		mImageLarge = pImageLarge;
		mZattoo = pZattoo;
	}

	/**
	 * From the server's object {"id","name","image","imageLarge","zattoo"}.
	 */
	public Channel(JSONObject pObject) throws JSONException {
		super(pObject, "name");
		mId = JSONUtils.toShort(pObject.get("id"));
		mImage = JSONUtils.optString(pObject, "image");
		mImageLarge = JSONUtils.optString(pObject, "imageLarge");
		mZattoo = JSONUtils.optString(pObject, "zattoo");
	}

	@Override
	public short getId() {
		return mId;
	}

	/**
	 * The name of the station in the Zattoo app, or null.
	 */
	public String getZattoo() {
		return mZattoo;
	}

	public String getImageFileName() {
		return mImage;
	}

	public String getImageLargeFileName() {
		return mImageLarge;
	}

	@Override
	protected String getImageUrl(int pVariant) {
		// The large variant falls back to the normal picture: with imageLarge "" and
		// VARIANT_LARGE, mImage is returned; every other variant gets mImage too.
		if (pVariant == VARIANT_LARGE && mImageLarge != null && mImageLarge.length() > 0) {
			return mImageLarge;
		}
		return mImage;
	}

	@Override
	public AbstractItemUpdate update(Channel pItem) {
		// Only a channel with the same id counts as a version of this one.
		if (pItem == null || pItem.mId != mId) {
			return AbstractItemUpdate.FAILED;
		}
		// The base compares names; any change in the three picture and Zattoo fields then turns
		// SAME into UPDATE, and all three are copied together.
		AbstractItemUpdate lResult = super.update(pItem);
		if (lResult != AbstractItemUpdate.FAILED) {
			if (!equal(mImage, pItem.mImage) || !equal(mImageLarge, pItem.mImageLarge) || !equal(mZattoo, pItem.mZattoo)) {
				mImage = pItem.mImage;
				mImageLarge = pItem.mImageLarge;
				mZattoo = pItem.mZattoo;
				lResult = AbstractItemUpdate.UPDATE;
			}
		}
		return lResult;
	}

	@Override
	void toJSONObject(JSONObject pObject) throws JSONException {
		super.toJSONObject(pObject);
		pObject.put("id", mId).put("image", mImage).put("imageLarge", mImageLarge).put("zattoo", mZattoo);
	}

	/**
	 * The channels of pAll with the given ids, in the order of the ids; unknown ids are left out.
	 */
	public static Channel[] mapItems(int[] pIds, Channel[] pAll) {
		if (pIds == null || pIds.length == 0 || pAll == null || pAll.length == 0) {
			return EMPTY;
		}
		// Sized for every id and trimmed afterwards: ids {3, 9, 5} with only 3 and 5 known give
		// two channels, copied into an array of length 2. A repeated id yields the channel twice.
		final Channel[] lResult = new Channel[pIds.length];
		int lCount = 0;
		for (int lId : pIds) {
			for (Channel lChannel : pAll) {
				if (lChannel != null && lChannel.mId == lId) {
					lResult[lCount++] = lChannel;
					break;
				}
			}
		}
		if (lCount == lResult.length) {
			return lResult;
		}
		final Channel[] lShort = new Channel[lCount];
		System.arraycopy(lResult, 0, lShort, 0, lCount);
		return lShort;
	}

	/**
	 * Null-safe equality: two nulls are equal, a null and a value are not.
	 */
	static boolean equal(Object a, Object b) {
		return a == b || (a != null && a.equals(b));
	}
}
