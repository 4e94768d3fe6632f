/*
 * Maps a camera model to the mode indices it exposes. Some models are gated on a two-digit number
 * read from the firmware string. forCamera picks a branch for each group of models and, for the
 * gated groups, asks supportsVersion whether the firmware number reaches that group's threshold.
 * Neither method holds state, so calls may come in any order and from any thread.
 */
package com.talranex.common.camera;

/**
 * Camera capability lookup.
 *
 * <p>Answers: <i>given a camera type and (optionally) the probed firmware version,
 * which mode indices are advertised?</i></p>
 */
public final class MicroscopeModes {

    private MicroscopeModes() {}

    /**
     * Mode index for high color temperature. Only advertised on IMX678 cameras whose firmware
     * version number is at least 77.
     */
    public static final int HIGH_COLOR_TEMPERATURE = 16;

    /**
     * Returns the list of advertised-mode indices for the given camera type and (optionally)
     * probed device-version string. May return {@code null} if no modes apply.
     *
     * @param cameraType           enum describing the camera model.
     * @param unifiedDeviceVersion probed firmware version. <b>Nullable.</b> When {@code null},
     *                             version-gated modes are excluded.
     */
    public static int[] forCamera(CameraType cameraType, String unifiedDeviceVersion) {
        // Each call builds a fresh array, so a caller may change the result without affecting
        // later calls. Models not listed fall to default and get null, the same result as a gated
        // model whose version check fails.
        switch (cameraType) {
            case IPC_IMX412_12mp_std:
            case IPC_IMX412_12mp_long:
            case EBD_Android_ipc_12mp_std:
                if (supportsVersion(unifiedDeviceVersion, 21)) {
                    return new int[] {26, 28, 29};
                }
                return null;
            case IPC_IMX147_20mp_std:
            case IPC_IMX147_20mp_long:
                if (supportsVersion(unifiedDeviceVersion, 33)) {
                    return new int[] {24, 26, 27};
                }
                return null;
            case IPC_IMX678_8mp_std:
            case IPC_IMX678_8mp_std_v2:
            case IPC_IMX678_8mp_std_rk3588:
                if (supportsVersion(unifiedDeviceVersion, 77)) {
                    // For these three models the version only adds index 16 at the end; the three
                    // base indices are returned either way, so a null version still yields {6, 1,
                    // 8}.
                    return new int[] {6, 1, 8, HIGH_COLOR_TEMPERATURE};
                }
                return new int[] {6, 1, 8};
            case IPC_OV06A_6mp_std_rk3588:
            case IPC_IMX283_20mp_std:
            case IPC_AR2020_20mp_std:
            case IPC_IMX586_8mp_std_rk3588:
                return new int[] {6, 1, 8};
            default:
                return null;
        }
    }

    /**
     * Reads the two digits at positions 2 and 3 of the firmware string as a number and compares
     * it with {@code minimum}. Returns {@code false} when the string is null, too short, not
     * numeric at those positions, or below threshold.
     */
    private static boolean supportsVersion(String version, int minimum) {
        if (version == null || version.length() < 4) {
            return false;
        }
        char a = version.charAt(2);
        char b = version.charAt(3);
        if (a < '0' || a > '9' || b < '0' || b > '9') {
            return false;
        }
        // Only positions 2 and 3 count. Example: "xx78" gives 7*10 + 8 = 78, which passes the
        // threshold of 77; "xx21" passes 21 but fails 33.
        int v = (a - '0') * 10 + (b - '0');
        return v >= minimum;
    }
}
