package de.evlator.gong.model.session;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.widget.BaseAdapter;

import de.evlator.gong.model.AbstractItem;

/**
 * An adapter over items of the session. It watches one of the session's observables and, when
 * that changes, calls {@link #observedChanged()} and then notifies its own observers.
 */
public abstract class AbstractItemAdapter<T extends AbstractItem<?>> extends BaseAdapter {

	protected AbstractSession aSession;

	private DataSetObservable aObserved;
	private final DataSetObserver aObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			observedChanged();
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			observedChanged();
			notifyDataSetInvalidated();
		}
	};

	public AbstractItemAdapter(AbstractSession pSession, DataSetObservable pObserved) {
		aSession = pSession;
		aObserved = pObserved;
		if (pObserved != null) {
			pObserved.registerObserver(aObserver);
		}
	}

	protected abstract T[] getItems();

	public AbstractSession getSession() {
		return aSession;
	}

	@Override
	public int getCount() {
		final T[] lItems = getItems();
		return lItems != null ? lItems.length : 0;
	}

	@Override
	public T getItem(int pPosition) {
		final T[] lItems = getItems();
		return lItems != null && pPosition >= 0 && pPosition < lItems.length ? lItems[pPosition] : null;
	}

	@Override
	public long getItemId(int pPosition) {
		return pPosition;
	}

	public int getItemPosition(T pItem) {
		final T[] lItems = getItems();
		if (pItem != null && lItems != null) {
			for (int i = 0; i < lItems.length; i++) {
				if (lItems[i] == pItem) {
					return i;
				}
			}
		}
		return -1;
	}

	public int getItemPosition(long pId) {
		for (int i = 0, n = getCount(); i < n; i++) {
			if (getItemId(i) == pId) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Called when the watched data changed, before the adapter's observers are told.
	 */
	protected void observedChanged() {
	}

	/**
	 * Stops watching the session's data.
	 */
	protected void stopObserving() {
		final DataSetObservable lObserved = aObserved;
		aObserved = null;
		if (lObserved != null) {
			try {
				lObserved.unregisterObserver(aObserver);
			} catch (IllegalStateException e) {
				// was not registered
			}
		}
	}

	/**
	 * Tells everyone watching the same data (this adapter included) that it changed.
	 */
	public void notifyObservableChanged() {
		if (aObserved != null) {
			aObserved.notifyChanged();
		} else {
			observedChanged();
			notifyDataSetChanged();
		}
	}
}
