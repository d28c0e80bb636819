/*
 * Shows the program overview: a raster of broadcasts laid out by channel and time, filtered by the
 * current channel group, an optional genre and a time tab. Its filter state lives in the
 * activity's Intent extras "genre", "time", "timeUsed" and "timeHint". onRefresh reads these
 * extras to label the filters and the title. onRefreshRasters reads them to pick the date, mark
 * the time tab, reload broadcast data when the day or channel list changes, and scroll the raster.
 * A time chosen from a tab or from the date/time picker goes to onTimeSelected. The two scroll
 * flags decide whether, and how smoothly, a refresh scrolls.
 */
package de.evlator.tvdigital.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import de.lorvanix.tvdigital.R;
import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.Genre;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.Time;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.tvdigital.ui.DateTimePickerNG;
import de.evlator.ui.util.ITextView;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.CalendarUtil;
import de.evlator.util.Helper;

import java.util.Calendar;

public abstract class OverviewActivity extends AbstractBroadcastActivty
{
	/**
	 * Name of the private preferences file that holds the fullscreen flag.
	 */
	private static final String			PREFERENCES			= "magazine";

	private static final String			PREFERENCE_FULLSCREEN	= "fullscreen";

	/**
	 * Cleared when the overview is selected again; while false, the next raster refresh scrolls to
	 * the selected time.
	 */
	private boolean						scrolledToTime;

	/**
	 * Cleared together with scrolledToTime; while false, that scroll is done smoothly.
	 */
	private boolean						scrolledToBegin;

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		final View icon = findViewById(R.id.nav_toggle_presentation);
		if (icon instanceof ImageView)
			((ImageView)icon).setImageResource(R.drawable.ic_nav_overview);
		
		final View label = findViewById(R.id.nav_toggle_presentation_label);
		if (label instanceof TextView)
			((TextView)label).setText(de.lorvanix.base.R.string.textKlackViewOverview);

		// The fullscreen choice comes from the private preferences and defaults to false, so
		// normal screen is used until the flag is set.
		if (isUserFullScreen())
			doFullScreen();
		else
			doNormalScreen();
		
