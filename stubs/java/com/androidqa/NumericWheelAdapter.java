// Stand-in for the outside com.androidqa wheel-view library used by the date/time and genre pickers: only the members the pickers call.
package com.androidqa;

import java.util.Locale;

/**
 * Wheel items for the numbers min..max, formatted with a format like "%02d".
 */
public class NumericWheelAdapter extends AbstractWheelTextAdapter {

    private final int minValue;
    private final int maxValue;
    private final String format;

    public NumericWheelAdapter(int minValue, int maxValue, String format) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.format = format;
    }

    @Override
    public int getItemsCount() {
        return Math.max(0, maxValue - minValue + 1);
    }

    @Override
    protected CharSequence getItemText(int index) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        final int value = minValue + index;
        return format != null ? String.format(Locale.US, format, value) : Integer.toString(value);
    }
}
