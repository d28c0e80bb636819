/*
 * Adapter over current channel groups that appends one extra row after the parent's groups:
 * ChannelGroup.TOGGLE, with id -1 and a view type of its own. Its drop-down row shows whether user
 * channel groups are current, as "an" or "aus" with a matching background. Convert views are told
 * apart by tag: a null tag is treated as a toggle row, and any other tag as a parent row.
 */
package de.evlator.tvdigital.model.session;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.lorvanix.tvdigital.R;
import de.evlator.gong.model.ChannelGroup;

public class ToggleCurrentAllChannelGroupAdapter extends ChannelGroupAdapter {

	public ToggleCurrentAllChannelGroupAdapter(final Session pSession) {
		super(pSession, Type.CURRENT, true);
	}

	@Override
	public int getCount() {
		return super.getCount() + 1;
	}

	@Override
	public ChannelGroup getItem(final int pPosition) {
		// The extra row sits at index parent count; with five groups, position 5 is TOGGLE.
		return super.getCount() == pPosition ? ChannelGroup.TOGGLE : super
				.getItem(pPosition);
	}

	@Override
	public long getItemId(final int pPosition) {
		return super.getCount() == pPosition ? -1 : super.getItemId(pPosition);
	}

	@Override
	public int getItemPosition(final long pItemId) {
		// Id -1 maps back to the toggle position, mirroring getItemId.
		return pItemId == -1 ? super.getCount() : super.getItemPosition(pItemId);
	}

	@Override
	public int getViewTypeCount() {
		return super.getViewTypeCount() + 1;
	}

	@Override
	public int getItemViewType(final int pPosition) {
		return super.getCount() == pPosition ? super.getViewTypeCount() : super
				.getItemViewType(pPosition);
	}

	@Override
	public View getDropDownView(final int pPosition, final View pConvertView, final ViewGroup pParent) {
		View view;
		if (getItem(pPosition) == ChannelGroup.TOGGLE) {

			// A convert view with a tag is a parent row and is not reused; toggle rows never get a
			// tag, so theirs stays null.
			if (pConvertView == null || pConvertView.getTag() != null) {
				view = View.inflate(pParent.getContext(),
						R.layout.dropdownitem_toggle, null);
			} else {
				view = pConvertView;
			}

			final View viewToggle = view.findViewById(de.lorvanix.base.R.id.item_toggle);
			if (viewToggle instanceof TextView) {
				if (aSession.isCurrentUserChannelGroups()) {
					((TextView) viewToggle).setText("\u00a0an");
					viewToggle.setBackgroundResource(R.drawable.ic_toggle_a);
				} else {
					((TextView) viewToggle).setText("aus");
					viewToggle.setBackgroundResource(R.drawable.ic_toggle_i);
				}
			}
		} else {
			// A null-tag convert view is a toggle row, so null is passed and the parent builds a
			// fresh row instead of reusing it.
			view = super.getDropDownView(pPosition, pConvertView != null
					&& pConvertView.getTag() == null ? null : pConvertView, pParent);
		}

		return view;
	}
}
