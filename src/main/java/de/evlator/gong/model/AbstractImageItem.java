/*
 * Gives named items a picture loaded from a URL and hands it out as a drawable that may be filled
 * in later. getDrawable asks the subclass for the variant's URL, then looks in a shared memory
 * cache and a disk copy under the cache directory. When neither has the picture, it returns an
 * empty UrlDrawable and queues a download with ImageLoader. ImageLoader keeps one waiting list per
 * URL, so concurrent requests share a single download on a two-thread pool; the picture is stored
 * on disk and in memory, then set into every waiting drawable on the main thread.
 */
package de.evlator.gong.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import de.evlator.io.FileManager;
import de.evlator.net.http.HttpClient;
import de.evlator.net.http.HttpClientTask;
import de.evlator.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named item with a picture that is loaded from a URL (channel logos, genre pictures). The
 * pictures are kept in memory and in the cache directory; a drawable handed out before its picture
 * is there draws nothing, reports no intrinsic size, and invalidates itself when the picture
 * arrives.
 */
public abstract class AbstractImageItem<T extends AbstractImageItem<T>> extends AbstractItem<T> {

	/** normal picture */
	public static final int VARIANT_NORMAL = 0;
	/** large picture */
	public static final int VARIANT_LARGE = 2;

	protected AbstractImageItem() {
	}

	protected AbstractImageItem(String pName) {
		super(pName);
	}

	protected AbstractImageItem(JSONObject pObject, String pNameKey) throws JSONException {
		super(pObject, pNameKey);
	}

	public abstract short getId();

	/**
	 * The picture URL of a variant, or null when there is none.
	 */
	protected abstract String getImageUrl(int pVariant);

	public Drawable getCombinedDrawable(Context pContext) {
		return getDrawable(pContext, VARIANT_NORMAL);
	}

	public Drawable getCroppedDrawable(Context pContext, int pVariant) {
		return getDrawable(pContext, pVariant);
	}

	public Drawable getDrawable(Context pContext, int pVariant) {
		return getDrawable(pContext, null, pVariant, true);
	}

	public Drawable getDrawable(Context pContext, int pVariant, boolean pLoad) {
		return getDrawable(pContext, null, pVariant, pLoad);
	}

	/**
	 * A drawable of the picture of a variant; null when the item has no such picture. With pLoad
	 * false only a cached picture is used (see {@link #hasImageCache(Context, int)}).
	 */
	public Drawable getDrawable(Context pContext, Object pAdapterData, int pVariant, boolean pLoad) {
		// A missing or empty URL means the item has no picture for this variant, so callers get
		// null rather than an empty drawable.
		final String lUrl = getImageUrl(pVariant);
		if (lUrl == null || lUrl.length() == 0) {
			return null;
		}
		// On a memory miss this decodes the disk copy on the calling thread.
		final Bitmap lBitmap = ImageLoader.get(pContext, lUrl);
		// With pLoad false and no cached picture, nothing is queued and null is returned.
		if (lBitmap == null && !pLoad) {
			return null;
		}
		// The drawable is created even without a bitmap; load adds it to the URL's waiting list
		// and setBitmap fills it later.
		final UrlDrawable lDrawable = new UrlDrawable(lBitmap);
		if (lBitmap == null) {
			ImageLoader.load(pContext, lUrl, lDrawable);
		}
		return lDrawable;
	}

	public boolean hasImageCache(Context pContext, int pVariant) {
		final String lUrl = getImageUrl(pVariant);
		return lUrl != null && lUrl.length() > 0 && ImageLoader.isCached(pContext, lUrl);
	}

	/**
	 * Loads the pictures of a variant into the cache in the background.
	 */
	public void prefetchImage(Context pContext, int pVariant) {
		final String lUrl = getImageUrl(pVariant);
		// A null drawable only warms the caches; pictures already in memory or on disk are not
		// fetched again.
		if (lUrl != null && lUrl.length() > 0 && !ImageLoader.isCached(pContext, lUrl)) {
			ImageLoader.load(pContext, lUrl, null);
		}
	}

