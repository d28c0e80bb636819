/*
 * Fills the related-broadcast list with rebroadcasts: found broadcasts at another time whose
 * episode title, season and episode all match the shown one, each listed by date, time and
 * channel.
 */
package de.evlator.gong.ui;

import android.content.Context;
import android.util.AttributeSet;

import de.evlator.gong.model.Channel;
import de.evlator.gong.model.broadcast.BroadcastNG;

/**
 * The rebroadcasts of the shown broadcast: the same title and episode at other times, e.g.
 * "Mo, 12.03.2024 23:15 | ZDF".
 */
public class DetailRebroadcastsView extends AbstractDetailBroadcastListView {

  public DetailRebroadcastsView(final Context context) {
    super(context);
  }

  public DetailRebroadcastsView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  public DetailRebroadcastsView(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected boolean accepts(final BroadcastNG shown, final BroadcastNG found) {
    // sameText treats null and empty as equal, so a broadcast without any episode data matches
    // every other airing of the same title at a different time.
    return found.time != shown.time && sameText(shown.episodeTitle, found.episodeTitle)
        && sameText(shown.season, found.season) && sameText(shown.episode, found.episode);
  }

  @Override
  protected CharSequence formatRow(final BroadcastNG found, final Channel channel) {
    return found.getNormalizedDateYearString() + " " + found.getNormalizedTimeString()
        + (channel != null ? " | " + channel.getNameClean() : "");
  }
}
