package de.evlator.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Adapter;

/**
 * Base of the adapter views in this package: a plain {@link android.widget.AdapterView} typed by
 * its adapter, so listeners and casts of the framework class apply unchanged.
 */
public abstract class AdapterView<T extends Adapter> extends android.widget.AdapterView<T> {

    public AdapterView(Context context) {
        super(context);
    }

    public AdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdapterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
