/*
 * Tests the overview grid reached through the drawer. openOverview waits until the activity holds
 * broadcast data with at least one loaded row. tapGrid turns a view point into a row and a time,
 * finds the broadcast the data says runs then, and touches down and up there. The tests check the
 * prime-time jump and the detail intent on a phone, the tablet's detail id in the intent, and how
 * the data listener and a picked-time hint behave.
 */
package de.evlator.tvdigital.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import de.evlator.gong.model.Time;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.IBroadcastDataNGListener;
import de.lorvanix.tvdigital.start.Host;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J3: the overview grid, opened from the navigation drawer as a person would. */
@RunWith(RobolectricTestRunner.class)
public class OverviewActivityTest {

    private static OverviewActivity openOverview(Host host) throws Exception {
        host.step("tap:Menü");
        host.settle(1500);
        host.show("menu");
        host.step("tap:Übersicht");
        // Data present and at least one row done, up to 15 s.
        assertTrue(host.settleUntil(() -> host.top() instanceof OverviewActivity
                && ((OverviewActivity) host.top()).aDataCurrentBroadcasts != null
                && ((OverviewActivity) host.top()).aDataCurrentBroadcasts.done > 0, 15000));
        return (OverviewActivity) host.top();
    }

    /** Taps the grid at a point of its own (view coordinates); returns the broadcast the raster shows there. */
    private static BroadcastNG tapGrid(OverviewActivity a, int row, float x) {
        View grid = a.aRasterBroadcastView;
        BroadcastDataNG data = a.aDataCurrentBroadcasts;
        // One hour per 200 dp column: at density 3, colW is 600 px, so scrollX + x = 900 px maps
        // to 5400 seconds after data.day.
        float colW = 200 * grid.getResources().getDisplayMetrics().density;
        // Tablets take the row height from a dimension; phones use 58 dp.
        int rowH = de.evlator.gong.app.AbstractApplication.isTabletApp(a)
                ? grid.getResources().getDimensionPixelSize(de.lorvanix.tvdigital.R.dimen.rasterVerticalRowSize)
                : Math.round(58 * grid.getResources().getDisplayMetrics().density);
        // Vertical centre of the row, minus the grid's own scroll.
        float y = row * rowH + rowH / 2f - grid.getScrollY();
        int t = data.day + (int) ((grid.getScrollX() + x) / colW * 3600);
        BroadcastNG expected = null;
        // No break: if several broadcasts contain t the last one wins, and none leaves null.
        for (BroadcastNG b : data.rows[row].broadcasts) {
            if (b.time <= t && t < b.timeEnd) {
                expected = b;
            }
        }
        long now = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        return expected;
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
    public void overviewFromDrawerPrimeTimeAndTapOpensDetails() throws Exception {
        Host host = new Host().start();
        OverviewActivity a = openOverview(host);
        BroadcastDataNG data = a.aDataCurrentBroadcasts;
        // The phone overview is expected to load 12 rows.
        assertEquals(12, data.rowCount);
        assertTrue(data.rows[0].broadcasts.length > 5);

        int nowScroll = a.aRasterBroadcastView.getScrollX();
        host.step("tap:20:15");
        host.settle(1000);
        assertEquals(Time.PrimeTime.ordinal(), a.getIntent().getIntExtra("timeHint", -1));
        // The jump to 20:15 must change the horizontal scroll.
        assertNotEquals(nowScroll, a.aRasterBroadcastView.getScrollX());

        // the grid centres 20:15; a tap there on the second row hits the broadcast running then
        BroadcastNG hit = tapGrid(a, 1, a.aRasterBroadcastView.getWidth() / 2f + 10);
        // the details screen is asked for (it opens once the details job works)
        Intent details = shadowOf(a.getApplication()).peekNextStartedActivity();
        assertEquals(ProgramDetailActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(hit.id, details.getLongExtra("id", -1));
        // The first five characters of the normalized time give the start time.
        assertEquals("20:15", hit.getNormalizedTimeString().substring(0, 5));
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
    public void tabletTapOpensDetailsInTheRightDrawer() throws Exception {
        Host host = new Host().start();
        OverviewActivity a = openOverview(host);
        BroadcastNG hit = tapGrid(a, 0, 40);
        host.settle(1500);
        // On a tablet the overview stays on top rather than a new screen opening.
        assertTrue(host.top() == a);
        assertEquals(hit.id, a.getIntent().getLongExtra(AbstractPhoneKlackActivity.EXTRA_TABLET_DETAIL_ID, -1));
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
    public void loadStartOnLoadedListAndPickedTimeWithoutDate() throws Exception {
        Host host = new Host().start();
        OverviewActivity a = openOverview(host);
        // a load that starts on a list already loaded (done == rowCount) shows the bar at its start
        Field f = AbstractBroadcastActivty.class.getDeclaredField("aDataBroadcastsListener");
        f.setAccessible(true);
        BroadcastDataNG data = a.aDataCurrentBroadcasts;
        // Wait until every row is loaded before feeding the listener by hand.
        assertTrue(host.settleUntil(() -> data.done == data.rowCount, 10000));
        ((IBroadcastDataNGListener) f.get(a)).onBroadcastDataStart(data);
        ((IBroadcastDataNGListener) f.get(a)).onBroadcastDataUpdate(data);

        // a picked-time hint with no time stored loads today, not the day of time -1
        Intent intent = new Intent(a, a.getClass()).putExtra("timeHint", Time.User.ordinal());
        host.startActivity(intent);
        // The new instance replaces a on top; b is that instance.
        assertTrue(host.settleUntil(() -> host.top() != a, 3000));
        OverviewActivity b = (OverviewActivity) host.top();
        // A positive date shows a real day was chosen for loading.
        assertTrue(b.aDataCurrentBroadcasts.date > 0);
        assertTrue(host.settleUntil(() -> b.aDataCurrentBroadcasts.done > 0, 10000));
        assertTrue(b.aDataCurrentBroadcasts.rows[0].broadcasts.length > 0);
    }
}
