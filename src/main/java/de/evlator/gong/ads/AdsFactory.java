package de.evlator.gong.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import de.evlator.ads.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static hub that forwards lifecycle calls to the registered providers in registration order. It
 * maps listing positions to the ad placements parsed by load.
 */
public class AdsFactory {

    /**
     * View flags pack three fields. Bits 0-2 hold the view type (1 to 6), bits 3-4 the placeholder
     * mode, and bit 5 ADS_SHARED_CONTEXT.
     */
    public static final int VIEW_TYPE_MASK = 7;

    public static final int VIEW_TYPE_PROGRAM = 1;

    public static final int VIEW_TYPE_SEARCH = 2;

    public static final int VIEW_TYPE_TVPLANER = 3;

    public static final int VIEW_TYPE_DETAILS = 4;

    public static final int VIEW_TYPE_HIGHLIGHTS = 5;

    public static final int VIEW_TYPE_OVERVIEW = 6;

    public static final int VIEW_PLACEHOLDER_MASK = 24;

    public static final int VIEW_PLACEHOLDER_TEXT = 16;

    public static final int VIEW_PLACEHOLDER_IF_EMPTY = 8;

    public static final int ADS_SHARED_CONTEXT = 32;

    /**
     * Interstitial types share bits 0-1 with sFlags, where setEnabledInterstitialTypes stores the
     * enabled types. INTERSTITIAL_SHOW_WHEN_READY only travels in the typeFlag of a trigger call.
     */
    public static final int INTERSTITIAL_TYPE_MASK = 3;

    public static final int INTERSTITIAL_TYPE_STARTUP = 1;

    public static final int INTERSTITIAL_TYPE_IN_APP = 2;

    public static final int INTERSTITIAL_SHOW_WHEN_READY = 4;

    private static final String PROP_ADS_CATEGORY_LISTING_PROGRAM = "p";

    private static final String PROP_ADS_CATEGORY_LISTING_SEARCH = "o";

    private static final String PROP_ADS_CATEGORY_LISTING_TVPLANER = "t";

    private static final String PROP_ADS_CATEGORY_DETAILS = "d";

    private static final String PROP_ADS_CATEGORY_HIGHLIGHTS = "h";

    private static final String PROP_ADS_CATEGORY_OVERVIEW = "n";

    private static final String PROP_ADS_CATEGORY_INTERSTITIAL = "i";

    private static final String PROP_ADS_CATEGORY_LISTING = "b";

    private static final String PROP_ADS_PLACEMENT_MIN_HEIGHT = "c";

    private static final String PROP_ADS_PLACEMENT_MAX_HEIGHT = "f";

    private static final String PROP_ADS_AFTER = "a";

    private static final String PROP_ADS_REPEAT = "r";

    private static final String PROP_ADS_EXTRAS = "e";

    protected static final String PROP_ADS_GOOGLE_ADUNITID = "q";

    protected static final String PROP_ADS_ADUNITID = "u";

    protected static final String PROP_ADS_SIZES = "s";

    protected static final String PROP_ADS_AD_SPACE_ID = "g";

    protected static final String PROP_ADS_URL = "l";


    protected static final String PROP_ADS_MNG_APP_ID = "j";

    protected static final String PROP_ADS_MNG_AD_UNIT_ID = "k";

    protected static final String PROP_ADS_MOPUP_AD_UNIT_ID = "m";

    private static final String PROP_ADS_INTERVAL = "y";

    private static final String PROP_ADS_ADITION_NETWORK_ID = "w";

    private static final String PROP_ADS_ADITION_CONTENT_ID = "v";

    protected static final String PROP_ADS_GOOGLE_SIZE = "x";

    protected static final String PROP_ADS_ADD_APPTR_SIZE = "add_apptr_size";

    protected static final String PROP_ADS_USE_SOFTWARE_LAYER = "z";
    
    /**
     * Private flags start at bit 3 to stay clear of the interstitial type bits kept in the same
     * sFlags.
     */
    private static final int FLAG_ENABLED = 8;

    private static final int FLAG_USE_ADS_SHARED_CONTEXT = 16;

    private static final int FLAG_USE_ADS_SHARED_CONTEXT_FOR_EXTERNAL_VIEW = 32;

    /**
     * One slot per view type value, read at index type minus 1. The static block fills every slot
     * with EMPTY so lookups never see null.
     */
    private static final PlacementData[][] sPlacements = new PlacementData[VIEW_TYPE_OVERVIEW + 1][];

    private static final InterstitialContext sInterstitialData = new InterstitialContext();

    private static final WeakHashMap<Context, AdsSharedContext> sSharedContexts = new WeakHashMap<Context, AdsSharedContext>();

    /**
     * A provider's index in this array is also its index in every providerData array that load
     * builds. That is why registration closes as soon as any other entry point is used.
     */
    private static AdsProvider[] sAdsProviders = new AdsProvider[0];

    /**
     * Bits 0-1 start cleared, so no interstitial triggers until setEnabledInterstitialTypes is
     * called.
     */
    private static int sFlags = FLAG_ENABLED;

    /**
     * Once set, registerProvider and both minimum app start setters do nothing.
     */
    private static boolean sNoMoreRegistrations;

    private static int sActivityCount;
    
    private static int sMinimumBannerAppStarts;
    
    private static int sMinimumInterstitialAppStarts;
    
    private static int sAppStartCount = -1;

