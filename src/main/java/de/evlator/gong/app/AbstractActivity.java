package de.evlator.gong.app;

import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.FragmentActivity;

import de.evlator.gong.model.session.AbstractSession;
import de.evlator.gong.model.session.SessionHandler;

/**
 * Root of the app's activities. It gives access to the session and its handler and runs a refresh
 * cycle: onRefresh() runs on every resume, and doRefresh() asks for one more while the activity is
 * in front (several requests in a row give one refresh). When the last started activity of the app
 * stops, the one stopping gets onSessionStop().
 */
public abstract class AbstractActivity extends FragmentActivity {

    private Handler aRefreshHandler;
    private boolean aResumed;
    private boolean aRefreshPosted;

    private final Runnable aRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            aRefreshPosted = false;
            if (aResumed && !isFinishing()) onRefresh();
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        aRefreshHandler = new Handler(getMainLooper());
    }

    @Override
    protected void onResume() {
        super.onResume();
        aResumed = true;
        // A refresh still posted is covered by this one.
        if (aRefreshPosted) {
            aRefreshHandler.removeCallbacks(aRefreshRunnable);
            aRefreshPosted = false;
        }
        onRefresh();
    }

    @Override
    protected void onPause() {
        aResumed = false;
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // super.onStop() has told the application that this activity stopped. A rotation is no
        // stop of the app.
        if (!isChangingConfigurations() && getApplication() instanceof AbstractApplication
                && !((AbstractApplication)getApplication()).hasStartedActivities()) {
            onSessionStop();
        }
    }

    @Override
    protected void onDestroy() {
        if (aRefreshHandler != null) aRefreshHandler.removeCallbacks(aRefreshRunnable);
        aRefreshPosted = false;
        super.onDestroy();
    }

    /**
     * Brings the screen up to date with the intent's extras and the session. Runs on the main
     * thread, on every resume and after doRefresh().
     */
    protected void onRefresh() {
    }

    /**
     * Asks for onRefresh(). While the activity is in front it runs once on the main thread after
     * the current work; otherwise the next resume refreshes.
     */
    protected void doRefresh() {
        if (aResumed && !aRefreshPosted && aRefreshHandler != null) {
            aRefreshPosted = true;
            aRefreshHandler.post(aRefreshRunnable);
        }
    }

    /**
     * Called when the app leaves the foreground: this activity was the last one started.
     */
    protected void onSessionStop() {
    }

    protected AbstractSession getSession() {
        return AbstractApplication.getSession(this);
    }

    protected SessionHandler getSessionHandler() {
        return AbstractApplication.getSessionHandler(this);
    }
}
