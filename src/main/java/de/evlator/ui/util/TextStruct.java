package de.evlator.ui.util;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.text.TextPaint;

import java.util.Arrays;

/**
 * A text broken into lines of at most a given width, drawn line by line with Canvas.drawText. It
 * is cheaper than a Layout for titles drawn many times. If the text needs more than the allowed
 * lines it is cut, and with fade the end of the last line fades out instead of being cut hard.
 * <p>
 * getLineCount() is negative after clear() (the lines must be built again with update), 0 for a
 * new struct or a text that got no lines.
 */
public class TextStruct
{
	private String aText;
	private int[] aLineStarts = new int[4];
	private int[] aLineEnds = new int[4];
	private int aLineCount;
	private boolean aFaded;
	private float aFadeStrength;
	private float aFadeLineWidth;
	private LinearGradient aFadeShader;
	private int aFadeColor;

	public TextStruct()
	{
		aLineCount = 0;
	}

	/**
	 * Drops the lines; getLineCount() is negative until the next update.
	 */
	public void clear()
	{
		aText = null;
		aLineCount = -1;
		aFaded = false;
		aFadeShader = null;
	}

	public int getLineCount()
	{
		return aLineCount;
	}

	/**
	 * Breaks text into at most maxLines lines no wider than width, measured with paint. Lines break
	 * after spaces where possible, else inside a word, and at '\n'. Text beyond the last allowed
	 * line is dropped; with fade the last line is then filled up to the width and its end fades
	 * out over fadeStrength pixels.
	 */
	public void update(final String text, final int width, final int maxLines, final boolean fade, final float fadeStrength, final TextPaint paint)
	{
		aText = text;
		aLineCount = 0;
		aFaded = false;
		aFadeShader = null;
		aFadeStrength = fadeStrength;

		if (text == null || width <= 0 || maxLines <= 0)
			return;

		final int aLength = text.length();
		int aStart = 0;
		while (aStart < aLength && aLineCount < maxLines)
		{
			// skip spaces at the start of a line (not the first one)
			if (aLineCount > 0)
				while (aStart < aLength && text.charAt(aStart) == ' ')
					aStart++;
			if (aStart >= aLength)
				break;

			int aParagraphEnd = text.indexOf('\n', aStart);
			if (aParagraphEnd < 0)
				aParagraphEnd = aLength;

			final boolean aLastLine = aLineCount == maxLines - 1;
			int aCount = paint.breakText(text, aStart, aParagraphEnd, true, width, null);
			if (aCount <= 0)
				aCount = 1; // at least one character per line, or nothing would ever be placed
			int aEnd = Math.min(aStart + aCount, aParagraphEnd);
			int aNext = aEnd;

			if (aEnd < aParagraphEnd)
			{
				// More text follows on this paragraph. The last allowed line keeps all that fits
				// when fading, else the line breaks at the last space.
				if (!(aLastLine && fade))
				{
					int aBreak = aEnd;
					while (aBreak > aStart && text.charAt(aBreak) != ' ' && text.charAt(aBreak - 1) != ' ')
						aBreak--;
					if (aBreak > aStart)
					{
						aEnd = aBreak;
						aNext = aBreak;
					}
				}
			}
			else
				aNext = aParagraphEnd + 1; // skips the line feed

			// trailing spaces are not drawn
			int aTrimmed = aEnd;
			while (aTrimmed > aStart && text.charAt(aTrimmed - 1) == ' ')
				aTrimmed--;

			addLine(aStart, aTrimmed);
			aStart = aNext;
		}

		// text left over: the last line is cut
		int aRest = aStart;
		while (aRest < aLength && Character.isWhitespace(text.charAt(aRest)))
			aRest++;
		if (aRest < aLength && aLineCount > 0 && fade && fadeStrength > 0)
		{
			final int aLast = aLineCount - 1;
			// the last line runs on as far as the width allows, then fades
			final int aLineStart = aLineStarts[aLast];
			int aParagraphEnd = text.indexOf('\n', aLineStart);
			if (aParagraphEnd < 0)
				aParagraphEnd = aLength;
			final int aCount = paint.breakText(text, aLineStart, aParagraphEnd, true, width, null);
			if (aCount > 0)
				aLineEnds[aLast] = aLineStart + aCount;
			aFaded = true;
			aFadeLineWidth = paint.measureText(text, aLineStarts[aLast], aLineEnds[aLast]);
		}
	}

	private void addLine(final int start, final int end)
	{
		if (aLineCount == aLineStarts.length)
		{
			aLineStarts = Arrays.copyOf(aLineStarts, aLineCount * 2);
			aLineEnds = Arrays.copyOf(aLineEnds, aLineCount * 2);
		}
		aLineStarts[aLineCount] = start;
		aLineEnds[aLineCount] = end;
		aLineCount++;
	}

	/**
	 * Draws all lines, the first with its baseline at y, each next one lineSpacing lower.
	 */
	public void drawText(final Canvas canvas, final float x, final float y, final float lineSpacing, final TextPaint paint)
	{
		for (int i = 0; i < aLineCount; i++)
			drawLine(canvas, x, y + i * lineSpacing, i, paint);
	}

	/**
	 * Draws line with its baseline at y. The faded last line gets a shader in the paint's colour
	 * for the time of the call.
	 */
	public void drawLine(final Canvas canvas, final float x, final float y, final int line, final TextPaint paint)
	{
		if (aText == null || line < 0 || line >= aLineCount)
			return;
		if (aFaded && line == aLineCount - 1)
		{
			final int aColor = paint.getColor();
			if (aFadeShader == null || aFadeColor != aColor)
			{
				aFadeColor = aColor;
				final float aFadeEnd = aFadeLineWidth;
				aFadeShader = new LinearGradient(Math.max(0, aFadeEnd - aFadeStrength), 0, aFadeEnd, 0, aColor, aColor & 0x00FFFFFF, Shader.TileMode.CLAMP);
			}
			final Shader aOldShader = paint.getShader();
			canvas.save();
			canvas.translate(x, 0);
			paint.setShader(aFadeShader);
			canvas.drawText(aText, aLineStarts[line], aLineEnds[line], 0, y, paint);
			paint.setShader(aOldShader);
			canvas.restore();
		}
		else
			canvas.drawText(aText, aLineStarts[line], aLineEnds[line], x, y, paint);
	}

	/**
	 * Width of line as drawn with paint.
	 */
	public float getTextLineWidth(final int line, final TextPaint paint)
	{
		if (aText == null || line < 0 || line >= aLineCount)
			return 0;
		return paint.measureText(aText, aLineStarts[line], aLineEnds[line]);
	}
}
