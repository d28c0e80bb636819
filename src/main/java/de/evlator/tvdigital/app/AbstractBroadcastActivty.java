/*
 * Base screen for broadcast grids: it binds the raster views from the main frame, lets subclasses
 * pick the current BroadcastDataNG during refresh, and shows loading progress while that data
 * fills. A single listener follows the current data set; on refresh a replaced set is detached,
 * removed from the factory queue and recycled, while the new one gets the listener and is
 * enqueued. A scroll listener is attached only while loading, so the progress overlay tracks
 * whether the visible area still holds loading elements. Lifecycle hooks strengthen or weaken the
 * data on start and stop and recycle it on destroy.
 */
package de.evlator.tvdigital.app;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import de.lorvanix.tvdigital.R;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.IBroadcastDataNGListener;
import de.evlator.tvdigital.ui.AbstractBroadcastView;
import de.evlator.tvdigital.ui.AbstractTimeView;
import de.evlator.tvdigital.ui.OverviewChannelView;
import de.evlator.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class AbstractBroadcastActivty extends AbstractPhoneKlackActivity {

	protected AbstractBroadcastView<?> aRasterBroadcastView;

	protected AbstractTimeView aRasterTimeView;

	protected OverviewChannelView aRasterChannelView;

	private View aRasterBroadcastProgressView;

	private ImageView aRasterBroadcastProgressBarView;

	/**
	 * Image levels for the progress bar run from PROGRESS_START at load start up to PROGRESS_MAX +
	 * PROGRESS_START when loading is done or failed.
	 */
	private static final int PROGRESS_MAX = 10000;

	private static final int PROGRESS_START = 500;

	protected BroadcastDataNG aDataCurrentBroadcasts;

	private ViewTreeObserver.OnScrollChangedListener aDataBroadcastsScrollListener = new ViewTreeObserver.OnScrollChangedListener() {

		@Override
		public void onScrollChanged() {
			if (aRasterBroadcastView.hasSurfaceLoadingElements()) {
				aRasterBroadcastProgressView.setVisibility(View.VISIBLE);
			} else {
				aRasterBroadcastProgressView.setVisibility(View.GONE);
			}
		}
	};

	private IBroadcastDataNGListener aDataBroadcastsListener = new IBroadcastDataNGListener() {

		// Value of data.done when the current load started; the bar measures only rows loaded
		// after it.
		private int aDoneStart;

		@Override
		public void onBroadcastDataStart(final BroadcastDataNG data) {
			if (aRasterBroadcastProgressBarView != null) {
				// Progress counts only rows loaded since this start. The level at start is
				// therefore PROGRESS_START (also for an empty or already loaded list).
				aDoneStart = data.done;
				aRasterBroadcastProgressBarView.setImageLevel(PROGRESS_START);
				aRasterBroadcastProgressBarView.setVisibility(View.VISIBLE);
			}
			if (aRasterBroadcastProgressView != null) {
				aRasterBroadcastProgressView.setVisibility(View.VISIBLE);
				// Attached only while loading and removed again in done and failed, so overlay
				// visibility follows scrolling just during a load.
				aRasterBroadcastView.getViewTreeObserver().addOnScrollChangedListener(aDataBroadcastsScrollListener);
			}
		}

		@Override
		public void onBroadcastDataUpdate(final BroadcastDataNG data) {
			if (aRasterBroadcastProgressBarView != null) {
				if (data.rowCount > aDoneStart) {
					// Example: start at done 20, now done 70 of rowCount 120 gives 500 + 50 *
					// 10000 / 100 = 5500. The branch guard keeps the divisor positive.
					aRasterBroadcastProgressBarView.setImageLevel(PROGRESS_START + ((data.done - aDoneStart) * (PROGRESS_MAX) / (data.rowCount - aDoneStart)));					
				} else {
					aRasterBroadcastProgressBarView.setImageLevel(PROGRESS_START);
				}
			}
			if (aRasterBroadcastProgressView != null) {
				aDataBroadcastsScrollListener.onScrollChanged();
			}
		}

		@Override
		public void onBroadcastDataDone(final BroadcastDataNG data) {
			if (aRasterBroadcastProgressBarView != null) {
				aRasterBroadcastProgressBarView.setImageLevel(PROGRESS_MAX + PROGRESS_START);
				aRasterBroadcastProgressBarView.setVisibility(View.GONE);
			}
			if (aRasterBroadcastProgressView != null) {
				aRasterBroadcastProgressView.setVisibility(View.GONE);
				aRasterBroadcastView.getViewTreeObserver().removeOnScrollChangedListener(aDataBroadcastsScrollListener);
			}

			// Empty result is reported only for the current data set, with no rows, once loading
			// finished or never advanced; the forced done call from onRefresh for a replaced set
			// does not qualify.
			if ((data == aDataCurrentBroadcasts) && ((data.rowCount == data.done) || (data.done == 0)) && (data.rows.length == 0)) {
				onEmptyResult();
			}
		}

		@Override
		public void onBroadcastDataFailed(final BroadcastDataNG data, final String message, final int errorCode) {
			if (aRasterBroadcastProgressBarView != null) {
				aRasterBroadcastProgressBarView.setImageLevel(PROGRESS_MAX + PROGRESS_START);
				aRasterBroadcastProgressBarView.setVisibility(View.GONE);
			}
			if (aRasterBroadcastProgressView != null) {
				aRasterBroadcastProgressView.setVisibility(View.GONE);
				aRasterBroadcastView.getViewTreeObserver().removeOnScrollChangedListener(aDataBroadcastsScrollListener);
			}

			setShortMessage(message);
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Each raster field stays null when its view is missing or of another type, which is why
		// the listener checks the progress views before use.
		final View view = getMainFrame();

		if (view != null) {
			final View viewB = view.findViewById(R.id.rasterBroadcastView);
			if (viewB instanceof AbstractBroadcastView<?>) {
				aRasterBroadcastView = (AbstractBroadcastView<?>) viewB;
			}

			final View viewT = view.findViewById(R.id.rasterTimeView);
			if (viewT instanceof AbstractTimeView) {
				aRasterTimeView = (AbstractTimeView) viewT;
			}

			final View viewC = view.findViewById(R.id.rasterChannelView);
			if (viewC instanceof OverviewChannelView) {
				aRasterChannelView = (OverviewChannelView) viewC;
			}

			aRasterBroadcastProgressView = view.findViewById(R.id.rasterBroadcastViewProgress);

			final View viewP = view.findViewById(R.id.rasterBroadcastViewProgressBar);
			if (viewP instanceof ImageView) {
				aRasterBroadcastProgressBarView = (ImageView) viewP;
			}
		}
	}

	@Override
	protected void setupLayout() {

		super.setupLayout();
		setMainFrame(getMainFrameLayoutId());	
	}

	/**
	 * Layout resource installed as main frame; onCreate looks for the raster and progress views
	 * inside it by id.
	 */
	protected abstract int getMainFrameLayoutId();

	protected void onEmptyResult() {
		Log.d(this, ".onEmptyResult()");
	}

	@Override
	public void onRefresh() {
		super.onRefresh();
		// Kept to detect whether onRefreshRasters or onTrackRasters replaced
		// aDataCurrentBroadcasts.
		final BroadcastDataNG previousBroadcasts = aDataCurrentBroadcasts;
		onRefreshRasters();
		onTrackRasters();
		if (previousBroadcasts != aDataCurrentBroadcasts) {
			if (previousBroadcasts != null) {
				previousBroadcasts.removeListener(aDataBroadcastsListener);
				BroadcastFactoryNG.remove(previousBroadcasts);
				// Forced done call hides the progress views and drops the scroll listener for the
				// old set before it is recycled.
				aDataBroadcastsListener.onBroadcastDataDone(previousBroadcasts);
				previousBroadcasts.recycle();
			}
			if (aDataCurrentBroadcasts != null) {
				aDataCurrentBroadcasts.addListener(aDataBroadcastsListener);
			}
		}
		if (aDataCurrentBroadcasts != null) {
			// Enqueued on every refresh, also when the set did not change.
			BroadcastFactoryNG.enqueue(aDataCurrentBroadcasts);
			// Already complete with no rows means nothing more will arrive, so the empty state is
			// shown right away.
			if ((aDataCurrentBroadcasts.done == aDataCurrentBroadcasts.rowCount) && (aDataCurrentBroadcasts.rows.length == 0)) {
				onEmptyResult();
			}
		} else {
			onEmptyResult();
		}

		checkBroadcastRememberStatusChanged();
	}

	protected abstract void onRefreshRasters();

	protected void checkBroadcastRememberStatusChanged() {
		// Reads a JSON array of broadcast ids stored under prop_remember_status_changed, then
		// deletes the key so each stored list is handled once.
		final SharedPreferences preferences = getSharedPreferences("pref_details", 0);
		if ((preferences != null) && preferences.contains("prop_remember_status_changed")) {
			JSONArray ids = null;
			try {
				ids = new JSONArray(preferences.getString("prop_remember_status_changed", null));
			} catch (final JSONException e) {
				ids = null;
			}
			// The key is removed even when parsing failed, so a bad value is not read again.
			preferences.edit().remove("prop_remember_status_changed").apply();
			
			if ((ids != null) && (ids.length() > 0)) {
				final ArrayList<Long> id = new ArrayList<Long>();
				for (int i = 0; i < ids.length(); i++) {
					try {
						id.add(ids.getLong(i));
					} catch (final JSONException e) {
						// Ignore everything
					}
				}
				if (aRasterBroadcastView != null) {
					if (id.size() > 0) {
						// Passes the changed ids to the view and sets its current data again, so
						// it builds its layout once more with those ids.
						aRasterBroadcastView.aNeedBuildLayoutBCIds = id;
						aRasterBroadcastView.setData(aRasterBroadcastView.getData());
					}
				}
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (aDataCurrentBroadcasts != null) {
			// Counterpart of weaken in onStop; the data stays out of the factory queue until the
			// next refresh enqueues it.
			aDataCurrentBroadcasts.strengthen();
		}
	}
	
	@Override
	protected void onStop() {
		if (aDataCurrentBroadcasts != null) {
			BroadcastFactoryNG.remove(aDataCurrentBroadcasts);
			aDataCurrentBroadcasts.weaken();
		}
		super.onStop();
	}

	protected abstract void onTrackRasters();
	
    @Override
    protected void onPause() {
    	super.onPause();
        if (aRasterBroadcastView != null) {
    	    aRasterBroadcastView.pause();
        }
    }
    
	@Override
    protected void onResume() {
        if (aRasterBroadcastView !=null){
            aRasterBroadcastView.resume();
        }
        super.onResume();
    }
	
	@Override
	protected void onDestroy() {
		if (aDataCurrentBroadcasts != null) {
			BroadcastFactoryNG.remove(aDataCurrentBroadcasts);
			// Field cleared after recycle so no later refresh or track hint uses the released
			// data.
			aDataCurrentBroadcasts.recycle();
			aDataCurrentBroadcasts = null;
		}
		super.onDestroy();
	}
	
	public void onBroadcastClicked(final BroadcastNG broadcast, final AbstractBroadcastView.BroadcastMarker marker) {
		onShowDetails(broadcast.id, broadcast.time, null, null);
	}

	@Override
	protected String getCurrentTrackHint() {
	    if (aDataCurrentBroadcasts != null) {
	        return "LIST:\n" + aDataCurrentBroadcasts.toString();
	    }
	    return null;
	}
}
