/*
 * Shows four fixed pages of broadcast lists, each in its own RecyclerView: current time, 20:15,
 * 22:00 and a caller-chosen time. setData stores genre, time and channel list and triggers a
 * rebuild. getView then loads and listens to a BroadcastDataNG for each page's start time. Without
 * a genre filter, a drag on one page is replayed on every other page once scrolling goes idle,
 * using aActiveScroller, aScrollY and aScrollYSet as shared state. Each ViewHolder reacts to data
 * callbacks by toggling the empty-state views, and carries out the posted scrolls.
 */
package de.evlator.tvdigital.model;

import android.app.Activity;
import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.lorvanix.base.ui.BroadcastListRecyclerAdapter;
import de.lorvanix.base.ui.IScrollController;
import de.lorvanix.tvdigital.R;
import de.evlator.gong.model.session.WatchItemManager;
import de.evlator.gong.model.RememberType;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.IBroadcastDataNGListener;
import de.evlator.gong.model.broadcast.TimeUtil;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.gong.ui.OnBroadcastClickListener;
import de.evlator.tvdigital.app.AbstractPhoneKlackActivity;

import java.util.Arrays;
import java.util.Calendar;

public class ProgramPagerAdapterNG extends BaseAdapter {

    private final Activity aActivity;
    private final AdapterView<Adapter> aAdapterView;

    /**
     * Start time for page 3, in epoch seconds like the System.currentTimeMillis() / 1000 used for
     * the other pages in getView.
     */
    private int aTime;
    /**
     * Genre filter. 0 means none: pages list current/next broadcasts and scrolling is synced. Any
     * other value loads genre listings in one column and turns syncing off.
     */
    private int aGenreId = 0;
    /**
     * Channel IDs for every page. It stays null until setData runs, or until getView falls back to
     * channel group 0.
     */
    private int[] aChannels = null;

    /**
     * The page whose drag started first since the last idle state. Only its deltas are summed, and
     * only its idle event spreads the offset to the other pages.
     */
    private RecyclerView aActiveScroller = null;

    /**
     * Running vertical offset of the active page, summed from onScrolled deltas and never below 0.
     */
    private int aScrollY = 0;

    /**
     * Offset last applied to all pages. New pages start here, and aScrollY minus this value is the
     * distance of the last gesture.
     */
    private int aScrollYSet = 0;

    /**
     * Page lists keyed by position, used for scroll syncing, scrollToTop and onPageChanged.
     */
    private final SparseArray<RecyclerView> aRecyclerViews = new SparseArray<>();

    public ProgramPagerAdapterNG(Activity aActivity, AdapterView<Adapter> aAdapterView)
    {
        super();

        this.aActivity = aActivity;
        this.aAdapterView = aAdapterView;
    }

