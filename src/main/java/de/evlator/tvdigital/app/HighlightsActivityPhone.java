/*
 * Concrete subclass that adds nothing, so it behaves exactly like HighlightsNGActivity.
 */
package de.evlator.tvdigital.app;

public class HighlightsActivityPhone
	extends HighlightsNGActivity
{
}
