// Stand-in for the outside com.androidqa wheel-view library used by the date/time and genre pickers: only the members the pickers call.
package com.androidqa;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * An adapter whose items are texts, shown in a TextView inflated from the item resource (the
 * resource's root or its first TextView), or in a plain TextView without a resource.
 */
public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {

    private int itemResource;

    public void setItemResource(int resource) {
        itemResource = resource;
    }

    public int getItemResource() {
        return itemResource;
    }

    protected abstract CharSequence getItemText(int index);

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = itemResource != 0
                    ? LayoutInflater.from(parent.getContext()).inflate(itemResource, parent, false)
                    : new TextView(parent.getContext());
        }
        final TextView text = findTextView(view);
        if (text != null) {
            text.setText(getItemText(index));
        }
        return view;
    }

    private static TextView findTextView(View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                final TextView t = findTextView(group.getChildAt(i));
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }
}
