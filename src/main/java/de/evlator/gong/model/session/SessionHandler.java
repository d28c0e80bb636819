/*
 * Connects the UI's account and watch-list actions to the server. Server requests run one at a
 * time on a single background thread, and every listener callback and most session writes are
 * posted back to the main looper. Watch-list changes are made on the device through
 * WatchItemManager first. They are sent to the server afterwards, and only when a session exists
 * and something changed. Login has two phases: when the server's channels differ from the
 * device's, the listener gets an opaque decision object, which must come back through
 * loginDecision or logout. Every JSON account reply passes through account(), which turns a false
 * state into an exception, and message() turns that exception into the text for the failure
 * callback.
 */
package de.evlator.gong.model.session;

import android.os.Handler;
import android.os.Looper;

import de.evlator.gong.model.ModificationResult;
import de.evlator.gong.model.RememberType;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.SubBroadcastNG;
import de.evlator.util.Log;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the session's server actions (watch list, account) one after the other on a background
 * thread; every listener is called on the main thread.
 * <p>
 * The watch list is kept on the device ({@link WatchItemManager}); when the user is logged in,
 * changes are also sent to the server.
 */
public class SessionHandler {

	/** app data older than this is loaded again (deep links check it) */
	private static final long APP_DATA_MAX_AGE = 6 * 60 * 60 * 1000L;

