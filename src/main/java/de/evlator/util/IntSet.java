/*
 * Keeps distinct ints in the first aSize slots of aValues, sorted ascending, so add and has can
 * both use binary search; clear only resets the size.
 */
package de.evlator.util;

import java.util.Arrays;

/**
 * A set of ints, kept sorted for binary search.
 */
public class IntSet {

    private int[] aValues = new int[8];
    private int aSize;

    public void add(final int value) {
        int index = Arrays.binarySearch(aValues, 0, aSize, value);
        if (index < 0) {
            // A miss returns -(insertion point)-1, so ~index is the slot for value; adding 5 to
            // {2,7} gives -2, so it goes into slot 1.
            index = ~index;
            if (aSize == aValues.length) {
                aValues = Arrays.copyOf(aValues, aSize * 2);
            }
            System.arraycopy(aValues, index, aValues, index + 1, aSize - index);
            aValues[index] = value;
            aSize++;
        }
    }

    public boolean has(final int value) {
        return Arrays.binarySearch(aValues, 0, aSize, value) >= 0;
    }

    public void clear() {
        aSize = 0;
    }
}
