/*
 * Tablet variant of the overview screen, inheriting all OverviewActivity behaviour unchanged.
 */
package de.evlator.tvdigital.app;

public class OverviewActivityTablet extends OverviewActivity
{
}
