/*
 * Draws an axis-aligned rectangle spanned by a start corner and an end corner, gives two points
 * for its label, and formats width, height and area through a CalibrationDelegate. Every getShape
 * call resets and returns the same Path.
 */
package com.github.velvivex.palette.view.ShapeMeasure

import android.graphics.Path

import com.github.velvivex.palette.util.CalibrationDelegate
import com.github.velvivex.palette.view.shape.ShapeMeasure
import kotlin.math.abs

class RectMeasureShape(override var isFull: Boolean = false) : ShapeMeasure() {

    private val path: Path = Path()

    override fun getShape(x: Float, y: Float, endX: Float, endY: Float): Path {
        path.reset()
        path.moveTo(x, y)
        // Each quad uses its own start as its control point, so all four edges are straight and
        // the outline closes at (x,y) whatever the drag direction.
        path.quadTo(x, y, endX, y)
        path.quadTo(endX, y, endX, endY)
        path.quadTo(endX, endY, x, endY)
        path.quadTo(x, endY, x, y)
        return path
    }

    override fun getMeasureConnectPoints(x: Float,
                                         y: Float,
                                         endX: Float,
                                         endY: Float,
                                         textLength: Float,
                                         screenHeight: Int): Pair<Pair<Float, Float>, Pair<Float, Float>> {
        // The second point is 50 px above the start corner when dragging down, otherwise 50 px
        // below.
        val offsetY = if (endY > y) y - 50f else y + 50f
        return Pair(Pair(x, y), Pair(x, offsetY))
    }

    override fun getText(x: Float,
                         y: Float,
                         endX: Float,
                         endY: Float,
                         delegate: CalibrationDelegate?): () -> String {
        // The sides are absolute differences, e.g. (10,20) to (70,60) gives W 60 and H 40 before
        // conversion.
        val length = abs(x - endX)
        val width = abs(y - endY)
        return {
            String.format("W:%s H:%s Area:%s",
                    delegate?.getRealLengthFormattedString(length),
                    delegate?.getRealLengthFormattedString(width),
                    delegate?.getRealRectAreaFormattedString(length, width)
            )
        }
    }

}
