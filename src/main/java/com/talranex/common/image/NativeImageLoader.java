package com.talranex.common.image;

import android.graphics.Bitmap;

/**
 * Picture conversions for camera frames. convertNV12ToARGB turns an NV12 frame (a full-size Y
 * plane, then one interleaved U/V pair per 2x2 block) into the pixels of an ARGB_8888 bitmap of
 * the same size (BT.601, video range).
 */
public class NativeImageLoader {

    public static void convertNV12ToARGB(byte[] nv12, Bitmap bitmap, int width, int height) {
        int[] row = new int[width];
        int uvStart = width * height;
        for (int y = 0; y < height; y++) {
            int yRow = y * width;
            int uvRow = uvStart + (y >> 1) * width;
            for (int x = 0; x < width; x++) {
                int luma = (nv12[yRow + x] & 0xFF) - 16;
                int uvIndex = uvRow + (x & ~1);
                int u = (nv12[uvIndex] & 0xFF) - 128;
                int v = (nv12[uvIndex + 1] & 0xFF) - 128;
                int c = 1192 * Math.max(0, luma);
                int r = clamp((c + 1634 * v) >> 10);
                int g = clamp((c - 833 * v - 400 * u) >> 10);
                int b = clamp((c + 2066 * u) >> 10);
                row[x] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
            bitmap.setPixels(row, 0, width, 0, y, width, 1);
        }
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
