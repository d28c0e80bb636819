/*
 * Drives the phone app from its launcher into the detail screen and checks the detail pager: the
 * broadcast's text, actors and three-image gallery, reduced details while sliding, the landscape
 * layout, both ends of the list, an id added in front, and sharing. openDetails is where every
 * test begins: it moves the programme list to a fixed time, taps a title and waits until the
 * pager's selected page has bound a broadcast. The pager, selected and secondaryTitle helpers look
 * their views up on the top activity at each call, so they follow an activity that was recreated
 * or newly started.
 */
package de.evlator.tvdigital.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import de.lorvanix.tvdigital.R;
import de.lorvanix.tvdigital.start.Host;
import de.evlator.tvdigital.model.ProgramDetailsNGNewAdapter;
import de.evlator.tvdigital.ui.ProgramDetailView;
import de.evlator.ui.ViewPagerV;
import de.evlator.ui.util.ViewUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** J5 and J11 on a phone: details from the programme list, the detail pager's ends, share. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
public class ProgramDetailTest {

    /**
     * Each call starts a new Host. The time is the next Thursday, or today if today is a Thursday
     * (nextOrSame), at 20:15 in the Europe/Berlin zone, turned into epoch milliseconds.
     */
    private Host openDetails(String title) throws Exception {
        Host host = new Host().start();
        // the stand-in's ZDF shows it at 20:15 on Thursdays: that time, as the date-time picker hands it on
        long thursday = java.time.LocalDate.now(java.time.ZoneId.of("Europe/Berlin"))
                .with(java.time.temporal.TemporalAdjusters.nextOrSame(java.time.DayOfWeek.THURSDAY))
                .atTime(20, 15).atZone(java.time.ZoneId.of("Europe/Berlin")).toInstant().toEpochMilli();
        ((AbstractPhoneKlackActivity) host.top()).onTimeSelected(thursday, false, true);
        // Waits up to 8 s for the title to be shown in the list, because the tap that follows
        // finds the row by its visible text.
        assertTrue(host.settleUntil(() -> host.shows(title), 8000));
        host.step("tap:" + title);
        // Both conditions are needed: the detail activity can be on top while its selected page
        // still has no broadcast bound.
        assertTrue(host.settleUntil(() -> host.top() instanceof ProgramDetailActivity && selected(host) != null
                && selected(host).getBroadcast() != null, 8000));
        return host;
    }

    /**
     * The pager is looked up again on each call, so after a new activity starts this returns a
     * different instance; a later test compares instances to tell the two activities apart.
     */
    private static ViewPagerV pager(Host host) {
        return (ViewPagerV) host.top().findViewById(R.id.detail_pager);
    }

    private static ProgramDetailView selected(Host host) {
        return (ProgramDetailView) pager(host).getSelectedView();
    }

    /**
     * Tests expect this title as "position / count", with a 1-based position.
     */
    private static String secondaryTitle(Host host) {
        return ((TextView) host.top().findViewById(de.lorvanix.base.R.id.navigation_top_title_secondary)).getText().toString();
    }

    @Test
    public void detailsShowTheBroadcastWithGalleryAndSwipeOn() throws Exception {
        Host host = openDetails("Kommissarin Berg");
        assertEquals("Kommissarin Berg", selected(host).getBroadcast().title);
        assertTrue(((TextView) selected(host).findViewById(de.lorvanix.base.R.id.item_description)).getText().toString().contains("Freiburg"));
        assertTrue(((TextView) selected(host).findViewById(R.id.item_actor)).getText().toString().contains("Julia Stern"));
        // a page emptied for a missing item and given the broadcast again shows its actors again, also
        // the second time, when it is the very broadcast object shown before
        ProgramDetailView first = selected(host);
        // Long.MIN_VALUE is used as an id that no broadcast in the list carries.
        long firstId = first.getBroadcastId();
        for (int i = 0; i < 2; i++) {
            first.update(Long.MIN_VALUE);
            first.update(firstId);
        }
        assertEquals(android.view.View.VISIBLE, first.findViewById(R.id.item_actor).getVisibility());
        ViewPagerV gallery = ViewUtil.findViewByClass(selected(host), ViewPagerV.class);
        // Both conditions are checked: the adapter can report three images before the gallery has
        // laid out any page.
        assertTrue(host.settleUntil(() -> gallery.getAdapter().getCount() == 3 && gallery.getChildCount() > 0, 5000));
        // The gallery's first entry must be the URL ending in "_1.png", so the images keep their
        // order.
        assertTrue(((String) gallery.getAdapter().getItem(0)).endsWith("_1.png"));
        // while the pager slides, details are reduced: a page rebuilt then fetches its gallery only
        // once the slide has ended
        ProgramDetailsNGNewAdapter adapter = (ProgramDetailsNGNewAdapter) pager(host).getAdapter();
        // With full details off, asking the adapter for the page again and rebinding it leaves the
        // gallery at a single entry, even after 500 ms of settling.
        adapter.setShowFullDetails(false);
        adapter.getDetailView(pager(host), first);
        first.update(Long.MIN_VALUE);
        first.update(firstId);
        host.settle(500);
        assertEquals(1, gallery.getAdapter().getCount());
        // Turning full details back on and asking for the page again is enough for the gallery to
        // fetch all three images.
        adapter.setShowFullDetails(true);
        adapter.getDetailView(pager(host), first);
        assertTrue(host.settleUntil(() -> gallery.getAdapter().getCount() == 3, 5000));

        int position = pager(host).getSelectedItemPosition();
        pager(host).setSelection(position + 1);
        assertTrue(host.settleUntil(() -> pager(host).getSelectedItemPosition() == position + 1, 3000));
        // The title is 1-based: from index p the pager moves to p + 1, and the title reads p + 2.
        // For example, index 4 of 10 moves to 5 and shows "6 / 10".
        assertEquals((position + 2) + " / " + pager(host).getCount(), secondaryTitle(host));
        // The pager's item id for a page equals the id of the broadcast that page shows.
        assertEquals(pager(host).getSelectedItemId(), selected(host).getBroadcastId());
    }

