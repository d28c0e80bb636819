package de.evlator.gong.model;

/**
 * Result of {@link AbstractItem#update(AbstractItem)}: the item took over changed values, nothing
 * differed, or the other item was not a version of this one.
 */
public enum AbstractItemUpdate {
	UPDATE,
	SAME,
	FAILED
}
