package de.evlator.ui;

/**
 * The smallest size a view can collapse to.
 */
public interface IViewMinSizeCompat {

    int getMinimumWidthCompat();

    int getMinimumHeightCompat();
}
