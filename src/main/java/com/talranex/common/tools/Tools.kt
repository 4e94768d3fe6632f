/*
 * Answers device checks from android.os.Build fields, ignoring case, and tells whether a camera
 * type is one of the three listed rk3588 types.
 */
package com.talranex.common.tools

import android.os.Build
import com.talranex.common.camera.CameraType

/** Device and camera-board checks. */
class Tools {
    companion object {
        fun isQualcomm(): Boolean =
            Build.HARDWARE.contains("qcom", true) || Build.SOC_MANUFACTURER.equals("QTI", true)

        fun isHuawei(): Boolean = Build.MANUFACTURER.equals("HUAWEI", true)

        fun isSamsung(): Boolean = Build.MANUFACTURER.equals("samsung", true)

        /**
         * A null type matches none of the three, so it gives false.
         */
        fun isRK3588(cameraType: CameraType?): Boolean = cameraType == CameraType.IPC_IMX678_8mp_std_rk3588 ||
                cameraType == CameraType.IPC_IMX586_8mp_std_rk3588 || cameraType == CameraType.IPC_OV06A_6mp_std_rk3588
    }
}
