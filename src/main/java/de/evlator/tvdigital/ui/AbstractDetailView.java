/*
 * Shows the details of one broadcast and keeps one BroadcastDataNG request tied to the current
 * broadcast id. update() releases the previous request, obtains and listens to a new one, and
 * enqueues it with BroadcastFactoryNG. The listener callbacks then hand the loaded broadcast to
 * the subclass through refresh() and toggle the progress child. Attaching to the window
 * strengthens and re-enqueues the request, and detaching removes it from the factory and weakens
 * it. Scroll calls are forwarded to aViewScrollTarget, and measure and layout stack every child at
 * the top-left corner at its own measured size.
 */
package de.evlator.tvdigital.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import de.lorvanix.tvdigital.R;
import de.evlator.gong.app.NetworkDownActivity;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.IBroadcastDataNGListener;

public abstract class AbstractDetailView extends FrameLayout implements IBroadcastDataNGListener {
    /**
     * Long.MIN_VALUE means no broadcast, and update() then obtains no request.
     */
    protected long aBroadcastId;
    protected BroadcastDataNG aData;
    private BroadcastDataNG aDataAfter;
    /**
     * True while the request is still running; bumpProgress() turns it into the visibility of the
     * progress child.
     */
    protected boolean aDataLoading;
    protected boolean aWindowAttached;
    /**
     * Limits bumpActivity() to one notification per broadcast id; update() clears it when the id
     * changes.
     */
    private boolean aBumpedActivity;
    /**
     * Defaults to this, so the scroll methods use FrameLayout's own scrolling; if it is null they
     * do nothing.
     */
    protected View aViewScrollTarget = this;
    /**
     * The optional child with id progress, looked up after inflation; bumpProgress() tolerates
     * null when the layout has no such child.
     */
    private View aProgress;

    public AbstractDetailView(Context context) {
        this(context, null);
    }

