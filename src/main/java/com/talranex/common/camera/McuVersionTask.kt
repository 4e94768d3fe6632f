/*
 * Blocking Runnable that logs once, then asks BatteryHelper for the MCU version of the same ssid
 * several times.
 */
package com.talranex.common.camera

import com.hezb.hplayer.util.Log
import com.talranex.common.network.wifi.BatteryHelper

/**
 * 延迟 3 秒后发 3 次 MCU 版本请求。
 */
internal class McuVersionTask(private val ssid: String) : Runnable {
    override fun run() {
        Log.i("httpmodel", "fwtch mcu")
        // Blocks the thread running this task for the whole wait.
        Thread.sleep(3000)
        BatteryHelper.fetchMCUVersion(ssid)
        // Short 20 ms gaps separate the repeated requests.
        Thread.sleep(20)
        BatteryHelper.fetchMCUVersion(ssid)
        Thread.sleep(20)
        BatteryHelper.fetchMCUVersion(ssid)
        Thread.sleep(20)
    }
}
