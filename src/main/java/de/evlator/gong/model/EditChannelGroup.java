package de.evlator.gong.model;

/**
 * A user channel group while it is edited. The changes are taken over by the session's commit or
 * dropped by its rollback. {@link #getChannels()} returns the backing array itself.
 */
public class EditChannelGroup extends ChannelGroup {

	public EditChannelGroup(short pId, String pName, int[] pChannels) {
		super(pId, pName, pChannels != null ? pChannels.clone() : null);
	}

	public static EditChannelGroup newInstance(int pId) {
		return new EditChannelGroup((short) pId, "Meine Sender", new int[0]);
	}

	public void setChannels(int[] pChannels) {
		mChannels = pChannels != null ? pChannels.clone() : new int[0];
	}

	public boolean hasChannel(int pChannelId) {
		return indexOf(pChannelId) >= 0;
	}

	public boolean hasChannel(short pChannelId) {
		return hasChannel((int) pChannelId);
	}

	/**
	 * Appends the channel; false when it is already there.
	 */
	public boolean addChannel(int pChannelId) {
		if (indexOf(pChannelId) >= 0) {
			return false;
		}
		final int[] lChannels = new int[mChannels.length + 1];
		System.arraycopy(mChannels, 0, lChannels, 0, mChannels.length);
		lChannels[mChannels.length] = pChannelId;
		mChannels = lChannels;
		return true;
	}

	public boolean addChannel(short pChannelId) {
		return addChannel((int) pChannelId);
	}

	public boolean addChannel(Channel pChannel) {
		return pChannel != null && addChannel((int) pChannel.getId());
	}

	/**
	 * Removes the channel; false when it was not there.
	 */
	public boolean removeChannel(int pChannelId) {
		final int lIndex = indexOf(pChannelId);
		if (lIndex < 0) {
			return false;
		}
		final int[] lChannels = new int[mChannels.length - 1];
		System.arraycopy(mChannels, 0, lChannels, 0, lIndex);
		System.arraycopy(mChannels, lIndex + 1, lChannels, lIndex, mChannels.length - lIndex - 1);
		mChannels = lChannels;
		return true;
	}

	public boolean removeChannel(short pChannelId) {
		return removeChannel((int) pChannelId);
	}

	public boolean removeChannel(Channel pChannel) {
		return pChannel != null && removeChannel((int) pChannel.getId());
	}

	/**
	 * Moves the channel to the position pNewPosition (clamped to the list); false when it is not in
	 * the list or already there.
	 */
	public boolean sortChannel(int pChannelId, int pNewPosition) {
		final int lIndex = indexOf(pChannelId);
		if (lIndex < 0) {
			return false;
		}
		final int lTarget = Math.max(0, Math.min(mChannels.length - 1, pNewPosition));
		if (lTarget == lIndex) {
			return false;
		}
		if (lTarget < lIndex) {
			System.arraycopy(mChannels, lTarget, mChannels, lTarget + 1, lIndex - lTarget);
		} else {
			System.arraycopy(mChannels, lIndex + 1, mChannels, lIndex, lTarget - lIndex);
		}
		mChannels[lTarget] = pChannelId;
		return true;
	}

	public boolean sortChannel(short pChannelId, int pNewPosition) {
		return sortChannel((int) pChannelId, pNewPosition);
	}

	public boolean sortChannel(Channel pChannel, int pNewPosition) {
		return pChannel != null && sortChannel((int) pChannel.getId(), pNewPosition);
	}

	private int indexOf(int pChannelId) {
		final int[] lChannels = mChannels;
		for (int i = 0; i < lChannels.length; i++) {
			if (lChannels[i] == pChannelId) {
				return i;
			}
		}
		return -1;
	}
}
