/*
 * Builds a date-and-time picker from three wheels: a day wheel of 17 dates around the creation
 * day, an hour wheel from 00 to 23 and a quarter-hour minute wheel. The selected time is derived
 * from the wheel positions relative to aTimeIn, the creation instant, and setSelectedTimeInMillis
 * maps a time back onto those positions. aTimeOut is -1 while the wheels are live and holds the
 * submitted value after submit is pressed. Submit and cancel report through
 * OnDateTimePickedListener, and the previous and next buttons step the day wheel and hide at its
 * ends.
 */
package de.evlator.tvdigital.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.androidqa.IOnScrollChangeListener;
import com.androidqa.IWheelView;
import com.androidqa.OnWheelClickedListener;
import com.androidqa.WheelView;

import de.lorvanix.base.R;
import de.evlator.ui.FrameLayout;
import de.evlator.util.CalendarUtil;

import java.util.Calendar;

public class DateTimePickerViewNG extends FrameLayout {
	// The wheels start at the creation time (the end of the constructor sets them from here).
	private long aTimeOut = System.currentTimeMillis();

	/**
	 * Creation instant. Day index 3 is this day, and every other index is a day offset from it.
	 */
	private long aTimeIn;

	private OnDateTimePickedListener aOnDateTimePickedListener;

	public DateTimePickerViewNG(final Context pContext) {
		this(pContext, null);
	}

	public DateTimePickerViewNG(final Context pContext, final AttributeSet pAttributes) {
		this(pContext, pAttributes, 0);
	}

