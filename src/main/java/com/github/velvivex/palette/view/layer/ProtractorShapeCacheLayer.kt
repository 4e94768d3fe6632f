/*
 * Lets the user draw and measure an angle with two touch strokes. The first drag draws one arm
 * from the touch-down point, and lifting the finger fixes the vertex there. The next drag draws
 * the second arm from the vertex to the finger and adds a dashed leader labelled with the angle in
 * degrees. Lifting again hands the arms, leader and label to mAddHistory and clears the cache.
 * `state` tracks the phase, and preX/preY (start) and centerX/centerY (vertex) carry over between
 * the two gestures. Both getShape overloads rebuild the shared `path` field, so any path that must
 * be kept is passed through CanvasUtil.pathCopy.
 */
package com.github.velvivex.palette.view.layer

import android.graphics.Bitmap
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.util.Log
import android.view.MotionEvent

import com.github.velvivex.palette.util.CanvasUtil
import com.github.velvivex.palette.util.HistoryUtil

import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.sqrt

class ProtractorShapeCacheLayer(
    format: Bitmap.Config,
    width: Int,
    height: Int,
    paint: Paint,
    val textPaint: Paint
) : CacheLayer(format, width, height, paint) {
    //0,清空状态 1,绘制第一条边 2,绘制第二条边
    private var state = 0

    /**
     * Start of the first arm, set once per angle.
     */
    private var preX = 0F
    private var preY = 0F
    /**
     * Vertex of the angle, set when the first stroke lifts.
     */
    private var centerX = 0F
    private var centerY = 0F

    /**
     * Both are assigned only when a new angle starts, so reading them before that first
     * ACTION_DOWN throws.
     */
    private lateinit var mPaint: Paint
    private lateinit var mDashedPaint: Paint
    /**
     * Reused by both getShape overloads, and each call resets it.
     */
    val path: Path = Path()
    private  var dashPath: Path = Path()

    /**
     * Coordinates are divided by scale into layer space, e.g. a touch at x 300 with scale 1.5 maps
     * to 200.
     */
    override fun onTouchEvent(event: MotionEvent, scale: Float) {
        val eventx = event.x / scale
        val eventy = event.y / scale
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                setDrawing(true)
                if (state == 0) {
                    mPaint = CanvasUtil.paintCopy(paint)
                    mDashedPaint = CanvasUtil.paintCopy(paint)
                    // DashPathEffect lengths alternate on/off: 1 on, 4 off, 7 on, 8 off.
                    val intervals = floatArrayOf(1.0f, 4.0f, 7.0f, 8.0f)
                    val phase = 1.0f
                    val dashedPathEffect = DashPathEffect(intervals, phase)
                    mDashedPaint.pathEffect = dashedPathEffect
                    preX = eventx
                    preY = eventy
                    mClearRedo()
                    state = 1
                }
            }
            MotionEvent.ACTION_MOVE -> {
                // State 1 draws only the first arm, from start to finger. Otherwise both arms and
                // the angle leader are drawn.
                if (state == 1) {
                    val path = getShape(preX, preY, eventx, eventy)
                    clearCache()
                    cacheCanvas.drawPath(path, mPaint)
                } else {
                    val path = getShape(preX, preY, centerX, centerY, eventx, eventy)
                    clearCache()
                    cacheCanvas.drawPath(path, mPaint)
                    dashPath = Path().apply { 
                        reset()
                    }
                    dashPath!!.moveTo(preX, preY)

                    val startX = preX
                    val startY = preY
                    //开始定位
                    var sign = if ((centerY > startY)) -1.0f else 1.00f // true 角在上 反之角在下
                    val divisionValue = 50 * sign
                    val startDivisionX = startX  // 直线起点
                    val startDivisionY = startY + divisionValue  //直线终点

                    // With divisionValue ±50 this is always 50 + 10 = 60, so the text begins 10
                    // units past the corner, on the horizontal segment.
                    val textY =
                        abs(startDivisionY - startY) + Math.abs(divisionValue) / 5f  //角度字符串在路径上的水平偏移
                    dashPath!!.lineTo(startDivisionX, startDivisionY)
                    //计算角度
                    val r1 = angle(preX, preY, centerX, centerY, eventx, eventy)
                    //开始写角度
                    val s = String.format("%.2f°", r1)
                    // The horizontal tail gets 20 units per character, e.g. "45.00°" (6 chars)
                    // gives 120.
                    dashPath!!.lineTo(startDivisionX + s.length * 20, startDivisionY)
                    cacheCanvas.drawPath(dashPath!!, mDashedPaint)
                    // A vOffset of -10 lifts the text 10 units above the dashed line.
                    cacheCanvas!!.drawTextOnPath(s, dashPath!!, textY, -10f, textPaint)

                }
            }
            MotionEvent.ACTION_UP -> {
                // The first lift fixes the vertex at the lift point and waits for the second
                // stroke.
                if (state == 1) {
                    state = 2
                    centerX = eventx
                    centerY = eventy
                    CanvasUtil.pathCopy(getShape(preX, preY, eventx, eventy))
                } else {
                    //把之前的路径记录下来
                    state = 0
                    setDrawing(false)
                    val startX = preX
                    val startY = preY
                    //开始定位
                    var sign = if ((centerY > startY)) -1.0f else 1.00f // true 角在上 反之角在下
                    val divisionValue = 50 * sign
                    val startDivisionY = startY + divisionValue  //直线终点

                    val textY =
                        abs(startDivisionY - startY) + abs(divisionValue) / 5f  //角度字符串在路径上的水平偏移
                    //计算角度
                    val r1 = angle(preX, preY, centerX, centerY, eventx, eventy)
                    // Stored as a lambda, so history receives a text producer that captures r1.
                    val text = { String.format("%.2f°", r1) }
                    // Rebuilt from the lift point with the same geometry as the ACTION_MOVE
                    // leader, so the stored leader matches the final angle.
                    dashPath = Path().apply {
                        moveTo(startX, startY)
                        lineTo(startX, startDivisionY)
                        lineTo(startX + String.format("%.2f°", r1).length * 20, startDivisionY)
                    }
                    // Copied because getShape returns the shared `path`, which the next call
                    // resets.
                    val tempPath = CanvasUtil.pathCopy(getShape(preX, preY, centerX, centerY, eventx, eventy))
                    mAddHistory.invoke(
                        HistoryUtil.toHistory(
                            mPaint,
                            textPaint,
                            tempPath,
                            dashPath,
                            text,
                            (textY),
                            (-10f)
                        )
                    )
                    clearCache()
                    Log.e("UP:", "$r1")
                }
            }
        }
    }


    /**
     * The control point equals the start point, so quadTo yields a straight segment.
     */
    fun getShape(x: Float, y: Float, endX: Float, endY: Float): Path {
        path.reset()
        path.moveTo(x, y)
        path.quadTo(x, y, endX, endY)
        return path
    }

    fun getShape(x: Float, y: Float, centerX: Float, centerY: Float, endX: Float, endY: Float): Path {
        path.reset()
        path.moveTo(x, y)
        path.quadTo(x, y, centerX, centerY)
        path.quadTo(centerX, centerY, endX, endY)
        return path
    }

    /**
     * The angle at the vertex is acos of the dot product over the product of the arm lengths,
     * converted to degrees, so it lies in 0..180. Example: (10,0), vertex (0,0), (0,10) gives dot
     * 0 and 90°. A zero-length arm makes the denominator zero and the result NaN.
     */
    fun angle(x: Float, y: Float, centerX: Float, centerY: Float, endX: Float, endY: Float): Double { //参数 centerX centerY 圆心坐标
        val x1 = x - centerX
        val y1 = y - centerY
        val x2 = endX - centerX
        val y2 = endY - centerY
        var cosA = (x1 * x2 + y1 * y2).toDouble() / (sqrt((x1 * x1 + y1 * y1).toDouble()) * sqrt(
            (x2 * x2 + y2 * y2).toDouble()
        ))
        val angleA = acos(cosA)
        return angleA * 180 / 3.1415926535897
    }

}
