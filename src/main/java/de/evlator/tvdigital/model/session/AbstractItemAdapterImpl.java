/*
 * Displays AbstractItem entries as list and drop-down rows. getView inflates the item layout only
 * when no recycled view is passed, writes the item's clean name into the title TextView and tags
 * the row with the item. getDropDownView supplies its own layout and then lets getView fill it.
 */
package de.evlator.tvdigital.model.session;

import android.database.DataSetObservable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.lorvanix.tvdigital.R;
import de.evlator.gong.model.AbstractItem;
import de.evlator.gong.model.session.AbstractItemAdapter;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.util.Helper;

abstract class AbstractItemAdapterImpl <T extends AbstractItem <?>> extends AbstractItemAdapter <T>
{



	AbstractItemAdapterImpl(AbstractSession iSession, DataSetObservable iObservedObservable)
	{
		super(iSession, iObservedObservable);
	}


	@Override
	public View getView(int Position, View iConvertView, ViewGroup Parent)
	{
		if (iConvertView == null)
		{
			iConvertView = View.inflate(Parent.getContext(), R.layout.item, null);
		}
		T aItem = getItem(Position);

		View aView;

		// A missing id gives null, which fails instanceof, so the row stays blank instead of
		// throwing; a null name becomes an empty string.
		if ((aView = iConvertView.findViewById(de.lorvanix.base.R.id.item_title)) instanceof TextView)
		{
			((TextView) aView).setText(Helper.selectNotNull(aItem.getNameClean(), ""));
		}

		// The tag lets code holding only the row view recover its item.
		iConvertView.setTag(aItem);

		return iConvertView;
	}


	@Override
	public View getDropDownView(int Position, View iConvertView, ViewGroup Parent)
	{
		if (iConvertView == null)
		{
			// Inflating here first makes getView skip its own null check, so the drop-down layout
			// is kept.
			iConvertView = View.inflate(Parent.getContext(), R.layout.dropdownitem, null);
		}

		return getView(Position, iConvertView, Parent);
	}

	@Override
	public Session getSession()
	{
		return (Session) super.getSession();
	}

}
