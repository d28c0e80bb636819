/*
 * Shows one adapter item at a time in a horizontal pager that holds at most three child pages:
 * slot 0 is the left neighbour, slot 1 the selected item and slot 2 the right neighbour, laid out
 * one view width apart with the view normally scrolled to slot 1. A selection change is recorded
 * as a pending selection, and the dirty flag is set. The next onMeasure then rebuilds the slots
 * around that target, reusing children whose positions are still wanted and passing the others to
 * adapter.getView, and commits the selection. onLayout then places the pages, sets the scroll
 * bounds, scrolls back to the centre and notifies the listeners. Touch handling drags the content
 * with scrollBy; on release it picks a target slot by velocity or scroll position, and the
 * scroller animates to it through computeScroll, which requests the rebuild once the animation is
 * over. With looping, the first and last items become neighbours.
 */
package de.evlator.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.AdapterView;

import de.evlator.gong.base.R;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.Log;

public class ViewPagerV extends AdapterView<Adapter> {

    /**
     * Turns any message on the main looper of the pager's context into a call to
     * fireOnSelectionChanged on the pager it was built for.
     */
    private static class Handler extends android.os.Handler {

        private ViewPagerV aThat;

        public Handler(ViewPagerV that) {
            super(that.getContext().getMainLooper());
            this.aThat = that;
        }

        @Override
        public void handleMessage(Message msg) {
            aThat.fireOnSelectionChanged();
        }
    }

    /**
     * Registered with the adapter only while the pager is attached to a window; setAdapter,
     * onAttachedToWindow and onDetachedFromWindow keep that in step.
     */
    private class ViewPagerDataSetObserver extends DataSetObserver {

        @Override
        public void onChanged() {
            // The next measure pass rebuilds the three pages from the changed data. An adapter that
            // was empty when set gets its first item selected, as setAdapter does for a filled one.
            if (aSelection == INVALID_POSITION && aPendingSelection == INVALID_POSITION && aAdapter != null && !aAdapter.isEmpty()) {
                aPendingSelection = 0;
            }
            aDirty = true;
            requestLayout();
            super.onChanged();
        }

    }

    /**
     * Told when a new selection is committed, i.e. once the pages are rebuilt around it.
     */
    public interface OnSelectionChangedListener {
        /**
         * @param position the new selected position
         * @param fromGestures true when a swipe, fling, tap or scrollToNext/Previous led there,
         *            false for setSelection and setAdapter
         */
        void onSelectionChanged(int position, boolean fromGestures);
    }

    /**
     * Follows the pages while they move: during a drag or snap, position is the page nearest to
     * the view and offset its distance from there in page widths (-0.5 .. 0.5), with moving true.
     * A committed change of selection ends with (selection, 0, false).
     */
    public interface OnPageChangedListener {
        void onPageChanged(int position, float offset, boolean moving);
    }

    private static final String TAG = "ViewPagerV";

    private Adapter aAdapter;
    private DataSetObserver aObserver;

    /**
     * Read from the loopViews style attribute. When set, the right neighbour of the last item is
     * item 0 if there are at least two items, and the left neighbour of item 0 is the last item if
     * there are at least three.
     */
    private boolean aLoopViews;

    /**
     * With looping, the first item gets no left neighbour, so the loop only runs forward (last ->
     * first) until this is switched off.
     */
    private boolean aLoopForwardOnly;

    /**
     * Gestures that start while the pages scroll are dropped, for the children and the pager.
     */
    private boolean aNoTouchWhileScrolling;
    /**
     * Set on ACTION_DOWN when the whole gesture is to be swallowed, and cleared again by its
     * ACTION_UP or ACTION_CANCEL.
     */
    private boolean aTouchIgnored;

    /**
     * Whether the pending selection came from a gesture (or scrollToNext/Previous).
     */
    private boolean aPendingFromGestures;
    /**
     * Set by onMeasure whenever a pending selection is committed; onLayout clears it after
     * recentring and notifying.
     */
    private boolean aFireSelection;
    /**
     * ORed in, so a real change survives a second commit to the same position before onLayout gets
     * to report it.
     */
    private boolean aFireSelectionChanged;
    /**
     * Copy of aPendingFromGestures taken at commit time, because the pending flag is reset in the
     * same step.
     */
    private boolean aFireFromGestures;

