/*
 * Stacks a fixed set of panels at the bottom of the screen, each shown or hidden with slide and
 * fade animations. Each child declared in XML is wrapped with a shadow image above it, and after
 * inflation no more children may be added. Callers first record changes with set and unset, which
 * only mark a pending state per panel, then call apply to start the animations and get the total
 * content height. onMeasure and onLayout stack the visible panels so that each panel's top shadow
 * overlaps the bottom of the panel before it. Content switches inside a panel append the new views
 * and cross-fade before the old ones are removed.
 */
package de.evlator.gong.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import de.evlator.gong.base.R;
import de.evlator.ui.ImageView;
import de.evlator.ui.animation.AlphaAnimationUtils;
import de.evlator.ui.animation.AnimationAdapter;
import de.evlator.ui.animation.TranslateAnimationUtils;
import de.evlator.ui.util.ViewUtil;

import java.util.Arrays;

public class NavigationBottomBar extends ViewGroup {
  
  /**
   * HIDDEN and SHOWN are resting states; SHOW and HIDE are pending changes recorded by set and
   * unset and turned into animations by apply.
   */
  private static enum State {
    HIDDEN, SHOW, SHOWN, HIDE
  }

  /**
   * Intrinsic height of the shadow drawable; stacked panels overlap by this many pixels.
   */
  private int shadow_height = 0;
  private boolean deny_new_views;

  private State[] states = new State[0];
  private ViewGroup[] groups = new ViewGroup[0];

  /**
   * Height from the last onMeasure spec, used by apply as the available height when measuring
   * panel content.
   */
  private int lastHeightSuggestion = 0;

  public NavigationBottomBar(Context context) {
    this(context, null);
  }

