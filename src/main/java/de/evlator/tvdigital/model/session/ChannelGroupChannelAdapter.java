/*
 * Lists the channels of one channel group, chosen at construction as a user group or a main group,
 * and observes that group's observable. The group and its channel array are fetched lazily and
 * cached. Both caches are cleared on every observed change and when observing stops, so the next
 * getItems rebuilds them from the session. List rows draw channels with getDrawable(context, 0).
 */
package de.evlator.tvdigital.model.session;

import android.content.Context;
import android.graphics.drawable.Drawable;

import de.evlator.gong.model.Channel;
import de.evlator.gong.model.ChannelGroup;

public class ChannelGroupChannelAdapter extends AbstractImageItemAdapterImpl<Channel> {

	private ChannelGroup 	aChannelGroup;
	private Channel[]		aChannels;

	private short 			aChannelGroupId;
	/**
	 * Fixed at construction; it picks both the observable and whether getChannelGroup reads the
	 * user or the main group.
	 */
	private boolean			aIsUser;

	ChannelGroupChannelAdapter(final Session pSession, final short pChannelGroupId, final boolean pIsUser) {
		super(pSession, pIsUser ? pSession.getUserChannelGroupObservable(pChannelGroupId) : pSession.getMainChannelGroupObservable(pChannelGroupId));

		aChannelGroupId = pChannelGroupId;
		aIsUser			= pIsUser;
	}

	public ChannelGroup getChannelGroup() {
		// A null result is not cached, so later calls look the group up again; getItems, however,
		// caches EMPTY in that case.
		if (aChannelGroup == null) {
			if (aIsUser) {
				aChannelGroup = aSession.getUserChannelGroup(aChannelGroupId);
			} else {
				aChannelGroup = aSession.getMainChannelGroup(aChannelGroupId);
			}
		}
		return aChannelGroup;
	}

	@Override
	protected Channel[] getItems() {
		if (aChannels == null) {
			final ChannelGroup channelGroup = getChannelGroup();
			if (channelGroup == null) {
				// A missing group yields an empty list until a change or stopObserving clears it.
				aChannels = Channel.EMPTY;
			} else {
				aChannels = Channel.mapItems(channelGroup.getChannels(), aSession.getChannels());
			}
		}
		return aChannels;
	}

	@Override
	protected void observedChanged() {
		super.observedChanged();
		// Both caches are dropped on every change, so the group's new channels show on the next
		// getItems.
		aChannelGroup = null;
		aChannels = null;
	}

	@Override
	protected void stopObserving() {
		// Changes are not seen while not observing, so the caches are dropped to avoid serving
		// stale data when observing resumes.
		super.stopObserving();
		aChannelGroup = null;
		aChannels = null;
	}
	
	@Override
	protected Drawable getDrawable(final Context pContext, final Channel pItem) {
		return pItem.getDrawable(pContext, 0);
	}
}