    public AbstractDetailView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AbstractDetailView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    /**
     * defStyleRes is not passed on; only attrs and defStyle reach FrameLayout.
     */
    public AbstractDetailView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        aProgress = findViewById(R.id.progress);
    }

    @Override
    protected FrameLayout.LayoutParams generateDefaultLayoutParams() {
        // Children added without layout params fill this view in both directions.
        return new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        );
    }

    // ------------------------------------------------------------------------
    //      implementation


    public long getBroadcastId() {
        return aBroadcastId;
    }

    /**
     * A new id first unhooks any old request and removes it from the factory, then obtains a new
     * one unless the id is Long.MIN_VALUE, clears the subclass and scrolls to the top. Whatever
     * the id, data already present is shown at once and the request is enqueued again, so calling
     * update with the same id acts as a refresh.
     */
    public AbstractDetailView update(long broadcastId) {
        if (aBroadcastId != broadcastId) {
            if (aData != null) {
                aData.removeListener(this);
                BroadcastFactoryNG.remove(aData);
                aData = null;
            }
            if (aDataAfter != null) {
                aDataAfter.removeListener(this);
                BroadcastFactoryNG.remove(aDataAfter);
                aDataAfter = null;
            }

            aBroadcastId = broadcastId;
            if (broadcastId != Long.MIN_VALUE) {
                aData = BroadcastDataNG.obtainDetails(broadcastId, 0, -1, true);
                aData.addListener(this);
            }

            flush();
            scrollTo(0, 0);
            aBumpedActivity = false;
        }

        if (aData != null) {
            if (aData.broadcast != null) {
                refresh(aData.broadcast);
                bumpActivity();
            }
            BroadcastFactoryNG.enqueue(aData);
            // A request whose done value is 0 is treated as still loading.
            aDataLoading = aData.done == 0;
        }

        bumpProgress();
        return this;
    }

    /**
     * When this view is its AdapterView parent's selected view, calls the parent's item-selected
     * listener with the broadcast id as the row id. The flag is set before these checks, so a call
     * made while the view is not selected uses up the single notification.
     */
    private void bumpActivity() {
        if (!aBumpedActivity) {
            aBumpedActivity = true;
            final ViewParent g = getParent();
            if (g instanceof AdapterView) {
                final AdapterView l = (AdapterView) g;
                if (l.getSelectedView() == this) {
                    final AdapterView.OnItemSelectedListener h = l.getOnItemSelectedListener();
                    if (h != null) h.onItemSelected(l, this, l.getSelectedItemPosition(), aBroadcastId);
                }
            }
        }
    }

    protected void bumpProgress() {
        if (aProgress != null) {
            aProgress.setVisibility(aDataLoading ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        aWindowAttached = true;
        if (aData != null) {
            // Paired with weaken() in onDetachedFromWindow.
            aData.strengthen();
            if (aData.broadcast != null) {
                refresh(aData.broadcast);
                bumpActivity();
            }
            BroadcastFactoryNG.enqueue(aData);
            aDataLoading = aData.done == 0;
            bumpProgress();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        aWindowAttached = false;
        if (aData != null) {
            // The request leaves the factory while the view is off-screen; onAttachedToWindow()
            // enqueues it again.
            BroadcastFactoryNG.remove(aData);
            aData.weaken();
        }
    }

    // ------------------------------------------------------------------------
    //      handling events


    @Override
    public void onBroadcastDataStart(final BroadcastDataNG data) {
        // Callbacks for any request other than the current aData are ignored, for example one that
        // update() has already replaced.
        if (aData != data) return;
        if (data.broadcast != null) {
            refresh(data.broadcast);
            bumpActivity();
        }
        // Start and update callbacks keep the progress child visible.
        aDataLoading = true;
        bumpProgress();
    }

    @Override
    public void onBroadcastDataUpdate(final BroadcastDataNG data) {
        if (aData != data) return;
        if (data.broadcast != null) {
            refresh(data.broadcast);
            bumpActivity();
        }
        aDataLoading = true;
        bumpProgress();
    }

    @Override
    public void onBroadcastDataFailed(final BroadcastDataNG data, final String message, final int code) {
        if (aData != data) return;
        if (data.broadcast != null) {
            refresh(data.broadcast);
            bumpActivity();
        }
        aDataLoading = false;
        bumpProgress();
        // A failure hides the progress child and lets NetworkDownActivity react if the network is
        // down.
        NetworkDownActivity.startActivityIfDown(getContext());
    }

    @Override
    public void onBroadcastDataDone(final BroadcastDataNG data) {
        if (aData != data) return;
        if (data.broadcast != null) {
            refresh(data.broadcast);
            bumpActivity();
        }
        aDataLoading = false;
        bumpProgress();
    }

    // ------------------------------------------------------------------------
    //      scrolling, forwarded to the scroll target

    public void setScrollX(int value) { View v = aViewScrollTarget; if (v == this) { super.setScrollX(value); } else if (v != null) { v.setScrollX(value); }}

    /**
     * Like setScrollX, these forward to aViewScrollTarget, use FrameLayout's own scrolling when
     * the target is this view, and ignore the call when the target is null.
     */
    public void setScrollY(int value) { View v = aViewScrollTarget; if (v == this) { super.setScrollY(value); } else if (v != null) { v.setScrollY(value); }}

    public void scrollTo(int x, int y) { View v = aViewScrollTarget; if (v == this) { super.scrollTo(x, y); } else if (v != null) { v.scrollTo(x, y); }}

    public void scrollBy(int x, int y) { View v = aViewScrollTarget; if (v == this) { super.scrollBy(x, y); } else if (v != null) { v.scrollBy(x, y); }}

    // ------------------------------------------------------------------------
    //      implementation

    protected abstract void flush();
    protected abstract void refresh(BroadcastNG broadcast);

    // ========================================================================

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each child is measured with this view's specs unchanged, and this view takes the largest
        // child width and height, ignoring padding. For example, children of 300x200 and 250x400
        // give 300x400.
        final int count = getChildCount();
        int maxW = 0, maxH = 0;
        for (int i = 0; i < count; ++i) {
            final View c = getChildAt(i);
            c.measure(widthMeasureSpec, heightMeasureSpec);
            maxW = Math.max(maxW, c.getMeasuredWidth());
            maxH = Math.max(maxH, c.getMeasuredHeight());
        }
        setMeasuredDimension(maxW, maxH);
    }

    // ------------------------------------------------------------------------
 
    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        final int count = getChildCount();
        for (int i = 0; i < count; ++i) {
            final View c = getChildAt(i);
            // Every child is placed at (0,0) at its measured size, so the children overlap, and
            // padding and gravity have no effect.
            c.layout(0, 0, c.getMeasuredWidth(), c.getMeasuredHeight());
        }
    }

    // ------------------------------------------------------------------------
    //      view logics

    public final BroadcastNG getBroadcast() {
        // Returns null before any request exists, for a Long.MIN_VALUE id, or until the request
        // has a broadcast.
        return aData != null ? aData.broadcast : null;
    }
}
