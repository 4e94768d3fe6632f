/*
 * Drives the live view of an HTTP camera: the constructor reads the camera address from the intent
 * (with a fixed fallback), marks the global state as HTTP, and creates an HttpCamera that reports
 * back to this presenter and an HttpPlayer that posts its events to MyHandler. Most camera
 * controls pass straight through to httpCamera. Resolution state is shared through ETGlobal: mDips
 * is the list of choices with one flagged by mIsRadio, and mVideoW/mVideoH/mVideoI hold the active
 * one. indexOf, findOf, changeResolution and startRecord/stopRecord all read and update that
 * shared state, and MyHandler feeds stream sizes back into CalibrationDataList and the view.
 */
package com.talranex.presenter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.SurfaceView;
import android.widget.Toast;

import com.daniulive.smartplayer.RGBAExternalRender;
import com.hezb.hplayer.util.Log;
import com.talranex.app.ETGlobal;
import com.talranex.common.camera.CameraSearcher;
import com.talranex.common.camera.CameraType;
import com.talranex.common.camera.HttpCamera;
import com.talranex.common.player.HttpPlayer;
import com.talranex.common.tools.ETVersion;
import com.talranex.common.tools.ThreadManager;
import com.talranex.measure.CalibrationDataList;
import com.talranex.model.HttpProtocol;
import com.talranex.model.data.RightDip;
import com.rendaren.ipc.R;

import java.lang.ref.WeakReference;

import me.drakeet.support.toast.ToastCompat;

public class UcamHttpPresenter extends UcamPresenter {
    public static final String UCAM_HTTP_PRESENTER = "UcamHttpPresenter";
    public static final String ROTATE_KEY = "Rotate=";
    public final String TAG = UCAM_HTTP_PRESENTER;
    /**
     * Set only by finish(); isFinished() reports it.
     */
    private boolean isFinish = false;
    /**
     * Created with the field initialisers so it already exists when the constructor hands it to
     * HttpPlayer; player events arrive here on the thread that built the presenter.
     */
    private MyHandler handler = new MyHandler(this);
    private HttpCamera httpCamera;
    private String mDipBk;
    /**
     * Name last passed to indexOf; changeResolution compares against it to skip a switch to the
     * resolution already selected.
     */
    private String mDip = "";
    private boolean mEnableDips = true;
    private boolean canShowEnhanceImageQuality = false;
    /**
     * Once set, later httpFailed calls return at once, so at most one "cannot find camera" toast
     * appears per presenter.
     */
    private boolean isShowNotFound = false;

    public UcamHttpPresenter(Context context, Intent intent, UcamContract.View view) {
        super(context, intent, view, CameraType.HTTP_5mp_8mp_12mp_std);
        cameraTypeInt = CameraType.HTTP_5mp_8mp_12mp_std;

        String cameraIP = intent.getStringExtra("RTSPIP");
        Log.i(UcamHttpPresenter.class.getSimpleName(), "cameraIP is " + cameraIP);
        // Falls back to a fixed address when the intent carries no "RTSPIP" extra.
        mCameraIP = cameraIP == null ? "10.10.1.1" : cameraIP;

        ETGlobal.setIP(mCameraIP);
        // changeResolution reads this flag before sending its resolution command.
        ETGlobal.setIsHttp(true);


        httpCamera = new HttpCamera(this);

        this.mPlayer = new HttpPlayer(handler);

    }

    @Override
    public boolean isFinished() {
        // A presenter whose view reference is gone counts as finished, whatever isFinish says.
        if (mView == null) return true;
        return isFinish;
    }


    /**
     * Current sizes come from stream-info messages; the maximums are grown by indexOf as it scans
     * every entry of ETGlobal.mDips.
     */
    int mCurStreamWidth = 0;
    int mCurStreamHeight = 0;
    int mMaxStreamWidth = 0;
    int mMaxStreamHeight = 0;

