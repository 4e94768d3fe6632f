/*
 * Stand-in camera (a device), its command server: not part of the app. It answers the camera's
 * CGI commands on the stand-in's HTTP server (loopback, TCP 8196) in the form the app's MJCamera
 * sends them: GET /cgi-bin/<name>?user=admin&pwd=..&[action=set&]<key>=<value>..., answered with
 * Key=Value lines. It keeps each value set and returns it on the next get, reports its limits,
 * resolutions, serial number, work/slice mode, HDMI mode and gain (iris_cgi), and serves a
 * snapshot of a test picture it draws (bmp_cgi: JPEG; images_cgi: NV12). Also /vmsysinfo.cgi
 * ({"ver":..}) and, for the HTTP camera type, httpparam_cgi. Written from the app's callers
 * (CHCamera.kt, MJCamera, HttpCamera).
 */
package standin.camera;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;

public class CameraCgi {
    public static final String USER = "admin";
    public static final String PASSWORD = "PASSWORD_PLACEHOLDER";

    private static final Map<StandInCamera, CameraCgi> SERVERS = new WeakHashMap<>();

    /** The keys each CGI reads and writes; defaults below. */
    private static final List<String> EXPOSURE = Arrays.asList("AutoExp", "ExpTimeS");
    private static final List<String> AWB = Arrays.asList("AutoAwb", "AwbRedS", "AwbGreenS", "AwbBlueS");
    private static final List<String> VIDEO = Arrays.asList("SubjectBrightness", "Brightness", "Contrast", "Chroma",
            "Saturation", "Acutance", "Gamma", "Gain", "PowerFrequency", "StrongLight", "AntiFog", "ColorToBlack",
            "Flip", "Mirror", "Rotate");
    private static final Map<String, String> DEFAULTS = new LinkedHashMap<>();

    static {
        String[] pairs = {
                "AutoExp", "auto", "ExpTimeS", "10",
                "AutoAwb", "auto", "AwbRedS", "128", "AwbGreenS", "128", "AwbBlueS", "128",
                "SubjectBrightness", "100", "Brightness", "50", "Contrast", "50", "Chroma", "180",
                "Saturation", "50", "Acutance", "50", "Gamma", "10", "Gain", "3", "PowerFrequency", "1",
                "StrongLight", "0", "AntiFog", "0", "ColorToBlack", "0", "Flip", "0", "Mirror", "0", "Rotate", "0",
                "KeyInterval1", "30"};
        for (int i = 0; i < pairs.length; i += 2) {
            DEFAULTS.put(pairs[i], pairs[i + 1]);
        }
    }

    /** What the HTTP camera type answers in httpparam_cgi before anything is set. */
    private static final Map<String, String> HTTP_DEFAULTS = new LinkedHashMap<>();

    static {
        String[] pairs = {
                "Brightness", "50", "Brightness.Max", "100", "Contrast", "50", "Contrast.Max", "100",
                "Saturation", "60", "Saturation.Max", "100", "Sharpness", "3", "Sharpness.Max", "7",
                "Gain", "10", "Gain.Max", "100", "Exposure (Absolute)", "150", "Exposure (Absolute).Max", "5000",
                "Exposure, Auto", "1", "White Balance Temperature, Auto", "1", "Red Balance", "128",
                "Blue Balance", "128", "Power Line Frequency", "1", "Power Line Frequency.Max", "2",
                "WorkMode", "1", "SliceMode", "8", "LightSource", "2", "MicroscopeType", "0",
                "Resolution", "2", "ResolutionList", "1:1280x720:30;2:1920x1080:30;3:2560x1440:15;4:1280x960:30;5:2592x1944:15",
                "Flip", "0", "Mirror", "0", "Rotate", "0"};
        for (int i = 0; i < pairs.length; i += 2) {
            HTTP_DEFAULTS.put(pairs[i], pairs[i + 1]);
        }
    }

