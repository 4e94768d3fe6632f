/*
 * Lets the user touch a bitmap stored in the shared undo history and then move it, or resize it by
 * dragging its bottom-right handle, with a live preview drawn into the cache canvas. On touch
 * down, getTop takes the hit model out of the undo stack, so during a gesture mModel is its only
 * holder. On up or cancel the model is saved or reverted and pushed back onto the top of the
 * stack. onCreate must run first so that mHistory is set, and onDestroy returns any model still
 * held mid-gesture.
 */
package com.github.velvivex.palette.view.layer

import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.RectF
import android.util.Log
import android.view.MotionEvent
import com.github.velvivex.palette.util.HistoryUtil
import com.github.velvivex.palette.view.model.BitmapModel
import com.github.velvivex.palette.view.model.Model
import java.util.Stack
import kotlin.math.abs
import kotlin.math.max

class BitmapCacheLayer(
    private val mBitmap: BitmapContainer,
    format: Bitmap.Config,
    width: Int,
    height: Int
) : CacheLayer(format, width, height, Paint()) {

    private var mHistory: HistoryUtil? = null

    private var mModel: BitmapModel? = null

    private var startX = 0f
    private var startY = 0f
    private var bounds = RectF()
    private var resizeBounds = RectF()
    private var changed = false
    private var resizing = false

    fun onCreate(history: HistoryUtil) {
        mHistory = history
        Model.explode = true
        mHistory?.redrawCanvas()
    }

    override fun onDestroy() {
        mModel?.let { model ->
            model.discardChanges()
            mHistory?.mUndoStack?.push(model)
            mModel = null
        }
        mHistory?.redrawCanvas()
        Model.explode = false
        super.onDestroy()
    }

    override fun onTouchEvent(event: MotionEvent, scale: Float) {
        // Coordinates are divided by scale, so a zero, negative or non-finite scale drops the
        // event.
        if (scale.isInfinite() || scale.isNaN() || scale <= 0f) return

        // Maps view pixels to layer units: a touch at 300 with scale 2 becomes 150.
        val x = event.x / scale
        val y = event.y / scale

        mBitmap.bitmap ?: return
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                clearCache()
                this.startX = x
                this.startY = y
                this.changed = false
                // The found model is now off the undo stack, and every exit path must push it
                // back.
                this.mModel = getTop(x, y)
                // Whether the gesture resizes or moves is fixed once, at touch down.
                this.resizing = mModel?.dispatcherBitmapRightBottom(x, y) == true
                isDrawing = mModel != null
                mModel?.let { model ->
                    resizeBounds.set(model.currentBounds())
                    model.startTo(x, y)
                    // Redrawing with the model off the stack leaves it visible only through the
                    // cache.
                    mHistory?.redrawCanvas()
                    model.draw(cacheCanvas)
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (!isDrawing) return
                clearCache()
                mModel?.also { model ->
                    if (resizing) {
                        // The top-left corner stays fixed, so the space left is the layer size
                        // minus the left and top edges. If no space is left, dragScale returns 1.
                        val resize = BitmapGeometry.dragScale(
                            width = resizeBounds.width(),
                            height = resizeBounds.height(),
                            dx = x - startX,
                            dy = y - startY,
                            maxWidth = max(0f, width - resizeBounds.left),
                            maxHeight = max(0f, height - resizeBounds.top)
                        )
                        model.resizeBy(resize)
                        // A tolerance keeps float noise from counting as an edit.
                        changed = abs(resize - 1f) > 0.0001f
                    } else {
                        model.moveTo(x, y)
                        changed = x != startX || y != startY
                    }
                    model.draw(cacheCanvas)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (!isDrawing) return
                val cancel = event.actionMasked == MotionEvent.ACTION_CANCEL
                mModel?.let { model ->
                    if (!cancel && changed) {
                        mClearRedo()
                        model.save()
                    } else {
                        model.discardChanges()
                    }
                    // The model is pushed back in either case, which puts it on top of the
                    // history.
                    mHistory?.mUndoStack?.push(model)
                    mHistory?.redrawCanvas()
                }
                clearCache()
                isDrawing = false
                mModel = null
                resizing = false
            }
        }
    }

    fun drawBitmap() {
        if (mBitmap.bitmap != null) {
        // Example: a 1000x500 bitmap on a 1080x1920 layer fits within 378x672 at scale 0.378,
        // giving 378x189. Centred at (540, 960), its bounds are 351 to 729 across and 865.5 to
        // 1054.5 down.
        val size = BitmapGeometry.fitSize(
            mBitmap.bitmap!!.width.toFloat(),
            mBitmap.bitmap!!.height.toFloat(),
            width * 0.35f,
            height * 0.35f
        )
        val px = width / 2f
        val py = height / 2f
        bounds.set(
            px - size.first / 2f,
            py - size.second / 2f,
            px + size.first / 2f,
            py + size.second / 2f
        )

            // The bounds field is copied so that later reuse of it cannot change this history
            // entry.
            mAddHistory(HistoryUtil.toHistory(mBitmap.bitmap!!, RectF(bounds)))
        }
    }

    // Pops the undo stack until a bitmap under (x, y) is found; everything popped above it is pushed back.
    private fun getTop(x: Float, y: Float): BitmapModel? {
        mHistory ?: return null
        val temp = Stack<Model>()
        var find: BitmapModel? = null
        // Popped models go into temp and are pushed back in reverse order, which restores the
        // stack minus the found model.
        while (mHistory?.mUndoStack?.isNotEmpty() == true) {
            val it = mHistory?.mUndoStack?.pop() ?: break
            Log.i("DRAW", "it $it")
            // The search starts from the top, so where bitmaps overlap, the one added last wins.
            if (it is BitmapModel && it.dispatcherBitmap(x, y)) {
                find = it
                Log.i("DRAW", "find it $it")
                break
            }
            temp.push(it)
        }
        while (temp.isNotEmpty()) {
            mHistory?.mUndoStack?.push(temp.pop())
        }
        return find
    }

    class BitmapContainer {
        var bitmap: Bitmap? = null
    }
}
