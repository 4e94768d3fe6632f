/*
 * Declares the two sides of a camera preview screen. Presenter is the set of operations the screen
 * can request: surface setup, live start and stop, camera parameters, resolution, recording, light
 * source, cache and snapshot. View is the set of calls that report back to the screen: video size,
 * decode and connection failures, recording progress, parameter locking, toasts and which controls
 * to show. Several operations exist on both sides (setEnhanceImageQuality, setLightSource,
 * setMicroscopeType), so a value can be set through Presenter and reflected in the screen through
 * View.
 */
package com.talranex.presenter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.SurfaceView;

import com.daniulive.smartplayer.RGBAExternalRender;
import com.talranex.common.camera.CameraType;

public class UcamContract {

    public interface Presenter {
        SurfaceView newSurfaceView(Context context);
        /**
         * Takes a SurfaceView, such as one from newSurfaceView, together with the render callback
         * that receives RGBA frames.
         */
        void initVideoView(Context context, SurfaceView ucamSurfaceView, RGBAExternalRender callback);
        void switchIP(String ipcIp, CameraType type);
        void switchPlaybackUrl();
        void setOrientation(int orientation);

        void rotate180();

        void flip();

        void mirror();

        void setBlack(boolean flag);//黑白
        void startLive();
        void stopLive();
        void onPause();
        void onResume();
        /**
         * The parameter is a boxed Boolean, so callers may pass null.
         */
        void getCameraParams(Boolean pullBackAdvancedParams);
        void refreshResolutionList();
        void setCameraParam(int checkedId);
        void resetCameraParamToDefault(int flag);
        void saveCurrentParams();
        int getWorkMode();

        int getMainResId();

        int getSubResId();

        void setMainResolution();
        void setSubResolution();

        void resetParamDefault();

        boolean canRecord();
        void startRecord();
        void stopRecord();
        boolean canShowEnhanceImageQuality();
        boolean canShowImageQualityOrSpeed();
        boolean setSliceMode(int sliceMode);
        int getSliceMode();
        void setAutoWhiteBalance(boolean autoWhiateBalance);

        void getMainStreamResolution();
        void changeResolution();
        boolean canShowSliceModeDF();

        void setAutoExposure(boolean autoExposure);

        void setAntiFog(boolean antiFog);

        int getLightSource();

        void setLightSource(int lightSource);
        void setLightSource1();
        void setLightSource2();

        void setEnhanceImageQuality(boolean b);

        void setMicroscopeType(int type);

        void willDismiss();
        void finish();
        int defaultLightSource(int type);

        void enableOrDisableSubstream();

        void clearCache();

        void snapshot();
    }

    /**
     * Screen-side operations a Presenter implementation can call to update what the user sees.
     */
    public interface View {
        void refreshScaleView();
        /**
         * Two snapshot forms: one given only a destination path, the other a source Bitmap plus
         * the path to write it to.
         */
        void snapshotWithDrawing(String path);
        void snapshotWithDrawing(Bitmap src, String path);

        void updateVideoSize(float widthFactor, float heightFactor, float viewRatio, boolean realSize);
        void videoDidStart();

        void failToDecodeMain(boolean isPlaybackOrZeroChannelSubStream);

        void failToDecodeSub();

        void connectCameraFail();

        void validateCameraFailed();

        void setRecordFinish();

        void setRecordProgress(int recodingTime);

        void setEnhanceImageQuality(boolean b);

        void refreshSurfaceView(SurfaceView videoView);
        void refreshVideoParamsView();
        void refreshVideoResView();
        void showToast(String msg);
        void connectStillGoing();
        void takePhotoFailed();
        void setLightSource(int lightSource);
        void setMicroscopeType(int type);

        void setCameraParamLockingTemp(boolean b);
        void setCameraParamLocking(boolean b);

        void setRotateButtonTitle(String rotateTitle);

        /**
         * Gives the Presenter side access to stored preferences through the screen's Context-bound
         * SharedPreferences.
         */
        SharedPreferences getSharePreference();

        void showCalibrationButton(boolean flag);

        void showEnhanceImageQuality(boolean flag);

        void showSliceMode(boolean flag);

        void hideMicrotypeAndImageQuality();

        void vibrate();
    }
}
