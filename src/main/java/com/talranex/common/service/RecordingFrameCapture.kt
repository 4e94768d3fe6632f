package com.talranex.common.service

import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface

/**
 * The surface a screen recording's virtual display draws into: every frame that arrives on
 * [surface] is copied into a bitmap, drawn on to the recorder's input surface, and, when a still
 * was asked for with [capture], handed to that callback as its own copy (the callback recycles it).
 * Frames are handled on a thread of their own. A frame that cannot be passed on is reported once to
 * [onError]; [release] stops it all.
 */
class RecordingFrameCapture(
    private val width: Int,
    private val height: Int,
    private val recorderSurface: Surface,
    private val onError: (String) -> Unit,
) {
    private val thread = HandlerThread("RecordingFrameCapture").apply { start() }
    private val handler = Handler(thread.looper)
    private val reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2)
    private var frame: Bitmap? = null
    private var pendingCapture: ((Bitmap) -> Unit)? = null
    private var failed = false
    private var released = false

    /** The surface to give the virtual display. */
    val surface: Surface = reader.surface

    init {
        reader.setOnImageAvailableListener({ onFrame() }, handler)
    }

    /** Hands the next frame to [callback] (on the capture thread); a second request replaces the first. */
    fun capture(callback: (Bitmap) -> Unit) {
        handler.post { pendingCapture = callback }
    }

    fun release() {
        handler.post {
            released = true
            reader.close()
            frame?.recycle()
            frame = null
            thread.quitSafely()
        }
    }

    private fun onFrame() {
        if (released) return
        val image = try {
            reader.acquireLatestImage()
        } catch (e: IllegalStateException) {
            null
        } ?: return
        try {
            val plane = image.planes[0]
            // Rows may be padded: the bitmap is as wide as a row holds pixels, then cut to size.
            val rowPixels = plane.rowStride / plane.pixelStride
            var bitmap = frame
            if (bitmap == null || bitmap.width != rowPixels || bitmap.height != height) {
                bitmap?.recycle()
                bitmap = Bitmap.createBitmap(rowPixels, height, Bitmap.Config.ARGB_8888)
                frame = bitmap
            }
            plane.buffer.rewind()
            bitmap!!.copyPixelsFromBuffer(plane.buffer)
            val canvas = recorderSurface.lockCanvas(null)
            try {
                canvas.drawBitmap(bitmap, 0f, 0f, null)
            } finally {
                recorderSurface.unlockCanvasAndPost(canvas)
            }
            pendingCapture?.let { callback ->
                pendingCapture = null
                callback(Bitmap.createBitmap(bitmap, 0, 0, width, height))
            }
        } catch (e: Exception) {
            if (!failed) {
                failed = true
                onError(e.toString())
            }
        } finally {
            image.close()
        }
    }
}
