package de.evlator.ui.dnd;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;

import java.util.ArrayList;

/**
 * Drag and drop between adapter views inside one root view. Each taking part adapter view carries
 * its DragAdapter as its tag. A drag starts with {@link #startDrag}; from then on the finger moves
 * an image of the dragged view over the root, and the adapters that accept the data get
 * {@link DragEvent}s: the one under the finger entered / location / exited / drop, all of them
 * ended.
 * <p>
 * Where adapter views overlap, the one drawn last is under the finger. Adapters built with
 * {@code useLayerElevation} take the Integer tag {@code R.id.drag_adapter_view_layer_elevation}
 * of their view first: the higher elevation wins.
 * <p>
 * The adapter listens to the touches of its view. Outside a drag it hands them to the view's
 * {@link TouchDelegate}, if one is set, so that delegate can follow the finger.
 */
public abstract class DragAdapter {

    private final AdapterView<?> aAdapterView;
    private final ViewGroup aRoot;
    private final boolean aUseLayerElevation;

    /**
     * The drag under way, started by this adapter; null otherwise.
     */
    private DragData aDragData;
    private Drawable aDragDrawable;
    private int aOffsetX;
    private int aOffsetY;
    private DragAdapter aTarget;
    private ArrayList<DragAdapter> aParticipants;
    private boolean aCancelTouch;

    private final int[] aLocation = new int[2];

    public DragAdapter(AdapterView<?> adapterView, ViewGroup root) {
        this(adapterView, root, false);
    }

