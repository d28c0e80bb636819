/*
 * Starts the app through Host and checks the programme list. The list must fill with broadcasts
 * from at least three channels. A genre and a channel group chosen in its filters must narrow the
 * rows and reach the overview screen as intent extras. The date-time picker must return the
 * instant it was given across a daylight-saving change. texts and collect walk the visible view
 * tree of the top window and gather the text of TextViews with a given resource entry name; the
 * list checks read those texts as "genre | channel".
 */
package de.evlator.tvdigital.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import de.evlator.tvdigital.ui.DateTimePickerViewNG;
import de.lorvanix.tvdigital.start.Host;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J1, J2, J10: the launcher opens the programme list; a filter chosen there narrows it and goes on to the next screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
public class ProgramStartTest {

    @Test
    public void launcherOpensFilledProgrammeList() throws Exception {
        Host host = new Host().start();
        assertTrue(host.settleUntil(() -> host.top() instanceof ProgramActivityPhone && texts(host, "item_description").size() >= 3, 10000));
        Set<String> channels = new HashSet<>();
        for (String d : texts(host, "item_description")) {
            // The channel is the text after the first '|', trimmed: "Spielfilm | ZDF" gives "ZDF".
            // Without a '|', indexOf returns -1 and the whole text is kept.
            channels.add(d.substring(d.indexOf('|') + 1).trim());
        }
        assertTrue("channels " + channels, channels.size() >= 3);
    }

    @Test
    public void chosenGenreAndGroupNarrowTheListAndSurvive() throws Exception {
        Host host = new Host().start();
        // The result is not asserted here; the filter checks that follow fail if the list never
        // fills.
        host.settleUntil(() -> !texts(host, "item_description").isEmpty(), 10000);
        host.step("tap:Alle Genres");
        // The pause lets the filter's list of choices open before one of them is tapped.
        host.settle(500);
        host.step("tap:Filme");
        assertTrue(host.settleUntil(() -> {
            List<String> d = texts(host, "item_description");
            // allMatch is true on an empty list, so emptiness is ruled out first; every row must
            // then carry the genre "Spielfilm".
            return !d.isEmpty() && d.stream().allMatch(s -> s.startsWith("Spielfilm |"));
        }, 10000));
        host.step("tap:Alle Sender");
        host.settle(500);
        host.step("tap:Private");
        assertTrue(host.settleUntil(() -> {
            List<String> d = texts(host, "item_description");
            return !d.isEmpty() && d.stream().noneMatch(s -> s.endsWith("ZDF") || s.endsWith("Das Erste") || s.endsWith("arte"));
        }, 10000));
        // The chosen filters live in the top activity's intent, "genre" as an int and
        // "channelgroup" as a short. The -1 defaults mean an extra is missing, so both must be
        // above zero.
        int genre = host.top().getIntent().getIntExtra("genre", -1);
        short group = host.top().getIntent().getShortExtra("channelgroup", (short) -1);
        assertTrue(genre > 0 && group > 0);

        host.step("tap:Menü");
        host.settle(500);
        host.step("tap:Übersicht");
        assertTrue(host.settleUntil(() -> host.top() instanceof OverviewActivity, 5000));
        // The same two extra values must reach OverviewActivity unchanged.
        assertEquals(genre, host.top().getIntent().getIntExtra("genre", -1));
        assertEquals(group, host.top().getIntent().getShortExtra("channelgroup", (short) -1));
        assertEquals("Private", ((TextView) host.find("Private")).getText().toString());
    }

    @Test
    public void pickedDayAcrossAClockChangeIsThatDay() throws Exception {
        Host host = new Host().start();
        // The current default zone is kept so the finally block can restore it.
        TimeZone berlin = TimeZone.getDefault();
        LocalDate change = LocalDate.now(berlin.toZoneId()).plusDays(5);
        // The daylight-saving period runs from the change date to 60 days later. The target seven
        // days ahead therefore falls in summer time, two days past the 23-hour day. SimpleTimeZone
        // counts months from 0, hence getMonthValue() - 1. A day-of-week of 0 makes the
        // day-of-month exact, and 7200000 ms puts the switch at 02:00.
        LocalDate back = change.plusDays(60);
        // the clocks go forward in five days: that day has 23 hours
        TimeZone.setDefault(new SimpleTimeZone(3600000, "Test", change.getMonthValue() - 1, change.getDayOfMonth(), 0, 7200000,
                back.getMonthValue() - 1, back.getDayOfMonth(), 0, 7200000));
        try {
            DateTimePickerViewNG picker = new DateTimePickerViewNG(host.top());
            // The target is seven days ahead at 20:15:00.000 in the test zone. Counting the days
            // as 24-hour spans across the short day would come out an hour off, and the Date
            // comparison would catch that.
            Calendar week = Calendar.getInstance();
            week.add(Calendar.DAY_OF_YEAR, 7);
            week.set(Calendar.HOUR_OF_DAY, 20);
            week.set(Calendar.MINUTE, 15);
            week.set(Calendar.SECOND, 0);
            week.set(Calendar.MILLISECOND, 0);
            picker.setSelectedTimeInMillis(week.getTimeInMillis());
            assertEquals(week.getTime(), new java.util.Date(picker.getSelectedTimeInMillis()));
        } finally {
            // The default zone is global to the JVM, so it is restored even when the assertion
            // fails; otherwise later tests would run in the test zone.
            TimeZone.setDefault(berlin);
        }
    }

    /**
     * Returns an empty list when no activity is on top.
     */
    private static List<String> texts(Host host, String idName) {
        List<String> out = new ArrayList<>();
        if (host.top() != null) {
            collect(host.top().getWindow().getDecorView(), idName, out);
        }
        return out;
    }

    private static void collect(View v, String idName, List<String> out) {
        // A view that is not VISIBLE is skipped together with all its children, so rows inside
        // hidden containers are not counted.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // getId() > 0 skips views without an id, such as View.NO_ID (-1), before the name lookup.
        // getResourceEntryName throws Resources.NotFoundException for an id it cannot resolve.
        if (v instanceof TextView && v.getId() > 0 && idName.equals(v.getResources().getResourceEntryName(v.getId()))) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), idName, out);
            }
        }
    }
}
