/*
 * Loads images for registered adapters. A request from getImage goes through doLoadImage, which
 * answers at once on the caller's thread when the image's file is already loaded in the bitmap
 * cache. Otherwise it records the caller's data object on a per-URL Image entry and posts a
 * message, keyed by the adapter's id, to one background thread. There BackgroundHandler reuses the
 * stored file or downloads the URL to a temp file, lets the adapter replace the file through
 * handleFile, decodes it through the BitmapCache and reports onImageDone or onImageFailed for each
 * waiting data object. Image entries are shared by both threads, and their adapterData is guarded
 * by locking the Image.
 */
package de.evlator.tvdigital.model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;

import de.evlator.gong.app.AbstractApplication;
import de.evlator.graphics.BitmapCache;
import de.evlator.io.FileManager;
import de.evlator.net.http.HttpClient;
import de.evlator.net.http.HttpClientTask;
import de.evlator.net.http.HttpClientTaskState;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;

public class ImageHandlerNG {

	/**
	 * Single instance, created lazily by getInstance with the application context rather than the
	 * caller's context.
	 */
	private static ImageHandlerNG aInstance = null;

	public static ImageHandlerNG getInstance(final Context pContext) {
		if (aInstance == null)
			synchronized (ImageHandlerNG.class) {
				// The second check inside the lock keeps two threads that both saw null from
				// creating two handlers.
				if (aInstance == null)
					aInstance = new ImageHandlerNG(pContext.getApplicationContext());
			}

		return aInstance;
	}

	/**
	 * One entry per requested URL. url is set to null once the URL counts as failed, so later
	 * requests fail at once; file is the last download that decoded; adapterData maps an adapter's
	 * source id to the data objects waiting for this image.
	 */
	private static class Image {

		public String url;

		public File file;

		public SparseArray<HashSet<Object>> adapterData = new SparseArray<HashSet<Object>>();
	}

	/**
	 * Writes the response body of one download to a temp file; file stays null when no temp file
	 * is made or writing fails.
	 */
	private static class DownloadTask extends HttpClientTask {

		public File file;

		public boolean urlNonOkStatus;

		@Override
		public void onProcess(final InputStream pIs) throws IOException {
			final File theFile = FileManager.getInstance().createTempFile();
			if (theFile != null) {
				if (FileManager.putContent(theFile, pIs)) {
					file = theFile;
				} else {
					// The incomplete file is removed so that only fully written downloads reach
					// file.
					theFile.delete();
				}
			}
		}

		@Override
		public void onFailure(String pUrl, String pCause) {
			// Set only for a non-OK HTTP status, which handleMessage treats as a lasting failure
			// of the URL; other failures leave it false.
			urlNonOkStatus = (getState() == HttpClientTaskState.FailureNonOkStatusCodeReceived);
		}
	}

	private static class BackgroundHandler extends Handler {

		private ImageHandlerNG aInstance;

		public BackgroundHandler(final ImageHandlerNG pInstance, final Looper pLooper) {
			super(pLooper);

			aInstance = pInstance;
		}

		/**
		 * Passes the file through the adapter's handleFile once per data object, each call getting
		 * the previous result; with data objects A and B, B sees what A returned. Without a
		 * registered adapter the file comes back unchanged.
		 */
		private File offerFile(final String pUrl, final int pAdapterId, final HashSet<Object> pAdapterData,
				final File pFile) {
			File f = pFile;
			final ImageAdapter a = aInstance.aAdapters.get(pAdapterId);
			if (a != null)
				for (final Object d: pAdapterData)
					f = a.handleFile(pUrl, d, f);
			return f;
		}

		private void fireImageDone(final String pUrl, final int pAdapterId, final HashSet<Object> pAdapterData,
				final Drawable pDrawable) {
			final ImageAdapter a = aInstance.aAdapters.get(pAdapterId);
			if (a != null)
				for (final Object d: pAdapterData)
					a.onImageDone(pUrl, d, pDrawable);
		}

		private void fireImageFailed(final String pUrl, final int pAdapterId, final HashSet<Object> pAdapterData,
				final String pCause) {
			final ImageAdapter a = aInstance.aAdapters.get(pAdapterId);
			if (a != null)
				for (final Object d: pAdapterData)
					a.onImageFailed(pUrl, d, pCause);
		}

