package com.talranex.model;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.talranex.app.KoPaApplication;

/**
 * The parameters a CHCamera remembers per camera type (when "save camera parameters" is on), so
 * that CHCamera.setSaveParam can send them again on the next connection. A null field was not
 * saved and is not sent. Stored as JSON in the app's "UCamInfo" preferences under one key per type.
 */
public class CHCameraParam {
    private static final String KEY_PREFIX = "com.talranex.chcamera.params.";

    private transient int typeCode;

    public Boolean autoExposure;
    public Integer exposureTime;
    public Integer gain;
    public Integer brightness;
    public Boolean autoWhiteBalance;
    public Integer whiteBalanceRed;
    public Integer whiteBalanceBlue;
    public Integer contrast;
    public Integer saturation;
    public Integer sharpness;
    public Integer chroma;
    public Integer gamma;

    private static SharedPreferences preferences() {
        return KoPaApplication.getAppContext().getSharePreference();
    }

    /** The saved set of this camera type, or an empty one. */
    public static CHCameraParam readFromSharePreference(int typeCode) {
        CHCameraParam param = null;
        String json = preferences().getString(KEY_PREFIX + typeCode, null);
        if (json != null) {
            try {
                param = new Gson().fromJson(json, CHCameraParam.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (param == null) {
            param = new CHCameraParam();
        }
        param.typeCode = typeCode;
        return param;
    }

    public void saveToSharePreference() {
        preferences().edit().putString(KEY_PREFIX + typeCode, new Gson().toJson(this)).apply();
    }

    /** Forgets every saved value, in memory and in the preferences. */
    public void clear() {
        autoExposure = null;
        exposureTime = null;
        gain = null;
        brightness = null;
        autoWhiteBalance = null;
        whiteBalanceRed = null;
        whiteBalanceBlue = null;
        contrast = null;
        saturation = null;
        sharpness = null;
        chroma = null;
        gamma = null;
        preferences().edit().remove(KEY_PREFIX + typeCode).apply();
    }

    @Override
    public String toString() {
        return "CHCameraParam" + new Gson().toJson(this);
    }
}
