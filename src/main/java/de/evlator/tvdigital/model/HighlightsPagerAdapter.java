/*
 * Shows three pages of highlight broadcasts, one per day starting today, each in a
 * ProgramBroadcastView. Each bind computes that day's key time and reuses the view's current data
 * when its date matches. Otherwise it detaches the view's holder as a listener, obtains fresh data
 * and scrolls to the current time. The holder listens for failure or completion and switches
 * between the raster and a no-result message. A list of changed broadcast ids is shared with every
 * raster and replaced through setChangedBCIds.
 */
package de.evlator.tvdigital.model;

import androidx.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.lorvanix.tvdigital.R;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.IBroadcastDataNGListener;
import de.evlator.tvdigital.ui.ProgramBroadcastView;

import java.util.ArrayList;
import java.util.Calendar;

public class HighlightsPagerAdapter extends BaseAdapter {
    /**
     * The same list reference is handed to every raster on bind, so replacing it needs a refresh
     * to reach existing pages.
     */
    private ArrayList<Long> aNeedBuildLayoutBCIds = new ArrayList<Long>();

    @Override
    public int getCount() {
        return 3;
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
    public View getView(int position, View convertView, ViewGroup parent) {

        final ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.program_page, parent, false);
            convertView.setTag(viewHolder = new ViewHolder());
            viewHolder.root = convertView;
            viewHolder.raster = (ProgramBroadcastView) convertView.findViewById(R.id.rasterBroadcastView);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        BroadcastDataNG broadcastData = viewHolder.raster.getData();
        int mDateSeconds = (int) (System.currentTimeMillis() / 1000L);
        boolean doScrolling = false;
        Calendar mCalendar = BroadcastFactoryNG.getLocalCalendar();
        mCalendar.setTimeInMillis(mDateSeconds * 1000L);
        // Hour and minute are set, but seconds remain from the current time and are stripped by
        // the modulo below. Example: position 1 at 23:10:42 gives 05:30 of the next day.
        mCalendar.set(Calendar.HOUR_OF_DAY, 5);
        mCalendar.set(Calendar.MINUTE, 30);
        mCalendar.add(Calendar.DAY_OF_YEAR, position);
        mDateSeconds = (int) (mCalendar.getTimeInMillis() / 1000L);
        mDateSeconds = BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote(mDateSeconds - (mDateSeconds % 60));
        // A mismatched date means the view was recycled for another day; removing the listener
        // keeps old data from updating this page.
        if (broadcastData != null && broadcastData.date != mDateSeconds) {
            broadcastData.removeListener(viewHolder);
            broadcastData = null;
        }
        if (broadcastData == null) {
            // obtainHighlights may return null, which is handled as empty by updateEmpty.
            // doScrolling is set only for new data, so rebinding the same day keeps the user's
            // scroll position.
            broadcastData = BroadcastDataNG.obtainHighlights(mDateSeconds);
            if (broadcastData != null) broadcastData.addListener(viewHolder);
            doScrolling = true;
        }
        viewHolder.raster.aNeedBuildLayoutBCIds = aNeedBuildLayoutBCIds;
        viewHolder.raster.setData(broadcastData);
        if (doScrolling)
            viewHolder.raster.scrollToTime((int) (System.currentTimeMillis() / 1000), false);
        // Called on every bind, including when the existing data is reused.
        BroadcastFactoryNG.enqueue(broadcastData);
        viewHolder.updateEmpty();

        return convertView;
    }

    /**
     * Returns true when nothing changed and false after it triggered a refresh. Null and empty
     * both mean clearing, and the lists are compared element by element. A non-empty list is
     * stored by reference, not copied.
     */
    public boolean setChangedBCIds(@Nullable ArrayList<Long> changedBCIds) {
        if (changedBCIds == null || changedBCIds.size() == 0) {
            if (aNeedBuildLayoutBCIds.size() != 0) {
                aNeedBuildLayoutBCIds.clear();
                notifyDataSetChanged();
                return false;
            }
            return true;

        }
        if (!aNeedBuildLayoutBCIds.equals(changedBCIds)) {
            aNeedBuildLayoutBCIds = changedBCIds;
            notifyDataSetChanged();
            return false;
        }
        return true;
    }

    private class ViewHolder implements IBroadcastDataNGListener {
        ProgramBroadcastView raster;
        View root;

        /**
         * Start and update events are ignored; only failure and completion change the empty state.
         */
        @Override
        public void onBroadcastDataStart(BroadcastDataNG _data) {

        }

        @Override
        public void onBroadcastDataUpdate(BroadcastDataNG _data) {

        }

        @Override
        public void onBroadcastDataFailed(BroadcastDataNG _data, String error, int networkResponse) {
            updateEmpty();
        }

        @Override
        public void onBroadcastDataDone(BroadcastDataNG _data) {
            updateEmpty();
        }

        /**
         * Shows the watermark and no-result text when there is no data, or when loading has ended
         * with null or zero rows. Example: finished loading with zero rows hides the raster.
         * Otherwise the raster is shown and both placeholders are hidden.
         */
        private void updateEmpty() {
            BroadcastDataNG broadcastData = raster.getData();
            if (broadcastData == null ||
                    !(broadcastData.isLoading() || broadcastData.rows != null && broadcastData.rows.length != 0)) {
                View view = root.findViewById(R.id.watermark);
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                view = root.findViewById(R.id.subframe_no_result);
                if (view != null) {
                    if (view instanceof TextView)
                        ((TextView) view).setText("Für den Tag wurden leider keine passenden Sendungen gefunden.");
                    view.setVisibility(View.VISIBLE);
                }
                raster.setVisibility(View.GONE);
            } else {
                View view = root.findViewById(R.id.watermark);
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                view = root.findViewById(R.id.subframe_no_result);
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                raster.setVisibility(View.VISIBLE);
            }
        }
    }
}
