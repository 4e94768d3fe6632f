package com.talranex.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.rendaren.ipc.R;
import com.talranex.Waits;
import com.talranex.app.ETGlobal;
import com.talranex.common.camera.CameraType;
import com.talranex.presenter.UcamHttpPresenter;
import com.talranex.view.dialog.RenameDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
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
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void close() {
        if (controller != null) controller.pause().stop().destroy();
        camera.stop();
    }

    private static Object value(UcamActivity screen, String name) {
        try {
            Field field = UcamActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(screen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static float field(UcamActivity screen, String name) {
        return (float) value(screen, name);
    }

    private UcamActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UcamActivity.class)
                .putExtra("CAMERA_TYPE", CameraType.HTTP_5mp_8mp_12mp_std).putExtra("RTSPIP", "127.0.0.1");
        controller = Robolectric.buildActivity(UcamActivity.class, intent).setup();
        return controller.get();
    }

    private static File[] files(String folder, String suffix) {
        File[] found = new File(folder).listFiles((dir, name) -> name.endsWith(suffix));
        return found == null ? new File[0] : found;
    }

    private static View button(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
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
        screen.findViewById(5).performClick();
        // the next frame goes through ETAVI into the album, then the naming dialog asks for its name
        Waits.until(() -> ShadowDialog.getLatestDialog() instanceof RenameDialog
                && ShadowDialog.getLatestDialog().isShowing(), 15000);
        Dialog naming = ShadowDialog.getLatestDialog();
        button(naming.getWindow().getDecorView(), screen.getString(R.string.ok)).performClick();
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
        Waits.until(() -> value(screen, "confirmDialog") != null, 20000);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
