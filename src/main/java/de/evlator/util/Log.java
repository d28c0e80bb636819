package de.evlator.util;

/**
 * Thin wrapper around {@link android.util.Log} that takes any object as tag: a String is used as
 * is, a Class gives its short name and any other object the short name of its class.
 */
public final class Log {

    private Log() {
    }

    private static String tag(final Object tag) {
        if (tag instanceof String) {
            return (String) tag;
        }
        if (tag == null) {
            return "null";
        }
        final String name = (tag instanceof Class ? (Class<?>) tag : tag.getClass()).getName();
        return name.substring(name.lastIndexOf('.') + 1);
    }

    public static void d(final Object tag, final String msg) {
        android.util.Log.d(tag(tag), String.valueOf(msg));
    }

    public static void w(final Object tag, final String msg) {
        android.util.Log.w(tag(tag), String.valueOf(msg));
    }

    public static void e(final Object tag, final String msg) {
        android.util.Log.e(tag(tag), String.valueOf(msg));
    }

    public static void e(final Object tag, final Throwable t) {
        android.util.Log.e(tag(tag), t != null ? String.valueOf(t.getMessage()) : "null", t);
    }

    public static void e(final Object tag, final String msg, final Throwable t) {
        android.util.Log.e(tag(tag), String.valueOf(msg), t);
    }
}
