/*
 * Maps each supported camera model to its two identification codes, and derives from the model
 * every capability flag, parameter table and value conversion the app reads. A type is found from
 * a device search reply byte through valueOfSearchCode, or from a scanned code through
 * valueOfQrCode. After that, callers read computed properties that are mostly membership tests
 * built on the shared predicates isCHIPCCamera, isIndividualCHIPCCamera, isNT98530 and isIMX678.
 * Each constant also holds mutable state, fps and mustUseMain, which every user of that constant
 * sees because enum constants are singletons. updateFPS must run before the IMX174 exposure list
 * is relied on, and it pushes that list into HttpProtocol.Parameter.
 */
package com.talranex.common.camera

import com.hezb.hplayer.util.Log
import com.talranex.app.ETGlobal
import com.talranex.common.tools.ETVersion
import com.talranex.common.tools.Tools
import com.talranex.model.HttpProtocol

/**
 * Each constant pairs a qrCode, matched by valueOfQrCode, with a one-byte searchCode, matched by
 * valueOfSearchCode. Both are var on singleton constants, so assigning one changes every later
 * lookup. The codes are not unique. HTTP, PC and UNKNOWN all use a zero byte, and
 * EBD_Android_ipc_12mp_std shares its byte with IPC_IMX412_12mp_std. Both Android USB types share
 * ETGlobal.CAMERA_TYPE_USB. A lookup therefore resolves a shared code to its first matching
 * branch.
 */
