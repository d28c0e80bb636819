package de.evlator.util;

import java.util.Arrays;

/**
 * A growable array of references, filled with {@link #push(Object)} and read by index.
 */
public class Array<T> {

    private Object[] aItems;
    private int aSize;

    public Array() {
        this(0, 10);
    }

    /**
     * @param size     number of leading (null) entries the array starts with
     * @param capacity initial room, grown as needed
     */
    public Array(final int size, final int capacity) {
        aItems = new Object[Math.max(size, capacity)];
        aSize = size;
    }

    public int size() {
        return aSize;
    }

    @SuppressWarnings("unchecked")
    public T get(final int index) {
        if (index < 0 || index >= aSize) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return (T) aItems[index];
    }

    public void push(final T item) {
        if (aSize == aItems.length) {
            aItems = Arrays.copyOf(aItems, Math.max(4, aSize * 2));
        }
        aItems[aSize++] = item;
    }
}
