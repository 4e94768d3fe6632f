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

    /** The motor panel of the depth fusion screen (the motorised stage) belongs to the lab build. */
    public static boolean showMotorPanel() {
        return isLab();
    }

    /** No build of this app hides the depth fusion screen's screen-snapshot and record buttons. */
    public static boolean hideSnapshotButtons() {
        return false;
    }

    public static int getThemeID() {
        return R.style.AppTheme;
    }
}
