/*
 * Phone variant of the program screen, inheriting ProgramNGActivity behaviour unchanged.
 */
package de.evlator.tvdigital.app;

public class ProgramActivityPhone extends ProgramNGActivity
{
}
