package de.evlator.tvdigital.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.session.WatchItemManager;
import de.lorvanix.tvdigital.start.Host;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * J8: the search field of the search screen ("Suche" in the top bar), its minimum length, the result
 * list with day headers, a long press toggling a reminder, a tap asking for details, and no new
 * search when the screen refreshes with the same query and channels.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
public class SearchResultNGActivityTest {

    @Test
    public void quickSearchListsMatchesWithDayHeaders() throws Exception {
        final Host host = new Host().start();
        host.step("tap:Suche");
        assertTrue(host.settleUntil(() -> host.top() instanceof SearchResultNGActivity, 5000));
        final SearchResultNGActivity a = (SearchResultNGActivity) host.top();

        // fewer than 2 characters, '*' and spaces not counted: no search
        for (String text : new String[] {"K", "* *", "K*"}) {
            search(host, text);
            assertEquals("Suchfeld muss mindestens zwei Zeichen beinhalten.", ShadowToast.getTextOfLatestToast());
            assertFalse(a.getIntent().hasExtra("searchAll"));
            ShadowToast.reset();
        }

        search(host, "Kommissarin");
        assertTrue(host.settleUntil(() -> a.aAdapter.getItemCount() > 1, 8000));
        host.settle(500);
        assertEquals("Kommissarin Berg", ((TextView) host.find("item_title")).getText().toString());
        // a day header such as "Heute, Donnerstag 17.12." (which day comes first depends on the hour)
        assertTrue(((TextView) host.find("item_text")).getText().toString().matches("\\S+, \\S+ \\d\\d\\.\\d\\d\\."));
        assertEquals(View.GONE, a.findViewById(de.lorvanix.tvdigital.R.id.watermark).getVisibility());

        // long press on the last shown broadcast row (later, so a reminder is possible) toggles its reminder
        final RecyclerView list = a.aRecyclerView;
        int last = list.getChildCount() - 1;
        while (list.getChildAt(last).findViewById(de.lorvanix.tvdigital.R.id.item_title) == null) {
            last--; // an ad slot
        }
        final View row = list.getChildAt(last);
        final int before = WatchItemManager.getWatchItems().length;
        row.performLongClick();
        assertEquals(before + 1, WatchItemManager.getWatchItems().length);
        row.performLongClick();
        assertEquals(before, WatchItemManager.getWatchItems().length);

        // a tap asks for the details of the row
        host.step("tap:Kommissarin Berg");
        final Intent details = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(AbstractDetailNGActivity.class.isAssignableFrom(Class.forName(details.getComponent().getClassName())));

        // a refresh with the same query and channels keeps the result, no new search
        final BroadcastDataNG data = a.aData;
        a.onRefresh();
        assertSame(data, a.aData);

        search(host, "Xylophonquartett");
        assertTrue(host.settleUntil(() -> a.findViewById(de.lorvanix.tvdigital.R.id.subframe_no_result).getVisibility() == View.VISIBLE, 8000));
        assertEquals("Es wurden leider keine passenden\nSendungen gefunden.",
                ((TextView) a.findViewById(de.lorvanix.tvdigital.R.id.subframe_no_result)).getText().toString());
    }

    private static void search(Host host, String text) throws Exception {
        host.step("type:activity_search=" + text);
        host.step("tap:btn_search_in_view");
        host.settle(300);
    }
}
