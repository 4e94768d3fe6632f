/*
 * Stand-in for the daniulive SmartPlayer SDK's external RGBA render (a proprietary native player
 * SDK, not served): the stand-in player renders no RGBA frames, so getScreenShot is null.
 */
package com.daniulive.smartplayer;

import android.graphics.Bitmap;

public class RGBAExternalRender {
    /** Set by the app while it wants frames kept for a screenshot. */
    public boolean needScreenShot = false;
    private Bitmap screenShot;

    public Bitmap getScreenShot() {
        return screenShot;
    }
}
