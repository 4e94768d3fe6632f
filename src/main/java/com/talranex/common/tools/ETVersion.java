package com.talranex.common.tools;

import android.text.TextUtils;

import com.rendaren.ipc.BuildConfig;
import com.talranex.app.ETGlobal;
import com.rendaren.ipc.R;

/**
 * The build flavor's switches, answered from BuildConfig.OEM_CODE.
 */
public class ETVersion {
    public enum OEM {
        kopa_wifi_lab, kopa_wifi_edu_ao, PTI
    }

    public static OEM sOEM = BuildConfig.OEM_CODE;
    public static boolean isLite = false;

    public static boolean isLite() {
        return isLite;
    }

    public static boolean isLab() {
        return sOEM == OEM.kopa_wifi_lab;
    }

    public static boolean isAO() {
        return sOEM == OEM.kopa_wifi_edu_ao;
    }

    public static boolean isEDU() {
        return isAO();
    }

    public static boolean isEduFull() {
        return false;
    }

    public static boolean preferHttp() {
        return false;
    }

    /** The motor panel of the depth fusion screen (the motorised stage) belongs to the lab build. */
    public static boolean showMotorPanel() {
        return isLab();
    }

    /** No build of this app hides the depth fusion screen's screen-snapshot and record buttons. */
    public static boolean hideSnapshotButtons() {
        return false;
    }

    /** The settings' "always show guide lines" row: shown in this flavor. */
    public static boolean shouldHideAlwaysShowManualRow() {
        return false;
    }

    /** The app's version name from its package, or "" when the package manager does not know it. */
    public static String getCurrentVersionName(android.content.Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static int getThemeID() {
        return R.style.AppTheme;
    }

    /** The background service of the classroom screen push (EDU builds); none in this flavor. */
    public static String backgroudServiceClassString() {
        return "com.talranex.common.service.PushScreenService";
    }

    public static android.content.Intent backgroudService(android.content.Context context) {
        return new android.content.Intent().setClassName(context, backgroudServiceClassString());
    }

    public static boolean isLeica() {
        return false;
    }

    public static boolean isNewRedTheme() {
        return false;
    }

    /** Bottom buttons in a left-aligned row without the spacer after back. */
    public static boolean alignLeftButtons() {
        return false;
    }

    /** Back goes to the top bar's back_top instead of bottom button 1. */
    public static boolean showBackButtonInTopLeft() {
        return false;
    }

    /** Lens +/-, AF+ (buttons 19, 20, 21): no action in this flavor, so not built. */
    public static boolean hideControles() {
        return true;
    }

    /** Zoom -/+ (buttons 11, 12) and auto focus (17): no action in this flavor. */
    public static int getZoomOutVisible() {
        return android.view.View.GONE;
    }

    public static int getZoomInVisible() {
        return android.view.View.GONE;
    }

    public static int getAutoFocusVisible() {
        return android.view.View.GONE;
    }

    /** Exposure -/auto/+ of the second row (13, 14, 15): no action in this flavor. */
    public static int getExposureSubResourceId() {
        return -1;
    }

    public static int getExposureAutoResourceId(boolean isAuto) {
        return -1;
    }

    public static int getExposureAddResourceId() {
        return -1;
    }

    /** Button 25, hide/show all menus. */
    public static int getShowOrHideButtonsResourceID() {
        return R.drawable.icon_arrow_down;
    }

    /** Button 8, second bottom row. */
    public static int getArrowUpResourceId() {
        return R.drawable.icon_arrow_up;
    }

    /** Button 9, the parameter panel. */
    public static int getArrowLeftResourceId() {
        return R.drawable.ic_arrow_right;
    }

    /** Button 10 has no action. */
    public static int getArrowRightResourceId() {
        return -1;
    }

    /** Theme attribute of button 26, image-quality priority. */
    public static int getImageQualityResourceId() {
        return R.attr.bottom_image_quality;
    }

    public static boolean alwaysSaveParam() {
        return false;
    }

    public static boolean showInsertBitmap() {
        return true;
    }

    public static boolean shouldShowEnhanceImageQuality() {
        return true;
    }

    /** After a snapshot the rename dialog opens (not the photo editor). */
    public static boolean renameAfterTakePhoto() {
        return true;
    }

    public static boolean goToEditorAfterTakePhoto() {
        return false;
    }

    /**
     * The camera's live RTSP URL: rtsp://<server or camera IP>/av0_0 (main stream) or /av0_1 (sub
     * stream). In debug mode the full URL set in the settings is played instead. The system
     * property kopa.rtsp.port adds a port (the stand-in camera's, on this machine).
     */
    public static String getFullRtspURL(String serverIP, String cameraIP, boolean useMain) {
        if (ETGlobal.isDebugModeOn && !TextUtils.isEmpty(ETGlobal.debugModeFullUrl)) {
            return ETGlobal.debugModeFullUrl;
        }
        String host = TextUtils.isEmpty(serverIP) ? cameraIP : serverIP;
        String port = System.getProperty("kopa.rtsp.port");
        return "rtsp://" + host + (port == null ? "" : ":" + port) + "/av0_" + (useMain ? "0" : "1");
    }

    /** Key of this flavor's entries in res/raw/calibrations. */
    public static String getCalibrationKey() {
        return sOEM.name();
    }

    /** Name of the app's folder on the shared storage. */
    public static String getCurrentAppName() {
        return "KoPaWiFiLab";
    }

    /** The album lists the newest first (names are times) in flavors that say so; this one lists in name order. */
    public static boolean reverseMediaOrder() {
        return false;
    }

    /** The photo view has a mail button in flavors that say so; this one shares instead. */
    public static boolean isCouldEmailPhoto() {
        return false;
    }

    /** Visibility of the photo view's edit button; this flavor has no photo editor there. */
    public static int getPhotoEditVisible() {
        return android.view.View.GONE;
    }
}
