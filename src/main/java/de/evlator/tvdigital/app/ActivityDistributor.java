/*
 * Maps each screen of KlackViewEnum to the activity class for phone or tablet. A static list of
 * entries is filled once by initialize, guarded by a flag bit, and every lookup calls initialize
 * first, so callers need no setup order. Lookups resolve the device type from the context when
 * given one and return the first entry matching view ordinal and type, or null.
 */
package de.evlator.tvdigital.app;

import android.content.Context;

import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.model.KlackViewEnum;

import java.util.ArrayList;

public class ActivityDistributor {

	private static final String TAG = "ActivityDistributor";

	/**
	 * Entries in insertion order; order matters only if a view and type pair were listed twice,
	 * since the first match wins.
	 */
	private static ArrayList<DAC> sActivityClasses = new ArrayList<DAC>();

	/** Flag: initialized **/
	private static final int FLAG_INITIALIZED = 0x0001;

	/**
	 * Bit set holding FLAG_INITIALIZED after the list is filled; initialize returns early once it
	 * is set.
	 */
	private static int sFlags = 0x0000;

	/**
	 * One mapping row: screen, device type and the activity class that serves it.
	 */
	private static class DAC {

		Class<?> activityClass;
		KlackViewEnum klackView;
		DeviceType deviceType;

		static DAC createDAC(final KlackViewEnum klackView, final DeviceType deviceType, final Class<?> activityClass) {
			final DAC dac = new DAC();
			dac.activityClass = activityClass;
			dac.klackView = klackView;
			dac.deviceType = deviceType;

			return dac;
		}
	}

	public enum DeviceType {
		TYPE_PHONE,
		TYPE_TABLET,
		/**
		 * No entry uses NUM_TYPES, so a lookup with it returns null.
		 */
		NUM_TYPES
	}

	public static void initialize() {
		if (isReadyToServe()) {
			return;
		}

		// init classes
		sActivityClasses.add(DAC.createDAC(KlackViewEnum.klack, DeviceType.TYPE_PHONE, ProgramActivityPhone.class));
		sActivityClasses.add(DAC.createDAC(KlackViewEnum.overview, DeviceType.TYPE_PHONE, OverviewActivityPhone.class));
		sActivityClasses.add(DAC.createDAC(KlackViewEnum.highlights, DeviceType.TYPE_PHONE, HighlightsActivityPhone.class));
		sActivityClasses.add(DAC.createDAC(KlackViewEnum.tvplaner, DeviceType.TYPE_PHONE, TVPlanerActivityPhone.class));
		sActivityClasses.add(DAC.createDAC(KlackViewEnum.sender, DeviceType.TYPE_PHONE, EditChannelsActivityPhone.class));
		sActivityClasses.add(DAC.createDAC(KlackViewEnum.search, DeviceType.TYPE_PHONE, SearchResultActivityPhone.class));
		sActivityClasses.add(DAC.createDAC(KlackViewEnum.subscription, DeviceType.TYPE_PHONE, SubscriptionActivityPhone.class));
		sActivityClasses.add(DAC.createDAC(KlackViewEnum.privacy, DeviceType.TYPE_PHONE, PrivacyActivityPhone.class));
		// Detail has a phone entry only, so asking for detail on a tablet returns null.
		sActivityClasses.add(DAC.createDAC(KlackViewEnum.detail, DeviceType.TYPE_PHONE, ProgramDetailActivity.class));
		sActivityClasses.add(DAC.createDAC(KlackViewEnum.impressum, DeviceType.TYPE_PHONE, ImprintActivityPhone.class));


		sActivityClasses.add(DAC.createDAC(KlackViewEnum.klack, DeviceType.TYPE_TABLET, ProgramActivityTablet.class));
		sActivityClasses.add(DAC.createDAC(KlackViewEnum.overview, DeviceType.TYPE_TABLET, OverviewActivityTablet.class));
		sActivityClasses.add(DAC.createDAC(KlackViewEnum.highlights, DeviceType.TYPE_TABLET, HighlightsActivityTablet.class));
		sActivityClasses.add(DAC.createDAC(KlackViewEnum.tvplaner, DeviceType.TYPE_TABLET, TVPlanerActivityTablet.class));
		sActivityClasses.add(DAC.createDAC(KlackViewEnum.sender, DeviceType.TYPE_TABLET, EditChannelsActivityTablet.class));
		sActivityClasses.add(DAC.createDAC(KlackViewEnum.search, DeviceType.TYPE_TABLET, SearchResultActivityTablet.class));
		sActivityClasses.add(DAC.createDAC(KlackViewEnum.impressum, DeviceType.TYPE_TABLET, ImprintActivityTablet.class));
		sActivityClasses.add(DAC.createDAC(KlackViewEnum.subscription, DeviceType.TYPE_TABLET, SubscriptionActivityTablet.class));
		sActivityClasses.add(DAC.createDAC(KlackViewEnum.privacy, DeviceType.TYPE_TABLET, PrivacyActivityTablet.class));

		sFlags |= FLAG_INITIALIZED;
	}

	public static Class getDACByView(final Context context, final KlackViewEnum klackView) {
		initialize();

		// Tablet apps get the tablet entries; everything else counts as phone.
		final DeviceType type = (AbstractApplication.isTabletApp(context)) ? DeviceType.TYPE_TABLET : DeviceType.TYPE_PHONE;
		return getDACByViewOrdinal(klackView.ordinal(), type);
	}

	public static Class getDACByViewOrdinal(final Context context, final int ordinal) {
		initialize();

		final DeviceType type = (AbstractApplication.isTabletApp(context)) ? DeviceType.TYPE_TABLET : DeviceType.TYPE_PHONE;
		return getDACByViewOrdinal(ordinal, type);
	}

	public static Class getDACByView(final KlackViewEnum klackView, final DeviceType type) {
		initialize();

		return getDACByViewOrdinal(klackView.ordinal(), type);
	}

	/**
	 * Linear scan over the list; for example the ordinal of overview with TYPE_TABLET returns
	 * OverviewActivityTablet.
	 */
	public static Class getDACByViewOrdinal(final int ordinal, final DeviceType type) {
		initialize();

		Class activityClass = null;

		for (final DAC dac : sActivityClasses) {
			if (dac.deviceType == type && dac.klackView.ordinal() == ordinal) {
				activityClass = dac.activityClass;
				break;
			}
		}

		// Null when no entry matches the pair.
		return activityClass;
	}

	private static boolean isReadyToServe() {
		return (sFlags & FLAG_INITIALIZED) != 0;
	}
}
