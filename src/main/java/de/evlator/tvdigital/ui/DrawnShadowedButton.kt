/*
 * Draws a fixed-height button as two layers: a shadow drawable picked by the enabled and pressed
 * state, stretched around the button rectangle, then a white face inset by a border. The init
 * block converts the dp sizes to pixels once. onMeasure requests a height from those sizes, and
 * onDraw places both layers inside the view's padding plus an extra vertical margin. A change in
 * drawable state triggers a redraw, so pressing the button swaps the shadow.
 */
package de.evlator.tvdigital.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.content.res.AppCompatResources
import de.lorvanix.tvdigital.R
import kotlin.math.max
import kotlin.math.min

class DrawnShadowedButton @JvmOverloads constructor(
    ctx: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : View(ctx, attrs, defStyleAttr, defStyleRes) {

    /**
     * Receives each drawable's padding in onDraw and is reused across draws.
     */
    private val tmpRect = Rect()

    private val buttonHeight: Int
    private val borderSize: Int

    private val shadowDrawablePressed: Drawable?
    private val shadowDrawableDefault: Drawable?
    private val verticalPadding: Int

    init {
        val density = resources.displayMetrics.density

        buttonHeight = (42 * density).toInt()
        // At density 1 this gives 1, at density 2 it truncates 1.5 to 1, and at density 3 it gives
        // 2.
        borderSize = max(1f, 0.75f * density).toInt()
        shadowDrawablePressed =
            AppCompatResources.getDrawable(context, R.drawable.kamel_new_high_contrast)
        shadowDrawableDefault = AppCompatResources.getDrawable(context, R.drawable.versuch_01)
        verticalPadding = (VERTICAL_PADDING_EXTRA * density).toInt()
    }

    /**
     * At density 2 with no view padding, the preferred height is 84 + 2 × 10 = 104 px.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
            getDefaultSize(width, widthMeasureSpec),
            getDefaultSize(paddingTop + paddingBottom + buttonHeight + verticalPadding * 2, heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        val paddingLeft = paddingLeft
        val paddingRight = paddingRight
        val paddingTop = paddingTop


        val drawableState = drawableState

        // The pressed shadow needs both states, so a disabled view that is pressed still draws the
        // default shadow.
        if (drawableState.contains(android.R.attr.state_enabled) && drawableState.contains(android.R.attr.state_pressed)) {
            shadowDrawablePressed?.also {
                it.getPadding(tmpRect)

                // The drawable's padding pushes its bounds outward, so its content area lines up
                // with the button rectangle.
                it.bounds = Rect(
                    paddingLeft - tmpRect.left,
                    verticalPadding + paddingTop - tmpRect.top,
                    width - paddingRight + tmpRect.right,
                    verticalPadding + paddingTop + buttonHeight + tmpRect.bottom
                )

                // Fade the shadow in proportion to how much it is stretched.
                val heightPercentage = it.bounds.height().toFloat() / it.intrinsicHeight.toFloat()
                // For example, a bounds height of 50 over an intrinsic height of 100 gives an
                // alpha of 127, and any ratio of 1 or more caps at 255.
                val saturation = 255 * heightPercentage

                it.alpha = min(255, saturation.toInt())
                it.draw(canvas)
            }
        } else {
            shadowDrawableDefault?.also {
                it.getPadding(tmpRect)

                it.bounds = Rect(
                    paddingLeft - tmpRect.left, verticalPadding + paddingTop - tmpRect.top,
                    width - paddingRight + tmpRect.right, verticalPadding + paddingTop + buttonHeight + tmpRect.bottom
                )


                val heightPercentage = it.bounds.height().toFloat() / it.intrinsicHeight.toFloat()
                val saturation = 255 * heightPercentage

                it.alpha = min(255, saturation.toInt())
                it.draw(canvas)
              }

        }

        // Fill the button face inside the border with white.
        canvas.save()
        // Inset by borderSize on every side, so a ring of the shadow drawable stays visible as the
        // border.
        canvas.clipRect(
            paddingLeft + borderSize, verticalPadding + paddingTop + borderSize,
            width - paddingRight - borderSize, verticalPadding + paddingTop + buttonHeight - borderSize
        )
        canvas.drawColor(Color.WHITE)
        // Undoes the clip, so later drawing on this canvas is not confined to the face.
        canvas.restore()
    }

    override fun drawableStateChanged() {
        super.drawableStateChanged()

        // Makes onDraw run again and pick the shadow for the new state.
        invalidate()
    }

    companion object {
        private const val VERTICAL_PADDING_EXTRA = 5 // dp.
    }
}
