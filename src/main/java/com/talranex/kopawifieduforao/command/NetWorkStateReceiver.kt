/*
 * Receives connectivity and Wi-Fi state broadcasts and turns them into two listener callbacks:
 * wifiIsLose when no Wi-Fi or Ethernet network is up, and ipIsChange when one is. onReceive holds
 * a lock for its whole run and checks the action. On API 21+ it scans every network through
 * ConnectivityManager and records the device address in lastIP. Older releases only query the
 * Wi-Fi NetworkInfo. Callbacks run on the thread that delivers the broadcast, while the lock is
 * still held.
 */
package com.talranex.kopawifieduforao.command

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build

import com.hezb.hplayer.util.Log
import com.talranex.common.network.wifi.WifiUtils

import java.util.concurrent.locks.ReentrantLock

/**
 * 监控wifi连接变化
 */
class NetWorkStateReceiver : BroadcastReceiver() {
    interface NetWorkStateListener {
        fun wifiIsLose()
        fun ipIsChange()
    }

    /**
     * Address seen on the last connected broadcast. It is reset to null when no Wi-Fi or Ethernet
     * network remains, so the next non-empty address is always stored as new.
     */
    private var lastIP: String? = null
    var listener: NetWorkStateListener? = null

    /**
     * Serializes onReceive calls so two broadcasts never interleave their reads and writes of
     * lastIP. The finally block releases it even when a step throws.
     */
    val lock = ReentrantLock()
    override fun onReceive(context: Context, intent: Intent) {
        try {
            Log.i("NetWorkStateReceiver2", "socketservice 网络状态发生变化")
            lock.lock()
            Log.i("NetWorkStateReceiver2", "socketservice 网络状态发生变化")
            val action = intent.action
            // Any other action skips straight to the finally block and only logs.
            if (action == ConnectivityManager.CONNECTIVITY_ACTION || action == WifiManager.NETWORK_STATE_CHANGED_ACTION) {
                Log.i("NetWorkStateReceiver2", "socket service 网络状态已经改变")

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    var isConnect = false
                    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    // Stops at the first network with Wi-Fi or Ethernet transport. isConnect stays
                    // false only when no network has either, for example with mobile data alone.
                    for (network in manager.allNetworks) {
                        val networkCapabilities = manager.getNetworkCapabilities(network)
                        if (networkCapabilities != null) {
                            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || networkCapabilities.hasTransport(
                                    NetworkCapabilities.TRANSPORT_ETHERNET)) {
                                isConnect = true

                                var cur = WifiUtils.getIPAddress(true)

                                Log.i("NetWorkStateReceiver2", "cur IP:$cur")
                                if (!cur.isNullOrEmpty()) {
                                    if (lastIP == null || !cur.contentEquals(lastIP as String)) {
                                        Log.i("NetWorkStateReceiver2", "ip change should reinit socket cur:$cur lastIP$lastIP")
                                        lastIP = cur
                                    }
                                }
                                // Fires on every broadcast that finds such a network, whether or
                                // not the address differs from lastIP.
                                listener?.ipIsChange()
                                break
                            }
                        }
                    }

                    if (!isConnect) {
                        lastIP = null
                        Log.i("NetWorkStateReceiver2", "wifi 断开 ")
                        listener?.wifiIsLose()
                    }
                } else {
                    // Before API 21 only the Wi-Fi NetworkInfo is checked and Ethernet is not
                    // considered. A connected result only logs a differing address; it neither
                    // updates lastIP nor calls ipIsChange.
                    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    val info = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
                    if (info != null && info.isConnected) {
                        var cur = WifiUtils.getIPAddress(true)
                        if ((lastIP?.isNotEmpty() == true) && !cur.isNullOrEmpty() && !cur.contentEquals(lastIP!!)) {
                            Log.i("NetWorkStateReceiver2", "ip change should reinit socket cur ip" + cur + " " + lastIP)
                        }
                    } else {
                        listener?.wifiIsLose()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            lock.unlock()
        }
        Log.i("NetWorkStateReceiver2", "socketservice 网络状态发生变化 finish")
    }
}
