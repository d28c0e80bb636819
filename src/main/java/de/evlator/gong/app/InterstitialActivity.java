/*
 * Shows the page for the "url" extra in the layout's web view and closes when there is no URL or
 * loading is refused.
 */
package de.evlator.gong.app;

import android.os.Bundle;
import android.view.View;

import de.evlator.gong.base.R;
import de.evlator.gong.ui.WebView;
import de.evlator.util.Helper;

/**
 * Virtuelle Activity fuer Anzeige des Inhaltes einer URL.
 * 
 * @see WebView
 * 
 */
public class InterstitialActivity extends AbstractActivity
{
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// With no usable URL the activity finishes before any layout is set.
		final String lURL = Helper.selectNotEmpty(getIntent().getStringExtra("url"));
		
		if (lURL == null)
		{
			finish();
			
			return;
		}
		
		setContentView(R.layout.webview);
		
		// Falls back to the window's decor view when the layout has no webview id.
		View lWebView = findViewById(R.id.webview);
		if (lWebView == null)
		{
			try
			{
				lWebView = getWindow().getDecorView();
			}
			catch (final NullPointerException nix) {}
		}
		
		if (lWebView == null)
			return;
		
		// A false result from loadUrl closes the activity right away.
		if (!WebView.loadUrl(lWebView, lURL))
			finish();
	}
}
