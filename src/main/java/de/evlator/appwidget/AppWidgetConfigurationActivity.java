/*
 * Sets up home-screen app widgets and keeps per-widget refresh alarms in step with fixed times of
 * day. From Honeycomb on, the widget is built as a scrollable list backed by
 * ListWidgetUpdateService, with a click template for rows and a footer scroll action. Earlier
 * releases get a button layout whose five buttons each broadcast their own intent. Either path is
 * reached from the activity's onCreate, from onConfigAppWidget_NG or from a resize, and the list
 * path then calls registerTimeZoneAlarms. Scheduled alarm times live in one static map per
 * process, keyed by widget id and time-zone value, so an alarm is replaced only when its computed
 * second changes.
 */
package de.evlator.appwidget;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import androidx.annotation.NonNull;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.widget.RemoteViews;

import de.evlator.app.AlarmManagerCompat;
import de.evlator.gong.base.R;
import de.evlator.util.Log;

import java.util.Calendar;

/**
 * liefert eine evlator-AppWidget-Config-Activity
 * 
 * diese Activity kann ein AppWidget(id) konfigurieren :)
 * 		oder  bitten dass es die Konfiguration per AppWidgetManager tut
 */
public abstract class AppWidgetConfigurationActivity extends Activity {
	/**
	 * Keys of intent extras: PARAM_TIME and PARAM_GENRE carry the button value in button-layout
	 * clicks, and TIME_ZONE carries the zone value in alarm broadcasts.
	 */
	public static final String EXTRA_APPWIDGET_PARAM_TIME = "evlator.klack.phone.extra_appwidget_time";
	public static final String EXTRA_APPWIDGET_PARAM_GENRE = "evlator.klack.phone.extra_appwidget_genre";
	public static final String EXTRA_APPWIDGET_PARAM_ONCLICK = "evlator.klack.phone.extra_appwidget_onclick";
	public static final String EXTRA_APPWIDGET_TIME_ZONE = "evlator.klack.phone.extra_appwidget_time_zone";

	/**
	 * Maps widget id to a table from time-zone value to the epoch second its alarm is set for; a
	 * missing zone reads as 0, meaning no alarm recorded. Being static, it lasts only as long as
	 * the process and is empty after a restart. Emptied tables stay in the map and may be handed
	 * to a different widget id by registerAlarm.
	 */
	private static final SparseArray<SparseIntArray> sRegisteredTimes = new SparseArray<SparseIntArray>();

	/**
	 * Button and zone values; each doubles as a URI path segment and an extra value, and NOW,
	 * PRIME, LATE and TOMORROW are also keys in the per-widget alarm table.
	 */
	protected static int EXTRA_APPWIDGET_TIME_NOW = 1;
	protected static int EXTRA_APPWIDGET_TIME_PRIME = 3;
	protected static int EXTRA_APPWIDGET_TIME_LATE = 4;
	protected static int EXTRA_APPWIDGET_TIME_NEXT = 2;
	protected static int EXTRA_APPWIDGET_TIME_TOMORROW = 5;
	protected static int EXTRA_APPWIDGET_GENRE_MOVIES = 6;
	protected static int EXTRA_APPWIDGET_GENRE_SERIES = 7;
	protected static int EXTRA_APPWIDGET_GENRE_SPORT = 8;
	protected static int EXTRA_APPWIDGET_GENRE_DOCUS = 9;
	/**
	 * Used as a row count: onConfigAppWidget_NG scrolls the list to position 9 - 1 = 8.
	 */
	protected static int EXTRA_APPWIDGET_BUTTON_COUNT = 9;

