/*
 * Wraps GenrePickerView in a cancelable dialog and passes it the preselected genre, an optional
 * dim amount and a start day. A pick stores the picked time and dismisses the dialog, and a cancel
 * calls cancel(); the chosen genre and time are then read back from the view.
 */
package de.evlator.tvdigital.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;

import de.lorvanix.base.R;

public class GenrePicker extends Dialog implements GenrePickerView.OnGenrePickedListener
{
	private GenrePickerView aView;
	private int aOldGenre = 0;
	/**
	 * -1 keeps the theme's dim, and only values of 0 or more are written to the window.
	 */
	private float aDimAmount = -1;
	/**
	 * Pending day to select, set to -1 once handed to the view; it defaults to the current time.
	 */
	private long aTimeSelected = System.currentTimeMillis();
	private boolean aCreated;
	
	public GenrePicker(Context pContext)
	{
		super(pContext, R.style.AppTheme_Dialog_DateTime);
	}
	
	public GenrePicker(Context pContext, float pDimAmount)
	{
		super(pContext, R.style.AppTheme_Dialog_DateTime);
		aDimAmount = pDimAmount;
	}
	
	public GenrePicker(Context pContext, float pDimAmount, int pOldGenre)
	{
		super(pContext, R.style.AppTheme_Dialog_DateTime);
		aDimAmount = pDimAmount;
		aOldGenre = pOldGenre;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		aView = new GenrePickerView(getContext());
		aView.setOnGenrePickedListener(this);
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		setContentView(aView);
		if(aDimAmount >= 0){
			try {
				WindowManager.LayoutParams lParams = getWindow().getAttributes();
				lParams.dimAmount = aDimAmount;
				getWindow().setAttributes(lParams);
			} catch (Throwable e){
				// don't wanna crash
			}
		}
		aView.setPreselectedGenre(aOldGenre);
		aCreated = true;
		if(aTimeSelected != -1){
			setSelectedTimeInMillis(aTimeSelected);
		}
	}
	
	/**
	 * Reads from aView, which exists only after onCreate.
	 */
	public int getSelectedGenreId(){
		return aView.getSelectedGenre();
	}
	
	/**
	 * Before onCreate the time is kept and applied there; afterwards it goes straight to the view.
	 */
	public void setSelectedTimeInMillis(long pTimeInMillis){
		if(aCreated){
			aView.setSelectedTimeInMillis(pTimeInMillis);
			aTimeSelected = -1;
		} else {
			aTimeSelected = pTimeInMillis;
		}
	}
	
	public long getSelectedTimeInMillis(){
		return aView.getSelectedTimeInMillis();
	}
	
	@Override
	public void onGenrePicked(GenrePickerView pView, int pGenreId, long pTimeInMillis)
	{
		aTimeSelected = pTimeInMillis;
		dismiss();
	}
	
	@Override
	public void onGenrePickerCancelled()
	{
		cancel();
	}
}
