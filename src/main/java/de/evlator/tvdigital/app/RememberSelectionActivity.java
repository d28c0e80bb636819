/*
 * Shows a dialog listing every RememberType so the user can pick how to be reminded of one
 * broadcast, which is identified by the extras that createIntent puts on the launch intent.
 * Choosing an option starts RememberProgressActivity for a result. That result code, along with
 * the progress message copied under EXTRA_MESSAGE, is then returned to whoever opened this dialog.
 * The static onRememberTypeSelected applies a choice straight through WatchItemManager with no UI,
 * using the full broadcast extras when EXTRA_ITEM_FULL is set. Options whose reminder moment has
 * already passed are shown disabled.
 */
package de.evlator.tvdigital.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import de.lorvanix.tvdigital.R;
import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.app.AbstractDialogActivity;
import de.evlator.gong.app.RememberProgressActivity;
import de.evlator.gong.model.ModificationResult;
import de.evlator.gong.model.RememberType;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.gong.model.session.WatchItemManager;

public class RememberSelectionActivity extends AbstractDialogActivity {

	/**
	 * Package-visible and equal in value to REQUEST_CODE_REMEMBER, since both work out to 1.
	 */
	static final int REQUEST_CODE_LAST = 1;

	private static final int REQUEST_CODE_FIRST = 0;

	private static final int REQUEST_CODE_REMEMBER = REQUEST_CODE_FIRST + 1;

	/**
	 * Result extra under which onHandleRememberResult returns the progress message to the caller.
	 */
	static final String EXTRA_MESSAGE = "rememberSelectionMessage";

	private static final String EXTRA_ITEM_ID = "rememberSelectionItemId";

	/**
	 * Broadcast start as an int in seconds; isEnabled compares it against
	 * System.currentTimeMillis()/1000.
	 */
	private static final String EXTRA_ITEM_TIME = "rememberSelectionTime";

	private static final String EXTRA_ITEM_DURATION = "rememberSelectionDuration";

	private static final String EXTRA_ITEM_TITLE = "rememberSelectionItemTitle";

	private static final String EXTRA_ITEM_CHANNEL_ID = "rememberSelectionItemChannelId";

	/**
	 * Set only by the BroadcastNG form of createIntent, and only when the broadcast has a channel
	 * id, to tell the static onRememberTypeSelected that channel, duration and title extras are
	 * present.
	 */
	private static final String EXTRA_ITEM_FULL = "rememberSelectionItemFull";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(true);
		setContentView(R.layout.popup_remembering);
		
