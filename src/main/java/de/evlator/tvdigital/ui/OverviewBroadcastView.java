/*
 * Draws a scrollable TV programme grid in which each row is a channel and each broadcast is a tile
 * whose width follows its start and end time. Each tile shows a time string, a title, a remember
 * icon and a rating icon, and the part of the grid before the current time is darkened.
 * onBroadcastDataUpdate turns each row's broadcasts into BroadcastElement pixel spans, and onDraw
 * lays out the text of visible tiles lazily through buildLayout and caches it in the element.
 * Touch lookup, partial invalidation and scroll-to-element all use the same spans, in content
 * coordinates that already include aShiftLeft. The view registers itself in setData as the data's
 * load-direction adapter and reports the top visible row.
 */
package de.evlator.tvdigital.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import de.evlator.gong.model.session.WatchItemManager;
import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.model.broadcast.BroadcastChannelNG;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.IBroadcastLoadDirectionAdapter;
import de.evlator.text.style.ColorSpan;
import de.evlator.text.style.TextSizeSpan;
import de.evlator.text.style.TypefaceSpan;
import de.evlator.tvdigital.app.AbstractPhoneKlackActivity;
import de.evlator.ui.util.MetricUtil;
import de.evlator.ui.util.TextStruct;
import de.evlator.ui.util.TypefaceCache;

public class OverviewBroadcastView extends AbstractBroadcastView<OverviewBroadcastView.BroadcastElement> implements IBroadcastLoadDirectionAdapter {
    
    /**
     * Bit in BroadcastElement.flags that records whether the broadcast was on the watch list when
     * its layout was last built; onDraw compares it with the current state to detect a change.
     */
    private static final int FLAG_REMEMBERED = 0x01;

    /**
     * Shared zero-length row, used for channels without broadcasts and returned by empty().
     */
    final private static BroadcastElement EMPTY[] = new BroadcastElement[] {};

    /**
     * Shared empty grid; onBroadcastDataUpdate compares aBroadcastChannels against it by identity
     * to tell that no rows have been allocated.
     */
    final private static BroadcastElement EMPTY_CHANNELS[][] = new BroadcastElement[][] {};

    /**
     * Smallest content x at which tile text may start, set in onSizeChanged to aShiftLeft plus
     * about one pixel of density.
     */
    private int leftBound;

    /**
     * Largest content x that tile text may reach, set in onSizeChanged to the right edge of the
     * fully scrolled content plus about one pixel.
     */
    private int rightBound;

    /**
     * Horizontal gap in pixels left free at each tile's right edge, at least 1.
     */
    private int elementPaddingHorizontal;

    /**
     * Vertical gap in pixels left free at each tile's bottom edge, at least 1.
     */
    private int elementVerticalSpacing;

    /**
     * Länge des Einblendverlaufs am Ende des Textes.
     */
    private float fadeStrength;

    /**
     * Scratch rectangle for measuring the time string in buildLayout; it is reused on every call.
     */
    Rect textBounds = new Rect();

    /**
     * TextPaint für den Titel
     */
    private TextPaint titlePaint;

    /**
     * Resolved from the base black colour resource.
     */
    private int darkColor;

    /**
     * No code here ever assigns a value to it.
     */
    private TypefaceSpan boldSpan;

    private TextSizeSpan titleSizeSpan;

    /**
     * Icon drawn for broadcasts on the watch list; its bounds already hold the vertical offset
     * computed in the constructor.
     */
    private Drawable rememberedDrawable;
    /**
     * Horizontal offset of the first icon from the text start, 47 dp on tablets and 37 dp on
     * phones.
     */
    private int firstIconOffset;
    private Drawable ratingDrawable;
    /**
     * Offset of the rating icon when the remember icon sits before it: firstIconOffset plus the
     * remember icon width plus 5 dp.
     */
    private int secondItemOffset;

    /**
     * Drawn centred in tiles that have no time layout.
     */
    private Drawable moreDrawable;
    /**
     * Colour applied to the time text of remembered broadcasts.
     */
    private ColorSpan rememberColorSpan;

