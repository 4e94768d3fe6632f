/*
 * Turns touches into a single length-measurement line drawn on the layer's cache bitmap, labelled
 * with a length converted by the delegate. onCreate must run first: it binds the shared
 * HistoryUtil, whose undo stack holds the committed models, and redraws with Model.explode set,
 * which onDestroy clears again. A down touch does one of three things: it starts a new line, it
 * restarts a line from a grabbed endpoint, or it lifts an existing model out of the undo stack to
 * drag it. Moves redraw the preview on the cache, and an up touch commits it to history. Lengths
 * can also be set from code through the add and update methods.
 */
package com.github.velvivex.palette.view.layer

import android.graphics.Bitmap
import android.graphics.Paint
import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import com.github.velvivex.palette.util.CalibrationDelegate
import com.github.velvivex.palette.util.CanvasUtil
import com.github.velvivex.palette.util.HistoryUtil
import com.github.velvivex.palette.view.ShapeMeasure.LineMeasureShape
import com.github.velvivex.palette.view.model.CalibrationPathModel
import com.github.velvivex.palette.view.model.Model
import java.util.Stack
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sqrt

class CalibrationCacheLayer(
        format: Bitmap.Config?, width: Int, height: Int, paint: Paint,
        val textPaing: Paint) : CacheLayer(format, width, height, paint) {

    var delegate: CalibrationDelegate? = null

    private lateinit var mHistory: HistoryUtil

    private val shape: LineMeasureShape = LineMeasureShape()
    private var preX = 0f
    private var preY = 0f

    /**
     * Starts a second in the past, so the first warning is logged even when uptime is still under
     * 1000 ms.
     */
    private var lastWarningTime = -1000L

    // Logs at most one warning per second
    private fun logInvalidCalibration(message: String) {
        val now = SystemClock.uptimeMillis()
        if (now - lastWarningTime < 1000) return
        lastWarningTime = now
        Log.w("CalibrationDiag", message)
    }

    /**
     * Must be called before any touch or length call, because mHistory is lateinit. It empties the
     * redo stack and sets the global Model.explode flag before redrawing, so the redraw already
     * reflects the flag.
     */
    fun onCreate(history: HistoryUtil) {
        this.mHistory = history

        mHistory.mRedoStack.clear()

        Model.explode = true
        mHistory.redrawCanvas()
    }

    /**
     * Clears Model.explode and redraws before the base teardown.
     */
    override fun onDestroy() {
        Model.explode = false
        mHistory.redrawCanvas()

        super.onDestroy()
    }

    /**
     * Holds the model being dragged, which getTop has taken out of the undo stack. It is null
     * while a new line is being drawn.
     */
    private var mModel: Model? = null
    /**
     * Both paints are assigned on each new line and by addCalibrationPathLength; MOVE and UP on a
     * new line rely on the DOWN having set them.
     */
    private lateinit var mPaint: Paint
    private lateinit var mTextPaint: Paint

    override fun onTouchEvent(event: MotionEvent, scale: Float) {
        // A non-finite or non-positive scale, or a bad raw coordinate, aborts any gesture in
        // progress and wipes the preview.
        if (!scale.isFinite() || scale <= 0 ||
                !event.x.isFinite() || !event.y.isFinite()) {
            logInvalidCalibration("touch rejected action=${event.action} scale=$scale touch=${event.x},${event.y} cache=${width}x${height}")
            isDrawing = false
            clearCache()
            return
        }

        val x = event.x / scale
        val y = event.y / scale
        // Division can still overflow, because a finite touch divided by a tiny positive scale
        // becomes infinite.
        if (!x.isFinite() || !y.isFinite()) {
            logInvalidCalibration("scaled touch rejected action=${event.action} scale=$scale touch=${event.x},${event.y} scaled=$x,$y cache=${width}x${height}")
            isDrawing = false
            clearCache()
            return
        }
        // Move and up events are ignored unless a down was accepted, which also guarantees that
        // the paints and preX/preY are set.
        if (event.action != MotionEvent.ACTION_DOWN && !isDrawing) {
            return
        }
        if (event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_UP) {
            Log.i(
                    "CalibrationDiag",
                    "touch action=${event.action} scale=$scale touch=${event.x},${event.y} scaled=$x,$y start=$preX,$preY cache=${width}x${height}"
            )
        }

        // Every accepted event starts from an empty cache, and the preview is redrawn from scratch
        // below.
        clearCache()

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {

                isDrawing = true
                var top = this.getTop(x, y)
                mModel = top
                if (top == null) {

                    // Only one calibration line is kept, so starting a new one drops every
                    // existing one.
                    removeLastCalibration()

                    mPaint = CanvasUtil.paintCopy(paint)
                    mTextPaint = CanvasUtil.paintCopy(textPaing)
                    if (this.shape.isFull) {
                        mPaint.style = Paint.Style.FILL_AND_STROKE
                    }

                    preX = x
                    preY = y
                    mClearRedo()

                    mHistory.redrawCanvas()
                } else {
                    if (top is CalibrationPathModel) {
                        // Grabbing an endpoint of a calibration line discards that line and starts
                        // a new one anchored at the returned point, so the rest of the gesture
                        // follows the new-line branch.
                        var result = top.isTouchOnEndPoint(x, y)
                        if (result != null) {
                            removeLastCalibration()
                            mModel = null

                            mPaint = CanvasUtil.paintCopy(paint)
                            mTextPaint = CanvasUtil.paintCopy(textPaing)
                            if (this.shape.isFull) {
                                mPaint.style = Paint.Style.FILL_AND_STROKE
                            }

                            preX = result.first
                            preY = result.second
                            mClearRedo()

                            mHistory.redrawCanvas()
                            return
                        }
                    }

                    // getTop popped top out of the undo stack, so this redraw leaves it out and
                    // only the cache shows it while it is dragged.
                    mHistory.redrawCanvas()

                    top.startTo(x, y)
                    top.draw(cacheCanvas)
                }
            }
            MotionEvent.ACTION_MOVE -> {
                var currentModel = mModel
                if (currentModel == null) {
                    val path = shape.getShape(preX, preY, x, y)

                    clearCache()

                    cacheCanvas.drawPath(path, mPaint)

                    val formatedLength = getFormatedLengthString(x, y)
                    // Measured in the same screen units as preX/preY, before any conversion by the
                    // delegate.
                    val textLen = textLength(formatedLength)
                    shape.getMeasureConnectPoints(preX, preY, x, y, textLen, height,
                            getTextHeight(formatedLength, mTextPaint.textSize), width)

                    // Centres the label as half the line length minus 60, never negative: a 300 px
                    // line gives 90 and a 100 px line gives 0. The text sits 10 px above the path.
                    val scaleOffset = max(lengthBetweed(preX, preY, x, y)/2 - 60, 0f)

                    cacheCanvas.drawTextOnPath(formatedLength, path, scaleOffset, -10f, mTextPaint)
                } else {
                    currentModel.moveTo(x, y)
                    mModel?.draw(cacheCanvas)
                }
            }
            MotionEvent.ACTION_UP -> {
                isDrawing = false

                var currentModel = mModel
                if (currentModel == null) {

                    val path = CanvasUtil.pathCopy(shape.getShape(preX, preY, x, y))

                    val text = getFormatedLengthString(x, y)
                    val textLen = textLength(text)
                    shape.getMeasureConnectPoints(preX, preY, x, y, textLen, height,
                            getTextHeight(text, mTextPaint.textSize), width)

                    val scaleOffset = max(lengthBetweed(preX, preY, x, y)/2 - 60, 0f)


                    // Commits the line with both endpoints as a calibration history entry, then
                    // clears the preview from the cache.
                    mAddHistory(HistoryUtil.toCalibrationHistory(
                            mPaint, mTextPaint, path, text, scaleOffset, -10f,
                            Pair(preX, preY), Pair(x, y)
                    ))

                    clearCache()

                    // The delegate receives the length in scaled screen pixels, not the converted
                    // value shown in the label.
                    delegate?.calibrationPixelDidUpdate(shape.lengthBetweed(preX, preY, x, y))
                } else {
                    // The dragged model is saved and pushed back onto the undo stack it was popped
                    // from, then the canvas redraws with it in place.
                    currentModel.save()

                    mHistory.mUndoStack.push(currentModel)

                    mHistory.redrawCanvas()
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                isDrawing = false

                val currentModel = mModel
                if (currentModel != null) {
                    currentModel.discardChanges()
                    mHistory.mUndoStack.push(currentModel)

                    mHistory.redrawCanvas()
                }
            }
        }
    }

    /**
     * Gives a rough label width of 21 px per character, trailing spaces included: "124px   " has 8
     * characters, giving 168.
     */
    private fun textLength(text: String): Float {
        return text.length * 21f
    }

    /**
     * Without a delegate the conversion gives 0 and the label reads 0px; negative or non-finite
     * results fall back to the same label. The value is rounded to whole pixels, so 123.6 becomes
     * 124px, and three spaces are appended.
     */
    private fun getFormatedLengthString(length: Float): String {
        val streamPixel = delegate?.getStreamPixelFromScreenPixel(length) ?: 0f
        if (!streamPixel.isFinite() || streamPixel < 0) {
            logInvalidCalibration("invalid label screenPixel=$length streamPixel=$streamPixel")
            return "0px   "
        }
        return String.format("%.0fpx   ", streamPixel)
    }

    /**
     * Measures from the stored start point preX/preY to the given point.
     */
    private fun getFormatedLengthString(x: Float, y: Float): String {
        return getFormatedLengthString(shape.lengthBetweed(preX, preY, x, y))
    }

    /**
     * Computes the Euclidean distance in double: (0,0) to (30,40) gives 50.
     */
    fun lengthBetweed(x: Float, y: Float, endX: Float, endY: Float): Float {
        return sqrt((x.toDouble() - endX).pow(2.0) + (y.toDouble() - endY).pow(2.0)).toFloat()
    }

    /**
     * Searches the undo stack from the newest model down for the first one that claims the touch;
     * calibration lines also accept a hit through dispatcherCalibration. Models passed over are
     * restored in their original order, but the matching one stays out of the stack, so the caller
     * must push it back.
     */
    private fun getTop(x: Float, y: Float): Model? {
        val stack = Stack<Model>()

        var m: Model? = null

        while (!mHistory.mUndoStack.isEmpty()) {
            val model = mHistory.mUndoStack.pop()
            Log.i("innerCalibra", "has model $model")
            if ((model is CalibrationPathModel && model.dispatcherCalibration(x, y))
                    || model.dispatcher(x, y)) {
                m = model
                break
            } else {
                stack.push(model)
            }
        }

        while (!stack.isEmpty()) {
            mHistory.mUndoStack.push(stack.pop())
        }

        return m
    }

    fun removeLastCalibration() {
        // Walks from the top down, so removing an entry never shifts an index not yet visited.
        // Every calibration model is removed, not only the newest.
        for (index in mHistory.mUndoStack.size - 1 downTo 0) {
            if (mHistory.mUndoStack[index] is CalibrationPathModel) {
                if (mHistory.mUndoStack.size > index) {
                    mHistory.mUndoStack.removeAt(index)
                }
            }
        }
    }

    /**
     * Adds a horizontal line of the given length centred in the view: for a 1080x1920 view and a
     * length of 400, the ends are (340, 960) and (740, 960). Existing calibration lines are left
     * in the stack.
     */
    fun addCalibrationPathLength(viewWidth: Int, viewHeight: Int, length: Float) {
        if (!length.isFinite() || length <= 0) {
            logInvalidCalibration("add path rejected length=$length view=${viewWidth}x${viewHeight}")
            return
        }
        mPaint = CanvasUtil.paintCopy(paint)
        mTextPaint = CanvasUtil.paintCopy(textPaing)
        val point0 = Pair((viewWidth.toFloat() - length) / 2f, (viewHeight / 2).toFloat())
        val point1 = Pair((viewWidth.toFloat() + length) / 2f, (viewHeight / 2).toFloat())

        val scaleOffset = max(length/2 - 60, 0f)

        val text = getFormatedLengthString(length)
        val path = CanvasUtil.pathCopy(shape.getShape(
                point0.first, point0.second, point1.first, point1.second))

        mAddHistory(HistoryUtil.toCalibrationHistory(
                mPaint, mTextPaint, path, text, scaleOffset, -10f, point0, point1))

        mHistory.redrawCanvas()
    }

    fun updateCalibrationPathLength(length: Float) {
        if (!length.isFinite() || length <= 0) {
            logInvalidCalibration("update path rejected length=$length")
            return
        }
        // Finds the newest calibration model. If there is none, index stays -1 and nothing
        // changes.
        var index = -1
        var i = 0
        for (v in mHistory.mUndoStack.reversed()) {
            if (v is CalibrationPathModel) {
                // Position in the reversed view mapped back to the stack index
                index = mHistory.mUndoStack.size - 1 - i
                break
            }
            i++
        }

        if (index >= 0) {
            val model = mHistory.mUndoStack[index] as CalibrationPathModel
            val startX = model.startPoint.first
            val startY = model.startPoint.second
            val endX = model.endPoint.first
            val endY = model.endPoint.second
            val originalLength = lengthBetweed(startX, startY, endX, endY)
            // A zero-length line has no direction to scale along.
            if (!originalLength.isFinite() || originalLength <= 0) {
                logInvalidCalibration("update path rejected originalLength=$originalLength start=$startX,$startY end=$endX,$endY length=$length")
                return
            }

            // Keeps the start point and scales the end along the same direction: with start (0,0),
            // end (30,40) and a new length of 100, the original length is 50, the ratio is 2 and
            // the end becomes (60,80).
            val ratio = length / originalLength
            val finalX = startX + ((endX - startX) * ratio)
            val finalY = startY + ((endY - startY) * ratio)
            if (!finalX.isFinite() || !finalY.isFinite()) {
                logInvalidCalibration("update path rejected endpoint=$finalX,$finalY originalLength=$originalLength length=$length")
                return
            }

            val newPath = CanvasUtil.pathCopy(shape.getShape(model.startPoint.first, model.startPoint.second, finalX, finalY))
            val text = getFormatedLengthString(length)
            val scaleOffset = max(length/2 - 60, 0f)

            // Replaces the entry at the same stack position, using the paints last assigned by a
            // touch or an add, or fresh copies if none has been assigned yet.
            if (!::mPaint.isInitialized) {
                mPaint = CanvasUtil.paintCopy(paint)
            }
            if (!::mTextPaint.isInitialized) {
                mTextPaint = CanvasUtil.paintCopy(textPaing)
            }
            mHistory.mUndoStack[index] = HistoryUtil.toCalibrationHistory(
                    mPaint, mTextPaint, newPath, text, scaleOffset, -10f, model.startPoint, Pair(finalX, finalY))

            mHistory.redrawCanvas()
        }
    }
}
