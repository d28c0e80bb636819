package de.evlator.gong.model.broadcast;

/**
 * Tells the loader of a paged list which row is in view, so rows near it load first.
 */
public interface IBroadcastLoadDirectionAdapter {

	int calulateLoadDirection(BroadcastDataNG data);
}
