package de.evlator.tvdigital.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import de.lorvanix.tvdigital.start.Host;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J20: the data server's ad configuration puts the placeholder ad into a slot of the programme list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
public class ProgramAdsTest {

    @Test
    public void programmeListShowsPlaceholderAdInItsSlot() throws Exception {
        Host host = new Host().start();
        assertTrue(host.settleUntil(() -> host.top() instanceof ProgramActivityPhone && host.shows("Anzeige"), 10000));
        View slot = host.find("bc_list_row_ad");
        assertTrue(((ViewGroup) slot).getChildCount() > 0);

        // the activity's stop drops its ad views from their slots
        ((AdDistributorActivity) host.top()).clearAllAds();
        assertEquals(0, ((ViewGroup) slot).getChildCount());

        // back from another screen, the list's resume asks for its ad views again
        host.startActivity(new Intent(host.top(), ImprintActivityPhone.class));
        host.settle(1000);
        host.step("back");
        assertTrue(host.settleUntil(() -> host.top() instanceof ProgramActivityPhone && host.shows("Anzeige"), 5000));
    }

    @Test
    public void interstitialsComeUpWithTheirPage() throws Exception {
        Host host = new Host().start();
        for (Class<?> cls : new Class<?>[] {InterstitialActivity.class, de.evlator.gong.app.InterstitialActivity.class}) {
            host.startActivity(new Intent(host.top(), cls).putExtra("url", "http://127.0.0.1:18642/page/imprint"));
            host.settle(1000);
            assertEquals(cls, host.top().getClass());
            assertEquals("http://127.0.0.1:18642/page/imprint", ((WebView) host.find("webview")).getUrl());
        }
    }
}
