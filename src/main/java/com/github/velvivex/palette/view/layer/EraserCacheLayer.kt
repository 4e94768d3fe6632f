package com.github.velvivex.palette.view.layer

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.MotionEvent
import com.github.velvivex.palette.util.HistoryUtil
import com.github.velvivex.palette.view.model.addWidth
import kotlin.math.max

/**
 * Eraser: the finger's track (four line widths wide, at least 20 px) is shown while dragging and
 * on release cut out of every model it touches.
 */
class EraserCacheLayer(format: Bitmap.Config, width: Int, height: Int, paint: Paint,
                       private val history: HistoryUtil)
    : CacheLayer(format, width, height, paint) {

    private var path = Path()
    private var preX = 0f
    private var preY = 0f
    private val eraserWidth = max(paint.strokeWidth * 4f, 20f)
    private val previewPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        strokeWidth = eraserWidth
        color = Color.argb(128, 200, 200, 200)
    }

    override fun onTouchEvent(event: MotionEvent, scale: Float) {
        val x = event.x / scale
        val y = event.y / scale
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                isDrawing = true
                path = Path()
                path.moveTo(x, y)
                preX = x
                preY = y
                mClearRedo()
            }
            MotionEvent.ACTION_MOVE -> {
                if (!isDrawing) return
                path.quadTo(preX, preY, (x + preX) / 2f, (y + preY) / 2f)
                preX = x
                preY = y
                clearCache()
                cacheCanvas.drawPath(path, previewPaint)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (!isDrawing) return
                isDrawing = false
                path.lineTo(x, y)
                clearCache()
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
    }
}
