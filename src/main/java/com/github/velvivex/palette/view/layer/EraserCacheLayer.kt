package com.github.velvivex.palette.view.layer

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import com.github.velvivex.palette.util.HistoryUtil
import com.github.velvivex.palette.view.model.addWidth
import kotlin.math.max

/**
 * Eraser: the finger's track (four line widths wide, at least 20 px), followed as the freehand
 * tool does, is shown while dragging and on release cut out of every model it touches.
 */
class EraserCacheLayer(format: Bitmap.Config, width: Int, height: Int, paint: Paint,
                       private val history: HistoryUtil)
    : DrawCacheLayer(format, width, height, paint) {

    private val eraserWidth = max(paint.strokeWidth * 4f, 20f)
    private val previewPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        strokeWidth = eraserWidth
        color = Color.argb(128, 200, 200, 200)
    }

    override fun trackPaint(): Paint = previewPaint

    override fun finish(path: Path, trackPaint: Paint) {
        val bounds = RectF()
        path.computeBounds(bounds, true)
        bounds.addWidth(eraserWidth / 2f)
        for (model in history.mUndoStack) {
            if (model.shouldAddEraserPath(bounds)) {
                model.addEraserPath(path, eraserWidth)
            }
        }
        history.redrawCanvas()
    }
}
