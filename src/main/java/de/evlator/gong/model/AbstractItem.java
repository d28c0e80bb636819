package de.evlator.gong.model;

import androidx.annotation.NonNull;

import de.evlator.ui.util.TextLayoutHelper;
import de.evlator.util.Helper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the named items of the session (channels, channel groups, genres, watch items).
 */
public abstract class AbstractItem<T extends AbstractItem<T>> implements Comparable<AbstractItem<?>> {

	protected String mName;

	private String tmpNameClean;

	protected AbstractItem() {
	}

	protected AbstractItem(String pName) {
		mName = pName;
	}

	protected AbstractItem(JSONObject pObject, String pNameKey) throws JSONException {
		mName = pObject.getString(pNameKey);
	}

	public String getName() {
		return mName;
	}

	/**
	 * The name without soft hyphens, for display and comparison.
	 */
	public String getNameClean() {
		if (tmpNameClean == null && mName != null) {
			tmpNameClean = mName.replace(TextLayoutHelper.SOFT_HYPHEN_SEQ, Helper.EMPTY_STRING);
		}
		return tmpNameClean;
	}

	/**
	 * Takes over the values of a newer version of this item.
	 */
	public AbstractItemUpdate update(T pItem) {
		if (pItem == null || pItem.getClass() != getClass()) {
			return AbstractItemUpdate.FAILED;
		}
		if (mName == pItem.mName || (mName != null && mName.equals(pItem.mName))) {
			return AbstractItemUpdate.SAME;
		}
		mName = pItem.mName;
		tmpNameClean = null;
		return AbstractItemUpdate.UPDATE;
	}

	void toJSONObject(JSONObject pObject) throws JSONException {
		pObject.put("name", mName);
	}

	public JSONObject toJSONObject() throws JSONException {
		final JSONObject lObject = new JSONObject();
		toJSONObject(lObject);
		return lObject;
	}

	/**
	 * Orders by the clean name, ignoring case (German collation is not needed for channel names).
	 */
	@Override
	public int compareTo(@NonNull AbstractItem<?> pAnother) {
		final String a = getNameClean();
		final String b = pAnother.getNameClean();
		if (a == null) {
			return b == null ? 0 : -1;
		}
		if (b == null) {
			return 1;
		}
		return a.compareToIgnoreCase(b);
	}

	@Override
	public String toString() {
		return getNameClean();
	}
}
