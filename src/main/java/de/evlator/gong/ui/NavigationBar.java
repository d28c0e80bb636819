/*
 * Lays out a horizontal row of items whose first child is a fixed overflow toggle button. When the
 * items are wider than the bar, trailing items are moved into a container found elsewhere in the
 * window; on each new measure they are pulled back and split again. The overflow panel and an
 * optional shadow view are found by resource ids read from XML attributes and looked up from the
 * root view, so they may sit outside this bar's hierarchy. Toggling slides the overflow panel in
 * or out and marks the button selected. Item order can be restored from a stored list of content
 * descriptions, and the next measure then divides the items between bar and panel.
 */
package de.evlator.gong.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import de.evlator.gong.app.AbstractKlackActivity;
import de.evlator.gong.base.R;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.ui.animation.AnimationAdapter;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.JSONUtils;

public class NavigationBar extends ViewGroup {

  /**
   * Resource id of the overflow panel, read from the unprefixed "more" attribute; -1 means none,
   * and it is reset to -1 once a lookup fails so later calls skip the search.
   */
  private int aViewMoreId = -1;
  /**
   * Resource id of the shadow view from the unprefixed "shadow" attribute, with the same -1
   * convention as the overflow panel id.
   */
  private int aViewShadowId = -1;
  private View aViewMoreView;
  private View aButtonMore;
  /**
   * Only the horizontal part is used in onLayout: FILL_HORIZONTAL spreads items to both edges,
   * CENTER_HORIZONTAL centers them, and anything else packs them from the left.
   */
  private int aGravity = Gravity.NO_GRAVITY;

  private NavigationMoreBar aViewMoreBar;

  public NavigationBar(Context context) {
    this(context, null);
  }

