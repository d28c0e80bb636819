/*
 * A dialog that hosts a PopupSubscriptionView and passes its click and tracking callbacks on to an
 * optional outer listener. The monthly, contact and magazine clicks also dismiss it, while the FAQ
 * click leaves it open.
 */
package de.evlator.tvdigital.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;

import de.lorvanix.base.R;

public class PopupSubscription extends Dialog implements PopupSubscriptionView.SubscriptionClickListener {

	private PopupSubscriptionView aView;
	/**
	 * A negative value keeps the theme's dim amount.
	 */
	private float aDimAmount;
	/**
	 * Set to true once onCreate has finished.
	 */
	private boolean aCreated;

	private final PopupSubscriptionView.SubscriptionClickListener aListener;

	public PopupSubscription(final Context context, final float dimAmount, final PopupSubscriptionView.SubscriptionClickListener listener) {
		super(context, R.style.AppTheme_Dialog_DateTime);
		aDimAmount = dimAmount;
		aListener = listener;
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		aView = new PopupSubscriptionView(getContext());
		aView.setOnSubscriptionClickListener(this);
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		setContentView(aView);

		// Try to dim parent
		if (aDimAmount >= 0) {
			// A failure to set window attributes is ignored, and the dialog is shown without the
			// custom dim.
			try {
				WindowManager.LayoutParams attrs = getWindow().getAttributes();
				attrs.dimAmount = aDimAmount;
				getWindow().setAttributes(attrs);
			} catch (final Throwable t) {
			}
		}

		// Track view
		trackMePlease(getContext().getString(R.string.tracking_tag_view_subscription));

		// Done with initialization
		aCreated = true;
	}

	@Override
	public void onClickedSubscriptionMonthly() {
		if (aListener != null) {
			aListener.onClickedSubscriptionMonthly();
		}
		dismiss();
	}

	@Override
	public void onClickedFAQ() {
		if (aListener != null) {
			aListener.onClickedFAQ();
		}
	}

	@Override
	public void onClickedContact() {
		if (aListener != null) {
			aListener.onClickedContact();
		}
		dismiss();
	}

	@Override
	public void onClickedAboMagazine() {
		if (aListener != null) {
			aListener.onClickedAboMagazine();
		}
		dismiss();
	}

	@Override
	public void trackMePlease(String tag) {
		if (aListener != null) {
			aListener.trackMePlease(tag);
		}
	}

}
