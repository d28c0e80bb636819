package de.evlator.gong.app;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import de.evlator.gong.model.session.WatchItemManager;
import de.evlator.util.Log;

/**
 * Runs while a reminder alarm is registered (WatchItemManager starts and stops it). It keeps the
 * process, and with it the record of the registered alarm, alive, and re-arms the alarm when the
 * clock or the time zone of the device changes: the alarm time is computed on the programme's
 * clock and mapped to the local one, so such a change moves it.
 */
public class WatchItemService extends Service
{
	private final BroadcastReceiver aTimeChangedReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context inContext, Intent inIntent)
		{
			Log.d(WatchItemService.class, "time changed: " + inIntent.getAction());
			WatchItemManager.refreshWatchItems(getApplicationContext());
		}
	};

	@Override
	public void onCreate()
	{
		super.onCreate();

		final IntentFilter lFilter = new IntentFilter();
		lFilter.addAction(Intent.ACTION_TIME_CHANGED);
		lFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		registerReceiver(aTimeChangedReceiver, lFilter);
	}

	@Override
	public int onStartCommand(Intent inIntent, int inFlags, int inStartId)
	{
		// Restarted by the system after it had to end the process, as long as no stop came.
		return START_STICKY;
	}

	@Override
	public void onDestroy()
	{
		unregisterReceiver(aTimeChangedReceiver);

		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent inIntent)
	{
		// Started only, never bound.
		return null;
	}
}
