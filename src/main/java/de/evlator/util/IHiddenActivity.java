package de.evlator.util;

/**
 * Marker for activities that show nothing themselves and only pass on to another screen.
 */
public interface IHiddenActivity {

    void foo();
}
