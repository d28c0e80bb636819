// Stand-in for the outside com.androidqa wheel-view library used by the date/time and genre pickers: only the members the pickers call.
package com.androidqa;

import android.view.View;

/**
 * A wheel: a strip of items that scrolls and snaps so that one item, the current one, sits in the
 * middle.
 */
public interface IWheelView {
    void setViewAdapter(WheelViewAdapter adapter);

    WheelViewAdapter getViewAdapter();

    void setVisibleItems(int count);

    void setOnScrollChangeListener(IOnScrollChangeListener listener);

    void addClickingListener(OnWheelClickedListener listener);

    int getCurrentItem();

    void setCurrentItem(int index);

    void setCurrentItem(int index, boolean animated);

    int getItemCount();

    void setOnClickListener(View.OnClickListener listener);
}
