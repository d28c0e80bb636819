/*
 * Channel group adapter over the session's main-all groups, observing the user channel groups
 * observable. Positions and ids are looked up by short id. Inside a DropDownView, drop-down rows
 * use their own layout and show "Alle" for group id 0 and the cleaned name otherwise. Any other
 * parent gets the base class's drop-down view.
 */
package de.evlator.tvdigital.model.session;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.lorvanix.tvdigital.R;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.gong.ui.DropDownView;
import de.evlator.util.Helper;

public class MaskedChannelGroupAdapter extends AbstractItemAdapterImpl<ChannelGroup> {

	/**
	 * Filled by the first getItems call and reused afterwards.
	 */
	private ChannelGroup[]		aItems;

	MaskedChannelGroupAdapter(final AbstractSession pSession) {
		super(pSession, pSession.aUserChannelGroupsObservable);
	}

	@Override
	protected ChannelGroup[] getItems() {
		if (aItems == null) {
			aItems = aSession.getMainAllChannelGroups();
		}
		return aItems;
	}

	@Override
	public int getItemPosition(final long pItemId) {
		return ChannelGroup.findItemPosition((short) pItemId, getItems());
	}

	@Override
	public int getItemPosition(final ChannelGroup pItem) {
		return ChannelGroup.findItemPosition(pItem, getItems());
	}

	@Override
	public long getItemId(final int pPosition) {
		// No bounds check: pPosition must be a valid index into getItems.
		return getItems()[pPosition].getId();
	}

	@Override
	public View getDropDownView(final int pPosition, final View pConvertView, final ViewGroup pParent) {
		View view = pConvertView;

		if ((pParent instanceof DropDownView)) {
			if (view == null) {
				view = View.inflate(pParent.getContext(), R.layout.dropdownitem_channelgroup_ng, null);
			}

			final ChannelGroup item = getItem(pPosition);
			final View viewTitle = view.findViewById(R.id.item_text);
			if (viewTitle instanceof TextView) {
				// The item must be non-null here, as its id is read directly.
				if (item.getId() == 0) {
					((TextView) viewTitle).setText("Alle");
				} else {
					((TextView) viewTitle).setText(Helper.selectNotNull(new String[] { item.getNameClean(), "" }));
				}
			}

			view.setTag(item);
		} else {
			view = super.getDropDownView(pPosition, pConvertView, pParent);
		}

		return view;
	}
}
