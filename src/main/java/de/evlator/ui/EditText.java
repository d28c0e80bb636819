package de.evlator.ui;

import android.content.Context;
import android.util.AttributeSet;

import de.evlator.ui.util.ViewUtil;

/**
 * An edit text that also takes the common view attributes read by {@link ViewUtil#parseAttributes}.
 */
public class EditText extends android.widget.EditText {

    public EditText(Context context) {
        this(context, null);
    }

    public EditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewUtil.parseAttributes(this, attrs, 0);
    }

    public EditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ViewUtil.parseAttributes(this, attrs, defStyle);
    }
}
