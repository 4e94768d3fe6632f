package com.talranex.start;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.talranex.common.network.wifi.BatteryHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import standin.camera.HostAvcDecoder;
import standin.camera.StandInCamera;

/**
 * The app's start on this machine (tools/start.sh): starts the stand-in camera on loopback, points
 * the app at it, lets Robolectric create the application and the launcher activity the manifest
 * names, runs the main looper for a while, then prints the texts on the screen and saves a PNG of
 * the window. System properties: start.http (announce the HTTP camera type), start.seconds,
 * start.pick (the name of a camera to tap in the list), start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        StandInCamera camera = new StandInCamera("127.0.0.1", Boolean.getBoolean("start.http"));
        camera.start();
        HostAvcDecoder.register();
        System.setProperty("kopa.device.ip", camera.host());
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
            View root = activity.getWindow().getDecorView();
            System.out.println("=== " + launcher.getSimpleName() + " shows:");
            printTexts(root);
            File png = new File(System.getProperty("start.png", "target/start/window.png"));
            png.getParentFile().mkdirs();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("=== window saved to " + png.getAbsolutePath());
            System.out.println("=== selected.camera = " + RuntimeEnvironment.getApplication()
                    .getSharedPreferences("UCamInfo", 0).getString("selected.camera", null));
            System.out.println("=== battery (BatteryHelper): " + (BatteryHelper.isReady()
                    ? BatteryHelper.getBattery() + " %, charging " + BatteryHelper.isCharging() : "no reply"));
        } finally {
            camera.stop();
        }
    }

    private static void run(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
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
