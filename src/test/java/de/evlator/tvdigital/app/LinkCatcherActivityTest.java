/*
 * Checks how deep links are routed. Two tests hand a link to the running app through Host and wait
 * for the target screen. linksRouteByHostAndId starts LinkCatcherActivity directly with an
 * ACTION_VIEW intent and inspects the intent it starts. route requires the activity to finish
 * right after setup and returns the next started activity Robolectric recorded, so each call
 * consumes one intent.
 */
package de.evlator.tvdigital.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import de.evlator.gong.model.KlackViewEnum;
import de.lorvanix.tvdigital.start.Host;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** J16 deep links and J17 pit: links, from the running app. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
public class LinkCatcherActivityTest {

    @Test
    public void subscriptionLinkOpensTheOffer() throws Exception {
        Host host = new Host().start();
        host.step("link:tvdigital://werbefrei");
        // Waits up to 8 s for the subscription screen.
        assertTrue(host.settleUntil(() -> host.top() instanceof SubscriptionActivityPhone, 8000));
    }

    @Test
    public void linksRouteByHostAndId() throws Exception {
        // Started only so the app is set up; the routing below does not go through this Host.
        new Host().start();
        Intent tipp = route("tvdigital://tipp/1029958915");
        // The number in the path becomes the details id as a long.
        assertEquals(KlackViewEnum.detail.ordinal(), tipp.getIntExtra("toOpenView", -1));
        assertEquals(1029958915L, tipp.getLongExtra(AbstractDetailNGActivity.EXTRA_DETAILS_ID, -1));
        // An upper-case host with a query is passed on whole as the external URL.
        Intent offer = route("tvdigital://SUBSCRIPTION?extra_layer_id=7");
        assertEquals(KlackViewEnum.subscription.ordinal(), offer.getIntExtra("toOpenView", -1));
        assertEquals("tvdigital://SUBSCRIPTION?extra_layer_id=7", offer.getStringExtra("url_from_extern"));
        assertFalse(route("tvdigital://werbefrei").hasExtra("url_from_extern"));
        // a non-numeric id and an unknown host fall back to the startup screen
        assertFalse(route("tvdigital://tipp/abc").hasExtra("toOpenView"));
        assertFalse(route("tvdigital://sonstwas").hasExtra("toOpenView"));
        // Even the fallback marks the start as coming from outside.
        assertTrue(route("tvdigital://sonstwas").getBooleanExtra("fromExtern", false));
    }

    @Test
    public void pitLinkSwitchesTheView() throws Exception {
        Host host = new Host().start();
        host.step("link:pit://showView?name=overview");
        assertTrue(host.settleUntil(() -> host.top() instanceof OverviewActivityPhone, 8000));
    }

    private static Intent route(String uri) {
        LinkCatcherActivity a = Robolectric.buildActivity(LinkCatcherActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup().get();
        assertTrue(a.isFinishing());
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
