/*
 * Turns a broadcast carrying JSON-encoded watch items into one system notification per item, each
 * opening a detail screen through an intent from createDetailIntent. onReceive parses the "items"
 * string array, makes sure the high-importance channel exists, and may attach a big picture loaded
 * from the item's image file. It then posts each notification with stepwise fallbacks. Only the
 * first non-null item tries sound, vibration and lights; later ones stay silent. Ids of items that
 * were posted go to WatchItemManager.clearAlertRememberType, and refreshWatchItems runs in the
 * finally block whatever happened.
 */
package de.evlator.gong.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import de.evlator.gong.base.R;
import de.evlator.gong.model.WatchItemNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.session.WatchItemManager;
import de.evlator.graphics.BitmapCache;
import de.evlator.ui.util.GraphicUtils;
import de.evlator.util.Log;

import java.io.File;

public class AlarmReceiver extends BroadcastReceiver
{
	/**
	 * Incremented only after a successful notify, so each posted notification in this process gets
	 * its own id; a failed attempt reuses the same id.
	 */
	private static int NOTIFICATION_ID = 1;

	private static final String NOTIFICATION_CHANNEL_ID = "remember";

	public static Uri createDetailUri(Context context, long watchItemId)
	{
		return new Uri.Builder()
						.scheme(context.getPackageName())
						.authority("alarm")
						.path(Long.toString(watchItemId))
						.build();
	}

	public static Intent createDetailIntent(Context context, WatchItemNG watchItem)
	{
        Intent result = new Intent(context.getPackageName() + ".action.ALARM_BROADCAST");

        if (watchItem != null)
        {
            result
                .setData(createDetailUri(context, watchItem.getId()))
                .putExtra("alarmBroadcastId", watchItem.getId())
                .putExtra("alarmBroadcastTime", watchItem.getStartTime());
        }
        else
        {
            result.setData(new Uri.Builder()
                .scheme(context.getPackageName())
                .authority("alarm")
                .build());
        }

        // SINGLE_TOP lets an activity already on top receive the intent instead of a new copy, and
        // setPackage keeps the implicit action inside this app.
        return result
			.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
			.putExtra("_startedByAlarm", true)
			.setPackage(context.getPackageName());
	}
	
	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		Log.e(AlarmReceiver.this,".onReceive(...) got called");
		
