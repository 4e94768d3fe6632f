package com.talranex.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

/**
 * The app's global state and helpers: screen size, camera type codes, settings read at start.
 */
public class ETGlobal {
    public static final int CAMERA_TYPE_UNDEFINED = 0;
    public static final int CAMERA_TYPE_HTTP = 1;
    public static final int CAMERA_TYPE_USB = 2;
    public static final int CAMERA_TYPE_PC = 3;
    public static final int CAMERA_TYPE_IPC = 4;
    public static final int CAMERA_TYPE_IPC_1200W = 5;
    public static final int CAMERA_TYPE_IPC_1200W_Android = 6;

    public static int W;
    public static int H;
    public static float D;

    private static boolean sIsHttp = false;
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    /** Reads the stored settings ("UCamInfo") into the globals; called by the application at start. */
    public static void loadSettings(Context context) {
        W = context.getResources().getDisplayMetrics().widthPixels;
        H = context.getResources().getDisplayMetrics().heightPixels;
        D = context.getResources().getDisplayMetrics().density;
    }

    public static boolean isHttp() {
        return sIsHttp;
    }

    public static void setIsHttp(boolean isHttp) {
        sIsHttp = isHttp;
    }

    /** Drops the NUL padding and control characters a device sends in fixed-size text fields. */
    public static String filterCode(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (!Character.isISOControl(c)) {
                builder.append(c);
            }
        }
        return builder.toString().trim();
    }

    /** True when any of the permissions is not granted. */
    public static boolean lacksPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** Runs at once on the main thread, else posts to it. */
    public static void runOnMainThreadSure(Runnable runnable) {
        if (isMainThread()) {
            runnable.run();
        } else {
            sMainHandler.post(runnable);
        }
    }

    public static void runOnMainThread(Runnable runnable) {
        sMainHandler.post(runnable);
    }
}
