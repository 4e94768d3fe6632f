/*
 * Builds an oval inside the drag's box, reusing one path and one rectangle on every call.
 */
package com.github.velvivex.palette.view.shape

import android.graphics.Path
import android.graphics.RectF

/** An oval filling the box of the drag. */
class OvalShape : Shape() {
    private val path = Path()
    private val rect = RectF()

    override fun getShape(x: Float, y: Float, endX: Float, endY: Float): Path {
        path.reset()
        // Sorting the corners lets the drag go in any direction.
        rect.set(minOf(x, endX), minOf(y, endY), maxOf(x, endX), maxOf(y, endY))
        path.addOval(rect, Path.Direction.CCW)
        return path
    }
}
