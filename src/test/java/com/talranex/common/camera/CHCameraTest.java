package com.talranex.common.camera;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.camera.StandInCamera;

/** The CH camera's snapshot failure against the stand-in camera on loopback (its other commands run through the camera screen's tests). */
@RunWith(RobolectricTestRunner.class)
public class CHCameraTest {
    /** A loopback address of its own, so that test runs of other classes on this machine don't clash. */
    static final String HOST = "127.0.0.4";
    private StandInCamera device;
    private final List<Message> messages = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Message copy = new Message();
            copy.copyFrom(msg);
            messages.add(copy);
        }
    };
    private CHCamera camera;

    /**
     * Starts a stand-in camera on 127.0.0.1; while another test run on this machine holds its
     * fixed ports, it tries again.
     */
    static StandInCamera start(boolean httpType) throws Exception {
        long end = System.currentTimeMillis() + 120000;
        while (true) {
            StandInCamera device = new StandInCamera(HOST, httpType);
            try {
                device.start();
                return device;
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    @Before
    public void startDevice() throws Exception {
        device = start(false);
        camera = new CHCamera(HOST, handler, CameraType.IPC_IMX678_8mp_std);
    }

    @After
    public void stopDevice() {
        if (device != null) {
            device.stop();
        }
    }

    /** Runs the main looper (and its clock, for delayed posts) until the condition holds. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met in time");
    }

    private long count(int what) {
        return messages.stream().filter(m -> m.what == what).count();
    }

    @Test
    public void snapshotFailsWithMessage15WhenTheCameraIsGone() throws Exception {
        device.stop();
        camera.download(RuntimeEnvironment.getApplication().getCacheDir().getPath(), "snap");
        until(() -> count(15) == 1);
    }
}
