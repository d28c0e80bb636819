/*
 * Provides three pager pages for the highlights of today, tomorrow and the day after; page i shows
 * the day that is i days ahead. Each page holds a RecyclerView backed by its own
 * BroadcastListRecyclerAdapter, and a ViewHolder kept in the view's tag. getView works out the
 * page's day key and swaps the holder's BroadcastDataNG when the day differs, moving its listener
 * registration. The data is queued with BroadcastFactoryNG, and the holder's load callbacks switch
 * between the list and a "no result" overlay.
 */
package de.evlator.tvdigital.model;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.lorvanix.base.ui.BroadcastListRecyclerAdapter;
import de.lorvanix.tvdigital.R;
import de.evlator.gong.model.session.WatchItemManager;
import de.evlator.gong.model.RememberType;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.IBroadcastDataNGListener;
import de.evlator.gong.model.broadcast.TimeUtil;
import de.evlator.gong.ui.OnBroadcastClickListener;
import de.evlator.tvdigital.app.AbstractPhoneKlackActivity;

import java.util.Calendar;

public class HighlightsPagerAdapterNG extends BaseAdapter
{
	private Activity aActivity;
	private AdapterView<Adapter> aAdapterView;

	public HighlightsPagerAdapterNG(Activity aActivity, AdapterView<Adapter> aAdapterView)
	{
		super();
		this.aActivity = aActivity;
		this.aAdapterView = aAdapterView;
	}

	/**
	 * Registered as listener on the data currently bound to its page, so that finished or failed
	 * loads refresh the empty state.
	 */
	private class ViewHolder implements IBroadcastDataNGListener
	{
		View root;
		RecyclerView recyclerView;
		BroadcastListRecyclerAdapter recyclerAdapter;

		@Override
		public void onBroadcastDataStart(BroadcastDataNG aBroadcastData)
		{
		}

		@Override
		public void onBroadcastDataDone(BroadcastDataNG aBroadcastData)
		{
			updateEmpty();
		}

		@Override
		public void onBroadcastDataUpdate(BroadcastDataNG aBroadcastData)
		{
		}

		@Override
		public void onBroadcastDataFailed(BroadcastDataNG aBroadcastData, String aError, int aCode)
		{
			updateEmpty();
		}

