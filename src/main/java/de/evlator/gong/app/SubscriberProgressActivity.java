package de.evlator.gong.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import de.evlator.gong.base.R;
import de.evlator.gong.model.session.SessionHandler;

/**
 * Diese Activity wird dargestellt, wenn der Abonnentenstatus
 * überprüft oder ein Abonnement bestätigt wird.
 * Nachdem dieser Vorgang abgeschlossen wurde, wird diese Activity
 * beendet.
 */
public class SubscriberProgressActivity extends AbstractDialogActivity implements SessionHandler.SubscriberCheckListener, SessionHandler.SubscriberConfirmListener{

	/**
	 * Carries the server message back in every finished result, success or failure, possibly null.
	 */
	public static final String	EXTRA_SUBSCRIBER_MESSAGE 				= "subscriberMessage";

	/**
	 * Shared by both operations; the callbacks of either listener clear it.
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

		// Dialog: anderer Text
		TextView tv = (TextView)findViewById(R.id.popupdialog_message);
		tv.setText("Vorgang läuft");
	}

	@Override
	// Override: den Vorgang starten, wenn er noch nicht läuft
	protected void onRefresh() {
		super.onRefresh();
		if (!running) {
			running = true;

			// Mit Token: Abonnement bestätigen, sonst: Abonnentenstatus prüfen
            Intent intent = getIntent();
            // hasExtra checks only the key: an intent from the four-argument createIntent always
            // takes the confirm path, even with a null token.
            if(intent.hasExtra("token"))
                getSessionHandler().subscriberConfirm(intent.getStringExtra("subscriber"), intent.getStringExtra("orderId"), intent.getStringExtra("token"), this);
            else
                getSessionHandler().subscriberCheck(intent.getStringExtra("subscriber"), this);
		}
	}

	@Override
	public void onSubscriberCheckSuccess(String msg) {
		running = false;

		// Weiternavigation abschliessen
		Intent intent = getIntent();
		// Unlike the other progress activities, the launching intent itself is modified and
		// returned, not a copy.
		intent.putExtra(EXTRA_SUBSCRIBER_MESSAGE, msg);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onSubscriberCheckFailure(String msg) {
		running = false;

		// With the network down no result is set and the activity stays open; running is cleared,
		// so a later onRefresh repeats the request.
		if (!isNetworkUp()) {
			// Das Netzwerk ist gerade weg
			NetworkDownActivity.startActivity(this);
		}
		else {
			// Weiternavigation abschliessen (mit Fehler)
			Intent intent = getIntent();
			intent.putExtra(EXTRA_SUBSCRIBER_MESSAGE, msg);
			setResult(RESULT_CANCELED, intent);
			finish();
		}
	}

	@Override
	public void onSubscriberConfirmSuccess(String msg) {
		running = false;

		// Weiternavigation abschliessen
		Intent intent = getIntent();
		intent.putExtra(EXTRA_SUBSCRIBER_MESSAGE, msg);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onSubscriberConfirmFailure(String msg) {
		running = false;

		// Same handling as a failed check.
		if (!isNetworkUp()) {
			// Das Netzwerk ist gerade weg
			NetworkDownActivity.startActivity(this);
		}
		else {
			// Weiternavigation abschliessen (mit Fehler)
			Intent intent = getIntent();
			intent.putExtra(EXTRA_SUBSCRIBER_MESSAGE, msg);
			setResult(RESULT_CANCELED, intent);
			finish();
		}
	}

	/**
	 * Erzeugt den Intent zum Abonnement prüfen
	 *
	 * @param context der Kontext
	 * @param subscriber der Abonnent
	 * @return der Intent zum starten
	 */
	public static Intent createIntent(final Context context, final String subscriber) {
		Intent intent = new Intent(context, SubscriberProgressActivity.class);
		intent.setPackage(context.getPackageName());
		// The key strings "subscriber", "orderId" and "token" must match those read in onRefresh.
		intent.putExtra("subscriber", subscriber);
		return intent;
	}

	/**
	 * Erzeugt den Intent zur Abonnement-Bestätigung
	 *
	 * @param context der Kontext
	 * @param subscriber der Abonnent
	 * @param orderId die Order-ID der Bestellung
	 * @param token das Token, mit dem die Bestellung bestätigt werden soll
	 * @return der Intent zum starten
	 */
	public static Intent createIntent(final Context context, final String subscriber, final String orderId, final String token) {
		Intent intent = new Intent(context, SubscriberProgressActivity.class);
		intent.setPackage(context.getPackageName());
		intent.putExtra("subscriber", subscriber);
		intent.putExtra("orderId", orderId);
		// Writing the token, even null, is what makes onRefresh confirm instead of check.
		intent.putExtra("token", token);
		return intent;
	}
}
