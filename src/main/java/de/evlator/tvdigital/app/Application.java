package de.evlator.tvdigital.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import de.lorvanix.tvdigital.R;
import de.evlator.gong.ads.AdsFactory;
import de.evlator.gong.ads.PlaceholderAdsProvider;
import de.evlator.gong.ads.WebAdsProvider;
import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.PaymentVault;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.libPayment.googlePlay.model.IPurchaseActionListener;
import de.evlator.tvdigital.model.AppConfig;
import de.evlator.tvdigital.model.CustomAdFactoryImpl;
import de.evlator.tvdigital.model.session.Session;
import de.evlator.util.IHiddenActivity;
import de.evlator.util.Log;

/**
 * The application of the Android TV programme guide: its session, the screen the app starts with,
 * the purchase of the subscription and the event tracking (only logged).
 */
public class Application extends AbstractApplication
{
	private static final String PREFS = "application";
	private static final String PREF_STARTUP_ACTIVITY = "startupActivity";

	/**
	 * The screens the app can start with.
	 */
	public enum StartupActivity
	{
		KLACK(KlackViewEnum.klack),
		OVERVIEW(KlackViewEnum.overview);

		public final KlackViewEnum klackView;

		StartupActivity(KlackViewEnum klackView)
		{
			this.klackView = klackView;
		}
	}

	@Override
	public void onCreate()
	{
		// the ad providers are registered before any other call to the ads factory
		PlaceholderAdsProvider.registerProvider();
		WebAdsProvider.registerProvider();
		// the app's own ads (the recipe carousel) are built by its factory, which the ad SDK is given
		PlaceholderAdsProvider.setCustomAdFactory(new CustomAdFactoryImpl());

		super.onCreate();

		AdsFactory.onApplicationContext(this);

		// registers itself as the app's config (AbstractAppConfig.getInstance())
		new AppConfig();

		// the cross-device coupon of a purchase is asked for at the data server
		PaymentVault.INSTANCE.init(this, getString(R.string.user_agent_url_format, "crossdevicecoupon"));

		// A screen that comes up without (fresh) app data, e.g. from the widget, a reminder or a
		// restored task, first sends the splash in front, which loads them and goes on.
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks()
		{
			@Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
			@Override public void onActivityStarted(Activity activity) { AdsFactory.onActivityStarted(activity); }
			@Override public void onActivityPaused(Activity activity) { AdsFactory.onActivityPaused(activity); }
			@Override public void onActivityStopped(Activity activity) { AdsFactory.onActivityStopped(activity); }
			@Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
			@Override public void onActivityDestroyed(Activity activity) {}

			@Override
			public void onActivityResumed(Activity activity)
			{
				AdsFactory.onActivityResumed(activity);

				if (activity instanceof AbstractPhoneKlackActivity && !(activity instanceof IHiddenActivity) && !activity.isFinishing())
				{
					final boolean needRestart = needsRestart();

					if (needRestart || getSessionHandler(activity).isAppDataRefreshRequired())
					{
						final Intent intent = SplashActivity.createIntent(activity, activity.isTaskRoot(), needRestart);
						if (intent != null)
							activity.startActivity(intent);
					}
				}
			}
		});
	}

	@Override
	protected AbstractSession createSession()
	{
		return new Session(this);
	}

	/**
	 * The screen the app starts with (the stored choice, the programme by default).
	 */
	public StartupActivity getStartupActivity()
	{
		final String name = getSharedPreferences(PREFS, MODE_PRIVATE).getString(PREF_STARTUP_ACTIVITY, null);

		if (name != null)
		{
			for (StartupActivity startupActivity : StartupActivity.values())
			{
				if (startupActivity.name().equals(name))
					return startupActivity;
			}
		}
		return StartupActivity.KLACK;
	}

	public static StartupActivity getStartupActivity(Context context)
	{
		return ((Application)context.getApplicationContext()).getStartupActivity();
	}

	/**
	 * An intent for the start screen's activity (phone or tablet variant).
	 */
	public Intent getStartupIntent()
	{
		final Intent intent = new Intent(this, ActivityDistributor.getDACByView(this, getStartupActivity().klackView));
		intent.setPackage(getPackageName());
		return intent;
	}

	/**
	 * App and device facts for support mails.
	 */
	public String getAppInfo()
	{
		return "\n"
			+ "App: " + getAppNameAndVersion(this) + "\n"
			+ "Android: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n"
			+ "Ger\u00e4t: " + Build.MANUFACTURER + " " + Build.MODEL + (isTabletApp() ? " (Tablet)" : "") + "\n";
	}

	/**
	 * Buys the one-month ad-free subscription; the listener learns the outcome.
	 */
	public void startPurchase1Month(Activity activity, IPurchaseActionListener listener)
	{
		PaymentVault.INSTANCE.startPurchaseSubscription(activity, PaymentVault.SKU_SUBSCRIPTION_1_MONTH, listener);
	}

	/**
	 * Reports an event by its token (only logged).
	 */
	public static void trackAdjustEvent(String token)
	{
		if (getInstance() != null && isTrackingEnabled(getInstance()))
			Log.d("Tracking", "event: " + token);
	}
}
