package de.evlator.gong.model.broadcast;

/**
 * One row of a broadcast list: the broadcasts of one channel (or, for lists ordered by time, of
 * several; then channelId is that of the first).
 */
public class BroadcastChannelNG {

	public short channelId;
	public BroadcastNG[] broadcasts;
	/** true while the row is only a placeholder whose broadcasts are not loaded yet */
	public boolean sparse;

	public BroadcastChannelNG(short pChannelId, BroadcastNG[] pBroadcasts) {
		channelId = pChannelId;
		broadcasts = pBroadcasts != null ? pBroadcasts : BroadcastNG.EMPTY;
	}
}