		@Override
		public void handleMessage(final Message pMsg) {
			// msg.what is the adapter's source id and obj the Image, as posted by doLoadImage.
			final Image theImg = (Image) pMsg.obj;
			final String theUrl = theImg.url;
			if (theImg.url != null) {
				final HashSet<Object> theData;
				// The set is copied under the lock so doLoadImage can keep adding data on its
				// thread while the callbacks below iterate the copy.
				synchronized (theImg) {
					final HashSet<Object> theSet = theImg.adapterData.get(pMsg.what);
					theData = (theSet != null) ? new HashSet<Object>(theSet) : null;
				}
				final ImageAdapter theAdapter = aInstance.aAdapters.get(pMsg.what);

				if ((theData != null) && (theAdapter != null)) {
					if (theImg.file != null) {
						if (theImg.file.exists()) {
							final Drawable d = aInstance.aBitmapCache.acquire(theImg.file, 0);
							if (d != null) {
								fireImageDone(theUrl, pMsg.what, theData, d);
								return;
							}
							// A stored file that no longer decodes is deleted and forgotten so
							// that a fresh download follows.
							theImg.file.delete();
						}
						theImg.file = null;
					}

					final DownloadTask theTask = new DownloadTask();
					HttpClient.execute(aInstance.aContext, theImg.url, theTask, aInstance.aHttpClient, 0);

					// theTask.file is read right after execute, so this relies on execute
					// finishing the download before it returns.
					if (theTask.file != null) {
						theTask.file = offerFile(theUrl, pMsg.what, theData, theTask.file);
						final Drawable d = aInstance.aBitmapCache.acquire(theTask.file, 0);
						if (d != null) {
							theImg.file = theTask.file;
							fireImageDone(theUrl, pMsg.what, theData, d);
							return;
						}
						// A download that cannot be decoded marks the URL as failed, so
						// doLoadImage fails all later requests for it at once.
						theImg.url = null;
						theTask.file.delete();
					}

					// Other failures keep url, so a later request tries the download again.
					if (theTask.urlNonOkStatus)
						theImg.url = null;

					fireImageFailed(theUrl, pMsg.what, theData, null);
				}
			}
		}
	}

	public static abstract class ImageAdapter {

		private int aSourceId;

		private ImageHandlerNG aInstance;

		/**
		 * @param pUrl
		 *            URL des anzuzeigenden Bildes
		 * @param pAdapterData
		 *            Objekt unter dem die Clients das Bild registrieren. Bietet
		 *            z.b. eine M&ouml;glichkeit um die Bilder gezielt wieder zu
		 *            releasen
		 * @param dontload
		 *            nur die Bilder verwenden &uuml;ber die bereits verf&uuml;gt
		 *            wird und sp&auml;ter mit registrierter Instanz
		 *            &uuml;berbeiten lassen
		 */
		public final void getImage(final String pUrl, final Object pAdapterData, final boolean dontload) {
			// An adapter that is not registered gets a failure at once, with a null cause.
			if (aInstance == null)
				onImageFailed(pUrl, pAdapterData, null);
			else
				aInstance.doLoadImage(this, pUrl, pAdapterData, dontload);
		}

		public final void releaseImage(final Drawable pDrawable) {
			BitmapCache.release(pDrawable);
		}

		protected abstract void onImageDone(String pUrl, Object pAdapterData, Drawable pDrawable);

		protected abstract void onImageFailed(String pUrl, Object pAdapterData, String pCause);
		
		/**
		 * Hook run on the background thread before decoding; it may return a different file, which
		 * is then decoded and kept as the image's file.
		 */
		public File handleFile(String pUrl, Object pAdapterData, File pFile) {
			return pFile;
		}

		/**
		 * Broadcasts als "used" markieren, aber keine laufenden
		 * Image-Ladevorg&auml;nge r&uuml;ckg&auml;ngig machen
		 */
		protected void clear() {
		}

		public final boolean isRegistered() {
			return aInstance != null;
		}

		public final void unregister() {
			if (aInstance != null)
				aInstance.unregisterAdapter(this);
		}

		/**
		 * registerAdapter assigns an id only while aSourceId is 0, so the adapter keeps its id;
		 * the unregister step drops its queued messages and waiting data and calls clear.
		 */
		public void flush() {
			//NOTE indeed an adapter can unregister and reregister itself
			if (aInstance != null) {
				final ImageHandlerNG h = aInstance;
				h.unregisterAdapter(this);
				h.registerAdapter(this);
			}
		}
	}

