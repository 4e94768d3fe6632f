/*
 * Finds cameras on the local network by broadcasting UDP probes and parsing the replies, keeps the
 * results in a LiveData list, and stores the chosen camera in shared preferences. search() sends a
 * binary probe to IPC_PORT and a text probe to HTTP_PORT on the subnet broadcast address once a
 * second, while the thread started by initSocket() reads replies on the same shared socket. A text
 * reply leads to HTTP checks (checkHttpCameraIsValid, then getCameraName); a fixed-size binary
 * reply is parsed at the INDEX_ offsets into a Camera, and addNewCameraIfNeeded adds it without
 * duplicates. Network callbacks call wifiIsLose or ipIsChange, which stop the socket and threads
 * and clear the list.
 */
package com.talranex.common.camera

import android.Manifest
import android.content.Context
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Message
import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.hezb.hplayer.util.Log
import com.talranex.app.ETGlobal
import com.talranex.app.KoPaApplication
import com.talranex.common.network.wifi.WifiUtils
import com.talranex.common.tools.ETVersion
import com.talranex.common.tools.GpsUtil
import com.talranex.common.tools.ThreadManager
import com.talranex.kopawifieduforao.command.NetWorkStateReceiver
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.locks.ReentrantLock
import java.util.regex.Pattern
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

/**
 * Singleton, so the socket, threads, camera list and selection are shared by every caller; it also
 * serves as the listener of its own netWorkStateReceiver and network callback.
 */
object CameraSearcher: NetWorkStateReceiver.NetWorkStateListener {
   /**
    * One discovered device, filled field by field from a UDP reply or an HTTP answer and
    * serialized with Gson when it is selected.
    */
   class Camera {
       var cameraName: String = ""
       var cameraType: CameraType = CameraType.IPC_JULONG_ipc_std
       var cameraIP: String = ""
       var ssid: String = ""
       var cameraSN: String = ""
       var mac: String = ""
       var cameraFWVersion: String = ""

       /**
        * True only for HTTP_5mp_8mp_12mp_std, the type given to cameras that answer with the text
        * reply; addNewCameraIfNeeded selects such a camera as soon as it is added.
        */
       val shouldAutoSelect: Boolean
           get() {
               return when(cameraType) {
                   CameraType.HTTP_5mp_8mp_12mp_std -> {true}
                   else -> {false}
               }
           }
       /**
        * Two cameras are equal when IP and type match, so the same address reported under two
        * types counts as two list entries; a null or non-Camera argument gives false.
        */
       override fun equals(other: Any?): Boolean{
           with(other as? Camera) {
               if (this != null) {
                   return this.cameraIP.contentEquals(this@Camera.cameraIP) && this.cameraType == this@Camera.cameraType
               }
               return false
           }
       }
   }

    /**
     * Posted on EventBus by updateKnownCameraFirmware when the selected camera's firmware string
     * changes.
     */
    class FirmwareVersionUpdated(val camera: Camera)

    /**
     * The private setters keep these read-only outside the object; HTTP_PORT is where the echo
     * probe goes, while the HTTP requests below write the port number into their URLs directly.
     */
    var HTTP_PORT = 8196
        private set
    var IPC_PORT = 59123
        private set
    /**
     * Byte offsets into the 0x34c-byte binary reply; the widest read, 24 bytes at
     * INDEX_FW_VERSION, ends at 0x2d4, inside the packet.
     */
    var INDEX_CAMERA_NAME: Int = 0x44
        private set
    var INDEX_CAMERA_TYPE: Int = 0x40
        private set
    var INDEX_MAC: Int = 0x8b
        private set
    var INDEX_SSID: Int = 0x248
        private set
    var INDEX_SN: Int = 0x258
        private set
    var INDEX_VERSION: Int = 0x2a4
        private set
    var INDEX_FW_VERSION: Int = 0x2bc
        private set

    /**
     * Every assignment writes the camera as JSON under "selected.camera" and posts a Message on
     * EventBus; assigning null stores the JSON text "null", which init skips when reading it back.
     */
    var selectedCamera: Camera? = null
        set(selectedCamera) {
            field = selectedCamera

            val app = KoPaApplication.getAppContext()
            val share = app.sharePreference.edit()

            val gson =  Gson().toJson(selectedCamera)
            Log.i("CameraSearcher", "save camera: ${gson}")
            // The message is posted before the preference write is applied, so a handler that
            // reads the preference at once may still see the previous camera.
            val msg = Message()
            msg.what = 9051
            EventBus.getDefault().post(msg)
            Log.i("CameraSearcher", "post msg")
            share.putString("selected.camera", gson)
            share.apply()

            if(ETVersion.isLab())
                selectedCamera?.also {
                    Log.i("CameraSearcher", "DeviceSearchResponder.cameraIP ${it.cameraIP}")
                }

        }
    /**
     * The single list of discovered cameras; the helpers below mutate the current ArrayList and
     * then set or post it again so observers are notified.
     */
    val cameraListLiveData = MutableLiveData<ArrayList<Camera>>()

    /**
     * Adds to the existing list instance on the calling thread, then reassigns it on the main
     * thread because setValue must run there; a null value starts a fresh list.
     */
    operator fun <T : Any> MutableLiveData<ArrayList<T>>.plusAssign(values: List<T>) {
        val value = this.value ?: arrayListOf()
        value.addAll(values)
        ETGlobal.runOnMainThreadSure(Runnable {
            this.value = value
        })
    }

