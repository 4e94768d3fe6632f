package com.talranex.common.network.wifi;

import android.text.TextUtils;

/**
 * Addresses the app talks to: the camera (mRTSPIP) and the classroom server (mServerIP). (Minimal
 * form with the members BaseActivity calls; the camera-command issue brings the full one.)
 */
public class MJApi {
    public static String mRTSPIP = "";
    public static String mServerIP = "";

    public static boolean isEmptyServerIP() {
        return TextUtils.isEmpty(mServerIP);
    }
}
