/*
 * Stand-in for OpenCV's Android helper org.opencv.android.Utils, which no served OpenCV artifact
 * carries (Debian's and the desktop Java builds have no org.opencv.android package). Only the
 * member the app calls: matToBitmap, done for real in Java over Mat.get and Bitmap.setPixels.
 */
package org.opencv.android;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

    /**
     * Copies an 8-bit Mat into a Bitmap of the same size: 1 channel is grey, 3 channels RGB,
     * 4 channels RGBA (OpenCV's Android channel order, not BGR).
     */
    public static void matToBitmap(Mat mat, Bitmap bitmap) {
        int rows = mat.rows(), cols = mat.cols(), channels = mat.channels();
        if (bitmap.getWidth() != cols || bitmap.getHeight() != rows) {
            throw new IllegalArgumentException("Mat " + cols + "x" + rows + " does not fit Bitmap "
                    + bitmap.getWidth() + "x" + bitmap.getHeight());
        }
        if (mat.depth() != CvType.CV_8U || (channels != 1 && channels != 3 && channels != 4)) {
            throw new IllegalArgumentException("Mat type must be CV_8UC1, CV_8UC3 or CV_8UC4: " + mat);
        }
        byte[] data = new byte[rows * cols * channels];
        mat.get(0, 0, data);
        int[] pixels = new int[rows * cols];
        for (int i = 0, p = 0; i < pixels.length; i++, p += channels) {
            int r = data[p] & 0xFF;
            int g = channels == 1 ? r : data[p + 1] & 0xFF;
            int b = channels == 1 ? r : data[p + 2] & 0xFF;
            int a = channels == 4 ? data[p + 3] & 0xFF : 0xFF;
            pixels[i] = Color.argb(a, r, g, b);
        }
        bitmap.setPixels(pixels, 0, cols, 0, 0, cols, rows);
    }
}