    static {
        for (int i = 0; i < sPlacements.length; ++i) {
            sPlacements[i] = PlacementData.EMPTY;
        }
    }

    private AdsFactory() {
    }

    /**
     * <p>
     * Register a new provider. Must be called before any other method.
     * Providers will be called in the order they are registered.<br />
     * If the same instance is already registered, this call will be ignored.
     * The same instance will not be called twice!
     * </p>
     *
     * @param provider a new Provider to register
     */
    public static void registerProvider(@NonNull final AdsProvider provider) {
        if (!sNoMoreRegistrations) {
            synchronized (AdsFactory.class) {
                // Checked again under the lock, so a registration cannot slip past a concurrent
                // close. The same instance is not added twice.
                if (!sNoMoreRegistrations) {
                    for (final AdsProvider adsProvider : sAdsProviders) {
                        if (adsProvider == provider) {
                            return;
                        }
                    }

                    // Copy-on-write append: arrays already handed to callers iterating without the
                    // lock stay unchanged.
                    final AdsProvider[] cpy = new AdsProvider[sAdsProviders.length + 1];

                    if (sAdsProviders.length > 0) {
                        System.arraycopy(sAdsProviders, 0, cpy, 0, sAdsProviders.length);
                    }

                    cpy[sAdsProviders.length] = provider;
                    sAdsProviders = cpy;
                }
            }
        }
    }

    /**
     * Stops all future registrations.
     * It is called in various methods and will prohibit registration!
     */
    private static void closeRegistrations() {
        if (!sNoMoreRegistrations) {
            synchronized (AdsFactory.class) {
                if (!sNoMoreRegistrations) {
                    sNoMoreRegistrations = true;
                }
            }
        }
    }

    public static boolean isEnabled() {
        // Also false while no provider is registered, even if the flag is set.
        return (sFlags & FLAG_ENABLED) != 0 && sAdsProviders.length > 0;
    }

    public static void setEnabled(final boolean enabled) {
        if (((sFlags & FLAG_ENABLED) == 0) == enabled) {
            boolean clearViews = false;

            synchronized (AdsFactory.class) {
                if ((((sFlags & FLAG_ENABLED) == 0) == enabled)) {
                    sFlags = (enabled ? FLAG_ENABLED : 0) | (sFlags & ~FLAG_ENABLED);
                    clearViews = true;
                }
            }

            // Toggling in either direction drops the targets of every shared context.
            if (clearViews) {
                for (final AdsSharedContext sharedContext : sSharedContexts.values()) {
                    sharedContext.clearTargets();
                }
            }
        }
    }

    public static void setUseAdsSharedContext(final boolean use) {
        if (((sFlags & FLAG_USE_ADS_SHARED_CONTEXT) == 0) == use) {
            synchronized (AdsFactory.class) {
                if ((((sFlags & FLAG_USE_ADS_SHARED_CONTEXT) == 0) == use)) {
                    sFlags = (use ? FLAG_USE_ADS_SHARED_CONTEXT : 0) | (sFlags & ~FLAG_USE_ADS_SHARED_CONTEXT);
                }
            }
        }
    }

    public static void setUseAdsSharedContextForExternalView(final boolean use) {
        if (((sFlags & FLAG_USE_ADS_SHARED_CONTEXT_FOR_EXTERNAL_VIEW) == 0) == use) {
            synchronized (AdsFactory.class) {
                if ((((sFlags & FLAG_USE_ADS_SHARED_CONTEXT_FOR_EXTERNAL_VIEW) == 0) == use)) {
                    sFlags = (use ? FLAG_USE_ADS_SHARED_CONTEXT_FOR_EXTERNAL_VIEW : 0) | (sFlags & ~FLAG_USE_ADS_SHARED_CONTEXT_FOR_EXTERNAL_VIEW);
                }
            }
        }
    }

    static boolean isUseSharedContextForExternalView() {
        return (sFlags & FLAG_USE_ADS_SHARED_CONTEXT_FOR_EXTERNAL_VIEW) != 0;
    }

    /**
     * <p>
     * Initialize all registered providers.
     * </p>
     *
     * @param context a context (never <code>null</code>).
     */
    public static void triggerInitialize(@NonNull final Context context) {
        closeRegistrations();

        if ((sFlags & FLAG_ENABLED) != 0) {
            for (final AdsProvider provider : sAdsProviders) {
                provider.initialize(context);
            }
        }
    }

    /**
     * <p>
     * Hands the application to all registered providers for implementation specific operations.
     * </p>
     *
     * @param context an application context (never <code>null</code>).
     */
    public static void onApplicationContext(@NonNull final Application context) {
        closeRegistrations();

        if ((sFlags & FLAG_ENABLED) != 0) {
            for (final AdsProvider provider : sAdsProviders) {
                provider.setApplication(context);
            }
        }
    }

    /**
     * <p>
     * Forwards the started activity to all registered providers and counts app starts on the first started activity.
     * </p>
     *
     * @param activity an activity (never <code>null</code>).
     */
    public static void onActivityStarted(@NonNull final Activity activity) {
        closeRegistrations();

        if ((sFlags & FLAG_ENABLED) != 0) {
            for (final AdsProvider provider : sAdsProviders) {
                provider.onActivityStarted(activity);
            }
        }

        // An app start is counted whenever the number of started activities rises from 0. That
        // includes returning from the background, not only a process start.
        if (sActivityCount++ == 0) {

            final SharedPreferences prefs = activity.getSharedPreferences("ads", Context.MODE_PRIVATE);

            // -1 marks the count as not yet read from preferences, so it is read once per process.
            if(sAppStartCount == -1) {
                sAppStartCount = Math.max(0, prefs.getInt("appstartCount", 0));
            }

            // The stored count only grows while it is below one of the two minimums. Once both are
            // reached, preferences are no longer written.
            if(sAppStartCount <  sMinimumBannerAppStarts || sAppStartCount < sMinimumInterstitialAppStarts) {
                prefs.edit().putInt("appstartCount", ++sAppStartCount).commit();
            }

        }
        


    }

