/*
 * Sets one fixed pixel text size both when text is measured and when it is drawn, so the line
 * metrics fit the drawn size.
 */
package de.evlator.text.style;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Sets the text size in pixels.
 */
public class TextSizeSpan extends MetricAffectingSpan {

	private final float aSize;

	public TextSizeSpan(float pSizePx) {
		aSize = pSizePx;
	}

	@Override
	public void updateDrawState(TextPaint pPaint) {
		pPaint.setTextSize(aSize);
	}

	@Override
	public void updateMeasureState(TextPaint pPaint) {
		pPaint.setTextSize(aSize);
	}
}
