/*
 * Shows and edits the channels of a user channel group through its edit form. The edit group and
 * its channel array are cached lazily and dropped on changes or when observing stops, as in
 * ChannelGroupChannelAdapter. The ModifyAdapter operations forward to the edit group by short id,
 * and only a change the group reports calls notifyObservableChanged. One row can be marked as
 * moving and is drawn at 20% alpha.
 */
package de.evlator.tvdigital.model.session;

import android.view.View;
import android.view.ViewGroup;

import de.evlator.gong.model.Channel;
import de.evlator.gong.model.EditChannelGroup;
import de.evlator.ui.ModifyAdapter;
import de.evlator.ui.util.ViewUtil;

public class EditUserChannelGroupChannelAdapter extends AbstractImageItemAdapterImpl<Channel> implements ModifyAdapter<Channel> {

	private EditChannelGroup 	aChannelGroup;
	protected Channel[]		aChannels;

	protected final short					aChannelGroupId;
	/**
	 * Value -1 means no row is moving; ids are kept as short.
	 */
	private short					aMovingItemId = -1;

	EditUserChannelGroupChannelAdapter(final Session pSession, final short pChannelGroupId) {
		super(pSession, pSession.getEditUserChannelGroupObservable(pChannelGroupId));

		aChannelGroupId = pChannelGroupId;
	}

	public EditChannelGroup getEditChannelGroup() {
		if (aChannelGroup == null) {
			aChannelGroup = aSession.getEditUserChannelGroup(aChannelGroupId);
		}
		return aChannelGroup;
	}

	@Override
	protected Channel[] getItems() {
		if (aChannels == null) {
			final EditChannelGroup channelGroup = getEditChannelGroup();
			if (channelGroup == null) {
				aChannels = Channel.EMPTY;
			} else {
				aChannels = Channel.mapItems(channelGroup.getChannels(), aSession.getChannels());
			}
		}
		return aChannels;
	}

	@Override
	protected void observedChanged() {
		super.observedChanged();
		aChannelGroup = null;
		aChannels = null;
	}
	
	@Override
	protected void stopObserving() {
		super.stopObserving();
		aChannelGroup = null;
		aChannels = null;
	}
	
	public boolean isModifiable() {
		return true;
	}

	public boolean addItem(final long pItemId) {
		// The edit group must exist here, since its result is dereferenced without a null check; a
		// failed add returns false and notifies nobody.
		if (getEditChannelGroup().addChannel((short) pItemId)) {
			notifyObservableChanged();
			return true;
		}

		return false;
	}

	public boolean addItem(final Channel pItem) {
		return addItem(pItem.getId());
	}

	public boolean removeItem(final long pItemId) {
		if (getEditChannelGroup().removeChannel((short) pItemId)) {
			notifyObservableChanged();
			return true;
		}

		return false;
	}

	public boolean removeItem(final Channel pItem) {
		return removeItem(pItem.getId());
	}

	public boolean sortItem(final long pItemId, final long pTargetPos) {
		// The target position is narrowed to int and the item id to short before the group sorts.
		if (getEditChannelGroup().sortChannel((short) pItemId, (int) pTargetPos)) {
			notifyObservableChanged();
			return true;
		}

		return false;
	}

	public boolean sortItem(final Channel pItem, final long pTargetPos) {
		return sortItem(pItem.getId(), pTargetPos);
	}

	public long getMovingItemId() {
		return aMovingItemId;
	}

	public boolean setMovingItem(final long pMovingItemId) {
		// Comparison and storage use the short value, so setMovingItem(65535) stores -1, the same
		// as clearing the marker.
		if (aMovingItemId != (short) pMovingItemId) {
			aMovingItemId = (short) pMovingItemId;
			// Only this adapter's rows are redrawn; the group itself has not changed, so the
			// observable is not notified.
			notifyDataSetChanged();
			return true;
		}

		return false;
	}

	public boolean hasItem(final long pItemId) {
		return getEditChannelGroup().hasChannel((short) pItemId);
	}

	@Override
	public View getView(final int pPosition, final View pConvertView, final ViewGroup pParent) {
		final View view = super.getView(pPosition, pConvertView, pParent);

		// Alpha is set on both branches because recycled rows may still carry 0.2 from an earlier
		// moving item.
		if (aMovingItemId != -1 && aMovingItemId == getItemId(pPosition)) {
			ViewUtil.setAlpha(view, 0.2f);
		} else {
			ViewUtil.setAlpha(view, 1.0f);
		}

		return view;
	}
}