	/**
	 * The session supplies credentials, channels, the watch-list limit and the app data age, and
	 * it is read from both the worker and the main thread.
	 */
	private final AbstractSession aSession;
	/**
	 * Bound to the main looper, so everything given to post() runs on the UI thread in the order
	 * it was posted.
	 */
	private final Handler aMain = new Handler(Looper.getMainLooper());
	/**
	 * A single-thread executor runs the queued tasks strictly in submission order, so a watch-list
	 * sync queued before a logout reaches the server first. The thread is marked daemon so it does
	 * not keep the JVM alive on its own.
	 */
	private final ExecutorService aWorker = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable pRunnable) {
			final Thread lThread = new Thread(pRunnable, "SessionHandler");
			lThread.setDaemon(true);
			return lThread;
		}
	});

	public SessionHandler(AbstractSession pSession) {
		aSession = pSession;
	}

	// ========================= listeners ========================

	public interface WatchItemListener {
		void onWatchItemSuccess(String pMessage, ModificationResult pResult);

		void onWatchItemFailure(String pMessage, ModificationResult pResult);
	}

	public interface LogoutListener {
		void onLogoutSuccess(String pMessage);

		void onLogoutFailure(String pMessage);
	}

	public interface LoginInteractionListener extends LogoutListener {
		void onLoginSuccess(String pMessage);

		void onLoginFailure(String pMessage);

		/**
		 * The settings on the device and on the server differ: answer with
		 * {@link SessionHandler#loginDecision(Object, int)} (0 keep the device's, 1 take the
		 * server's, -1 abort) or {@link SessionHandler#logout(LogoutListener, Object)}.
		 */
		void onLoginDecision(Object pDecision);
	}

	public interface RegisterListener {
		void onRegisterSuccess(String pMessage);

		void onRegisterFailure(String pMessage);
	}

	public interface RedeemCouponListener {
		void onRedeemCouponSuccess(String pMessage);

		void onRedeemCouponFailure(String pMessage);
	}

	public interface PreselectionListener {
		void onPreselectionSuccess(String pMessage);

		void onPreselectionFailure(String pMessage);
	}

	public interface SubscriberCheckListener {
		void onSubscriberCheckSuccess(String pMessage);

		void onSubscriberCheckFailure(String pMessage);
	}

	public interface SubscriberConfirmListener {
		void onSubscriberConfirmSuccess(String pMessage);

		void onSubscriberConfirmFailure(String pMessage);
	}

	public interface SaveSettingsListener {
		void onSaveSettingsSuccess(String pMessage);

		void onSaveSettingsFailure(String pMessage);
	}

	// ========================= helpers ==========================

	private void post(Runnable pRunnable) {
		// Handler.post queues the task at the end of the main queue, so callbacks run after the
		// work the main thread is currently doing.
		aMain.post(pRunnable);
	}

	/**
	 * Sends an account request and returns the answer; a state false answer throws with its msg.
	 */
	private JSONObject account(String pUri, JSONObject pData) throws AbstractSession.RequestException, JSONException {
		// A reply that is not valid JSON throws JSONException here, which message() maps to the
		// fixed "faulty answer" text.
		final JSONObject lAnswer = new JSONObject(AbstractSession.requestData(pUri, pData));
		// A reply without a state key counts as rejected, just like state false.
		if (!lAnswer.optBoolean("state", false)) {
			// The rejection becomes a RequestException carrying the server's msg, or a default
			// text, so each caller handles it in the same catch as network errors.
			throw new AbstractSession.RequestException(lAnswer.optString("msg", "Die Anfrage wurde abgelehnt"), 200);
		}
		return lAnswer;
	}

	private static String message(Exception e) {
		if (e instanceof JSONException) {
			return "Die Antwort des Servers ist fehlerhaft";
		}
		// Exceptions without a message fall back to the generic connection-error text, so the
		// failure callbacks never get null from here.
		return e.getMessage() != null ? e.getMessage() : "Verbindungsfehler";
	}

	private static int[] toIntArray(JSONArray pArray) {
		// Null stays null, so callers can tell a missing key apart from an empty array.
		if (pArray == null) {
			return null;
		}
		final int[] lResult = new int[pArray.length()];
		for (int i = 0; i < lResult.length; i++) {
			// optInt yields 0 for entries that are not numbers, so [3, "x", 5] becomes {3, 0, 5}.
			lResult[i] = pArray.optInt(i);
		}
		return lResult;
	}

	private static JSONArray toJSONArray(int[] pValues) {
		final JSONArray lArray = new JSONArray();
		// pValues must not be null, because the enhanced for loop throws NullPointerException on a
		// null array.
		for (int v : pValues) {
			lArray.put(v);
		}
		return lArray;
	}

	// ========================= watch list =======================

	public void watchItem(long pId, RememberType pType, WatchItemListener pListener) {
		// 0 stands for an unknown start time, as documented on the overload below.
		watchItem(pId, 0, pType, pListener);
	}

	/**
	 * Remembers (or forgets, with DontRemember) one broadcast. pTime is its start when known (0
	 * otherwise); the broadcast's data come from the cache or the server.
	 */
	public void watchItem(final long pId, final int pTime, final RememberType pType, final WatchItemListener pListener) {
		aWorker.execute(new Runnable() {
			@Override
			public void run() {
				// The cache is checked first. The server is asked only when adding an item that is
				// neither cached nor already watched, so removals and items already on the list
				// never cause a network load.
				BroadcastNG lBroadcast = BroadcastFactoryNG.findBroadcastFast(pId);
				if (lBroadcast == null && pType.remember() && !WatchItemManager.has(pId)) {
					try {
						// The load runs on the worker thread, so the network call stays off the
						// main thread.
						lBroadcast = BroadcastFactoryNG.loadBroadcast(pId);
					} catch (Exception e) {
						final String lMessage = message(e);
						post(new Runnable() {
							@Override
							public void run() {
								if (pListener != null) {
									pListener.onWatchItemFailure(lMessage, ModificationResult.Failure);
								}
							}
						});
						// Returning here leaves the local watch list untouched; the listener gets
						// Failure and finishWatchItem is never reached.
						return;
					}
				}
				final BroadcastNG lFound = lBroadcast;
				post(new Runnable() {
					@Override
					public void run() {
						// The local change happens on the main thread. Without broadcast data, the
						// id-only overload is used, for example when removing an item that is not
						// cached.
						final ModificationResult lResult = lFound != null
								? WatchItemManager.setWatchItem(aSession, lFound, pType)
								: WatchItemManager.setWatchItem(aSession, pId, pType);
						finishWatchItem(new long[]{pId}, pType, lResult, pListener);
					}
				});
			}
		});
	}

	/**
	 * Remembers (or forgets) many broadcasts; pItems carry their data when they are to be added.
	 */
	public void watchItemMass(final long[] pIds, final SubBroadcastNG[] pItems, final RememberType pType, final WatchItemListener pListener) {
		// Unlike watchItem, this runs directly on the caller's thread with no worker hop, so the
		// listener is called before the method returns.
		final ModificationResult lResult = pItems != null
				? WatchItemManager.setWatchItemArray(aSession, pItems, pType)
				: WatchItemManager.setWatchItemArray(aSession, pIds, pType);
		long[] lIds = pIds;
		// The ids are rebuilt from the items so the server sync still has them. When both arrays
		// are null, lIds stays null and finishWatchItem skips the server.
		if (lIds == null && pItems != null) {
			lIds = new long[pItems.length];
			for (int i = 0; i < pItems.length; i++) {
				lIds[i] = pItems[i].id;
			}
		}
		finishWatchItem(lIds, pType, lResult, pListener);
	}

	/**
	 * Tells the listener and, when logged in and something changed, sends the change to the
	 * server.
	 */
	private void finishWatchItem(final long[] pIds, final RememberType pType, final ModificationResult pResult, final WatchItemListener pListener) {
		// LimitReached counts as a failure alongside Failure, so the listener's failure callback
		// receives the "list full" message.
		final boolean lFailed = pResult == ModificationResult.Failure || pResult == ModificationResult.LimitReached;
		final String lMessage;
		switch (pResult) {
			case Added:
				lMessage = "Die Sendung wurde zum TV-Planer hinzugefügt.";
				break;
			case Removed:
				lMessage = "Die Sendung wurde aus dem TV-Planer entfernt.";
				break;
			case Changed:
				lMessage = "Die Erinnerung wurde geändert.";
				break;
			case LimitReached:
				// The limit is read from the session when the message is built, so the text shows
				// the current value.
				lMessage = "Der TV-Planer ist voll (höchstens " + aSession.aWatchItemLimit + " Sendungen).";
				break;
			case Failure:
				lMessage = "Die Sendung konnte nicht gemerkt werden.";
				break;
			default:
				// Nothing, and any other result, gets no message, so listeners must accept null.
				lMessage = null;
				break;
		}
		// The credentials are read now, on the calling thread, so the sync sends the login that
		// was active when the change was made, even if a logout follows.
		if (!lFailed && pResult != ModificationResult.Nothing && aSession.hasSession() && pIds != null) {
			final String lUser = aSession.getUsername();
			final String lPassword = aSession.getPassword();
			aWorker.execute(new Runnable() {
				@Override
				public void run() {
					try {
						final JSONArray lIds = new JSONArray();
						for (long lId : pIds) {
							lIds.put(lId);
						}
						// The type is sent as its enum ordinal, so reordering RememberType changes
						// the values the server receives. The remove flag is derived from
						// remember().
						account("watchitem", new JSONObject().put("user", lUser).put("password", lPassword).put("ids", lIds)
								.put("type", pType.ordinal()).put("remove", !pType.remember()));
					} catch (Exception e) {
						// A failed sync is only logged; the local change stays as it is.
						Log.w(SessionHandler.class, "watch list not sent: " + e.getMessage());
					}
				}
			});
		}
		// The listener is called as soon as the sync is queued, without waiting for the server's
		// answer.
		if (pListener != null) {
			if (lFailed) {
				pListener.onWatchItemFailure(lMessage, pResult);
			} else {
				pListener.onWatchItemSuccess(lMessage, pResult);
			}
		}
	}

	// ========================= login ============================

	/**
	 * A pending login whose settings differ from the device's.
	 */
	private static final class LoginDecision {
		/**
		 * The fields hold everything needed to finish the login later without a second request.
		 * Instances reach the UI only as an Object token.
		 */
		final String user;
		final String password;
		final String message;
		final int[] channels;
		final JSONArray watchlist;
		final LoginInteractionListener listener;

		LoginDecision(String pUser, String pPassword, String pMessage, int[] pChannels, JSONArray pWatchlist, LoginInteractionListener pListener) {
			user = pUser;
			password = pPassword;
			message = pMessage;
			channels = pChannels;
			watchlist = pWatchlist;
			listener = pListener;
		}
	}

	public void login(final String pUser, final String pPassword, final LoginInteractionListener pListener) {
		aWorker.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// The server's user name is preferred over the typed one; pUser is used only
					// when the reply has none.
					final JSONObject lAnswer = account("account/login", new JSONObject().put("user", pUser).put("password", pPassword));
					final LoginDecision lDecision = new LoginDecision(lAnswer.optString("user", pUser), pPassword, lAnswer.optString("msg", null),
							toIntArray(lAnswer.optJSONArray("channels")), lAnswer.optJSONArray("watchlist"), pListener);
					post(new Runnable() {
						@Override
						public void run() {
							// Arrays.equals is order-sensitive, so {1, 2} and {2, 1} count as
							// different and trigger the decision. The question is asked only when
							// both lists are non-empty.
							final int[] lLocal = aSession.getUserChannels(false);
							if (lDecision.channels != null && lDecision.channels.length > 0 && lLocal.length > 0
									&& !Arrays.equals(lLocal, lDecision.channels)) {
								pListener.onLoginDecision(lDecision);
							} else {
								// Without a conflict, the choice is 1 when the server has
								// channels, for example an empty device list meeting server list
								// {4, 7}. Otherwise it is 0, which uploads the device's channels.
								completeLogin(lDecision, lDecision.channels != null && lDecision.channels.length > 0 ? 1 : 0);
							}
						}
					});
				} catch (final Exception e) {
					post(new Runnable() {
						@Override
						public void run() {
							pListener.onLoginFailure(message(e));
						}
					});
				}
			}
		});
	}

	/**
	 * Answers {@link LoginInteractionListener#onLoginDecision(Object)}: 0 keeps the device's
	 * channels (and saves them on the server), 1 takes the server's, -1 drops the login.
	 */
	public void loginDecision(Object pDecision, int pChoice) {
		// Any object that did not come from login is ignored.
		if (!(pDecision instanceof LoginDecision)) {
			return;
		}
		final LoginDecision lDecision = (LoginDecision) pDecision;
		// A negative choice stores nothing and calls no listener, so the pending login is simply
		// dropped.
		if (pChoice < 0) {
			return;
		}
		// Any positive choice other than 1 is handled by completeLogin exactly like 0.
		completeLogin(lDecision, pChoice);
	}

	private void completeLogin(final LoginDecision pDecision, int pChoice) {
		// The login and the server's watch list are applied before the channel choice, whichever
		// way the choice goes.
		aSession.setLogin(pDecision.user, pDecision.password);
		aSession.applyServerWatchList(pDecision.watchlist);
		if (pChoice == 1) {
			if (pDecision.channels != null && pDecision.channels.length > 0) {
				aSession.setUserChannels(pDecision.channels);
			}
			pDecision.listener.onLoginSuccess(pDecision.message);
			return;
		}
		// The device channels are read on the main thread before the worker uploads them.
		final int[] lChannels = aSession.getUserChannels(false);
		aWorker.execute(new Runnable() {
			@Override
			public void run() {
				String lMessage = pDecision.message;
				try {
					account("account/savesettings", new JSONObject().put("user", pDecision.user).put("password", pDecision.password)
							.put("channels", toJSONArray(lChannels)));
				} catch (Exception e) {
					// A failed channel upload does not undo the login; success is still reported,
					// with the error added to the message.
					lMessage = "Angemeldet; die Sender konnten nicht gespeichert werden (" + message(e) + ")";
				}
				final String lFinal = lMessage;
				post(new Runnable() {
					@Override
					public void run() {
						pDecision.listener.onLoginSuccess(lFinal);
					}
				});
			}
		});
	}

	/**
	 * Logs out; with a pending login decision only that login is dropped.
	 */
	public void logout(final LogoutListener pListener, Object pDecision) {
		// With a pending decision nothing has been stored yet, and without a session there is
		// nothing to clear, so success is reported without a request.
		if (pDecision instanceof LoginDecision || !aSession.hasSession()) {
			post(new Runnable() {
				@Override
				public void run() {
					pListener.onLogoutSuccess(null);
				}
			});
			return;
		}
		final String lUser = aSession.getUsername();
		// The device forgets the login before the server call, so the local logout happens even if
		// that call fails.
		aSession.clearLogin();
		aWorker.execute(new Runnable() {
			@Override
			public void run() {
				String lMessage;
				try {
					// Only the user name is sent; any error just leaves the message null, and
					// success is reported regardless.
					lMessage = account("account/logout", new JSONObject().put("user", lUser)).optString("msg", null);
				} catch (Exception e) {
					// logged out on the device anyway
					lMessage = null;
				}
				final String lFinal = lMessage;
				post(new Runnable() {
					@Override
					public void run() {
						pListener.onLogoutSuccess(lFinal);
					}
				});
			}
		});
	}

	public void register(final String pUser, final String pPassword, final String pEmail, final RegisterListener pListener) {
		aWorker.execute(new Runnable() {
			@Override
			public void run() {
				try {
					final JSONObject lAnswer = account("account/register",
							new JSONObject().put("user", pUser).put("password", pPassword).put("email", pEmail));
					final String lMessage = lAnswer.optString("msg", null);
					// The device channels are read on the worker thread. If the follow-up upload
					// fails, the whole call reports failure and no login is stored, even though
					// the register request had succeeded.
					final int[] lLocal = aSession.getUserChannels(false);
					if (lLocal.length > 0) {
						account("account/savesettings", new JSONObject().put("user", pUser).put("password", pPassword)
								.put("channels", toJSONArray(lLocal)));
					}
					post(new Runnable() {
						@Override
						public void run() {
							// The login is stored only after both requests succeed, and on the
							// main thread.
							aSession.setLogin(pUser, pPassword);
							pListener.onRegisterSuccess(lMessage);
						}
					});
				} catch (final Exception e) {
					post(new Runnable() {
						@Override
						public void run() {
							pListener.onRegisterFailure(message(e));
						}
					});
				}
			}
		});
	}

	public void redeemCoupon(final String pCoupon, final RedeemCouponListener pListener) {
		// The user name is captured on the calling thread, and the coupon request sends it without
		// the password.
		final String lUser = aSession.getUsername();
		aWorker.execute(new Runnable() {
			@Override
			public void run() {
				try {
					final String lMessage = account("account/coupon", new JSONObject().put("user", lUser).put("coupon", pCoupon)).optString("msg", null);
					post(new Runnable() {
						@Override
						public void run() {
							pListener.onRedeemCouponSuccess(lMessage);
						}
					});
				} catch (final Exception e) {
					post(new Runnable() {
						@Override
						public void run() {
							pListener.onRedeemCouponFailure(message(e));
						}
					});
				}
			}
		});
	}

	/**
	 * Loads the server's channel preselection of the user into the user's channels.
	 */
	public void loadPreselection(final PreselectionListener pListener) {
		final String lUser = aSession.getUsername();
		aWorker.execute(new Runnable() {
			@Override
			public void run() {
				try {
					final JSONObject lAnswer = account("account/preselection", new JSONObject().put("user", lUser));
					final int[] lChannels = toIntArray(lAnswer.optJSONArray("channels"));
					final String lMessage = lAnswer.optString("msg", null);
					post(new Runnable() {
						@Override
						public void run() {
							// A missing or empty list leaves the user's channels unchanged, but
							// success is still reported.
							if (lChannels != null && lChannels.length > 0) {
								aSession.setUserChannels(lChannels);
							}
							pListener.onPreselectionSuccess(lMessage);
						}
					});
				} catch (final Exception e) {
					post(new Runnable() {
						@Override
						public void run() {
							pListener.onPreselectionFailure(message(e));
						}
					});
				}
			}
		});
	}

	/**
	 * Saves the edited user channels on the server (logged in); the caller commits or rolls back.
	 */
	public void saveSettings(final SaveSettingsListener pListener) {
		final String lUser = aSession.getUsername();
		final String lPassword = aSession.getPassword();
		// The edited channel set is cloned, so changes made while the request is queued do not
		// alter what gets sent.
		final int[] lChannels = aSession.getUserChannels(true).clone();
		aWorker.execute(new Runnable() {
			@Override
			public void run() {
				try {
					final String lMessage = account("account/savesettings", new JSONObject().put("user", lUser).put("password", lPassword)
							.put("channels", toJSONArray(lChannels))).optString("msg", null);
					post(new Runnable() {
						@Override
						public void run() {
							pListener.onSaveSettingsSuccess(lMessage);
						}
					});
				} catch (final Exception e) {
					post(new Runnable() {
						@Override
						public void run() {
							pListener.onSaveSettingsFailure(message(e));
						}
					});
				}
			}
		});
	}

	/**
	 * Asks whether a print subscriber number entitles to the app; the answer is plain text
	 * "true" or "false", each optionally followed by ":message".
	 */
	public void subscriberCheck(final String pSubscriber, final SubscriberCheckListener pListener) {
		aWorker.execute(new Runnable() {
			@Override
			public void run() {
				boolean lOk = false;
				String lMessage;
				try {
					// The reply is plain text rather than JSON, so it bypasses account(). For
					// example, "true:welcome" gives success with "welcome", "FALSE" gives failure
					// with a null message, and any exception gives failure with message(e).
					final String lAnswer = AbstractSession.requestData("account/subscriber", new JSONObject().put("subscriber", pSubscriber)).trim();
					final int lColon = lAnswer.indexOf(':');
					lOk = (lColon >= 0 ? lAnswer.substring(0, lColon) : lAnswer).trim().equalsIgnoreCase("true");
					lMessage = lColon >= 0 ? lAnswer.substring(lColon + 1).trim() : null;
				} catch (Exception e) {
					lMessage = message(e);
				}
				final boolean lFinalOk = lOk;
				final String lFinal = lMessage;
				post(new Runnable() {
					@Override
					public void run() {
						if (lFinalOk) {
							pListener.onSubscriberCheckSuccess(lFinal);
						} else {
							pListener.onSubscriberCheckFailure(lFinal);
						}
					}
				});
			}
		});
	}

	public void subscriberConfirm(final String pSubscriber, final String pOrderId, final String pToken, final SubscriberConfirmListener pListener) {
		aWorker.execute(new Runnable() {
			@Override
			public void run() {
				try {
					final String lMessage = account("account/subscriberconfirm",
							new JSONObject().put("subscriber", pSubscriber).put("orderId", pOrderId).put("token", pToken)).optString("msg", null);
					post(new Runnable() {
						@Override
						public void run() {
							pListener.onSubscriberConfirmSuccess(lMessage);
						}
					});
				} catch (final Exception e) {
					post(new Runnable() {
						@Override
						public void run() {
							pListener.onSubscriberConfirmFailure(message(e));
						}
					});
				}
			}
		});
	}

	// ========================= refresh ==========================

	/**
	 * Whether the login must be renewed before going on (never: the login is kept on the device).
	 */
	public boolean isSessionRefreshRequired() {
		// Always false, so callers never have to wait for a login renewal.
		return false;
	}

	/**
	 * Whether the app data are missing or old.
	 */
	public boolean isAppDataRefreshRequired() {
		// True when the data are missing or were loaded more than six hours (21,600,000 ms) ago;
		// data loaded seven hours ago therefore need a refresh.
		return !aSession.isAppDataLoaded() || System.currentTimeMillis() - aSession.getAppDataLoadedAt() > APP_DATA_MAX_AGE;
	}
}
