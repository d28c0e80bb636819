package de.evlator.gong.model.broadcast;

import android.os.Handler;
import android.os.Looper;

import de.evlator.gong.model.session.AbstractSession;
import de.evlator.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads {@link BroadcastDataNG} from the data server on a loader thread (one request after the
 * other, in queue order), keeps the pool of data objects and a cache of all broadcasts seen, and
 * maps times between the device's zone ("local") and the server's zone ("remote",
 * Europe/Berlin).
 * <p>
 * Broadcast times are plain epoch seconds. "Mapping by fields" keeps the wall-clock fields: local
 * 20:15 becomes the instant when it is 20:15 in the remote zone. Programme days start at 05:00.
 */
public class BroadcastFactoryNG {

	public static final String REMOTE_TIME_ZONE = "Europe/Berlin";
	/** hour at which a programme day starts */
	public static final int DAY_START_HOUR = 5;

	private static final int POOL_STRONG_MAX = 24;
	private static final int CACHE_MAX = 50000;

	private static final TimeZone sRemoteZone = TimeZone.getTimeZone(REMOTE_TIME_ZONE);

	private static final Handler sMain = new Handler(Looper.getMainLooper());

	// pool: all living data (weakly) and the ones kept (strongly)
	private static final ArrayList<WeakReference<BroadcastDataNG>> sPool = new ArrayList<>();
	private static final ArrayList<BroadcastDataNG> sStrong = new ArrayList<>();

	// queue and loader
	private static final LinkedList<BroadcastDataNG> sQueue = new LinkedList<>();
	private static Thread sLoader;

	// cache: by id, and per channel by start time
	private static final HashMap<Long, BroadcastNG> sCache = new HashMap<>();
	private static final HashMap<Short, TreeMap<Integer, BroadcastNG>> sCacheByChannel = new HashMap<>();

	// ========================= pool =============================

	static BroadcastDataNG obtain(int pType, int pDate, int pGenre, int[] pChannels, String pSearchAll, long pDetailId, boolean pFlag,
			boolean pNew) {
		BroadcastDataNG lData = null;
		synchronized (sPool) {
			for (Iterator<WeakReference<BroadcastDataNG>> it = sPool.iterator(); it.hasNext(); ) {
				final BroadcastDataNG d = it.next().get();
				if (d == null || d.aRecycled) {
					it.remove();
				} else if (!pNew && lData == null && d.isSameRequest(pType, pDate, pGenre, pChannels, pSearchAll, pDetailId, pFlag)) {
					lData = d;
				}
			}
			if (lData == null) {
				lData = new BroadcastDataNG(pType, pDate, pGenre, pChannels != null ? pChannels.clone() : null, pSearchAll, pDetailId, pFlag);
				if (pType == BroadcastDataNG.TYPE_DETAILS) {
					final BroadcastNG b = findBroadcastFast(pDetailId);
					if (b != null && !b.partial) {
						applyDetails(lData, b);
					}
				}
				sPool.add(new WeakReference<>(lData));
			}
			if (lData.aWeak || !sStrong.contains(lData)) {
				lData.aWeak = false;
				sStrong.remove(lData);
				sStrong.add(lData);
			}
			trimPool();
		}
		return lData;
	}

	/**
	 * Lets the oldest kept data without listeners go when too many are kept.
	 */
	private static void trimPool() {
		for (int i = 0; sStrong.size() > POOL_STRONG_MAX && i < sStrong.size(); ) {
			final BroadcastDataNG d = sStrong.get(i);
			if (!d.hasListeners() && !d.isLoading()) {
				sStrong.remove(i);
				d.aWeak = true;
			} else {
				i++;
			}
		}
	}

	static void strengthen(BroadcastDataNG pData) {
		synchronized (sPool) {
			if (!pData.aRecycled) {
				pData.aWeak = false;
				if (!sStrong.contains(pData)) {
					sStrong.add(pData);
				}
			}
		}
	}

	static void weaken(BroadcastDataNG pData) {
		synchronized (sPool) {
			pData.aWeak = true;
			sStrong.remove(pData);
		}
	}

	static void recycle(BroadcastDataNG pData) {
		remove(pData);
		synchronized (sPool) {
			pData.aRecycled = true;
			pData.aWeak = true;
			sStrong.remove(pData);
			for (Iterator<WeakReference<BroadcastDataNG>> it = sPool.iterator(); it.hasNext(); ) {
				final BroadcastDataNG d = it.next().get();
				if (d == null || d == pData) {
					it.remove();
				}
			}
		}
	}

