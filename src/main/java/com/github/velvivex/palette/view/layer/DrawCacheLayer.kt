package com.github.velvivex.palette.view.layer

import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.Path
import android.view.MotionEvent
import com.github.velvivex.palette.util.CanvasUtil
import com.github.velvivex.palette.util.HistoryUtil

/** Freehand tool: the finger's track, smoothed through the midpoints of its moves. */
open class DrawCacheLayer(format: Bitmap.Config, width: Int, height: Int, paint: Paint)
    : CacheLayer(format, width, height, paint) {

    private var path = Path()
    private var mPaint = paint
    private var preX = 0f
    private var preY = 0f

    /** The paint the track is drawn with, taken as a touch starts: the pen's, with round ends. */
    protected open fun trackPaint(): Paint = CanvasUtil.paintCopy(paint).apply {
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    /** The track is done: it goes into the history as a stroke. */
    protected open fun finish(path: Path, trackPaint: Paint) {
        mAddHistory(HistoryUtil.toHistory(trackPaint, CanvasUtil.pathCopy(path)))
    }

    override fun onTouchEvent(event: MotionEvent, scale: Float) {
        val x = event.x / scale
        val y = event.y / scale
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                isDrawing = true
                mPaint = trackPaint()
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
                cacheCanvas.drawPath(path, mPaint)
            }
            MotionEvent.ACTION_UP -> {
                if (!isDrawing) return
                isDrawing = false
                path.lineTo(x, y)
                clearCache()
                finish(path, mPaint)
            }
            MotionEvent.ACTION_CANCEL -> {
                if (!isDrawing) return
                isDrawing = false
                clearCache()
            }
        }
    }
}