    /**
     * Reads all sizes once from resources and density. Phones use a 58 dp row height and tablets a
     * dimension resource. The title paint copies mTextPaint before changing its face and size, so
     * both paints share every other setting.
     */
    public OverviewBroadcastView(Context aContext, AttributeSet aAttrs, int aDef) {
        super(aContext, aAttrs, aDef);

        float density = aContext.getResources().getDisplayMetrics().density;

        boolean tabletApp = AbstractApplication.isTabletApp(getContext());
        int height = tabletApp ? getResources().getDimensionPixelSize(de.lorvanix.tvdigital.R.dimen.rasterVerticalRowSize) : MetricUtil.dpToPx(58, aContext);
        
        int textSize = getResources().getDimensionPixelSize(de.lorvanix.tvdigital.R.dimen.overview_raster_view_text_size);
        int titleSize = getResources().getDimensionPixelSize(de.lorvanix.tvdigital.R.dimen.overview_raster_view_title_size);

        Typeface typeface = TypefaceCache.getAssetTypeface(aContext, "Roboto-Light");
        mTextPaint.setTypeface(typeface);
        mTextPaint.setTextSize(textSize);

        Typeface titleTypeface = TypefaceCache.getAssetTypeface(aContext, "Roboto-Regular");
        titlePaint = new TextPaint(mTextPaint);
        titlePaint.setTypeface(titleTypeface);
        titlePaint.setTextSize(titleSize);

        darkColor = getResources().getColor(de.lorvanix.base.R.color.black);

        // Example: at density 2 this gives a 40 px fade, and both padding values come to 1 px.
        aRowHeight = height;
        fadeStrength = density * 20;
        // The cast truncates, so densities below 2 give 0 and Math.max keeps the gap at one pixel.
        elementPaddingHorizontal = Math.max(1, (int) (density * 0.5f));
        elementVerticalSpacing = Math.max(1, (int) (density * 0.5f));
        mPaintOverlay.setColor(0x0f000000);
        int hPad = MetricUtil.dpToPx(tabletApp ? 8 : 4, aContext);
        int vPad = MetricUtil.dpToPx(tabletApp ? 6 : 3, aContext);
        aTextPad.set(hPad, vPad, hPad, vPad);

        rememberColorSpan = new ColorSpan(0xFFC41718);
        firstIconOffset = (int) ((tabletApp ? 47 : 37) * density);
        // Vertical position of the remember icon: half the top text padding, raised by 3 px on
        // phones and 1 px on tablets. On a phone at density 2 the top padding is 6 px, so remY is
        // 3 - 3 = 0.
        int remY = aTextPad.top / 2;
        if (tabletApp) {
            remY -= 1;
        } else {
            remY -= 3;
        }
        rememberedDrawable = getResources().getDrawable(tabletApp ? de.lorvanix.tvdigital.R.drawable.ic_remember_17dp : de.lorvanix.tvdigital.R.drawable.ic_remember_13dp);
        if (rememberedDrawable != null) {
            rememberedDrawable.setBounds(0, remY, rememberedDrawable.getIntrinsicWidth(), remY + rememberedDrawable.getIntrinsicHeight());
        }

        // Example on a phone at density 2: 74 px for the first icon offset, plus 26 px for an icon
        // that wide, plus 10 px, gives 110 px.
        secondItemOffset = (int) (firstIconOffset + (rememberedDrawable != null ? rememberedDrawable.getBounds().width() : 0) + density * 5);
        ratingDrawable = ContextCompat.getDrawable(aContext, de.lorvanix.tvdigital.R.drawable.ic_rating_overview);
        if (ratingDrawable != null) {
            // Starting level only; onDraw sets the level again for each tile from the broadcast
            // flags.
            ratingDrawable.setLevel(0x01);
            ratingDrawable.setBounds(0, 0, ratingDrawable.getIntrinsicWidth(), ratingDrawable.getIntrinsicHeight());
        }
        moreDrawable = ContextCompat.getDrawable(aContext, de.lorvanix.tvdigital.R.drawable.ic_overview_more);
        if (moreDrawable != null) {
            moreDrawable.setBounds(0, 0, moreDrawable.getIntrinsicWidth(), moreDrawable.getIntrinsicHeight());
        }
    }

    public OverviewBroadcastView(Context aContext) {
        this(aContext, null);
    }

    public OverviewBroadcastView(Context aContext, AttributeSet aAttrs) {
        this(aContext, aAttrs, android.R.attr.scrollViewStyle);
    }

    /**
     * Builds the two state drawables that onDraw uses. The overlay is clear by default and turns
     * translucent white in the pressed-enabled state, which dims tiles that fail the genre filter.
     * The main tile is grey when pressed and white otherwise.
     */
    @Override
    protected boolean createDrawables() {
        StateListDrawable srcOverlay = new StateListDrawable();
        ColorDrawable overlayPress = new ColorDrawable(0xCCFFFFFF);
        srcOverlay.addState(PRESSED_ENABLED_STATE_SET, overlayPress);
        srcOverlay.addState(EMPTY_STATE_SET, new ColorDrawable(Color.TRANSPARENT));
        srcOverlay.setState(EMPTY_STATE_SET);
        aTileOverlay = srcOverlay;
        StateListDrawable srcMain = new StateListDrawable();
        ColorDrawable selPress = new ColorDrawable(0x99888888);
        // StateListDrawable uses the first added entry that matches, so the specific pressed sets
        // come first. A state without pressed, such as focused or selected, falls through to a
        // white entry, so only pressed tiles turn grey.
        srcMain.addState(PRESSED_ENABLED_FOCUSED_SELECTED_STATE_SET, selPress);
        srcMain.addState(PRESSED_SELECTED_STATE_SET, selPress);
        srcMain.addState(PRESSED_ENABLED_STATE_SET, selPress);
        srcMain.addState(SELECTED_STATE_SET, new ColorDrawable(Color.WHITE));
        srcMain.addState(EMPTY_STATE_SET, new ColorDrawable(Color.WHITE));
        srcMain.setState(SELECTED_STATE_SET);
        srcMain.setState(EMPTY_STATE_SET);
        aTileMain = srcMain;
        return true;
    }

