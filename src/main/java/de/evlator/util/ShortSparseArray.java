package de.evlator.util;

import java.util.Arrays;

/**
 * Maps short keys to objects, kept sorted by key (like android.util.SparseArray for shorts).
 */
public class ShortSparseArray<E> {

    private short[] aKeys = new short[8];
    private Object[] aValues = new Object[8];
    private int aSize;

    public void put(final short key, final E value) {
        int index = indexOfKey(key);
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

    public short keyAt(final int index) {
        return aKeys[index];
    }

    public void clear() {
        Arrays.fill(aValues, 0, aSize, null);
        aSize = 0;
    }

    /**
     * The index of the key, or a negative value (the bitwise complement of the insertion point).
     */
    public int indexOfKey(final short key) {
        return Arrays.binarySearch(aKeys, 0, aSize, key);
    }

    @SuppressWarnings("unchecked")
    public E valueAt(final int index) {
        return (E) aValues[index];
    }

    /**
     * The index of the first entry holding this very object (compared by reference), or -1.
     */
    public int indexOfValue(final E value) {
        for (int i = 0; i < aSize; i++) {
            if (aValues[i] == value) {
                return i;
            }
        }
        return -1;
    }
}
