/*
 * Handles callbacks from web content shown in WebViews. It turns detail and view requests into
 * activity navigation, either through the hosting activity or through a newly started activity. It
 * removes a failing WebView from a broadcast view and shows status text on the UI thread. After
 * page loads, size changes and scale changes it calls the page script's pitWeb.onSizeChanged with
 * width, height, a landscape flag and scale. A single shared instance is handed out by
 * getInstance.
 */
package de.evlator.tvdigital.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.ViewGroup;
import android.webkit.WebView;

import de.lorvanix.base.app.AbstractFunkeActivity;
import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.app.AbstractEPGActivity;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.ui.GenericWebViewClient;
import de.evlator.tvdigital.ui.AbstractBroadcastView;
import de.evlator.util.Log;

public class PhonePITCallback extends GenericWebViewClient.AbstractPITCallback
{
	private static PhonePITCallback	mInstance;

	/**
	 * Lazily creates one shared instance; the class lock keeps two callers from creating separate
	 * instances.
	 */
	public static synchronized GenericWebViewClient.AbstractPITCallback getInstance()
	{
		if (mInstance == null)
			mInstance = new PhonePITCallback();

		return mInstance;
	}

	@Override
	public boolean onShowDetails(final Context context, final WebView view, final long id)
	{
		// -1 stands for no broadcast id.
		return onShowDetails(context, view, id, -1);
	}

	@Override
	public boolean onShowDetails(final Context context, final WebView view, final long id, final int broadcastId)
	{
		// A phone klack activity gets the first chance to show the details in place, using the
		// page's original URL; only if it declines is a new activity started.
		if (context instanceof AbstractPhoneKlackActivity
				&& ((AbstractPhoneKlackActivity)context).onShowDetails(id, broadcastId, view != null ? view.getOriginalUrl() : null))
			return true;

		final Class cls;
		// Tablets open the klack view and phones the detail view, each resolved to an activity
		// class by ActivityDistributor; if no class is found, false is returned.
		if (AbstractApplication.isTabletApp(context))
			cls = ActivityDistributor.getDACByView(context, KlackViewEnum.klack);
		else
			cls = ActivityDistributor.getDACByView(context, KlackViewEnum.detail);
		if (cls != null)
		{
			final Intent intent = AbstractPhoneKlackActivity.createIntent(context, cls);
			// The same id is passed under two extra keys, one for the detail screen and one for
			// the tablet detail.
			intent.putExtra(AbstractDetailNGActivity.EXTRA_DETAILS_ID, id);
			intent.putExtra("tabletDetailId", id);
			context.startActivity(intent);

			return true;
		}

		return false;
	}

	@Override
	public boolean onShowView(final Context context, final WebView view, final String viewName)
	{
		// The view name must match a KlackViewEnum constant exactly. An unknown name is logged and
		// the request is still reported as handled, as every path here returns true.
		if (viewName != null && context instanceof AbstractFunkeActivity)
		{
			final KlackViewEnum klackView;
			try
			{
				klackView = KlackViewEnum.valueOf(viewName);
			}
			catch (final IllegalArgumentException e)
			{
				Log.e(this, e);
				return true;
			}

			((AbstractFunkeActivity)context).onShowKlackView(klackView);
		}

		return true;
	}

	@Override
	public boolean onReceivedError(final Context context, final WebView view, final int errCode, final String descr, final String failingUrl)
	{
		// Only a WebView placed directly in an AbstractBroadcastView is removed on error; other
		// errors are reported as not handled.
		if (view != null && view.getParent() instanceof AbstractBroadcastView)
		{
			((ViewGroup)view.getParent()).removeView(view);
			return true;
		}

		return false;
	}

	@Override
	public boolean onClose(final Context context, final WebView view)
	{
		return false;
	}

	@Override
	public boolean onShare(final Context context, final WebView view, final String id, final String text, final String addressTO, final String addressCC, final String addressBCC, final String cls, final String pkg)
	{
		return false;
	}

	@Override
	public boolean onShowRepetition(final Context context, final WebView view, final long broadcastId)
	{
		return false;
	}

	@Override
	public void onStatusText(final Context context, final WebView webView, final String text)
	{
		if (context instanceof AbstractEPGActivity)
		{
			// Off the main thread, the call re-posts itself to the UI thread with a null view,
			// which this branch does not use. On the UI thread the text is shown with
			// Long.MAX_VALUE as its duration.
			if (context.getMainLooper().getThread() != Thread.currentThread())
			{
				((AbstractEPGActivity)context).runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						onStatusText(context, null, text);
					}
				});
			}
			else
				((AbstractEPGActivity)context).setShortMessage(text, Long.MAX_VALUE);
		}
	}

	@Override
	public String getAppVersion(final Context context)
	{
		return AbstractApplication.getAppVersion(context);
	}

	@Override
	public void onPageLoaded(final Context context, final WebView view)
	{
		if (view == null)
			return;
		// Views of the gong WebView type can switch these resize reports off; other WebView types
		// always get them.
		if (view instanceof de.evlator.gong.ui.WebView)
		{
			if (!((de.evlator.gong.ui.WebView)view).isPITOnResizeEventEnabled())
				return;
		}

		// The script does nothing when the page defines no pitWeb object. For example, a 360 by
		// 640 portrait view at scale 2.0 sends pitWeb.onSizeChanged(360,640,0,2.0).
		view.loadUrl("javascript:(function(){if(typeof pitWeb!=='undefined'){pitWeb.onSizeChanged("
				+ view.getWidth() + "," + view.getHeight() + ","
				+ (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "1" : "0") + ","
				+ view.getScale() + ");}})();");
	}

	@Override
	public void onScaleChanged(final Context context, final WebView view, final float oldScaleFactor, final float newScaleFactor)
	{
		if (view == null)
			return;
		if (view instanceof de.evlator.gong.ui.WebView)
		{
			if (!((de.evlator.gong.ui.WebView)view).isPITOnResizeEventEnabled())
				return;
		}

		// Sends the new scale factor from the callback instead of the view's current scale.
		view.loadUrl("javascript:(function(){if(typeof pitWeb!=='undefined'){pitWeb.onSizeChanged("
				+ view.getWidth() + "," + view.getHeight() + ","
				+ (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "1" : "0") + ","
				+ newScaleFactor + ");}})();");
	}

	@Override
	public void onSizeChanged(final Context context, final WebView view, final int w, final int h, final int oldw, final int oldh)
	{
		if (view == null)
			return;
		if (view instanceof de.evlator.gong.ui.WebView)
		{
			if (!((de.evlator.gong.ui.WebView)view).isPITOnResizeEventEnabled())
				return;
		}

		// Sends the new width and height passed to the callback, not those read from the view.
		view.loadUrl("javascript:(function(){if(typeof pitWeb!=='undefined'){pitWeb.onSizeChanged("
				+ w + "," + h + ","
				+ (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "1" : "0") + ","
				+ view.getScale() + ");}})();");
	}
}