  public NavigationBottomBar(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public NavigationBottomBar(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    ViewUtil.parseAttributes(this, attrs, defStyle);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    Drawable shadow = getResources().getDrawable(R.drawable.navigation_bottom_background_shadow);
    shadow_height = shadow.getIntrinsicHeight();

    // Every inflated child must be a ViewGroup, since set and unset add and remove content views
    // inside it.
    View[] children = new View[getChildCount()];
    LayoutParams[] params = new LayoutParams[children.length];
    for (int i = 0; i < children.length; ++i) {
      children[i] = getChildAt(i);
      if (children[i] instanceof ViewGroup) {
        params[i] = children[i].getLayoutParams();
      } else {
        throw new IllegalArgumentException("children has to be instance of ViewGroup");
      }
    }

    removeAllViewsInLayout();

    groups = new ViewGroup[children.length];
    states = new State[children.length];
    for (int i = 0; i < children.length; ++i) {
      // Each wrapper holds the shadow at index 0 and the original child at index 1; set, unset,
      // apply and isAnimating rely on that order.
      LinearLayout view = new LinearLayout(getContext());
      view.setOrientation(LinearLayout.VERTICAL);
      ImageView shadowView = new ImageView(getContext());
      shadowView.setImageDrawable(shadow);
      shadowView.setScaleType(android.widget.ImageView.ScaleType.FIT_XY);
      view.addView(shadowView, LayoutParams.FILL_PARENT, shadow_height);
      view.addView(children[i], new LinearLayout.LayoutParams(params[i]));
      addView(view, i, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
      groups[i] = view;
      states[i] = State.HIDDEN;
    }
    // bringChildToFront moves a child to the end of the drawing order, so walking from the last
    // panel to the first leaves panel 0 drawn on top.
    for (int i = children.length - 1; i >= 0; --i) {
      bringChildToFront(groups[i]);
      groups[i].setVisibility(View.GONE);
    }

    // From here on addView throws, so groups and states stay in step with the children.
    deny_new_views = true;
  }

  @Override
  public void addView(final View child, final int index, final ViewGroup.LayoutParams params) {
    if (deny_new_views) {
      throw new IllegalStateException("no more views allowed");
    }
    super.addView(child, index, params);
  }

  /**
   * resources caches the views inflated for each layout id so later switches reuse them. New
   * content is appended after any old content; a panel with no old content becomes SHOW, while a
   * shown panel stays SHOWN and apply cross-fades old to new.
   */
  public void set(final int index, final int resourceId, final SparseArray<View[]> resources) {
    final ViewGroup targetContainer = (ViewGroup)groups[index].getChildAt(1);
    final View[] targetContentOld = ViewUtil.getViews(targetContainer);
    View[] targetContentNew = resources.get(resourceId);

    if (targetContentNew == null) {
      View.inflate(getContext(), resourceId, targetContainer);
      // The newly inflated views are the ones after the old content, so the old count is the
      // starting offset.
      targetContentNew = ViewUtil.getViews(targetContainer, targetContentOld != null ? targetContentOld.length : 0);
      resources.put(resourceId, targetContentNew);
      if (targetContentOld == null) {
        states[index] = State.SHOW;
      }
    } else if (!(Arrays.equals(targetContentNew, targetContentOld))) {
      // Cached views that already equal the current content are not added again.
      for (View view : targetContentNew) {
        targetContainer.addView(view);
      }
      if (targetContentOld == null) {
        states[index] = State.SHOW;
      }
    }
  }

  public void unset(final int index) {
    final ViewGroup targetContainer = (ViewGroup)groups[index].getChildAt(1);
    final View old = targetContainer.getChildCount() > 0 ? targetContainer.getChildAt(0) : null;

    // Only a panel that has content and is not already hidden is marked; the hiding itself happens
    // in apply.
    if (old != null && states[index] != State.HIDDEN) {
      states[index] = State.HIDE;
    }
  }

  /**
   * Walks the panels in order; y sums the content height of each panel that is or becomes shown,
   * gives each newly shown panel its slide-in offset, and is returned.
   */
  public int apply() {
    int y = 0;
    for (int i = 0; i < states.length; ++i) {
      switch (states[i]) {
        case HIDE:
          final ViewGroup container = groups[i];
          final ViewGroup targetContainer = (ViewGroup)container.getChildAt(1);
          if (targetContainer.getChildCount() > 0) {
            // The content fades out and its container is emptied after the fade, while the wrapper
            // slides down and is set GONE when that slide ends.
            AlphaAnimationUtils.fadeOut(targetContainer.getChildAt(0),
                new ClearContainer(targetContainer));
          }
          TranslateAnimationUtils.moveOutToSouth(container, 1, new HideView(
              container));
          // The state becomes HIDDEN at once, before the animations finish; isAnimating reports
          // whether they are still running.
          states[i] = State.HIDDEN;
          break;
        case SHOW:
          final ViewGroup container_ = groups[i];
          container_.setVisibility(View.VISIBLE);
          final ViewGroup targetContainer_ = (ViewGroup)container_.getChildAt(1);
          int h = ViewUtil.getHeight(targetContainer_, getMeasuredWidth(), lastHeightSuggestion);
          ViewUtil.getHeight(container_, getMeasuredWidth(), lastHeightSuggestion);
          AlphaAnimationUtils.fadeIn(targetContainer_.getChildAt(0), null);
          TranslateAnimationUtils.moveInFromSouth(container_, y, 0, null);
          states[i] = State.SHOWN;
          y += h;
          break;
        case SHOWN:
          final ViewGroup container__ = groups[i];
          final ViewGroup targetContainer__ = (ViewGroup)container__.getChildAt(1);
          // More than one child means set appended new content: the newest fades in, the oldest
          // fades out, and TrimContainer then removes all but the last.
          if (targetContainer__.getChildCount() > 1) {
            AlphaAnimationUtils.fadeIn(targetContainer__.getChildAt(targetContainer__.getChildCount() - 1),
                null);
            AlphaAnimationUtils.fadeOut(targetContainer__.getChildAt(0),
                new TrimContainer(targetContainer__));
          }
          // If panels above changed height, this panel is animated from its old top to its new
          // position over 250 ms.
          if (container__.getTop() != y) {
            final TranslateAnimation a = new TranslateAnimation(0, 0, container__.getTop() - y,
                0);
            a.setDuration(250);
            container__.startAnimation(a);
          }
          int h_ = ViewUtil.getHeight(targetContainer__, getMeasuredWidth(), lastHeightSuggestion);
          y += h_;
          break;
        default:
          break;
      }
    }
    return y;
  }

  @Override
  protected void onMeasure(final int widthMeasureSpec, int heightMeasureSpec) {
    int y = 0;
    lastHeightSuggestion = MeasureSpec.getSize(heightMeasureSpec);
    for (int i = 0; i < states.length; ++i) {
      final View container = groups[i];
      if (container.getVisibility() == View.VISIBLE) {
        container.measure(widthMeasureSpec, heightMeasureSpec);
        // Each visible panel is measured with the height left by the panels before it and adds its
        // height minus the shared shadow. Example: shadow 6, panels 56 and 46 tall, so y = 50 + 40
        // = 90 and the measured height is 96; with no visible panel it is 0.
        y += container.getMeasuredHeight() - shadow_height;
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec) - (container.getMeasuredHeight() - shadow_height), MeasureSpec.getMode(heightMeasureSpec));
      }
    }
    setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), y > 0 ? (shadow_height + y) : 0);
  }

  @Override
  protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
    int y = 0;
    for (int i = 0; i < states.length; ++i) {
      // Only SHOWN panels are placed; each starts shadow_height above the previous panel's bottom.
      if (states[i] == State.SHOWN) {
        final View container = groups[i];
        container.layout(0, y, r - l, y + container.getMeasuredHeight());
        y += container.getMeasuredHeight() - shadow_height;
      }
    }
  }

  /**
   * True while any wrapper or any of its content views has an animation that has not ended.
   */
  public boolean isAnimating() {
    for (ViewGroup group : groups) {
      final Animation a = group.getAnimation();
      if (a != null) {
        if (!a.hasEnded()) {
          return true;
        }
      }
      final ViewGroup container = (ViewGroup)group.getChildAt(1);
      Animation animation;
      for (int i = 0, j = container.getChildCount(); i < j; ++i) {
        animation = container.getChildAt(i).getAnimation();
        if (animation != null) {
          if (!animation.hasEnded()) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Empties the container after a fade-out; the removal is posted so it runs after the animation
   * callback returns instead of inside it.
   */
  private static class ClearContainer extends AnimationAdapter implements Runnable {
    private ViewGroup container;

    public ClearContainer(ViewGroup container) {
      this.container = container;
    }

    @Override
    public void onAnimationEnd(final Animation animation) {
      container.post(this);
    }

    @Override
    public void run() {
      container.removeAllViews();
    }
  }

  /**
   * Keeps only the last child, the newest content, once the old content has faded out; posted for
   * the same reason as ClearContainer.
   */
  private static class TrimContainer extends AnimationAdapter implements Runnable {
    private ViewGroup container;

    public TrimContainer(ViewGroup container) {
      this.container = container;
    }

    @Override
    public void onAnimationEnd(final Animation animation) {
      container.post(this);
    }

    @Override
    public void run() {
      container.removeViews(0, container.getChildCount() - 1);
    }
  }

  /**
   * Sets the wrapper GONE when its slide-out ends so onMeasure stops counting it.
   */
  private static class HideView extends AnimationAdapter {
    private View view;

    public HideView(View view) {
      this.view = view;
    }

    @Override
    public void onAnimationEnd(final Animation animation) {
      view.setVisibility(View.GONE);
    }
  }

}