		try
		{
			// Each entry is one watch item serialized as a JSON array string.
			String[] lItems = intent.getStringArrayExtra("items");

			if ((lItems == null) || (lItems.length == 0))
			{
				Log.e(AlarmReceiver.this, ".onReceive(...) no items seen");
				
				// Kein Programm-Merken-Alarm uebermittelt => nichts zu tun
				return;
			}			
			
			// Same length as the input; null strings leave null slots, which the posting loop
			// skips.
			WatchItemNG[] lParsedWatchItems = new WatchItemNG[lItems.length];
			for (int i=0; i<lParsedWatchItems.length; i++)
			{
				if (lItems[i] != null)
					lParsedWatchItems[i] = WatchItemNG.fromJSONArrayNoThrow(lItems[i]);
			}
			
			NotificationManagerCompat lNotificationManager = NotificationManagerCompat.from(context);
			
			// ab Android 8 zeigt das System Benachrichtigungen nur in einem Kanal
			lNotificationManager.createNotificationChannel(new NotificationChannelCompat.Builder(NOTIFICATION_CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_HIGH)
				.setName("Programm-Erinnerung")
				.build());
			
			// nur die erste Benachrichtigung wird mit Ton, Vibration und LED versucht
			boolean lSignalUser = true;
			
			// Slots stay 0 for items that were skipped or never posted.
			long[] lAlertIds = new long[lParsedWatchItems.length];
			
			final boolean lUseBigPicture = context.getResources().getBoolean(R.bool.useBigPictureNotification);
			final boolean lLargeIconForBigPicture = context.getResources().getBoolean(R.bool.useLargerIconForBigPictureNotification);
			
			for (int i=0; i<lParsedWatchItems.length; i++)
			{
				final WatchItemNG lWatchItem = lParsedWatchItems[i];
				
				if (lWatchItem == null)
					continue;
				
				Intent resultIntent = createDetailIntent(context, lWatchItem);

				NotificationCompat.Builder lBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
					.setSmallIcon(R.drawable.ic_stat_notify)
					.setTicker("Programm-Erinnerung")
					.setOnlyAlertOnce(true)
					.setColor(ContextCompat.getColor(context, R.color.notificationBackgroundColor))
					.setContentIntent(PendingIntent.getActivity(context, -1, resultIntent, PendingIntent.FLAG_IMMUTABLE))
					.setContentTitle(lWatchItem.getNameClean())
					.setContentText(BroadcastNG.getNormalizedTimeString(lWatchItem.getStartTime()) + " Uhr - " + lWatchItem.getChannelNameClean())
					.setCategory(NotificationCompat.CATEGORY_ALARM)
					.setAutoCancel(true)
					.setDefaults(0);
				
				// Number of passes: 1 without a picture, 2 once a picture style is attached, the
				// second pass running without it.
				int lTryCount = 1;
				
				// Each lookup can return null or throw; in either case the builder keeps no style
				// and lTryCount stays 1.
				if (lUseBigPicture && (Build.VERSION.SDK_INT >= 16))
				{
					try
					{
						File lBigPictureFile = WatchItemManager.getBigPictureFileFromWatchItem(lWatchItem.getId());
						if (lBigPictureFile != null)
						{
							BitmapCache lBitmapCache = AbstractApplication.getBitmapCache(context);
							if (lBitmapCache != null)
							{
								Drawable lDrawable = lBitmapCache.acquire(null, lBigPictureFile, -1, -1, 0);
								if (lDrawable != null)
								{
									Bitmap lBitmap = GraphicUtils.createBitmapFromDrawable(lDrawable);
									if (lBitmap != null)
									{
										NotificationCompat.BigPictureStyle lBigPictureStyle = new NotificationCompat.BigPictureStyle()
											.bigPicture(lBitmap)
											.setSummaryText(BroadcastNG.getNormalizedTimeString(lWatchItem.getStartTime()) + " Uhr - " + lWatchItem.getChannelNameClean());
										
										if (lLargeIconForBigPicture)
										{
											try
											{
												Bitmap lLargeIcon = GraphicUtils.createBitmapFromDrawableForBigPictureIcon(context, ContextCompat.getDrawable(context, R.drawable.ic_stat_notify_big_picture));
												
												if (lLargeIcon != null)
													lBigPictureStyle.bigLargeIcon(lLargeIcon);
											}
											catch (Throwable ex)
											{
												ex.printStackTrace();
											}
										}
										
										// A failure while building the large icon is swallowed
										// above, so the picture is still used without it.
										lBuilder.setStyle(lBigPictureStyle);
										
										// mit Bild gibt es einen zweiten Versuch ohne Bild
										lTryCount = 2;
									}
								}
							}
						}
					}
					catch (Throwable ex)
					{
						ex.printStackTrace();
					}
				}
				
				// if a try (with the big picture) fails we try it again without the big picture
				if (lSignalUser)
				{
					// Cleared before trying, so even if every attempt for the first item fails,
					// later items are still posted silently.
					lSignalUser = false;
					
					boolean lNotified = false;
					// Each pass starts from DEFAULT_ALL. A failure drops lights, then vibration,
					// then sound, then falls to 0, so there are up to five attempts per pass. A
					// failure at 0 removes the style and starts the next pass, giving at most ten
					// attempts with a picture.
					while (!lNotified && (lTryCount > 0))
					{
						int lDefaults = Notification.DEFAULT_ALL;
						
						while (true)
						{
							try
							{
								// setDefaults changes the shared builder, so a reduced value stays
								// in place for the next attempt.
								lNotificationManager.notify(NOTIFICATION_ID, lBuilder.setDefaults(lDefaults).build());
								
								lAlertIds[i] = lParsedWatchItems[i].getId();
								
								NOTIFICATION_ID++;
								lNotified = true;
								break;
							}
							catch (Throwable ex)
							{
								Log.e(AlarmReceiver.this, ex);
								
								if (lDefaults == 0)
								{
									// Removing the picture here means the next pass, if any, posts
									// text only.
									lBuilder.setStyle(null);
									lTryCount--;
									break;
								}
								
								if ((lDefaults & Notification.DEFAULT_LIGHTS) != 0)
									lDefaults &= ~Notification.DEFAULT_LIGHTS; // erstmal ohne LED
								else if ((lDefaults & Notification.DEFAULT_VIBRATE) != 0)
									lDefaults &= ~Notification.DEFAULT_VIBRATE; // zweitens ohne Vibrate
								else if ((lDefaults & Notification.DEFAULT_SOUND) != 0)
									lDefaults &= ~Notification.DEFAULT_SOUND; // drittens ohne Ton
								else
									lDefaults = 0;
							}
						}
					}
				}
				else
				{
					// Defaults were set to 0 when the builder was created, so these posts make no
					// sound. A failure drops the picture and retries once; with no picture the
					// loop ends and the id slot stays 0.
					while (lTryCount > 0)
					{
						try
						{
							lNotificationManager.notify(NOTIFICATION_ID, lBuilder.build());
							lAlertIds[i] = lParsedWatchItems[i].getId();
							NOTIFICATION_ID++;
							break;
						}
						catch (Throwable ex)
						{
							Log.e(AlarmReceiver.this, ex);
							lBuilder.setStyle(null);
							lTryCount--;
						}
					}
				}
			}
			
			// Passed with zero slots included for items that got no notification.
			WatchItemManager.clearAlertRememberType(context, lAlertIds);			
		}
		catch (Throwable ex)
		{
			Log.e(AlarmReceiver.this, ex);
		}
		finally
		{
			// Runs even after the early return for an empty item list.
			WatchItemManager.refreshWatchItems(context);
		}
	}
}
