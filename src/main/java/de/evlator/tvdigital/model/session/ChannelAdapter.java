/*
 * Lists every channel of the session, refreshed through the session's channel observable, and
 * draws each list row with getDrawable(context, 0) instead of the item's combined drawable.
 */
package de.evlator.tvdigital.model.session;

import android.content.Context;
import android.graphics.drawable.Drawable;

import de.evlator.gong.model.Channel;
import de.evlator.gong.model.session.AbstractSession;

public class ChannelAdapter extends AbstractImageItemAdapterImpl<Channel> {

	ChannelAdapter(final AbstractSession pSession) {
		super(pSession, pSession.aChannelsObservable);
	}

	@Override
	protected Channel[] getItems() {
		// Not cached here, so each call returns whatever array the session holds at that moment.
		return aSession.getChannels();
	}

	@Override
	protected Drawable getDrawable(final Context pContext, final Channel pItem) {
		return pItem.getDrawable(pContext, 0);
	}
}
