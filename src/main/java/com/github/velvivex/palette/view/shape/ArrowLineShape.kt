package com.github.velvivex.palette.view.shape

import android.graphics.Path
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin

/** A line with an arrow head at its end: two strokes 30° off the line, 30 px or a third of it. */
class ArrowLineShape : Shape() {
    private val path = Path()

    override fun getShape(x: Float, y: Float, endX: Float, endY: Float): Path {
        path.reset()
        path.moveTo(x, y)
        path.lineTo(endX, endY)
        val head = min(30f, hypot(endX - x, endY - y) / 3f)
        val angle = atan2((endY - y).toDouble(), (endX - x).toDouble())
        for (side in doubleArrayOf(Math.PI / 6, -Math.PI / 6)) {
            path.moveTo(endX, endY)
            path.lineTo(endX - head * cos(angle + side).toFloat(), endY - head * sin(angle + side).toFloat())
        }
        return path
    }
}
