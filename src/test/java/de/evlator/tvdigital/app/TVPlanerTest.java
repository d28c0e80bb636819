/*
 * Goes from the launcher to remember a broadcast for tomorrow, then checks the reminder alarm, its
 * notification, and the TV planner that lists the broadcast and removes it after confirmation.
 * rememberTomorrow opens the first broadcast at this time tomorrow, touches the remember button by
 * coordinates and returns its id. openPlaner backs out to the programme list and opens the planner
 * through the menu. forgetWatchList resets WatchItemManager's static fields before each test.
 */
package de.evlator.tvdigital.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import de.evlator.gong.model.session.WatchItemManager;
import de.lorvanix.tvdigital.start.Host;
import java.lang.reflect.Field;
import java.util.Calendar;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * J6 (remember a broadcast, the reminder and its notification) and J7 (the TV planner, removing
 * with confirmation), from the launcher as a person goes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
public class TVPlanerTest {

    /** The watch list lives in static fields: each test starts it from its own (empty) store. */
    @Before
    public void forgetWatchList() throws Exception {
        // Both flags are set to true and sRegisteredForRemoteTime to 0 on the class itself (null
        // target, as the fields are static).
        for (String f : new String[] {"sNeedLoad", "sNeedHook"}) {
            Field field = WatchItemManager.class.getDeclaredField(f);
            field.setAccessible(true);
            field.setBoolean(null, true);
        }
        Field registered = WatchItemManager.class.getDeclaredField("sRegisteredForRemoteTime");
        registered.setAccessible(true);
        registered.setInt(null, 0);
    }

    /** A finger on the view at (x, y), its own coordinates. */
    private static void touch(View v, float x, float y) {
        // Both events share the down time t. The UP comes 60 ms later, a short tap rather than a
        // long press.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Opens the first broadcast running at this time tomorrow and taps "Sendung merken" (drawn at the foot of the title view). */
    private static long rememberTomorrow(Host host) throws Exception {
        host.step("tap:Andere Zeit");
        host.settle(1000);
        host.step("tap:Morgen");
        host.step("tap:Übernehmen");
        host.settle(2000);
        host.step("tap:item_title");
        assertTrue(host.settleUntil(() -> host.top() instanceof ProgramDetailActivity, 5000));
        host.settle(2000);
        // The remembered broadcast is the one whose id is in the detail intent; -1 means the extra
        // is missing.
        long id = host.top().getIntent().getLongExtra(AbstractDetailNGActivity.EXTRA_DETAILS_ID, -1);
        View button = host.find("item_title");
        // x is the centre; y is 30 dp above the view's bottom, in pixels. At xxhdpi the density is
        // 3.0, so that is 90 px above the bottom.
        touch(button, button.getWidth() / 2f, button.getHeight() - 30 * button.getResources().getDisplayMetrics().density);
        // A wait on the watch list confirms that the touch hit the button.
        assertTrue(host.settleUntil(() -> WatchItemManager.has(id), 5000));
        return id;
    }

    private static boolean shows(Host host, String name) {
        // the drawer slides on while the screen is drawn
        View root = host.top().getWindow().getDecorView();
        // Bitmap.createBitmap throws for a width or height of 0, so the window must already be
        // laid out.
        root.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        return host.shows(name);
    }

    private static void openPlaner(Host host) throws Exception {
        // The latest dialog may already be dismissed, hence the isShowing check.
        Dialog hint = ShadowDialog.getLatestDialog();
        if (hint != null && hint.isShowing()) {
            host.step("back"); // the exact-alarm hint
        }
        // This back leaves the details for the programme list, which the next assertion expects
        // after settling.
        host.step("back");
        host.settle(3000);
        assertTrue(host.top() instanceof ProgramNGActivity);
        host.step("tap:button_menu");
        assertTrue(host.settleUntil(() -> shows(host, "TV-Planer"), 5000));
        host.step("tap:TV-Planer");
        assertTrue(host.settleUntil(() -> host.top() instanceof TVPlanerNGActivity, 5000));
        host.settle(2000);
    }

    @Test
    public void rememberAlarmNotificationOpensPlaner() throws Exception {
        Host host = new Host().start();
        long id = rememberTomorrow(host);
        Context app = host.top().getApplicationContext();
        assertTrue(WatchItemManager.isAlarmEnabled(app));
        assertTrue(WatchItemManager.hasAlert(id));
        openPlaner(host);
        // A single row: the broadcast just remembered.
        assertEquals(1, ((TVPlanerNGActivity) host.top()).aDataCurrentBroadcasts.rowCount);

        host.step("alarm");
        host.settle(1000);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // The text must read like "20:15 Uhr - " followed by a title.
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().matches("\\d\\d:\\d\\d Uhr - .+"));
        assertFalse("the alert is spent", WatchItemManager.hasAlert(id));

        host.step("notification");
        // Tapping the notification must open the details of the same broadcast id.
        assertTrue(host.settleUntil(() -> host.top() instanceof ProgramDetailActivity, 5000));
        assertEquals(id, host.top().getIntent().getLongExtra(AbstractDetailNGActivity.EXTRA_DETAILS_ID, -1));
    }

    @Test
    public void planerRemovesAfterConfirmation() throws Exception {
        Host host = new Host().start();
        long id = rememberTomorrow(host);
        openPlaner(host);
        TVPlanerNGActivity planer = (TVPlanerNGActivity) host.top();
        View list = host.find("rasterBroadcastView");
        Dialog d = null;
        // Taps down the list's right edge in 20 px steps, settling after each, until a showing
        // dialog appears or the list's height is passed.
        for (int y = 0; y < list.getHeight() && d == null; y += 20) {
            touch(list, list.getWidth() - 10, y);
            host.settle(100);
            Dialog latest = ShadowDialog.getLatestDialog();
            d = latest != null && latest.isShowing() ? latest : null;
        }
        assertNotNull("the remove button asks", d);
        assertTrue(WatchItemManager.has(id));
        host.step("tap:popupdialog_button_yes");
        // The broadcast was still remembered before the yes tap. Removal is awaited only after it.
        assertTrue(host.settleUntil(() -> !WatchItemManager.has(id), 5000));
        host.settle(1000);
        // The planner's row count falls to zero, and its empty-state view is shown.
        assertEquals(0, planer.aDataCurrentBroadcasts.rowCount);
        assertTrue(host.find("subframe_remember_empty").isShown());
    }
}
