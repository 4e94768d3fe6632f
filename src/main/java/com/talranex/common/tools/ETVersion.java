package com.talranex.common.tools;

import com.rendaren.ipc.BuildConfig;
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

    /** Key of this flavor's entries in res/raw/calibrations. */
    public static String getCalibrationKey() {
        return sOEM.name();
    }

    /** Name of the app's folder on the shared storage. */
    public static String getCurrentAppName() {
        return "KoPaWiFiLab";
    }

    /** Whether the drawing toolbar offers inserting a picture. */
    public static boolean showInsertBitmap() {
        return true;
    }
}
