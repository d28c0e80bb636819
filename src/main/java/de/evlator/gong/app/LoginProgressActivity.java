/*
 * Modal dialog that logs in with the username and password from createIntent. If SessionHandler
 * asks for a decision through onLoginDecision, the decision object is stored and
 * LoginProgressQuestionActivity is started for a result. Result codes 1 and 2 become choices 0 and
 * 1 for loginDecision; any other result triggers a logout. Login and logout callbacks finish with
 * a result and the message under EXTRA_LOGIN_MESSAGE. onDestroy answers a still-pending decision
 * with -1.
 */
package de.evlator.gong.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import de.evlator.gong.base.R;
import de.evlator.gong.model.session.SessionHandler;
import de.evlator.iol.IOLSession;

public class LoginProgressActivity extends AbstractDialogActivity implements SessionHandler.LoginInteractionListener,
																			 SessionHandler.LogoutListener
{
	public static final String EXTRA_LOGIN_MESSAGE = "loginMessage";
	
	private static final int REQUEST_CODE_FIRST = 0;
	/**
	 * The question activity returns LOGIN_DECISION+0 (1) or +1 (2) as its result code, so 2
	 * numerically equals REQUEST_CODE_LOGOUT.
	 */
	static final int REQUEST_CODE_LOGIN_DECISION = 1;
	static final int REQUEST_CODE_LOGOUT = 2;
	static final int REQUEST_CODE_LAST = REQUEST_CODE_LOGOUT;
	
	/**
	 * Set only while a decision is pending; every path that answers or ends the login clears it.
	 */
	private Object aDecisionObject;
	
	@Override
	protected void onCreate(Bundle inSavedInstanceState)
	{
		super.onCreate(inSavedInstanceState);

		setCancelable(false);
		setContentView(R.layout.popup_login_progress);
		
		getSessionHandler().login(getIntent().getStringExtra("username"), getIntent().getStringExtra("password"), this);
	}
	
	public void onUseThisSettingsClicked(View inView)
	{
		this.setResult(REQUEST_CODE_LOGIN_DECISION + 0);
		this.finish();
	}
	
	public void onUseOnlineSettingsClicked(View inView)
	{
		this.setResult(REQUEST_CODE_LOGIN_DECISION + 1);
		this.finish();
	}
	
	public void onAbortClicked(View inView)
	{
		this.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_LOGIN_DECISION) {
			boolean lHandled = false;

			// Trace: result 1 gives choice 0 and result 2 gives choice 1. RESULT_CANCELED (0),
			// from abort or back in the question screen, fails the check and leads to logout.
			if (resultCode >= (REQUEST_CODE_LOGIN_DECISION + 0) && (resultCode - REQUEST_CODE_LOGIN_DECISION <= 1) && (resultCode - REQUEST_CODE_LOGIN_DECISION) >= 0) {
				getSessionHandler().loginDecision(aDecisionObject, resultCode - REQUEST_CODE_LOGIN_DECISION);
				aDecisionObject = null;
				setContentView(R.layout.popup_saving);
				lHandled = true;
			}

			if (!lHandled) {
				// Passes the pending decision object along with the logout, then switches to the
				// logout layout.
				getSessionHandler().logout(this, aDecisionObject);
				aDecisionObject = null;
				setContentView(R.layout.popup_logout_progress);
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onLoginSuccess(final String inMessage)
	{
		IOLSession.logEventLoginSucceeded();
		
		aDecisionObject = null;
		
		// setResult() muss vor finish() kommen
		Intent lIntent = null;
		// Without a message the result carries no data intent.
		if (inMessage != null)
		{
			lIntent = new Intent();
			lIntent.putExtra(EXTRA_LOGIN_MESSAGE, inMessage);
		}
		setResult(RESULT_OK, lIntent);
		finish();
	}
	
	@Override
	public void onLoginFailure(final String inMessage)
	{
		IOLSession.logEventLoginFailed();
		
		aDecisionObject = null;
		
		// setResult() muss vor finish() kommen
		final Intent lIntent = new Intent();
		lIntent.putExtra(EXTRA_LOGIN_MESSAGE, inMessage);
		setResult(RESULT_CANCELED, lIntent);
		finish();
	}
	
	@Override
	public void onLogoutSuccess(final String inMessage)
	{
		aDecisionObject = null;
		
		// setResult() muss vor finish() kommen
		final Intent lIntent = new Intent();
		lIntent.putExtra(EXTRA_LOGIN_MESSAGE, inMessage);
		// A logout after a refused decision still reports RESULT_CANCELED, because the login did
		// not complete.
		setResult(RESULT_CANCELED, lIntent);
		finish();		
	}
	
	@Override
	public void onLogoutFailure(final String inMessage)
	{
		aDecisionObject = null;
		
		// setResult() muss vor finish() kommen
		final Intent lIntent = new Intent();
		lIntent.putExtra(EXTRA_LOGIN_MESSAGE, inMessage);
		setResult(RESULT_CANCELED, lIntent);
		finish();		
	}

	@Override
	public void onLoginDecision(final Object inDecisionObject)
	{
		aDecisionObject = inDecisionObject;
		
		Intent lIntent = new Intent(this, LoginProgressQuestionActivity.class);
		lIntent.setPackage(getPackageName());
		startActivityForResult(lIntent, REQUEST_CODE_LOGIN_DECISION);
	}
	
	@Override
	protected void onDestroy() {
		// Answers with -1 so the session handler is not left waiting when the activity ends before
		// a choice.
		if (aDecisionObject != null) {
			getSessionHandler().loginDecision(aDecisionObject, -1);
			aDecisionObject = null;
		}

		super.onDestroy();
	}

	/**
	 * Erzeugt {@link Intent} fuer Ansicht {@link LoginProgressActivity}.
	 * @param inContext Aktueller Context.
	 * @param inUsername Benutzername.
	 * @param inPassword Passwort.
	 * @return {@link Intent} fuer Aufruf von {@link LoginProgressActivity}.
	 */
	public static Intent createIntent(Context inContext, String inUsername, String inPassword)
	{
		Intent result = new Intent(inContext, LoginProgressActivity.class);
		result.setPackage(inContext.getPackageName());
		result.putExtra("username", inUsername);
		result.putExtra("password", inPassword);
		return result;
	}
}
