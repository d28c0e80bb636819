/*
 * Runs SplashActivity on intents built by SplashActivity.createIntent and checks which activity it
 * starts afterwards. On resume it starts none. On restart it starts the programme list in a
 * cleared new task. It forwards a pending intent only when that intent names the app's own
 * package, and hands on the external-view extras only for a known view. create advances the main
 * looper by a second before each createIntent call. next launches the splash, waits until it
 * finishes, and returns the next started intent that Robolectric recorded.
 */
package de.evlator.tvdigital.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import de.evlator.gong.model.KlackViewEnum;
import de.lorvanix.tvdigital.start.Device;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The branches of SplashActivity.startNextActivity, on the intents SplashActivity.createIntent builds. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
public class SplashActivityTest {
    private android.app.Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Device.prepare(app);
        // the debounce time is static and outlives a test's clock
        java.lang.reflect.Field last = de.evlator.gong.app.SplashActivity.class.getDeclaredField("sLastFired");
        last.setAccessible(true);
        // -1000 lies well before any reading of the looper clock once create has idled a second.
        // Even at a clock of 0 that clock reads 1000 ms, 2000 ms after the stored value, so the
        // first call in a test is never debounced.
        last.setLong(null, -1000L);
    }

    @Test
    public void resumeStartsNothing() throws Exception {
        // With the application as context, task root and no restart, the intent is marked
        // "resume". next then returns null, because nothing was started.
        Intent splash = create(app, true, false);
        assertTrue(splash.getBooleanExtra("resume", false));
        assertNull(next(splash));
    }

    @Test
    public void restartStartsTheStartupScreenInANewTask() throws Exception {
        Intent splash = create(app, true, true);
        assertFalse(splash.hasExtra("resume"));
        Intent started = next(splash);
        assertEquals(ProgramActivityPhone.class.getName(), started.getComponent().getClassName());
        // Only the NEW_TASK and CLEAR_TASK bits are compared; other flags on the intent may be set
        // as well.
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(flags, started.getFlags() & flags);
    }

    @Test
    public void pendingIntentIsForwardedOnlyInsideThePackage() throws Exception {
        Intent own = new Intent(app, TVPlanerActivityPhone.class).putExtra("widgetExternal", true);
        // get() returns the activity without running its lifecycle. It serves only as a context
        // carrying the pending intent for createIntent.
        Intent splash = create(Robolectric.buildActivity(Activity.class, own).get(), true, false);
        assertFalse(splash.hasExtra("resume"));
        assertEquals(TVPlanerActivityPhone.class.getName(), next(splash).getComponent().getClassName());

        // Same extra, but the intent names another package. The splash then starts the programme
        // list in the app's own package instead.
        Intent outside = new Intent().setClassName("com.example.other", "com.example.other.Widget").putExtra("widgetExternal", true);
        splash = create(Robolectric.buildActivity(Activity.class, outside).get(), true, false);
        Intent started = next(splash);
        assertEquals(app.getPackageName(), started.getComponent().getPackageName());
        assertEquals(ProgramActivityPhone.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void externalViewIsHandedOnWhenItNamesAView() throws Exception {
        // The extras are added after createIntent, onto the intent the splash receives.
        Intent splash = create(app, false, false).putExtra("fromExtern", true)
                .putExtra("toOpenView", KlackViewEnum.highlights.ordinal()).putExtra("url_from_extern", "pit:view");
        Intent started = next(splash);
        assertTrue(started.getBooleanExtra("fromExtern", false));
        assertEquals(KlackViewEnum.highlights.ordinal(), started.getIntExtra("toOpenView", -1));
        assertEquals("pit:view", started.getStringExtra("url_from_extern"));

        // With an ordinal that names no view, neither "fromExtern" nor "toOpenView" is passed on.
        splash = create(app, false, false).putExtra("fromExtern", true).putExtra("toOpenView", 999);
        started = next(splash);
        assertFalse(started.hasExtra("fromExtern"));
        assertFalse(started.hasExtra("toOpenView"));
    }

    private static Intent create(android.content.Context context, boolean isTaskRoot, boolean needRestart) {
        // calls within 500 ms of the last one are debounced
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return SplashActivity.createIntent(context, isTaskRoot, needRestart);
    }

    /** Runs the splash on the intent until it has loaded the app data and finished; what it started. */
    private Intent next(Intent splash) throws Exception {
        ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class, splash).setup();
        // The deadline is measured in real time. Each round both advances the looper clock and
        // sleeps 50 ms, so work waiting on either can progress.
        long end = System.currentTimeMillis() + 10000;
        while (!c.get().isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // Fails with "splash finished" when the ten seconds pass first.
        assertTrue("splash finished", c.get().isFinishing());
        // getNextStartedActivity removes the intent it returns and gives null when nothing was
        // started.
        return shadowOf(app).getNextStartedActivity();
    }
}