	/**
	 * Linear search by id that skips null entries; -1 when pItems is null or no item matches.
	 */
	public static int findItemPosition(short pId, AbstractImageItem[] pItems) {
		if (pItems != null) {
			for (int i = 0; i < pItems.length; i++) {
				if (pItems[i] != null && pItems[i].getId() == pId) {
					return i;
				}
			}
		}
		return -1;
	}

	// ========================= drawable =========================

	private static final class UrlDrawable extends Drawable {
		private final Paint aPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
		private Bitmap aBitmap;

		UrlDrawable(Bitmap pBitmap) {
			aBitmap = pBitmap;
		}

		/**
		 * Called on the main thread by the runnable that load posts, once for each drawable
		 * waiting on the URL.
		 */
		void setBitmap(Bitmap pBitmap) {
			aBitmap = pBitmap;
			final Rect lBounds = getBounds();
			// bounds set from an unknown intrinsic size (-1) are replaced by the real size
			if (pBitmap != null && (lBounds.right < lBounds.left || lBounds.bottom < lBounds.top)) {
				// Example: bounds taken from the intrinsic size -1 x -1 give right -1 < left 0, so
				// a 120x80 picture resets them to 0,0,120,80.
				setBounds(0, 0, pBitmap.getWidth(), pBitmap.getHeight());
			}
			invalidateSelf();
		}

		@Override
		public void draw(Canvas pCanvas) {
			final Bitmap lBitmap = aBitmap;
			final Rect lBounds = getBounds();
			// Before the picture arrives, or with empty bounds, nothing is drawn; otherwise the
			// whole bitmap is scaled into the bounds.
			if (lBitmap != null && !lBounds.isEmpty()) {
				pCanvas.drawBitmap(lBitmap, null, lBounds, aPaint);
			}
		}

		@Override
		public int getIntrinsicWidth() {
			// -1 tells the framework that no intrinsic size is known yet.
			return aBitmap != null ? aBitmap.getWidth() : -1;
		}

		@Override
		public int getIntrinsicHeight() {
			return aBitmap != null ? aBitmap.getHeight() : -1;
		}

		@Override
		public void setAlpha(int pAlpha) {
			aPaint.setAlpha(pAlpha);
			invalidateSelf();
		}

		@Override
		public void setColorFilter(ColorFilter pColorFilter) {
			aPaint.setColorFilter(pColorFilter);
			invalidateSelf();
		}

		@Override
		public int getOpacity() {
			// Reported as translucent whatever the bitmap holds, so views never assume it covers
			// what lies below.
			return PixelFormat.TRANSLUCENT;
		}
	}

	// ========================= loader ===========================

