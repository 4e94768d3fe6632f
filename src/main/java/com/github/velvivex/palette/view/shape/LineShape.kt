/*
 * Builds a straight line from the drag's start to its end, reusing one path on every call.
 */
package com.github.velvivex.palette.view.shape

import android.graphics.Path

class LineShape : Shape() {
    private val path = Path()

    override fun getShape(x: Float, y: Float, endX: Float, endY: Float): Path {
        path.reset()
        path.moveTo(x, y)
        path.lineTo(endX, endY)
        return path
    }
}
