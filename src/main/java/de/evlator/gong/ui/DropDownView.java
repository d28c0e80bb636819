/*
 * Lays the adapter's items out as a single vertical column: refresh creates or reuses one child
 * per item in item order, so child index equals adapter position, and onMeasure and onLayout stack
 * the visible children from the top padding down. The adapter comes from setAdapter or is resolved
 * lazily by getAdapter from a session getter named in the layout. A DataSetObserver is registered
 * only while attached and each data change calls refresh; setSelection marks rows and refresh
 * reapplies the mark to rebuilt rows.
 */
package de.evlator.gong.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.SpinnerAdapter;

import de.evlator.gong.model.session.AbstractSession;
import de.evlator.util.Log;

import java.lang.reflect.Method;

/**
 * The opened list of a drop down chooser: all items of the adapter one below the other, each made
 * by the adapter's {@code getDropDownView} (adapters recognise this view as the parent and give
 * their drop down rows). The selected item's row is marked selected; a tap on a row selects it and
 * is reported to the OnItemClickListener.
 * <p>
 * The adapter is set in code, or named in the layout by the plain attribute {@code adapter}
 * (without namespace): the name of a public no-argument getter of the session returning an
 * Adapter, e.g. {@code adapter="getCurrentChannelGroupAdapter"}.
 */
public class DropDownView extends AdapterView<Adapter> {

  private Adapter aAdapter;
  /**
   * Getter name from the layout, cleared once it has been tried or an adapter is set directly.
   */
  private String aAdapterGetter;
  /**
   * Adapter position of the selected row; INVALID_POSITION until setSelection is called.
   */
  private int aSelectedPosition = INVALID_POSITION;
  /** the adapter's view type of each present row, to reuse rows only for their own type */
  private int[] aRowTypes = new int[0];

  private final DataSetObserver aObserver = new DataSetObserver() {
    @Override
    public void onChanged() {
      refresh();
    }

    @Override
    public void onInvalidated() {
      refresh();
    }
  };
  /**
   * Whether aObserver is registered with aAdapter, so registering and unregistering each happen
   * once.
   */
  private boolean aObserving;

  public DropDownView(final Context context) {
    this(context, null);
  }

  public DropDownView(final Context context, final AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public DropDownView(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
    if (attrs != null) {
      aAdapterGetter = attrs.getAttributeValue(null, "adapter");
    }
  }

  // ========================================================================
  //      adapter

  @Override
  public Adapter getAdapter() {
    if (aAdapter == null && aAdapterGetter != null) {
      // The session is asked only once; a missing getter is not looked up again.
      final String getter = aAdapterGetter;
      aAdapterGetter = null;
      final AbstractSession session = AbstractSession.getInstance();
      if (session != null) {
        try {
          final Method m = session.getClass().getMethod(getter);
          final Object value = m.invoke(session);
          // A getter returning something that is not an Adapter is ignored, leaving the adapter
          // null.
          if (value instanceof Adapter) {
            setAdapter((Adapter) value);
          }
        } catch (final Exception e) {
          Log.e(this, "no adapter " + getter, e);
        }
      }
    }
    return aAdapter;
  }

  @Override
  public void setAdapter(final Adapter adapter) {
    if (aAdapter != null && aObserving) {
      aAdapter.unregisterDataSetObserver(aObserver);
      aObserving = false;
    }
    aAdapter = adapter;
    // An adapter set in code takes precedence over the layout's getter name.
    aAdapterGetter = null;
    // Outside the window the observer stays unregistered; onAttachedToWindow registers it later.
    if (aAdapter != null && isAttachedToWindow()) {
      aAdapter.registerDataSetObserver(aObserver);
      aObserving = true;
    }
    refresh();
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    final Adapter adapter = getAdapter();
    // getAdapter may have just resolved the layout's adapter through setAdapter, which then
    // already registered; the aObserving check prevents a second registration. Changes made while
    // detached were missed, so the rows are rebuilt.
    if (adapter != null && !aObserving) {
      adapter.registerDataSetObserver(aObserver);
      aObserving = true;
      refresh();
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    if (aAdapter != null && aObserving) {
      aAdapter.unregisterDataSetObserver(aObserver);
      aObserving = false;
    }
    super.onDetachedFromWindow();
  }

  // ========================================================================
  //      selection

  @Override
  public View getSelectedView() {
    final int position = aSelectedPosition;
    // Relies on child i being the row of adapter position i; INVALID_POSITION and positions past
    // the last row give null.
    return position >= 0 && position < getChildCount() ? getChildAt(position) : null;
  }

  @Override
  public int getSelectedItemPosition() {
    return aSelectedPosition;
  }

  @Override
  public void setSelection(final int position) {
    // Stores any position without a range check; e.g. INVALID_POSITION unselects every row. No
    // item click is reported here.
    aSelectedPosition = position;
    for (int i = 0, n = getChildCount(); i < n; i++) {
      getChildAt(i).setSelected(i == position);
    }
  }

  // ========================================================================
  //      rows

  /**
   * Rebuilds the rows from the adapter, reusing the present rows as convert views.
   */
  private void refresh() {
    final Adapter adapter = aAdapter;
    final int count = adapter != null ? adapter.getCount() : 0;
    final int old = getChildCount();
    // Each item's view type, kept for the next refresh to decide reuse.
    final int[] types = new int[count];

    for (int i = 0; i < count; i++) {
      types[i] = adapter.getItemViewType(i);
      // A present row is offered as convert view only when it sits at the same index and had the
      // same view type last time; e.g. if item 2 changed from type 0 to type 1 the adapter gets
      // null and builds a new row.
      final View convert = i < old && i < aRowTypes.length && types[i] == aRowTypes[i] ? getChildAt(i) : null;
      final View row = adapter instanceof SpinnerAdapter
          ? ((SpinnerAdapter) adapter).getDropDownView(i, convert, this)
          : adapter.getView(i, convert, this);
      // A reused convert view stays in place; a new row replaces the child at index i or is
      // appended.
      if (row != convert) {
        if (i < old) {
          removeViewsInLayout(i, 1);
        }
        final ViewGroup.LayoutParams lp = row.getLayoutParams() != null ? row.getLayoutParams()
            : new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Adding in layout skips a layout request per row; one requestLayout follows at the end.
        addViewInLayout(row, i, lp, true);
      }
      final int position = i;
      row.setClickable(true);
      // The listener is bound again on each refresh so the captured position matches the row's
      // current index.
      row.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(final View v) {
          setSelection(position);
          playSoundEffect(SoundEffectConstants.CLICK);
          // The item id falls back to the position if the adapter was removed meanwhile.
          performItemClick(v, position, aAdapter != null ? aAdapter.getItemId(position) : position);
        }
      });
      row.setSelected(i == aSelectedPosition);
    }
    // Drops rows left over from a longer list, e.g. 5 old rows and 3 items remove the last 2.
    if (getChildCount() > count) {
      removeViewsInLayout(count, getChildCount() - count);
    }
    aRowTypes = types;
    requestLayout();
    invalidate();
  }

