/*
 * Runs a foreground service that captures the screen through a MediaProjection, either as a single
 * still image or as an H.264 MP4 video. onStartCommand reads the permission result, screen size,
 * density and target path from the starting Intent. In image mode it mirrors the screen into an
 * ImageReader and saves a later frame as a bitmap. In video mode it mirrors the screen into a
 * RecordingFrameCapture surface tied to a MediaRecorder that writes a temporary file. While a
 * video runs, the companion's recordingService reference lets captureRecordingFrame, or a repeated
 * start with the image type, take stills from the recording. Ending the projection or stopping the
 * service leads to onDestroy, which releases everything, finalizes the video file and broadcasts
 * its path.
 */
package com.talranex.common.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.MediaRecorder
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.IBinder
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.WindowManager

import com.hezb.hplayer.ui.activity.MainActivity
import com.hezb.hplayer.util.Log
import com.talranex.app.ETGlobal
import com.talranex.common.tools.ThreadManager
import com.talranex.control.DepthFushionActivity

import java.io.File

class ScreenRecordService : Service() {
    companion object {
        val recordTypeImage = 0
        var recordTypeVideo = 1
            private set
        var showMenu = 3
            private set
        var showMaskParam = "showmask"
            private set

        private var recordingService: ScreenRecordService? = null

        var isStarted: Boolean = false
        /**
         * Returns false when no video session is set up, because recordingService is assigned only
         * after a video pipeline is built. Otherwise it asks that service for a snapshot and
         * returns true, even if the snapshot is then skipped because one is already pending or no
         * snapshot directory exists.
         */
        fun captureRecordingFrame(): Boolean {
            val service = recordingService ?: return false
            service.captureRecordingSnapshot()
            return true
        }
    }

    /**
     * Defaults to image mode and is overwritten from the starting Intent; onDestroy checks it to
     * decide whether to send the recording-finished broadcast.
     */
    private var recordType: Int = recordTypeImage
    private var resultCode: Int = 0
    private var resultData: Intent? = null
    private var mScreenWidth = 0
    private var mScreenHeight = 0
    private var mScreenDensity = 0
    /**
     * Target path of the current capture. In image mode it is cleared after the bitmap is saved,
     * which makes later frame callbacks return early.
     */
    private var filePath: String = ""
    /**
     * The recorder writes to filePath plus this suffix, and onDestroy renames the result to
     * filePath once stop() succeeds; for example, a path ending in clip.mp4 is recorded as
     * clip.mp4.tmp.
     */
    val tempFileSuffix = ".tmp"
    private var virtualDisplay: VirtualDisplay? = null
    private var mediaProjection: MediaProjection? = null
    private var mediaRecorder: MediaRecorder? = null
    var imageReader: ImageReader? = null
    /**
     * Set only after MediaRecorder.start(). It redirects later onStartCommand calls to snapshots
     * and tells onDestroy that stop() and the rename are needed.
     */
    private var recorderStarted = false
    private var recordingFrames: RecordingFrameCapture? = null
    /**
     * Prevents overlapping recording snapshots; it is set before a capture is requested and
     * cleared on the main thread after the broadcast.
     */
    private var recordingSnapshotPending = false

    var hasAddWindow: Boolean = false
    private var inflater: LayoutInflater? = null
    private var mWindowManager: WindowManager? = null
    private var wmParams: WindowManager.LayoutParams? = null
    private var wmMaskParams: WindowManager.LayoutParams? = null
    private var context: Context? = null

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()

        initWindow()

        // The foreground notification is built only on Android O and later, where a channel is
        // required; on older versions the service runs without startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val intent = Intent(this, MainActivity::class.java)

