package de.evlator.ui;

import android.content.Context;
import android.util.AttributeSet;

import de.evlator.ui.util.ViewUtil;

/**
 * An image view that also takes the common view attributes read by {@link ViewUtil#parseAttributes}.
 */
public class ImageView extends android.widget.ImageView {

    public ImageView(Context context) {
        this(context, null);
    }

    public ImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewUtil.parseAttributes(this, attrs, 0);
    }

    public ImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ViewUtil.parseAttributes(this, attrs, defStyle);
    }
}
