/*
 * Drives one network camera over HTTP CGI endpoints. It reads exposure, gain, white balance, tone
 * and resolution values from the camera, copies them into the shared LeftSetting UI items, and
 * writes user changes back. When ETGlobal.mSaveCameraParam is set, each change is also stored in
 * saveData, and setSaveParam can later replay the stored values in one request. Many commands go
 * through iris_cgi with a numeric command code, and IrisCallback turns those replies into pan/tilt
 * integers. For RK3588 and NT98530 types, gain and exposure are indices into the type's value
 * lists, clamped to maxGain/maxExposureTime; other types use raw values. Version counters drop
 * stale async replies, so only the newest set request can roll a value back on failure.
 */
package com.talranex.common.camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.SystemClock
import android.text.InputType
import com.hezb.hplayer.util.Log
import com.talranex.app.ETGlobal
import com.talranex.app.KoPaApplication
import com.talranex.common.image.NativeImageLoader
import com.talranex.common.tools.ThreadManager
import com.talranex.common.tools.Tools
import com.talranex.model.CHCameraParam
import com.talranex.model.HttpProtocol
import com.talranex.model.data.LeftSetting
import com.talranex.model.data.RightDip
import com.talranex.presenter.UcamPresenter
import com.rendaren.ipc.R
import com.lzy.okgo.OkGo
import com.lzy.okgo.callback.AbsCallback
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response

/**
 * Kotlin runs the two init blocks and the property initializers in declaration order. The first
 * init block only logs, and cameraType, saveData, maxGain and maxExposureTime get their first
 * values in the second init block further down.
 */
