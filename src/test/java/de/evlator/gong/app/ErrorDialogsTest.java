/*
 * Checks the two error screens that a failed request leads to. With the network off before start,
 * the first app-data load ends on ErrorActivity, and its yes button, pressed once the network is
 * back, reaches ProgramActivityPhone. A deep link to a broadcast that no cache holds, opened
 * offline, ends on NetworkDownActivity. Its yes button then loads the details, and its no button
 * leaves that screen.
 */
package de.evlator.gong.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.tvdigital.app.AbstractDetailNGActivity;
import de.evlator.tvdigital.app.ProgramActivityPhone;
import de.lorvanix.tvdigital.start.Host;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J21: a failed request shows the error / network-down dialog; retry tries again, close leaves the app. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
public class ErrorDialogsTest {
    private final Host host = new Host();

    @After
    public void tearDown() {
        // Turns the network back on after each test, also when an assertion stopped the test while
        // it was offline.
        host.network(true);
    }

    @Test
    public void failedAppDataLoadShowsErrorAndRetryLoadsAgain() throws Exception {
        host.network(false);
        host.start();
        assertTrue(host.settleUntil(() -> host.top() instanceof ErrorActivity, 10000));
        assertEquals(ErrorActivity.class, host.top().getClass());
        // The network must be back before the yes tap, or the retried load would fail again and
        // stay on the error screen.
        host.network(true);
        host.step("tap:popupdialog_button_yes");
        assertTrue(host.settleUntil(() -> host.top() instanceof ProgramActivityPhone, 10000));
    }

    @Test
    public void detailsWithoutNetworkShowNetworkDownRetryLoadsThemCloseLeaves() throws Exception {
        // the broadcasts seen stay in static fields across the tests of this JVM: start from none
        for (String name : new String[] {"sCache", "sCacheByChannel"}) {
            java.lang.reflect.Field cache = BroadcastFactoryNG.class.getDeclaredField(name);
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        }
        host.start();
        org.json.JSONArray later = broadcastsInThreeDays();
        host.step("network:off");
        // The caches were cleared and the broadcast lies three days ahead, so the app has to
        // request it, and the request fails while the network is off.
        host.step("link:tvdigital://tipp/" + later.getJSONObject(0).getLong("id"));
        assertTrue(host.settleUntil(() -> host.top() instanceof NetworkDownActivity, 10000));
        assertTrue(((TextView) host.find("popupdialog_message")).getText().toString().contains("keine Verbindung"));
        host.step("network:on");
        host.step("tap:popupdialog_button_yes");
        // Success means the retried request returned the details: an AbstractDetailNGActivity
        // whose item_description is shown and not empty.
        assertTrue(host.settleUntil(() -> host.top() instanceof AbstractDetailNGActivity && host.shows("item_description") && ((TextView) host.find("item_description")).length() > 0, 10000));

        host.step("network:off");
        // A second broadcast is used, so the details loaded above cannot answer this request.
        host.step("link:tvdigital://tipp/" + later.getJSONObject(1).getLong("id"));
        assertTrue(host.settleUntil(() -> host.top() instanceof NetworkDownActivity, 10000));
        host.step("tap:popupdialog_button_no");
        assertTrue(host.settleUntil(() -> !(host.top() instanceof NetworkDownActivity), 5000));
    }

    /** The broadcasts of channel 12 three days ahead: in no list or cache of a fresh start. */
    private static org.json.JSONArray broadcastsInThreeDays() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18642/broadcasts").openConnection();
        c.setDoOutput(true);
        // The date is in seconds, three days ahead: with a clock of 1,000,000,000 ms it is
        // 1,000,000 + 259,200 = 1,259,200.
        c.getOutputStream().write(("{\"kind\":\"station\",\"channels\":[12],\"date\":" + (System.currentTimeMillis() / 1000 + 3 * 86400) + "}").getBytes(StandardCharsets.UTF_8));
        // The "\\A" delimiter makes Scanner return the whole reply as one token; the broadcasts
        // sit under rows[0].
        String json = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        return new JSONObject(json).getJSONArray("rows").getJSONObject(0).getJSONArray("broadcasts");
    }
}
