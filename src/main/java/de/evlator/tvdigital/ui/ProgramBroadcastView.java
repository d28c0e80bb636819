/*
 * Shows a vertically scrolling list of TV broadcast tiles, each with a channel logo column on the
 * left and time, title and genre text on the right. Station and highlight data put every broadcast
 * of one row under each other; the other data types show one broadcast per row.
 * onBroadcastDataUpdate turns the loaded data into BroadcastElement arrays in aBroadcastChannels.
 * relayout then gives each element its vertical position and builds text layouts only near the
 * viewport, and onDraw paints the elements that meet the clip through drawElement. computeScroll
 * runs each frame to retry a pending scroll-to-time, relayout, prune the image queue, toggle child
 * view visibility and advance drag animations. aRect holds the last clip bounds and is shared by
 * drawing, invalidation and the image queue.
 */
package de.evlator.tvdigital.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import androidx.annotation.NonNull;
import androidx.collection.LongSparseArray;
import androidx.core.widget.ScrollerCompat;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;

import de.lorvanix.base.R;
import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.app.AbstractKlackActivity;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.broadcast.BroadcastChannelNG;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.IBroadcastLoadDirectionAdapter;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.gong.model.session.WatchItemManager;
import de.evlator.graphics.ScaleFitDrawable;
import de.evlator.net.http.HttpClient;
import de.evlator.text.style.ColorSpan;
import de.evlator.text.style.HorizontalFadeOutSpan;
import de.evlator.text.style.TextSizeSpan;
import de.evlator.text.style.TypefaceSpan;
import de.evlator.tvdigital.app.AbstractPhoneKlackActivity;
import de.evlator.tvdigital.app.TVPlanerNGActivity;
import de.evlator.tvdigital.model.ImageHandlerNG;
import de.evlator.ui.util.GraphicUtils;
import de.evlator.ui.util.MetricUtil;
import de.evlator.ui.util.TextLayoutHelper;
import de.evlator.ui.util.TypefaceCache;
import de.evlator.util.Array;
import de.evlator.util.CalendarUtil;
import de.evlator.util.Helper;
import de.evlator.util.ShortSparseArray;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

/**
 * Vertical broadcast list that also answers load-direction queries for its data, so the
 * current/next loader can start near the row at the top of the viewport.
 */
