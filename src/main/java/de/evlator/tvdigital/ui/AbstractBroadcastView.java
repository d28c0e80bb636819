/*
 * Provides the shared base for a scrollable grid of broadcasts, where each row holds one array of
 * subclass-defined elements and horizontal extent is measured in hour columns of aColumnWidth
 * pixels. A BroadcastDataNG source is attached through setData, which registers this view as its
 * listener and builds, or re-links, the per-row element arrays through the abstract createMulti
 * and emptyMulti factories. Touches flow from onPressedAt to a delayed pressed highlight, and from
 * onClickAt to a hit test and a dispatch to a listener or, failing that, to a matching public
 * method on the Context. Subclasses supply hit testing, scrolling to a time or element, partial
 * invalidation and element storage. Attaching and detaching the window strengthen and weaken the
 * data and rebuild or clear the element cache.
 */
package de.evlator.tvdigital.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.BoringLayout;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.util.AttributeSet;
import android.view.ViewConfiguration;
import android.view.ViewDebug;

import de.lorvanix.base.R;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.IBroadcastDataNGListener;
import de.evlator.gong.ui.ScrollBuddyLayout;
import de.evlator.text.EmptyLayout;
import de.evlator.text.style.ColorSpan;
import de.evlator.text.style.TextPaintSpan;
import de.evlator.ui.util.AttributeSetHelper;
import de.evlator.ui.util.MetricUtil;
import de.evlator.ui.util.TypefaceCache;
import de.evlator.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public abstract class AbstractBroadcastView<T extends AbstractBroadcastView.AbstractBroadcastElement> extends ScrollBuddyLayout
        implements IBroadcastDataNGListener
{
    /**
     * Receives the broadcast under a tap together with the marker that located it; the marker is
     * the shared aTempMarker, which the next hit test overwrites.
     */
    public static interface OnBroadcastClickListener
    {
        public void onBroadcastClicked(BroadcastNG aBC, BroadcastMarker aMarker);
    }

    /*package*/static abstract class AbstractBroadcastElement
    {
        /*package*/boolean sparse;
    }

    /**
     * Locates one element as a row index plus a row-relative broadcast index, also carrying the
     * broadcast id so it can be resolved by id when subselect is set.
     */
    public static class BroadcastMarker
    {
        int channel = -1;
        int broadcast = -1;
        long broadcastId = -1;

        boolean subselect;
        public final AbstractBroadcastView<?> source;

        /*package*/BroadcastMarker(AbstractBroadcastView<?> aSource)
        {
            source = aSource;
        }

        /*package*/void clear()
        {
            channel = -1;
            broadcast = -1;
            broadcastId = -1;
            subselect = false;
        }

        /*package*/void set(BroadcastMarker aFromMarker)
        {
            // Markers from a different view are ignored without error, so state never crosses
            // between two views.
            if (aFromMarker.source == source)
            {
                channel = aFromMarker.channel;
                broadcast = aFromMarker.broadcast;
                broadcastId = aFromMarker.broadcastId;
                subselect = aFromMarker.subselect;
            }
        }

        /*package*/boolean fits(AbstractBroadcastView<?> aSource, AbstractBroadcastElement[][] aBroadcastChannels)
        {
            // Checks both identity and bounds against the given array, e.g. channel 3 and
            // broadcast 5 fit only if the array has at least 4 rows and row 3 is non-null with at
            // least 6 entries.
            return (aSource == source &&
                    aBroadcastChannels != null &&
                    channel >= 0 && broadcast >= 0 && broadcastId != -1 &&
                    aBroadcastChannels.length > channel && aBroadcastChannels[channel] != null && aBroadcastChannels[channel].length > broadcast);
        }

        /**
         * Copies all four position fields and keeps the same source view.
         */
        @Override
        protected BroadcastMarker clone()
        {
            BroadcastMarker aMarker = new BroadcastMarker(source);

            aMarker.channel = channel;
            aMarker.broadcast = broadcast;
            aMarker.broadcastId = broadcastId;
            aMarker.subselect = subselect;

            return aMarker;
        }

        /*package*/boolean isEmpty()
        {
            // Counts as empty when any of the three position values still holds its -1 reset
            // value.
            return (channel < 0 || broadcast < 0 || broadcastId == -1);
        }
    }

    protected BroadcastDataNG aData;
    protected Drawable aTileMain;
    protected Drawable aTileOverlay;
    protected Rect aTextPad, aTilePad;
    protected TextPaint mTextPaint;
    protected TextPaint mPaintExtra, mPaintTime;
    protected CharacterStyle mSpanTime, mSpanExtra, mSpanTitle;
    /**
     * Public list of broadcast ids; this class only declares it and reads nothing from it.
     */
    public ArrayList<Long> aNeedBuildLayoutBCIds;

    protected Rect aRect = new Rect();

    /**
     * Holds a scroll target requested before the view had a size; -1 means nothing is pending.
     */
    private int aLocalScrollToTime = -1;

    /**
     * Cached hour count for the current data; -1 forces getHoursOfDay to compute it again.
     */
    private int aHoursOfDay = -1;

    /**
     * Focus, pressed and scratch markers are all bound to this view, so set() accepts markers only
     * from this same view.
     */
    protected final BroadcastMarker aFocused = new BroadcastMarker(this);
    protected final BroadcastMarker aPressed = new BroadcastMarker(this);
    protected final BroadcastMarker aTempMarker = new BroadcastMarker(this);

    private ClearPressedCallback aClearPressedCallback = new ClearPressedCallback();

    protected final BoringLayout aDummyLayout = EmptyLayout.INSTANCE;

    /**
     * Row-indexed element arrays, one row per data row, rebuilt or re-linked whenever the data
     * object changes.
     */
    protected T[][] aBroadcastChannels = emptyMulti();

    protected boolean aWatchItemHighlightEnabled = true;
    private DelayedPressedCallback aDelayedPressedCallback;
    protected int aGenreMask;
    protected boolean aKeepState;
    private OnBroadcastClickListener aOnBroadcastClickListener;
    /**
     * Cached reflective handle to the Context's onBroadcastClicked method, guarded by
     * synchronizing on this view.
     */
    private Method aMethod;

    protected int aColumnWidth, aRowHeight;
    protected Paint mPaintOverlay, mPaintOverlayEnd;
    protected int aShifting;
    protected int aSpacingHorizontal, aSpacingVertical;
    protected int aShiftLeft, aShiftTop, aShiftRight, aShiftBottom;

    public AbstractBroadcastView(Context aContext)
    {
        this(aContext, null);
    }

    public AbstractBroadcastView(Context aContext, AttributeSet aAttrs)
    {
        this(aContext, aAttrs, android.R.attr.scrollViewStyle);
    }

    public AbstractBroadcastView(Context aContext, AttributeSet aAttrs, int aDefStyle)
    {
        super(aContext, aAttrs, aDefStyle);

        final Resources res = aContext.getResources();

        // Defaults of 100dp per hour column and 178dp per row, used when no layout attributes
        // override them.
        aColumnWidth = MetricUtil.dpToPx(100, getContext());
        aRowHeight = MetricUtil.dpToPx(178, getContext());

        mPaintOverlay = new Paint();
        mPaintOverlay.setColor(res.getColor(R.color.transparent));

        mPaintOverlayEnd = new Paint();
        mPaintOverlayEnd.setColor(res.getColor(R.color.black));

        aShifting = MetricUtil.dpToPx(0, getContext());

        // resources
        if (aAttrs != null)
        {
            // Each attribute is registered before obtaining, and indexOf maps it back to its slot
            // in the resulting TypedArray.
            final AttributeSetHelper aHelper = new AttributeSetHelper();
            TypedArray aArray;

            aHelper.add(android.R.attr.columnWidth);
            aHelper.add(android.R.attr.rowHeight);
            aHelper.add(android.R.attr.horizontalSpacing);
            aHelper.add(android.R.attr.verticalSpacing);
            aHelper.add(R.attr.shiftLeft);
            aHelper.add(R.attr.shiftTop);
            aHelper.add(R.attr.shiftRight);
            aHelper.add(R.attr.shiftBottom);

            aArray = aHelper.obtainStyledAttributes(getContext(), aAttrs);

            aColumnWidth = aArray.getDimensionPixelSize(aHelper.indexOf(android.R.attr.columnWidth), aColumnWidth);
            aRowHeight = aArray.getDimensionPixelSize(aHelper.indexOf(android.R.attr.rowHeight), aRowHeight);
            aSpacingHorizontal = aArray.getDimensionPixelSize(aHelper.indexOf(android.R.attr.horizontalSpacing), 0);
            aSpacingVertical = aArray.getDimensionPixelSize(aHelper.indexOf(android.R.attr.verticalSpacing), 0);
            aShiftLeft = aArray.getDimensionPixelSize(aHelper.indexOf(R.attr.shiftLeft), 0);
            aShiftTop = aArray.getDimensionPixelSize(aHelper.indexOf(R.attr.shiftTop), 0);
            aShiftRight = aArray.getDimensionPixelSize(aHelper.indexOf(R.attr.shiftRight), 0);
            aShiftBottom = aArray.getDimensionPixelSize(aHelper.indexOf(R.attr.shiftBottom), 0);

            // The TypedArray must be recycled after all reads and must not be touched afterwards.
            aArray.recycle();
        }

        // Runs before the paddings are read, because aTileMain is only assigned inside
        // createDrawables.
        createDrawables();

        this.aTextPad = new Rect();
        aTilePad = new Rect();

        if (aTileMain != null)
        {
            aTileMain.getPadding(aTextPad);
            aTileMain.getPadding(aTilePad);
        }

        mTextPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.SUBPIXEL_TEXT_FLAG);
        mTextPaint.setTypeface(TypefaceCache.getAssetTypeface(getContext(), "Roboto-Light"));
        mTextPaint.setTextSize(MetricUtil.dpToPx(15f, getContext()));
        mTextPaint.setColor(res.getColor(R.color.black));

        // adjust padding
        int aPad = MetricUtil.dpToPx(2, getContext());

        // aPad is 2dp, so each text edge gets the tile padding plus 4dp, e.g. an 8px tile padding
        // at 2x density becomes 16px.
        aTextPad.left += aPad * 2;
        aTextPad.top += aPad * 2;
        aTextPad.right += aPad * 2;
        aTextPad.bottom += aPad * 2;

        mPaintExtra = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.SUBPIXEL_TEXT_FLAG);
        mPaintExtra.setTypeface(TypefaceCache.getAssetTypeface(getContext(), "Roboto-Light"));
        mPaintExtra.setTextSize(MetricUtil.dpToPx(11f, aContext));
        mPaintExtra.setColor(res.getColor(R.color.black));

        // Copies the extra-text paint, so the time paint keeps its typeface and 11dp size and
        // differs only in stroke style and color.
        mPaintTime = new TextPaint(mPaintExtra);
        mPaintTime.setStyle(Paint.Style.STROKE);
        mPaintTime.setStrokeWidth(MetricUtil.dpToPx(1, aContext));
        mPaintTime.setColor(res.getColor(R.color.primaryColor));

        // prepare spans
        mSpanTime = new ColorSpan(res.getColor(R.color.primaryColor));
        mSpanExtra = new TextPaintSpan(mPaintExtra);
        mSpanTitle = new TextPaintSpan(mTextPaint);

        // A tile left padding of 12px, for example, gives a shift of -6px.
        aShifting = - aTilePad.left / 2; // shift x horizontal

        mTextPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.SUBPIXEL_TEXT_FLAG);
        mTextPaint.setTypeface(TypefaceCache.getAssetTypeface(getContext(), "Roboto-Light"));
        mTextPaint.setTextSize(MetricUtil.dpToPx(11f, getContext()));
        mTextPaint.setColor(res.getColor(R.color.black));
    }

    /**
     * Overridable hook that assigns the tile drawable; the constructor calls it before reading
     * padding from aTileMain.
     */
    protected boolean createDrawables()
    {
        final Resources res = getResources();

        aTileMain = res.getDrawable(de.lorvanix.tvdigital.R.drawable.tile);

        return true;
    }

    public void pause()
    {

    }

    public void resume()
    {
        invalidate();
    }

    protected int getChannelCount()
    {
        // With no data the view counts zero rows, which makes the vertical scroll range negative
        // when getScrollMaxY runs.
        return (aData != null ? aData.rows.length : 0);
    }

    protected BroadcastNG getBroadcast(BroadcastMarker aMarker)
    {
        // Subselected markers resolve by id; plain markers resolve by position in the loaded data.
        if (aMarker.subselect)
        {
            return BroadcastFactoryNG.findBroadcastAfterFast(aMarker.broadcastId);
        }
        else
        {
            // The marker index is relative to the row's start offset, e.g. rowPositions[2] = 5 and
            // broadcast = 3 read broadcasts[8] of row 2.
            return aData.rows[aMarker.channel].broadcasts[aMarker.broadcast + aData.rowPositions[aMarker.channel]];
        }
    }

    protected abstract boolean lookupElement(PointF aPoint, BroadcastMarker aMarker);

    @Override
    protected boolean onClickAt(PointF aPoint)
    {
        // Hit testing writes into the shared aTempMarker, which is then handed to whichever
        // receiver handles the click.
        if (lookupElement(aPoint, aTempMarker))
        {
            final BroadcastNG aBC = getBroadcast(aTempMarker);

            if (aOnBroadcastClickListener != null)
            {
                aOnBroadcastClickListener.onBroadcastClicked(aBC, aTempMarker);

                return true;
            }
            else
            {
                final Method aM;

                synchronized (this)
                {
                    // Drops the cached method when the Context class differs from the one it was
                    // looked up on.
                    if (aMethod != null && aMethod.getDeclaringClass() != getContext().getClass()) aMethod = null;

                    if (aMethod == null)
                    {
                        try
                        {
                            // getMethod finds only public methods; on failure the cache stays
                            // null, so the lookup runs again on the next click.
                            aMethod = getContext().getClass().getMethod("onBroadcastClicked", new Class[] { BroadcastNG.class, BroadcastMarker.class });
                        }
                        catch (SecurityException e)
                        {
                            Log.e(this, e);
                        }
                        catch (NoSuchMethodException e)
                        {
                            Log.e(this, e);
                        }
                    }

                    aM = aMethod;
                }

                if (aM != null)
                {
                    try
                    {
                        // The click counts as handled only when the invocation returns normally;
                        // every failure is logged and the method falls through to false.
                        aM.invoke(getContext(), aBC, aTempMarker);
                        return true;
                    }
                    catch (IllegalArgumentException e)
                    {
                        Log.e(this, e);
                    }
                    catch (IllegalAccessException e)
                    {
                        Log.e(this, e);
                    }
                    catch (InvocationTargetException e)
                    {
                        Log.e(this, e);
                    }
                }
            }
        }

        return false;
    }

    @Override
    protected int getScrollMaxX()
    {
        // E.g. 24 hours at 300px per column on a 1080px-wide view with no left shift gives 7200 -
        // 1080 = 6120.
        return getHoursOfDay() * aColumnWidth - getWidth() + aShiftLeft;
    }

    @Override
    protected int getScrollMaxY()
    {
        // Vertical range is the total row height minus the visible height.
        return getChannelCount() * aRowHeight - getHeight();
    }

    @Override
    protected void onSizeChanged(int aWidth, int aHeight, int oldw, int oldh)
    {
        super.onSizeChanged(aWidth, aHeight, oldw, oldh);
        // Replays a scroll deferred by scrollToTime once the view has a size, then clears it so it
        // runs only once.
        if (aLocalScrollToTime != -1)
        {
            scrollToTime(aLocalScrollToTime, false);
            aLocalScrollToTime = -1;
        }
    }

    public void scrollToTime(int aTime, boolean aSmooth)
    {
        // Stops any running scroll first so a fling cannot override the new position.
        stopScroll();

        // Before layout the width or height is zero and the position cannot be computed, so the
        // target is stored for onSizeChanged.
        if (getWidth() == 0 || getHeight() == 0)
        {
            aLocalScrollToTime = aTime;
        }
        else
        {
            doScrollToTime(aTime, aSmooth);
        }
    }

    protected abstract void doScrollToTime(int aTime, boolean aSmooth);

    @Override
    protected void onPressedAt(PointF aPoint)
    {
        // Cancels a highlight still waiting from an earlier press so only the latest press can
        // show.
        if (aDelayedPressedCallback != null)
        {
            removeCallbacks(aDelayedPressedCallback);
            aDelayedPressedCallback = null;
        }

        // Stops a pending clear so it cannot wipe the highlight about to be set.
        removeCallbacks(aClearPressedCallback);

        if (lookupElement(aPoint, aTempMarker))
        {
            // The highlight appears after 30 ms, and the callback clones the marker because
            // aTempMarker is reused by later lookups.
            postDelayed(aDelayedPressedCallback = new DelayedPressedCallback(aTempMarker), 30);
        }
    }

    @Override
    protected void clearPressed()
    {
        // A release within the 30 ms window cancels the highlight, so very short taps never draw
        // as pressed.
        if (aDelayedPressedCallback != null)
        {
            removeCallbacks(aDelayedPressedCallback);
            aDelayedPressedCallback = null;
        }

        if (aPressed != null)
        {
            removeCallbacks(aClearPressedCallback);

            // Keeps the highlight visible for the platform's pressed-state duration before
            // ClearPressedCallback removes it.
            postDelayed(aClearPressedCallback, ViewConfiguration.getPressedStateDuration());
        }
    }

    protected AbstractBroadcastElement lookupElement(PointF aPoint)
    {
        // Returns the element from the current arrays at the hit indices, or null when nothing was
        // hit.
        if (lookupElement(aPoint, aTempMarker)) return aBroadcastChannels[aTempMarker.channel][aTempMarker.broadcast];

        return null;
    }

    protected abstract void invalidate(BroadcastMarker aMarker);

    public void clearFocused()
    {
        if (!aFocused.isEmpty())
        {
            // The old region is redrawn before the marker is cleared, while its indices are still
            // known.
            invalidate(aFocused);
            aFocused.clear();
        }
    }

    public void setFocused(BroadcastMarker aMarker)
    {
        if (aMarker.fits(this, aBroadcastChannels))
        {
            // Invalidates both the old and new focus regions so the previous highlight disappears.
            if (!aFocused.isEmpty()) invalidate(aFocused);
            aFocused.set(aMarker);
            invalidate(aFocused);
        }
    }

    public void scrollToFocused()
    {
        scrollToElement(aFocused);
    }

    protected abstract void scrollToElement(BroadcastMarker aMarker);

    public void scrollToBegin()
    {
        buddyScrollTo(0, 0);
    }

    /**
     * Whole hours are multiplied exactly and only the remainder is rounded, e.g. 90 minutes at
     * 300px per column gives 300 + round(0.5 * 300) = 450.
     */
    protected int _duration_width(int aMinutes)
    {
        return (aMinutes / 60) * aColumnWidth + Math.round((aMinutes % 60) / 60f * aColumnWidth);
    }

    /**
     * Same split as _duration_width, using row height instead of column width.
     */
    protected int _duration_height(int aMinutes)
    {
        return (aMinutes / 60) * aRowHeight + Math.round((aMinutes % 60) / 60f * aRowHeight);
    }

    public BroadcastDataNG getData()
    {
        return aData;
    }

    /**
     * Replacing the data with the same object is a no-op; otherwise the old source loses this
     * listener before the new one is attached.
     */
    public void setData(BroadcastDataNG aValue)
    {
        if (aData != aValue)
        {
            if (aData != null)
            {
                aData.removeListener(this);

                if (aValue != null)
                {
                    // Same date and type means the old element arrays can be reused for rows that
                    // still exist.
                    if (aBroadcastChannels.length > 0 && aData.date == aValue.date && aData.type == aValue.type)
                    {
                        final T[][] aNewChannels = createMulti(aValue.rows.length);

                        // link old channels with the new channels on remaining source
                        // this is needed to preserve suppressed state if order changed during updates
                        if (aData.type == BroadcastDataNG.TYPE_REMEMBER)
                        {
                            for (int a = 0; a < aData.rows.length; a++)
                            {
                                final long aId = aData.broadcastIds[a];

                                for (int b = 0; b < aValue.rows.length; b++)
                                {
                                    if (aValue.broadcastIds[b] == aId)
                                    {
                                        aNewChannels[b] = aBroadcastChannels[a];
                                    }
                                }
                            }
                        }
                        else if (aData.type != BroadcastDataNG.TYPE_GENRE)
                        {
                            for (int a = 0; a < aData.rows.length; a++)
                            {
                                final int aCId = aData.rowChannelIds[a];

                                for (int b = 0; b < aValue.rows.length; b++)
                                {
                                    if (aValue.rowChannelIds[b] == aCId)
                                    {
                                        aNewChannels[b] = aBroadcastChannels[a];
                                    }
                                }
                            }
                        }

                        // The hour count is kept here because the date is unchanged.
                        aBroadcastChannels = aNewChannels;
                    }
                    else
                    {
                        if (aValue.rows.length > 0)
                        {
                            aBroadcastChannels = createMulti(aValue.rows.length);
                            aHoursOfDay = -1;
                        }
                        else
                        {
                            // A different date or type, or no rows, discards the old arrays and
                            // forces the hour count to be recomputed.
                            aBroadcastChannels = emptyMulti();
                            aHoursOfDay = -1;
                        }
                    }
                }
                else
                {
                    aBroadcastChannels = emptyMulti();
                    aHoursOfDay = -1;
                }
            }
            else
            {
                // Also reached on the first assignment, when there was no previous data.
                if (aValue.rows.length > 0)
                {
                    aBroadcastChannels = createMulti(aValue.rows.length);
                    aHoursOfDay = -1;
                }
                else
                {
                    aBroadcastChannels = emptyMulti();
                    aHoursOfDay = -1;
                }
            }

            aData = aValue;

            if (aData != null)
            {
                aData.addListener(this);
                // Runs the update hook at once so subclasses can build elements from data that is
                // already loaded.
                onBroadcastDataUpdate(aData);
            }

            requestLayout();
        }
    }

    /**
     * Subclasses create the typed arrays, since generic arrays of T cannot be created here.
     */
    protected abstract T[][] createMulti(int aLength);

    protected abstract T[][] emptyMulti();

    protected abstract T[] create(int aLength);

    protected abstract T[] empty();

    @Override
    public void onBroadcastDataStart(BroadcastDataNG aData)
    {

    }

    @Override
    public void onBroadcastDataUpdate(BroadcastDataNG aData)
    {
    }

    @Override
    public void onBroadcastDataDone(BroadcastDataNG aData)
    {

    }

    @Override
    public void onBroadcastDataFailed(BroadcastDataNG aData, String aContent, int aNetworkResponse)
    {

    }

    protected int getHoursOfDay()
    {
        // Computed lazily, from the data's date when data is present, otherwise from the current
        // local time in seconds.
        if (aHoursOfDay == -1)
        {
            if (aData != null)
            {
                aHoursOfDay = BroadcastFactoryNG.getRemoteHoursOfDay(aData.date);
            }
            else
            {
                aHoursOfDay = BroadcastFactoryNG.getLocalHoursOfDay((int)(System.currentTimeMillis() / 1000));
            }
        }

        return aHoursOfDay;
    }

    @Override
	protected void onDetachedFromWindow()
    {
		super.onDetachedFromWindow();

		// Releases the element cache and weakens the data while the view is off screen.
		discard();
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();

		// Restores the data and elements dropped by discard when the view is shown again.
		recover();
	}

	void discard()
	{
        if (aData != null)
        {
            clear(aBroadcastChannels);
            aData.weaken();
        }
        else
        {
            aBroadcastChannels = emptyMulti();
        }
    }

	void recover()
	{
        if (aData != null)
        {
            // Arrays emptied while detached are recreated with one entry per current data row.
            if (aBroadcastChannels.length == 0) aBroadcastChannels = createMulti(aData.rows.length);

            aData.strengthen();
            // Rebuilds elements from the data as if an update had arrived.
            onBroadcastDataUpdate(aData);
        }
	}

	@Override
	@ViewDebug.ExportedProperty(category = "drawing")
	public boolean isOpaque()
	{
		// Declared opaque, so the framework does not draw whatever lies behind this view.
		return true;
	}

	protected void clearImages()
	{
	}

	protected void clear(T[][] aBroadcastChannels)
	{
	}

    /**
     * Returns a delay in milliseconds until the next timed redraw; any value of zero or less
     * schedules none.
     */
    protected long calculateNextRefresh()
    {
        return -1;
    }

    @Override
    public void computeScroll()
    {
        super.computeScroll();

        // A timed redraw is scheduled only when no scroll is in progress.
        if (!isScrolling())
        {
            final long aNextRefresh = calculateNextRefresh();

            if (aNextRefresh > 0) postInvalidateDelayed(aNextRefresh);
        }
    }

    public void setGenreMask(int aMask)
    {
        // Redraws only when the mask actually changes.
        if (aGenreMask != aMask)
        {
            aGenreMask = aMask;

            invalidate();
        }
    }

    public void setWatchItemHighlightEnabled(boolean aValue)
    {
        if (aWatchItemHighlightEnabled != aValue)
        {
            aWatchItemHighlightEnabled = aValue;

            invalidate();
        }
    }

    public void markKeepState()
    {
        // Sets a flag that nothing in this class resets.
        aKeepState = true;
    }

    /**
     * Clears the pressed highlight after invalidating its region, so the redraw still knows where
     * it was.
     */
    private class ClearPressedCallback implements Runnable
    {
        @Override
        public void run()
        {
            invalidate(aPressed);
            aPressed.clear();
        }
    }

    private class DelayedPressedCallback implements Runnable
    {
        private BroadcastMarker aMarker;

        public DelayedPressedCallback(BroadcastMarker aMarker)
        {
            this.aMarker = aMarker.clone();
        }

        @Override
        public void run()
        {
            // Clears the field first so a later clearPressed does not remove a callback that has
            // already run.
            aDelayedPressedCallback = null;

            // Re-checks the cloned marker against the current arrays, since the data may have
            // changed during the 30 ms delay.
            if (aMarker.fits(aMarker.source, aBroadcastChannels))
            {
                aPressed.set(aMarker);
                invalidate(aMarker);
            }
        }
    }

    /**
     * When set, the listener takes precedence over the reflective Context method in onClickAt.
     */
    public void setOnBroadcastClickListener(OnBroadcastClickListener aListener)
    {
        aOnBroadcastClickListener = aListener;
    }

    /**
     * Returns true by default; subclasses may override it.
     */
    public boolean hasSurfaceLoadingElements()
    {
        return true;
    }
}
