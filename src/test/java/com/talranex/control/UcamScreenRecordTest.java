package com.talranex.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;
import android.widget.TextView;

import com.rendaren.ipc.R;
import com.talranex.Waits;
import com.talranex.app.ETGlobal;
import com.talranex.common.network.wifi.BatteryHelper;
import com.talranex.common.service.ScreenRecordService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.DatagramSocket;
import java.time.Duration;

import standin.camera.StandInCamera;

/**
 * The camera screen's screen snapshot (33), screen recording (34) and battery view. The system's
 * consent answer is fed back as the system gives it: RESULT_OK and an Intent holding the
 * projection's binder (here a stand-in IMediaProjection that accepts every call).
 */
@RunWith(RobolectricTestRunner.class)
public class UcamScreenRecordTest {
    private StandInCamera camera;
    private ActivityController<UcamActivity> controller;
    private UcamActivity screen;

    @Before
    public void open() throws Exception {
        camera = new StandInCamera("127.0.0.1", false);
        camera.battery().setLevel(57).setCharging(true);
        camera.start();
        controller = CameraScreens.fromMainMenu();
        screen = controller.get();
        // Lets the screen's delayed start-up work run before any test clicks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @After
    public void close() {
        if (controller != null) controller.pause().stop().destroy();
        camera.stop();
    }

    /** The consent answer the system gives: the projection's binder under EXTRA_MEDIA_PROJECTION. */
    private static Intent consent() throws Exception {
        Class<?> type = Class.forName("android.media.projection.IMediaProjection");
        Binder binder = new Binder();
        Object projection = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // asBinder returns the shared binder so the projection survives the Intent; other
            // calls answer true, 0 or null by return type.
            if (method.getName().equals("asBinder")) return binder;
            Class<?> r = method.getReturnType();
            return r == boolean.class ? Boolean.TRUE : r == int.class ? 0 : null;
        });
        // With the interface attached, the binder's local lookup yields the proxy directly, with
        // no real IPC.
        binder.attachInterface((android.os.IInterface) projection, type.getName());
        Intent data = new Intent();
        data.putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        return data;
    }

    /** Answers the consent prompt the button opened and returns the service the screen started. */
    private Intent answerConsent(int requestCode) throws Exception {
        // Request code 1000 is the snapshot's consent prompt and 1001 the recording's.
        assertEquals(requestCode, shadowOf(screen).getNextStartedActivityForResult().requestCode);
        screen.onActivityResult(requestCode, Activity.RESULT_OK, consent());
        // One second of looper time for the screen to start the service after the answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent service = shadowOf(screen).getNextStartedService();
        assertNotNull(service);
        assertEquals(ScreenRecordService.class.getName(), service.getComponent().getClassName());
        return service;
    }

    @Test
    public void button33TakesAScreenSnapshot() throws Exception {
        screen.findViewById(33).performClick();
        Intent start = answerConsent(1000);
        // Flags 0 and start id 1, as for a first start.
        ServiceController<ScreenRecordService> service = Robolectric.buildService(ScreenRecordService.class, start).create().startCommand(0, 1);
        assertNotNull(service.get().getImageReader()); // the virtual display mirrors into it
        String path = start.getStringExtra("filePath");
        assertEquals(ETGlobal.userImagePath(), new File(path).getParent());
        assertTrue(path.endsWith(".png"));
    }

    @Test
    public void button34RecordsTheScreen() throws Exception {
        screen.findViewById(34).performClick();
        Intent start = answerConsent(1001);
        ServiceController<ScreenRecordService> service = Robolectric.buildService(ScreenRecordService.class, start).create().startCommand(0, 1);
        assertTrue(screen.findViewById(34).isEnabled()); // recordScreenIsStart: the button now stops it
        // Drives one frame through the recording path; true means it ran through.
        assertTrue(ScreenRecordService.Companion.captureRecordingFrame()); // the whole video pipeline runs

        screen.findViewById(34).performClick();
        assertEquals(ScreenRecordService.class.getName(), shadowOf(screen).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        String path = start.getStringExtra("filePath");
        assertEquals(ETGlobal.userVideoPath(), new File(path).getParent());
        assertTrue(path.endsWith(".mp4"));
        // The finish broadcast carries the same path the service was started with.
        Intent finished = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "com.talranex.app.record.screen.finish".equals(i.getAction())).findFirst().get();
        assertEquals(path, finished.getStringExtra("record.screen.file.path"));
    }

    @Test
    public void batteryViewShowsTheCamerasLevelAndCharging() throws Exception {
        Thread.sleep(300);
        // Stopping releases the helper; the wait checks the port is free before init binds it
        // again.
        BatteryHelper.stop();
        Waits.until(UcamScreenRecordTest::batteryPortFree, 5000);
        Thread.sleep(300);
        BatteryHelper.init(true);
        TextView percent = screen.findViewById(R.id.battery_percent);
        Waits.until(() -> "57%".equals(percent.getText().toString()), 10000);
        assertTrue(screen.findViewById(R.id.is_charging).isShown());
    }

    private static boolean batteryPortFree() {
        // Binding and closing at once; true only when nothing else holds port 8196.
        try (DatagramSocket socket = new DatagramSocket(8196)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
