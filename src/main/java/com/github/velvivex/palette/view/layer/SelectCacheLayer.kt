package com.github.velvivex.palette.view.layer

import android.graphics.Bitmap
import android.graphics.Paint
import android.view.MotionEvent
import com.github.velvivex.palette.util.HistoryUtil
import com.github.velvivex.palette.view.model.Model
import java.util.Stack

/**
 * Select tool: a touch picks the topmost model under the finger (and drops the pick of the
 * others), a drag moves it. With explode set (the explode tool) every model shows its frame and
 * any one can be dragged apart from the rest.
 */
class SelectCacheLayer(format: Bitmap.Config, width: Int, height: Int, paint: Paint,
                       private val history: HistoryUtil, private val explode: Boolean)
    : CacheLayer(format, width, height, paint) {

    private var mModel: Model? = null
    private var startX = 0f
    private var startY = 0f
    private var changed = false

    init {
        if (explode) {
            Model.explode = true
            history.redrawCanvas()
        }
    }

    override fun onDestroy() {
        mModel?.let { model ->
            model.discardChanges()
            history.mUndoStack.push(model)
            mModel = null
        }
        if (explode) {
            Model.explode = false
        }
        history.redrawCanvas()
        super.onDestroy()
    }

    override fun onTouchEvent(event: MotionEvent, scale: Float) {
        val x = event.x / scale
        val y = event.y / scale
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                clearCache()
                startX = x
                startY = y
                changed = false
                val model = getTop(x, y)
                mModel = model
                if (!explode) {
                    for (m in history.mUndoStack) {
                        m.selected = false
                    }
                }
                isDrawing = model != null
                if (model != null) {
                    model.selected = true
                    model.startTo(x, y)
                    // The model is off the stack now, so only the cache shows it while it moves.
                    history.redrawCanvas()
                    model.draw(cacheCanvas)
                } else {
                    history.redrawCanvas()
                }
            }
            MotionEvent.ACTION_MOVE -> {
                val model = mModel ?: return
                clearCache()
                model.moveTo(x, y)
                changed = x != startX || y != startY
                model.draw(cacheCanvas)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val model = mModel ?: return
                if (event.action == MotionEvent.ACTION_UP && changed) {
                    mClearRedo()
                    model.save()
                } else {
                    model.discardChanges()
                }
                history.mUndoStack.push(model)
                mModel = null
                isDrawing = false
                clearCache()
                history.redrawCanvas()
            }
        }
    }

    // Pops the history until a model under (x, y) is found and pushes the others back in order.
    private fun getTop(x: Float, y: Float): Model? {
        val temp = Stack<Model>()
        var find: Model? = null
        while (history.mUndoStack.isNotEmpty()) {
            val model = history.mUndoStack.pop()
            if (model.dispatcher(x, y)) {
                find = model
                break
            }
            temp.push(model)
        }
        while (temp.isNotEmpty()) {
            history.mUndoStack.push(temp.pop())
        }
        return find
    }
}
