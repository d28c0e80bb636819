package de.evlator.gong.app;

import android.os.Bundle;

import de.evlator.gong.base.R;
import de.evlator.gong.model.session.AbstractSession;

/**
 * The start screen. It loads the app data (channels, channel groups, genres) through the session,
 * then calls startNextActivity() and finishes. If the data are already there and fresh, it goes on
 * at once. A failed load shows ErrorActivity; coming back from it (retry) loads again.
 */
public abstract class SplashActivity extends AbstractActivity implements AbstractSession.AppDataListener {

    /**
     * Uptime (ms) when the last splash intent was produced; lets subclasses ignore repeated starts.
     */
    protected static long sLastFired;

    private boolean aLoading;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
    }

    @Override
    protected void onRefresh() {
        super.onRefresh();

        if (aLoading) return;
        if (!getSessionHandler().isAppDataRefreshRequired()) {
            onAppDataLoaded();
        } else {
            aLoading = true;
            getSession().loadAppData(this);
        }
    }

    @Override
    public void onAppDataLoaded() {
        aLoading = false;
        if (isFinishing() || isDestroyed()) return;

        ((AbstractApplication)getApplication()).setStarted();
        startNextActivity();
        finish();
    }

    @Override
    public void onAppDataFailed(final String message) {
        aLoading = false;
        if (isFinishing() || isDestroyed()) return;

        ErrorActivity.startActivity(this, message);
    }

    /**
     * Starts the screen that follows the splash (or nothing, to resume the task as it was).
     */
    protected abstract void startNextActivity();
}
