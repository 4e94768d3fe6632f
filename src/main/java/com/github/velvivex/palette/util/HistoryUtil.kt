package com.github.velvivex.palette.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.RectF
import com.github.velvivex.palette.view.model.BitmapModel
import com.github.velvivex.palette.view.model.CalibrationPathModel
import com.github.velvivex.palette.view.model.MeasurePathModel
import com.github.velvivex.palette.view.model.Model
import com.github.velvivex.palette.view.model.PathModel
import java.util.Stack

/**
 * The board's history: every model drawn, oldest first (mUndoStack), drawn into the board's
 * history canvas; and the factory of the models the tools hand in. onRedraw shows the canvas.
 */
class HistoryUtil(var canvas: Canvas?, private val onRedraw: Runnable) {

    val mUndoStack = Stack<Model>()
    val mRedoStack = Stack<Model>()

    fun add(model: Model) {
        mUndoStack.push(model)
        redrawCanvas()
    }

    fun redrawCanvas() {
        canvas?.let { c ->
            c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            for (model in mUndoStack) {
                model.draw(c)
            }
        }
        onRedraw.run()
    }

    companion object {
        /** A measurement or angle: shape, dashed leader and the label along the leader. */
        @JvmStatic
        fun toHistory(paint: Paint, textPaint: Paint, path: Path, dashPath: Path, text: () -> String,
                      hOffset: Float, vOffset: Float): Model =
            MeasurePathModel(paint, textPaint, path, dashPath, text, hOffset, vOffset)

        /** An inserted picture in the given bounds. */
        @JvmStatic
        fun toHistory(bitmap: Bitmap, bounds: RectF): Model = BitmapModel(bitmap, bounds)

        /** A stroke or plain shape. */
        @JvmStatic
        fun toHistory(paint: Paint, path: Path): Model = PathModel(paint, path)

        @JvmStatic
        fun toCalibrationHistory(paint: Paint, textPaint: Paint, path: Path, text: String,
                                 hOffset: Float, vOffset: Float,
                                 startPoint: Pair<Float, Float>, endPoint: Pair<Float, Float>): CalibrationPathModel =
            CalibrationPathModel(paint, textPaint, path, text, hOffset, vOffset, startPoint, endPoint)
    }
}
