package de.evlator.gong.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import de.evlator.gong.base.R;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.gong.model.session.SessionHandler;

/**
 * Progress dialog that saves the edited user channels of the logged-in user on the server
 * (SessionHandler.saveSettings). Result RESULT_OK when saved, RESULT_CANCELED when refused or
 * aborted; the message of the server comes under EXTRA_SAVE_SETTINGS_MESSAGE. The caller commits or
 * rolls back the edits by that result.
 */
public class SaveSettingsProgressActivity extends AbstractDialogActivity implements SessionHandler.SaveSettingsListener
{
	public static final String EXTRA_SAVE_SETTINGS_MESSAGE = "saveSettingsMessage";

	private static final String EXTRA_CANCELABLE = "saveSettingsCancelable";

	/**
	 * One save request at a time; both callbacks clear it.
	 */
	private boolean aRunning;

	@Override
	protected void onCreate(Bundle inSavedInstanceState)
	{
		super.onCreate(inSavedInstanceState);

		// A cancel leaves the result RESULT_CANCELED, so the caller rolls the edits back.
		setCancelable(getIntent().getBooleanExtra(EXTRA_CANCELABLE, false));
		setContentView(R.layout.popup_saving);
	}

	@Override
	protected void onRefresh()
	{
		super.onRefresh();

		if (aRunning == false)
		{
			aRunning = true;

			getSessionHandler().saveSettings(this);
		}
	}

	@Override
	public void onSaveSettingsSuccess(final String inMessage)
	{
		aRunning = false;

		// setResult() muss vor finish() kommen
		Intent lIntent = getIntent();
		lIntent.putExtra(EXTRA_SAVE_SETTINGS_MESSAGE, inMessage);
		setResult(RESULT_OK, lIntent);
		finish();
	}

	@Override
	public void onSaveSettingsFailure(final String inMessage)
	{
		aRunning = false;

		// With the network down no result is set and the activity stays open; the next onRefresh
		// (after the network dialog) sends the request again.
		if (!isNetworkUp())
		{
			NetworkDownActivity.startActivity(this);
		}
		else
		{
			Intent lIntent = getIntent();
			lIntent.putExtra(EXTRA_SAVE_SETTINGS_MESSAGE, inMessage);
			setResult(RESULT_CANCELED, lIntent);
			finish();
		}
	}

	/**
	 * Erzeugt {@link Intent} fuer Ansicht {@link SaveSettingsProgressActivity}.
	 * @param inContext Aktueller Context.
	 * @param inSaveChannels ob die bearbeiteten Sender des Benutzers gespeichert werden sollen.
	 * @param inCancelable ob der Benutzer den Vorgang mit Zurueck abbrechen darf.
	 * @return {@link Intent} fuer Aufruf von {@link SaveSettingsProgressActivity}, oder null, wenn
	 * nichts auf dem Server zu speichern ist (keine Sender oder nicht angemeldet).
	 */
	public static Intent createIntent(Context inContext, boolean inSaveChannels, boolean inCancelable)
	{
		final AbstractSession lSession = AbstractApplication.getSession(inContext);
		if (!inSaveChannels || lSession == null || !lSession.hasSession())
			return null;

		Intent result = new Intent(inContext, SaveSettingsProgressActivity.class);
		result.setPackage(inContext.getPackageName());
		result.putExtra(EXTRA_CANCELABLE, inCancelable);
		return result;
	}
}
