/*
 * Non-cancelable dialog that starts a logout as soon as it is created and finishes with RESULT_OK
 * or RESULT_CANCELED. The message is dropped and the logout analytics event is logged in both
 * cases.
 */
package de.evlator.gong.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import de.evlator.gong.base.R;
import de.evlator.gong.model.session.SessionHandler;
import de.evlator.iol.IOLSession;

public class LogoutProgressActivity extends AbstractDialogActivity implements SessionHandler.LogoutListener
{
	@Override
	protected void onCreate(Bundle inSavedInstanceState)
	{
		super.onCreate(inSavedInstanceState);
		
		setCancelable(false);
		setContentView(R.layout.popup_logout_progress);
		// Null because no login decision is pending in a plain logout.
		getSessionHandler().logout(this, null);
	}
	
	@Override
	public void onLogoutSuccess(String inMessage)
	{
		IOLSession.logEventLoginLogout();
		
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onLogoutFailure(String inMessage)
	{
		// Logged on failure too, so the event counts attempts rather than only successful logouts.
		IOLSession.logEventLoginLogout();
		
		setResult(RESULT_CANCELED);
		finish();
	}
		
	/**
	 * Erzeugt {@link Intent} fuer Ansicht {@link LogoutProgressActivity}.
	 * @param inContext Aktueller Context.
	 * @return {@link Intent} fuer Aufruf von {@link LogoutProgressActivity}.
	 */
	public static Intent createIntent(Context inContext)
	{
		return new Intent(inContext, LogoutProgressActivity.class).setPackage(inContext.getPackageName());
	}
}
