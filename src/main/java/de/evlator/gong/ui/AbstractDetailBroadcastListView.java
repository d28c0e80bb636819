/*
 * Keeps a vertical list of rows in step with a search result. setBroadcast drops the previous
 * result and its listener, obtains a search for the broadcast's clean title starting at the
 * current time, registers this view as listener, collects what is already there and enqueues the
 * search. Each update or completion of that same result runs collect, which refills aItems from
 * every channel row, and then rebuildRows, which turns aItems into TextView rows according to the
 * collapsed state. Detaching removes the listener but keeps the result, and attaching again
 * re-registers and rebuilds from it.
 */
package de.evlator.gong.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.evlator.gong.model.Channel;
import de.evlator.gong.model.broadcast.BroadcastChannelNG;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.IBroadcastDataNGListener;
import de.evlator.gong.model.broadcast.TimeUtil;
import de.evlator.gong.model.session.AbstractSession;

import java.util.ArrayList;

/**
 * A list on the detail page of other broadcasts related to the shown one (its rebroadcasts, other
 * episodes). They are found by a search for the broadcast's title from now on; the subclass picks
 * the matching ones. The view hides itself while there are none.
 * <p>
 * Each row opens its broadcast through the OnBroadcastClickListener. Collapsed, only the first
 * rows are shown and a last row offers the rest; tapping that row (or the view outside its rows)
 * performs the view's click, which the detail page uses to toggle the collapsed state.
 */
public abstract class AbstractDetailBroadcastListView extends LinearLayout implements IBroadcastDataNGListener {

  /**
   * Number of broadcast rows shown while collapsed, and also the item count above which the extra
   * toggle row appears.
   */
  private static final int COLLAPSED_ROWS = 3;

  private BroadcastNG aBroadcast;
  /**
   * The search result being listened to; null when the broadcast is null or has no clean title.
   */
  private BroadcastDataNG aData;
  /**
   * Matches in channel-row order, emptied and refilled by each collect.
   */
  private final ArrayList<BroadcastNG> aItems = new ArrayList<BroadcastNG>();
  private boolean aCollapsed = true;
  private OnBroadcastClickListener aOnBroadcastClickListener;

  public AbstractDetailBroadcastListView(final Context context) {
    this(context, null);
  }

