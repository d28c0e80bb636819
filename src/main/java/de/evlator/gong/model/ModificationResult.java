package de.evlator.gong.model;

/**
 * Outcome of a change of the watch list. The ordinal travels as activity result code
 * (ordinal + 1), so the order is fixed.
 */
public enum ModificationResult {
	Nothing,
	Added,
	Changed,
	Removed,
	LimitReached,
	Failure
}
