/*
 * Shows a live JPEG stream on a surface and can save snapshots and record video from it.
 * JpegStreamFetcher feeds each frame to onImageReceived, which draws it through the base view,
 * reports its size to the handler, caches it and, depending on mState, saves a photo or buffers a
 * copy for recording. Recording is a three-stage pipeline. Decoded frames go into ETGlobal.mImages
 * under rwlock, a fixed-rate Timer moves them into waitingRecordList, and RecordThread writes them
 * to an MJPEGGenerator. takeRecord(true) must run before takeRecord(false), because the stop
 * branch cancels the timer and signals the thread that the start branch created.
 */
package com.talranex.view.coustomviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.hezb.hplayer.util.FileManager;
import com.hezb.hplayer.util.Log;
import com.talranex.app.ETGlobal;

import et.song.jni.media.ETAVI;
import et.song.jni.media.MJPEGGenerator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ETVideoView extends MySurfaceView implements JpegStreamFetcher.JpegStreamListener {


    private final String TAG = "ETVideoView";
    /**
     * mState holds one of these three values; takePhoto and takeRecord set it, and every
     * successfully decoded frame is checked against it.
     */
    private final int STATE_NORMAL = 0;
    private final int STATE_PHOTO = 1;
    private final int STATE_RECORD = 2;

    private Canvas mCanvas;
    private SurfaceHolder mHold;
    private BitmapFactory.Options mOptions;
    private ETAVI mMedia;
    private Timer mTimer;
    private RecordThread recordThread;
    double nLenStart;
    double scale;
    public boolean mIsDraw = false;
    private int mState;
    private Paint mPaint;
    private JpegStreamFetcher mJpegFetcher;
    private boolean useFFMPEG = false;
    /**
     * Guards ETGlobal.mImages, which the frame callback, the timer tick and the stop branch of
     * takeRecord all touch.
     */
    private ReadWriteLock rwlock = new ReentrantReadWriteLock();
    MJPEGGenerator generator;
    /**
     * Unbounded hand-off queue between the timer tick (producer) and RecordThread (consumer).
     */
    private LinkedBlockingQueue<byte[]> waitingRecordList = new LinkedBlockingQueue<byte[]>();

    private long mBeginMills = 0;
    private long mTotalFrame = 0;

    private long startMills;
    private static float defaultScale = 1.0f;
    /**
     * Holds a copy of a recent frame for drawLastPhoto; mCacheByteArrayLength says how many
     * leading bytes of it are valid.
     */
    public byte[] mCacheByteArray = new byte[4500000];
    public long mCacheByteArrayLength = 0;
    public long cacheCount = 0;
    public int topOffset = 0;
    private List<Thread> mThreadList = new ArrayList<Thread>();
    /**
     * Held weakly, so this view does not keep the handler alive; every send checks get() for null
     * first.
     */
    private WeakReference<Handler> mhandler;
    private String mUrl;
    private int totalFrame = 0;

    private int width = 0;
    private int height = 0;
    private boolean mNetWorkStatu = false;

    public ETVideoView(Context context, AttributeSet paramAttributeSet) {
        super(context, paramAttributeSet);
        Log.i(TAG, "ETVideoView(Context paramContext, AttributeSet paramAttributeSet)6.4");
        Init();
    }

    public ETVideoView(Context context, String url, Handler mhandler) {
        super(context);
        Log.i(TAG, "ETVideoView(Context paramContext,String url, Handler mhandler)6.4 url=" + url);
        mUrl = url;
        this.mhandler = new WeakReference<Handler>(mhandler);
        Init();
    }

    public ETVideoView(Context context,  Handler mhandler) {
        super(context);
        Log.i(TAG, "ETVideoView(Context paramContext, Handler mhandler)6.4");
        mUrl = ETGlobal.getHttpUrl();
        this.mhandler = new WeakReference<Handler>(mhandler);
        Init();
    }

    public void setHandler(Handler mhandler) {
        this.mhandler = new WeakReference<Handler>(mhandler);
        // Init runs here only when mPaint is still unset, so it does not re-register the surface
        // callback a second time.
        if (mPaint == null) {
            Init();
        }
    }

    private void Init() {
        setFocusable(false);
        setFocusableInTouchMode(false);
        setKeepScreenOn(true);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);

        mOptions = new BitmapFactory.Options();
        // RGB_565 uses two bytes per pixel instead of the four of ARGB_8888, halving the memory of
        // each decoded frame.
        mOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        updateBitmapOptionSampleSize();
        mOptions.inPurgeable = true;
        mOptions.inInputShareable = true;
        mOptions.inDither = false;
        mOptions.inJustDecodeBounds = false;
        mHold = getHolder();
        // Registering this view as the holder callback is what makes surfaceCreated and
        // surfaceDestroyed start and stop the stream.
        mHold.addCallback(this);
    }

    protected void onDraw(Canvas Canvas) {
        super.onDraw(Canvas);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
                break;
        }
        return super.onTouchEvent(event);
    }


    @Override
    public void onClick() {
        super.onClick();
        if (mhandler != null && mhandler.get() != null) {
            // Forwards the click to the handler as message 11000.
            mhandler.get().obtainMessage(11000).sendToTarget();
        }
    }

    public synchronized void connect() {
        updateBitmapOptionSampleSize();
        // Stops any previous fetcher before creating the new one, so only one stream feeds this
        // view at a time.
        stopWorker();
        mJpegFetcher = new JpegStreamFetcher(mUrl, this);
        mJpegFetcher.start();
    }

    private void updateBitmapOptionSampleSize() {
        // Every branch sets a sample size of 1, so frames decode at full resolution at every
        // height and calcRect always skips 8 source rows.
        if (ETGlobal.mVideoH >= 1944) {
            mOptions.inSampleSize = 1;
        } else if (ETGlobal.mVideoH >= 1080) {
            mOptions.inSampleSize = 1;
        } else if (ETGlobal.mVideoH >= 720) {
            mOptions.inSampleSize = 1;
        } else if (ETGlobal.mVideoH >= 600) {
            mOptions.inSampleSize = 1;
        } else {
            mOptions.inSampleSize = 1;
        }
    }


    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        super.surfaceChanged(holder, format, width, height);
    }

    public void surfaceCreated(SurfaceHolder holder1) {
        super.surfaceCreated(holder1);
        // Takes a snapshot of the global connection flag; connectAgain only retries while this is
        // true.
        mNetWorkStatu = ETGlobal.mIsConnected;
        try {
            // If ETAVI construction throws, mMedia stays null, and connectAgain will then never
            // retry.
            mMedia = new ETAVI();

        } catch (Exception e) {

        }
        connect();

    }

    public void surfaceDestroyed(SurfaceHolder holder1) {
        super.surfaceDestroyed(holder1);
        // Clearing mMedia here is what stops connectAgain from reopening the stream after the
        // surface is gone.
        mMedia = null;
        stopWorker();

    }


    public synchronized void stopWorker() {
        if (mJpegFetcher != null) {
            mJpegFetcher.stop();
            mJpegFetcher = null;
        }
    }

    public void drawLastPhoto() {
        try {
            // The length becomes positive only once cacheLastFrame has stored a frame, which
            // happens first on the 30th frame.
            if (mCacheByteArray != null && mCacheByteArrayLength > 0) {
                setBitmap(BitmapFactory.decodeByteArray(mCacheByteArray, 0, (int) mCacheByteArrayLength, mOptions));
            }

        } catch (Exception e) {

        }
    }

    public void takePhoto() {
        // Only sets a flag; the next frame that decodes successfully is saved by
        // takePhotoIfNeeded.
        mState = STATE_PHOTO;
        com.hezb.hplayer.util.Log.v("SNAPSHOT", "takePhoto ");
    }

    /**
     * Starts recording when paramBoolean is true and stops it otherwise; always returns 0. Start
     * and stop both report failures only through logs.
     */
    public int takeRecord(boolean paramBoolean, int videoWidth, int videoHeight, int fps) throws Exception {
        if (paramBoolean) {
            startMills = System.currentTimeMillis();

            // Rates below 20 are raised to 20, so the timer period is at most 50 ms; for example
            // fps 15 becomes 20 and gives 1000 / 20 = 50 ms, while fps 30 gives 1000 / 30 = 33 ms
            // by integer division.
            if (fps < 20) {
                fps = 20;
            }
            ETGlobal.mDelay = 1000 / fps;
            final String newFileName = ETGlobal.newFileName();
            Log.i(TAG, "fps modified to fixed: " + fps + " delay " + ETGlobal.mDelay);
            try {
                String videoPath = ETGlobal.userVideoPath();
                String status = Environment.getExternalStorageState();
                // No recorder is created when external storage is not mounted, but the state still
                // switches to recording below.
                if (status.equals(Environment.MEDIA_MOUNTED)) {
                    File uservideopath = new File(videoPath);
                    if (!uservideopath.exists()) {
                        uservideopath.mkdirs();
                    }
                    String fileName = newFileName + ".mp4";
                    initRecorder(videoPath + File.separator + fileName, videoWidth, videoHeight, fps);
                    Log.i(TAG, "record start " + videoWidth + " " + videoHeight + " " + fps);
                }
            } catch (Exception e) {
                Log.i(TAG, "record exception");
                e.printStackTrace();
            }
            mState = STATE_RECORD;
            // Clears leftovers from an earlier session so the first timer tick cannot reuse a
            // stale frame.
            ETGlobal.mImageBk = null;
            ETGlobal.mLastBitmap = null;
            ETGlobal.mImageList.clear();
            if (recordThread != null && !recordThread.isInterrupted()) {

                recordThread.stopRecording();
            }
            waitingRecordList = new LinkedBlockingQueue<byte[]>();
            recordThread = new RecordThread();
            recordThread.start();
            if (mTimer != null) {
                try {
                    mTimer.cancel();
                } catch (Exception e) {
                }
            }

            mTimer = new Timer(false);
            // Each tick runs at a fixed rate of one frame per period. It moves the oldest buffered
            // frame into ETGlobal.mImageBk when there is one. Otherwise it queues mImageBk again,
            // so gaps in the stream become repeated frames and the output keeps the chosen rate.
            mTimer.scheduleAtFixedRate(new TimerTask() {

                @Override
                public void run() {
                    try {

                        rwlock.readLock().lock();

                        if (ETGlobal.mImages.size() > 0) {
                            // A read lock cannot be upgraded, so it is released before the write
                            // lock is taken and then re-acquired, and the finally block has one
                            // read lock to release.
                            rwlock.readLock().unlock();

                            rwlock.writeLock().lock();

                            ETGlobal.mImageBk = ETGlobal.mImages.remove(0);

                            rwlock.writeLock().unlock();

                            rwlock.readLock().lock();
                        }

                        if (ETGlobal.mImageBk != null) {
                            waitingRecordList.add(ETGlobal.mImageBk);

                            Log.i(TAG, "PRODUCER: Frame added. Queue size: " + waitingRecordList.size());
                            // The first queued frame of a session is also saved, scaled by
                            // FileManager.scaleImage with 380, as the video's thumbnail under the
                            // same base name.
                            if (totalFrame == 0) {
                                Bitmap thumbBmp = FileManager.scaleImage(ETGlobal.mImageBk, 380);
                                FileManager.saveBitmap(ETGlobal.userVideoThumbnailPath() + File.separator + newFileName
                                        + ".jpg", thumbBmp);
                            }
                            totalFrame++;
                        }

                    } catch (Exception e) {
                        Log.i(TAG, "excption");
                        e.printStackTrace();
                    } finally {
                        try {
                            rwlock.readLock().unlock();
                        } catch (Exception e) {
                        }
                    }
                }
            }, 0, ETGlobal.mDelay);

        } else {
            try {
                // The write lock keeps the frame callback and any timer tick out while the buffer
                // is drained and the state reset.
                rwlock.writeLock().lock(); // Ensure exclusive access for state changes and queue flushing

                Log.i(TAG, "STOP: Stop command received. Frames in queue: " + waitingRecordList.size());

                if (ETGlobal.mImages != null && !ETGlobal.mImages.isEmpty()) {
                    Log.i(TAG, "Flushing " + ETGlobal.mImages.size() + " frames from buffer.");
                    // Moves every still-buffered frame into the writer queue so frames captured
                    // before the stop are not dropped.
                    while (!ETGlobal.mImages.isEmpty()) {
                        Object frameObj = ETGlobal.mImages.remove(0);
                        if (frameObj instanceof byte[]) { // Ensure it's a byte[]
                            waitingRecordList.add((byte[]) frameObj);
                            totalFrame++;
                        }
                    }
                }

                Log.i("Images = 0", "finish total frame " + totalFrame);
                mState = STATE_NORMAL;

                // Stop and nullify timer
                mTimer.cancel();
                mTimer = null;

                // Signal RecordThread to stop and nullify it
                if (recordThread != null) {
                    // Only signals the thread; it keeps writing until the queue is empty and then
                    // finishes the file on its own, so this call does not wait.
                    recordThread.stopRecording(); // Call the method to stop the loop
                }
                recordThread= null;

                Log.i(TAG, "record lasting " + (System.currentTimeMillis() - startMills) / 1000 + " totalframe " + totalFrame);
                totalFrame = 0; // Reset for next recording session

            } catch (Exception e) {
            } finally {
                try {
                    rwlock.writeLock().unlock();
                } catch (Exception e) {
                }
            }

        }
        return 0;
    }

    private void initRecorder(String newFileName, int videoWidth, int videoHeight, int fps) throws Exception {
        if (!useFFMPEG) {
            generator = new MJPEGGenerator(new File(newFileName), videoWidth, videoHeight, fps, 275);
        }
    }

    private void finishRecorder(MJPEGGenerator gen) throws Exception {
        if (!useFFMPEG) {
            // The file is finalised on the recording thread, then moved to other storage on a
            // separate thread so the move does not delay the completion message.
            gen.finishAVI();
            final File fileToMove = gen.aviFile;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ETGlobal.moveToZoneStorageIfNeeded(fileToMove);
                }
            }).start();
        }
    }

    private void onlockCanvas() {
        if (mCanvas != null) {
            mHold.unlockCanvasAndPost(mCanvas);
        }

    }

    private void showBitmap(byte[] data, int len) throws Exception {
        // The result is read as a status in [0] and the decoded width and height in [1] and [2];
        // caching, snapshots and recording run only when the status is 0.
        int[] result = setBitmap(data, len, topOffset);
        boolean isOrientationChanged = false;
        // A change is reported for the first frame and whenever the size differs from the previous
        // frame, e.g. 1280x720 followed by 720x1280; the size message is sent for every frame
        // either way.
        if (mTotalFrame != 0 && this.width != 0 && this.height != 0) {
            isOrientationChanged = (this.width != result[1] || this.height != result[2]) ? true : false;
        } else {
            isOrientationChanged = true;
        }
        sendImageMessage(isOrientationChanged, result[1], result[2]);
        this.width = result[1];
        this.height = result[2];
        mTotalFrame++;
        if (result[0] == 0) {
            cacheLastFrame(data, len);
            takePhotoIfNeeded(data, len); //截图
            recordVideoIfNeeded(data, len); //录像
        }
    }

    protected void connectAgain() {
        // Retries only while the surface exists (mMedia set) and the network flag is true.
        if (mMedia != null && mNetWorkStatu) {
            connect();
        }
    }

    void sendMessage(int msg) {
        if (mhandler != null && mhandler.get() != null) {
            mhandler.get().obtainMessage(msg).sendToTarget();
        }
    }

    private void cacheLastFrame(byte[] data, int len) {
        cacheCount++;
        // Copies only every 30th frame (30, 60, 90, ...), so the cached frame can be up to 29
        // frames old.
        if (cacheCount % 30 == 0) {
            System.arraycopy(data, 0, mCacheByteArray, 0, len); // System.arraycopy(src, srcPos, dest, destPos,
            // length):将一个数组中的元素拷贝到另一个数组中的元素
            mCacheByteArrayLength = len;
        }
    }

    private void recordVideoIfNeeded(byte[] data, int len) {
        if (mState == STATE_RECORD) {
            // The frame is copied because the caller's buffer may be reused for the next frame.
            byte[] tempImage = new byte[len];
            System.arraycopy(data, 0, tempImage, 0, len);
            try {
                rwlock.writeLock().lock();
                // Drops the oldest entries until 15 remain, so after the add the buffer holds at
                // most 16 frames and a slow timer loses old frames rather than growing memory.
                while (ETGlobal.mImages.size() > 15) {
                    ETGlobal.mImages.remove(0);
                }
                ETGlobal.mImages.add(tempImage);
            } catch (Exception e) {
            } finally {
                rwlock.writeLock().unlock();
            }
        }
    }

    private void sendImageMessage(boolean isOrientationChanged, int width, int height) {
        if (mhandler != null && mhandler.get() != null) {
            // Message 100004 carries the width in arg1, the height in arg2 and the change flag in
            // obj.
            Message msg = mhandler.get().obtainMessage(100004);
            msg.arg1 = width;
            msg.arg2 = height;
            msg.obj = isOrientationChanged;
            msg.sendToTarget();
        }
    }

    private void takePhotoIfNeeded(byte[] data, int len) throws Exception {
        if (mState == STATE_PHOTO) {
            com.hezb.hplayer.util.Log.v("SNAPSHOT", "ETVideoView.this.mState == STATE_PHOTO ");
            String path = mMedia.takePhoto(data, len);
            com.hezb.hplayer.util.Log.v("SNAPSHOT", "" + path);
            // Resets to normal after one save, so each takePhoto call yields one file, reported as
            // "ImageSavePath" in message 100001.
            mState = STATE_NORMAL;
            if (mhandler != null && mhandler.get() != null) {
                Message msg = mhandler.get().obtainMessage(100001);
                Bundle data2 = new Bundle();
                data2.putString("ImageSavePath", path);
                msg.setData(data2);
                mhandler.get().sendMessage(msg);
            }
        }
    }

    /**
     * Consumer that writes queued frames to the recorder and then finalises the file.
     */
    private class RecordThread extends Thread {

        private volatile boolean isRunning = true;
        private final LinkedBlockingQueue<byte[]> recordQueue = waitingRecordList;
        private final MJPEGGenerator recordGenerator = generator;

        // Call this method to signal the thread to stop gracefully
        public void stopRecording() {
            isRunning = false;
        }

        @Override
        public void run() {
            Log.i(TAG, "CONSUMER: RecordThread started.");

            int totalToProcess = -1;
            int lastReportPercent = 0;
            // Keeps running after stopRecording until the queue is empty, so no queued frame is
            // lost.
            while (isRunning || recordQueue.size() > 0) {
                int currentSize = recordQueue.size();
                // Once stopped, report the progress of draining the remaining queue.
                if (isRunning == false) {
                    if (totalToProcess < 0) { // First time we see it being emptied after stop is called
                        // The queue size at the first pass after the stop becomes the 100% base
                        // for progress.
                        totalToProcess = currentSize;
                    }
                    if (totalToProcess > 0) { // Avoid division by zero if queue was empty when stop was called
                        // For example, with 200 frames left at stop and 150 still queued, (200 -
                        // 150) / 200 * 100 gives 25.
                        int currentPercent = (int) ((float) (totalToProcess - currentSize) / totalToProcess * 100);
                        // A value of 0 is sent again on every pass until progress moves, and after
                        // that a value is sent only when it changes; each value goes out as
                        // message 100003.
                        if (currentPercent != lastReportPercent || (currentPercent == 0 && lastReportPercent == 0)) {
                            if (mhandler != null && mhandler.get() != null) {
                                Message msg = mhandler.get().obtainMessage(100003);
                                msg.arg1 = currentPercent;
                                mhandler.get().sendMessage(msg);
                            }
                            lastReportPercent = currentPercent;
                        }
                    }
                }

                byte[] imageToWrite = recordQueue.poll();

                if (imageToWrite != null) {
                    try {
                        if (!useFFMPEG) {
                            recordGenerator.addImage(imageToWrite);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // No item in the queue, wait a bit.
                    try {
                        // Short sleep keeps the loop from spinning while the producer has not
                        // queued a frame.
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                    }
                }
            }
            // Clears the shared frame state before finalising, unless a new session is already
            // recording; message 100002 then signals that the file is done.
            rwlock.writeLock().lock();
            try {
                if (mState != STATE_RECORD) {
                    ETGlobal.mImageBk = null;
                    ETGlobal.mImages.clear();
                    ETGlobal.mLastFrameLength = 0;
                }
            } finally {
                rwlock.writeLock().unlock();
            }

            try {
                finishRecorder(recordGenerator);
            } catch (Exception e) {
                e.printStackTrace();
            }

           if (mhandler != null && mhandler.get() != null) {
               mhandler.get().sendEmptyMessage(100002);
           }
        }
    }

    /**
     * Decodes the JPEG, rotates it 45 degrees (createBitmap enlarges the canvas to fit the rotated
     * image) and re-encodes it as PNG; the quality of 100 has no effect on PNG output.
     */
    public static byte[] resized1(byte[] paramArrayOfByte) {
        Bitmap localBitmap = BitmapFactory.decodeByteArray(paramArrayOfByte, 0, paramArrayOfByte.length);
        Matrix localMatrix = new Matrix();
        localMatrix.postRotate(45.0f);
        Bitmap localBitmap2 = Bitmap.createBitmap(localBitmap, 0, 0, localBitmap.getWidth(), localBitmap.getHeight(),
                localMatrix, true);
        ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
        localBitmap2.compress(Bitmap.CompressFormat.PNG, 100, localByteArrayOutputStream);
        return localByteArrayOutputStream.toByteArray();
    }

    public void setNetWorkStatu(boolean b) {
        mNetWorkStatu = b;
        if (!mNetWorkStatu) {
            // Going offline stops the fetcher and clears the reference. Going online connects
            // only when no fetcher reference exists.
            stopWorker();
        }
        else {
            if(mJpegFetcher==null) connect();
        }
    }

    public void onHostChange() {
        if (mJpegFetcher != null) mJpegFetcher.stop();
        // connect stops and replaces the fetcher again, so the stream restarts against the current
        // URL.
        connect();
    }

    // Skip the top 8 source rows, scaled by the sample size.
    @Override
    public void calcRect() {
        super.calcRect();
        // With a sample size of 1 the top is 8; with 2 it would be 4.
        mRectSrc.top = 8 / mOptions.inSampleSize;
    }

    public void destoryMem() {
        loader.destoryMem();
    }

    public void finish() {
        Log.i("TAG_TEST_FINISH", "ETVideoView finish");
        // Releases the large frame cache; drawLastPhoto checks for null before using it.
        mCacheByteArray = null;
        System.gc();
    }

    @Override
    public void onImageReceived(byte[] data, int length) {
        try {
            // Frame errors are only printed, so one bad frame does not stop the stream.
            showBitmap(data, length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConnectionEstablished() {
        // Message 100 reports that the stream connected.
        sendMessage(100);
    }

    @Override
    public void onConnectionFailed() {
        connectAgain();
    }

    @Override
    public void onConnectionError() {
        // Sends message 9050 before retrying, so the handler learns of the error even when no
        // retry happens.
        sendMessage(9050);
        connectAgain();
    }

    @Override
    public void reconnect() {
        connectAgain();
    }

    @Override
    public void cleanupResources() {
        destoryMem();
    }
}
