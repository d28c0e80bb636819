/*
 * Runs the broadcast model without screens. Each test first loads app data through the session.
 * Requests are BroadcastDataNG objects, enqueued with BroadcastFactoryNG, and the main looper is
 * pumped until a listener reports done or failed. Failures from both listeners collect in
 * aFailures, which the tests check to be empty or, for the 404 case, to hold exactly one entry.
 * Other tests cover the local and remote time mapping around clock changes, and setting and
 * clearing a watch item.
 */
package de.evlator.gong.model.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.RememberType;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.gong.model.session.WatchItemManager;
import de.lorvanix.tvdigital.start.Device;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The model as the screens use it, against the stand-in data server: requests are queued, loaded and
 * reported to their listeners on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public class BroadcastFactoryNGTest {
    /**
     * Session of the Robolectric application, set in loadAppData before each test and used to read
     * channel groups and watch items.
     */
    private AbstractSession aSession;
    /**
     * Messages of failed app-data loads and requests in this test; requests that fail also end
     * load's wait, so tests read this list afterwards.
     */
    private final List<String> aFailures = new ArrayList<>();

    @Before
    public void loadAppData() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Device.prepare(app);
        aSession = AbstractApplication.getSession(app);
        // One-element array so that the anonymous listener can set the flag; load uses the same
        // trick for its over flag.
        final boolean[] loaded = new boolean[1];
        aSession.loadAppData(new AbstractSession.AppDataListener() {
            @Override
            public void onAppDataLoaded() {
                loaded[0] = true;
            }

            @Override
            public void onAppDataFailed(String pMessage) {
                aFailures.add(pMessage);
            }
        });
        // Up to 200 rounds of idle, about 200 × 25 ms = 5 s of real sleep, before the assertion
        // reports the failures gathered.
        for (int i = 0; i < 200 && !loaded[0]; i++) {
            idle();
        }
        assertTrue("app data " + aFailures, loaded[0]);
    }

    private static void idle() throws InterruptedException {
        // The real sleep gives background threads time for their network work; idleFor then runs
        // the main-looper messages due within 25 ms of Robolectric's clock, which is where the
        // listeners are called.
        Thread.sleep(25);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
    }

    /** Loads the request as the screens do and returns it once complete (or failed). */
    private BroadcastDataNG load(BroadcastDataNG data) throws InterruptedException {
        final boolean[] over = new boolean[1];
        data.addListener(new IBroadcastDataNGListener() {
            @Override
            public void onBroadcastDataStart(BroadcastDataNG pData) {
            }

            @Override
            public void onBroadcastDataUpdate(BroadcastDataNG pData) {
            }

            @Override
            public void onBroadcastDataDone(BroadcastDataNG pData) {
                over[0] = true;
            }

            @Override
            public void onBroadcastDataFailed(BroadcastDataNG pData, String pMessage, int pStatus) {
                aFailures.add(pStatus + " " + pMessage);
                over[0] = true;
            }
        });
        BroadcastFactoryNG.enqueue(data);
        // Up to 400 rounds, about 10 s of real sleep; a failure also sets over, so the wait ends
        // either way.
        for (int i = 0; i < 400 && !over[0]; i++) {
            idle();
        }
        assertTrue("request finished", over[0]);
        return data;
    }

    private int[] mainChannels() {
        ChannelGroup group = aSession.getCurrentDefaultChannelGroup();
        return group.getChannels();
    }

    @Test
    public void nowGivesPerChannelTheBroadcastRunningThen() throws Exception {
        int now = TimeUtil.getTimeInt();
        int[] channels = mainChannels();
        BroadcastDataNG data = load(BroadcastDataNG.obtainCurrentNext(now, true, channels));

        assertTrue(aFailures.toString(), aFailures.isEmpty());
        // One row per requested channel, and every row finished.
        assertEquals(channels.length, data.rowCount);
        assertEquals(data.rowCount, data.done);
        for (int i = 0; i < data.rowCount; i++) {
            // rowPositions[i] picks, within row i, the broadcast at the requested time, and the
            // row must belong to channels[i] in the same order.
            BroadcastNG b = data.rows[i].broadcasts[data.rowPositions[i]];
            assertEquals(channels[i], b.channelId);
            // The interval is half-open: a broadcast ending exactly at now does not count as
            // running.
            assertTrue(b.getCleanTitle() + " runs at now", b.time <= now && now < b.timeEnd);
        }
    }

    @Test
    public void genreFilterAndSearchKeepOnlyWhatMatches() throws Exception {
        int primeTime = primeTimeToday();
        BroadcastDataNG films = load(BroadcastDataNG.obtainProgramByGenre(primeTime, true, true, 1, mainChannels()));
        assertTrue(films.rowCount > 0);
        for (int i = 0; i < films.rowCount; i++) {
            for (BroadcastNG b : films.rows[i].broadcasts) {
                // Genre bit 1 marks films, so genres 5 passes and genres 4 fails.
                assertTrue(b.getCleanTitle() + " is a film", (b.genres & 1) != 0);
            }
        }

        BroadcastDataNG found = load(BroadcastDataNG.obtainProgramBySearch(TimeUtil.getTimeInt(), true, null, null, null,
                "Kommissarin", mainChannels()));
        assertTrue(found.rowCount > 0);
        for (int i = 0; i < found.rowCount; i++) {
            for (BroadcastNG b : found.rows[i].broadcasts) {
                assertTrue(b.title, b.title.contains("Kommissarin"));
            }
        }
        assertTrue(aFailures.toString(), aFailures.isEmpty());
    }

    private static int primeTimeToday() {
        // Today at 20:15:00 on the device's calendar, turned into the server time with the same
        // clock fields.
        Calendar c = BroadcastFactoryNG.getLocalCalendar();
        c.set(Calendar.HOUR_OF_DAY, 20);
        c.set(Calendar.MINUTE, 15);
        c.set(Calendar.SECOND, 0);
        return BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote((int) (c.getTimeInMillis() / 1000L));
    }

    @Test
    public void dayMappingHoldsOnDaysOf23And25Hours() {
        TimeZone before = TimeZone.getDefault();
        // A device zone other than the server's Europe/Berlin, so that the mapping is tested
        // across two different zones.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            Calendar berlin = BroadcastFactoryNG.getRemoteCalendar();
            berlin.clear();
            // programme days run from 05:00 to 05:00: the clocks change within those of Mar 28 and Oct 24
            berlin.set(2026, Calendar.MARCH, 28, 12, 0);
            // The spring day has 23 hours and the autumn day 25, counted on the server's calendar.
            assertEquals(23, BroadcastFactoryNG.getRemoteHoursOfDay((int) (berlin.getTimeInMillis() / 1000L)));
            berlin.set(2026, Calendar.OCTOBER, 24, 12, 0);
            assertEquals(25, BroadcastFactoryNG.getRemoteHoursOfDay((int) (berlin.getTimeInMillis() / 1000L)));

            // 20:15 on the device is 20:15 at the server, also on the day the server's clock is moved
            Calendar local = BroadcastFactoryNG.getLocalCalendar();
            local.clear();
            local.set(2026, Calendar.MARCH, 29, 20, 15);
            int remote = BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote((int) (local.getTimeInMillis() / 1000L));
            Calendar check = Calendar.getInstance(TimeZone.getTimeZone("Europe/Berlin"), Locale.GERMANY);
            check.setTimeInMillis(remote * 1000L);
            assertEquals(20, check.get(Calendar.HOUR_OF_DAY));
            assertEquals(15, check.get(Calendar.MINUTE));
            assertEquals(29, check.get(Calendar.DAY_OF_MONTH));
            // Mapping back gives the same device seconds, so the two mappings undo each other on
            // that day.
            assertEquals((int) (local.getTimeInMillis() / 1000L), BroadcastFactoryNG.mapTimeByFieldsFromRemoteToLocal(remote));
        } finally {
            TimeZone.setDefault(before);
        }
    }

    @Test
    public void watchItemIsSetAndCleared() throws Exception {
        // a broadcast of tomorrow evening lies ahead whenever the test runs
        BroadcastDataNG data = load(BroadcastDataNG.obtainCurrentNext(primeTimeToday() + 24 * 3600, true, mainChannels()));
        // Row 0's broadcast at tomorrow's prime time, which is still in the future, so a reminder
        // at its start can be set.
        BroadcastNG b = data.rows[0].broadcasts[data.rowPositions[0]];

        WatchItemManager.setWatchItem(aSession, b, RememberType.RememberWithNotificationAtBegin);
        assertTrue(WatchItemManager.has(b.id));
        // DontRemember clears the watch item that was set just before.
        WatchItemManager.setWatchItem(aSession, b, RememberType.DontRemember);
        assertFalse(WatchItemManager.has(b.id));
    }

    @Test
    public void failedRequestReachesTheListener() throws Exception {
        // The details of id 42 are expected to fail with status 404, and only once.
        BroadcastDataNG data = load(BroadcastDataNG.obtainDetails(42L, 0, -1, true));
        assertEquals(1, aFailures.size());
        assertTrue(aFailures.get(0), aFailures.get(0).startsWith("404"));
        // A failed request has either rows left unfinished or no broadcast.
        assertTrue(data.done < data.rowCount || data.broadcast == null);
    }
}
