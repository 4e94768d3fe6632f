package com.talranex.common.network.wifi;

import android.text.TextUtils;

/** Addresses the app is set to: the camera's stream address and the push (teaching) server. */
public class MJApi {
    /** The camera's address as given to the live screen ("RTSPIP"). */
    public static String mRTSPIP = "";
    /** The server the screen is pushed to; empty when none is set. */
    public static String mServerIP = "";

    public static boolean isEmptyServerIP() {
        return TextUtils.isEmpty(mServerIP);
    }
}
