/*
 * Answers UDP discovery broadcasts from a camera app and downloads the image lists that the camera
 * then sends. A socket bound on a background thread feeds a receive loop. That loop parses each
 * datagram as JSON. It replies to matching search requests and hands download lists to the
 * download manager. Download callbacks update shared lists under one lock until a whole batch is
 * counted, and then a snackbar reports the result. Network callbacks or broadcasts close and
 * rebind the socket when the IP changes, and stop it when the network is lost. Call
 * registerReceiver before any download arrives, because until then downloadManager is null.
 */
package com.talranex.common.network

import android.content.Context
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.os.Build

import com.google.gson.Gson
import com.hezb.hplayer.util.Log
import com.ixuea.android.downloader.DownloadService
import com.ixuea.android.downloader.callback.DownloadListener
import com.ixuea.android.downloader.callback.DownloadManager
import com.ixuea.android.downloader.domain.DownloadInfo
import com.ixuea.android.downloader.exception.DownloadException
import com.talranex.app.ETGlobal
import com.talranex.app.KoPaApplication
import com.talranex.common.network.wifi.WifiUtils
import com.talranex.common.tools.ETCameraPreference
import com.talranex.common.tools.ETVersion
import com.talranex.common.tools.ThreadManager
import com.talranex.kopawifieduforao.command.NetWorkStateReceiver
import com.talranex.model.DeviceData
import com.talranex.model.DeviceSearchCMD
import com.rendaren.ipc.R

import de.mateware.snacky.Snacky

import java.io.File
import java.lang.ref.WeakReference
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.URLEncoder
import java.util.Stack
import kotlin.concurrent.withLock

/**
 * Singleton. Touching it first starts socket setup on a pool thread and makes itself the listener
 * for its own NetWorkStateReceiver, so both network paths route into wifiIsLose and ipIsChange
 * below.
 */
object DeviceSearchResponder : NetWorkStateReceiver.NetWorkStateListener {
    private var searchThread: Thread? = null
    private var receiveThread: Thread? = null
    private var socket: DatagramSocket? = null

    private var lastKnownIp: String? = null
    private var connectivityManager: ConnectivityManager? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Local port the socket binds to. Searches arrive here, and replies leave from it to
     * TARGET_PORT.
     */
    private var PORT = 8299
    /**
     * Search and download commands are answered only when their cameraIP equals this value, unless
     * ETVersion.isLab() is true.
     */
    var cameraIP : String? = null //发送回这个IP的搜索就回复
    var deviceName : String? = null
    private var downloadManager: DownloadManager? = null //文件下载管理器
    private val downloadIDHash = HashMap<String, Long>()
    private val lock = java.util.concurrent.locks.ReentrantLock()
    private val downloadingList = ArrayList<String>()
    private val downloadSuccessList = ArrayList<String>()
    private val downloadFailList = ArrayList<String>()
    /**
     * Its listener is set to this object in init, so listener?.wifiIsLose() and
     * listener?.ipIsChange() call back into this singleton.
     */
    private val netWorkStateReceiver = NetWorkStateReceiver()
    //记录下载的张数，广播成功或失败的图片张数吻合，弹出提示
    private val downloadingNumStatck = Stack<Int>()

    init {
        ThreadManager.getCache().execute {
            initSocket()
        }
        netWorkStateReceiver.listener = this
    }

    /**
     * On Android Q and above, a NetworkCallback watches Wi-Fi and Ethernet networks. On older
     * versions, a broadcast receiver for Wi-Fi network state changes is used instead. Either way
     * it also fetches the download manager, and without it download() does nothing.
     */
    fun registerReceiver(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

            val networkRequest = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
                .build()

            networkCallback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    super.onAvailable(network)
                    // Availability and link changes both go through handleNetworkChange, which
                    // acts only when the IP has gone or changed.
                    handleNetworkChange()
                }

                override fun onLinkPropertiesChanged(
                    network: Network,
                    linkProperties: LinkProperties
                ) {
                    super.onLinkPropertiesChanged(network, linkProperties)
                    handleNetworkChange()
                }

