package com.github.velvivex.palette.view.shape

import android.graphics.Path

/** A plain shape drawn by dragging from (x, y) to (endX, endY). */
abstract class Shape {
    abstract fun getShape(x: Float, y: Float, endX: Float, endY: Float): Path
}
