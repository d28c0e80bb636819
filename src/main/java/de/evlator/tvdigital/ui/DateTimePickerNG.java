/*
 * Wraps a DateTimePickerViewNG in a cancelable dialog and holds the selected time until the view
 * exists. A time set before onCreate is kept in aTimeSelected and pushed into the view's wheels
 * during onCreate; after that aTimeSelected is -1 and reads go to the view. When the view reports
 * a pick, the time is stored again and the dialog dismisses, and a cancel from the view cancels
 * the dialog.
 */
package de.evlator.tvdigital.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;

import de.lorvanix.base.R;

public class DateTimePickerNG extends Dialog implements DateTimePickerViewNG.OnDateTimePickedListener {
	private boolean aCreated;

	/**
	 * Pending or picked time in milliseconds, or -1 while the view's wheels are the source of the
	 * value.
	 */
	private long aTimeSelected;

	/**
	 * A negative value keeps the theme's dim; zero or more replaces the window dim amount in
	 * onCreate.
	 */
	private float aDimAmount;

	private DateTimePickerViewNG aView;

	public DateTimePickerNG(final Context pContext) {
		super(pContext, R.style.AppTheme_Dialog_DateTime);

		aDimAmount = -1;
		aTimeSelected = System.currentTimeMillis();
	}

	public DateTimePickerNG(final Context pContext, final float pDimAmount) {
		super(pContext, R.style.AppTheme_Dialog_DateTime);

		aDimAmount = pDimAmount;
		aTimeSelected = System.currentTimeMillis();
	}

	@Override
	protected void onCreate(final Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);

		aView = new DateTimePickerViewNG(getContext());
		aView.setOnDateTimePickedListener(this);

		setCancelable(true);
		setCanceledOnTouchOutside(true);
		setContentView(aView);

		if (aDimAmount >= 0) {
			// If the window attributes cannot be updated, the error is swallowed and the theme's
			// dim stays in place.
			try {
				final WindowManager.LayoutParams lParams = getWindow().getAttributes();
				lParams.dimAmount = aDimAmount;
				getWindow().setAttributes(lParams);
			} catch (final Throwable e) {
				// no dim
			}
		}

		aCreated = true;
		if (aTimeSelected != -1) {
			setSelectedTimeInMillis(aTimeSelected);
		}
	}

	// ===========================================================
	// Methods
	// ===========================================================

	public long getSelectedTimeInMillis() {
		// Before onCreate and after a pick aTimeSelected is normally set, so aView is not read at
		// those times.
		return aTimeSelected != -1 ? aTimeSelected : aView.getSelectedTimeInMillis();
	}

	public void setSelectedTimeInMillis(final long pTimeInMillis) {
		if (aCreated) {
			aView.setSelectedTimeInMillis(pTimeInMillis);
			aTimeSelected = -1;
		} else {
			aTimeSelected = pTimeInMillis;
		}
	}

	// ===========================================================
	// Event-Methods
	// ===========================================================

	@Override
	public void onDateTimePicked(final DateTimePickerViewNG pView, final long pTimeInMillis) {
		// Stored here so getSelectedTimeInMillis still returns the picked time after dismissal.
		aTimeSelected = pTimeInMillis;
		dismiss();
	}

	@Override
	public void onDateTimeCancelled() {
		cancel();
	}

	// ===========================================================
	// Getter & Setter
	// ===========================================================

	public DateTimePickerViewNG getView() {
		return aView;
	}
}
