/*
 * Shows a broadcast's description, director and actors as a vertical stack of up to three
 * TextViews, and hides itself when none is present. setBroadcast copies the three strings into
 * aPinInfos and calls refresh only when one of them changed by reference. refresh takes TextViews
 * from a pool, places them in order with the *InLayout child methods and removes leftovers.
 * Meanwhile aBlockRequestLayout makes requestLayout a no-op, so a single layout request follows
 * the whole update.
 */
package de.evlator.tvdigital.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.lorvanix.base.R;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.ui.util.TypefaceCache;
import de.evlator.util.Array;

public class DetailDescriptionViewNG extends LinearLayout {
	/**
	 * Horizontal text padding and the bottom margin of the director and actors rows, in dp.
	 */
	private final static int TEXT_PADDING = 10;

	/**
	 * Vertical text padding in dp.
	 */
	private final static int VERTICAL_PADDING = TEXT_PADDING + 5;

	private final static int REGIE_ACTORS_SPACER = 10;

	private boolean aBlockRequestLayout;

	// ===========================================================
	// Fields
	// ===========================================================

	private String[] aPinInfos;

	/**
	 * Pool of TextViews indexed by visible row. Views removed from the layout stay here and are
	 * attached again later.
	 */
	private Array<TextView> aTempViews = new Array<TextView>(0, 4);

	/**
	 * Medium face for the description, regular face for the director and actors rows.
	 */
	private Typeface aTypefaceNormal, aTypefaceThin;

	// ===========================================================
	// Constructors
	// ===========================================================

	public DetailDescriptionViewNG(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initialize(context, attrs, defStyleAttr, 0);
	}

	public DetailDescriptionViewNG(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initialize(context, attrs, defStyleAttr, defStyleRes);
	}

	public DetailDescriptionViewNG(final Context pContext) {
		this(pContext, null);
	}

	public DetailDescriptionViewNG(final Context pContext, final AttributeSet pAttributes) {
		this(pContext, pAttributes, 0);
	}

	private void initialize(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		// Hidden until setBroadcast supplies at least one non-null field.
		setVisibility(View.GONE);
		setOrientation(LinearLayout.VERTICAL);

		aTypefaceNormal = TypefaceCache.getAssetTypeface(context, "Roboto-Medium", Typeface.NORMAL);
		aTypefaceThin = TypefaceCache.getAssetTypeface(context, "Roboto-Regular", Typeface.NORMAL);
	}

	// ===========================================================
	// Methods
	// ===========================================================

