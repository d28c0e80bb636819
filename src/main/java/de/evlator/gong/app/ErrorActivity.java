package de.evlator.gong.app;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import de.evlator.gong.base.R;
import de.evlator.util.Helper;
import de.evlator.util.Log;

import java.lang.reflect.Method;

/**
 * Dialog showing the "msg" extra, or a default text when it is empty, with retry and close
 * buttons.
 */
public class ErrorActivity extends AnalyticsActivity
{
	@Override
	protected void onCreate(Bundle inSavedInstanceState)
	{
		super.onCreate(inSavedInstanceState);
		
		// Lets the dialog window take focus and key input.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		
		// Schliessen bei Beruehrung ausserhalb des Dialogs unterbinden
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			Window lWindow = getWindow();
			if (lWindow != null)
			{
				try
				{
					// Looked up by reflection, so a missing method only leaves the default
					// touch-outside behaviour.
					Method lMethod = lWindow.getClass().getMethod("setCloseOnTouchOutside", boolean.class);
					lMethod.invoke(lWindow, false);
				}
				catch (Throwable ex)
				{
					// optional => einfach still scheitern
				}
			}
		}
				
		setContentView(R.layout.popup_networkdown);
		
		View lView = findViewById(R.id.popupdialog_message);
		if (lView instanceof TextView)
			((TextView)lView).setText(Helper.selectNotEmpty(getIntent().getStringExtra("msg"), "Es ist ein Fehler aufgetreten."));

		lView = findViewById(R.id.popupdialog_button_yes);
		if (lView != null)
		{
			lView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View inView)
				{
					onRetry(inView);
				}
			});
		}

		lView = findViewById(R.id.popupdialog_button_no);
		if (lView != null)
		{
			lView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View inView)
				{
					onClose(inView);
				}
			});
		}
	}
	
	@Override
	public void onBackPressed() {
		// Moves the whole task to the background before the default handling finishes this
		// activity.
		moveTaskToBack(true);
		super.onBackPressed();
	}
	
	/**
	 * Beendet Activity und kehrt damit zur vorher angezeigten Activity zurueck. Indirekt wird damit der entsprechende
	 * Vorgang (ggf. wiederholt).
	 * @param inView Callback-Parameter. Spielt keine Rolle.
	 */
	public void onRetry(View inView)
	{
		finish();
	}

	/**
	 * Verschiebt die App in den Hintergrund und beendet diese Activity.
	 * @param inView Callback-Parameter. Spielt keine Rolle.
	 */
	public void onClose(View inView)
	{
		moveTaskToBack(true);
		finish();
	}
	
	/**
	 * Startet die Activity.
	 * @param inContext Context fuer Start der Activity.
	 * @param inMessage Fehlermeldung, die in Activity als Erklaerung angezeigt wird.
	 * @see Context#startActivity(Intent)
	 * 
	 */
	public static void startActivity(final Context inContext, final String inMessage)
	{
		// An application context cannot start this activity without FLAG_ACTIVITY_NEW_TASK, so the
		// call is dropped with a warning.
		if (inContext == inContext.getApplicationContext())
		{
			Log.w(ErrorActivity.class,"seen context as application context");
			return;
		}
		else
		{
			// Calls from other threads are reposted to the main looper and re-enter this method
			// there.
			if (inContext.getMainLooper().getThread() != Thread.currentThread())
			{
				new Handler(inContext.getMainLooper()).post(new Runnable()
				{
					@Override
					public void run()
					{
						startActivity(inContext, inMessage);
					}
				});

				return;
			}
		}

		Intent lIntent = new Intent(inContext, ErrorActivity.class);
		lIntent.putExtra("msg", inMessage);
		inContext.startActivity(lIntent);
	}
}