            // PendingIntent.FLAG_IMMUTABLE 标识 PendingIntent 为不可变（推荐）
            // PendingIntent.FLAG_MUTABLE 标识 PendingIntent 为可变更
            val pendingIntent =
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                  // From Android S a PendingIntent must declare its mutability, so this one is
                  // immutable, and FLAG_UPDATE_CURRENT replaces the extras of an existing one with
                  // request code 0.
                  PendingIntent.getActivity(
                    this,
                    0,
                    intent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                  )
              } else {
                  PendingIntent.getActivity(
                    this,
                    0,
                    intent,
                    0
                  )
              }

            val builder = Notification.Builder(this.applicationContext)
                .setContentIntent(pendingIntent)
                .setContentText("")
                .setWhen(System.currentTimeMillis())

            val channelId = "CHANNEL_ONE_ID"
            val channelName = "CHANNEL_ONE_NAME"
            // Minimum importance, together with no lights, no badge and secret lockscreen
            // visibility, keeps the required foreground notification quiet.
            val notificationChannel = NotificationChannel(
                channelId, channelName,
                NotificationManager.IMPORTANCE_MIN
            )

            notificationChannel.enableLights(false)
            notificationChannel.setShowBadge(false)
            notificationChannel.lockscreenVisibility = Notification.VISIBILITY_SECRET
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                notificationChannel
            )
            builder.setChannelId(channelId)

            val notification = builder.build()
            notification.defaults = Notification.DEFAULT_SOUND
            // startForeground needs a nonzero id; the notification stays shown while the service
            // is in the foreground.
            startForeground(1, notification)
        }
    }

    /**
     * Builds overlay parameters anchored at the top-left with a horizontal offset and marks the
     * window non-focusable so key input still reaches the windows behind it. The result is stored
     * in wmParams as a side effect and also returned.
     */
    private fun getParams_2(): WindowManager.LayoutParams {
        wmParams = WindowManager.LayoutParams()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            wmParams!!.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            wmParams!!.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
        }
        wmParams!!.format = PixelFormat.RGBA_8888
        wmParams!!.flags =
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
        wmParams!!.width = WindowManager.LayoutParams.WRAP_CONTENT
        wmParams!!.height = WindowManager.LayoutParams.WRAP_CONTENT
        wmParams!!.gravity = Gravity.TOP or Gravity.START
        wmParams!!.x = ETGlobal.W - 350
        wmParams!!.y = 0
        return wmParams!!
    }

    /**
     * Each read builds a fresh full-height overlay parameter set at the origin and also stores it
     * in wmMaskParams.
     */
    private val paramsMask: WindowManager.LayoutParams
        get() {
            wmMaskParams = WindowManager.LayoutParams()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                wmMaskParams!!.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            } else {
                wmMaskParams!!.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
            }
            wmMaskParams!!.format = PixelFormat.RGBA_8888
            wmMaskParams!!.flags =
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            wmMaskParams!!.width = WindowManager.LayoutParams.WRAP_CONTENT
            wmMaskParams!!.height = ViewGroup.LayoutParams.MATCH_PARENT
            wmMaskParams!!.gravity = Gravity.TOP or Gravity.START
            wmMaskParams!!.x = 0
            wmMaskParams!!.y = 0

            return wmMaskParams!!
        }

    /**
     * Only prepares the window manager, the layout parameters and the inflater; nothing is added
     * to the screen here.
     */
    private fun initWindow() {
        mWindowManager = getSystemService(WINDOW_SERVICE) as WindowManager?
        wmParams = getParams_2()
        wmMaskParams = paramsMask


        inflater = LayoutInflater.from(applicationContext)
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        // A second start during a video does not restart the session: an image-type request
        // becomes a still taken from the live recording, and any other type is ignored.
        if (recorderStarted) {
            if (intent.getIntExtra("recordType", recordTypeImage) == recordTypeImage) {
                captureRecordingSnapshot()
            }
            return START_NOT_STICKY
        }
        try {
            recordType = intent.getIntExtra("recordType", recordTypeImage)
            resultCode = intent.getIntExtra("resultCode", -1)
            val data = intent.getParcelableExtra<Intent>("resultData")
            mScreenWidth = intent.getIntExtra("mScreenWidth", 0)
            mScreenHeight = intent.getIntExtra("mScreenHeight", 0)
            mScreenDensity = intent.getIntExtra("mScreenDensity", 0)
            filePath = intent.getStringExtra("filePath") ?: ""
            Log.i(
                "ScreenRecordService",
                "resultCode " + resultCode + " resultData " + data + " filePath " + filePath
            )

            resultData = data
            // createMediaProjection throws if the permission data is missing or refused, which
            // lands in the catch below and stops the service.
            mediaProjection = createMediaProjection()
            // When the user or the system ends the projection, the service stops itself and
            // onDestroy performs all cleanup.
            mediaProjection?.registerCallback(object : MediaProjection.Callback() {
                override fun onStop() {
                    super.onStop()
                    Log.i("ScreenRecordService", "MediaProjection onStop")
                    stopSelf()
                }
            }, null)

            if (recordType == recordTypeImage) {
                createVirtualDisplayForImage()
                // Every new frame schedules startCapture. Frames that arrive after the file is
                // saved return early because filePath has been cleared.
                imageReader?.setOnImageAvailableListener(object : ImageReader.OnImageAvailableListener {
                    override fun onImageAvailable(reader: ImageReader?) {
                        startCapture()
                    }
                }, null)
            } else {
                mediaRecorder = createMediaRecorder()
                // Odd sizes are rounded up to even, for example 1079 becomes 1080, to match the
                // size the recorder was configured with.
                val recordingWidth = evenOrOdd(mScreenWidth)
                val recordingHeight = evenOrOdd(mScreenHeight)
                // Receives the recorder's input surface, and its own surface becomes the virtual
                // display target. Its capture method also supplies bitmaps for snapshots. A
                // reported failure stops the service on the main thread.
                recordingFrames = RecordingFrameCapture(
                    recordingWidth,
                    recordingHeight,
                    mediaRecorder!!.surface,
                ) { error ->
                    Log.e("ScreenRecordService", "Recording frame failed: $error")
                    ETGlobal.runOnMainThread { stopSelf() }
                }
                // The recorder is started before the virtual display exists. recorderStarted is
                // set right after, so onDestroy stops the recorder even if a later step throws.
                mediaRecorder?.start()
                recorderStarted = true
                virtualDisplay = createVirtualDisplayForVideo()
                // Assigned last, so captureRecordingFrame only reaches a service whose whole video
                // pipeline was built.
                recordingService = this
            }
        } catch (e: Exception) {
            Log.i("ScreenRecordService", e.toString())
            e.printStackTrace()
            stopSelf()
        }
        return START_NOT_STICKY
    }

    fun createMediaProjection() : MediaProjection {
        return (getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager).run {
            checkNotNull(getMediaProjection(resultCode, resultData!!)) {
                "Screen capture permission was not granted"
            }
        }
    }

    private fun createMediaRecorder(): MediaRecorder {
        val mediaRecorder = MediaRecorder()
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE)
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        // The bit rate is two bits per screen pixel, so a 1280 x 720 screen gives 1,843,200 bits
        // per second.
        mediaRecorder.setVideoEncodingBitRate(mScreenWidth * mScreenHeight * 2)
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
        mediaRecorder.setVideoSize(evenOrOdd(mScreenWidth), evenOrOdd(mScreenHeight))
        mediaRecorder.setVideoFrameRate(15)
        try {
            // If setting the output or preparing fails, the recorder is released before rethrowing
            // so it is not left open when the caller's catch runs.
            mediaRecorder.setOutputFile(filePath + tempFileSuffix)
            mediaRecorder.prepare()
        } catch (e: Exception) {
            mediaRecorder.release()
            throw e
        }

        return mediaRecorder
    }

    /**
     * Rounds odd values up to the next even number and leaves even values, including 0, unchanged.
     */
    private fun evenOrOdd(num: Int): Int {
        return if (num % 2 != 0) {
            (num + 1)
        } else {
            num
        }
    }

    /**
     * Mirrors the screen at its reported size into recordingFrames' surface. The non-null
     * assertion throws into onStartCommand's catch if no projection exists.
     */
    private fun createVirtualDisplayForVideo(): VirtualDisplay {
        return mediaProjection?.createVirtualDisplay(
            "mediaProjection", mScreenWidth, mScreenHeight, mScreenDensity,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
            recordingFrames?.surface, null, null
        )!!
    }

    private fun createVirtualDisplayForImage() {
        // The reader buffers up to 6 RGBA images; acquireLatestImage later discards older ones and
        // returns the newest.
        imageReader = ImageReader.newInstance(mScreenWidth, mScreenHeight, PixelFormat.RGBA_8888, 6)
        virtualDisplay = mediaProjection?.createVirtualDisplay(
            "ScreenShout", mScreenWidth, mScreenHeight, mScreenDensity,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
            imageReader?.surface, null, null
        )

        Log.i(
            "ScreenRecordService",
            "createVirtualDisplayForImage " + mediaProjection + " " + imageReader
        )
    }

    /**
     * Counts frame callbacks across the whole image session; the first four are discarded.
     */
    var imageCount = 0
    fun startCapture() {
        Log.i("ScreenRecordService", "in")
        // Runs on a pool thread, and the 200 ms sleep delays taking the newest image after the
        // frame callback.
        ThreadManager.getCache().execute {
            Thread.sleep(200)
            synchronized(this) {
            var image: Image? = null
            try {
                image = imageReader?.acquireLatestImage()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            //要不截图模糊，可能就是image还在解析，就直接截图，可以设置200或更大，都是黑屏
            imageCount++
            if (image == null || TextUtils.isEmpty(filePath) || imageCount < 5) {
                Log.i("ScreenRecordService", "will return")
                image?.close()
            } else {
                val width = image.getWidth()
                val height = image.getHeight()
                val planes = image.getPlanes()
                val buffer = planes[0].buffer
                //每个像素的间距
                val pixelStride = planes[0].pixelStride
                //总的间距
                val rowStride = planes[0].rowStride
                // Rows can be wider than the image. For example, width 1080, pixelStride 4 and
                // rowStride 4352 give 32 padding bytes, so the bitmap is 1088 pixels wide and
                // takes the buffer exactly as it is laid out.
                val rowPadding = rowStride - pixelStride * width
                //创建Bitmap位图
                val bitmap: Bitmap = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888)
                bitmap.copyPixelsFromBuffer(buffer)
                // Closing the image right after the copy returns its buffer to the reader.
                image.close()
                bitmap?.let { 
                    ETGlobal.saveBitmap(filePath, it)
                    Log.i("ScreenRecordService", "save bitmap $filePath $bitmap")
                    //发送广播
                    val intent = Intent(this, DepthFushionActivity.SnapshotFinishListener::class.java)
                    intent.action = "com.talranex.app.snapshot.screen.finish"
                    intent.putExtra("record.screen.file.path", filePath)
                    sendBroadcast(intent)
                }
                // Clearing the path sends any later frame callback down the early-return branch
                // before the service stops.
                filePath = ""

                bitmap.recycle()
                Log.i("ScreenRecordService", "startCapture $bitmap")
                // stopSelf is posted to the main thread, and onDestroy then releases the display,
                // reader and projection.
                ETGlobal.runOnMainThread { stopSelf() }
            }
            }
        }
    }

    private fun captureRecordingSnapshot() {
        // Does nothing outside a video session, while a snapshot is still in progress, or when no
        // snapshot directory is available.
        val frameCapture = recordingFrames ?: return
        if (recordingSnapshotPending) {
            return
        }
        val dir = ETGlobal.snapshotImagePath() ?: return
        val filePath = dir + File.separator + ETGlobal.newImageFileName() + ".png"
        recordingSnapshotPending = true
        // The bitmap is saved on a pool thread. The finally block recycles it, broadcasts the path
        // whether or not saving succeeded, and then clears the pending flag on the main thread so
        // the next request is accepted.
        frameCapture.capture { bitmap ->
            ThreadManager.getCache().execute {
                try {
                    check(ETGlobal.saveBitmap(filePath, bitmap) != null) { "Snapshot save failed" }
                } catch (e: Exception) {
                    Log.e("ScreenRecordService", "Recording snapshot failed: $e")
                } finally {
                    bitmap.recycle()
                    val intent = Intent(
                        this,
                        DepthFushionActivity.SnapshotFinishListener::class.java
                    )
                    intent.action = "com.talranex.app.snapshot.screen.finish"
                    intent.putExtra("record.screen.file.path", filePath)
                    sendBroadcast(intent)
                    ETGlobal.runOnMainThread { recordingSnapshotPending = false }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the static reference only if it still points to this instance.
        if (recordingService === this) {
            recordingService = null
        }

        // The display is released first, so the capture helper and the recorder are torn down only
        // after mirroring has stopped.
        if (virtualDisplay != null) {
            virtualDisplay!!.release()
            virtualDisplay = null
        }
        recordingFrames?.release()
        recordingFrames = null

        try {
            // stop() finalizes the recording; only after it returns is the temporary file renamed
            // to filePath and passed on for storage handling. An exception here skips the rename.
            if (recorderStarted) {
                mediaRecorder!!.stop()
                val tempFile = File(filePath + tempFileSuffix)
                val targetFile = File(filePath)
                tempFile.renameTo(targetFile)
                ETGlobal.moveToZoneStorageIfNeeded(targetFile)
            }
        }catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // The recorder is released and the flag reset whether or not stop() succeeded.
            mediaRecorder?.release()
            mediaRecorder = null
            recorderStarted = false
        }

        if (mediaProjection != null) {
            mediaProjection?.stop()
            mediaProjection = null
        }

        if (imageReader!=null){
            imageReader!!.close()
            imageReader = null
        }

        // Video sessions always end with this broadcast of filePath, sent whether or not the stop
        // and rename above succeeded.
        if (recordType==recordTypeVideo){
            val intent = Intent("com.talranex.app.record.screen.finish")
            intent.putExtra("record.screen.file.path",filePath)
            sendBroadcast(intent)
        }
    }

}