    private final StandInCamera camera;
    private final Map<String, String> values = new LinkedHashMap<>(DEFAULTS);
    private final Map<String, String> httpValues = new LinkedHashMap<>(HTTP_DEFAULTS);
    /** The resolutions offered (2880X2160: the 8 MP camera's 4:3); the main stream runs at currentResolution, one of them. */
    private final List<String> resolutions = new ArrayList<>(Arrays.asList(
            "1920X1080", "2880X2160", "3840X2160", "4000X3000", "1280X720F60"));
    private String currentResolution = "3840X2160";
    private int workMode = 6;
    private int sliceMode = 8;
    private int hdmiResolution = 0;
    private int minGain = 0;
    private int maxGain = 15;
    private boolean subStream = true;
    private int snapshots;
    private byte[] jpeg;

    private CameraCgi(StandInCamera camera) {
        this.camera = camera;
    }

    /** Serves the commands on the camera's HTTP server; StandInCamera.start() calls it. */
    public static void install(StandInCamera camera) {
        CameraCgi cgi = new CameraCgi(camera);
        synchronized (SERVERS) {
            SERVERS.put(camera, cgi);
        }
        HttpServer server = camera.http();
        server.createContext("/cgi-bin/", cgi::handle);
        server.createContext("/vmsysinfo.cgi", StandInCamera.exact("/vmsysinfo.cgi",
                ex -> StandInCamera.send(ex, 200, "application/json", "{\"ver\":\"" + camera.version() + "\"}")));
    }

    /** The command server of a started stand-in camera. */
    public static CameraCgi of(StandInCamera camera) {
        synchronized (SERVERS) {
            return SERVERS.get(camera);
        }
    }

    // ---- state, for a test to look at ----

    public synchronized String value(String key) {
        return values.get(key);
    }

    public synchronized String httpValue(String key) {
        return httpValues.get(key);
    }

    public synchronized String currentResolution() {
        return currentResolution;
    }

    public synchronized int workMode() {
        return workMode;
    }

    public synchronized int sliceMode() {
        return sliceMode;
    }

    public synchronized int hdmiResolution() {
        return hdmiResolution;
    }

    public synchronized boolean subStream() {
        return subStream;
    }

    public synchronized int snapshots() {
        return snapshots;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String name = ex.getRequestURI().getPath().substring("/cgi-bin/".length());
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            if (!USER.equals(query.get("user")) || !PASSWORD.equals(query.get("pwd"))) {
                StandInCamera.send(ex, 401, "text/plain", "Error=unauthorized\n");
                return;
            }
            boolean set = "set".equals(query.remove("action"));
            query.remove("user");
            query.remove("pwd");
            if ("bmp_cgi".equals(name)) {
                StandInCamera.send(ex, 200, "image/jpeg", snapshotJpeg());
                return;
            }
            if ("images_cgi".equals(name)) {
                StandInCamera.send(ex, 200, "application/octet-stream", snapshotNv12());
                return;
            }
            if ("mainresolution_cgi".equals(name)) {
                answerResolution(ex, set, query);
                return;
            }
            String reply = answer(name, set, query);
            if (reply == null) {
                StandInCamera.send(ex, 404, "text/plain", "Error=unknown command " + name + "\n");
            } else {
                StandInCamera.send(ex, 200, "text/plain", reply);
            }
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    /** Key=Value lines of the keys, from the map. */
    private static String lines(Map<String, String> map, List<String> keys) {
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            if (map.containsKey(key)) {
                sb.append(key).append('=').append(map.get(key)).append('\n');
            }
        }
        return sb.toString();
    }