    /* (non-Javadoc)
     * @see de.evlator.tvdigital.ui.AbstractBroadcastView#scrollToBegin()
     */
    @Override
    public void scrollToBegin() {
        // Moves to the first channel row and keeps the horizontal position.
        buddyScrollTo(getScrollX(), 0);
    }

    @Override
    protected int getScrollMaxX() {
        // Example: 24 hours at 120 px per hour is 2880 px, plus an 80 px shift, minus a 480 px
        // width, gives 2480. Content narrower than the view clamps to 0.
        return Math.max(0, getHoursOfDay() * aColumnWidth - getWidth() + aShiftLeft);
    }

    @Override
    protected int getScrollMaxY() {
        return Math.max(0, getChannelCount() * aRowHeight - getHeight() + aShiftTop);
    }

    @Override
    protected void doScrollToTime(int UTCTime, boolean scrollToTop) {
        // The time is mapped and made relative to the day start in seconds, then divided by the
        // seconds per pixel. Example: a column width of 120 gives 30 s per px, so two hours is 240
        // px. With a width of 480 and a shift of 80, the result is 240 - 200 + 40 = 80.
        int l = (int) ((BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote(UTCTime) - aData.day) / (3600f / aColumnWidth) - ((getWidth() - aShiftLeft) / 2) + (aShiftLeft / 2));
        buddyScrollTo(l, scrollToTop ? 0 : getScrollY());
        invalidate();
    }