    @Test
    public void landscapeShowsTheGalleryAlone() throws Exception {
        Host host = openDetails("Kommissarin Berg");
        // "+land" adds landscape to the current qualifiers. recreate then rebuilds the activity
        // with landscape resources.
        RuntimeEnvironment.setQualifiers("+land");
        host.top().recreate();
        host.settle(1000);
        // The selected page is fetched again because recreate replaces every view.
        assertTrue(host.settleUntil(() -> selected(host) != null && selected(host).getBroadcast() != null, 5000));
        assertEquals(android.view.View.VISIBLE, selected(host).findViewById(R.id.frame_pager_landscape).getVisibility());
        assertEquals(android.view.View.GONE, selected(host).findViewById(R.id.frame_pager_portrait).getVisibility());
        // The search is limited to the landscape frame, so a gallery in the hidden portrait frame
        // cannot meet the check.
        ViewPagerV gallery = ViewUtil.findViewByClass(selected(host).findViewById(R.id.frame_pager_landscape), ViewPagerV.class);
        assertTrue(host.settleUntil(() -> gallery.getAdapter().getCount() == 3 && gallery.getChildCount() > 0, 5000));
    }

    @Test
    public void firstAndLastBroadcastAndAnIdNotInTheList() throws Exception {
        Host host = openDetails("Kommissarin Berg");
        ViewPagerV pager = pager(host);
        // The count is read once from the first pager. It is compared later with the pager of the
        // new activity.
        int count = pager.getCount();
        pager.setSelection(0);
        assertTrue(host.settleUntil(() -> ("1 / " + count).equals(secondaryTitle(host)), 3000));
        pager.setSelection(count - 1);
        assertTrue(host.settleUntil(() -> (count + " / " + count).equals(secondaryTitle(host)), 3000));
        assertEquals(pager.getSelectedItemId(), selected(host).getBroadcastId());

        // a rebroadcast's id with the list's data: it is put in front and shown
        long listed = pager.getItemIdAtPosition(0);
        // An id 1440 above the first listed one, which the list does not hold before the new
        // start.
        long other = listed + 24 * 60;
        // The current intent is copied so all its other extras stay, and only "id" is replaced.
        Intent intent = new Intent(host.top().getIntent()).putExtra("id", other);
        host.startActivity(intent);
        assertTrue(host.settleUntil(() -> pager(host) != pager && selected(host) != null, 5000));
        // The new id is inserted at position 0. The former first broadcast moves to position 1 and
        // the count rises by one.
        assertEquals(count + 1, pager(host).getCount());
        assertEquals(0, pager(host).getSelectedItemPosition());
        assertEquals(other, pager(host).getSelectedItemId());
        assertEquals(listed, pager(host).getItemIdAtPosition(1));
    }

    @Test
    public void shareSendsTheBroadcastThroughTheChooser() throws Exception {
        Host host = openDetails("Kommissarin Berg");
        ((ProgramDetailActivity) host.top()).onShareClicked(host.find("button_share"));
        // Robolectric's shadow application records started intents. The share shows up as the next
        // one.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent in its EXTRA_INTENT extra.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertNotNull(send);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text is the assertion message, so a failure prints it. The title must end a
        // line, and "20:15 Uhr" must be followed on the next line by the channel.
        assertTrue(text, text.contains("Kommissarin Berg\n") && text.contains("20:15 Uhr\nZDF"));
    }
}
