/*
 * Opens the tips screen from the drawer and checks how a tip's time and description are formatted.
 * It then taps the tip visible on screen, reads the intent that tap started, and switches to the
 * next two days, checking the time hint each screen is started with. onScreen walks the view tree
 * depth-first and returns the first item_title text that is actually visible.
 */
package de.evlator.tvdigital.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import de.evlator.gong.model.Time;
import de.lorvanix.tvdigital.start.Host;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J4: the tips of today, tomorrow and the day after, opened from the navigation drawer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
public class HighlightsActivityTest {

    @Test
    public void tipsOfThreeDaysAndTapAskForDetails() throws Exception {
        Host host = new Host().start();
        host.step("tap:Menü");
        host.settle(1500);
        host.show("menu");
        host.step("tap:Tipps");
        // Waits up to 10 s for the screen and at least one title.
        assertTrue(host.settleUntil(() -> host.top() instanceof HighlightsNGActivity && host.shows("item_title"), 10000));
        // Expects a range such as "20:15 - 21:45".
        assertTrue(((TextView) host.find("item_time")).getText().toString().matches("\\d\\d:\\d\\d - \\d\\d:\\d\\d"));
        assertTrue(((TextView) host.find("item_description")).getText().toString().contains(" | "));

        // a tap on a tip of today asks for its details (they open once the details job works)
        host.step("tap:" + onScreen(host.top().getWindow().getDecorView()).getText());
        // Running the main looper's pending work lets the started activity be recorded before it
        // is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent details = shadowOf(host.top().getApplication()).getNextStartedActivity();
        assertEquals(ProgramDetailActivity.class.getName(), details.getComponent().getClassName());
        // Any positive id passes; -1 means the extra is absent.
        assertTrue(details.getLongExtra("id", -1) > 0);

        host.step("tap:Morgen");
        host.settle(2000);
        // The hint is compared by ordinal, so the order of Time's constants is part of the intent.
        assertEquals(Time.Tomorrow.ordinal(), host.top().getIntent().getIntExtra("timeHint", -1));
        assertTrue(onScreen(host.top().getWindow().getDecorView()) != null);
        host.step("tap:Übermorgen");
        host.settle(2000);
        assertEquals(Time.DayAfterTomorrow.ordinal(), host.top().getIntent().getIntExtra("timeHint", -1));
        assertTrue(onScreen(host.top().getWindow().getDecorView()) != null);
    }

    /** The first tip title on the screen (the pager keeps the neighbour pages beside it). */
    private static TextView onScreen(View v) {
        // getGlobalVisibleRect returns false for a view with no visible part on screen, which
        // skips titles on pages beside the current one.
        if (v instanceof TextView && "item_title".equals(idName(v)) && v.getGlobalVisibleRect(new Rect())) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = onScreen(((ViewGroup) v).getChildAt(i));
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    private static String idName(View v) {
        // getId() > 0 skips views without an id (View.NO_ID is -1), so only assigned ids are
        // looked up by name.
        return v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : null;
    }
}
