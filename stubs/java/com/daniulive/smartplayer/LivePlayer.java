/*
 * Stand-in for the daniulive player SDK's player (a proprietary native player SDK, not served).
 * It plays rtsp:// URLs through the app's own RtspClient onto the surface view it is given and
 * reports what happens as the SDK's events (the ids UcamPresenter.DNEventHandler handles):
 * connecting, connected and started on the first frame, connection failed, stopped, URL
 * switched, recording finished. Other schemes (rtmp://) report a failed connection. It grabs no
 * pictures, so a snapshot reports failure.
 */
package com.daniulive.smartplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceView;

import com.eventhandle.NTSmartEventCallbackV2;
import com.quaverel.rtspclient.RtspClient;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LivePlayer {
    public static final int EVENT_STARTED = 0x1000001;
    public static final int EVENT_CONNECTING = 0x1000002;
    public static final int EVENT_CONNECTION_FAILED = 0x1000003;
    public static final int EVENT_CONNECTED = 0x1000004;
    public static final int EVENT_STOP = 0x1000006;
    public static final int EVENT_URL_SWITCHED = 0x1000009;
    public static final int EVENT_SNAPSHOT = 0x100000A;
    public static final int EVENT_RECORDER_FILE_FINISHED = 0x1000022;

    private final long handle = System.identityHashCode(this);
    private final NTSmartEventCallbackV2 callback;
    private final Handler events = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.obj != client) return;
            if (msg.what == RtspClient.MESSAGE_FIRST_FRAME_RENDERED) {
                event(EVENT_CONNECTED, 0, null);
                event(EVENT_STARTED, 0, null);
            } else if (msg.what == RtspClient.MESSAGE_CONNECTION_ERROR) {
                event(EVENT_CONNECTION_FAILED, 0, null);
            }
        }
    };
    private SurfaceView surfaceView;
    private String url;
    private volatile RtspClient client;
    private String recordPath;

    public LivePlayer(NTSmartEventCallbackV2 callback) {
        this.callback = callback;
    }

    public void setSurfaceView(SurfaceView surfaceView) {
        this.surfaceView = surfaceView;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isPlaying() {
        return client != null;
    }

    public void startPlay() {
        if (client != null) return;
        event(EVENT_CONNECTING, 0, null);
        if (url == null || !url.toLowerCase(Locale.ROOT).startsWith("rtsp://")) {
            event(EVENT_CONNECTION_FAILED, 0, null);
            return;
        }
        RtspClient c = new RtspClient(url);
        c.setHandler(events);
        c.setSurfaceView(surfaceView);
        client = c;
        c.start();
    }

    public void stopPlay() {
        RtspClient c = client;
        client = null;
        if (c == null) return;
        if (recordPath != null) stopRecorder(c);
        new Thread(c::shutdown, "LivePlayer-stop").start();
        event(EVENT_STOP, 0, null);
    }

    public void switchUrl(String newUrl) {
        stopPlay();
        url = newUrl;
        startPlay();
        event(EVENT_URL_SWITCHED, 0, null);
    }

    /** Records into directory/yyyyMMdd-HHmmss-0.mp4 (the SDK's names end in one extra character). */
    public void startRecorder(String directory) {
        RtspClient c = client;
        if (c == null || recordPath != null) return;
        recordPath = directory + File.separator
                + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + "-0.mp4";
        c.startRecordMP4(recordPath);
    }

    public void stopRecorder() {
        RtspClient c = client;
        if (c != null) stopRecorder(c);
    }

    private void stopRecorder(RtspClient c) {
        if (recordPath == null) return;
        c.stopRecordMP4();
        event(EVENT_RECORDER_FILE_FINISHED, 0, recordPath);
        recordPath = null;
    }

    public void saveCurrentImage(String path) {
        event(EVENT_SNAPSHOT, 1, path);
    }

    private void event(int id, long param1, String text) {
        if (callback != null) {
            callback.onNTSmartEventCallbackV2(handle, id, param1, 0, text, null, null);
        }
    }
}
