package de.evlator.gong.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import de.evlator.gong.base.R;
import de.evlator.gong.model.session.SessionHandler;

/**
 * Diese Activity wird dargestellt, während ein Benutzer
 * registriert wird.
 * Nachdem dieser Vorgang abgeschlossen wurde, wird diese Activity beendet.
 */
public class RegisterProgressActivity extends AbstractDialogActivity implements SessionHandler.RegisterListener {

	// Identifizier: die Parameter für die Registrierung
	private static final String EXTRA_USERNAME = "registerProgressUsername";
	private static final String EXTRA_PASSWORD = "registerProgressPassword";
	private static final String EXTRA_EMAIL = "registerProgressEmail";
	public static final String EXTRA_REGISTER_MESSAGE = "registerProgressMessage";

	/**
	 * True from the first onRefresh on; keeps register from being sent again when onRefresh runs
	 * repeatedly.
	 */
	private boolean running;


    ///////////////////////////////////////////////////////////////////////////
    //                                                                       //
    //  Life cycle                                                           //
    //                                                                       //
    ///////////////////////////////////////////////////////////////////////////

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Dialog: nicht abbrechbar, damit immer das Ergebnis kommt
		setCancelable(false);

		// Dialog: Fortschrittsanzeige
		setContentView(R.layout.popup_register_progress);
	}

	@Override
	// Override: den Vorgang starten, wenn er noch nicht läuft
	protected void onRefresh() {
		super.onRefresh();
		if (!running) {
			running = true;

			// Daten vom Server anfordern
			Intent intent = getIntent();
			String username = intent.getStringExtra(EXTRA_USERNAME);
			String password = intent.getStringExtra(EXTRA_PASSWORD);
			String email = intent.getStringExtra(EXTRA_EMAIL);
			getSessionHandler().register(username, password, email, this);
		}
	}

	@Override
	public void onRegisterSuccess(String msg) {
		// Weiternavigation abschliessen
		Intent intent = new Intent(getIntent());
		// The result is built on a copy so the launching intent keeps its extras; username,
		// password and email are dropped so the caller does not get the credentials back.
		intent.removeExtra(EXTRA_USERNAME);
		intent.removeExtra(EXTRA_PASSWORD);
		intent.removeExtra(EXTRA_EMAIL);
		// A null message leaves EXTRA_REGISTER_MESSAGE absent, so callers must allow for a missing
		// extra.
		if (msg != null) {
			intent.putExtra(EXTRA_REGISTER_MESSAGE, msg);
		}
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onRegisterFailure(String msg) {
		// Weiternavigation abschliessen (mit Fehler)
		Intent intent = new Intent(getIntent());
		// Same cleanup as on success; only the result code differs.
		intent.removeExtra(EXTRA_USERNAME);
		intent.removeExtra(EXTRA_PASSWORD);
		intent.removeExtra(EXTRA_EMAIL);
		if (msg != null) {
			intent.putExtra(EXTRA_REGISTER_MESSAGE, msg);
		}
		setResult(RESULT_CANCELED, intent);
		finish();
	}

	/**
	 * Erzeugt den Intent zum Starten dieser Activity
	 *
	 * @param context der Kontext
	 * @param username der Username
	 * @param password das Passwort
	 * @param email die Mailadresse
	 * @return der Intent zum starten
	 */
	public static Intent createIntent(final Context context, String username, String password, String email) {
		Intent intent = new Intent(context, RegisterProgressActivity.class);
		intent.setPackage(context.getPackageName());
		// These keys must match the ones read in onRefresh; a value missing here arrives there as
		// null.
		intent.putExtra(EXTRA_USERNAME, username);
		intent.putExtra(EXTRA_PASSWORD, password);
		intent.putExtra(EXTRA_EMAIL, email);
		return intent;
	}
}
