package com.github.velvivex.palette.view.model

/**
 * One state of a model on the board: its move offset (x, y, applied while move is set) and the
 * scale of an inserted picture (bitmapScale). degree/rotate and px/py/scale fill the constructor's
 * rotation and pivot slots; no tool of the board rotates or pivots a model.
 */
data class History(
    var x: Float,
    var y: Float,
    var move: Boolean,
    var degree: Float,
    var rotate: Boolean,
    var px: Float,
    var py: Float,
    var scale: Boolean,
    var bitmapScale: Float
) {
    constructor() : this(0f, 0f, false, 0f, false, 0f, 0f, false, 1f)

    fun isMove(): Boolean = move
}
