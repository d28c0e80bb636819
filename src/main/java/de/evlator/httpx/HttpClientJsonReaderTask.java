package de.evlator.httpx;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import de.evlator.jsonx.JsonReader;

/**
 * A request whose JSON answer (UTF-8) is read with a streaming {@link JsonReader}.
 */
public abstract class HttpClientJsonReaderTask extends HttpClientTask {

    @Override
    public final void onProcess(final InputStream stream) throws IOException {
        onProcess(new JsonReader(new InputStreamReader(stream, "UTF-8")));
    }

    public abstract void onProcess(JsonReader reader) throws IOException;
}
