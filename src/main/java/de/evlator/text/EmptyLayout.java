package de.evlator.text;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.BoringLayout;
import android.text.TextPaint;

/**
 * A layout without text and without size. Views use the shared instance as a marker for "no text
 * here", comparing by identity, and can still draw or measure it safely.
 */
public class EmptyLayout extends BoringLayout
{
	public static final EmptyLayout INSTANCE = new EmptyLayout();

	private EmptyLayout()
	{
		super("", new TextPaint(), 0, Alignment.ALIGN_NORMAL, 1f, 0f, new BoringLayout.Metrics(), false);
	}

	@Override
	public void draw(final Canvas c, final Path highlight, final Paint highlightPaint, final int cursorOffsetVertical)
	{
	}
}
