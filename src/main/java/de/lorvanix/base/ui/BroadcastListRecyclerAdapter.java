/*
 * Keeps one flat list of rows, day headers and ad rows that mirrors the current BroadcastDataNG
 * and serves it to a RecyclerView. setData registers the adapter as the data's listener, and every
 * update, done or failed callback for that data rebuilds the list from scratch and notifies the
 * view. Bound rows read the watch list, the session's channels and the clock at bind time, and an
 * observer on the session's watch items rebinds all rows while the adapter is attached. Scroll
 * requests wait in fields until a RecyclerView is attached and rows exist; the scroll to the
 * running broadcast also waits until the data has finished loading.
 */
package de.lorvanix.base.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import de.lorvanix.base.R;
import de.evlator.gong.ads.AdsFactory;
import de.evlator.gong.model.AbstractImageItem;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.broadcast.BroadcastChannelNG;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.IBroadcastDataNGListener;
import de.evlator.gong.model.broadcast.TimeUtil;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.gong.model.session.WatchItemManager;
import de.evlator.gong.ui.OnBroadcastClickListener;
import de.evlator.util.CalendarUtil;

import java.util.ArrayList;

/**
 * The broadcast list of the programme, highlights and search pages: one row per broadcast, in one
 * or two columns, optionally with day headers, and with ad rows where the activity (an
 * {@link IAdDistributor}) places ads.
 * <p>
 * Which broadcasts make the rows follows the data type: all broadcasts of the rows for lists by
 * station, details and highlights; for the others (current/next, genre, search, remembered) the
 * broadcast at each row's position, for current/next with the following broadcast as a hint.
 * <p>
 * The adapter sets a {@link GridLayoutManager} with two spans on its RecyclerView; headers and ads
 * always span both, rows span both in single column mode.
 */
