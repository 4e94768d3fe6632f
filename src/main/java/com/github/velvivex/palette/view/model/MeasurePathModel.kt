package com.github.velvivex.palette.view.model

import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF

/**
 * A finished measurement or angle: the shape, the dashed leader to its label and the label drawn
 * along the leader. The label is asked for again on every draw, so it follows the calibration
 * selected later.
 */
class MeasurePathModel(
    paint: Paint,
    val textPaint: Paint,
    path: Path,
    val dashPath: Path,
    val text: () -> String,
    val hOffset: Float,
    val vOffset: Float
) : PathModel(paint, path) {

    private val dashPaint = Paint(paint).apply {
        style = Paint.Style.STROKE
        pathEffect = DashPathEffect(floatArrayOf(1.0f, 4.0f, 7.0f, 8.0f), 1.0f)
    }

    override fun contentBounds(): RectF {
        val r = super.contentBounds()
        val d = RectF()
        dashPath.computeBounds(d, true)
        d.top -= textPaint.textSize
        r.union(d)
        return r
    }

    override fun drawContent(canvas: Canvas) {
        super.drawContent(canvas)
        canvas.drawPath(dashPath, dashPaint)
        canvas.drawTextOnPath(text(), dashPath, hOffset, vOffset, textPaint)
    }

    override fun updateColor(color: Int) {
        super.updateColor(color)
        dashPaint.color = color
        textPaint.color = color
    }

    override fun updateStrokeWidth(width: Float) {
        super.updateStrokeWidth(width)
        dashPaint.strokeWidth = width
    }
}
