package de.evlator.ui.dnd;

/**
 * One step of a drag, as a {@link DragAdapter} receives it. x and y are the finger position in
 * the coordinates of the adapter's own view.
 * <p>
 * Actions, in the order a target sees them:
 * <ol>
 * <li>started: the drag began in this adapter's view (only the owner gets it)</li>
 * <li>entered: the finger came over this adapter's view</li>
 * <li>location: the finger moved over this adapter's view</li>
 * <li>exited: the finger left this adapter's view, or the drag was cancelled over it</li>
 * <li>drop: the finger was lifted over this adapter's view</li>
 * <li>ended: the drag is over (every adapter that accepts the data gets it, the owner too)</li>
 * </ol>
 */
public class DragEvent {

    public static final int ACTION_DRAG_STARTED  = 1;
    public static final int ACTION_DRAG_ENTERED  = 2;
    public static final int ACTION_DRAG_LOCATION = 3;
    public static final int ACTION_DRAG_EXITED   = 4;
    public static final int ACTION_DROP          = 5;
    public static final int ACTION_DRAG_ENDED    = 6;

    public int action;

    public int x;

    public int y;

    public DragData data;

    DragEvent(int action, int x, int y, DragData data) {
        this.action = action;
        this.x = x;
        this.y = y;
        this.data = data;
    }
}
