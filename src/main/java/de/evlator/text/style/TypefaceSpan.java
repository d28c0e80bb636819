package de.evlator.text.style;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Sets a Typeface object (for example an asset font) on the text; a null typeface changes nothing.
 */
public class TypefaceSpan extends MetricAffectingSpan {

	private final Typeface aTypeface;

	public TypefaceSpan(Typeface pTypeface) {
		aTypeface = pTypeface;
	}

	@Override
	public void updateDrawState(TextPaint pPaint) {
		apply(pPaint);
	}

	@Override
	public void updateMeasureState(TextPaint pPaint) {
		apply(pPaint);
	}

	private void apply(TextPaint pPaint) {
		if (aTypeface != null) {
			pPaint.setTypeface(aTypeface);
		}
	}
}
