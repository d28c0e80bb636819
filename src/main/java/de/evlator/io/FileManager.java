package de.evlator.io;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import de.evlator.app.ContextProvider;

/**
 * Temporary files of the app. They live in a folder "tmp" in the app's cache folder, which is
 * emptied when the FileManager is first used in a process.
 */
public class FileManager {

    private static FileManager sInstance;

    private final File aRoot;

    private FileManager(final File root) {
        aRoot = root;
        deleteRecursive(root);
        root.mkdirs();
    }

    public static synchronized FileManager getInstance() {
        if (sInstance == null) {
            final Context context = ContextProvider.getAnyContext();
            File cache = context != null ? context.getCacheDir() : null;
            if (cache == null) {
                cache = new File(System.getProperty("java.io.tmpdir"));
            }
            sInstance = new FileManager(new File(cache, "tmp"));
        }
        return sInstance;
    }

    /**
     * The folder that holds the temporary files.
     */
    public File getRoot() {
        return aRoot;
    }

    /**
     * A new empty file, or null if none could be created.
     */
    public File createTempFile() {
        try {
            aRoot.mkdirs();
            return File.createTempFile("tmp", null, aRoot);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * A new empty folder, or null if none could be created.
     */
    public File createTempDirectory() {
        final File file = createTempFile();
        if (file != null && file.delete() && file.mkdir()) {
            return file;
        }
        return null;
    }

    /**
     * Writes the stream to the file. On failure the file is deleted and false is returned.
     */
    public static boolean putContent(final File file, final InputStream in) {
        try {
            final OutputStream out = new FileOutputStream(file);
            try {
                StreamUtil.pump(in, out);
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            file.delete();
            return false;
        }
    }

    /**
     * Moves a file or folder. An existing target is replaced only with overwrite. Where renaming
     * is not possible, a file is copied and the source deleted.
     */
    public static boolean move(final File from, final File to, final boolean overwrite) {
        if (!from.exists()) {
            return false;
        }
        if (to.exists()) {
            if (!overwrite || !deleteRecursive(to)) {
                return false;
            }
        }
        final File parent = to.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        if (from.renameTo(to)) {
            return true;
        }
        if (from.isFile()) {
            try {
                final InputStream in = new FileInputStream(from);
                try {
                    if (putContent(to, in)) {
                        from.delete();
                        return true;
                    }
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                to.delete();
            }
        }
        return false;
    }

    /**
     * Deletes a file, or a folder with everything in it. True when nothing is left.
     */
    public static boolean deleteRecursive(final File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        final File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (final File child : children) {
                deleteRecursive(child);
            }
        }
        return file.delete();
    }
}
