package de.evlator.ui;

import android.view.View;
import android.view.ViewGroup;

/**
 * An adapter that builds a separate, page sized view for a pager. {@link ViewPager} asks for
 * {@link #getPageView} instead of {@code getView} when its adapter implements this.
 */
public interface PageAdapter {

    View getPageView(int position, View convertView, ViewGroup parent);
}
