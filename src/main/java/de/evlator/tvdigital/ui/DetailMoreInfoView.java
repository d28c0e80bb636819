/*
 * A vertical layout that shows a broadcast's extra info as stacked label and value text rows.
 * setBroadcast takes the broadcast's string array, hides or shows the view, and calls refresh.
 * refresh walks the array: even indices become labels with an icon or an indent, odd indices
 * become italic values, and null entries are skipped. Text views are pooled and reused across
 * calls, moved into the right child slot, and surplus children are dropped. While children change,
 * aBlockRequestLayout makes the requestLayout override ignore calls, and setBroadcast then
 * requests a single layout itself.
 */
package de.evlator.tvdigital.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.base.R;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.ui.TextView;
import de.evlator.ui.util.TypefaceCache;
import de.evlator.util.Array;

public class DetailMoreInfoView extends LinearLayout
{
	private static final String STR_BROADCAST_TIME             = "Ausstrahlung";
	private static final String STR_ORIGINAL_TITLE             = "Originaltitel";

	/**
	 * Pool of label views, reused in order on each refresh; it only grows, and unused entries are
	 * just detached from the layout.
	 */
	private Array<TextView> aTmpKeys                           = new Array<TextView>(0, 4);
	/**
	 * Pool of value views, handled the same way as the label pool.
	 */
	private Array<TextView> aTmpValues                         = new Array<TextView>(0, 4);
	private Typeface aTypefaceNormal;
	private Typeface aTypefaceItalic;
	private int aTextColor                                     = 0xFF132D44;
	private int aDrawableOriginalTitle;
	/**
	 * Pixel difference between the intrinsic widths of the original-title icon and the
	 * broadcast-time icon; it stays 0 if those drawables cannot be loaded.
	 */
	private int aDrawableWidthAdjust                           = 0;
	/**
	 * Current info array. Even index is a label, odd index is its value. setBroadcast compares it
	 * by reference.
	 */
	private String[] aPinInfos;
	private boolean aBlockRequestLayout;

	public DetailMoreInfoView(Context context)
	{
		this(context, null);
	}

	public DetailMoreInfoView(Context context, AttributeSet set)
	{
		this(context, set, 0);
	}

	public DetailMoreInfoView(Context context, AttributeSet set, int defStyle)
	{
		super(context, set, defStyle);

		initialize(context, set, defStyle, 0);
	}

	public DetailMoreInfoView(Context context, AttributeSet set, int defStyle, int defStyleRes)
	{
		super(context, set, defStyle, defStyleRes);

		initialize(context, set, defStyle, defStyleRes);
	}

	private void initialize(Context context, AttributeSet set, int defStyle, int defStyleRes)
	{
		// Starts hidden; setBroadcast makes it visible once info arrives.
		setVisibility(View.GONE);
		
		setOrientation(LinearLayout.VERTICAL);

		setBaselineAligned(false);

		final TypedArray a = context.getTheme().obtainStyledAttributes(set, R.styleable.DetailMoreInfoView, defStyle, defStyleRes);
		final int aCount = a.getIndexCount();
		String aFontNormal = null;
		String aFontItalic = null;
		for (int i = 0; i < aCount; ++i)
		{
			final int aAttr = a.getIndex(i);

			if (aAttr == 1)
			{
				// typeface (normal)
				aFontNormal = a.getString(aAttr);
			}
			else if (aAttr == 2)
			{
				// typeface (italic)
				aFontItalic = a.getString(aAttr);
			}
			else if (aAttr == 0)
			{
				// text color
				aTextColor = a.getColor(aAttr, 0xFF132D44);
			}
		}
		a.recycle();

		aTypefaceNormal = TypefaceCache.getAssetTypeface(context, aFontNormal);
		aTypefaceItalic = TypefaceCache.getAssetTypeface(context, aFontItalic);

		// With no italic typeface obtained, values fall back to the normal one.
		if (aTypefaceItalic == null) {
			aTypefaceItalic = aTypefaceNormal;
		}
		aDrawableOriginalTitle = de.lorvanix.tvdigital.R.drawable.ic_original_title;

		// width difference between the two key icons, used to align the key texts
		try
		{
			final int aDrawableW = getResources().getDrawable(de.lorvanix.tvdigital.R.drawable.ic_broadcast_time).getIntrinsicWidth();
			final int aTargetDrawableW = getResources().getDrawable(aDrawableOriginalTitle).getIntrinsicWidth();
			// Example: an original-title icon 40 px wide and a broadcast-time icon 32 px wide give
			// 8. That is added to the broadcast-time label's drawable padding so both labels' text
			// starts at the same x.
			aDrawableWidthAdjust = (aTargetDrawableW-aDrawableW);
		}
		catch (Throwable t)
		{
			// ignore
		}
	}

