/*
 * Phone variant of the privacy screen, inheriting PrivacyActivity behaviour unchanged.
 */
package de.evlator.tvdigital.app;

public class PrivacyActivityPhone extends PrivacyActivity
{
}