    private OnSelectionChangedListener aSelectionChangedListener;
    private OnPageChangedListener aPageChangedListener;

    /**
     * Decides whether setAdapter registers the data set observer at once or leaves that to
     * onAttachedToWindow.
     */
    private boolean aAttachedToWindow;
    /**
     * Committed adapter position, the one held by slot 1 after a rebuild; INVALID_POSITION when
     * nothing is selected.
     */
    private int aSelection = AdapterView.INVALID_POSITION;
    /**
     * Target awaiting the next rebuild: set by setSelection, setAdapter, a released drag or
     * scrollToSlot, and moved into aSelection by onMeasure.
     */
    private int aPendingSelection = AdapterView.INVALID_POSITION;
    /**
     * When true, the next onMeasure rebuilds the three slots before measuring.
     */
    private boolean aDirty;

    /**
     * Adapter positions of slots 0, 1 and 2, with INVALID_POSITION for an empty slot; aViews holds
     * the child shown in each slot at the same index.
     */
    private int[] aPositions = {AdapterView.INVALID_POSITION, AdapterView.INVALID_POSITION, AdapterView.INVALID_POSITION};
    /**
     * Scratch arrays reused by every rebuild; aTmpViews is emptied at the end of each rebuild.
     */
    private int[] aTmpPositions = new int[aPositions.length];

    private View[] aViews = new View[aPositions.length];
    private View[] aTmpViews = new View[aViews.length];
    private View[] aRecycleViews = new View[aViews.length];

    /**
     * Raw X of the last event that moved the content, so each scrollBy uses only the movement
     * since then.
     */
    private float aTouchPosition;
    /**
     * True once the pointer has passed the touch slop, or when an ACTION_DOWN stopped a running
     * snap.
     */
    private boolean aTouchDrag;
    /**
     * Pointer id of the tracked gesture, or -1 when none is tracked; computeScroll and onLayout
     * leave the scroll position alone while it is not -1.
     */
    private int aTouchId = -1;

    /**
     * Scroll bounds set in onLayout: the minimum is 0 with a left page and w without one, the
     * maximum is 2w with a right page and w without one.
     */
    private int aScrollMin;
    private int aScrollMax;

    /**
     * Halfway points between the slots, used on a slow release: for w 1080 they are 540 and 1620.
     */
    private int aLeftMark;
    private int aRightMark;

    private VelocityTracker aVelocityTracker;
    /**
     * Runs the snap animations; computeScroll moves the content by its delta on each frame.
     */
    private IScroller aScroller;
    /**
     * Paging slop and fling velocity limits from ViewConfiguration, in pixels and pixels per
     * second for this display.
     */
    private int aTouchSlop;
    private int aMinimumVelocity;
    private int aMaximumVelocity;

    private Handler aHandler;

    /**
     * Calls fireOnSelectionChanged when run.
     */
    private Runnable aRunSelectionChanged = new Runnable() {
        @Override
        public void run() {
            fireOnSelectionChanged();
        }
    };

    public ViewPagerV(Context context) {
        this(context, null);
    }

    public ViewPagerV(Context context, AttributeSet attrs) {
        // Falls back to the platform scrollViewStyle as the default style.
        this(context, attrs, android.R.attr.scrollViewStyle);
    }

    public ViewPagerV(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Only loopViews is taken from the ViewPager styleable here; the attributes are then
        // handed to ViewUtil.parseAttributes.
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ViewPager, defStyle, 0);
        for (int i = 0, cnt = ta.getIndexCount(); i < cnt; i++) {
            int attr = ta.getIndex(i);
            if (attr == R.styleable.ViewPager_loopViews) {
                aLoopViews = ta.getBoolean(attr, false);
            }
        }
        ta.recycle();

        final ViewConfiguration configuration = ViewConfiguration.get(context);
        aTouchSlop = configuration.getScaledPagingTouchSlop();
        aScroller = ScrollerCompat.createScroller(context, false);
        aMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
        aMaximumVelocity = configuration.getScaledMaximumFlingVelocity();

        // Marks the pager as a scroll container, so the window may resize it when a soft input
        // area opens.
        setScrollContainer(true);

