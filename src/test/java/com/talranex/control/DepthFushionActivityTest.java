/*
 * Drives the depth-fusion screen under Robolectric against a StandInCamera that serves a JPEG
 * stream of FocusScene frames. startCamera brings the camera up and points the app's address
 * settings at it before any screen opens. Each test opens screens through open, or adds them to
 * opened, so that stopCamera can tear every screen down before the motor link and the camera are
 * closed. Private state of DepthFushionActivity is read through field. The tests check the launch
 * from the camera screen, that fusion output is sharper than any single frame, pause and resume,
 * snapshots, and back.
 */
package com.talranex.control;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.talranex.tools.OpenCVHelperTest.sharpness;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;

import com.rendaren.ipc.R;
import com.talranex.Waits;
import com.talranex.app.ETGlobal;
import com.talranex.common.camera.CameraType;
import com.talranex.common.tools.MotorHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import standin.camera.FocusScene;
import standin.camera.StandInCamera;

@RunWith(RobolectricTestRunner.class)
public class DepthFushionActivityTest {
    /**
     * Created anew for every test in startCamera and stopped in stopCamera, so no test sees frames
     * counted by another.
     */
    private StandInCamera camera;
    /**
     * Every controller a test opens, whether through open or added by hand, so stopCamera can
     * pause, stop and destroy each one.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void startCamera() throws Exception {
        camera = new StandInCamera("127.0.0.1", true); // HTTP camera type: JPEG stream
        camera.start();
        // The stream shows the FocusScene frames, which the sharpness test later builds again with
        // the same class to compare against.
        camera.jpegStream().showFocusScene();
        // The same loopback address goes both into the system property and into ETGlobal, so code
        // that reads either one reaches the camera started above.
        System.setProperty("kopa.device.ip", "127.0.0.1");
        ETGlobal.setIP("127.0.0.1"); // as the camera screen's UcamHttpPresenter sets it
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void stopCamera() {
        // Screens are torn down first, while the camera is still serving, and only then is the
        // camera stopped.
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
        MotorHelper.INSTANCE.disconnect(); // the screen's link (closed by its finish, which destroy skips)
        camera.stop();
    }

    /** Opens the screen and lets its delayed start (the combined page after 100 ms) run. */
    private <T extends android.app.Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, post-create and resume, so its views
        // and pager exist once this returns.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        // The main looper is paused under Robolectric, so its clock is moved 200 ms ahead, past
        // the 100 ms delayed start, before the caller looks at the pager.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return controller;
    }

    /** The intent the camera screen's showDepthFushion builds for an HTTP camera. */
    private static Intent fusionIntent() {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), DepthFushionActivity.class);
        intent.putExtra("RTSPIP", "127.0.0.1");
        intent.putExtra("CAMERA_TYPE", CameraType.HTTP_5mp_8mp_12mp_std);
        intent.putExtra("original_resolution_id", -1);
        intent.putExtra("quality_resolution_id", -1);
        intent.putExtra("speed_resolution_id", -1);
        return intent;
    }

    private static Object field(Object target, String name) throws Exception {
        // Only fields declared on DepthFushionActivity itself are found; an inherited or misspelt
        // name throws NoSuchFieldException, which reaches the test as a failure.
        Field f = DepthFushionActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    @Test
    public void button31OfTheCameraScreenOpensTheFusionScreen() throws Exception {
        ActivityController<UcamActivity> screen = CameraScreens.open(CameraType.HTTP_5mp_8mp_12mp_std);
        // Added by hand because CameraScreens.open does not go through open, yet it still has to
        // be torn down in stopCamera.
        opened.add(screen);
        UcamActivity ucam = screen.get();
        ucam.findViewById(31).performClick();
        // The click starts the screen asynchronously, so this polls the recorded start without
        // consuming it; getNextStartedActivityForResult then takes it off the list.
        Waits.until(() -> shadowOf(ucam).peekNextStartedActivityForResult() != null, 5000);
        org.robolectric.shadows.ShadowActivity.IntentForResult started =
                shadowOf(ucam).getNextStartedActivityForResult();
        assertEquals(DepthFushionActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(9002, started.requestCode);
        // the screen it starts opens with the phone's surfaces (HostSurfaces) and throws nothing
        DepthFushionActivity activity = open(DepthFushionActivity.class, started.intent).get();
        assertEquals(1, activity.getPager().getCurrentItem());
    }

    @Test
    public void fusesTheLiveFramesSharperThanEachAndPausesAndResumes() throws Exception {
        ActivityController<DepthFushionActivity> controller = open(DepthFushionActivity.class, fusionIntent());
        DepthFushionActivity activity = controller.get();
        assertEquals(1, activity.getPager().getCurrentItem());
        // the result grows over a whole focus sweep of the stand-in camera
        ImageView result = (ImageView) field(activity, "imageView");
        // The first BitmapDrawable on the result view marks the first fusion output.
        Waits.until(() -> result.getDrawable() instanceof BitmapDrawable, 15000);
        // two focus sweeps of the stream, folded in by as many results at least
        int sent = camera.jpegStream().framesSent();
        // Identity-based, so each new Drawable object counts once even when two results look
        // equal.
        Set<Object> results = Collections.newSetFromMap(new IdentityHashMap<>());
        // add returns false when the poll sees the same drawable as before, so the wait can only
        // end on a poll that finds a new result. With P for FocusScene.PERIOD, it needs more than
        // 2P distinct results and at least 2P frames sent since sent was read.
        Waits.until(() -> results.add(result.getDrawable()) && results.size() > 2 * FocusScene.PERIOD
                && camera.jpegStream().framesSent() >= sent + 2 * FocusScene.PERIOD, 40000);
        // pause: the result stays as it is
        activity.findViewById(R.id.resume_pause_fusion_button).performClick();
        Thread.sleep(1000); // a merge already under way still ends
        // The Mat held while paused; clone copies its pixels, so the sharpness check does not
        // depend on what later happens to the field's Mat.
        Mat paused = (Mat) field(activity, "currentMat");
        Mat fused = paused.clone();
        Thread.sleep(500);
        // After another 500 ms the field must still hold a Mat equal to paused, so no merge
        // replaced the result while paused.
        assertEquals(paused, field(activity, "currentMat"));
        // The same scene is built at the fused image's size, and every one of its PERIOD frames is
        // decoded to find the sharpest single input.
        FocusScene scene = new FocusScene(fused.width(), fused.height());
        double sharpestFrame = 0;
        for (int n = 0; n < FocusScene.PERIOD; n++) {
            Mat frame = Imgcodecs.imdecode(new MatOfByte(scene.jpeg(n)), Imgcodecs.IMREAD_COLOR);
            // imdecode gives BGR channels, so each frame is turned to RGB to match the channel
            // order in which the fused Mat is compared.
            Imgproc.cvtColor(frame, frame, Imgproc.COLOR_BGR2RGB);
            sharpestFrame = Math.max(sharpestFrame, sharpness(frame));
        }
        // The fused image must be sharper than the sharpest single frame; on failure the message
        // shows the size and both values.
        assertTrue(fused.size() + ": " + sharpness(fused) + " vs " + sharpestFrame, sharpness(fused) > sharpestFrame);

        // resume: the result is folded again
        activity.findViewById(R.id.resume_pause_fusion_button).performClick();
        Waits.until(() -> {
            try {
                // Reference inequality, so any Mat newly put in the field ends the wait. A checked
                // reflection exception cannot leave the lambda, so it is thrown as an
                // AssertionError.
                return field(activity, "currentMat") != paused;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 5000);

        // the activity's own pause and resume stop and restart the stream and the threads
        controller.pause().stop();
        assertTrue(!(Boolean) field(activity, "isActivityActive"));
        // restart().resume() runs onRestart, onStart and onResume, after which the flag has to
        // become true again within the wait.
        controller.restart().resume();
        Waits.until(() -> {
            try {
                return (Boolean) field(activity, "isActivityActive");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 5000);
    }

    @Test
    public void snapshotOnTheCombinedPageSavesTheLiveAndTheFusedImage() throws Exception {
        DepthFushionActivity activity = open(DepthFushionActivity.class, fusionIntent()).get();
        assertEquals(1, activity.getPager().getCurrentItem());
        ImageView result = (ImageView) field(activity, "imageView");
        Waits.until(() -> result.getDrawable() instanceof BitmapDrawable, 15000);
        File album = new File(ETGlobal.snapshotImagePath());
        String[] before = album.list();
        // list() returns null while the folder does not exist yet, which counts as zero files.
        int count = before == null ? 0 : before.length;
        activity.findViewById(R.id.photo_button).performClick();
        Waits.until(() -> {
            String[] now = album.list();
            // One snapshot click has to add at least two files, which the checks below expect to
            // end in _1.jpg and _2.jpg.
            return now != null && now.length >= count + 2;
        }, 15000);
        String[] names = album.list();
        Arrays.sort(names);
        assertTrue(Arrays.stream(names).anyMatch(n -> n.endsWith("_1.jpg")));
        assertTrue(Arrays.stream(names).anyMatch(n -> n.endsWith("_2.jpg")));
    }

    @Test
    public void backReturnsToTheCameraScreen() throws Exception {
        DepthFushionActivity activity = open(DepthFushionActivity.class, fusionIntent()).get();
        activity.findViewById(R.id.back_button).performClick();
        assertTrue(activity.isFinishing());
        // assertNotEquals against TRUE passes for false and for null alike.
        assertNotEquals(Boolean.TRUE, field(activity, "isActivityActive"));
        // The pager can still be reached after the screen starts finishing.
        assertNotNull(activity.getPager());
    }
}
