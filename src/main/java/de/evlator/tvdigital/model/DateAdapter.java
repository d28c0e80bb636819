/*
 * Builds a dropdown of 14 consecutive days starting today, one row per day. Rows 0 to 2 get fixed
 * German labels for today, tomorrow and the day after. Every later row shows a short weekday name
 * from a resource array, followed by day and month.
 */
package de.evlator.tvdigital.model;

import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.lorvanix.tvdigital.R;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.CalendarUtil;

import java.util.Calendar;

public class DateAdapter extends BaseAdapter {

	/**
	 * Leading space separates the weekday prefix from the date; "d.M." prints day and month
	 * without zero padding.
	 */
	public static final String FORMAT_DAY = " d.M.";

	@Override
	public int getCount() {
		return 14;
	}

	@Override
	public Object getItem(int position) {
		// The value is today plus position days, in epoch milliseconds and boxed as a Long; time
		// of day is the current time.
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_YEAR, position);
		return calendar.getTimeInMillis();
	}

	@Override
	public long getItemId(int position) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_YEAR, position);
		return calendar.getTimeInMillis();
	}

	@Override
	public View getView(int position, View inView, ViewGroup parent) {
		// A recycled row is reused as is; only its TextView text is replaced below.
		if (inView == null) {
			inView = View.inflate(parent.getContext(), R.layout.dropdownitem, null);
		}
		TextView tv = ViewUtil.findViewByClass(inView, TextView.class);
		if (position == 0)
			tv.setText("Heute");
		else if (position == 1)
			tv.setText("Morgen");
		else if (position == 2)
			tv.setText("Übermorgen");
		else {
			// Example: on a Monday, position 3 lands on Thursday, so the row reads the weekday's
			// short name plus " d.M." of that date.
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.DAY_OF_YEAR, position);
			tv.setText(parent.getContext().getResources()
					.getStringArray(de.lorvanix.base.R.array.dateDayShort)[CalendarUtil.getDayOfWeekStartingMonday(calendar.getTimeInMillis())]
						+ DateFormat.format(FORMAT_DAY, calendar));
		}
		return inView;
	}
}