	private static final class ImageLoader {
		/**
		 * Bounded by bitmap bytes, not entries: an 8 MiB budget where a 200x100 ARGB_8888 logo
		 * counts 80,000 bytes.
		 */
		private static final LruCache<String, Bitmap> sMemory = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
			@Override
			protected int sizeOf(String pKey, Bitmap pValue) {
				return pValue.getByteCount();
			}
		};
		/**
		 * A key here means a download for that URL is running; its list holds the drawables to
		 * fill. Every access is synchronized on this map.
		 */
		private static final HashMap<String, ArrayList<UrlDrawable>> sPending = new HashMap<>();
		private static final Handler sMain = new Handler(Looper.getMainLooper());
		/**
		 * Daemon threads, so running downloads do not keep the process's threads from ending.
		 */
		private static final ExecutorService sWorker = Executors.newFixedThreadPool(2, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable pRunnable) {
				final Thread lThread = new Thread(pRunnable, "ImageItemLoader");
				lThread.setDaemon(true);
				return lThread;
			}
		});

		private static File getFile(Context pContext, String pUrl) {
			final File lDir = new File(pContext.getApplicationContext().getCacheDir(), "itemimages");
			// The name is built from the URL's hash code in hex plus its length, so the URL itself
			// needs no escaping to be a file name.
			return new File(lDir, Integer.toHexString(pUrl.hashCode()) + "_" + pUrl.length() + ".img");
		}

		static boolean isCached(Context pContext, String pUrl) {
			return sMemory.get(pUrl) != null || getFile(pContext, pUrl).isFile();
		}

		static Bitmap get(Context pContext, String pUrl) {
			Bitmap lBitmap = sMemory.get(pUrl);
			if (lBitmap == null) {
				final File lFile = getFile(pContext, pUrl);
				if (lFile.isFile()) {
					lBitmap = BitmapFactory.decodeFile(lFile.getAbsolutePath());
					if (lBitmap != null) {
						sMemory.put(pUrl, lBitmap);
					}
				}
			}
			return lBitmap;
		}

		static void load(final Context pContext, final String pUrl, UrlDrawable pDrawable) {
			synchronized (sPending) {
				ArrayList<UrlDrawable> lWaiting = sPending.get(pUrl);
				// A download is already running: the drawable joins its list and no second task
				// starts.
				if (lWaiting != null) {
					if (pDrawable != null) {
						lWaiting.add(pDrawable);
					}
					return;
				}
				lWaiting = new ArrayList<>();
				if (pDrawable != null) {
					lWaiting.add(pDrawable);
				}
				sPending.put(pUrl, lWaiting);
			}
			// The application context is captured so the queued task does not hold on to an
			// activity.
			final Context lContext = pContext.getApplicationContext();
			sWorker.execute(new Runnable() {
				@Override
				public void run() {
					final Bitmap lBitmap = download(lContext, pUrl);
					// Results go to the main thread because setBitmap invalidates the drawable and
					// so its views.
					sMain.post(new Runnable() {
						@Override
						public void run() {
							final ArrayList<UrlDrawable> lWaiting;
							synchronized (sPending) {
								// Removing the entry before delivery lets a later load of the same
								// URL start anew; when the download failed, the waiting drawables
								// simply stay empty.
								lWaiting = sPending.remove(pUrl);
							}
							if (lBitmap != null && lWaiting != null) {
								for (UrlDrawable lDrawable : lWaiting) {
									lDrawable.setBitmap(lBitmap);
								}
							}
						}
					});
				}
			});
		}

		private static Bitmap download(final Context pContext, final String pUrl) {
			final File lFile = getFile(pContext, pUrl);
			// Carries the written temp file out of the callback; it is read after execute returns.
			final File[] lTemp = new File[1];
			HttpClient.execute(pContext, pUrl, new HttpClientTask() {
				@Override
				public void onProcess(InputStream pStream) throws IOException {
					File lTmp = null;
					try {
						lTmp = FileManager.getInstance().createTempFile();
					} catch (Throwable t) {
						// no file manager: fall back to the cache directory
					}
					// Neither a FileManager temp file nor an exception-free call gave a file, so a
					// ".tmp" sibling of the cache file is used.
					if (lTmp == null) {
						lTmp = new File(lFile.getParentFile(), lFile.getName() + ".tmp");
					}
					lFile.getParentFile().mkdirs();
					// When writing fails the temp file is removed and lTemp stays null, so
					// download returns null.
					if (FileManager.putContent(lTmp, pStream)) {
						lTemp[0] = lTmp;
					} else {
						lTmp.delete();
					}
				}

				@Override
				public void onFailure(String pTitle, String pMessage) {
					Log.w(AbstractImageItem.class, pTitle + ": " + pMessage);
				}
			}, null, 1);
			if (lTemp[0] == null) {
				return null;
			}
			// Decoding comes before the move, so data that is not a picture never becomes a disk
			// cache entry.
			final Bitmap lBitmap = BitmapFactory.decodeFile(lTemp[0].getAbsolutePath());
			if (lBitmap != null) {
				lFile.getParentFile().mkdirs();
				// The old file is removed first; if the rename still fails, the temp file is
				// dropped and only the memory copy remains.
				lFile.delete();
				if (!lTemp[0].renameTo(lFile)) {
					lTemp[0].delete();
				}
				sMemory.put(pUrl, lBitmap);
			} else {
				lTemp[0].delete();
			}
			return lBitmap;
		}
	}
}
