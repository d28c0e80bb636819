package de.evlator.ui.util;

/**
 * An adapter that narrows its items to those matching a typed text; null or empty shows all.
 */
public interface ITextFilteredAdapter
{
	void setFilterText(String filterText);
}
