// Stand-in for the consent-management (CMP) SDK behind CMPWrapper: a plain dialog that asks for consent and keeps the answer.
package cmp.standin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * Shows the consent layer as a simple dialog (accept all / reject) and stores the choice in its
 * own preferences.
 */
public final class ConsentTool {

    private static final String PREFERENCES = "consent_tool";
    private static final String PROP_CONSENT = "consent";

    private static final int CONSENT_ACCEPTED = 1;
    private static final int CONSENT_REJECTED = 2;

    private ConsentTool() {
    }

    /**
     * Opens the consent layer over the activity.
     */
    public static void show(final Activity activity) {
        final SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);

        new AlertDialog.Builder(activity)
                .setTitle("Datenschutz-Einstellungen")
                .setMessage("Wir und unsere Partner verarbeiten Daten, um Inhalte und Anzeigen zu personalisieren "
                        + "und die Nutzung zu messen. Sie können Ihre Einwilligung jederzeit in den "
                        + "Datenschutz-Einstellungen ändern.")
                .setPositiveButton("Alle akzeptieren", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putInt(PROP_CONSENT, CONSENT_ACCEPTED).apply();
                    }
                })
                .setNegativeButton("Ablehnen", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putInt(PROP_CONSENT, CONSENT_REJECTED).apply();
                    }
                })
                .show();
    }
}
