package com.github.velvivex.palette.view.model

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import java.util.Stack

/** Grows the rectangle by value on every side. */
fun RectF.addWidth(value: Float) {
    inset(-value, -value)
}

/**
 * Something drawn on the board and kept in the board's history. mHistory is its current state
 * (move offset, picture scale); mUndoStack holds its saved states, so a drag can be saved or
 * discarded. Eraser strokes that touch the model are kept with it, in the model's own
 * coordinates, and cut out of it when it is drawn.
 */
abstract class Model {

    companion object {
        /**
         * Set while a tool lets every model be picked and dragged on its own (explode, select,
         * calibration and picture tools); each model then shows its frame.
         */
        @JvmField
        var explode = false

        private val framePaint = Paint().apply {
            style = Paint.Style.STROKE
            color = Color.LTGRAY
            strokeWidth = 2f
            pathEffect = DashPathEffect(floatArrayOf(8f, 6f), 0f)
        }
    }

    var mHistory: History = History()
    val mUndoStack = Stack<History>()
    var frameBounds = RectF()
    /** Picked by the select tool; removed by Controller.deleteSelected. */
    var selected = false

    private val eraserPaths = ArrayList<Pair<Path, Float>>()
    private var startX = 0f
    private var startY = 0f
    private var baseX = 0f
    private var baseY = 0f

    init {
        mUndoStack.push(mHistory.copy())
    }

    /**
     * Draws the model in the given state; isBounds asks for its frame. Returns whether the frame
     * is to be drawn (frameBounds is then set).
     */
    abstract fun drawHistory(canvas: Canvas, history: History, isBounds: Boolean): Boolean

    /** Whether the point (board pixels) is on the model. */
    abstract fun dispatcher(x: Float, y: Float): Boolean

    abstract fun updateColor(color: Int)

    /** Whether an eraser stroke with these bounds is to be cut out of this model. */
    abstract fun shouldAddEraserPath(rect: RectF): Boolean

    /** New line width for a model drawn with lines; others keep theirs. */
    open fun updateStrokeWidth(width: Float) {}

    fun draw(canvas: Canvas) {
        if (drawHistory(canvas, mHistory, selected || explode)) {
            canvas.drawRect(frameBounds, framePaint)
        }
    }

    fun startTo(x: Float, y: Float) {
        startX = x
        startY = y
        baseX = mHistory.x
        baseY = mHistory.y
    }

    fun moveTo(x: Float, y: Float) {
        mHistory.x = baseX + x - startX
        mHistory.y = baseY + y - startY
        mHistory.move = true
    }

    fun save() {
        mUndoStack.push(mHistory.copy())
    }

    fun discardChanges() {
        mHistory = mUndoStack.peek().copy()
    }

    /**
     * Saves the canvas; into an own layer when eraser strokes are to be cut out of this model
     * alone. The caller restores it.
     */
    fun setLayerIfNeeded(canvas: Canvas, paint: Paint) {
        if (eraserPaths.isEmpty()) {
            canvas.save()
        } else {
            canvas.saveLayer(null, paint)
        }
    }

    fun move(rect: RectF, x: Float, y: Float) {
        rect.offset(x, y)
    }

    /** Keeps an eraser stroke (board pixels) with the model, in the model's own coordinates. */
    fun addEraserPath(path: Path, width: Float) {
        val p = Path(path)
        if (mHistory.isMove()) {
            p.offset(-mHistory.x, -mHistory.y)
        }
        eraserPaths.add(Pair(p, width))
    }

    /** Cuts the eraser strokes out, shifted by the history's move. */
    fun drawEraser(canvas: Canvas, history: History) {
        if (eraserPaths.isEmpty()) return
        val clear = Paint().apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        }
        canvas.save()
        if (history.isMove()) {
            canvas.translate(history.x, history.y)
        }
        for ((path, width) in eraserPaths) {
            clear.strokeWidth = width
            canvas.drawPath(path, clear)
        }
        canvas.restore()
    }
}
