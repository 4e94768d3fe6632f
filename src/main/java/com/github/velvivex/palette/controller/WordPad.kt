package com.github.velvivex.palette.controller

import android.graphics.Paint
import android.graphics.Typeface

/**
 * The text tool's settings: the font, its style, size (px) and colour of the texts written next,
 * and the line type of the text's frame.
 */
class WordPad {
    enum class LineType { SOLID }

    /** 黑体 is a sans-serif font. */
    enum class Font { 黑体 }

    enum class FontType { NORMAL }

    var lineType = LineType.SOLID
    var fontSize = 52
    var fontColor = 0xFFFFFFFF.toInt()
    var font = Font.黑体
        private set
    var fontType = FontType.NORMAL
        private set

    fun setFont(font: Font, fontType: FontType) {
        this.font = font
        this.fontType = fontType
    }

    /** A paint for a text written with these settings. */
    fun toPaint(): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = fontColor
        textSize = fontSize.toFloat()
        typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
    }
}
