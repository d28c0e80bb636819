/*
 * Draws a vertically scrolling column of channel logos, one per row of the bound BroadcastDataNG,
 * with horizontal scrolling pinned to zero. onDraw visits the rows that meet the canvas clip. For
 * each it creates or reuses one ImageTarget per channel id in aTargets, triggers its loading and
 * draws its drawable once the bitmap has arrived. After each pass, targets whose channel was not
 * drawn are revoked and removed. A drawable is laid out once and then moved between rows by
 * keeping its offset within a row, and invalidateDrawable and verifyDrawable map a drawable back
 * to its channel through the same SparseArray.
 */
package de.evlator.tvdigital.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.SparseArray;

import de.lorvanix.tvdigital.R;
import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.IBroadcastDataNGListener;
import de.evlator.gong.ui.ScrollBuddyLayout;
import de.evlator.ui.util.AbstractImageTarget;
import de.evlator.ui.util.AttributeSetHelper;
import de.evlator.ui.util.GraphicUtils;
import de.evlator.ui.util.MetricUtil;
import de.evlator.util.IntSet;

public class OverviewChannelView extends ScrollBuddyLayout implements IBroadcastDataNGListener {

	/**
	 * Source of the rows. A listener is registered on it only when its type is TYPE_REMEMBER (see
	 * setData).
	 */
	private BroadcastDataNG aData;
	/**
	 * Scratch rectangle shared by onDraw and invalidateDrawable, so no Rect is allocated per
	 * frame.
	 */
	private Rect aRect = new Rect();

	/**
	 * Keyed by channel id, so a channel that appears in several rows shares one target and one
	 * drawable.
	 */
	private SparseArray<ImageTarget> aTargets = new SparseArray<ImageTarget>();
	/**
	 * Channel ids drawn during the current onDraw pass. It is cleared at the end of each pass.
	 */
	private IntSet aUsedDrawables = new IntSet();

	/**
	 * Loads the logo for one channel id and exposes it as a drawable whose callback is this view.
	 */
	private class ImageTarget extends AbstractImageTarget {

		private Drawable drawable;

		ImageTarget(final Context context, final int channelId) {
			super(context, null, null, channelId, 0, null);
		}

		@Override
		protected void onChannelBitmap(final Bitmap bitmap, final boolean hires) {
			// A bitmap can arrive after onDraw pruning or a detach has dropped this target. It is
			// then revoked instead of being shown.
			if (aTargets.indexOfValue(this) < 0) {
				revoke();
			} else {
				drawable = new BitmapDrawable(OverviewChannelView.this.getResources(), bitmap);
				// With this callback, the drawable's invalidateSelf reaches invalidateDrawable
				// below.
				drawable.setCallback(OverviewChannelView.this);
				OverviewChannelView.this.invalidate();
			}
		}

		@Override
		protected void onRevokeBitmap() {
			// The drawable is invalidated before its callback is cleared, so the area it covered
			// is still repainted.
			if (drawable != null) {
				drawable.invalidateSelf();
				drawable.setCallback(null);
				drawable = null;
			}
		}
	}

	private int aRowHeight;
	private int aDividerHeight;
	private int aDividerVerticalCorrection;
	private int aMargin;
	private int aColumnWidth;
	private TextPaint aTextPaint;
	private Layout aTextLayout;
	/**
	 * The four shift values stay 0 when the view is built without attributes; aShiftTop moves
	 * every row down.
	 */
	private int aShiftLeft;
	private int aShiftTop;
	private int aShiftRight;
	private int aShiftBottom;

	public OverviewChannelView(final Context context) {
		this(context, null);
	}