  public AbstractDetailBroadcastListView(final Context context, final AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AbstractDetailBroadcastListView(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
    setOrientation(VERTICAL);
    // Hidden until collect finds at least one match.
    setVisibility(View.GONE);
  }

  /**
   * Whether a found broadcast belongs in this list for the shown broadcast.
   */
  protected abstract boolean accepts(BroadcastNG shown, BroadcastNG found);

  /**
   * The text of a row.
   */
  protected abstract CharSequence formatRow(BroadcastNG found, Channel channel);

  /**
   * Null and empty count as equal: sameText(null, "") is true, sameText("", "x") is false,
   * anything else is a case-sensitive equals.
   */
  protected static boolean sameText(final String a, final String b) {
    return a == null || a.length() == 0 ? b == null || b.length() == 0 : a.equals(b);
  }

  public void setOnBroadcastClickListener(final OnBroadcastClickListener listener) {
    aOnBroadcastClickListener = listener;
  }

  public boolean isCollapsed() {
    return aCollapsed;
  }

  public void setCollapsed(final boolean value) {
    if (aCollapsed != value) {
      aCollapsed = value;
      rebuildRows();
    }
  }

  public void setBroadcast(final BroadcastNG broadcast) {
    // Identity check: the same instance does nothing, while another instance of the same broadcast
    // starts a new search.
    if (aBroadcast == broadcast) {
      return;
    }
    aBroadcast = broadcast;
    // Unregistering the old result stops its updates from reaching this view.
    if (aData != null) {
      aData.removeListener(this);
      aData = null;
    }
    aItems.clear();
    // Without a non-empty clean title no search is made, aItems stays empty and the rebuild below
    // hides the view.
    if (broadcast != null && broadcast.getCleanTitle() != null && broadcast.getCleanTitle().length() > 0) {
      aData = BroadcastDataNG.obtainProgramBySearch(TimeUtil.getTimeInt(), false, broadcast.getCleanTitle(), null, null, null, null);
      if (aData != null) {
        aData.addListener(this);
        // collect runs on whatever rows the result already holds, so an already filled result
        // shows at once.
        collect();
        BroadcastFactoryNG.enqueue(aData);
      }
    }
    rebuildRows();
  }

  /**
   * Takes at most one broadcast per channel row: the one at that row's entry in rowPositions, or
   * index 0 when rowPositions is missing or too short; a position outside the row skips the row.
   */
  private void collect() {
    aItems.clear();
    final BroadcastDataNG data = aData;
    final BroadcastNG shown = aBroadcast;
    if (data == null || shown == null || data.rows == null) {
      return;
    }
    for (int r = 0; r < data.rows.length; r++) {
      final BroadcastChannelNG row = data.rows[r];
      if (row == null || row.broadcasts == null) {
        continue;
      }
      final int pos = data.rowPositions != null && r < data.rowPositions.length ? data.rowPositions[r] : 0;
      if (pos < 0 || pos >= row.broadcasts.length) {
        continue;
      }
      final BroadcastNG found = row.broadcasts[pos];
      // shown.getCleanTitle() is non-empty here, since aData only exists after setBroadcast
      // checked it; the candidate must also differ by id and pass the subclass's accepts.
      if (found != null && found.id != shown.id && shown.getCleanTitle().equalsIgnoreCase(found.getCleanTitle())
          && accepts(shown, found)) {
        aItems.add(found);
      }
    }
  }

  /**
   * Replaces all child views. Example: with 5 items, collapsed shows 3 rows and "Alle 5 anzeigen",
   * expanded shows 5 rows and "Weniger anzeigen"; with exactly 3 items there is no extra row.
   */
  private void rebuildRows() {
    removeAllViews();
    if (aItems.isEmpty()) {
      setVisibility(View.GONE);
      return;
    }
    setVisibility(View.VISIBLE);
    final int shown = aCollapsed ? Math.min(COLLAPSED_ROWS, aItems.size()) : aItems.size();
    for (int i = 0; i < shown; i++) {
      final BroadcastNG b = aItems.get(i);
      final TextView row = createRow(formatRow(b, AbstractSession.getChannelById(b.channelId)));
      row.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(final View v) {
          if (aOnBroadcastClickListener != null) {
            // aData is read at click time, so the listener receives the result currently held.
            aOnBroadcastClickListener.onBroadcastClicked(b.id, aData, v);
          }
        }
      });
      row.setOnLongClickListener(new OnLongClickListener() {
        @Override
        public boolean onLongClick(final View v) {
          // Without a listener the long click is not consumed.
          return aOnBroadcastClickListener != null && aOnBroadcastClickListener.onBroadcastLongClicked(b.id, aData, v);
        }
      });
      addView(row);
    }
    if (aItems.size() > COLLAPSED_ROWS) {
      final TextView more = createRow(aCollapsed ? "Alle " + aItems.size() + " anzeigen" : "Weniger anzeigen");
      more.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(final View v) {
          // This row does not change aCollapsed itself; the state only changes when whoever
          // handles this view's click calls setCollapsed.
          performClick();
        }
      });
      addView(more);
    }
  }

  private TextView createRow(final CharSequence text) {
    final TextView row = new TextView(getContext());
    // 6 dp converted to pixels for the current display, e.g. 12 px at density 2.
    final int pad = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics()));
    row.setPadding(0, pad, 0, pad);
    row.setText(text);
    // The theme's selectable background gives each row touch feedback; the TypedArray is recycled
    // right after reading.
    final TypedArray a = getContext().obtainStyledAttributes(new int[] { android.R.attr.selectableItemBackground });
    row.setBackground(a.getDrawable(0));
    a.recycle();
    row.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    return row;
  }

  @Override
  public void onBroadcastDataStart(final BroadcastDataNG data) {
  }

  @Override
  public void onBroadcastDataUpdate(final BroadcastDataNG data) {
    if (data == aData) {
      collect();
      rebuildRows();
    }
  }

  @Override
  public void onBroadcastDataDone(final BroadcastDataNG data) {
    // The final result is handled like any update.
    onBroadcastDataUpdate(data);
  }

  @Override
  public void onBroadcastDataFailed(final BroadcastDataNG data, final String message, final int code) {
  }

  @Override
  protected void onDetachedFromWindow() {
    // aData is kept so onAttachedToWindow can register again.
    if (aData != null) {
      aData.removeListener(this);
    }
    super.onDetachedFromWindow();
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (aData != null) {
      aData.addListener(this);
      // Updates that arrived while detached were not received, so the list is rebuilt from the
      // result's current state.
      collect();
      rebuildRows();
    }
  }
}
