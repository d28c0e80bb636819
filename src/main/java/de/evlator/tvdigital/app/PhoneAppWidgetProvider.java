package de.evlator.tvdigital.app;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

import de.evlator.appwidget.BaseAppWidgetProvider;
import de.evlator.util.Log;

/**
 * The quick-start widget of this app: a list of rows (now, soon, 20:15, 22:00, tomorrow, movies,
 * series, sport, docus). An update sets each widget up as a list widget; a row tap opens the
 * programme or the overview screen for that row.
 */
public class PhoneAppWidgetProvider extends BaseAppWidgetProvider {

	@Override
	public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		if (context != null && appWidgetManager != null && appWidgetIds != null) {
			for (final int appWidgetId : appWidgetIds) {
				PhoneWidgetConfigurationActivity.onRefreshAppWidget(context, appWidgetManager, appWidgetId);
			}
		}
	}

	@Override
	public void onReceive(final Context pContext, final Intent pIntent) {
		// A row tap: the click template's intent filled in with the row's onclick extra.
		if (pContext != null && pIntent != null && isActionStartActivity(pContext, pIntent)) {
			Log.d(PhoneAppWidgetProvider.class, "row tapped in widget " + pIntent.getIntExtra("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID));
			PhoneWidgetConfigurationActivity.startActivity_NG(pContext, pIntent);
			return;
		}

		super.onReceive(pContext, pIntent);
	}
}
