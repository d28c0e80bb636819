/*
 * Holds a broadcast's id, channel, start, length in minutes and a title, and carries them between
 * Android components as a Parcelable. The BroadcastNG constructor takes the length from
 * getDuration and stores the title without soft hyphens in episodeTitle. The parcel constructor
 * reads the fields back in the order writeToParcel writes them.
 */
package de.evlator.gong.model.broadcast;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The part of a broadcast that the watch list keeps, for remembering many broadcasts at once.
 */
public class SubBroadcastNG implements Parcelable {

	public long id;
	public short channelId;
	public int time;
	/** minutes */
	public int duration;
	public String episodeTitle;

	public SubBroadcastNG(long pId, short pChannelId, int pTime, int pDuration, String pEpisodeTitle) {
		id = pId;
		channelId = pChannelId;
		time = pTime;
		duration = pDuration;
		episodeTitle = pEpisodeTitle;
	}

	public SubBroadcastNG(BroadcastNG pBroadcast) {
		this(pBroadcast.id, pBroadcast.channelId, pBroadcast.time, pBroadcast.getDuration(), pBroadcast.getCleanTitle());
	}

	protected SubBroadcastNG(Parcel pIn) {
		id = pIn.readLong();
		// writeInt widens the short to an int, so it is narrowed back here; the reads must keep
		// exactly the order of the writes in writeToParcel.
		channelId = (short) pIn.readInt();
		time = pIn.readInt();
		duration = pIn.readInt();
		episodeTitle = pIn.readString();
	}

	@Override
	public void writeToParcel(Parcel pOut, int pFlags) {
		pOut.writeLong(id);
		pOut.writeInt(channelId);
		pOut.writeInt(time);
		pOut.writeInt(duration);
		pOut.writeString(episodeTitle);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<SubBroadcastNG> CREATOR = new Creator<SubBroadcastNG>() {
		@Override
		public SubBroadcastNG createFromParcel(Parcel pIn) {
			return new SubBroadcastNG(pIn);
		}

		@Override
		public SubBroadcastNG[] newArray(int pSize) {
			return new SubBroadcastNG[pSize];
		}
	};
}
