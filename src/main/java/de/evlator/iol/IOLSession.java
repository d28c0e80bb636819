/*
 * A static facade that forwards session and event calls to an implementation class loaded by name
 * at class init. If the class cannot be loaded, or the API level is below 10, sImpl stays null and
 * every method does nothing. The facade remembers the last reported content type and id, so
 * logEventViewAppeared can decide whether a view is new or only refreshed. The tracking flag
 * blocks events from being forwarded, but the remembered view state is still updated.
 */
package de.evlator.iol;

import android.content.Context;
import android.os.Build;
import androidx.annotation.NonNull;
import android.text.TextUtils;

public class IOLSession {

    /**
     * Starts true, so events are forwarded until initIOLSession or setTrackingEnabled turns
     * tracking off.
     */
    private static boolean sTrackingEnabled = true;

    private static final Impl sImpl;

    /**
     * Content type and id of the last appeared or refreshed view; logEventViewDisappeared and
     * onAllActivitiesStopped clear them.
     */
    private static String sLastCategory;
    private static String sLastComment;

    static {
        Impl impl = null;
        if (Build.VERSION.SDK_INT >= 10) {
            try {
                // Loading by name lets the class be absent; any Throwable, whether a missing
                // class, a failed cast or an instantiation error, leaves sImpl null. newInstance
                // needs a public no-arg constructor.
                impl = (Impl) IOLSession.class.getClassLoader().loadClass("de.evlator.iol.IOLSessionImpl").newInstance();
            } catch (Throwable t) {
                // Ignore if missing
            }
        }
        sImpl = impl;
    }

    interface Impl {
        public void logEventViewAppeared(@NonNull String contentType, @NonNull String contentId);
        public void logEventViewRefreshed(@NonNull String contentType, @NonNull String contentId);
        public void initIOLSession(@NonNull Context context, @NonNull String instanceId, boolean useTestConfig);
        public void terminateSession();
        public void logEventAdvertisementClose();
        public void logEventAdvertisementOpen();
        public void logEventLoginSucceeded();
        public void logEventLoginFailed();
        public void logEventLoginLogout();
        public void startSession();
        public void onActivityStart();
        public void onActivityStop();
    }

    public static void setTrackingEnabled(boolean trackingEnabled) {
        // Acts only on a real change, so repeated calls do not restart or terminate the session
        // again; with no implementation the flag is not updated either.
        if ((sImpl != null) && (sTrackingEnabled != trackingEnabled)) {
            sTrackingEnabled = trackingEnabled;
            if (trackingEnabled) {
                sImpl.startSession();
            } else {
                sImpl.terminateSession();
            }
        }
    }

    private IOLSession() {}

    public static void initIOLSession(@NonNull Context context, @NonNull String instanceId, boolean useTestConfig, boolean trackingEnabled) {
        if (sImpl != null) {
            // Sets the flag directly without comparing it to the old value; when tracking is off,
            // the new session is terminated right after it is initialised.
            sTrackingEnabled = trackingEnabled;
            sImpl.initIOLSession(context, instanceId, useTestConfig);
            if (!trackingEnabled) {
                sImpl.terminateSession();
            }
        }
    }

    public static void onActivityStart() {
        if (sImpl != null) {
            // Lifecycle calls are forwarded whatever the tracking flag says.
            sImpl.onActivityStart();
        }
    }

    public static void onActivityStop() {
        if (sImpl != null) {
            sImpl.onActivityStop();
        }
    }

    public static void logEventLoginSucceeded() {
        if ((sImpl != null) && sTrackingEnabled) {
            sImpl.logEventLoginSucceeded();
        }
    }

    public static void logEventLoginFailed() {
        if ((sImpl != null) && sTrackingEnabled) {
            sImpl.logEventLoginFailed();
        }
    }

    public static void logEventLoginLogout() {
        if ((sImpl != null) && sTrackingEnabled) {
            sImpl.logEventLoginLogout();
        }
    }

    public static void logEventViewAppeared(@NonNull String contentType, String contentId, boolean forceType) {
        if (sImpl != null) {
            // A repeat of the same type counts as a refresh unless forceType requires the id to
            // match too. With last ("tv", "1"), the call ("tv", "2", false) refreshes, but ("tv",
            // "2", true) reports a new appearance.
            if (TextUtils.equals(sLastCategory, contentType) && (!forceType || TextUtils.equals(sLastComment, contentId))) {
                logEventViewRefreshed(contentType, contentId);
            } else {
                if (sLastCategory != null) {
                    // The category matches, so this only clears the stored state; nothing reaches
                    // the implementation.
                    logEventViewDisappeared(sLastCategory, null);
                }
                if (sTrackingEnabled) {
                    sImpl.logEventViewAppeared(contentType, contentId);
                }
                sLastCategory = contentType;
                sLastComment = contentId;
            }
        }
    }

    public static void logEventViewRefreshed(@NonNull String contentType, String contentId) {
        if (sImpl != null) {
            // A category change clears sLastComment first, so the id check below then compares
            // against null. With last ("a", "1"), refreshing ("b", "1") is still forwarded.
            if ((sLastCategory != null) && !sLastCategory.equals(contentType)) {
                logEventViewDisappeared(sLastCategory, null);
            }
            // Repeats of the same id are not sent again.
            if (sTrackingEnabled && !TextUtils.equals(sLastComment, contentId)) {
                sImpl.logEventViewRefreshed(contentType, contentId);
            }
            sLastCategory = contentType;
            sLastComment = contentId;
        }
    }

    public static void logEventViewDisappeared(@NonNull String contentType, String contentId) {
        // Clears state only if contentType is the last reported one; contentId is ignored and
        // nothing is forwarded.
        if ((sImpl != null) && TextUtils.equals(sLastCategory, contentType)) {
            sLastCategory = null;
            sLastComment = null;
        }
    }

    public static void logEventAdvertisementOpen() {
        if ((sImpl != null) && sTrackingEnabled) {
            sImpl.logEventAdvertisementOpen();
        }
    }

    public static void logEventAdvertisementClose() {
        if ((sImpl != null) && sTrackingEnabled) {
            sImpl.logEventAdvertisementClose();
        }
    }

    public static void onAllActivitiesStopped() {
        if (sImpl != null) {
            // With the state cleared, the next view reported after returning counts as a new
            // appearance.
            sLastCategory = null;
            sLastComment = null;
        }
    }

}
