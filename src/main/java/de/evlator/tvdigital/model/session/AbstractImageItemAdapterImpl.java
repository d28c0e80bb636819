/*
 * Binds a session's image items to list rows and drop-down rows. Each row shows the item's
 * drawable and cleaned name, and the item is stored as the row's tag. Subclasses supply the item
 * array through getItems and may swap the list-row drawable through getDrawable. getDropDownView
 * ignores that hook and always uses the combined drawable. Positions are found by item id,
 * narrowed to short.
 */
package de.evlator.tvdigital.model.session;

import android.content.Context;
import android.database.DataSetObservable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.lorvanix.tvdigital.R;
import de.evlator.gong.model.AbstractImageItem;
import de.evlator.gong.model.session.AbstractImageItemAdapter;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.graphics.ColorFilterStateDrawable;
import de.evlator.ui.ScaleFitImageView;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.Helper;

abstract class AbstractImageItemAdapterImpl<T extends AbstractImageItem<T>> extends AbstractImageItemAdapter<T> {

	AbstractImageItemAdapterImpl(final AbstractSession pSession, final DataSetObservable pObservable) {
		super(pSession, pObservable);
	}

	@Override
	public int getItemPosition(final long pItemId) {
		// Narrowing to short wraps ids outside the short range, e.g. 65537 is searched for as 1.
		return AbstractImageItem.findItemPosition((short) pItemId, (AbstractImageItem[]) getItems());
	}

	/**
	 * Default drawable for getView rows only; subclasses override it to draw something other than
	 * the combined drawable, while getDropDownView keeps calling getCombinedDrawable directly.
	 */
	protected Drawable getDrawable(final Context pContext, final T pItem) {
		return pItem.getCombinedDrawable(pContext);
	}

	@Override
	public View getView(final int pPosition, final View pConvertView, final ViewGroup pParent) {
		View view = pConvertView;

		if (view == null) {
			// A null item leaves newDrawable null, so the image is cleared and the title below
			// falls back to an empty name.
			view = View.inflate(pParent.getContext(), R.layout.imageitem, null);
		}

		final T item = getItem(pPosition);
		Drawable newDrawable = null;
		if (item != null) {
			newDrawable = getDrawable(view.getContext(), item);
		}
		final View viewImage = view.findViewById(de.lorvanix.base.R.id.item_image);
		if (viewImage instanceof ImageView) {
			((ImageView) viewImage).setImageDrawable(newDrawable);
		} else if (viewImage instanceof ScaleFitImageView) {
			// On a ScaleFitImageView the drawable is replaced only when it differs, so rebinding a
			// row to the same item keeps its current drawable; a ColorFilterStateDrawable, as
			// GenreAdapter installs, is compared by its current inner drawable, so its wrapping
			// survives a rebind.
			final Drawable oldDrawable = ((ScaleFitImageView) viewImage).getDrawable();
			if (oldDrawable instanceof ColorFilterStateDrawable) {
				if (!oldDrawable.getCurrent().equals(newDrawable)) {
					((ScaleFitImageView) viewImage).setImageDrawable(newDrawable);
				}
			} else if (oldDrawable != null) {
				if (!oldDrawable.equals(newDrawable)) {
					((ScaleFitImageView) viewImage).setImageDrawable(newDrawable);
				}
			} else {
				((ScaleFitImageView) viewImage).setImageDrawable(newDrawable);
			}
		}
		final View viewTitle = view.findViewById(de.lorvanix.base.R.id.item_title);
		if (viewTitle instanceof TextView) {
			((TextView) viewTitle).setText(Helper.selectNotNull(new String[] { item != null ? item.getNameClean() : "", "" }));
		}

		// The tag lets callers get the item from a row, and getDropDownView uses it to decide
		// whether a row must be rebuilt.
		view.setTag(item);

		return view;
	}

	@Override
	public View getDropDownView(final int pPosition, final View pConvertView, final ViewGroup pParent) {
		View view = pConvertView;

		if (view == null) {
			view = View.inflate(pParent.getContext(), R.layout.dropdownimageitem, null);
		}

		final T item = getItem(pPosition);

		// The tag is compared by reference, so a recycled row already bound to this same item
		// object is returned untouched and nothing is rebuilt.
		if (view.getTag() != item) {
			Drawable drawable = null;
			if (item != null) {
				drawable = item.getCombinedDrawable(view.getContext());
			}

			final View viewImage = view.findViewById(de.lorvanix.base.R.id.item_image);
			if (viewImage instanceof ImageView) {
				((ImageView) viewImage).setImageDrawable(drawable);
			} else if (viewImage instanceof ScaleFitImageView) {
				((ScaleFitImageView) viewImage).setImageDrawable(drawable);
			}

			final TextView viewTitle = ViewUtil.findViewByClass(view, TextView.class);
			if (viewTitle != null) {
				// When the layout has no item_image view, the drawable is put above the title
				// instead; otherwise the compound drawables are cleared so a recycled row does not
				// keep a previous item's icon.
				if (viewImage == null && drawable != null) {
					viewTitle.setCompoundDrawables(null, drawable, null, null);
				} else {
					viewTitle.setCompoundDrawables(null, null, null, null);
				}
				viewTitle.setText(Helper.selectNotNull(new String[] { item != null ? item.getNameClean() : "", "" }));
			}

			view.setTag(item);
		}

		return view;
	}

	@Override
	public Session getSession() {
		// The cast requires the session given at construction to be a Session, or
		// ClassCastException is thrown here.
		return (Session) super.getSession();
	}
}
