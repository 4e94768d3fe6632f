package com.github.velvivex.palette.view.model

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF

/**
 * A text written with the text tool, its baseline starting at (x, y), in the text pad's font,
 * size and colour. Drawn, moved, hit and erased as PathModel does, over the text's own bounds.
 */
class TextModel(val text: String, val x: Float, val y: Float, val textPaint: Paint) : PathModel(textPaint, Path()) {

    override fun contentBounds(): RectF {
        val fm = textPaint.fontMetrics
        return RectF(x, y + fm.ascent, x + textPaint.measureText(text), y + fm.descent)
    }

    override fun drawContent(canvas: Canvas) {
        canvas.drawText(text, x, y, textPaint)
    }

    /** The text keeps its own strokes: only its colour and size change. */
    override fun updateStrokeWidth(width: Float) {
    }

    /** New text size for this text. */
    fun updateFontSize(size: Float) {
        textPaint.textSize = size
    }
}
