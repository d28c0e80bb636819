package de.evlator.gong.cmp;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import cmp.standin.ConsentTool;

/**
 * The app's single entry to the consent-management tool (CMP).
 */
public final class CMPWrapper {

    private CMPWrapper() {
    }

    /**
     * Opens the consent tool's layer, where the user gives or changes the consent.
     */
    public static void showConsentToolSdk(@NonNull FragmentActivity activity) {
        if (!activity.isFinishing()) {
            ConsentTool.show(activity);
        }
    }
}
