package com.talranex.control;

import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.hezb.hplayer.util.Log;
import com.talranex.app.ETGlobal;
import com.talranex.common.camera.CameraSearcher;
import com.talranex.common.tools.ThreadManager;
import com.talranex.kopawifieduforao.command.NetWorkStateReceiver;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * Base of the screens that talk to the camera's command channel and follow the network: from
 * onCreate (or an earlier setBroadcastReceiver) to onDestroy (or cancelBroadcastReceiver) network
 * changes reach OnNetWorkChange (false when no Wi-Fi or Ethernet
 * network is left, true when one is up). cmdR sends one JSON command (Protocol's CWJSON*) to the
 * selected camera's command port and hands the camera's JSON reply to the given handler as a
 * message with that what and the reply text as obj; no reply within the timeout sends nothing.
 */
public abstract class NetWorkActivity extends BaseActivity {
    /** UDP port of the camera's command channel (the same port the HTTP camera answers on); the
     *  system property kopa.device.udp.port moves it, as for discovery and the battery client. */
    static final int COMMAND_PORT = 8196;
    static final int COMMAND_TIMEOUT_MS = 3000;

    protected final String LOG_TAG = getClass().getSimpleName();
    private NetWorkStateReceiver netWorkStateReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBroadcastReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelBroadcastReceiver();
    }

    protected void setBroadcastReceiver() {
        if (netWorkStateReceiver != null) {
            return;
        }
        netWorkStateReceiver = new NetWorkStateReceiver();
        netWorkStateReceiver.setListener(new NetWorkStateReceiver.NetWorkStateListener() {
            @Override
            public void wifiIsLose() {
                OnNetWorkChange(false);
            }

            @Override
            public void ipIsChange() {
                OnNetWorkChange(true);
            }
        });
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        ETGlobal.register(this, netWorkStateReceiver, filter);
    }

    protected void cancelBroadcastReceiver() {
        if (netWorkStateReceiver != null) {
            unregisterReceiver(netWorkStateReceiver);
            netWorkStateReceiver = null;
        }
    }

    void OnNetWorkChange(Boolean isConnected) {
    }

    public void cmdR(final String cmd, final Handler handler, final int what) {
        CameraSearcher.Camera camera = CameraSearcher.INSTANCE.getSelectedCamera();
        final String ip = camera == null ? null : camera.getCameraIP();
        if (TextUtils.isEmpty(ip) || cmd == null) {
            Log.i(LOG_TAG, "cmdR: no camera selected");
            return;
        }
        ThreadManager.getIO().execute(new Runnable() {
            @Override
            public void run() {
                try (DatagramSocket socket = new DatagramSocket()) {
                    socket.setSoTimeout(COMMAND_TIMEOUT_MS);
                    byte[] data = cmd.getBytes(StandardCharsets.UTF_8);
                    socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(ip), Integer.getInteger("kopa.device.udp.port", COMMAND_PORT)));
                    byte[] buffer = new byte[64 * 1024];
                    DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
                    socket.receive(reply);
                    String text = new String(reply.getData(), reply.getOffset(), reply.getLength(), StandardCharsets.UTF_8);
                    handler.sendMessage(handler.obtainMessage(what, text));
                } catch (Exception e) {
                    Log.i(LOG_TAG, "cmdR " + cmd + " failed: " + e);
                }
            }
        });
    }
}