	public OverviewChannelView(final Context context,
							   final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public OverviewChannelView(final Context context,
							   final AttributeSet attrs,
							   final int defStyle) {
		this(context, attrs, defStyle, 0);
	}

	public OverviewChannelView(final Context context,
							   final AttributeSet attrs,
							   final int defStyle,
							   final int styleRes) {
		super(context, attrs, defStyle);

        final boolean aTablet = AbstractApplication.isTabletApp(getContext());
        // Tablets take the row height from a dimension resource; other devices use 58dp.
        aRowHeight = aTablet ? getResources().getDimensionPixelSize(de.lorvanix.tvdigital.R.dimen.rasterVerticalRowSize) : MetricUtil.dpToPx(58.0F, context);
		aDividerHeight = MetricUtil.dpToPx(1.0F, context);
		aMargin = MetricUtil.dpToPx(2, getContext());

		aMargin = MetricUtil.dpToPx(5, getContext());
        aColumnWidth = MetricUtil.dpToPx(178, getContext());
		aTextPaint = new TextPaint();
		aTextPaint.setTextSize(MetricUtil.dpToPx(10.0F, getContext()));
		aTextPaint.setTextAlign(Paint.Align.CENTER);
		aTextPaint.setAntiAlias(true);
		aTextPaint.setColor(0xff000000);

		// Load attributes
		if (attrs != null) {
			// The helper indexes these attributes, and indexOf turns an attribute id into its
			// TypedArray index for the reads below.
			final AttributeSetHelper a = new AttributeSetHelper(android.R.attr.columnWidth, android.R.attr.textSize, android.R.attr.textStyle, android.R.attr.textColor, de.lorvanix.base.R.attr.shiftLeft, de.lorvanix.base.R.attr.shiftTop, de.lorvanix.base.R.attr.shiftRight, de.lorvanix.base.R.attr.shiftBottom);
			final TypedArray ta = a.obtainStyledAttributes(getContext(), attrs);

			// The dimension is read as a float and rounded; without the attribute the 178dp
			// default stays.
			aColumnWidth = Math.round(ta.getDimension(a.indexOf(android.R.attr.columnWidth), aColumnWidth));
			aTextPaint.setTextSize(ta.getDimension(a.indexOf(android.R.attr.textSize), aTextPaint.getTextSize()));
			aTextPaint.setColor(ta.getColor(a.indexOf(android.R.attr.textColor), aTextPaint.getColor()));
			aShiftLeft = ta.getDimensionPixelSize(a.indexOf(de.lorvanix.base.R.attr.shiftLeft), 0);
			aShiftTop = ta.getDimensionPixelSize(a.indexOf(de.lorvanix.base.R.attr.shiftTop), 0);
			aShiftRight = ta.getDimensionPixelSize(a.indexOf(de.lorvanix.base.R.attr.shiftRight), 0);
			aShiftBottom = ta.getDimensionPixelSize(a.indexOf(de.lorvanix.base.R.attr.shiftBottom), 0);

			// Recycled only after every value has been read.
			ta.recycle();

			// Enable drawing!
			setWillNotDraw(false);
		}
	}

	/**
	 * Reports drawables owned by any target as this view's own, which lets their callback
	 * invalidations be accepted.
	 */
	protected boolean verifyDrawable(Drawable dr) {
		if (super.verifyDrawable(dr)) {
			return true;
		} else {
			final SparseArray<ImageTarget> targets = aTargets;
			for(int i = targets.size() - 1; i >= 0; --i) {
				if (targets.valueAt(i).drawable == dr) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Every target is revoked and the map emptied; the next onDraw recreates targets as rows
	 * become visible.
	 */
	protected void onDetachedFromWindow() {
		final SparseArray<ImageTarget> targets = aTargets;
		for(int i = targets.size() - 1; i >= 0; --i) {
			targets.valueAt(i).revoke();
		}
		targets.clear();
		super.onDetachedFromWindow();
	}

	private int getItemCount() {
		return aData != null ? aData.rows.length : 0;
	}

	/**
	 * The x argument is dropped, so this view scrolls only vertically.
	 */
	public void scrollTo(int x, int y) {
		super.scrollTo(0, y);
	}

    protected int getScrollMaxX() {
        return 0;
    }

    @Override
    protected int getScrollMaxY() {
        // Example: 20 rows of 58px in a 800px high view with aShiftTop 0 gives 1160 - 800 = 360.
        return getItemCount() * aRowHeight - getHeight() + aShiftTop;
    }

    @Override
	public void invalidateDrawable(Drawable drawable) {
		// Drawables without bounds have not been laid out by onDraw yet, so there is no area to
		// repaint.
		if (aData != null && !drawable.getBounds().isEmpty()) {
			int index = aTargets.size() - 1;
			// Searches backwards for the target owning this drawable, to learn its channel id.
			while (index >= 0 && aTargets.valueAt(index).drawable != drawable) {
				--index;
			}
			if (index >= 0) {
				final int channelId = aTargets.keyAt(index);
				Rect rect = drawable.getBounds(); // Do NOT recycle this!
				
				// The visible content area in row coordinates, moved by the left and top shifts.
				aRect.set(getScrollX() + aShiftLeft, getScrollY() + aShiftTop, getScrollX() + getWidth() + aShiftLeft, getScrollY() + getHeight() + aShiftTop);
				// Only visible rows are checked. Example: scrollY 100, height 300, rowHeight 58
				// gives rows from 100/58 = 1 up to 400/58 = 6, rounded up to 7 because 400 % 58 is
				// not 0, and capped at rowCount.
				for(int i = Math.max(0, aRect.top / aRowHeight), end = Math.min(aRect.bottom / aRowHeight + (aRect.bottom % aRowHeight != 0 ? 1 : 0), aData.rowCount), top = i * aRowHeight; i < end; ++i, top += aRowHeight) {
					if (aData.rowChannelIds[i] == channelId) {
						// The shared drawable keeps the bounds of the row it was last drawn in, so
						// top % aRowHeight recovers its offset within a row, and that area is
						// invalidated in each visible row of this channel.
						invalidate(rect.left, top + rect.top % aRowHeight, rect.right, top + rect.top % aRowHeight + rect.height());
					}
				}
			}
		}
		super.invalidateDrawable(drawable);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Canvas is not clipped to scroll position but to window/view position.
		// Retrieve Rect area of items to be drawn to verify if bitmap loading is necessary.
		boolean draw = aData != null && canvas.getClipBounds(aRect) && !aRect.isEmpty();

		// Draw items visible
		int paddingLeft = getPaddingLeft();
		int itemWidth = getWidth() - paddingLeft - getPaddingRight();
		
		if (draw) {
			final SparseArray<ImageTarget> targets = aTargets;
			final IntSet used = aUsedDrawables;
			// Walks all rows but only processes those meeting the clip rectangle.
			for(int i = 0, h = aRowHeight; i < aData.rowCount; ++i) {

				// Only process items within clip area
				if (aRect.intersects(0, aDividerVerticalCorrection + (i * aRowHeight) + aShiftTop, getWidth(), aDividerVerticalCorrection + (i + 1) * h + aDividerHeight + aShiftTop)) {
					int channelId = aData.rowChannelIds[i];
					// A channel id of 0 draws no logo.
					if (channelId != 0) {
						// The channel is marked used before its bitmap exists, so the pruning
						// below keeps a target that is still loading.
						used.add(channelId);
						ImageTarget target = targets.get(channelId);

						// Create target holder
						if (target == null) {
							target = new ImageTarget(getContext(), channelId);
							targets.put(channelId, target);
						}

						// Trigger scaling or image loading
						target.trigger();

						final Drawable drawable = target.drawable;
						if (drawable != null) {
							Rect rect = drawable.getBounds(); // Do NOT recycle this!
							if (rect.isEmpty()) {
								// Item needs initial layout
								if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
									// The logo is scaled by GraphicUtils.measureScale against the
									// item width and row height, then centred. Example: a 120px
									// wide result in a 200px item with 10px left padding gets left
									// = 40 + 10 = 50.
									final float scale = GraphicUtils.measureScale(itemWidth, aRowHeight, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
									final int width = Math.round(drawable.getIntrinsicWidth() * scale);
									final int height = Math.round(drawable.getIntrinsicHeight() * scale);
									final int left = (itemWidth - width) / 2 + paddingLeft;
									final int top = i * aRowHeight  + aDividerVerticalCorrection + aShiftTop + (aRowHeight - height) / 2;
									drawable.setBounds(left, top, left + width, top + height);
								} else {
									// Skip uninitialized bitmap
									continue;
								}
							} else {
								// Item was layouted already and just needs vertical shift
								rect = drawable.getBounds();
								// Keeps the offset within a row and moves it to row i. Example:
								// rowHeight 58 and top 70 (offset 12) drawn in row 3 gives 12 +
								// 174 = 186.
								drawable.setBounds(rect.left, rect.top % aRowHeight + i * aRowHeight, rect.right, rect.top % aRowHeight + i * aRowHeight + rect.height());
							}

							drawable.draw(canvas);
						}
					}
				}
			}

			// Invalidate unused bitmaps
			for(int i = targets.size() - 1; i >= 0; --i) {
				// Iterates backwards so removeAt does not shift entries not yet visited; revoke
				// releases the bitmap of a channel not drawn this pass.
				if (!used.has(targets.keyAt(i))) {
					targets.valueAt(i).revoke();
					targets.removeAt(i);
				}
			}

			// Remember usage for next run
			used.clear();
		}
 	}

	public void setData(BroadcastDataNG data) {
		// Setting the same data again does nothing; otherwise the listener moves from the previous
		// data to the new one and layout is requested.
		if (aData != data) {
			final BroadcastDataNG prev = aData;
			if (prev != null && prev.type == BroadcastDataNG.TYPE_REMEMBER) {
				prev.removeListener(this);
			}
			if (data != null && data.type == BroadcastDataNG.TYPE_REMEMBER) {
				data.addListener(this);
			}
			aData = data;
			requestLayout();
		}
	}

	@Override
    public void onBroadcastDataUpdate(BroadcastDataNG data) {
		if (aData == data) {
			// postInvalidate lets the update arrive from a thread other than the UI thread;
			// updates for other data are ignored.
			postInvalidate();
		}
	}

	/**
	 * Only updates trigger a repaint; start, failure and completion need no action here.
	 */
	@Override
    public void onBroadcastDataStart(BroadcastDataNG data) {
	}

	@Override
    public void onBroadcastDataFailed(BroadcastDataNG data, final String url, final int status) {
	}

	@Override
	public void onBroadcastDataDone(BroadcastDataNG data) {
	}

}
