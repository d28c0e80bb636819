package de.evlator.tvdigital.app;

import android.net.Uri;
import android.os.Bundle;

import de.evlator.gong.ui.GenericWebViewClient;

public class PITBridgeActivity extends AbstractPhoneKlackActivity {

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    final GenericWebViewClient.AbstractPITCallback callback = GenericWebViewClient.getInstance().getPITCallback();
    // The link without its scheme and slashes ("pit://showView?name=x" and "pit:showView?name=x" alike).
    final Uri data = getIntent().getData();
    if (callback != null && data != null) {
      callback.onPITUrl(this, null, data.toString().substring(data.getScheme().length() + 1).replaceFirst("^//", ""));
    }

    finish();
  }

}
