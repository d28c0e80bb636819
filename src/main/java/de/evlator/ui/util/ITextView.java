package de.evlator.ui.util;

/**
 * A view that shows a text, whatever its class (a TextView, or a compound view with a label).
 */
public interface ITextView
{
	void setText(CharSequence text);

	void setText(int resId);
}