    @Override
    protected void onDraw(Canvas aCanvas) {
        super.onDraw(aCanvas);

        if (aData == null)
            return;

        // Only rows and tiles inside the clip are drawn. aRect keeps this clip afterwards, and
        // invalidate(BroadcastMarker) tests against it.
        aCanvas.getClipBounds(aRect);
        float d = getResources().getDisplayMetrics().density;
        boolean scrolling = isFlinging();
        boolean tabletApp = AbstractApplication.isTabletApp(getContext());
        // First row is the clip top divided by the row height. The last row is rounded up and
        // capped at the channel count: a bottom of 120 with 58 px rows gives 2 + 1 = 3.
        int row = Math.max(0, aRect.top / aRowHeight);
        final int rowLast = Math.min(aRect.bottom / aRowHeight + (aRect.bottom % aRowHeight != 0 ? 1 : 0), aBroadcastChannels.length);
        // The tile's top and bottom are each inset by aShifting, the same value by which element
        // spans are inset horizontally.
        int rowY = row * aRowHeight + aShifting;
        int rowY2 = rowY + aRowHeight - 2 * aShifting;
        // Counts layouts built in this frame so that flinging can limit them.
        int layoutedBroadcasts = 0;
        while (row < rowLast) {
            BroadcastElement broadcastElements[] = aBroadcastChannels[row];

            BroadcastChannelNG channel;
            // Rows whose elements are not built yet, or that have no channel, are skipped, but the
            // row positions still advance.
            if (broadcastElements == null || (channel = aData.rows[row]) == null) {
                row++;
                rowY += aRowHeight;
                rowY2 += aRowHeight;
                continue;
            }

            for (int broadcastIndex = 0; broadcastIndex < channel.broadcasts.length; broadcastIndex++) {
                BroadcastElement broadcastElement = broadcastElements[broadcastIndex];

                if (aRect.intersects(broadcastElement.in, rowY, broadcastElement.out, rowY2)) {
                    aCanvas.save();
                    aCanvas.translate(broadcastElement.in, rowY);

                    BroadcastNG broadcastNG = channel.broadcasts[broadcastIndex];
                    boolean isRemember = broadcastNG != null && WatchItemManager.has(broadcastNG.id);
                    // True when the stored FLAG_REMEMBERED bit disagrees with the watch list. In
                    // that case the cached title and time are dropped so that buildLayout runs
                    // again with the new colour.
                    boolean rememberChanged = ((broadcastElement.flags & FLAG_REMEMBERED) == 0) == isRemember;
                    if (rememberChanged) {
                        if (broadcastElement.structTitle != null) {
                            broadcastElement.structTitle.clear();
                        }
                        broadcastElement.layoutTime = null;
                    }
                    // Both the broadcast id and the row must match the pressed or focused marker,
                    // because rows of the same channel share the same element objects. Watch-list
                    // broadcasts get a selected variant of the state.
                    int[] titleColor = EMPTY_STATE_SET;
                    if (aPressed.broadcastId == broadcastNG.id && aPressed.channel == row) {
                        if (isRemember) {
                            if (aFocused.broadcastId == broadcastNG.id && aFocused.channel == row) {
                                titleColor = PRESSED_ENABLED_FOCUSED_SELECTED_STATE_SET;
                            } else {
                                titleColor = PRESSED_SELECTED_STATE_SET;
                            }
                        } else {
                            if (aFocused.broadcastId == broadcastNG.id && aFocused.channel == row)
                                titleColor = PRESSED_ENABLED_FOCUSED_STATE_SET;
                            else
                                titleColor = PRESSED_ENABLED_STATE_SET;
                        }
                    } else if (isRemember) {
                        if (aFocused.broadcastId == broadcastNG.id && aFocused.channel == row) {
                            titleColor = FOCUSED_SELECTED_STATE_SET;
                        } else {
                            titleColor = ENABLED_SELECTED_STATE_SET;
                        }
                    } else if (aFocused.broadcastId == broadcastNG.id && aFocused.channel == row) {
                        titleColor = FOCUSED_STATE_SET;
                    }

                    Drawable d2 = aTileMain;
                    // The background is smaller than the tile by the padding, which leaves thin
                    // gaps between neighbouring tiles. It is always drawn white first and then
                    // drawn again in the chosen state, if any.
                    d2.setBounds(0, 0, broadcastElement.out - broadcastElement.in - elementPaddingHorizontal, rowY2 - rowY - elementVerticalSpacing);
                    d2.setState(EMPTY_STATE_SET);
                    d2.draw(aCanvas);

                    if (titleColor != EMPTY_STATE_SET) {
                        d2.setState(titleColor);
                        d2.draw(aCanvas);
                    }

                    // Broadcasts listed in aNeedBuildLayoutBCIds are forced to relayout.
                    if (aNeedBuildLayoutBCIds != null && aNeedBuildLayoutBCIds.contains(broadcastNG.id)) {
                        if (broadcastElement.structTitle != null) {
                            broadcastElement.structTitle.clear();
                        }
                        broadcastElement.layoutTime = null;
                    }

                    // A missing title struct or a negative line count means there is no usable
                    // layout.
                    if (broadcastElement.structTitle == null || broadcastElement.structTitle.getLineCount() < 0) {
                        // While flinging, at most two layouts are built per frame, for counter
                        // values 0 and 1. Further unlaid tiles keep only their background for now,
                        // and the continue skips their text, icons and genre overlay after undoing
                        // the translate.
                        if (!scrolling || layoutedBroadcasts <= 1) {
                            buildLayout(broadcastElement, broadcastNG, titleColor);
                            layoutedBroadcasts++;
                        } else {
                            aCanvas.restore();
                            continue;
                        }
                    }

                    if (broadcastElement.structTitle.getLineCount() > 0) {

                        aCanvas.save();
                        aCanvas.clipRect(0, 0, broadcastElement.out - broadcastElement.in - elementPaddingHorizontal, rowY2 - rowY - elementVerticalSpacing);
                        // The title starts below the time layout plus 2 dp. Subtracting the
                        // ascent, which is negative, moves the origin down to the first baseline.
                        aCanvas.translate(broadcastElement.layoutX, broadcastElement.layoutY +
                                (broadcastElement.layoutTime != null ? broadcastElement.layoutTime.getHeight() : 0) + MetricUtil.dpToPx(2, getContext()) - titlePaint.ascent());
                        broadcastElement.structTitle.drawText(aCanvas, 0, 0, titlePaint.getFontSpacing() * 0.8f, titlePaint);
                        aCanvas.restore();
                    }

                    // A dummy time layout marks a tile too narrow for text, or a placeholder
                    // broadcast. Those tiles get the centred more-icon instead of the time and
                    // icons.
                    if (broadcastElement.layoutTime != aDummyLayout) {
                        aCanvas.save();
                        aCanvas.clipRect(0, 0, broadcastElement.out - broadcastElement.in - elementPaddingHorizontal, rowY2 - rowY - elementVerticalSpacing);
                        aCanvas.translate(broadcastElement.layoutX, broadcastElement.layoutY);
                        broadcastElement.layoutTime.draw(aCanvas);
                        aCanvas.restore();

                        int tileWidth = broadcastElement.out - broadcastElement.in - elementPaddingHorizontal;
                        if (rememberedDrawable != null && isRemember) {
                            // Each icon is drawn only when it fits completely inside the tile
                            // width. Otherwise it is left out rather than clipped.
                            if (broadcastElement.layoutX + firstIconOffset + rememberedDrawable.getIntrinsicWidth() < tileWidth) {
                                aCanvas.save();
                                aCanvas.translate(broadcastElement.layoutX + firstIconOffset, broadcastElement.layoutY + (!tabletApp ? MetricUtil.dpToPx(1, getContext()) : 0));
                                rememberedDrawable.draw(aCanvas);
                                aCanvas.restore();
                            }
                        }

                        if (ratingDrawable != null) {
                            // The lowest three bits of the broadcast flags choose the rating
                            // level, 0 to 7.
                            ratingDrawable.setLevel(broadcastNG.flags & 0x07);
                            // With the remember icon present, the rating moves to the second slot.
                            // Otherwise it takes the first slot, shifted by one density unit.
                            if (isRemember) {
                                if (broadcastElement.layoutX + secondItemOffset + ratingDrawable.getIntrinsicWidth() < tileWidth) {
                                    aCanvas.save();
                                    aCanvas.translate(broadcastElement.layoutX + secondItemOffset, broadcastElement.layoutY + (tabletApp ? 2 : 6));
                                    ratingDrawable.draw(aCanvas);
                                    aCanvas.restore();
                                }
                            } else {
                                if (broadcastElement.layoutX + firstIconOffset + d * 1.0f + ratingDrawable.getIntrinsicWidth() < tileWidth) {
                                    aCanvas.save();
                                    aCanvas.translate(broadcastElement.layoutX + firstIconOffset + d * 1.0f, broadcastElement.layoutY + (tabletApp ? 2 : 6));
                                    ratingDrawable.draw(aCanvas);
                                    aCanvas.restore();
                                }
                            }
                        }

                    } else {
                        // The icon is centred in the whole tile and skipped when the tile is
                        // narrower than the icon.
                        if (broadcastElement.out - broadcastElement.in >= moreDrawable.getIntrinsicWidth()) {
                            moreDrawable.setBounds((broadcastElement.out - broadcastElement.in - moreDrawable.getIntrinsicWidth()) / 2,
                                    (aRowHeight - moreDrawable.getIntrinsicHeight()) / 2,
                                    (broadcastElement.out - broadcastElement.in - moreDrawable.getIntrinsicWidth()) / 2 + moreDrawable.getIntrinsicWidth(),
                                    (aRowHeight - moreDrawable.getIntrinsicHeight()) / 2 + moreDrawable.getIntrinsicHeight());
                            moreDrawable.draw(aCanvas);
                        }
                    }

                    // A tile is dimmed unless it has every genre bit in the mask. Example: mask
                    // 0b0110 with genres 0b0100 gives 0b0100, which differs from the mask, so the
                    // overlay is drawn. A mask of 0 turns the filter off.
                    if (aGenreMask != 0 && (broadcastNG.genres & aGenreMask) != aGenreMask) {
                        // nicht passend -> als zweiten render-Durchgang mit dem Overlay-Status
                        aCanvas.save();

                        Drawable d3 = aTileOverlay;
                        d3.setState(PRESSED_ENABLED_STATE_SET);
                        d3.setBounds(0, 0, broadcastElement.out - broadcastElement.in - elementPaddingHorizontal, rowY2 - rowY - elementVerticalSpacing);
                        aCanvas.clipRect(d3.getBounds());

                        d3.draw(aCanvas);
                        aCanvas.restore();
                    }
                    aCanvas.restore();
                }
            }
            row++;
            rowY += aRowHeight;
            rowY2 += aRowHeight;
        }

        // Hintergrund abdunkeln
        long ts = (long) BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote((int) (System.currentTimeMillis() / 1000L));
        // Milliseconds between the day start and the current time; nothing is darkened before the
        // day begins.
        long now = (ts - aData.day) * 1000L;
        if (now > 0) {
            // Example: a column width of 120 gives 30000 ms per pixel, so 90 minutes is 180 px,
            // and aShiftLeft is added to reach content coordinates. The integer division rounds
            // the milliseconds per pixel down.
            float nowLeft = (float) (now / (3600000L / aColumnWidth)) + aShiftLeft;
            aCanvas.save();
            aCanvas.clipRect(aRect.left, aRect.top, nowLeft, aRect.bottom);
            aCanvas.drawPaint(mPaintOverlay);
            if (mPaintOverlayEnd != null) {
                // The second clip intersects the first. This leaves a strip at least one pixel
                // wide, ending at the current-time position, which is painted with the end paint
                // as a marker line.
                aCanvas.clipRect(nowLeft - Math.max(1.0f, getResources().getDisplayMetrics().density / 2.0f),
                        aRect.top,
                        nowLeft,
                        aRect.bottom);
                aCanvas.drawPaint(mPaintOverlayEnd);
            }
            aCanvas.restore();
        }
    }

