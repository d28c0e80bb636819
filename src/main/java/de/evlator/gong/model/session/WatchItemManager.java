/*
 * Keeps the user's watch list in static state: a sorted array of broadcast items plus a map from
 * item id to remember minutes, both backed by one SharedPreferences file. It also keeps one alarm
 * registered for the earliest upcoming reminder. The mutating methods and getRememberType first
 * call initialize. On first use, initialize migrates the stored data to version 4, loads and
 * sanitizes it, and registers an observer on the session's watch item observable. Mutators change
 * the array and the map, persist them through save and fire that observable. The observer then
 * runs refreshWatchItems, which drops expired items, recomputes the alarm and starts or stops
 * WatchItemService.
 */
package de.evlator.gong.model.session;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.evlator.app.AlarmManagerCompat;
import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.app.AlarmReceiver;
import de.evlator.gong.app.WatchItemService;
import de.evlator.gong.base.R;
import de.evlator.gong.model.AbstractItemUpdate;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.ModificationResult;
import de.evlator.gong.model.RememberType;
import de.evlator.gong.model.WatchItemNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.SubBroadcastNG;
import de.evlator.io.FileManager;
import de.evlator.util.Helper;
import de.evlator.util.Log;
import de.evlator.util.LongSparseArray;
import de.evlator.util.LongSparseIntArray;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WatchItemManager {
	private static final String WATCHLIST_ALARM_ENABLED = "alarmsEnabled";
	private static final String WATCHLIST_ITEMS = "items";
	private static final String WATCHLIST_PREFERENCES = "watchlist";
	private static final String WATCHLIST_TIMES = "times";
	private static final String WATCHLIST_VERSION = "version";
	/**
	 * Stored data with a lower version is migrated by getWatchListPreferences; any other unknown
	 * version is wiped.
	 */
	private static final int WATCHLIST_VERSION_CURRENT = 4;
	private static boolean sAlarmEnabled;
	/**
	 * Alarm time, in the same remote-clock seconds as broadcast start times, of the alarm now
	 * registered; 0 means none is registered.
	 */
	private static int sRegisteredForRemoteTime;
	/**
	 * Hash of the JSON of the items behind the registered alarm, compared with the new hash to
	 * skip re-registering an identical alarm.
	 */
	private static int sRegisteredWhat;

	/**
	 * Read from a boolean resource during the first load and handed to every AlarmManagerCompat
	 * instance.
	 */
	private static boolean USE_ALARM_CLOCK = false;
	/**
	 * Item id to remember minutes. sanitize keeps its key set equal to the ids in sWatchItems, so
	 * an id missing here means the item is not on the list.
	 */
	private static final LongSparseIntArray sWatchItemTimes = new LongSparseIntArray();
	/**
	 * Kept sorted by the natural order of WatchItemNG and replaced, not edited, by the
	 * setWatchItem methods.
	 */
	private static WatchItemNG[] sWatchItems = WatchItemNG.EMPTY;
	/**
	 * Cleared once the stored list has been loaded; checked twice in initialize, outside and
	 * inside the class lock.
	 */
	private static boolean sNeedLoad = true;
	/**
	 * Stays true until a session is available to register the refresh observer on.
	 */
	private static boolean sNeedHook = true;

	/**
	 * Opens the watch list file and runs every needed migration step before anyone reads it.
	 */
	private static SharedPreferences getWatchListPreferences(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(WATCHLIST_PREFERENCES, 0);
		// A file with no version key is treated as version 1.
		int version = prefs.getInt(WATCHLIST_VERSION, 1);
		// older versions are migrated step by step
		switch (version) {
			// The cases fall through on purpose: a version 2 file runs convertV2ToV3 and then
			// convertV3ToV4, ending at version 4.
			case 1:
				convertV1ToV2(context, prefs);
			case 2:
				convertV2ToV3(context, prefs);
			case 3:
				convertV3ToV4(context, prefs);
			case 4:
				break;
			// Any other value, such as 0 or 5, clears the whole file and stamps it with the
			// current version.
			default:
				prefs.edit().clear().putInt(WATCHLIST_VERSION, WATCHLIST_VERSION_CURRENT).commit();
				break;
		}
		return prefs;
	}

	/**
	 * Merges the version 1 layout into one list: items in a "global" JSON object, and per-nick
	 * files "user_<nick>" that map item id strings to minutes.
	 */
	private static void convertV1ToV2(Context context, SharedPreferences prefs) {
		LongSparseArray<WatchItemNG> watchItems;
		boolean alarmEnabled = prefs.getBoolean(WATCHLIST_ALARM_ENABLED, false);
		// The editor's clear only takes effect at commit, so the reads through prefs below still
		// see the version 1 values.
		SharedPreferences.Editor edit = prefs.edit().clear();
		Map<String, SharedPreferences> userPrefsSPs = null;
		try {
			JSONObject global = new JSONObject(prefs.getString("global", "{}"));
			JSONArray registered = global.optJSONArray("registered");
			if (registered != null && registered.length() > 0) {
				int length = registered.length();
				for (int i = 0; i < length; i++) {
					String nick = registered.optString(i);
					// Blank nicks and nicks already collected are skipped, so each user file is
					// opened once.
					if (nick != null && (nick = nick.trim()).toLowerCase(Locale.GERMAN).length() > 0 && (userPrefsSPs == null || !userPrefsSPs.containsKey(nick))) {
						if (userPrefsSPs == null) {
							userPrefsSPs = new HashMap<>();
						}
						userPrefsSPs.put(nick, context.getSharedPreferences("user_" + nick, 0));
					}
				}
			}
			if (userPrefsSPs == null) {
				watchItems = null;
			} else {
				JSONArray oldItemArray = global.optJSONArray("items");
				LongSparseArray<WatchItemNG> watchItems2 = null;
				if (oldItemArray != null && oldItemArray.length() > 0) {
					for (int j = 0, len2 = oldItemArray.length(); j < len2; j++) {
						JSONObject oldItemObject = oldItemArray.optJSONObject(j);
						if (oldItemObject != null) {
							WatchItemNG oldItem = WatchItemNG.fromObjectNoThrow(oldItemObject, true);
							if (oldItem != null) {
								for (Map.Entry<String, SharedPreferences> entry : userPrefsSPs.entrySet()) {
									// An item is kept if any user remembers it. When several users
									// do, the last entry visited in HashMap order supplies the
									// minutes stored under the id key.
									RememberType remember = !entry.getValue().contains(Long.toString(oldItem.getId())) ? RememberType.DontRemember : RememberType.valueByMinutes(entry.getValue().getInt(Long.toString(oldItem.getId()), -1), RememberType.DontRemember);
									if (remember.remember()) {
										if (watchItems2 == null) {
											watchItems2 = new LongSparseArray<>();
										}
										watchItems2.put(oldItem.getId(), oldItem);
										edit.putInt(Long.toString(oldItem.getId()), remember.minutes());
									}
								}
							}
						}
					}
				}
				// The per-user files are emptied after their data has been merged.
				for (SharedPreferences userPrefs1 : userPrefsSPs.values()) {
					userPrefs1.edit().clear().commit();
				}
				userPrefsSPs.clear();
				watchItems = watchItems2;
			}
		} catch (JSONException e) {
			Log.e(WatchItemManager.class, e);
			watchItems = null;
		}
		if (watchItems != null && watchItems.size() > 0) {
			JSONArray items = new JSONArray();
			int len1 = watchItems.size();
			for (int j2 = 0; j2 < len1; j2++) {
				try {
					items.put(watchItems.valueAt(j2).toJSONObject());
				} catch (JSONException e2) {
					Log.e(WatchItemManager.class, e2);
				}
			}
			if (items.length() > 0) {
				edit.putString(WATCHLIST_ITEMS, items.toString());
			}
		}
		if (alarmEnabled) {
			edit.putBoolean(WATCHLIST_ALARM_ENABLED, true);
		}
		// The version is written in the same commit, so an interrupted migration reruns from
		// version 1.
		edit.putInt(WATCHLIST_VERSION, 2).commit();
	}

	/**
	 * Moves to the version 3 layout: items are stored as JSON arrays instead of objects, and the
	 * per-id minute keys become one flat "times" array.
	 */
	private static void convertV2ToV3(Context context, SharedPreferences prefs) {
		WatchItemNG[] items;
		JSONArray oldItems;
		LongSparseIntArray times = new LongSparseIntArray();
		try {
			oldItems = new JSONArray(prefs.getString(WATCHLIST_ITEMS, "[]"));
		} catch (JSONException e) {
			Log.e(WatchItemManager.class, e);
			oldItems = null;
		}
		if (oldItems == null || oldItems.length() <= 0) {
			items = WatchItemNG.EMPTY;
		} else {
			items = new WatchItemNG[oldItems.length()];
			int i = 0;
			// i counts the readable items and packs them to the front of items; unreadable entries
			// and their minute keys are dropped.
			for (int j = 0; j < items.length; j++) {
				JSONObject item = oldItems.optJSONObject(j);
				if (item != null) {
					items[i] = WatchItemNG.fromObjectNoThrow(item);
					if (items[i] != null) {
						long id = items[i].getId();
						String kid = Long.toString(id);
						if (prefs.contains(kid)) {
							times.put(id, prefs.getInt(kid, -1));
						}
						i++;
					}
				}
			}
			if (i == 0) {
				items = WatchItemNG.EMPTY;
			}
			// Trims the array to the packed count, for example 5 entries with 2 unreadable become
			// a 3-element array.
			if (i != items.length) {
				WatchItemNG[] tmp = new WatchItemNG[i];
				System.arraycopy(items, 0, tmp, 0, i);
				items = tmp;
			}
		}
		boolean alarmsEnabled = prefs.getBoolean(WATCHLIST_ALARM_ENABLED, false);
		// Clearing also removes the old per-id minute keys, since only the values read above are
		// written back.
		SharedPreferences.Editor editor = context.getSharedPreferences(WATCHLIST_PREFERENCES, 0).edit().clear();
		JSONArray newItems = new JSONArray();
		for (WatchItemNG item2 : items) {
			newItems.put(item2.toJSONArray());
		}
		if (newItems.length() > 0) {
			editor.putString(WATCHLIST_ITEMS, newItems.toString());
			// A fresh array is needed only when the items took the old one; otherwise it is still
			// empty and can hold the times.
			newItems = new JSONArray();
		}
		for (int j2 = 0; j2 < times.size(); j2++) {
			// Flat pairs: ids 7 and 9 with 15 and 0 minutes give [7,15,9,0].
			newItems.put(times.keyAt(j2)).put(times.valueAt(j2));
		}
		if (newItems.length() > 0) {
			editor.putString(WATCHLIST_TIMES, newItems.toString());
		}
		editor.putBoolean(WATCHLIST_ALARM_ENABLED, alarmsEnabled);
		editor.putInt(WATCHLIST_VERSION, 3).commit();
	}

	/**
	 * Re-reads every stored item array with fromArrayNoThrow and writes it back with toJSONArray,
	 * dropping entries that cannot be read. The times and the alarm flag are left as they are.
	 */
	private static void convertV3ToV4(Context context, SharedPreferences prefs) {
		WatchItemNG[] items;
		JSONArray oldItems;
		try {
			oldItems = new JSONArray(prefs.getString(WATCHLIST_ITEMS, "[]"));
		} catch (JSONException e) {
			Log.e(WatchItemManager.class, e);
			oldItems = null;
		}
		if (oldItems == null || oldItems.length() <= 0) {
			items = WatchItemNG.EMPTY;
		} else {
			items = new WatchItemNG[oldItems.length()];
			int i = 0;
			for (int j = 0; j < items.length; j++) {
				JSONArray item = oldItems.optJSONArray(j);
				if (item != null) {
					items[i] = WatchItemNG.fromArrayNoThrow(item);
					if (items[i] != null) {
						i++;
					}
				}
			}
			if (i == 0) {
				items = WatchItemNG.EMPTY;
			}
			if (i != items.length) {
				WatchItemNG[] tmp = new WatchItemNG[i];
				System.arraycopy(items, 0, tmp, 0, i);
				items = tmp;
			}
		}
		SharedPreferences.Editor editor = context.getSharedPreferences(WATCHLIST_PREFERENCES, 0).edit().remove(WATCHLIST_ITEMS);
		JSONArray newItems = new JSONArray();
		for (WatchItemNG item2 : items) {
			newItems.put(item2.toJSONArray());
		}
		if (newItems.length() > 0) {
			editor.putString(WATCHLIST_ITEMS, newItems.toString());
		}
		editor.putInt(WATCHLIST_VERSION, 4).commit();
	}

	public static synchronized void refreshWatchItems(@NonNull Context context) {
		refreshWatchItems(context, null);
	}

	public static synchronized void refreshWatchItems(@NonNull AbstractSession session) {
		refreshWatchItems(session.aContext, session);
	}

	/**
	 * Drops items whose end lies before the current remote day, then picks the earliest future
	 * reminder and keeps exactly one alarm registered for it. Depending on that outcome it starts
	 * or stops WatchItemService.
	 */
	static synchronized void refreshWatchItems(@NonNull Context context, @Nullable AbstractSession session) {
		LongSparseArray<WatchItemNG> watchItemsByAlarmTime;
		// Passes false so initialize does not call back into this method.
		initialize(context, session, false);
		if (context.getApplicationContext() != null) {
			context = context.getApplicationContext();
		}
		WatchItemNG[] watchItems = sWatchItems;
		LongSparseIntArray watchItemsTimes = sWatchItemTimes;
		int alarmTimeEarliest = -1;
		LongSparseArray<WatchItemNG> watchItemsByAlarmTime2 = null;
		// Seconds since the epoch; broadcast times are compared after mapping them to the remote
		// clock.
		int localTime = (int) (System.currentTimeMillis() / 1000);
		int remoteTime = BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote(localTime);
		// Kept so the chosen remote alarm time can be turned back into a local wall-clock time.
		int timeDeltaLocalToRemote = localTime - remoteTime;
		int remoteCurrentDay = BroadcastFactoryNG.alignRemoteDay(remoteTime);
		boolean sessionSaved = false;
		boolean alarmEnabled = sAlarmEnabled;
		for (WatchItemNG watchItem : watchItems) {
			// Only the time entry is deleted here; the save below runs sanitize, which then drops
			// the item itself.
			if (watchItem.getEndTime() < remoteCurrentDay) {
				watchItemsTimes.delete(watchItem.getId());
				sessionSaved = true;
			} else if (watchItem.getStartTime() >= remoteTime) {
				// An id without a time entry yields -2, which valueByMinutes resolves with
				// DontRemember as the fallback.
				RememberType rt = RememberType.valueByMinutes(watchItemsTimes.get(watchItem.getId(), -2), RememberType.DontRemember);
				if (rt.remember() && rt.alert()) {
					int alarmTime = watchItem.getStartTime() - (rt.minutes() * 60);
					// Collects every item sharing the earliest future alarm time. With alarms at
					// 1000, 900 and 900, the first creates the map, the second clears it and sets
					// 900, and the third is added beside it. Alarm times already past are skipped
					// even if the broadcast lies ahead.
					if (alarmTime > remoteTime && (alarmTime <= alarmTimeEarliest || watchItemsByAlarmTime2 == null)) {
						if (alarmTimeEarliest != alarmTime && watchItemsByAlarmTime2 != null) {
							watchItemsByAlarmTime2.clear();
						}
						alarmTimeEarliest = alarmTime;
						if (watchItemsByAlarmTime2 == null) {
							watchItemsByAlarmTime = new LongSparseArray<>();
						} else {
							watchItemsByAlarmTime = watchItemsByAlarmTime2;
						}
						watchItemsByAlarmTime.put(watchItem.getId(), watchItem);
						watchItemsByAlarmTime2 = watchItemsByAlarmTime;
					}
				}
			}
		}
		// The notification re-enters this method through the observer. That pass finds no expired
		// items, because save has already replaced sWatchItems with the sanitized array.
		if (sessionSaved) {
			save(context, false, true, true);
			if (session == null) {
				session = AbstractApplication.getSession(context);
			}
			if (session != null) {
				session.aUserWatchItemsObservable.notifyChanged();
			}
		}
		AlarmManagerCompat.IAlarmManagerCompat alarmManager = null;
		// An alarm is needed only when alarms are enabled and at least one alerting item has a
		// future alarm time.
		if (alarmTimeEarliest > remoteTime && watchItemsByAlarmTime2 != null && watchItemsByAlarmTime2.size() > 0 && alarmEnabled) {
			String[] watchItemsByAlarmTimeJSON = new String[watchItemsByAlarmTime2.size()];
			for (int j = 0; j < watchItemsByAlarmTime2.size(); j++) {
				watchItemsByAlarmTimeJSON[j] = watchItemsByAlarmTime2.valueAt(j).toJSONArray().toString();
			}
			// Fingerprint of the exact set of items, so a change of items at an unchanged time
			// still re-registers the alarm.
			int what = Arrays.hashCode(watchItemsByAlarmTimeJSON);
			if (sRegisteredForRemoteTime != alarmTimeEarliest || sRegisteredWhat != what) {
				Intent intent = new Intent(context, AlarmReceiver.class);
				if (sRegisteredForRemoteTime > 0) {
					// An Intent without extras matches the registered one, because PendingIntent
					// matching ignores extras. This lets the old alarm be cancelled.
					PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
					if (alarmIntent != null) {
						if (alarmManager == null) {
							alarmManager = AlarmManagerCompat.newInstance(context, USE_ALARM_CLOCK);
						}
						try {
							alarmManager.cancel(alarmIntent);
						} catch (Throwable t) {
							Log.e(WatchItemManager.class, t);
						}
					}
					sRegisteredForRemoteTime = 0;
				}
				intent.putExtra("items", watchItemsByAlarmTimeJSON);
				// FLAG_CANCEL_CURRENT drops any earlier PendingIntent so the new "items" extra is
				// the one delivered.
				PendingIntent alarmIntent2 = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				PendingIntent operation = PendingIntent.getActivity(context, -1, AlarmReceiver.createDetailIntent(context, null), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				if (alarmIntent2 != null) {
					if (alarmManager == null) {
						alarmManager = AlarmManagerCompat.newInstance(context, USE_ALARM_CLOCK);
					}
					// Remote seconds plus the local-minus-remote offset, then milliseconds. For
					// example, 72000 with an offset of 3600 gives 75,600,000.
					long alarmTimeAsLocalTime = (alarmTimeEarliest + timeDeltaLocalToRemote) * 1000L;
					try {
						alarmManager.set(0, alarmTimeAsLocalTime, alarmIntent2, operation);
						// Recorded only after set succeeds, so a failed registration is retried on
						// the next refresh.
						sRegisteredForRemoteTime = alarmTimeEarliest;
						sRegisteredWhat = what;
					} catch (Throwable t2) {
						Log.e(WatchItemManager.class, t2);
					}
				}
			}
		} else if (sRegisteredForRemoteTime > 0) {
			Intent intent2 = new Intent(context, AlarmReceiver.class);
			PendingIntent alarmIntent3 = PendingIntent.getBroadcast(context, 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			if (alarmIntent3 != null) {
				if (alarmManager == null) {
					alarmManager = AlarmManagerCompat.newInstance(context, USE_ALARM_CLOCK);
				}
				alarmManager.cancel(alarmIntent3);
			}
			sRegisteredForRemoteTime = 0;
		}
		// The service runs exactly while an alarm is registered.
		if (sRegisteredForRemoteTime > 0) {
			// From Android 8 on a start while the app is in the background (an alarm, a time
			// change) is refused; the alarm stays registered all the same.
			try {
				context.startService(new Intent(context, WatchItemService.class));
			} catch (IllegalStateException e) {
				Log.w(WatchItemManager.class, "service not started: " + e.getMessage());
			}
		} else {
			context.stopService(new Intent(context, WatchItemService.class));
		}
	}

	public static synchronized boolean isAlarmEnabled(@NonNull Context context) {
		initialize(context, null);
		return sAlarmEnabled;
	}

	/**
	 * Only the flag is saved; the refresh that follows registers or cancels the alarm to match it.
	 */
	public static synchronized void setAlarmEnabled(@NonNull Context context, boolean enable) {
		initialize(context, null);
		if (sAlarmEnabled != enable) {
			sAlarmEnabled = enable;
			save(context, true, false, false);
			refreshWatchItems(context);
		}
	}

	static void initialize(@NonNull Context context, @Nullable AbstractSession session) {
		initialize(context, session, true);
	}

	/**
	 * Loads the stored list once per process and registers the refresh observer once a session
	 * exists. When refreshWatchItems is true and this call did the load, it refreshes afterwards.
	 */
	private static void initialize(@NonNull Context context, @Nullable AbstractSession session, boolean refreshWatchItems) {
		if (context.getApplicationContext() != null) {
			context = context.getApplicationContext();
		}
		boolean refresh = false;
		if (sNeedLoad) {
			synchronized (WatchItemManager.class) {
				if (sNeedLoad) {
					SharedPreferences prefs = getWatchListPreferences(context);
					JSONArray array = null;
					try {
						array = new JSONArray(prefs.getString(WATCHLIST_ITEMS, "[]"));
					} catch (JSONException e) {
						Log.e(WatchItemManager.class, e);
					}
					WatchItemNG[] tmp = WatchItemNG.EMPTY;
					// Unreadable entries are skipped and the readable ones packed to the front, as
					// in the migrations.
					if (array != null && array.length() > 0) {
						tmp = new WatchItemNG[array.length()];
						int i = 0;
						for (int j = 0; j < tmp.length; j++) {
							JSONArray obj = array.optJSONArray(j);
							if (obj != null) {
								tmp[i] = WatchItemNG.fromJSONArrayNoThrow(obj);
								if (tmp[i] != null) {
									i++;
								}
							}
						}
						if (i == 0) {
							tmp = WatchItemNG.EMPTY;
						} else {
							// Only the filled prefix is sorted, because the tail may still hold
							// nulls.
							Arrays.sort(tmp, 0, i);
						}
						if (i != tmp.length) {
							WatchItemNG[] tmp2 = new WatchItemNG[i];
							System.arraycopy(tmp, 0, tmp2, 0, i);
							tmp = tmp2;
						}
					}
					JSONArray itemTimes = null;
					try {
						itemTimes = new JSONArray(prefs.getString(WATCHLIST_TIMES, "[]"));
					} catch (JSONException e3) {
						Log.e(WatchItemManager.class, e3);
					}
					LongSparseIntArray times = sWatchItemTimes;
					times.clear();
					if (itemTimes != null && itemTimes.length() > 0) {
						// stored as flat pairs of item id and remember minutes
						try {
							// len is one less than the length, so a trailing unpaired element is
							// ignored. [7,15,9,0] puts 7→15 and 9→0, then stops at index 4.
							int len = itemTimes.length() - 1;
							int index = 0;
							while (index < len) {
								int valueIndex = index + 1;
								int nextIndex = valueIndex + 1;
								times.put(itemTimes.getLong(index), itemTimes.getInt(valueIndex));
								index = nextIndex;
							}
						} catch (JSONException e2) {
							Log.e(WatchItemManager.class, e2);
							int rt = RememberType.RememberWithoutNotificaton.minutes();
							times.clear();
							for (WatchItemNG item : tmp) {
								times.put(item.getId(), rt);
							}
						}
					}
					// Drops items without a time entry, duplicate ids and times without an item
					// before the list becomes visible.
					sWatchItems = sanitize(tmp, times);
					refresh = true;
					sAlarmEnabled = prefs.getBoolean(WATCHLIST_ALARM_ENABLED, false);
					try {
						USE_ALARM_CLOCK = context.getResources().getBoolean(R.bool.useAlarmClockForRememberNotification);
					} catch (Throwable th) {
					}
					// Cancels any alarm left behind by an earlier process.
					// sRegisteredForRemoteTime is still 0 here, so the next refresh registers a
					// fresh one.
					try {
						Intent intent = new Intent(context, AlarmReceiver.class);
						PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
						if (alarmIntent != null) {
							AlarmManagerCompat.newInstance(context, USE_ALARM_CLOCK).cancel(alarmIntent);
						}
					} catch (Throwable th2) {
					}
					sNeedLoad = false;
				}
			}
		}
		if (sNeedHook) {
			synchronized (WatchItemManager.class) {
				if (sNeedHook) {
					if (session == null) {
						session = AbstractApplication.getSession(context);
					}
					// Without a session, sNeedHook stays true and the hook is tried again on a
					// later call.
					if (session != null) {
						final AbstractSession finalSession = session;
						session.aUserWatchItemsObservable.registerObserver(new DataSetObserver() {
							@Override
							public void onChanged() {
								WatchItemManager.refreshWatchItems(finalSession.aContext, finalSession);
							}
						});
						sNeedHook = false;
					}
				}
			}
		}
		if (refresh && refreshWatchItems) {
			refreshWatchItems(context, session);
		}
	}

	/**
	 * Makes items and times agree. Items whose id has no time are dropped, and of duplicate ids
	 * only the first is kept. These removals shift entries inside the given array itself. Times
	 * with no matching item are removed afterwards. For ids [5,7,5,9] with times {5,7}, the second
	 * 5 and then 9 are shifted out, leaving [5,7].
	 */
	private static synchronized WatchItemNG[] sanitize(WatchItemNG[] items, LongSparseIntArray times) {
		// If either side is empty, the other is emptied too.
		if (items.length == 0 || times.size() == 0) {
			if (items.length == 0 && times.size() != 0) {
				times.clear();
			}
			if (times.size() == 0 && items.length != 0) {
				items = WatchItemNG.EMPTY;
			}
		}
		int len = items.length;
		int j = 0;
		while (j < len) {
			// Shifting left and stepping j back means the element moved into slot j is checked
			// next.
			if (times.indexOfKey(items[j].getId()) < 0) {
				System.arraycopy(items, j + 1, items, j, (len - j) - 1);
				j--;
				len--;
			} else {
				// Compares with every kept element before j; a match marks j as a duplicate.
				int k = 0;
				while (true) {
					if (k >= j) {
						break;
					} else if (items[j].getId() != items[k].getId()) {
						k++;
					} else {
						System.arraycopy(items, j + 1, items, j, (len - j) - 1);
						j--;
						len--;
						break;
					}
				}
			}
			j++;
		}
		// A shorter result is always a new array, which is what save uses to notice that items
		// were dropped.
		if (len != items.length) {
			if (len > 0) {
				WatchItemNG[] tmp = new WatchItemNG[len];
				System.arraycopy(items, 0, tmp, 0, len);
				items = tmp;
			} else {
				items = WatchItemNG.EMPTY;
			}
		}
		if (items.length != times.size()) {
			int k2 = 0;
			int len2 = times.size();
			// Stops as soon as the counts match, because every remaining time must then belong to
			// an item.
			while (k2 < len2 && len2 > items.length) {
				long id = times.keyAt(k2);
				int k3 = 0;
				while (true) {
					if (k3 >= items.length) {
						times.removeAt(k2);
						k2--;
						len2--;
						break;
					} else if (items[k3].getId() == id) {
						break;
					} else {
						k3++;
					}
				}
				k2++;
			}
		}
		return items;
	}

	/**
	 * Writes only the requested parts. Items and times are sanitized together first, and either
	 * part is also written if sanitizing changed it.
	 */
	private static synchronized void save(@NonNull Context context, boolean saveGlobalProperties, boolean saveItems, boolean saveTimes) {
		if (saveGlobalProperties || saveItems || saveTimes) {
			SharedPreferences.Editor edit = getWatchListPreferences(context).edit();
			if (saveGlobalProperties) {
				edit.putBoolean(WATCHLIST_ALARM_ENABLED, sAlarmEnabled);
			}
			if (saveItems || saveTimes) {
				WatchItemNG[] oldItems = sWatchItems;
				int oldTimesSize = sWatchItemTimes.size();
				WatchItemNG[] tmp = sanitize(sWatchItems, sWatchItemTimes);
				// A different array back from sanitize means items were dropped and must be
				// stored.
				if (saveItems || tmp != oldItems) {
					saveItems = true;
				}
				if (saveTimes || oldTimesSize != sWatchItemTimes.size()) {
					saveTimes = true;
				}
				if (saveItems) {
					sWatchItems = tmp;
					JSONArray items = new JSONArray();
					for (WatchItemNG item : sWatchItems) {
						items.put(item.toJSONArray());
					}
					edit.putString(WATCHLIST_ITEMS, items.toString());
				}
				if (saveTimes) {
					JSONArray itemTimes = new JSONArray();
					LongSparseIntArray times = sWatchItemTimes;
					int len = times.size();
					for (int i = 0; i < len; i++) {
						itemTimes.put(times.keyAt(i)).put(times.valueAt(i));
					}
					edit.putString(WATCHLIST_TIMES, itemTimes.toString());
				}
			}
			// commit writes synchronously, so the file is current when this returns.
			edit.commit();
		}
	}

	/**
	 * Adds, re-times or removes the given broadcasts in one pass and saves once. The result ranks
	 * Failure over LimitReached over Added over Changed over Nothing, so it reports the worst
	 * outcome seen.
	 */
	public static synchronized ModificationResult setWatchItemArray(AbstractSession session, SubBroadcastNG[] earlierBroadcasts, RememberType rememberTypeToSet) {
		ModificationResult ret;
		initialize(session.aContext, session);
		ModificationResult ret2 = ModificationResult.Nothing;
		if (earlierBroadcasts != null) {
			WatchItemNG[] items = sWatchItems;
			LongSparseIntArray times = sWatchItemTimes;
			ArrayList<WatchItemNG> added = null;
			// Removal touches only the times; the save below sanitizes away the items that lost
			// their entry.
			if (!rememberTypeToSet.remember()) {
				int length = earlierBroadcasts.length;
				int i = 0;
				ModificationResult ret3 = ret2;
				while (i < length) {
					int index = times.indexOfKey(earlierBroadcasts[i].id);
					if (index < 0) {
						ret = ret3;
					} else {
						times.removeAt(index);
						ret = ModificationResult.Removed;
					}
					i++;
					ret3 = ret;
				}
				ret2 = ret3;
			} else {
				// A duplicate broadcast in the input finds the entry just added and only re-sets
				// the same minutes.
				int minutes = rememberTypeToSet.minutes();
				for (SubBroadcastNG broadcast : earlierBroadcasts) {
					int index2 = times.indexOfKey(broadcast.id);
					if (index2 >= 0) {
						int oldMinutes = times.putValueAt(index2, minutes);
						if (oldMinutes != minutes && ret2 == ModificationResult.Nothing) {
							ret2 = ModificationResult.Changed;
						}
					} else if (times.size() >= session.aWatchItemLimit) {
						if (ret2 != ModificationResult.Failure) {
							ret2 = ModificationResult.LimitReached;
						}
					} else {
						// An item needs its channel's name; an unknown channel makes the whole
						// result Failure.
						Channel channel = session.getChannelById(broadcast.channelId);
						if (channel != null) {
							if (added == null) {
								added = new ArrayList<>();
							}
							added.add(new WatchItemNG(broadcast.id, broadcast.time, broadcast.duration, broadcast.episodeTitle, broadcast.channelId, channel.getName()));
							times.put(broadcast.id, minutes);
							if (ret2 != ModificationResult.Failure && ret2 != ModificationResult.LimitReached) {
								ret2 = ModificationResult.Added;
							}
						} else {
							ret2 = ModificationResult.Failure;
						}
					}
				}
				if (added != null) {
					// The new items fill the front of an array sized for both, the existing items
					// are copied behind them, and the whole array is sorted.
					WatchItemNG[] h = added.toArray(new WatchItemNG[added.size() + items.length]);
					System.arraycopy(items, 0, h, added.size(), items.length);
					Arrays.sort(h);
					sWatchItems = h;
				}
			}
			// After a removal, added is null, so saveItems is false; save still stores the items
			// because sanitize shrinks the array.
			if (ret2 != ModificationResult.Nothing) {
				save(session.aContext, false, added != null, true);
				session.aUserWatchItemsObservable.notifyChanged();
			}
		} else {
			ret2 = ModificationResult.Failure;
		}
		return ret2;
	}

	/**
	 * Works only on ids already on the list: it removes them or changes their minutes, and never
	 * adds, since an id alone cannot build an item.
	 */
	public static synchronized ModificationResult setWatchItemArray(@NonNull AbstractSession session, long[] broadcastIds, @NonNull RememberType rememberTypeToSet) {
		ModificationResult ret;
		initialize(session.aContext, session);
		ModificationResult ret2 = ModificationResult.Nothing;
		if (broadcastIds != null) {
			LongSparseIntArray times = sWatchItemTimes;
			if (!rememberTypeToSet.remember()) {
				int length = broadcastIds.length;
				int i = 0;
				ModificationResult ret3 = ret2;
				while (i < length) {
					int index = times.indexOfKey(broadcastIds[i]);
					if (index < 0) {
						ret = ret3;
					} else {
						times.removeAt(index);
						ret = ModificationResult.Removed;
					}
					i++;
					ret3 = ret;
				}
				ret2 = ret3;
			} else {
				int minutes = rememberTypeToSet.minutes();
				int length2 = broadcastIds.length;
				for (int i2 = 0; i2 < length2; i2++) {
					int index2 = times.indexOfKey(broadcastIds[i2]);
					if (index2 >= 0) {
						int oldMinutes = times.putValueAt(index2, minutes);
						if (oldMinutes != minutes) {
							ret2 = ModificationResult.Changed;
						}
					}
				}
			}
			if (ret2 != ModificationResult.Nothing) {
				save(session.aContext, false, false, true);
				session.aUserWatchItemsObservable.notifyChanged();
			}
		} else {
			ret2 = ModificationResult.Failure;
		}
		return ret2;
	}

	/**
	 * Removes or re-times an item already on the list. An id not on the list yields Failure for a
	 * remember type, because no broadcast data is available to build it.
	 */
	public static synchronized ModificationResult setWatchItem(AbstractSession session, long broadcastId, RememberType rememberType) {
		ModificationResult ret;
		initialize(session.aContext, session);
		WatchItemNG[] items = sWatchItems;
		WatchItemNG current = WatchItemNG.findItem(broadcastId, items);
		if (current != null) {
			// A listed item without a time entry counts as RememberWithoutNotificaton.
			RememberType currentRememberType = RememberType.valueByMinutes(sWatchItemTimes.get(current.getId(), -2), RememberType.RememberWithoutNotificaton);
			if (currentRememberType == rememberType) {
				ret = ModificationResult.Nothing;
			} else if (!rememberType.remember()) {
				// Builds a copy without the found position, so the remaining order stays sorted.
				int index = WatchItemNG.findItemPosition(broadcastId, items);
				WatchItemNG[] h = new WatchItemNG[items.length - 1];
				if (index > 0) {
					System.arraycopy(items, 0, h, 0, index);
				}
				if (index < h.length) {
					System.arraycopy(items, index + 1, h, index, (items.length - index) - 1);
				}
				sWatchItems = h;
				sWatchItemTimes.delete(broadcastId);
				save(session.aContext, false, true, true);
				session.aUserWatchItemsObservable.notifyChanged();
				ret = ModificationResult.Removed;
			} else {
				sWatchItemTimes.put(broadcastId, rememberType.minutes());
				save(session.aContext, false, false, true);
				session.aUserWatchItemsObservable.notifyChanged();
				ret = ModificationResult.Changed;
			}
		} else if (!rememberType.remember()) {
			ret = ModificationResult.Nothing;
		} else {
			ret = ModificationResult.Failure;
		}
		return ret;
	}

	public static synchronized ModificationResult setWatchItem(@NonNull AbstractSession session, @NonNull BroadcastNG broadcast, RememberType rememberType) {
		return setWatchItem(session, broadcast.id, broadcast.channelId, broadcast.time, broadcast.getDuration(), broadcast.getCleanTitle(), rememberType, Helper.selectNotEmpty(broadcast.imageDetail, broadcast.image));
	}

	public static synchronized ModificationResult setWatchItem(@NonNull AbstractSession session, long broadcastId, short channelId, int startTime, int duration, String title, RememberType rememberType) {
		return setWatchItem(session, broadcastId, channelId, startTime, duration, title, rememberType, null);
	}

	/**
	 * Same as the id-only overload for listed items, but can also add a new item from the given
	 * broadcast fields, subject to the session's limit and a known channel.
	 */
	public static synchronized ModificationResult setWatchItem(@NonNull AbstractSession session, long broadcastId, short channelId, int startTime, int duration, String title, RememberType rememberType, String bigPictureUrl) {
		ModificationResult ret;
		initialize(session.aContext, session);
		WatchItemNG[] items = sWatchItems;
		WatchItemNG current = WatchItemNG.findItem(broadcastId, items);
		if (current != null) {
			RememberType currentRememberType = RememberType.valueByMinutes(sWatchItemTimes.get(broadcastId, -2), RememberType.RememberWithoutNotificaton);
			if (currentRememberType == rememberType) {
				ret = ModificationResult.Nothing;
			} else if (!rememberType.remember()) {
				int index = WatchItemNG.findItemPosition(broadcastId, items);
				WatchItemNG[] h = new WatchItemNG[items.length - 1];
				if (index > 0) {
					System.arraycopy(items, 0, h, 0, index);
				}
				if (index < h.length) {
					System.arraycopy(items, index + 1, h, index, (items.length - index) - 1);
				}
				sWatchItems = h;
				sWatchItemTimes.delete(broadcastId);
				save(session.aContext, false, true, true);
				session.aUserWatchItemsObservable.notifyChanged();
				ret = ModificationResult.Removed;
			} else {
				sWatchItemTimes.put(broadcastId, rememberType.minutes());
				save(session.aContext, false, false, true);
				session.aUserWatchItemsObservable.notifyChanged();
				ret = ModificationResult.Changed;
			}
		} else if (!rememberType.remember()) {
			ret = ModificationResult.Nothing;
		} else {
			Channel channel = session.getChannelById(channelId);
			if (channel != null) {
				// Here the limit is checked against the item count.
				if (items.length >= session.aWatchItemLimit) {
					ret = ModificationResult.LimitReached;
				} else {
					// Without a picture URL, the channel's large image, or else its normal image,
					// is used.
					if (bigPictureUrl == null || bigPictureUrl.length() == 0) {
						bigPictureUrl = Helper.selectNotEmpty(channel.getImageLargeFileName(), channel.getImageFileName());
					}
					WatchItemNG item = new WatchItemNG(broadcastId, startTime, duration, title, channelId, channel.getName(), bigPictureUrl);
					WatchItemNG[] h2 = new WatchItemNG[items.length + 1];
					if (items.length > 0) {
						System.arraycopy(items, 0, h2, 0, items.length);
					}
					h2[items.length] = item;
					// Appends and re-sorts to keep sWatchItems in natural order.
					Arrays.sort(h2);
					sWatchItems = h2;
					sWatchItemTimes.put(broadcastId, rememberType.minutes());
					save(session.aContext, false, true, true);
					session.aUserWatchItemsObservable.notifyChanged();
					ret = ModificationResult.Added;
				}
			} else {
				ret = ModificationResult.Failure;
			}
		}
		return ret;
	}

	/**
	 * Replaces the list with newItems. Where an id already exists, the old instance is updated and
	 * put into newItems in place of the new one. The method saves, but neither notifies nor
	 * refreshes alarms.
	 */
	static synchronized AbstractItemUpdate updateWatchItems(@NonNull AbstractSession session, WatchItemNG[] newItems) {
		AbstractItemUpdate ret;
		if (newItems == null) {
			ret = AbstractItemUpdate.FAILED;
		} else {
			initialize(session.aContext, session, false);
			WatchItemNG[] oldItems = sWatchItems;
			LongSparseIntArray times = sWatchItemTimes;
			// A count change alone already means UPDATE; otherwise the loop decides.
			ret = newItems.length != oldItems.length ? AbstractItemUpdate.UPDATE : AbstractItemUpdate.SAME;
			for (int i = 0; i < newItems.length; i++) {
				WatchItemNG oldItem = WatchItemNG.findItem(newItems[i].getId(), oldItems);
				if (oldItem != null) {
					if (oldItem.update(newItems[i]) == AbstractItemUpdate.UPDATE) {
						ret = AbstractItemUpdate.UPDATE;
					}
					newItems[i] = oldItem;
				} else {
					ret = AbstractItemUpdate.UPDATE;
				}
				// Items without a time entry get RememberWithoutNotificaton, which also counts as
				// an update.
				if (times.indexOfKey(newItems[i].getId()) < 0) {
					times.put(newItems[i].getId(), RememberType.RememberWithoutNotificaton.minutes());
					ret = AbstractItemUpdate.UPDATE;
				}
			}
			// Sorts the caller's array in place even when the result is SAME.
			Arrays.sort(newItems);
			if (ret == AbstractItemUpdate.UPDATE) {
				if (newItems.length > 0) {
					int i2 = 0;
					// Drops times whose id is not in the new list, stepping back after each
					// removal so no entry is skipped.
					for (int len = times.size(); i2 < len; i2++) {
						if (WatchItemNG.findItemPosition(times.keyAt(i2), newItems) < 0) {
							times.removeAt(i2);
							i2--;
							len--;
						}
					}
				} else {
					times.clear();
				}
				sWatchItems = newItems;
				save(session.aContext, false, true, true);
			}
		}
		return ret;
	}

	public static synchronized void clearAlertRememberType(@NonNull Context context, long... watchItemIds) {
		clearAlertRememberType(context, null, watchItemIds);
	}

	public static synchronized void clearAlertRememberType(@NonNull AbstractSession session, long... watchItemIds) {
		clearAlertRememberType(session.aContext, session, watchItemIds);
	}

	/**
	 * Turns the given items' remember type into RememberWithoutNotificaton, which keeps them
	 * listed without an alert. Unknown ids are ignored. The notification lets the observer
	 * recompute the alarm.
	 */
	private static synchronized void clearAlertRememberType(@NonNull Context context, @Nullable AbstractSession session, long[] watchItemIds) {
		if (context.getApplicationContext() != null) {
			context = context.getApplicationContext();
		}
		initialize(context, session, false);
		boolean saveTimes = false;
		LongSparseIntArray times = sWatchItemTimes;
		int minutes = RememberType.RememberWithoutNotificaton.minutes();
		for (long watchItemId : watchItemIds) {
			int index2 = times.indexOfKey(watchItemId);
			if (index2 >= 0 && times.valueAt(index2) != minutes) {
				times.putValueAt(index2, minutes);
				saveTimes = true;
			}
		}
		if (saveTimes) {
			save(context, false, false, true);
			if (session == null) {
				session = AbstractApplication.getSession(context);
			}
			if (session != null) {
				session.aUserWatchItemsObservable.notifyChanged();
			}
		}
	}

	/**
	 * An id not on the list yields -2, which valueByMinutes resolves with the caller's fallback.
	 */
	public static synchronized RememberType getRememberType(Context context, long broadcastId, RememberType ifNotContainedType) {
		initialize(context, null);
		return RememberType.valueByMinutes(sWatchItemTimes.get(broadcastId, -2), ifNotContainedType);
	}

	/**
	 * Returns the shared array itself without loading; before the first initialize it is
	 * WatchItemNG.EMPTY.
	 */
	@NonNull
	public static WatchItemNG[] getWatchItems() {
		return sWatchItems;
	}

	public static int getWatchItemCount() {
		return sWatchItems.length;
	}

	/**
	 * Null gives false and an empty array gives true. Asking for more ids than are listed fails at
	 * once.
	 */
	public static synchronized boolean hasAll(long[] broadcastIds) {
		boolean result = false;
		if (broadcastIds != null) {
			LongSparseIntArray times = sWatchItemTimes;
			if (broadcastIds.length > 0) {
				if (broadcastIds.length > times.size()) {
					return false;
				}
				for (long id : broadcastIds) {
					if (times.indexOfKey(id) < 0) {
						return false;
					}
				}
			}
			result = true;
		}
		return result;
	}

	/**
	 * Null, an empty array or an empty list all give false.
	 */
	public static synchronized boolean hasAny(long[] broadcastIds) {
		boolean result = false;
		if (broadcastIds != null) {
			LongSparseIntArray times = sWatchItemTimes;
			if (broadcastIds.length > 0) {
				if (times.size() > 0) {
					for (long id : broadcastIds) {
						if (times.indexOfKey(id) >= 0) {
							result = true;
							break;
						}
					}
				}
			}
		}
		return result;
	}

	public static synchronized boolean has(long broadcastId) {
		return sWatchItemTimes.indexOfKey(broadcastId) >= 0;
	}

	/**
	 * Unlisted ids fall back to DontRemember; true only for a type whose alert() is true.
	 */
	public static synchronized boolean hasAlert(long broadcastId) {
		return RememberType.valueByMinutes(sWatchItemTimes.get(broadcastId, -2), RememberType.DontRemember).alert();
	}

	/**
	 * Maps a listed item's picture URL to a file in a "bigPicture" directory beside the
	 * FileManager root.
	 */
	@Nullable
	public static File getBigPictureFileFromWatchItem(long broadcastId) {
		File file = null;
		if (has(broadcastId)) {
			WatchItemNG watchItem = WatchItemNG.findItem(broadcastId, sWatchItems);
			if (watchItem == null) {
				return null;
			}
			String url = watchItem.getBigPictureUrl() != null && watchItem.getBigPictureUrl().length() > 0 ? watchItem.getBigPictureUrl() : null;
			if (url == null) {
				return null;
			}
			// Uses the text after the last slash, so "a/b/pic.jpg" gives "pic.jpg" and a URL
			// ending in a slash yields null.
			String filename = url.substring(url.lastIndexOf("/") + 1);
			if (filename.length() == 0) {
				return null;
			}
			try {
				file = new File(new File(FileManager.getInstance().getRoot().getParentFile(), "bigPicture"), filename);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			if (file == null) {
				return null;
			}
			return file;
		}
		return null;
	}
}
