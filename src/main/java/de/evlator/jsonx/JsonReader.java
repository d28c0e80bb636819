package de.evlator.jsonx;

import android.util.JsonToken;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;

/**
 * A streaming JSON reader over {@link android.util.JsonReader}. The opt methods read a value of
 * the expected kind and skip a value of any other kind, so a reader never gets stuck on
 * unexpected data.
 */
public class JsonReader implements Closeable {

    private final android.util.JsonReader aReader;

    public JsonReader(final Reader in) {
        aReader = new android.util.JsonReader(in);
    }

    public JsonToken peek() throws IOException {
        return aReader.peek();
    }

    public boolean hasNext() throws IOException {
        return aReader.hasNext();
    }

    public String nextName() throws IOException {
        return aReader.nextName();
    }

    public String nextString() throws IOException {
        return aReader.nextString();
    }

    public int nextInt() throws IOException {
        return aReader.nextInt();
    }

    public long nextLong() throws IOException {
        return aReader.nextLong();
    }

    public boolean nextBoolean() throws IOException {
        return aReader.nextBoolean();
    }

    public void nextNull() throws IOException {
        aReader.nextNull();
    }

    public void skipValue() throws IOException {
        aReader.skipValue();
    }

    public void beginObject() throws IOException {
        aReader.beginObject();
    }

    public void endObject() throws IOException {
        aReader.endObject();
    }

    public void beginArray() throws IOException {
        aReader.beginArray();
    }

    public void endArray() throws IOException {
        aReader.endArray();
    }

    /**
     * Enters the next value if it is an object and returns true; skips it otherwise.
     */
    public boolean optBeginObject() throws IOException {
        if (aReader.peek() == JsonToken.BEGIN_OBJECT) {
            aReader.beginObject();
            return true;
        }
        aReader.skipValue();
        return false;
    }

    /**
     * Enters the next value if it is an array and returns true; skips it otherwise.
     */
    public boolean optBeginArray() throws IOException {
        if (aReader.peek() == JsonToken.BEGIN_ARRAY) {
            aReader.beginArray();
            return true;
        }
        aReader.skipValue();
        return false;
    }

    /**
     * The next value as text if it is a string, number or boolean; null (and the value skipped)
     * otherwise.
     */
    public String optString() throws IOException {
        switch (aReader.peek()) {
            case STRING:
            case NUMBER:
                return aReader.nextString();
            case BOOLEAN:
                return String.valueOf(aReader.nextBoolean());
            case NULL:
                aReader.nextNull();
                return null;
            default:
                aReader.skipValue();
                return null;
        }
    }

    @Override
    public void close() throws IOException {
        aReader.close();
    }
}
