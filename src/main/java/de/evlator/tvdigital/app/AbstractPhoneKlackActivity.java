/*
 * Base activity for the TV-guide screens on phones and tablets. It builds the shared window: a
 * left navigation drawer, an optional right drawer for broadcast details, a top bar and drop-downs
 * for channel groups and genres. All filter state (time, time hint, genre, channel group, channel,
 * search terms, open drop-downs, shown detail) lives as extras on the activity's own Intent. The
 * selection handlers change those extras and then call doRefresh or start another activity, and
 * onRefresh reads them back to update every selector. Moves between screens go through
 * ActivityDistributor, which maps a KlackViewEnum to an activity class, and createIntent, which
 * carries the filter extras across. Order matters: onCreate sets the content view before
 * onPostCreate looks up the drawers, and onStart and onStop pair the rotation observer, the
 * purchase listener and the parking of the main frame's views.
 */
package de.evlator.tvdigital.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Point;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import de.lorvanix.base.app.AbstractFunkeActivity;
import de.lorvanix.tvdigital.R;
import de.evlator.gong.ads.AdsFactory;
import de.evlator.app.ContextProvider;
import de.evlator.gong.model.session.WatchItemManager;
import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.Genre;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.PaymentVault;
import de.evlator.gong.model.Time;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.session.AbstractItemAdapter;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.gong.ui.DrawerView;
import de.evlator.gong.ui.GenericWebViewClient;
import de.evlator.gong.ui.MenuView;
import de.evlator.gong.ui.WebView;
import de.evlator.gong.model.CrossDeviceCoupon;
import de.evlator.libPayment.googlePlay.model.IPurchaseActionListener;
import de.evlator.tvdigital.model.session.Session;
import de.evlator.tvdigital.ui.AbstractDetailView;
import de.evlator.tvdigital.ui.DateTimePickerNG;
import de.evlator.tvdigital.ui.GenrePicker;
import de.evlator.tvdigital.ui.MaterialRippleLayout;
import de.evlator.tvdigital.ui.PopupSubscription;
import de.evlator.tvdigital.ui.PopupSubscriptionView;
import de.evlator.tvdigital.ui.ProgramDetailView;
import de.evlator.tvdigital.ui.util.EdgeColorHack;
import de.evlator.ui.GlobalTextScaleService;
import de.evlator.ui.util.ITextFilteredAdapter;
import de.evlator.ui.util.ITextView;
import de.evlator.ui.util.MetricUtil;
import de.evlator.ui.util.SoftInputUtil;
import de.evlator.ui.util.TextLayoutHelper;
import de.evlator.ui.util.ViewParkingUtils;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.CalendarUtil;
import de.evlator.util.Helper;
import de.evlator.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Subclasses fill the content frame through the setupLayout overloads and can veto back presses or
 * rotation handling through the intercept hooks; every purchase and coupon callback of the
 * listener interface below just calls doRefresh so the screen reflects the new purchase state.
 */
public abstract class AbstractPhoneKlackActivity extends AbstractFunkeActivity implements IPurchaseActionListener
{
	/**
	 * These three drop-down drawers are looked up in onPostCreate, so they are null before that
	 * and on layouts without the ids; most callers null-check them.
	 */
	protected DrawerView aDrawerViewActivities;
	protected DrawerView aDrawerViewGenres;
	protected DrawerView aDrawerViewChannelGroups;

	/**
	 * Epoch seconds of the time the screen actually shows; onRefresh prefers it over
	 * EXTRA_TIME_IN_SECONDS and writes it itself when neither extra exists, and every explicit
	 * time or genre change removes it so the requested time is used again.
	 */
	static final String EXTRA_TIME_IN_SECONDS_USED = "timeUsed";
    static final String EXTRA_TIME_IN_SECONDS = "time";
    /**
     * Start of the day (epoch seconds) the user picked in a date picker; onRefresh and
     * updateScrollForNaviTime compare it with the shown day to decide whether the "other time"
     * button stays selected.
     */
    static final String EXTRA_TIME_USER_SELECT_IN_SECONDS = "timeUserSelected";
	/**
	 * Holds a Time ordinal; -1 or absence means no hint, and onRefresh treats that as Now for the
	 * quick time buttons.
	 */
	static final String EXTRA_TIME_HINT = "timeHint";
	static final String EXTRA_GENRE = "genre";
    static final String EXTRA_CHANNELGROUP = "channelgroup";
    static final String EXTRA_CHANNEL = "channel";
	/**
	 * Broadcast id shown in the right detail drawer; onRefresh reopens the drawer while it is
	 * present, and closing the drawer removes it. Long.MIN_VALUE is used as the "absent" value
	 * when reading it.
	 */
	static final String EXTRA_TABLET_DETAIL_ID = "tabletDetailId";
	static final String EXTRA_SEARCH_ALL = "searchAll";
	static final String EXTRA_SEARCH_TITLE = "searchTitle";
	static final String EXTRA_SEARCH_ACTOR = "searchActor";
	static final String EXTRA_SEARCH_DESCRIPTION = "searchDescription";
	static final String EXTRA_SEARCH_CHANNELGROUP = "searchChannelGroup";
	/**
	 * Set while the channel-group or genre drop-down is open (see onDrawerStateChanged), copied by
	 * createIntent and used by onRefresh to reopen that drop-down.
	 */
	static final String EXTRA_DRAWER_CHANNEL_GROUPS = "drawer_channel_open";
	static final String EXTRA_DRAWER_GENRE = "drawer_genre_open";
    /**
     * KlackViewEnum ordinal of the calling screen; getCurrentKlackView turns out-of-range values
     * into null.
     */
    static final String EXTRA_KLACKVIEW = "klackview";
	static final String EXTRA_TARGET = "loginTarget";
	static final String EXTRA_USERNAME = "loginUsername";

	/**
	 * Counted after '*' and spaces are removed from the search text in onActivitySearchSubmit.
	 */
	static final int MIN_SEARCH_TEXT_LENGTH = 2;

    /**
     * Both request-code constants are 0, so the range holds a single code.
     */
    private static final int REQUEST_CODE_FIRST = 0;
    static final int REQUEST_CODE_LAST = REQUEST_CODE_FIRST;

    /**
     * In these date patterns "kk" is the hour of day from 1 to 24.
     */
    static final String STRING_FORMAT_TIME = "kk:mm";
    static final String STRING_FORMAT_DATE3 = "d.M.";

    static final String FILTER_FORMAT_TIME = "kk:mm";
    static final String FILTER_FORMAT_DATE = "yyyy-MM-dd";

	/**
	 * Preferences file and key for the JSON array of broadcast ids maintained by
	 * addBroadcastToRememberStatusChanged.
	 */
	static final String PREF_DETAILS = "pref_details";
	static final String PROP_REMEMBER_STATUS_CHANGED = "prop_remember_status_changed";

	/**
	 * Screen that opened the phone detail activity; it is set in onShowDetails and cleared in
	 * onDestroy or when checkActivityAndFinish finishes it from ProgramDetailActivity, so the
	 * static field does not keep a destroyed activity.
	 */
	static AbstractPhoneKlackActivity sDetailStarterActivity;

