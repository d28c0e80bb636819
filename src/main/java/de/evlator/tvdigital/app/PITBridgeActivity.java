/*
 * Passes the launching intent's data URI, minus its first six characters, to the registered PIT
 * callback if there is one, then finishes at once.
 */
package de.evlator.tvdigital.app;

import android.os.Bundle;

import de.evlator.gong.ui.GenericWebViewClient;

public class PITBridgeActivity extends AbstractPhoneKlackActivity {

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    final GenericWebViewClient.AbstractPITCallback callback = GenericWebViewClient.getInstance().getPITCallback();
    if (callback != null) {
      callback.onPITUrl(this, null, getIntent().getData().toString().substring(6));
    }

    finish();
  }

}
