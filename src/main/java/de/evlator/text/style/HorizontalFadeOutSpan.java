package de.evlator.text.style;

import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

/**
 * Draws the text in one colour that fades to transparent from x = fadeStart to fadeStart +
 * fadeWidth (layout coordinates); text right of that is invisible. Meant for the end of the last
 * line of a cut text.
 */
public class HorizontalFadeOutSpan extends CharacterStyle implements UpdateAppearance {

	private final int aColor;
	private final float aFadeWidth;
	private final float aFadeStart;
	private LinearGradient aShader;

	public HorizontalFadeOutSpan(int pColor, float pFadeWidth, float pFadeStart) {
		aColor = pColor;
		aFadeWidth = pFadeWidth;
		aFadeStart = pFadeStart;
	}

	@Override
	public void updateDrawState(TextPaint pPaint) {
		pPaint.setColor(aColor);
		if (aFadeWidth > 0) {
			if (aShader == null) {
				aShader = new LinearGradient(aFadeStart, 0, aFadeStart + aFadeWidth, 0, aColor, aColor & 0x00FFFFFF,
						Shader.TileMode.CLAMP);
			}
			pPaint.setShader(aShader);
		}
	}
}
