package com.github.velvivex.palette.view.model

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF

/**
 * A text written with the text tool, its baseline starting at (x, y), in the text pad's font,
 * size and colour.
 */
class TextModel(val text: String, val x: Float, val y: Float, val textPaint: Paint) : Model() {

    private fun currentBounds(history: History): RectF {
        val width = textPaint.measureText(text)
        val fm = textPaint.fontMetrics
        val r = RectF(x, y + fm.ascent, x + width, y + fm.descent)
        if (history.isMove()) {
            move(r, history.x, history.y)
        }
        return r
    }

    override fun drawHistory(canvas: Canvas, history: History, isBounds: Boolean): Boolean {
        setLayerIfNeeded(canvas, Paint())
        if (history.isMove()) {
            canvas.translate(history.x, history.y)
        }
        canvas.drawText(text, x, y, textPaint)
        drawEraser(canvas, History())
        canvas.restore()
        frameBounds = currentBounds(history)
        if (isBounds) {
            frameBounds.addWidth(5f)
        }
        return isBounds
    }

    override fun dispatcher(x: Float, y: Float): Boolean {
        val r = currentBounds(mHistory)
        r.addWidth(10f)
        return r.contains(x, y)
    }

    override fun updateColor(color: Int) {
        textPaint.color = color
    }

    /** New text size for this text. */
    fun updateFontSize(size: Float) {
        textPaint.textSize = size
    }

    override fun shouldAddEraserPath(rect: RectF): Boolean = RectF.intersects(currentBounds(mHistory), rect)
}
