/*
 * Stand-in camera part (a device): the HTTP camera type's live picture. It serves, at any path on
 * the camera's HTTP server that no other part claims, an endless multipart/x-mixed-replace
 * response of JPEG frames it draws itself (a gradient, a bar that moves and the frame number),
 * one write and flush per frame with a pause between, and keeps the connection open until the
 * client goes or the camera stops. Written from the app's client (JpegStreamFetcher).
 */
package standin.camera;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class JpegStream implements HttpHandler {
    public static final String BOUNDARY = "standinframe";
    public static final int WIDTH = 640;
    public static final int HEIGHT = 480;
    /** Pause between two frames: about 10 frames a second. */
    public static final long PAUSE_MS = 100;

    /** Segments of the digits 0-9 (bits: top, upper right, lower right, bottom, lower left, upper left, middle). */
    private static final int[] SEGMENTS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};

    private final AtomicInteger framesSent = new AtomicInteger();
    private volatile byte[][] focusFrames;

    /** Serves the stream at every path of the server that no other context claims. */
    public static JpegStream install(HttpServer server) {
        JpegStream stream = new JpegStream();
        server.createContext("/", stream);
        return stream;
    }

    public int framesSent() {
        return framesSent.get();
    }

    /** From now on serves the frames of a FocusScene of the stream's size (the focus sweeping), as depth fusion needs. */
    public JpegStream showFocusScene() {
        FocusScene scene = new FocusScene(WIDTH, HEIGHT);
        byte[][] frames = new byte[FocusScene.PERIOD][];
        for (int n = 0; n < frames.length; n++) {
            frames[n] = scene.jpeg(n); // made once: a sweep repeats
        }
        focusFrames = frames;
        return this;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            ex.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace;boundary=" + BOUNDARY);
            ex.getResponseHeaders().set("Cache-Control", "no-cache");
            // Like a camera's stream, the response ends with the connection; a client that closes
            // it early does not try to read it to its end.
            ex.getResponseHeaders().set("Connection", "close");
            if ("HEAD".equals(ex.getRequestMethod())) {
                ex.sendResponseHeaders(200, -1);
                return;
            }
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            for (int n = 0; !Thread.currentThread().isInterrupted(); n++) {
                byte[][] focus = focusFrames;
                byte[] jpeg = focus != null ? focus[n % focus.length] : frame(n);
                byte[] head = ("--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length
                        + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
                byte[] part = new byte[head.length + jpeg.length + 2];
                System.arraycopy(head, 0, part, 0, head.length);
                System.arraycopy(jpeg, 0, part, head.length, jpeg.length);
                part[part.length - 2] = '\r';
                part[part.length - 1] = '\n';
                out.write(part);
                out.flush();
                framesSent.incrementAndGet();
                Thread.sleep(PAUSE_MS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            // The client went away or the camera stopped.
        } finally {
            ex.close();
        }
    }

    /** Frame n as a JPEG: the bar moves 16 pixels a frame and the frame number is drawn in big digits. */
    public static byte[] frame(int n) throws IOException {
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                // A gradient with a fine pattern, so frames have the size of a real picture.
                int grain = ((x * 7 + y * 13) ^ (x * y)) & 0x1F;
                image.setRGB(x, y, ((x * 255 / WIDTH) << 16) | ((y * 255 / HEIGHT) << 8) | (96 + grain));
            }
        }
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect((n * 16) % WIDTH, 0, 24, HEIGHT);
        String digits = Integer.toString(n);
        for (int i = 0; i < digits.length(); i++) {
            drawDigit(g, 40 + i * 60, 40, digits.charAt(i) - '0');
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private static void drawDigit(Graphics2D g, int x, int y, int digit) {
        int w = 40, h = 36, t = 8;
        int[][] bars = {{x, y, w, t}, {x + w - t, y, t, h}, {x + w - t, y + h, t, h}, {x, y + 2 * h - t, w, t},
                {x, y + h, t, h}, {x, y, t, h}, {x, y + h - t / 2, w, t}};
        g.setColor(Color.YELLOW);
        for (int s = 0; s < 7; s++) {
            if ((SEGMENTS[digit] & (1 << s)) != 0) {
                g.fillRect(bars[s][0], bars[s][1], bars[s][2], bars[s][3]);
            }
        }
    }
}
