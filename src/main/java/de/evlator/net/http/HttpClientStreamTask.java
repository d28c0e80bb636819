package de.evlator.net.http;

import java.io.IOException;
import java.io.InputStream;

/**
 * A task that must consume the answer body itself. {@link HttpClient} also tells it the HTTP
 * status code received and the exception that ended a failed run.
 */
public abstract class HttpClientStreamTask extends HttpClientTask {

    int mStatusCode;
    Throwable mError;

    @Override
    public abstract void onProcess(InputStream stream) throws IOException;

    /**
     * The HTTP status code of the last answer, or 0 when none was received.
     */
    public final int getStatusCode() {
        return mStatusCode;
    }

    /**
     * The exception that made the last run fail, or null.
     */
    public final Throwable getError() {
        return mError;
    }
}
