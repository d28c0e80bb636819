/*
 * Concrete InfoActivity with no members; createSubscriptionFAQIntent picks it outside tablet apps.
 */
package de.evlator.tvdigital.app;

public class InfoActivityPhone
	extends InfoActivity
{
}
