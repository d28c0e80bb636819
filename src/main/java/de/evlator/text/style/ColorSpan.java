package de.evlator.text.style;

import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

/**
 * Draws the text in one colour. One instance may be set on several texts.
 */
public class ColorSpan extends CharacterStyle implements UpdateAppearance {

	private final int aColor;

	public ColorSpan(int pColor) {
		aColor = pColor;
	}

	public int getColor() {
		return aColor;
	}

	@Override
	public void updateDrawState(TextPaint pPaint) {
		pPaint.setColor(aColor);
	}
}
