/*
 * Builds a circle path from a drag between a start and an end point, and gives the label text and
 * two anchor points for it. With isOrigin set, the start is the centre and the drag length is the
 * radius; otherwise the circle is inscribed in a square cut from the drag's bounding box. getShape
 * must run before getText, because getText reads the radius that getShape leaves in rectF or
 * radiusF.
 */
package com.github.velvivex.palette.view.ShapeMeasure

import android.graphics.Path
import android.graphics.RectF

import com.github.velvivex.palette.util.CalibrationDelegate
import com.github.velvivex.palette.view.shape.ShapeMeasure

class CircleMeasureShape(val isOrigin: Boolean = true, override var isFull: Boolean = false) : ShapeMeasure() {

    private val path: Path = Path()
    private val rectF = RectF()
    private var radiusF: Float = 0f

    override fun getShape(x: Float, y: Float, endX: Float, endY: Float): Path {
        path.reset()
        if (isOrigin) {
            // Euclidean distance from start to end, e.g. (0,0) to (3,4) gives radius 5.
            radiusF = Math.sqrt(((x - endX) * (x - endX) + (y - endY) * (y - endY)).toDouble()).toFloat()
            path.addCircle(x, y, radiusF, Path.Direction.CCW)
        } else {
            val left: Float
            val right: Float
            if (x <= endX) {
                left = x
                right = endX
            } else {
                left = endX
                right = x
            }

            val top: Float
            val bottom: Float
            if (y <= endY) {
                top = y
                bottom = endY
            } else {
                top = endY
                bottom = y
            }

            val width = right - left
            val height = bottom - top

            // The square takes the shorter side and is anchored at the top-left corner, e.g. x=10,
            // endX=40, y=50, endY=10 gives a 30 by 40 box, rect (10,10,40,40) and radius 15.
            val shortSide = if (width <= height) width else height

            rectF.set(
                    left,
                    top,
                    left + shortSide,
                    top + shortSide
            )
            path.addOval(rectF, Path.Direction.CCW)
        }
        return path
    }

    override fun getMeasureConnectPoints(x: Float,
                                         y: Float,
                                         endX: Float,
                                         endY: Float,
                                         textLength: Float,
                                         screenHeight: Int): Pair<Pair<Float, Float>, Pair<Float, Float>> {
        // The second point is 50 px above the start when dragging down, otherwise 50 px below.
        val offsetY = if (endY > y) y - 50f else y + 50f
        return Pair(Pair(x, (y + endY) / 2f), Pair(x, offsetY))
    }

    override fun getText(x: Float,
                         y: Float,
                         endX: Float,
                         endY: Float,
                         delegate: CalibrationDelegate?): () -> String {
        // In centre mode rectF is never set, so its width is 0 and the radius falls back to
        // radiusF.
        var radius = rectF.width() / 2
        if (radius == 0f) {
            radius = radiusF
        }
        // Text is formatted only when the lambda is called; with a null delegate each %s prints
        // "null".
        return {
            String.format("Radius:%s Area:%s",
                    delegate?.getRealLengthFormattedString(radius),
                    delegate?.getRealCircleAreaFormattedString(radius)
            )
        }
    }
}
