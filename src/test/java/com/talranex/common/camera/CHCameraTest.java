package com.talranex.common.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.talranex.app.ETGlobal;
import com.talranex.model.data.LeftSetting;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import standin.camera.CameraCgi;
import standin.camera.StandInCamera;

/** The CH camera's commands against the stand-in camera on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class CHCameraTest {
    /** A loopback address of its own, so that test runs of other classes on this machine don't clash. */
    static final String HOST = "127.0.0.4";
    private StandInCamera device;
    private CameraCgi cgi;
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
        cgi = CameraCgi.of(device);
        ETGlobal.items.clear();
        ETGlobal.mDips.clear();
        ETGlobal.mSaveCameraParam = false;
        camera = newCamera();
    }

    @After
    public void stopDevice() {
        if (device != null) {
            device.stop();
        }
        if (camera != null) {
            camera.getSaveData().clear();
        }
    }

    private CHCamera newCamera() {
        return new CHCamera(HOST, handler, CameraType.IPC_IMX678_8mp_std);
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

    private void readAll(CHCamera cam) throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        if (ETGlobal.items.isEmpty()) {
            cam.addVideoParams(context);
        }
        long before = count(150000);
        cam.getParams();
        // expparam, awbparam, videoparameter, propertyinfo, gain, work mode, slice mode
        until(() -> count(150000) >= before + 7);
        cam.updateVideoParams(context);
    }

    @Test
    public void readsTheCameraValuesIntoThePanel() throws Exception {
        readAll(camera);
        assertTrue(camera.getExposure().mIsChecked);
        assertEquals(10, camera.getExposure().mCurrentValue);
        assertEquals(CameraType.IPC_IMX678_8mp_std.indexBrightness(100), camera.getBrightnessLeftSetting().mCurrentValue);
        assertEquals(50, camera.getConstract().mCurrentValue);
        assertEquals(100, camera.getConstract().mMaxValue);
        assertEquals(3, camera.getGainLeftSetting().mCurrentValue);
        until(() -> camera.getGainLeftSetting().mMaxValue == 15);
        assertEquals(6, camera.getWorkMode());
        assertEquals(8, camera.getSliceMode());
    }

    @Test
    public void setsExposureGainWhiteBalanceAndToneAndReadsThemBack() throws Exception {
        camera.setAutoExposure(false);
        camera.setExposureTime(20);
        camera.setGainToCam(7);
        camera.setAwbRedToCam(90);
        camera.setContract(70);
        camera.setAutoWhiteBalance(false);
        camera.setClairvoyanceFog(true);
        camera.setBlack(true);
        until(() -> "70".equals(cgi.value("Contrast")) && "1".equals(cgi.value("ColorToBlack"))
                && "90".equals(cgi.value("AwbRedS")) && "7".equals(cgi.value("Gain")) && "manual".equals(cgi.value("AutoAwb")));

        CHCamera again = newCamera();
        readAll(again);
        assertFalse(again.isAutoExposure());
        assertEquals(20, again.getExposure().mCurrentValue);
        assertEquals(7, again.getGain());
        assertEquals(90, again.getWhiteBalanceRedLeftSetting().mCurrentValue);
        assertEquals(70, again.getConstract().mCurrentValue);
        assertFalse(again.isAutoWhiteBalance());
        assertEquals("1", cgi.value("AntiFog"));
    }

    @Test
    public void resetsOneParameterOrAllToTheCameraDefaults() throws Exception {
        readAll(camera);
        camera.setContract(70);
        camera.setSaturation(20);
        until(() -> "20".equals(cgi.value("Saturation")) && "70".equals(cgi.value("Contrast")));
        camera.setCameraDefualtValue(camera.getConstract());
        until(() -> "50".equals(cgi.value("Contrast")));
        assertEquals("20", cgi.value("Saturation"));
        // reads still under way would answer the values before the reset
        until(() -> MJCamera.client.dispatcher().runningCallsCount() == 0);
        camera.resetParamDefault();
        until(() -> {
            camera.updateVideoParams(null);
            return camera.getSaturationLeftSetting().mCurrentValue == 50;
        });
        assertEquals("50", cgi.value("Saturation"));
    }

    @Test
    public void savedParametersAreReplayedOnTheNextConnection() throws Exception {
        ETGlobal.mSaveCameraParam = true;
        camera.setContract(66);
        camera.setAutoExposure(false);
        camera.setExposureTimeToCam(12);
        until(() -> "66".equals(cgi.value("Contrast")) && "12".equals(cgi.value("ExpTimeS")));
        // Put back by another client; the CH camera itself would save the reset values.
        new MJCamera(HOST, handler).resetParamDefault();
        until(() -> "50".equals(cgi.value("Contrast")));

        CHCamera next = newCamera();
        next.setSaveParam();
        until(() -> "66".equals(cgi.value("Contrast")) && "manual".equals(cgi.value("AutoExp"))
                && "12".equals(cgi.value("ExpTimeS")));
    }

    @Test
    public void flipMirrorAndRotateChangeTheCameraImage() throws Exception {
        camera.flip();
        camera.mirror();
        camera.rotate180();
        until(() -> count(150001) >= 3);
        assertEquals("1", cgi.value("Flip"));
        assertEquals("1", cgi.value("Mirror"));
        assertEquals("180", cgi.value("Rotate"));
        assertTrue(camera.isRotate180());
    }

    @Test
    public void listsResolutionsAndChangesTheMainOne() throws Exception {
        camera.getAllStreamResolution();
        until(() -> count(544432) > 0);
        Message size = messages.stream().filter(m -> m.what == 544432).findFirst().get();
        assertEquals(1920, size.arg1);
        assertEquals(1080, size.arg2);
        assertEquals(4000, size.getData().getInt("com.talranex.max.resolution.width"));
        assertEquals(2, ETGlobal.mDips.size());
        assertTrue(ETGlobal.mDips.stream().anyMatch(d -> d.mName.equals("16:9") && d.mIsRadio));

        camera.changeResolution("3840*2160");
        until(() -> camera.mainResolutionWidth == 3840);
        assertEquals("3840X2160", cgi.currentResolution());

        AtomicReference<int[]> seen = new AtomicReference<>();
        MJCamera.getAllStreamResolution(HOST, (w, h, maxW, maxH) -> seen.set(new int[]{w, h, maxW, maxH}));
        until(() -> seen.get() != null);
        assertEquals(2160, seen.get()[1]);
        assertEquals(3000, seen.get()[3]);
    }

    @Test
    public void subStreamIsSwitchedOff() throws Exception {
        camera.enableSubStream(false);
        until(() -> !cgi.subStream());
    }

    @Test
    public void irisCommandsSetWorkModeSliceModeHdmiAndReadTheSerial() throws Exception {
        AtomicReference<String> done = new AtomicReference<>();
        camera.setWorkMode(1, () -> done.set("ok"), () -> done.set("failed"));
        until(() -> done.get() != null);
        assertEquals("ok", done.get());
        camera.refreshWorkMode(() -> done.set("read"));
        until(() -> "read".equals(done.get()));
        assertEquals(1, camera.getWorkMode());

        camera.setSliceModeToCam(7);
        until(() -> cgi.sliceMode() == 7);

        AtomicReference<Integer> hdmi = new AtomicReference<>();
        camera.setHDMIResolution(2, new CHCamera.IrisCallback() {
            @Override
            public void handlePanAndTilt(int pan, int tilt) {
                camera.getHDMIResolution(new CHCamera.IrisCallback() {
                    @Override
                    public void handlePanAndTilt(int pan, int tilt) {
                        hdmi.set(pan);
                    }
                });
            }
        });
        until(() -> hdmi.get() != null);
        assertEquals(2, (int) hdmi.get());

        camera.getSN(() -> done.set("sn"));
        until(() -> "sn".equals(done.get()));
        assertEquals("STANDIN-0001", camera.getSn());
        assertTrue(camera.getShouldShowHDMI());
    }

    private HttpCamera.CamDelegate delegate(AtomicReference<Bitmap> picture, AtomicReference<String> path) {
        return (HttpCamera.CamDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{HttpCamera.CamDelegate.class}, (proxy, method, args) -> {
                    if (method.getName().equals("downloadFinish") && args[0] instanceof Bitmap) {
                        path.set((String) args[1]);
                        picture.set((Bitmap) args[0]);
                    }
                    return method.getReturnType() == boolean.class ? false : null;
                });
    }

    @Test
    public void snapshotArrivesAsAPicture() throws Exception {
        AtomicReference<Bitmap> picture = new AtomicReference<>();
        AtomicReference<String> path = new AtomicReference<>();
        HttpCamera.CamDelegate delegate = delegate(picture, path);
        camera.setCamDelegate(delegate);
        camera.download(RuntimeEnvironment.getApplication().getCacheDir().getPath(), "snap");
        until(() -> picture.get() != null);
        assertEquals(1920, picture.get().getWidth());
        assertEquals(1080, picture.get().getHeight());
        assertTrue(path.get().endsWith("snap.png"));
        assertEquals(1, cgi.snapshots());
    }

    @Test
    public void snapshotFailsWithMessage15WhenTheCameraIsGone() throws Exception {
        device.stop();
        camera.download(RuntimeEnvironment.getApplication().getCacheDir().getPath(), "snap");
        until(() -> count(15) == 1);
    }
}