	/**
	 * Registered in a field initializer because androidx requires result launchers to be
	 * registered before the activity is started; a granted permission leads on to the exact-alarm
	 * check.
	 */
	public final ActivityResultLauncher<String> requestPermissionLauncher =
		registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
			if (isGranted)
				checkScheduleExactAlarmPermission();
		});

	/**
	 * Filled in onStop when the activity is only stopped and restored then cleared in onStart.
	 */
	private ViewParkingUtils.ViewParkData aParkData;
	private Object aDateSpanDay;
	/**
	 * Genre id for each child index of the genre list, compared with EXTRA_GENRE in onRefresh;
	 * index 0 carries id 0, the value used there when no genre extra is set. The list may have at
	 * most six children because the child index is used directly.
	 */
	private int[] aGenreIds = new int[] {0, 1, 2, 4, 3, 7};
	/**
	 * Cache of the views inflated for each screen layout id, keyed by that id; setupLayout
	 * re-attaches them instead of inflating again, and onDestroy empties it.
	 */
	private SparseArray<View[]> mResources = new SparseArray<>();
	/**
	 * Kept current in onCreate and onConfigurationChanged; handleRotationLock uses it to pick
	 * portrait or landscape when a tablet's auto-rotate is off.
	 */
	private int aCurrentOrientation;
	/**
	 * Registered in onStart and unregistered in onStop; non-null exactly while registered, which
	 * stops a second registration.
	 */
	private MyContentObserver aContentObserver;
	protected boolean aHasOldPassword;
	/**
	 * True when the system auto-rotate setting is 0; refreshed by handleRotationLock on resume and
	 * whenever the setting changes.
	 */
	protected boolean aRotationLocked = false;
	protected boolean isPaused = false;

	/**
	 * Same as the three-argument form with the calling screen's KlackViewEnum passed along.
	 */
	static Intent createIntent(Context context, Class<? extends Activity> activity)
	{
		return createIntent(context, activity, true);
	}

	/**
	 * Builds an explicit intent for one of this app's activities. When the context is an activity,
	 * each filter extra present on its intent is copied with the same type (channel groups as
	 * short, genre and times as int). EXTRA_TIME_IN_SECONDS_USED,
	 * EXTRA_TIME_USER_SELECT_IN_SECONDS, EXTRA_CHANNEL and EXTRA_TABLET_DETAIL_ID are not copied,
	 * so the target starts at the requested time without a single-channel filter or open detail.
	 */
	static Intent createIntent(Context context, Class<? extends Activity> activity, boolean withGenreFilter)
	{
		final Intent activityIntent = new Intent(context, activity);
		activityIntent.setPackage(context.getPackageName());

		if (context instanceof Activity)
		{
			final Intent sourceIntent = ((Activity)context).getIntent();
			if (sourceIntent != null)
			{
				if (sourceIntent.hasExtra(EXTRA_TIME_IN_SECONDS)) activityIntent.putExtra(EXTRA_TIME_IN_SECONDS, sourceIntent.getIntExtra(EXTRA_TIME_IN_SECONDS, -1));
				if (sourceIntent.hasExtra(EXTRA_TIME_HINT)) activityIntent.putExtra(EXTRA_TIME_HINT, sourceIntent.getIntExtra(EXTRA_TIME_HINT, -1));
                if (sourceIntent.hasExtra(EXTRA_CHANNELGROUP)) activityIntent.putExtra(EXTRA_CHANNELGROUP, sourceIntent.getShortExtra(EXTRA_CHANNELGROUP, (short) -1));
				if (sourceIntent.hasExtra(EXTRA_GENRE)) activityIntent.putExtra(EXTRA_GENRE, sourceIntent.getIntExtra(EXTRA_GENRE, -1));
				if (sourceIntent.hasExtra(EXTRA_SEARCH_TITLE)) activityIntent.putExtra(EXTRA_SEARCH_TITLE, sourceIntent.getStringExtra(EXTRA_SEARCH_TITLE));
				if (sourceIntent.hasExtra(EXTRA_SEARCH_ALL)) activityIntent.putExtra(EXTRA_SEARCH_ALL, sourceIntent.getStringExtra(EXTRA_SEARCH_ALL));
				if (sourceIntent.hasExtra(EXTRA_SEARCH_DESCRIPTION)) activityIntent.putExtra(EXTRA_SEARCH_DESCRIPTION, sourceIntent.getStringExtra(EXTRA_SEARCH_DESCRIPTION));
				if (sourceIntent.hasExtra(EXTRA_SEARCH_ACTOR)) activityIntent.putExtra(EXTRA_SEARCH_ACTOR, sourceIntent.getStringExtra(EXTRA_SEARCH_ACTOR));
				if (sourceIntent.hasExtra(EXTRA_SEARCH_CHANNELGROUP)) activityIntent.putExtra(EXTRA_SEARCH_CHANNELGROUP, sourceIntent.getShortExtra(EXTRA_SEARCH_CHANNELGROUP, (short) -1));
				if (sourceIntent.hasExtra(EXTRA_DRAWER_CHANNEL_GROUPS)) activityIntent.putExtra(EXTRA_DRAWER_CHANNEL_GROUPS, sourceIntent.getBooleanExtra(EXTRA_DRAWER_CHANNEL_GROUPS, false));
				if (sourceIntent.hasExtra(EXTRA_DRAWER_GENRE)) activityIntent.putExtra(EXTRA_DRAWER_GENRE, sourceIntent.getBooleanExtra(EXTRA_DRAWER_GENRE, false));
			}
		}

		// Despite its name, the flag controls only whether EXTRA_KLACKVIEW is added; the genre
		// extra above is copied either way.
		if (withGenreFilter)
		{
			// pass the current view of the calling activity
			if (context instanceof AbstractFunkeActivity)
			{
				KlackViewEnum view = ((AbstractFunkeActivity)context).getCurrentKlackView();
				if (view != null)
					activityIntent.putExtra(EXTRA_KLACKVIEW, view.ordinal());
			}
		}

		return activityIntent;
	}

	/**
	 * Recognises the placeholder entry the data uses for slots without programme data by a fixed
	 * text fragment in its clean title; null broadcasts or titles give false.
	 */
	public static boolean checkBroadcastIsPlaceholder(BroadcastNG broadcast)
	{
		return broadcast != null && broadcast.getCleanTitle() != null && broadcast.getCleanTitle().contains("Keine Programminformationen");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Read before any orientation request so handleRotationLock knows the orientation the
		// activity started in.
		aCurrentOrientation = getResources().getConfiguration().orientation;

		// Tablets follow the sensor only while system auto-rotate is on; phones are pinned to
		// portrait except ProgramDetailActivity and LinkCatcherActivity on API 26, where no
		// orientation is requested here. handleRotationLock in onResume then applies its own
		// rules.
		boolean isTablet = AbstractApplication.isTabletApp(this);
		if (isTablet)
		{
			// AutoRotate enabled
			if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) != 0)
			// enable rotation
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		else
		{
			// disable rotation
			if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.O && this instanceof ProgramDetailActivity) ||
				(Build.VERSION.SDK_INT == Build.VERSION_CODES.O && this instanceof LinkCatcherActivity)) // no orientation request for these activities on API 26
			{}
			else
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}

    	// register PIT callback on the global WebViewClient
    	GenericWebViewClient.getInstance().setPITCallback(PhonePITCallback.getInstance());

		// The main layout must be set before the findViewById calls below; setupLayout is the
		// subclass hook that fills the content frame and runs before the listeners are attached.
		setContentView(R.layout.main);
		setupLayout();

		final View chooserGroups = findViewById(R.id.filter_channelgroups);
		if (chooserGroups != null)
		{
			final View chooserGroupsDropdown = findViewById(R.id.tvdigital_channelgroups_dropdown);
			if (chooserGroupsDropdown != null)
			{
				// Keeps the channel-group drop-down as wide as its chooser button and shifts the
				// genre drawer right by the same width, so it opens beside the chooser. Values are
				// only written when they differ because setLayoutParams and setPadding request a
				// new layout, which would call this listener again.
				chooserGroups.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
				{
					@Override
					public void onLayoutChange(View v, final int left, final int top, final int right, final int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
					{
				        // set width of drop down (shown popup)
						final ViewGroup.LayoutParams layoutParams = chooserGroupsDropdown.getLayoutParams();
						int width = layoutParams.width;
						int newWidth = right - left;
						if (width != newWidth)
						{
							layoutParams.width = newWidth;
							chooserGroupsDropdown.setLayoutParams(layoutParams);
						}

						// Fenster mit mehr Innenabstand
						if (aDrawerViewGenres.getPaddingLeft() != newWidth)
						{
							aDrawerViewGenres.setPadding(newWidth,
                                    aDrawerViewGenres.getPaddingTop(),
                                    aDrawerViewGenres.getPaddingRight(),
                                    aDrawerViewGenres.getPaddingBottom());
						}
					}
				});

				chooserGroupsDropdown.setSoundEffectsEnabled(false);
				// Only ChannelGroup items trigger a selection; other adapter items are ignored.
				if (chooserGroupsDropdown instanceof AdapterView<?>)
				{
					((AdapterView<?>) chooserGroupsDropdown).setOnItemClickListener(new AdapterView.OnItemClickListener()
                    {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                        {
                            final Object item = parent.getItemAtPosition(position);
                            if (item instanceof ChannelGroup)
                            {
                                onChannelGroupSelected((ChannelGroup)item);
                            }
                        }
                    });
				}
			}

			chooserGroups.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onToggleChannelGroups(v);
				}
			});
		}

		final View chooserGenres = findViewById(R.id.filter_genres);
		if (chooserGenres != null)
		{
			chooserGenres.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onToggleGenres(v);
				}
			});

			final View genreList = findViewById(R.id.genre_list);
			if (genreList != null)
			{
				// Same width matching as above for the genre list.
				chooserGenres.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
				{
					@Override
					public void onLayoutChange(View v, final int left, final int top, final int right, final int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
					{
						// set width of drop down (shown popup)
						final ViewGroup.LayoutParams layoutParams = genreList.getLayoutParams();
						int width = layoutParams.width;
						int newWidth = right - left;
						if (width != newWidth)
						{
							layoutParams.width = newWidth;
							genreList.setLayoutParams(layoutParams);
						}
					}
				});

				if (genreList instanceof ViewGroup)
				{
					final ViewGroup vgListing = (ViewGroup)genreList;

					final int nCount = vgListing.getChildCount();
					for (int i = 0; i < nCount; i++)
					{
						final View viewGenre = vgListing.getChildAt(i);
						if (viewGenre != null)
							viewGenre.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									onGenreSelected(v);
								}
							});
					}
				}

            }
		}

		View root = findViewById(R.id.root);
		if (root != null)
		{
			// Estimates the soft keyboard height as decor height minus root height and shows the
			// search curtain above 150 dp. Example at density 3: decor 2000 px, root 1400 px gives
			// 600 px, more than 450 px, so the curtain is shown; with root 1900 px it is hidden.
			// Zero heights before the first layout are skipped.
			root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
			{
				@Override
				public void onGlobalLayout()
				{
					if(getWindow() != null)
					{
						View decorView = getWindow().getDecorView();
						if(decorView != null)
						{
							int nKeyboardHeight = decorView.getHeight();
							if(root != null)
							{
								if(nKeyboardHeight != 0 && root.getHeight() != 0)
								{
									nKeyboardHeight = decorView.getHeight() - root.getHeight();
									View curtain = findViewById(R.id.curtain_search);
									if(curtain != null)
									{
										// no curtain in EditChannelsActivity2
										if(curtain.getContext() instanceof EditChannelsActivity2)
										{
											return;
										}

										if(nKeyboardHeight > MetricUtil.dpToPx(150, AbstractPhoneKlackActivity.this))
										{
											curtain.setVisibility(View.VISIBLE);
										}
										else
										{
											curtain.setVisibility(View.GONE);
										}
									}
								}
							}
						}
					}
				}
			});
		}

        EdgeColorHack.apply(this, ContextCompat.getColor(this, R.color.primary_color_main));
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		// Runs after onCreate and onStart, once the content view exists; every drawer reference
		// used elsewhere is filled here.
		aDrawerLayout = findViewById(R.id.nav_left);

		aDrawerViewActivities = findViewById(R.id.tvdigital_activities);
		aDrawerViewGenres = findViewById(R.id.tvdigital_genres);
		aDrawerViewChannelGroups = findViewById(R.id.tvdigital_channelgroups);

		// setup right drawer
        aDrawerRight = findViewById(R.id.drawer_right);
        if(aDrawerRight != null)
        {
        	aDrawerRightContainer = aDrawerRight.findViewById(de.lorvanix.base.R.id.container);

        	if(aDrawerLayout != null)
        	{
        		// The detail drawer stays locked closed so it cannot be swiped open empty;
        		// onShowDetails unlocks it and closing it locks it again.
        		aDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, aDrawerRight);
        	}
        	// One-shot listener: removes itself at once, then sets the detail drawer to 400 dp, or
        	// in portrait to half the real screen width. Example: density 2 gives 800 px in
        	// landscape; a 1600 px wide portrait screen gives 800 px too.
        	aDrawerRight.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
        	{
        		@Override
        		public void onGlobalLayout() 
        		{
        			aDrawerRight.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        			int width = (int)(getResources().getDisplayMetrics().density * 400);

        			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        			{
        				final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        				Point realSize = new Point(displayMetrics.widthPixels, displayMetrics.heightPixels);

        				final WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        				if (windowManager != null)
        				{
        					final Display display = windowManager.getDefaultDisplay();
        					if (display != null)
        						display.getRealSize(realSize);
        				}

        				width = realSize.x / 2;
        			}

        			ViewGroup.LayoutParams layoutParams = aDrawerRight.getLayoutParams();
        			if (layoutParams != null)
        			{
        				layoutParams.width = width;
        				aDrawerRight.setLayoutParams(layoutParams);
        			}
        		}
        	});
        }

        // setup left drawer
        if(aDrawerLayout != null)
        {
        	aDrawerNavigation = aDrawerLayout.findViewById(R.id.navigationbar_left);
        	aDrawerLayout.setScrimColor(0xB3000000);
        }

        if(aDrawerNavigation != null)
        {
        	// install click listeners on the navigation items
			View container = aDrawerNavigation.findViewById(R.id.nav_container);
			if (container instanceof ViewGroup)
			{
				ViewGroup vg = (ViewGroup)container;
				int nCount = vg.getChildCount();

				for (int i = 0; i < nCount; i++)
				{
					View child = vg.getChildAt(i);
					if (child instanceof TextView)
					{
						child.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								onNavigationItemClick(v);
							}
						});
					} else if(child instanceof MaterialRippleLayout)
					{
						MaterialRippleLayout rippleLayout = (MaterialRippleLayout)child;
						if(rippleLayout.getChildCount() > 0)
						{
							rippleLayout.getChildAt(0).setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									onNavigationItemClick(v);
								}
							});
						}
					}
				}
			}

        	// Sizes the navigation drawer once it has been measured. Tablets in landscape get 400
        	// dp, tablets in portrait half the real screen width, phones the smaller of real width
        	// minus the top bar height and five bar heights. Example phone: width 1080, bar 168
        	// gives min(912, 840) = 840.
        	aDrawerNavigation.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        	{
        		@Override
        		public void onGlobalLayout()
        		{
        			final int width = aDrawerNavigation.getWidth();
        			// The listener stays registered until a positive width is seen, because
        			// earlier layout passes may report 0.
        			if (width > 0)
        			{
        				aDrawerNavigation.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		    			final DisplayMetrics dm = getResources().getDisplayMetrics();
		    			Point real = new Point(dm.widthPixels, dm.heightPixels);

                        int size = 0;
                        if (AbstractApplication.isTabletApp(AbstractPhoneKlackActivity.this) && getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)
                        {
							size = (int) (400.0f * dm.density);
                        }
                        else
                        {
			    			int nOverlapping = getResources().getDimensionPixelOffset(R.dimen.navigation_top_bar_height);

							final WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
							if (windowManager != null)
							{
								final Display display = windowManager.getDefaultDisplay();
								if (display != null)
									display.getRealSize(real);
							}

                        	if (!AbstractApplication.isTabletApp(AbstractPhoneKlackActivity.this))
                        	{
                        		size = Math.min(real.x - nOverlapping, 5 * nOverlapping);
                        	}
                        	else
                        	{
								size = real.x / 2;
                        	}
                        }

                        ViewGroup.LayoutParams layoutParams = aDrawerNavigation.getLayoutParams();
                        if (layoutParams != null)
                        {
                            layoutParams.width = size;
                            aDrawerNavigation.setLayoutParams(layoutParams);
                        }
        			}
        		}
        	});
        }

		// attach to open button
		View buttonMenu = findViewById(de.lorvanix.base.R.id.button_menu);
        if(buttonMenu != null)
        {
        	// Toggles the left navigation drawer; the drawer layout is expected to exist whenever
        	// the menu button does.
        	buttonMenu.setOnClickListener(new View.OnClickListener()
        	{
				@Override
				public void onClick(View v)
				{
					if(aDrawerLayout.isDrawerOpen(aDrawerNavigation))
					{
                		aDrawerLayout.closeDrawer(aDrawerNavigation);
					}
					else
					{
						aDrawerLayout.openDrawer(aDrawerNavigation);
					}
				}
			});
        }
        
		// hide menu and curtain on slide changes
		DrawerLayout.SimpleDrawerListener drawerListener = new DrawerLayout.SimpleDrawerListener()
		{
			// Opening any drawer closes the genre and activity drop-downs; the channel-group
			// drop-down is not touched here.
			@Override public void onDrawerOpened (View drawerView)
			{
				closeDrawerViews();
			}

			// During a slide the drop-downs are closed unless the navigation drawer is already
			// fully open.
			@Override public void onDrawerSlide (View drawerView, float slideOffset)
			{
				if (!aDrawerLayout.isDrawerOpen(aDrawerNavigation))
				{
					closeDrawerViews();
				}
			}

			@Override
			public void onDrawerClosed(View drawerView)
			{
				// Scrolls the navigation back to the top so it reopens at its first entry.
				if(drawerView == aDrawerNavigation)
				{
					View sv = ViewUtil.findViewByClass(drawerView, ScrollView.class);
					if (sv != null)
						sv.scrollTo(0, 0);
				}
				
				if(aDrawerRight != null)
				{
					// Closing the detail drawer locks it again and drops the detail id, so the
					// next onRefresh does not reopen it.
					if(drawerView == aDrawerRight)
					{
		        		aDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, aDrawerRight);
						getIntent().getLongExtra(EXTRA_TABLET_DETAIL_ID, -1L);
						getIntent().removeExtra(EXTRA_TABLET_DETAIL_ID);
					}
				}
			}
	    };

	    aDrawerLayout.addDrawerListener(drawerListener);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		aCurrentOrientation = newConfig.orientation;
	}

	@Override
	protected void onResume()
	{
		// Cleared before super.onResume so code run from the superclass resume already sees the
		// activity as active.
		isPaused = false;
		super.onResume();
		// Re-read on every resume because the rotation observer is unregistered while the activity
		// is stopped and the setting may have changed meanwhile.
		handleRotationLock();
	}

	@Override
	protected void onPause()
	{
		isPaused = true;
		super.onPause();
	}

	/**
	 * Reads the calling screen's view from the intent; a missing extra or an ordinal outside the
	 * enum gives null.
	 */
	@Override
	public KlackViewEnum getCurrentKlackView()
	{
		KlackViewEnum view = null;
		Intent intent = getIntent();
		if(intent.hasExtra(EXTRA_KLACKVIEW))
		{
			int nIndex = intent.getIntExtra(EXTRA_KLACKVIEW, -1);
			if(nIndex >= 0 && (nIndex < KlackViewEnum.values().length))
				view = KlackViewEnum.values()[nIndex];
		}
		return view;
	}

	/////////////////////////////////////////////////////////////////////////
	// onBackPressed(View view)
	/////////////////////////////////////////////////////////////////////////
	public void onBackPressed(View view)
	{
		onBackPressed();
	}
	/////////////////////////////////////////////////////////////////////////
	// onBackPressed()
	/////////////////////////////////////////////////////////////////////////
	@Override 
	public void onBackPressed()
	{
		// Back handling in priority order: close any open drawer, then leave a visible quick
		// search (except on SearchResultNGActivity), then the subclass hook, and only then the
		// default back behaviour.
		if (aDrawerLayout != null && (aDrawerLayout.isDrawerOpen(Gravity.START) || aDrawerLayout.isDrawerOpen(Gravity.END)))
		{
			aDrawerLayout.closeDrawers();
			return;
		}

		if(!(this instanceof SearchResultNGActivity))
		{
			View container = findViewById(R.id.navigation_top_quicksearch);
			if(container != null)
			{
				if(container.getVisibility() == View.VISIBLE)
				{
					hideTopSearch();
					return;
				}
			}
		}

		if(onInterceptBackPressed())
				return;
		
		super.onBackPressed();
	}

	/**
	 * Subclasses return true to consume the back press after drawers and quick search were
	 * handled.
	 */
	protected boolean onInterceptBackPressed()
	{
		return false;
	}

	/**
	 * Subclasses return true to skip the orientation requests; aRotationLocked is already updated
	 * when this is asked.
	 */
	protected boolean onInterceptRotationLock()
	{
		return false;
	}

	/**
	 * Brings all selectors in line with the intent extras: navigation entries, genre list,
	 * channel-group list and label, date/time label, quick time buttons, subscription entries and
	 * the detail drawer. After the superclass refresh, a view stored for deep-linking is opened
	 * once.
	 */
	@Override
	public void onRefresh()
	{
		Intent intent = getIntent();
		
		getSession();

		if(aDrawerViewActivities != null)
        {
			ViewGroup vgActivityList = (ViewGroup) aDrawerViewActivities.findViewById(R.id.activity_list);
        	
			if(vgActivityList != null)
			{
				if(vgActivityList != null && vgActivityList.getChildCount() > 0)
				{
					// Screens outside the navigation (e.g. InfoActivity) have no current view: none is selected.
					int nCurrentFunktion = getCurrentKlackView() != null ? getCurrentKlackView().ordinal() : -1;
					for (int i = 0; i < vgActivityList.getChildCount(); i++)
					{
						View c = vgActivityList.getChildAt(i);
						if(c != null)
							try
							{
								// Entry tags hold KlackViewEnum ordinals as strings; entries whose
								// tag cannot be parsed are logged and skipped.
								c.setSelected(Integer.parseInt((String) c.getTag()) == nCurrentFunktion);
							} catch (Throwable e)
							{
								e.printStackTrace();
							}
					}
				}
			}
        }

		if(aDrawerViewGenres != null)
        {
			ViewGroup vgGenreList = (ViewGroup)aDrawerViewGenres.findViewById(R.id.genre_list);
			if(vgGenreList != null && vgGenreList.getChildCount() > 0)
			{
				// A missing genre extra counts as 0, which selects the first entry of aGenreIds.
				int nGenreId = intent.getIntExtra(EXTRA_GENRE, 0);
				for (int i = 0; i < vgGenreList.getChildCount(); i++)
				{
					View c = vgGenreList.getChildAt(i);
					if(c != null)
						c.setSelected(aGenreIds[i] == nGenreId);
				}
			}
        }

        // ChannelGroups
        boolean bUpdateChannelGroupsUI = false;
        // Selection -1 clears the list selection when no channel group is current.
        AdapterView cg = ViewUtil.findViewByClass(findViewById(R.id.tvdigital_channelgroups), AdapterView.class);
        Adapter cga;
        ChannelGroup channelGroup = null;
        if (cg != null && ((cga = cg.getAdapter()) instanceof AbstractItemAdapter))
        {
			channelGroup = getCurrentChannelGroup();
			if (channelGroup != null)
			{
				cg.setSelection(((AbstractItemAdapter)cga).getItemPosition(channelGroup));
			}
			else
				cg.setSelection(-1);

			bUpdateChannelGroupsUI = true;
        }

		// ChannelGroup Selection
		TextView textChannelGroup = ViewUtil.findViewByClass(findViewById(R.id.textChannelGroupSelected), TextView.class);
		// Reuses the group fetched above when the list was updated, otherwise asks
		// getCurrentChannelGroup itself.
		if(textChannelGroup != null)
		{
			if(!bUpdateChannelGroupsUI)
				channelGroup = getCurrentChannelGroup();
			if(channelGroup != null)
				textChannelGroup.setText(Helper.selectNotNull(new String[] { channelGroup.getNameClean(), "" }));
			else
				textChannelGroup.setText("");
		}

		// DateTime Selection
		TextView textDateTime = ViewUtil.findViewByClass(findViewById(R.id.textDateTimeSelected), TextView.class);
		if(textDateTime != null)
		{
			// Shown time: the used time, else the requested time, else now rounded down to the
			// minute and stored as used with hint Now. Example: now 1700000123 s gives 1700000123
			// - 23 = 1700000100.
			int nTime = intent.getIntExtra(EXTRA_TIME_IN_SECONDS_USED, -1);
			if(nTime == -1)
				nTime = intent.getIntExtra(EXTRA_TIME_IN_SECONDS, -1);
			if(nTime == -1)
			{
				nTime = (int)(System.currentTimeMillis() / 1000);
				nTime = nTime - (nTime % 60);
				intent.putExtra(EXTRA_TIME_IN_SECONDS_USED, nTime);
				intent.putExtra(EXTRA_TIME_HINT, Time.Now.ordinal());
			}
			
			int nTimeHint = intent.getIntExtra(EXTRA_TIME_HINT, -1);
			// Without a hint the label is formatted with a null Time.
			textDateTime.setText(CalendarUtil.formatDayTimeSelection(this, nTime, nTimeHint != -1 ? Time.values()[nTimeHint] : null));
		}

        // Time Buttons
        View navi = getNavigationTop();
        if (navi != null)
        {
        	// Same resolution as above; if the label block already ran it finds the stored used
        	// time.
        	int nTime = intent.getIntExtra(EXTRA_TIME_IN_SECONDS_USED, -1);
			if(nTime == -1)
				nTime = intent.getIntExtra(EXTRA_TIME_IN_SECONDS, -1);
			if(nTime == -1)
			{
				nTime = (int)(System.currentTimeMillis() / 1000);
				nTime = nTime - (nTime % 60);
				intent.putExtra(EXTRA_TIME_IN_SECONDS_USED, nTime);
				intent.putExtra(EXTRA_TIME_HINT, Time.Now.ordinal());
			}
			
			int nTimeHint = intent.getIntExtra(EXTRA_TIME_HINT, -1);
			// A missing hint counts as Now here, so the Now button is selected by default.
			Time time = nTimeHint != -1 ? Time.values()[nTimeHint] : Time.Now;
			if (time != null)
			{
				// True once one of the Now, PrimeTime or NightTime buttons both exists and matches
				// the current hint.
				boolean selected = false;
				View vTime = navi.findViewWithTag(Time.Now.name());
				if (vTime != null)
				{
					vTime.setSelected(time == Time.Now);
					selected = time == Time.Now;
				}

 				vTime = navi.findViewWithTag(Time.PrimeTime.name());
				if (vTime != null)
				{
					vTime.setSelected(time == Time.PrimeTime);
					selected |= time == Time.PrimeTime;
				}

				vTime = navi.findViewWithTag(Time.NightTime.name());
				if (vTime != null)
				{
					vTime.setSelected(time == Time.NightTime);
					selected |= time == Time.NightTime;
				}

				// Erinnerungsfenster
				if(selected && intent.hasExtra(EXTRA_TIME_USER_SELECT_IN_SECONDS))
				{
					// A quick time button wins over a remembered picker day, so the remembered day
					// is dropped.
					intent.removeExtra(EXTRA_TIME_USER_SELECT_IN_SECONDS);
				}
				
				// Andere Datum / Zeit Button
				View vOtherTime = navi.findViewWithTag(Time.OtherDateTime.name());
				if (vOtherTime != null)
				{
					ITextView textView = ViewUtil.findViewByClass(vOtherTime, ITextView.class);
					// Day start of the shown time, compared with the remembered picker day in the
					// cases below.
					int nTimeUsed = CalendarUtil.getStartOfDay(nTime);
					int nTimeUserSelected = intent.getIntExtra(EXTRA_TIME_USER_SELECT_IN_SECONDS, -1);
					// Hint User: the button shows the formatted picked day and stays selected.
					// Otherwise it stays selected only while the shown day is the remembered one,
					// or while a day is remembered and the shown time is not after its own day
					// start; in any other case the remembered day is dropped and the label reset.
					if (time == Time.User)
					{
						if (textView != null)
						{
							textView.setText(CalendarUtil.formatDaySelection(this, nTime, time));
						}
						vOtherTime.setSelected(true);
					}
					else if (nTimeUsed == nTimeUserSelected || (nTimeUserSelected != -1 && nTimeUsed >= nTime))
					{
						// Selected only if no quick time button is, and then the label keeps the
						// picked day.
						vOtherTime.setSelected(!selected);
						if (selected && textView != null)
							textView.setText("Andere Zeit");
					}
					else
					{
						// Example: picked day starts at S, shown time S + 86400 + 600 has day
						// start S + 86400, which differs and lies before the shown time, so this
						// branch clears the picked day.
						if(intent.hasExtra(EXTRA_TIME_USER_SELECT_IN_SECONDS))
							intent.removeExtra(EXTRA_TIME_USER_SELECT_IN_SECONDS);
						
						if (textView != null)
							textView.setText("Andere Zeit");
						vOtherTime.setSelected(false);
					}
				}
			}
		}

        // Abo-Button 
        {
	        // With the flags as set, the subscription entry in the left navigation is shown and
	        // the one in the top bar is hidden.
	        View navigation = findViewById(R.id.navigationbar_left);
	        if (navigation != null)
	        {
		        View view = ViewUtil.findViewByTag(navigation, de.lorvanix.base.R.id.klackViewTag, KlackViewEnum.subscription);
	            if (view != null)
	            {
	            	boolean showAboFeature = true;
	                if(showAboFeature)
	                	view.setVisibility(View.VISIBLE);
    	            else
	                	view.setVisibility(View.GONE);
	            }
	        }
        }

        // Abo-Button 
        {
	        View navigation = findViewById(R.id.navigation_top_default);
	        if (navigation != null)
	        {
		        View view = ViewUtil.findViewByTag(navigation, de.lorvanix.base.R.id.klackViewTag, KlackViewEnum.subscription);
	            if (view != null)
	            {
	            	boolean hideAboButton = true;
	            	boolean showAboFeature = true;
	            	if(hideAboButton)
	            		view.setVisibility(View.GONE);
	                else if(showAboFeature)
	                	view.setVisibility(View.VISIBLE);
	    	        else
	                	view.setVisibility(View.GONE);
	            }
	        }
        }

        // Details-Panel einblenden
		if(getIntent().getLongExtra(EXTRA_TABLET_DETAIL_ID, Long.MIN_VALUE) != Long.MIN_VALUE)
		{
			// The detail is reopened only where the right drawer exists; a stored id on a layout
			// without it is left in place.
			if(aDrawerRight != null && aDrawerLayout != null)
			{
				// open details drawer
				long nId = getIntent().getLongExtra(EXTRA_TABLET_DETAIL_ID, Long.MIN_VALUE);
				onShowDetails(nId, 0, null);
			}
		}

		rearrange(getResources().getConfiguration());

		// The channel-group and genre drop-downs recorded as open are reopened 250 ms later, and
		// only when not open already.
		if(getIntent().hasExtra(EXTRA_DRAWER_CHANNEL_GROUPS))
		{
			if(getIntent().getBooleanExtra(EXTRA_DRAWER_CHANNEL_GROUPS, false))
			{
				if(aDrawerViewChannelGroups != null)
				{
					if(!aDrawerViewChannelGroups.isDrawerOpen())
					{
						aDrawerViewChannelGroups.postDelayed(new Runnable()
						{
							@Override
                            public void run()
							{
								aDrawerViewChannelGroups.openDrawer();
							}
						}, 250);
					}
				}
			}
		}

		if(getIntent().hasExtra(EXTRA_DRAWER_GENRE))
		{
			if(getIntent().getBooleanExtra(EXTRA_DRAWER_GENRE, false))
			{
				if(aDrawerViewGenres != null)
				{
					if(!aDrawerViewGenres.isDrawerOpen())
					{
						aDrawerViewGenres.postDelayed(new Runnable()
						{
							@Override
                            public void run()
							{
								aDrawerViewGenres.openDrawer();
							}
						}, 250);
					}
				}
			}
		}

		// The superclass refresh runs after the local UI state and intent defaults have been
		// written.
		super.onRefresh();

		// checken, ob offene View im Fragment stimmt, wenn nicht anpassen
		final boolean RESPECT_DEEPLINK_VIEW = true;
		
		if(RESPECT_DEEPLINK_VIEW)
		{
			// "toOpenView" holds a KlackViewEnum ordinal written elsewhere; if this screen is not
			// the activity mapped to that view, optional campaign data is tracked and that view
			// opened.
			SharedPreferences sharedPreferences = getSharedPreferences("extra_preferences", MODE_PRIVATE);
			
			final int nNaviView = sharedPreferences.getInt("toOpenView", -1);
			if (-1 != nNaviView)
			{
				final KlackViewEnum klackViewEnum = KlackViewEnum.values()[nNaviView];

				if (klackViewEnum != null)
				{
					if (getClass() != ActivityDistributor.getDACByView(this, klackViewEnum))
					{
						String campaignData = sharedPreferences.getString("extra_layer_data", null);
						String eventAction = getString(de.lorvanix.base.R.string.tracking_tag_view_subscription);

						if(!TextUtils.isEmpty(campaignData) && !TextUtils.isEmpty(eventAction))
						{
							trackCampaignData(campaignData, eventAction);
						}

						onShowKlackView(klackViewEnum);
					}

					// Both keys are removed once a view was read, whether or not navigation
					// happened, so the deep link acts only once.
					sharedPreferences.edit().remove("extra_layer_data").remove("toOpenView").apply();
				}
			}
		}
	}
	
	@Override
	protected void onDestroy ()
	{
		// Drops the cached screen views and parked data; the static starter reference is cleared
		// only if it is this activity.
		mResources.clear();

		if (aParkData != null)
			aParkData = null;

		if (sDetailStarterActivity == this)
			sDetailStarterActivity = null;
		
		super.onDestroy();
	}
	
	@Override
	protected void onSessionStop()
	{
		// Clears the web view cache when the session ends, before the superclass stop handling.
		WebView.clearCache(this);
		super.onSessionStop();
	}

	/**
	 * Navigation entries carry their KlackViewEnum as a keyed tag; entries without one only
	 * refresh their drawable state.
	 */
	public void onNavigationItemClick(View v)
	{
		Object genre = v.getTag(de.lorvanix.base.R.id.klackViewTag);
		if (genre instanceof KlackViewEnum)
		{
			onShowKlackView((KlackViewEnum)genre);
		}

		v.refreshDrawableState();
	}

	/**
	 * Dispatch order: text-scale dialog, subscription popup on tablets, genre picker, contact
	 * mail, then the activity mapped to the view. The current screen only closes its drawers; any
	 * other activity is started and this one finished.
	 */
	@Override
	public void onShowKlackView(KlackViewEnum view)
	{
		if(view == KlackViewEnum.textscale)
		{
			onShowGlobalTextScale();
			
			// no rearrange
			return;
		}

		else if(AbstractApplication.isTabletApp(this) && view == KlackViewEnum.subscription)
		{
			// On tablets the subscription view opens as a popup over the current screen instead of
			// switching activities.
			showSubscriptionPopup();
			return;
		}

		if(view == KlackViewEnum.genres)
		{
			onShowGenres(null);
			return;
		}

		if (view == KlackViewEnum.contact)
		{
			// Opens the mail composer for the fixed contact address; onMailToClicked adds subject
			// and body because the target has none.
			onMailToClicked(null, "mailto:service@tvapp.example");
			// schliesse Navigation-View
			hideFloating();
			return;
		}

        // The device type decides which activity class a view maps to.
        Class<?> dac = ActivityDistributor.getDACByViewOrdinal(view.ordinal(), AbstractApplication.isTabletApp(this) ? ActivityDistributor.DeviceType.TYPE_TABLET : ActivityDistributor.DeviceType.TYPE_PHONE);
        if (dac != null)
        {
			// gleiche Activity
			if (getClass() == dac)
			{
				if(aDrawerLayout != null)
				{
					aDrawerLayout.closeDrawers();
				}
				return;
			}
			else if(Activity.class.isAssignableFrom(dac))
			{
				// schliesse Navigation-View
				hideFloating();
				// Reached only for Activity subclasses, so asSubclass in checkActivityAndFinish
				// cannot throw.
				checkActivityAndFinish(dac);
			}

        }

	}

	/**
	 * Starts the target without passing this screen's view, then finishes this screen unless it is
	 * ProgramNGActivity, which stays in the back stack. From a detail screen the activity that
	 * launched it is finished as well. A null target only finishes.
	 */
	private void checkActivityAndFinish(Class<?> dac)
	{
		if(dac != null)
		{
			Intent intent = createIntent(AbstractPhoneKlackActivity.this, dac.asSubclass(Activity.class), false);
			startActivity(intent);
		}

		if(!(this instanceof ProgramNGActivity))
			finish();

		// beende auch die Activity, von der aus die Details gestartet wurden
		if(this instanceof ProgramDetailActivity)
		{
			if(sDetailStarterActivity != null)
			{
				sDetailStarterActivity.finish();
				sDetailStarterActivity = null;
			}
		}
	}

	/**
	 * Opens the subscription FAQ and finishes this screen by the same rules as any navigation.
	 */
	public void showSubscriptionFaq()
	{
		startActivity(SubscriptionActivityPhone.getSubscriptionIntent(this, true));
		checkActivityAndFinish(null);
	}

	/**
	 * Referenced from layout XML; opens the view of the application's startup activity.
	 */
	@SuppressWarnings("unused") // XML
	public void onShowKlackView(View view)
	{
		onShowKlackView(((Application)getApplication()).getStartupActivity().klackView);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Saves every intent extra because the filters are written into this activity's intent and
		// would otherwise fall back to the launch values on recreation.
		outState.putParcelable("_intent_extras", getIntent().getExtras());
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// All current extras are removed before the saved ones are applied, so keys that were
		// absent when saving do not survive from the launch intent.
		if(savedInstanceState.containsKey("_intent_extras"))
		{
			Intent intent = getIntent();
			Bundle extras;
			
			if((extras = intent.getExtras()) != null)
			{
				for(String key : extras.keySet())
					intent.removeExtra(key);
			}
			
			if((extras = savedInstanceState.getParcelable("_intent_extras")) != null)
				getIntent().putExtras(extras);
		}
		
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
   	protected void onStart()
   	{
		super.onStart();

		// Puts back the main frame views parked in onStop.
		if(aParkData != null)
		{
			aParkData.restore();
			aParkData = null;
		}

		if(aContentObserver == null)
		{
			try
			{
				aContentObserver = new MyContentObserver(new Handler(getMainLooper()));
				final ContentResolver resolver = getApplicationContext().getContentResolver();
				// Watches the auto-rotate setting and its descendants; changes arrive on the main
				// looper through MyContentObserver. Failures are only logged, leaving the observer
				// field set.
				resolver.registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), true, aContentObserver);
			}
			catch(Throwable t)
			{
				t.printStackTrace();
			}
		}
		// Purchase events reach this screen only between onStart and onStop.
		PaymentVault.INSTANCE.addPurchaseActionListener(this);
   	}

    @Override
    protected void onStop()
    {
        // A stopped but not finishing activity stops its web loading and parks the main frame
        // views for onStart; a finishing one loads a blank page into each WebView under the main
        // frame instead.
        if(!isFinishing())
        {
        	WebView.stopLoading(getMainFrame(), true);
			aParkData = ViewParkingUtils.parkView(getMainFrame());
        }
		else
        {
			for(WebView view : WebView.getWebViews(getMainFrame()))
			{
				WebView.loadUrl(view, "about:blank", false);
			}
        }

		PaymentVault.INSTANCE.removePurchaseActionListener(this);

		if(aContentObserver != null)
		{
			try
			{
				final ContentResolver resolver = getApplicationContext().getContentResolver();
				resolver.unregisterContentObserver(aContentObserver);
				aContentObserver = null;
			}
			catch(Throwable t)
			{
				t.printStackTrace();
			}
		}

		// With ads enabled and no current activity reported by the application, a detail view in
		// the right drawer is told to reload its ad.
		if(AdsFactory.isEnabled())
		{
			if(((AbstractApplication)getApplication()).getActivity() == null)
			{
				if(aDrawerLayout != null)
				{
					if(aDrawerRightContainer != null && aDrawerRightContainer.getChildCount() > 0 && aDrawerRightContainer.getChildAt(0) instanceof ProgramDetailView)
					{
						ProgramDetailView detailView = (ProgramDetailView)aDrawerRightContainer.getChildAt(0);
						detailView.forceAdReload();
					}
				}
			}
		}
		
   		super.onStop();
    }

    /**
     * Subclass hook called from onCreate right after the main layout is set; empty by default.
     */
    protected void setupLayout()
    {
    }

    /**
     * Same as the full overload with forced set to false.
     */
    protected void setupLayout(int navTopHeight, int navTopLayout, int contentFrameResId, int navBottomLayout, int title, int screenResId)
    {
		setupLayout(navTopHeight, navTopLayout, contentFrameResId, navBottomLayout, title, screenResId, false);
    }

	protected final View getNavigationTop()
	{
		return findViewById(R.id.nav_top);
	}

	/**
	 * -1 removes the top bar content and hides it, 0 leaves it alone, any other layout id shows
	 * it. The id is stored as tag on the first child, so setting the same layout again returns
	 * early without inflating.
	 */
	protected final void setNavigationTop(int navTopLayout)
	{
		ViewGroup vg = (ViewGroup)findViewById(R.id.nav_top);
		if (vg != null)
		{
			if (navTopLayout == -1)
			{
				vg.removeAllViews();
				vg.setVisibility(View.GONE);
			}
			else if (navTopLayout != 0)
			{
				vg.setVisibility(View.VISIBLE);
                if(vg.getChildCount() == 1)
                {
                	if((Integer)vg.getChildAt(0).getTag() != navTopLayout)
                		vg.removeAllViews();
                	else
                		return;
                }
	            View.inflate(this, navTopLayout, vg);
				vg.getChildAt(0).setTag(navTopLayout);
			}
		}
	}
	
    /**
     * navTopHeight -1 hides the default top bar, 0 leaves it, anything else shows it. screenResId
     * 0 leaves the content frame alone and -1 empties it; any other id shows that screen's cached
     * views, inflating them on first use. Example: A inflates and caches A; B removes A and
     * inflates B; A again re-adds the cached A views and removes B.
     */
    protected void setupLayout(int navTopHeight, int navTopLayout, int contentFrameResId, int navBottomLayout, int title, int screenResId, boolean forced)
    {
    	if (navTopHeight == -1)
    	{
    		Log.d(this, "TOP -> GONE");
    		findViewById(R.id.navigation_top_default).setVisibility(View.GONE);
    	}
    	else if (navTopHeight == 0)
    	{
    	}
    	else
    	{
    		Log.d(this, "TOP -> VISIBLE");
    		findViewById(R.id.navigation_top_default).setVisibility(View.VISIBLE);
		}

    	setNavigationTop(navTopLayout);
    	
    	final ViewGroup vgContentFrame = getMainFrame();
    	if (vgContentFrame != null && screenResId != 0)
    	{
	    	final View[] viewsFrom = ViewUtil.getViews(vgContentFrame);
	    	View[] viewsTo = screenResId != -1 ? mResources.get(screenResId) : null;
	
		    if (screenResId != -1)
				 if (viewsTo == null)
				 {
		            View.inflate(this, screenResId, vgContentFrame);
		            // Inflation appends after the existing children, so the new screen's views
		            // start at the old child count.
		            viewsTo = ViewUtil.getViews(vgContentFrame, viewsFrom != null ? viewsFrom.length : 0);
		        	mResources.put(screenResId, viewsTo);
				 }
				 else if (!Arrays.equals(viewsTo, viewsFrom))
				 {
					 // A cached screen that is not on display is re-attached; the old views are
					 // removed below.
					 for (View view : viewsTo)
						 vgContentFrame.addView(view);
				 }
				 else
				 {
					 // The requested screen is already shown, so its views are only re-measured to
					 // the frame size.
					 for (View view : viewsTo)
						 view.measure(View.MeasureSpec.makeMeasureSpec(vgContentFrame.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(vgContentFrame.getHeight(), View.MeasureSpec.EXACTLY));
				 }
		
		    // Outgoing views first lose the soft keyboard and stop web loading before removal;
		    // with screenResId -1 all of them go.
		    if(viewsFrom != null && !Arrays.equals(viewsFrom, viewsTo))
		    {
		        SoftInputUtil.hideSoftKeyboardRecursive(viewsFrom);
		        
		        for (View view : viewsFrom)
		        {
		        	WebView.stopLoading(view, true);
		        	vgContentFrame.removeView(view);
		        }
		    }
    	}
    }

	/**
	 * True once the screen was inflated in this activity, until onDestroy clears the cache.
	 */
	protected boolean isInCache(int screenId)
	{
		final View[] views = mResources.get(screenId);
		
		return views != null;
	}

	/**
	 * Returns the cached views only if each one is attached to a parent; an unknown or empty entry
	 * gives null.
	 */
	protected View[] getOnScreen(int screenId)
	{
		final View[] views = mResources.get(screenId);

		if(views != null && views.length > 0)
		{
			for(View view : views)
			{
				if(view.getParent() == null)
					return null;
			}

			return views;
		}

		return null;
	}

	protected boolean isOnScreen(int screenId)
	{
		return getOnScreen(screenId) != null;
	}

	/**
	 * A string tag is a KlackViewEnum ordinal; a tag that does not parse is logged and nothing
	 * happens. Views without a string tag switch between the klack and overview screens.
	 */
	public void onActivitySelected(View view)
	{
		if (view != null)
		{
			if(view.getTag() instanceof String)
			{
				int nCurrentPageIndex = -1;
				try {nCurrentPageIndex = Integer.parseInt((String)view.getTag());} catch (NumberFormatException e) {e.printStackTrace();}
				if (nCurrentPageIndex != -1)
				{
					onShowKlackView(KlackViewEnum.values()[nCurrentPageIndex]);
				}
			}
			else
			{
				if(this instanceof OverviewActivity)
				{
					onShowKlackView(KlackViewEnum.klack);
				}
				else
				{
					onShowKlackView(KlackViewEnum.overview);
				}
			}
    	}
	}

	/**
	 * Accepts either a Genre tag or a numeric string tag; "0" means all genres and other ids are
	 * looked up in the session, and unknown or non-numeric ids do nothing.
	 */
	public void onGenreSelected(View v)
	{
		if(v != null)
		{
			if(v.getTag() instanceof Genre)
			{
				onGenreSelected((Genre) v.getTag());
			}
		}

		if(v != null)
		{
			if(v.getTag() instanceof String)
			{
				int nGenreId = -1;
				Genre genre = null;

				try
				{
					nGenreId = Integer.parseInt((String)v.getTag());
				}
				catch (NumberFormatException ex)
				{
					return;
				}

				if(nGenreId == 0)
					genre = Genre.ALL;
				else
				{
					genre = getSession().getGenre(nGenreId);
				}


				if(genre != null)
				{
					onGenreSelected(genre);
				}
			}
		}
	}

	/**
	 * ProgramNGActivity and OverviewActivity change their own intent; other screens build an
	 * intent for the klack screen and start it. The genre extra is updated only when the id
	 * changed: ALL removes it, others set it, and a single-channel filter is dropped with it.
	 */
	public void onGenreSelected(Genre genre)
	{
		final Intent intent;
		if (this instanceof ProgramNGActivity || this instanceof OverviewActivity)
			intent = getIntent();
		else
		{
			intent = createIntent(this, ActivityDistributor.getDACByView(this, KlackViewEnum.klack));
		}

		if(intent.getIntExtra(EXTRA_GENRE, -1) != genre.getId())
		{
			if(genre == Genre.ALL)
			{
				intent.removeExtra(EXTRA_GENRE);
			}
			else
			{
				intent.putExtra(EXTRA_GENRE, (int) genre.getId());
			}

			if(intent.hasExtra(EXTRA_CHANNEL))
				intent.removeExtra(EXTRA_CHANNEL);
		}

		hideFloating();

		if(this instanceof OverviewActivity)
		{
			doRefresh();
		}
        else
        {
            // On its own intent the used time is removed so the refresh shows the requested time
            // again for the new genre.
            if (intent == getIntent())
            {
				intent.removeExtra(EXTRA_TIME_IN_SECONDS_USED);
                doRefresh();
            }
            else
                startActivity(intent);
        }
	}

	/**
	 * Moves the content container next to the tapped menu out of its parent into the main frame;
	 * both views are expected to exist.
	 */
	public void onToggleContainerMinMax(View v)
	{
		View v2 = ViewUtil.findParentViewById(v, R.id.mainframe_container_menu);
		v2 = ViewUtil.findSiblingViewById(v2, R.id.mainframe_container_content);
		ViewGroup vRoot = (ViewGroup)findViewById(de.lorvanix.base.R.id.mainframe);
		ViewGroup vgParent = (ViewGroup)v2.getParent();
		vgParent.removeView(v2);
		vRoot.addView(v2);
	}

	public void onHideChannelGroups(View v)
	{
		if(aDrawerViewChannelGroups != null)
		{
			aDrawerViewChannelGroups.closeDrawer();
		}

	}

	public void onShowChannelGroups(View v)
	{
		if(aDrawerViewChannelGroups != null)
		{
			aDrawerViewChannelGroups.openDrawer();
		}
	}

	public void onToggleChannelGroups(View v)
	{
		if(aDrawerViewChannelGroups != null)
		{
			aDrawerViewChannelGroups.toggleDrawer();
		}
	}

	/**
	 * Shared by the genre and date pickers: reset when a picker opens and set by its cancel
	 * listener. The cancel callback arrives before the dismiss callback, so dismiss can tell a
	 * cancel from a confirmed choice.
	 */
	protected boolean mDialogCancelled;

	public void onShowGenres(View v)
	{
		mDialogCancelled = false;
		final Intent intent = getIntent();
		// Current genre id, 0 when the intent carries none.
		final int nGenreId = intent != null && intent.hasExtra(EXTRA_GENRE) ?
			intent.getIntExtra(EXTRA_GENRE, 0) : 0;
		final GenrePicker gp = new GenrePicker(this, 0.7f, nGenreId);

		// Picker starts at the requested time, or now when none is set.
		gp.setSelectedTimeInMillis(1000L * intent.getIntExtra(EXTRA_TIME_IN_SECONDS, (int)(System.currentTimeMillis() / 1000)));
		gp.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface arg0)
			{
				mDialogCancelled = true;
			}
		});
		gp.setOnDismissListener(new DialogInterface.OnDismissListener()
		{	
			@Override
			public void onDismiss(DialogInterface arg0)
			{
				// A confirmed choice stores the picked time rounded to the minute as requested
				// time with hint User, drops the used time and keepState, and remembers the picked
				// day's start. Example: 1700000123456 ms gives 1700000123 s and then 1700000100.
				if (!mDialogCancelled)
				{
					final int nOldGenreId = intent != null && intent.hasExtra(EXTRA_GENRE) ? intent.getIntExtra(EXTRA_GENRE, -1) : -1; 
					// Despite its name this variable holds seconds.
					int timeInMillis = (int)(gp.getSelectedTimeInMillis() / 1000);
					timeInMillis = timeInMillis - (timeInMillis % 60);
					getIntent().putExtra(EXTRA_TIME_IN_SECONDS, timeInMillis);
					getIntent().putExtra(EXTRA_TIME_HINT, Time.User.ordinal());
					getIntent().removeExtra("keepState");
					getIntent().removeExtra(EXTRA_TIME_IN_SECONDS_USED);
					int nTimeUserTime = CalendarUtil.getStartOfDay(timeInMillis);
					getIntent().putExtra(EXTRA_TIME_USER_SELECT_IN_SECONDS, nTimeUserTime);

					int nGenreId = gp.getSelectedGenreId(); 
					// A changed genre hands over to onGenreSelected, which refreshes or starts the
					// klack screen; an unchanged genre, or an id the session does not know, just
					// refreshes.
					if (nGenreId != nOldGenreId)
					{
						if (nGenreId == 0)
						{
							onGenreSelected(Genre.ALL);
							return;
						}
						
						Genre genre = getSession().getGenre(gp.getSelectedGenreId());
						if (genre != null)
						{
							onGenreSelected(genre);
							return;
						}
					}

					doRefresh();
				}
			}
		});
		gp.show();
		
		// The channel-group drop-down and navigation are closed once the picker is showing.
		onHideChannelGroups(null);
		hideNavigation();
	}

	public void onHideActivitiesDrawer()
	{
		if(aDrawerViewActivities != null)
        {
        	aDrawerViewActivities.closeDrawer();
        }
	}

	public void onHideGenres()
	{
		if(aDrawerViewGenres != null)
        {
        	aDrawerViewGenres.closeDrawer();
        }
		
		// Also clears the genres navigation entry without touching the others.
		setNavigationItemSelected(KlackViewEnum.genres, false, false);
	}

	public void onToggleGenres(View v)
	{
		if(aDrawerViewGenres != null)
        {
        	aDrawerViewGenres.toggleDrawer();
        }
	}

	public void onToggleActivities(View v)
	{
		if(aDrawerViewActivities != null)
		{
			aDrawerViewActivities.toggleDrawer();
        }
	}

	/**
	 * Subclass hook; by default only the channel-group drop-down is closed.
	 */
	protected void onNavigationBottomBarShown()
	{
		// close drawers
		onHideChannelGroups(null);
	}

	// Channel Gruppen Auswahl
	public void onChannelGroupSelected(ChannelGroup channelGroup)
	{
		// Choosing a group drops any single-channel filter, and with hint Now also the requested
		// time, so the refresh works out the current minute again. A null group still refreshes
		// and closes the drop-down.
		if (channelGroup != null)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				intent.removeExtra(EXTRA_CHANNEL);
				if (intent.getIntExtra(EXTRA_TIME_HINT, -1) == Time.Now.ordinal())
					intent.removeExtra(EXTRA_TIME_IN_SECONDS);
				intent.putExtra(EXTRA_CHANNELGROUP, channelGroup.getId());
			}
		}
		doRefresh();
		onHideChannelGroups(null);
	}
	
	/**
	 * A channel filter replaces the genre filter and the used time; ProgramNGActivity refreshes
	 * itself, other screens start the klack screen without finishing.
	 */
	public void onChannelSelected(Channel channel)
	{
		final Intent intent;
		if (this instanceof ProgramNGActivity)
			intent = getIntent();
		else
			intent = createIntent(this, ActivityDistributor.getDACByView(this, KlackViewEnum.klack));
		
		intent.removeExtra(EXTRA_GENRE);
		intent.removeExtra(EXTRA_TIME_IN_SECONDS_USED);
		intent.putExtra(EXTRA_CHANNEL, channel.getId());
		
		if (this instanceof ProgramNGActivity)
			doRefresh();
		else
			startActivity(intent);
	}

	/**
	 * The tag holds a Time constant's name; unknown names are ignored silently.
	 */
	public void onTimeSelected(View v)
	{
		Object oTag = v.getTag();
		if (oTag instanceof String)
		{
			try
			{
				onTimeSelected(Time.valueOf((String)oTag));
			}
			catch(Throwable e) {}
		}
	}
	
	/**
	 * Each quick choice writes the requested time and its hint and drops the used time, then
	 * refreshes; the picker choices return early and apply their result from the dismiss listener.
	 * Time values not listed only refresh.
	 */
	public void onTimeSelected(Time time)
	{
		final Intent intent = getIntent();
		
		switch (time)
		{
		case OtherDateTime:
		case OtherDate:
		{
			mDialogCancelled = false;
			
			@SuppressWarnings("serial")
			final DateTimePickerNG dtp = new DateTimePickerNG(this, 0.7f)
			{
				@Override
			    protected void onStart ()
			    {
			        super.onStart();
			        // The picker fills the whole window, and a tap on its view dismisses without
			        // cancelling, so that tap applies the selection.
			        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		            
		            getView().setOnClickListener(new View.OnClickListener()
		            {
                        @Override
                        public void onClick(View v)
                        {    	
                        	dismiss();
                        }
                    });
			    }
			};
			// Picker starts at the requested time, or now.
			dtp.setSelectedTimeInMillis(1000L * intent.getIntExtra(EXTRA_TIME_IN_SECONDS, (int) (System.currentTimeMillis() / 1000)));
			dtp.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface arg0)
				{
					mDialogCancelled = true;
				}
			});
			dtp.setOnDismissListener(new DialogInterface.OnDismissListener()
			{	
				@Override
				public void onDismiss(DialogInterface arg0)
				{
					if (!mDialogCancelled)
					{
						onTimeSelected(dtp.getSelectedTimeInMillis(), false, true);
					}
				}
			});
			dtp.show();
		}
		return;
		
		case Now:
		case Today:
			// Without a requested or used time onRefresh falls back to now rounded to the minute.
			intent.removeExtra(EXTRA_TIME_IN_SECONDS);
			intent.removeExtra(EXTRA_TIME_IN_SECONDS_USED);
			intent.putExtra(EXTRA_TIME_HINT, time.ordinal());
			break;
		case Soon:
		{
			// Soon is one hour ahead rounded down to the minute. Example: now 1700000123 gives
			// 1700003723 and then 1700003700.
			final int nNow = (int) (System.currentTimeMillis() / 1000) + 60 * 60;
			intent.putExtra(EXTRA_TIME_IN_SECONDS, nNow - (nNow % 60));
			intent.removeExtra(EXTRA_TIME_IN_SECONDS_USED);
			intent.putExtra(EXTRA_TIME_HINT, time.ordinal());
		}
		break;
		case PrimeTime:
		{
			// Today at 20:15:00 local time; leftover milliseconds are dropped by the division by
			// 1000.
			final Calendar calendar = Calendar.getInstance();

			// setze die Zeit auf 20:15Uhr
			calendar.set(Calendar.HOUR_OF_DAY, 20);
			calendar.set(Calendar.MINUTE, 15);
			calendar.set(Calendar.SECOND, 0);

			intent.putExtra(EXTRA_TIME_IN_SECONDS, (int)(calendar.getTimeInMillis() / 1000));
			intent.removeExtra(EXTRA_TIME_IN_SECONDS_USED);
			intent.putExtra(EXTRA_TIME_HINT, time.ordinal());
			break;
		}
		case NightTime:
		{
			// Today at 22:00:00 local time.
			final Calendar calendar = Calendar.getInstance();

			// setze die Zeit auf 22:00Uhr
			calendar.set(Calendar.HOUR_OF_DAY, 22);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);

			intent.putExtra(EXTRA_TIME_IN_SECONDS, (int)(calendar.getTimeInMillis() / 1000));
			intent.removeExtra(EXTRA_TIME_IN_SECONDS_USED);
			intent.putExtra(EXTRA_TIME_HINT, time.ordinal());
			break;
		}
		case Tomorrow:
		{
			// Tag + 1
			final Calendar calendar = Calendar.getInstance();
			// Tomorrow at the current hour and minute with seconds zeroed; the day-after-tomorrow
			// and yesterday cases differ only in the day offset.
			calendar.add(Calendar.DAY_OF_YEAR, 1);
			calendar.set(Calendar.SECOND, 0);

			intent.putExtra(EXTRA_TIME_IN_SECONDS, (int)(calendar.getTimeInMillis() / 1000));
			intent.removeExtra(EXTRA_TIME_IN_SECONDS_USED);
			intent.putExtra(EXTRA_TIME_HINT, time.ordinal());
		}
		break;
		case DayAfterTomorrow:
		{
			// Tag + 2
			final Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.DAY_OF_YEAR, 2);
			calendar.set(Calendar.SECOND, 0);

			intent.putExtra(EXTRA_TIME_IN_SECONDS, (int)(calendar.getTimeInMillis() / 1000));
			intent.removeExtra(EXTRA_TIME_IN_SECONDS_USED);
			intent.putExtra(EXTRA_TIME_HINT, time.ordinal());
		}
		break;
		case Yesterday:
		{
			// Tag - 1
			final Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.DAY_OF_YEAR, -1);
			calendar.set(Calendar.SECOND, 0);

			intent.putExtra(EXTRA_TIME_IN_SECONDS, (int)(calendar.getTimeInMillis() / 1000));
			intent.removeExtra(EXTRA_TIME_IN_SECONDS_USED);
			intent.putExtra(EXTRA_TIME_HINT, time.ordinal());
		}
		break;
		}
		
		// Applies the changed extras.
		doRefresh();
	}

	@Override
	public void onTimeSelected(long timeInMillis)
	{
		super.onTimeSelected(timeInMillis);
	}

	@Override
	public void onTimeSelected(long timeInMillis, boolean rearrange, boolean finish)
	{
		// When the picker finished, the start of the picked day is remembered before the
		// superclass applies the time.
		if(finish)
		{
			// merke den vom User gewählten Tag (Tagesbeginn in Sekunden)
			int nTime = CalendarUtil.getStartOfDay((int)(timeInMillis / 1000));
			getIntent().putExtra(EXTRA_TIME_USER_SELECT_IN_SECONDS, nTime);
		}

		super.onTimeSelected(timeInMillis, rearrange, finish);
	}

	/**
	 * Forwards the text to the channel list adapter when it supports text filtering; other
	 * adapters are left unfiltered.
	 */
	public void onChannelFilterChanged(CharSequence text)
	{
		// update filter
		View view = findViewById(R.id.listing_channels);
		if(view != null)
		{
			AdapterView<?> av = ViewUtil.findViewByClass(view, AdapterView.class);
			if(av != null)
			{
				Adapter a = av.getAdapter();
				if(a instanceof ITextFilteredAdapter)
				{
					((ITextFilteredAdapter)a).setFilterText(text.toString());
				}
			}
		}
	}

    // Verstecke Softkeyboard
    public void onHideSoftInput(View view)
    {
        SoftInputUtil.hideSoftKeyboard(view);
    }

	/**
	 * Switches the alarm setting on only when it is off and an alert exists for the time; returns
	 * true only when it switched it on here.
	 */
	public boolean firstEnableAlarm(long nTime)
	{
		if (!WatchItemManager.isAlarmEnabled(this) && WatchItemManager.hasAlert(nTime))
		{
			WatchItemManager.setAlarmEnabled(this, true);
			return true;
		}
		return false;
	}
	
	/**
	 * Closes the superclass floating views and then every drop-down and the navigation drawer;
	 * closing genres also clears their navigation entry.
	 */
	@Override
	public void hideFloating()
	{
		super.hideFloating();
		
		onHideChannelGroups(null);
		onHideGenres();
		onHideActivitiesDrawer();
		hideNavigation();
	}
	
	public void onGlasPaneTouch(View view)
	{
		hideFloating();
	}

	// Convenience

    protected Session getSession()
    {
        // The cast relies on the shared session instance being this app's Session type.
        return (Session) Session.getInstance();
    }

    /**
     * Shows the channel's clean name as the detail drawer title; an unknown channel id clears and
     * hides it.
     */
    public void setDetailTitle(int channelId)
    {
    	if(aDrawerRight != null)
		{
			View titleView = aDrawerRight.findViewById(com.facebook.R.id.title);
			if(titleView instanceof TextView)
			{
				Channel channel = AbstractSession.getChannelById(channelId);
				if(channel != null)
				{
					((TextView)titleView).setText(channel.getNameClean());
					titleView.setVisibility(View.VISIBLE);
				}
				else
				{
					((TextView)titleView).setText(null);
					titleView.setVisibility(View.GONE);
				}
			}
		}
    }
    
    public boolean onShowDetails(long broadcastId, int savedTickets, String contentSourceId)
    {
    	return onShowDetails(broadcastId, savedTickets, contentSourceId, null);
    }

	/**
	 * Three ways: with a right drawer the detail is shown there, on a tablet without one only the
	 * id is stored, otherwise the detail activity is started. Each path returns true.
	 */
	public boolean onShowDetails(long broadcastId, int savedTickets, String contentSourceId, BroadcastDataNG broadcastData)
    {
		boolean isTablet = AbstractApplication.isTabletApp(this);
		if(aDrawerLayout != null && aDrawerRightContainer != null)
		{
			// Anything other than a detail view is cleared out, and a detail view is inflated into
			// an empty container.
			if(aDrawerRightContainer.getChildCount() > 0 && !(aDrawerRightContainer.getChildAt(0) instanceof ProgramDetailView))
			{
				aDrawerRightContainer.removeAllViews();
			}

			if(aDrawerRightContainer.getChildCount() == 0)
			{
				// inflate detail view
				View.inflate(this, R.layout.fragment_detail_normal_new, aDrawerRightContainer);
			}

			final ProgramDetailView view = (ProgramDetailView)aDrawerRightContainer.getChildAt(0);
			final ViewTreeObserver otvo = view.getViewTreeObserver();

			// Created once and removed before being added again, so at most one copy is
			// registered; it removes itself after the first layout.
			if(aDrawerRightProgramDetailViewOnGlobalLayoutListener == null)
				aDrawerRightProgramDetailViewOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
				{
					@Override
					public void onGlobalLayout()
					{
						view.getViewTreeObserver().removeOnGlobalLayoutListener(this);

			        	// adjust image height to drawer width
				        View iv = view.findViewById(R.id.item_image_container);
				        if(iv != null)
				        {
				        	int nHeight = getResources().getDimensionPixelOffset(R.dimen.item_image_height);
			        		try
							{
			        			nHeight = aDrawerRight.getLayoutParams().width;
							}catch(Throwable t){}
							// Image height is the drawer width at 16:10, falling back to the
							// dimension resource. Example: width 800 gives 800 / 16 = 50 and then
							// 500.
							nHeight = ((nHeight / 16) * 10);
				            ViewGroup.LayoutParams lp = iv.getLayoutParams();
				            lp.height = nHeight;
				            iv.setLayoutParams(lp);
				        }
					}
				};

			otvo.removeGlobalOnLayoutListener(aDrawerRightProgramDetailViewOnGlobalLayoutListener);
			otvo.addOnGlobalLayoutListener(aDrawerRightProgramDetailViewOnGlobalLayoutListener);
			// A page view is tracked only when a different broadcast is shown, and not for the
			// Long.MIN_VALUE sentinel.
			if(view.getBroadcastId() != broadcastId && broadcastId != Long.MIN_VALUE)
				trackCurrentPageView("Details/" + broadcastId);
			view.update(broadcastId);

			// use share click listener instead of xml <Button ... onClick="onShareClicked" />
            View buttonShare = aDrawerRight.findViewById(R.id.button_share);
			if(buttonShare != null)
			{
				buttonShare.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						onShareClicked(view);
					}
				});
			}

            aDrawerLayout.openDrawer(aDrawerRight);
            aDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, aDrawerRight);

			// Stored so onRefresh can reopen the same detail after recreation.
			getIntent().putExtra(EXTRA_TABLET_DETAIL_ID, broadcastId);
			return true;
        }

        if (isTablet)
        {
			getIntent().putExtra(EXTRA_TABLET_DETAIL_ID, broadcastId);
			return true;
        }

		final Class<?> dac = ActivityDistributor.getDACByView(this, KlackViewEnum.detail);
		if (dac == null)
			return true;

		final Intent intentDetail = createIntent(this, dac.asSubclass(Activity.class));
		intentDetail.putExtra(AbstractDetailNGActivity.EXTRA_DETAILS_ID, broadcastId);
		if(broadcastData != null)
			intentDetail.putExtra("broadcastData", broadcastData);
		// Remembered so the detail screen can finish it when navigating elsewhere.
		sDetailStarterActivity = this;
		clearLastTrackCurrentView();

		startActivity(intentDetail);

		return true;
    }

	public void onMailToClicked(View view, String sTarget)
    {
		MailTo info = MailTo.parse(sTarget);
		// A target with no subject is rebuilt: subject set to the app name and version, body set
		// to a fixed intro plus app info when both exist, and any other headers kept. Pairs are
		// URI-encoded in the map's iteration order.
		if (info.getSubject() == null)
		{
			Map<String, String> mailto = info.getHeaders();
			StringBuilder sb = new StringBuilder();
			sb.append("mailto:");
			sb.append(info.getTo());
			sb.append('?');
			mailto.remove("to");
			
			mailto.put("subject", Application.getAppNameAndVersion(this));
			
			String sAdditionalInfo = ((Application)getApplication()).getAppInfo();
			String sInfo = getString(de.lorvanix.base.R.string.text_additional_info_on_mail);
			if(sAdditionalInfo != null && sInfo != null)
				mailto.put("body", sInfo + sAdditionalInfo);
			
			for (Map.Entry<String, String> next : mailto.entrySet())
			{
				sb.append(Uri.encode(next.getKey())).append('=').append(Uri.encode(next.getValue())).append('&');
			}
			
			// Subject is always added, so the last character is the trailing '&' removed here.
			sTarget = sb.deleteCharAt(sb.length() - 1).toString();
		}
       
        try
        {
        	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sTarget));
			// Standard browser extra naming the calling package.
			intent.putExtra("com.android.browser.application_id", getPackageName());
			startActivity(intent);
		}
        catch (ActivityNotFoundException e)
        {
			Log.e(this, e);
			Toast.makeText(this, "Es konnte keine passende App für den E-Mailversand gefunden.", Toast.LENGTH_SHORT).show();
        }
    }
    
    // Setup Methods
    
    protected void setNavigationItemSelected(KlackViewEnum info, boolean selected, boolean deselectOthers)
    {
        // Bottom navigation: optionally clears every tagged entry, then sets the one matching
        // info.
        final View navBottomLeft = findViewById(de.lorvanix.base.R.id.navigation);
        if (navBottomLeft != null)
        {
        	if(deselectOthers)
        	{
        		for (View view : ViewUtil.findViewsWithTagKey(navBottomLeft, de.lorvanix.base.R.id.klackViewTag))
        		{
    				view.setSelected(false);
        		}
			}
        	
            if(info != null)
            {
	            View view = ViewUtil.findViewByTag(navBottomLeft, de.lorvanix.base.R.id.klackViewTag, info);
	            if (view != null)
	            {
	            	view.setSelected(selected);
	            }
            }
        }
        
        final View navLeft = findViewById(R.id.navigationbar_left);
        if (navLeft != null)
        {
        	// Collects the MenuView ancestors of each tagged entry in the left navigation: true if
        	// any entry below is selected, false otherwise. A selected entry overwrites false and
        	// false is only written where no value exists yet, so one selected child keeps its
        	// menu selected.
        	final Map<MenuView, Boolean> changeList = new HashMap<MenuView, Boolean>(); 
        	
        	for (View v : ViewUtil.findViewsWithTagKey(navLeft, de.lorvanix.base.R.id.klackViewTag))
            {
				Object tag = v.getTag(de.lorvanix.base.R.id.klackViewTag);
				if (tag == info)
				{
					v.setSelected(selected);
				}
				else if(deselectOthers)
				{
					v.setSelected(false);
				}

            	ViewParent vp = v.getParent();
            	if(v.isSelected())
            	{
                	while (vp != null && vp != navLeft)
                	{
                		if (vp instanceof MenuView)
                		{
            				changeList.put((MenuView)vp, true);
                		}
                		
                		vp = vp.getParent();
                	}
            	}
            	else
            	{
                	while (vp != null && vp != navLeft)
                	{
                		if (vp instanceof MenuView && !changeList.containsKey(vp))
                		{
            				changeList.put((MenuView)vp, false);
                		}
                		
                		vp = vp.getParent();
                	}
            	}
            }
        	
        	for (Map.Entry<MenuView, Boolean> entry : changeList.entrySet())
        	{
        		entry.getKey().setSelected(entry.getValue());
        	}
        	

        	// Selected menus are also expanded, so the selected entry is visible.
        	for (Map.Entry<MenuView, Boolean> entry : changeList.entrySet())
    		{
    			if (entry.getValue())
    				entry.getKey().expand();
    		}
        	
        }
    }
    
    /**
     * Closes only the left navigation drawer, and only if it is open.
     */
    protected void hideNavigation()
    {
    	if(aDrawerLayout != null)
        {
	        if(aDrawerLayout.isDrawerOpen(aDrawerNavigation))
	        {
	        	aDrawerLayout.closeDrawer(aDrawerNavigation);
	        }
        }
    }
    
    // Top
    protected void setPrimaryTitle(CharSequence text)
    {
    	// Null or empty text hides the title; the resource-id overload treats 0 the same way.
    	View v = findViewById(R.id.navigation_top_title_primary);
    	if (v instanceof TextView)
    	{
    		if (text == null || text.length() == 0)
    		{
    			v.setVisibility(View.GONE);
    		}
    		else
			{
    			((TextView)v).setText(text);
    			v.setVisibility(View.VISIBLE);
			}
    	}
    }

    protected void setPrimaryTitle(int resId)
    {
    	View v = findViewById(R.id.navigation_top_title_primary);
    	if (v instanceof TextView)
    	{
    		if (resId == 0)
    		{
    			v.setVisibility(View.GONE);
    		}
    		else
			{
    			((TextView)v).setText(resId);
    			v.setVisibility(View.VISIBLE);
			}
    	}
    }

	/**
	 * Hook with no default behaviour.
	 */
	protected void setNavigationTopBorderColor(int color)
	{

	}

	/**
	 * Same hiding rule as the primary title, for the secondary title view.
	 */
	protected void setSecondaryTitle(CharSequence sContent)
	{
		final View v = findViewById(R.id.navigation_top_title_secondary);
    	if (v instanceof TextView)
    	{
    		if (sContent == null || sContent.length() == 0)
    		{
    			v.setVisibility(View.GONE);
    		}
    		else
			{
    			((TextView)v).setText(sContent);
    			v.setVisibility(View.VISIBLE);
			}
    	}
	}
	
	protected void setSecondaryTitle(int resId)
	{
		final View v = findViewById(R.id.navigation_top_title_secondary);
    	if (v instanceof TextView)
    	{
    		if (resId == 0)
    		{
    			v.setVisibility(View.GONE);
    		}
    		else
			{
    			((TextView)v).setText(resId);
    			v.setVisibility(View.VISIBLE);
			}
    	}
	}

	/**
	 * Empty text hides the filter title and clears its text; the resource-id overload hides it on
	 * 0 without clearing.
	 */
	protected void setTopTitle(CharSequence sContent)
	{
		final View v = findViewById(R.id.activity_filter);
		final TextView textView = ViewUtil.findViewByClass(v, TextView.class);
    	if (v != null && textView != null)
    	{
    		if (sContent == null || sContent.length() == 0)
    		{
    			v.setVisibility(View.GONE);
    			textView.setText(null);
    		}
    		else
			{
    			textView.setText(sContent);
    			v.setVisibility(View.VISIBLE);
			}
    	}
	}
	
	protected void setTopTitle(int resId)
	{
		final View v = findViewById(R.id.activity_filter);
		final TextView textView = ViewUtil.findViewByClass(v, TextView.class);
    	if (v != null && textView != null)
    	{
    		if (resId == 0)
    		{
    			v.setVisibility(View.GONE);
    		}
    		else
			{
    			textView.setText(resId);
    			v.setVisibility(View.VISIBLE);
			}
    	}
	}
	
	/**
	 * Shows or hides the logo, optionally with a 500 ms fade that cancels any fade still running.
	 * Fading in makes the view visible at the start; fading out hides it at the end. Each callback
	 * is passed on to the optional listener.
	 */
	protected void setTopLogoEnabled(final boolean enable, boolean animate, final Animation.AnimationListener listener)
	{
		final View view = findViewById(R.id.klack_logo);
		if(view != null)
		{
			if(animate)
			{
				if (view.getAnimation() != null)
					view.getAnimation().cancel();

				Animation anim;
				if (enable)
					anim = new AlphaAnimation(0f, 1f);
				else
					anim = new AlphaAnimation(1f, 0f);

				anim.setDuration(500);
				anim.setAnimationListener(new Animation.AnimationListener()
				{
					@Override
					public void onAnimationStart(Animation animation)
					{
						if (enable)
						{
							view.setAlpha(0f);
							view.setVisibility(View.VISIBLE);
						}

						if(listener != null)
							listener.onAnimationStart(animation);
					}

					@Override
					public void onAnimationEnd(Animation animation)
					{
						if (!enable)
							view.setVisibility(View.GONE);

						if(listener != null)
							listener.onAnimationEnd(animation);
					}

					@Override
					public void onAnimationRepeat(Animation animation)
					{
						if(listener != null)
							listener.onAnimationRepeat(animation);
					}
				});

				view.setAnimation(anim);
				anim.start();
			}
			else
			{
				view.setVisibility(enable ? View.VISIBLE : View.GONE);
			}
		}
	}

	/**
	 * Shows or hides the shadow under the top navigation.
	 */
	protected void setViewNavShadow(boolean visible)
	{
		View view = findViewById(R.id.shadow_nav_top_new);
		if(view != null)
		{
			view.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Same as the full form without animation or listener.
	 */
	protected void setTopLogoEnabled(boolean enable)
	{
		setTopLogoEnabled(enable, false, null);
	}
	
	/**
	 * Shows or hides the back button in the top bar.
	 */
	protected void setTopBackEnabled(boolean enable)
	{
		View view = findViewById(R.id.navigation_button_back);
		if(view != null)
		{
			view.setVisibility(enable ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Shows or hides the search button in the top bar.
	 */
	protected void setTopSearch(boolean enable)
	{
		View view = this.findViewById(R.id.button_search);
		if(view != null)
		{
			view.setVisibility(enable ? View.VISIBLE : View.GONE);
		}
	}

    /**
     * Hook with no default behaviour.
     */
    public void onTimePickerTimePicked(View v)
    {
    }
    ///////////////////////////////////////////////////////////////////////
    // Behavior methods
    ///////////////////////////////////////////////////////////////////////
    public void onDrawerStateChanged(final DrawerView drawerView, final boolean bOpen)
    {
    	// When a drop-down opens, every other drop-down and the DrawerLayout drawers are closed,
    	// and for the channel-group or genre drop-down the open state is stored on the intent.
    	// Closing removes that flag again; the activities drop-down is not recorded.
    	final Intent intent = getIntent();

    	// close other popups
    	if(bOpen)
    	{
    		if(drawerView != aDrawerViewChannelGroups)
    		{
    			if(aDrawerViewChannelGroups != null)
    				aDrawerViewChannelGroups.closeDrawer();
    		}
    		
    		if(drawerView != aDrawerViewGenres)
    		{
    			if(aDrawerViewGenres != null)
    				aDrawerViewGenres.closeDrawer();
    		}

    		if(drawerView != aDrawerViewActivities)
    		{
    			if(aDrawerViewActivities != null)
    				aDrawerViewActivities.closeDrawer();
    		}

    		if(aDrawerLayout != null)
    		{
    			aDrawerLayout.closeDrawers();
    		}

    		if(drawerView == aDrawerViewChannelGroups)
    			intent.putExtra(EXTRA_DRAWER_CHANNEL_GROUPS, true);
    		if(drawerView == aDrawerViewGenres)
    			intent.putExtra(EXTRA_DRAWER_GENRE, true);
    	}
    	else
    	{
    		if (drawerView == aDrawerViewChannelGroups)
    			intent.removeExtra(EXTRA_DRAWER_CHANNEL_GROUPS);
    		if (drawerView == aDrawerViewGenres)
    			intent.removeExtra(EXTRA_DRAWER_GENRE);
    	}
    }

	/**
	 * Closes the genre and activity drop-downs.
	 */
	private void closeDrawerViews()
	{
		if(aDrawerViewGenres != null)
			aDrawerViewGenres.closeDrawer();
		if(aDrawerViewActivities != null)
			aDrawerViewActivities.closeDrawer();
	}

	private void onShowGlobalTextScale()
	{
		Dialog dlg = new Dialog(this);
		dlg.setCanceledOnTouchOutside(true);
		// Keeps the screen behind undimmed while the slider is shown.
		dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		hideNavigation();

		SeekBar seekBar = new SeekBar(this);
		// Progress 0 to 150 maps to text scale 0.5 to 2.0 as (progress + 50) / 100. Example: scale
		// 1.2 gives progress 70.
		seekBar.setMax(150);
		seekBar.setProgress(Math.round(GlobalTextScaleService.getTextScale(this) * 100 - 50));
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser)
			{
				// Each move is applied at once; there is no confirm step.
				GlobalTextScaleService.setTextScale(seekBar.getContext(), (progress + 50) / 100.0f);
			}

			@Override public void onStartTrackingTouch (SeekBar seekBar)
			{
			}

			@Override public void onStopTrackingTouch (SeekBar seekBar)
			{
			}
		});

		// Slider width is 200 dp.
		float width = getResources().getDisplayMetrics().density * 200;
		dlg.setContentView(seekBar, new ViewGroup.LayoutParams((int)width, ViewGroup.LayoutParams.WRAP_CONTENT));
		dlg.show();
	}

	/**
	 * Opens the channel's external streaming link, using the channel's own mapping or else its
	 * clean name to fill the link format, and adds a partner query parameter. If nothing can open
	 * it, the store listing of that app is tried, then a toast is shown. Unknown channel ids do
	 * nothing.
	 */
	public void onZattooLinkRedirect(int nChannelId)
	{
		Channel channel = AbstractSession.getChannelById(nChannelId);
		if(channel != null)
		{
			String sChannelZattooName = channel.getZattoo();
			if(sChannelZattooName == null || sChannelZattooName.isEmpty())
				sChannelZattooName = channel.getNameClean();

			String sLink = String.format(getString(R.string.url_zattoo_link), sChannelZattooName);
			Uri uri = Uri.parse(sLink);
			uri = uri.buildUpon().appendQueryParameter("partner", getString(R.string.zattoo_partner_id)).build();
			Intent intent = new Intent(Intent.ACTION_VIEW);
			try
			{
				intent.setData(Uri.parse(sLink = uri.toString()));
				intent.putExtra("com.android.browser.application_id", getPackageName());
				startActivity(intent);
			}
			catch(ActivityNotFoundException e)
			{
				try
				{
					intent.setData(Uri.parse("market://details?id=com.zattoo.player"));
					intent.putExtra("com.android.browser.application_id", getPackageName());
					startActivity(intent);
				}
				catch(ActivityNotFoundException e2)
				{
					Log.e(this, e2);
					Toast.makeText(this, "Zattoo App konnte nicht geöffnet werden.", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Adds a broadcast id to the stored JSON array when it is not there yet, keeping the order.
	 * Example: stored [5,7] plus 7 stays [5,7], plus 9 becomes [5,7,9]. Unparsable data starts
	 * from an empty list, and any failure is swallowed.
	 */
	public void addBroadcastToRememberStatusChanged(long nBroadcastId)
	{
		try
		{
			SharedPreferences prefs = getSharedPreferences(PREF_DETAILS, MODE_PRIVATE);
			if(prefs != null)
			{
				JSONArray jarr;
				try
				{
					jarr = prefs.contains(PROP_REMEMBER_STATUS_CHANGED) ? new JSONArray(prefs.getString(PROP_REMEMBER_STATUS_CHANGED, null)) : null;
				}
				catch(JSONException e)
				{
					jarr = null;
				}

				List<Long> lstBroadcastIds = new ArrayList<Long>();
				if(jarr != null && jarr.length() > 0)
				{
					int nLen = jarr.length();
					for(int i = 0; i < nLen; i++)
						lstBroadcastIds.add(Long.valueOf(jarr.getLong(i)));
				}

				// check if id exists
				if(!lstBroadcastIds.contains(nBroadcastId))
					lstBroadcastIds.add(nBroadcastId);

				// save
				if(jarr == null)
					jarr = new JSONArray();
				// A fresh array is filled from the list so earlier entries are not written twice.
				if(jarr.length() > 0)
					jarr = new JSONArray();

				int nLen = lstBroadcastIds.size();
				for(int i = 0; i < nLen; i++)
					jarr.put(lstBroadcastIds.get(i));

				prefs.edit().putString(PROP_REMEMBER_STATUS_CHANGED, jarr.toString()).apply();
			}
		}
		catch(Throwable t){}
	}

	/**
	 * Called with the time the list scrolled to; -1 is ignored. Once that time leaves the picked
	 * day, the picked day and a User hint are dropped and the "other time" button is reset.
	 * Example: picked day starts at S, scrolling to S + 86400 + 10 gives day start S + 86400,
	 * which differs and lies before the time, so it resets.
	 */
	public void updateScrollForNaviTime(int nTime)
	{
		if(nTime != -1)
		{
			View navi = getNavigationTop();
			if(navi != null)
			{
				// Andere Datum / Zeit Button
				View vOtherTime = navi.findViewWithTag(Time.OtherDateTime.name());
				if(vOtherTime != null && vOtherTime.isSelected())
				{
					Intent intent = getIntent();
					int nTimeUsed = CalendarUtil.getStartOfDay(nTime);
					int nTimeUserSelected = intent.getIntExtra(EXTRA_TIME_USER_SELECT_IN_SECONDS, -1);
					ITextView textView = ViewUtil.findViewByClass(vOtherTime, ITextView.class);

					if(nTimeUsed != nTimeUserSelected && (nTimeUserSelected == -1 || nTime > nTimeUsed))
					{
						// reset the user-selected date
						if(intent.hasExtra(EXTRA_TIME_USER_SELECT_IN_SECONDS))
							intent.removeExtra(EXTRA_TIME_USER_SELECT_IN_SECONDS);

						if(intent.hasExtra(EXTRA_TIME_HINT))
						{
							int nTimeHint = intent.getIntExtra(EXTRA_TIME_HINT, -1);
							if(nTimeHint != -1)
							{
								Time time = Time.values()[nTimeHint];
								if(time == Time.User)
									intent.removeExtra(EXTRA_TIME_HINT);
							}
						}

						if(textView != null)
							textView.setText("Andere Zeit");
						vOtherTime.setSelected(false);
					}
				}
			}
		}
	}

	/**
	 * Only clears focus from the search field of the quick search bar; other screens than the
	 * search result screen are affected.
	 */
	private void hideTopSearch()
	{
		if(!(this instanceof SearchResultNGActivity))
		{
			ViewGroup container = (ViewGroup)findViewById(R.id.nav_top);
			if (container != null)
			{
				if(container.findViewById(R.id.navigation_top_quicksearch) != null)
				{
					View searchView = container.findViewById(R.id.activity_search);
					if(searchView != null)
					{
						searchView.clearFocus();
					}
				}
			}
		}
	}

	// öffnet die Suchseite
	public void onQuickSearchClicked(View view)
	{
		// Opens the search screen; on the search screen itself this only closes the drawers.
		onShowKlackView(KlackViewEnum.search);
	}

	/**
	 * Builds a fresh intent for the search screen, so no other filter extras are carried over. The
	 * mangled text must keep at least two characters besides '*' and spaces. Example: a mangled
	 * "a* b" counts 4 - 1 - 1 = 2 and passes; "*a*" counts 1 and shows the hint toast.
	 */
	public void onActivitySearchSubmit(View view)
	{
		View v = findViewById(R.id.activity_search);
		if(v instanceof TextView)
		{
			Class<?> dac = ActivityDistributor.getDACByView(this, KlackViewEnum.search);
			if (dac != null)
			{
				Intent intent = new Intent(this, dac);

				String sSearch = ((TextView)v).getText().toString();
				sSearch = Helper.mangleSearchString(sSearch, false);
				// A null result from mangling is answered with the same hint toast.
				if (sSearch != null)
				{
					// '*' und Leerzeichen zählen nicht mit
					final int nLen = sSearch.length() - Helper.countCharIn(sSearch, '*') - Helper.countCharIn(sSearch, ' ');
					if (nLen < MIN_SEARCH_TEXT_LENGTH)
					{
						Toast.makeText(this, "Suchfeld muss mindestens zwei Zeichen beinhalten.", Toast.LENGTH_LONG).show();
						return;
					}
					else if (sSearch.length() > 0)
					{
						intent.putExtra(EXTRA_SEARCH_ALL, sSearch);
					}

					// The current channel group is passed along so the search stays within it.
					ChannelGroup channelGroup = getCurrentChannelGroup();
					
					if(channelGroup != null)
						intent.putExtra(EXTRA_SEARCH_CHANNELGROUP, channelGroup.getId());
					startActivity(intent);
					
					// On the search screen itself only the drawers close; from other screens the
					// navigation is hidden and this screen finished.
					if (getClass() == dac)
						onQuickSearchClicked(null);
					else
					{
						// schliesse Navigation-View
						hideFloating();
						checkActivityAndFinish(null);
					}
				}
				else
				{
					Toast.makeText(this, "Suchfeld muss mindestens zwei Zeichen beinhalten.", Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public void onCurtainClicked(View view)
	{
		if(view != null)
		{
			// clear focus via the curtain
			view.requestFocus();
			// Focus is moved onto the curtain and released again, taking it away from the search
			// field.
			view.clearFocus();
		}
	}

	/**
	 * Shares the broadcast of a detail view; other views or a missing broadcast do nothing.
	 */
	public void onShareClicked(View view)
	{
		if(view instanceof AbstractDetailView)
		{
			BroadcastNG broadcast = ((AbstractDetailView)view).getBroadcast();
			if(broadcast != null)
				onBroadcastShare(this, broadcast);
		}
	}

	/**
	 * Share text is header, title, date, start time with "Uhr" and channel name, one per line.
	 * Returns false only when no app can receive the chooser intent.
	 */
	public static boolean onBroadcastShare(Context context, BroadcastNG broadcast)
	{
		StringBuilder sb = new StringBuilder();

		String sHeader = context.getString(R.string.textShareHeader);
		Channel channel = AbstractSession.getChannelById(broadcast.channelId);

		sb.append(sHeader).append(":\n");
		// Index where the title starts, right after the header line.
		int nBegin = sb.length();

		if(broadcast.getCleanTitle() != null)
		{
			broadcast.getCleanTitle();
			sb.append(broadcast.getCleanTitle()).append('\n');
		}

		broadcast.getNormalizedDateYearString();
		broadcast.getNormalizedTimeString();
		broadcast.getNormalizedTimeEndString();

		sb.append(broadcast.getNormalizedDateYearString()).append('\n');
		sb.append(broadcast.getNormalizedTimeString());
		sb.append(" Uhr\n");

		if(channel != null && channel.getNameClean() != null)
		{
			channel.getNameClean();
			sb.append(channel.getNameClean()).append('\n');
		}

		if(broadcast.genre != null)
		{
			String sGenre = broadcast.genre;
		}

		int nLen = sb.length();
		// Over 140 characters the first six characters are cut, and the title start index shifted
		// to match.
		if(nLen > 140)
		{
			// strip
			sb.delete(0, 6);
			nLen = sb.length();
			nBegin -= 6;
		}

		// Shortens the title so the text ends near 140 characters. The slice from start to nBegin
		// + title length, which ends right after the title, is replaced by the ellipsis. Example:
		// nLen 160, nBegin 20, title length 50 gives start 140-160+20+50-1 = 49 and end 70.
		// Twenty-one title characters are replaced, so the newline after the title and everything
		// below it stay intact. Without a title there is nothing to shorten.
		if(nLen > 140 && broadcast.getCleanTitle() != null)
			sb.replace(140 - nLen + nBegin + broadcast.getCleanTitle().length() - 1, nBegin + broadcast.getCleanTitle().length(), TextLayoutHelper.ELLIPSIS_SEQ);

		try
		{
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_TEXT, Helper.selectNotEmpty(new String[] {sb.toString()}));
			intent.setType("text/plain");
			context.startActivity(Intent.createChooser(intent, "Teilen über:"));
		}
		catch(ActivityNotFoundException e)
		{
			Log.e("SHARE", e);
			Toast.makeText(context, "Es konnte keine passende App zum Teilen gefunden werden.", Toast.LENGTH_SHORT).show();
			// The failure is logged and shown as a toast.
			return false;
		}

		return true;
	}

	/**
	 * Starts the monthly purchase with this activity as purchase listener, so its result triggers
	 * doRefresh.
	 */
	protected void onPurchase1MonthClicked()
	{
		((Application)getApplication()).startPurchase1Month(this, this);
	}

	protected void onABOMagazineClicked()
	{
		try
		{
			// Opens a fixed shop page in a browser; a toast is shown when no app can handle it.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.publisher.example/TV-DIGITAL-XXL/Abos/TV-DIGITAL-XXL-Print-Miniabo.html?onwewe=1502&utm_campaign=app-tvdigital&utm_term=TVD XXL"));
			intent.putExtra("com.android.browser.application_id", getPackageName());
			startActivity(intent);
		}
		catch(ActivityNotFoundException e)
		{
			Log.e(this, e);
			Toast.makeText(this, "Es konnte keine passende App gefunden werden.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Contact goes through the same dispatcher as the navigation.
	 */
	protected void onContactClicked()
	{
		onShowKlackView(KlackViewEnum.contact);
	}

	/**
	 * Wires the popup buttons to purchase, FAQ, contact, magazine and page tracking, then closes
	 * the channel-group drop-down and navigation.
	 */
	private void showSubscriptionPopup()
	{
		new PopupSubscription(this, 0.7f, new PopupSubscriptionView.SubscriptionClickListener()
		{
			@Override public void onClickedSubscriptionMonthly ()
			{
				onPurchase1MonthClicked();
			}

			@Override public void onClickedFAQ ()
			{
				// schliesse Navigation-View
				hideFloating();

				startActivity(InfoActivity.createSubscriptionFAQIntent(AbstractPhoneKlackActivity.this));
			}

			@Override public void onClickedContact ()
			{
				onContactClicked();
			}

			@Override public void onClickedAboMagazine()
			{
				onABOMagazineClicked();
			}

			@Override public void trackMePlease (String pageName)
			{
				trackCurrentPageView(pageName);
			}
		}).show();
		
		onHideChannelGroups(null);
		hideNavigation();
	}

	private void handleRotationLock()
	{
		boolean tabletApp = AbstractApplication.isTabletApp(this);
		// Updated before the intercept hook so subclasses that take over still see the current
		// setting.
		aRotationLocked = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 0;

		if(onInterceptRotationLock())
			return;

		// Tablet with auto-rotate off keeps its current orientation family but follows the sensor
		// within it; with auto-rotate on it follows the sensor freely. Phones stay in portrait.
		if (tabletApp)
		{
			if (aRotationLocked)
			{
				if(aCurrentOrientation == Configuration.ORIENTATION_PORTRAIT)
				{
					// lock rotation
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				}
				else
				{
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				}
			}
			else
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
	}

	/**
	 * Static so the permission callback can call it; it acts only when the context from
	 * ContextProvider is an activity. Below API 31 exact alarms count as allowed and below API 33
	 * notifications do.
	 */
	public static void checkScheduleExactAlarmPermission()
	{
		Context context = ContextProvider.getContext();
		
		if (context instanceof Activity)
		{
			// nach der Alarm-Berechtigung fragen, wenn Notifications erlaubt sind,
			// exakte Alarme aber nicht
			
			boolean hasNotifications = true;
			boolean hasAlarm = true;
				
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			{
				hasNotifications = context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			{
				final AlarmManager alarmManager = ContextCompat.getSystemService(context, AlarmManager.class);
	
				hasAlarm = alarmManager.canScheduleExactAlarms();
			}

			final SharedPreferences sharedPrefs = context.getSharedPreferences("activity", Context.MODE_PRIVATE);
			// Counts how often the hint was shown; it is offered at most three times while
			// notifications are allowed and exact alarms are not.
			final int numRequested = sharedPrefs.getInt("prop_schedule_exact_alarm_requested", 0);
			
			// Notifications an, Alarm nicht an -> Hinweis
			if (hasNotifications && !hasAlarm && numRequested < 3)
			{
				new AlertDialog.Builder(new ContextThemeWrapper(context, de.lorvanix.base.R.style.AppTheme_Dialog_Alert))
				        .setPositiveButton(context.getString(de.lorvanix.base.R.string.permission_schedule_exact_alarm_btn_yes), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
        	                dialog.dismiss();

        	                Intent intent = new Intent();

                			intent.setAction(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                			// Opens the exact-alarm settings for this package.
                			intent.setData(Uri.parse("package:" + context.getPackageName()));

                			context.startActivity(intent);
                        }
                    })
				        .setNegativeButton(context.getString(de.lorvanix.base.R.string.permission_schedule_exact_alarm_btn_no), null)
				        .setMessage(Html.fromHtml("Bitte erlaube <b>TV Digital</b>, auf deinen<br />Wecker zuzugreifen, damit wir dich<br />rechtzeitig an gemerkte Sendungen<br />erinnern können."))
				        .setTitle(context.getString(de.lorvanix.base.R.string.permission_schedule_exact_alarm_title))
				        .show();
				
				// The counter rises with every showing, whichever button is pressed.
				sharedPrefs.edit()
				        .putInt("prop_schedule_exact_alarm_requested", numRequested + 1)
				        .apply();
			}
		}
	}

	/////////////////// onPurchase Methoden
	@Override public void	onTrackPurchaseDone (String purchaseEvent)
	{
		// This and the following purchase and coupon callbacks refresh the screen so it reflects
		// the new purchase state, whether the action succeeded or failed.
		doRefresh();
	}

	@Override public void onSkuDetailsUpdated ()
	{
		doRefresh();
	}

	@Override public void onQueryPurchasesDone ()
	{
		doRefresh();
	}
	
	@Override public void onPurchasesUpdated()
	{
		doRefresh();
	}

	@Override
	public void onPurchaseFinished (String id, String sSku, String sToken, String sOrderId, final Object extra)
	{
		doRefresh();
	}
	
	@Override public void onPurchaseFailed(String purchaseEvent)
	{
		doRefresh();
	}

	@Override public void onPurchaseAlreadyOwned()
	{
		doRefresh();
	}

	@Override public void onPurchaseAbort()
	{
		doRefresh();
	}

	// Cross-Device-Coupon
	@Override public void onCrossDeviceCouponFinished(CrossDeviceCoupon crossDeviceCoupon)
	{
		doRefresh();
	}

	@Override public void onCrossDeviceCouponFailed(String error)
	{
		doRefresh();
	}

	@Override public void onConsumeItemFinished()
	{
		doRefresh();
	}
	
	@Override public void onConsumeItemFailed(String debugInfo)
	{
		doRefresh();
	}

	/**
	 * Reacts to changes of the auto-rotate setting; both onChange forms end in handleRotationLock
	 * on the handler's main looper.
	 */
	private class MyContentObserver extends ContentObserver
	{
		MyContentObserver(Handler handler)
		{
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange)
		{
			// The single-argument form passes a null URI, which the two-argument form ignores.
			this.onChange(selfChange, null);
		}

		@Override
		public void onChange(boolean selfChange, Uri uri)
		{
			handleRotationLock();
		}
	}

    ///////////////////////////////////////////////////////////////////
    // detail handling onGlobalLayout
    private ViewTreeObserver.OnGlobalLayoutListener aDrawerRightProgramDetailViewOnGlobalLayoutListener;
	/**
	 * Right drawer, navigation drawer and drawer layout are set in onPostCreate; without a right
	 * drawer the detail falls back to the tablet or phone path in onShowDetails. The image-height
	 * listener above it is created on first use there.
	 */
	private View	aDrawerRight;
	private View	aDrawerNavigation;
	private ViewGroup aDrawerRightContainer;
	private DrawerLayout aDrawerLayout;
}
