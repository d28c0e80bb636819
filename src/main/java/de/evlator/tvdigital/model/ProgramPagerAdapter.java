/*
 * Supplies four pages of broadcast grids. Pages 0 to 2 use the current time, page 1 moved to 20:15
 * and page 2 to 22:00 of that day, and page 3 uses the time from setData. Each page obtains
 * BroadcastDataNG for its time, genre and channels, either by genre or as current/next, and keeps
 * it while these match; its ViewHolder listens to switch between grid and empty message. setData
 * and setChangedBCIds change the shared state and call notifyDataSetChanged so pages rebuild.
 */
package de.evlator.tvdigital.model;

import android.content.Context;
import androidx.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.lorvanix.tvdigital.R;
import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.IBroadcastDataNGListener;
import de.evlator.tvdigital.ui.ProgramBroadcastView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class ProgramPagerAdapter extends BaseAdapter {

	/**
	 * 0 means no genre filter: pages then show current/next and scroll together.
	 */
	private short aGenreId = 0;

	/**
	 * Time in seconds for page 3.
	 */
	private int aTime;

	private int[] aChannels = null;

	/**
	 * Every raster view inflated so far, grown by one per new page view; used to reset scrolling
	 * and link scroll buddies.
	 */
	private ProgramBroadcastView[] aViews;
	private ArrayList<Long> aNeedBuildLayoutBCIds = new ArrayList<Long>();

	/**
	 * Returns early when time, genre and channel list are all unchanged; otherwise all pages
	 * scroll back to the top and rebuild.
	 */
	public void setData(final Context pContext, final short pGenreId, final short pChannelGroup, final int pTime) {
		if ((aTime != pTime) || (aGenreId != pGenreId)) {
			aTime = pTime;
			aGenreId = pGenreId;
			aChannels = AbstractApplication.getSession(pContext).getCurrentChannelGroup(pChannelGroup).getChannels();
		} else {
			final int[] theChannels = AbstractApplication.getSession(pContext).getCurrentChannelGroup(pChannelGroup)
					.getChannels();
			if (!Arrays.equals(aChannels, theChannels))
				aChannels = theChannels;
			else
				// keine neuen Daten
				return;
		}

		if (aViews != null)
			for (final ProgramBroadcastView v: aViews)
				if (v != null)
					v.scrollTo(0, 0);

		notifyDataSetChanged();
	}

	/**
	 * Returns true when nothing changed and no redraw was requested, false after storing the new
	 * list or clearing the old one. Null and empty count the same; a non-empty list is kept by
	 * reference.
	 */
	public boolean setChangedBCIds(@Nullable ArrayList<Long> BCIds) {
		if (BCIds == null || BCIds.size() == 0) {
			if (aNeedBuildLayoutBCIds.size() != 0) {
				aNeedBuildLayoutBCIds.clear();
				notifyDataSetChanged();
				return false;
			}
			return true;
		} else {
			if (!aNeedBuildLayoutBCIds.equals(BCIds)) {
				aNeedBuildLayoutBCIds = BCIds;
				notifyDataSetChanged();
				return false;
			}
			return true;
		}
	}

	@Override
	public int getCount() {
		return 4;
	}

	@Override
	public Object getItem(final int position) {
		return null;
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		ViewHolder theViewHolder;
		final View v;

		if (convertView == null) {
			v = LayoutInflater.from(parent.getContext()).inflate(R.layout.program_page, parent, false);

			theViewHolder = new ViewHolder();
			v.setTag(theViewHolder);

			theViewHolder.root = v;
			theViewHolder.raster = (ProgramBroadcastView) v.findViewById(R.id.rasterBroadcastView);

			if (aViews == null)
				(aViews = new ProgramBroadcastView[1])[0] = theViewHolder.raster;
			else {
				final ProgramBroadcastView[] theViews = new ProgramBroadcastView[aViews.length + 1];
				System.arraycopy(aViews, 0, theViews, 0, aViews.length);
				theViews[aViews.length] = theViewHolder.raster;
				aViews = theViews;
			}
		} else {
			v = convertView;
			theViewHolder = (ViewHolder) v.getTag();
		}

		theViewHolder.position = position;

		// Each pair, a view with itself included, is linked or unlinked, so without a genre all
		// pages scroll together.
		if (aGenreId != 0) {
			for (final ProgramBroadcastView view: aViews)
				for (final ProgramBroadcastView viewBuddy: aViews)
					view.removeScrollBuddy(viewBuddy);
		} else {
			for (final ProgramBroadcastView view: aViews)
				for (final ProgramBroadcastView viewBuddy: aViews)
					view.addScrollBuddy(viewBuddy);
		}

		BroadcastDataNG bcData = theViewHolder.raster.getData();

		int theTime;
		final Calendar theCal;

		if (position == 3)
			theTime = aTime;
		else
			theTime = (int) (System.currentTimeMillis() / 1000L);

		// Before any setData the default channel group 0 is used.
		if (aChannels == null)
			aChannels = AbstractApplication
					.getSession(parent.getContext())
					.getCurrentChannelGroup((short) 0).getChannels();

		if (position == 1) {
			theCal = BroadcastFactoryNG.getLocalCalendar();
			// Example: at 18:40:37 local time page 1 becomes 20:15:37 on the same day; the seconds
			// are removed below.
			theCal.setTimeInMillis(theTime * 1000L);
			theCal.set(Calendar.HOUR_OF_DAY, 20);
			theCal.set(Calendar.MINUTE, 15);
			theTime = (int) (theCal.getTimeInMillis() / 1000L);
		} else if (position == 2) {
			theCal = BroadcastFactoryNG.getLocalCalendar();
			theCal.setTimeInMillis(theTime * 1000L);
			theCal.set(Calendar.HOUR_OF_DAY, 22);
			theCal.set(Calendar.MINUTE, 0);
			theTime = (int) (theCal.getTimeInMillis() / 1000L);
		}

		// Rounds down to a full minute, e.g. 20:15:37 to 20:15:00, then maps the local time to the
		// remote one.
		theTime = BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote(theTime - theTime % 60);

		// Data obtained for another time, genre or channel list is dropped along with this
		// holder's listener.
		if ((bcData != null)
				&&((bcData.date != theTime)||(bcData.genre != aGenreId)||!Arrays.equals(bcData.inChannelIds, aChannels))) {
			bcData.removeListener(theViewHolder);
			bcData = null;
		}

		// Page 3 gets no data while its mapped time is 0; updateEmpty then shows an empty message.
		if ((bcData == null) && ((position < 3) || (theTime != 0))) {

			if (aGenreId != 0)
				bcData = BroadcastDataNG.obtainProgramByGenre(theTime, false, true, aGenreId, aChannels);
			else
				bcData = BroadcastDataNG.obtainCurrentNext(theTime, false, aChannels);

			if (bcData != null)
				bcData.addListener(theViewHolder);
		}

		// The raster shares the adapter's current list rather than a copy.
		theViewHolder.raster.aNeedBuildLayoutBCIds = aNeedBuildLayoutBCIds;
		theViewHolder.raster.setData(bcData);
		BroadcastFactoryNG.enqueue(bcData);

		theViewHolder.updateEmpty();

		return v;
	}

	private class ViewHolder implements IBroadcastDataNGListener {

		ProgramBroadcastView raster;

		int position;

		View root;

		@Override
		public void onBroadcastDataStart(final BroadcastDataNG pData) {
		}

		@Override
		public void onBroadcastDataFailed(final BroadcastDataNG pData, final String pCause, final int pNetworkResponse) {
			updateEmpty();
		}

		@Override
		public void onBroadcastDataUpdate(final BroadcastDataNG pData) {
		}

		@Override
		public void onBroadcastDataDone(final BroadcastDataNG pData) {
			updateEmpty();
		}

		/**
		 * Shows the grid while data is loading or has rows; otherwise it hides the grid and shows
		 * the watermark and a message chosen by genre, which is blank for page 3 without data.
		 */
		private void updateEmpty() {
			final BroadcastDataNG theData = raster.getData();

			if ((theData != null) && (theData.isLoading() || ((theData.rows != null) && (theData.rows.length != 0)))) {
				View v = root.findViewById(R.id.watermark);
				if (v != null)
					v.setVisibility(View.GONE);

				v = root.findViewById(R.id.subframe_no_result);
				if (v != null)
					v.setVisibility(View.GONE);

				raster.setVisibility(View.VISIBLE);
			} else {
				View v = root.findViewById(R.id.watermark);
				if (v != null)
					v.setVisibility(View.VISIBLE);

				v = root.findViewById(R.id.subframe_no_result);
				if (v != null) {
					if (v instanceof TextView) {
						if ((position == 3) && (theData == null))
							((TextView) v).setText(null);
						else if (aGenreId != 0)
							((TextView) v)
								.setText("Für das Genre wurden keine passenden Sendungen in der aktuellen Senderkategorie gefunden.");
						else
							((TextView) v)
								.setText("Für die aktuelle Senderkategorie wurden keine passenden Sendungen gefunden.");
					}
					v.setVisibility(View.VISIBLE);
				}

				raster.setVisibility(View.GONE);
			}
		}
	}
}
