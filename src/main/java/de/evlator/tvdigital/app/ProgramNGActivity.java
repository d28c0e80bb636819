/*
 * Shows programme listings in a four-page pager, one page per time slot: now, 20:15, 22:00 and a
 * time the user picks. The intent extras act as the shared filter state. onNewIntent reads the
 * extras of an external launch and stores the intent. onRefresh turns the "timeHint", "timeUsed",
 * "time" and "genre" extras into adapter data, header labels, the selected page and a tracked page
 * path. The pager's change listener marks the time tabs and either calls onTimeSelected or opens
 * the date-time picker. The picker's dismiss handler applies the chosen time or returns the pager
 * to the page it left.
 */
package de.evlator.tvdigital.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.lorvanix.tvdigital.R;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.Genre;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.Time;
import de.evlator.tvdigital.model.ProgramPagerAdapterNG;
import de.evlator.tvdigital.ui.DateTimePickerNG;
import de.evlator.ui.ViewPagerV;
import de.evlator.ui.util.ITextView;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.CalendarUtil;
import de.evlator.util.Helper;

import java.util.Calendar;
import java.util.List;

public abstract class ProgramNGActivity extends AdDistributorActivity {
	
	/**
	 * Intent extra holding a user-chosen time in seconds (timeSelect multiplies it by 1000L);
	 * onRefresh reads it only when "timeUsed" is absent.
	 */
	private static final String KEY_TIME	= "time";
	
	private ProgramPagerAdapterNG	pagerAdapter;
	private ViewPagerV				pager;
	/**
	 * Reset to false before the picker is shown and set to true on cancel or on a tap on the
	 * dialog's view; the dismiss handler reads it to choose between applying the time and
	 * restoring the page.
	 */
	private boolean					mDialogCancelled;

	/**
	 * Last page the pager settled on, -1 until the first settle; it feeds the adapter's
	 * page-change call and is the page restored when the picker is cancelled.
	 */
	private int						previousPage	= -1;
	/**
	 * Page the pager is currently moving toward; when the target changes, the old target becomes
	 * previousPage.
	 */
	private int						movingPage		= -1;
	
