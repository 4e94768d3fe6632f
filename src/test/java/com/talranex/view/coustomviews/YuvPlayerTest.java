package com.talranex.view.coustomviews;

import android.graphics.Bitmap;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The build's libnative-image loads and answers every native method YuvPlayer declares. */
@RunWith(RobolectricTestRunner.class)
public class YuvPlayerTest {
    @Test
    public void everyNativeMethodIsLinked() {
        YuvPlayer player = new YuvPlayer(RuntimeEnvironment.getApplication());
        Surface surface = player.getHolder().getSurface();
        player.initSurfaceYUV(surface);
        player.resizeSurfaceYUV(surface, 64, 48);
        byte[] nv12 = new byte[64 * 48 * 3 / 2];
        // the order DepthFushionActivity passes: data, length, frame size, view size
        player.loadYuv(nv12, nv12.length, 64, 48, 320, 240);
        player.destoryYUV();
        player.initSurface(surface);
        player.resizeSurface(surface, 64, 48);
        player.showBitmap(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        player.destory();
    }
}
