package com.talranex.common.tools

import android.os.Message
import org.greenrobot.eventbus.EventBus
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.charset.StandardCharsets
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The link to the microscope's motor stage (XY table, focus and zoom drive), which sits on the
 * camera device. One TCP connection to [MOTOR_PORT] on the device's address, one text line per
 * command: the [MotorCMD] name, e.g. "zoomPlus\n". A drive keeps moving until "stop".
 *
 * All network work runs in order on one background thread, so callers on the main thread never
 * block. Once connected, message 9072 goes out on the event bus (the screens then show their
 * motor panel button); a failed write drops the link, and [isActive] turns false.
 */
object MotorHelper {
    const val MOTOR_PORT = 8198
    private const val CONNECT_TIMEOUT_MS = 2000
    const val MOTOR_CONNECTED_MESSAGE = 9072

    enum class MotorCMD {
        moveUp, moveDown, moveLeft, moveRight, moveForward, moveBackward, zoomPlus, zoomMinus, plus, minus, stop
    }

    private val worker: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "MotorHelper").apply { isDaemon = true }
    }

    @Volatile
    private var socket: Socket? = null
    private var output: OutputStream? = null

    /** Opens the link to the motor stage at the camera's address, if it is not open yet. */
    fun connect() {
        worker.execute {
            if (isActive()) return@execute
            // The same setting as the camera: the stage is on the camera device.
            val host = System.getProperty("kopa.device.ip", "192.168.30.254")
            val s = Socket()
            try {
                s.connect(InetSocketAddress(host, MOTOR_PORT), CONNECT_TIMEOUT_MS)
                s.tcpNoDelay = true
                output = s.getOutputStream()
                socket = s
                EventBus.getDefault().post(Message().apply { what = MOTOR_CONNECTED_MESSAGE })
            } catch (e: IOException) {
                try {
                    s.close()
                } catch (ignore: IOException) {
                }
            }
        }
    }

    /** Closes the link; commands sent before it still go out first. */
    fun disconnect() {
        worker.execute { close() }
    }

    fun isActive(): Boolean {
        val s = socket
        return s != null && s.isConnected && !s.isClosed
    }

    /** Sends one command; without a link it is dropped. */
    fun send(cmd: MotorCMD) {
        worker.execute {
            val out = output ?: return@execute
            try {
                out.write((cmd.name + "\n").toByteArray(StandardCharsets.US_ASCII))
                out.flush()
            } catch (e: IOException) {
                close()
            }
        }
    }

    private fun close() {
        val s = socket
        socket = null
        output = null
        try {
            s?.close()
        } catch (ignore: IOException) {
        }
    }
}
