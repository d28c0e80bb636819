package de.evlator.util;

/**
 * Maps long keys to objects, kept sorted by key: androidx's LongSparseArray under the name the
 * watch list uses.
 */
public class LongSparseArray<E> extends androidx.collection.LongSparseArray<E> {
}
