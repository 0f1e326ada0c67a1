/*
 * Draws a square view with a faded full circle and a solid arc over it for progress, taking stroke
 * width, progress, max, style and color from XML attributes at construction. onMeasure sets the
 * oval bounds, and onDraw sweeps 360 * progress / max degrees from the top. Setting progress or
 * calling setColor redraws the view.
 */
package com.melbedex.notes.util

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.melbedex.notes.R
import kotlin.math.round

/** A custom circular progress bar */
class CircularProgressBar(context: Context, attrs: AttributeSet) : View(context, attrs) {
    private var strokeWidth = 8f
    private var startAngle = -90f
    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bounds = RectF()
    var progress = 0f
        set(value) {
            field = value
            invalidate()
        }
    /**
     * Progress is measured against max: progress 25 with max 100 sweeps 90 degrees.
     */
    var max: Int = 0
    private var style: Int = 0
    private var color: Int = Color.DKGRAY

    /**
     * Attributes missing from the XML keep the field defaults passed as fallbacks; the paints are
     * set up after this block, so they use the stroke width and color read here.
     */
    init {
        val typedArray =
                context.theme.obtainStyledAttributes(
                        attrs,
                        R.styleable.CircularProgressBar,
                        0,
                        0)

        try {
            strokeWidth =
                    typedArray.getDimension(
                            R.styleable.CircularProgressBar_cpb_strokeWidth,
                            strokeWidth)
            progress =
                    typedArray.getFloat(
                            R.styleable.CircularProgressBar_cpb_progress, progress)
            max = typedArray.getInt(R.styleable.CircularProgressBar_cpb_max, max)
            style = typedArray.getInt(R.styleable.CircularProgressBar_cpb_style, style)
            color = typedArray.getInt(R.styleable.CircularProgressBar_cpb_color, color)
        } finally {
            // Recycling in finally releases the TypedArray even if reading an attribute throws.
            typedArray.recycle()
        }

        // Paint config
        // Create a background for the progress bar with a faded color
        backgroundPaint.color = withAlpha(color, 0.3f)
        backgroundPaint.style = Paint.Style.STROKE
        backgroundPaint.strokeWidth = strokeWidth

        // Progress paint
        progressPaint.color = color
        progressPaint.style = Paint.Style.STROKE
        progressPaint.strokeWidth = strokeWidth
    }

    /**
     * The paints only take their colors from color in init and here, so both are updated before
     * the redraw.
     */
    fun setColor(color: Int) {
        this.color = color
        backgroundPaint.color = withAlpha(color, 0.3f)
        progressPaint.color = color
        invalidate()
    }

    private fun withAlpha(baseColor: Int, alpha: Float): Int {
        // Scales the existing alpha rather than replacing it: an opaque color (255) with 0.3 gives
        // round(76.5), which is 76 because ties round to even.
        val newAlpha = round(Color.alpha(baseColor) * alpha).toInt()
        val red = Color.red(baseColor)
        val green = Color.green(baseColor)
        val blue = Color.blue(baseColor)
        return Color.argb(newAlpha, red, green, blue)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Draw the background behind the progress bar
        canvas.drawOval(bounds, backgroundPaint)

        // Draw progress
        // A negative startAngle makes the arc begin at the top
        val sweepAngle = 360f * progress / max
        canvas.drawArc(bounds, startAngle, sweepAngle, false, progressPaint)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Set the size of the circular progress bar
        val measuredWidth = View.getDefaultSize(suggestedMinimumWidth, widthMeasureSpec)
        val measuredHeight = View.getDefaultSize(suggestedMinimumHeight, heightMeasureSpec)
        val minSize = Math.min(measuredWidth, measuredHeight)
        setMeasuredDimension(minSize, minSize)

        // Set the bounds of the oval
        val padding = 0f
        // The stroke is centred on the oval's edge, so insetting by half its width keeps it inside
        // the view: a 100 px view with stroke 8 gets bounds 4 to 96.
        bounds.set(
                padding + strokeWidth / 2,
                padding + strokeWidth / 2,
                minSize.toFloat() - padding - strokeWidth / 2,
                minSize.toFloat() - padding - strokeWidth / 2)
    }
}