	private BackgroundHandler aBackgroundHandler;

	private int aSourceIdPool;

	private SparseArray<ImageAdapter> aAdapters = new SparseArray<ImageAdapter>();

	private SparseArray<Image> aImages = new SparseArray<Image>();

	private BitmapCache aBitmapCache;

	private HttpClient aHttpClient;

	private final Context aContext;

	private ImageHandlerNG(final Context pContext) {
		super();

		final HandlerThread theBackgroundThread = new HandlerThread("ImageHandler");
		theBackgroundThread.start();
		// getLooper waits until the thread's looper exists and gives null if the thread is not
		// alive.
		final Looper theBackgroundLooper = theBackgroundThread.getLooper();
		if (theBackgroundLooper != null) {
			aBackgroundHandler = new BackgroundHandler(this, theBackgroundLooper);
		} else
			throw new RuntimeException("failed to create image handler");
		aContext = pContext;
		aHttpClient = HttpClient.newInstance(pContext);
		aBitmapCache = AbstractApplication.getBitmapCache(pContext);
	}

	/**
	 * Registering again with this handler does nothing; an adapter held by another handler throws.
	 * Ids start at 1, so 0 marks an adapter without an id: the first adapter gets 1.
	 */
	public void registerAdapter(final ImageAdapter pAdapter) {
		if (pAdapter.aInstance != this) {
			if (pAdapter.aInstance != null)
				throw new IllegalStateException();

			pAdapter.aInstance = this;

			if (pAdapter.aSourceId == 0)
				pAdapter.aSourceId = ++aSourceIdPool;

			aAdapters.put(pAdapter.aSourceId, pAdapter);
		}
	}

	public void unregisterAdapter(final ImageAdapter pAdapter) {
		if (pAdapter.aInstance != null) {
			if (pAdapter.aInstance != this)
				throw new IllegalStateException();
			// Removes every queued load for this adapter before its data is dropped from the
			// images.
			aBackgroundHandler.removeMessages(pAdapter.aSourceId);
			pAdapter.clear();
			pAdapter.aInstance = null;

			aAdapters.remove(pAdapter.aSourceId);

			for (int i = 0, n = aImages.size(); i < n; ++i) {
				final Image theImg = aImages.valueAt(i);
				synchronized (theImg) {
					theImg.adapterData.delete(pAdapter.aSourceId);
				}
			}
		}
	}

	/**
	 * Returns true when the image was delivered from the cache or a load was queued. The key is
	 * pUrl.hashCode(), so pUrl must not be null.
	 */
	boolean doLoadImage(final ImageAdapter pAdapter, final String pUrl, final Object pAdapterData, final boolean dontload) {
		if (aAdapters.indexOfKey(pAdapter.aSourceId) >= 0) {
			final int theKey = pUrl.hashCode();
			Image theImg = aImages.get(theKey);

			if (theImg != null) {
				if (theImg.url == null) {
					pAdapter.onImageFailed(pUrl, pAdapterData, null);
					return false;
				}

				// Fast path only when the cache already holds the decoded file.
				if (theImg.file != null)
					if (aBitmapCache.isLoaded(theImg.file)) {
						final Drawable d = aBitmapCache.acquire(theImg.file, 32);
						if (d != null) {
							pAdapter.onImageDone(pUrl, pAdapterData, d);
							return true;
						}
					}
			}

			// With dontload set and no cache hit, nothing is recorded and false is returned.
			if (!dontload) {
				if (theImg == null) {
					theImg = new Image();
					theImg.url = pUrl;
					aImages.put(theKey, theImg);
				}

				synchronized (theImg) {
					HashSet<Object> theData = theImg.adapterData.get(pAdapter.aSourceId);
					if (theData == null)
						theImg.adapterData.put(pAdapter.aSourceId,
								theData = new HashSet<Object>());
					theData.add(pAdapterData);
				}

				// Skips a second message for the same adapter and image; data added above is still
				// seen, because the queued message copies the set when it runs.
				if (!aBackgroundHandler.hasMessages(pAdapter.aSourceId, theImg)) {
					Message.obtain(aBackgroundHandler, pAdapter.aSourceId, 0,
							0, theImg).sendToTarget();
				}
				return true;
			}
			return false;
		}

		// Ignore
		return false;
	}

	public void purge() {
		aBitmapCache.purge(true);
	}
}
