package de.evlator.util;

/**
 * Base of the app's consent (CMP) helper. The consent tool itself is reached through CMPWrapper;
 * this base holds nothing the app uses.
 */
public abstract class AbstractCmpHelper {

    public AbstractCmpHelper() {
    }
}