  @Override
  protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    final int padH = getPaddingLeft() + getPaddingRight();
    final int padV = getPaddingTop() + getPaddingBottom();

    int width = 0, height = 0;
    for (int i = 0, n = getChildCount(); i < n; i++) {
      final View child = getChildAt(i);
      if (child.getVisibility() == View.GONE) {
        continue;
      }
      final ViewGroup.LayoutParams lp = child.getLayoutParams();
      // Example: an exact width of 400 with 16 px padding each side measures match_parent rows
      // exactly 368 wide and wrap_content rows at most 368; a fixed width is capped at 368; an
      // unspecified parent leaves the width unspecified.
      final int childWidthSpec = widthMode == MeasureSpec.UNSPECIFIED
          ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
          : lp != null && lp.width >= 0
              ? MeasureSpec.makeMeasureSpec(Math.min(lp.width, widthSize - padH), MeasureSpec.EXACTLY)
              : MeasureSpec.makeMeasureSpec(Math.max(0, widthSize - padH),
                  lp != null && lp.width == ViewGroup.LayoutParams.MATCH_PARENT && widthMode == MeasureSpec.EXACTLY ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
      // Rows without a fixed height are measured unbounded, so each gets its full height.
      final int childHeightSpec = lp != null && lp.height >= 0
          ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
          : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
      child.measure(childWidthSpec, childHeightSpec);
      width = Math.max(width, child.getMeasuredWidth());
      height += child.getMeasuredHeight();
    }

    // Widest row and summed row heights plus padding, resolved against the parent's specs.
    setMeasuredDimension(resolveSize(Math.max(width + padH, getSuggestedMinimumWidth()), widthMeasureSpec),
        resolveSize(Math.max(height + padV, getSuggestedMinimumHeight()), heightMeasureSpec));
  }

  @Override
  protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
    final int left = getPaddingLeft();
    final int right = r - l - getPaddingRight();
    int top = getPaddingTop();
    for (int i = 0, n = getChildCount(); i < n; i++) {
      final View child = getChildAt(i);
      if (child.getVisibility() == View.GONE) {
        continue;
      }
      // Rows are left-aligned and clipped to the width between the paddings; GONE rows take no
      // space, matching onMeasure.
      final int w = Math.min(child.getMeasuredWidth(), right - left);
      child.layout(left, top, left + w, top + child.getMeasuredHeight());
      top += child.getMeasuredHeight();
    }
  }
}
