/*
 * Draws a bitmap scaled by a history entry's bitmapScale and optionally shifted by its move
 * offset, keeping the resulting rectangle for hit tests. drawHistory fills mBounds, and the
 * dispatcher methods fall back to a copy of it when frameBounds is empty. A hit lands inside the
 * rectangle or near its bottom-right corner.
 */
package com.github.velvivex.palette.view.model

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.util.Log

class BitmapModel(private val bitmap: Bitmap, private val bounds: RectF) : Model() {

    /**
     * Holds the scaled and moved rectangle in screen space. Drawing uses the unmoved bounds
     * because the canvas matrix adds the translation.
     */
    private val mBounds = RectF()
    // Translation applied to the canvas when the bitmap is moved
    private val mMatrix = Matrix()

    override fun drawHistory(canvas: Canvas, history: History, isBounds: Boolean): Boolean {
        Log.i("SelectCacheLayer", "drawHistory bounds $bounds")
        mBounds.set(bounds)
        // Scaling keeps the top-left corner fixed. For example, a 100x50 bounds with bitmapScale 2
        // becomes 200x100.
        mBounds.right = mBounds.left + mBounds.width() * history.bitmapScale
        mBounds.bottom = mBounds.top + mBounds.height() * history.bitmapScale
        mMatrix.reset()
        if (history.isMove()) {
            mMatrix.setTranslate(history.x, history.y)
            move(mBounds, history.x, history.y)
        }
        Log.i("SelectCacheLayer", "drawHistory mBounds $mBounds")

        setLayerIfNeeded(canvas, Paint())
        canvas.setMatrix(mMatrix)
        canvas.drawBitmap(bitmap, null, RectF(bounds.left, bounds.top,
                bounds.left + bounds.width() * history.bitmapScale,
                bounds.top + bounds.height() * history.bitmapScale), null)
        drawEraser(canvas, History(0f, 0f, false, 0f, false, 0f, 0f, false, 0f))
        canvas.restore()

        frameBounds = RectF(mBounds)
        if (isBounds) {
            frameBounds.addWidth(5f)
            Log.i("SelectCacheLayer", "drawHistory frameBounds $frameBounds")
        }
        return isBounds
    }

    override fun dispatcher(x: Float, y: Float): Boolean = dispatcherBitmap(x, y)

    override fun updateColor(color: Int) = TODO("not implemented")

    override fun shouldAddEraserPath(rect: RectF): Boolean = false

    fun dispatcherBitmap(x: Float, y: Float): Boolean {
        if (frameBounds.isEmpty) {
            frameBounds = RectF(mBounds)
        }
        Log.i("SelectCacheLayer", "drawHistory x: $x y: $y $frameBounds")
        return innerBitmap(frameBounds, x, y)
    }

    fun dispatcherBitmapRightBottom(x: Float, y: Float): Boolean {
        if (frameBounds.isEmpty) {
            frameBounds = RectF(mBounds)
        }
        return innerBitmapRightBottom(frameBounds, x, y)
    }

    fun oriStartPoint(): kotlin.Pair<Float, Float> = Pair(mBounds.left, mBounds.top)

    fun currentBounds(): RectF = RectF(mBounds)

    fun resizeBy(factor: Float) {
        // Scales from the undo-stack top rather than the current value, so repeated calls don't
        // compound. For example, a stored scale of 1.5 with factor 2 gives 3.
        mHistory.bitmapScale = (mUndoStack.peek() as History).bitmapScale * factor
    }

    private fun innerBitmap(rect: RectF, x: Float, y: Float): Boolean {
        Log.i("SelectCacheLayer", "innerBitmap x:$x y: $y l: ${rect.left} r: ${rect.right} t: ${rect.top} b: ${rect.bottom}")
        // The comparisons are strict, so a point exactly on an edge misses the body test but can
        // still hit the corner zone.
        return x > rect.left && x < rect.right && y > rect.top && y < rect.bottom ||
                innerBitmapRightBottom(rect, x, y)
    }

    private fun innerBitmapRightBottom(rect: RectF, x: Float, y: Float): Boolean {
        Log.i("DRAW", "x:$x y: $y l: ${rect.left} r: ${rect.right} t: ${rect.top} b: ${rect.bottom}")
        // Checks a 100-unit square centred on the bottom-right corner. With right 200 and bottom
        // 100, the point (240, 130) hits.
        return x > rect.right - 50f && x < rect.right + 50f && y > rect.bottom - 50f && y < rect.bottom + 50f
    }
}