    /**
     * <p>
     * A call to this method is mandatory (except own AdView pause implementation). If not called, ads won't stop on app pause!
     * </p>
     *
     * @param activity an activity (never <code>null</code>).
     */
    public static void onActivityPaused(@NonNull final Activity activity) {
        closeRegistrations();

        if ((sFlags & FLAG_ENABLED) != 0) {
            for (final AdsProvider provider : sAdsProviders) {
                provider.onActivityPaused(activity);
            }
        }
    }

    /**
     * <p>
     * A call to this method is mandatory (except own AdView resume implementation). If not called, ads won't start on app resume!
     * </p>
     *
     * @param activity an activity (never <code>null</code>).
     */
    public static void onActivityResumed(@NonNull final Activity activity) {
        closeRegistrations();

        if ((sFlags & FLAG_ENABLED) != 0) {
            for (final AdsProvider provider : sAdsProviders) {
                provider.onActivityResumed(activity);
            }
        }
    }

    /**
     * <p>
     * Forwards the stopped activity to all registered providers, clears its shared context targets
     * and notifies the providers when the last activity stopped.
     * </p>
     *
     * @param activity an activity (never <code>null</code>).
     */
    public static void onActivityStopped(@NonNull final Activity activity) {
        closeRegistrations();

        if ((sFlags & FLAG_ENABLED) != 0) {
            for (final AdsProvider provider : sAdsProviders) {
                provider.onActivityStopped(activity);
            }
        }

        // The map is keyed weakly by Context. A stopped activity's shared context loses its
        // targets but stays mapped until the activity is collected.
        final AdsSharedContext sharedContext = sSharedContexts.get(activity);

        if (sharedContext != null) {
            sharedContext.clearTargets();
        }

        // A stop without a matching start cannot drive the count below 0.
        if (sActivityCount > 0) {
            --sActivityCount;
        }

        // Fires only when the last started activity stops and ads are enabled.
        if (sActivityCount == 0 && (sFlags & FLAG_ENABLED) != 0) {
            for (final AdsProvider provider : sAdsProviders) {
                provider.onLastActivityStopped(activity);
            }
        }
    }

    /**
     * <p>
     * Mostly recommended to always recreate ads on changes in user configuration.<br />
     * Here for example the user fav list.
     * </p>
     */
    public static void regenerate() {
        closeRegistrations();

        if ((sFlags & FLAG_ENABLED) != 0) {
            for (final AdsProvider provider : sAdsProviders) {
                provider.regenerate();
            }
        }
    }

