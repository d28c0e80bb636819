/*
 * Concrete InfoActivity with no members; createSubscriptionFAQIntent picks it for tablet apps.
 */
package de.evlator.tvdigital.app;

public class InfoActivityTablet
	extends InfoActivity
{
}