	/**
	 * Wires the list layout for one widget: a footer-image click that broadcasts the
	 * scroll-to-bottom action, the remote adapter served by ListWidgetUpdateService, and a
	 * broadcast template that row fill-in intents complete. The passed views object is modified
	 * and returned.
	 */
	@TargetApi(11)
	protected static RemoteViews prepareRemoteViews_NG_HONEYCOMB(Context ctx, RemoteViews views,
			final int appWidgetId) {
		Log.d(AppWidgetConfigurationActivity.class,
				"prepareRemoteViews_NG_HONEYCOMB(...) for widget " + appWidgetId);

		// scroll down intent for image 
		Intent it = new Intent(BaseAppWidgetProvider.getActionScrollToBottom(ctx), new Uri.Builder()
				.scheme(ctx.getPackageName()).authority("widget").fragment(Integer.toString(appWidgetId))
				.path(Integer.toString(R.id.widget_footer_image)).build());
		it.setPackage(ctx.getPackageName());
		it.putExtra("appWidgetId", appWidgetId);
		// The URI with the widget id as fragment and the view id as path makes this intent differ
		// per widget under Intent.filterEquals, so request code 0 still yields a separate pending
		// intent for each widget instead of one shared and overwritten.
		PendingIntent pit = PendingIntent.getBroadcast(ctx, 0, it, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		views.setOnClickPendingIntent(R.id.widget_footer_image, pit);

		// Here we setup the intent which points to the ListWidgetUpdateService which will
		// provide the views for this collection.
		final Intent intent = new Intent(ctx, ListWidgetUpdateService.class);
		// Add the app widget ID to the intent extras.
		intent.putExtra("appWidgetId", appWidgetId);
		// Encoding the intent, extras included, into its own data URI makes the service intents of
		// different widget ids unequal, so each widget gets its own adapter binding rather than
		// sharing the first one.
		intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
		// Before ICS the remote adapter is set together with the widget id,
		// from ICS on it is set without it.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			views.setRemoteAdapter(appWidgetId, R.id.widget_list, intent);
		} else {
			setRemoteAdapter_ICS(views, R.id.widget_list, intent);
		}
		// Here we setup the a pending intent template. Individuals items of a collection
		// cannot setup their own pending intents, instead, the collection as a whole can
		// setup a pending intent template, and the individual items can set a fillInIntent
		// to create unique behavior on an item to item basis.
		Intent intent4 = new Intent(BaseAppWidgetProvider.getActionStartActivity(ctx), new Uri.Builder()
				.scheme(ctx.getPackageName()).authority("widget").path(Integer.toString(appWidgetId)).build());
		// The path holds the widget id, keeping the template apart per widget; it shares request
		// code 0 with the footer intent but differs from it in action and URI.
		intent4.setPackage(ctx.getPackageName());
		intent4.putExtra("appWidgetId", appWidgetId);
		// The rows' fill-in intents are merged into this template, so it has to stay mutable.
		PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, intent4, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
		views.setPendingIntentTemplate(R.id.widget_list, pi);

		return views;
	}

