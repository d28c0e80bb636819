package de.evlator.ui;

/**
 * An adapter whose items can be added, removed and moved, e.g. by drag and drop. Items are given
 * by id or by item. One item can be marked as moving (-1 = none); adapters hide that item while it
 * is dragged.
 */
public interface ModifyAdapter<T> {

    boolean isModifiable();

    boolean addItem(long itemId);

    boolean addItem(T item);

    boolean removeItem(long itemId);

    boolean removeItem(T item);

    /**
     * Moves the item to a new place. Returns whether anything changed.
     */
    boolean sortItem(long itemId, long newPosition);

    boolean sortItem(T item, long newPosition);

    long getMovingItemId();

    /**
     * Returns whether the moving item changed.
     */
    boolean setMovingItem(long itemId);

    boolean hasItem(long itemId);
}
