package de.evlator.gong.model.broadcast;

import android.os.Parcel;
import android.os.Parcelable;

import de.evlator.gong.model.WatchItemNG;
import de.evlator.gong.model.session.WatchItemManager;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A request for broadcasts and its result. Instances come from the obtain… factories, which reuse
 * an equal request from the pool; they are loaded by {@link BroadcastFactoryNG#enqueue}.
 * <p>
 * Types and their rows:
 * <ul>
 * <li>1 by station: one row per requested channel (in request order), all broadcasts of the
 * programme day;</li>
 * <li>2 current/next: one row per requested channel, the broadcast running at {@link #date} and
 * the one after; rowPositions -1 when the channel has none;</li>
 * <li>3 details: one row with the one broadcast, also in {@link #broadcast};</li>
 * <li>4 highlights: one row with all tips of the programme day, by time;</li>
 * <li>5 remembered: one row per watch-list entry, by time (built at once, no loading needed);</li>
 * <li>6 by genre: one row per found broadcast (one per channel at most), by time;</li>
 * <li>7 search: one row per found broadcast, by time.</li>
 * </ul>
 * rowCount is the number of rows, done the number of loaded rows: done == 0 while nothing is
 * loaded, done == rowCount when complete. Rows not loaded yet are null.
 */
public class BroadcastDataNG implements Parcelable {

	public static final int TYPE_STATION = 1;
	public static final int TYPE_CURRENT_NEXT = 2;
	public static final int TYPE_DETAILS = 3;
	public static final int TYPE_HIGHLIGHTS = 4;
	public static final int TYPE_REMEMBER = 5;
	public static final int TYPE_GENRE = 6;
	public static final int TYPE_SEARCH = 7;

	private static final int[] NO_CHANNELS = new int[0];

	// ========================= request ==========================
	public final int type;
	/** the requested remote time */
	public int date;
	/** start of the remote programme day of date */
	public int day;
	public int genre;
	public int[] inChannelIds;
	public String searchAll;
	final long aDetailId;
	final boolean aFlag;

	// ========================= result ===========================
	public BroadcastChannelNG[] rows;
	public int[] rowPositions;
	public int[] rowChannelIds;
	public int rowCount;
	public int done;
	public long[] broadcastIds;
	public BroadcastNG broadcast;

	// ========================= state ============================
	private final CopyOnWriteArrayList<IBroadcastDataNGListener> aListeners = new CopyOnWriteArrayList<>();
	private WeakReference<IBroadcastLoadDirectionAdapter> aLoadDirectionAdapter;
	volatile boolean aLoading;
	volatile boolean aQueued;
	boolean aFailed;
	boolean aWeak;
	boolean aRecycled;

	BroadcastDataNG(int pType, int pDate, int pGenre, int[] pChannels, String pSearchAll, long pDetailId, boolean pFlag) {
		type = pType;
		date = pDate;
		genre = pGenre;
		inChannelIds = pChannels != null ? pChannels : NO_CHANNELS;
		searchAll = pSearchAll;
		aDetailId = pDetailId;
		aFlag = pFlag;
		day = BroadcastFactoryNG.alignRemoteDay(pDate);
		broadcastIds = new long[0];
		if (pType == TYPE_STATION || pType == TYPE_CURRENT_NEXT) {
			// one row per channel, known before loading
			setRows(new BroadcastChannelNG[inChannelIds.length], inChannelIds.clone(), 0);
		} else {
			setRows(new BroadcastChannelNG[0], NO_CHANNELS, 0);
		}
	}

	void setRows(BroadcastChannelNG[] pRows, int[] pChannelIds, int pDone) {
		final int[] lPositions = new int[pRows.length];
		for (int i = 0; i < pRows.length; i++) {
			lPositions[i] = pRows[i] != null && pRows[i].broadcasts.length > 0 ? 0 : -1;
		}
		rowChannelIds = pChannelIds;
		rowPositions = lPositions;
		rows = pRows;
		rowCount = pRows.length;
		done = pDone;
		broadcastIds = collectBroadcastIds();
	}

	// ========================= factories ========================

	/**
	 * The broadcasts running at date (and the ones after) on the channels.
	 */
	public static BroadcastDataNG obtainCurrentNext(int pDate, boolean pNew, int[] pChannels) {
		return BroadcastFactoryNG.obtain(TYPE_CURRENT_NEXT, pDate, 0, pChannels, null, 0, true, pNew);
	}

	/**
	 * Per channel the first broadcast of the genre running at or starting after date.
	 */
	public static BroadcastDataNG obtainProgramByGenre(int pDate, boolean pNew, boolean pRunning, int pGenre, int[] pChannels) {
		return BroadcastFactoryNG.obtain(TYPE_GENRE, pDate, pGenre, pChannels, null, 0, pRunning, pNew);
	}

	/**
	 * All broadcasts of the programme day of date on the channels.
	 */
	public static BroadcastDataNG obtainProgramByStation(int pDate, boolean pNew, int[] pChannels) {
		return BroadcastFactoryNG.obtain(TYPE_STATION, pDate, 0, pChannels, null, 0, false, pNew);
	}

	/**
	 * The tips of the programme day of date.
	 */
	public static BroadcastDataNG obtainHighlights(int pDate) {
		return BroadcastFactoryNG.obtain(TYPE_HIGHLIGHTS, pDate, 0, null, null, 0, false, false);
	}

	/**
	 * The broadcasts from date on whose texts contain the search (the title, description and
	 * person fields are searched together in searchAll; a non-null one of them is added to it).
	 */
	public static BroadcastDataNG obtainProgramBySearch(int pDate, boolean pNew, String pTitle, String pDescription, String pPerson,
			String pSearchAll, int[] pChannels) {
		String lSearch = pSearchAll;
		for (String s : new String[]{pTitle, pDescription, pPerson}) {
			if (s != null && s.trim().length() > 0) {
				lSearch = lSearch == null ? s.trim() : lSearch + " " + s.trim();
			}
		}
		return BroadcastFactoryNG.obtain(TYPE_SEARCH, pDate, 0, pChannels, lSearch, 0, false, pNew);
	}

	/**
	 * The broadcasts of the watch list, complete at once.
	 */
	public static BroadcastDataNG obtainRememberBroadcasts() {
		final WatchItemNG[] lItems = WatchItemManager.getWatchItems();
		final BroadcastDataNG lData = new BroadcastDataNG(TYPE_REMEMBER, TimeUtil.getTimeInt(), 0, null, null, 0, false);
		final BroadcastChannelNG[] lRows = new BroadcastChannelNG[lItems.length];
		final int[] lChannels = new int[lItems.length];
		for (int i = 0; i < lItems.length; i++) {
			final WatchItemNG lItem = lItems[i];
			BroadcastNG b = BroadcastFactoryNG.findBroadcastFast(lItem.getId());
			if (b == null) {
				b = new BroadcastNG();
				b.id = lItem.getId();
				b.channelId = lItem.getChannelId();
				b.time = lItem.getStartTime();
				b.timeEnd = lItem.getEndTime();
				b.title = lItem.getName();
				b.imageDetail = lItem.getBigPictureUrl();
				b.partial = true;
			}
			lRows[i] = new BroadcastChannelNG(b.channelId, new BroadcastNG[]{b});
			lChannels[i] = b.channelId;
		}
		lData.setRows(lRows, lChannels, lRows.length);
		lData.aLoaded = true;
		return lData;
	}

	/**
	 * One broadcast with all its data.
	 */
	public static BroadcastDataNG obtainDetails(long pId, int pChannelId, int pTime, boolean pNew) {
		return BroadcastFactoryNG.obtain(TYPE_DETAILS, pTime, 0, null, null, pId, false, pNew);
	}

	// ========================= state ============================

	boolean isSameRequest(int pType, int pDate, int pGenre, int[] pChannels, String pSearchAll, long pDetailId, boolean pFlag) {
		return type == pType && aDetailId == pDetailId && genre == pGenre && aFlag == pFlag
				&& (pType == TYPE_DETAILS || date == pDate)
				&& Arrays.equals(inChannelIds, pChannels != null ? pChannels : NO_CHANNELS)
				&& (searchAll == null ? pSearchAll == null : searchAll.equals(pSearchAll));
	}

	/** set once a load succeeded (or for data built complete) */
	volatile boolean aLoaded;

	boolean isComplete() {
		return aLoaded;
	}

	public boolean isLoading() {
		return aLoading || aQueued;
	}

	public boolean isWeak() {
		return aWeak;
	}

	/**
	 * Keeps the data in the pool (while its screen is visible).
	 */
	public void strengthen() {
		BroadcastFactoryNG.strengthen(this);
	}

	/**
	 * Lets the pool drop the data when memory is needed.
	 */
	public void weaken() {
		BroadcastFactoryNG.weaken(this);
	}

	/**
	 * Takes the data out of the pool and loading; it must not be used afterwards.
	 */
	public void recycle() {
		BroadcastFactoryNG.recycle(this);
		aListeners.clear();
	}

	/**
	 * Whether the given remote time lies on the same programme day as this data's date.
	 */
	public boolean isSameLocalDay(int pDate) {
		return BroadcastFactoryNG.alignRemoteDay(pDate) == BroadcastFactoryNG.alignRemoteDay(date);
	}

	public void setLoadDirectionAdapter(IBroadcastLoadDirectionAdapter pAdapter) {
		aLoadDirectionAdapter = pAdapter != null ? new WeakReference<>(pAdapter) : null;
	}

	IBroadcastLoadDirectionAdapter getLoadDirectionAdapter() {
		final WeakReference<IBroadcastLoadDirectionAdapter> lRef = aLoadDirectionAdapter;
		return lRef != null ? lRef.get() : null;
	}

	public void addListener(IBroadcastDataNGListener pListener) {
		if (pListener != null && !aListeners.contains(pListener)) {
			aListeners.add(pListener);
		}
	}

	public void removeListener(IBroadcastDataNGListener pListener) {
		aListeners.remove(pListener);
	}

	/**
	 * The ids of the broadcasts shown, in order: all broadcasts of the rows for types 1, 3 and 4,
	 * the one at the row position for the others.
	 */
	public long[] getBroadcastIds() {
		return broadcastIds;
	}

	private long[] collectBroadcastIds() {
		final BroadcastChannelNG[] lRows = rows;
		final boolean lAll = type == TYPE_STATION || type == TYPE_DETAILS || type == TYPE_HIGHLIGHTS;
		int lCount = 0;
		for (int i = 0; i < lRows.length; i++) {
			if (lRows[i] != null && rowPositions[i] >= 0) {
				lCount += lAll ? lRows[i].broadcasts.length - rowPositions[i] : 1;
			}
		}
		final long[] lIds = new long[lCount];
		lCount = 0;
		for (int i = 0; i < lRows.length; i++) {
			if (lRows[i] != null && rowPositions[i] >= 0) {
				final int lEnd = lAll ? lRows[i].broadcasts.length : rowPositions[i] + 1;
				for (int j = rowPositions[i]; j < lEnd; j++) {
					lIds[lCount++] = lRows[i].broadcasts[j].id;
				}
			}
		}
		return lIds;
	}

	// ========================= notification (main thread) =======

	void notifyStart() {
		for (IBroadcastDataNGListener l : aListeners) {
			l.onBroadcastDataStart(this);
		}
	}

	void notifyUpdate() {
		for (IBroadcastDataNGListener l : aListeners) {
			l.onBroadcastDataUpdate(this);
		}
	}

	void notifyDone() {
		for (IBroadcastDataNGListener l : aListeners) {
			l.onBroadcastDataDone(this);
		}
	}

	void notifyFailed(String pMessage, int pStatus) {
		for (IBroadcastDataNGListener l : aListeners) {
			l.onBroadcastDataFailed(this, pMessage, pStatus);
		}
	}

	boolean hasListeners() {
		return !aListeners.isEmpty();
	}

	// ========================= parcel ===========================
	// Only the request travels; the receiver gets the pooled instance of the same request (with
	// its loaded rows) or a new one that is loaded when enqueued.

	@Override
	public void writeToParcel(Parcel pOut, int pFlags) {
		pOut.writeInt(type);
		pOut.writeInt(date);
		pOut.writeInt(genre);
		pOut.writeIntArray(inChannelIds);
		pOut.writeString(searchAll);
		pOut.writeLong(aDetailId);
		pOut.writeInt(aFlag ? 1 : 0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<BroadcastDataNG> CREATOR = new Creator<BroadcastDataNG>() {
		@Override
		public BroadcastDataNG createFromParcel(Parcel pIn) {
			final int lType = pIn.readInt();
			final int lDate = pIn.readInt();
			final int lGenre = pIn.readInt();
			final int[] lChannels = pIn.createIntArray();
			final String lSearch = pIn.readString();
			final long lDetailId = pIn.readLong();
			final boolean lFlag = pIn.readInt() != 0;
			if (lType == TYPE_REMEMBER) {
				return obtainRememberBroadcasts();
			}
			return BroadcastFactoryNG.obtain(lType, lDate, lGenre, lChannels, lSearch, lDetailId, lFlag, false);
		}

		@Override
		public BroadcastDataNG[] newArray(int pSize) {
			return new BroadcastDataNG[pSize];
		}
	};
}
