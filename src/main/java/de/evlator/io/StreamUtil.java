package de.evlator.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers. Neither method closes the streams it gets.
 */
public final class StreamUtil {

    private StreamUtil() {
    }

    /**
     * Copies everything from in to out.
     */
    public static void pump(final InputStream in, final OutputStream out) throws IOException {
        final byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        out.flush();
    }

    /**
     * Reads the whole stream as UTF-8 text.
     */
    public static String getContent(final InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        pump(in, out);
        return out.toString("UTF-8");
    }
}
