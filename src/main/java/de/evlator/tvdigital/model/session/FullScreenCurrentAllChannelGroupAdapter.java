/*
 * Adapter over current channel groups that inserts one extra row at position 0, labelled
 * "Maximieren" with a fullscreen icon, and shifts every parent position by one. The extra row has
 * a null item, id -1 and a view type of its own numbered after the parent's types.
 */
package de.evlator.tvdigital.model.session;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.lorvanix.base.R;
import de.evlator.gong.model.ChannelGroup;

public class FullScreenCurrentAllChannelGroupAdapter extends ChannelGroupAdapter {

	FullScreenCurrentAllChannelGroupAdapter(final Session pSession) {
		super(pSession, Type.CURRENT, true);
	}

	@Override
	public int getCount() {
		return super.getCount() + 1;
	}

	@Override
	public ChannelGroup getItem(final int pPosition) {
		// Position 1 maps to parent position 0, and so on.
		return pPosition == 0 ? null : super.getItem(pPosition - 1);
	}

	@Override
	public long getItemId(final int pPosition) {
		return pPosition == 0 ? -1 : super.getItemId(pPosition - 1);
	}

	@Override
	public int getItemPosition(final ChannelGroup pItem) {
		final int result = super.getItemPosition(pItem);
		// A not-found -1 stays -1; any other result shifts by one, e.g. parent 0 becomes 1.
		return result != -1 ? result + 1 : -1;
	}

	@Override
	public int getViewTypeCount() {
		return super.getViewTypeCount() + 1;
	}

	@Override
	public int getItemViewType(final int pPosition) {
		// The parent's types are 0 to n-1, so n is free for the extra row, matching the
		// getViewTypeCount increase.
		return pPosition == 0 ? super.getViewTypeCount() : super
				.getItemViewType(pPosition - 1);
	}

	@Override
	public View getView(final int pPosition, final View pConvertView, final ViewGroup pParent) {
		View view;
		if (pPosition == 0) {
			// A missing row is inflated like the parent's rows; a given one already contains item_title.
			view = pConvertView;
			if (view == null)
				view = View.inflate(pParent.getContext(), R.layout.item, null);

			final View viewTitle = view.findViewById(R.id.item_title);
			if (viewTitle instanceof TextView) {
				((TextView) viewTitle).setText("Maximieren");

				// Bounds are set to the intrinsic size because setCompoundDrawables draws a
				// drawable only with its bounds already set.
				Drawable icon = pParent.getResources().getDrawable(de.lorvanix.tvdigital.R.drawable.fullscreen_normal);
				icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
				((TextView) viewTitle).setCompoundDrawables(null, null, icon, null);
			}
		} else {
			view = super.getView(pPosition, pConvertView, pParent);
		}

		return view;
	}
}
