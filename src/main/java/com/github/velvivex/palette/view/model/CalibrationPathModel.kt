package com.github.velvivex.palette.view.model

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * The reference line drawn while adding a calibration, with its length label (stream pixels)
 * along it. startPoint and endPoint are where it was drawn; a move shifts both.
 */
class CalibrationPathModel(
    paint: Paint,
    val textPaint: Paint,
    path: Path,
    val text: String,
    val hOffset: Float,
    val vOffset: Float,
    val startPoint: Pair<Float, Float>,
    val endPoint: Pair<Float, Float>
) : PathModel(paint, path) {

    private val touchRadius = 40f

    override fun drawContent(canvas: Canvas) {
        super.drawContent(canvas)
        canvas.drawTextOnPath(text, path, hOffset, vOffset, textPaint)
    }

    private fun shifted(p: Pair<Float, Float>): Pair<Float, Float> =
        if (mHistory.isMove()) Pair(p.first + mHistory.x, p.second + mHistory.y) else p

    /**
     * When the touch is on one end of the line, returns the other end, from which the line is
     * drawn again; else null.
     */
    fun isTouchOnEndPoint(x: Float, y: Float): Pair<Float, Float>? {
        val start = shifted(startPoint)
        val end = shifted(endPoint)
        if (hypot(x - end.first, y - end.second) <= touchRadius) return start
        if (hypot(x - start.first, y - start.second) <= touchRadius) return end
        return null
    }

    /** Whether the touch is within touchRadius of the line. */
    fun dispatcherCalibration(x: Float, y: Float): Boolean {
        val (x1, y1) = shifted(startPoint)
        val (x2, y2) = shifted(endPoint)
        val dx = x2 - x1
        val dy = y2 - y1
        val lengthSquared = dx * dx + dy * dy
        val t = if (lengthSquared == 0f) 0f else max(0f, min(1f, ((x - x1) * dx + (y - y1) * dy) / lengthSquared))
        return hypot(x - (x1 + t * dx), y - (y1 + t * dy)) <= touchRadius
    }

    override fun updateColor(color: Int) {
        super.updateColor(color)
        textPaint.color = color
    }
}
