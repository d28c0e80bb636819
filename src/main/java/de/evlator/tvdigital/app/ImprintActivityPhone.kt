/*
 * Phone variant of the imprint screen, with nothing added to the base behavior.
 */
package de.evlator.tvdigital.app

class ImprintActivityPhone : ImprintActivity()
