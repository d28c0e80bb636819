/*
 * Genre model, built from server JSON or directly. It maps a genre id to its bit in a broadcast's
 * genre mask, caches a singular name without soft hyphens, and takes changes from a newer copy
 * with the same id. toJSONObject writes back the id, singular and image keys that the JSON
 * constructor reads.
 */
package de.evlator.gong.model;

import de.evlator.ui.util.TextLayoutHelper;
import de.evlator.util.Helper;
import de.evlator.util.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A genre of broadcasts. Ids are 1-based; a broadcast's genre mask has bit 1 << (id - 1) set for
 * each of its genres. {@link #ALL} (id 0) stands for no genre filter.
 */
public class Genre extends AbstractImageItem<Genre> {

	public static final Genre[] EMPTY = new Genre[0];

	public static final Genre ALL = new Genre((short) 0, "Alle Genres", "Alle Genres", null);

	private short mId;
	private String mSingularName;
	private String mImage;

	/**
	 * Soft-hyphen-free form of getSingularName. It stays null until first asked for and is reset
	 * by update when the singular name or image changes.
	 */
	private String tmpSingularNameClean;

	public Genre(short pId, String pName, String pSingularName, String pImage) {
		super(pName);
		mId = pId;
		mSingularName = pSingularName;
		mImage = pImage;
	}

	/**
	 * From the server's object {"id","name","singular","image"}.
	 */
	public Genre(JSONObject pObject) throws JSONException {
		super(pObject, "name");
		mId = JSONUtils.toShort(pObject.get("id"));
		mSingularName = JSONUtils.optString(pObject, "singular");
		mImage = JSONUtils.optString(pObject, "image");
	}

	@Override
	public short getId() {
		return mId;
	}

	/**
	 * The bit of this genre in {@code BroadcastNG.genres}; 0 for {@link #ALL}.
	 */
	public int getMask() {
		// Id 1 gives bit 1 and id 3 gives 1 << 2 = 4; ids of 0 and below give no bit.
		return mId > 0 ? 1 << (mId - 1) : 0;
	}

	public String getSingularName() {
		// Falls back to the plural name when no singular was given.
		return mSingularName != null ? mSingularName : mName;
	}

	public String getSingularNameClean() {
		if (tmpSingularNameClean == null) {
			final String lName = getSingularName();
			// With no name the cache stays null, so the next call tries again.
			if (lName != null) {
				tmpSingularNameClean = lName.replace(TextLayoutHelper.SOFT_HYPHEN_SEQ, Helper.EMPTY_STRING);
			}
		}
		return tmpSingularNameClean;
	}

	@Override
	protected String getImageUrl(int pVariant) {
		return mImage;
	}

	@Override
	public AbstractItemUpdate update(Genre pItem) {
		// Only a copy of the same genre may update this one; null or another id reports FAILED and
		// changes nothing.
		if (pItem == null || pItem.mId != mId) {
			return AbstractItemUpdate.FAILED;
		}
		AbstractItemUpdate lResult = super.update(pItem);
		if (lResult != AbstractItemUpdate.FAILED
				&& (!Channel.equal(mSingularName, pItem.mSingularName) || !Channel.equal(mImage, pItem.mImage))) {
			mSingularName = pItem.mSingularName;
			mImage = pItem.mImage;
			// The cached clean name was built from the old singular name, so it must be rebuilt.
			tmpSingularNameClean = null;
			lResult = AbstractItemUpdate.UPDATE;
		}
		return lResult;
	}

	@Override
	void toJSONObject(JSONObject pObject) throws JSONException {
		super.toJSONObject(pObject);
		pObject.put("id", mId).put("singular", mSingularName).put("image", mImage);
	}
}
