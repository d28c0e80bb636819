package de.evlator.tvdigital.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.model.session.AbstractSession;
import de.lorvanix.tvdigital.R;
import de.lorvanix.tvdigital.start.Host;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * J9: "Sender" edits my channels by drag and drop, as a finger would: a long press on a row starts
 * the drag (the list's long-click listener), moves and the lift go to the list the finger went down
 * on, and the DragAdapters of both lists get their events from de.evlator.ui.dnd.
 */
@RunWith(RobolectricTestRunner.class)
public class EditChannelsActivity2Test {

    @Test
    @Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
    public void phoneAddSortDeleteByDragAndDrop() throws Exception {
        final Host host = new Host().start();
        host.step("tap:button_menu");
        host.settle(1000);
        host.show("menu"); // drawing lets the drawer slide open
        host.step("tap:Sender");
        assertTrue(host.settleUntil(() -> host.top() instanceof EditChannelsActivityPhone, 5000));
        final EditChannelsActivity2 a = (EditChannelsActivity2) host.top();
        final ListView add = a.findViewById(R.id.channel_list_add);
        final ListView mine = a.findViewById(R.id.adapterView);
        final AbstractSession s = AbstractApplication.getSession(a);

        final int first = (int) add.getItemIdAtPosition(0);
        drag(host, add, 0, point(mine, 0));
        final int second = (int) add.getItemIdAtPosition(0);
        drag(host, add, 0, point(mine, 1));
        assertArrayEquals(new int[] {first, second}, s.getUserChannelGroup(1).getChannels());

        // sort: the second row onto the first
        drag(host, mine, 1 + mine.getHeaderViewsCount(), point(mine, 0));
        assertArrayEquals(new int[] {second, first}, s.getUserChannelGroup(1).getChannels());

        // delete mode: the row's icon deletes it
        host.step("tap:onToggleDeleteChannels");
        host.settle(500);
        row(mine, 1 + mine.getHeaderViewsCount()).findViewById(de.lorvanix.base.R.id.item_dragsource).performClick();
        host.settle(500);
        assertArrayEquals(new int[] {second}, s.getUserChannelGroup(1).getChannels());

        host.step("back");
        host.settle(3000);
        host.show("back");
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
    public void tabletChannelDraggedOutLeavesMyList() throws Exception {
        final Host host = new Host().start();
        host.step("tap:button_menu");
        host.settle(1000);
        host.show("menu");
        host.step("tap:Sender");
        assertTrue(host.settleUntil(() -> host.top() instanceof EditChannelsActivityTablet, 5000));
        host.step("tap:onAddChannels");
        host.settle(1500);
        final EditChannelsActivity2 a = (EditChannelsActivity2) host.top();
        final ListView add = a.findViewById(R.id.channel_list_add);
        final ListView mine = a.findViewById(R.id.adapterView);
        final AbstractSession s = AbstractApplication.getSession(a);

        // dragged in from the available list and back out again: not kept
        drag(host, add, 1, point(mine, 0), point(add, 1));
        assertArrayEquals(new int[0], s.getEditUserChannelGroup(1).getChannels());

        final int first = (int) add.getItemIdAtPosition(0);
        drag(host, add, 0, point(mine, 0));
        assertArrayEquals(new int[] {first}, s.getUserChannelGroup(1).getChannels());

        // dragged out of my list onto the available list: removed
        drag(host, mine, mine.getHeaderViewsCount(), point(add, 2));
        assertArrayEquals(new int[0], s.getUserChannelGroup(1).getChannels());
        assertTrue(((de.evlator.ui.ModifyAdapter<?>) add.getAdapter()).hasItem(first));
    }

    /** The screen point over row toRow of the list (or over the list under its last row), inside its padding. */
    private static int[] point(ListView to, int toRow) {
        final int[] at = new int[2];
        to.getLocationOnScreen(at);
        final View target = row(to, Math.min(toRow + to.getHeaderViewsCount(), to.getCount() - 1));
        return new int[] {at[0] + to.getPaddingLeft() + (to.getWidth() - to.getPaddingLeft() - to.getPaddingRight()) / 2,
                at[1] + target.getTop() + Math.min(target.getHeight(), 60) / 2};
    }

    private static View row(ListView list, int position) {
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Long press on the row at position of from, the finger moves over the points, lifts. */
    private static void drag(Host host, ListView from, int position, int[]... points) throws Exception {
        final View row = row(from, position);
        from.getOnItemLongClickListener().onItemLongClick(from, row, position, from.getItemIdAtPosition(position));
        host.settle(300);
        for (int[] p : points) {
            touch(from, MotionEvent.ACTION_MOVE, p[0], p[1]);
            host.settle(300);
            touch(from, MotionEvent.ACTION_MOVE, p[0], p[1] + 1);
            host.settle(300);
        }
        final int[] last = points[points.length - 1];
        touch(from, MotionEvent.ACTION_UP, last[0], last[1] + 1);
        host.settle(1000);
    }

    private static void touch(View v, int action, int x, int y) {
        final long t = SystemClock.uptimeMillis();
        final MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }
}
