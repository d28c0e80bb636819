package de.evlator.gong.app;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import de.evlator.util.Log;

/**
 * The "no network" dialog: ErrorActivity with the network text. Retry closes it, so the screen
 * below tries again; close moves the app to the background.
 */
public class NetworkDownActivity extends ErrorActivity
{
	private static final String MESSAGE = "Es besteht keine Verbindung zum Internet. Bitte pr\u00fcfen Sie Ihre Verbindung und versuchen Sie es erneut.";

	/**
	 * Shows the dialog (once, if it is already on top). Must be given an activity; calls from
	 * other threads are reposted to the main thread.
	 */
	public static void startActivity(final Context inContext)
	{
		if (inContext == inContext.getApplicationContext())
		{
			Log.w(NetworkDownActivity.class, "seen context as application context");
			return;
		}
		if (inContext.getMainLooper().getThread() != Thread.currentThread())
		{
			new Handler(inContext.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					startActivity(inContext);
				}
			});
			return;
		}

		final Intent lIntent = new Intent(inContext, NetworkDownActivity.class);
		lIntent.putExtra("msg", MESSAGE);
		lIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		inContext.startActivity(lIntent);
	}

	/**
	 * Shows the dialog only if no network connection is up.
	 */
	public static void startActivityIfDown(final Context inContext)
	{
		final ConnectivityManager lManager = (ConnectivityManager)inContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo lInfo = lManager != null ? lManager.getActiveNetworkInfo() : null;

		if (lInfo == null || !lInfo.isConnectedOrConnecting())
			startActivity(inContext);
	}
}
