/*
 * Each adapter call is passed on to the adapter in mAdapter, with fixed answers when none is set.
 * One observer carries the wrapped adapter's change events over to this adapter's own
 * notifications. The constructor and setAdapter keep that observer registered on whichever adapter
 * is currently wrapped.
 */
package de.evlator.ui.util;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import de.evlator.ui.PageAdapter;

/**
 * An adapter that passes everything on to another adapter, so subclasses can filter or reorder
 * its items by overriding single methods. Changes of the wrapped adapter are forwarded through
 * this adapter's notifyDataSetChanged/notifyDataSetInvalidated, which subclasses may override to
 * rebuild their mapping.
 */
public class WrappedAdapter<T, U extends BaseAdapter> extends BaseAdapter implements PageAdapter
{
	protected U mAdapter;

	/**
	 * This one instance is registered on the current wrapped adapter, so setAdapter can later
	 * unregister it using the same object.
	 */
	private final DataSetObserver aObserver = new DataSetObserver()
	{
		@Override
		public void onChanged()
		{
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated()
		{
			notifyDataSetInvalidated();
		}
	};

	public WrappedAdapter()
	{
		super();
	}

	public WrappedAdapter(final U adapter)
	{
		super();
		mAdapter = adapter;
		if (adapter != null)
			adapter.registerDataSetObserver(aObserver);
	}

	public U getAdapter()
	{
		return mAdapter;
	}

	public void setAdapter(final U adapter)
	{
		if (mAdapter != adapter)
		{
			// Unregistering the old adapter first keeps its later changes from reaching this
			// adapter.
			if (mAdapter != null)
				mAdapter.unregisterDataSetObserver(aObserver);
			mAdapter = adapter;
			if (mAdapter != null)
				mAdapter.registerDataSetObserver(aObserver);
			// Notifies even when the new adapter is null, so attached views drop the old items,
			// since getCount then gives 0.
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount()
	{
		return mAdapter != null ? mAdapter.getCount() : 0;
	}

	@SuppressWarnings("unchecked")
	@Override
	public T getItem(final int position)
	{
		return mAdapter != null ? (T) mAdapter.getItem(position) : null;
	}

	@Override
	public long getItemId(final int position)
	{
		// Without a wrapped adapter the position serves as id.
		return mAdapter != null ? mAdapter.getItemId(position) : position;
	}

	@Override
	public boolean hasStableIds()
	{
		return mAdapter != null && mAdapter.hasStableIds();
	}

	@Override
	public int getItemViewType(final int position)
	{
		return mAdapter != null ? mAdapter.getItemViewType(position) : 0;
	}

	@Override
	public int getViewTypeCount()
	{
		// Gives 1 rather than 0 without an adapter, since a ListView rejects a view type count
		// below 1.
		return mAdapter != null ? mAdapter.getViewTypeCount() : 1;
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		return mAdapter == null || mAdapter.areAllItemsEnabled();
	}

	@Override
	public boolean isEnabled(final int position)
	{
		return mAdapter == null || mAdapter.isEnabled(position);
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent)
	{
		return mAdapter.getView(position, convertView, parent);
	}

	@Override
	public View getDropDownView(final int position, final View convertView, final ViewGroup parent)
	{
		return mAdapter.getDropDownView(position, convertView, parent);
	}

	/**
	 * The wrapped adapter's page view if it is a PageAdapter, else its normal view.
	 */
	@Override
	public View getPageView(final int position, final View convertView, final ViewGroup parent)
	{
		// The instanceof check also covers a null mAdapter, which then reaches the getView call
		// below.
		if (mAdapter instanceof PageAdapter)
			return ((PageAdapter) mAdapter).getPageView(position, convertView, parent);
		return mAdapter.getView(position, convertView, parent);
	}
}
