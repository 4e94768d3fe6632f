package com.talranex.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.talranex.control.CameraScreens.files;

import com.talranex.Waits;
import com.talranex.app.ETGlobal;
import com.talranex.common.camera.CameraType;
import com.talranex.presenter.UcamHttpPresenter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;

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
    }

    @After
    public void close() {
        if (controller != null) controller.pause().stop().destroy();
        camera.stop();
    }

    private static float field(UcamActivity screen, String name) {
        return (float) CameraScreens.field(screen, UcamActivity.class, name);
    }

    private UcamActivity open() {
        controller = CameraScreens.open(CameraType.HTTP_5mp_8mp_12mp_std);
        return controller.get();
    }

    private static boolean isAvi(File file) {
        byte[] head = new byte[12];
        try (FileInputStream in = new FileInputStream(file)) {
            return in.read(head) == 12 && new String(head, 0, 4).equals("RIFF") && new String(head, 8, 4).equals("AVI ");
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void theJpegStreamPlaysOnTheScreen() throws Exception {
        UcamActivity screen = open();
        assertEquals(UcamHttpPresenter.class, screen.mPresenter.getClass());
        // the frames' size, as the player found it in the stream, reaches the screen
        Waits.until(() -> field(screen, "mCurStreamWidth") == JpegStream.WIDTH, 15000);
        assertEquals(JpegStream.HEIGHT, field(screen, "mCurStreamHeight"), 0f);
    }

    @Test
    public void snapshotAndRecordWriteTheAlbumsFiles() throws Exception {
        UcamActivity screen = open();
        Waits.until(() -> field(screen, "mCurStreamWidth") == JpegStream.WIDTH, 15000);
        int photos = files(ETGlobal.userImagePath(), ".jpg").length;
        // the next frame goes through ETAVI into the album, then the naming dialog asks for its name
        CameraScreens.snapshot(screen);
        assertEquals(photos + 1, files(ETGlobal.userImagePath(), ".jpg").length);

        File[] before = new File(ETGlobal.userVideoPath()).listFiles();
        int videos = before == null ? 0 : before.length;
        screen.findViewById(6).performClick();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS); // the record button's delayed start
        Thread.sleep(2000); // frames go into the file
        screen.findViewById(6).performClick();
        // MJPEGGenerator finishes the AVI once the queued frames are written
        Waits.until(() -> {
            File[] now = new File(ETGlobal.userVideoPath()).listFiles();
            return now != null && now.length == videos + 1
                    && java.util.Arrays.stream(now).anyMatch(file -> isAvi(file) && file.length() > 10000);
        }, 20000);
    }

    @Test
    public void aStoppedStreamBringsTheConnectionFailureDialog() throws Exception {
        UcamActivity screen = open();
        Waits.until(() -> field(screen, "mCurStreamWidth") == JpegStream.WIDTH, 15000);
        camera.stop();
        // the fetcher's 9050 reaches the HTTP presenter's handler, which tells the screen
        Waits.until(() -> CameraScreens.field(screen, UcamActivity.class, "confirmDialog") != null, 20000);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
