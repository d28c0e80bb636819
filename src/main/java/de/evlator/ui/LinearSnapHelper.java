package de.evlator.ui;

/**
 * Snaps a RecyclerView to the item nearest to its centre once a scroll or fling ends.
 */
public class LinearSnapHelper extends androidx.recyclerview.widget.LinearSnapHelper {
}
