/*
 * Started with a new, cleared task and finishes itself at once, leaving the app's task without
 * activities.
 */
package de.evlator.gong.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

/**
 * Ersatz fuer <code>System.exit(0)</code>.
 */
public class ExitActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		finish();
	}
	
	@TargetApi(11)
	public static Intent createIntent(final Context inContext)
	{
		final Intent result = new Intent(inContext, ExitActivity.class);
		result.setPackage(inContext.getPackageName());
		// CLEAR_TOP together with NEW_TASK removes activities above it; CLEAR_TASK, where
		// available, empties the whole task first.
		result.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		// FLAG_ACTIVITY_CLEAR_TASK gibt es erst ab API 11
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			result.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		
		return result;
	}
}
