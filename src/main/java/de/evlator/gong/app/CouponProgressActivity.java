/*
 * Modal progress dialog that redeems the coupon code passed in via createIntent and reports the
 * outcome to its caller as an activity result. onRefresh starts the redemption once. The callbacks
 * finish with RESULT_OK or RESULT_CANCELED and put the message under EXTRA_COUPON_MESSAGE. The
 * exception is a failure while the network is down: that opens NetworkDownActivity and leaves this
 * dialog open.
 */
package de.evlator.gong.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import de.evlator.gong.base.R;
import de.evlator.gong.model.session.SessionHandler;

public class CouponProgressActivity extends AbstractDialogActivity implements SessionHandler.RedeemCouponListener
{
	public static final String EXTRA_COUPON_MESSAGE = "couponMessage";
	
	/**
	 * Guards onRefresh so a second redemption is not started while one is pending; both callbacks
	 * clear it.
	 */
	private boolean aRunning;
	
	@Override
	protected void onCreate(Bundle inSavedInstanceState)
	{
		super.onCreate(inSavedInstanceState);
		
		setCancelable(false);
		setContentView(R.layout.popup_loading);
		
		((TextView)findViewById(R.id.popupdialog_message)).setText("Vorgang l\u00e4uft");
	}

	@Override
	protected void onRefresh()
	{
		super.onRefresh();
		
		if (aRunning == false)
		{
			aRunning = true;
			
			getSessionHandler().redeemCoupon(getIntent().getStringExtra("coupon"), this);
		}
	}

	@Override
	public void onRedeemCouponSuccess(final String inMessage)
	{
		aRunning = false;
		
		// setResult() muss vor finish() kommen
		Intent lIntent = getIntent();
		// The result reuses the launching intent, so the caller also gets the original "coupon"
		// extra back.
		lIntent.putExtra(EXTRA_COUPON_MESSAGE, inMessage);
		setResult(RESULT_OK, lIntent);
		finish();
	}

	@Override
	public void onRedeemCouponFailure(final String inMessage) {
		aRunning = false;

		// The flag is already cleared, so a later onRefresh after returning from the network
		// screen redeems again.
		if (!isNetworkUp()) {
			NetworkDownActivity.startActivity(this);
		} else {
			// setResult() muss vor finish() kommen
			Intent lIntent = getIntent();
			lIntent.putExtra(EXTRA_COUPON_MESSAGE, inMessage);
			setResult(RESULT_CANCELED, lIntent);
			finish();
		}
	}
		
	/**
	 * Erzeugt {@link Intent} fuer Ansicht {@link CouponProgressActivity}.
	 * @param inContext Aktueller Context.
	 * @param inCoupon Coupon-Code.
	 * @return {@link Intent} fuer Aufruf von {@link CouponProgressActivity}.
	 */
	public static Intent createIntent(Context inContext, String inCoupon)
	{
		Intent result = new Intent(inContext, CouponProgressActivity.class);
		result.setPackage(inContext.getPackageName());
		result.putExtra("coupon", inCoupon);
		return result;
	}
}
