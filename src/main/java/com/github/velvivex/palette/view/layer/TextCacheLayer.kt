package com.github.velvivex.palette.view.layer

import android.app.AlertDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Paint
import android.view.MotionEvent
import android.widget.EditText
import com.github.velvivex.palette.controller.WordPad
import com.github.velvivex.palette.view.model.TextModel

/**
 * Text tool: a tap asks for the text in a dialog and writes it where the tap was, with the text
 * pad's font, size and colour.
 */
class TextCacheLayer(private val context: Context, private val wordPad: WordPad,
                     format: Bitmap.Config, width: Int, height: Int, paint: Paint)
    : CacheLayer(format, width, height, paint) {

    override fun onTouchEvent(event: MotionEvent, scale: Float) {
        if (event.action != MotionEvent.ACTION_UP) return
        val x = event.x / scale
        val y = event.y / scale
        val input = EditText(context)
        input.setSingleLine(true)
        AlertDialog.Builder(context)
            .setView(input)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val text = input.text.toString()
                if (text.isNotBlank()) {
                    mClearRedo()
                    mAddHistory(TextModel(text, x, y, wordPad.toPaint()))
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
