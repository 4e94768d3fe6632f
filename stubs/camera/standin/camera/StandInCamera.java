/*
 * Stand-in camera (a device): not part of the app. It plays a WiFi microscope camera on this
 * machine so the app can be run and tested here: it answers the app's camera discovery and the
 * first HTTP requests, bound to a loopback address only, and never sends to any other address.
 * Written from the app's own client code (CameraSearcher.kt receive loop, getCameraName,
 * checkHttpCameraIsValid, isValidCameraName; CameraType.kt search codes).
 */
package standin.camera;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One stand-in device on one loopback address. IPC mode answers the binary search probe on UDP
 * 59123 with the 844-byte reply; HTTP mode answers the text probe {@code echo} on its UDP command
 * port with {@code ostec}. In both modes the battery board ({@link StandInBattery}) answers on the
 * UDP command port, and HTTP is served on TCP 8196. The UDP command port is 8196 as on the device,
 * or the one the system property {@code kopa.device.udp.port} names (the app's own battery client
 * holds UDP 8196 on this machine, so tests and the start move the device's to another port); the
 * other ports are fixed because the app hard-codes them. An instance is single-use: start() once,
 * stop() any number of times.
 */
public class StandInCamera {
    /** Port of the app's binary probe (CameraSearcher.IPC_PORT). */
    public static final int SEARCH_PORT = 59123;
    /** Port of the app's text probe and of its HTTP requests (CameraSearcher.HTTP_PORT). */
    public static final int HTTP_PORT = 8196;

    /** Reply length the app requires for a binary reply ({@code packet.length == 0x34c}). */
    public static final int REPLY_LENGTH = 0x34C;
    /** Offsets into the binary reply, as CameraSearcher.INDEX_* read them. */
    public static final int OFF_TYPE = 0x40;
    public static final int OFF_NAME = 0x44;      // 32 bytes, UTF-8, NUL-padded
    public static final int OFF_MAC = 0x8B;       // 3 bytes
    public static final int OFF_SSID = 0x248;     // 3 bytes; non-zero only for USB types
    public static final int OFF_SN = 0x258;       // 32 bytes
    public static final int OFF_VERSION = 0x2A4;  // 24 bytes
    public static final int OFF_FW = 0x2BC;       // 24 bytes

    /** A version with this prefix makes the app skip the reply; the default avoids it. */
    public static final String SKIPPED_VERSION_PREFIX = "6.1.147.200_ASC_3.9";

    private final InetAddress address;
    private final boolean httpType;
    private final int udpPort = Integer.getInteger("kopa.device.udp.port", HTTP_PORT);
    private final StandInBattery battery = new StandInBattery();
    private final StandInVideoSettings videoSettings = new StandInVideoSettings();

    private volatile String name = "KoPa5_STANDIN";
    private volatile int typeByte = 0x59;                 // IPC_IMX678_8mp_std
    private volatile String firmware = "V078_STANDIN";    // chars 2..3 = "78"
    private volatile String version = "1.0.0_STANDIN";
    private volatile String serial = "STANDIN-0001";
    private volatile byte[] macTail = {0x0A, 0x5D, 0x01};
    private volatile byte[] ssidBytes = {0, 0, 0};

    private final List<DatagramSocket> udpSockets = new ArrayList<>();
    private final List<Thread> threads = new ArrayList<>();
    private final AtomicInteger repliesSent = new AtomicInteger();
    private HttpServer server;
    private RtspServer rtsp;
    private ExecutorService httpExecutor;
    private MotorStage motorStage;
    private JpegStream jpegStream;
    private boolean started;
    private boolean stopped;

    /**
     * @param host     loopback address to bind, e.g. "127.0.0.1" (anything else is refused)
     * @param httpType false: announce as IPC camera (binary reply on 59123);
     *                 true: announce as HTTP camera type ({@code ostec} on UDP 8196)
     */
    public StandInCamera(String host, boolean httpType) {
        try {
            this.address = InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("unknown host " + host, e);
        }
        if (!address.isLoopbackAddress()) {
            throw new IllegalArgumentException("stand-in camera binds loopback only, not " + host);
        }
        this.httpType = httpType;
    }

    // ---- announced identity (read at every reply, so it may be changed while running) ----

    public StandInCamera setName(String v) { name = checkLen(v, 32, "name"); return this; }
    public StandInCamera setTypeByte(int v) { typeByte = v & 0xFF; return this; }
    public StandInCamera setFirmware(String v) { firmware = checkLen(v, 24, "firmware"); return this; }
    /** The app skips the reply if this starts with {@link #SKIPPED_VERSION_PREFIX}; allowed on purpose. */
    public StandInCamera setVersion(String v) { version = checkLen(v, 24, "version"); return this; }
    public StandInCamera setSerial(String v) { serial = checkLen(v, 32, "serial"); return this; }
    public StandInCamera setMacTail(byte[] v) { macTail = check3(v, "macTail"); return this; }
    /** Non-zero only to announce a USB type (0x51 / 0x53) as "SSID bytes set". */
    public StandInCamera setSsidBytes(byte[] v) { ssidBytes = check3(v, "ssidBytes"); return this; }

    public String name() { return name; }
    public int typeByte() { return typeByte; }
    public String firmware() { return firmware; }
    public String version() { return version; }
    public String serial() { return serial; }
    public byte[] macTail() { return macTail.clone(); }
    public boolean httpType() { return httpType; }
    public String host() { return address.getHostAddress(); }
    /** The UDP command port ({@code echo}, battery). */
    public int udpPort() { return udpPort; }
    /** The battery board: level, charging and MCU version, settable while running. */
    public StandInBattery battery() { return battery; }
    /** The video settings (defog, strong-light suppression) of the JSON commands. */
    public StandInVideoSettings videoSettings() { return videoSettings; }
    /** Number of UDP replies sent so far (search replies, {@code ostec}, battery); counted just before sending. */
    public int repliesSent() { return repliesSent.get(); }
    /** The HTTP server on TCP 8196; null before start(). Add handlers with createContext. */
    public synchronized HttpServer http() { return server; }
    /** The motor stage on TCP 8198 (MotorStage); null before start(). */
    public synchronized MotorStage motorStage() { return motorStage; }
    /** The HTTP type's JPEG stream (JpegStream); null before start() and for the IPC type. */
    public synchronized JpegStream jpegStream() { return jpegStream; }

    // ---- lifecycle ----

    /** Binds every socket and starts the threads; returns once all are listening. */
    public synchronized void start() throws IOException {
        if (started) throw new IllegalStateException("already started (instances are single-use)");
        started = true;
        try {
            if (!httpType) {
                startUdp(SEARCH_PORT, this::answerSearch);
            }
            startUdp(udpPort, this::answerHttpTypeCommand);
            startHttp();
            rtsp = RtspServer.start(address);
            motorStage = MotorStage.start(address);
            CameraCgi.install(this);
            if (httpType) jpegStream = JpegStream.install(server);
        } catch (IOException | RuntimeException e) {
            stop();
            throw e;
        }
    }

    /** Closes all sockets and the HTTP server; idempotent. */
    public synchronized void stop() {
        if (stopped) return;
        stopped = true;
        for (DatagramSocket s : udpSockets) s.close();
        if (server != null) server.stop(0);
        if (rtsp != null) rtsp.stop();
        if (motorStage != null) motorStage.stop();
        if (httpExecutor != null) httpExecutor.shutdownNow();
        for (Thread t : threads) {
            try {
                t.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    // ---- UDP ----

    /** Builds the reply for one received datagram, or returns null to stay silent. */
    private interface UdpAnswer {
        byte[] answer(DatagramPacket request);
    }

    private void startUdp(int port, UdpAnswer answer) throws IOException {
        DatagramSocket socket = new DatagramSocket(null);
        udpSockets.add(socket);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(address, port));
        Thread t = new Thread(() -> udpLoop(socket, answer), "standin-udp-" + port + "@" + host());
        t.setDaemon(true);
        threads.add(t);
        t.start();
    }

    private void udpLoop(DatagramSocket socket, UdpAnswer answer) {
        byte[] buf = new byte[2048];
        DatagramPacket in = new DatagramPacket(buf, buf.length);
        while (!socket.isClosed()) {
            try {
                in.setLength(buf.length);
                socket.receive(in);
                // Bound to a loopback address, so senders are local; checked anyway.
                if (!in.getAddress().isLoopbackAddress()) continue;
                byte[] reply = answer.answer(in);
                if (reply != null) {
                    repliesSent.incrementAndGet(); // before send, so a receiver sees it counted
                    socket.send(new DatagramPacket(reply, reply.length, in.getSocketAddress()));
                }
            } catch (SocketException e) {
                if (socket.isClosed()) return;
                System.err.println("standin camera udp: " + e);
            } catch (IOException | RuntimeException e) {
                System.err.println("standin camera udp: " + e);
            }
        }
    }

    /** IPC mode, UDP 59123: any datagram (the app sends a 48-byte probe) gets the binary reply. */
    private byte[] answerSearch(DatagramPacket request) {
        return buildSearchReply();
    }

    /**
     * UDP command port: text commands. {@code echo} is answered in HTTP mode only (an IPC camera
     * does not announce itself there); the battery board answers the rest. Add other commands as
     * further cases here.
     */
    protected byte[] answerHttpTypeCommand(DatagramPacket request) {
        String text = new String(request.getData(), request.getOffset(), request.getLength(),
                StandardCharsets.ISO_8859_1);
        switch (text) {
            case "echo":
                return httpType ? "ostec".getBytes(StandardCharsets.US_ASCII) : null;
            default:
                if (text.startsWith("{")) return videoSettings.answer(text);
                return battery.answer(text);
        }
    }

    /** The 844-byte search reply, laid out at the offsets CameraSearcher reads. */
    public byte[] buildSearchReply() {
        byte[] b = new byte[REPLY_LENGTH];
        b[OFF_TYPE] = (byte) typeByte;
        put(b, OFF_NAME, 32, name);
        System.arraycopy(macTail, 0, b, OFF_MAC, 3);
        System.arraycopy(ssidBytes, 0, b, OFF_SSID, 3);
        put(b, OFF_SN, 32, serial);
        put(b, OFF_VERSION, 24, version);
        put(b, OFF_FW, 24, firmware);
        return b;
    }

    // ---- HTTP (TCP 8196) ----

    private void startHttp() throws IOException {
        // The JDK's server socket channel sets SO_REUSEADDR itself on non-Windows systems.
        server = HttpServer.create(new InetSocketAddress(address, HTTP_PORT), 16);
        AtomicInteger n = new AtomicInteger();
        httpExecutor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-http-" + n.incrementAndGet() + "@" + host());
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(httpExecutor);
        installHttpHandlers(server);
        // The JDK names its dispatcher thread itself; starting it from a daemon thread makes it
        // a daemon too (a new thread inherits that from its creator).
        Thread starter = new Thread(server::start, "standin-http-start@" + host());
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while starting the HTTP server", e);
        }
    }

    /** Registers the HTTP paths; add more with server.createContext(...) here or via http(). */
    protected void installHttpHandlers(HttpServer s) {
        // checkHttpCameraIsValid: any body Gson can parse counts as valid.
        s.createContext("/input_0.json", exact("/input_0.json",
                ex -> send(ex, 200, "application/json", "{}")));
        // getCameraName: the AP SSID becomes the camera name (the "ap1" form).
        s.createContext("/vmwificfg.cgi", exact("/vmwificfg.cgi", ex -> {
            if ("action=get".equals(ex.getRequestURI().getRawQuery())) {
                send(ex, 200, "application/json", apBody());
            } else {
                send(ex, 404, "text/plain", "not handled by the stand-in camera");
            }
        }));
        // getCameraName with useOldApi (device at 10.10.1.1): same body.
        s.createContext("/getstatus.cgi", exact("/getstatus.cgi",
                ex -> send(ex, 200, "application/json", apBody())));
    }

    private String apBody() {
        return "{\"ap1\":[{\"ssid\":\"" + jsonEscape(name) + "\"}]}";
    }

    /** Wraps a GET handler so it answers only its exact path (contexts match by prefix). */
    public static HttpHandler exact(String path, HttpHandler h) {
        return ex -> {
            try {
                String method = ex.getRequestMethod();
                if (!path.equals(ex.getRequestURI().getPath())) {
                    send(ex, 404, "text/plain", "not found");
                } else if (!"GET".equals(method) && !"HEAD".equals(method)) {
                    send(ex, 405, "text/plain", "method not allowed");
                } else {
                    h.handle(ex);
                }
            } finally {
                ex.close();
            }
        };
    }

    public static void send(HttpExchange ex, int status, String contentType, String body) throws IOException {
        send(ex, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }

    // ---- helpers ----

    private static void put(byte[] dst, int off, int max, String s) {
        byte[] v = s.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(v, 0, dst, off, Math.min(v.length, max));
    }

    private static String checkLen(String v, int max, String what) {
        if (v == null || v.getBytes(StandardCharsets.UTF_8).length > max) {
            throw new IllegalArgumentException(what + " must be non-null and at most " + max + " UTF-8 bytes");
        }
        return v;
    }

    private static byte[] check3(byte[] v, String what) {
        if (v == null || v.length != 3) throw new IllegalArgumentException(what + " must be 3 bytes");
        return v.clone();
    }

    private static String jsonEscape(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.toString();
    }

    // ---- start harness ----

    /**
     * Usage: {@code --host 127.0.0.1 [--http] [--name KoPa5_X] [--type 0x59] [--fw V078_X]}.
     * Runs until killed.
     */
    public static void main(String[] args) throws Exception {
        String host = "127.0.0.1";
        boolean http = false;
        String name = null, fw = null;
        Integer type = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--host": host = args[++i]; break;
                case "--http": http = true; break;
                case "--name": name = args[++i]; break;
                case "--type": type = Integer.decode(args[++i]); break;
                case "--fw": fw = args[++i]; break;
                default:
                    System.err.println("usage: --host ADDR [--http] [--name N] [--type 0xNN] [--fw F]");
                    System.exit(2);
            }
        }
        StandInCamera cam = new StandInCamera(host, http);
        if (name != null) cam.setName(name);
        if (type != null) cam.setTypeByte(type);
        if (fw != null) cam.setFirmware(fw);
        cam.start();
        Runtime.getRuntime().addShutdownHook(new Thread(cam::stop, "standin-shutdown"));
        System.out.println("stand-in camera '" + cam.name() + "' ("
                + (http ? "HTTP type" : String.format("IPC type 0x%02X: udp %d", cam.typeByte(), SEARCH_PORT))
                + ", udp " + cam.udpPort() + ", tcp " + HTTP_PORT + ") listening on " + cam.host());
        new CountDownLatch(1).await();
    }
}
