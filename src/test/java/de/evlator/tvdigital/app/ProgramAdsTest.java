package de.evlator.tvdigital.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import de.lorvanix.tvdigital.R;
import de.lorvanix.tvdigital.start.Host;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** J20: the data server's ad configuration puts the stand-in's ads and the app's own ads into slots of the programme list. */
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
    public void programmeListShowsNativeAdsAndRecipeCarousel() throws Exception {
        Host host = new Host().start();
        assertTrue(host.settleUntil(() -> host.top() instanceof ProgramActivityPhone && host.shows("Bahnreisen zum Sparpreis")
                && host.shows("Streaming-Box im Test") && host.shows("Linsensuppe mit Speck"), 10000));
        // the native ad's image, given by its URL, is loaded into the ad's view
        ImageView image = ((View) host.find("Bahnreisen zum Sparpreis").getParent().getParent()).findViewById(R.id.image);
        assertTrue(host.settleUntil(() -> image.getDrawable() != null, 5000));

        // a recipe card opens its link
        host.step("tap:Linsensuppe mit Speck");
        assertEquals("https://rezepte.example/linsensuppe", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        // its arrow slides the carousel on to the next card
        LinearLayoutManager cards = (LinearLayoutManager) ((RecyclerView) host.find("custom_ad_container")).getLayoutManager();
        host.step("tap:custom_ad_next");
        assertTrue(host.settleUntil(() -> cards.findFirstCompletelyVisibleItemPosition() == 1, 3000));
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
