/*
 * Checks MJCamera's reply and resolution parsers and LeftSetting's mapping between slider
 * positions and values, plus one run of MJCamera.validateCamera against a StandInCamera with an
 * empty serial. The LeftSetting cases set the static HttpProtocol.Parameter.exposureTimeList and
 * then reset it to null, so the later cases take the path without that list.
 */
package com.talranex.common.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.talranex.model.HttpProtocol;
import com.talranex.model.data.LeftSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.camera.StandInCamera;

/** The rules the camera jobs rest on: reply and resolution parsing, value mapping, tables, validation. */
@RunWith(RobolectricTestRunner.class)
public class CameraRulesTest {

    @Test
    public void parsesRepliesAndResolutions() {
        // Keys and values are trimmed, and both CR-LF and LF end a line. A line without '=' is
        // dropped, surrounding quotes are removed, and only the first '=' splits, which leaves
        // three entries.
        HashMap<String, String> map = MJCamera.parseResult("AutoExp=auto\r\nExpTimeS= 12 \nbroken\nName=\"a=b\"\n");
        assertEquals("auto", map.get("AutoExp"));
        assertEquals("12", map.get("ExpTimeS"));
        assertEquals("a=b", map.get("Name"));
        assertEquals(3, map.size());

        // The result is width, height, frame rate. X, x, * and × all work as separators, and an F
        // suffix gives the rate, 0 when absent. A colon ratio gives null.
        assertArrayEquals(new int[]{1920, 1080, 0}, MJCamera.parseResolution("1920X1080"));
        assertArrayEquals(new int[]{1280, 720, 60}, MJCamera.parseResolution(" 1280x720F60 "));
        assertArrayEquals(new int[]{1920, 1080, 0}, MJCamera.parseResolution("1920*1080"));
        assertArrayEquals(new int[]{3840, 2160, 0}, MJCamera.parseResolution("3840×2160"));
        assertNull(MJCamera.parseResolution("16:9"));
    }

    @Test
    public void leftSettingMapsPositionsToValuesAndBack() {
        LeftSetting gain = new LeftSetting("1", "Gain", "Gain", 0, 3, 0, 0, 1, true, false, 1);
        gain.setValueMapping(new int[]{100, 200, 400, 800});
        // Against the mapping 100, 200, 400, 800, a value of 350 is 50 from 400 and 150 from 200,
        // so it maps to position 2. A value past the last entry clamps to position 3.
        assertEquals(2, gain.getAcutalValue(350));
        assertEquals(3, gain.getAcutalValue(5000));
        // Position 9 is past the end, and the last mapped value is shown.
        assertEquals("800", gain.getShowName(RuntimeEnvironment.getApplication(), 9));

        LeftSetting exposure = new LeftSetting("2", "Exposure", "AutoExp", 0, 2, 0, 0, 1, false, false, 1);
        exposure.setFloatValueMapping(new float[]{0.05f, 0.1f, 12.5f});
        assertEquals("12.5", exposure.getShowName(RuntimeEnvironment.getApplication(), 2));
        // 0.09 is nearest 0.1, so it maps to position 1.
        assertEquals(1, exposure.getAcutalValue(0.09f));

        // Without a mapping of its own, the setting uses the static exposure list. The
        // constructor's 2 shows as 2.25, the third entry, and 1.2 is nearest 1f, so it maps to
        // position 1.
        HttpProtocol.Parameter.exposureTimeList = Arrays.asList(0.5f, 1f, 2.25f);
        LeftSetting plain = new LeftSetting("3", "Exposure", "AutoExp", 0, 2, 2, 0, 1, false, false, 1);
        assertEquals("2.25", plain.getShowName(RuntimeEnvironment.getApplication()));
        assertEquals(1, plain.getAcutalValue(1.2f));
        HttpProtocol.Parameter.exposureTimeList = null;
        LeftSetting contrast = new LeftSetting("4", "Contrast", "Contrast", 1, 100, 5, 0, 1, true, false, 1);
        // With neither a list nor a mapping, 400.4 is clamped to the maximum of 100 given to the
        // constructor.
        assertEquals(100, contrast.getAcutalValue(400.4f));
    }

    @Test
    public void aDeviceWithoutSerialFailsTheCameraValidation() throws Exception {
        // Reuses CHCameraTest.start for its loopback host and its retry on BindException.
        StandInCamera device = CHCameraTest.start(false);
        device.setSerial("");
        List<Integer> seen = new CopyOnWriteArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                seen.add(msg.what);
            }
        };
        try {
            MJCamera camera = new MJCamera(CHCameraTest.HOST, handler);
            camera.validateCamera();
            // Waits for message 150002 from validateCamera. The finally block stops the device
            // even if the wait times out.
            CHCameraTest.until(() -> seen.contains(150002));
        } finally {
            device.stop();
        }
    }
}
