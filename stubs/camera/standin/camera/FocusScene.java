/*
 * Stand-in camera part (a device): the picture a microscope camera sees while its focus moves.
 * A fixed textured scene whose left half lies near and right half far; the focus plane sweeps
 * from near to far and back every PERIOD frames, so each frame has parts in focus and parts
 * blurred, and no single frame is sharp everywhere (what depth fusion is for). The camera's
 * stream parts (JPEG stream, RTSP) can take their frames from here.
 */
package standin.camera;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.imageio.ImageIO;

public class FocusScene {
    /** Frames for one sweep, near to far and back. */
    public static final int PERIOD = 16;
    /** Blur radius in pixels of a part one full depth away from the focus plane. */
    public static final int MAX_BLUR = 4;

    private final int width, height;
    private final int[] scene;

    public FocusScene(int width, int height) {
        this.width = width;
        this.height = height;
        scene = new int[width * height];
        Random random = new Random(42);
        // fine detail: 2x2 blocks of random grey with a colour tint that varies across the frame
        for (int y = 0; y < height; y += 2) {
            for (int x = 0; x < width; x += 2) {
                int v = random.nextInt(256);
                int rgb = (v << 16) | ((v * 3 / 4) << 8) | (255 - v / 2);
                for (int dy = 0; dy < 2 && y + dy < height; dy++) {
                    for (int dx = 0; dx < 2 && x + dx < width; dx++) {
                        scene[(y + dy) * width + x + dx] = rgb;
                    }
                }
            }
        }
    }

    /** Focus plane of frame n: 0 is the near (left) half, 1 the far (right) half. */
    public static double focusOf(int n) {
        int p = Math.floorMod(n, PERIOD);
        return p <= PERIOD / 2 ? p / (PERIOD / 2.0) : (PERIOD - p) / (PERIOD / 2.0);
    }

    /** Frame n as 0xRRGGBB pixels, row by row. */
    public int[] rgb(int n) {
        double focus = focusOf(n);
        int[] out = scene.clone();
        int half = width / 2;
        blur(out, 0, half, (int) Math.round(MAX_BLUR * focus));
        blur(out, half, width, (int) Math.round(MAX_BLUR * (1 - focus)));
        return out;
    }

    /** Frame n as a JPEG. */
    public byte[] jpeg(int n) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, width, height, rgb(n), 0, width);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** Box blur of radius r over columns [x0, x1), horizontal then vertical, channel by channel. */
    private void blur(int[] pixels, int x0, int x1, int r) {
        if (r <= 0) return;
        int w = x1 - x0;
        int[] line = new int[Math.max(w, height)];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < w; x++) line[x] = pixels[y * width + x0 + x];
            for (int x = 0; x < w; x++) pixels[y * width + x0 + x] = average(line, w, x, r);
        }
        for (int x = x0; x < x1; x++) {
            for (int y = 0; y < height; y++) line[y] = pixels[y * width + x];
            for (int y = 0; y < height; y++) pixels[y * width + x] = average(line, height, y, r);
        }
    }

    private static int average(int[] line, int length, int i, int r) {
        int from = Math.max(0, i - r), to = Math.min(length - 1, i + r), n = to - from + 1;
        int red = 0, green = 0, blue = 0;
        for (int k = from; k <= to; k++) {
            red += (line[k] >> 16) & 0xFF;
            green += (line[k] >> 8) & 0xFF;
            blue += line[k] & 0xFF;
        }
        return ((red / n) << 16) | ((green / n) << 8) | (blue / n);
    }
}
