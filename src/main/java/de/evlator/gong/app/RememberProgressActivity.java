package de.evlator.gong.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import de.evlator.gong.base.R;
import de.evlator.gong.model.ModificationResult;
import de.evlator.gong.model.RememberType;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.session.SessionHandler;

/**
 * Diese Activity wird dargestellt, wenn der Vorgemerkt-Status eines
 * Broadcasts geändert wird.
 * Nachdem dieser Vorgang abgeschlossen wurde, wird diese Activity beendet.
 */
public class RememberProgressActivity extends AbstractDialogActivity implements SessionHandler.WatchItemListener {

	// Identifizier: die Parameter für die Modifikation
	private static final String EXTRA_ITEM_ID = "rememberProgressItemId";
	private static final String EXTRA_REMEMBER_TYPE = "rememberProgressRememberType";
	public static final String EXTRA_MESSAGE = "rememberProgressMessage";

	// Constants: optionale weitere Daten zum Broadcast
	private static final String EXTRA_ITEM_FULL = "rememberProgressItemFull";
	private static final String EXTRA_ITEM_TIME = "rememberProgressTime";
	private static final String EXTRA_ITEM_DURATION = "rememberProgressDuration";
	private static final String EXTRA_ITEM_CHANNEL_ID = "rememberProgressItemChannelId";
	private static final String EXTRA_ITEM_TITLE = "rememberProgressItemTitle";

	private boolean running;


    ///////////////////////////////////////////////////////////////////////////
    //                                                                       //
    //  Life cycle                                                           //
    //                                                                       //
    ///////////////////////////////////////////////////////////////////////////

    @SuppressWarnings("ConstantConditions")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Dialog: nicht abbrechbar, damit immer das Ergebnis kommt
		setCancelable(false);

		// Dialog: Nachricht
		setContentView(R.layout.popup_message);
		TextView tv = (TextView)findViewById(R.id.popupdialog_message);
		// Requires the ordinal stored by createIntent; a missing extra yields index -1 and throws.
		RememberType type = RememberType.values()[getIntent().getIntExtra(EXTRA_REMEMBER_TYPE, -1)];
		if (type.remember()) {
			tv.setText("Sendung wird zum TV-Planer hinzugefügt.");
		}
		else {
			tv.setText("Sendung wird vom TV-Planer entfernt.");
		}
	}

	@Override
	// Override: den Vorgang starten, wenn er noch nicht läuft
	protected void onRefresh() {
		super.onRefresh();
		if (!running) {
			// Daten vom Server anfordern
			getSessionHandler().watchItem(getIntent().getLongExtra(EXTRA_ITEM_ID, -1), RememberType.values()[getIntent().getIntExtra(EXTRA_REMEMBER_TYPE, -1)], this);
			running = true;
		}
	}

	@Override
	public void onWatchItemSuccess(String msg, ModificationResult result) {
		running = false;

		// Weiternavigation abschliessen
		Intent intent = new Intent(getIntent());
		intent.removeExtra(EXTRA_REMEMBER_TYPE);
		// The caller reads the ID under the plain key "itemId"; it is copied before EXTRA_ITEM_ID
		// is removed, otherwise -1 would be returned.
		intent.putExtra("itemId", intent.getLongExtra(EXTRA_ITEM_ID, -1));
		intent.removeExtra(EXTRA_ITEM_ID);
		intent.removeExtra(EXTRA_REMEMBER_TYPE);
		// Result code is ordinal + 1, starting at RESULT_FIRST_USER; e.g. ordinal 1 gives 2, never
		// RESULT_OK or RESULT_CANCELED.
		setResult(result.ordinal() + 1, intent);
		finish();
	}

	@Override
	public void onWatchItemFailure(String msg, ModificationResult result) {
		running = false;

		// Weiternavigation abschliessen
		Intent intent = new Intent(getIntent());
		// On failure the message is added only when non-null; success never adds one.
		if (msg != null) {
			intent.putExtra(EXTRA_MESSAGE, msg);
		}
		// The optional broadcast extras set by the second createIntent are not removed and come
		// back to the caller with the result.
		intent.putExtra("itemId", intent.getLongExtra(EXTRA_ITEM_ID, -1));
		intent.removeExtra(EXTRA_ITEM_ID);
		intent.removeExtra(EXTRA_REMEMBER_TYPE);
		setResult(result.ordinal() + 1, intent);
		finish();
	}

	/**
	 * Erzeugt den Intent zum Starten dieser Activity
	 *
	 * @param context der Kontext
	 * @param itemId die ID
	 * @param type der Typ der Modifikation
	 * @return der Intent zum starten
	 */
	public static Intent createIntent(final Context context, final long itemId, RememberType type) {
		Intent intent = new Intent(context, RememberProgressActivity.class);
		intent.setPackage(context.getPackageName());
		intent.putExtra(EXTRA_ITEM_ID, itemId);
		intent.putExtra(EXTRA_REMEMBER_TYPE, type.ordinal());
		return intent;
	}

	/**
	 * Erzeugt den Intent zum Starten dieser Activity
	 *
	 * @param context der Kontext
	 * @param broadcast der Broadcast
	 * @param type der Typ der Modifikation
	 * @return der Intent zum starten
	 */
	public static Intent createIntent(final Context context, final BroadcastNG broadcast, RememberType type) {
		Intent intent = new Intent(context, RememberProgressActivity.class);
		intent.setPackage(context.getPackageName());
		intent.putExtra(EXTRA_ITEM_ID, broadcast.id);
		intent.putExtra(EXTRA_REMEMBER_TYPE, type.ordinal());
		// Full details are written only when the broadcast has a channel, i.e. channelId is not
		// -1; otherwise the intent matches the ID-only variant.
		if (broadcast.channelId != -1) {
			intent.putExtra(EXTRA_ITEM_FULL, true);
			intent.putExtra(EXTRA_ITEM_TIME, broadcast.time);
			intent.putExtra(EXTRA_ITEM_DURATION, broadcast.getDuration());
			intent.putExtra(EXTRA_ITEM_CHANNEL_ID, broadcast.channelId);
			// A null title leaves EXTRA_ITEM_TITLE unset; the stored value is getCleanTitle, not
			// the raw title.
			if (broadcast.title != null) {
				intent.putExtra(EXTRA_ITEM_TITLE, broadcast.getCleanTitle());
			}
		}
		return intent;
	}
}
