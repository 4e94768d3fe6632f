package com.talranex.start;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.rendaren.ipc.R;
import com.talranex.app.ETGlobal;
import com.talranex.common.network.wifi.BatteryHelper;
import com.talranex.control.MVPBaseActivity;
import com.talranex.control.UcamActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import standin.camera.HostAvcDecoder;
import standin.camera.HostSurfaces;
import standin.camera.StandInCamera;

/**
 * The app's start on this machine (tools/start.sh): starts the stand-in camera on loopback, points
 * the app at it, lets Robolectric create the application and the launcher activity the manifest
 * names, runs the main looper for a while, then prints the texts on the screen and saves a PNG of
 * the window. System properties: start.http (announce the HTTP camera type), start.type (the IPC
 * type's search byte the stand-in announces, e.g. 0x50), start.seconds,
 * start.pick (the name of a camera to tap in the list), start.png; start.open=true then taps
 * "Open camera" and runs the camera screen it starts for start.camera.seconds, taps the camera
 * screen's buttons that start.tap names (ids, comma-separated, one a second), prints its texts
 * and saves its PNG (start.camera.png). As on a phone, shared storage is mounted and the main
 * looper's clock moves with real time.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        StandInCamera camera = new StandInCamera("127.0.0.1", Boolean.getBoolean("start.http"));
        camera.setTypeByte(Integer.decode(System.getProperty("start.type", "0x59")));
        camera.start();
        HostAvcDecoder.register();
        HostSurfaces.register(RuntimeEnvironment.getApplication());
        System.setProperty("kopa.device.ip", camera.host());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try {
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            @SuppressWarnings("unchecked")
            Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            run(Integer.getInteger("start.seconds", 12) * 1000L);
            String pick = System.getProperty("start.pick");
            if (pick != null) {
                tap(activity.getWindow().getDecorView(), pick);
                run(1000);
            }
            show(activity, System.getProperty("start.png", "target/start/window.png"));
            System.out.println("=== selected.camera = " + RuntimeEnvironment.getApplication()
                    .getSharedPreferences("UCamInfo", 0).getString("selected.camera", null));
            System.out.println("=== battery (BatteryHelper): " + (BatteryHelper.isReady()
                    ? BatteryHelper.getBattery() + " %, charging " + BatteryHelper.isCharging() : "no reply"));
            if (Boolean.getBoolean("start.open")) {
                openCameraScreen(activity);
            }
        } finally {
            camera.stop();
        }
    }

    /** Taps "Open camera", runs the screen it starts, taps the buttons start.tap names, then shows it. */
    private static void openCameraScreen(Activity menu) throws Exception {
        menu.findViewById(R.id.main_open_camera).performClick();
        run(200);
        Intent intent = Shadows.shadowOf(menu).getNextStartedActivity();
        if (intent == null) {
            System.out.println("=== \"Open camera\" started no screen (no camera selected?)");
            return;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        RuntimeEnvironment.setQualifiers("w800dp-h450dp-land"); // the camera screen is landscape (manifest)
        DecodedSize decoded = new DecodedSize();
        EventBus.getDefault().register(decoded);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        Activity screen = controller.get();
        run(Integer.getInteger("start.camera.seconds", 8) * 1000L);
        List<String> album = album();
        System.out.println("=== before the taps" + frame(screen));
        for (String id : System.getProperty("start.tap", "").split(",")) {
            if (!id.trim().isEmpty()) {
                View button = screen.findViewById(Integer.parseInt(id.trim()));
                System.out.println("=== tap " + id.trim() + (button == null ? " (no such button)"
                        : button.getVisibility() == View.VISIBLE ? "" : " (not shown)"));
                if (button != null) {
                    button.performClick();
                }
                run(1000);
                System.out.println("===   then" + frame(screen));
            }
        }
        for (String name : album()) {
            if (!album.contains(name)) {
                System.out.println("=== new in the album: " + new File(ETGlobal.snapshotImagePath(), name));
            }
        }
        if (screen instanceof UcamActivity) {
            System.out.println("=== presenter: " + field(screen, MVPBaseActivity.class, "mPresenter").getClass().getSimpleName()
                    + ", stream size on the screen: " + field(screen, UcamActivity.class, "mCurStreamWidth")
                    + " x " + field(screen, UcamActivity.class, "mCurStreamHeight"));
        }
        System.out.println("=== decoded stream (9019): " + (decoded.size != null ? decoded.size : "none"));
        show(screen, System.getProperty("start.camera.png", "target/start/camera.png"));
        EventBus.getDefault().unregister(decoded);
        controller.pause().stop().destroy();
    }

    /** The size H264Stream's decoder reports (EventBus 9019). */
    public static class DecodedSize {
        volatile String size;

        @Subscribe
        public void on(Message message) {
            if (message.what == 9019) {
                size = message.arg1 + " x " + message.arg2;
            }
        }
    }

    /** The files in the album's photo folder. */
    private static List<String> album() {
        String[] names = new File(ETGlobal.snapshotImagePath()).list();
        return names == null ? List.of() : Arrays.asList(names);
    }

    /** The camera screen's video frame (mSurfaceViewLayout) as laid out. */
    private static String frame(Activity screen) throws ReflectiveOperationException {
        View frame = (View) field(screen, UcamActivity.class, "mSurfaceViewLayout");
        return ", video frame " + frame.getWidth() + " x " + frame.getHeight();
    }

    private static Object field(Object target, Class<?> owner, String name) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /** Prints the texts the activity's window shows and saves a PNG of it. */
    private static void show(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("=== " + activity.getClass().getSimpleName() + " shows:");
        printTexts(root);
        File png = new File(path);
        png.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== window saved to " + png.getAbsolutePath());
    }

    /** Runs the main looper for ms of real time, its clock moving along (delayed posts run when due). */
    private static void run(long ms) throws InterruptedException {
        long last = System.currentTimeMillis();
        long end = last + ms;
        while (last < end) {
            Thread.sleep(50);
            long now = System.currentTimeMillis();
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(now - last));
            last = now;
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Taps the list row that shows the text. */
    private static boolean tap(View view, String text) {
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getCount(); i++) {
                if (text.equals(String.valueOf(list.getItemAtPosition(i)))) {
                    list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
                    return true;
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tap(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
