package de.evlator.util;

import java.util.Arrays;

/**
 * Maps long keys to int values, kept sorted by key.
 */
public class LongSparseIntArray {

    private long[] aKeys = new long[8];
    private int[] aValues = new int[8];
    private int aSize;

    public int size() {
        return aSize;
    }

    public void clear() {
        aSize = 0;
    }

    /**
     * The index of the key, or a negative value (the bitwise complement of the insertion point).
     */
    public int indexOfKey(final long key) {
        return Arrays.binarySearch(aKeys, 0, aSize, key);
    }

    public long keyAt(final int index) {
        return aKeys[index];
    }

    public int valueAt(final int index) {
        return aValues[index];
    }

    public int get(final long key, final int valueIfKeyNotFound) {
        final int index = indexOfKey(key);
        return index >= 0 ? aValues[index] : valueIfKeyNotFound;
    }

    public void put(final long key, final int value) {
        final int index = indexOfKey(key);
        if (index >= 0) {
            aValues[index] = value;
        } else {
            insertAt(~index, key, value);
        }
    }

    /**
     * Sets the value at an index and returns the value it replaced.
     */
    public int putValueAt(final int index, final int value) {
        final int old = aValues[index];
        aValues[index] = value;
        return old;
    }

    /**
     * Like {@link #put(long, int)}, but quick for keys that come in ascending order.
     */
    public void append(final long key, final int value) {
        if (aSize > 0 && key <= aKeys[aSize - 1]) {
            put(key, value);
        } else {
            insertAt(aSize, key, value);
        }
    }

    public void delete(final long key) {
        final int index = indexOfKey(key);
        if (index >= 0) {
            removeAt(index);
        }
    }

    public void removeAt(final int index) {
        System.arraycopy(aKeys, index + 1, aKeys, index, aSize - index - 1);
        System.arraycopy(aValues, index + 1, aValues, index, aSize - index - 1);
        aSize--;
    }

    private void insertAt(final int index, final long key, final int value) {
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
}
