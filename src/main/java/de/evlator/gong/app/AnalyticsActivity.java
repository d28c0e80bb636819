package de.evlator.gong.app;

import android.app.Activity;

/**
 * A plain activity that reports a page view, named after its class, each time it comes into view.
 */
public class AnalyticsActivity extends Activity
{
	@Override
	protected void onStart()
	{
		super.onStart();
		AbstractApplication.trackPageView(this, getClass().getSimpleName(), null);
	}
}
