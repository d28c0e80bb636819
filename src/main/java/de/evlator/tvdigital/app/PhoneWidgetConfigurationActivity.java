package de.evlator.tvdigital.app;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import androidx.annotation.NonNull;

import de.evlator.appwidget.AppWidgetConfigurationActivity;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.Time;
import de.evlator.util.Log;

import java.util.Calendar;

/**
 * Static entry points that turn a widget tap into an Intent for the overview or the program
 * screen.
 */
public class PhoneWidgetConfigurationActivity extends AppWidgetConfigurationActivity {

	public static void onRefreshAppWidget(Context pContext, AppWidgetManager pAppWidgetManager, int appWidgetId) {
		onConfigAppWidget_NG(pContext, pAppWidgetManager, appWidgetId, false);
	}

	/**
	 * Reads the tapped widget action and starts the next screen. A missing or unknown action still
	 * starts it, with the current time, genre 0 and Time.Now.
	 */
	@SuppressWarnings("deprecation")
	public static void startActivity_NG(final @NonNull Context ctx, final @NonNull Intent pIntent) {
		// Hole die Argumente
		Bundle bundle = pIntent.getExtras();
		// The widget id is only logged. It is 0 when the Intent has no extras.
		int PARAM_APPWIDGET_ID = bundle != null ? bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0) : 0;
		Log.d(PhoneAppWidgetProvider.class, "startActivity_NG(...) from widgetId " + PARAM_APPWIDGET_ID);

		// Create Intent
		int time = (int) (System.currentTimeMillis() / 1000);
		// Genre 0 means no genre filter, and the choice of activity below relies on it.
		short genre = 0;
		Time timeHint = Time.Now;
		Calendar aCalendar = Calendar.getInstance();
		String pageTrack = null;

		int aAppWidgetOnClick = pIntent.getIntExtra("evlator.klack.phone.extra_appwidget_onclick", -1);
		if (aAppWidgetOnClick == EXTRA_APPWIDGET_TIME_PRIME) {
			// Intent starten sendungen ab 20:15 fuer den aktuellen Tag
			aCalendar.set(Calendar.HOUR_OF_DAY, 20);
			aCalendar.set(Calendar.MINUTE, 15);
			aCalendar.set(Calendar.SECOND, 00);
			// This keeps today's date, so a tap after 20:15 still asks for today at 20:15.
			// Milliseconds are not reset, but dividing by 1000 drops them.
			time = (int) (aCalendar.getTimeInMillis() / 1000L);
			timeHint = Time.PrimeTime;
			pageTrack = "Widget/QuickStart/20:15";
		} else if (aAppWidgetOnClick == EXTRA_APPWIDGET_TIME_LATE) {
			// Intent starten sendungen ab 22:00 fuer den aktuellen Tag
			aCalendar.set(Calendar.HOUR_OF_DAY, 22);
			aCalendar.set(Calendar.MINUTE, 00);
			aCalendar.set(Calendar.SECOND, 00);
			time = (int) (aCalendar.getTimeInMillis() / 1000L);
			timeHint = Time.NightTime;
			pageTrack = "Widget/QuickStart/22:00";
		} else if (aAppWidgetOnClick == EXTRA_APPWIDGET_TIME_NOW) {
			// Intent starten sendungen ab aktueller Zeit fuer den aktuellen Tag
			pageTrack = "Widget/QuickStart/Jetzt";
		} else if (aAppWidgetOnClick == EXTRA_APPWIDGET_TIME_NEXT) {
			// Intent starten sendungen ab [aktueller Zeit+1h] fuer den aktuellen Tag
			time = (int) (System.currentTimeMillis() / 1000) + 3600;
			// Rounds down to a full minute. For example, 1700003620 minus a remainder of 40 gives
			// 1700003580.
			time = time - (time % 60);
			timeHint = Time.Soon;
			pageTrack = "Widget/QuickStart/Gleich";
		} else if (aAppWidgetOnClick == EXTRA_APPWIDGET_TIME_TOMORROW) {
			// Der Tag wird dynamisch auf den morgigen Tag gesetzt
			aCalendar.add(Calendar.DAY_OF_YEAR, 1);
			// Gives the same clock time tomorrow with the seconds dropped.
			aCalendar.clear(Calendar.SECOND);
			time = (int) (aCalendar.getTimeInMillis() / 1000L);
			timeHint = Time.Tomorrow;
			pageTrack = "Widget/QuickStart/Morgen";
		} else if (aAppWidgetOnClick == EXTRA_APPWIDGET_GENRE_MOVIES) {
			// Filme
			genre = 1;
			pageTrack = "Widget/QuickStart/Filme";
		} else if (aAppWidgetOnClick == EXTRA_APPWIDGET_GENRE_SERIES) {
			// Serien
			genre = 2;
			pageTrack = "Widget/QuickStart/Serien";
		} else if (aAppWidgetOnClick == EXTRA_APPWIDGET_GENRE_SPORT) {
			// Sport
			genre = 3;
			pageTrack = "Widget/QuickStart/Sport";
		} else if (aAppWidgetOnClick == EXTRA_APPWIDGET_GENRE_DOCUS) {
			// Dokus
			genre = 4;
			pageTrack = "Widget/QuickStart/Dokus";
		} else {
			Log.e(PhoneWidgetConfigurationActivity.class,"Error Missing Parameter to start activity");
		}

