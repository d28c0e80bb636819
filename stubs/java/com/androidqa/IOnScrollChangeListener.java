// Stand-in for the outside com.androidqa wheel-view library used by the date/time and genre pickers: only the members the pickers call.
package com.androidqa;

import android.view.View;

/**
 * Told whenever a wheel's scroll position changes, with the largest positions it can take.
 */
public interface IOnScrollChangeListener {
    void onScrollChanged(View wheel, int scrollX, int scrollY, int maxScrollX, int maxScrollY);
}
