package de.evlator.gong.model.session;

import android.database.DataSetObservable;

import de.evlator.gong.model.AbstractImageItem;

/**
 * An adapter over image items of the session (channels, genres).
 */
public abstract class AbstractImageItemAdapter<T extends AbstractImageItem<T>> extends AbstractItemAdapter<T> {

	public AbstractImageItemAdapter(AbstractSession pSession, DataSetObservable pObserved) {
		super(pSession, pObserved);
	}
}
