/*
 * Draws realRect as a red, 5-pixel, unfilled outline on top of whatever the base View renders, and
 * draws nothing while realRect is null.
 */
package com.jalvavex.indelight2.ui.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View

class FaceView @JvmOverloads constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : View(context, attrs, defStyleAttr)
{
    var colorPaint: Paint = Paint()
    init {
        colorPaint.strokeWidth = 5f
        colorPaint.color = Color.RED
        colorPaint.style = Paint.Style.STROKE
    }

    /**
     * Assigning this does not redraw the view by itself, so callers must invalidate the view for a
     * new rectangle to show.
     */
    var realRect: Rect? = null

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if(realRect != null && canvas != null) {
            canvas.drawRect(realRect!!, colorPaint)
        }
    }

}