    /**
     * A changed time or genre always refreshes the pages. Otherwise pages refresh only when the
     * channel group now holds different IDs.
     */
    public void setData(Context context, int genreId, int channelgroup, int time)
    {
        if (aTime != time || aGenreId != genreId)
        {
            aTime = time;
            aGenreId = genreId;

            aChannels = AbstractSession.getInstance().getCurrentChannelGroup(channelgroup).getChannels();
        }
        else
        {
            int[] channels = AbstractSession.getInstance().getCurrentChannelGroup(channelgroup).getChannels();

            // Arrays.equals compares element by element, so a new array such as {1, 2} against a
            // stored {1, 2} skips the refresh.
            if (Arrays.equals(aChannels, channels)) return;

            aChannels = channels;
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Page 0 starts at now, page 1 at 20:15, page 2 at 22:00 and page 3 at aTime, as set in
        // getView.
        return 4;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Context context = parent.getContext();

        View v;
        ViewHolder viewHolder;

        if (convertView == null) {
            v = LayoutInflater.from(context).inflate(R.layout.program_page_ng, parent, false);

            viewHolder = new ViewHolder();

            v.setTag(viewHolder);

            viewHolder.root = v;

            viewHolder.recyclerView = (RecyclerView) v.findViewById(R.id.recyclerView);
            viewHolder.recyclerView.setTag(viewHolder);
            viewHolder.recyclerView.setItemViewCacheSize(0);
            viewHolder.recyclerView.setHasFixedSize(true);
            viewHolder.recyclerView.setItemAnimator(null);
            viewHolder.recyclerView.addItemDecoration(new BroadcastListRecyclerAdapter.ItemDecoration());
            viewHolder.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // While a genre filter is active, offsets are not tracked at all.
                    if (aGenreId != 0) return;

                    if (aActiveScroller == recyclerView) {
                        aScrollY = Math.max(0, aScrollY + dy);
                    }
                }

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);

                    // Clears the shared offsets so that no stale offset is applied once the filter
                    // goes back to 0.
                    if (aGenreId != 0) {
                        aScrollYSet = 0;
                        aScrollY = 0;

                        return;
                    }

                    switch (newState) {
                        case RecyclerView.SCROLL_STATE_IDLE:
                            // sync all other pages to the scroll position of the page the user dragged
                            if (aActiveScroller == recyclerView) {
                                // Example: aScrollYSet 300 and a drag ending at 800 give dy 500,
                                // and the other pages get target 800. scrollRecyclerView uses dy
                                // only to test for -1.
                                int dy = aScrollY - aScrollYSet;

                                for (int i = 0, l = aRecyclerViews.size(); i < l; i++) {
                                    RecyclerView recyclerView2 = aRecyclerViews.valueAt(i);

                                    if (recyclerView2 != null && recyclerView2.getTag() instanceof ViewHolder) {
                                        // The dragged page is already at aScrollY, so only its
                                        // holder's record is updated.
                                        if (recyclerView2 != recyclerView) {
                                            ((ViewHolder) recyclerView2.getTag()).scrollRecyclerView(aScrollY, dy);
                                        } else {
                                            ((ViewHolder) recyclerView2.getTag()).aScrollY = aScrollY;
                                        }
                                    }
                                }

                                aScrollYSet = aScrollY;
                                aActiveScroller = null;
                            }

                            break;

                        case RecyclerView.SCROLL_STATE_DRAGGING:
                            // The first page dragged wins. Drags on other pages are ignored until
                            // it goes idle.
                            if (aActiveScroller == null) {
                                aActiveScroller = recyclerView;
                            }

                            break;
                    }
                }
            });

            viewHolder.recyclerAdapter = new BroadcastListRecyclerAdapter(aActivity, 1);
            viewHolder.recyclerAdapter.setSingleColumn(context.getResources().getBoolean(de.lorvanix.base.R.bool.bc_list_singleColumn) || aGenreId != 0);
            viewHolder.recyclerAdapter.setParentAdapterView(aAdapterView);
            viewHolder.recyclerAdapter.setUseParentAdapterView(true);
            viewHolder.recyclerAdapter.setUnderstitialAdContainer((ViewGroup) v.findViewById(de.lorvanix.base.R.id.ad_container_understitial));
            viewHolder.recyclerAdapter.setOnBroadcastClickListener(new OnBroadcastClickListener() {

                @Override
                public boolean onBroadcastLongClicked(long id, BroadcastDataNG dataNG, View v)
                {
                    BroadcastNG broadcast = BroadcastFactoryNG.findBroadcastFast(id);

                    if (broadcast != null)
                    {
                        // Cascade: a remembered broadcast is set to DontRemember. One starting at
                        // least 300 after TimeUtil.getTimeInt() gets the earlier reminder. One
                        // starting later but within 300 gets the at-begin reminder. Example: now
                        // 1000, start 1200 gives 1300 > 1200, then 1000 <= 1200, so at-begin. An
                        // already started broadcast gets nothing.
                        if (WatchItemManager.has(id))
                        {
                            WatchItemManager.setWatchItem(de.evlator.gong.app.AbstractApplication.getSession(context), broadcast, RememberType.DontRemember);
                        }
                        else if (TimeUtil.getTimeInt() + 300 <= broadcast.time)
                        {
                            WatchItemManager.setWatchItem(de.evlator.gong.app.AbstractApplication.getSession(context), broadcast, RememberType.RememberWithNotification5MinutesBeforeBegin);
                        }
                        else if (TimeUtil.getTimeInt() <= broadcast.time)
                        {
                            WatchItemManager.setWatchItem(de.evlator.gong.app.AbstractApplication.getSession(context), broadcast, RememberType.RememberWithNotificationAtBegin);
                        }

                        // The long click is consumed whenever the broadcast is found, even if no
                        // watch item was set.
                        return true;
                    }

                    return false;
                }

                @Override
                public boolean onBroadcastClicked(long id, BroadcastDataNG dataNG, View v)
                {
                    // Details open only when the page's context is an AbstractPhoneKlackActivity.
                    // Otherwise the click is reported as not handled.
                    if (context instanceof AbstractPhoneKlackActivity)
                    {
                        return ((AbstractPhoneKlackActivity)context).onShowDetails(id, -1, null, dataNG);
                    }

                    return false;
                }
            });

            // A freshly built page starts at the offset the other pages share.
            viewHolder.recyclerAdapter.markInitialScroll(aScrollYSet);

            viewHolder.recyclerView.setAdapter(viewHolder.recyclerAdapter);
        } else {
            v = convertView;
            viewHolder = (ViewHolder) v.getTag();

            // A recycled page is realigned to the shared offset. Passing -1 lets a page sitting at
            // the top scroll by the full offset.
            viewHolder.scrollRecyclerView(aScrollYSet, -1);
        }

        // SparseArray.append falls back to put for a key that is not the largest, so a view for an
        // existing position replaces the old entry.
        aRecyclerViews.append(position, viewHolder.recyclerView);

        viewHolder.recyclerAdapter.setPageHint(position);

        viewHolder.position = position;

        BroadcastDataNG dataNG = viewHolder.recyclerAdapter.getData();

        // Only page 3 uses the chosen time. Pages 0 to 2 are based on the current time.
        int time = position == 3 ? aTime : (int) (System.currentTimeMillis() / 1000);
        int date;

        if (aChannels == null) {
            aChannels = AbstractSession.getInstance().getCurrentChannelGroup(0).getChannels();
        }

        // Pages 1 and 2 set hour and minute on the same local day. The seconds of the current time
        // remain in the result.
        if (position == 1) {
            Calendar calendar = BroadcastFactoryNG.getLocalCalendar();

            calendar.setTimeInMillis(1000L * time);
            calendar.set(Calendar.HOUR_OF_DAY, 20);
            calendar.set(Calendar.MINUTE, 15);

            date = (int)(calendar.getTimeInMillis() / 1000L);
        } else if (position == 2) {
            Calendar calendar = BroadcastFactoryNG.getLocalCalendar();

            calendar.setTimeInMillis(1000L * time);
            calendar.set(Calendar.HOUR_OF_DAY, 22);
            calendar.set(Calendar.MINUTE, 0);

            date = (int)(calendar.getTimeInMillis() / 1000L);
        } else {
            date = time;
        }

        // Truncation drops leftover seconds, e.g. 1000000 - 40 = 999960, before the value is
        // converted from local to remote time.
        date = BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote(date - date % 60);

        if (dataNG != null) {
            // Any change of start, genre or channels forces a reload. Removing the listener stops
            // the old data from updating this page.
            if (dataNG.date != date || dataNG.genre != aGenreId || !Arrays.equals(dataNG.inChannelIds, aChannels)) {

                dataNG.removeListener(viewHolder);

                dataNG = null;
            }
        }

        // Page 3 loads only when its mapped date is non-zero. Otherwise it stays without data, and
        // updateEmpty blanks its message.
        if (dataNG == null && (position < 3 || date != 0)) {

            if (aGenreId != 0) {
                dataNG = BroadcastDataNG.obtainProgramByGenre(date, false, true, aGenreId, aChannels);
            } else {
                dataNG = BroadcastDataNG.obtainCurrentNext(date, false, aChannels);
            }

            if (dataNG != null) {
                dataNG.addListener(viewHolder);
            }
        }

        viewHolder.recyclerAdapter.setData(dataNG);

        // Runs on every getView, including when the existing data was kept.
        BroadcastFactoryNG.enqueue(dataNG);

        viewHolder.updateEmpty();

        return v;
    }

    /**
     * Resets the shared offsets first. Each holder then scrolls up in a posted task, so the pages
     * move after this returns.
     */
    public void scrollToTop()
    {
        aScrollY = 0;
        aScrollYSet = 0;

        for (int i = 0, l = aRecyclerViews.size(); i < l; i++)
        {
            RecyclerView recyclerView2 = aRecyclerViews.valueAt(i);

            if (recyclerView2 != null && recyclerView2.getTag() instanceof ViewHolder)
            {
                ((ViewHolder) recyclerView2.getTag()).scrollToTop();
            }
        }

        aActiveScroller = null;
    }

    public void onPageChanged(int previous, int current) {
        // NO_POSITION (-1) as previous means no earlier page, so nothing is swiped out.
        if (aRecyclerViews.size() > 0 && RecyclerView.NO_POSITION != previous) {

            RecyclerView recyclerView = aRecyclerViews.get(previous);

            if (recyclerView != null) {

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter instanceof BroadcastListRecyclerAdapter) {
                    ((BroadcastListRecyclerAdapter) adapter).doSwipeOutForView(recyclerView);
                }
            }

        }
    }

    /**
     * Per-page state, stored as tag on both the root and its RecyclerView. It receives data
     * callbacks for the page's BroadcastDataNG and runs the scroll requests that the scroll
     * listener and scrollToTop send it.
     */
    public class ViewHolder implements IBroadcastDataNGListener, IScrollController {

        BroadcastListRecyclerAdapter recyclerAdapter;

        RecyclerView recyclerView;

        View root;

        int position;

        /**
         * Offset this page last scrolled to, used to turn an absolute target into a scrollBy
         * distance.
         */
        int aScrollY;

        @Override
        public void onBroadcastDataStart(BroadcastDataNG dataNG) {

        }

        @Override
        public void onBroadcastDataFailed(BroadcastDataNG dataNG, String msg, int http) {
            // Failed and finished loads both re-evaluate whether the page shows the list or its
            // empty state.
            updateEmpty();
        }

        @Override
        public void onBroadcastDataDone(BroadcastDataNG dataNG) {
            updateEmpty();
        }

        @Override
        public void onBroadcastDataUpdate(BroadcastDataNG dataNG) {

        }

        /**
         * One column applies when the resource requests it or when a genre filter is active, the
         * same rule getView applies at creation.
         */
        public void setColumnsByGenreId(int genreId)
        {
            if (recyclerAdapter != null && root != null)
            {
                recyclerAdapter.setSingleColumn(root.getResources().getBoolean(de.lorvanix.base.R.bool.bc_list_singleColumn) || genreId != 0);
            }
        }

        private void updateEmpty()
        {
            BroadcastDataNG data = recyclerAdapter.getData();

            // The list stays visible while data is loading or has at least one row. Null data, or
            // a finished load with no rows, shows the watermark and the no-result view.
            if (data != null && (data.isLoading() || (data.rows != null && data.rows.length != 0)))
            {
                View watermark = root.findViewById(R.id.watermark);

                if (watermark != null) watermark.setVisibility(View.GONE);

                View v = root.findViewById(R.id.subframe_no_result);

                if (v != null)
                {
                    v.setVisibility(View.GONE);
                }

                recyclerView.setVisibility(View.VISIBLE);
            }
            else
            {
                View watermark = root.findViewById(R.id.watermark);

                if (watermark != null) watermark.setVisibility(View.VISIBLE);

                View v = root.findViewById(R.id.subframe_no_result);

                if (v != null)
                {
                    if (v instanceof TextView)
                    {
                        // Page 3 without data shows an empty message. Otherwise the text depends
                        // on whether a genre filter is active.
                        if (position == 3 && data == null)
                        {
                            ((TextView) v).setText(null);
                        }
                        else if (ProgramPagerAdapterNG.this.aGenreId != 0)
                        {
                            ((TextView) v).setText("Für das Genre wurden keine passenden Sendungen in der aktuellen Senderkategorie gefunden.");
                        }
                        else
                        {
                            ((TextView) v).setText("Für die aktuelle Senderkategorie wurden keine passenden Sendungen gefunden.");
                        }
                    }

                    v.setVisibility(View.VISIBLE);
                }

                recyclerView.setVisibility(View.GONE);
            }
        }

        @Override
        public void scrollRecyclerView(int y, int dy)
        {
            // With a genre filter the page does not sync, and its record is reset to 0.
            if (ProgramPagerAdapterNG.this.aGenreId != 0)
            {
                aScrollY = 0;
                return;
            }

            if (recyclerView != null) {
                int dy2 = recyclerView.computeVerticalScrollOffset();

                // Example: dy -1 on a list at offset 0 scrolls the full target, e.g. 600.
                // Otherwise it moves by the target minus the recorded offset, e.g. 600 - 200 =
                // 400.
                final int dy3 = dy == -1 && dy2 == 0 ? y : y - aScrollY;

                // The scroll runs later on the view's message queue, and aScrollY is updated only
                // then.
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        recyclerView.scrollBy(0, dy3);

                        aScrollY = y;
                    }
                });
            }

        }

        @Override
        public void scrollToTop()
        {
            if (recyclerView != null)
            {
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Scrolls up by the larger of the measured and recorded offsets plus 20,
                        // e.g. offset 350 and record 400 give scrollBy(0, -420). stopScroll first
                        // halts any fling.
                        int dy = Math.max(recyclerView.computeVerticalScrollOffset(), aScrollY) + 20;

                        recyclerView.stopScroll();
                        recyclerView.scrollBy(0, -dy);

                        aScrollY = 0;
                    }
                });
            }
        }
    }
}
