package de.evlator.tvdigital.app;

/**
 * Empty subclass; all behaviour is inherited from TVPlanerNGActivity.
 */
public class TVPlanerActivityPhone
	extends TVPlanerNGActivity
{
}
