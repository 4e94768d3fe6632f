package com.talranex.common.camera;

import android.os.Handler;

/**
 * A camera watched in a multi-camera live view: it only shows the picture, so getParams reads no
 * parameters, just the main stream's size.
 */
public class SimpleCamera extends MJCamera {
    private final CameraType mCameraType;

    public SimpleCamera(String ip, Handler handler, CameraType cameraType) {
        super(ip, handler);
        mCameraType = cameraType;
    }

    @Override
    public void getParams() {
        validateCamera();
        getMainStreamResolution();
    }
}
