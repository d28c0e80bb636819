// Stand-in for the outside com.androidqa wheel-view library used by the date/time and genre pickers: only the members the pickers call.
package com.androidqa;

import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies the item views of a wheel.
 */
public interface WheelViewAdapter {
    int getItemsCount();

    View getItem(int index, View convertView, ViewGroup parent);
}
