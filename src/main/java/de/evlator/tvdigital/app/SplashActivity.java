/*
 * Starts the app on a splash screen that locks phones to portrait and lets tablets rotate freely,
 * then forwards to the real first screen. createIntent builds the intent that launches this
 * splash. It refuses to do so from the splash itself and drops calls that come within 500 ms of
 * the last one, using the shared sLastFired time. startNextActivity reads back the resume, restart
 * and pending-intent extras that createIntent set. It forwards a pending intent only if it points
 * at a component of this package, and otherwise uses the application's startup intent.
 */
package de.evlator.tvdigital.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.SystemClock;

import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.util.Log;

public class SplashActivity extends de.evlator.gong.app.SplashActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (AbstractApplication.isTabletApp(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
	}

	static Intent createIntent(Context context, boolean isTaskRoot, boolean needRestart) {
		if (context instanceof SplashActivity) {
			// oh, we are already running
			return null;
		}
		long nowMs = SystemClock.elapsedRealtime();
		// Debounce example: calls at 1000 ms and 1300 ms of elapsed time yield an intent and then
		// null, while a call at 1600 ms passes because 600 ms have gone by since the last intent.
		if (nowMs - sLastFired < 500L) {
			return null;
		}
		sLastFired = nowMs;
		Intent intent = new Intent(context, SplashActivity.class);
		intent.setPackage(context.getPackageName());
		if (context instanceof Activity) {
			Intent act = ((Activity)context).getIntent();
			// The marker extras are removed before the caller's intent is wrapped, so the
			// forwarded intent does not trigger this path again. Clearing isTaskRoot keeps
			// "resume" from being set.
			if (act.getBooleanExtra("widgetExternal", false) || act.getBooleanExtra("_startedByAlarm", false)) {
				// started by widget/notification, pass intent further to main activity
				act.removeExtra("widgetExternal");
				act.removeExtra("_startedByAlarm");
				intent.putExtra("pendingIntent", act);
				// resume state: don't resume, but start startup intent
				isTaskRoot = false;
			}
		}
		// A restart request wins over resume, so both extras are never set together.
		if (needRestart) {
			intent.putExtra("needsRestart", true);
		} else if (isTaskRoot) {
			intent.putExtra("resume", true);
		}
		return intent;
	}

	@Override
	protected void startNextActivity() {
		boolean resume = getIntent().getBooleanExtra("resume", false);
		boolean needRestart = getIntent().getBooleanExtra("needsRestart", false);
		// A plain resume launches nothing, so whatever activity is already in the task comes back
		// into view.
		if (resume && !needRestart) {
			return;
		}
		Intent intent = getIntent().getParcelableExtra("pendingIntent");
		if (intent != null && !isOwnComponent(intent)) {
			intent = null;
		}
		if (intent == null) {
			intent = ((Application)getApplicationContext()).getStartupIntent();
		}
		if (needRestart) {
			// These flags wipe the existing task, so the restart opens on a fresh stack.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		}
		intent.putExtra("extraTaskStart", true);
		if (getIntent().getBooleanExtra("fromExtern", false)) {
			KlackViewEnum kve = null;
			try {
				// The index defaults to the klack view. An out-of-range value throws and is
				// caught, leaving kve null so that no external extras are forwarded.
				kve = KlackViewEnum.values()[getIntent().getIntExtra("toOpenView", KlackViewEnum.klack.ordinal())];
			} catch (Throwable t) {
				t.printStackTrace();
			}
			if (kve != null) {
				intent.putExtra("fromExtern", true);
				intent.putExtra("toOpenView", getIntent().getIntExtra("toOpenView", -1));
				intent.putExtra("url_from_extern", getIntent().getStringExtra("url_from_extern"));
				intent.putExtra(AbstractDetailNGActivity.EXTRA_DETAILS_ID, getIntent().getLongExtra(AbstractDetailNGActivity.EXTRA_DETAILS_ID, Long.MIN_VALUE));
			}
		}
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException x) {
			Log.e(this, x);
		}
	}

	private boolean isOwnComponent(Intent intent) {
		ComponentName component = intent.getComponent();
		// An intent is accepted only if it names an explicit component in this package, any
		// package it sets is this one, and it carries no selector.
		return component != null
			&& getPackageName().equals(component.getPackageName())
			&& (intent.getPackage() == null || getPackageName().equals(intent.getPackage()))
			&& intent.getSelector() == null;
	}

}
