package de.evlator.gong.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Base of the small popup activities (progress, questions, share). They run with a dialog theme;
 * a non-cancelable one ignores Back and touches outside its window, so it always ends with its
 * result.
 */
public abstract class AbstractDialogActivity extends AbstractActivity {

    private boolean aCancelable = true;

    /**
     * Whether Back or a touch outside the dialog closes it (default true).
     */
    public void setCancelable(final boolean cancelable) {
        aCancelable = cancelable;
        setFinishOnTouchOutside(cancelable);
    }

    @Override
    public void onBackPressed() {
        if (aCancelable) super.onBackPressed();
    }

    /**
     * Whether a network connection is up (or being set up).
     */
    protected boolean isNetworkUp() {
        final ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;

        return info != null && info.isConnectedOrConnecting();
    }
}
