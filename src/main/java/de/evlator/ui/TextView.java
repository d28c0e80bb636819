package de.evlator.ui;

import android.content.Context;
import android.util.AttributeSet;

import de.evlator.ui.util.ITextView;
import de.evlator.ui.util.ViewUtil;

/**
 * A text view that also takes the common view attributes read by
 * {@link ViewUtil#parseAttributes}. As an {@link ITextView} its text can be set by code that does
 * not know the view class.
 */
public class TextView extends android.widget.TextView implements ITextView {

    public TextView(Context context) {
        this(context, null);
    }

    public TextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewUtil.parseAttributes(this, attrs, 0);
    }

    public TextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ViewUtil.parseAttributes(this, attrs, defStyle);
    }
}
