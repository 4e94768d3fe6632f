/*
 * Stand-in camera part (a device): the camera's RTSP server on loopback. It serves the main
 * stream at /av0_0 (2048x1152) and the sub stream at /av0_1 (320x180) on TCP port
 * `kopa.rtsp.port` (default 554, as the app's URLs carry no port then). Answers OPTIONS,
 * DESCRIBE (SDP with sprop-parameter-sets = SPS,PPS), SETUP (RTP over UDP to the client_port),
 * PLAY, GET_PARAMETER and TEARDOWN. The video is H.264 Baseline encoded with JCodec from pictures
 * made here (a moving bar on a gradient), a clip of FRAMES frames starting with an IDR, looped at
 * FPS; RTP payload type 96, 90 kHz timestamps, a new SSRC per session, SPS+PPS as STAP-A, small
 * NAL units as single packets, larger ones as FU-A. stop() closes every connection.
 */
package standin.camera;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves the camera's RTSP paths /av0_0 and /av0_1 from a fixed clip. Unlike a live camera, each
 * path gives a clip of FRAMES frames, encoded once per class loader and replayed in a loop. The
 * RTP timestamps and sequence numbers keep rising across loops while the pictures repeat. Only
 * unicast RTP over UDP to the client_port named in SETUP is served, with no RTCP sent.
 */
public class RtspServer {
    public static final int FRAMES = 8;
    public static final int FPS = 10;
    static final int MTU_PAYLOAD = 1400;

    private static final Map<String, Clip> CLIPS = new ConcurrentHashMap<>();

    private final InetAddress address;
    private final int port;
    private ServerSocket serverSocket;
    private final List<Socket> connections = new CopyOnWriteArrayList<>();
    private final Random random = new Random();
    private volatile boolean stopped;

    public RtspServer(InetAddress address, int port) {
        this.address = address;
        this.port = port;
    }

    /** The port the app's URL takes: `kopa.rtsp.port`, else RTSP's 554. */
    public static int configuredPort() {
        return Integer.getInteger("kopa.rtsp.port", 554);
    }

    public static RtspServer start(InetAddress address) throws IOException {
        RtspServer server = new RtspServer(address, configuredPort());
        server.start();
        return server;
    }

    /** The bound port (useful when constructed with port 0). */
    public int port() {
        return serverSocket.getLocalPort();
    }

    public synchronized void start() throws IOException {
        serverSocket = bind(new InetSocketAddress(address, port));
        Thread t = new Thread(this::acceptLoop, "standin-rtsp-" + port);
        t.setDaemon(true);
        t.start();
        // JCodec is slow: the clips are made ahead, once per class loader (DESCRIBE waits for them).
        Thread encoder = new Thread(() -> {
            clipFor("/av0_1");
            clipFor("/av0_0");
        }, "standin-rtsp-encoder");
        encoder.setDaemon(true);
        encoder.start();
    }

