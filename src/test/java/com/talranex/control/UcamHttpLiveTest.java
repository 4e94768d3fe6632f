package com.talranex.control;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.talranex.Waits;
import com.talranex.common.camera.CameraType;
import com.talranex.presenter.UcamHttpPresenter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import standin.camera.HostSurfaces;
import standin.camera.JpegStream;
import standin.camera.StandInCamera;

/** The camera screen with the stand-in camera of the HTTP type (JPEG stream), as MainMenu opens it. */
@RunWith(RobolectricTestRunner.class)
public class UcamHttpLiveTest {
    private StandInCamera camera;
    private ActivityController<UcamActivity> controller;

    @Before
    public void startCamera() throws Exception {
        camera = new StandInCamera("127.0.0.1", true);
        camera.start();
        System.setProperty("kopa.device.ip", "127.0.0.1");
        HostSurfaces.register(RuntimeEnvironment.getApplication());
    }

    @After
    public void close() {
        if (controller != null) controller.pause().stop().destroy();
        camera.stop();
    }

    private static float field(UcamActivity screen, String name) {
        try {
            Field field = UcamActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            return (float) field.get(screen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void theJpegStreamPlaysOnTheScreen() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UcamActivity.class)
                .putExtra("CAMERA_TYPE", CameraType.HTTP_5mp_8mp_12mp_std).putExtra("RTSPIP", "127.0.0.1");
        controller = Robolectric.buildActivity(UcamActivity.class, intent).setup();
        UcamActivity screen = controller.get();
        assertEquals(UcamHttpPresenter.class, screen.mPresenter.getClass());
        // the frames' size, as the player found it in the stream, reaches the screen
        Waits.until(() -> field(screen, "mCurStreamWidth") == JpegStream.WIDTH, 15000);
        assertEquals(JpegStream.HEIGHT, field(screen, "mCurStreamHeight"), 0f);
    }
}
