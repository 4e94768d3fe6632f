package com.github.velvivex.palette.view.shape

import android.graphics.Path
import com.github.velvivex.palette.util.CalibrationDelegate

/**
 * A measuring shape: its outline for a drag from (x, y) to (endX, endY), the two ends of the
 * leader to its label, and the label. isFull draws the outline filled.
 */
abstract class ShapeMeasure {

    open var isFull: Boolean = false

    abstract fun getShape(x: Float, y: Float, endX: Float, endY: Float): Path

    abstract fun getMeasureConnectPoints(x: Float, y: Float, endX: Float, endY: Float,
                                         textLength: Float, screenHeight: Int): Pair<Pair<Float, Float>, Pair<Float, Float>>

    /** The same, given the label's height and the screen's width as well. */
    open fun getMeasureConnectPoints(x: Float, y: Float, endX: Float, endY: Float,
                                     textLength: Float, screenHeight: Int,
                                     textHeight: Float, screenWidth: Int): Pair<Pair<Float, Float>, Pair<Float, Float>> =
        getMeasureConnectPoints(x, y, endX, endY, textLength, screenHeight)

    abstract fun getText(x: Float, y: Float, endX: Float, endY: Float, delegate: CalibrationDelegate?): () -> String
}
