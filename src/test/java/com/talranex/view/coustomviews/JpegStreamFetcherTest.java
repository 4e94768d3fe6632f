package com.talranex.view.coustomviews;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.talranex.Waits;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * How JpegStreamFetcher cuts frames out of the stream: a chunked HTTP response whose chunks each
 * arrive as one read of the fetcher, so the test sets where the reads begin and end.
 */
@RunWith(RobolectricTestRunner.class)
public class JpegStreamFetcherTest {
    private ServerSocket server;
    private JpegStreamFetcher fetcher;
    private final List<byte[]> frames = new ArrayList<>();
    private final JpegStreamFetcher.JpegStreamListener listener = new JpegStreamFetcher.JpegStreamListener() {
        @Override
        public void onImageReceived(byte[] imageData, int length) {
            synchronized (frames) {
                frames.add(Arrays.copyOf(imageData, length));
            }
        }

        @Override public void onConnectionEstablished() { }
        @Override public void onConnectionError() { }
        @Override public void onConnectionFailed() { }
        @Override public void reconnect() { }
        @Override public void cleanupResources() { }
    };

    @After
    public void tearDown() throws IOException {
        if (fetcher != null) fetcher.stop();
        if (server != null) server.close();
    }

    /** A fake JPEG of the length: SOI, bytes without 0xFF, EOI. */
    private static byte[] jpeg(int length, int seed) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) b[i] = (byte) ((i * 31 + seed) & 0x7F);
        b[0] = (byte) 0xFF; b[1] = (byte) 0xD8;
        b[length - 2] = (byte) 0xFF; b[length - 1] = (byte) 0xD9;
        return b;
    }

    private static byte[] join(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object p : parts) {
            byte[] b = p instanceof String ? ((String) p).getBytes(StandardCharsets.US_ASCII) : (byte[]) p;
            out.write(b, 0, b.length);
        }
        return out.toByteArray();
    }

    /** Serves one connection: the response head, then each chunk as one write with a pause; then keeps it open. */
    private String serve(byte[]... chunks) throws IOException {
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            try (Socket s = server.accept()) {
                InputStream in = s.getInputStream();
                for (int last = 0, c; (c = in.read()) >= 0; ) {     // the request, up to its empty line
                    last = (last << 8 | c) & 0xFFFFFFFF;
                    if (last == 0x0D0A0D0A) break;
                }
                OutputStream out = s.getOutputStream();
                out.write(join("HTTP/1.1 200 OK\r\nContent-Type: multipart/x-mixed-replace;boundary=b\r\n"
                        + "Transfer-Encoding: chunked\r\nConnection: close\r\n\r\n"));
                out.flush();
                for (byte[] chunk : chunks) {
                    Thread.sleep(60);
                    out.write(join(Integer.toHexString(chunk.length) + "\r\n", chunk, "\r\n"));
                    out.flush();
                }
                in.read(); // until the fetcher closes
            } catch (IOException | InterruptedException ignored) {
            }
        });
        t.setDaemon(true);
        t.start();
        return "http://127.0.0.1:" + server.getLocalPort() + "/";
    }

    /** Fetches url and expects exactly these frames within the wait, none after a short pause. */
    private void assertFetches(String url, long waitMs, byte[]... expected) throws Exception {
        fetcher = new JpegStreamFetcher(url, listener);
        fetcher.start();
        Waits.until(() -> { synchronized (frames) { return frames.size() >= expected.length; } }, waitMs);
        Thread.sleep(200);
        synchronized (frames) {
            assertEquals(expected.length, frames.size());
            for (int i = 0; i < expected.length; i++) assertArrayEquals(expected[i], frames.get(i));
        }
    }

    @Test
    public void framesAreCutFromStartToEndMarkerAcrossReadsWithTextAroundThem() throws Exception {
        byte[] a = jpeg(2500, 1);
        byte[] b = jpeg(1800, 2);
        String part = "--b\r\nContent-Type: image/jpeg\r\nContent-Length: 2500\r\n\r\n";
        String url = serve(
                join("--b\r\n"),                                               // no start marker: skipped
                join(part, Arrays.copyOfRange(a, 0, 700)),                     // start marker inside the read
                Arrays.copyOfRange(a, 700, 1400),                              // middle of the frame
                join(Arrays.copyOfRange(a, 1400, 2500), "\r\n--b\r\n"),        // end marker inside the read
                join("Content-Type: image/jpeg\r\n\r\n", Arrays.copyOfRange(b, 0, 1400)),
                join(Arrays.copyOfRange(b, 1400, 1800), "\r\n"));
        assertFetches(url, 10000, a, b);
    }

    /** A read holding a whole frame and the start of the next: both come out whole. */
    @Test
    public void aReadWithAWholeFrameAndTheNextOnesStartGivesBoth() throws Exception {
        byte[] a = jpeg(600, 1);
        byte[] b = jpeg(1000, 2);
        String part = "--b\r\nContent-Type: image/jpeg\r\n\r\n";
        String url = serve(
                join(part, a, "\r\n" + part, Arrays.copyOfRange(b, 0, 500)),
                join(Arrays.copyOfRange(b, 500, 1000), "\r\n"));
        assertFetches(url, 5000, a, b);
    }
}