		// Runs after the layout variant is chosen so that the overview item is marked in the
		// navigation it set up.
		setNavigationItemSelected(getCurrentKlackView(), true, true);
	}

	@Override
	protected void setupLayout()
	{
		super.setupLayout();

		// setup search button:
		final View search = findViewById(R.id.button_search);
		if (search != null)
			search.setVisibility(View.VISIBLE);
		
		final View nav = findViewById(R.id.nav_top);
		if (nav != null)
			nav.setElevation(0f);
	}

	public void onZoomClicked(@SuppressWarnings("unused") final View view)
	{

	}

	@Override
	protected int getMainFrameLayoutId()
	{
		return R.layout.mainframe_overview;
	}

	@Override
	public KlackViewEnum getCurrentKlackView()
	{
		return KlackViewEnum.overview;
	}

	@Override
	public void onShowKlackView(final KlackViewEnum klackView)
	{
		super.onShowKlackView(klackView);

		// Selecting the overview while it is already shown resets it: with every filter and time
		// extra removed, the refresh below falls back to now with no genre, and the cleared flags
		// make it scroll again.
		if (klackView == getCurrentKlackView())
		{
			final Intent intent = getIntent();
			intent.removeExtra("genre");
			intent.removeExtra("channelgroup");
			intent.removeExtra("time");
			intent.removeExtra("timeUsed");
			intent.removeExtra("timeHint");
			scrolledToTime = false;
			scrolledToBegin = false;

			hideFloating();

			doRefresh();
		}
	}

	@Override
	protected boolean onInterceptBackPressed()
	{
		final Intent intent = getIntent();
		// With a genre filter active, back only drops the genre and refreshes, and the press is
		// consumed; without one, the press is passed on.
		if (intent.hasExtra("genre"))
		{
			intent.removeExtra("genre");
			doRefresh();

			return true;
		}

		return false;
	}

	@Override
	public void onRefresh()
	{
		super.onRefresh();

		final Intent intent = getIntent();

		// The logo shows only when no genre filter is set, because a genre puts its name into the
		// top title instead.
		setTopLogoEnabled(!intent.hasExtra("genre"));
		setTopBackEnabled(true);
		setNavigationTopBorderColor(0x00FFFFFF);
		
		//get current channel group
		final ChannelGroup channelGroup = getCurrentChannelGroup();

		// update channel groups:
		final View filterChannelGroup = findViewById(R.id.filter_channelgroups);
		// The filter label may be the ITextView itself or a ViewGroup whose first child is one;
		// any other view type is left unchanged.
		if (filterChannelGroup instanceof ITextView)
		{
			if (channelGroup != null)
				((ITextView)filterChannelGroup).setText(channelGroup.getNameClean());
			else
				((ITextView)filterChannelGroup).setText(R.string.textChannelGroupFilter);
		}
		else if (filterChannelGroup instanceof ViewGroup)
		{
			final ViewGroup parent = (ViewGroup)filterChannelGroup;
			if (parent.getChildAt(0) instanceof ITextView)
			{
				if (channelGroup != null)
					((ITextView)parent.getChildAt(0)).setText(channelGroup.getNameClean());
				else
					((ITextView)parent.getChildAt(0)).setText(R.string.textChannelGroupFilter);
			}
		}

		//get genre
		final Genre genre;
		final String name;
		if (intent.hasExtra("genre"))
		{
			genre = getSession().getGenre(intent.getIntExtra("genre", -1));
			if (genre != null)
			{
				// A genre whose name contains "Spielfilme" gets the shorter label "Filme", here
				// and in the title below.
				if (genre.getNameClean().contains("Spielfilme"))
					name = "Filme";
				else
					name = Helper.selectNotNull(null, genre.getNameClean());
			}
			else
				name = null;
		}
		else
		{
			genre = null;
			name = null;
		}

		// update genres:
		final View filterGenre = findViewById(R.id.filter_genres);
		if (filterGenre instanceof ITextView)
		{
			if (genre != null)
				((ITextView)filterGenre).setText(name);
			else
				((ITextView)filterGenre).setText("Alle Genres");
		}
		else if (filterGenre instanceof ViewGroup)
		{
			final ViewGroup parent = (ViewGroup)filterGenre;
			if (parent.getChildAt(0) instanceof ITextView)
			{
				if (genre != null)
					((ITextView)parent.getChildAt(0)).setText(name);
				else
					((ITextView)parent.getChildAt(0)).setText("Alle Genres");
			}
		}

		if (genre != null)
		{
			if (genre.getNameClean().contains("Spielfilme"))
				setTopTitle(Helper.selectNotNull(null, "Filme"));
			else
				setTopTitle(Helper.selectNotNull(null, genre.getNameClean()));
		}
		else
			setTopTitle(null);

		final View icon = findViewById(R.id.marker_genre);
		if (icon != null)
			icon.setVisibility(genre != null ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onTrackRasters()
	{
		final ChannelGroup channelGroup = getCurrentChannelGroup();
		if (channelGroup != null)
		{
			// The tracking path depends on whether the session uses the user's own channel groups;
			// the group id is used when the group has no clean name.
			if (!getSession().isCurrentUserChannelGroups())
				trackCurrentPageView("Übersicht/Sendergruppe/" + (channelGroup.getNameClean() != null ? channelGroup.getNameClean() : channelGroup.getId()));
			else if (channelGroup == ChannelGroup.ALL_USER)
				trackCurrentPageView("Übersicht/SenderGruppe/Alle meine Sender");
			else
				trackCurrentPageView("Übersicht/SenderGruppe/Meine Sender");
		}
		else
			trackCurrentPageView("Übersicht");

	}

	@Override
	protected void onRefreshRasters()
	{
		setEmptyResult(false);

		final Intent intent = getIntent();
		final int timeHint = intent.getIntExtra("timeHint", -1);
		// timeHint stores the ordinal of a Time constant, so it indexes Time.values() directly; -1
		// means no hint and keeps Now.
		Time time = Time.Now;
		if (timeHint != -1)
			time = Time.values()[timeHint];

		// user selected time shown in the time tab, 0 if none:
		final int userTime;

		// "timeUsed" wins over "time", and both are epoch seconds. Without either (whatever the
		// hint), now is rounded down to the minute and stored so later refreshes reuse it.
		// Example: 1000000059 becomes 1000000020.
		int date = intent.getIntExtra("timeUsed", -1);
		if (date == -1)
			date = intent.getIntExtra("time", -1);
		if (date == -1)
		{
			final int now = (int)(System.currentTimeMillis() / 1000l);
			date = now - now%60;
			intent.putExtra("timeUsed", date);
			time = Time.Now;
			intent.putExtra("timeHint", time.ordinal());
		}

		// Only the User tab carries a date to show on the "Time3" tab; the other tabs leave
		// userTime at 0, which makes that tab show "Andere Zeit".
		switch (time)
		{
			case Now:
			{
				userTime = 0;

				markTimeTab(0);

				break;
			}
			case PrimeTime:
			{
				userTime = 0;

				markTimeTab(1);

				break;
			}
			case NightTime:
			{
				userTime = 0;

				markTimeTab(2);

				break;
			}
			case User:
			{
				userTime = date;

				markTimeTab(3);

				break;
			}
			default:
			{
				userTime = 0;

				markTimeTab(0);

				break;
			}
		}

		final View nav = getNavigationTop();
		if (nav != null)
		{
			final View view = (View)ViewUtil.findViewByClass(nav.findViewWithTag("Time3"), ITextView.class);
			if (view != null)
			{
				if (userTime != 0)
					((ITextView)view).setText(CalendarUtil.formatDaySelection(this, userTime, time));
				else
					((ITextView)view).setText("Andere Zeit");
			}
		}

		// refresh BroadcastData:
		final ChannelGroup channelGroup = getCurrentChannelGroup();

		// After a reset both flags are false, so reload and smooth are both true and the code
		// below does a smooth scrollToTime. Both flags are then true, so later refreshes scroll
		// only when data is reloaded or the date changes, and not smoothly.
		boolean reload = scrolledToTime != true;
		boolean smooth = scrolledToBegin != true;

		scrolledToTime = true;
		scrolledToBegin = true;

		// check if reload needed (other day or other channels):
		boolean reloadData = false;
		if (aDataCurrentBroadcasts != null)
		{
			// Cached data is kept only for the same local day and the same channel ids in the same
			// order. For example, the same channels in a different order, or a different count,
			// force a reload.
			if (aDataCurrentBroadcasts.isSameLocalDay(date))
			{
				final int[] channelIds = channelGroup != null ? channelGroup.getChannels() : Helper.EMPTY_INT_ARRAY;
				if (aDataCurrentBroadcasts.rowCount == channelIds.length)
				{
					for (int i = 0; i < channelIds.length; i++)
					{
						if (channelIds[i] != aDataCurrentBroadcasts.rowChannelIds[i])
						{
							reloadData = true;
							break;
						}
					}
				}
				else
					reloadData = true;
			}
			else
			{
				// Another day always forces both a data reload and a scroll.
				reload = true;
				reloadData = true;
			}
		}

		// A single data object is handed to all three raster views, so time, channel and broadcast
		// rasters stay in step.
		if (aDataCurrentBroadcasts == null || reloadData)
		{
			// load new data:
			aDataCurrentBroadcasts = BroadcastDataNG.obtainProgramByStation(date, false, channelGroup != null ? channelGroup.getChannels() : Helper.EMPTY_INT_ARRAY);

			// set all data:
			if (aRasterTimeView != null)
				aRasterTimeView.setData(aDataCurrentBroadcasts);
			if (aRasterChannelView != null)
				aRasterChannelView.setData(aDataCurrentBroadcasts);
			if (aRasterBroadcastView != null)
				aRasterBroadcastView.setData(aDataCurrentBroadcasts);

			reload = true;
		}

		// compare time filter and scroll:
		if (reload || aDataCurrentBroadcasts.date != date)
		{
			// update data time:
			aDataCurrentBroadcasts.date = date;

			if (aRasterBroadcastView != null)
				aRasterBroadcastView.scrollToTime(date, smooth);

			scrolledToTime = true;
			scrolledToBegin = true;
		}
		else if (smooth)
		{
			if (aRasterBroadcastView != null)
				aRasterBroadcastView.scrollToBegin();

			scrolledToBegin = true;
		}

		final Genre genre;
		if (intent.hasExtra("genre"))
			genre = getSession().getGenre(intent.getIntExtra("genre", -1));
		else
			genre = null;
		// Each genre id maps to one bit, id minus one; for example, genre id 3 gives mask 1 << 2 =
		// 4. Without a genre the mask is 0.
		aRasterBroadcastView.setGenreMask(genre != null ? 1 << (genre.getId() - 1) : 0);
	}

	private boolean isUserFullScreen()
	{
		final SharedPreferences pref = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		return pref.getBoolean(PREFERENCE_FULLSCREEN, false);
	}

	@Override
	public void onChannelGroupSelected(final ChannelGroup aChannelGroup)
	{
		// A null group first calls onZoomClicked, and only then the inherited selection handling.
		if (aChannelGroup == null)
			onZoomClicked(null);

		super.onChannelGroupSelected(aChannelGroup);
	}

	private void doNormalScreen()
	{
		setupLayout(R.layout.navigation_top_default, R.layout.navigation_top_program, -1, -1, -1, 0, false);
	}

	private void doFullScreen()
	{
	}

	@Override
	protected void onEmptyResult()
	{
		super.onEmptyResult();

		final View watermark = findViewById(R.id.watermark);
		if (watermark != null)
			watermark.setVisibility(View.VISIBLE);

		// The message depends on the context: a "channel" extra that names a known channel gives
		// the channel message; otherwise a current channel group gives the category message;
		// otherwise the general message is shown.
		final TextView text = (TextView)findViewById(R.id.subframe_no_result);
		text.setVisibility(View.VISIBLE);

		findViewById(R.id.rasterChannelView).setVisibility(View.GONE);
		findViewById(R.id.rasterTimeView).setVisibility(View.GONE);
		findViewById(R.id.rasterBroadcastView).setVisibility(View.GONE);

		final Intent intent = getIntent();
		if (intent.hasExtra("channel") && AbstractSession.getChannelById(intent.getIntExtra("channel", -1)) != null)
			text.setText("Für den Sender wurden keine passenden Sendungen gefunden.");
		else if (getCurrentChannelGroup() != null)
			text.setText("Für die aktuelle Senderkategorie wurden keine passenden Sendungen gefunden.");
		else
			text.setText("Es wurden keine passenden Sendungen gefunden.");
	}

	/**
	 * With false, undoes onEmptyResult: the watermark and the no-result text are hidden and the
	 * three raster views are shown again.
	 */
	private void setEmptyResult(final boolean empty)
	{
		if (empty)
			onEmptyResult();
		else
		{
			final View watermark = findViewById(R.id.watermark);
			if (watermark != null)
				watermark.setVisibility(View.GONE);

			final View text = findViewById(R.id.subframe_no_result);
			if (text != null)
				text.setVisibility(View.GONE);

			findViewById(R.id.rasterChannelView).setVisibility(View.VISIBLE);
			findViewById(R.id.rasterTimeView).setVisibility(View.VISIBLE);
			findViewById(R.id.rasterBroadcastView).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void addBroadcastToRememberStatusChanged(final long nBroadcastId)
	{
		super.addBroadcastToRememberStatusChanged(nBroadcastId);

		// Only the tablet app refreshes the remember status here and redraws the broadcast raster;
		// postInvalidate may be called from a thread other than the UI thread.
		if (AbstractApplication.isTabletApp(this))
		{
			// update remember status:
			checkBroadcastRememberStatusChanged();

			// invalidate view:
			if (aRasterBroadcastView != null)
				aRasterBroadcastView.postInvalidate();
		}
	}

	/**
	 * Each time tab is identified by its view tag: "Time0" to "Time2" select a fixed time, and
	 * "Time3" opens the date/time picker.
	 */
	public void onProgramTimeSelectClicked(final View aButton)
	{
		final Object tag = aButton.getTag();
		if (tag != null)
		{
			if ("Time0".equals(tag))
			{
				// Jetzt
				onTimeSelected(Time.Now);
			}
			else if ("Time1".equals(tag))
			{
				// Prime Time
				onTimeSelected(Time.PrimeTime);
			}
			else if ("Time2".equals(tag))
			{
				// Nacht
				onTimeSelected(Time.NightTime);
			}
			else if ("Time3".equals(tag))
			{
				// Zeit wählen
				timeSelect(true);
			}
		}
	}

	/**
	 * Seeds the picker from the current time tab: prime time 20:15 today, night 22:00 today, user
	 * time from the "time" extra, otherwise now. With needDate false and user time already active,
	 * nothing happens.
	 */
	private void timeSelect(boolean needDate)
	{
		final long millis;
		if (!needDate)
		{
			// return if currently Usertime:
			if (getIntent().getIntExtra("timeHint", -1) == Time.User.ordinal())
				return;

			// use current millis:
			millis = System.currentTimeMillis();
		}
		else
		{
			final int time = getIntent().getIntExtra("timeHint", -1);
			if (time == Time.PrimeTime.ordinal())
			{
				// set to 20:15 today:
				final Calendar calendar;
				calendar = Calendar.getInstance();
				calendar.set(Calendar.HOUR_OF_DAY, 20);
				calendar.set(Calendar.MINUTE, 15);
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);
				millis = calendar.getTimeInMillis();
			}
			else if (time == Time.NightTime.ordinal())
			{
				// set to 22:00 today:
				final Calendar calendar;
				calendar = Calendar.getInstance();
				calendar.set(Calendar.HOUR_OF_DAY, 22);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);
				millis = calendar.getTimeInMillis();
			}
			else if (time == Time.User.ordinal())
			{
				// use user time:
				millis = getIntent().getIntExtra("time", -1) * 1000l;
			}
			else
			{
				// use current millis:
				millis = System.currentTimeMillis();
			}
		}

		// The flag is reset before each picker is shown, so a cancel from an earlier dialog cannot
		// suppress this selection.
		mDialogCancelled = false;

		final DateTimePickerNG picker = new DateTimePickerNG(this, 0.7f)
		{
			@Override
			protected void onStart()
			{
				super.onStart();

				// The dialog window is stretched to fill the screen, and a tap on its root view
				// counts as cancel before it dismisses.
				getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

				getView().setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(final View view)
					{
						mDialogCancelled = true;
						dismiss();
					}
				});
			}
		};

		picker.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(final DialogInterface dialog)
			{
				mDialogCancelled = true;
			}
		});
		// Every close ends here, including cancel. The time is applied only when neither the
		// cancel listener nor the root view tap set the flag first.
		picker.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(final DialogInterface dialog)
			{
				if (mDialogCancelled != true)
					onTimeSelected(picker.getSelectedTimeInMillis(), false, true);
			}
		});
		picker.setSelectedTimeInMillis(millis);
		picker.show();
	}

	/**
	 * Markiert den angegebenen Menüpunkt in der Timeleiste <br>
	 * 0 - Now Item, 1 - Primetime Item, 2 - Night Item, 3 - User Item
	 *
	 * @param index index of the time tab to mark
	 */
	private void markTimeTab(final int index)
	{
		// Selects at most one of the four tagged tabs; an index outside 0 to 3 deselects all of
		// them, and missing tabs are skipped.
		final View nav = getNavigationTop();
		if (nav != null)
		{
			// set time:
			final View time0 = nav.findViewWithTag("Time0");
			if (time0 != null)
				time0.setSelected(index == 0);

			final View time1 = nav.findViewWithTag("Time1");
			if (time1 != null)
				time1.setSelected(index == 1);

			final View time2 = nav.findViewWithTag("Time2");
			if (time2 != null)
				time2.setSelected(index == 2);

			final View time3 = nav.findViewWithTag("Time3");
			if (time3 != null)
				time3.setSelected(index == 3);
		}
	}
}