    public DragAdapter(AdapterView<?> adapterView, ViewGroup root, boolean useLayerElevation) {
        aAdapterView = adapterView;
        aRoot = root;
        aUseLayerElevation = useLayerElevation;

        adapterView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onTouchEvent(v, event);
            }
        });
    }

    /**
     * Whether this adapter takes part in a drag of this data.
     */
    public abstract boolean accepts(DragData data);

    /**
     * One step of a drag; see {@link DragEvent} for the actions.
     */
    public abstract boolean onDragEvent(DragEvent event);

    /**
     * Starts a drag from a touch on a view inside this adapter's view.
     *
     * @param view the dragged view
     * @param event the touch; its screen position is where the finger is
     * @param drawable the image that follows the finger, or null
     * @param offsetX x of the image's left edge relative to the finger
     * @param offsetY y of the image's top edge relative to the finger
     */
    public boolean startDrag(DragData data, View view, MotionEvent event, Drawable drawable, int offsetX, int offsetY) {
        return startDrag(data, drawable, offsetX, offsetY, (int) event.getRawX(), (int) event.getRawY());
    }

    /**
     * Starts a drag with the finger at (x, y) in the coordinates of view.
     */
    public boolean startDrag(DragData data, View view, int x, int y, Drawable drawable, int offsetX, int offsetY) {
        view.getLocationOnScreen(aLocation);
        return startDrag(data, drawable, offsetX, offsetY, aLocation[0] + x, aLocation[1] + y);
    }

    private boolean startDrag(DragData data, Drawable drawable, int offsetX, int offsetY, int rawX, int rawY) {
        if (aDragData != null || data == null) {
            return false;
        }

        aDragData = data;
        aDragDrawable = drawable;
        aOffsetX = offsetX;
        aOffsetY = offsetY;
        aTarget = null;
        aCancelTouch = true;

        // The participants are fixed for the whole drag.
        aParticipants = new ArrayList<DragAdapter>();
        collectParticipants(aRoot, data, aParticipants);
        if (!aParticipants.contains(this)) {
            aParticipants.add(this);
        }

        // Ancestors (e.g. a sliding panel) must not take the gesture over while it drags.
        final ViewParent parent = aAdapterView.getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }

        if (drawable != null) {
            aRoot.getOverlay().add(drawable);
        }

        dispatch(this, DragEvent.ACTION_DRAG_STARTED, rawX, rawY);
        onDragMove(rawX, rawY);
        return true;
    }

    private boolean onTouchEvent(View v, MotionEvent event) {
        if (aDragData == null) {
            final TouchDelegate delegate = v.getTouchDelegate();
            if (delegate != null) {
                delegate.onTouchEvent(event);
            }
            return false;
        }

        // The view may have begun its own handling of this gesture (e.g. a long press); it gets
        // a cancel once, because the rest of the gesture belongs to the drag.
        if (aCancelTouch) {
            aCancelTouch = false;
            final MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            v.onTouchEvent(cancel);
            cancel.recycle();
        }

        final int rawX = (int) event.getRawX();
        final int rawY = (int) event.getRawY();

        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_UP:
            onDragMove(rawX, rawY);
            if (aTarget != null) {
                dispatch(aTarget, DragEvent.ACTION_DROP, rawX, rawY);
            }
            endDrag(rawX, rawY);
            break;
        case MotionEvent.ACTION_CANCEL:
            if (aTarget != null) {
                dispatch(aTarget, DragEvent.ACTION_DRAG_EXITED, rawX, rawY);
                aTarget = null;
            }
            endDrag(rawX, rawY);
            break;
        default:
            onDragMove(rawX, rawY);
            break;
        }
        return true;
    }

    private void onDragMove(int rawX, int rawY) {
        if (aDragDrawable != null) {
            aRoot.getLocationOnScreen(aLocation);
            final int left = rawX + aOffsetX - aLocation[0];
            final int top = rawY + aOffsetY - aLocation[1];
            aDragDrawable.setBounds(left, top, left + aDragDrawable.getIntrinsicWidth(), top + aDragDrawable.getIntrinsicHeight());
            aRoot.invalidate();
        }

        final DragAdapter target = findTarget(rawX, rawY);
        if (target != aTarget) {
            if (aTarget != null) {
                dispatch(aTarget, DragEvent.ACTION_DRAG_EXITED, rawX, rawY);
            }
            aTarget = target;
            if (target != null) {
                dispatch(target, DragEvent.ACTION_DRAG_ENTERED, rawX, rawY);
            }
        }
        if (aTarget != null) {
            dispatch(aTarget, DragEvent.ACTION_DRAG_LOCATION, rawX, rawY);
        }
    }

    private void endDrag(int rawX, int rawY) {
        final ArrayList<DragAdapter> participants = aParticipants;

        if (aDragDrawable != null) {
            aRoot.getOverlay().remove(aDragDrawable);
            aRoot.invalidate();
        }
        aDragDrawable = null;
        aTarget = null;
        aParticipants = null;

        for (DragAdapter adapter : participants) {
            dispatch(adapter, DragEvent.ACTION_DRAG_ENDED, rawX, rawY);
        }
        aDragData = null;
    }

    /**
     * Sends an event with the position in the coordinates of the adapter's view.
     */
    private void dispatch(DragAdapter adapter, int action, int rawX, int rawY) {
        adapter.aAdapterView.getLocationOnScreen(aLocation);
        adapter.onDragEvent(new DragEvent(action, rawX - aLocation[0], rawY - aLocation[1], aDragData));
    }

    /**
     * The participant whose shown view is under the finger, the topmost where views overlap.
     */
    private DragAdapter findTarget(int rawX, int rawY) {
        DragAdapter result = null;
        int resultElevation = Integer.MIN_VALUE;

        // Participants are in drawing order, so a later one with the same elevation is on top.
        for (DragAdapter adapter : aParticipants) {
            final View view = adapter.aAdapterView;
            if (!view.isShown()) {
                continue;
            }
            view.getLocationOnScreen(aLocation);
            if (rawX < aLocation[0] || rawY < aLocation[1] || rawX >= aLocation[0] + view.getWidth() || rawY >= aLocation[1] + view.getHeight()) {
                continue;
            }
            final int elevation = adapter.getLayerElevation();
            if (result == null || elevation >= resultElevation) {
                result = adapter;
                resultElevation = elevation;
            }
        }
        return result;
    }

    private int getLayerElevation() {
        if (aUseLayerElevation) {
            final Object tag = aAdapterView.getTag(de.lorvanix.base.R.id.drag_adapter_view_layer_elevation);
            if (tag instanceof Integer) {
                return (Integer) tag;
            }
        }
        return 0;
    }

    /**
     * The adapters under root (in drawing order) whose views carry them as tag and accept data.
     */
    private static void collectParticipants(View view, DragData data, ArrayList<DragAdapter> out) {
        final Object tag = view.getTag();
        if (tag instanceof DragAdapter && ((DragAdapter) tag).accepts(data)) {
            out.add((DragAdapter) tag);
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0, n = group.getChildCount(); i < n; i++) {
                collectParticipants(group.getChildAt(i), data, out);
            }
        }
    }
}
