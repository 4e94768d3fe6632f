package com.talranex.common.tools;

import android.content.Context;

import com.talranex.common.network.wifi.WifiUtils;

/** The camera connection's settings as the app sees them. */
public class ETCameraPreference {
    private static final ETCameraPreference instance = new ETCameraPreference();

    public static ETCameraPreference sharedInstance() {
        return instance;
    }

    /** The name of the Wi-Fi this phone is on (the camera's network), or "" when there is none. */
    public String getWifiName(Context context) {
        return WifiUtils.getCurrentWiFiSSID(context);
    }
}
