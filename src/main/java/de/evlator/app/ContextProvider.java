package de.evlator.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Knows the application and the activity in front, for code that has no context of its own.
 * {@link #init(Application)} must be called once from the application's onCreate.
 */
public final class ContextProvider {

    private static Context sApplicationContext;
    private static WeakReference<Activity> sActivity;

    private ContextProvider() {
    }

    public static synchronized void init(final Application application) {
        if (sApplicationContext == application.getApplicationContext()) {
            return;
        }
        sApplicationContext = application.getApplicationContext();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                setActivity(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                setActivity(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                setActivity(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                synchronized (ContextProvider.class) {
                    if (sActivity != null && sActivity.get() == activity) {
                        sActivity = null;
                    }
                }
            }
        });
    }

    private static synchronized void setActivity(final Activity activity) {
        sActivity = new WeakReference<>(activity);
    }

    /**
     * The activity in front (the one last created, started or resumed and not destroyed since),
     * or null.
     */
    public static synchronized Context getContext() {
        final Activity activity = sActivity != null ? sActivity.get() : null;
        return activity != null && !activity.isFinishing() ? activity : null;
    }

    /**
     * The activity in front, else the application context; null only before {@link #init}.
     */
    public static synchronized Context getAnyContext() {
        final Context context = getContext();
        return context != null ? context : sApplicationContext;
    }
}
