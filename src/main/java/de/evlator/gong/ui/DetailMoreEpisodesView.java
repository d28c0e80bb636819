/*
 * Fills the related-broadcast list with other episodes of a series: a found broadcast qualifies
 * when both it and the shown one carry an episode number or episode title and the two differ in
 * episode title, season or episode, and each row lists season, episode and episode title before
 * date, time and channel.
 */
package de.evlator.gong.ui;

import android.content.Context;
import android.util.AttributeSet;

import de.evlator.gong.model.Channel;
import de.evlator.gong.model.broadcast.BroadcastNG;

/**
 * Other episodes of the shown series: the same title with another episode, e.g.
 * "Staffel 2, Folge 5: Titel – Mo, 12.03.2024 20:15 | ARD".
 */
public class DetailMoreEpisodesView extends AbstractDetailBroadcastListView {

  public DetailMoreEpisodesView(final Context context) {
    super(context);
  }

  public DetailMoreEpisodesView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  public DetailMoreEpisodesView(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected boolean accepts(final BroadcastNG shown, final BroadcastNG found) {
    // only series: a broadcast with an episode, found with another one
    final boolean shownIsEpisode = shown.episodeTitle != null || shown.episode != null;
    // Comparison goes through sameText, so null and empty count as equal; e.g. shown season 2
    // episode 5 and found season 2 episode 6 is accepted, while a found broadcast with the same
    // season, episode and episode title is rejected.
    return shownIsEpisode && (found.episodeTitle != null || found.episode != null)
        && !(sameText(shown.episodeTitle, found.episodeTitle) && sameText(shown.season, found.season)
            && sameText(shown.episode, found.episode));
  }

  @Override
  protected CharSequence formatRow(final BroadcastNG found, final Channel channel) {
    final StringBuilder s = new StringBuilder();
    if (found.season != null) {
      s.append("Staffel ").append(found.season);
    }
    if (found.episode != null) {
      // Separators depend on what came before: episode 7 titled X with no season gives "Folge 7: X
      // – " followed by date and time.
      s.append(s.length() > 0 ? ", " : "").append("Folge ").append(found.episode);
    }
    if (found.episodeTitle != null && found.episodeTitle.length() > 0) {
      s.append(s.length() > 0 ? ": " : "").append(found.episodeTitle);
    }
    s.append(s.length() > 0 ? " – " : "").append(found.getNormalizedDateYearString()).append(' ')
        .append(found.getNormalizedTimeString());
    if (channel != null) {
      s.append(" | ").append(channel.getNameClean());
    }
    return s;
  }
}
