package com.talranex.model;

import android.content.SharedPreferences;

import com.talranex.app.KoPaApplication;

/**
 * The camera's address and Wi-Fi name as typed in the settings (AO builds), kept in the "UCamInfo"
 * preferences: read when the shared instance is first made, written by save().
 */
public class CameraSetting {
    static final String KEY_IP = "com.talranex.camera_setting.ip";
    static final String KEY_SSID = "com.talranex.camera_setting.ssid";

    private static CameraSetting shareInstance;

    private String camreaIP;
    private String camreaSSID;

    private CameraSetting() {
        SharedPreferences preferences = KoPaApplication.getAppContext().sharePreference;
        camreaIP = preferences.getString(KEY_IP, "");
        camreaSSID = preferences.getString(KEY_SSID, "");
    }

    public static synchronized CameraSetting getShareInstance() {
        if (shareInstance == null) {
            shareInstance = new CameraSetting();
        }
        return shareInstance;
    }

    public void setCamreaIP(String ip) {
        camreaIP = ip;
    }

    public void setCamreaSSID(String ssid) {
        camreaSSID = ssid;
    }

    public void save() {
        KoPaApplication.getAppContext().sharePreference.edit()
                .putString(KEY_IP, camreaIP)
                .putString(KEY_SSID, camreaSSID)
                .apply();
    }
}
