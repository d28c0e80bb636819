/*
 * Combines a genre list and a date wheel in one view. The wheel holds 17 days, from three days
 * before the construction time to thirteen after, with index 3 as today. The genre list's children
 * act as single-choice buttons, mapped by position to aGenreIds. Submit, by button or by a wheel
 * click, reports the selected genre id and day to OnGenrePickedListener, and cancel reports a
 * cancellation; prev and next step the wheel and hide themselves at its ends.
 */
package de.evlator.tvdigital.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.androidqa.IOnScrollChangeListener;
import com.androidqa.IWheelView;

import de.lorvanix.tvdigital.R;
import de.evlator.ui.FrameLayout;
import de.evlator.util.CalendarUtil;

import java.util.Calendar;

public class GenrePickerView extends FrameLayout
{
	private ViewGroup aGenreList;
	private OnGenrePickedListener aOnGenrePickedListener;
	/**
	 * Reference time fixed at construction; the wheel labels, getSelectedTimeInMillis and
	 * setSelectedTimeInMillis all count days from it.
	 */
	private long aTimeIn = System.currentTimeMillis();
	private int aOldGenre = 0;
	/**
	 * Child i of the genre list stands for aGenreIds[i], so the list order must match this array.
	 */
	private int[] aGenreIds = new int[]{1,2,4,3,7,0};
	
	public GenrePickerView(Context pContext)
	{
		this(pContext, null);
	}
	
	public GenrePickerView(Context pContext, AttributeSet pAttributeSet)
	{
		this(pContext, pAttributeSet, 0);
	}
	
