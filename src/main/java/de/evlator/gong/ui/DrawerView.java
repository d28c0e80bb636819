package de.evlator.gong.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import de.evlator.ui.animation.AnimationAdapter;
import de.evlator.util.Log;

import java.lang.reflect.Method;

/**
 * A panel that drops down over the screen content (the channel group, genre and activity
 * choosers). It is GONE while closed; opening shows it and slides its children in from the top,
 * closing slides them out and hides it.
 * <p>
 * The area of the panel not covered by a child (e.g. the padding the activity sets so the genre
 * list starts right of the channel group chooser) closes the panel when tapped.
 * <p>
 * Each change of the state is reported to the activity through its public method
 * {@code onDrawerStateChanged(DrawerView, boolean)}, looked up by name like the broadcast views
 * look up {@code onBroadcastClicked}.
 */
public class DrawerView extends FrameLayout {

  private static final long DURATION = 200L;

  private boolean aOpen;
  private Method aMethod;

  public DrawerView(final Context context) {
    this(context, null);
  }

  public DrawerView(final Context context, final AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public DrawerView(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
    // Open is what shows: layouts declare closed drawers with visibility gone.
    aOpen = getVisibility() == View.VISIBLE;
  }

  public boolean isDrawerOpen() {
    return aOpen;
  }

  public void openDrawer() {
    if (aOpen) {
      return;
    }
    aOpen = true;
    setVisibility(View.VISIBLE);
    bringToFront();
    for (int i = 0, n = getChildCount(); i < n; i++) {
      final View child = getChildAt(i);
      child.clearAnimation();
      // The child's height may not be known yet; the offset is resolved against it when the animation starts.
      final TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
          Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0f);
      animation.setDuration(DURATION);
      child.startAnimation(animation);
    }
    notifyStateChanged(true);
  }

  public void closeDrawer() {
    if (!aOpen) {
      return;
    }
    aOpen = false;
    if (getVisibility() != View.VISIBLE || getWindowToken() == null || getChildCount() == 0) {
      setVisibility(View.GONE);
    } else {
      for (int i = 0, n = getChildCount(); i < n; i++) {
        final View child = getChildAt(i);
        child.clearAnimation();
        final TranslateAnimation animation = new TranslateAnimation(0, 0, 0, -Math.max(child.getHeight(), 1));
        animation.setDuration(DURATION);
        if (i == 0) {
          animation.setAnimationListener(new AnimationAdapter() {
            @Override
            public void onAnimationEnd(final Animation a) {
              // opened again meanwhile: stay visible
              if (!aOpen) {
                setVisibility(View.GONE);
              }
            }
          });
        }
        child.startAnimation(animation);
      }
    }
    notifyStateChanged(false);
  }

  public void toggleDrawer() {
    if (aOpen) {
      closeDrawer();
    } else {
      openDrawer();
    }
  }

  /**
   * Touches that reach the panel itself did not hit a child: they close it.
   */
  @Override
  public boolean onTouchEvent(final MotionEvent event) {
    if (aOpen) {
      if (event.getActionMasked() == MotionEvent.ACTION_UP) {
        closeDrawer();
      }
      return true;
    }
    return super.onTouchEvent(event);
  }

  private void notifyStateChanged(final boolean open) {
    final Context context = getContext();
    Method m;
    synchronized (this) {
      if (aMethod != null && aMethod.getDeclaringClass() != context.getClass()
          && !aMethod.getDeclaringClass().isAssignableFrom(context.getClass())) {
        aMethod = null;
      }
      if (aMethod == null) {
        try {
          aMethod = context.getClass().getMethod("onDrawerStateChanged", DrawerView.class, boolean.class);
        } catch (final NoSuchMethodException e) {
          // the host does not care
        } catch (final SecurityException e) {
          Log.e(this, e);
        }
      }
      m = aMethod;
    }
    if (m != null) {
      try {
        m.invoke(context, this, open);
      } catch (final Exception e) {
        Log.e(this, e);
      }
    }
  }
}
