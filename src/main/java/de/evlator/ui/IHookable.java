package de.evlator.ui;

import android.view.View;

import java.util.ArrayList;

/**
 * A container whose children can be moved to another container without being removed (detach and
 * attach), e.g. when a layout is swapped.
 */
public interface IHookable {

    /**
     * Detaches all children, in their order, or returns null when there are none.
     */
    ArrayList<View> unhook();

    /**
     * Attaches children taken from {@link #unhook()} of another container. Null is ignored.
     */
    void hook(ArrayList<View> children);
}
