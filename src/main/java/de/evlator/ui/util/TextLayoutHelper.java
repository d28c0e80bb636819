package de.evlator.ui.util;

import android.text.DynamicLayout;
import android.text.Layout;
import android.text.TextPaint;

/**
 * Helpers for text layouts whose text is edited after the layout was built (a DynamicLayout over
 * a SpannableStringBuilder): the layouts returned here keep following edits of that text.
 */
public final class TextLayoutHelper
{
	/** The ellipsis as a single character. */
	public static final String ELLIPSIS_SEQ = "\u2026";

	/** The soft hyphen, an invisible hint where a word may break. */
	public static final String SOFT_HYPHEN_SEQ = "\u00AD";

	private TextLayoutHelper()
	{
	}

	/**
	 * Lays the text of layout out again with paint, at width (0 keeps the layout's width), with
	 * the layout's alignment and line spacing. When ellipsize is false the text is not cut and the
	 * result follows edits of the text; with ellipsize it ends in an ellipsis after maxLines.
	 */
	public static Layout reflow(final Layout layout, final int width, final int maxLines, final TextPaint paint, final boolean ellipsize)
	{
		final int aWidth = width > 0 ? width : layout.getWidth();
		final CharSequence aText = layout.getText();
		if (ellipsize && maxLines > 0)
		{
			return android.text.StaticLayout.Builder.obtain(aText, 0, aText.length(), paint, aWidth)
					.setAlignment(layout.getAlignment())
					.setLineSpacing(layout.getSpacingAdd(), layout.getSpacingMultiplier())
					.setIncludePad(false)
					.setMaxLines(maxLines)
					.setEllipsize(android.text.TextUtils.TruncateAt.END)
					.build();
		}
		return new DynamicLayout(aText, paint, aWidth, layout.getAlignment(), layout.getSpacingMultiplier(), layout.getSpacingAdd(), false);
	}

	/**
	 * Narrows layout to the width of its widest line (rounded up), so getWidth() tells how much
	 * room the text really takes. The line breaks stay the same, and a layout over editable text
	 * keeps following its edits.
	 */
	public static Layout strip(final Layout layout)
	{
		float aMax = 0;
		for (int i = 0, n = layout.getLineCount(); i < n; i++)
			aMax = Math.max(aMax, layout.getLineWidth(i));
		final int aWidth = Math.max(1, (int) Math.ceil(aMax));
		if (aWidth >= layout.getWidth())
			return layout;
		return new DynamicLayout(layout.getText(), layout.getPaint(), aWidth, layout.getAlignment(), layout.getSpacingMultiplier(), layout.getSpacingAdd(), false);
	}
}
