package de.evlator.ui;

import android.content.Context;
import android.util.AttributeSet;

import de.evlator.ui.util.ViewUtil;

/**
 * A frame layout that also takes the common view attributes read by {@link ViewUtil#parseAttributes}.
 */
public class FrameLayout extends android.widget.FrameLayout {

    public FrameLayout(Context context) {
        this(context, null);
    }

    public FrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewUtil.parseAttributes(this, attrs, 0);
    }

    public FrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ViewUtil.parseAttributes(this, attrs, defStyle);
    }
}