	public DateTimePickerViewNG(final Context pContext, final AttributeSet pAttributes, final int pStyle) {
		super(pContext, pAttributes, pStyle);

		aTimeIn = System.currentTimeMillis();

		inflate(getContext(), R.layout.popup_datetimepicker, this);

		// three days back from today, today at index 3
		final CharSequence[] lDates = new CharSequence[17];
		lDates[3] = "Heute";
		final Calendar lCal = Calendar.getInstance();
		lCal.setTimeInMillis(aTimeIn);
		lCal.add(Calendar.DAY_OF_YEAR, -3);
		// Entry i is the day that lies i−3 days from the creation day, so the 17 entries run from
		// three days back to thirteen days ahead. Each day is passed as whole seconds
		// (milliseconds / 1000).
		for (int i = 0; i < lDates.length; i++) {
			lDates[i] = CalendarUtil.formatDaySelection(getContext(), (int)(lCal.getTimeInMillis() / 1000), null);
			lCal.add(Calendar.DAY_OF_YEAR, 1);
		}

		final View.OnClickListener lSubmitClickListener = new View.OnClickListener() {
			@Override
			public void onClick(final View pView) {
				// Freezes the wheel result in aTimeOut, so later getSelectedTimeInMillis calls
				// return it until setSelectedTimeInMillis resets it to -1.
				aTimeOut = getSelectedTimeInMillis();
				if (aOnDateTimePickedListener != null) {
					aOnDateTimePickedListener.onDateTimePicked(DateTimePickerViewNG.this, aTimeOut);
				}
			}
		};

		final View lShadowRight = findViewById(de.lorvanix.tvdigital.R.id.date_shadow_right);
		final View lNext = findViewById(R.id.date_next);
		final View lPrev = findViewById(R.id.date_prev);
		// At scroll offset 0 the previous button is hidden, and at the maximum offset the next
		// button and the right shadow are hidden.
		final IOnScrollChangeListener lScrollChangeListener = new IOnScrollChangeListener() {
			@Override
			public void onScrollChanged(final View pView, final int pScrollX, final int pScrollY, final int pMaxX, final int pMaxY) {
				if (lPrev != null) {
					lPrev.setVisibility(pScrollX == 0 ? View.GONE : View.VISIBLE);
				}
				if (lShadowRight != null) {
					lShadowRight.setVisibility(pScrollX == pMaxX ? View.GONE : View.VISIBLE);
				}
				if (lNext != null) {
					lNext.setVisibility(pScrollX == pMaxX ? View.GONE : View.VISIBLE);
				}
			}
		};

		final IWheelView lDate = getWheel(R.id.date);
		lDate.setViewAdapter(new ArrayWheelAdapter<CharSequence>(R.layout.item_datetime_date, lDates));
		// All 17 day entries count as visible items at once.
		lDate.setVisibleItems(lDate.getViewAdapter().getItemsCount());
		lDate.setOnScrollChangeListener(lScrollChangeListener);
		setWheelValue(R.id.date, 3);

		final IWheelView lHour = getWheel(R.id.hour);
		lHour.setViewAdapter(new NumericWheelAdapter(R.layout.item_datetime_time, 00, 23, "%02d"));
		lHour.setVisibleItems(2);
		// Tapping an hour item animates the wheel to that item.
		lHour.addClickingListener(new OnWheelClickedListener() {
			@Override
			public void onItemClicked(final WheelView pWheel, final int pItem) {
				pWheel.setCurrentItem(pItem, true);
			}
		});
		// Minute index i stands for i*15 minutes, and getWheelValue turns it back into 0, 15, 30
		// or 45.
		final CharSequence[] lHourValues = {"00", "15", "30", "45"};
		final IWheelView lMinute = getWheel(R.id.minute);
		lMinute.setViewAdapter(new ArrayWheelAdapter<CharSequence>(R.layout.item_datetime_time, lHourValues));
		lMinute.setVisibleItems(2);
		lMinute.addClickingListener(new OnWheelClickedListener() {
			@Override
			public void onItemClicked(final WheelView pWheel, final int pItem) {
				pWheel.setCurrentItem(pItem, true);
			}
		});

		final View lSubmit = findViewById(R.id.submit);
		if (lSubmit != null) {
			lSubmit.setOnClickListener(lSubmitClickListener);
		}
		final View lCancel = findViewById(R.id.cancel);
		if (lCancel != null) {
			lCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View pView) {
					if (aOnDateTimePickedListener != null) {
						aOnDateTimePickedListener.onDateTimeCancelled();
					}
				}
			});
		}

		if (lPrev != null) {
			lPrev.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View pView) {
					final IWheelView lDate = getWheel(R.id.date);
					if (lDate != null) {
						final int lIndex = lDate.getCurrentItem();
						if (lIndex > 0) {
							lDate.setCurrentItem(lIndex - 1);
						}
					}
				}
			});
			// Stays hidden until the scroll listener sees a nonzero offset.
			lPrev.setVisibility(View.GONE);
		}

		if (lNext != null) {
			lNext.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View pView) {
					final IWheelView lDate = getWheel(R.id.date);
					if (lDate != null) {
						final int lIndex = lDate.getCurrentItem() + 1;
						// Stops at the last day so the index stays below the item count.
						if (lIndex < lDate.getItemCount()) {
							lDate.setCurrentItem(lIndex);
						}
					}
				}
			});
		}

		// This call also resets aTimeOut to -1, so every read after construction comes from the
		// wheels.
		if (aTimeOut != -1) {
			setSelectedTimeInMillis(aTimeOut);
		}
	}

	// ===========================================================
	// Methods
	// ===========================================================

	private IWheelView getWheel(final int pResourceId) {
		return (IWheelView)findViewById(pResourceId);
	}

	/**
	 * Returns the raw wheel index, except for the minute wheel, whose index 0 to 3 is mapped to
	 * its minute value. Any other minute index falls back to 0.
	 */
	private int getWheelValue(final int pResourceId) {
		final int lIndex = getWheel(pResourceId).getCurrentItem();
		if (pResourceId == R.id.minute) {
			switch (lIndex) {
				default:
				case 0:
					return 00;
				case 1:
					return 15;
				case 2:
					return 30;
				case 3:
					return 45;
			}
		} else {
			return lIndex;
		}
	}

	private void setWheelValue(final int pResourceId, final int pIndex) {
		getWheel(pResourceId).setCurrentItem(pIndex);
	}

	// ===========================================================
	// Getter & Setter
	// ===========================================================

	public long getSelectedTimeInMillis() {
		if (aTimeOut != -1) {
			return aTimeOut;
		}

		// Starts from aTimeIn, adds the day offset, then sets hour and minute. Example: day index
		// 4, hour index 20 and minute index 2 give the day after creation at 20:30:00.000.
		final Calendar lCal = Calendar.getInstance();
		lCal.setTimeInMillis(aTimeIn);
		lCal.set(Calendar.SECOND, 0);
		lCal.set(Calendar.MILLISECOND, 0);
		lCal.add(Calendar.DAY_OF_YEAR, getWheelValue(R.id.date) - 3);
		lCal.set(Calendar.HOUR_OF_DAY, getWheelValue(R.id.hour));
		lCal.set(Calendar.MINUTE, getWheelValue(R.id.minute));

		return lCal.getTimeInMillis();
	}

	public void setSelectedTimeInMillis(final long pTimeInMillis) {
		final Calendar lCal = Calendar.getInstance();
		lCal.setTimeInMillis(pTimeInMillis);
		// Minutes are floored to the quarter hour: 37 gives index 2, shown as 30.
		setWheelValue(R.id.hour, lCal.get(Calendar.HOUR_OF_DAY));
		setWheelValue(R.id.minute, lCal.get(Calendar.MINUTE) / 15);

		// Both times are cut to local midnight so the day difference ignores the time of day.
		lCal.set(Calendar.MILLISECOND, 0);
		lCal.set(Calendar.SECOND, 0);
		lCal.set(Calendar.HOUR, 0);
		lCal.set(Calendar.HOUR_OF_DAY, 0);
		lCal.set(Calendar.MINUTE, 0);
		final long lTimeOut = lCal.getTimeInMillis();
		lCal.setTimeInMillis(aTimeIn);
		lCal.set(Calendar.MILLISECOND, 0);
		lCal.set(Calendar.SECOND, 0);
		lCal.set(Calendar.HOUR, 0);
		lCal.set(Calendar.HOUR_OF_DAY, 0);
		lCal.set(Calendar.MINUTE, 0);
		final long lTimeIn = lCal.getTimeInMillis();
		// Rounding absorbs days of 23 or 25 hours around daylight-saving changes. A time two days
		// after creation gives index 5.
		setWheelValue(R.id.date, (int)Math.round((lTimeOut - lTimeIn) / 86400000.0) + 3);

		// Marks the wheels as the live source again.
		aTimeOut = -1;
	}

	public void setOnDateTimePickedListener(final OnDateTimePickedListener pOnDateTimePickedListener) {
		aOnDateTimePickedListener = pOnDateTimePickedListener;
	}

	// ===========================================================
	// Inner and Anonymous Classes
	// ===========================================================

	static public interface OnDateTimePickedListener {
		/**
		 * Called by submit with the frozen wheel time.
		 */
		public void onDateTimePicked(DateTimePickerViewNG pView, long pTimeInMillis);

		/**
		 * Called by the cancel button; no time is passed.
		 */
		public void onDateTimeCancelled();
	}

	private class NumericWheelAdapter extends com.androidqa.NumericWheelAdapter {
		/**
		 * Adds an item layout resource to the library's numeric adapter.
		 */
		public NumericWheelAdapter(final int pResource, final int pMin, final int pMax, final String pFormat) {
			super(pMin, pMax, pFormat);

			setItemResource(pResource);
		}
	}

	class ArrayWheelAdapter<T> extends com.androidqa.ArrayWheelAdapter<T> {
		/**
		 * Adds an item layout resource to the library's array adapter.
		 */
		public ArrayWheelAdapter(final int pResource, final T... pArray) {
			super(pArray);

			setItemResource(pResource);
		}
	}
}