    private void store(Map<String, String> query, List<String> keys) {
        for (Map.Entry<String, String> entry : query.entrySet()) {
            if (keys.contains(entry.getKey())) {
                values.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /** A set answers with just the values it set, so that replies of sets sent together never undo each other. */
    private String setAndEcho(Map<String, String> query, List<String> keys) {
        store(query, keys);
        List<String> set = new ArrayList<>(keys);
        set.retainAll(query.keySet());
        return lines(values, set);
    }

    private synchronized String answer(String name, boolean set, Map<String, String> query) {
        List<String> all = new ArrayList<>(EXPOSURE);
        all.addAll(AWB);
        all.addAll(VIDEO);
        switch (name) {
            case "expparam_cgi":
                if (set) return setAndEcho(query, EXPOSURE);
                return lines(values, EXPOSURE);
            case "awbparam_cgi":
                if (set) return setAndEcho(query, AWB);
                return lines(values, AWB);
            case "videoparameter_cgi":
                if (set) return setAndEcho(query, VIDEO);
                return lines(values, VIDEO);
            case "videocoding_cgi":
                store(query, List.of("KeyInterval1"));
                return lines(values, List.of("KeyInterval1"));
            case "allvideoparam_cgi":
                store(query, all);
                return lines(values, all);
            case "resetparam_cgi": {
                String only = query.get("Param");
                for (String key : all) {
                    if (only == null || only.equals(key)) {
                        values.put(key, DEFAULTS.get(key));
                    }
                }
                return lines(values, all);
            }
            case "propertyinfo_cgi":
                return "MaxGain=" + maxGain + "\nMaxExpTimeS=255\nMaxAwbRedS=255\nMinAwbRedS=0\nMaxAwbBlueS=255\n"
                        + "MinAwbBlueS=0\nMaxBrightness=100\nMaxContrast=100\nMaxSaturation=100\nMaxChroma=359\n"
                        + "MaxAcutance=100\nMaxGamma=23\nMaxSubjectBrightness=63\n";
            case "substream_cgi":
                if (set && query.containsKey("enable")) {
                    subStream = "1".equals(query.get("enable"));
                }
                return "enable=" + (subStream ? 1 : 0) + "\nResolution=640X360\n";
            case "iris_cgi":
                return iris(query);
            case "deviceinfo_cgi":
                return "SerialNo=" + camera.serial() + "\nFirmwareVersion=" + camera.firmware() + "\n";
            case "httpparam_cgi":
                boolean reset = set && "1".equals(query.remove("Reset"));
                if (reset) {
                    httpValues.clear();
                    httpValues.putAll(HTTP_DEFAULTS);
                }
                if (set) {
                    httpValues.putAll(query);
                    // like setAndEcho: replies of sets sent together never undo each other
                    return lines(httpValues, new ArrayList<>(query.keySet()));
                }
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, String> entry : httpValues.entrySet()) {
                    sb.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
                }
                sb.append("SerialNo=").append(camera.serial()).append('\n');
                sb.append("FirmwareVersion=").append(camera.firmware()).append('\n');
                sb.append("WifiFirmwareVersion=").append(camera.version()).append('\n');
                return sb.toString();
            default:
                return null;
        }
    }

    /** iris_cgi: Iris is the command in decimal, Pan its value; the answer is Pan=<value>. */
    private String iris(Map<String, String> query) {
        int command = Integer.parseInt(query.getOrDefault("Iris", "-1"));
        Integer pan = query.containsKey("Pan") ? Integer.valueOf(query.get("Pan")) : null;
        switch (command) {
            case 0x10:
                return "SerialNo=" + camera.serial() + "\n";
            case 0xB101:
                return "Pan=" + hdmiResolution + "\n";
            case 0xB102:
                return "Pan=" + workMode + "\n";
            case 0xB103:
                return "Pan=" + values.get("Gain") + "\n";
            case 0xB105:
                return "Pan=" + sliceMode + "\n";
            case 0xB203:
                return "Pan=" + minGain + "\n";
            case 0xB303:
                return "Pan=" + maxGain + "\n";
            case 0xB401:
                if (pan != null) hdmiResolution = pan;
                return "Pan=" + hdmiResolution + "\n";
            case 0xB402:
                if (pan != null) workMode = pan;
                return "Pan=" + workMode + "\n";
            case 0xB403:
                if (pan != null) values.put("Gain", String.valueOf(Math.max(minGain, Math.min(maxGain, pan))));
                return "Pan=" + values.get("Gain") + "\n";
            case 0xB405:
                if (pan != null) sliceMode = pan;
                return "Pan=" + sliceMode + "\n";
            default:
                return "Pan=-1\n";
        }
    }

    /**
     * Get: the current resolution, then every one offered, comma-separated. Set: Resolution=W*H
     * (or WxH, with an optional F<fps>) must name an offered one, which becomes current.
     */
    private synchronized void answerResolution(HttpExchange ex, boolean set, Map<String, String> query) throws IOException {
        if (set) {
            String wanted = query.getOrDefault("Resolution", "").replace('*', 'X').replace('x', 'X');
            String found = null;
            for (String entry : resolutions) {
                if (entry.equals(wanted) || entry.split("F")[0].equals(wanted.split("F")[0])) {
                    found = entry;
                    break;
                }
            }
            if (found == null) {
                StandInCamera.send(ex, 400, "text/plain", "Error=resolution not offered\n");
                return;
            }
            currentResolution = found;
        }
        List<String> list = new ArrayList<>();
        list.add(currentResolution);
        list.addAll(resolutions);
        StandInCamera.send(ex, 200, "text/plain", String.join(",", list));
    }

    // ---- the picture ----

    private static final int PICTURE_WIDTH = 1920;
    private static final int PICTURE_HEIGHT = 1080;

    /** Colour bars over a band of fine noise. */
    private BufferedImage picture() {
        BufferedImage image = new BufferedImage(PICTURE_WIDTH, PICTURE_HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        Color[] bars = {Color.WHITE, Color.YELLOW, Color.CYAN, Color.GREEN, Color.MAGENTA, Color.RED, Color.BLUE, Color.BLACK};
        int barWidth = PICTURE_WIDTH / bars.length;
        for (int i = 0; i < bars.length; i++) {
            g.setColor(bars[i]);
            g.fillRect(i * barWidth, 0, barWidth, PICTURE_HEIGHT * 2 / 3);
        }
        Random random = new Random(42);
        for (int y = PICTURE_HEIGHT * 2 / 3; y < PICTURE_HEIGHT; y++) {
            for (int x = 0; x < PICTURE_WIDTH; x++) {
                image.setRGB(x, y, random.nextInt(0x1000000));
            }
        }
        g.dispose();
        return image;
    }

    /** A JPEG of the picture (well over the 400000 bytes the app asks of a snapshot). */
    private synchronized byte[] snapshotJpeg() throws IOException {
        snapshots++;
        if (jpeg == null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(0.95f);
            writer.setOutput(ImageIO.createImageOutputStream(out));
            writer.write(null, new IIOImage(picture(), null, null), param);
            writer.dispose();
            jpeg = out.toByteArray();
        }
        return jpeg;
    }

    /** The picture as NV12 (1920x1080: 3110400 bytes), as an RK3588 camera sends it. */
    private synchronized byte[] snapshotNv12() {
        snapshots++;
        BufferedImage image = picture();
        byte[] nv12 = new byte[PICTURE_WIDTH * PICTURE_HEIGHT * 3 / 2];
        int uvStart = PICTURE_WIDTH * PICTURE_HEIGHT;
        for (int y = 0; y < PICTURE_HEIGHT; y++) {
            for (int x = 0; x < PICTURE_WIDTH; x++) {
                int rgb = image.getRGB(x, y);
                int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
                nv12[y * PICTURE_WIDTH + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int uv = uvStart + (y / 2) * PICTURE_WIDTH + x;
                    nv12[uv] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    nv12[uv + 1] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        return nv12;
    }
}