    /**
     * Builds and caches the time layout and title for one tile, in tile-local coordinates. Every
     * exit leaves structTitle non-null, so the title drawing in onDraw can follow. An empty title,
     * a tile too narrow for text, a wrapping time string, a failed layout or a placeholder
     * broadcast each leave layoutTime set to aDummyLayout.
     */
    private void buildLayout(BroadcastElement broadcastElement, BroadcastNG broadcastNG, int[] titleColor) {
        String title = broadcastNG.getCleanTitle();
        if (broadcastElement.structTitle != null) {
            broadcastElement.structTitle.clear();
        }
        if (title != null && title.length() > 0) {
            boolean dummyBroadcast = AbstractPhoneKlackActivity.checkBroadcastIsPlaceholder(broadcastNG);
            boolean isRemember = broadcastNG != null && WatchItemManager.has(broadcastNG.id);
            // Records the watch-list state used for this layout, so that onDraw can later spot a
            // change.
            broadcastElement.flags = isRemember ? broadcastElement.flags | FLAG_REMEMBERED : broadcastElement.flags & ~FLAG_REMEMBERED;

            // The text starts after the left padding but never left of leftBound, and is stored
            // relative to the tile. Example: in = 50, padding 4, leftBound 81 gives max(54, 81) -
            // 50 = 31.
            broadcastElement.layoutX = Math.max(broadcastElement.in + aTextPad.left, leftBound) - broadcastElement.in;
            broadcastElement.layoutY = aTextPad.top;

            // Example: out = 300, right padding 4, in = 50, layoutX = 31, gap 1 gives 296 - 81 - 1
            // = 214 px, if rightBound is larger than 296.
            int layoutWidth = Math.min(broadcastElement.out - aTextPad.right, rightBound) - (broadcastElement.in + broadcastElement.layoutX) - elementPaddingHorizontal;
            if (layoutWidth <= 0) {
                if (broadcastElement.structTitle == null) {
                    broadcastElement.structTitle = new TextStruct();
                }
                broadcastElement.layoutTime = aDummyLayout;
                return;
            }

            String sTime = broadcastNG.getNormalizedTimeString();
            int strLen = sTime.length();
            char charArray[] = sTime.toCharArray();
            mTextPaint.getTextBounds(charArray, 0, strLen, textBounds);
            // When the time string is not narrower than the available width, the method falls
            // through to the end. The tile then gets an empty title struct and a dummy time
            // layout.
            if (textBounds.width() < layoutWidth) {
                SpannableStringBuilder text = null;
                Layout time = null;
                try {
                    SpannableStringBuilder timeText = new SpannableStringBuilder(sTime);
                    time = new DynamicLayout(timeText, mTextPaint, layoutWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
                    // A time string that wraps counts as too narrow.
                    if (time.getLineCount() > 1) {
                        broadcastElement.layoutTime = aDummyLayout;
                        if (broadcastElement.structTitle == null) {
                            broadcastElement.structTitle = new TextStruct();
                        }
                        return;
                    }
                    // Platzhalter bekommen keine Zeitangabe
                    if (!dummyBroadcast) {
                        text = timeText;
                    }
                } catch (Throwable tr) {
                    text = null;
                    time = null;
                }

                if (text == null || text.length() == 0) {
                    broadcastElement.layoutTime = aDummyLayout;
                } else {
                    if (isRemember) {
                        // The span is added to the same builder the DynamicLayout wraps, which
                        // updates itself as its text changes. Remembered broadcasts therefore show
                        // the time in the remember colour.
                        text.setSpan(rememberColorSpan, 0, text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    }
                    broadcastElement.layoutTime = time;
                }

                if (broadcastElement.structTitle == null) {
                    broadcastElement.structTitle = new TextStruct();
                }

                broadcastElement.structTitle.update(title, layoutWidth, 2, true, fadeStrength, titlePaint);
                return;
            }
        }
        if (broadcastElement.structTitle == null) {
            broadcastElement.structTitle = new TextStruct();
        }
        broadcastElement.layoutTime = aDummyLayout;
    }

    /**
     * Maps a touch point to a tile. It adds the scroll offsets to get content coordinates, divides
     * y by the row height to get the row, and scans that row for the span that holds x, where in
     * is inclusive and out exclusive. The marker is filled only when the data row also has a
     * broadcast at that index.
     */
    @Override
    protected boolean lookupElement(PointF aXY, BroadcastMarker aMarker) {
        int x = (int) aXY.x + getScrollX();
        int y = ((int) aXY.y + getScrollY()) / aRowHeight;
        if (y < 0 || aBroadcastChannels.length <= y) {
            return false;
        }
        BroadcastElement broadcastElements[] = aBroadcastChannels[y];
        int broadcasts = broadcastElements != null ? broadcastElements.length : 0;
        for (int i = 0; i < broadcasts; i++) {
            BroadcastElement broadcastElement = broadcastElements[i];
            if (broadcastElement.in <= x && broadcastElement.out > x) {
                // Block erwischt
                if (aData.rowCount > y && aData.rows != null) {
                    // Zeilen-Info und Datenbestand vorhanden
                    BroadcastChannelNG channel = aData.rows[y];
                    if (channel != null && channel.broadcasts.length > i) {
                        aMarker.channel = y;
                        aMarker.broadcast = i;
                        aMarker.broadcastId = channel.broadcasts[i].id;
                        return true;
                    }
                }
                // A hit on a tile without matching data ends the search with false rather than
                // going on to later tiles.
                return false;
            }
        }
        return false;
    }

    /**
     * Invalidates only the tile's full row-height band, and only when it overlaps aRect. aRect
     * holds whatever rectangle onDraw, scrollToElement or hasSurfaceLoadingElements stored last.
     */
    @Override
    protected void invalidate(BroadcastMarker aMarker) {
        if (aMarker.fits(this, aBroadcastChannels)) {
            BroadcastElement broadcastElement = aBroadcastChannels[aMarker.channel][aMarker.broadcast];
            if (broadcastElement == null) {
                return;
            }
            if (aRect.left < broadcastElement.out && aRect.right > broadcastElement.in && aRect.bottom > aRowHeight * aMarker.channel && aRect.top < aRowHeight * (aMarker.channel + 1)) {
                invalidate(/* left */broadcastElement.in, /* top */aRowHeight * aMarker.channel, //
                        /* right */broadcastElement.out, /* bottom */aRowHeight * (aMarker.channel + 1));
            }
        }
    }

    @Override
    protected void scrollToElement(BroadcastMarker aMarker) {
        if (aMarker.fits(this, aBroadcastChannels)) {
            // The visible area in content coordinates, leaving out the aShiftLeft strip at the
            // left.
            aRect.left = getScrollX() + aShiftLeft;
            aRect.top = getScrollY();
            aRect.right = getWidth() + aRect.left - aShiftLeft;
            aRect.bottom = getHeight() + aRect.top;

            BroadcastElement broadcastElement = aBroadcastChannels[aMarker.channel][aMarker.broadcast];

            int willShowTop = aRowHeight * aMarker.channel;
            int willShowBottom = willShowTop + aRowHeight;
            if (!aRect.contains( /* left */broadcastElement.in, /* top */willShowTop, //
                    /* right */broadcastElement.out, /* bottom */willShowBottom)) {
                // Horizontal rules: a tile wider than the view is aligned to its start, a tile cut
                // off on the right is aligned to its end, and a tile cut off on the left is
                // aligned to its start.
                if (aRect.width() < broadcastElement.out - broadcastElement.in) {
                    aRect.offsetTo(broadcastElement.in, aRect.top);
                } else if (aRect.right < broadcastElement.out) {
                    aRect.offsetTo(broadcastElement.out - aRect.width(), aRect.top);
                } else if (aRect.left > broadcastElement.in) {
                    aRect.offsetTo(broadcastElement.in, aRect.top);
                }
                // Vertically, the target row is brought to the top or the bottom edge, whichever
                // side it was cut off on.
                if (aRect.top > willShowTop) {
                    aRect.offsetTo(aRect.left, willShowTop);
                } else if (aRect.bottom < willShowBottom) {
                    aRect.offsetTo(aRect.left, willShowBottom - aRect.height());
                }
                // The left edge is clamped between aShiftLeft and the maximum scroll plus
                // aShiftLeft. The top is not clamped here.
                aRect.left = Math.min(getScrollMaxX() + aShiftLeft, Math.max(aRect.left, aShiftLeft));

                buddyJumpScrollTo(aRect.left - aShiftLeft, aRect.top);
            }
        }
    }

    /**
     * Errechnet die nächste Aktualisierungszeit für die View.
     * 
     * @return -1 für "kein automatisches Refresh" oder die Millisekunden bis zum nächsten Aktualisierungsstart.
     */
    @Override
    protected long calculateNextRefresh() {
        long next = -1L;
        if (aData != null) {
            int ms = getScrollX();
            // The scroll offset is converted to milliseconds as whole hours plus the fraction of
            // an hour. Example: with a column width of 120 and scrollX 300, this gives 2 h + 0.5 h
            // = 9,000,000 ms after the day start.
            long start = aData.day * 1000L + (long) ((ms / aColumnWidth) * 3600000) + (long) (((float) (ms % aColumnWidth) / aColumnWidth) * 3600000);
            ms = getWidth();
            long end = start + (long) ((ms / aColumnWidth) * 3600000) + (long) (((float) (ms % aColumnWidth) / aColumnWidth) * 3600000);
            long now = ((long) BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote((int) (System.currentTimeMillis() / 1000L))) * 1000L;
            // While the current time is visible, the refresh interval is the time one pixel
            // represents. If the visible window lies after the current time, the next refresh is
            // when the current time reaches its start; a window in the past needs none.
            if (start <= now && now < end) {
                // Wir sind mitten drin ....
                next = 3600000L / aColumnWidth;
            } else if (start > now) {
                // Beginn noch nicht erreicht ...
                next = start - now;
            }
        }
        return next;
    }

    @Override
    public void onBroadcastDataUpdate(BroadcastDataNG aDataSet) {
        // After the superclass has handled the update, element spans are built only for rows that
        // have none yet, and only when this dataset is the one shown and the grid has been
        // allocated.
        super.onBroadcastDataUpdate(aDataSet);
        if (aData == aDataSet && aBroadcastChannels != EMPTY_CHANNELS) {
            for (int y = 0; y < aDataSet.rowCount; y++) {
                if (aBroadcastChannels[y] != null) {
                    continue;
                }

                int channelId;
                BroadcastChannelNG channel = aDataSet.rows[y];
                if (channel == null) {
                    continue;
                }

                if (channel.broadcasts.length > 0) {
                    BroadcastElement newLine[] = new BroadcastElement[channel.broadcasts.length];
                    for (int i = 0; i < newLine.length; i++) {
                        BroadcastNG broadcast = channel.broadcasts[i];
                        BroadcastElement newParent = new BroadcastElement();
                        // Times are seconds since the day start, divided down to minutes and
                        // turned into pixels by _duration_width. Both edges are shifted by
                        // aShiftLeft, and each is pulled inward by aShifting.
                        newParent.in = _duration_width((broadcast.time - aData.day) / 60) + aShiftLeft + aShifting;
                        newParent.out = _duration_width((broadcast.timeEnd - aData.day) / 60) + aShiftLeft - aShifting;
                        newLine[i] = newParent;
                    }
                    aBroadcastChannels[y] = newLine;
                } else {
                    aBroadcastChannels[y] = EMPTY;
                }

                // Zeilen desselben Senders teilen sich die Elemente
                channelId = channel.channelId;
                // Later rows that receive this array are non-null when the outer loop reaches
                // them, so the check at its top skips them.
                for (int i = y + 1; i < aDataSet.rowCount; i++) {
                    if (aDataSet.rowChannelIds[i] == channelId) {
                        aBroadcastChannels[i] = aBroadcastChannels[y];
                    }
                }
            }
            // postInvalidate is used rather than invalidate, so a redraw is requested whatever
            // thread delivers the update.
            postInvalidate();
        }

    }

    protected @Override void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Both bounds depend on the width and aShiftLeft, so they are recomputed on every size
        // change, and buildLayout uses them for every later layout.
        rightBound = getScrollMaxX() + getWidth() + Math.round(getResources().getDisplayMetrics().density);
        leftBound = Math.round(getResources().getDisplayMetrics().density) + aShiftLeft;
    }

    @Override
    public void setData(BroadcastDataNG aData) {
        // The old dataset is unhooked before the switch, so only the current data reports its load
        // direction to this view. Setting the same dataset again does nothing.
        if (this.aData != aData) {
            if (this.aData != null) {
                this.aData.setLoadDirectionAdapter(null);
            }
            super.setData(aData);
            if (aData != null) {
                aData.setLoadDirectionAdapter(this);
            }
        }
    }

    @Override
    public int calulateLoadDirection(BroadcastDataNG aData) {
        if (this.aData == aData) {
            int scrollY = getScrollY();
            // Index of the top visible row. Example: scrollY 300 with 58 px rows gives row 5.
            scrollY /= aRowHeight;

            // Clearing the sign bit keeps the result non-negative.
            return scrollY & 0x7FFFFFFF;
        }
        return 0;
    }

    @Override
    public boolean hasSurfaceLoadingElements() {
        if (aData != null) {
            // Fills the shared aRect with the visible area in content coordinates. The row range
            // is then found as in onDraw, rounding the last row up and capping it at the channel
            // count.
            aRect.set(getScrollX(), getScrollY(), 0, 0);
            aRect.right = aRect.left + getWidth();
            aRect.bottom = aRect.top + getHeight();
            int row = Math.max(0, aRect.top / aRowHeight);
            final int rowLast = Math.min(aRect.bottom / aRowHeight + (aRect.bottom % aRowHeight != 0 ? 1 : 0), aBroadcastChannels.length);

            while (row < rowLast) {
                if (aBroadcastChannels[row] == null) {
                    return true;
                }
                row++;
            }
        }
        return false;
    }

    @Override
    protected BroadcastElement[] empty() {
        return EMPTY;
    }

    @Override
    protected BroadcastElement[][] emptyMulti() {
        return EMPTY_CHANNELS;
    }

    @Override
    protected BroadcastElement[] create(int size) {
        return new BroadcastElement[size];
    }

    @Override
    protected BroadcastElement[][] createMulti(int size) {
        return new BroadcastElement[size][];
    }

    /**
     * Cached per-tile state. in and out are the tile's horizontal pixel span in content
     * coordinates. layoutX and layoutY are the text origin inside the tile. flags holds
     * FLAG_REMEMBERED. structTitle and layoutTime are the cached title and time, rebuilt by
     * buildLayout. One instance can be shared by several rows of the same channel.
     */
    static class BroadcastElement extends AbstractBroadcastElement {
        Drawable drawable;
        int flags;
        TextStruct structTitle;
        Layout layoutTime;
        int layoutX, layoutY;

        int in, out;
    }

}
