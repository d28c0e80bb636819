/*
 * Concrete subclass that adds nothing, so it behaves exactly like EditChannelsActivity2.
 */
package de.evlator.tvdigital.app;

public class EditChannelsActivityPhone
	extends EditChannelsActivity2
{
}
