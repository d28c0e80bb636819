/*
 * Shows a search screen whose results come from a broadcast search in one channel group.
 * setupLayout wires the search field, the submit button and a list adapter that opens details on
 * click and toggles a watch item on long click. Submitting writes the query and channel group into
 * the activity's own intent, and onRefresh reads those extras to decide whether the current search
 * data still matches. When a new search is built, the old data is dequeued and unhooked, and the
 * new one is enqueued with this activity as listener. onBroadcastDataDone then switches between
 * the result list and an empty-result message.
 */
package de.evlator.tvdigital.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import de.lorvanix.base.ui.BroadcastListRecyclerAdapter;
import de.lorvanix.tvdigital.R;
import de.evlator.gong.ads.AdsFactory;
import de.evlator.gong.model.session.WatchItemManager;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.RememberType;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.IBroadcastDataNGListener;
import de.evlator.gong.model.broadcast.TimeUtil;
import de.evlator.gong.ui.OnBroadcastClickListener;
import de.evlator.tvdigital.model.session.Session;
import de.evlator.ui.EditText;
import de.evlator.ui.util.SoftInputUtil;
import de.evlator.ui.util.TextWatcherAdapter;
import de.evlator.util.Helper;

import java.util.List;

public abstract class SearchResultNGActivity extends AdDistributorActivity
	implements IBroadcastDataNGListener {

	RecyclerView		aRecyclerView;
	BroadcastListRecyclerAdapter
						aAdapter;
	BroadcastDataNG		aData;

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
	}

	@Override
	protected void setupLayout() {

		super.setupLayout();

		setupLayout(
			R.layout.navigation_top_default,
			R.layout.navigation_top_search_result,
			-1,
			-1,
			-1,
			R.layout.mainframe_search_result_ng);

		// Marks the search entry as the selected navigation item for this screen.
		setNavigationItemSelected(KlackViewEnum.search, true, true);

		setTopLogoEnabled(false);
		setTopBackEnabled(true);

		View view = findViewById(R.id.activity_search);
		if (view != null) {

			// A tap on the field brings back the cursor, which a successful submit hides.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (v instanceof EditText) {
						((EditText)v).setCursorVisible(true);
					}
				}
			});

			// Losing focus hides the keyboard. Gaining focus opens it only while the field is
			// empty, so refocusing a field that already holds text does not pop the keyboard. The
			// hint is restored in both cases when the field is empty.
			view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) {
						SoftInputUtil.hideSoftKeyboardRecursive(view);
						if (v instanceof EditText) {
							EditText et = (EditText)v;
							if (et.length() == 0) {
								et.setHint(R.string.hint_activity_search);
							}
						}
					} else {
						if (v instanceof EditText) {
							EditText et = (EditText)v;
							et.setCursorVisible(true);
							if (et.length() == 0) {
								et.setHint(R.string.hint_activity_search);
								SoftInputUtil.showSoftKeyboard(view);
							}
						}
					}
				}
			});

			// Clearing the text by hand puts the search hint back at once, without waiting for a
			// focus change.
			if (view instanceof EditText) {
				((EditText)view).addTextChangedListener(new TextWatcherAdapter() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						super.beforeTextChanged(s, start, count, after);
					}
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						super.onTextChanged(s, start, before, count);
					}
					@Override
					public void afterTextChanged(Editable s) {
						super.afterTextChanged(s);
						if (s.length() == 0) {
							((EditText)view).setHint(R.string.hint_activity_search);
						}
					}
				});
			}

			final Intent i = getIntent();
			// Focus is requested only when no search was handed in through the intent, so an empty
			// search screen opens ready for typing. With a null intent the field gets no focus.
			if (i != null && !i.hasExtra("searchAll")) {
				view.requestFocus();
			}

		}

		View bottomView = findViewById(R.id.navigation_bottom_default);
		if (bottomView != null) {
			bottomView.setVisibility(View.GONE);
		}

		View searchButton = findViewById(R.id.btn_search_in_view);
		if (searchButton != null) {
			searchButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onActivitySearchSubmit(v);
				}
			});
		}

		aRecyclerView = findViewById(R.id.recyclerView);
		// No offscreen view cache is kept, so every row that scrolls back in is bound again
		// through the adapter.
		aRecyclerView.setItemViewCacheSize(0);
		aRecyclerView.setHasFixedSize(true);

		aRecyclerView.setItemAnimator(null);

		aRecyclerView.addItemDecoration(new BroadcastListRecyclerAdapter.ItemDecoration());

		// Keeps a reference to the activity for the session lookups inside the anonymous listener.
		final SearchResultNGActivity ctx = this;

		aAdapter = new BroadcastListRecyclerAdapter(this, 2);
		aAdapter.setSingleColumn(true);
		aAdapter.setShowHeaders(true);
		aAdapter.setUnderstitialAdContainer((ViewGroup)findViewById(de.lorvanix.base.R.id.ad_container_understitial));
		aAdapter.setOnBroadcastClickListener(new OnBroadcastClickListener() {

			@Override
			public boolean onBroadcastLongClicked(long broadcastId, BroadcastDataNG broadcastData, View view) {
				// If the broadcast is not found, false is returned and the long click is not
				// consumed.
				BroadcastNG b = BroadcastFactoryNG.findBroadcastFast(broadcastId);
				if (b != null) {
					// toggle
					if (WatchItemManager.has(broadcastId)) {
						WatchItemManager.setWatchItem(de.evlator.gong.app.AbstractApplication.getSession(ctx), b, RememberType.DontRemember);
					} else {
						// notifications work upto 5min before broadcast start
						if (TimeUtil.getTimeInt() + 5 * 60 <= b.time) {
							WatchItemManager.setWatchItem(de.evlator.gong.app.AbstractApplication.getSession(ctx), b, RememberType.RememberWithNotification5MinutesBeforeBegin);
						} else if (TimeUtil.getTimeInt() <= b.time) {
							WatchItemManager.setWatchItem(de.evlator.gong.app.AbstractApplication.getSession(ctx), b, RememberType.RememberWithNotificationAtBegin);
						}
						firstEnableAlarm(broadcastId);
					}
					return true;
				} else {
					return false;
				}
			}

			@Override
			public boolean onBroadcastClicked(long broadcastId, BroadcastDataNG broadcastData, View view) {
				// The click counts as handled only when onShowDetails reports that it showed
				// something.
				if (onShowDetails(broadcastId, -1, null, broadcastData)) {
					return true;
				} else {
					return false;
				}
			}

		});
		aRecyclerView.setAdapter(aAdapter);

	}

	@Override
	public KlackViewEnum getCurrentKlackView() {
		return KlackViewEnum.search;
	}

	@Override
	public List<String> getAdKeywords() {
		return null;
	}

	@Override
	protected String getAdvertisingExtras(int flags) {
		return null;
	}

	@Override
	public void onRefresh() {

		super.onRefresh();

		setEmptyResult(false);

		View view = findViewById(R.id.watermark);
		if (view != null) {
			// The watermark shows only while data exists and done is nonzero and differs from
			// rowCount. With no data or a finished load it is hidden.
			view.setVisibility(aData == null || (aData.rowCount == aData.done || aData.done == 0) ? View.GONE : View.VISIBLE);
		}

		// Check processed pending search
		final Session s = getSession();
		String searchAll = null;
		final Intent i = getIntent();
		if (i.hasExtra("searchAll")) {
			// The query is taken only from the searchAll extra. It stays null when the extra is
			// absent, which the comparison below treats as its own query value.
			searchAll = Helper.mangleSearchString(i.getStringExtra("searchAll"), false);
			if (searchAll == null) {
				searchAll = null;
			}
			setTopTitle(R.string.searchHeader);
		} else {
			setTopTitle(R.string.searchHeader);
		}

		// Get channel group for search
		int cgId = i.getShortExtra("searchChannelGroup", (short) 0);
		ChannelGroup cg = s.getCurrentChannelGroup(cgId);
		if (cg == null) {
			cg = s.getCurrentDefaultChannelGroup();
		}

		// A new search is built when there is no data, when the data is neither a search nor remembered ones, or
		// when the stored query text or the channel set differs from the current one.
		boolean needsReload = (aData == null) || (aData.type != BroadcastDataNG.TYPE_SEARCH && aData.type != BroadcastDataNG.TYPE_REMEMBER)
			|| !TextUtils.equals(aData.searchAll, searchAll)
			|| !Helper.equals(aData.inChannelIds, cg.getChannels(), 0, cg.getChannels().length);

		if (aData == null || needsReload) {

			// The previous data is taken out of the factory queue and unhooked from this listener
			// before it is replaced. onBroadcastDataDone also ignores any data other than aData.
			if (aData != null) {
				BroadcastFactoryNG.remove(aData);
				aData.removeListener(this);
				aData = null;
			}

			// The search uses the current time in seconds plus the query and the channel ids. A
			// null result still goes to the adapter, which is then left without data.
			aData = BroadcastDataNG.obtainProgramBySearch(
				(int)(System.currentTimeMillis() / 1000),
				true,
				null,
				null,
				null,
				searchAll,
				cg.getChannels());
			if (aData != null) {
				BroadcastFactoryNG.enqueue(aData);
				aData.addListener(this);
			}

			aAdapter.setData(aData);

			// Runs only when a new search is built, not on every refresh.
			AdsFactory.regenerate();

		}

		if (!isPaused) {
			// Page tracking is skipped while the activity is paused.
			trackPageView("Suchergebnis/", null);
		}

	}

	@Override
	protected void onPause() {
		SoftInputUtil.hideSoftKeyboardRecursive(findViewById(R.id.activity_search));
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Tears down in the same order as a reload and also clears the adapter, so no listener or
		// queued data outlives the activity.
		if (aData != null) {
			BroadcastFactoryNG.remove(aData);
			aData.removeListener(this);
			aAdapter.setData(null);
			aData = null;
		}
		super.onDestroy();
	}

	private void onEmptyResult() {

		final Intent i = getIntent();
		// The no-result text appears only for an actual query. Without one it stays hidden, while
		// the watermark is shown either way.
		final boolean hasSearch = i != null && i.hasExtra("searchAll");

		TextView tv = (TextView)findViewById(R.id.subframe_no_result);
		if (hasSearch) {
			tv.setVisibility(View.VISIBLE);
			tv.setLineSpacing(0, 1.05f);
			tv.setText("Es wurden leider keine passenden\nSendungen gefunden.");
		} else {
			tv.setVisibility(View.GONE);
		}

		View view = findViewById(R.id.watermark);
		if (view != null) {
			view.setVisibility(View.VISIBLE);
		}
	}

	private void setEmptyResult(boolean isEmpty) {
		if (isEmpty) {
			onEmptyResult();
		} else {
			View view = findViewById(R.id.watermark);
			if (view != null) {
				view.setVisibility(View.GONE);
			}
			view = findViewById(R.id.subframe_no_result);
			if (view != null) {
				view.setVisibility(View.GONE);
			}
		}
	}

	//--------------------------------------------------------------------------------------------

	private void onReset() {
		// Clears every search extra first, so only the values set by the current submit remain for
		// onRefresh.
		final Intent i = getIntent();
		i.removeExtra("searchAll");
		i.removeExtra("searchTitle");
		i.removeExtra("searchDescription");
		i.removeExtra("searchActor");
		i.removeExtra("searchChannelGroup");
	}

	@Override
	public void onActivitySearchSubmit(View v) {

		View view = findViewById(R.id.activity_search);
		if (!(view instanceof TextView)) {
			return;
		}

		final Intent i = getIntent();
		final TextView et = (TextView)view;
		String s = et.getText().toString();
		s = Helper.mangleSearchString(s, false);
		if (s != null) {
			// Stars and spaces do not count toward the two-character minimum. For example, a
			// mangled string "a *" gives 3 - 1 - 1 = 1 and falls through to the toast, while "ab"
			// gives 2 and is accepted.
			if ((s.length() - Helper.countCharIn(s, '*') - Helper.countCharIn(s, ' ')) >= 2) {
				onReset();
				if (s.length() > 0) {
					i.putExtra("searchAll", s);
				}
				SoftInputUtil.hideSoftKeyboardRecursive(view);
				et.setText("");
				final ChannelGroup cg = getCurrentChannelGroup();
				if (cg != null) {
					// The current channel group is stored so that onRefresh searches the same
					// channels, and a change of group forces a new search.
					i.putExtra("searchChannelGroup", cg.getId());
				}
				if (view instanceof EditText) {
					((EditText)view).setCursorVisible(false);
					((EditText)view).setHint(getString(R.string.hint_activity_search));
				}
				// The extras written above are what onRefresh compares against the current data to
				// decide whether to build a new search.
				doRefresh();
				return;
			}
		}

		// Reached when mangling returns null or too few characters remain.
		Toast.makeText(this, "Suchfeld muss mindestens zwei Zeichen beinhalten.", Toast.LENGTH_LONG).show();

	}

	@Override
	public void onQuickSearchClicked(View v) {
		SoftInputUtil.showSoftKeyboard(findViewById(R.id.activity_search));
	}

	@Override
	public void onCurtainClicked(View v) {
		super.onCurtainClicked(v);
		// Hides the keyboard after the superclass handles the curtain tap.
		SoftInputUtil.hideSoftKeyboardRecursive(findViewById(R.id.activity_search));
	}

	//--------------------------------------------------------------------------------------------

	// ----- IBroadcastDataNGListener -----

	@Override
	public void onBroadcastDataStart(BroadcastDataNG data) {
	}

	@Override
	public void onBroadcastDataUpdate(BroadcastDataNG data) {
	}

	@Override
	public void onBroadcastDataDone(BroadcastDataNG data) {
		// Callbacks for data that is no longer current are ignored. Emptiness is judged only once
		// done equals rowCount or done is zero, and then by whether any rows arrived.
		if (data == aData) {
			if (data.rowCount == data.done || data.done == 0) {
				if (data.rows.length == 0) {
					setEmptyResult(true);
				} else {
					setEmptyResult(false);
				}
			}
		}
	}

	@Override
	public void pokeAdItems() {
		// The list binds its ad rows anew, which asks for the ad views again.
		if (aAdapter != null)
			aAdapter.notifyDataSetChanged();
	}

	@Override
	public void onBroadcastDataFailed(BroadcastDataNG data, String errorMessage, int errorStatusCode) {
	}

}