                override fun onLost(network: Network) {
                    super.onLost(network)
                    // Clearing the cached IP makes the next available network count as a change
                    // and rebind the socket.
                    lastKnownIp = null
                    netWorkStateReceiver.listener?.wifiIsLose()
                }
            }

            networkCallback?.let {
                connectivityManager?.registerNetworkCallback(networkRequest, it)
            }
        } else {
            @Suppress("DEPRECATION")
            val intentFilter = IntentFilter()
            intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
            ETGlobal.register(context, netWorkStateReceiver, intentFilter)
        }

        downloadManager = DownloadService.getDownloadManager(context)

        Log.i(tag, "downloadManager: $downloadManager")
    }

    /**
     * Mirrors registerReceiver for the same API level. It must get the same context kind that was
     * used to register on older versions.
     */
    fun unregisterReceiver(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            networkCallback?.let { callback ->
                connectivityManager?.unregisterNetworkCallback(callback)
            }
            networkCallback = null
            connectivityManager = null
        } else { @Suppress("DEPRECATION")
            context.unregisterReceiver(netWorkStateReceiver)
        }
    }
    /**
     * Remote port that search replies and remove-device messages are sent to, on the searching
     * host's address.
     */
    private var TARGET_PORT = 59123
    var tag = "DeviceSearchResponder"
        private set
    /**
     * Address of the last host whose search was answered. Download lists are accepted only from
     * it, and sendFinish sends only to it.
     */
    private var targetHost: InetAddress? = null

    /**
     * Runs on a pool thread. It tries to bind PORT up to 100 times with 600 ms sleeps between
     * tries, about 60 s in all. It then starts a new receive thread whether or not the bind
     * succeeded.
     */
    internal fun initSocket() {
        Log.i(tag,"initSocket")
        var count = 0
        WifiUtils.getIPAddress(true)
        while (count <100) {
            try {
                val ip = WifiUtils.getIPAddress(true)
                socket = DatagramSocket(PORT)
                socket?.broadcast = true

                Log.i(
                    tag, "socket: ${socket} ${socket?.broadcast} " +
                            "ip: $ip"
                )
                break
            } catch (e: Exception) {
                e.printStackTrace()
                Thread.sleep(600)
                count++
                continue
            }
        }
        if (count >= 100){
            Log.i(tag,"init socket failed?")
        }
        receiveThread = Thread(Runnable { receiving() }, "receiveThread")
        receiveThread?.start()

        Log.i(tag,"initSocket done")
    }

    /**
     * Blocking loop on receiveThread. It ends when the thread is interrupted, the socket is
     * closed, or the socket is null, because the !! throws and the catch breaks. Any other error
     * in a datagram is printed and the loop goes on to the next one.
     */
    internal fun receiving() {
        while(true) {
            if (Thread.interrupted()) {
                break
            }
            try{
                if (socket?.isClosed!!) {
                    break
                }
            } catch (e :Exception) {
                break
            }
            try {
                // Fixed 100000-byte buffer. A datagram longer than this is cut off and will then
                // most likely fail JSON parsing.
                val buffer = ByteArray(100000)
                val packet = DatagramPacket(buffer, buffer.size)
                Log.i(tag,"receiving ${socket?.broadcast}")

                socket?.receive(packet)
                Log.i(tag,"received length ${packet.length}")
                WifiUtils.getCurrentWiFiSSIDFromAppContext(KoPaApplication.getAppContext())

                val data = packet.data.copyOfRange(0, packet.length)
                val s = String(data, Charsets.UTF_8)
                Log.i(tag,"received $s ")

                val sender = packet.address
                sender.hostAddress

                val ip = WifiUtils.getIPAddress(true)
                // Malformed JSON throws into the outer catch and skips the packet. A parsed object
                // whose action is null would also throw at contentEquals and be skipped.
                val action = Gson().fromJson(s,
                    DeviceSearchCMD::class.java)
                Log.i(tag,"obj.action ${action.action} " +
                        " obj.cameraIP:${action.cameraIP}" +
                        " cameraIP:$cameraIP $this"
                )
                if (action.action.contentEquals(DeviceSearchCMD.ACTION_SEARCH) ) {
                    // && binds tighter than ||, so a lab build answers every search whatever
                    // cameraIP holds.
                    if (cameraIP != null &&   cameraIP?.contentEquals(action.cameraIP) ==true || ETVersion.isLab()) {
                        val buf = Gson().toJson(
                            DeviceSearchCMD(
                                DeviceSearchCMD.ACTION_SEARCH_REPLY,
                                action.cameraIP, DeviceData(
                                    ip!!,
                                    deviceName ?: ip
                                )
                            )
                        )
                        Log.i(tag, "send " + buf + " $sender  ${packet.port}")
                        // Remembered so the following DOWNLOAD_IMAGE_LIST from the same address
                        // passes the sender check.
                        targetHost = packet.address
                        val bytes = buf.toByteArray(Charsets.UTF_8)
                        val packet1 =
                            DatagramPacket(bytes, bytes.size, packet.address, TARGET_PORT)
                        socket?.send(packet1)

                        continue
                    }
                } else if (action.action.contentEquals(DeviceSearchCMD.DOWNLOAD_IMAGE_LIST )) {
                    // Needs the same cameraIP or lab rule as search, plus a sender equal to the
                    // last answered host. Lists from other hosts are dropped silently.
                    if ((cameraIP != null && cameraIP?.contentEquals(action.cameraIP) == true
                        || ETVersion.isLab()) && sender == targetHost) {
                        if (action.downloadList != null) {
                            Log.i(tag,"obj.baseUrl ${action.baseUrl}  list:${action.downloadList}")
                            tryDownload(action.baseUrl,action.downloadList)
                        }
                    }
                }

            } catch (e: Exception) {
                try{
                    e.printStackTrace()
                }catch (ex : Exception){
                    ex.printStackTrace()
                }


            }
        }
    }

    /**
     * A null baseUrl drops the whole list. Work runs on a pool thread. The batch size is pushed
     * and every download started inside the lock, so completion callbacks that run under the same
     * lock cannot see a half-registered batch.
     */
    private fun tryDownload(baseUrl: String? = null, list: List<String>) {
        if (baseUrl == null )
            return
        ThreadManager.getCache().execute {
            val baseDir = File(tempImagePath())
            // Drops names whose resolved path leaves the image folder, so for example "../x.jpg"
            // is skipped and not counted in the batch size.
            val names = list.filter { isInsideFolder(baseDir, File(baseDir, it)) }
            lock.withLock {
                downloadingNumStatck.push(names.size)
                for (name in names) {
                    downloadingList.add(name)
                    download(baseUrl, name, File(baseDir, name).absolutePath)
                }
            }
        }
    }

    /**
     * Compares canonical paths against the base path plus a trailing separator. For base /a/img,
     * the file /a/img2/x fails because it lacks the prefix /a/img/, while /a/img/x passes. If
     * canonicalization fails, the path counts as outside.
     */
    private fun isInsideFolder(base: File, target: File): Boolean {
        return try {
            val basePath = base.canonicalPath
            val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
            target.canonicalPath.startsWith(prefix)
        } catch (e: java.io.IOException) {
            false
        }
    }

    /**
     * The URL is plain concatenation, so baseUrl must end with whatever separator the server
     * expects before name. The file is written to fullpath plus ".tmp". The result is always null.
     */
    internal fun download(baseUrl: String, name: String, fullpath: String): Long? {
        val file = File(fullpath)
        val fullUrl = baseUrl+name
            val info = DownloadInfo.Builder().setUrl(fullUrl)
                .setPath(file.absolutePath+ ".tmp")
                .build()

        info.setDownloadListener(MyDownloadListener(this, name, fullUrl))
            downloadManager?.download(info)
        Log.i(tag,"fullUrl:$fullUrl  download to :$fullpath")
        return null
    }


    /**
     * Chooses the temp path when zone storage is on, otherwise the user image path. Downloaded
     * files land under this folder.
     */
    fun tempImagePath(): String {
        return if (ETGlobal.isZoneStorage()) {
            ETGlobal.tempPath()
        } else {
            ETGlobal.userImagePath()
        }
    }


    /**
     * Closing the socket unblocks a pending receive with an exception. The interrupted flag or the
     * null socket then ends the loop.
     */
    fun stop(){
        try {
            receiveThread?.interrupt()
            searchThread?.interrupt()
            socket?.close()
            socket = null
        } catch ( e :Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Built per file by download(). It only logs intermediate states and forwards success or
     * failure through a weak reference to the responder.
     */
    class  MyDownloadListener(val ref: DeviceSearchResponder, fileName: String, fullUrl: String) : DownloadListener {
        val fileName : String = fileName
        val fullUrl : String = fullUrl
        var responder : WeakReference<DeviceSearchResponder>? = WeakReference(ref)
        override fun onStart() { //下载开始
            Log.i(tag,"onStart " +fullUrl)
        }

        override fun onWaited() { //等待中
            Log.i(tag,"onWaited " +fullUrl)

        }

        override fun onPaused() { //暂停中
            Log.i(tag,"onPaused " +fullUrl)
        }

        override fun onDownloading(progress: Long, size: Long) { //下载中
            Log.i(tag,"onDownloading " +fullUrl+ " " + progress +" " + size)

        }

        override fun onRemoved() {  //下载被删除
            Log.i(tag,"onRemoved " +fullUrl+" ")

        }

        override fun onDownloadSuccess() { //下载完成
            Log.i(tag,"onDownloadSuccess " +fileName+" " + fullUrl+" ")
            responder?.get()?.onDownloadSuccess(fileName,fullUrl)
        }

        override fun onDownloadFailed(e: DownloadException?) {
            Log.i(tag,"onDownloadFailed " +fullUrl+" ")
            responder?.get()?.onDownloadFail(fileName,fullUrl)

        } //下载失败

    }

    /**
     * Moves the name from downloading to success on a pool thread under the lock, then checks
     * whether the oldest batch is finished.
     */
    fun onDownloadSuccess(fileName: String, fullUrl: String) {
        Log.i(tag,"onDownloadSuccess0 " +fullUrl+" ")
        ThreadManager.getCache().execute {
            lock.withLock {
                downloadingList.remove(fileName)
                downloadSuccessList.add(fileName)
                Log.i(tag,"onDownloadSuccess f " +fileName+" " + fullUrl+" ")
                checkIsDownloadComplete()
            }
        }
    }

    /**
     * Records the full URL in the fail list, not the file name, because checkIsDownloadComplete
     * takes the shown name from the URL.
     */
    fun onDownloadFail(fileName: String, fullUrl: String) {
        ThreadManager.getCache().execute {
            lock.withLock {
                downloadingList.remove(fileName)
                downloadFailList.add(fullUrl)
                Log.i(tag, "onDownloadFailed f $fullUrl")
                checkIsDownloadComplete()
            }
        }
    }


    /**
     * Called with the lock held. A batch ends when its stored count equals the successes plus
     * failures, for example 3 files with 2 successes and 1 failure, or when the manager reports
     * nothing still downloading.
     */
    fun checkIsDownloadComplete() {
        Log.i(tag,"checkIsDownloadComplete ${downloadingList.size} ${downloadSuccessList.size} ${downloadFailList.size}")

        if (downloadingNumStatck.firstOrNull() == (downloadSuccessList.size + downloadFailList.size) || downloadManager?.findAllDownloading()?.size == 0 ){
            // If nothing is still downloading, every pending batch counts as done and the stack is
            // emptied. Otherwise only the oldest batch is popped.
            if (downloadManager?.findAllDownloading()?.size == 0){
                downloadingNumStatck.clear()
            } else {
                downloadingNumStatck.removeAt(0)
            }

            if (downloadFailList.size == 0) {
                ETGlobal.runOnMainThreadSure {
                    Snacky.builder()
                        .setActivity(KoPaApplication.getAppContext().getCurActivity())
                        .setText(R.string.all_photos_downloaded_succeed)
                        .setDuration(Snacky.LENGTH_LONG)
                        .success()
                        .show()
                }
                Log.i(tag, "completeDownload")
                // Runs on the thread already holding the lock. ReentrantLock lets completeDownload
                // take it again.
                completeDownload()
            } else {
                val key = URLEncoder.encode("/")
                val msg = downloadFailList.map {it.split("/").last().split(key).last()  }.also{Log.i(tag,"fail to download $it")}.joinToString(",")
                val succeed = KoPaApplication.getAppContext().getString(R.string.photos_downloaded_fail,msg)
                ETGlobal.runOnMainThreadSure {
                    Snacky.builder()
                        .setActivity(KoPaApplication.getAppContext().getCurActivity())
                        .setText(succeed)
                        .setDuration(Snacky.LENGTH_LONG)
                        .warning()
                        .show()
                    // Here the lists are cleared later, on the main thread, which waits for the
                    // lock the pool thread still holds.
                    completeDownload()
                }
            }

        }
    }

    /**
     * Resets the success and fail lists for the next batch. The batch counts on
     * downloadingNumStatck are handled separately in checkIsDownloadComplete.
     */
    internal fun completeDownload() {
        try {
            lock.withLock {
                downloadSuccessList.clear()
                downloadFailList.clear()
            }
        } catch (e: Exception) {
                e.printStackTrace()
        }

    }


    /**
     * Tells the last answered host that this device is leaving, using the same port as search
     * replies. Nothing is sent if no search has been answered yet or the socket is gone.
     */
    fun sendFinish() {
        Log.i("DeviceSearchResponder", "remove $deviceName")
        val ip = WifiUtils.getIPAddress(true)
        val cmd = DeviceSearchCMD(
            DeviceSearchCMD.REMOVE_DEVICE,
            if (cameraIP != null) cameraIP!! else "",
            DeviceData(ip, if (deviceName != null) deviceName!! else ip)
        )
        val gson = Gson()
        val msg = gson.toJson(cmd)
        ThreadManager.getCache().execute {
            Log.i("DeviceSearchResponder", "send msg: $msg")
            try {
                val bytes = msg.toByteArray(Charsets.UTF_8)
                targetHost?.let {
                    socket?.send(DatagramPacket(bytes, bytes.size, it, TARGET_PORT))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Loads the name on a pool thread, so replies sent before it finishes still use the IP as the
     * name.
     */
    fun updateName() {
        ThreadManager.getCache().execute {
            deviceName = ETCameraPreference.sharedInstance().getWifiName(KoPaApplication.getAppContext())
        }
    }

    /**
     * Shuts down the socket and receive thread. A later ipIsChange rebinds them.
     */
    override fun wifiIsLose() {
        Log.i(tag,"wifiIsLose")
        stop()
    }

    internal fun handleNetworkChange() {
        val ip = WifiUtils.getIPAddress(true)
        if (ip.isNullOrEmpty()) {
            // IP 가져오기 실패
            lastKnownIp = null
            netWorkStateReceiver.listener?.wifiIsLose()
        } else if (lastKnownIp == null || ip != lastKnownIp) {
            // IP 주소가 있고 변경된 경우
            lastKnownIp = ip
            netWorkStateReceiver.listener?.ipIsChange()
        }
    }

    /**
     * On a pool thread it logs every IPv4 address of every interface, then closes the old socket
     * so the receive loop exits. It then rebinds synchronously through initSocket.
     */
    override fun ipIsChange() {
        ThreadManager.getCache().execute {
            try {
                var interfaces = NetworkInterface.getNetworkInterfaces()
                for (networkInterface in interfaces.asSequence()) {
                    var addresses = networkInterface.inetAddresses
                    Log.i(tag, "$networkInterface")
                    for (addr in addresses.asSequence()) {
                        if (addr is Inet4Address) {
                            Log.i(tag, "$addr ")
                        }
                    }
                }

                var ip = WifiUtils.getIPAddress(true)
                Log.i(tag, "ipIsChange $ip")
                // close the old socket so the receive loop stops before rebinding
                lock.lock()
                receiveThread?.interrupt()
                socket?.close()
                socket = null
                lock.unlock()
                var start = System.currentTimeMillis()
                val j = Runnable {
                    Log.i(tag, "initSocket wait 1050 ")

                    while (System.currentTimeMillis() - start  < 150) {
                        Log.i(tag, "initSocket wait 111 ")

                        try {
                            initSocket()
                            break
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    Log.i(tag, "initSocket end ")
                }

                // run() executes on this same pool thread, not a new one. initSocket catches its
                // own bind errors, so the loop normally makes one call and breaks.
                j.run()

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

}
