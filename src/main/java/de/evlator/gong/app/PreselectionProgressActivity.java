package de.evlator.gong.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import de.evlator.gong.base.R;
import de.evlator.gong.model.session.SessionHandler;

/**
 * Diese Activity wird dargestellt, während die Preselection
 * über den SessionHandler geladen wird.
 * Nachdem dieser Vorgang abgeschlossen wurde, wird diese Activity
 * beendet.
 */
public class PreselectionProgressActivity extends AbstractDialogActivity implements SessionHandler.PreselectionListener {

	/**
	 * Guards against starting a second preselection load while one is pending; both listener
	 * callbacks clear it.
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

		// Dialog: Ladebalken
		setContentView(R.layout.popup_loading);
	}

	@Override
	// Override: den Vorgang starten, wenn er noch nicht läuft
	protected void onRefresh() {
		super.onRefresh();
		if (!running) {
			running = true;

			// Daten vom Server anfordern
			getSessionHandler().loadPreselection(this);
		}
	}

	@Override
	public void onPreselectionSuccess(String msg) {
		running = false;

		// Weiternavigation abschliessen
		Intent intent = getIntent();
		// The caller receives the launching intent unchanged; success is signalled only by
		// RESULT_OK.
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onPreselectionFailure(String msg) {
		running = false;

		// With the network down the activity neither sets a result nor finishes; running is
		// already cleared, so a later onRefresh starts the load again.
		if (!isNetworkUp()) {
			// Das Netzwerk ist gerade weg
			NetworkDownActivity.startActivity(this);
		}
		else {
			// Weiternavigation abschliessen (mit Fehler)
			Intent intent = getIntent();
			setResult(RESULT_CANCELED, intent);
			finish();
		}
	}

	/**
	 * Erzeugt den Intent zum Starten dieser Activity
	 *
	 * @param context der Kontext
	 * @return der Intent zum starten
	 */
	public static Intent createIntent(final Context context) {
		// setPackage restricts the intent to this app's own package.
		Intent intent = new Intent(context, PreselectionProgressActivity.class);
		intent.setPackage(context.getPackageName());
		return intent;
	}
}