	private void refresh() {
		aBlockRequestLayout = true;
		if (aPinInfos != null) {
			int lVisibleIndex = 0;
			int lChildren = getChildCount();

			// With density 2.0 the padding is 30 px vertically and 20 px horizontally.
			final float lDensity = getResources().getDisplayMetrics().density;
			final int lVertical = (int)(VERTICAL_PADDING * lDensity);

			final float lSpacer = TEXT_PADDING * lDensity;
			final int lHorizontal = (int)lSpacer;
			final SpannableStringBuilder lBuilder = new SpannableStringBuilder();
			TextView lText;
			// Slot 0 is the description, slot 1 the director and slot 2 the actors. Null slots get
			// no row, so the visible rows pack together.
			for (int i = 0; i < aPinInfos.length; i++) {
				if (aPinInfos[i] != null) {
					if (i == 1) {
						// Regie
						lBuilder.append("Regie: ");
					} else if (i == 2) {
						// Schauspieler
						lBuilder.append("Schauspieler: ");
					}
					lBuilder.append(aPinInfos[i]);

					// Padding, color and size are set only when a pooled view is first created.
					if (aTempViews.size() > lVisibleIndex) {
						lText = aTempViews.get(lVisibleIndex);
					} else {
						final Array<TextView> lTempViews = aTempViews;
						lText = new TextView(getContext());
						lTempViews.push(lText);
						lText.setTextColor(getContext().getResources().getColor(R.color.black));
						lText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
						lText.setPadding(lHorizontal, lVertical, lHorizontal, lVertical);
					}
					lText.setTypeface(i == 0 ? aTypefaceNormal : aTypefaceThin);

					// Only the director and actors rows get the info background. The description
					// row clears any background left from an earlier use of the same pooled view.
					if (i != 0) {
						@SuppressWarnings("deprecation")
						final Drawable lDrawable = getContext().getResources()
								.getDrawable(de.lorvanix.tvdigital.R.drawable.color_detail_textview_info_background);
						lText.setBackgroundDrawable(lDrawable);
					} else {
						lText.setBackgroundDrawable(null);
					}
					lText.setText(lBuilder);
					lBuilder.clear();

					lVisibleIndex++;
					// A view with no parent is new or was removed earlier, so it is added at its
					// row position. lChildren grows with it so the trailing-removal count stays
					// right.
					if (lText.getParent() == null) {
						final LinearLayout.LayoutParams lLayoutParams = (LinearLayout.LayoutParams)(lText.getLayoutParams() == null ? generateDefaultLayoutParams()
								: lText.getLayoutParams());
						lLayoutParams.bottomMargin = i != 0 ? lHorizontal : 0;
						addViewInLayout(lText, lVisibleIndex - 1, lLayoutParams, true);
						lChildren++;
					} else {
						final int lIndex = indexOfChild(lText);
						// A pooled view at another index is moved to its row by detach and attach
						// rather than a full remove, and the margin rule is applied again.
						if (lIndex != lVisibleIndex - 1) {
							detachViewFromParent(lIndex);

							final android.widget.LinearLayout.LayoutParams lLayoutParams = (LinearLayout.LayoutParams)(lText.getLayoutParams() == null ? generateDefaultLayoutParams()
									: lText.getLayoutParams());
							lLayoutParams.bottomMargin = i != 0 ? lHorizontal : 0;
							attachViewToParent(lText, lVisibleIndex - 1, lLayoutParams);
						} else {
							((LinearLayout.LayoutParams)lText.getLayoutParams()).bottomMargin = i != 0 ? lHorizontal : 0;
						}
					}
				}
			}

			// Example: three rows before and only the description now leaves lVisibleIndex 1, so
			// two views from index 1 on are removed.
			if (lVisibleIndex != lChildren) {
				removeViewsInLayout(lVisibleIndex, lChildren - lVisibleIndex);
			}
		} else {
			removeAllViewsInLayout();
		}
		aBlockRequestLayout = false;
	}

	// ===========================================================
	// Event-Methods
	// ===========================================================

	@Override
	public void requestLayout() {
		// While refresh or a clear is running, layout requests from child changes are dropped.
		if (!aBlockRequestLayout) {
			super.requestLayout();
		}
	}

	// ===========================================================
	// Getter & Setter
	// ===========================================================

	public void setBroadcast(final BroadcastNG pBroadcast) {
		// A null broadcast clears and hides the view only if something was showing.
		if (pBroadcast == null) {
			if (aPinInfos != null) {
				aPinInfos = null;

				aBlockRequestLayout = true;
				removeAllViewsInLayout();
				aBlockRequestLayout = false;

				setVisibility(View.GONE);
			}
		} else {
			boolean lRefresh = false;
			if (aPinInfos == null) {
				aPinInfos = new String[3];
			}
			// The comparison is by reference, so an equal but new String still triggers a refresh.
			if (aPinInfos[0] != pBroadcast.description) {
				aPinInfos[0] = pBroadcast.description;
				lRefresh = true;
			}
			if (aPinInfos[1] != pBroadcast.director) {
				aPinInfos[1] = pBroadcast.director;
				lRefresh = true;
			}
			if (aPinInfos[2] != pBroadcast.actors) {
				aPinInfos[2] = pBroadcast.actors;
				lRefresh = true;
			}

			// Visibility and the layout request follow refresh, after the block is lifted.
			if (aPinInfos[0] != null || aPinInfos[1] != null || aPinInfos[2] != null) {
				if (lRefresh) {
					refresh();

					setVisibility(View.VISIBLE);
					requestLayout();
				}
			} else {
				// With all three fields null, the view is cleared and hidden as for a null
				// broadcast.
				aPinInfos = null;

				aBlockRequestLayout = true;
				removeAllViewsInLayout();
				aBlockRequestLayout = false;

				setVisibility(View.GONE);
			}
		}
	}
}
