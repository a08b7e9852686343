/*
 * Renders the view given to setBlurredView into a small reused bitmap and stretches it over its
 * own canvas, so the blur comes from bilinear upscaling rather than a blur filter. It draws
 * nothing until a view with a nonzero size is set, and it redraws only when invalidated.
 */
package com.jalvavex.indelight2.ui.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * Draws a blurred copy of another view over its own bounds: the view is drawn into a bitmap
 * DOWNSAMPLE times smaller, which is scaled back up with filtering.
 */
class BlurringView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    View(context, attrs, defStyleAttr) {

    private var blurredView: View? = null
    private var bitmap: Bitmap? = null
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)

    fun setBlurredView(view: View) {
        blurredView = view
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val view = blurredView ?: return
        if (view.width == 0 || view.height == 0) return
        // Sizes round up: a 100×50 view gives a 13×7 bitmap, which at 8× covers 104×56, so the
        // copy never falls short of the view's edges.
        val smallWidth = (view.width + DOWNSAMPLE - 1) / DOWNSAMPLE
        val smallHeight = (view.height + DOWNSAMPLE - 1) / DOWNSAMPLE
        val small = bitmap?.takeIf { it.width == smallWidth && it.height == smallHeight }
            ?: Bitmap.createBitmap(smallWidth, smallHeight, Bitmap.Config.ARGB_8888).also { bitmap = it }
        // The bitmap is kept while its size matches, so it is cleared to transparent before each
        // draw.
        small.eraseColor(0)
        val smallCanvas = Canvas(small)
        smallCanvas.scale(1f / DOWNSAMPLE, 1f / DOWNSAMPLE)
        view.draw(smallCanvas)

        canvas.save()
        // Lines the copy up with the blurred view when the two sit at different places in a parent.
        canvas.translate(view.x - x, view.y - y)
        canvas.scale(DOWNSAMPLE.toFloat(), DOWNSAMPLE.toFloat())
        canvas.drawBitmap(small, 0f, 0f, paint)
        canvas.restore()
    }

    companion object {
        private const val DOWNSAMPLE = 8
    }
}
