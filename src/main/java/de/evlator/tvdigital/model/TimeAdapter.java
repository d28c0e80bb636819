/*
 * Dropdown adapter over a fixed list of eight Time values. Item ids are the enum ordinals, hence
 * stable, and getView sets the text only when the view's tag holds a different value. indexOf maps
 * a Time back to its position.
 */
package de.evlator.tvdigital.model;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.lorvanix.tvdigital.R;
import de.evlator.gong.model.Time;
import de.evlator.ui.util.ViewUtil;

public class TimeAdapter extends BaseAdapter {

	private static final Time[] values = new Time[] {Time.Now, Time.Soon, Time.PrimeTime, Time.NightTime,
		Time.Tomorrow, Time.DayAfterTomorrow, Time.Yesterday, Time.OtherDateTime};

	@Override
	public int getCount() {
		return values.length;
	}

	@Override
	public Time getItem(final int pPosition) {
		return values[pPosition];
	}

	@Override
	public long getItemId(final int pPosition) {
		return values[pPosition].ordinal();
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getView(final int pPosition, View pView, final ViewGroup pPrent) {
		if (pView == null)
			pView = View.inflate(pPrent.getContext(), R.layout.dropdownitem_time, null);

		final Time theTime = getItem(pPosition);

		// The tag remembers which Time the view shows, so an unchanged recycled view is not
		// updated.
		if (pView.getTag() != theTime) {
			final TextView tv = ViewUtil.findViewByClass(pView, TextView.class);
			tv.setText(theTime.toString());

			pView.setTag(theTime);
		}

		return pView;
	}

	public static int indexOf(final Time pTime) {
		for (int i = 0; i < values.length; ++i)
			if (values[i] == pTime)
				return i;
		// -1 when the value is not in the list, e.g. for null.
		return -1;
	}
}
