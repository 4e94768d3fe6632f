/*
 * Declares what every live-view player offers its screens: starting, stopping and finishing
 * playback, switching to another stream URL, taking photos, recording either by frame size and
 * rate or to a path, and creating and setting up its SurfaceView with an external RGBA render.
 */
package com.talranex.common.player;

import android.content.Context;
import android.view.SurfaceView;

import com.daniulive.smartplayer.RGBAExternalRender;

/** A live-view player: the RTSP players (SmartPlayer, DNPlayer) and the HTTP JPEG player (HttpPlayer). */
public interface VideoPlayer {
    void stop();

    void finish();

    void switchPlaybackUrl(String url);

    void drawLastPhoto();

    void startRecord(int width, int height, int rate);

    void startRecord(String path);

    void play();

    void stopRecord();

    SurfaceView newSurfaceView(Context context);

    void takePhoto();

    void setTopOffset(int topOffset);

    void initVideoView(Context context, SurfaceView surfaceView, RGBAExternalRender render);

    void setOrientation(int orientation);

    boolean isStopped();
}
