package de.evlator.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Small static helpers for arrays, strings and URLs.
 */
public final class Helper {

    public static final String EMPTY_STRING = "";
    public static final int[] EMPTY_INT_ARRAY = new int[0];
    public static final String[] EMPTY_STRING_ARRAY = new String[0];

    private Helper() {
    }

    /**
     * The first value that is not null, or null.
     */
    @SafeVarargs
    public static <T> T selectNotNull(final T... values) {
        if (values != null) {
            for (final T value : values) {
                if (value != null) {
                    return value;
                }
            }
        }
        return null;
    }

    /**
     * The first value that is neither null nor empty, or null.
     */
    public static String selectNotEmpty(final String... values) {
        if (values != null) {
            for (final String value : values) {
                if (value != null && value.length() > 0) {
                    return value;
                }
            }
        }
        return null;
    }

    public static int countCharIn(final String s, final char c) {
        int count = 0;
        if (s != null) {
            for (int i = s.length() - 1; i >= 0; i--) {
                if (s.charAt(i) == c) {
                    count++;
                }
            }
        }
        return count;
    }

    public static int indexOf(final CharSequence s, final char c) {
        if (s != null) {
            for (int i = 0, n = s.length(); i < n; i++) {
                if (s.charAt(i) == c) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Splits at every occurrence of the separator; empty parts are kept, so "a//b" gives
     * {"a", "", "b"}.
     */
    public static String[] split(final String s, final char separator) {
        final ArrayList<String> parts = new ArrayList<>();
        int start = 0;
        for (int i = 0, n = s.length(); i < n; i++) {
            if (s.charAt(i) == separator) {
                parts.add(s.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(s.substring(start));
        return parts.toArray(new String[parts.size()]);
    }

    /**
     * Cleans a search text typed by the user: trims it, turns every run of white space into one
     * blank and every run of '*' into one '*'. With addWildcard a '*' is appended unless the text
     * already ends with one. Returns null when nothing is left.
     */
    public static String mangleSearchString(final String s, final boolean addWildcard) {
        if (s == null) {
            return null;
        }
        final StringBuilder sb = new StringBuilder(s.length() + 1);
        for (int i = 0, n = s.length(); i < n; i++) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c) || Character.isSpaceChar(c)) {
                c = ' ';
            }
            final int last = sb.length() - 1;
            if ((c == ' ' && (last < 0 || sb.charAt(last) == ' ')) || (c == '*' && last >= 0 && sb.charAt(last) == '*')) {
                continue;
            }
            sb.append(c);
        }
        int end = sb.length();
        while (end > 0 && sb.charAt(end - 1) == ' ') {
            end--;
        }
        sb.setLength(end);
        if (sb.length() == 0) {
            return null;
        }
        if (addWildcard && sb.charAt(sb.length() - 1) != '*') {
            sb.append('*');
        }
        return sb.toString();
    }

    /**
     * The array itself when it has the given length, else a copy cut or padded with zeros at the
     * end.
     */
    public static int[] resize(final int[] array, final int length) {
        return array.length == length ? array : Arrays.copyOf(array, length);
    }

    /**
     * The array itself when it has the given length, else a copy cut or padded with nulls at the
     * end.
     */
    public static <T> T[] resize(final T[] array, final int length) {
        return array.length == length ? array : Arrays.copyOf(array, length);
    }

    /**
     * Returns the array itself when it already holds minLength entries, else a copy whose length is
     * minLength rounded up to a multiple of 16 (the extra entries are zero).
     */
    public static int[] growAligned(final int[] array, final int minLength) {
        if (array.length >= minLength) {
            return array;
        }
        return Arrays.copyOf(array, (minLength + 15) & ~15);
    }

    /**
     * A copy with the given length that keeps the entries at its right end: growing adds zeros at
     * the front, shrinking drops entries from the front.
     */
    public static long[] resizeFromRight(final long[] array, final int length) {
        final long[] result = new long[length];
        final int n = Math.min(length, array.length);
        System.arraycopy(array, array.length - n, result, length - n, n);
        return result;
    }

    /**
     * See {@link #resizeFromRight(long[], int)}.
     */
    public static int[] resizeFromRight(final int[] array, final int length) {
        final int[] result = new int[length];
        final int n = Math.min(length, array.length);
        System.arraycopy(array, array.length - n, result, length - n, n);
        return result;
    }

    /**
     * Whether both arrays hold the same values at the indices from (inclusive) to to (exclusive).
     * A null array or one shorter than to never matches.
     */
    public static boolean equals(final int[] a, final int[] b, final int from, final int to) {
        if (a == null || b == null || a.length < to || b.length < to) {
            return false;
        }
        for (int i = from; i < to; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a map from alternating keys and values, keeping their order.
     */
    public static Map<String, String> toMap(final String... keysAndValues) {
        final Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * URL-encodes as UTF-8 (form encoding, a blank becomes '+'). Null gives "".
     */
    public static String UrlEncode(final String s) {
        if (s == null) {
            return EMPTY_STRING;
        }
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Builds a request URL. base is either a format with one "%s" for uri or a prefix to which uri
     * is appended. Then the query string qs (may be null) and the URL-encoded params (may be null)
     * follow, joined by '?' and '&amp;'.
     */
    public static String formatUrl(final String base, final String uri, final Map<String, String> params, final String qs) {
        final String path = uri != null ? uri : EMPTY_STRING;
        final StringBuilder sb = new StringBuilder(base.contains("%s") ? String.format(base, path) : base + path);
        char separator = sb.indexOf("?") >= 0 ? '&' : '?';
        if (qs != null) {
            int start = 0;
            while (start < qs.length() && (qs.charAt(start) == '?' || qs.charAt(start) == '&')) {
                start++;
            }
            if (start < qs.length()) {
                sb.append(separator).append(qs, start, qs.length());
                separator = '&';
            }
        }
        if (params != null) {
            for (final Map.Entry<String, String> entry : params.entrySet()) {
                sb.append(separator).append(UrlEncode(entry.getKey())).append('=').append(UrlEncode(entry.getValue()));
                separator = '&';
            }
        }
        return sb.toString();
    }
}
