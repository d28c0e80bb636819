package de.evlator.gong.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import de.evlator.util.Log;

/**
 * Base of the programme-guide screens: a klack screen that can hand links to other apps.
 */
public abstract class AbstractEPGActivity extends AbstractKlackActivity {

    /**
     * Opens the URL in the app that handles it (usually the browser). An empty URL does nothing.
     */
    public void openLinkExternal(final String url) {
        if (TextUtils.isEmpty(url)) return;

        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // asks browsers to reuse one window for this app
            intent.putExtra("com.android.browser.application_id", getPackageName());
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(this, e);
            Toast.makeText(this, "Es konnte keine passende App gefunden werden.", Toast.LENGTH_SHORT).show();
        }
    }
}
