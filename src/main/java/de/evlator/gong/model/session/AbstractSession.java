/*
 * Holds the app-wide session state: app data from the data server, the user's channel groups
 * stored as JSON in private preferences, and the saved login. loadAppData requests and parses on a
 * background thread, then applyAppData runs on the main thread, refreshing the constant "all"
 * groups, pruning user groups to known channels and firing the DataSetObservables that adapters
 * watch. Group editing works on lazily built EditChannelGroup copies, which commit turns into the
 * user groups (saved and announced by setUserChannelGroups) and rollback replaces with fresh
 * copies. The constructor registers the instance that the static lookups and requestData read.
 */
package de.evlator.gong.model.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.DataSetObservable;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import de.evlator.gong.ads.AdsFactory;
import de.evlator.gong.model.AbstractAppConfig;
import de.evlator.gong.model.AbstractItemUpdate;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.EditChannelGroup;
import de.evlator.gong.model.Genre;
import de.evlator.gong.model.WatchItemNG;
import de.evlator.io.StreamUtil;
import de.evlator.net.http.HttpClient;
import de.evlator.net.http.HttpClientStreamTask;
import de.evlator.util.Helper;
import de.evlator.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The session of the app: the app data of the data server (channels, main channel groups, genres,
 * remote config), the user's channel groups (kept in the preferences, edited through copies that
 * are committed or rolled back) and the login. One instance exists, see {@link #getInstance()}.
 * <p>
 * Channel groups: the main groups come from the server, the first one (id 0) being
 * {@link ChannelGroup#ALL_MAIN}. The user has one group "Meine Sender" (id 1) once it holds
 * channels; then the user groups are the current ones, with {@link ChannelGroup#ALL_USER} (id 0)
 * in front in the "All" lists.
 */
public abstract class AbstractSession {

	private static final String PREFS = "session";
	private static final String PREF_USER = "user";
	private static final String PREF_PASSWORD = "password";
	/**
	 * Preference key of the user groups, stored as a JSON array of ChannelGroup.toJSONObject
	 * values and read back in the constructor.
	 */
	private static final String PREF_USER_GROUPS = "userGroups";

	/**
	 * Default watch list limit, used until the app data's "watchitem_limit" config value replaces
	 * it, and restored when that value is not a number.
	 */
	private static final int WATCH_ITEM_LIMIT = 100;

	/**
	 * Set by the constructor, so the most recently created session is the one that getChannelById,
	 * getGenreById and requestData use; null before any session exists.
	 */
	private static AbstractSession sInstance;

	// ========================= observables ======================
	public final DataSetObservable aUserWatchItemsObservable = new DataSetObservable();
	public final DataSetObservable aChannelsObservable = new DataSetObservable();
	public final DataSetObservable aGenresObservable = new DataSetObservable();
	public final DataSetObservable aCurrentChannelGroupsObservable = new DataSetObservable();
	public final DataSetObservable aMainChannelGroupsObservable = new DataSetObservable();
	public final DataSetObservable aUserChannelGroupsObservable = new DataSetObservable();

	/**
	 * Per-group observables keyed by group id and created on demand by getObservable; each map is
	 * locked on itself for every access.
	 */
	private final SparseArray<DataSetObservable> aMainChannelGroupObservables = new SparseArray<>();
	private final SparseArray<DataSetObservable> aUserChannelGroupObservables = new SparseArray<>();
	private final SparseArray<DataSetObservable> aEditUserChannelGroupObservables = new SparseArray<>();

	public final Context aContext;
	public int aWatchItemLimit = WATCH_ITEM_LIMIT;

	// ========================= data =============================
	private Channel[] aChannels = Channel.EMPTY;
	private Genre[] aGenres = Genre.EMPTY;
	private ChannelGroup[] aMainChannelGroups = new ChannelGroup[]{ChannelGroup.ALL_MAIN};
	private ChannelGroup[] aUserChannelGroups = ChannelGroup.EMPTY;
	/**
	 * Working copies for the group editor; null means no edit copy exists, and
	 * getEditUserChannelGroups then builds one from the current user groups.
	 */
	private EditChannelGroup[] aEditUserChannelGroups;
	private Map<String, String> aConfig = Collections.emptyMap();
	/**
	 * Written on the main thread by applyAppData; volatile so that reads from other threads see
	 * the change.
	 */
	private volatile boolean aAppDataLoaded;
	private long aAppDataLoadedAt;
	/**
	 * Server clock minus device clock in seconds; stays 0 until app data with a positive
	 * serverTime arrive.
	 */
	private int aServerTimeDelta;

	private String aUsername;
	private String aPassword;

	private final Handler aMainHandler = new Handler(Looper.getMainLooper());

	protected AbstractSession(Context pContext) {
		// The application context is kept when there is one, so the long-lived session does not
		// hold an activity; otherwise the given context is used.
		aContext = pContext.getApplicationContext() != null ? pContext.getApplicationContext() : pContext;
		// Registered before anything else, so the static lookups and requestData see this instance
		// from here on.
		sInstance = this;
		final SharedPreferences lPrefs = getPreferences();
		aUsername = lPrefs.getString(PREF_USER, null);
		aPassword = lPrefs.getString(PREF_PASSWORD, null);
		try {
			// A missing preference parses as an empty array; any malformed entry makes the whole
			// list fall back to no user groups.
			final JSONArray lGroups = new JSONArray(lPrefs.getString(PREF_USER_GROUPS, "[]"));
			final ArrayList<ChannelGroup> lList = new ArrayList<>();
			for (int i = 0; i < lGroups.length(); i++) {
				lList.add(new ChannelGroup(lGroups.getJSONObject(i)));
			}
			aUserChannelGroups = lList.toArray(new ChannelGroup[0]);
		} catch (JSONException e) {
			Log.e(AbstractSession.class, e);
			aUserChannelGroups = ChannelGroup.EMPTY;
		}
		// Fills ChannelGroup.ALL_USER from the loaded groups, so it is correct before any app data
		// arrive.
		updateAllUser();
	}

	public static AbstractSession getInstance() {
		return sInstance;
	}

	public Context getContext() {
		return aContext;
	}

	private SharedPreferences getPreferences() {
		return aContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	// ========================= channels and genres ==============

	public Channel[] getChannels() {
		return aChannels;
	}

	public static Channel getChannelById(int pId) {
		final AbstractSession lSession = sInstance;
		if (lSession != null) {
			// Linear search over the registered session's channels; returns null without a
			// session, for an unknown id, and before app data are loaded, since aChannels starts
			// empty.
			for (Channel lChannel : lSession.aChannels) {
				if (lChannel.getId() == pId) {
					return lChannel;
				}
			}
		}
		return null;
	}

	public Genre[] getGenres() {
		return aGenres;
	}

	/**
	 * The genre with the id; {@link Genre#ALL} for 0, null when unknown.
	 */
	public Genre getGenre(int pId) {
		if (pId == 0) {
			return Genre.ALL;
		}
		for (Genre lGenre : aGenres) {
			if (lGenre.getId() == pId) {
				return lGenre;
			}
		}
		return null;
	}

	public static Genre getGenreById(int pId) {
		final AbstractSession lSession = sInstance;
		return lSession != null ? lSession.getGenre(pId) : null;
	}

	// ========================= channel groups ===================

	/**
	 * Whether the user's groups are in use (the user has chosen channels).
	 */
	public boolean isCurrentUserChannelGroups() {
		// True only if some user group holds at least one channel, so empty user groups leave the
		// main groups current.
		for (ChannelGroup lGroup : aUserChannelGroups) {
			if (lGroup.getChannels().length > 0) {
				return true;
			}
		}
		return false;
	}

	public ChannelGroup[] getMainChannelGroups() {
		return aMainChannelGroups;
	}

	/**
	 * Returns the same array as getMainChannelGroups, because the main list already starts with
	 * ALL_MAIN.
	 */
	public ChannelGroup[] getMainAllChannelGroups() {
		return aMainChannelGroups;
	}

	public ChannelGroup[] getUserChannelGroups() {
		return aUserChannelGroups;
	}

	public ChannelGroup[] getUserAllChannelGroups() {
		// Builds a new array on each call: ALL_USER at index 0, then the user groups; two user
		// groups give length 3.
		final ChannelGroup[] lGroups = new ChannelGroup[aUserChannelGroups.length + 1];
		lGroups[0] = ChannelGroup.ALL_USER;
		System.arraycopy(aUserChannelGroups, 0, lGroups, 1, aUserChannelGroups.length);
		return lGroups;
	}

	public ChannelGroup[] getCurrentChannelGroups() {
		return isCurrentUserChannelGroups() ? getUserChannelGroups() : getMainChannelGroups();
	}

	public ChannelGroup[] getCurrentAllChannelGroups() {
		return isCurrentUserChannelGroups() ? getUserAllChannelGroups() : getMainAllChannelGroups();
	}

	public ChannelGroup getCurrentChannelGroup(int pId) {
		return find(getCurrentAllChannelGroups(), pId);
	}

	public ChannelGroup getMainChannelGroup(int pId) {
		return find(getMainAllChannelGroups(), pId);
	}

	public ChannelGroup getUserChannelGroup(int pId) {
		return find(getUserAllChannelGroups(), pId);
	}

	/**
	 * The group a screen shows when none is chosen: the first current group.
	 */
	public ChannelGroup getCurrentDefaultChannelGroup() {
		final ChannelGroup[] lGroups = getCurrentChannelGroups();
		return lGroups.length > 0 ? lGroups[0] : null;
	}

	private static ChannelGroup find(ChannelGroup[] pGroups, int pId) {
		// Looks up by id through ChannelGroup.findItemPosition; a negative position means not
		// found and yields null.
		final int lPos = ChannelGroup.findItemPosition(pId, pGroups);
		return lPos >= 0 ? pGroups[lPos] : null;
	}

	private static DataSetObservable getObservable(SparseArray<DataSetObservable> pMap, int pId) {
		// Creates and stores the observable on the first request, so the same instance is returned
		// for an id whether or not such a group exists yet.
		synchronized (pMap) {
			DataSetObservable lObservable = pMap.get(pId);
			if (lObservable == null) {
				lObservable = new DataSetObservable();
				pMap.put(pId, lObservable);
			}
			return lObservable;
		}
	}

	public DataSetObservable getMainChannelGroupObservable(int pId) {
		return getObservable(aMainChannelGroupObservables, pId);
	}

	public DataSetObservable getUserChannelGroupObservable(int pId) {
		return getObservable(aUserChannelGroupObservables, pId);
	}

	public DataSetObservable getEditUserChannelGroupObservable(int pId) {
		return getObservable(aEditUserChannelGroupObservables, pId);
	}

	private static void notifyAll(SparseArray<DataSetObservable> pMap) {
		synchronized (pMap) {
			// The lock is held while notifying, so getObservable cannot add to the map during the
			// loop.
			for (int i = 0; i < pMap.size(); i++) {
				pMap.valueAt(i).notifyChanged();
			}
		}
	}

	private void updateAllUser() {
		// LinkedHashSet keeps first-seen order and drops duplicates: groups {5,7} and {7,9} give
		// ALL_USER the channels 5, 7, 9.
		final LinkedHashSet<Integer> lIds = new LinkedHashSet<>();
		for (ChannelGroup lGroup : aUserChannelGroups) {
			for (int lId : lGroup.getChannels()) {
				lIds.add(lId);
			}
		}
		final int[] lChannels = new int[lIds.size()];
		int i = 0;
		for (Integer lId : lIds) {
			lChannels[i++] = lId;
		}
		setGroup(ChannelGroup.ALL_USER, null, lChannels);
	}

	/**
	 * Sets name and channels of one of the constant groups (their instances are kept by screens).
	 */
	private static void setGroup(ChannelGroup pGroup, String pName, int[] pChannels) {
		// The constant instance is updated in place rather than replaced, since its reference is
		// shared; a null pName keeps the old name.
		pGroup.update(new ChannelGroup(pGroup.getId(), pName != null ? pName : pGroup.getName(), pChannels));
	}

	// ========================= editing of user groups ===========

	public EditChannelGroup[] getEditUserChannelGroups() {
		// Copies the user groups on first use; applyAppData clears this copy and
		// setUserChannelGroups rebuilds it.
		if (aEditUserChannelGroups == null) {
			aEditUserChannelGroups = copyUserGroups();
		}
		return aEditUserChannelGroups;
	}

	private EditChannelGroup[] copyUserGroups() {
		final EditChannelGroup[] lGroups = new EditChannelGroup[aUserChannelGroups.length];
		for (int i = 0; i < lGroups.length; i++) {
			lGroups[i] = new EditChannelGroup(aUserChannelGroups[i].getId(), aUserChannelGroups[i].getName(), aUserChannelGroups[i].getChannels());
		}
		return lGroups;
	}

	/**
	 * The edited user group with the id, or null.
	 */
	public EditChannelGroup getEditUserChannelGroup(int pId) {
		for (EditChannelGroup lGroup : getEditUserChannelGroups()) {
			if (lGroup.getId() == pId) {
				return lGroup;
			}
		}
		return null;
	}

	/**
	 * Adds a new, empty user group to the edited groups ("Meine Sender", the next free id from 1).
	 */
	public EditChannelGroup newEditUserChannelGroup() {
		final EditChannelGroup[] lOld = getEditUserChannelGroups();
		// The new id is one above the highest edited id and at least 1: ids 1 and 4 give 5, and no
		// groups give 1.
		int lId = 1;
		for (EditChannelGroup lGroup : lOld) {
			lId = Math.max(lId, lGroup.getId() + 1);
		}
		final EditChannelGroup lNew = EditChannelGroup.newInstance(lId);
		final EditChannelGroup[] lGroups = new EditChannelGroup[lOld.length + 1];
		System.arraycopy(lOld, 0, lGroups, 0, lOld.length);
		lGroups[lOld.length] = lNew;
		// Only the edit copy grows; the user's groups change when commitEditUserChannelGroups
		// runs.
		aEditUserChannelGroups = lGroups;
		return lNew;
	}

	public boolean isEditUserChannelGroupsDirty() {
		// Without an edit copy there is nothing that can differ.
		final EditChannelGroup[] lEdit = aEditUserChannelGroups;
		if (lEdit == null) {
			return false;
		}
		final ChannelGroup[] lUser = aUserChannelGroups;
		for (EditChannelGroup lGroup : lEdit) {
			// Each edited group is matched to the user group with the same id; channel arrays are
			// compared element by element and in order, so a reordering counts as a change.
			final ChannelGroup lOld = find(lUser, lGroup.getId());
			// a new group without channels changes nothing
			if (lOld == null ? lGroup.getChannels().length > 0 : !Arrays.equals(lOld.getChannels(), lGroup.getChannels())) {
				return true;
			}
		}
		// A user group missing from the edit copy was removed, which also counts as a change.
		for (ChannelGroup lGroup : lUser) {
			if (find(lEdit, lGroup.getId()) == null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Takes over the edited groups as the user's groups and saves them.
	 */
	public void commitEditUserChannelGroups() {
		final EditChannelGroup[] lEdit = getEditUserChannelGroups();
		final ChannelGroup[] lGroups = new ChannelGroup[lEdit.length];
		for (int i = 0; i < lEdit.length; i++) {
			// Channels are cloned, so later changes to the edit copy do not reach the committed
			// groups.
			lGroups[i] = new ChannelGroup(lEdit[i].getId(), lEdit[i].getName(), lEdit[i].getChannels().clone());
		}
		setUserChannelGroups(lGroups);
	}

	/**
	 * Drops the edits: the edited groups are the user's groups again.
	 */
	public void rollbackEditUserChannelGroups() {
		// Fresh copies replace the edit array, and the editor observables are told so that editing
		// screens reload.
		aEditUserChannelGroups = copyUserGroups();
		notifyAll(aEditUserChannelGroupObservables);
	}

	void setUserChannelGroups(ChannelGroup[] pGroups) {
		final boolean lWasUser = isCurrentUserChannelGroups();
		aUserChannelGroups = pGroups;
		aEditUserChannelGroups = copyUserGroups();
		updateAllUser();
		saveUserChannelGroups();
		aUserChannelGroupsObservable.notifyChanged();
		notifyAll(aUserChannelGroupObservables);
		notifyAll(aEditUserChannelGroupObservables);
		// lWasUser is taken before the swap, so this fires when the user groups were current
		// before or are now; while the main groups stay current throughout, listeners of the
		// current groups are not told.
		if (lWasUser || isCurrentUserChannelGroups()) {
			aCurrentChannelGroupsObservable.notifyChanged();
		}
	}

	/**
	 * Makes the channels the channels of the first user group (creating it).
	 */
	void setUserChannels(int[] pChannels) {
		// The array is cloned so the old one stays unchanged until setUserChannelGroups swaps in
		// the new one; with no user groups a one-slot array is made and slot 0 starts null.
		final ChannelGroup[] lGroups = aUserChannelGroups.length > 0 ? aUserChannelGroups.clone() : new ChannelGroup[1];
		final String lName = lGroups[0] != null ? lGroups[0].getName() : "Meine Sender";
		// A new group gets id 1 and the name "Meine Sender"; an existing first group keeps its id
		// and name.
		final short lId = lGroups[0] != null ? lGroups[0].getId() : 1;
		// A null pChannels gives an empty group, which leaves the main groups current.
		lGroups[0] = new ChannelGroup(lId, lName, pChannels != null ? pChannels.clone() : new int[0]);
		setUserChannelGroups(lGroups);
	}

	/**
	 * The channels of the first user group (as edited, when pEdited), empty when there is none.
	 */
	int[] getUserChannels(boolean pEdited) {
		final ChannelGroup[] lGroups = pEdited ? getEditUserChannelGroups() : aUserChannelGroups;
		// With pEdited the edit copy is read, and it is created first if needed.
		return lGroups.length > 0 ? lGroups[0].getChannels() : new int[0];
	}

	private void saveUserChannelGroups() {
		final JSONArray lArray = new JSONArray();
		try {
			for (ChannelGroup lGroup : aUserChannelGroups) {
				lArray.put(lGroup.toJSONObject());
			}
		} catch (JSONException e) {
			Log.e(AbstractSession.class, e);
		}
		// apply() writes in the background; after a JSON error the groups serialized before it are
		// still saved.
		getPreferences().edit().putString(PREF_USER_GROUPS, lArray.toString()).apply();
	}

	// ========================= login ============================

	/**
	 * Whether the user is logged in.
	 */
	public boolean hasSession() {
		// True only when both username and password are held; clearLogin drops only the password,
		// so this turns false while the username stays.
		return aUsername != null && aPassword != null;
	}

	public String getUsername() {
		return aUsername;
	}

	public String getPassword() {
		return aPassword;
	}

	void setLogin(String pUsername, String pPassword) {
		aUsername = pUsername;
		aPassword = pPassword;
		// Kept in memory and in the private preferences, so the constructor restores the login
		// after a restart.
		getPreferences().edit().putString(PREF_USER, pUsername).putString(PREF_PASSWORD, pPassword).apply();
	}

	void clearLogin() {
		aPassword = null;
		getPreferences().edit().remove(PREF_PASSWORD).apply();
	}

	/**
	 * Takes the watch list of the server (W objects) into the watch list; entries only kept on
	 * this device stay.
	 */
	void applyServerWatchList(JSONArray pList) {
		if (pList == null) {
			return;
		}
		final ArrayList<WatchItemNG> lItems = new ArrayList<>();
		final HashMap<Long, WatchItemNG> lById = new HashMap<>();
		for (int i = 0; i < pList.length(); i++) {
			final JSONObject lObject = pList.optJSONObject(i);
			final WatchItemNG lItem = lObject != null ? WatchItemNG.fromObjectNoThrow(lObject) : null;
			// Server entries that fail to parse are skipped, and the first entry for an id wins.
			if (lItem != null && !lById.containsKey(lItem.getId())) {
				lById.put(lItem.getId(), lItem);
				lItems.add(lItem);
			}
		}
		// Local entries whose id the server did not send are appended after the server's entries.
		for (WatchItemNG lLocal : WatchItemManager.getWatchItems()) {
			if (!lById.containsKey(lLocal.getId())) {
				lItems.add(lLocal);
			}
		}
		// Observers are told only when the manager reports an actual update.
		if (WatchItemManager.updateWatchItems(this, lItems.toArray(new WatchItemNG[0])) == AbstractItemUpdate.UPDATE) {
			aUserWatchItemsObservable.notifyChanged();
		}
	}

	// ========================= server ===========================

	/**
	 * The base of data requests: a format with one "%s" for the request path.
	 */
	public String getDataRequestUrl() {
		return aContext.getString(de.lorvanix.base.R.string.user_agent_url_format);
	}

	/**
	 * The query string added to every data request ("app=…&v=…").
	 */
	public String getDataRequestUrlQS() {
		String lApp = aContext.getPackageName();
		// Keeps the last segment of the package name: a package a.b.tv gives app=tv.
		lApp = lApp.substring(lApp.lastIndexOf('.') + 1);
		// Falls back to 1 when the package info is missing, its versionCode is not positive, or
		// the lookup throws.
		int lVersion = 1;
		try {
			final PackageInfo lInfo = aContext.getPackageManager().getPackageInfo(aContext.getPackageName(), 0);
			if (lInfo != null && lInfo.versionCode > 0) {
				lVersion = lInfo.versionCode;
			}
		} catch (Exception e) {
			// version 1 then
		}
		return "app=" + lApp + "&v=" + lVersion;
	}

	/**
	 * A failed data request; status is the HTTP status (0 when there was no answer).
	 */
	public static class RequestException extends IOException {
		public final int status;

		public RequestException(String pMessage, int pStatus) {
			super(pMessage);
			status = pStatus;
		}
	}

	/**
	 * Posts pData as form field "data" to the data server's pUri and returns the answer text.
	 * Blocks; must not be called on the main thread. An error answer {"state":false,"msg":…}
	 * becomes the exception's message.
	 */
	public static String requestData(String pUri, JSONObject pData) throws RequestException {
		// The shared instance is read once, so reassigning it during the request does not affect
		// this call.
		final AbstractSession lSession = sInstance;
		if (lSession == null) {
			throw new RequestException("Keine Sitzung", 0);
		}
		// The request below blocks, so it is refused on the main thread with status 0.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new RequestException("Anfrage auf dem Hauptthread", 0);
		}
		final String lUrl = Helper.formatUrl(Helper.selectNotEmpty(lSession.getDataRequestUrl(),
				lSession.aContext.getString(de.lorvanix.base.R.string.user_agent_url_format, "")), pUri, null, lSession.getDataRequestUrlQS());
		final Map<String, String> lParams = new HashMap<>();
		lParams.put("data", pData != null ? pData.toString() : "{}");
		// One-element arrays let the anonymous task hand the answer or the error text back to this
		// method.
		final String[] lResult = new String[1];
		final String[] lError = new String[1];
		final HttpClientStreamTask lTask = new HttpClientStreamTask() {
			@Override
			public void onProcess(InputStream pStream) throws IOException {
				lResult[0] = StreamUtil.getContent(pStream);
			}

			@Override
			public void onFailure(String pTitle, String pMessage) {
				lError[0] = pMessage != null ? pMessage : pTitle;
			}
		};
		HttpClient.execute(lSession.aContext, lUrl, lParams, lTask, null, 1);
		// A failure text wins even when an answer arrived; with neither, the message is "Keine
		// Antwort".
		if (lResult[0] == null || lError[0] != null) {
			String lMessage = lError[0] != null ? lError[0] : "Keine Antwort";
			// From 400 up the status replaces the text, so 503 gives the message "HTTP 503"; the
			// status goes into the exception in every case.
			if (lTask.getStatusCode() >= 400) {
				// the bare status, not the client's text with the address
				lMessage = "HTTP " + lTask.getStatusCode();
			}
			throw new RequestException(lMessage, lTask.getStatusCode());
		}
		return lResult[0];
	}

	// ========================= app data =========================

	/**
	 * Told when the app data are loaded (on the main thread).
	 */
	public interface AppDataListener {
		void onAppDataLoaded();

		void onAppDataFailed(String pMessage);
	}

	public boolean isAppDataLoaded() {
		return aAppDataLoaded;
	}

	long getAppDataLoadedAt() {
		return aAppDataLoadedAt;
	}

	/**
	 * The remote configuration values sent with the app data (empty before).
	 */
	public Map<String, String> getConfig() {
		return aConfig;
	}

	/**
	 * Server time minus device time in seconds, from the app data.
	 */
	public int getServerTimeDelta() {
		return aServerTimeDelta;
	}

	/**
	 * Loads channels, channel groups, genres and config from the data server in the background
	 * and applies them on the main thread; then tells the listener (may be null).
	 */
	public void loadAppData(final AppDataListener pListener) {
		// The request and parsing run on a daemon thread; only applyAppData and the listener calls
		// are posted to the main handler, so session fields change on the main thread.
		final Thread lThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// An empty JSON object is sent as the data field.
					final JSONObject lAnswer = new JSONObject(requestData("appdata", new JSONObject()));
					final AppData lData = parseAppData(lAnswer);
					aMainHandler.post(new Runnable() {
						@Override
						public void run() {
							applyAppData(lData);
							if (pListener != null) {
								pListener.onAppDataLoaded();
							}
						}
					});
				} catch (final Exception e) {
					Log.e(AbstractSession.class, "app data: " + e.getMessage());
					aMainHandler.post(new Runnable() {
						@Override
						public void run() {
							if (pListener != null) {
								// A JSON parse error gets a fixed user message; other failures
								// pass their own message, such as "HTTP 500" from requestData.
								pListener.onAppDataFailed(e instanceof JSONException ? "Die Daten des Servers sind fehlerhaft" : e.getMessage());
							}
						}
					});
				}
			}
		}, "AppData");
		lThread.setDaemon(true);
		lThread.start();
	}

	/**
	 * Parsed result carried from the loader thread to the main thread, so nothing in the session
	 * changes before applyAppData.
	 */
	private static class AppData {
		Channel[] channels;
		ChannelGroup[] groups;
		String allName;
		int[] allChannels;
		Genre[] genres;
		Map<String, String> config;
		JSONObject ads;
		long serverTime;
	}

	private static AppData parseAppData(JSONObject pAnswer) throws JSONException {
		final AppData lData = new AppData();
		final JSONArray lChannels = pAnswer.getJSONArray("channels");
		lData.channels = new Channel[lChannels.length()];
		for (int i = 0; i < lData.channels.length; i++) {
			lData.channels[i] = new Channel(lChannels.getJSONObject(i));
		}
		final JSONArray lGroups = pAnswer.optJSONArray("groups");
		final ArrayList<ChannelGroup> lGroupList = new ArrayList<>();
		if (lGroups != null) {
			for (int i = 0; i < lGroups.length(); i++) {
				final ChannelGroup lGroup = new ChannelGroup(lGroups.getJSONObject(i));
				// The group with id 0 is not kept as a group: its name and channels go into
				// ALL_MAIN.
				if (lGroup.getId() == 0) {
					lData.allName = lGroup.getName();
					lData.allChannels = lGroup.getChannels();
				} else {
					lGroupList.add(lGroup);
				}
			}
		}
		if (lData.allChannels == null) {
			// no "all" group: all channels in server order
			lData.allChannels = new int[lData.channels.length];
			for (int i = 0; i < lData.channels.length; i++) {
				lData.allChannels[i] = lData.channels[i].getId();
			}
		}
		lData.groups = lGroupList.toArray(new ChannelGroup[0]);
		final JSONArray lGenres = pAnswer.optJSONArray("genres");
		// Missing genres give an empty array, while the channels array is required and its absence
		// throws.
		lData.genres = new Genre[lGenres != null ? lGenres.length() : 0];
		for (int i = 0; i < lData.genres.length; i++) {
			lData.genres[i] = new Genre(lGenres.getJSONObject(i));
		}
		final JSONObject lConfig = pAnswer.optJSONObject("config");
		final HashMap<String, String> lMap = new HashMap<>();
		if (lConfig != null) {
			for (Iterator<String> it = lConfig.keys(); it.hasNext(); ) {
				final String lKey = it.next();
				final Object lValue = lConfig.opt(lKey);
				// Null values are left out and the others are stored as their string form, so 100
				// becomes "100".
				if (lValue != null && lValue != JSONObject.NULL) {
					lMap.put(lKey, lValue.toString());
				}
			}
		}
		lData.config = Collections.unmodifiableMap(lMap);
		// The ads object is taken from the config; it also appears in the map as its JSON text.
		lData.ads = lConfig != null ? lConfig.optJSONObject("ads") : null;
		lData.serverTime = pAnswer.optLong("serverTime", 0);
		return lData;
	}

	private void applyAppData(AppData pData) {
		aChannels = pData.channels;
		aGenres = pData.genres;
		aConfig = pData.config;
		AbstractAppConfig.setConfig(aConfig);
		AdsFactory.load(pData.ads);
		if (pData.serverTime > 0) {
			// A serverTime of 1000 while the device reads 990 gives a delta of 10; a missing or
			// zero serverTime keeps the previous delta.
			aServerTimeDelta = (int) (pData.serverTime - System.currentTimeMillis() / 1000L);
		}
		final String lLimit = aConfig.get("watchitem_limit");
		if (lLimit != null) {
			try {
				// trim lets " 50 " parse as 50; a non-number resets the limit to the default 100,
				// and a missing value keeps the current limit.
				aWatchItemLimit = Integer.parseInt(lLimit.trim());
			} catch (NumberFormatException e) {
				aWatchItemLimit = WATCH_ITEM_LIMIT;
			}
		}
		// ALL_MAIN is updated in place and put first, so the main list always starts with it.
		setGroup(ChannelGroup.ALL_MAIN, pData.allName, pData.allChannels);
		final ChannelGroup[] lMain = new ChannelGroup[pData.groups.length + 1];
		lMain[0] = ChannelGroup.ALL_MAIN;
		System.arraycopy(pData.groups, 0, lMain, 1, pData.groups.length);
		aMainChannelGroups = lMain;

		// user groups keep only channels the server still knows
		boolean lUserChanged = false;
		final ChannelGroup[] lUser = aUserChannelGroups.clone();
		for (int i = 0; i < lUser.length; i++) {
			final int[] lChannels = lUser[i].getChannels();
			// Known channels are counted first to size the kept array: {3,8,9} with 8 unknown
			// gives {3,9}. getChannelById checks the channels that were just set above.
			int lKnown = 0;
			for (int lId : lChannels) {
				if (getChannelById(lId) != null) {
					lKnown++;
				}
			}
			if (lKnown != lChannels.length) {
				final int[] lKept = new int[lKnown];
				lKnown = 0;
				for (int lId : lChannels) {
					if (getChannelById(lId) != null) {
						lKept[lKnown++] = lId;
					}
				}
				lUser[i] = new ChannelGroup(lUser[i].getId(), lUser[i].getName(), lKept);
				lUserChanged = true;
			}
		}
		// Marked as loaded before the notifications, so observers already see the new state.
		aAppDataLoaded = true;
		aAppDataLoadedAt = System.currentTimeMillis();

		for (Channel lChannel : aChannels) {
			lChannel.prefetchImage(aContext, 0);
		}

		aChannelsObservable.notifyChanged();
		aGenresObservable.notifyChanged();
		aMainChannelGroupsObservable.notifyChanged();
		notifyAll(aMainChannelGroupObservables);
		// Changed user groups are saved and announced; otherwise the edit copy is dropped, so it
		// is rebuilt from the current groups on next use.
		if (lUserChanged) {
			setUserChannelGroups(lUser);
		} else {
			aEditUserChannelGroups = null;
			aUserChannelGroupsObservable.notifyChanged();
		}
		// The current groups are announced in both cases, since the main groups may have changed.
		aCurrentChannelGroupsObservable.notifyChanged();
		// Watch items are refreshed last, after channels and groups are in place.
		WatchItemManager.refreshWatchItems(this);
	}
}