		private void updateEmpty()
		{
			BroadcastDataNG broadcastData = recyclerAdapter.getData();
			// A page counts as empty when there is no data, or when loading has ended with no
			// rows; while loading, the list stays visible even without rows.
			if (broadcastData == null || !broadcastData.isLoading() && (broadcastData.rows == null || broadcastData.rows.length == 0))
			{
				View resultOverlay = root.findViewById(R.id.watermark);
				if (resultOverlay != null)
				{
					resultOverlay.setVisibility(View.VISIBLE);
				}

				resultOverlay = root.findViewById(R.id.subframe_no_result);
				if (resultOverlay != null)
				{
					if (resultOverlay instanceof TextView)
					{
						((TextView) resultOverlay).setText("Für den Tag wurden leider keine passenden Sendungen gefunden.");
					}
					resultOverlay.setVisibility(View.VISIBLE);
				}

				recyclerView.setVisibility(View.GONE);
			}
			else
			{
				View resultOverlay = root.findViewById(R.id.watermark);
				if (resultOverlay != null)
				{
					resultOverlay.setVisibility(View.GONE);
				}

				resultOverlay = root.findViewById(R.id.subframe_no_result);
				if (resultOverlay != null)
				{
					resultOverlay.setVisibility(View.GONE);
				}

				recyclerView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public Object getItem(int position)
	{
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public int getCount()
	{
		// Fixed page count: today plus two following days.
		return 3;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Captured by the click listeners created below, which keep this context for as long as
		// the recycled view lives.
		final Context context = parent.getContext();

		ViewHolder holder;
		if (convertView == null)
		{
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.program_page_ng, parent, false);

			holder = new ViewHolder();
			convertView.setTag(holder);

			holder.root = convertView;

			holder.recyclerView = (RecyclerView) convertView.findViewById(R.id.recyclerView);
			holder.recyclerView.setItemViewCacheSize(0);
			holder.recyclerView.setHasFixedSize(true);
			holder.recyclerView.setItemAnimator(null);
			holder.recyclerView.addItemDecoration(new BroadcastListRecyclerAdapter.ItemDecoration());

			// Each new page view gets its own list adapter, reused for whichever day the view is
			// later bound to.
			holder.recyclerAdapter = new BroadcastListRecyclerAdapter(aActivity, 16);
			holder.recyclerAdapter.setSingleColumn(true);
			holder.recyclerAdapter.setParentAdapterView(aAdapterView);
			holder.recyclerAdapter.setUseParentAdapterView(true);
			holder.recyclerAdapter.setUnderstitialAdContainer((ViewGroup) convertView.findViewById(de.lorvanix.base.R.id.ad_container_understitial));
			holder.recyclerAdapter.setOnBroadcastClickListener(new OnBroadcastClickListener()
			{
				@Override
				public boolean onBroadcastLongClicked(long aBroadcastId, BroadcastDataNG aBroadcastData, View aHoldingView)
				{
					final BroadcastNG broadcastNG = BroadcastFactoryNG.findBroadcastFast(aBroadcastId);
					if (broadcastNG != null)
					{
						// Long click toggles the watch item: an existing one is cleared; otherwise
						// a broadcast at least 300 ahead of TimeUtil.getTimeInt() gets a reminder
						// 5 minutes before it begins, and one starting sooner but not yet begun
						// gets a reminder at its start. E.g. a broadcast 200 ahead gets the
						// reminder at begin, and one already running gets nothing, but the click
						// still counts as handled.
						if (WatchItemManager.has(aBroadcastId))
						{
							WatchItemManager.setWatchItem(de.evlator.gong.app.AbstractApplication.getSession(context), broadcastNG, RememberType.DontRemember);
						}
						else if (TimeUtil.getTimeInt() + 300 <= broadcastNG.time)
						{
							WatchItemManager.setWatchItem(de.evlator.gong.app.AbstractApplication.getSession(context), broadcastNG, RememberType.RememberWithNotification5MinutesBeforeBegin);
						}
						else if (TimeUtil.getTimeInt() <= broadcastNG.time)
						{
							WatchItemManager.setWatchItem(de.evlator.gong.app.AbstractApplication.getSession(context), broadcastNG, RememberType.RememberWithNotificationAtBegin);
						}
						return true;
					}

					return false;
				}

				@Override
				public boolean onBroadcastClicked(long aBroadcastId, BroadcastDataNG aBroadcastData, View aHoldingView)
				{
					// Details only open when the parent's context is an
					// AbstractPhoneKlackActivity; otherwise the click is reported as not handled.
					if (context instanceof AbstractPhoneKlackActivity)
					{
						return ((AbstractPhoneKlackActivity) context).onShowDetails(aBroadcastId, -1, null, aBroadcastData);
					}

					return false;
				}
			});
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		holder.recyclerAdapter.setPageHint(position);

		BroadcastDataNG broadcastData = holder.recyclerAdapter.getData();
		final long serverTime = System.currentTimeMillis() / 1000;
		final Calendar calendar = BroadcastFactoryNG.getLocalCalendar();
		// Builds 05:30 local time on the page's day from the current time, which keeps its
		// seconds, e.g. 14:12:47 becomes 05:30:47; the division by 60 and multiplication by 60
		// then truncate this to 05:30:00 before it is mapped to the remote time base.
		calendar.setTimeInMillis(1000 * serverTime);
		calendar.set(Calendar.HOUR_OF_DAY, 5);
		calendar.set(Calendar.MINUTE, 30);
		calendar.add(Calendar.DAY_OF_YEAR, position);
		final int date = BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote((int) (calendar.getTimeInMillis() / 1000) / 60 * 60);

		boolean fetchData = false;
		// A recycled view may still hold another day's data, so its listener is removed before
		// that data is dropped.
		if (broadcastData != null && broadcastData.date != date)
		{
			broadcastData.removeListener(holder);
			broadcastData = null;
		}

		if (broadcastData == null)
		{
			broadcastData = BroadcastDataNG.obtainHighlights(date);
			if (broadcastData != null)
			{
				broadcastData.addListener(holder);
			}

			// only the first page scrolls to the running broadcast after new data
			fetchData = position == 0;
		}

		holder.recyclerAdapter.setData(broadcastData);

		if (fetchData)
		{
			holder.recyclerAdapter.markScrollToFirstRunning();
		}

		// The adapter is set only once per view, so rebinding just swaps the data.
		if (holder.recyclerView.getAdapter() != holder.recyclerAdapter)
		{
			holder.recyclerView.setAdapter(holder.recyclerAdapter);
		}

		BroadcastFactoryNG.enqueue(broadcastData);

		// Called directly because the listener only fires when a load finishes or fails, not for
		// data that is already present.
		holder.updateEmpty();

		return convertView;
	}
}
