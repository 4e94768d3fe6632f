/*
 * Drives RtspClient against a one-connection RTSP server scripted on a loopback socket, and checks
 * its SDP parsing and an H264Stream's size readout directly. play builds a client, gives it the
 * shared main-looper handler and a Robolectric SurfaceView, and starts it. Each message the client
 * posts is copied into handled, and got searches that list while Waits.until pumps the main
 * looper. The decoder is registered before each test, and the last client played is shut down
 * after it.
 */
package com.quaverel.rtspclient;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceView;

import com.talranex.Waits;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.quaverel.rtspclient.RtspClinet.Video.H264Stream;

import standin.camera.HostAvcDecoder;

@RunWith(RobolectricTestRunner.class)
public class RtspClientTest {
    private final List<Message> handled = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Message.obtain(msg) stores a copy, because the looper may recycle the original after
            // handleMessage returns, which would reset its what in the list.
            handled.add(Message.obtain(msg));
        }
    };
    private RtspClient client;

    @Before
    public void decoder() {
        HostAvcDecoder.register();
    }

    @After
    public void shutdown() {
        // Only the most recent client is held here; the first client of the two-part test is shut
        // down by the test itself.
        if (client != null) client.shutdown();
    }

    private boolean got(int what) {
        return handled.stream().anyMatch(m -> m.what == what);
    }

    private RtspClient play(String url) {
        client = new RtspClient(url);
        client.setHandler(handler);
        client.setSurfaceView(new SurfaceView(RuntimeEnvironment.getApplication()));
        client.start();
        return client;
    }

    /** A server that answers OPTIONS with 200 and DESCRIBE with the given answer. */
    private int scriptedServer(String describeAnswer) throws IOException {
        // Port 0 lets the system pick a free port, and the socket listens on loopback only. The
        // port can be returned before the thread accepts, because a client's connect is queued in
        // the backlog.
        ServerSocket serverSocket = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            try (ServerSocket ss = serverSocket; Socket s = ss.accept()) {
                InputStream in = s.getInputStream();
                OutputStream out = s.getOutputStream();
                // The server never parses the method, so it relies on the client sending OPTIONS
                // first and DESCRIBE second: the first request gets the fixed 200 with CSeq 1, and
                // the second gets describeAnswer.
                for (String answer : new String[]{"RTSP/1.0 200 OK\r\nCSeq: 1\r\n\r\n", describeAnswer}) {
                    // Each request is read one byte at a time until the blank line that ends its
                    // headers.
                    StringBuilder request = new StringBuilder();
                    while (!request.toString().endsWith("\r\n\r\n")) request.append((char) in.read());
                    out.write(answer.getBytes(StandardCharsets.ISO_8859_1));
                }
                // Reads until the client closes, so the socket stays open while the client handles
                // the DESCRIBE answer.
                while (in.read() >= 0) { }
            } catch (IOException ignored) {
            }
        });
        // As a daemon, a server thread still blocked in accept cannot keep the JVM alive after the
        // tests.
        t.setDaemon(true);
        t.start();
        return serverSocket.getLocalPort();
    }

    @Test
    public void reportsABadStatusAndAnSdpWithoutPps() throws Exception {
        // A 404 to DESCRIBE must surface as MESSAGE_CONNECTION_ERROR.
        play("rtsp://127.0.0.1:" + scriptedServer("RTSP/1.0 404 Not Found\r\nCSeq: 2\r\n\r\n") + "/av0_1");
        Waits.until(() -> got(RtspClient.MESSAGE_CONNECTION_ERROR), 5000);
        client.shutdown();

        // Clearing the list stops the second wait from passing on the first client's error.
        handled.clear();
        // The DESCRIBE succeeds, but sprop-parameter-sets holds a single set with no
        // comma-separated second one, so this SDP must also end in a connection error.
        String sdp = "v=0\r\nm=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n"
                + "a=fmtp:96 packetization-mode=1;sprop-parameter-sets=Z0IAHpWoKA9k\r\n";
        // Content-Length uses sdp.length(); the char count equals the byte count because the
        // answer is encoded as ISO-8859-1, one byte per char.
        play("rtsp://127.0.0.1:" + scriptedServer("RTSP/1.0 200 OK\r\nCSeq: 2\r\nContent-Length: "
                + sdp.length() + "\r\n\r\n" + sdp) + "/av0_1");
        Waits.until(() -> got(RtspClient.MESSAGE_CONNECTION_ERROR), 5000);
    }

    /** The video track's control and the size in a High-profile SPS, with an audio track listed first. */
    @Test
    public void readsTheVideoTrackOfTheSdpAndTheSizeOfAHighProfileSps() throws Exception {
        // The audio m= section comes first with its own control line, so the parser must take the
        // control from the video section.
        String text = "v=0\r\nm=audio 0 RTP/AVP 0\r\na=control:trackID=1\r\nm=video 0 RTP/AVP 96\r\n"
                + "a=rtpmap:96 H264/90000\r\na=fmtp:96 sprop-parameter-sets=Z0IAHpWoKA9k,aM4G4g==\r\na=control:trackID=0\r\n";
        RtspClient.Sdp sdp = RtspClient.Sdp.parse(text, "rtsp://127.0.0.1/av0_0");
        // The SDP has no session-level control, so the aggregate stays the request URL, and the
        // track URL is that URL plus a slash and trackID=0.
        assertEquals("rtsp://127.0.0.1/av0_0", sdp.aggregate);
        assertEquals("rtsp://127.0.0.1/av0_0/trackID=0", sdp.control);

        RtspClient.SDPInfo info = new RtspClient.SDPInfo();
        info.SPS = "Z2QAKK0A2UB4AiflQA=="; // High profile, 1920x1080
        info.PPS = "aO48gA==";
        H264Stream stream = new H264Stream(info, true);
        try {
            assertArrayEquals(new int[]{1920, 1080}, stream.getPicInfo());
        } finally {
            // Stopping in finally releases the stream even when the size assertion fails.
            stream.stop();
        }
    }
}
