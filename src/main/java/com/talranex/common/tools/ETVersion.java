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

    public static int getThemeID() {
        return R.style.AppTheme;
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
}
