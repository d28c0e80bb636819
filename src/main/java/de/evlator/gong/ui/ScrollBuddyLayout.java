package de.evlator.gong.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.OverScroller;

import java.util.ArrayList;

/**
 * A container that scrolls its content in two directions, by dragging and by fling. The content
 * size is not measured from children but given by the subclass through {@link #getScrollMaxX()}
 * and {@link #getScrollMaxY()}; every scroll is clamped to [0, max].
 * <p>
 * Taps and presses are handed to the subclass in view coordinates; the subclasses add the scroll
 * offset themselves to find the element under the finger.
 * <p>
 * Buddies are other ScrollBuddyLayouts that follow this view's scroll, per axis. They are linked
 * in code with {@link #addScrollBuddy(ScrollBuddyLayout)} (both axes), or in the layout with plain
 * attributes without namespace, each naming the id of another ScrollBuddyLayout in the same
 * window:
 * <ul>
 * <li>{@code buddy="@id/..."}: both axes follow each other,</li>
 * <li>{@code buddyHorizontal="@id/..."}: only x follows (e.g. the time ruler above a grid),</li>
 * <li>{@code buddyVertical="@id/..."}: only y follows (e.g. the channel column beside a grid).</li>
 * </ul>
 * A link always works both ways: scrolling the buddy also scrolls this view on that axis. Only
 * the buddy* methods and the view's own drag and fling move the buddies; a plain scrollTo moves
 * this view alone.
 */
public abstract class ScrollBuddyLayout extends ViewGroup {

  /** Axis bits of a buddy link. */
  private static final int AXIS_X = 1, AXIS_Y = 2, AXIS_BOTH = AXIS_X | AXIS_Y;

  private static final class Buddy {
    final ScrollBuddyLayout view;
    int axes;
    /** true for links made from the layout attributes; those are dropped on detach */
    boolean fromLayout;

    Buddy(final ScrollBuddyLayout view, final int axes, final boolean fromLayout) {
      this.view = view;
      this.axes = axes;
      this.fromLayout = fromLayout;
    }
  }

  private final ArrayList<Buddy> aBuddies = new ArrayList<Buddy>();

  /** ids from the layout, -1 for none; resolved against the root view once attached */
  private int aBuddyId = -1, aBuddyHorizontalId = -1, aBuddyVerticalId = -1;

  /** guards buddy propagation against links that lead back to this view */
  private boolean aSyncing;

  private final OverScroller aScroller;
  private VelocityTracker aVelocityTracker;

  private final int aTouchSlop, aPagingTouchSlop, aMinimumVelocity, aMaximumVelocity;
  private boolean aUsePagingTouchSlop;

  private boolean aNoTouchEnabled;
  private boolean aDontLimitChildren;

  private boolean aBeingDragged;
  private boolean aFlinging;
  /** false once the finger moved too far or the touch only stopped a fling */
  private boolean aTapAllowed;
  private float aDownX, aDownY, aLastX, aLastY;

  private final PointF aPoint = new PointF();

  public ScrollBuddyLayout(final Context context) {
    this(context, null);
  }

  public ScrollBuddyLayout(final Context context, final AttributeSet attrs) {
    this(context, attrs, android.R.attr.scrollViewStyle);
  }

  public ScrollBuddyLayout(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);

    aScroller = new OverScroller(context);

    final ViewConfiguration vc = ViewConfiguration.get(context);
    aTouchSlop = vc.getScaledTouchSlop();
    aPagingTouchSlop = vc.getScaledPagingTouchSlop();
    aMinimumVelocity = vc.getScaledMinimumFlingVelocity();
    aMaximumVelocity = vc.getScaledMaximumFlingVelocity();

    if (attrs != null) {
      // Plain attributes without namespace, like NavigationBar's "more" and "shadow".
      aBuddyId = attrs.getAttributeResourceValue(null, "buddy", -1);
      aBuddyHorizontalId = attrs.getAttributeResourceValue(null, "buddyHorizontal", -1);
      aBuddyVerticalId = attrs.getAttributeResourceValue(null, "buddyVertical", -1);
    }

