/*
 * Draws an item's picture and its name in the lower-right corner of the view, with the name turned
 * 45 degrees along a diagonal. setItem drops the cached drawable, and onDraw then loads a cropped
 * drawable for the new item. If that item is a Genre and a themed colour was given, the drawable
 * is tinted before it is scaled into the corner. The name is shortened with an ellipsis until it
 * fits along the line from 20% width at the bottom edge to 89% width at 31% height. The text is
 * drawn in white at 10dp, in the theme font in bold or, without one, the default bold typeface.
 */
package de.evlator.tvdigital.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import de.lorvanix.base.R;
import de.evlator.gong.model.AbstractImageItem;
import de.evlator.gong.model.Genre;
import de.evlator.ui.util.GraphicUtils;
import de.evlator.ui.util.MetricUtil;
import de.evlator.ui.util.TextLayoutHelper;
import de.evlator.ui.util.TypefaceCache;

public class CornerView extends View
{
	private AbstractImageItem<?> mItem;
	private Drawable mDrawable;
	private Rect mRect = new Rect();
	private TextPaint mPaint;
	private ColorFilter mColorFilter;
	
	public CornerView(Context context)
	{
		this(context, null);
	}
	
	public CornerView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public CornerView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		String	strFont	= getResources().getString(R.string.themeFont);
		mPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		if (strFont != null && strFont.length() > 0)
			mPaint.setTypeface(TypefaceCache.getAssetTypeface(getContext(), strFont, Typeface.BOLD));
		else
			mPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		// Starts fully transparent, so there is no tint unless drawable_color supplies a colour.
		int iColor = 0x00000000;
		final TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, de.lorvanix.tvdigital.R.styleable.CornerView, defStyle, 0);
		final int count = typedArray.getIndexCount();
		for (int i = 0; i < count; i++)
		{
		    final int attr = typedArray.getIndex(i);
		    if (attr == de.lorvanix.tvdigital.R.styleable.CornerView_drawable_color)
				iColor = typedArray.getColor(attr, 0x00000000);
		}
		typedArray.recycle();	// after loop

		mPaint.setTextSize(MetricUtil.dpToPx(10.0f, getContext()));
		mPaint.setColor(Color.WHITE);
		// Only a colour with a nonzero alpha byte makes a filter; SRC_IN paints that colour
		// wherever the drawable has coverage, keeping its shape.
		if((0xFF000000 & iColor) != 0)
			mColorFilter = new PorterDuffColorFilter(iColor, PorterDuff.Mode.SRC_IN);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		if (mItem != null)
		{
			if (mDrawable == null)
			{
				if ((mDrawable = mItem.getCroppedDrawable(getContext(), 0)) != null)
				{
					if(null != mColorFilter && mItem instanceof Genre)
						mDrawable.setColorFilter(mColorFilter);
					mDrawable.setBounds(0, 0, mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight());
					mDrawable.setCallback(this);
				}
			}
			float	x1, y1, x2, y2, x, y, s;
			if (mDrawable != null)
			{
				// Empty bounds would draw nothing, so the intrinsic size is restored; the callback
				// is off meanwhile so any invalidation from the resize does not reach this view
				// during drawing.
				if (mDrawable.getBounds().isEmpty())
				{
					mDrawable.setCallback(null);
					mDrawable.setBounds(0, 0, mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight());
					mDrawable.setCallback(this);
				}
				canvas.save(Canvas.MATRIX_SAVE_FLAG);
				// A Genre picture is fitted, unrotated, between the midpoint of the corner
				// diagonal and the padded bottom-right edge. For a 100x100 view at density 1, fPad
				// is 4 and the midpoint is 65.5,65.5, leaving a 30x30 box.
				if(mItem instanceof Genre)
				{
					final float fPad = 4 * getResources().getDisplayMetrics().density;
					x1 = getWidth() * 0.35f;
					y1 = getHeight() - fPad;
					x2 = getWidth() - fPad;
					y2 = getHeight() * 0.35f;
					x = x1 + (x2 - x1) / 2;
					y = y2 + (y1 - y2) / 2;
					s = GraphicUtils.measureScaleDown((int)(getWidth()-x-fPad), (int)(getHeight()-y-fPad), mDrawable.getBounds().width(), mDrawable.getBounds().height());
					canvas.scale(s, s);
					// Translating by x/s after scaling by s places the picture's origin at x,y in
					// view pixels.
					canvas.translate(x/s, y/s);
				}
				else
				{
					x1 = getWidth() * 0.35f;
					y1 = getHeight();
					x2 = getWidth();
					y2 = getHeight() * 0.35f;
					x = x2 - x1;
					y = y2 - y1;
					// fMax is the length of the diagonal from (0.35w, h) to (w, 0.35h); for a
					// 100x100 view it is about 91.9, so the picture fits a box of about 55x36.
					float fMax = (float)Math.sqrt(x * x + y * y);
					x = x1 + (x2 - x1) / 2;
					y = y2 + (y1 - y2) / 2;
					s = GraphicUtils.measureScaleDown((int)(fMax * 0.6f), (int)(fMax * 0.4f), mDrawable.getBounds().width(), mDrawable.getBounds().height());
					// fTop is the distance from the top-left corner to the diagonal's midpoint,
					// about 95.5 for 100x100. After the -45 degree rotation, moving fTop along the
					// rotated vertical axis lands on that midpoint in a square view. There the
					// picture is centred horizontally.
					float	fTop = (float)Math.sqrt(x * x + y * y);
					canvas.rotate(-45, 0, 0);
					canvas.translate(-(mDrawable.getBounds().width()/2.0f)*s, fTop);
					canvas.scale(s, s);
				}
				mDrawable.draw(canvas);
				canvas.restore();
			}
			x1 = getWidth() * 0.2f;
			y1 = getHeight();
			x2 = getWidth() * 0.89f;
			y2 = getHeight() * 0.31f;

			x = x2 - x1;
			y = y2 - y1;

			// Length of the text line; about 97.6 px for a 100x100 view.
			float fMax = (float)Math.sqrt(x * x + y * y);
			String strTxt = mItem.getNameClean();
			// Each pass cuts two characters and appends the ellipsis sequence, until breakText
			// says the whole string fits in fMax or one character is left.
			while(strTxt.length() > 1 && mPaint.breakText(strTxt, true, fMax, null) < strTxt.length())
			{
				strTxt = strTxt.substring(0, strTxt.length()-2) + TextLayoutHelper.ELLIPSIS_SEQ;
			}
			mPaint.getTextBounds(strTxt, 0, strTxt.length(), mRect);
			canvas.save(Canvas.MATRIX_SAVE_FLAG);
			canvas.translate(x1 + (x2 - x1) / 2, y1 + (y2 - y1) / 2);
			canvas.rotate(-45, 0, 0);
			// Offsetting by the text bounds centres the glyphs on the translated midpoint in both
			// directions, not on the baseline.
			canvas.drawText(strTxt, (-mRect.left) - mRect.width() / 2.0f, (-mRect.top) - mRect.height() / 2.0f, mPaint);
			canvas.restore();
		}
	}
	
	public AbstractImageItem<?> getItem()
	{
		return mItem;
	}

	public void setItem(AbstractImageItem<?> aItem)
	{
		this.mItem = aItem;
		// Releasing the old drawable makes the next onDraw load the one for the new item.
		if(mDrawable != null)
		{
			mDrawable.setCallback(null);
			mDrawable = null;
		}
		invalidate();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		if(mDrawable != null)
		{
			mDrawable.setCallback(null);
			mDrawable = null;
		}
	}
	
	@Override
	protected boolean verifyDrawable(Drawable who)
	{
		// Lets the corner picture trigger redraws of this view.
		return super.verifyDrawable(who) || who == mDrawable;
	}
}
