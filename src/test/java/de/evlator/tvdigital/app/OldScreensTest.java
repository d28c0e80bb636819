/*
 * Starts each listed activity class by an explicit intent and checks that it ends up as the top
 * activity. Failures are collected rather than thrown, so one run reports every screen that ends
 * elsewhere or throws, and the final comparison against an empty list prints them all.
 */
package de.evlator.tvdigital.app;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import de.lorvanix.tvdigital.start.Host;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** J22: the screens nothing routes to come up when started by intent, as the manifest declares them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
public class OldScreensTest {

    @Test
    public void eachOldScreenComesUp() throws Exception {
        Host host = new Host().start();
        // The wait's result is not asserted; the loop starts its screens either way.
        host.settleUntil(() -> host.top() instanceof ProgramActivityPhone, 10000);
        List<String> failed = new ArrayList<>();
        for (Class<? extends Activity> cls : new Class[] {ProgramActivity.class,
                GalleryActivity.class, SettingsActivity.class, ProjectionActivity.class, RememberSelectionActivity.class,
                SearchActivity.class, ChannelsActivity.class}) {
            try {
                host.startActivity(new Intent(RuntimeEnvironment.getApplication(), cls));
                host.settle(1000);
                // Exact class equality, so a subclass coming up on top also counts as a failure.
                if (host.top() == null || host.top().getClass() != cls) {
                    failed.add(cls.getSimpleName() + " -> " + (host.top() == null ? null : host.top().getClass().getSimpleName()));
                }
            } catch (Throwable t) {
                t.printStackTrace();
                // Throwable also catches errors, so one broken screen does not stop the rest from
                // being tried.
                failed.add(cls.getSimpleName() + ": " + t);
            }
        }
        assertEquals(new ArrayList<String>(), failed);
    }
}
