/*
 * Shows the broadcast program in a pager with four time pages: now, prime time, night time and a
 * user-picked time. The activity's intent is the shared state: onRefresh reads the "time",
 * "timeUsed", "timeHint" and "genre" extras, fills in defaults, picks the pager page and feeds the
 * adapter, then updates the labels and tracking. Pager swipes and tab clicks pass the choice to
 * onTimeSelected or open a date-time picker. Back presses and re-showing the klack view remove
 * extras and call doRefresh. onResume and onPause move the pager between a foreground and a
 * background container.
 */
package de.evlator.tvdigital.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.lorvanix.tvdigital.R;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.Genre;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.Time;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.tvdigital.model.ProgramPagerAdapter;
import de.evlator.tvdigital.ui.AbstractBroadcastView;
import de.evlator.tvdigital.ui.DateTimePickerNG;
import de.evlator.ui.ViewPagerV;
import de.evlator.ui.util.ITextView;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.CalendarUtil;
import de.evlator.util.Helper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ProgramActivity extends AbstractPhoneKlackActivity {

	/**
	 * Last settled page, or -1 before any; the picker returns to it when cancelled.
	 */
	private int aPreviousPage = -1;
	/**
	 * Page last reported while a swipe is still moving, or -1 before any swipe.
	 */
	private int aMovingPage = -1;
	private ViewPagerV aPager;
	private ProgramPagerAdapter aPagerAdapter;
	/**
	 * Set by the cancel listener or a tap on the picker view; the dismiss listener reads it to
	 * decide between applying the time and going back to the earlier page.
	 */
	private boolean mDialogCancelled;

	@Override
	public KlackViewEnum getCurrentKlackView() {
		return KlackViewEnum.klack;
	}

	@Override
	protected void setupLayout() {
		super.setupLayout();

        setupLayout(R.layout.navigation_top_default, R.layout.navigation_top_program, -1, -1, -1, R.layout.mainframe_program_pager);

		aPagerAdapter = new ProgramPagerAdapter();

		aPager = (ViewPagerV) findViewById(R.id.pager);
		aPager.setNoTouchWhileScrolling(true);
		aPager.setOnPageChangedListener(new ViewPagerV.OnPageChangedListener() {
			@Override
			public void onPageChanged(final int pPosition, final float pOffset, final boolean pMoving) {
				// pMoving false means the pager has come to rest on pPosition.
				if (!pMoving) {
					markTimeTab(pPosition);

					if(pPosition == 0) {
						aPreviousPage = pPosition;
						onTimeSelected(Time.Now);
					} else if(pPosition == 1) {
						aPreviousPage = pPosition;
						onTimeSelected(Time.PrimeTime);
					} else if(pPosition == 2) {
						aPreviousPage = pPosition;
						onTimeSelected(Time.NightTime);
					} else if(pPosition == 3) {
						// timeSelect runs before aPreviousPage is updated, so the picker still
						// holds the page to go back to on cancel.
						timeSelect(false);
						aPreviousPage = pPosition;
					}
				} else {
					// While moving, the previous page is only updated when the reported position
					// actually changes, so repeated reports for one page do not overwrite it.
					if(aMovingPage != pPosition) {
						aPreviousPage = aMovingPage;
						aMovingPage = pPosition;
						markTimeTab(pPosition);
					}
				}
			}
		});
		aPager.setAdapter(aPagerAdapter);

		setNavigationItemSelected(KlackViewEnum.klack, true, true);

		View v = findViewById(R.id.button_search);
		if(v != null) {
			v.setVisibility(View.VISIBLE);
		}

		v = findViewById(R.id.nav_toggle_presentation_label);
		if(v instanceof TextView) {
			((TextView)v).setText(de.lorvanix.base.R.string.textKlackViewKlack);
		}
	}

	@Override
	public void onShowKlackView(KlackViewEnum pKlackView) {

		if (pKlackView == KlackViewEnum.klack) {

			// Entferne alle Filter bevor das Programm wieder angezeigt wird

			Intent intent = getIntent();
			// With these extras gone, onRefresh falls back to the current time with no genre
			// filter.
			intent.removeExtra("channel");
			intent.removeExtra("channelgroup");
			intent.removeExtra("time");
			intent.removeExtra("timeUsed");
			intent.removeExtra("timeHint");
			intent.removeExtra("genre");

			hideFloating();

			doRefresh();

		} else {
			super.onShowKlackView(pKlackView);
		}
	}

	@Override
	public void onRefresh() {
		super.onRefresh();

		Intent intent = getIntent();
		// Time

		int aTimeHint = intent.getIntExtra("timeHint", -1);
		Time aData = Time.Now;
		if(aTimeHint != -1) {
			aData = Time.values()[aTimeHint];
		}

		// timeUsed takes precedence over time when both are set.
		int aTime = intent.getIntExtra("timeUsed", -1);
		if(aTime == -1) {
			aTime = intent.getIntExtra("time", -1);
		}

		// With no time and a hint other than User or OtherDateTime, the current time is rounded
		// down to the whole minute, e.g. 125 becomes 120, and stored back as the Now hint.
		if (aTime == -1 && (aData != Time.User && aData != Time.OtherDateTime)) {
			// Fix one minute
			aTime = (int) (System.currentTimeMillis() / 1000);
			aTime = aTime - (aTime % 60);

			intent.putExtra("timeUsed", aTime);
			intent.putExtra("timeHint", Time.Now.ordinal());
		}

		// Read again because the block above may have replaced the hint with Now.
		aTimeHint = intent.getIntExtra("timeHint", -1);
		aData = Time.Now;
		if(aTimeHint != -1) {
			aData = Time.values()[aTimeHint];
		}

		int aPage = 0;
		int pOtherTime = 0;

		// The preset pages pass time 0 to the adapter; only User keeps the timestamp, which also
		// becomes the label of the fourth tab. Other hints stay on page 0 and pass aTime
		// unchanged.
		switch(aData) {
			case Now:
				aPage = 0;
				aTime = 0;
				break;
			case PrimeTime:
				aPage = 1;
				aTime = 0;
				break;
			case NightTime:
				aPage = 2;
				aTime = 0;
				break;
			case User:
				aPage = 3;
				pOtherTime = aTime;
				break;
			default:
				break;
		}

		// A genre filter swaps the top logo for a back button.
		setTopLogoEnabled(!intent.hasExtra("genre"));
		setTopBackEnabled(intent.hasExtra("genre"));

		View v = findViewById(R.id.marker_genre);
		if(v != null) {
			v.setVisibility(intent.hasExtra("genre")?View.VISIBLE:View.GONE);
		}

		Genre aGenre = null;
		String aGenreName = null;
		if(intent.hasExtra("genre")) {
			aGenre = getSession().getGenre(intent.getIntExtra("genre", -1));
			if(aGenre != null) {
				// Genre names containing "Spielfilme" are shown as "Filme".
				if(aGenre.getNameClean().contains("Spielfilme")) {
					aGenreName = "Filme"; //TODO xml
				} else {
					aGenreName = Helper.selectNotNull(new String[]{null, aGenre.getNameClean()});
				}
                setTopTitle(aGenreName);
			}
		} else {
            setTopTitle(null);
		}

		v = findViewById(R.id.filter_genres);
		if(v instanceof ITextView) {
			if(aGenre != null) {
				((ITextView)v).setText(aGenreName);
			} else {
				// TODO xml
				((ITextView)v).setText("Alle Genres");
			}
		}

		// ChannelGroup
		ChannelGroup aChannelGroup = getCurrentChannelGroup();
		v = findViewById(R.id.filter_channelgroups);
		if(v instanceof ITextView) {
			if(aChannelGroup != null) {
				((ITextView)v).setText(aChannelGroup.getNameClean());
			} else {
				((ITextView)v).setText(R.string.textChannelGroupFilter);
			}
		}

		// 0 stands for no genre and for no channel group.
		aPagerAdapter.setData(this, aGenre != null?aGenre.getId():(short)0, aChannelGroup != null ? aChannelGroup.getId() : 0, aTime);
		aPager.setSelection(aPage);

		// Ids of broadcasts whose status changed are kept as a JSON array. The key is removed
		// before the ids are used, so they are applied only once. A value that does not parse is
		// removed and ignored, and bad entries are skipped.
		SharedPreferences lSharedPrefs = getSharedPreferences("pref_details", MODE_PRIVATE);
		if(lSharedPrefs != null) {
			if(lSharedPrefs.contains("prop_remember_status_changed")) {
				JSONArray lJSONArray = null;
				try {
					lJSONArray = new JSONArray(lSharedPrefs.getString("prop_remember_status_changed", null));
				} catch (JSONException je) {}
				lSharedPrefs.edit().remove("prop_remember_status_changed").commit();

				if(lJSONArray != null && lJSONArray.length() > 0) {
					ArrayList<Long> lBCIds = new ArrayList<Long>();
					for(int i=0;i<lJSONArray.length();i++){
						try {
							lBCIds.add(lJSONArray.getLong(i));
						} catch (JSONException je) {}
					}

					if(aPagerAdapter != null) {
						aPagerAdapter.setChangedBCIds(lBCIds);
					}
				}
			}
		}


		View aNavigationFrame = getNavigationTop();
		if(aNavigationFrame != null) {

			// The fourth tab shows the chosen user time, or the default text when none is set.
			View aTimeTab = aNavigationFrame.findViewWithTag("Time3"); // Tab mit der Auswahl "Andere Zeit"

			ITextView aTimeLabel = ViewUtil.findViewByClass(aTimeTab, ITextView.class);
			if(aTimeLabel != null) {
				if(pOtherTime != 0) {
					aTimeLabel.setText(CalendarUtil.formatDaySelection(this, pOtherTime, aData));
				} else {
					aTimeLabel.setText("Andere Zeit");
				}
			}
		}

		// Builds a path such as "Programm/Sendergruppe/Alle Sender/Genre/Alle Genre". It is never
		// empty, so the length check always passes.
		StringBuilder lTracking = new StringBuilder("Programm/Sendergruppe/");

		if(aChannelGroup != null) {
			lTracking.append(aChannelGroup.getNameClean() != null ? aChannelGroup.getNameClean() : aChannelGroup.getId());
		} else {
			lTracking.append("Alle Sender");
		}

		// Genre
		lTracking.append("/Genre/");
		if(aGenreName != null && aGenreName.length() > 0) {
			lTracking.append(aGenreName);
		} else {
			lTracking.append("Alle Genre");
		}

		if(lTracking.length() > 0) {
			trackPageView(lTracking.toString());
		}
	}

	/**
	 * The marker's source view may be null; then no view data is passed to the details.
	 */
	public void onBroadcastClicked(BroadcastNG pBroadcast, final AbstractBroadcastView.BroadcastMarker pMarker) {
		final AbstractBroadcastView<?> pBroadcastView = pMarker.source;
		onShowDetails(pBroadcast.id, pBroadcast.time, null, pBroadcastView != null ? pBroadcastView.getData() : null);
	}

	@Override
	protected boolean onInterceptBackPressed() {
		Intent intent = getIntent();
		// Only clears the genre when the screen was started with "extraTaskStart". Returning true
		// consumes the back press.
		if(intent.hasExtra("genre") && (getIntent() != null && getIntent().hasExtra("extraTaskStart")) && getCurrentKlackView() == KlackViewEnum.klack) {
			intent.removeExtra("genre");
			doRefresh();
			return true;
		}

		return false;
	}

	/**
	 * Without pForce the picker is skipped when a user time is already set, so swiping onto the
	 * fourth page does not reopen it. A tab click forces it.
	 */
	private void timeSelect(final boolean pForce) {
		if(!pForce) {
			int aHint = getIntent().getIntExtra("timeHint", -1);
			if(aHint == Time.User.ordinal()) {
				return;
			}
		}

		final int lastPage = aPreviousPage;

		mDialogCancelled = false;

		// The picker fills the window, and a tap on its view counts as a cancel.
		final DateTimePickerNG dtp = new DateTimePickerNG(this, 0.7f) {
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

		// Dismiss also follows a cancel, so the flag decides whether the picked time is applied.
		dtp.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(!mDialogCancelled) {
					onTimeSelected(dtp.getSelectedTimeInMillis(), false, true);
				} else {
					aPager.setSelection(lastPage);
				}
			}
		});

		dtp.show();
	}

	/**
	 * The tab tags Time0 to Time3 match pager pages 0 to 3.
	 */
	public void onProgramTimeSelectClicked(View pView) {
		Object aTag = pView.getTag();
		if(aTag != null) {
			if("Time0".equals(aTag)) {
				onTimeSelected(Time.Now);
			} else if("Time1".equals(aTag)) {
				onTimeSelected(Time.PrimeTime);
			} else if("Time2".equals(aTag)) {
				onTimeSelected(Time.NightTime);
			} else if("Time3".equals(aTag)) {
				timeSelect(true);
			}
		}
	}

	/**
	 * Selects the tab for pPage and deselects the other three.
	 */
	private void markTimeTab(int pPage) {
		View aNavigationFrame = getNavigationTop();

		if(aNavigationFrame != null) {
			View aTab0 = aNavigationFrame.findViewWithTag("Time0");
			if(aTab0 != null) {
				aTab0.setSelected(pPage == 0);
			}

			View aTab1 = aNavigationFrame.findViewWithTag("Time1");
			if(aTab1 != null) {
				aTab1.setSelected(pPage == 1);
			}

			View aTab2 = aNavigationFrame.findViewWithTag("Time2");
			if(aTab2 != null) {
				aTab2.setSelected(pPage == 2);
			}

			View aTab3 = aNavigationFrame.findViewWithTag("Time3");
			if(aTab3 != null) {
				aTab3.setSelected(pPage == 3);
			}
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
	 * Reparents the pager: it goes into the foreground container while resumed and into the
	 * background container while paused. It is detached from any other parent first, since a view
	 * that still has a parent cannot be added elsewhere.
	 */
	private void switchPager(boolean pFront) {
		ViewGroup aForegroundContainer = (ViewGroup)findViewById(R.id.foreground_container);
		ViewGroup aBackgroundContainer = (ViewGroup)findViewById(R.id.background_container);

		if(aPager != null && aForegroundContainer != null && aBackgroundContainer != null) {
			if(pFront) {
				if(aPager.getParent() != null && aPager.getParent() != aForegroundContainer) {
					((ViewGroup)aPager.getParent()).removeViewInLayout(aPager);
				}

				if(aPager.getParent() == null) {
					aForegroundContainer.addView(aPager);
				}
			} else {
				if(aPager.getParent() != null && aPager.getParent() != aBackgroundContainer) {
					((ViewGroup)aPager.getParent()).removeViewInLayout(aPager);
				}

				if(aPager.getParent() == null) {
					aBackgroundContainer.addView(aPager);
				}
			}
		}
	}

}