public class ProgramBroadcastView extends AbstractBroadcastView<ProgramBroadcastView.BroadcastElement> implements
    IBroadcastLoadDirectionAdapter
{
    /**
     * Start offset of the animated row change in scrollRows, as a fraction of the view width; at
     * 900 px wide the scroll starts at 600 and moves by -1500.
     */
    private static final float ANIMATED_SCROLL_DIFF = 2f / 3f;
    /**
     * Duration in milliseconds of the animated row change started by scrollRows.
     */
    private static final int ANIMATED_SCROLL_TIME = 600;
    /**
     * Shared empty sentinel; relayout checks aBroadcastChannels against EMPTY_CHANNELS by
     * identity, so create and createMulti must return these same instances for sizes of zero or
     * less.
     */
    private static final BroadcastElement[] EMPTY = new BroadcastElement[0];
    private static final BroadcastElement[][] EMPTY_CHANNELS = new BroadcastElement[0][];
    private static final int COLOR_EVEN = 0xFFffffff;
    /**
     * Lift of the day header text baseline in dp, scaled by density into aDayAdjust.
     */
    private static final float DAY_TEXT_ADJUST = .5f;

    private final boolean aAllowDrag = false;

    /**
     * Orientation seen by the last relayout. It starts at 0, which no real orientation uses, so
     * the first relayout rebuilds every text layout, and each later rotation does so again.
     */
    private int aUsedOrientation;

    /**
     * Content height of one tile, 78 dp; aRowHeight adds the tile drawable's top and bottom
     * padding on top of it.
     */
    private int aInnerRowHeight;
    /* package */Rect aTextBounds = new Rect();
    private ImageAdapter aImageAdapter = new ImageAdapter();

    /**
     * When true, onBroadcastDataUpdate marks the first element of each new day so a date line is
     * drawn above it.
     */
    private boolean aAddDayHeader;

    private TextPaint aTitlePaint;
    private TextPaint aDayPaint;
    private TypefaceSpan aSpanBold3;
    private TextSizeSpan aSpanTitleSize;
    private Object[] aSpanRating;
    private Object aSpanHD;
    /**
     * Width of the logo column at the left of every tile, 76 dp; text and tile shading start to
     * its right.
     */
    private int aImageColumn;
    /**
     * One dp gap left between stacked elements and added before the progress area; also the shift
     * of icon spans.
     */
    private int aTimeProgressBorder;
    /**
     * Largest width of the fade-out at the end of a cut title, 20 dp.
     */
    private float aFadeStrength;

    /**
     * Total content height found by the last relayout; getScrollMaxY subtracts the view height
     * from it.
     */
    private int aBottom;
    /**
     * Element last reported by updateTimeNavi; the activity is only told when the element at the
     * top edge changes.
     */
    private BroadcastElement aFirstVisibleElement;

    /**
     * Pending scroll target in local seconds, -1 for none. computeScroll and onLayout keep
     * retrying it until scrollToTime clears it, and any user scroll drops it in onScrollChanged.
     */
    private int aLocalScrollToTime = -1;

    /**
     * Posted from image failure callbacks off the main thread so relayout and its redraw run on
     * the UI thread.
     */
    private Runnable aRelayoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (relayout())
                invalidate();
        }
    };

    // remember
    private Drawable aDrawableRemembered;
    /**
     * Horizontal distance, 37 dp, from the text start to the remember icon drawn next to the time.
     */
    private int aRememberIconOffset;
    private ColorSpan aSpanRememberColor;

    // drag
    private PointF aTouchPoint = new PointF();
    private Drawable aDragSliderEven;

    /**
     * Touch zone of the drag slider relative to the element top; lookupElement refuses selection
     * inside it.
     */
    private int aSliderTop;
    private int aSliderBottom;
    private int aSliderWidth;
    private boolean aDragging;
    private VelocityTracker aDragVelocityTracker;
    private int aDragX;
    /**
     * Index 0 holds the element before the dragged row's broadcast, index 1 the one after; onDraw
     * shows them beside the shifted tile.
     */
    private BroadcastElement[] aDragElements = new BroadcastElement[2];
    private BroadcastNG[] aDragBroadcasts = new BroadcastNG[2];
    private int aDragMin;
    private int aDragMax;
    private int aDragRow;
    /**
     * Replacement elements for animated row changes, keyed by the id of the broadcast a row
     * currently shows; onDraw looks them up by that id.
     */
    private LongSparseArray<BroadcastElement> aDragStash = new LongSparseArray<>();
    /**
     * Last recorded height of each child view, keyed by the child's numeric tag, so onLayout can
     * compensate height changes above the viewport.
     */
    private SparseIntArray aAdViews = new SparseIntArray();

    private int aDarkColor;
    private ScrollerCompat aDragScroller;
    private ScrollerCompat aDragAfterScroller;

    /**
     * Channel logos by channel id, created on first use; invalidateDrawable repaints when one of
     * them asks to be redrawn.
     */
    protected ShortSparseArray<Drawable> aChannelDrawables;
    /**
     * False until the first completed relayout; getScrollMaxY runs relayout first while this is
     * false so aBottom is current.
     */
    private boolean aLaidOut;
    /**
     * Re-entry guard for relayout; a nested call returns false instead of laying out again.
     */
    private boolean aRelayoutIsRunning;

    private int aDayHeight;
    private int aDayPad;
    private int aDayAdjust;

    /**
     * Remove mode: narrows the text column by the button, draws the button, enables its hit zone
     * in remember lists and turns off the slider hit test.
     */
    private boolean aShowRemoveBroadcastButton;
    private Drawable aBtnBroadcastRemove;
    private int aBtnBroadcastRemovePad;
    /**
     * Hit zone of the remove button relative to the element top: 30 dp larger above and below the
     * drawable and 30 dp wider.
     */
    private int aRemoveBtnTop;
    private int aRemoveBtnBottom;
    private int aRemoveBtnWidth;
    /**
     * Broadcast whose start time computeScroll reports to the activity once the drag scroll
     * finishes.
     */
    private BroadcastNG aDragTarget;

    public ProgramBroadcastView(Context context) {
        this(context, null);
    }

    public ProgramBroadcastView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgramBroadcastView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float aDensity = context.getResources().getDisplayMetrics().density;

        setDontLimitChildren(true);
        // Text padding of 8 dp on the left and 4 dp on the other sides, applied inside the area
        // right of the logo column.
        aTextPad.set(MetricUtil.dpToPx(8.0f, context), MetricUtil.dpToPx(4.0f, context), MetricUtil.dpToPx(4.0f,
            context),
            MetricUtil.dpToPx(4.0f, context));

        aImageColumn = Math.round(76.0f * aDensity);
        Typeface aFontLight = TypefaceCache.getAssetTypeface(context, "Roboto-Light");
        mTextPaint.setTypeface(aFontLight);
        mTextPaint.setTextSize(MetricUtil.dpToPx(14.0f, context));
        aTimeProgressBorder = MetricUtil.dpToPx(1.0f, context);

        Typeface aFontMedium = TypefaceCache.getAssetTypeface(context, "Roboto-Medium");
        aSpanBold3 = new TypefaceSpan(aFontMedium);
        aSpanTitleSize = new TextSizeSpan(17.0f * aDensity);

        aSpanRating = new Object[3];
        for (int i = 0; i < aSpanRating.length; i++)
            aSpanRating[i] = new IconSpan(context, de.lorvanix.tvdigital.R.drawable.ic_star);
        aSpanHD = new IconSpan(context, de.lorvanix.tvdigital.R.drawable.ic_hd);

        // Reads the tile drawable's padding into aTextBounds; aRowHeight below depends on it.
        aTileMain.getPadding(aTextBounds);

        aInnerRowHeight = (int) (78.0f * aDensity);
        // At density 2 the inner height is 156 px; with 4 px tile padding above and below, a row
        // is 164 px tall.
        aRowHeight = aInnerRowHeight + aTextBounds.top + aTextBounds.bottom;

        aDragSliderEven = context.getResources().getDrawable(de.lorvanix.tvdigital.R.drawable.drag_slider);
        // Slider zone: the drawable is centered in the inner row, then the zone grows by 20 dp
        // above and 20 dp below; the width adds 20 dp to the drawable's.
        aSliderTop = (aInnerRowHeight - aDragSliderEven.getIntrinsicHeight()) / 2 - MetricUtil.dpToPx(20f, context);
        aSliderBottom = aSliderTop + aDragSliderEven.getIntrinsicHeight() + MetricUtil.dpToPx(40f, context);
        aSliderWidth = aDragSliderEven.getIntrinsicWidth() + MetricUtil.dpToPx(20f, context);

        aTitlePaint = new TextPaint(mTextPaint);
        aTitlePaint.setColor(0xFF000000);
        // Applies the bold typeface and title size to aTitlePaint so the title reflow in
        // buildLayout measures with the same metrics the spans draw with.
        aSpanBold3.updateDrawState(aTitlePaint);
        aSpanTitleSize.updateDrawState(aTitlePaint);

        aFadeStrength = 20 * aDensity;

        aDayPaint = new TextPaint(mTextPaint);
        aDayPaint.setColor(0xFFffffff);
        aDayPaint.setTypeface(TypefaceCache.getAssetTypeface(context, "Roboto-Medium"));
        aDayPaint.setTextSize(MetricUtil.dpToPx(17.0f, context));
        // Height of the day header strip, 24 dp, added to an element's bottom when it carries a
        // header.
        aDayHeight = (int) (24 * aDensity);
        aDayPad = (int) (12 * aDensity);
        aDayAdjust = (int) (DAY_TEXT_ADJUST * aDensity);

        setClipChildren(false);
        aWatchItemHighlightEnabled = false;

        aDrawableRemembered = getResources().getDrawable(de.lorvanix.tvdigital.R.drawable.ic_remember_13dp);
        aDrawableRemembered.setBounds(0, 0, aDrawableRemembered.getIntrinsicWidth(),
            aDrawableRemembered.getIntrinsicHeight());

        aBtnBroadcastRemove = context.getResources().getDrawable(de.lorvanix.tvdigital.R.drawable.btn_broadcast_remove_2);
        aBtnBroadcastRemovePad = (int) (11 * aDensity);

        // Remove button zone: centered in the inner row, extended by 30 dp above and 60 dp in
        // total height, and 30 dp wider than the drawable.
        aRemoveBtnTop = (aInnerRowHeight - aBtnBroadcastRemove.getIntrinsicHeight()) / 2 - MetricUtil.dpToPx(30f,
            context);
        aRemoveBtnBottom = aRemoveBtnTop + aBtnBroadcastRemove.getIntrinsicHeight() + MetricUtil.dpToPx(60f, context);
        aRemoveBtnWidth = aBtnBroadcastRemove.getIntrinsicWidth() + MetricUtil.dpToPx(30f, context);

        aSpanRememberColor = new ColorSpan(0xFFd8021b);
        aRememberIconOffset = (int) (37 * aDensity);

        aDragScroller = ScrollerCompat.create(context);
        aDragAfterScroller = ScrollerCompat.create(context);

        aDarkColor = getResources().getColor(R.color.black);
        // The list draws no overscroll glow at either end.
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    /**
     * Creates the tile background and a pressed overlay: a half-transparent color for the pressed
     * state and a transparent color otherwise. Returning true reports that the drawables were
     * made.
     */
    @Override
    protected boolean createDrawables() {
        aTileMain = getResources().getDrawable(de.lorvanix.tvdigital.R.drawable.list_tile);
        StateListDrawable aOverlay = new StateListDrawable();
        Drawable aOverlayTmp = new ColorDrawable(0x99888888);
        aOverlay.addState(PRESSED_ENABLED_STATE_SET, aOverlayTmp);
        aOverlay.addState(EMPTY_STATE_SET, new ColorDrawable(Color.TRANSPARENT));
        aOverlay.setState(EMPTY_STATE_SET);
        aTileOverlay = aOverlay;
        return true;
    }

    @Override
    public void scrollToBegin() {
        // Stops a running fling first so it cannot carry on after the jump to the top.
        stopScroll();
        buddyScrollTo(getScrollX(), 0);
    }

    /**
     * The list never scrolls sideways; horizontal movement is only the drag and row-change
     * animations.
     */
    @Override
    protected int getScrollMaxX() {
        return 0;
    }

    @Override
    protected int getScrollMaxY() {
        // Lays out first when no layout has finished yet, so the scroll range is not taken from a
        // stale aBottom; the range is never negative.
        if (!aLaidOut)
            relayout();
        return Math.max(aBottom - getHeight(), 0);
    }

    /**
     * Station and highlight data with one row count that row's broadcasts as channels, since they
     * are all shown under each other; other cases use the inherited count.
     */
    @Override
    protected int getChannelCount() {
        // one row does not have channel list ..
        return aData != null && (aData.type == BroadcastDataNG.TYPE_STATION || aData.type == BroadcastDataNG.TYPE_HIGHLIGHTS)
            && aData.rows.length == 1 && aData.rows[0] != null ? aData.rows[0].broadcasts.length :
            super.getChannelCount();
    }

    @Override
    protected void doScrollToTime(int localTimeInSeconds, boolean isOpening) {
        // Only stores the target; computeScroll and onLayout resolve it once data and layout
        // allow.
        this.aLocalScrollToTime = localTimeInSeconds;

        if (isOpening)
            scrollToBegin();
    }

    /**
     * Scrolls to the broadcast matching a local time in seconds. Current/next data and missing
     * data only reset to the top on opening. Highlights pick the first broadcast not yet ended,
     * station data the one running at that time, and genre and search rows are matched by start
     * time. Until the data is done the target stays stored so later calls can retry.
     */
    @Override
    public void scrollToTime(int localTimeInSeconds, boolean isOpening) {
        if (aData == null || aData.type == BroadcastDataNG.TYPE_CURRENT_NEXT) {
            if (isOpening)
                scrollToBegin();
            return;
        }
        if (aData.type == BroadcastDataNG.TYPE_HIGHLIGHTS) {
            this.aLocalScrollToTime = localTimeInSeconds;

            // Only searches once loading is complete; before that the stored target waits for a
            // later retry.
            if (aData.done == 1) {
                BroadcastChannelNG aChannel = aData.rows[0];

                if (aChannel != null) {
                    for (int aBroadcastIndex = 0; aBroadcastIndex < aChannel.broadcasts.length; aBroadcastIndex++) {
                        final BroadcastNG aBroadcast = aChannel.broadcasts[aBroadcastIndex];

                        // Elements follow the broadcast order, so index times row height gives the
                        // offset, clamped to the scroll range. The target stays stored so later
                        // layout passes can correct it.
                        if (aBroadcast.timeEnd > localTimeInSeconds) {
                            stopScroll();
                            buddyScrollTo(getScrollX(), Math.min(getScrollMaxY(), aRowHeight * aBroadcastIndex));
                            this.aLocalScrollToTime = localTimeInSeconds;
                            return;
                        }
                    }
                    // No broadcast ends after the time, so the request is dropped.
                    this.aLocalScrollToTime = -1;
                }
            }
        }
        else if (aData.type == BroadcastDataNG.TYPE_STATION) {
            this.aLocalScrollToTime = localTimeInSeconds;

            if (aData.done == 1) {
                BroadcastChannelNG aChannel = aData.rows[0];

                if (aChannel != null) {
                    for (int aBroadcastIndex = 0; aBroadcastIndex < aChannel.broadcasts.length; aBroadcastIndex++) {
                        final BroadcastNG aBroadcast = aChannel.broadcasts[aBroadcastIndex];

                        // Only a broadcast running at the time matches; afterwards the target is
                        // cleared whether one matched or not.
                        if (aBroadcast.time <= localTimeInSeconds && aBroadcast.timeEnd > localTimeInSeconds) {
                            stopScroll();
                            buddyScrollTo(getScrollX(), aRowHeight * aBroadcastIndex);
                            this.aLocalScrollToTime = -1;
                            break;
                        }
                    }
                    this.aLocalScrollToTime = -1;
                }
            }
        }
        else if (aData.type == BroadcastDataNG.TYPE_GENRE || aData.type == BroadcastDataNG.TYPE_SEARCH) {
            this.aLocalScrollToTime = localTimeInSeconds;

            final int aCount = aData.rows.length;

            for (int aChannel = 0; aChannel < aCount; aChannel++) {
                // Each row shows the broadcast at its row position, so only that one is compared.
                BroadcastNG aBroadcast = aData.rows[aChannel].broadcasts[aData.rowPositions[aChannel]];

                if (aBroadcast.time == localTimeInSeconds) {
                    stopScroll();
                    buddyScrollTo(getScrollX(), aRowHeight * aChannel);
                    break;
                }
                else if (aBroadcast.time > localTimeInSeconds) {
                    // one step back ..
                    aChannel = Math.max(0, aChannel - 1);
                    // but now .. the channel might already have some of the same time ..
                    final int aTime = aData.rows[aChannel].broadcasts[aData.rowPositions[aChannel]].time;

                    while (aChannel > 0
                        && aData.rows[aChannel - 1].broadcasts[aData.rowPositions[aChannel - 1]].time == aTime)
                        aChannel--;
                    // found our channel
                    stopScroll();
                    buddyScrollTo(getScrollX(), aRowHeight * aChannel);
                    break;
                }
            }
        }
    }

    @Override
    protected boolean lookupElement(PointF pt, BroadcastMarker out) {
        return lookupElement(pt, out, false);
    }

    /**
     * Finds the element under a touch point given in view coordinates. Station and highlight data
     * test every element of a row, other types only the first. The pressed flag does not change
     * the result.
     */
    private boolean lookupElement(PointF pt, BroadcastMarker out, boolean pressed) {
        boolean foundetElement = false;
        if (aData == null)
            return foundetElement;
        // Converts the touch into content coordinates by adding the vertical scroll.
        final int aY = (int) (getScrollY() + pt.y);
        int aMaxBroadcasts = (aData.type == BroadcastDataNG.TYPE_STATION || aData.type == BroadcastDataNG.TYPE_HIGHLIGHTS) ? Integer.MAX_VALUE : 1;

        // CHANNEL
        for (int aChannel = 0; aChannel < aBroadcastChannels.length; aChannel++) {
            BroadcastElement[] aChannelRef = aBroadcastChannels[aChannel];

            // not loaded .. pending ?
            if (aChannelRef == null || aChannelRef.length <= 0)
                continue;

            // BROADCAST
            for (int aBroadcast = 0; aBroadcast < aMaxBroadcasts && aBroadcast < aChannelRef.length; aBroadcast++) {
                final BroadcastElement aBroadcastRef = aChannelRef[aBroadcast];

                if (aBroadcastRef == null)
                    continue;
                // Elements of a row are stacked in order, so once one starts below the touch no
                // later one can match.
                if (aBroadcastRef.top > aY)
                    break;
                if (aBroadcastRef.top > aY || aBroadcastRef.bottom <= aY)
                    continue;

                // An element with no broadcast behind it yet, such as during loading, ends the
                // search without a hit.
                if (aData.rowPositions[aChannel] == -1 || aData.rows[aChannel] == null
                    || aData.rowPositions[aChannel] + aBroadcast >= aData.rows[aChannel].broadcasts.length)
                    return foundetElement;

                int aDragStart = 0;

                // a touch on the drag slider does not select the element
                if (!aShowRemoveBroadcastButton && pt.x >= aImageColumn && aBroadcastRef.layoutAfter != null
                    && getWidth() - pt.x <= aSliderWidth && aY - aBroadcastRef.top >= aSliderTop &&
                    aY - aBroadcastRef.top < aSliderBottom) {
                    return foundetElement;
                }

                out.channel = aChannel;
                out.subselect = aDragStart > 0;
                out.broadcast = aBroadcast;
                out.broadcastId = aData.rows[aChannel].broadcasts[aData.rowPositions[aChannel] + aBroadcast].id;
                foundetElement = true;
                return foundetElement;
            }
        }

        return foundetElement;
    }

    /**
     * Repaints the marked element's full width, but only when it meets the last clip bounds from
     * onDraw.
     */
    @Override
    protected void invalidate(BroadcastMarker aMarker) {
        if (aMarker.fits(this, aBroadcastChannels)) {
            final BroadcastElement aBroadcast = aBroadcastChannels[aMarker.channel][aMarker.broadcast];
            if (aBroadcast != null && aRect.intersects(0, aBroadcast.top, getWidth(), aBroadcast.bottom))
                invalidate(0, aBroadcast.top, getWidth(), aBroadcast.bottom);
        }
    }

    @Override
    protected void scrollToElement(BroadcastMarker aMarker) {
        if (aMarker.fits(this, aBroadcastChannels)) {
            aRect.left = getScrollX() + aShiftLeft;
            aRect.top = getScrollY();
            aRect.right = aRect.left + getWidth() - aShiftLeft;
            aRect.bottom = aRect.top + getHeight();
        }
    }

    @Override
    protected long calculateNextRefresh() {
        // Milliseconds until the next full minute so the progress bars update on the minute; at
        // 45,000 ms into a minute this gives 15,000. Without data it returns -1.
        return aData != null ? 60000 - System.currentTimeMillis() % 60000 : -1;
    }

    /**
     * Builds or refreshes the element arrays after new broadcasts arrive. Updates for data that is
     * no longer shown are ignored. Station and highlight data rebuild row 0 with one row-high
     * element per broadcast from the row position on; the other types get at most one element per
     * row. relayout later assigns the real positions.
     */
    @Override
    public void onBroadcastDataUpdate(BroadcastDataNG aData) {
        super.onBroadcastDataUpdate(aData);
        if (this.aData != aData)
            return;

        if (aData.type == BroadcastDataNG.TYPE_STATION || this.aData.type == BroadcastDataNG.TYPE_HIGHLIGHTS) {

            if (aData.rows.length > 0) {
                final BroadcastChannelNG aBroadcastNGChannelNG = aData.rows[0];
                if (aBroadcastNGChannelNG != null) {
                    // A negative size means the row position is past the end of the list; the old
                    // elements then stay.
                    final int aSize = aBroadcastNGChannelNG.broadcasts.length - aData.rowPositions[0];
                    if (aSize >= 0) {
                        aBroadcastChannels[0] = new BroadcastElement[aSize];
                        for (int aElement = 0; aElement < aSize; aElement++)
                            aBroadcastChannels[0][aElement] = new BroadcastElement(aRowHeight);
                    }
                }
                // Retries a pending scroll now that broadcasts exist, but only on the UI thread
                // since it scrolls the view.
                if (aLocalScrollToTime != -1 &&
                    getContext().getMainLooper().getThread() == Thread.currentThread())
                {
                    this.scrollToTime(aLocalScrollToTime, false);
                }
            }
        }
        else {
            // In this branch the value is always 1, because station and highlight data take the
            // branch above.
            int aShowBroadcasts = aData.type == BroadcastDataNG.TYPE_STATION || this.aData.type == BroadcastDataNG.TYPE_HIGHLIGHTS ? Integer.MAX_VALUE : 1;
            int aDayChannel = -1;

            // Genre and search lists get fresh arrays whenever the row count changes; other types
            // keep existing rows and only resize, and images are released when the list grows.
            if (this.aData.type == BroadcastDataNG.TYPE_GENRE || this.aData.type == BroadcastDataNG.TYPE_SEARCH) {
                if (aData.rows.length != aBroadcastChannels.length) {
                    clearImages();
                    aBroadcastChannels = createMulti(aData.rows.length);
                }
            }
            else {
                if (aBroadcastChannels.length < aData.rows.length)
                    clearImages();
                aBroadcastChannels = Helper.resize(aBroadcastChannels, aData.rows.length);
            }

            for (int aChannel = 0; aChannel < aData.rows.length; aChannel++) {
                BroadcastElement[] aChannelRef = aBroadcastChannels[aChannel];
                BroadcastChannelNG aBroadcasts = aData.rows[aChannel];

                // Skips rows without data and rows already built whose sparse flag still matches
                // the data; an EMPTY row is also left untouched.
                if (aBroadcasts == null || aChannelRef != null && (aChannelRef.length <= 0 || aChannelRef[0].sparse == aBroadcasts.sparse))
                    continue;

                if (aBroadcasts.broadcasts.length > aData.rowPositions[aChannel] && aData.rowPositions[aChannel] >= 0) {
                    final int aSize = Math.min(aShowBroadcasts, aBroadcasts.broadcasts.length - aData.rowPositions[aChannel]);
                    final int aStart = aData.rowPositions[aChannel];
                    aChannelRef = new BroadcastElement[aSize];

                    for (int aIndex = 0; aIndex < aChannelRef.length; aIndex++) {
                        BroadcastElement aElement = aChannelRef[aIndex] = new BroadcastElement(aRowHeight);
                        aElement.sparse = aBroadcasts.sparse;

                        // A header goes on an element whose local day differs from the element
                        // last built in this same call. Rows skipped above do not change the day
                        // being compared.
                        if (aAddDayHeader) {
                            int aDay = BroadcastFactoryNG.getLocalDay(aBroadcasts.broadcasts[aStart + aIndex].time);

                            if (aDay != aDayChannel) {
                                aElement.addDayHeader = true;
                                // The header adds height to the element, so relayout and hit tests
                                // see the taller element.
                                aElement.bottom += aDayHeight;
                                aDayChannel = aDay;
                            }
                        }
                    }
                    aBroadcastChannels[aChannel] = aChannelRef;
                }
                else {
                    // A sparse row with nothing loaded keeps its old entry, so an unloaded row
                    // stays null and relayout reserves one row for it. A non-sparse row becomes
                    // EMPTY and takes no space.
                    if (aBroadcasts.sparse) {
                        aChannelRef = null;
                    }
                    else {
                        aChannelRef = EMPTY;
                        aBroadcastChannels[aChannel] = aChannelRef;
                    }
                }

                // For other list types, rows with the same channel id share one element array, so
                // a channel that appears several times is built once.
                if (this.aData.type != BroadcastDataNG.TYPE_GENRE && this.aData.type != BroadcastDataNG.TYPE_SEARCH && this.aData.type != BroadcastDataNG.TYPE_REMEMBER) {
                    // set this array for all same channel ids ..
                    for (int aOtherChannel = aChannel + 1; aOtherChannel < aData.rows.length; aOtherChannel++) {
                        if (aData.rowChannelIds[aOtherChannel] == aBroadcasts.channelId)
                            aBroadcastChannels[aOtherChannel] = aChannelRef;
                    }
                }
            }
        }

        // invalidate may only run on the UI thread; updates from other threads post the redraw
        // instead.
        if (getContext().getMainLooper().getThread() == Thread.currentThread())
            invalidate();
        else postInvalidate();
    }

    @Override
    public void onBroadcastDataDone(BroadcastDataNG aData) {
        super.onBroadcastDataDone(aData);
        // Once a load ends, successfully or not, the bitmap cache is purged.
        AbstractApplication.getBitmapCache(getContext()).purge();
    }

    @Override
    public void onBroadcastDataFailed(BroadcastDataNG aData, String aMessage, int aNetworkResponse) {
        super.onBroadcastDataFailed(aData, aMessage, aNetworkResponse);
        AbstractApplication.getBitmapCache(getContext()).purge();
    }

    /**
     * Positions every element top to bottom and builds text layouts and logos near the viewport.
     * It returns true when a position, stripe, collapse or the total height changed, so the caller
     * knows to redraw. Being synchronized with a running flag, concurrent or nested calls return
     * false at once.
     */
    private synchronized boolean relayout() {
        if (aData == null || aData.isWeak()) {
            return false;
        }
        else if (aRelayoutIsRunning) {
            return false;
        }
        else {
            aRelayoutIsRunning = true;
            boolean aInvalidate = false;
            boolean aNeedRebuild = false;

            if (aUsedOrientation != getResources().getConfiguration().orientation) {
                aUsedOrientation = getResources().getConfiguration().orientation;
                aNeedRebuild = true;
            }

            boolean aIsLoading = this.aData.isLoading();

            // Nothing to lay out or no width yet: the height is reset to zero except while
            // loading, and true is returned only when the height was nonzero before.
            if (aBroadcastChannels == EMPTY_CHANNELS || getWidth() <= 0) {
                if (aBottom != 0) {
                    if (!aIsLoading)
                        aBottom = 0;
                    aRelayoutIsRunning = false;
                    aLaidOut = true;
                    return true;
                }
                else {
                    aRelayoutIsRunning = false;
                    return false;
                }
            }

            // Drops queued image requests for elements outside the last clip before positions
            // change.
            aImageAdapter.adjust();

            BroadcastNG aNextBroadcastNG = null;
            // Content starts 5 dp below the top of the view.
            int aOffsetY = (int) (5.0f * getResources().getDisplayMetrics().density);
            int aMaxBroadcast = aData.type == BroadcastDataNG.TYPE_STATION || aData.type == BroadcastDataNG.TYPE_HIGHLIGHTS ? Integer.MAX_VALUE : 1;
            // Text column width: view width minus logo column, padding and, in remove mode, the
            // button and its margin. The full width adds the button area back, so time and genre
            // may run under it while the title may not.
            int aMaxTextWidth = getWidth() - aImageColumn - aTextPad.left - aTextPad.right - (aShowRemoveBroadcastButton ? aBtnBroadcastRemove.getIntrinsicWidth() + aBtnBroadcastRemovePad : 0);
            int aFullTextLayoutWidth = (aMaxTextWidth + (aShowRemoveBroadcastButton ? aBtnBroadcastRemove.getIntrinsicWidth() + aBtnBroadcastRemovePad : 0));
            final int aScrollStart = getScrollY();

            // Layouts are built only for elements whose top lies from one screen above to two
            // screens below the scroll position: at scroll 1000 and height 800 that is 200 up to
            // 2600.
            int aLayoutMinHeight = Math.max(0, aScrollStart - getHeight());
            int aLayoutMaxHeight = aScrollStart + 2 * getHeight();
            int aLayoutBuildHeight = aScrollStart - getHeight() / 2;

            boolean aBackground = false;
            int aScannedBroadcasts = 0;

            // MAIN LAYOUT CHANNEL LOOP
            for (int aChannel = 0; aChannel < aBroadcastChannels.length; aChannel++) {

                BroadcastElement[] aChannelRef = aBroadcastChannels[aChannel];

                // An unloaded row still takes one row height plus gap, so rows below keep stable
                // positions until it loads.
                if (aChannelRef == null) {
                    // not loaded yet, reserve one row
                    aScannedBroadcasts++;
                    aOffsetY += aRowHeight + aTimeProgressBorder;
                    continue;
                }
                if (aChannelRef.length <= 0)
                    continue;

                // MAIN LAYOUT BROADCAST LOOP
                for (int aBroadcast = 0; aBroadcast < aChannelRef.length && aBroadcast < aMaxBroadcast; aBroadcast++) {
                    final BroadcastElement aBroadcastRef = aChannelRef[aBroadcast];

                    // Height taken from the element itself, so day headers and collapsed elements
                    // keep their own size.
                    int aChannelOffset = aBroadcastRef.bottom - aBroadcastRef.top;
                    // removed ..
                    if (aChannelOffset == 0) {
                        continue;
                    }

                    if (aData.rowPositions[aChannel] != -1 && aData.rows[aChannel] != null) {
                        if (aData.rowPositions[aChannel] + aBroadcast < aData.rows[aChannel].broadcasts.length) {
                            final BroadcastNG aBroadcastNG = aData.rows[aChannel].broadcasts[aData.rowPositions[aChannel] + aBroadcast];

                            if (aData.type != BroadcastDataNG.TYPE_STATION && aData.type != BroadcastDataNG.TYPE_SEARCH && aData.type != BroadcastDataNG.TYPE_REMEMBER && aData.type != BroadcastDataNG.TYPE_HIGHLIGHTS) {
                                int aNext = aData.rowPositions[aChannel] + aBroadcast + 1;
                                if (aNext < aData.rows[aChannel].broadcasts.length)
                                    aNextBroadcastNG = aData.rows[aChannel].broadcasts[aNext];
                                else
                                    aNextBroadcastNG = null;
                            }

                            // A rotation or a queued rebuild request for this broadcast id
                            // discards the text layout so it is made again at the new width.
                            if (aNeedRebuild || aNeedBuildLayoutBCIds != null &&
                                aNeedBuildLayoutBCIds.contains(aBroadcastNG.id)) {
                                aBroadcastRef.layout = null;
                            }

                            // LAYOUT TILE TEXT DATA
                            if (aBroadcastRef.layout == null && aOffsetY >= aLayoutMinHeight &&
                                aOffsetY < aLayoutMaxHeight)
                                buildLayout(aBroadcastRef, aBroadcastNG, aNextBroadcastNG, null, aMaxTextWidth, aFullTextLayoutWidth);

                            // LAYOUT TILE IMAGE
                            if (aBroadcastRef.channel == null && aOffsetY >= aLayoutMinHeight &&
                                aOffsetY < aLayoutMaxHeight) {
                                aBroadcastRef.channel = getChannelDrawable(aBroadcastNG.channelId);
                            }

                            aScannedBroadcasts++;
                        }
                    }
                    else if (!aIsLoading) {
                        if (aChannelOffset > 0) {
                            aBroadcastRef.bottom = aBroadcastRef.top;
                            aInvalidate = true;
                        }
                        continue;
                    }

                    // Elements are moved only when needed, and each move asks for a redraw.
                    if (aBroadcastRef.top != aOffsetY || aBroadcastRef.bottom != aOffsetY + aChannelOffset) {
                        aBroadcastRef.bottom = aOffsetY + aChannelOffset;
                        aBroadcastRef.top = aOffsetY;
                        aInvalidate = true;
                    }
                    // Stripe flag alternates per placed element, skipping collapsed ones.
                    if (aBroadcastRef.odd != aBackground) {
                        aBroadcastRef.odd = aBackground;
                        aInvalidate = true;
                    }

                    aOffsetY = aOffsetY + aChannelOffset + aTimeProgressBorder;
                    aBackground = !aBackground;
                }
            }

            // Removes the gap added after the last element.
            if (aOffsetY > 0)
                aOffsetY -= aTimeProgressBorder;

            // While loading, the height may only grow, so the scroll range does not shrink under
            // the user before all rows arrive.
            if (aBottom != aOffsetY && (!aIsLoading || aBottom < aOffsetY)) {
                aBottom = aOffsetY;
                aInvalidate = true;
            }

            // Rebuild requests are consumed once per pass.
            aNeedBuildLayoutBCIds = null;

            aRelayoutIsRunning = false;
            aLaidOut = true;

            return aInvalidate;
        }
    }

    @Override
    public void computeScroll() {
        super.computeScroll();

        // Retries a pending scroll-to-time only while no scroll or fling runs, so it does not
        // fight the user.
        if (aLocalScrollToTime != -1 && !isScrolling())
            this.scrollToTime(aLocalScrollToTime, false);

        // Relayout runs every frame; its result is not used here since drawing follows anyway.
        relayout();
        aImageAdapter.adjust();
        updateAds();

        // Drag animation: the drag scroller moves the shift of the dragged row and redraws its
        // first element; the row-change scroller redraws every stashed element.
        if (aDragging && !aDragScroller.isFinished()) {
            if (aDragScroller.computeScrollOffset()) {
                aDragX = aDragScroller.getCurrX();

                if (aBroadcastChannels.length > aDragRow && aBroadcastChannels[aDragRow] != null &&
                    aBroadcastChannels[aDragRow].length > 0 && aBroadcastChannels[aDragRow][0] != null)
                    invalidate(0, aBroadcastChannels[aDragRow][0].top, getWidth(),
                        aBroadcastChannels[aDragRow][0].bottom);

            }

            if (aDragAfterScroller.computeScrollOffset()) {
                BroadcastElement aElement;
                int aSize = aDragStash.size();

                for (int i = 0; i < aSize; i++) {
                    aElement = aDragStash.valueAt(i);
                    invalidate(0, aElement.top, getWidth(), aElement.bottom);
                }
            }

            // When the drag scroll ends, state is reset, touches are accepted again, and the
            // chosen broadcast's start time is passed to the activity in milliseconds.
            if (aDragScroller.isFinished()) {
                aDragRow = -1;
                aDragging = false;
                aDragX = 0;
                setNoTouchEnabled(false);

                if (aDragTarget != null) {
                    ((AbstractKlackActivity) getContext()).onTimeSelected(((long) aDragTarget.time) * 1000L,
                        true);
                }

                aDragTarget = null;
                aDragElements[0] = null;
                aDragElements[1] = null;
            }
        }
    }

    /**
     * Paints only the elements that meet the clip. It relies on elements being stacked downward in
     * array order: it finds the first intersecting element, then draws until one lies below the
     * clip, which ends the loop over all rows.
     */
    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);

        if (aData == null)
            return;

        final boolean aFlinging = isFlinging();
        // Current time in server seconds, compared with broadcast times for progress and ended
        // shading.
        final int aNow = (int) (HttpClient.getServerTime() / 1000);

        // Stores the clip in the shared aRect; invalidate(marker), drawElement and the image queue
        // read it later.
        canvas.getClipBounds(aRect);

        final int aOffsetCache = aDragStash.size();
        int aShiftX = 0;
        final int aRight = getWidth();
        final boolean aDrawDragableState = false;

        if (aDrawDragableState) {
            final int aSliderY = (aInnerRowHeight - aDragSliderEven.getIntrinsicHeight()) / 2;
            aDragSliderEven.setBounds(aRight - aDragSliderEven.getIntrinsicWidth(), aSliderY, aRight,
                aDragSliderEven.getIntrinsicHeight() + aSliderY);
        }

        // The remove button is centered in the inner row with its margin from the right edge;
        // drawElement draws it in each tile's translated space.
        final int aRemoveY = (aInnerRowHeight - aBtnBroadcastRemove.getIntrinsicHeight()) / 2;
        aBtnBroadcastRemove.setBounds(aRight - aBtnBroadcastRemove.getIntrinsicWidth() - aBtnBroadcastRemovePad,
            aRemoveY, aRight - aBtnBroadcastRemovePad, aBtnBroadcastRemove.getIntrinsicHeight() + aRemoveY);
        aTileMain.setBounds(aImageColumn, 0, getWidth(), 0);

        final int aMaxProgram = aData.type != BroadcastDataNG.TYPE_STATION && aData.type != BroadcastDataNG.TYPE_HIGHLIGHTS ? 1 : Integer.MAX_VALUE;
        boolean aHasDrawing = false;

        // find our starting broadcast ..
        int aChannel = 0;
        int aBroadcast = 0;
        while (aChannel < aBroadcastChannels.length) {
            if (aBroadcastChannels[aChannel] != null) {
                for (aBroadcast = 0; aBroadcast < aBroadcastChannels[aChannel].length && aBroadcast < aMaxProgram; aBroadcast++)
                    if (aRect.intersects(0, aBroadcastChannels[aChannel][aBroadcast].top, Integer.MAX_VALUE,
                        aBroadcastChannels[aChannel][aBroadcast].bottom))
                    {
                        aHasDrawing = true;
                        break;
                    }
                if (aHasDrawing)
                    break;
            }
            aChannel++;
        }

        // The row-change scroller runs from two thirds of the width to minus the width, so the
        // offset is held at 0 for the first part. At 900 px wide, about 600 of the 1500 px of
        // travel pass before tiles begin to slide.
        int aX = Math.min(0, aDragAfterScroller.getCurrX());

        for (; aChannel < aBroadcastChannels.length && aHasDrawing; aChannel++) {
            final BroadcastElement[] aChannelRef = aBroadcastChannels[aChannel];

            if (aChannelRef == null)
                continue;

            // ELEMENT/TILE
            final BroadcastChannelNG aBroadcastsNGRef = aData.rows[aChannel];

            // Only the dragged row is shifted, clamped to the limits set by prepareDragRow.
            if (aDragging && aDragRow == aChannel)
                aShiftX = Math.max(aDragMin, Math.min(aDragMax, aDragX));

            for (; aBroadcast < aChannelRef.length && aHasDrawing && aBroadcast < aMaxProgram; aBroadcast++) {
                final BroadcastElement aBroadcastRef = aChannelRef[aBroadcast];

                if (!aRect.intersects(0, aBroadcastRef.top, aRight, aBroadcastRef.bottom)) {
                    aHasDrawing = false;
                    break;
                }

                final BroadcastNG aBroadcastNG;
                final BroadcastElement aElement;

                if (aBroadcastsNGRef != null && aData.rowPositions[aChannel] != -1 &&
                    aData.rowPositions[aChannel] + aBroadcast < aBroadcastsNGRef.broadcasts.length)
                {
                    aBroadcastNG = aBroadcastsNGRef.broadcasts[aData.rowPositions[aChannel] + aBroadcast];

                    // Skips the stash lookup when no row change is stashed.
                    if (aOffsetCache == 0)
                        aElement = null;
                    else
                        aElement = aDragStash.get(aBroadcastNG.id);
                }
                else {
                    aBroadcastNG = null;
                    aElement = null;
                }

                canvas.save(Canvas.MATRIX_SAVE_FLAG);
                canvas.translate(0, aBroadcastRef.top);

                // Row change: the current tile slides by the offset in its direction, and the
                // stashed tile follows one full width behind it. With direction 1 and offset -900
                // at width 900, the old tile leaves to the left and the new one ends at 0.
                if (aBroadcastRef.moveDirection != 0) {
                    canvas.translate(aBroadcastRef.moveDirection * aX, 0);
                    drawElement(canvas, aBroadcastRef, aBroadcastNG, aChannel, aBroadcastRef.odd, aRight, aFlinging,
                        aNow, aDrawDragableState);
                    if (aElement != null) {
                        canvas.translate(aBroadcastRef.moveDirection * aRight, 0);
                        drawElement(canvas, aElement, aBroadcastRef.move, aChannel, aBroadcastRef.odd, aRight,
                            aFlinging, aNow, aDrawDragableState);
                    }
                }
                else {
                    canvas.translate(aShiftX, 0);
                    drawElement(canvas, aBroadcastRef, aBroadcastNG, aChannel, aBroadcastRef.odd, aRight, aFlinging,
                        aNow, aDrawDragableState);
                    // draw the previous or next element while dragging
                    if (aShiftX > 0 && aDragElements[0] != null) {
                        canvas.translate(-aRight - aTimeProgressBorder, 0);
                        drawElement(canvas, aDragElements[0], aDragBroadcasts[0], aChannel, aBroadcastRef.odd, aRight,
                            aFlinging, aNow, aDrawDragableState);

                    }
                    else if (aShiftX < 0 && aDragElements[1] != null) {
                        canvas.translate(aRight + aTimeProgressBorder, 0);
                        drawElement(canvas, aDragElements[1], aDragBroadcasts[1], aChannel, aBroadcastRef.odd, aRight,
                            aFlinging, aNow, aDrawDragableState);
                    }
                }
                canvas.restore();
            }
            // The shift and the starting index apply only to the row where the search stopped;
            // later rows start at their first element.
            aShiftX = 0;
            aBroadcast = 0;
        }
    }

    /**
     * Paints one tile at the canvas origin: optional date line, background, time progress, pressed
     * overlay, divider lines, texts and logo. The tile part is skipped when the clip lies fully in
     * the logo column, and the logo when the clip lies fully right of it.
     */
    private void drawElement(Canvas canvas, final BroadcastElement aBroadcastRef, final BroadcastNG aBroadcastNG,
        final int aChannel, final boolean background, final int aRight, final boolean aFlinging, final int aNow,
        final boolean aDrawDragableState) {
        boolean aRemembered = aBroadcastNG != null && WatchItemManager.has(aBroadcastNG.id);
        boolean aIsPH = AbstractPhoneKlackActivity.checkBroadcastIsPlaceholder(aBroadcastNG);

        // The date line is drawn above the tile and the canvas is moved down by its height; the
        // matching restore at the end must stay paired with this save.
        if (aBroadcastRef.addDayHeader) {
            if (aBroadcastNG != null) {
                String aText = CalendarUtil.formatLongDaySelection(getContext(),
                    BroadcastFactoryNG.mapTimeByFieldsFromRemoteToLocal(aBroadcastNG.time));
                aDayPaint.getTextBounds(aText, 0, aText.length(), aTextBounds);
                canvas.drawText(aText, aDayPad, aDayHeight - aDayPaint.getFontMetrics().bottom - aDayAdjust, aDayPaint);
            }
            canvas.save(Canvas.MATRIX_SAVE_FLAG);
            canvas.translate(0, aDayHeight);
        }

        // TILE
        if (aRect.right > aImageColumn) {
            final Drawable bg = aTileMain;
            final float aDensity = getResources().getDisplayMetrics().density;

            bg.setBounds(0, 0, aRight, aRowHeight);
            canvas.save(Canvas.CLIP_SAVE_FLAG);
            canvas.clipRect(bg.getBounds());
            bg.setState(EMPTY_STATE_SET);
            bg.draw(canvas);
            canvas.restore();

            // TILE PROGRESS
            if (!aIsPH) {
                // Running broadcast: shading covers the elapsed share of the area right of the
                // column. With left 200, right 1080, 20:00 to 21:00 and now 20:15, the share is
                // 0.25 and the shading ends at 420.
                if (aBroadcastNG != null && aBroadcastNG.timeEnd > aNow && aBroadcastNG.time <= aNow) {
                    final float aLeft = aImageColumn + aDensity + aTimeProgressBorder;

                    canvas.save(Canvas.CLIP_SAVE_FLAG);
                    canvas.clipRect(aLeft, aDensity,
                        aLeft + (aRight - aLeft) * (aNow - aBroadcastNG.time) / (aBroadcastNG.timeEnd - aBroadcastNG.time),
                        aInnerRowHeight);
                    canvas.drawColor(0xFFe5e5e5);
                    canvas.restore();

                    // Whole minutes left plus one, so 2730 s gives 45 + 1 = 46; the label is
                    // right-aligned near the top right of the tile.
                    long aRemain = (aBroadcastNG.timeEnd - aNow) / 60;
                    String aText = String.format(Locale.GERMAN, "noch %d Min.", (1 + aRemain));
                    mTextPaint.getTextBounds(aText, 0, aText.length(), aTextBounds);

                    canvas.drawText(aText, bg.getBounds().right - aTextPad.right - aTextBounds.width() - 3 * aDensity,
                        bg.getBounds().top + aTextPad.top + aTextBounds.height() + 5, mTextPaint);
                }
                else if (aBroadcastNG != null && aBroadcastNG.timeEnd <= aNow) {
                    canvas.save(Canvas.CLIP_SAVE_FLAG);
                    canvas.clipRect(aImageColumn + aDensity + aTimeProgressBorder, aDensity, aRight, aInnerRowHeight);
                    canvas.drawColor(0xFFe5e5e5);
                    canvas.restore();

                    String aText = "Sendung vorbei";
                    mTextPaint.getTextBounds(aText, 0, aText.length(), aTextBounds);
                    canvas.drawText(aText, bg.getBounds().right - aTextPad.right - aTextBounds.width() - 3 * aDensity,
                        bg.getBounds().top + aTextPad.top + aTextBounds.height() - 1, mTextPaint);
                }
            }

            // TILE STATE
            if (aBroadcastNG != null && aPressed.broadcastId == aBroadcastNG.id &&
                aPressed.channel == aChannel) {
                canvas.save(Canvas.CLIP_SAVE_FLAG);

                final Drawable aOverlay = aTileOverlay;
                aOverlay.setState(PRESSED_ENABLED_STATE_SET);
                aOverlay.setBounds(0, 0, aRight, aInnerRowHeight);
                canvas.clipRect(aOverlay.getBounds());
                aOverlay.draw(canvas);
                canvas.restore();
            }

            // TILE SHADOWS
            canvas.save(Canvas.CLIP_SAVE_FLAG);
            canvas.clipRect(aImageColumn, bg.getBounds().top + aDensity, aImageColumn + 1, aInnerRowHeight);
            canvas.drawColor(0xFFefefef);
            canvas.restore();

            canvas.save(Canvas.CLIP_SAVE_FLAG);
            canvas.clipRect(aImageColumn + 1, bg.getBounds().top + aDensity, aImageColumn + 2, aInnerRowHeight);
            canvas.drawColor(0xFFdadedd);
            canvas.restore();

            // TILE TEXT
            if (aBroadcastRef.layout != null) {
                // The remember icon sits next to the time text, offset from the text start.
                if (aRemembered) {
                    canvas.save(Canvas.MATRIX_SAVE_FLAG);
                    canvas.translate(aTextPad.left + aImageColumn + aRememberIconOffset, bg.getBounds().top +
                        aTextPad.top + aDensity);
                    aDrawableRemembered.draw(canvas);
                    canvas.restore();
                }

                canvas.save(Canvas.MATRIX_SAVE_FLAG);
                canvas.translate(aTextPad.left + aImageColumn, aTextPad.top);
                aBroadcastRef.layout.draw(canvas);
                canvas.restore();
            }

            // The title is centered vertically in the inner row; the genre line sits on the bottom
            // padding.
            if (aBroadcastRef.layoutTitle != null) {
                canvas.save(Canvas.MATRIX_SAVE_FLAG);
                canvas.translate(aTextPad.left + aImageColumn,
                    (aInnerRowHeight - aBroadcastRef.layoutTitle.getHeight()) / 2);
                aBroadcastRef.layoutTitle.draw(canvas);
                canvas.restore();
            }

            if (aBroadcastRef.layoutAfter != null) {
                canvas.save(Canvas.MATRIX_SAVE_FLAG);
                canvas.translate(aTextPad.left + aImageColumn,
                    aInnerRowHeight - aTextPad.bottom - aBroadcastRef.layoutAfter.getHeight());
                aBroadcastRef.layoutAfter.draw(canvas);
                canvas.restore();
            }

            if (aDrawDragableState && aBroadcastRef.layoutAfter != null)
                aDragSliderEven.draw(canvas);

            if (aShowRemoveBroadcastButton)
                aBtnBroadcastRemove.draw(canvas);
        }

        // IMAGE
        if (aRect.left < aImageColumn) {
            canvas.save(Canvas.MATRIX_SAVE_FLAG);

            if (aBroadcastNG != null && aBroadcastRef.channel != null) {
                // A logo created before layout had no bounds; they are set on first draw.
                if (aBroadcastRef.channel.getBounds().isEmpty())
                    updateChannelBounds(aBroadcastRef.channel);
                aBroadcastRef.channel.draw(canvas);
            }
            canvas.restore();
        }

        if (aBroadcastRef.addDayHeader)
            canvas.restore();
    }

    /**
     * Builds the time, title and genre layouts for one element. Time and genre use the full width,
     * the title the narrower text width. A failure while building the time or title gives the
     * shared dummy layout; a genre failure leaves the old genre layout. Placeholder broadcasts get
     * no time or genre and keep their start time unset.
     */
    private void buildLayout(BroadcastElement aElementRef, final BroadcastNG broadcast, final BroadcastNG aNextRef,
        final int[] aState, final int aTextColumn, final int aColumn) {
        SpannableStringBuilder aHorizontalLayout = null;
        Layout aLayoutTime = null;
        Layout aLayoutTitleTime = null;
        boolean aRemember = false;
        boolean aIsPH = AbstractPhoneKlackActivity.checkBroadcastIsPlaceholder(broadcast);
        aRemember = broadcast != null && WatchItemManager.has(broadcast.id);

        if (aElementRef != null && broadcast != null && !aIsPH)
            aElementRef.startTime = broadcast.time;

        // LAYOUT_TIME TIME
        if (!aIsPH) {
            try {
                aHorizontalLayout = new SpannableStringBuilder();
                // The DynamicLayout is made before the text is appended so it follows later edits
                // of the builder.
                aLayoutTime = new DynamicLayout(aHorizontalLayout, mTextPaint, aColumn, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

                aHorizontalLayout.append(broadcast.getNormalizedTimeString());
                // A remembered broadcast's time is drawn in the remember color.
                if (aRemember)
                    aHorizontalLayout.setSpan(aSpanRememberColor, 0, aHorizontalLayout.length(),
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            catch (Throwable ex) {
                aHorizontalLayout = null;
            }
        }

        if (aHorizontalLayout != null && aHorizontalLayout.length() != 0) {
            aElementRef.layout = aLayoutTime;
        }
        else
            aElementRef.layout = aDummyLayout;

        // LAYOUT_TITLE TITLE

        SpannableStringBuilder aHorizontalLayoutTitle;
        if (broadcast.title != null) {
            try {
                aHorizontalLayoutTitle = new SpannableStringBuilder();
                aLayoutTitleTime = new DynamicLayout(aHorizontalLayoutTitle, mTextPaint, aTextColumn,
                    Layout.Alignment.ALIGN_NORMAL, 0.95f, 0.0f, false);

                aHorizontalLayoutTitle.append(broadcast.title);

                aHorizontalLayoutTitle.setSpan(aSpanBold3, 0, aHorizontalLayoutTitle.length(),
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                aHorizontalLayoutTitle.setSpan(aSpanTitleSize, 0, aHorizontalLayoutTitle.length(),
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                // The title is reflowed with the bold, larger title paint and at most two lines,
                // then stripped.
                aLayoutTitleTime = TextLayoutHelper.strip(TextLayoutHelper.reflow(aLayoutTitleTime, 0, 2, aTitlePaint,
                    false));

                // limit the title to two lines and fade out the end
                if (aLayoutTitleTime.getLineCount() > 2) {
                    if (aLayoutTitleTime.getLineCount() > 2) {
                        aHorizontalLayoutTitle.delete(aLayoutTitleTime.getLineEnd(2), aHorizontalLayoutTitle.length());
                    }
                    while (aLayoutTitleTime.getLineCount() > 2) {
                        aHorizontalLayoutTitle.delete(aHorizontalLayoutTitle.length() - 1,
                            aHorizontalLayoutTitle.length());
                    }
                    while (Character.isWhitespace(aHorizontalLayoutTitle.charAt(aHorizontalLayoutTitle.length() - 1))) {
                        aHorizontalLayoutTitle.delete(aHorizontalLayoutTitle.length() - 1,
                            aHorizontalLayoutTitle.length());
                    }
                    int aOffset = aLayoutTitleTime.getOffsetForHorizontal(aLayoutTitleTime.getLineCount() - 1,
                        aLayoutTitleTime.getWidth() - 1);
                    if (aOffset + 1 < aHorizontalLayoutTitle.length()) {
                        aHorizontalLayoutTitle.delete(aOffset + 1, aHorizontalLayoutTitle.length());
                    }
                    // The fade ends at the last character's x position and is at most
                    // aFadeStrength wide; at x 300 with a 40 px strength it covers 260 to 300 on
                    // the last line.
                    final float aScrollX = aLayoutTitleTime.getPrimaryHorizontal(aHorizontalLayoutTitle.length() - 1);
                    aHorizontalLayoutTitle.setSpan(
                        new HorizontalFadeOutSpan(aDarkColor, Math.min(aScrollX, aFadeStrength),
                            aScrollX - Math.min(aScrollX, aFadeStrength)),
                        aLayoutTitleTime.getLineStart(aLayoutTitleTime.getLineCount() - 1),
                        aHorizontalLayoutTitle.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }
            }
            catch (Throwable ex) {
                aHorizontalLayoutTitle = null;
            }

            if (aHorizontalLayoutTitle != null && aHorizontalLayoutTitle.length() != 0) {
                // The final title layout is made over the cut builder at the width of the reflowed
                // layout.
                aElementRef.layoutTitle = TextLayoutHelper.strip(new DynamicLayout(aHorizontalLayoutTitle, mTextPaint,
                    aLayoutTitleTime.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false));
            }
            else
                aElementRef.layoutTitle = aDummyLayout;
        }

        if (broadcast.genre != null && !aIsPH) {
            try {
                aHorizontalLayout = new SpannableStringBuilder();
                Layout aLayoutDynamic = new DynamicLayout(aHorizontalLayout, mTextPaint, aColumn,
                    Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

                aHorizontalLayout.append(broadcast.genre);

                // The genre is cut to one line: first after its second line, then char by char
                // while the layout still reports more than one line.
                if (aLayoutDynamic.getLineCount() > 1) {
                    aHorizontalLayout.delete(aLayoutDynamic.getLineEnd(1), aHorizontalLayout.length());
                    while (aLayoutDynamic.getLineCount() > 1) {
                        aHorizontalLayout.delete(aHorizontalLayout.length() - 1, aHorizontalLayout.length());
                    }
                }
                aElementRef.layoutAfter = aLayoutDynamic;
            }
            catch (Throwable ex) {}
        }
    }

    @SuppressLint({ "ClickableViewAccessibility" })
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * Prepares a horizontal drag of one row. It sets the shift limits and builds elements for the
     * broadcasts before and after the row's own one. Landscape allows half the area right of
     * aShiftLeft in either direction; at width 1000 and shift 200 that is -400 to 400. Portrait
     * allows one full width plus gap each way.
     */
    private void prepareDragRow(int aRow) {
        aDragging = true;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            aDragMax = (getWidth() - aShiftLeft) / 2;
            aDragMin = aDragMax - (getWidth() - aShiftLeft);
        }
        else {
            aDragMax = getWidth() + aTimeProgressBorder;
            aDragMin = -aDragMax;
        }

        // find the previous and the next broadcast
        final BroadcastChannelNG aChannel = aData.rows[aRow];

        if (aChannel != null && aData.rowPositions[aRow] >= 0 &&
            aData.rowPositions[aRow] < aChannel.broadcasts.length) {
            final BroadcastNG aOwnBroadcast = aChannel.broadcasts[aData.rowPositions[aRow]];
            final BroadcastElement aOwnElement = aBroadcastChannels[aRow][0];

            final int aWidth =
                getWidth() - aImageColumn - aTextPad.left - aTextPad.right - (aShowRemoveBroadcastButton ?
                    aBtnBroadcastRemove.getIntrinsicWidth() + aBtnBroadcastRemovePad :
                    aDragSliderEven.getIntrinsicWidth());
            final int aFullWidth = aWidth + (aShowRemoveBroadcastButton ?
                aBtnBroadcastRemove.getIntrinsicWidth() + aBtnBroadcastRemovePad :
                aDragSliderEven.getIntrinsicWidth());

            BroadcastNG aPrevious = aOwnBroadcast;
            BroadcastNG aAfterFirst;
            BroadcastNG aAfterLast;

            aPrevious = BroadcastFactoryNG.findBroadcastBeforeFast(aPrevious);
            // Without a previous broadcast the positive limit becomes 0, so the row cannot be
            // pulled right.
            if (aPrevious != null) {
                aDragBroadcasts[0] = aPrevious;
                aAfterLast = aPrevious;
                aAfterFirst = aOwnBroadcast;

                // Same height and top as the row's own element so it lines up when drawn beside
                // it.
                BroadcastElement aElementRef = aDragElements[0] = new BroadcastElement(aOwnElement.bottom);
                buildLayout(aElementRef, aAfterLast, aAfterFirst, null, aWidth, aFullWidth);
                aElementRef.top = aOwnElement.top;
                if (aElementRef.channel == null)
                    aElementRef.channel = getChannelDrawable(aPrevious.channelId);
            }
            else
                aDragMax = 0;

            aAfterFirst = aOwnBroadcast;
            aAfterFirst = BroadcastFactoryNG.findBroadcastAfterFast(aAfterFirst);
            aAfterLast = BroadcastFactoryNG.findBroadcastAfterFast(aAfterFirst);
            // Without a following broadcast the negative limit becomes 0.
            if (aAfterFirst != null) {
                aDragBroadcasts[1] = aAfterFirst;

                BroadcastElement aElementRef = aDragElements[1] = new BroadcastElement(aOwnElement.bottom);
                buildLayout(aElementRef, aAfterFirst, aAfterLast, null, aWidth, aFullWidth);
                aElementRef.top = aOwnElement.top;
                if (aElementRef.channel == null)
                    aElementRef.channel = getChannelDrawable(aAfterFirst.channelId);
            }
            else
                aDragMin = 0;

            aDragX = 0;
        }
        else {
            aDragMax = 0;
            aDragMin = 0;
            aDragX = 0;
        }
    }

    /**
     * In remember lists with remove mode, a press inside a row's remove button zone that resolves
     * to a broadcast clears the pressed state instead of highlighting the tile. Only the first row
     * containing the touch is tested.
     */
    @Override
    protected void onPressedAt(PointF pt) {

        if (aData != null && aShowRemoveBroadcastButton && aData.type == BroadcastDataNG.TYPE_REMEMBER) {
            int aY = (int) (getScrollY() + pt.y);

            // find the row under the touch
            for (int aChannel = 0; aChannel < aBroadcastChannels.length; aChannel++) {
                final BroadcastElement[] aChannelRef = aBroadcastChannels[aChannel];

                // not loaded .. pending ?
                if (aChannelRef == null)
                    continue;

                final BroadcastElement aBroadcastRefStart = aChannelRef[0];

                if (aBroadcastRefStart == null || aY < aBroadcastRefStart.top || aY >= aBroadcastRefStart.bottom)
                    continue;

                if (getWidth() - pt.x <= aRemoveBtnWidth && aY - aBroadcastRefStart.top >= aRemoveBtnTop &&
                    aY - aBroadcastRefStart.top < aRemoveBtnBottom && lookupElement(pt, aTempMarker))
                {
                    final BroadcastNG aBroadcastNG = getBroadcast(aTempMarker);
                    if (aBroadcastNG != null && getContext() instanceof TVPlanerNGActivity) {
                        clearPressed();
                        return;
                    }
                }
                break;
            }
        }

        super.onPressedAt(pt);
    }

    /**
     * In remember lists with remove mode, a tap in the remove zone hands the broadcast to the
     * activity for removal and returns false without the normal click. Taps outside the zone go to
     * the inherited handling.
     */
    @Override
    protected boolean onClickAt(PointF pt) {

        if (aData != null && aShowRemoveBroadcastButton && aData.type == BroadcastDataNG.TYPE_REMEMBER) {
            int aY = (int) (getScrollY() + pt.y);

            // find channel
            for (int aChannel = 0; aChannel < aBroadcastChannels.length; aChannel++) {
                final BroadcastElement[] aChannelRef = aBroadcastChannels[aChannel];

                // not loaded .. pending ?
                if (aChannelRef != null) {
                    final BroadcastElement aBroadcastRefStart = aChannelRef[0];

                    if (aBroadcastRefStart != null && aY >= aBroadcastRefStart.top &&
                        aY < aBroadcastRefStart.bottom && getWidth() - pt.x <= aRemoveBtnWidth &&
                        aY - aBroadcastRefStart.top >= aRemoveBtnTop &&
                        aY - aBroadcastRefStart.top < aRemoveBtnBottom)
                    {
                        final BroadcastElement aElementRef = aChannelRef[0];

                        if (lookupElement(pt, aTempMarker)) {
                            final BroadcastNG aBroadcastNG = getBroadcast(aTempMarker);
                            if (aBroadcastNG != null && getContext() instanceof TVPlanerNGActivity) {
                                final int aChannelIndex = aChannel;
                                final int aScrollY = getScrollY();
                                // Position passed to the activity: the element top below its date
                                // line, relative to the visible area.
                                final int aTop = aElementRef.addDayHeader ? aElementRef.top + aDayHeight :
                                    aElementRef.top;

                                // when the removed element carried the day header, the next element takes it over
                                TVPlanerNGActivity.IOnBroadcastDontRememberListener aListener =
                                    new TVPlanerNGActivity.IOnBroadcastDontRememberListener() {
                                    @Override
                                    public void onBroadcastDontRememberDone(BroadcastNG aBroadcast) {
                                        if (aBroadcast != aBroadcastNG)
                                            return;
                                        if (aElementRef.addDayHeader) {
                                            if (aChannelIndex + 1 < aBroadcastChannels.length &&
                                                aBroadcastChannels[aChannelIndex + 1] != null &&
                                                aBroadcastChannels[aChannelIndex + 1][0] != null &&
                                                !aBroadcastChannels[aChannelIndex + 1][0].addDayHeader) {
                                                final BroadcastElement aNextRef = aBroadcastChannels[aChannelIndex + 1][0];
                                                aNextRef.addDayHeader = true;
                                                aNextRef.bottom += aDayHeight;
                                            }
                                        }
                                    }
                                };
                                ((TVPlanerNGActivity) getContext()).onBroadcastDontRemember(aBroadcastNG,
                                    (int) pt.y, aTop - aScrollY,
                                    aBroadcastRefStart.bottom, aListener);
                            }
                        }
                        return false;
                    }
                }
            }
        }
        return super.onClickAt(pt);
    }

    /**
     * Starts an animated change of the visible rows to the broadcasts running at a given time.
     * Each visible row whose first broadcast neither covers the time nor has the given id gets a
     * replacement element in the stash and a slide direction. If any row changed, the row-change
     * scroller starts.
     */
    private void scrollRows(int aTime, long aOwnBroadcast) {
        final Rect aRect = new Rect(0, getScrollY(), getWidth(), getScrollY() + getHeight());

        final int aWidth =
            getWidth() - aImageColumn - aTextPad.left - aTextPad.right - (aShowRemoveBroadcastButton ?
                aBtnBroadcastRemove.getIntrinsicWidth() + aBtnBroadcastRemovePad :
                aDragSliderEven.getIntrinsicWidth());
        final int aFullWidth = aWidth + (aShowRemoveBroadcastButton ?
            aBtnBroadcastRemove.getIntrinsicWidth() + aBtnBroadcastRemovePad :
            aDragSliderEven.getIntrinsicWidth());
        boolean second = false;
        int aChannel = -1;
        int aBroadcast;

        while (++aChannel < aBroadcastChannels.length) {
            final BroadcastElement[] aChannelRef = aBroadcastChannels[aChannel];

            if (aChannelRef == null)
                continue;

            aBroadcast = -1;

            while (++aBroadcast < aChannelRef.length && aBroadcast < 1) {
                final BroadcastElement aBroadcastRef = aChannelRef[aBroadcast];

                // A row counts as visible when its first element meets the viewport and its row
                // data and position are valid.
                if (aRect.intersects(0, aBroadcastRef.top, 1, aBroadcastRef.bottom) &&
                    aData.rows.length > aChannel && aData.rowPositions.length > aChannel &&
                    aData.rowPositions[aChannel] != -1 && aData.rows[aChannel] != null &&
                    aData.rows[aChannel].broadcasts.length > aData.rowPositions[aChannel]) {
                    final BroadcastNG aOwnBroadcastNG = aData.rows[aChannel].broadcasts[aData.rowPositions[aChannel]];

                    if (aOwnBroadcastNG.id != aOwnBroadcast && (aOwnBroadcastNG.time > aTime || aOwnBroadcastNG.timeEnd <= aTime)) {
                        second = true;

                        // Direction 1 when the current broadcast starts before the time, so the
                        // later target slides in from the right; otherwise -1.
                        final int aDirection = aOwnBroadcastNG.time < aTime ? 1 : -1;
                        BroadcastNG targetAfter = null;
                        BroadcastNG target = BroadcastFactoryNG.findBroadcastFast(aOwnBroadcastNG.channelId, aTime);

                        if (target != null) {
                            targetAfter = BroadcastFactoryNG.findBroadcastAfterFast(target);
                        }

                        if (target != null) {
                            BroadcastElement aElementRef = new BroadcastElement(aBroadcastRef.bottom);

                            buildLayout(aElementRef, target, targetAfter, null, aWidth, aFullWidth);
                            aElementRef.top = aBroadcastRef.top;
                            if (aElementRef.channel == null)
                                aElementRef.channel = getChannelDrawable(target.channelId);
                            // The stash is keyed by the broadcast the row shows now, matching the
                            // lookup in onDraw.
                            aDragStash.put(aOwnBroadcastNG.id, aElementRef);
                        }

                        aBroadcastRef.move = target;
                        aBroadcastRef.moveAfter = targetAfter;
                        aBroadcastRef.moveDirection = aDirection;
                    }
                }
            }
        }

        if (second) {
            int aPad = (int) (getWidth() * ANIMATED_SCROLL_DIFF);

            aDragAfterScroller.startScroll(aPad, 0, -(getWidth() + aPad), 0, ANIMATED_SCROLL_TIME);
        }
    }

    /**
     * Replacing the data detaches the old data's load direction adapter, frees images, drops a
     * pending scroll and, unless state is kept, removes child views. Paging touch slop is on only
     * for current/next data. Every call, even with the same data, resets the keep-state flag, the
     * drag stash and dragging, then lays out.
     */
    @Override
    public void setData(BroadcastDataNG aData) {
        if (this.aData != aData) {
            if (this.aData != null) {
                this.aData.setLoadDirectionAdapter(null);
                clearImages();
            }
            aLocalScrollToTime = -1;

            if (!aKeepState)
                clearAds();
            aLaidOut = false;
            super.setData(aData);
            if (aData != null) {
                aData.setLoadDirectionAdapter(this);
                setUsePagingTouchSlop(aData.type == BroadcastDataNG.TYPE_CURRENT_NEXT);
            }
            else {
                setUsePagingTouchSlop(false);
                AbstractApplication.getBitmapCache(getContext()).purge();
            }
        }

        aKeepState = false;
        // reset drag stash
        clearDragStash();
        aDragging = false;
        relayout();
    }

    @Override
    public int calulateLoadDirection(BroadcastDataNG aDataRef) {
        return aData != aDataRef || aDataRef.type != BroadcastDataNG.TYPE_CURRENT_NEXT ? 0 :
               getScrollY() / aRowHeight & Integer.MAX_VALUE;
    }

    /**
     * Reports whether an unloaded row is in view. It walks rows the way relayout stacks them:
     * loaded rows move y below their last element, and unloaded rows take one row height and gap.
     * Station and highlight data only check whether row 0 was built.
     */
    @Override
    public boolean hasSurfaceLoadingElements() {
        if (aData == null)
            return false;

        final boolean aAll = !(aData.type == BroadcastDataNG.TYPE_STATION || aData.type == BroadcastDataNG.TYPE_HIGHLIGHTS);

        if (aAll) {
            int aY = 0;
            int aWidth = getWidth();

            aRect.left = getScrollX();
            aRect.top = getScrollY();
            aRect.right = aRect.left + getWidth();
            aRect.bottom = aRect.top + getHeight();

            for (int aChannel = 0; aChannel < aBroadcastChannels.length; aChannel++) {
                if (aBroadcastChannels[aChannel] != null) {
                    if (aBroadcastChannels[aChannel].length == 0)
                        continue;
                    final BroadcastElement aBroadcastRef = aBroadcastChannels[aChannel][aBroadcastChannels[aChannel].length - 1];

                    aY = aBroadcastRef.bottom + aTimeProgressBorder;
                }
                else {
                    // does drawing hit?
                    if (aRect.intersects(0, aY, aWidth, aY + aRowHeight)) {
                        return true;
                    }
                    aY += aRowHeight + aTimeProgressBorder;
                }
            }

            return false;
        }
        else {
            if (aData.rows.length > 0) {
                return aBroadcastChannels[0] == null;
            }
            return false;
        }
    }

    @Override
    protected BroadcastElement[] create(int aSize) {
        // Sizes of zero or less give the shared sentinels so identity checks against them hold.
        return aSize <= 0 ? EMPTY : new BroadcastElement[aSize];
    }

    @Override
    protected BroadcastElement[][] createMulti(int aSize) {
        return aSize <= 0 ? EMPTY_CHANNELS : new BroadcastElement[aSize][];
    }

    @Override
    protected BroadcastElement[] empty() {
        return EMPTY;
    }

    @Override
    protected BroadcastElement[][] emptyMulti() {
        return EMPTY_CHANNELS;
    }

    /**
     * Returns the logo for a channel id, creating it once per channel and caching it. The view
     * becomes its callback so a redraw it asks for reaches invalidateDrawable. Bounds are set as
     * soon as the drawable reports a size; unknown channels give null.
     */
    protected Drawable getChannelDrawable(short aChannelId) {
        Channel aChannelRef = AbstractSession.getChannelById(aChannelId);
        Drawable aDrawable = null;

        if (aChannelRef != null) {

            if (aChannelDrawables == null)
                aChannelDrawables = new ShortSparseArray<>();

            int aIndex = aChannelDrawables.indexOfKey(aChannelId);
            if (aIndex >= 0)
                aDrawable = aChannelDrawables.valueAt(aIndex);
            if (aIndex < 0) {
                aChannelDrawables.put(aChannelRef.getId(), aDrawable = aChannelRef.getDrawable(getContext(), 0, true));
                if (aDrawable != null)
                    aDrawable.setCallback(this);
            }

            if (aDrawable != null && aDrawable.getBounds().isEmpty())
                updateChannelBounds(aDrawable);
        }
        return aDrawable;
    }

    /**
     * Fits a logo into the column and inner row height with the scale from
     * GraphicUtils.measureScale and centers it. A fitted 120x60 logo in a 152x156 area sits at x
     * 16, y 48 plus the tile top. Drawables without an intrinsic size keep their bounds.
     */
    private void updateChannelBounds(Drawable aDrawable) {
        if (aDrawable.getIntrinsicWidth() != -1 && aDrawable.getIntrinsicHeight() != -1) {
            int aDrawableIntrinsicWidth = aDrawable.getIntrinsicWidth();
            int aDrawableIntrinsicHeight = aDrawable.getIntrinsicHeight();
            int aRowHeight = this.aInnerRowHeight;
            float aDrawableScale = GraphicUtils.measureScale(aImageColumn, aRowHeight, aDrawableIntrinsicWidth,
                aDrawableIntrinsicHeight);
            int aDrawableFitWidth = Math.round(aDrawableIntrinsicWidth * aDrawableScale);
            int aDrawableFitHeight = Math.round(aDrawableIntrinsicHeight * aDrawableScale);
            int aDrawableX = (aImageColumn - aDrawableFitWidth) / 2;
            int aDrawableY = (aRowHeight - aDrawableFitHeight) / 2 + aTileMain.getBounds().top;

            aDrawable.setBounds(aDrawableX, aDrawableY, aDrawableX + aDrawableFitWidth,
                aDrawableY + aDrawableFitHeight);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Children are measured with unspecified height, so each takes its natural height at the
        // given width.
        final int aHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        measureChildren(widthMeasureSpec, aHeightSpec);
    }

    /**
     * Recorded height for a child, 0 when none was recorded or its tag is not a number.
     */
    private int getOldHeight(View aChild) {
        int aOldHeight = 0;
        try {
            aOldHeight = aAdViews.get(((Number) aChild.getTag()).intValue(), 0);
        }
        catch (Throwable ex) {
        }
        return aOldHeight;
    }

    /**
     * Records the new height and returns the previous one; children without a numeric tag are not
     * tracked.
     */
    private int setOldHeight(View aChild, int aHeight) {
        int aOldHeight = 0;
        try {
            final int aKey = ((Number) aChild.getTag()).intValue();
            aOldHeight = aAdViews.get(aKey, 0);
            aAdViews.put(aKey, aHeight);
        }
        catch (Throwable ex) {
        }
        return aOldHeight;
    }

    /**
     * Lays out children at full measured width, keeping the tops set elsewhere. For each child
     * completely above the scroll position its growth or shrinkage is added up and scrolled by, so
     * visible content does not jump: a child above growing from 0 to 250 px scrolls down 250. Then
     * a pending scroll-to-time is retried.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        final int aStart = getScrollY();

        int aOffset = 0;

        int aViews = getChildCount();
        for (int aView = 0; aView < aViews; aView++) {
            final View aChild = getChildAt(aView);

            if (aChild.getVisibility() != View.GONE) {
                final int aOldHeight = getOldHeight(aChild);

                aChild.layout(0, aChild.getTop(), aChild.getMeasuredWidth(), aChild.getTop() +
                    aChild.getMeasuredHeight());

                if (aChild.getBottom() <= aStart) {
                    if (aOldHeight != aChild.getHeight())
                        setOldHeight(aChild, aChild.getHeight());
                    aOffset += aChild.getHeight() - aOldHeight;
                }
            }
        }

        if (aOffset != 0)
            buddyScrollBy(0, aOffset);

        if (aLocalScrollToTime != -1)
            this.scrollToTime(aLocalScrollToTime, false);
    }

    @Override
    public void addView(View child, int index) {
        super.addView(child, index);
        // Measures a new child right away with the same specs as onMeasure so its height is known
        // before the next layout pass.
        if (getWidth() > 0 && child.getVisibility() != View.GONE) {
            child.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
    }

    @Override
    public void removeView(View view) {
        final int aStart = getScrollY();
        final int aBottom = view.getBottom();

        // A child removed completely above the scroll position would pull content up, so the
        // scroll moves up by its height first.
        if (aBottom <= aStart) {
            buddyScrollBy(0, -view.getHeight());
        }
        super.removeView(view);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // A user scroll or fling cancels the pending scroll-to-time.
        if (isScrolling())
            aLocalScrollToTime = -1;
    }

    @TargetApi(16)
    private View getAdView(int aPosition, int aTopHint, boolean aReview) {
        return null;
    }

    /**
     * Switches visible children outside the viewport to invisible and invisible children inside it
     * back to visible; gone children stay untouched.
     */
    private void updateAds() {
        // hide child views outside of the visible area, show them again when they come into view
        final int aViews = getChildCount();

        int aStart = getScrollY();
        int aEnd = aStart + getHeight();

        for (int aView = 0; aView < aViews; aView++) {
            View aAdView = getChildAt(aView);

            switch (aAdView.getVisibility()) {
                case View.VISIBLE:
                    if (aAdView.getTop() >= aEnd || aAdView.getBottom() < aStart) {
                        aAdView.setVisibility(View.INVISIBLE);
                    }
                    break;
                case View.INVISIBLE:
                    if (aAdView.getBottom() >= aStart && aAdView.getTop() < aEnd)
                        aAdView.setVisibility(View.VISIBLE);
                    break;
                case View.GONE:
                    break;
            }
        }
    }

    /**
     * Removes all child views together with their recorded heights.
     */
    private void clearAds() {
        removeAllViews();
        aAdViews.clear();
    }

    /**
     * Besides the inherited clearing, drops the time and genre layouts and detaches element images
     * so they no longer call back into the view.
     */
    @Override
    protected void clear(BroadcastElement[][] aBroadcastZones) {
        super.clear(aBroadcastZones);

        for (BroadcastElement[] aChannels : aBroadcastZones) {
            if (aChannels == null)
                continue;
            for (BroadcastElement aBroadcast : aChannels) {
                aBroadcast.layout = null;
                aBroadcast.layoutAfter = null;
                aBroadcast.followCharPos = 0;

                if (aBroadcast.image != null) {
                    aBroadcast.image.setCallback(null);
                    aBroadcast.image = null;
                }
            }
        }
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onAttachedToWindow() {
        // The image adapter receives results only while attached; a relayout and redraw follow so
        // the view is current when shown.
        ImageHandlerNG.getInstance(getContext()).registerAdapter(aImageAdapter);
        relayout();
        invalidate();
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Detaching stops image delivery, removes child views and ends any drag.
        ImageHandlerNG.getInstance(getContext()).unregisterAdapter(aImageAdapter);
        clearAds();
        aDragging = false;
        super.onDetachedFromWindow();
    }

    /**
     * Detaches element images, returns them to the image adapter and clears the failed flags so
     * images can be requested again, then empties the drag stash the same way.
     */
    @Override
    protected void clearImages() {
        super.clearImages();

        for (BroadcastElement[] aChannelRef : aBroadcastChannels) {
            if (aChannelRef == null)
                continue;
            for (BroadcastElement aBroadcastRef : aChannelRef) {
                if (aBroadcastRef.image != null) {
                    aBroadcastRef.image.setCallback(null);
                    aImageAdapter.releaseImage(aBroadcastRef.image);
                    aBroadcastRef.image = null;
                }
                aBroadcastRef.imageFailed = false;
            }
        }

        clearDragStash();
    }

    private void clearDragStash() {
        final int aSize = aDragStash.size();

        for (int i = 0; i < aSize; i++) {
            final BroadcastElement aElement = aDragStash.valueAt(i);

            if (aElement.image != null) {
                aElement.image.setCallback(null);
                aImageAdapter.releaseImage(aElement.image);
                aElement.image = null;
            }
            aElement.imageFailed = false;
        }

        aDragStash.clear();
    }

    public void setAddDayHeader(boolean aAddDayHeader) {
        this.aAddDayHeader = aAddDayHeader;
    }

    /**
     * When a new load starts, elements relayout collapsed to zero height get back one row height,
     * plus the header height when they carry a date line. Updates for other data are ignored.
     */
    @Override
    public void onBroadcastDataStart(BroadcastDataNG aData) {
        super.onBroadcastDataStart(aData);
        if (this.aData != aData)
            return;

        // restore the height of collapsed elements
        boolean aChanged = false;

        for (BroadcastElement[] aChannelRef : aBroadcastChannels) {
            if (aChannelRef == null)
                continue;
            for (BroadcastElement aBroadcastRef : aChannelRef) {
                if (aBroadcastRef != null && aBroadcastRef.top == aBroadcastRef.bottom) {
                    if (aBroadcastRef.addDayHeader)
                        aBroadcastRef.bottom = aBroadcastRef.top + aDayHeight + aRowHeight;
                    else
                        aBroadcastRef.bottom = aBroadcastRef.top + aRowHeight;
                    aChanged = true;
                }
            }
        }

        if (aChanged)
            invalidate();
    }

    @Override
    public void invalidateDrawable(@NonNull Drawable aDrawable) {
        // A cached channel logo asking for a redraw repaints the whole view, since it may be shown
        // in several rows.
        super.invalidateDrawable(aDrawable);
        if (aChannelDrawables != null && aChannelDrawables.indexOfValue(aDrawable) >= 0)
            invalidate();
    }

    public void setShowRemoveBtn(boolean aShowRemoveBtn) {
        aShowRemoveBroadcastButton = aShowRemoveBtn;
    }

    public void setIsHighlightView(boolean aIsHighlight) {
    }

    /**
     * Tells the activity the start time of the element at the top edge, but only when that element
     * changed.
     */
    private void updateTimeNavi() {
        BroadcastElement aElement = getBroadcastAtScrollY();

        if (aFirstVisibleElement != aElement) {
            aFirstVisibleElement = aElement;

            if (aElement != null && getContext() instanceof AbstractPhoneKlackActivity)
                ((AbstractPhoneKlackActivity) getContext()).updateScrollForNaviTime(aElement.startTime);
        }
    }

    /**
     * Element whose span contains the scroll position, taken from each row's first element. Only
     * current/next, remember and genre data are searched; others give null.
     */
    private BroadcastElement getBroadcastAtScrollY() {
        if (aData == null)
            return null;

        final int aY = getScrollY();

        if (aData.type == BroadcastDataNG.TYPE_CURRENT_NEXT) {
            for (int aChannel = 0; aChannel < aBroadcastChannels.length; aChannel++) {
                final BroadcastElement[] aChannelRef = aBroadcastChannels[aChannel];

                if (aChannelRef == null)
                    continue;

                for (int aBroadcast = 0; aBroadcast < aChannelRef.length && aBroadcast < 1; aBroadcast++) {
                    if (aY >= aChannelRef[aBroadcast].top && aY < aChannelRef[aBroadcast].bottom)
                        return aChannelRef[aBroadcast];
                }
            }
        }
        else if (aData.type == BroadcastDataNG.TYPE_REMEMBER || aData.type == BroadcastDataNG.TYPE_GENRE) {
            for (int aChannel = 0; aChannel < aBroadcastChannels.length; aChannel++) {
                final BroadcastElement[] aChannelRef = aBroadcastChannels[aChannel];

                if (aChannelRef != null && aChannelRef.length > 0 && aChannelRef[0] != null &&
                    aY >= aChannelRef[0].top && aY < aChannelRef[0].bottom)
                    return aChannelRef[0];
            }
        }

        return null;
    }

    /**
     * Loads element images one at a time. Pending requests are kept in insertion order; one result
     * is shared with every queued element that has the same URL object, and a failure marks them
     * all. All methods are synchronized, since the load callbacks may arrive on other threads.
     */
    private class ImageAdapter extends ImageHandlerNG.ImageAdapter
    {
        private LinkedHashMap<BroadcastElement, String> map = new LinkedHashMap<BroadcastElement, String>();
        private BroadcastElement aRunning;

        /**
         * Drops queued elements that lie fully outside the last clip, so scrolled-away tiles are
         * not loaded.
         */
        synchronized void adjust() {
            Array<BroadcastElement> aStash = null;

            for (BroadcastElement aElement : map.keySet()) {
                if (aElement.top >= aRect.bottom || aElement.bottom < aRect.top) {
                    if (aStash == null)
                        aStash = new Array<BroadcastElement>();
                    aStash.push(aElement);
                }
            }

            if (aStash != null) {
                for (int aIndex = 0, aMax = aStash.size(); aIndex < aMax; aIndex++)
                    map.remove(aStash.get(aIndex));
            }
        }

        /**
         * Clearing the adapter also frees the view's images and forgets the running and queued
         * requests.
         */
        @Override
        protected synchronized void clear() {
            super.clear();
            ProgramBroadcastView.this.clearImages();
            aRunning = null;
            map.clear();
        }

        /**
         * Tries getImage with true first. Only if that leaves no image, loading is allowed and the
         * adapter is registered, the element is queued and the next request may start.
         */
        synchronized void addImage(String aURL, BroadcastElement aElement, boolean aLoadDeny) {
            if (aElement.image == null) {
                getImage(aURL, aElement, true);

                if (!aLoadDeny && aElement.image == null && isRegistered()) {
                    map.put(aElement, aURL);
                    triggerNext();
                }
            }
        }

        /**
         * Starts the oldest queued request when none is running; the running element stays queued
         * until its callback.
         */
        private void triggerNext() {
            if (aRunning == null && !map.isEmpty()) {
                Map.Entry<BroadcastElement, String> aCurrent = map.entrySet().iterator().next();
                aRunning = aCurrent.getKey();
                getImage(aCurrent.getValue(), aCurrent.getKey(), false);
            }
        }

        /**
         * Portrait images are scaled into the logo column and row height and centered. Other
         * images are wrapped in ScaleFitDrawable across the full column and row height. The queue
         * only advances when the result belongs to the running element.
         */
        @Override
        protected synchronized void onImageDone(String aURL, Object aData, Drawable aDrawable) {
            if (aDrawable.getIntrinsicHeight() > aDrawable.getIntrinsicWidth()) {
                float aDrawableScale = GraphicUtils.measureScale(aImageColumn, aRowHeight,
                    aDrawable.getIntrinsicWidth(), aDrawable.getIntrinsicHeight());
                int aDrawableFitWidth = Math.round(aDrawable.getIntrinsicWidth() * aDrawableScale);
                int aDrawableFitHeight = Math.round(aDrawable.getIntrinsicHeight() * aDrawableScale);
                int aDrawableX = (aImageColumn - aDrawableFitWidth) / 2;
                int aDrawableY = (aRowHeight - aDrawableFitHeight) / 2;

                aDrawable.setBounds(aDrawableX, aDrawableY, aDrawableX + aDrawableFitWidth, aDrawableY +
                    aDrawableFitHeight);
            }
            else {
                aDrawable = new ScaleFitDrawable(aDrawable, true, 0);
                aDrawable.setBounds(0, 0, aImageColumn, aRowHeight);
            }

            BroadcastElement aElement = (BroadcastElement) aData;

            aDrawable.setCallback(ProgramBroadcastView.this);
            aElement.image = aDrawable;

            // reuse it ... for this url ...
            if (aData == aRunning) {
                final LinkedList<BroadcastElement> aRemoveList = new LinkedList<BroadcastElement>();

                for (Map.Entry<BroadcastElement, String> aElements : map.entrySet()) {
                    // URLs are compared as the same String object, so only entries queued with
                    // that exact instance share the result.
                    if (aElements.getValue() == aURL) {
                        aRemoveList.add(aElements.getKey());
                    }
                }

                for (BroadcastElement aNextElement : aRemoveList) {
                    if (aNextElement != aElement)
                        aNextElement.image = aDrawable;
                    map.remove(aNextElement);
                }

                // Redraw goes through postInvalidate off the UI thread.
                if (Thread.currentThread() != ProgramBroadcastView.this.getContext().getMainLooper().getThread())
                    ProgramBroadcastView.this.postInvalidate();
                else ProgramBroadcastView.this.invalidate();

                aRunning = null;
                triggerNext();
            }
        }

        @Override
        protected synchronized void onImageFailed(String aURL, Object aData, String aMessage) {
            // Only the running request's failure marks the matching queued elements as failed and
            // advances the queue. Off the UI thread a relayout is posted once, with any earlier
            // posting removed first, then a redraw.
            if (aRunning == aData) {
                if (map.containsValue(aURL)) {
                    final LinkedList<BroadcastElement> aRemoveList = new LinkedList<BroadcastElement>();

                    for (Map.Entry<BroadcastElement, String> aElements : map.entrySet()) {
                        if (aElements.getValue() == aURL) {
                            aRemoveList.add(aElements.getKey());
                        }
                    }

                    for (BroadcastElement aNextElement : aRemoveList) {
                        aNextElement.imageFailed = true;
                        map.remove(aNextElement);
                    }
                }

                if (Thread.currentThread() != ProgramBroadcastView.this.getContext().getMainLooper().getThread()) {
                    ProgramBroadcastView.this.removeCallbacks(aRelayoutRunnable);
                    ProgramBroadcastView.this.post(aRelayoutRunnable);
                    ProgramBroadcastView.this.postInvalidate();
                }

                aRunning = null;
                triggerNext();
            }
        }
    }

    /**
     * Image span used for rating stars and the HD mark, aligned to the baseline.
     */
    private class IconSpan extends ImageSpan
    {
        public IconSpan(Context context, int resourceId) {
            super(context, resourceId, ImageSpan.ALIGN_BASELINE);
        }

        @Override
        public Drawable getDrawable() {
            // Moves the drawable's bounds right by the one-dp gap before it is drawn.
            Drawable aDrawable = super.getDrawable();
            if (aDrawable != null)
                aDrawable.getBounds().offset(aTimeProgressBorder, 0);
            return aDrawable;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            // Passing no font metrics keeps the icon from changing line height; only its width
            // counts.
            return super.getSize(paint, text, start, end, null);
        }
    }

    /**
     * Layout state of one tile. Top and bottom are content coordinates set by relayout, so zero
     * height marks a collapsed element. The height includes the date line when addDayHeader is
     * set. Move, moveAfter and moveDirection describe an animated change to another broadcast.
     */
    static class BroadcastElement extends AbstractBroadcastView.AbstractBroadcastElement
    {
        public Layout layout;
        public Drawable image;
        /**
         * Start time of the broadcast in seconds, -1 until buildLayout sets it; placeholders keep
         * -1.
         */
        public int startTime = -1;
        public Layout layoutTitle;
        public Layout layoutAfter;
        public Drawable channel;
        public int top;
        public int bottom;
        /**
         * Stripe flag that alternates per placed element.
         */
        boolean odd;
        public boolean imageFailed;
        boolean addDayHeader;

        int followCharPos;

        int moveDirection;
        BroadcastNG move;
        BroadcastNG moveAfter;

        /**
         * Creates an element at top 0 whose height is the given value; callers set top afterwards
         * where needed.
         */
        private BroadcastElement(int aY) {
            bottom = aY;
        }
    }
}
