/*
 * Serves one of three session channel-group lists (current, user, main), either the plain or the
 * "all" variant, as adapter items. Type picks both the observable passed to the base class and the
 * session getter used. The array is fetched on the first getItems call and cached. When the
 * observable reports a change, observedChanged drops the cache so the next access fetches again.
 * Drop-downs whose parent is a DropDownView get a dedicated layout; other parents fall back to the
 * generic drop-down row.
 */
package de.evlator.tvdigital.model.session;

import android.database.DataSetObservable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.lorvanix.tvdigital.R;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.ui.DropDownView;
import de.evlator.util.Helper;

public class ChannelGroupAdapter extends AbstractItemAdapterImpl <ChannelGroup>
{


	private boolean aAll;
	private Type aType;

	private ChannelGroup[] aItems;


	ChannelGroupAdapter(Session iSession, Type iType, boolean iAll)
	{
		// The observable is chosen before the fields are set; a null session makes
		// selectObservable return null.
		super(iSession, iType.selectObservable(iSession));
		aType = iType;
		aAll = iAll;
	}


	@Override
	protected ChannelGroup[] getItems()
	{

		// If the session getter returns null, the cache stays null and the next call asks the
		// session again.
		if (aItems == null)
		{
			if (aAll)
			{
				switch (aType)
				{
					case CURRENT:
						aItems = aSession.getCurrentAllChannelGroups();
						break;
					case USER:
					    aItems = aSession.getUserAllChannelGroups();
						break;
					case MAIN:
						aItems = aSession.getMainAllChannelGroups();
						break;
				}
			}
			else
			{
				switch (aType)
				{
					case CURRENT:
						aItems = aSession.getCurrentChannelGroups();
						break;
					case USER:
						aItems = aSession.getUserChannelGroups();
						break;
					case MAIN:
						aItems = aSession.getMainChannelGroups();
						break;
				}
			}
		}

		return aItems;
	}


	@Override
	public long getItemId(int Position)
	{
		// There is no bounds check, so a position outside the array throws.
		return getItems()[Position].getId();
	}

	@Override
	public int getItemPosition(ChannelGroup iItem)
	{
		return ChannelGroup.findItemPosition(iItem, getItems());
	}

	@Override
	public int getItemPosition(long iId)
	{
		// The long id is narrowed to int before the lookup, so ids above Integer.MAX_VALUE wrap.
		return ChannelGroup.findItemPosition((int) iId, getItems());
	}





	@Override
	protected void observedChanged()
	{
		super.observedChanged();
		// The cache is cleared only after the base class has handled the change.
		aItems = null;
	}



	@Override
	public View getDropDownView(int iPosition, View iConvertView, ViewGroup iParent)
	{
		if (iParent instanceof DropDownView)
		{
			if (iConvertView == null)
			{
				iConvertView = View.inflate(iParent.getContext(), R.layout.dropdownitem_channelgroup_ng, null);

			}

			ChannelGroup aItem = getItem(iPosition);
			View aView;

			if ((aView = iConvertView.findViewById(R.id.item_text)) instanceof TextView)
			{
				String s = Helper.selectNotNull(aItem.getNameClean(), "");
				// The match ignores case, so any casing of this name is shown in the shorter form.
				if (s.equalsIgnoreCase("Alle Sender"))
					((TextView)aView).setText("Alle");
				else
					((TextView)aView).setText(s);
			}

			iConvertView.setTag(aItem);

			return iConvertView;
		}

		// Parents that are not a DropDownView get the generic drop-down row and title.
		return super.getDropDownView(iPosition, iConvertView, iParent);
	}


	enum Type
	{
		CURRENT,
		USER,
		MAIN;
		DataSetObservable selectObservable(Session iSession)
		{
			if (iSession != null)
			{
				switch (this)
				{
					case CURRENT:
						return iSession.aCurrentChannelGroupsObservable;
					case USER:
						return iSession.aUserChannelGroupsObservable;
					case MAIN:
						return iSession.aMainChannelGroupsObservable;
				}
			}

			return null;
		}
	}

}
