package de.evlator.httpx;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import de.evlator.app.ContextProvider;
import de.evlator.net.http.HttpClient;
import de.evlator.net.http.HttpClientStreamTask;
import de.evlator.net.http.HttpClientTaskState;

/**
 * A request that runs by itself: {@link #execute(int)} returns at once, the request runs on a
 * worker thread through {@link HttpClient}, and the callbacks (onProcess, then onFinish or
 * onFailure) run on that worker thread.
 */
public abstract class HttpClientTask {

    public static final int STATE_NONE = 0;
    public static final int STATE_QUEUED = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_PROCESSING = 3;
    /** states from here on end a run */
    public static final int STATE_FINISHED = 4;
    public static final int STATE_CANCELLED = 5;
    /** getUrl() gave no usable URL; nothing was requested */
    public static final int STATE_FAILED_URL = 6;
    /** no answer, a status other than 2xx, or the answer could not be processed */
    public static final int STATE_FAILED = 7;

    /** failure modes passed to onFailure */
    public static final int FAILURE_URL = 1;
    public static final int FAILURE_CONNECTION = 2;
    public static final int FAILURE_STATUS = 3;
    public static final int FAILURE_PROCESSING = 4;

    private static final ExecutorService sWorker = Executors.newFixedThreadPool(3, new ThreadFactory() {
        private int aCount;

        @Override
        public synchronized Thread newThread(final Runnable r) {
            final Thread thread = new Thread(r, "HttpClientTask-" + (++aCount));
            thread.setDaemon(true);
            return thread;
        }
    });

    private volatile int aState = STATE_NONE;
    private volatile boolean aCancelled;
    private volatile Adapter aRunning;
    /** counts the calls of execute; a queued job runs only while it holds the latest one */
    private int aGeneration;

    /**
     * The address to request; called on the worker thread.
     */
    public abstract URL getUrl() throws MalformedURLException;

    /**
     * Reads the answer body of a 2xx answer. An exception makes the run fail.
     */
    public abstract void onProcess(InputStream stream) throws IOException;

    protected void onFinish() {
    }

    /**
     * @param mode  one of the FAILURE_ constants
     * @param code  the HTTP status code received, or 0
     * @param error the exception that ended the run, or null
     */
    protected void onFailure(final int mode, final int code, final Throwable error) {
    }

    /**
     * One of the STATE_ constants.
     */
    public int getState() {
        final Adapter adapter = aRunning;
        if (adapter != null) {
            switch (adapter.getState()) {
                case Connecting:
                    return STATE_CONNECTING;
                case Processing:
                    return STATE_PROCESSING;
                default:
                    break;
            }
        }
        return aState;
    }

    /**
     * Starts the request on a worker thread; retries is how many more times a request that got no
     * answer is tried. A task that is queued or running is not started again.
     */
    public void execute(final int retries) {
        final int generation;
        synchronized (this) {
            if (aState == STATE_QUEUED || aRunning != null) {
                return;
            }
            aCancelled = false;
            aState = STATE_QUEUED;
            generation = ++aGeneration;
        }
        sWorker.execute(new Runnable() {
            @Override
            public void run() {
                runNow(retries, generation);
            }
        });
    }

    /**
     * Stops the task; no callback follows, unless one is already running.
     */
    public void cancel() {
        synchronized (this) {
            aCancelled = true;
            if (aState < STATE_FINISHED) {
                aState = STATE_CANCELLED;
            }
            final Adapter adapter = aRunning;
            if (adapter != null) {
                adapter.abort();
            }
        }
    }

    private void runNow(final int retries, final int generation) {
        final URL url;
        try {
            url = getUrl();
        } catch (MalformedURLException e) {
            synchronized (this) {
                if (generation != aGeneration || !end(STATE_FAILED_URL)) {
                    return;
                }
            }
            onFailure(FAILURE_URL, 0, e);
            return;
        }
        final Adapter adapter = new Adapter();
        synchronized (this) {
            if (aCancelled || generation != aGeneration) {
                return;
            }
            aRunning = adapter;
        }
        HttpClient.execute(ContextProvider.getAnyContext(), url.toString(), adapter, null, retries);
        synchronized (this) {
            aRunning = null;
        }
        final HttpClientTaskState state = adapter.getState();
        if (state == HttpClientTaskState.Finished) {
            if (end(STATE_FINISHED)) {
                onFinish();
            }
        } else if (state.isFailure()) {
            final int mode = state == HttpClientTaskState.FailureConnection ? FAILURE_CONNECTION
                : state == HttpClientTaskState.FailureNonOkStatusCodeReceived ? FAILURE_STATUS : FAILURE_PROCESSING;
            if (end(STATE_FAILED)) {
                onFailure(mode, adapter.getStatusCode(), adapter.getError());
            }
        }
    }

    /**
     * Sets the final state unless the task was cancelled; false when it was.
     */
    private synchronized boolean end(final int state) {
        if (aCancelled) {
            return false;
        }
        aState = state;
        return true;
    }

    /**
     * The net.http task that carries this request through {@link HttpClient}.
     */
    private final class Adapter extends HttpClientStreamTask {

        @Override
        public void onProcess(final InputStream stream) throws IOException {
            HttpClientTask.this.onProcess(stream);
        }
    }
}
