package de.evlator.util;

import java.util.Arrays;

/**
 * Maps long keys to objects, kept sorted by key.
 */
public class LongSparseArray<E> {

    private long[] aKeys = new long[8];
    private Object[] aValues = new Object[8];
    private int aSize;

    public void put(final long key, final E value) {
        int index = Arrays.binarySearch(aKeys, 0, aSize, key);
        if (index >= 0) {
            aValues[index] = value;
            return;
        }
        index = ~index;
        if (aSize == aKeys.length) {
            aKeys = Arrays.copyOf(aKeys, aSize * 2);
            aValues = Arrays.copyOf(aValues, aSize * 2);
        }
        System.arraycopy(aKeys, index, aKeys, index + 1, aSize - index);
        System.arraycopy(aValues, index, aValues, index + 1, aSize - index);
        aKeys[index] = key;
        aValues[index] = value;
        aSize++;
    }

    public int size() {
        return aSize;
    }

    @SuppressWarnings("unchecked")
    public E valueAt(final int index) {
        return (E) aValues[index];
    }

    public void clear() {
        Arrays.fill(aValues, 0, aSize, null);
        aSize = 0;
    }
}
