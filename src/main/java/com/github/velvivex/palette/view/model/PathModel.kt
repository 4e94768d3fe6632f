/*
 * Draws one path at the state's move offset with eraser strokes cut out, and takes its frame, hit
 * area and eraser test from the path's bounds moved the same way.
 */
package com.github.velvivex.palette.view.model

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF

/**
 * A stroke or plain shape: one path drawn with one paint (freehand, line, arrow, oval, circle).
 */
open class PathModel(val paint: Paint, val path: Path) : Model() {

    /** Bounds of what is drawn, before the move. */
    protected open fun contentBounds(): RectF {
        val r = RectF()
        path.computeBounds(r, true)
        // Half the line width sticks out on each side: width 10 over bounds (0,0,100,0) gives
        // (-5,-5,105,5).
        r.addWidth(paint.strokeWidth / 2f)
        return r
    }

    protected open fun drawContent(canvas: Canvas) {
        canvas.drawPath(path, paint)
    }

    override fun drawHistory(canvas: Canvas, history: History, isBounds: Boolean): Boolean {
        setLayerIfNeeded(canvas, Paint())
        if (history.isMove()) {
            canvas.translate(history.x, history.y)
        }
        drawContent(canvas)
        // A fresh History has no move, so the strokes, kept in model coordinates, reuse the
        // translation already applied.
        drawEraser(canvas, History())
        // Pairs with the save or layer opened by setLayerIfNeeded.
        canvas.restore()
        frameBounds = currentBounds(history)
        if (isBounds) {
            frameBounds.addWidth(5f)
        }
        return isBounds
    }

    private fun currentBounds(history: History): RectF {
        val r = contentBounds()
        if (history.isMove()) {
            move(r, history.x, history.y)
        }
        return r
    }

    override fun dispatcher(x: Float, y: Float): Boolean {
        val r = currentBounds(mHistory)
        // Points up to 10 px outside the bounds still hit.
        r.addWidth(10f)
        return r.contains(x, y)
    }

    override fun updateColor(color: Int) {
        paint.color = color
    }

    override fun updateStrokeWidth(width: Float) {
        paint.strokeWidth = width
    }

    override fun shouldAddEraserPath(rect: RectF): Boolean = RectF.intersects(currentBounds(mHistory), rect)
}
