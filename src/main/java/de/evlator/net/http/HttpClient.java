package de.evlator.net.http;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import de.evlator.util.Helper;
import de.evlator.util.Log;

/**
 * Runs {@link HttpClientTask}s over HttpURLConnection. A call blocks until the task is done; only
 * when it is made on the main thread, where Android forbids network access, the request runs on a
 * worker thread and the call returns at once. In both cases the task's callbacks (onProcess, then
 * onFinish or onFailure) run on the thread that does the request.
 * <p>
 * Without parameters the request is a GET; with parameters it is a POST of them as form fields.
 */
public class HttpClient {

    private static final int TIMEOUT_CONNECT = 15000;
    private static final int TIMEOUT_READ = 30000;

    private static final ExecutorService sWorker = Executors.newFixedThreadPool(4, new ThreadFactory() {
        private int aCount;

        @Override
        public synchronized Thread newThread(final Runnable r) {
            final Thread thread = new Thread(r, "HttpClient-" + (++aCount));
            thread.setDaemon(true);
            return thread;
        }
    });

    private static HttpClient sDefault;
    private static HttpClient sShared;
    private static int sSharedCount;

    /** server clock minus device clock in ms, from the Date header of the last answer */
    private static volatile long sServerTimeOffset;
    private static volatile boolean sServerTimeKnown;

    private final String aUserAgent;

    private HttpClient(final Context context) {
        String app = "de.evlator";
        if (context != null) {
            app = context.getPackageName();
            try {
                final PackageInfo info = context.getPackageManager().getPackageInfo(app, 0);
                if (info != null && info.versionName != null) {
                    app += "/" + info.versionName;
                }
            } catch (Exception e) {
                // the package name alone will do
            }
        }
        aUserAgent = app + " (Android " + Build.VERSION.RELEASE + ")";
    }

    /**
     * A client of its own, e.g. for a thread that makes many requests.
     */
    public static HttpClient newInstance(final Context context) {
        return new HttpClient(context);
    }

    /**
     * The shared client; each acquire must be followed by one {@link #release()}.
     */
    public static synchronized HttpClient acquire(final Context context) {
        if (sShared == null) {
            sShared = new HttpClient(context);
        }
        sSharedCount++;
        return sShared;
    }

    public static synchronized void release() {
        if (sSharedCount > 0 && --sSharedCount == 0) {
            sShared = null;
        }
    }

    private static synchronized HttpClient getDefault(final Context context) {
        if (sDefault == null) {
            sDefault = new HttpClient(context);
        }
        return sDefault;
    }

    /**
     * The server's current time in ms, from the Date header of the last answer received (carried
     * forward with the device clock); the device time while no answer had one.
     */
    public static long getServerTime() {
        return sServerTimeKnown ? System.currentTimeMillis() + sServerTimeOffset : System.currentTimeMillis();
    }

    /**
     * Same as {@link Helper#formatUrl(String, String, Map, String)}.
     */
    public static String formatUrl(final String base, final String uri, final Map<String, String> params, final String qs) {
        return Helper.formatUrl(base, uri, params, qs);
    }

    /**
     * A GET of url. See {@link #execute(Context, String, Map, HttpClientTask, HttpClient, int)}.
     */
    public static void execute(final Context context, final String url, final HttpClientTask task, final HttpClient client, final int retries) {
        execute(context, url, null, task, client, retries);
    }

    /**
     * Requests url (a POST of params as form fields when params is not null, else a GET) and hands
     * the answer to the task.
     *
     * @param client  the client to use, or null for a default one
     * @param retries how many more times a request that got no answer is tried
     */
    public static void execute(final Context context, final String url, final Map<String, String> params, final HttpClientTask task, final HttpClient client, final int retries) {
        final HttpClient c = client != null ? client : getDefault(context != null ? context.getApplicationContext() : null);
        final Looper main = Looper.getMainLooper();
        if (main != null && main.getThread() == Thread.currentThread()) {
            sWorker.execute(new Runnable() {
                @Override
                public void run() {
                    c.run(url, params, task, retries);
                }
            });
        } else {
            c.run(url, params, task, retries);
        }
    }