    /**
     * <p>
     * Most important is that you call this method for initial ad display. Without a call to this method, all ads (except their initialization) are disabled!
     * </p>
     *
     * @param objAds an Ads configuration received from server
     * @see #createView(android.content.Context, int, int)
     * @see #createView(android.content.Context, int, int, de.evlator.gong.ads.AdsExtraData)
     * @see #createView(android.content.Context, int, int, de.evlator.gong.ads.AdsSharedContext)
     * @see #createView(android.content.Context, int, int, de.evlator.gong.ads.AdsSharedContext, de.evlator.gong.ads.AdsExtraData)
     */
    public static void load(@Nullable final JSONObject objAds) {
        closeRegistrations();

        // Providers get the general data even while ads are disabled.
        if (objAds != null) {
            for (final AdsProvider provider : sAdsProviders) {
                provider.parseGeneralData(objAds);
            }
        }

        final JSONObject objListing = objAds != null ? objAds.optJSONObject(PROP_ADS_CATEGORY_LISTING) : null;

        // Only categories present in the listing object are replaced; a missing category keeps the
        // placements of an earlier load. Without a listing object, all categories are reset.
        if (objListing != null) {
            final String[] listingCategories = new String[]{
                    PROP_ADS_CATEGORY_LISTING_PROGRAM,
                    PROP_ADS_CATEGORY_LISTING_SEARCH,
                    PROP_ADS_CATEGORY_LISTING_TVPLANER,
                    PROP_ADS_CATEGORY_DETAILS,
                    PROP_ADS_CATEGORY_HIGHLIGHTS,
                    PROP_ADS_CATEGORY_OVERVIEW
            };

            for (int categoryIndex = 0; categoryIndex < listingCategories.length; ++categoryIndex) {
                PlacementData[] placements = PlacementData.EMPTY;

                final JSONArray arrListingPlacements = objListing.optJSONArray(listingCategories[categoryIndex]);

                if (arrListingPlacements != null) {
                    int lastEnd = -1;

                    for (int placementIndex = 0, len = arrListingPlacements.length(); placementIndex < len; ++placementIndex) {
                        final JSONObject objListingPlacement = arrListingPlacements.optJSONObject(placementIndex);

                        if (objListingPlacement != null) {
                            Object[] providerData = null;

                            for (int providerIndex = 0; providerIndex < sAdsProviders.length; ++providerIndex) {
                                final AdsProvider provider = sAdsProviders[providerIndex];

                                final Object objProviderData = provider.parseViewData(objAds, objListing, objListingPlacement);

                                if (objProviderData != null) {
                                    if (providerData == null) {
                                        // Allocated lazily and indexed like sAdsProviders. It
                                        // stays null when no provider takes the placement, and
                                        // createView then returns null for it.
                                        providerData = new Object[sAdsProviders.length];
                                    }

                                    providerData[providerIndex] = objProviderData;
                                }
                            }

                            final PlacementData placement = new PlacementData();

                            // A negative "a" becomes 0.
                            placement.after = Math.max(0, AdsProvider.optInt(objListingPlacement, PROP_ADS_AFTER, 0));
                            placement.repeat = Math.max(-1, AdsProvider.optInt(objListingPlacement, PROP_ADS_REPEAT, 0));
                            placement.placeholderMinHeight = Math.max(0, AdsProvider.getInheritInt(PROP_ADS_PLACEMENT_MIN_HEIGHT, 0, objAds, objListing, objListingPlacement));
                            placement.placeholderMaxHeight = Math.max(0, AdsProvider.getInheritInt(PROP_ADS_PLACEMENT_MAX_HEIGHT, 0, objAds, objListing, objListingPlacement));
                            placement.providerData = providerData;

                            {
                                final PlacementData[] cpy = new PlacementData[placements.length + 1];

                                System.arraycopy(placements, 0, cpy, 0, placements.length);
                                cpy[placements.length] = placement;
                                placements = cpy;
                            }

                            // Each placement starts after the previous one ends. lastEnd is the
                            // last ad position so far, -1 before the first placement. Example:
                            // after=3, repeat=2 gives start=max(2,0)=2 and end=2+2*3=8, so ads sit
                            // at 2, 5 and 8. A next placement with after=4 then starts at
                            // max(12,9)=12. With after=0 the start is simply lastEnd+1.
                            placement.start = Math.max(placement.after + lastEnd, lastEnd + 1);

                            // A repeat of -1 runs the placement to the end of the listing; any
                            // negative config value is clamped to -1. Parsing of this category
                            // stops here, so later placements in the array are never used.
                            if (placement.repeat == -1) {
                                placement.end = Integer.MAX_VALUE;
                                break;
                            } else {
                                // A placement holds repeat+1 ads, the last one at
                                // start+repeat*after. With after=0, end equals start, so it covers
                                // a single position.
                                lastEnd = placement.start + (placement.repeat) * placement.after;

                                placement.end = lastEnd;
                            }
                        }
                    }

                    sPlacements[categoryIndex] = placements;
                }
            }
        } else {
            for (int i = 0; i < sPlacements.length; ++i) {
                sPlacements[i] = PlacementData.EMPTY;
            }
        }

        final JSONObject objInterstitial = objAds != null ? objAds.optJSONObject(PROP_ADS_CATEGORY_INTERSTITIAL) : null;

        if (objInterstitial != null) {
            Object[] providerData = null;

            for (int providerIndex = 0; providerIndex < sAdsProviders.length; ++providerIndex) {
                final AdsProvider provider = sAdsProviders[providerIndex];

                final Object objProviderData = provider.parseInterstitialData(objAds, objInterstitial);

                if (objProviderData != null) {
                    if (providerData == null) {
                        providerData = new Object[sAdsProviders.length];
                    }

                    providerData[providerIndex] = objProviderData;
                }
            }

            sInterstitialData.providerData = providerData;

            // "y" is in seconds, so 60 becomes 60000 ms. The long cast keeps the product from
            // overflowing int.
            sInterstitialData.interval = Math.max(0, 1000 * (long) AdsProvider.optInt(objInterstitial, PROP_ADS_INTERVAL, 0));
        } else {
            // Null provider data makes triggerInterstitial return false; the earlier interval is
            // kept.
            sInterstitialData.providerData = null;
        }
    }

    /**
     * <p>
     * Whenever it possible, use {@link #createView(android.content.Context, int, int, de.evlator.gong.ads.AdsSharedContext)}.<br />
     * Usually this method is called without call to {@link de.evlator.gong.ads.AdsFactory#load(org.json.JSONObject) load(JSONObject)} and has no effect!
     * </p>
     *
     * @param context  a context (never <code>null</code>).
     * @param position the index of the view in listing
     * @param flags    a combination of VIEW_TYPE_ and VIEW_PLACEHOLDER_ flags!
     * @return a view or <code>null</code>.
     */
    @Nullable
    public static View createView(@NonNull final Context context, final int position, final int flags) {
        return createView(context, position, flags, null, null);
    }

    /**
     * Usually this method is called without call to {@link de.evlator.gong.ads.AdsFactory#load(org.json.JSONObject) (JSONObject)} and has no effect!
     * Whenever it possible, use {@link #createView(android.content.Context, int, int, de.evlator.gong.ads.AdsSharedContext, de.evlator.gong.ads.AdsExtraData)}!
     *
     * @param context   a context (never <code>null</code>).
     * @param position  the index of the view in listing
     * @param flags     a combination of VIEW_TYPE_ and VIEW_PLACEHOLDER_ flags
     * @param extraData a holder object to transmit custom data through the whole ads library.
     * @return a view or <code>null</code>.
     */
    @Nullable
    public static View createView(@NonNull final Context context, final int position, final int flags, @Nullable final AdsExtraData extraData) {
        return createView(context, position, flags, null, extraData);
    }

