package de.evlator.gong.model.broadcast;

import de.evlator.ui.util.TextLayoutHelper;
import de.evlator.util.Helper;
import de.evlator.util.JSONUtils;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One broadcast. Times are epoch seconds on the remote (server) scale, see
 * {@link BroadcastFactoryNG}.
 */
public class BroadcastNG {

	public static final BroadcastNG[] EMPTY = new BroadcastNG[0];

	/** flag bits */
	public static final int FLAG_RATING = 0x07;
	public static final int FLAG_STEREO = 0x08;
	public static final int FLAG_DOLBY = 0x30;
	public static final int FLAG_SUBTITLES = 0x40;
	public static final int FLAG_LIVE = 0x80;
	public static final int FLAG_TIP = 0x4000;
	public static final int FLAG_GALLERY = 0x10000;
	public static final int FLAG_ADDITIONAL_IMAGES = 0x400000;

	public long id;
	public short channelId;
	public int time;
	public int timeEnd;

	public String title;
	public String episodeTitle;
	public String season;
	public String episode;

	/** genre label */
	public String genre;
	/** genre mask, bit 1 << (genreId - 1) */
	public int genres;
	public int flags;

	public String year;
	public String country;
	public int fsk;

	public String image;
	public String imageDetail;
	public String imdbLink;
	public String streamWSELink;

	public String description;
	public String actors;
	public String director;

	/** alternating key and value; the keys are interned */
	public String[] moreInfo;

	/** true while only the watch list's data are known (title, times, channel) */
	boolean partial;
	/** set once the details of a partial broadcast were asked for */
	volatile boolean detailsTried;

	private String tmpCleanTitle;

	public BroadcastNG() {
	}

	/**
	 * From the data server's broadcast object.
	 */
	static BroadcastNG fromJSON(JSONObject pObject) throws JSONException {
		final BroadcastNG b = new BroadcastNG();
		b.id = JSONUtils.toLong(pObject.get("id"));
		b.channelId = JSONUtils.toShort(pObject.get("channelId"));
		b.time = JSONUtils.toInt(pObject.get("time"));
		b.timeEnd = JSONUtils.toInt(pObject.get("timeEnd"));
		b.title = JSONUtils.optString(pObject, "title");
		b.episodeTitle = JSONUtils.optString(pObject, "episodeTitle");
		b.season = emptyToNull(JSONUtils.optString(pObject, "season"));
		b.episode = emptyToNull(JSONUtils.optString(pObject, "episode"));
		b.genre = JSONUtils.optString(pObject, "genre");
		b.genres = pObject.optInt("genres", 0);
		b.flags = pObject.optInt("flags", 0);
		b.year = emptyToNull(JSONUtils.optString(pObject, "year"));
		b.country = emptyToNull(JSONUtils.optString(pObject, "country"));
		b.fsk = pObject.optInt("fsk", 0);
		b.image = emptyToNull(JSONUtils.optString(pObject, "image"));
		b.imageDetail = emptyToNull(JSONUtils.optString(pObject, "imageDetail"));
		b.imdbLink = emptyToNull(JSONUtils.optString(pObject, "imdbLink"));
		b.streamWSELink = emptyToNull(JSONUtils.optString(pObject, "streamWSELink"));
		b.description = emptyToNull(JSONUtils.optString(pObject, "description"));
		b.actors = emptyToNull(JSONUtils.optString(pObject, "actors"));
		b.director = emptyToNull(JSONUtils.optString(pObject, "director"));
		final JSONArray lMore = pObject.optJSONArray("moreInfo");
		if (lMore != null && lMore.length() > 1) {
			final String[] lInfo = new String[lMore.length() & ~1];
			for (int i = 0; i < lInfo.length; i++) {
				final String s = JSONUtils.optString(lMore, i);
				// keys are compared by identity (DetailMoreInfoView), so they are interned
				lInfo[i] = (i & 1) == 0 && s != null ? s.intern() : s;
			}
			b.moreInfo = lInfo;
		}
		return b;
	}

	private static String emptyToNull(String s) {
		return s == null || s.length() == 0 ? null : s;
	}

	/**
	 * The title without soft hyphens.
	 */
	public String getCleanTitle() {
		if (tmpCleanTitle == null && title != null) {
			tmpCleanTitle = title.replace(TextLayoutHelper.SOFT_HYPHEN_SEQ, Helper.EMPTY_STRING);
		}
		return tmpCleanTitle;
	}

	public String getCountyClean() {
		return country != null ? country.replace(TextLayoutHelper.SOFT_HYPHEN_SEQ, Helper.EMPTY_STRING) : null;
	}

	/**
	 * The length in minutes.
	 */
	public int getDuration() {
		return Math.max(0, (timeEnd - time) / 60);
	}

	/**
	 * The age rating (0, 6, 12, 16, 18), used as image level.
	 */
	public int getFSK() {
		return fsk;
	}

	/**
	 * The ids of the genres in {@link #genres}.
	 */
	public int[] getGenreFiltered() {
		final int lCount = Integer.bitCount(genres);
		final int[] lIds = new int[lCount];
		for (int i = 0, n = 0; i < 32 && n < lCount; i++) {
			if ((genres & (1 << i)) != 0) {
				lIds[n++] = i + 1;
			}
		}
		return lIds;
	}

	public String getNormalizedTimeString() {
		return getNormalizedTimeString(time);
	}

	public String getNormalizedTimeEndString() {
		return getNormalizedTimeString(timeEnd);
	}

	/**
	 * "HH:mm" of a remote time, as the remote clock shows it.
	 */
	public static String getNormalizedTimeString(int pTime) {
		final Calendar c = BroadcastFactoryNG.getRemoteCalendar();
		c.setTimeInMillis(pTime * 1000L);
		return String.format(Locale.GERMAN, "%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
	}

	/**
	 * "Mo, 12.03.2024" of the start.
	 */
	public String getNormalizedDateYearString() {
		final Calendar c = BroadcastFactoryNG.getRemoteCalendar();
		c.setTimeInMillis(time * 1000L);
		final String[] lDays = {"So", "Mo", "Di", "Mi", "Do", "Fr", "Sa"};
		return String.format(Locale.GERMAN, "%s, %02d.%02d.%04d", lDays[c.get(Calendar.DAY_OF_WEEK) - 1], c.get(Calendar.DAY_OF_MONTH),
				c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR));
	}

	@Override
	public String toString() {
		return "BroadcastNG[" + id + " " + channelId + " " + time + " " + title + "]";
	}
}