    private void run(final String url, final Map<String, String> params, final HttpClientTask task, final int retries) {
        if (task.mState == HttpClientTaskState.Cancelled) {
            return;
        }
        task.mUrl = url;
        task.mTitle = null;
        task.mMessage = null;
        final HttpClientStreamTask streamTask = task instanceof HttpClientStreamTask ? (HttpClientStreamTask) task : null;
        if (streamTask != null) {
            streamTask.mStatusCode = 0;
            streamTask.mError = null;
        }

        HttpURLConnection connection = null;
        int statusCode = -1;
        IOException connectError = null;
        for (int attempt = 0; attempt <= retries; attempt++) {
            if (!setState(task, HttpClientTaskState.Connecting)) {
                return;
            }
            try {
                connection = open(url, params);
                statusCode = connection.getResponseCode();
                break;
            } catch (IOException e) {
                connectError = e;
                if (connection != null) {
                    connection.disconnect();
                    connection = null;
                }
                if (attempt < retries && !task.isAggressiveWanted()) {
                    try {
                        Thread.sleep(1000L * (attempt + 1));
                    } catch (InterruptedException ie) {
                        break;
                    }
                }
            }
        }

        if (connection == null) {
            if (streamTask != null) {
                streamTask.mError = connectError;
            }
            fail(task, HttpClientTaskState.FailureConnection, "Verbindungsfehler",
                connectError != null ? String.valueOf(connectError.getMessage()) : "Keine Verbindung zu " + url);
            return;
        }

        try {
            final long date = connection.getDate();
            if (date > 0) {
                sServerTimeOffset = date - System.currentTimeMillis();
                sServerTimeKnown = true;
            }
            if (streamTask != null) {
                streamTask.mStatusCode = statusCode;
            }
            if (statusCode < 200 || statusCode >= 300) {
                fail(task, HttpClientTaskState.FailureNonOkStatusCodeReceived, "Serverfehler",
                    "HTTP " + statusCode + " für " + url);
                return;
            }
            if (!setState(task, HttpClientTaskState.Processing)) {
                return;
            }
            Throwable processError = null;
            try {
                final InputStream in = connection.getInputStream();
                try {
                    task.onProcess(in);
                } finally {
                    in.close();
                }
            } catch (IOException | RuntimeException e) {
                Log.e(this, e);
                processError = e;
            }
            synchronized (task) {
                if (task.mState == HttpClientTaskState.Cancelled) {
                    return;
                }
                if (processError != null) {
                    if (streamTask != null) {
                        streamTask.mError = processError;
                    }
                    task.mState = HttpClientTaskState.FailureProcessing;
                }
            }
            if (task.mState.isFailure()) {
                fail(task, task.mState, "Fehler", processError != null
                    ? String.valueOf(processError.getMessage()) : "Die Antwort von " + url + " ist nicht verwendbar");
                return;
            }
            if (setState(task, HttpClientTaskState.Finished)) {
                task.onFinish();
            }
        } finally {
            connection.disconnect();
        }
    }

    private HttpURLConnection open(final String url, final Map<String, String> params) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_CONNECT);
        connection.setReadTimeout(TIMEOUT_READ);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("User-Agent", aUserAgent);
        if (params != null) {
            final StringBuilder body = new StringBuilder();
            for (final Map.Entry<String, String> entry : params.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(Helper.UrlEncode(entry.getKey())).append('=').append(Helper.UrlEncode(entry.getValue()));
            }
            final byte[] bytes = body.toString().getBytes("UTF-8");
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setFixedLengthStreamingMode(bytes.length);
            final OutputStream out = connection.getOutputStream();
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
        }
        return connection;
    }

    /**
     * Moves the task on unless it was cancelled meanwhile; false when it was.
     */
    private static boolean setState(final HttpClientTask task, final HttpClientTaskState state) {
        synchronized (task) {
            if (task.mState == HttpClientTaskState.Cancelled) {
                return false;
            }
            task.mState = state;
            return true;
        }
    }

    private static void fail(final HttpClientTask task, final HttpClientTaskState state, final String title, final String message) {
        synchronized (task) {
            if (task.mState == HttpClientTaskState.Cancelled) {
                return;
            }
            task.mState = state;
            task.mTitle = title;
            task.mMessage = message;
        }
        task.onFailure(title, message);
    }
}
