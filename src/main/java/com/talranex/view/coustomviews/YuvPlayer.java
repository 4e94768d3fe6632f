/*
 * A SurfaceView whose drawing is done by native methods. Callers hand it a Surface, then frame
 * data such as YUV planes with strides, or a Bitmap.
 */
package com.talranex.view.coustomviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceView;

public class YuvPlayer extends SurfaceView {


    static {
        // The native library is loaded once, when the class is first initialized, before any
        // native method can be called.
        System.loadLibrary("native-image");
    }
    public YuvPlayer(final Context context) {
        super(context);
    }
    public YuvPlayer(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }



    public native void loadYuv(byte[] data, int width, int height, int yStride, int uvStride, int count);
    public native void initSurface(Surface surface);
    public native void resizeSurface(Surface surface,int width, int height);
    public native void showBitmap(Bitmap bitmap);
    public native void destory();

    public native void destoryYUV();
    public native void initSurfaceYUV(Surface surface);
    public native void resizeSurfaceYUV(Surface surface,int width, int height);

}