		Application.trackPageView(ctx, pageTrack, null);

		final Application.StartupActivity start = Application.getStartupActivity(ctx);
		final Intent intent;
		// The overview is used only when there is no genre and the startup setting is OVERVIEW. A
		// genre always goes to ProgramNGActivity.
		// The screens are abstract; the distributor gives the phone or tablet class.
		if(genre == 0 && start == Application.StartupActivity.OVERVIEW) {
			intent = new Intent(ctx, ActivityDistributor.getDACByView(ctx, KlackViewEnum.overview));
		} else {
			intent = new Intent(ctx, ActivityDistributor.getDACByView(ctx, KlackViewEnum.klack));
		}

		intent.putExtra("widgetExternal", true);
		intent.putExtra("time", time);
		// The screens read the genre as an int, and any "genre" extra as a genre filter.
		if (genre != 0)
			intent.putExtra("genre", (int) genre);
		// Sent as an ordinal and read back with Time.values()[...], as in ProgramActivity, so
		// reordering Time changes its meaning.
		intent.putExtra("timeHint", timeHint.ordinal());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // NEW_TASK is needed because ctx may not be an Activity. CLEAR_TASK exists from API 11 and
        // replaces the existing task's back stack.
        if (Build.VERSION.SDK_INT >= 11)
        	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		Log.d(PhoneWidgetConfigurationActivity.class,"intent ready, start activity");
		ctx.startActivity(intent);
	}
	
	/**
	 * Variant that reads time and genre from separate extras. Time defaults to NOW, only movies
	 * and series set a genre, and no timeHint is sent.
	 */
	@SuppressWarnings("deprecation")
	public static void startActivity(Context ctx, Intent pIntent) {
		
		// A null Intent starts nothing.
		if (pIntent != null) {
			
			// Hole die Argumente
			Bundle bundle = pIntent.getExtras();
			int PARAM_APPWIDGET_ID = bundle != null ? bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0) : 0;
			Log.d(PhoneAppWidgetProvider.class, "startActivity(...) from widgetId " + PARAM_APPWIDGET_ID);
			
			// Create Intent 
			int time = (int) (System.currentTimeMillis() / 1000);
			short genre = 0;
			Calendar aCalendar = Calendar.getInstance();

			int aAppWidgetTime;
			
			// Intent starten sendungen ab aktuelle Zeit
			aAppWidgetTime = pIntent.getIntExtra("evlator.klack.phone.extra_appwidget_time", AppWidgetConfigurationActivity.EXTRA_APPWIDGET_TIME_NOW);			
			if (aAppWidgetTime == EXTRA_APPWIDGET_TIME_PRIME) {
				// Intent starten sendungen ab 20:15 fuer den aktuellen Tag
				aCalendar.set(Calendar.HOUR_OF_DAY, 20);
				aCalendar.set(Calendar.MINUTE, 15);
				aCalendar.set(Calendar.SECOND, 00);
				time = (int) (aCalendar.getTimeInMillis() / 1000L);				

			} else if (aAppWidgetTime == EXTRA_APPWIDGET_TIME_LATE) {
				// Intent starten sendungen ab 22:00 fuer den aktuellen Tag
				aCalendar.set(Calendar.HOUR_OF_DAY, 22);
				aCalendar.set(Calendar.MINUTE, 00);
				aCalendar.set(Calendar.SECOND, 00);
				time = (int) (aCalendar.getTimeInMillis() / 1000L);
			}

			int aAppWidgetGenre = pIntent.getIntExtra("evlator.klack.phone.extra_appwidget_genre", -1);
			if (aAppWidgetGenre == EXTRA_APPWIDGET_GENRE_MOVIES) {
				// Filme
				genre = 1;

			} else if (aAppWidgetGenre == EXTRA_APPWIDGET_GENRE_SERIES) {
				// Serien
				genre = 2;

			}
			
			// The cast requires the application context to be this package's Application.
			Application pApplication = (Application) ctx.getApplicationContext();
			final Intent intent;
			if(pApplication.getStartupActivity() == Application.StartupActivity.OVERVIEW) {
				intent = new Intent(ctx, ActivityDistributor.getDACByView(ctx, KlackViewEnum.overview));
			} else {
				intent = new Intent(ctx, ActivityDistributor.getDACByView(ctx, KlackViewEnum.klack));
			}
			intent.putExtra("widgetExternal", true);
			intent.putExtra("time", time);
			if (genre != 0)
				intent.putExtra("genre", (int) genre);
			// MULTIPLE_TASK with NEW_TASK may open a further task on each tap.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			Log.d(PhoneWidgetConfigurationActivity.class,"intent ready, start activity");
			ctx.startActivity(intent);
			
		}
		
	}
	
}
