package de.evlator.tvdigital.app;

import android.os.Bundle;

import de.lorvanix.base.R;
import de.evlator.gong.app.AbstractActivity;
import de.evlator.gong.ui.WebView;

/**
 * A <code>AbstractActivity</code> showing an interstitial web page, loaded from the "url" extra of the starting
 * intent.
 */
public class InterstitialActivity extends AbstractActivity {

    /**
     * The <code>WebView</code> for this activity.
     * 
     */
    private WebView                    webView;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);
        webView = (WebView) findViewById(R.id.webview);
        WebView.loadUrl(webView, getIntent().getStringExtra("url"));
    }

}
