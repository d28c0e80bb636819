/*
 * Fixes the height of every line it covers at aHeight pixels by rescaling the font metrics in
 * chooseHeight; it changes nothing about how glyphs are drawn.
 */
package de.evlator.text.style;

import android.graphics.Paint;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.LineHeightSpan;

public class ParagraphLineHeightSpan extends CharacterStyle implements LineHeightSpan {

	private final int aHeight;
	private int lastCalculatedAscentFallback = -1;

	public ParagraphLineHeightSpan(int pHeight) {
		aHeight = pHeight;
	}

	@Override
	public void chooseHeight(final CharSequence text, final int start, final int end, final int spanstartv,
	      final int lineHeight, final Paint.FontMetricsInt paint) {   	
    	int textHeight = paint.descent - paint.ascent;
    	int oldTop = paint.ascent - paint.top;
    	if (textHeight == 0) {
    		// prevent division by zero, reuse last valid ascent
    		paint.ascent = this.lastCalculatedAscentFallback;
    	} else {
    		// Scales ascent by aHeight over the old text height, then keeps the old top and bottom
    		// gaps: ascent -30, descent 10, aHeight 60 gives ascent -45 and descent 15.
    		paint.ascent = paint.ascent * aHeight / textHeight;
    		this.lastCalculatedAscentFallback = paint.ascent;
    	}
    	paint.top = paint.ascent - oldTop;
    	
    	int oldBottom = paint.bottom - paint.descent;
    	paint.descent = paint.ascent + aHeight;
    	paint.bottom = paint.descent + oldBottom;    
    }

	@Override
	public void updateDrawState(final TextPaint tp) {
		// no-op
	}
}
