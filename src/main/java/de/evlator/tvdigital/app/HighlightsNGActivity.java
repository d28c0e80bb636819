/*
 * Shows the highlights screen: a pager with one page per day under a top bar whose day buttons are
 * tagged with Time names. Swiping reports the page's day through onTimeSelected. Each refresh
 * reads the timeHint extra, falls back to today for anything but today, tomorrow or the day after,
 * marks the matching button and turns the pager to that page. A refresh also drains a stored list
 * of changed remember states and rebuilds the pages when it held any. Resume and pause move the
 * pager between a foreground and a background container.
 */
package de.evlator.tvdigital.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import de.lorvanix.tvdigital.R;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.Time;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.tvdigital.model.HighlightsPagerAdapterNG;
import de.evlator.tvdigital.ui.AbstractBroadcastView;
import de.evlator.ui.ViewPagerV;


import org.json.JSONArray;
import org.json.JSONException;

public class HighlightsNGActivity extends AbstractPhoneKlackActivity {

  private ViewPagerV pager;
  private HighlightsPagerAdapterNG pagerAdapter;

  @Override
  public KlackViewEnum getCurrentKlackView() {
    return KlackViewEnum.highlights;
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setupLayout(R.layout.navigation_top_default, R.layout.navigation_top_highlights, -1, -1, -1, R.layout.mainframe_program_pager);

    // remove bottom nav bar
    View v = findViewById(R.id.navigation_bottom_default);
    if (v != null) {
      v.setVisibility(View.GONE);
    }

    pager = (ViewPagerV) findViewById(R.id.pager);
    pagerAdapter = new HighlightsPagerAdapterNG(this, pager);
    pager.setOnSelectionChangedListener(new ViewPagerV.OnSelectionChangedListener(){
      @Override
      public void onSelectionChanged(int selection, boolean forwards) {
        // Page index to day: 0 reports Time.Now, 1 Time.Tomorrow and 2 Time.DayAfterTomorrow; any
        // other index reports nothing.
        switch (selection) {
          case 0:
            onTimeSelected(Time.Now);
            break;
          case 1:
            onTimeSelected(Time.Tomorrow);
            break;
          case 2:
            onTimeSelected(Time.DayAfterTomorrow);
            break;
        }
      }
    });
    pager.setAdapter(pagerAdapter);

    setNavigationItemSelected(KlackViewEnum.highlights, true, true);

    v = findViewById(R.id.button_search);
    if (v != null) {
      v.setVisibility(View.VISIBLE);
    }

    // Top title
    setTopTitle("Tipps");
    setTopLogoEnabled(false);
    setTopSearch(false);
  }

  @Override
  public void onShowKlackView(final KlackViewEnum klackView) {
    if (klackView == KlackViewEnum.highlights) {
      // Choosing highlights again while here drops the channel, time and genre extras, so a later
      // onRefresh finds no timeHint and selects today.
      final Intent intent = getIntent();
      intent.removeExtra("channel");
      intent.removeExtra("channelgroup");
      intent.removeExtra("time");
      intent.removeExtra("timeUsed");
      intent.removeExtra("timeHint");
      intent.removeExtra("genre");
      hideFloating();
      doRefresh();
    } else {
      super.onShowKlackView(klackView);
    }
  }

  @Override
  public void onRefresh() {
    super.onRefresh();
    final Intent intent = getIntent();

    // init from local params
    if (pager != null) {
      final View view = getNavigationTop();
      if (view != null) {
        // -1 marks a missing extra; any other value is taken as an index into Time.values().
        final int timeHintOrd = intent.getIntExtra("timeHint", -1);

        // sanitize
        Time timeHint = null;
        if (timeHintOrd != -1) {
          timeHint = Time.values()[timeHintOrd];
        }
        // E.g. no extra, or Time.Now, gives Today, and the time extras are removed so the old
        // value is not read again.
        if (timeHint != Time.DayAfterTomorrow && timeHint != Time.Today && timeHint != Time.Tomorrow) {
          timeHint = Time.Today;
          intent.removeExtra("time");
          intent.removeExtra("timeUsed");
          intent.removeExtra("timeHint");
        }

        if (timeHint != null) {
          // Each button is selected only when its tag matches, and the pager turns to page 0, 1 or
          // 2 for today, tomorrow or the day after.
          View v = view.findViewWithTag(Time.Today.name());
          if (v != null) {
            v.setSelected(timeHint == Time.Today);
          }
          if (timeHint == Time.Today) {
            pager.setSelection(0);
          }
          v = view.findViewWithTag(Time.Tomorrow.name());
          if (v != null) {
            v.setSelected(timeHint == Time.Tomorrow);
          }
          if (timeHint == Time.Tomorrow) {
            pager.setSelection(1);
          }
          v = view.findViewWithTag(Time.DayAfterTomorrow.name());
          if (v != null) {
            v.setSelected(timeHint == Time.DayAfterTomorrow);
          }
          if (timeHint == Time.DayAfterTomorrow) {
            pager.setSelection(2);
          }
        }
      }
    }

    // Merge changed BC ids
    final SharedPreferences sp = getSharedPreferences("pref_details", 0);
    if (sp != null && sp.contains("prop_remember_status_changed")) {
      JSONArray jsonArray = null;
      try {
        // The stored value is a JSON array; unparsable text leaves jsonArray null.
        jsonArray = new JSONArray(sp.getString("prop_remember_status_changed", null));
      } catch (final JSONException e) {
      }
      // The key is removed even after a parse error, so each change list is handled once.
      sp.edit().remove("prop_remember_status_changed").commit();

      // An empty array rebuilds nothing.
      if (jsonArray != null && jsonArray.length() > 0) {
        if (pagerAdapter != null) {
          // the NG pages read the remember state when bound; rebuilding them shows the changes
          pagerAdapter.notifyDataSetChanged();
        }
      }
    }

  }

  public void onBroadcastClicked(final BroadcastNG broadcast, final AbstractBroadcastView.BroadcastMarker marker) {

    // The details get the broadcast's id and time plus the tapped view's data, or null when the
    // marker has no source view.
    final AbstractBroadcastView<?> source = marker.source;
    onShowDetails(broadcast.id, broadcast.time, null, source != null ? source.getData() : null);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The pager sits in the foreground container while resumed and in the background container
    // while paused.
    switchPager(true);
  }

  @Override
  protected void onPause() {
    switchPager(false);
    super.onPause();
  }

  private void switchPager(final boolean toForeground) {
    final ViewGroup fg = (ViewGroup) findViewById(R.id.foreground_container);
    final ViewGroup bg = (ViewGroup) findViewById(R.id.background_container);
    // Without the pager or either container nothing moves.
    if (pager != null && fg != null && bg != null) {
      if (toForeground) {
        // A view can have only one parent, so it is taken out of any other container before
        // addView; removeViewInLayout detaches it without requesting a new layout.
        if (pager.getParent() != null && pager.getParent() != fg) {
          ((ViewGroup) pager.getParent()).removeViewInLayout(pager);
        }
        if (pager.getParent() == null) {
          fg.addView(pager);
        }
      } else {
        if (pager.getParent() != null && pager.getParent() != bg) {
          ((ViewGroup) pager.getParent()).removeViewInLayout(pager);
        }
        if (pager.getParent() == null) {
          bg.addView(pager);
        }
      }
    }
  }

}
