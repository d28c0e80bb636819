/*
 * Shows an info screen whose content is chosen by an integer tab extra in the launching intent:
 * tab 0 is the default page and tab 3 is the subscription FAQ. onRefresh lays out the chosen tab
 * and marks the matching navigation item. Back and onShowKlackView read the same extras to decide
 * whether to return to tab 0 in place or close the screen. A second boolean extra marks a screen
 * opened for one tab only, and createSubscriptionFAQIntent sets it.
 */
package de.evlator.tvdigital.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import de.lorvanix.tvdigital.R;
import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.ui.util.ViewUtil;

public abstract class InfoActivity
	extends AbstractPhoneKlackActivity
{
	private static final int		TAB_SUBSCRIPTION_FAQ				= 3;

	private static final String		EXTRA_SELECTED_TAB					= "infoTab";
	private static final String		EXTRA_SELECTED_TAB_ONLY				= "infoTabOnly";

	@Override
	protected void onCreate(Bundle saInstanceState)
	{
		super.onCreate(saInstanceState);
		
		setupLayout(R.layout.navigation_top_default, R.layout.navigation_top_simple, -1, -1, -1, -1);
		
		setNavigationItemSelected(getCurrentKlackView(), true, true);
		
		setViewNavShadow(false);
	}
	
	@Override
	public KlackViewEnum getCurrentKlackView()
	{
		// This screen has no navigation item of its own; onRefresh does the highlighting.
		return (null);
	}
	
	@Override
	public void onRefresh()
	{
		super.onRefresh();

		int lLocalTabId = getIntent().getIntExtra(EXTRA_SELECTED_TAB, 0);

		KlackViewEnum lKlackView = null;
		switch(lLocalTabId)
		{
			case TAB_SUBSCRIPTION_FAQ:
				// The layout is rebuilt only when the FAQ frame is not already shown, but the page
				// view is tracked on every refresh.
				if (!isOnScreen(R.layout.container_subframe_subscription_faq))
				{
					setupLayout(0, -1, -1, -1, -1, R.layout.container_subframe_subscription_faq);
					setTopLogoEnabled(false);
					setTopBackEnabled(true);
					setTopTitle(getResources().getString(R.string.settingsFAQHeader));
					ViewUtil.scrollToBegin(getMainFrame());
				}
				trackCurrentPageView("Einstellungen/Kaufen/FAQ");
				lKlackView = KlackViewEnum.subscription;
				break;

			case 0:
				break;
		}
		
		// Any tab other than the FAQ leaves lKlackView null, so both items end up deselected.
		setNavigationItemSelected(KlackViewEnum.impressum, lKlackView == KlackViewEnum.impressum, false);
		setNavigationItemSelected(KlackViewEnum.subscription, lKlackView == KlackViewEnum.subscription, false);
	}
	
	public void onSelectTabContact(@SuppressWarnings("unused") View aButtonView)
	{
		onShowKlackView(KlackViewEnum.contact);
	}
	
	@Override
	public void onBackPressed()
	{
		// Back from a non-zero tab opened without the only flag rewrites the extra to 0 and
		// refreshes in place. In every other case the activity handles Back normally.
		if ((!getIntent().getBooleanExtra(EXTRA_SELECTED_TAB_ONLY, false)) && (getIntent().getIntExtra(EXTRA_SELECTED_TAB, 0) != 0))
		{
			getIntent().putExtra(EXTRA_SELECTED_TAB, 0);
			doRefresh();
			hideFloating();
		}
		else
		{
			super.onBackPressed();
		}
	}

	@Override
	public void onShowKlackView(KlackViewEnum aKlackView)
	{
		// On the FAQ tab, a request for the subscription view closes this screen and drops back to
		// the one below, instead of opening another screen.
		if ((getIntent().getIntExtra(EXTRA_SELECTED_TAB, -1) == TAB_SUBSCRIPTION_FAQ) && (aKlackView == KlackViewEnum.subscription))
			finish();
		else
			super.onShowKlackView(aKlackView);
	}

	public void onTrackingModeChanged(@SuppressWarnings("unused") CompoundButton aButtonView, boolean aIsChecked)
	{
		boolean lTrackingStatusChanged = AbstractApplication.setTrackingEnabled(this, aIsChecked);
		// The screen refreshes only when setTrackingEnabled reports that the setting actually
		// changed.
		if(lTrackingStatusChanged)
			doRefresh();
	}
	
	/**
	 * Opens the info screen directly on the FAQ; the "only" flag makes back close it rather than go
	 * to tab 0. (impressum is mapped to ImprintActivity, which has no FAQ tab, so the info screen is
	 * named directly.)
	 */
	static Intent createSubscriptionFAQIntent(Context aContext)
	{
		// Tablet apps get InfoActivityTablet and all others get InfoActivityPhone.
		Intent lIntent = createIntent(aContext, AbstractApplication.isTabletApp(aContext) ? InfoActivityTablet.class : InfoActivityPhone.class);
		lIntent.putExtra(EXTRA_SELECTED_TAB, TAB_SUBSCRIPTION_FAQ);
		lIntent.putExtra(EXTRA_SELECTED_TAB_ONLY, true);
		return (lIntent);
	}

	/**
	 * Whether the intent opens a single info page on its own (the "only" flag): Back closes that
	 * page, so the screen that started it should stay underneath.
	 */
	static boolean isDisclaimerOnly(Intent aIntent)
	{
		return (aIntent != null && aIntent.getBooleanExtra(EXTRA_SELECTED_TAB_ONLY, false));
	}
}