		final AdapterView<ArrayAdapter<?>> aList = (AdapterView<ArrayAdapter<?>>)findViewById(R.id.popupdialog_listview); 
		// The adapter holds RememberType.values() in order, so a list position equals the type's
		// ordinal; isEnabled, the click handler and setSelection all rely on that mapping.
		aList.setAdapter(new ArrayAdapter<RememberType>(this, R.layout.item_remember, RememberType.values()) {

			/* (non-Javadoc)
			 * @see android.widget.ArrayAdapter#isEnabled(int)
			 */
			@Override
			public boolean isEnabled(int pPosition) {
				boolean enableItem = true;
				
				// With no time extra the value is -1, which lies in the past, so every option
				// whose remember() is true ends up disabled.
				int time = getIntent().getIntExtra(EXTRA_ITEM_TIME, -1);
				if(RememberType.values()[pPosition].remember()) {
					// A type with non-negative minutes is disabled once its reminder moment has
					// passed: for time 10000 and 15 minutes the moment is 10000 - 900 = 9100, so
					// at a clock of 9200 s the option is greyed out.
					if(RememberType.values()[pPosition].minutes()>=0) {
						// Adjust time
						if(time-RememberType.values()[pPosition].minutes()*60<(System.currentTimeMillis()/1000)) {
							enableItem = false;
						}
					} else {
						// Already running
						if(time<(System.currentTimeMillis()/1000)) {
							// A negative minutes value is checked against the start itself, so it
							// is disabled only once the broadcast has begun.
							enableItem = false;
						}
					}
				}

				return enableItem;
			}

			/* (non-Javadoc)
			 * @see android.widget.ArrayAdapter#areAllItemsEnabled()
			 */
			@Override
			public boolean areAllItemsEnabled() {
				// Checks each item through isEnabled, so the answer reflects the clock at the
				// moment of the call.
				int count = getCount();
				for(int i=0;i<count;i++) {
					if(!isEnabled(i)) return false;
				}

				return true;
			}
			
		});
		aList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> pParent, android.view.View pView, int pPosition, long pId) {
				onRememberTypeSelected(RememberType.values()[pPosition]);
			}
		});

		// Preselects the stored type for this item and passes DontRemember as the fallback, which
		// also covers a missing id of -1.
		long itemId = getIntent().getLongExtra(EXTRA_ITEM_ID, -1L);
		RememberType current = WatchItemManager.getRememberType(this, itemId, RememberType.DontRemember);
		aList.setSelection(current.ordinal());
	}

	/**
	 * Applies a choice without showing the dialog. It does work only when session.hasSession() is
	 * false, and in every other case, as well as for an unknown id on the short path, it returns
	 * null.
	 */
	public static ModificationResult onRememberTypeSelected(Context pContext, Intent pIntent, RememberType pRememberType) {
		AbstractSession session = AbstractApplication.getSession(pContext);
		
		if(!session.hasSession()) {
			if(pIntent.getBooleanExtra(EXTRA_ITEM_FULL, false)) {
				// Full extras let the watch item be written from channel, time, duration and
				// title, each of which defaults to -1 or null when absent.
				return WatchItemManager.setWatchItem(session
						, pIntent.getLongExtra(EXTRA_ITEM_ID, -1L)
						, pIntent.getShortExtra(EXTRA_ITEM_CHANNEL_ID,(short) -1)
						, pIntent.getIntExtra(EXTRA_ITEM_TIME, -1)
						, pIntent.getIntExtra(EXTRA_ITEM_DURATION, -1)
						, pIntent.getStringExtra(EXTRA_ITEM_TITLE)
						, pRememberType);
			} else {
				// Without full data only an item that WatchItemManager already holds can be
				// changed.
				if(WatchItemManager.has(pIntent.getLongExtra(EXTRA_ITEM_ID, -1L))) {
					return WatchItemManager.setWatchItem(session, pIntent.getLongExtra(EXTRA_ITEM_ID, -1L), pRememberType);
				}
			}
		}
		
		return null;
	}

	/**
	 * If RememberProgressActivity.createIntent returns null, the dialog closes without calling
	 * setResult, so the caller receives Android's default RESULT_CANCELED.
	 */
	public void onRememberTypeSelected(RememberType pRememberType) {
		Intent intent = RememberProgressActivity.createIntent(this
				, getIntent().getLongExtra(EXTRA_ITEM_ID, -1L), pRememberType);
		if(intent!=null) {
			startActivityForResult(intent, REQUEST_CODE_REMEMBER);
		} else {
			finish();
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int pRequestCode, int pResultCode, Intent pData) {
		// Other request codes are passed only to super.
		switch(pRequestCode) {
		case REQUEST_CODE_REMEMBER:
			onHandleRememberResult(pResultCode, pData);
			break;
		}
		super.onActivityResult(pRequestCode, pResultCode, pData);
	}

	private void onHandleRememberResult(int pResultCode, Intent pData) {
		// Starts from a copy of the launch intent so the caller receives its own extras back,
		// minus the id and the time.
		Intent data = new Intent(getIntent());
		data.removeExtra(EXTRA_ITEM_ID);
		data.removeExtra(EXTRA_ITEM_TIME);
		if(pData!=null && pData.hasExtra("rememberProgressMessage")) {
			data.putExtra(EXTRA_MESSAGE, pData.getStringExtra("rememberProgressMessage"));
		}
		// The progress activity's result code is forwarded unchanged.
		setResult(pResultCode, data);
		finish();
	}

	/**
	 * This short form never sets EXTRA_ITEM_FULL, so a no-dialog update through it works only for
	 * items that already exist.
	 */
	static Intent createIntent(Context pContext, long pId, int pTime) {
		Intent data = new Intent(pContext, RememberSelectionActivity.class);
		data.setPackage(pContext.getPackageName());
		data.putExtra(EXTRA_ITEM_ID, pId);
		data.putExtra(EXTRA_ITEM_TIME, pTime);
		return data;
	}

	static Intent createIntent(Context pContext, BroadcastNG pBroadcast) {
		Intent data = new Intent(pContext, RememberSelectionActivity.class);
		data.setPackage(pContext.getPackageName());
		data.putExtra(EXTRA_ITEM_ID, pBroadcast.id);
		data.putExtra(EXTRA_ITEM_TIME, pBroadcast.time);
		// A channelId of -1 means no full data is attached; the title is added only when it is
		// non-null, and in cleaned form.
		if(pBroadcast.channelId!=-1) {
			data.putExtra(EXTRA_ITEM_FULL, true);
			data.putExtra(EXTRA_ITEM_CHANNEL_ID, pBroadcast.channelId);
			data.putExtra(EXTRA_ITEM_DURATION, pBroadcast.getDuration());
			data.putExtra(EXTRA_ITEM_CHANNEL_ID, pBroadcast.channelId);
			if(pBroadcast.title!=null) data.putExtra(EXTRA_ITEM_TITLE, pBroadcast.getCleanTitle());
		}
		return data;
	}

	/**
	 * Skips the selection dialog and goes straight to the progress activity with a type already
	 * chosen.
	 */
	static Intent createIntent(Context pContext, BroadcastNG pBroadcast, RememberType pRememberType) {
		return RememberProgressActivity.createIntent(pContext, pBroadcast, pRememberType);
	}

}
