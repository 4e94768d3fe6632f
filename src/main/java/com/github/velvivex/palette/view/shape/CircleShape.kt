package com.github.velvivex.palette.view.shape

import android.graphics.Path
import kotlin.math.hypot

/** A circle centred where the drag starts, through the point where it is. */
class CircleShape : Shape() {
    private val path = Path()

    override fun getShape(x: Float, y: Float, endX: Float, endY: Float): Path {
        path.reset()
        path.addCircle(x, y, hypot(endX - x, endY - y), Path.Direction.CCW)
        return path
    }
}
