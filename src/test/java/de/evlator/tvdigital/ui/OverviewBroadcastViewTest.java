/*
 * Robolectric tests that drive the app through a Host, open the overview raster and check its
 * drawing and its refresh timer. openGrid taps through the menu and waits until every row of aData
 * is done. grid looks the view up in whichever activity is on top, draw renders what is on screen
 * into a bitmap, and sameRegion compares two such bitmaps pixel by pixel. The first test compares
 * tiles before and after a genre is chosen. The second checks calculateNextRefresh both while now
 * is on screen and for a day wholly ahead.
 */
package de.evlator.tvdigital.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import de.evlator.gong.model.Time;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.lorvanix.tvdigital.start.Host;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The rules the overview raster rests on: the genre mask dims the tiles of other genres; the next redraw. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
public class OverviewBroadcastViewTest {

    private static OverviewBroadcastView openGrid(Host host) throws Exception {
        host.step("tap:Menü");
        host.settle(1500);
        host.show("menu");
        host.step("tap:Übersicht");
        // Waits up to 15000 ms until done equals rowCount, so the pixel comparisons never catch
        // rows that are still filling.
        assertTrue(host.settleUntil(() -> grid(host) != null && grid(host).aData != null
                && grid(host).aData.done == grid(host).aData.rowCount, 15000));
        return grid(host);
    }

    private static OverviewBroadcastView grid(Host host) {
        Activity a = host.top();
        // Null while no activity is on top; settleUntil callers rely on this to keep waiting.
        return a == null ? null : (OverviewBroadcastView) a.findViewById(de.lorvanix.tvdigital.R.id.rasterBroadcastView);
    }

    private static Bitmap draw(OverviewBroadcastView v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        // Shifting by the negative scroll makes bitmap pixel (0,0) the view's visible top-left;
        // tile positions below subtract getScrollX for the same reason.
        c.translate(-v.getScrollX(), -v.getScrollY());
        v.draw(c);
        return b;
    }

    private static boolean sameRegion(Bitmap a, Bitmap b, int l, int t, int r, int bottom) {
        // Bounds are clamped to the bitmap, so only the visible part of a tile is compared; a
        // range left empty by clamping compares nothing and counts as the same.
        for (int y = Math.max(0, t); y < Math.min(a.getHeight(), bottom); y++) {
            for (int x = Math.max(0, l); x < Math.min(a.getWidth(), r); x++) {
                if (a.getPixel(x, y) != b.getPixel(x, y)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Test
    public void genreChosenDimsTheTilesOfOtherGenres() throws Exception {
        Host host = new Host().start();
        OverviewBroadcastView v = openGrid(host);
        host.step("tap:20:15");
        host.settle(1000);
        // Taken after the same settle as the masked bitmap, so the two draws differ only by the
        // genre choice.
        Bitmap plain = draw(v);

        host.step("tap:Alle Genres");
        host.settle(1000);
        host.step("tap:Filme");
        host.settle(1500);
        assertEquals(1, v.aGenreMask); // Filme is genre 1: bit 0
        Bitmap masked = draw(v);

        BroadcastDataNG data = v.aData;
        // Each column is one hour wide, so this is the time at the screen's centre in seconds;
        // e.g. scrollX 8000, width 1080, column 400 gives 21.35 h, which is day + 76860.
        int t = data.day + (int) ((v.getScrollX() + v.getWidth() / 2f) / v.aColumnWidth * 3600);
        int films = 0, others = 0;
        // Only rows wholly inside the height are checked; row positions ignore scrollY.
        for (int row = 0; row < data.rowCount && (row + 1) * v.aRowHeight <= v.getHeight(); row++) {
            for (BroadcastNG b : data.rows[row].broadcasts) {
                // Half-open interval: at a boundary only the broadcast starting at t counts.
                if (b.time <= t && t < b.timeEnd) {
                    // Tile edges inset 4 px, as are top and bottom, so the comparison stays inside
                    // the tile; e.g. a start at 20:00 with column 400 and scrollX 8000 gives l =
                    // 4.
                    int l = (int) ((b.time - data.day) / 3600f * v.aColumnWidth) - v.getScrollX() + 4;
                    int r = (int) ((b.timeEnd - data.day) / 3600f * v.aColumnWidth) - v.getScrollX() - 4;
                    boolean same = sameRegion(plain, masked, l, row * v.aRowHeight + 4, r, (row + 1) * v.aRowHeight - 4);
                    if ((b.genres & 1) != 0) {
                        films++;
                        assertTrue("film tile changed: " + b.title, same);
                    } else {
                        others++;
                        assertTrue("other tile not dimmed: " + b.title, !same);
                    }
                }
            }
        }
        // Both kinds must occur, or the loop's assertions would prove nothing.
        assertTrue(films > 0 && others > 0);
    }

    @Test
    public void windowInTheFutureRedrawsWhenNowReachesIt() throws Exception {
        Host host = new Host().start();
        OverviewBroadcastView v = openGrid(host);
        // while now is in view, the now line moves one pixel at a time
        assertEquals(3600000L / v.aColumnWidth, v.calculateNextRefresh());

        // the day after tomorrow lies wholly ahead: redraw when now reaches the window's start
        Intent i = new Intent(host.top(), host.top().getClass())
                .putExtra("time", (int) (System.currentTimeMillis() / 1000) + 2 * 86400).putExtra("timeHint", Time.User.ordinal());
        host.startActivity(i);
        // Waits for a new view instance, with data and a laid-out width, so its geometry can be
        // read.
        assertTrue(host.settleUntil(() -> grid(host) != v && grid(host).aData != null && grid(host).getWidth() > 0, 5000));
        OverviewBroadcastView later = grid(host);
        // Window start in ms: the day's seconds plus the scroll offset converted from hours.
        long start = later.aData.day * 1000L + (long) (later.getScrollX() / (float) later.aColumnWidth * 3600000L);
        // Converted with mapTimeByFieldsFromLocalToRemote so now is compared on the same footing
        // as start, which derives from aData.day.
        long now = BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote((int) (System.currentTimeMillis() / 1000L)) * 1000L;
        long next = later.calculateNextRefresh();
        // 5000 ms allows for time passing between the reads and for the truncations.
        assertTrue("next " + next + " expected about " + (start - now), Math.abs(next - (start - now)) < 5000);
    }
}
