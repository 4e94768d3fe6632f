/*
 * Turns one drag into one shape: the press fixes the anchor and copies the pen's paint, each move
 * clears the cache and draws the shape from anchor to finger, and the release hands a copy of that
 * path to the history.
 */
package com.github.velvivex.palette.view.layer

import android.graphics.Bitmap
import android.graphics.Paint
import android.view.MotionEvent
import com.github.velvivex.palette.util.CanvasUtil
import com.github.velvivex.palette.util.HistoryUtil
import com.github.velvivex.palette.view.shape.Shape

/** Plain shape tool (line, arrow, oval, circle): one drag draws one shape. */
class ShapeCacheLayer(val shape: Shape, format: Bitmap.Config, width: Int, height: Int, paint: Paint)
    : CacheLayer(format, width, height, paint) {

    private var preX = 0f
    private var preY = 0f
    private var mPaint = paint

    override fun onTouchEvent(event: MotionEvent, scale: Float) {
        val x = event.x / scale
        val y = event.y / scale
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                isDrawing = true
                // Copying the paint at the press keeps this shape's colour and width fixed when
                // the pen settings change later.
                mPaint = CanvasUtil.paintCopy(paint)
                preX = x
                preY = y
                mClearRedo()
            }
            MotionEvent.ACTION_MOVE -> {
                // A move or release with no press on this layer first is ignored.
                if (!isDrawing) return
                clearCache()
                cacheCanvas.drawPath(shape.getShape(preX, preY, x, y), mPaint)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (!isDrawing) return
                isDrawing = false
                clearCache()
                // A tap without a drag draws nothing.
                if (event.action == MotionEvent.ACTION_UP && (x != preX || y != preY)) {
                    mAddHistory(HistoryUtil.toHistory(mPaint, CanvasUtil.pathCopy(shape.getShape(preX, preY, x, y))))
                }
            }
        }
    }
}