class CHCamera constructor(ip: String?,
                           handler: Handler?,
                           cameraType: CameraType)
    : MJCamera(ip, handler) {
    init {
        Log.i("TAG_CHCAMERA", "init")
    }

    /**
     * Called when the camera type changes. It rebuilds every type-dependent limit and mapping, so
     * gain and exposure indices stay inside the new type's lists. Example: gain 40 on a raw 0..255
     * type becomes 9 after switching to an RK3588 type whose gainList has 10 entries, because
     * maxGain is reset first and clampGainIndex then coerces 40 into 0..9.
     */
    fun updateCameraType(type: CameraType) {
        // Bumping the counter makes any AR2020 max-gain reply still in flight from getGain fail
        // its version check and be ignored.
        gainQueryVersion++
        ar2020Gain17 = false
        workMode = -1
        this.cameraType = type
        // Saved parameters for the new type are looked up by cameraType.qrCode and replace the
        // previous type's saveData entirely.
        saveData = CHCameraParam.readFromSharePreference(cameraType.qrCode)
        maxExposureTime = cameraType.maxExposure
        exposure.mMaxValue = maxExposureTime
        // maxGain must be reset before clampGainIndex on the next lines, because the clamp reads
        // maxGain and cameraType.
        maxGain = defaultMaxGain()
        minGain = 0
        gain = clampGainIndex(gain)

        val gainSetting = gainLeftSetting
        gainSetting?.let {
            // RK3588 maps slider positions through gainList truncated to maxGain + 1 entries.
            // NT98530 uses the full list, or the AR2020 table when ar2020Gain17 is set. Any other
            // type gets no mapping, so the slider shows the raw value.
            it.valueMapping = when {
                Tools.isRK3588(cameraType) -> rk3588GainValues()
                cameraType.isNT98530 -> nt98530GainValues()
                else -> null
            }
            it.mMinValue = 0
            it.mMaxValue = maxGain
            it.mCurrentValue = gain
        }

        // Exposure follows the same split: RK3588 uses the truncated list with its range reset,
        // NT98530 uses the full exposureTimeList as floats, and other types have their float
        // mapping cleared with null.
        if (Tools.isRK3588(cameraType)) {
            configureRk3588ExposureSetting(exposure)
        } else {
            exposure.setFloatValueMapping(
                if (cameraType.isNT98530) cameraType.exposureTimeList.toFloatArray() else null
            )
        }
    }

    /**
     * Index-based types return the last valid index of gainList (a 17-entry list gives 16). Every
     * other type works on a raw 0..255 scale.
     */
    private fun defaultMaxGain(): Int {
        return when {
            Tools.isRK3588(cameraType) -> cameraType.gainList.lastIndex
            cameraType.isNT98530 -> cameraType.gainList.lastIndex
            else -> 255
        }
    }

    /**
     * Held weakly so the camera never keeps the delegate alive. Every use goes through get() and
     * is skipped silently once the delegate is gone.
     */
    private var mCamDelegate: WeakReference<HttpCamera.CamDelegate>? = null
    /**
     * Slice mode last read with command 0xB105 or written by setSliceModeToCam.
     */
    var sliceMode = 0
    /**
     * For RK3588/NT98530 this is an index into the gain mapping, kept in 0..maxGain. For other
     * types it is the raw value the camera reports.
     */
    var gain = 0
    var minGain = 0
    var maxGain: Int
    var maxExposureTime: Int
    var cameraType: CameraType
    var saveData: CHCameraParam
    /**
     * -1 means not read yet. getWorkMode_2 or refreshWorkMode fill it in, and updateCameraType
     * resets it.
     */
    var workMode = -1
    /**
     * Rebuilt on every successful getAllStreamResolution reply: cleared first, then filled from
     * the parsed entries.
     */
    var dipList = ArrayList<RightDip>()
    /**
     * Serial number filled in by getSN. While it is empty, shouldShowHDMI stays true.
     */
    var sn = ""
    /**
     * Set only by getGain when an AR2020 camera reports max gain index 16. It makes
     * nt98530GainValues use the NT98530ParameterTables.ar2020Gain17 table instead of gainList.
     */
    private var ar2020Gain17 = false
    /**
     * Incremented for each AR2020 max-gain query and on IP or type change. The query callback
     * compares the value it captured with this field and discards the reply if they differ. It is
     * volatile because HTTP callbacks read it from other threads.
     */
    @Volatile
    private var gainQueryVersion = 0
    /**
     * Incremented by each setGainToCam call. Only a failure of the newest request restores the
     * previous gain. Example: set 5 (version 1), then set 6 (version 2); a late failure of request
     * 1 sees 1 != 2 and leaves the gain alone.
     */
    @Volatile
    private var gainSetRequestVersion = 0L
    /**
     * The same latest-request-wins guard for setExposureTimeToCam and its rollback on failure.
     */
    @Volatile
    private var exposureSetRequestVersion = 0L
    /**
     * Captured by setExposureTime before the base class changes exposureTime. setExposureTimeToCam
     * consumes it and clears it so it is used as the rollback value only once.
     */
    private var previousExposureTimeForPendingSet: Int? = null

    val hiddenResolution = arrayListOf("1280X720")
    /**
     * Handler() with no arguments binds to the looper of the thread that builds this object.
     * getParams posts its staggered queries here.
     */
    val handler: Handler = Handler()

    // NV12 frame sizes (width * height * 1.5) used to recognize the image dimensions
    internal val IMAGE_SIZE_1200W = (4000 * 3000 * 1.5).toInt()
    /**
     * convertYUV recognizes a frame only when its byte count equals one of these exactly. For
     * example, 3840 * 2160 * 1.5 = 12441600 and 4000 * 3000 * 1.5 = 18000000. A buffer of any
     * other length matches no size.
     */
    internal val IMAGE_SIZE_800W = (3840 * 2160 * 1.5).toInt()
    internal val IMAGE_SIZE_200W = (1920 * 1080 * 1.5).toInt()
    internal val IMAGE_SIZE_2000W = (5184 * 3888 * 1.5).toInt()
    internal val IMAGE_SIZE_1500W = (5184 * 2916 * 1.5).toInt()
    internal val IMAGE_SIZE_432W = (2400 * 1800 * 1.5).toInt()
    internal val IMAGE_SIZE_324W = (2400 * 1350 * 1.5).toInt()
    internal val IMAGE_SIZE_70W = (1152 * 648 * 1.5).toInt()
    internal val IMAGE_SIZE_230W = (1920 * 1200 * 1.5).toInt()
    internal val IMAGE_SIZE_190W = (1600 * 1200 * 1.5).toInt()
    internal val IMAGE_SIZE_600W = (2880 * 2160 * 1.5).toInt()

    /**
     * Replaces any earlier delegate. Only the newest one receives start, download and slice-mode
     * callbacks.
     */
    fun setCamDelegate(delegate: HttpCamera.CamDelegate) {
        mCamDelegate = WeakReference(delegate)
    }

    companion object {
        /**
         * Property names read from propertyinfo_cgi through propertyValue, which matches keys
         * case-insensitively.
         */
        private const val MAX_GAIN = "MaxGain"
        private const val MAX_EXPOSURE_TIME = "MaxExpTimeS"

        /**
         * Sends one GET through the shared MJCamera.client and only logs the body or the error.
         * Nothing is parsed or stored.
         */
        fun getDeviceInfo2() {
            val request = Request.Builder()
                    .url("http://" + System.getProperty("kopa.device.ip", "192.168.30.254") + ":8196/vmsysinfo.cgi")
                    .build()
            MJCamera.client.newCall(request)
                    .enqueue(object : Callback {
                        override fun onFailure(call: Call, e: IOException) {
                            Log.e("getDeviceInfo2", e.toString())
                        }

                        override fun onResponse(call: Call, response: Response) {
                            Log.i("getDeviceInfo2", "${response.body()?.string()}")
                        }
                    })
        }

        internal var maxUseableGain = 800

        /**
         * Separates height from frame rate in a resolution entry. Example: "1920X1080F60" splits
         * on X into "1920" and "1080F60", and "1080F60" splits on F into height 1080 and 60 fps.
         * For display the F is replaced by the two-space resolutionFrameRateShowSplit.
         */
        val resolutionFrameRateSplit = "F"
        val resolutionFrameRateShowSplit = "  "
    }

    /**
     * Gives the properties declared without initializers their starting values. The saved
     * parameters are keyed by searchCode converted with toInt(), which throws
     * NumberFormatException if searchCode is not numeric.
     */
    init {
        this.cameraType = cameraType
        saveData = CHCameraParam.readFromSharePreference(cameraType.searchCode.toInt())
        maxGain = defaultMaxGain()
        maxExposureTime = cameraType.maxExposure
    }

    /**
     * Returns false only when the serial number starts with "xw60", ignoring case. An unread
     * (empty) serial number leaves HDMI shown.
     */
    val shouldShowHDMI: Boolean
            get() {
                if (sn.isNotEmpty()) {
                    val lowerCase = sn.lowercase()
                    if (lowerCase.startsWith("xw60")) {
                        return false
                    }
                }
                return true
            }

    /**
     * On a new address, any pending AR2020 max-gain query is invalidated and the 17-value table is
     * dropped. For AR2020 the gain range goes back to the full gainList until getGain reads the
     * real limit again.
     */
    override fun updateIP(ip: String?) {
        gainQueryVersion++
        ar2020Gain17 = false
        if (cameraType == CameraType.IPC_AR2020_20mp_std) {
            maxGain = cameraType.gainList.lastIndex
            gainLeftSetting?.let {
                it.valueMapping = nt98530GainValues()
                it.mMaxValue = maxGain
                it.mCurrentValue = clampGainIndex(gain)
            }
        }
        super.updateIP(ip)
    }

    /**
     * Applies the current exposure limit to a newly built setting. RK3588 gets an index range over
     * the truncated list, NT98530 gets the full float list, and other types only get mMaxValue.
     */
    override fun newExposure(context: Context?): LeftSetting {
        return super.newExposure(context).apply {
            mMaxValue = maxExposureTime
            if (Tools.isRK3588(cameraType)) {
                configureRk3588ExposureSetting(this)
            } else if (cameraType.isNT98530) {
                setFloatValueMapping(cameraType.exposureTimeList.toFloatArray())
            }
        }
    }

    /**
     * Reads expparam_cgi and applies it through readExpParams. It refreshes the parameter UI only
     * when refresh is true, and runs the runnable last, after that refresh.
     */
    fun getExposureTimeFromCam(runnable: Runnable?, refresh: Boolean) {
        getCGI("expparam_cgi", object : CameraCallback() {
            override fun handleResult(hashMap: HashMap<String, String?>?) {
                readExpParams(hashMap)
                if (refresh) {
                    getVideoParamFinish()
                }
                runnable?.run()
            }
        })
    }

    /**
     * The base-class entry point always refreshes the UI.
     */
    override fun getExposureTimeFromCam(runnable: Runnable?) {
        getExposureTimeFromCam(runnable, true)
    }

    /**
     * Only keys present in the reply change anything. An AutoExp value of exactly "auto" selects
     * auto mode, which enables the brightness slider and disables gain; any other value counts as
     * manual.
     */
    private fun readExpParams(hashMap: HashMap<String, String?>?) {
        hashMap?.get("AutoExp")?.let {
            val b = it == "auto"
            autoExposure = b
            brightnessLeftSetting?.mIsSeekbarEnable = b
            val gainSetting = gainLeftSetting
            gainSetting?.mIsSeekbarEnable = !b
            Log.i("TAG_CHCAMERA", "readExpParams gain:$gainSetting")
        }
        val keyExposureTime = "ExpTimeS"
        hashMap?.get(keyExposureTime)?.let {
            // The reported value is clamped to 0..maxExposureTime for index types before it is
            // stored, so a camera value beyond the list cannot index past the mapping.
            exposureTime = clampExposureTimeIndex(stringToInt(it))
            //根据恒定的曝光时间，自动配置GOP
            setGOPIfNeeded(exposureTime)
        }
    }

    /**
     * Records the value before super.setExposureTime runs, so the set request can restore it if
     * the camera rejects the change.
     */
    override fun setExposureTime(expTime: Int) {
        previousExposureTimeForPendingSet = exposureTime
        super.setExposureTime(expTime)
    }

    /**
     * The rollback value is chosen in this order: the captured pending value, then the exposure
     * setting's mBeforeValue, then the current exposureTime. The pending value is cleared at once,
     * so a later direct call does not reuse a stale one.
     */
    override fun setExposureTimeToCam(expTime: Int) {
        val previousExposureTime = previousExposureTimeForPendingSet
                ?: getExposure()?.mBeforeValue ?: exposureTime
        previousExposureTimeForPendingSet = null
        val requestVersion = ++exposureSetRequestVersion
        val actualExposureTime = clampExposureTimeIndex(expTime)
        // The new value is applied and saved before the request is sent. A failure puts it back
        // through restoreExposureAfterSetFailure.
        exposureTime = actualExposureTime
        if (ETGlobal.mSaveCameraParam) {
            saveData.autoExposure = false
            saveData.exposureTime = actualExposureTime
            saveData.saveToSharePreference()
        }
        val params = linkedMapOf("action" to "set",
                "ExpTimeS" to actualExposureTime.toString())

        // All three outcomes check that this request is still the newest one. A 2xx reply goes to
        // the base CameraCallback handling, and the GOP is adjusted in handleResult. A non-2xx
        // reply closes the body and rolls back, as an I/O failure does.
        setCGI("expparam_cgi", params, object : CameraCallback() {
            override fun handleResult(hashMap: HashMap<String, String?>) {
                if (requestVersion == exposureSetRequestVersion) {
                    setGOPIfNeeded(actualExposureTime)
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                if (requestVersion == exposureSetRequestVersion) {
                    restoreExposureAfterSetFailure(previousExposureTime)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    super.onResponse(call, response)
                } else {
                    response.close()
                    if (requestVersion == exposureSetRequestVersion) {
                        restoreExposureAfterSetFailure(previousExposureTime)
                    }
                }
            }
        })
    }

    /**
     * Undoes an optimistic exposure change in the field, the UI item and the saved copy. It then
     * reports the failure under the setting's name, or "Exposure time" when there is no setting,
     * and refreshes the parameter view.
     */
    private fun restoreExposureAfterSetFailure(previousExposureTime: Int) {
        val restoredExposureTime = clampExposureTimeIndex(previousExposureTime)
        exposureTime = restoredExposureTime
        getExposure()?.mCurrentValue = restoredExposureTime
        if (ETGlobal.mSaveCameraParam) {
            saveData.exposureTime = restoredExposureTime
            saveData.saveToSharePreference()
        }
        notifyCameraParameterSetFailed(getExposure()?.mName ?: "Exposure time")
        getVideoParamFinish()
    }

    /**
     * Only for types with shouldAutoUpdateGOP. It reads KeyInterval1 from videocoding_cgi and
     * writes cameraType.gop(exp) only when it differs, so an unchanged GOP costs one read and no
     * write. A non-numeric KeyInterval1 throws NumberFormatException, which is caught and printed.
     */
    private fun setGOPIfNeeded(exp: Int) {
        if (cameraType.shouldAutoUpdateGOP) {
            val neededGOP = cameraType.gop(exp)
            val keyInterval1 = "KeyInterval1"
            Log.i("TAG_GOP", "exposure: $exp neededGOP:$neededGOP")
            getCGI("videocoding_cgi", object : CameraCallback() {
                override fun handleResult(hashMap: HashMap<String, String?>?) {
                    try {
                        hashMap?.get(keyInterval1)?.let { interval1 ->
                            val it = interval1.toInt()
                            Log.i("TAG_GOP", "KEY_INTERVAL_PARAM_1:$it")
                            if (it != neededGOP) {
                                Log.i("TAG_GOP", "it != neededGOP, will set gop to $neededGOP")
                                setCGI("videocoding_cgi",
                                        hashMapOf(keyInterval1 to "$neededGOP"),
                                        object : CameraCallback() {
                                            override fun handleResult(hashMap: HashMap<String, String?>?) {}
                                        })
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
        }
    }

    /**
     * Reads awbparam_cgi, applies only the keys present, then refreshes the parameter UI.
     */
    override fun getWhiteBalanceFromCam() {
        Log.i("TAG_CHCAMERA", "getWhiteBalanceFromCam request awbparam_cgi")
        getCGI("awbparam_cgi", object : CameraCallback() {
            override fun handleResult(hashMap: HashMap<String, String?>?) {
                Log.i("TAG_CHCAMERA", "getWhiteBalanceFromCam response $hashMap")
                readAWBParams(hashMap)
                getVideoParamFinish()
            }
        })
    }

    private fun readAWBParams(hashMap: HashMap<String, String?>?) {
        // Auto white balance is on only when AutoAwb is exactly "auto"; any other value means
        // manual.
        hashMap?.get("AutoAwb")?.let { autoWhiteBalance = it.contentEquals("auto") }
        hashMap?.get("AwbRedS")?.let { whiteBalanceRed = stringToInt(it) }
        hashMap?.get("AwbBlueS")?.let { whiteBalanceBlue = stringToInt(it) }
        hashMap?.get("AwbGreenS")?.let { whiteBalanceGreen = stringToInt(it) }
        Log.i("TAG_CHCAMERA", "readAWBParams auto:$autoWhiteBalance red:$whiteBalanceRed blue:$whiteBalanceBlue green:$whiteBalanceGreen")
    }

    /**
     * setAcutance, setContract, setSaturation, setChroma and setGammma all store the new value in
     * saveData first (when saving is enabled) and then let the base class send it.
     */
    override fun setAcutance(acutance: Int) {
        if (ETGlobal.mSaveCameraParam) {
            saveData.sharpness = acutance
            saveData.saveToSharePreference()
        }
        super.setAcutance(acutance)
    }

    /**
     * When auto is chosen, the saved manual red and blue gains are cleared, so setSaveParam will
     * not push stale manual values. Green is never stored.
     */
    override fun setAutoWhiteBalance(autoWhiteBalance: Boolean) {
        Log.i("TAG_CHCAMERA", "setAutoWhiteBalance auto:$autoWhiteBalance")
        super.setAutoWhiteBalance(autoWhiteBalance)
        if (ETGlobal.mSaveCameraParam) {
            saveData.autoWhiteBalance = autoWhiteBalance
            if (autoWhiteBalance) {
                saveData.whiteBalanceRed = null
                saveData.whiteBalanceBlue = null
            }
            saveData.saveToSharePreference()
        }
    }

    /**
     * Auto mode drops the saved exposure time and gain; manual mode drops the saved brightness.
     * This matches setSaveParam, which sends brightness only in auto mode and exposure/gain only
     * in manual mode.
     */
    override fun setAutoExposure(autoExposure: Boolean) {
        super.setAutoExposure(autoExposure)
        if (ETGlobal.mSaveCameraParam) {
            saveData.autoExposure = autoExposure
            if (autoExposure) {
                saveData.exposureTime = null
                saveData.gain = null
            } else {
                saveData.brightness = null
            }
            saveData.saveToSharePreference()
        }
    }

    /**
     * Storing a manual red gain also records white balance as manual in saveData. The request
     * carries action=set and the single AwbRedS value. setAwbBlueToCam below does the same for
     * AwbBlueS.
     */
    override fun setAwbRedToCam(value: Int) {
        if (ETGlobal.mSaveCameraParam) {
            saveData.autoWhiteBalance = false
            saveData.whiteBalanceRed = value
            saveData.saveToSharePreference()
        }
        val params = linkedMapOf("action" to "set",
                "AwbRedS" to "$value")
        sendRequest("awbparam_cgi", params)
    }

    override fun setAwbBlueToCam(value: Int) {
        if (ETGlobal.mSaveCameraParam) {
            saveData.autoWhiteBalance = false
            saveData.whiteBalanceBlue = value
            saveData.saveToSharePreference()
        }
        val params = linkedMapOf("action" to "set",
                "AwbBlueS" to "$value")

        sendRequest("awbparam_cgi", params)
    }

    /**
     * Reads videoparameter_cgi into the tone fields, then refreshes the parameter UI.
     */
    override fun getVideoParameter() {
        getCGI("videoparameter_cgi", object : CameraCallback() {
            override fun handleResult(hashMap: HashMap<String, String?>?) {
                readVideoParameter(hashMap)
                getVideoParamFinish()
            }
        })
    }

    /**
     * saveData keeps the slider index, while the camera receives cameraType.realBrightness(index).
     * updateVideoParams and newBrightness convert back with indexBrightness, so the UI always
     * works in index space.
     */
    override fun setBrightness(brightness: Int) {
        if (ETGlobal.mSaveCameraParam) {
            saveData.brightness = brightness
            saveData.saveToSharePreference()
        }
        Log.i("TAG_CHCAMERA", "setBrightness:" + brightness)
        subjectBrightness = cameraType.realBrightness(brightness)
        setVideoParameter("SubjectBrightness", subjectBrightness)
    }

    override fun setContract(contract: Int) {
        if (ETGlobal.mSaveCameraParam) {
            saveData.contrast = contract
            saveData.saveToSharePreference()
        }
        super.setContract(contract)
    }

    override fun setSaturation(saturation: Int) {
        if (ETGlobal.mSaveCameraParam) {
            saveData.saturation = saturation
            saveData.saveToSharePreference()
        }
        super.setSaturation(saturation)
    }

    override fun setChroma(chroma: Int) {

        if (ETGlobal.mSaveCameraParam) {
            saveData.chroma = chroma
            saveData.saveToSharePreference()
        }
        super.setChroma(chroma)
    }

    override fun setGammma(gammma: Int) {
        if (ETGlobal.mSaveCameraParam) {
            saveData.gamma = gammma
            saveData.saveToSharePreference()
        }
        super.setGammma(gammma)
    }

    override fun minParamValue(): Int {
        return 0
    }

    /**
     * A first attempt starts at retry 0 and lets the camera type choose the endpoint.
     */
    override fun download(imagePath: String, imageName: String) {
        download(imagePath, imageName, 0, false)
    }

    /**
     * Makes at most five attempts (retryCount 0 to 4). The call after the fifth failure reaches
     * the else branch and reports failure. RK3588 uses images_cgi, which returns raw NV12 bytes,
     * unless forceBmpCgi is set; every other case uses bmp_cgi.
     */
    internal fun download(imagePath: String, imageName: String, retryCount: Int, forceBmpCgi: Boolean) {
        if (retryCount < 5) {
            Log.i(TAG, "download to $imagePath $imageName for $retryCount times")
            val strFile = imagePath + File.separator + imageName
            val cacheDir = ETGlobal.getCacheDirectory(KoPaApplication.getAppContext(), null)
            val tmpPath = cacheDir + File.separator + imageName
            val params = linkedMapOf<String, String?>()
            params["channel"] = "0"
            val useYuvCgi = Tools.isRK3588(cameraType) && !forceBmpCgi
            val url = cgiFullUrl(if (useYuvCgi) "images_cgi" else "bmp_cgi")
            val urlBmp = attachHttpGetParams(url, addUserAndPwd(params))
            Log.i(TAG, "request url: ${url}")
            // The request is tagged with this camera, so it can be cancelled through OkGo by that
            // tag. The delegate's start() is called on both error and success, before any retry or
            // processing.
            OkGo.get<ByteArray>(urlBmp).tag(this).execute(
                    object : ByteArrayCallback() {
                        override fun onError(response: com.lzy.okgo.model.Response<ByteArray?>?) {
                            super.onError(response)
                            mCamDelegate?.get()?.start()
                            retryLater(imagePath, imageName, retryCount, forceBmpCgi)
                        }

                        override fun onSuccess(response: com.lzy.okgo.model.Response<ByteArray?>?) {
                            mCamDelegate?.get()?.start()
                            try {
                                val it = response?.body()
                                // A missing body counts as a transient failure and is retried, not
                                // reported.
                                if (it == null) {
                                    retryLater(imagePath, imageName, retryCount, forceBmpCgi)
                                    return
                                }
                                val size = it.size
                                Log.i(TAG, "download success size: $size")
                                // For non-RK3588 types, a body under 400000 bytes is treated as
                                // incomplete and fetched again.
                                if (!Tools.isRK3588(cameraType) && (size < 400000)) {
                                    Log.i(TAG, "size < -127")
                                    retryLater(imagePath, imageName, retryCount, forceBmpCgi)
                                } else if (useYuvCgi) {
                                    convertYUV(it, strFile)
                                } else {
                                    // The video area decides the format. 3840 * 2160 = 8294400 is
                                    // above 2560 * 1440 = 3686400, so the bytes are passed on
                                    // as-is as a .jpg under imagePath. At 1920 * 1080 the bytes
                                    // are decoded into a Bitmap and written as .png under the
                                    // cache directory.
                                    val saveJpg = videoResWidth * videoResHeight > 2560 * 1440
                                    val suffix = if (saveJpg) ".jpg" else ".png"
                                    // This strFile shadows the outer one and adds the suffix. The
                                    // outer one, without a suffix, is used only for the NV12 path.
                                    val strFile = (if (saveJpg) imagePath else cacheDir) + File.separator + imageName + suffix
                                    if (saveJpg) {
                                        Log.i(TAG, "save jpg, strFile $strFile")
                                        mCamDelegate?.get()?.run {
                                            // The 500 ms sleep blocks the callback thread before
                                            // the delegate receives the data.
                                            SystemClock.sleep(500)
                                            downloadFinish(it, strFile)
                                        }
                                    } else {
                                        // Undecodable bytes end the download immediately through
                                        // failToDownload; this case is not retried.
                                        val bitmap = BitmapFactory.decodeByteArray(it, 0, it.size)
                                        if (bitmap == null) {
                                            failToDownload()
                                        } else {
                                            val transformed = transformBitmapIfNeeded(bitmap)
                                            Log.i(TAG, "transformed width ${transformed?.width} height ${transformed?.height}, strFile $strFile")
                                            mCamDelegate?.get()?.run {
                                                SystemClock.sleep(500)
                                                downloadFinish(transformed, strFile)
                                            }
                                        }
                                    }
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                                failToDownload()
                            }
                        }
                    }
            )
        } else {
            Log.i(TAG, "will not retry")
            failToDownload()
        }
    }

    /**
     * Schedules the next attempt on mHander one second later, with the count raised by one and the
     * same endpoint choice.
     */
    internal fun retryLater(imagePath: String, imageName: String, retryCount: Int, forceBmpCgi: Boolean) {
        mHander.postDelayed({ download(imagePath, imageName, retryCount + 1, forceBmpCgi) }, 1000)
    }

    /**
     * Runs on the cache thread pool. Width and height come from the fixed arguments when both are
     * non-zero. Otherwise they are found by matching the exact NV12 byte count against the
     * IMAGE_SIZE constants.
     */
    fun convertYUV(src: ByteArray, dest: String, fixedWidth: Int? = null, fixedHeight: Int? = null) {
        ThreadManager.getCache().execute(Runnable {
            val length = src.size
            try {
                val strFile = dest
                var width = fixedWidth ?: 0
                var height = fixedHeight ?: 0
                // If only one fixed dimension is given, both are taken from the length when it
                // matches a known size. Otherwise the remaining zero makes the next check report
                // failure.
                if (width == 0 || height == 0) {
                    if (length == IMAGE_SIZE_1200W) {
                        width = 4000
                        height = 3000
                    } else if (length == IMAGE_SIZE_800W) {
                        width = 3840
                        height = 2160
                    } else if (length == IMAGE_SIZE_200W) {
                        width = 1920
                        height = 1080
                    } else if (length == IMAGE_SIZE_2000W) {
                        width = 5184
                        height = 3888
                    } else if (length == IMAGE_SIZE_1500W) {
                        width = 5184
                        height = 2916
                    } else if (length == IMAGE_SIZE_432W) {
                        width = 2400
                        height = 1800
                    } else if (length == IMAGE_SIZE_324W) {
                        width = 2400
                        height = 1350
                    } else if (length == IMAGE_SIZE_70W) {
                        width = 1152
                        height = 648
                    } else if (length == IMAGE_SIZE_230W) {
                        width = 1920
                        height = 1200
                    } else if (length == IMAGE_SIZE_190W) {
                        width = 1600
                        height = 1200
                    } else if (length == IMAGE_SIZE_600W) {
                        width = 2880
                        height = 2160
                    }
                }
                // A length that matches no known size cannot be converted, so failToDownload
                // signals the failure and the task ends.
                if (width == 0 || height == 0) {
                    failToDownload()
                    return@Runnable
                }
                Log.e(TAG, "file size: $length width:$width height: $height")
                // ARGB_8888 takes 4 bytes per pixel, so a 4000x3000 frame needs about 48000000
                // bytes on top of the 18000000-byte NV12 source.
                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                NativeImageLoader.convertNV12ToARGB(src, bitmap, width, height)
                val tmpBitmap: Bitmap? = bitmap
                Log.e(TAG, "after nv12ToBitmap")
                // The result goes to bitmapCallbackWeakReference rather than mCamDelegate.
                // Example: a 6480000-byte buffer is 2400x1800 NV12, which transformBitmapIfNeeded
                // scales to 4000x3000 before it is delivered.
                val finalBitmap = transformBitmapIfNeeded(tmpBitmap)
                bitmapCallbackWeakReference?.run {
                    get()?.downloadFinish(finalBitmap, strFile)
                }
                Log.e(TAG, "saveBitmap: $strFile")
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
                failToDownload()
            } catch (e: Exception) {
                e.printStackTrace()
                failToDownload()
            }
        })
    }

    /**
     * Writes the raw bytes to a new .yuv file whose name comes from ETGlobal.newFileName(). An
     * IOException from creating or writing the file reaches the caller.
     */
    @Throws(IOException::class)
    fun write(data: ByteArray) {
        /**********写成YUV数据***********/
        val path = "/storage/emulated/0/" + ETGlobal.newFileName() + ".yuv"
        Log.i("yuvOpenGlDemo", "path:$path")
        val f = File(path)
        f.createNewFile()
        val fos = FileOutputStream(f)
        fos.use { it.write(data) }
    }

    /**
     * Upscales only two exact sizes, each keeping its aspect ratio: 2400x1800 becomes 4000x3000
     * (4:3) and 2400x1350 becomes 3840x2160 (16:9). Any other size is returned unchanged, and a
     * null input gives null.
     */
    fun transformBitmapIfNeeded(bitmap: Bitmap?): Bitmap? {
        return bitmap?.run {
            when {
                width == 2400 && height == 1800 -> {
                    ETGlobal.zoomImg(bitmap, 4000, 3000)
                }
                width == 2400 && height == 1350 -> {
                    ETGlobal.zoomImg(bitmap, 3840, 2160)
                }
                else -> bitmap
            }
        }
    }

    /**
     * Reports a final download failure by sending message code 15 through mHander. No further
     * retry follows.
     */
    private fun failToDownload() {
        val obtainMessage = mHander.obtainMessage()
        obtainMessage.what = 15
        mHander.sendMessage(obtainMessage)
    }

    /**
     * Sends action=set with enable "1" or "0".
     */
    override fun enableSubStream(isEnable: Boolean) {
        val params = linkedMapOf(
                "action" to "set",
                "enable" to if (isEnable) "1" else "0"
        )

        sendRequest("substream_cgi", params)
    }

    override fun getEnableSubStream() {

    }

    /**
     * A null resolution is ignored. Otherwise the base implementation runs on the IO pool instead
     * of the caller's thread.
     */
    override fun changeResolution(res: String?) {
        if (res != null) {
            ThreadManager.getIO().execute { super.changeResolution(res) }
        }
    }

    /**
     * Parses the mainresolution_cgi reply, a comma-separated list in which entry 0 is the current
     * main resolution. It rebuilds dipList and ETGlobal.mDips from the list, updates the main and
     * maximum sizes, and reports them through mHander.
     */
    override fun getAllStreamResolution() {
        val params = linkedMapOf<String, String?>()
        val request = buildRequest("mainresolution_cgi", params)
        client.newCall(request)
                .enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        Log.e(TAG, e.toString())
                    }

                    @Throws(IOException::class)
                    override fun onResponse(call: Call, response: Response) {
                        try {
                            if (response.isSuccessful) {
                                response.body()!!.let {
                                    // An empty body returns at once, without clearing the lists or
                                    // calling getVideoResFinish.
                                    val str = it.string()
                                    if (str.length > 0) {
                                        Log.i(TAG, "request: ${request.url()} \nresponse: $str")
                                        ETGlobal.mDips.clear()
                                        dipList.clear()
                                        val resList = str.split(",")
                                        for (index in resList.indices) {
                                            val resolution = resList[index].trim()
                                            // Kotlin's split with string delimiters matches them
                                            // literally, not as regex. The last delimiter is
                                            // therefore the two-character text backslash-star.
                                            // Only entries that split into exactly two parts are
                                            // used.
                                            val widthAndHeightAndFrame = resolution.split("×", "X", "x", "\\*")
                                            Log.i(TAG, "resolution:$resolution list:${widthAndHeightAndFrame.size}")
                                            if (widthAndHeightAndFrame.size == 2) {
                                                try {
                                                    val width = widthAndHeightAndFrame[0].toInt()
                                                    // The height part may carry a frame rate after F.
                                                    // Only the text before F is parsed as the height.
                                                    val height = (if (widthAndHeightAndFrame[1].contains(resolutionFrameRateSplit)) {
                                                        widthAndHeightAndFrame[1].trim().split(resolutionFrameRateSplit)[0]
                                                    } else {
                                                        widthAndHeightAndFrame[1].trim()
                                                    }).toInt()
                                                    // Entry 0 sets the main resolution. If the type adds
                                                    // frame rates and the entry has an F suffix, its
                                                    // rate is pushed to the camera type with updateFPS.
                                                    if (index == 0) {
                                                        Log.i(TAG, "cameraType.shouldAddResolutionAndFrameRate:${cameraType.shouldAddResolutionAndFrameRate} " +
                                                                "list[1].contains(resolutionFrameRateSplit):${widthAndHeightAndFrame[1].contains(resolutionFrameRateSplit)} " +
                                                                "list[1].trim().split(resolutionFrameRateSplit).last().toInt():" + widthAndHeightAndFrame[1].trim().split(resolutionFrameRateSplit).last().toInt())
                                                        mainResolutionWidth = width
                                                        mainResolutionHeight = height
                                                        if (cameraType.shouldAddResolutionAndFrameRate && widthAndHeightAndFrame[1].contains(resolutionFrameRateSplit)) {
                                                            cameraType.updateFPS(widthAndHeightAndFrame[1].trim().split(resolutionFrameRateSplit).last().toInt())
                                                        }
                                                    } else {
                                                        // Entries larger than 1920x1080 in both dimensions
                                                        // are always listed, with a fixed rate: 6 for width
                                                        // 5184 and 30 otherwise. Smaller entries are listed
                                                        // only for types with
                                                        // shouldAddResolutionAndFrameRate.
                                                        if (width > 1920 && height > 1080) {
                                                            val frameRage = when (width) {
                                                                5184 -> {
                                                                    6
                                                                }
                                                                else -> {
                                                                    30
                                                                }
                                                            }
                                                            dipList.add(RightDip(resolution,
                                                                    resolution.contentEquals(resList[0]),
                                                                    true,
                                                                    width,
                                                                    height,
                                                                    frameRage,
                                                                    index))
                                                        } else {
                                                            if (cameraType.shouldAddResolutionAndFrameRate) {
                                                                var fps = 30
                                                                // The rate defaults to 30 when there is no F suffix.
                                                                // Example: "1280X720F60" gives fps 60 and the label
                                                                // "1280X720  60".
                                                                if (widthAndHeightAndFrame[1].contains(resolutionFrameRateSplit)) {
                                                                    fps = widthAndHeightAndFrame[1].trim().split(resolutionFrameRateSplit).last().toInt()
                                                                }
                                                                val newResolution = resolution.replace(resolutionFrameRateSplit, resolutionFrameRateShowSplit)
                                                                Log.i(newResolution, "newResolution: $newResolution resList[0]:${resList[0]} ${resolution.contentEquals(resList[0])}")
                                                                dipList.add(RightDip(newResolution,
                                                                        resolution.contentEquals(resList[0]),
                                                                        true,
                                                                        width,
                                                                        height,
                                                                        fps,
                                                                        index))
                                                            }
                                                        }
                                                    }
                                                    // The maximum is tracked over every parsed entry,
                                                    // including entry 0, whether or not the entry was
                                                    // added to dipList.
                                                    if (width > maxResolutionWidth) {
                                                        maxResolutionWidth = width
                                                    }
                                                    if (height > maxResolutionHeight) {
                                                        maxResolutionHeight = height
                                                    }
                                                } catch (e: Exception) {
                                                    e.printStackTrace()
                                                }
                                            }
                                        }
                                        // Frame-rate types list dipList sorted by f, leaving out
                                        // entries whose f is 120 unless
                                        // UcamPresenter.showFullResolution is set.
                                        if (cameraType.shouldAddResolutionAndFrameRate) {
                                            if (dipList.size > 1) {
                                                dipList.sortBy { it.f }
                                            }
                                            ETGlobal.mDips.addAll(dipList.filter {
                                                !(!UcamPresenter.showFullResolution && it.f == 120)
                                            })
                                        } else {
                                            // Other types list the parsed entries only in
                                            // full-resolution mode. Otherwise the user sees fixed
                                            // aspect presets whose sizes depend on the type.
                                            if (UcamPresenter.showFullResolution) {
                                                ETGlobal.mDips.addAll(dipList)
                                            } else {
                                                // Defaults: 4:3 uses the type's
                                                // resolutionWidthFor43/HeightFor43 and 16:9 uses
                                                // 3840x2160. AR2020 raises 16:9 to 5120x2880 and
                                                // IMX283 to 5440x3072. Other non-RK3588 types whose
                                                // main area is at most 12000000 pixels (4000x3000
                                                // qualifies, 5184x3888 does not) use 3840x2160, or
                                                // 1920x1080 when ETGlobal.use1080P60HZ is set.
                                                var width = cameraType.resolutionWidthFor43
                                                var height = cameraType.resolutionHeightFor43
                                                var width0 = 3840
                                                var height0 = 2160
                                                var width1 = 3840
                                                var height1 = 2160
                                                if (cameraType == CameraType.IPC_AR2020_20mp_std) {
                                                    width = cameraType.resolutionWidthFor43
                                                    height = cameraType.resolutionHeightFor43

                                                    width1 = 5120
                                                    height1 = 2880

                                                    width0 = width1
                                                    height0 = height1
                                                } else if (cameraType == CameraType.IPC_IMX283_20mp_std) {
                                                    width = cameraType.resolutionWidthFor43
                                                    height = cameraType.resolutionHeightFor43

                                                    width1 = 5440
                                                    height1 = 3072

                                                    width0 = width1
                                                    height0 = height1
                                                } else if (!Tools.isRK3588(cameraType) &&
                                                        mainResolutionWidth * mainResolutionHeight <= 12000000) {
                                                    width = cameraType.resolutionWidthFor43
                                                    height = cameraType.resolutionHeightFor43

                                                    if (!ETGlobal.use1080P60HZ) {
                                                        width0 = 3840
                                                        height0 = 2160

                                                        width1 = width0
                                                        height1 = height0
                                                    } else {
                                                        width0 = 1920
                                                        height0 = 1080

                                                        width1 = width0
                                                        height1 = height0
                                                    }
                                                }
                                                // Only IMX283 gets a 3:2 preset of 5472x3648. It is
                                                // marked selected when the main resolution is
                                                // exactly that size.
                                                if (cameraType == CameraType.IPC_IMX283_20mp_std) {
                                                    // 3:2
                                                    ETGlobal.mDips.add(RightDip("3:2", mainResolutionWidth == 5472 && mainResolutionHeight == 3648,
                                                            true,
                                                            5472,
                                                            3648,
                                                            30,
                                                            0))
                                                }
                                                // 4:3
                                                ETGlobal.mDips.add(RightDip("4:3", mainResolutionWidth / 4 == mainResolutionHeight / 3,
                                                        true,
                                                        width,
                                                        height,
                                                        30,
                                                        0))

                                                // 16:9
                                                ETGlobal.mDips.add(RightDip("16:9",
                                                        if (cameraType == CameraType.IPC_IMX283_20mp_std) {
                                                            // The 4:3 and 16:9 selected flags compare ratios
                                                            // with integer division: 3840/16 = 240 and 2160/9 =
                                                            // 240 count as 16:9, while 1920/4 = 480 and 1080/3 =
                                                            // 360 do not count as 4:3. IMX283 instead needs the
                                                            // exact 16:9 preset size. The 16:9 preset gets 60
                                                            // fps only with use1080P60HZ on a non-RK3588 type.
                                                            mainResolutionWidth == width0 && mainResolutionHeight == height0
                                                        } else
                                                            mainResolutionWidth / 16 == mainResolutionHeight / 9,
                                                        true,
                                                        width0,
                                                        height0,
                                                        if (ETGlobal.use1080P60HZ && !Tools.isRK3588(cameraType)) 60 else 30,
                                                        0))
                                            }
                                        }

                                        Log.i(TAG, String.format("mainResolutionWidth:%d, mainResolutionHeight:%d, maxResolutionWidth%d, maxResolutionHeight:%d",
                                                mainResolutionWidth,
                                                mainResolutionHeight,
                                                maxResolutionWidth,
                                                maxResolutionHeight
                                        ))
                                        // Sent only when a positive main size was parsed. The
                                        // message carries the main width and height in arg1/arg2,
                                        // the maximum size in its data bundle, and the main aspect
                                        // ratio as a Float in obj.
                                        if (mainResolutionWidth > 0 && mainResolutionHeight > 0) {
                                            val obtainMessage = mHander.obtainMessage()
                                            obtainMessage.what = 544432
                                            obtainMessage.arg1 = mainResolutionWidth
                                            obtainMessage.arg2 = mainResolutionHeight
                                            obtainMessage.data.putInt("com.talranex.max.resolution.width", maxResolutionWidth)
                                            obtainMessage.data.putInt("com.talranex.max.resolution.height", maxResolutionHeight)
                                            obtainMessage.obj = (mainResolutionWidth.toFloat() / mainResolutionHeight.toFloat())
                                            mHander.sendMessage(obtainMessage)
                                        }
                                        // Called on every non-empty successful reply, even when no
                                        // main size could be parsed.
                                        getVideoResFinish()
                                    } else {
                                        return
                                    }
                                }
                            } else {
                                Log.e(TAG, response.toString() + "")
                                response.close()
                            }
                        } catch (e: Exception) {
                            // An IOException is rethrown so OkHttp handles it. Any other exception
                            // is printed, and the rest of the reply is dropped.
                            if (e is IOException) {
                                throw e
                            }
                            e.printStackTrace()
                        }
                    }
                })
    }

    /**
     * After the base queries, schedules gain, work mode and slice mode on handler at 50, 200 and
     * 450 ms. Only the sending is staggered; replies may arrive in any order.
     */
    override fun getParams() {
        super.getParams()

        Log.i("showSliceMode", "in getParams")
        handler.postDelayed(Runnable {
            getGain()
        }, 50)

        handler.postDelayed(Runnable {
            getWorkMode_2()
        }, 200)
        handler.postDelayed(Runnable {
            Log.i("showSliceMode", "before getSliceMode")
            getSliceMode_2()
        }, 450)
    }

    /**
     * The MaxGain/MaxExpTimeS limits are applied only on RK3588, found by case-insensitive key.
     * Each other maximum is applied only when its value parses as an integer, and the UI is
     * refreshed at the end.
     */
    override fun getCameraPropertyMax() {
        getCGI("propertyinfo_cgi", object : CameraCallback() {
            override fun handleResult(hashMap: HashMap<String, String?>?) {
                if (Tools.isRK3588(cameraType)) {
                    propertyValue(hashMap, MAX_GAIN)?.let { updateRk3588GainLimit(it) }
                    propertyValue(hashMap, MAX_EXPOSURE_TIME)?.let { updateRk3588ExposureLimit(it) }
                }
                hashMap?.get("MaxAwbRedS")?.toIntOrNull()?.let { maxWhiteBalanceRed = it }
                hashMap?.get("MinAwbRedS")?.toIntOrNull()?.let { minWhiteBalanceRed = it }
                hashMap?.get("MaxAwbBlueS")?.toIntOrNull()?.let { maxWhiteBalanceBlue = it }
                hashMap?.get("MinAwbBlueS")?.toIntOrNull()?.let { minWhiteBalanceBlue = it }
                hashMap?.get("MaxBrightness")?.toIntOrNull()?.let { }
                hashMap?.get("MaxContrast")?.toIntOrNull()?.let { constract?.mMaxValue = it }
                hashMap?.get("MaxSaturation")?.toIntOrNull()?.let { saturationLeftSetting?.mMaxValue = it }
                hashMap?.get("MaxChroma")?.toIntOrNull()?.let { chromaLeftSetting?.mMaxValue = it }
                hashMap?.get("MaxAcutance")?.toIntOrNull()?.let { acutanceLeftSetting?.mMaxValue = it }
                hashMap?.get("MaxGamma")?.toIntOrNull()?.let { gamma?.mMaxValue = it }
                hashMap?.get("MaxSubjectBrightness")?.toIntOrNull()?.let { brightnessLeftSetting?.mMaxValue = it }
                getVideoParamFinish()
            }
        })
    }

    /**
     * Writes the mode with command 0xB402. success runs when the reply reaches handlePanAndTilt,
     * failure only on an I/O failure.
     */
    fun setWorkMode(mode: Int, success: Runnable, failure: Runnable) {
        setPanAndTilt(0xB402, mode, null, object : IrisCallback() {
            override fun handlePanAndTilt(pan: Int, tilt: Int) {
                success.run()
            }

            override fun onFailure(call: Call, e: IOException) {
                failure.run()
            }
        })
    }

    /**
     * done runs exactly once: after a parsed reply, an I/O failure, or a non-2xx status. workMode
     * is kept when Pan is missing or not an integer. Because handleResult is overridden here,
     * IrisCallback's pan/tilt parsing is bypassed.
     */
    fun refreshWorkMode(done: Runnable) {
        getPanAndTilt(0xB102, object : IrisCallback() {
            override fun handleResult(values: HashMap<String, String?>) {
                values["Pan"]?.toIntOrNull()?.let { workMode = it }
                done.run()
            }

            override fun onFailure(call: Call, e: IOException) {
                done.run()
            }

            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    super.onResponse(call, response)
                } else {
                    response.close()
                    done.run()
                }
            }
        })
    }

    /**
     * Unlike refreshWorkMode, this goes through IrisCallback, so a reply without Pan sets workMode
     * to -1.
     */
    private fun getWorkMode_2() {
        getPanAndTilt(0xB102, object : IrisCallback() {
            override fun handlePanAndTilt(pan: Int, tilt: Int) {
                workMode = pan
                Log.i("TAG_CHCAMERA", "getWorkMode: $workMode")
                getVideoParamFinish()
            }
        })
    }

    /**
     * Slice mode is shown only when its value is in HttpProtocol.SLICE_MODE_SHOWN_LIST and the
     * type allows it. The delegate then gets getSliceModeDone. A failed request is only logged, so
     * the delegate is not notified.
     */
    private fun getSliceMode_2() {
        Log.i("showSliceMode", "in getSliceMode")
        getPanAndTilt(0xB105, object : IrisCallback() {
            override fun handlePanAndTilt(pan: Int, tilt: Int) {
                Log.i("showSliceMode", "in handlePanAndTilt")
                sliceMode = pan
                mCamDelegate?.get()?.run {
                    showSliceMode(HttpProtocol.SLICE_MODE_SHOWN_LIST.contains(sliceMode) && cameraType.shouldShowSliceModel)
                }
                mCamDelegate?.get()?.run {
                    getSliceModeDone()
                }
                getVideoParamFinish()
            }

            override fun onFailure(call: Call, e: IOException) {
                Log.e("showSliceMode", e.toString())
            }
        })
    }

    /**
     * All saved parameters are cleared before the new mode is written. The local sliceMode changes
     * immediately, whatever the camera replies.
     */
    fun setSliceModeToCam(mode: Int) {
        saveData.clear()
        sliceMode = mode
        setPanAndTilt(0xB405, mode, null, object : IrisCallback() {
            override fun handlePanAndTilt(pan: Int, tilt: Int) {
                getVideoParamFinish()
            }
        })
    }

    /**
     * Same optimistic pattern as exposure. The clamped index is saved and applied, then sent with
     * command 0xB403. Only the newest request's failure or non-2xx reply restores the gain held
     * before this call.
     */
    override fun setGainToCam(mCurrentValue: Int) {
        val previousGain = gain
        val requestVersion = ++gainSetRequestVersion
        val gainIndex = clampGainIndex(mCurrentValue)
        if (ETGlobal.mSaveCameraParam) {
            saveData.gain = gainIndex
            saveData.saveToSharePreference()
        }
        gain = gainIndex
        setPanAndTilt(0xB403, gainIndex, null, object : IrisCallback() {
            override fun onFailure(call: Call, e: IOException) {
                if (requestVersion == gainSetRequestVersion) {
                    restoreGainAfterSetFailure(previousGain)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    super.onResponse(call, response)
                } else {
                    response.close()
                    if (requestVersion == gainSetRequestVersion) {
                        restoreGainAfterSetFailure(previousGain)
                    }
                }
            }
        })
    }

    /**
     * Puts back the clamped previous gain in the field, the UI item and the saved copy. It reports
     * the failure under the setting's name, or "Gain", and refreshes the parameter view.
     */
    private fun restoreGainAfterSetFailure(previousGain: Int) {
        gain = clampGainIndex(previousGain)
        gainLeftSetting?.mCurrentValue = gain
        if (ETGlobal.mSaveCameraParam) {
            saveData.gain = gain
            saveData.saveToSharePreference()
        }
        notifyCameraParameterSetFailed(gainLeftSetting?.mName ?: "Gain")
        getVideoParamFinish()
    }

    /**
     * The order of the calls fixes the order of the items in ETGlobal.items. The power-line item
     * is left out for RK3588, so the PowerFrequency lookup in updateVideoParams finds nothing
     * there and the ?. skips it.
     */
    override fun addVideoParams(context: Context) {
        val items = ETGlobal.items
        items.add(newBrightness(context))
        items.add(newExposure(context))
        items.add(newGain(context))
        items.add(newAutoWhiteBalance(context))
        items.add(newWhiteBalanceRed(context))
        items.add(newWhiteBalanceGreen(context))
        items.add(newWhiteBalanceBlue(context))
        items.add(newConstract(context))
        items.add(newSaturation(context))
        items.add(newChroma(context))
        items.add(newAcutance(context))
        items.add(newGamma(context))
        items.add(newStrongLight(context))
        items.add(newBlack(context))
        items.add(newAntiFog(context))
        if (!Tools.isRK3588(cameraType)) {
            items.add(newPowerLine(context))
        }
    }

    /**
     * Copies the current field values into the settings. Exposure is shown in ms with decimal
     * number input, brightness is converted back to index space, and gain is clamped. The
     * colour-related items are visible only when cameraType.showColorSettings is true.
     */
    override fun updateVideoParams(mContext: Context?) {
        exposure?.let {
            it.mCurrentValue = exposureTime
            it.mIsChecked = isAutoExposure
            it.unit = "ms"
            it.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        }
        getAutoWhiteBalance()?.mIsChecked = isAutoWhiteBalance
        whiteBalanceRedLeftSetting?.run {
            mMinValue = minWhiteBalanceRed
            mMaxValue = maxWhiteBalanceRed
            mCurrentValue = whiteBalanceRed
        }
        whiteBalanceGreenLeftSetting?.run {
            mCurrentValue = whiteBalanceGreen
        }
        whiteBalanceBlueLeftSetting?.run {
            mCurrentValue = whiteBalanceBlue
            mMinValue = minWhiteBalanceBlue
            mMaxValue = maxWhiteBalanceBlue
        }
        brightnessLeftSetting?.mCurrentValue = cameraType.indexBrightness(subjectBrightness)
        constract?.mCurrentValue = contract
        saturationLeftSetting?.mCurrentValue = saturation
        acutanceLeftSetting?.mCurrentValue = acutance
        gamma?.mCurrentValue = gammma
        chromaLeftSetting?.mCurrentValue = chroma
        gainLeftSetting?.mCurrentValue = clampGainIndex(gain)
        getLeftSettingByKey("PowerFrequency")?.mCurrentValue = powerLine

        getAutoWhiteBalance()?.mIsShow = cameraType.showColorSettings

        whiteBalanceRedLeftSetting?.mIsShow = cameraType.showColorSettings
        whiteBalanceBlueLeftSetting?.mIsShow = cameraType.showColorSettings
        saturationLeftSetting?.mIsShow = cameraType.showColorSettings
        chromaLeftSetting?.mIsShow = cameraType.showColorSettings
    }

    /**
     * The slider runs from 0 to cameraType.maxSubjectBrightness in index space, starting at the
     * index for the current subjectBrightness.
     */
    override fun newBrightness(context: Context): LeftSetting {
        return LeftSetting("1019", context.resources.getString(R.string.str_setting_subject_brightness), "SubjectBrightness",
                0, cameraType.maxSubjectBrightness, cameraType.indexBrightness(subjectBrightness), 0, 1, true, false,
                1)
    }

    override fun getBrightnessLeftSetting(): LeftSetting? {
        return getLeftSettingByKey("SubjectBrightness")
    }

    /**
     * Looked up by the key "Gain" on every access, so it is null whenever no setting with that key
     * is found.
     */
    val gainLeftSetting: LeftSetting?
        get() = getLeftSettingByKey("Gain")

    /**
     * Non-index types get a raw minGain..maxGain slider with no mapping. RK3588 and NT98530 get a
     * 0..lastIndex slider over the mapped values. In both cases the slider is enabled only while
     * exposure is manual.
     */
    fun newGain(context: Context): LeftSetting {
        if (!Tools.isRK3588(cameraType) && !cameraType.isNT98530) {
            return LeftSetting("1018",
                    context.resources.getString(R.string.str_setting_gain),
                    "Gain",
                    minGain,
                    maxGain,
                    gain,
                    0,
                    1,
                    true,
                    false,
                    1)
                    .apply { mIsSeekbarEnable = !isAutoExposure }
        }
        val mappedGain = if (cameraType.isNT98530) {
            nt98530GainValues()
        } else {
            rk3588GainValues()
        }
        return LeftSetting("1018",
                context.resources.getString(R.string.str_setting_gain),
                "Gain",
                0,
                mappedGain.lastIndex,
                clampGainIndex(gain),
                0,
                1,
                true,
                false,
                1)
                .apply {
                    valueMapping = mappedGain
                    mIsSeekbarEnable = !isAutoExposure
                }
    }

    /**
     * Returns the first entry whose key matches ignoring case, as an Int. It returns null when the
     * map is null, the key is absent, or the value is not an integer.
     */
    private fun propertyValue(hashMap: HashMap<String, String?>?, propertyName: String): Int? {
        return hashMap?.entries?.firstOrNull { it.key.equals(propertyName, true) }?.value?.toIntOrNull()
    }

    private fun configureRk3588ExposureSetting(exposureSetting: LeftSetting) {
        // take keeps the first maxExposureTime + 1 entries. Example: a 20-entry list with
        // maxExposureTime 9 gives 10 values and a 0..9 slider. A larger limit just keeps the whole
        // list.
        val exposureTimes = cameraType.exposureTimeList.take(maxExposureTime + 1).toFloatArray()
        exposureSetting.setFloatValueMapping(exposureTimes)
        exposureSetting.mMinValue = 0
        exposureSetting.mMaxValue = exposureTimes.lastIndex
        exposureSetting.mCurrentValue = clampExposureTimeIndex(exposureTime)
    }

    private fun updateRk3588ExposureLimit(cameraMaxExposureTime: Int) {
        // The camera's reported limit is coerced into the list's index range; a report of 50
        // against a 20-entry list becomes 19. The setting is rebuilt with the new limit before the
        // field is clamped.
        maxExposureTime = cameraMaxExposureTime.coerceIn(0, cameraType.exposureTimeList.lastIndex)
        exposure?.let { configureRk3588ExposureSetting(it) }
        exposureTime = clampExposureTimeIndex(exposureTime)
    }

    /**
     * Clamps only for index-based types. coerceIn throws when maxExposureTime is below 0, so the
     * limit must stay non-negative.
     */
    private fun clampExposureTimeIndex(exposureTimeIndex: Int): Int {
        return if (Tools.isRK3588(cameraType) || cameraType.isNT98530) {
            exposureTimeIndex.coerceIn(0, maxExposureTime)
        } else {
            exposureTimeIndex
        }
    }

    private fun updateRk3588GainLimit(cameraMaxGain: Int) {
        // Coerced like the exposure limit. The current gain is then clamped and the slider is
        // rebuilt from the shortened value list.
        maxGain = cameraMaxGain.coerceIn(0, cameraType.gainList.lastIndex)
        gain = clampGainIndex(gain)
        val mappedGain = rk3588GainValues()
        gainLeftSetting?.let {
            it.valueMapping = mappedGain
            it.mMinValue = 0
            it.mMaxValue = mappedGain.lastIndex
            it.mCurrentValue = gain
        }
    }

    private fun rk3588GainValues(): IntArray {
        // Takes the first maxGain + 1 entries. copyOfRange throws if that exceeds the list size,
        // so maxGain must stay at or below gainList.lastIndex, as defaultMaxGain and
        // updateRk3588GainLimit ensure.
        return cameraType.gainList.copyOfRange(0, maxGain + 1).toIntArray()
    }

    private fun nt98530GainValues(): IntArray {
        // The AR2020 17-value table is used only while ar2020Gain17 is set. Otherwise the type's
        // full gainList is used.
        return if (cameraType == CameraType.IPC_AR2020_20mp_std && ar2020Gain17) {
            NT98530ParameterTables.ar2020Gain17.toIntArray()
        } else {
            cameraType.gainList.toIntArray()
        }
    }

    /**
     * Clamps only for index-based types. Raw gains on other types pass through unchanged.
     */
    private fun clampGainIndex(gainIndex: Int): Int {
        return if (Tools.isRK3588(cameraType) || cameraType.isNT98530) {
            gainIndex.coerceIn(0, maxGain)
        } else {
            gainIndex
        }
    }

    /**
     * Always reads the current gain first. For AR2020 it also asks for the maximum index and
     * accepts only 15 or 16; 16 selects the 17-value table. Replies that are stale, or arrive
     * after a type change, are dropped. Otherwise the limits and slider are updated and the gain
     * is read again, so it is clamped against the new maximum.
     */
    private fun getGain(runnable: Runnable? = null) {
        getCurGain(runnable)
        if (cameraType == CameraType.IPC_AR2020_20mp_std) {
            val queryVersion = ++gainQueryVersion
            getPanAndTilt(0xB303, object : IrisCallback() {
                override fun handlePanAndTilt(pan: Int, tilt: Int) {
                    if (queryVersion != gainQueryVersion || cameraType != CameraType.IPC_AR2020_20mp_std) {
                        return
                    }
                    if (pan != 15 && pan != 16) {
                        Log.w("TAG_CHCAMERA", "Unknown AR2020 max gain index: $pan")
                        return
                    }
                    ar2020Gain17 = pan == 16
                    maxGain = pan
                    gain = clampGainIndex(gain)
                    gainLeftSetting?.let {
                        it.valueMapping = nt98530GainValues()
                        it.mMinValue = 0
                        it.mMaxValue = maxGain
                        it.mCurrentValue = gain
                    }
                    getCurGain(null)
                }
            })
        } else if (!Tools.isRK3588(cameraType) && !cameraType.isNT98530) {
            // Other non-index types read their raw maximum (0xB303) and minimum (0xB203) gain from
            // the camera. RK3588 and NT98530 types other than AR2020 take their limits from the
            // type's lists and propertyinfo_cgi instead.
            getPanAndTilt(0xB303, object : IrisCallback() {
                override fun handlePanAndTilt(pan: Int, tilt: Int) {
                    maxGain = pan
                    gainLeftSetting?.mMaxValue = pan
                }
            })

            getPanAndTilt(0xB203, object : IrisCallback() {
                override fun handlePanAndTilt(pan: Int, tilt: Int) {
                    minGain = pan
                    gainLeftSetting?.mMinValue = pan
                }
            })
        }
    }

    fun getHDMIResolution(callback: IrisCallback) {
        getPanAndTilt(0xB101, callback)
    }

    fun setHDMIResolution(res: Int, callback: IrisCallback) {
        setPanAndTilt(0xB401, res, null, callback)
    }

    /**
     * Reads the gain with command 0xB103. A reply without Pan gives -1, which clamping turns into
     * 0 for index types and leaves at -1 for the others.
     */
    internal fun getCurGain(runnable: Runnable?, refresh: Boolean = true) {
        getPanAndTilt(0xB103, object : IrisCallback() {
            override fun handlePanAndTilt(pan: Int, tilt: Int) {
                gain = clampGainIndex(pan)
                gainLeftSetting?.mCurrentValue = gain
                if (refresh) {
                    getVideoParamFinish()
                }
                runnable?.run()
            }
        })
    }

    /// panAndTilt start
    fun getPanAndTilt(iris: Int, callback: IrisCallback) {
        // The command is sent in decimal, because string templates print an Int in base 10; 0xB102
        // goes out as Iris=45314.
        val params = HashMap<String, String?>()
        params["Iris"] = "${iris}"

        getCGI("iris_cgi", params, callback)
    }

    /**
     * Builds an iris_cgi write. Pan is included only when it is non-null.
     */
    fun setPanAndTilt(iris: Int, pan: Int?=null, tilt: Int?=null, callback: IrisCallback) {
        val params = HashMap<String, String?>()
        params["Iris"] = "${iris}"
        pan?.let {
            params["Pan"] = it.toString()
        }
        tilt?.let {
            params["Tilt"] = pan.toString()
            params["Tile"] = it.toString()
        }

        setCGI("iris_cgi", params, callback)
    }
    /// panAndTilt end

    override fun getExposureAfterSetAuto(auto: Boolean) {
        // Switching to auto on a type that adjusts its GOP waits one second on a pool thread, then
        // re-reads the exposure and gain the camera chose. Switching to manual pushes the current
        // exposure time and gain in one request. The brightness slider is enabled only in auto
        // mode.
        if (auto) {
            if (cameraType.shouldAutoUpdateGOP) {
                Log.i("TAG_GOP", "getExposureAfterSetAuto shouldAutoUpdateGOP")
                ThreadManager.getCache().execute(Runnable {
                    Thread.sleep(1000)
                    getExposureTimeFromCam()
                    getCurGain(null, true)
                })
            }
        } else {
            ThreadManager.getCache().execute(Runnable {
                setExpsureTimeAndGain(exposureTime, gain)
            })
        }
        gainLeftSetting?.mIsSeekbarEnable = !auto
        brightnessLeftSetting?.mIsSeekbarEnable = auto
    }

    /**
     * Sends exposure, gain and AutoExp=manual in one allvideoparam_cgi request. The GOP check
     * starts right away, without waiting for that reply.
     */
    internal fun setExpsureTimeAndGain(exp: Int, gain: Int) {
        setCGI("allvideoparam_cgi",
                hashMapOf("ExpTimeS" to exp.toString(), "Gain" to gain.toString(), "AutoExp" to "manual"),
                object : CameraCallback() {
                    override fun handleResult(hashMap: HashMap<String, String?>?) {}
                })
        setGOPIfNeeded(exp)
    }

    /**
     * RK3588 triggers the reset with a set request; other types use a get on the same endpoint.
     * The reply is read by all three parsers, so it must carry the reset values. Saved data then
     * follows the same per-mode rules as setAutoExposure and setAutoWhiteBalance.
     */
    override fun resetParamDefault() {
        var cameraCallback = object : CameraCallback() {
            override fun handleResult(hashMap: HashMap<String, String?>?) {
                readVideoParameter(hashMap)
                readAWBParams(hashMap)
                readExpParams(hashMap)

                if (ETGlobal.mSaveCameraParam) {
                    saveData.contrast = contract
                    saveData.chroma = chroma
                    saveData.saturation = saturation
                    saveData.sharpness = acutance
                    saveData.gamma = gammma
                    saveData.autoExposure = autoExposure
                    saveData.exposureTime = if (autoExposure) null else exposureTime
                    saveData.brightness = if (autoExposure) cameraType.indexBrightness(subjectBrightness) else null
                    saveData.gain = if (autoExposure) null else gain
                    saveData.autoWhiteBalance = autoWhiteBalance
                    saveData.whiteBalanceRed = if (autoWhiteBalance) null else whiteBalanceRed
                    saveData.whiteBalanceBlue = if (autoWhiteBalance) null else whiteBalanceBlue
                    saveData.saveToSharePreference()
                }
                getVideoParamFinish()
            }
        }
        if (Tools.isRK3588(cameraType)) {
            setCGI("resetparam_cgi", null, cameraCallback)
        } else {
            getCGI("resetparam_cgi", cameraCallback)
        }
    }

    /**
     * Only keys present in the reply overwrite their fields. Absent keys keep their current
     * values.
     */
    private fun readVideoParameter(hashMap: HashMap<String, String?>?) {
        hashMap?.get("SubjectBrightness")?.let { subjectBrightness = stringToInt(it) }
        val brightness1 = "Brightness"
        hashMap?.get(brightness1)
        val contrast1 = "Contrast"
        hashMap?.get(contrast1)?.let { contract = stringToInt(it) }
        val chroma1 = "Chroma"
        hashMap?.get(chroma1)?.let {
            chroma = stringToInt(it)
            Log.i("TAG_CHCAMERA", "chroma:$chroma")
        }
        val saturation1 = "Saturation"
        hashMap?.get(saturation1)?.let { saturation = stringToInt(it) }
        val acutance1 = "Acutance"
        hashMap?.get(acutance1)?.let { acutance = stringToInt(it) }
        val gamma1 = "Gamma"
        hashMap?.get(gamma1)?.let { gammma = stringToInt(it) }
    }

    fun getSN(runnable: Runnable?) {
        // Reads the serial number with command 0x10. The runnable runs after a parsed reply even
        // when SerialNo is absent, in which case sn keeps its old value.
        getPanAndTilt(0x10, object : IrisCallback() {
            override fun handleResult(hashMap: HashMap<String, String?>) {
                Log.i("SerialNo", hashMap.toString())
                hashMap["SerialNo"]?.let {
                    sn = it
                    Log.i("SerialNo", "$sn")
                }
                runnable?.run()
            }
        })
    }

    /**
     * Does nothing unless saving is enabled. On a pool thread it rebuilds one allvideoparam_cgi
     * request from the non-null saved values, updating the fields and UI items to match. Example:
     * autoExposure=false, exposureTime=7, gain=3 sends AutoExp=manual, ExpTimeS=7 and Gain=3, each
     * clamped for index types.
     */
    override fun setSaveParam() {
        if (!ETGlobal.mSaveCameraParam) {
            return
        }

        ThreadManager.getCache().execute {
            val params = HashMap<String, String?>()

            Log.i("CHCameraParam", "setSaavePrams: $saveData")
            saveData.autoExposure?.let {
                val autoExposure = it
                exposure?.mIsChecked = autoExposure
                this.autoExposure = autoExposure
                if (autoExposure) {
                    params["AutoExp".toString()] = "auto".toString()
                    saveData.brightness?.let {
                        subjectBrightness = cameraType.realBrightness(it)
                        params["SubjectBrightness".toString()] = "$subjectBrightness".toString()
                        brightnessLeftSetting?.mCurrentValue = it
                    }
                } else {
                    params["AutoExp".toString()] = "manual".toString()
                    saveData.exposureTime?.let {
                        exposureTime = clampExposureTimeIndex(it)
                        params["ExpTimeS".toString()] = "$exposureTime".toString()
                        exposure?.mCurrentValue = exposureTime
                    }
                    saveData.gain?.let {
                        gain = clampGainIndex(it)
                        params["Gain".toString()] = "$gain".toString()
                        gainLeftSetting?.mCurrentValue = gain
                    }
                }
            }
            // When no exposure mode was ever saved, a saved brightness is still applied, with no
            // AutoExp key in the request.
            if (saveData.autoExposure == null) {
                saveData.brightness?.let {
                    subjectBrightness = cameraType.realBrightness(it)
                    params["SubjectBrightness".toString()] = "$subjectBrightness".toString()
                    brightnessLeftSetting?.mCurrentValue = it
                }
            }
            // Manual red and blue are sent only when they were saved. Green is never part of the
            // replay.
            saveData.autoWhiteBalance?.let {
                val autoWB = it
                if (!autoWB) {
                    saveData.whiteBalanceRed?.let {
                        params["AwbRedS".toString()] = "$it".toString()
                        whiteBalanceRedLeftSetting?.mCurrentValue = it
                        whiteBalanceRed = it
                    }
                    saveData.whiteBalanceBlue?.let {
                        params["AwbBlueS".toString()] = "$it".toString()
                        whiteBalanceBlueLeftSetting?.mCurrentValue = it
                        whiteBalanceBlue = it
                    }

                    params["AutoAwb".toString()] = "manual".toString()
                } else {
                    params["AutoAwb".toString()] = "auto".toString()
                }
                getAutoWhiteBalance()?.mIsChecked = autoWB
                autoWhiteBalance = autoWB
            }
            saveData.contrast?.let {
                params["Contrast".toString()] = "$it".toString()
                contract = it
                constract?.mCurrentValue = it
            }
            saveData.saturation?.let {
                saturation = it
                saturationLeftSetting?.mCurrentValue = it
                params["Saturation".toString()] = "$it".toString()
            }
            saveData.sharpness?.let {
                acutance = it
                acutanceLeftSetting?.mCurrentValue = it
                params["Acutance".toString()] = "$it".toString()
            }
            saveData.gamma?.let {
                gammma = it
                gamma?.mCurrentValue = it
                params["Gamma".toString()] = "$it".toString()
            }
            saveData.chroma?.let {
                chroma = it
                chromaLeftSetting?.mCurrentValue = it
                params["Chroma".toString()] = "$it".toString()
            }
            Log.i("CHCameraParam", "setSaavePrams: $params")
            // The UI refresh below runs right after the request is queued, not after the camera
            // answers.
            setCGI("allvideoparam_cgi", params, object : CameraCallback() {
                override fun handleResult(hashMap: HashMap<String, String?>?) {}
            })
            getVideoParamFinish()
        }
    }

    override fun finishValidate() {
    }

    override fun initValidate() {
    }

    override fun validateCamera() {
    }

    /**
     * Turns an iris_cgi reply into two integers. A missing Pan gives -1. Tilt comes from "Tilt",
     * or from "Tile" when "Tilt" is absent, and is -1 if neither is present. Subclasses override
     * handlePanAndTilt. Overriding handleResult instead skips this parsing.
     */
    open class IrisCallback: CameraCallback() {
        override fun handleResult(hashMap: HashMap<String, String?>) {
            val pan = hashMap["Pan"]?.toInt()?:-1
            val tiltStg = "Tilt"
            val tiltStg0 = "Tile"
            val tilt = if (hashMap[tiltStg] != null)
                hashMap[tiltStg]?.toInt() ?: -1
            else
                hashMap[tiltStg0]?.toInt() ?: -1

            handlePanAndTilt(pan, tilt)
        }

        open fun handlePanAndTilt(pan: Int, tilt: Int) {}
    }

    /**
     * Takes the tone values from the UI items, not the fields, and writes them unconditionally,
     * whatever ETGlobal.mSaveCameraParam says. In manual exposure it also stores the clamped
     * exposure index and the current gain; in manual white balance it stores the red and blue
     * slider values.
     */
    fun saveCurrentParams() {
        saveData.contrast = constract?.mCurrentValue
        saveData.sharpness = acutanceLeftSetting?.mCurrentValue
        saveData.chroma = chromaLeftSetting?.mCurrentValue
        saveData.saturation = saturationLeftSetting?.mCurrentValue
        saveData.gamma = gamma?.mCurrentValue

        if (exposure.mIsChecked) {
            saveData.autoExposure = true
            saveData.brightness = brightnessLeftSetting?.mCurrentValue
        } else {
            saveData.autoExposure = false
            saveData.exposureTime = clampExposureTimeIndex(exposure?.mCurrentValue ?: exposureTime)
            saveData.gain = gain
        }

        if (getAutoWhiteBalance().mIsChecked) {
            saveData.autoWhiteBalance = true
        } else {
            saveData.autoWhiteBalance = false
            saveData.whiteBalanceRed = whiteBalanceRedLeftSetting?.mCurrentValue
            saveData.whiteBalanceBlue = whiteBalanceBlueLeftSetting?.mCurrentValue
        }
        saveData.saveToSharePreference()
    }

    /**
     * Reads the whole response body into memory. A missing body gives null, which download's
     * onSuccess treats as a failure and retries.
     */
    abstract class ByteArrayCallback : AbsCallback<ByteArray>() {
        override fun convertResponse(response: Response): ByteArray? {
            return response.body()?.bytes()
        }
    }
}
