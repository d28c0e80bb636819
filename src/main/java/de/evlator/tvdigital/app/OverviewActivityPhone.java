/*
 * Phone variant of the overview screen, inheriting all OverviewActivity behaviour unchanged.
 */
package de.evlator.tvdigital.app;

public class OverviewActivityPhone extends OverviewActivity
{
}