    /**
     * Single-item form used by addNewCameraIfNeeded through `+=`; it follows the same
     * add-then-notify order as the list form.
     */
    operator fun <T : Any> MutableLiveData<ArrayList<T>>.plusAssign(values: T) {
        ETGlobal.runOnMainThreadSure(Runnable {
            val value = this.value ?: arrayListOf()
            value.add(values)
            this.value = value
        })
    }

    /**
     * Shared by search (send) and the receive thread; initSocket replaces it and stop closes it.
     */
    var socket: DatagramSocket? = null
    var receiveThread: Thread? = null
    var searchThread: Thread? = null
    private val indivudal1200W = CameraType.IPC_IMX412_12mp_std.searchCode
    private val embed1200W = CameraType.EBD_Android_uvc_12mp_std.searchCode

    // search request broadcast to IPC_PORT
    private var mStartUpData = byteArrayOf(
        0x67, 0x45,
        0x00, 0x00,
        0x05, 0x00,
        0x00, 0x00,
        0x00, 0x00,
        0x00, 0x00,
        0x00, 0x00,
        0x00, 0x00,
        0x00, 0x00,
        0x00, 0x00,
        0x00, 0x00,
        0x00, 0x00,

        0x14, 0x00,
        0x00, 0x00,
        0x67, 0x45,
        0x00, 0x00,
        0x14, 0x00,
        0x00, 0x00,
        0x0A, 0x00,
        0x00, 0x00,
        0xEA.toByte(), 0xC8.toByte(),
        0xC8.toByte(), 0xC8.toByte(),
        0xF4.toByte(), 0xE6.toByte(),
        0x00, 0x00
    ).copyOf(0x30)

    /**
     * Set true by initSocket and false by stop, and logged when the receive loop ends.
     */
    var shouldReceive = true
    /**
     * Guards the stop-and-rebuild in ipIsChange; tryLock means a change that arrives while a
     * rebuild runs is dropped, not queued.
     */
    val lock = ReentrantLock()
    /**
     * Camera IPs with a getCameraName request in flight; an IP already here makes getCameraName
     * return at once, so repeated replies do not start parallel requests.
     */
    private val cameraListGettingList = arrayListOf<String>()
    /**
     * IPs whose input_0.json check is pending; the receive thread adds them and the HTTP callback
     * removes them.
     */
    private val checkingNameList = arrayListOf<String>()
    val netWorkStateReceiver = NetWorkStateReceiver()

    /**
     * Posts an empty list so later readers find a non-null value once it is delivered, and builds
     * the socket on a pooled thread because initSocket may sleep through up to 100 retries.
     */
    init {
        cameraListLiveData.postValue(arrayListOf())
        ThreadManager.getCache().execute(Runnable {
            initSocket()
        })
        netWorkStateReceiver.listener = this

        val app = KoPaApplication.getAppContext()
        // Skips empty text and the literal "null" that Gson writes for a null selection.
        app.sharePreference.getString("selected.camera", null)?.also {
            if(!TextUtils.isEmpty(it) && !it.contentEquals("null")) {
                Log.i("KopaKopa", "gson:$it")
                try{
                    selectedCamera = Gson().fromJson(it, Camera::class.java)
                }catch(e: Exception){
                    e.printStackTrace()
                }
            }
        }
    }
    /**
     * On Android 10 and later this registers a NetworkCallback for Wi-Fi and Ethernet; earlier
     * versions use the broadcast receiver for NETWORK_STATE_CHANGED_ACTION. unregisterReceiver
     * takes the same branch, so the two calls must run on the same API level.
     */
    fun registerReceiver(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            val request = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
                .build()

            networkCallback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    super.onAvailable(network)
                    // Availability and link changes both go through handleNetworkChange, which
                    // compares IPs so that only a real address change triggers ipIsChange.
                    handleNetworkChange()
                }

