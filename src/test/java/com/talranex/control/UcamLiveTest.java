package com.talranex.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.talranex.control.CameraScreens.field;
import static com.talranex.control.CameraScreens.files;

import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import com.rendaren.ipc.R;
import com.talranex.Waits;
import com.talranex.app.ETGlobal;
import com.talranex.common.camera.CameraType;
import com.talranex.model.data.RightDip;
import com.talranex.presenter.UcamPresenter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.camera.CameraCgi;
import standin.camera.StandInCamera;

/** The camera screen's jobs with the stand-in RTSP (IPC type) camera, as MainMenu opens it. */
@RunWith(RobolectricTestRunner.class)
public class UcamLiveTest {
    private StandInCamera camera;
    private CameraCgi cgi;
    private ActivityController<UcamActivity> controller;
    private UcamActivity screen;
    private final List<Message> sizes = new CopyOnWriteArrayList<>();

    @Subscribe
    public void on(Message message) {
        if (message.what == 9019) sizes.add(Message.obtain(message));
    }

    @Before
    public void open() throws Exception {
        camera = new StandInCamera("127.0.0.1", false);
        camera.start();
        cgi = CameraCgi.of(camera);
        ETGlobal.isImageQualityPriority = false;
        EventBus.getDefault().register(this);
        play(CameraType.IPC_IMX678_8mp_std);
    }

    private void play(CameraType type) throws Exception {
        controller = CameraScreens.playing(type);
        screen = controller.get();
    }

    @After
    public void close() {
        EventBus.getDefault().unregister(this);
        controller.pause().stop().destroy();
        camera.stop();
    }

    private UcamPresenter presenter() throws Exception {
        return (UcamPresenter) field(screen, MVPBaseActivity.class, "mPresenter");
    }

    @Test
    public void theDecodedStreamReachesTheScreen() throws Exception {
        assertEquals(320, sizes.get(0).arg1); // the sub stream (speed first) as H264Stream decoded it
        assertEquals(180, sizes.get(0).arg2);
        // 9019 made the presenter ask the camera for its resolution, which the screen took
        Waits.until(() -> (float) field(screen, UcamActivity.class, "mCurStreamWidth") == 3840f, 5000);
        assertEquals(2160f, (float) field(screen, UcamActivity.class, "mCurStreamHeight"), 0f);
    }

    @Test
    public void recordWritesAnMp4IntoTheAlbum() throws Exception {
        int before = files(ETGlobal.userVideoPath(), ".mp4").length;
        screen.findViewById(6).performClick();
        sizes.clear();
        Thread.sleep(2000); // frames go into the file
        screen.findViewById(6).performClick();
        File[] after = files(ETGlobal.userVideoPath(), ".mp4");
        assertEquals(before + 1, after.length);
        assertTrue(java.util.Arrays.stream(after).anyMatch(file -> file.length() > 1000));
    }

    @Test
    public void snapshotSavesAPictureInTheAlbum() throws Exception {
        int before = files(ETGlobal.userImagePath(), ".jpg").length;
        // the camera's picture arrives, then the naming dialog asks for the album name
        CameraScreens.snapshot(screen);
        assertEquals(before + 1, files(ETGlobal.userImagePath(), ".jpg").length);
    }

    @Test
    public void flipMirrorAndRotateReachTheCamera() throws Exception {
        screen.findViewById(2).performClick();
        screen.findViewById(3).performClick();
        screen.findViewById(4).performClick();
        Waits.until(() -> "1".equals(cgi.value("Flip")) && "1".equals(cgi.value("Mirror"))
                && !"0".equals(cgi.value("Rotate")), 5000);
    }

    @Test
    public void aResolutionFromTheRightListRestartsThePlayer() throws Exception {
        ListView list = screen.findViewById(R.id.list_dip);
        Waits.until(() -> list.getAdapter() != null && ETGlobal.mDips.size() > 1, 5000);
        Thread.sleep(2000); // the camera's answers to the screen's size requests at its start rebuild the list
        RightDip other = ETGlobal.mDips.stream().filter(dip -> !dip.mIsRadio).findFirst().get(); // 4:3
        sizes.clear();
        list.getAdapter().getView(ETGlobal.mDips.indexOf(other), null, list).performClick();
        // the camera gets the new size, then the player starts again on the stream's URL
        Waits.until(() -> (other.w + "X" + other.h).equals(cgi.currentResolution()) && !sizes.isEmpty(), 20000);
        assertTrue(presenter().mPlayUrl.endsWith("/av0_1"));
    }

    @Test
    public void imageQualityPriorityPlaysTheMainStream() throws Exception {
        controller.pause().stop().destroy();
        sizes.clear();
        play(CameraType.IPC_JULONG_ipc_std); // the type that shows the quality/speed button
        assertEquals(View.VISIBLE, screen.findViewById(26).getVisibility());
        assertTrue(presenter().mPlayUrl.endsWith("/av0_1")); // speed first
        sizes.clear();
        screen.findViewById(26).performClick();
        // the player starts again on the main stream's URL and decodes it (2048x1152 from the stand-in)
        Waits.until(() -> sizes.stream().anyMatch(size -> size.arg1 == 2048), 20000);
        assertTrue(presenter().mPlayUrl.endsWith("/av0_0"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, screen.findViewById(28).getVisibility()); // zoom, for a picture over 2.1 M pixels
        sizes.clear();
        screen.findViewById(26).performClick();
        Waits.until(() -> sizes.stream().anyMatch(size -> size.arg1 == 320), 20000);
        assertTrue(presenter().mPlayUrl.endsWith("/av0_1"));
    }

    @Test
    public void aStoppedCameraBringsTheConnectionFailureDialog() throws Exception {
        camera.stop();
        // the client's repeated 9050s reach RtspHandler, which tells the screen on the sixth
        Waits.until(() -> field(screen, UcamActivity.class, "confirmDialog") != null, 40000);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
