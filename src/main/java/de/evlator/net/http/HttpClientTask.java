/*
 * Base for HTTP request callbacks: a state, package-set URL, title and message, and empty
 * onProcess, onFinish and onFailure hooks for subclasses. setErrorState accepts only failure
 * states, and resetState returns to None so the task can be reused.
 */
package de.evlator.net.http;

import java.io.IOException;
import java.io.InputStream;

public abstract class HttpClientTask {

    HttpClientTaskState mState = HttpClientTaskState.None;

    String mUrl;
    String mTitle;
    String mMessage;

    protected final String getUrl() {
        return mUrl;
    }

    public boolean isAggressiveWanted() {
        return true;
    }

    public final HttpClientTaskState getState() {
        return mState;
    }

    protected void setErrorState(HttpClientTaskState state) {
        if (state.isFailure()) {
            mState = state;
        }
    }

    public void onProcess(InputStream stream) throws IOException {
    }

    public void onFinish() {
    }

    public void onFailure(String title, String message) {
    }

    public boolean abort() {
        // Tasks that are already finished keep their state, and abort returns false.
        if (!mState.isFinished()) {
            mState = HttpClientTaskState.Cancelled;
            return true;
        }
        return false;
    }

    public void resetState() {
        mState = HttpClientTaskState.None;
    }

}