    /**
     * A listening socket on the address; a camera stopped just before may still hold the port for
     * a moment (its accepting thread is ending), so a busy port is tried again for up to 3 s.
     */
    static ServerSocket bind(InetSocketAddress at) throws IOException {
        long end = System.currentTimeMillis() + 3000;
        while (true) {
            ServerSocket socket = new ServerSocket();
            socket.setReuseAddress(true);
            try {
                socket.bind(at);
                return socket;
            } catch (java.net.BindException e) {
                socket.close();
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException interrupted) {
                    throw e;
                }
            }
        }
    }

    public void stop() {
        stopped = true;
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (IOException ignored) {
        }
        for (Socket s : connections) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void acceptLoop() {
        while (!stopped) {
            try {
                Socket s = serverSocket.accept();
                connections.add(s);
                Thread t = new Thread(() -> serve(s), "standin-rtsp-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!stopped) System.err.println("standin rtsp accept: " + e);
            }
        }
    }

    // ---- one RTSP connection ----

    private void serve(Socket socket) {
        Sender sender = null;
        String session = null;
        Clip clip = null;
        int clientRtpPort = -1;
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            OutputStream out = s.getOutputStream();
            String requestLine;
            while ((requestLine = in.readLine()) != null) {
                if (requestLine.isEmpty()) continue;
                Map<String, String> headers = new HashMap<>();
                String line;
                while ((line = in.readLine()) != null && !line.isEmpty()) {
                    int colon = line.indexOf(':');
                    if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
                }
                String[] parts = requestLine.split(" ");
                String method = parts[0];
                String url = parts.length > 1 ? parts[1] : "";
                String cseq = headers.getOrDefault("cseq", "0");
                switch (method) {
                    case "OPTIONS":
                        reply(out, cseq, 200, "Public: OPTIONS, DESCRIBE, SETUP, PLAY, GET_PARAMETER, TEARDOWN\r\n", null);
                        break;
                    case "DESCRIBE": {
                        Clip c = clipFor(url);
                        if (c == null) {
                            reply(out, cseq, 404, "", null);
                            break;
                        }
                        clip = c;
                        String base = url.endsWith("/") ? url : url + "/";
                        reply(out, cseq, 200, "Content-Base: " + base + "\r\nContent-Type: application/sdp\r\n", clip.sdp(address));
                        break;
                    }
                    case "SETUP": {
                        String transport = headers.getOrDefault("transport", "");
                        int i = transport.indexOf("client_port=");
                        if (clip == null || i < 0) {
                            reply(out, cseq, 461, "", null);
                            break;
                        }
                        String ports = transport.substring(i + 12).split(";")[0];
                        clientRtpPort = Integer.parseInt(ports.split("-")[0]);
                        session = Long.toHexString(random.nextLong() & 0xFFFFFFFFL);
                        reply(out, cseq, 200, "Transport: RTP/AVP;unicast;client_port=" + ports
                                + ";server_port=" + port + "-" + (port + 1) + "\r\nSession: " + session + ";timeout=60\r\n", null);
                        break;
                    }
                    case "PLAY":
                        if (session == null || !session.equals(headers.get("session"))) {
                            reply(out, cseq, 454, "", null);
                            break;
                        }
                        if (sender == null) {
                            sender = new Sender(clip, new InetSocketAddress(s.getInetAddress(), clientRtpPort), random.nextInt());
                            sender.start();
                        }
                        reply(out, cseq, 200, "Session: " + session + "\r\nRange: npt=0.000-\r\n", null);
                        break;
                    case "GET_PARAMETER":
                        reply(out, cseq, session != null && session.equals(headers.get("session")) ? 200 : 454,
                                session != null ? "Session: " + session + "\r\n" : "", null);
                        break;
                    case "TEARDOWN":
                        if (sender != null) sender.halt();
                        sender = null;
                        session = null;
                        reply(out, cseq, 200, "", null);
                        break;
                    default:
                        reply(out, cseq, 405, "", null);
                }
            }
        } catch (IOException e) {
            // The client went away or the server stopped.
        } finally {
            if (sender != null) sender.halt();
            connections.remove(socket);
        }
    }

    private static void reply(OutputStream out, String cseq, int status, String headers, String body) throws IOException {
        String reason = status == 200 ? "OK" : status == 404 ? "Not Found" : status == 454 ? "Session Not Found" : "Error";
        StringBuilder sb = new StringBuilder("RTSP/1.0 ").append(status).append(' ').append(reason).append("\r\n");
        sb.append("CSeq: ").append(cseq).append("\r\n").append(headers);
        byte[] content = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        if (body != null) sb.append("Content-Length: ").append(content.length).append("\r\n");
        sb.append("\r\n");
        out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(content);
        out.flush();
    }

    /** The clip of /av0_0 (main) or /av0_1 (sub), encoded at first use; null for other paths. */
    static Clip clipFor(String url) {
        String path = url.replaceAll("/+$", "");
        if (path.endsWith("/av0_0")) return CLIPS.computeIfAbsent("main", k -> new Clip(2048, 1152));
        if (path.endsWith("/av0_1")) return CLIPS.computeIfAbsent("sub", k -> new Clip(320, 180));
        return null;
    }

    // ---- the video ----

    /** FRAMES access units (NAL units without start codes), the first an IDR with SPS and PPS. */
    static final class Clip {
        final int width, height;
        final List<List<byte[]>> frames = new ArrayList<>();
        byte[] sps, pps;

        Clip(int width, int height) {
            this.width = width;
            this.height = height;
            H264Encoder encoder = H264Encoder.createH264Encoder();
            encoder.setKeyInterval(FRAMES);
            for (int n = 0; n < FRAMES; n++) {
                Picture picture = picture(n);
                ByteBuffer out = ByteBuffer.allocate(encoder.estimateBufferSize(picture));
                ByteBuffer data = encoder.encodeFrame(picture, out).getData();
                List<byte[]> nals = new ArrayList<>();
                for (ByteBuffer nal : H264Utils.splitFrame(data)) {
                    byte[] b = new byte[nal.remaining()];
                    nal.get(b);
                    if ((b[0] & 0x1F) == 7 && sps == null) sps = b;
                    if ((b[0] & 0x1F) == 8 && pps == null) pps = b;
                    nals.add(b);
                }
                frames.add(nals);
            }
        }

        /** A grey gradient with a white bar that moves right from frame to frame. */
        private Picture picture(int n) {
            Picture p = Picture.create(width, height, ColorSpace.YUV420J);
            byte[] y = p.getPlaneData(0);
            int barX = n * width / FRAMES;
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int v = col >= barX && col < barX + width / 16 ? 235 : 40 + (row * 160 / height);
                    y[row * width + col] = (byte) (v - 128);
                }
            }
            // Chroma planes stay 0, which JCodec reads as 128 (no colour).
            return p;
        }

        String sdp(InetAddress address) {
            Base64.Encoder b64 = Base64.getEncoder();
            String profileLevel = String.format("%02x%02x%02x", sps[1] & 0xFF, sps[2] & 0xFF, sps[3] & 0xFF);
            return "v=0\r\n"
                    + "o=- 1 1 IN IP4 " + address.getHostAddress() + "\r\n"
                    + "s=Stand-in camera\r\n"
                    + "c=IN IP4 0.0.0.0\r\n"
                    + "t=0 0\r\n"
                    + "a=control:*\r\n"
                    + "m=video 0 RTP/AVP 96\r\n"
                    + "a=rtpmap:96 H264/90000\r\n"
                    + "a=fmtp:96 packetization-mode=1;profile-level-id=" + profileLevel
                    + ";sprop-parameter-sets=" + b64.encodeToString(sps) + "," + b64.encodeToString(pps) + "\r\n"
                    + "a=control:trackID=0\r\n";
        }
    }

    /** Sends the clip in a loop as RTP to one client until halted. */
    private final class Sender extends Thread {
        private final Clip clip;
        private final InetSocketAddress target;
        private final int ssrc;
        private volatile boolean running = true;
        private int sequence = random.nextInt(0x10000);
        private long timestamp = random.nextInt() & 0xFFFFFFFFL;

        Sender(Clip clip, InetSocketAddress target, int ssrc) {
            super("standin-rtp-" + target.getPort());
            setDaemon(true);
            this.clip = clip;
            this.target = target;
            this.ssrc = ssrc;
        }

        void halt() {
            running = false;
            interrupt();
        }

        @Override
        public void run() {
            try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(address, 0))) {
                long next = System.nanoTime();
                while (running && !stopped) {
                    for (List<byte[]> frame : clip.frames) {
                        if (!running || stopped) return;
                        for (byte[] packet : packetize(frame)) {
                            socket.send(new DatagramPacket(packet, packet.length, target));
                        }
                        timestamp += 90000 / FPS;
                        next += 1_000_000_000L / FPS;
                        long sleepNs = next - System.nanoTime();
                        if (sleepNs > 0) Thread.sleep(sleepNs / 1_000_000, (int) (sleepNs % 1_000_000));
                    }
                }
            } catch (InterruptedException | IOException e) {
                // Halted, or the server stopped.
            }
        }

        /** One access unit as RTP packets: a leading SPS+PPS pair as STAP-A, then single NAL or FU-A. */
        List<byte[]> packetize(List<byte[]> nals) {
            List<byte[]> payloads = new ArrayList<>();
            int i = 0;
            if (nals.size() >= 2 && (nals.get(0)[0] & 0x1F) == 7 && (nals.get(1)[0] & 0x1F) == 8) {
                byte[] a = nals.get(0), b = nals.get(1);
                ByteBuffer stap = ByteBuffer.allocate(1 + 2 + a.length + 2 + b.length);
                stap.put((byte) ((a[0] & 0x60) | 24)).putShort((short) a.length).put(a).putShort((short) b.length).put(b);
                payloads.add(stap.array());
                i = 2;
            }
            for (; i < nals.size(); i++) {
                byte[] nal = nals.get(i);
                if (nal.length <= MTU_PAYLOAD) {
                    payloads.add(nal);
                    continue;
                }
                for (int off = 1; off < nal.length; off += MTU_PAYLOAD - 2) {
                    int len = Math.min(MTU_PAYLOAD - 2, nal.length - off);
                    byte[] fu = new byte[2 + len];
                    fu[0] = (byte) ((nal[0] & 0xE0) | 28);
                    fu[1] = (byte) ((nal[0] & 0x1F) | (off == 1 ? 0x80 : 0) | (off + len == nal.length ? 0x40 : 0));
                    System.arraycopy(nal, off, fu, 2, len);
                    payloads.add(fu);
                }
            }
            List<byte[]> packets = new ArrayList<>();
            for (int p = 0; p < payloads.size(); p++) {
                byte[] payload = payloads.get(p);
                byte[] packet = new byte[12 + payload.length];
                packet[0] = (byte) 0x80;
                packet[1] = (byte) ((p == payloads.size() - 1 ? 0x80 : 0) | 96);
                ByteBuffer.wrap(packet, 2, 10).putShort((short) sequence++).putInt((int) timestamp).putInt(ssrc);
                System.arraycopy(payload, 0, packet, 12, payload.length);
                packets.add(packet);
            }
            return packets;
        }
    }
}
