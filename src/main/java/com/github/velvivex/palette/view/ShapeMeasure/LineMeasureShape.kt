/*
 * Draws a straight measuring line with short perpendicular ticks at both ends, picks two points
 * for its label, and formats the length through a CalibrationDelegate. getShape and
 * calculateMarkLineOffset share lengthBetweed for the Euclidean distance, and getText measures
 * that same distance before handing it to the delegate. getShape resets and returns one shared
 * Path on every call, so a returned path changes on the next call.
 */
package com.github.velvivex.palette.view.ShapeMeasure

import android.graphics.Path
import android.text.TextPaint
import android.util.Log

import com.github.velvivex.palette.util.CalibrationDelegate
import com.github.velvivex.palette.view.shape.ShapeMeasure

class LineMeasureShape : ShapeMeasure() {

    val path: Path = Path()
    val textPaint = TextPaint(0)

    override fun getShape(x: Float, y: Float, endX: Float, endY: Float): Path {
        path.reset()
        path.moveTo(x, y)
        // A quad whose control point equals its start draws a straight segment.
        path.quadTo(x, y, endX, endY)
        // Each tick runs from the end point minus delta to the end point plus delta, a 20 px
        // stroke across the line, e.g. (0,0) to (100,0) gives delta (0,10) and a tick from (0,10)
        // to (0,-10).
        val delta = calculateMarkLineOffset(x, y, endX, endY)
        path.moveTo(x - delta.first, y + delta.second)
        path.lineTo(x + delta.first, y - delta.second)
        path.moveTo(endX - delta.first, endY + delta.second)
        path.lineTo(endX + delta.first, endY - delta.second)
        return path
    }

    override fun getMeasureConnectPoints(x: Float,
                                         y: Float,
                                         endX: Float,
                                         endY: Float,
                                         textLength: Float,
                                         screenHeight: Int): Pair<Pair<Float, Float>, Pair<Float, Float>> {
        // 结束点在x,y的下方
        val uptoBottom = endY > y
        // 结束点在x,y的右方
        val lefttoRight = endX > x
        Log.i("ShapeMeasure", "x: $x y: $y endX: $endX endY:$endY textLength: $textLength screenHeight:$screenHeight " +
                "$uptoBottom $lefttoRight")

        // When dragging down, the second point goes 50 px above the start. If that is above y=0, a
        // rightward drag uses the segment midpoint and a point 50 px above it, and a leftward drag
        // uses a point 50 px below the start.
        if (uptoBottom) {
            // 文字放在y-50的位置
            val offset = y - 50f
            if (offset < 0) {
                if (lefttoRight) {
                    //右下角点放在中间在中间偏上50
                    val centerX = (x + endX) / 2f
                    val centerY = (y + endY) / 2f
                    // Example: start (10,30) and end (110,200) give offset -20, so the points are
                    // (60,115) and (60,65).
                    return Pair(Pair(centerX, centerY), Pair(centerX, centerY - 50f))
                } else {
                    return Pair(Pair(x, y), Pair(x, 50f + y))
                }
            }
            return Pair(Pair(x, y), Pair(x, offset))
        } else {
            // When dragging up or level, the second point goes 50 px below the start. Past
            // screenHeight it moves to the midpoint, 50 px below when dragging right and 50 px
            // above when dragging left.
            val offset = y + 50f
            if (offset > screenHeight) {
                if (lefttoRight) {
                    //右上角点放在中间在中间偏下50
                    val centerX = (x + endX) / 2f
                    val centerY = (y + endY) / 2f
                    return Pair(Pair(centerX, centerY), Pair(centerX, 50f + centerY))
                } else {
                    //左上角点放在中间在中间偏上50
                    val centerX = (x + endX) / 2f
                    val centerY = (y + endY) / 2f
                    return Pair(Pair(centerX, centerY), Pair(centerX, centerY - 50f))
                }
            }
            return Pair(Pair(x, y), Pair(x, offset))
        }
    }

    override fun getText(x: Float,
                         y: Float,
                         endX: Float,
                         endY: Float,
                         delegate: CalibrationDelegate?): () -> String {
        // The length is fixed when getText runs; the delegate converts it only when the lambda is
        // called.
        val length = lengthBetweed(x, y, endX, endY)
        return {
            String.format("Length:%s",
                    delegate?.getRealLengthFormattedString(length)
            )
        }
    }

    fun getMeasureShapreStartPoint(preY: Float,
                                   y: Float,
                                   preX: Float,
                                   x: Float,
                                   textLength: Int): Pair<Float, Float> {
        // x在preX右方
        val lefttoRight = x > preX
        // y在preY下方
        val uptoBottom = y > preY
        if (uptoBottom) {
            // 文字放在y-50的位置
            val offset = preY - 50
            if (offset < 0) {

            } else if (offset == 0f) {

            } else {

            }
        }
        Log.i("ShapeMeasureCacheLayer", "lefttoright $lefttoRight uptobottom $uptoBottom")
        return Pair(0f, 0f)
    }

    fun calculateMarkLineOffset(x: Float, y: Float, endX: Float, endY: Float): Pair<Float, Float> {
        val length = lengthBetweed(x, y, endX, endY)
        val lengthXOffset = 10f
        val lengthYOffset = 10f
        // Returns (dy/L*10, dx/L*10). getShape applies it to x and y with opposite signs, which
        // turns the unit direction 90 degrees.
        val lengthYDelta = (endY - y) / length * lengthXOffset
        val lengthXDelta = (endX - x) / length * lengthYOffset
        return Pair(lengthYDelta, lengthXDelta)
    }

    fun lengthBetweed(x: Float, y: Float, endX: Float, endY: Float): Float {
        // Computed in double precision, then narrowed to Float.
        return Math.sqrt(Math.pow(x.toDouble() - endX, 2.0) + Math.pow(y.toDouble() - endY, 2.0)).toFloat()
    }

}