	/**
	 * Uses the two-argument overload only on ICS or later and with non-null views and intent; a
	 * Resources.NotFoundException is logged and the views go on without an adapter.
	 */
	@TargetApi(14)
	private static void setRemoteAdapter_ICS(RemoteViews views, int widgetListId, Intent intent) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && views != null && intent != null) {
			try {
				views.setRemoteAdapter(widgetListId, intent);
			} catch (Resources.NotFoundException e) {
				Log.e(AppWidgetConfigurationActivity.class, "Can't find AdapterView in widget");
			}
		}
	}

	/**
	 * Rebuilds one widget from outside the activity: on Honeycomb and later it prepares the list
	 * views, optionally scrolls, pushes them to the host and reschedules the alarms; below
	 * Honeycomb it falls back to the button layout with text size -1, meaning the default size. An
	 * invalid id does nothing.
	 */
	public static void onConfigAppWidget_NG(@NonNull Context context, @NonNull AppWidgetManager appWidgetManager,
			final int appWidgetId, boolean scrollToEnd) {
		Log.d(AppWidgetConfigurationActivity.class,
				"onConfigAppWidget_NG(...) for widget " + appWidgetId);
		if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_mainlayout);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				views = prepareRemoteViews_NG_HONEYCOMB(context, views, appWidgetId);
				// position at end of scroll-view
				if (scrollToEnd) {
					// Position 8, from the button count of 9.
					setScrollPosition_HONEYCOMB(views, R.id.widget_list, EXTRA_APPWIDGET_BUTTON_COUNT - 1);
				}
				appWidgetManager.updateAppWidget(appWidgetId, views);
				// schedule the time zone alarms
				AppWidgetConfigurationActivity.registerTimeZoneAlarms(context, appWidgetId);
			} else {
				AppWidgetConfigurationActivity.onConfigAppWidget(context, AppWidgetManager.getInstance(context),
						appWidgetId, -1);
			}
		}
	}

	/**
	 * setScrollPosition needs API 11, so older releases and null views leave the list unscrolled.
	 */
	@TargetApi(11)
	private static void setScrollPosition_HONEYCOMB(RemoteViews views, int adapterViewId, int scrollTo) {
		if (views != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			views.setScrollPosition(adapterViewId, scrollTo);
		}
	}

	// APPWIDGET: Meldet die Zeitzonen-Alarme eines bestimmten (1) Appwidgets ab
	static void unregisterTimeZoneAlarms(@NonNull Context context, int appWidgetId) {
		Log.d(AppWidgetConfigurationActivity.class, "unregisterTimeZoneAlarms(..., widgetId=" + appWidgetId + ")");

		// Cancels the four alarm zones; NEXT never gets an alarm. The widget's table is emptied
		// but stays in the outer map.
		if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
			unregisterAlarm(context, appWidgetId, EXTRA_APPWIDGET_TIME_NOW);
			unregisterAlarm(context, appWidgetId, EXTRA_APPWIDGET_TIME_PRIME);
			unregisterAlarm(context, appWidgetId, EXTRA_APPWIDGET_TIME_LATE);
			unregisterAlarm(context, appWidgetId, EXTRA_APPWIDGET_TIME_TOMORROW);
		}
	}

	// APPWIDGET: Registriert die Zeitzonen-Alarme eines bestimmten (1) Appwidgets
	static void registerTimeZoneAlarms(@NonNull Context context, int appWidgetId) {
		Log.d(AppWidgetConfigurationActivity.class, "registerTimeZoneAlarms(..., widgetId=" + appWidgetId + ")");

		if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
			// With no table recorded, no earlier alarm of this widget is known in this process, so
			// all four zones are cancelled before scheduling, bringing the system's alarms and the
			// new table into step.
			if (sRegisteredTimes.get(appWidgetId) == null) {
				// noch nichts gemerkt: eventuell vorhandene Alarme zuerst abmelden
				unregisterTimeZoneAlarms(context, appWidgetId);
			}
			registerTimeZoneAlarm(context, appWidgetId, EXTRA_APPWIDGET_TIME_NOW);
			registerTimeZoneAlarm(context, appWidgetId, EXTRA_APPWIDGET_TIME_PRIME);
			registerTimeZoneAlarm(context, appWidgetId, EXTRA_APPWIDGET_TIME_LATE);
			registerTimeZoneAlarm(context, appWidgetId, EXTRA_APPWIDGET_TIME_TOMORROW);
		}
	}

	// APPWIDGET: Berechnet den naechsten Zeitpunkt einer Zeitzone und registriert dafuer den Alarm
	private static void registerTimeZoneAlarm(@NonNull Context context, int appWidgetId, int timeZone) {
		Log.d(AppWidgetConfigurationActivity.class, "registerTimeZoneAlarm(..., widgetId=" + appWidgetId
				+ ", timeZone=" + timeZone + ")");

		// Only the four alarm zones are accepted; any other value, or an invalid id, returns
		// without scheduling.
		if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID && (timeZone == EXTRA_APPWIDGET_TIME_NOW //
				|| timeZone == EXTRA_APPWIDGET_TIME_PRIME //
				|| timeZone == EXTRA_APPWIDGET_TIME_LATE || timeZone == EXTRA_APPWIDGET_TIME_TOMORROW)) {
			// Each branch sets hour, minute and second on today's date and moves one day ahead if
			// that instant already passed; MILLISECOND is not reset, so the target keeps the
			// current sub-second part. Example at 20:00: NOW gives tomorrow 00:00:00, PRIME
			// (19:31) tomorrow 19:31, LATE today 20:31, TOMORROW today 22:31.
			final Calendar calendar = Calendar.getInstance();
			final long now = calendar.getTimeInMillis();

			if (timeZone == EXTRA_APPWIDGET_TIME_NOW) {
				calendar.set(Calendar.HOUR_OF_DAY, 0);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
				if (calendar.getTimeInMillis() < now) {
					calendar.add(Calendar.DAY_OF_YEAR, 1);
				}
			} else if (timeZone == EXTRA_APPWIDGET_TIME_PRIME) {
				calendar.set(Calendar.HOUR_OF_DAY, 19);
				calendar.set(Calendar.MINUTE, 31);
				calendar.set(Calendar.SECOND, 0);
				if (calendar.getTimeInMillis() < now) {
					calendar.add(Calendar.DAY_OF_YEAR, 1);
				}
			} else if (timeZone == EXTRA_APPWIDGET_TIME_LATE) {
				calendar.set(Calendar.HOUR_OF_DAY, 20);
				calendar.set(Calendar.MINUTE, 31);
				calendar.set(Calendar.SECOND, 0);
				if (calendar.getTimeInMillis() < now) {
					calendar.add(Calendar.DAY_OF_YEAR, 1);
				}
			} else if (timeZone == EXTRA_APPWIDGET_TIME_TOMORROW) {
				calendar.set(Calendar.HOUR_OF_DAY, 22);
				calendar.set(Calendar.MINUTE, 31);
				calendar.set(Calendar.SECOND, 0);
				if (calendar.getTimeInMillis() < now) {
					calendar.add(Calendar.DAY_OF_YEAR, 1);
				}
			}

			// Integer division drops the carried milliseconds, so repeated calls for the same
			// target time give the same second and registerAlarm skips rescheduling.
			final int seconds = (int) (calendar.getTimeInMillis() / 1000);
			registerAlarm(context, appWidgetId, timeZone, seconds);

		}
	}

	/**
	 * Schedules one zone's alarm only when the requested second differs from the recorded one; an
	 * unrecorded zone reads as 0, so its first call always schedules.
	 */
	private static void registerAlarm(@NonNull Context context, int appWidgetId, int timeZone, int seconds) {
		// Merke aktive Alarme, um nur bei aenderung zu registrieren...
		SparseIntArray registeredTimes = sRegisteredTimes.get(appWidgetId);

		// With no table for this widget, an empty table left by unregistering is moved to this id,
		// else a new one is made; the loop breaks right after deleting, so the shift of indices
		// does not matter.
		if (registeredTimes == null) {
			// Check nach einem ungenutzten Alarmobjekt
			final int N = sRegisteredTimes.size();
			for (int i = 0; i < N; i++) {
				if (sRegisteredTimes.valueAt(i).size() == 0) {
					registeredTimes = sRegisteredTimes.valueAt(i);
					sRegisteredTimes.delete(sRegisteredTimes.keyAt(i));
					break;
				}
			}
			if (registeredTimes == null) {
				registeredTimes = new SparseIntArray();
			}
			sRegisteredTimes.put(appWidgetId, registeredTimes);
		}

		final int registeredTime = registeredTimes.get(timeZone);
		if (registeredTime != seconds) {
			// Register Intent for the next time-zone update
			final AlarmManagerCompat.IAlarmManagerCompat alarmManager = AlarmManagerCompat.newInstance(context, false);
			// Widget id as fragment and zone as path give each widget and zone its own pending
			// intent under request code 0; unregisterAlarm builds the identical intent so it
			// cancels the same alarm.
			final Intent intent = new Intent(BaseAppWidgetProvider.getActionTimeZoneChanged(context),
					new Uri.Builder().scheme(context.getPackageName()).authority("widget")
							.fragment(Integer.toString(appWidgetId)).path(Integer.toString(timeZone))
							.build());
			intent.setPackage(context.getPackageName());
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			intent.putExtra(AppWidgetConfigurationActivity.EXTRA_APPWIDGET_TIME_ZONE, timeZone);

			// A previously recorded alarm is cancelled and its record dropped before the new one
			// is set.
			if (registeredTime != 0) {
				final PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				// Den vorherigen Alarm loeschen
				if (alarmIntent != null) {
					try {
						alarmManager.cancel(alarmIntent);
					} catch (Throwable e) {
						Log.e(AppWidgetConfigurationActivity.class, e);
					}
				}
				registeredTimes.delete(timeZone);
			}

			// FLAG_CANCEL_CURRENT discards any pending intent still matching this intent and
			// creates a fresh one for the new alarm.
			final PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent,
					PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			// Neuen Alarm eintragen
			if (alarmIntent != null) {
				// Multiplying by 1000L widens to long before the product, so it cannot overflow
				// int.
				final long timeMillis = seconds * 1000L;
				try {
					alarmManager.set(AlarmManager.RTC, timeMillis, alarmIntent);
				} catch (Throwable e) {
					Log.e(AppWidgetConfigurationActivity.class, e);
				}
			}
			// Recorded even when getBroadcast returned null or set threw, so the same second is
			// not retried on the next call.
			registeredTimes.put(timeZone, seconds);
		}
	}

	/**
	 * Cancels one zone's alarm whether or not it is recorded, so alarms set before this process
	 * started are cleared too; the widget's table, if any, loses the zone but stays in the outer
	 * map.
	 */
	private static void unregisterAlarm(@NonNull Context context, int appWidgetId, int timeZone) {
		SparseIntArray registeredTimes = sRegisteredTimes.get(appWidgetId);

		final AlarmManagerCompat.IAlarmManagerCompat alarmManager = AlarmManagerCompat.newInstance(context, false);
		final Intent intent = new Intent(BaseAppWidgetProvider.getActionTimeZoneChanged(context),
				new Uri.Builder().scheme(context.getPackageName()).authority("widget")
						.fragment(Integer.toString(appWidgetId)).path(Integer.toString(timeZone)).build());
		intent.setPackage(context.getPackageName());
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		intent.putExtra(AppWidgetConfigurationActivity.EXTRA_APPWIDGET_TIME_ZONE, timeZone);

		final PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// Den vorherigen Alarm loeschen
		if (alarmIntent != null) {
			try {
				alarmManager.cancel(alarmIntent);
			} catch (Throwable e) {
				Log.e(AppWidgetConfigurationActivity.class, e);
			}
		}
		if (registeredTimes != null) {
			registeredTimes.delete(timeZone);
		}
	}

	/**
	 * Button-layout setup used below Honeycomb: five buttons (now, prime, late, movies, series)
	 * each get a broadcast with the start-activity action, a URI unique per widget and button
	 * value, and that value under PARAM_TIME or PARAM_GENRE. Returns true only after
	 * updateAppWidget ran, i.e. with a non-null manager and a valid id.
	 */
	protected static boolean onConfigAppWidget(Context context, AppWidgetManager appWidgetManager,
			int appWidgetId, int textSize) {
		boolean ok = false;
		Log.d(AppWidgetConfigurationActivity.class,
				"onConfigAppWidget(...) -> widgetId: " + appWidgetId);

		if (appWidgetManager != null && appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_mainlayout);

			// setTextViewTextSize on RemoteViews exists only from API 16, so older releases keep
			// the sizes from the layout.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				setTextSizeOnAppWidgetBtns_JELLY_BEAN(context, views, textSize);
			}

			String action = BaseAppWidgetProvider.getActionStartActivity(context);
			Intent i = new Intent(action, new Uri.Builder().scheme(context.getPackageName())
					.authority("widget").fragment(Integer.toString(appWidgetId))
					.path(Integer.toString(EXTRA_APPWIDGET_TIME_NOW)).build());
			i.setPackage(context.getPackageName());
			i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			i.putExtra(AppWidgetConfigurationActivity.EXTRA_APPWIDGET_PARAM_TIME,
					EXTRA_APPWIDGET_TIME_NOW);
			PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			views.setOnClickPendingIntent(R.id.widget_time_now, pi);

			i = new Intent(action, new Uri.Builder().scheme(context.getPackageName()).authority("widget")
					.fragment(Integer.toString(appWidgetId))
					.path(Integer.toString(EXTRA_APPWIDGET_TIME_PRIME)).build());
			i.setPackage(context.getPackageName());
			i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			i.putExtra(AppWidgetConfigurationActivity.EXTRA_APPWIDGET_PARAM_TIME,
					EXTRA_APPWIDGET_TIME_PRIME);
			pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			views.setOnClickPendingIntent(R.id.widget_time_prime, pi);

			i = new Intent(action, new Uri.Builder().scheme(context.getPackageName()).authority("widget")
					.fragment(Integer.toString(appWidgetId)).path(Integer.toString(EXTRA_APPWIDGET_TIME_LATE))
					.build());
			i.setPackage(context.getPackageName());
			i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			i.putExtra(AppWidgetConfigurationActivity.EXTRA_APPWIDGET_PARAM_TIME,
					EXTRA_APPWIDGET_TIME_LATE);
			pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			views.setOnClickPendingIntent(R.id.widget_time_late, pi);

			i = new Intent(action, new Uri.Builder().scheme(context.getPackageName()).authority("widget")
					.fragment(Integer.toString(appWidgetId))
					.path(Integer.toString(EXTRA_APPWIDGET_GENRE_MOVIES)).build());
			i.setPackage(context.getPackageName());
			i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			i.putExtra(AppWidgetConfigurationActivity.EXTRA_APPWIDGET_PARAM_GENRE,
					EXTRA_APPWIDGET_GENRE_MOVIES);
			pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			views.setOnClickPendingIntent(R.id.widget_genre_movies, pi);

			i = new Intent(action, new Uri.Builder().scheme(context.getPackageName()).authority("widget")
					.fragment(Integer.toString(appWidgetId))
					.path(Integer.toString(EXTRA_APPWIDGET_GENRE_SERIES)).build());
			i.setPackage(context.getPackageName());
			i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			i.putExtra(AppWidgetConfigurationActivity.EXTRA_APPWIDGET_PARAM_GENRE,
					EXTRA_APPWIDGET_GENRE_SERIES);
			pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			views.setOnClickPendingIntent(R.id.widget_genre_series, pi);

			appWidgetManager.updateAppWidget(appWidgetId, views);
			ok = true;
		}
		return ok;
	}

	/**
	 * Applies one pixel size to all five buttons; a size of 0 or less is replaced by
	 * widget_btnTextSize, converted to whole pixels by getDimensionPixelSize.
	 */
	@TargetApi(16)
	private static void setTextSizeOnAppWidgetBtns_JELLY_BEAN(Context ctx, RemoteViews views, int textSize) {
		if (views != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			if (textSize <= 0) {
				textSize = ctx.getResources().getDimensionPixelSize(R.dimen.widget_btnTextSize);
			}
			views.setTextViewTextSize(R.id.widget_time_now, TypedValue.COMPLEX_UNIT_PX, textSize);
			views.setTextViewTextSize(R.id.widget_time_prime, TypedValue.COMPLEX_UNIT_PX, textSize);
			views.setTextViewTextSize(R.id.widget_time_late, TypedValue.COMPLEX_UNIT_PX, textSize);
			views.setTextViewTextSize(R.id.widget_genre_movies, TypedValue.COMPLEX_UNIT_PX, textSize);
			views.setTextViewTextSize(R.id.widget_genre_series, TypedValue.COMPLEX_UNIT_PX, textSize);
		}
	}

	/**
	 * Rebuilds the widget after a resize, only from Jelly Bean on. There the widget is the list
	 * widget (Honeycomb and later), so it is set up again as such; the button layout with text scaled
	 * to the new height would replace its remote adapter and click template.
	 */
	@TargetApi(16)
	public static void onResizeAppwidget(Context ctx, AppWidgetManager appWidgetManager, int appWidgetId,
			Bundle newOptions) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			Log.d(AppWidgetConfigurationActivity.class,
					"onResizeAppwidget(...) for widget with id: " + appWidgetId);

			// newOptions is only checked for null; below Jelly Bean the method does nothing.
			if (newOptions != null && appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				// The list rows draw their labels themselves (ListRemoteViewsFactory), so the new
				// height needs no text size here.
				onConfigAppWidget_NG(ctx, appWidgetManager, appWidgetId, false);
			}
		}
	}

	/*
	 * 
	 * Activity-Methoden
	 * 
	 */
	public static void startActivity(Context ctx, Intent intent) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(this, "onCreate(...)");

		super.onCreate(savedInstanceState);
		// Cancelled is set first so that leaving the activity before another result is set makes
		// the host discard the widget.
		setResult(RESULT_CANCELED);

		int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// A missing id extra falls back to INVALID_APPWIDGET_ID, which configAppWidget treats
			// as nothing to configure.
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		configAppWidget(appWidgetId);
	}

	/**
	 * Configures the widget in place and finishes at once, showing no UI. On Honeycomb and later
	 * ok stays true and the result is OK; below it the result follows onConfigAppWidget's return
	 * value. The result intent carries the widget id for the host.
	 */
	private void configAppWidget(int appWidgetId) {
		Log.d(this, "configAppWidget(...) for widget with id: " + appWidgetId);

		if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget_mainlayout);

			boolean ok = true;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				views = prepareRemoteViews_NG_HONEYCOMB(this, views, appWidgetId);
				AppWidgetManager.getInstance(this).updateAppWidget(appWidgetId, views);
				// schedule the time zone alarms
				AppWidgetConfigurationActivity.registerTimeZoneAlarms(this, appWidgetId);
			} else {
				ok = AppWidgetConfigurationActivity.onConfigAppWidget(this,
						AppWidgetManager.getInstance(this), appWidgetId, -1);
			}
			setResult(ok ? RESULT_OK : RESULT_CANCELED, resultValue);
			finish();
		} else {
			// Nothing to configure: the result stays cancelled and the host drops the widget.
			finish();
		}
	}
}