	/**
	 * aChildIndex counts the children placed so far. aCurChildCount is the total child count,
	 * including views inserted during this pass, so whatever lies past aChildIndex at the end is
	 * leftover.
	 */
	private void refresh()
	{
		aBlockRequestLayout = true;
		if (aPinInfos != null)
		{
			int aCurChildCount = getChildCount();
			int aChildIndex = 0;
			int aKeyTextIndex = 0;
			int aValueTextIndex = 0;
			// Tablets get wider label indent and icon padding below.
			final boolean aIsTablet = AbstractApplication.isTabletApp(getContext());

			// add/insert new/missing views
			// - key (even index)
			// - value (odd index)
			final int aValueTopPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.666666666666666666666666666666667f, getResources().getDisplayMetrics());
			final int aKeyTopPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
			final int aKeyLeftPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, aIsTablet ? 31 : 22, getResources().getDisplayMetrics());
			final int aDrawablePadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, aIsTablet ? 7 : 6, getResources().getDisplayMetrics());

			// item_more_info_text_size
			final int aTextSize = getResources().getInteger(de.lorvanix.tvdigital.R.integer.item_more_info_text_size);
			for (int i = 0; i < aPinInfos.length; ++i)
			{
				TextView aElementTextView = null;

				// Pairing goes by index parity only, so a null entry just drops that row. For
				// example, {"Ausstrahlung", "20:15", null, "x"} yields a label, a value, then a
				// second value.
				if (aPinInfos[i] != null)
				{
					if ((i % 2) == 0)
					{
						// key
						if (aKeyTextIndex < aTmpKeys.size())
						{
							aElementTextView = aTmpKeys.get(aKeyTextIndex);
						}
						else
						{
							aElementTextView = new TextView(getContext());
							aTmpKeys.push(aElementTextView);

							aElementTextView.setTextSize(aTextSize);
							aElementTextView.setCompoundDrawablePadding(aDrawablePadding);
							aElementTextView.setTextColor(aTextColor);
							aElementTextView.getPaint().setFakeBoldText(false);
						}

						// Views are reused, so typeface, icon and padding are all set again on
						// every pass. Only the first label gets zero top padding, so the list
						// starts flush with the top.
						aElementTextView.setTypeface(aTypefaceNormal);

						// This is a reference comparison, so it matches only this same interned
						// string instance. Equal text built at runtime falls through to the
						// indented, icon-less branch.
						if (aPinInfos[i] == STR_BROADCAST_TIME)
						{
							// left icon
							aElementTextView.setCompoundDrawablesWithIntrinsicBounds (
									de.lorvanix.tvdigital.R.drawable.ic_broadcast_time,
									0,
									0,
									0);
							// The narrower broadcast-time icon gets extra padding to line up with
							// the original-title label.
							aElementTextView.setCompoundDrawablePadding(aDrawablePadding+aDrawableWidthAdjust);

							// padding
							aElementTextView.setPadding(0,
									aElementTextView.getPaddingTop(),
									0,
									0);
						}
						else if (aPinInfos[i] == STR_ORIGINAL_TITLE)
						{
							// left icon
							aElementTextView.setCompoundDrawablesWithIntrinsicBounds (
									aDrawableOriginalTitle,
									0,
									0,
									0);

							// padding
							aElementTextView.setPadding(0,
									aElementTextView.getPaddingTop(),
									0,
									0);
						}
						else
						{
							// left icon
							aElementTextView.setCompoundDrawablesWithIntrinsicBounds (
									0,
									0,
									0,
									0);

							// left padding
							aElementTextView.setPadding(aKeyLeftPadding,
									aElementTextView.getPaddingTop(),
									0,
									0);
						}

						// top padding
						aElementTextView.setPadding(
								aElementTextView.getPaddingLeft(),
								aKeyTextIndex > 0 ? aKeyTopPadding : 0,
								0,
								0);

						// The colon is added here, so the array holds bare label text.
						aElementTextView.setText(aPinInfos[i] + ":");
						++aKeyTextIndex;
					}
					else
					{
						// value
						if (aValueTextIndex < aTmpValues.size())
						{
							// Value padding and line spacing never change, so they are set only
							// when the view is created.
							aElementTextView = aTmpValues.get(aValueTextIndex);
						}
						else
						{
							aElementTextView = new TextView(getContext());
							aTmpValues.push(aElementTextView);

							aElementTextView.setTextSize(aTextSize);
							aElementTextView.setCompoundDrawablePadding(aDrawablePadding);
							aElementTextView.setTextColor(aTextColor);

							// left and top padding
							aElementTextView.setPadding(aKeyLeftPadding,
									aValueTopPadding,
									0,
									0);
							aElementTextView.setLineSpacing(0f, 1.15f);
							aElementTextView.getPaint().setFakeBoldText(false);
						}


						aElementTextView.setTypeface(aTypefaceItalic);

						aElementTextView.setText(aPinInfos[i]);
						++aValueTextIndex;
					}

					// attach to tree
					if (aElementTextView.getParent() == null)
					{
						// new
						addViewInLayout(aElementTextView,
								aChildIndex,
								aElementTextView.getLayoutParams() == null ? generateDefaultLayoutParams() : aElementTextView.getLayoutParams(),
										true);

						// The insertion shifted later children up by one, so the total grows with
						// it.
						++aCurChildCount;
					}
					else
					{
						// view was already added -> check for position
						final int aExistingIndex = indexOfChild(aElementTextView);
						// A reused view can sit at another index when earlier entries turned null
						// or new ones appeared. Detach and attach moves it without the full remove
						// and add handling.
						if (aExistingIndex != aChildIndex)
						{
							// move to the expected position
							detachViewFromParent(aExistingIndex);
							attachViewToParent(aElementTextView,
									aChildIndex,
									aElementTextView.getLayoutParams() == null ? generateDefaultLayoutParams() : aElementTextView.getLayoutParams());
						}
					}

					++aChildIndex;
				}
			}
			// Example: with 6 children before and 4 placed now, 2 views are removed starting at
			// index 4.
			if (aChildIndex != aCurChildCount)
			{
				removeViewsInLayout(aChildIndex, aCurChildCount-aChildIndex);
			}
		}
		else
		{
			// No info means no rows.
			removeAllViewsInLayout();
		}
		aBlockRequestLayout = false;
	}

	/**
	 * The rebuild runs only when the broadcast carries a different array instance. Passing the
	 * same array again does nothing.
	 */
	public void setBroadcast(BroadcastNG aElement)
	{
		if (aElement == null)
		{
			if (aPinInfos != null)
			{
				aPinInfos = null;

				// hide
				aBlockRequestLayout = true;
				removeAllViewsInLayout();
				aBlockRequestLayout = false;
				setVisibility(View.GONE);
			}
		}
		else if (aPinInfos != aElement.moreInfo)
		{
			if (aPinInfos == null)
			{
				aPinInfos = aElement.moreInfo;

				// show and update content
				refresh();
				// Switching from GONE already triggers a relayout, so there is no explicit
				// requestLayout here.
				setVisibility(View.VISIBLE);
			}
			else
			{
				aPinInfos = aElement.moreInfo;
				if (aPinInfos == null)
				{
					// hide
					aBlockRequestLayout = true;
					removeAllViewsInLayout();
					aBlockRequestLayout = false;
					setVisibility(View.GONE);
				}
				else
				{
					// refresh & request layout
					refresh();
					// refresh changed the children while layout requests were suppressed, so a
					// layout is requested once here.
					requestLayout();
				}
			}
		}
	}

	@Override
	public void requestLayout()
	{
		// Calls are dropped while refresh or setBroadcast is changing children in bulk.
		if (!aBlockRequestLayout)
		{
			super.requestLayout();
		}
	}
}