  public NavigationBar(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public NavigationBar(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    if (attrs != null) {
      aViewMoreId = attrs.getAttributeResourceValue(null, "more", -1);
      aViewShadowId = attrs.getAttributeResourceValue(null, "shadow", -1);
      final TypedArray ta = getContext().obtainStyledAttributes(attrs, new int[] { android.R.attr.gravity });
      aGravity = ta.getInteger(0, Gravity.NO_GRAVITY);
      ta.recycle();
    }
    ViewUtil.parseAttributes(this, attrs, defStyle);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    // The first inflated child becomes the overflow button; it stays hidden until measuring or
    // layout decides otherwise, and addViewInLayout keeps any other view from taking index 0.
    aButtonMore = getChildAt(0);
    aButtonMore.setVisibility(View.GONE);
    aButtonMore.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        toggleMoreView();
      }
    });
  }

  @Override
  protected boolean addViewInLayout(View view, int index, LayoutParams params) {
    // Index 0 is reserved for the overflow button once inflation has finished; appending with
    // index -1 is still allowed, which is how restoreOrder and the pull-out in onMeasure add items
    // back.
    if (index == 0 && aButtonMore != null && view != aButtonMore) {
      throw new IllegalArgumentException("wrong index");
    }
    return super.addViewInLayout(view, index, params);
  }

  @Override
  protected boolean addViewInLayout(View view, int index, LayoutParams params, boolean preventRequestLayout) {
    if (index == 0 && aButtonMore != null && view != aButtonMore) {
      throw new IllegalArgumentException("wrong index");
    }
    return super.addViewInLayout(view, index, params, preventRequestLayout);
  }

  public View getMoreView() {
    // Looked up lazily from the root view because the panel may sit outside this bar; a miss
    // clears the id so the search is not repeated.
    if (aViewMoreView == null && aViewMoreId != -1) {
      aViewMoreView = getRootView().findViewById(aViewMoreId);
      if (aViewMoreView == null) {
        aViewMoreId = -1;
      }
    }
    return aViewMoreView;
  }

  public View getShadow() {
    View v = null;
    // Unlike the overflow panel, the shadow is searched again on every call and not cached.
    if (aViewShadowId != -1) {
      v = getRootView().findViewById(aViewShadowId);
      if (v == null) {
        aViewShadowId = -1;
      }
    }
    return v;
  }

  private NavigationMoreBar getMoreBar() {
    if (aViewMoreBar == null && aViewMoreId != -1) {
      View v = getMoreView();
      // The overflow panel may itself be the NavigationMoreBar or contain one; if neither holds,
      // overflow is switched off by clearing both the id and the cached view.
      if (!(v instanceof NavigationMoreBar)) {
        v = ViewUtil.findViewByClass(v, NavigationMoreBar.class);
      }
      if (v instanceof NavigationMoreBar) {
        aViewMoreBar = (NavigationMoreBar)v;
      } else {
        aViewMoreId = -1;
        aViewMoreView = null;
      }
    }
    return aViewMoreBar;
  }

  public ViewGroup getMoreBarContainer() {
    final NavigationMoreBar v = getMoreBar();
    return v != null ? v.getContainer() : null;
  }

  public void showMoreView() {
    final View view = getMoreView();
    if (view != null && view.getVisibility() == View.GONE) {
      toggleMoreView();
    }
  }

  public void hideMoreView() {
    hideMoreView(true);
  }

  public void hideMoreView(final boolean animated) {
    final View view = getMoreView();
    if (view != null && view.getVisibility() != View.GONE) {
      toggleMoreView(animated);
    }
  }

  public void toggleMoreView() {
    toggleMoreView(true);
  }

  public void toggleMoreView(final boolean animated) {
    final View view = getMoreView();
    // Requires getMoreView to return a view; showMoreView and hideMoreView check that before
    // calling.
    if (view.getVisibility() == View.VISIBLE) {
      aButtonMore.setSelected(false);
      if (animated) {
        // Slides the panel down by its own height over 250 ms and sets it GONE only when the slide
        // ends, so it stays drawn while moving.
        final TranslateAnimation animation = new TranslateAnimation(0, 0,
            0, view.getHeight());
        animation.setDuration(250L);
        animation.setAnimationListener(new AnimationAdapter() {
          @Override
          public void onAnimationEnd(final Animation animation) {
            view.setVisibility(View.GONE);
            view.clearAnimation();
          }
        });
        view.startAnimation(animation);
      } else {
        view.setVisibility(View.GONE);
      }
    } else {
      aButtonMore.setSelected(true);
      view.setVisibility(View.VISIBLE);
      // A panel that has never been measured has no height to animate from, so it is measured at
      // the bar's width and at most the parent's height minus this bar's height.
      if (view.getMeasuredHeight() == 0) {
        view.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(((View)getParent()).getHeight() - getHeight(), MeasureSpec.AT_MOST));
      }
      if (animated) {
        // Starts shifted down by its measured height and slides up to its resting place.
        final TranslateAnimation animation = new TranslateAnimation(0, 0,
            view.getMeasuredHeight(), 0);
        animation.setDuration(250L);
        animation.setAnimationListener(new AnimationAdapter() {
          @Override
          public void onAnimationEnd(final Animation animation) {
            view.clearAnimation();
          }
        });
        view.startAnimation(animation);
      }
      // Opening the panel also asks the hosting activity to hide its floating content.
      if (getContext() instanceof AbstractKlackActivity) {
        ((AbstractKlackActivity)getContext()).hideFloating();
      }
    }
  }

  /**
   * True when nothing has overflowed, meaning there is no overflow container or it is empty;
   * onLayout shows the overflow button only when this is false.
   */
  private boolean hasAllChildren() {
    final ViewGroup vg = getMoreBarContainer();
    return vg == null || vg.getChildCount() == 0;
  }

  @Override
  protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    // The button is made visible so measureChildren gives it a width, which the overflow pass
    // below reserves before counting items.
    aButtonMore.setVisibility(View.VISIBLE);
    measureChildren(widthMeasureSpec, heightMeasureSpec);
    int width_available = MeasureSpec.getSize(widthMeasureSpec);
    int width_used = 0;
    int height_used = 0;

    boolean pulled = false;
    boolean firstroll = true;
    // Runs once, or twice when the first pass pulls overflowed items back; pulled can only be set
    // while firstroll is true, so there are never more than two passes.
    while (pulled || firstroll) {
      pulled = false;
      width_used = 0;
      for (int i = 1, j = getChildCount(); i < j; ++i) {
        final View child = getChildAt(i);
        if (child.getVisibility() != View.GONE) {
          width_used += child.getMeasuredWidth();
          height_used = Math.max(height_used, child.getMeasuredHeight());
        }
      }

      // Example: 300 px available, button 40 px, four items of 100 px. The sum 400 exceeds 300, so
      // counting starts at 40, items one and two fit (240), item three would reach 340, and items
      // three and four move to the container.
      if (width_used > width_available && getMoreBarContainer() != null) {
        width_used = aButtonMore.getMeasuredWidth();
        height_used = aButtonMore.getMeasuredHeight();
        for (int i = 1, j = getChildCount(); i < j; ++i) {
          final View child = getChildAt(i);
          if (child.getVisibility() != View.GONE) {
            final int child_width = child.getMeasuredWidth();
            if (width_used + child_width > width_available) {
              final ViewGroup vg = getMoreBarContainer();
              // Moving from the last item down to i and inserting each at container index 0 keeps
              // the moved items in their bar order, ahead of anything already in the container.
              for (int k = getChildCount() - 1; k >= i; --k) {
                final View v = getChildAt(k);
                removeViewAt(k);
                vg.addView(v, 0);
              }
              break;
            } else {
              width_used += child_width;
              height_used = Math.max(height_used, child.getMeasuredHeight());
            }
          }
        }

      } else if (firstroll && !hasAllChildren()) {
        // pull out
        final ViewGroup vg = getMoreBarContainer();
        // On the first pass, when the items fit but some still sit in the container, all of them
        // are appended back to the bar in container order and remeasured, so the next pass decides
        // the split again from the full list.
        while (vg.getChildCount() > 0) {
          final View child = vg.getChildAt(0);
          vg.removeViewAt(0);
          addView(child);
        }
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        pulled = true;
      }

      firstroll = false;
    }

    if (getBackground() != null) {
      // The background's minimum height is a floor, so a bar with short or no items still reserves
      // that height.
      height_used = Math.max(height_used, getBackground().getMinimumHeight());
    }
    if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
      width_available = MeasureSpec.getSize(widthMeasureSpec);
    }

    // The measured width is always the size from the spec, whatever its mode; the height is the
    // tallest visible item or button.
    setMeasuredDimension(width_available, height_used);
  }

  @Override
  protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
    // Setting last_item to 0 marks the overflow button as the rightmost item; first_item stays -1
    // until a visible item is found.
    int first_item = -1, last_item = -1, width_used = 0, childCount = 0;
    if (!hasAllChildren()) {
      last_item = 0;
      aButtonMore.setVisibility(View.VISIBLE);
      width_used += aButtonMore.getMeasuredWidth();
      ++childCount;
    } else {
      aButtonMore.setVisibility(View.GONE);
    }

    for (int i = 1, j = getChildCount(); i < j; ++i) {
      final View child = getChildAt(i);
      if (child.getVisibility() != View.GONE) {
        final int child_width = child.getMeasuredWidth();
        width_used += child_width;
        ++childCount;
        if (first_item == -1) first_item = i;
        // While the button is the last item, last_item stays 0 and is not replaced by an item
        // index.
        if (last_item != 0) last_item = i;
      }
    }
    int max_width = 0;
    for (int i = first_item + 1, j = last_item == 0 ? getChildCount() : last_item; i < j; ++i) {
      final View child = getChildAt(i);
      if (child.getVisibility() != View.GONE) {
        max_width = Math.max(child.getMeasuredWidth(), max_width);
      }
    }

    if ((aGravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.FILL_HORIZONTAL) {
      // Free width is split evenly into the gaps between items. Example: 320 px wide with three 80
      // px items gives (320 - 240) / 2 = 40, placing them at x 0, 120 and 240.
      int space_between = childCount > 1 ? (r - l - width_used) / (childCount - 1) : 0;
      int width, height, y;
      // The last item, which is the overflow button when shown, is pinned to the right edge and
      // the first visible item to the left edge; the rest are placed between them from left to
      // right.
      View child = getChildAt(last_item);
      width = child.getMeasuredWidth();
      height = child.getMeasuredHeight();
      y = (b - t - height) / 2;
      child.layout(r - l - width, y, r - l, (y + height));
      child = getChildAt(first_item);
      width = child.getMeasuredWidth();
      height = child.getMeasuredHeight();
      y = (b - t - height) / 2;
      child.layout(0, y, width, y + height);
      int x = width + space_between;
      // When the button is last, the middle range runs to the end of the child list, because the
      // button sits at index 0 and not after the items.
      for (int i = first_item + 1, j = last_item == 0 ? getChildCount() : last_item; i < j; ++i) {
        child = getChildAt(i);
        if (child.getVisibility() != View.GONE) {
          width = child.getMeasuredWidth();
          height = child.getMeasuredHeight();
          y = (b - t - height) / 2;
          child.layout(x, y, x + width, y + height);
          x += width + space_between;
        }
      }

    } else {

      int start_x = 0;
      if ((aGravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL) {
        // Centering uses the total width including the button, which is placed after the items.
        start_x = (r - l - width_used) / 2;
      }
      for (int i = 1, j = getChildCount(); i < j; ++i) {
        final View child = getChildAt(i);
        if (child.getVisibility() != View.GONE) {
          final int width = child.getMeasuredWidth();
          final int height = child.getMeasuredHeight();
          child.layout(start_x, (b - t - height) / 2, start_x + width, (b - t - height) / 2 + height);
          start_x += width;
        }
      }

      // The button is laid out just right of the last item.
      if (aButtonMore.getVisibility() != View.GONE) {
        aButtonMore.layout(start_x, (b - t - aButtonMore.getMeasuredHeight()) / 2, aButtonMore
            .getMeasuredWidth() + start_x, (b - t - aButtonMore.getMeasuredHeight()) / 2 + aButtonMore.getMeasuredHeight());
      }
    }

  }

  /**
   * Hit test in this bar's coordinates; the overflow button at index 0 is never returned, and the
   * lowest matching index wins when items overlap.
   */
  protected View getViewAt(final int x, final int y) {
    View view;
    for (int i = 1, j = getChildCount(); i < j; ++i) {
      view = getChildAt(i);
      if (view.getVisibility() != View.GONE && view.getLeft() <= x && view.getRight() > x
          && view.getTop() <= y && view.getBottom() > y) {
        return view;
      }
    }
    return null;
  }

  /**
   * Same search as getViewAt, returning the child index, or -1 when nothing is hit.
   */
  protected int getViewIndexAt(final int x, final int y) {
    View view;
    for (int i = 1, j = getChildCount(); i < j; ++i) {
      view = getChildAt(i);
      if (view.getVisibility() != View.GONE && view.getLeft() <= x && view.getRight() > x
          && view.getTop() <= y && view.getBottom() > y) {
        return i;
      }
    }
    return -1;
  }

  public void clearSelection() {
    for (int i = 1, j = getChildCount(); i < j; ++i) {
      getChildAt(i).setSelected(false);
    }

    // This also clears items that were moved into the more bar.
    final ViewGroup vg = getMoreBarContainer();
    for (int i = 0, j = vg != null ? vg.getChildCount() : 0; i < j; ++i) {
      vg.getChildAt(i).setSelected(false);
    }
  }

  public boolean isSelected(final KlackViewEnum klackView) {
    final View item = getItem(klackView);
    return item != null && item.isSelected();
  }

  /**
   * Items are matched by identity of their klackViewTag against the enum value, first in the bar
   * and then in the overflow container.
   */
  public View getItem(final KlackViewEnum klackView) {
    View item;
    for (int i = 1, j = getChildCount(); i < j; ++i) {
      item = getChildAt(i);
      if (item.getTag(R.id.klackViewTag) == klackView) {
        return item;
      }
    }

    final ViewGroup vg = getMoreBarContainer();
    for (int i = 0, j = vg != null ? vg.getChildCount() : 0; i < j; ++i) {
      item = vg.getChildAt(i);
      if (item.getTag(R.id.klackViewTag) == klackView) {
        return item;
      }
    }

    return null;
  }

  public void refresh() {
    restoreOrder();
  }

  /**
   * The stored order is a string array under "order" in the "navigation" preferences, holding each
   * item's content description; a list that cannot be read or whose length differs from the item
   * count in bar plus container is deleted.
   */
  private void restoreOrder() {
    final SharedPreferences prefs = getContext().getSharedPreferences("navigation", Context.MODE_PRIVATE);
    if (prefs.contains("order")) {
      final String[] order = JSONUtils.getStringArray(prefs, "order");

      if (order != null) {
        final ViewGroup vg = getMoreBarContainer();
        if (order.length == getChildCount() + (vg != null ? vg.getChildCount() : 0) - 1) {
          boolean differ = false;
          int index = 0;
          // Current items in bar order followed by container order; differ records whether any
          // position disagrees with the stored list.
          final View[] views = new View[order.length];
          for (int i = 1, j = getChildCount(); i < j; ++i) {
            views[index] = getChildAt(i);
            differ = differ || !(order[index].equals(views[index].getContentDescription()));
            ++index;
          }
          for (int i = 0, j = vg != null ? vg.getChildCount() : 0; i < j; ++i) {
            views[index] = vg.getChildAt(i);
            differ = differ || !(order[index].equals(views[index].getContentDescription()));
            ++index;
          }

          if (differ) {
            // Moves the view whose description matches order[i] into slot i by swapping it forward
            // from the unsorted tail; with duplicate descriptions the first remaining match is
            // taken.
            for (int i = 0; i < order.length; ++i) {
              int j = i;
              for (; j < views.length; ++j) {
                if (order[i].equals(views[j].getContentDescription())) {
                  final View v = views[i];
                  views[i] = views[j];
                  views[j] = v;
                  break;
                }
              }
              // A stored name with no matching view means the list is out of date, so it is
              // deleted and the current order is left unchanged.
              if (j == views.length) {
                prefs.edit().remove("order").commit();
                return;
              }
            }
            // All items, including those from the container, are appended to the bar in the new
            // order; the next onMeasure moves the ones that no longer fit back into the container.
            removeViews(1, getChildCount() - 1);
            if (vg != null) vg.removeAllViews();
            for (int i = 0; i < views.length; ++i) {
              addView(views[i]);
            }
          }

        } else {
          prefs.edit().remove("order").commit();
        }
      } else {
        prefs.edit().remove("order").commit();
      }
    }
  }

  @Override
  public void setVisibility(int visibility) {
    // The shadow view follows this bar's visibility, but only when the visibility actually
    // changes.
    if (visibility != getVisibility()) {
      final View view = getShadow();
      if (view != null) {
        view.setVisibility(visibility);
      }
      super.setVisibility(visibility);
    }
  }

}