	@SuppressWarnings("deprecation")
	public GenrePickerView(Context pContext, AttributeSet pAttributeSet, int pDefStyleAttr)
	{
		super(pContext, pAttributeSet, pDefStyleAttr);
		inflate(getContext(), R.layout.popup_genre_picker_ng, this);
		
		final CharSequence[] lDaySelection = new CharSequence[17];
		lDaySelection[3] = "Heute";
		Calendar lCalendar = Calendar.getInstance();
		lCalendar.setTimeInMillis(aTimeIn);
		// Starting three days back puts today at index 3; for example, index 0 is three days ago
		// and index 16 is thirteen days ahead.
		lCalendar.add(Calendar.DAY_OF_YEAR, -3);
		for (int i = 0; i < 17; i++)
		{
			// Passes the day as whole seconds since the epoch.
			lDaySelection[i] = CalendarUtil.formatDaySelection(getContext(), (int)(lCalendar.getTimeInMillis()/1000), null);
			lCalendar.add(Calendar.DAY_OF_YEAR, 1);
		}
		
		final View lSubmitView = findViewById(de.lorvanix.base.R.id.submit);
		View.OnClickListener lSubmitClickListener = new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// Reads the current genre and day at click time; nothing is reported when no
				// listener is set.
				int lIdOfSelected = getSelectedGenre();
				long lTimeInMillis = getSelectedTimeInMillis();
				if(aOnGenrePickedListener != null){
					aOnGenrePickedListener.onGenrePicked(GenrePickerView.this, lIdOfSelected, lTimeInMillis);
				}
			}
		};
		
		final View lDateShadowRight = findViewById(R.id.date_shadow_right);
		final View lNextBut = findViewById(de.lorvanix.base.R.id.date_next);
		final View lPrevBut = findViewById(de.lorvanix.base.R.id.date_prev);
		IOnScrollChangeListener lScrollChangeListener = new IOnScrollChangeListener()
		{
			@Override
			public void onScrollChanged(View wheel, int newValue, int dist, int maxValue, int oldScrollValue)
			{
				// Prev is hidden at index 0, and next and the right shadow are hidden once the
				// wheel reaches maxValue.
				boolean lReachedMax = newValue == maxValue;
				
				if(lPrevBut != null){
					lPrevBut.setVisibility(newValue == 0 ? GONE : VISIBLE);
				}
				if(lDateShadowRight != null){
					lDateShadowRight.setVisibility(lReachedMax ? GONE : VISIBLE);
				}
				if(lNextBut != null){
					lNextBut.setVisibility(lReachedMax ? GONE : VISIBLE);
				}
			}
		};
		
		final IWheelView lDateWheel = getWheel(de.lorvanix.base.R.id.date);
		
		lDateWheel.setViewAdapter(new ArrayWheelAdapter<CharSequence>(de.lorvanix.base.R.layout.item_datetime_date, lDaySelection));
		// The visible item count equals the number of days, so all 17 are shown at once.
		lDateWheel.setVisibleItems(lDateWheel.getViewAdapter().getItemsCount());
		// A click on the wheel submits just like the submit button.
		lDateWheel.setOnClickListener(lSubmitClickListener);
		lDateWheel.setOnScrollChangeListener(lScrollChangeListener);
		
		// preselect today
		setWheelValue(de.lorvanix.base.R.id.date, 3);
		
		if(lSubmitView != null){
			lSubmitView.setOnClickListener(lSubmitClickListener);
		}
		
		View lCancelView = findViewById(de.lorvanix.base.R.id.cancel);
		if(lCancelView != null){
			lCancelView.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					if(aOnGenrePickedListener != null){
						aOnGenrePickedListener.onGenrePickerCancelled();
					}
				}
			});
		}
		
		// step buttons
		if(lPrevBut != null){
			lPrevBut.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					IWheelView lDateWheel = getWheel(de.lorvanix.base.R.id.date);
					if(lDateWheel != null){
						// The index checks keep the step buttons inside 0 to itemCount - 1.
						int lIndex = lDateWheel.getCurrentItem();
						if(lIndex > 0){
							lDateWheel.setCurrentItem(lIndex - 1);
						}
					}
				}
			});
		}
		if(lNextBut != null){
			lNextBut.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					IWheelView lDateWheel = getWheel(de.lorvanix.base.R.id.date);
					if(lDateWheel != null){
						int lIndex = lDateWheel.getCurrentItem();
						if(lIndex + 1 < lDateWheel.getItemCount()){
							lDateWheel.setCurrentItem(lIndex + 1);
						}
					}
				}
			});
		}
		
		final View lViewGenreList = findViewById(R.id.genre_list);
		if (lViewGenreList instanceof ViewGroup)
		{
			aGenreList = (ViewGroup)lViewGenreList;
			setupGenreList();
		}
	}
	
	/**
	 * Casts the found view, so the wheel ids must refer to IWheelView views.
	 */
	private IWheelView getWheel(final int pId)
	{
		return (IWheelView)findViewById(pId);
	}
	
	private int getWheelValue(final int pId)
	{
		return getWheel(pId).getCurrentItem();
	}
	
	private void setWheelValue(final int pId, final int pValue)
	{
		getWheel(pId).setCurrentItem(pValue);
	}
	
	public int getSelectedGenre(){
		// Returns the id for the first selected child, or -1 when none is selected or the list is
		// missing.
		if (aGenreList != null && aGenreList.getChildCount() > 0){
			for (int i = 0; i < aGenreList.getChildCount(); i++)
			{
				View lChild = aGenreList.getChildAt(i);
				if (lChild != null && lChild.isSelected())
				{
					return aGenreIds[i];
				}
			}
		}
		return -1;
	}
	
	
	private void setupGenreList(){
		View.OnClickListener lGenrePickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View pPickedGenre)
			{
				// Clicking an already selected genre does nothing, so one genre stays selected;
				// any other click selects it and clears the rest.
				if(!pPickedGenre.isSelected()){
					if (aGenreList != null)
					{
						for (int i = 0; i < aGenreList.getChildCount(); i++)
						{
							View lChild = aGenreList.getChildAt(i);
							if (lChild != null)
							{
								if (lChild == pPickedGenre)
								{
									lChild.setSelected(true);
								}
								else
								{
									lChild.setSelected(false);
								}
							}
						}
					}
				}
			}
		};
		
		if(aGenreList != null){
			for (int i = 0; i < aGenreList.getChildCount(); i++){
				View lChild = aGenreList.getChildAt(i);
				if (lChild != null)
				{
					lChild.setOnClickListener(lGenrePickListener);
				}
			}
		}
	}
	
	public long getSelectedTimeInMillis(){
		Calendar lCalendar = Calendar.getInstance();
		lCalendar.setTimeInMillis(aTimeIn);
		lCalendar.set(Calendar.SECOND, 0);
		lCalendar.set(Calendar.MILLISECOND, 0);
		// Keeps the hour and minute of aTimeIn, zeroes seconds and milliseconds, and shifts by
		// index minus 3 days; for example, index 5 gives the same clock time two days later.
		lCalendar.add(Calendar.DAY_OF_YEAR, getWheelValue(de.lorvanix.base.R.id.date)-3);
		return lCalendar.getTimeInMillis();
	}
	
	public void setSelectedTimeInMillis(long pTimeInMillis){
		// Both times are cut to midnight so only the day difference counts.
		Calendar lCalendarIn = Calendar.getInstance();
		lCalendarIn.setTimeInMillis(pTimeInMillis);
		lCalendarIn.set(Calendar.MILLISECOND, 0);
		lCalendarIn.set(Calendar.SECOND, 0);
		lCalendarIn.set(Calendar.HOUR, 0);
		lCalendarIn.set(Calendar.HOUR_OF_DAY, 0);
		lCalendarIn.set(Calendar.MINUTE, 0);
		long lPickedDayInMillis = lCalendarIn.getTimeInMillis();
		
		Calendar lCalendarNow = Calendar.getInstance();
		lCalendarNow.setTimeInMillis(aTimeIn);
		lCalendarNow.set(Calendar.MILLISECOND, 0);
		lCalendarNow.set(Calendar.SECOND, 0);
		lCalendarNow.set(Calendar.HOUR, 0);
		lCalendarNow.set(Calendar.HOUR_OF_DAY, 0);
		lCalendarNow.set(Calendar.MINUTE, 0);
		long lNowInMillis = lCalendarNow.getTimeInMillis();
		
		long lDiffInMillis = lPickedDayInMillis - lNowInMillis;
		// rounded, as days around a daylight saving change are not 24 hours long
		int lDiffInDays = (int)Math.round(lDiffInMillis / (double)(1000 * 60 * 60 * 24));
		// For example, a time two days after aTimeIn gives a difference of 2 and wheel index 5.
		setWheelValue(de.lorvanix.base.R.id.date, lDiffInDays+3);
	}
	
	public void setPreselectedGenre(int pGenreId){
		aOldGenre = pGenreId;
		
		if (aGenreList != null)
		{
			for (int i = 0; i < aGenreList.getChildCount(); i++)
			{
				View lChild = aGenreList.getChildAt(i);
				if (lChild != null)
				{
					// With the default 0, the last entry of aGenreIds, the sixth child is
					// selected; an id not in the array clears all selections.
					lChild.setSelected(aGenreIds[i] == aOldGenre);
				}
			}
		}
	}
	
	public void setOnGenrePickedListener(OnGenrePickedListener pOnGenrePickedListener)
	{
		aOnGenrePickedListener = pOnGenrePickedListener;
	}
	
	public interface OnGenrePickedListener
	{
		void onGenrePicked(GenrePickerView pPickerView, int pGenreId, long pTimeInMillis);
		void onGenrePickerCancelled();
	}
	
	/**
	 * Both adapters only add a custom item layout resource to the library adapter.
	 */
	private class NumericWheelAdapter extends com.androidqa.NumericWheelAdapter
	{
		public NumericWheelAdapter(int pResourceId, int pFrom, int pTo, String pFormat)
		{
			super(pFrom, pTo, pFormat);
			setItemResource(pResourceId);
		}
	}
	
	class ArrayWheelAdapter<T> extends com.androidqa.ArrayWheelAdapter<T>
	{
		public ArrayWheelAdapter(int pResourceId, T... items)
		{
			super(items);
			setItemResource(pResourceId);
		}
	}
}