    /**
     * Records the stream size reported by the player and pushes it to CalibrationDataList only
     * when it differs. For example, current 1920x1080 and a report of 1920x1080 does nothing,
     * while 1280x720 updates both fields and makes one calibration call. A zero width or height is
     * ignored.
     */
    void updateCurStreamSize(int width, int height) {
        if (width == 0 || height == 0) return;

        boolean wChanged = false;
        boolean hChanged = false;

        if (mCurStreamWidth == 0 || mCurStreamWidth != width) {
            wChanged = true;
        }
        if (mCurStreamHeight == 0 || mCurStreamHeight != height) {
            hChanged = true;
        }

        if (wChanged) {
            mCurStreamWidth = width;
        }
        if (hChanged) {
            mCurStreamHeight = height;
        }

        if (wChanged || hChanged) {
            CalibrationDataList.updateCurSteamSize(mCurStreamWidth, mCurStreamHeight);
        }

    }

    @Override
    public void setCameraParam(int param) {
        httpCamera.setCameraParam(param);
    }

    @Override
    public void setAutoWhiteBalance(boolean manual) {
        httpCamera.setAutoWhiteBalance(manual, true);
        // Refreshes the parameter panel so it matches the mode that was just applied.
        refreshVideoParamViewOnMainIn();
    }

    @Override
    public void setAutoExposure(boolean isAuto) {
        httpCamera.setAutoExposure(isAuto);
        refreshVideoParamViewOnMainIn();
    }

    @Override
    public void onPause() {
        // Camera parameters are persisted on every pause as well as in finish().
        httpCamera.saveCameraParams();
    }

    @Override
    public void resetParamDefault() {
        httpCamera.resetParamDefault();
    }

    @Override
    public void flip() {
        httpCamera.flip();
    }

    @Override
    public void mirror() {
        httpCamera.mirror();
    }

    @Override
    public void rotate180() {
        httpCamera.rotate180();
    }


    @Override
    public void getMainStreamResolution() {
        // Starts the HTTP session and locks the parameter controls, then asks the camera for its
        // parameters.
        httpCamera.initHttp(UCAM_HTTP_PRESENTER);
        mView.get().setCameraParamLocking(true);
        getCameraParams(false);
    }

    @Override
    public void getCameraParams(Boolean needChangeResolution) {
        Log.i(TAG, "getCameraParams: ");
        // The delegate is set before the request so the camera's replies reach this presenter.
        httpCamera.setCameraDelegate(this);
        httpCamera.getCameraParams();
    }

    /**
     * Applies a video size to calibration and to the view. The maximum size is pushed only once
     * indexOf has found one. The view then gets the width/height ratio; 1920x1080 gives about
     * 1.78.
     */
    void updateVideoSize(int videoW, int videoH) {
        Log.i("CalibrationDataList", "updateVideoSize1: " + videoW + " " + videoH);
        float videoWidth, videoHeigt;
        CalibrationDataList.calibrationPrefix = "USB_";
        if(this.mMaxStreamWidth > 0 && this.mMaxStreamHeight > 0) {
            CalibrationDataList.updateMaxSteamSize(this.mMaxStreamWidth, this.mMaxStreamHeight);
        }

        videoWidth = videoW;
        videoHeigt = videoH;

        CalibrationDataList.updateCurSteamSize(videoWidth, videoHeigt);

        if(mView.get() != null) {
            mView.get().refreshScaleView();
            mView.get().updateVideoSize(videoWidth, videoHeigt, videoWidth / videoHeigt, true);
        }

    }

    @Override
    void updateVideoSize() {
        updateVideoSize(ETGlobal.mVideoW, ETGlobal.mVideoH);
    }

    public void GetData() {
    }

    @Override
    public void snapshot() {
        mPlayer.takePhoto();
    }

