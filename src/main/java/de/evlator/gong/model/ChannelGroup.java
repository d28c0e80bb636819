package de.evlator.gong.model;

import de.evlator.util.JSONUtils;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named list of channel ids: a main group of the server ("groups", id 0 = all channels) or a
 * group of the user.
 */
public class ChannelGroup extends AbstractItem<ChannelGroup> {

	public static final ChannelGroup[] EMPTY = new ChannelGroup[0];

	/** all channels of the server; its channels are set when the app data is loaded */
	public static final ChannelGroup ALL_MAIN = new ChannelGroup((short) 0, "Alle Sender", new int[0]);
	/** all channels of the user's groups; its channels follow the user groups */
	public static final ChannelGroup ALL_USER = new ChannelGroup((short) 0, "Alle meine Sender", new int[0]);
	/** the switch row between main and user groups in group lists */
	public static final ChannelGroup TOGGLE = new ChannelGroup((short) -1, "Meine Sender", new int[0]);

	protected short mId;
	protected int[] mChannels;

	public ChannelGroup(short pId, String pName, int[] pChannels) {
		super(pName);
		mId = pId;
		mChannels = pChannels != null ? pChannels : new int[0];
	}

	/**
	 * From the object {"id","name","channels":[...]}.
	 */
	public ChannelGroup(JSONObject pObject) throws JSONException {
		super(pObject, "name");
		mId = JSONUtils.toShort(pObject.get("id"));
		final JSONArray lChannels = pObject.optJSONArray("channels");
		mChannels = new int[lChannels != null ? lChannels.length() : 0];
		for (int i = 0; i < mChannels.length; i++) {
			mChannels[i] = lChannels.getInt(i);
		}
	}

	public short getId() {
		return mId;
	}

	public int[] getChannels() {
		return mChannels;
	}

	@Override
	public AbstractItemUpdate update(ChannelGroup pItem) {
		if (pItem == null || pItem.mId != mId) {
			return AbstractItemUpdate.FAILED;
		}
		AbstractItemUpdate lResult = super.update(pItem);
		if (lResult != AbstractItemUpdate.FAILED && !Arrays.equals(mChannels, pItem.mChannels)) {
			mChannels = pItem.mChannels.clone();
			lResult = AbstractItemUpdate.UPDATE;
		}
		return lResult;
	}

	@Override
	void toJSONObject(JSONObject pObject) throws JSONException {
		super.toJSONObject(pObject);
		final JSONArray lChannels = new JSONArray();
		for (int lId : mChannels) {
			lChannels.put(lId);
		}
		pObject.put("id", mId).put("channels", lChannels);
	}

	public static int findItemPosition(ChannelGroup pItem, ChannelGroup[] pItems) {
		if (pItem == null || pItems == null) {
			return -1;
		}
		for (int i = 0; i < pItems.length; i++) {
			if (pItems[i] == pItem) {
				return i;
			}
		}
		return findItemPosition(pItem.mId, pItems);
	}

	public static int findItemPosition(int pId, ChannelGroup[] pItems) {
		if (pItems != null) {
			for (int i = 0; i < pItems.length; i++) {
				if (pItems[i] != null && pItems[i].mId == pId) {
					return i;
				}
			}
		}
		return -1;
	}

	public static int findItemPosition(short pId, ChannelGroup[] pItems) {
		return findItemPosition((int) pId, pItems);
	}
}
