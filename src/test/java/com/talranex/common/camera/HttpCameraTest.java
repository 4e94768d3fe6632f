/*
 * Exercises HttpCamera's read and write commands against a StandInCamera serving HTTP, and reads
 * the device's resulting values back through CameraCgi. The delegate is a dynamic proxy that
 * records every callback's method name. For boolean methods it returns true only for
 * shouldSetMicroscopeType, and otherwise null. Tests wait for names such as getParamsDone to learn
 * that asynchronous work has finished. The static ETGlobal IP and item list are set before each
 * test, and the IP is cleared after it.
 */
package com.talranex.common.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talranex.app.ETGlobal;
import com.talranex.model.HttpProtocol;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.camera.CameraCgi;
import standin.camera.StandInCamera;

/** The HTTP camera type's commands against the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class HttpCameraTest {
    private StandInCamera device;
    private CameraCgi cgi;
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private HttpCamera camera;

    @Before
    public void startDevice() throws Exception {
        device = CHCameraTest.start(true);
        cgi = CameraCgi.of(device);
        // The IP and an empty item list must be in place before initHttp and the first command.
        ETGlobal.setIP(CHCameraTest.HOST);
        ETGlobal.items.clear();
        HttpCamera.CamDelegate delegate = (HttpCamera.CamDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{HttpCamera.CamDelegate.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return method.getReturnType() == boolean.class ? Boolean.valueOf(method.getName().equals("shouldSetMicroscopeType")) : null;
                });
        camera = new HttpCamera(delegate);
        camera.initHttp("HttpCameraTest");
    }

    @After
    public void stopDevice() {
        device.stop();
        ETGlobal.setIP(null); // later screens find the camera they select
    }

    @Test
    public void readsParametersResolutionsAndOptics() throws Exception {
        // getCameraParams returns before its work is done; the wait ends at the delegate's
        // getParamsDone callback.
        camera.getCameraParams();
        CHCameraTest.until(() -> calls.contains("getParamsDone"));
        // These counts and values must match what the StandInCamera reports.
        assertEquals(5, ETGlobal.mDips.size());
        assertTrue(ETGlobal.mDips.get(1).mIsRadio);
        assertEquals(1, camera.getResIDForSpeed());
        assertEquals(3, camera.getResIDForImageQuality());
        assertTrue(ETGlobal.items.stream().anyMatch(i -> i.mKey.equals(HttpProtocol.Parameter.Gain.getKey()) && i.mCurrentValue == 10));
        assertEquals(1, camera.getWorkMode());
        assertTrue(camera.hasSliceMode());
        assertTrue(calls.contains("indexOf"));
    }

    @Test
    public void setsParameterResolutionOpticsAndModes() throws Exception {
        camera.getCameraParams();
        CHCameraTest.until(() -> calls.contains("getParamsDone"));
        int gain = 0;
        // setCameraParam takes an index into ETGlobal.items, so the gain item's position is looked
        // up first. The loop expects the key to be present.
        while (!ETGlobal.items.get(gain).mKey.equals(HttpProtocol.Parameter.Gain.getKey())) {
            gain++;
        }
        ETGlobal.items.get(gain).mCurrentValue = 42;
        camera.setCameraParam(gain);
        // The commands are sent back to back, and one combined wait checks all their effects on
        // the device, so the order in which they land does not matter.
        camera.sendResolutionCmd(5);
        camera.setMicroscopeType(HttpCamera.MICROSCOPE_TYPE_BIOLOGICAL);
        camera.setWorkModeBy(8);
        camera.setSliceModeBy(0);
        camera.flip();
        CHCameraTest.until(() -> calls.contains("getWorkModeDone") && "0".equals(cgi.httpValue("SliceMode"))
                && "1".equals(cgi.httpValue("Flip")) && "2".equals(cgi.httpValue("LightSource"))
                && "42".equals(cgi.httpValue("Gain")) && "5".equals(cgi.httpValue("Resolution"))
                && "1".equals(cgi.httpValue("MicroscopeType")));
        assertEquals(8, camera.getWorkMode());
        camera.resetParamDefault();
        // The reset brings Gain back to 10, the value read before it was changed to 42.
        CHCameraTest.until(() -> "10".equals(cgi.httpValue("Gain")));
    }
}
