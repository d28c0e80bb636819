/*
 * Copies the typeface and text size of a held paint onto the text when it is measured and when it
 * is drawn, and its colour only when drawn.
 */
package de.evlator.text.style;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Gives the text the typeface, size and colour of another paint.
 */
public class TextPaintSpan extends MetricAffectingSpan {

	private final TextPaint aPaint;

	public TextPaintSpan(TextPaint pPaint) {
		aPaint = pPaint;
	}

	@Override
	public void updateDrawState(TextPaint pPaint) {
		// Drawing reuses the measuring step, so drawn and measured metrics match.
		updateMeasureState(pPaint);
		pPaint.setColor(aPaint.getColor());
	}

	@Override
	public void updateMeasureState(TextPaint pPaint) {
		pPaint.setTypeface(aPaint.getTypeface());
		pPaint.setTextSize(aPaint.getTextSize());
	}
}
