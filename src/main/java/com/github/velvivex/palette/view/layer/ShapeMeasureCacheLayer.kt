/*
 * Draws a measured shape in one stroke, with the shape's geometry, label text and leader points
 * all supplied by ShapeMeasure. ACTION_DOWN stores the start point and prepares fresh paints and a
 * new leader path. Each ACTION_MOVE clears the cache and redraws the shape from start to finger,
 * plus a dashed leader whose horizontal tail carries the label. ACTION_UP stores the shape,
 * leader, paints and a label producer through mAddHistory and clears the cache. Any exception in
 * the handler is logged, drawing stops and the cache is cleared.
 */
package com.github.velvivex.palette.view.layer

import android.graphics.Bitmap
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.util.Log
import android.view.MotionEvent

import com.github.velvivex.palette.util.CalibrationDelegate
import com.github.velvivex.palette.util.CanvasUtil
import com.github.velvivex.palette.util.HistoryUtil
import com.github.velvivex.palette.view.shape.ShapeMeasure

import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * textPaing is the template for mTextPaint, which is taken fresh on every ACTION_DOWN.
 */
class ShapeMeasureCacheLayer(
    val shape: ShapeMeasure,
    format: Bitmap.Config,
    width: Int,
    height: Int,
    paint: Paint,
    val textPaing: Paint
) : CacheLayer(format, width, height, paint) {

    /**
     * Start point of the current stroke.
     */
    private var preX = 0F
    private var preY = 0F
    private lateinit var mPaint: Paint
    private lateinit var mDashedPaint: Paint
    /**
     * Created on each ACTION_DOWN. ACTION_UP stores it as the last ACTION_MOVE built it.
     */
    private lateinit var dashPath: Path
    private lateinit var mTextPaint: Paint
    /**
     * Passed unchanged to shape.getText, and may be null.
     */
    var delegate: CalibrationDelegate? = null

    override fun onTouchEvent(event: MotionEvent, scale: Float) {
        val eventx = event.x / scale
        val eventy = event.y / scale
        // Reading the lateinit paints or dashPath before any ACTION_DOWN throws, and this catch
        // handles it like any other failure.
        try {
            Log.i("BoardView", "eventx ${eventx} eventy ${eventy}")
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    setDrawing(true)
                    mPaint = CanvasUtil.paintCopy(paint)
                    mDashedPaint = CanvasUtil.paintCopy(paint)
                    dashPath = Path()
                    val intervals = floatArrayOf(1.0f, 4.0f, 7.0f, 8.0f)
                    val phase = 1.0f
                    val dashedPathEffect = DashPathEffect(intervals, phase)
                    mDashedPaint.pathEffect = dashedPathEffect
                    mTextPaint = CanvasUtil.paintCopy(textPaing)
                    // Filled shapes use FILL_AND_STROKE, and every other shape keeps the copied
                    // paint's style.
                    if (shape.isFull){
                        mPaint.style = Paint.Style.FILL_AND_STROKE
                    }
                    preX = eventx
                    preY = eventy
                    mClearRedo.invoke()
                }
                MotionEvent.ACTION_MOVE -> {
                    val path =
                        shape.getShape(preX, preY, eventx, eventy)
                    clearCache()
                    cacheCanvas.drawPath(path, mPaint)
                    val text = shape.getText(
                        preX, preY, eventx, eventy
                        , delegate
                    )
                    val s = text.invoke()
                    // Estimated width of the label in pixels, which sets both the leader's tail
                    // length and the point calculation.
                    var length = getTextLength(s)
                    var points = shape.getMeasureConnectPoints(preX, preY, eventx, eventy, getTextLength(s), height);
                    var startPoint = points.first
                    var endPoint = points.second
                    Log.i("ShapeMeasure", "after startX:${startPoint.first} startY:${startPoint.second} endX:${endPoint.first} endY:${endPoint.second}")
                    val max = Math.max(
                        (lengthBetweed(
                            preX, preY, eventx, eventy
                        ) / 2 - 60), 0f
                    )
                    dashPath.reset()
                    // For a vertical first segment this equals its length plus 10, e.g. y 100 to
                    // 160 gives 70, so the text starts 10 units past the corner.
                    val textY =
                        abs(endPoint.second - startPoint.second) + 10  //字符串在路径上的水平偏移
                    dashPath.moveTo(startPoint.first, startPoint.second)
                    dashPath.lineTo(endPoint.first, endPoint.second)
                    // The horizontal tail runs to the right by the estimated text width.
                    dashPath.lineTo(endPoint.first + length, endPoint.second)
                    cacheCanvas.drawPath(dashPath, mDashedPaint)
                    // A vOffset of -10 draws the label 10 units above the leader.
                    cacheCanvas.drawTextOnPath(s, dashPath, textY, -10f, mTextPaint)
                }
                MotionEvent.ACTION_UP -> {
                    setDrawing(false)
                    val tempPath = CanvasUtil.pathCopy(
                        shape.getShape(preX, preY, eventx, eventy)!!
                    )
                    var text = shape.getText(preX, preY, eventx, eventy,delegate)
                    var length = getTextLength(text.invoke())
                    var points = shape.getMeasureConnectPoints(preX, preY, eventx, eventy, length, height);
                    var startPoint = points.first
                    var endPoint = points.second
                    // Computed from the lift position with the same formula as in ACTION_MOVE.
                    val textY =
                        abs(endPoint.second - startPoint.second) + 10  //字符串在路径上的水平偏移
                    mAddHistory.invoke(
                        HistoryUtil.toHistory(
                            mPaint,
                            mTextPaint,
                            tempPath,
                            dashPath,
                            text,
                            textY,
                            -10f
                        )
                    )
                    clearCache()
                }
            }
        } catch (e: Exception) {
            Log.e("ShapeMeasure", "touch event failed", e)
            setDrawing(false)
            clearCache()
        }
    }

    /**
     * Assumes 21 units per character, e.g. an 8-character label gives 168.
     */
    private fun getTextLength(text: String): Float {
        return (text.length * 21).toFloat()
    }

    /**
     * Euclidean distance computed in Double, e.g. (0,0) to (3,4) gives 5.
     */
    fun lengthBetweed(x: Float, y: Float, endX: Float, endY: Float): Float {
        return sqrt(
            (x.toDouble() - endX).pow(2.0)
                    + (y.toDouble() - endY).pow(2.0)
        ).toFloat()
    }

}