                override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
                    super.onLinkPropertiesChanged(network, linkProperties)
                    handleNetworkChange()
                }

                override fun onLost(network: Network) {
                    super.onLost(network)
                    // Clearing lastKnownIp makes the next available network count as an IP change
                    // even if it has the same address.
                    lastKnownIp = null
                    netWorkStateReceiver.listener?.wifiIsLose()
                }
            }
            networkCallback?.let { callback ->
                connectivityManager?.registerNetworkCallback(request, callback)
            }
        } else {
            val filter = IntentFilter()
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
            context.registerReceiver(netWorkStateReceiver, filter)
        }
    }
    /**
     * The pre-Q branch calls Context.unregisterReceiver, which throws if the receiver was never
     * registered.
     */
    fun unregisterReceiver(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            networkCallback?.let { callback ->
                connectivityManager?.unregisterNetworkCallback(callback)
            }
            networkCallback = null
            connectivityManager = null
        } else {
            context.unregisterReceiver(netWorkStateReceiver)
        }
    }
    /**
     * Tries to create the socket up to 100 times, pausing 600 ms between tries (about 60 s at
     * most), then starts the receive thread even if all tries failed; in that case the loop
     * condition fails at once because socket is null.
     */
    fun initSocket() {
        Log.i("CameraSearcher", "initSocket")
        shouldReceive = true
        var i = 0
        while (i < 100) {
            try {
                // Created unbound; the first send or receive binds it to an ephemeral port, so
                // replies sent back to the probe's source port arrive on this same socket.
                // Broadcast must be enabled to send to a broadcast address.
                socket = DatagramSocket(null).also {
                    it.broadcast = true
                }
                Log.i("CameraSearcher", "initSocket socket done")
                break
            } catch (e: Exception) {
            }
            Thread.sleep(600)
            i += 1
        }
        if (i >= 100) {
            Log.i("CameraSearcher", "init socket failed?")
        }

        receiveThread = Thread(Runnable {
            // 1000 bytes holds the longest reply handled here, 0x34c (844) bytes.
            val buff = ByteArray(1000)
            val packet = DatagramPacket(buff, buff.size)
            while (!Thread.interrupted() && socket?.isClosed == false) {
                try {
                    Log.i("CameraSearcher", "receiving")
                    // receive() shrinks packet.length to the size of the last datagram, so it is
                    // reset each round; without this a short reply would truncate every later one.
                    packet.length = (1000)
                    socket?.receive(packet)
                    Log.i("CameraSearcher", "received length ${packet.length}")

                    // Read for each packet and stored on the camera, so each entry records the
                    // network it was found on.
                    val ssid =
                        WifiUtils.getCurrentWiFiSSIDFromAppContext(KoPaApplication.getAppContext())
                    val data = packet.data.copyOfRange(0, packet.length)
                    val value = String(data, Charsets.UTF_8)
                    val ip = packet.address.hostAddress
                    // A text reply marks an HTTP camera; it is probed (and asked for its MCU
                    // version) only if no listed camera has this IP and no check for it is pending,
                    // and the IP is marked pending right before the probe starts.
                    if (value.contentEquals("ostec")) {
                        val newCamera = Camera()
                        newCamera.cameraIP = ip
                        newCamera.cameraType = CameraType.HTTP_5mp_8mp_12mp_std
                        newCamera.ssid = ssid
                        if (!containsIP(newCamera) && !checkingNameList.contains(ip)) {
                            checkingNameList.add(ip)
                            checkHttpCameraIsValid(newCamera)
                            ThreadManager.getCache().execute(McuVersionTask(newCamera.ssid))
                        }
                        // This one fixed address switches ETGlobal to HTTP mode on every reply,
                        // even when the probe above was skipped as a duplicate.
                        if(ip.contentEquals("10.10.1.1")){
                            ETGlobal.setIsHttp(true)
                        }
                    } else if (packet.length == 0x34c) {
                        // One type byte, turned into a CameraType by valueOfSearchCode.
                        val searchCode = data[INDEX_CAMERA_TYPE]

                        // The 24-byte version field is filtered of identifier-ignorable
                        // characters, which include NUL padding, before its prefix is tested.
                        val str = String(data, INDEX_VERSION, 24, Charsets.UTF_8)
                        val filterStr2 = str.filter { !it.isIdentifierIgnorable() }
                        if (filterStr2.startsWith("6.1.147.200_ASC_3.9"))
                            continue
                        val newCamera = Camera()
                        // A 4-byte placeholder name; the needGetCameraName branch below replaces
                        // it with the 32-byte field.
                        newCamera.cameraName =
                            String(data, INDEX_CAMERA_NAME, 4, Charsets.UTF_8)
                        newCamera.cameraIP = ip
                        newCamera.cameraType = CameraType.valueOfSearchCode(searchCode)
                        Log.i(
                            "CameraSearcher",
                            "found camera type: ${data[INDEX_CAMERA_TYPE]} ${searchCode}"
                        )
                        // Byte is signed, so `and 0xff` logs the unsigned code: a byte of -56
                        // prints as 200.
                        Log.i(
                            "CameraSearcher",
                            "resolved searchCode ${searchCode.toInt() and 0xff} -> ${newCamera.cameraType}"
                        )
                        newCamera.ssid = ssid
                        var windowsConnectedToUSBCamera = false

                        // Three bytes at each offset serve both as non-zero flags and as hex for
                        // logging and the MAC string.
                        val byte0 = data[INDEX_SSID]
                        val byte1 = data[INDEX_SSID + 1]
                        val byte2 = data[INDEX_SSID + 2]

                        val byte3 = data[INDEX_MAC]
                        val byte4 = data[INDEX_MAC + 1]
                        val byte5 = data[INDEX_MAC + 2]

                        // True when any of the three bytes at INDEX_SSID is non-zero; only all
                        // three being zero gives false.
                        windowsConnectedToUSBCamera =
                            !(byte0 == 0x00.toByte() && byte1 == 0x00.toByte() && byte2 == 0x00.toByte())
                        val camera0Hex =
                            byteToHexString(byte0) + byteToHexString(byte1) + byteToHexString(
                                byte2
                            )
                        val camera1Hex =
                            byteToHexString(byte3) + byteToHexString(byte4) + byteToHexString(
                                byte5
                            )

                        // USB-original types: when the SSID bytes are set the camera is added
                        // directly; otherwise it waits in alternateUsbCamera to be merged with the
                        // HTTP camera that getCameraName records at its fixed address.
                        if (newCamera.cameraType.isUSBCameraOriginal) {
                            if (windowsConnectedToUSBCamera) {// SSID bytes set
                                newCamera.cameraName = "WiFi_camera"
                                Log.i(
                                    "CameraSearcher",
                                    "newCamera.cameraName: $camera0Hex $camera1Hex ${newCamera.cameraName} ${newCamera.cameraType}"
                                )
                                addNewCameraIfNeeded(newCamera)
                            } else {// pair with the HTTP camera answering on the same device
                                newCamera.cameraName = "WiFi_camera"
                                alternateUsbCamera = newCamera
                                // An HTTP camera was seen first: the merged entry keeps this
                                // reply's IP and type but takes the HTTP camera's name, and both
                                // slots are cleared so the pairing happens only once; continue
                                // moves on to the next packet.
                                if (alternateHttpCamera != null) {
                                    val httpCamera = Camera()
                                    httpCamera.cameraIP = newCamera.cameraIP
                                    httpCamera.cameraName = alternateHttpCamera!!.cameraName
                                    httpCamera.cameraType = newCamera.cameraType

                                    addNewCameraIfNeeded(httpCamera)

                                    alternateHttpCamera = null
                                    alternateUsbCamera = null
                                    continue

                                }
                                // Without a pairing, the USB camera is added only when its MAC
                                // bytes are not all zero; an all-zero one keeps waiting in
                                // alternateUsbCamera.
                                if (!(byte3 == 0x00.toByte() && byte4 == 0x00.toByte() && byte5 == 0x00.toByte())) {
                                    addNewCameraIfNeeded(newCamera)
                                }
                            }

                        } else {
                            if (newCamera.cameraType.needGetCameraName) {
                                // MAC as six hex digits, for example bytes 0x0A, 0xF4, 0x05 give
                                // "0af405".
                                newCamera.mac =
                                    byteToHexString(data[INDEX_MAC]) + byteToHexString(data[INDEX_MAC + 1]) + byteToHexString(
                                        data[INDEX_MAC + 2]
                                    )
                                // A serial starting with "android-" reclassifies the camera before
                                // the type-based branches below run.
                                newCamera.cameraSN =
                                    String(data, INDEX_SN, 32, Charsets.UTF_8)
                                if (newCamera.cameraSN.startsWith("android-")) {
                                    newCamera.cameraType = CameraType.EBD_Android_ipc_12mp_std
                                }
                                // Firmware text is cleaned the same way as the version field and
                                // pushed at once to any matching listed camera and to the
                                // selection.
                                val versionStr = String(data, INDEX_FW_VERSION, 24, Charsets.UTF_8)
                                val filterStr = versionStr.filter { !it.isIdentifierIgnorable() }
                                newCamera.cameraFWVersion = filterStr
                                updateKnownCameraFirmware(newCamera)
                                newCamera.cameraName = ETGlobal.filterCode(
                                    String(data, INDEX_CAMERA_NAME, 32, Charsets.UTF_8)
                                )

                                Log.i("CameraSearcher", "newCamera.cameraName:${newCamera.cameraName} cameraFWVersion:${newCamera.cameraFWVersion} ${newCamera.cameraType}")
                                Log.i("CameraSearcher", "newCamera.cameraType.isIndividualCHIPCCamera ${newCamera.cameraType.isIndividualCHIPCCamera} isValidCameraName(newCamera.cameraName) ${isValidCameraName(newCamera.cameraName)}")
                                // Three cases: an individual-chip camera with an invalid name is
                                // named over HTTP (and added even if that fails); an
                                // embedded-Android camera with an invalid name takes the SSID or
                                // "WiFi_camera"; any other camera is added after BF_/FL_ names are
                                // normalized.
                                if (newCamera.cameraType.isIndividualCHIPCCamera && !isValidCameraName(
                                        newCamera.cameraName
                                    )
                                ) {
                                    // The request goes to the device address (kopa.device.ip, by
                                    // default 192.168.30.254), while the in-flight key and the
                                    // added entry use newCamera.cameraIP.
                                    getCameraName(System.getProperty("kopa.device.ip", "192.168.30.254"), newCamera, false, true)
                                } else if (newCamera.cameraType == CameraType.EBD_Android_ipc_12mp_std
                                    && !isValidCameraName(newCamera.cameraName)) {
                                    getCameraNameIfGPSOpen()?.also {
                                        newCamera.cameraName = it
                                    }
                                    if (!isValidCameraName(newCamera.cameraName))
                                        newCamera.cameraName = "WiFi_camera"
                                    addNewCameraIfNeeded(newCamera)
                                }
                                else {
                                    // Keeps only the text before the first underscore and appends
                                    // the type's suffix: "BF_ABC" with suffix "S" becomes "BF_S".
                                    if (newCamera.cameraName.startsWith("BF_") || newCamera.cameraName.startsWith("FL_")) {
                                        newCamera.cameraName =
                                            newCamera.cameraName.split("_")
                                                .first() + "_" + newCamera.cameraType.cameraNameSuffix
                                    }
                                    addNewCameraIfNeeded(newCamera)
                                }

                            } else {
                                addNewCameraIfNeeded(newCamera)
                            }
                        }

                    }
                } catch (e: Exception) {
                    // Any exception, such as an out-of-range index or a decoding error, is
                    // printed, and the loop goes on to the next packet.
                    e.printStackTrace()
                }
            }
            Log.i("CameraSearcher", "receiving done $shouldReceive ${socket?.isClosed}")
        }, "receiveThread")
        receiveThread?.start()

        Log.i("CameraSearcher", "initSocket done")
    }

    /**
     * Returns the current SSID as a camera name only when location is on,
     * the fine location permission that the app asks for is granted, and the SSID passes
     * isValidCameraName; otherwise returns null.
     */
    private fun getCameraNameIfGPSOpen(): String? {
        if(GpsUtil.isOPen(KoPaApplication.getAppContext())) {
            val needPermissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
            if (!ETGlobal.lacksPermissions(KoPaApplication.getAppContext(), needPermissions)) {
                val ssid = WifiUtils.getCurrentWiFiSSIDFromAppContext(KoPaApplication.getAppContext())
                Log.i("CameraSearcher", "getCameraNameIfGPSOpen $ssid")
                if (ssid != null && isValidCameraName(ssid)) {
                    return ssid
                }
            }
        }
        Log.i("CameraSearcher", "getCameraNameIfGPSOpen ${GpsUtil.isOPen(KoPaApplication.getAppContext())} ${ETGlobal.lacksPermissions(KoPaApplication.getAppContext(), arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))}")
        return null
    }

    /**
     * A name is valid if it starts with one of the listed prefixes, is "C" plus one to three
     * digits ("C12" passes, "C1234" fails), or is "WiFi" followed by a digit and anything
     * ("WiFi6x" passes).
     */
    fun isValidCameraName(name: String):Boolean{
        val regex = Pattern.compile("^C[0-9]{1,3}\$")
        val regex2 = Pattern.compile("^WiFi\\d.*\$")
        return (name.startsWith("KoPa5_")) ||
                name.startsWith("KoPa6_") ||
                name.startsWith("KoPaM") ||
                name.startsWith("BF_") ||
                name.startsWith("FL_") ||
                name.startsWith("WiFi5Camera_") ||
                name.startsWith("WiFi6Camera_") ||
                name.startsWith("WiFiCamera_5G_") ||
                name.startsWith("WiFi5") ||
                regex.matcher(name).matches() ||
                regex2.matcher(name).matches()
    }

    /**
     * Pairing slots written by both the receive thread and the HTTP callback in getCameraName;
     * whichever side arrives second builds the merged camera and clears both.
     */
    var alternateHttpCamera : Camera?= null
    var alternateUsbCamera : Camera?= null

    /**
     * %x on a negative Byte prints its unsigned value, so 0xF4 gives "f4"; one-digit results are
     * padded, so 5 gives "05".
     */
    private fun byteToHexString(rawByte: Byte): String {
        val hex = String.format("%x", rawByte)
        return (if(hex.length <=1) "0$hex" else hex)
    }

    /**
     * Ignores blank versions; on the main thread it updates the listed camera equal to the
     * discovered one, and if the selected camera matches with a different version it saves that
     * camera and posts FirmwareVersionUpdated. The selection is changed in place, not through the
     * selectedCamera setter, so no 9051 message is posted.
     */
    private fun updateKnownCameraFirmware(discovered: Camera) {
        val fw = discovered.cameraFWVersion.trim()
        if (fw.isEmpty()) return
        ETGlobal.runOnMainThreadSure(Runnable {
            val sel = selectedCamera
            // Computed before the list is updated, because the selected camera may be the same
            // object as the listed entry.
            val selectedChanged = sel != null && sel == discovered && sel.cameraFWVersion != fw
            cameraListLiveData.value?.firstOrNull { it == discovered }?.cameraFWVersion = fw
            if (selectedChanged && sel != null) {
                sel.cameraFWVersion = fw
                val app = KoPaApplication.getAppContext()
                app.sharePreference.edit()
                    .putString("selected.camera", Gson().toJson(sel))
                    .apply()
                EventBus.getDefault().post(FirmwareVersionUpdated(sel))
            }
        })
    }

    /**
     * Adds the camera only if no equal camera (same IP and type) is listed; the check and the add
     * run on the main thread, whichever thread calls, the receive thread or an HTTP callback.
     */
    fun addNewCameraIfNeeded(newCamera: Camera) = ETGlobal.runOnMainThreadSure {
        if(!contains(newCamera)) {
            cameraListLiveData += newCamera
            if(newCamera.cameraType == CameraType.IPC_IMX412_12mp_std){
                // For this type, a non-null result from the resolution query replaces the name,
                // and the list is posted again so observers redraw it.
                MJCamera.getAllStreamResolution(newCamera.cameraIP) {
                    newCamera.cameraName = it ?: newCamera.cameraName
                    Log.i("CameraSearcher", "load all stream resolution ${newCamera.cameraFWVersion}")
                    ETGlobal.runOnMainThreadSure(Runnable {
                        cameraListLiveData.postValue(cameraListLiveData.value)
                    })
                }
            }


            Log.i(
                "CameraSearcher",
                "found new ipc camera ${newCamera.cameraIP} ${newCamera.cameraType} newCamera.shouldAutoSelect:${newCamera.shouldAutoSelect}"
                )
            // Selecting and reposting happen on the main thread, so an auto-selected HTTP camera
            // is saved through the setter after it has been added.
            ETGlobal.runOnMainThreadSure {
                if (newCamera.shouldAutoSelect)
                    selectedCamera = newCamera
                cameraListLiveData.postValue(cameraListLiveData.value)
            }
        }
    }
    /**
     * Asks the camera's HTTP config page for its AP SSID and uses that as the name; the in-flight
     * key is newCamera.cameraIP, not ip. On failure it retries until tryCount reaches 3, so there
     * are four requests in all (tries 0 to 3) before the fallback name is used.
     */
    fun getCameraName(ip: String, newCamera: Camera, useOldApi: Boolean, addNewCamIfFail: Boolean, tryCount: Int = 0) {

        if(cameraListGettingList.contains(newCamera.cameraIP)){
            Log.i("CameraSearcher", "will not getCameraName")
            return
        }
        cameraListGettingList.add(newCamera.cameraIP)
        Log.i("CameraSearcher", "getCameraName ${newCamera.cameraIP} ${newCamera.cameraType} ${newCamera.cameraName}")


        var url = "http://$ip:8196/"
        // useOldApi picks getstatus.cgi; otherwise vmwificfg.cgi?action=get is used.
        url += if(useOldApi) "getstatus.cgi" else "vmwificfg.cgi?action=get"


        url.httpGet().timeout(3000).responseString { req, res, result ->
            cameraListGettingList.remove(newCamera.cameraIP)
            // The in-flight mark is removed first, so the retry below passes its own duplicate
            // check.
            when(result){
                is Result.Failure -> {
                    val err = result.getException()

                    if(tryCount < 3){
                        getCameraName(ip, newCamera, useOldApi, addNewCamIfFail, tryCount + 1)
                    }
                    else {
                        // Fallback after the last failed try: the SSID if it qualifies, otherwise
                        // the current name, and "WiFi_camera" if that is still invalid; the camera
                        // is added only when addNewCamIfFail is set.
                        newCamera.cameraName = getCameraNameIfGPSOpen()?:newCamera.cameraName
                        Log.i(
                            "CameraSearcher",
                            "http fail ${req.url} ${err.localizedMessage} ${getCameraNameIfGPSOpen()}"
                        )
                        if (!isValidCameraName(newCamera.cameraName))
                            newCamera.cameraName = "WiFi_camera"
                        if (addNewCamIfFail)
                            addNewCameraIfNeeded(newCamera)
                    }

                }
                is Result.Success -> {
                    var has_ap = false
                    val data = result.get()
                    Log.i("CameraSearcher", "http success ${req.url} $data from ${newCamera.cameraIP}")
                    // The body is split on "}," and the first piece, with its brace restored, is
                    // parsed as ApState: for `{"ssid":"KoPa5_x"},{...}` the name becomes
                    // "KoPa5_x". A body with no "}," skips this step.
                    val sp = data.split("},")
                    if(sp.size > 1){
                        try{
                            Gson().fromJson("${sp[0]}}", ApState::class.java).also {
                                newCamera.cameraName = it.ssid?:""

                                // At the device address the result is kept as alternateHttpCamera.
                                // If a USB camera is waiting and the list holds exactly one entry,
                                // that entry is renamed; if the list is empty, a merged camera is
                                // added and both slots are cleared; with two or more entries
                                // nothing changes.
                                if(newCamera.cameraIP == System.getProperty("kopa.device.ip", "192.168.30.254")){
                                    alternateHttpCamera = newCamera
                                    alternateUsbCamera?.also {
                                        if((cameraListLiveData.value?.size ?: 0) != 0){
                                            if(cameraListLiveData.value?.size == 1){
                                                cameraListLiveData.value?.get(0)?.also {
                                                    it.cameraName = newCamera.cameraName
                                                }
                                            }
                                        }
                                        else{
                                            val kopa1200WCamera = Camera()
                                            kopa1200WCamera.cameraIP = it.cameraIP
                                            kopa1200WCamera.cameraName = newCamera.cameraName
                                            kopa1200WCamera.cameraType = it.cameraType
                                            addNewCameraIfNeeded(kopa1200WCamera)

                                            alternateHttpCamera = null
                                            alternateUsbCamera = null
                                        }
                                    }
                                }
                                else {
                                    // Other addresses fall back to the SSID only when the AP name
                                    // is invalid, and are added either way.
                                    if (!isValidCameraName(newCamera.cameraName)) {
                                        getCameraNameIfGPSOpen()?.also { name ->
                                            newCamera.cameraName = name
                                        }
                                    }
                                    addNewCameraIfNeeded(newCamera)
                                }
                                // Set only when the ApState parse got this far, so a failed Gson
                                // parse falls through to the "ap1" JSON form below.
                                has_ap = true
                            }
                        }catch (e: Exception){
                            e.printStackTrace()
                        }

                    }

                    if(!has_ap){
                        try{
                            // Second format: an object whose "ap1" array holds the SSID in its
                            // first element; if parsing fails the current name is kept.
                            newCamera.cameraName = JSONObject(data).getJSONArray("ap1").getJSONObject(0).getString("ssid")
                        }catch (e: Exception){
                            e.printStackTrace()
                        }
                        if (!isValidCameraName(newCamera.cameraName)) {
                            getCameraNameIfGPSOpen()?.also {
                                newCamera.cameraName = it
                            }
                        }
                        addNewCameraIfNeeded(newCamera)
                    }
                }
            }
        }
    }

    /**
     * Shape of the first JSON object in the config response; only ssid is read here.
     */
    data class ApState(var ap: String? = null, var ssid : String? = null, var channel: String? = null)

    /**
     * Only JsonSyntaxException counts as invalid; any text Gson can parse into some value counts
     * as valid.
     */
    fun isJSONValid(jsonInString: String?): Boolean {
        return try {
            val gson = Gson()
            gson.fromJson(jsonInString, Any::class.java)
            true
        } catch (ex: JsonSyntaxException) {
            false
        }
    }

    /**
     * Checks that the text-reply device serves a JSON document at input_0.json (15 s timeout)
     * before asking for its name. The pending mark is always cleared, and a failure only logs, so
     * the IP can be probed again on a later reply.
     */
    private fun checkHttpCameraIsValid(newCamera: Camera) {
        val url = "http://${newCamera.cameraIP}:8196/input_0.json"


        url.httpGet().timeout(15000).responseString { req, res, result ->
            checkingNameList.remove(newCamera.cameraIP)
            when(result){
                is Result.Failure -> {
                    val err = result.getException()
                    println(err)
                    Log.i("CameraSearcher", "checkHttpCameraIsValid fail ${err.localizedMessage}")

                }
                is Result.Success -> {
                    val data = result.get()
                    if(isJSONValid(data)){
                        // The old API is used only for the fixed HTTP-mode address, and
                        // addNewCamIfFail is false, so a camera whose name lookup fails is never
                        // added from this path.
                        getCameraName(newCamera.cameraIP, newCamera, newCamera.cameraIP.contentEquals("10.10.1.1"), false)
                        Log.i("CameraSearcher", "is valid camera $data")
                    }
                    else{
                        Log.i("CameraSearcher", "is not valid camera")
                    }

                }
            }
        }
    }

    fun contains(camera: Camera):Boolean{
        cameraListLiveData.value?.forEach {
            if(it == camera){
                return true
            }
        }
        return false
    }

    /**
     * Matches on IP alone, so an HTTP probe is skipped when the address is already listed under
     * any type.
     */
    fun containsIP(camera: Camera):Boolean{
        cameraListLiveData.value?.forEach {
            if(it.cameraIP == camera.cameraIP){
                return true
            }
        }
        return false
    }

    /**
     * False when nothing is selected or the selection is not in the current list.
     */
    fun isFoundSelectedCamera() = selectedCamera?.let { contains(it) } ?: false

    /**
     * Gives 0 both for a null list and for an empty one.
     */
    fun getCameraCount() = if(isEmpty()) 0 else cameraListLiveData.value?.size ?: 0

    fun isEmpty() = cameraListLiveData.value?.isEmpty() ?: true

    /**
     * Acquires the multicast lock, interrupts any earlier search thread, then sends both probes
     * once per second until timeout runs out; the default 10000 gives ten rounds, and 2500 gives
     * three (at 2500, 1500 and 500 remaining).
     */
    fun search(timeout: Long = 10000) {
        acquireMulticastLock()

        searchThread?.interrupt()
        searchThread = null
        searchThread = Thread(Runnable {
            var timeoutInner = timeout
            // 廣播可能無法直接達到特定 sub-net 時，嘗試以目標網段位址廣播
            val broadcastAddress = System.getProperty("kopa.device.ip")?.let { InetAddress.getByName(it) }
                ?: getBroadcastAddress() ?: InetAddress.getByName("255.255.255.255")
            val broacastPacket = DatagramPacket(
                mStartUpData,
                mStartUpData.size,
                broadcastAddress,
                IPC_PORT
            )
            // 同一位址再發 echo 給 HTTP_PORT
            val directProgram = "echo".toByteArray(Charsets.UTF_8)
            val packetDirect = DatagramPacket(
                directProgram,
                directProgram.size,
                broadcastAddress,
                Integer.getInteger("kopa.device.udp.port", HTTP_PORT)
            )
            try {
                // An interrupt during sleep throws InterruptedException, which the outer catch
                // swallows, so stop() or a new search ends this thread.
                while (timeoutInner > 0 && !Thread.interrupted()) {
                    try {
                        Log.i("CameraSearcher", "search $socket ${socket?.isClosed}")
                        val localSocket = socket
                        if (localSocket == null || localSocket.isClosed) {
                            Log.i("CameraSearcher", "socket is null or closed, stop sending")
                            // Sending stops for good when the socket is missing or closed, and
                            // also after any send error below; search must be called again to
                            // restart it.
                            break
                        }
                        // 廣播 IPC 探測封包
                        localSocket.send(broacastPacket)
                        // 廣播 http 探測封包
                        localSocket.send(packetDirect)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Log.i("CameraSearcher", "send exception:" + e.message)
                        break
                    }
                    Thread.sleep(1000)
                    timeoutInner -= 1000
                }
            } catch (e: Exception){

            }
        }).also {
            it.start()
        }
    }
    /**
     * Reassigns the same list so that observers are notified again.
     */
    fun refresh(){
        ETGlobal.runOnMainThreadSure(Runnable {
            cameraListLiveData.value = cameraListLiveData.value
        })
    }
    /**
     * Posts a new empty list rather than clearing the shared one, so readers see the change only
     * when the post is delivered.
     */
    fun clear(){
        ETGlobal.runOnMainThreadSure(Runnable {
            cameraListLiveData.postValue(arrayListOf())
        })
    }
    /**
     * Logs the caller's stack trace at debug level; closing the socket is what wakes a receive()
     * blocked on it, after which the loop exits because the socket is closed.
     */
    fun stop() {
        try{
            Log.d("CameraSearcher", android.util.Log.getStackTraceString(Exception()))
            shouldReceive = false
            Log.i("CameraSearcher", "stop $shouldReceive")
            receiveThread?.interrupt()
            searchThread?.interrupt()
            socket?.close()
            releaseMulticastLock()
        }catch(e: Exception){
            e.printStackTrace()
        }
    }
    /**
     * Clears and saves a null selection, then stops and empties the list; sockets stay closed
     * until initSocket runs again, which in this object happens through ipIsChange in lab builds.
     */
    override fun wifiIsLose() {
        Log.i("CameraSearcher", "wifiIsLose")
        selectedCamera  = null
        stop()
        clear()
    }
    /**
     * Only lab builds react: the selection and list are cleared at once, and the rebuild (stop,
     * 500 ms pause, new socket and receive thread, refresh) runs on a pooled thread under the
     * lock.
     */
    override fun ipIsChange() {
        if (ETVersion.isLab()) {
            Log.i("CameraSearcher", "ipIsChange if ")
            selectedCamera = null
            clear()
            ThreadManager.getCache().execute(Runnable {
                Log.i("CameraSearcher", "ipIsChange")
                if(lock.tryLock()){
                    stop()
                    Thread.sleep(500)
                    initSocket()
                    refresh()
                    lock.unlock()
                }
            })
        } else {
            Log.i("CameraSearcher", "ipIsChange else ")
        }
    }

    /**
     * A new lock is created only if none is held; it is reference-counted and acquired once,
     * matching the single release in releaseMulticastLock.
     */
    private fun acquireMulticastLock() {
        try {
            val wm = KoPaApplication.getAppContext().getSystemService(Context.WIFI_SERVICE) as? WifiManager
            if (wm != null && (multicastLock == null || multicastLock?.isHeld != true)) {
                multicastLock = wm.createMulticastLock("CameraSearcher")
                multicastLock?.setReferenceCounted(true)
                multicastLock?.acquire()
                Log.i("CameraSearcher", "acquired multicast lock")
            }
        } catch (e: Exception) {
            Log.e("CameraSearcher", "acquireMulticastLock failed: ${e.localizedMessage}")
        }
    }

    /**
     * Releases only a held lock and always drops the reference, so the next search creates a new
     * one.
     */
    private fun releaseMulticastLock() {
        try {
            if (multicastLock != null && multicastLock?.isHeld == true) {
                multicastLock?.release()
                Log.i("CameraSearcher", "released multicast lock")
            }
            multicastLock = null
        } catch (e: Exception) {
            Log.e("CameraSearcher", "releaseMulticastLock failed: ${e.localizedMessage}")
        }
    }

    /**
     * Prefers the first IPv4 address of the network bound to the process; otherwise it uses the
     * Wi-Fi DHCP info. Returns null on failure, and search then falls back to the limited
     * broadcast address.
     */
    private fun getBroadcastAddress(): InetAddress? {
        return try {
            val context = KoPaApplication.getAppContext()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                val linkProperties = manager?.boundNetworkForProcess?.let { manager.getLinkProperties(it) }
                val linkAddress = linkProperties?.linkAddresses?.firstOrNull { it.address is Inet4Address }
                if (linkAddress != null) {
                    return calculateBroadcastAddress(linkAddress.address, linkAddress.prefixLength)
                }
            }
            val wm = context.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            val dhcp = wm?.dhcpInfo ?: return null
            val broadcast = dhcp.ipAddress and dhcp.netmask or dhcp.netmask.inv()
            val intAddr = ByteBuffer
                .allocate(4)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putInt(broadcast)
                .array()
            return InetAddress.getByAddress(intAddr)
        } catch (e: Exception) {
            Log.e("CameraSearcher", "getBroadcastAddress failed: ${e.localizedMessage}")
            null
        }
    }

    /**
     * Expects a 4-byte IPv4 address; the caller passes only an Inet4Address.
     */
    private fun calculateBroadcastAddress(address: InetAddress, prefixLength: Int): InetAddress {
        val bytes = address.address
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN)
        val ip = buffer.int
        val mask = if (prefixLength == 0) 0 else (-1 shl (32 - prefixLength))
        val broadcast = ip and mask or (mask.inv())
        val intAddr = ByteBuffer
            .allocate(4)
            .order(ByteOrder.BIG_ENDIAN)
            .putInt(broadcast)
            .array()
        return InetAddress.getByAddress(intAddr)
    }

    /**
     * Set only by registerReceiver on Android 10 and later, and cleared by unregisterReceiver.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var connectivityManager: ConnectivityManager? = null
    private var multicastLock: WifiManager.MulticastLock? = null
    /**
     * Last IP seen, so repeated callbacks with an unchanged address do not trigger ipIsChange;
     * null forces the next one to.
     */
    private var lastKnownIp: String? = null

    /**
     * A non-empty IP that differs from the last one counts as an IP change, and a null or empty IP
     * counts as lost Wi-Fi; both are sent to the listener set on netWorkStateReceiver.
     */
    private fun handleNetworkChange() {
        val ipAddress = WifiUtils.getIPAddress(true)
        if (!ipAddress.isNullOrEmpty()) {
            if (lastKnownIp == null || ipAddress != lastKnownIp) {
                lastKnownIp = ipAddress
                netWorkStateReceiver.listener?.ipIsChange()
            }
        } else {
            lastKnownIp = null
            netWorkStateReceiver.listener?.wifiIsLose()
        }
    }
}