    @Nullable
    public static View createView(@NonNull final Context context, final int position, final int flags, @Nullable final AdsSharedContext sharedContext) {
        return createView(context, position, flags, sharedContext, null);
    }

    /**
     * Use a call to {@link #load(org.json.JSONObject) load(JSONObject)} before you mean to create any ad view.<br />
     * Before you want to display an ad view, check with {#link {@link #hasAdViewAtPosition(int, int)} or {#link {@link #getMaxHeightForPlacement(int, int)} if the position has ads. Don't put empty views in your listings or it will stay empty!
     *
     * @param context       a context (never <code>null</code>).
     * @param position      the index of the view in listing
     * @param flags         a combination of VIEW_TYPE_ and VIEW_PLACEHOLDER_ flags
     * @param sharedContext use this if there are more than one view with ads in one activity with the same data!
     * @param extraData     a holder object to transmit custom data through the whole ads library.
     * @return a view or <code>null</code>.
     * @see #INTERSTITIAL_TYPE_IN_APP
     * @see #INTERSTITIAL_TYPE_STARTUP
     * @see #triggerInterstitial(android.content.Context, int, de.evlator.gong.ads.AdsFactory.AdsInterstitialListener)
     */
    @Nullable
    public static View createView(@NonNull final Context context, final int position, final int flags, @Nullable final AdsSharedContext sharedContext, @Nullable final AdsExtraData extraData) {
        closeRegistrations();

        // sAppStartCount is -1 until the first onActivityStarted. So even with a minimum of 0, no
        // ad is created before an activity has started.
        if ((flags & VIEW_TYPE_MASK) == 0 || (sFlags & FLAG_ENABLED) == 0 || sAppStartCount < sMinimumBannerAppStarts) {
            return null;
        }

        // The type bits pick the listing category: type 1 (PROGRAM) reads index 0, which load
        // fills from "p". Type 7 reaches the last slot, which load never fills, so it always gives
        // no ad. The length check cannot trigger for a 3-bit type.
        final PlacementData[] placements = sPlacements.length < (flags & VIEW_TYPE_MASK) ? null : sPlacements[(flags & VIEW_TYPE_MASK) - 1];

        if (placements == null || placements.length == 0) {
            return null;
        }

        int fillerIndex = 1;
        View view = null;

        // fillerIndex is a 1-based running ad number across placements. Every placement passed
        // adds repeat+1, the number of ads it holds. With ads at 2, 5, 8 and then from 12 every 4,
        // the second placement starts at filler 4, so position 16 gets filler 4+1=5. Starts
        // ascend, so the loop stops at the first placement that begins past position.
        for (int placementIndex = 0; placementIndex < placements.length && placements[placementIndex].start <= position; fillerIndex += placements[placementIndex].repeat, ++fillerIndex, ++placementIndex) {
            final PlacementData placement = placements[placementIndex];

            if (placement.start <= position && placement.end >= position) {
                if (placement.after == 0) {
                    view = createView(context, placement, fillerIndex + position - placement.start, flags, sharedContext, extraData, null, null);
                } else if ((position - placement.start) % placement.after == 0) {
                    final int filler = +(position - placement.start) / placement.after;

                    view = createView(context, placement, fillerIndex + filler, flags, sharedContext, extraData, null, null);
                }
                // Ranges never overlap, so once the covering placement is found no later one can
                // match. Positions between its repeats get null.
                break;
            }
        }

        return view;
    }

