/*
 * Decides whether the device should be treated as a television by checking system features, UI
 * mode, the resource configuration and build strings, and derives a UI scale factor and a layout
 * choice from that answer. isTV gathers nine independent signals and ORs them together, so any
 * single one makes the device count as a TV. Each call repeats every query and logs all signals
 * under TAG. getTVScaleFactor and shouldUseTVLayout call isTV afresh each time instead of caching
 * it, and shouldUseTVLayout also accepts the navigation types reported by hasDPad.
 */
package com.talranex.common.utils;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.util.Log;

public class TVUtils {

    /**
     * Log tag shared by every method here, so filtering on it shows each detection result together
     * with the signals behind it.
     */
    public static final String TAG = "TVDetect";
    /**
     * Feature names passed to hasSystemFeature as literal strings rather than through
     * PackageManager constants.
     */
    private static final String FEATURE_LIVE_TV = "android.software.live_tv";
    private static final String FEATURE_HDMI_CEC = "android.hardware.hdmi.cec";

    /**
     * Xác định thiết bị có phải Android TV / Google TV hay không.
     */
    public static boolean isTV(Context context) {
        // A null context returns false before any query or log line.
        if (context == null) return false;

        PackageManager pm = context.getPackageManager();

        boolean featureTelevision = false;
        boolean featureLeanback = false;
        boolean featureLeanbackOnly = false;
        boolean featureLiveTv = false;
        boolean featureHdmiCec = false;
        boolean uiModeTelevision = false;
        boolean configurationTelevision = false;
        boolean noTouchscreen = false;
        boolean buildMatches = false;

        // Every feature check is guarded by pm != null, so when pm is null all feature flags,
        // noTouchscreen included, stay false and only UI mode, configuration and build strings can
        // decide.
        if (pm != null && pm.hasSystemFeature(PackageManager.FEATURE_TELEVISION)) {
            featureTelevision = true;
        }

        if (pm != null && pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
            featureLeanback = true;
        }

        // FEATURE_LEANBACK_ONLY is queried only from API 24 (N) upward; on older versions the flag
        // stays false.
        if (pm != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            if (pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK_ONLY)) {
                featureLeanbackOnly = true;
            }
        }

        // The live TV feature is queried only from API 20 (KITKAT_WATCH) upward, and HDMI-CEC only
        // from API 21 (LOLLIPOP).
        if (pm != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT_WATCH) {
            if (pm.hasSystemFeature(FEATURE_LIVE_TV)) {
                featureLiveTv = true;
            }
        }

        if (pm != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            if (pm.hasSystemFeature(FEATURE_HDMI_CEC)) {
                featureHdmiCec = true;
            }
        }

        // A missing touchscreen feature is a signal on its own, and because the signals are ORed
        // it alone makes the result true.
        if (pm != null && !pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) {
            noTouchscreen = true;
        }

        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // Compares the live mode type reported by the UiModeManager service, which is null-checked
        // because getSystemService may return null.
        if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            uiModeTelevision = true;
        }

        Configuration configuration = context.getResources().getConfiguration();
        // Masking with UI_MODE_TYPE_MASK keeps only the type bits and drops the night-mode bits,
        // so a television type with night mode on still matches.
        if (configuration != null && (configuration.uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION) {
            configurationTelevision = true;
        }

        // Joins device, model, product and manufacturer with spaces and lowercases them with
        // Locale.US, so matching ignores case and the default locale; a model "SHIELD Android TV"
        // becomes "... shield android tv ...".
        String buildInfo = (android.os.Build.DEVICE + " " + android.os.Build.MODEL + " " +
                android.os.Build.PRODUCT + " " + android.os.Build.MANUFACTURER).toLowerCase(java.util.Locale.US);
        // Plain substring tests over the joined string, so "tv" matches anywhere inside any of the
        // four fields, not only as a whole word.
        if (buildInfo.contains("tv")
                || buildInfo.contains("atv")
                || buildInfo.contains("stb")
                || buildInfo.contains("smartbox")
                || buildInfo.contains("smart-tv")
                || buildInfo.contains("google cast")
                || buildInfo.contains("chromecast")
                || buildInfo.contains("mi box")
                || buildInfo.contains("firetv")) {
            buildMatches = true;
        }

        // No weighting or voting: one true signal out of nine is enough.
        boolean result = featureTelevision
                || featureLeanback
                || featureLeanbackOnly
                || featureLiveTv
                || featureHdmiCec
                || uiModeTelevision
                || configurationTelevision
                || noTouchscreen
                || buildMatches;

        Log.i(TAG, "isTV result=" + result
                + " featureTelevision=" + featureTelevision
                + " featureLeanback=" + featureLeanback
                + " featureLeanbackOnly=" + featureLeanbackOnly
                + " featureLiveTv=" + featureLiveTv
                + " featureHdmiCec=" + featureHdmiCec
                + " uiModeTelevision=" + uiModeTelevision
                + " configurationTelevision=" + configurationTelevision
                + " noTouchscreen=" + noTouchscreen
                + " buildMatches=" + buildMatches
                + " buildInfo=" + buildInfo);

        return result;
    }


    /**
     * Xác định có hỗ trợ DPAD hay không (bằng cách kiểm tra cấu hình điều hướng bàn phím).
     */
    public static boolean hasDPad(Context context) {
        // Reads the navigation field of the current configuration; context must be non-null here,
        // since unlike isTV there is no null guard.
        Configuration config = context.getResources().getConfiguration();
        // Trackball and wheel navigation count as well as a real D-pad; NAVIGATION_NONUNDEFINED or
        // NOTOUCH-style values give false.
        boolean result = config.navigation == Configuration.NAVIGATION_DPAD
                || config.navigation == Configuration.NAVIGATION_TRACKBALL
                || config.navigation == Configuration.NAVIGATION_WHEEL;
        Log.i(TAG, "hasDPad result=" + result + " navigation=" + config.navigation);
        return result;
    }

    /**
     * Returns 1.5 on a TV and 1.0 otherwise; each call reruns the full isTV detection, so two log
     * lines appear per call.
     */
    public static float getTVScaleFactor(Context context) {
        // Xác định xem có phải TV không (dựa vào tính năng hệ thống, UI, cấu hình, build info,...)
        boolean isTv = isTV(context);

        // Tỉ lệ phóng to UI cho TV, ví dụ 1.5 (50% lớn hơn mobile), mobile giữ nguyên 1.0
        float scaleFactor = isTv ? 1.5f : 1.0f;
        Log.i(TAG, "getTVScaleFactor isTv=" + isTv + " scale=" + scaleFactor);
        return scaleFactor;
    }

    public static boolean  shouldUseTVLayout(Context context) {
        // Short-circuits: hasDPad runs only when isTV is false. A null context passes isTV but
        // then fails in hasDPad, so callers must pass a non-null context.
        return isTV(context) || hasDPad(context);
    }
}
