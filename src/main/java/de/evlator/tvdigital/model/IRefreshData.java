package de.evlator.tvdigital.model;

/**
 * Implemented by adapters whose underlying data can be reloaded.
 */
public interface IRefreshData
{
	/**
	 * aktualisiert die Daten des Adapters.
	 */
	void refreshData();
}
