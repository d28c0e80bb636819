package de.evlator.net.http;

/**
 * The states an {@link HttpClientTask} passes through in {@link HttpClient}. Finished, Cancelled
 * and the failures end a run.
 */
public enum HttpClientTaskState {

    /** not run yet (or reset) */
    None(false, false),
    /** opening the connection and waiting for the answer */
    Connecting(false, false),
    /** the answer body is being handed to onProcess */
    Processing(false, false),
    /** done, onFinish was called */
    Finished(true, false),
    /** aborted before it finished */
    Cancelled(true, false),
    /** no connection or no answer, also after all retries */
    FailureConnection(true, true),
    /** the server answered with a status other than 2xx */
    FailureNonOkStatusCodeReceived(true, true),
    /** onProcess threw or marked the answer as unusable */
    FailureProcessing(true, true);

    private final boolean aFinished;
    private final boolean aFailure;

    HttpClientTaskState(final boolean finished, final boolean failure) {
        aFinished = finished;
        aFailure = failure;
    }

    public boolean isFinished() {
        return aFinished;
    }

    public boolean isFailure() {
        return aFailure;
    }
}
