/*
 * Plays one RTSP URL (rtsp://host[:port]/path, port 554 by default). start() runs the sessions on
 * a thread of their own: OPTIONS, DESCRIBE (the SDP's video media gives SDPInfo and the control
 * URL), SETUP with RTP over UDP (client_port on a socket bound here), PLAY, then GET_PARAMETER as
 * keep-alive at half the session timeout. Each session gets a new H264Stream that receives the RTP
 * packets and decodes them to the surface view or the delegate. A failure (no connection, a status
 * other than 200, an SDP without usable parameter sets, the server closing the connection, or no
 * RTP for RtpTiming.UDP_INACTIVITY_TIMEOUT_MS) sends 9050 to the handler and starts a new session
 * after RETRY_DELAY_MS, until shutdown. The first frame a session's stream renders sends 99061 with
 * obj = this client. The stream's recovery requests are served here: a probe sends a keep-alive at
 * once, a resync sets the session up again (new SETUP and PLAY, so a new SSRC).
 */
package com.quaverel.rtspclient;

import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.view.SurfaceView;

import com.hezb.hplayer.util.Log;
import com.quaverel.rtspclient.RtspClinet.Video.H264Stream;
import com.quaverel.rtspclient.RtspClinet.Video.VideoStream;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class RtspClient {

    private static final String tag = "RtspClient";

    /** Handler message: a session failed (the presenter counts them). */
    public static final int MESSAGE_CONNECTION_ERROR = 9050;
    /** Handler message, obj = this client: the first frame of a session was rendered. */
    public static final int MESSAGE_FIRST_FRAME_RENDERED = 99061;

    static final int DEFAULT_PORT = 554;
    static final int CONNECT_TIMEOUT_MS = 3000;
    static final int RESPONSE_TIMEOUT_MS = 5000;
    static final long RETRY_DELAY_MS = 1000;
    /** How often the session thread looks at the RTSP connection and its events. */
    private static final int SESSION_POLL_MS = 200;

    private static final int EVENT_WAKE = 0;
    private static final int EVENT_INACTIVE = 1;
    private static final int EVENT_PROBE = 2;
    private static final int EVENT_RESYNC = 3;

    /** What the SDP tells of the video: the codec and its parameter sets in Base64, no start codes. */
    public static class SDPInfo {
        public boolean isH265;
        public String SPS;
        public String PPS;
        public String VPS;
    }

    /** Receives decoded frames (NV12) instead of the surface view. */
    public interface RtspClientData {
        void onFrame(byte[] data);

        void resolutionUpdate(int width, int height, int strideWidth, int strideHeight);

        void decodeWillStop();
    }

    /** Copied into each session's H264Stream. */
    public boolean needToFixSPS601;
    public boolean shouldDropFrame;
    public boolean needFixLevelID;
    public boolean isAr2020Camera;
    public int fixedLevelID = 0x29;

    private final String mUrl;
    private volatile Handler mHandler;
    private volatile WeakReference<RtspClientData> mDelegate;
    private volatile SurfaceView mSurfaceView;

    private final Object mLock = new Object();
    private Thread mSessionThread;
    private volatile boolean mShutdown;
    private volatile boolean mDestroyPerformanceMonitor = true;
    private final LinkedBlockingQueue<Integer> mEvents = new LinkedBlockingQueue<>();
    private final AtomicReference<H264Stream> mStream = new AtomicReference<>();
    /** A recording asked for before the session's stream exists; one of the two is set. */
    private String mRecordPath;
    private ParcelFileDescriptor mRecordFd;

    // Session state, used on the session thread only.
    private Socket mSocket;
    private InputStream mIn;
    private OutputStream mOut;
    private int mCSeq;
    private String mSession;
    private int mSessionTimeoutSeconds;

    public RtspClient(String url) {
        mUrl = url;
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    public void setDelegate(RtspClientData delegate) {
        mDelegate = delegate == null ? null : new WeakReference<>(delegate);
    }

    /** Used by the next session's stream; set it before start(). */
    public void setSurfaceView(SurfaceView surfaceView) {
        mSurfaceView = surfaceView;
    }

    /** Starts playing; does nothing while the client already plays or after shutdown. */
    public void start() {
        synchronized (mLock) {
            if (mShutdown || mSessionThread != null) return;
            mSessionThread = new Thread(this::runSessions, "RtspClient-" + mUrl);
            mSessionThread.setDaemon(true);
            mSessionThread.start();
        }
    }

    public void shutdown() {
        shutdown(true);
    }

    /**
     * Ends playing for good: the session thread sends TEARDOWN and stops the stream
     * (H264Stream.stop(destroyPerformanceMonitor)). Waits a few seconds for that.
     */
    public void shutdown(boolean destroyPerformanceMonitor) {
        Thread thread;
        synchronized (mLock) {
            mShutdown = true;
            mDestroyPerformanceMonitor = destroyPerformanceMonitor;
            thread = mSessionThread;
        }
        mEvents.offer(EVENT_WAKE);
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join(RESPONSE_TIMEOUT_MS + 1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // A thread stuck in connect or read is cut loose here.
        closeSocket();
        stopStream();
    }

    public void startRecordMP4(String path) {
        synchronized (mLock) {
            H264Stream stream = mStream.get();
            if (stream != null) {
                stream.startRecord(path);
            } else {
                mRecordPath = path;
                mRecordFd = null;
            }
        }
    }

    public void startRecordMP4(ParcelFileDescriptor fd) {
        synchronized (mLock) {
            H264Stream stream = mStream.get();
            if (stream != null) {
                stream.startRecord(fd);
            } else {
                mRecordFd = fd;
                mRecordPath = null;
            }
        }
    }

    public void stopRecordMP4() {
        synchronized (mLock) {
            mRecordPath = null;
            mRecordFd = null;
            H264Stream stream = mStream.get();
            if (stream != null) {
                stream.stopRecord();
            }
        }
    }

    // ---- sessions ----

    private void runSessions() {
        while (!mShutdown) {
            boolean failed = false;
            try {
                playOneSession();
            } catch (Exception e) {
                failed = true;
                if (!mShutdown) Log.e(tag, "session of " + mUrl + " failed: " + e);
            } finally {
                endSession();
            }
            if (mShutdown) break;
            if (failed) {
                send(MESSAGE_CONNECTION_ERROR);
                try {
                    // Shutdown wakes this wait through the event queue.
                    mEvents.poll(RETRY_DELAY_MS, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        Log.i(tag, "sessions of " + mUrl + " ended");
    }

    /** Returns normally on shutdown or when the stream asks for a resync; throws on failure. */
    private void playOneSession() throws IOException {
        mEvents.clear();
        URI uri = URI.create(mUrl);
        if (!"rtsp".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) {
            throw new IOException("not an RTSP URL: " + mUrl);
        }
        int port = uri.getPort() > 0 ? uri.getPort() : DEFAULT_PORT;
        Socket socket = new Socket();
        synchronized (mLock) {
            if (mShutdown) return;
            mSocket = socket;
        }
        socket.connect(new InetSocketAddress(uri.getHost(), port), CONNECT_TIMEOUT_MS);
        socket.setSoTimeout(RESPONSE_TIMEOUT_MS);
        mIn = new BufferedInputStream(socket.getInputStream());
        mOut = socket.getOutputStream();
        mCSeq = 0;
        mSession = null;
        mSessionTimeoutSeconds = 60;

        request("OPTIONS", mUrl, null);
        Response describe = request("DESCRIBE", mUrl, "Accept: application/sdp\r\n");
        String base = describe.headers.get("content-base");
        if (base == null) base = describe.headers.get("content-location");
        if (base == null) base = mUrl;
        Sdp sdp = Sdp.parse(describe.body, base);

        DatagramSocket udp = new DatagramSocket(0);
        int rtpPort = udp.getLocalPort();
        Response setup;
        try {
            setup = request("SETUP", sdp.control,
                    "Transport: RTP/AVP;unicast;client_port=" + rtpPort + "-" + (rtpPort + 1) + "\r\n");
        } catch (IOException e) {
            udp.close();
            throw e;
        }
        String session = setup.headers.get("session");
        if (session == null) {
            udp.close();
            throw new IOException("SETUP answer without Session");
        }
        String[] sessionParts = session.split(";");
        mSession = sessionParts[0].trim();
        for (String part : sessionParts) {
            String p = part.trim().toLowerCase(Locale.ROOT);
            if (p.startsWith("timeout=")) {
                try {
                    mSessionTimeoutSeconds = Math.max(2, Integer.parseInt(p.substring(8).trim()));
                } catch (NumberFormatException ignored) {
                }
            }
        }

        startStream(sdp.info, udp);
        request("PLAY", sdp.aggregate, "Range: npt=0.000-\r\n");
        Log.i(tag, "playing " + mUrl + " session " + mSession);

        long keepAliveMs = mSessionTimeoutSeconds * 1000L / 2;
        long nextKeepAlive = System.currentTimeMillis() + keepAliveMs;
        socket.setSoTimeout(SESSION_POLL_MS);
        while (!mShutdown) {
            try {
                if (mIn.read() < 0) throw new EOFException("server closed the RTSP connection");
                // A byte nobody asked for (a server request or interleaved data) is ignored.
                continue;
            } catch (SocketTimeoutException ignored) {
            }
            Integer event;
            boolean probe = System.currentTimeMillis() >= nextKeepAlive;
            while ((event = mEvents.poll()) != null) {
                if (event == EVENT_INACTIVE) throw new IOException("no RTP packets for a while");
                if (event == EVENT_RESYNC) {
                    Log.i(tag, "resync asked: setting the session up again");
                    return;
                }
                if (event == EVENT_PROBE) probe = true;
            }
            if (probe && !mShutdown) {
                socket.setSoTimeout(RESPONSE_TIMEOUT_MS);
                Response alive = exchange("GET_PARAMETER", sdp.aggregate, null);
                if (alive.status == 454) throw new IOException("session no longer known to the server");
                socket.setSoTimeout(SESSION_POLL_MS);
                nextKeepAlive = System.currentTimeMillis() + keepAliveMs;
            }
        }
    }

    private void startStream(SDPInfo info, DatagramSocket udp) {
        H264Stream stream;
        try {
            stream = new H264Stream(info, mUrl.endsWith("av0_0"));
        } catch (RuntimeException e) {
            udp.close();
            throw e;
        }
        stream.needToFixSPS601 = needToFixSPS601;
        stream.shouldDropFrame = shouldDropFrame;
        stream.needFixLevelID = needFixLevelID;
        stream.isAr2020Camera = isAr2020Camera;
        stream.fixedLevelID = fixedLevelID;
        WeakReference<RtspClientData> delegate = mDelegate;
        if (delegate != null) stream.delegate = new WeakReference<>(delegate.get());
        stream.setFirstRenderedFrameListener(() -> send(MESSAGE_FIRST_FRAME_RENDERED));
        stream.setRecoveryListener(new VideoStream.RecoveryListener() {
            @Override
            public void onResyncRequired() {
                mEvents.offer(EVENT_RESYNC);
            }

            @Override
            public void onSessionProbeRequired() {
                mEvents.offer(EVENT_PROBE);
            }
        });
        synchronized (mLock) {
            mStream.set(stream);
            if (mRecordPath != null) stream.startRecord(mRecordPath);
            if (mRecordFd != null) stream.startRecord(mRecordFd);
            mRecordPath = null;
            mRecordFd = null;
        }
        stream.startReceiving(udp, () -> mEvents.offer(EVENT_INACTIVE));
        // Starts the decode loop, also when only a delegate takes the frames.
        stream.setSurfaceView(mSurfaceView);
    }

    /** Stops the stream, sends TEARDOWN while the connection is up, closes it. */
    private void endSession() {
        stopStream();
        Socket socket = mSocket;
        if (mSession != null && socket != null && socket.isConnected() && !socket.isClosed()) {
            try {
                socket.setSoTimeout(1000);
                exchange("TEARDOWN", mUrl, null);
            } catch (IOException e) {
                Log.i(tag, "TEARDOWN not answered: " + e);
            }
        }
        mSession = null;
        closeSocket();
    }

    private void stopStream() {
        H264Stream stream = mStream.getAndSet(null);
        if (stream != null) {
            stream.stop(mDestroyPerformanceMonitor);
        }
    }

    private void closeSocket() {
        Socket socket;
        synchronized (mLock) {
            socket = mSocket;
            mSocket = null;
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void send(int what) {
        Handler handler = mHandler;
        if (handler != null) {
            handler.obtainMessage(what, this).sendToTarget();
        }
    }

    // ---- RTSP messages ----

    static final class Response {
        int status;
        final Map<String, String> headers = new HashMap<>();
        String body = "";
    }

    /** Sends a request and requires status 200. */
    private Response request(String method, String url, String extraHeaders) throws IOException {
        Response response = exchange(method, url, extraHeaders);
        if (response.status != 200) {
            throw new IOException(method + " answered " + response.status);
        }
        return response;
    }

    private Response exchange(String method, String url, String extraHeaders) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append(method).append(' ').append(url).append(" RTSP/1.0\r\n");
        sb.append("CSeq: ").append(++mCSeq).append("\r\n");
        sb.append("User-Agent: RtspClient\r\n");
        if (mSession != null) sb.append("Session: ").append(mSession).append("\r\n");
        if (extraHeaders != null) sb.append(extraHeaders);
        sb.append("\r\n");
        mOut.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
        mOut.flush();
        return readResponse(mIn);
    }

    static Response readResponse(InputStream in) throws IOException {
        String statusLine;
        do {
            statusLine = readLine(in);
        } while (statusLine.isEmpty());
        String[] parts = statusLine.split(" ", 3);
        if (parts.length < 2 || !parts[0].startsWith("RTSP/")) {
            throw new IOException("not an RTSP answer: " + statusLine);
        }
        Response response = new Response();
        try {
            response.status = Integer.parseInt(parts[1]);
        } catch (NumberFormatException e) {
            throw new IOException("bad status line: " + statusLine);
        }
        String line;
        while (!(line = readLine(in)).isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                response.headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT),
                        line.substring(colon + 1).trim());
            }
        }
        String length = response.headers.get("content-length");
        if (length != null) {
            int n = Integer.parseInt(length);
            byte[] body = new byte[n];
            int off = 0;
            while (off < n) {
                int r = in.read(body, off, n - off);
                if (r < 0) throw new EOFException("answer body cut short");
                off += r;
            }
            response.body = new String(body, StandardCharsets.UTF_8);
        }
        return response;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) throw new EOFException("server closed the RTSP connection");
            if (c != '\r') line.write(c);
        }
        return line.toString("ISO-8859-1");
    }

    // ---- SDP ----

    /** The first video media of an SDP: codec, parameter sets and the URLs for SETUP and PLAY. */
    static final class Sdp {
        final SDPInfo info = new SDPInfo();
        String control;
        String aggregate;

        static Sdp parse(String text, String base) throws IOException {
            Sdp sdp = new Sdp();
            String sessionControl = null;
            String mediaControl = null;
            String encoding = null;
            String payloadType = null;
            String fmtp = null;
            boolean inVideo = false;
            boolean seenVideo = false;
            boolean inMedia = false;
            for (String raw : text.split("\n")) {
                String line = raw.trim();
                if (line.startsWith("m=")) {
                    if (seenVideo) break;
                    inMedia = true;
                    inVideo = line.startsWith("m=video");
                    seenVideo = inVideo;
                    if (inVideo) {
                        String[] f = line.split(" ");
                        if (f.length >= 4) payloadType = f[3];
                    }
                } else if (line.startsWith("a=control:")) {
                    if (inVideo) mediaControl = line.substring(10).trim();
                    else if (!inMedia) sessionControl = line.substring(10).trim();
                } else if (inVideo && line.startsWith("a=rtpmap:" + payloadType + " ")) {
                    encoding = line.substring(line.indexOf(' ') + 1).trim();
                } else if (inVideo && line.startsWith("a=fmtp:" + payloadType + " ")) {
                    fmtp = line.substring(line.indexOf(' ') + 1).trim();
                }
            }
            if (!seenVideo) throw new IOException("SDP has no video media");
            if (encoding == null) throw new IOException("SDP has no rtpmap for the video");
            String codec = encoding.split("/")[0].toUpperCase(Locale.ROOT);
            if (codec.equals("H265") || codec.equals("HEVC")) {
                sdp.info.isH265 = true;
            } else if (!codec.equals("H264")) {
                throw new IOException("video codec not handled: " + encoding);
            }
            if (fmtp != null) {
                for (String param : fmtp.split(";")) {
                    int eq = param.indexOf('=');
                    if (eq < 0) continue;
                    String key = param.substring(0, eq).trim().toLowerCase(Locale.ROOT);
                    String value = param.substring(eq + 1).trim();
                    if (key.equals("sprop-parameter-sets")) {
                        String[] sets = value.split(",");
                        if (sets.length > 0 && !sets[0].isEmpty()) sdp.info.SPS = sets[0];
                        if (sets.length > 1 && !sets[1].isEmpty()) sdp.info.PPS = sets[1];
                    } else if (key.equals("sprop-vps")) {
                        sdp.info.VPS = value;
                    } else if (key.equals("sprop-sps")) {
                        sdp.info.SPS = value;
                    } else if (key.equals("sprop-pps")) {
                        sdp.info.PPS = value;
                    }
                }
            }
            // H264Stream reads the SDP's SPS and PPS together and needs them for the decoder size.
            if (!sdp.info.isH265 && (sdp.info.SPS == null || sdp.info.PPS == null)) {
                throw new IOException("SDP lacks the SPS or PPS (sprop-parameter-sets)");
            }
            sdp.aggregate = resolve(base, sessionControl);
            sdp.control = resolve(sdp.aggregate, mediaControl);
            return sdp;
        }

        private static String resolve(String base, String control) {
            if (control == null || control.isEmpty() || control.equals("*")) return base;
            if (control.regionMatches(true, 0, "rtsp://", 0, 7)) return control;
            return base.endsWith("/") ? base + control : base + "/" + control;
        }
    }
}
