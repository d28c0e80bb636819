/*
 * Channel adapter meeting ITextFilteredAdapter with fixed answers: no items, position 0 for any
 * id, a null row view and a filter setter that does nothing. It extends AbstractImageItemAdapter
 * directly, so none of the row binding in AbstractImageItemAdapterImpl applies.
 */
package de.evlator.tvdigital.model.session;

import android.database.DataSetObservable;
import android.view.View;
import android.view.ViewGroup;

import de.evlator.gong.model.Channel;
import de.evlator.gong.model.session.AbstractImageItemAdapter;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.ui.util.ITextFilteredAdapter;

public class SettingsChannelAdapter extends AbstractImageItemAdapter<Channel> implements
		ITextFilteredAdapter {

	protected SettingsChannelAdapter(AbstractSession pSession, DataSetObservable pObservable) {
		super(pSession, pObservable);
	}

	@Override
	protected Channel[] getItems() {
		return new Channel[0];
	}

	@Override
	public int getItemPosition(long pItemId) {
		return 0;
	}

	@Override
	public View getView(int pPosition, View pConvertView, ViewGroup pParent) {
		return null;
	}

	@Override
	public void setFilterText(String pFilterText) {
	}
}
