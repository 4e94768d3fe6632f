package com.talranex.measure;

import android.graphics.Bitmap;

/**
 * Names the provider of the screen's picture, which the camera screen implements.
 */
public class PathView {

    /** Hands out the screen's picture, whole or scaled by r. */
    public interface PathViewBitmapProvider {
        Bitmap bitmap();

        Bitmap bitmap(float r);
    }
}
