package com.talranex.model;

import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * The Wi-Fi set-up QR code of a camera: the router and the camera's own Wi-Fi, the camera type
 * (CameraType.qrCode), its IP and the live type. The app's own payload format: a simple text
 * format, "key:value;" pairs with '\' escaping '\', ';' and ':' inside values, of which each
 * printable ASCII character is then shifted by CAESAR_SHIFT places (a Caesar shift over the 95
 * printable characters, others unchanged). The constructor reads that payload (an empty or
 * unreadable one gives empty fields), toSimpleFormatAndCaserEncry writes it, and the settings keep
 * it under KEY.
 */
public class QRCodeResult {
    /** The "UCamInfo" key of the saved payload (MoreActivity reads it). */
    public static final String KEY = "com.talranex.qr_code_result";
    static final int CAESAR_SHIFT = 3;

    public String routerSSID = "";
    public String routerPWD = "";
    public String camSSID = "";
    public String camPWD = "";
    public int camType;
    public String camIP = "";
    public LiveType liveType = LiveType.LIVE_TYPE_FULL;

    /** How the camera's live picture is shown: one full view, or one of several (multi live). */
    public enum LiveType {
        LIVE_TYPE_FULL("full"), LIVE_TYPE_MULTI("multi");

        private final String code;

        LiveType(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }

        /** The type named by its code (or its constant name); full for null or anything else. */
        public static LiveType newFromString(String s) {
            for (LiveType type : values()) {
                if (type.code.equalsIgnoreCase(String.valueOf(s)) || type.name().equals(s)) {
                    return type;
                }
            }
            return LIVE_TYPE_FULL;
        }
    }

    public QRCodeResult(String encoded) {
        if (TextUtils.isEmpty(encoded)) {
            return;
        }
        String text = shift(encoded, -CAESAR_SHIFT);
        StringBuilder key = new StringBuilder();
        StringBuilder value = new StringBuilder();
        boolean inValue = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length()) {
                (inValue ? value : key).append(text.charAt(++i));
            } else if (c == ':' && !inValue) {
                inValue = true;
            } else if (c == ';') {
                put(key.toString(), value.toString());
                key.setLength(0);
                value.setLength(0);
                inValue = false;
            } else {
                (inValue ? value : key).append(c);
            }
        }
    }

    private void put(String key, String value) {
        switch (key) {
            case "RS":
                routerSSID = value;
                break;
            case "RP":
                routerPWD = value;
                break;
            case "CS":
                camSSID = value;
                break;
            case "CP":
                camPWD = value;
                break;
            case "CT":
                try {
                    camType = Integer.parseInt(value);
                } catch (NumberFormatException ignored) {
                }
                break;
            case "CI":
                camIP = value;
                break;
            case "LT":
                liveType = LiveType.newFromString(value);
                break;
        }
    }

    public boolean isMultiLive() {
        return liveType == LiveType.LIVE_TYPE_MULTI;
    }

    /** The payload: the simple format, Caesar-shifted. */
    public String toSimpleFormatAndCaserEncry() {
        StringBuilder sb = new StringBuilder();
        append(sb, "RS", routerSSID);
        append(sb, "RP", routerPWD);
        append(sb, "CS", camSSID);
        append(sb, "CP", camPWD);
        append(sb, "CT", String.valueOf(camType));
        append(sb, "CI", camIP);
        append(sb, "LT", liveType.getCode());
        return shift(sb.toString(), CAESAR_SHIFT);
    }

    public void saveToSharePreference(SharedPreferences preferences) {
        preferences.edit().putString(KEY, toSimpleFormatAndCaserEncry()).apply();
    }

    private static void append(StringBuilder sb, String key, String value) {
        sb.append(key).append(':');
        if (value != null) {
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                if (c == '\\' || c == ';' || c == ':') {
                    sb.append('\\');
                }
                sb.append(c);
            }
        }
        sb.append(';');
    }

    private static String shift(String s, int by) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= 0x20 && c <= 0x7E) {
                c = (char) (0x20 + Math.floorMod(c - 0x20 + by, 95));
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
