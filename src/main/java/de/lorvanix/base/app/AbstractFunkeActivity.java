package de.lorvanix.base.app;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import de.lorvanix.base.R;
import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.app.AbstractEPGActivity;

/**
 * Base of the app's screens: the main frame (the content area of the layout, id mainframe) and
 * page tracking.
 */
public abstract class AbstractFunkeActivity extends AbstractEPGActivity
{
	/** The page last reported by trackCurrentPageView, so the same page is reported once. */
	private String aLastTrackCurrentView;

	/**
	 * The content area of the screen, or null before the layout is set.
	 */
	protected ViewGroup getMainFrame()
	{
		final View view = findViewById(R.id.mainframe);

		return view instanceof ViewGroup ? (ViewGroup)view : null;
	}

	/**
	 * Replaces the content of the main frame with the given layout.
	 */
	protected void setMainFrame(int layoutResId)
	{
		final ViewGroup vgMainFrame = getMainFrame();

		if (vgMainFrame != null)
		{
			vgMainFrame.removeAllViews();
			View.inflate(this, layoutResId, vgMainFrame);
		}
	}

	public void trackPageView(String page)
	{
		trackPageView(page, null);
	}

	public void trackPageView(String page, String hint)
	{
		AbstractApplication.trackPageView(this, page, hint);
	}

	/**
	 * Reports the page the screen shows now, unless it was the last one reported. The hint is
	 * getCurrentTrackHint().
	 */
	public void trackCurrentPageView(String page)
	{
		if (!TextUtils.equals(page, aLastTrackCurrentView))
		{
			aLastTrackCurrentView = page;
			trackPageView(page, getCurrentTrackHint());
		}
	}

	/**
	 * The next trackCurrentPageView reports its page even if it is the same again.
	 */
	public void clearLastTrackCurrentView()
	{
		aLastTrackCurrentView = null;
	}

	/**
	 * Extra information sent with trackCurrentPageView (null: none).
	 */
	protected String getCurrentTrackHint()
	{
		return null;
	}

	public void trackCampaignData(String url, String action)
	{
		AbstractApplication.trackCampaignData(this, url, action);
	}
}