    // The subclasses draw their content themselves.
    setWillNotDraw(false);
    setFocusable(true);
  }

  // ========================================================================
  //      hooks for subclasses

  /**
   * The largest x scroll; values below 0 count as 0.
   */
  protected int getScrollMaxX() {
    return 0;
  }

  /**
   * The largest y scroll; values below 0 count as 0.
   */
  protected int getScrollMaxY() {
    return 0;
  }

  /**
   * A tap at a point in view coordinates. Returns true when the tap was handled.
   */
  protected boolean onClickAt(final PointF point) {
    return false;
  }

  /**
   * The finger went down at a point in view coordinates.
   */
  protected void onPressedAt(final PointF point) {
  }

  /**
   * The press shown since {@link #onPressedAt(PointF)} ends (finger up, moved or cancelled).
   */
  protected void clearPressed() {
  }

  // ========================================================================
  //      settings

  /**
   * While enabled, the view ignores touches (e.g. while the subclass drags something itself).
   */
  public void setNoTouchEnabled(final boolean value) {
    aNoTouchEnabled = value;
    if (value) {
      endDrag();
    }
  }

  /**
   * Uses the larger paging slop before a drag starts, so a surrounding pager gets its swipe first.
   */
  public void setUsePagingTouchSlop(final boolean value) {
    aUsePagingTouchSlop = value;
  }

  /**
   * By default children are measured to at most this view's size and laid out at the padding
   * origin. With this set, children get an unlimited height and keep the place the subclass gives
   * them in its own onLayout.
   */
  public void setDontLimitChildren(final boolean value) {
    if (aDontLimitChildren != value) {
      aDontLimitChildren = value;
      requestLayout();
    }
  }

  // ========================================================================
  //      state

  /**
   * True while the user drags or a fling runs.
   */
  public boolean isScrolling() {
    return aBeingDragged || !aScroller.isFinished();
  }

  public boolean isFlinging() {
    return aFlinging && !aScroller.isFinished();
  }

  /**
   * Stops a running fling or animated scroll, here and at every buddy.
   */
  public void stopScroll() {
    stopOwnScroll();
    for (int i = aBuddies.size() - 1; i >= 0; i--) {
      aBuddies.get(i).view.stopOwnScroll();
    }
  }

  private void stopOwnScroll() {
    if (!aScroller.isFinished()) {
      aScroller.abortAnimation();
    }
    if (aFlinging) {
      aFlinging = false;
      // the subclass may draw differently while flinging
      invalidate();
    }
  }

  // ========================================================================
  //      scrolling

  private int clampX(final int x) {
    return Math.max(0, Math.min(x, Math.max(0, getScrollMaxX())));
  }

  private int clampY(final int y) {
    return Math.max(0, Math.min(y, Math.max(0, getScrollMaxY())));
  }

  @Override
  public void scrollTo(final int x, final int y) {
    final int cx = clampX(x), cy = clampY(y);
    if (cx != getScrollX() || cy != getScrollY()) {
      super.scrollTo(cx, cy);
    }
  }

  /**
   * Scrolls this view and its buddies to a position at once.
   */
  public void buddyScrollTo(final int x, final int y) {
    syncScrollTo(x, y, AXIS_BOTH);
  }

  /**
   * Scrolls this view and its buddies by a distance at once.
   */
  public void buddyScrollBy(final int dx, final int dy) {
    syncScrollTo(getScrollX() + dx, getScrollY() + dy, AXIS_BOTH);
  }

  /**
   * Moves this view and its buddies to a position with a short animation (a jump to an element,
   * e.g. after a focus change), stopping any running fling first.
   */
  public void buddyJumpScrollTo(final int x, final int y) {
    stopScroll();
    final int dx = clampX(x) - getScrollX(), dy = clampY(y) - getScrollY();
    if (dx != 0 || dy != 0) {
      aFlinging = false;
      aScroller.startScroll(getScrollX(), getScrollY(), dx, dy, 250);
      postInvalidateOnAnimation();
    }
  }

  /**
   * Scrolls this view on the given axes, then passes its resulting position on to the buddies
   * linked on those axes. Each buddy clamps to its own range.
   */
  private void syncScrollTo(final int x, final int y, final int axes) {
    if (aSyncing) {
      return;
    }
    aSyncing = true;
    try {
      scrollTo((axes & AXIS_X) != 0 ? x : getScrollX(), (axes & AXIS_Y) != 0 ? y : getScrollY());
      // The buddies follow the position this view actually took, not the requested one.
      final int sx = (axes & AXIS_X) != 0 ? getScrollX() : x;
      final int sy = (axes & AXIS_Y) != 0 ? getScrollY() : y;
      for (int i = 0; i < aBuddies.size(); i++) {
        final Buddy b = aBuddies.get(i);
        final int bAxes = b.axes & axes;
        if (bAxes != 0) {
          b.view.syncScrollTo(sx, sy, bAxes);
        }
      }
    } finally {
      aSyncing = false;
    }
  }

  @Override
  public void computeScroll() {
    if (aScroller.computeScrollOffset()) {
      syncScrollTo(aScroller.getCurrX(), aScroller.getCurrY(), AXIS_BOTH);
      if (aScroller.isFinished()) {
        onScrollFinished();
      } else {
        postInvalidateOnAnimation();
      }
    } else if (aFlinging) {
      onScrollFinished();
    }
  }

  private void onScrollFinished() {
    if (aFlinging) {
      aFlinging = false;
      // one more frame without the fling shortcuts of the subclass
      invalidate();
    }
  }

  private void fling(final int velocityX, final int velocityY) {
    final int maxX = Math.max(0, getScrollMaxX()), maxY = Math.max(0, getScrollMaxY());
    final int vx = maxX > 0 ? velocityX : 0, vy = maxY > 0 ? velocityY : 0;
    if (vx != 0 || vy != 0) {
      aFlinging = true;
      aScroller.fling(getScrollX(), getScrollY(), vx, vy, 0, maxX, 0, maxY);
      postInvalidateOnAnimation();
    }
  }

  @Override
  protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // The scroll range depends on the size; keep the position inside it.
    scrollTo(getScrollX(), getScrollY());
  }

  @Override
  protected void onScrollChanged(final int l, final int t, final int oldl, final int oldt) {
    super.onScrollChanged(l, t, oldl, oldt);
    invalidate();
  }

  @Override
  protected void onDraw(final Canvas canvas) {
    super.onDraw(canvas);
  }

  // ========================================================================
  //      buddies

  public void addScrollBuddy(final ScrollBuddyLayout buddy) {
    link(buddy, AXIS_BOTH, false);
    if (buddy != null) {
      buddy.link(this, AXIS_BOTH, false);
    }
  }

  public void removeScrollBuddy(final ScrollBuddyLayout buddy) {
    for (int i = aBuddies.size() - 1; i >= 0; i--) {
      if (aBuddies.get(i).view == buddy) {
        aBuddies.remove(i);
      }
    }
  }

  private Buddy findBuddy(final ScrollBuddyLayout view) {
    for (int i = 0; i < aBuddies.size(); i++) {
      if (aBuddies.get(i).view == view) {
        return aBuddies.get(i);
      }
    }
    return null;
  }

  private void link(final ScrollBuddyLayout buddy, final int axes, final boolean fromLayout) {
    if (buddy == null || buddy == this) {
      return;
    }
    final Buddy b = findBuddy(buddy);
    if (b == null) {
      aBuddies.add(new Buddy(buddy, axes, fromLayout));
    } else {
      b.axes |= axes;
      b.fromLayout &= fromLayout;
    }
  }

  /**
   * Links the buddies named in the layout, both ways, and lets them take this view's position
   * on the linked axes.
   */
  private void resolveLayoutBuddies() {
    final View root = getRootView();
    resolveLayoutBuddy(root, aBuddyId, AXIS_BOTH);
    resolveLayoutBuddy(root, aBuddyHorizontalId, AXIS_X);
    resolveLayoutBuddy(root, aBuddyVerticalId, AXIS_Y);
  }

  private void resolveLayoutBuddy(final View root, final int id, final int axes) {
    if (id == -1 || root == null) {
      return;
    }
    final View v = root.findViewById(id);
    if (v instanceof ScrollBuddyLayout && v != this) {
      final ScrollBuddyLayout buddy = (ScrollBuddyLayout) v;
      link(buddy, axes, true);
      buddy.link(this, axes, true);
      buddy.scrollTo((axes & AXIS_X) != 0 ? getScrollX() : buddy.getScrollX(),
          (axes & AXIS_Y) != 0 ? getScrollY() : buddy.getScrollY());
    }
  }

  private void unlinkLayoutBuddies() {
    for (int i = aBuddies.size() - 1; i >= 0; i--) {
      final Buddy b = aBuddies.get(i);
      if (b.fromLayout) {
        aBuddies.remove(i);
        b.view.removeScrollBuddy(this);
      }
    }
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    resolveLayoutBuddies();
  }

  @Override
  protected void onDetachedFromWindow() {
    stopOwnScroll();
    unlinkLayoutBuddies();
    super.onDetachedFromWindow();
  }

  // ========================================================================
  //      touch

  private boolean canScrollX() {
    return getScrollMaxX() > 0;
  }

  private boolean canScrollY() {
    return getScrollMaxY() > 0;
  }

  /**
   * Starts a drag once the finger moved past the slop along an axis this view can scroll.
   */
  private boolean checkStartDrag(final float x, final float y) {
    final int slop = aUsePagingTouchSlop ? aPagingTouchSlop : aTouchSlop;
    final float dx = Math.abs(x - aDownX), dy = Math.abs(y - aDownY);
    if ((dx > slop && canScrollX() && dx >= dy) || (dy > slop && canScrollY() && dy >= dx)
        || (dx > slop && canScrollX() && !canScrollY()) || (dy > slop && canScrollY() && !canScrollX())) {
      aBeingDragged = true;
      aTapAllowed = false;
      aLastX = x;
      aLastY = y;
      clearPressed();
      final ViewParent parent = getParent();
      if (parent != null) {
        parent.requestDisallowInterceptTouchEvent(true);
      }
      return true;
    }
    if (dx > aTouchSlop || dy > aTouchSlop) {
      // moved too far for a tap, but along an axis this view does not scroll
      if (aTapAllowed) {
        aTapAllowed = false;
        clearPressed();
      }
    }
    return false;
  }

  @Override
  public boolean onInterceptTouchEvent(final MotionEvent ev) {
    if (aNoTouchEnabled) {
      return false;
    }
    switch (ev.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        aDownX = aLastX = ev.getX();
        aDownY = aLastY = ev.getY();
        aBeingDragged = !aScroller.isFinished();
        break;
      case MotionEvent.ACTION_MOVE:
        if (!aBeingDragged) {
          checkStartDrag(ev.getX(), ev.getY());
        }
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        aBeingDragged = false;
        break;
    }
    return aBeingDragged;
  }

  @Override
  public boolean onTouchEvent(final MotionEvent event) {
    if (aNoTouchEnabled || !isEnabled()) {
      return false;
    }

    if (aVelocityTracker == null) {
      aVelocityTracker = VelocityTracker.obtain();
    }
    aVelocityTracker.addMovement(event);

    final float x = event.getX(), y = event.getY();

    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN: {
        // A touch during a fling only stops it and is no tap.
        final boolean wasScrolling = isScrolling();
        stopScroll();
        aBeingDragged = false;
        aTapAllowed = !wasScrolling;
        aDownX = aLastX = x;
        aDownY = aLastY = y;
        if (aTapAllowed) {
          aPoint.set(x, y);
          onPressedAt(aPoint);
        }
        return true;
      }

      case MotionEvent.ACTION_MOVE:
        if (!aBeingDragged) {
          checkStartDrag(x, y);
        }
        if (aBeingDragged) {
          final int dx = Math.round(aLastX - x), dy = Math.round(aLastY - y);
          if (dx != 0 || dy != 0) {
            // keep the fractions for the next step
            aLastX -= dx;
            aLastY -= dy;
            buddyScrollBy(dx, dy);
          }
        }
        return true;

      case MotionEvent.ACTION_UP:
        if (aBeingDragged) {
          aVelocityTracker.computeCurrentVelocity(1000, aMaximumVelocity);
          final int vx = (int) aVelocityTracker.getXVelocity(), vy = (int) aVelocityTracker.getYVelocity();
          if (Math.abs(vx) > aMinimumVelocity || Math.abs(vy) > aMinimumVelocity) {
            fling(-vx, -vy);
          }
        } else if (aTapAllowed) {
          clearPressed();
          aPoint.set(x, y);
          if (onClickAt(aPoint)) {
            playSoundEffect(SoundEffectConstants.CLICK);
          }
        }
        endDrag();
        return true;

      case MotionEvent.ACTION_CANCEL:
        if (aTapAllowed) {
          clearPressed();
        }
        endDrag();
        return true;
    }
    return true;
  }

  private void endDrag() {
    aBeingDragged = false;
    aTapAllowed = false;
    if (aVelocityTracker != null) {
      aVelocityTracker.recycle();
      aVelocityTracker = null;
    }
  }

  // ========================================================================
  //      children (e.g. ad views placed between the drawn rows)

  @Override
  protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
        getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));

    final int w = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
    final int h = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
    final int childWidthSpec = MeasureSpec.makeMeasureSpec(Math.max(0, w), MeasureSpec.AT_MOST);
    final int childHeightSpec = aDontLimitChildren
        ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        : MeasureSpec.makeMeasureSpec(Math.max(0, h), MeasureSpec.AT_MOST);
    for (int i = 0, n = getChildCount(); i < n; i++) {
      final View child = getChildAt(i);
      if (child.getVisibility() != View.GONE) {
        child.measure(childWidthSpec, childHeightSpec);
      }
    }
  }

  @Override
  protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
    if (aDontLimitChildren) {
      // the subclass places its children
      return;
    }
    for (int i = 0, n = getChildCount(); i < n; i++) {
      final View child = getChildAt(i);
      if (child.getVisibility() != View.GONE) {
        child.layout(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + child.getMeasuredWidth(),
            getPaddingTop() + child.getMeasuredHeight());
      }
    }
  }
}
