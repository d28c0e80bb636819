/*
 * Checks reminder alarms on the watch list against Robolectric's shadow AlarmManager. Each test
 * stores broadcasts through WatchItemManager.setWatchItem with a start in remote seconds, then
 * compares the earliest scheduled alarm with that start moved to local epoch milliseconds.
 * startApp must run before any test: it puts WatchItemManager's static flags and counter back to
 * their starting values, switches alarms on, and fixes the remote now and offset that every
 * expected value is built from.
 */
package de.evlator.gong.model.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.ModificationResult;
import de.evlator.gong.model.RememberType;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.lorvanix.tvdigital.start.Host;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The rules the watch list rests on: the reminder's lead time, no reminder for a broadcast already
 * running, and a removed broadcast takes its alarm with it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
public class WatchItemManagerTest {

    /**
     * The started app's session; setWatchItem needs it to store each item.
     */
    private AbstractSession aSession;
    private ShadowAlarmManager aAlarms;
    /**
     * Id of the session's first channel, narrowed to short for setWatchItem; every item in these
     * tests uses it.
     */
    private short aChannel;
    private int aRemoteNow;
    /**
     * Seconds added to a remote time to get local epoch seconds, e.g. localNow 1000 and remote 400
     * give 600, so a remote start of 4000 expects an alarm at 4600000 ms.
     */
    private int aLocalToRemote;

    @Before
    public void startApp() throws Exception {
        // the watch list lives in static fields: start it from this test's (empty) store
        java.lang.reflect.Field load = WatchItemManager.class.getDeclaredField("sNeedLoad");
        load.setAccessible(true);
        load.setBoolean(null, true);
        java.lang.reflect.Field hook = WatchItemManager.class.getDeclaredField("sNeedHook");
        hook.setAccessible(true);
        hook.setBoolean(null, true);
        // Zero is the value a static int holds when its class is first loaded, so the counter
        // restarts as in a fresh process.
        java.lang.reflect.Field registered = WatchItemManager.class.getDeclaredField("sRegisteredForRemoteTime");
        registered.setAccessible(true);
        registered.setInt(null, 0);
        Host host = new Host().start();
        Context app = host.top().getApplicationContext();
        aSession = AbstractApplication.getSession(app);
        Channel[] channels = aSession.getChannels();
        aChannel = (short) channels[0].getId();
        // Alarms are switched on before anything is stored, because the tests read the alarm right
        // after each setWatchItem.
        WatchItemManager.setAlarmEnabled(app, true);
        aAlarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        int localNow = (int) (System.currentTimeMillis() / 1000);
        aRemoteNow = BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote(localNow);
        aLocalToRemote = localNow - aRemoteNow;
    }

    /**
     * Trigger of the earliest pending alarm in epoch milliseconds, or -1 when none is pending;
     * tests expecting no alarm check the peek with assertNull instead.
     */
    private long alarmAt() {
        ShadowAlarmManager.ScheduledAlarm next = aAlarms.peekNextScheduledAlarm();
        return next == null ? -1 : next.getTriggerAtMs();
    }

    /**
     * Fixes the channel, the constant 1800 and a title built from the id, so each test varies only
     * id, start and reminder type.
     */
    private ModificationResult remember(long id, int remoteStart, RememberType type) {
        return WatchItemManager.setWatchItem(aSession, id, aChannel, remoteStart, 1800, "Sendung " + id, type);
    }

    @Test
    public void leadTimeFiveMinutesOrAtStart() {
        // One hour ahead, so even the five-minute lead still lies in the future.
        int start = aRemoteNow + 3600;
        assertEquals(ModificationResult.Added, remember(901, start, RememberType.RememberWithNotification5MinutesBeforeBegin));
        // With start S and offset d the alarm is expected at (S - 300 + d) * 1000.
        assertEquals((start - 300 + aLocalToRemote) * 1000L, alarmAt());
        // Storing the same id again with another type reports Changed and moves the alarm to the
        // start itself.
        assertEquals(ModificationResult.Changed, remember(901, start, RememberType.RememberWithNotificationAtBegin));
        assertEquals((start + aLocalToRemote) * 1000L, alarmAt());
        // five minutes ahead lies in the past for a broadcast starting in two: no alarm for it
        assertEquals(ModificationResult.Changed, remember(901, start, RememberType.RememberWithoutNotificaton));
        // 120 seconds ahead minus the 300-second lead puts the reminder 180 seconds in the past.
        assertEquals(ModificationResult.Added, remember(902, aRemoteNow + 120, RememberType.RememberWithNotification5MinutesBeforeBegin));
        // Null here also shows that switching 901 to no notification dropped its alarm.
        assertNull(aAlarms.peekNextScheduledAlarm());
    }

    @Test
    public void runningBroadcastIsKeptWithoutAlarm() {
        // Started 600 seconds ago, so the broadcast is already running.
        assertEquals(ModificationResult.Added, remember(903, aRemoteNow - 600, RememberType.RememberWithNotificationAtBegin));
        assertTrue(WatchItemManager.has(903));
        assertNull(aAlarms.peekNextScheduledAlarm());
    }

    @Test
    public void removalClearsItsAlarm() {
        // Two hours ahead, with 905 ten minutes after it, so 904's alarm is the earliest.
        int start = aRemoteNow + 7200;
        remember(904, start, RememberType.RememberWithNotificationAtBegin);
        remember(905, start + 600, RememberType.RememberWithNotificationAtBegin);
        assertEquals((start + aLocalToRemote) * 1000L, alarmAt());
        assertEquals(ModificationResult.Removed, remember(904, start, RememberType.DontRemember));
        assertFalse(WatchItemManager.has(904));
        assertEquals("the next one's alarm instead", (start + 600 + aLocalToRemote) * 1000L, alarmAt());
        remember(905, start + 600, RememberType.DontRemember);
        assertNull(aAlarms.peekNextScheduledAlarm());
        // Both items are gone, so the list is empty.
        assertEquals(0, WatchItemManager.getWatchItemCount());
        // forgetting a broadcast by id that is not on the list removes nothing
        assertEquals(ModificationResult.Nothing, WatchItemManager.setWatchItem(aSession, 904L, RememberType.DontRemember));
    }
}
