package de.evlator.tvdigital.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Wraps one clickable child (a navigation item) and shows a material ripple over it where it is
 * touched. The wrapper takes its pressed state from the child, so the ripple follows the child's
 * clicks; the ripple colour is the plain layout attribute (without namespace) {@code rippleColor},
 * a translucent black when not given.
 */
public class MaterialRippleLayout extends FrameLayout {

  private static final int DEFAULT_RIPPLE_COLOR = 0x33000000;

  public MaterialRippleLayout(final Context context) {
    this(context, null);
  }

  public MaterialRippleLayout(final Context context, final AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public MaterialRippleLayout(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
    int color = DEFAULT_RIPPLE_COLOR;
    if (attrs != null) {
      final int res = attrs.getAttributeResourceValue(null, "rippleColor", 0);
      color = res != 0 ? getResources().getColor(res, context.getTheme()) : attrs.getAttributeIntValue(null, "rippleColor", color);
    }
    setAddStatesFromChildren(true);
    setForeground(new RippleDrawable(ColorStateList.valueOf(color), null, new ColorDrawable(0xffffffff)));
  }

  @Override
  public boolean onInterceptTouchEvent(final MotionEvent ev) {
    // the ripple starts where the finger is, also when the child takes the touch
    final Drawable foreground = getForeground();
    if (foreground != null && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
      foreground.setHotspot(ev.getX(), ev.getY());
    }
    return super.onInterceptTouchEvent(ev);
  }
}
