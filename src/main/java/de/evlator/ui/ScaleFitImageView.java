/*
 * Draws one drawable inside the padded content area, scaled by a single factor so the whole image
 * fits, centred, and measures itself from the drawable's intrinsic size. Both image setters go
 * through setDrawable, which requests a layout only when the intrinsic size changes. setDrawable
 * in turn uses updateDrawable, which moves the view's callback, drawable state, visibility and
 * colour filter onto the new drawable. releaseBitmap runs before each replacement, so that with
 * recycling on, the old bitmap leaves the view before it is recycled.
 */
package de.evlator.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;

import de.evlator.ui.util.ViewUtil;

/**
 * Draws one drawable scaled to fit inside its padding, centred and keeping its aspect ratio. With
 * adjustViewBounds the view takes the aspect ratio of the drawable. A new image can fade in, and a
 * bitmap given by {@link #setImageBitmap} can be recycled when it is replaced.
 * <p>
 * XML attributes: {@code android:src}, {@code android:adjustViewBounds}.
 */
public class ScaleFitImageView extends View {

    /**
     * Told when a new image starts to fade in.
     */
    public interface IOnImageAnimationListener {
        void onImageAnimationStarted(View view);
    }

    private static final long ANIMATION_DURATION = 250L;

    /**
     * The constructor reads index 0 as the drawable and index 1 as adjustViewBounds, so this order
     * must stay.
     */
    private static final int[] ATTRS = {android.R.attr.src, android.R.attr.adjustViewBounds};

    /**
     * This view is registered as the callback of the drawable for as long as it is held here.
     */
    private Drawable aDrawable;

    /**
     * The bitmap of aDrawable when it was set through setImageBitmap, else null.
     */
    private Bitmap aBitmap;

    /**
     * Kept so that every later drawable gets the same filter in updateDrawable.
     */
    private ColorFilter aColorFilter;
    private boolean aAdjustViewBounds;
    private boolean aRecycleEnabled;
    private boolean aAnimationFadeIn;
    private IOnImageAnimationListener aAnimationListener;

    public ScaleFitImageView(Context context) {
        this(context, null);
    }

    public ScaleFitImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScaleFitImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (attrs != null) {
            final TypedArray ta = context.obtainStyledAttributes(attrs, ATTRS, defStyle, 0);
            aAdjustViewBounds = ta.getBoolean(1, false);
            final Drawable d = ta.getDrawable(0);
            ta.recycle();
            if (d != null) {
                // updateDrawable rather than setDrawable, so construction triggers no layout
                // request, invalidation or fade-in.
                updateDrawable(d);
            }
        }

