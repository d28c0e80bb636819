package de.evlator.ui.dnd;

/**
 * What a drag carries. A payload may be offered in several types (small ints chosen by the app);
 * targets accept a drag by the types they know.
 */
public interface DragData {

    boolean hasType(int type);

    /**
     * The payload of the given type, or null when it is not offered.
     */
    Object getData(int type);
}