    @Nullable
    static View createView(@NonNull final Context context, @NonNull final PlacementData placement, final int filler, final int flags, @Nullable AdsSharedContext sharedContext, @Nullable final AdsExtraData extraData, @Nullable AdsSharedView sharedView, @Nullable AdsContainer view) {
        final Object[] providerData = placement.providerData;

        if (providerData != null) {
            // The global shared-context flag replaces even a caller's own shared context with the
            // one mapped to this Context. ADS_SHARED_CONTEXT only applies when the caller passed
            // none.
            if ((sharedContext == null && (flags & ADS_SHARED_CONTEXT) != 0) || (sFlags & FLAG_USE_ADS_SHARED_CONTEXT) != 0) {
                sharedContext = sSharedContexts.get(context);

                if (sharedContext == null) {
                    sharedContext = AdsSharedContext.create();
                    sSharedContexts.put(context, sharedContext);
                }
            }

            // A placement the shared context already contains gets a new AdsSharedView without
            // asking any provider.
            if (sharedContext != null && sharedView == null && sharedContext.contains(placement)) {
                sharedView = new AdsSharedView(context, sharedContext, placement);
                sharedView.flags = flags;
                sharedView.position = filler;
                sharedView.extraData = extraData;
                return sharedView;
            }

            int providerIndex = 0;
            View innerView = null;

            // A non-null container means a re-run for a view whose provider gave up. The search
            // resumes with the provider after the one it used.
            if (view != null) {
                providerIndex = view.provider + 1;
            }

            for (; providerIndex < providerData.length; ++providerIndex) {
                if (providerData[providerIndex] != null) {
                    innerView = sAdsProviders[providerIndex].createView(context, filler, providerData[providerIndex], extraData);

                    if (innerView != null) {
                        break;
                    }
                }
            }

            // Every provider has been tried for this container. What stays depends on the
            // placeholder mode.
            if (innerView == null && view != null && providerIndex == sAdsProviders.length) {
                // forward to end, all providers gone
                if ((flags & VIEW_PLACEHOLDER_IF_EMPTY) != 0) {
                    // clean up add inner views
                    view.removeAllViews();

                    // add placeholder
                    View.inflate(context, R.layout.listingad_placeholder_text, view);
                    // placeholderCount is the number of leading children that belong to the
                    // placeholder; every later child is provider content.
                    view.placeholderCount = view.getChildCount();
                } else if ((flags & VIEW_PLACEHOLDER_TEXT) != 0 && view.getChildCount() > view.placeholderCount) {
                    // clean up add inner views
                    view.removeViews(view.placeholderCount, view.getChildCount() - view.placeholderCount);
                } else {
                    // clean up add inner views
                    view.removeAllViews();

                    // reset minimum size
                    view.setMinHeight(0);
                }
            }

            // A container is only created when a provider gave a view or a placeholder mode asks
            // for one.
            if (view == null && (innerView != null || (flags & (VIEW_PLACEHOLDER_TEXT | VIEW_PLACEHOLDER_IF_EMPTY)) != 0)) {
                view = new AdsContainer(context);
                // The heights from the config are in dp and are converted to pixels here.
                view.setMaxHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, placement.placeholderMaxHeight, context.getResources().getDisplayMetrics()));
                view.setMinHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, placement.placeholderMinHeight, context.getResources().getDisplayMetrics()));
                view.flags = flags;
                view.placement = placement;
                view.position = filler;
                view.extraData = extraData;

                if ((flags & VIEW_PLACEHOLDER_TEXT) != 0 || (innerView == null && (flags & VIEW_PLACEHOLDER_IF_EMPTY) != 0)) {
                    View.inflate(context, R.layout.listingad_placeholder_text, view);
                    view.placeholderCount = view.getChildCount();
                }
            }

            if (view != null) {
                // Can equal the provider count after all were tried, so a later re-run finds no
                // provider left.
                view.provider = providerIndex;

                // Drops old provider content but keeps the placeholder children.
                if (view.getChildCount() > view.placeholderCount) {
                    // clean up add inner views
                    view.removeViews(view.placeholderCount, view.getChildCount() - view.placeholderCount);
                }

                if (innerView != null) {
                    view.addView(innerView);
                }

                if (sharedContext != null) {
                    if (sharedView == null) {
                        sharedView = new AdsSharedView(context, sharedContext, placement);
                        sharedView.flags = flags;
                        sharedView.position = filler;
                        sharedView.extraData = extraData;
                    }

                    // A shared view holds a single container, so a re-run with an existing shared
                    // view adds no second one.
                    if (sharedView.getChildCount() == 0) {
                        sharedView.addView(view);
                    }
                }
            }
        }

        return sharedView != null ? sharedView : view;
    }

    /**
     * <p>
     * You may could need the maximum view height for the view holder or another purpose.<br />
     * Usually this method is called without call to {@link de.evlator.gong.ads.AdsFactory#load(org.json.JSONObject) load(JSONObject)} and returns {@value android.view.ViewGroup.LayoutParams#WRAP_CONTENT}!
     * </p>
     *
     * @param position the index of the view in listing
     * @param flags    a combination of VIEW_TYPE_ flags
     * @return the maximum height of the view at position for view group LayoutParams.
     */
    public static int getMaxHeightForPlacement(final int position, final int flags) {
        closeRegistrations();

        if ((flags & VIEW_TYPE_MASK) == 0 || (sFlags & FLAG_ENABLED) == 0 || sAppStartCount < sMinimumBannerAppStarts) {
            return ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        final PlacementData[] placements = sPlacements.length < (flags & VIEW_TYPE_MASK) ? null : sPlacements[(flags & VIEW_TYPE_MASK) - 1];

        if (placements == null || placements.length == 0) {
            return ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        int fillerIndex = 1;

        for (int placementIndex = 0; placementIndex < placements.length && placements[placementIndex].start <= position; fillerIndex += placements[placementIndex].repeat, ++fillerIndex, ++placementIndex) {
            final PlacementData placement = placements[placementIndex];

            if (placement.start <= position && placement.end >= position) {
                // Same lookup as createView. Positions between repeats fall back to WRAP_CONTENT.
                if (placement.after != 0 && (position - placement.start) % placement.after != 0) {
                    break;
                } else {
                    // The "f" value converted from dp to pixels; WRAP_CONTENT when the config sets none.
                    if (placement.placeholderMaxHeight == 0) {
                        return ViewGroup.LayoutParams.WRAP_CONTENT;
                    }
                    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, placement.placeholderMaxHeight, Resources.getSystem().getDisplayMetrics());
                }
            }
        }

        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    /**
     * <p>
     * Use it to check if the provided listing position is an ad. Must be called before you create an AdsViewHolder, or it won't have an ad!<br />
     * Usually this method is called without call to {@link de.evlator.gong.ads.AdsFactory#load(org.json.JSONObject) load(JSONObject)} and returns <code>{@value false})</code>!
     * </p>
     *
     * @param position the index of the view in listing
     * @param flags    a combination of VIEW_TYPE_ flags
     * @return <code>true</code> if there is an ad at index position in listing.
     * @see #createView(android.content.Context, int, int, de.evlator.gong.ads.AdsSharedContext, de.evlator.gong.ads.AdsExtraData)
     */
    public static boolean hasAdViewAtPosition(final int position, final int flags) {
        closeRegistrations();

        if ((flags & VIEW_TYPE_MASK) == 0 || (sFlags & FLAG_ENABLED) == 0 || sAppStartCount < sMinimumBannerAppStarts) {
            return false;
        }

        final PlacementData[] placements = sPlacements.length < (flags & VIEW_TYPE_MASK) ? null : sPlacements[(flags & VIEW_TYPE_MASK) - 1];

        if (placements == null || placements.length == 0) {
            return false;
        }

        for (int placementIndex = 0, fillerIndex = 1; placementIndex < placements.length && placements[placementIndex].start <= position; fillerIndex += placements[placementIndex].repeat, ++fillerIndex, ++placementIndex) {
            final PlacementData placement = placements[placementIndex];

            if (placement.start <= position && placement.end >= position) {
                // Ranges never overlap, so no other placement can cover this position.
                if (placement.after != 0 && (position - placement.start) % placement.after != 0) {
                    return false;
                } else {
                    return true;
                }
            }
        }

        return false;
    }

    public static interface PossibleInterstitialHolder {

    }

    public interface AdsInterstitialListener {

        void onAdsInterstitialLoaded();

        void onAdsInterstitialShown();

        void onAdsInterstitialClosed();
    }

    /**
     * <p>
     * Uses all providers registered with {@link #registerProvider(de.evlator.gong.ads.AdsProvider) registerProvider(AdsProvider)} to show the ad.
     * </p>
     *
     * @param context  a context (never <code>null</code>).
     * @param typeFlag a combination of INTERSTITIAL_TYPE_ flags
     * @return <code>true</code> if there is a possible ad to display.
     * @see #INTERSTITIAL_TYPE_IN_APP
     * @see #INTERSTITIAL_TYPE_STARTUP
     * @see de.evlator.gong.ads.AdsFactory.AdsInterstitialListener
     */
    public static boolean triggerInterstitial(final Context context, final int typeFlag, final AdsInterstitialListener listener) {
        closeRegistrations();

        // Same app-start gate as for banners. Because of the -1 initial value, it blocks before
        // the first activity start even when the minimum is 0.
        if (sAppStartCount < sMinimumInterstitialAppStarts || context == null || (sFlags & FLAG_ENABLED) == 0) {
            return false;
        }

        // The type must be both requested here and enabled through setEnabledInterstitialTypes.
        if ((sFlags & typeFlag & INTERSTITIAL_TYPE_MASK) == 0) {
            return false;
        }

        // Only one interstitial at a time. A pending or showing one blocks new triggers until it
        // is revoked or falls back.
        if (sInterstitialData.currentProviderContext != null) {
            return false;
        }

        final Object[] providerData = sInterstitialData.providerData;

        if (providerData == null) {
            return false;
        }

        // -1 means not yet read from preferences. A stored 0 means never shown, which skips the
        // interval check.
        if (sInterstitialData.lastShown == -1) {
            sInterstitialData.lastShown = context
                    .getSharedPreferences("ads", Context.MODE_PRIVATE)
                    .getLong("lastInterstitial", 0);
        }

        // Example: with an interval of 60000 and the last one shown 30 seconds ago, now-60000 <
        // lastShown holds, so nothing triggers.
        if (sInterstitialData.lastShown > 0 && System.currentTimeMillis() - sInterstitialData.interval < sInterstitialData.lastShown) {
            return false;
        }

        // Starts after the last provider used, so after a fallback the next provider is tried.
        // revokeInterstitial resets the index to -1, so a new round starts at the first provider.
        for (int providerIndex = sInterstitialData.provider + 1; providerIndex < providerData.length; ++providerIndex) {
            if (providerData[providerIndex] != null) {
                final Object currentContext = sAdsProviders[providerIndex].triggerInterstitial(context, providerData[providerIndex]);

                if (currentContext != null) {
                    sInterstitialData.provider = providerIndex;
                    sInterstitialData.currentProviderContext = currentContext;
                    sInterstitialData.currentFlags = typeFlag;
                    sInterstitialData.listener = listener;
                    return true;
                }
            }
        }

        return false;
    }

    public static boolean showInterstitial(@NonNull final Context context) {
        // Both the provider index and its context must be set; a revoked or fallen-back
        // interstitial is not shown.
        if (sInterstitialData.provider != -1 && sInterstitialData.currentProviderContext != null) {
            sAdsProviders[sInterstitialData.provider].showInterstitial(context, sInterstitialData.currentProviderContext);

            return true;
        }
        return false;
    }

    static void interstitialLoaded(@NonNull final Context context) {
        if (sInterstitialData.listener != null) {
            sInterstitialData.listener.onAdsInterstitialLoaded();
        }

        // This bit comes from the trigger call's typeFlag, not from the enabled types.
        if ((sInterstitialData.currentFlags & INTERSTITIAL_SHOW_WHEN_READY) != 0) {
            showInterstitial(context);
        }
    }

    static void interstitialShown(@NonNull final Context context) {
        sInterstitialData.lastShown = System.currentTimeMillis();
        context.getSharedPreferences("ads", Context.MODE_PRIVATE)
                .edit()
                .putLong("lastInterstitial", sInterstitialData.lastShown)
                .commit();

        if (sInterstitialData.listener != null) {
            sInterstitialData.listener.onAdsInterstitialShown();
        }
    }

    static void interstitialClosed(@NonNull final Context context) {
        // Closing also restarts the interval, measured from the close.
        sInterstitialData.lastShown = System.currentTimeMillis();
        context.getSharedPreferences("ads", Context.MODE_PRIVATE)
                .edit()
                .putLong("lastInterstitial", sInterstitialData.lastShown)
                .commit();

        if (sInterstitialData.listener != null) {
            sInterstitialData.listener.onAdsInterstitialClosed();
        }

        // The listener is called first because revoke clears it.
        revokeInterstitial(context);
    }

    static void interstitialFallback(@NonNull final Context context, @NonNull final Object context_) {
        // Callbacks for a provider context that is no longer current are ignored.
        if (sInterstitialData.currentProviderContext == context_) {
            sInterstitialData.currentProviderContext = null;
            // Retries with the same type and listener; the search resumes after the failed
            // provider.
            if (!triggerInterstitial(context, sInterstitialData.currentFlags, sInterstitialData.listener)) {
                revokeInterstitial(context);
            }
        }
    }

    /**
     * <p>
     * Must be called after an Interstitial display.
     * </p>
     *
     * @param context a context
     */
    public static void revokeInterstitial(@NonNull final Context context) {
        sInterstitialData.currentProviderContext = null;
        sInterstitialData.provider = -1;
        sInterstitialData.listener = null;
    }

    public static void setEnabledInterstitialTypes(final int typeFlags) {
        sFlags = (sFlags & ~INTERSTITIAL_TYPE_MASK) | (typeFlags & INTERSTITIAL_TYPE_MASK);
    }

    public static void onResumeAd(@NonNull final View adView) {
        closeRegistrations();

        if ((sFlags & FLAG_ENABLED) != 0) {
            for (final AdsProvider provider : sAdsProviders) {
                provider.onResumeAd(adView);
            }
        }
    }

    public static void onPauseAd(@NonNull final View adView) {
        closeRegistrations();

        if ((sFlags & FLAG_ENABLED) != 0) {
            for (final AdsProvider provider : sAdsProviders) {
                provider.onPauseAd(adView);
            }
        }
    }

    public static void onDestroyAd(@NonNull final View adView) {
        closeRegistrations();

        if ((sFlags & FLAG_ENABLED) != 0) {
            for (final AdsProvider provider : sAdsProviders) {
                provider.onDestroyAd(adView);
            }
        }
    }

    /**
     * One ad range in a listing: ads at start, start+after, and so on up to end inclusive.
     * providerData is indexed like sAdsProviders.
     */
    static final class PlacementData {

        static final PlacementData[] EMPTY = new PlacementData[0];

        Object[] providerData;

        int after;

        int repeat;

        int placeholderMinHeight;

        int placeholderMaxHeight;

        int start;

        int end;

        @Override
        public boolean equals(final Object o) {
            // after, repeat, start and end are left out. Placements with the same provider data
            // and heights compare equal wherever they sit.
            return o == this ||
                    (o instanceof PlacementData &&
                            ((PlacementData) o).placeholderMinHeight == placeholderMinHeight &&
                            ((PlacementData) o).placeholderMaxHeight == placeholderMaxHeight &&
                            Arrays.equals(((PlacementData) o).providerData, providerData));
        }

        @SuppressWarnings("HardCodedStringLiteral")
        @Override
        public int hashCode() {
            // Hashes the same fields equals uses, through their string form, seeded with 7 and
            // multiplied by 31 per char.
            String prepared = providerData != null ? Arrays.toString(providerData) : "NO_PROVIDER_DATA"; //$NON-NLS-1$
            prepared += '_';
            prepared += String.valueOf(placeholderMinHeight) + '_' + String.valueOf(placeholderMaxHeight);

            int hashCode = 7;

            for (int i = 0; i < prepared.length(); ++i) {
                hashCode = hashCode * 31 + prepared.charAt(i);
            }

            return hashCode;
        }
    }

    /**
     * provider -1 means no provider chosen. A non-null currentProviderContext means an
     * interstitial is pending or showing.
     */
    private static final class InterstitialContext {

        Object[] providerData;

        int provider = -1;

        Object currentProviderContext;

        long interval;

        long lastShown = -1;

        int currentFlags;

        AdsInterstitialListener listener;
    }

    public static void setMinimumAppStarts(final int minimumBanner) {
        if(!sNoMoreRegistrations) {
            sMinimumBannerAppStarts = minimumBanner;
            // Setting one minimum also sets the other while that one is still 0. Both setters are
            // ignored once registrations are closed.
            if(sMinimumInterstitialAppStarts == 0) {
                sMinimumInterstitialAppStarts = minimumBanner;
            }
        }
    }

    public static void setMinimumInterstitialAppStarts(final int minimumInterstitial) {
        if(!sNoMoreRegistrations) {
            sMinimumInterstitialAppStarts = minimumInterstitial;
            if(sMinimumBannerAppStarts == 0) {
                sMinimumBannerAppStarts = minimumInterstitial;
            }
        }
    }

    @NonNull
    static List<AdsContainer> getProviderViewsForActivity(@NonNull final Activity activity, @NonNull final AdsProvider provider) {
        final AdsSharedContext sharedContext = sSharedContexts.get(activity);

        if (sharedContext == null) {
            return Collections.emptyList();
        } else {
            int index = 0;

            // Identity lookup. An unregistered provider, or an activity without a shared context,
            // yields an empty list.
            for (; index < sAdsProviders.length; ++index) {
                if (sAdsProviders[index] == provider) {
                    break;
                }
            }

            if (index == sAdsProviders.length) {
                return Collections.emptyList();
            } else {
                return sharedContext.getViews(index);
            }
        }
    }
}
