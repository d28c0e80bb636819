/*
 * Receives external VIEW links, turns each into an intent for the app's main screen or splash
 * screen, starts it and finishes at once. The link's host picks the target: a subscription host
 * opens the subscription view, and a tipp host with a numeric first path segment opens a detail
 * view. Anything else falls back to the application's startup intent. The splash screen is chosen
 * whenever the session, app data or application needs a refresh. When the app is not in the
 * foreground, the target starts in a fresh task.
 */
package de.evlator.tvdigital.app;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.android.gms.common.util.PlatformVersion;

import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.util.IHiddenActivity;

import java.util.List;

public class LinkCatcherActivity
	extends AbstractPhoneKlackActivity
	implements IHiddenActivity
{
	private static final String 	URL_FRAGMENT_DETAIL						= "tipp";
	private static final String 	URL_FRAGMENT_SUBSCRIPTION				= "subscription";
	private static final String 	URL_FRAGMENT_SUBSCRIPTION_2				= "werbefrei";

	@Override
	protected void onCreate(Bundle saSaved)
	{
		super.onCreate(saSaved);

		// The first launch and any later link go through the same routing in onNewIntent.
		onNewIntent(getIntent());
	}

	@SuppressLint("InlinedApi")
	@Override
	protected void onNewIntent(Intent aIntent)
	{
		super.onNewIntent(aIntent);

		String lAction = aIntent.getAction();
		Uri lData = aIntent.getData();

		Intent lNewIntent = null;

		if (Intent.ACTION_VIEW.equals(lAction) && (lData != null))
		{
			List<String> lUrlSegments = lData.getPathSegments();
			String lHost = lData.getHost();
			String lQuerys = lData.getQuery();

			if(!TextUtils.isEmpty(lHost))
			{
				// Computed once for both link kinds. When true, the link goes to SplashActivity
				// with the same extras.
				boolean lNeedeRefresh = (getSessionHandler().isSessionRefreshRequired()
						|| getSessionHandler().isAppDataRefreshRequired()
						|| (( (AbstractApplication)getApplication()).needsRestart()));

				// Hosts are matched ignoring case, so SUBSCRIPTION and Werbefrei both open the
				// subscription view.
				if(lHost.equalsIgnoreCase(URL_FRAGMENT_SUBSCRIPTION) || lHost.equalsIgnoreCase(URL_FRAGMENT_SUBSCRIPTION_2))
				{
					lNewIntent = new Intent(this, lNeedeRefresh ? SplashActivity.class : ActivityDistributor.getDACByView(this, KlackViewEnum.klack));
					lNewIntent.putExtra("toOpenView", KlackViewEnum.subscription.ordinal());

					// The full link is forwarded only when it has a non-empty query string.
					if(lQuerys != null && lQuerys.length() > 0)
						lNewIntent.putExtra("url_from_extern", lData.toString());
				}
				else if(lHost.equalsIgnoreCase(URL_FRAGMENT_DETAIL) && (lUrlSegments != null) && (lUrlSegments.size() > 0))
				{
 					// -1 marks no usable id. A non-numeric segment throws, the exception is caught
 					// and the value stays -1, so tipp/123 gives 123 while tipp/abc falls back to
 					// the startup intent.
 					long lTippId = -1;

					try
					{
						lTippId = Long.parseLong(lUrlSegments.get(0));
					}
					catch(Throwable e)
					{
						e.printStackTrace();
					}

					if(lTippId != -1)
					{
						lNewIntent = new Intent(this, lNeedeRefresh ? SplashActivity.class : ActivityDistributor.getDACByView(this, KlackViewEnum.klack));
						lNewIntent.putExtra("toOpenView", KlackViewEnum.detail.ordinal());
						lNewIntent.putExtra(AbstractDetailNGActivity.EXTRA_DETAILS_ID, lTippId);
					}
				}
			}
		}

		if(lNewIntent == null)
		{
			// Used when no link matched.
			if(getApplication() instanceof Application)
				lNewIntent = ((Application)getApplication()).getStartupIntent();
			else
				lNewIntent = new Intent(this, ActivityDistributor.getDACByView(this, KlackViewEnum.klack));
		}

		if(lNewIntent != null)
		{
			// Outside the foreground, the target replaces any existing task instead of stacking on
			// top of it.
			if(!isInForeground())
			{
				lNewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				lNewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			}

			lNewIntent.putExtra("fromExtern", true);

			startActivity(lNewIntent);
		}

		// The activity finishes in every case, whether or not an intent was started.
		finish();
	}

	private boolean isInForeground()
	{
		KeyguardManager lKm = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
		// While input is restricted by the keyguard, the app never counts as being in the
		// foreground.
		if(!lKm.inKeyguardRestrictedInputMode())
		{
			if(!PlatformVersion.isAtLeastLollipop())
				SystemClock.sleep(10);

			int lMyPid = android.os.Process.myPid();

			List<ActivityManager.RunningAppProcessInfo> lProcessInfos = ((ActivityManager)getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();

			if(lProcessInfos != null)
			{
				for(ActivityManager.RunningAppProcessInfo lProcessInfo : lProcessInfos)
				{
					// The app counts as in the foreground only if this process is listed with
					// IMPORTANCE_FOREGROUND; a null list or no matching entry gives false.
					if(lProcessInfo.pid == lMyPid)
						return (lProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
				}
			}
		}

		return (false);
	}

	@Override
	public void foo()
	{
	}
}