	// ========================= queue ============================

	/**
	 * Queues the data for loading unless it is loaded, loading or queued already. Null is ignored.
	 */
	public static void enqueue(BroadcastDataNG pData) {
		if (pData == null || pData.aRecycled || pData.aLoading || pData.aQueued) {
			return;
		}
		if (pData.isComplete() && !(pData.type == BroadcastDataNG.TYPE_REMEMBER && hasPartial(pData))) {
			return;
		}
		synchronized (sQueue) {
			pData.aQueued = true;
			pData.aFailed = false;
			sQueue.add(pData);
			if (sLoader == null) {
				sLoader = new Thread(new Runnable() {
					@Override
					public void run() {
						loop();
					}
				}, "BroadcastFactoryNG");
				sLoader.setDaemon(true);
				sLoader.start();
			}
			sQueue.notifyAll();
		}
	}

	/**
	 * Takes the data out of the queue (a request already running is finished).
	 */
	public static void remove(BroadcastDataNG pData) {
		if (pData == null) {
			return;
		}
		synchronized (sQueue) {
			if (sQueue.remove(pData)) {
				pData.aQueued = false;
			}
		}
	}

	private static boolean hasPartial(BroadcastDataNG pData) {
		for (BroadcastChannelNG lRow : pData.rows) {
			if (lRow != null) {
				for (BroadcastNG b : lRow.broadcasts) {
					if (b.partial && !b.detailsTried) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private static void loop() {
		while (true) {
			final BroadcastDataNG lData;
			synchronized (sQueue) {
				while (sQueue.isEmpty()) {
					try {
						sQueue.wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				lData = sQueue.removeFirst();
				lData.aLoading = true;
				lData.aQueued = false;
			}
			sMain.post(new Runnable() {
				@Override
				public void run() {
					lData.notifyStart();
				}
			});
			try {
				load(lData);
			} catch (final AbstractSession.RequestException e) {
				Log.w(BroadcastFactoryNG.class, "loading type " + lData.type + " failed: " + e.getMessage());
				sMain.post(new Runnable() {
					@Override
					public void run() {
						lData.aLoading = false;
						lData.aFailed = true;
						lData.notifyFailed(e.getMessage(), e.status);
					}
				});
			} catch (final Throwable t) {
				Log.e(BroadcastFactoryNG.class, t);
				sMain.post(new Runnable() {
					@Override
					public void run() {
						lData.aLoading = false;
						lData.aFailed = true;
						lData.notifyFailed(String.valueOf(t.getMessage()), 0);
					}
				});
			}
		}
	}

	private static void load(final BroadcastDataNG pData) throws AbstractSession.RequestException, JSONException {
		if (pData.type == BroadcastDataNG.TYPE_REMEMBER) {
			loadRemembered(pData);
			return;
		}
		if (pData.type == BroadcastDataNG.TYPE_DETAILS) {
			final JSONObject lAnswer = new JSONObject(AbstractSession.requestData("details", new JSONObject().put("id", pData.aDetailId)));
			final BroadcastNG b = put(lAnswer.getJSONObject("broadcast"));
			sMain.post(new Runnable() {
				@Override
				public void run() {
					applyDetails(pData, b);
					finish(pData);
				}
			});
			return;
		}

		final JSONObject lRequest = new JSONObject();
		final JSONArray lChannels = new JSONArray();
		for (int lId : pData.inChannelIds) {
			lChannels.put(lId);
		}
		lRequest.put("date", pData.date).put("channels", lChannels).put("genre", 0).put("next", false);
		switch (pData.type) {
			case BroadcastDataNG.TYPE_STATION:
				lRequest.put("kind", "station");
				break;
			case BroadcastDataNG.TYPE_CURRENT_NEXT:
				lRequest.put("kind", "current").put("next", true);
				break;
			case BroadcastDataNG.TYPE_GENRE:
				lRequest.put("kind", "genre").put("genre", pData.genre);
				break;
			case BroadcastDataNG.TYPE_HIGHLIGHTS:
				lRequest.put("kind", "highlights");
				break;
			case BroadcastDataNG.TYPE_SEARCH:
				lRequest.put("kind", "search").put("search", pData.searchAll != null ? pData.searchAll : JSONObject.NULL);
				break;
			default:
				throw new JSONException("unknown type " + pData.type);
		}
		final JSONObject lAnswer = new JSONObject(AbstractSession.requestData("broadcasts", lRequest));
		final int lDay = lAnswer.optInt("day", pData.day);
		final JSONArray lRows = lAnswer.optJSONArray("rows");
		final HashMap<Integer, BroadcastNG[]> lByChannel = new HashMap<>();
		final ArrayList<Integer> lOrder = new ArrayList<>();
		if (lRows != null) {
			for (int i = 0; i < lRows.length(); i++) {
				final JSONObject lRow = lRows.getJSONObject(i);
				final int lChannelId = lRow.getInt("channelId");
				final JSONArray lItems = lRow.optJSONArray("broadcasts");
				final BroadcastNG[] lBroadcasts = new BroadcastNG[lItems != null ? lItems.length() : 0];
				for (int j = 0; j < lBroadcasts.length; j++) {
					lBroadcasts[j] = put(lItems.getJSONObject(j));
				}
				Arrays.sort(lBroadcasts, BY_TIME);
				lByChannel.put(lChannelId, lBroadcasts);
				lOrder.add(lChannelId);
			}
		}

		final BroadcastChannelNG[] lResultRows;
		final int[] lResultChannels;
		switch (pData.type) {
			case BroadcastDataNG.TYPE_STATION:
			case BroadcastDataNG.TYPE_CURRENT_NEXT: {
				lResultRows = new BroadcastChannelNG[pData.inChannelIds.length];
				lResultChannels = pData.inChannelIds.clone();
				for (int i = 0; i < lResultRows.length; i++) {
					final BroadcastNG[] lBroadcasts = lByChannel.get(lResultChannels[i]);
					lResultRows[i] = new BroadcastChannelNG((short) lResultChannels[i], lBroadcasts);
				}
				break;
			}
			case BroadcastDataNG.TYPE_HIGHLIGHTS: {
				final List<BroadcastNG> lAll = collectByTime(lByChannel, lOrder);
				final BroadcastNG[] lBroadcasts = lAll.toArray(new BroadcastNG[0]);
				lResultRows = new BroadcastChannelNG[]{new BroadcastChannelNG((short) -1, lBroadcasts)};
				lResultChannels = new int[]{-1};
				break;
			}
			default: {
				// one row per broadcast, by time
				final List<BroadcastNG> lAll = collectByTime(lByChannel, lOrder);
				lResultRows = new BroadcastChannelNG[lAll.size()];
				lResultChannels = new int[lAll.size()];
				for (int i = 0; i < lResultRows.length; i++) {
					final BroadcastNG b = lAll.get(i);
					lResultRows[i] = new BroadcastChannelNG(b.channelId, new BroadcastNG[]{b});
					lResultChannels[i] = b.channelId;
				}
				break;
			}
		}
		sMain.post(new Runnable() {
			@Override
			public void run() {
				pData.day = lDay;
				pData.setRows(lResultRows, lResultChannels, lResultRows.length);
				finish(pData);
			}
		});
	}

	/**
	 * Fills the broadcasts of the watch list that are only known by their watch-list data.
	 */
	private static void loadRemembered(final BroadcastDataNG pData) {
		final BroadcastChannelNG[] lRows = pData.rows;
		final BroadcastNG[] lNew = new BroadcastNG[lRows.length];
		for (int i = 0; i < lRows.length; i++) {
			if (lRows[i] != null && lRows[i].broadcasts.length > 0 && lRows[i].broadcasts[0].partial) {
				final BroadcastNG lOld = lRows[i].broadcasts[0];
				lOld.detailsTried = true;
				try {
					final JSONObject lAnswer = new JSONObject(AbstractSession.requestData("details", new JSONObject().put("id", lOld.id)));
					lNew[i] = put(lAnswer.getJSONObject("broadcast"));
				} catch (Exception e) {
					Log.w(BroadcastFactoryNG.class, "no details for " + lOld.id + ": " + e.getMessage());
				}
			}
		}
		sMain.post(new Runnable() {
			@Override
			public void run() {
				final BroadcastChannelNG[] lResult = pData.rows.clone();
				for (int i = 0; i < lResult.length && i < lNew.length; i++) {
					if (lNew[i] != null) {
						lResult[i] = new BroadcastChannelNG(lNew[i].channelId, new BroadcastNG[]{lNew[i]});
					}
				}
				pData.setRows(lResult, pData.rowChannelIds, lResult.length);
				finish(pData);
			}
		});
	}

	/**
	 * Loads one broadcast from the server into the cache; blocks (not on the main thread).
	 */
	public static BroadcastNG loadBroadcast(long pId) throws AbstractSession.RequestException, JSONException {
		final JSONObject lAnswer = new JSONObject(AbstractSession.requestData("details", new JSONObject().put("id", pId)));
		return put(lAnswer.getJSONObject("broadcast"));
	}

	private static final Comparator<BroadcastNG> BY_TIME = new Comparator<BroadcastNG>() {
		@Override
		public int compare(BroadcastNG a, BroadcastNG b) {
			return a.time < b.time ? -1 : a.time > b.time ? 1 : 0;
		}
	};

	/**
	 * All broadcasts by start time; equal times keep the order of the channels.
	 */
	private static List<BroadcastNG> collectByTime(Map<Integer, BroadcastNG[]> pByChannel, List<Integer> pOrder) {
		final ArrayList<BroadcastNG> lAll = new ArrayList<>();
		for (Integer lChannel : pOrder) {
			Collections.addAll(lAll, pByChannel.get(lChannel));
		}
		// stable sort
		Collections.sort(lAll, BY_TIME);
		return lAll;
	}

	private static void applyDetails(BroadcastDataNG pData, BroadcastNG pBroadcast) {
		pData.broadcast = pBroadcast;
		pData.day = alignRemoteDay(pBroadcast.time);
		pData.setRows(new BroadcastChannelNG[]{new BroadcastChannelNG(pBroadcast.channelId, new BroadcastNG[]{pBroadcast})},
				new int[]{pBroadcast.channelId}, 1);
		pData.aLoaded = true;
	}

	private static void finish(BroadcastDataNG pData) {
		pData.aLoaded = true;
		pData.aLoading = false;
		pData.aFailed = false;
		pData.notifyUpdate();
		pData.notifyDone();
	}

	// ========================= cache ============================

	private static BroadcastNG put(JSONObject pObject) throws JSONException {
		final BroadcastNG b = BroadcastNG.fromJSON(pObject);
		synchronized (sCache) {
			if (sCache.size() > CACHE_MAX) {
				sCache.clear();
				sCacheByChannel.clear();
			}
			sCache.put(b.id, b);
			TreeMap<Integer, BroadcastNG> lChannel = sCacheByChannel.get(b.channelId);
			if (lChannel == null) {
				lChannel = new TreeMap<>();
				sCacheByChannel.put(b.channelId, lChannel);
			}
			lChannel.put(b.time, b);
		}
		return b;
	}

	/**
	 * A broadcast seen before, or null.
	 */
	public static BroadcastNG findBroadcastFast(long pId) {
		synchronized (sCache) {
			return sCache.get(pId);
		}
	}

	/**
	 * The broadcast seen before that runs on the channel at the time, or null.
	 */
	public static BroadcastNG findBroadcastFast(short pChannelId, int pTime) {
		synchronized (sCache) {
			final TreeMap<Integer, BroadcastNG> lChannel = sCacheByChannel.get(pChannelId);
			if (lChannel != null) {
				final Map.Entry<Integer, BroadcastNG> lEntry = lChannel.floorEntry(pTime);
				if (lEntry != null && lEntry.getValue().timeEnd > pTime) {
					return lEntry.getValue();
				}
			}
			return null;
		}
	}

	/**
	 * The broadcast after the given one on its channel, if seen before.
	 */
	public static BroadcastNG findBroadcastAfterFast(long pId) {
		return findBroadcastAfterFast(findBroadcastFast(pId));
	}

	public static BroadcastNG findBroadcastAfterFast(BroadcastNG pBroadcast) {
		if (pBroadcast == null) {
			return null;
		}
		synchronized (sCache) {
			final TreeMap<Integer, BroadcastNG> lChannel = sCacheByChannel.get(pBroadcast.channelId);
			final Map.Entry<Integer, BroadcastNG> lEntry = lChannel != null ? lChannel.higherEntry(pBroadcast.time) : null;
			return lEntry != null ? lEntry.getValue() : null;
		}
	}

	/**
	 * The broadcast before the given one on its channel, if seen before.
	 */
	public static BroadcastNG findBroadcastBeforeFast(BroadcastNG pBroadcast) {
		if (pBroadcast == null) {
			return null;
		}
		synchronized (sCache) {
			final TreeMap<Integer, BroadcastNG> lChannel = sCacheByChannel.get(pBroadcast.channelId);
			final Map.Entry<Integer, BroadcastNG> lEntry = lChannel != null ? lChannel.lowerEntry(pBroadcast.time) : null;
			return lEntry != null ? lEntry.getValue() : null;
		}
	}

	// ========================= time =============================

	/**
	 * A new calendar in the device's zone.
	 */
	public static Calendar getLocalCalendar() {
		return Calendar.getInstance(TimeZone.getDefault(), Locale.GERMANY);
	}

	/**
	 * A new calendar in the server's zone.
	 */
	public static Calendar getRemoteCalendar() {
		return Calendar.getInstance(sRemoteZone, Locale.GERMANY);
	}

	private static int mapByFields(int pTime, Calendar pFrom, Calendar pTo) {
		pFrom.setTimeInMillis(pTime * 1000L);
		pTo.clear();
		pTo.set(pFrom.get(Calendar.YEAR), pFrom.get(Calendar.MONTH), pFrom.get(Calendar.DAY_OF_MONTH), pFrom.get(Calendar.HOUR_OF_DAY),
				pFrom.get(Calendar.MINUTE), pFrom.get(Calendar.SECOND));
		return (int) (pTo.getTimeInMillis() / 1000L);
	}

	/**
	 * The remote time showing the same wall clock as the local time.
	 */
	public static int mapTimeByFieldsFromLocalToRemote(int pLocalTime) {
		if (TimeZone.getDefault().hasSameRules(sRemoteZone)) {
			return pLocalTime;
		}
		return mapByFields(pLocalTime, getLocalCalendar(), getRemoteCalendar());
	}

	/**
	 * The local time showing the same wall clock as the remote time.
	 */
	public static int mapTimeByFieldsFromRemoteToLocal(int pRemoteTime) {
		if (TimeZone.getDefault().hasSameRules(sRemoteZone)) {
			return pRemoteTime;
		}
		return mapByFields(pRemoteTime, getRemoteCalendar(), getLocalCalendar());
	}

	private static int alignDay(int pTime, Calendar pCalendar) {
		pCalendar.setTimeInMillis(pTime * 1000L);
		if (pCalendar.get(Calendar.HOUR_OF_DAY) < DAY_START_HOUR) {
			pCalendar.add(Calendar.DAY_OF_MONTH, -1);
		}
		pCalendar.set(Calendar.HOUR_OF_DAY, DAY_START_HOUR);
		pCalendar.set(Calendar.MINUTE, 0);
		pCalendar.set(Calendar.SECOND, 0);
		pCalendar.set(Calendar.MILLISECOND, 0);
		return (int) (pCalendar.getTimeInMillis() / 1000L);
	}

	private static int hoursOfDay(int pTime, Calendar pCalendar) {
		final int lStart = alignDay(pTime, pCalendar);
		pCalendar.add(Calendar.DAY_OF_MONTH, 1);
		return (int) ((pCalendar.getTimeInMillis() / 1000L - lStart) / 3600L);
	}

	/**
	 * The start (05:00 local) of the programme day holding the local time.
	 */
	public static int alignLocalDay(int pLocalTime) {
		return alignDay(pLocalTime, getLocalCalendar());
	}

	/**
	 * The start (05:00 remote) of the programme day holding the remote time.
	 */
	public static int alignRemoteDay(int pRemoteTime) {
		return alignDay(pRemoteTime, getRemoteCalendar());
	}

	/**
	 * A key of the local calendar day of the time (year * 1000 + day of the year), the day its header names.
	 */
	public static int getLocalDay(int pTime) {
		final Calendar lCalendar = getLocalCalendar();
		lCalendar.setTimeInMillis(pTime * 1000L);
		return lCalendar.get(Calendar.YEAR) * 1000 + lCalendar.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * The length in hours (23, 24 or 25) of the local programme day holding the time.
	 */
	public static int getLocalHoursOfDay(int pLocalTime) {
		return hoursOfDay(pLocalTime, getLocalCalendar());
	}

	/**
	 * The length in hours (23, 24 or 25) of the remote programme day holding the time.
	 */
	public static int getRemoteHoursOfDay(int pRemoteTime) {
		return hoursOfDay(pRemoteTime, getRemoteCalendar());
	}
}
