package com.talranex.common.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;
import com.talranex.Waits;
import com.talranex.app.ETGlobal;
import com.talranex.common.network.wifi.WifiUtils;
import com.talranex.model.DeviceSearchCMD;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DeviceSearchResponderTest {
    private static final InetSocketAddress RESPONDER = new InetSocketAddress("127.0.0.1", 8299);

    @Test
    public void answersAPeersSearchWithThisPhone() throws Exception {
        DeviceSearchResponder.INSTANCE.setDeviceName("Lab phone");
        try (DatagramSocket peer = peer()) {
            DeviceSearchCMD reply = search(peer);
            assertEquals(DeviceSearchCMD.ACTION_SEARCH_REPLY, reply.action);
            assertEquals("127.0.0.1", reply.cameraIP);
            assertEquals("Lab phone", reply.device.name);
            assertEquals(WifiUtils.getIPAddress(true), reply.device.ip);
        }
    }

    /** A peer listens where the responder answers: the sender's address, port 59123. */
    private static DatagramSocket peer() throws Exception {
        DatagramSocket peer = new DatagramSocket(new InetSocketAddress("127.0.0.1", 59123));
        peer.setSoTimeout(500);
        return peer;
    }

    /** Searches until the responder, which binds its socket in the background, answers. */
    private static DeviceSearchCMD search(DatagramSocket peer) throws Exception {
        send(peer, new DeviceSearchCMD(DeviceSearchCMD.ACTION_SEARCH, "127.0.0.1", null));
        DatagramPacket in = new DatagramPacket(new byte[2000], 2000);
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try {
                peer.receive(in);
                return new Gson().fromJson(new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8),
                        DeviceSearchCMD.class);
            } catch (SocketTimeoutException e) {
                if (System.currentTimeMillis() > end) throw e;
                send(peer, new DeviceSearchCMD(DeviceSearchCMD.ACTION_SEARCH, "127.0.0.1", null));
            }
        }
    }

    private static void send(DatagramSocket peer, DeviceSearchCMD cmd) throws Exception {
        byte[] bytes = new Gson().toJson(cmd).getBytes(StandardCharsets.UTF_8);
        peer.send(new DatagramPacket(bytes, bytes.length, RESPONDER));
    }

    @Test
    public void downloadsThePushedImagesInsideItsFolderOnly() throws Exception {
        byte[] image = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 4);
        server.createContext("/images/", ex -> {
            ex.sendResponseHeaders(200, image.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(image);
            }
        });
        server.start();
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            DeviceSearchResponder.INSTANCE.registerReceiver(RuntimeEnvironment.getApplication());
            DeviceSearchCMD push = new DeviceSearchCMD(DeviceSearchCMD.DOWNLOAD_IMAGE_LIST, "127.0.0.1", null);
            push.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/images/";
            push.downloadList = Arrays.asList("pushed.jpg", "../outside.jpg");
            try (DatagramSocket peer = peer()) {
                search(peer);
                send(peer, push);
            }
            File folder = new File(ETGlobal.userImagePath());
            File pushed = new File(folder, "pushed.jpg.tmp");
            Waits.until(() -> pushed.length() == image.length, 10000);
            assertArrayEquals(image, Files.readAllBytes(pushed.toPath()));
            assertFalse(new File(folder.getParentFile(), "outside.jpg.tmp").exists());
            Waits.until(() -> shows(activity.getWindow().getDecorView(), "All photos downloaded"), 5000);
        } finally {
            server.stop(0);
        }
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