    /**
     * Resolution id to restore after recording; -1 means nothing to restore.
     */
    private int lastResolutionIndex = -1;
    @Override
    public void startRecord() {
        // When the active width is 3840, recording switches the camera to the entry 1920 wide, and
        // for 2592 to the entry 1024 wide. The id of the checked entry is saved first so
        // stopRecord can switch back. The recorder starts 100 ms after the command, on the
        // handler, with the lower entry's w, h and f. If no such entry exists, it records at the
        // current size instead.
        try {
            // High resolutions are recorded at a lower stream resolution; stopRecord restores the previous one
            if(ETGlobal.mVideoW == 3840 || ETGlobal.mVideoW == 2592) {
                findOf();


                int count = ETGlobal.mDips.size();
                RightDip rd = null;
                lastResolutionIndex = -1;
                for (int i = 0; i < count; ++i) {
                    RightDip d = ETGlobal.mDips.get(i);
                    if(d.mIsRadio) {
                        lastResolutionIndex = d.i;
                    }
                    if (ETGlobal.mVideoW == 3840 && d.w == 1920) {
                        rd = d;
                    }

                    if (ETGlobal.mVideoW == 2592 && d.w == 1024) {
                        rd = d;
                    }
                }

                if(rd != null) {
                    final RightDip finalRd = rd;
                    httpCamera.sendResolutionCmd(rd.i);

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                mPlayer.startRecord(finalRd.w, finalRd.h, finalRd.f);
                            } catch (Exception e) {
                                e.printStackTrace();
                                restoreRecordResolution();
                                if (mView.get() != null) {
                                    mView.get().setRecordFinish();
                                }
                            }
                        }
                    }, 100);
                    return;
                }
            }
            // Clearing the index here keeps stopRecord from sending a resolution command after a
            // normal-size recording.
            lastResolutionIndex = -1;
            mPlayer.startRecord(ETGlobal.mVideoW, ETGlobal.mVideoH, ETGlobal.mVideoF);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void stopRecord() {
        try {
            mPlayer.stopRecord();
            // The camera is switched back only after the recorder has stopped.
            restoreRecordResolution();
        }catch (Exception e){e.printStackTrace();}
    }

    /** Switches the camera back to the resolution it had before a lowered-resolution recording. */
    private void restoreRecordResolution() {
        if(lastResolutionIndex > -1) {
            httpCamera.sendResolutionCmd(lastResolutionIndex);
        }
        lastResolutionIndex = -1;
    }

    /**
     * Selects the entry whose name equals dip, copies its size and id into ETGlobal and flags it
     * as checked; if several match, the last one wins. The same pass keeps the largest width and
     * the largest height seen, each on its own. For example, entries 1920x1080 and 1440x1440 give
     * a maximum of 1920x1440.
     */
    @Override
    public RightDip indexOf(String dip) {
        mDip = dip;
        int lastW = ETGlobal.mVideoW;
        int lastH = ETGlobal.mVideoH;

        RightDip findRight = null;

        for (RightDip rd : ETGlobal.mDips) {
            if (dip.contentEquals(rd.mName)) {
                ETGlobal.mVideoW = rd.w;

                ETGlobal.mVideoH = rd.h;

                Log.i("Resolution", "lastW:" + lastW + " lastH:" + lastH + " ETGlobal.mVideoW:" + ETGlobal.mVideoW + " ETGlobal.mVideoH:" + ETGlobal.mVideoH);
                ETGlobal.mVideoI = rd.i;
                rd.mIsRadio = true;
                findRight = rd;
            }

            if(this.mMaxStreamWidth  < rd.w) {
                this.mMaxStreamWidth = rd.w;
            }

            if(this.mMaxStreamHeight < rd.h) {
                this.mMaxStreamHeight = rd.h;
            }

        }

        // With no match, the first entry is used. With an empty list, the method returns null and
        // leaves the globals unchanged.
        if(findRight == null && ETGlobal.mDips.size() > 0) {
            findRight = ETGlobal.mDips.get(0);

            ETGlobal.mVideoW = findRight.w;
            ETGlobal.mVideoH = findRight.h;

            if(mView.get() != null) {
                mView.get().refreshScaleView();
            }

            ETGlobal.mVideoI = findRight.i;
            findRight.mIsRadio = true;
        }

        CalibrationDataList.updateMaxSteamSize(this.mMaxStreamWidth, this.mMaxStreamHeight);

        // Sizes are re-applied when the selection changed size or the previous width or height was
        // 400. For example, going from 1920x1080 to 1280x720 triggers it, and re-selecting
        // 1920x1080 does not.
        if (lastW == 400 || lastH == 400 || lastW != ETGlobal.mVideoW || lastH != ETGlobal.mVideoH) {
            updateVideoSize();
        }

        return findRight;
    }

    @Override
    public void httpFailed() {
        Log.i(UcamHttpPresenter.class.getSimpleName(), "http fail");
        if (isShowNotFound) return;
        // The toast appears only if a camera was selected and the searcher has not found it. The
        // flag below is set either way, so later failures stay silent.
        if (CameraSearcher.INSTANCE.getSelectedCamera() != null && !CameraSearcher.INSTANCE.isFoundSelectedCamera()) {
            ETGlobal.runOnMainThreadSure(new Runnable() {
                @Override
                public void run() {
                    ToastCompat toast = ToastCompat.makeText(mContext, mContext.getString(R.string.cannot_find_camera, CameraSearcher.INSTANCE.getSelectedCamera().getCameraName()), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            });
        }
        isShowNotFound = true;
    }

    @Override
    public void changeResolution() {
        // Unless the checked entry is already selected, the live view is stopped first. The
        // checked entry is then applied locally right away. A
        // background thread waits 2 s, sends the resolution id captured here, waits 1 s more and
        // restarts playback, giving the camera time to switch.
        IndexOf io = findOf();
        RightDip rd = ETGlobal.mDips.get(io.listIndex);

        final int resID = rd.i;
        if (mDip.contentEquals(rd.mName)) {
            return;
        }
        stopLive();
        indexOf(rd.mName);
        updateVideoSize();
        ThreadManager.getCache().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (ETGlobal.isHttp()) {
                    httpCamera.sendResolutionCmd(resID);
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mPlayer.play();
            }
        });

    }

    /**
     * Position of the checked resolution: listIndex in ETGlobal.mDips and arrayIndex in
     * ETGlobal.resolution. Both stay 0 when nothing matches.
     */
    public static class IndexOf {
        public int listIndex = 0;
        public int arrayIndex = 0;
    }

    /**
     * Finds the first entry flagged mIsRadio, or entry 0 if none is, then finds that entry's name
     * in ETGlobal.resolution by exact string match.
     */
    private IndexOf findOf() {
        IndexOf rtIndexOf = new IndexOf();

        int count = ETGlobal.mDips.size();
        for (int i = 0; i < count; ++i) {
            RightDip d = ETGlobal.mDips.get(i);
            if (d.mIsRadio) {
                rtIndexOf.listIndex = i;
                break;
            }
        }

        RightDip d = ETGlobal.mDips.get(rtIndexOf.listIndex);
        count = ETGlobal.resolution.length;
        for (int i = 0; i < count; ++i) {
            if (d.mName.equals(ETGlobal.resolution[i])) {
                rtIndexOf.arrayIndex = i;
                break;
            }
        }

        return rtIndexOf;
    }

    @Override
    public void initVideoView(Context context, SurfaceView view, RGBAExternalRender render) {

    }

    @Override
    public void setMicroscopeType(int type) {
        httpCamera.setMicroscopeType(type);
    }

    @Override
    public int defaultLightSource(int defaultValue) {
        return httpCamera.defaultLightSource(defaultValue);
    }

    @Override
    public void setLightSource(int lightSource) {
        httpCamera.setLightSourceActual(lightSource);
    }

    @Override
    public void setLightSource1() {
        httpCamera.setLightSource1();
    }

    @Override
    public void setLightSource2() {
        httpCamera.setLightSource2();
    }

    @Override
    public boolean canShowEnhanceImageQuality() {
        return canShowEnhanceImageQuality;
    }

    @Override
    public void setEnhanceImageQuality(boolean isOn) {
        // Stores the setting globally and sends it to the camera as value 1 or 0 under iris
        // command 15.
        ETGlobal.setVideoFrame(isOn);
        httpCamera.setIrisCmdAndPan(15, isOn ? 1: 0);
    }

    @Override
    public void finish() {
        Log.i(UCAM_HTTP_PRESENTER,"finish presenter");
        // The flag is set first so isFinished() is true while parameters are saved and the HTTP
        // session is torn down, before the base class finishes.
        isFinish = true;
        httpCamera.saveCameraParams();
        httpCamera.deinitHttp();
        super.finish();
    }

    @Override
    public void willDismiss() {
        mPlayer.stop();
        // In work mode -1 the player keeps the last picture on screen after stopping.
        if (httpCamera.getWorkMode() == -1) {
            mPlayer.drawLastPhoto();
        }
    }

    @Override
    public int getLightSource() {
        return httpCamera.getLightSource();
    }

    @Override
    public int getSliceMode() {
        return httpCamera.getSliceMode();
    }

    /**
     * The requested mode is not used: the method only resets a non-zero slice mode to 0. It
     * returns true when a reset was sent and false when the mode was already 0.
     */
    @Override
    public boolean setSliceMode(int mode) {
        int realMode = httpCamera.getSliceMode();
        if (realMode != 0) {
            httpCamera.setSliceModeBy(0);
            return true;
        }
        return false;
    }

    @Override
    public int getWorkMode() {
        return httpCamera.getWorkMode();
    }

    @Override
    public boolean shouldSetMicroscopeType() {
        return true;
    }

    @Override
    public boolean canShowImageQualityOrSpeed() {
        return false;
    }

    @Override
    public void enableOrDisableSubstream() {
        super.enableOrDisableSubstream();
    }

    @Override
    public void switchImageQuality(boolean toImageQuality) {

    }

    @Override
    public boolean canShowSliceModeDF() {
        // Offered only for work modes in HttpProtocol.FL_WORK_MODE_LIST.
        return HttpProtocol.FL_WORK_MODE_LIST.contains(httpCamera.getWorkMode());
    }

    @Override
    public boolean canRecord() {
        return true;
    }

    @Override
    public void switchPlaybackUrl() {

    }

    @Override
    public void setTopOffset(int offset) {
        mPlayer.setTopOffset(offset);
    }

    @Override
    public void setAntiFog(boolean isOn) {

    }

    @Override
    public void setBlack(boolean isOn) {

    }

    @Override
    public void setCanShowEnhanceImageQuality(boolean canShowEnhanceImageQuality) {
        this.canShowEnhanceImageQuality = canShowEnhanceImageQuality;
        if(mView.get() != null) {
            // The view shows the option only when the camera allows it and ETVersion also permits
            // it.
            mView.get().showEnhanceImageQuality(this.canShowEnhanceImageQuality && ETVersion.shouldShowEnhanceImageQuality());
        }
    }

    @Override
    public void setSubResolution() {
        // Flags only the speed resolution as checked, so later findOf calls return it, then tells
        // the camera to switch to it.
        for (RightDip item : ETGlobal.mDips){
            item.mIsRadio = (item.i == httpCamera.getResIDForSpeed());
        }
        httpCamera.sendResolutionCmd(httpCamera.getResIDForSpeed());
    }

    @Override
    public void setMainResolution() {

    }

    @Override
    public int getSubResId() {
        return httpCamera.getResIDForSpeed();
    }

    @Override
    public int getMainResId() {
        return httpCamera.getResIDForImageQuality();
    }

    /**
     * Turns player messages into view updates. It holds the presenter through a WeakReference, so
     * a pending message does not keep the presenter reachable.
     */
    public static class MyHandler extends Handler {
        private final WeakReference<UcamHttpPresenter> mActivity;
        private boolean isVibrate = false;

        public MyHandler(UcamHttpPresenter rtPresenter) {
            mActivity = new WeakReference<>(rtPresenter);
        }

        @Override
        public void handleMessage(Message msg) {
            UcamHttpPresenter activity = mActivity.get();
            if (activity == null) return;
            // Each view call is made only while the view reference is still set.
            switch (msg.what) {
                // snapshot saved
                case 100001:
                    Bundle data = msg.getData();
                    if (activity.mView.get() != null) {
                        activity.mView.get().snapshotWithDrawing(data.getString("ImageSavePath"));
                    }
                    break;
                // recording finished
                case 100002:
                    if (activity.mView.get() != null) {
                        activity.mView.get().setRecordFinish();
                    }
                    break;
                // recording progress
                case 100003:
                    if (activity.mView.get() != null) {
                        activity.mView.get().setRecordProgress(msg.arg1);
                    }
                    break;
                // stream info: arg1/arg2 are the stream size, obj tells whether the video really started
                case 100004:
                    // obj must be a Boolean for this cast to succeed. The current stream size is
                    // always recorded, but the view is resized and told the video started only
                    // when it is true.
                    boolean realConnect = (boolean) msg.obj;
                    activity.updateCurStreamSize(msg.arg1,msg.arg2);
                    if (realConnect) {
                        activity.updateVideoSize(msg.arg1, msg.arg2);
                    }
                    if (realConnect && (activity.mView.get() != null)) {
                        activity.mView.get().videoDidStart();
                    }
                    break;

                // camera connection failed
                case 9050:
                    // Reports a failed camera connection to the view.
                    if (activity.mView.get() != null) {
                        Log.v("SNAPSHOT", "handleMessage in http presenter");
                        activity.mView.get().connectCameraFail();
                    }
                    break;

                default:
                    break;
            }
        }
    }
}
