/*
 * Runs the home-screen widget's broadcast handling and keeps its list rows current. Custom actions
 * are the app's package name plus a fixed suffix, and each get/is pair builds the same string.
 * onReceive handles the scroll-to-bottom and time-zone-changed actions by calling
 * AppWidgetConfigurationActivity and hands every other broadcast to AppWidgetProvider, which
 * dispatches to onUpdate, onDeleted, onEnabled and onAppWidgetOptionsChanged. onUpdate starts
 * UpdateService, and its configuration callback calls sendUpdateBroadcast, which sends
 * ACTION_APPWIDGET_UPDATE to the phone provider class for all of its placed instances. Time-zone
 * alarms are per widget id: re-registered after each alarm and unregistered when the widget is
 * deleted.
 */
package de.evlator.appwidget;

import android.annotation.TargetApi;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import androidx.annotation.NonNull;

import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.base.R;

/**
 * Implementation of App Widget functionality.
 */
public class BaseAppWidgetProvider extends AppWidgetProvider {

    /**
     * Each suffix follows the package name, so a package "x.y" yields the action
     * "x.y.APP_WIDGET_SCROLL_BOTTOM".
     */
    private static final String ACTION_SUFFIX_APP_WIDGET_SCROLL_BOTTOM = ".APP_WIDGET_SCROLL_BOTTOM";
    private static final String ACTION_SUFFIX_APP_WIDGET_TIME_ZONE_CHANGED = ".APP_WIDGET_TIME_ZONE_CHANGED";
    private static final String ACTION_SUFFIX_APP_WIDGET_START_ACTIVITY = ".APP_WIDGET_START_ACTIVITY";

    /**
     * Started, never bound; it exists so that a configuration change, such as a new locale or
     * orientation, reaches onConfigurationChanged and triggers a widget refresh.
     */
    public static class UpdateService extends Service {

        @Override
        public IBinder onBind(final Intent pIntent) {
            // Returning null refuses binding, so startService in onUpdate is the only way this
            // service runs.
            return null;
        }

        @Override
        public void onConfigurationChanged(final Configuration pNewConfig) {
            super.onConfigurationChanged(pNewConfig);

            sendUpdateBroadcast(UpdateService.this);
        }
    }