	// - Lifecycle ------------------------------------------------------------
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Routes the launch intent through the same path as later intents, so external-start
		// extras are handled once here.
		onNewIntent(getIntent());
	}
	
	@Override
	protected void setupLayout() {
		super.setupLayout();
		
		setupLayout(R.layout.navigation_top_default,
				R.layout.navigation_top_program,
				-1,
				-1,
				-1,
				R.layout.fragment_program_ng);
		
		pager = (ViewPagerV) findViewById(R.id.pager);
		
		pagerAdapter = new ProgramPagerAdapterNG(this, pager);
		
		pager.setNoTouchWhileScrolling(true);
		// isMoving false means the pager has settled on position; while it moves, only the tab
		// marking follows the target.
		pager.setOnPageChangedListener((position,positionOffset,isMoving)-> {
			if (!isMoving) {
				// The adapter is told about a change only when an earlier settled page exists and
				// differs from the new one.
				if (-1 != previousPage && previousPage != position)
					pagerAdapter.onPageChanged(previousPage, position);
				markTimeTab(position);
				pokeAdItems();
				// For pages 0 to 2, previousPage is updated before the time is applied.
				if (position == 0) {
					previousPage = position;
					onTimeSelected(Time.Now);
				} else if (position == 1) {
					previousPage = position;
					onTimeSelected(Time.PrimeTime);
				} else if (position == 2) {
					previousPage = position;
					onTimeSelected(Time.NightTime);
				} else if (position == 3) {
					// On page 3, previousPage is still the page just left when timeSelect captures
					// it, so a cancelled picker can return there; timeSelect(false) returns early
					// if the hint is already User, so revisiting the page does not reopen the
					// dialog.
					timeSelect(false);
					previousPage = position;
				}
			} else if (movingPage != position) {
				previousPage = movingPage;
				movingPage = position;
				markTimeTab(movingPage);
			}
		});
		// The adapter is attached only after the listener is registered.
		pager.setAdapter(pagerAdapter);
		
		setNavigationItemSelected(KlackViewEnum.klack, true, true);
		
		View buttonSearch = findViewById(R.id.button_search);
		if (buttonSearch != null)
			buttonSearch.setVisibility(View.VISIBLE);
			
		// Button Labeln
		View bottomButton = findViewById(R.id.nav_toggle_presentation_label);
		
		if (bottomButton instanceof TextView)
			((TextView) bottomButton).setText(de.lorvanix.base.R.string.textKlackViewKlack);
	}
	
	@Override
	public KlackViewEnum getCurrentKlackView() {
		return KlackViewEnum.klack;
	}
	
	@Override
	public void onShowKlackView(KlackViewEnum view) {
		if (view == KlackViewEnum.klack) {
			// Strips every filter extra so the refresh starts over: with no "timeHint" or time
			// extras, onRefresh stores the current minute and the Now hint.
			Intent intent = getIntent();
			
			// Clear filter extras
			intent.removeExtra("channel");
			intent.removeExtra("channelgroup");
			intent.removeExtra(KEY_TIME);
			intent.removeExtra("timeUsed");
			intent.removeExtra("timeHint");
			intent.removeExtra("genre");
			
			// Force to top
			if (pagerAdapter != null)
				pagerAdapter.scrollToTop();
			
			// Just update
			hideFloating();
			doRefresh();
			
			return;
		}
		
		// Views other than the programme view go to the superclass.
		super.onShowKlackView(view);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		KlackViewEnum	startView		= null;
		long			startDetailId	= Long.MIN_VALUE;
		
		if (intent != null) {
			// The hint is stored as a Time ordinal; -1 means no hint.
			int timeHintIndex = intent.getIntExtra("timeHint", -1);
			Time timeHint = timeHintIndex != -1 ? Time.values()[timeHintIndex] : null;
			
			if (null != timeHint) {
				// Mark the tab matching the time hint
				int prevPage = -1;
				// Maps the hint to its tab index; OtherDateTime has no tab, so no tab is marked.
				switch (timeHint) {
					case Now:
						prevPage = 0;
						break;
					case PrimeTime:
						prevPage = 1;
						break;
					case NightTime:
						prevPage = 2;
						break;
					case User:
						prevPage = 3;
						break;
					case OtherDateTime:
					default:
						break;
				}
				if (prevPage != -1)
					markTimeTab(prevPage);
			}
			
			// Started externally?
			if (intent.getBooleanExtra("fromExtern", false)) {
				// View to open
				try {
					// "toOpenView" is a KlackViewEnum ordinal that defaults to the programme view;
					// an index outside the enum throws, is caught, and leaves startView null, so
					// nothing further opens.
					startView = KlackViewEnum.values()[intent.getIntExtra("toOpenView", KlackViewEnum.klack.ordinal())];
				} catch (Throwable t) {
					t.printStackTrace();
				}
				
				// URL for subscription
				final String	url	= startView == KlackViewEnum.subscription && intent
						.hasExtra("url_from_extern") ? intent.getStringExtra("url_from_extern") : null;
				
				// Detail id
				startDetailId = startView == KlackViewEnum.detail && intent
						.getLongExtra(AbstractDetailNGActivity.EXTRA_DETAILS_ID, Long.MIN_VALUE) != Long.MIN_VALUE ? intent
						.getLongExtra(AbstractDetailNGActivity.EXTRA_DETAILS_ID, Long.MIN_VALUE) : Long.MIN_VALUE;
						
				// Tracking URL
				if (TextUtils.isEmpty(url) == false) {
					// The URL exists only when the target is the subscription view and the extra
					// was given; it is tracked, and a non-empty extra_layer_id query parameter is
					// saved to the "extra_preferences" file.
					trackCampaignData(url, getString(de.lorvanix.base.R.string.tracking_tag_view_subscription));
					
					try {
						// A failure while parsing the URL or writing the preference is caught, so
						// the launch continues.
						SharedPreferences	selection	= getSharedPreferences("extra_preferences", MODE_PRIVATE);
						String				extraLayer	= Uri.parse(url).getQueryParameter("extra_layer_id");
						
						if (TextUtils.isEmpty(extraLayer) == false)
							selection.edit().putString("extra_layer_id", extraLayer).apply();
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
				
				// Clear
				intent.removeExtra("toOpenView");
				// These extras are removed so that a later refresh or re-delivery of the same
				// intent does not open the target view again.
				intent.removeExtra("fromExtern");
				intent.removeExtra("url_from_extern");
				intent.removeExtra(AbstractDetailNGActivity.EXTRA_DETAILS_ID);
			}
		}
		
		// onRefresh and the other handlers read the filter state from this stored intent.
		setIntent(intent);
		
		// The programme view needs no extra navigation; the detail view opens only with a valid
		// id, and otherwise the view is shown through onShowKlackView.
		if (null != startView && startView != KlackViewEnum.klack) {
			if (startView == KlackViewEnum.detail && startDetailId != Long.MIN_VALUE)
				onShowDetails(startDetailId, -1, null);
			else
				onShowKlackView(startView);
		}
	}
	
	@Override
	public void onRefresh() {
		super.onRefresh();
		
		Intent intent = getIntent();
		
		int timeHintIndex = intent.getIntExtra("timeHint", -1);
		Time timeHint = Time.Now;
		if (timeHintIndex != -1) {
			timeHint = Time.values()[timeHintIndex];
		}
		
		int timeUsed;
		
		int timeToSet;
		
		int nextPage = 0;
		
		// "timeUsed" takes precedence over "time"; both are in seconds.
		if ((timeUsed = intent.getIntExtra("timeUsed", -1)) == -1)
			timeUsed = intent.getIntExtra(KEY_TIME, -1);
			
		// With no stored time and a hint other than User or OtherDateTime, the current time is
		// rounded down to the minute, for example 1000000123 to 1000000080. It is stored with the
		// Now hint, so a PrimeTime or NightTime hint without a time becomes Now.
		if (timeUsed == -1 && timeHint != Time.User && timeHint != Time.OtherDateTime) {
			timeUsed = (int) (System.currentTimeMillis() / 1000);
			timeUsed -= timeUsed % 60;
			intent.putExtra("timeUsed", timeUsed);
			timeHint = Time.Now;
			intent.putExtra("timeHint", timeHint.ordinal());
		}
		
		// The fixed slots pass 0 to the adapter as the time. User passes its stored seconds and
		// also labels the Time3 tab. OtherDateTime keeps the time it read but stays on page 0 with
		// the default label.
		switch (timeHint) {
			case Now:
				timeToSet = 0;
				timeUsed = 0;
				nextPage = 0;
				break;
			case PrimeTime:
				nextPage = 1;
				timeToSet = timeUsed = 0;
				break;
			case NightTime:
				nextPage = 2;
				timeToSet = timeUsed = 0;
				break;
			case User:
				timeToSet = timeUsed;
				nextPage = 3;
				break;
			case OtherDateTime:
			default:
				timeToSet = 0;
				break;
		}
		
		// A genre filter swaps the top logo for a back control, which onInterceptBackPressed can
		// use to drop the filter.
		setTopLogoEnabled(intent.hasExtra("genre") == false);
		setTopBackEnabled(intent.hasExtra("genre"));
		
		View marker = findViewById(R.id.marker_genre);
		if (marker != null)
			marker.setVisibility(intent.hasExtra("genre") ? View.VISIBLE : View.GONE);
			
		Genre genre = intent.hasExtra("genre") ? getSession().getGenre(intent.getIntExtra("genre", -1)) : null;
		
		String toSet = null;
		
		if (intent.hasExtra("genre")) {
			if (genre != null) {
				final String allMovies = "Filme";
				
				// A genre whose clean name contains "Spielfilme" is titled "Filme". If the genre
				// extra names an unknown id, toSet stays null and the title is left unchanged.
				toSet = genre.getNameClean().contains("Spielfilme") ? allMovies : Helper.selectNotNull(null, genre.getNameClean());
				
				setTopTitle(toSet);
			}
		} else {
			setTopTitle(null);
		}
		
		final View toFind = findViewById(R.id.filter_genres);
		
		// The genre label is either the filter view itself or its first child.
		if (toFind instanceof ITextView) {
			if (genre != null)
				((ITextView) toFind).setText(toSet);
			else
				((ITextView) toFind).setText("Alle Genres");
		} else if (toFind instanceof ViewGroup) {
			if (((ViewGroup) toFind).getChildAt(0) instanceof ITextView) {
				if (genre != null)
					((ITextView) ((ViewGroup) toFind).getChildAt(0)).setText(toSet);
				else
					((ITextView) ((ViewGroup) toFind).getChildAt(0)).setText("Alle Genres");
			}
			
		}
		
		ChannelGroup group = getCurrentChannelGroup();
		View toSetOn = findViewById(R.id.filter_channelgroups);
		// Same lookup for the channel group label, with a string resource as the fallback.
		if (toSetOn instanceof ITextView) {
			if (group != null)
				((ITextView) toSetOn).setText(group.getNameClean());
			else
				((ITextView) toSetOn).setText(R.string.textChannelGroupFilter);
		} else if (toSetOn instanceof ViewGroup) {
			if (((ViewGroup) toSetOn).getChildAt(0) instanceof ITextView) {
				if (group != null)
					((ITextView) ((ViewGroup) toSetOn).getChildAt(0)).setText(group.getNameClean());
				else
					((ITextView) ((ViewGroup) toSetOn).getChildAt(0)).setText(R.string.textChannelGroupFilter);
			}
			
		}
		
		// Genre and group ids of 0 mean no filter.
		setColumnCountOnViews(genre != null ? genre.getId() : 0);
		
		// Data is loaded before the page is selected, so the selected page shows the new filter.
		pagerAdapter.setData(this, genre != null ? genre.getId() : 0, group != null ? group.getId() : 0, timeUsed);
		pager.setSelection(nextPage);
		
		View navigationTop = getNavigationTop();
		if (navigationTop != null) {
			// The Time3 tab shows the formatted user time, or "Andere Zeit" when timeToSet is 0.
			final View findView = navigationTop.findViewWithTag("Time3");
			
			final View timeLabel = (View) ViewUtil.findViewByClass(findView, ITextView.class);
			if (timeLabel != null) {
				if (timeToSet != 0) {
					((ITextView) timeLabel).setText(CalendarUtil.formatDaySelection(this, timeToSet, timeHint));
				} else
					((ITextView) timeLabel).setText("Andere Zeit");
			}
			
		}
		
		// The view is tracked only without a "tabletDetailId" extra and while not paused; the path
		// looks like "Programm/Sendergruppe/Alle Sender/Genre/Filme".
		if (intent.getLongExtra("tabletDetailId", Long.MIN_VALUE) == Long.MIN_VALUE) {
			StringBuilder builder = new StringBuilder("Programm/Sendergruppe/");
			
			if (group != null)
				builder.append(group.getNameClean() != null ? group.getNameClean() : group.getId());
			else
				builder.append("Alle Sender");
				
			builder.append("/Genre/");
			
			if (toSet != null && toSet.length() > 0) {
				builder.append(toSet);
			} else
				builder.append("Alle Genre");
				
			if (builder.length() > 0 && !isPaused)
				trackPageView(builder.toString());
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
	}
	
	@Override
	public List<String> getAdKeywords() {
		return null;
		
	}
	
	@Override
	protected String getAdvertisingExtras(int position) {
		// The ad label for each page matches its time tab; other positions get null.
		switch (position) {
			case 0:
				return "Now";
			case 1:
				return "20:15";
			case 2:
				return "22:00";
				
			case 3:
				return "Selection";
		}
		
		return null;
	}
	
	@Override
	public void pokeAdItems() {
		// The pages' lists bind their ad rows anew, which asks for the ad views again.
		for (int i = 0; pager != null && i < pager.getChildCount(); i++) {
			// Pages without a RecyclerView or without an adapter are skipped.
			View list = pager.getChildAt(i).findViewById(R.id.recyclerView);
			if (list instanceof RecyclerView && ((RecyclerView) list).getAdapter() != null)
				((RecyclerView) list).getAdapter().notifyDataSetChanged();
		}
	}
	
	/**
	 * Passes the genre id to the view holder tagged on each page. getChildAt can return null when
	 * the count exceeds the attached children, hence the check.
	 */
	private void setColumnCountOnViews(int id) {
		if (pager != null) {
			final int count = pager.getCount();
			for (int i = 0; i < count; i++) {
				View find = pager.getChildAt(i);
				if (find != null && find.getTag() instanceof ProgramPagerAdapterNG.ViewHolder) {
					((ProgramPagerAdapterNG.ViewHolder) find.getTag()).setColumnsByGenreId(id);
				}
			}
		}
		
	}
	
	@Override
	protected boolean onInterceptBackPressed() {
		Intent intent = getIntent();
		// Back is consumed only when a genre filter is set, the intent carries "extraTaskStart",
		// and the programme view is current. The filter is dropped and the list refreshed instead
		// of leaving.
		if (intent.hasExtra("genre") && getIntent() != null && getIntent().hasExtra("extraTaskStart")
				&& getCurrentKlackView() == KlackViewEnum.klack) {
			intent.removeExtra("genre");
			doRefresh();
			return true;
		}
		
		return false;
	}
	
	private void timeSelect(final boolean fromTopBarButton) {
		// Works out the picker's start time. From a page swipe, it does nothing if the hint is
		// already User. From the top bar, it uses today at 20:15 for PrimeTime, today at 22:00 for
		// NightTime, the stored seconds times 1000 for User, and otherwise now.
		long timeToSet = System.currentTimeMillis();
		
		if (!fromTopBarButton) {
			final int timeHint = getIntent().getIntExtra("timeHint", -1);
			if (timeHint == Time.User.ordinal())
				return;
				
		} else {
			final int timeHint = getIntent().getIntExtra("timeHint", -1);
			if (timeHint == Time.PrimeTime.ordinal()) {
				
				final Calendar calendar = Calendar.getInstance();
				
				calendar.set(Calendar.HOUR_OF_DAY, 20);
				calendar.set(Calendar.MINUTE, 15);
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);
				
				timeToSet = calendar.getTimeInMillis();
				
			} else if (timeHint == Time.NightTime.ordinal()) {
				
				final Calendar calendar = Calendar.getInstance();
				
				calendar.set(Calendar.HOUR_OF_DAY, 22);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);
				
				timeToSet = calendar.getTimeInMillis();
			} else if (timeHint == Time.User.ordinal()) {
				timeToSet = getIntent().getIntExtra(KEY_TIME, -1) * 1000L;
			} else {
				timeToSet = System.currentTimeMillis();
			}
			
		}
		
		// Captured now, before the page listener overwrites previousPage, so a cancel restores the
		// page that was left.
		final int lastPage = previousPage;
		
		mDialogCancelled = false;
		
		// The dialog fills the window; a tap on its view counts as a cancel.
		final DateTimePickerNG dtp = new DateTimePickerNG(this, .7f) {
			@Override
			protected void onStart() {
				super.onStart();
				
				getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				getView().setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mDialogCancelled = true;
						dismiss();
					}
				});
			}
		};
		
		dtp.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				mDialogCancelled = true;
			}
		});
		
		dtp.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// A confirmed pick hands the millisecond time to onTimeSelected; a cancel moves
				// the pager back to lastPage.
				if (!mDialogCancelled) {
					onTimeSelected(dtp.getSelectedTimeInMillis(), false, true);
					return;
				}
				
				pager.setSelection(lastPage);
			}
		});
		
		dtp.setSelectedTimeInMillis(timeToSet);
		
		dtp.show();
	}
	
	/**
	 * Click handler for the time tabs tagged "Time0" to "Time3"; untagged views are ignored.
	 */
	public void onProgramTimeSelectClicked(View v) {
		final Object tag = v.getTag();
		if (tag != null) {
			if ("Time0".equals(tag))
				onTimeSelected(Time.Now);
			else if ("Time1".equals(tag))
				onTimeSelected(Time.PrimeTime);
			else if ("Time2".equals(tag))
				onTimeSelected(Time.NightTime);
			else if ("Time3".equals(tag)) {
				timeSelect(true);
				return;
			}
		}
	}
	
	/**
	 * Selects the one tab of "Time0" to "Time3" matching page; a page outside 0 to 3 deselects all
	 * of them, and missing tabs are skipped.
	 */
	private void markTimeTab(int page) {
		View navigationTop = getNavigationTop();
		if (navigationTop != null) {
			View findView = navigationTop.findViewWithTag("Time0");
			
			if (findView != null)
				findView.setSelected(page == 0);
				
			findView = navigationTop.findViewWithTag("Time1");
			
			if (findView != null)
				findView.setSelected(page == 1);
				
			findView = navigationTop.findViewWithTag("Time2");
			
			if (findView != null)
				findView.setSelected(page == 2);
				
			findView = navigationTop.findViewWithTag("Time3");
			
			if (findView != null)
				findView.setSelected(page == 3);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		switchPager(true);
	}
	
	@Override
	protected void onPause() {
		switchPager(false);
		
		super.onPause();
	}
	
	/**
	 *
	 * moves pager into the foreground container on resume and into the background container on pause
	 *
	 */
	@SuppressWarnings("deprecation")
	private void switchPager(boolean resume) {
		final ViewGroup container = (ViewGroup) findViewById(R.id.foreground_container);
		final ViewGroup background = (ViewGroup) findViewById(R.id.background_container);
		
		if (pager != null && container != null && background != null) {
			if (resume) {
				// Android rejects adding a view that already has a parent, so the pager is
				// detached first; if it is already in the target container, nothing changes.
				if (pager.getParent() != null && pager.getParent() != container) {
					((ViewGroup) pager.getParent()).removeViewInLayout(pager);
				}
				
				if (pager.getParent() == null) {
					container.addView(pager);
				}
			} else {
				if (pager.getParent() != null && pager.getParent() != background) {
					((ViewGroup) pager.getParent()).removeViewInLayout(pager);
				}
				
				if (pager.getParent() == null) {
					background.addView(pager);
				}
			}
			
		}
	}
	
	@Override
	public void onGenreSelected(Genre genre) {
		// Lists return to the top before the superclass applies the new genre.
		pagerAdapter.scrollToTop();
		
		super.onGenreSelected(genre);
	}
	
	@Override
	public void onChannelGroupSelected(ChannelGroup group) {
		// Same for a new channel group.
		pagerAdapter.scrollToTop();
		
		super.onChannelGroupSelected(group);
	}
}
