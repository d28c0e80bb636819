// Stand-in for the outside com.androidqa wheel-view library used by the date/time and genre pickers: only the members the pickers call.
package com.androidqa;

/**
 * Told when an item of a wheel is tapped (without dragging).
 */
public interface OnWheelClickedListener {
    void onItemClicked(WheelView wheel, int itemIndex);
}
