/*
 * Playback starts only when two flags both hold: mWantPlay, set by play() and cleared by stop(),
 * and mSurfaceReady, which tracks whether the current surface is valid. play() and surfaceCreated
 * each check the other flag, so whichever comes last starts the player. Losing the surface stops
 * the player but leaves mWantPlay set, so the next surface restarts it.
 */
package com.talranex.common.player;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.daniulive.smartplayer.LivePlayer;
import com.daniulive.smartplayer.RGBAExternalRender;
import com.eventhandle.NTSmartEventCallbackV2;
import com.talranex.app.ETGlobal;

import java.io.File;

/**
 * Plays a URL through the daniulive player SDK; the SDK's events go to the callback given here.
 * newSurfaceView() or initVideoView() gives the SDK its surface view, and play() starts playing
 * once that surface exists (a surface created later starts it too). Recording goes into the
 * directory given, snapshots into the snapshot folder; both report back through SDK events.
 */
public class DNPlayer implements VideoPlayer, SurfaceHolder.Callback {

    private final LivePlayer mPlayer;
    private SurfaceView mSurfaceView;
    private boolean mSurfaceReady;
    private boolean mWantPlay;

    public DNPlayer(String url, NTSmartEventCallbackV2 callback) {
        mPlayer = new LivePlayer(callback);
        mPlayer.setUrl(url);
    }

    @Override
    public void stop() {
        // Clearing the wish first keeps a later surfaceCreated from restarting playback.
        mWantPlay = false;
        mPlayer.stopPlay();
    }

    @Override
    public void finish() {
        stop();
    }

    @Override
    public void switchPlaybackUrl(String url) {
        // While playing the SDK switches in place; otherwise the URL is only stored for the next
        // startPlay.
        if (mPlayer.isPlaying()) {
            mPlayer.switchUrl(url);
        } else {
            mPlayer.setUrl(url);
        }
    }

    @Override
    public void drawLastPhoto() {
    }

    @Override
    public void startRecord(int width, int height, int rate) {
    }

    @Override
    public void startRecord(String path) {
        mPlayer.startRecorder(path);
    }

    @Override
    public void play() {
        mWantPlay = true;
        if (mSurfaceReady) {
            mPlayer.startPlay();
        }
    }

    @Override
    public void stopRecord() {
        mPlayer.stopRecorder();
    }

    @Override
    public SurfaceView newSurfaceView(Context context) {
        useSurfaceView(new SurfaceView(context));
        return mSurfaceView;
    }

    private void useSurfaceView(SurfaceView surfaceView) {
        if (mSurfaceView != null) {
            // The old view's surface events must no longer change mSurfaceReady or start playback.
            mSurfaceView.getHolder().removeCallback(this);
        }
        mSurfaceView = surfaceView;
        // A reused view may already have a valid surface, and surfaceCreated will not fire for it
        // again, so readiness is read now.
        mSurfaceReady = surfaceView.getHolder().getSurface() != null && surfaceView.getHolder().getSurface().isValid();
        surfaceView.getHolder().addCallback(this);
        mPlayer.setSurfaceView(surfaceView);
    }

    @Override
    public void takePhoto() {
        // The path is the snapshot folder, a separator, a new file name and the .jpg suffix.
        mPlayer.saveCurrentImage(ETGlobal.snapshotImagePath() + File.separator + ETGlobal.newImageFileName() + ".jpg");
    }

    @Override
    public void setTopOffset(int topOffset) {
    }

    @Override
    public void initVideoView(Context context, SurfaceView surfaceView, RGBAExternalRender render) {
        // Skips the same view so its callback is not added a second time.
        if (surfaceView != mSurfaceView) {
            useSurfaceView(surfaceView);
        }
    }

    @Override
    public void setOrientation(int orientation) {
    }

    @Override
    public boolean isStopped() {
        // Follows the SDK's state, not mWantPlay, so it is true while play() waits for a surface.
        return !mPlayer.isPlaying();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        if (mWantPlay) {
            mPlayer.startPlay();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceReady = false;
        mPlayer.stopPlay();
    }
}
