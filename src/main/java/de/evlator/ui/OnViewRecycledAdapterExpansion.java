package de.evlator.ui;

import android.view.View;

/**
 * Implemented by adapters that want to release what a page view holds when a pager puts the view
 * out of use.
 */
public interface OnViewRecycledAdapterExpansion {

    void onViewRecycled(View recycledView);
}
