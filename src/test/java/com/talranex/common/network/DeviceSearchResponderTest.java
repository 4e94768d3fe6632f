/*
 * Checks that DeviceSearchResponder downloads an image list only when the list comes from the host
 * whose search it answered. Three UDP sockets act as the searching peer, the port replies are
 * expected on, and a second host on another loopback address. A local HttpServer records each
 * requested path and answers with one byte. Commands are DeviceSearchCMD objects encoded with Gson
 * and sent to the responder's fixed port.
 */
package com.talranex.common.network;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;
import com.talranex.Waits;
import com.talranex.model.DeviceSearchCMD;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.camera.StandInCamera;

@RunWith(RobolectricTestRunner.class)
public class DeviceSearchResponderTest {
    /**
     * The search reply is awaited on PEER_PORT rather than on the peer's own ephemeral port, so a
     * separate socket is bound there.
     */
    private static final int RESPONDER_PORT = 8299;
    private static final int PEER_PORT = 59123;
    private static final String CAMERA_IP = "10.10.1.1";

    /** A peer's image list is fetched when it comes from the peer whose search was answered, not from another host. */
    @Test
    public void downloadsTheImageListOfThePeerThatSearched() throws Exception {
        List<String> fetched = new CopyOnWriteArrayList<>();
        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/", exchange -> {
            fetched.add(exchange.getRequestURI().getPath());
            StandInCamera.send(exchange, 200, "image/jpeg", new byte[]{1});
        });
        images.start();
        Robolectric.buildActivity(Activity.class).setup(); // shows the download's result
        DeviceSearchResponder.INSTANCE.registerReceiver(RuntimeEnvironment.getApplication());
        DeviceSearchResponder.INSTANCE.setCameraIP(CAMERA_IP);
        try (DatagramSocket peer = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
             DatagramSocket peerReplies = new DatagramSocket(new InetSocketAddress("127.0.0.1", PEER_PORT));
             DatagramSocket otherHost = new DatagramSocket(new InetSocketAddress("127.0.0.2", 0))) {
            // A 500 ms receive timeout turns a missing reply into false, so the wait sends the
            // search again.
            peerReplies.setSoTimeout(500);
            // the responder binds its port on a pool thread: search until it answers
            Waits.until(() -> send(peer, new DeviceSearchCMD(DeviceSearchCMD.ACTION_SEARCH, CAMERA_IP, null))
                    && received(peerReplies), 15000);

            // The trailing slash means each file name becomes a request path such as /peer.jpg.
            String baseUrl = "http://127.0.0.1:" + images.getAddress().getPort() + "/";
            // The other host's list is sent first. If the responder accepted it, /other.jpg would
            // appear among the fetched paths.
            send(otherHost, imageList(baseUrl, "other.jpg"));
            send(peer, imageList(baseUrl, "peer.jpg"));
            Waits.until(() -> fetched.contains("/peer.jpg"), 10000);
            // The extra wait gives a late fetch of other.jpg time to arrive, so the equality check
            // would catch it.
            Thread.sleep(500);
            assertEquals(Collections.singletonList("/peer.jpg"), fetched);
        } finally {
            images.stop(0);
        }
    }

    private static DeviceSearchCMD imageList(String baseUrl, String name) {
        DeviceSearchCMD list = new DeviceSearchCMD(DeviceSearchCMD.DOWNLOAD_IMAGE_LIST, CAMERA_IP, null);
        list.baseUrl = baseUrl;
        list.downloadList = Collections.singletonList(name);
        return list;
    }

    /**
     * Returns false when sending fails, so the polling wait treats it as not yet answered and
     * retries.
     */
    private static boolean send(DatagramSocket from, DeviceSearchCMD command) {
        byte[] bytes = new Gson().toJson(command).getBytes(StandardCharsets.UTF_8);
        try {
            from.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName("127.0.0.1"), RESPONDER_PORT));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Any datagram counts as an answer; its content is not checked.
     */
    private static boolean received(DatagramSocket socket) {
        try {
            socket.receive(new DatagramPacket(new byte[2048], 2048));
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