public class BroadcastListRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
	implements IBroadcastDataNGListener
{
	/** list modes, as the pages pass them */
	public static final int MODE_PROGRAM = 1;
	/**
	 * getAdType maps only MODE_SEARCH and MODE_HIGHLIGHTS to their own ads listing types;
	 * MODE_PROGRAM and any other value get the program type.
	 */
	public static final int MODE_SEARCH = 2;
	public static final int MODE_HIGHLIGHTS = 16;

	/**
	 * These values are stored in Item.viewType and returned by getItemViewType as they are;
	 * onCreateViewHolder treats any value it does not know as a broadcast row.
	 */
	private static final int VIEW_TYPE_BROADCAST = 0;
	private static final int VIEW_TYPE_HEADER = 1;
	private static final int VIEW_TYPE_AD = 2;

	/**
	 * Used both as the grid's span count and as the span size of full-width items.
	 */
	private static final int SPAN_COUNT = 2;

	/**
	 * One position of the list. A broadcast row sets broadcast (and next for current/next), a
	 * header sets header, and an ad row sets adPosition; the fields a type does not use are null
	 * or -1.
	 */
	private static final class Item
	{
		final int viewType;
		final BroadcastNG broadcast;
		final BroadcastNG next;
		final CharSequence header;
		/** the listing position of an ad row */
		final int adPosition;

		Item(int viewType, BroadcastNG broadcast, BroadcastNG next, CharSequence header, int adPosition)
		{
			this.viewType = viewType;
			this.broadcast = broadcast;
			this.next = next;
			this.header = header;
			this.adPosition = adPosition;
		}
	}

	private final Context aContext;
	private final int aMode;

	/**
	 * The adapter stays registered as a listener of this object for as long as it holds it;
	 * setData moves the registration.
	 */
	private BroadcastDataNG aData;
	/**
	 * Rebuilt from scratch by rebuild; adapter positions are indexes into this list.
	 */
	private final ArrayList<Item> aItems = new ArrayList<Item>();

	private boolean aSingleColumn;
	private boolean aShowHeaders;
	/**
	 * Also compared with the parent adapter view's selected position in isClickable, so it must be
	 * the page index in that view.
	 */
	private int aPageHint;

	private AdapterView<Adapter> aParentAdapterView;
	private boolean aUseParentAdapterView;
	private ViewGroup aUnderstitialAdContainer;
	private OnBroadcastClickListener aOnBroadcastClickListener;

	/**
	 * Set only while attached. applyPendingScroll does nothing while it is null, so scroll
	 * requests made earlier wait for the attach.
	 */
	private RecyclerView aRecyclerView;

	/** a scroll offset to apply once the first rows are laid out; 0 for none */
	private int aInitialScroll;
	/**
	 * Stays set until the data is fully loaded and the scroll has been posted.
	 */
	private boolean aScrollToFirstRunning;

	private final GridLayoutManager.SpanSizeLookup aSpanSizeLookup = new GridLayoutManager.SpanSizeLookup()
	{
		@Override
		public int getSpanSize(int position)
		{
			// A position outside the list gets the full width instead of an exception, for example
			// when the lookup is asked about a position after aItems has shrunk.
			if (position < 0 || position >= aItems.size())
				return SPAN_COUNT;
			// In two-column mode a broadcast row takes 1 of the 2 spans, so two broadcasts share a
			// line; headers and ads always take 2.
			return aItems.get(position).viewType == VIEW_TYPE_BROADCAST && !aSingleColumn ? 1 : SPAN_COUNT;
		}
	};

	/** redraws the remember marks when the watch list changes */
	private final DataSetObserver aWatchItemsObserver = new DataSetObserver()
	{
		@Override
		public void onChanged()
		{
			// The item count is unchanged, so a range change is enough; rebinding makes
			// BroadcastHolder.bind ask WatchItemManager again for each row.
			notifyItemRangeChanged(0, aItems.size());
		}
	};
	/**
	 * Ensures the observer is registered at most once across repeated attaches, and unregistered
	 * only if it was registered.
	 */
	private boolean aWatchItemsObserved;

	public BroadcastListRecyclerAdapter(Context aContext, int aMode)
	{
		this.aContext = aContext;
		this.aMode = aMode;
	}

	// ========================================================================
	//      settings

	public void setSingleColumn(boolean aValue)
	{
		if (aSingleColumn != aValue)
		{
			aSingleColumn = aValue;
			// Span sizes depend on this flag, so the cached span indexes are no longer valid and
			// the whole list must be laid out again.
			aSpanSizeLookup.invalidateSpanIndexCache();
			notifyDataSetChanged();
		}
	}

	public void setShowHeaders(boolean aValue)
	{
		if (aShowHeaders != aValue)
		{
			aShowHeaders = aValue;
			// Headers are items of their own, so turning them on or off changes positions and
			// needs a full rebuild, not only a rebind.
			rebuild();
		}
	}

	/**
	 * The page index this list has in its pager; passed to the ad distributor with each request.
	 */
	public void setPageHint(int aValue)
	{
		// No rebuild here: the new hint applies from the next rebuild, ad bind or tap check.
		aPageHint = aValue;
	}

	public void setParentAdapterView(AdapterView<Adapter> aValue)
	{
		aParentAdapterView = aValue;
	}

	/**
	 * With this set, taps are only taken while this list's page is the selected page of the parent
	 * adapter view (not while a neighbour page is only half swiped in).
	 */
	public void setUseParentAdapterView(boolean aValue)
	{
		aUseParentAdapterView = aValue;
	}

	/**
	 * A container below the list for an ad that stays while the list scrolls. It is hidden while
	 * it holds no ad.
	 */
	public void setUnderstitialAdContainer(ViewGroup aValue)
	{
		aUnderstitialAdContainer = aValue;
		// Applies the visibility rule at once to the container just given.
		updateUnderstitial();
	}

	public void setOnBroadcastClickListener(OnBroadcastClickListener aValue)
	{
		aOnBroadcastClickListener = aValue;
	}

	/**
	 * Scrolls the list by aScrollY pixels once its first rows are there.
	 */
	public void markInitialScroll(int aScrollY)
	{
		aInitialScroll = aScrollY;
		// Scrolls now if a view is attached and rows exist; otherwise the offset waits for
		// onAttachedToRecyclerView or onBroadcastDataDone.
		applyPendingScroll();
	}

	/**
	 * Scrolls the list to the first broadcast still running once the data is loaded.
	 */
	public void markScrollToFirstRunning()
	{
		aScrollToFirstRunning = true;
		applyPendingScroll();
	}

	// ========================================================================
	//      data

	public BroadcastDataNG getData()
	{
		return aData;
	}

	public void setData(BroadcastDataNG aValue)
	{
		// Passing the current data again does nothing, so the listener is never added twice.
		if (aData != aValue)
		{
			if (aData != null)
				aData.removeListener(this);

			aData = aValue;

			if (aData != null)
				aData.addListener(this);

			// Runs for null as well, which empties the list.
			rebuild();
		}
	}

	@Override
	public void onBroadcastDataStart(BroadcastDataNG aDataNG)
	{
	}

	@Override
	public void onBroadcastDataUpdate(BroadcastDataNG aDataNG)
	{
		// Callbacks from data other than the current one are ignored, for example a late update
		// from data that setData has already replaced.
		if (aDataNG == aData)
			rebuild();
	}

	@Override
	public void onBroadcastDataDone(BroadcastDataNG aDataNG)
	{
		if (aDataNG == aData)
		{
			rebuild();
			// The scroll to the running broadcast needs the complete list, so pending scrolls are
			// retried here after the final rebuild.
			applyPendingScroll();
		}
	}

	@Override
	public void onBroadcastDataFailed(BroadcastDataNG aDataNG, String aMessage, int aCode)
	{
		// The list is rebuilt on failure, so it shows the rows loaded so far, or nothing.
		if (aDataNG == aData)
			rebuild();
	}

	private boolean showsAllOfRow()
	{
		// Only called from rebuild after aData has been checked for null.
		final int aType = aData.type;
		return aType == BroadcastDataNG.TYPE_STATION || aType == BroadcastDataNG.TYPE_DETAILS || aType == BroadcastDataNG.TYPE_HIGHLIGHTS;
	}

	/**
	 * Turns the data into rows, day headers and ad rows.
	 */
	private void rebuild()
	{
		aItems.clear();

		// Null data or null rows leave the list empty, but the view is still notified below.
		if (aData != null && aData.rows != null)
		{
			final IAdDistributor aDistributor = getAdDistributor();
			final int aAdType = getAdType();
			final boolean aAllOfRow = showsAllOfRow();
			// Counts broadcast rows only, not headers or ads; this listing position is what the ad
			// distributor is asked about and what an ad row keeps.
			int aCount = 0;
			// A start value that the first kept broadcast's day normally differs from, so the
			// first broadcast opens a header.
			int aLastDay = Integer.MIN_VALUE;

			for (int aRow = 0; aRow < aData.rows.length; aRow++)
			{
				final BroadcastChannelNG aChannel = aData.rows[aRow];
				if (aChannel == null || aChannel.broadcasts == null)
					continue;

				final int aFrom, aTo;
				if (aAllOfRow)
				{
					aFrom = 0;
					aTo = aChannel.broadcasts.length;
				}
				else
				{
					// With no rowPositions, or fewer entries than rows, the row falls back to its
					// first broadcast. Example: rowPositions {3} gives broadcast 3 of row 0 and
					// broadcast 0 of row 1.
					final int aPos = aData.rowPositions != null && aRow < aData.rowPositions.length ? aData.rowPositions[aRow] : 0;
					// A position outside the row's broadcasts drops the whole row rather than
					// clamping.
					if (aPos < 0 || aPos >= aChannel.broadcasts.length)
						continue;
					aFrom = aPos;
					aTo = aPos + 1;
				}

				for (int i = aFrom; i < aTo; i++)
				{
					final BroadcastNG aBroadcast = aChannel.broadcasts[i];
					if (aBroadcast == null)
						continue;

					if (aShowHeaders)
					{
						final int aDay = BroadcastFactoryNG.getLocalDay(aBroadcast.time);
						// A header follows every change of day between consecutive kept
						// broadcasts, across channels too. Example: days 5, 5, 6, 5 give headers
						// before the first, third and fourth broadcast.
						if (aDay != aLastDay)
						{
							aLastDay = aDay;
							aItems.add(new Item(VIEW_TYPE_HEADER, null, null, CalendarUtil.formatLongDaySelection(aContext, aBroadcast.time), -1));
						}
					}

					// The ad is placed after the day header and before the broadcast at listing
					// position aCount. Example: if position 0 has an ad, the list starts header,
					// ad, broadcast.
					if (aDistributor != null && aDistributor.hasAdViewAtPosition(aAdType, aCount, aPageHint))
						aItems.add(new Item(VIEW_TYPE_AD, null, null, null, aCount));

					// current/next shows the following broadcast of the channel as a hint
					final BroadcastNG aNext = aData.type == BroadcastDataNG.TYPE_CURRENT_NEXT && i + 1 < aChannel.broadcasts.length ? aChannel.broadcasts[i + 1] : null;
					// aNext stays null outside current/next and for the last broadcast of a
					// channel, which hides the hint line when bound.
					aItems.add(new Item(VIEW_TYPE_BROADCAST, aBroadcast, aNext, null, -1));
					aCount++;
				}
			}
		}

		// Item types may now sit at other positions, so the cached span indexes are cleared before
		// the view is told.
		aSpanSizeLookup.invalidateSpanIndexCache();
		notifyDataSetChanged();
		// Container visibility is checked again on each rebuild because its content may have
		// changed in the meantime.
		updateUnderstitial();
	}

	private IAdDistributor getAdDistributor()
	{
		// The activity supplies ads by implementing the interface; any other context means no ad
		// rows and empty ad binds.
		return aContext instanceof IAdDistributor ? (IAdDistributor) aContext : null;
	}

	/**
	 * The ads library's listing type of this list.
	 */
	private int getAdType()
	{
		switch (aMode)
		{
			case MODE_SEARCH:
				return AdsFactory.VIEW_TYPE_SEARCH;
			case MODE_HIGHLIGHTS:
				return AdsFactory.VIEW_TYPE_HIGHLIGHTS;
			default:
				return AdsFactory.VIEW_TYPE_PROGRAM;
		}
	}

	private void updateUnderstitial()
	{
		final ViewGroup aContainer = aUnderstitialAdContainer;
		// GONE while empty, so the container takes no space under the list.
		if (aContainer != null)
			aContainer.setVisibility(aContainer.getChildCount() > 0 ? View.VISIBLE : View.GONE);
	}

	// ========================================================================
	//      scrolling

	private void applyPendingScroll()
	{
		final RecyclerView aView = aRecyclerView;
		// Both requests stay pending until a view and rows exist.
		if (aView == null || aItems.isEmpty())
			return;

		if (aInitialScroll != 0)
		{
			final int aBy = aInitialScroll;
			// Cleared before posting so a second call does not scroll twice; posting runs the
			// scroll after the current layout pass.
			aInitialScroll = 0;
			aView.post(new Runnable()
			{
				@Override
				public void run()
				{
					aView.scrollBy(0, aBy);
				}
			});
		}

		// Until all rows are done and nothing is loading, the flag stays set and a later call,
		// such as from onBroadcastDataDone, retries.
		if (aScrollToFirstRunning && aData != null && aData.done >= aData.rowCount && !aData.isLoading())
		{
			aScrollToFirstRunning = false;
			// The target is the first broadcast row in list order whose end lies after now.
			// Example: now 1000 and rows ending at 900 and 1100 scroll to the second. If none
			// qualifies, the flag is still cleared and nothing scrolls.
			final int aNow = TimeUtil.getTimeInt();
			for (int i = 0; i < aItems.size(); i++)
			{
				final Item aItem = aItems.get(i);
				if (aItem.viewType == VIEW_TYPE_BROADCAST && aItem.broadcast.timeEnd > aNow)
				{
					final int aPosition = i;
					aView.post(new Runnable()
					{
						@Override
						public void run()
						{
							final RecyclerView.LayoutManager aManager = aView.getLayoutManager();
							// With offset 0 the row is put at the top; plain scrollToPosition
							// would only bring it into view.
							if (aManager instanceof GridLayoutManager)
								((GridLayoutManager) aManager).scrollToPositionWithOffset(aPosition, 0);
							else
								aView.scrollToPosition(aPosition);
						}
					});
					break;
				}
			}
		}
	}

	/**
	 * The page of this list was swiped out: its ad views are taken out of the rows, so they are
	 * free for the page that comes in, and its pressed states end.
	 */
	public void doSwipeOutForView(RecyclerView aView)
	{
		for (int i = 0, n = aView.getChildCount(); i < n; i++)
		{
			final View aChild = aView.getChildAt(i);
			// Ends any pressed look that a half-finished swipe may have left.
			aChild.setPressed(false);
			final RecyclerView.ViewHolder aHolder = aView.getChildViewHolder(aChild);
			// Emptying the containers leaves the ad views without a parent, ready for the incoming
			// page.
			if (aHolder instanceof AdHolder)
				((AdHolder) aHolder).container.removeAllViews();
		}
	}

	// ========================================================================
	//      RecyclerView.Adapter

	@Override
	public void onAttachedToRecyclerView(@NonNull RecyclerView aView)
	{
		super.onAttachedToRecyclerView(aView);
		// Any layout manager set by the caller is replaced on each attach by a fresh grid that
		// uses the shared span lookup.
		aRecyclerView = aView;

		final GridLayoutManager aManager = new GridLayoutManager(aView.getContext(), SPAN_COUNT);
		aManager.setSpanSizeLookup(aSpanSizeLookup);
		aView.setLayoutManager(aManager);

		final AbstractSession aSession = AbstractSession.getInstance();
		// Without a session no observer is registered, and remember marks only update on the next
		// bind.
		if (aSession != null && !aWatchItemsObserved)
		{
			aSession.aUserWatchItemsObservable.registerObserver(aWatchItemsObserver);
			aWatchItemsObserved = true;
		}

		// Scroll requests made before the attach run now if rows already exist.
		applyPendingScroll();
	}

	@Override
	public void onDetachedFromRecyclerView(@NonNull RecyclerView aView)
	{
		if (aWatchItemsObserved)
		{
			final AbstractSession aSession = AbstractSession.getInstance();
			if (aSession != null)
				aSession.aUserWatchItemsObservable.unregisterObserver(aWatchItemsObserver);
			aWatchItemsObserved = false;
		}
		// Only cleared when the detaching view is the one held, so a detach from another view
		// leaves the current one in place.
		if (aRecyclerView == aView)
			aRecyclerView = null;
		super.onDetachedFromRecyclerView(aView);
	}

	@Override
	public int getItemCount()
	{
		return aItems.size();
	}

	@Override
	public int getItemViewType(int aPosition)
	{
		return aItems.get(aPosition).viewType;
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup aParent, int aViewType)
	{
		final LayoutInflater aInflater = LayoutInflater.from(aParent.getContext());
		switch (aViewType)
		{
			case VIEW_TYPE_HEADER:
				return new HeaderHolder(aInflater.inflate(R.layout.bc_list_header, aParent, false));
			case VIEW_TYPE_AD:
			{
				final FrameLayout aContainer = new FrameLayout(aParent.getContext());
				// The id comes from the R class of another package than the layouts.
				aContainer.setId(de.lorvanix.tvdigital.R.id.bc_list_row_ad);
				aContainer.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				return new AdHolder(aContainer);
			}
			default:
				return new BroadcastHolder(aInflater.inflate(R.layout.bc_list_row, aParent, false));
		}
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder aHolder, int aPosition)
	{
		final Item aItem = aItems.get(aPosition);
		// Dispatch by holder class; each holder type is created only for its own view type in
		// onCreateViewHolder.
		if (aHolder instanceof BroadcastHolder)
			((BroadcastHolder) aHolder).bind(aItem);
		else if (aHolder instanceof HeaderHolder)
			((HeaderHolder) aHolder).text.setText(aItem.header);
		else if (aHolder instanceof AdHolder)
			((AdHolder) aHolder).bind(aItem);
	}

	@Override
	public void onViewRecycled(@NonNull RecyclerView.ViewHolder aHolder)
	{
		if (aHolder instanceof AdHolder)
			((AdHolder) aHolder).container.removeAllViews();
		else if (aHolder instanceof BroadcastHolder)
			((BroadcastHolder) aHolder).recycle();
		super.onViewRecycled(aHolder);
	}

	/**
	 * Taps count only on the selected page when the parent adapter view is used.
	 */
	private boolean isClickable()
	{
		// Example: with aPageHint 2 and the parent showing position 1 selected, taps are ignored.
		return !aUseParentAdapterView || aParentAdapterView == null || aParentAdapterView.getSelectedItemPosition() == aPageHint;
	}

	// ========================================================================
	//      holders

	private class BroadcastHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener
	{
		final ImageView image, logo, remember;
		final TextView time, title, description, next;
		final ProgressBar progress;
		BroadcastNG broadcast;

		BroadcastHolder(View aView)
		{
			super(aView);
			image = (ImageView) aView.findViewById(R.id.item_image);
			logo = (ImageView) aView.findViewById(R.id.item_logo);
			remember = (ImageView) aView.findViewById(R.id.item_remember);
			time = (TextView) aView.findViewById(R.id.item_time);
			title = (TextView) aView.findViewById(R.id.item_title);
			description = (TextView) aView.findViewById(R.id.item_description);
			next = (TextView) aView.findViewById(R.id.item_next);
			progress = (ProgressBar) aView.findViewById(R.id.item_progress);
			aView.setOnClickListener(this);
			aView.setOnLongClickListener(this);
		}

		void bind(Item aItem)
		{
			// Kept for the click handlers, which act on the broadcast bound last.
			final BroadcastNG b = broadcast = aItem.broadcast;
			final Channel aChannel = AbstractSession.getChannelById(b.channelId);
			final int aNow = TimeUtil.getTimeInt();

			if (time != null)
				time.setText(b.getNormalizedTimeString() + " - " + b.getNormalizedTimeEndString());

			if (title != null)
				title.setText(b.getCleanTitle());

			if (description != null)
			{
				// Genre and channel name joined by " | ", or either alone; the line is hidden when
				// both are empty.
				final StringBuilder aText = new StringBuilder();
				if (!TextUtils.isEmpty(b.genre))
					aText.append(b.genre);
				if (aChannel != null && !TextUtils.isEmpty(aChannel.getNameClean()))
				{
					if (aText.length() > 0)
						aText.append(" | ");
					aText.append(aChannel.getNameClean());
				}
				description.setText(aText);
				description.setVisibility(aText.length() > 0 ? View.VISIBLE : View.GONE);
			}

			if (next != null)
			{
				if (aItem.next != null)
				{
					// The next broadcast's start time and title follow the prefix.
					next.setText("Danach: " + aItem.next.getNormalizedTimeString() + " " + aItem.next.getCleanTitle());
					next.setVisibility(View.VISIBLE);
				}
				else
					next.setVisibility(View.GONE);
			}

			if (progress != null)
			{
				// only running broadcasts show how much has passed
				if (b.time <= aNow && aNow < b.timeEnd && b.timeEnd > b.time)
				{
					// Max is the duration and progress the time passed. Example: time 1000, end
					// 1600, now 1150 give max 600 and progress 150; the check above keeps max
					// positive.
					progress.setMax(b.timeEnd - b.time);
					progress.setProgress(aNow - b.time);
					progress.setVisibility(View.VISIBLE);
				}
				else
					progress.setVisibility(View.GONE);
			}

			if (remember != null)
				remember.setVisibility(WatchItemManager.has(b.id) ? View.VISIBLE : View.GONE);

			if (logo != null)
				logo.setImageDrawable(aChannel != null ? aChannel.getDrawable(itemView.getContext(), AbstractImageItem.VARIANT_NORMAL) : null);

			if (image != null)
			{
				// Cancels a load started for the row's previous broadcast, so an older picture
				// cannot arrive in the reused view.
				Picasso.get().cancelRequest(image);
				if (!TextUtils.isEmpty(b.image))
				{
					image.setVisibility(View.VISIBLE);
					Picasso.get().load(b.image).into(image);
				}
				else if (logo == null && aChannel != null)
				{
					// without an own logo view the channel logo stands in for the picture
					image.setVisibility(View.VISIBLE);
					image.setImageDrawable(aChannel.getDrawable(itemView.getContext(), AbstractImageItem.VARIANT_NORMAL));
				}
				else
				{
					image.setImageDrawable(null);
					image.setVisibility(View.GONE);
				}
			}
		}

		void recycle()
		{
			if (image != null)
			{
				Picasso.get().cancelRequest(image);
				image.setImageDrawable(null);
			}
			if (logo != null)
				logo.setImageDrawable(null);
			// A tap on a recycled row does nothing until it is bound again.
			broadcast = null;
		}

		@Override
		public void onClick(View aView)
		{
			if (broadcast != null && aOnBroadcastClickListener != null && isClickable())
				aOnBroadcastClickListener.onBroadcastClicked(broadcast.id, aData, aView);
		}

		@Override
		public boolean onLongClick(View aView)
		{
			if (broadcast != null && aOnBroadcastClickListener != null && isClickable())
			{
				if (aOnBroadcastClickListener.onBroadcastLongClicked(broadcast.id, aData, aView))
				{
					// the listener toggles the remember state: show it at once
					final int aPosition = getBindingAdapterPosition();
					if (aPosition != RecyclerView.NO_POSITION)
						notifyItemChanged(aPosition);
					// Returning true consumes the long press, so no click follows it.
					return true;
				}
			}
			return false;
		}
	}

	private static class HeaderHolder extends RecyclerView.ViewHolder
	{
		final TextView text;

		HeaderHolder(View aView)
		{
			super(aView);
			final View aText = aView.findViewById(R.id.item_text);
			// Without an item_text TextView the layout's root view itself is cast, so the root
			// must then be a TextView.
			text = (TextView) (aText instanceof TextView ? aText : aView);
		}
	}

	private class AdHolder extends RecyclerView.ViewHolder
	{
		final FrameLayout container;

		AdHolder(FrameLayout aView)
		{
			super(aView);
			container = aView;
		}

		void bind(Item aItem)
		{
			final IAdDistributor aDistributor = getAdDistributor();
			// The ad view shown before is passed to the distributor, which may hand it back to be
			// shown again.
			final View aOld = container.getChildCount() > 0 ? container.getChildAt(0) : null;
			container.removeAllViews();
			// Without a distributor or an ad the container stays empty.
			View aAd = aDistributor != null ? aDistributor.getAdView(getAdType(), aItem.adPosition, true, aPageHint, aOld) : null;
			if (aAd != null)
			{
				// an ad view moves from the row it was shown in before
				final ViewParent aParent = aAd.getParent();
				if (aParent instanceof ViewGroup)
					((ViewGroup) aParent).removeView(aAd);
				container.addView(aAd);
				container.setMinimumHeight(0);
			}
		}
	}

	// ========================================================================
	//      decoration

	/**
	 * Thin dividers below the rows and a gap between the two columns.
	 */
	public static class ItemDecoration extends RecyclerView.ItemDecoration
	{
		private final Paint aPaint = new Paint();
		private final Rect aBounds = new Rect();

		public ItemDecoration()
		{
			aPaint.setColor(0x1f000000);
		}

		private static int getSize(View aView)
		{
			// One density-independent pixel rounded, but never below 1 pixel. Example: density
			// 2.625 gives 3 pixels, 0.75 gives 1.
			return Math.max(1, Math.round(aView.getResources().getDisplayMetrics().density));
		}

		@Override
		public void getItemOffsets(@NonNull Rect aOutRect, @NonNull View aView, @NonNull RecyclerView aParent, @NonNull RecyclerView.State aState)
		{
			final int aSize = getSize(aView);
			// Each item gets room below it for the divider drawn in onDraw.
			aOutRect.set(0, 0, 0, aSize);

			final ViewGroup.LayoutParams aParams = aView.getLayoutParams();
			if (aParams instanceof GridLayoutManager.LayoutParams)
			{
				final GridLayoutManager.LayoutParams aGridParams = (GridLayoutManager.LayoutParams) aParams;
				// Only half-width items get the column gap: the left one on its right side, the
				// right one on its left, for a gap of twice the divider size.
				if (aGridParams.getSpanSize() == 1)
				{
					// half a gap on each side of the middle
					if (aGridParams.getSpanIndex() == 0)
						aOutRect.right = aSize;
					else
						aOutRect.left = aSize;
				}
			}
		}

		@Override
		public void onDraw(@NonNull Canvas aCanvas, @NonNull RecyclerView aParent, @NonNull RecyclerView.State aState)
		{
			for (int i = 0, n = aParent.getChildCount(); i < n; i++)
			{
				final View aChild = aParent.getChildAt(i);
				final int aSize = getSize(aChild);
				aParent.getDecoratedBoundsWithMargins(aChild, aBounds);
				// Adding the translation lets the divider follow rows while they are being moved
				// by an animation.
				final int aBottom = aBounds.bottom + Math.round(aChild.getTranslationY());
				aCanvas.drawRect(aBounds.left, aBottom - aSize, aBounds.right, aBottom, aPaint);
			}
		}
	}
}