        ViewUtil.parseAttributes(this, attrs, defStyle);
    }

    @Override
    public int getCount() {
        // With no adapter there are no items, so every setSelection call is rejected as out of
        // range.
        return aAdapter != null ? aAdapter.getCount() : 0;
    }

    @Override
    public Adapter getAdapter() {
        return aAdapter;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // Setting the same adapter again changes nothing, not even the selection.
        if (aAdapter != adapter) {
            aScroller.abortAnimation();
            aSelection = INVALID_POSITION;
            aPendingSelection = INVALID_POSITION;
            aPendingFromGestures = false;
            aDirty = true;
            // The pages of the old adapter go back to it, and the slots are emptied, so none of
            // them is taken for a page of the new adapter.
            for (int ii = 0; ii < 3; ii++) {
                if (aViews[ii] != null) {
                    recycleViewInLayout(aViews[ii]);
                    aViews[ii] = null;
                }
                aPositions[ii] = INVALID_POSITION;
            }
            // Also drops any remaining children that are not held in a slot.
            removeAllViewsInLayout();
            requestLayout();
            // Unregisters only when attached, because the observer is registered only while
            // attached.
            if (aObserver != null && aAdapter != null && aAttachedToWindow) {
                aAdapter.unregisterDataSetObserver(aObserver);
            }
            aAdapter = adapter;
            if (aAdapter != null) {
                if (aAttachedToWindow) {
                    if (aObserver == null) {
                        aObserver = new ViewPagerDataSetObserver();
                    }
                    aAdapter.registerDataSetObserver(aObserver);
                }
                // A filled adapter gets position 0 as its target. aSelection is INVALID_POSITION
                // here, so that commit counts as a change and is reported with fromGestures false.
                if (!aAdapter.isEmpty()) {
                    aSelection = INVALID_POSITION;
                    aPendingSelection = 0;
                }
            }
        }
    }

    @Override
    public View getSelectedView() {
        // Returns the child of the first slot whose position equals the selection; null when
        // nothing is selected or the slots are not built yet.
        View rv = null;
        for (int ii = 0; ii < 3; ii++) {
            if (aPositions[ii] == aSelection) {
                rv = aViews[ii];
                break;
            }
        }
        return rv;
    }

    @Override
    public Object getSelectedItem() {
        return getItemAtPosition(aSelection);
    }

    @Override
    public Object getItemAtPosition(int position) {
        // Returns null for any position out of range, INVALID_POSITION included.
        return aAdapter != null && position >= 0 && aAdapter.getCount() > position ? aAdapter.getItem(position) : null;
    }

    @Override
    public long getItemIdAtPosition(int position) {
        return aAdapter != null && position >= 0 && aAdapter.getCount() > position ? aAdapter.getItemId(position) : AdapterView.INVALID_ROW_ID;
    }

    @Override
    public long getSelectedItemId() {
        return getItemIdAtPosition(aSelection);
    }

    @Override
    public int getSelectedItemPosition() {
        return aSelection;
    }

    @Override
    public void setSelection(int position) {
        setSelection(position, false);
    }

    public void setSelection(int position, boolean animate) {
        // Out-of-range positions are logged and ignored, and no pending state is touched.
        if (position < 0 || position >= getCount()) {
            Log.w(TAG, "setSelection(" + position + ", " + animate + ") - position out of range");
            return;
        }
        aPendingFromGestures = false;

        // A target is already waiting, during a snap or before a rebuild. The target is replaced
        // and the snap stopped, so the rebuild that follows centres on the new position.
        if (aPendingSelection != INVALID_POSITION) {
            // das nachziehen, solange der scroller am arbeiten ist
            if (aPendingSelection == position) {
                return;
            }
            aPendingSelection = position;
            aScroller.abortAnimation();
        } else {
            if (animate) {
                aPendingSelection = position;
            }
            if (aSelection == position) {
                return;
            }
            if (position >= 0 && position < getCount()) {
                // Committed in the next onMeasure. The pages are swapped without animation, and
                // onLayout then scrolls back to the centre.
                aPendingSelection = position;
                aDirty = true;
                requestLayout();
            } else {
                Log.w(TAG, "setSelection(" + position + ", " + animate + ") - position out of range");
            }
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Each page is asked to fill the pager in both directions.
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (aDirty) {
            if (aAdapter != null && !aAdapter.isEmpty()) {
                int cnt = getCount();
                if (!aScroller.isFinished()) {
                    // dann einfach nichts unternehmen, damit die view gemeasured und gelayoutet werden kann
                }
                View[] tmpViews = aTmpViews;
                View[] recycleViews = aRecycleViews;
                int[] tmpPositions = aTmpPositions;
                // The target wins over the current selection, so a rebuild during a pending change
                // is built around the target.
                int c = aPendingSelection != INVALID_POSITION ? aPendingSelection : aSelection;
                // When the data shrank below the selection, the last item becomes the selection.
                if (c >= cnt) {
                    c = cnt - 1;
                    aPendingSelection = c;
                }
                // With neither a selection nor a target, all three slots stay empty.
                if (c != INVALID_POSITION) {
                    // Example with 5 items, looping and not forward only: c 0 gives left 4 and
                    // right 1, and c 4 gives left 3 and right 0; without looping, right would be
                    // INVALID_POSITION.
                    tmpPositions[0] = c > 0 ? c - 1 : aLoopViews && !aLoopForwardOnly && cnt > 2 ? cnt - 1 : INVALID_POSITION;
                    tmpPositions[1] = c;
                    tmpPositions[2] = c + 1 < cnt ? c + 1 : aLoopViews && cnt > 1 ? 0 : INVALID_POSITION;
                } else {
                    tmpPositions[0] = INVALID_POSITION;
                    tmpPositions[1] = INVALID_POSITION;
                    tmpPositions[2] = INVALID_POSITION;
                }
                // alte views einsammeln
                System.arraycopy(aViews, 0, recycleViews, 0, 3);
                int ii, jj;
                // nach vergleichbaren views suchen
                for (ii = 0; ii < 3; ii++) {
                    if (tmpPositions[ii] != INVALID_POSITION) {
                        // check recycled view
                        for (jj = 0; jj < 3; jj++) {
                            if (aPositions[jj] == tmpPositions[ii]) {
                                tmpViews[ii] = recycleViews[jj];
                                recycleViews[jj] = null;
                                break;
                            }
                        }
                    }
                }
                // check view (center -> right -> left) recycling
                for (ii = 0; ii < 3; ii++) {
                    // Visits slots 1, 2, 0, so the centre page gets the first pick of leftover
                    // views.
                    int idx = (ii + 1) % 3;
                    if (tmpPositions[idx] != INVALID_POSITION) {
                        // suche noch view
                        if (tmpViews[idx] != null) {
                            View a;
                            // The view is offered back as convertView, so the adapter can rebind
                            // changed data. If a different view comes back, the old one is parked
                            // in a free recycle entry and removed in the pass below, or removed at
                            // once when no entry is free.
                            a = aAdapter.getView(tmpPositions[idx], tmpViews[idx], this);
                            if (a != tmpViews[idx]) {
                                // view wurde wiederverwendet - alte view recycle
                                for (jj = 0; jj < 3; jj++) {
                                    if (recycleViews[jj] == null) {
                                        recycleViews[jj] = tmpViews[idx];
                                        tmpViews[idx] = null;
                                        break;
                                    }
                                }
                                if (jj == 3) {
                                    recycleViewInLayout(tmpViews[idx]);
                                    tmpViews[idx] = null;
                                }
                                tmpViews[idx] = a;

                            }
                        } else {
                            // No view for this position yet: the first leftover page is offered as
                            // convertView. Only if the adapter returns that same view does it
                            // leave the recycle list. With nothing left over, getView gets null.
                            for (jj = 0; jj < 3; jj++) {
                                if (recycleViews[jj] != null) {
                                    View a;
                                    a = aAdapter.getView(tmpPositions[idx], recycleViews[jj], this);
                                    if (a == recycleViews[jj]) {
                                        recycleViews[jj] = null;
                                    }
                                    tmpViews[idx] = a;
                                    break;
                                }
                            }
                            if (jj == 3) {
                                tmpViews[idx] = aAdapter.getView(tmpPositions[idx], null, this);
                            }
                        }
                    }
                }
                // add new views
                for (ii = 0; ii < 3; ii++) {
                    // Views that were not already slot children are added at the end of the child
                    // list; if adding fails, the slot is left empty.
                    View a = tmpViews[ii];
                    if (a != null) {
                        // an this dranhängen, wenn noch nicht
                        for (jj = 0; jj < 3 && aViews[jj] != a; jj++) {}
                        if (jj == 3 && !addViewInLayout(a, -1, generateDefaultLayoutParams())) {
                            tmpViews[ii] = null;
                        }
                    }
                }
                // remove old views
                for (ii = 0; ii < 3; ii++) {
                    // die "alten" views, die nicht noch einmal in der tmpView auftauchen rauswerfen
                    if (aViews[ii] != null) {
                        // An old page still in the recycle list was claimed by no slot, so it is
                        // removed and handed back to the adapter.
                        for (jj = 0; jj < 3; jj++) {
                            if (aViews[ii] == recycleViews[jj]) {
                                recycleViewInLayout(recycleViews[jj]);
                                aViews[ii] = null;
                                break;
                            }
                        }
                    }
                }
                // finish view recycling
                System.arraycopy(tmpViews, 0, aViews, 0, 3);
                System.arraycopy(tmpPositions, 0, aPositions, 0, 3);
                // Clearing the scratch views drops their references, and the empty-adapter branch
                // relies on them being null.
                for (ii = 0; ii < 3; ii++) {
                    tmpViews[ii] = null;
                }
            } else {
                // With no adapter or no items, every page is removed and every slot is emptied.
                for (int ii = 0; ii < 3; ii++) {
                    if (aViews[ii] != null) {
                        recycleViewInLayout(aViews[ii]);
                    }
                    aPositions[ii] = INVALID_POSITION;
                }
                removeAllViewsInLayout();
                // aTmpViews holds only nulls here, so the copy empties aViews.
                System.arraycopy(aTmpViews, 0, aViews, 0, 3);
            }
            // The selection is committed only after the pages are in place, so the listener sees
            // the new selected view. The listeners are told in onLayout, where a layout they
            // request is not lost.
            if (aPendingSelection != INVALID_POSITION) {
                aFireSelectionChanged |= aSelection != aPendingSelection;
                aFireFromGestures = aPendingFromGestures;
                aSelection = aPendingSelection;
                aPendingSelection = INVALID_POSITION;
                aPendingFromGestures = false;
                aFireSelection = true;
            }
            // Cleared only after any commit, so a layout requested by the commit does not rebuild
            // again unless something else marks the pager dirty.
            aDirty = false;
        }

        // The pager takes the largest visible page or its suggested minimum; getDefaultSize then
        // uses the spec size for AT_MOST and EXACTLY, and the computed size only for UNSPECIFIED.
        measureChildren(widthMeasureSpec, heightMeasureSpec);

        int maxWidth = 0;
        int maxHeight = 0;
        for (int ii = 0; ii < 3; ii++) {
            View child = aViews[ii];

            if (child != null && (child.getVisibility() != View.GONE)) {
                maxWidth = Math.max(child.getMeasuredWidth(), maxWidth);
                maxHeight = Math.max(child.getMeasuredHeight(), maxHeight);
            }
        }

        maxWidth = Math.max(maxWidth, getSuggestedMinimumWidth());
        maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());

        maxWidth = getDefaultSize(maxWidth, widthMeasureSpec);
        maxHeight = getDefaultSize(maxHeight, heightMeasureSpec);

        setMeasuredDimension(maxWidth, maxHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        int w = r - l;
        int x = 0;
        // Slots sit at x 0, w and 2w, each at its measured size: for w 1080 at 0, 1080 and 2160.
        // An empty slot still takes up its width.
        for (int ii = 0; ii < 3; ii++) {
            View child = aViews[ii];
            if (child != null && (child.getVisibility() != View.GONE)) {
                child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
            }
            x += w;
        }

        aLeftMark = w / 2;
        aRightMark = w / 2 + w;
        // Example for w 1080 with only a right page: the scroll range becomes 1080 to 2160, so the
        // content cannot be dragged left past the selected page.
        aScrollMin = aPositions[0] == INVALID_POSITION ? w : 0;
        aScrollMax = aPositions[2] == INVALID_POSITION ? w : w * 2;

        if (aFireSelection) {
            aFireSelection = false;
            // The centre slot now holds the selection, so the view returns to it.
            if (aScroller.isFinished() && aTouchId == -1) {
                scrollTo(w, 0);
            }
            // The item-selected listener hears about every commit, even when the position did not
            // change.
            if (getOnItemSelectedListener() != null) {
                fireSelectionChanged();
            }
            // The selection and page listeners are told only when the committed position differs
            // from the previous one.
            if (aFireSelectionChanged) {
                aFireSelectionChanged = false;
                if (aSelectionChangedListener != null) {
                    aSelectionChangedListener.onSelectionChanged(aSelection, aFireFromGestures);
                }
                if (aPageChangedListener != null) {
                    aPageChangedListener.onPageChanged(aSelection, 0f, false);
                }
            }
        }
    }

    private void fireSelectionChanged() {
        // Reports the slot view that holds the selection, with its item id.
        final OnItemSelectedListener l = getOnItemSelectedListener();
        if (l != null) {
            l.onItemSelected(this, getSelectedView(), aSelection, getSelectedItemId());
        }
    }

    /******************************************************************
     * TOUCH
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // When enabled, a gesture that starts during a snap or before a pending selection is
        // committed never reaches the children or the pager.
        if (aNoTouchWhileScrolling) {
            final int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                aTouchIgnored = !aScroller.isFinished() || aPendingSelection != INVALID_POSITION;
            }
            if (aTouchIgnored) {
                // The whole gesture is consumed and goes nowhere.
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    aTouchIgnored = false;
                }
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true takes the gesture from the children; in all other cases the decision is
        // left to AdapterView.
        boolean intercept = true;
        int index = ev.getActionIndex();
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            aTouchId = ev.getPointerId(index);

            // A new tracker is taken on each down and recycled when the gesture ends, in either
            // touch method.
            aVelocityTracker = VelocityTracker.obtain();
            aVelocityTracker.addMovement(ev);

            aTouchPosition = ev.getRawX();
            // A touch during a snap stops it where it is and continues as a drag from that scroll
            // position.
            if (!aScroller.isFinished()) {
                aScroller.forceFinished(true);
                aTouchDrag = true;
                return intercept;
            }
            aTouchDrag = false;
            break;
        case MotionEvent.ACTION_MOVE:
            // For a move the action index is 0, so the first pointer is the one compared with the
            // tracked pointer.
            if (ev.getPointerId(index) == aTouchId) {
                aVelocityTracker.addMovement(ev);
                // Passing the paging slop horizontally makes the pager take over from the child
                // that got the down.
                if (Math.abs(ev.getRawX() - aTouchPosition) >= aTouchSlop) {
                    aTouchPosition = ev.getRawX();
                    aTouchDrag = true;
                    return intercept;
                }
            }
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
        case MotionEvent.ACTION_POINTER_UP:
            break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
            // The gesture ends with its last pointer, whichever pointer that is.
            if (aTouchId != -1) {
                aTouchId = -1;
                aVelocityTracker.recycle();
                aVelocityTracker = null;
            }
            break;
        default:
            break;
        }
        intercept = super.onInterceptTouchEvent(ev);
        return intercept;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int index = ev.getActionIndex();
        switch (ev.getActionMasked()) {
        // Claiming the down lets the pager get the rest of a gesture that no child took.
        case MotionEvent.ACTION_DOWN:
            // in einem echten viewpager wird die pointerId gesetzt. Wieso?
            return true;
        case MotionEvent.ACTION_MOVE:
            if (ev.getPointerId(index) == aTouchId) {
                aVelocityTracker.addMovement(ev);
                // Gestures that no child took never pass through onInterceptTouchEvent after the
                // down, so the slop is tested here as well.
                if (!aTouchDrag && Math.abs(ev.getRawX() - aTouchPosition) >= aTouchSlop) {
                    aTouchPosition = ev.getRawX();
                    aTouchDrag = true;
                } else if (aTouchDrag) {
                    // The content moves against the finger: a finger 30 px to the right gives
                    // scrollBy(-30), which goes through the clamping scrollTo.
                    scrollBy((int) (aTouchPosition - ev.getRawX()), 0);
                    aTouchPosition = ev.getRawX();
                    invalidate();
                }
                return true;
            }
            break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
            if (aTouchId != -1) {
                if (aTouchDrag) {
                    // Velocity in pixels per second, capped at the maximum fling velocity; a
                    // positive value means the finger moved right.
                    aVelocityTracker.computeCurrentVelocity(1000, aMaximumVelocity);
                    int initialVelocity = (int) aVelocityTracker.getXVelocity(aTouchId);

                    int sx = getScrollX();
                    int w = getWidth();
                    int x, pos;

                    // A release slower than the minimum fling velocity counts as no fling, and the
                    // scroll position alone decides.
                    if (Math.abs(initialVelocity) < aMinimumVelocity) {
                        initialVelocity = 0;
                    }

                    // A fling to the right shows the page on the left: for w 1080, sx 1300 goes
                    // back to the centre at 1080, and sx 900 goes on to the left slot at 0.
                    if (initialVelocity > 0) {
                        // popup von links einschieben
                        // 1. Seite anzeigen (position 0), wenn sie vorhanden ist, ansonsten 2. Seite anzeigen (position 1)
                        if (sx > w) {
                            x = w;
                            pos = aPositions[1];
                        } else {
                            x = 0;
                            pos = aPositions[0];
                        }
                    } else if (initialVelocity < 0) {
                        // popup von rechts einschieben
                        // 3. Seite anzeigen (position 2), wenn sie vorhanden ist, ansonsten 2. Seite (position 1) anzeigen
                        if (sx > w) {
                            x = w * 2;
                            pos = aPositions[2];
                        } else {
                            x = w;
                            pos = aPositions[1];
                        }
                    } else {
                        // keine velocity. Screen wird anhand der Scroll-Position links, mittig oder rechts gesetzt
                        if (sx <= aLeftMark) {
                            x = 0;
                            pos = aPositions[0];
                        } else if (sx >= aRightMark) {
                            // 3. Seite anzeigen, wenn sie vorhanden ist, ansonsten die 2. Seite (position 1) anzeigen
                            x = w * 2;
                            pos = aPositions[2];
                        } else {
                            x = w;
                            pos = aPositions[1];
                        }
                    }
                    if (x != sx) {
                        // The cast to int truncates before the product, so any move of less than a
                        // page lasts 250 ms and a full page 500 ms: 540 of 1080 px gives 0 * 500,
                        // raised to 250.
                        aScroller.startScroll(sx, 0, x - sx, 0, Math.max(250, (int) ((float) (Math.abs(x - sx)) / getWidth()) * 500));
                        // The target stays pending while the scroller runs; computeScroll asks for
                        // the rebuild once it is done.
                        aPendingSelection = pos;
                        aPendingFromGestures = true;
                        invalidate();
                    } else if (x != w) {
                        aDirty = true;
                        aPendingSelection = pos;
                        aPendingFromGestures = true;
                        requestLayout();
                    }

                    aTouchDrag = false;
                } else if (ev.getActionMasked() == MotionEvent.ACTION_UP && aSelection != INVALID_POSITION) {
                    // A touch that never passed the slop is a tap on the selected page.
                    performItemClick(getSelectedView(), aSelection, getSelectedItemId());
                }
                // Ends the tracked gesture, whether or not it was a drag.
                aTouchId = -1;
                aVelocityTracker.recycle();
                aVelocityTracker = null;
                return true;
            }
            break;
        default:
            break;
        }
        return super.onTouchEvent(ev);
    }

    /******************************************************************
     * SCROLLER
     */

    @Override
    public void scrollTo(int x, int y) {
        // horizontal auf den erlaubten Bereich begrenzen
        if (x < aScrollMin) {
            // Before the first onLayout both bounds are 0, so every call clamps to 0 until then.
            x = aScrollMin;
        } else if (x > aScrollMax) {
            x = aScrollMax;
        }
        super.scrollTo(x, 0);
    }

    /******************************************************************
     * OVERRIDE
     */

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        aAttachedToWindow = true;
        // The handler is tied to the main looper and exists only while attached.
        aHandler = new Handler(this);
        if (aAdapter != null) {
            if (aObserver == null) {
                aObserver = new ViewPagerDataSetObserver();
            }
            aAdapter.registerDataSetObserver(aObserver);
            // The data may have changed while detached, so the next measure rebuilds the slots.
            aDirty = true;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        aAttachedToWindow = false;
        if (aHandler != null) {
            // Drops messages still queued for the pager; the observer object is kept for a later
            // attach.
            aHandler.removeCallbacksAndMessages(null);
            aHandler = null;
        }
        if (aAdapter != null && aObserver != null) {
            aAdapter.unregisterDataSetObserver(aObserver);
        }
    }

    @Override
    public void computeScroll() {
        // While the scroller reports progress, its delta is applied and another frame is
        // requested.
        if (aScroller.computeScrollOffset()) {
            // animation
            scrollBy(aScroller.getCurrDeltaX(), 0);
            invalidate();
        } else if (aPendingSelection != -1) {
            aDirty = true;
            requestLayout();
        } else if (aTouchId == -1) {
            int w = getWidth();
            if (getScrollX() != w) {
                scrollTo(w, 0);
            }
        }
    }

    private void fireOnSelectionChanged() {
        OnItemSelectedListener l = getOnItemSelectedListener();
        if (l != null) {
            // Uses the child at index 1 in the view group's child order, with the current
            // selection and its item id.
            l.onItemSelected(this, getChildAt(1), aSelection, getItemIdAtPosition(aSelection));
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        final int w = getWidth();
        // Reports only during a drag or a snap, so the scrollTo that recentres after a commit is
        // not reported as movement.
        if (aPageChangedListener != null && w > 0 && (aTouchDrag || !aScroller.isFinished())) {
            // The slot nearest to the scroll position, e.g. scrollX 1700 of w 1080 gives slot 2.
            final int slot = Math.max(0, Math.min(2, (l + w / 2) / w));
            final int position = aPositions[slot];
            if (position != INVALID_POSITION) {
                // For scrollX 1700 and w 1080, slot 2 gives offset (1700 - 2160) / 1080, about
                // -0.43.
                aPageChangedListener.onPageChanged(position, (float) (l - slot * w) / w, true);
            }
        }
    }

    /**
     * Removes a page from the layout and hands it back to an adapter that wants to know.
     */
    private void recycleViewInLayout(View view) {
        // The adapter is told before the view leaves the layout.
        if (aAdapter instanceof OnViewRecycledAdapterExpansion) {
            ((OnViewRecycledAdapterExpansion) aAdapter).onViewRecycled(view);
        }
        removeViewInLayout(view);
    }

    public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
        aSelectionChangedListener = listener;
    }

    public void setOnPageChangedListener(OnPageChangedListener listener) {
        aPageChangedListener = listener;
    }

    public void setNoTouchWhileScrolling(boolean noTouchWhileScrolling) {
        // Checked on each ACTION_DOWN, so a change applies from the next gesture on.
        aNoTouchWhileScrolling = noTouchWhileScrolling;
    }

    public boolean isLoopForwardOnly() {
        return aLoopForwardOnly;
    }

    public void setLoopForwardOnly(boolean loopForwardOnly) {
        if (aLoopForwardOnly != loopForwardOnly) {
            aLoopForwardOnly = loopForwardOnly;
            // The left neighbour of the first item changes.
            aDirty = true;
            requestLayout();
        }
    }

    /**
     * Scrolls to the right neighbour, if there is one and no other scroll is under way.
     */
    public void scrollToNext() {
        scrollToSlot(2);
    }

    /**
     * Scrolls to the left neighbour, if there is one and no other scroll is under way.
     */
    public void scrollToPrevious() {
        scrollToSlot(0);
    }

    private void scrollToSlot(int slot) {
        // Ignored when that slot is empty, a snap is running, a target is waiting, or a finger is
        // dragging.
        if (aPositions[slot] == INVALID_POSITION || !aScroller.isFinished() || aPendingSelection != INVALID_POSITION || aTouchDrag) {
            return;
        }
        final int sx = getScrollX();
        // Slot 0 lies at x 0 and slot 2 at x 2w.
        final int x = slot * getWidth();
        // Same timing as a released drag: 500 ms for a full page.
        aScroller.startScroll(sx, 0, x - sx, 0, Math.max(250, (int) ((float) (Math.abs(x - sx)) / Math.max(1, getWidth())) * 500));
        // Committed by the rebuild that computeScroll requests when the scroller is done.
        aPendingSelection = aPositions[slot];
        aPendingFromGestures = true;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Any running snap is stopped and the view goes back to the centre, clamped by the bounds
        // of the previous layout until onLayout sets new ones.
        aScroller.abortAnimation();
        scrollTo(w, 0);
    }
}