        ViewUtil.parseAttributes(this, attrs, defStyle);
    }

    public Drawable getDrawable() {
        return aDrawable;
    }

    public void setImageDrawable(Drawable drawable) {
        // Setting the same drawable again is a no-op, so it neither fades in again nor releases
        // the bitmap.
        if (aDrawable != drawable) {
            // Also clears aBitmap, so a bitmap set earlier is no longer owned once a plain
            // drawable replaces it.
            releaseBitmap();
            setDrawable(drawable);
        }
    }

    public void setImageBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            setImageDrawable(null);
        } else if (bitmap != aBitmap) {
            releaseBitmap();
            setDrawable(new BitmapDrawable(getResources(), bitmap));
            // Assigned after setDrawable, because releaseBitmap has just cleared it. This marks
            // the bitmap for recycling on the next replacement.
            aBitmap = bitmap;
        }
    }

    public void setColorFilter(ColorFilter colorFilter) {
        if (aColorFilter != colorFilter) {
            aColorFilter = colorFilter;
            if (aDrawable != null) {
                // mutate keeps the filter from reaching other drawables that share the same
                // constant state.
                aDrawable.mutate().setColorFilter(colorFilter);
                invalidate();
            }
        }
    }

    public void setAdjustViewBounds(boolean adjustViewBounds) {
        if (aAdjustViewBounds != adjustViewBounds) {
            aAdjustViewBounds = adjustViewBounds;
            // onMeasure takes a different path depending on this flag, so a new measure is needed.
            requestLayout();
        }
    }

    /**
     * With recycling, a bitmap set through {@link #setImageBitmap} is recycled when it is replaced
     * or cleared. Only for bitmaps nobody else holds.
     */
    public void setRecycleEnabled(boolean recycleEnabled) {
        aRecycleEnabled = recycleEnabled;
    }

    public void setAnimationFadeIn(boolean animationFadeIn) {
        aAnimationFadeIn = animationFadeIn;
    }

    public void setAnimationListener(IOnImageAnimationListener listener) {
        aAnimationListener = listener;
    }

    private void releaseBitmap() {
        final Bitmap bitmap = aBitmap;
        aBitmap = null;
        // The isRecycled check avoids recycling twice. With recycling off, the old drawable stays
        // in place until setDrawable replaces it.
        if (aRecycleEnabled && bitmap != null && !bitmap.isRecycled()) {
            // The drawable goes first, so the recycled bitmap is never drawn.
            updateDrawable(null);
            bitmap.recycle();
        }
    }

    private void setDrawable(Drawable drawable) {
        final Drawable old = aDrawable;
        // A null on either side always counts as a change. A 100x50 image replaced by another
        // 100x50 image only invalidates and skips the relayout.
        final boolean sizeChanged = old == null || drawable == null
                || old.getIntrinsicWidth() != drawable.getIntrinsicWidth()
                || old.getIntrinsicHeight() != drawable.getIntrinsicHeight();

        updateDrawable(drawable);

        if (sizeChanged) {
            requestLayout();
        }
        invalidate();

        if (drawable != null && aAnimationFadeIn) {
            final AlphaAnimation animation = new AlphaAnimation(0f, 1f);
            animation.setDuration(ANIMATION_DURATION);
            startAnimation(animation);
            if (aAnimationListener != null) {
                aAnimationListener.onImageAnimationStarted(this);
            }
        }
    }

    private void updateDrawable(Drawable drawable) {
        if (aDrawable != null) {
            // Dropping the callback and unscheduling stops the old drawable's animation from
            // invalidating this view or posting work to it.
            aDrawable.setCallback(null);
            unscheduleDrawable(aDrawable);
        }
        aDrawable = drawable;
        if (drawable != null) {
            drawable.setCallback(this);
            if (drawable.isStateful()) {
                drawable.setState(getDrawableState());
            }
            // The drawable's visibility follows the view's, so animated drawables can pause while
            // the view is hidden.
            drawable.setVisible(getVisibility() == VISIBLE, false);
            if (aColorFilter != null) {
                drawable.mutate().setColorFilter(aColorFilter);
            }
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Without this, invalidation and scheduling requests from aDrawable would be ignored by
        // the view.
        return who == aDrawable || super.verifyDrawable(who);
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (aDrawable != null) {
            aDrawable.jumpToCurrentState();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // setState returns true only when the new state changes how the drawable looks, so a
        // redraw happens only then.
        if (aDrawable != null && aDrawable.isStateful() && aDrawable.setState(getDrawableState())) {
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int padH = getPaddingLeft() + getPaddingRight();
        final int padV = getPaddingTop() + getPaddingBottom();
        // A missing drawable gives -1. The Math.max below turns that into 0, so the view's size is
        // just its padding.
        final int iw = aDrawable != null ? aDrawable.getIntrinsicWidth() : -1;
        final int ih = aDrawable != null ? aDrawable.getIntrinsicHeight() : -1;

        int w = Math.max(iw, 0) + padH;
        int h = Math.max(ih, 0) + padV;

        if (aAdjustViewBounds && iw > 0 && ih > 0) {
            final int wMode = MeasureSpec.getMode(widthMeasureSpec);
            final int hMode = MeasureSpec.getMode(heightMeasureSpec);
            final int wSize = MeasureSpec.getSize(widthMeasureSpec);
            final int hSize = MeasureSpec.getSize(heightMeasureSpec);

            // The free side follows the drawable's aspect ratio, e.g. a 16:9 image in a width of
            // 1080 with padding 0 gets a height of 607.
            if (wMode == MeasureSpec.EXACTLY && hMode != MeasureSpec.EXACTLY) {
                w = wSize;
                // The long product avoids int overflow. An AT_MOST cap below can cut the height,
                // and then onDraw letterboxes the image instead.
                h = (int) ((long) (w - padH) * ih / iw) + padV;
                if (hMode == MeasureSpec.AT_MOST && h > hSize) {
                    h = hSize;
                }
            } else if (hMode == MeasureSpec.EXACTLY && wMode != MeasureSpec.EXACTLY) {
                h = hSize;
                // With a 1600x900 image, height 600 and no padding, the width is 600*1600/900 =
                // 1066, truncated.
                w = (int) ((long) (h - padV) * iw / ih) + padH;
                if (wMode == MeasureSpec.AT_MOST && w > wSize) {
                    w = wSize;
                }
            } else if (wMode != MeasureSpec.EXACTLY) {
                // Neither side is fixed: the drawable is fitted into the space offered.
                float scale = 1f;
                if (wMode == MeasureSpec.AT_MOST) {
                    // scale starts at 1, so this branch never enlarges. A 400x200 image with an
                    // AT_MOST width of 300 gets scale 0.75, giving 300x150.
                    scale = Math.min(scale, (float) Math.max(wSize - padH, 0) / iw);
                }
                if (hMode == MeasureSpec.AT_MOST) {
                    scale = Math.min(scale, (float) Math.max(hSize - padV, 0) / ih);
                }
                w = Math.round(iw * scale) + padH;
                h = Math.round(ih * scale) + padV;
            } else {
                // Both sides are fixed, so the aspect ratio is not applied and onDraw fits the
                // image inside.
                w = wSize;
                h = hSize;
            }
            // The sizes are set directly, not through resolveSize, because the spec limits were
            // already applied above; the minimum size can still exceed them.
            w = Math.max(w, getSuggestedMinimumWidth());
            h = Math.max(h, getSuggestedMinimumHeight());
            setMeasuredDimension(w, h);
        } else {
            w = Math.max(w, getSuggestedMinimumWidth());
            h = Math.max(h, getSuggestedMinimumHeight());
            // resolveSize clamps the intrinsic size plus padding to an AT_MOST limit, or replaces
            // it with an EXACTLY size.
            setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final Drawable d = aDrawable;
        if (d == null) {
            return;
        }

        final int left = getPaddingLeft();
        final int top = getPaddingTop();
        final int cw = getWidth() - left - getPaddingRight();
        final int ch = getHeight() - top - getPaddingBottom();
        // When the padding leaves no content area, nothing is drawn.
        if (cw <= 0 || ch <= 0) {
            return;
        }

        final int iw = d.getIntrinsicWidth();
        final int ih = d.getIntrinsicHeight();
        if (iw <= 0 || ih <= 0) {
            // Without an own size (e.g. a colour) the drawable fills the content area.
            d.setBounds(left, top, left + cw, top + ch);
        } else {
            // Fit inside and centre: a 200x100 image in 300x300 is drawn 300x150 at y 75.
            final float scale = Math.min((float) cw / iw, (float) ch / ih);
            final int dw = Math.round(iw * scale);
            final int dh = Math.round(ih * scale);
            // Integer division rounds the centre offset down, so an odd leftover pixel goes to the
            // right or bottom side.
            final int dl = left + (cw - dw) / 2;
            final int dt = top + (ch - dh) / 2;
            d.setBounds(dl, dt, dl + dw, dt + dh);
        }
        d.draw(canvas);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Only changes to this view's own visibility are passed on. A hidden ancestor does not
        // change the drawable's visibility here.
        if (aDrawable != null && changedView == this) {
            aDrawable.setVisible(visibility == VISIBLE, false);
        }
    }
}
