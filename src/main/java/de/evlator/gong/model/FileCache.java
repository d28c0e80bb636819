package de.evlator.gong.model;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.StatFs;

import de.evlator.io.FileManager;
import de.evlator.util.Log;

import java.io.File;

/**
 * {@link FileCache} manages a directory of files on the user's filesystem. It
 * provides the required space in version independent manner using
 * {@link FileManager}.
 *
 */
public class FileCache {
	// ========= Constants =======================================
	// ========= Embedded Classes ================================
	static class FileCacheEntry {
		FileCacheEntry next;
		File file;
		int key;
		int size;
	}

	// ========= Members =========================================
	private FileCacheEntry aHead;
	private FileCacheEntry aTail;
	private int aMaxSize = 50 * 1024 * 1024; // 50MiB
	private int aSize;
	private File aDir;
	private int aNextFileIndex;
	private long aBlockSize;

	// ========= Constructors ====================================
	/**
	 * Creates a new {@link FileCache} with the maximum size given.
	 */
	FileCache(final int pMaxSize) {
		aMaxSize = pMaxSize;
	}

	// ========= Methods =========================================
	public File get(final int pKey) {
		for (FileCacheEntry e = aHead; e != null; e = e.next) {
			if (e.key == pKey) {
				return e.file;
			}
		}
		return null;
	}

	/**
	 * Add a {@code pFile} to the cache. Ensure that the file is located in the
	 * directory managed by this {@link FileCache}.
	 * 
	 * @param pFile {@link File} to add to the cach. Must reside in the dir of
	 *            this cache.
	 * @param pKey The key, this file shall be referenced by in future calls to
	 *            {@link FileCache#get(int)}.
	 */
	public boolean add(final File pFile, final int pKey) {
		if ((aDir == null) || (pFile == null) || !aDir.equals(pFile.getParentFile())) {
			return false;
		}

		// determine current file length
		long lSize = pFile.length();

		if (lSize > Integer.MAX_VALUE) { // file too large
			Log.w(this, "file size too large");
			return false;
		} else if (lSize > 0) {
			lSize += (lSize % aBlockSize > 0) ? (aBlockSize - (lSize % aBlockSize)) : 0;

			// first check if there is already such an element cached
			for (FileCacheEntry e = aHead, p = null; e != null; p = e, e = e.next) {
				if (e.key == pKey) {
					// update size
					aSize -= e.size;
					e.size = (int) lSize;
					aSize += e.size;

					// check if filenames are different
					if (!e.file.equals(pFile)) {
						// replace the file
						e.file.delete();
						e.file = pFile;
					}

					// bring the entry to the tail of the LRU list
					if (e.next != null) {
						if (p != null) {
							p.next = e.next;
						} else {
							aHead = e.next;
						}
						aTail.next = e;
						aTail = e;

						e.next = null;
					}

					return true;
				}
			}

			// create new entry in the cache
			FileCacheEntry e = new FileCacheEntry();
			if (aTail != null) {
				aTail.next = e;
			}
			aTail = e;
			if (aHead == null) {
				aHead = e;
			}

			// set data
			e.key = pKey;
			e.file = pFile;
			e.size = (int) lSize;
			aSize += e.size;

			// release space if needed
			trim();

			// done
			return true;
		}

		remove(pKey);
		return false;
	}

	public void remove(final int pKey) {
		for (FileCacheEntry e = aHead, p = null; e != null; p = e, e = e.next) {
			if (e.key == pKey) {
				e.file.delete();
				aSize -= e.size;

				if (p == null) {
					aHead = p = e.next;
				} else {
					p.next = e.next;
				}

				// the tail only changes when the removed entry was the tail
				if (e.next == null) {
					aTail = p;
				}

				return;
			}
		}
	}

	@TargetApi(18)
	public File newPath() {
		if (aDir == null) {
			aDir = FileManager.getInstance().createTempDirectory();
			if (aDir == null) {
				return null;
			}

			final StatFs lStats = new StatFs(aDir.getPath());

			if (Build.VERSION.SDK_INT >= 18) {
				aBlockSize = lStats.getBlockSizeLong();
			} else {
				aBlockSize = lStats.getBlockSize();
			}
		}
		return new File(aDir, String.valueOf(aNextFileIndex++));
	}

	// ========= Intern Methods ==================================
	private void trim() {
		if (aDir != null && !aDir.isDirectory()) {
			aDir = null;
			aHead = null;
			aSize = 0;
		}

		while ((aSize > aMaxSize) && (aHead != null)) {
			aHead.file.delete();
			aSize -= aHead.size;
			aHead = aHead.next;
		}
		if (aHead == null) {
			aTail = null;
		}
	}
}
