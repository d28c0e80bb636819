package de.evlator.ui.dnd;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Builds the image that follows the finger during a drag: a snapshot of a view.
 */
public final class DragDrawableBuilder {

    /**
     * Alpha of a translucent drag image (80 %).
     */
    private static final int TRANSLUCENT_ALPHA = 204;

    private DragDrawableBuilder() {
    }

    /**
     * A translucent snapshot of the view.
     */
    public static Drawable build(View view) {
        return build(view, true, 0);
    }

    public static Drawable build(View view, boolean translucent) {
        return build(view, translucent, 0);
    }

    /**
     * A snapshot of the view in its current size, on the given background colour (0 = none, the
     * view's own background only). Null when the view has no size yet.
     */
    public static Drawable build(View view, boolean translucent, int backgroundColor) {
        final int w = view.getWidth();
        final int h = view.getHeight();
        if (w <= 0 || h <= 0) {
            return null;
        }

        final Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        if (backgroundColor != 0) {
            canvas.drawColor(backgroundColor);
        }
        // Drawn as its parent draws it, i.e. shifted by its scroll offset.
        canvas.translate(-view.getScrollX(), -view.getScrollY());
        view.draw(canvas);

        final BitmapDrawable drawable = new BitmapDrawable(view.getResources(), bitmap);
        if (translucent) {
            drawable.setAlpha(TRANSLUCENT_ALPHA);
        }
        return drawable;
    }
}
