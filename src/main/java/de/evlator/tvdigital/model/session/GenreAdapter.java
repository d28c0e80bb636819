/*
 * Lists the session's genres using the genre layout. Each plain image drawable is wrapped in a
 * ColorFilterStateDrawable so the icon tints white when selected or pressed and medium blue
 * otherwise. The two colour filters are built once from resources and reused for every row. The
 * base getView compares such a wrapper by its current drawable, so already-wrapped rows are not
 * wrapped again.
 */
package de.evlator.tvdigital.model.session;

import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import de.lorvanix.tvdigital.R;
import de.evlator.gong.model.Genre;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.graphics.ColorFilterStateDrawable;
import de.evlator.ui.ScaleFitImageView;
import de.evlator.util.Helper;

public class GenreAdapter extends AbstractImageItemAdapterImpl<Genre> {

	/**
	 * Created lazily on the first row that needs wrapping, then shared by all rows.
	 */
	private ColorFilter							aWhiteColorFilter;
	private ColorFilter							aBlueColorFilter;

	/**
	 * State sets the tint filters are keyed on; EMPTY_STATE_SET is added last in getView.
	 */
	static final int[]	PRESSED_STATE_SET	= new int[] { android.R.attr.state_pressed };
	static final int[]	SELECTED_STATE_SET	= new int[] { android.R.attr.state_selected };
	static final int[]	EMPTY_STATE_SET		= Helper.EMPTY_INT_ARRAY;

	GenreAdapter(final AbstractSession pSession) {
		super(pSession, pSession.aGenresObservable);
	}

	@Override
	protected Genre[] getItems() {
		return aSession.getGenres();
	}

	@Override
	public View getView(final int pPosition, final View pConvertView, final ViewGroup pParent) {
		View view = pConvertView;

		if (view == null) {
			// Inflating the genre layout here makes super.getView reuse it instead of inflating
			// the default image item layout.
			view = View.inflate(pParent.getContext(), R.layout.imageitem_genre, null);
		}

		view = super.getView(pPosition, view, pParent);

		final View viewImage = view.findViewById(de.lorvanix.base.R.id.item_image);
		if (viewImage instanceof ScaleFitImageView) {
			final Drawable oldDrawable = ((ScaleFitImageView) viewImage)
					.getDrawable();
			// Only a plain, non-null drawable is wrapped; a wrapper already in place is left alone
			// so filters are not stacked.
			if (!(oldDrawable instanceof ColorFilterStateDrawable)
					&& oldDrawable != null) {
				if (aWhiteColorFilter == null) {
					aWhiteColorFilter = new PorterDuffColorFilter(pParent
							.getResources().getColor(de.lorvanix.base.R.color.white),
							PorterDuff.Mode.SRC_IN);
				}
				if (aBlueColorFilter == null) {
					aBlueColorFilter = new PorterDuffColorFilter(pParent
							.getResources()
							.getColor(de.lorvanix.base.R.color.mediumblue),
							PorterDuff.Mode.SRC_IN);
				}

				((ScaleFitImageView) viewImage).setImageDrawable(null);

				Drawable newDrawable = new ColorFilterStateDrawable(oldDrawable);
				((ColorFilterStateDrawable) newDrawable).addColorFilter(
						SELECTED_STATE_SET, aWhiteColorFilter);
				((ColorFilterStateDrawable) newDrawable).addColorFilter(
						PRESSED_STATE_SET, aWhiteColorFilter);
				((ColorFilterStateDrawable) newDrawable).addColorFilter(
						EMPTY_STATE_SET, aBlueColorFilter);
				((ScaleFitImageView) viewImage).setImageDrawable(newDrawable);
			}
		}

		return view;
	}
}
