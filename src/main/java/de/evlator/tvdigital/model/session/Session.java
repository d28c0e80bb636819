/*
 * Holds the channel-group adapters for the session. The current-groups adapter is built together
 * with the session, while the masked all-groups adapter is created on first request and then
 * reused. The class also supplies an editable user channel group and treats the first current
 * group as the default.
 */
package de.evlator.tvdigital.model.session;

import android.content.Context;

import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.EditChannelGroup;
import de.evlator.gong.model.session.AbstractSession;

public class Session extends AbstractSession
{

	/**
	 * Field initializers run after super(iContext) returns, so this adapter does not exist yet
	 * while the base constructor runs.
	 */
	private final ChannelGroupAdapter aAdapterCurrentChannelGroups = new ChannelGroupAdapter(this, ChannelGroupAdapter.Type.CURRENT, false);

	private MaskedChannelGroupAdapter aAdapterCurrentAllChannelGroups;


	public Session(Context iContext)
	{
		super(iContext);
	}


	public ChannelGroupAdapter getCurrentChannelGroupAdapter()
	{
		return aAdapterCurrentChannelGroups;
	}

	/**
	 * All main channel groups (the "all" group in front), created on first use.
	 */
	public MaskedChannelGroupAdapter getCurrentAllChannelGroupAdapter()
	{
		if (aAdapterCurrentAllChannelGroups == null)
			aAdapterCurrentAllChannelGroups = new MaskedChannelGroupAdapter(this);

		return aAdapterCurrentAllChannelGroups;
	}

	public EditChannelGroup getEditUserChannelGroup()
	{
	    // An empty list yields a new group; otherwise index 1 is requested, not index 0.
	    if (getEditUserChannelGroups().length == 0)
	        return newEditUserChannelGroup();
	    else
		    return getEditUserChannelGroup(1);
	}

	@Override
	public ChannelGroup getCurrentDefaultChannelGroup()
	{
		ChannelGroup[] iCurrentChannelGroups = getCurrentChannelGroups();

		// This returns null when the array is null or empty.
		return iCurrentChannelGroups != null && iCurrentChannelGroups.length > 0 ? iCurrentChannelGroups[0] : null;
	}


}
