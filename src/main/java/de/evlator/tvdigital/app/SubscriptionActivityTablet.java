package de.evlator.tvdigital.app;

/**
 * Empty subclass; all behaviour is inherited from SubscriptionActivity.
 */
public class SubscriptionActivityTablet
	extends SubscriptionActivity
{
}