    /**
     * Looks up the ids placed for the provider class named below and sends them an update
     * broadcast. Setting both package and class name makes the intent explicit. With no manager,
     * or with zero placed instances, nothing is sent, so calling it with no widget placed does
     * nothing.
     */
    public static void sendUpdateBroadcast(@NonNull final Context ctx) {
        final AppWidgetManager wm = AppWidgetManager.getInstance(ctx);
        if (wm != null) {
            // The class is named by string, so these ids belong to that provider even when a
            // different subclass is running this code.
            final int[] widgetIds = wm.getAppWidgetIds(new ComponentName(ctx, "de.evlator.tvdigital.app.PhoneAppWidgetProvider"));
            if (widgetIds != null && widgetIds.length > 0) {
                ctx.sendBroadcast(
                        new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                                .setPackage(ctx.getPackageName())
                                .setClassName(ctx, "de.evlator.tvdigital.app.PhoneAppWidgetProvider")
                                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds));
            }
        }
    }

    /**
     * Matches only the exact string that getActionScrollToBottom builds for the same package.
     */
    public static boolean isActionScrollToBottom(@NonNull Context ctx, @NonNull Intent pIntent) {
        final String action = pIntent.getAction();
        // An intent with no action never matches.
        return action != null && action.equals(ctx.getPackageName() + ACTION_SUFFIX_APP_WIDGET_SCROLL_BOTTOM);
    }

    public static String getActionScrollToBottom(@NonNull Context ctx) {
        return ctx.getPackageName() + ACTION_SUFFIX_APP_WIDGET_SCROLL_BOTTOM;
    }

    public static boolean isActionTimeZoneChanged(@NonNull Context ctx, @NonNull Intent pIntent) {
        final String action = pIntent.getAction();
        return action != null && action.equals(ctx.getPackageName() + ACTION_SUFFIX_APP_WIDGET_TIME_ZONE_CHANGED);
    }

    public static String getActionTimeZoneChanged(@NonNull Context ctx) {
        return ctx.getPackageName() + ACTION_SUFFIX_APP_WIDGET_TIME_ZONE_CHANGED;
    }

    public static boolean isActionStartActivity(@NonNull Context ctx, @NonNull Intent pIntent) {
        final String action = pIntent.getAction();
        return action != null && action.equals(ctx.getPackageName() + ACTION_SUFFIX_APP_WIDGET_START_ACTIVITY);
    }

    public static String getActionStartActivity(@NonNull Context ctx) {
        return ctx.getPackageName() + ACTION_SUFFIX_APP_WIDGET_START_ACTIVITY;
    }

    /**
     * Runs on every update, so the service is restarted whenever possible and keeps watching for
     * configuration changes. Starting a service that is already running only delivers another
     * start to it.
     */
    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        if (context != null) {
            try {
                context.startService(new Intent(context, de.evlator.appwidget.BaseAppWidgetProvider.UpdateService.class));
            } catch (IllegalStateException e) {
                // Android 8+ refuses to start a service from a receiver while the app is in the
                // background. The widget works without it; a configuration change then shows with
                // the next update or time-zone alarm.
            }
        }

        // The base implementation still runs, including when context is null.
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context pContext, Intent pIntent) {
        // With nothing to inspect, the broadcast is left entirely to the base class.
        if (pContext == null || pIntent == null) {
            super.onReceive(pContext, pIntent);
            return;
        }

        // A scroll or time-zone intent without EXTRA_APPWIDGET_ID is dropped here; it is not
        // passed on to the base class.
        if (isActionScrollToBottom(pContext, pIntent)) {
            Bundle extras = pIntent.getExtras();
            if (extras != null && extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
                int ai = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
                // The final true is passed through to the configuration activity for this single
                // widget id.
                AppWidgetConfigurationActivity.onConfigAppWidget_NG(pContext,
                        AppWidgetManager.getInstance(pContext), ai, true);
            }
        } else if (isActionTimeZoneChanged(pContext, pIntent)) {
            Bundle extras = pIntent.getExtras();
            if (extras != null && extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
                int ai = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // Makes the framework call onDataSetChanged and getViewAt again for this
                    // widget's list, so the selected row is recomputed against the current time.
                    onNotifyDataChanged_HONEYCOMB(pContext, ai, R.id.widget_list);
                    AppWidgetConfigurationActivity.registerTimeZoneAlarms(pContext, ai);
                    // re-register
                }
            }
        } else {
            // Standard widget broadcasts arrive here and the base class routes them to the
            // callbacks below.
            super.onReceive(pContext, pIntent);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void onNotifyDataChanged_HONEYCOMB(@NonNull Context pContext, int ai, int resItemList) {
        // The check is repeated inside the method, so it is a no-op on releases below Honeycomb
        // whatever the caller checks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            AppWidgetManager manager = AppWidgetManager.getInstance(pContext);
            manager.notifyAppWidgetViewDataChanged(ai, resItemList);
        }
    }

    /**
     * Forwards an options broadcast to onAppWidgetOptionsChanged, but only when the intent carries
     * both the widget id and the options bundle.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void onReceiveActionOptionChanged_JELLY_BEAN(Context pContext, Intent pIntent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Bundle extras = pIntent.getExtras();
            if (extras != null && extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)
                    && extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS)) {
                int ai = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
                Bundle bundle = extras.getBundle(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS);
                onAppWidgetOptionsChanged(pContext, AppWidgetManager.getInstance(pContext), ai, bundle);
            }
        }
    }

    /**
     * Hands old and new ids to onRestored and then refreshes the new ids through onUpdate. Both
     * steps are skipped when the old-id array is missing or empty.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void onReceiveActionRestored_LOLLIPOP(Context pContext, Intent pIntent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Bundle extras = pIntent.getExtras();
            if (extras != null) {
                int[] oldWidgetIds = extras.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_OLD_IDS);
                int[] widgetIds = extras.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                // only restore when old ids are present
                if (oldWidgetIds != null && oldWidgetIds.length > 0) {
                    onRestored(pContext, oldWidgetIds, widgetIds);
                    onUpdate(pContext, AppWidgetManager.getInstance(pContext), widgetIds);
                }
            }
        }
    }

    /**
     * Called when the user resizes the widget; the new size options go to onResizeAppwidget, which
     * runs after the base callback.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onAppWidgetOptionsChanged(Context pContext, AppWidgetManager pAppWidgetManager,
                                          int pAppWidgetId, Bundle pNewOptions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            super.onAppWidgetOptionsChanged(pContext, pAppWidgetManager, pAppWidgetId, pNewOptions);
            AppWidgetConfigurationActivity.onResizeAppwidget(pContext, pAppWidgetManager, pAppWidgetId, pNewOptions);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // A null or empty id array skips the alarm cleanup, but the base callback still runs.
        if (context != null && appWidgetIds != null && appWidgetIds.length > 0) {
            for (int widgetId : appWidgetIds) {
                //unregister time zone alarms
                AppWidgetConfigurationActivity.unregisterTimeZoneAlarms(context, widgetId);
            }
        }
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onEnabled(final Context pContext) {
        super.onEnabled(pContext);

        sendUpdateBroadcast(pContext);

        AbstractApplication.trackPageView(pContext, "Widget/QuickStart", null);
    }
}
