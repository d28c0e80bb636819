/*
 * Declares a settings screen that adds nothing to AbstractPhoneKlackActivity, so all of its
 * behaviour comes from that base class.
 */
package de.evlator.tvdigital.app;

public class SettingsActivity extends AbstractPhoneKlackActivity {

}
