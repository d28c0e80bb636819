/*
 * Tablet variant of the program screen, inheriting ProgramNGActivity behaviour unchanged.
 */
package de.evlator.tvdigital.app;

public class ProgramActivityTablet extends ProgramNGActivity
{
}
