package com.talranex.model;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The HTTP camera protocol's tables and parameter keys. A parameter key is the control's name
 * followed by "=", as the camera names it in its parameter replies ("Gain=12").
 */
public class HttpProtocol {
    /** Work modes whose optics offer dark field, so the slice group shows its DF choice. */
    public static final List<Integer> FL_WORK_MODE_LIST = Collections.unmodifiableList(Arrays.asList(8, 27, 29));
    /** Slice modes of a camera that has the slice function (0 or -1: it has none). */
    public static final List<Integer> SLICE_MODE_SHOWN_LIST = Collections.unmodifiableList(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9));
    /** HDMI output modes, indexed by the value the camera reports for its HDMI resolution. */
    public static final List<String> HDMI_RESOLUTION_LIST = Collections.unmodifiableList(Arrays.asList(
            "1920x1080 60Hz", "1920x1080 30Hz", "3840x2160 30Hz", "3840x2160 60Hz"));

    public enum Parameter {
        Brightness("Brightness="),
        Contrast("Contrast="),
        Saturation("Saturation="),
        AutoWhiteBalance("White Balance Temperature, Auto="),
        WhiteBalanceRed("Red Balance="),
        WhiteBalanceBlue("Blue Balance="),
        Gain("Gain="),
        Sharpness("Sharpness="),
        AutoExposure("Exposure, Auto="),
        AbsoluteExposure("Exposure (Absolute)=");

        /** The exposure times (ms) of the current camera type, set by CameraType and the presenter. */
        public static List<Float> exposureTimeList;

        private final String key;

        Parameter(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        private static boolean isExposure(String key) {
            return "AutoExp".equals(key) || "ExpTimeS".equals(key) || AbsoluteExposure.key.equals(key);
        }

        private static boolean hasExposureTimes() {
            return exposureTimeList != null && !exposureTimeList.isEmpty();
        }

        /**
         * Text for a slider position: an exposure position reads as its time in ms (from
         * exposureTimeList, when the type has one), anything else as the number itself. The text is
         * cut to maxLen characters.
         */
        public static String getShowValue(Context context, String key, int value, int maxLen) {
            String text;
            if (isExposure(key) && hasExposureTimes() && value >= 0 && value < exposureTimeList.size()) {
                float ms = exposureTimeList.get(value);
                text = ms == Math.rint(ms) ? String.valueOf((int) ms) : String.format(Locale.US, "%.2f", ms);
            } else {
                text = String.valueOf(value);
            }
            return maxLen > 0 && text.length() > maxLen ? text.substring(0, maxLen) : text;
        }

        /**
         * Slider position for a typed value, within min..max: for an exposure, the position whose
         * time is nearest to the typed ms (the earlier one on a tie); otherwise the rounded value.
         */
        public static int getActualValue(String key, float value, int min, int max) {
            int position;
            if (isExposure(key) && hasExposureTimes()) {
                position = 0;
                float best = Math.abs(exposureTimeList.get(0) - value);
                for (int i = 1; i < exposureTimeList.size(); i++) {
                    float delta = Math.abs(exposureTimeList.get(i) - value);
                    if (delta < best) {
                        best = delta;
                        position = i;
                    }
                }
            } else {
                position = Math.round(value);
            }
            return Math.max(min, Math.min(max, position));
        }
    }
}
