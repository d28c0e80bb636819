package de.evlator.gong.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import de.evlator.gong.base.R;
import de.evlator.gong.model.ModificationResult;
import de.evlator.gong.model.RememberType;
import de.evlator.gong.model.broadcast.SubBroadcastNG;
import de.evlator.gong.model.session.SessionHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Diese Activity wird dargestellt, wenn der Vorgemerkt-Status mehrerer
 * Broadcasts geändert wird.
 * Nachdem dieser Vorgang abgeschlossen wurde, wird diese Activity beendet.
 */
public class RememberMassProgressActivity extends AbstractDialogActivity implements SessionHandler.WatchItemListener {

	// Identifizier: die Parameter für die Modifikation
	private static final String EXTRA_ITEM_IDS = "rememberProgressItemIds";
	private static final String EXTRA_ITEMS = "rememberProgressItems";
	private static final String EXTRA_REMEMBER_TYPE = "rememberProgressRememberType";
	public static final String EXTRA_MESSAGE = "rememberProgressMessage";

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
		// Requires the ordinal stored by createIntent; without the extra the default -1 is used as
		// an array index and throws.
		RememberType type = RememberType.values()[getIntent().getIntExtra(EXTRA_REMEMBER_TYPE, -1)];
		if (type.remember()) {
			tv.setText("Sendung/en wird/werden zum TV-Planer hinzugefügt.");
		}
		else {
			tv.setText("Sendung/en wird/werden vom TV-Planer entfernt.");
		}
	}

	@Override
	// Override: den Vorgang starten, wenn er noch nicht läuft
	protected void onRefresh() {
		super.onRefresh();
		if (!running) {
			// Daten vom Server anfordern
			ArrayList<SubBroadcastNG> itemsList = getIntent().getParcelableArrayListExtra(EXTRA_ITEMS);
			SubBroadcastNG[] items = null;
			// Items are optional; when the intent carries none, watchItemMass gets null instead of
			// an empty array.
			if (itemsList != null) {
				items = itemsList.toArray(new SubBroadcastNG[itemsList.size()]);
			}
			getSessionHandler().watchItemMass(getIntent().getLongArrayExtra(EXTRA_ITEM_IDS), items, RememberType.values()[getIntent().getIntExtra(EXTRA_REMEMBER_TYPE, -1)], this);
			running = true;
		}
	}

	@Override
	public void onWatchItemSuccess(String msg, ModificationResult result) {
		running = false;

		// Weiternavigation abschliessen
		Intent intent = new Intent(getIntent());
		// Only items and type are removed; the item IDs stay in the returned intent for the
		// caller.
		intent.removeExtra(EXTRA_ITEMS);
		intent.removeExtra(EXTRA_REMEMBER_TYPE);
		// Result codes start at 1 (RESULT_FIRST_USER), so they never clash with RESULT_OK (-1) or
		// RESULT_CANCELED (0); e.g. ordinal 0 gives 1, ordinal 2 gives 3.
		setResult(result.ordinal() + 1, intent);
		finish();
	}

	@Override
	public void onWatchItemFailure(String msg, ModificationResult result) {
		running = false;

		// Weiternavigation abschliessen
		Intent intent = new Intent(getIntent());
		// Only the failure path adds a message; on success EXTRA_MESSAGE is absent.
		if (msg != null) {
			intent.putExtra(EXTRA_MESSAGE, msg);
		}
		intent.removeExtra(EXTRA_ITEMS);
		intent.removeExtra(EXTRA_REMEMBER_TYPE);
		setResult(result.ordinal() + 1, intent);
		finish();
	}

	/**
	 * Erzeugt den Intent zum Starten dieser Activity
	 *
	 * @param context der Kontext
	 * @param itemIds die IDs der Items
	 * @param items optionale Informationen über die Broadcasts
	 * @param type der Typ der Modifikation
	 * @return der Intent zum starten
	 */
	public static Intent createIntent(final Context context, final long[] itemIds, SubBroadcastNG[] items, RememberType type) {
		Intent intent = new Intent(context, RememberMassProgressActivity.class);
		intent.setPackage(context.getPackageName());
		// A null or empty array writes no EXTRA_ITEMS, which onRefresh reads back as null.
		if (items != null && items.length > 0) {
			List<SubBroadcastNG> itemsList = Arrays.asList(items);
			new ArrayList<>(itemsList);
			intent.putParcelableArrayListExtra(EXTRA_ITEMS, new ArrayList<>(Arrays.asList(items)));
		}
		intent.putExtra(EXTRA_ITEM_IDS, itemIds);
		// The type travels as its ordinal, so reading it back depends on the declaration order of
		// RememberType.
		intent.putExtra(EXTRA_REMEMBER_TYPE, type.ordinal());
		return intent;
	}
}
