/*
 * Runs a live camera preview screen. It picks a camera control object (CHCamera, PCCamera or
 * MJCamera) and a video player (DNPlayer or SmartPlayer, later possibly HttpPlayer) from the
 * camera type and the launch intent, then relays settings, snapshots, recording and resolution
 * changes between the view and those two objects. Results come back by three routes: MyHandler
 * gets camera control messages, RtspHandler and DNEventHandler get player events, and an EventBus
 * subscriber gets Messages posted from anywhere, this class included. Stream size, aspect ratio
 * and mPlayUrl are shared fields that these callbacks write and updateVideoSize reads when it
 * pushes sizes to the view and to CalibrationDataList. A microscope mode switch runs in order:
 * switchMicroscopeMode, then prepareMicroscopeReconnect or reconnectAfterMicroscopeSwitch, and
 * finally the first decoded frame in RtspHandler ends the reconnect.
 */
package com.talranex.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.daniulive.smartplayer.RGBAExternalRender;
import com.eventhandle.NTSmartEventCallbackV2;
import com.hezb.hplayer.util.Log;
import com.talranex.app.ETGlobal;
import com.talranex.common.camera.CHCamera;
import com.talranex.common.camera.CameraSearcher;
import com.talranex.common.camera.CameraType;
import com.talranex.common.camera.HttpCamera;
import com.talranex.common.camera.MJCamera;
import com.talranex.common.camera.MicroscopeModes;
import com.talranex.common.camera.PCCamera;
import com.talranex.common.camera.SimpleCamera;
import com.talranex.common.network.wifi.EDUApi;
import com.talranex.common.player.DNPlayer;
import com.talranex.common.player.HttpPlayer;
import com.talranex.common.player.SmartPlayer;
import com.talranex.common.player.VideoPlayer;
import com.talranex.common.tools.ETVersion;
import com.talranex.common.tools.ThreadManager;
import com.talranex.measure.CalibrationDataList;
import com.talranex.model.HttpProtocol;
import com.talranex.model.QRCodeResult;
import com.talranex.model.data.LeftSetting;
import com.talranex.model.data.RightDip;
import com.rendaren.ipc.R;
import com.quaverel.rtspclient.RtspClinet.Video.H264Stream;
import com.quaverel.rtspclient.RtspClient;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.drakeet.support.toast.ToastCompat;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UcamPresenter extends BasePresenter<UcamContract.View> implements UcamContract.Presenter, SurfaceHolder.Callback, MJCamera.BitmapCallback, HttpCamera.CamDelegate {
    public static final int INDEX_FOR_BLC = 10;
    public static final int INDEX_FOR_ANTIFOG = 12;
    private static final String TAG = "UcamPresenter";


    static {
        // Loads the native SmartPlayer library once, when the class is initialised and before any
        // player is built. If the library cannot be found, class initialisation fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("SmartPlayer");
    }


    /**
     * Held weakly so the presenter does not keep the view alive. Callers check get() for null
     * because the view can be collected while callbacks are still arriving.
     */
    protected WeakReference<UcamContract.View> mView;

    /**
     * Continuation stored by reconnectAfterMicroscopeSwitch and run once the first frame of the
     * reconnected stream arrives. Null means no continuation is waiting.
     */
    private Runnable microscopeFrameCallback;
    /**
     * Set while a work-mode refresh started by getCameraParams is pending, so repeated calls do
     * not start another one. The callback posted through rtspHandler clears it.
     */
    private boolean microscopeModeLoading;
    /**
     * True from prepareMicroscopeReconnect or reconnectAfterMicroscopeSwitch until
     * finishMicroscopeReconnect. While it is set, RtspHandler does not report connection failures
     * to the view.
     */
    private boolean microscopeReconnecting;

    /**
     * Main stream width divided by height. 0 means not yet known, which makes getCameraParams ask
     * the camera for its resolution.
     */
    private float mainStreamRatio = 0.0F;

    /**
     * Size of the stream now shown. Player and camera messages fill it, and updateVideoSize reads
     * and sometimes corrects it.
     */
    private int currentStreamWidth = 0;
    private int currentStreamHeight = 0;

    /**
     * Largest resolution reported with the 544432 message. It is passed to CalibrationDataList
     * only when both values are positive.
     */
    private int maxStreamWidth = 0;
    private int maxStreamHeight = 0;

    private MJCamera mjCamera;

    protected Context mContext;
    protected String mCameraIP;

    private String mServerIP;
    /**
     * The constructor and switchIP set this. The constructor replaces CameraType.UNKNOWN with
     * IPC_JULONG_ipc_std here.
     */
    CameraType cameraTypeInt = CameraType.IPC_JULONG_ipc_std;
    QRCodeResult.LiveType liveType = QRCodeResult.LiveType.LIVE_TYPE_FULL;

    private String mDebugFullUrl;
    /**
     * Address given to the player. switchImageQuality, updatePlayerIfNeeded and switchIP replace
     * it before restarting playback.
     */
    public String mPlayUrl;

    private boolean isPlaying = false;

    protected VideoPlayer mPlayer;
    /**
     * Limits setSaveParam to once per camera. switchIP clears it so the new camera also receives
     * it.
     */
    private boolean hasSetSaveParams = false;
    private WeakReference<SurfaceView> sSurfaceView = null;
    /**
     * Created on the thread that builds the presenter. Its handleMessage and the Runnables posted
     * to it run on that thread's looper.
     */
    private RtspHandler rtspHandler = new RtspHandler(this);


    /**
     * Each camera object gets its own MyHandler. A CHCamera also gets this presenter as bitmap
     * callback and delegate. The player is built last, from the URL computed here.
     */
    public UcamPresenter(Context context, Intent intent, UcamContract.View view, CameraType cameraType) {
        mContext = context;
        mView = new WeakReference<>(view);
        liveType = QRCodeResult.LiveType.newFromString(intent.getStringExtra("live.type"));
        if (liveType == QRCodeResult.LiveType.LIVE_TYPE_MULTI) {
            mjCamera = new SimpleCamera(cameraIP(intent), new MyHandler(this), cameraType);
            mjCamera.setBitmapCallback(this);
        }
        Log.i("CameraSearcher", "UcamPresenter ctor cameraType=" + cameraType + " isCHIPCCamera=" + cameraType.isCHIPCCamera() + " liveType=" + liveType);
        // The camera class is chosen from the cameraType argument as received, before the UNKNOWN
        // fallback below is applied.
        if (mjCamera instanceof SimpleCamera) {
            Log.i("CameraSearcher", "UcamPresenter choose camera impl SimpleCamera for " + cameraType);
        } else if (cameraType.isCHIPCCamera()) {
            mjCamera = new CHCamera(cameraIP(intent), new MyHandler(this), cameraType);
            ((CHCamera) mjCamera).setCameraType(cameraType);
            mjCamera.setBitmapCallback(this);
            ((CHCamera) mjCamera).setCamDelegate(this);
            // Writes this type's exposure time list into a static field, so it holds whatever the
            // most recently built CHCamera presenter stored.
            HttpProtocol.Parameter.exposureTimeList = cameraType.getExposureTimeList();
            Log.i("CameraSearcher", "UcamPresenter choose camera impl CHCamera for " + cameraType);
        } else if (cameraType == CameraType.EBD_PC_uvc_5mp_8mp_std) {
            mjCamera = new PCCamera(cameraIP(intent), new MyHandler(this));
            Log.i("CameraSearcher", "UcamPresenter choose camera impl PCCamera for " + cameraType);
        } else {
            mjCamera = new MJCamera(cameraIP(intent), new MyHandler(this));
            Log.i("CameraSearcher", "UcamPresenter choose camera impl MJCamera for " + cameraType);
        }
        // These fields feed getCameraLiveUrl and getPlayer, so they must be set before mPlayUrl
        // and mPlayer are computed. getPlayer also reads mPlayUrl, so the URL must come first.
        mDebugFullUrl = intent.getStringExtra("RTSP_FULL_URL");
        mServerIP = intent.getStringExtra("SERVER_IP");
        cameraTypeInt = cameraType;
        if (cameraType == CameraType.UNKNOWN) {
            cameraTypeInt = CameraType.IPC_JULONG_ipc_std;
        }
        mCameraIP = cameraIP(intent);
        mPlayUrl = getCameraLiveUrl();
        mPlayer = getPlayer();
        // Registration lets onEventMainThread receive Messages. finish unregisters.
        EventBus.getDefault().register(this);
    }

    /**
     * Returns modes only when a CHCamera is played through SmartPlayer, and null otherwise. The
     * firmware version is used only when the camera selected in CameraSearcher has this
     * presenter's IP; otherwise null goes to MicroscopeModes.forCamera.
     */
    public int[] microscopeModes() {
        if (mjCamera instanceof CHCamera && mPlayer instanceof SmartPlayer) {
            CameraSearcher.Camera selected = CameraSearcher.INSTANCE.getSelectedCamera();
            String fwVersion = (selected != null && TextUtils.equals(selected.getCameraIP(), mCameraIP))
                    ? selected.getCameraFWVersion()
                    : null;
            return MicroscopeModes.forCamera(cameraTypeInt, fwVersion);
        }
        return null;
    }

    /**
     * Reads mjCamera into a local once, so the type check and the call use the same object. A
     * camera that is not a CHCamera fails at once: onFailure runs on the calling thread.
     */
    public void switchMicroscopeMode(int mode, Runnable continueWithResult, Runnable onFailure) {
        MJCamera localCamera = mjCamera;
        if (localCamera instanceof CHCamera) {
            ((CHCamera) localCamera).setWorkMode(mode, continueWithResult, onFailure);
        } else {
            onFailure.run();
        }
    }

    /**
     * Starts a reconnect with no continuation. Nothing runs on the first frame, but RtspHandler
     * stops reporting connection failures until finishMicroscopeReconnect.
     */
    public void prepareMicroscopeReconnect() {
        microscopeReconnecting = true;
        microscopeFrameCallback = null;
    }

    /**
     * Stores the continuation and restarts playback on the same URL. RtspHandler runs the
     * continuation after the new client's first frame and a work-mode refresh.
     */
    public void reconnectAfterMicroscopeSwitch(Runnable continueWithFrame) {
        microscopeReconnecting = true;
        microscopeFrameCallback = continueWithFrame;
        switchPlaybackUrl();
    }

    /**
     * Clears the reconnect state. RtspHandler calls it on the first frame and finish calls it too,
     * so closing the screen drops a pending continuation.
     */
    public void finishMicroscopeReconnect() {
        microscopeReconnecting = false;
        microscopeFrameCallback = null;
    }

    public String getCameraIP() {
        return mCameraIP;
    }

    public CameraType getCameraType() {
        return cameraTypeInt;
    }

    private VideoPlayer getPlayer() {
        VideoPlayer result;
        if (ETGlobal.sUseDNPlayer || (!TextUtils.isEmpty(mDebugFullUrl) && mDebugFullUrl.toLowerCase().startsWith("rtmp"))) {
            result = new DNPlayer(mPlayUrl, new DNEventHandler(mContext, this));
        } else {
            if (cameraTypeInt.getPreferDaniuPlayer()) {
                result = new DNPlayer(mPlayUrl, new DNEventHandler(mContext, this));
            } else {
                result = new SmartPlayer(mPlayUrl, rtspHandler, cameraTypeInt.getNeedToFixSPS601(), cameraTypeInt.getShouldDropFrame(), cameraTypeInt.getNeedFixLevelID(), cameraTypeInt.getFixedLevelID());
            }
        }

        // The AR2020 flag is set after construction because the SmartPlayer constructor does not
        // take it. switchIP updates the same field on an existing player.
        if (result instanceof SmartPlayer) {
            ((SmartPlayer) result).mIsAr2020Camera = (cameraTypeInt == CameraType.IPC_AR2020_20mp_std);
        }

        return result;
    }

    /**
     * Static, so all presenters share it. updatePlayerIfNeeded sets it, and from then on
     * changeResolution also re-checks which player kind is needed.
     */
    public static boolean showFullResolution = false;

    /**
     * Receives every android.os.Message posted to the default EventBus, on the main thread. That
     * includes the 9052 message this class posts in enableOrDisableSubstream, which no branch here
     * handles. Message 9019 carries a stream width and height in arg1 and arg2. IPC_JULONG_ipc_std
     * uses them directly; other types ask the camera for all resolutions instead. 9019 also resets
     * RtspHandler's retry count, so later connection errors count from zero.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Message msg) {

        if (msg.what == 9019) {
            if (cameraTypeInt == CameraType.IPC_JULONG_ipc_std) {
                currentStreamWidth = msg.arg1;
                currentStreamHeight = msg.arg2;
                updateVideoSize();
            } else {
                mjCamera.getAllStreamResolution();
            }
            if (mView.get() != null) {
                mView.get().videoDidStart();
            }
            rtspHandler.retryCount = 0;
        } else if (msg.what == 9057) {
            // DNEventHandler posts 9057 with the snapshot file path in obj.
            String imagePath = (String) msg.obj;
            if (mView.get() != null) {
                mView.get().snapshotWithDrawing(imagePath);
            }

        } else if (msg.what == 9067) {
            Log.e("SmartPlayerCC", "receive EVENT_H264_ILLEGAL_STATE_EXCEPTION in UcamPresenter");
            // Restarts playback on the current URL only while the player is running, so this error
            // never restarts a stopped player.
            if (   ! mPlayer.isStopped())
            {
                switchPlaybackUrl();
            }
        }

    }

    @Override
    public void setCameraParam(int index) {
        Log.i("UI_REFRESH_DEBUG", "UcamPresenter.setCameraParam() called - index: " + index);
        mjCamera.setCameraParam(index);
    }

    /**
     * A parameter with a positive default is re-sent through setCameraParam; any other parameter
     * asks the camera to apply its own default. Any exception, such as an index outside
     * ETGlobal.items, is swallowed.
     */
    @Override
    public void resetCameraParamToDefault(int index) {
        try {
            LeftSetting left = ETGlobal.items.get(index);
            if (left.mDefaultValue > 0) {
                Log.i("TAG_DEFAULT_CONSTRAST", "resetCameraParamToDefault:" + left.mCurrentValue + " default:" + left.mDefaultValue);
                setCameraParam(index);
            } else {
                mjCamera.setCameraDefualtValue(left);
            }
        } catch (Exception e) {
        }

    }

    /**
     * In manual mode, the current white balance is read back from the camera after 300 ms. In
     * automatic mode, initVideoParams runs again, which recomputes the slider enabled flags and
     * refreshes the view.
     */
    @Override
    public void setAutoWhiteBalance(boolean isAuto) {
        Log.i("TAG_CHCAMERA", "UcamPresenter.setAutoWhiteBalance isAuto=" + isAuto + " camera=" + (mjCamera == null ? "null" : mjCamera.getClass().getSimpleName()));
        mjCamera.setAutoWhiteBalance(isAuto);

        if (!isAuto)
        {
            // new Handler() binds to the calling thread's Looper, so this method must be called on
            // a thread that has one.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.i("TAG_CHCAMERA", "UcamPresenter.getWhiteBalanceFromCam delayed refresh");
                    mjCamera.getWhiteBalanceFromCam();
                }
            }, 300);

        }
        else
        {
            initVideoParams();

        }
    }



    @Override
    public void setAutoExposure(boolean isAuto) {
        Log.i("UI_REFRESH_DEBUG", "UcamPresenter.setAutoExposure() called - isAuto: " + isAuto);
        mjCamera.setAutoExposure(isAuto);

        mjCamera.getExposureAfterSetAuto(isAuto);
        Log.i("UI_REFRESH_DEBUG", "UcamPresenter.setAutoExposure() - calling refreshVideoParamViewOnMainIn()");
        refreshVideoParamViewOnMainIn();
    }



    @Override
    public void setAntiFog(boolean enable) {
        mjCamera.setClairvoyanceFog(enable);
    }

    @Override
    public void setBlack(boolean enable) {
        mjCamera.setBlack(enable);
    }



    @Override
    public void onPause() {
        Log.i(TAG, "onPause");
    }


    @Override
    public void onResume() {
        Log.i(TAG, "onResume");

    }

    @Override
    public void resetParamDefault() {
        mjCamera.resetParamDefault();
    }


    /**
     * If no parameter items exist yet, the camera builds them. Otherwise only each slider's
     * enabled flag is recomputed: a slider is disabled while its automatic mode is on. Exceptions
     * from the getters are swallowed, so one failing getter skips the remaining flags but not the
     * update and refresh below.
     */
    private void initVideoParams() {
        Log.i("TAG_CHCAMERA", "initVideoParams:" + ETGlobal.items.size());
        if (ETGlobal.items.size() == 0) {
            mjCamera.addVideoParams(mContext);
        } else {
            try {
                mjCamera.getExposure().mIsSeekbarEnable = !mjCamera.isAutoExposure();
                mjCamera.getWhiteBalanceGreenLeftSetting().mIsSeekbarEnable = !mjCamera.isAutoWhiteBalance();
                mjCamera.getWhiteBalanceRedLeftSetting().mIsSeekbarEnable = !mjCamera.isAutoWhiteBalance();
                mjCamera.getWhiteBalanceBlueLeftSetting().mIsSeekbarEnable = !mjCamera.isAutoWhiteBalance();
            } catch (Exception e) {
            }
        }
        mjCamera.updateVideoParams(mContext);
        refreshVideoParamViewOnMainIn();

    }



    /**
     * ETGlobal.snapshotImagePath can return null, and then no snapshot is taken. Otherwise the
     * camera downloads the image under a new file name and reports back through its callbacks.
     */
    @Override
    public void snapshot() {
        String imagePath = ETGlobal.snapshotImagePath();
        if (imagePath != null) {
            Log.i("TAG_CHCAMERA", "going to download");
            snapshotView(imagePath, ETGlobal.newImageFileName());
        }
    }


    @Override
    public void flip() {
        mjCamera.flip();
    }

    /**
     * The title names the rotation the button switches to: "0°" while the image is rotated 180°,
     * and "180°" otherwise.
     */
    protected void updateRotateButtonTitle() {
        if (mjCamera.isRotate180() && mView.get() != null) {
            mView.get().setRotateButtonTitle("0°");
        } else {
            if (mView != null && mView.get() != null) {
                mView.get().setRotateButtonTitle("180°");
            }
        }
    }

    @Override
    public void mirror() {
        mjCamera.mirror();
    }

    @Override
    public void rotate180() {
        mjCamera.rotate180();
        updateRotateButtonTitle();
    }

    /**
     * Types that support the all-resolutions call use it; the others ask only for the main stream
     * resolution.
     */
    @Override
    public void getMainStreamResolution() {
        if (cameraTypeInt.getSupportAllResolutionAPI()) {
            mjCamera.getAllStreamResolution();
        } else {
            mjCamera.getMainStreamResolution();
        }

    }

    /**
     * When nonBlock is true, or before any parameter items exist, the full parameter set is
     * requested. Otherwise, for a CHCamera whose work mode is still unknown (negative), exactly
     * one work-mode refresh is started.
     */
    @Override
    public void getCameraParams(Boolean nonBlock) {
        if (ETGlobal.items.size() == 0 || nonBlock) {
            Log.i("showSliceMode", "in getCameraParams");
            mjCamera.getParams();

        } else {
            // In this branch nonBlock is already false and the items list is non-empty. The other
            // checks pick a CHCamera with no known work mode and no refresh already in flight.
            if (!nonBlock && ETGlobal.items.size() > 0 && mjCamera instanceof CHCamera && ((CHCamera) mjCamera).getWorkMode() < 0 && !microscopeModeLoading) {
                microscopeModeLoading = true;
                ((CHCamera) mjCamera).refreshWorkMode(new Runnable() {
                    @Override
                    public void run() {
                        rtspHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                microscopeModeLoading = false;
                                refreshVideoParamViewOnMainIn();
                            }
                        });
                    }
                });
            }
        }

        // The resolution is fetched while the aspect ratio is still unknown (0), or whenever
        // nonBlock forces it.
        if (mainStreamRatio == 0 || nonBlock) {
            getMainStreamResolution();
        }

        // Sends the save-parameters request once per camera while the global option is on.
        // switchIP resets hasSetSaveParams.
        if (ETGlobal.mSaveCameraParam && !hasSetSaveParams) {
            hasSetSaveParams = true;
            mjCamera.setSaveParam();
        }
    }

    /**
     * Restarts the player on the stored mPlayUrl. Callers that change streams set mPlayUrl before
     * calling this.
     */
    @Override
    public void switchPlaybackUrl() {
        mPlayer.switchPlaybackUrl(mPlayUrl);
    }

    /**
     * HttpPlayer records with the width, height and f of the first marked entry in ETGlobal.mDips;
     * if no entry is marked, nothing starts. Other players record into the user video path.
     */
    @Override
    public void startRecord() {
        if (mPlayer instanceof HttpPlayer) {
            for (RightDip right : ETGlobal.mDips) {
                if (right.mIsRadio) {
                    ((HttpPlayer) mPlayer).startRecord(right.w, right.h, right.f);
                    break;
                }
            }
        } else {
            String path = ETGlobal.userVideoPath();

            mPlayer.startRecord(path);
        }
    }

    @Override
    public void stopRecord() {

        mPlayer.stopRecord();
    }

    void refreshScaleView() {
        mView.get().refreshScaleView();
    }

    @Override
    public SurfaceView newSurfaceView(Context context) {
        return mPlayer.newSurfaceView(context);
    }

    @Override
    public void initVideoView(Context context, SurfaceView surfaceView, RGBAExternalRender render) {
        mPlayer.initVideoView(context, surfaceView, render);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.i(TAG, "surfaceChanged..");

    }


    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i(TAG, "surfaceDestroyed..");

    }

    @Override
    public void start() {

    }

    @Override
    public void willDismiss() {

    }

    @Override
    public void update() {

    }

    /**
     * Clears the reconnect state first, so a late first-frame message runs no continuation. Then
     * it stops camera push, closes the camera and the player, and removes the EventBus
     * subscription last.
     */
    @Override
    public void finish() {
        finishMicroscopeReconnect();
        EDUApi.stopCameraPush();
        mjCamera.close();
        mPlayer.finish();
        EventBus.getDefault().unregister(this);
    }


    /**
     * Camera push starts before playback; stopLive stops push before stopping the player.
     */
    @Override
    public void startLive() {
        EDUApi.startCameraPush();
        mPlayer.play();
    }

    @Override
    public void stopLive() {
        EDUApi.stopCameraPush();
        mPlayer.stop();
    }

    void snapshotView(String fullName, String fileName) {
        mjCamera.download(fullName, fileName);
    }

    @Override
    public void setOrientation(int orientation) {
        mPlayer.setOrientation(orientation);
    }

    /**
     * Recording is allowed when any one holds: the type permits it, image-quality priority is on,
     * ETVersion.isLite() is true, or the camera is a CHCamera.
     */
    @Override
    public boolean canRecord() {
        return cameraTypeInt.getCanRecord() || ETGlobal.isImageQualityPriority || ETVersion.isLite() || mjCamera instanceof CHCamera;
    }

    /**
     * Combines the current stream size with the aspect ratio, passes the result to
     * CalibrationDataList and the view, and warns the view when the main stream cannot be hardware
     * decoded. Every path that learns a new size calls it: EventBus 9019, MyHandler 544432,
     * MyHttpHandler 100004 and the DNEventHandler events.
     */
    void updateVideoSize() {
        Log.i("updateVideoSize", "mainStreamRatio " + mainStreamRatio);
        Log.i("updateVideoSize", "updateVideoSize currentStreamWidth " + currentStreamWidth);
        Log.i("updateVideoSize", "updateVideoSize currentStreamHeight " + currentStreamHeight);
        if (currentStreamHeight > 0) {
            Log.i("updateVideoSize", "(float) currentStreamWidth / currentStreamHeight " + (float) currentStreamWidth / currentStreamHeight);
        }
        Log.i("updateVideoSize", "cameraTypeInt:" + cameraTypeInt);
        Log.i("updateVideoSize", "mjCamera instanceof SimpleCamera:" + (mjCamera instanceof SimpleCamera));
        // Only these types recompute the ratio from the current size. Other types keep the ratio
        // last delivered by MyHandler's 544432 message. A zero height gives a non-finite ratio
        // here, but the size check below still skips calibration, because the height must be
        // positive.
        if (cameraTypeInt.getNoNeedFixMainRatio()) {
            mainStreamRatio = (float) currentStreamWidth / currentStreamHeight;
            // These types also set the static calibration prefix to "USB_".
            CalibrationDataList.calibrationPrefix = "USB_";
        } else if (mjCamera instanceof SimpleCamera || cameraTypeInt == CameraType.EBD_PC_uvc_5mp_8mp_std) {
            mainStreamRatio = (float) currentStreamWidth / currentStreamHeight;
        }
        if (currentStreamWidth > 0 && currentStreamHeight > 0 && mainStreamRatio > 0) {

            if (!ETGlobal.sUseDNPlayer) {
                // The reported width decides whether this is the main or the sub stream. When the
                // width matches but the height differs, the camera's known height replaces the
                // reported one. For example, a 1920x1080 main stream reported as 1920x1088 becomes
                // 1920x1080. The correction is skipped when ETGlobal.sUseDNPlayer is set.
                if (currentStreamWidth == mjCamera.mainResolutionWidth && currentStreamHeight != mjCamera.mainResolutionHeight) {
                    currentStreamHeight = mjCamera.mainResolutionHeight;
                } else if (currentStreamWidth == mjCamera.subResolutionWidth && currentStreamHeight != mjCamera.subResolutionHeight) {
                    currentStreamHeight = mjCamera.subResolutionHeight;
                }
            }

            if (maxStreamWidth > 0 && maxStreamHeight > 0) {
                CalibrationDataList.updateMaxSteamSize(maxStreamWidth, maxStreamHeight);
            }
            // The calibration width is height times ratio, not the reported width. With height
            // 1080 and ratio 16/9 it is 1920.
            CalibrationDataList.updateCurSteamSize(currentStreamHeight * mainStreamRatio, currentStreamHeight);
        }
        if (mView.get() != null) {
            mView.get().refreshScaleView();
            mView.get().updateVideoSize(currentStreamWidth, currentStreamHeight, mainStreamRatio, true);
        }

        //检查是否支持相应分辨率的硬解码
        if (mjCamera.mainResolutionWidth > 0 && mjCamera.mainResolutionHeight > 0) {
            // The decode check runs only once the camera knows a positive main resolution.
            boolean canDecodeMain = H264Stream.canDecode(mjCamera.mainResolutionWidth, mjCamera.mainResolutionHeight);
            boolean canDecodeSub = H264Stream.canDecode(mjCamera.subResolutionWidth, mjCamera.subResolutionHeight);
            Log.i(TAG, "canDecodeMain:" + canDecodeMain + " mjCamera.mainResolutionWidth:" + mjCamera.mainResolutionWidth);
            Log.i(TAG, "canDecodeSub:" + canDecodeSub + " mjCamera.subResolutionWidth:" + mjCamera.subResolutionWidth);
            // Only an undecodable main stream leads to a warning. If the sub stream decodes, the
            // view gets failToDecodeMain with isMain(); if neither decodes, it gets
            // failToDecodeSub.
            if (!canDecodeMain && mView.get() != null) {
                if (canDecodeSub) {
                    mView.get().failToDecodeMain(isMain());
                } else {
                    mView.get().failToDecodeSub();
                }
            }
        }


    }

    /**
     * The main stream is preferred when the type always prefers it, or when image-quality priority
     * is on and the type allows switching between quality and speed.
     */
    private boolean isMain() {
        return cameraTypeInt.getPreferMain() || (ETGlobal.isImageQualityPriority && cameraTypeInt.getAllowSwtichImageQualityAndSpeed());
    }

    private String getCameraLiveUrl() {
        return getCameraLiveUrl(isMain());
    }

    /**
     * Does nothing when the computed URL equals the current one, unless force is set.
     * changeResolution passes force=true, so playback restarts even when the URL stays the same.
     */
    public void switchImageQuality(boolean isImageQuality, boolean force) {

        String newUrl = getCameraLiveUrl(isImageQuality);
        if (newUrl.contentEquals(mPlayUrl) && !force) {
            Log.i("RtspClient", "should not change url: " + mPlayUrl);
            return;
        }
        mPlayUrl = newUrl;
        switchPlaybackUrl();
        Log.i("RtspClient", "should change url: " + mPlayUrl);
    }

    public void switchImageQuality(boolean isImageQuality) {
        switchImageQuality(isImageQuality, false);
    }


    /**
     * Used only for HttpPlayer: the camera IP on fixed port 18080.
     */
    private String getHttpCameraLiveUrl() {
        return "http://" + mCameraIP + ":18080";
    }


    /**
     * A debug URL from the intent overrides everything, useMain included. The literal text "null"
     * is rejected along with null and empty. Otherwise ETVersion builds the RTSP URL from the
     * server IP, the camera IP and the stream choice.
     */
    private String getCameraLiveUrl(boolean useMain) {
        if (mDebugFullUrl != null && !TextUtils.isEmpty(mDebugFullUrl) && !mDebugFullUrl.contentEquals("null")) {
            Log.i("CAMERAIP", "return mDebugFullUrl;?" + mDebugFullUrl);
            return mDebugFullUrl;
        }
        Log.i("CAMERAIP", "rtsp: " + ETGlobal.isImageQualityPriority + " " + cameraTypeInt + " " + useMain);
        String url = ETVersion.getFullRtspURL(mServerIP, mCameraIP, useMain);
        return url;
    }

    /**
     * Sources are tried in order: the RTSPIP extra if present; then, with no RTSP_FULL_URL, the
     * default IP when ETVersion.isLab() is true and null otherwise; then an address parsed from
     * the full URL. The result is null when nothing matches.
     */
    private String cameraIP(Intent intent) {
        String result = intent.getStringExtra("RTSPIP");
        if (result != null) {
            return result;
        }

        String url = intent.getStringExtra("RTSP_FULL_URL");

        if (url == null) {
            if (ETVersion.isLab()) {
                result = ETGlobal.getDefaultCameraIP();
            }
            Log.i("TAG_COLOROS11", "cameraIP " + result);

        } else {
            Pattern pattern = Pattern.compile("ip\\d{1,3}");
            Matcher matcher = pattern.matcher(url);

            boolean useAv0 = true;
            if (matcher.find()) {
                useAv0 = false;
            }

            if (!useAv0) {
                Pattern pattern2 = Pattern.compile("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.");
                Matcher matcher2 = pattern2.matcher(url);
                boolean find = matcher2.find();
                String[] separateSubs = url.split("ip");
                if (find && separateSubs.length > 0) {
                    result = matcher2.group() + separateSubs[separateSubs.length - 1];
                    Log.i("CAMERAIP", "full string " + url + " camera ip:" + result);
                }
            } else {
                Pattern pattern2 = Pattern.compile("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}");
                Matcher matcher2 = pattern2.matcher(url);
                boolean find = matcher2.find();
                if (find) {
                    result = matcher2.group();
                    Log.i("CAMERAIP", "av0_0 full string " + url + " camera ip:" + result);
                }
            }
        }

        return result;
    }

    /**
     * Runs on the main thread through runOnMainThreadSure and refreshes the parameter view and the
     * rotate button title together.
     */
    private void getCameraSettingFinish() {
        ETGlobal.runOnMainThreadSure(new Runnable() {
            @Override
            public void run() {
                if (mView.get() != null) {
                    mView.get().refreshVideoParamsView();
                }
                updateRotateButtonTitle();
            }
        });


    }


    @Override
    public void downloadFinish(Bitmap bitmap, String fileFullPath) {
        if (mView.get() != null) {
            mView.get().snapshotWithDrawing(bitmap, fileFullPath);
        }
    }

    /**
     * Stops live playback and builds a "w*h" string from the marked entry of ETGlobal.mDips. Types
     * that need it get the frame rate appended after CHCamera's split text. Then, on a cached
     * worker thread, it waits 1 s, sends the string to the camera, waits 6 s more and restarts
     * playback with a forced URL switch.
     */
    @Override
    public void changeResolution() {
        stopLive();

        String resolution = "";
        // The loop has no break, so if several entries are marked, the last one wins. With none
        // marked, the string stays empty.
        for (RightDip right : ETGlobal.mDips) {
            if (right.mIsRadio) {
                resolution = right.w + "*" + right.h;
                if (cameraTypeInt.getShouldAddResolutionAndFrameRate()) {
                    resolution += CHCamera.Companion.getResolutionFrameRateSplit() + right.f;
                }
            }
        }

        final String finalRes = resolution;
        ThreadManager.getCache().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mjCamera.changeResolution(finalRes);
                // Once a full resolution list has been loaded, the player kind is re-checked,
                // because the new size may call for HTTP instead of RTSP.
                if (showFullResolution) {
                    updatePlayerIfNeeded();
                }

                try {
                    Thread.sleep(6000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Log.i("RtspClient", "switchImageQuality after changeResolution");
                // Only 1920*1080 and 1920*1200, with or without a frame-rate suffix, select the
                // main stream. For example, "1280*720" selects the sub stream.
                switchImageQuality(finalRes.startsWith("1920*1080") || finalRes.startsWith("1920*1200"), true);
            }
        });

    }

    /**
     * Only a CHCamera takes a slice mode; other cameras return false. The default is 8 and bf_gn
     * selects 7. bf_gd keeps 9 if the camera is already in mode 9, else uses the work mode capped
     * at 6: a work mode of 3 gives 3, and 7 gives 6.
     */
    @Override
    public boolean setSliceMode(int id) {
        if (mjCamera instanceof CHCamera) {
            int modeToSet = 8;

            if (id == R.id.bf_gd) {
                int workMode = ((CHCamera) mjCamera).getWorkMode();

                modeToSet = 9;
                if (workMode != modeToSet) {
                    modeToSet = Math.min(workMode, 6);
                }

            } else if (id == R.id.bf_gn) {
                modeToSet = 7;

            }

            ((CHCamera) mjCamera).setSliceModeToCam(modeToSet);
            return true;
        }

        return false;
    }

    /**
     * Cameras other than CHCamera report 0 here and in getWorkMode.
     */
    @Override
    public int getSliceMode() {
        if (mjCamera instanceof CHCamera) {
            return ((CHCamera) mjCamera).getSliceMode();
        }

        return 0;
    }

    @Override
    public int getWorkMode() {
        if (mjCamera instanceof CHCamera) {
            return ((CHCamera) mjCamera).getWorkMode();
        }

        return 0;
    }

    /**
     * True when the CHCamera's current work mode is in HttpProtocol.FL_WORK_MODE_LIST.
     */
    @Override
    public boolean canShowSliceModeDF() {
        return mjCamera instanceof CHCamera && HttpProtocol.FL_WORK_MODE_LIST.contains(((CHCamera) mjCamera).getWorkMode());
    }

    /**
     * The switch is shown only when the type allows it, the OEM is not kopa_wifi_edu_ao,
     * ETVersion.isLite() is false and the camera is not a SimpleCamera.
     */
    @Override
    public boolean canShowImageQualityOrSpeed() {
        Log.i(TAG, "cameraTypeInt:" + cameraTypeInt + " ETVersion.sOEM:" + ETVersion.sOEM + " ETVersion.isLite:" + ETVersion.isLite);
        return cameraTypeInt.getCanShowSwtichImageQualityAndSpeed() && ETVersion.sOEM != ETVersion.OEM.kopa_wifi_edu_ao && !ETVersion.isLite() && !(mjCamera instanceof SimpleCamera);
    }

    /**
     * Flips the camera's sub-stream flag, sends it to the camera, and posts message 9052 on the
     * EventBus with arg1 set to 1 for enabled or 0 for disabled. onEventMainThread here has no
     * branch for 9052, so only other subscribers can react to it.
     */
    @Override
    public void enableOrDisableSubstream() {
        mjCamera.isSubStreamEnable = !mjCamera.isSubStreamEnable;
        mjCamera.enableSubStream(mjCamera.isSubStreamEnable);
        Message message = new Message();
        message.what = 9052;
        message.arg1 = mjCamera.isSubStreamEnable ? 1 : 0;
        EventBus.getDefault().post(message);
    }

    @Override
    public void refreshVideoParamViewOnMain() {
        refreshVideoParamViewOnMainIn();
    }

    @Override
    public void refreshVideoResViewOnMain() {
        refreshVideoResViewOnMainIn();
    }

    /**
     * Replaces the shared resolution list with the CHCamera's list, then re-checks which player
     * suits the marked entry. Other camera types leave the list untouched.
     */
    @Override
    public void refreshResolutionList() {
        if (mjCamera instanceof CHCamera) {
            ETGlobal.mDips.clear();
            ETGlobal.mDips.addAll(((CHCamera) mjCamera).getDipList());
            updatePlayerIfNeeded();
        }
    }

    /**
     * Sets showFullResolution, then swaps the player kind if needed: an HttpPlayer becomes an RTSP
     * player, and a DNPlayer or SmartPlayer becomes an HttpPlayer. A swap finishes the old player
     * at once, waits 4 s on a cached worker thread, then builds the new player on the main thread
     * and gives the view a fresh SurfaceView.
     */
    private void updatePlayerIfNeeded() {
        showFullResolution = true;

        // RTSP is used while the last selected resolution is at most 12 megapixels, HTTP above that
        boolean useRtsp = false;
        for (RightDip right : ETGlobal.mDips) {
            if (right.mIsRadio) {
                // The last marked entry wins because the loop has no break, and the product is
                // computed as a long. For example, 4000x3000 is exactly 12,000,000 and stays on
                // RTSP, while 5472x3648 is 19,961,856 and moves to HTTP. With no entry marked,
                // useRtsp stays false.
                useRtsp = (long) right.w * right.h <= 12000000L;
            }
        }
        Log.i("TAG_2000W", "useRtsp " + useRtsp);

        if (useRtsp) {
            mPlayUrl = getCameraLiveUrl(true);
            Log.i("TAG_2000W", "mPlayUrl " + mPlayUrl);
            if (mPlayer instanceof HttpPlayer) {
                mPlayer.finish();
                ThreadManager.getCache().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(4000);
                            ETGlobal.runOnMainThreadSure(new Runnable() {
                                @Override
                                public void run() {
                                    // During the 4 s wait, mPlayer still refers to the finished
                                    // player; it is replaced here, on the main thread.
                                    mPlayer = getPlayer();
                                    Log.i("TAG_2000W", "should change to rtsp");
                                    if (mView != null && mView.get() != null) {
                                        mView.get().refreshSurfaceView(mPlayer.newSurfaceView(mContext));
                                    }
                                }
                            });
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else if (mPlayUrl.endsWith("1")) {
                // This branch runs only when an RTSP player is already active and the new main URL
                // ends in "1"; in that case playback switches to it.
                Log.i("TAG_2000W", "switchPlaybackUrl");
                switchPlaybackUrl();
            }
        } else if (mPlayer instanceof DNPlayer || mPlayer instanceof SmartPlayer) {
            Log.i("TAG_2000W", "should change to http player");
            mPlayer.finish();
            ThreadManager.getCache().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(4000);
                        ETGlobal.runOnMainThreadSure(new Runnable() {
                            @Override
                            public void run() {
                                Log.i("TAG_2000W", "new HttpPlayer");
                                // HttpPlayer events go to MyHttpHandler. The address is the camera
                                // IP on port 18080.
                                mPlayer = new HttpPlayer(new MyHttpHandler(UcamPresenter.this), getHttpCameraLiveUrl());
                                if (mView != null && mView.get() != null) {
                                    mView.get().refreshSurfaceView(mPlayer.newSurfaceView(mContext));
                                }
                            }
                        });
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Returns null once the view has been collected.
     */
    @Override
    public SharedPreferences sharePreference() {
        if (mView.get() != null) {
            return mView.get().getSharePreference();
        }
        return null;
    }

    @Override
    public void validateCameraFailed() {
        if (mView != null && mView.get() != null) {
            mView.get().validateCameraFailed();
        }
    }

    @Override
    public void showSliceMode(final boolean isShow) {
        if (mView != null && mView.get() != null) {
            ETGlobal.runOnMainThreadSure(new Runnable() {
                @Override
                public void run() {
                    mView.get().showSliceMode(isShow);
                }
            });
        }
    }

    @Override
    public void setCameraParamLocking(boolean locking) {
        if (mView.get() != null) {
            mView.get().setCameraParamLocking(locking);
        }
    }

    @Override
    public void setCameraParamLockingTemp(boolean locking) {
        if (mView.get() != null) {
            mView.get().setCameraParamLockingTemp(locking);
        }
    }

    @Override
    public void setMicroscopeTypeToView(int type) {
        if (mView.get() != null) {
            mView.get().setMicroscopeType(type);
        }
    }

    @Override
    public void hideMicrotypeAndImageQuality() {
        if (mView.get() != null) {
            mView.get().hideMicrotypeAndImageQuality();
        }
    }

    @Override
    public void setLightSourceToView(int lightSource) {
        if (mView.get() != null) {
            mView.get().setLightSource(lightSource);
        }
    }

    @Override
    public void setEnhanceImageQualityToView(boolean enable) {
        if (mView.get() != null) {
            mView.get().setEnhanceImageQuality(enable);
        }
    }

    /**
     * Posts to the main looper, so any thread can call it. Exceptions thrown by the view are
     * swallowed.
     */
    protected void refreshVideoResViewOnMainIn() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mView.get() != null) {
                        mView.get().refreshVideoResView();
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Same pattern as refreshVideoResViewOnMainIn, for the parameter view. It is the usual way to
     * refresh after a parameter change.
     */
    protected void refreshVideoParamViewOnMainIn() {
        Log.i("UI_REFRESH_DEBUG", "UcamPresenter.refreshVideoParamViewOnMainIn() called - posting refresh to main thread");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mView.get() != null) {
                        Log.i("UI_REFRESH_DEBUG", "UcamPresenter.refreshVideoParamViewOnMainIn() - calling mView.refreshVideoParamsView()");
                        mView.get().refreshVideoParamsView();
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Switching between a CHCamera type and a non-CHCamera type is refused, because mjCamera's
     * class was fixed in the constructor and is kept. Otherwise the same camera and player objects
     * are retargeted: IP and type are updated, SmartPlayer fixes are copied from the new type, the
     * URL is rebuilt and played, and parameters are fetched again with nonBlock.
     */
    @Override
    public void switchIP(String newCameraIP, CameraType newCameraType) {
        Log.i("showSliceMode", "in switchIP");
        if (cameraTypeInt.isCHIPCCamera() != newCameraType.isCHIPCCamera()) {
            Log.i("showSliceMode", "cameraTypeInt.isCHIPCCamera() != newCamType.isCHIPCCamera()");
            Log.e("TAG_DUAL_CAMERA", "error no support for switching defferent camera");
            return;
        }
        Log.e("TAG_DUAL_CAMERA", "switch camera from " + mCameraIP + " to " + newCameraIP);
        mCameraIP = newCameraIP;
        cameraTypeInt = newCameraType;
        if (mjCamera instanceof CHCamera) {
            ((CHCamera) mjCamera).updateCameraType(newCameraType);
        }
        mjCamera.updateIP(newCameraIP);
        if (mPlayer instanceof SmartPlayer) {
            SmartPlayer smartPlayer = (SmartPlayer) mPlayer;
            smartPlayer.mShouldDropFrame = cameraTypeInt.getShouldDropFrame();
            smartPlayer.mNeedToFixSPS601 = cameraTypeInt.getNeedToFixSPS601();
            smartPlayer.mFixedLevelID = cameraTypeInt.getFixedLevelID();
            smartPlayer.mNeedFixLevelID = cameraTypeInt.getNeedFixLevelID();
            smartPlayer.mIsAr2020Camera = cameraTypeInt == CameraType.IPC_AR2020_20mp_std;
        }
        // getCameraLiveUrl now sees the new IP, and through isMain() the new type.
        mPlayUrl = getCameraLiveUrl();
        mPlayer.switchPlaybackUrl(mPlayUrl);
        // Cleared so that getCameraParams sends setSaveParam to the new camera.
        hasSetSaveParams = false;
        Log.i("showSliceMode", "before getCameraParams");
        getCameraParams(true);
    }

    /**
     * Drops the CHCamera's saved data; other cameras are unaffected.
     */
    @Override
    public void clearCache() {
        if (mjCamera instanceof CHCamera) {
            ((CHCamera) mjCamera).getSaveData().clear();
        }
    }

    @Override
    public void saveCurrentParams() {
        if (mjCamera instanceof CHCamera) {
            ((CHCamera) mjCamera).saveCurrentParams();
        }
    }

    /**
     * These members answer the interface with fixed values (false, 0, -1, null or true) or do
     * nothing, without consulting the camera.
     */
    @Override
    public boolean canShowEnhanceImageQuality() {
        return false;
    }

    @Override
    public int defaultLightSource(int index) {
        return 0;
    }

    @Override
    public void getFWVersionDone() {
    }

    @Override
    public int getLightSource() {
        return 0;
    }

    @Override
    public int getMainResId() {
        return -1;
    }

    @Override
    public void getParamsDone() {
    }

    @Override
    public void getSliceModeDone() {
    }

    @Override
    public int getSubResId() {
        return -1;
    }

    @Override
    public void getWorkModeDone() {
    }

    @Override
    public void httpFailed() {
    }

    @Override
    public RightDip indexOf(String resolution) {
        return null;
    }

    @Override
    public boolean isFinished() {
        return false;
    }

    @Override
    public boolean justGetResolution() {
        return false;
    }

    @Override
    public void setCanShowEnhanceImageQuality(boolean canShow) {
    }

    @Override
    public void setEnhanceImageQuality(boolean enable) {
    }

    @Override
    public void setLightSource(int lightSource) {
    }

    @Override
    public void setLightSource1() {
    }

    @Override
    public void setLightSource2() {
    }

    @Override
    public void setMainResolution() {
    }

    @Override
    public void setMicroscopeType(int type) {
    }

    @Override
    public void setSubResolution() {
    }

    @Override
    public void setTopOffset(int topOffset) {
    }

    @Override
    public boolean shouldSetMicroscopeType() {
        return true;
    }

    /**
     * Receives control messages from the camera object built in the constructor. The presenter is
     * held weakly, and messages that arrive after it is collected are dropped. The view is checked
     * for null in each case because it is weak as well.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<UcamPresenter> mActivity;

        public MyHandler(UcamPresenter activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            UcamPresenter activity = mActivity.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case 16: {
                    // snapshot downloaded
                    String fileName = (String) msg.obj;
                    if (activity.mView.get() != null) {
                        activity.mView.get().snapshotWithDrawing(fileName);
                    }
                }
                break;
                case 15: {
                    // snapshot download failed
                    if (activity.mView.get() != null) {
                        activity.mView.get().takePhotoFailed();
                        Log.i("MJCamera", "MJCamera.MJ_DOWNLOAD_FAIL " + String.valueOf(activity.mView.get()));
                    }
                }
                break;
                case 150000: {
                    Log.i("TAG_CHCAMERA", "UcamPresenter receive MJ_GET_VIDEO_PARAM_FINISH");
                    // initVideoParams either has the camera build the parameter items or
                    // recomputes slider states, then updates camera parameters and refreshes the
                    // view.
                    activity.initVideoParams();
                }
                break;
                case 150001: {
                    activity.getCameraSettingFinish();

                }
                break;
                case 150005: {
                    activity.refreshVideoResViewOnMainIn();
                }
                break;
                case 150002: {
                    // camera validation failed
                    activity.mPlayer.stop();
                    // Playback and camera push stop before the view is told that validation
                    // failed.
                    EDUApi.stopCameraPush();
                    if (activity.mView.get() != null) {

                        activity.mView.get().validateCameraFailed();
                    }
                }
                break;
                case 150006:
                    if (activity.mView.get() != null) {
                        String value = String.valueOf(msg.obj);
                        // Formats msg.obj into the localized failure text. String.valueOf turns a
                        // null obj into "null".
                        activity.mView.get().showToast(activity.mContext.getString(R.string.str_camera_parameter_set_failed, value));
                    }
                    break;
                case 544432:
                    // stream size update
                    if (msg.obj != null) {
                        // obj is cast to Float, so the sender must supply a Float. For types that
                        // prefer DNPlayer only the ratio is taken here; their width and height
                        // come from DNEventHandler's resolution event.
                        activity.mainStreamRatio = (Float) msg.obj;
                        if (!activity.cameraTypeInt.getPreferDaniuPlayer()) {
                            activity.currentStreamWidth = msg.arg1;
                            activity.currentStreamHeight = msg.arg2;
                            // The maximum size comes from the Bundle. getInt returns 0 for a
                            // missing key, which updateVideoSize treats as unknown.
                            activity.maxStreamWidth = msg.getData().getInt("com.talranex.max.resolution.width");
                            activity.maxStreamHeight = msg.getData().getInt("com.talranex.max.resolution.height");
                        }
                        activity.updateVideoSize();

                    }
                    // Checked even when obj is null. An individual CH camera that allows switching
                    // and reports 1920x1080 turns on image-quality priority, marks its type as
                    // main-only and switches to the main URL if it differs.
                    if (activity.cameraTypeInt.isIndividualCHIPCCamera() && activity.cameraTypeInt.getAllowSwtichImageQualityAndSpeed() && msg.arg1 == 1920 && msg.arg2 == 1080) {
                        ETGlobal.isImageQualityPriority = true;
                        activity.cameraTypeInt.setMustUseMain(true);
                        activity.switchImageQuality(ETGlobal.isImageQualityPriority);
                    }

                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Receives DNPlayer events by id and turns some into presenter calls. The resolution event
     * updates the stream size, a successful connection loads camera parameters, and a URL switch
     * re-runs updateVideoSize after 1 s. A snapshot result is forwarded on the EventBus, and a
     * finished recording is renamed into the user video folder. Events after the presenter is
     * collected are ignored.
     */
    public static class DNEventHandler implements NTSmartEventCallbackV2 {

        final String TAG = "DNEventHandler";
        private WeakReference<Context> mContext;
        private WeakReference<UcamPresenter> presenterWeakReference;
        private boolean isVibrate = false;

        DNEventHandler(Context context, UcamPresenter presenter) {
            mContext = new WeakReference<>(context);
            presenterWeakReference = new WeakReference<>(presenter);
        }


        @Override
        public void onNTSmartEventCallbackV2(long handle, int id, long param1, long param2, String strparam1, String strparam2, Object objparam) {
            Log.i(TAG, "EventHandeV2: handle=" + handle + " id:" + id);

            if (presenterWeakReference == null || presenterWeakReference.get() == null) {
                return;
            }
            switch (id) {

                case 16777217:
                    Log.i(TAG, "开始。。");
                    showToast("大牛: 播放开始" + presenterWeakReference.get().mPlayUrl);
                    break;
                case 16777218:
                    Log.i(TAG, "连接中。。");
                    showToast("大牛: 连接中" + presenterWeakReference.get().mPlayUrl);
                    break;
                case 16777222:
                    Log.w(TAG, "停止播放。。");
                    showToast("大牛: 停止播放");
                    break;
                case 16777223:
                    // stream resolution found
                    Log.i(TAG, "分辨率信息: width: " + param1 + ", height: " + param2);
                    // The size is taken unless the type needs no ratio fix. Types that prefer the
                    // main stream always take it.
                    if (!presenterWeakReference.get().cameraTypeInt.getNoNeedFixMainRatio() || presenterWeakReference.get().cameraTypeInt.getPreferMain()) {
                        Log.i("updateVideoSize", "分辨率信息: width: " + param1 + ", height: " + param2);
                        Log.i("updateVideoSize", "presenterWeakReference.get().cameraTypeInt:" + presenterWeakReference.get().cameraTypeInt);
                        Log.i("updateVideoSize", "presenterWeakReference.get().mjCamera:" + presenterWeakReference.get().mjCamera);
                        presenterWeakReference.get().currentStreamWidth = (int) param1;
                        presenterWeakReference.get().currentStreamHeight = (int) param2;
                        presenterWeakReference.get().updateVideoSize();
                    }
                    showToast("分辨率信息: width: " + param1 + ", height: " + param2);
                    break;
                case 16777224: {
                    Log.e(TAG, "收不到媒体数据，可能是url错误。。");
                    showToast("大牛: 收不到媒体数据，可能是url错误。。" + presenterWeakReference.get().mPlayUrl);
                }
                break;
                case 16777220:
                    Log.i(TAG, "连接成功。。");
                    showToast("大牛: 连接成功" + presenterWeakReference.get().mPlayUrl);
                    // Loads parameters without forcing, so an existing parameter list is kept and
                    // only the missing work mode or ratio is fetched.
                    presenterWeakReference.get().getCameraParams(false);
                    break;
                case 16777219:
                    Log.w(TAG, "连接失败。。");
                    showToast("大牛: 连接失败" + presenterWeakReference.get().mPlayUrl);
                    break;
                case 16777221:
                    Log.w(TAG, "连接断开。。");
                    showToast("大牛: 连接断开" + presenterWeakReference.get().mPlayUrl);
                    break;
                case 16777345:
                    Log.i(TAG, "Start_Buffering");
                    break;
                case 16777347:
                    Log.i(TAG, "Stop_Buffering");
                    break;
                case 16777346:
                    Log.i(TAG, "Buffering:" + param1 + "%");
                    break;
                case 16777225:
                    // playback URL switched
                    Log.i(TAG, "切换播放URL。。");
                    // Waits 1 s on a cached worker thread, then recomputes the size from the
                    // current fields.
                    ThreadManager.getCache().execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            final UcamPresenter presenter = presenterWeakReference.get();
                            if (presenter != null) {
                                ETGlobal.runOnMainThreadSure(new Runnable() {
                                    @Override
                                    public void run() {
                                        presenter.updateVideoSize();
                                    }
                                });
                            }
                        }
                    });

                    showToast("大牛: 切换播放URL。。");
                    break;
                case 16777361: {
                    // param1 is in bytes per second, and both conversions use integer division.
                    // For example, 125000 B/s logs as 1000 kbps and 122 KB/s.
                    Log.i(TAG, "download_speed:" + param1 + "Byte/s, "
                            + param1 * 8 / 1000 + "kbps, "
                            + param1 / 1024 + "KB/s");
                }
                break;

                case 16777226:
                    // snapshot result
                    Log.i(TAG, "快照: " + param1 + " 路径：" + strparam1);
                    // Only result 0 with a non-empty path counts as success. The path travels as
                    // message 9057 to onEventMainThread, which runs on the main thread and passes
                    // it to the view.
                    if(param1 == 0 && strparam1 != null && !strparam1.isEmpty()){
                        Message message=new Message();
                        message.what= 9057;
                        message.obj =strparam1;
                        EventBus.getDefault().post(message);
                        Log.i(TAG, "截取快照成功。."  );

                    }
                    else{
                        Log.i(TAG, "截取快照失败。."  );

                    }
                    break;
                case 16777249: {
                    Log.i(TAG, "[record]开始一个新的录像文件 : " + strparam1);
                }
                break;
                case 16777250: {
                    Log.i(TAG, "[record]已生成一个录像文件 : " + strparam1);
                    // Removes every hyphen from the name, drops its last character, and adds .mp4
                    // in the user video folder. For example, "ab-cd-ef" becomes "abcdef", then
                    // "abcde.mp4".
                    String fileName = ETGlobal.getFileNameWithoutExtFromFullPath(strparam1).replaceAll("-", "");
                    String newFileName = fileName.substring(0, fileName.length() - 1);
                    String fullName = ETGlobal.userVideoPath() + File.separator + newFileName +
                            ".mp4";
                    try {
                        File dest = new File(fullName);
                        File src = new File(strparam1);
                        // Exceptions from the rename or from the move to zone storage are printed
                        // and otherwise ignored.
                        src.renameTo(dest);
                        ETGlobal.moveToZoneStorageIfNeeded(dest);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                break;

                default:
                    break;
            }
        }

        void showToast(String msg) {
            showToast(msg, false);
        }

        /**
         * A toast appears only when debug is true and the context is still an Activity, and it
         * runs on that Activity's UI thread. The one-argument overload passes false, so those
         * calls show nothing.
         */
        void showToast(final String msg, final boolean debug) {
            if (debug && mContext != null && mContext.get() != null && mContext.get() instanceof Activity) {
                ((Activity) mContext.get()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastCompat.makeText(mContext.get(), msg, ToastCompat.LENGTH_SHORT).show();
                    }
                });
            }
        }

    }

    /**
     * Handles HttpPlayer events: connection failure, recording finish and progress, and the stream
     * size. Message 100004 carries width and height in arg1 and arg2 and a Boolean in obj.
     */
    private static class MyHttpHandler extends Handler {
        private final WeakReference<UcamPresenter> mActivity;
        private boolean isVibrate = false;

        public MyHttpHandler(UcamPresenter activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            UcamPresenter activity = mActivity.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case 9050:
                    // connection failed
                    if (activity.mView.get() != null) {
                        Log.v("SNAPSHOT", "handleMessage in http presenter");
                        activity.mView.get().connectCameraFail();
                    }
                    break;
                case 100002:
                    // record stopped
                    if (activity.mView.get() != null) {
                        activity.mView.get().setRecordFinish();
                    }
                    break;
                case 100003:
                    // record progress
                    if (activity.mView.get() != null) {
                        int value = msg.arg1;
                        activity.mView.get().setRecordProgress(value);
                    }
                    break;
                case 100004:
                    // obj is unboxed from Boolean, so the sender must always set it. The view is
                    // told that video started only when it is true.
                    boolean isHttp = (Boolean) msg.obj;
                    activity.currentStreamWidth = msg.arg1;
                    activity.currentStreamHeight = msg.arg2;
                    activity.updateVideoSize();
                    if (isHttp) {
                        if (activity.mView.get() != null) {
                            activity.mView.get().videoDidStart();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Receives SmartPlayer events on the looper of the thread that built the presenter. It also
     * runs the Runnables posted by getCameraParams and by the reconnect path. It counts connection
     * errors, ends a microscope reconnect on the first frame, and reloads parameters on 9060.
     */
    public static class RtspHandler extends Handler {

        /**
         * Number of 9050 errors since the last reset. onEventMainThread's 9019 and reaching the
         * limit both set it back to 0.
         */
        public int retryCount = 0;
        WeakReference<UcamPresenter> mWeakActivity;

        public RtspHandler(UcamPresenter activity) {
            this.mWeakActivity = new WeakReference<UcamPresenter>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            final UcamPresenter activity = mWeakActivity.get();
            if (activity == null) {
                return;
            }
            if (msg.what == RtspClient.MESSAGE_CONNECTION_ERROR) {
                retryCount = retryCount +1;
                // The view is told on the sixth error. During a reconnect the count keeps growing
                // without a report, so the first error after finishMicroscopeReconnect reports at
                // once if the count is already above 5.
                if (retryCount > 5 && !activity.microscopeReconnecting) {
                    retryCount = 0;
                    if (activity.mView.get() != null) {
                        activity.mView.get().connectCameraFail();
                    }
                }
            }else if(msg.what == RtspClient.MESSAGE_FIRST_FRAME_RENDERED)
            {
                // first frame decoded after a reconnect
                if (activity.microscopeReconnecting && activity.microscopeFrameCallback != null
                        && activity.mPlayer instanceof SmartPlayer
                        && ((SmartPlayer) activity.mPlayer).isCurrentClient(msg.obj)) {
                    // The continuation is copied before finishMicroscopeReconnect clears the
                    // field, and isCurrentClient ignores messages from a replaced client.
                    // Parameters are then fetched with nonBlock. The continuation runs after a
                    // work-mode refresh and is posted back onto this handler; when the camera is
                    // not a CHCamera it never runs.
                    final Runnable continueWithFrame = activity.microscopeFrameCallback;
                    activity.finishMicroscopeReconnect();
                    activity.getCameraParams(true);
                    if (continueWithFrame != null && activity.mjCamera instanceof CHCamera) {
                        ((CHCamera) activity.mjCamera).refreshWorkMode(new Runnable() {
                            @Override
                            public void run() {
                                activity.rtspHandler.post(continueWithFrame);
                            }
                        });
                    }
                }
            } else if (msg.what == 9060) {
                // Loads parameters without forcing, the same as DNPlayer's successful-connection
                // event.
                activity.getCameraParams(false);
            }
        }

    }



}
