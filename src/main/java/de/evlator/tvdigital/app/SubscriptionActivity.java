package de.evlator.tvdigital.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import de.lorvanix.tvdigital.R;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.tvdigital.ui.PopupSubscriptionView;

/**
 * The subscription (ad-free) screen: the offer a tablet shows in the PopupSubscription dialog
 * (monthly purchase, FAQ, contact, magazine shop, the special offer from AppConfig), as a screen of
 * its own. The FAQ opens on top of it (InfoActivity), so Back from the FAQ returns to the offer.
 */
public abstract class SubscriptionActivity
	extends AbstractPhoneKlackActivity
	implements PopupSubscriptionView.SubscriptionClickListener
{
	/** Opens the FAQ on top of the offer once the screen is up. */
	private static final String		EXTRA_SHOW_FAQ						= "subscriptionShowFaq";

	@Override
	protected void onCreate(Bundle saInstanceState)
	{
		super.onCreate(saInstanceState);

		setupLayout(R.layout.navigation_top_default, -1, -1, -1, -1, R.layout.subframe_subscription);

		final View offer = findViewById(R.id.subscription_offer);
		if (offer instanceof PopupSubscriptionView)
			((PopupSubscriptionView) offer).setOnSubscriptionClickListener(this);

		setNavigationItemSelected(getCurrentKlackView(), true, true);

		setTopTitle("Werbefrei");
		setTopLogoEnabled(false);
		setTopBackEnabled(true);
	}

	@Override
	public KlackViewEnum getCurrentKlackView()
	{
		return (KlackViewEnum.subscription);
	}

	@Override
	public void onRefresh()
	{
		super.onRefresh();

		// The extra is removed first, so the FAQ opens once and Back from it shows the offer.
		if (getIntent().getBooleanExtra(EXTRA_SHOW_FAQ, false))
		{
			getIntent().removeExtra(EXTRA_SHOW_FAQ);
			onClickedFAQ();
			return;
		}

		trackCurrentPageView(getString(R.string.tracking_tag_view_subscription));
	}

	@Override
	public void onShowKlackView(KlackViewEnum aKlackView)
	{
		// This screen is the subscription view, also on a tablet, where the base class would open
		// the popup over it.
		if (aKlackView == KlackViewEnum.subscription)
			hideFloating();
		else
			super.onShowKlackView(aKlackView);
	}

	// - PopupSubscriptionView.SubscriptionClickListener -----------------------

	@Override
	public void onClickedSubscriptionMonthly()
	{
		onPurchase1MonthClicked();
	}

	@Override
	public void onClickedFAQ()
	{
		hideFloating();

		startActivity(InfoActivity.createSubscriptionFAQIntent(this));
	}

	@Override
	public void onClickedContact()
	{
		onContactClicked();
	}

	@Override
	public void onClickedAboMagazine()
	{
		onABOMagazineClicked();
	}

	@Override
	public void trackMePlease(String pageName)
	{
		trackCurrentPageView(pageName);
	}

	/**
	 * Opens the subscription screen of this device type.
	 * @param showFaq true opens the FAQ on top of it (Back then shows the offer)
	 */
	public static Intent getSubscriptionIntent(Context aContext, boolean showFaq)
	{
		Intent lIntent = createIntent(aContext, ActivityDistributor.getDACByView(aContext, KlackViewEnum.subscription));
		lIntent.putExtra(EXTRA_SHOW_FAQ, showFaq);
		return (lIntent);
	}
}