@Suppress("MemberVisibilityCanBePrivate", "SpellCheckingInspection")
enum class CameraType(
        var qrCode: Int,
        var searchCode: Byte
) {

    /**
     * Http摄像头
     */
    HTTP_5mp_8mp_12mp_std(ETGlobal.CAMERA_TYPE_HTTP, 0x00.toByte()),

    /**
     * Android设备外接的USB摄像头（5mp/8mp）
     */
    EBD_Android_uvc_5mp_8mp_std(ETGlobal.CAMERA_TYPE_USB, 0x51.toByte()),

    /**
     * PC端的USB摄像头
     */
    EBD_PC_uvc_5mp_8mp_std(ETGlobal.CAMERA_TYPE_PC, 0x00.toByte()),

    /**
     * Android设备外接的USB摄像头（12mp）
     */
    EBD_Android_uvc_12mp_std(ETGlobal.CAMERA_TYPE_USB, 0x53.toByte()),

    /**
     * Android系统的IPC摄像头（12mp）
     */
    EBD_Android_ipc_12mp_std(ETGlobal.CAMERA_TYPE_IPC_1200W_Android, 0x52.toByte()),

    /**
     * valueOfSearchCode falls back to this type for any byte it does not match, including zero.
     * valueOfQrCode has no branch for its qrCode, so that code reaches its else branch unless it
     * equals one of the listed codes.
     */
    IPC_JULONG_ipc_std(ETGlobal.CAMERA_TYPE_IPC, 0x50.toByte()),

    /**
     * IPC_IMX412_12mp_std IMX412产品
     */
    IPC_IMX412_12mp_std(ETGlobal.CAMERA_TYPE_IPC_1200W, 0x52.toByte()),

    /**
     * IPC_IMX412_12mp_long
     */
    IPC_IMX412_12mp_long(86, 0x56.toByte()),

    /**
     * IMX147
     */
    IPC_IMX147_20mp_std(84, 0x54.toByte()),

    /**
     * IMX147-Long
     */
    IPC_IMX147_20mp_long(87, 0x57.toByte()),

    /**
     * IMX482_2mp_color_std
     */
    IPC_IMX482_2mp_color_std(85, 0x55.toByte()),

    /**
     * IMX174
     */
    IPC_IMX174_2mp_std(88, 0x58.toByte()),

    /**
     * IMX678
     */
    IPC_IMX678_8mp_std(89, 0x59.toByte()),
    /**
     * From here on the types use literal qrCode numbers instead of ETGlobal constants. Their
     * qrCodes and search bytes differ from those of the other literal-coded types, so both lookups
     * resolve each of them to itself.
     */
    IPC_IMX678_8mp_std_v2(105, 0x69.toByte()),
    /**
     * The rk3588 types take their exposure and gain tables from RK3588ParameterTables instead of
     * the lists in this file.
     */
    IPC_IMX678_8mp_std_rk3588(96, 0x60.toByte()),
    IPC_IMX586_8mp_std_rk3588(97, 0x61.toByte()),
    IPC_OV06A_6mp_std_rk3588(98, 0x62.toByte()),
    /**
     * AR2020 and IMX283 make up the isNT98530 group and take their exposure and gain tables from
     * NT98530ParameterTables.
     */
    IPC_AR2020_20mp_std(112, 0x70.toByte()),
    IPC_IMX283_20mp_std(113, 0x71.toByte()),

    /**
     * 未知设备
     */
    UNKNOWN(ETGlobal.CAMERA_TYPE_UNDEFINED, 0x00.toByte()),;

    /**
     * IMX174 and IMX482 always return true. Every other type returns true only after mustUseMain
     * has been set on that same constant.
     */
    val preferMain: Boolean
        get() {
            return this == IPC_IMX174_2mp_std || this == IPC_IMX482_2mp_color_std || mustUseMain
        }

    val isUSBCameraOriginal: Boolean
        get() {
            return this == EBD_Android_uvc_5mp_8mp_std || this == EBD_Android_uvc_12mp_std
        }

    /**
     * Gives the same result as isCHIPCCamera, because both combine the individual set with
     * EBD_Android_ipc_12mp_std.
     */
    val needGetCameraName: Boolean
        get() {
            return isIndividualCHIPCCamera || (this == EBD_Android_ipc_12mp_std)
        }

    /**
     * The set is the two NT98530 types, IMX412 std and long, IMX147 std and long, IMX174, IMX482,
     * the three IMX678 types, IMX586 and OV06A. EBD_Android_ipc_12mp_std is the only CHIPC type
     * left out.
     */
    val isIndividualCHIPCCamera: Boolean
        get() {
            return isNT98530 ||
                    when (this) {
                        IPC_IMX412_12mp_std,
                        IPC_IMX412_12mp_long,
                        IPC_IMX147_20mp_std,
                        IPC_IMX147_20mp_long,
                        IPC_IMX174_2mp_std,
                        IPC_IMX482_2mp_color_std -> true
                        else -> isIMX678 || this == IPC_IMX586_8mp_std_rk3588 || this == IPC_OV06A_6mp_std_rk3588
                    }

        }

    /**
     * maxSubjectBrightness, realBrightness, indexBrightness, shouldHideEnhanceImageQuality,
     * supportAllResolutionAPI, canRecord and noNeedFixMainRatio all depend on this set, so
     * changing it changes all of them.
     */
    val isCHIPCCamera: Boolean
        get() {
            return this == EBD_Android_ipc_12mp_std || isIndividualCHIPCCamera
        }

    val isHttpCamera: Boolean
        get() = (this == HTTP_5mp_8mp_12mp_std)

    val allowSnapshotInPhoto: Boolean
        get() = (this == EBD_PC_uvc_5mp_8mp_std)

    val shouldHideEnhanceImageQuality: Boolean
        get() = isCHIPCCamera

    /**
     * Covers the individual CHIPC set except IMX482, plus the PC USB type.
     */
    val shouldShowResolution: Boolean
        get() = isNT98530 ||
                when (this) {
                    EBD_PC_uvc_5mp_8mp_std,
                    IPC_IMX412_12mp_std,
                    IPC_IMX412_12mp_long,
                    IPC_IMX147_20mp_std,
                    IPC_IMX147_20mp_long,
                    IPC_IMX174_2mp_std -> true
                    else -> isIMX678 || this == IPC_IMX586_8mp_std_rk3588 || this == IPC_OV06A_6mp_std_rk3588
                }


    /**
     * Tracing the three tests: the PC USB type passes shouldShowResolution but is not individual,
     * IMX482 fails shouldShowResolution, and IMX174 is excluded by name. The result is the
     * individual set without IMX174 and IMX482.
     */
    val shouldShowImageProportion: Boolean
        get() {
            return shouldShowResolution && isIndividualCHIPCCamera && this != IPC_IMX174_2mp_std
        }

    /**
     * Only IMX174 returns true.
     */
    val shouldAddResolutionAndFrameRate: Boolean
        get() {
            return this == IPC_IMX174_2mp_std
        }

    /**
     * Type preferDaniuPlayer: 优先使用大牛播放器.<br></br>
     */
    val preferDaniuPlayer: Boolean
        get() {
            // Only the PC USB type returns true, the same single type that allowSnapshotInPhoto
            // accepts.
            return this == EBD_PC_uvc_5mp_8mp_std
        }

    /**
     * 是否支持所有的分辨率设置
     */
    val supportAllResolutionAPI: Boolean
        get() {
            // Uses the same condition as noNeedFixMainRatio. A type added to either group affects
            // both flags.
            return isUSBCameraOriginal || isCHIPCCamera
        }

    val canRecord: Boolean
        get() {
            // Same set as supportAllResolutionAPI plus the HTTP type. The PC USB, JULONG and
            // UNKNOWN types cannot record.
            return isHttpCamera || isCHIPCCamera || isUSBCameraOriginal
        }

    val noNeedFixMainRatio: Boolean
        get() {
            return isUSBCameraOriginal || isCHIPCCamera
        }

    /**
     * 是否需要支持 切换画质/切换速度
     */
    val allowSwtichImageQualityAndSpeed: Boolean
        get() {
            // IMX412 std may switch image quality and speed, but canShowSwtichImageQualityAndSpeed
            // shows the control only for JULONG.
            return this == IPC_JULONG_ipc_std || this == IPC_IMX412_12mp_std
        }

    /**
     * 是否需要显示切换画质/切换速度
     */
    val canShowSwtichImageQualityAndSpeed: Boolean
        get() {
            return this == IPC_JULONG_ipc_std
        }

    val showHDMISetting: Boolean
        get() {
            return this == IPC_IMX412_12mp_std || this == IPC_IMX412_12mp_long
        }

    val showFrameRateSetting: Boolean
        get() {
            return this == IPC_IMX412_12mp_std
        }

    val showColorSettings: Boolean
        get() {
            // Only IMX174 returns false. UNKNOWN and every other type show the color settings.
            return this != IPC_IMX174_2mp_std
        }

    /**
     * 是否显示切片模式
     */
    val shouldShowSliceModel: Boolean
        get() {
            // Limited to the IMX147 and IMX412 std and long types, the same four types that share
            // defaultExposureTimeList and brightnessFor412And147.
            return this == IPC_IMX147_20mp_std
                    || this == IPC_IMX147_20mp_long
                    || this == IPC_IMX412_12mp_std
                    || this == IPC_IMX412_12mp_long
        }

    /**
     * 是否需要实时更新GOP
     */
    val shouldAutoUpdateGOP: Boolean
        get() {
            // The same two types also return true for needSetGainAndExposureForManualExp and
            // shouldDropFrame.
            return this == IPC_IMX174_2mp_std || this == IPC_IMX482_2mp_color_std
        }

    fun exposureRatio(): Float {
        // Returns 0.6 for IMX174 and 1 for every other type.
        return if (this == IPC_IMX174_2mp_std) {
            0.6f
        } else {
            1f
        }
    }


    /**
     * Per-constant frame rate, starting at 30. Within this file only the IMX174 branch of
     * exposureTimeList reads it.
     */
    private var fps = 30
    /**
     * The rate must be stored before exposureTimeList is read, because the list depends on it. For
     * example, IMX174 at 60 fps publishes defaultExposureTimeList, while 30 fps publishes the
     * literal table. The list is published for every type, so a type with no table writes an empty
     * list.
     */
    fun updateFPS(fps: Int) {
        this.fps = fps
        HttpProtocol.Parameter.exposureTimeList = exposureTimeList
        Log.i("updateFPS", "exposureTimeList: $exposureTimeList")
    }

    /**
     * The literal branches build a new ArrayList on every read, so maxExposure, gop and
     * HttpProtocol each get their own copy. The table branches return objects held elsewhere.
     * HTTP, the Android USB 5mp/8mp, PC, JULONG and UNKNOWN types fall to the empty list, which
     * makes maxExposure -1.
     */
    val exposureTimeList: List<Float>
        get() = when (this) {
            // The IMX482 table runs from 0.01 to 9500 and does not depend on fps.
            IPC_IMX482_2mp_color_std -> {
                arrayListOf(
                        0.01F, 0.05F, 0.10F, 0.20F, 0.30F, 0.40F, 0.50F, 0.60F, 0.70F, 0.80F, 0.90F,
                        1.00F, 1.25F, 1.45F, 1.60F, 1.80F, 2.60F, 3.40F, 4.20F, 5.00F, 5.80F, 6.60F, 7.40F, 8.30F, 9.00F,
                        10.00F, 11.00F, 12.00F, 13.00F, 14.00F, 15.00F, 16.00F, 17.00F, 18.00F, 19.00F, 20.00F, 21.00F,
                        22.00F, 23.00F, 24.00F, 25.00F, 26.00F, 27.00F, 28.00F, 29.00F, 30.00F, 31.00F, 32.00F, 33.00F,
                        35.00F, 37.00F, 39.00F, 41.00F, 43.00F, 45.00F, 47.00F, 49.00F, 51.00F, 53.00F, 55.00F, 57.00F,
                        59.00F, 61.00F, 63.00F, 66.00F, 68.00F, 70.00F, 72.00F, 74.00F, 76.00F, 78.00F, 80.00F, 82.00F,
                        84.00F, 86.00F, 88.00F, 90.00F, 92.00F, 94.00F, 96.00F, 98.00F, 100.00F, 104.00F, 108.00F, 112.00F,
                        116.00F, 120.00F, 124.00F, 128.00F, 132.00F, 136.00F, 140.00F, 144.00F, 148.00F, 152.00F, 156.00F,
                        160.00F, 164.00F, 168.00F, 172.00F, 176.00F, 180.00F, 184.00F, 188.00F, 192.00F, 196.00F, 200.00F,
                        204.00F, 208.00F, 212.00F, 216.00F, 220.00F, 224.00F, 228.00F, 233.00F, 248.00F, 254.00F, 260.00F,
                        266.00F, 272.00F, 278.00F, 286.00F, 294.00F, 302.00F, 310.00F, 317.00F, 326.00F, 333.00F, 345.00F,
                        357.00F, 369.00F, 381.00F, 393.00F, 405.00F, 417.00F, 429.00F, 441.00F, 453.00F, 465.00F, 477.00F,
                        489.00F, 501.00F, 513.00F, 525.00F, 537.00F, 549.00F, 561.00F, 573.00F, 585.00F, 597.00F, 609.00F,
                        621.00F, 633.00F, 645.00F, 657.00F, 669.00F, 681.00F, 693.00F, 705.00F, 717.00F, 729.00F, 741.00F,
                        753.00F, 765.00F, 777.00F, 789.00F, 800.00F, 850.00F, 900.00F, 950.00F, 1000.00F, 1100.00F, 1200.00F,
                        1300.00F, 1400.00F, 1500.00F, 1600.00F, 1700.00F, 1800.00F, 1900.00F, 2000.00F, 2100.00F, 2200.00F,
                        2300.00F, 2400.00F, 2500.00F, 2600.00F, 2700.00F, 2800.00F, 2900.00F, 3000.00F, 3100.00F, 3200.00F,
                        3300.00F, 3400.00F, 3500.00F, 3600.00F, 3700.00F, 3800.00F, 3900.00F, 4000.00F, 4100.00F, 4200.00F,
                        4300.00F, 4400.00F, 4500.00F, 4600.00F, 4700.00F, 4800.00F, 4900.00F, 5000.00F, 5100.00F, 5200.00F,
                        5300.00F, 5400.00F, 5500.00F, 5600.00F, 5700.00F, 5800.00F, 5900.00F, 6000.00F, 6100.00F, 6200.00F,
                        6300.00F, 6400.00F, 6500.00F, 6600.00F, 6700.00F, 6800.00F, 6900.00F, 7000.00F, 7100.00F, 7200.00F,
                        7300.00F, 7400.00F, 7500.00F, 7600.00F, 7700.00F, 7800.00F, 7900.00F, 8000.00F, 8100.00F, 8200.00F,
                        8300.00F, 8400.00F, 8500.00F, 8600.00F, 8700.00F, 8800.00F, 8900.00F, 9000.00F, 9100.00F, 9200.00F,
                        9300.00F, 9400.00F, 9500.00F
                )
            }
            IPC_IMX174_2mp_std -> {
                // Only exactly 30 selects the literal table, which ends at 7000. Any other rate,
                // such as 25 or 60, uses defaultExposureTimeList, which ends at 333.
                if (fps == 30) {
                    arrayListOf(
                            0.01F, 0.05F, 0.10F, 0.20F, 0.30F, 0.40F, 0.50F, 0.60F, 0.70F, 0.80F,
                            0.90F, 1.00F, 1.25F, 1.45F, 1.60F, 1.80F, 2.60F, 3.40F, 4.20F, 5.00F, 5.80F, 6.60F,
                            7.40F, 8.30F, 9.00F, 10.00F, 11.00F, 12.00F, 13.00F, 14.00F, 15.00F, 16.00F, 17.00F,
                            18.00F, 19.00F, 20.00F, 21.00F, 22.00F, 23.00F, 24.00F, 25.00F, 26.00F, 27.00F, 28.00F,
                            29.00F, 30.00F, 31.00F, 32.00F, 33.00F, 35.00F, 37.00F, 39.00F, 41.00F, 43.00F, 45.00F,
                            47.00F, 49.00F, 51.00F, 53.00F, 55.00F, 57.00F, 59.00F, 61.00F, 63.00F, 66.00F, 68.00F,
                            70.00F, 72.00F, 74.00F, 76.00F, 78.00F, 80.00F, 82.00F, 84.00F, 86.00F, 88.00F, 90.00F,
                            92.00F, 94.00F, 96.00F, 98.00F, 100.00F, 104.00F, 108.00F, 112.00F, 116.00F, 120.00F, 124.00F,
                            128.00F, 132.00F, 136.00F, 140.00F, 144.00F, 148.00F, 152.00F, 156.00F, 160.00F, 164.00F, 168.00F,
                            172.00F, 176.00F, 180.00F, 184.00F, 188.00F, 192.00F, 196.00F, 200.00F, 204.00F, 208.00F, 212.00F,
                            216.00F, 220.00F, 224.00F, 228.00F, 233.00F, 248.00F, 254.00F, 260.00F, 266.00F, 272.00F, 278.00F,
                            286.00F, 294.00F, 302.00F, 310.00F, 317.00F, 326.00F, 333.00F, 341.00F, 349.00F, 357.00F, 365.00F,
                            373.00F, 381.00F, 389.00F, 397.00F, 405.00F, 413.00F, 421.00F, 429.00F, 437.00F, 445.00F, 453.00F,
                            461.00F, 469.00F, 477.00F, 485.00F, 493.00F, 501.00F, 509.00F, 517.00F, 525.00F, 533.00F, 541.00F,
                            549.00F, 557.00F, 565.00F, 573.00F, 581.00F, 589.00F, 597.00F, 605.00F, 613.00F, 621.00F, 629.00F,
                            637.00F, 645.00F, 653.00F, 661.00F, 669.00F, 677.00F, 685.00F, 693.00F, 701.00F, 709.00F, 717.00F,
                            725.00F, 733.00F, 741.00F, 749.00F, 757.00F, 765.00F, 773.00F, 791.00F, 809.00F, 827.00F, 845.00F,
                            863.00F, 881.00F, 899.00F, 917.00F, 935.00F, 953.00F, 971.00F, 989.00F, 1000.00F, 1100.00F, 1200.00F,
                            1300.00F, 1400.00F, 1500.00F, 1600.00F, 1700.00F, 1800.00F, 1900.00F, 2000.00F, 2100.00F, 2200.00F,
                            2300.00F, 2400.00F, 2500.00F, 2600.00F, 2700.00F, 2800.00F, 2900.00F, 3000.00F, 3100.00F, 3200.00F,
                            3300.00F, 3400.00F, 3500.00F, 3600.00F, 3700.00F, 3800.00F, 3900.00F, 4000.00F, 4100.00F, 4200.00F,
                            4300.00F, 4400.00F, 4500.00F, 4600.00F, 4700.00F, 4800.00F, 4900.00F, 5000.00F, 5100.00F, 5200.00F,
                            5300.00F, 5400.00F, 5500.00F, 5600.00F, 5700.00F, 5800.00F, 5900.00F, 6000.00F, 6100.00F, 6200.00F,
                            6300.00F, 6400.00F, 6500.00F, 6600.00F, 6700.00F, 6800.00F, 6900.00F, 7000.00F
                    )
                } else {
                    defaultExposureTimeList
                }
            }
            IPC_IMX283_20mp_std -> {
                NT98530ParameterTables.imx283ExposureTimeMs
            }
            IPC_AR2020_20mp_std -> {
                NT98530ParameterTables.ar2020ExposureTimeMs
            }

            // The first two IMX678 types share this literal table. The rk3588 IMX678 variant has
            // its own branch below.
            IPC_IMX678_8mp_std, IPC_IMX678_8mp_std_v2 -> {
                arrayListOf(
                        0.01F, 0.015F, 0.02F, 0.025F, 0.03F, 0.035F, 0.04F, 0.045F, 0.05F, 0.055F,
                        0.06F, 0.065F, 0.07F, 0.075F, 0.08F, 0.085F, 0.09F, 0.095F, 0.1F, 0.11F,
                        0.12F, 0.13F, 0.14F, 0.15F, 0.16F, 0.17F, 0.18F, 0.19F, 0.2F, 0.21F,
                        0.22F, 0.23F, 0.24F, 0.25F, 0.26F, 0.27F, 0.28F, 0.29F, 0.3F, 0.31F,
                        0.32F, 0.33F, 0.34F, 0.35F, 0.36F, 0.37F, 0.38F, 0.39F, 0.4F, 0.41F,
                        0.42F, 0.43F, 0.44F, 0.445F, 0.45F, 0.46F, 0.47F, 0.48F, 0.49F, 0.5F,
                        0.51F, 0.52F, 0.53F, 0.54F, 0.55F, 0.56F, 0.57F, 0.58F, 0.59F, 0.6F,
                        0.62F, 0.64F, 0.66F, 0.68F, 0.7F, 0.72F, 0.74F, 0.76F, 0.78F, 0.8F,
                        0.82F, 0.84F, 0.86F, 0.88F, 0.9F, 0.93F, 0.96F, 0.99F, 1.02F, 1.08F,
                        1.14F, 1.2F, 1.26F, 1.32F, 1.38F, 1.44F, 1.5F, 1.56F, 1.62F, 1.68F,
                        1.76F, 1.84f, 1.92f, 2.1f, 2.28f, 2.46f, 2.64f, 2.82f, 3f, 3.18f,
                        3.36f, 3.54f, 3.72f, 3.9f, 4.18f, 4.46f, 4.7f, 4.94f, 5.18f,
                        5.42f, 5.69f, 5.96f, 6.23f, 6.5f, 6.8f, 7.2f, 7.6f, 8f,
                        8.4f, 8.8f, 9.2f, 9.6f, 10f, 10.5f, 11f, 11.5f, 12f,
                        12.5f, 13f, 13.8f, 14.6f, 15.4f, 16.2f, 17.5f, 18.8f, 20.1f, 21.4f,
                        22.7f, 24f, 25.3f, 26.6f, 27.9f, 29.2f, 30.5f, 31.8f, 33.1f, 34.4f,
                        35.7f, 38f, 40f, 42f, 44f, 46f, 48f, 50f, 52.5f, 55f,
                        57.5f, 60f, 63f, 66f, 69f, 72f, 75f, 78f, 82f, 86f, 90f, 94f, 99f,
                        104f, 109f, 114f, 119f, 124f, 129f, 134f, 139f, 144f, 149f, 154f, 159f, 164f,
                        169f, 174f, 180f, 186f, 192f, 198f, 204f, 210f, 218f, 226f, 234f, 242f,
                        250f, 258f, 266f, 274f, 282f, 298f, 315f, 333f, 351f, 369f, 387f, 405f,
                        423f, 442f, 462f, 482f, 502f, 528f, 554f, 580f, 606f, 632f, 680f, 728f,
                        776f, 824f, 872f, 920f, 980f, 1000f, 1100f, 1200f, 1300f, 1400f, 1500f,
                        1600f, 1700f, 1800f, 1900f, 2000f, 2100f, 2200f, 2300f, 2450f, 2600f,
                        2750f, 2900f, 3050f, 3200f, 3450f, 3700f, 3950f,
                        4200f, 4250f, 4300f, 4350f, 4400f, 4450f, 4500f, 4520f, 4550f, 4580f, 4610f, 4640f,
                        4670f, 4700f, 4730f, 4760f, 4790f, 4820f, 4850f, 4880f, 4910f, 4940f, 4970f, 5000f, 5030f, 5060f,
                        5090f, 5120f, 5150f, 5180f, 5210f, 5240f, 5270f, 5300f, 5330f, 5360f, 5390f, 5420f, 5450f,
                        5480f, 5510f, 5540f, 5570f, 5600f, 5630f, 5660f, 5690f, 5720f, 5750f, 5780f, 5810f, 5840f,
                        5870f, 5900f, 5930f, 5960f, 5990f, 6020f, 6050f, 6080f, 6110f, 6140f, 6170f, 6200f, 6230f,
                        6260f, 6290f, 6320f, 6350f, 6380f, 6410f, 6440f, 6470f, 6500f, 6530f, 6560f, 6590f, 6620f,
                        6650f, 6680f, 6710f, 6740f, 6770f, 6800f, 6830f, 6860f, 6890f, 6920f, 6950f, 6980f, 7010f,
                        7040f, 7070f, 7100f, 7130f, 7160f, 7190f, 7220f, 7250f, 7280f, 7310f, 7340f, 7370f, 7400f,
                        7430f, 7460f, 7490f, 7520f, 7550f, 7580f, 7610f, 7640f, 7670f, 7700f, 7730f, 7760f, 7790f,
                        7820f, 7850f, 7880f, 7910f, 7940f, 7970f, 8000f, 8030f, 8060f, 8090f, 8120f, 8150f, 8180f,
                        8210f, 8240f, 8270f, 8300f, 8330f, 8360f, 8390f, 8420f, 8450f, 8480f, 8510f, 8540f, 8570f,
                        8600f, 8630f, 8660f, 8690f, 8720f, 8750f, 8780f, 8810f, 8840f, 8870f, 8900f, 8930f, 8960f,
                        8990f, 9020f, 9050f, 9080f, 9110f, 9140f, 9170f, 9200f, 9230f, 9260f, 9290f, 9320f, 9350f,
                        9380f, 9410f, 9440f, 9470f, 9500f, 9530f, 9560f, 9590f, 9620f, 9650f, 9680f, 9710f, 9740f,
                        9770f, 9800f, 9830f, 9860f, 9890f, 9920f, 9950f, 9980f, 10000f,
                )
            }
            IPC_IMX678_8mp_std_rk3588 -> {
                RK3588ParameterTables.imx678ExposureMs
            }
            // IMX586 and OV06A on rk3588 share one exposure table but have separate gain tables in
            // gainList.
            IPC_IMX586_8mp_std_rk3588, IPC_OV06A_6mp_std_rk3588 -> {
                RK3588ParameterTables.imx06aAndImx586ExposureMs
            }
            // Six types share the default list. Because it is a per-constant value, each of them
            // reads the same 256 entries.
            IPC_IMX147_20mp_std, IPC_IMX147_20mp_long, IPC_IMX412_12mp_std, IPC_IMX412_12mp_long,
            EBD_Android_uvc_12mp_std, EBD_Android_ipc_12mp_std -> {
                defaultExposureTimeList
            }
            else -> ArrayList()
        }

    /**
     * Per-constant flag that starts false. Within this file only preferMain reads it, and setting
     * it on one constant leaves the others unchanged.
     */
    var mustUseMain: Boolean = false

    /**
     * Built as integer hundredths and then divided by 100F. For example, 6312 becomes 63.12 and
     * 33300 becomes 333.0. The starting 0 plus 255 added values give 256 ascending entries, so
     * maxExposure is 255. Each constant builds its own copy once, during enum initialization.
     */
    private val defaultExposureTimeList: List<Float> = arrayListOf(0).also {
        it.add(1)
        it.add(2)
        it.add(3)
        it.add(4)
        it.add(5)
        it.add(6)
        it.add(7)
        it.add(8)
        it.add(9)
        it.add(10)
        it.add(11)
        it.add(12)
        it.add(13)
        it.add(14)
        it.add(15)
        it.add(16)
        it.add(17)
        it.add(18)
        it.add(19)
        it.add(20)
        it.add(21)
        it.add(22)
        it.add(23)
        it.add(24)
        it.add(25)
        it.add(26)
        it.add(27)
        it.add(28)
        it.add(29)
        it.add(30)
        it.add(32)
        it.add(34)
        it.add(36)
        it.add(38)
        it.add(40)
        it.add(42)
        it.add(44)
        it.add(47)
        it.add(50)
        it.add(53)
        it.add(57)
        it.add(61)
        it.add(65)
        it.add(69)
        it.add(74)
        it.add(79)
        it.add(84)
        it.add(89)
        it.add(94)
        it.add(99)
        it.add(104)
        it.add(109)
        it.add(114)
        it.add(119)
        it.add(125)
        it.add(131)
        it.add(137)
        it.add(143)
        it.add(149)
        it.add(155)
        it.add(162)
        it.add(169)
        it.add(176)
        it.add(183)
        it.add(190)
        it.add(197)
        it.add(204)
        it.add(211)
        it.add(219)
        it.add(227)
        it.add(235)
        it.add(243)
        it.add(251)
        it.add(259)
        it.add(267)
        it.add(276)
        it.add(285)
        it.add(294)
        it.add(303)
        it.add(312)
        it.add(321)
        it.add(330)
        it.add(339)
        it.add(348)
        it.add(358)
        it.add(368)
        it.add(378)
        it.add(388)
        it.add(398)
        it.add(408)
        it.add(418)
        it.add(428)
        it.add(438)
        it.add(449)
        it.add(460)
        it.add(471)
        it.add(482)
        it.add(493)
        it.add(504)
        it.add(516)
        it.add(528)
        it.add(540)
        it.add(552)
        it.add(564)
        it.add(576)
        it.add(588)
        it.add(600)
        it.add(612)
        it.add(624)
        it.add(637)
        it.add(650)
        it.add(663)
        it.add(677)
        it.add(691)
        it.add(706)
        it.add(721)
        it.add(737)
        it.add(753)
        it.add(770)
        it.add(788)
        it.add(807)
        it.add(826)
        it.add(846)
        it.add(866)
        it.add(886)
        it.add(906)
        it.add(926)
        it.add(946)
        it.add(966)
        it.add(986)
        it.add(1010)
        it.add(1030)
        it.add(1050)
        it.add(1070)
        it.add(1090)
        it.add(1110)
        it.add(1130)
        it.add(1150)
        it.add(1170)
        it.add(1190)
        it.add(1210)
        it.add(1230)
        it.add(1260)
        it.add(1280)
        it.add(1300)
        it.add(1320)
        it.add(1340)
        it.add(1370)
        it.add(1390)
        it.add(1410)
        it.add(1430)
        it.add(1450)
        it.add(1480)
        it.add(1500)
        it.add(1520)
        it.add(1540)
        it.add(1570)
        it.add(1590)
        it.add(1600)
        it.add(1640)
        it.add(1660)
        it.add(1680)
        it.add(1700)
        it.add(1730)
        it.add(1750)
        it.add(1780)
        it.add(1800)
        it.add(1830)
        it.add(1860)
        it.add(1890)
        it.add(1920)
        it.add(1960)
        it.add(2000)
        it.add(2030)
        it.add(2070)
        it.add(2110)
        it.add(2130)
        it.add(2190)
        it.add(2230)
        it.add(2270)
        it.add(2310)
        it.add(2350)
        it.add(2390)
        it.add(2440)
        it.add(2480)
        it.add(2520)
        it.add(2560)
        it.add(2610)
        it.add(2630)
        it.add(2690)
        it.add(2730)
        it.add(2780)
        it.add(2820)
        it.add(2860)
        it.add(2910)
        it.add(2950)
        it.add(2990)
        it.add(3040)
        it.add(3080)
        it.add(3130)
        it.add(3180)
        it.add(3230)
        it.add(3290)
        it.add(3370)
        it.add(3450)
        it.add(3550)
        it.add(3660)
        it.add(3790)
        it.add(3920)
        it.add(4080)
        it.add(4250)
        it.add(4440)
        it.add(4640)
        it.add(4870)
        it.add(5120)
        it.add(5390)
        it.add(5680)
        it.add(5980)
        it.add(6312)
        it.add(6660)
        it.add(7030)
        it.add(7420)
        it.add(7820)
        it.add(8250)
        it.add(8700)
        it.add(9170)
        it.add(9660)
        it.add(10200)
        it.add(10700)
        it.add(11200)
        it.add(11800)
        it.add(12400)
        it.add(13000)
        it.add(13600)
        it.add(14300)
        it.add(15000)
        it.add(15600)
        it.add(16000)
        it.add(17100)
        it.add(17800)
        it.add(18600)
        it.add(19400)
        it.add(20200)
        it.add(21100)
        it.add(22000)
        it.add(22900)
        it.add(23800)
        it.add(24800)
        it.add(25800)
        it.add(26900)
        it.add(28000)
        it.add(29200)
        it.add(30500)
        it.add(31800)
        it.add(33300)
    }.map { it / 100F }

    /**
     * Sixty-four strictly increasing entries map indices 0 to 63 onto 0 to 255. Because each value
     * appears once, indexOf in indexBrightness gives a unique index.
     */
    val brightnessFor412And147: Array<Int> = arrayOf(
            0, 1, 2, 3, 4, 5, 6, 7, 8, 9,
            10, 11, 12, 13, 14, 15, 16, 17, 19, 21,
            23, 25, 27, 29, 32, 34, 37, 41, 44, 47,
            51, 55, 58, 62, 67, 71, 75, 80, 85, 90,
            95, 100, 105, 110, 117, 123, 130, 135, 141, 148,
            154, 161, 168, 175, 183, 190, 198, 206, 214, 222,
            230, 239, 247, 255
    )

    /**
     * 63 matches the last index of brightnessFor412And147. Other types accept the full 0 to 255
     * range.
     */
    val maxSubjectBrightness: Int
        get() = if (isCHIPCCamera) 63 else 255

    /**
     * Equals 255 for defaultExposureTimeList and -1 for types whose list is empty. Each read
     * rebuilds a literal list just to take its size.
     */
    val maxExposure: Int
        get() = exposureTimeList.size - 1

    // 手动触发曝光时是否需要设置曝光时间和增益.
    val needSetGainAndExposureForManualExp: Boolean
        get() {
            return this == IPC_IMX174_2mp_std || this == IPC_IMX482_2mp_color_std
        }

    /**
     * Fifteen ascending values. The getter returns this same array instance, so a write into the
     * returned array is seen by every later read on that constant.
     */
    private val defaultGainList: Array<Int> = arrayOf(100, 200, 300, 400, 600, 800, 1200, 1600, 2000, 2400, 3200, 4800, 6400, 9800, 12800)

    /**
     * Five NT98530 and rk3588 types use external tables. All remaining types, including non-CHIPC
     * ones, get defaultGainList.
     */
    val gainList: Array<Int>
        get() = when (this) {
            IPC_IMX678_8mp_std_rk3588 -> {
                RK3588ParameterTables.imx678Gain
            }
            IPC_IMX586_8mp_std_rk3588 -> {
                RK3588ParameterTables.imx586Gain
            }
            IPC_OV06A_6mp_std_rk3588 -> {
                RK3588ParameterTables.imx06aGain
            }
            IPC_AR2020_20mp_std -> {
                NT98530ParameterTables.ar2020Gain
            }
            IPC_IMX283_20mp_std -> {
                NT98530ParameterTables.imx283Gain
            }
            else -> defaultGainList
        }

    val isNT98530: Boolean
        get() {
            return this == IPC_AR2020_20mp_std || this == IPC_IMX283_20mp_std
        }

    /**
     * 底层Brightness -> E题：android亮度的实际值
     */
    fun realBrightness(index: Int): Int {
        // Applies to CHIPC types other than IMX174 and IMX482. The index is clamped only from
        // above. For example, index 20 gives 23, and index 90 is clamped to 63, which gives 255. A
        // negative index would throw.
        if (isCHIPCCamera && this != IPC_IMX174_2mp_std && this != IPC_IMX482_2mp_color_std) {
            val index2 = index.coerceAtMost(brightnessFor412And147.size - 1)
            return brightnessFor412And147[index2]
        }
        // Everything else passes the index through, capped at maxSubjectBrightness. For IMX174 or
        // IMX482, 100 becomes 63. For a non-CHIPC type, 300 becomes 255.
        return index.coerceAtMost(maxSubjectBrightness)
    }

    /**
     * E题：android亮度的实际值 -> 底层Brightness
     */
    fun indexBrightness(real: Int): Int {
        // The inverse of realBrightness for the same group of types. An exact table value returns
        // its index directly, for example 100 gives 41.
        if (isCHIPCCamera && this != IPC_IMX174_2mp_std && this != IPC_IMX482_2mp_color_std) {
            if (brightnessFor412And147.contains(real)) {
                return brightnessFor412And147.indexOf(real)
            }

            // 向两侧查找最接近的亮度值
            (0..real).forEach { i ->
                val index = real - i
                // At each distance the lower neighbour is tried first, so ties resolve downward.
                // For example, 18 sits between 17 and 19, and the search returns index 17. A real
                // value of 253 finds 255 at distance 2 and returns 63.
                if (brightnessFor412And147.contains(index)) {
                    return brightnessFor412And147.indexOf(index)
                }
                val index2 = real + i
                if (brightnessFor412And147.contains(index2)) {
                    return brightnessFor412And147.indexOf(index2)
                }
            }
            // For any real of zero or more, the downward search reaches 0, which is in the table.
            // So this line is reached only for a negative value, where the range 0..real is empty.
            return 0
        }
        // Other types get the value back unchanged and unclamped, so the full round trip through
        // realBrightness is not symmetric for values above the cap.
        return real
    }

    val needGrayStyle: Boolean
        get() = this == IPC_IMX174_2mp_std

    /**
     * 曝光值和GOP的映射
     */
    fun gop(exposureTimeIndex: Int): Int {
        // exposureTimeIndex must lie in 0..maxExposure. Otherwise, or when the list is empty, the
        // read throws IndexOutOfBoundsException.
        val exposureTime = exposureTimeList[exposureTimeIndex]
        return when {
            // The first branch takes exactly 330, so 330 gives 5 even though the next range also
            // contains it. For example, 333 gives 5.
            exposureTime in 330.0f..Float.MAX_VALUE -> {
                5
            }
            // Values from 100 up to just under 330 give 10, for example 100 or 228. Anything below
            // 100, such as 99, gives 30.
            exposureTime in 100.0f..330.0f -> {
                10
            }
            else -> {
                30
            }
        }
    }

    /**
     * Type isIMX678: IMX678产品.<br/>
     */
    private val isIMX678: Boolean
        get() {
            // Also includes the rk3588 variant, which matters for the order of the resolution
            // checks below.
            return this == IPC_IMX678_8mp_std || this == IPC_IMX678_8mp_std_v2 || this == IPC_IMX678_8mp_std_rk3588
        }

    /**
     * The rk3588 IMX678 test must come before isIMX678, because isIMX678 also matches that type
     * and would otherwise give it 2880. Each width pairs with the height below in a 4:3 ratio, for
     * example 2592 by 1944.
     */
    val resolutionWidthFor43: Int
        get() {
            return if (this == IPC_AR2020_20mp_std) {
                5120
            } else if (this == IPC_OV06A_6mp_std_rk3588) {
                4096
            } else if (this == IPC_IMX678_8mp_std_rk3588) {
                2592
            } else if (isIMX678) {
                2880
            } else {
                4000
            }
        }

    /**
     * Must follow the same branch order as resolutionWidthFor43 so that the pairs stay 4:3:
     * 5120x3840, 4096x3072, 2592x1944, 2880x2160, and 4000x3000 by default.
     */
    val resolutionHeightFor43: Int
        get() {
            return if (this == IPC_AR2020_20mp_std) {
                3840
            } else if (this == IPC_OV06A_6mp_std_rk3588) {
                3072
            } else if (this == IPC_IMX678_8mp_std_rk3588) {
                1944
            } else if (isIMX678) {
                2160
            } else {
                3000
            }
        }

    /**
     * Type needToFixSPS601: 是否需要修复SPS的601问题.<br/>
     */
    val needToFixSPS601: Boolean
        get() = this == IPC_JULONG_ipc_std

    /**
     * Type needFixLevelID: 有的产品需要外部客制化levelID.<br/>
     */
    val needFixLevelID: Boolean
        get() = Tools.isQualcomm() && (
                this == IPC_IMX174_2mp_std ||
                        this == IPC_IMX482_2mp_color_std ||
                        this == IPC_IMX147_20mp_std ||
                        this == IPC_IMX147_20mp_long)

    /**
     * Type fixedLevelID: 修复后的levelID.<br/>
     */
    val fixedLevelID: Int
        get() = when (this) {
            // The value is returned for every type, even where needFixLevelID is false. Types
            // without a branch of their own get 41.
            IPC_IMX147_20mp_std,
            IPC_IMX147_20mp_long -> 32
            IPC_IMX174_2mp_std,
            IPC_IMX482_2mp_color_std -> 42
            else -> 41 // 默认
        }

    /**
     * Method getCameraNameSuffix: 获取Camera Name的后缀.
     *
     * 根据Camera Type的不同名称会有不同的后缀：
     * IMX147 => 20M; IMX174 => 2.3M; IMX482 => 2M.
     */
    val cameraNameSuffix: String
        get() = when (this) {
            IPC_IMX147_20mp_std,
            IPC_IMX147_20mp_long -> "20M"
            IPC_IMX174_2mp_std -> "2.3M"
            IPC_IMX482_2mp_color_std -> "2M"
            else -> ""
        }

    val shouldDropFrame: Boolean
        get() {
            // Same pair of types as shouldAutoUpdateGOP and needSetGainAndExposureForManualExp.
            return this == IPC_IMX174_2mp_std || this == IPC_IMX482_2mp_color_std
        }

    /**
     * Holds the two code-to-type lookups and a gamma list cached once for all constants.
     */
    companion object {
        /**
         * Branches are checked in order, and the first equal byte wins. 0x52 therefore always
         * gives IPC_IMX412_12mp_std, never EBD_Android_ipc_12mp_std. A zero byte, or any byte not
         * listed, gives IPC_JULONG_ipc_std. This lookup never returns HTTP, PC or UNKNOWN.
         */
        fun valueOfSearchCode(searchCode: Byte): CameraType {
            return when (searchCode) {
                IPC_IMX412_12mp_std.searchCode -> IPC_IMX412_12mp_std
                IPC_IMX412_12mp_long.searchCode -> IPC_IMX412_12mp_long
                EBD_Android_uvc_12mp_std.searchCode -> EBD_Android_uvc_12mp_std
                EBD_Android_uvc_5mp_8mp_std.searchCode -> EBD_Android_uvc_5mp_8mp_std
                IPC_IMX147_20mp_std.searchCode -> IPC_IMX147_20mp_std
                IPC_IMX147_20mp_long.searchCode -> IPC_IMX147_20mp_long
                IPC_IMX174_2mp_std.searchCode -> IPC_IMX174_2mp_std
                IPC_IMX482_2mp_color_std.searchCode -> IPC_IMX482_2mp_color_std
                IPC_IMX678_8mp_std.searchCode -> IPC_IMX678_8mp_std
                IPC_IMX678_8mp_std_v2.searchCode -> IPC_IMX678_8mp_std_v2
                IPC_IMX678_8mp_std_rk3588.searchCode -> IPC_IMX678_8mp_std_rk3588
                IPC_IMX586_8mp_std_rk3588.searchCode -> IPC_IMX586_8mp_std_rk3588
                IPC_OV06A_6mp_std_rk3588.searchCode -> IPC_OV06A_6mp_std_rk3588
                IPC_AR2020_20mp_std.searchCode -> IPC_AR2020_20mp_std
                IPC_IMX283_20mp_std.searchCode -> IPC_IMX283_20mp_std
                else -> IPC_JULONG_ipc_std
            }
        }

        /**
         * The first equal code wins. ETGlobal.CAMERA_TYPE_USB yields the 5mp/8mp type, because the
         * 12mp USB type shares that code and has no branch. This lookup never returns UNKNOWN.
         */
        fun valueOfQrCode(qrCodeType: Int): CameraType {
            return when (qrCodeType) {
                HTTP_5mp_8mp_12mp_std.qrCode -> HTTP_5mp_8mp_12mp_std
                EBD_Android_uvc_5mp_8mp_std.qrCode -> EBD_Android_uvc_5mp_8mp_std
                EBD_PC_uvc_5mp_8mp_std.qrCode -> EBD_PC_uvc_5mp_8mp_std
                EBD_Android_uvc_5mp_8mp_std.qrCode -> EBD_Android_uvc_5mp_8mp_std
                EBD_Android_ipc_12mp_std.qrCode -> EBD_Android_ipc_12mp_std
                IPC_IMX412_12mp_std.qrCode -> IPC_IMX412_12mp_std
                IPC_IMX147_20mp_std.qrCode -> IPC_IMX147_20mp_std
                IPC_IMX412_12mp_long.qrCode -> IPC_IMX412_12mp_long
                IPC_IMX147_20mp_long.qrCode -> IPC_IMX147_20mp_long
                IPC_IMX174_2mp_std.qrCode -> IPC_IMX174_2mp_std
                IPC_IMX482_2mp_color_std.qrCode -> IPC_IMX482_2mp_color_std
                IPC_IMX678_8mp_std.qrCode -> IPC_IMX678_8mp_std
                IPC_IMX678_8mp_std_v2.qrCode -> IPC_IMX678_8mp_std_v2
                IPC_IMX678_8mp_std_rk3588.qrCode -> IPC_IMX678_8mp_std_rk3588
                IPC_IMX586_8mp_std_rk3588.qrCode -> IPC_IMX586_8mp_std_rk3588
                IPC_OV06A_6mp_std_rk3588.qrCode -> IPC_OV06A_6mp_std_rk3588
                IPC_AR2020_20mp_std.qrCode -> IPC_AR2020_20mp_std
                IPC_IMX283_20mp_std.qrCode -> IPC_IMX283_20mp_std
                else -> {
                    // 未匹配时，优先HTTP则视为HTTP摄像头，否则视为JULONG摄像头
                    if (ETVersion.preferHttp() || ETGlobal.isHttp()) {
                        HTTP_5mp_8mp_12mp_std
                    } else {
                        IPC_JULONG_ipc_std
                    }
                }
            }
        }

        /**
         * Cache shared by every constant. It stays null until gammaList is first read.
         */
        private var _gammaList: ArrayList<Float>? = null

        /**
         * 底层Gamma值
         */
        val gammaList: ArrayList<Float>
            get() {
                // The first read fills 24 values from 1.0 to 3.3 in steps of 0.1 (i / 10F for i in
                // 10..33). Later reads return the same list, so a change a caller makes to it
                // persists for every later caller.
                if (_gammaList != null) {
                    return _gammaList!!
                }
                _gammaList = ArrayList()
                (10..33).forEach { i -> _gammaList!!.add(i / 10F) }

                return _gammaList!!
            }
    }

}
