/*
 * A text view that stops drawing at the last line that fits completely when its text is taller
 * than the measured space, and paints a bold read-more label with an arrow image at the right end
 * of that line. Measuring, layout and setText recompute that line. onDraw clips the text, can fill
 * a solid or fading background behind the label, and draws the label's prebuilt layout on that
 * line's baseline. While the view is attached, its text size can follow a global scale pushed by
 * GlobalTextScaleService, and its visibility can be copied to another view found by id through its
 * ancestors.
 */
package de.evlator.gong.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import androidx.core.view.ViewCompat;
import androidx.appcompat.widget.AppCompatTextView;
import android.text.BoringLayout;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewParent;
import android.widget.TextView;

import de.evlator.gong.base.R;
import de.evlator.text.style.TypefaceSpan;
import de.evlator.ui.GlobalTextScaleService;
import de.evlator.ui.util.TypefaceCache;
import de.evlator.ui.util.ViewUtil;

public class DetailHighlightTextView extends AppCompatTextView
        implements GlobalTextScaleService.IGlobalTextScaleObserver {

    /**
     * Resource id of the view that takes over this view's visibility, or -1 when none is set.
     */
    private int aRelayVisibilityTarget;
    /**
     * Index of the last fully visible line when the text is cut, or -1 when nothing is cut.
     */
    private int aClipTextLine;
    /**
     * Color painted behind the label. 0 means no background, and any color read with zero alpha is
     * stored as 0.
     */
    private int aTrimTextBackgroundColor;
    /**
     * Width in pixels of the fade from transparent to the background color left of the label. When
     * it is not positive, the background is a solid block.
     */
    private int aTrimTextFadeStrength;
    private float aGlobalTextScale;
    /**
     * Unscaled text size in pixels. The size shown is this value times aGlobalTextScale.
     */
    private float aTextSizeCached;
    private boolean aGlobalTextScaleAware;
    private Typeface aTrimTextTypeface;
    private String aTrimText;
    private ColorStateList aTrimTextColor;
    /**
     * Label layout built once in the constructor. Its width decides where the label and its
     * background start, measured from the right edge.
     */
    private final StaticLayout trimLayout;
    /**
     * Gradient cached between draws. It is set to null when the fade width changes or the view is
     * detached, so the next draw builds it again.
     */
    private Shader aTrimTextFadeShader;

    public DetailHighlightTextView(final Context oContext) {
        this(oContext, null);
    }

    public DetailHighlightTextView(final Context oContext, final AttributeSet oAttributes) {
        this(oContext, oAttributes, android.R.attr.textViewStyle);
    }

    @SuppressWarnings("deprecation")
    @TargetApi(21)
    public DetailHighlightTextView(final Context oContext, final AttributeSet oAttributes, final int nDefStyle) {
        super(oContext, oAttributes, nDefStyle);

        aClipTextLine = aRelayVisibilityTarget = -1;

        final TypedArray oStyledAttributes =
                oContext.getTheme().obtainStyledAttributes(oAttributes, R.styleable.DetailHighlightTextView, nDefStyle,
                        0);
        final int nCount = oStyledAttributes.getIndexCount();
        String aCustomFont = null,
                aTrimCustomFont = null;
        int nTrimTextStyle = 0, nTextStyle = 0;
        boolean bLoadTrimFont = false;

        // Only attributes present in the set or style are visited, so unset fields keep their
        // defaults.
        for (int i = 0; i < nCount; ++i) {
            final int nAttr = oStyledAttributes.getIndex(i);

            if (nAttr == R.styleable.DetailHighlightTextView_android_textStyle) {
                nTextStyle = oStyledAttributes.getInt(nAttr, 0);
            } else if (nAttr == R.styleable.DetailHighlightTextView_customFont) {
                aCustomFont = oStyledAttributes.getString(nAttr);
            } else if (nAttr == R.styleable.DetailHighlightTextView_globalTextScaleAware) {
                aGlobalTextScaleAware = oStyledAttributes.getBoolean(nAttr, false);
            } else if (nAttr == R.styleable.DetailHighlightTextView_relayVisibilityTo) {
                aRelayVisibilityTarget = oStyledAttributes.getResourceId(nAttr, -1);
            } else if (nAttr == R.styleable.DetailHighlightTextView_trimCustomFont) {
                aTrimCustomFont = oStyledAttributes.getString(nAttr);
                bLoadTrimFont = true;
            } else if (nAttr == R.styleable.DetailHighlightTextView_trimTextColor) {
                aTrimTextColor = oStyledAttributes.getColorStateList(nAttr);
            } else if (nAttr == R.styleable.DetailHighlightTextView_trimTextBackgroundColor) {
                aTrimTextBackgroundColor = oStyledAttributes.getColor(nAttr, 0);

                // vollständig transparente Farbe bedeutet: kein Hintergrund
                if ((aTrimTextBackgroundColor & (~0x00FFFFFF)) == 0) {
                    // Masking keeps only the alpha byte. For example 0x00FF0000 has alpha 0 and
                    // becomes 0, while 0x80FF0000 is kept.
                    aTrimTextBackgroundColor = 0;
                }
            }
        }

        oStyledAttributes.recycle();

        // If the asset lookup returns null, the typeface left by the super constructor stays in
        // use.
        if (aCustomFont != null && aCustomFont.length() > 0) {
            final Typeface oFont =
                    TypefaceCache.getAssetTypeface(oContext, aCustomFont,
                            nTextStyle);

            if (oFont != null) {
                setTypeface(oFont);
            }
        }

        // lade Schriftart-Face für Weiterlesen-Text
        if (bLoadTrimFont) {
            // If a trim font is named, it is loaded from assets. Otherwise the view's own typeface
            // is used in the trim style. If the lookup returns null, the view's typeface is used.
            final Typeface oTrimFont;

            if (aTrimCustomFont != null && aTrimCustomFont.length() > 0) {
                oTrimFont = TypefaceCache.getAssetTypeface(oContext,
                        aTrimCustomFont, nTrimTextStyle);
            } else {
                oTrimFont = TypefaceCache.getAssetTypeface(oContext, getTypeface(),
                        nTrimTextStyle);
            }

            if (oTrimFont == null) {
                // hoffentlich tut's die aktuelle Schriftart
                aTrimTextTypeface = getTypeface();
            } else {
                aTrimTextTypeface = oTrimFont;
            }

        } else {
            // Without the trim font attribute, the label uses the view typeface as it stands after
            // the custom font step.
            aTrimTextTypeface = getTypeface();
        }

        // The label is a no-break space, an ellipsis, a no-break space, the word and two trailing
        // no-break spaces. The image span draws the arrow in place of the last character.
        SpannableStringBuilder oStringBuilder = new SpannableStringBuilder("\u00A0\u2026\u00A0weiterlesen\u00A0\u00A0");

        // Pfeil als Bild am Ende, Text in fetter Schrift
        oStringBuilder.setSpan(new ImageSpan(getContext(), R.drawable.arrow_normal_white_small, ImageSpan.ALIGN_BASELINE),
                oStringBuilder.length() - 1, oStringBuilder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        // Bold runs from index 1 up to the last two characters, so the leading space, the trailing
        // space and the arrow stay outside it.
        oStringBuilder.setSpan(new TypefaceSpan(TypefaceCache.getAssetTypeface(getContext(), aTrimTextTypeface,
                Typeface.BOLD)), 1, oStringBuilder.length() - 2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        // A copy of the paint, so changes to the label's color and shader do not touch the view's
        // text paint. It stays white unless trimTextColor is set.
        TextPaint oPaint = new TextPaint(getPaint());
        oPaint.setTypeface(aTrimTextTypeface);
        oPaint.setColor(Color.WHITE);

        // The width is the label's desired width plus the right padding. Because the label is
        // placed flush with the view's right edge, the text ends one padding width before that
        // edge.
        trimLayout = new StaticLayout(oStringBuilder, oPaint,
                (int) (BoringLayout.getDesiredWidth(oStringBuilder, oPaint) + getPaddingRight()),
                Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

        ViewUtil.parseAttributes(this, oAttributes, nDefStyle);

        // A scale-aware view takes its current size as the unscaled base and applies it through
        // the scale. The service's scale is read on attach. Otherwise the fade is a fixed 20
        // density-independent pixels, for example 40 px at density 2.
        if (aGlobalTextScaleAware) {
            aTextSizeCached = getTextSize();
            updateGlobalScaledTextSize();
        } else {
            aTrimTextFadeStrength =
                    (int) (20f * getResources().getDisplayMetrics().density);
        }
    }

    public boolean isGlobalTextScaleAware() {
        return aGlobalTextScaleAware;
    }

    /**
     * Turning the scale on takes the current size as the base. If the view is attached, it
     * registers and applies the service scale at once; if not, onAttachedToWindow does this.
     * Turning it off resets the scale to 1 and applies the base again, so 30 px shown as 45 px at
     * scale 1.5 returns to 30 px. The observer is unregistered only when attached, which matches
     * where it was registered.
     */
    public void setGlobalTextScaleAware(boolean bGlobalTextScaleAware) {
        if (aGlobalTextScaleAware != bGlobalTextScaleAware) {
            aGlobalTextScaleAware = bGlobalTextScaleAware;

            if (bGlobalTextScaleAware) {
                aTextSizeCached = getTextSize();

                if (ViewCompat.isAttachedToWindow(this)) {
                    GlobalTextScaleService.registerObserver(this);
                    aGlobalTextScale =
                            GlobalTextScaleService.getTextScale(getContext());

                    updateGlobalScaledTextSize();
                }
            } else {
                aGlobalTextScale = 1f;

                if (ViewCompat.isAttachedToWindow(this)) {
                    GlobalTextScaleService.unregisterObserver(this);
                }

                updateGlobalScaledTextSize();
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        // Registering and reading the scale here picks up changes made while the view was
        // detached. Copying the visibility here reaches the target once the view has a parent.
        super.onAttachedToWindow();

        if (aGlobalTextScaleAware) {
            GlobalTextScaleService.registerObserver(this);
            aGlobalTextScale = GlobalTextScaleService.getTextScale(getContext());

            updateGlobalScaledTextSize();
        }

        relayVisibility();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (aGlobalTextScaleAware) {
            GlobalTextScaleService.unregisterObserver(this);
        }

        // Dropping the shader means it is rebuilt from the current colors and width after the next
        // attach.
        aTrimTextFadeShader = null;
    }

    @Override
    public void onGlobalTextScaleChanged(float fTextScale) {
        aGlobalTextScale = fTextScale;

        if (aGlobalTextScaleAware) {
            updateGlobalScaledTextSize();
        }
    }

    @Override
    public void setTextSize(int nUnit, float fSize) {
        Resources oResources;

        // Any unit is turned into pixels and stored as the base before scaling. For example, 10
        // dip at density 2 becomes a 20 px base, and at scale 1.5 the view gets 30 px. Without
        // scaling, the call passes through unchanged.
        if (aGlobalTextScaleAware) {
            Context oContext = getContext();

            if (oContext == null) {
                oResources = Resources.getSystem();
            } else {
                oResources = oContext.getResources();
            }

            fSize = TypedValue.applyDimension(nUnit, fSize,
                    oResources.getDisplayMetrics());

            aTextSizeCached = fSize;
            fSize *= aGlobalTextScale;
            nUnit = TypedValue.COMPLEX_UNIT_PX;
        }

        super.setTextSize(nUnit, fSize);
    }

    /**
     * The fade width is 20 times the scale times the density, for example 60 px at scale 1.5 and
     * density 2. This method calls super.setTextSize directly, so the scaled size is not stored as
     * a new base by the override.
     */
    private void updateGlobalScaledTextSize() {
        final int nOldTrimTextFadeStrength = aTrimTextFadeStrength;

        aTrimTextFadeStrength =
                (int) (20f * aGlobalTextScale * getResources().getDisplayMetrics().density);

        if (nOldTrimTextFadeStrength != aTrimTextFadeStrength) {
            aTrimTextFadeShader = null;
        }

        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, aTextSizeCached
                * aGlobalTextScale);
    }

    @Override
    public void setVisibility(int nVisibility) {
        super.setVisibility(nVisibility);

        relayVisibility();
    }

    /**
     * Walks up from the direct parent. It searches each View ancestor's subtree for the id, and
     * the first match takes this view's current visibility, which ends the walk. A parent that is
     * not a View is skipped, but the walk goes on from it. Nothing changes when no id is set or no
     * match is found.
     */
    private void relayVisibility() {
        if (aRelayVisibilityTarget != -1) {
            ViewParent oView = getParent();

            while (oView != null) {
                if (oView instanceof View) {
                    final View oRelayVisibilityTarget =
                            ((View) oView).findViewById(aRelayVisibilityTarget);

                    if (oRelayVisibilityTarget != null) {
                        oRelayVisibilityTarget.setVisibility(getVisibility());
                        break;
                    }
                }

                oView = oView.getParent();
            }
        }
    }

    @Override
    protected void onMeasure(int nWidthMeasureSpec, int nHeightMeasureSpec) {
        super.onMeasure(nWidthMeasureSpec, nHeightMeasureSpec);

        // The cut line depends on the measured height and the text layout, so it is recomputed
        // after measuring and again after layout.
        updateClip();
    }

    @Override
    protected void onLayout(boolean bChanged, int nLeft, int nTop,
                            int nRight, int nBottom) {
        super.onLayout(bChanged, nLeft, nTop, nRight, nBottom);

        updateClip();
    }

    private void updateClip() {
        aClipTextLine = -1;

        final Layout oLayout = getLayout();

        if (oLayout != null) {
            final int nMaxHeight =
                    getMeasuredHeight() - getPaddingTop() - getPaddingBottom();

            if (oLayout.getHeight() > nMaxHeight) {
                // letzte Zeile suchen, die noch vollständig sichtbar ist
                for (int i = oLayout.getLineCount() - 1; i >= 0; --i) {
                    if (oLayout.getLineBottom(i) <= nMaxHeight) {
                        aClipTextLine = i;
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void setText(CharSequence oText, TextView.BufferType oBufferType) {
        super.setText(oText, oBufferType);

        // New text changes the layout. While getLayout is still null, the value is reset to -1.
        updateClip();
    }

    @SuppressLint("WrongCall")
    @Override
    protected void onDraw(final Canvas oCanvas) {
        final Layout oLayout = getLayout();

        // The outer save is matched by the restore at the end of this branch. That undoes the clip
        // and the label translation before onDraw returns.
        if (aClipTextLine >= 0 && oLayout != null) {
            oCanvas.save(Canvas.CLIP_SAVE_FLAG | Canvas.MATRIX_SAVE_FLAG);
            // The clip ends at the bottom of the cut line plus the top padding, which hides any
            // partly visible lines below it.
            oCanvas.clipRect(0, 0, getWidth(),
                    oLayout.getLineBottom(aClipTextLine) + getPaddingTop());

            super.onDraw(oCanvas);

            // The background covers the area from the top of the cut line to the bottom of the
            // view, beginning at the label's left edge. When there is a fade, it begins further
            // left by the fade width.
            if (aTrimTextBackgroundColor != 0) {
                if (aTrimTextFadeStrength > 0) {
                    final TextPaint oPaint = trimLayout.getPaint();

                    if (aTrimTextFadeShader == null) {
                        // The gradient goes from the background color at zero alpha at x 0 to full
                        // color at the fade width. CLAMP keeps full color beyond that point, so
                        // drawPaint fills the fade and then a solid area under the label.
                        aTrimTextFadeShader =
                                new LinearGradient(0f, 0f, aTrimTextFadeStrength,
                                        0f, aTrimTextBackgroundColor & 0x00ffffff,
                                        aTrimTextBackgroundColor,
                                        Shader.TileMode.CLAMP);
                    }

                    // The shader is set on the label paint only for this fill and then restored,
                    // so the label text is not drawn with the gradient.
                    final Shader oSaveShader = oPaint.getShader();

                    oPaint.setShader(aTrimTextFadeShader);
                    oCanvas.save(Canvas.CLIP_SAVE_FLAG
                            | Canvas.MATRIX_SAVE_FLAG);
                    oCanvas.clipRect(getWidth() - trimLayout.getWidth()
                                    - aTrimTextFadeStrength,
                            oLayout.getLineTop(aClipTextLine) + getPaddingTop(),
                            getWidth(), getHeight());
                    oCanvas.translate(getWidth() - trimLayout.getWidth()
                            - aTrimTextFadeStrength, 0f);
                    oCanvas.drawPaint(oPaint);
                    oCanvas.restore();
                    oPaint.setShader(oSaveShader);
                } else {
                    oCanvas.save(Canvas.CLIP_SAVE_FLAG);
                    oCanvas.clipRect(getWidth() - trimLayout.getWidth(),
                            oLayout.getLineTop(aClipTextLine) + getPaddingTop(),
                            getWidth(), getHeight());
                    oCanvas.drawColor(aTrimTextBackgroundColor);
                    oCanvas.restore();
                }
            }

            // Places the label's left edge at the view width minus the label width, and its first
            // baseline on the cut line's baseline, offset by the top padding.
            oCanvas.translate(
                    getWidth() - trimLayout.getWidth(),
                    oLayout.getLineBaseline(aClipTextLine)
                            - trimLayout.getLineBaseline(0) + getPaddingTop());

            // The color follows the current drawable state, for example pressed, and falls back to
            // the default color. Without trimTextColor the label stays white.
            if (aTrimTextColor != null) {
                trimLayout.getPaint().setColor(aTrimTextColor.getColorForState(getDrawableState(),
                        aTrimTextColor.getDefaultColor()));
            }

            trimLayout.draw(oCanvas);

            oCanvas.restore();
        } else {
            super.onDraw(oCanvas);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // The label color is applied by hand in onDraw, so a state change schedules a redraw to
        // show the color for the new state.
        ViewCompat.postInvalidateOnAnimation(this);
    }

    @Override
    public void setPressed(boolean bPressed) {
        // Only passes the call on to the superclass.
        super.setPressed(bPressed);
    }
}
